<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html><head><title>Sign in</title></head>
<body><h1>Sign in</h1>
<p class="error"><bean:write name="loginForm" property="errorMsg" ignore="true"/></p>
<form method="post" action="ssoLogin.do"><input type="hidden" name="loginpostback" value="true">
<p>User: <input type="text" name="userID" value="<bean:write name="loginForm" property="userID" ignore="true"/>"></p>
<p>Password: <input type="password" name="password"></p>
<p>Volume: <input type="text" name="volume" value="<bean:write name="loginForm" property="volume" ignore="true"/>"></p>
<p><input type="submit" value="Sign in"></p></form>
</body></html>
