package obvatia.dal.applicationaccess;

import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * This SERVER class handles methods needed to deal with PFC
 * {@link obvatia.bl.applicationaccess.ContactWav}
 * 
 */
@Repository
public final class PDContactWav extends
		PersistenceDelegate<obvatia.bl.applicationaccess.ContactWav>
		implements obvatia.dal.applicationaccess.IPDContactWav {

	public PDContactWav() {
		// CREATE is never run as given, because create() closes the statement prepared from it and
		// prepares CREATE_ORACLE instead.
		CREATE = "dummy";
		STORE = "update contactwav set SYSTEMUSER_ID = ?, TIMESTAMP = ?  where contact_id = ? ";
		LOAD = "select contact_id, SYSTEMUSER_ID, TIMESTAMP from contactwav where contact_id = ? ";
		REMOVE = "delete from contactwav where contact_id =? ";
		// Create and Initialize the instance
		blobHelper = new BlobPDHelper(LOADBLOB, STOREBLOB);
		// Each helper owns one blob column, so the contact wav and the follow-up wav are read and
		// written by separate statements keyed on contact_id.
		blobHelper2 = new BlobPDHelper(LOADBLOB2, STOREBLOB2);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc)
			throws ServerArchipelException {
		throw new ServerArchipelException("Method not implemented !");
	}

	/**
	 * Loads ContactWav based on PK provided
	 * 
	 * @param stmt
	 *            The SQL statement to be used
	 * @param po
	 *            ContactWav with the PK specified
	 * @throws Exception
	 *             Any unexpected exception
	 */
	@Override
	public void loadInfo(PreparedStatement stmt,
			obvatia.bl.applicationaccess.ContactWav po) throws Exception {

		// Cast the po provided
		obvatia.bl.applicationaccess.ContactWav sound = po;
		

		// Set the search condition (PK)
		stmt.setLong(1, sound.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
					
			// A missing row is reported as NO_DATA_FOUND, and the blobs are left to loadDetails.
			if (!rs.next())
				throw new java.sql.SQLException("",
						"",
						ExceptionHandlerServer.NO_DATA_FOUND);

			sound.setSystemUserID(rs.getLong(2));
			sound.setTimestamp(rs.getTimestamp(3));
			}
		finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(obvatia.bl.applicationaccess.ContactWav obj)
			throws ServerArchipelException {

		// Cast obj to the implied type
		obvatia.bl.applicationaccess.ContactWav sound = obj;
		//============== LOAD BLOB==============
		byte[] buffer = blobHelper.loadInfo(sound.getID());
		sound.setContactWav(buffer);
		//============== LOAD BLOB==============
		byte[] buffer2 = blobHelper2.loadInfo(sound.getID());
		sound.setFollowUpWav(buffer2);
		
	}

	private final BlobPDHelper blobHelper;

	private static final String STOREBLOB = "update contactwav set contactwav = ? where contact_id = ? ";

	private static final String LOADBLOB = "select contactwav from contactwav where contact_id = ? ";

	private final BlobPDHelper blobHelper2;

	private static final String STOREBLOB2 = "update contactwav set followupwav = ? where contact_id = ? ";

	private static final String LOADBLOB2 = "select followupwav from contactwav where contact_id = ? ";

	/**
	 * The insert fills both blob columns with empty_blob() so that the row already holds the blobs
	 * when actionsAfterCreatePO writes them. getParams(3) gives the placeholders for contact_id,
	 * SYSTEMUSER_ID and TIMESTAMP.
	 */
	private final String CREATE_ORACLE = new StringBuilder()
			.append("insert into contactwav (contact_id,").append(
					" SYSTEMUSER_ID, TIMESTAMP,").append(" contactwav, followupwav ) values ( ")
			.append(getParams(3)).append(", empty_blob(), empty_blob() )")
			.toString();

	
	@Override
	public long create(PreparedStatement stmt, obvatia.bl.applicationaccess.ContactWav obj,
			long sysUserID) throws Exception {

		// Cast obj to the implied type
		obvatia.bl.applicationaccess.ContactWav sound = obj;

		// The statement passed in is closed and replaced, so after this call the caller's
		// statement must not be used again.
		try {
			stmt.close();
			stmt = Transaction.getConnection().prepareStatement(CREATE_ORACLE);
			// Set the variables to prepared statement
			stmt.setLong(1, sound.getID());
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

			// Execute the insert statement
			stmt.execute();

		} catch (Exception ex) {
			// Any failure is passed to the handler, so the returned id does not prove that the
			// insert succeeded.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// close any open resources
			DbUtils.close(stmt);
		}
		// The id is taken from the object, not generated here, so the caller must set it before
		// create.
		return sound.getID();
	}

	/**
	 * Stores the contact and follow-up wav blobs after the PO was created in
	 * the database.
	 * 
	 * @param obj
	 *            the PO that is being created
	 * @throws ServerArchipelException
	 *             thrown if the blobs could not be stored
	 */
	@Override
	protected void actionsAfterCreatePO(
			obvatia.bl.applicationaccess.ContactWav obj) throws ServerArchipelException {

		// Cast obj to the implied type
		obvatia.bl.applicationaccess.ContactWav sound = obj;

		// The blobs are written only after the row exists, because the blob helpers update an
		// existing row.
		blobHelper.storeBlob(sound.getID(), sound.getContactWav());
		blobHelper2.storeBlob(sound.getID(), sound.getFollowUpWav());
	}

	/**
	 * Stores the contact and follow-up wav blobs after the PO was stored in
	 * the database.
	 * 
	 * @param obj
	 *            the PO that is being stored
	 * @throws ServerArchipelException
	 *             thrown if the blobs could not be stored
	 */
	@Override
	protected void actionsAfterStorePO(
			obvatia.bl.applicationaccess.ContactWav obj) throws ServerArchipelException {
		// Store rewrites both blobs in full on every call, just as create does.
		actionsAfterCreatePO(obj);
	}

	@Override
	public void store(PreparedStatement stmt, obvatia.bl.applicationaccess.ContactWav obj,
			long sysUserID) throws Exception {

		// Cast obj to the implied type
		obvatia.bl.applicationaccess.ContactWav sound = obj;

		try {
			// Prepare the update statement
			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, sound.getID());
			// Execute the update statement
			int rows = stmt.executeUpdate();
			// Check whether the object to update was found
			if (rows == 0) {
				throw new java.sql.SQLException(
						"", // Message
						"", // SQLState
						ExceptionHandlerServer.NO_DATA_FOUND); // errorCode
			}

		} catch (Exception ex) {

			ExceptionHandlerServer.handle(ex);

		} finally {
			// close any open resources
			DbUtils.close(stmt);
		}

	}
}
