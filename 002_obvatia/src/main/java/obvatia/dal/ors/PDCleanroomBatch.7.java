package obvatia.dal.ors;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate for CleanroomBatch
 */
@Repository
public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch {


    /**
     * Makes the batch's internal cart available again: it sets the status to the "CA"/"10" status
     * ID and unlinks the cart from its cleanroom batch. The batch must have an internal cart,
     * since its ID is read without a check.
     */
    @Override
    public void clearInternalCartForCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // The status ID depends on the session locale passed to the lookup.
            long statusAvailableCart = AppServer.getInstance().getStatusID("CA", "10", getSession().getLocale());

            String sqlStatement = "UPDATE CART C" +
                    " SET C.STATUS_ID = ?, C.CLEANROOMBATCH_ID = NULL , C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? \n" +
                    "WHERE C.CART_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, statusAvailableCart);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, cleanroomBatch.getInternalCart().getID());

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /**
     * Detaches the cart only if it is still the batch's internal cart; otherwise no row changes
     * and the method still returns true. It returns false only when an SQLException has been
     * handled.
     */
    @Override
    public boolean removeCartFromCleanroomBatch(long cleanRoomBatchID, long cartID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " UPDATE CLEANROOMBATCH CB " +
                    " SET CB.INTERNALCART_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? " +
                    " WHERE  CB.CLEANROOMBATCH_ID = ? " +
                    " and CB.INTERNALCART_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setNull(index++, Types.NUMERIC);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, cleanRoomBatchID);
            stmt.setLong(index++, cartID);

            stmt.execute();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(stmt);
        }
        return true;
    }


    @Override
    public void updatePrintedCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE CLEANROOMBATCH CB  " +
                    " SET CB.BATCHCARDPRINTEDDATE = ?, CB.BATCHCARDPRINTEDEMPLOYEE_ID = ?, CB.INTERNALCART_ID = ? ,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? " +
                    " WHERE  CB.CLEANROOMBATCH_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Two separate Timestamps are created, so the printed date and the row timestamp can
            // differ by a few milliseconds.
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, cleanroomBatch.getBatchCardPrintedEmployee().getID());
            stmt.setLong(index++, cleanroomBatch.getInternalCart().getID());
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, cleanroomBatch.getID());
            stmt.execute();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }



    /**
     * A customer is valid for the batch unless its market segment has BATCHCHECK 'Y' and another
     * customer in the same segment is already linked to the batch through distribution point and
     * department. An unknown customer counts as valid. On an SQL error the result is whatever
     * valid held at that point, after the handler has run.
     */
    @Override
    public boolean validateMarketSegment(long customerID, long cleanroomBatchID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean valid = true;
        try {
            String sqlStatement = "select M.BATCHCHECK, M.MARKETSEGMENT_ID \n" +
                    "  from CUSTOMER C, MARKETSEGMENT M\n" +
                    " where M.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID\n" +
                    "   and C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                boolean batchCheck = "Y".equals(rs.getString(1));
                long marketSegmentID = rs.getLong(2);

                if (batchCheck) {
                    sqlStatement = "select C.MARKETSEGMENT_ID\n" +
                            "  from CLEANROOMBATCHCUSTOMER CBC,\n" +
                            "       DISTRIBUTIONPOINT      DP,\n" +
                            "       DEPARTMENT             DEP,\n" +
                            "       CUSTOMER               C\n" +
                            " where CBC.CLEANROOMBATCH_ID = ?\n" +
                            "   and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                            "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                            "   and DEP.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "   and C.CUSTOMER_ID <> ?\n" +
                            "   and C.MARKETSEGMENT_ID = ? ";


                    // The first result set and statement are closed before the variables are
                    // reused, because the finally block only closes the last pair.
                    DbUtils.close(rs,stmt);

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, cleanroomBatchID);
                    stmt.setLong(2, customerID);
                    stmt.setLong(3, marketSegmentID);

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        valid = false;
                    }

                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return valid;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return valid;
    }

    /**
     * Applies only when the customer's debtor has OWNBATCH 'Y'. The batch is then invalid if it
     * already holds any customer with a different debtor. Customers without a debtor row count as
     * valid.
     */
    @Override
    public boolean validateOwnBatchCustomer(long customerID, long cleanroomBatchID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean valid = true;
        try {
            String sqlStatement = "select D.OWNBATCH \n" +
                    "  from CUSTOMER C, CUSTOMER D \n" +
                    "  where C.CUSTOMER_ID = ?\n" +
                    "  and D.CUSTOMER_ID = C.Debtor_Id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                boolean ownBatch = "Y".equals(rs.getString(1));

                if (ownBatch) {
                    sqlStatement = "select 1\n" +
                            "  from CLEANROOMBATCHCUSTOMER CBC,\n" +
                            "       DISTRIBUTIONPOINT      DP,\n" +
                            "       DEPARTMENT             DEP,\n" +
                            "       CUSTOMER               C\n" +
                            " where CBC.CLEANROOMBATCH_ID = ?\n" +
                            "   and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                            "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                            "   and DEP.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "   and C.Debtor_Id <> (select c2.debtor_id from customer c2 where c2.customer_id = ?)";


                    DbUtils.close(rs,stmt);

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, cleanroomBatchID);
                    stmt.setLong(2, customerID);

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        valid = false;
                    }

                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return valid;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return valid;
    }

    /**
     * The mirror case of validateOwnBatchCustomer, for a debtor with OWNBATCH 'N'. The batch is
     * invalid only if it already holds an OWNBATCH 'Y' customer of another debtor. The local
     * ownBatch is true here when the flag is 'N'.
     */
    @Override
    public boolean validateNotOwnBatchCustomer(long customerID, long cleanroomBatchID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean valid = true;
        try {
            String sqlStatement = "select D.OWNBATCH \n" +
                    "  from CUSTOMER C, CUSTOMER D \n" +
                    "  where C.CUSTOMER_ID = ?\n" +
                    "  and D.CUSTOMER_ID = C.Debtor_Id";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Any value other than 'N', including null, skips the second query and counts as
                // valid.
                boolean ownBatch = "N".equals(rs.getString(1));

                if (ownBatch) {
                    sqlStatement = "select 1\n" +
                            "  from CLEANROOMBATCHCUSTOMER CBC,\n" +
                            "       DISTRIBUTIONPOINT      DP,\n" +
                            "       DEPARTMENT             DEP,\n" +
                            "       CUSTOMER               C\n" +
                            " where CBC.CLEANROOMBATCH_ID = ?\n" +
                            "   and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                            "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                            "   and DEP.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "   and C.OWNBATCH = 'Y'\n" +
                            "   and C.Debtor_Id <> (select c2.debtor_id from customer c2 where c2.CUSTOMER_ID = ?)";

                    DbUtils.close(rs,stmt);

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, cleanroomBatchID);
                    stmt.setLong(2, customerID);

                    rs = stmt.executeQuery();

                    if (rs.next()) {
                        valid = false;
                    }

                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return valid;
        } finally {
            DbUtils.close(rs,stmt);
        }
        return valid;

    }

    @Override
    public boolean validateWashingProcess(String washingProcessCode, String cleanroomBatchWashingProcessCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean valid = false;
        try {
            String sqlStatement = "SELECT WP.WASHINGPROCESS_ID FROM WASHINGPROCESS WP WHERE WP.CODE = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, cleanroomBatchWashingProcessCode);
            rs = stmt.executeQuery();
            // When no washing process matches the batch code, no rows are read and the method
            // returns false.
            if (rs.next()) {
                long washProcessId = rs.getLong(1);
                sqlStatement = "SELECT WP.CODE\n" +
                        "  FROM WASHINGPROCESSALTERNATIVE WPA\n" +
                        "  JOIN WASHINGPROCESS WP\n" +
                        "    ON WPA.ALTERNATIVEWASHINGPROCESS_ID = WP.WASHINGPROCESS_ID\n" +
                        " WHERE WPA.WASHINGPROCESS_ID = ?\n ";

                DbUtils.close(rs,stmt);

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, washProcessId);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    // Returns true as soon as one alternative of the batch's washing process has
                    // the requested code. A washing process that is only equal to the batch's own
                    // process, with no alternative row, leaves valid false. A null CODE in an
                    // alternative row would throw here rather than in SQL.
                    if (rs.getString(1).equals(washingProcessCode)) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return valid;
    }


    /**
     * The status values written by these updates are: 4 for washed, 5 for dried, 6 for folded, 7
     * for out of cleanroom, and 2 for completed. A null or empty list changes nothing.
     */
    @Override
    public void updateCleanroomBatchStatusToWashed(List<Long> cleanroomBatchIDList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            // This check must come before argumentsListForStatusUpdate, which fails on an empty
            // list.
            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.WASHEDDATE = ?, CB.BATCHSTATUS = ?, CB.WASHEDUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            setParametersForNextStatus(cleanroomBatchIDList, stmt, 4);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateCleanroomBatchStatusToDried(List<Long> cleanroomBatchIDList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.DRIEDDATE = ?, CB.BATCHSTATUS = ?, CB.DRIEDUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            setParametersForNextStatus(cleanroomBatchIDList, stmt, 5);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateCleanroomBatchStatusToFolded(List<Long> cleanroomBatchIDList) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.FOLDEDDATE = ?, CB.BATCHSTATUS = ?, CB.FOLDEDUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            setParametersForNextStatus(cleanroomBatchIDList, stmt, 6);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateCleanroomBatchStatusToCompleted(List<Long> cleanroomBatchIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }


            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.COMPLETIONDATE = ?, CB.COMPLETIONWORKSTATION_ID = ?, CB.BATCHSTATUS = ?, CB.COMPLETIONUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            // Binds by hand instead of through setParametersForNextStatus, because this SQL has
            // seven SET placeholders with the completion workstation in second place. The IDs
            // start at index 8, and the status written here is 2.
            int index = 1;
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setInt(index++, 2);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, getSession().getWorkstationID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            for (Long cleanroomBatchID : cleanroomBatchIDList) {
                stmt.setLong(index++, cleanroomBatchID);
            }

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Builds the placeholder list for an IN clause, one "?" per ID. For three IDs the builder
     * holds " ?,  ?,  ?, " and cutting the last two characters leaves " ?,  ?,  ?". The list must
     * not be empty, because substring would then get an end index of -2 and throw; every caller
     * returns early on a null or empty list before calling this.
     */
    private String argumentsListForStatusUpdate(List<Long> cleanroomBatchIDList) {
        StringBuilder batchIds = new StringBuilder();
        for (Long cleanroomBatchID : cleanroomBatchIDList) {
            batchIds.append(" ?, ");
        }
        String list = batchIds.substring(0, batchIds.length() - 2);
        return list;
    }

    @Override
    public void updateCleanroomBatchStatusToOutOfCleanroom(List<Long> cleanroomBatchIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.OUTOFCLEANROOMDATE = ?, CB.BATCHSTATUS = ?, CB.OUTOFCLEANROOMUSER_ID = ?,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            setParametersForNextStatus(cleanroomBatchIDList, stmt, 7);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Binds the six SET parameters shared by the forward status updates, in the order their SQL
     * lists them: date, status, acting user, workstation, timestamp, system user. The batch IDs
     * follow from index 7, so for three IDs the statement needs nine placeholders. Any change to
     * the SET column order in a caller must be matched here.
     */
    private void setParametersForNextStatus(List<Long> cleanroomBatchIDList, PreparedStatement stmt, int status) throws SQLException {
        int index = 1;
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, status);
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        stmt.setLong(index++, getSession().getWorkstationID());
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        for (Long cleanroomBatchID : cleanroomBatchIDList) {
            stmt.setLong(index++, cleanroomBatchID);
        }
    }

    /**
     * Reverses the dried step: it sets the status back to 4 and clears the dried date and user,
     * while the washed date and user stay as they are.
     */
    @Override
    public void updateCleanroomBatchStatusBackToWashed(List<Long> cleanroomBatchIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {

            if (cleanroomBatchIDList == null || cleanroomBatchIDList.isEmpty()) {
                return;
            }

            String list = argumentsListForStatusUpdate(cleanroomBatchIDList);

            String sqlStatement = new StringBuilder(" UPDATE CLEANROOMBATCH CB  ")
                    .append(" SET CB.DRIEDDATE = NULL, CB.BATCHSTATUS = ?, CB.DRIEDUSER_ID = NULL,  CB.LASTUPDATEDWORKSTATION_ID = ?, CB.TIMESTAMP = ?, CB.SYSTEMUSER_ID = ? ")
                    .append(" WHERE  CB.CLEANROOMBATCH_ID in ( ")
                    .append(list)
                    .append(" )")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            // Binds the same parameters this call is given, but this SQL has only four SET
            // placeholders before the IN list. The binding order of setParametersforPreviousStatus
            // must therefore match status, workstation, timestamp, system user, followed by the
            // IDs.
            setParametersforPreviousStatus(cleanroomBatchIDList, stmt, 4);

            stmt.execute();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

}
