// XML binding for the CreateOrUpdateFlexFieldDataRequest element.

package obvatia.webservice.generated.xmlbindings.createorupdateflexfielddatarequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CreateOrUpdateFlexFieldDataRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dialog", "entityCode", "flexFieldsCode", "value" })
@XmlRootElement(name = "CreateOrUpdateFlexFieldDataRequest")
public class CreateOrUpdateFlexFieldDataRequest {

    // There are no setters, so values come only from unmarshalling or from field access in this
    // package. Each getter returns null when its element is absent.
    @XmlElement(name = "Dialog")
    protected String dialog;
    @XmlElement(name = "EntityCode")
    protected String entityCode;
    @XmlElement(name = "FlexFieldsCode")
    protected String flexFieldsCode;
    @XmlElement(name = "Value")
    protected String value;

    /**
     * @return the Dialog element
     */
    public String getDialog() {
        return dialog;
    }

    /**
     * @return the EntityCode element
     */
    public String getEntityCode() {
        return entityCode;
    }

    /**
     * @return the FlexFieldsCode element
     */
    public String getFlexFieldsCode() {
        return flexFieldsCode;
    }

    /**
     * @return the Value element
     */
    public String getValue() {
        return value;
    }
}
