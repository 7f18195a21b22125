/*
 * Reads and writes country communication settings in COUNTRYCOMMINFO: a national prefix, its mask
 * and the national phone number length, keyed by COUNTRY_ID. The constructor fills CREATE, STORE,
 * REMOVE and LOAD from the private SQL builders. create, store and loadInfo receive prepared
 * statements and bind or read columns in the order the SQL lists them, and create and store share
 * createOrStore. getCollection builds its own query from the select-all SQL plus optional
 * selection criteria.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CountryCommInfo;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCountryCommInfo
    extends PersistenceDelegate<CountryCommInfo>
    implements IPDCountryCommInfo {

    
    public PDCountryCommInfo (){
        CREATE=getSQLInsert();
        STORE=getSQLUpdate();
        REMOVE=getSQLDelete();
        LOAD=getSQLSelectOneRecord();
    }

    /**
     * Loads all rows, optionally filtered. The base query ends in where 0=0, so any criteria text
     * can be joined with AND, and variables are bound only when criteria text exists.
     */
    @Override
    public ArrayList getCollection ( SelectionCriteria sc ) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        ArrayList al=null;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere( sc );
            if ( sqlWhere != null )
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            stmt = con.prepareStatement( sqlStatement );
            if ( sqlWhere != null )
                doBindVariables(stmt, sc );

            rs = stmt.executeQuery();

            // The fetch size only sets the list's initial capacity; the list grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());
            while( rs.next() ) {
                // Column 1 is the country ID, used as the object ID. index is moved to 2 so the
                // remaining columns are read in SELECT order.
                long id = rs.getLong(1);
                int index = 1;
                index++;
                CountryCommInfo countrycomminfo;
                countrycomminfo = new CountryCommInfo(id);
                countrycomminfo.setNationalPrefix( rs.getString(index++) );
                countrycomminfo.setNationalPrefixMask( rs.getString(index++) );
                countrycomminfo.setNationalPhoneLength( rs.getByte(index++) );
                countrycomminfo.setSystemUserID(rs.getLong(index++));
                countrycomminfo.setTimestamp(rs.getTimestamp(index++));
                al.add(countrycomminfo);
            }
        }
        catch (Exception e) {
            // Errors are logged and thrown on to the caller.
            ExceptionHandlerServer.handle(e);
        } finally {
        	// Close failures are caught here and sent to handleWithLogOnly, so they do not escape
        	// the finally block in place of the result or an earlier exception.
        	try {
            DbUtils.close( rs, stmt );
        }catch (Exception e) {
        	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
            
        }
        return al;
    }

    /**
     * Binds the object's ID to the caller's statement and throws NO_DATA_FOUND when no row exists.
     * Otherwise it copies columns 2 to 6 into po. Only the result set is closed; the statement
     * stays with the caller.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CountryCommInfo po) throws Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            CountryCommInfo countrycomminfo = po;
            stmt.setLong(1, countrycomminfo.getID());
            rs = stmt.executeQuery();
            if( !rs.next() ){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            index = 2;
            countrycomminfo.setNationalPrefix( rs.getString(index++) );
            countrycomminfo.setNationalPrefixMask( rs.getString(index++) );
            countrycomminfo.setNationalPhoneLength(rs.getByte(index++));
            countrycomminfo.setSystemUserID(rs.getLong(index++));
            countrycomminfo.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(CountryCommInfo po) throws ServerArchipelException{
        CountryCommInfo countrycomminfo = po;

        return;
    }

    /**
     * For an insert, the ID is parameter 1 and the other five follow, matching the six INSERT
     * placeholders. For an update, the five SET values come first and the ID is parameter 6, for
     * the WHERE. Example: an update binds prefix 1, mask 2, length 3, user 4, time 5, ID 6. Only
     * an update with no matching row raises NO_DATA_FOUND, and the returned ID is always 0.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception{
        long id=0;
        int index = 1;
        CountryCommInfo countrycomminfo = (CountryCommInfo)po;
        if( createOperation ){
            stmt.setLong(index++, countrycomminfo.getID());
        }
        stmt.setString(index++, countrycomminfo.getNationalPrefix() );
        stmt.setString(index++, countrycomminfo.getNationalPrefixMask() );
        stmt.setByte(index++, countrycomminfo.getNationalPhoneLength() );
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()) );
        if( !createOperation ){
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        if( !createOperation ){
            if( rows == 0 ){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, CountryCommInfo po, long sysUserID) throws Exception{
        return createOrStore( stmt, po, sysUserID, true);
    }
    
    @Override
    public void store(PreparedStatement stmt, CountryCommInfo po, long sysUserID) throws Exception{
        createOrStore( stmt, po, sysUserID, false);
    }

    private static String getSQLSelectAll(){
        return "select COUNTRY_ID, NATIONALPREFIX, NATIONALPREFIXMASK, NATIONALPHONENOLENGTH, "
            + "SYSTEMUSER_ID, TIMESTAMP from COUNTRYCOMMINFO where 0=0";
    }

    private static String getSQLSelectOneRecord(){
        return "select COUNTRY_ID, NATIONALPREFIX, NATIONALPREFIXMASK, NATIONALPHONENOLENGTH, "
            + "SYSTEMUSER_ID, TIMESTAMP from COUNTRYCOMMINFO where COUNTRY_ID = ?";
    }

    private static String getSQLInsert(){
        String s = "insert into COUNTRYCOMMINFO"
            + " (COUNTRY_ID, NATIONALPREFIX, NATIONALPREFIXMASK, NATIONALPHONENOLENGTH, "
            + "SYSTEMUSER_ID, TIMESTAMP ) values ( "
            + getParams( 6 )
            + ")";
        return s;
    }

    private static String getSQLUpdate(){
        return "update COUNTRYCOMMINFO" 
            + " set NATIONALPREFIX = ?, NATIONALPREFIXMASK = ?, NATIONALPHONENOLENGTH = ?, "
            + "SYSTEMUSER_ID = ?, TIMESTAMP = ?  where COUNTRY_ID = ? ";
    }

    private static String getSQLDelete(){
        return "delete from COUNTRYCOMMINFO where COUNTRY_ID = ? ";
    }

    /**
     * Selects one country's audit columns with FOR UPDATE, which locks that row until the
     * transaction ends.
     */
    private static String getLockAndGetUpdateInfo(){
        return "select SYSTEMUSER_ID, TIMESTAMP from COUNTRYCOMMINFO where COUNTRY_ID = ? for update ";
    }
}
