<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.obvivio.reportcast.dstruct.*, com.obvivio.reportcast.exceptions.ValidateException, java.util.Map" %>
<%@ taglib uri="/reportcast" prefix="rc" %>
<%!
	/** The request parameter, or null when it is missing or empty (the attribute is then left out). */
	static String p(javax.servlet.ServletRequest r, String n) { String s = r.getParameter(n); return s == null || s.length() == 0 ? null : s; }
	static String h(Object o) { return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }
	static String err(String what, ErrorObject e) { return e == null ? "" : "<p class=\"error\">" + what + " failed: [" + h(e.getErrorCode()) + "] " + h(e.getMessage()) + "</p>\n"; }
%>
<% ErrorObject connectError = null; String action = request.getParameter("action"); %>
<html>
<head><title>Volume properties</title></head>
<body>
<h1>Volume properties</h1>
<% if ("update".equals(action)) { try { %>
<rc:setVolumeProperties name="<%= p(request, \"name\") %>" defaultPrinter="<%= p(request, \"defaultPrinter\") %>"
	maxJobRetryCount="<%= p(request, \"maxJobRetryCount\") %>" jobRetryInterval="<%= p(request, \"jobRetryInterval\") %>"
	defaultViewingPreference="<%= p(request, \"defaultViewingPreference\") %>" pageCachingForDHTML="<%= p(request, \"pageCachingForDHTML\") %>"
	pageCachingExpirationAgeForDHTML="<%= p(request, \"pageCachingExpirationAgeForDHTML\") %>" onlineBackupMode="<%= p(request, \"onlineBackupMode\") %>"/>
<%= err("Update", errorSetVolumeProperties) %><%= errorSetVolumeProperties == null && connectError == null ? "<p class=\"ok\">Volume properties updated.</p>" : "" %>
<% } catch (ValidateException e) { %>
<p class="error">Invalid value: <%= h(e.getMessage()) %></p>
<% } } else if ("schedule".equals(action)) { %>
<rc:setSchedule isArchive="<%= request.getParameter(\"archive\") %>"/>
<%= err("Setting the schedule", errorSetSchedule) %><%= errorSetSchedule == null && connectError == null ? "<p class=\"ok\">Schedule set.</p>" : "" %>
<% } %>
<rc:getVolumeProperties/>
<%= err("Reading the volume", errorGetVolumeProperties) %>
<% if (connectError != null) { %>
<p class="error">Connection error: <%= h(connectError.getMessage()) %></p>
<% } %>
<% if (volumeProperties != null) { %>
<table border="1">
<% for (Map.Entry<String, String> e : volumeProperties.getProperties().entrySet()) { %>
<tr><th><%= h(e.getKey()) %></th><td><%= h(e.getValue()) %></td></tr>
<% } %>
</table>
<% } %>
<h2>Update (empty fields are left unchanged; printer "$$$" clears it)</h2>
<form method="post" action="volume">
<input type="hidden" name="action" value="update">
<% String[] fields = {"name", "defaultPrinter", "maxJobRetryCount", "jobRetryInterval", "defaultViewingPreference",
		"pageCachingForDHTML", "pageCachingExpirationAgeForDHTML", "onlineBackupMode"};
	for (String f : fields) { %>
<label><%= f %>: <input name="<%= f %>"></label><br>
<% } %>
<input type="submit" value="Update">
</form>
<h2>Schedules</h2>
<form method="post" action="volume">
<input type="hidden" name="action" value="schedule">
<label><input type="radio" name="archive" value="true" checked> auto archive</label>
<label><input type="radio" name="archive" value="false"> online backup</label>
<input type="submit" value="Set schedule">
</form>
</body>
</html>
