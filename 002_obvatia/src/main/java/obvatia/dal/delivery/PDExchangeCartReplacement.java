/*
 * Maps rows of the EXCHANGECARTREPLACEMENT table to ExchangeCartReplacement objects and back. The
 * constructor fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO strings;
 * loadInfo, create and store then bind values on statements handed in by the caller. Those
 * bindings must follow the column and placeholder order of the SQL builders below. The lookup
 * methods prepare their own statements on Transaction's connection and return -1 or null when no
 * row matches. They pass SQL errors to ExceptionHandlerServer.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartReplacement;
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
public final class PDExchangeCartReplacement extends PersistenceDelegate<ExchangeCartReplacement> implements IPDExchangeCartReplacement {
	
	public PDExchangeCartReplacement()
	  {
	    // Each statement text is built once per instance, so changing a column list here means
	    // changing the matching index order in createOrStore, loadInfo and getCollection too.
	    CREATE = getSQLInsert();
	    STORE  = getSQLUpdate();
	    REMOVE = getSQLDelete();
	    LOAD   = getSQLSelectOneRecord();
	    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	  }
	  
	/**
	 * Gets the collection of exchangeCartReplacement objects that satisfy the input <code>SelectionCriteria</code>.
	 * @param sc
	 * @return Collection of exchangeCartReplacement objects
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<ExchangeCartReplacement> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
	 Connection con = Transaction.getConnection();
	 PreparedStatement stmt = null;
	 ResultSet rs = null;
	 ArrayList<ExchangeCartReplacement> al = null;
	 
	 
	 try  {
	   
	    String sqlStatement = getSQLSelectAll();
	    // The base query already ends in "where 0=0", so a criteria clause can always be joined
	    // with " AND ", giving for example "... where 0=0 AND <clause>".
	    String sqlWhere = getSQLWhere(sc);
	    if (sqlWhere != null)
	    	sqlStatement  = sqlStatement.concat(" AND ").concat(sqlWhere); 
	  
	    stmt = con.prepareStatement(sqlStatement);    
	    // Variables are bound only when a clause was appended, because the base query has no
	    // placeholders of its own.
	    if (sqlWhere != null)
	    	doBindVariables(stmt, sc);
	    rs = stmt.executeQuery();
	    // The fetch size only sets the list's initial capacity; the list still grows for every row
	    // read.
	    al = new ArrayList<ExchangeCartReplacement>(rs.getFetchSize());
	    while (rs.next())
	     {
	         long id = rs.getLong(1);
	         // Column 1 (the ID) is read separately, so the index is moved to 2 before reading
	         // cart, container, type, user and timestamp in that order.
	         int index = 1;
	         index++;
	         ExchangeCartReplacement exchangecartreplacement = new ExchangeCartReplacement(id);
	         // The cart and container are built holding only their IDs; loadDetails fills in the
	         // cart later.
	         exchangecartreplacement.setExchangeCart(new ExchangeCart(rs.getLong(index++)));
	         exchangecartreplacement.setContainer(new Container(rs.getLong(index++)));
	         exchangecartreplacement.setReplacementType(rs.getInt(index++));
	         exchangecartreplacement.setSystemUserID(rs.getLong(index++));
	         exchangecartreplacement.setTimestamp(rs.getTimestamp(index++));
	         al.add(exchangecartreplacement);
	     }
	     
	 } catch (Exception e) { 
		 	// If the handler returns instead of throwing, the method returns al, which is null
		 	// when the failure came before the list was created.
		 	ExceptionHandlerServer.handle(e);
	 } finally  {
	     DbUtils.close(rs, stmt);
	 }
	 return al;
	}
	
	/**
	 * Reloads <code>ExchangeCartReplacement</code>'s attributes of a previously created <code>PreparedStatement</code>,
	 * obtained upon the  construction of the <code>IPES</code> object.
	 * @param stmt
	 * @param exchangecartreplacement
	 * @throws Exception
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartReplacement exchangecartreplacement) throws Exception
	{
	 int index=1;
	 ResultSet rs=null;
	 
	 	try   
	 	{
			 // Fills the single ID placeholder of the LOAD statement from getSQLSelectOneRecord.
			 stmt.setLong(index,exchangecartreplacement.getID());
			 rs = stmt.executeQuery();
			 if (!rs.next())
			    throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			 index=2;
		         exchangecartreplacement.setExchangeCart(new ExchangeCart(rs.getLong(index++)));
		         exchangecartreplacement.setContainer(new Container(rs.getLong(index++)));
		         exchangecartreplacement.setReplacementType(rs.getInt(index++));
		         exchangecartreplacement.setSystemUserID(rs.getLong(index++));
		         exchangecartreplacement.setTimestamp(rs.getTimestamp(index++));
	 	} finally { 
			   // Only the result set is closed here; the statement belongs to the caller.
			   DbUtils.close(rs);
		}
	}
	
	/**
	 * Load objects that are part of <code>ExchangeCartReplacement</code>, but not individual attributes. 
	 * @param exchangecartreplacement
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadDetails(ExchangeCartReplacement exchangecartreplacement) throws ServerArchipelException
	{
	  // Only the exchange cart is loaded; the container stays an ID-only object.
	  genericLoad(exchangecartreplacement.getExchangeCart());
	}

	
	/**
	 * Creates or stores an <code>ExchangeCartReplacement</code> in an existent, already prepared, <code>PreparedStatement</code>.
	 * @param stmt
	 * @param exchangecartreplacement
	 * @param sysUserID
	 * @param createOperation
	 * @return next id if createOperation is true, otherwise 0
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, ExchangeCartReplacement exchangecartreplacement, long sysUserID, boolean createOperation) throws Exception
	{
		 long id = 0L;
		 int index = 1;
		 
		 // On create the new ID is bound first, matching the insert's column order (ID, cart,
		 // container, type, user, timestamp as parameters 1 to 6). On store, parameters 1 to 5 are
		 // the set values and the ID is bound last, as parameter 6, for the update's WHERE clause.
		 if (createOperation){
		 	try {
		 		// Any failure to get the next ID is replaced by an SQLException carrying the
		 		// bundle's msgFail_to_get_nextID text.
		 		id = getTableNextID("EXCHANGECARTREPLACEMENT");
			 	} catch (Exception ex){ throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID")); }
			 	
	         // Set up exchangecartreplacement's raw id
	        exchangecartreplacement.setID(id);  
	        stmt.setLong(index++, exchangecartreplacement.getID());
	      }
		  
	         stmt.setLong(index++, exchangecartreplacement.getExchangeCart().getID());
	         stmt.setLong(index++, exchangecartreplacement.getContainer().getID());
	         stmt.setInt(index++, exchangecartreplacement.getReplacementType());
	         // The sysUserID argument is written, not the object's own system user field.
	         stmt.setLong(index++, sysUserID);
	         // The stored timestamp is the current time at write; the object's timestamp field is
	         // left unchanged.
	         stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	         if (!createOperation)
	         	stmt.setLong(index++, exchangecartreplacement.getID());
	         
	         int rows = stmt.executeUpdate();
	         // An update touching zero rows means no record has that ID and is reported as
	         // NO_DATA_FOUND; the insert's row count is not checked.
	         if (!createOperation && rows == 0)
	            throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
	 
	 	// Store callers get 0, since id is only assigned on create.
	 	return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, ExchangeCartReplacement exchangecartreplacement, long sysUserID) throws Exception
	{
	  return createOrStore(stmt, exchangecartreplacement, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, ExchangeCartReplacement exchangecartreplacement, long sysUserID) throws Exception
	{
	  createOrStore(stmt, exchangecartreplacement , sysUserID, false);
	}
	
	/*
	 * sql statements
	 */
	private static String getSQLSelectAll()    
    {
    	// The column order here is the order getCollection reads by index.
    	StringBuilder  sql = 
    			new StringBuilder(" select EXCHANGECARTREPLACEMENT_ID, EXCHANGECART_ID, CONTAINER_ID, REPLACEMENTTYPE, SYSTEMUSER_ID, TIMESTAMP ")
					   .append(" from EXCHANGECARTREPLACEMENT ")
					   .append(" where 0=0");
    	return sql.toString();
    }
	 
	private static String getSQLSelectOneRecord()
	 {
	  	StringBuilder  sql = 
	  	new StringBuilder(" select EXCHANGECARTREPLACEMENT_ID, EXCHANGECART_ID, CONTAINER_ID, REPLACEMENTTYPE, SYSTEMUSER_ID, TIMESTAMP ")
				   .append(" from EXCHANGECARTREPLACEMENT ")
				   .append(" where EXCHANGECARTREPLACEMENT_ID = ? ");
	  	return sql.toString();
	 }
	 
	 private static String getSQLInsert()
     {
	   	// getParams(6) supplies the values list for the six columns named just before it.
	   	StringBuilder  sql = 
	   new StringBuilder(" insert into EXCHANGECARTREPLACEMENT ")
	   		       .append(" (EXCHANGECARTREPLACEMENT_ID, EXCHANGECART_ID, CONTAINER_ID, REPLACEMENTTYPE, SYSTEMUSER_ID, TIMESTAMP )")
	   	           .append(" values ( ").append(getParams(6)).append(" )");
	   	   
	   return sql.toString();
     }
	 
	 private static String getSQLUpdate()
     {
      	StringBuilder  sql = 
       	new StringBuilder(" update EXCHANGECARTREPLACEMENT ")
		  		    	  .append(" set ")
		  		    	  .append(" EXCHANGECART_ID = ?, CONTAINER_ID = ?, REPLACEMENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ")
		  		    	  .append(" where EXCHANGECARTREPLACEMENT_ID = ? ");
      	return sql.toString();
     }
	 
	 private static String getSQLDelete()
     {
      	StringBuilder  sql = 
       	new StringBuilder(" delete from EXCHANGECARTREPLACEMENT")
		         .append(" where EXCHANGECARTREPLACEMENT_ID = ? ");

	   return sql.toString();
     }
	 
	 private static String getLockAndGetUpdateInfo()
     {
	     // Reads only the last user and timestamp columns, and "for update" locks the row until
	     // the transaction ends.
	     StringBuilder sql = 
	     	new StringBuilder(" select SYSTEMUSER_ID, TIMESTAMP ")
		      	 .append(" from EXCHANGECARTREPLACEMENT ")
		         .append(" where EXCHANGECARTREPLACEMENT_ID = ? for update ");
		    	 
	     return sql.toString();
     }

	@Override
	public long getExchangeCartReplacement(long containerID, int replacementType)
		throws ServerArchipelException {
		
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;

		 try {
			 // Returns the EXCHANGECART_ID of the matching row, not the replacement's own ID. A
			 // replacementType of 0 or less drops the type filter, so any type for the container
			 // matches.
			 String sqlStatement =
	  			 new StringBuilder("select ECR.EXCHANGECART_ID ")
	  		 .append("  from EXCHANGECARTREPLACEMENT ECR ")
	  		 .append(" where   ")
	  		 .append("  ECR.CONTAINER_ID = ? ")
	  		 .append(replacementType > 0 ? "   and ECR.REPLACEMENTTYPE = ?" : "") 
	  		 .toString();
			 
			 stmt = con.prepareStatement(sqlStatement);

			 stmt.setLong(1, containerID);
			 // The second placeholder exists only when the type clause was appended above; the int
			 // is bound with setLong.
			 if (replacementType > 0)
				 stmt.setLong(2, replacementType);
			 
			 rs = stmt.executeQuery();
			 if (!rs.next())
				 return -1;
			 // Without ORDER BY, when several rows match, the one returned is whichever the
			 // database yields first.
			 return rs.getLong(1);
			 
		 } catch (SQLException e) { 
			 ExceptionHandlerServer.handle(e);
		
		 } finally  {
			 DbUtils.close(rs, stmt);
		 }
		 // Reached only when the handler returns after an SQLException.
		 return -1;
				 
	}
	
	@Override
	public long getExchangeCartReplacementID(long containerID, int replacementType)
		throws ServerArchipelException {
		
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;

		 try {
			 // Same filter rules as getExchangeCartReplacement, but yields the replacement row's
			 // own ID.
			 String sqlStatement =
	  			 new StringBuilder("select ECR.EXCHANGECARTREPLACEMENT_ID ")
	  		 .append("  from EXCHANGECARTREPLACEMENT ECR ")
	  		 .append(" where   ")
	  		 .append("  ECR.CONTAINER_ID = ? ")
	  		 .append(replacementType > 0 ? "   and ECR.REPLACEMENTTYPE = ?" : "") 
	  		 .toString();
			 
			 stmt = con.prepareStatement(sqlStatement);

			 stmt.setLong(1, containerID);
			 if (replacementType > 0)
				 stmt.setLong(2, replacementType);
			 
			 rs = stmt.executeQuery();
			 if (!rs.next())
				 return -1;
			 return rs.getLong(1);
			 
		 } catch (SQLException e) { 
			 ExceptionHandlerServer.handle(e);
		
		 } finally  {
			 DbUtils.close(rs, stmt);
		 }
		 return -1;
				 
	}	
	
	@Override
	public long getContainerReplacementForExchangeCart(long exchangeCartID,
		long containerID, int replacementType) throws ServerArchipelException {
		
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;

		 try {
			 // All three filters are always applied here, with no skip for a type of 0 or less.
			 String sqlStatement =
	  			 "select ECR.EXCHANGECARTREPLACEMENT_ID " +
	  			 "  from EXCHANGECARTREPLACEMENT ECR " +
	  			 " where   " +
	  			 "  ECR.CONTAINER_ID = ? " +
	  			 "   and ECR.EXCHANGECART_ID = ? " +
	  			 "   and REPLACEMENTTYPE = ?";
			 
			 stmt = con.prepareStatement(sqlStatement);

			 stmt.setLong(1, containerID);
			 stmt.setLong(2, exchangeCartID);
			 stmt.setLong(3, replacementType);
			 
			 rs = stmt.executeQuery();
			 if (!rs.next())
				 return -1;
			 return rs.getLong(1);
			 
		 } catch (SQLException e) { 
			 ExceptionHandlerServer.handle(e);
		
		 } finally  {
			 DbUtils.close(rs, stmt);
		 }
		 return -1;
				 
	}

	@Override
	public void removeExchangeCartReplacement(long containerID, int replacementType)
		throws ServerArchipelException {
		
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;

		 try {
			 // Removes every row for the container and type; the type filter is always applied,
			 // and no matching rows is not treated as an error.
			 String sqlStatement =
	  			 "delete \n" +
	  			 "  from EXCHANGECARTREPLACEMENT ECR\n" +
	  			 " where  ECR.CONTAINER_ID = ?\n" +
	  			 "   and ECR.REPLACEMENTTYPE = ?\n";
			 
			 stmt = con.prepareStatement(sqlStatement);

			 stmt.setLong(1, containerID);
			 stmt.setInt(2, replacementType);

			 stmt.executeUpdate();
			 
		 } catch (SQLException e) { 
			 ExceptionHandlerServer.handle(e);
		
		 } finally  {
			 DbUtils.close(stmt);
		 }
				 
	}

	@Override
	public String getContainerReplacingExchangeCart(long exchangeCartID)
		throws ServerArchipelException {
		
		 Connection con = Transaction.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;

		 try {
			 // Joins to CONTAINER to return the PRIMARYID string of the first container recorded
			 // as replacing the cart, or null when there is none.
			 String sqlStatement =
	  			 "select C.PRIMARYID " +
	  			 "  from EXCHANGECARTREPLACEMENT ECR, " +
	  			 "        CONTAINER C " +
	  			 " where ECR.CONTAINER_ID = C.CONTAINER_ID " +
	  			 "   and ECR.EXCHANGECART_ID = ?";
			 
			 stmt = con.prepareStatement(sqlStatement);

			 stmt.setLong(1, exchangeCartID);
			 
			 rs = stmt.executeQuery();
			 if (!rs.next())
				 return null;
			 return rs.getString(1);
			 
		 } catch (SQLException e) { 
			 ExceptionHandlerServer.handle(e);
		
		 } finally  {
			 DbUtils.close(rs, stmt);
		 }
		 return null;
				 
	}



}
