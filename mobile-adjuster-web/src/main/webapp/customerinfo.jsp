<%@ page contentType="text/html; charset=UTF-8" import="java.util.Vector, com.ibm.mobile.adjuster.beans.ClaimInfo, com.ibm.mobile.adjuster.beans.CustomerInfo, com.ibm.mobile.agent.web.AgentServlet" %>
<%
	int first = Integer.parseInt((String) request.getAttribute("startString"));
	CustomerInfo cust = (CustomerInfo) session.getAttribute("cust");
	Vector claims = (Vector) session.getAttribute("custClaimVector");
%>
<html>
<head><title>Customer <%= cust.getCustomerID() %></title></head>
<body>
<%@ include file="/WEB-INF/nav.jspf" %>
<h1><%= cust.getName() %></h1>
<table>
<tr><td>Customer</td><td><%= cust.getCustomerID() %></td></tr>
<tr><td>Address</td><td><%= cust.getAddress() %></td></tr>
<tr><td>Phone</td><td><%= cust.getPhone() %></td></tr>
<tr><td>Policy</td><td><%= cust.getPolicyType() %></td></tr>
<tr><td>Insured item</td><td><%= cust.getPolicyItem() %></td></tr>
<tr><td>Deductible</td><td>$<%= cust.getDeductible() %></td></tr>
<tr><td>Policy expires</td><td><%= cust.getPolicyExpires() %></td></tr>
</table>
<p><a href="AgentServlet?action=createClaimPickCustomer&amp;custID=<%= cust.getCustomerID() %>">New claim for this customer</a></p>
<h2>Claims</h2>
<table border="1">
<tr><th></th><th>Claim</th><th>Adjuster</th><th>Date</th><th>Damage</th><th>Status</th></tr>
<% for (int i = first; claims != null && i < claims.size() && i < first + 10; i++) {
	ClaimInfo c = (ClaimInfo) claims.elementAt(i); %>
<tr><td><img src="<%= AgentServlet.mapStatusToImage(c.getStatus()) %>" alt="<%= c.getStatus() %>"></td>
<td><a href="AgentServlet?action=selclaim&amp;claim=<%= c.getClaimID() %>"><%= c.getClaimID() %></a></td>
<td><%= c.getAdjusterID() %></td><td><%= c.getDate() %></td><td>$<%= c.getDamage() %></td><td><%= c.getStatus() %></td></tr>
<% } %>
</table>
<% if (first > 0) { %><a href="AgentServlet?action=viewCustomer&amp;cust=<%= cust.getCustomerID() %>&amp;startString=<%= Math.max(0, first - 10) %>">Previous</a><% } %>
<% if (claims != null && first + 10 < claims.size()) { %><a href="AgentServlet?action=viewCustomer&amp;cust=<%= cust.getCustomerID() %>&amp;startString=<%= first + 10 %>">Next</a><% } %>
</body>
</html>
