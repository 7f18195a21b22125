/*
 * Holds one contract purchase order: its number, business unit, dates, value, invoiced amount,
 * thresholds, flags, an estimate of weeks remaining, and lists of lines, invoice line types and
 * customers. The lists start empty, and each getter returns the live ArrayList, so callers add and
 * remove entries directly on this object. Each list setter stores the caller's list itself rather
 * than a copy. Lines point back here through their own contractPurchaseOrder field, and the dbFlag
 * field carries the pending database action.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.contract.DTOContractPurchaseOrderCustomers;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Purchase order of a contract: value, validity, warnings and its lines.
 */
public class ContractPurchaseOrder extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private BusinessUnit businessUnit;
	private int closeAction;
	private Contract contract;
	/**
	 * This list starts empty, so a new order never returns null here unless a caller sets null.
	 */
	private ArrayList<InvoiceLineType> contractPOInvoiceLineTypes = new ArrayList<>();
	/**
	 * Adding a line to this list does not set that line's contractPurchaseOrder back-reference;
	 * the caller must set it separately.
	 */
	private ArrayList<ContractPurchaseOrderLine> contractPurchaseOrderLines = new ArrayList<>();
	private Date expirationDate;
	/**
	 * The invoiced amount is stored separately from value and never compared with it here. For
	 * example, a value of 1000 with 950 invoiced gives a ratio of 95 percent only when a caller
	 * computes it.
	 */
	private double invoicedAmount;
	private double maxPercentage;
	/**
	 * Another purchase order is held by its numeric ID rather than a reference, and reads 0 until
	 * set.
	 */
	private long oldContractPurchaseOrderID;
	private String purchaseOrderNumber;
	private Date startDate;
	/**
	 * Amounts are doubles, so sums of many invoiced amounts can carry small rounding errors.
	 */
	private double value;
	/**
	 * The warning thresholds in days and in percent are stored unchecked. A value of 0 is both the
	 * default and a value a caller could set.
	 */
	private int warnDays;
	private double warnPercentage;
	private boolean invoiceLineTypesPerPo;
	private boolean replacePONumber;
	private boolean singleCustomerPO;
	/**
	 * The estimate is stored as given; this class does not derive it from the dates or amounts.
	 */
	private int estimatedWeeksRemaining;
	/**
	 * Customer entries are DTO objects from the dto package, not Customer references. Like the
	 * other lists, this one starts empty and is shared with callers through the getter.
	 */
	private ArrayList<DTOContractPurchaseOrderCustomers> contractPOCustomers = new ArrayList<>();

	public ContractPurchaseOrder() {
		super();
	}

	public ContractPurchaseOrder(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public int getCloseAction() {
		return closeAction;
	}

	public void setCloseAction(int closeAction) {
		this.closeAction = closeAction;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public ArrayList<InvoiceLineType> getContractPOInvoiceLineTypes() {
		return contractPOInvoiceLineTypes;
	}

	public void setContractPOInvoiceLineTypes(ArrayList<InvoiceLineType> contractPOInvoiceLineTypes) {
		this.contractPOInvoiceLineTypes = contractPOInvoiceLineTypes;
	}

	public ArrayList<ContractPurchaseOrderLine> getContractPurchaseOrderLines() {
		return contractPurchaseOrderLines;
	}

	public void setContractPurchaseOrderLines(ArrayList<ContractPurchaseOrderLine> contractPurchaseOrderLines) {
		this.contractPurchaseOrderLines = contractPurchaseOrderLines;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public double getInvoicedAmount() {
		return invoicedAmount;
	}

	public void setInvoicedAmount(double invoicedAmount) {
		this.invoicedAmount = invoicedAmount;
	}

	public double getMaxPercentage() {
		return maxPercentage;
	}

	public void setMaxPercentage(double maxPercentage) {
		this.maxPercentage = maxPercentage;
	}

	public long getOldContractPurchaseOrderID() {
		return oldContractPurchaseOrderID;
	}

	public void setOldContractPurchaseOrderID(long oldContractPurchaseOrderID) {
		this.oldContractPurchaseOrderID = oldContractPurchaseOrderID;
	}

	public String getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public int getWarnDays() {
		return warnDays;
	}

	public void setWarnDays(int warnDays) {
		this.warnDays = warnDays;
	}

	public double getWarnPercentage() {
		return warnPercentage;
	}

	public void setWarnPercentage(double warnPercentage) {
		this.warnPercentage = warnPercentage;
	}

	public boolean isInvoiceLineTypesPerPo() {
		return invoiceLineTypesPerPo;
	}

	public void setInvoiceLineTypesPerPo(boolean invoiceLineTypesPerPo) {
		this.invoiceLineTypesPerPo = invoiceLineTypesPerPo;
	}

	public boolean isReplacePONumber() {
		return replacePONumber;
	}

	public void setReplacePONumber(boolean replacePONumber) {
		this.replacePONumber = replacePONumber;
	}

	public boolean isSingleCustomerPO() {
		return singleCustomerPO;
	}

	public void setSingleCustomerPO(boolean singleCustomerPO) {
		this.singleCustomerPO = singleCustomerPO;
	}

	public int getEstimatedWeeksRemaining() {
		return estimatedWeeksRemaining;
	}

	public void setEstimatedWeeksRemaining(int estimatedWeeksRemaining) {
		this.estimatedWeeksRemaining = estimatedWeeksRemaining;
	}

	public ArrayList<DTOContractPurchaseOrderCustomers> getContractPOCustomers() {
		return contractPOCustomers;
	}

	public void setContractPOCustomers(ArrayList<DTOContractPurchaseOrderCustomers> contractPOCustomers) {
		this.contractPOCustomers = contractPOCustomers;
	}
}
