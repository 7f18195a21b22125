/*
 * Holds one row of item-in-circulation figures linked to a StatusQuoHeader. The row names the
 * product, size and finishing method it counts, and the wearer employment and distribution point
 * it belongs to. It carries integer counts for maximum inventory, total in circulation, rented per
 * piece, beyond lifetime, free issued, free season and rent stops, plus a yearWeek value. Each
 * value has a plain getter and setter with no checks or derived logic. Any agreement between the
 * counts therefore rests with the code that fills them.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQ item in circulation of the garment module, with the values its persistence delegate loads and stores.
 */
public class SQItemInCirculation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private WearerEmployment wearerEmployment;
	/**
	 * Null until set; the row carries no other link to its header.
	 */
	private StatusQuoHeader statusQuoHeader;
	/**
	 * Defaults to false when never set.
	 */
	private boolean noDepartmentBudget;
	private DistributionPoint distributionPoint;
	/**
	 * This and the counts below are int fields defaulting to 0, so an unset count looks the same
	 * as a real zero.
	 */
	private int maxInv;
	private int totalCircInv;
	private int qtyRentedPerPiece;
	private int beyondLifeTimeCirc;
	private int freeIssuedCircInv;
	private int freeSeasonCircInv;
	/**
	 * Kept apart from qtyRentStop; neither is derived from the other here.
	 */
	private int qtyCustomerRentStop;
	private int qtyRentStop;
	/**
	 * Stored as a single int; this class neither splits nor checks it.
	 */
	private int yearWeek;

	public SQItemInCirculation() {
		super();
	}

	public SQItemInCirculation(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	public boolean isNoDepartmentBudget() {
		return noDepartmentBudget;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public int getMaxInv() {
		return maxInv;
	}

	public void setMaxInv(int maxInv) {
		this.maxInv = maxInv;
	}

	public int getTotalCircInv() {
		return totalCircInv;
	}

	public void setTotalCircInv(int totalCircInv) {
		this.totalCircInv = totalCircInv;
	}

	public int getQtyRentedPerPiece() {
		return qtyRentedPerPiece;
	}

	public void setQtyRentedPerPiece(int qtyRentedPerPiece) {
		this.qtyRentedPerPiece = qtyRentedPerPiece;
	}

	public int getBeyondLifeTimeCirc() {
		return beyondLifeTimeCirc;
	}

	public void setBeyondLifeTimeCirc(int beyondLifeTimeCirc) {
		this.beyondLifeTimeCirc = beyondLifeTimeCirc;
	}

	public int getFreeIssuedCircInv() {
		return freeIssuedCircInv;
	}

	public void setFreeIssuedCircInv(int freeIssuedCircInv) {
		this.freeIssuedCircInv = freeIssuedCircInv;
	}

	public int getFreeSeasonCircInv() {
		return freeSeasonCircInv;
	}

	public void setFreeSeasonCircInv(int freeSeasonCircInv) {
		this.freeSeasonCircInv = freeSeasonCircInv;
	}

	public int getQtyCustomerRentStop() {
		return qtyCustomerRentStop;
	}

	public void setQtyCustomerRentStop(int qtyCustomerRentStop) {
		this.qtyCustomerRentStop = qtyCustomerRentStop;
	}

	public int getQtyRentStop() {
		return qtyRentStop;
	}

	public void setQtyRentStop(int qtyRentStop) {
		this.qtyRentStop = qtyRentStop;
	}

	public int getYearWeek() {
		return yearWeek;
	}

	public void setYearWeek(int yearWeek) {
		this.yearWeek = yearWeek;
	}

}
