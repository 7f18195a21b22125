/*
 * Describes a weighing category with its code, EAN number, activity, registration unit, turnover
 * group, process business unit id and flags for active use and residential laundry. Besides the
 * full form, a light constructor builds it with just a code and one description, as read by list
 * queries. Every other member is a plain accessor.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TurnoverGroup;

import java.sql.Date;

/**
 * Category used to weigh soiled or clean goods and to invoice by weight.
 */
public class WeighingCategory extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private boolean active;
	private Activity activity;
	private String code;
	/**
	 * Stored as a long, so any leading zeros of the EAN code are lost and must be added again when
	 * it is shown.
	 */
	private long eanNumber;
	private Date exportDate;
	private String legacyWeighingCategoryCode;
	/**
	 * A bare id rather than a BusinessUnit reference; no lookup is made here.
	 */
	private long processBU_ID;
	private RegistrationUnit registrationUnit;
	private boolean residentialLaundry;
	private TurnoverGroup turnoverGroup;
	/**
	 * Numeric code with no meaning defined here.
	 */
	private int weightingUse;

	public WeighingCategory() {
		super();
	}

	public WeighingCategory(long id) {
		super(id);
	}

	/**
	 * Light object with its code and one description, as read by list queries.
	 */
	public WeighingCategory(long id, String code, DescriptionObject description) {
		super(id);
		// Only the code and one description are set; every other field keeps its default value.
		this.code = code;
		addDescription(description);
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * The accessor name is spelled EANNumber, while the field is eanNumber; property-based tools
	 * follow the accessor name.
	 */
	public long getEANNumber() {
		return eanNumber;
	}

	public void setEANNumber(long eanNumber) {
		this.eanNumber = eanNumber;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public int getWeightingUse() {
		return weightingUse;
	}

	public void setWeightingUse(int weightingUse) {
		this.weightingUse = weightingUse;
	}

	public boolean isResidentialLaundry() {
		return residentialLaundry;
	}

	public void setResidentialLaundry(boolean residentialLaundry) {
		this.residentialLaundry = residentialLaundry;
	}

	public String getLegacyWeighingCategoryCode() {
		return legacyWeighingCategoryCode;
	}

	public void setLegacyWeighingCategoryCode(String legacyWeighingCategoryCode) {
		this.legacyWeighingCategoryCode = legacyWeighingCategoryCode;
	}

	public long getProcessBU_ID() {
		return processBU_ID;
	}

	public void setProcessBU_ID(long processBU_ID) {
		this.processBU_ID = processBU_ID;
	}

	public RegistrationUnit getRegistrationUnit() {
		return registrationUnit;
	}

	public void setRegistrationUnit(RegistrationUnit registrationUnit) {
		this.registrationUnit = registrationUnit;
	}
}
