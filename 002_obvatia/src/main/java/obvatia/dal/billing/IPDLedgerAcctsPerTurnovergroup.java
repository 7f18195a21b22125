/*
 * Persistence for ledger accounts per turnover group, as a PO child. It bulk-loads by three ids
 * and bulk-stores from a raw List.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.LedgerAcctsPerTurnovergroup;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public interface IPDLedgerAcctsPerTurnovergroup extends IPDPOChild<LedgerAcctsPerTurnovergroup> {

	public ArrayList loadAllSpecific(long srvpkgID,long cntryID, long tzCtryID) throws ServerArchipelException;
	
	public void storeAllSpecific(List ledgerAcctsPerTurnovergroup) throws ServerArchipelException;
}
