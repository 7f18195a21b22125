/*
 * Reads and writes CONTRACTPRODUCTPLPC rows, each of which links a contract product to a
 * customer's product list entry by the key pair CONTRACTPRODUCT_ID and PRODUCTLISTPERCUSTOMER_ID,
 * and answers lookups about which product list entries are or are not linked to contracts. The
 * constructor builds the insert, update, delete, single-row select and locking select texts and
 * gives them to the base delegate. create, store and loadInfo get a statement already prepared
 * from one of those texts, so they only bind, execute and map. The query methods take the
 * connection from Transaction, prepare their own statement and close the result set and statement
 * in finally, but not the connection. Exceptions go to ExceptionHandlerServer.handle, after which
 * the method returns what it had built so far.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductPLPC;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractProductPLPC extends PersistenceDelegate<ContractProductPLPC> implements IPDContractProductPLPC {
	/**
	 * Fills the inherited SQL text fields. Each builder is static and reads no instance state, so
	 * the order of these assignments does not matter.
	 */
	public PDContractProductPLPC() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<ContractProductPLPC> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();		
	    PreparedStatement stmt = null;
	    ResultSet rs = null;	    
	    ArrayList<ContractProductPLPC> al = null;
	    try {
	    	String sqlStatement = getSQLSelectAll();	    	    	
	    	String sqlWhere = getSQLWhere(sc);
	    	if(sqlWhere != null) {
	    		// The base select ends in "where 0=0", so an extra condition can always be joined
	    		// with AND without checking whether a WHERE already exists.
	    		sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
	    	}	    	    		
	    	stmt = con.prepareStatement(sqlStatement);	    		    	
	    	// Variables are bound only when a clause was produced, so the criteria's placeholders
	    	// are bound only when the statement text contains them.
	    	if(sqlWhere != null) {
	    		doBindVariables(stmt, sc);
	    	}    	
	    	rs = stmt.executeQuery();	        	  
	    	// The fetch size only sets the starting capacity; the list still grows to hold every
	    	// row.
	    	al = new ArrayList<>(rs.getFetchSize());
	    	while (rs.next()) {
	    		int index = 1;	    		
	    		// Columns are read by position, so this order must match the select list in
	    		// getSQLSelectAll.
	    		ContractProductPLPC contractproductplpc = new ContractProductPLPC(rs.getLong(index++));
	    		contractproductplpc.setPlpc(new ProductListPerCustomer(rs.getLong(index++)));
	    		contractproductplpc.setSystemUserID(rs.getLong(index++));
	    		contractproductplpc.setTimestamp(rs.getTimestamp(index++));
	    		al.add(contractproductplpc);
	    	}
	    	return al;
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	      // If handle returns instead of throwing, al is null when the failure came before the
	      // query ran, or holds the rows mapped before the failure.
	      return al;
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductPLPC contractproductplpc) throws SQLException {
	    int index = 1;
	    ResultSet rs = null;
	    try {
	    	stmt.setLong(index++, contractproductplpc.getID());
	    	stmt.setLong(index++, contractproductplpc.getPlpc().getID());
	    	rs = stmt.executeQuery();
	    	// A missing row is turned into an SQLException carrying the NO_DATA_FOUND code, not an
	    	// empty object.
	    	if (!rs.next()) {
	    		throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	    	}	    		    	
		    // index is 3 after the two binds, so the reads take column 3 (SYSTEMUSER_ID) and
		    // column 4 (TIMESTAMP) of the select list.
		    contractproductplpc.setSystemUserID(rs.getLong(index++));
		    contractproductplpc.setTimestamp(rs.getTimestamp(index++));		    	
	    } finally {
	      DbUtils.close(rs);
	    }
	}	
	
	/**
	 * Shared body of create and store. The timestamp is always the current server time, and the
	 * returned ID is the one already on the object, so no generated key is read.
	 */
	public long createOrStore(PreparedStatement stmt, ContractProductPLPC contractproductplpc, long sysUserID, boolean createOperation) throws SQLException {
	    long id = 0;
	    int index = 1;	    	  	    
	    // the key columns lead the insert but close the update's where clause
	    if (createOperation) {
	    	stmt.setLong(index++, contractproductplpc.getID());
	    	stmt.setLong(index++, contractproductplpc.getPlpc().getID());
	    }
	    // Insert order is ID, list ID, user, time (parameters 1 to 4). Update order is user, time,
	    // ID, list ID, which matches the SET-then-WHERE layout of getSQLUpdate.
	    stmt.setLong(index++, sysUserID);
	    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	    if (!createOperation) {	  
	    	stmt.setLong(index++, contractproductplpc.getID());
	    	stmt.setLong(index++, contractproductplpc.getPlpc().getID());
	    }
	    int rows = stmt.executeUpdate();
	    // Only an update checks the row count: updating a key pair that no longer exists throws
	    // NO_DATA_FOUND, while an insert relies on executeUpdate throwing on failure.
	    if(!createOperation && rows == 0) {
           throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	    }		
	    id = contractproductplpc.getID();						
	    return id;
	}
	@Override
	public long create(PreparedStatement stmt, ContractProductPLPC contractproductplpc, long sysUserID) throws SQLException {
		return createOrStore(stmt, contractproductplpc, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, ContractProductPLPC contractproductplpc, long sysUserID) throws SQLException {
		createOrStore(stmt, contractproductplpc, sysUserID, false);
	}
	
	/**
	 * Column order here sets the read order in getCollection.
	 */
	private static String getSQLSelectAll() {
		StringBuilder sb = new StringBuilder();		
		sb.append(" select " )
		  .append("CONTRACTPRODUCT_ID, ")
		  .append("PRODUCTLISTPERCUSTOMER_ID, ")  
		  .append("SYSTEMUSER_ID, ")  
		  .append("TIMESTAMP ") 
		  .append(" from CONTRACTPRODUCTPLPC ") 
		  .append(" where 0=0") 
		  ;
		return sb.toString();
	}
	
	/**
	 * Both key columns are placeholders, in the order loadInfo binds them.
	 */
	private static String getSQLSelectOneRecord() {
		StringBuilder sb = new StringBuilder();		
		sb.append(" select " )
		  .append("CONTRACTPRODUCT_ID, ")
		  .append("PRODUCTLISTPERCUSTOMER_ID, ")  
		  .append("SYSTEMUSER_ID, ")  
		  .append("TIMESTAMP ") 
		  .append(" from CONTRACTPRODUCTPLPC ") 
		  .append(" where CONTRACTPRODUCT_ID = ? ")
		  .append("   and PRODUCTLISTPERCUSTOMER_ID = ? ")
		  ;
		return sb.toString();
	}	
	
	private static String getSQLInsert() {
		StringBuilder sb = new StringBuilder();		
		sb.append(" insert into CONTRACTPRODUCTPLPC " ) 
		  .append(" (CONTRACTPRODUCT_ID, ")
		  .append("PRODUCTLISTPERCUSTOMER_ID, ")  
		  .append("SYSTEMUSER_ID, ")  
		  .append("TIMESTAMP ) ")  
		  .append(" values ( ") 
		  .append(getParams(4)).append(" )");
		return sb.toString();
	}		
	
	private static String getSQLUpdate() {
		StringBuilder sb = new StringBuilder();		
		sb.append(" update CONTRACTPRODUCTPLPC ") 
		  .append(" set ") 
		  .append(" SYSTEMUSER_ID = ?, ")  
		  .append("TIMESTAMP = ? ")
		  .append(" where CONTRACTPRODUCT_ID = ? ")
		  .append("   and PRODUCTLISTPERCUSTOMER_ID = ? ")
		  ;
		return sb.toString();
	}
	
	/**
	 * Deletes by CONTRACTPRODUCT_ID alone, so every link row of that contract product goes,
	 * whatever its product list entry.
	 */
	private static String getSQLDelete() {
		StringBuilder sb = new StringBuilder();		
		sb.append(" delete from CONTRACTPRODUCTPLPC where CONTRACTPRODUCT_ID = ? ");				 
		return sb.toString();
	}
	
	/**
	 * Locks and returns the audit columns of every row of one contract product, because the key is
	 * matched only on CONTRACTPRODUCT_ID.
	 */
	private static String getLockAndGetUpdateInfo() {
		StringBuilder sb = new StringBuilder();		
		sb.append(" select SYSTEMUSER_ID, " ) 
		  .append(" TIMESTAMP ") 		  
		  .append(" from CONTRACTPRODUCTPLPC ")
		  .append(" where CONTRACTPRODUCT_ID = ? ")
		  .append(" for update ");		  
		return sb.toString();
	}	
	
	@Override
	public List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;	    
		ArrayList<DTOContractProductPLPC> result = null;
		try {
		    // The contract code subselect has no contract filter. Because the not-exists clause
		    // below removes entries linked to this contract, any code it finds belongs to another
		    // contract, and it is null when the entry has no link at all.
		    String sqlStatement = new StringBuilder("select C.CUSTOMERNUMBER, ")
		    			.append("       C.NAME, ")
		    			.append("       (select CONTR.CODE ")
		    			.append("          from CONTRACT CONTR ")
		    			.append("          join CONTRACTPRODUCT CP ")
		    			.append("            on CP.CONTRACT_ID = CONTR.CONTRACT_ID ")
		    			.append("          join CONTRACTPRODUCTPLPC CCPLPC ")
		    			.append("            on CP.CONTRACTPRODUCT_ID = CCPLPC.CONTRACTPRODUCT_ID ")
		    			.append("          ")
		    			.append("         where CCPLPC.PRODUCTLISTPERCUSTOMER_ID = ")
		    			.append("               PLPC.PRODUCTLISTPERCUSTOMER_ID) CONTRACT_CODE, ")
		    			.append("       (select P.CODE from PRODUCT P where P.PRODUCT_ID = PLPC.PRODUCT_ID), ")
		    			.append(getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT")).append(", ")
		    			.append("       (select S.CODE ")
		    			.append("          from SIZEDEFINITION S ")
		    			.append("         where S.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), ")
		    			.append(getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(", ")
		    			.append("       (select FM.CODE ")
		    			.append("          from FINISHINGMETHOD FM ")
		    			.append("         where FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID), ")
		    			.append(getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ")
		    			.append("       PLPC.DATEACTIVE, ")
		    			.append("       PLPC.DATEINACTIVE, ")
		    			.append("       PLPC.SYSTEMUSER_ID, ")
		    			.append("       PLPC.TIMESTAMP ")
		    			.append("  from CONTRACTCUSTOMER CC ")
		    			.append("  join PRODUCTLISTPERCUSTOMER PLPC ")
		    			.append("    on CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID ")
		    			.append("  join CUSTOMER C ")
		    			.append("    on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID ")
		    			.append(" where CC.CONTRACT_ID = ? ")
		    			.append("   and PLPC.DATEINACTIVE >= ? ") // active production list
		    			.append("   and not exists ")
		    			.append("       (select 1 ")
		    			.append("          from CONTRACTPRODUCTPLPC PLPC1 ")
		    			.append("          join CONTRACTPRODUCT CP ")
		    			.append("            on CP.CONTRACTPRODUCT_ID = PLPC1.CONTRACTPRODUCT_ID ")
		    			.append("         where PLPC1.PRODUCTLISTPERCUSTOMER_ID = ")
		    			.append("               PLPC.PRODUCTLISTPERCUSTOMER_ID ")
		    			.append("           and CP.CONTRACT_ID = ?) ").toString();			
		    
			// Placeholders appear in text order: the three description subselects in the select
			// list come before the WHERE clause. That is why the language ID is bound three times
			// before the contract ID.
			stmt = con.prepareStatement(sqlStatement);	 
			long languageID = getSession().getCurrentLanguage().getID(); 
			int index = 1;
			stmt.setLong(index++, languageID); // product
			stmt.setLong(index++, languageID); // size definition
			stmt.setLong(index++, languageID); // finishing method
			stmt.setLong(index++, contractID);
		    // Today's date as a java.sql.Date. An entry whose DATEINACTIVE is today still counts
		    // as active.
		    stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			// The same contract ID is bound again for the not-exists subselect.
			stmt.setLong(index++, contractID);
		    rs = stmt.executeQuery();
		    result = new ArrayList<>();
		    while (rs.next()) {
		    	// Thirteen columns are read by position and must follow the select list: customer,
		    	// contract code, three code and description pairs, the two dates and the audit
		    	// columns.
		    	index = 1;
		    	DTOContractProductPLPC dto = new DTOContractProductPLPC();
		    	dto.setCustomerNumber(rs.getLong(index++));
		    	dto.setCustomerName(rs.getString(index++));
		    	dto.setContractCode(rs.getString(index++));
		    	dto.setProductCode(rs.getString(index++));
		    	dto.setProductDescription(rs.getString(index++));
		    	dto.setSizeCode(rs.getString(index++));
		    	dto.setSizeDescription(rs.getString(index++));
		    	dto.setFmCode(rs.getString(index++));
		    	dto.setFmDescription(rs.getString(index++));
		    	dto.setPlpcStartDate(rs.getDate(index++));
		    	dto.setPlpcEndDate(rs.getDate(index++));
		    	dto.setSystemUserID(rs.getLong(index++));
		    	dto.setTimestamp(rs.getTimestamp(index++));
		    	result.add(dto);
		    }
		    return result;
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		    return result;
		  } finally {
		    DbUtils.close(rs, stmt);
		  }
	}

	@Override
	public ArrayList<DTOProductListPerCustomer> getNotLinkedPLPCToContract(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;	    
		ArrayList<DTOProductListPerCustomer> al = null;
		try {
			String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
		                                 "PLPC.PRODUCT_ID, " +
		                                 "PLPC.SIZEDEFINITION_ID, " +
		                                 "PLPC.FINISHINGMETHOD_ID " +  
	                                "from PRODUCTLISTPERCUSTOMER PLPC " + 
		                           "where PLPC.CUSTOMER_ID = ? " +
		                             "and PLPC.DATEINACTIVE >= ? " +  
		                             "and PLPC.DATEACTIVE <= ? " + 
		                             "and not exists " +        
		                                 "(select 1 " +           
		                                     "from CONTRACTPRODUCTPLPC CPL " +        
 		                                    "where CPL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID)";			
		    
			stmt = con.prepareStatement(sqlStatement);	    		    	
			int index = 1;
			stmt.setLong(index++, customerID);
		    stmt.setDate(index++, Date.valueOf(LocalDate.now()));
		    stmt.setDate(index++, Date.valueOf(LocalDate.now()));
		    rs = stmt.executeQuery();	        	  
		    al = new ArrayList<>(rs.getFetchSize());
		    while (rs.next()) {
		    	index = 1;	    	
		    	DTOProductListPerCustomer plpc = new DTOProductListPerCustomer(rs.getLong(index++));
		    	plpc.setProductID(rs.getLong(index++));
		    	plpc.setSizeDefinitionID(rs.getLong(index++));
		    	// The last read does not advance index, because nothing is read after it.
		    	plpc.setFinishingMethodID(rs.getLong(index));
		    	al.add(plpc);
		    }
		    return al;
		} catch (SQLException sqle) {
		    ExceptionHandlerServer.handle(sqle);
		    return al;
		  } finally {
		    DbUtils.close(rs, stmt);
		  }
	}
	
	@Override
	public long getPLPCIDIfNotLinkedToContract(ProductListPerCustomer plpc) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;	    		
			long result = -1;
			try {
				String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID " +  
		                                "from PRODUCTLISTPERCUSTOMER PLPC " + 
			                           "where PLPC.CUSTOMER_ID = ? " +
				                             "and PLPC.PRODUCT_ID = ? " +  
			                                 "and PLPC.SIZEDEFINITION_ID = ? " + 
			                                 "and PLPC.FINISHINGMETHOD_ID = ? " +
			                                 "and PLPC.DATEACTIVE < ? " +
			                                 "and PLPC.DATEINACTIVE > ? " +
		                                     "and not exists (select 1 " +   
			                 			  				      "from CONTRACTPRODUCTPLPC CPL " +
		              			                             "where CPL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID)";			
			    
				stmt = con.prepareStatement(sqlStatement);	    		    	
				int index = 1;
				stmt.setLong(index++, plpc.getCustomer().getID());
				stmt.setLong(index++, plpc.getProduct().getID());
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, plpc.getFinishingMethod().getID());				
			    // The placeholders are bound as DATEACTIVE < plpc's DateInactive and DATEINACTIVE
			    // > plpc's DateActive.
			    stmt.setDate(index++, plpc.getDateInactive());
			    // Both comparisons are strict. For plpc active from day 10 to day 20, a row from
			    // day 20 to day 30 fails DATEACTIVE < 20 and is not found, while a row from day 15
			    // to day 40 passes both tests and is found.
			    stmt.setDate(index++, plpc.getDateActive());
			    rs = stmt.executeQuery();	        	  		    
			    // If several rows overlap, only the first one the database returns is used.
			    if (rs.next()) {
			    	result = rs.getLong(1);	    	
			    }
			} catch (SQLException sqle) {
			    ExceptionHandlerServer.handle(sqle);
			    // Returning -1 here means a failed query, if handle returns, looks the same as
			    // finding no match.
			    return result;
			  } finally {
			    DbUtils.close(rs, stmt);
			  }
			return result;	
	}
	
	@Override
	public List<Long> getPLPCIDIfLinkedToContract(long contractproductID, long qmgID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();		
		PreparedStatement stmt = null;
		ResultSet rs = null;	    		
			// Starts as an empty list, so a failure handled below returns the IDs read so far,
			// never null.
			List<Long> result = new ArrayList<>();
			try {
				String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID " +  
		                                "from CONTRACTPRODUCTPLPC CPLPC\r\n" + 
		                                  "join CONTRACTPRODUCT CP\r\n" + 
		                                    "on CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " + 
			                              "join CONTRACTCUSTOMER CC " +
			                                "on CC.CONTRACT_ID = CP.CONTRACT_ID " +  
			                              "join CONTRACTCUSTOMERQMGROUP CCQM " + 
			                                "on CCQM.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
		                               " where CCQM.CONTRACTQMGROUP_ID = ? " +
		                                 " and CPLPC.CONTRACTPRODUCT_ID = ? ";
			    
				stmt = con.prepareStatement(sqlStatement);	    		    	
				stmt.setLong(1, qmgID);
				stmt.setLong(2, contractproductID);
				rs = stmt.executeQuery();	        	  		    
			    while (rs.next()) {
			    	result.add(rs.getLong(1));	    	
			    }
			    return result;
			} catch (SQLException sqle) {
			    ExceptionHandlerServer.handle(sqle);
			    return result;
			  } finally {
			    DbUtils.close(rs, stmt);
			  }						
	}
	
}
