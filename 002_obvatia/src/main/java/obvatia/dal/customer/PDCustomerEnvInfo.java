/*
 * Maps one customer's environmental record to the CUSTOMERENVINFO table, keyed by the customer ID,
 * through the PersistenceDelegate framework. The constructor fills the inherited CREATE, LOAD,
 * STORE and REMOVE SQL strings. create, store and loadInfo bind or read columns in exactly the
 * order those strings list them. Municipality and waste site are held as references that carry
 * only their IDs: a missing reference is written as SQL NULL, and a NULL column is read back as a
 * null reference. Each write stamps the row with the caller's system user ID and the current time.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.Municipality;
import obvatia.bl.customer.WasteSite;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerEnvInfo extends PersistenceDelegate<CustomerEnvInfo> implements IPDCustomerEnvInfo {
    public PDCustomerEnvInfo() {
        // The values list is built by getParams(8) to match the eight columns. create binds them
        // by position in this column order, so a column added here needs a matching bind there.
        CREATE = new StringBuilder("insert into CUSTOMERENVINFO ").append(
            "(" +
                "CUSTOMER_ID, " +
                "WASTEPERYEAR, " +
                "MUNICIPALITY_ID, " +
                "WASTESITE_ID, " +
                "STARTDATEPOWEROFATT, " +
                "ENDDATEPOWEROFATT, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
            ") " ).append(
            "values ( " ).append(
                getParams( 8 )
            ).append(
            " )" ).
        toString();

        // CUSTOMER_ID is selected first even though the caller already has it, which is why
        // loadInfo starts reading at column 2.
        LOAD = "select " +
            "CUSTOMER_ID, " +
            "WASTEPERYEAR, " +
            "MUNICIPALITY_ID, " +
            "WASTESITE_ID, " +
            "STARTDATEPOWEROFATT, " +
            "ENDDATEPOWEROFATT, " +
            "SYSTEMUSER_ID, " +
            "TIMESTAMP " +
        "from CUSTOMERENVINFO " +
        "where CUSTOMER_ID = ?";

        // The key is the last placeholder, so store binds the seven new values first and the
        // customer ID eighth.
        STORE = "update CUSTOMERENVINFO set " +
            "WASTEPERYEAR = ?, " +
            "MUNICIPALITY_ID = ?, " +
            "WASTESITE_ID = ?, " +
            "STARTDATEPOWEROFATT = ?, " +
            "ENDDATEPOWEROFATT = ?, " +
            "SYSTEMUSER_ID = ?, " +
            "TIMESTAMP = ?  " +
            "where " +
            "CUSTOMER_ID = ? ";

        REMOVE = "delete from CUSTOMERENVINFO where CUSTOMER_ID = ? ";
    }

    @Override
    public long create( PreparedStatement stmt, CustomerEnvInfo obj, long sysUserID ) throws Exception {
        CustomerEnvInfo customerenvinfo = obj;
        int index = 1;
        stmt.setLong  (index++, customerenvinfo.getID() );
        stmt.setLong  (index++, customerenvinfo.getWastePerYear() );

        // A null municipality becomes a typed NUMERIC NULL, so the column stays empty instead of
        // receiving an ID.
        if( customerenvinfo.getMunicipality() == null ) {
            stmt.setNull( index++, java.sql.Types.NUMERIC );
        } else {
            stmt.setLong  (index++, customerenvinfo.getMunicipality().getID() );
        }

        if( customerenvinfo.getWasteSite() == null ) {
            stmt.setNull( index++, java.sql.Types.NUMERIC );
        } else {
            stmt.setLong  (index++, customerenvinfo.getWasteSite().getID() );
        }

        stmt.setDate  (index++, customerenvinfo.getStartDatePowerOfAtt() );
        stmt.setDate  (index++, customerenvinfo.getEndDatePowerOfAtt() );
        stmt.setLong  (index++, sysUserID );
        // The timestamp comes from the server clock at write time, not from the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.execute();

        return customerenvinfo.getID();
    }

    @Override
    public void store( PreparedStatement stmt, CustomerEnvInfo obj, long sysUserID ) throws Exception {
        CustomerEnvInfo customerenvinfo = obj;

        int index = 1;
        stmt.setLong( index++, customerenvinfo.getWastePerYear() );

        if ( customerenvinfo.getMunicipality() == null ) {
            stmt.setNull( index++, java.sql.Types.NUMERIC );
        } else {
            stmt.setLong( index++, customerenvinfo.getMunicipality().getID() );
        }

        if ( customerenvinfo.getWasteSite() == null ) {
            stmt.setNull( index++, java.sql.Types.NUMERIC );
        } else {
            stmt.setLong( index++, customerenvinfo.getWasteSite().getID() );
        }

        stmt.setDate( index++, customerenvinfo.getStartDatePowerOfAtt() );
        stmt.setDate( index++, customerenvinfo.getEndDatePowerOfAtt() );
        stmt.setLong( index++, sysUserID );
        stmt.setTimestamp( index++, new Timestamp( System.currentTimeMillis() ) );
        stmt.setLong( index++, obj.getID() );
        int rows = stmt.executeUpdate();
        // No updated row means no record exists for this customer; this is reported as an
        // SQLException whose vendor code is NO_DATA_FOUND.
        if ( rows == 0 ) {
            throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
        }
    }

    @Override
    public ArrayList getCollection( SelectionCriteria sc ) throws ServerArchipelException{
        throw new UnsupportedOperationException( "Method PDCustomerEnvInfo.getCollection not implemented yet" );
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerEnvInfo obj) throws Exception {
        ResultSet rs = null;
        try{
            CustomerEnvInfo customerenvinfo = obj;
            stmt.setLong(1, customerenvinfo.getID() );
            rs = stmt.executeQuery();
            if( ! rs.next() ){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            int index = 2;
            customerenvinfo.setWastePerYear( rs.getLong( index++ ));

            long municipality_id = rs.getLong( index++ );
            // getLong returns 0 for SQL NULL, so only wasNull tells an absent municipality from
            // one with ID 0.
            if ( rs.wasNull() ) {
                customerenvinfo.setMunicipality( null );
            } else {
                // Only the ID is filled in; the municipality's other fields are not loaded here.
                customerenvinfo.setMunicipality( new Municipality( municipality_id ) );
            }

            long wastesite_id = rs.getLong( index++ );
            if ( rs.wasNull() ) {
                customerenvinfo.setWasteSite( null );
            } else {
                customerenvinfo.setWasteSite( new WasteSite( wastesite_id ) );
            }

            customerenvinfo.setStartDatePowerOfAtt( rs.getDate( index++ ) );
            customerenvinfo.setEndDatePowerOfAtt( rs.getDate( index++ ) );
            customerenvinfo.setSystemUserID( rs.getLong( index++ ) );
            customerenvinfo.setTimestamp( rs.getTimestamp( index++ ) );
        }finally{
            DbUtils.close( rs );
        }
    }
}
