package obvatia.bl.webservice.process;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionLockedException;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Base class of every web-service function handler. A handler reads the header and body XML of a
 * {@link WebServiceRequest}, calls its business bean and returns a {@link WebServiceResponse}
 * holding the body XML and the header response XML. The static helpers convert between XML
 * strings and the generated JAXB classes, named by their package (the JAXB context path).
 */
public abstract class WebServiceProcess {

	private static final Logger logger = Logger.getLogger(WebServiceProcess.class);

	/** JAXB contexts are expensive to build and thread safe, so one is kept per context path. */
	private static final Map<String, JAXBContext> CONTEXTS = new ConcurrentHashMap<String, JAXBContext>();

	/** Default encoding of the marshalled XML. */
	public static final String DEFAULT_ENCODING = "UTF-8";

	/** When true the response body is zipped and Base64 encoded (see getWebServResponse). */
	private boolean encodeXML = false;

	/**
	 * Runs the function for one request inside the given (web-service) session.
	 */
	public abstract WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
			WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception;

	public boolean isEncodeXML() {
		return encodeXML;
	}

	public void setEncodeXML(boolean encodeXML) {
		this.encodeXML = encodeXML;
	}

	/**
	 * Returns the (cached) JAXB context for a generated package.
	 */
	protected static JAXBContext getJAXBContext(String jaxbContext) throws JAXBException {
		// Two threads that miss at the same time may each build a context. The later put replaces
		// the earlier one, and either context works.
		JAXBContext ctx = CONTEXTS.get(jaxbContext);
		if (ctx == null) {
			// Uses this class's loader so the generated packages are found through it.
			ctx = JAXBContext.newInstance(jaxbContext, WebServiceProcess.class.getClassLoader());
			CONTEXTS.put(jaxbContext, ctx);
		}
		return ctx;
	}

	/**
	 * Unmarshals an XML string into an object of the generated package jaxbContext.
	 * An XML that does not match the schema fails with an UnmarshalException.
	 */
	public static Object convertXMLToObject(String jaxbContext, String xml) throws JAXBException {
		// A null XML string is reported as an UnmarshalException naming the package, not as a
		// NullPointerException.
		if (xml == null) {
			throw new javax.xml.bind.UnmarshalException("No XML to convert for " + jaxbContext);
		}
		Unmarshaller unmarshaller = getJAXBContext(jaxbContext).createUnmarshaller();
		// trim drops leading whitespace, because a parser rejects anything before the XML
		// declaration.
		Object obj = unmarshaller.unmarshal(new StringReader(xml.trim()));
		// Roots without @XmlRootElement come back wrapped in a JAXBElement; unwrapping lets
		// callers cast straight to the generated class.
		if (obj instanceof javax.xml.bind.JAXBElement) {
			obj = ((javax.xml.bind.JAXBElement<?>) obj).getValue();
		}
		return obj;
	}

	/**
	 * Marshals an object of the generated package jaxbContext into an UTF-8 XML string.
	 */
	public static String convertObjectToXML(String jaxbContext, Object obj) throws JAXBException {
		return convertObjectToXML(jaxbContext, obj, DEFAULT_ENCODING, true);
	}

	/**
	 * Marshals an object of the generated package jaxbContext into an XML string.
	 *
	 * @param encoding the encoding written in the XML declaration (e.g. ISO-8859-1)
	 * @param formatted true for indented output, false for one line
	 */
	public static String convertObjectToXML(String jaxbContext, Object obj, String encoding, boolean formatted) throws JAXBException {
		// A null object gives an empty string, so a missing header response becomes an empty
		// header.
		if (obj == null) {
			return "";
		}
		Marshaller marshaller = getJAXBContext(jaxbContext).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding == null || encoding.length() == 0 ? DEFAULT_ENCODING : encoding);
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.valueOf(formatted));
		StringWriter writer = new StringWriter();
		marshaller.marshal(obj, writer);
		return writer.toString();
	}

	/**
	 * Replaces every occurrence of the exact start tag elementTag by newElementTag, e.g.
	 * "&lt;Wearer_ID&gt;" by "&lt;Wearer_ID xmlns=""&gt;".
	 */
	public static String addEmptyXmlnsToABSServiceResponseXmlElements(String xml, String elementTag, String newElementTag) {
		// The empty-tag guard matters because String.replace with an empty target inserts the
		// replacement between every character: "ab".replace("", "x") gives "xaxbx".
		if (xml == null || elementTag == null || elementTag.length() == 0 || newElementTag == null) {
			return xml;
		}
		// This is plain text replacement: it also matches the tag inside text content, and a start
		// tag that has attributes is not matched.
		return xml.replace(elementTag, newElementTag);
	}

	/**
	 * Builds the session a web-service call runs in: a copy of the caller's session (user, plant,
	 * language, address) on the workstation with the given code.
	 */
	public static Session createWebServiceSession(Session session, String workstationCode) throws ServerArchipelException {
		try {
			Session wsSession = AppServer.getInstance().createNewDummySessionFromSession(session);
			Workstation workstation = session.getWorkstation();
			// The caller's workstation is kept when the codes match or no code is given. Otherwise
			// a new Workstation holding only the code is used, and that code is null when both the
			// code and the caller's workstation are null.
			if (workstation == null || (workstationCode != null && !workstationCode.equals(workstation.getCode()))) {
				workstation = new Workstation();
				workstation.setCode(workstationCode);
			}
			wsSession.setWorkstation(workstation);
			return wsSession;
		} catch (SessionLockedException e) {
			logger.error("Cannot create web service session: " + e.getMessage());
			throw new ServerArchipelException("Cannot create web service session", e.getMessage(), e);
		}
	}

	/**
	 * Parses the header of the request and stores its function code on the request.
	 */
	protected ABSServiceHeader getHeader(WebServiceRequest webServiceRequest) throws JAXBException {
		String jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceHeaderRequest());
		// Handlers that read the function from the request depend on this side effect.
		webServiceRequest.setFunction(msgHeader.getFunction());
		return msgHeader;
	}

	/**
	 * Parses the body of the request as an object of the generated package jaxbContext.
	 */
	protected Object getObjectBodyRequest(String jaxbContext, WebServiceRequest webServiceRequest) throws JAXBException {
		return convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceRequest());
	}

	/**
	 * Builds the response from the body XML and the header response object. The body is zipped
	 * and encoded when this process has encodeXML set.
	 */
	protected WebServiceResponse getWebServResponse(String stringResponse, ABSServiceResponse absServiceResponse) throws JAXBException, IOException {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		// A null body is not encoded and stays null.
		if (encodeXML && stringResponse != null) {
			webServiceResponse.setWebServiceResponse(zipAndEncode(stringResponse, DEFAULT_ENCODING));
		} else {
			webServiceResponse.setWebServiceResponse(stringResponse);
		}
		String jaxbContext = ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, absServiceResponse));
		return webServiceResponse;
	}

	/**
	 * GZIP-compresses the text in the given charset and returns it Base64 encoded.
	 */
	protected static String zipAndEncode(String text, String charsetName) throws IOException {
		// A null or empty name means UTF-8. An unknown name throws from Charset.forName.
		Charset charset = charsetName == null || charsetName.length() == 0 ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(bos);
		try {
			zos.write(text.getBytes(charset));
		} finally {
			// Closing writes the GZIP trailer, so the bytes are read from bos only after close.
			zos.close();
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	/**
	 * Reverse of zipAndEncode: Base64 decodes the text and unzips it (UTF-8, or the encoding named
	 * in the XML declaration of the content).
	 */
	protected static String decodeAndUnzip(String encoded) throws IOException {
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
		// so wrapped input decodes too.
		byte[] zipped = Base64.getMimeDecoder().decode(encoded.trim());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(zipped));
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = zis.read(buffer)) > 0) {
				bos.write(buffer, 0, read);
			}
		} finally {
			zis.close();
		}
		byte[] data = bos.toByteArray();
		Charset charset = StandardCharsets.UTF_8;
		// The first 100 bytes are read as ISO-8859-1, which maps every byte, to find an ASCII
		// declaration whatever the real charset is.
		String head = new String(data, 0, Math.min(data.length, 100), StandardCharsets.ISO_8859_1);
		int pos = head.indexOf("encoding=\"");
		// A byte order mark before "<?xml", or a declaration beyond the first 100 bytes, leaves
		// UTF-8 in place. pos + 10 skips the 10 characters of encoding=", so encoding="ISO-8859-1"
		// yields ISO-8859-1.
		if (head.startsWith("<?xml") && pos > 0) {
			int end = head.indexOf('"', pos + 10);
			if (end > pos) {
				try {
					charset = Charset.forName(head.substring(pos + 10, end));
				} catch (Exception e) {
					logger.warn("Unknown encoding in XML declaration: " + head.substring(pos + 10, end));
				}
			}
		}
		return new String(data, charset);
	}
}
