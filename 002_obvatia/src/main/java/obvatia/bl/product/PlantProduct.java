/*
 * Links one plant to one product with a short sequence number and a char flag. It implements
 * IPOSequence and IPOChild-free plain accessors, with the id coming from PersistentObject.
 */
package obvatia.bl.product;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * Plant Product business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class PlantProduct extends PersistentObject implements IPOSequence {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private Plant plant;
	private Product product;
	/**
	 * short, so the position must fit in -32768..32767; PlantProductSettings has no sequence
	 * field, so order lives only here.
	 */
	private short sequenceNumber;

	public PlantProduct() {
		super();
	}

	public PlantProduct(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
