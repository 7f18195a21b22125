/*
 * Reads and writes a sort address string per plant for one or two keys, with the SQL supplied by a
 * subclass in LOAD, CREATE and STORE. The plant always comes from the session's current business
 * unit. storeSortAddress first tries an insert and falls back to an update when the database
 * reports a duplicate key. getSortAddress returns null for a missing row, a SQL NULL address or an
 * error that the handler does not rethrow.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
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

/**
 * Persistencedelegate voor het instellen van sorteeradressen per plant.
 */
public abstract  class PDSortAddress<T extends PersistentObject> extends PersistenceDelegate<T> {	
	
	/**
	 * Type codes handed to the constructor by subclasses. Here only
	 * SORTADDRESS_PRODUCTFINISHINGMETHOD changes behaviour, by adding an extra ID parameter to
	 * inserts.
	 */
	public static final int SORTADDRESS_FINISHINGCODE = 1;
	public static final int SORTADDRESS_FLAG = 2;
	public static final int SORTADDRESS_COLOR = 3;
	public static final int SORTADDRESS_FINISHINGMETHOD = 4;
	public static final int SORTADDRESS_PRODUCTFINISHINGMETHOD = 5;
	public static final int SORTADDRESS_PRODUCT = 6;
	public static final int SORTADDRESS_PRODUCTSIZE = 7;
	public static final int SORTADDRESS_SIZE = 8;
	public static final int SORTADDRESS_WASHPROCESS = 9;
	public static final int SORTADDRESS_REASONCODE = 10;
	

	/**
	 * Fixed at construction and consulted only by createOrStore.
	 */
	private final int type;
	
	protected PDSortAddress(int type) {		
		this.type = type;
	}
	
	@Override
	public ArrayList<T> getCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException {
		// Always throws an unchecked RuntimeException; addresses are read one at a time through
		// getSortAddress.
		throw new RuntimeException("Function not implemented !!!");
	}
	
	/**
	 * Single-key form: passes -1 as the second key, which the four-argument version leaves
	 * unbound.
	 */
	public String getSortAddress(long id) throws ServerArchipelException {
		return this.getSortAddress(Transaction.getConnection(),id,-1);
	}

	public String getSortAddress(long id, long id2) throws ServerArchipelException {
		return this.getSortAddress(Transaction.getConnection(),id,id2);
	}
	
	/**
	 * Same as the single-key form, but on a connection the caller supplies.
	 */
	public String getSortAddress(Connection conn, long id) throws ServerArchipelException{
		return this.getSortAddress(conn,id,-1);
	}

	/**
	 * @param id2 : tweede sleutel; alleen gebruikt als deze groter dan 0 is.
	 */
	public String getSortAddress(Connection con, long id, long id2) throws ServerArchipelException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Zonder business unit in de sessie is er geen sorteeradres.
		if(getSession().getCurrentBusinessUnit()==null){
			// Without a business unit there is no plant to bind, so null is returned before any
			// statement is prepared.
			return null; 
		}	
		
		try {
			String sqlStatement = LOAD;
			stmt = con.prepareStatement(sqlStatement);
			// The plant is parameter 1, the first key parameter 2, and the second key parameter 3
			// only when id2 is positive. For example, getSortAddress(42) binds the plant ID and 42
			// and never sets parameter 3.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());			
			stmt.setLong(2, id);
			if(id2>0) stmt.setLong(3, id2);
			rs = stmt.executeQuery();
			
			// No matching row yields null. Only the first row is read if several match.
			if(!rs.next()){
				return null; 
			}
			String sortAddress = rs.getString(1);
			// A SQL NULL address falls through to the final null.
			if(!rs.wasNull()){ 
				return sortAddress;
			}
		} catch (Exception e) {
			// If ExceptionHandlerServer.handle returns normally, the method ends with null.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed on every path; the connection is left open.
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Binds the same values for insert and update but in different orders. An insert takes plant,
	 * id and optional id2 first, then address, user and timestamp. An update takes address, user
	 * and timestamp first, then the where keys. With the color delegate that gives insert (plant,
	 * color, address, user, time) and update set address, user, time where plant and color.
	 */
	private void createOrStore(boolean createOperation, long id, long id2, String sortAddress) throws Exception {
		PreparedStatement stmt = null;
		try {
			// Returns without writing when there is no business unit or plant, so storeSortAddress
			// then finishes without an exception.
			if(getSession().getCurrentBusinessUnit()==null || getSession().getCurrentBusinessUnit().getPlant()==null){
				return; 
			}
			
			String sql = createOperation ? CREATE : STORE;
		
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sql);
			
			// col always holds the next parameter index, so the optional id2 and the key block can
			// shift position.
			int col = 1;
			
			if(createOperation) {
				stmt.setLong(col++, getSession().getCurrentBusinessUnit().getPlant().getID());
				stmt.setLong(col++, id);
				if(id2>0) stmt.setLong(col++, id2);
			}
			
			if(sortAddress==null){
				// A null address is bound explicitly as a SQL NULL of type VARCHAR.
				stmt.setNull(col++, java.sql.Types.VARCHAR);
			}else{
				stmt.setString(col++, sortAddress);
			}
			// Each write stamps the session user profile ID and the current time.
			stmt.setLong(col++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(col++, new java.sql.Timestamp(System.currentTimeMillis()));
			
			// Only inserts for the product finishing method type take one more parameter: a new ID
			// from getTableNextID for FOLDINGPROGRAMDEFINITION, bound after the timestamp.
			if (createOperation && type == SORTADDRESS_PRODUCTFINISHINGMETHOD) {
				long nextID = -1;
				try {
					nextID = getTableNextID(Transaction.getConnection(), "FOLDINGPROGRAMDEFINITION");
				} catch (Exception e) {
					// The rewrapped SQLException carries only the message, not the original error
					// code.
					throw new SQLException(e.getMessage());
				}
				stmt.setLong(col++, nextID);
			}
			
			if(!createOperation) {
				stmt.setLong(col++, getSession().getCurrentBusinessUnit().getPlant().getID());
				stmt.setLong(col++, id);
				if(id2>0) stmt.setLong(col++, id2);
			}
			
			stmt.execute();
		} catch (Exception e) {
			// Rethrown unchanged so that storeSortAddress can inspect the SQLException error code.
			throw e;
		} finally {
			try {
				// A failure while closing is handed to ExceptionHandlerServer instead of replacing
				// an exception already being thrown.
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Single-key form: -1 keeps the second key out of every statement.
	 */
	public void storeSortAddress(long id, String sortAddress) throws ServerArchipelException {
		this.storeSortAddress(id,-1,sortAddress);
	}
	
	/**
	 * Probeert eerst in te voegen; bij een bestaande sleutel wordt het record bijgewerkt.
	 */
	public void storeSortAddress(long id, long id2, String sortAddress) throws ServerArchipelException {
		
		try {
			try {
				// The insert comes first; for a new key it is the only statement run.
				createOrStore(true, id, id2, sortAddress);
				
			} catch (SQLException sqle) {
				// Only a duplicate-index or primary-key violation triggers the update with the
				// same values. Any other SQLException goes on to the outer handler.
				if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED){
					createOrStore(false, id, id2, sortAddress);
				}
				else throw sqle;
				
			}
		} catch (Exception e) {
			// Any failure, including one from the fallback update, is passed to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		}
	}
	
}
