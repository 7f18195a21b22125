/*
 * Describes one stock room: code and name, the business unit that manages it, picking and
 * pick-list switches, a volume check, a supplier list, a delivery address, transit handling and
 * the back-order setting for availability. Every member is a direct accessor; the switches start
 * false, the ints 0, the references null and the supplier list empty. Nothing here links the
 * switches to each other, so for example createPickListPerArea may be true while every
 * registerPicking flag is false.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.plant.BusinessUnit;

/**
 * Stock room of the garment module, with the values its persistence delegate loads and stores.
 */
public class StockRoom extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Code and name are free text with no length or null check here.
	 */
	private String code;
	private String name;
	private boolean serviceEmblem;
	/**
	 * Held as a BusinessUnit object, null until setManagedByBU is called.
	 */
	private BusinessUnit managedByBU;
	private boolean fixedStockroom;
	private boolean volumeCheck;
	private boolean createPickListPerArea;
	/**
	 * Five picking switches, one per kind of request, each set on its own; setting one never
	 * changes another.
	 */
	private boolean registerPickingForWorkorder;
	private boolean registerPickingForSalesNote;
	private boolean registerPickingForGeneralPool;
	private boolean registerPickingForCustomerPool;
	private boolean registerPickingForStockDeliver;
	/**
	 * Raw list created empty; getAllSuppliers returns this same object and setAllSuppliers swaps
	 * the reference without copying.
	 */
	private ArrayList allSuppliers = new ArrayList();
	private Address deliveryAddress;
	/**
	 * An int rather than a boolean, so it can hold more than two values; its values are not
	 * interpreted here, and it is separate from transitLocation, which may be null whatever this
	 * holds.
	 */
	private int moveItemsIntoTransit;
	private StockRoomLocation transitLocation;
	/**
	 * Default false, set only through setUseGradecategoryDefect.
	 */
	private boolean useGradecategoryDefect;
	/**
	 * Another int setting, read back as stored; 0 until set.
	 */
	private int backOrdersInAvailableCalc;

	public StockRoom() {
		super();
	}

	public StockRoom(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isServiceEmblem() {
		return serviceEmblem;
	}

	public void setServiceEmblem(boolean serviceEmblem) {
		this.serviceEmblem = serviceEmblem;
	}

	public BusinessUnit getManagedByBU() {
		return managedByBU;
	}

	public void setManagedByBU(BusinessUnit managedByBU) {
		this.managedByBU = managedByBU;
	}

	public boolean isFixedStockroom() {
		return fixedStockroom;
	}

	public void setFixedStockroom(boolean fixedStockroom) {
		this.fixedStockroom = fixedStockroom;
	}

	public boolean isVolumeCheck() {
		return volumeCheck;
	}

	public void setVolumeCheck(boolean volumeCheck) {
		this.volumeCheck = volumeCheck;
	}

	public boolean isCreatePickListPerArea() {
		return createPickListPerArea;
	}

	public void setCreatePickListPerArea(boolean createPickListPerArea) {
		this.createPickListPerArea = createPickListPerArea;
	}

	public boolean isRegisterPickingForWorkorder() {
		return registerPickingForWorkorder;
	}

	public void setRegisterPickingForWorkorder(boolean registerPickingForWorkorder) {
		this.registerPickingForWorkorder = registerPickingForWorkorder;
	}

	public boolean isRegisterPickingForSalesNote() {
		return registerPickingForSalesNote;
	}

	public void setRegisterPickingForSalesNote(boolean registerPickingForSalesNote) {
		this.registerPickingForSalesNote = registerPickingForSalesNote;
	}

	public boolean isRegisterPickingForGeneralPool() {
		return registerPickingForGeneralPool;
	}

	public void setRegisterPickingForGeneralPool(boolean registerPickingForGeneralPool) {
		this.registerPickingForGeneralPool = registerPickingForGeneralPool;
	}

	public boolean isRegisterPickingForCustomerPool() {
		return registerPickingForCustomerPool;
	}

	public void setRegisterPickingForCustomerPool(boolean registerPickingForCustomerPool) {
		this.registerPickingForCustomerPool = registerPickingForCustomerPool;
	}

	public boolean isRegisterPickingForStockDeliver() {
		return registerPickingForStockDeliver;
	}

	public void setRegisterPickingForStockDeliver(boolean registerPickingForStockDeliver) {
		this.registerPickingForStockDeliver = registerPickingForStockDeliver;
	}

	public ArrayList getAllSuppliers() {
		return allSuppliers;
	}

	public void setAllSuppliers(ArrayList allSuppliers) {
		this.allSuppliers = allSuppliers;
	}

	public Address getDeliveryAddress() {
		return deliveryAddress;
	}

	/**
	 * Stores the Address reference as given, so getDeliveryAddress returns that same object, not a
	 * copy.
	 */
	public void setDeliveryAddress(Address deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public int getMoveItemsIntoTransit() {
		return moveItemsIntoTransit;
	}

	public void setMoveItemsIntoTransit(int moveItemsIntoTransit) {
		this.moveItemsIntoTransit = moveItemsIntoTransit;
	}

	public StockRoomLocation getTransitLocation() {
		return transitLocation;
	}

	public void setTransitLocation(StockRoomLocation transitLocation) {
		this.transitLocation = transitLocation;
	}

	public boolean isUseGradecategoryDefect() {
		return useGradecategoryDefect;
	}

	public void setUseGradecategoryDefect(boolean useGradecategoryDefect) {
		this.useGradecategoryDefect = useGradecategoryDefect;
	}

	public int getBackOrdersInAvailableCalc() {
		return backOrdersInAvailableCalc;
	}

	public void setBackOrdersInAvailableCalc(int backOrdersInAvailableCalc) {
		this.backOrdersInAvailableCalc = backOrdersInAvailableCalc;
	}

}
