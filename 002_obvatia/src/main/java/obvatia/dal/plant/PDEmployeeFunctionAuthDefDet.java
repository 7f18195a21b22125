/*
 * Maps rows of EMPLOYEEFUNCTIONAUTHDEFDET to and from EmployeeFunctionAuthDefDet objects; each row
 * ties an authorization definition and a currency to a maximum order amount. The constructor puts
 * the insert, update, delete and single-row select text into the CREATE, STORE, REMOVE and LOAD
 * fields inherited from PersistenceDelegate. create, store and loadInfo receive an already
 * prepared statement and bind parameters in exactly the column order of that SQL. getCollection
 * and getAuthDetPerAuthDefOrderPO prepare their own statements on the transaction's connection.
 * loadInfo leaves the definition as a bare ID, so loadDetails must follow when the definition's
 * data is needed.
 */
package obvatia.dal.plant;

import obvatia.bl.customer.Currency;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.plant.EmployeeFunctionAuthDef;
import obvatia.bl.plant.EmployeeFunctionAuthDefDet;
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
public final class PDEmployeeFunctionAuthDefDet  extends PersistenceDelegate<EmployeeFunctionAuthDefDet>
	implements IPDEmployeeFunctionAuthDefDet{
	
	public PDEmployeeFunctionAuthDefDet(){
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}
	
	/**
	 * Returns every row matching the selection criteria, and for each row loads the definition,
	 * its EmployeeFunctionAuth and the currency through further lookups. getSQLWhere's text is
	 * appended after the base query's always-true 0=0, so a plain " AND " is enough, and variables
	 * are bound only when a where clause was produced. Errors go to ExceptionHandlerServer.handle;
	 * if that handler returns before the query has run, the list is null.
	 */
	public ArrayList<EmployeeFunctionAuthDefDet> getCollection(SelectionCriteria sc)
		throws obvatia.exceptions.ServerArchipelException {
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	    ArrayList<EmployeeFunctionAuthDefDet> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list still grows as rows are
			// added.
			al = new ArrayList<EmployeeFunctionAuthDefDet>(rs.getFetchSize());
			
			while (rs.next()) {
				int index = 1;
	
				// Columns are read by position in getSQLSelectAll's order: ID, definition ID,
				// currency ID, amount, user, timestamp.
				long id = rs.getLong(index++);
				EmployeeFunctionAuthDefDet employeefunctionauthdefdet = new EmployeeFunctionAuthDefDet(id);
			    
				EmployeeFunctionAuthDef efad = new EmployeeFunctionAuthDef(rs.getLong(index++));
				// The definition is loaded first because its EmployeeFunctionAuth reference is
				// only taken from it after that load.
				genericLoadInfo(efad);
				genericLoadInfo(efad.getEmployeeFunctionAuth());
				employeefunctionauthdefdet.setEmployeeFunctionAuthDef(efad);
			    
				Currency currency = new Currency(rs.getLong(index++));
				genericLoad(currency);
				employeefunctionauthdefdet.setCurrency(currency);
			    
				// MAXORDERAMOUNT is handled as an int both here and in createOrStore.
				employeefunctionauthdefdet.setMaxOrderAmount(rs.getInt(index++));
				employeefunctionauthdefdet.setSystemUserID(rs.getLong(index++));
				employeefunctionauthdefdet.setTimestamp(rs.getTimestamp(index++));
								
				al.add(employeefunctionauthdefdet);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try{
				// Close errors are passed to the handler separately from query errors.
				DbUtils.close(rs, stmt);
			}
			catch(Exception e1){
				ExceptionHandlerServer.handle(e1);
			}
		}

		return al;
	}

	/**
	 * carga todos los datos a traves de la clave primaria
	 * 
	 * @param stmt . Statement cargado con la select para bajar. PO. persistent
	 *            object a bajar de la base. Este objeto contiene todos
	 *            los datos para formar la clave primaria.
	 * @throws Exception
	 */
    public void loadInfo(PreparedStatement stmt, EmployeeFunctionAuthDefDet po) throws Exception {
        
    	// Binds the ID to the LOAD statement's single placeholder and fills the other fields from
    	// the matching row. Reading starts at column 2 because column 1 is the ID that po already
    	// holds. The definition is set as a bare ID object, while the currency is loaded at once;
    	// loadDetails fills the definition. A missing row raises an SQLException carrying
    	// NO_DATA_FOUND as its vendor code.
    	EmployeeFunctionAuthDefDet employeefunctionauthdefdet = po;
		int index = 1;
		stmt.setLong(index, employeefunctionauthdefdet.getID());
		
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()){
				index = 2;
				employeefunctionauthdefdet.setEmployeeFunctionAuthDef(new EmployeeFunctionAuthDef(rs.getLong(index++)));            
				Currency currency = new Currency(rs.getLong(index++));
				genericLoad(currency);
				employeefunctionauthdefdet.setCurrency(currency);
				employeefunctionauthdefdet.setMaxOrderAmount(rs.getInt(index++));
				employeefunctionauthdefdet.setSystemUserID(rs.getLong(index++));
				employeefunctionauthdefdet.setTimestamp(rs.getTimestamp(index++));            
			} else
				throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally {
			DbUtils.close(rs);
		}		
    }
    
    /**
     * Loads the definition and then its EmployeeFunctionAuth, in that order, because the second
     * reference is read from the definition after the first load. po must already hold a
     * definition, as loadInfo sets it.
     */
    public void loadDetails(EmployeeFunctionAuthDefDet po) throws ServerArchipelException {
    
    	EmployeeFunctionAuthDefDet employeefunctionauthdefdet = po;
		genericLoad(employeefunctionauthdefdet.getEmployeeFunctionAuthDef());	
		genericLoad(employeefunctionauthdefdet.getEmployeeFunctionAuthDef().getEmployeeFunctionAuth());	
    }

    /**
     * Binds one statement for both insert and update. For an insert, the new ID comes from
     * getTableNextID, is stored in po and bound first, so the parameters are ID, definition,
     * currency, amount, user, timestamp (1 to 6). For an update, the same five values take 1 to 5
     * and the ID goes to 6 for the where clause. The timestamp is the server's current time, not
     * po's. An update that touches no row raises NO_DATA_FOUND; the return is the new ID on insert
     * and 0 on update.
     */
    public long createOrStore(PreparedStatement stmt, EmployeeFunctionAuthDefDet po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        EmployeeFunctionAuthDefDet employeefunctionauthdefdet = po;
        int index = 1;
        if (createOperation) {
            try {
				id = getTableNextID(Transaction.getConnection(), "EMPLOYEEFUNCTIONAUTHDEFDET");
			} catch (Exception ex) {           
				// Any failure to get the next ID is replaced by a localized SQLException, so the
				// original cause is not passed on.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}   
			employeefunctionauthdefdet.setID(id);
			stmt.setLong(index++, employeefunctionauthdefdet.getID());
        }
        stmt.setLong(index++, employeefunctionauthdefdet.getEmployeeFunctionAuthDef().getID());
        stmt.setLong(index++, employeefunctionauthdefdet.getCurrency().getID());
        stmt.setInt(index++, employeefunctionauthdefdet.getMaxOrderAmount());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        if (!createOperation)
            stmt.setLong(index++, employeefunctionauthdefdet.getID());
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0)
            throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
        
        return id;
    }
    
	/**
	 * Only the employeefunctionauthdef property maps to a column. Any other name throws
	 * IllegalArgumentException, and a null name throws NullPointerException from equals.
	 */
	public String getDBColumnByProperty(String property){
		if (property.equals("employeefunctionauthdef"))
			return "EMPLOYEEFUNCTIONAUTHDEFDET.EMPLOYEEFUNCTIONAUTHDEF_ID";
		else
			throw new IllegalArgumentException("Wrong property : " + property);
	}
     
	public long create(PreparedStatement stmt, EmployeeFunctionAuthDefDet po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }
    
	public void store(PreparedStatement stmt, EmployeeFunctionAuthDefDet po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll()
	{ 
		// The always-true 0=0 lets getCollection append criteria with a plain AND.
		return " select EMPLOYEEFUNCTIONAUTHDEFDET_ID, EMPLOYEEFUNCTIONAUTHDEF_ID, CURRENCY_ID, MAXORDERAMOUNT, SYSTEMUSER_ID, TIMESTAMP "
        + " from EMPLOYEEFUNCTIONAUTHDEFDET "
        + " where 0=0";
    }
	
	private static String getSQLSelectOneRecord()
	{
        return " select EMPLOYEEFUNCTIONAUTHDEFDET_ID, EMPLOYEEFUNCTIONAUTHDEF_ID, CURRENCY_ID, MAXORDERAMOUNT, SYSTEMUSER_ID, TIMESTAMP "
        + " from EMPLOYEEFUNCTIONAUTHDEFDET "
        + " where EMPLOYEEFUNCTIONAUTHDEFDET_ID = ? ";
    }
    
	private static String getSQLInsert()
	{
        
		// getParams(6) supplies the values list for the six columns, matching the six binds of an
		// insert in createOrStore.
		return " insert into EMPLOYEEFUNCTIONAUTHDEFDET "
		+ " (EMPLOYEEFUNCTIONAUTHDEFDET_ID, EMPLOYEEFUNCTIONAUTHDEF_ID, CURRENCY_ID, MAXORDERAMOUNT, SYSTEMUSER_ID, TIMESTAMP ) "
		+ " values ( " +getParams(6) + " )" ;
	}
    
	private static String getSQLUpdate()
	{
		return " update EMPLOYEEFUNCTIONAUTHDEFDET "
		+ " set  EMPLOYEEFUNCTIONAUTHDEF_ID = ?, CURRENCY_ID = ?, MAXORDERAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
		+ " where EMPLOYEEFUNCTIONAUTHDEFDET_ID = ? ";
	}
	
	private static String getSQLDelete()
	{
		return " delete from EMPLOYEEFUNCTIONAUTHDEFDET where EMPLOYEEFUNCTIONAUTHDEFDET_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo()
	{
		return " select SYSTEMUSER_ID, TIMESTAMP from EMPLOYEEFUNCTIONAUTHDEFDET where EMPLOYEEFUNCTIONAUTHDEFDET_ID = ? for update ";
	}
    
	/**
	 * Finds the definition detail that applies to a purchase order. A row must match the order's
	 * currency, have started on or before its requested date and carry the order's priority
	 * category. It must also belong to the given ID, which is bound to
	 * EFAD.EMPLOYEEFUNCTIONAUTH_ID. Sorting by start date descending and reading only the first
	 * row picks the newest definition in force: with two start dates both not after the requested
	 * date, the later one wins. Returns null when nothing matches, or when the handler returns
	 * after an error.
	 */
	public EmployeeFunctionAuthDefDet getAuthDetPerAuthDefOrderPO(long employeeFunctionAuthDefID, PurchaseOrderHeader poh)
	throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		int index = 1;
		EmployeeFunctionAuthDefDet auth = null;
		try {
			String sqlStatement = "select EFAD.AUTHORIZATIONTYPE, EFAD.PERIODDEFINITION, EFADD.MAXORDERAMOUNT, EFAD.EMPLOYEEFUNCTIONAUTHDEF_ID from EMPLOYEEFUNCTIONAUTHDEF EFAD, EMPLOYEEFUNCTIONAUTHDEFDET EFADD where EFAD.EMPLOYEEFUNCTIONAUTHDEF_ID = EFADD.EMPLOYEEFUNCTIONAUTHDEF_ID and EFADD.CURRENCY_ID = ? and EFAD.STARTDATE <= ? and (EFAD.ORDERPRIORITYCATEGORY = ? or EFAD.ORDERPRIORITYCATEGORY = ?)"
				+"and EFAD.EMPLOYEEFUNCTIONAUTH_ID = ? order by EFAD.STARTDATE desc ";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, poh.getCurrency().getID());
			stmt.setDate(index++, poh.getRequestedDate());
			stmt.setInt(index++, poh.getOrderPriority().getPurchaseCategory());
			// definitions with priority category 1 are matched as well
			stmt.setInt(index++, 1);
			stmt.setLong(index++, employeeFunctionAuthDefID);
			
			rs = stmt.executeQuery();
			if (rs.next()){
				index = 1;
			    auth = new EmployeeFunctionAuthDefDet();
			    // The definition ID is read from position 4 while index walks columns 1 to 3. The
			    // result has no detail ID of its own, only the definition's type and period and
			    // the amount.
			    auth.setEmployeeFunctionAuthDef(new EmployeeFunctionAuthDef(rs.getLong(4)));
			    auth.getEmployeeFunctionAuthDef().setAuthorizationType(rs.getInt(index++));
			    auth.getEmployeeFunctionAuthDef().setPeriodDefinition(rs.getInt(index++));
			    auth.setMaxOrderAmount(rs.getInt(index++));			    
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}			
			
    	return auth;
    }   
}
