/*
 * Holds a plant's service team as a child row: the owning plant, code, description, sort address
 * and a dbFlag character, each through a getter and setter that assigns without checks.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Service team of a plant.
 */
public class ServiceTeam extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the back reference to the plant. setPlant only assigns it and does not add this team
	 * to any list on the plant.
	 */
	private Plant plant;
	private String code;
	private String description;
	private String sortAddress;
	private char dbFlag;

	public ServiceTeam() {
		super();
	}

	public ServiceTeam(long id) {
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

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
