/*
 * Records one sort session as a persistent object that ties a batch, a customer and a sorting
 * station together, with an integer sort type and four integer counters. Every member is a plain
 * accessor: setters store values unchecked and getters return them, so any counting or state rules
 * live in the code that fills these fields.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Sort session of a batch on an LTX sorting station.
 */
public class LTXSortSession extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int sortType;
	private Customer customer;
	/**
	 * Reserved, used, unused and active are independent ints that each start at 0; nothing here
	 * keeps them in step with one another.
	 */
	private int reserved;
	private int used;
	private int unused;
	private int active;
	private Batch batch;
	private LTXSortingStation ltxSortingStation;

	public LTXSortSession() {
		super();
	}

	public LTXSortSession(long id) {
		super(id);
	}

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getReserved() {
		return reserved;
	}

	public void setReserved(int reserved) {
		this.reserved = reserved;
	}

	public int getUsed() {
		return used;
	}

	public void setUsed(int used) {
		this.used = used;
	}

	public int getUnused() {
		return unused;
	}

	public void setUnused(int unused) {
		this.unused = unused;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public LTXSortingStation getLtxSortingStation() {
		return ltxSortingStation;
	}

	public void setLtxSortingStation(LTXSortingStation ltxSortingStation) {
		this.ltxSortingStation = ltxSortingStation;
	}
}
