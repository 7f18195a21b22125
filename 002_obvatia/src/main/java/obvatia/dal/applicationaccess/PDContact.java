/*
 * Reads and writes CONTACT rows for the persistence layer. The constructor fills the base class's
 * insert, update, load, delete and lock statements, and createOrStore and loadInfo bind and read
 * columns in exactly those orders. Two list queries exist: getCollection runs a fixed join and can
 * fetch route details per contact, while dynamicGetCollection assembles only the joins its visible
 * columns, extra columns and criteria need, mapping them through getDBColumnNameByIndex and
 * getDBColumnByProperty. Further methods run targeted updates, counters and lookups on the
 * connection from Transaction.getConnection. Most errors go to ExceptionHandlerServer.handle,
 * after which the methods return null, a partial list or nothing.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.ContactWav;
import obvatia.bl.applicationaccess.IContactColumns;
import obvatia.bl.applicationaccess.ReassignContacts;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dto.ra.ContactDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The PDContact is responsible of executing all queries needed on the database for CONTACT presistent object.
 *
 */
@Repository
public final class PDContact extends PersistenceDelegate<Contact> implements IPDContact 
{
	/**
	 * Compared with the free-text contact person name in createOrStore, so that an empty name is
	 * written as SQL NULL exactly like a missing one.
	 */
	private final static String EMPTY_STRING = "";
	private final static String YES = "Y";

	/**
	 * Customer persistence delegate, used only by the export that runs after each create and store
	 * of a contact.
	 */
	private IPDCustomer pdCustomer;
	
	/**
	 * Fills the SQL templates inherited from PersistenceDelegate. The column order of CREATE and
	 * STORE is the bind order createOrStore follows, and the select order of LOAD is the read
	 * order of loadInfo, so a column added to one of these strings must be added at the same
	 * position in the matching method.
	 */
	public PDContact()
	{	
		/** DB attributes that must be identical to the attributes in the object string array **/
		CREATE = "insert into CONTACT (contact_id, customer_link_id, department_link_id, businessunit_id, contactcategory_id, createdbyuser_id " +
			"\t, followupbyuser_id, newdate, callnumber, followupdate, inprogressdate, closedate " +
			"\t, status, contactpersonname, contactperson_id, followupbyusername, createdbyusername, contactnotes " +
			"\t, followupnotes, attachment, systemuser_id, timestamp, showonroutelist, inprogressbyuser_id, closedbyuser_id, priority, " +
			"stop_id, contactcause_id, contactresolution_id, inprogressbyusername, closedbyusername ) values (" + getParams(31) + ") ";
		
		// Sets the same 30 columns in the same order as CREATE, minus contact_id, which follows
		// last in the WHERE as parameter 31; createOrStore binds it there only when
		// createOperation is false.
		STORE =
			"update CONTACT set customer_link_id = ?, department_link_id = ?, businessunit_id = ?, contactcategory_id = ?, " + 
			" \tcreatedbyuser_id = ?, followupbyuser_id = ?, newdate = ?, callnumber = ?, followupdate = ?, inprogressdate = ?, " +  
			" \tclosedate = ?, status = ?, contactpersonname = ?, contactperson_id = ?, followupbyusername = ?, createdbyusername = ?, " + 
			" \tcontactnotes = ?, followupnotes = ?, attachment = ?, systemuser_id = ?, timestamp = ?, showonroutelist = ? " +
			" ,inprogressbyuser_id =?, closedbyuser_id = ? , priority = ?, stop_id = ?, contactcause_id = ?, contactresolution_id = ?, inprogressbyusername = ?, closedbyusername = ? " +
			"  where contact_id = ? ";
		
		// BUSINESSUNIT is an inner join, so a contact whose business unit row is missing comes
		// back as no data, while the outer joins keep contacts without a contact person or
		// department and return nulls in those columns. The 37 columns are read by loadInfo from
		// position 2, because position 1 is the ID the caller already knows.
		LOAD = 
			  "select c.contact_id, c.customer_link_id, c.department_link_id, dl.departmentnumber, dl.description, c.businessunit_id, bu.code, c.contactcategory_id, c.createdbyuser_id " +
	         "\t, c.followupbyuser_id, c.newdate, c.callnumber, c.followupdate, c.inprogressdate, c.closedate " +
	         "\t, c.status, c.contactpersonname, c.contactperson_id, c.followupbyusername, c.createdbyusername, c.contactnotes " +
	         "\t, c.followupnotes, c.attachment, c.systemuser_id, c.timestamp, c.showonroutelist , c.priority , c.stop_id, " +
	         "cp.contactpersonnumber, cp.email, cp.active, contactcause_id, contactresolution_id, c.inprogressbyusername, c.closedbyusername, c.inprogressbyuser_id, c.closedbyuser_id from CONTACT c " +
	         "left outer join CONTACTPERSON cp on c.contactperson_id = cp.contactperson_id left outer join department_link dl on c.department_link_id = dl.department_link_id, BUSINESSUNIT bu where c.businessunit_id = bu.businessunit_id and contact_id = ? "; 		 	 
		
		REMOVE = "delete from CONTACT where contact_id = ?";
		// Locks the contact row until the transaction ends and returns the SYSTEMUSER_ID and
		// TIMESTAMP that createOrStore rewrites on every save.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from CONTACT where contact_id = ? " + " for update";
		
		// Each row pairs an SQL expression with the getDBColumnNameByIndex indexes of columns
		// built on the same entity, e.g. {3,4,CUSTOMER_LINK_ID} ties customer number (3) and name
		// (4) to the customer link ID. The row position matches the extraColumns index
		// dynamicGetCollection reads: 0 customer link, 1 category, 2 department, 3 business unit,
		// 4 stop, 5 route control, 6 route, 7 day, 8 district, 9 driver, 10 route manager, 11
		// contact person, 12 active flag, 13 email, 14 creator, 15 follow-up user.
		additionalColumnsByRowNum = 
			new Object[][] {
			{3,4,"CONTACT.CUSTOMER_LINK_ID"}, 
			{7,8,"CONTACT.CONTACTCATEGORY_ID"},
			{13, 14, "CONTACT.DEPARTMENT_LINK_ID"},
			{15, "CONTACT.BUSINESSUNIT_ID"},
			{20, 21, 22, 23, 24, 25, 26, 27, 28,"stop.stop_id"},
			{20, 21, 22, 23, 24, 25, 26, 27, 28,"rc.routecontrol_id"},
			{20, 21, 22, 23, 24, 25, 26, 27, 28,"route.route_id"},
			{20, 21, 22,"day.day_id"},
			{23, 24,"DISTRICT.DISTRICT_ID"},
			{25, 26,"e.employee_id"},
			{27,28,"rm.employee_id"},
			{5, "CONTACT.CONTACTPERSON_ID"},
			{5, "(SELECT CP.ACTIVE " + 
	        "   FROM CONTACTPERSON CP " +
	        "   WHERE CP.CONTACTPERSON_ID = CONTACT.CONTACTPERSON_ID)"},
			{5, "(SELECT CP.EMAIL " + 
	        "   FROM CONTACTPERSON CP " +
	        "   WHERE CP.CONTACTPERSON_ID = CONTACT.CONTACTPERSON_ID)"},
			{33,"CONTACT.CREATEDBYUSER_ID"},
			{34,"CONTACT.FOLLOWUPBYUSER_ID"}
		};
		
	}
	
	/**
	 * Performs the select of multiple contacts
	 * @param sc representes the SelectionCriteria
	 * @return an ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException 
	{
		// Returns one Contact per row of a fixed join of CONTACT with customer link, category,
		// business unit and plant, plus outer joins to department and contact person. The
		// referenced objects carry only their IDs and the codes, names and numbers the join
		// delivers, not a full load.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null, stmtForRoute = null;
		ResultSet rs = null, rsForRoute = null;
		ArrayList al = null;
		
		try
		{
			// The category description sub-select takes the language ID as parameter 1, so the
			// where-clause variables from getSQLWhere are bound from position 2.
			String sqlStatement = "SELECT CONTACT.CONTACT_ID,CONTACT.CUSTOMER_LINK_ID,CONTACT.DEPARTMENT_LINK_ID, " +
					"CONTACT.BUSINESSUNIT_ID,CONTACT.CONTACTCATEGORY_ID,CONTACT.CREATEDBYUSER_ID,CONTACT.FOLLOWUPBYUSER_ID," +
					"CONTACT.NEWDATE,CONTACT.CALLNUMBER,CONTACT.FOLLOWUPDATE,CONTACT.INPROGRESSDATE," +
					"CONTACT.CLOSEDATE,CONTACT.STATUS,CONTACT.CONTACTPERSONNAME,CONTACT.CONTACTPERSON_ID," +
					"CONTACT.FOLLOWUPBYUSERNAME,CONTACT.CREATEDBYUSERNAME,CONTACT.CONTACTNOTES," +
					"CONTACT.FOLLOWUPNOTES,CONTACT.ATTACHMENT,CONTACT.SYSTEMUSER_ID,CONTACT.TIMESTAMP, CUSTOMER_LINK.CUSTOMERNUMBER," +
					"CUSTOMER_LINK.NAME,DEPARTMENT_LINK.DEPARTMENTNUMBER,DEPARTMENT_LINK.DESCRIPTION,CONTACTCATEGORY.CODE, "
					+PersistenceDelegate.getCFsDescriptionSubSelect("CONTACTCATEGORY.CONTACTCATEGORY_ID", "CONTACTCATEGORY")
					+" DESCR,BUSINESSUNIT.CODE, CONTACT.SHOWONROUTELIST, " +
					"CP.CONTACTPERSONNUMBER , CONTACT.PRIORITY, CONTACT.STOP_ID, PLANT.PLANT_ID, CP.ACTIVE, CONTACT.CONTACTCAUSE_ID, CONTACT.CONTACTRESOLUTION_ID  " +					
					"FROM CONTACT left outer join DEPARTMENT_LINK on CONTACT.DEPARTMENT_LINK_ID = DEPARTMENT_LINK.DEPARTMENT_LINK_ID " + 
					" left outer join CONTACTPERSON CP on CONTACT.CONTACTPERSON_ID = CP.CONTACTPERSON_ID, " +
					"CUSTOMER_LINK,CONTACTCATEGORY,BUSINESSUNIT, PLANT  " +					

					"WHERE CONTACT.CUSTOMER_LINK_ID=CUSTOMER_LINK.CUSTOMER_LINK_ID AND " +
					"CONTACT.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID AND " +
					"CONTACT.CONTACTCATEGORY_ID = CONTACTCATEGORY.CONTACTCATEGORY_ID AND " +
					"BUSINESSUNIT.PLANT_ID = PLANT.PLANT_ID ";

		    // A value of -1 means no user filter. A given user ID is pulled out of the criteria so
		    // getSQLWhere does not render it, and userCondition appends it to the text afterwards.
		    long userID = -1;
		    if (sc != null) {
		    	SelectionCriteria.ConditionObject co = sc.getConditionForField("USERID_OR_CONDITION");
		    	if (co != null) {
		    		// The condition value must be a Long; any other type fails the cast and ends
		    		// in the catch block below.
		    		userID = ((Long) co.value).longValue();
		    		
		    		 //remove this field , because in where clause will appear some as sqlStatement || and userID... 
                    sc.removeCondition(co);
		    		
		    	}

		    }
		    
		    // SHOW_EXTRACOL is a switch, not a filter: it is removed from the criteria like the
		    // user ID and decides whether route, district, driver and route manager details are
		    // fetched per contact. Both removals change the caller's SelectionCriteria object, so
		    // the conditions are gone after the call.
		    boolean showExtraCol = false;
		    if (sc != null) {
		    	SelectionCriteria.ConditionObject co = sc.getConditionForField("SHOW_EXTRACOL");
		    	if (co != null) {
			    	showExtraCol = ((Boolean) co.value).booleanValue();
			    	
			    	//remove this field , because in where clause will appear some as sqlStatement || and showExtraCol... 
                    sc.removeCondition(co);
		    	}            	
		    }
		    
		        // getSQLWhere gives null when no condition is left; then no AND is added and
		        // nothing beyond the language ID is bound.
		        String sqlWhere = getSQLWhere(sc);
	            if (sqlWhere != null) {
	            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	            }
	            // The user filter is appended whenever a user condition was given.
	            if (userID != -1) sqlStatement += userCondition(userID);

	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, getSession().getCurrentLanguage().getID());
	        if (sqlWhere != null)
	          doBindVariables(2, stmt, sc);

	        rs = stmt.executeQuery();
	        // The fetch size is a driver hint and serves only as the starting capacity; the list
	        // still grows to hold every row.
	        al = new ArrayList(rs.getFetchSize());
	        // The route statement is prepared once before the loop and re-executed for each
	        // contact, with the stop ID at position 1 and the language ID at position 2 for the
	        // driving day description.
	        if (showExtraCol) {
		          String sql = "";
		          sql = "select r.route_id, r.routenumber, r.description, " +
		          "DAY_DESC.Description, d.district_id, d.code, d.description, \n" +
		          "      e.employee_id, e.employeenumber, e.name , rm.employee_id, rm.employeenumber, rm.name\n" +
		          "  from stop s,\n" +
		          "       route r left outer join employee e on r.driver_id = e.employee_id \n" +
		          "       left outer join employee rm on rm.employee_id = r.routemanager_id,\n" +
		          "       routecontrol rc, district d, DAY_DESC, DAY\n" +
		          "   where s.routecontrol_id = rc.routecontrol_id and rc.route_id = r.route_id\n" +
		          "      and s.stop_id = ? \n" +
		          "        and r.district_id = d.district_id and r.drivingday_id = DAY.DAY_ID AND DAY.DAY_ID = DAY_DESC.DAY_ID\n" +
		          "        and DAY_DESC.language_id = ? ";
		          stmtForRoute = con.prepareStatement(sql);
	        }
	        while (rs.next()) 
	        {
	        	// Positions follow the select list: 1 contact ID, 2 to 7 foreign keys, 8 to 22
	        	// contact fields, 23 to 29 joined numbers, names, codes and the category
	        	// description, then 30 route-list flag, 31 contact person number, 32 priority, 33
	        	// stop, 34 plant, 35 active flag, 36 cause and 37 resolution.
	        	long id = rs.getLong(1);
	            Contact contact = new Contact(id);
	            // The customer link is an inner join, so it exists on every row and is filled with
	            // number and name from columns 23 and 24 further down.
	            contact.setCustomerLink(new CustomerLink(rs.getLong(2)));
	            id = rs.getLong(3);
	            // getLong returns 0 for NULL, so wasNull is what separates an absent department
	            // from an ID of 0; the same check guards each nullable key below.
	            if (rs.wasNull()) {
		        	contact.setDepartmentLink(null);
		        }
		        else {
		        	contact.setDepartmentLink(new DepartmentLink(id));
		        }
	            id = rs.getLong(4);
	            if (rs.wasNull()) {
	            	contact.setBusinessUnit(null);
	            }
	            else contact.setBusinessUnit(new BusinessUnit(id));
	            id = rs.getLong(5);
	            if (rs.wasNull()) {
	            	contact.setContactCategory(null);
	            }
	            else {
	            	contact.setContactCategory(new ContactCategory(id));
	            }
	            id = rs.getLong(6);
	            if (rs.wasNull()) {
	            	contact.setCreatedByUser(null);
	            }
	            else {
	            	contact.setCreatedByUser(new SysUserProfile(id));
	            }
	            id = rs.getLong(7);
	            if (rs.wasNull()) {
	            	contact.setFollowUpByUser(null);
	            }
	            else {
	            	contact.setFollowUpByUser(new SysUserProfile(id));
	            }
	            
	            contact.setNewDate(rs.getDate(8));
	            contact.setCallNumber(rs.getLong(9));
	            contact.setFollowUpdate(rs.getTimestamp(10));
	            contact.setInprogressDate(rs.getDate(11));
	            contact.setCloseDate(rs.getDate(12));
	            contact.setStatus(rs.getInt(13));
	            contact.setContactPersonName(rs.getString(14));
	            
	            id = rs.getLong(15);
	            if (rs.wasNull()) {
	            	contact.setContactPerson(null);
	            }
	            else contact.setContactPerson(new ContactPerson(id));
	            
	            // The contact person gets the name stored on the contact row, not a name read from
	            // CONTACTPERSON.
	            if (contact.getContactPerson() != null)
	            	contact.getContactPerson().setName(contact.getContactPersonName());
	            
	            contact.setFollowUpByUserName(rs.getString(16));
	            contact.setCreatedByUserName(rs.getString(17));
	            contact.setContactNotes(rs.getString(18));
	            contact.setFollowUpNotes(rs.getString(19));
	            contact.setAttachment(rs.getString(20));
	            contact.setSystemUserID(rs.getLong(21));
	            contact.setTimestamp(rs.getTimestamp(22));
	            contact.getCustomerLink().setCustomerNumber(rs.getLong(23));
	            contact.getCustomerLink().setName(rs.getString(24));
	            // Department number and description are only copied when a department exists;
	            // without one the outer join returns nulls in columns 25 and 26 anyway.
	            if (contact.getDepartmentLink() != null) {
	            	contact.getDepartmentLink().setDepartmentNumber(rs.getLong(25));
	            	contact.getDepartmentLink().setDescription(rs.getString(26));
	            }
	            // Category and business unit come from inner joins, so their objects exist on
	            // every row and take their codes directly.
	            contact.getContactCategory().setCode(rs.getString(27));
	            
	            // The category gets a one-entry description list for the current session language,
	            // flagged 'U', built from the sub-select in column 28.
	            ArrayList allDescriptions = new ArrayList();
	            allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(28)));
	            contact.getContactCategory().setAllDescriptions(allDescriptions);
	            contact.getBusinessUnit().setCode(rs.getString(29));
	            // Only the exact value "Y" counts as shown on the route list; any other value
	            // gives false.
	            contact.setShowOnRouteList(rs.getString(30).equals("Y"));
	            if (contact.getContactPerson() != null)
	            	contact.getContactPerson().setContactPersonNumber(rs.getInt(31));
	            contact.setPriority(rs.getInt(32));
	            // getLong yields 0 for a null STOP_ID, so every contact gets a Stop object here,
	            // with ID 0 when it has no stop.
	            contact.setStop(new Stop(rs.getLong(33)));
	            // The plant ID comes from BUSINESSUNIT.PLANT_ID through the inner join with PLANT.
	            contact.getBusinessUnit().setPlant(new Plant(rs.getLong(34)));
	            if (contact.getContactPerson()!= null) {
		            // The active flag is set only when a contact person exists and the column is
		            // not null; exactly "Y" means active.
		            String active = rs.getString(35);
		            if (!rs.wasNull())
		            	contact.getContactPerson().setActive(active.equals("Y"));
	            }
	            id = rs.getLong(36);
	            if (rs.wasNull()) {
	            	contact.setContactCause(null);
	            }
	            else {
	            	contact.setContactCause(new ContactCause(id));
	            }
	            id = rs.getLong(37);
	            if (rs.wasNull()) {
	            	contact.setContactResolution(null);
	            }
	            else {
	            	contact.setContactResolution(new ContactResolution(id));
	            }
	            
		        // Because a Stop object exists on every row, with extra columns switched on the
		        // route query runs once per contact.
		        if (showExtraCol && contact.getStop() != null) {
		            stmtForRoute.setLong(1, contact.getStop().getID());
		            stmtForRoute.setLong(2, getSession().getCurrentLanguage().getID());
		            rsForRoute = stmtForRoute.executeQuery();
		            // Each result row builds a new route control, route, day, district and driver,
		            // so with several rows the last one is kept; with no row the stop gets no
		            // route control at all.
		            while (rsForRoute.next()) {
		              contact.getStop().setRouteControl(new RouteControl());
		              contact.getStop().getRouteControl().setRoute(new Route(rsForRoute.getLong(1)));
		              contact.getStop().getRouteControl().getRoute().setRouteNumber(rsForRoute.getInt(2));
		              contact.getStop().getRouteControl().getRoute().setDescription(rsForRoute.getString(3));
		              contact.getStop().getRouteControl().getRoute().setDrivingDay(new Day());
		              // The driving day gets a single description for the current language,
		              // flagged 'X'.
		              contact.getStop().getRouteControl().getRoute().getDrivingDay().addDescription(
		                new DescriptionObject('X',getSession().getCurrentLanguage(), rsForRoute.getString(4)));
		              contact.getStop().getRouteControl().getRoute().setDistrictPlant(new DistrictPlant(rsForRoute.getLong(5)));
		              contact.getStop().getRouteControl().getRoute().getDistrictPlant().setCode(rsForRoute.getString(6));
		              contact.getStop().getRouteControl().getRoute().getDistrictPlant().setDescription(rsForRoute.getString(7));
		              // The driver is set even when the outer join finds none, then with ID 0 from
		              // getLong; the route manager below is only created when its ID is not null.
		              contact.getStop().getRouteControl().getRoute().setDriver(new Employee(rsForRoute.getLong(8)));
		              contact.getStop().getRouteControl().getRoute().getDriver().setEmployeeNumber(rsForRoute.getLong(9));
		              contact.getStop().getRouteControl().getRoute().getDriver().setName(rsForRoute.getString(10));
		              long routemanager_id = rsForRoute.getLong(11);
		              if (!rsForRoute.wasNull()) {
		                contact.getStop().getRouteControl().getRoute().setRouteManager(new Employee(routemanager_id));
		                contact.getStop().getRouteControl().getRoute().getRouteManager().setEmployeeNumber(rsForRoute.getLong(12));
		                contact.getStop().getRouteControl().getRoute().getRouteManager().setName(rsForRoute.getString(13));
		              }
		            }
		        }
					           
	            al.add(contact);
	        }        
	        return al;
       }//end try
       catch(Exception e)
       {
      	 // If the handler returns instead of throwing, the caller gets the contacts built so far,
      	 // or null when the failure came before the result set was read.
      	 ExceptionHandlerServer.handle(e);
      	 return al;
       }
       finally
       {
			 try
			 {
				// Both statements and result sets are closed here; a failure while closing is also
				// passed to the handler.
				DbUtils.close(rs, stmt);
				if (rsForRoute != null) rsForRoute.close();
				if (stmtForRoute != null) stmtForRoute.close();
			 }
			 catch(Exception e)
			 {
				ExceptionHandlerServer.handle(e);
			 }
       }      
	}
	
	/**
	 * Extracts values from ResultSet int a PersistentObject
	 * @param stmt  an instance of PreparedStatement from which will be extracted a ResultSet
	 * @param po  the PersistentObject in which will fill with values
	 * @return void
	 * @throws Exception
	 */
	public void loadInfo(PreparedStatement stmt, Contact po) throws Exception
	{	
		// Fills an existing Contact from the LOAD statement the base class prepared: the contact
		// ID is bound as the only parameter and exactly one row is expected.
		Contact contact = po;
		stmt.setLong(1, contact.getID());
		
		ResultSet rs = null;
		try
		{
			// execute query
			rs = stmt.executeQuery();
				
			// load results into object attributes
			if (!rs.next()) 
			{
				// A missing row is reported as an SQLException carrying the NO_DATA_FOUND code
				// rather than leaving the object half filled.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			else
			{
				// Reading starts at 2 because column 1 is the ID the caller already set. idx must
				// advance once per LOAD column in LOAD's order, including columns that are
				// skipped, or every later field is read from the wrong position.
				int idx = 2;
				contact.setCustomerLink(new CustomerLink(rs.getLong(idx++)));
		        long id = rs.getLong(idx++);
		        if (rs.wasNull()) {
		        	contact.setDepartmentLink(null);
		        }
		        else {
		        	contact.setDepartmentLink(new DepartmentLink(id));
		        }
	            if (contact.getDepartmentLink() != null) {
	            	contact.getDepartmentLink().setDepartmentNumber(rs.getLong(idx++));
	            	contact.getDepartmentLink().setDescription(rs.getString(idx++));
	            } else {
	            	// Columns 4 and 5 are still consumed when there is no department, so the
	            	// cursor lands on the business unit ID at column 6.
	            	idx++; idx++;
	            }
				long businessUnitID = rs.getLong(idx++);
		        if (rs.wasNull()) {
		        	contact.setBusinessUnit(null);
		        }
		        else contact.setBusinessUnit(new BusinessUnit(businessUnitID));
		        // With the inner BUSINESSUNIT join a returned row always has a business unit; the
		        // else branch only keeps idx aligned.
		        if ( contact.getBusinessUnit() != null) {
		        	contact.getBusinessUnit().setCode(rs.getString(idx++));
		        } else idx++;
		        long contactCategoryID = rs.getLong(idx++);
		        if (rs.wasNull()) {
		        	contact.setContactCategory(null);
		        }
		        else contact.setContactCategory(new ContactCategory(contactCategoryID));
				long createdByUserID = rs.getLong(idx++);
		        if (rs.wasNull()) {
		        	contact.setCreatedByUser(null);
		        }
		        else contact.setCreatedByUser(new SysUserProfile(createdByUserID));		        
		        long followUpByUserID = rs.getLong(idx++);
		        if (rs.wasNull()) {
		        	contact.setFollowUpByUser(null);
		        }
		        else contact.setFollowUpByUser(new SysUserProfile(followUpByUserID));
		        contact.setNewDate(rs.getDate(idx++));
		        contact.setCallNumber(rs.getLong(idx++));
		        contact.setFollowUpdate(rs.getTimestamp(idx++));
		        contact.setInprogressDate(rs.getDate(idx++));
		        contact.setCloseDate(rs.getDate(idx++));
		        contact.setStatus(rs.getInt(idx++));
		        contact.setContactPersonName(rs.getString(idx++));
		        
		        // The contact person object created here is what the number, email and active flag
		        // at columns 29 to 31 are written onto; those come from the outer join and are
		        // null when no person is linked.
		        long contactPersonID = rs.getLong(idx++);
		        if (rs.wasNull()){ 
		        	contact.setContactPerson(null);
		        }
		        else contact.setContactPerson(new ContactPerson(contactPersonID));
		        contact.setFollowUpByUserName(rs.getString(idx++));
		        contact.setCreatedByUserName(rs.getString(idx++));
		        contact.setContactNotes(rs.getString(idx++));
		        contact.setFollowUpNotes(rs.getString(idx++));
		        contact.setAttachment(rs.getString(idx++));
		        contact.setSystemUserID(rs.getLong(idx++));
		        contact.setTimestamp(rs.getTimestamp(idx++));
		        contact.setShowOnRouteList(rs.getString(idx++).equals("Y"));
		        contact.setPriority(rs.getInt(idx++));
		        
				long stopID = rs.getLong(idx++);
		        if (rs.wasNull()) {
		        	contact.setStop(null);
		        }
		        else {
		        	contact.setStop(new Stop(stopID));
		        }
		        // A non-null contact person number means the outer join matched a CONTACTPERSON
		        // row, which only happens when CONTACTPERSON_ID was set, so the contact person
		        // object exists at this point.
		        int contactPersonNumber = rs.getInt(idx++);
		        if (!rs.wasNull()) {
		          contact.getContactPerson().setContactPersonNumber(contactPersonNumber);
		          // The person gets the name stored on the contact, as in getCollection.
		          contact.getContactPerson().setName(contact.getContactPersonName());
		        }
		        
		        String contactPersonEMail = rs.getString(idx++);
		        if (!rs.wasNull()) {
		          contact.getContactPerson().setEMail(contactPersonEMail);
		        }
	            
		        String contactPersonActive = rs.getString(idx++);
		        if (!rs.wasNull()) {
		          // Exactly "Y" means active; a null column leaves the person's flag untouched.
		          contact.getContactPerson().setActive(contactPersonActive.equals("Y"));
		        }
		        
		        long contactCauseID = rs.getLong(idx++);
		        if (rs.wasNull()) {
		        	contact.setContactCause(null);
		        }
		        else contact.setContactCause(new ContactCause(contactCauseID));
		        
		        long contactResolutionID = rs.getLong(idx++);
		        if (rs.wasNull()) {
		        	contact.setContactResolution(null);
		        }
		        else contact.setContactResolution(new ContactResolution(contactResolutionID));
				
		        // The last four columns are the in-progress and closed user names, then their user
		        // IDs, each null mapped to no user.
		        contact.setInProgressByUserName(rs.getString(idx++));
		        contact.setClosedByUserName(rs.getString(idx++));
		        long inProgressByUserID = rs.getLong(idx++);
		        contact.setInProgressByUser(rs.wasNull() ? null : new SysUserProfile(inProgressByUserID));
		        long closedByUserID = rs.getLong(idx++);
		        contact.setClosedByUser(rs.wasNull() ? null : new SysUserProfile(closedByUserID));
		        
			}
		}
		finally
		{
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
			
	}
	
	/**
	 * Performs the select
	 * @parame po represents the contact
	 * @return void
	 * @throws ServerArchipelException
	 */
	public void loadDetails(Contact po) throws ServerArchipelException 
	{
		// Completes a contact already filled by loadInfo with its related objects, each through
		// the base class's generic loaders: the ContactWav record, cause, resolution, current
		// customer name and number, route details, creator, category and follow-up user.
		Contact contact = po;
		
		ContactWav contactWav = new ContactWav(contact.getID());
		boolean exceptionOcured = false;
		try {
			// The ContactWav shares the contact's ID. When no record exists the
			// NoDataFoundException is swallowed and the empty object is still attached; a
			// NullPointerException while loading leaves the contact without one.
			genericLoadInfo(contactWav, false);
			genericLoadDetails(contactWav);
		}
		catch(NoDataFoundException e) {}
		catch(NullPointerException e) {
			exceptionOcured = true;
		}
		if (!exceptionOcured) contact.setContactWav(contactWav);

		// Cause and resolution are only loaded when loadInfo found their IDs.
		if (contact.getContactCause()!= null){
			genericLoad(contact.getContactCause());
		}
		if (contact.getContactResolution()!= null){
			genericLoad(contact.getContactResolution());
		}
    	// A customer link ID of 0 or below counts as no customer; otherwise the customer's current
    	// name and number overwrite the ones on the link.
    	if (contact.getCustomerLink() != null && contact.getCustomerLink().getID() > 0) {
    		Customer cust = new Customer(contact.getCustomerLink().getID());
    		genericLoadInfo(cust);
            contact.getCustomerLink().setName(cust.getName());
            contact.getCustomerLink().setCustomerNumber(cust.getNumber());
    	}
    	
    	// loadRouteInfo returns at once when the contact has no stop.
    	loadRouteInfo(contact);
    	
    	// Creator and category are loaded without a null check, so loadDetails needs both to be
    	// set; the follow-up user is optional.
    	genericLoadInfo(contact.getCreatedByUser());
   		genericLoadInfo(contact.getContactCategory());
    	if (contact.getFollowUpByUser() != null) 
    		genericLoadInfo(contact.getFollowUpByUser());
    }
	
	/**
	 * Loads the route information of the contact's stop
	 * @param contact the wanted VO class
	 * @return void
	 * @throws ServerArchipelException
	 */
	private void loadRouteInfo(Contact contact) throws ServerArchipelException
	{
	   // Runs the same route query and mapping as the extra-column branch of getCollection, but
	   // for a single contact and with its own statement. Null contact or stop means nothing to
	   // load.
	   if (contact == null || contact.getStop() == null) return;
	   PreparedStatement stmtForRoute = null;
	   ResultSet rsForRoute = null;
	   try {
           Connection con = Transaction.getConnection();
             String sql = "select r.route_id, r.routenumber, r.description, " + 
                     "DAY_DESC.Description, d.district_id, d.code, d.description, \n" +
                     "      e.employee_id, e.employeenumber, e.name , rm.employee_id, rm.employeenumber, rm.name\n" +
                     "  from stop s,\n" +
                     "       route r left outer join employee e on r.driver_id = e.employee_id \n" +
                     "       left outer join employee rm on rm.employee_id = r.routemanager_id,\n" +
                     "       routecontrol rc, district d, DAY_DESC, DAY\n" +
                     "   where s.routecontrol_id = rc.routecontrol_id and rc.route_id = r.route_id\n" +
                     "      and s.stop_id = ? \n" +
                     "        and r.district_id = d.district_id and r.drivingday_id = DAY.DAY_ID AND DAY.DAY_ID = DAY_DESC.DAY_ID\n" +
                     "        and DAY_DESC.language_id = ? ";
                      // The stop ID is bound at position 1 and the current language at position 2,
                      // for the driving day description.
                      stmtForRoute = con.prepareStatement(sql);
                      stmtForRoute.setLong(1, contact.getStop().getID());
                      stmtForRoute.setLong(2, getSession().getCurrentLanguage().getID());
                      rsForRoute = stmtForRoute.executeQuery();
                      // As in getCollection, each result row replaces the route control built
                      // before it, so the last row is kept.
                      while (rsForRoute.next()) {
                              contact.getStop().setRouteControl(new RouteControl());
                              contact.getStop().getRouteControl().setRoute(new Route(rsForRoute.getLong(1)));
                              contact.getStop().getRouteControl().getRoute().setRouteNumber(rsForRoute.getInt(2));
                              contact.getStop().getRouteControl().getRoute().setDescription(rsForRoute.getString(3));
                              contact.getStop().getRouteControl().getRoute().setDrivingDay(new Day());
                              contact.getStop().getRouteControl().getRoute().getDrivingDay().addDescription(
                                      new DescriptionObject('X',getSession().getCurrentLanguage(), rsForRoute.getString(4)));
                          contact.getStop().getRouteControl().getRoute().setDistrictPlant(new DistrictPlant(rsForRoute.getLong(5)));
                          contact.getStop().getRouteControl().getRoute().getDistrictPlant().setCode(rsForRoute.getString(6));
                          contact.getStop().getRouteControl().getRoute().getDistrictPlant().setDescription(rsForRoute.getString(7));
                          contact.getStop().getRouteControl().getRoute().setDriver(new Employee(rsForRoute.getLong(8)));
                          contact.getStop().getRouteControl().getRoute().getDriver().setEmployeeNumber(rsForRoute.getLong(9));
                          contact.getStop().getRouteControl().getRoute().getDriver().setName(rsForRoute.getString(10));
                          long routemanager_id = rsForRoute.getLong(11);
                          if (!rsForRoute.wasNull()) {
                              contact.getStop().getRouteControl().getRoute().setRouteManager(new Employee(routemanager_id));
                              contact.getStop().getRouteControl().getRoute().getRouteManager().setEmployeeNumber(rsForRoute.getLong(12));
                              contact.getStop().getRouteControl().getRoute().getRouteManager().setName(rsForRoute.getString(13));
                          }
                      }
                  }//end try
                   catch(Exception e)
                   {
                       // A failure is passed to the handler; whatever was already attached to the
                       // stop stays on the contact.
                       ExceptionHandlerServer.handle(e);
                   }
                   finally
                   {
                       try
                       {
                           if (stmtForRoute != null) stmtForRoute.close();
                           if (rsForRoute != null) rsForRoute.close();
                       }
                       catch(Exception e)
                       {
                              ExceptionHandlerServer.handle(e);
                       }
                   }
                   return;
   }
	
	
	/**
	 * Inserts or updates contact
	 * @param stmt the preparedStatement for interrogation
	 * @param po  the PersistentObject that represents the contact that will be inserted
	 * @param sysUserID  the id of the systemUser that executes the command
	 * @param createOperation  true if create operation, false if store operation
	 * @return contactID
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) 
	throws Exception 
	{
		// Stays 0 for a store, so only a create returns a meaningful ID.
		long id = 0;
		Contact contact = (Contact)po;
		int index = 1;
		
		// On create the new key comes from getTableNextID for CONTACT, is bound as parameter 1 and
		// written back to the object before the remaining columns are bound.
		if (createOperation)
		{
			// get new ID for this object
			id =  getTableNextID(Transaction.getConnection(), "CONTACT");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		
		// set common fields for both insert and update statement
		stmt.setLong(index++, contact.getCustomerLink().getID());
		// From here on the bind order is the column order of CREATE and STORE; each optional
		// reference becomes a typed NULL when the object is absent.
		if (contact.getDepartmentLink() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, contact.getDepartmentLink().getID());
		}
		if (contact.getBusinessUnit() == null) 
		  stmt.setNull(index++, Types.NUMERIC);
		else 
		  stmt.setLong(index++, contact.getBusinessUnit().getID());
		if (contact.getContactCategory() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, contact.getContactCategory().getID());
		if (contact.getCreatedByUser() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, contact.getCreatedByUser().getID());
		if (contact.getFollowUpByUser() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, contact.getFollowUpByUser().getID());
		stmt.setDate(index++, contact.getNewDate());
		stmt.setLong(index++, contact.getCallNumber());
		stmt.setTimestamp(index++, contact.getFollowUpdate());
		stmt.setDate(index++, contact.getInprogressDate());
		stmt.setDate(index++, contact.getCloseDate());
		stmt.setInt(index++, contact.getStatus());
		// Without a contact person the free-text name is stored, with null or empty becoming NULL.
		// With one, the person's own name is stored, cut to its first 30 characters, so a
		// 42-character name keeps characters 1 to 30.
		if (contact.getContactPerson() == null) {
			if (contact.getContactPersonName() == null || EMPTY_STRING.equals(contact.getContactPersonName()))
			  stmt.setNull(index++, Types.VARCHAR);
			else
			  stmt.setString(index++, contact.getContactPersonName());
		}
		else {
		  String contactPersonName = contact.getContactPerson().getName();			
		  if (contactPersonName.length() > 30) contactPersonName = contactPersonName.substring(0, 30);
		  stmt.setString(index++, contactPersonName);
		}
		if (contact.getContactPerson() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, contact.getContactPerson().getID());

         // The follow-up user name prefers the name on the user object and falls back to the
         // stored name, whereas the creator name below prefers the stored name and falls back to
         // the creator object's name.
         if (contact.getFollowUpByUser()!=null && contact.getFollowUpByUser().getName()!=null && !contact.getFollowUpByUser().getName().equals(""))
           stmt.setString(index++, contact.getFollowUpByUser().getName());
         else stmt.setString(index++, contact.getFollowUpByUserName());
         if(contact.getCreatedByUserName()!=null && !contact.getCreatedByUserName().equals(""))
    	   stmt.setString(index++, contact.getCreatedByUserName());
         else stmt.setString(index++, contact.getCreatedByUser().getName());
         
         
         stmt.setString(index++, contact.getContactNotes());
		stmt.setString(index++, contact.getFollowUpNotes());
		stmt.setString(index++, contact.getAttachment());
		// Every save records the acting user and the current server time, the two values
		// LOCK_AND_GET_UPD_INFO reads back.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// The route-list flag is stored as "Y" or "N", the values getCollection and loadInfo test
		// for.
		stmt.setString(index++, contact.isShowOnRouteList()?"Y":"N");
		
		if (contact.getInProgressByUser() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else 
			stmt.setLong(index++, contact.getInProgressByUser().getID());
		
		if (contact.getClosedByUser() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else 
			stmt.setLong(index++, contact.getClosedByUser().getID());
		
		stmt.setInt(index++, contact.getPriority());

		if (contact.getStop() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else 
			stmt.setLong(index++, contact.getStop().getID());
		
		if (contact.getContactCause() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else 
			stmt.setLong(index++, contact.getContactCause().getID());

		if (contact.getContactResolution() == null) 
			stmt.setNull(index++, Types.NUMERIC);
		else 
			stmt.setLong(index++, contact.getContactResolution().getID());
		
		stmt.setString(index++, contact.getInProgressByUserName());
		stmt.setString(index++, contact.getClosedByUserName());
		
		// Only STORE has the WHERE placeholder, as its 31st parameter.
		if (!createOperation)
			stmt.setLong(index++, po.getID());
		
		// executeUpdate returns the number of rows changed; for a store 0 means the contact ID did
		// not match.
		int rows =  stmt.executeUpdate();
		
		// a store that updated no row means the contact was not found
		if (!createOperation && rows == 0)
			throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND); 
	
		return id;
	}
	
	/**
	 * Inserts contact
	 * @param stmt the preparedStatement for interrogation
	 * @param po  the PersistentObject that represents the contact that will be inserted
	 * @param sysUserID  the id of the systemUser that executes the command
	 * @return contactID
	 * @throws Exception
	 */
	public long create(PreparedStatement stmt, Contact po, long sysUserID)  throws Exception
	{
		// Binds the 31 parameters of CREATE starting with a freshly taken ID and returns that ID.
		return createOrStore(stmt, po, sysUserID, true);
	}
	/**
	 * Updates contact
	 * @param stmt the preparedStatement for interrogation
	 * @param po  the PersistentObject that represents the contact that will be updated
	 * @param sysUserID  the id of the systemUser that executes the command
	 * @return void
	 * @throws Exception
	 */
	public void store(PreparedStatement stmt, Contact po, long sysUserID)  throws Exception
	{
		// Binds the 30 SET values and then the contact ID; when no row matches, the NO_DATA_FOUND
		// SQLException from createOrStore reaches the caller.
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Return associates DB column for property received as parameter
	 * @param property  the property
	 * @return String represents the associates DB column
	 */
	public String getDBColumnByProperty(String property)
	{

		// Maps a property name from the selection criteria or sorting to the SQL expression used
		// for it; names outside this list raise IllegalArgumentException. Table-qualified
		// expressions only resolve when the query joins that table, which dynamicGetCollection
		// does for CONTACTCATEGORY, BUSINESSUNIT, CUSTOMER_LINK, DEPARTMENT_LINK and the route
		// aliases when the property appears in the criteria. The category, cause and resolution
		// descriptions write the current language ID into the SQL text, so they need no bind
		// variable.
		if (property.equals("newDate")) return "CONTACT.NEWDATE";
		else if (property.equals("callNumber")) return "CONTACT.CALLNUMBER";
		else if (property.equals("status")) return "CONTACT.STATUS";
		else if (property.equals("customerLink")) return "CONTACT.CUSTOMER_LINK_ID";
		else if (property.equals("customerNumber")) return "CUSTOMER_LINK.CUSTOMERNUMBER";
		else if (property.equals("name")) return "CUSTOMER_LINK.NAME";
		else if (property.equals("contactPersonName")) return "CONTACT.CONTACTPERSONNAME";
		else if (property.equals("createdByUserName")) return "CONTACT.CREATEDBYUSERNAME";
		else if (property.equals("code")) return "CONTACTCATEGORY.CODE";
		else if (property.equals("category_description")) return 
			" (select DESCRIPTION" +
			"           from CONTACTCATEGORY_DESC" +
			"          where CONTACTCATEGORY_DESC.CONTACTCATEGORY_ID =" + 
			"                CONTACTCATEGORY.CONTACTCATEGORY_ID" + 
			"            and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ") ";
		
		else if (property.equals("followUpdate")) return "CONTACT.FOLLOWUPDATE";
		else if (property.equals("inprogressDate")) return "CONTACT.INPROGRESSDATE";
		else if (property.equals("closeDate")) return "CONTACT.CLOSEDATE";
		else if (property.equals("followUpByUserName")) return "CONTACT.FOLLOWUPBYUSERNAME";
		else if (property.equals("departmentNumber")) return "DEPARTMENT_LINK.DEPARTMENTNUMBER";
		else if (property.equals("description")) return "DEPARTMENT_LINK.DESCRIPTION";
		else if (property.equals("bu_code")) return "BUSINESSUNIT.CODE";
		else if (property.equals("showonroutelist")) return "CONTACT.SHOWONROUTELIST";
		else if (property.equals("followUpByUser")) return "CONTACT.FOLLOWUPBYUSER_ID"; 
		else if (property.equals("createdByUser")) return "CONTACT.CREATEDBYUSER_ID";
		else if (property.equals("closedByUser")) return "CONTACT.CLOSEDBYUSER_ID";
		else if (property.equals("inProgressByUser")) return "CONTACT.INPROGRESSBYUSER_ID";
		else if (property.equals("priority")) return "CONTACT.PRIORITY";
		else if (property.equals("USERID_OR_CONDITION")) {
			 // This property maps to a marker name rather than a column; both list queries remove
			 // the condition and add userCondition themselves.
			 return "USER_OR_CONDITION";
		}
		else if (property.equals("routenumber")) {
		      return "ROUTE.ROUTENUMBER";
		    }
		    else if (property.equals("routeDescription")) {
		      return "ROUTE.DESCRIPTION";
		    }
		    else if (property.equals("drivingDay")) {
		      // Driving day filters on DAY.DAYNUMBER, which exists only when dynamicGetCollection
		      // adds the DAY join for a drivingDay criterion.
		      return "DAY.DAYNUMBER";
		    }
		    else if (property.equals("districtCode")) {
		      return "DISTRICT.CODE";
		    }
		    else if (property.equals("districtDescription")) {
		      return "DISTRICT.DESCRIPTION";
		    }
		    else if (property.equals("driverNumber")) {
		      // E and RM are the driver and route manager aliases of EMPLOYEE in the route join of
		      // dynamicGetCollection.
		      return "E.EMPLOYEENUMBER";
		    }
		    else if (property.equals("driverName")) {
		      return "E.NAME";
		    }
		    else if (property.equals("routemanagerNumber")) {
		      return "RM.EMPLOYEENUMBER";
		    }
		    else if (property.equals("routemanagerName")) {
		      return "RM.NAME";
		    }
		    else if (property.equals("createdByFullName")) {
			   // Reuses column 33, a correlated sub-select for the creator's full name.
			   return getDBColumnNameByIndex(33);
		    }
		    else if (property.equals("followedUpByFullName")) {
		      // Reuses column 34, su.fullname from the follow-up user join that
		      // dynamicGetCollection always adds.
		      return getDBColumnNameByIndex(34);
		    }
		    else if (property.equals("causecode")) 
		        return "CONTACTCAUSE.CODE";
		    else if (property.equals("contact_cause_description")) 
		      return PersistenceDelegate.getCFsDescriptionSubSelect("CONTACTCAUSE.CONTACTCAUSE_ID", "CONTACTCAUSE", String.valueOf(getSession().getCurrentLanguage().getID()));
		    else if (property.equals("resolutioncode")) 
		        return "CONTACTRESOLUTION.CODE";
		    else if (property.equals("contact_resolution_description")) 
		        return PersistenceDelegate.getCFsDescriptionSubSelect("CONTACTRESOLUTION.CONTACTRESOLUTION_ID", "CONTACTRESOLUTION", String.valueOf(getSession().getCurrentLanguage().getID()));
		       
		
		
		// Reached by any property not matched above.
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	
	/**
	 * This method return a counter of contacts in each status
	 * @return ArrayList with counter of all status
	 */
	public ArrayList<Integer> getCountersPendingContacts() throws ServerArchipelException {

	  // Counts the session user's open work: new contacts they created, follow-up contacts
	  // assigned to them and in-progress contacts they hold. On success the list has three entries
	  // ordered by status 1, 2, 3, and a status with no rows counts 0; after a handled error null
	  // is returned.
	  Connection con = Transaction.getConnection();
	  PreparedStatement stmt = null; 
	  ResultSet rs= null;
	  ArrayList<Integer> counters = new ArrayList<Integer>();
	  try {
	    
	    String sqlStatement = "select x.status, x.counter \n" +
	    "from   (select a.status, count(a.contact_id) counter \n" +
	    "         from   contact a \n" +
	    "         where  (a.status = 1 and a.createdbyuser_id = ?) \n" +
	    "         group  by status \n" +
	    "         union all \n" +
	    "         select a.status, count(a.contact_id) counter \n" +
	    "         from   contact a \n" +
	    "         where  (a.status = 3 and a.inprogressbyuser_id = ? ) \n" +
	    "         group  by status \n" +
	    "         union all \n" +
	    "         select a.status, count(a.contact_id) counter \n" +
	    "         from   contact a \n" +
	    "         where  (a.status = 2 and a.followupbyuser_id = ? ) \n" +
	    "         group  by status) x ";

	    stmt = con.prepareStatement(sqlStatement);
	    // The same session user ID fills the placeholder of each of the three UNION ALL branches.
	    stmt.setLong(1, getSession().getSysUserProfile().getID());
	    stmt.setLong(2, getSession().getSysUserProfile().getID());
	    stmt.setLong(3, getSession().getSysUserProfile().getID());
	    
	    rs = stmt.executeQuery();
	    
	    int qty1 =0, qty2 = 0, qty3 = 0;
	    // Each branch groups by a single status, so at most one row per status arrives; rows (1,4)
	    // and (3,2) give the list [4, 0, 2].
	    while(rs.next()){
	      int status = rs.getInt(1);
	      if (status == 1) qty1 = rs.getInt(2);
	      if (status == 2) qty2 = rs.getInt(2);
	      if (status == 3) qty3 = rs.getInt(2);
	    	
	    }
	    
	    counters.add(Integer.valueOf(qty1));
	    counters.add(Integer.valueOf(qty2));
	    counters.add(Integer.valueOf(qty3));
	    return counters;
	    
	  } catch(Exception ex){
	    ExceptionHandlerServer.handle(ex);
	  }finally{
	    DbUtils.close(rs, stmt);
	  }
	  
	  //if it comes here we have an error
	  return null;
	}
	
	/**
	 * Maps a column index from 0 to 34, the index space of the columns array in
	 * dynamicGetCollection, to its SQL select expression; any other index gives an empty string.
	 * Customer, department, business unit, cause, resolution and creator values use correlated
	 * sub-selects and need no join, while route, district, driver, manager and day columns use
	 * aliases from the route join of dynamicGetCollection.
	 */
	public String getDBColumnNameByIndex(int index)
	 {
	   switch(index) {
	   case  0: return "CONTACT.NEWDATE"; 
	   case  1: return "CONTACT.CALLNUMBER"; 
	   case  2: return "CONTACT.STATUS"; 
	   case  3: return "(SELECT CUST.CUSTOMERNUMBER" +
	     "     FROM CUSTOMER_LINK CUST" +
	     "    WHERE CUST.CUSTOMER_LINK_ID = CONTACT.CUSTOMER_LINK_ID)" ;                                  
	   case  4: return " (SELECT CUST.NAME" +
	     "     FROM CUSTOMER_LINK CUST" +
	     "    WHERE CUST.CUSTOMER_LINK_ID = CONTACT.CUSTOMER_LINK_ID )"; 
	   case  5: return "CONTACT.CONTACTPERSONNAME"; 
	   case  6: return "CONTACT.CREATEDBYUSERNAME"; 
	   case  7: return "CONTACTCATEGORY.CODE";
	   // Column 8 uses the description sub-select without a literal language, which is why
	   // dynamicGetCollection binds the language ID for it; columns 30 and 32 work the same way.
	   case  8: return  PersistenceDelegate.getCFsDescriptionSubSelect("CONTACTCATEGORY.CONTACTCATEGORY_ID", "CONTACTCATEGORY");
	   case  9: return "CONTACT.FOLLOWUPDATE";
	   case 10: return "CONTACT.INPROGRESSDATE";
	   case 11: return "CONTACT.CLOSEDATE";
	   case 12: return "CONTACT.FOLLOWUPBYUSERNAME";
	   case 13: return "(select DEPARTMENT_LINK.DEPARTMENTNUMBER " +
	   	" from DEPARTMENT_LINK " + 
	   	" where CONTACT.DEPARTMENT_LINK_ID = DEPARTMENT_LINK.DEPARTMENT_LINK_ID)";
	   case 14: return "(select DEPARTMENT_LINK.DESCRIPTION " +
		   "  from DEPARTMENT_LINK " +
		   "  where CONTACT.DEPARTMENT_LINK_ID = DEPARTMENT_LINK.DEPARTMENT_LINK_ID)";
	   case 15: return "(SELECT BU.CODE" +
	   "     FROM BUSINESSUNIT BU" +
       "    WHERE BU.BUSINESSUNIT_ID = CONTACT.BUSINESSUNIT_ID)"; 

	   case 16: return "CONTACT.SYSTEMUSER_ID";
	   case 17: return "CONTACT.TIMESTAMP";
	   case 18: return "CONTACT.SHOWONROUTELIST";
	   case 19: return "CONTACT.PRIORITY";
	   case 20: return "route.routenumber";
	   case 21: return "route.description";
	   // DAY_DESC exists in the query only when column 22 or a drivingDay criterion adds the day
	   // description join.
	   case 22: return "DAY_DESC.Description";
	   case 23: return "district.code";
	   case 24: return "district.description";
	   case 25: return "e.employeenumber";
	   case 26: return "e.name"; 
	   case 27: return "rm.employeenumber";  
	   case 28: return "rm.name";
	   
       case 29: return "(SELECT CONTACTCAUSE.CODE" +
	       "   FROM CONTACTCAUSE" + 
		   "   WHERE CONTACT.CONTACTCAUSE_ID = CONTACTCAUSE.CONTACTCAUSE_ID) ";
	     
       case 30: return  PersistenceDelegate.getCFsDescriptionSubSelect("CONTACT.CONTACTCAUSE_ID", "CONTACTCAUSE");
    
       case 31:	return "(SELECT CONTACTRESOLUTION.CODE " +
		    "          FROM CONTACTRESOLUTION " +
		    "         WHERE CONTACT.CONTACTRESOLUTION_ID = CONTACTRESOLUTION.CONTACTRESOLUTION_ID)";  
       case 32:	return  PersistenceDelegate.getCFsDescriptionSubSelect("CONTACT.CONTACTRESOLUTION_ID", "CONTACTRESOLUTION");
       
       // The creator's full name is looked up per row in SYSTEMUSER, so no extra join is needed.
       case 33: return "(SELECT CUSER.FULLNAME FROM SYSTEMUSER CUSER WHERE CUSER.SYSTEMUSER_ID = CONTACT.CREATEDBYUSER_ID)"; 
	     
       // su is the SYSTEMUSER alias of the follow-up user join that dynamicGetCollection always
       // adds.
       case 34: return "su.fullname";
	   }
	   return "";
	 }
	
	public boolean isRouteJoinNeeded(boolean[] columns, boolean extraColumns[], 
      SelectionCriteria sc) {
    // True when any visible column 20 to 28 or extra column 6 to 10 needs the ROUTE table or one
    // of the tables reached through it. Extra columns 4 (stop) and 5 (route control) alone do not
    // count; dynamicGetCollection checks them separately so it can join only the stop or the route
    // control.
    if (extraColumns[8] || columns[23] || columns[24] ||//District
      extraColumns[9] || columns[25] || columns[26] ||
          extraColumns[10] || columns[27] || columns[28] ||
          columns[22]  || extraColumns[7] || //DrivingDay
          extraColumns[6] || //Route
          columns[20] || columns[21]
        ) return true; 
    
    // A filter on any route, day, district, driver or route manager property also needs the route
    // join, even when none of those columns is shown.
    if (isColumnUsedForSelectionCriteria(sc, "drivingDay") ||
        isColumnUsedForSelectionCriteria(sc, "routemanagerNumber") ||
        isColumnUsedForSelectionCriteria(sc, "routemanagerName") ||
        isColumnUsedForSelectionCriteria(sc, "driverName") ||
        isColumnUsedForSelectionCriteria(sc, "driverNumber") ||
        isColumnUsedForSelectionCriteria(sc, "districtCode") ||
        isColumnUsedForSelectionCriteria(sc, "districtDescription") ||
        isColumnUsedForSelectionCriteria(sc, "routenumber") ||
        isColumnUsedForSelectionCriteria(sc, "routeDescription")){
        return true;
    }

    return false;
  }
	public boolean isColumnUsedForSelectionCriteria(SelectionCriteria sc, String columnValue)
  {
    // Null criteria mean no property is used; otherwise true when a condition exists for the given
    // property name.
    if (sc != null) {
      SelectionCriteria.ConditionObject co = sc.getConditionForField(columnValue);
      if (co != null) return true;
    } 
    return false;
  }
   
	/**
  * Performs the select of multiple contacts
  * @param sc  the SelectionCriteria
  * @return ArrayList
  * @throws ServerArchipelException
  */
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException 
	{
		// Builds a contact list from a query that contains only the joins its visible columns,
		// extra columns and criteria need. The FROM and fixed WHERE are assembled here,
		// prepareDynamicSql turns them into the statement, the parameters are bound in the order
		// their placeholders appear, and only the selected columns are read back. When the
		// criteria ask for a count, a one-element list with a Long is returned instead.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null, stmtForRoute = null;
		ResultSet rs = null, rsForRoute = null;
		ArrayList al = null;
		
		try
		{
			 // The number of columns is the count of public fields on IContactColumns; the three
			 // boolean arrays are indexed like getDBColumnNameByIndex.
			 int nrCols = IContactColumns.class.getFields().length;
		      boolean [] columns = getVisibleColumns(sc, nrCols);
		      boolean [] extraColumns = getVisibleAdditionalColumns(sc);
		      boolean [] orderedColumns = getOrdereredColumns(sc, nrCols);
		      
		      // The route tables form one nested group outer-joined to CONTACT through the stop,
		      // so contacts without a stop stay in the result. Each level is added only when it or
		      // a deeper level is needed: stop for extra column 4, route control for extra column
		      // 5, route whenever isRouteJoinNeeded is true.
		      String sqlStatement = " FROM CONTACT ";
		      //Route
		      if (isRouteJoinNeeded(columns, extraColumns, sc) || 
		          extraColumns[5] || extraColumns[4] ) {
		          sqlStatement += "  left outer join(" +
		            "stop stop ";
		          if (isRouteJoinNeeded(columns, extraColumns, sc) ||
		              extraColumns[5]) {
		            sqlStatement += 
		              "  join(routecontrol rc\n";
		            if (isRouteJoinNeeded(columns, extraColumns, sc)) {
		              sqlStatement +=
		                "  join(route route ";
		              if (extraColumns[8] ||
		                  columns[23] ||
		                  columns[24] || 
		                  isColumnUsedForSelectionCriteria(sc, "districtCode") ||
		                  isColumnUsedForSelectionCriteria(sc, "districtDescription")
		                  ) {
		            	// District is an inner join inside the group, since every route in it
		            	// needs a district row.
		            	sqlStatement +=
		            	      "  join district DISTRICT on route.district_id = DISTRICT.district_id ";
		              }
		              if (extraColumns[9] ||
		                  columns[25] ||
		                  columns[26] ||
		                  isColumnUsedForSelectionCriteria(sc, "driverName") ||
		                  isColumnUsedForSelectionCriteria(sc, "driverNumber")
		                  ) {
		            	// Driver and route manager are outer joins, so routes without either keep
		            	// their row.
		            	sqlStatement +=
		            	 "  left outer join employee e on route.driver_id = e.employee_id ";
		              }
		              if (extraColumns[10] ||
		                  columns[27] ||
		                  columns[28] || 
		                  isColumnUsedForSelectionCriteria(sc, "routemanagerNumber") ||
		                  isColumnUsedForSelectionCriteria(sc, "routemanagerName")
		                  ) {
		            	sqlStatement +=
		            	 "  left outer join employee rm on rm.employee_id = route.routemanager_id ";
		              }
		              if (columns[22] ||
		                  extraColumns[7] ||
		                  isColumnUsedForSelectionCriteria(sc, "drivingDay")) {
		                // DAY is joined for the driving-day extra column; DAY_DESC only when its
		                // description is shown or filtered, and its language placeholder is bound
		                // after the select-list placeholders.
		                sqlStatement +=   
		                  "  join(day ";
		                  if (columns[22] ||
		                      isColumnUsedForSelectionCriteria(sc, "drivingDay"))
		                      sqlStatement +=  "  join DAY_DESC on DAY.DAY_ID = DAY_DESC.DAY_ID" +
		                      "                and DAY_DESC.language_id = ? ";
		                  sqlStatement += " ) on route.drivingday_id = DAY.DAY_ID ";
		              }
		              sqlStatement +=" ) on rc.route_id = route.route_id ";
		            }
		            sqlStatement += " ) on stop.routecontrol_id = rc.routecontrol_id ";
		          }
		        sqlStatement += ") on CONTACT.stop_id = stop.stop_id ";
		      }
		      
		      // The follow-up user and that user's employee are always outer-joined, because the
		      // fixed select list reads FOLLOWBY_EMPL.EMAIL and column 34 reads su.fullname.
		      sqlStatement += " left outer join (" +
		      		"SYSTEMUSER su " +
		      		" left outer join EMPLOYEE FOLLOWBY_EMPL on SU.EMPLOYEE_ID=FOLLOWBY_EMPL.EMPLOYEE_ID)    on SU.SYSTEMUSER_ID=CONTACT.FOLLOWUPBYUSER_ID ";
		      
		      // Category, business unit, customer link and department are added as comma joins
		      // only when needed, each paired with its join condition in the WHERE below.
		      if (columns[7] || columns[8] || isColumnUsedForSelectionCriteria(sc, "code") ||
		    		  isColumnUsedForSelectionCriteria(sc, "category_description"))
	              sqlStatement += ", CONTACTCATEGORY ";
		      
		      if (isColumnUsedForSelectionCriteria(sc, "bu_code"))
		      	  sqlStatement += ", BUSINESSUNIT ";
		      
		      if (isColumnUsedForSelectionCriteria(sc, "name") || 
		    		  isColumnUsedForSelectionCriteria(sc, "customerNumber") ) 
		    	  sqlStatement += ", CUSTOMER_LINK ";
		      
		      if ( isColumnUsedForSelectionCriteria(sc, "departmentNumber") || 
		    		  isColumnUsedForSelectionCriteria(sc, "description")   )
		    	  sqlStatement += ", DEPARTMENT_LINK ";
		      
		      // Without a bu_code criterion the list is limited to the session's business unit
		      // through a bound parameter; with one, 0 = 0 keeps the AND chain valid and the
		      // criterion decides.
		      String sqlWhereDinamically = " WHERE " + 
		      ( ( !isColumnUsedForSelectionCriteria(sc, "bu_code")  ) ? " CONTACT.BUSINESSUNIT_ID = ? " : " 0 = 0 ");
		      
		      if (isColumnUsedForSelectionCriteria(sc, "bu_code"))
		    	  sqlWhereDinamically += " AND CONTACT.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID  ";
		      
		      if (columns[7] || columns[8] || isColumnUsedForSelectionCriteria(sc, "code")
		    		  || isColumnUsedForSelectionCriteria(sc, "category_description"))
		    	  sqlWhereDinamically += " AND CONTACT.CONTACTCATEGORY_ID = CONTACTCATEGORY.CONTACTCATEGORY_ID ";
		      
		      if (isColumnUsedForSelectionCriteria(sc, "name") || isColumnUsedForSelectionCriteria(sc, "customerNumber")) 
		    	  sqlWhereDinamically += " AND CONTACT.CUSTOMER_LINK_ID = CUSTOMER_LINK.CUSTOMER_LINK_ID ";
		      
		      if (isColumnUsedForSelectionCriteria(sc, "departmentNumber") || isColumnUsedForSelectionCriteria(sc, "description")) 
		    	  sqlWhereDinamically += " AND CONTACT.DEPARTMENT_LINK_ID = DEPARTMENT_LINK.DEPARTMENT_LINK_ID ";
		      
		      
		      
		      sqlStatement += sqlWhereDinamically;
		      
		      // As in getCollection, the user condition is removed from the criteria and written
		      // into the SQL text by userCondition, adding no bind variable.
		      long userID = -1;
		      if (sc != null) {
		        SelectionCriteria.ConditionObject co = sc.getConditionForField("USERID_OR_CONDITION");
		        if (co != null) {
		            userID = ((Long) co.value).longValue();
		            sc.removeCondition(co);
		        }        
		     }
		         
		       String sqlWhere = getSQLWhere(sc);
		       if (sqlWhere != null) {
		         sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
		       }
		       if (userID != -1) sqlStatement += userCondition(userID);
		       // The three fixed leading columns are the contact ID, the creator name and the
		       // follow-up user's employee email.
		       String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, 
			          	"CONTACT.CONTACT_ID, CONTACT.CREATEDBYUSERNAME, FOLLOWBY_EMPL.EMAIL" , "CONTACT.CONTACT_ID", this);
		        stmt = con.prepareStatement(sqlToExecute);
		        // Binding follows the order of placeholders in the final text: language IDs for
		        // the description sub-selects of columns 8, 30 and 32 (not bound for a count
		        // select), then the DAY_DESC language in the FROM, then the business unit in the
		        // WHERE.
		        int index = 1;
		        if (columns[8] && !isCountSelect(sc)) {
		          stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		        }
		        if (columns[30] && !isCountSelect(sc)) {
			          stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			    }
		        if (columns[32] && !isCountSelect(sc)) {
			          stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			    }
		        if (columns[22] || isColumnUsedForSelectionCriteria(sc, "drivingDay")) {
		          stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		        }
		        if ( !isColumnUsedForSelectionCriteria(sc, "bu_code")) {
		          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
		        }
		        int orderedColumnIndex = index;
		        // Sort entries are signed: 9 and -9 both stand for column 8 (9 - 1 == 8, -9 + 1 ==
		        // -8), whose description needs the language ID. That ID is bound past the
		        // where-clause variables by adding sc.getNoConditions to the position.
		        Iterator iterator = sc.getOrderedColumns().iterator();
		        while (iterator.hasNext()) {
		          Integer value  = (Integer) iterator.next();
		          if (value   - 1== 8 || (value  < 0 && (value  + 1) == -8 )) {
		            stmt.setLong(orderedColumnIndex++ + sc.getNoConditions(),  
		              getSession().getCurrentLanguage().getID());
		          }
		        }
		      // Where-clause variables start right after the placeholders bound so far; index then
		      // moves past them so the sort placeholders follow.
		      if (sqlWhere != null) 
		          doBindVariables(index, stmt, sc);

		        index += sc.getNoConditions();
		        // orderedColumns 9, 31 and 33 are one above the description columns 8, 30 and 32
		        // and each take the language ID when sorting by those descriptions.
		        if (orderedColumns[9] ) {
		          stmt.setLong(index++, getSession().getCurrentLanguage().getID());
		        }
		        if (orderedColumns[31] ) {
			          stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			    }
		        if (orderedColumns[33] ) {
			          stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			    }
		        doBindRowLoadVariables(stmt, sc);

		        rs = stmt.executeQuery();
		        al = new ArrayList(rs.getFetchSize());
		        // A count select yields one row whose first column is the count; it is returned as
		        // the only element.
		        if (isCountSelect(sc) && rs.next()) {
		          al.add(Long.valueOf(rs.getLong(1)));
		          return al;
		        }
		      
			    while (rs.next()) 
			    {
			        // Columns are read in a fixed order that the generated select list has to
			        // follow: the three fixed columns, then each enabled extra column from 0 to
			        // 15, then each visible column from 0 to 34.
			        int idx = 1;
			        long id = rs.getLong(idx++);
			      Contact contact = new Contact(id);
			      
			      contact.setCreatedByUserName(rs.getString(idx++));
			      // A customer link with ID -1 gives columns 3 and 4 an object to fill when extra
			      // column 0 does not supply the real link.
			      contact.setCustomerLink(new CustomerLink(-1));//not null 
			      String email = rs.getString(idx++);
			      // A follow-up user and employee with ID -1 are created only to carry the email;
			      // when extra column 15 is read as well, that user is replaced by one with the
			      // real ID and no email.
			      if (!rs.wasNull()){ 
			    	  contact.setFollowUpByUser(new SysUserProfile(-1));
			    	  contact.getFollowUpByUser().setEmployee(new Employee(-1));
			    	  contact.getFollowUpByUser().getEmployee().setEmail(email);
			      }
			      if (extraColumns[0]) {//Customer
			        contact.setCustomerLink(new CustomerLink(rs.getLong(idx++)));
			      }
			      if (extraColumns[1]) {//ContactCategory
			        contact.setContactCategory(new ContactCategory(rs.getLong(idx++)));
			      }
			      if (extraColumns[2]) {//DepartmentLink
			    	  id = rs.getLong(idx++);
			        if (!rs.wasNull()) {
				        	contact.setDepartmentLink(new DepartmentLink(id));
				        }
				        else {
				        	contact.setDepartmentLink(null);
				        }
			      }
			      if (extraColumns[3]) {//BusinessUnit
			    	  contact.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
			      }	      
			      if(extraColumns[4]){//stop
			    	  id = rs.getLong(idx++);
				        if (rs.wasNull()) {
				        	contact.setStop(null);
				        }
				        else {
				        	contact.setStop(new Stop(id));
				        }
			      }
			      // Route control, route, day, district, driver and route manager IDs are always
			      // consumed from the row, but only attached when a stop was set from extra column
			      // 4.
			      if (extraColumns[5]) {
			    	  id = rs.getLong(idx++);
				        if (contact.getStop() != null) {
				        	contact.getStop().setRouteControl(new RouteControl(id));
				        }
			      }
				  if (extraColumns[6]) {//Route
					  id = rs.getLong(idx++);
				        if (contact.getStop() != null) {
				        	contact.getStop().getRouteControl().setRoute(new Route(id));
				        }
				       }
				      if (extraColumns[7]) {//DrivingDay
				    	  id = rs.getLong(idx++);
					        if (contact.getStop() != null) {
					        	contact.getStop().getRouteControl().getRoute().setDrivingDay(new Day(id));
					        }
				       }
				      if (extraColumns[8]) {//DistrictPlant
				    	  id = rs.getLong(idx++);
					        if (contact.getStop() != null) {
					        	contact.getStop().getRouteControl().getRoute().setDistrictPlant(new DistrictPlant(id));
					        }
				       }
				      if (extraColumns[9]) {//Driver
				    	  id = rs.getLong(idx++);
					        if (contact.getStop() != null) {
					        	contact.getStop().getRouteControl().getRoute().setDriver(new Employee(id));
					        }
				       }
				      if (extraColumns[10]) {//RouteManager
				    	  id = rs.getLong(idx++);
					        if (contact.getStop() != null) {
					        	contact.getStop().getRouteControl().getRoute().setRouteManager(new Employee(id));
					        }
				       }
			      if (extraColumns[11]) {
			    	  id = rs.getLong(idx++);
			        if (rs.wasNull()) {
			        	contact.setContactPerson(null);
			        }
			        else {
			        	contact.setContactPerson(new ContactPerson(id));
			        }
			      }
			      // The active flag compares with "Y" ignoring case, unlike loadInfo.
			      if (extraColumns[12]) {
			          String active = rs.getString(idx++);
			          if (contact.getContactPerson() != null) {
			            contact.getContactPerson().setActive(active.equalsIgnoreCase("Y"));
			          }
			        }
			      if (extraColumns[13]) {
			          String contactPersonEmail = rs.getString(idx++);
			          if (contact.getContactPerson() != null) {
			            contact.getContactPerson().setEMail(contactPersonEmail);
			          }
			        }
			      if(extraColumns[14]){
			        contact.setCreatedByUser(new SysUserProfile(rs.getLong(idx++)));
			      }
			      if (extraColumns[15]) {
			    	  long iduser = rs.getLong(idx++);
				        if (rs.wasNull()) {
				        	contact.setFollowUpByUser(null);
				        }
				        else {
				        	contact.setFollowUpByUser(new SysUserProfile(iduser));
				        }
			      }
			      
			      if (columns[0]) {
			        contact.setNewDate(rs.getDate(idx++));
			      }
			      if (columns[1]) {
			        contact.setCallNumber(rs.getLong(idx++));
			      }
			      if (columns[2]) {
			        contact.setStatus(rs.getInt(idx++));
			      }
			      if (columns[3]) {
			        contact.getCustomerLink().setCustomerNumber(rs.getLong(idx++));
			      }
			      if (columns[4]) {
			        contact.getCustomerLink().setName(rs.getString(idx++));
			      }
			      if (columns[5]) {
			        contact.setContactPersonName(rs.getString(idx++));
			        if (contact.getContactPerson() != null) contact.getContactPerson().setName(
			          contact.getContactPersonName());
			      }
			      // When column 6 is shown, its value replaces the creator name already read from
			      // the second fixed column.
			      if (columns[6]) {
			        contact.setCreatedByUserName(rs.getString(idx++));
			      }
			      if (columns[7]) {
			        contact.getContactCategory().setCode(rs.getString(idx++));
			      }
			      // The category description is added for the current language only, from the
			      // sub-select bound with the language ID.
			      if (columns[8]) {
			        DescriptionObject descObj = new DescriptionObject();
			        descObj.setLanguage(getSession().getCurrentLanguage());
			        descObj.setDescription(rs.getString(idx++));
			        contact.getContactCategory().addDescription(descObj);
			      }
			      if (columns[9]) {
			        contact.setFollowUpdate(rs.getTimestamp(idx++));
			      }
			      if (columns[10]) {
			        contact.setInprogressDate(rs.getDate(idx++));
			      }
			      if (columns[11]) {
			        contact.setCloseDate(rs.getDate(idx++));
			      }
			      if (columns[12]) {
			        contact.setFollowUpByUserName(rs.getString(idx++));
			      }
			      if (columns[13]) {
			        // Without a department the column is still skipped, keeping idx aligned with
			        // the select list; the route columns below follow the same rule for contacts
			        // without a stop.
			        if (contact.getDepartmentLink() != null) contact.getDepartmentLink().setDepartmentNumber(
			          rs.getLong(idx++));
			        else idx++;
			      }
			      if (columns[14]) {
			        if (contact.getDepartmentLink() != null) contact.getDepartmentLink().setDescription(
			          rs.getString(idx++));
			        else idx++;
			      }
			      if (columns[15]) {
			        contact.getBusinessUnit().setCode(rs.getString(idx++));
			      }
			      if (columns[16]) {
			        contact.setSystemUserID(rs.getLong(idx++));
			      }
			      if (columns[17]) {
			        contact.setTimestamp(rs.getTimestamp(idx++));
			      }
			      if (columns[18]) {
			        contact.setShowOnRouteList("Y".equalsIgnoreCase(rs.getString(idx++)));
			      }
			      if (columns[19]) {
			        contact.setPriority(rs.getInt(idx++));
			      }
			      if (columns[20]) {
			        if (contact.getStop() != null) contact.getStop().getRouteControl().getRoute().setRouteNumber(
			          rs.getInt(idx++));
			        else idx++;
			      }
			      if (columns[21]) {
			    	  if (contact.getStop() != null) contact.getStop().getRouteControl().getRoute().setDescription(
			    			  rs.getString(idx++));
			        else idx++;
			      }
			      // Like its neighbours, this column advances idx even when no stop exists.
			      if (columns[22] && contact.getStop() != null) {
			        DescriptionObject descObj = new DescriptionObject();
			        descObj.setLanguage(getSession().getCurrentLanguage());
			        descObj.setDescription(rs.getString(idx++));
			        contact.getStop().getRouteControl().getRoute().getDrivingDay().addDescription(descObj);
			      }
			      else if (columns[22]) idx++;
			      if (columns[23]) {
			        if (contact.getStop() != null) contact.getStop().getRouteControl().getRoute().getDistrictPlant().setCode(
			          rs.getString(idx++));
			        else idx++;
			      }
			      if (columns[24]) {
			        if (contact.getStop() != null) contact.getStop().getRouteControl().getRoute().getDistrictPlant().setDescription(
			          rs.getString(idx++));
			        else idx++;
			      }
			      if (columns[25]) {
			    	  if (contact.getStop() != null) contact.getStop().getRouteControl().getRoute().getDriver().setEmployeeNumber(
			    			  rs.getLong(idx++));
			        else idx++;
			      }
			      if (columns[26]) {
			    	  if (contact.getStop() != null) contact.getStop().getRouteControl().getRoute().getDriver().setName(
			    			  rs.getString(idx++));
				        else idx++;
			      }
			      if (columns[27]) {
			    	  if (contact.getStop() != null) contact.getStop().getRouteControl().getRoute().getRouteManager().setEmployeeNumber(
			    			  rs.getLong(idx++));
				        else idx++;
			      }
			      if (columns[28]) {
			    	  if (contact.getStop() != null) contact.getStop().getRouteControl().getRoute().getRouteManager().setName(
			    			  rs.getString(idx++));
		        else idx++;
		      }
	              contact.setContactCause(new ContactCause(-1));//not null to not be loaded afterwards 
	              contact.setContactResolution(new ContactResolution(-1));//not null to not be loaded afterwards 
	              // Cause and resolution codes and descriptions go onto the placeholder objects
	              // created just above.
	              if (columns[29]) {
	            		  contact.getContactCause().setCode(rs.getString(idx++));
			      }
			      if (columns[30]) {
			  	        DescriptionObject descObj = new DescriptionObject();
				        descObj.setLanguage(getSession().getCurrentLanguage());
				        descObj.setDescription(rs.getString(idx++));
				        contact.getContactCause().addDescription(descObj);
				  }
			      if (columns[31]) {
		            		  contact.getContactResolution().setCode(rs.getString(idx++));
				      }
			      if (columns[32]) {
				  	        DescriptionObject descObj = new DescriptionObject();
					        descObj.setLanguage(getSession().getCurrentLanguage());
					        descObj.setDescription(rs.getString(idx++));
					        contact.getContactResolution().addDescription(descObj);
					  }
	              
	              // The full name is written onto the creator object set from extra column 14.
	              if (columns[33]) {
                      contact.getCreatedByUser().setFullName(rs.getString(idx++));
	              }
	              // The full name is kept only when a follow-up user exists, from the email or
	              // from extra column 15; the column is consumed either way.
	              if (columns[34]) {
                      String name = rs.getString(idx++);
                      if (contact.getFollowUpByUser() != null) {
                          contact.getFollowUpByUser().setFullName(name);
                      }
	              }
			      al.add(contact);
			    }
			    return al;
		}
		catch(SQLException e)
		{
			// Only SQLException is passed to the handler here; other exceptions reach the caller.
			ExceptionHandlerServer.handle(e);
			return al;
		}
		finally
		{
			 try
			 {
				DbUtils.close(rs, stmt);
				if (rsForRoute != null) rsForRoute.close();
				if (stmtForRoute != null) stmtForRoute.close();
			 }
			 catch(Exception e)
			 {
				ExceptionHandlerServer.handle(e);
			 }
		}
	}
	
	/**
	 * Update contact for cancel stop
	 * @param stopid  the id of the cancelled stop
	 * @return void
	 * @throws ServerArchipelException
	 */
	public void updateContactForCancelStop(long stopid) throws ServerArchipelException 
	{
		// Single-stop form: wraps the ID in a list and uses the list form.
		ArrayList stopList = new ArrayList();
		stopList.add(new Stop(stopid));
		updateContactForCancelStop(stopList);
	}
	
	/**
   * Update contact for cancel stop
   * @param stopList - list of stops 
   * @return void
   * @throws ServerArchipelException
   */
  public void updateContactForCancelStop(ArrayList stopList) throws ServerArchipelException 
  {	
      
	// A null or empty list changes nothing and never builds an empty IN list.
	if (stopList == null || stopList.size() == 0) return;  
	  
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try
    {
    // Contacts on any of the given stops lose their stop and are stamped with the session user and
    // the current time. Parameters 1 and 2 are user and time and the stops follow from 3, one
    // placeholder each: two stops are bound at 3 and 4.
    sqlStatement =  "UPDATE CONTACT " +
          "SET STOP_ID     = NULL, " + 
          "SYSTEMUSER_ID   = ?, " + 
          "TIMESTAMP       = ? " +        
          "WHERE STOP_ID  in (" + getParams(stopList.size()) + ")";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        Stop stop = null;
        for(int i=0;i<stopList.size();i++) {
        	stop = (Stop)(stopList.get(i));
        	stmt.setLong(3+i, stop.getID());
        }
        stmt.executeUpdate();
      return;
    }
     //end try
      catch(SQLException e)
      {
          // A failure is passed to the handler; the method returns without reporting how many
          // contacts changed.
          ExceptionHandlerServer.handle(e);
          return;
      }
      finally
      {
            DbUtils.close(stmt);
        }
	}
  
/**
 * Both the after-store and after-create hooks run the same customer export, so any save of a
 * contact triggers it.
 */
@Override
protected void actionsAfterStorePO(Contact obj) throws ServerArchipelException
{
	exportCustomerAxaptaDK(obj);
}

@Override
protected void actionsAfterCreatePO(Contact obj) throws ServerArchipelException 
{
	exportCustomerAxaptaDK(obj);
}

/**
 * Loads the contact's customer in full by the customer link's ID and hands it together with the
 * contact to the customer delegate's export.
 */
private void exportCustomerAxaptaDK(PersistentObject obj) throws ServerArchipelException
{
	Contact contact = (Contact) obj;
	Customer customer = new Customer(contact.getCustomerLink().getID());
	genericLoad(customer);
	pdCustomer.export_AxaptaDK(customer, contact);
}
	
	/**
   * Makes the update for reasigning contacts to new user_id
   * @param reassignContacts  this class implements observer to be called from this method
   * @param fromSystemUserID  the old systemuser_id
   * @param toSystemUserID  the new systemuser_id received as parameter
   * @param customerID  customer_id 
   * @param contactCategoryID  contactCategory_id
   * @param isStatusNew  boolean
   * @param isStatusFollowUp  boolean
   * @param isStatusInProgress  boolean
   * @param isPriorityHigh  boolean
   * @param isPriorityMedium  boolean
   * @param isPriorityLow  boolean
   * @param canCommit  false is test run
   * @throws ServerArchipelException
   */
  public void updateContactsForReassign(ReassignContacts reassignContacts, long fromSystemUserID, long toSystemUserID,
		  										long customerID, long contactCategoryID,
		  										boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress,
		  										boolean isPriorityHigh, boolean isPriorityMedium, boolean isPriorityLow,
		  										boolean canCommit) 
  																throws ServerArchipelException 
  {	
    // Moves contacts from one system user to another and reports each contact as a line through
    // reassignContacts.showMessage. It selects contacts where the old user is creator, in-progress
    // user or follow-up user, filtered by customer, category, status and priority. For each
    // contact whose business unit the new user's group may use, it rewrites only the roles the old
    // user held, through updateContactSetUserBy.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;      
    String sqlStatement = null;
    int index;
    String line = "";
    long noOfErrors = 0, totalContacts = 0;
    try
    {    	
    	// The header columns are padded to 15, 15, 50, 15 and 30 characters.
    	String msg = "" +	ABSUtil.rightPad(getResourceBundle("ReassignContacts_Res").getString("msgCall"), 15, ' ')
		    			+ " " + ABSUtil.rightPad(getResourceBundle("ReassignContacts_Res").getString("msgDate"), 15, ' ') 
		    			+ " " + ABSUtil.rightPad(getResourceBundle("ReassignContacts_Res").getString("msgCustomer"), 50, ' ')
		    			+ " " + ABSUtil.rightPad(getResourceBundle("ReassignContacts_Res").getString("msgStatus"), 15, ' ')
		    			+ " " + ABSUtil.rightPad(getResourceBundle("ReassignContacts_Res").getString("msgMessage"), 30, ' ');
    	reassignContacts.showMessage(msg);
    	reassignContacts.showMessage(ABSUtil.rightPad("", 120, '-'));
    	
		// The target user's name is written into the name columns next to the reassigned IDs.
		String toUserName = AppServer.getInstance().getSysUserName(toSystemUserID);
    	
	    // BU holds the contact's business unit when a business unit row of the target user's group
	    // grants it, else null; a null marks the contact as an error and it is not changed.
	    sqlStatement = "SELECT CONTACT.CONTACT_ID, CONTACT.CREATEDBYUSER_ID, " +
       		       "       CONTACT.INPROGRESSBYUSER_ID, CONTACT.FOLLOWUPBYUSER_ID, " +
       		       "       CONTACT.CALLNUMBER, CONTACT.STATUS, CONTACT.NEWDATE, CONTACT.FOLLOWUPDATE, CONTACT.INPROGRESSDATE, " +
       		       "       CUSTOMER_LINK.CUSTOMERNUMBER, CUSTOMER_LINK.NAME, " +
       		       "       (SELECT MIN(BUG.BUSINESSUNIT_ID) FROM BUSINESSUNITSPERUSERGROUP BUG, SYSTEMUSER SYSU " +
       		       "           WHERE BUG.USERGROUP_ID = SYSU.USERGROUP_ID " + 
       		       "           AND SYSU.SYSTEMUSER_ID = ? " +
       		       "           AND BUG.BUSINESSUNIT_ID = CONTACT.BUSINESSUNIT_ID) BU " +
       		       " FROM CONTACT, CUSTOMER_LINK " +
       		       " WHERE CONTACT.CUSTOMER_LINK_ID = CUSTOMER_LINK.CUSTOMER_LINK_ID " + 
       		       " AND (CONTACT.CREATEDBYUSER_ID = ? " +
       		       "     OR CONTACT.INPROGRESSBYUSER_ID = ? " + 
       		       "     OR CONTACT.FOLLOWUPBYUSER_ID = ?) ";
       		       
       	// A customer or category ID of 0 or below means no filter on it.
       	if (customerID > 0)
       		sqlStatement += " AND CONTACT.CUSTOMER_LINK_ID = ? ";
       	if (contactCategoryID > 0)
       		sqlStatement += " AND CONTACT.CONTACTCATEGORY_ID = ? ";
    	// Each checked status or priority adds one placeholder to its IN list; the values are
    	// bound below in the order they are counted.
    	int noOfStatus = 0;
    	if  (isStatusFollowUp) noOfStatus++;
    	if  (isStatusInProgress) noOfStatus++;                                           
    	if  (isStatusNew) noOfStatus++;
    	if (noOfStatus > 0)
	    	 sqlStatement += " AND CONTACT.STATUS IN " + ABSUtil.addMarksInSQLStatement(noOfStatus);

    	 int noOfPriority = 0;
    	 if  (isPriorityHigh) noOfPriority++;
    	 if (isPriorityMedium) noOfPriority++;
    	 if (isPriorityLow) noOfPriority++;
    	 if (noOfPriority > 0)
		     sqlStatement += " AND CONTACT.PRIORITY IN " + ABSUtil.addMarksInSQLStatement(noOfPriority);
		    
		    sqlStatement += " ORDER BY CONTACT.CALLNUMBER ";
        stmt = con.prepareStatement(sqlStatement);

        // Bind order: target user for the BU sub-select, the old user three times, then optional
        // customer, category, statuses (follow-up 2, in progress 3, new 1) and priorities (high 3,
        // medium 2, low 1).
        index = 1;
        stmt.setLong(index++, toSystemUserID);
        stmt.setLong(index++, fromSystemUserID);
        stmt.setLong(index++, fromSystemUserID);
        stmt.setLong(index++, fromSystemUserID);
        if (customerID > 0)
        	stmt.setLong(index++, customerID);
        if (contactCategoryID > 0)
        	stmt.setLong(index++, contactCategoryID);
        if (isStatusFollowUp) stmt.setInt(index++, 2);
        if (isStatusInProgress) stmt.setInt(index++, 3);                                           
        if  (isStatusNew) stmt.setInt(index++, 1);
        if  (isPriorityHigh) stmt.setInt(index++, 3);
        if (isPriorityMedium) stmt.setInt(index++, 2);
        if (isPriorityLow) stmt.setInt(index++, 1);
        
        rs = stmt.executeQuery();
        long contactID, createdByUserID, inProgressByUserID, followUpByUserID;
        int status;
        String callNumber, customerNumber, customerName, statusDesc;
        Date date;
        // Dates in the report use day, abbreviated month and four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        
        while (rs.next()) {      
            index = 1;
            contactID = rs.getLong(index++);
            createdByUserID = rs.getLong(index++);
            inProgressByUserID = rs.getLong(index++);
            followUpByUserID = rs.getLong(index++);
            callNumber = rs.getString(index++);
            status = rs.getInt(index++);
            // Only the date that matches the status is shown: NEWDATE (column 7) for new,
            // FOLLOWUPDATE (8) for follow-up, INPROGRESSDATE (9) for in progress. The other two
            // are skipped so index reaches the customer number at 10; status 2 skips 7, reads 8
            // and skips 9.
            date = null;
            statusDesc = "";
            // status 1 = new, 2 = follow up, 3 = in progress
            if (status == 1) {
            	date = rs.getDate(index++);
            	statusDesc = getResourceBundle("ReassignContacts_Res").getString("msgContactStatusNew");
            	index++;
            	index++;
            }
            else if (status == 2) {
            	index++;
            	date = rs.getDate(index++);
            	statusDesc = getResourceBundle("ReassignContacts_Res").getString("msgContactStatusFollowUp");
            	index++;
            }
            else if (status == 3) {
            	index++;
            	index++;
            	date = rs.getDate(index++);
            	statusDesc = getResourceBundle("ReassignContacts_Res").getString("msgContactStatusInProgress");
            	
            }
            customerNumber = rs.getString(index++);
            customerName = rs.getString(index++);
            line = 	ABSUtil.rightPad(callNumber,  15, ' ')
            			+ ABSUtil.rightPad(date == null ? "" : dateFormat.format(date), 15, ' ') 
            			+ ABSUtil.rightPad(customerNumber, 10, ' ')
            			+ ABSUtil.rightPad(customerName, 40, ' ')
            			+ ABSUtil.rightPad(statusDesc, 15, ' ');
            // Column 12 is read only for its null check.
            rs.getLong(index++);
            if (rs.wasNull()) {
            	line += ABSUtil.rightPad(getResourceBundle("ReassignContacts_Res").getString("msgErrorContactBU"), 30, ' ');
            	noOfErrors++;
            }
            else  {
            	// totalContacts counts only contacts that pass the business unit check; rejected
            	// ones are counted in noOfErrors.
            	totalContacts++;
	            // At least one flag ends up true, because the query only returns contacts where
	            // the old user holds one of the three roles.
	            boolean createdBy = false, followUpBy = false, inProgressBy = false;
	            if (createdByUserID == fromSystemUserID) {
	            	createdBy = true;
	            }
	            if (followUpByUserID == fromSystemUserID) {
	            	followUpBy = true;
	            }
	            if (inProgressByUserID == fromSystemUserID) {
	            	inProgressBy = true;
	            }
	            updateContactSetUserBy(contactID, toSystemUserID, toUserName, createdBy, followUpBy, inProgressBy);
	            // The update runs in both cases; canCommit only chooses between the OK text and
	            // the test-run text.
	            if (canCommit)
	            	line += ABSUtil.rightPad(getResourceBundle("ReassignContacts_Res").getString("msgOK"), 5, ' ');
	            else
	            	line += ABSUtil.rightPad(getResourceBundle("ReassignContacts_Res").getString("msgTestRun"), 20, ' ');
            }
            reassignContacts.showMessage(line);
          }
        // The totals are shown only when at least one contact passed; otherwise a single no-lines
        // message appears, even if errors were listed.
        if (totalContacts > 0) {
        	reassignContacts.showMessage(ABSUtil.rightPad("", 120, '-'));
        	reassignContacts.showMessage(getResourceBundle("ReassignContacts_Res").getString("msgTotalContacts") + ": " + totalContacts);
        	reassignContacts.showMessage(getResourceBundle("ReassignContacts_Res").getString("msgTotalErrors") + ": " + noOfErrors);
        }
        else {
        	reassignContacts.showMessage(getResourceBundle("ReassignContacts_Res").getString("msgNoLines"));
        }
        
      return;
    }
     //end try
      catch(Exception e)
      {
          ExceptionHandlerServer.handle(e);
          return;
      }
      finally
      {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e)
            {
                 ExceptionHandlerServer.handle(e);
            }
        }
	}
 
  public void updateContactSetUserBy(long contactID, long toSystemUserID, String toUserName, 
          boolean createdBy, boolean followUpBy, boolean inProgressBy) 
		throws ServerArchipelException 
  {	
    // Rewrites the flagged role columns of one contact to the given user ID and name and refreshes
    // its TIMESTAMP; roles not flagged keep their values.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;      
    String sqlUpdate = null;
    int index;
    try
    {    	
    	// Each flagged role adds an ID and a name placeholder, and TIMESTAMP and CONTACT_ID always
    	// close the statement: with createdBy and inProgressBy set, the parameters are 1 ID, 2
    	// name, 3 ID, 4 name, 5 time, 6 contact ID.
    	sqlUpdate = "UPDATE CONTACT C SET ";
    	if (createdBy) {
			sqlUpdate += "C.CREATEDBYUSER_ID = ?, C.CREATEDBYUSERNAME = ?, ";
    	}
    	if (followUpBy) {
    		sqlUpdate += "C.FOLLOWUPBYUSER_ID = ?, C.FOLLOWUPBYUSERNAME = ?, ";
    	}
    	if (inProgressBy) {
    		sqlUpdate += "C.INPROGRESSBYUSER_ID = ?, C.INPROGRESSBYUSERNAME = ?, ";
    	}         	
		sqlUpdate += "C.TIMESTAMP = ? WHERE C.CONTACT_ID = ? ";
	    stmt = con.prepareStatement(sqlUpdate);
    		// Binding repeats the flag checks in the same order, so the positions line up with the
    		// placeholders built above.
    		index = 1;
    		if (createdBy) {
    			stmt.setLong(index++, toSystemUserID);
    			stmt.setString(index++, toUserName);
    		}
    		if (followUpBy) {
    			stmt.setLong(index++, toSystemUserID);
    			stmt.setString(index++, toUserName);
    		}
    		if (inProgressBy) {
    			stmt.setLong(index++, toSystemUserID);
    			stmt.setString(index++, toUserName);
    		}
    		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    		stmt.setLong(index++, contactID);
    		stmt.executeUpdate();          
    }
    catch(SQLException e)
    {
        ExceptionHandlerServer.handle(e);
        return;
    }
    finally
    {
          DbUtils.close(stmt);
      }
	}

  /**
   * Checks if a systemuser has connected contacts that are not closed
   * @param systemUserID long
   * @return boolean 
   * @throws ServerArchipelException
   */
  public boolean hasSystemUserConnectedContacts(long systemUserID)
		   throws ServerArchipelException {
	// True as soon as one contact not in status 4 names the user as creator, in-progress user or
	// follow-up user; being the closing user alone does not count. A handled error also gives
	// false.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;      
	String sqlStatement = null;
	try
	{    	
	  sqlStatement = "SELECT 1 " +
	  " FROM CONTACT " +
	  " WHERE (CONTACT.CREATEDBYUSER_ID = ? " +
	  "     OR CONTACT.INPROGRESSBYUSER_ID = ? " +
	  "     OR CONTACT.FOLLOWUPBYUSER_ID = ?) " +
	  " AND CONTACT.STATUS <> ? ";
		
	  stmt = con.prepareStatement(sqlStatement);
	  stmt.setLong(1, systemUserID);
	  stmt.setLong(2, systemUserID);
	  stmt.setLong(3, systemUserID);
	  // 4 = closed
	  stmt.setInt(4, 4);
		
	  rs = stmt.executeQuery();
	  // Only the existence of a row matters; SELECT 1 reads no data.
	  if (!rs.next()) 
	      return false;
	  return true;
	}
	catch(Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	    return false;
	}
	finally
	{
	    DbUtils.close(rs, stmt);
	}
  }
  
  /**
   * Get contacts for callnumber, creates instance of contact VO only with attribute id
   * @param systemuserID long
   * @param userGroupID long
   * @param hasContactMgrFullRights boolean
   * @return ArrayList 
   * @throws ServerArchipelException
   */
  public ArrayList<Contact> getContactForCallNumberAndSystemUser(long systemUserID, long userGroupID,
		  			boolean hasContactMgrFullRights)
		   throws ServerArchipelException {
	// Selects by user group and user, not by call number: it returns every contact in a business
	// unit granted to the user group, limited, without full contact-manager rights, to contacts
	// the user created, follows up, holds in progress or closed.
	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;      
	String sqlStatement = null;
	ArrayList<Contact> al = null;
	try
	{    	
	  sqlStatement = "select c.contact_id " +
	  "  from contact c " +
	  " where exists (select 1 from businessunitsperusergroup bupug " +
	  "where bupug.businessunit_id = c.businessunit_id and bupug.usergroup_id = ?) " +
	  (!hasContactMgrFullRights ? "   and (c.createdbyuser_id = ? or " : "") +
	  (!hasContactMgrFullRights ? "        c.followupbyuser_id = ? or" : "") +
	  (!hasContactMgrFullRights ? "        c.inprogressbyuser_id = ? or " : "") +
	  (!hasContactMgrFullRights ? "        c.closedbyuser_id = ?) " : "");
		
	  // Parameters 2 to 5 exist only in the restricted form, so they are bound only then.
	  stmt = con.prepareStatement(sqlStatement);
	  stmt.setLong(1, userGroupID);
	  if (!hasContactMgrFullRights) {
		  stmt.setLong(2, systemUserID);
		  stmt.setLong(3, systemUserID);
		  stmt.setLong(4, systemUserID);
		  stmt.setLong(5, systemUserID);
	  }		
	  rs = stmt.executeQuery();
	  al = new ArrayList<Contact>(rs.getFetchSize());
	  while (rs.next()) {
		  Contact contact = new Contact(rs.getLong(1));
		  // Each contact is filled by the base class's loadInfo while this result set is still
		  // open, one further query per contact.
		  loadInfo(contact);
		  al.add(contact);
	  }
	  return al;
	}
	catch(Exception e)
	{
	    ExceptionHandlerServer.handle(e);
	    return al;
	}
	finally
	{
	    DbUtils.close(rs, stmt);
	}
  }

  public Contact getContactForCallNumberAndBusinessUnit(long callNumber, long businessUnitID)
  		   throws ServerArchipelException {
  	// Finds a contact by call number within one business unit; when several match, only the first
  	// row returned is used. Returns null when none match or after a handled error.
  	Connection con = Transaction.getConnection();
  	PreparedStatement stmt = null;
  	ResultSet rs = null;      
  	String sqlStatement = null;
  	try
  	{    	
  	  sqlStatement =  "select c.contact_id " +
  	  "  from contact c " +
  	  " where c.callnumber = ? " +
  	  " and c.businessunit_id = ? " ;
  		
  	  stmt = con.prepareStatement(sqlStatement);
  	  stmt.setLong(1, callNumber);
  	  stmt.setLong(2, businessUnitID);
  		
  	  rs = stmt.executeQuery();
  	  if (!rs.next()) 
  	      return null;
	  Contact contact = new Contact(rs.getLong(1));
	  loadInfo(contact);
	  return contact;
  	}
  	catch(Exception e)
  	{
  	    ExceptionHandlerServer.handle(e);
  	    return null;
  	}
  	finally
  	{
  	    DbUtils.close(rs, stmt);
  	}
}
  
  /**
   * Update Connected Contacts for Replace ContactPerson
   * @param replaceContactPersonID long
   * @param contactPersonID long   
   * @return void
   * @throws ServerArchipelException
   */
  public void updateContactForReplacedPerson(long contactPersonID, long replaceContactPersonID) 
  	throws ServerArchipelException 
  {	  
    // Points every non-closed contact of one contact person at the replacement person and copies
    // the replacement's current name from CONTACTPERSON into CONTACTPERSONNAME. The replacement ID
    // fills parameters 1 and 2, the old person's ID parameter 3.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try
    {
    sqlStatement =  "update contact c\n" +
                    "   set c.contactperson_id  = ?,\n" + 
                    "       c.contactpersonname = (select cp.name\n" +
                    "                                from contactperson cp\n" + 
                    "                               where cp.contactperson_ID = ?)\n" + 
                    " where c.contactperson_id = ?\n" + 
                    "   and status <> ?";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, replaceContactPersonID);                
        stmt.setLong(2, replaceContactPersonID);
        stmt.setLong(3, contactPersonID);        
        // 4 = closed
        stmt.setInt(4, 4);                    
        stmt.executeUpdate();

      return;
    }
     //end try
      catch(SQLException e)
      {
          ExceptionHandlerServer.handle(e);
          return;
      }
      finally
      {
            DbUtils.close(stmt);
        }
	}

  public List<ContactDTO> getContactsForRA(List<Long> customerIDList) throws ServerArchipelException
  {
		// Null or empty input returns null, not an empty list.
		if (customerIDList == null || customerIDList.isEmpty())
		{
			return null;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ContactDTO> contactDTOList = null;

		try
		{
			// Selects open contacts (status below 4) that are flagged for the route list, for the
			// given customer links. The customer condition from ABSUtil takes no bind variable,
			// since status and flag are bound at positions 1 and 2.
			String sqlStatement = "select CO.CONTACT_ID,\r\n" + 
								  "       CO.CUSTOMER_LINK_ID,\r\n" + 
								  "       CO.CALLNUMBER,\r\n" + 
								  "       CO.NEWDATE,\r\n" + 
								  "       CO.PRIORITY,\r\n" + 
								  "       CO.CONTACTPERSON_ID,\r\n" + 
								  "       CO.CONTACTCATEGORY_ID,\r\n" + 
								  "       CO.CONTACTCAUSE_ID,\r\n" + 
								  "       CO.CONTACTRESOLUTION_ID,\r\n" + 
								  "       CO.CONTACTNOTES,\r\n" + 
								  "       CO.FOLLOWUPNOTES,\r\n" + 
								  "       CO.STATUS\r\n" + 
								  "  from CONTACT CO\r\n" + 
								  " where " + ABSUtil.prepareConditionsForSqlInSplitted("CO.CUSTOMER_LINK_ID",
										  																customerIDList,
										  																customerIDList.size()) +
								  " \tand CO.STATUS < ? \r\n" +
								  "   and CO.SHOWONROUTELIST = ?";

			stmt = con.prepareStatement(sqlStatement);

			// 4 = closed
			stmt.setInt(1, 4);
			stmt.setString(2, "Y");

			rs = stmt.executeQuery();

			contactDTOList = new ArrayList<ContactDTO>(rs.getFetchSize());

			while (rs.next()) 
			{
				int idx = 1;

				ContactDTO contactDTO = new ContactDTO();

				// IDs are read with getLong, so a contact without person, category, cause or
				// resolution gives 0 in the DTO; the new date is turned into a long by ABSUtil.
				contactDTO.setOriginalID(rs.getLong(idx++));
				contactDTO.setCustomerID(rs.getLong(idx++));
				contactDTO.setNumber(rs.getLong(idx++));
				contactDTO.setNewDate(ABSUtil.fromDateToLong(rs.getDate(idx++)));
				contactDTO.setPrioriy(rs.getInt(idx++));
				contactDTO.setContactPerson_ID(rs.getLong(idx++));
				contactDTO.setCategory_ID(rs.getLong(idx++));
				contactDTO.setCause_ID(rs.getLong(idx++));
				contactDTO.setResolution_ID(rs.getLong(idx++));
				contactDTO.setContactNotes(rs.getString(idx++));
				contactDTO.setFollowUpNotes(rs.getString(idx++));
				contactDTO.setStatus(rs.getInt(idx++));

				contactDTOList.add(contactDTO);
			}
			
			return contactDTOList;
		}
		catch(Exception e)
		{
			// If the handler returns, the caller gets the DTOs read so far, or null when the
			// failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return contactDTOList;
	}
  
  public void createWoOOSContact(long buID, long woID, long custID, long systemUserID) throws ServerArchipelException
  {
	  // Hands the whole job to the database procedure wo_outofservice_contact with business unit,
	  // woID, customer and system user in that order; nothing is returned and a failure goes to
	  // the handler.
	  CallableStatement stmt = null;
	  
	  try
	  {
		  Connection conn = Transaction.getConnection();

		  stmt = conn.prepareCall("{call wo_outofservice_contact(?, ?, ?, ?)}");
		
		  int idx = 1;

		  stmt.setLong(idx++, buID);
		  stmt.setLong(idx++, woID);
		  stmt.setLong(idx++, custID);
		  stmt.setLong(idx++, systemUserID);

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
	  
	  return;
   }

	/**
	 * The condition on the contacts of a user: followed up, created, closed or in progress by him.
	 */
	private static String userCondition(long userID) {
		// Matches contacts where the user is follow-up user, creator, closing user or in-progress
		// user. The ID is written into the SQL text as a number, so the condition adds no bind
		// variable and leaves the positions of the getSQLWhere variables unchanged.
		return " AND ( CONTACT.FOLLOWUPBYUSER_ID = " + String.valueOf(userID) 
		      + " OR CONTACT.CREATEDBYUSER_ID = " + String.valueOf(userID)
		      + " OR CONTACT.CLOSEDBYUSER_ID = " + String.valueOf(userID)
		      + " OR CONTACT.INPROGRESSBYUSER_ID = " + String.valueOf(userID) + " ) "; 
	}
}
