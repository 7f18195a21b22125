/*
 * Maps FabricCharge objects to the FABRICCHARGE table, holding the referenced fabric, stock room
 * and supplier as objects built from their IDs. The constructor fills the inherited CREATE, STORE,
 * REMOVE and LOAD statements from the private SQL builders. Both create and store go through
 * createOrStore, whose binding order must track getSQLInsert and getSQLUpdate. getCollection joins
 * STOCKROOM and SUPPLIER to fill their codes and names, while loadInfo reads FABRICCHARGE alone
 * and leaves loadDetails to load the referenced objects. getFabricCharges is a lighter query that
 * returns only IDs and consumed values for one fabric in one stock room.
 */
package obvatia.dal.product;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.FabricCharge;
import obvatia.bl.product.Supplier;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDFabricCharge  extends PersistenceDelegate<FabricCharge>  implements IPDFabricCharge {
	public PDFabricCharge() {		
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();
	}
	
	/**
	 * Criteria are appended with AND, which relies on getSQLSelectAll ending in "where 0 = 0", and
	 * results are sorted by charge date. The FC, ST and S aliases that getDBColumnByProperty
	 * returns exist only in this query. Exceptions go to ExceptionHandlerServer.handle, and only
	 * the result set and statement are closed.
	 */
	@Override
	public ArrayList<FabricCharge> getCollection (SelectionCriteria sc) 
	throws ServerArchipelException{
	    Connection con = Transaction.getConnection();
	
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<FabricCharge> al = null;
	
	    try {
	      String sqlStatement = getSQLSelectAll();
	      String sqlWhere = getSQLWhere(sc);
	      if (sqlWhere != null) {
	         sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
	      }
	      sqlStatement = new StringBuilder(String.valueOf(sqlStatement)).append(" order by FC.CHARGEDATE ").toString();
	
	      stmt = con.prepareStatement(sqlStatement);
	
	      if (sqlWhere != null) {
	          doBindVariables(stmt, sc);
	      }
	
	      rs = stmt.executeQuery();
	
	      al = new ArrayList<FabricCharge>(rs.getFetchSize());
	      while (rs.next()) {
	          // The index walks the 13 selected columns in order. For example, columns 3 to 5 are
	          // the stock room's ID, code and name, and columns 8 to 10 are the supplier's ID,
	          // number and name, so reordering the select list means reordering these reads.
	          int index = 1;
	          FabricCharge fabricCharge = new FabricCharge(rs.getLong(index++));
	
	          fabricCharge.setFabric(new Fabric(rs.getLong(index++)));
	          fabricCharge.setStockRoom(new StockRoom(rs.getLong(index++)));
	          fabricCharge.getStockRoom().setCode(rs.getString(index++));
	          fabricCharge.getStockRoom().setName(rs.getString(index++));
	          fabricCharge.setChargeDate(rs.getDate(index++));
	          fabricCharge.setCharge(rs.getString(index++));
	          fabricCharge.setSupplier(new Supplier(rs.getLong(index++)));
	          fabricCharge.getSupplier().setSupplierNumber(rs.getInt(index++));
	          fabricCharge.getSupplier().setName(rs.getString(index++));
	          fabricCharge.setConsumed(rs.getShort(index++));
	          fabricCharge.setSystemUserID(rs.getLong(index++));
	          fabricCharge.setTimestamp(rs.getTimestamp(index++));
	
	          al.add(fabricCharge);
	      }
	    } catch (Exception e) {
	          ExceptionHandlerServer.handle(e);
	    } finally {
	         DbUtils.close(rs, stmt);
	    }
	    return al;
	}

	/**
	 * Uses the single-table LOAD query, so the fabric, stock room and supplier get only their IDs,
	 * and their codes and names stay unset. A missing row throws the NO_DATA_FOUND SQLException.
	 */
	@Override
	public void loadInfo (PreparedStatement stmt, FabricCharge fabricCharge) 
	throws SQLException{
	    ResultSet rs = null;
	    int index = 1;
	    try {
	        // object id
	        stmt.setLong(index++, fabricCharge.getID());
	
	        rs = stmt.executeQuery();
	
	        if (!rs.next()) {
	        	throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	        }
	
	        // Column 1 is the ID the object already holds, so reading starts at column 2.
	        index = 2;
	        fabricCharge.setFabric(new Fabric(rs.getLong(index++)));
	        fabricCharge.setStockRoom(new StockRoom(rs.getLong(index++)));
	        fabricCharge.setChargeDate(rs.getDate(index++));
	        fabricCharge.setCharge(rs.getString(index++));
	        fabricCharge.setSupplier(new Supplier(rs.getLong(index++)));
	        fabricCharge.setConsumed(rs.getShort(index++));
	        fabricCharge.setSystemUserID(rs.getLong(index++));
	        fabricCharge.setTimestamp(rs.getTimestamp(index++));
	
	    } finally {
	        DbUtils.close(rs);
	    }
	}


	/**
	 * Loads each referenced object in full by the ID that loadInfo or getCollection placed on it.
	 */
	@Override
	public void loadDetails (FabricCharge fabricCharge) 
	throws ServerArchipelException	{
	    genericLoadInfo(fabricCharge.getFabric());
	    genericLoadInfo(fabricCharge.getStockRoom());
	    genericLoadInfo(fabricCharge.getSupplier());
	}

	/**
	 * Binds the insert or update parameters; on create a new ID is fetched
	 * and assigned first, on update the ID goes into the where clause.
	 */
	public long createOrStore (PreparedStatement stmt, FabricCharge fabricCharge, long sysUserID, boolean createOperation	) 
	throws SQLException	{

	    int rows;
	    long id = 0;
	    int index = 1;
	
	    // On create, the ID takes parameter 1 and the fields take 2 to 9, matching the nine insert
	    // columns. On update, the fields take 1 to 8 and the ID goes to 9, the where clause of
	    // getSQLUpdate.
	    if (createOperation) {
	        try {
	          // Any failure while fetching the ID is rethrown as an SQLException carrying the
	          // localized msgFail_to_get_nextID message.
	          id = getTableNextID("FABRICCHARGE");
	        } catch (Exception ex) {
	        	throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
	        }
	        fabricCharge.setID(id);
	        stmt.setLong(index++, fabricCharge.getID());
	    }
	
	    stmt.setLong(index++, fabricCharge.getFabric().getID());
	    stmt.setLong(index++, fabricCharge.getStockRoom().getID());
	    stmt.setDate(index++, fabricCharge.getChargeDate());
	    stmt.setString(index++, fabricCharge.getCharge());
	    stmt.setLong(index++, fabricCharge.getSupplier().getID());
	    stmt.setShort(index++, fabricCharge.getConsumed());
	    stmt.setLong(index++, sysUserID);
	    // The written timestamp is the server's current time, not the value the charge holds.
	    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

	    if (!createOperation) {
	        stmt.setLong(index++, fabricCharge.getID());
	    }
	
	    rows = stmt.executeUpdate();
	
	    // Only an update checks the row count, since zero rows means the ID has no row. Create
	    // returns the new ID, while store gets 0 and ignores it.
	    if (!createOperation && (rows == 0))	{
	    	throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	    }
	
	    return id;
	  }//end createOrstore

	@Override
	public long create( PreparedStatement stmt, FabricCharge fabricCharge, long sysUserID)
	throws SQLException{
	    return createOrStore(stmt, fabricCharge, sysUserID, true);
	}

	@Override
	public void store (PreparedStatement stmt, FabricCharge fabricCharge, long sysUserID) 
	throws SQLException{
	    createOrStore(stmt, fabricCharge, sysUserID, false);
	}

	/**
	 * Ends with "where 0 = 0", so getCollection can append any criteria behind a leading AND.
	 */
	private static String getSQLSelectAll() {
		return  " select FABRICCHARGE_ID, "+ 
				"       FABRIC_ID, "+
				"       FC.STOCKROOM_ID, "+
				"       ST.CODE, "+
				"       ST.NAME, "+
				"       CHARGEDATE, "+
				"       CHARGE, "+
				"       FC.SUPPLIER_ID, "+
				"       S.SUPPLIERNUMBER, "+
				"       S.NAME, "+
				"       CONSUMED, "+
				"       FC.SYSTEMUSER_ID, "+
				"       FC.TIMESTAMP "+
				"  from FABRICCHARGE FC "+
				"  join STOCKROOM ST "+
				"    on ST.STOCKROOM_ID = FC.STOCKROOM_ID "+
				"  join SUPPLIER S "+
				"    on S.SUPPLIER_ID = FC.SUPPLIER_ID "+
				" where 0 = 0 ";
	}

	private static String getSQLSelectOneRecord() {
		return  " select FABRICCHARGE_ID, "+
				"       FABRIC_ID, "+
				"       STOCKROOM_ID, "+
				"       CHARGEDATE, "+
				"       CHARGE, "+
				"       SUPPLIER_ID, "+
				"       CONSUMED, "+
				"       SYSTEMUSER_ID, "+
				"       TIMESTAMP "+
				"   from FABRICCHARGE "+
				"  where FABRICCHARGE_ID = ? ";
	}

	/**
	 * getParams is called with 9, the number of listed columns, so the column list and that count
	 * must change together.
	 */
	private static String getSQLInsert() {
		return  " insert into FABRICCHARGE "+
				" (FABRICCHARGE_ID, "+
				"  FABRIC_ID, "+
				"  STOCKROOM_ID, "+
				"  CHARGEDATE, "+
				"  CHARGE, "+
				"  SUPPLIER_ID, "+
				"  CONSUMED, "+
				"  SYSTEMUSER_ID, "+
				"  TIMESTAMP "+
				" ) "+
				" values "+
				" ( "+
				getParams(9) +
				" )";
	}

	private static String getSQLUpdate() {
		return  " update FABRICCHARGE "+
				"    set FABRIC_ID = ?, "+
				"        STOCKROOM_ID = ?, "+
				"        CHARGEDATE = ?, "+
				"        CHARGE = ?, "+
				"        SUPPLIER_ID = ?, "+
				"        CONSUMED = ?, "+
				"        SYSTEMUSER_ID = ?, "+
				"        TIMESTAMP = ? "+
				"  where FABRICCHARGE_ID = ? ";
	}

	private static String getSQLDelete() {
		return  " delete from FABRICCHARGE "+
				"  where FABRICCHARGE_ID = ? ";

	}

	/**
	 * Turns criteria property keys into expressions over the getSQLSelectAll query, so the aliased
	 * ones only resolve there. SYSTEM_USER yields a correlated subquery that reads the user name
	 * for the charge's SYSTEMUSER_ID. An unknown key throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if ("FABRIC".equals(property)) {
			return "FABRIC_ID";
		} else if ("SHOW_NOT_CONSUMED".equals(property)) {
			return "CONSUMED";
		} else if ("STOCKROOM".equals(property)) {
			return "FC.STOCKROOM_ID";
		} else if ("STOCKROOM_NAME".equals(property)) {
			return "ST.NAME";
		} else if ("STOCKROOM_NUMBER".equals(property)) {
			return "ST.CODE";
		} else if ("CHARGE".equals(property)) {
			return "CHARGE";
		} else if ("CHARGE_DATE".equals(property)) {
			return "CHARGEDATE";
		} else if ("SUPPLIER".equals(property)) {
			return "FC.SUPPLIER_ID";
		} else if ("SUPPLIER_NAME".equals(property)) {
			return "S.NAME";
		} else if ("SUPPLIER_NUMBER".equals(property)) {
			return "S.SUPPLIERNUMBER";
		} else if ("SYSTEM_USER".equals(property)) {
			return "(select SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = FC.SYSTEMUSER_ID)";
		} else if ("TIMESTAMP".equals(property)) {
			return "FC.TIMESTAMP";
		} else {
			throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(property).toString());
		}
	}

	/**
	 * Each returned charge has only its ID and consumed value set, in ascending order of consumed.
	 * The list exists before the query runs, so no matching rows gives an empty list rather than
	 * null.
	 */
	@Override
	public List<FabricCharge> getFabricCharges(long fabricID, long stockroomID)
	throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    List<FabricCharge> result = new ArrayList<FabricCharge>();
	
	    try {
		      String sqlStatement = "select FC.FABRICCHARGE_ID, "+
		    		                "       FC.CONSUMED "+
		    		                "  from FABRICCHARGE FC "+
		    		                " where FC.FABRIC_ID = ? "+
		    		                "   and FC.STOCKROOM_ID = ? "+
		    		                " order by FC.CONSUMED ";
		      stmt = con.prepareStatement(sqlStatement);
		      stmt.setLong(1, fabricID);
		      stmt.setLong(2, stockroomID);
	
		      rs = stmt.executeQuery();
	
		      while (rs.next()) {
		        FabricCharge fabricCharge = new FabricCharge(rs.getLong(1));
		        fabricCharge.setConsumed(rs.getShort(2));
		        result.add(fabricCharge);
		      }
		    } catch (Exception e) {
		          ExceptionHandlerServer.handle(e);
		    } finally {
		          DbUtils.close(rs, stmt);
		    }
		    return result;
		  }//end getFabricCharges
}
