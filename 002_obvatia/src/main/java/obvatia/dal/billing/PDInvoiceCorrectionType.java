/*
 * Maps invoice correction types between the INVOICECORRECTIONTYPE table and InvoiceCorrectionType
 * objects, together with their descriptions, which the description helper loads and stores by the
 * object's ID. The constructor gives the PDPOChild base its insert, update and delete SQL, and
 * create and store must bind parameters in exactly those column orders. Two flags are kept as
 * single letters: D or C for debit or credit, and Y or N for active. Every method takes its
 * connection from Transaction, so it works inside whatever transaction is current.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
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
import java.util.HashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceCorrectionType extends PDPOChild<InvoiceCorrectionType> implements IPDInvoiceCorrectionType {

	/**
	 * Reads and writes the descriptions of each correction type; it is bound to its table only
	 * once initialize has run.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDInvoiceCorrectionType( DescriptionObjectPDHelper pdDescriptionObject) {
    	// The insert takes the ID as its first parameter, while the update takes it last, in its
    	// where clause; create and store follow these two orders.
    	super( "insert into INVOICECORRECTIONTYPE (INVOICECORRECTIONTYPE_ID, CODE, FACTORYDESCRIPTION, DEBITCREDIT, " +
				"SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) " + 
				" values (?, ?, ?, ?, ?, ?, ? , ?)", 
                " update INVOICECORRECTIONTYPE set CODE = ?, FACTORYDESCRIPTION = ?, DEBITCREDIT = ?, " +
				"SEQUENCENUMBER = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
				" where INVOICECORRECTIONTYPE_ID = ? ", 
                "delete from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ? " );
        this.pdDescriptionObject = pdDescriptionObject;
    }
    
    @PostConstruct
    public void initialize() {
    	// Runs after injection, so the helper knows its description table before any load or store
    	// uses it.
    	pdDescriptionObject.initialize("INVOICECORRECTIONTYPE_DESC");
    }

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		InvoiceCorrectionType invCorrectionType;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if ( sqlWhere != null ) {
				sqlStatement += (" AND " + sqlWhere);
			}
			String sqlOrderBY = " order by SEQUENCENUMBER ";

			sqlStatement += sqlOrderBY;
			stmt = con.prepareStatement(sqlStatement);
			if ( sqlWhere != null ) { 
				doBindVariables(stmt, sc);
			}
		
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list grows to hold
			// however many rows come back.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);
				int index = 1; 
				invCorrectionType = new InvoiceCorrectionType(id);
				// column 1 (the ID) is already read
				index++;
				invCorrectionType.setCode(rs.getString(index++));
				invCorrectionType.setFactoryDescription(rs.getString(index++));
				// Only "D" means debit; "C", null or any other value becomes credit.
				invCorrectionType.setDebit("D".equals(rs.getString(index++)) ? true : false);
				invCorrectionType.setSequenceNumber(rs.getShort(index++));
				// Only "Y" counts as active, so null is read as inactive.
				invCorrectionType.setActive("Y".equals(rs.getString(index++)) ? true : false);
				invCorrectionType.setSystemUserID(rs.getLong(index++));
				invCorrectionType.setTimestamp(rs.getTimestamp(index++));
				// Issues one more description query for each row read.
				invCorrectionType.setAllDescriptions(pdDescriptionObject.loadDescriptions(invCorrectionType.getID()));
				al.add(invCorrectionType);
			}

		} // try end
		catch (java.lang.Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(InvoiceCorrectionType obj) throws ServerArchipelException {
		int index = 1;
		InvoiceCorrectionType invCorrectionType = obj;
		Connection con = Transaction.getConnection();
		getSysUserID();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(getSQLSelectOneRecord());
			stmt.setLong(index, invCorrectionType.getID());
			rs = stmt.executeQuery();

			boolean hasMore = rs.next();
			if (!hasMore) {
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID the object already holds, so reading starts at column 2.
			index = 2;
			invCorrectionType.setCode(rs.getString(index++));
			invCorrectionType.setFactoryDescription(rs.getString(index++));
			invCorrectionType.setDebit("D".equals(rs.getString(index++)) ? true : false);
			invCorrectionType.setSequenceNumber(rs.getShort(index++));
			invCorrectionType.setActive("Y".equals(rs.getString(index++)) ? true : false);
			invCorrectionType.setSystemUserID(rs.getLong(index++));
			invCorrectionType.setTimestamp(rs.getTimestamp(index++));
			invCorrectionType.setAllDescriptions(pdDescriptionObject.loadDescriptions(invCorrectionType.getID()));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public void loadDetails(InvoiceCorrectionType po) throws ServerArchipelException {
		InvoiceCorrectionType invCorrectionType = po;
		
	}
	
	@Override
	protected long create(PreparedStatement stmt, long parentID, InvoiceCorrectionType po, long sysUserID) throws SQLException {

		long id = 0;
		int index = 1;
		InvoiceCorrectionType invCorrectionType = po;

		try {
			id = getTableNextID(Transaction.getConnection(), "INVOICECORRECTIONTYPE");
		} catch (Exception ex) {
			throw new java.sql.SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
		}
		invCorrectionType.setID(id);
		stmt.setLong(index, invCorrectionType.getID());
		index++;	
		stmt.setString(index++, invCorrectionType.getCode());
		stmt.setString(index++, invCorrectionType.getFactoryDescription());
		stmt.setString(index++, invCorrectionType.isDebit()?"D":"C");
		stmt.setShort(index++, invCorrectionType.getSequenceNumber());
		stmt.setString(index++, invCorrectionType.isActive()?"Y":"N");
		stmt.setLong(index++, sysUserID);
		// The row timestamp comes from the server's clock at write time, not from the object.
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.execute();
		// Descriptions are written after the row is inserted, keyed by the new ID.
		pdDescriptionObject.storeDescriptions(invCorrectionType.getID(), sysUserID, invCorrectionType.getAllDescriptions());

		return id;
	}	

	@Override
	protected void store(PreparedStatement stmt, long parentID, InvoiceCorrectionType po, long sysUserID) throws SQLException {
		InvoiceCorrectionType invCorrectionType = po;
		int index = 1;
		stmt.setString(index++, invCorrectionType.getCode());
		stmt.setString(index++, invCorrectionType.getFactoryDescription());
		stmt.setString(index++, invCorrectionType.isDebit()?"D":"C");
		stmt.setShort(index++, invCorrectionType.getSequenceNumber());
		stmt.setString(index++, invCorrectionType.isActive()?"Y":"N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		// A zero update count means no row has this ID, and it is reported as NO_DATA_FOUND.
		if ( rows == 0 ) // no row is locked or found
				throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);	
		pdDescriptionObject.storeDescriptions(invCorrectionType.getID(), sysUserID, invCorrectionType.getAllDescriptions());
	}
	
	private static String getSQLSelectAll() {
        // The always-true 0=0 lets callers append extra conditions beginning with AND.
        return "select INVOICECORRECTIONTYPE_ID, CODE, FACTORYDESCRIPTION, DEBITCREDIT, " +
        "SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from INVOICECORRECTIONTYPE where 0=0";
    }
	
	private static String getSQLSelectOneRecord() {
		return "select INVOICECORRECTIONTYPE_ID, CODE, FACTORYDESCRIPTION, \n" + "\t\t\t" + 
		 " DEBITCREDIT, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from \n" + 
		 "\t\t\t INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
		// Reads the row's audit columns while locking it with FOR UPDATE until the transaction
		// ends.
		return "select SYSTEMUSER_ID, TIMESTAMP from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ? " + 
		"for update ";	
	}
	
	@Override
	public ArrayList loadAll(long parentID) {
		return null;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Correction types have no parent row, so every object gets parent ID 0.
		return 0L;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		InvoiceCorrectionType inv = (InvoiceCorrectionType)po;
		return new StringBuilder("InvoiceCorrectionType ").append(inv.toString()).toString();
	}

	@Override
	public void swapSequence(ArrayList invCorrectionTypes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int noOfRecords = invCorrectionTypes.size();
		int index = 1;
		long sysUserID = getSysUserID();
		
		try {
			String sqlStatement = "update INVOICECORRECTIONTYPE set CODE = ?, FACTORYDESCRIPTION = ?, DEBITCREDIT = ?, " +
			"SEQUENCENUMBER = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
			"  where INVOICECORRECTIONTYPE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			
			for (int i=0; i<noOfRecords; i++) {
				// Parameter positions restart at 1 for each row, because the statement is reused.
				index = 1; 
				InvoiceCorrectionType invCorrectionType = (InvoiceCorrectionType)invCorrectionTypes.get(i);
				stmt.setString(index++, invCorrectionType.getCode());
				stmt.setString(index++, invCorrectionType.getFactoryDescription());
				stmt.setString(index++, invCorrectionType.isDebit()?"D":"C");
				stmt.setShort(index++, invCorrectionType.getSequenceNumber());
				stmt.setString(index++, invCorrectionType.isActive()?"Y":"N");
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
				stmt.setLong(index++, invCorrectionType.getID());
				stmt.executeUpdate();
			}
		} // try end
		catch (java.lang.Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

	@Override
	public HashMap allInvoiceCorrectionTypesCodePerID() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap allInvoiceCorrectionTypesPerID = new HashMap();

		try {
			String sqlStatement = getSQLSelectAll();
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				allInvoiceCorrectionTypesPerID.put(rs.getString(2), id);
			}
		} // try end
		catch (java.lang.Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allInvoiceCorrectionTypesPerID;
	}

	
}
