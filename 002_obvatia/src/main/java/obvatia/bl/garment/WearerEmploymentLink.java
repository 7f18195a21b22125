/*
 * Holds a wearer's number, name and search name together with a distribution point, filled by a
 * query and read through the getters. Nothing here looks up or checks the wearer.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

/**
 * Wearer employment link of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerEmploymentLink extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A long, matching Wearer's wearerNumber rather than the int used in VGarmentSalesHistory. An
	 * unset number reads as 0.
	 */
	private long wearerNumber;
	private String wearerName;
	private String wearerSearchName;
	private DistributionPoint distributionPoint;

	public WearerEmploymentLink() {
		super();
	}

	public WearerEmploymentLink(long id) {
		super(id);
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public String getWearerSearchName() {
		return wearerSearchName;
	}

	public void setWearerSearchName(String wearerSearchName) {
		this.wearerSearchName = wearerSearchName;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

}
