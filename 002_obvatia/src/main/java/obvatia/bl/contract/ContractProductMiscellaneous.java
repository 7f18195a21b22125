/*
 * Holds the miscellaneous settings of one contract product as independent fields with plain
 * getters and setters. These cover flags, a compliancy rule, a custom code and description, two
 * numeric codes, a remark, a purchase order and one of its lines, gain and lost competitors and
 * reasons, and two sales employees. Nothing links the fields to each other, so callers must keep
 * related fields consistent.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;

/**
 * Miscellaneous settings of a contract product: codes, purchase order, sales people and gain/lost
 * reasons. Stored under the contract product ID.
 */
public class ContractProductMiscellaneous extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean commissionPayable;
	private int compliancyRule;
	/**
	 * The purchase order and its line are stored separately, and setting one does not update the
	 * other. A caller that changes the order must also set or clear the line itself; the line is
	 * never checked against the order here.
	 */
	private ContractPurchaseOrder contractPurchaseOrder;
	private ContractPurchaseOrderLine contractPurchaseOrderLine;
	private String customCode;
	private String customDescription;
	/**
	 * These numeric codes are longs, so a code with leading zeros loses them. Both codes read 0
	 * until set.
	 */
	private long eanNumber;
	/**
	 * Gain and lost data come in pairs of a competitor and a reason. Each of the four references
	 * is set on its own and starts as null, so one half of a pair can be set without the other.
	 */
	private Competitor gainCompetitor;
	private GainLostReason gainReason;
	private Competitor lostCompetitor;
	private GainLostReason lostReason;
	private long nanNumber;
	private String remark;
	/**
	 * There are two sales employee slots, and neither is required. No setter compares them, so
	 * both may refer to the same Employee.
	 */
	private Employee salesEmployee;
	private Employee salesEmployee2;
	private boolean brandless;

	public ContractProductMiscellaneous() {
		super();
	}

	public ContractProductMiscellaneous(long id) {
		super(id);
	}

	public boolean isCommissionPayable() {
		return commissionPayable;
	}

	public void setCommissionPayable(boolean commissionPayable) {
		this.commissionPayable = commissionPayable;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public ContractPurchaseOrder getContractPurchaseOrder() {
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder) {
		this.contractPurchaseOrder = contractPurchaseOrder;
	}

	public ContractPurchaseOrderLine getContractPurchaseOrderLine() {
		return contractPurchaseOrderLine;
	}

	public void setContractPurchaseOrderLine(ContractPurchaseOrderLine contractPurchaseOrderLine) {
		this.contractPurchaseOrderLine = contractPurchaseOrderLine;
	}

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public void setCustomDescription(String customDescription) {
		this.customDescription = customDescription;
	}

	public long getEanNumber() {
		return eanNumber;
	}

	public void setEanNumber(long eanNumber) {
		this.eanNumber = eanNumber;
	}

	public Competitor getGainCompetitor() {
		return gainCompetitor;
	}

	public void setGainCompetitor(Competitor gainCompetitor) {
		this.gainCompetitor = gainCompetitor;
	}

	public GainLostReason getGainReason() {
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason) {
		this.gainReason = gainReason;
	}

	public Competitor getLostCompetitor() {
		return lostCompetitor;
	}

	public void setLostCompetitor(Competitor lostCompetitor) {
		this.lostCompetitor = lostCompetitor;
	}

	public GainLostReason getLostReason() {
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason) {
		this.lostReason = lostReason;
	}

	public long getNanNumber() {
		return nanNumber;
	}

	public void setNanNumber(long nanNumber) {
		this.nanNumber = nanNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Employee getSalesEmployee() {
		return salesEmployee;
	}

	public void setSalesEmployee(Employee salesEmployee) {
		this.salesEmployee = salesEmployee;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public boolean isBrandless() {
		return brandless;
	}

	public void setBrandless(boolean brandless) {
		this.brandless = brandless;
	}
}
