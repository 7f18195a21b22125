/*
 * Declares persistence for the flags attached to a unique residential item, as a child delegate
 * under IPDPOChild. It covers loading all or only active flags by foreign key, fetching one flag
 * by item and flag ID, loading flags for the web per business unit, and removing flags against a
 * java.sql.Date check date.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDUniqueResidentialItemFlag extends IPDPOChild<UniqueResidentialItemFlag> {

	public ArrayList<UniqueResidentialItemFlag> loadAll(long foreignKey, boolean activeFlagsOnly) throws ServerArchipelException;
	public UniqueResidentialItemFlag getUniqueItemFlag(long uniqueResidentialItemID, final long flagID) throws ServerArchipelException;
	public ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(long pkValue,
			long currentBusinessUnit) throws ServerArchipelException;
	public void removeFlags(long uResItemFlag, Date checkDate, long flag_id) throws ServerArchipelException;
	public ArrayList<UniqueResidentialItemFlag> loadAllActiveAndNonActiveForUniqueItemResidentailScan(long uniqueResidentialItemID) throws ServerArchipelException;
}
