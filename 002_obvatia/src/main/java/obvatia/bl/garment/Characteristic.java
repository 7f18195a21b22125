/*
 * Persistent definition of a characteristic, built on PersistentObjectDesc, with its dialog, code,
 * flags, datatype, size limits, defaults, tooltip and a list of predefined values. Each accessor
 * stores and returns its field as given, with no checks between fields. Rules such as min below
 * max or a default inside the range are therefore left to the caller.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.Dialogs;

/**
 * Characteristic of the garment module, with the values its persistence delegate loads and stores.
 */
public class Characteristic extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * False until set; nothing here sets it.
	 */
	private boolean comingFromFlexFields;
	private Dialogs dialog;
	private String code;
	private boolean active;
	private boolean mandatory;
	private boolean keepValue;
	/**
	 * The datatype is an int code with no values defined here; length and decimals start at 0.
	 */
	private int datatype;
	private int length;
	private int decimals;
	/**
	 * Boxed so that null can mean no bound, unlike the primitive defNumberValue, which always
	 * holds a number and starts at 0.0.
	 */
	private Double minValue;
	private Double maxValue;
	private double defNumberValue;
	/**
	 * A boolean, unlike the other defaults, so it holds a flag and not a date value.
	 */
	private boolean defDateValue;
	private String tooltip;
	private String defStringValue;
	/**
	 * Starts empty, but the setter stores its argument as given, so setting null makes the getter
	 * return null.
	 */
	private ArrayList<CharacteristicPredefValue> characteristicsPredefValues = new ArrayList<>();

	public Characteristic() {
		super();
	}

	public Characteristic(long id) {
		super(id);
	}

	public boolean isComingFromFlexFields() {
		return comingFromFlexFields;
	}

	public void setComingFromFlexFields(boolean comingFromFlexFields) {
		this.comingFromFlexFields = comingFromFlexFields;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public boolean isKeepValue() {
		return keepValue;
	}

	public void setKeepValue(boolean keepValue) {
		this.keepValue = keepValue;
	}

	public int getDatatype() {
		return datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	public Double getMinValue() {
		return minValue;
	}

	public void setMinValue(Double minValue) {
		this.minValue = minValue;
	}

	public Double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
	}

	public double getDefNumberValue() {
		return defNumberValue;
	}

	public void setDefNumberValue(double defNumberValue) {
		this.defNumberValue = defNumberValue;
	}

	public boolean isDefDateValue() {
		return defDateValue;
	}

	public void setDefDateValue(boolean defDateValue) {
		this.defDateValue = defDateValue;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getDefStringValue() {
		return defStringValue;
	}

	public void setDefStringValue(String defStringValue) {
		this.defStringValue = defStringValue;
	}

	/**
	 * Returns the live list, so a caller that adds to it changes this characteristic.
	 */
	public ArrayList<CharacteristicPredefValue> getCharacteristicsPredefValues() {
		return characteristicsPredefValues;
	}

	public void setCharacteristicsPredefValues(ArrayList<CharacteristicPredefValue> characteristicsPredefValues) {
		this.characteristicsPredefValues = characteristicsPredefValues;
	}

}
