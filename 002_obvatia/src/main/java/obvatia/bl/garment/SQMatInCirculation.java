/*
 * Holds one row of mat circulation figures under a StatusQuoHeader. The row gives a product, size
 * and finishing method at a distribution point, with separate counts for rented items, rent stops
 * and samples. Every value sits behind a plain getter and setter with no checks, and nothing here
 * combines the counts.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQ mat in circulation of the garment module, with the values its persistence delegate loads and stores.
 */
public class SQMatInCirculation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StatusQuoHeader statusQuoHeader;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * The three counts are set independently and default to 0; no total across them is kept.
	 */
	private int qtyRented;
	private int qtyRentStop;
	private int qtySample;
	/**
	 * Null until set; unlike SQItemInCirculation, this row holds no wearer employment.
	 */
	private DistributionPoint distributionPoint;

	public SQMatInCirculation() {
		super();
	}

	public SQMatInCirculation(long id) {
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

	public int getQtyRented() {
		return qtyRented;
	}

	public void setQtyRented(int qtyRented) {
		this.qtyRented = qtyRented;
	}

	public int getQtyRentStop() {
		return qtyRentStop;
	}

	public void setQtyRentStop(int qtyRentStop) {
		this.qtyRentStop = qtyRentStop;
	}

	public int getQtySample() {
		return qtySample;
	}

	public void setQtySample(int qtySample) {
		this.qtySample = qtySample;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

}
