// XML binding for the UserGroupType element.

package obvatia.webservice.generated.xmlbindings.usergroupresponse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the UserGroupType XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "allowChangeCustomerPaymentTerm", "authRightsContract", "authRightsPriceList", "businessUnits", "contactManagerActive", "dashBoard", "description", "enableLeaseBuyBack", "groupName", "minPassWordLength", "multipleLoginAllowedCheck", "noAccessInvoicedTillDate", "passWordChangeAllowedFromMenu", "passWordComplexity", "passWordRequired", "remark", "singleTask", "switchBoardClients", "switchBoardWearers" })
public class UserGroupType {

    // Fields left null are omitted when marshalled. Setters that take a primitive box it, so once
    // set, the element is always written, even as false or 0.
    @XmlElement(name = "Active")
    protected Boolean active;
    @XmlElement(name = "AllowChangeCustomerPaymentTerm")
    protected Boolean allowChangeCustomerPaymentTerm;
    @XmlElement(name = "AuthRightsContract")
    protected Boolean authRightsContract;
    @XmlElement(name = "AuthRightsPriceList")
    protected Boolean authRightsPriceList;
    // Add one BusinessUnits per business unit code through getBusinessUnits. For codes A and B
    // that is two BusinessUnits elements, each with one BusinessUnitCode.
    @XmlElement(name = "BusinessUnits")
    protected List<UserGroupType.BusinessUnits> businessUnits;
    @XmlElement(name = "ContactManagerActive")
    protected Boolean contactManagerActive;
    // Passing null to setDashBoard or either SwitchBoard setter clears the field, so the element
    // is left out.
    @XmlElement(name = "DashBoard")
    protected DashboardType dashBoard;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "EnableLeaseBuyBack")
    protected Boolean enableLeaseBuyBack;
    @XmlElement(name = "GroupName")
    protected String groupName;
    // setMinPassWordLength(0) writes MinPassWordLength with 0; never calling it leaves the element
    // out.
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
    // PassWordRequired is an Integer in the XML and is set through an int, not a boolean.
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
     * @param value the Active element
     */
    public void setActive(boolean value) {
        this.active = value;
    }

    /**
     * @param value the AllowChangeCustomerPaymentTerm element
     */
    public void setAllowChangeCustomerPaymentTerm(boolean value) {
        this.allowChangeCustomerPaymentTerm = value;
    }

    /**
     * @param value the AuthRightsContract element
     */
    public void setAuthRightsContract(boolean value) {
        this.authRightsContract = value;
    }

    /**
     * @param value the AuthRightsPriceList element
     */
    public void setAuthRightsPriceList(boolean value) {
        this.authRightsPriceList = value;
    }

    /**
     * Gets the live list of the BusinessUnits elements; changes to the list are changes of this object.
     *
     * @return the BusinessUnits elements, never null
     */
    public List<UserGroupType.BusinessUnits> getBusinessUnits() {
        // Created on first access. The class has no getters for its other fields, so this list is
        // the only state that can be read back.
        if (businessUnits == null) {
            businessUnits = new ArrayList<>();
        }
        return this.businessUnits;
    }

    /**
     * @param value the ContactManagerActive element
     */
    public void setContactManagerActive(boolean value) {
        this.contactManagerActive = value;
    }

    /**
     * @param value the DashBoard element
     */
    public void setDashBoard(DashboardType value) {
        this.dashBoard = value;
    }

    /**
     * @param value the Description element
     */
    public void setDescription(String value) {
        // Null removes Description from the output, the same as never setting it.
        this.description = value;
    }

    /**
     * @param value the EnableLeaseBuyBack element
     */
    public void setEnableLeaseBuyBack(boolean value) {
        this.enableLeaseBuyBack = value;
    }

    /**
     * @param value the GroupName element
     */
    public void setGroupName(String value) {
        this.groupName = value;
    }

    /**
     * @param value the MinPassWordLength element
     */
    public void setMinPassWordLength(int value) {
        this.minPassWordLength = value;
    }

    /**
     * @param value the MultipleLoginAllowedCheck element
     */
    public void setMultipleLoginAllowedCheck(boolean value) {
        this.multipleLoginAllowedCheck = value;
    }

    /**
     * @param value the NoAccessInvoicedTillDate element
     */
    public void setNoAccessInvoicedTillDate(boolean value) {
        this.noAccessInvoicedTillDate = value;
    }

    /**
     * @param value the PassWordChangeAllowedFromMenu element
     */
    public void setPassWordChangeAllowedFromMenu(boolean value) {
        this.passWordChangeAllowedFromMenu = value;
    }

    /**
     * @param value the PassWordComplexity element
     */
    public void setPassWordComplexity(String value) {
        this.passWordComplexity = value;
    }

    /**
     * @param value the PassWordRequired element
     */
    public void setPassWordRequired(int value) {
        this.passWordRequired = value;
    }

    /**
     * @param value the Remark element
     */
    public void setRemark(String value) {
        this.remark = value;
    }

    /**
     * @param value the SingleTask element
     */
    public void setSingleTask(boolean value) {
        this.singleTask = value;
    }

    /**
     * @param value the SwitchBoardClients element
     */
    public void setSwitchBoardClients(DashboardType value) {
        this.switchBoardClients = value;
    }

    /**
     * @param value the SwitchBoardWearers element
     */
    public void setSwitchBoardWearers(DashboardType value) {
        this.switchBoardWearers = value;
    }


    /**
     * The BusinessUnits element inside UserGroupType.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "businessUnitCode" })
    public static class BusinessUnits {

        // Null unless setBusinessUnitCode is called. A null code marshals as an empty
        // BusinessUnits element.
        @XmlElement(name = "BusinessUnitCode")
        protected String businessUnitCode;

        /**
         * @param value the BusinessUnitCode element
         */
        public void setBusinessUnitCode(String value) {
            this.businessUnitCode = value;
        }
    }
}
