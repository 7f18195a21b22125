/*
 * Holds one open weight line of a residential delivery note as a persistent record with getters
 * and setters only. Gross and tare weight are stored as separate doubles, and nothing here
 * subtracts them or applies weightDecimals, so any net weight or rounding is left to callers. The
 * weighing timestamp can be written only through setWeighingtimestamp, whose name is spelled
 * differently from its getter.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;

import java.sql.Timestamp;

/**
 * Weight line of a residential delivery note not yet on a packing note: gross and tare weight
 * per weighing category, with the customer, delivery point and business units.
 */
public class ResidentialDeliveryNoteLineWeight extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private DistributionPoint distributionPoint;
	private DeliveryPoint deliveryPoint;
	private BusinessUnit processBU;
	private BusinessUnit internalBU;
	private BusinessUnit invoiceBU;
	private WeighingCategory weighingCategory;
	/**
	 * Gross and tare are stored independently; a net weight has to be computed by the caller, for
	 * example gross 12.5 and tare 0.8 give 11.7.
	 */
	private double grossWeight;
	private double tareWeight;
	/**
	 * Number of decimals kept beside the weights; this class neither rounds nor formats with it.
	 */
	private int weightDecimals;
	/**
	 * A Timestamp keeps both the date and the time of the weighing.
	 */
	private Timestamp weighingTimestamp;

	public ResidentialDeliveryNoteLineWeight() {
		super();
	}

	public ResidentialDeliveryNoteLineWeight(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public BusinessUnit getInternalBU() {
		return internalBU;
	}

	public void setInternalBU(BusinessUnit internalBU) {
		this.internalBU = internalBU;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	/**
	 * Same as {@link #setWeighingTimestamp(Timestamp)}, under the spelling used by the query
	 * that reads the open weight lines.
	 */
	public void setWeighingtimestamp(Timestamp weighingTimestamp) {
		// Under JavaBeans naming, the lower-case spelling gives a property called
		// weighingtimestamp, while the getter gives weighingTimestamp.
		this.weighingTimestamp = weighingTimestamp;
	}
}
