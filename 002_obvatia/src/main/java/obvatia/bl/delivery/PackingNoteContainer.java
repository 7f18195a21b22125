/*
 * Records one container on a packing note: its type, sequence, bag label, scan and weighing
 * timestamps, and the weights measured for it. The note is referenced only through packingNoteID,
 * while PackingNote keeps these records in its container list. getNetWeight is the only value
 * derived here.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.WeighingCategory;

import java.sql.Timestamp;

/**
 * Container (cart, bag, box) delivered with a packing note, with its weights when weighed.
 */
public class PackingNoteContainer extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * ID of the owning packing note; PackingNote.makeCopy copies the list that holds this object
	 * but does not change this ID.
	 */
	private long packingNoteID;
	private Container container;
	private ContainerType containerType;
	private short sequenceNumber;
	private String bagLabelIDCode;
	/**
	 * The weights are doubles that read 0.0 until set, so an unweighed container has a net weight
	 * of 0.0.
	 */
	private double grossWeight;
	private double tareWeight;
	private double soilPortion;
	/**
	 * Number of decimals for the weights; it is only stored, and getNetWeight does not round to
	 * it.
	 */
	private int weightDecimals;
	private WeighingCategory weighingCategory;
	private String weighingSequencenr;
	private Timestamp deliveryScanTimestamp;
	private Timestamp weighingTimestamp;
	/**
	 * Starts as a space rather than the char default of zero, so an untouched object reads ' '.
	 */
	private char dbFlag = ' ';

	public PackingNoteContainer() {
		super();
	}

	public PackingNoteContainer(long id) {
		super(id);
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getBagLabelIDCode() {
		return bagLabelIDCode;
	}

	public void setBagLabelIDCode(String bagLabelIDCode) {
		this.bagLabelIDCode = bagLabelIDCode;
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

	public double getSoilPortion() {
		return soilPortion;
	}

	public void setSoilPortion(double soilPortion) {
		this.soilPortion = soilPortion;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public String getWeighingSequencenr() {
		return weighingSequencenr;
	}

	public void setWeighingSequencenr(String weighingSequencenr) {
		this.weighingSequencenr = weighingSequencenr;
	}

	public Timestamp getDeliveryScanTimestamp() {
		return deliveryScanTimestamp;
	}

	public void setDeliveryScanTimestamp(Timestamp deliveryScanTimestamp) {
		this.deliveryScanTimestamp = deliveryScanTimestamp;
	}

	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp) {
		this.weighingTimestamp = weighingTimestamp;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Net weight: gross weight minus tare weight.
	 */
	public double getNetWeight() {
		// Plain difference with no rounding or clamping, and soilPortion is not subtracted: gross
		// 12.5 and tare 2.0 give 10.5, while tare 3.0 on gross 2.5 gives -0.5.
		return grossWeight - tareWeight;
	}
}
