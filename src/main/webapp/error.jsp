<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html><head><title>Error</title></head>
<body><h1>Error</h1>
<p class="error"><bean:write name="errorMessage" property="message" ignore="true"/></p>
</body></html>
