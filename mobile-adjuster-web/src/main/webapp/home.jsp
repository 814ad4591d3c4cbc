<%@ page contentType="text/html; charset=UTF-8" import="java.util.Vector, com.ibm.mobile.adjuster.beans.ClaimInfo, com.ibm.mobile.agent.web.AgentServlet" %>
<%
	String start = (String) request.getAttribute("startString");
	int first = start == null ? 0 : Integer.parseInt(start);
	Vector claims = (Vector) session.getAttribute("claimActionVector");
	ClaimInfo newClaim = (ClaimInfo) session.getAttribute("newClaim");
%>
<html>
<head><title>Mobile Adjuster Agent</title></head>
<body>
<%@ include file="/WEB-INF/nav.jspf" %>
<h1>Mobile Adjuster Agent</h1>
<% if ("true".equals(session.getAttribute("isNewClaim")) && newClaim != null) {
	session.removeAttribute("isNewClaim"); %>
<p class="newclaim">Claim <%= newClaim.getClaimID() %> was created for adjuster <%= newClaim.getAdjusterID() %>.
<a href="AgentServlet?action=compute&amp;claim=<%= newClaim.getClaimID() %>">Compute the damage</a></p>
<% } %>
<table>
<tr><td>Claims</td><td id="numClaims"><%= session.getAttribute("numClaims") %></td></tr>
<tr><td>Customers</td><td id="numCustomers"><%= session.getAttribute("numCustomers") %></td></tr>
<tr><td>Parts</td><td id="numParts"><%= session.getAttribute("numParts") %></td></tr>
</table>
<h2>Urgent claims (not submitted)</h2>
<table border="1">
<tr><th></th><th>Claim</th><th>Adjuster</th><th>Customer</th><th>Date</th><th></th></tr>
<% for (int i = first; claims != null && i < claims.size() && i < first + 10; i++) {
	ClaimInfo c = (ClaimInfo) claims.elementAt(i); %>
<tr><td><img src="<%= AgentServlet.mapStatusToImage(c.getStatus()) %>" alt="<%= c.getStatus() %>"></td>
<td><a href="AgentServlet?action=selclaim&amp;claim=<%= c.getClaimID() %>"><%= c.getClaimID() %></a></td>
<td><%= c.getAdjusterID() %></td><td><%= c.getCustomerID() %></td><td><%= c.getDate() %></td>
<td><a href="AgentServlet?action=compute&amp;claim=<%= c.getClaimID() %>">Compute</a></td></tr>
<% } %>
</table>
<% if (claims != null && first + 10 < claims.size()) { %>
<p><a href="AgentServlet?action=showHome&amp;startString=<%= first + 10 %>">Next</a></p>
<% } %>
</body>
</html>
