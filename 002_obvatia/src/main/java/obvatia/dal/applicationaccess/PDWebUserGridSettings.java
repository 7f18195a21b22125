/*
 * Stores per-user grid settings in the WEBUSERGRIDSETTINGS table, one row per web user and page
 * with a string value. The constructor fills the inherited CREATE, STORE, LOAD and REMOVE
 * statements. create, store and loadInfo receive an already prepared statement and only bind
 * parameters and execute it, so their binding order must match the column order written here.
 * create and store both go through createOrStore. getCollection and getByWebUserIDAndPage build
 * and run their own queries on the connection from Transaction.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebUserGridSettings;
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
public class PDWebUserGridSettings extends PersistenceDelegate<WebUserGridSettings> implements IPDWebUserGridSettings
{
	/**
	 * Number of columns in the INSERT, passed to getParams so the VALUES list has one entry per
	 * column.
	 */
	public static final int NO_OF_COLUMNS = 4;
	
	public static final String TABLE_NAME = "WEBUSERGRIDSETTINGS";
	
	public PDWebUserGridSettings() 
	{
        CREATE = "INSERT INTO " + TABLE_NAME + " (WEBUSERGRIDSETTINGS_ID, WEBUSER_ID, PAGE, VALUE) VALUES (" + getParams(NO_OF_COLUMNS) + ")";
        // Unlike CREATE, the ID comes last here as the WHERE parameter, so createOrStore binds it
        // after the other three values when storing.
        STORE = "UPDATE " + TABLE_NAME +
                "    SET WEBUSER_ID = ?, PAGE = ?, VALUE = ? " + 
                " WHERE WEBUSERGRIDSETTINGS_ID = ?";
        LOAD = "SELECT WEBUSERGRIDSETTINGS_ID, WEBUSER_ID, PAGE, VALUE FROM " + TABLE_NAME +  " WHERE WEBUSERGRIDSETTINGS_ID = ?";
        REMOVE =  "DELETE FROM " + TABLE_NAME + " WHERE WEBUSERGRIDSETTINGS_ID = ?";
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
        	// The constant 0=0 condition lets criteria be attached with a plain AND, whether or
        	// not there are any.
        	String sqlStatement= "SELECT WEBUSERGRIDSETTINGS_ID, WEBUSER_ID, PAGE, VALUE "+
    				"FROM WEBUSERGRIDSETTINGS WHERE 0=0 ";
        	
        	String sqlWhere = getSQLWhere(sc);
            if( sqlWhere != null ) 
            {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            
            WebUserGridSettings webUserGridSettings  = null;
            
            int index = 1;
            
            while( rs.next() )
            {
            	webUserGridSettings = new WebUserGridSettings();
            	
            	// The column counter is reset for every row, so each object reads columns 1 to 4.
            	index=1;
            	
            	webUserGridSettings.setID(rs.getLong(index++));
            	webUserGridSettings.setWebUser(new WEBUser(rs.getLong(index++)));
            	// The web user is first built from its ID alone and then filled in by
            	// genericLoadInfo, one extra load per row; getByWebUserIDAndPage skips this step.
            	genericLoadInfo(webUserGridSettings.getWebUser());
            	webUserGridSettings.setPage(rs.getString(index++));
            	webUserGridSettings.setValue(rs.getString(index++));
            	
            	al.add(webUserGridSettings);
            }
		}
        catch (Exception e)
		{
			// If the handler returns instead of throwing, the list returned below holds the rows
			// read before the failure.
			ExceptionHandlerServer.handle(e);
		}
        finally
        {
            DbUtils.close(rs, stmt);
        }
        
        return al;
    }
	
	@Override
    public void loadInfo(PreparedStatement stmt, WebUserGridSettings po) throws Exception 
	{
		WebUserGridSettings wugs = po;
        // The statement is expected to be the LOAD query, whose only parameter is the ID.
        stmt.setLong(1, wugs.getID());
        
        ResultSet rs = null;
        try
        {
            rs = stmt.executeQuery();
            if (!rs.next())
            {
                // A missing row is reported as an SQLException carrying NO_DATA_FOUND as its
                // vendor code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            wugs.setID(rs.getLong(1));
            // Only the user's ID is set here; loadDetails fills in the rest of the user.
            wugs.setWebUser(new WEBUser(rs.getLong(2)));
            wugs.setPage(rs.getString(3));
            wugs.setValue(rs.getString(4));
        }
        finally
        {
            // Only the result set is closed here; the statement was passed in and is left to the
            // caller.
            DbUtils.close(rs);
        }
        
    }
	
	@Override
    public void loadDetails(WebUserGridSettings po) throws ServerArchipelException
    {
        WebUserGridSettings wugs = po;
        // Relies on a web user already being set on the object, as loadInfo and the finders do.
        WEBUser wu = wugs.getWebUser();
        genericLoadInfo(wu);
    }
	
	@Override
	public WebUserGridSettings getByWebUserIDAndPage(long webUserID, String page) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        	String sqlStatement= "SELECT WUGS.WEBUSERGRIDSETTINGS_ID, WUGS.WEBUSER_ID, WUGS.PAGE, WUGS.VALUE\n" +
			"  FROM WEBUSERGRIDSETTINGS WUGS\n" +    								
			" WHERE WUGS.WEBUSER_ID = ?\n"+
			"   AND WUGS.PAGE = ?";
        
        try 
        {
        	stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setString(2, page);
            
			rs = stmt.executeQuery();
         		
			int index = 1;
			
			// Only the first matching row is read; no match, or a failure the handler returns
			// from, leads to the null at the end.
			if(rs.next()) 
			{
				WebUserGridSettings wugs = new WebUserGridSettings();
				
				wugs.setID(rs.getLong(index++));
				// The user holds only its ID here, unlike the objects built in getCollection.
				wugs.setWebUser(new WEBUser(rs.getLong(index++)));
				wugs.setPage(rs.getString(index++));
				wugs.setValue(rs.getString(index++));
				
				return wugs;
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
	public long create(PreparedStatement stmt, WebUserGridSettings po, long sysUserID) throws Exception 
	{
        return createOrStore(stmt, po, sysUserID, true);
    }

	@Override
	public void store(PreparedStatement stmt, WebUserGridSettings po, long sysUserID) throws Exception 
	{
		createOrStore(stmt, po, sysUserID, false);
	}
    
	/**
	 * Binds in CREATE or STORE order. On create the ID goes to 1, user to 2, page to 3, value to
	 * 4, and the new ID is returned. On store the user goes to 1, page to 2, value to 3, ID to 4,
	 * and 0 is returned.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception 
	{
        long id = 0;
        int index = 1;
        WebUserGridSettings wugs = (WebUserGridSettings) po;
        
        if (createOperation) 
        {
            // The new ID is written back to the object before the insert runs, so the caller's
            // object already carries it.
            id = getTableNextID(Transaction.getConnection(), TABLE_NAME);
            stmt.setLong(index++, id);
            po.setID(id);
        }

        stmt.setLong(index++, wugs.getWebUser().getID());
        stmt.setString(index++, wugs.getPage());
        stmt.setString(index++, wugs.getValue());
        
        if (!createOperation) 
        {
        	stmt.setLong(index++, wugs.getID());
        }
        
        int rows = stmt.executeUpdate();
        // An update that changes no row means the ID was not found, and this is reported the same
        // way as a missing row in loadInfo.
        if (!createOperation && rows == 0) 
        {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        
        return id;
    }
}
