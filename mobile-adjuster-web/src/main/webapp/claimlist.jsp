<%@ page contentType="text/html; charset=UTF-8" import="java.util.Vector, com.ibm.mobile.adjuster.beans.ClaimInfo, com.ibm.mobile.agent.web.AgentServlet" %>
<%
	int first = Integer.parseInt((String) request.getAttribute("startString"));
	Vector claims = (Vector) session.getAttribute("claimVector");
%>
<html>
<head><title>Claims</title></head>
<body>
<%@ include file="/WEB-INF/nav.jspf" %>
<h1>Claims</h1>
<table border="1">
<tr><th></th><th>Claim</th><th>Adjuster</th><th>Customer</th><th>Date</th><th>Damage</th><th>Status</th><th></th></tr>
<% for (int i = first; i < claims.size() && i < first + 10; i++) {
	ClaimInfo c = (ClaimInfo) claims.elementAt(i); %>
<tr><td><img src="<%= AgentServlet.mapStatusToImage(c.getStatus()) %>" alt="<%= c.getStatus() %>"></td>
<td><a href="AgentServlet?action=selclaim&amp;claim=<%= c.getClaimID() %>"><%= c.getClaimID() %></a></td>
<td><%= c.getAdjusterID() %></td>
<td><a href="AgentServlet?action=viewCustomer&amp;cust=<%= c.getCustomerID() %>"><%= c.getCustomerID() %></a></td>
<td><%= c.getDate() %></td><td>$<%= c.getDamage() %></td><td><%= c.getStatus() %></td>
<td><a href="AgentServlet?action=deleteClaim&amp;claim=<%= c.getClaimID() %>">Delete</a></td></tr>
<% } %>
</table>
<% if (first > 0) { %><a href="AgentServlet?action=viewClaimList&amp;startString=<%= Math.max(0, first - 10) %>">Previous</a><% } %>
<% if (first + 10 < claims.size()) { %><a href="AgentServlet?action=viewClaimList&amp;startString=<%= first + 10 %>">Next</a><% } %>
</body>
</html>
