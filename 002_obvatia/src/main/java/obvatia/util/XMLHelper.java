package obvatia.util;

import obvatia.bl.billing.CallXML;
import obvatia.bl.billing.ConfigXML;
import obvatia.bl.billing.GarmFlagsXML;
import obvatia.bl.billing.GarmToReplaceXML;
import obvatia.bl.billing.InvContractTransPerCustXML;
import obvatia.bl.billing.InvTransXML;
import obvatia.bl.billing.InvoiceHeaderXML;
import obvatia.bl.billing.SafetyXML;
import obvatia.bl.billing.StopRouteTransactionXML;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading of the XML data uploaded by the route assistant devices, and formatting of values for
 * XML exports.
 * <p>
 * The device XML has one element per field, named like the property of the transfer object
 * (for example &lt;CustID&gt;12&lt;/CustID&gt; sets custID). The getXxxXML methods create the
 * transfer object and fill every property that has an element (or attribute) of the same name,
 * compared without case; the compressed ("zip") format uses shortened element names, which are
 * matched to the one property whose name starts with them. An element with sub elements fills a
 * list property of the same name (or "all" + name) with one new element object per sub element.
 * Unknown elements are skipped.
 */
public final class XMLHelper {

    private static final Logger logger = Logger.getLogger(XMLHelper.class);

    private XMLHelper() {
    }

    /* ------------------------------------------------------------------ parsing */

    /**
     * Parses the XML text (encoded with charsetName, UTF-8 when empty) and returns the child
     * elements of the first element named tagName; an empty list when there is no such element.
     * Blank text between elements is dropped, so every item is an element.
     */
    public static NodeList parseArgs(String xml, String tagName, String charsetName) throws Exception {
        // A null or blank name means UTF-8. An unknown name makes Charset.forName throw before any
        // parsing.
        Charset charset = (charsetName == null || charsetName.trim().length() == 0) ? StandardCharsets.UTF_8
                : Charset.forName(charsetName.trim());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Any document with a DOCTYPE fails to parse, so no entity can be declared. This feature
        // name is known to the Xerces parser of the JDK; other parsers may throw
        // ParserConfigurationException here.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        factory.setIgnoringComments(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The text is turned into bytes with this charset, and the parser decodes them from the
        // XML declaration (UTF-8 when there is none). Both must agree, or non-ASCII characters
        // come out wrong.
        Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes(charset)));
        // Blank text is removed before the lookup, so every item of the returned list is an
        // element and callers can index it directly.
        removeBlankText(doc.getDocumentElement());
        NodeList found = doc.getElementsByTagName(tagName);
        if (found.getLength() == 0) {
            // A fresh empty element gives an empty NodeList, so callers need no null check.
            return doc.createElement(tagName).getChildNodes();
        }
        // getElementsByTagName searches the whole tree in document order. The first match may
        // therefore be nested deeper than expected.
        return found.item(0).getChildNodes();
    }

    private static void removeBlankText(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is read before removal, because a removed node no longer has a
            // sibling.
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0
                    && hasElementSibling(node)) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeBlankText(child);
            }
            child = next;
        }
    }

    private static boolean hasElementSibling(Node parent) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /* ------------------------------------------------------------------ values */

    /** The text of the element, trimmed; "" when empty. */
    public static String getStringValue(Node node) {
        if (node == null) {
            return "";
        }
        String text = node.getTextContent();
        return text == null ? "" : text.trim();
    }

    /** The element as long; 0 when empty. */
    public static long getLongValue(Node node) {
        String text = getStringValue(node);
        // Text that is not a number throws NumberFormatException; only empty text gives 0.
        return text.length() == 0 ? 0L : Long.parseLong(text);
    }

    /** The element as int; 0 when empty. */
    public static int getIntValue(Node node) {
        String text = getStringValue(node);
        return text.length() == 0 ? 0 : Integer.parseInt(text);
    }

    /**
     * The element as double, written by the device with '.' or ',' as decimal separator whatever
     * the server locale; 0 when empty.
     */
    public static double getDoubleValueNoLocalePDA(Node node) {
        // "1,5" is read as 1.5. Grouping separators are not handled: "1.234,5" becomes "1.234.5"
        // and throws.
        String text = getStringValue(node).replace(',', '.');
        return text.length() == 0 ? 0d : Double.parseDouble(text);
    }

    /** The value of the child element childName of node as long; -1 when it is missing or empty. */
    public static long getLongValueNode(Node node, String childName) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct children are searched, with a case-sensitive name. The -1 lets
            // getStopTransactionXML tell a missing ID from ID 0.
            if (childName.equals(child.getNodeName())) {
                String text = getStringValue(child);
                return text.length() == 0 ? -1L : Long.parseLong(text);
            }
        }
        return -1L;
    }

    /** The element as time of day (HH:mm[:ss] or HHmm[ss]); null when empty. */
    public static Time getTimeValue(Node node) {
        return getTimeValue(getStringValue(node));
    }

    /** The text as time of day (HH:mm[:ss] or HHmm[ss]); null when empty. */
    public static Time getTimeValue(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String t = text.trim();
        int h;
        int m;
        int s = 0;
        if (t.indexOf(':') >= 0) {
            String[] parts = t.split(":");
            h = Integer.parseInt(parts[0]);
            m = Integer.parseInt(parts[1]);
            if (parts.length > 2) {
                // Anything after two seconds digits is cut off: "12:30:45.123" gives 12:30:45.
                // "8:5" gives 08:05:00.
                s = Integer.parseInt(parts[2].length() > 2 ? parts[2].substring(0, 2) : parts[2]);
            }
        } else {
            if (t.length() < 4) {
                // Short text is padded on the left: "930" becomes "0930", which is 09:30:00, and
                // "5" is 00:05:00.
                t = "0000".substring(t.length()) + t;
            }
            h = Integer.parseInt(t.substring(0, 2));
            m = Integer.parseInt(t.substring(2, 4));
            // "093015" gives 09:30:15. With 5 digits the fifth is ignored.
            if (t.length() >= 6) {
                s = Integer.parseInt(t.substring(4, 6));
            }
        }
        // The parts are rebuilt in the hh:mm:ss form that Time.valueOf reads.
        return Time.valueOf(String.format("%02d:%02d:%02d", h, m, s));
    }

    /** The element as date (yyyyMMdd or yyyy-MM-dd); null when empty. */
    public static java.sql.Date getDateValue(Node node) {
        String t = getStringValue(node);
        if (t.length() == 0) {
            return null;
        }
        // The test is "> 0" rather than ">= 0", so a dash at position 0 does not count as the
        // dashed form.
        if (t.indexOf('-') > 0) {
            // Only the first 10 characters are used, so a time part as in yyyy-MM-ddTHH:mm is
            // dropped.
            return java.sql.Date.valueOf(t.length() > 10 ? t.substring(0, 10) : t);
        }
        // The compact form needs at least 8 characters; fewer throws
        // StringIndexOutOfBoundsException. yyyyMMddHHmm keeps the first 8.
        return java.sql.Date.valueOf(t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8));
    }

    /** The signature (picture data as text) held by the element. */
    public static String getSignXML(Node node) {
        return getStringValue(node);
    }

    /** The voice message of a call (sound data as text) held by the element. */
    public static String getCallWavXML(Node node) {
        return getStringValue(node);
    }

    /** A number for XML: '.' as decimal separator, no grouping, no exponent. */
    public static String formatDoubleValue(double value) {
        // This also catches -0.0, so negative zero is written as "0".
        if (value == 0d) {
            return "0";
        }
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays "0.1". toPlainString
        // writes 100.0 as "100", not "1E+2", and 1.50 becomes "1.5".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static String formatLongValue(long value) {
        return Long.toString(value);
    }

    /* ------------------------------------------------------------------ transfer objects */

    public static SafetyXML getSafetyXML(Node node) throws Exception {
        return fill(new SafetyXML(), node);
    }

    /**
     * This fills the object the same way as getSafetyXML. The shortened element names of the zip
     * format are matched by prefix in findSetter.
     */
    public static SafetyXML getSafetyZipXML(Node node) throws Exception {
        return fill(new SafetyXML(), node);
    }

    /** Safety check of the per-route (version 2.0) upload. */
    public static SafetyXML getSafetyZip20XML(Node node) throws Exception {
        return fill(new SafetyXML(), node);
    }

    public static GarmFlagsXML getGarmentFlagsXML(Node node) throws Exception {
        return fill(new GarmFlagsXML(), node);
    }

    public static GarmToReplaceXML getGarmentToReplaceXML(Node node) throws Exception {
        return fill(new GarmToReplaceXML(), node);
    }

    public static InvTransXML getInvTransXML(Node node) throws Exception {
        return fill(new InvTransXML(), node);
    }

    public static InvContractTransPerCustXML getInvContractTransXML(Node node) throws Exception {
        return fill(new InvContractTransPerCustXML(), node);
    }

    public static InvoiceHeaderXML getInvoiceHeaderXML(Node node) throws Exception {
        return fill(new InvoiceHeaderXML(), node);
    }

    public static InvoiceHeaderXML getInvoiceHeaderZipXML(Node node) throws Exception {
        return fill(new InvoiceHeaderXML(), node);
    }

    /** Invoice of the per-route (version 2.0) upload. */
    public static InvoiceHeaderXML getInvoiceHeader20XML(Node node) throws Exception {
        return fill(new InvoiceHeaderXML(), node);
    }

    public static CallXML getCallXML(Node node) throws Exception {
        return fill(new CallXML(), node);
    }

    public static CallXML getCallZipXML(Node node) throws Exception {
        return fill(new CallXML(), node);
    }

    /** The device configuration from the child elements of &lt;Config&gt;. */
    public static ConfigXML getConfigXML(NodeList nodeList) throws Exception {
        ConfigXML config = new ConfigXML();
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Items that are not elements are skipped in setProperty.
            setProperty(config, nodeList.item(i));
        }
        return config;
    }

    /**
     * One route, stop or delivery transaction. The flags say which list the transaction comes
     * from; a transaction without its own route or stop ID element gets -1 there, so the caller
     * can tell it from ID 0.
     */
    public static StopRouteTransactionXML getStopTransactionXML(Node node, boolean routeTrans, boolean stopTrans,
            boolean delivTrans) throws Exception {
        StopRouteTransactionXML trans = new StopRouteTransactionXML();
        // The -1 is set before fill, so a RouteID element that is present overwrites it.
        if (routeTrans && getLongValueNode(node, "RouteID") < 0) {
            invokeSetter(trans, "RouteID", "-1");
        }
        if ((stopTrans || delivTrans) && getLongValueNode(node, "StopID") < 0) {
            invokeSetter(trans, "StopID", "-1");
        }
        return fill(trans, node);
    }

    /**
     * Puts the signature of signXML on the invoice of invList with the same route and invoice
     * number.
     *
     * @return invList
     */
    public static ArrayList setInvSignInList(ArrayList invList, InvoiceHeaderXML signXML) {
        for (Object o : invList) {
            InvoiceHeaderXML inv = (InvoiceHeaderXML) o;
            // Only the first invoice that matches gets the signature. A signature with no matching
            // invoice is dropped without notice.
            if (inv.getRouteID() == signXML.getRouteID() && inv.getID() == signXML.getID()) {
                inv.setSignatureStr(signXML.getSignatureStr());
                break;
            }
        }
        return invList;
    }

    /* ------------------------------------------------------------------ filling */

    /**
     * Sets the properties of target from the attributes and child elements of node.
     */
    public static <T> T fill(T target, Node node) throws Exception {
        // Attributes are set first and child elements after, so an element with the same name as
        // an attribute wins.
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                invokeSetter(target, a.getNodeName(), a.getNodeValue());
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                setProperty(target, child);
            }
        }
        return target;
    }

    private static void setProperty(Object target, Node element) throws Exception {
        if (element.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        // An element with child elements is always treated as a list. If no list property matches,
        // its content is dropped rather than filled into a nested object.
        if (hasElementChildren(element)) {
            fillList(target, element);
        } else {
            invokeSetter(target, element.getNodeName(), getStringValue(element));
        }
    }

    private static boolean hasElementChildren(Node node) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /** Fills the list property named like the element with one object per sub element. */
    @SuppressWarnings("unchecked")
    private static void fillList(Object target, Node element) throws Exception {
        // Both "get" + name and "getAll" + name match, without case. The first found in getMethods
        // order is used, and that order is not specified.
        Method getter = findListGetter(target.getClass(), element.getNodeName());
        if (getter == null) {
            logger.debug("No list property for element " + element.getNodeName() + " in " + target.getClass().getName());
            return;
        }
        Class<?> elementClass = listElementClass(getter);
        Collection<Object> list = (Collection<Object>) getter.invoke(target);
        // The target must create the list itself, so a getter that returns null is skipped. A raw
        // Collection type gives no element class and is skipped too.
        if (list == null || elementClass == null) {
            return;
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (elementClass == String.class) {
                list.add(getStringValue(child));
            } else {
                // Each element class needs a no-argument constructor that is accessible from here.
                // Its own sub elements are filled recursively.
                list.add(fill(elementClass.getDeclaredConstructor().newInstance(), child));
            }
        }
    }

    private static Method findListGetter(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() == 0 && Collection.class.isAssignableFrom(m.getReturnType())
                    && (m.getName().equalsIgnoreCase("get" + name) || m.getName().equalsIgnoreCase("getAll" + name))) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> listElementClass(Method getter) {
        Type t = getter.getGenericReturnType();
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            // Only a plain class argument counts. List<? extends X> or a type variable gives null,
            // and the list is skipped.
            if (args.length == 1 && args[0] instanceof Class) {
                return (Class<?>) args[0];
            }
        }
        return null;
    }

    /**
     * Calls the one-argument setter for the property name (same name without case, else the
     * only setter starting with it) with the text converted to its parameter type.
     */
    private static void invokeSetter(Object target, String name, String text) throws Exception {
        Method setter = findSetter(target.getClass(), name);
        if (setter == null) {
            // A missing setter is only logged at debug level, so unknown elements never fail an
            // upload.
            logger.debug("No property for element " + name + " in " + target.getClass().getName());
            return;
        }
        // Index 0 is always present, because findSetter returns one-parameter methods only.
        setter.invoke(target, convert(text, setter.getParameterTypes()[0]));
    }

    private static Method findSetter(Class<?> type, String name) {
        // Underscores are dropped and case is ignored: "Cust_ID" becomes "setcustid" and matches
        // setCustID.
        String wanted = "set" + name.replace("_", "").toLowerCase();
        Method prefixMatch = null;
        int prefixMatches = 0;
        List<Method> setters = new ArrayList<Method>();
        for (Method m : type.getMethods()) {
            // Only setters of simple types are candidates, so a list or object setter never gets
            // text.
            if (m.getParameterCount() == 1 && m.getName().startsWith("set") && isSimple(m.getParameterTypes()[0])) {
                setters.add(m);
            }
        }
        for (Method m : setters) {
            if (m.getName().replace("_", "").equalsIgnoreCase(wanted)) {
                return m;
            }
        }
        for (Method m : setters) {
            // A zip name like "Cu" matches only when exactly one setter starts with "setcu". If
            // setCustID and setCurrency both exist, nothing is set.
            if (m.getName().replace("_", "").toLowerCase().startsWith(wanted)) {
                prefixMatch = m;
                prefixMatches++;
            }
        }
        return prefixMatches == 1 ? prefixMatch : null;
    }

    private static boolean isSimple(Class<?> c) {
        return c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class
                || c == Character.class || java.util.Date.class.isAssignableFrom(c);
    }

    private static Object convert(String text, Class<?> type) {
        String t = text == null ? "" : text.trim();
        if (type == String.class) {
            return text == null ? null : t;
        }
        if (type == long.class || type == Long.class) {
            // Empty text gives 0 for a primitive, which cannot take null, and null for a wrapper.
            // Text that is not a number throws and ends the whole fill.
            return t.length() == 0 ? (type == long.class ? Long.valueOf(0L) : null) : Long.valueOf(t);
        }
        if (type == int.class || type == Integer.class) {
            return t.length() == 0 ? (type == int.class ? Integer.valueOf(0) : null) : Integer.valueOf(t);
        }
        if (type == short.class || type == Short.class) {
            return t.length() == 0 ? (type == short.class ? Short.valueOf((short) 0) : null) : Short.valueOf(t);
        }
        if (type == double.class || type == Double.class) {
            // A comma is accepted as the decimal separator, as in getDoubleValueNoLocalePDA.
            return t.length() == 0 ? (type == double.class ? Double.valueOf(0d) : null) : Double.valueOf(t.replace(',', '.'));
        }
        if (type == float.class || type == Float.class) {
            return t.length() == 0 ? (type == float.class ? Float.valueOf(0f) : null) : Float.valueOf(t.replace(',', '.'));
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only "1", "true" and "Y" (any case) give true. Everything else, including empty
            // text, gives false, never null.
            return Boolean.valueOf("1".equals(t) || "true".equalsIgnoreCase(t) || "Y".equalsIgnoreCase(t));
        }
        if (type == char.class || type == Character.class) {
            // An empty value for a primitive char becomes a space.
            return t.length() == 0 ? (type == char.class ? Character.valueOf(' ') : null) : Character.valueOf(t.charAt(0));
        }
        // Time is tested before the java.util.Date branch because it is a subclass of Date.
        // Otherwise it would become a java.sql.Date.
        if (type == Time.class) {
            return getTimeValue(t);
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            if (t.length() == 0) {
                return null;
            }
            // This uses the same two forms as getDateValue, but the dashed form here needs at
            // least 10 characters.
            java.sql.Date d = t.indexOf('-') > 0 ? java.sql.Date.valueOf(t.substring(0, 10))
                    : java.sql.Date.valueOf(t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8));
            if (type == java.sql.Timestamp.class) {
                // The Timestamp is midnight of that date in the default time zone.
                return new java.sql.Timestamp(d.getTime());
            }
            return type == java.sql.Date.class ? d : new java.util.Date(d.getTime());
        }
        return t;
    }
}
