/*
 * Carries one sorting definition as a mutable bean: the customer and plant it belongs to, a
 * sequence number, an integer sort field, and two switches for descending order and stack change.
 * Each getter returns the stored field and each setter overwrites it without checks, so null
 * references and any numeric values are accepted.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;

/**
 * Sorting definition of the garment module, with the values its persistence delegate loads and stores.
 */
public class SortingDefinition extends PersistentObject implements IPOSequence {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private Plant plant;
	/**
	 * A short, so it holds only -32768 to 32767; this is the value exposed through the overridden
	 * sequence accessors.
	 */
	private short sequenceNumber;
	private int sortfield;
	private boolean stackChange;
	private boolean sortDescending;
	/**
	 * Begins as a space character until setDbFlag stores another one.
	 */
	private char dbFlag = ' ';

	public SortingDefinition() {
		super();
	}

	public SortingDefinition(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	@Override
	public short getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getSortfield() {
		return sortfield;
	}

	public void setSortfield(int sortfield) {
		this.sortfield = sortfield;
	}

	public boolean isStackChange() {
		return stackChange;
	}

	public void setStackChange(boolean stackChange) {
		this.stackChange = stackChange;
	}

	public boolean isSortDescending() {
		return sortDescending;
	}

	public void setSortDescending(boolean sortDescending) {
		this.sortDescending = sortDescending;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
