// XML binding for the PDARouteDataUSDownloadResponse element.

package obvatia.webservice.generated.xmlbindings.pdaroutedatausdownloadresponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the PDARouteDataUSDownloadResponse XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "adjustmentReasons", "configuration", "contactCalls", "contactCategories", "contractProducts", "customerContracts", "customerProducts", "deliveryNotes", "deliverySchemes", "departments", "emblemTemplates", "finishingmethods", "flags", "functions", "invoices", "lockers", "products", "route", "safetyChecks", "soilTickets", "stopData", "stopHeader", "wearers", "words" })
@XmlRootElement(name = "PDARouteDataUSDownloadResponse")
public class PDARouteDataUSDownloadResponse {

    // With FIELD access JAXB reads these fields directly and skips the setters. Every field must
    // be listed in propOrder, which fixes the order of the child elements in the output. Renaming
    // a field without updating propOrder makes context creation fail.
    @XmlElement(name = "AdjustmentReasons")
    protected String adjustmentReasons;
    @XmlElement(name = "Configuration")
    protected String configuration;
    @XmlElement(name = "ContactCalls")
    protected String contactCalls;
    @XmlElement(name = "ContactCategories")
    protected String contactCategories;
    @XmlElement(name = "ContractProducts")
    protected String contractProducts;
    @XmlElement(name = "CustomerContracts")
    protected String customerContracts;
    @XmlElement(name = "CustomerProducts")
    protected String customerProducts;
    @XmlElement(name = "DeliveryNotes")
    protected String deliveryNotes;
    @XmlElement(name = "DeliverySchemes")
    protected String deliverySchemes;
    @XmlElement(name = "Departments")
    protected String departments;
    @XmlElement(name = "EmblemTemplates")
    protected String emblemTemplates;
    // Element names match case-sensitively, so the lowercase m in Finishingmethods must stay
    // exactly as written here.
    @XmlElement(name = "Finishingmethods")
    protected String finishingmethods;
    @XmlElement(name = "Flags")
    protected String flags;
    @XmlElement(name = "Functions")
    protected String functions;
    @XmlElement(name = "Invoices")
    protected String invoices;
    @XmlElement(name = "Lockers")
    protected String lockers;
    @XmlElement(name = "Products")
    protected String products;
    @XmlElement(name = "Route")
    protected String route;
    @XmlElement(name = "SafetyChecks")
    protected String safetyChecks;
    @XmlElement(name = "SoilTickets")
    protected String soilTickets;
    @XmlElement(name = "StopData")
    protected String stopData;
    @XmlElement(name = "StopHeader")
    protected String stopHeader;
    @XmlElement(name = "Wearers")
    protected String wearers;
    // Words is last in propOrder, so it is always written after the other elements, whatever order
    // the setters run in.
    @XmlElement(name = "Words")
    protected String words;

    /**
     * @param value the AdjustmentReasons element
     */
    public void setAdjustmentReasons(String value) {
        // Each value is carried as plain text. A null value leaves the element out of the
        // marshalled response, while an empty string still writes an empty element.
        this.adjustmentReasons = value;
    }

    /**
     * @param value the Configuration element
     */
    public void setConfiguration(String value) {
        this.configuration = value;
    }

    /**
     * @param value the ContactCalls element
     */
    public void setContactCalls(String value) {
        this.contactCalls = value;
    }

    /**
     * @param value the ContactCategories element
     */
    public void setContactCategories(String value) {
        this.contactCategories = value;
    }

    /**
     * @param value the ContractProducts element
     */
    public void setContractProducts(String value) {
        this.contractProducts = value;
    }

    /**
     * @param value the CustomerContracts element
     */
    public void setCustomerContracts(String value) {
        this.customerContracts = value;
    }

    /**
     * @param value the CustomerProducts element
     */
    public void setCustomerProducts(String value) {
        this.customerProducts = value;
    }

    /**
     * @param value the DeliveryNotes element
     */
    public void setDeliveryNotes(String value) {
        this.deliveryNotes = value;
    }

    /**
     * @param value the DeliverySchemes element
     */
    public void setDeliverySchemes(String value) {
        this.deliverySchemes = value;
    }

    /**
     * @param value the Departments element
     */
    public void setDepartments(String value) {
        this.departments = value;
    }

    /**
     * @param value the EmblemTemplates element
     */
    public void setEmblemTemplates(String value) {
        this.emblemTemplates = value;
    }

    /**
     * @param value the Finishingmethods element
     */
    public void setFinishingmethods(String value) {
        this.finishingmethods = value;
    }

    /**
     * @param value the Flags element
     */
    public void setFlags(String value) {
        this.flags = value;
    }

    /**
     * @param value the Functions element
     */
    public void setFunctions(String value) {
        this.functions = value;
    }

    /**
     * @param value the Invoices element
     */
    public void setInvoices(String value) {
        this.invoices = value;
    }

    /**
     * @param value the Lockers element
     */
    public void setLockers(String value) {
        this.lockers = value;
    }

    /**
     * @param value the Products element
     */
    public void setProducts(String value) {
        this.products = value;
    }

    /**
     * @param value the Route element
     */
    public void setRoute(String value) {
        this.route = value;
    }

    /**
     * @param value the SafetyChecks element
     */
    public void setSafetyChecks(String value) {
        this.safetyChecks = value;
    }

    /**
     * @param value the SoilTickets element
     */
    public void setSoilTickets(String value) {
        this.soilTickets = value;
    }

    /**
     * @param value the StopData element
     */
    public void setStopData(String value) {
        this.stopData = value;
    }

    /**
     * @param value the StopHeader element
     */
    public void setStopHeader(String value) {
        this.stopHeader = value;
    }

    /**
     * @param value the Wearers element
     */
    public void setWearers(String value) {
        this.wearers = value;
    }

    /**
     * @param value the Words element
     */
    public void setWords(String value) {
        this.words = value;
    }
}
