/*
 * Holds one product's catalogue data as a mutable bean on top of PersistentObjectDesc, which
 * supplies the id and the descriptions that the three-argument constructor and setDescription pass
 * to addDescription. Most members are plain field accessors with no checks. The ones with logic
 * manage child lists: addProductSize and addLongDescription create their list on first use, and
 * the initCollections constructor creates three lists up front. addLongDescription keeps at most
 * one long description per language id, and getLongDescription finds one by that id. Getters
 * return the held lists and buffers themselves, so changing them changes the product.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.DescriptionObject;
import obvatia.bl.MyUniformAssistantImage;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.ProductSortGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.ors.TreatmentCheckScheme;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Product (article) of the catalogue: the rented, sold or washed item with its group, sizes, finishing methods, turnover groups and handling settings.
 */
public class Product extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * Read and written through getABCCode/setABCCode; null until set.
	 */
	private String abcCode;
	/**
	 * Starts false on a new instance; the per-plant active flag lives in PlantProductSettings and
	 * nothing here combines the two.
	 */
	private boolean active;
	/**
	 * Ten TurnoverGroup references are held here (advance, corrections, loan, loss, rentNotRet,
	 * rent, replacement, sales, washCOG, wash); each is set on its own and any may be null.
	 */
	private TurnoverGroup advanceTurnoverGroup;
	private ArrayList<DialogFlexFields> allDialogFlexFields;
	private ArrayList<DescriptionObject> allLongDescriptions;
	/**
	 * Raw list whose element type is not declared here; null until set, and not created by the
	 * initCollections constructor.
	 */
	private ArrayList allModificationGroups;
	/**
	 * Raw list, null until set even when the product is built with initCollections.
	 */
	private ArrayList allPackContents;
	private ArrayList<ProductCatalogue> allProductCatalog;
	/**
	 * Raw list created empty by the initCollections constructor and otherwise null; it has no add
	 * method, so callers must check for null before adding.
	 */
	private ArrayList allProductFinishingMethods;
	/**
	 * Raw list: addProductSize puts ProductSize objects in it, but setAllProductSizes accepts a
	 * list of any element type.
	 */
	private ArrayList allProductSizes;
	private ArrayList<ProductWashingProcess> allProductWashingProcesses;
	/**
	 * An int rather than a boolean; its values are defined outside this class and it starts at 0.
	 */
	private int allowPreWash;
	private boolean alternativeSizeReservation;
	private double autoReplacement;
	private boolean benchmarkRelevant;
	private boolean chargeLossForPool;
	private boolean cleanRoomBatchPairScan;
	/**
	 * Set by the three-argument constructor, otherwise null until setCode; nothing here checks
	 * that it is unique or non-empty.
	 */
	private String code;
	private Color color;
	private int confirmProductOnPda;
	private TurnoverGroup correctionsTurnoverGroup;
	private boolean customGarmentCharge;
	private QualityGrade defaultMountingGrade;
	private ProvisionGroup defaultProvisionGroup;
	private QualityGrade defaultQualityGrade;
	private ResidualValueScheme defaultResidualValueScheme;
	private QualityGrade defaultSalesGrade;
	private StockRoom defaultStockroom;
	/**
	 * Three independent int settings, suffixed RSC, RSCMO and RSCSN, each starting at 0 and set
	 * through its own accessor.
	 */
	private int deliverFromOnPickListRSC;
	private int deliverFromOnPickListRSCMO;
	private int deliverFromOnPickListRSCSN;
	private boolean directDeliveryToBillRelationship;
	/**
	 * Held as a number, so any leading zeros of a printed code are lost; 0 when unset, read
	 * through getEANNumber.
	 */
	private long eanNumber;
	private EmblemProduct emblemProduct;
	private int exchangeMethod;
	private Timestamp exportDate;
	private boolean extraBag;
	/**
	 * Three independent Fabric slots; any may be null, and nothing requires fabric2 or fabric3 to
	 * be empty when fabric is.
	 */
	private Fabric fabric;
	private Fabric fabric2;
	private Fabric fabric3;
	private FinishingCode finishingCode;
	private boolean fixedStockRoom;
	/**
	 * Spelled fulFillmentGroup here but fulfillmentGroup on PlantProductSettings, where it is a
	 * nullable Integer.
	 */
	private int fulFillmentGroup;
	private boolean garmentSet;
	private Image image;
	private Intrastat intrastat;
	private int invoiceColumn;
	/**
	 * Kept alongside code with no link between them; changing one does not touch the other.
	 */
	private String legacyProductCode;
	private TurnoverGroup loanTurnoverGroup;
	private TurnoverGroup lossTurnoverGroup;
	private boolean lotNumberRequired;
	private int materialMaintenanceProtection;
	/**
	 * An int here, a nullable Integer on PlantProductSettings and a primitive long on
	 * PlantProductSizeSettings.
	 */
	private int maxCartQty;
	/**
	 * maxQtyToDeliver and minQtyToDeliver are set separately, and nothing checks that the minimum
	 * is not above the maximum.
	 */
	private int maxQtyToDeliver;
	private int maxWashes;
	private int maximumNumberOfRepairs;
	private int minApprovalQty;
	private int minQtyToDeliver;
	private double minimumTurnAround;
	private MISProduct misProduct;
	private boolean model;
	private boolean mountingProduct;
	private MRPCode mrpCode;
	/** The product's picture; id -1 while none is attached (the store of a product reads the id). */
	private MyUniformAssistantImage myUniformAssistantImage = new MyUniformAssistantImage(-1);
	/**
	 * An Integer, so it may be null unlike the other counts of this class, which start at 0.
	 */
	private Integer noOfWashesNoCheckPoint;
	private boolean occupancyRelated;
	private int optimaFactor;
	private int orPackContentsAllowed;
	private boolean pack;
	private int packType;
	private double packVolumeUnits;
	/**
	 * A short, so values above 32767 must be cast by the caller and wrap; PlantProductSizeSettings
	 * keeps the per-plant amount as a Long.
	 */
	private short packingAmount;
	private int packingGroup;
	private int packingProductType;
	private int packingSequence;
	/**
	 * setParentProduct stores any Product, this one included, so code that follows the parent
	 * chain has to stop loops itself.
	 */
	private Product parentProduct;
	private int percentageFirstDelivery;
	/**
	 * Typed list of per-plant settings, null until set; neither constructor creates it.
	 */
	private ArrayList<PlantProductSettings> plantsProductSetting;
	/**
	 * Seven separate ProductInfo slots, each set on its own; the same ProductInfo object may be
	 * placed in several of them.
	 */
	private ProductInfo prodInfoCertificates;
	private ProductInfo prodInfoInternalMeasurementTable;
	private ProductInfo prodInfoMiscellaneous;
	private ProductInfo prodInfoProductDataSheetExtern;
	private ProductInfo prodInfoProductDataSheetIntern;
	private ProductInfo prodInfoTechnicalSketches;
	private boolean productDefined;
	private ProductDetailMicross productDetailMicross;
	private ProductGroup productGroup;
	private ProductInfo productInfo;
	private ProductORPack productORPack;
	private ProductRanking productRanking;
	private ProductSortGroup productSortGroup;
	private int putUpType;
	private boolean recordPassiveStock;
	private RegistrationUnit registrationUnit;
	/**
	 * StringBuffer is mutable, and getRemark returns this same buffer, so appending to it changes
	 * the product's remark; remarkForWeb behaves the same way.
	 */
	private StringBuffer remark;
	private StringBuffer remarkForWeb;
	private TurnoverGroup rentNotRetTurnoverGroup;
	private TurnoverGroup rentTurnoverGroup;
	private TurnoverGroup replacementTurnoverGroup;
	private boolean salesOnly;
	private TurnoverGroup salesTurnoverGroup;
	/**
	 * A plain string kept apart from the descriptions held by PersistentObjectDesc and from the
	 * long descriptions list.
	 */
	private String shortDescription;
	private boolean showOnDisMountingOrder;
	private boolean showOnMountingOrder;
	private boolean showOnPickListRsc;
	private boolean sizeBreakDown;
	private SizeType sizeType;
	private int soilCountMethod;
	private String sortAddress;
	private boolean specialSize;
	private double squareMeters;
	private boolean storeActiveStockLocation;
	private Supplier supplier;
	private TaxGroup taxGroup;
	/**
	 * Raw list held beside the single taxGroup; nothing keeps the two in step.
	 */
	private ArrayList taxGroups;
	private double theoreticalWeight;
	private double totalPackWeight;
	private TreatmentCheckScheme treatmentCheckScheme;
	private int typeOfMerchandise;
	private int uhfTagged;
	private boolean uniquePoolItem;
	private boolean useGradeCategoryDefect;
	/**
	 * A float while packVolumeUnits is a double, so moving a value between them can lose
	 * precision.
	 */
	private float volumeUnits;
	private TurnoverGroup washCOGTurnoverGroup;
	private TurnoverGroup washTurnoverGroup;
	/**
	 * The single washing process is held apart from allProductWashingProcesses; neither is derived
	 * from the other.
	 */
	private WashingProcess washingProcess;
	private WeighingCategory weighingCategory;

	/**
	 * Every child list starts null, and only the picture field starts filled, with its id -1
	 * placeholder.
	 */
	public Product() {
		super();
	}

	public Product(long id) {
		super(id);
	}

	/**
	 * Light object with its code and one description, as read by list queries.
	 */
	public Product(long id, String code, DescriptionObject description) {
		super(id);
		this.code = code;
		// The description goes through the superclass's addDescription, the same path
		// setDescription uses.
		addDescription(description);
	}

	/**
	 * With initCollections set, the child lists (sizes, finishing methods, long descriptions)
	 * start empty instead of null, so children can be added right away.
	 */
	public Product(long id, boolean initCollections) {
		super(id);
		// Every other child list, such as pack contents, modification groups and plant settings,
		// stays null even with initCollections set.
		if (initCollections) {
			allProductSizes = new ArrayList();
			allProductFinishingMethods = new ArrayList();
			allLongDescriptions = new ArrayList<DescriptionObject>();
		}
	}

	@Override
	public Product makeCopy() {
		// Narrows the return type so callers get a Product without a cast; the copy itself is made
		// by the superclass, and the cast fails with ClassCastException if that copy were of
		// another class.
		return (Product) super.makeCopy();
	}

	/**
	 * Adds a size to the sizes of this product.
	 */
	public void addProductSize(ProductSize productSize) {
		// Lazy creation lets this work after the no-argument constructor, where the list is null.
		if (allProductSizes == null) {
			allProductSizes = new ArrayList();
		}
		// No duplicate or null check: adding the same size twice leaves it in the list twice.
		allProductSizes.add(productSize);
	}

	/**
	 * Adds a long description; an existing long description in the same language is replaced.
	 */
	public void addLongDescription(DescriptionObject description) {
		// Ignoring null means this method never puts a null entry into the list.
		if (description == null) {
			return;
		}
		if (allLongDescriptions == null) {
			allLongDescriptions = new ArrayList<DescriptionObject>();
		}
		// A linear scan by language: with [EN, FR] stored, adding a new EN replaces index 0 and
		// the size stays 2, while adding DE appends and the size becomes 3.
		for (int i = 0; i < allLongDescriptions.size(); i++) {
			DescriptionObject existing = allLongDescriptions.get(i);
			// The null check skips null entries that a list passed to setAllLongDescriptions may
			// hold.
			if (existing != null && sameLanguage(existing, description)) {
				// Replacing in place keeps the entry's position in the list.
				allLongDescriptions.set(i, description);
				return;
			}
		}
		allLongDescriptions.add(description);
	}

	/**
	 * Long description in the given language, or null when there is none.
	 */
	public DescriptionObject getLongDescription(obvatia.bl.customer.Language language) {
		// Null when no long description was ever added or set.
		if (allLongDescriptions == null) {
			return null;
		}
		for (DescriptionObject description : allLongDescriptions) {
			// Requires both languages to be present, so a null argument always yields null and an
			// entry stored without a language is not found here, only through
			// getAllLongDescriptions.
			if (description != null && description.getLanguage() != null && language != null
					&& description.getLanguage().getID() == language.getID()) {
				return description;
			}
		}
		return null;
	}

	private static boolean sameLanguage(DescriptionObject first, DescriptionObject second) {
		// Two missing languages count as the same language, so addLongDescription keeps only one
		// long description without a language.
		if (first.getLanguage() == null || second.getLanguage() == null) {
			return first.getLanguage() == second.getLanguage();
		}
		// Compares language ids, not object identity, so two different Language instances with the
		// same id match.
		return first.getLanguage().getID() == second.getLanguage().getID();
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public ProductGroup getProductGroup() {
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup) {
		this.productGroup = productGroup;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public int getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise) {
		this.typeOfMerchandise = typeOfMerchandise;
	}

	/**
	 * Returns the held list itself, or null while none was set.
	 */
	public ArrayList getAllPackContents() {
		return allPackContents;
	}

	public void setAllPackContents(ArrayList allPackContents) {
		this.allPackContents = allPackContents;
	}

	public Product getParentProduct() {
		return parentProduct;
	}

	public void setParentProduct(Product parentProduct) {
		this.parentProduct = parentProduct;
	}

	public int getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}

	public short getPackingAmount() {
		return packingAmount;
	}

	/**
	 * Example: a caller with 40000 must cast, and (short) 40000 stores -25536.
	 */
	public void setPackingAmount(short packingAmount) {
		this.packingAmount = packingAmount;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isGarmentSet() {
		return garmentSet;
	}

	public void setGarmentSet(boolean garmentSet) {
		this.garmentSet = garmentSet;
	}

	public boolean isPack() {
		return pack;
	}

	public void setPack(boolean pack) {
		this.pack = pack;
	}

	public boolean isModel() {
		return model;
	}

	public void setModel(boolean model) {
		this.model = model;
	}

	public boolean isOccupancyRelated() {
		return occupancyRelated;
	}

	public void setOccupancyRelated(boolean occupancyRelated) {
		this.occupancyRelated = occupancyRelated;
	}

	public boolean isSpecialSize() {
		return specialSize;
	}

	public void setSpecialSize(boolean specialSize) {
		this.specialSize = specialSize;
	}

	public float getVolumeUnits() {
		return volumeUnits;
	}

	public void setVolumeUnits(float volumeUnits) {
		this.volumeUnits = volumeUnits;
	}

	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public boolean isRecordPassiveStock() {
		return recordPassiveStock;
	}

	public void setRecordPassiveStock(boolean recordPassiveStock) {
		this.recordPassiveStock = recordPassiveStock;
	}

	public boolean isUniquePoolItem() {
		return uniquePoolItem;
	}

	public void setUniquePoolItem(boolean uniquePoolItem) {
		this.uniquePoolItem = uniquePoolItem;
	}

	public int getExchangeMethod() {
		return exchangeMethod;
	}

	public void setExchangeMethod(int exchangeMethod) {
		this.exchangeMethod = exchangeMethod;
	}

	public int getFulFillmentGroup() {
		return fulFillmentGroup;
	}

	public void setFulFillmentGroup(int fulFillmentGroup) {
		this.fulFillmentGroup = fulFillmentGroup;
	}

	public boolean isStoreActiveStockLocation() {
		return storeActiveStockLocation;
	}

	public void setStoreActiveStockLocation(boolean storeActiveStockLocation) {
		this.storeActiveStockLocation = storeActiveStockLocation;
	}

	public boolean isBenchmarkRelevant() {
		return benchmarkRelevant;
	}

	public void setBenchmarkRelevant(boolean benchmarkRelevant) {
		this.benchmarkRelevant = benchmarkRelevant;
	}

	public int getOptimaFactor() {
		return optimaFactor;
	}

	public void setOptimaFactor(int optimaFactor) {
		this.optimaFactor = optimaFactor;
	}

	public String getABCCode() {
		return abcCode;
	}

	public void setABCCode(String abcCode) {
		this.abcCode = abcCode;
	}

	/**
	 * Null unless the product was built with initCollections or addProductSize has run; otherwise
	 * it is the live list.
	 */
	public ArrayList getAllProductSizes() {
		return allProductSizes;
	}

	/**
	 * The given list is held, not copied, so a later addProductSize also appends to the caller's
	 * list.
	 */
	public void setAllProductSizes(ArrayList allProductSizes) {
		this.allProductSizes = allProductSizes;
	}

	public ArrayList getAllProductFinishingMethods() {
		return allProductFinishingMethods;
	}

	public void setAllProductFinishingMethods(ArrayList allProductFinishingMethods) {
		this.allProductFinishingMethods = allProductFinishingMethods;
	}

	public EmblemProduct getEmblemProduct() {
		return emblemProduct;
	}

	public void setEmblemProduct(EmblemProduct emblemProduct) {
		this.emblemProduct = emblemProduct;
	}

	public long getEANNumber() {
		return eanNumber;
	}

	/**
	 * Unset products report 0 here.
	 */
	public void setEANNumber(long eanNumber) {
		this.eanNumber = eanNumber;
	}

	public Timestamp getExportDate() {
		return exportDate;
	}

	public void setExportDate(Timestamp exportDate) {
		this.exportDate = exportDate;
	}

	public RegistrationUnit getRegistrationUnit() {
		return registrationUnit;
	}

	public void setRegistrationUnit(RegistrationUnit registrationUnit) {
		this.registrationUnit = registrationUnit;
	}

	public ArrayList getAllModificationGroups() {
		return allModificationGroups;
	}

	public void setAllModificationGroups(ArrayList allModificationGroups) {
		this.allModificationGroups = allModificationGroups;
	}

	public TurnoverGroup getWashTurnoverGroup() {
		return washTurnoverGroup;
	}

	public void setWashTurnoverGroup(TurnoverGroup washTurnoverGroup) {
		this.washTurnoverGroup = washTurnoverGroup;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public String getLegacyProductCode() {
		return legacyProductCode;
	}

	public void setLegacyProductCode(String legacyProductCode) {
		this.legacyProductCode = legacyProductCode;
	}

	public int getPutUpType() {
		return putUpType;
	}

	public void setPutUpType(int putUpType) {
		this.putUpType = putUpType;
	}

	public int getPackingGroup() {
		return packingGroup;
	}

	public void setPackingGroup(int packingGroup) {
		this.packingGroup = packingGroup;
	}

	public int getPackingProductType() {
		return packingProductType;
	}

	public void setPackingProductType(int packingProductType) {
		this.packingProductType = packingProductType;
	}

	public int getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(int maxCartQty) {
		this.maxCartQty = maxCartQty;
	}

	public int getDeliverFromOnPickListRSCMO() {
		return deliverFromOnPickListRSCMO;
	}

	public void setDeliverFromOnPickListRSCMO(int deliverFromOnPickListRSCMO) {
		this.deliverFromOnPickListRSCMO = deliverFromOnPickListRSCMO;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public QualityGrade getDefaultSalesGrade() {
		return defaultSalesGrade;
	}

	public void setDefaultSalesGrade(QualityGrade defaultSalesGrade) {
		this.defaultSalesGrade = defaultSalesGrade;
	}

	public double getMinimumTurnAround() {
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(double minimumTurnAround) {
		this.minimumTurnAround = minimumTurnAround;
	}

	public int getSoilCountMethod() {
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod) {
		this.soilCountMethod = soilCountMethod;
	}

	public double getAutoReplacement() {
		return autoReplacement;
	}

	public void setAutoReplacement(double autoReplacement) {
		this.autoReplacement = autoReplacement;
	}

	/**
	 * Description without language, as read by queries that select the description in the
	 * session language; kept in the description list and returned by getStrDescription().
	 */
	public void setDescription(String description) {
		// Each call hands a new DescriptionObject to addDescription.
		addDescription(new DescriptionObject('X', null, description));
	}

	public Fabric getFabric() {
		return fabric;
	}

	public void setFabric(Fabric fabric) {
		this.fabric = fabric;
	}

	public SizeType getSizeType() {
		return sizeType;
	}

	public void setSizeType(SizeType sizeType) {
		this.sizeType = sizeType;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme() {
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme) {
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	public StockRoom getDefaultStockroom() {
		return defaultStockroom;
	}

	public void setDefaultStockroom(StockRoom defaultStockroom) {
		this.defaultStockroom = defaultStockroom;
	}

	public boolean isFixedStockRoom() {
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom) {
		this.fixedStockRoom = fixedStockRoom;
	}

	public boolean isCleanRoomBatchPairScan() {
		return cleanRoomBatchPairScan;
	}

	public void setCleanRoomBatchPairScan(boolean cleanRoomBatchPairScan) {
		this.cleanRoomBatchPairScan = cleanRoomBatchPairScan;
	}

	public int getInvoiceColumn() {
		return invoiceColumn;
	}

	public void setInvoiceColumn(int invoiceColumn) {
		this.invoiceColumn = invoiceColumn;
	}

	public TurnoverGroup getRentTurnoverGroup() {
		return rentTurnoverGroup;
	}

	public void setRentTurnoverGroup(TurnoverGroup rentTurnoverGroup) {
		this.rentTurnoverGroup = rentTurnoverGroup;
	}

	public TurnoverGroup getReplacementTurnoverGroup() {
		return replacementTurnoverGroup;
	}

	public void setReplacementTurnoverGroup(TurnoverGroup replacementTurnoverGroup) {
		this.replacementTurnoverGroup = replacementTurnoverGroup;
	}

	public TurnoverGroup getSalesTurnoverGroup() {
		return salesTurnoverGroup;
	}

	public void setSalesTurnoverGroup(TurnoverGroup salesTurnoverGroup) {
		this.salesTurnoverGroup = salesTurnoverGroup;
	}

	public int getMaxWashes() {
		return maxWashes;
	}

	public void setMaxWashes(int maxWashes) {
		this.maxWashes = maxWashes;
	}

	public FinishingCode getFinishingCode() {
		return finishingCode;
	}

	public void setFinishingCode(FinishingCode finishingCode) {
		this.finishingCode = finishingCode;
	}

	public MISProduct getMISProduct() {
		return misProduct;
	}

	public void setMISProduct(MISProduct misProduct) {
		this.misProduct = misProduct;
	}

	public Intrastat getIntrastat() {
		return intrastat;
	}

	public void setIntrastat(Intrastat intrastat) {
		this.intrastat = intrastat;
	}

	public TurnoverGroup getLossTurnoverGroup() {
		return lossTurnoverGroup;
	}

	public void setLossTurnoverGroup(TurnoverGroup lossTurnoverGroup) {
		this.lossTurnoverGroup = lossTurnoverGroup;
	}

	public TurnoverGroup getAdvanceTurnoverGroup() {
		return advanceTurnoverGroup;
	}

	public void setAdvanceTurnoverGroup(TurnoverGroup advanceTurnoverGroup) {
		this.advanceTurnoverGroup = advanceTurnoverGroup;
	}

	public TurnoverGroup getCorrectionsTurnoverGroup() {
		return correctionsTurnoverGroup;
	}

	public void setCorrectionsTurnoverGroup(TurnoverGroup correctionsTurnoverGroup) {
		this.correctionsTurnoverGroup = correctionsTurnoverGroup;
	}

	public ResidualValueScheme getDefaultResidualValueScheme() {
		return defaultResidualValueScheme;
	}

	public void setDefaultResidualValueScheme(ResidualValueScheme defaultResidualValueScheme) {
		this.defaultResidualValueScheme = defaultResidualValueScheme;
	}

	public ProvisionGroup getDefaultProvisionGroup() {
		return defaultProvisionGroup;
	}

	public void setDefaultProvisionGroup(ProvisionGroup defaultProvisionGroup) {
		this.defaultProvisionGroup = defaultProvisionGroup;
	}

	public double getSquareMeters() {
		return squareMeters;
	}

	public void setSquareMeters(double squareMeters) {
		this.squareMeters = squareMeters;
	}

	public TurnoverGroup getWashCOGTurnoverGroup() {
		return washCOGTurnoverGroup;
	}

	public void setWashCOGTurnoverGroup(TurnoverGroup washCOGTurnoverGroup) {
		this.washCOGTurnoverGroup = washCOGTurnoverGroup;
	}

	public boolean isMountingProduct() {
		return mountingProduct;
	}

	public void setMountingProduct(boolean mountingProduct) {
		this.mountingProduct = mountingProduct;
	}

	public boolean isShowOnMountingOrder() {
		return showOnMountingOrder;
	}

	public void setShowOnMountingOrder(boolean showOnMountingOrder) {
		this.showOnMountingOrder = showOnMountingOrder;
	}

	public boolean isShowOnDisMountingOrder() {
		return showOnDisMountingOrder;
	}

	public void setShowOnDisMountingOrder(boolean showOnDisMountingOrder) {
		this.showOnDisMountingOrder = showOnDisMountingOrder;
	}

	public boolean isShowOnPickListRsc() {
		return showOnPickListRsc;
	}

	public void setShowOnPickListRsc(boolean showOnPickListRsc) {
		this.showOnPickListRsc = showOnPickListRsc;
	}

	public boolean isUseGradeCategoryDefect() {
		return useGradeCategoryDefect;
	}

	public void setUseGradeCategoryDefect(boolean useGradeCategoryDefect) {
		this.useGradeCategoryDefect = useGradeCategoryDefect;
	}

	public QualityGrade getDefaultQualityGrade() {
		return defaultQualityGrade;
	}

	public void setDefaultQualityGrade(QualityGrade defaultQualityGrade) {
		this.defaultQualityGrade = defaultQualityGrade;
	}

	public int getPercentageFirstDelivery() {
		return percentageFirstDelivery;
	}

	public void setPercentageFirstDelivery(int percentageFirstDelivery) {
		this.percentageFirstDelivery = percentageFirstDelivery;
	}

	public QualityGrade getDefaultMountingGrade() {
		return defaultMountingGrade;
	}

	public void setDefaultMountingGrade(QualityGrade defaultMountingGrade) {
		this.defaultMountingGrade = defaultMountingGrade;
	}

	public int getDeliverFromOnPickListRSC() {
		return deliverFromOnPickListRSC;
	}

	public void setDeliverFromOnPickListRSC(int deliverFromOnPickListRSC) {
		this.deliverFromOnPickListRSC = deliverFromOnPickListRSC;
	}

	public boolean isAlternativeSizeReservation() {
		return alternativeSizeReservation;
	}

	public void setAlternativeSizeReservation(boolean alternativeSizeReservation) {
		this.alternativeSizeReservation = alternativeSizeReservation;
	}

	public int getDeliverFromOnPickListRSCSN() {
		return deliverFromOnPickListRSCSN;
	}

	public void setDeliverFromOnPickListRSCSN(int deliverFromOnPickListRSCSN) {
		this.deliverFromOnPickListRSCSN = deliverFromOnPickListRSCSN;
	}

	public boolean isLotNumberRequired() {
		return lotNumberRequired;
	}

	public void setLotNumberRequired(boolean lotNumberRequired) {
		this.lotNumberRequired = lotNumberRequired;
	}

	public int getOrPackContentsAllowed() {
		return orPackContentsAllowed;
	}

	public void setOrPackContentsAllowed(int orPackContentsAllowed) {
		this.orPackContentsAllowed = orPackContentsAllowed;
	}

	public int getPackType() {
		return packType;
	}

	public void setPackType(int packType) {
		this.packType = packType;
	}

	/**
	 * Returns the live buffer; null until setRemark is called.
	 */
	public StringBuffer getRemark() {
		return remark;
	}

	public void setRemark(StringBuffer remark) {
		this.remark = remark;
	}

	public StringBuffer getRemarkForWeb() {
		return remarkForWeb;
	}

	public void setRemarkForWeb(StringBuffer remarkForWeb) {
		this.remarkForWeb = remarkForWeb;
	}

	public ProductRanking getProductRanking() {
		return productRanking;
	}

	public void setProductRanking(ProductRanking productRanking) {
		this.productRanking = productRanking;
	}

	public int getMinQtyToDeliver() {
		return minQtyToDeliver;
	}

	public void setMinQtyToDeliver(int minQtyToDeliver) {
		this.minQtyToDeliver = minQtyToDeliver;
	}

	public int getMaxQtyToDeliver() {
		return maxQtyToDeliver;
	}

	public void setMaxQtyToDeliver(int maxQtyToDeliver) {
		this.maxQtyToDeliver = maxQtyToDeliver;
	}

	public MRPCode getMrpCode() {
		return mrpCode;
	}

	public void setMrpCode(MRPCode mrpCode) {
		this.mrpCode = mrpCode;
	}

	public ProductSortGroup getProductSortGroup() {
		return productSortGroup;
	}

	public void setProductSortGroup(ProductSortGroup productSortGroup) {
		this.productSortGroup = productSortGroup;
	}

	public TurnoverGroup getLoanTurnoverGroup() {
		return loanTurnoverGroup;
	}

	public void setLoanTurnoverGroup(TurnoverGroup loanTurnoverGroup) {
		this.loanTurnoverGroup = loanTurnoverGroup;
	}

	public boolean isExtraBag() {
		return extraBag;
	}

	public void setExtraBag(boolean extraBag) {
		this.extraBag = extraBag;
	}

	public int getMinApprovalQty() {
		return minApprovalQty;
	}

	public void setMinApprovalQty(int minApprovalQty) {
		this.minApprovalQty = minApprovalQty;
	}

	public boolean isSizeBreakDown() {
		return sizeBreakDown;
	}

	public void setSizeBreakDown(boolean sizeBreakDown) {
		this.sizeBreakDown = sizeBreakDown;
	}

	/**
	 * May return null; unboxing it straight into an int throws NullPointerException.
	 */
	public Integer getNoOfWashesNoCheckPoint() {
		return noOfWashesNoCheckPoint;
	}

	public void setNoOfWashesNoCheckPoint(Integer noOfWashesNoCheckPoint) {
		this.noOfWashesNoCheckPoint = noOfWashesNoCheckPoint;
	}

	public boolean isChargeLossForPool() {
		return chargeLossForPool;
	}

	public void setChargeLossForPool(boolean chargeLossForPool) {
		this.chargeLossForPool = chargeLossForPool;
	}

	public int getConfirmProductOnPda() {
		return confirmProductOnPda;
	}

	public void setConfirmProductOnPda(int confirmProductOnPda) {
		this.confirmProductOnPda = confirmProductOnPda;
	}

	public double getTotalPackWeight() {
		return totalPackWeight;
	}

	public void setTotalPackWeight(double totalPackWeight) {
		this.totalPackWeight = totalPackWeight;
	}

	public double getPackVolumeUnits() {
		return packVolumeUnits;
	}

	public void setPackVolumeUnits(double packVolumeUnits) {
		this.packVolumeUnits = packVolumeUnits;
	}

	public int getAllowPreWash() {
		return allowPreWash;
	}

	public void setAllowPreWash(int allowPreWash) {
		this.allowPreWash = allowPreWash;
	}

	public TurnoverGroup getRentNotRetTurnoverGroup() {
		return rentNotRetTurnoverGroup;
	}

	public void setRentNotRetTurnoverGroup(TurnoverGroup rentNotRetTurnoverGroup) {
		this.rentNotRetTurnoverGroup = rentNotRetTurnoverGroup;
	}

	public int getMaximumNumberOfRepairs() {
		return maximumNumberOfRepairs;
	}

	public void setMaximumNumberOfRepairs(int maximumNumberOfRepairs) {
		this.maximumNumberOfRepairs = maximumNumberOfRepairs;
	}

	public int getMaterialMaintenanceProtection() {
		return materialMaintenanceProtection;
	}

	public void setMaterialMaintenanceProtection(int materialMaintenanceProtection) {
		this.materialMaintenanceProtection = materialMaintenanceProtection;
	}

	public boolean isCustomGarmentCharge() {
		return customGarmentCharge;
	}

	public void setCustomGarmentCharge(boolean customGarmentCharge) {
		this.customGarmentCharge = customGarmentCharge;
	}

	public boolean isDirectDeliveryToBillRelationship() {
		return directDeliveryToBillRelationship;
	}

	public void setDirectDeliveryToBillRelationship(boolean directDeliveryToBillRelationship) {
		this.directDeliveryToBillRelationship = directDeliveryToBillRelationship;
	}

	public Fabric getFabric2() {
		return fabric2;
	}

	public void setFabric2(Fabric fabric2) {
		this.fabric2 = fabric2;
	}

	public Fabric getFabric3() {
		return fabric3;
	}

	public void setFabric3(Fabric fabric3) {
		this.fabric3 = fabric3;
	}

	public int getUhfTagged() {
		return uhfTagged;
	}

	public void setUhfTagged(int uhfTagged) {
		this.uhfTagged = uhfTagged;
	}

	public boolean isSalesOnly() {
		return salesOnly;
	}

	public void setSalesOnly(boolean salesOnly) {
		this.salesOnly = salesOnly;
	}

	public ProductDetailMicross getProductDetailMicross() {
		return productDetailMicross;
	}

	public void setProductDetailMicross(ProductDetailMicross productDetailMicross) {
		this.productDetailMicross = productDetailMicross;
	}

	public ArrayList<ProductWashingProcess> getAllProductWashingProcesses() {
		return allProductWashingProcesses;
	}

	public void setAllProductWashingProcesses(ArrayList<ProductWashingProcess> allProductWashingProcesses) {
		this.allProductWashingProcesses = allProductWashingProcesses;
	}

	/**
	 * Raw list returned as held, or null when never set.
	 */
	public ArrayList getTaxGroups() {
		return taxGroups;
	}

	public void setTaxGroups(ArrayList taxGroups) {
		this.taxGroups = taxGroups;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public ProductORPack getProductORPack() {
		return productORPack;
	}

	public void setProductORPack(ProductORPack productORPack) {
		this.productORPack = productORPack;
	}

	/**
	 * Returns the held list of per-plant settings, or null when never set.
	 */
	public ArrayList<PlantProductSettings> getPlantsProductSetting() {
		return plantsProductSetting;
	}

	public void setPlantsProductSetting(ArrayList<PlantProductSettings> plantsProductSetting) {
		this.plantsProductSetting = plantsProductSetting;
	}

	public ArrayList<ProductCatalogue> getAllProductCatalog() {
		return allProductCatalog;
	}

	public void setAllProductCatalog(ArrayList<ProductCatalogue> allProductCatalog) {
		this.allProductCatalog = allProductCatalog;
	}

	public ProductInfo getProductInfo() {
		return productInfo;
	}

	public void setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
	}

	public ProductInfo getProdInfoCertificates() {
		return prodInfoCertificates;
	}

	public void setProdInfoCertificates(ProductInfo prodInfoCertificates) {
		this.prodInfoCertificates = prodInfoCertificates;
	}

	public ProductInfo getProdInfoInternalMeasurementTable() {
		return prodInfoInternalMeasurementTable;
	}

	public void setProdInfoInternalMeasurementTable(ProductInfo prodInfoInternalMeasurementTable) {
		this.prodInfoInternalMeasurementTable = prodInfoInternalMeasurementTable;
	}

	public ProductInfo getProdInfoMiscellaneous() {
		return prodInfoMiscellaneous;
	}

	public void setProdInfoMiscellaneous(ProductInfo prodInfoMiscellaneous) {
		this.prodInfoMiscellaneous = prodInfoMiscellaneous;
	}

	public ProductInfo getProdInfoProductDataSheetExtern() {
		return prodInfoProductDataSheetExtern;
	}

	public void setProdInfoProductDataSheetExtern(ProductInfo prodInfoProductDataSheetExtern) {
		this.prodInfoProductDataSheetExtern = prodInfoProductDataSheetExtern;
	}

	public ProductInfo getProdInfoProductDataSheetIntern() {
		return prodInfoProductDataSheetIntern;
	}

	public void setProdInfoProductDataSheetIntern(ProductInfo prodInfoProductDataSheetIntern) {
		this.prodInfoProductDataSheetIntern = prodInfoProductDataSheetIntern;
	}

	public ProductInfo getProdInfoTechnicalSketches() {
		return prodInfoTechnicalSketches;
	}

	public void setProdInfoTechnicalSketches(ProductInfo prodInfoTechnicalSketches) {
		this.prodInfoTechnicalSketches = prodInfoTechnicalSketches;
	}

	public ArrayList<DialogFlexFields> getAllDialogFlexFields() {
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields) {
		this.allDialogFlexFields = allDialogFlexFields;
	}

	public TaxGroup getTaxGroup() {
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup) {
		this.taxGroup = taxGroup;
	}

	public MyUniformAssistantImage getMyUniformAssistantImage() {
		return myUniformAssistantImage;
	}

	/**
	 * Accepts null, which drops the id -1 placeholder so later getMyUniformAssistantImage calls
	 * return null.
	 */
	public void setMyUniformAssistantImage(MyUniformAssistantImage myUniformAssistantImage) {
		this.myUniformAssistantImage = myUniformAssistantImage;
	}

	public boolean isProductDefined() {
		return productDefined;
	}

	public void setProductDefined(boolean productDefined) {
		this.productDefined = productDefined;
	}

	public ArrayList<DescriptionObject> getAllLongDescriptions() {
		return allLongDescriptions;
	}

	/**
	 * The raw parameter lands in a typed field, so every non-null element must be a
	 * DescriptionObject, or addLongDescription and getLongDescription throw ClassCastException
	 * when they read it; null is allowed, and addLongDescription then creates a new list.
	 */
	public void setAllLongDescriptions(ArrayList allLongDescriptions) {
		this.allLongDescriptions = allLongDescriptions;
	}
}
