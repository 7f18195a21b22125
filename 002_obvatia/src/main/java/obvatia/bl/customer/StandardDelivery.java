/*
 * Holds the standing delivery settings of one customer stop as plain fields: links to the
 * distribution point, plant department, transport article and weighing category, flags for returns
 * and corrections, the last packing date, counts and numbers, and a list of histories. It has no
 * logic of its own. Each getter returns its field as stored, and each setter replaces it without
 * checks or copying, so any rule about these values lives in the callers.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.WeighingCategory;

import java.sql.Date;
import java.util.ArrayList;

/**
 * The standard delivery of a customer at one stop: transport articles and standard delivery lines.
 */
public class StandardDelivery extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so a new delivery has no histories and can be looped over at once.
	 * setAllStandardDeliveryHistories may swap in any list, null included. The list is raw, so the
	 * compiler checks no element type.
	 */
	private ArrayList allStandardDeliveryHistories = new ArrayList();
	private DistributionPoint distributionPoint;
	private PlantDepartment plantDepartment;
	private TransportArticle transportArticle;
	private boolean cleanReturn;
	private boolean correctOverDeliveries;
	private boolean correctShortages;
	private boolean deliverSterile;
	private boolean generatingZeroLines;
	private Date lastPackingDate;
	private int linenReduction;
	/**
	 * Stored as a byte, so the count ranges from -128 to 127. Callers passing an int must cast,
	 * and the cast wraps silently: for example, (byte) 200 gives -56.
	 */
	private byte numberOfTransportArticles;
	/**
	 * Also a byte, with the same -128 to 127 range and the same wrap on cast as the count above.
	 */
	private byte sequenceNumber;
	private String truckLoadPosition;
	private WeighingCategory weighingCategory;
	/**
	 * Int fields such as this one read 0 until a setter is called.
	 */
	private int maxDaysBeforeToGenPackN;
	private int combinedTransportationNr;

	public StandardDelivery() {
		super();
	}

	/**
	 * Passes the ID to PersistentObject, while the no-argument constructor calls super() with
	 * none.
	 */
	public StandardDelivery(long id) {
		super(id);
	}

	/**
	 * Returns the stored list itself, not a copy, so adding or removing through it changes this
	 * delivery's histories.
	 */
	public ArrayList getAllStandardDeliveryHistories() {
		return allStandardDeliveryHistories;
	}

	public void setAllStandardDeliveryHistories(ArrayList allStandardDeliveryHistories) {
		this.allStandardDeliveryHistories = allStandardDeliveryHistories;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public boolean isCleanReturn() {
		return cleanReturn;
	}

	public void setCleanReturn(boolean cleanReturn) {
		this.cleanReturn = cleanReturn;
	}

	public boolean isCorrectOverDeliveries() {
		return correctOverDeliveries;
	}

	public void setCorrectOverDeliveries(boolean correctOverDeliveries) {
		this.correctOverDeliveries = correctOverDeliveries;
	}

	public boolean isCorrectShortages() {
		return correctShortages;
	}

	public void setCorrectShortages(boolean correctShortages) {
		this.correctShortages = correctShortages;
	}

	public boolean isDeliverSterile() {
		return deliverSterile;
	}

	public void setDeliverSterile(boolean deliverSterile) {
		this.deliverSterile = deliverSterile;
	}

	public boolean isGeneratingZeroLines() {
		return generatingZeroLines;
	}

	public void setGeneratingZeroLines(boolean generatingZeroLines) {
		this.generatingZeroLines = generatingZeroLines;
	}

	public Date getLastPackingDate() {
		return lastPackingDate;
	}

	public void setLastPackingDate(Date lastPackingDate) {
		this.lastPackingDate = lastPackingDate;
	}

	public int getLinenReduction() {
		return linenReduction;
	}

	public void setLinenReduction(int linenReduction) {
		this.linenReduction = linenReduction;
	}

	public byte getNumberOfTransportArticles() {
		return numberOfTransportArticles;
	}

	public void setNumberOfTransportArticles(byte numberOfTransportArticles) {
		this.numberOfTransportArticles = numberOfTransportArticles;
	}

	public byte getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(byte sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getTruckLoadPosition() {
		return truckLoadPosition;
	}

	public void setTruckLoadPosition(String truckLoadPosition) {
		this.truckLoadPosition = truckLoadPosition;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public int getMaxDaysBeforeToGenPackN() {
		return maxDaysBeforeToGenPackN;
	}

	public void setMaxDaysBeforeToGenPackN(int maxDaysBeforeToGenPackN) {
		this.maxDaysBeforeToGenPackN = maxDaysBeforeToGenPackN;
	}

	public int getCombinedTransportationNr() {
		return combinedTransportationNr;
	}

	public void setCombinedTransportationNr(int combinedTransportationNr) {
		this.combinedTransportationNr = combinedTransportationNr;
	}
}
