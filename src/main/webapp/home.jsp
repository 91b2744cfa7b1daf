<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html><head><title>Home</title></head>
<body><h1>Home</h1>
<p>Signed in as <bean:write name="userInfoBean" property="userName" scope="session"/>
on the volume <bean:write name="userInfoBean" property="volume" scope="session"/>.</p>
</body></html>
