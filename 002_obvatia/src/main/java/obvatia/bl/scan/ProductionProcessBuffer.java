/*
 * Persistent record of one buffer in a plant's production process, with an order number, code,
 * description and active flag.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * Buffer of a production process in which items wait in sequence.
 */
public class ProductionProcessBuffer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain int, 0 on a new object; nothing here keeps it unique within the plant.
	 */
	private int sequenceNumber;
	private String code;
	private String description;
	private Plant plant;
	/**
	 * The initializer runs in both constructors after super(), so every new buffer starts active
	 * until setActive(false) is called.
	 */
	private boolean active = true;

	public ProductionProcessBuffer() {
		super();
	}

	public ProductionProcessBuffer(long id) {
		super(id);
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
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

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
