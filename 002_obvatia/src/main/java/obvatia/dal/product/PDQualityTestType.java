/*
 * Maps QualityTestType objects to the QUALITYTESTTYPE table and keeps their per-language
 * descriptions through an injected helper that is told its table after construction. Reads and
 * writes copy columns by position in the order of the SQL builders, and each load or save also
 * loads or stores descriptions by id. The before-create, before-store and before-remove hooks
 * manage the default-test flag: a type marked default first clears the flag on every row, the
 * first type created becomes default, and removing the default flags another row. Further queries
 * count business-unit assignments and list active, unassigned types.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.QualityTestType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * PDQualityTestType - persistence delegate for class QualityTestType.
 * 
 *  @see obvatia.bl.product.QualityTestType
 * 
 */

@Repository
public final class PDQualityTestType extends PersistenceDelegate<QualityTestType> implements IPDQualityTestType {
	
	/**
	 * Description helper bound to its table in initialize; it is ready only after Spring has run
	 * that method.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
    public PDQualityTestType(DescriptionObjectPDHelper pdDescriptionObject)
    {
    	super();
    	this.pdDescriptionObject = pdDescriptionObject;
    	
		// Only the create, store, remove and load texts are set here.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
    }
    
    @PostConstruct
    public void initialize() {
        // Runs after injection and binds the helper to QUALITYTESTTYPE_DESC before any description
        // is loaded or stored.
        this.pdDescriptionObject.initialize("QUALITYTESTTYPE_DESC");
    }
    

    @Override
    public ArrayList<QualityTestType> getCollection(SelectionCriteria sc) 
    throws ServerArchipelException 
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<QualityTestType> al = null;
        String sqlStatement;
        String sqlWhere;
        try {
            sqlStatement = getSQLSelectAll();
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // The base select already ends in 'where 0=0', so any filter is joined with AND.
                // No ORDER BY is added here.
                sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt,sc);
			}
            rs = stmt.executeQuery();
            al = new ArrayList<QualityTestType>(rs.getFetchSize());
            while (rs.next()) {  
                long id = rs.getLong(1);
                // The index reaches 2 to skip the id: code 2, defaulttest 3, active 4, legacycode
                // 5, user 6, timestamp 7.
                int index = 1;
				index++;
                QualityTestType qualitytesttype = new QualityTestType(id);
                qualitytesttype.setCode(rs.getString(index++));                
                qualitytesttype.setDefaultTest("Y".equals(rs.getString(index++)));                
                qualitytesttype.setActive ("Y".equals(rs.getString(index++)));
                qualitytesttype.setLegacyCode(rs.getString(index++));                
                qualitytesttype.setSystemUserID(rs.getLong(index++));
                qualitytesttype.setTimestamp(rs.getTimestamp(index++));
                // Descriptions are read with a separate helper call for each row, keyed by the row
                // id.
                qualitytesttype.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(id));
                al.add(qualitytesttype);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return al;
    }

    /**
    * Load info about persistent object.
    * 
    * @param stmt the statement in which the operation must be performed.
    * @param po      the persistent object to load.
    * 
    * @throws Exception any exception that occurs during execution.
    * 
    */
    @Override
    public void loadInfo(PreparedStatement stmt, QualityTestType po ) 
    throws Exception 
    {
        int index = 1;
    	QualityTestType qualitytesttype = po;
    	ResultSet rs = null;
        try {
            stmt.setLong(1,qualitytesttype.getID());
		    rs = stmt.executeQuery();
		    if (!rs.next()) {
		        throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
            }
			// Uses the same column order as the list query. Descriptions are loaded only after the
			// row has been found.
			index = 2;         
            qualitytesttype.setCode(rs.getString(index++));        
            qualitytesttype.setDefaultTest("Y".equals(rs.getString(index++)));        
            qualitytesttype.setActive ("Y".equals(rs.getString(index++)));
            qualitytesttype.setLegacyCode(rs.getString(index++));        
            qualitytesttype.setSystemUserID(rs.getLong(index++));
            qualitytesttype.setTimestamp(rs.getTimestamp(index++));
            qualitytesttype.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(qualitytesttype.getID()));
        }
        finally {
			DbUtils.close(rs);
        }
    }

      
    /**
    * Insert or update a QualityTestType object.
    * 
    * @param stmt	  the statement in which the operation must be performed.
    * @param po       the persistent object to insert or update.
    * @param sysUserID the user identifier performing the operation.
    * @param createOperation true to insert, false to update.
    * 
    * @return the new identifier on insert, 0 on update.
    * 
    * @throws Exception any exception that occurs during execution.
    */
    public long createOrStore( PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) 
    throws Exception 
    {
        long id = 0;
        int index=1;		
        QualityTestType qualitytesttype = (QualityTestType)po;
		// On create, the new id is set on the object and bound to slot 1, which moves every later
		// slot up by one.
		if (createOperation) {
			try {		
				id = getTableNextID(Transaction.getConnection(), "QUALITYTESTTYPE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			qualitytesttype.setID(id);
			stmt.setLong(1,qualitytesttype.getID());
			index++;
        }
		stmt.setString(index++,qualitytesttype.getCode());
        // Slot example: on create, code 2, defaulttest 3, active 4, legacycode 5, user 6,
        // timestamp 7; on update, the same fields use 1 to 6 and the id takes 7 in the WHERE.
        if (qualitytesttype.isDefaultTest()) {
			stmt.setString(index++,"Y");
        }else {
			stmt.setString(index++,"N");
        }
		stmt.setString(index++,qualitytesttype.isActive() ? "Y" : "N");
		stmt.setString(index++,qualitytesttype.getLegacyCode());
		stmt.setLong(index++,sysUserID);
		stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++,po.getID());		
        }
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0) {
            throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
        } 
        // Descriptions are written after the row and keyed by the object's id, which on create is
        // the id just assigned. An update that matched no row never reaches this line because of
        // the exception above.
        this.pdDescriptionObject.storeDescriptions(qualitytesttype.getID(), sysUserID, qualitytesttype.getAllDescriptions());

		return id; 
    }
    @Override
    public long create( PreparedStatement stmt, QualityTestType po, long sysUserID ) 
    throws Exception 
    {
    	return createOrStore(stmt,po,sysUserID,true);
	}
    @Override
    public void store( PreparedStatement stmt, QualityTestType po, long sysUserID) 
    throws Exception {
    	createOrStore(stmt,po,sysUserID,false);		
	}
    
	/**
     * Actions before creating a quality test type: a new default test clears the
     * default flag of all others; the first quality test type becomes the default.
     * 
     * @param obj
     *            The domain object to be created.
     */
    @Override
    protected void actionsBeforeCreatePO(final QualityTestType obj) 
    		throws ServerArchipelException
    {
        QualityTestType qualitytesttype = obj;
        
		// The clear runs before the insert, so it cannot touch the new row, which is then stored
		// with 'Y'.
		if (qualitytesttype.isDefaultTest() == true) {
			
			this.updateQualityTests();
			
        } else {
        	// Example: with an empty table, a type created with defaultTest false is switched to
        	// true, so the first type created is always the default.
        	if (this.countQualityTestTypes() == 0) {
        		qualitytesttype.setDefaultTest(true);
        	}
        }
	}
    
	/**
     * Actions before storing a quality test type: a default test clears the
     * default flag of all others.
     * 
     * @param obj
     *            The domain object to be stored.
     */
    @Override
    protected void actionsBeforeStorePO(final QualityTestType obj) 
					throws ServerArchipelException
    {
        QualityTestType qualitytesttype = obj;
        
        // The clear also resets the row being stored, and the store's later update writes its
        // DEFAULTTEST back to 'Y'. This hook must therefore run before that update.
        if (qualitytesttype.isDefaultTest() == true) {

            this.updateQualityTests();
        }
	}
    
    
    /**
	* Activities before removing of an item from the system.
	*
	* @param id   the identifier of the item.
	*
	* @throws ServerArchipelException any exception that occurs during execution.
	*/
    @Override
    protected void actionsBeforeRemovePO(final long id) 
				throws ServerArchipelException
    {
    	// If the removed QualityTestType is the default one, set another
    	// QualityTestType as default.
    	
    	final QualityTestType qualityTestType = new QualityTestType(id);
    	
    	// Reads the stored row, including its default flag, so the check below sees database
    	// values rather than a bare id.
    	this.loadInfo(qualityTestType);
    	
    	if (qualityTestType.isDefaultTest() && 
    			this.countQualityTestTypes() > 0)  {
    		
    		PreparedStatement stmt = null;
			Connection conn = null;		
			long sysUserID = 0L;
	
			try {
				sysUserID = this.getSysUserID();	
				conn = Transaction.getConnection();
				
				// rownum = 1 limits the update to a single row in Oracle. The defaulttest != 'Y'
				// filter skips rows already flagged, including the row being removed, so a
				// different row is chosen when one exists.
				final String sqlStatement = 
						"update qualitytesttype set defaulttest = 'Y', systemuser_id=?, timestamp=? "+
			            "where rownum = 1 and defaulttest != 'Y' ";           
					
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setObject(1, this.getSysUserID());
				stmt.setObject(2, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();	

			} catch (final Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(stmt);
			}
    	}
    }
    
    /**

    * Get the database column from the property name.
    * 
    * @param property the property name of the class.
    * 
    * @return the database column name.
    */
    @Override
    public String getDBColumnByProperty(final String property) 
    {
		if ( property.equals("code")) {
			return "QUALITYTESTTYPE.CODE";		
	    }
		if ( property.equals("legacyCode")) {
			return "QUALITYTESTTYPE.LEGACYCODE";		
	    }
		// Accepts only 'code' and 'legacyCode'; any other name throws IllegalArgumentException.
		throw new IllegalArgumentException("Wrong column property" + property);    	
    }

    private static String getSQLSelectAll() 
    {
       // The always-true 'where 0=0' lets getCollection append filters with AND.
       return "select QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE, LEGACYCODE, SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPE where 0=0";
    }

    private static String getSQLSelectOneRecord() 
    {
       return "select QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE, LEGACYCODE, SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ?";
    }
    
	private static String getSQLInsert() 
	{
	   // Seven value slots for seven columns, matching the binding order in createOrStore on
	   // create.
	   return "insert into QUALITYTESTTYPE (QUALITYTESTTYPE_ID, CODE, DEFAULTTEST, ACTIVE, LEGACYCODE, SYSTEMUSER_ID, TIMESTAMP ) values ( "+getParams(7)+" )";
	}

    private static String getSQLUpdate() 
    {
       return "update QUALITYTESTTYPE set CODE = ?, DEFAULTTEST = ?, ACTIVE = ?, LEGACYCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where QUALITYTESTTYPE_ID = ? ";
    }
    
	private static String getSQLDelete() 
	{
	   return "delete from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo()
	{
	   // Locks the row for the rest of the transaction and returns its last user and timestamp.
	   return "select SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ? for update ";
	}
	
	
    /**
     * Updates the default flag of all quality test types to false (N).  
     */
    protected void updateQualityTests() throws ServerArchipelException {
    
    PreparedStatement stmt = null;
	Connection conn = null;		
	long sysUserID = 0L;
	long id = -1;
	
	try {
		sysUserID = this.getSysUserID();	
		conn = Transaction.getConnection();
		
		// No WHERE clause: every row gets defaulttest 'N' and is stamped with the current user and
		// time.
		final String sqlStatement = 
				"update qualitytesttype set defaulttest='N', systemuser_id=?, timestamp=? ";
         
		stmt = conn.prepareStatement(sqlStatement);
		
		stmt.setObject(1, this.getSysUserID());
		stmt.setObject(2, new Timestamp(System.currentTimeMillis()));
		
		stmt.executeUpdate();	

	} catch (final Exception ex) {
		ExceptionHandlerServer.handle(ex);
	} finally {
		DbUtils.close(stmt);
	}
}
	
    
    public int countQualityTestTypes() throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;
        
        try {
        	// count(1) returns one numeric row, so the result is 0 only for an empty table. The
        	// starting 0 and the wasNull check cover a missing or null value.
        	final String sqlStatement = "select count(1) from qualitytesttype ";
            
        	stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            if (rs.next()) {
            	result = rs.getInt(1);
                if (rs.wasNull()) {
                    result = 0;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return result;
    }
    
    @Override
    public int countQualityTestTypesPerBU(long qtt_ID)  throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        int result = 0;
        
        try {
        	// Counts the assignments of the given type to business units other than the session's
        	// current one, and the join also requires the type row to exist. Example: a type
        	// assigned to units 10 and 20, with current unit 10, gives 1.
        	final String sqlStatement = 
        			"select count(qtt.qualitytesttype_id) " +
        			"from qualitytesttype qtt, qualitytesttypeperbu qttb " + 
        			" where qtt.qualitytesttype_id = qttb.qualitytesttype_id " + 
        			"      and qtt.qualitytesttype_id = ? " +
        			"      and qttb.businessunit_id <> ? ";
            
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, qtt_ID);
            stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
        	rs = stmt.executeQuery();

            if (rs.next()) {
            	result = rs.getInt(1);
                if (rs.wasNull()) {
                    result = 0;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return result;
    }
    
    private String getSQLAllQualityTestTypes(long languageID) {
    	// The language id is a long written into the text rather than bound. The scalar subquery
    	// yields the description in that language, or null when there is none. Only active types
    	// with no row at all in qualitytesttypeperbu are returned, sorted by code.
    	return "select qtt.qualitytesttype_id, qtt.CODE, qtt.active, qtt.legacycode, qtt.defaulttest, " +
    			"      (select DESCRIPTION " +
    			"          from QUALITYTESTTYPE_DESC " +
    			"             where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id " +
    			"                   and LANGUAGE_ID = " +  languageID+ " ) " +
    			"  from QUALITYTESTTYPE qtt" +
    			" where qtt.active = 'Y' and not exists " +
    			"(select (1) from qualitytesttypeperbu qttb where " +
    			"    qtt.qualitytesttype_id = qttb.qualitytesttype_id) " +
    			" order by qtt.code ";
    }
    
    @Override
    public ArrayList loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        ArrayList al = null;
        long qualityTestTypeID;

        try {

            // Loads the active quality test types not assigned to any business unit

            String loadAll = getSQLAllQualityTestTypes(getSession().getCurrentLanguage().getID());

            String sqlStatement;
            sqlStatement = loadAll;

            // Prepare and execute the statement.

            stmtLoadAll = con.prepareStatement(sqlStatement);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();

            while (rs.next()) {
                // Columns follow getSQLAllQualityTestTypes: id 1, code 2, active 3, legacycode 4,
                // defaulttest 5, description 6. equals is called on the active and defaulttest
                // values, so those columns must be non-null here.
                int index = 1;
                qualityTestTypeID = rs.getLong(index++);
                QualityTestType qtt = new QualityTestType(qualityTestTypeID);

                qtt.setCode(rs.getString(index++));
                qtt.setActive(rs.getString(index++).equals("Y"));
                qtt.setLegacyCode(rs.getString(index++));
                qtt.setDefaultTest(rs.getString(index++).equals("Y"));
                // Each type gets one description, in the session's current language, taken from
                // the subquery column; that value may be null.
                qtt.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(), rs.getString(index++)));

                al.add(qtt);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Errors while closing are passed to the same handler as query errors.
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return (al);
    }
}
