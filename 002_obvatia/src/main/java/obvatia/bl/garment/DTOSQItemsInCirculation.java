/*
 * Carries one row of circulation figures for a status quo. It holds the owning StatusQuoHeader, an
 * EmblemTemplate reference, a set of int quantities, and numeric IDs for wearer employment,
 * product, size, finishing method, distribution point and cost center. Nothing here computes or
 * cross-checks the quantities; each is stored and returned as its setter received it.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * DTOSQItemsInCirculation: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class DTOSQItemsInCirculation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Only statusQuoHeader and emblemTemplate are object references, and both start null; the
	 * other links are long IDs that read 0 when never set, so a 0 cannot be told apart from an
	 * unset ID.
	 */
	private StatusQuoHeader statusQuoHeader;
	private long wearerEmploymentID;
	private long productID;
	private long sizeDefID;
	private long finishingMethodID;
	/**
	 * totalCircInv is stored, not summed from qtyRentedPerPiece, freeSeasonCircInv or the other
	 * counts; setting one of those leaves totalCircInv unchanged.
	 */
	private int totalCircInv;
	private int qtyRentedPerPiece;
	/**
	 * Like the other quantities, an int with no sign check, so a negative value is kept as given.
	 */
	private int beyondLifeTimeCirc;
	private int freeSeasonCircInv;
	private int qtyRentedDepositStock;
	private int qtyRentedPerPiecePool;
	private boolean noDepartmentBudget;
	private long distributionPointID;
	private int freeIssuedCircInv;
	private int qtyCustomerRentStop;
	private long costCenterID;
	/**
	 * An EmblemTemplate reference paired by name with qtyRentEmblem; the setters do not require
	 * one when the other is set.
	 */
	private EmblemTemplate emblemTemplate;
	private int qtyRentEmblem;
	/**
	 * maxInv is not compared with totalCircInv or cogCircInv here, so a stored total above maxInv
	 * is accepted.
	 */
	private int maxInv;
	private int cogCircInv;

	public DTOSQItemsInCirculation() {
		super();
	}

	public DTOSQItemsInCirculation(long id) {
		super(id);
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	/**
	 * Stores the given reference, not a copy, so later changes to that header object are visible
	 * through this object.
	 */
	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	public long getWearerEmploymentID() {
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID) {
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefID() {
		return sizeDefID;
	}

	public void setSizeDefID(long sizeDefID) {
		this.sizeDefID = sizeDefID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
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

	public int getFreeSeasonCircInv() {
		return freeSeasonCircInv;
	}

	public void setFreeSeasonCircInv(int freeSeasonCircInv) {
		this.freeSeasonCircInv = freeSeasonCircInv;
	}

	public int getQtyRentedDepositStock() {
		return qtyRentedDepositStock;
	}

	public void setQtyRentedDepositStock(int qtyRentedDepositStock) {
		this.qtyRentedDepositStock = qtyRentedDepositStock;
	}

	public int getQtyRentedPerPiecePool() {
		return qtyRentedPerPiecePool;
	}

	public void setQtyRentedPerPiecePool(int qtyRentedPerPiecePool) {
		this.qtyRentedPerPiecePool = qtyRentedPerPiecePool;
	}

	public boolean isNoDepartmentBudget() {
		return noDepartmentBudget;
	}

	public void setNoDepartmentBudget(boolean noDepartmentBudget) {
		this.noDepartmentBudget = noDepartmentBudget;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public int getFreeIssuedCircInv() {
		return freeIssuedCircInv;
	}

	public void setFreeIssuedCircInv(int freeIssuedCircInv) {
		this.freeIssuedCircInv = freeIssuedCircInv;
	}

	public int getQtyCustomerRentStop() {
		return qtyCustomerRentStop;
	}

	public void setQtyCustomerRentStop(int qtyCustomerRentStop) {
		this.qtyCustomerRentStop = qtyCustomerRentStop;
	}

	public long getCostCenterID() {
		return costCenterID;
	}

	public void setCostCenterID(long costCenterID) {
		this.costCenterID = costCenterID;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public int getQtyRentEmblem() {
		return qtyRentEmblem;
	}

	public void setQtyRentEmblem(int qtyRentEmblem) {
		this.qtyRentEmblem = qtyRentEmblem;
	}

	public int getMaxInv() {
		return maxInv;
	}

	public void setMaxInv(int maxInv) {
		this.maxInv = maxInv;
	}

	public int getCogCircInv() {
		return cogCircInv;
	}

	public void setCogCircInv(int cogCircInv) {
		this.cogCircInv = cogCircInv;
	}

}
