/*
 * Holds one delivery scheme: a code, a frequency in weeks, an offset week, default and active
 * flags, a description in the user language and its business unit. DeliverySchemeProcedures counts
 * a week as a delivery week when (week - offsetWeek) mod frequency is 0; for example, frequency 2
 * with offset week 1 gives weeks 1, 3, 5 and so on.
 */
package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.plant.BusinessUnit;

/**
 * A delivery scheme: delivery every n-th week (frequency) starting at an offset week.
 */
public class DeliveryScheme extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * A frequency of 1 or less means every week, 0 included, which is also the value of a scheme
	 * built without setting it.
	 */
	private int frequency;
	private int offsetWeek;
	private boolean customerDeliverySchemeActive;
	private boolean defaultValue;
	private String descriptionUserLang;
	private BusinessUnit businessUnit;

	public DeliveryScheme() {
		super();
	}

	public DeliveryScheme(long id) {
		super(id);
	}

	/**
	 * Light scheme with its code and one description, as read by list queries.
	 */
	public DeliveryScheme(long id, String code, DescriptionObject description) {
		// Only the ID, the code and one description are set; the numbers and flags keep their
		// defaults of 0 and false.
		super(id);
		this.code = code;
		addDescription(description);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getOffsetWeek() {
		return offsetWeek;
	}

	public void setOffsetWeek(int offsetWeek) {
		this.offsetWeek = offsetWeek;
	}

	public boolean isCustomerDeliverySchemeActive() {
		return customerDeliverySchemeActive;
	}

	public void setCustomerDeliverySchemeActive(boolean customerDeliverySchemeActive) {
		this.customerDeliverySchemeActive = customerDeliverySchemeActive;
	}

	public boolean isDefault() {
		return defaultValue;
	}

	public void setDefault(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescriptionUserLang() {
		return descriptionUserLang;
	}

	public void setDescriptionUserLang(String descriptionUserLang) {
		this.descriptionUserLang = descriptionUserLang;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}
}
