/*
 * Holds a plant department as a child row: the owning plant, code, description, a default marker,
 * the useOnInternetWO switch, a dbFlag character and two raw lists of optima norms and finishing
 * methods. Each is reached through a getter and setter that only assigns.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Production department of a plant, with its finishing methods and optima norms.
 */
public class PlantDepartment extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private String code;
	private String description;
	/**
	 * This field backs isDefault and setDefault. It cannot be named default because that is a
	 * reserved word in Java.
	 */
	private boolean defaultValue;
	private boolean useOnInternetWO;
	/**
	 * Both lists are raw ArrayLists, so their elements are not type-checked and readers must cast
	 * them. The getters hand out the stored list itself, so changes made through a returned list
	 * change this department.
	 */
	private ArrayList allOptimaNorms;
	private ArrayList allFinishingMethods;
	private char dbFlag;

	public PlantDepartment() {
		super();
	}

	public PlantDepartment(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDefault() {
		return defaultValue;
	}

	public void setDefault(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isUseOnInternetWO() {
		return useOnInternetWO;
	}

	public void setUseOnInternetWO(boolean useOnInternetWO) {
		this.useOnInternetWO = useOnInternetWO;
	}

	public ArrayList getAllOptimaNorms() {
		return allOptimaNorms;
	}

	public void setAllOptimaNorms(ArrayList allOptimaNorms) {
		this.allOptimaNorms = allOptimaNorms;
	}

	public ArrayList getAllFinishingMethods() {
		return allFinishingMethods;
	}

	public void setAllFinishingMethods(ArrayList allFinishingMethods) {
		this.allFinishingMethods = allFinishingMethods;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
