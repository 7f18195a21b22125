package obvatia.bl.webservice;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.PropertiesChecked;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * HTTP endpoint of the web-service functions on this machine (loopback address only). It is
 * started with the server's Spring context when absserver.properties has WebServicePort
 * (0 = any free port), and stopped with it.
 * <p>
 * A request is POSTed to {@value #PATH} as
 * <pre>
 * &lt;WebServiceRequest encodeXML="false"&gt;
 *   &lt;Header&gt;(ABSServiceHeader XML as text)&lt;/Header&gt;
 *   &lt;Request&gt;(request XML of the function as text)&lt;/Request&gt;
 * &lt;/WebServiceRequest&gt;
 * </pre>
 * and answered with
 * <pre>
 * &lt;WebServiceResponse&gt;
 *   &lt;HeaderResponse&gt;(ABSServiceResponse XML)&lt;/HeaderResponse&gt;
 *   &lt;Response&gt;(response XML of the function)&lt;/Response&gt;
 * &lt;/WebServiceResponse&gt;
 * </pre>
 * The request runs through {@link ProcessRequestHelper#runWebService()} in a session on the first
 * business unit of the plant of the setting WebServicePlant (plant code; the first plant when empty).
 */
@Component
public class WebServiceEndpoint implements SmartLifecycle {

	private static final Logger logger = Logger.getLogger(WebServiceEndpoint.class);

	/** Context path the requests are posted to. */
	public static final String PATH = "/absservice";

	/**
	 * Static so getRunningPort() can answer without a bean. It is set only after the server has
	 * started, and cleared by stop() only while it still points to this instance.
	 */
	private static WebServiceEndpoint current;

	private HttpServer httpServer;

	/**
	 * @return the port the running endpoint listens on, or -1 when it does not run
	 */
	public static int getRunningPort() {
		// Copied once, so both checks below look at the same instance.
		WebServiceEndpoint endpoint = current;
		if (endpoint == null || endpoint.httpServer == null) {
			return -1;
		}
		// With a setting of 0, this gives the port the system picked, not 0.
		return endpoint.httpServer.getAddress().getPort();
	}

	@Override
	public synchronized void start() {
		// A second start() is ignored while a server runs.
		if (httpServer != null) {
			return;
		}
		ServerMgr serverMgr = ServerMgr.getInstance();
		// A missing ServerMgr or missing properties count as no setting, so the endpoint stays
		// off.
		PropertiesChecked props = serverMgr == null ? null : serverMgr.getProperties();
		String portSetting = props == null ? "" : props.getProperty("WebServicePort", "").trim();
		if (portSetting.length() == 0) {
			logger.info("No WebServicePort setting: the web service endpoint is not started");
			return;
		}
		try {
			int port = Integer.parseInt(portSetting);
			// Bound to the loopback address only, so other machines cannot reach it. A backlog of
			// 0 leaves the queue length to the system default.
			httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			httpServer.createContext(PATH, new RequestHandler());
			// With no executor, requests run one after another on the server's own thread, so a
			// slow request holds up the next ones.
			httpServer.setExecutor(null);
			httpServer.start();
			// Set only after start() returned, so getRunningPort() never reports a server that
			// failed to bind.
			current = this;
			logger.info("Web service endpoint listens on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
					+ httpServer.getAddress().getPort() + PATH);
		} catch (NumberFormatException e) {
			// httpServer stays null, so isRunning() is false and a later start() tries again.
			logger.error("WebServicePort is not a number: " + portSetting);
		} catch (IOException e) {
			logger.error("Cannot start the web service endpoint on port " + portSetting + ": " + e.getMessage());
			// Reset so that isRunning() reports false and a later start() can retry.
			httpServer = null;
		}
	}

	@Override
	public synchronized void stop() {
		if (httpServer != null) {
			// A delay of 0 means exchanges still running are not waited for.
			httpServer.stop(0);
			httpServer = null;
			if (current == this) {
				current = null;
			}
			logger.info("Web service endpoint stopped");
		}
	}

	@Override
	public synchronized boolean isRunning() {
		return httpServer != null;
	}

	/**
	 * Runs one request (header and body XML) in a session on the web service plant and answers
	 * the response of the function.
	 */
	public static WebServiceResponse process(WebServiceRequest webServiceRequest) throws Exception {
		// A missing business unit throws here, before a session exists, so nothing is left to end.
		BusinessUnit businessUnit = getWebServiceBusinessUnit();
		Session session = AppServer.getInstance().createDummySession(businessUnit.getPlant());
		session.setBusinessUnit(businessUnit);
		// From here on, endNestedSession in finally ends the session even when the function
		// throws.
		AppServer.startNestedSession(session);
		try {
			ProcessRequestHelper helper = new ProcessRequestHelper(session, webServiceRequest);
			helper.runWebService();
			return helper.getWebServiceResponse();
		} finally {
			AppServer.endNestedSession();
		}
	}

	/**
	 * The first business unit of the plant of the setting WebServicePlant (the first plant when
	 * the setting is empty).
	 */
	private static BusinessUnit getWebServiceBusinessUnit() throws Exception {
		ServerMgr serverMgr = ServerMgr.getInstance();
		String plantCode = serverMgr == null ? "" : serverMgr.getProperties().getProperty("WebServicePlant", "").trim();
		BusinessUnit businessUnit = Main.getBean(WebServicePlantService.class).getWebServiceBusinessUnit(plantCode);
		if (businessUnit == null) {
			throw new IllegalStateException("No plant for the web service (WebServicePlant=" + plantCode + ")");
		}
		return businessUnit;
	}

	/**
	 * Reads the request envelope; null when it is no WebServiceRequest with a Header.
	 */
	static WebServiceRequest readRequest(byte[] data) throws Exception {
		// The builder rejects any DOCTYPE, so such a request fails to parse and the handler
		// answers 400.
		Document doc = newDocumentBuilder().parse(new ByteArrayInputStream(data));
		Element root = doc.getDocumentElement();
		// The builder is not namespace aware, so a prefixed root name does not match.
		if (!"WebServiceRequest".equals(root.getNodeName())) {
			return null;
		}
		// Only the first Header child counts, and any later ones are ignored.
		Element header = child(root, "Header");
		if (header == null) {
			return null;
		}
		Element body = child(root, "Request");
		// getTextContent joins only text, so markup inside Header or Request loses its tags; the
		// inner XML must arrive escaped or in CDATA. A missing Request gives an empty body, not
		// null.
		WebServiceRequest request = new WebServiceRequest(header.getTextContent().trim(), body == null ? "" : body.getTextContent().trim());
		// Only a case-insensitive "true" turns encoding on; a missing attribute reads as false.
		request.setEncodeXML("true".equalsIgnoreCase(root.getAttribute("encodeXML")));
		return request;
	}

	/**
	 * Writes the response envelope; a missing part is written empty.
	 */
	static byte[] writeResponse(WebServiceResponse response) throws Exception {
		Document doc = newDocumentBuilder().newDocument();
		Element root = doc.createElement("WebServiceResponse");
		doc.appendChild(root);
		Object header = response == null ? null : response.getWebServiceHeaderResponse();
		Object body = response == null ? null : response.getWebServiceResponse();
		Element headerElement = doc.createElement("HeaderResponse");
		// setTextContent makes the serializer escape the part's XML, so it travels as text, as in
		// the request.
		headerElement.setTextContent(toText(header));
		root.appendChild(headerElement);
		Element bodyElement = doc.createElement("Response");
		bodyElement.setTextContent(toText(body));
		root.appendChild(bodyElement);
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = factory.newTransformer();
		// Matches the charset in the Content-Type header the handler sends.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	/**
	 * A response part as text: strings as they are, generated XML binding objects (the
	 * dispatcher puts an ABSServiceResponse into the body when it fails) as their XML.
	 */
	private static String toText(Object part) throws Exception {
		if (part == null) {
			return "";
		}
		if (part.getClass().isAnnotationPresent(XmlRootElement.class)) {
			// The class's package name is passed as the binding context.
			return WebServiceProcess.convertObjectToXML(part.getClass().getPackage().getName(), part);
		}
		return part.toString();
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	private static Element child(Element parent, String name) {
		// Only direct children are searched; text and comment nodes are skipped, and the first
		// matching element wins.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * Answers POSTed request envelopes; anything else gets 405 (wrong method) or 400 (no
	 * request envelope).
	 */
	private static final class RequestHandler implements HttpHandler {

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
					// HTTP requires an Allow header on a 405 answer.
					exchange.getResponseHeaders().add("Allow", "POST");
					answer(exchange, 405, "Only POST is accepted");
					return;
				}
				WebServiceRequest request;
				try {
					request = readRequest(readAll(exchange.getRequestBody()));
				} catch (Exception e) {
					request = null;
				}
				if (request == null) {
					answer(exchange, 400, "The request is no WebServiceRequest with a Header");
					return;
				}
				// process() runs before any header is sent, so a failure there can still become a
				// 500 answer.
				byte[] data = writeResponse(process(request));
				exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
				// A positive length fixes the Content-Length, whereas 0 would mean chunked output;
				// the envelope always holds its root element, so it is never empty.
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			} catch (Exception | Error e) {
				// Errors are caught as well, so the client still gets an answer. If the headers
				// were already sent, answer() throws, and that IOException leaves handle() after
				// close().
				logger.error("Web service request failed", e);
				answer(exchange, 500, "Web service request failed: " + e.getMessage());
			} finally {
				// Ends the exchange on every path, including the early returns.
				exchange.close();
			}
		}

		private static void answer(HttpExchange exchange, int status, String text) throws IOException {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(status, data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// The whole body is read into memory before parsing, up to the end of the stream.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}
}
