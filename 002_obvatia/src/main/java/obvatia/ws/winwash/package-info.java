/**
 * Makes JAXB bind every class in this package to the declared XML namespace, with
 * namespace-qualified elements.
 */
@XmlSchema(namespace = "http://lavans.nl/winwash", elementFormDefault = XmlNsForm.QUALIFIED)
package obvatia.ws.winwash;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
