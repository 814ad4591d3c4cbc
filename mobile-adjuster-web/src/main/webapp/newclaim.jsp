<%@ page contentType="text/html; charset=UTF-8" import="java.util.Vector, com.ibm.mobile.adjuster.beans.ClaimInfo, com.ibm.mobile.adjuster.beans.CustomerInfo, com.ibm.mobile.adjuster.beans.PartInfo" %>
<%
	ClaimInfo claim = (ClaimInfo) session.getAttribute("claim");
	CustomerInfo cust = (CustomerInfo) session.getAttribute("cust");
	Vector parts = (Vector) session.getAttribute("partVector");
%>
<html>
<head><title>Claim <%= claim.getClaimID() %></title></head>
<body>
<%@ include file="/WEB-INF/nav.jspf" %>
<h1>Claim <%= claim.getClaimID() %></h1>
<p><%= cust.getName() %> (<%= cust.getCustomerID() %>), <%= claim.getClaimItem() %>, deductible $<%= cust.getDeductible() %>,
adjuster <%= claim.getAdjusterID() %></p>
<form method="post" action="AgentServlet">
<input type="hidden" name="action" value="newclaim">
<input type="hidden" name="status" value="<%= claim.getStatus() %>">
<table border="1">
<tr><th>Part</th><th>Description</th><th>OK</th><th>Repair</th><th>Replace</th></tr>
<% for (int i = 0; i < parts.size(); i++) {
	PartInfo p = (PartInfo) parts.elementAt(i); %>
<tr><td><%= p.getType() %></td><td><%= p.getDescription() %></td>
<td><input type="radio" name="<%= p.getType() %>" value="ok" checked></td>
<td><input type="radio" name="<%= p.getType() %>" value="repair"> $<%= p.getRepairCost() %></td>
<td><input type="radio" name="<%= p.getType() %>" value="replace"> $<%= p.getReplaceCost() %></td></tr>
<% } %>
</table>
<p><input type="checkbox" name="loaner"<%= claim.getTempNeeded() ? " checked" : "" %>> Loaner needed</p>
<p>Notes<br><textarea name="notes" rows="3" cols="40"><%= claim.getNotes() == null ? "" : claim.getNotes() %></textarea></p>
<input type="submit" value="Compute">
</form>
</body>
</html>
