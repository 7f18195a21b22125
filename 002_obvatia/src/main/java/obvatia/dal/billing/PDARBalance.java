/*
 * Stores accounts-receivable balance records in the ARBALANCE table and runs the queries used to
 * close a balance period for the session's current business unit. The constructor sets the insert,
 * update, select and delete SQL, and loadInfo, create and store fill the prepared statements they
 * are handed; create and store share createOrStore so that one binding sequence serves both. The
 * other methods sum open AR transactions, attach or detach transactions and settled route controls
 * to a balance id, and compare route settlement totals with AR totals. Every query takes its
 * connection from Transaction and its business unit or plant from the session.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
final public class PDARBalance extends PersistenceDelegate<ARBalance> implements IPDARBalance {
    public PDARBalance() {
        // The 13 placeholders put arbalance_id first and timestamp last, which is the order
        // createOrStore binds them in when createOperation is true.
        CREATE = "insert into ARBALANCE (arbalance_id, businessunit_id, enddate, startdate, startbalance, endbalance " +
                "\t, invoiceamount, paymentamount, discountamount, miscplusamount, miscminusamount, systemuser_id " +
                "\t, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                "\t, ?)";
        // The id is the 13th and last placeholder here, so createOrStore binds po.getID() after
        // the timestamp when it updates.
        STORE = "update ARBALANCE set businessunit_id = ?, enddate = ?, startdate = ?, startbalance = ?, " +
                " \tendbalance = ?, invoiceamount = ?, paymentamount = ?, discountamount = ?, miscplusamount = ?, miscminusamount = ?, " +
                " \tsystemuser_id = ?, timestamp = ? " +
                "  where arbalance_id = ?";
        // The column order matches the indices loadInfo reads (1 id through 13 timestamp);
        // loadInfo skips column 1 because the object already carries its id.
        LOAD = "select arbalance_id, businessunit_id, enddate, startdate, startbalance, endbalance " +
                "\t, invoiceamount, paymentamount, discountamount, miscplusamount, miscminusamount, systemuser_id " +
                "\t, timestamp from ARBALANCE where arbalance_id = ? ";
        REMOVE = "delete from ARBALANCE where arbalance_id = ?";
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // "0=0" lets the generated conditions be appended with " AND " without checking
            // whether a WHERE clause already exists.
            String sqlStatement = "SELECT ARBALANCE_ID,BUSINESSUNIT_ID,ENDDATE,STARTDATE,STARTBALANCE,ENDBALANCE," +
                    "INVOICEAMOUNT,PAYMENTAMOUNT,DISCOUNTAMOUNT,MISCPLUSAMOUNT,MISCMINUSAMOUNT," +
                    "SYSTEMUSER_ID,TIMESTAMP FROM ARBalance WHERE 0=0 ";
            int nr_periods = 0;
            if (sc != null) {
                // Only the condition at index 0 is checked for "periods"; anywhere else it would
                // reach getSQLWhere like any other field.
                if (sc.getField(0).equals("periods")) {
                    // The value must be an Integer; any other type throws ClassCastException,
                    // which the catch below passes to the handler.
                    nr_periods = ((Integer) sc.getValue(0)).intValue();
                    // "periods" only limits the number of rows read, it is not part of the where clause
                    sc.removeCondition("periods", 1, Integer.valueOf(nr_periods), 9);
                }
            }
            String sqlWhere = getSQLWhere(sc);
            // A null where clause means no conditions remain, so variables are bound only when one
            // was built.
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            sqlStatement += " ORDER BY ENDDATE DESC";
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only the list's starting capacity and does not limit the rows
            // read.
            al = new ArrayList(rs.getFetchSize());
            // The break ends the loop at the end of the result set. The loop condition stops once
            // the list holds nr_periods rows; with 0 or a negative count it reads every row. With
            // nr_periods 2 it stops right after the second row.
            do {
                if (!rs.next())
                    break;
                long id = rs.getLong(1);
                ARBalance arbalance = new ARBalance(id);
                arbalance.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
                arbalance.setEndDate(rs.getDate(3));
                arbalance.setStartDate(rs.getDate(4));
                arbalance.setStartBalance(rs.getDouble(5));
                arbalance.setEndBalance(rs.getDouble(6));
                arbalance.setInvoiceAmount(rs.getDouble(7));
                arbalance.setPaymentsAmount(rs.getDouble(8));
                arbalance.setDiscountsAmount(rs.getDouble(9));
                arbalance.setMiscPlusAmount(rs.getDouble(10));
                arbalance.setMiscMinAmount(rs.getDouble(11));
                arbalance.setSystemUserID(rs.getLong(12));
                arbalance.setTimestamp(rs.getTimestamp(13));
                al.add(arbalance);
            } while (nr_periods <= 0 || al.size() != nr_periods);
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns what al holds at that
            // point: null when the failure came before the list was created, otherwise the rows
            // read so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed; the Transaction connection stays open,
            // as in every method here.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ARBalance po) throws Exception {
        ResultSet rs = null;
        try {
            ARBalance arbalance = po;
            stmt.setLong(1, arbalance.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            arbalance.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
            arbalance.setEndDate(rs.getDate(3));
            arbalance.setStartDate(rs.getDate(4));
            arbalance.setStartBalance(rs.getDouble(5));
            arbalance.setEndBalance(rs.getDouble(6));
            arbalance.setInvoiceAmount(rs.getDouble(7));
            arbalance.setPaymentsAmount(rs.getDouble(8));
            arbalance.setDiscountsAmount(rs.getDouble(9));
            arbalance.setMiscPlusAmount(rs.getDouble(10));
            arbalance.setMiscMinAmount(rs.getDouble(11));
            arbalance.setSystemUserID(rs.getLong(12));
            arbalance.setTimestamp(rs.getTimestamp(13));
        } finally {
            // A failure while closing is only logged, so it cannot replace an exception thrown by
            // the query.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                }
            }
        }
    }

    /**
     * The running index lets one sequence serve both statements: for an insert the new id takes
     * slot 1 and everything shifts by one; for an update the id is bound last. Returns the new id
     * on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        ARBalance arbalance = (ARBalance) po;
        if (createOperation) {
            // The next id for ARBALANCE is written into po before executeUpdate, so po carries the
            // id even if the insert then fails.
            id = this.getTableNextID(Transaction.getConnection(), "ARBALANCE");
            stmt.setLong(index++, id);
            po.setID(id);
        }
        // The business unit must be set on the balance, or getID() is called on null.
        stmt.setLong(index++, arbalance.getBusinessUnit().getID());
        stmt.setDate(index++, arbalance.getEndDate());
        stmt.setDate(index++, arbalance.getStartDate());
        stmt.setDouble(index++, arbalance.getStartBalance());
        stmt.setDouble(index++, arbalance.getEndBalance());

        stmt.setDouble(index++, arbalance.getInvoiceAmount());
        stmt.setDouble(index++, arbalance.getPaymentsAmount());
        stmt.setDouble(index++, arbalance.getDiscountsAmount());
        stmt.setDouble(index++, arbalance.getMiscPlusAmount());
        stmt.setDouble(index++, arbalance.getMiscMinAmount());
        // The user id comes from the caller and the timestamp from the server clock, not from the
        // balance object's own values.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation)
            stmt.setLong(index++, po.getID());

        int rows = stmt.executeUpdate();
        // An update that matched no row is reported as NO_DATA_FOUND; the row count of an insert
        // is not checked.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, ARBalance po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ARBalance po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // "businessUnit" is the only property with a column; any other name throws
        // IllegalArgumentException.
        if (property.equals("businessUnit")) {
            return "BUSINESSUNIT_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    // This method is checking if the current ARBalance is the first record.
    // If a balance already exists for the current business unit the return value will be false.
    @Override
    public boolean isFirstRecord()
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only whether any row exists matters. One earlier balance for the unit makes the
            // result false.
            String sqlStatement = "select arbalance_id from arbalance where businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getID()); // current business unit id
            rs = stmt.executeQuery();

            if (rs.next()) {
                return false;
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method falls through and returns
            // true.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    /**
     * The method will identify the previous balance from that current business unit.
     * The last balance ( order desc by enddate field ) will be selected and this value will be returned.
     */
    @Override
    public ARBalance getPreviousBalance()
            throws ServerArchipelException, SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ARBalance arbalance = null;
        try {
            // Only the id of the newest row is read, so the returned balance holds nothing but its
            // id; it is null when the unit has no balance.
            String sqlStatement = "select arbalance_id from arbalance where businessunit_id = ? order by enddate desc "; //current business unit id
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                arbalance = new ARBalance(rs.getLong(1));
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return arbalance;
    }


    @Override
    public double getEndBalanceDebit(int decimals)
            throws SQLException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        double debits = 0.0;
        try {
            String sqlStatement = "select sum(a.amount)" + "from artransaction a " + "where a.debitcredit = 'D' and nvl(a.closingtransaction_id, 0) = 0 and a.businessunit_id = ? " //current business unit id
                    + "and (nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            // SUM over no rows yields SQL NULL, which getDouble returns as 0.0, so an empty unit
            // gives 0.0. SQL errors propagate because nothing here catches them.
            if (rs.next()) {
                debits = ABSUtil.round(rs.getDouble(1), decimals);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return debits;
    }


    @Override
    public double getEndBalanceCredit(int decimals)
            throws SQLException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        double credits = 0.0;
        try {
            // Like the debit query, only parent rows or rows that are their own parent are
            // counted, so split child credit rows are not added twice.
            sqlStatement = "select sum(a.amount)" + "from artransaction a " + "where a.debitcredit = 'C' and nvl(a.closingtransaction_id, 0) = 0 and a.businessunit_id = ? " //current business unit id
                    + "and (nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                credits = ABSUtil.round(rs.getDouble(1), decimals);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return credits;
    }

    @Override
    public double getAmountAR(String debitCredit, int transactionType)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select sum(a.amount)" + "from artransaction a, artransactiontype b " + "where a.debitcredit = ? and nvl(a.arbalance_id, 0) = 0 and a.businessunit_id = ? "
                    + "and b.debitcredit = a.debitcredit and b.artransactiontype_id = a.artransactiontype_id and b.typenumber = ? " + "and (nvl(a.parentartransaction_id, 0) = 0 " + "or a.parentartransaction_id = a.artransaction_id) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, debitCredit);
            stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
            stmt.setInt(3, transactionType);
            rs = stmt.executeQuery();
            // A result with no rows, or a NULL sum, gives 0.0; if the handler returns after an
            // error, 0.0 is returned as well.
            if (!rs.next())
                return 0.0;
            else
                return rs.getDouble(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0.0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * The method will return the sum of the miscellaneous AR transactions that are not yet in a balance:
     * debits when plus is set, credits otherwise.
     */
    @Override
    public double getMiscAmount(boolean plus)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select sum(a.amount)" + "from artransaction a, artransactiontype b " + "where a.debitcredit = ? and nvl(a.arbalance_id, 0) = 0 and a.businessunit_id = ? "
                    + "and b.debitcredit = a.debitcredit and b.artransactiontype_id = a.artransactiontype_id " + "and (nvl(a.parentartransaction_id, 0) = 0 " + "or a.parentartransaction_id = a.artransaction_id) ";
            // The debit side leaves out type numbers 1, 2 and 4; the credit side leaves out 2, 4
            // and 5.
            if (plus)
                sqlStatement += " and b.typenumber <> 1 and b.typenumber <> 2 and b.typenumber <> 4 ";
            else
                sqlStatement += " and b.typenumber <> 2 and b.typenumber <> 4 and b.typenumber <> 5";

            stmt = con.prepareStatement(sqlStatement);
            // The flag is bound as the first parameter and follows the same plus choice that
            // picked the exclusions above.
            String debitCredit = "";
            if (plus)
                debitCredit = "D";
            else
                debitCredit = "C";
            stmt.setString(1, debitCredit);
            stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0.0;
            else
                return rs.getDouble(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0.0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * The method will update all the AR transactions with the generated id.
     * Only the transactions that are not included in any AR balance will be updated.
     */
    @Override
    public void updateAllTransactions(long id)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Child rows with a different parent are left out of the update, so their arbalance_id
            // keeps its old value.
            String sqlStatement = "update artransaction set arbalance_id = ? where nvl(arbalance_id, 0) = 0 and businessunit_id = ? "
                    + "and (nvl(parentartransaction_id, 0) = 0 or parentartransaction_id = artransaction_id) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The method will update all the route controls with the generated id.
     */
    @Override
    public void updateAllRouteControls(long id)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update routecontrol set arbalance_id = ? where nvl(arbalance_id, 0) = 0 and plant_id = ? and settlementstatus = 3  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The method will detach the AR transactions of the current business unit from the given balance.
     */
    @Override
    public void updateAllTransactionsForReopen(long id)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Clears every row of the current unit tied to this balance, children included, since
            // no parent filter applies. Rows of other units with the same balance id are left
            // alone.
            String sqlStatement = "update artransaction set arbalance_id = null where arbalance_id = ? and businessunit_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * The method will detach the settled route controls of the current plant from the given balance.
     */
    @Override
    public void updateAllRouteControlsForReopen(long id)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Only settlementstatus 3 rows of the current plant are detached, matching the rows
            // updateAllRouteControls attached.
            String sqlStatement = "update routecontrol set arbalance_id = null where arbalance_id = ? and plant_id = ? and settlementstatus = 3  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    @Override
    public boolean checkAmounts1(ProxyCallbackProgressListener proxyPL, int decimals)
            throws ServerArchipelException, SQLException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean checkOK = true;
        try {
            String sqlStatement = "select a.originaldrivingdate,"
                    + "d.routenumber," +
                    "a.totalchargepaythisamnt," +
                    "(select sum(b.amount) from artransaction b ,artransactiontype c,invoiceheader i " +
                    "where i.routecontrol_id = a.routecontrol_id and b.invoiceheader_id = i.invoiceheader_id and b.debitcredit = 'D' " +
                    "and b.artransactiontype_id =  c.artransactiontype_id and c.debitcredit = 'D' and c.typenumber = 1 " +
                    "and b.paymenttype = 1 and b.businessunit_id = ? and b.route_id = d.route_id " +
                    "and (nvl(b.parentartransaction_id, 0) = 0 or b.parentartransaction_id = b.artransaction_id))," +
                    "a.totalcodpaythisamnt," +
                    "(select sum(e.amount) from artransaction e ,artransactiontype f,invoiceheader i2 " +
                    "where i2.routecontrol_id = a.routecontrol_id and e.invoiceheader_id = i2.invoiceheader_id and e.debitcredit = 'D' " +
                    "and e.artransactiontype_id =  f.artransactiontype_id and f.debitcredit = 'D' and f.typenumber = 1 " +
                    "and e.paymenttype = 0 and e.businessunit_id = ? and e.route_id = d.route_id " +
                    "and (nvl(e.parentartransaction_id, 0) = 0 or e.parentartransaction_id = e.artransaction_id)) " +
                    "from routecontrol a,route d where a.settlementstatus=3 and nvl(a.arbalance_id, 0) = 0 " +
                    "and a.route_id = d.route_id and a.plant_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            // The first two placeholders belong to the two subqueries and take the business unit;
            // the third, in the outer query, takes the plant.
            stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, this.getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();

            while (rs.next()) {
                Date date = rs.getDate(1);
                int routenr = rs.getInt(2);
                double totalChargeRoute = ABSUtil.round(rs.getDouble(3), decimals);
                // A subquery with no matching transactions yields NULL, so the AR side reads as
                // 0.0.
                double totalChargeAR = ABSUtil.round(rs.getDouble(4), decimals);
                double totalCODRoute = ABSUtil.round(rs.getDouble(5), decimals);
                double totalCODAR = ABSUtil.round(rs.getDouble(6), decimals);
                // The line prints COD before charge, unlike the column order, with the date in the
                // default locale format.
                proxyPL.setMessage(ABSUtil.rightPad(DateFormat.getDateInstance().format(date), 14, ' ')
                        + ABSUtil.rightPad(String.valueOf(routenr), 8, ' ')
                        + ABSUtil.LeftPad(String.valueOf(totalCODRoute), 15, ' ')
                        + "   "
                        + ABSUtil.LeftPad(String.valueOf(totalCODAR), 15, ' ')
                        + "   "
                        + ABSUtil.LeftPad(String.valueOf(totalChargeRoute), 18, ' ')
                        + "   "
                        + ABSUtil.LeftPad(String.valueOf(totalChargeAR), 18, ' '));
                // Only the rounded sums are compared, not each part: route charge 100 plus COD 50
                // against AR charge 120 plus COD 30 gives 150 on both sides and passes.
                double totalRoute = ABSUtil.round(totalChargeRoute + totalCODRoute, decimals);
                double totalAR = ABSUtil.round(totalChargeAR + totalCODAR, decimals);
                if (totalRoute != totalAR) {
                    checkOK = false;
                }
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return checkOK;
    }
}
