/**
 * Request and response types of the tax authority's invoice service, sent as XML in the service's
 * namespace with qualified elements; the fields are the elements.
 */
@XmlSchema(namespace = "http://schemas.nav.gov.hu/OSA/3.0/api", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package obvatia.ws.taxhu.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
