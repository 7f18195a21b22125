/*
 * Carries one row of a contract purchase-order monitor: the order's dates, its total value, the
 * amount already invoiced and the warning and closing thresholds that go with it. Every value is
 * set from outside through setters and the class computes nothing. Whoever fills it must therefore
 * keep the invoiced percentage, the remaining percentage and the estimated weeks remaining in step
 * with the amounts. The id constructor fixes only the key, and equality is object identity.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.plant.BusinessUnit;

/**
 * Contract PO monitor data (transfer object).
 */
public class DTOContractPOMonitor implements Serializable {

	/**
	 * Same serialization rule as the other transfer objects: with the UID fixed, adding fields
	 * stays readable while removing or retyping them can break stored streams.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Serialized with the rest of the object, so when it is non-null its runtime class must
	 * implement Serializable, or writing fails with NotSerializableException.
	 */
	private BusinessUnit businessUnit;
	private int closeAction;
	private String contractCode;
	private String contractDescription;
	private int estimatedWeeksRemaining;
	/**
	 * The getter hands back the stored java.sql.Date, which is mutable, so a caller that changes
	 * the returned date changes this object too. Nothing checks that startDate comes before it.
	 */
	private Date expirationDate;
	private double invoicedAmount;
	/**
	 * The percentage fields take any double, and no setter checks a range or ties one value to
	 * another. For example, setting invoicedAmount to 500 against a value of 1000 leaves
	 * percInvoicedAmount at whatever was last set, not 50.
	 */
	private double maxPercentage;
	private double percInvoicedAmount;
	private double percentageRemaining;
	private boolean productPO;
	private String purchaseOrderNumber;
	private boolean singleCustomerPO;
	private Date startDate;
	private long systemUserID;
	private Timestamp timestamp;
	/**
	 * A plain double with no rounding applied. invoiceAmountDecimals is stored beside it and is
	 * not applied to any amount in this class.
	 */
	private double value;
	private int warnDays;
	private double warnPercentage;
	private int invoiceAmountDecimals;
	/**
	 * Defaults to 0 with the no-argument constructor; getID and setID are its accessors.
	 */
	private long id;

	public DTOContractPOMonitor() {
	}

	public DTOContractPOMonitor(long id) {
		this.id = id;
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

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public String getContractDescription() {
		return contractDescription;
	}

	public void setContractDescription(String contractDescription) {
		this.contractDescription = contractDescription;
	}

	public int getEstimatedWeeksRemaining() {
		return estimatedWeeksRemaining;
	}

	public void setEstimatedWeeksRemaining(int estimatedWeeksRemaining) {
		this.estimatedWeeksRemaining = estimatedWeeksRemaining;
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

	public double getPercInvoicedAmount() {
		return percInvoicedAmount;
	}

	public void setPercInvoicedAmount(double percInvoicedAmount) {
		this.percInvoicedAmount = percInvoicedAmount;
	}

	public double getPercentageRemaining() {
		return percentageRemaining;
	}

	public void setPercentageRemaining(double percentageRemaining) {
		this.percentageRemaining = percentageRemaining;
	}

	public boolean isProductPO() {
		return productPO;
	}

	public void setProductPO(boolean productPO) {
		this.productPO = productPO;
	}

	public String getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public boolean isSingleCustomerPO() {
		return singleCustomerPO;
	}

	public void setSingleCustomerPO(boolean singleCustomerPO) {
		this.singleCustomerPO = singleCustomerPO;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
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

	public int getInvoiceAmountDecimals() {
		return invoiceAmountDecimals;
	}

	public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
		this.invoiceAmountDecimals = invoiceAmountDecimals;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
