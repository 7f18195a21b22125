package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.SqlRows;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * CLASS containing all database functionality
 * needed by the <code>CustomerDeliveryScheme</code> BO.
 */
@Repository
public final class PDCustomerDeliveryScheme extends PDPOChild<CustomerDeliveryScheme> implements IPDCustomerDeliveryScheme {

    /**
     * Removes every day row of one delivery scheme for a customer. No row count is checked, so
     * deleting nothing is not an error.
     */
    private static final String REMOVEDELIVERSCHEME= "delete from CUSTOMERDELIVERYSCHEME where customer_id = ? and DELIVERYSCHEME_ID = ? ";
    /**
     * Removes all delivery scheme rows of a customer, across every scheme and day.
     */
    private static final String REMOVEDELIVERSCHEMEFORONECUSTOMER= "delete from CUSTOMERDELIVERYSCHEME where customer_id = ? ";
    // the parameters in createStoreRouteStop are set in this column order
    private final String CREATEROUTESTOP = new StringBuilder("insert into ROUTESTOP ")
    .append("(ROUTESTOP_ID, ")
    .append("ROUTE_ID, ")
    .append("STOPNUMBER, ")
    .append("CUSTOMER_ID, ")
    .append("CONTACTPERSON_ID, ")
    .append("DELIVERYPOINT_ID, ")
    .append("SOILTICKETS,  ")
    .append("ROUTELISTINSTRUCTIONS, ")
    .append("RETURNROUTE_ID, ")
    .append("SYSTEMUSER_ID, ")
    .append("TIMESTAMP, ")
    .append("STOPTYPE, ")
    .append("INSTRUCTIONSSTARTDATE, ")
    .append("INSTRUCTIONSENDDATE,  ")
    .append("CHARGEDELIVERYFEE, ")
    .append("DATEACTIVE, ")
    .append("SORTSEQUENCE) ")
    .append(" values (")
    .append(getParams(17))
    .append(") ")
    .toString();

	/**
	 * Updates an existing route stop. The parameter order is route, stop number, customer,
	 * delivery point, system user, timestamp, return route and then the route stop ID, and
	 * createStoreRouteStop binds them in that order. Contact person, soil tickets, instructions,
	 * stop type, dates, fee and sort sequence are not changed by an update.
	 */
	private static final String STOREROUTESTOP = 
		"update ROUTESTOP set " +
		"ROUTE_ID = ?, " +
		"STOPNUMBER = ?, " +
		"CUSTOMER_ID = ?, " +
		" DELIVERYPOINT_ID = ?, " +
		" SYSTEMUSER_ID = ?, " +
		"TIMESTAMP = ?, " +
		"RETURNROUTE_ID = ? where ROUTESTOP_ID = ? ";

    /**
     * Inserts one customer delivery day. A duplicate (customer, day, type of merchandise) key
     * raises a unique-key error, and storeDeliveryDays treats that error as "already present".
     */
    private static final String ADD_DELIVERYDAY = 
    		"insert into CUSTOMERDELIVERYDAY (" +
    		"CUSTOMER_ID, " +
    		"DAY_ID, " +
    		"TYPEOFMERCHADISE, " +
    		" DELIVERYTYPE, " +
    		"SYSTEMUSER_ID, " +
    		"TIMESTAMP) " +
    		" values (?,?,?,?,?,?) ";

    /**
     * Deletes the customer's delivery days of one merchandise type, except days that are still
     * used by any delivery scheme row of the customer. Days that are still in use keep their row,
     * so re-inserting them in storeDeliveryDays hits a duplicate key.
     */
    private static final String REMOVE_DELIVERYDAYS = 
    		"delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? " +
    		"and not exists (select b.day_id from customerdeliveryscheme b  where " +
    		"b.customer_id = CUSTOMERDELIVERYDAY.customer_id and b.day_id = CUSTOMERDELIVERYDAY.day_id) ";

    /**
     * Registers the create, store and remove statements with the base class. Their parameter
     * orders must match createOrStore and remove. Create binds customer, day, scheme, user,
     * timestamp, active. Store binds user, timestamp, active, then customer, day, scheme.
     */
    public PDCustomerDeliveryScheme()
    {
super("insert into CUSTOMERDELIVERYSCHEME (customer_id, day_id, deliveryscheme_id, systemuser_id, timestamp, active) values (?, ?, ?, ?, ?, ?) ",
        "update CUSTOMERDELIVERYSCHEME set systemuser_id = ?, timestamp = ? , active = ?  where customer_id = ? and day_id = ? and deliveryscheme_id = ? ",
        "delete from CUSTOMERDELIVERYSCHEME where customer_id=? and DAY_ID=? and DELIVERYSCHEME_ID=? ");

        // The plain parent load is ordered by delivery scheme. The loadAll overloads below use
        // their own join query instead.
        LOAD = "select customer_id, day_id, deliveryscheme_id, systemuser_id, timestamp , active from customerdeliveryscheme where customer_id = ? order by deliveryscheme_id" ;
    }

    /**
     * Loads all schemes of the customer with their routes and without filtering on stop type.
     */
    @Override
    public ArrayList loadAll(long parentID) throws
    ServerArchipelException {
        return loadAll(parentID, true);
    }

    /**
     * Same as the three-argument loadAll, with stop type 0 meaning that no stop type filter is
     * applied.
     */
    @Override
    public ArrayList loadAll(long parentID, boolean loadRoutes ) throws
    ServerArchipelException {
        return loadAll(parentID, loadRoutes, 0);
    }

    /**
     * Loads one CustomerDeliveryScheme per (scheme, day) row of the customer, ordered by scheme
     * and then day. Route stops are always attached to the day. Full routes are attached only when
     * loadRoutes is true. The stopType value follows the same sign rule as in loadRoutes. Errors
     * go to ExceptionHandlerServer; if that handler does not throw, the method can return a list
     * filled only partly, or null.
     */
    @Override
    public ArrayList loadAll(long parentID, boolean loadRoutes, int stopType) throws
    ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList al = null;

        // These business object classes are cached for the whole load. The same RouteStop, Route
        // and DeliveryPoint rows come back for every scheme and day.
        List<Class<?>> cache = Arrays.asList(new Class<?>[]{
            RouteStop.class,
            Route.class,
            Customer.class,
            Address.class,
            DeliveryPoint.class,
            DeliveryPointOpeningHour.class
        });
        try {
        	// Caching is stopped in the finally block, so it ends even when the query fails. The
        	// cache list passed there must be the same one that was started here.
        	Transaction.startCaching(cache);
        	// The description sub-select has its own placeholder for the language. That
        	// placeholder comes first in the statement, so the language ID is bound as parameter 1
        	// and the customer as parameter 2.
        	sqlStatement = new StringBuilder("SELECT ")
            .append("A.DELIVERYSCHEME_ID")
            .append(",B.CODE")
            .append(",").append(getCFsDescriptionSubSelect("A.DELIVERYSCHEME_ID", "DELIVERYSCHEME"))
            .append(", ")
            .append("B.FREQUENCY")
            .append(",B.OFFSETWEEK")
            .append(",A.DAY_ID")
            .append(",DAY.DAYNUMBER")
            .append(",")
            .append("A.SYSTEMUSER_ID,A.TIMESTAMP, A.ACTIVE ")
            .append("FROM CUSTOMERDELIVERYSCHEME  A,DELIVERYSCHEME B, DAY WHERE ")
            .append("A.DAY_ID = DAY.DAY_ID AND A.CUSTOMER_ID = ? ")
            .append("AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID  order by A.DELIVERYSCHEME_ID, A.DAY_ID ")
            .toString();


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,getSession().getCurrentLanguage().getID());
            stmt.setLong(2,parentID);
            rs = stmt.executeQuery();
            long id;
            DescriptionObject dob;
            ArrayList descr;
            al = new ArrayList();
            while(rs.next()){
                // After the description column the result indices shift. Column 4 is the
                // frequency, 5 the offset week, 6 the day ID, 7 the day number, 8 the user, 9 the
                // timestamp and 10 active.
                id = rs.getLong(1);
                CustomerDeliveryScheme customerdeliveryscheme = new CustomerDeliveryScheme(id);
                customerdeliveryscheme.setCode(rs.getString(2));
                dob = new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(3));
                descr = new ArrayList();
                descr.add(dob);
                customerdeliveryscheme.setAllDescriptions(descr);
                customerdeliveryscheme.setDescriptionUserLang(dob.getDescription());
                customerdeliveryscheme.setFrequency(rs.getInt(4));
                customerdeliveryscheme.setOffsetWeek(rs.getInt(5));
                customerdeliveryscheme.setCustomerID(parentID);
                customerdeliveryscheme.setDay(new Day(rs.getLong(6)));
                // The day number is narrowed to a byte, so it must fit between -128 and 127.
                customerdeliveryscheme.getDay().setDayNumber((byte)rs.getInt(7));
                customerdeliveryscheme.getDay().setRouteStops(getRouteStopsForDeliverySchemeAndDay(parentID, id, customerdeliveryscheme.getDay().getID()));
                customerdeliveryscheme.setSystemUserID(rs.getLong(8));
                customerdeliveryscheme.setTimestamp(rs.getTimestamp(9));
                // A null ACTIVE column throws here and the load is aborted. Only "Y" means active.
                customerdeliveryscheme.setActive(rs.getString(10).equals("Y"));
                if (loadRoutes) {
                customerdeliveryscheme.setAllRoutes(loadRoutes(parentID, id, customerdeliveryscheme.getDay().getID(), stopType, true));
                }
                al.add(customerdeliveryscheme);
            }
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // The nested finally closes the result set and statement even if stopCaching throws.
            try {Transaction.stopCaching(cache);}
            finally {DbUtils.close(rs, stmt);}
        }
        return al;
    }

    /**
     * Intentionally empty: loading is done through loadAll.
     */
    @Override
    public void load(CustomerDeliveryScheme po) throws ServerArchipelException{}

    /**
     * Shared binder for the create and store statements given to the constructor. On create the
     * key columns (customer, day, scheme) come first. On store they come last, in the WHERE
     * clause. The returned ID is always 0, because the key is composite and no generated ID
     * exists.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation ) throws
    Exception {
        long id = 0;
        int index = 1;
        CustomerDeliveryScheme customerdeliveryscheme = (CustomerDeliveryScheme)po;
        if (createOperation) {
            stmt.setLong(index++,parentID);
            stmt.setLong(index++,customerdeliveryscheme.getDay().getID());
            stmt.setLong(index++,customerdeliveryscheme.getID());
        }
        stmt.setLong(index++,sysUserID);
        // The timestamp is always the current time, never the value carried by the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++,customerdeliveryscheme.isActive() ? "Y":"N");
        if (!createOperation) {
            stmt.setLong(index++,parentID);
            stmt.setLong(index++,customerdeliveryscheme.getDay().getID());
            stmt.setLong(index++,customerdeliveryscheme.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that matches no row is reported as NO_DATA_FOUND, so a missing row is never
        // taken as stored. A create with zero rows is not checked.
        if (!createOperation && rows == 0) {
        	throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
        }

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, CustomerDeliveryScheme po, long sysUserID ) throws
    Exception {
        return this.createOrStore(stmt,parentID,po,sysUserID,true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, CustomerDeliveryScheme po, long sysUserID) throws
    Exception {
          this.createOrStore(stmt,parentID,po,sysUserID,false);
    }

    /**
     * Deletes exactly one (customer, day, scheme) row. Deleting nothing is reported as
     * NO_DATA_FOUND through the exception handler.
     */
    @Override
    public void removeCustomerDeliveryScheme(long customer_id,
            long day_id, long deliveryscheme_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int rows;
        try {
            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, customer_id);
            stmt.setLong(2, day_id);
            stmt.setLong(3, deliveryscheme_id);

            rows = stmt.executeUpdate();
            if (rows == 0) {
            	throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Binds the remove statement in its column order: customer, day, scheme. A delete that matches
     * no row throws NO_DATA_FOUND.
     */
    @Override
    protected void remove( PreparedStatement stmt, long parentID, CustomerDeliveryScheme po) throws SQLException{
        CustomerDeliveryScheme csc = po;
        stmt.setLong(1,parentID);
        stmt.setLong(2,csc.getDay().getID());
        stmt.setLong(3,csc.getID());
        int result = stmt.executeUpdate();
        if(result < 1){
        	throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Returns the ID of the parent of a PersistentObject
     * @param po The PersistentObject to get parent
     * @return The parent ID
     */
    @Override
    public long getParentID(PersistentObject po) {
        CustomerDeliveryScheme customerdeliveryscheme = (CustomerDeliveryScheme)po;
        return customerdeliveryscheme.getCustomerID();
    }

    /**
     * Returns the error message for an object
     * @param po The PersistentObject to get error message
     * @return The error message
     */
    @Override
    public String getErrorMessage(PersistentObject po) {
        CustomerDeliveryScheme customerdeliveryscheme = (CustomerDeliveryScheme)po;
        return customerdeliveryscheme.toString();
    }

    /**
     * Creates CustomerDeliverySchemes for customer and deletes the CustomerDeliverySchemes that are not in the list.
     * @param customerID  IN long
     * @param deliverySchemeID IN long
     * @param deliverySchemes  IN ArrayList
     * @param create whether this is a creation; if false, the route stops that are no longer needed are deleted
     * @param customerDateActive the customer date active
     * @return true if at least one route stop was created; false otherwise.
     * @exception ServerArchipelException thrown
     */
     @Override
     public boolean storeCustomerDeliverySchemes(long customerID, long deliverySchemeID, ArrayList deliverySchemes,
     											boolean create, Date customerDateActive) throws ServerArchipelException {
    	// The timestamp is taken once, so every row inserted in this call gets the same timestamp.
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        boolean isNewRSCreated = false;
        try {
        	// First every existing day row of this customer and scheme is removed, then the rows
        	// from the list are inserted again. This makes the list the full replacement set. A
        	// null list therefore deletes the scheme's days and nothing else.
        	stmt = con.prepareStatement(REMOVEDELIVERSCHEME);
        	stmt.setLong(1, customerID);
        	stmt.setLong(2, deliverySchemeID);
        	stmt.execute();
            DbUtils.close(stmt);

            if (deliverySchemes == null) {
            	return isNewRSCreated;
            }

            stmt = con.prepareStatement(CREATE);
	    	CustomerDeliveryScheme cds;
            for (Iterator it = deliverySchemes.iterator(); it.hasNext(); ) {
            	cds = (CustomerDeliveryScheme)it.next();
	        	stmt.setLong(1, customerID);
	            stmt.setLong(2, cds.getDay().getID());
	            // The scheme ID comes from the parameter, not from each list element. All elements
	            // are stored under deliverySchemeID.
	            stmt.setLong(3,deliverySchemeID);
	            stmt.setLong(4,getSysUserID());
	            stmt.setTimestamp(5,sysDate);
	            stmt.setString(6,cds.isActive() ? "Y":"N");
	            stmt.execute();

	            // Route stops are stored after their day row is inserted. The flag only records
	            // whether at least one new route stop was created, and it never goes back to
	            // false.
	            if (this.storeRoutes(customerID, deliverySchemeID, cds.getAllRoutes(), customerDateActive) && !isNewRSCreated) {
	            	isNewRSCreated = true;
	            }
            }

            // Only an update pass removes route stops that no longer have a delivery-scheme link.
            // A create pass leaves existing route stops alone.
            if (!create) {
            	this.deleteNotNecessaryRouteStop(customerID);
            }

            return isNewRSCreated;
         }
         catch(SQLException sqle) {
             ExceptionHandlerServer.handle(sqle);
         }
         finally {
             DbUtils.close(stmt);
         }

         return isNewRSCreated;
     }

	@Override
	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerID, long deliverySchemeID) throws ServerArchipelException {
		return getCustomerDeliverySchemePerWeek(customerID, deliverySchemeID, false);
	}

	/**
	 * Builds the per-week view of one scheme: its days in query order, plus the routes of every
	 * day. The active flag of the result is that of the last day row read. With no rows it stays
	 * false. Returns null only when the exception handler does not throw.
	 */
	@Override
	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerID, long deliverySchemeID, boolean minimalInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
			sqlStatement =
				  "SELECT A.DAY_ID, DAY.DAYNUMBER, A.ACTIVE "
				+ "FROM CUSTOMERDELIVERYSCHEME  A,DAY "
				+ "WHERE A.DAY_ID = DAY.DAY_ID AND A.CUSTOMER_ID = ? "
				+ "AND A.DELIVERYSCHEME_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, deliverySchemeID);
            rs = stmt.executeQuery();

            CustomerDeliverySchemePerWeek cdsw = new CustomerDeliverySchemePerWeek(deliverySchemeID);
            // The scheme's own info is loaded even when the customer has no days for it. An empty
            // result still returns the scheme with no days.
            genericLoadInfo(cdsw, DeliveryScheme.class);
            boolean isActive = false;
            while(rs.next()){
                Day day = new Day(rs.getLong(1));
                day.setDayNumber((byte) rs.getInt(2));
                day.setActiveCustomerDeliveryDay("Y".equals(rs.getString(3)));
                cdsw.addDay(day);
                // Each row overwrites the flag, so only the last day decides. The query has no
                // ORDER BY, so which day is last is not fixed.
                isActive = day.isActiveCustomerDeliveryDay();
                // minimalInfo selects the single-query loader instead of loading each route stop
                // fully.
                cdsw.addRoutes(minimalInfo ? loadRoutesMinimalInfo(customerID, deliverySchemeID, day.getID()) : loadRoutes(customerID, deliverySchemeID, day.getID()));
            }
            cdsw.setActive(isActive);
            cdsw.setCustomerDeliverySchemeActive(isActive);
            return cdsw;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
	}

    /**
     * Deletes CustomerDeliverySchemes for a customer and a delivery scheme.
     * @param customerID  IN long
     * @param deliverySchemeID IN long
     * @exception ServerArchipelException thrown
     */
     @Override
     public void deleteCustomerDeliverySchemes(long customerID, long deliverySchemeID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         try {
             stmt = con.prepareStatement(REMOVEDELIVERSCHEME);
             stmt.setLong(1, customerID);
             stmt.setLong(2, deliverySchemeID);
             stmt.execute();
        }
        catch(SQLException sqle) {
             ExceptionHandlerServer.handle(sqle);
         }
         finally {
             DbUtils.close(stmt);
         }
     }

     /**
      * Deletes CustomerDeliverySchemes for a customer.
      * @param customerID  IN long
      * @exception ServerArchipelException thrown
      */
      @Override
      public void deleteCustomerDeliverySchemesForOneCustomer(long customerID) throws ServerArchipelException {
          Connection con = Transaction.getConnection();
          PreparedStatement stmt = null;
          try {
              stmt = con.prepareStatement(REMOVEDELIVERSCHEMEFORONECUSTOMER);
              stmt.setLong(1, customerID);
              stmt.execute();
         }
         catch(SQLException sqle) {
              ExceptionHandlerServer.handle(sqle);
          }
          finally {
              DbUtils.close(stmt);
          }
      }


	/**
     * Deletes CustomerDeliveryDays for a customer and a CustomerDeliveryScheme that is treated.
     * @param customerID  IN long
     * @param deliverySchemeID IN long
     * @exception ServerArchipelException thrown
     */
	@Override
	public void deleteCustomerDeliveryDays(long customerID, long deliverySchemeID) throws ServerArchipelException {
        // The three deletes run in this order, and the third depends on the first. Product
        // delivery days are checked against the customer delivery days that remain after step one.
        // Running it earlier would keep product days whose customer day is about to be deleted.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
        	// Keeps a customer delivery day only if some other delivery scheme still uses that
        	// day. Days used only by deliverySchemeID, or by no scheme at all, are deleted.
        	sqlStatement = "delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and " +
        					"not exists (select DAY_ID from CUSTOMERDELIVERYSCHEME where " +
        					"CUSTOMERDELIVERYSCHEME.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID and " +
        					"CUSTOMERDELIVERYSCHEME.DAY_ID = CUSTOMERDELIVERYDAY.DAY_ID and " +
        					"CUSTOMERDELIVERYSCHEME.DELIVERYSCHEME_ID <> ?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.setLong(2,deliverySchemeID);
            stmt.executeUpdate();
            stmt.close();

            // Applies the same rule to the department delivery days of all the customer's
            // departments.
            sqlStatement = "delete from DELIVERYDAY where exists " +
			"(select * from DEPARTMENT where DEPARTMENT.DEPARTMENT_ID = DELIVERYDAY.DEPARTMENT_ID and " +
			"CUSTOMER_ID = ?) and not exists (select DAY_ID from CUSTOMERDELIVERYSCHEME where CUSTOMERDELIVERYSCHEME.CUSTOMER_ID = ? and " +
			"CUSTOMERDELIVERYSCHEME.DAY_ID = DELIVERYDAY.DAY_ID and CUSTOMERDELIVERYSCHEME.DELIVERYSCHEME_ID <> ?)";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.setLong(2,customerID);
            stmt.setLong(3,deliverySchemeID);
            stmt.executeUpdate();
            stmt.close();

            // Deletes the product delivery days of the customer's product lists whose day no
            // longer has a customer delivery day.
            sqlStatement =
            	"delete from PRODUCTDELIVERYDAY where exists (select * from PRODUCTLISTPERCUSTOMER where " +
            	"PRODUCTDELIVERYDAY.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID and " +
            	"PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ?) " +
            	"and not exists (select DAY_ID from CUSTOMERDELIVERYDAY where " +
            	"CUSTOMERDELIVERYDAY.CUSTOMER_ID = ? and " +
            	"CUSTOMERDELIVERYDAY.DAY_ID = PRODUCTDELIVERYDAY.DAY_ID)     ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, customerID);
            stmt.executeUpdate();
        }
        catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        }
        finally{
        	DbUtils.close(stmt);
        }

    }

    /**
     * Deletes CustomerDeliveryScheme rout stops for a customer.
     * @param  customerID  IN long
     * @param deliverySchemeID IN long
     * @exception ServerArchipelException thrown
     */
    @Override
    public void deleteRouteStops(long customerID, long deliverySchemeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
        	// Stops must be unlinked before their route stops are deleted below. The condition has
        	// to stay identical to the delete that follows, otherwise stops would point at deleted
        	// route stops, or be unlinked from route stops that are kept.
        	sqlStatement = "update stop set routestop_id = null where routestop_id in  (select routestop_id from routestop a where a.customer_id = ? " +
        					" and not exists (select b.day_id from deliveryschemesperstop b where b.customer_id = a.customer_id and b.routestop_id = a.routestop_id and " +
        					" b.deliveryscheme_id <> ?))";
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.setLong(2,deliverySchemeID);
            stmt.executeUpdate();

            // Deletes the customer's route stops that no other delivery scheme still links. Stops
            // linked only to deliverySchemeID, or to none, are removed.
            sqlStatement = "delete from routestop where customer_id = ? " +
            				" and not exists (select b.day_id from deliveryschemesperstop b where b.customer_id = routestop.customer_id and b.routestop_id = routestop.routestop_id and " +
            				" b.deliveryscheme_id <> ?)";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.setLong(2,deliverySchemeID);
            stmt.executeUpdate();
        }
        catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        }
        finally{
        	DbUtils.close(stmt);
        }
    }

    /**
     * Deletes CustomerDeliveryScheme rout stops for a customer and a day.
     * @param  customerID  IN long
     * @param dayID IN long
     * @param deliverySchemeID IN long
     * @exception ServerArchipelException thrown
     */
    @Override
    public void deleteRouteStops(long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
        	// Same unlink-then-delete order as the two-argument version, limited to route stops on
        	// routes whose driving day is dayID.
        	sqlStatement =
        		"update stop set routestop_id = null where routestop_id in  (select rs.routestop_id from routestop rs, route r " +
        		"where rs.customer_id = ? and rs.route_id = r.route_id and r.drivingday_id = ? and not exists (select dsps.day_id " +
        		"from deliveryschemesperstop dsps where dsps.customer_id = rs.customer_id and dsps.routestop_id = rs.routestop_id and " +
        		"dsps.day_id = r.drivingday_id and dsps.deliveryscheme_id <> ?))";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, dayID);
            stmt.setLong(3, deliverySchemeID);
            stmt.executeUpdate();

            // The parameter order differs from the update above: customer, scheme, then day.
            sqlStatement =
            	"delete from routestop  where customer_id = ? and " +
            	"not exists (select dsps.day_id from deliveryschemesperstop dsps where dsps.customer_id = routestop.customer_id and " +
            	"dsps.routestop_id = routestop.routestop_id and dsps.deliveryscheme_id <> ?) and " +
            	"exists (select * from route where route.route_id = routestop.route_id and route.drivingday_id = ?)";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, deliverySchemeID);
            stmt.setLong(3, dayID);
            stmt.executeUpdate();
        }
        catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        }
        finally{
        	DbUtils.close(stmt);
        }
    }

    /**
     * Deletes a specific routestop of a CustomerDeliveryScheme for a customer.
     * @param  customerID  IN long
     * @param deliverySchemeID IN long
     * @param route IN RouteStop
     * @exception ServerArchipelException thrown
     */
    public void deleteSpecificRouteStop(long customerID, long deliverySchemeID, RouteStop route) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
        	// The link to this scheme and day goes first. After that the route stop is removed
        	// only if no other scheme still links it.
        	sqlStatement = "delete from deliveryschemesperstop where customer_id = ? " +
        					" and deliveryscheme_id = ? " +
        					"and routestop_id = ? and day_id = ? ";

        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, deliverySchemeID);
            stmt.setLong(3, route.getID());
            stmt.setLong(4, route.getRoute().getDrivingDay().getID());
            stmt.executeUpdate();
            DbUtils.close(stmt);

            // Stops are matched through customer_link_id, not through a customer_id column.
            sqlStatement = "update stop set routestop_id = null where routestop_id = ?  and not exists " +
				"(select b.day_id from deliveryschemesperstop b where b.customer_id = stop.customer_link_id " +
				"and b.routestop_id = stop.routestop_id and  b.deliveryscheme_id <> ?)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, route.getID());
            stmt.setLong(2, deliverySchemeID);

            stmt.executeUpdate();
            DbUtils.close(stmt);
            sqlStatement = "delete from routestop where routestop_id = ?  " +
				"and not exists (select b.day_id from deliveryschemesperstop b where b.customer_id = routestop.customer_id " +
				"and b.routestop_id = routestop.routestop_id and  b.deliveryscheme_id <> ?)";
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, route.getID());
            stmt.setLong(2, deliverySchemeID);

            stmt.executeUpdate();
        }
        catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        }
        finally{
        	DbUtils.close(stmt);
        }
    }

    /**
     * Deletes the routestops that are no longer necessary
     * @param  customerID  IN long
     * @exception ServerArchipelException thrown
     */
     public void deleteNotNecessaryRouteStop(long customerID) throws ServerArchipelException {
     	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {

        	// Cleanup after storeCustomerDeliverySchemes. Route stops of the customer that no
        	// scheme links any more are removed, and both stops and work orders are unlinked first
        	// so that nothing keeps pointing at a deleted route stop. All three statements must
        	// use the same condition.
        	sqlStatement = "update stop set routestop_id = null where routestop_id in  (select routestop_id from routestop a where a.customer_id = ? " +
			" and not exists (select b.day_id from deliveryschemesperstop b where b.customer_id = a.customer_id and b.routestop_id = a.routestop_id ))";
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.executeUpdate();
            DbUtils.close(stmt);

            // unlink the work orders from the route stops that are deleted below
        	sqlStatement = "update workorder set routestop_id = null where routestop_id in (select routestop_id from routestop a where a.customer_id = ? " +
			" and not exists (select b.day_id from deliveryschemesperstop b where b.customer_id = a.customer_id and b.routestop_id = a.routestop_id ))";
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.executeUpdate();
            DbUtils.close(stmt);

            sqlStatement = "delete from routestop where customer_id = ? " +
            				" and not exists (select b.day_id from deliveryschemesperstop b where b.customer_id = routestop.customer_id and b.routestop_id = routestop.routestop_id )";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.executeUpdate();
        }
        catch(Exception e){
        	ExceptionHandlerServer.handle(e);
        }
        finally{
        	DbUtils.close(stmt);
        }
    }

    /**
     * Loads all the routes for a CustomerDeliveryScheme.
     * @param customerID IN long
     * @param deliverySchemeID IN long
     * @param dayID IN long
     * @return ArrayList of RouteStop objects
     * @exception ServerArchipelException thrown
     */
    public ArrayList loadRoutes(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException {
    	// Loads every stop type with full details.
    	return loadRoutes(customerID, deliverySchemeID, dayID, 0, true);
    }
    
    @Override
    public ArrayList loadRoutes(long customerID, long deliverySchemeID, long dayID, int stopType, boolean loadAllDetails) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try {
        	String sqlStatement =
        		"select A.ROUTESTOP_ID from ROUTESTOP A,DELIVERYSCHEMESPERSTOP B " +
        		"where A.CUSTOMER_ID = ? " +
        		"AND B.CUSTOMER_ID = A.CUSTOMER_ID AND A.ROUTESTOP_ID = B.ROUTESTOP_ID " +
        		"AND B.DELIVERYSCHEME_ID = ? AND B.DAY_ID = ? ";
        	if (stopType != 0) {
        		sqlStatement += " AND A.STOPTYPE " + (stopType > 0 ? " = " : " <> ") + " ? ";
        	}
        	// The NVL places stops without a delivery point as delivery point 0 in the sort.
        	sqlStatement += " ORDER BY A.ROUTE_ID, A.CUSTOMER_ID, A.STOPNUMBER, NVL(A.DELIVERYPOINT_ID,0), A.DATEACTIVE"; 
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
        	stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, deliverySchemeID);
            stmt.setLong(idx++, dayID);
            if (stopType != 0) {
            	stmt.setInt(idx++, stopType > 0 ? stopType : -1 * stopType);
            }
            
            rs = stmt.executeQuery();
            while(rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                // Loaded stops are marked 'U', so storing them again updates them instead of
                // inserting.
                routeStop.setDbFlag('U');
            	if (loadAllDetails) {
            		genericLoad(routeStop);
            	} else {
            		this.genericLoadInfo(routeStop);
            	}
                all.add(routeStop);
            }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        return all;
    }
    
    /**
     * Loads a customer's route stops for one scheme and day in a single join, instead of loading
     * each stop generically. The route carries only ID, driving day, number, description, plant
     * and scheme. Returns null on error when the handler does not throw. The result has no fixed
     * order.
     */
    public ArrayList loadRoutesMinimalInfo(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try {
            String sqlStatement =
	            "select A.ROUTESTOP_ID,\n" +
	            "A.ROUTE_ID,\n" +
	            "A.Stopnumber,\n" +
	            "A.Contactperson_Id,\n" +
	            "A.Deliverypoint_Id,\n" +
	            "A.SOILTICKETS,\n" +
	            "A.Returnroute_Id,\n" +
	            "A.Systemuser_Id,\n" +
	            "A.TIMESTAMP,\n" +
	            "A.Stoptype,\n" +
	            "A.TRAVELMINUTES,\n" +
	            "A.Serviceminutes,\n" +
	            "A.Expectedsortpercentage,\n" +
	            "A.Containerno,\n" +
	            "A.Chargedeliveryfee,\n" +
	            "A.Instructionsstartdate,\n" +
	            "A.Instructionsenddate, A.ROUTELISTINSTRUCTIONS,\n" +
	            "C.Drivingday_Id,\n" +
	            "C.ROUTENUMBER,\n" +
	            "C.DESCRIPTION,\n" +
	            "C.PLANT_ID,C.deliveryscheme_id\n" +
	            "  from ROUTESTOP A, DELIVERYSCHEMESPERSTOP B,ROUTE C\n" +
	            " where A.CUSTOMER_ID = ?\n" +
	            "   AND B.CUSTOMER_ID = A.CUSTOMER_ID\n" +
	            "   AND A.ROUTESTOP_ID = B.ROUTESTOP_ID\n" +
	            "   AND A.Route_Id = C.Route_Id \n" +
	            "   AND B.DELIVERYSCHEME_ID = ?\n" +
	            "   AND B.DAY_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, deliverySchemeID);
            stmt.setLong(idx++, dayID);
            rs = stmt.executeQuery();
            while(rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setDbFlag('U');
                routeStop.setRoute(new Route(rs.getLong(2)));
                routeStop.setStopNumber(rs.getInt(3));
                routeStop.setCustomer(new Customer(customerID));
                long contactPersonID = rs.getLong(4);
                // wasNull must be checked right after reading the column, because getLong returns
                // 0 for SQL NULL.
                if (!rs.wasNull()) {
                	routeStop.setContactPerson(new ContactPerson(contactPersonID));
                }
                else {
                	routeStop.setContactPerson(null);
                }
                
				long deliveryPoint = rs.getLong(5);
				if (!rs.wasNull()) {
				    routeStop.setDeliveryPoint(new DeliveryPoint(deliveryPoint));
				}
				else {
					routeStop.setDeliveryPoint(null);
				}
				routeStop.setSoilTickets(rs.getInt(6));
                // The return route is built even when the column is NULL, and it then gets ID 0.
                routeStop.setReturnRoute(new Route(rs.getLong(7)));
                routeStop.setSystemUserID(rs.getLong(8));
                routeStop.setTimestamp(rs.getTimestamp(9));
                routeStop.setStopType(rs.getInt(10));
                routeStop.setTravelMinutes(rs.getInt(11));
                routeStop.setServiceMinutes(rs.getInt(12));
                routeStop.setExpectedSortPercentage(rs.getInt(13));
                routeStop.setContainerNumber(rs.getString(14));
                routeStop.setDeliveryFee(rs.getInt(15));
                routeStop.setInstructionsStartDate(rs.getDate(16));
                routeStop.setInstructionsEndDate(rs.getDate(17));
                routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(18)));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(19)));
                routeStop.getRoute().setRouteNumber(rs.getInt(20));
                routeStop.getRoute().setDescription(rs.getString(21));
                routeStop.getRoute().setPlant(new Plant(rs.getLong(22)));
                routeStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(23)));
                // The driving day is the only nested object whose own info is loaded here.
                genericLoadInfo(routeStop.getRoute().getDrivingDay());

                all.add(routeStop);
            }
        }
        catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Stores or deletes the route stops from a specific delivery scheme.
     * @param customerID  IN long
     * @param deliverySchemeID IN long
     * @param routes IN ArrayList
     * @param customerDateActive the customer date active
     * @return true if a route stop was created; false otherwise.
     * @exception ServerArchipelException thrown
     */
    public boolean storeRoutes(long customerID, long deliverySchemeID, ArrayList routes, Date customerDateActive) throws ServerArchipelException {
        // Each route stop is handled by its DB flag. 'D' deletes its link for this scheme. 'I' and
        // 'U' both go through createStoreRouteStop, which decides between insert and update on its
        // own. Any other flag is skipped. A null list does nothing and returns false.
        boolean isNewRouteStopCreated = false;
        if (routes == null) {
            return isNewRouteStopCreated;
        }

        RouteStop route;
        for (Iterator it = routes.iterator(); it.hasNext(); ) {
        	route = (RouteStop)it.next();
        	// The customer is set before dispatch, so the stop always belongs to customerID
        	// whatever it carried before.
        	route.setCustomer(new Customer(customerID));
        	switch(route.getDbFlag())
        	{
        		case 'D':
        			deleteSpecificRouteStop(customerID, deliverySchemeID, route);
        			break;
        		case 'I':
        			if (this.createStoreRouteStop(customerID, deliverySchemeID, route, customerDateActive) && !isNewRouteStopCreated) {
        				isNewRouteStopCreated = true;
        			}
        			break;
        		case 'U':
        			if (this.createStoreRouteStop(customerID, deliverySchemeID, route, customerDateActive) && !isNewRouteStopCreated) {
        				isNewRouteStopCreated = true;
        			}
        			break;
        	}
        }

        return isNewRouteStopCreated;
    }

    /**
     * Checks if the routestop already exists in case that the id is not provided.
     * @param customerID  IN long
     * @param route IN RouteStop
     * @return long non-zero if there is in fact a route stop; zero otherwise.
     * @exception ServerArchipelException thrown
     */
    public long getRouteStop(long customerID, RouteStop route) throws ServerArchipelException  {
        // Finds an existing route stop by route, customer, stop number and, when given, delivery
        // point. If the stop is active today, any row whose active period covers today matches.
        // Otherwise only a row with the same active date matches. When several rows match, the one
        // with the earliest DATEACTIVE wins. 0 means not found, and also means error when the
        // handler does not throw.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try{
        	DeliveryPoint deliveryPoint = route.getDeliveryPoint();
        	Date today = new Date(System.currentTimeMillis());
        	// Active means that the active date is on or before today and today is before the
        	// inactive date, so the inactive date itself is exclusive.
        	boolean isActiveRouteStop = ABSUtil.compareSQLDates(route.getActiveDate(), today) <= 0
        								&& ABSUtil.compareSQLDates(today, route.getInactiveDate()) < 0; 
        	
        	sqlStatement = "SELECT RS.ROUTESTOP_ID FROM ROUTESTOP RS WHERE RS.ROUTE_ID = ? AND RS.CUSTOMER_ID = ? AND RS.STOPNUMBER = ? "
        		+ (deliveryPoint != null ? "AND RS.DELIVERYPOINT_ID = ?" : "");
        	
        	// The placeholders added here must be bound in the same order below. The active case
        	// takes today twice, the other case takes the stop's active date once.
        	sqlStatement += (isActiveRouteStop ? " AND (RS.DATEACTIVE <= ? AND ? < RS.DATEINACTIVE)" : " AND RS.DATEACTIVE = ?"); 
        	sqlStatement += " ORDER BY RS.DATEACTIVE";
        	stmt = con.prepareStatement(sqlStatement);

        	int stmtIdx = 1;
        	stmt.setLong(stmtIdx++,route.getRoute().getID());
        	stmt.setLong(stmtIdx++,customerID);
            stmt.setLong(stmtIdx++,route.getStopNumber());
            if (deliveryPoint != null) {
            	stmt.setLong(stmtIdx++,deliveryPoint.getID());
            }
            if (isActiveRouteStop) {
            	stmt.setDate(stmtIdx++, today);
            	stmt.setDate(stmtIdx++, today);
            }
            else {
            	stmt.setDate(stmtIdx++, route.getActiveDate());
            }

            rs = stmt.executeQuery();
            if (!rs.next()) {
            	return 0;
            }

            // return the first route stop found
            return rs.getLong(1);
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return 0;
    }

    /**
     * Creates or stores a route stop.
     * @param customerID IN long
     * @param deliverySchemeID IN long
     * @param routeStop IN RouteStop
     * @param customerDateActive the customer date active
     * @return true if the route stop was created; false otherwise.
     * @exception ServerArchipelException thrown
     */
    public boolean createStoreRouteStop(long customerID, long deliverySchemeID, RouteStop routeStop, Date customerDateActive) throws ServerArchipelException {
     	// An existing stop found by getRouteStop is updated in place, with the found ID written
     	// back onto the object. Otherwise a new ID is drawn and the stop is inserted. In both
     	// cases a DeliverySchemesPerStop link for this scheme and the route's driving day is
     	// created afterwards. Returns true only for an insert.
     	Connection con = Transaction.getConnection();
        boolean isCreate = false;
        PreparedStatement stmt = null;
        try {
        	long id = getRouteStop(customerID, routeStop);

        	if (id == 0) {
	            isCreate = true;
	            stmt = con.prepareStatement(CREATEROUTESTOP);
	            try
	            {
	                id = getTableNextID(con,"ROUTESTOP");
	            }
	            catch(Exception ex)
	            {
	                // Any failure to get the next ID turns into one SQLException with the bundle
	                // message, and the original cause is dropped.
	                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
	            }
	            // Parameter 1 is set here and again below with the same ID. The second call
	            // overwrites the first with an equal value.
	            stmt.setLong(1,id);
	            routeStop.setID(id);
        	}
        	else {
        		isCreate = false;
        		routeStop.setID(id);
        		stmt = con.prepareStatement(STOREROUTESTOP);
        	}

            int index = 1;
            if (isCreate) {
            	stmt.setLong(index++,routeStop.getID());
            }

            stmt.setLong(index++,routeStop.getRoute().getID());
            stmt.setInt(index++,routeStop.getStopNumber());
            stmt.setLong(index++,customerID);
            if(isCreate)
            {
	            if(routeStop.getContactPerson() == null)
	            {
	                // A missing contact person or delivery point is stored as NULL, not as 0.
	                stmt.setNull(index++,Types.NUMERIC);
	            }
	            else
	            {
	                stmt.setLong(index++,routeStop.getContactPerson().getID());
	            }
	            if(routeStop.getDeliveryPoint() == null)
	            {
	                stmt.setNull(index++,Types.NUMERIC);
	            }
	            else
	            {
	                stmt.setLong(index++,routeStop.getDeliveryPoint().getID());
	            }
	            stmt.setInt(index++,routeStop.getSoilTickets());
	
	            if (routeStop.getRoutListInstructions() != null) {
	            	// The instructions are streamed as characters with their exact length, and a
	            	// null value is bound as a CLOB NULL.
	            	stmt.setCharacterStream(index++, new StringReader(routeStop.getRoutListInstructions()), routeStop.getRoutListInstructions().length());
	            }
	            else {
	            	stmt.setNull(index++, Types.CLOB);
	            }
	
	            stmt.setLong(index++,routeStop.getReturnRoute().getID());
	            stmt.setLong(index++,getSession().getSysUserProfile().getID());
	            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	            stmt.setInt(index++, routeStop.getStopType());
	            // DATEACTIVE rule: use the stop's own active date when it is later than the
	            // customer's active date. Otherwise use the customer's date, or today when that is
	            // null. Example: stop active on the 10th and customer active on the 5th gives the
	            // 10th.
	            if (routeStop.getActiveDate() != null && ABSUtil.compareSQLDates(routeStop.getActiveDate(), customerDateActive) > 0) {
	            	stmt.setDate(index++, routeStop.getActiveDate());
	            }
	            else if (customerDateActive != null) {
	            	stmt.setDate(index++, customerDateActive);
	            }
	            else {
	            	stmt.setDate(index++, new Date(Calendar.getInstance().getTime().getTime()));
	            }
	            // New stops are open-ended, with the inactive date set to the application's
	            // maximum date.
	            stmt.setDate(index++, ABSUtil.getABSMaxDate());
	            stmt.setInt(index++,routeStop.getDeliveryFee());
	            // DATEACTIVE column: use the stop's date when it is both in the future and after
	            // the customer's date. Otherwise use the customer's date when that is in the
	            // future, or else today. The value is never in the past.
	            if (routeStop.getActiveDate() != null && ABSUtil.compareSQLDates(routeStop.getActiveDate(), new Date(Calendar.getInstance().getTime().getTime())) > 0 
	            	&& ABSUtil.compareSQLDates(routeStop.getActiveDate(), customerDateActive) > 0) {
	            	stmt.setDate(index++, routeStop.getActiveDate());
	            }
	            else if (customerDateActive != null && ABSUtil.compareSQLDates(customerDateActive, new Date(Calendar.getInstance().getTime().getTime())) > 0) {
	            	stmt.setDate(index++, customerDateActive);
	            }
	            else {
	            	stmt.setDate(index++, new Date(Calendar.getInstance().getTime().getTime()));
	            }
	            stmt.setShort(index++, routeStop.getSortSequence());
            }
            else
            {
	            if(routeStop.getDeliveryPoint() == null)
	            {
	                stmt.setNull(index++,Types.NUMERIC);
	            }
	            else
	            {
	                stmt.setLong(index++,routeStop.getDeliveryPoint().getID());
	            }
	            stmt.setLong(index++,getSession().getSysUserProfile().getID());
	            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	            stmt.setLong(index++,routeStop.getReturnRoute().getID());
	            // In the update statement the route stop ID is the last parameter, the WHERE key.
	            stmt.setLong(index++,routeStop.getID());
            }
            stmt.execute();
            DeliverySchemesPerStop dsps = new DeliverySchemesPerStop();
            dsps.setRouteStop(routeStop);
            dsps.setCustomer(customerID);
            dsps.setDeliveryscheme(new DeliveryScheme(deliverySchemeID));
            dsps.setDay(routeStop.getRoute().getDrivingDay());
            // The link is created on inserts, and on updates only when the stop is not yet linked
            // for this scheme and driving day.
            if (isCreate || !SqlRows.exists("select 1 from DELIVERYSCHEMESPERSTOP where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ? and ROUTESTOP_ID = ? and DAY_ID = ? ",
                    customerID, deliverySchemeID, routeStop.getID(), routeStop.getRoute().getDrivingDay().getID())) {
                this.genericCreate(dsps);
            }
        }
        catch(SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        }
        finally {
            DbUtils.close(stmt);
        }

        return isCreate;
    }

	/**
	 * Gets all the customer delivery schemes for a specific day and customer.
	 * @param customerID IN long
	 * @param dayID IN int
	 * @param activeOnly IN boolean
	 * @return ArrayList of DeliveryScheme objects.
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public ArrayList<DeliveryScheme> getCustomerDeliverySchemeForDay(long customerID,int dayID, boolean activeOnly) throws ServerArchipelException
	{
		// -1 means that no single delivery scheme is selected.
		return this.getCustomerDeliverySchemeForDay(customerID, dayID, activeOnly, -1);
	}
	
	/**
	 * Gets all the customer delivery schemes for a specific day and customer.
	 * @param customerID IN long
	 * @param dayID IN int
	 * @param activeOnly IN boolean
	 * @param onlyDeliverySchemeId  delivery scheme id to retrieve; -1 to ignore
	 * @return ArrayList of DeliveryScheme objects.
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public ArrayList<DeliveryScheme> getCustomerDeliverySchemeForDay(long customerID, int dayID, boolean activeOnly, long onlyDeliverySchemeId) throws ServerArchipelException {
		// Returns the schemes that the customer has on the given day, ordered by ascending
		// frequency. activeOnly keeps only rows with active 'Y'. A positive onlyDeliverySchemeId
		// limits the result to that scheme. Returns null on error.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
		ArrayList<DeliveryScheme> data = null;

		try
	    {
			sqlStatement = "select d.deliveryscheme_id, d.code, d.systemuser_id, d.defaultdeliveryscheme, " +
							"d.timestamp, d.frequency, d.offsetweek, c.active " +
							"from customerdeliveryscheme c, deliveryscheme d " +
							"where c.customer_id = ? and c.day_id = ? and " +
							"c.deliveryscheme_id = d.deliveryscheme_id ";
			if (activeOnly) {
				sqlStatement += " and c.active = ? ";
			}
			if (onlyDeliverySchemeId > 0) {
				sqlStatement += " and d.deliveryscheme_id = ? ";
			}
			sqlStatement += "order by d.frequency asc";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++,customerID);
			stmt.setInt(idx++,dayID);
			if (activeOnly) {
				stmt.setString(idx++, "Y");
			}
			if (onlyDeliverySchemeId > 0) {
				stmt.setLong(idx++, onlyDeliverySchemeId);
			}

			rs = stmt.executeQuery();
			// The fetch size only sizes the list. It is not the row count.
			data = new ArrayList(rs.getFetchSize());
			while(rs.next())
			{
				DeliveryScheme ds = new DeliveryScheme(rs.getLong(1));
				ds.setCode(rs.getString(2));
				ds.setSystemUserID(rs.getLong(3));
				// A null DEFAULTDELIVERYSCHEME or ACTIVE value throws and aborts the load.
				ds.setDefault(rs.getString(4).equals("Y"));
				ds.setTimestamp(rs.getTimestamp(5));
				ds.setFrequency(rs.getInt(6));
				ds.setOffsetWeek(rs.getInt(7));
				ds.setCustomerDeliverySchemeActive(rs.getString(8).equals("Y"));
				data.add(ds);
			}
		}
		catch(Exception e)
		{
			data = null;
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return data;
	}

	/**
	 * Clean customerdeliveryday and department deliveryday. Remove the customer delivery days
	 * which don't exist in customerdeliveryscheme and department delivery days which don't exits
	 * in the customer delivery days.
	 * @param customerID
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public void cleanCustomerAndDepartmentDeliveryDays(long customerID) throws ServerArchipelException {
		 Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         try {
         	// Step one deletes the customer delivery days that no scheme row uses. Step two runs
         	// afterwards and deletes department days that no longer have a customer day. Swapping
         	// the two would keep department days whose customer day is deleted in step one.
         	String sqlStatement = "delete customerdeliveryday \n" +
         						"where (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE) IN \n" +
         						"( \n" +
         						"  select cdd.customer_id, cdd.day_id, cdd.typeofmerchadise \n" +
         						"  FROM customerdeliveryday cdd \n" +
         						"  WHERE cdd.customer_id = ? \n" +
         						"        AND NOT EXISTS (SELECT 1 FROM customerdeliveryscheme cds WHERE cds.customer_id = cdd.customer_id AND cds.day_id = cdd.day_id) \n" +
         						")";

         	stmt = con.prepareStatement(sqlStatement);
         	stmt.setLong(1,customerID);
         	stmt.execute();
         	DbUtils.close(stmt);

         	sqlStatement = "DELETE deliveryday \n" +
         					"WHERE (DEPARTMENT_ID, DAY_ID) IN \n" +
         					"( \n" +
         					"  SELECT t.DEPARTMENT_ID, t.DAY_ID \n" +
         					"  FROM DELIVERYDAY t, department d \n" +
         					"  WHERE t.department_id = d.department_id \n" +
         					"        AND d.customer_id = ? \n" +
         					"        AND NOT EXISTS (SELECT 1 FROM customerdeliveryday cdd WHERE cdd.customer_id = d.customer_id AND cdd.day_id = t.day_id) \n" +
         					")";

         	stmt = con.prepareStatement(sqlStatement);
         	stmt.setLong(1,customerID);
         	stmt.execute();
         }
         catch(SQLException sqle) {
             ExceptionHandlerServer.handle(sqle);
         }
         finally {
             DbUtils.close(stmt);
         }
	}

	/**
	 * Stores delivery days by a customer.
	 *
	 * @param customerID IN long
	 * @param deliverySchemeID IN long
	 * @param typeOfMerchandise the type of merchandise
	 * @param deliveryDays IN ArrayList
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public void storeDeliveryDays(long customerID, long deliverySchemeID, int typeOfMerchandise, ArrayList deliveryDays) throws ServerArchipelException
	{
		// Replaces the customer's delivery days of one merchandise type. Unused days of that type
		// are deleted first, then each given day is inserted. Days still used by a scheme survive
		// the delete, and inserting them again gives a duplicate key, which is ignored. A null
		// list performs only the delete.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        try
        {
        	stmt = con.prepareStatement(REMOVE_DELIVERYDAYS);
        	stmt.setLong(1, customerID);
        	// The type is bound as a long for a column that is inserted as an int. The value is
        	// the same.
        	stmt.setLong(2, typeOfMerchandise);
        	stmt.execute();
            DbUtils.close(stmt);

            if(deliveryDays == null)
       	    {
            	return;
            }

            stmt = con.prepareStatement(ADD_DELIVERYDAY);
            DeliveryDay deliveryDay;
            for(Iterator it = deliveryDays.iterator();it.hasNext();)
            {
            	deliveryDay = (DeliveryDay)it.next();
            	stmt.setLong(1, customerID);
                stmt.setLong(2, deliveryDay.getID());
                stmt.setInt(3,typeOfMerchandise);
                // The delivery type is stored as a one-character string.
                stmt.setString(4, String.valueOf(deliveryDay.getDeliveryType()));
                stmt.setLong(5,getSysUserID());
                stmt.setTimestamp(6, sysDate);
                try
                {
                    stmt.execute();
                }
                catch(SQLException sqle)
                {
                    // ignore duplicate key errors for days that already exist
                    if(sqle.getErrorCode() != ExceptionHandlerServer.DUP_VAL_ON_INDEX
                       && sqle.getErrorCode() != ExceptionHandlerServer.PRIMARY_KEY_VIOLATED)
                    {
                        // Any other database error stops the loop and is handled below. Days
                        // inserted before it remain.
                        throw sqle;
                    }
                }
            }
        }
        catch(SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(stmt);
        }

	}

	/**
	 * Returns the customer delivery scheme having the highest frequency for a specific customer and day.
	 *
	 * @param customerID IN long
	 * @param dayID IN int
	 * @return The delivery scheme with the highest frequency if there is one, otherwise null.
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public DeliveryScheme getMaxFreqCustomerDeliverySchemeForDay(long customerID, int dayID) throws ServerArchipelException {
		// Returns the first active scheme of the customer on that day by ascending frequency, the
		// same ordering used elsewhere to mean "highest frequency". The language parameter of the
		// description sub-select is bound first. Returns null when nothing is found.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try
        {
            sqlStatement =
            	  "select ds.deliveryscheme_id, ds.code, "
	      		+ getCFsDescriptionSubSelect("ds.deliveryscheme_id", "DELIVERYSCHEME") + " "
	      		+ "from customerdeliveryscheme cds, deliveryscheme ds "
	      		+ "where cds.deliveryscheme_id = ds.deliveryscheme_id and "
	      		+ "      cds.customer_id = ? and cds.day_id = ? and cds.active = 'Y' "
	      		+ "order by ds.frequency asc ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,getSession().getCurrentLanguage().getID());
        	stmt.setLong(2,customerID);
        	stmt.setInt(3,dayID);
        	rs = stmt.executeQuery();
        	if (rs.next())
        	{
        		DeliveryScheme ds = new DeliveryScheme(rs.getLong(1));
            	ds.setCode(rs.getString(2));
            	ds.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(3));
            	return ds;
        	}
        }
        catch(Exception e)
        {
        	ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

	/**
	 * Loads the CustomerDeliveryScheme objects for a customer excluding the list of routes 
	 * and loads just the DeliveryScheme's info.
	 *
	 * @param customerID The customer ID
	 * @return ArrayList of CustomerDeliveryScheme objects
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public ArrayList loadAllInfo(long customerID) throws ServerArchipelException {
		// Route stops are not loaded, and only active schemes are included.
		return loadAllInfo(customerID, false);
	}

	/**
	 * Loads the CustomerDeliveryScheme objects for a customer excluding the list of routes 
	 * and loads just the DeliveryScheme's info.
	 * 
	 * @param customerID The customer ID
	 * @param loadRouteStops Whether to load route stops info
	 * @return ArrayList of CustomerDeliveryScheme objects
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public ArrayList loadAllInfo(long customerID, boolean loadRouteStops) throws ServerArchipelException {
		return loadAllInfo(customerID, loadRouteStops, null);
	}

	/**
	 * Loads the CustomerDeliveryScheme objects for a customer excluding the list of routes 
	 * and loads just the DeliveryScheme's info.
	 * 
	 * @param customerID The customer ID
	 * @param loadRouteStops Whether to load route stops info
	 * @param deliveryDate the delivery date to use when loading the route stops; if null,
	 *                     only active customer delivery schemes are loaded
	 * @return ArrayList of CustomerDeliveryScheme objects
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public ArrayList loadAllInfo(long customerID, boolean loadRouteStops, Date deliveryDate) throws ServerArchipelException {
		// Groups (scheme, day) rows into one CustomerDeliverySchemePerWeek per scheme, which
		// relies on the ORDER BY of the scheme ID. With deliveryDate null, only active rows are
		// read and the route stops are filtered by today. Otherwise inactive rows are included as
		// well. Returns null on error.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());
        try
        {
            // Column 8 holds the smallest linked route stop ID that becomes active after today, or
            // NULL. Any value above 0 marks the day as active in the future.
            String sqlStatement = new StringBuilder("SELECT CDS.DELIVERYSCHEME_ID, DS.CODE, ")
            		.append(getCFsDescriptionSubSelect("CDS.DELIVERYSCHEME_ID", "DELIVERYSCHEME")).append(", ")
            		.append("CDS.DAY_ID, DS.OFFSETWEEK, DS.FREQUENCY, CDS.ACTIVE, ")
            		.append("( SELECT min(DSP.ROUTESTOP_ID) ")
            		.append("FROM ROUTESTOP RS, ")
            		.append("DELIVERYSCHEMESPERSTOP DSP, ")
            		.append("ROUTE R ")
            		.append("WHERE DSP.ROUTESTOP_ID = RS.ROUTESTOP_ID ")
            		.append("AND R.ROUTE_ID = RS.ROUTE_ID ")
            		.append("AND R.DRIVINGDAY_ID = CDS.DAY_ID ")
            		.append("AND CDS.CUSTOMER_ID = RS.CUSTOMER_ID ")
            		.append("AND CDS.DELIVERYSCHEME_ID = DSP.DELIVERYSCHEME_ID ")
            		.append("AND TRUNC(RS.DATEACTIVE) > ? ) ")
            		.append("from CUSTOMERDELIVERYSCHEME CDS, DELIVERYSCHEME DS ")
            		.append("where CDS.CUSTOMER_ID = ? and ")
            		.append("CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID ")
            		.append(deliveryDate == null ? "and cds.active = 'Y'" : "")
            		.append("order by CDS.DELIVERYSCHEME_ID ").toString();
            // The delivery date only filters route stops. The future check always uses today.
            deliveryDate = deliveryDate != null ? deliveryDate : new Date(System.currentTimeMillis());
        	stmt = con.prepareStatement(sqlStatement);
        	// Binding order: language for the description sub-select, today for the future
        	// sub-select, then the customer.
        	stmt.setLong(1, getSession().getCurrentLanguage().getID());
        	stmt.setDate(2, currentDate);
        	stmt.setLong(3, customerID);
        	rs = stmt.executeQuery();

            ArrayList result = new ArrayList();
            long lastDelSchemeID = -1;
            CustomerDeliverySchemePerWeek cdsw = null;
            while(rs.next())
            {
            	long ID = rs.getLong(1);
            	if (ID != lastDelSchemeID) {
            		cdsw = new CustomerDeliverySchemePerWeek(ID);
            		cdsw.setCode(rs.getString(2));
            		cdsw.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(3)));
            		cdsw.setOffsetWeek(rs.getInt(5));
            		cdsw.setFrequency(rs.getInt(6));
            		// The scheme's active flag is taken from its first day row only.
            		cdsw.setActive("Y".equals(rs.getString(7)));
            		cdsw.setAllDays(new ArrayList());
            	}
                Day day = new Day(rs.getLong(4));
                // The day number is taken from the day ID, which assumes that the IDs are the day
                // numbers and fit in a byte.
                day.setDayNumber((byte)day.getID());
                day.setActiveCustomerDeliveryDay("Y".equals(rs.getString(7)));
                if (loadRouteStops) {
                	day.setRouteStops(getRouteStopsForDeliverySchemeAndDayAndDeliveryDate(customerID, ID, day.getID(), deliveryDate));
                }
                day.setActiveInFuture(rs.getInt(8) > 0);
                cdsw.getAllDays().add(day);

				// Adding at the end of the first row of a scheme keeps each scheme in the result
				// once. The same object goes on collecting that scheme's later days.
				if (ID != lastDelSchemeID) {
					result.add(cdsw);
					lastDelSchemeID = ID;
				}
            }
            return result;
        }
        catch(SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

	/**
	 * Checks if there are future route stops for a customer, day and delivery scheme.
	 * 
	 * @param customerID The customer ID
	 * @param deliverySchemeID The delivery scheme ID part of the CustomerDeliveryScheme
	 * @param dayID The day ID
	 * @return true if there are future route stops; false otherwise
	 * @exception ServerArchipelException thrown
	 */
	public boolean existsFutureRouteStop(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException {
		// True if the customer, scheme and day have a linked route stop on that driving day whose
		// active date is after today. The date part of the active date is compared, so a stop
		// active today does not count.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());
        try
        {
            String sqlStatement = 
            	"SELECT 1\n" +
            	"FROM ROUTESTOP RS, DELIVERYSCHEMESPERSTOP DS, ROUTE R, CUSTOMERDELIVERYSCHEME CDS\n" +
            	"WHERE CDS.CUSTOMER_ID = ? \n" +
            	"AND CDS.DAY_ID = ? \n" +
            	"AND CDS.DELIVERYSCHEME_ID = ? \n" +
            	"AND DS.ROUTESTOP_ID = RS.ROUTESTOP_ID\n" +
            	"AND R.ROUTE_ID = RS.ROUTE_ID\n" +
            	"AND R.DRIVINGDAY_ID = CDS.DAY_ID\n" +
            	"AND CDS.CUSTOMER_ID = RS.CUSTOMER_ID\n" +
            	"AND CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n" +
            	"AND TRUNC(RS.DATEACTIVE)> ?\n";
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setLong(idx++, customerID);
        	stmt.setLong(idx++, dayID);
        	stmt.setLong(idx++, deliverySchemeID);
        	stmt.setDate(idx++, currentDate);
        	rs = stmt.executeQuery();
        	return rs.next();
        }
        catch(SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
	}

	/**
	 * Retrieves the delivery days of a customer, regardless of the delivery schemes used.
	 * 
	 * @param customerID The customer ID
	 * @exception ServerArchipelException Thrown in case that the loading failed
	 */
	@Override
	public ArrayList<Day> loadAllDeliveryDays(long customerID) throws ServerArchipelException {
		// Returns the distinct days of the customer's active schemes, in no fixed order. Returns
		// null on error.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
        	// only the days of active customer delivery schemes
            String sqlStatement = 
            	"select distinct CDS.DAY_ID from CUSTOMERDELIVERYSCHEME CDS " +
            	"where CDS.CUSTOMER_ID = ? and CDS.ACTIVE = 'Y' ";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, customerID);
        	rs = stmt.executeQuery();
            ArrayList<Day> result = new ArrayList<Day>();
            while(rs.next())
            {
            	Day day = new Day(rs.getLong(1));
                day.setDayNumber((byte) day.getID());
                result.add(day);
            }
            return result;
        }
        catch(SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

	/**
	 * Retrieves the delivery days of a specific delivery scheme of a customer.
	 * 
	 * @param customerID The customer ID
	 * @param deliverySchemeID The delivery scheme ID
	 * @exception ServerArchipelException Thrown in case that the loading failed
	 */
	@Override
	public ArrayList<Day> loadAllDeliveryDays(long customerID, long deliverySchemeID) throws ServerArchipelException {
		// Returns every day of one scheme of the customer, active or not, with its unfiltered
		// route stops. Returns null on error.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select CDS.DAY_ID , CDS.ACTIVE from CUSTOMERDELIVERYSCHEME CDS "
            	+ "where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID = ? ";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, customerID);
        	stmt.setLong(2, deliverySchemeID);
        	rs = stmt.executeQuery();
            ArrayList<Day> result = new ArrayList<Day>();
            while(rs.next())
            {
            	Day day = new Day(rs.getLong(1));
                day.setDayNumber((byte) day.getID());
                day.setActiveCustomerDeliveryDay("Y".equals(rs.getString(2)));
                day.setRouteStops(this.getRouteStopsForDeliverySchemeAndDay(customerID, deliverySchemeID, day.getID()));
                result.add(day);
            }
            return result;
        }
        catch(SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

	/**
	 * Checks if there exists a delivery day of a different type and delivery type
	 * that is different from 'None' used in a CustomerDeliveryScheme other than the one specified.
	 * 
	 * @param customerID The customer ID
	 * @param deliverySchemeID The delivery scheme ID part of the CustomerDeliveryScheme
	 * @param deliveryType The delivery type that is checked. It can be delivery (1) or collection (5).
	 * @return true if another delivery scheme has such a delivery day; false otherwise
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public boolean existsOtherSchemeWithDelivery(long customerID, long deliverySchemeID, int deliveryType) throws ServerArchipelException {
		// deliveryType 1 checks merchandise type 2, 5 checks type 5, and 2 checks delivery type
		// 'B'. With any other value the appended clause is missing, and the unclosed parenthesis
		// makes the query fail. The first query must find the given scheme. If it does not, true
		// is returned at once. Otherwise the answer is whether any other scheme of the customer
		// has such a day.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select * from CUSTOMERDELIVERYSCHEME CDS "
                                  + "where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID = ? and "
                                  + "exists (select * from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID and "
                                  + "CDD.DAY_ID = CDS.DAY_ID ";
            // check delivery days for merchandise of type delivery
            if (deliveryType == 1) {
            	sqlStatement += "and "
            					+ "CDD.TYPEOFMERCHADISE = 2)";
            }
            else if (deliveryType == 5) {
            	sqlStatement += "and "
            					+ "CDD.TYPEOFMERCHADISE = 5)";
            }
            else if (deliveryType == 2){
            	sqlStatement += "and "
            					+ "CDD.DELIVERYTYPE = 'B')";
            }
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, customerID);
        	stmt.setLong(2, deliverySchemeID);
        	rs = stmt.executeQuery();
        	if (!rs.next())
        	{
        		// the delivery scheme has to appear in the list, otherwise the query has ended
        		// with another delivery scheme. Should never return in this statement
        		return true;
        	}

        	rs.close();
        	stmt.close();

            sqlStatement = "select * from CUSTOMERDELIVERYSCHEME CDS "
                             + "where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID <> ? and "
                             + "exists (select * from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID and "
                             + "CDD.DAY_ID = CDS.DAY_ID ";
            if (deliveryType == 1) {
            	sqlStatement += "and "
            					+ "CDD.TYPEOFMERCHADISE = 2)";
            }
            else if (deliveryType == 5){
            	sqlStatement += "and "
            					+ "CDD.TYPEOFMERCHADISE = 5)";
            }
            else if (deliveryType == 2){
            	sqlStatement += "and "
            					+ "CDD.DELIVERYTYPE = 'B')";
            }
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, customerID);
        	stmt.setLong(2, deliverySchemeID);
        	rs = stmt.executeQuery();
        	return rs.next();
		}
		catch(SQLException sqle)
		{
		    ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
		    DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Checks if there exists a delivery day of a different delivery type
	 * used in a CustomerDeliveryScheme other than the one specified.
	 * 
	 * @param customerID The customer ID
	 * @param dayID The day ID part of the CustomerDeliveryScheme
	 * @param deliveryType The delivery type that is checked.
	 * @return true if there are other delivery days of that type; false otherwise
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public boolean existsOtherDayWithDelivery(long customerID, long dayID, int deliveryType) throws ServerArchipelException {
		// Uses the same deliveryType rule as existsOtherSchemeWithDelivery. The first query counts
		// scheme rows on the given day that have a matching customer delivery day. A count above 1
		// answers true at once. Otherwise the answer is whether any other day of the customer has
		// such a delivery day. A count query always returns a row, so the !rs.next() branch
		// returns only on unusual failures.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select count(*) from CUSTOMERDELIVERYSCHEME CDS "
                                  + "where CDS.CUSTOMER_ID = ? and CDS.DAY_ID = ? and "
                                  + "exists (select * from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID and "
                                  + "CDD.DAY_ID = CDS.DAY_ID ";
            // check delivery days for merchandise of type delivery
            if (deliveryType == 1) {
            	sqlStatement += "and "
            					+ "CDD.TYPEOFMERCHADISE = 2)";
            }
            else if (deliveryType == 5) {
            	sqlStatement += "and "
            					+ "CDD.TYPEOFMERCHADISE = 5)";
            }
            else if (deliveryType == 2){
            	sqlStatement += "and "
            					+ "CDD.DELIVERYTYPE = 'B')";
            }
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, customerID);
        	stmt.setLong(2, dayID);
        	rs = stmt.executeQuery();
        	if (!rs.next())
        	{
        		// the delivery scheme has to appear in the list, otherwise the query has ended
        		// with another delivery scheme. Should never return in this statement
        		return true;
        	}

        	int nr = rs.getInt(1);
        	if (nr > 1) {
        		// more than one delivery scheme uses this day
        		return true;
        	}

        	rs.close();
        	stmt.close();

            sqlStatement = "select * from CUSTOMERDELIVERYSCHEME CDS "
                             + "where CDS.CUSTOMER_ID = ? and CDS.DAY_ID <> ? and "
                             + "exists (select * from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = CDS.CUSTOMER_ID and "
                             + "CDD.DAY_ID = CDS.DAY_ID ";
            if (deliveryType == 1) {
            	sqlStatement += "and "
            					+ "CDD.TYPEOFMERCHADISE = 2)";
            }
            else if (deliveryType == 5){
            	sqlStatement += "and "
            					+ "CDD.TYPEOFMERCHADISE = 5)";
            }
            else if (deliveryType == 2){
            	sqlStatement += "and "
            					+ "CDD.DELIVERYTYPE = 'B')";
            }
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, customerID);
        	stmt.setLong(2, dayID);
        	rs = stmt.executeQuery();
        	return rs.next();
		}
		catch(SQLException sqle)
		{
		    ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
		    DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Deletes all the customer delivery schemes for a customer and day that do not have route stops.
	 * 
	 * @param customerID The customer ID
	 * @param dayID The day ID part of the CustomerDeliveryScheme
	 * @param delSchemes A comma separated String of delivery scheme ID for a customer and a day
	 */
	@Override
	public void deleteCustomerDeliverySchemesWithoutRouteStop(long customerID, long dayID, String delSchemes) throws ServerArchipelException {
		// delSchemes is a comma-separated list of scheme IDs. Each ID gets its own placeholder and
		// is trimmed. For example, "3, 7" binds "3" and "7" as two parameters. Only schemes
		// without any DELIVERYSCHEMESPERSTOP row for this customer and day are deleted. A null
		// list binds a single NULL, which matches nothing.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // each delivery scheme ID is bound as a parameter
            String[] schemeIDs = delSchemes != null ? delSchemes.split(",") : new String[] {null};
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < schemeIDs.length; i++) {
            	placeholders.append(i > 0 ? ", ?" : "?");
            }
            String sqlStatement = new StringBuilder(
            	"delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYSCHEME_ID in ( ")
            	.append(placeholders).append(" ) and ")
            	.append("not exists (select * from DELIVERYSCHEMESPERSTOP ")
            	.append("where DELIVERYSCHEMESPERSTOP.CUSTOMER_ID = CUSTOMERDELIVERYSCHEME.CUSTOMER_ID and ")
            	.append("DELIVERYSCHEMESPERSTOP.DAY_ID = CUSTOMERDELIVERYSCHEME.DAY_ID and ")
            	.append("DELIVERYSCHEMESPERSTOP.DAY_ID = CUSTOMERDELIVERYSCHEME.DAY_ID and ")
            	.append("DELIVERYSCHEMESPERSTOP.DELIVERYSCHEME_ID = CUSTOMERDELIVERYSCHEME.DELIVERYSCHEME_ID) ")
            	.toString();
            stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, customerID);
           	stmt.setLong(2, dayID);
           	int idx = 3;
           	for (String schemeID : schemeIDs) {
           		// The IDs are bound as strings, so the database converts them for the numeric
           		// comparison. A non-numeric entry fails the statement.
           		stmt.setString(idx++, schemeID != null ? schemeID.trim() : null);
           	}
           	stmt.executeUpdate();
		}
		catch(SQLException sqle)
		{
		    ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
		    DbUtils.close(stmt);
		}
	}

	/**
	 * Retrieves the next delivery day given a customer and a day
	 * @param customerID The customer ID
	 * @param deliverySchemeID The ID of the delivery scheme
	 * @param typeOfMerchandise The type of merchandise. 0 is for nothing, 1 is for delivery, 5 is for collection. 
	 * 							If less than 0 is provided, it is ignored
	 * @param fromDay the day as of which the next delivery day is retrieved
	 */
	@Override
	public int getNextDeliveryDay(long customerID, long deliverySchemeID, int typeOfMerchandise, int fromDay) throws ServerArchipelException {
		// A department ID of -1 skips the delivery date block check.
		return this.getNextDeliveryDay(customerID, deliverySchemeID, typeOfMerchandise, fromDay, -1);
	}

	/**
	 * Retrieves the next delivery day given a customer and a day without having a delivery date block for the department
	 * @param customerID The customer ID
	 * @param deliverySchemeID The ID of the delivery scheme
	 * @param typeOfMerchandise
	 * 							The type of merchandise. 0 is for nothing, 1 is for delivery, 5 is for collection.<br>
	 * 							If less than 0 is provided, it is ignored
	 * @param fromDay the day as of which the next delivery day is retrieved
	 * @param departmentID the ID of the department which is checked for delivery date block on the next
	 *                     delivery day for the customer
	 * @return the next delivery day; zero if not found
	 */
	@Override
	public int getNextDeliveryDay(long customerID, long deliverySchemeID, int typeOfMerchandise, int fromDay, long departmentID) throws ServerArchipelException {
		// Returns a matching customer delivery day after fromDay for the scheme. typeOfMerchandise
		// below 0 ignores the type, and a positive departmentID excludes days that are blocked for
		// that department. The rows are ordered by day, so the lowest later day is returned.
		// Returns 0 when none is found, or on error.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = new StringBuilder(
            	"select b.day_id from customerdeliveryscheme a , customerdeliveryday b "
            	+ "where a.customer_id = ? and a.deliveryscheme_id = ? and b.customer_id = ? and a.day_id = b.day_id "
            	+ "and b.day_id > ? ")
            	.append(typeOfMerchandise > -1 ? "and b.typeofmerchadise = ? " : " ")
            	.toString();
            if (departmentID > 0) {
            	sqlStatement += new StringBuilder(" and not exists (select dd.day_id from deliveryday dd where  ")
            		.append("dd.department_id = ? and ")
                	.append("dd.day_id = b.day_id) ").toString();  
            }
            sqlStatement += " order by b.day_id ";

            stmt = con.prepareStatement(sqlStatement);
            // The placeholders are added conditionally, so the binding must follow the same
            // conditions in the same order: customer, scheme, customer again, fromDay, optional
            // type, optional department.
            int idx = 1;
        	stmt.setLong(idx++, customerID);
           	stmt.setLong(idx++, deliverySchemeID);
           	stmt.setLong(idx++, customerID);
           	stmt.setInt(idx++, fromDay);
           	if (typeOfMerchandise > -1) {
           		stmt.setInt(idx++, typeOfMerchandise);
           	}
           	if (departmentID > 0) {
           		stmt.setLong(idx++, departmentID);
           	}

           	rs = stmt.executeQuery();
           	if (!rs.next()) {
           		return 0;
        	}

           	return rs.getInt(1);
        }
        catch(SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return 0;
	}

	/**
	 * Checks whether the customer has the provided delivery scheme and the provided delivery day
	 * @param customerID The customer ID
	 * @param deliverySchemeID The ID of the delivery scheme
	 * @param typeOfMerchandise The type of merchandise. 0 is for nothing, 1 is for delivery, 5 is for collection. 
	 * 							If less than 0 is provided, it is ignored
	 * @param deliveryDay the delivery day
	 */
	@Override
	public boolean isCustomerDeliveredOnDay(long customerID, long deliverySchemeID, int typeOfMerchandise, int deliveryDay) throws ServerArchipelException {
		// True if the scheme uses that day and a customer delivery day of the given type exists on
		// it. A type below 0 means any type.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = new StringBuilder(
            	"select b.day_id from customerdeliveryscheme a , customerdeliveryday b "
            	+ "where a.customer_id = ? and a.deliveryscheme_id = ? and b.customer_id = a.customer_id "
            	+ "and a.day_id = b.day_id ")
            	.append(typeOfMerchandise > -1 ? "and b.typeofmerchadise = ? " : " ")
            	.append(" and b.day_id = ?")
            	.toString();

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
        	stmt.setLong(idx++, customerID);
           	stmt.setLong(idx++, deliverySchemeID);
           	if (typeOfMerchandise > -1) {
           		stmt.setInt(idx++, typeOfMerchandise);
           	}
           	stmt.setInt(idx++, deliveryDay);

           	rs = stmt.executeQuery();
           	return rs.next();
        }
        catch(SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
	}

	/**
	 * Checks whether a customer delivery scheme exists for the provided data.
	 * 
	 * @param customerID The customer ID
	 * @param deliverySchemeID The ID of the delivery scheme
	 * @return true if it exists; false otherwise
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public boolean isCustomerDeliverySchemeDefined(long customerID, long deliverySchemeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "SELECT CDS.CUSTOMER_ID FROM CUSTOMERDELIVERYSCHEME CDS " +
                                   "WHERE CDS.CUSTOMER_ID = ? AND CDS.DELIVERYSCHEME_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
           	stmt.setLong(2, deliverySchemeID);

           	rs = stmt.executeQuery();
           	return rs.next();
        }
        catch(SQLException sqle)
        {
            ExceptionHandlerServer.handle(sqle);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
	}

    /**
     * Returns all the customer deliveryschemes.
     *
     * @param customerID  IN long
     * @return ArrayList
     * @exception ServerArchipelException thrown
     */
    @Override
    public ArrayList getAllDistinctCustomerDeliverySchemes(long customerID) throws ServerArchipelException
    {
        // Returns the customer's schemes once each, ordered by frequency. An empty result gives
        // null, not an empty list.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try
        {
            String sqlStatement =
                "select distinct ds.deliveryscheme_id, ds.code, ds.frequency \n" +
                "from customerdeliveryscheme cds, deliveryscheme ds \n" +
                "where cds.deliveryscheme_id = ds.deliveryscheme_id \n" +
                "      and cds.customer_id = ? \n" +
                "order by ds.frequency ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);

            rs = stmt.executeQuery();
            DeliveryScheme ds = null;
            int idx = 1;
            while(rs.next())
            {
                idx = 1;
                ds = new DeliveryScheme(rs.getLong(idx++));
                ds.setCode(rs.getString(idx++));
                ds.setFrequency(rs.getInt(idx++));
                if (result == null) {
                    result = new ArrayList();
                }
                result.add(ds);
            }
        }
        catch(Exception e)
        {
           ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the code of the customer delivery scheme for a specific Customer ID with deliveryscheme
     * with high frequency (for example: Bi Weekly has higher frequency than Every Week
     *
     * @param customerID  IN long
     * @return String
     * @exception ServerArchipelException thrown
     */
    @Override
    public String getDeliverySchemeCodeWithHighFreq(long customerID) throws ServerArchipelException
    {
        // Returns the code of the first scheme by ascending frequency, or null when the customer
        // has none or on error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try
        {
            sqlStatement =
                "select d.code \n"
              + " from customerdeliveryscheme cd, deliveryscheme d \n"
              + " where cd.customer_id = ? \n"
              + "       and cd.deliveryscheme_id = d.deliveryscheme_id \n"
              + " order by d.frequency asc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);

            rs = stmt.executeQuery();
            if(!rs.next())
            {
                return null;
            }
            return rs.getString(1);
        }
        catch(Exception e)
        {
           ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Inactivates a customer delivery scheme for a day.
     */
    @Override
    public void updateCustomerDeliverySchemsForProcessInactivateCustDS(long customerID, long deliverySchemeID, long dayID)
    		throws ServerArchipelException {
        // Sets active to 'N' for one (customer, scheme, day) row. Zero matched rows is not an
        // error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
        	String sqlStatement = "update customerdeliveryscheme cds \n" +
        							"set cds.active = ? \n" +
        							"where cds.customer_id = ? \n" +
        							"and cds.deliveryscheme_id = ?\n" +
        							"and cds.day_id = ? ";

        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setString(idx++, "N");
        	stmt.setLong(idx++, customerID);
        	stmt.setLong(idx++, deliverySchemeID);
        	stmt.setLong(idx++, dayID);
        	stmt.executeUpdate();
        }
        catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
			// stmt is null when the connection fails before prepare. close would then throw a
			// NullPointerException, which goes to the handler.
			try {stmt.close();} catch(Exception e) {ExceptionHandlerServer.handle(e);}
        }
	}

	@Override
	public boolean existsDeliveryDay(long customerID, long dayID) throws ServerArchipelException
	{
		// By default it checks days other than dayID.
		return existsDeliveryDay(customerID, dayID, true);
	}
	
	/**
	 * Checks whether there is a customer delivery day for provided day but different than the provided one.
	 * @param customerID The customer ID
	 * @param dayID The day ID which should be or not the provided one depending on the other parameter
	 * @param other If true, other than the day ID, otherwise the provided day ID
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public boolean existsDeliveryDay(long customerID, long dayID, boolean other) throws ServerArchipelException {
        // Looks for a 'B' or 'D' customer delivery day of an active customer. With other true it
        // checks days other than dayID, otherwise dayID itself. Errors give false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try {
        	String sqlStatement = new StringBuilder(
            			"SELECT 1\n" +
		            	"  FROM customerdeliveryday cdd2,\n" +
		            	"       customer            c\n" +
            			" WHERE (cdd2.deliverytype = ? OR cdd2.deliverytype = ?)\n" +
            			"   AND cdd2.customer_id = c.customer_id\n" +
            			"   AND c.active = ? \n" +
            			"   AND cdd2.day_id ")
            			.append(other ? "<>" : "=").append(" ? \n")
            			.append("   AND cdd2.customer_id = ? \n")
            .toString();
			stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setString(idx++, "B");
        	stmt.setString(idx++, "D");
        	stmt.setString(idx++, "Y");
        	stmt.setLong(idx++, dayID);
        	stmt.setLong(idx++, customerID);

        	rs = stmt.executeQuery();
        	if (rs.next())
        	{
        		return true;
        	}
            return false;
        }catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        }finally {
        	 DbUtils.close(rs, stmt);
        }
	}

	/**
	 * Deletes the product delivery days and the department delivery days of a customer for a day.
	 */
	@Override
	public void deleteDeliveryDayAndProductDeliveryDay(long customerID, long dayID) throws ServerArchipelException
	{
		// Product delivery days are deleted first, then the department delivery days, both limited
		// to this customer and day.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlRemoveProdDeliveryDay =
                "delete\n"
              + "from productdeliveryday pdd\n"
              + "where pdd.productlistpercustomer_id in (select plpc.productlistpercustomer_id from productlistpercustomer plpc where plpc.customer_id = ?)\n"
              + "and pdd.day_id = ?";
        	// delete department delivery day
        	String sql = "delete\n" +
	            		 "FROM deliveryday dd\n" +
	            		 "where dd.department_id in (select d.department_id from department d where d.customer_id = ?)\n" +
	            		 "and dd.day_id = ?";

            stmt = con.prepareStatement(sqlRemoveProdDeliveryDay);
            int idx = 1;
        	stmt.setLong(idx++, customerID);
           	stmt.setLong(idx++, dayID);
            stmt.execute();
           	stmt.close();

           	stmt = con.prepareStatement(sql);
        	idx = 1;
        	stmt.setLong(idx++, customerID);
           	stmt.setLong(idx++, dayID);
           	stmt.execute();
           	stmt.close();
        }
        catch(Exception ex)
        {
           ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
	}

	/**
	 * Deletes the customer delivery days of a customer for a day.
	 */
	@Override
	public void deleteCustomerDeliveryDay(long customerID, long dayID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement =
                "delete \n"
                + "from customerdeliveryday cdd\n"
                + "where cdd.customer_id = ?\n"
                + "and cdd.day_id = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
           	stmt.setLong(idx++, dayID);
           	stmt.execute();
        }
        catch(Exception ex)
        {
           ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(stmt);
        }
	}

	/**
	 * Inactivates the active customer delivery schemes of a plant's customers that have no
	 * route stops or standard delivery lines and deletes the delivery days that are no longer used.
	 * @return the rows that were inactivated, or null if there are none
	 */
	@Override
	public ArrayList getCustomerDeliveryDaysForLogForProcessInactivateCustDS(long plantID, boolean deliveryDayUS) throws ServerArchipelException {
		// Each active scheme row of the plant's customers counts its stops still open after today
		// (column 7) and its standard delivery lines still open after today (column 8). Each is 1
		// or NULL, and NULL reads as 0. A row with neither is inactivated and returned. A
		// customer/day is cleaned up only when none of its scheme rows had stops or lines. If
		// deliveryDayUS is set, it is also required that the customer has a 'B'/'D' day other than
		// this day and a 'B' day other than this day.
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        Date today = new Date(System.currentTimeMillis());
        try {
        	String sqlStatement =
		                "select c.customer_id,\n"
		              + "       c.customernumber,\n"
		              + "       c.name,\n"
		              + "       ds.deliveryscheme_id,\n"
		              + "       ds.code,\n"
		              + "       cds.day_id,\n"
		              + "      (select min(1)\n"
		              + "           from deliveryschemesperstop dss, route r, routestop rs\n"
		              + "          where dss.customer_id = cds.customer_id\n"
		              + "            and dss.routestop_id = rs.routestop_id\n"
		              + "            and dss.day_id = r.drivingday_id\n"
		              + "            and r.route_id = rs.route_id\n"
		              + "            and cds.day_id = dss.day_id\n"
		              + "            and rs.customer_id = cds.customer_id\n"
		              + "            and dss.deliveryscheme_id = cds.deliveryscheme_id\n"
		              + "            and rs.dateinactive > ?) stops,\n"
		              + "    (select min(1)\n"
		              + "           from standarddeliveryline       sdl,\n"
		              + "                productlistperdistribpoint plpd,\n"
		              + "                distributionpoint          dp,\n"
		              + "                department                 d,\n"
		              + "                standarddeliveryamount     sda\n"
		              + "          where sdl.productlistperdistribpoint_id =\n"
		              + "                plpd.productlistperdistribpoint_id\n"
		              + "            and plpd.distributionpoint_id = dp.distributionpoint_id\n"
		              + "            and dp.department_id = d.department_id\n"
		              + "            and d.customer_id = cds.customer_id\n"
		              + "            and sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
		              + "            and sda.day_id = cds.day_id\n"
		              + "            and sdl.deliveryscheme_id = cds.deliveryscheme_id\n"
		              + "            and sdl.dateinactive > ?) sdl             \n"
		              + "  from customerdeliveryscheme cds,\n"
		              + "       deliveryscheme         ds,\n"
		              + "       businessunit           bu,\n"
		              + "       customer               c\n"
		              + " where cds.active = ?\n"
		              + "   and cds.customer_id = c.customer_id\n"
		              + "   and bu.businessunit_id = c.defaultbusinessunit_id\n"
		              + "   and bu.plant_id = ?\n"
		              + "   and cds.deliveryscheme_id = ds.deliveryscheme_id\n"
		              + " order by c.customernumber, cds.day_id";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The two "today" bindings belong to the two sub-selects, in order, before the active
            // flag and the plant.
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);
           	stmt.setString(idx++, "Y");
           	stmt.setLong(idx++, plantID);
           	// keyed by customer ID and day ID; true if any delivery scheme of that day still has stops or delivery lines
           	HashMap<String, Boolean> inactiveDS = new HashMap<String, Boolean>();
            rs = stmt.executeQuery();
            Customer cust = null;
            int activeCount = 0;
            String mapKey = null;
            while (rs.next())
            {
            	idx = 1;
            	// the customer object carries the delivery scheme ID, code and day ID in these fields
            	cust = new Customer(rs.getLong(idx++));
            	cust.setNumber(rs.getLong(idx++));
            	cust.setName(rs.getString(idx++));
            	// contractWeeksLeft holds the delivery scheme ID, extraname1 the scheme code, and
            	// custInterfaceID the day ID. The updates and the map key below read them back
            	// from these fields.
            	cust.setContractWeeksLeft(rs.getLong(idx++));
            	cust.setExtraname1(rs.getString(idx++));
            	cust.setCustInterfaceID(rs.getLong(idx++));

            	activeCount = 0;
            	activeCount += rs.getInt(idx++);
            	activeCount += rs.getInt(idx++);
            	// The key "customerID_dayID", for example "42_3", is split on "_" further down, so
            	// neither part may contain an underscore.
            	mapKey = new StringBuilder(String.valueOf(cust.getID())).append("_").append(cust.getCustInterfaceID()).toString();
            	if (activeCount == 0) {
            		// false is only stored if no other row has already marked this customer/day,
            		// so one active scheme keeps true.
            		if (inactiveDS.get(mapKey) == null) {
            			inactiveDS.put(mapKey, false);
            		}
            		updateCustomerDeliverySchemsForProcessInactivateCustDS(cust.getID(), cust.getContractWeeksLeft(), cust.getCustInterfaceID());
                    if (result == null) {
                        result = new ArrayList();
                    }
                    result.add(cust);
            	}
            	else {
            		inactiveDS.put(mapKey, true);
            	}
            }
            
            int dayID = 0;
            boolean isActive = false;
            long custID = 0L;
            String[] values = null;
            for (String key : inactiveDS.keySet()) {
            	isActive = inactiveDS.get(key);
            	if (!isActive) {
            		values = key.split("_");
            		custID = Long.parseLong(values[0]);
            		dayID = Integer.parseInt(values[1]);
            		boolean shouldDelete = true;
            		// The deletion is skipped when either check fails. In that case the
            		// inactivated rows stay, but their days are kept.
            		if (deliveryDayUS && (!existsDeliveryDay(custID, dayID) || !existsOtherBillingDay(custID, dayID))) {
            			shouldDelete = false;
            		}
            		if (shouldDelete) {
                    	// Now delete product delivery day and delivery day
                    	deleteDeliveryDayAndProductDeliveryDay(custID, dayID);
                    	deleteCustomerDeliveryDay(custID, dayID);
            		}
            	}
            }
        }
        catch(SQLException e) {
           ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return result;
	}

	/**
	 * Check existence of delivery type 'B' of other billing day.
	 * 
	 * @param customerID the ID of the customer
	 * @param dayID the day id in question
	 * @exception ServerArchipelException thrown on database exception
	 * @return true if there is an other day, false otherwise
	 */
	@Override
	public boolean existsOtherBillingDay(long customerID, long dayID) throws ServerArchipelException
	{
        // True if the customer is active and has a 'B' delivery day on a day other than dayID.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try
        {
        	// only active customers are considered
        	String sqlStatement =
	        	"SELECT 2\n"
	        	+ "  FROM customerdeliveryday cdd2,\n"
	        	+ "       customer            c\n"
	        	+ " WHERE cdd2.deliverytype = ? \n"
	        	+ "   AND cdd2.customer_id = c.customer_id\n"
	        	+ "   AND c.active = ? \n"
	        	+ "   AND cdd2.day_id <> ? \n"
	        	+ "   AND cdd2.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int indx = 1;
        	stmt.setString(indx++, "B");
        	stmt.setString(indx++, "Y");
        	stmt.setLong(indx++, dayID);
        	stmt.setLong(indx++, customerID);
        	rs = stmt.executeQuery();
        	if (rs.next())
        	{
        		return true;
        	}
            return false;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
	}

	/**
	 * Returns the route stops for the delivery schemes of the customer and that day
	 * @param customerID the ID of the Customer 
	 * @param deliverySchemeID the ID of the delivery scheme
	 * @param dayID
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public ArrayList getRouteStopsForDeliverySchemeAndDay(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException 
	{
		// No delivery date means that route stops are not filtered on their inactive date.
		return getRouteStopsForDeliverySchemeAndDayAndDeliveryDate(customerID, deliverySchemeID, dayID, null);
	}
	
	/**
	 * Returns the linked route stops of the customer for one scheme on the route's driving day.
	 * When a delivery date is given, only stops whose inactive date is after it are returned.
	 * Returns null on error.
	 */
	private ArrayList getRouteStopsForDeliverySchemeAndDayAndDeliveryDate(long customerID, long deliverySchemeID, long dayID, Date deliveryDate) throws ServerArchipelException
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
		try
		{
			String sqlStatement = new StringBuilder(
				"SELECT RS.ROUTESTOP_ID, RS.STOPNUMBER, RS.Dateactive, RS.Dateinactive, RS.DELIVERYPOINT_ID\n" +
				"  FROM ROUTESTOP              RS,\n" +
				"       DELIVERYSCHEMESPERSTOP DS,\n" +
				"       ROUTE                  R,\n" +
				"       CUSTOMERDELIVERYSCHEME CDS\n" +
				" WHERE CDS.CUSTOMER_ID = ?\n" +
				"   AND CDS.DAY_ID = ?\n" +
				"   AND CDS.DELIVERYSCHEME_ID = ?\n" +
				"   AND DS.ROUTESTOP_ID = RS.ROUTESTOP_ID\n" +
				"   AND R.ROUTE_ID = RS.ROUTE_ID\n" +
				"   AND R.DRIVINGDAY_ID = CDS.DAY_ID\n" +
				"   AND CDS.CUSTOMER_ID = RS.CUSTOMER_ID\n" +
				"   AND CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n")
			.append(deliveryDate != null ? "   AND RS.DATEINACTIVE > ?" : "")
			.toString();
			stmt = con.prepareStatement(sqlStatement);

	    	int idx = 1;
		    stmt.setLong(idx++, customerID);
		    stmt.setLong(idx++, dayID);
		    stmt.setLong(idx++, deliverySchemeID);
		    if (deliveryDate != null) {
		    	stmt.setDate(idx++, deliveryDate);
		    }
		    
		    rs = stmt.executeQuery();
		    ArrayList result = new ArrayList(rs.getFetchSize());
		    while(rs.next())
		    {
		    	RouteStop routeStop = new RouteStop(rs.getLong(1));
		    	routeStop.setStopNumber(rs.getInt(2));
		    	routeStop.setActiveDate(rs.getDate(3));
		    	routeStop.setInactiveDate(rs.getDate(4));
		    	long deliveryPoint = rs.getLong(5);
		    	if (rs.wasNull()) {
		    		routeStop.setDeliveryPoint(null);
		    	}
		    	else {
		    		routeStop.setDeliveryPoint(new DeliveryPoint(deliveryPoint));
		    	}
		    	result.add(routeStop);
		    }

		    return result;
		}
		catch(SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Returns the delivery schemes for the customer from linked CustomerDeliverySchemes
	 * for the provided route stop.
	 * @param customerID the ID of the Customer 
	 * @param routeStopID the ID of the route stop
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public ArrayList getDeliverySchemeForCustomerAndRoute(long customerID, long routeStopID) throws ServerArchipelException 
	{
        // Returns every scheme of the customer that links the route stop on a day where the
        // customer has that scheme. A scheme linked on several days comes back once for each day.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
		try
		{
			String sqlStatement = 
				" SELECT D.DELIVERYSCHEME_ID, D.FREQUENCY, D.OFFSETWEEK " +
				" FROM " +  
				" DELIVERYSCHEMESPERSTOP DS,  " +
				"       CUSTOMERDELIVERYSCHEME CDS,  " +
				"       DELIVERYSCHEME D " +
				" WHERE CDS.CUSTOMER_ID = DS.CUSTOMER_ID " +
				" AND CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " +
				" AND CDS.DAY_ID = DS.DAY_ID " +
				" AND CDS.DELIVERYSCHEME_ID = D.DELIVERYSCHEME_ID " +
				" AND CDS.CUSTOMER_ID = ? " +
				" AND DS.ROUTESTOP_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

	    	int idx = 1;
		    stmt.setLong(idx++, customerID);
		    stmt.setLong(idx++, routeStopID);
		    
		    rs = stmt.executeQuery();
		    ArrayList result = new ArrayList(rs.getFetchSize());
		    while(rs.next())
		    {
		    	DeliveryScheme ds = new DeliveryScheme(rs.getLong(1));
		    	ds.setFrequency(rs.getInt(2));
		    	ds.setOffsetWeek(rs.getInt(3));
		    	result.add(ds);
		    }

		    return result;
		}
		catch(SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Checks whether there is a delivery day for merchandise of delivery type for the customer that is different 
	 * that the planned delivery date. This has to be different because there is already a route planned for this day
	 * and for another delivery day the route can be moved.
	 * @param customerID The ID of the Customer
	 * @param deliveryDate the date on which the route stop is moved
	 * @param other true if a day that is different than the date's day, false otherwise
	 * @return true if there is such a delivery day for the customer
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public boolean existsDeliveryDayForMovedInRoute(long customerID, Date deliveryDate, boolean other) throws ServerArchipelException {
        // True if the customer is active and has a 'B' or 'D' delivery day on the weekday of
        // deliveryDate, or on another weekday when other is true. It is also true if a stop of the
        // customer with stop type 3 and a route stop link already exists on a route control for
        // that exact date. The two branches are combined with UNION ALL, so either one is enough.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        long dayID = ABSUtil.getABSDayOfWeek(deliveryDate);
        try {
        	String sqlStatement = new StringBuilder(
	        			"SELECT 1\n" +
                    	"  FROM customerdeliveryday cdd2,\n" +
                    	"       customer            c\n" +
	        			" WHERE (cdd2.deliverytype = ? OR cdd2.deliverytype = ?)\n" +
	        			"   AND cdd2.customer_id = c.customer_id\n" +
	        			"   AND c.active = ? \n" +
	        			"   AND cdd2.day_id ")
	        			.append(other ? "<>" : "=").append(" ? \n")
	        			.append("   AND cdd2.customer_id = ? ")
	        			.append("\n")
	        			.append("union all\n")
	        			.append("\n")
	        			.append("select 1\n")
	        			.append("  from routecontrol rc, stop\n")
	        			.append(" where stop.customer_link_id = ? --c.customer_id \n")
	        			.append("   and stop.routestop_id is not null\n")
	        			.append("   and stop.stoptype = ?\n")
	        			.append("   and stop.routecontrol_id = rc.routecontrol_id\n")
	        			.append("   and rc.drivingdate = ? ")
	        			.toString();
            stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setString(idx++, "B");
        	stmt.setString(idx++, "D");
        	stmt.setString(idx++, "Y");
        	stmt.setLong(idx++, dayID);
        	stmt.setLong(idx++, customerID);
        	// The customer is bound twice: once for the delivery-day branch and once for the stop
        	// branch.
        	stmt.setLong(idx++, customerID);
        	stmt.setInt(idx++, 3);
        	stmt.setDate(idx++, deliveryDate);

        	rs = stmt.executeQuery();
        	if (rs.next())
        	{
        		return true;
        	}
            return false;
        }catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        }finally {
        	 DbUtils.close(rs, stmt);
        }
	}

	/**
	 * Checks whether there is a delivery day for the type of merchandise for the customer.
	 * @param customerID The ID of the Customer
	 * @param typeOfMerchandise the type of merchandise
	 * @return true if there is such a delivery day for the customer
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public boolean existsDeliveryDayOfTypeOfMerchandise(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        // True if the customer has any delivery day of the given merchandise type. Errors give
        // false.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try {
        	String sqlStatement = 
        		"select 1\n" +
        		"  from customerdeliveryday cdd\n" +
        		" where cdd.customer_id = ?\n" +
        		"   and cdd.typeofmerchadise = ? ";
			stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setLong(idx++, customerID);
           	stmt.setInt(idx++, typeOfMerchandise);

        	rs = stmt.executeQuery();
        	if (rs.next())
        	{
        		return true;
        	}
            return false;
        }catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        }finally {
        	 DbUtils.close(rs, stmt);
        }
	}

	/**
	 * Retrieves a CustomerDeliveryScheme for a customer, delivery scheme and day
	 * @param customerID the ID of the Customer
	 * @param deliverySchemeID the ID of the delivery scheme
	 * @param dayID
	 * @return a CustomerDeliveryScheme object.
	 * @exception ServerArchipelException thrown
	 */
	@Override
	public CustomerDeliveryScheme getCustomerDeliverySchemeForDayAndScheme(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException {
		// Returns only the active flag and the keys of one (customer, scheme, day) row. Code,
		// frequency and route stops are not loaded. Returns null when the row does not exist.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = "  select CDS.ACTIVE from CUSTOMERDELIVERYSCHEME CDS "
								  + "where CDS.DELIVERYSCHEME_ID = ?  and "
								  + "CDS.DAY_ID = ?  and "
								  + "CDS.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, deliverySchemeID);
			stmt.setLong(idx++, dayID);
			stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			CustomerDeliveryScheme cds = new CustomerDeliveryScheme(deliverySchemeID);
			cds.setCustomerID(customerID);
			cds.setActive("Y".equals(rs.getString(1)));
			cds.setDay(new Day(dayID));
			return cds;
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return null;
	}
}
