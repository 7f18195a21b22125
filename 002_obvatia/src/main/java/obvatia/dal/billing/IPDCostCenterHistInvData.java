/*
 * Declares the CostCenterHistInvData contract. It adds two methods that work on a Connection
 * passed in by the caller: one writes an object for a system user, and one returns an Oracle ARRAY
 * built from a list, struct and array descriptor names and a size.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CostCenterHistInvData;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import oracle.sql.ARRAY;

/**
 * Persistence contract for CostCenterHistInvData
 */
public interface IPDCostCenterHistInvData extends IPersistenceDelegate<CostCenterHistInvData> {

    public void createOrStoreDBProcedure(Connection conn, CostCenterHistInvData costcenterhistinvdata, long sysUserID) throws ServerArchipelException, SQLException;

    public ARRAY getArrayForDBProcedure(Connection conn, ArrayList arrType, String structDesc, String arrDesc, int size) throws Exception;

}
