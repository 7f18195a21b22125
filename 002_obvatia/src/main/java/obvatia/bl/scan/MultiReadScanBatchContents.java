/*
 * Base record for each tag read of a multi-read scan, holding the customer, distribution point, ID
 * code, owning batch and sub-batch number. Subclasses such as MultiReadExchangeCartCleanReturn add
 * their own fields on top of these. Each row links to its MultiReadScanBatch through a reference
 * held here.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;

/**
 * One tag read in a multi-read scan batch: the ID code and the customer and distribution point it belongs to.
 */
public class MultiReadScanBatchContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private DistributionPoint distributionPoint;
	/**
	 * The accessors are named getIDCode and setIDCode, so under JavaBeans rules the property name
	 * is IDCode, not iDCode, because the name starts with two capitals.
	 */
	private String iDCode;
	private MultiReadScanBatch multiReadScanBatch;
	/**
	 * Plain int, 0 on a new object; nothing here checks that it lies within the batch.
	 */
	private int subBatchNumber;

	public MultiReadScanBatchContents() {
		super();
	}

	public MultiReadScanBatchContents(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public String getIDCode() {
		return iDCode;
	}

	public void setIDCode(String iDCode) {
		this.iDCode = iDCode;
	}

	public MultiReadScanBatch getMultiReadScanBatch() {
		return multiReadScanBatch;
	}

	public void setMultiReadScanBatch(MultiReadScanBatch multiReadScanBatch) {
		this.multiReadScanBatch = multiReadScanBatch;
	}

	public int getSubBatchNumber() {
		return subBatchNumber;
	}

	public void setSubBatchNumber(int subBatchNumber) {
		this.subBatchNumber = subBatchNumber;
	}
}
