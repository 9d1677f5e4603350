<%@ page session="false" %><%
    // Logging out is done by servlets.LogoutServlet; the parameters (forceOAuth, stopOnBridge,
    // continue) go along with the forward.
%><jsp:forward page="/logout"/>
