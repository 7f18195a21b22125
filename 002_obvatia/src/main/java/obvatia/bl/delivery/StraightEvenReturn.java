/*
 * Record of one expected return, linked to the packing note line that delivered the items and to
 * the stop where they are picked up. It also holds the product, size, finishing method, delivery
 * scheme, distribution point and processing business unit as direct references, so they can be
 * read without going through the packing note line. Status is a Status object with its own code
 * and type, unlike the bare int status of SortBatch or StockCountOrder. All accessors store and
 * return values unchecked.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Expected return of delivered items (straight even return): what the driver should pick up at
 * a stop on the pick up date, and what was actually returned.
 */
public class StraightEvenReturn extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PackingNoteLine packingNoteLine;
	private Stop stop;
	private Status status;
	private DistributionPoint distributionPoint;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private DeliveryScheme deliveryScheme;
	private BusinessUnit processBusinessUnit;
	/**
	 * The pick up date is a java.sql.Date without a time of day, null until set.
	 */
	private Date pickUpDate;
	/**
	 * Expected and returned quantities are independent ints, and no method here compares them. The
	 * caller works out any difference: 10 expected and 7 returned leaves 3 not yet back.
	 */
	private int qtyExpected;
	private int qtyReturned;
	/**
	 * Both flags default to false and are stored as given; setting them changes no quantity here.
	 */
	private boolean endContract;
	private boolean inYearlyStop;

	public StraightEvenReturn() {
		super();
	}

	public StraightEvenReturn(long id) {
		super(id);
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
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

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Date getPickUpDate() {
		return pickUpDate;
	}

	public void setPickUpDate(Date pickUpDate) {
		this.pickUpDate = pickUpDate;
	}

	public int getQtyExpected() {
		return qtyExpected;
	}

	public void setQtyExpected(int qtyExpected) {
		this.qtyExpected = qtyExpected;
	}

	public int getQtyReturned() {
		return qtyReturned;
	}

	public void setQtyReturned(int qtyReturned) {
		this.qtyReturned = qtyReturned;
	}

	public boolean isEndContract() {
		return endContract;
	}

	public void setEndContract(boolean endContract) {
		this.endContract = endContract;
	}

	public boolean isInYearlyStop() {
		return inYearlyStop;
	}

	public void setInYearlyStop(boolean inYearlyStop) {
		this.inYearlyStop = inYearlyStop;
	}
}
