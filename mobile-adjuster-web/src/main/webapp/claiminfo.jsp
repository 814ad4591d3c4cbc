<%@ page contentType="text/html; charset=UTF-8" import="java.util.Vector, com.ibm.mobile.adjuster.beans.ClaimInfo, com.ibm.mobile.adjuster.beans.CustomerInfo, com.ibm.mobile.adjuster.beans.PartInfo, com.ibm.mobile.agent.web.AgentServlet" %>
<%
	ClaimInfo claim = (ClaimInfo) session.getAttribute("claim");
	CustomerInfo cust = (CustomerInfo) session.getAttribute("cust");
	Vector parts = (Vector) session.getAttribute("partVector");
	String imageLink = (String) request.getAttribute("imageLink");
%>
<html>
<head><title>Claim <%= claim.getClaimID() %></title></head>
<body>
<%@ include file="/WEB-INF/nav.jspf" %>
<h1><img src="<%= AgentServlet.mapStatusToImage(claim.getStatus()) %>" alt=""> Claim <%= claim.getClaimID() %></h1>
<table>
<tr><td>Status</td><td><%= claim.getStatus() %></td></tr>
<tr><td>Adjuster</td><td><%= claim.getAdjusterID() %></td></tr>
<tr><td>Customer</td><td><a href="AgentServlet?action=viewCustomer&amp;cust=<%= cust.getCustomerID() %>"><%= cust.getName() %></a> (<%= claim.getCustomerID() %>)</td></tr>
<tr><td>Date</td><td><%= claim.getDate() %></td></tr>
<tr><td>Item</td><td><%= claim.getClaimItem() %></td></tr>
<tr><td>Damage</td><td>$<%= claim.getDamage() %></td></tr>
<tr><td>Deductible</td><td>$<%= cust.getDeductible() %></td></tr>
<tr><td>Value</td><td>$<%= claim.getValue() %></td></tr>
<tr><td>Repair</td><td><%= claim.getRepair() %></td></tr>
<tr><td>Replace</td><td><%= claim.getReplace() %></td></tr>
<tr><td>Loaner needed</td><td><%= claim.getTempNeeded() ? "Yes" : "No" %></td></tr>
<tr><td>Notes</td><td><%= claim.getNotes() %></td></tr>
<tr><td>Image</td><td>
<% if (claim.hasImage() && claim.hasLocalImage()) { %>
<a href="<%= imageLink %>"><img src="<%= imageLink %>" alt="<%= claim.getImageName() %>" height="120"></a>
<% } else if (claim.hasImage()) { %>
<%= claim.getImageName() %> is not on the server yet
<% } else { %>
none
<% } %>
</td></tr>
</table>
<h2>Parts of <%= claim.getClaimItem() %></h2>
<table border="1">
<tr><th>Part</th><th>Description</th><th>Repair</th><th>Replace</th></tr>
<% for (int i = 0; i < parts.size(); i++) {
	PartInfo p = (PartInfo) parts.elementAt(i); %>
<tr><td><%= p.getType() %></td><td><%= p.getDescription() %></td><td>$<%= p.getRepairCost() %></td><td>$<%= p.getReplaceCost() %></td></tr>
<% } %>
</table>
<p>
<% if (ClaimInfo.NOTSUBMITTED.equals(claim.getStatus())) { %>
<a href="AgentServlet?action=compute&amp;claim=<%= claim.getClaimID() %>">Compute the damage</a> |
<% } %>
<a href="AgentServlet?action=deleteClaim&amp;claim=<%= claim.getClaimID() %>">Delete the claim</a></p>
</body>
</html>
