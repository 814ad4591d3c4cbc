/*
 * The host of the sample's web parts, standing in for the application server and HTTP server they were
 * deployed to: Jetty runs the agent web app (web.xml, JSPs, AgentServlet, and Axis for the image-manager
 * service under /claimimages/services/) at "/", gives it the DataSource jdbc/MobAdjResource over an
 * embedded Derby database, and serves the image repository folder at /MobAdjImages/ as the HTTP
 * server's docroot did. A new database gets the agent schema and its sample rows from agentdb.sql.
 *
 * Settings (system property first, then environment variable): IMG_SERVERPORT (the port, 9080),
 * AGENT_DB_DIR (the database folder) and PUBLIC_HTTP_DIR (the folder holding MobAdjImages); the two
 * folders default to the work folder given as the second argument.
 */
package mobile.services.adjuster.web;

import com.ibm.mobile.agent.service.MobileConstants;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.derby.tools.ij;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer {

	private static final Logger logger = Logger.getLogger(WebServer.class.getName());

	/**
	 * Arguments: the web app folder (mobile-adjuster-web/src/main/webapp) and the work folder.
	 */
	public static void main(String[] args) throws Exception {
		Server server = start(Integer.parseInt(setting("IMG_SERVERPORT", "9080")), new File(args[0]), new File(args[1]));
		server.join();
	}

	/**
	 * Starts the web parts on the port (0 takes a free one) and returns the running server.
	 */
	public static Server start(int port, File webappDir, File workDir) throws Exception {
		// MobileConstants reads PUBLIC_HTTP_DIR when it loads: set it before the web app touches it
		System.setProperty("PUBLIC_HTTP_DIR", setting("PUBLIC_HTTP_DIR", new File(workDir, "htdocs").getAbsolutePath() + File.separator));
		File imageDir = new File(MobileConstants.IMG_FILE_DIR_BASE, MobileConstants.IMG_FILE_DIR_EXT);
		imageDir.mkdirs();

		if (System.getProperty("derby.system.home") == null) {
			// derby.log goes there
			System.setProperty("derby.system.home", workDir.getAbsolutePath());
		}
		Server server = new Server(port);
		Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
		classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");

		WebAppContext webapp = new WebAppContext(webappDir.getAbsolutePath(), "/");
		// the web app's classes and libraries are those of this class path
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		// "/" shows the servlet named as the welcome file
		webapp.setInitParameter("org.eclipse.jetty.servlet.Default.welcomeServlets", "exact");
		new Resource(webapp, "jdbc/MobAdjResource", openDatabase(new File(setting("AGENT_DB_DIR", new File(workDir, "MobAdjDB").getPath()))));

		ResourceHandler images = new ResourceHandler();
		images.setResourceBase(imageDir.getAbsolutePath());
		images.setDirectoriesListed(false);
		ContextHandler imageContext = new ContextHandler("/" + MobileConstants.IMG_FILE_DIR_EXT);
		imageContext.setHandler(images);

		server.setHandler(new ContextHandlerCollection(imageContext, webapp));
		server.start();
		logger.info("Agent web app at http://localhost:" + server.getURI().getPort() + "/ , images from " + imageDir);
		return server;
	}

	/**
	 * The Derby database in the folder, created with the agent schema and sample rows if it is new.
	 */
	static DataSource openDatabase(File dir) throws Exception {
		boolean isNew = !dir.exists();
		EmbeddedDataSource ds = new EmbeddedDataSource();
		ds.setDatabaseName(dir.getAbsolutePath());
		ds.setCreateDatabase("create");
		if (isNew) {
			try (Connection con = ds.getConnection(); InputStream sql = WebServer.class.getResourceAsStream("/com/ibm/mobile/agent/db2e/agentdb.sql")) {
				int errors = ij.runScript(con, sql, "UTF-8", OutputStream.nullOutputStream(), "UTF-8");
				logger.info("Created the agent database in " + dir + (errors == 0 ? "" : " with " + errors + " failed statements"));
			}
		}
		ds.setCreateDatabase(null);
		return ds;
	}

	static String setting(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		return value == null ? defaultValue : value;
	}
}
