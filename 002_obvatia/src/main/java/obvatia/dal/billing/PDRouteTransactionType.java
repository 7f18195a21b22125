package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransTypeReasonCode;
import obvatia.bl.billing.RouteTransactionCategory;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransactionType extends PDPOChild<RouteTransactionType> implements IPDRouteTransactionType
{
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Only this class's own load uses this statement; the insert, update and delete strings go to
	 * the parent class.
	 */
	private static final String LOAD = getSQLSelectOneRecord();
	
	@Autowired
	public PDRouteTransactionType ( final DescriptionObjectPDHelper pdDescriptionObj ) 
	{		
		// The order of these three strings must match what PDPOChild expects for insert, update
		// and delete.
		super( getSQLInsert(), getSQLUpdate(), getSQLDelete() );
		pdDescriptionObject = pdDescriptionObj;
	}
	
	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("ROUTETRANSACTIONTYPE_DESC");
	}
	
	/**
	 * Loads the collection of route transaction types that belong to a route transaction category.
	 * This is useful for one to many relationship: for example, we have
	 * an object A and this object has a collection of object B.
	 * @param parentID the master id.
	 * @return The ArrayList that contains the collection. If this collection
	 * is empty an ArrayList object is returned with a size equals to zero.
	 */
	@Override
	public ArrayList loadAll ( long parentID  ) throws ServerArchipelException
	{
		// Get the connection
		Connection con = Transaction.getConnection();	
		
		// A new statement is prepared on every call and closed in the finally block.
		PreparedStatement stmtLoadAll = null;
		
		// Declare the variable
		ResultSet rs = null;
		ArrayList al = null;
		
		try
		{
		    // Get the statement
		    stmtLoadAll = con.prepareStatement( getSQLSelectAll() );
		
		    // Bind variable
		    stmtLoadAll.setLong( 1, parentID );
		    
		    // Execute the select
		    rs = stmtLoadAll.executeQuery();
		
		    // Create the arrayList
		    al = new ArrayList();
		
		    // Fill the collection for each record
		    while ( rs.next() )
		{
		    RouteTransactionType po;
		    
		    // Get all its attributes
		    long id = rs.getLong( 1 );
		    
		    // Initialize the index
		    int index = 1;
		    
		    // Create the object
		    po = new RouteTransactionType( id );

		    po.setFactoryDescription( rs.getString( ++index ) );
		    po.setAllowManualApproval_YN( "Y".equals(rs.getString( ++index)) );
		    po.setApproveManually_YN( "Y".equals(rs.getString( ++index)) );
		    
			long customerID = rs.getLong( ++index );
		    // A NULL category column reads as 0 from getLong, so wasNull tells a missing category
		    // apart from ID 0.
		    if ( rs.wasNull() )
		    {
		    	po.setRouteTransactionCategory( null );
		    }
		    else
		    {
				po.setRouteTransactionCategory( new RouteTransactionCategory( customerID ) );
		    }
		    
		    po.setSystemUserID( rs.getLong( ++index ) );
		    po.setTimestamp( rs.getTimestamp( ++index ) );
		    
	        // Each row triggers further queries for descriptions and reason codes, so loading N
	        // types costs several queries per type.
	        po.setAllDescriptions( pdDescriptionObject.loadDescriptions( po.getID() ) );
	
	       	po.setRouteTransTypeReasonCodes( this.<RouteTransTypeReasonCode>genericLoadAll( po.getID(), RouteTransTypeReasonCode.class ) );
	        
	        // Insert into the collection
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
			// Must close first the result set because it comes from a statement.
			try
			{
				// The result set is closed before the statement that produced it.
				DbUtils.close( rs );
				if (stmtLoadAll != null) 
				{
					stmtLoadAll.close();
				}			
		    }
			catch (Exception e)
			{
				ExceptionHandlerServer.handle( e );
			}
		}
		
		// Return the collection
		return al;
	} 	
	
	/**
     * Loads the object.
     * @param po Object to load.
     */
	@Override
	public void load ( RouteTransactionType po ) throws ServerArchipelException
	{
    	ResultSet rs = null;
    	int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
    	
    	try
    	{
    		stmt = con.prepareStatement(LOAD);
    		stmt.setLong( 1, po.getID() );  		
    		// This increment has no effect, since the index is reset to 2 before any column is
    		// read.
    		index++;
    		rs = stmt.executeQuery();
    	        
    		if ( ! rs.next() )
			{
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
    		
    		
    		index = 2;
    		po.setFactoryDescription( rs.getString( index++ ) );
    		po.setAllowManualApproval_YN( "Y".equals( rs.getString( index++ ) ) );
    		po.setApproveManually_YN( "Y".equals( rs.getString( index++ ) ) );
    		
			long customerID = rs.getLong( index++ );
		    if ( rs.wasNull() )
		    {
		    	po.setRouteTransactionCategory( null );
		    }
		    else
		    {
				po.setRouteTransactionCategory( new RouteTransactionCategory( customerID ) );
		    }
		    
    		po.setSystemUserID( rs.getLong( index++ ) );
    		po.setTimestamp( rs.getTimestamp( index++ ) );
    		po.setAllDescriptions( pdDescriptionObject.loadDescriptions( po.getID() ) );
    		po.setRouteTransTypeReasonCodes( this.<RouteTransTypeReasonCode>genericLoadAll( po.getID(), RouteTransTypeReasonCode.class ) );    		
    	}
		catch (Exception e)
		{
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
	}    	
	
	/**
	 * Creates/Stores the object information.
	 * @param stmt Statement in which the parameters must be set.
	 * @param parentID The master id (which this object belongs).
	 * @param po The persistent object.
	 * @param createOperation If true create a new record, otherwise store the information
	 */
	public long createOrStore ( 	PreparedStatement stmt, 
	  									long parentID,
	  									PersistentObject po, 
	  									long sysUserID,
	  									boolean createOperation ) throws SQLException
	{
		long id = 0;
		RouteTransactionType poRoute = (RouteTransactionType)po;
		int index;
		
		if ( createOperation )
		{
			try
			{
				id = getTableNextID( Transaction.getConnection(), "ROUTETRANSACTIONTYPE" );
			}
			catch ( Exception ex )
			{
				throw new SQLException( getResourceBundle().getString("msgFail_to_get_nextID") );				
			}
			
			poRoute.setID( id );
			stmt.setLong( index = 1, poRoute.getID() );
			++index;
		}
		else
		{
			index = 1;
		}
		stmt.setString( index++, poRoute.getFactoryDescription() );
		stmt.setString( index++, poRoute.isAllowManualApproval_YN() ? "Y" : "N" );
		stmt.setString( index++, poRoute.isApproveManually_YN() ? "Y" : "N" );
		
		if (poRoute.getRouteTransactionCategory() == null)
		{
			// A type without a category is stored with a NULL category column, which loading maps
			// back to a null category.
			stmt.setNull( index, Types.NUMERIC );
		}
		else
		{
			stmt.setLong( index, poRoute.getRouteTransactionCategory().getID() );
		}
		// The index is advanced once here so both branches above bind the same slot.
		++index;		
		
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, new Timestamp(System.currentTimeMillis()) );
		
		if ( ! createOperation )
		{		
			// Binds the where clause ID after the six set columns, as the seventh placeholder of
			// the update.
			stmt.setLong( index++, po.getID() ); 
		}
		int rows = stmt.executeUpdate();
		
		// No rows updated on a store means the record is gone, so the store is refused with the
		// no-data code.
		if ( ! createOperation && rows == 0 )
		{
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		}
		
		// On create, id and the object's ID are the same value; on store, id stays 0, so the
		// object's ID is used.
		if ( createOperation )
		{
		    // Store the descriptions set			
		    pdDescriptionObject.storeDescriptions(id, sysUserID, poRoute.getAllDescriptions() );
		}
		else
		{
		    // Store the descriptions set			
		    pdDescriptionObject.storeDescriptions(poRoute.getID(), sysUserID, poRoute.getAllDescriptions() );			
		}
		// Returns 0 on a store; only a create returns the new ID.
		return id;
	}
    
	
	
	/**
	 * Inserts the object into database.
	 * @param stmt Statement in which the parameters must be set.
	 * @param po The object that is been inserted.
     * @param parentID id of the parent class
     * @param sysUserID system user id who made the action
     * 
	 * @return treated id
	 */
	@Override
	public long create ( PreparedStatement stmt, long parentID, RouteTransactionType po, long sysUserID ) throws SQLException
	{
		return this.createOrStore( stmt, parentID, po, sysUserID, true );
	}
	
	/**
	 * Actions that must be done after the create method. If you need to
	 * create more relationships this is the place. This method returns
	 * void because this is an internal action: the user of this method
	 * must not worry about this, it must works as transparent as possible.
	 * @param po The object that is been inserted.
	 */	
	@Override
	public void actionsAfterCreate ( RouteTransactionType po ) throws ServerArchipelException
	{
		//Store the collection of RouteTransTypeReasonCodes
		genericStoreAll( po.getID(), po.getRouteTransTypeReasonCodes() );
	}
	
	/**
	 * Stores the object into database.
	 * @param stmt Statement in which the parameters must be set.
	 * @param parentID The master id (whom this object belongs to).
	 * @param po The object that is been inserted.
     * @param sysUserID system user id who made the action
	 */
	@Override
	public void store ( PreparedStatement stmt, long parentID, RouteTransactionType po, long sysUserID ) throws SQLException
	{
		this.createOrStore( stmt, parentID, po, sysUserID, false );
	}
	
	@Override
	public void actionsAfterStore ( RouteTransactionType po ) throws ServerArchipelException
	{
		//Store the collection of RouteTransTypeReasonCodes
		genericStoreAll( po.getID(), po.getRouteTransTypeReasonCodes() );
	}
	
	/**
	 * Returns the parent ID of this object.
	 */
	@Override
	public long getParentID ( PersistentObject po )
	{
		RouteTransactionType poMD = (RouteTransactionType)po;
		// -1 signals a type with no category.
		return poMD.getRouteTransactionCategory() != null ? poMD.getRouteTransactionCategory().getID() : -1; 
	}
	
    /**
     * Returns the error message for this persistent object.
	 * @param po The object.
	 */
	@Override
	public String getErrorMessage ( PersistentObject po )
	{
		RouteTransactionType poMD = (RouteTransactionType)po;
		return poMD.toString();
	}
	
	private static String getSQLSelectAll()
	{
        return " select ROUTETRANSACTIONTYPE_ID, FACTORYDESCRIPTION, ALLOWMANUALAPPROVAL_YN, APPROVEMANUALLY_YN,"
        +" ROUTETRANSACTIONCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP "
        +" from ROUTETRANSACTIONTYPE " +
        		" where ROUTETRANSACTIONCATEGORY_ID = ? ";
	}

	
	private static String getSQLSelectOneRecord()
	{
        return " select ROUTETRANSACTIONTYPE_ID, FACTORYDESCRIPTION, ALLOWMANUALAPPROVAL_YN, APPROVEMANUALLY_YN,"
		        +" ROUTETRANSACTIONCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP "
		        +" from ROUTETRANSACTIONTYPE " +
		        		" where ROUTETRANSACTIONTYPE_ID = ? ";
	}
	
	private static String getSQLInsert()
    {
        return " insert into ROUTETRANSACTIONTYPE " +
        		" (ROUTETRANSACTIONTYPE_ID, FACTORYDESCRIPTION, ALLOWMANUALAPPROVAL_YN, APPROVEMANUALLY_YN, ROUTETRANSACTIONCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP ) " +
                " values ( " + getParams( 7 ) + " )";
    }  
    
    /**
     * Returns the SQL statement to update an object.
     */
    private static String getSQLUpdate()
    {
        return " update ROUTETRANSACTIONTYPE "
                + " set  FACTORYDESCRIPTION = ?, ALLOWMANUALAPPROVAL_YN = ?, APPROVEMANUALLY_YN = ?, ROUTETRANSACTIONCATEGORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where ROUTETRANSACTIONTYPE_ID = ? ";
    }     
    

    /**
     * Returns the SQL statement to remove one object.
     */
    private static String getSQLDelete()
    {
        return " delete from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ? ";
    }
    
	/**
	 * Returns the sql that locks the row and returns the update info.
	 */
	private static String getLockAndGetUpdateInfo ()
	{
		return " select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTIONTYPE where ROUTETRANSACTIONTYPE_ID = ? for update ";
	}   
}
