<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="true"
    import="com.sl.surveyor.App, com.sl.surveyor.Config, com.sl.security.LDAPConfig, com.sl.security.SurveyorLoginModule" %><%!
    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
%><%
    // The container shows this page for every protected URL until the user has logged in, and again
    // (with error=true) after a refused login. Other error values come from the OAuth callback and
    // from an expired session.
    response.setHeader("Cache-Control", "no-cache, no-store");
    Config appConfig = App.getConfig();
    String appName = appConfig != null ? appConfig.getAppName() : "Surveyor";
    String error = request.getParameter("error");
    String reason = SurveyorLoginModule.takeLastError();
    String message = null;
    if ("true".equals(error)) {
        message = "Invalid user name or password";
        if (reason != null && LDAPConfig.getInstance().isDescriptiveLogin()) {
            message += ": " + reason;
        }
    } else if ("sessionExpired".equals(error)) {
        message = "Your session has expired. Please log in again.";
    } else if (error != null && error.length() > 0) {
        message = error;
    }
    boolean autocomplete = appConfig == null || !"disabled".equals(appConfig.getAutocompleteEnabled());
    String loginMessage = appConfig != null && "enabled".equals(appConfig.getLoginMessageState()) ? appConfig.getLoginMessage() : null;
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= esc(appName) %> - Login</title>
<style>
  body { font-family: Arial, Helvetica, sans-serif; background: #f2f4f7; }
  .box { width: 320px; margin: 80px auto; background: #fff; border: 1px solid #ccd; padding: 24px; }
  .box h1 { font-size: 20px; margin: 0 0 16px 0; }
  .box label { display: block; margin-top: 10px; font-size: 13px; }
  .box input[type=text], .box input[type=password] { width: 100%; box-sizing: border-box; padding: 5px; }
  .box input[type=submit] { margin-top: 16px; padding: 5px 18px; }
  .error { color: #b00020; margin-bottom: 10px; font-size: 13px; }
  .message { margin-top: 16px; font-size: 13px; }
</style>
</head>
<body>
<div class="box">
  <h1><%= esc(appName) %></h1>
  <% if (message != null) { %><div class="error" id="loginError"><%= esc(message) %></div><% } %>
  <form method="post" action="<%= request.getContextPath() %>/j_security_check" <%= autocomplete ? "" : "autocomplete=\"off\"" %>>
    <label for="j_username">User name</label>
    <input type="text" id="j_username" name="j_username" autofocus <%= autocomplete ? "" : "autocomplete=\"off\"" %>>
    <label for="j_password">Password</label>
    <input type="password" id="j_password" name="j_password" <%= autocomplete ? "" : "autocomplete=\"off\"" %>>
    <input type="submit" value="Log in">
  </form>
  <% if (loginMessage != null && loginMessage.length() > 0) { %><div class="message"><%= loginMessage %></div><% } %>
</div>
</body>
</html>
