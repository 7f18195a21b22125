package obvatia.dal.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupDialogAccess;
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

/**
 * Description: A usergroupdialogaccess is a application dialog access right to
 * the users that belongs to a usergroup.
 */

@Repository
public final class PDUserGroupDialogAccess extends PDPOChild<UserGroupDialogAccess> implements IPDUserGroupDialogAccess
{
	/**
	 * Single-row select keyed on both USERGROUP_ID and DIALOG_ID; loadInfo binds the two keys in
	 * that order and reads the attributes from column 3 onward.
	 */
	private static final String LOAD = getSQLSelectOneRecord();

	/**
	 * Constructor PDUserGroupDialogAccess
	 */
	public PDUserGroupDialogAccess()
	{
		// The three statements go to the parent class; store binds the update's parameters as six
		// SET values first and then the two WHERE keys.
		super ( getSQLInsert(), getSQLUpdate(), getSQLDelete() );
	}

	/**
	 * 
	 * @param parentID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList loadAll ( long parentID ) throws ServerArchipelException
	{
		// Plain load without creating rows for dialogs that have no access record yet.
		return loadAll ( parentID, false );
	}

	/**
	 * 
	 * @param userGroupId
	 * @param addMissingDialogs
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<UserGroupDialogAccess> loadAll ( long userGroupId, boolean addMissingDialogs )
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<UserGroupDialogAccess> al = null;
		try
		{
			String sqlStatement = " select u.USERGROUP_ID, u.DIALOG_ID, u.PROFILE, u.BUTTONADD, u.BUTTONMODIFY, u.BUTTONDELETE, u.SYSTEMUSER_ID,"
					+ " u.TIMESTAMP \n" + "        , d.code\n" + " from USERGROUPDIALOGACCESS u, dialogs d \n"
					+ " where u.dialog_id = d.dialog_id \n" + "      AND USERGROUP_ID = ? ";

			stmtLoadAll = con.prepareStatement ( sqlStatement );
			stmtLoadAll.setLong ( 1, userGroupId );
			UserGroupDialogAccess usergroupdialogaccess = null;
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<>();

			while ( rs.next() )
			{
				usergroupdialogaccess = new UserGroupDialogAccess();
				// Rows read from the database are flagged 'X', the same flag a freshly created
				// missing row ends up with.
				usergroupdialogaccess.setDbFlag ( 'X' );
				int index = 1;
				// Column order must match the select list: 1 group, 2 dialog, 3 to 6 profile and
				// buttons, 7 system user, 8 timestamp, 9 dialog code.
				usergroupdialogaccess.setUserGroup ( new UserGroup ( rs.getLong ( index++ ) ) );
				usergroupdialogaccess.setDialog ( new Dialogs ( rs.getLong ( index++ ) ) );
				usergroupdialogaccess.setProfile ( rs.getInt ( index++ ) );
				usergroupdialogaccess.setButtonAdd ( rs.getInt ( index++ ) );
				usergroupdialogaccess.setButtonModify ( rs.getInt ( index++ ) );
				usergroupdialogaccess.setButtonDelete ( rs.getInt ( index++ ) );
				usergroupdialogaccess.setSystemUserID ( rs.getLong ( index++ ) );
				usergroupdialogaccess.setTimestamp ( rs.getTimestamp ( index++ ) );
				usergroupdialogaccess.getDialog().setCode ( rs.getString ( index++ ) );
				al.add ( usergroupdialogaccess );
			}
			if ( addMissingDialogs )
			{
				String[] allDialogCodes = UserGroupDialogAccess.DIALOGS_IMPLEMENTED;
				if ( allDialogCodes != null && allDialogCodes.length > 0 )
				{
					// A temporary group holding the loaded list, so the existing lookup by dialog
					// code can find which codes are already present.
					UserGroup dummy = new UserGroup ( userGroupId );
					dummy.setAllUserGroupDialogAccess ( al );
					UserGroupDialogAccess ugda = null;
					String dialogCode = null;
					ArrayList<UserGroupDialogAccess> missingUgda = new ArrayList<>();
					for ( int i = 0 ; i < allDialogCodes.length ; i++ )
					{
						dialogCode = allDialogCodes[i];
						ugda = dummy.getUserGroupDialogAccessForDialogCode ( dialogCode );
						if ( ugda == null )
						{
							// This inserts and commits at once, so a call that is meant only to
							// read writes to the database and ends the current transaction.
							ugda = createMissingUserGroupDialogAccess ( userGroupId, dialogCode );
							ugda.setDbFlag ( 'X' );
							missingUgda.add ( ugda );
						}
					}
					if ( missingUgda.size() > 0 )
					{
						// Missing entries are appended after the loaded rows, in the order of
						// DIALOGS_IMPLEMENTED.
						al.addAll ( missingUgda );
					}
				}
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle ( e );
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
			catch ( Exception e )
			{
				ExceptionHandlerServer.handle ( e );
			}
		}
		return al;
	}

	/**
	 * 
	 * @param userGroupId
	 * @param dialogCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public UserGroupDialogAccess createMissingUserGroupDialogAccess ( long userGroupId, String dialogCode )
			throws ServerArchipelException
	{
		UserGroupDialogAccess ugda = null;
		try
		{
			long dialogId = HelperService.getIDByCode ( "DIALOGS", "CODE", "DIALOG_ID", dialogCode );
			ugda = new UserGroupDialogAccess();
			ugda.setUserGroup ( new UserGroup ( userGroupId ) );
			ugda.setDialog ( new Dialogs ( dialogId ) );
			ugda.getDialog().setCode ( dialogCode );
			// 'I' marks the object for insert during create, then it is switched to 'X' so the
			// caller treats it as stored.
			ugda.setDbFlag ( 'I' );
			create ( ugda );
			ugda.setDbFlag ( 'X' );
			Transaction.commit();
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle ( e );
		}
		return ugda;
	}

	/**
	 * 
	 * @param po
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadInfo ( UserGroupDialogAccess po ) throws ServerArchipelException
	{

		int index = 1;
		UserGroupDialogAccess usergroupdialogaccess = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement ( LOAD );

			// Set Query Parameters
			stmt.setLong ( index++, usergroupdialogaccess.getUserGroup().getID() );
			stmt.setLong ( index++, usergroupdialogaccess.getDialog().getID() );
			rs = stmt.executeQuery();
			if ( rs.next() )
			{

				// load Attributes; index continues at 3, past the two key columns

				usergroupdialogaccess.setProfile ( rs.getInt ( index++ ) );
				usergroupdialogaccess.setButtonAdd ( rs.getInt ( index++ ) );
				usergroupdialogaccess.setButtonModify ( rs.getInt ( index++ ) );
				usergroupdialogaccess.setButtonDelete ( rs.getInt ( index++ ) );
				usergroupdialogaccess.setSystemUserID ( rs.getLong ( index++ ) );
				usergroupdialogaccess.setTimestamp ( rs.getTimestamp ( index++ ) );

			}
			else
			{
				// A missing row is reported as NO_DATA_FOUND through the same handler as any other
				// failure.
				throw new SQLException ( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle ( e );
		}
		finally
		{
			try
			{
				DbUtils.close ( rs, stmt );
			}
			catch ( Exception e )
			{
				ExceptionHandlerServer.handle ( e );
			}
		}
		return;

	}

	/**
	 * 
	 * @param stmt
	 * @param parentID
	 * @param po
	 * @param sysUserID
	 * @param createOperation
	 * @return
	 * @throws SQLException
	 */
	public long createOrStore ( PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID,
			boolean createOperation ) throws SQLException
	{
		long id = 0;
		UserGroupDialogAccess usergroupdialogaccess = ( UserGroupDialogAccess ) po;
		int index = 1;

		if ( createOperation )
		{
			stmt.setLong ( index++, parentID );
			stmt.setLong ( index++, usergroupdialogaccess.getDialog().getID() ); // insert
		}
		// set common attributes
		stmt.setInt ( index++, usergroupdialogaccess.getProfile() );
		stmt.setInt ( index++, usergroupdialogaccess.getButtonAdd() );
		stmt.setInt ( index++, usergroupdialogaccess.getButtonModify() );
		stmt.setInt ( index++, usergroupdialogaccess.getButtonDelete() );
		stmt.setLong ( index++, sysUserID );
		// The stored timestamp is the server time at the moment of writing, not the object's own
		// timestamp.
		stmt.setTimestamp ( index++, new Timestamp ( System.currentTimeMillis() ) );

		if ( !createOperation )
		{
			stmt.setLong ( index++, usergroupdialogaccess.getUserGroup().getID() ); // update
																					// where
			stmt.setLong ( index++, usergroupdialogaccess.getDialog().getID() ); // update
																					// where
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row is an error; an insert is not checked for its row count.
		if ( !createOperation )
		{
			if ( rows == 0 )
			{
				throw new SQLException ( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
			}
		}

		return id;
	}

	/**
	 * 
	 * @param stmt
	 * @param parentID
	 * @param po
	 * @param sysUserID
	 * @return
	 * @throws SQLException
	 */
	@Override
	public long create ( PreparedStatement stmt, long parentID, UserGroupDialogAccess po, long sysUserID )
			throws SQLException
	{
		return createOrStore ( stmt, parentID, po, sysUserID, true );
	}

	/**
	 * 
	 * @param stmt
	 * @param parentID
	 * @param po
	 * @param sysUserID
	 * @throws SQLException
	 */
	@Override
	public void store ( PreparedStatement stmt, long parentID, UserGroupDialogAccess po, long sysUserID )
			throws SQLException
	{
		createOrStore ( stmt, parentID, po, sysUserID, false );
	}

	/**
	 * Description: returns a long for the User Group ID
	 *
	 * @param po
	 *            an abstract persistent object
	 *
	 * @return a long for the User Group ID
	 */
	@Override
	public long getParentID ( PersistentObject po )
	{

		UserGroupDialogAccess usergroupdialogaccess = ( UserGroupDialogAccess ) po;

		return usergroupdialogaccess.getUserGroup().getID();
	}

	/**
	 * Description: returns a string for the User Group and Dialog
	 *
	 * @param po
	 *            an abstract persistent object
	 *
	 * @return a string for the User Group and Dialog
	 */
	@Override
	public String getErrorMessage ( PersistentObject po )
	{

		UserGroupDialogAccess usergroupdialogaccess = ( UserGroupDialogAccess ) po;

		return usergroupdialogaccess.toString();
	}

	/**
	 * Description: static method which returns SQL statement to select specific
	 * fields from UserGroupDialogAccess table.
	 *
	 * @return a String object, containing the SQL statement
	 */
	private static String getSQLSelectOneRecord()
	{
		return " select USERGROUP_ID, DIALOG_ID, PROFILE, BUTTONADD, BUTTONMODIFY, BUTTONDELETE, SYSTEMUSER_ID,"
				+ " TIMESTAMP  from USERGROUPDIALOGACCESS  where USERGROUP_ID = ? and DIALOG_ID = ? ";

	}

	/**
	 * Description: static method which returns SQL statement to insert a record
	 * into the UserGroupDialogAccess table.
	 *
	 * @return a String object, containing the SQL statement
	 */
	private static String getSQLInsert()
	{
		return new StringBuilder().append (
				" insert into USERGROUPDIALOGACCESS  (USERGROUP_ID, DIALOG_ID, PROFILE, BUTTONADD, BUTTONMODIFY,"
						+ " BUTTONDELETE, SYSTEMUSER_ID, TIMESTAMP )  values ( " )
				.append ( getParams ( 8 ) ).append ( " )" ).toString();

	}

	/**
	 * Description: static method which returns SQL statement to update a record
	 * in the UserGroupDialogAccess table.
	 *
	 * @return a String object, containing the SQL statement
	 */
	private static String getSQLUpdate()
	{
		return " update USERGROUPDIALOGACCESS  set  PROFILE = ?, BUTTONADD = ?, BUTTONMODIFY = ?, BUTTONDELETE = ?,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ?  where USERGROUP_ID = ? and DIALOG_ID = ? ";

	}

	/**
	 * Description: static method which returns SQL statement to delete a record
	 * from the UserGroupDialogAccess table.
	 *
	 * @return a String object, containing the SQL statement
	 */
	private static String getSQLDelete()
	{
		return " delete from USERGROUPDIALOGACCESS where USERGROUP_ID = ? and DIALOG_ID = ? ";

	}

}
