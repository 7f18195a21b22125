/*
 * Stores per-user search settings in the WEBUSERSEARCHSETTINGS table, one row per web user, page
 * and property with a string value. The constructor fills the inherited CREATE, STORE, LOAD and
 * REMOVE statements. create, store and loadInfo bind parameters on a statement they are handed, in
 * the column order given there. Three finders build their own SQL on the Transaction connection: a
 * criteria-based list, a single lookup by user, page and property, and a list of every property
 * saved for one user and page. Objects from the two lookup finders carry a web user with only its
 * ID; getCollection and loadDetails load the full user.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebUserSearchSettings;
import obvatia.bl.customer.WEBUser;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWebUserSearchSettings extends PersistenceDelegate<WebUserSearchSettings> implements IPDWebUserSearchSettings
{
	/**
	 * Number of columns in the INSERT, passed to getParams so the VALUES list has one entry per
	 * column.
	 */
	public static final int NO_OF_COLUMNS = 5;
	
	public static final String TABLE_NAME = "WEBUSERSEARCHSETTINGS";
	
	public PDWebUserSearchSettings() 
	{
        CREATE = "INSERT INTO " + TABLE_NAME + " (webusersearchsettings_id, webuser_Id, page, property, value) VALUES (" + getParams(NO_OF_COLUMNS) + ")";
        // The ID is the last parameter here but the first in CREATE, which is why createOrStore
        // binds it at a different position for each operation.
        STORE = "UPDATE " + TABLE_NAME +
                " SET WEBUSER_ID = ?, PAGE = ?, PROPERTY = ?, VALUE = ?\n" + 
                "WHERE WEBUSERSEARCHSETTINGS_ID = ?";
        LOAD = "SELECT WEBUSERSEARCHSETTINGS_ID, WEBUSER_ID, PAGE, PROPERTY, VALUE FROM " + TABLE_NAME +  " WHERE WEBUSERSEARCHSETTINGS_ID = ?";
        REMOVE =  "DELETE FROM " + TABLE_NAME + " WHERE webusersearchsettings_id = ?";
     }
	
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException 
	{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        
        try
        {
        	// The constant 0=0 condition lets criteria from getSQLWhere be joined with a plain
        	// AND, or the query run unfiltered when there are none.
        	String sqlStatement= "SELECT WEBUSERSEARCHSETTINGS_ID, WEBUSER_ID, PAGE, PROPERTY, VALUE "+
    				"FROM WEBUSERSEARCHSETTINGS WHERE 0=0 ";
        	
        	String sqlWhere = getSQLWhere(sc);
            if( sqlWhere != null ) 
            {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            
            WebUserSearchSettings webUserSearchSettings  = null;
            
            int index = 1;
            
            while( rs.next() )
            {
            	webUserSearchSettings = new WebUserSearchSettings();
            	
            	// Resetting the counter makes each row read columns 1 to 5 from the start.
            	index=1;
            	
            	webUserSearchSettings.setID(rs.getLong(index++));
            	webUserSearchSettings.setWebUser(new WEBUser(rs.getLong(index++)));
            	// The user is built from its ID and then loaded in full, one extra load for every
            	// row returned.
            	genericLoadInfo(webUserSearchSettings.getWebUser());
            	webUserSearchSettings.setPage(rs.getString(index++));
            	webUserSearchSettings.setProperty(rs.getString(index++));
            	webUserSearchSettings.setValue(rs.getString(index++));
            	
            	al.add(webUserSearchSettings);
            }
		}
        catch (Exception e)
		{
			// If the handler returns instead of throwing, the rows collected so far are still
			// returned.
			ExceptionHandlerServer.handle(e);
		}
        finally
        {
            DbUtils.close(rs, stmt);
        }
        
        return al;
    }
	
	@Override
	public WebUserSearchSettings getByWebUserIDPageAndProperty(long webUserID, String page, String property) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        	// The user, page and property together select the row; if several match, only the
        	// first one read is used.
        	String sqlStatement= "SELECT WUSS.WEBUSERSEARCHSETTINGS_ID, WUSS.WEBUSER_ID, WUSS.PAGE, WUSS.PROPERTY ,WUSS.VALUE\n" +
			"  FROM WEBUSERSEARCHSETTINGS WUSS\n" +    								
			" WHERE WUSS.WEBUSER_ID = ?\n"+
			"   AND WUSS.PAGE = ?\n" +
			"   AND WUSS.PROPERTY = ?";
        
        try 
        {
        	stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setString(2, page);
			stmt.setString(3, property);
            
			rs = stmt.executeQuery();
         		
			int index = 1;
			
			// With no matching row the method falls through to return null, as it also does after
			// a failure the handler returns from.
			if(rs.next()) 
			{
				WebUserSearchSettings wuss = new WebUserSearchSettings();
				
				wuss.setID(rs.getLong(index++));
				wuss.setWebUser(new WEBUser(rs.getLong(index++)));
				wuss.setPage(rs.getString(index++));
				wuss.setProperty(rs.getString(index++));
				wuss.setValue(rs.getString(index++));
				
				return wuss;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	@Override
	public ArrayList<WebUserSearchSettings> getSearchSettingsForPage(long webUserID, String page) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WebUserSearchSettings> webUserSearchSettings = new ArrayList<WebUserSearchSettings>();
        // The same query as the single lookup but without the property filter, returning every
        // property saved for this user and page.
        String sqlStatement= "SELECT WUSS.WEBUSERSEARCHSETTINGS_ID, WUSS.WEBUSER_ID, WUSS.PAGE, WUSS.PROPERTY ,WUSS.VALUE\n" +
			"  FROM WEBUSERSEARCHSETTINGS WUSS\n" +    								
			" WHERE WUSS.WEBUSER_ID = ?\n"+
			"   AND WUSS.PAGE = ?\n";
        
        try 
        {
        	stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setString(2, page);
            
			rs = stmt.executeQuery();
         		
			int index = 1;
			
			while(rs.next()) 
			{
				// The counter must restart at 1 for each row; without the reset the second row
				// would read past column 5.
				index = 1;
				WebUserSearchSettings wuss = new WebUserSearchSettings();
				
				wuss.setID(rs.getLong(index++));
				wuss.setWebUser(new WEBUser(rs.getLong(index++)));
				wuss.setPage(rs.getString(index++));
				wuss.setProperty(rs.getString(index++));
				wuss.setValue(rs.getString(index++));
				
				webUserSearchSettings.add(wuss);
			}
			// No matching rows give an empty list, not null.
			return webUserSearchSettings;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only after a failure the handler returns from; the list then holds the rows read
		// before it.
		return webUserSearchSettings;
	}
	
	@Override
	public long create(PreparedStatement stmt, WebUserSearchSettings po, long sysUserID) throws Exception 
	{
        return createOrStore(stmt, po, sysUserID, true);
    }

	@Override
	public void store(PreparedStatement stmt, WebUserSearchSettings po, long sysUserID) throws Exception 
	{
		createOrStore(stmt, po, sysUserID, false);
	}
    
	/**
	 * Binds in CREATE or STORE order. On create the ID goes to 1 and user, page, property and
	 * value to 2 to 5, and the new ID is returned. On store user, page, property and value go to 1
	 * to 4, the ID to 5, and 0 is returned.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception 
	{
        long id = 0;
        int index = 1;
        WebUserSearchSettings wuss = (WebUserSearchSettings) po;
        
        if (createOperation) 
        {
            // The ID is taken for this table and set on the object before the insert, so the
            // caller sees it even though it is also returned.
            id = getTableNextID(Transaction.getConnection(), TABLE_NAME);
            stmt.setLong(index++, id);
            po.setID(id);
        }

        stmt.setLong(index++, wuss.getWebUser().getID());
        stmt.setString(index++, wuss.getPage());
        stmt.setString(index++, wuss.getProperty());
        stmt.setString(index++, wuss.getValue());
        
        if (!createOperation) 
        {
        	stmt.setLong(index++, wuss.getID());
        }
        
        int rows = stmt.executeUpdate();
        // Zero updated rows on store means the ID was not found, reported as an SQLException with
        // vendor code NO_DATA_FOUND.
        if (!createOperation && rows == 0) 
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        
        return id;
    }
	
	@Override
	public void loadInfo(PreparedStatement stmt, WebUserSearchSettings po) throws Exception 
	{
		WebUserSearchSettings wuss = po;
        // The statement is expected to be the LOAD query, with the ID as its single parameter.
        stmt.setLong(1, wuss.getID());
        
        ResultSet rs = null;
        try
        {
            rs = stmt.executeQuery();
            if (!rs.next())
            {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            wuss.setID(rs.getLong(1));
            // Only the user's ID is set here; loadDetails fills in the rest of the user.
            wuss.setWebUser(new WEBUser(rs.getLong(2)));
            wuss.setPage(rs.getString(3));
            wuss.setProperty(rs.getString(4));
            wuss.setValue(rs.getString(5));
        }
        finally
        {
            // Only the result set is closed; the passed-in statement stays with the caller.
            DbUtils.close(rs);
        }
        
    }
	
	@Override
    public void loadDetails(WebUserSearchSettings po) throws ServerArchipelException
    {
         WebUserSearchSettings wuss = po;
         // Relies on a web user already being set on the object, as loadInfo and the finders do.
         WEBUser wu = wuss.getWebUser();
         genericLoadInfo(wu);
    }
}
