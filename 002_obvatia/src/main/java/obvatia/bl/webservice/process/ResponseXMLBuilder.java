package obvatia.bl.webservice.process;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;

/**
 * Writes the body XML of a web-service response that has no generated binding class: a root
 * element named after the response (e.g. "ModifyWearerResponse") holding nested elements and
 * values. Text is escaped; a null value gives an empty element.
 */
public class ResponseXMLBuilder {

	/** Format of dates (xs:dateTime). */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private final StringBuilder xml = new StringBuilder(256);
	/**
	 * The stack gives both the indent depth and the name each end() closes.
	 */
	private final Deque<String> openElements = new ArrayDeque<String>();

	/**
	 * Starts the document with the root element.
	 */
	public ResponseXMLBuilder(String rootElement) {
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		// The root is pushed like any element, so toXML closes it. new
		// ResponseXMLBuilder("R").toXML() gives the declaration followed by "<R>\n</R>\n".
		begin(rootElement);
	}

	/**
	 * Opens an element; it is closed by the next {@link #end()}.
	 */
	public ResponseXMLBuilder begin(String element) {
		indent();
		// Element names are written as given and not escaped, so they must be valid XML names.
		xml.append('<').append(element).append(">\n");
		openElements.push(element);
		return this;
	}

	/**
	 * Closes the innermost open element.
	 */
	public ResponseXMLBuilder end() {
		// Calling end() with no open element, including after toXML, throws NoSuchElementException
		// from the deque.
		String element = openElements.pop();
		indent();
		xml.append("</").append(element).append(">\n");
		return this;
	}

	/**
	 * Adds a simple element with a value.
	 */
	public ResponseXMLBuilder add(String element, Object value) {
		// Four spaces per open element: a field inside DeliveryStop inside the root is indented by
		// 8 spaces.
		indent();
		if (value == null) {
			xml.append('<').append(element).append("/>\n");
		} else {
			xml.append('<').append(element).append('>').append(escape(format(value))).append("</").append(element).append(">\n");
		}
		return this;
	}

	/**
	 * Closes all open elements and returns the XML text.
	 */
	public String toXML() {
		// Afterwards no element is open, so anything added later lands outside the root element.
		while (!openElements.isEmpty()) {
			end();
		}
		return xml.toString();
	}

	private void indent() {
		for (int i = 0; i < openElements.size(); i++) {
			xml.append("    ");
		}
	}

	private static String format(Object value) {
		if (value instanceof Date) {
			// A new SimpleDateFormat is made on each call because the class is not thread safe. It
			// uses the JVM default time zone and writes no zone offset.
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		}
		if (value instanceof Calendar) {
			return new SimpleDateFormat(DATE_FORMAT).format(((Calendar) value).getTime());
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation: new BigDecimal("1E+3") is written as "1000",
			// not "1E+3".
			return ((BigDecimal) value).toPlainString();
		}
		return String.valueOf(value);
	}

	/**
	 * Escapes the XML special characters of a text.
	 */
	public static String escape(String text) {
		// Throws NullPointerException on null; add never passes null because format always returns
		// a string.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
