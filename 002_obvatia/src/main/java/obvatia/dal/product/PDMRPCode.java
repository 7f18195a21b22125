/*
 * Reads and writes MRPCODE rows as MRPCode objects, and answers questions about which PRODUCT rows
 * reference a code. The constructor puts the insert, update, delete, single-row select and lock
 * SQL into inherited fields. create and store both go through createOrStore, and loadInfo fills an
 * object from the single-row select, so the bind order in those methods must follow the column
 * order of those strings. getCollection builds a filtered list query, getExtendedDTOMRPCode pairs
 * a code with the products that use it, and the two exists methods back reference and
 * duplicate-code checks. Active flags are stored as 'Y' or 'N'.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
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

import org.springframework.stereotype.Repository;

@Repository
public final class PDMRPCode extends PersistenceDelegate<MRPCode> implements IPDMRPCode {
	private static String getSQLSelectAll() {
		return " select MRPCODE_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP "
				+ " from MRPCODE "
				+ " where 0=0";
	}
	private static String getSQLSelectOneRecord() {
		return " select MRPCODE_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP "
				+ " from MRPCODE "
				+ " where MRPCODE_ID = ? "; 
	}
	/**
	 * getParams(6) supplies one placeholder per listed column, so the count has to change together
	 * with the column list.
	 */
	private static String getSQLInsert() {
		return " insert into MRPCODE "
				+ " (MRPCODE_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " values ( "
				+ getParams(6) + " )";
	}
	/**
	 * MRPCODE_ID is the last placeholder, which is why createOrStore binds it after the five SET
	 * values on update.
	 */
	private static String getSQLUpdate() {
		return " update MRPCODE "
				+ " set "
				+ " CODE = ?, DESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where MRPCODE_ID = ? ";
	}
	private static String getSQLDelete() {
    return " delete from MRPCODE where MRPCODE_ID = ? ";
	}
	/**
	 * FOR UPDATE holds a row lock until the transaction ends while returning the last user and
	 * time that changed the row.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from MRPCODE where MRPCODE_ID = ? for update ";
	}

	public PDMRPCode() {
		super();
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	@Override
	public String getDBColumnByProperty(String fieldName) {
		if (fieldName.equals("ACTIVE")) return "ACTIVE";
    return null;
  }
	
	@Override
	public ArrayList<MRPCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
		ArrayList<MRPCode> al = null;

		// -1 means no filter, because every check below requires a value above zero.
		long supplierID = -1;
		String productGroups = null;
		long stockRoomID = -1;
		long defaultSupplierID = -1;
		// The three product-related filters are taken out of sc before getSQLWhere runs, because
		// they have no MRPCODE column and become a join and subqueries below; the caller's sc
		// loses these conditions.
		if(sc != null) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("filterOnProductSupplier"); //can be null if the filter is not applied for Supplier
			if(co != null) {
				sc.removeCondition(co);
				supplierID = (Long) co.value;
			}			
			co = sc.getConditionForField("filterOnProductGroups"); //can be null if the filter is not applied for Product Groups
			if(co != null) {
				sc.removeCondition(co);
				productGroups = (String) co.value;			
			}
			co = sc.getConditionForField("filterSDISupplier"); // can be null if the filter is not on Stockroom & Supplier			
			if(co != null) {
				sc.removeCondition(co);
				ArrayList filter = (ArrayList) co.value;			
				// The stockroom filter applies only when the list holds exactly two Long entries,
				// stockroom ID first and default supplier ID second; any other size leaves both at
				// -1.
				if(filter != null && filter.size() == 2) {
					stockRoomID = (Long) filter.get(0);
					defaultSupplierID = (Long) filter.get(1); 			
				}	
			}			
		}
		// PRODUCT is joined only when a product-based filter is active, so an unfiltered call
		// reads MRPCODE alone.
		boolean addProductTable = (stockRoomID > 0 && defaultSupplierID > 0) || supplierID > 0 || productGroups != null; 
    try {
			// For example "3, 7" becomes {3, 7} and produces two placeholders in the IN list; with
			// no group filter the array is empty and no IN clause is added.
			long[] productGroupIDs = productGroups != null ? parseIDList(productGroups) : new long[0];
			// The PRODUCT join yields one row per matching product, and distinct on the ID
			// collapses these back to one row per MRP code.
			String sqlStatement = new StringBuilder("")
					.append(" select distinct(M.MRPCODE_ID), M.CODE, M.DESCRIPTION, M.ACTIVE, M.SYSTEMUSER_ID, M.TIMESTAMP ")
					.append(" from MRPCODE M ")
					.append(addProductTable ? " ,PRODUCT P " : " ")
					.append(" WHERE 0=0 ")
					.append(addProductTable ? " and M.MRPCODE_ID = P.MRPCODE_ID " : " ")
					.append(productGroups != null ? new StringBuilder(" and P.productgroup_id in (")
					.append(getParams(productGroupIDs.length))
					.append(")").toString() : " ").toString();
			// With both supplier and stockroom filters the conditions are ORed: a product
			// qualifies if it has that supplier, or if stockdefinitionperitem lists it for that
			// stockroom with that default supplier.
			if (stockRoomID > 0 && defaultSupplierID > 0) {
				if(supplierID > 0) {
					sqlStatement = sqlStatement.concat(" and (p.supplier_id = ? or (p.product_id in (select distinct(sdi.product_id) from stockdefinitionperitem sdi where sdi.stockroom_id = ? and sdi.defaultsupplier_id = ?) ))");
				} else {
					sqlStatement = sqlStatement.concat(" and (p.product_id in (select distinct(sdi.product_id) from stockdefinitionperitem sdi where sdi.stockroom_id = ? and sdi.defaultsupplier_id = ?) )");
				}
			} else if(supplierID > 0) {
				sqlStatement = sqlStatement.concat(" and p.supplier_id = ? ");
			}      
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
      stmt = con.prepareStatement(sqlStatement);      
      // Values are bound in the order the SQL fragments were appended: group IDs, then supplier,
      // stockroom and default supplier IDs, then the remaining criteria from index i. With groups
      // {3, 7} and only a supplier, for example, the groups take 1 and 2, the supplier takes 3,
      // and doBindVariables starts at 4.
      int i = 1;
			for (long productGroupID : productGroupIDs) {
				stmt.setLong(i++, productGroupID);
			}
			if (stockRoomID > 0 && defaultSupplierID > 0) {
				if(supplierID > 0) {
					stmt.setLong(i++, supplierID);
					stmt.setLong(i++, stockRoomID);
					stmt.setLong(i++, defaultSupplierID);		
				} else {
					stmt.setLong(i++, stockRoomID);
					stmt.setLong(i++, defaultSupplierID);		
				}
			} else if(supplierID > 0) {
				stmt.setLong(i++, supplierID);
			}
			if (sqlWhere != null) {
				doBindVariables(i, stmt, sc);
			}
			
      rs = stmt.executeQuery();
      // The fetch size only sets the initial capacity; the list grows as rows are added.
      al = new ArrayList<MRPCode>(rs.getFetchSize());
      while(rs.next()) {
				int index = 1;
        long id = rs.getLong(index++);
        MRPCode mrpCode = new MRPCode(id);
				mrpCode.setCode(rs.getString(index++));
				mrpCode.setDescription(rs.getString(index++)); 
				// Any value other than exactly "Y", including null, reads as inactive.
				mrpCode.setActive("Y".equals(rs.getString(index++))); 
	      mrpCode.setSystemUserID(rs.getLong(index++));
	      mrpCode.setTimestamp(rs.getTimestamp(index++));
        al.add(mrpCode);
      }
    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
    } finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ignoredExcdp) {
				ExceptionHandlerServer.handle(ignoredExcdp);
			}
		}
    return al;
	}
	
	/**
	 * Splits a comma-separated ID string and trims each part. An empty part or non-numeric text
	 * makes Long.parseLong throw, and getCollection passes that to ExceptionHandlerServer.handle.
	 */
	private static long[] parseIDList(String ids) {
		String[] parts = ids.split(",");
		long[] result = new long[parts.length];
		for (int k = 0; k < parts.length; k++) {
			result[k] = Long.parseLong(parts[k].trim());
		}
		return result;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MRPCode po) throws Exception {
		int index = 1;
		MRPCode mrpcode = po;
		ResultSet rs = null;
		try {
			// The ID is the only placeholder in the single-row select, and reading starts at
			// column 2 because column 1 is that same ID.
			stmt.setLong(index++, mrpcode.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 2;
				mrpcode.setCode(rs.getString(index++));
	      mrpcode.setDescription(rs.getString(index++));
	      mrpcode.setActive("Y".equals(rs.getString(index++)));
	      mrpcode.setSystemUserID(rs.getLong(index++));
	      mrpcode.setTimestamp(rs.getTimestamp(index++));
			} else {
				// A missing row is reported as an SQLException with NO_DATA_FOUND as its vendor
				// code and an empty reason and state.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);			
			}
		} finally {
			DbUtils.close(rs);
		}
	}
	/**
	 * inserts or updates a row in the database
	 * on create a new ID is fetched and set on po
	 */

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		MRPCode mrpcode = (MRPCode) po;
		// On create the new ID comes from getTableNextID and is set on po before binding, so the
		// caller sees it. A failure there is replaced by an SQLException with a localized message,
		// and the cause is not attached.
		if (createOperation) {
			try {
        id = getTableNextID(Transaction.getConnection(), "MRPCODE");
      } catch(Exception ex) {
        throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
      }
			mrpcode.setID(id);
			stmt.setLong(index++, mrpcode.getID());
		}
		stmt.setString(index++, mrpcode.getCode());
		stmt.setString(index++, mrpcode.getDescription());
		stmt.setString(index++, mrpcode.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is the application server's current time, not a value taken from po.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Zero rows on update means the ID no longer exists. The return value is the new ID on
		// create and 0 on store.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}	
	

	@Override
	public long create(PreparedStatement stmt, MRPCode po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, MRPCode po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	@Override
	public void remove(long id, boolean logNoDataFoundException, boolean executeActions) throws ServerArchipelException {
		super.remove(id, logNoDataFoundException, executeActions);
	}

	@Override
	public ArrayList getExtendedDTOMRPCode(long mrpCodeID) throws ServerArchipelException {
		
		// Element 0 is the loaded MRPCode and element 1 is the list of Product objects that
		// reference it.
		ArrayList result =new ArrayList(2);
		
		MRPCode mrp = new MRPCode(mrpCodeID);
		loadInfo(mrp);
		result.add(mrp);
		
		ArrayList productsHavingMRPCode = new ArrayList();
		Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
		
		try {
			String sqlStatement = new StringBuilder("")
					.append("SELECT p.product_id, p.code,")
					.append(PersistenceDelegate.getCFsDescriptionSubSelect("p.product_id", "product"))
					.append(", p.active ")
					.append("FROM product p ")
					.append("WHERE p.mrpcode_id = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			// The binding expects the description subselect to contribute the first placeholder,
			// set to the session language, so the MRP code ID is the second.
			stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(2, mrpCodeID);
      rs = stmt.executeQuery();      
      while(rs.next()) {
				int index = 1;
        Product p = new Product(rs.getLong(index++));
				p.setCode(rs.getString(index++));
				p.addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index++)));
				// Unlike the MRPCODE readers, the product's active flag is compared ignoring case.
				p.setActive("Y".equalsIgnoreCase(rs.getString(index++)));				
        productsHavingMRPCode.add(p);
      }
			
			// The list is added only after all rows are read; if the query fails and the handler
			// returns, result holds just the MRPCode.
			result.add(productsHavingMRPCode);
    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
    }finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return result;
	}

	@Override
	public boolean existsProductsHavingThisMRPCode(long MRPCodeID, boolean checkForActive) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
		
		// checkForActive limits the check to products whose active flag is 'Y'; only whether a
		// first row exists matters.
		String sqlStatement = new StringBuilder("")
				.append("select 'x' from product p where p.mrpcode_id = ? ")
				.append(checkForActive ? "and p.active = 'Y'" : "").toString();
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, MRPCodeID);
      rs = stmt.executeQuery();
			return rs.next();			
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
    } finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Reached only when an exception was handled without being rethrown.
		return false;
	}

	@Override
	public boolean existsMRPCode(MRPCode mrpCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
		
		// The code comparison ignores case, and the object's own row is excluded so storing an
		// unchanged code does not count as a duplicate.
		String sqlStatement = "select 'x' from mrpcode m where upper(m.code) = upper(?) and m.mrpcode_id <> ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, mrpCode.getCode());
			stmt.setLong(2, mrpCode.getID());
      rs = stmt.executeQuery();
			return rs.next();			
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
    } finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return false;
	}
}
