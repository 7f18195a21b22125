/*
 * Stores and reads the links between a weighing category per customer and special charges, which
 * are rows of the WCPCSPECIALCHARGE table, as a repository built on PDPOChild. The constructor
 * hands the insert, update and delete SQL to the parent, and create and store fill those prepared
 * statements through the shared createOrStore routine. loadAll, loadInfo and loadDetails read the
 * links back, and loadDetails depends on the SpecialCharge object that the other two attach. Two
 * further queries work by customer: one returns the full special charges linked to a customer's
 * weighing category, and one removes a charge from all of that customer's categories. In the load
 * and delete methods, failures are passed to ExceptionHandlerServer.handle.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.WCPCSpecialCharge;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
final public class PDWCPCSpecialCharge extends PDPOChild<WCPCSpecialCharge> implements IPDWCPCSpecialCharge {

    /**
     * Built once when the class loads; it selects the five stored columns of a single link by its
     * id, and loadInfo binds that id as its only parameter.
     */
    private static final String LOAD = getSQLSelectOneRecord();

    public PDWCPCSpecialCharge() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        // REMOVE_ALL belongs to the parent class; this statement deletes every link under one
        // weighing category per customer, whose id is bound to its only placeholder.
        REMOVE_ALL = "delete from wcpcspecialcharge wcpc where wcpc.weighingcategpercustomer_id = ?";
    }

    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            stmtLoadAll = con.prepareStatement(getSQLSelectAll());
            // Placeholder 1 sits inside the description sub-select and takes the session language,
            // and placeholder 2 is the parent filter, which follows it in the SQL text.
            stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(2, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                // Reading starts at column 2 because column 1, the id, is already read; the
                // columns that follow are parent, charge, user, timestamp, code and description.
                index++;
                WCPCSpecialCharge wcpcSpecialCharge = new WCPCSpecialCharge(id);
                wcpcSpecialCharge.setWeighingCategoryPerCustomer(new WeighingCategoryPerCustomer(rs.getLong(index++)));
                wcpcSpecialCharge.setSpecialCharge(new SpecialCharge(rs.getLong(index++)));
                wcpcSpecialCharge.setSystemUserID(rs.getLong(index++));
                wcpcSpecialCharge.setTimestamp(rs.getTimestamp(index++));
                wcpcSpecialCharge.getSpecialCharge().setCode(rs.getString(index++));
                // Only the code and the 'U' description in the current language are filled on the
                // SpecialCharge; its remaining fields are left for loadDetails.
                wcpcSpecialCharge.getSpecialCharge().addDescription(
                        new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                al.add(wcpcSpecialCharge);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // If handle returns after a failure that occurs before the list is created, the caller
        // gets null rather than an empty list.
        return al;
    }

    @Override
    public void loadInfo(WCPCSpecialCharge po) throws ServerArchipelException {
        int index = 1;
        WCPCSpecialCharge wcpcSpecialCharge = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, wcpcSpecialCharge.getID());
            index++;
            rs = stmt.executeQuery();
            // A missing row is turned into an SQLException carrying NO_DATA_FOUND, so it goes
            // through the same handler as any other database error.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Reading restarts at column 2, which skips the id column, because the passed object
            // already carries that id.
            index = 2;
            wcpcSpecialCharge.setWeighingCategoryPerCustomer(new WeighingCategoryPerCustomer(rs.getLong(index++)));
            wcpcSpecialCharge.setSpecialCharge(new SpecialCharge(rs.getLong(index++)));
            wcpcSpecialCharge.setSystemUserID(rs.getLong(index++));
            wcpcSpecialCharge.setTimestamp(rs.getTimestamp(index++));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadDetails(WCPCSpecialCharge po) throws ServerArchipelException {
        WCPCSpecialCharge wcpcSpecialCharge = po;
        // This works on the SpecialCharge that loadInfo or loadAll attached, filling in its
        // remaining data by its id.
        genericLoadInfo(wcpcSpecialCharge.getSpecialCharge());
    }

    /**
     * With create set, the statement is the insert: a new id goes into placeholder 1 and onto po,
     * and parent, charge, user and timestamp fill 2 to 5. Without it, the statement is the update:
     * the same four values fill 1 to 4, and the id fills 5 for the where clause.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean create)
            throws SQLException {

        long id = 0;
        WCPCSpecialCharge po2 = (WCPCSpecialCharge) po;
        int index = 1;
        if (create) {
            try {
                id = getTableNextID(Transaction.getConnection(), "WCPCSPECIALCHARGE");
            } catch (Exception ex) {
                // Any failure while fetching the next id reaches the caller as an SQLException
                // with the localized fail-to-get-next-id message.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            po.setID(id);
            stmt.setLong(1, po2.getID());
            index++;
        }

        stmt.setLong(index++, po2.getWeighingCategoryPerCustomer().getID());
        stmt.setLong(index++, po2.getSpecialCharge().getID());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the server's current time at the moment of writing, not the
        // timestamp held on the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!create) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that changes no row means the id no longer exists, and this is reported as
        // NO_DATA_FOUND. The row count of an insert is not checked.
        if (!create && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        // A store returns 0, because id is only assigned on the create path.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, WCPCSpecialCharge po, long sysUserID)
            throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, WCPCSpecialCharge po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po) {
        WCPCSpecialCharge wcpcSpecialCharge = (WCPCSpecialCharge) po;
        // The parent is the weighing category per customer, so the link must have one attached
        // before this is called.
        return wcpcSpecialCharge.getWeighingCategoryPerCustomer().getID();
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        return "formatted message here";
    }

    private String getSQLSelectAll() {
        // The code comes from a correlated subquery on SPECIALCHARGE, and the appended description
        // sub-select holds the language placeholder, which makes it parameter 1.
        return new StringBuilder(" select WCPC.WCPCSPECIALCHARGE_ID, WCPC.WEIGHINGCATEGPERCUSTOMER_ID, " +
                "\t\t\t\tWCPC.SPECIALCHARGE_ID, WCPC.SYSTEMUSER_ID, WCPC.TIMESTAMP, " +
                "       (SELECT SC.CODE FROM SPECIALCHARGE SC WHERE SC.SPECIALCHARGE_ID = WCPC.SPECIALCHARGE_ID), ")
                .append(getCFsDescriptionSubSelect("WCPC.SPECIALCHARGE_ID", "SPECIALCHARGE", "?"))
                .append("   from WCPCSPECIALCHARGE WCPC ")
                .append("  where WCPC.WEIGHINGCATEGPERCUSTOMER_ID = ? ")
                .toString();
    }

    private static String getSQLSelectOneRecord() {
        return " select WCPCSPECIALCHARGE_ID, WEIGHINGCATEGPERCUSTOMER_ID, " +
               " \t\t\t\tSPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
               "   from WCPCSPECIALCHARGE " +
               "  where WCPCSPECIALCHARGE_ID = ? ";
    }

    private static String getSQLInsert() {
        // The five placeholders follow the column order that createOrStore binds when create is
        // true, with the id first.
        return new StringBuilder(
                "insert into WCPCSPECIALCHARGE (WCPCSPECIALCHARGE_ID, WEIGHINGCATEGPERCUSTOMER_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( ")
                .append(getParams(5))
                .append(" )")
                .toString();
    }

    private static String getSQLUpdate() {
        // The four set values come before the id, which matches the store path of createOrStore,
        // where the id is bound last at position 5.
        return " update WCPCSPECIALCHARGE " +
               "    set WEIGHINGCATEGPERCUSTOMER_ID = ?, SPECIALCHARGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
               "  where WCPCSPECIALCHARGE_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from WCPCSPECIALCHARGE " + " where WCPCSPECIALCHARGE_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP " +
               "   from WCPCSPECIALCHARGE " +
               "  where WCPCSPECIALCHARGE_ID = ? " +
               "    for update ";
    }

    @Override
    public ArrayList loadSpecialChargesPerCsutomerWeghingCategory(long weighingCat, long customerID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Joins each link to its weighing category per customer and its special charge, then
            // filters by customer and weighing category. Parameter 1 is the customer, so the
            // binding order below is the reverse of this method's argument order.
            String selectSP = " SELECT WCPCS.SPECIALCHARGE_ID,\n" +
                              "       SC.FREQUENCY,\n" +
                              "       SC.INCLUDININVOICEMINIMUM,\n" +
                              "       SC.STARTDATE,\n" +
                              "       SC.FIXEDAMOUNT,\n" +
                              "       SC.CODE,\n" +
                              "       SC.TURNOVERGROUP_ID,\n" +
                              "       SC.MINIMUMAMOUNT,\n" +
                              "       SC.MAXIMUMAMOUNT,\n" +
                              "       SC.MININVOICEAMOUNT,\n" +
                              "       SC.MAXINVOICEAMOUNT\n" +
                              "  FROM WCPCSPECIALCHARGE        WCPCS,\n" +
                              "       WEIGHINGCATEGPERCUSTOMER WCPC,\n" +
                              "       SPECIALCHARGE            SC\n" +
                              " WHERE WCPCS.WEIGHINGCATEGPERCUSTOMER_ID = WCPC.WEIGHINGCATEGPERCUSTOMER_ID\n" +
                              "   AND WCPCS.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID\n" +
                              "   AND WCPC.CUSTOMER_ID = ?\n" +
                              "   AND WCPC.WEIGHINGCATEGORY_ID = ?\n";
            stmtLoadAll = con.prepareStatement(selectSP);
            stmtLoadAll.setLong(1, customerID);
            stmtLoadAll.setLong(2, weighingCat);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                long id = rs.getLong(1);
                int idx = 1;
                // idx starts at 2 because column 1, the special charge id, has already been read
                // into id.
                idx++;
                SpecialCharge specialcharge = new SpecialCharge(id);
                specialcharge.setFrequency(rs.getInt(idx++));
                // Only an exact "Y" gives true, so "N", any other text and NULL all give false;
                // the fixed-amount flag below follows the same rule.
                specialcharge.setIncludeInInvoiceMinimum(("Y".equals(rs.getString(idx++))) ? true : false);
                specialcharge.setStartDate(rs.getDate(idx++));
                specialcharge.setFixedAmount(("Y".equals(rs.getString(idx++))) ? true : false);
                specialcharge.setCode(rs.getString(idx++));
                long idTurnoverGroup = rs.getLong(idx++);
                // getLong returns 0 for SQL NULL, so wasNull must be checked right after the read
                // to tell a missing turnover group apart from id 0.
                if (rs.wasNull())
                    specialcharge.setTurnoverGroup(null);
                else
                    specialcharge.setTurnoverGroup(new TurnoverGroup(idTurnoverGroup));
                double min = rs.getDouble(idx++);
                // A NULL minimum clears the has-minimum flag and stores 0. For example, NULL leads
                // to false and 0, while 12.5 leads to true and 12.5. The maximum below follows the
                // same pattern.
                if (rs.wasNull()) {
                    specialcharge.setHasMinim(false);
                    specialcharge.setMinimumAmount(0);
                } else {
                    specialcharge.setHasMinim(true);
                    specialcharge.setMinimumAmount(min);
                }
                double max = rs.getDouble(idx++);
                if (rs.wasNull()) {
                    specialcharge.setHasMaxim(false);
                    specialcharge.setMaximumAmount(0);
                } else {
                    specialcharge.setHasMaxim(true);
                    specialcharge.setMaximumAmount(max);
                }
                double minInv = rs.getDouble(idx++);
                // Unlike the minimum and maximum amounts, the invoice bounds have no flag, so a
                // NULL column is stored as -999 and a stored value is copied as it is.
                if (rs.wasNull()) {
                    specialcharge.setMinInvoiceAmount(-999);
                } else {
                    specialcharge.setMinInvoiceAmount(minInv);
                }
                double maxInv = rs.getDouble(idx++);
                if (rs.wasNull()) {
                    specialcharge.setMaxInvoiceAmount(-999);
                } else {
                    specialcharge.setMaxInvoiceAmount(maxInv);
                }
                al.add(specialcharge);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    @Override
    public void deleteWCPCSpecialCharge(long customerID, long specialChargID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The EXISTS clause matches links under any weighing category of the customer, so the
            // charge is removed from every category of that customer, not from just one.
            stmt = con.prepareStatement(" delete from WCPCSPECIALCHARGE WCSP\n" +
                                        " where exists (select WCPC.WEIGHINGCATEGPERCUSTOMER_ID\n" +
                                        "          from WEIGHINGCATEGPERCUSTOMER WCPC\n" +
                                        "         where WCSP.WEIGHINGCATEGPERCUSTOMER_ID =\n" +
                                        "               WCPC.WEIGHINGCATEGPERCUSTOMER_ID\n" +
                                        "           and WCPC.CUSTOMER_ID = ?)\n" +
                                        "   and WCSP.SPECIALCHARGE_ID = ? ");

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, specialChargID);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
