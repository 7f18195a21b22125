/*
 * Holds one row of maximum-in-circulation figures under a StatusQuoHeader. The row names a
 * product, size, finishing method and cost center, with counts for items rented per piece, plus
 * and minus adjustments, and rent stops. Each value has a plain getter and setter. No net figure
 * is computed from the adjustments, so callers combine them as they need.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQ max item in circulation of the garment module, with the values its persistence delegate loads and stores.
 */
public class SQMaxItemInCirculation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StatusQuoHeader statusQuoHeader;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private int qtyRentedPerPiece;
	/**
	 * The plus adjustment and qtyMinAdjust are separate fields with no sign rule; e.g.
	 * setQtyMinAdjust(-3) stores -3 as given.
	 */
	private int qtyPlusAdjust;
	private int qtyRentStop;
	/**
	 * A rent-stop figure for the plus adjustment only; no matching field exists for the minus
	 * adjustment.
	 */
	private int qtyPlusAdjustRentStop;
	/**
	 * This row links to a cost center, where the other status quo rows here link to a distribution
	 * point.
	 */
	private CostCenter costCenter;
	private int qtyMinAdjust;

	public SQMaxItemInCirculation() {
		super();
	}

	public SQMaxItemInCirculation(long id) {
		super(id);
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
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

	public int getQtyRentedPerPiece() {
		return qtyRentedPerPiece;
	}

	public void setQtyRentedPerPiece(int qtyRentedPerPiece) {
		this.qtyRentedPerPiece = qtyRentedPerPiece;
	}

	public int getQtyPlusAdjust() {
		return qtyPlusAdjust;
	}

	public void setQtyPlusAdjust(int qtyPlusAdjust) {
		this.qtyPlusAdjust = qtyPlusAdjust;
	}

	public int getQtyRentStop() {
		return qtyRentStop;
	}

	public void setQtyRentStop(int qtyRentStop) {
		this.qtyRentStop = qtyRentStop;
	}

	public int getQtyPlusAdjustRentStop() {
		return qtyPlusAdjustRentStop;
	}

	public void setQtyPlusAdjustRentStop(int qtyPlusAdjustRentStop) {
		this.qtyPlusAdjustRentStop = qtyPlusAdjustRentStop;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public int getQtyMinAdjust() {
		return qtyMinAdjust;
	}

	public void setQtyMinAdjust(int qtyMinAdjust) {
		this.qtyMinAdjust = qtyMinAdjust;
	}

}
