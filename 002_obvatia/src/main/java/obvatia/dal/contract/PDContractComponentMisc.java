/*
 * Maps ContractComponentMisc objects to rows of the CONTRACTCOMPONENTMISC table, one row per
 * CONTRACT_ID. The constructor puts the fixed insert, update, delete, single-row select and lock
 * statements into the inherited PersistenceDelegate fields, while getCollection builds its own
 * filtered query. Reads and writes share one column order: CONTRACT_ID, CUSTOMERRELATED, the two
 * flags held as "Y" or "N", SYSTEMUSER_ID, TIMESTAMP and AUTOSOILPERCENTAGE. Both create and store
 * go through createOrStore, which stamps the acting user and the current time on every write.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentMisc;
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
public final class PDContractComponentMisc extends PersistenceDelegate<ContractComponentMisc> implements IPDContractComponentMisc {

	/**
	 * Fills the five inherited statement fields once per instance, each from one of the static
	 * builders below.
	 */
	public PDContractComponentMisc () {
		CREATE = getSQLInsert ();
		STORE = getSQLUpdate ();
		REMOVE = getSQLDelete ();
		LOAD = getSQLSelectOneRecord ();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo ();
	}

	@Override
	public ArrayList<ContractComponentMisc> getCollection (SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractComponentMisc> al = null;
		try {
			String sqlStatement = getSQLSelectAll ();
			// The select ends in "where 0=0", so a criteria clause can always be joined with " AND
			// "; a clause X gives "... where 0=0 AND X". Variables are bound only when a clause
			// was added.
			String sqlWhere = getSQLWhere (sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat (new StringBuilder (" AND ").append (sqlWhere).toString ());
			}
			stmt = con.prepareStatement (sqlStatement);
			if (sqlWhere != null) doBindVariables (stmt , sc);
			rs = stmt.executeQuery ();
			// The fetch size is only a starting capacity; it may be 0, and the list still grows as
			// rows are added.
			al = new ArrayList<ContractComponentMisc> (rs.getFetchSize ());
			while (rs.next ()) {
				// Column 1 is the contract ID, passed to the constructor; index is stepped past it
				// so the setters below read columns 2 to 7.
				int index = 1;
				final long id = rs.getLong(1);
				index++;
				ContractComponentMisc contractcomponentmisc = new ContractComponentMisc(id);
				contractcomponentmisc.setCustomerRelated(rs.getInt(index++));
				// Any value other than "Y", including SQL NULL, reads as false.
				contractcomponentmisc.setSoilCount("Y".equals(rs.getString(index++)));
				contractcomponentmisc.setInternetOrdering("Y".equals(rs.getString(index++)));
				contractcomponentmisc.setSystemUserID (rs.getLong (index++));
				contractcomponentmisc.setTimestamp(rs.getTimestamp(index++));
				contractcomponentmisc.setAutoSoilPercentage(rs.getDouble(index++));
				al.add (contractcomponentmisc);
			}
		}
		catch (Exception e) {
			// Any failure in building, binding or reading the query is passed to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle (e);
		}
		finally {
			try {
				// The result set is closed before its statement; the connection belongs to
				// Transaction and is left open.
				if (rs !=null) rs.close ();
				if (stmt !=null) stmt.close ();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle (e);			
			}
		}
		return al;
	}
	

	@Override
	public void loadInfo (PreparedStatement stmt , ContractComponentMisc contractcomponentmisc) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong (index++, contractcomponentmisc.getID());
			rs = stmt.executeQuery ();
			// An empty result means there is no row for this ID and is reported as an SQLException
			// carrying NO_DATA_FOUND as its vendor code.
			if (!rs.next()) {
				throw new SQLException ("" , "" , ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 only repeats the bound ID, so reading starts at column 2.
			index = 2;
			contractcomponentmisc.setCustomerRelated(rs.getInt(index++));
			contractcomponentmisc.setSoilCount("Y".equals(rs.getString(index++)));
			contractcomponentmisc.setInternetOrdering("Y".equals(rs.getString(index++)));
			contractcomponentmisc.setSystemUserID (rs.getLong (index++));
			contractcomponentmisc.setTimestamp(rs.getTimestamp(index++));
			contractcomponentmisc.setAutoSoilPercentage(rs.getDouble(index++));
		}
		finally {
			if (rs !=null) rs.close ();
		}
	}
	
	
	/**
	 * Nothing beyond the row's own columns is loaded; the body is empty.
	 */
	@Override
	public void loadDetails (ContractComponentMisc contractcomponentmisc) throws ServerArchipelException {
	}

	/**
	 * Binds parameters in the order the insert or update text expects: on create the ID comes
	 * first (ID at 1, AUTOSOILPERCENTAGE at 7); on store the six value columns take 1 to 6 and the
	 * ID binds last, at 7, for the where clause. The TIMESTAMP written is always the current time
	 * and SYSTEMUSER_ID is the sysUserID argument, not values taken from the object. An update
	 * that touches no row throws NO_DATA_FOUND; the insert's row count is not checked.
	 */
	public long createOrStore (PreparedStatement stmt , ContractComponentMisc contractcomponentmisc , long sysUserID , boolean createOperation) throws Exception {
		int index = 1;
		if (createOperation) stmt.setLong (index++ , contractcomponentmisc.getID());
		stmt.setInt(index++, contractcomponentmisc.getCustomerRelated());
		stmt.setString(index++, contractcomponentmisc.isSoilCount() ? "Y" : "N");
		stmt.setString(index++, contractcomponentmisc.isInternetOrdering() ? "Y" : "N");
		stmt.setLong (index++ , sysUserID);
		stmt.setTimestamp (index++ , new Timestamp (System.currentTimeMillis ()));
		stmt.setDouble(index++,contractcomponentmisc.getAutoSoilPercentage());
		if (!createOperation) stmt.setLong (index++ , contractcomponentmisc.getID());
		int rows = stmt.executeUpdate ();	
		if (!createOperation && rows == 0) { 
			throw new SQLException ("" , "" , ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return contractcomponentmisc.getID();
	}
	
	@Override
	public long create (PreparedStatement stmt , ContractComponentMisc contractcomponentmisc , long sysUserID) throws Exception {
		return createOrStore (stmt , contractcomponentmisc , sysUserID , true);
	}
	
	@Override
	public void store (PreparedStatement stmt , ContractComponentMisc contractcomponentmisc , long sysUserID) throws Exception {
		createOrStore (stmt , contractcomponentmisc , sysUserID , false);
	}

	private static String getSQLSelectAll () {
		return " select CONTRACT_ID, CUSTOMERRELATED, SOILCOUNT, INTERNETORDERING, SYSTEMUSER_ID, TIMESTAMP, AUTOSOILPERCENTAGE  from CONTRACTCOMPONENTMISC  where 0=0";
	}

	private static String getSQLSelectOneRecord () {
		return " select CONTRACT_ID, CUSTOMERRELATED, SOILCOUNT, INTERNETORDERING, SYSTEMUSER_ID, TIMESTAMP, AUTOSOILPERCENTAGE  from CONTRACTCOMPONENTMISC  where CONTRACT_ID = ? ";
	}

	private static String getSQLInsert () {
		// The column list and placeholder count must stay in step with createOrStore's binding
		// order; getParams is given 7, the number of listed columns.
		return new StringBuilder (" insert into " + "CONTRACTCOMPONENTMISC" + "  ("
+ "CONTRACT_ID, CUSTOMERRELATED, SOILCOUNT, INTERNETORDERING, SYSTEMUSER_ID, TIMESTAMP, AUTOSOILPERCENTAGE" + " )  values ( ").append (getParams (7)).append (" )").toString ();
	}

	private static String getSQLUpdate () {
		return " update " + "CONTRACTCOMPONENTMISC" + "  set "
			+ " CUSTOMERRELATED = ?, SOILCOUNT = ?, INTERNETORDERING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, AUTOSOILPERCENTAGE = ?"
			+ "  where CONTRACT_ID = ? "; 
	}
	
	private static String getSQLDelete () {
		return " delete from " + "CONTRACTCOMPONENTMISC" + " where CONTRACT_ID = ? "; 
	}

	private static String getLockAndGetUpdateInfo () {
		// Locks the row with FOR UPDATE within the current transaction and returns the user and
		// time columns that createOrStore stamps.
		return " select SYSTEMUSER_ID, TIMESTAMP from " + "CONTRACTCOMPONENTMISC" + " where CONTRACT_ID = ? for update ";
	}

}
