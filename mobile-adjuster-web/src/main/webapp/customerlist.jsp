<%@ page contentType="text/html; charset=UTF-8" import="java.util.Vector, com.ibm.mobile.adjuster.beans.CustomerInfo" %>
<%
	int first = Integer.parseInt((String) request.getAttribute("startString"));
	Vector customers = (Vector) session.getAttribute("custVector");
%>
<html>
<head><title>Customers</title></head>
<body>
<%@ include file="/WEB-INF/nav.jspf" %>
<h1>Customers</h1>
<table border="1">
<tr><th>Customer</th><th>Name</th><th>Deductible</th><th>Policy expires</th><th></th></tr>
<% for (int i = first; i < customers.size() && i < first + 10; i++) {
	CustomerInfo c = (CustomerInfo) customers.elementAt(i); %>
<tr><td><a href="AgentServlet?action=viewCustomer&amp;cust=<%= c.getCustomerID() %>"><%= c.getCustomerID() %></a></td>
<td><%= c.getName() %></td><td>$<%= c.getDeductible() %></td><td><%= c.getPolicyExpires() %></td>
<td><a href="AgentServlet?action=createClaimPickCustomer&amp;custID=<%= c.getCustomerID() %>">New claim</a></td></tr>
<% } %>
</table>
<% if (first > 0) { %><a href="AgentServlet?action=viewCustomerList&amp;startString=<%= Math.max(0, first - 10) %>">Previous</a><% } %>
<% if (first + 10 < customers.size()) { %><a href="AgentServlet?action=viewCustomerList&amp;startString=<%= first + 10 %>">Next</a><% } %>
</body>
</html>
