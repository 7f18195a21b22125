// XML binding for the ContactPersonFunctionListRequest element.

package obvatia.webservice.generated.xmlbindings.contactpersonfunctionlistrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContactPersonFunctionListRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "ContactPersonFunctionListRequest")
public class ContactPersonFunctionListRequest {
}
