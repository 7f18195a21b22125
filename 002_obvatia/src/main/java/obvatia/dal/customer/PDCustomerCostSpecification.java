/*
 * Stores customer cost specifications in the CUSTOMERCOSTSPECIFICATION table. It supplies SQL
 * strings in the inherited statement fields and overrides the load, create and store methods.
 * Create and store share createOrStore, which binds parameters in the column order of the insert
 * and update strings, and both loaders read columns by position in the select order. The action
 * hooks keep the USEASDEFAULT flag consistent across one customer's specifications when a spec is
 * created, saved or removed. Boolean flags are kept as "Y"/"N" text.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerCostSpecification extends PersistenceDelegate<CustomerCostSpecification> implements IPDCustomerCostSpecification{
	
	/**
	 * Each statement string is built once per instance. Their placeholder order must match the
	 * bind order in createOrStore and loadInfo.
	 */
	public PDCustomerCostSpecification() {

		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
		
		
	/**
	 * The criteria's WHERE fragment is appended as " AND ..." after the select's always-true
	 * "where 0=0". Variables are bound only when a fragment exists, so the SQL and the bind count
	 * stay in step. On any exception the handler is called and the list built so far is returned;
	 * that list is null if the failure came before the query ran.
	 */
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList al = null;

		try {

			sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// The driver's fetch size only sets the list's starting capacity; a value of 0 still
			// works.
			al = new ArrayList(rs.getFetchSize());

			CustomerCostSpecification spec;
			long id;
			int index;
			
			while (rs.next()) {

				index = 1;

				// Columns are read by position in getSQLSelectAll order: id, customer, code,
				// description, active, default, user, timestamp.
				id = rs.getLong(index++);

				spec = new CustomerCostSpecification(id);
				spec.setCustomerLink(new Customer(rs.getLong(index++)));
				spec.setCode(rs.getString(index++));
				spec.setDescription(rs.getString(index++));
				// Only the exact text "Y" yields true; "N", null or any other text reads as false.
				spec.setActive("Y".equals(rs.getString(index++)));
				spec.setUseAsDefault("Y".equals(rs.getString(index++)));
				spec.setSystemUserID(rs.getLong(index++));
				spec.setTimestamp(rs.getTimestamp(index++));
				
				al.add(spec);
			}

			return al;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {

			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			
		}
	}



	@Override
	public void loadInfo(PreparedStatement stmt, CustomerCostSpecification po) throws Exception {
		
		int index = 1;
				
		CustomerCostSpecification spec = po;
		
		ResultSet rs = null;
		
		try {
			// The id fills the single placeholder of the LOAD statement.
			stmt.setLong(index++, spec.getID());
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				
				// Reading restarts at column 2 because column 1 is the id the object already
				// holds.
				index = 2;
				
				spec.setCustomerLink(new Customer(rs.getLong(index++)));
				spec.setCode(rs.getString(index++));
				spec.setDescription(rs.getString(index++));
				spec.setActive("Y".equals(rs.getString(index++)));
				spec.setUseAsDefault("Y".equals(rs.getString(index++)));
				spec.setSystemUserID(rs.getLong(index++));
				spec.setTimestamp(rs.getTimestamp(index++));
							
			} else 
			{
				// A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND.
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}



	/**
	 * No related objects are loaded, so the customer link stays an object holding only its id.
	 */
	@Override
	public void loadDetails(CustomerCostSpecification po) throws ServerArchipelException {
		
		
	}



	/**
	 * For a create, the new id goes in slot 1 and the fields in slots 2 to 8, matching the eight
	 * placeholders of the insert. For a store, the fields take slots 1 to 7 and the id goes in
	 * slot 8 for the where clause. The method returns the new id for a create and 0 for a store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		
		long id = 0;
		int index = 1;
		
		CustomerCostSpecification spec = (CustomerCostSpecification) po;
		
		if (createOperation) {
			try {
				// If fetching the next id fails for any reason, the failure surfaces as an
				// SQLException carrying the resource-bundle message.
				id = getTableNextID(Transaction.getConnection(), "CUSTOMERCOSTSPECIFICATION");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The new id is written back into the object before it is bound, so the caller's
			// object carries it.
			spec.setID(id);
			stmt.setLong(index++, spec.getID());
		}
		
		// The customer link must be non-null here, or this line throws a NullPointerException.
		stmt.setLong(index++, spec.getCustomerLink().getID());
		stmt.setString(index++, spec.getCode());
		stmt.setString(index++, spec.getDescription());
		stmt.setString(index++, spec.isActive() ? "Y" : "N");
		stmt.setString(index++, spec.isUseAsDefault() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current time, not the timestamp held by the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();

		if (!createOperation) {
			// An update that touches zero rows means no row has this id, which is reported as
			// NO_DATA_FOUND.
			if (rows == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}	
		}

		return id;
		
	}

	
	@Override
	public long create(PreparedStatement stmt, CustomerCostSpecification po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}


	@Override
	public void store(PreparedStatement stmt, CustomerCostSpecification po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
		
	}

    
    /**
     * The "where 0=0" clause lets getCollection append criteria that begin with AND.
     */
    private static String getSQLSelectAll()
    {	
    	return ( 
    			" select " +									
		    	    "CUSTOMERCOSTSPECIFICATION_ID, " +
		    	    "CUSTOMER_LINK_ID, " +
		    	    "CODE, " +
		    	    "DESCRIPTION, " +
		    	    "ACTIVE, " +
		    	    "USEASDEFAULT, " +
		    	    "SYSTEMUSER_ID, " + 
		    	    "TIMESTAMP  " +
		    	"from CUSTOMERCOSTSPECIFICATION  where 0=0" ); 
    }
	    
    /**
     * Uses the same column order as getSQLSelectAll, so loadInfo can skip column 1 and read the
     * rest in the same sequence.
     */
    private static String getSQLSelectOneRecord()
    {	
    	return ( 
    			" select " +
		    	    "CUSTOMERCOSTSPECIFICATION_ID, " +
		    	    "CUSTOMER_LINK_ID, " +
		    	    "CODE, " +
		    	    "DESCRIPTION, " +
		    	    "ACTIVE, " +
		    	    "USEASDEFAULT, " +
		    	    "SYSTEMUSER_ID, " +
		    	    "TIMESTAMP  " +
		    	"from CUSTOMERCOSTSPECIFICATION  where CUSTOMERCOSTSPECIFICATION_ID = ? " );
    }
    
    private static String getSQLInsert()
    {
    	return ( 
	    	" insert into CUSTOMERCOSTSPECIFICATION  (" +
	    	    "CUSTOMERCOSTSPECIFICATION_ID, " +
	    	    "CUSTOMER_LINK_ID, " +
	    	    "CODE, " +
	    	    "DESCRIPTION, " +
	    	    "ACTIVE, " +
	    	    "USEASDEFAULT, " +
	    	    "SYSTEMUSER_ID, " +
	    	    "TIMESTAMP ) " +
	    	" values ( " + getParams(8) + " )" );
    }

    /**
     * The id is the last placeholder, which is why createOrStore binds it after the timestamp.
     */
    private static String getSQLUpdate()
    {
    	return (
    		" update CUSTOMERCOSTSPECIFICATION  set  " +    		
	    	    "CUSTOMER_LINK_ID = ?, " +
	    	    "CODE = ?, " +
	    	    "DESCRIPTION = ?, " +
	    	    "ACTIVE = ?, " +
	    	    "USEASDEFAULT = ?, " +
	    	    "SYSTEMUSER_ID = ?, " + 
	    	    "TIMESTAMP = ?  " +
	    	"where CUSTOMERCOSTSPECIFICATION_ID = ? " 
    	);
    }

    private static String getSQLDelete()
    {
    	return ( 
    		" delete from CUSTOMERCOSTSPECIFICATION where CUSTOMERCOSTSPECIFICATION_ID = ? "
    	);
    }
    
    private static String getLockAndGetUpdateInfo()
    {
    	// "for update" keeps the row locked until the surrounding transaction ends, and returns
    	// the last user and timestamp.
    	return ( " select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCOSTSPECIFICATION where CUSTOMERCOSTSPECIFICATION_ID = ? for update " );
    }
    
    /**
     * Accepts only "customer_id", "id" and "active", the names used in the conditions of the
     * action hooks below. Any other name throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property)
    {
    	if(property.equals("customer_id"))
    	{
    		return "CUSTOMERCOSTSPECIFICATION.CUSTOMER_LINK_ID";
    	}
    	else if(property.equals("id"))
    	{
    		return "CUSTOMERCOSTSPECIFICATION.CUSTOMERCOSTSPECIFICATION_ID";
    	}
    	else if(property.equals("active"))
    	{
    		return "CUSTOMERCOSTSPECIFICATION.ACTIVE";
    	}
    	else{
    		throw new IllegalArgumentException("Wrong property : " + property);
    	}
    }
    
    
    /**
	* When creating a new Customer Cost Spec the check is made if there are no other spec.: when no other specs,
	* mark this one as 'DEFAULT'.
	*/
	protected void actionsBeforeCreatePO(CustomerCostSpecification obj) throws ServerArchipelException	{
		
		CustomerCostSpecification ccs = obj;
		
		SelectionCriteria sc = new SelectionCriteria();
		
		// Here the condition uses the raw column with the query's alias C rather than a property
		// name, and "1 = 1" lets conditions follow.
		String sql = "SELECT COUNT(*) FROM CUSTOMERCOSTSPECIFICATION C WHERE 1 = 1 ";
		
	    sc.addCondition("C.CUSTOMER_LINK_ID", 1, ccs.getCustomerLink().getID(), 9);
	    
        int count = ABSUtil.toInt(this.selectOneColumnGeneric(sql, sc), 0);
        
        // The flag is set on the object passed in, so the row this object is saved as reads "Y".
        if (count == 0) {
            ccs.setUseAsDefault(true);
        }    	
    
	}
	
	protected void actionsAfterCreatePO(CustomerCostSpecification obj) throws ServerArchipelException {
		// A newly created spec goes through the same clean-up as a stored one.
		this.actionsAfterStorePO(obj);
	}
	
	/**
	 * Make sure there is only one "default" spec for a customer.
	 */
	protected void actionsAfterStorePO(CustomerCostSpecification obj) throws ServerArchipelException {
		
		CustomerCostSpecification ccs = obj;
		
		// Saving a non-default spec never changes the customer's other specs.
		if (!ccs.isUseAsDefault()) {
			return;
		}
		
		SelectionCriteria sc = new SelectionCriteria();
				
		sc.addCondition("customer_id", 1, ccs.getCustomerLink().getID(), 9);
		sc.addCondition("id", 2, ccs.getID(), 9);
		
		ArrayList rest = getCollection(sc);
		// A null result means getCollection hit an error, which has already been handled.
		if (rest == null || rest.size() == 0) {
            return;
        }
						
		Iterator it = rest.iterator();
        while (it.hasNext()) {
            CustomerCostSpecification c = (CustomerCostSpecification) it.next();
            if(c.isUseAsDefault()) {
            	c.setUseAsDefault(false);
            	
            	// Only specs that were default are rewritten.
            	storeInfo(c);
            }
        }
	}
	
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		
		CustomerCostSpecification ccs = new CustomerCostSpecification(id);
		// The row is loaded first to learn its flag and its customer before it disappears.
		loadInfo(ccs);
		
		if (!ccs.isUseAsDefault()) {
			return;
		}
		
		SelectionCriteria sc = new SelectionCriteria();
		
		sc.addCondition("customer_id", 1, ccs.getCustomerLink().getID(), 9);
		sc.addCondition("id", 2, ccs.getID(), 9);
		
		ArrayList rest = getCollection(sc);
		if (rest == null || rest.size() == 0) {
            return;
        }
						
		Iterator it = rest.iterator();
        // Only the first row returned is made default. The query has no ORDER BY, so which spec
        // that is depends on the database.
        if (it.hasNext()) {
            CustomerCostSpecification c = (CustomerCostSpecification)it.next();            	
            c.setUseAsDefault(true);  
        	storeInfo(c);  
        }
	}
}
