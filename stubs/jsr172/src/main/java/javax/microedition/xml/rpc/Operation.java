/*
 * Stand-in for JSR-172's Operation: one call of a web service operation. invoke writes the input element with
 * its value as the body of a SOAP 1.1 envelope (document/literal), posts it to the endpoint address property over
 * HttpURLConnection (with basic authentication when the user name and password properties are set), and reads the
 * output element's value from the reply; a SOAP fault or a transport failure is a JAXRPCException.
 */
package javax.microedition.xml.rpc;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.Stub;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Operation {

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final Element input;
	private final Element output;
	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	protected Operation(Element input, Element output) {
		this.input = input;
		this.output = output;
	}

	public static Operation newInstance(QName name, Element input, Element output) {
		return new Operation(input, output);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * params is the input element's value; the result is the output element's value, null when there is none.
	 */
	public Object invoke(Object params) throws JAXRPCException {
		String endpoint = properties.get(Stub.ENDPOINT_ADDRESS_PROPERTY);
		if (endpoint == null) {
			throw new JAXRPCException("No endpoint address");
		}
		try {
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			org.w3c.dom.Element body = request.createElementNS(SOAP_ENV, "soapenv:Body");
			org.w3c.dom.Element envelope = request.createElementNS(SOAP_ENV, "soapenv:Envelope");
			envelope.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI);
			request.appendChild(envelope).appendChild(body);
			write(body, input, params);

			HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// The SOAPAction header is always sent empty in this stub, unlike JSR-172's Operation,
			// which sends the value set under its SOAPACTION_URI_PROPERTY.
			connection.setRequestProperty("SOAPAction", "\"\"");
			String user = properties.get(Stub.USERNAME_PROPERTY);
			if (user != null) {
				String credentials = user + ":" + properties.get(Stub.PASSWORD_PROPERTY);
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = connection.getOutputStream()) {
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(request), new StreamResult(out));
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new JAXRPCException("HTTP " + status + " from " + endpoint);
			}
			Document reply;
			try (InputStream replyStream = in) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				reply = factory.newDocumentBuilder().parse(replyStream);
			} catch (org.xml.sax.SAXException e) {
				throw new JAXRPCException("HTTP " + status + " from " + endpoint + ": not a SOAP reply", e);
			}
			org.w3c.dom.Element result = firstChild(firstChild(reply.getDocumentElement(), "Body"), null);
			if (result != null && "Fault".equals(result.getLocalName())) {
				org.w3c.dom.Element fault = firstChild(result, "faultstring");
				throw new JAXRPCException(fault != null ? fault.getTextContent() : "SOAP fault");
			}
			if (status >= 400) {
				throw new JAXRPCException("HTTP " + status + " from " + endpoint);
			}
			return output == null || result == null ? null : read(output, result);
		} catch (JAXRPCException e) {
			throw e;
		} catch (Exception e) {
			throw new JAXRPCException(e.toString(), e);
		}
	}

	private static void write(Node parent, Element element, Object value) {
		if (element.isArray() && value != null) {
			for (int i = 0; i < Array.getLength(value); i++) {
				writeOne(parent, element, Array.get(value, i));
			}
		} else {
			writeOne(parent, element, value);
		}
	}

	private static void writeOne(Node parent, Element element, Object value) {
		if (value == null && !element.isNillable) {
			if (element.minOccurs > 0) {
				throw new JAXRPCException("Missing value of " + element.name);
			}
			return;
		}
		Document document = parent.getOwnerDocument();
		String namespace = element.name.getNamespaceURI();
		org.w3c.dom.Element node = document.createElementNS(namespace.length() == 0 ? null : namespace,
				element.name.getLocalPart());
		parent.appendChild(node);
		if (value == null) {
			node.setAttributeNS(XSI, "xsi:nil", "true");
		} else if (element.contentType instanceof ComplexType) {
			Element[] elements = ((ComplexType) element.contentType).elements;
			Object[] values = (Object[]) value;
			for (int i = 0; i < elements.length; i++) {
				write(node, elements[i], values[i]);
			}
		} else {
			node.setTextContent(element.contentType.toText(value));
		}
	}

	private static Object read(Element element, org.w3c.dom.Element node) {
		if ("true".equals(node.getAttributeNS(XSI, "nil"))) {
			return null;
		}
		if (!(element.contentType instanceof ComplexType)) {
			return element.contentType.fromText(node.getTextContent());
		}
		Element[] elements = ((ComplexType) element.contentType).elements;
		Object[] values = new Object[elements.length];
		for (int i = 0; i < elements.length; i++) {
			List<Object> items = new ArrayList<Object>();
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof org.w3c.dom.Element && elements[i].name.getLocalPart().equals(child.getLocalName())) {
					items.add(read(elements[i], (org.w3c.dom.Element) child));
				}
			}
			if (!elements[i].isArray()) {
				values[i] = items.isEmpty() ? null : items.get(0);
			} else {
				Class<?> type = elements[i].contentType == Type.BYTE ? byte.class
						: elements[i].contentType == Type.STRING ? String.class : Object.class;
				Object array = Array.newInstance(type, items.size());
				for (int j = 0; j < items.size(); j++) {
					Array.set(array, j, items.get(j));
				}
				values[i] = array;
			}
		}
		return values;
	}

	/** The first child element, or the first of that local name. */
	private static org.w3c.dom.Element firstChild(org.w3c.dom.Element parent, String localName) {
		for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof org.w3c.dom.Element && (localName == null || localName.equals(child.getLocalName()))) {
				return (org.w3c.dom.Element) child;
			}
		}
		return null;
	}
}
