package obvatia.bl.invgen;

import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;

/**
 * Parameters of a direct invoice run for route controls.
 */
public class InvoiceParametersForDirectDTO extends InvoiceParametersForGlobalUseDTO {

	/**
	 * Java serialization compares this id when an instance is read back. Change it only when the
	 * fields change in an incompatible way.
	 */
	private static final long serialVersionUID = 1L;

	/** true when the route list is printed with the direct invoices */
	private boolean routelist;
	/** true when soil tickets are generated for the route control */
	private boolean soiltickets;
	/** true when the generated soil tickets are exported */
	private boolean exportsoilticket;
	/** 1 sorts the route stops by stop sequence */
	private int sorttype;
	/** lowest customer number to invoice, 0 for no limit */
	private long minCustomerNo;
	/** highest customer number to invoice, 0 for no limit */
	private long maxCustomerNo;
	/** chain of the customers to invoice, 0 for all */
	private long chainID;
	/** master account of the customers to invoice, 0 for all */
	private long masterAccountID;

	public boolean isRoutelist() {
		return routelist;
	}

	public void setRoutelist(boolean routelist) {
		this.routelist = routelist;
	}

	public boolean isSoiltickets() {
		return soiltickets;
	}

	public void setSoiltickets(boolean soiltickets) {
		this.soiltickets = soiltickets;
	}

	public boolean isExportsoilticket() {
		return exportsoilticket;
	}

	public void setExportsoilticket(boolean exportsoilticket) {
		this.exportsoilticket = exportsoilticket;
	}

	public int getSorttype() {
		return sorttype;
	}

	/**
	 * Stored unchecked. Only 1 has a documented meaning: sort the route stops by stop sequence.
	 */
	public void setSorttype(int sorttype) {
		this.sorttype = sorttype;
	}

	public long getMinCustomerNo() {
		return minCustomerNo;
	}

	/**
	 * Stored as given: 0 means no lower limit, and nothing here checks it against maxCustomerNo.
	 */
	public void setMinCustomerNo(long minCustomerNo) {
		this.minCustomerNo = minCustomerNo;
	}

	public long getMaxCustomerNo() {
		return maxCustomerNo;
	}

	public void setMaxCustomerNo(long maxCustomerNo) {
		this.maxCustomerNo = maxCustomerNo;
	}

	public long getChainID() {
		return chainID;
	}

	public void setChainID(long chainID) {
		this.chainID = chainID;
	}

	public long getMasterAccountID() {
		return masterAccountID;
	}

	public void setMasterAccountID(long masterAccountID) {
		this.masterAccountID = masterAccountID;
	}
}
