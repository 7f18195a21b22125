/*
 * Holds one row of weekly statistics: the year, week and period it falls in, a quantity, price and
 * amount, and the dimensions it is grouped by, such as biltoCustomerLink and deltocustomerLink,
 * cost center, invoice and process business units, product, size definition, activity, finishing
 * method, weighing category, turnover group and invoice line type. All state is plain fields set
 * through setters. No value is derived from another, so amount is not computed from quantity and
 * price here, and no field is checked against any other.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategory;

/**
 * Week statistics of a customer: turnover and quantities per week.
 */
public class WeekStatistics extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Activity activity;
    /**
     * Stored as given: with quantity 3 and price 2.5 the amount is whatever the caller set, not
     * 7.5, unless the caller sets 7.5.
     */
    private double amount;
    /**
     * The two CustomerLink fields are kept apart; nothing here requires them to differ or requires
     * both to be set.
     */
    private CustomerLink biltoCustomerLink;
    /**
     * code and description are free strings with no null or length check.
     */
    private String code;
    private CostCenter costcenterLink;
    private CustomerLink deltocustomerLink;
    private String description;
    private FinishingMethod finishingMethod;
    /**
     * Two BusinessUnit references, one for invoicing and one for processing, are set independently
     * and either may be null.
     */
    private BusinessUnit invoiceBusinessUnit;
    private InvoiceFrequency invoiceFrequency;
    private InvoiceLineType invoiceLineType;
    /**
     * A plain int held beside the InvoiceLineType object; no check ties the subtype to the type.
     */
    private int invoiceLinesubType;
    /**
     * period, week and year are ints defaulting to 0, so a row whose setters never ran reports
     * week 0 of year 0; no range check is made.
     */
    private int period;
    private double price;
    private BusinessUnit processBusinessUnit;
    private ProductLink productLink;
    private double quantity;
    private SizeDefinitionLink sizeDefinitionLink;
    private TurnoverGroup turnoverGroup;
    private int week;
    /**
     * A plain int: any value is accepted and 0 is the default.
     */
    private int weekStatisticsType;
    private WeighingCategory weighingCategory;
    private int year;

    /**
     * Leaves every reference field null and every number 0 until the setters run.
     */
    public WeekStatistics() {
        super();
    }

    public WeekStatistics(long ID) {
        super(ID);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public CustomerLink getBiltoCustomerLink() {
        return biltoCustomerLink;
    }

    public void setBiltoCustomerLink(CustomerLink biltoCustomerLink) {
        this.biltoCustomerLink = biltoCustomerLink;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public CostCenter getCostcenterLink() {
        return costcenterLink;
    }

    public void setCostcenterLink(CostCenter costcenterLink) {
        this.costcenterLink = costcenterLink;
    }

    public CustomerLink getDeltocustomerLink() {
        return deltocustomerLink;
    }

    public void setDeltocustomerLink(CustomerLink deltocustomerLink) {
        this.deltocustomerLink = deltocustomerLink;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public int getInvoiceLinesubType() {
        return invoiceLinesubType;
    }

    public void setInvoiceLinesubType(int invoiceLinesubType) {
        this.invoiceLinesubType = invoiceLinesubType;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public ProductLink getProductLink() {
        return productLink;
    }

    public void setProductLink(ProductLink productLink) {
        this.productLink = productLink;
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * Negative or fractional quantities are stored as given.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public SizeDefinitionLink getSizeDefinitionLink() {
        return sizeDefinitionLink;
    }

    public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
        this.sizeDefinitionLink = sizeDefinitionLink;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getWeekStatisticsType() {
        return weekStatisticsType;
    }

    public void setWeekStatisticsType(int weekStatisticsType) {
        this.weekStatisticsType = weekStatisticsType;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
