<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html><head><title>Product activation</title></head>
<body><h1>Product activation</h1>
<logic:present name="reactivationError"><p class="error"><bean:message key="errors.reactivation"/></p></logic:present>
<p class="error"><bean:write name="activateActionForm" property="errorMsg" ignore="true"/></p>
<logic:present name="activationCode" scope="request">
<form method="post" action="checkActivateStatus.do">
<p>The activation code <bean:write name="activationCode" scope="request"/> is valid.</p>
<input type="hidden" name="activationCode" value="<bean:write name="activationCode" scope="request"/>">
<input type="submit" value="Activate"></form>
</logic:present>
<logic:notPresent name="activationCode" scope="request">
<form method="post" action="activate.do">
<p>Activation code: <input type="text" name="activationCode"> <input type="submit" value="Check"></p></form>
<logic:present name="activateActionForm"><logic:equal name="activateActionForm" property="reactivate" value="true">
<form method="post" action="checkActivateStatus.do"><input type="hidden" name="reactivate" value="true">
<p>New activation code: <input type="text" name="activationCode"> <input type="submit" value="Reactivate"></p></form>
</logic:equal></logic:present>
</logic:notPresent>
</body></html>
