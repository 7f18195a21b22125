/*
 * Describes a product group as a persistent object with multilingual descriptions: a code and a
 * legacy code, an Activity, a TaxGroup, eight TurnoverGroup references, two PlantDepartment
 * references and a set of boolean flags. Besides the empty and ID constructors, a third
 * constructor builds a light object holding only its ID, its code and one description.
 * Descriptions are added through the parent's addDescription, either directly or through
 * setDescription, which wraps a plain string. Nothing here checks values or ties fields to each
 * other, so the setters accept any value, null included.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.PlantDepartment;

/**
 * Group of products sharing activity, tax group and turnover groups; its turnover groups are the defaults of new products.
 */
public class ProductGroup extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * active and defActive are separate flags with separate setters; setting one leaves the other
	 * unchanged.
	 */
	private boolean active;
	private Activity activity;
	private TurnoverGroup advanceTurnoverGroup;
	private String code;
	/**
	 * correctionShortages and correctionOverDeliveries are independent of defExcludeCorrShortages
	 * and defExcludeCorrOverDeliveries; no code here keeps a pair consistent.
	 */
	private boolean correctionOverDeliveries;
	private boolean correctionShortages;
	private TurnoverGroup correctionsTurnoverGroup;
	private boolean defActive;
	/**
	 * Each of these def flags is read and written only through its own getter and setter, and
	 * reads false until set.
	 */
	private boolean defExcludeCorrOverDeliveries;
	private boolean defExcludeCorrShortages;
	private boolean defLegacyCode;
	private boolean fixedStockroom;
	/**
	 * A plain string kept next to code; the defLegacyCode flag is not consulted by its getter or
	 * setter.
	 */
	private String legacyProductGroupCode;
	private TurnoverGroup lossTurnoverGroup;
	/**
	 * plantDepartment and soilReceivingPlantDepartment are set separately and may point to
	 * different departments or be null.
	 */
	private PlantDepartment plantDepartment;
	private TurnoverGroup rentTurnoverGroup;
	private TurnoverGroup replacementTurnoverGroup;
	private TurnoverGroup salesTurnoverGroup;
	private PlantDepartment soilReceivingPlantDepartment;
	private TaxGroup taxGroup;
	private TurnoverGroup washCOGTurnoverGroup;
	/**
	 * All turnover group references start null until set; a light object from the three-argument
	 * constructor never sets any of them.
	 */
	private TurnoverGroup washTurnoverGroup;

	public ProductGroup() {
		super();
	}

	public ProductGroup(long id) {
		super(id);
	}

	/**
	 * Light object with its code and one description, as read by list queries.
	 */
	public ProductGroup(long id, String code, DescriptionObject description) {
		// Only the ID, the code and the given description are filled; every other reference stays
		// null and every flag false, so getTaxGroup() on such an object, for instance, returns
		// null.
		super(id);
		this.code = code;
		// The description goes through the parent's addDescription, the same path setDescription
		// uses, so both forms end up in the one description list.
		addDescription(description);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public TurnoverGroup getRentTurnoverGroup() {
		return rentTurnoverGroup;
	}

	public void setRentTurnoverGroup(TurnoverGroup rentTurnoverGroup) {
		this.rentTurnoverGroup = rentTurnoverGroup;
	}

	public TurnoverGroup getWashTurnoverGroup() {
		return washTurnoverGroup;
	}

	public void setWashTurnoverGroup(TurnoverGroup washTurnoverGroup) {
		this.washTurnoverGroup = washTurnoverGroup;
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

	public PlantDepartment getSoilReceivingPlantDepartment() {
		return soilReceivingPlantDepartment;
	}

	public void setSoilReceivingPlantDepartment(PlantDepartment soilReceivingPlantDepartment) {
		this.soilReceivingPlantDepartment = soilReceivingPlantDepartment;
	}

	public boolean isCorrectionShortages() {
		return correctionShortages;
	}

	public void setCorrectionShortages(boolean correctionShortages) {
		this.correctionShortages = correctionShortages;
	}

	public String getLegacyProductGroupCode() {
		return legacyProductGroupCode;
	}

	public void setLegacyProductGroupCode(String legacyProductGroupCode) {
		this.legacyProductGroupCode = legacyProductGroupCode;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefActive() {
		return defActive;
	}

	public void setDefActive(boolean defActive) {
		this.defActive = defActive;
	}

	public TaxGroup getTaxGroup() {
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup) {
		this.taxGroup = taxGroup;
	}

	public TurnoverGroup getWashCOGTurnoverGroup() {
		return washCOGTurnoverGroup;
	}

	public void setWashCOGTurnoverGroup(TurnoverGroup washCOGTurnoverGroup) {
		this.washCOGTurnoverGroup = washCOGTurnoverGroup;
	}

	public boolean isDefExcludeCorrShortages() {
		return defExcludeCorrShortages;
	}

	public void setDefExcludeCorrShortages(boolean defExcludeCorrShortages) {
		this.defExcludeCorrShortages = defExcludeCorrShortages;
	}

	public boolean isDefExcludeCorrOverDeliveries() {
		return defExcludeCorrOverDeliveries;
	}

	public void setDefExcludeCorrOverDeliveries(boolean defExcludeCorrOverDeliveries) {
		this.defExcludeCorrOverDeliveries = defExcludeCorrOverDeliveries;
	}

	public boolean isDefLegacyCode() {
		return defLegacyCode;
	}

	public void setDefLegacyCode(boolean defLegacyCode) {
		this.defLegacyCode = defLegacyCode;
	}

	public boolean isCorrectionOverDeliveries() {
		return correctionOverDeliveries;
	}

	public void setCorrectionOverDeliveries(boolean correctionOverDeliveries) {
		this.correctionOverDeliveries = correctionOverDeliveries;
	}

	/**
	 * Description without language, as read by queries that select the description in the
	 * session language; kept in the description list and returned by getStrDescription().
	 */
	public void setDescription(String description) {
		// Each call builds a new DescriptionObject with 'X' and a null second argument, so two
		// calls hand two objects to addDescription.
		addDescription(new DescriptionObject('X', null, description));
	}

	public boolean isFixedStockroom() {
		return fixedStockroom;
	}

	public void setFixedStockroom(boolean fixedStockroom) {
		this.fixedStockroom = fixedStockroom;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}
}
