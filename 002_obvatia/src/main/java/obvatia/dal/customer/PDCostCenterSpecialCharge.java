/*
 * Persists the link rows that attach special charges to a cost center in the
 * costcenterspecialcharge table, keyed by cost center, customer and special charge IDs. The
 * constructor hands the insert, update and delete SQL to PDPOChild and sets LOAD.
 * removeCostCenterSpecialCharge and storeAllCostCenterSpecialCharges run REMOVE and CREATE
 * directly. The read methods join SPECIALCHARGE, left-join PLANTSPECIALCHARGE for the session's
 * plant and add a description sub-select in the session's language, so they need a session with a
 * current language and business unit. storeAllCostCenterSpecialCharges applies delete and insert
 * flags, then rereads the list through getCostCenterSpecialCharges.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDCostCenterSpecialCharge
extends PDPOChild<CostCenterSpecialCharge>
implements IPDCostCenterSpecialCharge {

    /**
     * The three statements go to PDPOChild in insert, update, delete order, and each keys a row by
     * the same three IDs. storeAllCostCenterSpecialCharges binds the insert's five placeholders in
     * this column order. LOAD is set separately, since the super call takes only these three.
     */
    public PDCostCenterSpecialCharge() {
        super("insert into costcenterspecialcharge (costcenter_id, "
                + "customer_id, specialcharge_id, systemuser_id, timestamp)"
                + " values (" + getParams(5) + ")",
            "update costcenterspecialcharge set systemuser_id = ?, timestamp = ?"
                + "where costcenter_id = ? and customer_id = ? "
                + "and specialcharge_id = ?",
            "delete from costcenterspecialcharge where costcenter_id = ? and "
                + "customer_id = ? and specialcharge_id = ?"
        );
        LOAD = "select costcenter_id, customer_id, specialcharge_id, "
            + "systemuser_id, timestamp from costcenterspecialcharge "
            + "where costcenter_id = ? and customer_id = ? and specialcharge_id = ? ";
    }

    /**
     * The owning cost center's ID serves as the parent ID. po must be a CostCenterSpecialCharge
     * with a non-null cost center, or the cast or the call fails.
     */
    @Override
    protected long getParentID(PersistentObject po) {
        CostCenterSpecialCharge costCenterSpecialCharge
            = (CostCenterSpecialCharge) po;
        return costCenterSpecialCharge.getCostCenter().getID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        return null;
    }

    /**
     * Deletes the row matching all three key IDs. When no row matches, a SQLException carrying
     * NO_DATA_FOUND is raised and, like any other failure, passed to
     * ExceptionHandlerServer.handle. The statement is closed in every case; the connection is left
     * to the transaction.
     */
    @Override
    public void removeCostCenterSpecialCharge(long costCenterID,
        long customerID, long specialchargeID)
        throws ServerArchipelException {
        Connection con;
        con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, costCenterID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, specialchargeID);
            int rows = stmt.executeUpdate();
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Only CUSTOMER_ID is mapped, qualified with the ccsc alias that loadAll gives
     * costcenterspecialcharge, so CUSTOMER_ID becomes ccsc.CUSTOMER_ID. Any other property yields
     * null, and a null property throws on the equals call.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("CUSTOMER_ID")) {
            return "ccsc."+property;
        }
        return null;
    }

    /**
     * Same as the overload below with no selection criteria.
     */
    @Override
    public ArrayList
        loadAll(long parentID)
        throws ServerArchipelException {
        return loadAll(null, parentID);
    }
    
    /**
     * Returns the cost center's linked special charges with their generic SpecialCharge fields and
     * a description in the session language. al stays null if a failure happens before the list is
     * created.
     */
    @Override
    public ArrayList
        loadAll(SelectionCriteria sc, long parentID)
        throws ServerArchipelException {
        Connection con;
        con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Placeholders appear in this order: the language ID inside the description
            // sub-select, the plant ID in the outer join, then the cost center ID. Any
            // placeholders from the selection criteria come after these, and the binding below
            // follows the same order.
            String sqlStatement = "select ccsc.CUSTOMER_ID,\n" +
            "       ccsc.SPECIALCHARGE_ID,\n" +
            "       ccsc.SYSTEMUSER_ID,\n" +
            "       ccsc.TIMESTAMP,\n" +
            getGenericTableFields(SpecialCharge.class) + ", " +
            PDPOChild.getCFsDescriptionSubSelect("SPECIALCHARGE.SPECIALCHARGE_ID", "SPECIALCHARGE", "?")+
            "FROM CostCenterSPECIALCHARGE ccsc, SPECIALCHARGE "+
            "     left outer join PLANTSPECIALCHARGE on SPECIALCHARGE.SPECIALCHARGE_id = PLANTSPECIALCHARGE.SPECIALCHARGE_id and PLANTSPECIALCHARGE.PLANT_ID = ? "+
            " WHERE ccsc.costcenter_id = ?\n" +
            "   and ccsc.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID\n ";

            // The criteria text is appended right after the fixed WHERE clause with nothing added,
            // so it has to bring its own leading connector.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null && sqlWhere.length() > 0) {
                sqlStatement += sqlWhere;
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(idx++, parentID);
            // Criteria variables are bound starting at index 4, after the three fixed
            // placeholders.
            doBindVariables(idx++, stmt, sc);
            rs = stmt.executeQuery();
            CostCenterSpecialCharge costCenterSpecialCharge;
            al = new ArrayList();
            while(rs.next()) {
                // Column 1 is the customer and column 2 the special charge, the reverse of the
                // other two queries. The cost center is not selected and is built from parentID
                // instead.
                costCenterSpecialCharge = new CostCenterSpecialCharge(rs.getLong(2));
                costCenterSpecialCharge.setCustomer(new Customer(rs.getLong(1)));
                costCenterSpecialCharge.setCostCenter(new CostCenter(parentID));
                
                costCenterSpecialCharge.setSystemUserID(rs.getLong(3));
                costCenterSpecialCharge.setTimestamp(rs.getTimestamp(4));
                // The generic SpecialCharge columns are read starting from idx. The index returned
                // is then used for the description column that follows them.
                idx=6;
                idx = genericReadDataIntoObject(rs, costCenterSpecialCharge, idx++, SpecialCharge.class);
                costCenterSpecialCharge.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                al.add(costCenterSpecialCharge);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    /**
     * Lists special charges assigned to the cost center's customer that are not yet linked to this
     * cost center, which are the candidates still open for assignment.
     */
    @Override
    public ArrayList getAllAvailableCostCenterSpecialCharges(long costCenterID)
        throws ServerArchipelException {
        Connection con;
        con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Price, percentage and the minimum and maximum amounts come from the PACK_PRICE
            // database functions, called per customer and special charge. The NOT IN sub-query
            // drops charges already present in costcenterspecialcharge for the same cost center.
            String sqlStatement = "select csc.SPECIALCHARGE_ID,\n" +
            "\t\t\t\tcsc.CUSTOMER_ID,\n" +

            "       csc.SYSTEMUSER_ID,\n" +
            "       csc.TIMESTAMP,\n" +
            "\t\t\t\tsc.code,\n" +
            "       sc.frequency,\n" +
            "       sc.fixedamount,\n" +
            "       PACK_PRICE.SPECIALCHARGE_PRICE_DISPLAY(csc.CUSTOMER_ID,\n" +
            "                                              csc.SPECIALCHARGE_ID) price,\n" +
            "       PACK_PRICE.SPECIALCHARGE_PERCENTAGE_DISP(csc.CUSTOMER_ID,\n" +
            "                                                csc.SPECIALCHARGE_ID) percentage,\n" +
            "       PACK_PRICE.SPECIALCHARGE_MINAMOUNT_DISP(csc.CUSTOMER_ID,\n" +
            "                                               csc.SPECIALCHARGE_ID) minAmount,\n" +
            "       PACK_PRICE.SPECIALCHARGE_MAXAMOUNT_DISP(csc.CUSTOMER_ID,\n" +
            "                                               csc.SPECIALCHARGE_ID) maxAmount,\n" +
            
            PDPOChild.getCFsDescriptionSubSelect("sc.SPECIALCHARGE_ID", "SPECIALCHARGE", "?")+
            "  from customerspecialcharge csc,\n" +
            "       costcenter            cc,\n" +
            "       SPECIALCHARGE         sc\n"+
            "   left outer join PLANTSPECIALCHARGE psc\n" +
            "     on sc.SPECIALCHARGE_id = psc.SPECIALCHARGE_id\n" +
            "     and psc.PLANT_ID = ? "+
            " where cc.costcenter_id = ?\n" +
            "   and csc.specialcharge_id = sc.specialcharge_id\n" +
            "   and cc.customer_id = csc.customer_id\n" +
            "   and csc.specialcharge_id not in\n" +
            "       (select ccsc.specialcharge_id\n" +
            "          from costcenterspecialcharge ccsc\n" +
            "         where ccsc.costcenter_id = cc.costcenter_id)\n";

            // Three placeholders, in text order: language for the description sub-select, plant
            // for the outer join, and cost center for the WHERE.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(idx++, costCenterID);
            rs = stmt.executeQuery();
            CostCenterSpecialCharge costCenterSpecialCharge;
            al = new ArrayList();
            while(rs.next()) {
                // Columns run 1 special charge ID, 2 customer, 3 user, 4 timestamp, 5 code, 6
                // frequency, 7 fixed-amount flag, 8 to 11 the PACK_PRICE values, 12 the
                // description.
                idx = 1;
                costCenterSpecialCharge = new CostCenterSpecialCharge(rs.getLong(idx++));
                costCenterSpecialCharge.setCustomer(new Customer(rs.getLong(idx++)));
                costCenterSpecialCharge.setCostCenter(new CostCenter(costCenterID));
                costCenterSpecialCharge.setSystemUserID(rs.getLong(idx++));
                costCenterSpecialCharge.setTimestamp(rs.getTimestamp(idx++));
                costCenterSpecialCharge.setCode(rs.getString(idx++));
                costCenterSpecialCharge.setFrequency(rs.getInt(idx++));
                // Only the string Y sets the fixed-amount flag; N, null or any other value gives
                // false.
                costCenterSpecialCharge.setFixedAmount("Y".equals(rs.getString(idx++)));
                // A SQL NULL from a PACK_PRICE function reads as 0.0 through getDouble.
                costCenterSpecialCharge.setNewAmount(rs.getDouble(idx++));
                costCenterSpecialCharge.setNewPercentage(rs.getDouble(idx++));
                costCenterSpecialCharge.setMinimumAmount(rs.getDouble(idx++));
                costCenterSpecialCharge.setMaximumAmount(rs.getDouble(idx++));
                costCenterSpecialCharge.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                al.add(costCenterSpecialCharge);
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Applies the pending flags in specialCharges to the cost center and returns its refreshed
     * list from getCostCenterSpecialCharges. A null list returns null without touching the
     * database.
     */
    @Override
    public ArrayList storeAllCostCenterSpecialCharges(long costCenterID,
        long customerID,
        ArrayList specialCharges)
        throws ServerArchipelException {
        Connection con;
        con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            if (specialCharges == null) {
                return null;
            }
            // The insert statement is prepared once and reused; each inserted item overwrites all
            // five parameters before executing.
            stmt = con.prepareStatement(CREATE);
            Iterator it = specialCharges.iterator();
            while (it.hasNext()) {
                CostCenterSpecialCharge costCenterSpecialCharge;
                costCenterSpecialCharge = (CostCenterSpecialCharge)it.next();
                if (costCenterSpecialCharge.getDbFlag() == 'D') {
                    removeCostCenterSpecialCharge(costCenterID, customerID,
                        costCenterSpecialCharge.getID());
                    Transaction.commit();
                } else if (costCenterSpecialCharge.getDbFlag() == 'I') {
                    stmt.setLong(1, costCenterID);
                    stmt.setLong(2, customerID);
                    stmt.setLong(3, costCenterSpecialCharge.getID());
                    stmt.setLong(4, getSysUserID());
                    stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                    stmt.execute();
                }
            }
            // The reread uses its own statement and runs before the finally block closes the
            // insert statement.
            return getCostCenterSpecialCharges(costCenterID);
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
        return null;
    }

    /**
     * Returns every special charge linked to the cost center with code, description, frequency,
     * fixed-amount flag and PACK_PRICE values. Unlike loadAll, it takes no selection criteria and
     * reads columns by fixed position.
     */
    @Override
    public ArrayList getCostCenterSpecialCharges(long parentID)
        throws ServerArchipelException {
        Connection con;
        con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Here the description sub-select is the sixth column, between code and frequency, and
            // the appended comma separates it from FREQUENCY. Placeholders are language, plant and
            // cost center, in that order.
            String sqlStatement = "select ccsc.SPECIALCHARGE_ID,\n" +
            "       ccsc.CUSTOMER_ID,\n" +
            "       ccsc.SYSTEMUSER_ID,\n" +
            "       ccsc.TIMESTAMP,\n" +
            "       sc.CODE,\n" +
            
            PDPOChild.getCFsDescriptionSubSelect("sc.SPECIALCHARGE_ID", "SPECIALCHARGE", "?") +","+
            
            "       sc.FREQUENCY,\n" +
            "       sc.FIXEDAMOUNT,\n" +
            "       PACK_PRICE.SPECIALCHARGE_PRICE_DISPLAY(ccsc.CUSTOMER_ID,\n" +
            "                                              ccsc.SPECIALCHARGE_ID) price,\n" +
            "       PACK_PRICE.SPECIALCHARGE_PERCENTAGE_DISP(ccsc.CUSTOMER_ID,\n" +
            "                                                ccsc.SPECIALCHARGE_ID) percentage,\n" +
            "       PACK_PRICE.SPECIALCHARGE_MINAMOUNT_DISP(ccsc.CUSTOMER_ID,\n" +
            "                                               ccsc.SPECIALCHARGE_ID) minAmount,\n" +
            "       PACK_PRICE.SPECIALCHARGE_MAXAMOUNT_DISP(ccsc.CUSTOMER_ID,\n" +
            "                                               ccsc.SPECIALCHARGE_ID) maxAmount\n" +
            "  FROM COSTCENTERSPECIALCHARGE ccsc, SPECIALCHARGE sc\n"+
            "  left outer join PLANTSPECIALCHARGE psc\n" +
            "    on sc.SPECIALCHARGE_id = psc.SPECIALCHARGE_id\n" +
            "   and psc.PLANT_ID = ?\n" +
            " WHERE ccsc.COSTCENTER_ID = ?\n" +
            "   and ccsc.SPECIALCHARGE_ID = sc.SPECIALCHARGE_ID\n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setLong(idx++, parentID);
            rs = stmt.executeQuery();
            CostCenterSpecialCharge costCenterSpecialCharge;
            al = new ArrayList();
            while(rs.next()) {
                // Columns: 1 special charge ID, 2 customer, 3 user, 4 timestamp, 5 code, 6
                // description, 7 frequency, 8 fixed-amount flag, 9 to 12 price, percentage,
                // minimum and maximum amount.
                idx = 1;
                costCenterSpecialCharge = new CostCenterSpecialCharge(rs.getLong(idx++));
                costCenterSpecialCharge.setCustomer(new Customer(rs.getLong(idx++)));
                costCenterSpecialCharge.setCostCenter(new CostCenter(parentID));
                costCenterSpecialCharge.setSystemUserID(rs.getLong(idx++));
                costCenterSpecialCharge.setTimestamp(rs.getTimestamp(idx++));
                costCenterSpecialCharge.setCode(rs.getString(idx++));
                costCenterSpecialCharge.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                costCenterSpecialCharge.setFrequency(rs.getInt(idx++));
                costCenterSpecialCharge.setFixedAmount("Y".equals(rs.getString(idx++)));
                costCenterSpecialCharge.setNewAmount(rs.getDouble(idx++));
                costCenterSpecialCharge.setNewPercentage(rs.getDouble(idx++));
                costCenterSpecialCharge.setMinimumAmount(rs.getDouble(idx++));
                costCenterSpecialCharge.setMaximumAmount(rs.getDouble(idx++));

                al.add(costCenterSpecialCharge);
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    /**
     * True when at least one row pairs the cost center with the special charge, for any customer.
     * ret stays false if no row is found or if the query fails before a row is read.
     */
    @Override
    public boolean existsCostCenterSpecialCharges(long costCenterID, long specialChargeID)
        throws ServerArchipelException {
        Connection con;
        con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret = false;
        try {
            String sqlStatement = "select csc.specialcharge_id from costcenterspecialcharge csc where \r\n" +
            "csc.costcenter_id = ? and csc.specialcharge_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, costCenterID);
            stmt.setLong(idx++, specialChargeID);
            
            rs = stmt.executeQuery();
            if(rs.next()) {
                ret = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }
    /**
     * Returns -1 and binds nothing. Rows of this table are inserted by
     * storeAllCostCenterSpecialCharges, which runs CREATE itself.
     */
    @Override
    @Deprecated
    public long create(final PreparedStatement stmt, final CostCenterSpecialCharge po, final long sysUserID) throws Exception{
        return -1;
    }
    @Override
    @Deprecated
    public long create(final PreparedStatement stmt, final long parentId, final CostCenterSpecialCharge po, final long sysUserID)throws Exception{
        return -1;
    }
    /**
     * Binds nothing and executes nothing.
     */
    @Override
    @Deprecated
    protected void store(final PreparedStatement stmt, final long parentID, final CostCenterSpecialCharge po, final long sysUserID)throws Exception{
        
    }
}
