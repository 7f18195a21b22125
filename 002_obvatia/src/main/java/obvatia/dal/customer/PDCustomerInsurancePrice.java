/*
 * Keeps a customer's dated insurance prices in CUSTOMERINSURANCEPRICE as child rows under
 * PDPOChild, each with its own ID and a CUSTOMER_ID pointing at the parent. The constructor hands
 * the insert, update and delete SQL to the parent class and sets LOAD to select every price of one
 * customer. create and store share createOrStore, which draws a new table ID on insert. loadAll
 * returns the full price history, and getActualPrice picks the price in force on a given date.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerInsurancePrice extends PDPOChild<CustomerInsurancePrice> implements IPDCustomerInsurancePrice {

    public PDCustomerInsurancePrice() {

        super(
            "insert into CUSTOMERINSURANCEPRICE (" +
                "customerinsuranceprice_id, " +
                "customer_id, " +
                "price, " +
                "startdate, " +
                "systemuser_id, " +
                "timestamp " +
            ") " +
            "values (" +
             getParams( 6 ) + ")", // create

             "update CUSTOMERINSURANCEPRICE set " +
                "customer_id = ?, " +
                "price = ?, " +
                "startdate = ?, " +
                "systemuser_id = ?, " +
                "timestamp = ?  " +
            " where " +
                "customerinsuranceprice_id = ?",

             "delete from CUSTOMERINSURANCEPRICE where customerinsuranceprice_id = ?"//delete
        );

        // The column order here (ID, price, start date, user, timestamp) is what loadAll reads by
        // position; getActualPrice uses its own query with start date before price.
        LOAD = "select customerinsuranceprice_id, price, startdate, systemuser_id, timestamp  " +
            "from customerinsuranceprice " +
            "where customer_id = ?";
    }

    @Override
    public ArrayList loadAll( long parentID ) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList list = null;
        try {
            stmtLoadAll = con.prepareStatement(LOAD);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            list = new ArrayList();
            while (rs.next()) {
                long id = rs.getLong(1);
                CustomerInsurancePrice customerinsuranceprice = new CustomerInsurancePrice( id );
                customerinsuranceprice.setCustomer(new Customer(parentID));
                customerinsuranceprice.setPrice(rs.getDouble(2));
                customerinsuranceprice.setStartDate(rs.getDate(3));
                customerinsuranceprice.setSystemUserID(rs.getLong(4));
                customerinsuranceprice.setTimestamp(rs.getTimestamp(5));
                list.add(customerinsuranceprice);
            }
        } catch ( Exception e){
            ExceptionHandlerServer.handle( e );
        } finally {
            // Closing is wrapped so that a failure there goes to the same handler instead of
            // escaping the finally block.
            try{
                DbUtils.close(rs);
                if (stmtLoadAll != null){
                    stmtLoadAll.close();
                }
            } catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
        return list;
    }

    @Override
    public void load( CustomerInsurancePrice po ) throws ServerArchipelException{
    }

    /**
     * On insert a new ID comes from getTableNextID and is bound first, giving the order ID,
     * customer, price, start date, user, timestamp. On update those five values come first and the
     * existing ID is bound sixth for the WHERE clause. The row's customer is always parentID, not
     * the object's own customer reference.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation ) throws SQLException{
        int index = 1;
        long id = 0;
        CustomerInsurancePrice customerinsuranceprice= (CustomerInsurancePrice) po;

        if( createOperation ){
            try{
                id = getTableNextID( Transaction.getConnection(), "CUSTOMERINSURANCEPRICE");
            }catch( Exception ex){
                // Any failure to get the next ID is rethrown as an SQLException carrying a
                // localized message.
                throw new SQLException( getResourceBundle().getString( "msgFail_to_get_nextID" ) );
            }
            stmt.setLong(index++, id);
            // The new ID is stored on the object before the insert executes.
            po.setID(id);
        }

        stmt.setLong( index++, parentID);
        stmt.setDouble( index++, customerinsuranceprice.getPrice());
        stmt.setDate( index++, customerinsuranceprice.getStartDate());
        stmt.setLong( index++, sysUserID );
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

        if( !createOperation ){
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        if( !createOperation ){
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }

        // Returns the new ID on insert and 0 on update, since id is assigned only in the create
        // branch.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, CustomerInsurancePrice po, long sysUserID) throws SQLException{
        return createOrStore( stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, CustomerInsurancePrice po, long sysUserID) throws SQLException{
        createOrStore( stmt, parentID, po, sysUserID, false);
    }


    @Override
    public long getParentID(PersistentObject po) {
        CustomerInsurancePrice customerinsuranceprice = (CustomerInsurancePrice) po;
        // Requires the price to have a customer reference; the parent key is that customer's ID.
        return customerinsuranceprice.getCustomer().getID();
    }

    @Override
    public String getErrorMessage( PersistentObject po ) {
        CustomerInsurancePrice customerinsuranceprice = (CustomerInsurancePrice) po;
        return customerinsuranceprice.toString();
    }

    @Override
    public IPOPrice getActualPrice( long parentID, Date date ) throws ServerArchipelException{
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            con = Transaction.getConnection();
            stmt = null;
            rs = null;

            String sqlStatement =
                "SELECT CustomerInsurancePrice_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "+
                "FROM  CustomerInsurancePrice  " +
                "where CUSTOMER_ID = ? and  STARTDATE <= ? " +
                "ORDER BY STARTDATE DESC ";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, parentID );
            stmt.setDate( 2, date );
            rs = stmt.executeQuery();

            if ( !rs.next() ) {
                return null;
            } else {
                // This query's columns are ID, start date, price, so price is read from column 3
                // and start date from column 2.
                long id = rs.getLong( 1 );
                CustomerInsurancePrice customerinsuranceprice = new CustomerInsurancePrice( id );
                customerinsuranceprice.setCustomer( new Customer( parentID ) );
                customerinsuranceprice.setPrice( rs.getDouble( 3 ) );
                customerinsuranceprice.setStartDate( rs.getDate(2) );
                customerinsuranceprice.setSystemUserID( rs.getLong( 4 ) );
                customerinsuranceprice.setTimestamp( rs.getTimestamp( 5 ) );
                return customerinsuranceprice;
            }

        } catch ( Exception e){
            ExceptionHandlerServer.handle( e );
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when an exception was handled without being rethrown.
        return null;
    }
}
