/*
 * Stand-in for the parts of WebSphere Liberty that host a trust association interceptor: its configuration admin
 * (server.xml's elements, a nested element under a pid of its own), its service registry and the component
 * context that declarative services hands a component, and its web container's requests and responses.
 */
package mobile.services.liberty;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

public class LibertyHost {

	private interface Handler {
		Object invoke(String method, Object[] args) throws Exception;
	}

	private final Map<String, Hashtable<String, Object>> configurations = new LinkedHashMap<String, Hashtable<String, Object>>();
	private final Map<ServiceReference<?>, Object> services = new HashMap<ServiceReference<?>, Object>();

	/**
	 * Stores one configuration element, as the configuration admin does with an element of server.xml.
	 *
	 * @return the element's pid
	 */
	public String addConfiguration(String elementName, Map<String, ?> properties) {
		String pid = elementName + "_" + configurations.size();
		Hashtable<String, Object> dictionary = new Hashtable<String, Object>(properties);
		dictionary.put(Constants.SERVICE_PID, pid);
		dictionary.put(ConfigurationAdmin.SERVICE_FACTORYPID, elementName);
		configurations.put(pid, dictionary);
		return pid;
	}

	/**
	 * The configuration admin: lists the stored configurations that match an LDAP filter.
	 */
	public ConfigurationAdmin getConfigurationAdmin() {
		return proxy(ConfigurationAdmin.class, (method, args) -> {
			if (!method.equals("listConfigurations")) {
				throw new UnsupportedOperationException(method);
			}
			Filter filter = args[0] == null ? null : FrameworkUtil.createFilter((String) args[0]);
			List<Configuration> found = new ArrayList<Configuration>();
			for (Hashtable<String, Object> dictionary : configurations.values()) {
				if (filter == null || filter.match(dictionary)) {
					found.add(configuration(dictionary));
				}
			}
			return found.isEmpty() ? null : found.toArray(new Configuration[0]);
		});
	}

	private static Configuration configuration(Hashtable<String, Object> dictionary) {
		return proxy(Configuration.class, (method, args) -> {
			switch (method) {
			case "getPid":
				return dictionary.get(Constants.SERVICE_PID);
			case "getFactoryPid":
				return dictionary.get(ConfigurationAdmin.SERVICE_FACTORYPID);
			case "getProperties":
				return new Hashtable<String, Object>(dictionary);
			default:
				throw new UnsupportedOperationException(method);
			}
		});
	}

	/**
	 * Registers a service, as its bundle would.
	 *
	 * @return the reference that declarative services binds to the components that use the service
	 */
	@SuppressWarnings("unchecked")
	public <S> ServiceReference<S> registerService(S service) {
		ServiceReference<S> reference = proxy(ServiceReference.class, (method, args) -> {
			throw new UnsupportedOperationException(method);
		});
		services.put(reference, service);
		return reference;
	}

	/**
	 * The context that declarative services hands a component on activation: it locates the services of the
	 * references bound to the component.
	 */
	public ComponentContext createComponentContext() {
		return proxy(ComponentContext.class, (method, args) -> {
			if (method.equals("locateService") && args.length == 2) {
				return services.get(args[1]);
			}
			throw new UnsupportedOperationException(method);
		});
	}

	/**
	 * A request as the web container hands it to an interceptor.
	 */
	public static HttpServletRequest request(String httpMethod, String uri, String authorization) {
		return proxy(HttpServletRequest.class, (method, args) -> {
			switch (method) {
			case "getMethod":
				return httpMethod;
			case "getRequestURI":
				return uri;
			case "getHeader":
				return "Authorization".equalsIgnoreCase((String) args[0]) ? authorization : null;
			default:
				throw new UnsupportedOperationException(method);
			}
		});
	}

	/**
	 * A response that keeps the status and headers an interceptor sets.
	 */
	public static HttpServletResponse response() {
		Map<String, Object> sent = new HashMap<String, Object>();
		sent.put("status", HttpServletResponse.SC_OK);
		return proxy(HttpServletResponse.class, (method, args) -> {
			switch (method) {
			case "setStatus":
				sent.put("status", args[0]);
				return null;
			case "getStatus":
				return sent.get("status");
			case "setHeader":
				sent.put(((String) args[0]).toLowerCase(), args[1]);
				return null;
			case "getHeader":
				return sent.get(((String) args[0]).toLowerCase());
			default:
				throw new UnsupportedOperationException(method);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Handler handler) {
		return (T) Proxy.newProxyInstance(LibertyHost.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
			default:
				return handler.invoke(method.getName(), args == null ? new Object[0] : args);
			}
		});
	}
}
