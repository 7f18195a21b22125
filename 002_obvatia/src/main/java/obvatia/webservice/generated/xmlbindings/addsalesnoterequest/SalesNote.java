// XML binding for the SalesNote element.

package obvatia.webservice.generated.xmlbindings.addsalesnoterequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;

/**
 * Java binding of the SalesNote XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "allowPhasedDelivery", "consumptionPointNumber", "creationBusinessUnitCode", "customerNumber", "deliverFrom", "departmentNumber", "directInvoice", "orderDate", "priorityCode", "reasonCode", "referenceNumber", "remark", "requestedDeliveryDate", "routeNumber", "salesEmployee1", "salesNoteLines", "stockroomCode" })
public class SalesNote {

    // AllowPhasedDelivery and DirectInvoice are text, not boolean, so their values are passed on
    // as written. isSet tells a missing element from an empty one.
    @XmlElement(name = "AllowPhasedDelivery")
    protected String allowPhasedDelivery;
    // Boxed Long keeps an absent element visible inside the object. Of these fields, only
    // RouteNumber exposes that through an isSet check.
    @XmlElement(name = "ConsumptionPointNumber")
    protected Long consumptionPointNumber;
    @XmlElement(name = "CreationBusinessUnitCode")
    protected String creationBusinessUnitCode;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    // DeliverFrom and SalesEmployee1 have no width limit. intValue or longValue silently drops the
    // high bits of an oversized value.
    @XmlElement(name = "DeliverFrom")
    protected BigInteger deliverFrom;
    @XmlElement(name = "DepartmentNumber")
    protected Long departmentNumber;
    @XmlElement(name = "DirectInvoice")
    protected String directInvoice;
    // OrderDate and RequestedDeliveryDate are the abswebgenerictypes DateTimeStamp, whose parts
    // are each nullable and unchecked. A null date object means the element was missing.
    @XmlElement(name = "OrderDate")
    protected DateTimeStamp orderDate;
    @XmlElement(name = "PriorityCode")
    protected String priorityCode;
    @XmlElement(name = "ReasonCode")
    protected String reasonCode;
    @XmlElement(name = "ReferenceNumber")
    protected String referenceNumber;
    @XmlElement(name = "Remark")
    protected String remark;
    @XmlElement(name = "RequestedDeliveryDate")
    protected DateTimeStamp requestedDeliveryDate;
    @XmlElement(name = "RouteNumber")
    protected Long routeNumber;
    @XmlElement(name = "SalesEmployee1")
    protected BigInteger salesEmployee1;
    // Each SalesNoteLines element becomes one list entry, with no wrapper element, and the list
    // keeps document order.
    @XmlElement(name = "SalesNoteLines")
    protected List<SalesNoteLine> salesNoteLines;
    @XmlElement(name = "StockroomCode")
    protected String stockroomCode;

    /**
     * @return the AllowPhasedDelivery element
     */
    public String getAllowPhasedDelivery() {
        return allowPhasedDelivery;
    }

    /**
     * @return the ConsumptionPointNumber element, or 0 when it is absent
     */
    public long getConsumptionPointNumber() {
        if (consumptionPointNumber == null) {
            return 0;
        }
        return consumptionPointNumber;
    }

    /**
     * @return the CreationBusinessUnitCode element
     */
    public String getCreationBusinessUnitCode() {
        return creationBusinessUnitCode;
    }

    /**
     * @return the CustomerNumber element, or 0 when it is absent
     */
    public long getCustomerNumber() {
        if (customerNumber == null) {
            return 0;
        }
        return customerNumber;
    }

    /**
     * @return the DeliverFrom element
     */
    public BigInteger getDeliverFrom() {
        return deliverFrom;
    }

    /**
     * @return the DepartmentNumber element, or 0 when it is absent
     */
    public long getDepartmentNumber() {
        if (departmentNumber == null) {
            return 0;
        }
        return departmentNumber;
    }

    /**
     * @return the DirectInvoice element
     */
    public String getDirectInvoice() {
        return directInvoice;
    }

    /**
     * @return the OrderDate element
     */
    public DateTimeStamp getOrderDate() {
        return orderDate;
    }

    /**
     * @return the PriorityCode element
     */
    public String getPriorityCode() {
        return priorityCode;
    }

    /**
     * @return the ReasonCode element
     */
    public String getReasonCode() {
        return reasonCode;
    }

    /**
     * @return the ReferenceNumber element
     */
    public String getReferenceNumber() {
        return referenceNumber;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @return the RequestedDeliveryDate element
     */
    public DateTimeStamp getRequestedDeliveryDate() {
        return requestedDeliveryDate;
    }

    /**
     * @return the RouteNumber element, or 0 when it is absent
     */
    public long getRouteNumber() {
        // An absent RouteNumber and an explicit 0 both give 0. Call isSetRouteNumber first when
        // the difference matters.
        if (routeNumber == null) {
            return 0;
        }
        return routeNumber;
    }

    /**
     * @return the SalesEmployee1 element
     */
    public BigInteger getSalesEmployee1() {
        return salesEmployee1;
    }

    /**
     * Gets the live list of the SalesNoteLines elements; changes to the list are changes of this object.
     *
     * @return the SalesNoteLines elements, never null
     */
    public List<SalesNoteLine> getSalesNoteLines() {
        // The list is created on first access. A request without lines yields an empty list here,
        // and an empty list marshals no SalesNoteLines element.
        if (salesNoteLines == null) {
            salesNoteLines = new ArrayList<>();
        }
        return this.salesNoteLines;
    }

    /**
     * @return the StockroomCode element
     */
    public String getStockroomCode() {
        return stockroomCode;
    }

    /**
     * @return true if the AllowPhasedDelivery element is present
     */
    public boolean isSetAllowPhasedDelivery() {
        // Each isSet check is only a null test of its field, so a present but empty element still
        // counts as set.
        return (this.allowPhasedDelivery != null);
    }

    /**
     * @return true if the DeliverFrom element is present
     */
    public boolean isSetDeliverFrom() {
        return (this.deliverFrom != null);
    }

    /**
     * @return true if the DirectInvoice element is present
     */
    public boolean isSetDirectInvoice() {
        return (this.directInvoice != null);
    }

    /**
     * @return true if the PriorityCode element is present
     */
    public boolean isSetPriorityCode() {
        return (this.priorityCode != null);
    }

    /**
     * @return true if the RouteNumber element is present
     */
    public boolean isSetRouteNumber() {
        return (this.routeNumber != null);
    }

    /**
     * @return true if the SalesEmployee1 element is present
     */
    public boolean isSetSalesEmployee1() {
        return (this.salesEmployee1 != null);
    }
}
