package obvatia.bl.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.ArrayList;

/**
 * Delivered or picked up quantity of a product at a stop, as reported by the route assistant:
 * the packing note line delivered, the straight even returns expected back and the soil count
 * line of the pick up. It is the straight even return itself (ID -1 when there is none yet).
 */
public class DeliveryOrPickUp extends StraightEvenReturn {

	private static final long serialVersionUID = 1L;

	private RouteControl routeControl;
	/** -1 when the line has no quantity per delivery scheme */
	private long packingNotePerDelSchemeID = -1L;
	private ProductListPerCustomer plpc;
	private SoilCountLine soilCountLine;
	private int qtyDelivered;
	private char dbFlag = ' ';
	/** flag for the packing note line quantity per delivery scheme */
	private char dbFlagPNLPDS = ' ';
	private ArrayList<LinkedStrEvenReturn> linkedStrEvenReturnRecords = new ArrayList<LinkedStrEvenReturn>();

	public DeliveryOrPickUp() {
		super();
	}

	public DeliveryOrPickUp(long id) {
		super(id);
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public long getPackingNotePerDelSchemeID() {
		return packingNotePerDelSchemeID;
	}

	public void setPackingNotePerDelSchemeID(long packingNotePerDelSchemeID) {
		this.packingNotePerDelSchemeID = packingNotePerDelSchemeID;
	}

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}

	public SoilCountLine getSoilCountLine() {
		return soilCountLine;
	}

	public void setSoilCountLine(SoilCountLine soilCountLine) {
		this.soilCountLine = soilCountLine;
	}

	public int getQtyDelivered() {
		return qtyDelivered;
	}

	public void setQtyDelivered(int qtyDelivered) {
		this.qtyDelivered = qtyDelivered;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public char getDbFlagPNLPDS() {
		return dbFlagPNLPDS;
	}

	public void setDbFlagPNLPDS(char dbFlagPNLPDS) {
		this.dbFlagPNLPDS = dbFlagPNLPDS;
	}

	/**
	 * Returns the live list, so changes by the caller affect this object.
	 */
	public ArrayList<LinkedStrEvenReturn> getLinkedStrEvenReturnRecords() {
		return linkedStrEvenReturnRecords;
	}

	/**
	 * Uses the given list of linked straight even returns; null gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public void setLinkedStrEvenReturnRecords(ArrayList linkedStrEvenReturnRecords) {
		// The caller's list itself is kept, not copied, so later changes by the caller show here.
		// Its elements are not checked, so a wrong element type only fails when the list is read.
		this.linkedStrEvenReturnRecords = linkedStrEvenReturnRecords != null
				? (ArrayList<LinkedStrEvenReturn>) linkedStrEvenReturnRecords : new ArrayList<LinkedStrEvenReturn>();
	}

	public void addLinkedStrEvenReturn(LinkedStrEvenReturn linkedStrEvenReturn) {
		if (linkedStrEvenReturnRecords == null) {
			linkedStrEvenReturnRecords = new ArrayList<LinkedStrEvenReturn>();
		}
		linkedStrEvenReturnRecords.add(linkedStrEvenReturn);
	}

	/**
	 * True when one of the linked straight even returns has the given ID.
	 */
	public boolean isSERInLinkList(long straightEvenReturnID) {
		if (linkedStrEvenReturnRecords == null) {
			return false;
		}
		for (LinkedStrEvenReturn linked : linkedStrEvenReturnRecords) {
			// Null entries are skipped, since addLinkedStrEvenReturn accepts null.
			if (linked != null && linked.getStraightEvenReturnID() == straightEvenReturnID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * New straight even return for the quantity delivered now: it expects the delivered quantity
	 * back from the same stop and distribution point. Status, pick up date and the returned
	 * quantity are set by the caller.
	 */
	public StraightEvenReturn createFutureStraightEvenReturn() {
		// ID -1 marks a return that is not stored yet.
		StraightEvenReturn straightEvenReturn = new StraightEvenReturn(-1L);
		straightEvenReturn.setPackingNoteLine(getPackingNoteLine());
		straightEvenReturn.setStop(getStop());
		straightEvenReturn.setDistributionPoint(getDistributionPoint());
		straightEvenReturn.setProduct(getProduct());
		straightEvenReturn.setSizeDefinition(getSizeDefinition());
		straightEvenReturn.setFinishingMethod(getFinishingMethod());
		straightEvenReturn.setDeliveryScheme(getDeliveryScheme());
		straightEvenReturn.setProcessBusinessUnit(getProcessBusinessUnit());
		// Starts with this pick up date.
		straightEvenReturn.setPickUpDate(getPickUpDate());
		// The delivered quantity is expected back in full and nothing is returned yet, e.g. 12
		// delivered gives expected 12 and returned 0.
		straightEvenReturn.setQtyExpected(qtyDelivered);
		straightEvenReturn.setQtyReturned(0);
		return straightEvenReturn;
	}

	/**
	 * New soil history row (not stored yet) with the quantity returned at this pick up, for the
	 * customer of the stop, the article and the pick up date, booked on the given business unit.
	 */
	public SoilHistory createSoilHistory(BusinessUnit businessUnit) {
		SoilHistory soilHistory = new SoilHistory(-1L);
		// A missing stop gives a row without a customer instead of failing.
		soilHistory.setCustomer(getStop() != null ? getStop().getCustomer() : null);
		soilHistory.setProduct(getProduct());
		soilHistory.setSizeDefinition(getSizeDefinition());
		soilHistory.setFinishingMethod(getFinishingMethod());
		soilHistory.setBusinessUnit(businessUnit);
		soilHistory.setSoilDate(getPickUpDate());
		// Uses the returned quantity inherited from the straight even return.
		soilHistory.setQuantitySoil(getQtyReturned());
		return soilHistory;
	}

	/**
	 * Copy with its own list of linked straight even returns (the records are shared).
	 */
	@Override
	public DeliveryOrPickUp makeCopy() {
		// The cast holds only if super.makeCopy returns an object of the runtime class.
		DeliveryOrPickUp copy = (DeliveryOrPickUp) super.makeCopy();
		// A new list, so adding to the copy leaves the original untouched, while both share the
		// same records.
		copy.linkedStrEvenReturnRecords = linkedStrEvenReturnRecords != null
				? new ArrayList<LinkedStrEvenReturn>(linkedStrEvenReturnRecords) : new ArrayList<LinkedStrEvenReturn>();
		return copy;
	}
}
