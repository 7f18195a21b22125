/*
 * Maps contract garment charge settings between ContractComponentGrmCharges objects and the
 * CONTRACTCOMPONENTGRMCHARGES table, which holds one row per CONTRACT_ID. The constructor gives
 * the inherited PersistenceDelegate its insert, update, delete, load and lock statements. The base
 * class then prepares those statements and calls create, store and loadInfo, followed by the
 * after-create and after-store hooks. Those hooks and loadDetails carry an optional budget
 * protection component that shares the contract ID, and they clear contract prices when prep
 * charges are off. Two lookups each read one column by contract ID, and the column order in every
 * SQL string must match the index order in its reader or binder.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractComponentGrmCharges;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Each Y/N column becomes a boolean, and only "Y" reads as true. A NULL or any other stored value
 * therefore loads as false and is written back as "N".
 */
@Repository
public final class PDContractComponentGrmCharges extends PersistenceDelegate<ContractComponentGrmCharges> implements IPDContractComponentGrmCharges {
    /**
     * Used after a store to delete every contract price for the contract when prep charges are
     * switched off.
     */
    private IPDContractPrice pdContractPrice;
    /**
     * Keeps product-level budget protection entries in step when the budget protection component
     * is updated or deleted.
     */
    private IPDContractProductBgProtection pdContractProductBgProtection;

    /**
     * Fills the SQL strings that the base class runs. LOCK_AND_GET_UPD_INFO reads the audit user
     * and timestamp with "for update", so the row stays locked until the surrounding transaction
     * ends.
     */
    public PDContractComponentGrmCharges() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Appends the criteria clause with " AND " and binds variables only when a clause exists. Rows
     * built here carry no budget protection component, unlike those from loadInfo. If an error is
     * passed to ExceptionHandlerServer and it returns instead of throwing, the result can be null.
     */
    public ArrayList<ContractComponentGrmCharges> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        String sqlWhere;
        ArrayList<ContractComponentGrmCharges> al = null;

        try {
            sqlStatement = getSQLSelectAll();
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint here. A driver value of zero still gives a
            // valid empty list that grows as rows are added.
            al = new ArrayList<ContractComponentGrmCharges>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                // The read order follows getSQLSelectAll: CONTRACT_ID first, then the thirteen
                // attributes in column order. Moving a column in the SQL means moving its line
                // here and in loadInfo.
                ContractComponentGrmCharges contractComponentGrmCharges = new ContractComponentGrmCharges(rs.getLong(index++));
                contractComponentGrmCharges.setChargePrepCharge("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setSystemUserID(rs.getLong(index++));
                contractComponentGrmCharges.setTimestamp(rs.getTimestamp(index++));
                // getInt returns 0 for a NULL column, so an unset specification and an explicit 0
                // load the same.
                contractComponentGrmCharges.setGarmentRentSpecification(rs.getInt(index++));
                contractComponentGrmCharges.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setChargeRepairs(rs.getInt(index++));
                contractComponentGrmCharges.setChargeRepairsCOG(rs.getInt(index++));
                contractComponentGrmCharges.setVariableServices(rs.getInt(index++));
                contractComponentGrmCharges.setChargeResidualValue("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setChargeLossCharge("Y".equals(rs.getString(index++)));
                al.add(contractComponentGrmCharges);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Only the result set and statement are closed here. The connection comes from
                // Transaction and is left to it.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }


    /**
     * Loads the record with the object's ID into the persistent object.
     *
     * @param contractComponentGrmCharges a persistent object
     */
    public void loadInfo(PreparedStatement stmt, ContractComponentGrmCharges contractComponentGrmCharges) throws Exception {
        ResultSet rs = null;
        try {
            // The object's ID is bound as CONTRACT_ID, the single placeholder in LOAD.
            stmt.setLong(1, contractComponentGrmCharges.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                contractComponentGrmCharges.setID(rs.getLong(index++));
                contractComponentGrmCharges.setChargePrepCharge("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setSystemUserID(rs.getLong(index++));
                contractComponentGrmCharges.setTimestamp(rs.getTimestamp(index++));
                // A budget protection component with the same ID is attached on every successful
                // load, and loadDetails later fills or clears it. This line reads no column, so
                // index continues at GARMENTRENTSPECIFICATION.
                contractComponentGrmCharges.setBudgetProtectionComponent(new ContractComponentBgProtection(contractComponentGrmCharges.getID()));
                contractComponentGrmCharges.setGarmentRentSpecification(rs.getInt(index++));
                contractComponentGrmCharges.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setChargeRepairs(rs.getInt(index++));
                contractComponentGrmCharges.setChargeRepairsCOG(rs.getInt(index++));
                contractComponentGrmCharges.setVariableServices(rs.getInt(index++));
                contractComponentGrmCharges.setChargeResidualValue("Y".equals(rs.getString(index++)));
                contractComponentGrmCharges.setChargeLossCharge("Y".equals(rs.getString(index++)));
            } else {
                // A missing row is signalled by an SQLException whose vendor code is
                // NO_DATA_FOUND. This lets callers tell it apart from other SQL failures.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * The attached budget protection component is loaded only when the server has the
     * BUDGETPROTECTION module. If its row is missing, the component is set to null. Without the
     * module, the unloaded component from loadInfo stays in place.
     */
    public void loadDetails(ContractComponentGrmCharges contractComponentGrmCharges) throws ServerArchipelException {
        try {
            if (AppServer.getInstance().hasModule("BUDGETPROTECTION"))
                genericLoadInfo(contractComponentGrmCharges.getBudgetProtectionComponent(), false);
        } catch (NoDataFoundException e) {
            contractComponentGrmCharges.setBudgetProtectionComponent(null);
        }
    }

    /**
     * Binds one INSERT or UPDATE. The insert takes CONTRACT_ID, then the thirteen attributes. The
     * update takes the same thirteen in SET order, then the ID for the WHERE clause, so both
     * statements bind fourteen values.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        //Persistent attributes
        int index = 1;
        ContractComponentGrmCharges contractComponentGrmCharges = (ContractComponentGrmCharges) po;
        if (createOperation) stmt.setLong(index++, contractComponentGrmCharges.getID());
        stmt.setString(index++, contractComponentGrmCharges.isChargePrepCharge() ? "Y" : "N");

        stmt.setString(index++, contractComponentGrmCharges.isCustomGarmentCharge() ? "Y" : "N");
        stmt.setString(index++, contractComponentGrmCharges.isUseProdSizeSurchargePricing() ? "Y" : "N");
        // The audit columns take the caller's user ID and the current server time for this write,
        // whatever the object holds.
        stmt.setLong(index++, sysUserID);//Do not take the value from po
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));//Do not take the value from po
        stmt.setInt(index++, contractComponentGrmCharges.getGarmentRentSpecification());
        stmt.setString(index++, contractComponentGrmCharges.isSpecialSizeCharge() ? "Y" : "N");
        stmt.setString(index++, contractComponentGrmCharges.isMerchandiseBuyoutCharge() ? "Y" : "N");
        stmt.setInt(index++, contractComponentGrmCharges.getChargeRepairs());
        stmt.setInt(index++, contractComponentGrmCharges.getChargeRepairsCOG());
        stmt.setInt(index++, contractComponentGrmCharges.getVariableServices());
        stmt.setString(index++, contractComponentGrmCharges.isChargeResidualValue() ? "Y" : "N");
        stmt.setString(index++, contractComponentGrmCharges.isChargeLossCharge() ? "Y" : "N");

        //Pk Value
        if (!createOperation) stmt.setLong(index++, contractComponentGrmCharges.getID());
        // On an update, zero rows means no row exists for this contract ID, and that is reported
        // as NO_DATA_FOUND. The row count of an insert is not checked.
        int rows = stmt.executeUpdate();
        if ((rows == 0) && (!createOperation)) //no rows affected
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        // The result is the object's own ID, not a generated key, so the contract ID must be set
        // before create.
        return contractComponentGrmCharges.getID();
    }

    public long create(PreparedStatement stmt, ContractComponentGrmCharges contractComponentGrmCharges, long sysUserID) throws Exception {
        return createOrStore(stmt, contractComponentGrmCharges, sysUserID, true);
    }

    public void store(PreparedStatement stmt, ContractComponentGrmCharges contractComponentGrmCharges, long sysUserID) throws Exception {
        createOrStore(stmt, contractComponentGrmCharges, sysUserID, false);
    }

    /**
     * The child component takes the parent's contract ID before it is inserted, because both rows
     * are keyed by the same contract.
     */
    protected void actionsAfterCreatePO(ContractComponentGrmCharges obj) throws ServerArchipelException {
        if (obj.getBudgetProtectionComponent() != null) {
            obj.getBudgetProtectionComponent().setID(obj.getID());
            genericCreate(obj.getBudgetProtectionComponent());
        }
    }

    protected void actionsAfterStorePO(ContractComponentGrmCharges obj) throws ServerArchipelException {
        if (obj.getBudgetProtectionComponent() != null) {
            obj.getBudgetProtectionComponent().setID(obj.getID());
            // The component's database flag picks the action. 'I' inserts it. 'U' updates it and
            // its product-level entries. 'D' removes the product-level entries, then the
            // component, then detaches it. Any other flag leaves it untouched.
            if (obj.getBudgetProtectionComponent().getDbFlag() == 'I')
                genericCreate(obj.getBudgetProtectionComponent());
            if (obj.getBudgetProtectionComponent().getDbFlag() == 'U') {
                genericStore(obj.getBudgetProtectionComponent());
                pdContractProductBgProtection.storeAllProductBudgetProtectionForContractProduct(obj.getBudgetProtectionComponent());
            }
            if (obj.getBudgetProtectionComponent().getDbFlag() == 'D') {
                pdContractProductBgProtection.removeAllProductBudgetProtectionForContractProduct(obj.getBudgetProtectionComponent());
                genericRemove(obj.getBudgetProtectionComponent().getID(), ContractComponentBgProtection.class);
                // With the component null, a later store skips this whole block.
                obj.setBudgetProtectionComponent(null);
            }
        }
        // This runs whether or not a component exists: turning prep charges off removes all prices
        // stored under this contract ID.
        if (obj.isChargePrepCharge() == false)
            pdContractPrice.removeAllPrices(obj.getID());
    }

    /**
     * Returns the USEPRODSIZESURCHARGEPRICING flag for a contract. A missing row, a NULL or any
     * value other than "Y" gives false. False is also returned when the exception handler returns
     * instead of throwing.
     */
    public boolean isContractProdSizeSurchargePricing(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql;

        try {

            sql = "select C.USEPRODSIZESURCHARGEPRICING from CONTRACTCOMPONENTGRMCHARGES C where C.CONTRACT_ID = ?";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            if (rs.next())
                return "Y".equals(rs.getString(1));
            else return false;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Returns GARMENTRENTSPECIFICATION for a contract, or 0 when no row exists. A NULL column also
     * reads as 0, so a missing row, a NULL and a real 0 look alike to callers.
     */
    public int getContractGarmentRentSpecification(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql;

        try {

            sql = "select CONTRACTCOMPONENTGRMCHARGES.GARMENTRENTSPECIFICATION\n" +
                    " from CONTRACTCOMPONENTGRMCHARGES\n" +
                    " where CONTRACTCOMPONENTGRMCHARGES.CONTRACT_ID = ?";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            if (rs.next())
                return rs.getInt(1);
            else return 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * The "where 0=0" tail lets criteria be appended with a leading AND. For example, the clause
     * "CHARGEPREPCHARGE = ?" yields "... where 0=0 AND CHARGEPREPCHARGE = ?".
     */
    private static String getSQLSelectAll() {
        return new StringBuilder(" select CONTRACT_ID, CHARGEPREPCHARGE, CUSTOMGARMENTCHARGE, USEPRODSIZESURCHARGEPRICING, SYSTEMUSER_ID, TIMESTAMP, GARMENTRENTSPECIFICATION, SPECIALSIZECHARGE, MERCHANDISEBUYOUTCHARGE, CHARGEREPAIRS, " +
                " CHARGEREPAIRCOG, VARIABLESERVICES, CHARGERESIDUALVALUE, CHARGELOSSCHARGE")
                .append(" from CONTRACTCOMPONENTGRMCHARGES ")
                .append(" where 0=0")
                .toString();
    }


    private static String getSQLSelectOneRecord() {
        return new StringBuilder(" select CONTRACT_ID, CHARGEPREPCHARGE, CUSTOMGARMENTCHARGE, USEPRODSIZESURCHARGEPRICING, SYSTEMUSER_ID, TIMESTAMP, GARMENTRENTSPECIFICATION, SPECIALSIZECHARGE, MERCHANDISEBUYOUTCHARGE, CHARGEREPAIRS, " +
                " CHARGEREPAIRCOG, VARIABLESERVICES, CHARGERESIDUALVALUE, CHARGELOSSCHARGE")
                .append(" from CONTRACTCOMPONENTGRMCHARGES ")
                .append(" where CONTRACT_ID = ? ")
                .toString();
    }

    private static String getSQLInsert() {
        // The 14 passed to getParams matches the fourteen columns listed, and it must change
        // together with that list.
        return new StringBuilder(" insert into CONTRACTCOMPONENTGRMCHARGES ").append(" (CONTRACT_ID, CHARGEPREPCHARGE, CUSTOMGARMENTCHARGE, USEPRODSIZESURCHARGEPRICING, SYSTEMUSER_ID, TIMESTAMP, GARMENTRENTSPECIFICATION, " +
                "SPECIALSIZECHARGE, MERCHANDISEBUYOUTCHARGE, " +
                " CHARGEREPAIRS, " +
                " CHARGEREPAIRCOG, VARIABLESERVICES, CHARGERESIDUALVALUE, CHARGELOSSCHARGE) " +
                " values ( ")
                .append(getParams(14))
                .append(" )")
                .toString();

    }

    /**
     * CONTRACT_ID is never changed by an update. It appears only in the WHERE clause, which
     * matches the last bind in createOrStore.
     */
    private static String getSQLUpdate() {
        return new StringBuilder(" update CONTRACTCOMPONENTGRMCHARGES ").append(" set ")
                .append(" CHARGEPREPCHARGE = ?, CUSTOMGARMENTCHARGE = ?, USEPRODSIZESURCHARGEPRICING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, " +
                        "      GARMENTRENTSPECIFICATION = ?, SPECIALSIZECHARGE = ?, MERCHANDISEBUYOUTCHARGE = ?, CHARGEREPAIRS = ?, " +
                        " CHARGEREPAIRCOG = ?, VARIABLESERVICES = ?, CHARGERESIDUALVALUE = ?, CHARGELOSSCHARGE = ? ")
                .append(" where CONTRACT_ID = ? ")
                .toString();
    }

    private static String getSQLDelete() {
        return new StringBuilder(" delete from CONTRACTCOMPONENTGRMCHARGES").append(" where CONTRACT_ID = ? ")
                .toString();
    }

    private static String getLockAndGetUpdateInfo() {
        return new StringBuilder(" select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTGRMCHARGES").append(" where CONTRACT_ID = ? for update ")
                .toString();
    }


}
