/*
 * Groups the settings for mobile scanning of one plant, department or mobile device. It holds
 * flags for scanning bundles, containers and pool items, the short codes for delivery notes, order
 * forms and packing notes, and two lists. Every member is a plain field with a getter and a
 * setter, and no field depends on another.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;

import java.util.ArrayList;

/**
 * Pdasettings as loaded and stored by its persistence delegate.
 */
public class PDASettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The route day, delivery note, order form and packing note settings are shorts, not booleans,
	 * so they can hold more than two states. They read 0 until they are set.
	 */
	private short acceptOtherRouteDay;
	/**
	 * This list is a raw ArrayList, so its element type is not declared and callers must cast what
	 * they read from it.
	 */
	private ArrayList allContainerIDCodeRanges = new ArrayList();
	/**
	 * Both lists start empty, so a new object never returns null from these getters unless a
	 * setter is given null.
	 */
	private ArrayList<PlantDepartment> allPlantDepartments = new ArrayList<>();
	private boolean allowScanBundles;
	private boolean allowScanContainers;
	private short delNoteAddForCounting;
	private short delNotePrintAndProcessing;
	private boolean delNoteReqEmployeeNumber;
	private MobileDevice mobileDevice;
	private boolean outscanPoolItems;
	private Plant plant;
	/**
	 * The single department and the list of all departments are set on their own. Setting one does
	 * not change the other.
	 */
	private PlantDepartment plantDepartment;
	/**
	 * The container sticker, scanning and delivery note flags are primitive booleans, so they read
	 * false until they are set.
	 */
	private boolean printContainerSticker;
	private short printOrderForm;
	private short scanPackingNote;

	public PDASettings() {
		super();
	}

	public PDASettings(long id) {
		super(id);
	}

	public short getAcceptOtherRouteDay() {
		return acceptOtherRouteDay;
	}

	public void setAcceptOtherRouteDay(short acceptOtherRouteDay) {
		this.acceptOtherRouteDay = acceptOtherRouteDay;
	}

	/**
	 * The getter returns the live list and the setter keeps the caller's list, so elements added
	 * through either reference also change this object.
	 */
	public ArrayList getAllContainerIDCodeRanges() {
		return allContainerIDCodeRanges;
	}

	public void setAllContainerIDCodeRanges(ArrayList allContainerIDCodeRanges) {
		this.allContainerIDCodeRanges = allContainerIDCodeRanges;
	}

	public ArrayList<PlantDepartment> getAllPlantDepartments() {
		return allPlantDepartments;
	}

	public void setAllPlantDepartments(ArrayList<PlantDepartment> allPlantDepartments) {
		this.allPlantDepartments = allPlantDepartments;
	}

	public boolean isAllowScanBundles() {
		return allowScanBundles;
	}

	public void setAllowScanBundles(boolean allowScanBundles) {
		this.allowScanBundles = allowScanBundles;
	}

	public boolean isAllowScanContainers() {
		return allowScanContainers;
	}

	public void setAllowScanContainers(boolean allowScanContainers) {
		this.allowScanContainers = allowScanContainers;
	}

	public short getDelNoteAddForCounting() {
		return delNoteAddForCounting;
	}

	public void setDelNoteAddForCounting(short delNoteAddForCounting) {
		this.delNoteAddForCounting = delNoteAddForCounting;
	}

	public short getDelNotePrintAndProcessing() {
		return delNotePrintAndProcessing;
	}

	public void setDelNotePrintAndProcessing(short delNotePrintAndProcessing) {
		this.delNotePrintAndProcessing = delNotePrintAndProcessing;
	}

	public boolean isDelNoteReqEmployeeNumber() {
		return delNoteReqEmployeeNumber;
	}

	public void setDelNoteReqEmployeeNumber(boolean delNoteReqEmployeeNumber) {
		this.delNoteReqEmployeeNumber = delNoteReqEmployeeNumber;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public boolean isOutscanPoolItems() {
		return outscanPoolItems;
	}

	public void setOutscanPoolItems(boolean outscanPoolItems) {
		this.outscanPoolItems = outscanPoolItems;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public boolean isPrintContainerSticker() {
		return printContainerSticker;
	}

	public void setPrintContainerSticker(boolean printContainerSticker) {
		this.printContainerSticker = printContainerSticker;
	}

	public short getPrintOrderForm() {
		return printOrderForm;
	}

	public void setPrintOrderForm(short printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public short getScanPackingNote() {
		return scanPackingNote;
	}

	public void setScanPackingNote(short scanPackingNote) {
		this.scanPackingNote = scanPackingNote;
	}

}
