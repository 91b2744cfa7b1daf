<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>obvivio-web</title></head>
<body><h1>obvivio-web</h1></body></html>
