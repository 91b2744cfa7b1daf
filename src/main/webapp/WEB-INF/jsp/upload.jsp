<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.obvivio.reportcast.upload.UploadFileResult, com.obvivio.reportcast.dstruct.Parameter, com.obvivio.reportcast.utils.beans.message.MessageItem, java.util.Map" %>
<%!
	static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
%>
<% UploadFileResult result = (UploadFileResult) request.getAttribute("uploadFileResult"); %>
<html>
<head><title>Upload a report file</title></head>
<body>
<h1>Upload a report file</h1>
<% if (result != null && !result.isSuccess()) { MessageItem e = result.getErrorMessageItem(); %>
<p class="error">Upload failed: [<%= h(e.getKey()) %>] <%= h(e.getMessage()) %></p>
<% } %>
<% if (result != null && result.getCurrentFile() != null) { %>
<p class="ok">New file id: <%= h(result.getCurrentFile()) %></p>
<% } %>
<% if (result != null && result.getReportParameters() != null) { %>
<h2>Parameters (<%= result.getReportParameters().size() %>)</h2>
<table border="1">
<% for (Object o : result.getReportParameters()) { Parameter p = (Parameter) o; %>
<tr><td><table>
<% for (Map.Entry<String, String> e : p.getProperties().entrySet()) { %>
<tr><th><%= h(e.getKey()) %></th><td><%= h(e.getValue()) %></td></tr>
<% } %>
</table></td><td>
<% if (p.getSelectValueList() != null) { %>
Choices: <select name="<%= h(p.getProperties().get("Name")) %>">
<% for (String v : p.getSelectValueList()) { %><option><%= h(v) %></option><% } %>
</select>
<% } %>
</td></tr>
<% } %>
</table>
<% } %>
<form method="post" action="upload" enctype="multipart/form-data">
<p>Report design: <input type="file" name="file"></p>
<p><input type="submit" value="Upload"></p>
</form>
</body>
</html>
