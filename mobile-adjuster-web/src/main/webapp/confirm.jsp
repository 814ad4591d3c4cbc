<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.mobile.adjuster.beans.ClaimInfo, com.ibm.mobile.adjuster.beans.CustomerInfo" %>
<%
	ClaimInfo claim = (ClaimInfo) session.getAttribute("claim");
	CustomerInfo cust = (CustomerInfo) session.getAttribute("cust");
%>
<html>
<head><title>Confirm claim <%= claim.getClaimID() %></title></head>
<body>
<%@ include file="/WEB-INF/nav.jspf" %>
<h1>Confirm claim <%= claim.getClaimID() %></h1>
<table>
<tr><td>Customer</td><td><%= cust.getName() %> (<%= claim.getCustomerID() %>)</td></tr>
<tr><td>Repair</td><td><%= claim.getRepair() %></td></tr>
<tr><td>Replace</td><td><%= claim.getReplace() %></td></tr>
<tr><td>Damage</td><td id="damage">$<%= claim.getDamage() %></td></tr>
<tr><td>Deductible</td><td>$<%= cust.getDeductible() %></td></tr>
<tr><td>Value</td><td id="value">$<%= claim.getValue() %></td></tr>
<tr><td>Loaner needed</td><td><%= claim.getTempNeeded() ? "Yes" : "No" %></td></tr>
<tr><td>Notes</td><td><%= claim.getNotes() %></td></tr>
</table>
<form method="post" action="AgentServlet">
<input type="hidden" name="action" value="submit">
<input type="submit" value="Submit the claim">
</form>
<p><a href="AgentServlet?action=compute&amp;claim=<%= claim.getClaimID() %>">Change</a></p>
</body>
</html>
