<%-- the claim is stored: show the home page with it by a new request --%>
<% response.sendRedirect("AgentServlet?action=redirect"); %>
