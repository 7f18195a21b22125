// XML binding for the ContactCategoryListRequest element.

package obvatia.webservice.generated.xmlbindings.contactcategorylistrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the ContactCategoryListRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "ContactCategoryListRequest")
public class ContactCategoryListRequest {
}
