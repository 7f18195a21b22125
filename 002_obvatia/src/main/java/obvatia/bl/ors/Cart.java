/*
 * Plain persistent holder of a cart's state. Each setter stores the value it is given, with no
 * checks or copying, and each getter returns that value unchanged. Nothing is derived or validated
 * here.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;

import java.sql.Timestamp;

/**
 * Sterilizer cart: packs are loaded on it and it goes through a sterilization run.
 */
public class Cart extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Object fields start as null and cartNumber as 0 until a setter or the persistence layer
	 * fills them.
	 */
	private Plant plant;
	private int cartNumber;
	private CartType cartType;
	private Status status;
	private Timestamp lastUsedTimeStamp;
	private Workstation lastWorkstation;
	private SterilizationRun sterilizationRun;
	private CleanroomBatch cleanroomBatch;
	private CartUniqueID cartUniqueID;

	public Cart() {
		super();
	}

	/**
	 * Hands the id to the persistent base, for a cart whose record is already known. The
	 * no-argument constructor leaves the id to the base default.
	 */
	public Cart(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getCartNumber() {
		return cartNumber;
	}

	public void setCartNumber(int cartNumber) {
		this.cartNumber = cartNumber;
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

	public Timestamp getLastUsedTimeStamp() {
		return lastUsedTimeStamp;
	}

	/**
	 * Keeps the caller's own Timestamp instance, and Timestamp is mutable, so changing that
	 * instance later also changes this cart's value.
	 */
	public void setLastUsedTimeStamp(Timestamp lastUsedTimeStamp) {
		this.lastUsedTimeStamp = lastUsedTimeStamp;
	}

	public Workstation getLastWorkstation() {
		return lastWorkstation;
	}

	public void setLastWorkstation(Workstation lastWorkstation) {
		this.lastWorkstation = lastWorkstation;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public CartUniqueID getCartUniqueID() {
		return cartUniqueID;
	}

	public void setCartUniqueID(CartUniqueID cartUniqueID) {
		this.cartUniqueID = cartUniqueID;
	}
}
