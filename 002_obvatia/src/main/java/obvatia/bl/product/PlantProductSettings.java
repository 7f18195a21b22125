/*
 * Holds one product's settings for one plant, the per-plant record of the kind Product keeps in
 * its plantsProductSetting list. Many fields share a name with a Product field, but several
 * numeric ones are Integer here and can be null, while Product holds a plain int. Nothing in this
 * class reads the Product values or merges the two; every member is a plain accessor, and the
 * plant and product references are null until set.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.Plant;

/**
 * Settings of one product for one plant.
 */
public class PlantProductSettings extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * A new instance starts inactive (false) until setActive(true); this flag is independent of
	 * Product.active.
	 */
	private boolean active;
	private boolean allowRouteAssistantAdd;
	private boolean cleanRoomBatchPairScan;
	/**
	 * The char starts at its Java default until set; the values it takes are assigned outside this
	 * class.
	 */
	private char dbFlag;
	/**
	 * Named defaultStockroom and isFixedStockroom here but isFixedStockRoom on Product, so code
	 * that copies between the two by name must use each class's own spelling.
	 */
	private StockRoom defaultStockroom;
	/**
	 * Each Integer field below may be null, unlike the int fields of the same name on Product
	 * (maxCartQty, minApprovalQty, packingGroup, packingProductType, packingSequence); Product
	 * spells the fulfillment getter getFulFillmentGroup.
	 */
	private Integer fillPercentage;
	private boolean fixedStockroom;
	private Integer fulfillmentGroup;
	private Integer maxCartQty;
	private Integer minApprovalQty;
	private Integer packingGroup;
	private Integer packingProductType;
	private Integer packingSequence;
	private Plant plant;
	private Product product;
	/**
	 * A plain int here as on Product, so unlike the Integer fields it cannot be null and starts at
	 * 0.
	 */
	private int putUpType;
	private TreatmentCheckScheme treatmentCheckScheme;
	/**
	 * Same type as Product.washingProcess under a different name, getWashProcess here versus
	 * getWashingProcess there.
	 */
	private WashingProcess washProcess;

	public PlantProductSettings() {
		super();
	}

	public PlantProductSettings(long id) {
		super(id);
	}

	/**
	 * May return null; unboxing the result straight into an int throws NullPointerException, and
	 * the same holds for every Integer getter in this class.
	 */
	public Integer getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(Integer packingSequence) {
		this.packingSequence = packingSequence;
	}

	public Integer getFillPercentage() {
		return fillPercentage;
	}

	public void setFillPercentage(Integer fillPercentage) {
		this.fillPercentage = fillPercentage;
	}

	public Integer getMinApprovalQty() {
		return minApprovalQty;
	}

	public void setMinApprovalQty(Integer minApprovalQty) {
		this.minApprovalQty = minApprovalQty;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Integer getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(Integer maxCartQty) {
		this.maxCartQty = maxCartQty;
	}

	public Integer getFulfillmentGroup() {
		return fulfillmentGroup;
	}

	public void setFulfillmentGroup(Integer fulfillmentGroup) {
		this.fulfillmentGroup = fulfillmentGroup;
	}

	public int getPutUpType() {
		return putUpType;
	}

	public void setPutUpType(int putUpType) {
		this.putUpType = putUpType;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme() {
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme) {
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public WashingProcess getWashProcess() {
		return washProcess;
	}

	public void setWashProcess(WashingProcess washProcess) {
		this.washProcess = washProcess;
	}

	public boolean isFixedStockroom() {
		return fixedStockroom;
	}

	public void setFixedStockroom(boolean fixedStockroom) {
		this.fixedStockroom = fixedStockroom;
	}

	public boolean isAllowRouteAssistantAdd() {
		return allowRouteAssistantAdd;
	}

	public void setAllowRouteAssistantAdd(boolean allowRouteAssistantAdd) {
		this.allowRouteAssistantAdd = allowRouteAssistantAdd;
	}

	public Integer getPackingGroup() {
		return packingGroup;
	}

	public void setPackingGroup(Integer packingGroup) {
		this.packingGroup = packingGroup;
	}

	public Integer getPackingProductType() {
		return packingProductType;
	}

	public void setPackingProductType(Integer packingProductType) {
		this.packingProductType = packingProductType;
	}

	public boolean isCleanRoomBatchPairScan() {
		return cleanRoomBatchPairScan;
	}

	public void setCleanRoomBatchPairScan(boolean cleanRoomBatchPairScan) {
		this.cleanRoomBatchPairScan = cleanRoomBatchPairScan;
	}

	public StockRoom getDefaultStockroom() {
		return defaultStockroom;
	}

	public void setDefaultStockroom(StockRoom defaultStockroom) {
		this.defaultStockroom = defaultStockroom;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
