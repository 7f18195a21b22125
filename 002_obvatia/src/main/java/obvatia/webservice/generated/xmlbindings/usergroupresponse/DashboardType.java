// XML binding for the values of the DashboardType simple type.

package obvatia.webservice.generated.xmlbindings.usergroupresponse;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the DashboardType XML type.
 */
@XmlType(name = "DashboardType")
@XmlEnum
public enum DashboardType {

    /**
     * This enum has the same values as usergrouprequest's DashboardType but is a separate Java
     * type. Convert between them with fromValue(other.value()), which throws if the texts ever
     * differ.
     */
    @XmlEnumValue("No Access")
    NO_ACCESS("No Access"),
    @XmlEnumValue("Inquiry Only")
    INQUIRY_ONLY("Inquiry Only"),
    @XmlEnumValue("Inquiry and Modify")
    INQUIRY_AND_MODIFY("Inquiry and Modify");

    private final String value;

    DashboardType(String v) {
        value = v;
    }

    /**
     * @return the XML value of this constant
     */
    public String value() {
        return value;
    }

    /**
     * @param v the XML value
     * @return the constant with that XML value
     */
    public static DashboardType fromValue(String v) {
        // Null or unknown text ends in IllegalArgumentException.
        for (DashboardType c : DashboardType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
