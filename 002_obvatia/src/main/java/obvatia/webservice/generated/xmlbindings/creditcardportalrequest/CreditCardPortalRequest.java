// XML binding for the CreditCardPortalRequest element.

package obvatia.webservice.generated.xmlbindings.creditcardportalrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Java binding of the CreditCardPortalRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "creditCardInfo" })
@XmlRootElement(name = "CreditCardPortalRequest")
public class CreditCardPortalRequest {

    // A null list and an empty list both marshal to no CreditCardInfo element.
    @XmlElement(name = "CreditCardInfo")
    protected List<CreditCardPortalRequest.CreditCardInfo> creditCardInfo;

    /**
     * Gets the live list of the CreditCardInfo elements; changes to the list are changes of this object.
     *
     * @return the CreditCardInfo elements, never null
     */
    public List<CreditCardPortalRequest.CreditCardInfo> getCreditCardInfo() {
        // Created on first call so callers can add to the list directly; there is no setter.
        if (creditCardInfo == null) {
            creditCardInfo = new ArrayList<>();
        }
        return this.creditCardInfo;
    }


    /**
     * The CreditCardInfo element inside CreditCardPortalRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "alreadyPaid", "businessUnitID", "customerNumber", "invoiceNumber", "paidAmount", "paymentDateTime" })
    public static class CreditCardInfo {

        // Null when the AlreadyPaid element is absent, which isSetAlreadyPaid tests.
        @XmlElement(name = "AlreadyPaid")
        protected CreditCardPortalRequest.CreditCardInfo.AlreadyPaid alreadyPaid;
        // BusinessUnitID, CustomerNumber and InvoiceNumber read back as 0 when absent. They have
        // no isSet methods, so absence and 0 look the same through the getters.
        @XmlElement(name = "BusinessUnitID")
        protected Long businessUnitID;
        @XmlElement(name = "CustomerNumber")
        protected Long customerNumber;
        @XmlElement(name = "InvoiceNumber")
        protected Long invoiceNumber;
        // A Double is binary floating point, so sums of amounts can drift. For example, 0.1 + 0.2
        // gives 0.30000000000000004. An absent element reads back as 0.0.
        @XmlElement(name = "PaidAmount")
        protected Double paidAmount;
        // Bound to xs:dateTime. When the sent value has no offset, the calendar's timezone is
        // DatatypeConstants.FIELD_UNDEFINED, not the local zone.
        @XmlElement(name = "PaymentDateTime")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar paymentDateTime;

        /**
         * @return the AlreadyPaid element
         */
        public CreditCardPortalRequest.CreditCardInfo.AlreadyPaid getAlreadyPaid() {
            return alreadyPaid;
        }

        /**
         * @return the BusinessUnitID element, or 0 when it is absent
         */
        public long getBusinessUnitID() {
            if (businessUnitID == null) {
                return 0;
            }
            return businessUnitID;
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
         * @return the InvoiceNumber element, or 0 when it is absent
         */
        public long getInvoiceNumber() {
            if (invoiceNumber == null) {
                return 0;
            }
            return invoiceNumber;
        }

        /**
         * @return the PaidAmount element, or 0.0 when it is absent
         */
        public double getPaidAmount() {
            if (paidAmount == null) {
                return 0.0;
            }
            return paidAmount;
        }

        /**
         * @return the PaymentDateTime element
         */
        public XMLGregorianCalendar getPaymentDateTime() {
            return paymentDateTime;
        }

        /**
         * @return true if the AlreadyPaid element is present
         */
        public boolean isSetAlreadyPaid() {
            return (this.alreadyPaid != null);
        }


        /**
         * The AlreadyPaid element inside CreditCardInfo.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "arTransactionDate", "remitIdentification" })
        public static class AlreadyPaid {

            // Same xs:dateTime binding as PaymentDateTime. The timezone stays undefined when the
            // XML gives no offset.
            @XmlElement(name = "ArTransactionDate")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar arTransactionDate;
            // Null when the element is absent. Unlike AlreadyPaid itself, this field has no isSet
            // method.
            @XmlElement(name = "RemitIdentification")
            protected String remitIdentification;

            /**
             * @return the ArTransactionDate element
             */
            public XMLGregorianCalendar getArTransactionDate() {
                return arTransactionDate;
            }

            /**
             * @return the RemitIdentification element
             */
            public String getRemitIdentification() {
                return remitIdentification;
            }
        }
    }
}
