/*
 * Flat persistent view of a cart. Its treatment type is held as separate primitive and string
 * fields rather than as an object, next to load totals, plant, run, type, status and unique ID.
 * Setters store values as given, and getters return them unchanged with no derivation or checks.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;

/**
 * Cart with its treatment type and load, as checked when a cart is scanned.
 */
public class CartInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int cartNumber;
	private Plant plant;
	private SterilizationRun sterilizationRun;
	/**
	 * Treatment type identifier, 0 until set because it is a primitive long. The description,
	 * color, code and resterilization flag below are that type's attributes copied flat, and
	 * nothing here keeps them in step with the id.
	 */
	private long treatmentTypeID;
	private String treatmentTypeDesc;
	private String treatmentTypeColor;
	private String treatmentTypeCode;
	/**
	 * Primitive boolean, so an unset value reads as false and cannot be told apart from an
	 * explicit false.
	 */
	private boolean treatmentAllowResterilization;
	private int dummyCounterTreatmentType;
	/**
	 * Count of packs loaded. It is set apart from the volume below, and nothing here ties the two
	 * together, so an empty cart can show 0 packs with a nonzero volume if callers set it that
	 * way.
	 */
	private int packsLoadedNo;
	private double packsLoadedVolume;
	private CartType cartType;
	private Status status;
	private CartUniqueID cartUniqueID;

	public CartInfo() {
		super();
	}

	/**
	 * Hands the id to the persistent base. All other fields keep Java defaults (null, 0, 0.0,
	 * false) until set.
	 */
	public CartInfo(long id) {
		super(id);
	}

	public int getCartNumber() {
		return cartNumber;
	}

	public void setCartNumber(int cartNumber) {
		this.cartNumber = cartNumber;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public long getTreatmentTypeID() {
		return treatmentTypeID;
	}

	public void setTreatmentTypeID(long treatmentTypeID) {
		this.treatmentTypeID = treatmentTypeID;
	}

	public String getTreatmentTypeDesc() {
		return treatmentTypeDesc;
	}

	public void setTreatmentTypeDesc(String treatmentTypeDesc) {
		this.treatmentTypeDesc = treatmentTypeDesc;
	}

	public String getTreatmentTypeColor() {
		return treatmentTypeColor;
	}

	public void setTreatmentTypeColor(String treatmentTypeColor) {
		this.treatmentTypeColor = treatmentTypeColor;
	}

	public String getTreatmentTypeCode() {
		return treatmentTypeCode;
	}

	public void setTreatmentTypeCode(String treatmentTypeCode) {
		this.treatmentTypeCode = treatmentTypeCode;
	}

	public boolean isTreatmentAllowResterilization() {
		return treatmentAllowResterilization;
	}

	public void setTreatmentAllowResterilization(boolean treatmentAllowResterilization) {
		this.treatmentAllowResterilization = treatmentAllowResterilization;
	}

	public int getDummyCounterTreatmentType() {
		return dummyCounterTreatmentType;
	}

	public void setDummyCounterTreatmentType(int dummyCounterTreatmentType) {
		this.dummyCounterTreatmentType = dummyCounterTreatmentType;
	}

	public int getPacksLoadedNo() {
		return packsLoadedNo;
	}

	public void setPacksLoadedNo(int packsLoadedNo) {
		this.packsLoadedNo = packsLoadedNo;
	}

	public double getPacksLoadedVolume() {
		return packsLoadedVolume;
	}

	public void setPacksLoadedVolume(double packsLoadedVolume) {
		this.packsLoadedVolume = packsLoadedVolume;
	}

	public CartType getCartType() {
		return cartType;
	}

	public void setCartType(CartType cartType) {
		this.cartType = cartType;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public CartUniqueID getCartUniqueID() {
		return cartUniqueID;
	}

	/**
	 * Stores the given unique ID reference as is. Null is accepted and simply returned by the
	 * getter.
	 */
	public void setCartUniqueID(CartUniqueID cartUniqueID) {
		this.cartUniqueID = cartUniqueID;
	}
}
