/*
 * Records an overuse quantity together with the distribution-point product list line, packing note
 * line and wearer employment it relates to, as a persistent object. All four values are plain
 * fields read and written through accessors without validation. Any reference may therefore be
 * null, and the quantity may be zero or negative, so keeping them consistent is left to callers.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerEmployment;

/**
 * Overuse history of the customer data, as loaded and stored by its persistence delegate.
 */
public class OveruseHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int overuseQty;
	private ProductListPerDistributionPoint pLPD;
	private PackingNoteLine packingNoteLine;
	private WearerEmployment wearerEmployment;

	public OveruseHistory() {
		super();
	}

	public OveruseHistory(long id) {
		super(id);
	}

	public int getOveruseQty() {
		return overuseQty;
	}

	public void setOveruseQty(int overuseQty) {
		this.overuseQty = overuseQty;
	}

	/**
	 * The accessor names keep the field's capitalisation as PLPD, so they must be matched exactly
	 * wherever callers look them up by name.
	 */
	public ProductListPerDistributionPoint getPLPD() {
		return pLPD;
	}

	public void setPLPD(ProductListPerDistributionPoint pLPD) {
		this.pLPD = pLPD;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}
}
