/*
 * Persists a customer's extra settings in CUSTOMEREXTRAINFO, one row per customer ID. The
 * constructor sets the inherited SQL strings from private builders, including a row-locking query
 * that reads SYSTEMUSER_ID and TIMESTAMP. Insert and update share createOrStore, which differs
 * between them only in where the ID is bound, and loadInfo reads columns back in select order.
 * Boolean flags are stored as the strings "Y" and "N". A separate lookup reports the merchandise
 * buyout flag for one customer on the transaction's connection.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerExtraInfo extends PersistenceDelegate<CustomerExtraInfo> implements IPDCustomerExtraInfo {

    public PDCustomerExtraInfo() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList<CustomerExtraInfo> getCollection( SelectionCriteria sc ) throws ServerArchipelException {
        return null;
    }

    @Override
    public void loadInfo( PreparedStatement stmt, CustomerExtraInfo customerExtraInfo ) throws Exception {
        // index serves first as the parameter position for the ID and then, already advanced to 2,
        // as the column position, which skips CUSTOMER_ID.
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong( index++, customerExtraInfo.getID() );
            rs = stmt.executeQuery();
            if ( !rs.next() ) {
                throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
            }
            customerExtraInfo.setStoreNumber( rs.getString( index++ ) );
            // Only an exact "Y" counts as true; "N", NULL or any other text reads as false.
            customerExtraInfo.setMyUniformAssistAllow( "Y".equals( rs.getString( index++ ) ) );
            customerExtraInfo.setSystemUserID( rs.getLong( index++ ) );
            customerExtraInfo.setTimestamp( rs.getTimestamp( index++ ) );
            customerExtraInfo.setSpecialSizeCharge( "Y".equals( rs.getString( index++ ) ) );
            customerExtraInfo.setMerchandiseBuyoutCharge( "Y".equals( rs.getString( index++ ) ) );
            customerExtraInfo.setGuaranteedMinimumDelivery( "Y".equals( rs.getString( index++ ) ) );
        } finally {
            DbUtils.close( rs );
        }

    }

    /**
     * For an insert the ID is bound first, at position 1 of 8; for an update the seven values come
     * first and the ID is bound eighth for the WHERE clause. Both layouts match the column orders
     * in getSQLInsert and getSQLUpdate, so a new column must go at the same position in both SQL
     * strings and here.
     */
    public long createOrStore(
        PreparedStatement stmt, CustomerExtraInfo customerExtraInfo, long sysUserID, boolean createOperation
        )throws SQLException {
        int index = 1;
        if ( createOperation ) {
            stmt.setLong( index++, customerExtraInfo.getID() );
        }
        stmt.setString( index++, customerExtraInfo.getStoreNumber() );
        stmt.setString( index++, customerExtraInfo.isMyUniformAssistAllow() ? "Y":"N" );
        stmt.setLong( index++, sysUserID );
        // Timestamp.valueOf takes the local date-time, so the stored stamp is the server's current
        // time in its default zone.
        stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );
        stmt.setString( index++, customerExtraInfo.isSpecialSizeCharge() ? "Y" : "N" );
        stmt.setString( index++, customerExtraInfo.isMerchandiseBuyoutCharge() ? "Y" : "N" );
        stmt.setString( index++, customerExtraInfo.hasGuaranteedMinimumDelivery() ? "Y" : "N" );

        if ( !createOperation ) {
            stmt.setLong( index++, customerExtraInfo.getID() );
        }

        int rows = stmt.executeUpdate();
        // Only the update checks the row count; a failed insert surfaces as an exception from
        // executeUpdate instead.
        if ( !createOperation ) {
            if ( rows == 0 ) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND );
            }
        }

        // Returns the caller-supplied ID in both modes; no ID is generated.
        return customerExtraInfo.getID();
    }

    @Override
    public long create( PreparedStatement stmt, CustomerExtraInfo customerExtraInfo, long sysUserID ) throws SQLException{
       return createOrStore( stmt, customerExtraInfo, sysUserID, true );
    }

    @Override
    public void store( PreparedStatement stmt, CustomerExtraInfo customerExtraInfo, long sysUserID ) throws SQLException {
        createOrStore( stmt, customerExtraInfo, sysUserID, false );
    }

    private static String getSQLSelectOneRecord() {
        return
            " select CUSTOMER_ID, STORENUMBER, MYUNIFORMASSISTALLOW, SYSTEMUSER_ID, "
            + "TIMESTAMP, SPECIALSIZECHARGE, MERCHANDISEBUYOUTCHARGE, GUARANTEEDMINIMUMDELIVERY "
            + " from CUSTOMEREXTRAINFO "+
            " where CUSTOMER_ID = ? ";
    }

    private static String getSQLInsert() {
        return new StringBuilder( " insert into CUSTOMEREXTRAINFO " ).append(
            " ( CUSTOMER_ID, " +
            "STORENUMBER, " +
            "MYUNIFORMASSISTALLOW, " +
            "SYSTEMUSER_ID, " +
            "TIMESTAMP, " +
            "SPECIALSIZECHARGE, " +
            "MERCHANDISEBUYOUTCHARGE, " +
            "GUARANTEEDMINIMUMDELIVERY)" ).append(
            " values ( " ).append(
                getParams( 8 ) ).append(
            " )" ).toString();
    }

    private static String getSQLUpdate() {
        return
            " update CUSTOMEREXTRAINFO " +
            " set STORENUMBER = ?, " +
            "MYUNIFORMASSISTALLOW = ?, " +
            "SYSTEMUSER_ID = ?, " +
            "TIMESTAMP = ?, "+
            "SPECIALSIZECHARGE = ?, " +
            "MERCHANDISEBUYOUTCHARGE = ?, " +
            "GUARANTEEDMINIMUMDELIVERY = ?  " +
             " where CUSTOMER_ID = ? ";
    }

    private static String getSQLDelete() {
        return
            " delete from CUSTOMEREXTRAINFO " +
            "where CUSTOMER_ID = ? ";
    }

    /**
     * The for update clause locks the customer's row until the surrounding transaction ends, while
     * returning who last wrote it and when.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP" +
            " from CUSTOMEREXTRAINFO"+
            " where CUSTOMER_ID = ? for update ";
    }

    @Override
    public boolean isCustomerUsingMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement =
                " select MERCHANDISEBUYOUTCHARGE  \t" +
                " from CUSTOMEREXTRAINFO  \t" +
                "where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, customerID );
            rs = stmt.executeQuery();
            if ( rs.next() ) {
                result = "Y".equals( rs.getString( 1 ) );
            }

        } catch ( Exception e ) {
            // If handle returns instead of throwing, the method goes on to return the result as it
            // stood.
            ExceptionHandlerServer.handle( e );
        } finally {
            // Only the result set and statement are closed here; the connection comes from
            // Transaction and is not closed.
            DbUtils.close( rs, stmt );
        }

        return result;

    }

}
