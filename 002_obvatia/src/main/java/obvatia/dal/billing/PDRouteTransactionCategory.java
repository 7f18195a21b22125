package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransactionCategory;
import obvatia.bl.billing.RouteTransactionType;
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

@Repository
public final class PDRouteTransactionCategory extends PersistenceDelegate<RouteTransactionCategory> implements IPDRouteTransactionCategory 
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDRouteTransactionCategory(final DescriptionObjectPDHelper pdDescriptionObj) 
	{
		pdDescriptionObject = pdDescriptionObj;
		
		// The SQL strings are built here rather than passed to a super constructor, so they must
		// be set before any inherited create, store, remove or load call uses them.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	@PostConstruct
	public void initialize()
	{
		// Descriptions live in a separate table keyed by this object's ID; the helper must be
		// initialized with that table name before any load or store of descriptions.
		pdDescriptionObject.initialize("ROUTETRANSACTIONCATEGORY_DESC");
	}
	
	/**
	 * The category row must exist before its route transaction types are stored, since each type
	 * row references the category ID.
	 */
	@Override
	protected void actionsAfterCreatePO ( RouteTransactionCategory po ) throws ServerArchipelException
	{
		//Store the collection of RouteTransactionTypes
		genericStoreAll( po.getID(), po.getRouteTransactionTypes() );
	}
	
	@Override
	protected void actionsAfterStorePO ( RouteTransactionCategory po ) throws ServerArchipelException
	{
		//Store the collection of RouteTransactionTypes
		genericStoreAll( po.getID(), po.getRouteTransactionTypes() );
	}
	
	/**
     * Populates and returns an ArrayList object with all objects that meet
     * the criteria specified in the SelectionCriteria.
     *
     * @param sc SelectionCriteria object that specifies the criteria.
     */
	@Override
	public ArrayList getCollection ( SelectionCriteria sc  ) throws ServerArchipelException
    {
    	//Get the connection from the pool
    	Connection con = Transaction.getConnection();        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        int index;
        
        try
        {
	        // The base query already ends with a where clause excluding ID 0, so any extra
	        // criteria are appended with AND rather than WHERE.
	        String sqlStatement = getSQLSelectAll();
	
	        // Get the where clause and parameters
	        String sqlWhere = getSQLWhere( sc );
	        
	        // Append the where clause
	        if ( sqlWhere != null )
	        {
	        	sqlStatement += " AND " + sqlWhere;
	        }
	        
	        stmt = con.prepareStatement( sqlStatement );
	        
	        // Bind the parameters
	        if ( sqlWhere != null )
	        {
	        	// Parameters are bound only when a where clause was produced; binding with no
	        	// placeholders in the statement would fail.
	        	doBindVariables( stmt, sc );
	        }

	        rs = stmt.executeQuery();
	        
	        // Initialize the "collectionResult".
	        al = new ArrayList( rs.getFetchSize() );
	
	        // Process the result set row by row.
	        while ( rs.next() )
	        {
	            RouteTransactionCategory po;
	            
	            // Get the object's attributes
	            long id = rs.getLong( index = 1 );
	
	            // Create the object
	            po = new RouteTransactionCategory( id );
	            po.setFactoryDescription( rs.getString( ++index ) );
				// Any value other than "Y", including null, reads as false.
				po.setShowTab_YN( "Y".equals(rs.getString( ++index)) );
	            po.setSystemUserID( rs.getLong( ++index ) );
	            po.setTimestamp( rs.getTimestamp( ++index ) );
	            // One extra query per row loads the descriptions, so a result of N categories
	            // costs N plus one queries.
	            po.setAllDescriptions( pdDescriptionObject.loadDescriptions( po.getID() ) ); 
	            
	            // Add it to the collection
	            al.add( po );
	        }
         }
         catch (Exception e)
         {
         	// Errors are handed to the handler instead of thrown; if it does not throw, the method
         	// returns null or a partly filled list.
         	ExceptionHandlerServer.handle( e );
         }
         finally
         {
         	try
         	{
         		DbUtils.close( rs, stmt );
         	}
         	catch (Exception e)
         	{
         		ExceptionHandlerServer.handle( e );
         	}
         }
         
         // Return the object.
         return al;
    }
    	
	
	/**
     * Loads the object information.
     * <p>
     * This is useful for master/detail relationship. In this case the detail
     * must load the info of the master.
     * @param stmt Prepared statement in which the parameters must be set. 
     * @param po Object to load.
     * @exception Exception
     */
	@Override
	public void loadInfo ( PreparedStatement stmt, RouteTransactionCategory po ) throws Exception
	{
    	ResultSet rs = null;
    	int index;
    	
    	try
    	{
    		// The caller supplies a statement built from LOAD, whose only placeholder is the ID.
    		stmt.setLong( index = 1, po.getID() );  		

    		rs = stmt.executeQuery();
    	        
    		if ( ! rs.next() )
			{
    			// A missing row is reported as a SQLException carrying the handler's no-data code
    			// rather than returning an empty object.
    			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
    		
    		// Column 1 is the ID already held by the object, so reading starts at column 2.
    		index = 2;
    		// Load the info
    		po.setFactoryDescription( rs.getString( index++ ) );
    		po.setShowTab_YN( "Y".equals( rs.getString( index++ ) ) );
    		po.setSystemUserID( rs.getLong( index++ ) );
    		po.setTimestamp( rs.getTimestamp( index++ ) );	
    		po.setAllDescriptions( pdDescriptionObject.loadDescriptions( po.getID() ) );
    	}
    	finally
    	{
    		// Close the result set only
    		DbUtils.close( rs );
    	}
	}
	
	/**
	 * Loads all its detail objects.
	 */
	@Override
	public void loadDetails ( RouteTransactionCategory po ) throws ServerArchipelException
	{
		po.setRouteTransactionTypes( this.<RouteTransactionType>genericLoadAll( po.getID(), RouteTransactionType.class ) );
	}
	
	/**
	 * Creates/Stores the object information.
	 * @param stmt Statement in which the parameters must be set.
	 * @param po The persistent object.
	 * @param createOperation If true create a new record, otherwise store the information
	 */
	public long createOrStore ( 	PreparedStatement stmt, 
	  									PersistentObject po, 
	  									long sysUserID,
	  									boolean createOperation ) throws Exception
	{
		RouteTransactionCategory poCat = (RouteTransactionCategory)po;
		long id = 0;

		int index;
		
		if ( createOperation )
		{
			try
			{
				// On create the ID comes from the table's next-ID source, not from the object, and
				// is written back into the object so later detail stores use it.
				id = getTableNextID( Transaction.getConnection(), "ROUTETRANSACTIONCATEGORY" );
			}
			catch ( Exception ex )
			{
				throw new SQLException( getResourceBundle().getString("msgFail_to_get_nextID") );				
			}			
			poCat.setID( id );
			
			stmt.setLong( index = 1, poCat.getID() );
			// Skips past the ID slot so the shared column bindings below line up with the insert's
			// second placeholder.
			++index;		
		}
		else
		{
			// The update has no ID in its set list; the ID is bound last, for the where clause.
			index = 1;
		}
		stmt.setString( index++, poCat.getFactoryDescription() );
		
		stmt.setString( index++,poCat.isShowTab_YN() ? "Y" : "N" );
		stmt.setLong( index++, sysUserID );
		// The timestamp is always the current server time, overwriting any value held by the
		// object.
		stmt.setTimestamp( index++, new Timestamp(System.currentTimeMillis()) );
		
		if ( ! createOperation )
		{		
			stmt.setLong( index++, po.getID() ); 
		}
		int rows = stmt.executeUpdate();
		
		// An update that touches no rows means the record is gone or its update info changed, so
		// the store is refused with the no-data code.
		if ( ! createOperation && rows == 0 )
		{
			// If is an update and the result rows is zero so the "update info" has
			// changed. Must not update the information and raise an exception.

			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		}
		
		// Store the descriptions 
		pdDescriptionObject.storeDescriptions(poCat.getID(), sysUserID, poCat.getAllDescriptions() );

		// Returns 0 on a store; only a create returns the new ID.
		return id;
	}
	
	/**
	 * Inserts the object into database.
	 * @param stmt Statement in which the parameters must be set.
	 * @param po The object that is been inserted.
	 */
	@Override
	public long create ( PreparedStatement stmt, RouteTransactionCategory po, long sysUserID ) throws Exception
	{
		return this.createOrStore( stmt, po, sysUserID, true );
	}
	
	/**
	 * Stores the object into database.
	 * @param stmt Statement in which the parameters must be set.
	 * @param po The object that is been inserted.
	 */
	@Override
	public void store ( PreparedStatement stmt, RouteTransactionCategory po, long sysUserID ) throws Exception
	{
		this.createOrStore( stmt, po, sysUserID, false );
	}
	
	/**
     * Returns the SQL statement to load all objects.
     */
    private static String getSQLSelectAll()
    {
        // ID 0 is always left out of the full list.
        return " select ROUTETRANSACTIONCATEGORY_ID, FACTORYDESCRIPTION, SHOWTAB_YN, SYSTEMUSER_ID, TIMESTAMP "
                +" from ROUTETRANSACTIONCATEGORY " +
                		" where ROUTETRANSACTIONCATEGORY_ID != 0 ";
    }
    
	/**
     * Returns the SQL statement to load one object.
     */
    private static String getSQLSelectOneRecord()
    {
        return " select ROUTETRANSACTIONCATEGORY_ID, FACTORYDESCRIPTION, SHOWTAB_YN, SYSTEMUSER_ID, TIMESTAMP "
                + " from ROUTETRANSACTIONCATEGORY " +
                		" where ROUTETRANSACTIONCATEGORY_ID = ? ";
    }    
    
	/**
     * Returns the SQL statement to create an object.
     */
    private static String getSQLInsert()
    {
        return " insert into ROUTETRANSACTIONCATEGORY " +
        		" (ROUTETRANSACTIONCATEGORY_ID, FACTORYDESCRIPTION, SHOWTAB_YN, SYSTEMUSER_ID, TIMESTAMP ) " +
                " values ( " + getParams( 5 ) + " )";       
    }    
    
    /**
     * Returns the SQL statement to update an object.
     */
    private static String getSQLUpdate()
    {
        return " update ROUTETRANSACTIONCATEGORY "
                + " set  FACTORYDESCRIPTION = ?, SHOWTAB_YN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where ROUTETRANSACTIONCATEGORY_ID = ? ";
    }   
    
	/**
     * Returns the SQL statement to remove one object.
     */
    private static String getSQLDelete()
    {
        return " delete from ROUTETRANSACTIONCATEGORY where ROUTETRANSACTIONCATEGORY_ID = ? ";
    }
    
    
	/**
	 * Returns the sql that locks the row and returns the update info.
	 */
	private static String getLockAndGetUpdateInfo ()
	{
		// Locks the row so the user ID and timestamp can be checked and the row updated without a
		// concurrent change in between.
		return " select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTIONCATEGORY where ROUTETRANSACTIONCATEGORY_ID = ? for update ";
	}
    
	/**
	 * Converts a property name to a column name in the database for this persistent object. 
	 */
	@Override
	public String getDBColumnByProperty (String property)
	{
        // Only showTab_YN can be mapped; any other property, including a null-safe match on case,
        // throws.
        if (property.equals("showTab_YN"))
            return "SHOWTAB_YN";

		throw new IllegalArgumentException("Wrong property : "+property);
	}
}
