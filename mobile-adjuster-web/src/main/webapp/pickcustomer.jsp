<%@ page contentType="text/html; charset=UTF-8" import="java.util.Vector, com.ibm.mobile.adjuster.beans.CustomerInfo" %>
<%
	Vector customers = (Vector) session.getAttribute("custVector");
	String custID = (String) session.getAttribute("custID");
	boolean noAdjuster = "true".equals(session.getAttribute("noAdjuster"));
	session.removeAttribute("noAdjuster");
%>
<html>
<head><title>New claim</title></head>
<body>
<%@ include file="/WEB-INF/nav.jspf" %>
<h1>New claim</h1>
<% if (noAdjuster) { %>
<p class="error">Please enter the adjuster who handles the claim.</p>
<% } %>
<form method="post" action="AgentServlet">
<input type="hidden" name="action" value="pickcust">
<table>
<tr><td>Customer</td><td><select name="cust">
<% for (int i = 0; i < customers.size(); i++) {
	CustomerInfo c = (CustomerInfo) customers.elementAt(i); %>
<option value="<%= c.getCustomerID() %>"<%= c.getCustomerID().equals(custID) ? " selected" : "" %>><%= c.getName() %> (<%= c.getCustomerID() %>)</option>
<% } %>
</select></td></tr>
<tr><td>Adjuster</td><td><input type="text" name="adjuster"></td></tr>
<tr><td>Notes</td><td><textarea name="notes" rows="3" cols="40"></textarea></td></tr>
</table>
<input type="submit" value="Create claim">
</form>
</body>
</html>
