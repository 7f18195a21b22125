package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.DescriptionObject;
import obvatia.bl.plant.Plant;

/**
 * Status of a document (packing note, invoice, work order, ...): a code unique per status type
 * with descriptions per language.
 */
public class Status extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String statusType;
	private String factoryDescription;
	private String legacyStatusCode;
	private Plant plant;

	public Status() {
		super();
	}

	public Status(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStatusType() {
		return statusType;
	}

	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public String getLegacyStatusCode() {
		return legacyStatusCode;
	}

	public void setLegacyStatusCode(String legacyStatusCode) {
		this.legacyStatusCode = legacyStatusCode;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	/**
	 * statusType stays null here, so this form identifies a status by ID only.
	 */
	public Status(long id, String code) {
		super(id);
		this.code = code;
	}

	/**
	 * Builds a status identified by type and code, since the code is unique only within a status
	 * type. No ID is set.
	 */
	public Status(String statusType, String code) {
		super();
		this.statusType = statusType;
		this.code = code;
	}

	/**
	 * Sets the description valid in every language (for example the one read in the session
	 * language together with the status).
	 */
	public void setDescription(String description) {
		// A null language, unlike the one ShipmentType passes, makes this the description used for
		// every language.
		addDescription(new DescriptionObject('X', null, description));
	}
}
