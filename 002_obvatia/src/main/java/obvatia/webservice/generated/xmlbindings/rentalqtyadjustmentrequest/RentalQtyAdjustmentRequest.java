// XML binding for the RentalQtyAdjustmentRequest element.

package obvatia.webservice.generated.xmlbindings.rentalqtyadjustmentrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the RentalQtyAdjustmentRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "rentalQtyAdjustment" })
@XmlRootElement(name = "RentalQtyAdjustmentRequest")
public class RentalQtyAdjustmentRequest {

    // Repeated element: each RentalQtyAdjustment child becomes one list entry, in document order.
    // With field access the unmarshaller writes this field directly and does not call the getter.
    @XmlElement(name = "RentalQtyAdjustment")
    protected List<RentalQtyAdjustmentType> rentalQtyAdjustment;

    /**
     * Gets the live list of the RentalQtyAdjustment elements; changes to the list are changes of this object.
     *
     * @return the RentalQtyAdjustment elements, never null
     */
    public List<RentalQtyAdjustmentType> getRentalQtyAdjustment() {
        // The list is created on the first call and kept, so later calls return the same list. A
        // null field and an empty list both marshal to no RentalQtyAdjustment elements.
        if (rentalQtyAdjustment == null) {
            rentalQtyAdjustment = new ArrayList<>();
        }
        return this.rentalQtyAdjustment;
    }
}
