/*
 * Maps ContractComponentPayment objects to CONTRACTCOMPONENTPAYMENT rows keyed by CONTRACT_ID,
 * with the payment terms held as a nullable PAYMENTTERMS_ID reference. The constructor places the
 * fixed SQL texts into the inherited PersistenceDelegate fields; getCollection composes its own
 * filtered select, and loadInfo fills one object from the single-row select. Each read turns a
 * NULL PAYMENTTERMS_ID into null terms and any other value into a new PaymentTerms built from that
 * ID, and each write reverses this. Both create and store share createOrStore, which also stamps
 * the acting user and the current time.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractComponentPayment;
import obvatia.bl.customer.PaymentTerms;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractComponentPayment extends PersistenceDelegate<ContractComponentPayment> implements IPDContractComponentPayment {

	/**
	 * Fills the five inherited statement fields once per instance, each from one of the static
	 * builders below.
	 */
	public PDContractComponentPayment () {
		CREATE = getSQLInsert ();
		STORE = getSQLUpdate ();
		REMOVE = getSQLDelete ();
		LOAD = getSQLSelectOneRecord ();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo ();
	}

	@Override
	public ArrayList<ContractComponentPayment> getCollection (SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractComponentPayment> al = null;
		try {
			String sqlStatement = getSQLSelectAll ();
			String sqlWhere = getSQLWhere (sc);
			// The base select ends in "where 0=0", so a criteria clause is always joined with "
			// AND "; variables are bound only when such a clause exists.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat (new StringBuilder (" AND ").append (sqlWhere).toString ());
			}
			stmt = con.prepareStatement (sqlStatement);
			if (sqlWhere != null) doBindVariables (stmt , sc);
			rs = stmt.executeQuery ();
			// The fetch size is only an initial capacity; if it is 0 the list still grows as rows
			// arrive.
			al = new ArrayList<ContractComponentPayment> (rs.getFetchSize ());
			while (rs.next ()) {
				int index = 1;
				// Column 1 is the contract ID, given to the constructor; index then points at
				// PAYMENTTERMS_ID.
				ContractComponentPayment contractcomponentpayment = new ContractComponentPayment(rs.getLong(index++));
				final long paymentTermsId = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull tells a missing reference from an ID
				// of 0; without it a NULL would become a PaymentTerms with ID 0.
				if (rs.wasNull()) 
					contractcomponentpayment.setPaymentTerms(null);
				else
					contractcomponentpayment.setPaymentTerms(new PaymentTerms(paymentTermsId));
				contractcomponentpayment.setFinanceChargeDays(rs.getInt(index++));
				contractcomponentpayment.setPutFinanceChargeOn(rs.getInt(index++));
				contractcomponentpayment.setSystemUserID (rs.getLong (index++));
				contractcomponentpayment.setTimestamp(rs.getTimestamp(index++));
				al.add (contractcomponentpayment);
			}
		}
		catch (Exception e) {
			// Any failure in building, binding or reading the query is passed to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle (e);
		}
		finally {
			try {
				// Only the result set and statement are handed to close; the connection from
				// Transaction is not closed here.
				DbUtils.close (rs , stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle (e);			
			}
		}
		return al;
	}
	

	@Override
	public void loadInfo (PreparedStatement stmt , ContractComponentPayment contractComponentPayment) throws Exception {
		ResultSet rs = null;
		try {
			// The single-row select has one placeholder, the contract ID.
			stmt.setLong (1, contractComponentPayment.getID());
			rs = stmt.executeQuery ();
			// No matching row is reported as an SQLException with NO_DATA_FOUND as its vendor
			// code.
			if (!rs.next()) {
				throw new SQLException ("" , "" , ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int index = 1;
			// Column 1 is read back into the ID, so index starts at 1 here and the later columns
			// line up with those in getCollection.
			contractComponentPayment.setID(rs.getLong(index++));
			final long paymentTermsId = rs.getLong(index++);
			// wasNull must be checked right after reading PAYMENTTERMS_ID, because getLong gives 0
			// for NULL.
			if (rs.wasNull())
				contractComponentPayment.setPaymentTerms(null);
			else	
				contractComponentPayment.setPaymentTerms(new PaymentTerms(paymentTermsId));
			contractComponentPayment.setFinanceChargeDays(rs.getInt(index++));
			contractComponentPayment.setPutFinanceChargeOn(rs.getInt(index++));
			contractComponentPayment.setSystemUserID (rs.getLong (index++));
			contractComponentPayment.setTimestamp(rs.getTimestamp(index++));
		}
		finally {
			DbUtils.close (rs);
		}
	}
	
	
	/**
	 * Nothing beyond the row's own columns is loaded; the body is empty.
	 */
	@Override
	public void loadDetails (ContractComponentPayment contractComponentPayment) throws ServerArchipelException {
	}

	/**
	 * Takes a PersistentObject and casts it, so any other type fails with ClassCastException.
	 * Binding follows the statement's column order: on create the ID is at 1 and PAYMENTTERMS_ID
	 * through TIMESTAMP at 2 to 6; on store PAYMENTTERMS_ID through TIMESTAMP take 1 to 5 and the
	 * ID binds at 6 for the where clause.
	 */
	public long createOrStore (PreparedStatement stmt , PersistentObject po , long sysUserID , boolean createOperation) throws Exception {
		int index = 1;
		ContractComponentPayment contractComponentPayment = (ContractComponentPayment)po;
        
		if (createOperation) stmt.setLong (index++ , contractComponentPayment.getID());
		// Null terms are bound as SQL NULL of type NUMERIC, so getID is never called on a null
		// reference.
		if (contractComponentPayment.getPaymentTerms() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, contractComponentPayment.getPaymentTerms().getID());
		stmt.setInt(index++, contractComponentPayment.getFinanceChargeDays());
		stmt.setInt(index++, contractComponentPayment.getPutFinanceChargeOn());
		stmt.setLong (index++ , sysUserID);
		// The write time comes from the server clock at bind time, not from the object's own
		// timestamp.
		stmt.setTimestamp (index++ , new Timestamp (System.currentTimeMillis ()));
		if (!createOperation) stmt.setLong (index++ , contractComponentPayment.getID());
		int rows = stmt.executeUpdate ();	
		// Only an update is checked: zero affected rows means there is no record with this ID,
		// reported as NO_DATA_FOUND.
		if (!createOperation && rows == 0) { 
			throw new SQLException ("" , "" , ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return contractComponentPayment.getID();
	}
	
	@Override
	public long create (PreparedStatement stmt , ContractComponentPayment contractComponentPayment , long sysUserID) throws Exception {
		return createOrStore (stmt , contractComponentPayment , sysUserID , true);
	}
	
	@Override
	public void store (PreparedStatement stmt , ContractComponentPayment contractComponentPayment , long sysUserID) throws Exception {
		createOrStore (stmt , contractComponentPayment , sysUserID , false);
	}

	private static String getSQLSelectAll () {
		return " select CONTRACT_ID, PAYMENTTERMS_ID, FINANCECHARGEDAYS, PUTFINANCECHARGEON, SYSTEMUSER_ID, TIMESTAMP  from CONTRACTCOMPONENTPAYMENT  where 0=0";
	}

	private static String getSQLSelectOneRecord () {
		return " select CONTRACT_ID, PAYMENTTERMS_ID, FINANCECHARGEDAYS, PUTFINANCECHARGEON, SYSTEMUSER_ID, TIMESTAMP " 
				+ " \tfrom CONTRACTCOMPONENTPAYMENT  "
				+ " where CONTRACT_ID = ? ";
	}

	private static String getSQLInsert () {
		// getParams receives 6, matching the six listed columns and the six values bound on
		// create.
		return new StringBuilder (" insert into " + "CONTRACTCOMPONENTPAYMENT" + "  ("
+ "CONTRACT_ID, PAYMENTTERMS_ID, FINANCECHARGEDAYS, PUTFINANCECHARGEON, SYSTEMUSER_ID, TIMESTAMP" + " )  values ( ").append (getParams (6)).append (" )").toString ();
	}

	private static String getSQLUpdate () {
		return " update " + "CONTRACTCOMPONENTPAYMENT" + "  set "
			+ " PAYMENTTERMS_ID = ?, FINANCECHARGEDAYS = ?, PUTFINANCECHARGEON = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
			+ "  where CONTRACT_ID = ? "; 
	}
	
	private static String getSQLDelete () {
		return " delete from " + "CONTRACTCOMPONENTPAYMENT" + " where CONTRACT_ID = ? "; 
	}

	private static String getLockAndGetUpdateInfo () {
		// Locks the row with FOR UPDATE within the current transaction and returns the user and
		// time columns that createOrStore stamps.
		return " select SYSTEMUSER_ID, TIMESTAMP from " + "CONTRACTCOMPONENTPAYMENT" + " where CONTRACT_ID = ? for update ";
	}

}
