// XML binding for the SystemUserDetailRequest element.

package obvatia.webservice.generated.xmlbindings.systemuserdetailrequest;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the SystemUserDetailRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "changePasswordNextLogin", "contactMgrFullRights", "creditCardAuthorized", "employee", "fullName", "languageCode", "mayChangeDeliverySalesNote", "mayChangeDeliveryWorkOrder", "mayChangePriorityForWorkOrder", "mayChangeStockroomForMountingOrder", "mayChangeStockroomForWorkOrder", "mayUndoStockReception", "passwordExpires", "remark", "showContactAtLogin", "userGroupName", "userName", "weightOverride" })
@XmlRootElement(name = "SystemUserDetailRequest")
public class SystemUserDetailRequest {

    // Element order on the wire comes from propOrder, which lists field names; renaming or adding
    // a field without updating propOrder makes JAXB context creation fail.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "ChangePasswordNextLogin")
    protected Boolean changePasswordNextLogin;
    @XmlElement(name = "ContactMgrFullRights")
    protected Boolean contactMgrFullRights;
    @XmlElement(name = "CreditCardAuthorized")
    protected Boolean creditCardAuthorized;
    // Held as a JAXBElement rather than the bare type, so an Employee element that is present but
    // nil can be told from one that is absent (null field). It is resolved through the
    // @XmlElementDecl in ObjectFactory.
    @XmlElementRef(name = "Employee", type = JAXBElement.class, required = false)
    protected JAXBElement<SystemUserDetailRequest.Employee> employee;
    @XmlElement(name = "FullName")
    protected String fullName;
    @XmlElement(name = "LanguageCode")
    protected String languageCode;
    @XmlElement(name = "MayChangeDeliverySalesNote")
    protected Boolean mayChangeDeliverySalesNote;
    @XmlElement(name = "MayChangeDeliveryWorkOrder")
    protected Boolean mayChangeDeliveryWorkOrder;
    @XmlElement(name = "MayChangePriorityForWorkOrder")
    protected Boolean mayChangePriorityForWorkOrder;
    @XmlElement(name = "MayChangeStockroomForMountingOrder")
    protected Boolean mayChangeStockroomForMountingOrder;
    @XmlElement(name = "MayChangeStockroomForWorkOrder")
    protected Boolean mayChangeStockroomForWorkOrder;
    @XmlElement(name = "MayUndoStockReception")
    protected Boolean mayUndoStockReception;
    // Integer rather than int, so absence is kept as null in the field.
    @XmlElement(name = "PasswordExpires")
    protected Integer passwordExpires;
    @XmlElement(name = "Remark")
    protected String remark;
    @XmlElement(name = "ShowContactAtLogin")
    protected Boolean showContactAtLogin;
    @XmlElement(name = "UserGroupName")
    protected String userGroupName;
    @XmlElement(name = "UserName")
    protected String userName;
    @XmlElement(name = "WeightOverride")
    protected Boolean weightOverride;

    /**
     * @return the Active element
     */
    public Boolean isActive() {
        // Returns the wrapper, which is null when the element is absent; unboxing the result
        // directly, as in an if condition, then throws NullPointerException.
        return active;
    }

    /**
     * @return the ChangePasswordNextLogin element
     */
    public Boolean isChangePasswordNextLogin() {
        return changePasswordNextLogin;
    }

    /**
     * @return the ContactMgrFullRights element, or false when it is absent
     */
    public boolean isContactMgrFullRights() {
        // Unlike isActive, this getter folds absence into false, and only
        // isSetContactMgrFullRights tells absent from false. Nullable and defaulted getters are
        // mixed through this class, so check the return type before unboxing.
        if (contactMgrFullRights == null) {
            return false;
        }
        return contactMgrFullRights;
    }

    /**
     * @return the CreditCardAuthorized element, or false when it is absent
     */
    public boolean isCreditCardAuthorized() {
        if (creditCardAuthorized == null) {
            return false;
        }
        return creditCardAuthorized;
    }

    /**
     * @return the Employee element
     */
    public JAXBElement<SystemUserDetailRequest.Employee> getEmployee() {
        // Null when the element is absent; when it is present, getValue() may still be null for a
        // nil element.
        return employee;
    }

    /**
     * @return the FullName element
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @return the LanguageCode element
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @return the MayChangeDeliverySalesNote element, or false when it is absent
     */
    public boolean isMayChangeDeliverySalesNote() {
        if (mayChangeDeliverySalesNote == null) {
            return false;
        }
        return mayChangeDeliverySalesNote;
    }

    /**
     * @return the MayChangeDeliveryWorkOrder element, or false when it is absent
     */
    public boolean isMayChangeDeliveryWorkOrder() {
        if (mayChangeDeliveryWorkOrder == null) {
            return false;
        }
        return mayChangeDeliveryWorkOrder;
    }

    /**
     * @return the MayChangePriorityForWorkOrder element
     */
    public Boolean isMayChangePriorityForWorkOrder() {
        // Nullable like isActive, although the neighbouring MayChange getters default to false.
        return mayChangePriorityForWorkOrder;
    }

    /**
     * @return the MayChangeStockroomForMountingOrder element, or false when it is absent
     */
    public boolean isMayChangeStockroomForMountingOrder() {
        if (mayChangeStockroomForMountingOrder == null) {
            return false;
        }
        return mayChangeStockroomForMountingOrder;
    }

    /**
     * @return the MayChangeStockroomForWorkOrder element, or false when it is absent
     */
    public boolean isMayChangeStockroomForWorkOrder() {
        if (mayChangeStockroomForWorkOrder == null) {
            return false;
        }
        return mayChangeStockroomForWorkOrder;
    }

    /**
     * @return the MayUndoStockReception element
     */
    public Boolean isMayUndoStockReception() {
        // Null when absent, unlike the defaulted MayChange getters around it.
        return mayUndoStockReception;
    }

    /**
     * @return the PasswordExpires element, or 0 when it is absent
     */
    public int getPasswordExpires() {
        // An absent element and an explicit 0 both read as 0; isSetPasswordExpires separates them.
        if (passwordExpires == null) {
            return 0;
        }
        return passwordExpires;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @return the ShowContactAtLogin element, or false when it is absent
     */
    public boolean isShowContactAtLogin() {
        if (showContactAtLogin == null) {
            return false;
        }
        return showContactAtLogin;
    }

    /**
     * @return the UserGroupName element
     */
    public String getUserGroupName() {
        return userGroupName;
    }

    /**
     * @return the UserName element
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the WeightOverride element, or false when it is absent
     */
    public boolean isWeightOverride() {
        if (weightOverride == null) {
            return false;
        }
        return weightOverride;
    }

    /**
     * @return true if the Active element is present
     */
    public boolean isSetActive() {
        return (this.active != null);
    }

    /**
     * @return true if the ChangePasswordNextLogin element is present
     */
    public boolean isSetChangePasswordNextLogin() {
        return (this.changePasswordNextLogin != null);
    }

    /**
     * @return true if the ContactMgrFullRights element is present
     */
    public boolean isSetContactMgrFullRights() {
        return (this.contactMgrFullRights != null);
    }

    /**
     * @return true if the CreditCardAuthorized element is present
     */
    public boolean isSetCreditCardAuthorized() {
        return (this.creditCardAuthorized != null);
    }

    /**
     * @return true if the Employee element is present
     */
    public boolean isSetEmployee() {
        // Tests only the wrapper, so a present but nil Employee still counts as set.
        return (this.employee != null);
    }

    /**
     * @return true if the FullName element is present
     */
    public boolean isSetFullName() {
        return (this.fullName != null);
    }

    /**
     * @return true if the LanguageCode element is present
     */
    public boolean isSetLanguageCode() {
        return (this.languageCode != null);
    }

    /**
     * @return true if the MayChangeDeliverySalesNote element is present
     */
    public boolean isSetMayChangeDeliverySalesNote() {
        return (this.mayChangeDeliverySalesNote != null);
    }

    /**
     * @return true if the MayChangeDeliveryWorkOrder element is present
     */
    public boolean isSetMayChangeDeliveryWorkOrder() {
        return (this.mayChangeDeliveryWorkOrder != null);
    }

    /**
     * @return true if the MayChangePriorityForWorkOrder element is present
     */
    public boolean isSetMayChangePriorityForWorkOrder() {
        return (this.mayChangePriorityForWorkOrder != null);
    }

    /**
     * @return true if the MayChangeStockroomForMountingOrder element is present
     */
    public boolean isSetMayChangeStockroomForMountingOrder() {
        return (this.mayChangeStockroomForMountingOrder != null);
    }

    /**
     * @return true if the MayChangeStockroomForWorkOrder element is present
     */
    public boolean isSetMayChangeStockroomForWorkOrder() {
        return (this.mayChangeStockroomForWorkOrder != null);
    }

    /**
     * @return true if the MayUndoStockReception element is present
     */
    public boolean isSetMayUndoStockReception() {
        return (this.mayUndoStockReception != null);
    }

    /**
     * @return true if the PasswordExpires element is present
     */
    public boolean isSetPasswordExpires() {
        return (this.passwordExpires != null);
    }

    /**
     * @return true if the Remark element is present
     */
    public boolean isSetRemark() {
        return (this.remark != null);
    }

    /**
     * @return true if the ShowContactAtLogin element is present
     */
    public boolean isSetShowContactAtLogin() {
        return (this.showContactAtLogin != null);
    }

    /**
     * @return true if the UserGroupName element is present
     */
    public boolean isSetUserGroupName() {
        return (this.userGroupName != null);
    }

    /**
     * @return true if the WeightOverride element is present
     */
    public boolean isSetWeightOverride() {
        return (this.weightOverride != null);
    }


    /**
     * The Employee element inside SystemUserDetailRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "employeeNumber", "plantCode" })
    public static class Employee {

        // The nested type has no @XmlRootElement; it reaches XML only as the Employee element of
        // SystemUserDetailRequest, through the JAXBElement declared in ObjectFactory.
        @XmlElement(name = "EmployeeNumber")
        protected Long employeeNumber;
        @XmlElement(name = "PlantCode")
        protected String plantCode;

        /**
         * @return the EmployeeNumber element, or 0 when it is absent
         */
        public long getEmployeeNumber() {
            // An absent EmployeeNumber and a sent 0 both read as 0, and no accessor here exposes
            // the field's null state to tell them apart.
            if (employeeNumber == null) {
                return 0;
            }
            return employeeNumber;
        }

        /**
         * @return the PlantCode element
         */
        public String getPlantCode() {
            // Null when the PlantCode element is absent.
            return plantCode;
        }
    }
}
