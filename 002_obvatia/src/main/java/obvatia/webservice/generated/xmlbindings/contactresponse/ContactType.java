// XML binding for the ContactType element.

package obvatia.webservice.generated.xmlbindings.contactresponse;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Java binding of the ContactType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "attachement", "businessUnitCode", "callNumber", "contactCategoryCode", "contactClosing", "contactCreation", "contactFollowUp", "contactInProgress", "contactNotes", "contactPerson", "customerNumber", "departmentNumber", "priority", "showOnRouteList", "status" })
public class ContactType {

    // Field names must stay in step with the propOrder list, which fixes the element order on
    // output. Renaming one without the other makes JAXB reject the class when the context is
    // built.
    @XmlElement(name = "Attachement")
    protected String attachement;
    @XmlElement(name = "BusinessUnitCode")
    protected String businessUnitCode;
    // Numeric and boolean fields are wrappers, and null means the element is omitted. Their
    // setters take primitives, so a value once set cannot be set back to null through them.
    @XmlElement(name = "CallNumber")
    protected Long callNumber;
    @XmlElement(name = "ContactCategoryCode")
    protected String contactCategoryCode;
    // This is held as a JAXBElement rather than the plain class so that two cases stay distinct:
    // an absent element is a null field, and an element with no content is a JAXBElement with a
    // null value, written as xsi:nil. Build it with the ObjectFactory method of the same name,
    // which carries the matching element name and scope.
    @XmlElementRef(name = "ContactClosing", type = JAXBElement.class, required = false)
    protected JAXBElement<ContactType.ContactClosing> contactClosing;
    // ContactCreation and ContactPerson are plain fields, so they can only be present or omitted,
    // unlike the three JAXBElement fields.
    @XmlElement(name = "ContactCreation")
    protected ContactType.ContactCreation contactCreation;
    @XmlElementRef(name = "ContactFollowUp", type = JAXBElement.class, required = false)
    protected JAXBElement<ContactType.ContactFollowUp> contactFollowUp;
    @XmlElementRef(name = "ContactInProgress", type = JAXBElement.class, required = false)
    protected JAXBElement<ContactType.ContactInProgress> contactInProgress;
    @XmlElement(name = "ContactNotes")
    protected String contactNotes;
    @XmlElement(name = "ContactPerson")
    protected ContactType.ContactPerson contactPerson;
    @XmlElement(name = "CustomerNumber")
    protected Long customerNumber;
    @XmlElement(name = "DepartmentNumber")
    protected Long departmentNumber;
    @XmlElement(name = "Priority")
    protected String priority;
    @XmlElement(name = "ShowOnRouteList")
    protected Boolean showOnRouteList;
    @XmlElement(name = "Status")
    protected String status;

    /**
     * @param value the Attachement element
     */
    public void setAttachement(String value) {
        this.attachement = value;
    }

    /**
     * @param value the BusinessUnitCode element
     */
    public void setBusinessUnitCode(String value) {
        this.businessUnitCode = value;
    }

    /**
     * @param value the CallNumber element
     */
    public void setCallNumber(long value) {
        this.callNumber = value;
    }

    /**
     * @param value the ContactCategoryCode element
     */
    public void setContactCategoryCode(String value) {
        this.contactCategoryCode = value;
    }

    /**
     * @param value the ContactClosing element
     */
    public void setContactClosing(JAXBElement<ContactType.ContactClosing> value) {
        // Passing null removes the ContactClosing element entirely. To send it empty, pass an
        // element whose value is null.
        this.contactClosing = value;
    }

    /**
     * @param value the ContactCreation element
     */
    public void setContactCreation(ContactType.ContactCreation value) {
        this.contactCreation = value;
    }

    /**
     * @param value the ContactFollowUp element
     */
    public void setContactFollowUp(JAXBElement<ContactType.ContactFollowUp> value) {
        this.contactFollowUp = value;
    }

    /**
     * @param value the ContactInProgress element
     */
    public void setContactInProgress(JAXBElement<ContactType.ContactInProgress> value) {
        this.contactInProgress = value;
    }

    /**
     * @param value the ContactNotes element
     */
    public void setContactNotes(String value) {
        this.contactNotes = value;
    }

    /**
     * @param value the ContactPerson element
     */
    public void setContactPerson(ContactType.ContactPerson value) {
        this.contactPerson = value;
    }

    /**
     * @param value the CustomerNumber element
     */
    public void setCustomerNumber(long value) {
        this.customerNumber = value;
    }

    /**
     * @param value the DepartmentNumber element
     */
    public void setDepartmentNumber(long value) {
        this.departmentNumber = value;
    }

    /**
     * @param value the Priority element
     */
    public void setPriority(String value) {
        this.priority = value;
    }

    /**
     * @param value the ShowOnRouteList element
     */
    public void setShowOnRouteList(boolean value) {
        this.showOnRouteList = value;
    }

    /**
     * @param value the Status element
     */
    public void setStatus(String value) {
        this.status = value;
    }


    /**
     * The ContactClosing element inside ContactType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "closingDate", "closingUserName" })
    public static class ContactClosing {

        // The dateTime schema type makes JAXB write this calendar in xs:dateTime lexical form.
        // Fields left undefined in the calendar are left out of the text, so a calendar without a
        // timezone is written without an offset.
        @XmlElement(name = "ClosingDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar closingDate;
        @XmlElement(name = "ClosingUserName")
        protected String closingUserName;

        /**
         * @param value the ClosingDate element
         */
        public void setClosingDate(XMLGregorianCalendar value) {
            this.closingDate = value;
        }

        /**
         * @param value the ClosingUserName element
         */
        public void setClosingUserName(String value) {
            this.closingUserName = value;
        }
    }


    /**
     * The ContactCreation element inside ContactType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "creationUserName", "newDate" })
    public static class ContactCreation {

        @XmlElement(name = "CreationUserName")
        protected String creationUserName;
        // This gets the same dateTime handling as ClosingDate.
        @XmlElement(name = "NewDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar newDate;

        /**
         * @param value the CreationUserName element
         */
        public void setCreationUserName(String value) {
            this.creationUserName = value;
        }

        /**
         * @param value the NewDate element
         */
        public void setNewDate(XMLGregorianCalendar value) {
            this.newDate = value;
        }
    }


    /**
     * The ContactFollowUp element inside ContactType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "followUpDate", "followUpUserName" })
    public static class ContactFollowUp {

        @XmlElement(name = "FollowUpDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar followUpDate;
        @XmlElement(name = "FollowUpUserName")
        protected String followUpUserName;

        /**
         * @param value the FollowUpDate element
         */
        public void setFollowUpDate(XMLGregorianCalendar value) {
            this.followUpDate = value;
        }

        /**
         * @param value the FollowUpUserName element
         */
        public void setFollowUpUserName(String value) {
            this.followUpUserName = value;
        }
    }


    /**
     * The ContactInProgress element inside ContactType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "inProgressDate", "inProgressUserName" })
    public static class ContactInProgress {

        @XmlElement(name = "InProgressDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar inProgressDate;
        @XmlElement(name = "InProgressUserName")
        protected String inProgressUserName;

        /**
         * @param value the InProgressDate element
         */
        public void setInProgressDate(XMLGregorianCalendar value) {
            this.inProgressDate = value;
        }

        /**
         * @param value the InProgressUserName element
         */
        public void setInProgressUserName(String value) {
            this.inProgressUserName = value;
        }
    }


    /**
     * The ContactPerson element inside ContactType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "contactPersonName", "contactPersonNumber" })
    public static class ContactPerson {

        @XmlElement(name = "ContactPersonName")
        protected String contactPersonName;
        // This is an Integer rather than a Long, so values outside the int range cannot be held
        // here, although the other numbers in this type are longs.
        @XmlElement(name = "ContactPersonNumber")
        protected Integer contactPersonNumber;

        /**
         * @param value the ContactPersonName element
         */
        public void setContactPersonName(String value) {
            this.contactPersonName = value;
        }

        /**
         * @param value the ContactPersonNumber element
         */
        public void setContactPersonNumber(int value) {
            this.contactPersonNumber = value;
        }
    }
}
