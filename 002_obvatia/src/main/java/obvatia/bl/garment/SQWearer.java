/*
 * Holds one row of wearer figures under a StatusQuoHeader. For a wearer function at a distribution
 * point, it counts lockers in use and active wearers with that function. Plain getters and setters
 * expose each value with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

/**
 * SQ wearer of the garment module, with the values its persistence delegate loads and stores.
 */
public class SQWearer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StatusQuoHeader statusQuoHeader;
	/**
	 * Defaults to 0 when never set, as does activeWearersWithFunction.
	 */
	private int lockersInUse;
	private DistributionPoint distributionPoint;
	/**
	 * Null until set; the count of active wearers refers to this function.
	 */
	private WearerFunction wearerFunction;
	private int activeWearersWithFunction;

	public SQWearer() {
		super();
	}

	public SQWearer(long id) {
		super(id);
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	public int getLockersInUse() {
		return lockersInUse;
	}

	public void setLockersInUse(int lockersInUse) {
		this.lockersInUse = lockersInUse;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}

	public int getActiveWearersWithFunction() {
		return activeWearersWithFunction;
	}

	public void setActiveWearersWithFunction(int activeWearersWithFunction) {
		this.activeWearersWithFunction = activeWearersWithFunction;
	}

}
