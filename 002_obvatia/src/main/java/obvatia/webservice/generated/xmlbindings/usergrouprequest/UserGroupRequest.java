// XML binding for the UserGroupRequest element.

package obvatia.webservice.generated.xmlbindings.usergrouprequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the UserGroupRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "allowChangeCustomerPaymentTerm", "authRightsContract", "authRightsPriceList", "businessUnits", "contactManagerActive", "dashBoard", "description", "enableLeaseBuyBack", "groupName", "minPassWordLength", "multipleLoginAllowedCheck", "noAccessInvoicedTillDate", "passWordChangeAllowedFromMenu", "passWordComplexity", "passWordRequired", "remark", "singleTask", "switchBoardClients", "switchBoardWearers" })
@XmlRootElement(name = "UserGroupRequest")
public class UserGroupRequest {

    // Boolean fields stay null when their element is absent. Getters that return Boolean pass that
    // null on, and unboxing it throws NullPointerException, so check the isSet method first.
    @XmlElement(name = "Active")
    protected Boolean active;
    // AllowChangeCustomerPaymentTerm, both AuthRights fields and NoAccessInvoicedTillDate have
    // primitive getters that read an absent element as false.
    @XmlElement(name = "AllowChangeCustomerPaymentTerm")
    protected Boolean allowChangeCustomerPaymentTerm;
    @XmlElement(name = "AuthRightsContract")
    protected Boolean authRightsContract;
    @XmlElement(name = "AuthRightsPriceList")
    protected Boolean authRightsPriceList;
    // Each BusinessUnits element wraps one BusinessUnitCode. A group with two codes arrives as two
    // BusinessUnits elements and a list of size two.
    @XmlElement(name = "BusinessUnits")
    protected List<UserGroupRequest.BusinessUnits> businessUnits;
    @XmlElement(name = "ContactManagerActive")
    protected Boolean contactManagerActive;
    // DashBoard and both SwitchBoard fields take only the three DashboardType values, matched by
    // their exact XML text.
    @XmlElement(name = "DashBoard")
    protected DashboardType dashBoard;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "EnableLeaseBuyBack")
    protected Boolean enableLeaseBuyBack;
    @XmlElement(name = "GroupName")
    protected String groupName;
    // getMinPassWordLength reads an absent MinPassWordLength as 0. isSetMinPassWordLength tells an
    // absent element from an explicit 0.
    @XmlElement(name = "MinPassWordLength")
    protected Integer minPassWordLength;
    @XmlElement(name = "MultipleLoginAllowedCheck")
    protected Boolean multipleLoginAllowedCheck;
    @XmlElement(name = "NoAccessInvoicedTillDate")
    protected Boolean noAccessInvoicedTillDate;
    @XmlElement(name = "PassWordChangeAllowedFromMenu")
    protected Boolean passWordChangeAllowedFromMenu;
    @XmlElement(name = "PassWordComplexity")
    protected String passWordComplexity;
    // PassWordRequired is an Integer, not a flag. Its getter gives 0 both when the element is
    // absent and when it is sent as 0, and no isSet method here tells the two apart.
    @XmlElement(name = "PassWordRequired")
    protected Integer passWordRequired;
    @XmlElement(name = "Remark")
    protected String remark;
    @XmlElement(name = "SingleTask")
    protected Boolean singleTask;
    @XmlElement(name = "SwitchBoardClients")
    protected DashboardType switchBoardClients;
    @XmlElement(name = "SwitchBoardWearers")
    protected DashboardType switchBoardWearers;

    /**
     * @return the Active element
     */
    public Boolean isActive() {
        // Null when Active is absent, unlike the primitive getters below that default to false.
        return active;
    }

    /**
     * @return the AllowChangeCustomerPaymentTerm element, or false when it is absent
     */
    public boolean isAllowChangeCustomerPaymentTerm() {
        // The null check keeps the unboxing below from throwing. A caller cannot tell an absent
        // element from false through this getter.
        if (allowChangeCustomerPaymentTerm == null) {
            return false;
        }
        return allowChangeCustomerPaymentTerm;
    }

    /**
     * @return the AuthRightsContract element, or false when it is absent
     */
    public boolean isAuthRightsContract() {
        if (authRightsContract == null) {
            return false;
        }
        return authRightsContract;
    }

    /**
     * @return the AuthRightsPriceList element, or false when it is absent
     */
    public boolean isAuthRightsPriceList() {
        if (authRightsPriceList == null) {
            return false;
        }
        return authRightsPriceList;
    }

    /**
     * Gets the live list of the BusinessUnits elements; changes to the list are changes of this object.
     *
     * @return the BusinessUnits elements, never null
     */
    public List<UserGroupRequest.BusinessUnits> getBusinessUnits() {
        // Created on first access, so callers may add to or iterate the result without a null
        // check. The class has no setters, so this list is the only state Java code can change.
        if (businessUnits == null) {
            businessUnits = new ArrayList<>();
        }
        return this.businessUnits;
    }

    /**
     * @return the ContactManagerActive element
     */
    public Boolean isContactManagerActive() {
        return contactManagerActive;
    }

    /**
     * @return the DashBoard element
     */
    public DashboardType getDashBoard() {
        return dashBoard;
    }

    /**
     * @return the Description element
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the EnableLeaseBuyBack element
     */
    public Boolean isEnableLeaseBuyBack() {
        return enableLeaseBuyBack;
    }

    /**
     * @return the GroupName element
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return the MinPassWordLength element, or 0 when it is absent
     */
    public int getMinPassWordLength() {
        // Without this check, unboxing a null Integer would throw NullPointerException.
        if (minPassWordLength == null) {
            return 0;
        }
        return minPassWordLength;
    }

    /**
     * @return the MultipleLoginAllowedCheck element
     */
    public Boolean isMultipleLoginAllowedCheck() {
        return multipleLoginAllowedCheck;
    }

    /**
     * @return the NoAccessInvoicedTillDate element, or false when it is absent
     */
    public boolean isNoAccessInvoicedTillDate() {
        if (noAccessInvoicedTillDate == null) {
            return false;
        }
        return noAccessInvoicedTillDate;
    }

    /**
     * @return the PassWordChangeAllowedFromMenu element
     */
    public Boolean isPassWordChangeAllowedFromMenu() {
        return passWordChangeAllowedFromMenu;
    }

    /**
     * @return the PassWordComplexity element
     */
    public String getPassWordComplexity() {
        return passWordComplexity;
    }

    /**
     * @return the PassWordRequired element, or 0 when it is absent
     */
    public int getPassWordRequired() {
        if (passWordRequired == null) {
            return 0;
        }
        return passWordRequired;
    }

    /**
     * @return the Remark element
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @return the SingleTask element
     */
    public Boolean isSingleTask() {
        return singleTask;
    }

    /**
     * @return the SwitchBoardClients element
     */
    public DashboardType getSwitchBoardClients() {
        return switchBoardClients;
    }

    /**
     * @return the SwitchBoardWearers element
     */
    public DashboardType getSwitchBoardWearers() {
        return switchBoardWearers;
    }

    /**
     * @return true if the Active element is present
     */
    public boolean isSetActive() {
        // An element present with the value false still counts as set; only an absent element
        // gives false.
        return (this.active != null);
    }

    /**
     * @return true if the AuthRightsContract element is present
     */
    public boolean isSetAuthRightsContract() {
        return (this.authRightsContract != null);
    }

    /**
     * @return true if the AuthRightsPriceList element is present
     */
    public boolean isSetAuthRightsPriceList() {
        return (this.authRightsPriceList != null);
    }

    /**
     * @return true if the ContactManagerActive element is present
     */
    public boolean isSetContactManagerActive() {
        return (this.contactManagerActive != null);
    }

    /**
     * @return true if the DashBoard element is present
     */
    public boolean isSetDashBoard() {
        return (this.dashBoard != null);
    }

    /**
     * @return true if the EnableLeaseBuyBack element is present
     */
    public boolean isSetEnableLeaseBuyBack() {
        return (this.enableLeaseBuyBack != null);
    }

    /**
     * @return true if the MinPassWordLength element is present
     */
    public boolean isSetMinPassWordLength() {
        return (this.minPassWordLength != null);
    }

    /**
     * @return true if the MultipleLoginAllowedCheck element is present
     */
    public boolean isSetMultipleLoginAllowedCheck() {
        return (this.multipleLoginAllowedCheck != null);
    }

    /**
     * @return true if the PassWordChangeAllowedFromMenu element is present
     */
    public boolean isSetPassWordChangeAllowedFromMenu() {
        return (this.passWordChangeAllowedFromMenu != null);
    }

    /**
     * @return true if the PassWordComplexity element is present
     */
    public boolean isSetPassWordComplexity() {
        return (this.passWordComplexity != null);
    }

    /**
     * @return true if the SingleTask element is present
     */
    public boolean isSetSingleTask() {
        return (this.singleTask != null);
    }

    /**
     * @return true if the SwitchBoardClients element is present
     */
    public boolean isSetSwitchBoardClients() {
        return (this.switchBoardClients != null);
    }

    /**
     * @return true if the SwitchBoardWearers element is present
     */
    public boolean isSetSwitchBoardWearers() {
        return (this.switchBoardWearers != null);
    }


    /**
     * The BusinessUnits element inside UserGroupRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "businessUnitCode" })
    public static class BusinessUnits {

        // Null when a BusinessUnits element has no BusinessUnitCode child.
        @XmlElement(name = "BusinessUnitCode")
        protected String businessUnitCode;

        /**
         * @return the BusinessUnitCode element
         */
        public String getBusinessUnitCode() {
            return businessUnitCode;
        }
    }
}
