/*
 * Loads and replaces the AmountPerDay rows belonging to one parent record, using three SQL strings
 * supplied by the caller. loadAll binds the parent ID as its only parameter and maps result
 * columns 1 to 4 into AmountPerDay objects. storeAll first deletes all rows for the parent and
 * then inserts the given list, stamping each row with the session user's ID and the current time.
 */
package obvatia.dal;

import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.Day;
import obvatia.bl.session.Session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Library class for creating and updating AmountPerDay
 * in Persistence Classes.
 */

public class AmountPerDayPDHelper {
    private String create = null;
    private String removeAll = null;
    private String loadAll = null;
    private Session session;

    public AmountPerDayPDHelper(String create, String removeAll, String loadAll,
                                Session session) {
        this.create = create;
        this.removeAll = removeAll;
        this.loadAll = loadAll;
        this.session = session;
    }

    public ArrayList loadAll(Connection conn, long parentID)
            throws SQLException {

        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {
            stmtLoadAll = conn.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();

            ArrayList result = new ArrayList();

            while (rs.next()) {
                // Column 1 builds the Day; the amount starts at 0 and is overwritten from column 3
                // just below.
                AmountPerDay amountPerDay = new AmountPerDay(new Day(rs.getLong(1)), 0);
                amountPerDay.setDayNumber(rs.getByte(2));
                amountPerDay.setAmount(rs.getInt(3));
                amountPerDay.setPreviousAmount(rs.getInt(4));
                result.add(amountPerDay);
            }

            return result;
        } finally {
            DbUtils.close(rs);
            if (stmtLoadAll != null) {
                stmtLoadAll.close();
            }
        }

    }

    public void storeAll(Connection conn, long parentID, ArrayList values)
            throws SQLException {
        storeAll(conn, parentID, values, false);
    }

    /**
     * Has replace semantics: removeAll always runs first, so an empty list leaves the parent with
     * no rows, just as null does.
     */
    public void storeAll(Connection conn, long parentID, ArrayList values, boolean onlyPos)
            throws SQLException {

        PreparedStatement stmt = null;

        try {
            // remove all data
            stmt = conn.prepareStatement(removeAll);
            stmt.setLong(1, parentID);
            stmt.execute();
            // The delete statement is closed before the variable is reused for the insert; the
            // finally block only closes the insert statement.
            DbUtils.close(stmt);

            // null result only delete all data
            if (values == null) {
                return;
            }

            // insert data from "values"
            stmt = conn.prepareStatement(create);
            for (Iterator it = values.iterator(); it.hasNext(); ) {
                AmountPerDay amountPerDay = (AmountPerDay) it.next();
                // With onlyPos, rows whose amount is 0 or negative are skipped, e.g. amounts [5,
                // 0, -2] store only 5.
                if (onlyPos && amountPerDay.getAmount() <= 0) {
                    continue;
                }

                stmt.setLong(1, parentID);
                stmt.setLong(2, amountPerDay.getID());
                stmt.setInt(3, amountPerDay.getAmount());
                stmt.setInt(4, amountPerDay.getPreviousAmount());
                stmt.setLong(5, session.getSysUserProfile().getID());
                // The timestamp is taken per row, so rows inserted in one call may carry slightly
                // different times.
                stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
                stmt.execute();
            }
        } finally {
            DbUtils.close(stmt);
        }
    }

}
