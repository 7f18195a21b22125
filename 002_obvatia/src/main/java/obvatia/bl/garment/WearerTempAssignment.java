/*
 * Links a wearer employment to a unique item link and a distribution point, stamped with the
 * moment of issue and an integer origin; all values are set and read one by one, and nothing here
 * validates or relates them.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.UniqueItemLink;

/**
 * Wearer temp assignment of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerTempAssignment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private WearerEmployment wearerEmployment;
	/**
	 * A Timestamp rather than a Date, so the moment of issue is kept down to nanoseconds, not only
	 * the day.
	 */
	private Timestamp issueToWearerDate;
	/**
	 * A plain int with no named codes here; 0 until a setter is called.
	 */
	private int origin;
	private DistributionPoint distributionPoint;
	private UniqueItemLink uniqueItemLink;

	public WearerTempAssignment() {
		super();
	}

	public WearerTempAssignment(long id) {
		super(id);
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public Timestamp getIssueToWearerDate() {
		return issueToWearerDate;
	}

	public void setIssueToWearerDate(Timestamp issueToWearerDate) {
		this.issueToWearerDate = issueToWearerDate;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

}
