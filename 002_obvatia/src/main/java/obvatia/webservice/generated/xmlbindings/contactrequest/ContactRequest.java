// XML binding for the ContactRequest element.

package obvatia.webservice.generated.xmlbindings.contactrequest;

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
 * Java binding of the ContactRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "addContact", "modifyContact", "retrieveContact" })
@XmlRootElement(name = "ContactRequest")
public class ContactRequest {

    // A request may carry any number of AddContact, ModifyContact and RetrieveContact elements.
    // The class has only getters, because JAXB fills the lists through the fields. On output,
    // propOrder writes all AddContact elements first, then ModifyContact, then RetrieveContact.
    @XmlElement(name = "AddContact")
    protected List<ContactRequest.AddContact> addContact;
    @XmlElement(name = "ModifyContact")
    protected List<ContactRequest.ModifyContact> modifyContact;
    @XmlElement(name = "RetrieveContact")
    protected List<ContactRequest.RetrieveContact> retrieveContact;

    /**
     * Gets the live list of the AddContact elements; changes to the list are changes of this object.
     *
     * @return the AddContact elements, never null
     */
    public List<ContactRequest.AddContact> getAddContact() {
        // Absent elements leave the field null. The getter swaps in an empty list, so callers can
        // loop over it without a null check.
        if (addContact == null) {
            addContact = new ArrayList<>();
        }
        return this.addContact;
    }

    /**
     * Gets the live list of the ModifyContact elements; changes to the list are changes of this object.
     *
     * @return the ModifyContact elements, never null
     */
    public List<ContactRequest.ModifyContact> getModifyContact() {
        // This is created the same way as in getAddContact, and entries keep their document order.
        if (modifyContact == null) {
            modifyContact = new ArrayList<>();
        }
        return this.modifyContact;
    }

    /**
     * Gets the live list of the RetrieveContact elements; changes to the list are changes of this object.
     *
     * @return the RetrieveContact elements, never null
     */
    public List<ContactRequest.RetrieveContact> getRetrieveContact() {
        if (retrieveContact == null) {
            retrieveContact = new ArrayList<>();
        }
        return this.retrieveContact;
    }


    /**
     * The AddContact element inside ContactRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "attachement", "businessUnitCode", "contactCategoryCode", "contactClosing", "contactCreation", "contactFollowUp", "contactInProgress", "contactNotes", "contactPerson", "customerNumber", "departmentNumber", "priority", "showOnRouteList" })
    public static class AddContact {

        // propOrder lists these field names, not the element names, so renaming a field here means
        // editing propOrder too.
        @XmlElement(name = "Attachement")
        protected String attachement;
        @XmlElement(name = "BusinessUnitCode")
        protected String businessUnitCode;
        @XmlElement(name = "ContactCategoryCode")
        protected String contactCategoryCode;
        // The nested blocks for closing, creation, follow-up and in progress are each null when
        // their element is absent.
        @XmlElement(name = "ContactClosing")
        protected ContactRequest.AddContact.ContactClosing contactClosing;
        @XmlElement(name = "ContactCreation")
        protected ContactRequest.AddContact.ContactCreation contactCreation;
        @XmlElement(name = "ContactFollowUp")
        protected ContactRequest.AddContact.ContactFollowUp contactFollowUp;
        @XmlElement(name = "ContactInProgress")
        protected ContactRequest.AddContact.ContactInProgress contactInProgress;
        @XmlElement(name = "ContactNotes")
        protected String contactNotes;
        @XmlElement(name = "ContactPerson")
        protected ContactRequest.AddContact.ContactPerson contactPerson;
        // CustomerNumber and DepartmentNumber are boxed, so absence stays visible in the field.
        // The long getters below turn absence into 0.
        @XmlElement(name = "CustomerNumber")
        protected Long customerNumber;
        @XmlElement(name = "DepartmentNumber")
        protected Long departmentNumber;
        @XmlElement(name = "Priority")
        protected String priority;
        // This is boxed, so null means the element was absent, and isShowOnRouteList passes that
        // null through.
        @XmlElement(name = "ShowOnRouteList")
        protected Boolean showOnRouteList;

        /**
         * @return the Attachement element
         */
        public String getAttachement() {
            return attachement;
        }

        /**
         * @return the BusinessUnitCode element
         */
        public String getBusinessUnitCode() {
            return businessUnitCode;
        }

        /**
         * @return the ContactCategoryCode element
         */
        public String getContactCategoryCode() {
            return contactCategoryCode;
        }

        /**
         * @return the ContactClosing element
         */
        public ContactRequest.AddContact.ContactClosing getContactClosing() {
            return contactClosing;
        }

        /**
         * @return the ContactCreation element
         */
        public ContactRequest.AddContact.ContactCreation getContactCreation() {
            return contactCreation;
        }

        /**
         * @return the ContactFollowUp element
         */
        public ContactRequest.AddContact.ContactFollowUp getContactFollowUp() {
            return contactFollowUp;
        }

        /**
         * @return the ContactInProgress element
         */
        public ContactRequest.AddContact.ContactInProgress getContactInProgress() {
            return contactInProgress;
        }

        /**
         * @return the ContactNotes element
         */
        public String getContactNotes() {
            return contactNotes;
        }

        /**
         * @return the ContactPerson element
         */
        public ContactRequest.AddContact.ContactPerson getContactPerson() {
            return contactPerson;
        }

        /**
         * @return the CustomerNumber element, or 0 when it is absent
         */
        public long getCustomerNumber() {
            // The null check must come first, because unboxing a null Long throws
            // NullPointerException. An absent CustomerNumber and one sent as 0 both read as 0.
            if (customerNumber == null) {
                return 0;
            }
            return customerNumber;
        }

        /**
         * @return the DepartmentNumber element, or 0 when it is absent
         */
        public long getDepartmentNumber() {
            // Where 0 must not be taken as a real department, check isSetDepartmentNumber first.
            if (departmentNumber == null) {
                return 0;
            }
            return departmentNumber;
        }

        /**
         * @return the Priority element
         */
        public String getPriority() {
            return priority;
        }

        /**
         * @return the ShowOnRouteList element
         */
        public Boolean isShowOnRouteList() {
            // This returns the wrapper, so unboxing it without first checking isSetShowOnRouteList
            // throws NullPointerException when the element is absent.
            return showOnRouteList;
        }

        /**
         * @return true if the Attachement element is present
         */
        public boolean isSetAttachement() {
            return (this.attachement != null);
        }

        /**
         * @return true if the ContactClosing element is present
         */
        public boolean isSetContactClosing() {
            return (this.contactClosing != null);
        }

        /**
         * @return true if the ContactFollowUp element is present
         */
        public boolean isSetContactFollowUp() {
            return (this.contactFollowUp != null);
        }

        /**
         * @return true if the ContactInProgress element is present
         */
        public boolean isSetContactInProgress() {
            return (this.contactInProgress != null);
        }

        /**
         * @return true if the ContactPerson element is present
         */
        public boolean isSetContactPerson() {
            return (this.contactPerson != null);
        }

        /**
         * @return true if the DepartmentNumber element is present
         */
        public boolean isSetDepartmentNumber() {
            // This is the only way to tell an absent DepartmentNumber from a 0, since
            // getDepartmentNumber returns 0 for both.
            return (this.departmentNumber != null);
        }

        /**
         * @return true if the Priority element is present
         */
        public boolean isSetPriority() {
            return (this.priority != null);
        }

        /**
         * @return true if the ShowOnRouteList element is present
         */
        public boolean isSetShowOnRouteList() {
            return (this.showOnRouteList != null);
        }


        /**
         * The ContactClosing element inside AddContact.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "closingDate", "closingUserName" })
        public static class ContactClosing {

            // ClosingDate is marshalled in xs:dateTime lexical form and is null when the element
            // is absent.
            @XmlElement(name = "ClosingDate")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar closingDate;
            @XmlElement(name = "ClosingUserName")
            protected String closingUserName;

            /**
             * @return the ClosingDate element
             */
            public XMLGregorianCalendar getClosingDate() {
                return closingDate;
            }

            /**
             * @return the ClosingUserName element
             */
            public String getClosingUserName() {
                return closingUserName;
            }
        }


        /**
         * The ContactCreation element inside AddContact.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "creationUserName", "newDate" })
        public static class ContactCreation {

            // Only AddContact carries a ContactCreation block; ModifyContact has no place for
            // creation data.
            @XmlElement(name = "CreationUserName")
            protected String creationUserName;
            // NewDate uses the same xs:dateTime mapping as ClosingDate and is null when absent.
            @XmlElement(name = "NewDate")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar newDate;

            /**
             * @return the CreationUserName element
             */
            public String getCreationUserName() {
                return creationUserName;
            }

            /**
             * @return the NewDate element
             */
            public XMLGregorianCalendar getNewDate() {
                return newDate;
            }
        }


        /**
         * The ContactFollowUp element inside AddContact.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "followUpDate", "followUpNotes", "followUpUserName" })
        public static class ContactFollowUp {

            // FollowUpDate uses the same xs:dateTime mapping and is null when absent.
            @XmlElement(name = "FollowUpDate")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar followUpDate;
            @XmlElement(name = "FollowUpNotes")
            protected String followUpNotes;
            @XmlElement(name = "FollowUpUserName")
            protected String followUpUserName;

            /**
             * @return the FollowUpDate element
             */
            public XMLGregorianCalendar getFollowUpDate() {
                return followUpDate;
            }

            /**
             * @return the FollowUpNotes element
             */
            public String getFollowUpNotes() {
                return followUpNotes;
            }

            /**
             * @return the FollowUpUserName element
             */
            public String getFollowUpUserName() {
                return followUpUserName;
            }

            /**
             * @return true if the FollowUpNotes element is present
             */
            public boolean isSetFollowUpNotes() {
                // Only FollowUpNotes has a presence check in this block. The date and user name
                // getters return null when their elements are absent.
                return (this.followUpNotes != null);
            }
        }


        /**
         * The ContactInProgress element inside AddContact.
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
             * @return the InProgressDate element
             */
            public XMLGregorianCalendar getInProgressDate() {
                return inProgressDate;
            }

            /**
             * @return the InProgressUserName element
             */
            public String getInProgressUserName() {
                return inProgressUserName;
            }
        }


        /**
         * The ContactPerson element inside AddContact.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "contactPersonName", "contactPersonNumber" })
        public static class ContactPerson {

            // Either element may be absent, so check isSetContactPersonName before using the name.
            @XmlElement(name = "ContactPersonName")
            protected String contactPersonName;
            // This is a boxed Integer, narrower than the Long numbers of AddContact, and
            // getContactPersonNumber returns an int.
            @XmlElement(name = "ContactPersonNumber")
            protected Integer contactPersonNumber;

            /**
             * @return the ContactPersonName element
             */
            public String getContactPersonName() {
                return contactPersonName;
            }

            /**
             * @return the ContactPersonNumber element, or 0 when it is absent
             */
            public int getContactPersonNumber() {
                // The null check guards the unboxing. In this block the presence check covers only
                // the name, so an absent number and a 0 read the same.
                if (contactPersonNumber == null) {
                    return 0;
                }
                return contactPersonNumber;
            }

            /**
             * @return true if the ContactPersonName element is present
             */
            public boolean isSetContactPersonName() {
                return (this.contactPersonName != null);
            }
        }
    }


    /**
     * The ModifyContact element inside ContactRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "attachement", "businessUnitCode", "callNumber", "contactCategoryCode", "contactClosing", "contactFollowUp", "contactInProgress", "contactNotes", "contactPerson", "customerNumber", "departmentNumber", "priority", "showOnRouteList" })
    public static class ModifyContact {

        // ModifyContact has the same fields as AddContact, plus CallNumber and without
        // ContactCreation. Its nested classes are separate types from those of AddContact even
        // where the fields match, so values cannot be assigned from one to the other without
        // copying.
        @XmlElement(name = "Attachement")
        protected String attachement;
        @XmlElement(name = "BusinessUnitCode")
        protected String businessUnitCode;
        @XmlElement(name = "CallNumber")
        protected Long callNumber;
        @XmlElement(name = "ContactCategoryCode")
        protected String contactCategoryCode;
        @XmlElement(name = "ContactClosing")
        protected ContactRequest.ModifyContact.ContactClosing contactClosing;
        @XmlElement(name = "ContactFollowUp")
        protected ContactRequest.ModifyContact.ContactFollowUp contactFollowUp;
        @XmlElement(name = "ContactInProgress")
        protected ContactRequest.ModifyContact.ContactInProgress contactInProgress;
        @XmlElement(name = "ContactNotes")
        protected String contactNotes;
        @XmlElement(name = "ContactPerson")
        protected ContactRequest.ModifyContact.ContactPerson contactPerson;
        @XmlElement(name = "CustomerNumber")
        protected Long customerNumber;
        @XmlElement(name = "DepartmentNumber")
        protected Long departmentNumber;
        @XmlElement(name = "Priority")
        protected String priority;
        @XmlElement(name = "ShowOnRouteList")
        protected Boolean showOnRouteList;

        /**
         * @return the Attachement element
         */
        public String getAttachement() {
            return attachement;
        }

        /**
         * @return the BusinessUnitCode element
         */
        public String getBusinessUnitCode() {
            return businessUnitCode;
        }

        /**
         * @return the CallNumber element, or 0 when it is absent
         */
        public long getCallNumber() {
            // This returns 0 both when CallNumber is absent and when it is sent as 0. This class
            // has no isSetCallNumber to separate the two.
            if (callNumber == null) {
                return 0;
            }
            return callNumber;
        }

        /**
         * @return the ContactCategoryCode element
         */
        public String getContactCategoryCode() {
            return contactCategoryCode;
        }

        /**
         * @return the ContactClosing element
         */
        public ContactRequest.ModifyContact.ContactClosing getContactClosing() {
            return contactClosing;
        }

        /**
         * @return the ContactFollowUp element
         */
        public ContactRequest.ModifyContact.ContactFollowUp getContactFollowUp() {
            return contactFollowUp;
        }

        /**
         * @return the ContactInProgress element
         */
        public ContactRequest.ModifyContact.ContactInProgress getContactInProgress() {
            return contactInProgress;
        }

        /**
         * @return the ContactNotes element
         */
        public String getContactNotes() {
            return contactNotes;
        }

        /**
         * @return the ContactPerson element
         */
        public ContactRequest.ModifyContact.ContactPerson getContactPerson() {
            return contactPerson;
        }

        /**
         * @return the CustomerNumber element, or 0 when it is absent
         */
        public long getCustomerNumber() {
            // Here, unlike in AddContact, isSetCustomerNumber tells an absent CustomerNumber from
            // a 0.
            if (customerNumber == null) {
                return 0;
            }
            return customerNumber;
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
         * @return the Priority element
         */
        public String getPriority() {
            return priority;
        }

        /**
         * @return the ShowOnRouteList element
         */
        public Boolean isShowOnRouteList() {
            // This may be null, so test isSetShowOnRouteList before unboxing.
            return showOnRouteList;
        }

        /**
         * @return true if the Attachement element is present
         */
        public boolean isSetAttachement() {
            return (this.attachement != null);
        }

        /**
         * @return true if the ContactCategoryCode element is present
         */
        public boolean isSetContactCategoryCode() {
            // A null check on getContactCategoryCode gives the same answer. The isSet form matters
            // most for the Long fields, whose getters hide absence as 0.
            return (this.contactCategoryCode != null);
        }

        /**
         * @return true if the ContactClosing element is present
         */
        public boolean isSetContactClosing() {
            return (this.contactClosing != null);
        }

        /**
         * @return true if the ContactFollowUp element is present
         */
        public boolean isSetContactFollowUp() {
            return (this.contactFollowUp != null);
        }

        /**
         * @return true if the ContactInProgress element is present
         */
        public boolean isSetContactInProgress() {
            return (this.contactInProgress != null);
        }

        /**
         * @return true if the ContactNotes element is present
         */
        public boolean isSetContactNotes() {
            return (this.contactNotes != null);
        }

        /**
         * @return true if the CustomerNumber element is present
         */
        public boolean isSetCustomerNumber() {
            return (this.customerNumber != null);
        }

        /**
         * @return true if the DepartmentNumber element is present
         */
        public boolean isSetDepartmentNumber() {
            return (this.departmentNumber != null);
        }

        /**
         * @return true if the Priority element is present
         */
        public boolean isSetPriority() {
            return (this.priority != null);
        }

        /**
         * @return true if the ShowOnRouteList element is present
         */
        public boolean isSetShowOnRouteList() {
            return (this.showOnRouteList != null);
        }


        /**
         * The ContactClosing element inside ModifyContact.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "closingDate", "closingUserName" })
        public static class ContactClosing {

            // ClosingDate uses the same xs:dateTime mapping as in AddContact.ContactClosing.
            @XmlElement(name = "ClosingDate")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar closingDate;
            @XmlElement(name = "ClosingUserName")
            protected String closingUserName;

            /**
             * @return the ClosingDate element
             */
            public XMLGregorianCalendar getClosingDate() {
                return closingDate;
            }

            /**
             * @return the ClosingUserName element
             */
            public String getClosingUserName() {
                return closingUserName;
            }
        }


        /**
         * The ContactFollowUp element inside ModifyContact.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "followUpDate", "followUpNotes", "followUpUserName" })
        public static class ContactFollowUp {

            @XmlElement(name = "FollowUpDate")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar followUpDate;
            @XmlElement(name = "FollowUpNotes")
            protected String followUpNotes;
            @XmlElement(name = "FollowUpUserName")
            protected String followUpUserName;

            /**
             * @return the FollowUpDate element
             */
            public XMLGregorianCalendar getFollowUpDate() {
                return followUpDate;
            }

            /**
             * @return the FollowUpNotes element
             */
            public String getFollowUpNotes() {
                return followUpNotes;
            }

            /**
             * @return the FollowUpUserName element
             */
            public String getFollowUpUserName() {
                return followUpUserName;
            }

            /**
             * @return true if the FollowUpNotes element is present
             */
            public boolean isSetFollowUpNotes() {
                return (this.followUpNotes != null);
            }
        }


        /**
         * The ContactInProgress element inside ModifyContact.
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
             * @return the InProgressDate element
             */
            public XMLGregorianCalendar getInProgressDate() {
                return inProgressDate;
            }

            /**
             * @return the InProgressUserName element
             */
            public String getInProgressUserName() {
                return inProgressUserName;
            }
        }


        /**
         * The ContactPerson element inside ModifyContact.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "contactPersonName", "contactPersonNumber" })
        public static class ContactPerson {

            @XmlElement(name = "ContactPersonName")
            protected String contactPersonName;
            // This is boxed, so absence survives unmarshalling, but getContactPersonNumber still
            // returns 0 when the number is absent.
            @XmlElement(name = "ContactPersonNumber")
            protected Integer contactPersonNumber;

            /**
             * @return the ContactPersonName element
             */
            public String getContactPersonName() {
                return contactPersonName;
            }

            /**
             * @return the ContactPersonNumber element, or 0 when it is absent
             */
            public int getContactPersonNumber() {
                if (contactPersonNumber == null) {
                    return 0;
                }
                return contactPersonNumber;
            }

            /**
             * @return true if the ContactPersonName element is present
             */
            public boolean isSetContactPersonName() {
                return (this.contactPersonName != null);
            }
        }
    }


    /**
     * The RetrieveContact element inside ContactRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "callNumber", "userName" })
    public static class RetrieveContact {

        // Neither element is marked required, so either field is null when its element is absent.
        @XmlElement(name = "CallNumber")
        protected Long callNumber;
        @XmlElement(name = "UserName")
        protected String userName;

        /**
         * @return the CallNumber element, or 0 when it is absent
         */
        public long getCallNumber() {
            // The null check guards the unboxing. A returned 0 can mean the element was absent,
            // and isSetCallNumber tells the two cases apart.
            if (callNumber == null) {
                return 0;
            }
            return callNumber;
        }

        /**
         * @return the UserName element
         */
        public String getUserName() {
            // This is null when UserName is absent, and there is no other presence check for it.
            return userName;
        }

        /**
         * @return true if the CallNumber element is present
         */
        public boolean isSetCallNumber() {
            return (this.callNumber != null);
        }
    }
}
