/*
 * Routes each GET and POST by its "action" parameter to a branch. Each branch loads data from the
 * shared AgentService into session or request attributes, then forwards to a JSP. Later steps rely
 * on what earlier ones left in the session. Creating a claim runs createClaimPickCustomer, then
 * pickcust, then redirect. Editing needs selclaim or compute to store claim, cust and partVector
 * first, because the newclaim and submit posts read those session attributes back rather than
 * reloading them.
 */
package com.ibm.mobile.agent.web;

import com.ibm.mobile.adjuster.beans.ClaimInfo;
import com.ibm.mobile.adjuster.beans.CustomerInfo;
import com.ibm.mobile.adjuster.beans.PartInfo;
import com.ibm.mobile.agent.service.AgentService;

import java.io.IOException;
import java.sql.Date;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentServlet extends HttpServlet {
	/**
	 * Assigned in init and used only to look up the JSP dispatchers.
	 */
	ServletContext sc;

	/**
	 * Set once in init from AgentService.getInstance() and shared by every request this servlet
	 * handles.
	 */
	AgentService service;

	/**
	 * Every branch assigns rd, so the single forward at the end always has a target.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		logtext("DO GET");
		RequestDispatcher rd;

		String action = req.getParameter("action");

		if(action == null) {
			//display home page
			req.getSession().setAttribute("numClaims", String.valueOf(service.countClaims()));
			req.getSession().setAttribute("numCustomers", String.valueOf(service.countCustomers()));
			req.getSession().setAttribute("numParts", String.valueOf(service.countParts()));
			// The counts are stored as Strings, and these four home-page attributes are refreshed
			// in every branch that forwards to home.jsp.
			req.getSession().setAttribute("claimActionVector", service.getUrgentClaims());
			rd = sc.getRequestDispatcher("/home.jsp");

		} else if(action.equals("redirect")) {
			//show home page with new claim dialog
			ClaimInfo claim = (ClaimInfo)req.getSession().getAttribute("newClaim");
			req.getSession().setAttribute("numClaims", String.valueOf(service.countClaims()));
			req.getSession().setAttribute("numCustomers", String.valueOf(service.countCustomers()));
			req.getSession().setAttribute("numParts", String.valueOf(service.countParts()));
			// Nothing in this servlet removes isNewClaim, so it stays "true" in the session for
			// later requests once set.
			req.getSession().setAttribute("isNewClaim", "true");
			req.getSession().setAttribute("claimActionVector", service.getUrgentClaims());
			rd = sc.getRequestDispatcher("/home.jsp");

		} else if(action.equals("showHome")) {
			//show home page

			//set startString
			String startString = req.getParameter("startString");
			// A missing or empty startString falls back to "0". It goes on the request, not the
			// session, so it applies only to this forward, and it is not checked to be numeric.
			if(startString != null && startString.length() > 0) {
				req.setAttribute("startString", startString);
			} else {
				req.setAttribute("startString", "0");
			}

			req.getSession().setAttribute("numClaims", String.valueOf(service.countClaims()));
			req.getSession().setAttribute("numCustomers", String.valueOf(service.countCustomers()));
			req.getSession().setAttribute("numParts", String.valueOf(service.countParts()));
			req.getSession().setAttribute("claimActionVector", service.getUrgentClaims());
			rd = sc.getRequestDispatcher("/home.jsp");

		} else if(action.equals("viewClaimList")) {
			//show claim list page

			req.getSession().setAttribute("claimVector", service.getAllClaims());

			//set startString
			String startString = req.getParameter("startString");
			if(startString != null && startString.length() > 0) {
				req.setAttribute("startString", startString);
			} else {
				req.setAttribute("startString", "0");
			}

			rd = sc.getRequestDispatcher("/claimlist.jsp");
		} else if(action.equals("viewCustomerList")) {
			//show customer list page

			req.getSession().setAttribute("custVector", service.getCustomers());

			//set startString
			String startString = req.getParameter("startString");
			if(startString != null && startString.length() > 0) {
				req.setAttribute("startString", startString);
			} else {
				req.setAttribute("startString", "0");
			}

			rd = sc.getRequestDispatcher("/customerlist.jsp");

		} else if(action.equals("createClaimPickCustomer")) {
			req.getSession().setAttribute("custVector", service.getCustomers());

			// If custID is absent, getParameter returns null, and setAttribute with null removes
			// any earlier custID from the session.
			String customerID = req.getParameter("custID");
			req.getSession().setAttribute("custID", customerID);

			rd = sc.getRequestDispatcher("/pickcustomer.jsp");

		} else if(action.equals("selclaim")) {
			//show claim view page

			String cid = req.getParameter("claim");

			// The claim parameter must name an existing claim, since the result is dereferenced
			// right away to find its customer.
			ClaimInfo claim = service.getClaim(cid);
			CustomerInfo cust = service.getCustomer(claim.getCustomerID());
			req.getSession().setAttribute("claim", claim);
			// The parts for the claim's item are kept in the session because the newclaim post
			// prices them from there.
			req.getSession().setAttribute("partVector", service.getParts(claim.getClaimItem()));
			req.getSession().setAttribute("cust", cust);
			// imageLink is a request attribute, so only claiminfo.jsp sees it; compute below does
			// not set it.
			req.setAttribute("imageLink", service.getPublicImageLink(claim.getImageName()));

			rd = sc.getRequestDispatcher("/claiminfo.jsp");

		} else if(action.equals("compute")) {
			//show claim edit page -- show New Claim panels on existing claim

			String cid = req.getParameter("claim");

			// Loads the same session attributes as selclaim, which newclaim later reads back and
			// updates.
			ClaimInfo claim = service.getClaim(cid);
			CustomerInfo cust = service.getCustomer(claim.getCustomerID());
			req.getSession().setAttribute("claim", claim);
			req.getSession().setAttribute("partVector", service.getParts(claim.getClaimItem()));
			req.getSession().setAttribute("cust", cust);
			logtext("Showing newclaim.jsp for existing, unsubmitted claim");
			rd = sc.getRequestDispatcher("/newclaim.jsp");

		} else if(action.equals("viewCustomer")) {
			//show customer view page

			//set Vector's
			String cid = req.getParameter("cust");
			// Without a cust parameter, the customer and claim vector from an earlier request stay
			// in the session.
			if(cid != null && cid.length() > 0) {
				req.getSession().setAttribute("cust", service.getCustomer(cid));
				req.getSession().setAttribute("custClaimVector", service.getClaimsForCustomer(cid));
			}

			//set startString
			String startString = req.getParameter("startString");
			if(startString != null && startString.length() > 0) {
				req.setAttribute("startString", startString);
			} else {
				req.setAttribute("startString", "0");
			}

			rd = sc.getRequestDispatcher("/customerinfo.jsp");

		} else if(action.equals("deleteClaim")) {
			String cid = req.getParameter("claim");

			// The claim is fetched first and its own ID is passed to deleteClaim, so the ID must
			// match an existing claim.
			ClaimInfo claim = service.getClaim(cid);
			System.out.println("Deleting claim :"+claim.getClaimID());
			service.deleteClaim(claim.getClaimID());

			// The list is reloaded after deletion so the page no longer shows the removed claim.
			req.getSession().setAttribute("claimVector", service.getAllClaims());

			//set startString
			String startString = req.getParameter("startString");
			if(startString != null && startString.length() > 0) {
				req.setAttribute("startString", startString);
			} else {
				req.setAttribute("startString", "0");
			}

			rd = sc.getRequestDispatcher("/claimlist.jsp");
		} else {
			//unrecognized action -- show home page
			logtext("Unrecognized Get action");
			req.getSession().setAttribute("numClaims", String.valueOf(service.countClaims()));
			req.getSession().setAttribute("numCustomers", String.valueOf(service.countCustomers()));
			req.getSession().setAttribute("numParts", String.valueOf(service.countParts()));
			req.getSession().setAttribute("claimActionVector", service.getUrgentClaims());
			rd = sc.getRequestDispatcher("/home.jsp");
		}

		rd.forward(req, res);

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		logtext("DO POST");
		RequestDispatcher rd;

		String action = req.getParameter("action");

		if(action == null) {
			//display home page
			req.getSession().setAttribute("numClaims", String.valueOf(service.countClaims()));
			req.getSession().setAttribute("numCustomers", String.valueOf(service.countCustomers()));
			req.getSession().setAttribute("numParts", String.valueOf(service.countParts()));
			req.getSession().setAttribute("claimActionVector", service.getUrgentClaims());
			rd = sc.getRequestDispatcher("/home.jsp");

		} else if(action.equals("pickcust")) {
			//chose a customer for a specific claim (and adjuster)
			String cid = req.getParameter("cust");
			String adjid = req.getParameter("adjuster");
			String notes = req.getParameter("notes");
			String isNewClaim = (String) req.getSession().getAttribute("isNewClaim");
			// A blank or whitespace-only adjuster sends the user back to the picker with a
			// noAdjuster flag and a fresh customer list; no claim is created.
			if(adjid == null || adjid.trim().equals("")) {
				req.getSession().setAttribute("noAdjuster", "true");
				req.getSession().setAttribute("custVector", service.getCustomers());
				rd = sc.getRequestDispatcher("/pickcustomer.jsp");
			} else {
				// The claim date is today, built from the current time in milliseconds.
				ClaimInfo claim = new ClaimInfo(generateClaimID(adjid), adjid, new java.sql.Date(Calendar.getInstance().getTime().getTime()));
				CustomerInfo cust = service.getCustomer(cid);
				claim.setCustomerID(cid);
				// The claim item comes from the customer's policy item, and selclaim and compute
				// use it to look up the parts.
				claim.setClaimItem(cust.getPolicyItem());
				if(notes != null && notes.length() > 0) {
					claim.setNotes(notes);
				}
				// The claim is persisted here, before any damage is set, and is also kept in the
				// session as newClaim for the following page.
				service.createClaim(claim);
				req.getSession().setAttribute("newClaim", claim);
				req.getSession().setAttribute("isNewClaim", "true");
				rd = sc.getRequestDispatcher("/redirect.jsp");
			}

		} else if(action.equals("newclaim")) {
			//claim was edited: set newly calculated damages, and repair notes
			ClaimInfo claim = (ClaimInfo)req.getSession().getAttribute("claim");
			// claim, cust and partVector must already be in the session from selclaim or compute;
			// they are not reloaded here.
			CustomerInfo cust = (CustomerInfo)req.getSession().getAttribute("cust");

			claim.setStatus(req.getParameter("status"));
			// A checkbox sends no parameter when unticked, so presence alone means a loaner is
			// needed.
			claim.setTempNeeded(req.getParameter("loaner") != null);
			claim.setNotes(req.getParameter("notes"));

			String repair = "";
			String replace = "";
			int damage = 0;
			Vector parts = (Vector)req.getSession().getAttribute("partVector");
			PartInfo part = null;
			String type = null;
			// For each part, the request parameter named after its type picks the cost; any other
			// value adds nothing. Example: door (repair 200, replace 500) set to "replace" and
			// bumper (repair 100, replace 300) set to "repair" gives damage 600, replace
			// "door($500); " and repair "bumper($100); ".
			for(int i=0;i<parts.size();i++) {
				part = (PartInfo)parts.elementAt(i);
				type = part.getType();
				if("repair".equals(req.getParameter(type))) {
					damage += part.getRepairCost();
					repair = repair + type + "($" + part.getRepairCost() + "); ";
				} else if("replace".equals(req.getParameter(type))) {
					damage += part.getReplaceCost();
					replace = replace + type + "($" + part.getReplaceCost() + "); ";
				}
			}

			// The payout is the damage minus the deductible, floored at zero: damage 600 with
			// deductible 250 gives 350, and with deductible 1000 gives 0.
			int value = damage - cust.getDeductible();
			if(value < 0) {
				value = 0;
			}

			// The claim object in the session is updated in place; it reaches the service only
			// when the submit post runs.
			claim.setDamage(damage);
			claim.setValue(value);
			claim.setRepair(repair);
			claim.setReplace(replace);

			req.getSession().setAttribute("claim", claim);

			rd = sc.getRequestDispatcher("/confirm.jsp");

		} else if(action.equals("submit")) {
			//submit the confirmed claim

			ClaimInfo claim = (ClaimInfo)req.getSession().getAttribute("claim");
			// Submits the claim as last stored in the session by newclaim, so confirm.jsp shows
			// exactly what is sent.
			service.submitClaim(claim);

			req.getSession().setAttribute("numClaims", String.valueOf(service.countClaims()));
			req.getSession().setAttribute("numCustomers", String.valueOf(service.countCustomers()));
			req.getSession().setAttribute("numParts", String.valueOf(service.countParts()));
			req.getSession().setAttribute("claimActionVector", service.getUrgentClaims());
			rd = sc.getRequestDispatcher("/home.jsp");

		}  else {
			//unrecognized action -- show home page
			logtext("Unrecognized Post action");
			req.getSession().setAttribute("numClaims", String.valueOf(service.countClaims()));
			req.getSession().setAttribute("numCustomers", String.valueOf(service.countCustomers()));
			req.getSession().setAttribute("numParts", String.valueOf(service.countParts()));
			req.getSession().setAttribute("claimActionVector", service.getUrgentClaims());
			rd = sc.getRequestDispatcher("/home.jsp");
		}

		rd.forward(req, res);

	}

	/**
	 * sc and service must be set here before any request, since every branch of doGet and doPost
	 * uses both.
	 */
	public void init() throws ServletException {
		super.init();

		sc = getServletContext();

		service = AgentService.getInstance();

		logtext("servlet initialized, AdjusterService created");
	}
	/**
	 * Joins the last 8 digits of the current millisecond time, an underscore and at most the first
	 * 3 characters of the adjuster ID. Example: time 1700000123456 with adjuster "adj42" gives
	 * "00123456_adj". The caller has already rejected a null or blank adjuster.
	 */
	private String generateClaimID(String adjusterID) {
		String millis = String.valueOf(Calendar.getInstance().getTime().getTime());
		millis = millis.substring(millis.length() - 8);
		String adj = adjusterID;
		if(adj.length() > 3) {
			adj = adj.substring(0,3);
		}
		return millis + "_" + adj;
	}

	/**
	 * Maps a claim status to its icon path, and null, empty or unrecognized statuses all fall back
	 * to the not-submitted image.
	 */
	public static String mapStatusToImage(String status) {
		if(status == null || status.length() == 0) {
			return "images/notsubmitted.gif";
		} else if(status.equals("Not Submitted")) {
			return "images/notsubmitted.gif";
		} else if(status.equals("Submitted")) {
			return "images/submitted.gif";
		} else if(status.equals("Processing")) {
			return "images/processing.gif";
		} else if(status.equals("Completed")) {
			return "images/completed.gif";
		} else if(status.equals("Rejected")) {
			return "images/rejected.gif";
		} else {
			return "images/notsubmitted.gif";
		}
	}
	/**
	 * Writes to standard output with a fixed "[mobadj]" prefix so these lines can be picked out of
	 * the server log.
	 */
	protected void logtext(String msg) {
		System.out.println("[mobadj] "+msg);
	}
}
