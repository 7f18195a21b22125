/*
 * Reads and writes accounts-receivable transaction types in ARTRANSACTIONTYPE, with their
 * per-language descriptions kept through a DescriptionObjectPDHelper bound to
 * ARTRANSACTIONTYPE_DESC. The constructor fills the inherited CREATE, STORE, LOAD and REMOVE
 * statements, and the base class is expected to prepare them and pass them to create, store and
 * loadInfo, which only bind and execute. Every query takes its connection from
 * Transaction.getConnection() and closes only its own statement and result set. Lookup methods
 * filter by debit/credit flag, type number, usage or predefined flag, and return null, -1 or an
 * empty list when nothing matches.
 */
package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransactionType extends PersistenceDelegate<ARTransactionType> implements IPDARTransactionType {


	/**
	 * Shared helper that loads and stores the description rows. It must be initialized with its
	 * table name before any load or store uses it.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	

	@Autowired
	public PDARTransactionType(DescriptionObjectPDHelper pdDescriptionObject) {
		super();
		this.pdDescriptionObject = pdDescriptionObject;
		// Column order in these statements is the contract for createOrStore and loadInfo. CREATE
		// puts the id first, STORE puts it last in the WHERE clause, and LOAD returns it as column
		// 1 so loadInfo can start reading at column 2.
		CREATE = "insert into ARTRANSACTIONTYPE (artransactiontype_id, typenumber, debitcredit, code, legacycode, predefined , factorydescription, USAGE, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ;
        STORE = "update ARTRANSACTIONTYPE set typenumber = ?, debitcredit = ?, code = ?, legacycode = ?,  predefined = ?, factorydescription = ?, USAGE = ?, systemuser_id = ?, timestamp = ?  " 
               + " where artransactiontype_id = ?";        
		LOAD = "select artransactiontype_id, typenumber, debitcredit, code, legacycode, predefined , factorydescription, USAGE, systemuser_id, timestamp from ARTRANSACTIONTYPE where artransactiontype_id = ? " ;        
		REMOVE = "delete from ARTRANSACTIONTYPE where artransactiontype_id = ?" ;
    }
	
	@PostConstruct
	public void initialize() {
		// Runs after constructor injection, so the helper knows which description table to use
		// before the first request.
		this.pdDescriptionObject.initialize("ARTRANSACTIONTYPE_DESC");  
	}


	/**
	 * Returns every type that matches the criteria, sorted by DEBITCREDIT and then TYPENUMBER,
	 * each with all of its descriptions loaded.
	 */
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {


		Connection con = Transaction.getConnection() ;
		PreparedStatement stmt = null ;
		ResultSet rs = null ;
		ArrayList al = null ;
		try {
			// WHERE 0=0 lets an optional criteria clause be appended with a plain " AND " whether
			// or not there is one.
			String sqlStatement = "SELECT ARTRANSACTIONTYPE_ID, TYPENUMBER, DEBITCREDIT, CODE, LEGACYCODE, PREDEFINED, FACTORYDESCRIPTION, USAGE, SYSTEMUSER_ID,TIMESTAMP FROM ARTRANSACTIONTYPE WHERE 0=0 " ;
			String sqlWhere = getSQLWhere(sc); 
			if (sqlWhere != null)
			sqlStatement = sqlStatement.concat(" AND " + sqlWhere); 
			sqlStatement += " ORDER BY DEBITCREDIT,TYPENUMBER ";
			stmt = con.prepareStatement(sqlStatement) ; 
			// Variables are bound only when a criteria clause was added, so a null clause leaves
			// the statement without placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, sc) ; 
			rs = stmt.executeQuery() ; 
			al = new ArrayList(rs.getFetchSize()) ;
			int idx = 1 ; 
			while (rs.next()) {
				idx = 1 ; 
				ARTransactionType artransactiontype;                
				artransactiontype = new ARTransactionType (rs.getLong(idx++));
				artransactiontype.setTypeNumber(rs.getInt(idx++));        // TYPENUMBER
				artransactiontype.setDebitCredit(rs.getString(idx++));        // DEBITCREDIT
				artransactiontype.setCode(rs.getString(idx++));        // CODE
				artransactiontype.setLegacyCode(rs.getString(idx++));        // LEGACYCODE
				// PREDEFINED is stored as "Y"/"N". Any value other than "Y" maps to false.
				artransactiontype.setPredefined(rs.getString(idx++).equals("Y")); //"PREDEFINED"
				artransactiontype.setFactoryDescription(rs.getString(idx++));        // FACTORYDESCRIPTION
				artransactiontype.setUsage(rs.getInt(idx++));        // USAGE   
				artransactiontype.setSystemUserID(rs.getLong(idx++));        // SYSTEMUSER_ID
				artransactiontype.setTimestamp(rs.getTimestamp(idx++));        // TIMESTAMP

				// The helper is called once per row, so large result sets make one description
				// lookup per type.
				artransactiontype.setAllDescriptions(pdDescriptionObject.loadDescriptions(artransactiontype.getID())); 
				al.add(artransactiontype) ;	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e) ;
		} finally {
			DbUtils.close(rs, stmt) ;
		}
		return al ;
	}


	/**
	 * Fills an existing object from the LOAD statement, keyed by the object's own ID. A missing
	 * row is reported as an SQLException that carries the NO_DATA_FOUND code.
	 */
	public void loadInfo(PreparedStatement stmt, ARTransactionType po) throws Exception {
		ResultSet rs = null ; 
		try {
			int idx = 1 ; 
			ARTransactionType artransactiontype = po;
			stmt.setLong(idx++, artransactiontype.getID()) ;
			rs = stmt.executeQuery() ;
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			else {
			// Column 1 is the ID already held by the object, so reading starts at column 2.
			idx = 2;
			artransactiontype.setTypeNumber(rs.getInt(idx++));        // TYPENUMBER      
			artransactiontype.setDebitCredit(rs.getString(idx++));        // DEBITCREDIT      
			artransactiontype.setCode(rs.getString(idx++));        // CODE      
			artransactiontype.setLegacyCode(rs.getString(idx++));        // LEGACYCODE      
			artransactiontype.setPredefined(rs.getString(idx++).equals("Y")); 
			artransactiontype.setFactoryDescription(rs.getString(idx++));        // FACTORYDESCRIPTION      
			artransactiontype.setUsage(rs.getInt(idx++));        // USAGE      
			artransactiontype.setSystemUserID(rs.getLong(idx++));        // SYSTEMUSER_ID      
			artransactiontype.setTimestamp(rs.getTimestamp(idx++));        // TIMESTAMP      

			artransactiontype.setAllDescriptions(pdDescriptionObject.loadDescriptions(artransactiontype.getID())); 

		
		}
		} finally {
			DbUtils.close(rs);
		}
	}
	
	public void loadDetails(ARTransactionType po) throws ServerArchipelException {
		ARTransactionType artransactiontype = po;
            
    }
    
	/**
	 * Binds the same field sequence for both statements and lets the id position differ. On create
	 * the id takes slot 1 and the fields fill slots 2 to 10. On store the fields fill slots 1 to 9
	 * and the id goes to slot 10 for the WHERE clause. Returns the new id on create and 0 on
	 * store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {  

		long id = 0 ; 
		ARTransactionType artransactiontype = (ARTransactionType)po;
		int idx = 1 ; 
		if (createOperation) {
			// The new id is fetched and written back into the object before the insert, so the
			// descriptions stored below and the caller both see it.
			id = getTableNextID(Transaction.getConnection(), "ARTRANSACTIONTYPE") ;                   
			stmt.setLong(idx++, id ) ;        
			po.setID(id) ; 
		}
		stmt.setInt(idx++, artransactiontype.getTypeNumber()) ;        
		stmt.setString(idx++, artransactiontype.getDebitCredit()) ;        
		stmt.setString(idx++, artransactiontype.getCode()) ;     
		stmt.setString(idx++, artransactiontype.getLegacyCode()) ;        
		stmt.setString(idx++, artransactiontype.isPredefined() ? "Y":"N");

		stmt.setString(idx++, artransactiontype.getFactoryDescription()) ;        
		stmt.setInt(idx++, artransactiontype.getUsage()) ;    
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp always comes from the server clock at write time, not from the
		// object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation)
			stmt.setLong(idx++, po.getID()) ;        
		int rows = stmt.executeUpdate() ; 
		// An update that matches no row, because the id is unknown, is turned into a NO_DATA_FOUND
		// SQLException. An insert is never checked this way.
		if ((!createOperation) && (rows == 0))
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Descriptions are written after the main row, using the id the row was just written
		// under.
		if (createOperation) {
			pdDescriptionObject.storeDescriptions(id, sysUserID, artransactiontype.getAllDescriptions());			 
		}		
		else {
			pdDescriptionObject.storeDescriptions(artransactiontype.getID(), sysUserID, artransactiontype.getAllDescriptions());			
		}			
		return id;
	}

    
	public long create(PreparedStatement stmt, ARTransactionType po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	public void store(PreparedStatement stmt, ARTransactionType po, long sysUserID) throws Exception {
		this.createOrStore(stmt, po, sysUserID, false);
	}

	

	@Override
	public int getDefaultTypeNumber() throws ServerArchipelException {
		try{
			String sql = "select max(TYPENUMBER)+1 from ARTRANSACTIONTYPE";
			int defaultNumber = 6;

			Connection conn = Transaction.getConnection();

			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return rs.getInt(1);
					}
				} 
				// The fallback value is returned only when the query yields no row at all.
				return defaultNumber;
			}
		}
		catch(SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}	
		// Reached only when ExceptionHandlerServer.handle returns without throwing.
		return 99;		
	}
	
	@Override
	public ARTransactionType getARTransactionType(String debitCredit, int typeNumber, String predefined) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransactionType artransactiontype = null;
		try {
			// USAGE is not selected here, so SYSTEMUSER_ID and TIMESTAMP sit at positions 8 and 9,
			// unlike LOAD. Descriptions are not loaded either.
			String sqlStatement = "select A.ARTRANSACTIONTYPE_ID,\n"+
								"       A.TYPENUMBER,\n"+
								"       A.DEBITCREDIT,\n"+
								"       A.CODE,\n"+
								"       A.LEGACYCODE,\n"+
								"       A.PREDEFINED,\n"+
								"       A.FACTORYDESCRIPTION,\n"+
								"       A.SYSTEMUSER_ID,\n"+
								"       A.TIMESTAMP\n"+
								"  from ARTRANSACTIONTYPE A\n"+
								" where A.DEBITCREDIT = ?\n"+
								"   and A.TYPENUMBER = ?\n";
			if(predefined != null)
				sqlStatement +=  "  and A.PREDEFINED = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, debitCredit);
			stmt.setInt(idx++, typeNumber);
			if (predefined != null)
				stmt.setString(idx, predefined);
			rs = stmt.executeQuery();
			long id = -1;
			if (rs.next()) {
				artransactiontype = new ARTransactionType(rs.getLong(1));
				artransactiontype.setTypeNumber(rs.getInt(2));
				artransactiontype.setDebitCredit(rs.getString(3));
				artransactiontype.setCode(rs.getString(4));
				artransactiontype.setLegacyCode(rs.getString(5));
				artransactiontype.setPredefined(rs.getString(6).equals("Y"));
				artransactiontype.setFactoryDescription(rs.getString(7));
				artransactiontype.setSystemUserID(rs.getLong(8));
				artransactiontype.setTimestamp(rs.getTimestamp(9));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return artransactiontype;
	}
	
	@Override
	public String getDBColumnByProperty(String property) {
		if(property.equals("Predefined"))
			return "PREDEFINED";
		else if(property.equals("DebitCredit"))
			return "DEBITCREDIT";
		else if(property.equals("USAGE"))
			return "USAGE";
		else throw new IllegalArgumentException("Wrong property : " + property);	
	}
	
	@Override
	public ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludingArTransactionTypeId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransactionType nsfFee = null;
		try {
			// The description comes from a correlated subquery, so its language placeholder is the
			// first one bound, ahead of the WHERE placeholders.
			String sqlStatement = "select a.artransactiontype_id, a.typenumber, a.debitcredit, a.code \n"+ 
					"       , (select atd.description from artransactiontype_desc atd where atd.artransactiontype_id = a.artransactiontype_id and atd.language_id = ?) \n"+
					"from artransactiontype a \n" +
					"where a.USAGE = ? \n ";
			if(debitCredit != null)
				sqlStatement += "      AND a.debitcredit = ? ";
			// Any id of zero or below turns the exclusion off.
			if(excludingArTransactionTypeId > 0)
				sqlStatement += " AND a.artransactiontype_id <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			Language language = getSession().getCurrentLanguage();
			int idx = 1;
			stmt.setLong(idx++, language.getID());
			stmt.setInt(idx++, usage);
			if(debitCredit != null)
				stmt.setString(idx++, debitCredit);
			if(excludingArTransactionTypeId > 0)
				stmt.setLong(idx++, excludingArTransactionTypeId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				nsfFee = new ARTransactionType(rs.getLong(idx++));
				nsfFee.setTypeNumber(rs.getInt(idx++));
				nsfFee.setDebitCredit(rs.getString(idx++));
				nsfFee.setCode(rs.getString(idx++));
				// The description text can be null when no row exists for the current language.
				nsfFee.addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return nsfFee;
	}
	
	@Override
	public ArrayList getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select art.artransactiontype_id, art.typenumber, art.factorydescription, art.predefined\n"+
								  "from artransactiontype art\n"+
								  "where (art.debitcredit= ? and art.predefined = 'N')";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setString(i, credit ? "C" : "D");
			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next()) {
				ARTransactionType artransactiontype = new ARTransactionType(rs.getLong(1));
				artransactiontype.setTypeNumber(rs.getInt(2));
				// The third column is FACTORYDESCRIPTION and the fourth is PREDEFINED.
				artransactiontype.setFactoryDescription(rs.getString(3));
				// The comparison is written with the literal first, so a NULL column gives false
				// instead of an exception.
				artransactiontype.setPredefined("Y".equals(rs.getString(4)));

				artransactiontype.setAllDescriptions(pdDescriptionObject.loadDescriptions(artransactiontype.getID())); 
				al.add(artransactiontype) ;	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e) ;
		} finally {
			DbUtils.close(rs, stmt) ;
		}
		return al ;
	
	}
	
	
	@Override
	public ARTransactionType getARTransactionTypeForUsage(int usage, boolean credit) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransactionType arTransType = null;
		try {
			String sqlStatement = "select a.artransactiontype_id, a.typenumber, a.debitcredit, a.code \n"+ 
					"from artransactiontype a \n" +
					"where a.USAGE = ? "+
					"  AND a.debitcredit = ? " +
					" AND a.predefined = 'N' ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, usage);
			stmt.setString(idx++, credit ? "C" : "D" );

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				arTransType = new ARTransactionType(rs.getLong(idx++));
				arTransType.setTypeNumber(rs.getInt(idx++));
				arTransType.setDebitCredit(rs.getString(idx++));
				arTransType.setCode(rs.getString(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arTransType;
	}	
	
	@Override
	public long getARTransactionTypeID(String debitCredit, int typeNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long arTransactionTypeID = -1;
		try {
			String sqlStatement = "select artransactiontype_id from artransactiontype where debitcredit = ? and typenumber = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, debitCredit);
			stmt.setInt(2, typeNumber);
			rs = stmt.executeQuery();
			if (rs.next()) {
				arTransactionTypeID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arTransactionTypeID;
	}
    
	@Override
	public PersistentObject getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException {
		// A null predefined argument drops that filter, so predefined and non-predefined types
		// both match.
		return this.getARTransactionType(debitCredit, typeNumber, null);	
	}
}
