/*
 * Abstract persistence delegate for MyUniformAssistantImage records. Subclasses supply the SQL,
 * and this class binds parameters and maps result rows, while the image bytes go through a
 * BlobPDHelper instead of the row statements. The constructor copies the update and single-record
 * queries into STORE and LOAD, so subclasses' getters run before their own fields are initialised.
 * store updates the row first, then picks blob create or overwrite from the updated row count.
 */
package obvatia.dal;

import obvatia.bl.MyUniformAssistantImage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * PersistenceDelegate for MyUniformAssistantImage
 */
public abstract class PDMyUniformAssistantImage extends PersistenceDelegate<MyUniformAssistantImage> implements  IPDMyUniformAssistantImage
{
	protected final BlobPDHelper blobHelper;

	protected abstract String getSQLSelectAll();
	protected abstract String  getSQLSelectOneRecord();
	protected abstract String getSQLUpdate();

	public PDMyUniformAssistantImage()
	{
		STORE = getSQLUpdate();
		LOAD = getSQLSelectOneRecord();
		blobHelper = new BlobPDHelper();
	}

	@Override
	public ArrayList<MyUniformAssistantImage> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MyUniformAssistantImage> al = null;

		try
		{
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if ( sqlWhere != null )
			{
				// The fragment is joined with AND, so getSQLSelectAll must return a query that
				// already has a WHERE clause.
				sqlStatement += " AND " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement);
			if ( sqlWhere != null )
			{
				// Bind only when a fragment was appended, so the placeholders and the bound values
				// stay in step.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity; the list still grows as rows are read.
			al = new ArrayList<MyUniformAssistantImage>(rs.getFetchSize());

			while ( rs.next() )
			{
				int index = 1;
				long id = rs.getLong(index++);
				MyUniformAssistantImage muaImage = new MyUniformAssistantImage(id);
				// Columns are read by position (id, system user ID, timestamp), so the select list
				// must keep that order.
				muaImage.setSystemUserID(rs.getLong(index++));
				muaImage.setTimestamp(rs.getTimestamp(index++));
				al.add(muaImage);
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
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MyUniformAssistantImage obj) throws SQLException
	{
		ResultSet rs = null;
		try
		{
			int index = 1;
			stmt.setLong(index++, obj.getID());
			rs = stmt.executeQuery();
			if ( rs.next() == false )
			{
				// A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Binding the ID left index at 2, so columns 2 and 3 are read and column 1 of the
			// query is skipped.
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(MyUniformAssistantImage obj) throws ServerArchipelException
	{
		byte[] buffer = blobHelper.loadInfo(obj.getID());
		if ( buffer != null )
		{
			obj.setImage(buffer);
		}
	}

	@Override
	public long create(PreparedStatement stmt, MyUniformAssistantImage obj, long sysUserID) throws Exception
	{
		// nothing is created here
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, MyUniformAssistantImage obj, long sysUserID) throws Exception
	{
		long objId = obj.getID();
		int index = 1;
		// Parameters are bound in order: user ID, current time, object ID, matching the update's
		// placeholders.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, objId);
		int rows = stmt.executeUpdate();
		// Zero updated rows means no record exists for this ID, so the blob is created; otherwise
		// the existing blob is overwritten.
		if ( rows == 0 )
		{
			blobHelper.createBlob(obj.getID(), obj.getData(), sysUserID);
		}
		else
		{
			blobHelper.storeBlob(obj.getID(), obj.getData());
		}
	}

	@Override
	public InternalImage getImage(long objID) throws ServerArchipelException
	{
		InternalImage image = new InternalImage();
		byte[] buffer = blobHelper.loadInfo(objID);
		// A null buffer leaves the returned image empty instead of raising an error.
		if ( buffer != null )
		{
			image.setImage(buffer);
		}
		return image;
	}
}
