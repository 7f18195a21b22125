/*
 * Keeps only the primary contract's ID as a plain long, beside the ID passed to the superclass; a
 * primary that was never set reads as 0.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Link of a secondary contract to its primary contract.
 */
public class ContractPrimaryToSecLink extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long primaryContractID;

	public ContractPrimaryToSecLink() {
		super();
	}

	public ContractPrimaryToSecLink(long id) {
		super(id);
	}

	public long getPrimaryContractID() {
		return primaryContractID;
	}

	public void setPrimaryContractID(long primaryContractID) {
		this.primaryContractID = primaryContractID;
	}
}
