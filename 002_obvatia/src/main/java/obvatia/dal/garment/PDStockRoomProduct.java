/*
 * Maps StockRoomProduct objects to rows of the STOCKROOMPRODUCT table for the persistence base
 * class. The constructor fills the inherited SQL fields from the private builders below. loadInfo,
 * create and store receive statements already prepared by the caller and only bind parameters and
 * execute them. getCollection and loadInfo read the same eight columns in the same order, so the
 * select column lists and the index arithmetic in both readers must change together. create and
 * store share createOrStore, which binds parameters in the order of the insert and update texts.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomProduct;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoomProduct extends PersistenceDelegate<StockRoomProduct> implements IPDStockRoomProduct
{
    public PDStockRoomProduct()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	public ArrayList<StockRoomProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockRoomProduct> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			// The base select ends in "where 0=0", so any criteria fragment F can be joined with
			// AND, giving "... where 0=0 AND F".
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a fragment was added, because the plain select has no
			// placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity; the list still grows as rows are added.
			al = new ArrayList<StockRoomProduct>(rs.getFetchSize());
			while (rs.next()){
				long id=rs.getLong(1);

				// index starts at 1 and is pre-incremented, so the first read below uses column 2
				// (STOCKROOM_ID) and the last uses column 8 (TIMESTAMP).
				int index = 1;
				// Set ID
				StockRoomProduct stockroomproduct = new StockRoomProduct(id);

				// StockRoom to stockroomproduct
				stockroomproduct.setStockroom(new StockRoom(rs.getLong(++index)));

				// Product to stockroomproduct
				stockroomproduct.setProduct( new Product(rs.getLong(++index)));

				// Customer to stockroomproduct
				long customerId = rs.getLong(++index);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing customer
				// apart from an ID of 0.
				if (rs.wasNull()) {
				stockroomproduct.setCustomer(null);
				} else {
				stockroomproduct.setCustomer(new Customer(customerId));
				}

				// CustomerOwned to stockroomproduct
				stockroomproduct.setCustomerOwned(rs.getString(++index));

				// Supplychainpergradecategory to stockroomproduct
				stockroomproduct.setSupplyChainPerGradeCategory(rs.getInt(++index));

				// SysUserID to stockroomproduct
				stockroomproduct.setSystemUserID(rs.getLong(++index));

				// Timestamp to stockroomproduct
				stockroomproduct.setTimestamp(rs.getTimestamp(++index));

				al.add(stockroomproduct);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			try {
			   DbUtils.close(rs, stmt);
			} catch (Exception e) {
			   ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	/**
	 *
	 * @param stmt
	 * @param stockroomproduct
	 * @throws Exception
	 */
	public void loadInfo(PreparedStatement stmt, StockRoomProduct stockroomproduct) throws Exception{
		ResultSet rs = null;
		int index = 1;
		try {
			// The statement must be the one-record select, whose single placeholder is the row ID.
			stmt.setLong(index, stockroomproduct.getID());

			rs = stmt.executeQuery();
   			if (!rs.next()){
				// A missing row is reported as an SQLException carrying the NO_DATA_FOUND code,
				// and no field of the object is set.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// Column 1 is the ID already held by the object; post-increment then reads columns 2
			// through 8 in select order.
			index = 2; // pointing to column #2

			// StockRoom to stockroomproduct
			stockroomproduct.setStockroom(new StockRoom(rs.getLong(index++)));

			// Product to stockroomproduct
			stockroomproduct.setProduct( new Product(rs.getLong(index++)));

			// Customer to stockroomproduct
			long customerId = rs.getLong(index++);
			if (rs.wasNull()) {
				stockroomproduct.setCustomer(null);
			} else {
				stockroomproduct.setCustomer(new Customer(customerId));
			}

			// CustomerOwned to stockroomproduct
			stockroomproduct.setCustomerOwned(rs.getString(index++));

			// SupplyChainPerGradeCategory to stockroomproduct
			stockroomproduct.setSupplyChainPerGradeCategory(rs.getInt(index++));

			// SysUserID to stockroomproduct
			stockroomproduct.setSystemUserID(rs.getLong(index++));

			// Timestamp to stockroomproduct
			stockroomproduct.setTimestamp(rs.getTimestamp(index++));

		}finally{
			DbUtils.close(rs);
		}
	}

	/**
	 * StockRoomProduct is an standalone object and has no details
	 * @param stockroomproduct
	 * @throws ServerArchipelException
	 */
	public void loadDetails(StockRoomProduct stockroomproduct) throws ServerArchipelException{
		return;
	}

	/**
	 * @param stmt
	 * @param stockroomproduct
	 * @return		returns the new ID on create, 0 otherwise
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, StockRoomProduct stockroomproduct,
								long sysUserID, boolean createOperation) throws Exception{
		long id = 0;
		int index = 1;
	   	// Placeholder layout: on create the ID takes position 1 and the fields take 2 to 8,
	   	// matching the eight insert columns; on store the fields take 1 to 7 and the ID fills 8,
	   	// the WHERE placeholder of the update.
	   	if (createOperation) {
			try {
	       		id = getTableNextID(Transaction.getConnection(), "STOCKROOMPRODUCT");
	   		}
			catch (Exception ex) {
				// Any failure to get the next ID becomes an SQLException with a resource-bundle
				// message, and the object keeps its previous ID.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
		   	stockroomproduct.setID( id );
	    	stmt.setLong( index++, stockroomproduct.getID() );
		}

		 //StockRoom
		stmt.setLong(index++, stockroomproduct.getStockroom().getID());
		//Product
		stmt.setLong(index++, stockroomproduct.getProduct().getID());
		//Customer
		if(stockroomproduct.getCustomer()==null){
			// A missing customer is written as a typed SQL NULL.
			stmt.setNull(index++, Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, stockroomproduct.getCustomer().getID());
		}
		// CustomerOwned
		stmt.setString(index++, stockroomproduct.getCustomerOwned());
		//SupplyChainPerGradeCategory
		stmt.setInt(index++, stockroomproduct.getSupplyChainPerGradeCategory());
		//SystemUser
		stmt.setLong(index++, sysUserID);
		//Timestamp
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) {
			stmt.setLong(index++, stockroomproduct.getID());
		}

		// TIMESTAMP receives the current time and SYSTEMUSER_ID the sysUserID argument, not the
		// object's own timestamp or user values.
		int rows = stmt.executeUpdate();

		// An update that matches no row means the ID is absent and is reported as NO_DATA_FOUND;
		// the insert row count is not checked.
		if (!createOperation && rows == 0){
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;

	}
	
	public long create(PreparedStatement stmt, StockRoomProduct stockroomproduct, long sysUserID)
			throws Exception{
		return createOrStore(stmt, stockroomproduct, sysUserID, true);
	}

	public void store(PreparedStatement stmt, StockRoomProduct stockroomproduct, long sysUserID)
			throws Exception{
		createOrStore(stmt, stockroomproduct, sysUserID, false);
	}

	/**
	 * All SELECT must start with this clause: " select ID, field2, field3, ..."
	 * Otherwise getCollection and loadInfo wont work.
	 * @return
	 */
	private static String getSQLSelectAll()
	{
		return " select STOCKROOMPRODUCT_ID, STOCKROOM_ID, PRODUCT_ID, CUSTOMER_ID, CUSTOMEROWNED, SUPPLYCHAINPERGRADECATEGORY, SYSTEMUSER_ID, TIMESTAMP " +
				" from STOCKROOMPRODUCT  where 0=0";
	}

	private static String getSQLSelectOneRecord()
	{
		return " select STOCKROOMPRODUCT_ID, STOCKROOM_ID, PRODUCT_ID, CUSTOMER_ID, CUSTOMEROWNED, SUPPLYCHAINPERGRADECATEGORY, SYSTEMUSER_ID, TIMESTAMP " +
			   " from STOCKROOMPRODUCT  where STOCKROOMPRODUCT_ID = ? ";
	}

	private static String getSQLInsert()
	{
		// The count passed to getParams must equal the eight listed columns and the eight values
		// createOrStore binds on create.
		return new StringBuilder()
			.append(" insert into STOCKROOMPRODUCT  ")
			.append("(STOCKROOMPRODUCT_ID, STOCKROOM_ID, PRODUCT_ID, CUSTOMER_ID, CUSTOMEROWNED, SUPPLYCHAINPERGRADECATEGORY, SYSTEMUSER_ID, TIMESTAMP ) ")
			.append(" values ( ")
			.append(getParams(8))
			.append(" )").toString();
	}

	private static String getSQLUpdate()
	{
		return " update STOCKROOMPRODUCT "
				+ " set "
				+ " STOCKROOM_ID = ?,"
				+ " PRODUCT_ID = ?,"
				+ " CUSTOMER_ID = ?,"
				+ " CUSTOMEROWNED = ?,"
				+ " SUPPLYCHAINPERGRADECATEGORY = ?,"
				+ " SYSTEMUSER_ID = ?,"
				+ " TIMESTAMP = ? "
				+ " where STOCKROOMPRODUCT_ID = ? ";
	}

	private static String getSQLDelete()
	{
		return " delete from STOCKROOMPRODUCT where STOCKROOMPRODUCT_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo()
	{
		// Reads the user and timestamp of one row and, through FOR UPDATE, holds a row lock until
		// the surrounding transaction ends.
		return " select SYSTEMUSER_ID, TIMESTAMP from STOCKROOMPRODUCT where STOCKROOMPRODUCT_ID = ? for update ";
	}
}
