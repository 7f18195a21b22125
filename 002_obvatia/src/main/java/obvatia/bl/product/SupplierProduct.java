/*
 * Describes a product as bought from one supplier, with ordering terms, a purchase price list and
 * a volume discount price list. The lists start null unless the constructor is asked to create
 * them or a setter supplies them. setFields fills the main columns in one call.
 * getVolumeDiscountPriceForQuantity scans the discount list to find the price that applies to a
 * quantity. actualPrice accepts either price type, because both implement IPOPrice.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.garment.IPOPrice;

import java.sql.Date;
import java.util.ArrayList;

/**
 * A product as bought from one supplier, with prices, volume discounts and ordering terms.
 */
public class SupplierProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean active;
	/**
	 * Can hold a SupplierProductPrice or a SupplierProdVolumeDiscountPrice, since both implement
	 * IPOPrice.
	 */
	private IPOPrice actualPrice;
	/**
	 * Raw list with no declared element type, so callers must cast what they read from it.
	 */
	private ArrayList allProductSizes;
	private ArrayList<SupplierProductPrice> allPurchasePrices;
	/**
	 * Stays null until it is set or created by the initCollections constructor; the quantity
	 * lookup returns null while it is null.
	 */
	private ArrayList<SupplierProdVolumeDiscountPrice> allVolumeDiscountPrices;
	private long boxQuantity;
	private long calculatedQty;
	private SupplierDelDays deliveryDay;
	private long minOrderQty;
	private int packing;
	private boolean preferedSupplier;
	private int prio;
	private String remark;
	private Date startDate;
	private Supplier supplier;
	private String supplierProductCode;
	private String supplierProductDescription;
	private String supplierSizeCode;
	private int transportchargepercentage;
	private TurnoverGroup turnoverGroup;
	private boolean unique;

	public SupplierProduct() {
		super();
	}

	public SupplierProduct(long id) {
		super(id);
	}

	/**
	 * With initCollections set, the price lists and sizes start empty instead of null.
	 */
	public SupplierProduct(long id, boolean initCollections) {
		super(id);
		// When initCollections is false, all three lists stay null, and callers must check for
		// null before adding to them.
		if (initCollections) {
			allPurchasePrices = new ArrayList<SupplierProductPrice>();
			allVolumeDiscountPrices = new ArrayList<SupplierProdVolumeDiscountPrice>();
			allProductSizes = new ArrayList();
		}
	}

	@Override
	public SupplierProduct makeCopy() {
		// Narrows the return type so callers need no cast. The cast succeeds only if the inherited
		// copy keeps the runtime class.
		return (SupplierProduct) super.makeCopy();
	}

	/**
	 * Fills the main columns in one call, in the column order of the supplier product query.
	 */
	public void setFields(String supplierProductCode, String supplierProductDescription, String supplierSizeCode,
			SupplierDelDays deliveryDay, long minOrderQty, long boxQuantity, boolean unique, boolean active, String remark,
			Supplier supplier, int packing, int transportchargepercentage) {
		// Start date, turnover group, priority, preferred flag, calculated quantity, actual price
		// and the lists are not parameters here, so they keep their current values.
		this.supplierProductCode = supplierProductCode;
		this.supplierSizeCode = supplierSizeCode;
		this.remark = remark;
		this.deliveryDay = deliveryDay;
		this.minOrderQty = minOrderQty;
		this.boxQuantity = boxQuantity;
		this.active = active;
		this.unique = unique;
		this.supplierProductDescription = supplierProductDescription;
		this.supplier = supplier;
		this.packing = packing;
		this.transportchargepercentage = transportchargepercentage;
	}

	/**
	 * Volume discount price that applies to the quantity: the price with the highest threshold
	 * quantity not above the given quantity. Inactive prices are skipped unless includeInactive
	 * is set. Returns null when no price applies.
	 */
	public IPOPrice getVolumeDiscountPriceForQuantity(double quantity, boolean includeInactive) {
		// A null list and an empty list both give null.
		if (allVolumeDiscountPrices == null) {
			return null;
		}
		// Best candidate so far. It stays null if no eligible price has a threshold at or below
		// the quantity.
		SupplierProdVolumeDiscountPrice found = null;
		for (SupplierProdVolumeDiscountPrice price : allVolumeDiscountPrices) {
			// Null entries are skipped, so they cannot stop the scan.
			if (price == null || (!includeInactive && !price.isActive())) {
				continue;
			}
			// The strict comparison keeps the first of several prices with equal thresholds.
			// Example: thresholds 10, 50 and 100 with quantity 60 pass through 10, then 50; 100 is
			// above 60, so the result is the price at 50. With quantity 5, none qualifies and the
			// result is null.
			if (price.getQuantity() <= quantity && (found == null || price.getQuantity() > found.getQuantity())) {
				found = price;
			}
		}
		// The result is the list element itself, so changes to it show in the list.
		return found;
	}

	public String getSupplierProductCode() {
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode) {
		this.supplierProductCode = supplierProductCode;
	}

	public String getSupplierSizeCode() {
		return supplierSizeCode;
	}

	public void setSupplierSizeCode(String supplierSizeCode) {
		this.supplierSizeCode = supplierSizeCode;
	}

	public IPOPrice getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(IPOPrice actualPrice) {
		this.actualPrice = actualPrice;
	}

	public long getMinOrderQty() {
		return minOrderQty;
	}

	public void setMinOrderQty(long minOrderQty) {
		this.minOrderQty = minOrderQty;
	}

	public long getBoxQuantity() {
		return boxQuantity;
	}

	public void setBoxQuantity(long boxQuantity) {
		this.boxQuantity = boxQuantity;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public int getPacking() {
		return packing;
	}

	public void setPacking(int packing) {
		this.packing = packing;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public SupplierDelDays getDeliveryDay() {
		return deliveryDay;
	}

	public void setDeliveryDay(SupplierDelDays deliveryDay) {
		this.deliveryDay = deliveryDay;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isPreferedSupplier() {
		return preferedSupplier;
	}

	public void setPreferedSupplier(boolean preferedSupplier) {
		this.preferedSupplier = preferedSupplier;
	}

	public String getSupplierProductDescription() {
		return supplierProductDescription;
	}

	public void setSupplierProductDescription(String supplierProductDescription) {
		this.supplierProductDescription = supplierProductDescription;
	}

	public int getTransportchargepercentage() {
		return transportchargepercentage;
	}

	public void setTransportchargepercentage(int transportchargepercentage) {
		this.transportchargepercentage = transportchargepercentage;
	}

	/**
	 * Returns the held list itself, not a copy, so changes made by the caller show in this object.
	 */
	public ArrayList getAllProductSizes() {
		return allProductSizes;
	}

	public void setAllProductSizes(ArrayList allProductSizes) {
		this.allProductSizes = allProductSizes;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public ArrayList<SupplierProductPrice> getAllPurchasePrices() {
		return allPurchasePrices;
	}

	public void setAllPurchasePrices(ArrayList<SupplierProductPrice> allPurchasePrices) {
		this.allPurchasePrices = allPurchasePrices;
	}

	public ArrayList<SupplierProdVolumeDiscountPrice> getAllVolumeDiscountPrices() {
		return allVolumeDiscountPrices;
	}

	/**
	 * Stores the caller's list as given; later lookups read whatever that list holds at the time
	 * of the call.
	 */
	public void setAllVolumeDiscountPrices(ArrayList<SupplierProdVolumeDiscountPrice> allVolumeDiscountPrices) {
		this.allVolumeDiscountPrices = allVolumeDiscountPrices;
	}

	public long getCalculatedQty() {
		return calculatedQty;
	}

	public void setCalculatedQty(long calculatedQty) {
		this.calculatedQty = calculatedQty;
	}

	public int getPrio() {
		return prio;
	}

	public void setPrio(int prio) {
		this.prio = prio;
	}
}
