/*
 * Starts the web server once for the whole class, on a free port and over an emptied work folder.
 * The agent pages are then used through a cookie-keeping HttpClient, and the image-manager service
 * through hand-built SOAP envelopes. Because the session cookie is kept, POSTs to AgentServlet
 * carry state between steps: newclaim names no claim, yet it edits the one just opened. All tests
 * share one server and database, so a row one test changes is visible to the tests that run after
 * it.
 */
package mobile.services.adjuster.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.IO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent's pages and the image-manager service, used over HTTP as a browser and the adjuster's SOAP
 * client use them, against the web parts running in their host.
 */
public class MobileAdjusterWebTest {

	/**
	 * The namespace of the service's request elements.
	 */
	private static final String IMAGES_NS = "http://images.logic.mobile.ibm.com";

	private static Server server;
	private static File work;
	private static String base;

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty cookie store and
	 * a new session.
	 */
	private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeClass
	public static void startWebParts() throws Exception {
		work = new File("target/test-work");
		// Emptying the work folder makes the database new, so WebServer loads the schema and
		// sample rows again.
		IO.delete(work);
		// Set before start, because start and the constants it reads take these settings from the
		// system properties.
		System.setProperty("PUBLIC_HTTP_DIR", new File(work, "htdocs").getAbsolutePath());
		System.setProperty("AGENT_DB_DIR", new File(work, "MobAdjDB").getAbsolutePath());
		// Port 0 takes a free port, which is read back from the server's URI.
		server = WebServer.start(0, new File("src/main/webapp"), work);
		base = "http://localhost:" + server.getURI().getPort();
	}

	@AfterClass
	public static void stopWebParts() throws Exception {
		server.stop();
	}

	@Test
	public void theAgentSeesHomeListsAClaimAndACustomer() throws Exception {
		String home = get("/");
		// The home page shows counts taken from the sample rows: 2 customers and 4 parts.
		assertTrue(home, home.contains("<td id=\"numCustomers\">2</td>") && home.contains("<td id=\"numParts\">4</td>"));

		String claims = get("/AgentServlet?action=viewClaimList");
		assertTrue(claims.contains("<img src=\"images/completed.gif\" alt=\"Completed\">"));
		assertTrue(claims.contains("claim=4309810_jki\">4309810_jki</a>"));

		String customers = get("/AgentServlet?action=viewCustomerList");
		// Checks the order in which two sample customers appear in the list.
		assertTrue(customers.indexOf("Timothy Tungsten") < customers.indexOf("Wendy Wallabee"));

		// damage 500 less the deductible 400
		String claim = get("/AgentServlet?action=selclaim&claim=4309810_jki");
		assertTrue(claim.contains("<td>Value</td><td>$100</td>"));
		assertTrue(claim.contains("Timothy Tungsten</a> (IS89UI12)"));
		assertTrue(claim.contains("<td>SB0901FM</td><td>Subframe Mount</td><td>$300</td><td>$425</td>"));

		String customer = get("/AgentServlet?action=viewCustomer&cust=IS89UI12");
		assertTrue(customer.contains("1024 Handheld Heights") && customer.contains("claim=4309810_jki\">"));
	}

	@Test
	public void theAgentCreatesComputesSubmitsAndDeletesAClaim() throws Exception {
		assertTrue(get("/AgentServlet?action=createClaimPickCustomer&custID=JW29UE01").contains("<option value=\"JW29UE01\" selected>"));
		// A blank adjuster is refused with a message instead of creating a claim.
		assertTrue(post("action=pickcust&cust=JW29UE01&adjuster=").body().contains("Please enter the adjuster"));

		HttpResponse<String> created = post("action=pickcust&cust=JW29UE01&adjuster=jkadjust&notes=hail");
		// Success answers with a 302. HttpClient does not follow redirects by default, so the next
		// line fetches the redirect page itself.
		assertEquals(302, created.statusCode());
		String home = get("/AgentServlet?action=redirect");
		// The new claim's id is eight digits followed by _jka.
		Matcher id = Pattern.compile("Claim (\\d{8}_jka) was created").matcher(home);
		assertTrue(home, id.find());
		String claimID = id.group(1);

		String form = get("/AgentServlet?action=compute&claim=" + claimID);
		assertTrue(form.contains("name=\"AC8484FM\" value=\"replace\""));
		// a repair under the deductible of 250 is worth nothing
		String confirm = post("action=newclaim&status=Not+Submitted&notes=hail&BM843JK8=repair&AC8484FM=ok").body();
		assertTrue(confirm.contains("<td id=\"damage\">$75</td>") && confirm.contains("<td id=\"value\">$0</td>"));
		// Replacing AC8484FM and adding a loaner give damage of $300. That is $50 above the 250
		// deductible, so the value is $50.
		confirm = post("action=newclaim&status=Not+Submitted&loaner=on&notes=hail&BM843JK8=repair&AC8484FM=replace").body();
		assertTrue(confirm.contains("<td id=\"damage\">$300</td>") && confirm.contains("<td id=\"value\">$50</td>"));
		// Submits the claim kept in the session, which then shows as Processing with the same $50
		// value.
		post("action=submit");

		String claim = get("/AgentServlet?action=selclaim&claim=" + claimID);
		assertTrue(claim.contains("<td>Status</td><td>Processing</td>") && claim.contains("<td>Value</td><td>$50</td>"));
		assertTrue(claim.contains("<td>Replace</td><td>AC8484FM($225); </td>") && claim.contains("<td>Loaner needed</td><td>Yes</td>"));

		// After the delete, the page no longer mentions the claim.
		assertFalse(get("/AgentServlet?action=deleteClaim&claim=" + claimID).contains(claimID));
	}

	@Test
	public void theAdjusterUploadsAnImageThatTheAgentSees() throws Exception {
		assertTrue(soap("<testRepositoryConnection xmlns=\"" + IMAGES_NS + "\"/>").contains(
				"<testRepositoryConnectionReturn xmlns=\"\">Image Repository is online!</testRepositoryConnectionReturn>"));

		byte[] image = Files.readAllBytes(new File("src/main/webapp/images/rejected.gif").toPath());
		StringBuilder data = new StringBuilder();
		// Each byte goes in its own imageData element as a signed decimal, so a byte 0xFF is sent
		// as -1.
		for (byte b : image) {
			data.append("<imageData xmlns=\"\">").append(b).append("</imageData>");
		}
		soap("<uploadImage xmlns=\"" + IMAGES_NS + "\">" + data + "<fileName xmlns=\"\">4309810_jki.gif</fileName></uploadImage>");

		assertTrue(soap("<listServerClaimsWithImages xmlns=\"" + IMAGES_NS + "\"/>").contains(
				"<listServerClaimsWithImagesReturn xmlns=\"\"><string>4309810_jki.gif</string></listServerClaimsWithImagesReturn>"));
		// The image downloaded through the service must match the uploaded bytes exactly.
		assertArrayEquals(image, downloaded("4309810_jki.gif"));

		// the claim, once it has the image, links to it where the images are served
		try (Connection con = DriverManager.getConnection("jdbc:derby:" + new File(work, "MobAdjDB").getAbsolutePath())) {
			// Marks the claim as having the image directly through Derby's embedded driver, on the
			// same database the server opened. The page is then expected to link to the image.
			con.createStatement().executeUpdate("UPDATE CLAIMS SET HASIMAGE=1, IMAGENAME='4309810_jki.gif' WHERE CLAIMID='4309810_jki'");
		}
		assertTrue(get("/AgentServlet?action=selclaim&claim=4309810_jki").contains("<img src=\"/MobAdjImages/4309810_jki.gif\""));
		// The same bytes must come back from the image context, which serves the repository
		// folder.
		assertArrayEquals(image, browser.send(HttpRequest.newBuilder(URI.create(base + "/MobAdjImages/4309810_jki.gif")).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body());
	}

	@Test
	public void aNameOutsideTheRepositoryIsRefused() throws Exception {
		// Uploads under a name that climbs out of the repository, then checks that no file
		// appeared in the folder above it.
		soap("<uploadImage xmlns=\"" + IMAGES_NS + "\"><imageData xmlns=\"\">1</imageData><fileName xmlns=\"\">../outside.gif</fileName></uploadImage>");
		assertFalse(new File(work, "htdocs/outside.gif").exists());
		// A download name that climbs out of the repository must return no bytes.
		assertEquals(0, downloaded("../MobAdjImages/../../MobAdjDB/service.properties").length);
	}

	private byte[] downloaded(String name) throws Exception {
		String response = soap("<downloadImage xmlns=\"" + IMAGES_NS + "\"><fileName xmlns=\"\">" + name + "</fileName></downloadImage>");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The response holds one downloadImageReturn element per byte, each a signed decimal. No
		// matches give an empty array.
		Matcher value = Pattern.compile("<downloadImageReturn xmlns=\"\">(-?\\d+)</downloadImageReturn>").matcher(response);
		while (value.find()) {
			bytes.write(Byte.parseByte(value.group(1)));
		}
		return bytes.toByteArray();
	}

	private String get(String path) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private HttpResponse<String> post(String form) throws Exception {
		// Posts the form to AgentServlet and returns the whole response, so callers can check the
		// status as well as the body.
		return browser.send(HttpRequest.newBuilder(URI.create(base + "/AgentServlet"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private String soap(String body) throws Exception {
		// Wraps the body in a SOAP 1.1 envelope. The request goes to the service path with an
		// empty SOAPAction.
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(base + "/claimimages/services/ManagerService"))
				.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
				.POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test, with the response body as the failure message.
		assertEquals(response.body(), 200, response.statusCode());
		return response.body();
	}
}
