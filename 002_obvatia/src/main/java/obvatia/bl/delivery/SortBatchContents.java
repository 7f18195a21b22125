/*
 * One garment row of a sort batch, linking the batch, the customer, the wearer and the scanned
 * unique item as plain references stored without checks. The row points to its batch, and
 * SortBatch holds no list of its contents, so a batch's garments are found through these rows.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.scan.UniqueItemNonPool;

/**
 * Garment in a sort batch, with its position and the string it is sorted by.
 */
public class SortBatchContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private SortBatch sortBatch;
	private Customer customer;
	private Wearer wearer;
	private UniqueItemNonPool uniqueItemNonPool;
	/**
	 * Position and sort string are stored independently; neither setter reorders this row or
	 * checks it against other rows of the same batch.
	 */
	private long position;
	private String sortString;

	public SortBatchContents() {
		super();
	}

	public SortBatchContents(long id) {
		super(id);
	}

	public SortBatch getSortBatch() {
		return sortBatch;
	}

	public void setSortBatch(SortBatch sortBatch) {
		this.sortBatch = sortBatch;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public UniqueItemNonPool getUniqueItemNonPool() {
		return uniqueItemNonPool;
	}

	public void setUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool) {
		this.uniqueItemNonPool = uniqueItemNonPool;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public String getSortString() {
		return sortString;
	}

	public void setSortString(String sortString) {
		this.sortString = sortString;
	}
}
