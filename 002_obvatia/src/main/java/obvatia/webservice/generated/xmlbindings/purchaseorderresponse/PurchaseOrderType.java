// XML binding for the PurchaseOrderType element.

package obvatia.webservice.generated.xmlbindings.purchaseorderresponse;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PurchaseOrderType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "approvalDate", "approvalUserName", "businessUnitCode", "buyerCode", "cancelledDate", "cancelledUserName", "confirmedDate", "confirmedUserName", "currencyCode", "deliveryCity", "deliveryStreet", "deliveryZipcode", "firstReceivingDate", "lastReceivingDate", "orderDate", "orderPriority", "origin", "purchaseOrderLine", "purchaseOrderNumber", "purchaseOrderType", "remark", "requestedDate", "statusCode", "statusDescription", "stockroomCode", "stockroomDescription", "supplierName", "supplierNumber" })
public class PurchaseOrderType {

    // Elements are marshalled in the alphabetical propOrder above; a new field must be listed
    // there as well, or JAXB rejects the class when the context is created.
    @XmlElement(name = "ApprovalDate")
    protected DateTimestamp approvalDate;
    @XmlElement(name = "ApprovalUserName")
    protected String approvalUserName;
    @XmlElement(name = "BusinessUnitCode")
    protected String businessUnitCode;
    @XmlElement(name = "BuyerCode")
    protected String buyerCode;
    // All date fields here use this package's DateTimestamp, a separate type from the
    // abswebgenerictypes DateTimeStamp that the request bindings use.
    @XmlElement(name = "CancelledDate")
    protected DateTimestamp cancelledDate;
    @XmlElement(name = "CancelledUserName")
    protected String cancelledUserName;
    @XmlElement(name = "ConfirmedDate")
    protected DateTimestamp confirmedDate;
    @XmlElement(name = "ConfirmedUserName")
    protected String confirmedUserName;
    @XmlElement(name = "CurrencyCode")
    protected String currencyCode;
    @XmlElement(name = "DeliveryCity")
    protected String deliveryCity;
    @XmlElement(name = "DeliveryStreet")
    protected String deliveryStreet;
    @XmlElement(name = "DeliveryZipcode")
    protected String deliveryZipcode;
    @XmlElement(name = "FirstReceivingDate")
    protected DateTimestamp firstReceivingDate;
    @XmlElement(name = "LastReceivingDate")
    protected DateTimestamp lastReceivingDate;
    @XmlElement(name = "OrderDate")
    protected DateTimestamp orderDate;
    // OrderPriority, Origin and PurchaseOrderType are unbounded BigIntegers written as given; no
    // range is checked.
    @XmlElement(name = "OrderPriority")
    protected BigInteger orderPriority;
    @XmlElement(name = "Origin")
    protected BigInteger origin;
    // Holds zero or more PurchaseOrderLine elements; there is no setter, so lines are added
    // through getPurchaseOrderLine.
    @XmlElement(name = "PurchaseOrderLine")
    protected List<PurchaseOrderType.PurchaseOrderLine> purchaseOrderLine;
    // Boxed so the element is left out of the output until setPurchaseOrderNumber is called.
    @XmlElement(name = "PurchaseOrderNumber")
    protected Long purchaseOrderNumber;
    // Shares its element name with this type but is a BigInteger, not a nested PurchaseOrderType.
    @XmlElement(name = "PurchaseOrderType")
    protected BigInteger purchaseOrderType;
    @XmlElement(name = "Remark")
    protected String remark;
    @XmlElement(name = "RequestedDate")
    protected DateTimestamp requestedDate;
    @XmlElement(name = "StatusCode")
    protected String statusCode;
    @XmlElement(name = "StatusDescription")
    protected String statusDescription;
    @XmlElement(name = "StockroomCode")
    protected String stockroomCode;
    @XmlElement(name = "StockroomDescription")
    protected String stockroomDescription;
    @XmlElement(name = "SupplierName")
    protected String supplierName;
    // Like PurchaseOrderNumber, stays null and omitted until setSupplierNumber is called.
    @XmlElement(name = "SupplierNumber")
    protected Long supplierNumber;

    /**
     * @param value the ApprovalDate element
     */
    public void setApprovalDate(DateTimestamp value) {
        // Setters taking an object accept null, which leaves that element out when the order is
        // marshalled.
        this.approvalDate = value;
    }

    /**
     * @param value the ApprovalUserName element
     */
    public void setApprovalUserName(String value) {
        this.approvalUserName = value;
    }

    /**
     * @param value the BusinessUnitCode element
     */
    public void setBusinessUnitCode(String value) {
        this.businessUnitCode = value;
    }

    /**
     * @param value the BuyerCode element
     */
    public void setBuyerCode(String value) {
        this.buyerCode = value;
    }

    /**
     * @param value the CancelledDate element
     */
    public void setCancelledDate(DateTimestamp value) {
        this.cancelledDate = value;
    }

    /**
     * @param value the CancelledUserName element
     */
    public void setCancelledUserName(String value) {
        this.cancelledUserName = value;
    }

    /**
     * @param value the ConfirmedDate element
     */
    public void setConfirmedDate(DateTimestamp value) {
        this.confirmedDate = value;
    }

    /**
     * @param value the ConfirmedUserName element
     */
    public void setConfirmedUserName(String value) {
        this.confirmedUserName = value;
    }

    /**
     * @param value the CurrencyCode element
     */
    public void setCurrencyCode(String value) {
        this.currencyCode = value;
    }

    /**
     * @param value the DeliveryCity element
     */
    public void setDeliveryCity(String value) {
        this.deliveryCity = value;
    }

    /**
     * @param value the DeliveryStreet element
     */
    public void setDeliveryStreet(String value) {
        this.deliveryStreet = value;
    }

    /**
     * @param value the DeliveryZipcode element
     */
    public void setDeliveryZipcode(String value) {
        this.deliveryZipcode = value;
    }

    /**
     * @param value the FirstReceivingDate element
     */
    public void setFirstReceivingDate(DateTimestamp value) {
        this.firstReceivingDate = value;
    }

    /**
     * @param value the LastReceivingDate element
     */
    public void setLastReceivingDate(DateTimestamp value) {
        this.lastReceivingDate = value;
    }

    /**
     * @param value the OrderDate element
     */
    public void setOrderDate(DateTimestamp value) {
        this.orderDate = value;
    }

    /**
     * @param value the OrderPriority element
     */
    public void setOrderPriority(BigInteger value) {
        this.orderPriority = value;
    }

    /**
     * @param value the Origin element
     */
    public void setOrigin(BigInteger value) {
        this.origin = value;
    }

    /**
     * Gets the live list of the PurchaseOrderLine elements; changes to the list are changes of this object.
     *
     * @return the PurchaseOrderLine elements, never null
     */
    public List<PurchaseOrderType.PurchaseOrderLine> getPurchaseOrderLine() {
        // Created on first access, so callers always get a list to add lines to, even on a new
        // order.
        if (purchaseOrderLine == null) {
            purchaseOrderLine = new ArrayList<>();
        }
        // The same list is returned on every call, so lines added to it are marshalled with this
        // order.
        return this.purchaseOrderLine;
    }

    /**
     * @param value the PurchaseOrderNumber element
     */
    public void setPurchaseOrderNumber(long value) {
        // Takes a primitive long, so this setter cannot put the number back to null once it is
        // set.
        this.purchaseOrderNumber = value;
    }

    /**
     * @param value the PurchaseOrderType element
     */
    public void setPurchaseOrderType(BigInteger value) {
        this.purchaseOrderType = value;
    }

    /**
     * @param value the Remark element
     */
    public void setRemark(String value) {
        this.remark = value;
    }

    /**
     * @param value the RequestedDate element
     */
    public void setRequestedDate(DateTimestamp value) {
        this.requestedDate = value;
    }

    /**
     * @param value the StatusCode element
     */
    public void setStatusCode(String value) {
        this.statusCode = value;
    }

    /**
     * @param value the StatusDescription element
     */
    public void setStatusDescription(String value) {
        this.statusDescription = value;
    }

    /**
     * @param value the StockroomCode element
     */
    public void setStockroomCode(String value) {
        this.stockroomCode = value;
    }

    /**
     * @param value the StockroomDescription element
     */
    public void setStockroomDescription(String value) {
        this.stockroomDescription = value;
    }

    /**
     * @param value the SupplierName element
     */
    public void setSupplierName(String value) {
        this.supplierName = value;
    }

    /**
     * @param value the SupplierNumber element
     */
    public void setSupplierNumber(long value) {
        // As with the order number, a primitive long: this setter cannot make the element absent
        // again.
        this.supplierNumber = value;
    }


    /**
     * The PurchaseOrderLine element inside PurchaseOrderType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "productCode", "productDescription", "purchasePrice", "quantityCancelled", "quantityConfirmed", "quantityOrdered", "quantityReceived", "remark", "sizeCode", "sizeDescription", "supplierProductCode", "supplierSizeCode", "uniqueItem" })
    public static class PurchaseOrderLine {

        // Line elements follow the alphabetical propOrder of this nested type, which must list
        // every field.
        @XmlElement(name = "ProductCode")
        protected String productCode;
        @XmlElement(name = "ProductDescription")
        protected String productDescription;
        // A 32-bit float keeps about seven significant digits: setPurchasePrice(1234567.89f)
        // stores 1234567.875.
        @XmlElement(name = "PurchasePrice")
        protected Float purchasePrice;
        // The four quantities are set independently; nothing here checks that cancelled, confirmed
        // or received stay within the quantity ordered.
        @XmlElement(name = "QuantityCancelled")
        protected BigInteger quantityCancelled;
        @XmlElement(name = "QuantityConfirmed")
        protected BigInteger quantityConfirmed;
        @XmlElement(name = "QuantityOrdered")
        protected BigInteger quantityOrdered;
        @XmlElement(name = "QuantityReceived")
        protected BigInteger quantityReceived;
        // Each line has its own Remark, separate from the order-level Remark.
        @XmlElement(name = "Remark")
        protected String remark;
        @XmlElement(name = "SizeCode")
        protected String sizeCode;
        @XmlElement(name = "SizeDescription")
        protected String sizeDescription;
        @XmlElement(name = "SupplierProductCode")
        protected String supplierProductCode;
        @XmlElement(name = "SupplierSizeCode")
        protected String supplierSizeCode;
        // Boxed, so UniqueItem is omitted until setUniqueItem is called; the primitive setter
        // cannot clear it.
        @XmlElement(name = "UniqueItem")
        protected Boolean uniqueItem;

        /**
         * @param value the ProductCode element
         */
        public void setProductCode(String value) {
            this.productCode = value;
        }

        /**
         * @param value the ProductDescription element
         */
        public void setProductDescription(String value) {
            this.productDescription = value;
        }

        /**
         * @param value the PurchasePrice element
         */
        public void setPurchasePrice(float value) {
            this.purchasePrice = value;
        }

        /**
         * @param value the QuantityCancelled element
         */
        public void setQuantityCancelled(BigInteger value) {
            this.quantityCancelled = value;
        }

        /**
         * @param value the QuantityConfirmed element
         */
        public void setQuantityConfirmed(BigInteger value) {
            this.quantityConfirmed = value;
        }

        /**
         * @param value the QuantityOrdered element
         */
        public void setQuantityOrdered(BigInteger value) {
            this.quantityOrdered = value;
        }

        /**
         * @param value the QuantityReceived element
         */
        public void setQuantityReceived(BigInteger value) {
            this.quantityReceived = value;
        }

        /**
         * @param value the Remark element
         */
        public void setRemark(String value) {
            this.remark = value;
        }

        /**
         * @param value the SizeCode element
         */
        public void setSizeCode(String value) {
            this.sizeCode = value;
        }

        /**
         * @param value the SizeDescription element
         */
        public void setSizeDescription(String value) {
            this.sizeDescription = value;
        }

        /**
         * @param value the SupplierProductCode element
         */
        public void setSupplierProductCode(String value) {
            this.supplierProductCode = value;
        }

        /**
         * @param value the SupplierSizeCode element
         */
        public void setSupplierSizeCode(String value) {
            this.supplierSizeCode = value;
        }

        /**
         * @param value the UniqueItem element
         */
        public void setUniqueItem(boolean value) {
            this.uniqueItem = value;
        }
    }
}
