/*
 * Holds one system setting row as plain fields with a getter and setter each: plant, name, stored
 * text value, type letter, limits, group and default flags. No method here validates the value
 * against minValue, maxValue, allowedChars or typeOfValue. The stored text stays a String here,
 * and SystemSettingMin converts it by the type letter when it builds its cached copy.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A system setting of a plant: name, value, type of value and the limits the value must keep.
 */
public class SystemSetting extends PersistentObject {

	/**
	 * Fixed serialization version of this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Together with minValue this is a plain double, 0 until set; neither limit is applied by this
	 * class.
	 */
	private double maxValue;
	private String name;
	private Plant plant;
	/**
	 * Kept as raw text. SystemSettingMin trims it and converts it by typeOfValue, for example type
	 * 'I' with " 12 " gives Integer 12.
	 */
	private String value;
	/**
	 * SystemSettingMin copies this flag into its cached value.
	 */
	private boolean useAsDefault;
	private String allowedChars;
	private boolean defaultAllowed;
	private String description;
	private String factoryDefault;
	private SettingGroup group;
	private double minValue;
	/**
	 * Type letter read case-insensitively by SystemSettingMin.convert; a letter it does not handle
	 * keeps the value as a String.
	 */
	private char typeOfValue;

	public SystemSetting() {
		super();
	}

	public SystemSetting(long id) {
		super(id);
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isUseAsDefault() {
		return useAsDefault;
	}

	public void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}

	public String getAllowedChars() {
		return allowedChars;
	}

	public void setAllowedChars(String allowedChars) {
		this.allowedChars = allowedChars;
	}

	public boolean isDefaultAllowed() {
		return defaultAllowed;
	}

	public void setDefaultAllowed(boolean defaultAllowed) {
		this.defaultAllowed = defaultAllowed;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFactoryDefault() {
		return factoryDefault;
	}

	public void setFactoryDefault(String factoryDefault) {
		this.factoryDefault = factoryDefault;
	}

	public SettingGroup getGroup() {
		return group;
	}

	public void setGroup(SettingGroup group) {
		this.group = group;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public char getTypeOfValue() {
		return typeOfValue;
	}

	public void setTypeOfValue(char typeOfValue) {
		this.typeOfValue = typeOfValue;
	}

}
