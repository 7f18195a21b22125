/*
 * Holds one invoice line: its type and subtype, quantity, price, amount and adjustments, tax and
 * turnover grouping, contract and cost-center links, and child lists such as details, activities,
 * additions, currency rows and special charges. A line points to its InvoiceHeader, but setting
 * that link does not add the line to the header. The static isInvoiceLineProduct decides from a
 * line type number alone, without looking at any InvoiceLineType object, whether a line refers to
 * a product. Apart from the no-argument constructor creating an empty line type, the class only
 * stores values.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Line of an invoice. Product lines are InvoiceLineProduct, the others InvoiceLineVarious.
 */
public class InvoiceLine extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * The adjustment amount, billed quantity, device amount and price sit beside amount, billedQty
     * and price. Nothing here recomputes one from another, so a caller that changes a quantity or
     * price must also set the matching amount.
     */
    private double adjustmentAmount;
    private double adjustmentBilledQty;
    private double adjustmentPDAAmount;
    private double adjustmentPrice;
    private ReasonCode adjustmentReason;
    /**
     * Every child list starts empty and is a raw ArrayList, so any object type can be added.
     * Getters return the live list, so adding to the result changes the line, and a setter given
     * null replaces the empty default with null.
     */
    private ArrayList allAdjustments = new ArrayList();
    private ArrayList allCostCenterInvoiceLines = new ArrayList();
    private ArrayList allCostCenterReportLines = new ArrayList();
    private ArrayList allCostReportExtraInfoLines = new ArrayList();
    private ArrayList allInvoiceLineActivities = new ArrayList();
    private ArrayList allInvoiceLineAdditions = new ArrayList();
    private ArrayList allInvoiceLineCurrency = new ArrayList();
    private ArrayList allInvoiceLineDetails = new ArrayList();
    private ArrayList allInvoiceLineVariousCurrency = new ArrayList();
    private ArrayList allSpecialCharges = new ArrayList();
    /**
     * Stored exactly as given. This class never derives it from billedQty and price.
     */
    private double amount;
    /**
     * Unlike the lists, this map is not created up front. It is null until
     * setAmountPerCustomerTurnoverGroupAndBU is called, so readers must check for null.
     */
    private HashMap amountPerCustomerTurnoverGroupAndBU;
    private double billedQty;
    private String budgetCode;
    private String code;
    private double contractCoefficient;
    /**
     * contractPO and contractPOLine are set separately, and nothing checks that the line belongs
     * to that order.
     */
    private ContractPurchaseOrder contractPO;
    private ContractPurchaseOrderLine contractPOLine;
    /**
     * A single cost center, kept apart from the per-cost-center rows in allCostCenterInvoiceLines.
     * The two are not kept in step here.
     */
    private CostCenter costCenter;
    /**
     * Persistence flag, the char zero value until set, like the flags in InvoiceHeaderTaxExport
     * and InvoiceJobBusinessUnit.
     */
    private char dbFlag;
    private Date deliveryDate;
    private String description;
    /**
     * Stored with no range check, so values below 0 or above 100 are kept as given.
     */
    private double discountPercentage;
    private boolean extend;
    private boolean generated;
    /**
     * includeInMinimumInvoiceAmountCalculation and subjectToMinimum are separate flags, and
     * nothing here ties one to the other.
     */
    private boolean includeInMinimumInvoiceAmountCalculation;
    private String inventoryCategoryCode;
    /**
     * inventoryCategoryID and inventoryCategoryCode are stored side by side with no check that
     * they name the same category.
     */
    private long inventoryCategoryID;
    private InvoiceHeader invoiceHeader;
    /**
     * The subtype is a raw long, set independently of its description text in
     * invoicelineSubTypeDescription.
     */
    private long invoiceLineSubType;
    /**
     * The no-argument constructor sets this to a fresh InvoiceLineType, but the id constructor
     * leaves it null. Code that builds a line through InvoiceLine(long) must set it before reading
     * its type.
     */
    private InvoiceLineType invoiceLineType;
    private String invoicelineSubTypeDescription;
    /**
     * Any int is accepted, and nothing here checks uniqueness among the lines of one header.
     */
    private int lineNumber;
    private int lossWeeksToGo;
    private double originalAmount;
    /**
     * A second InvoiceLineType reference, apart from invoiceLineType. It is null until set.
     */
    private InvoiceLineType parentInvoiceLineType;
    private String pnReference;
    private double price;
    private BusinessUnit processingBusinessUnit;
    private String remark;
    /**
     * Stored apart from price. Nothing here multiplies it by a duration.
     */
    private double repairPricePerMinute;
    private int service;
    private boolean subjectToMinimum;
    private TaxGroup taxGroup;
    private int taxType;
    private long temporarDummyID;
    private TurnoverGroup turnoverGroup;

    public InvoiceLine() {
        super();
        // a new line comes with an (unsaved) line type: the rent generators set its type at once
        // (InvoiceLineRentSdl: line.getInvoiceLineType().setType(1)); an id of 0 is stored as null
        invoiceLineType = new InvoiceLineType();
    }

    /**
     * Leaves invoiceLineType null, unlike the no-argument constructor. The field initialisers
     * still give every child list its empty default.
     */
    public InvoiceLine(long id) {
        super(id);
    }

    /**
     * Invoice line types whose lines refer to a product (InvoiceLineProduct); the lines of the
     * other types are InvoiceLineVarious.
     */
    private static final int[] PRODUCT_LINE_TYPES = {1, 2, 3, 4, 5, 8, 10, 11, 19, 21, 22, 26, 30, 34};

    /** True when lines of the invoice line type refer to a product. */
    public static boolean isInvoiceLineProduct(int invoiceLineType) {
        // Linear scan of the fourteen listed codes. For example, 8 matches the sixth entry and
        // returns true, while 9 is compared against all fourteen and falls through to false. Any
        // code not listed, including 0 and negatives, gives false.
        for (int type : PRODUCT_LINE_TYPES) {
            if (type == invoiceLineType) {
                return true;
            }
        }
        return false;
    }

    public double getAdjustmentAmount() {
        return adjustmentAmount;
    }

    public void setAdjustmentAmount(double adjustmentAmount) {
        this.adjustmentAmount = adjustmentAmount;
    }

    public double getAdjustmentBilledQty() {
        return adjustmentBilledQty;
    }

    public void setAdjustmentBilledQty(double adjustmentBilledQty) {
        this.adjustmentBilledQty = adjustmentBilledQty;
    }

    public double getAdjustmentPDAAmount() {
        return adjustmentPDAAmount;
    }

    public void setAdjustmentPDAAmount(double adjustmentPDAAmount) {
        this.adjustmentPDAAmount = adjustmentPDAAmount;
    }

    public double getAdjustmentPrice() {
        return adjustmentPrice;
    }

    public void setAdjustmentPrice(double adjustmentPrice) {
        this.adjustmentPrice = adjustmentPrice;
    }

    public ReasonCode getAdjustmentReason() {
        return adjustmentReason;
    }

    public void setAdjustmentReason(ReasonCode adjustmentReason) {
        this.adjustmentReason = adjustmentReason;
    }

    public ArrayList getAllAdjustments() {
        return allAdjustments;
    }

    public void setAllAdjustments(ArrayList allAdjustments) {
        this.allAdjustments = allAdjustments;
    }

    public ArrayList getAllCostCenterInvoiceLines() {
        return allCostCenterInvoiceLines;
    }

    public void setAllCostCenterInvoiceLines(ArrayList allCostCenterInvoiceLines) {
        this.allCostCenterInvoiceLines = allCostCenterInvoiceLines;
    }

    public ArrayList getAllCostCenterReportLines() {
        return allCostCenterReportLines;
    }

    public void setAllCostCenterReportLines(ArrayList allCostCenterReportLines) {
        this.allCostCenterReportLines = allCostCenterReportLines;
    }

    public ArrayList getAllCostReportExtraInfoLines() {
        return allCostReportExtraInfoLines;
    }

    public void setAllCostReportExtraInfoLines(ArrayList allCostReportExtraInfoLines) {
        this.allCostReportExtraInfoLines = allCostReportExtraInfoLines;
    }

    public ArrayList getAllInvoiceLineActivities() {
        return allInvoiceLineActivities;
    }

    public void setAllInvoiceLineActivities(ArrayList allInvoiceLineActivities) {
        this.allInvoiceLineActivities = allInvoiceLineActivities;
    }

    public ArrayList getAllInvoiceLineAdditions() {
        return allInvoiceLineAdditions;
    }

    public void setAllInvoiceLineAdditions(ArrayList allInvoiceLineAdditions) {
        this.allInvoiceLineAdditions = allInvoiceLineAdditions;
    }

    public ArrayList getAllInvoiceLineCurrency() {
        return allInvoiceLineCurrency;
    }

    public void setAllInvoiceLineCurrency(ArrayList allInvoiceLineCurrency) {
        this.allInvoiceLineCurrency = allInvoiceLineCurrency;
    }

    /**
     * Returns the live list, so removing an element also removes that detail from the line.
     */
    public ArrayList getAllInvoiceLineDetails() {
        return allInvoiceLineDetails;
    }

    public void setAllInvoiceLineDetails(ArrayList allInvoiceLineDetails) {
        this.allInvoiceLineDetails = allInvoiceLineDetails;
    }

    public ArrayList getAllInvoiceLineVariousCurrency() {
        return allInvoiceLineVariousCurrency;
    }

    public void setAllInvoiceLineVariousCurrency(ArrayList allInvoiceLineVariousCurrency) {
        this.allInvoiceLineVariousCurrency = allInvoiceLineVariousCurrency;
    }

    public ArrayList getAllSpecialCharges() {
        return allSpecialCharges;
    }

    public void setAllSpecialCharges(ArrayList allSpecialCharges) {
        this.allSpecialCharges = allSpecialCharges;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Setting amount does not touch originalAmount or adjustmentAmount.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Returns the map itself or null. A caller that fills the returned map changes the line's own
     * map.
     */
    public HashMap getAmountPerCustomerTurnoverGroupAndBU() {
        return amountPerCustomerTurnoverGroupAndBU;
    }

    public void setAmountPerCustomerTurnoverGroupAndBU(HashMap amountPerCustomerTurnoverGroupAndBU) {
        this.amountPerCustomerTurnoverGroupAndBU = amountPerCustomerTurnoverGroupAndBU;
    }

    public double getBilledQty() {
        return billedQty;
    }

    /**
     * A double, so fractional quantities are kept exactly as given.
     */
    public void setBilledQty(double billedQty) {
        this.billedQty = billedQty;
    }

    public String getBudgetCode() {
        return budgetCode;
    }

    public void setBudgetCode(String budgetCode) {
        this.budgetCode = budgetCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getContractCoefficient() {
        return contractCoefficient;
    }

    public void setContractCoefficient(double contractCoefficient) {
        this.contractCoefficient = contractCoefficient;
    }

    public ContractPurchaseOrder getContractPO() {
        return contractPO;
    }

    public void setContractPO(ContractPurchaseOrder contractPO) {
        this.contractPO = contractPO;
    }

    public ContractPurchaseOrderLine getContractPOLine() {
        return contractPOLine;
    }

    public void setContractPOLine(ContractPurchaseOrderLine contractPOLine) {
        this.contractPOLine = contractPOLine;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public boolean isGenerated() {
        return generated;
    }

    /**
     * Only records the flag. Nothing in this class sets it on its own.
     */
    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public boolean isIncludeInMinimumInvoiceAmountCalculation() {
        return includeInMinimumInvoiceAmountCalculation;
    }

    public void setIncludeInMinimumInvoiceAmountCalculation(boolean includeInMinimumInvoiceAmountCalculation) {
        this.includeInMinimumInvoiceAmountCalculation = includeInMinimumInvoiceAmountCalculation;
    }

    public String getInventoryCategoryCode() {
        return inventoryCategoryCode;
    }

    public void setInventoryCategoryCode(String inventoryCategoryCode) {
        this.inventoryCategoryCode = inventoryCategoryCode;
    }

    public long getInventoryCategoryID() {
        return inventoryCategoryID;
    }

    public void setInventoryCategoryID(long inventoryCategoryID) {
        this.inventoryCategoryID = inventoryCategoryID;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    /**
     * Only stores the header reference and does not add this line to the header.
     */
    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public long getInvoiceLineSubType() {
        return invoiceLineSubType;
    }

    public void setInvoiceLineSubType(long invoiceLineSubType) {
        this.invoiceLineSubType = invoiceLineSubType;
    }

    /**
     * After new InvoiceLine(), this returns the constructor's fresh type rather than null.
     */
    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    /**
     * Replacing the type drops the one the constructor made. Passing null makes getInvoiceLineType
     * return null.
     */
    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public String getInvoicelineSubTypeDescription() {
        return invoicelineSubTypeDescription;
    }

    public void setInvoicelineSubTypeDescription(String invoicelineSubTypeDescription) {
        this.invoicelineSubTypeDescription = invoicelineSubTypeDescription;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLossWeeksToGo() {
        return lossWeeksToGo;
    }

    public void setLossWeeksToGo(int lossWeeksToGo) {
        this.lossWeeksToGo = lossWeeksToGo;
    }

    /**
     * Kept apart from amount and never updated when amount changes, so it holds whatever a caller
     * last set.
     */
    public double getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(double originalAmount) {
        this.originalAmount = originalAmount;
    }

    public InvoiceLineType getParentInvoiceLineType() {
        return parentInvoiceLineType;
    }

    public void setParentInvoiceLineType(InvoiceLineType parentInvoiceLineType) {
        this.parentInvoiceLineType = parentInvoiceLineType;
    }

    public String getPnReference() {
        return pnReference;
    }

    public void setPnReference(String pnReference) {
        this.pnReference = pnReference;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public BusinessUnit getProcessingBusinessUnit() {
        return processingBusinessUnit;
    }

    public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
        this.processingBusinessUnit = processingBusinessUnit;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getRepairPricePerMinute() {
        return repairPricePerMinute;
    }

    public void setRepairPricePerMinute(double repairPricePerMinute) {
        this.repairPricePerMinute = repairPricePerMinute;
    }

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }

    public boolean isSubjectToMinimum() {
        return subjectToMinimum;
    }

    public void setSubjectToMinimum(boolean subjectToMinimum) {
        this.subjectToMinimum = subjectToMinimum;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    /**
     * A bare int kept apart from taxGroup, and nothing checks that the two agree.
     */
    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public long getTemporarDummyID() {
        return temporarDummyID;
    }

    public void setTemporarDummyID(long temporarDummyID) {
        this.temporarDummyID = temporarDummyID;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

}
