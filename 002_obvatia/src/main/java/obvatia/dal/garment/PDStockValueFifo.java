/*
 * Reads and writes FIFO stock-valuation lots in the STOCKVALUEFIFO table, where each row holds a
 * quantity, its remaining stock (QTYACTUALSTOCK) and a piece value, linked to a stock reservation
 * per quality grade. Single-row create, load, store and lock statements are built once in the
 * constructor and handed to the inherited persistence machinery, which drives create, store,
 * loadInfo and the lock query. Query methods join through STOCKRESERVATIONPERGRADE and
 * STOCKDEFINITIONPERITEM to filter by stock room, product, size and customer, then either map rows
 * back to StockValueFifo objects or sum quantities and quantity-times-value totals. Every database
 * method takes its connection from the current Transaction and routes SQL failures through
 * ExceptionHandlerServer.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockValueFifo;
import obvatia.bl.garment.StockValueFifoGeneral;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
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

/**
 * Persistence delegate for StockValueFifo; column order in the select, insert and update strings
 * must stay aligned with the positional reads in the mappers and the binds in createOrStore.
 */
@Repository
public final class PDStockValueFifo extends PersistenceDelegate<StockValueFifo> implements IPDStockValueFifo {
	/**
	 * Fills the inherited SQL fields so the base class can run load, create, store, remove and
	 * lock without asking this class for SQL again.
	 */
	public PDStockValueFifo() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
    
	/**
	 * Returns lots matching the criteria in FIFO order, oldest transaction date first and lot ID
	 * as tie-breaker, so lots on the same date keep a stable order. A SQLException goes to the
	 * handler, and the list is returned as far as it was built, which is null if the failure came
	 * before it was created.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
            // The pseudo-property purchaseOrderNumberOrderBy is a sort switch, not a filter; it is
            // removed from the caller's criteria so getSQLWhere does not turn it into a WHERE
            // condition.
            boolean orderByPO = false;
            
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("purchaseOrderNumberOrderBy");
                if (co != null) {
                    orderByPO = true;
                    sc.removeCondition(co);
                }
            }
            
			// The base select ends with "where 0=0", so any generated condition can be appended
			// with a leading AND.
			String sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));

			// With the switch set, lots are grouped by purchase order number, highest first and
			// rows without one last, before the usual date and ID ordering.
			sqlStatement = sqlStatement.concat(" ORDER BY " + (orderByPO ? " purchaseordernumber desc nulls last, " : " " )
													+" TRANSACTIONDATE asc, STOCKVALUEFIFO_ID asc");
			
			stmt = con.prepareStatement(sqlStatement);

			// bind the criteria values to the statement
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint; a value of zero still gives a usable,
			// growable list.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				StockValueFifo stockvaluefifo = new StockValueFifo(id);

				long stockReservationPerGradeID = rs.getLong(index++);
				// wasNull is checked after each getLong on a nullable column because getLong
				// returns 0 for SQL NULL; this keeps "no reference" as null instead of a zero ID.
				if (rs.wasNull())
					stockvaluefifo.setStockReservationPerGrade(null);
				else
					stockvaluefifo.setStockReservationPerGrade(
						new StockReservationPerGrade(stockReservationPerGradeID));

				stockvaluefifo.setTransactionDate(
					rs.getDate(index++));

				stockvaluefifo.setTransactionType(rs.getInt(index++));

				stockvaluefifo.setOrigin(rs.getInt(index++));

				long purchaseOrderNumber = rs.getLong(index++);
				if (rs.wasNull())
					stockvaluefifo.setPurchaseOrderNumber(null);
				else
					stockvaluefifo.setPurchaseOrderNumber(purchaseOrderNumber);

				stockvaluefifo.setQuantity(rs.getLong(index++));

				stockvaluefifo.setQtyActualStock(rs.getLong(index++));

				stockvaluefifo.setPieceValue(rs.getDouble(index++));

				long workOrderNumber = rs.getLong(index++);
				if (rs.wasNull())
					stockvaluefifo.setWorkOrderNumber(null);
				else
					stockvaluefifo.setWorkOrderNumber(workOrderNumber);
				
				stockvaluefifo.setRemark(rs.getString(index++)); 
				
				stockvaluefifo.setSystemUserID(rs.getLong(index++));
				stockvaluefifo.setTimestamp(rs.getTimestamp(index++));

				long deliveryNoteNumber = rs.getLong(index++);
				if (rs.wasNull())
					stockvaluefifo.setDeliveryNoteNumber(null);
				else
					stockvaluefifo.setDeliveryNoteNumber(deliveryNoteNumber);
				
				// Columns are read strictly by position, 14 in all, matching the column list of
				// getSQLSelectAll.
				al.add(stockvaluefifo);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Fills an existing object from the single-row LOAD statement; the caller owns and closes the
	 * statement, this method closes only its result set.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, StockValueFifo po)	throws Exception {
		int index = 1;
		StockValueFifo stockvaluefifo = po;
		// The object's ID is the only bind parameter of the LOAD query.
		stmt.setLong(1, stockvaluefifo.getID());
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 2 because column 1 is the ID the object already
				// carries.
				index = 2;

				long stockReservationPerGradeID = rs.getLong(
									  index++);
				if (rs.wasNull())
					stockvaluefifo.setStockReservationPerGrade(null);
				else
					stockvaluefifo.setStockReservationPerGrade(
						new StockReservationPerGrade(stockReservationPerGradeID));

				stockvaluefifo.setTransactionDate(
					rs.getDate(index++));

				stockvaluefifo.setTransactionType(rs.getInt(index++));

				stockvaluefifo.setOrigin(rs.getInt(index++));

				long purchaseOrderNumber = rs.getLong(index++);
				if (rs.wasNull())
					stockvaluefifo.setPurchaseOrderNumber(null);
				else
					stockvaluefifo.setPurchaseOrderNumber(purchaseOrderNumber);

				stockvaluefifo.setQuantity(rs.getLong(index++));

				stockvaluefifo.setQtyActualStock(rs.getLong(index++));

				stockvaluefifo.setPieceValue(rs.getDouble(index++));

				long workOrderNumber = rs.getLong(index++);
				if (rs.wasNull())
					stockvaluefifo.setWorkOrderNumber(null);
				else
					stockvaluefifo.setWorkOrderNumber(workOrderNumber);

				stockvaluefifo.setRemark(rs.getString(index++));

				stockvaluefifo.setSystemUserID(rs.getLong(index++));
				stockvaluefifo.setTimestamp(rs.getTimestamp(index++));
				
				long deliveryNoteNumber = rs.getLong(index++);
				if (rs.wasNull())
					stockvaluefifo.setDeliveryNoteNumber(null);
				else
					stockvaluefifo.setDeliveryNoteNumber(deliveryNoteNumber);
			} else {
				// A missing row is reported as a SQLException with the handler's NO_DATA_FOUND
				// code, so callers can tell it apart from other SQL errors.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		finally {
			DbUtils.close(rs);
		}
	}
    
    
    
	/**
	 * Loads the linked reservation per grade and then its quality grade; a lot without a
	 * reservation would fail here on the null reference.
	 */
	@Override
	public void loadDetails(StockValueFifo po) throws ServerArchipelException {
		StockValueFifo stockvaluefifo = po;
		genericLoadInfo(stockvaluefifo.getStockReservationPerGrade());
		// This call comes second because the quality grade is taken from the reservation after the
		// reservation has been loaded.
		genericLoadInfo(stockvaluefifo.getStockReservationPerGrade().getQualityGrade());
	}

	/**
	 * Shared binder for the insert and update statements. On create it draws a new ID and binds it
	 * first, giving 14 parameters; on store the ID goes last for the WHERE clause, giving 13 SET
	 * values plus one key. Returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
		throws Exception {
		long id = 0;
		int index = 1;
		StockValueFifo stockvaluefifo = (StockValueFifo) po;

		if (createOperation) {
			try {
				// Any failure to draw the next table ID is replaced by a SQLException carrying a
				// localized message, so the original cause is not passed on.
				id =
						getTableNextID(
						                        Transaction.getConnection(),
						                        "STOCKVALUEFIFO");
			} catch (Exception ex) {
				throw new SQLException(
				                        getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			stockvaluefifo.setID(id);
			// The ID is set on the object before binding, so the caller sees it even though it is
			// only returned at the end.
			stmt.setLong(index++, stockvaluefifo.getID());
		}

		// Each nullable foreign key or number is bound as NUMERIC NULL when absent, matching the
		// wasNull checks on the read side.
		if (stockvaluefifo.getStockReservationPerGrade() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++,
			             stockvaluefifo.getStockReservationPerGrade().getID());

		stmt.setDate(index++, stockvaluefifo.getTransactionDate());
		stmt.setInt(index++, stockvaluefifo.getTransactionType());
		stmt.setInt(index++, stockvaluefifo.getOrigin());
		
		if (stockvaluefifo.getPurchaseOrderNumber() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, stockvaluefifo.getPurchaseOrderNumber());

		stmt.setLong(index++, stockvaluefifo.getQuantity());
		stmt.setLong(index++, stockvaluefifo.getQtyActualStock());
		stmt.setDouble(index++, stockvaluefifo.getPieceValue());

		if (stockvaluefifo.getWorkOrderNumber() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, stockvaluefifo.getWorkOrderNumber());

		stmt.setString(index++, stockvaluefifo.getRemark());

		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current server time and the user is the sysUserID
		// argument; the object's own timestamp and user values are not written.
		stmt.setTimestamp(
		                        index++, new Timestamp(System.currentTimeMillis()));
		
		if (stockvaluefifo.getDeliveryNoteNumber() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, stockvaluefifo.getDeliveryNoteNumber());


		// For an update the key is the last placeholder, after DELIVERYNOTENUMBER.
		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();
		
		// An update that matches no row raises NO_DATA_FOUND; an insert's row count is not
		// checked.
		if (!createOperation)
			if (rows == 0)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, StockValueFifo po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, StockValueFifo po, long sysUserID)
		throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	
	/**
	 * The alias A is required because getDBColumnByProperty returns A-qualified columns for WHERE
	 * clauses built from criteria.
	 */
	private static String getSQLSelectAll() {
		return "select A.STOCKVALUEFIFO_ID, A.STOCKRESERVATIONPERGRADE_ID, "+
			"A.TRANSACTIONDATE, A.TRANSACTIONTYPE, A.ORIGIN, "+
			"A.PURCHASEORDERNUMBER, A.QUANTITY, A.QTYACTUALSTOCK, A.PIECEVALUE, "+
			"A.WORKORDERNUMBER, A.REMARK, A.SYSTEMUSER_ID, "+
			"A.TIMESTAMP, A.DELIVERYNOTENUMBER "+
			"from STOCKVALUEFIFO A "+
			"where 0=0 ";
	}
	
	/**
	 * Same 14 columns as getSQLSelectAll, keyed by ID; loadInfo skips the first column.
	 */
	private static String getSQLSelectOneRecord() {
		return "select STOCKVALUEFIFO_ID, STOCKRESERVATIONPERGRADE_ID, "+
			"TRANSACTIONDATE, TRANSACTIONTYPE, ORIGIN, PURCHASEORDERNUMBER, "+
			"QUANTITY, QTYACTUALSTOCK, PIECEVALUE, WORKORDERNUMBER, REMARK, SYSTEMUSER_ID, "+
			"TIMESTAMP, DELIVERYNOTENUMBER "+
			"from STOCKVALUEFIFO "+
			"where STOCKVALUEFIFO_ID = ?";
	}
	/**
	 * getParams(14) must match the 14 listed columns and the 14 parameters bound by createOrStore
	 * on create.
	 */
	private static String getSQLInsert() {
		return "insert into STOCKVALUEFIFO ("+
				"STOCKVALUEFIFO_ID, STOCKRESERVATIONPERGRADE_ID, "+
				"TRANSACTIONDATE, TRANSACTIONTYPE, "+
				"ORIGIN, PURCHASEORDERNUMBER, QUANTITY, QTYACTUALSTOCK, "+
				"PIECEVALUE, WORKORDERNUMBER, REMARK, SYSTEMUSER_ID, "+
				"TIMESTAMP, DELIVERYNOTENUMBER "+
				") values ( "+getParams(14)+" )";
	}
	/**
	 * Omits STOCKVALUEFIFO_ID from the SET list; it is bound as the final WHERE parameter.
	 */
	private static String getSQLUpdate() {
		return "update STOCKVALUEFIFO set STOCKRESERVATIONPERGRADE_ID = ?, "+ 
				"TRANSACTIONDATE = ?, TRANSACTIONTYPE = ?, "+
                "ORIGIN = ?, PURCHASEORDERNUMBER = ?, QUANTITY = ?, QTYACTUALSTOCK = ?, "+
				"PIECEVALUE = ?, WORKORDERNUMBER = ?, REMARK = ?, SYSTEMUSER_ID = ?, "+
                "TIMESTAMP = ?, DELIVERYNOTENUMBER = ? "+
                " where STOCKVALUEFIFO_ID = ? ";
	}
	private static String getSQLDelete() {
		return "delete from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = ? ";
	}
	/**
	 * Row-locking select returning the last writer and timestamp; the lock holds until the
	 * surrounding transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = ? for update ";
	}
    

    /**
     * Looks for an existing lot with the same reservation, date, type, origin, purchase order,
     * work order and piece value, ignoring quantities. Returns its ID, or -1 when none exists or
     * when a handled error occurs. If several rows match, the first one the database returns is
     * used.
     */
    @Override
    public long getUnique(StockValueFifo po) throws ServerArchipelException {
    	StockValueFifo stockValueFifo = po;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// A null purchase or work order number matches stored rows where it is either NULL or
			// 0, because nvl maps NULL to 0; such a value then gets no bind parameter.
			String sqlStatement =
				"select STOCKVALUEFIFO_ID from STOCKVALUEFIFO "+
				"where STOCKRESERVATIONPERGRADE_ID = ? and "+
				"TRANSACTIONDATE = ? and TRANSACTIONTYPE = ? "+
				"and ORIGIN = ? and "+
				(stockValueFifo.getPurchaseOrderNumber() != null
				? " PURCHASEORDERNUMBER = ? "
				: " nvl(PURCHASEORDERNUMBER, 0) = 0 ")+ 
				"and "+ (stockValueFifo.getWorkOrderNumber() != null
				? " WORKORDERNUMBER = ? "
				: " nvl(WORKORDERNUMBER, 0) = 0 ")+ "and PIECEVALUE = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// The reservation per grade must be non-null; its ID is the first parameter.
			stmt.setLong(index++, stockValueFifo.getStockReservationPerGrade().getID());
			stmt.setDate(index++, stockValueFifo.getTransactionDate());
			stmt.setInt(index++, stockValueFifo.getTransactionType());
			stmt.setInt(index++, stockValueFifo.getOrigin());

			// Binding is conditional in exactly the same way as the SQL text, so placeholder
			// positions stay aligned; with both numbers null, piece value lands at index 5.
			if (stockValueFifo.getPurchaseOrderNumber() != null)
				stmt.setLong(index++, stockValueFifo.getPurchaseOrderNumber());

			if (stockValueFifo.getWorkOrderNumber() != null)
				stmt.setLong(index++, stockValueFifo.getWorkOrderNumber());

			stmt.setDouble(index++, stockValueFifo.getPieceValue());

			rs = stmt.executeQuery();

			// Only the first matching ID is returned; further matches are ignored.
			if (rs.next())
				return rs.getLong(1);
			else
				return -1;
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
				DbUtils.close(rs);
			} catch (Exception e) {
			    ExceptionHandlerServer.handle(e);
			}
		}
		// Reached only after the handler has dealt with an exception without leaving the method.
		return -1;
    }


	/**
	 * Maps a criteria property name to the SQL column it filters on. The svfg_ and Grade Code
	 * entries use the P, PG and QG aliases, which exist only in the joined queries of
	 * getAllStockValueFifoGeneral and getAllStockValueFifoDetails. A null property fails on the
	 * first equals call.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// purchaseOrderNumber and purchaseOrderNumberOrderBy map to the same column; getCollection
		// removes the OrderBy one before WHERE generation. Unknown names throw
		// IllegalArgumentException.
		if (property.equals("stockReservationPerGrade"))
			return "A.STOCKRESERVATIONPERGRADE_ID";
		else if (property.equals("qtyActualStock"))
			return "A.QTYACTUALSTOCK";
		else if (property.equals("transactionType"))
			return "A.TRANSACTIONTYPE";
		else if (property.equals("workOrderNumber"))
			return "A.WORKORDERNUMBER";
		else if (property.equals("purchaseOrderNumber"))
			return "A.PURCHASEORDERNUMBER";
		else if (property.equals("purchaseOrderNumberOrderBy"))
			return "A.PURCHASEORDERNUMBER";
		else if (property.equals("quantity"))
			return "A.QUANTITY";
		else if (property.equals("pieceValue"))
			return "A.PIECEVALUE";
		else if (property.equals("origin"))
			return "A.ORIGIN";
		else if (property.equals("transactionDate"))
			return "A.TRANSACTIONDATE";
		else if (property.equals("deliveryNoteNumber"))
			return "A.DELIVERYNOTENUMBER";
		else if (property.equals("svfg_product"))
			return "P.CODE";
		else if (property.equals("svfg_productgroup"))
			return "PG.CODE";
		else if (property.equals("Grade Code"))
			return "QG.CODE";
			
		else throw new IllegalArgumentException("Wrong property : "+property);
	}



	/**
	 * Summarizes remaining stock per product in one stock room, splitting it into general stock
	 * (no customer) and customer stock and adding up their value. Rows come ordered by product ID,
	 * and totals are flushed each time the product changes. Returns null when no row matches.
	 */
	@Override
	public ArrayList getAllStockValueFifoGeneral(long stockroomID, long customerID, 
										long purchaseNr, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList al = null;

		try {
			// Selected columns by position: 1 product ID, 2 product code, 3 product description, 4
			// remaining quantity, 5 customer ID, 6 piece value, 7 group code, 8 group description;
			// the loop reads them by these numbers.
			String sqlStatement =
				"select c.product_id , p.code, "+
				getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession()
				                                                .getCurrentLanguage().getID()))+""+
				",a.qtyactualstock, c.customer_id, a.piecevalue, pg.code, "+
				getCFsDescriptionSubSelect("P.PRODUCTGROUP_ID", 
					"PRODUCTGROUP", String.valueOf(getSession().getCurrentLanguage().getID()))+
				"from stockvaluefifo a, stockreservationpergrade b, stockdefinitionperitem c, product p, productgroup pg "+
				"where a.stockreservationpergrade_id = b.stockreservationpergrade_id "+
				"and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id "+
				"and c.product_id = p.product_id "+
				"and p.productgroup_id = pg.productgroup_id " +
				"and c.stockroom_id = ? ";
				
			// A purchase order filter is added only for positive numbers; zero or negative means
			// all orders.
			if (purchaseNr > 0)
				sqlStatement = sqlStatement+"and a.purchaseordernumber = ? ";
			
			// A positive customer ID limits results to products that customer has a stock
			// definition for in this room. The ID is inlined as a number rather than bound, so the
			// parameter index is unaffected.
			if (customerID > 0) {
				sqlStatement = sqlStatement+" and exists "+
											" (select * from stockdefinitionperitem d "+
											" where d.stockroom_id = c.stockroom_id "+
											" and d.product_id = c.product_id "+
                                            " and customer_id = "+String.valueOf(customerID)+" ) ";
			}
			
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
			
			sqlStatement = sqlStatement.concat("order by c.product_id ");

			stmt = con.prepareStatement(sqlStatement);

			// Parameter order: stock room, then the optional purchase order, then criteria values
			// starting at the next free index.
			int index = 1;
			stmt.setLong(index++, stockroomID);
			if (purchaseNr > 0)
				stmt.setLong(index++, purchaseNr);
				
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);

			rs = stmt.executeQuery();
            long productID = 0;
            String code = "";
            String pg_code = "";
            String descr = "";
            String pg_descr = "";
			// Running totals for the product currently being accumulated; productID 0 means no
			// product has been seen yet.
			long id = 0, qtyGeneral = 0, qtyCustomer = 0, qty = 0, cust_id = 0;
			double pieceValue = 0, value = 0;
			while (rs.next()) {
				// The list is created only on the first row, so an empty result returns null
				// instead of an empty list.
				if (al == null) al = new ArrayList();
				
				id = rs.getLong(1);
				// Control break: a new product ID closes the previous product's totals into one
				// summary object. Example: product 7 with a general row of 3 at 10.0 and a
				// customer row of 2 at 12.0 gives general 3, customer 2, value 54.0.
				if (productID > 0 && productID != id) {
					StockValueFifoGeneral svfg = new StockValueFifoGeneral();
					svfg.setStockroom(new StockRoom(stockroomID));
					
					svfg.setProduct(new Product(productID));
					svfg.getProduct().setCode(code);
					svfg.getProduct().addDescription(new DescriptionObject('U', 
						getSession().getCurrentLanguage(), descr));

					ProductGroup pg = new ProductGroup(); 
					pg.setCode(pg_code);
					pg.addDescription(new DescriptionObject('U', 
						getSession().getCurrentLanguage(), pg_descr));
					svfg.setProductgroup(pg);
						
					svfg.setGeneralStockQty(qtyGeneral);
					svfg.setCustomerStockQty(qtyCustomer);
					svfg.setValue(value);
					
					al.add(svfg);
					// Totals reset only here, after a flush; the code and description variables
					// are simply overwritten by the next row.
					qtyGeneral = 0; qtyCustomer = 0; value = 0;
				}	
				productID = id;				
				code = rs.getString(2); 				
				descr = rs.getString(3); 
				pg_code = rs.getString(7); 				
				pg_descr = rs.getString(8); 
				qty = rs.getLong(4);
				pieceValue = rs.getDouble(6);
				cust_id = rs.getLong(5);

				// wasNull refers to column 5, the customer ID just read, so a NULL customer marks
				// general stock.
				if (rs.wasNull()) {
					// general stock
					qtyGeneral += qty;
					value += qty * pieceValue;				
				}
				else if ((customerID > 0 && customerID == cust_id) || customerID <= 0) {
					qtyCustomer += qty;
					value += qty * pieceValue;
				}
			}
			
			// Flushes the last product, which the in-loop break never reaches because no later
			// product follows it.
			if (productID > 0) {
				StockValueFifoGeneral svfg = new StockValueFifoGeneral();
				svfg.setStockroom(new StockRoom(stockroomID));
				svfg.setProduct(new Product(productID));
				svfg.getProduct().setCode(code);
				svfg.getProduct().addDescription(new DescriptionObject('U',
					   getSession().getCurrentLanguage(), descr));
				ProductGroup pg = new ProductGroup();
				pg.setCode(pg_code);
				pg.addDescription(new DescriptionObject('U', 
					   getSession().getCurrentLanguage(), pg_descr));
				svfg.setProductgroup(pg);					
				svfg.setGeneralStockQty(qtyGeneral);
				svfg.setCustomerStockQty(qtyCustomer);
				svfg.setValue(value);

				al.add(svfg);				
			}
			// On success the list is returned here; the later return is reached only after a
			// handled SQLException.
			return al;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(rs);
		}
		return al;
	}



    /**
     * Lists the individual lots for one stock room, product and size, each with its quality grade
     * ID, code and localized description, newest transaction first.
     */
    @Override
    public ArrayList getAllStockValueFifoDetails(long stockRoomID, long productID, long sizeID, long customerID,
                                                                        boolean showEntireHistory, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement =
                "select A.STOCKVALUEFIFO_ID, A.STOCKRESERVATIONPERGRADE_ID, A.TRANSACTIONDATE,"+
                "A.TRANSACTIONTYPE, A.ORIGIN, A.PURCHASEORDERNUMBER, A.QUANTITY, A.QTYACTUALSTOCK, "+
                "A.PIECEVALUE, A.WORKORDERNUMBER, A.REMARK, A.SYSTEMUSER_ID, A.TIMESTAMP, B.QUALITYGRADE_ID, "+
                "QG.CODE, "+
                getCFsDescriptionSubSelect(" QG.QUALITYGRADE_ID", "QUALITYGRADE", String.valueOf(getSession()
                                                                   .getCurrentLanguage().getID()))+""+
                ",A.DELIVERYNOTENUMBER "+
                " from "+
                "STOCKVALUEFIFO A,STOCKRESERVATIONPERGRADE B, STOCKDEFINITIONPERITEM C,"+
                "QUALITYGRADE QG "+
                "where A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID "+
                "AND B.STOCKDEFINITIONPERITEM_ID = C.STOCKDEFINITIONPERITEM_ID "+
                "AND B.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "+
                "AND C.STOCKROOM_ID = ? "+
                "AND C.PRODUCT_ID = ? "+
                "AND C.SIZEDEFINITION_ID = ? ";
                
                // A positive customer ID shows only that customer's stock (inlined, not bound);
                // otherwise only general stock, where the customer is NULL or 0.
                if (customerID > 0)
                    sqlStatement += " AND C.CUSTOMER_ID = "+String.valueOf(customerID);
                else
                    sqlStatement += " AND nvl(C.CUSTOMER_ID, 0) = 0 ";
                    
                // Without full history only lots that still hold stock are listed; consumed lots
                // with zero remaining quantity are hidden.
                if (!showEntireHistory)
                    sqlStatement += " AND A.QTYACTUALSTOCK > 0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));

            // Descending order, newest lot first, is the reverse of getCollection's FIFO order.
            sqlStatement = sqlStatement.concat(" ORDER BY TRANSACTIONDATE DESC, STOCKVALUEFIFO_ID DESC");
            
            stmt = con.prepareStatement(sqlStatement);
            // The three fixed parameters take positions 1 to 3, so criteria binding starts at 4.
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);

            // bind the criteria values to the statement
            if (sqlWhere != null)
                doBindVariables(4, stmt, sc);

            // Any Exception, not only SQLException, goes to the handler; the list is then returned
            // as far as it was built.
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                StockValueFifo stockvaluefifo = new StockValueFifo(id);

                long stockReservationPerGradeID = rs.getLong(index++);
                if (rs.wasNull())
                    stockvaluefifo.setStockReservationPerGrade(null);
                else
                    stockvaluefifo.setStockReservationPerGrade(
                        new StockReservationPerGrade(stockReservationPerGradeID));

                stockvaluefifo.setTransactionDate(
                    rs.getDate(index++));

                stockvaluefifo.setTransactionType(rs.getInt(index++));

                stockvaluefifo.setOrigin(rs.getInt(index++));

                long purchaseOrderNumber = rs.getLong(index++);
                if (rs.wasNull())
                    stockvaluefifo.setPurchaseOrderNumber(null);
                else
                    stockvaluefifo.setPurchaseOrderNumber(purchaseOrderNumber);

                stockvaluefifo.setQuantity(rs.getLong(index++));

                stockvaluefifo.setQtyActualStock(rs.getLong(index++));

                stockvaluefifo.setPieceValue(rs.getDouble(index++));

                long workOrderNumber = rs.getLong(index++);
                if (rs.wasNull())
                    stockvaluefifo.setWorkOrderNumber(null);
                else
                    stockvaluefifo.setWorkOrderNumber(workOrderNumber);

                stockvaluefifo.setRemark(rs.getString(index++));

                stockvaluefifo.setSystemUserID(rs.getLong(index++));
                stockvaluefifo.setTimestamp(rs.getTimestamp(index++));
                
                // The join to QUALITYGRADE guarantees a reservation per grade, so dereferencing it
                // here is safe. Columns 14 to 16 carry grade ID, code and description, and column
                // 17 is the delivery note.
                stockvaluefifo.getStockReservationPerGrade().setQualityGrade(new QualityGrade(rs.getLong(index++)));
                stockvaluefifo.getStockReservationPerGrade().getQualityGrade().setCode(rs.getString(index++));
                stockvaluefifo.getStockReservationPerGrade().getQualityGrade().addDescription(
                                                new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));                
                long deliveryNoteNumber = rs.getLong(index++);
                if (rs.wasNull())
                    stockvaluefifo.setDeliveryNoteNumber(null);
                else
                    stockvaluefifo.setDeliveryNoteNumber(deliveryNoteNumber);
                
                al.add(stockvaluefifo);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    

	/**
	 * Returns a two-element list: remaining quantity as a Long, then total value as a Double, over
	 * all matching lots. Both stay 0 when nothing matches and keep their partial sums after a
	 * handled error.
	 */
	@Override
	public ArrayList getActualStockValue(long stockRoomID, long productID, String minSize, String maxSize, 
										int stockType, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        ArrayList al = new ArrayList();
		long qty = 0;
		double value = 0;
		try {
			String sqlStatement =
				"SELECT A.QTYACTUALSTOCK, A.PIECEVALUE "+
					"FROM STOCKVALUEFIFO A,"+
					"STOCKRESERVATIONPERGRADE B, "+
					"STOCKDEFINITIONPERITEM C, "+
					"SIZEDEFINITION D "+
					"where A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID "+
					"AND B.STOCKDEFINITIONPERITEM_ID = C.STOCKDEFINITIONPERITEM_ID "+
					"AND C.SIZEDEFINITION_ID = D.SIZEDEFINITION_ID "+
					"AND C.STOCKROOM_ID = ? "+
					"AND C.PRODUCT_ID = ? ";

			// stockType 1 restricts to general stock and 2 to the given customer (inlined); any
			// other value applies no customer filter.
			if (stockType == 1) {
			    sqlStatement += " AND nvl(C.CUSTOMER_ID, 0) = 0 ";
			}
			else if (stockType == 2) {
                sqlStatement += " AND C.CUSTOMER_ID = "+String.valueOf(customerID);
            }
			
			// An empty minSize and the value ZZZZZZ for maxSize mean an open bound, so no
			// condition and no parameter is added. Size codes are compared as strings.
			if (!minSize.equals(""))
				sqlStatement += " AND D.CODE >= ? ";
				
			if (!maxSize.equals("ZZZZZZ"))
				sqlStatement += " AND D.CODE <= ? ";				
				
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, productID);
			// Optional size parameters start at 3 and are bound in the same order as their
			// conditions were appended.
			int index = 3;
			if (!minSize.equals(""))
				stmt.setString(index++, minSize);
			if (!maxSize.equals("ZZZZZZ"))
				stmt.setString(index++, maxSize);
			
			rs = stmt.executeQuery();

			// Value is quantity times piece value per lot. Example: lots (4, 2.5) and (6, 3.0)
			// give quantity 10 and value 28.0.
			while (rs.next()) {
				qty += rs.getLong(1);
				value += (rs.getLong(1) * rs.getDouble(2));
			}
		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// These two elements are added even after a handled exception, so callers can rely on
		// positions 0 and 1.
		al.add(Long.valueOf(qty));
		al.add(Double.valueOf(value));

		return al;		
	}
    
        
	
	/**
	 * Sets remaining stock to zero on every lot that still holds stock for a new-garment grade
	 * matching the room, product, customer and size filters, stamping each with the session user
	 * and the current time.
	 */
	@Override
	public void updateActualStockValue(long stockRoomID, long productID, String minSize, String maxSize, 
										int stockType, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The update goes through an IN subquery because the filters need joins that an UPDATE
			// on a single table cannot express directly.
			String sqlStatement =
				"UPDATE STOCKVALUEFIFO SET QTYACTUALSTOCK = 0,"+
					"SYSTEMUSER_ID = ?,TIMESTAMP = ? "+
					"WHERE STOCKVALUEFIFO_ID IN (SELECT A.STOCKVALUEFIFO_ID "+
					"FROM STOCKVALUEFIFO A,STOCKRESERVATIONPERGRADE B, "+
					"STOCKDEFINITIONPERITEM C, SIZEDEFINITION D, QUALITYGRADE QG "+
					"where A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID "+
					"AND B.STOCKDEFINITIONPERITEM_ID = C.STOCKDEFINITIONPERITEM_ID "+
					"AND C.SIZEDEFINITION_ID = D.SIZEDEFINITION_ID "+
					"AND B.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "+ 
					"AND QG.NEWGARMENT = 'Y' "+
					"AND C.STOCKROOM_ID = ? "+
					"AND C.PRODUCT_ID = ? "+
					"AND A.QTYACTUALSTOCK > 0 ";

			// Same stockType and size rules as getActualStockValue, but only grades flagged
			// NEWGARMENT = 'Y' and only lots with positive stock are affected.
			if (stockType == 1) {
			    sqlStatement += " AND nvl(C.CUSTOMER_ID, 0) = 0 ";
			}
			else if (stockType == 2) {
                sqlStatement += " AND C.CUSTOMER_ID = "+String.valueOf(customerID);
            }
			
			if (!minSize.equals(""))
				sqlStatement += " AND D.CODE >= ? ";
				
			if (!maxSize.equals("ZZZZZZ"))
				sqlStatement += " AND D.CODE <= ? ";				
				
			// Closes the IN subquery after all optional conditions have been appended.
			sqlStatement += ")";
			
			stmt = con.prepareStatement(sqlStatement);

			// User and timestamp belong to the SET clause and come first, so the filter parameters
			// start at 3.
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, stockRoomID);
			stmt.setLong(4, productID);
			// Size bounds continue from 5, in the order their conditions were added.
			int index = 5;
			if (!minSize.equals(""))
				stmt.setString(index++, minSize);
			if (!maxSize.equals("ZZZZZZ"))
				stmt.setString(index++, maxSize);

			stmt.executeUpdate();

		} catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
			    ExceptionHandlerServer.handle(e);
			}
		}
	}
    
    
    /**
     * Sums remaining quantity per reservation per grade for new-garment grades under the same
     * room, product, customer and size rules as the other range methods. Returns an empty list
     * when nothing matches.
     */
    @Override
    public ArrayList getStockReservationsPerGradeQty(long stockRoomID, long productID, String minSize, String maxSize, 
                                                    int stockType, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            // Lots with zero remaining stock still match, so a reservation whose lots are all
            // consumed appears with a sum of 0.
            String sqlStatement =
                "SELECT A.STOCKRESERVATIONPERGRADE_ID, sum(A.QTYACTUALSTOCK) "+
                    "FROM STOCKVALUEFIFO A,"+
                    "STOCKRESERVATIONPERGRADE B, "+
                    "STOCKDEFINITIONPERITEM C, "+
                    "SIZEDEFINITION D, QUALITYGRADE QG "+
                    "where A.STOCKRESERVATIONPERGRADE_ID = B.STOCKRESERVATIONPERGRADE_ID "+
                    "AND B.STOCKDEFINITIONPERITEM_ID = C.STOCKDEFINITIONPERITEM_ID "+
                    "AND C.SIZEDEFINITION_ID = D.SIZEDEFINITION_ID "+
                    "AND B.QUALITYGRADE_ID = QG.QUALITYGRADE_ID "+
                    "AND QG.NEWGARMENT = 'Y' " +
                    "AND C.STOCKROOM_ID = ? "+
                    "AND C.PRODUCT_ID = ? ";

            if (stockType == 1) {
                sqlStatement += " AND nvl(C.CUSTOMER_ID, 0) = 0 ";
            }
            else if (stockType == 2) {
                sqlStatement += " AND C.CUSTOMER_ID = "+String.valueOf(customerID);
            }
            
            if (!minSize.equals(""))
                sqlStatement += " AND D.CODE >= ? ";
                
            if (!maxSize.equals("ZZZZZZ"))
                sqlStatement += " AND D.CODE <= ? ";                
            
            // One row per reservation per grade; its order is left to the database.
            sqlStatement += " GROUP BY A.STOCKRESERVATIONPERGRADE_ID ";
            
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, productID);
            int index = 3;
            if (!minSize.equals(""))
                stmt.setString(index++, minSize);
            if (!maxSize.equals("ZZZZZZ"))
                stmt.setString(index++, maxSize);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each result is a StockValueFifo without an ID, carrying only the reservation and
                // the summed remaining quantity.
                StockValueFifo svf = new StockValueFifo();
                svf.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
                svf.setQtyActualStock(rs.getLong(2));
                al.add(svf);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;      
    }
    
    
    /**
     * Returns the stock-weighted average piece value of one reservation per grade: the sum of
     * quantity times value divided by the total remaining quantity.
     */
    @Override
    public double getAveragePricePerSRPG(long srpgId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            // nullif turns a zero total into NULL, avoiding division by zero; getDouble then reads
            // NULL as 0. Example: 10 at 2.0 and 30 at 4.0 give 140 / 40 = 3.5.
            String sqlStatement =
                "select sum(s.qtyactualstock * s.piecevalue) / nullif(sum(s.qtyactualstock), 0)   "+
                "from stockvaluefifo s "+
                "where s.stockreservationpergrade_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index, srpgId);

            rs = stmt.executeQuery();

            // An aggregate without GROUP BY yields one row, so no stock gives 0 here; -1 comes
            // only after a handled error.
            if (rs.next())
                return rs.getDouble(1);
            else
                return -1;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return -1;
    }
    
}
