/*
 * Keeps the links between one user-defined report and its user groups in USRGRPPERUSERDEFINEDRPT,
 * with the report ID acting as the parent ID. The constructor hands insert, update and delete SQL
 * to the PDPOChild base; the base then passes prepared statements to create, store and remove,
 * which bind parameters in the column order of those strings. Each row is keyed by the report ID
 * and the group ID, so no generated ID is produced. loadAll rebuilds every group linked to one
 * report.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupPerUserDefinedRpt;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/*
 * Description: User Group to User Defined Report Table Management
 */

@Repository
public final class PDUserGroupPerUserDefinedRpt extends PDPOChild<UserGroupPerUserDefinedRpt> implements IPDUserGroupPerUserDefinedRpt
{

	/**
	 * UserGroupPerUserDefinedRpt Constructor
	 */
	public PDUserGroupPerUserDefinedRpt()
	{
		// Parameter order matters. Insert expects the report ID then the group ID, while update
		// and delete bind the report ID first in their where clauses.
		super ( "insert into USRGRPPERUSERDEFINEDRPT (userdefinedrpt_id, usergroup_id, systemuser_id, timestamp) values (?, ?, ?, ?) ", "update USRGRPPERUSERDEFINEDRPT set systemuser_id = ?, timestamp = ? where userdefinedrpt_id = ? and usergroup_id = ? ", "delete from USRGRPPERUSERDEFINEDRPT where USERDEFINEDRPT_ID=? and USERGROUP_ID=? " );
		// Deletes every group link of one report, matching on the report ID alone.
		REMOVE_ALL = "delete from USRGRPPERUSERDEFINEDRPT where userdefinedrpt_id = ? ";
	}

	@Override
	public ArrayList loadAll ( long parentID ) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		try
		{
			stmtLoadAll = con.prepareStatement ( getLoadAllStatement() );
			stmtLoadAll.setLong ( 1, parentID );
			rs = stmtLoadAll.executeQuery();
			ArrayList list = null;
			ArrayList objectList = new ArrayList();

			while ( rs.next() )
			{
				// The object's ID comes from column 2 (usergroup_id). Column 1 is only the report
				// ID that the query filtered on.
				UserGroupPerUserDefinedRpt group = new UserGroupPerUserDefinedRpt ( rs.getLong ( 2 ) );
				genericLoadInfo ( group, UserGroup.class );

				group.setSystemUserID ( rs.getLong ( 3 ) );

				group.setTimestamp ( rs.getTimestamp ( 4 ) );

				objectList.add ( group );

			}
			list = objectList;
			return list;
		}
		catch ( SQLException sqle )
		{
			// If the handler returns instead of throwing, the caller gets null rather than an
			// empty list.
			ExceptionHandlerServer.handle ( sqle );
			return null;
		}
		finally
		{
			try
			{
				DbUtils.close ( rs );
				if ( stmtLoadAll != null )
				{
					stmtLoadAll.close();
				}
			}
			catch ( SQLException sqle )
			{
				ExceptionHandlerServer.handle ( sqle );
			}
		}
	}

	/**
	 * Description: returns the prepared statement for the load all method
	 *
	 * @return the prepared statement for the load all method
	 */
	private String getLoadAllStatement()
	{

		return "select usrgrpperuserdefinedrpt.userdefinedrpt_id, usrgrpperuserdefinedrpt.usergroup_id, usrgrpperuserdefinedrpt.systemuser_id, usrgrpperuserdefinedrpt.timestamp  from usrgrpperuserdefinedrpt where usrgrpperuserdefinedrpt.userdefinedrpt_id=?";
	}

	/**
	 * Binds in the insert's column order: parentID fills userdefinedrpt_id and the group's ID
	 * fills usergroup_id. The timestamp is always the current time.
	 */
	@Override
	protected long create ( PreparedStatement stmt, long parentID, UserGroupPerUserDefinedRpt po, long sysUserID ) throws SQLException
	{

		UserGroupPerUserDefinedRpt group = po;
		Timestamp sysDate = new Timestamp ( System.currentTimeMillis() );
		int index = 1;

		stmt.setLong ( index++, parentID );

		stmt.setLong ( index++, group.getID() );

		stmt.setLong ( index++, sysUserID );

		stmt.setTimestamp ( index++, sysDate );

		stmt.execute();

		// The row has no generated key, so -1 is returned in place of an ID.
		return -1L;
	}

	/**
	 * Binds the two set columns first and then the two key columns of the where clause, report ID
	 * before group ID.
	 */
	@Override
	protected void store ( PreparedStatement stmt, long parentID, UserGroupPerUserDefinedRpt po, long sysUserID ) throws SQLException
	{
		int index = 1;
		UserGroupPerUserDefinedRpt group = po;

		stmt.setLong ( index++, sysUserID );
		stmt.setTimestamp ( index++, new Timestamp ( System.currentTimeMillis() ) );
		stmt.setLong ( index++, parentID );
		stmt.setLong ( index++, group.getID() );

		int rows = stmt.executeUpdate();
		// Zero updated rows means no link exists for this report and group pair, and this is
		// reported as NO_DATA_FOUND.
		if ( rows == 0 )
		{
			throw new SQLException ( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
		}

		return;
	}

	/**
	 * Deletes one link, binding the report ID to parameter 1 and the group ID to parameter 2. It
	 * does not commit.
	 */
	@Override
	public void removeUserGroupPerUserDefinedRpt ( long parentID, long userGroupID ) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement ( REMOVE );
			stmt.setLong ( 1, parentID );
			stmt.setLong ( 2, userGroupID );
			stmt.execute();
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle ( e );
		}
		finally
		{
			try
			{
				DbUtils.close ( stmt );
			}
			catch ( Exception e )
			{
				ExceptionHandlerServer.handle ( e );
			}
		}
	}

	@Override
	protected String getErrorMessage ( PersistentObject po )
	{
		// The message names the group by its group name, not by its ID.
		UserGroupPerUserDefinedRpt group = ( UserGroupPerUserDefinedRpt ) po;

		return new StringBuilder().append ( "User Group Name " ).append ( group.getGroupName() ).toString();

	}

	/**
	 * Description: returns no parent ID; always -1
	 *
	 * @param po
	 *            an abstract persistent object
	 *
	 * @return -1
	 */
	@Override
	protected long getParentID ( PersistentObject po )
	{
		UserGroupPerUserDefinedRpt group = ( UserGroupPerUserDefinedRpt ) po;
	
		return -1L;
	}

	/**
	 * Description: deletes the record associated with the given user defined
	 * rpt ID and user group ID
	 *
	 * @param stmt
	 *            the prepared statement to use
	 * @param parentID
	 *            the user defined rpt ID
	 * @param po
	 *            the persistent object, that contains the user group ID
	 *
	 * @exception SQLException
	 */
	@Override
	protected void remove ( PreparedStatement stmt, long parentID, UserGroupPerUserDefinedRpt po ) throws SQLException
	{

		UserGroupPerUserDefinedRpt group = po;

		stmt.setLong ( 1, parentID );
		stmt.setLong ( 2, group.getID() );
		stmt.execute();

	}
}
