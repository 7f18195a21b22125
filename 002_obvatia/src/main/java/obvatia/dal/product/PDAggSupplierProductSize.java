/*
 * Reads and writes rows of the AGGSUPPLIERPRODUCTSIZE table as AggSupplierProductSize objects, and
 * finds such rows through the product/size mapping table PRODSIZEAGGSUPPLPRODSIZE for back orders,
 * purchase order lines and manual requests. The constructor hands the insert, update and delete
 * SQL to the PDPOSequence base class. create and store bind values into statements whose
 * placeholders follow that insert and update SQL. The overridden hooks actionsAfterCreate and
 * actionsAfterStore then save the ordering and price terms held by the object. Read methods use
 * the connection held by Transaction, fill objects by reading columns in exactly the order they
 * are selected, and pass exceptions to ExceptionHandlerServer.handle. Queries that include the
 * language-dependent size description sub-select bind the session language as parameter 1.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean. It is final, so its SQL text and column mapping cannot
 * be changed by a subclass.
 */
@Repository
public final class PDAggSupplierProductSize extends
		PDPOSequence<AggSupplierProductSize> implements
		IPDAggSupplierProductSize {

	/**
	 * Constructor
	 */
	public PDAggSupplierProductSize() {
		// The three statements are built once here and given to the base class. getSQLInsert and
		// getSQLUpdate fix the placeholder order that createOrStore binds into.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * Returns every size row that matches the selection criteria, with the size code and the size
	 * description in the session language filled in. getSQLWhere turns the criteria into extra SQL
	 * and doBindVariables binds their values. When getSQLWhere returns null, only the 0=0
	 * condition applies and nothing beyond the language is bound.
	 */
	@Override
	public ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<AggSupplierProductSize> al = null;
		try {
			// The loop below reads these columns with index++ in this exact order, so adding,
			// removing or moving a column means changing both places. The 0=0 condition lets the
			// criteria be appended with a leading AND whether or not there are any.
			String loadAll = new StringBuilder(
					"SELECT AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID, AGGSPS.AGGSUPPLIERPRODUCT_ID,")
					.append("AGGSPS.SIZEDEFINITION_ID, ")
					.append("(SELECT SZ.CODE FROM SIZEDEFINITION SZ WHERE SZ.SIZEDEFINITION_ID = AGGSPS.SIZEDEFINITION_ID), ")
					.append(PDPOSequence.getCFsDescriptionSubSelect("AGGSPS.SIZEDEFINITION_ID" , "SIZEDEFINITION")).append(", ")
					.append("AGGSPS.SEQUENCENUMBER, ")
					.append("AGGSPS.REMARK, ")
					.append("AGGSPS.DATEACTIVE, ")
					.append("AGGSPS.DATEINACTIVE, ")
					.append("AGGSPS.ORDERTERMSLEVEL, ")
					.append("AGGSPS.PRICETERMSLEVEL, ")
					.append("AGGSPS.SYSTEMUSER_ID, AGGSPS.TIMESTAMP ")
					.append("FROM AGGSUPPLIERPRODUCTSIZE AGGSPS ")
					.append("WHERE 0=0 ").toString();
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				loadAll = loadAll.concat(new StringBuilder(" AND ")
						.append(sqlWhere).toString());
			}

			stmtLoadAll = con.prepareStatement(loadAll);
			// The literal SQL has no placeholder before the appended criteria, so position 1
			// belongs to the description sub-select and takes the language ID. That is why
			// doBindVariables starts at position 2.
			stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
			
			if (sqlWhere != null) {
				doBindVariables(2, stmtLoadAll, sc);
			}
			
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<AggSupplierProductSize>();

			// With no matching rows the loop does not run and an empty list is returned.
			while (rs.next()) {
				AggSupplierProductSize aggSupplierProductSize = new AggSupplierProductSize();

				int index = 1;
				aggSupplierProductSize.setID(rs.getLong(index++));
				aggSupplierProductSize.setAggSupplierProduct(new AggSupplierProduct(rs.getLong(index++)));
				aggSupplierProductSize.setSize(new SizeDefinition(rs.getLong(index++)));
				// The code and description come straight from the sub-selects, so the
				// SizeDefinition is filled without a separate load. The description is tagged with
				// the current session language.
				aggSupplierProductSize.getSize().setCode(rs.getString(index++));
				aggSupplierProductSize.getSize().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				aggSupplierProductSize.setSequenceNumber(rs.getShort(index++));
				aggSupplierProductSize.setRemark(rs.getString(index++));
				aggSupplierProductSize.setDateActive(rs.getDate(index++));
				aggSupplierProductSize.setDateInactive(rs.getDate(index++));
				aggSupplierProductSize.setOrderTermsLevel(rs.getInt(index++));
				aggSupplierProductSize.setPriceTermsLevel(rs.getInt(index++));
				aggSupplierProductSize.setSystemUserID(rs.getLong(index++));
				aggSupplierProductSize.setTimestamp(rs.getTimestamp(index++));
				al.add(aggSupplierProductSize);
			}
		} catch (Exception e) {
			// Every exception type, not only SQLException, is routed to the central handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing has its own guard, so an error while closing also goes to the handler rather
			// than escaping from the finally block.
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	/**
	 * Loads the sizes of one aggregated supplier product, ordered by SEQUENCENUMBER. The parent is
	 * known, so its ID is not selected and each row is linked to a new AggSupplierProduct built
	 * from parentID. As a result, column positions here are one lower than in
	 * getAllAggSupplierProductSizes from the size ID onward.
	 */
	@Override
	public ArrayList<AggSupplierProductSize> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<AggSupplierProductSize> al = null;
		try {
			String loadAll = new StringBuilder(
					"SELECT AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID, ")
					.append("AGGSPS.SIZEDEFINITION_ID, ")
					.append("(SELECT SZ.CODE FROM SIZEDEFINITION SZ WHERE SZ.SIZEDEFINITION_ID = AGGSPS.SIZEDEFINITION_ID), ")
					.append(PDPOSequence.getCFsDescriptionSubSelect("AGGSPS.SIZEDEFINITION_ID" , "SIZEDEFINITION")).append(", ")
					.append("AGGSPS.SEQUENCENUMBER, ")
					.append("AGGSPS.REMARK, ")
					.append("AGGSPS.DATEACTIVE, ")
					.append("AGGSPS.DATEINACTIVE, ")
					.append("AGGSPS.ORDERTERMSLEVEL, ")
					.append("AGGSPS.PRICETERMSLEVEL, ")
					.append("AGGSPS.SYSTEMUSER_ID, AGGSPS.TIMESTAMP ")
					.append("FROM AGGSUPPLIERPRODUCTSIZE AGGSPS ")
					.append("WHERE AGGSPS.AGGSUPPLIERPRODUCT_ID = ? ")
					.append("ORDER BY AGGSPS.SEQUENCENUMBER ").toString();

			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
			// Parameter 1 is the language for the description sub-select and parameter 2 is the
			// parent filter in the WHERE clause.
			stmtLoadAll.setLong(2, parentID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<AggSupplierProductSize>();

			while (rs.next()) {
				AggSupplierProductSize aggSupplierProductSize = new AggSupplierProductSize();

				int index = 1;
				aggSupplierProductSize.setID(rs.getLong(index++));
				// The parent comes from the argument, not from the row, so index is not advanced
				// here. The next column read is SIZEDEFINITION_ID at position 2.
				aggSupplierProductSize.setAggSupplierProduct(new AggSupplierProduct(parentID));
				aggSupplierProductSize.setSize(new SizeDefinition(rs.getLong(index++)));
				aggSupplierProductSize.getSize().setCode(rs.getString(index++));
				aggSupplierProductSize.getSize().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				aggSupplierProductSize.setSequenceNumber(rs.getShort(index++));
				aggSupplierProductSize.setRemark(rs.getString(index++));
				aggSupplierProductSize.setDateActive(rs.getDate(index++));
				aggSupplierProductSize.setDateInactive(rs.getDate(index++));
				aggSupplierProductSize.setOrderTermsLevel(rs.getInt(index++));
				aggSupplierProductSize.setPriceTermsLevel(rs.getInt(index++));
				aggSupplierProductSize.setSystemUserID(rs.getLong(index++));
				aggSupplierProductSize.setTimestamp(rs.getTimestamp(index++));
				al.add(aggSupplierProductSize);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}

	/**
	 * Refreshes an object in place from its row, found by the ID already set on it. Unlike the
	 * list queries, it reads no code or description. Instead it calls genericLoadInfo on the
	 * parent product and on the size, which are further loads. When no row has that ID, an
	 * SQLException carrying NO_DATA_FOUND is raised and passed to the handler.
	 */
	@Override
	public void loadInfo(AggSupplierProductSize aggsupplierproductsize) throws ServerArchipelException {
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, aggsupplierproductsize.getID());
			index++;


			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// Reading starts at column 2 because column 1 is the ID the caller supplied. In
				// getSQLSelectOneRecord, columns 2 to 11 are: parent, size, sequence, remark, the
				// two dates, the two terms levels, user and timestamp.
				index = 2;
				aggsupplierproductsize.setAggSupplierProduct(new AggSupplierProduct(rs.getLong(index++)));
				genericLoadInfo(aggsupplierproductsize.getAggSupplierProduct());
				aggsupplierproductsize.setSize(new SizeDefinition(rs.getLong(index++)));
				genericLoadInfo(aggsupplierproductsize.getSize());
				aggsupplierproductsize.setSequenceNumber(rs.getShort(index++));
				aggsupplierproductsize.setRemark(rs.getString(index++));
				aggsupplierproductsize.setDateActive(rs.getDate(index++));
				aggsupplierproductsize.setDateInactive(rs.getDate(index++));
				aggsupplierproductsize.setOrderTermsLevel(rs.getInt(index++));
				aggsupplierproductsize.setPriceTermsLevel(rs.getInt(index++));
				aggsupplierproductsize.setSystemUserID(rs.getLong(index++));
				aggsupplierproductsize.setTimestamp(rs.getTimestamp(index++));
			} else {
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Binds one object into an insert or update statement and executes it, returning the new ID on
	 * create and 0 on store. The binding order must match getSQLInsert, where the ID comes first,
	 * or getSQLUpdate, where the ID comes last in the WHERE clause. Both share the ten bindings in
	 * between.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, AggSupplierProductSize aggsupplierproductsize, 
							  long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int rows, index = 1;
		// If it's a new record
		if (createOperation) {

			// Get the next ID
			try {
				// The new ID is fetched for this table name on the current transaction's
				// connection. It is written onto the object before any binding, so the object
				// carries it even if the insert below fails.
				id = getTableNextID(Transaction.getConnection(),
						"AGGSUPPLIERPRODUCTSIZE");
			} catch (Exception ex) {
				// Any failure while fetching the ID becomes an SQLException with a localized
				// message, so callers only see the exception type this method declares.
				throw new SQLException(getResourceBundle().getString(
						"msgFail_to_get_nextID"));
			}

			aggsupplierproductsize.setID(id);

			stmt.setLong(1, aggsupplierproductsize.getID());
			index++;
		}

		// On create the ID sits at position 1, so this parent ID goes to 2 and the timestamp to
		// 11. On store, index is still 1 here, so the timestamp lands at 10 and the ID at 11.
		stmt.setLong(index++, aggsupplierproductsize.getAggSupplierProduct().getID());
		stmt.setLong(index++, aggsupplierproductsize.getSize().getID());
		stmt.setShort(index++, aggsupplierproductsize.getSequenceNumber());
		stmt.setString(index++, aggsupplierproductsize.getRemark());
		stmt.setDate(index++, aggsupplierproductsize.getDateActive());
		stmt.setDate(index++, aggsupplierproductsize.getDateInactive());
		stmt.setInt(index++, aggsupplierproductsize.getOrderTermsLevel());
		stmt.setInt(index++, aggsupplierproductsize.getPriceTermsLevel());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the server's current time, not the value on the object, and the
		// object is not updated with it.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(index++, aggsupplierproductsize.getID());
		}

		rows = stmt.executeUpdate();
		// An update that changes no row means no row has this ID, which is reported as
		// NO_DATA_FOUND. The row count of an insert is not checked.
		if (!createOperation && (rows == 0)) {
			throw new SQLException("", "",
					ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * Creates an object into the database
	 * 
	 * @exception SQLException
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, AggSupplierProductSize aggsupplierproductsize, 
			long sysUserID) throws SQLException {
		// Returns the ID generated inside createOrStore and already set on the object.
		return createOrStore(stmt, parentID, aggsupplierproductsize, sysUserID, true);
	}

	/**
	 * Modifies an object from the database
	 * 
	 * @exception SQLException
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, AggSupplierProductSize aggsupplierproductsize, 
			long sysUserID) throws SQLException {
		// The 0 returned by createOrStore is ignored, and the object keeps its existing ID.
		createOrStore(stmt, parentID, aggsupplierproductsize, sysUserID, false);
	}

	/**
	 * Returns the value of parentID associated with the object
	 */
	@Override
	public long getParentID(PersistentObject po) {
		// Ignores the object and returns -1 for every input.
		return -1;
	}

	/**
	 * Gets error message for this object
	 */
	@Override
	public String getErrorMessage(PersistentObject po) {
		// Throws ClassCastException if po is not an AggSupplierProductSize. The message is
		// whatever that object's toString produces.
		AggSupplierProductSize aggsupplierproductsize = (AggSupplierProductSize) po;
		return aggsupplierproductsize.toString();
	}

	// ***********************************************
	// All SQL Queries for all CRUD operations
	// ***********************************************

	private static String getSQLSelectAll() {
		// The 0=0 condition lets further conditions be appended with AND.
		return  " select AGGSUPPLIERPRODUCTSIZE_ID, AGGSUPPLIERPRODUCT_ID, " +
				"SIZEDEFINITION_ID, SEQUENCENUMBER, REMARK, " +
				"DATEACTIVE, DATEINACTIVE, ORDERTERMSLEVEL, " +
				"PRICETERMSLEVEL, SYSTEMUSER_ID, TIMESTAMP  " +
				"from AGGSUPPLIERPRODUCTSIZE  where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		// Selects the same eleven columns in the order loadInfo reads them, filtered by the single
		// ID placeholder.
		return  " select AGGSUPPLIERPRODUCTSIZE_ID, AGGSUPPLIERPRODUCT_ID, " +
				"SIZEDEFINITION_ID, SEQUENCENUMBER, REMARK, " +
				"DATEACTIVE, DATEINACTIVE, ORDERTERMSLEVEL, " +
				"PRICETERMSLEVEL, SYSTEMUSER_ID, TIMESTAMP  " +
				"from AGGSUPPLIERPRODUCTSIZE  where AGGSUPPLIERPRODUCTSIZE_ID = ? ";
	}

	private static String getSQLInsert() {
		// Eleven columns are listed and getParams receives 11, matching the eleven values
		// createOrStore binds when creating.
		return 	new StringBuilder(" insert into AGGSUPPLIERPRODUCTSIZE  (AGGSUPPLIERPRODUCTSIZE_ID, ")
				.append("AGGSUPPLIERPRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, ")
				.append("REMARK, DATEACTIVE, DATEINACTIVE, ")
				.append("ORDERTERMSLEVEL, PRICETERMSLEVEL, SYSTEMUSER_ID, TIMESTAMP )  ")
				.append("values ( ").append(getParams(11)).append(" )").toString();		
	}

	private static String getSQLUpdate() {
		// There are ten SET placeholders and then the ID in the WHERE clause, which is why
		// createOrStore binds the ID last when storing.
		return 	" update AGGSUPPLIERPRODUCTSIZE  set  AGGSUPPLIERPRODUCT_ID = ?, " +
				"SIZEDEFINITION_ID = ?, SEQUENCENUMBER = ?, " +
				"REMARK = ?, DATEACTIVE = ?, DATEINACTIVE = ?, " +
				"ORDERTERMSLEVEL = ?, PRICETERMSLEVEL = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ?  where AGGSUPPLIERPRODUCTSIZE_ID = ? ";
	}

	private static String getSQLDelete() {
		// The row's ID is the only placeholder, bound by remove.
		return 	" delete from AGGSUPPLIERPRODUCTSIZE where " +
				"AGGSUPPLIERPRODUCTSIZE_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the selected row until the surrounding transaction ends, while reading
		// the user and timestamp last written to it.
		return	" select SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCTSIZE " +
				"where AGGSUPPLIERPRODUCTSIZE_ID = ? for update ";
	}

	/**
	 * Remove method
	 */
	@Override
	public void remove(AggSupplierProductSize po) throws ServerArchipelException {
		// Deletes one row by the object's ID on the transaction's connection. If no row was
		// deleted, NO_DATA_FOUND is raised through the handler. No result set is opened, so only
		// the statement is closed.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String delete = getSQLDelete();
			stmt = con.prepareStatement(delete);

			AggSupplierProductSize ps = po;
			stmt.setLong(1, ps.getID());

			int rows = stmt.executeUpdate();
			if (rows == 0) {
				throw new SQLException("", "",
						ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	protected void actionsAfterCreate(AggSupplierProductSize po) throws ServerArchipelException {
		// After a create, saves the object's ordering terms and then its price terms through
		// genericStoreAll, passing -1 as the parent ID.
		AggSupplierProductSize supplierProductSize = po;
		ArrayList<AggSupplierOrderingTerms> supplierOrderingTerms = supplierProductSize.getAllSupplierOrderingTerms();
		genericStoreAll(-1, supplierOrderingTerms);
		ArrayList<AggSupplierPriceTerms> supplierPricingTerms = supplierProductSize.getAllSupplierPricingTerms();
		genericStoreAll(-1, supplierPricingTerms);
	}
	
	@Override
	protected void actionsAfterStore(AggSupplierProductSize po) throws ServerArchipelException {
		// Same two saves in the same order as after a create, but the object's own ID is passed as
		// the parent ID.
		AggSupplierProductSize supplierProductSize = po;
		ArrayList<AggSupplierOrderingTerms> supplierOrderingTerms = supplierProductSize.getAllSupplierOrderingTerms();
		genericStoreAll(supplierProductSize.getID(), supplierOrderingTerms);
		ArrayList<AggSupplierPriceTerms> supplierPricingTerms = supplierProductSize.getAllSupplierPricingTerms();
		genericStoreAll(supplierProductSize.getID(), supplierPricingTerms);
	}
	
	/**
	 * Returns the ID of the aggregated supplier product size that serves a back-ordered work order
	 * line for one supplier, or -1. The joins go from the back order to its work order line, then
	 * through the mapping table by the line's product and size, to the size row, its product and
	 * the supplier model whose supplier must match.
	 */
	@Override
	public long getAggSupplierProductSizeForBackOrderWOL(long boWOLID, long supplierID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long aggSupplierProductSizeID = -1;
				
		try {
			// The joins are LEFT joins, but the condition on sm.supplier_id in the WHERE clause
			// removes any row where the chain breaks, so only complete matches come back. There is
			// no ORDER BY, so when several sizes match, the database decides which row is first.
			String sqlStatement = 
				" SELECT aggsps.aggsupplierproductsize_id " +
				"  FROM backorderwol bo " +
				" INNER JOIN workorderline wol " +
				"    ON bo.workorderline_id = wol.workorderline_id " +
				"  LEFT JOIN prodsizeaggsupplprodsize psps " +
				"    ON (wol.product_link_id = psps.product_id AND " +
				"       wol.sizedefinition_link_id = psps.sizedefinition_id) " +
				"  LEFT JOIN aggsupplierproductsize aggsps " +
				"    ON psps.aggsupplierproductsize_id = aggsps.aggsupplierproductsize_id " +
				"  LEFT JOIN aggsupplierproduct aggsp " +
				"    ON aggsps.aggsupplierproduct_id = aggsp.aggsupplierproduct_id " +
				"  LEFT JOIN suppliermodel sm " +
				"    ON aggsp.suppliermodel_id = sm.suppliermodel_id " +
				" WHERE bo.backorderwol_id = ? AND sm.supplier_id = ?";
			   
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, boWOLID);
			stmt.setLong(2, supplierID);
			
			rs = stmt.executeQuery();
			
			// Only the first row is read. With no row, the result stays -1.
			if (rs.next()) {
				aggSupplierProductSizeID = rs.getLong(1);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return aggSupplierProductSizeID;
	}
	
	/**
	 * Same lookup for a back-ordered emblem work order line, returning an ID or -1. The UNION
	 * combines two ways of reaching a product and size: directly from the emblem line, and from
	 * the emblem template line it refers to. UNION also removes a size that is found both ways.
	 */
	@Override
	public long getAggSupplierProductSizeForBackOrderWOLE(long boWOLEID, long supplierID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long aggSupplierProductSizeID = -1;
				
		try {
			String sqlStatement = 
				" SELECT aggsps.aggsupplierproductsize_id \n" +
				"  FROM backorderwole bo \n" +
				" INNER JOIN workorderlineemblem wole  \n" +
				"    ON bo.workorderlineemblem_id = wole.workorderlineemblem_id \n" +
				"  LEFT JOIN prodsizeaggsupplprodsize psps \n" +
				"    ON (wole.product_id = psps.product_id AND \n" +
				"       wole.sizedefinition_id = psps.sizedefinition_id) \n" +
				"  LEFT JOIN aggsupplierproductsize aggsps \n" +
				"    ON psps.aggsupplierproductsize_id = aggsps.aggsupplierproductsize_id \n" +
				"  LEFT JOIN aggsupplierproduct aggsp \n" +
				"    ON aggsps.aggsupplierproduct_id = aggsp.aggsupplierproduct_id \n" +
				"  LEFT JOIN suppliermodel sm \n" +
				"    ON aggsp.suppliermodel_id = sm.suppliermodel_id \n" +
				" WHERE bo.backorderwole_id = ? \n" +
				"   AND sm.supplier_id = ? \n" +
				"UNION \n" +
				"SELECT aggsps.aggsupplierproductsize_id \n" +
				"  FROM backorderwole bo \n" +
				" INNER JOIN workorderlineemblem wole \n" +
				"    ON bo.workorderlineemblem_id = wole.workorderlineemblem_id \n" +
				"  LEFT OUTER JOIN emblemtemplateline emb \n" +
				"    ON wole.emblemtemplateline_id = emb.emblemtemplateline_id \n" +
				"  LEFT JOIN prodsizeaggsupplprodsize psps \n" +
				"    ON (emb.product_id = psps.product_id AND \n" +
				"       emb.sizedefinition_id = psps.sizedefinition_id) \n" +
				"  LEFT JOIN aggsupplierproductsize aggsps \n" +
				"    ON psps.aggsupplierproductsize_id = aggsps.aggsupplierproductsize_id \n" +
				"  LEFT JOIN aggsupplierproduct aggsp \n" +
				"    ON aggsps.aggsupplierproduct_id = aggsp.aggsupplierproduct_id \n" +
				"  LEFT JOIN suppliermodel sm \n" +
				"    ON aggsp.suppliermodel_id = sm.suppliermodel_id \n" +
				" WHERE bo.backorderwole_id = ? \n" +
				"   AND sm.supplier_id = ? \n";
			   
			stmt = con.prepareStatement(sqlStatement);
			// Each branch of the UNION has its own pair of placeholders, so the back order ID and
			// supplier are bound twice, at positions 1 and 2 and again at 3 and 4.
			stmt.setLong(1, boWOLEID);
			stmt.setLong(2, supplierID);
			stmt.setLong(3, boWOLEID);
			stmt.setLong(4, supplierID);
						
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// Only the first row of the combined result is used. With no row, -1 is returned.
				aggSupplierProductSizeID = rs.getLong(1);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return aggSupplierProductSizeID;
	}

	/**
	 * Maps a selection property to a qualified column. AGGSUPPLIERPRODUCT uses the AGGSPS alias of
	 * the list queries. SUPPLIER, filterForSupplier, LAUNDRYPRODUCT and LAUNDRYPRODUCTSIZE use the
	 * ASP and PSAS aliases of the purchase-order-line query. An unknown name throws
	 * IllegalArgumentException, and a null name throws NullPointerException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("AGGSUPPLIERPRODUCT")) {
			return "AGGSPS.AGGSUPPLIERPRODUCT_ID";
		} else if (property.equals("SUPPLIER") || property.equals("filterForSupplier")) {
			return "ASP.SUPPLIER_ID";
		} else if (property.equals("LAUNDRYPRODUCT")) {
			return "PSAS.PRODUCT_ID";
		} else if (property.equals("LAUNDRYPRODUCTSIZE")) {
			return "PSAS.SIZEDEFINITION_ID";
		}

		throw new IllegalArgumentException(new StringBuilder("Wrong property : ")
				.append(property).toString());
	}
	
	/**
	 * Lists the sizes of one supplier's active supplier products that are mapped to a given
	 * laundry product and size, each with its supplier model code and description. The four
	 * recognized conditions are removed from the criteria and bound by hand. This changes the
	 * caller's criteria object, and any conditions left in it are not applied to this query.
	 */
	@Override
	public ArrayList<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AggSupplierProductSize> result = new ArrayList<AggSupplierProductSize>();
		
		try {
			// DISTINCT collapses rows repeated by the join through the mapping table. A supplier
			// product counts as active when DATEACTIVE is on or before today and DATEINACTIVE is
			// after today.
			String sqlStatement = 
				" SELECT DISTINCT ASPS.AGGSUPPLIERPRODUCTSIZE_ID,\n" +
                "                ASPS.AGGSUPPLIERPRODUCT_ID,\n" +
				"\t\t\t\t\t\t\t\t ASP.SUPPLIERMODEL_ID,\n" +
                "                (SELECT SM.CODE\n" +
                "                   FROM SUPPLIERMODEL SM\n" +
                "                  WHERE SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID),\n" +
                "                (SELECT SM.DESCRIPTION\n" +
                "                   FROM SUPPLIERMODEL SM\n" +
                "                  WHERE SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID),"+
                "                ASPS.SIZEDEFINITION_ID,\n" +
                "                ASPS.SEQUENCENUMBER,\n" +
                "                ASPS.REMARK,\n" +
                "                ASPS.DATEACTIVE,\n" +
                "                ASPS.DATEINACTIVE,\n" +
                "                ASPS.ORDERTERMSLEVEL,\n" +
                "                ASPS.PRICETERMSLEVEL,\n" +
                "                ASPS.SYSTEMUSER_ID,\n" +
                "                ASPS.TIMESTAMP\n" +
                "  FROM AGGSUPPLIERPRODUCT       ASP,\n" +
                "       AGGSUPPLIERPRODUCTSIZE   ASPS,\n" +
                "       PRODSIZEAGGSUPPLPRODSIZE PSAS\n" +
                " WHERE ASP.SUPPLIER_ID = ?\n" +
                "   AND ASP.DATEACTIVE <= ?\n" +
                "   AND ASP.DATEINACTIVE > ?\n" +
                "   AND ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID\n" +
                "   AND ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSAS.AGGSUPPLIERPRODUCTSIZE_ID\n" +
                "   AND PSAS.PRODUCT_ID = ?\n" +
                "   AND PSAS.SIZEDEFINITION_ID = ?";

			SelectionCriteria.ConditionObject co = null;
			long supplierID = -1;
			
			// Each condition value is cast to Long, so a value of another type raises
			// ClassCastException, which goes to the handler. When a condition is missing, -1 is
			// bound in its place.
			co = condition.getConditionForField("SUPPLIER");
			if (co != null) {
				supplierID = (Long)co.value;
				condition.removeCondition(co);
			}
			long productID = -1;
			co = condition.getConditionForField("LAUNDRYPRODUCT");
			if (co != null) {
				productID = (Long)co.value;
				condition.removeCondition(co);
			}
			long sizeID = -1;
			co = condition.getConditionForField("LAUNDRYPRODUCTSIZE");
			if (co != null) {
				sizeID = (Long)co.value;
				condition.removeCondition(co);
			}
			
			long supplierProductID = -1;
			co = condition.getConditionForField("AGGSUPPLIERPRODUCT");
			if (co != null) {
				supplierProductID = (Long)co.value;
				condition.removeCondition(co);					
			}
							
			// This extra filter and its binding further down both depend on supplierProductID > 0,
			// which keeps them in step. Zero or a negative value means no filter.
			if (supplierProductID > 0) {
				sqlStatement = new StringBuilder(sqlStatement)
						.append(" AND ASP.AGGSUPPLIERPRODUCT_ID = ? ").toString();
			}
		
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, supplierID);
			// Both date placeholders get today's date, each taken from its own clock reading.
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			if (supplierProductID > 0) {
				stmt.setLong(index++, supplierProductID);
			}

			
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				AggSupplierProductSize aggsupplierproductsize = new AggSupplierProductSize(rs.getLong(index++));
				aggsupplierproductsize.setAggSupplierProduct(new AggSupplierProduct(rs.getLong(index++)));

				// When the supplier model ID is NULL, no SupplierModel is set and index skips the
				// code and description columns. For example, ID is column 1, product 2 and model
				// 3, so index is 4 at this point. A NULL model moves it to 6, which is
				// SIZEDEFINITION_ID, the same column reached after reading columns 4 and 5.
				long supplierModelID = rs.getLong(index++);
				if (rs.wasNull()) {
					index += 2;
				} else {
					SupplierModel sm = new SupplierModel(supplierModelID);
					sm.setCode(rs.getString(index++));
					sm.setDescription(rs.getString(index++));
					aggsupplierproductsize.getAggSupplierProduct().setSupplierModel(sm);
				}

				aggsupplierproductsize.setSize(new SizeDefinition(rs.getLong(index++)));
				// The size is filled by a load, because this query selects no size code or
				// description.
				genericLoadInfo(aggsupplierproductsize.getSize());
				genericLoadInfo(aggsupplierproductsize.getSize());
				aggsupplierproductsize.setSequenceNumber(rs.getShort(index++));
				aggsupplierproductsize.setRemark(rs.getString(index++));
				aggsupplierproductsize.setDateActive(rs.getDate(index++));
				aggsupplierproductsize.setDateInactive(rs.getDate(index++));
				aggsupplierproductsize.setOrderTermsLevel(rs.getInt(index++));
				aggsupplierproductsize.setPriceTermsLevel(rs.getInt(index++));
				aggsupplierproductsize.setSystemUserID(rs.getLong(index++));
				aggsupplierproductsize.setTimestamp(rs.getTimestamp(index++));
				result.add(aggsupplierproductsize);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	@Override
	public void loadDetails(AggSupplierProductSize obj) throws ServerArchipelException {
		// Completes an object with its parent product's data and its price terms. The terms are
		// fetched by genericGetAll with one condition on the AGGSUPPLIERPRODUCTSIZE property,
		// matching this object's ID, and are handed to setAllSupplierPricingTerms.
		AggSupplierProductSize supplierProductSize = obj;
		genericLoadInfo(supplierProductSize.getAggSupplierProduct());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("AGGSUPPLIERPRODUCTSIZE", 1, Long.valueOf(supplierProductSize.getID()), 9);
		ArrayList<AggSupplierPriceTerms> priceTermsList = genericGetAll(sc, AggSupplierPriceTerms.class);
		supplierProductSize.setAllSupplierPricingTerms(priceTermsList);
	}
	
	@Override
	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException {
		// Lists the sizes of one aggregated supplier product that are mapped to a given laundry
		// product and size, with the size code and the description in the session language. The
		// list is created before the query runs, so no match gives an empty list.
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		List<AggSupplierProductSize> al = new ArrayList<AggSupplierProductSize>();
		
		try {
			String loadAll = new StringBuilder(
					" SELECT AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID,\n" +
					"        AGGSPS.AGGSUPPLIERPRODUCT_ID,\n" +
					"        AGGSPS.SIZEDEFINITION_ID,\n" +
					"        (SELECT SZ.CODE\n" +
					"           FROM SIZEDEFINITION SZ\n" +
					"          WHERE SZ.SIZEDEFINITION_ID = AGGSPS.SIZEDEFINITION_ID),\n")
					.append(PDPOSequence.getCFsDescriptionSubSelect("AGGSPS.SIZEDEFINITION_ID" , "SIZEDEFINITION")).append(", ")
					.append("        AGGSPS.SEQUENCENUMBER,\n")
					.append("        AGGSPS.REMARK,\n")
					.append("        AGGSPS.DATEACTIVE,\n")
					.append("        AGGSPS.DATEINACTIVE,\n")
					.append("        AGGSPS.ORDERTERMSLEVEL,\n")
					.append("        AGGSPS.PRICETERMSLEVEL,\n")
					.append("        AGGSPS.SYSTEMUSER_ID,\n")
					.append("        AGGSPS.TIMESTAMP\n")
					.append("   FROM AGGSUPPLIERPRODUCTSIZE AGGSPS, PRODSIZEAGGSUPPLPRODSIZE PSAS\n")
					.append("  WHERE AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID = PSAS.AGGSUPPLIERPRODUCTSIZE_ID\n")
					.append("    AND AGGSPS.AGGSUPPLIERPRODUCT_ID = ?\n")
					.append("    AND PSAS.PRODUCT_ID = ?\n")
					.append("    AND PSAS.SIZEDEFINITION_ID = ?").toString();

			stmtLoadAll = con.prepareStatement(loadAll);
			int index = 1;
			// The language comes first for the description sub-select, followed by the three WHERE
			// values in the order they appear in the SQL.
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index++, aggSupplierProductID);
			stmtLoadAll.setLong(index++, laundryProductID);
			stmtLoadAll.setLong(index++, laundrySizeID);
			
			rs = stmtLoadAll.executeQuery();
			
			while (rs.next()) {
				AggSupplierProductSize aggSupplierProductSize = new AggSupplierProductSize();

				index = 1;
				aggSupplierProductSize.setID(rs.getLong(index++));
				aggSupplierProductSize.setAggSupplierProduct(new AggSupplierProduct(rs.getLong(index++)));
				aggSupplierProductSize.setSize(new SizeDefinition(rs.getLong(index++)));
				aggSupplierProductSize.getSize().setCode(rs.getString(index++));
				aggSupplierProductSize.getSize().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				aggSupplierProductSize.setSequenceNumber(rs.getShort(index++));
				aggSupplierProductSize.setRemark(rs.getString(index++));
				aggSupplierProductSize.setDateActive(rs.getDate(index++));
				aggSupplierProductSize.setDateInactive(rs.getDate(index++));
				aggSupplierProductSize.setOrderTermsLevel(rs.getInt(index++));
				aggSupplierProductSize.setPriceTermsLevel(rs.getInt(index++));
				aggSupplierProductSize.setSystemUserID(rs.getLong(index++));
				aggSupplierProductSize.setTimestamp(rs.getTimestamp(index++));
				al.add(aggSupplierProductSize);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return al;
	}
	
	@Override
	public long getAggSupplierProductSizesForSupplier(long supplierID, long laundryProductID, long laundrySizeID) throws ServerArchipelException {
		// Returns the ID of a size row of this supplier that is mapped to the laundry product and
		// size, or -1 when none is found. Only the first row is used and there is no ORDER BY, so
		// with several matches the database decides which one is returned.
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		
		try {
			String loadAll = 
				  " SELECT AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID \n" +
				  "   FROM AGGSUPPLIERPRODUCT AGGSP, AGGSUPPLIERPRODUCTSIZE AGGSPS, PRODSIZEAGGSUPPLPRODSIZE PSAS \n" +
				  "  WHERE AGGSP.AGGSUPPLIERPRODUCT_ID = AGGSPS.AGGSUPPLIERPRODUCT_ID \n" +
				  "    AND AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID = PSAS.AGGSUPPLIERPRODUCTSIZE_ID \n" +
				  "    AND AGGSP.SUPPLIER_ID = ? \n" +
				  "    AND PSAS.PRODUCT_ID = ? \n" +
				  "    AND PSAS.SIZEDEFINITION_ID = ? ";

			stmtLoadAll = con.prepareStatement(loadAll);
			int index = 1;
			stmtLoadAll.setLong(index++, supplierID);
			stmtLoadAll.setLong(index++, laundryProductID);
			stmtLoadAll.setLong(index++, laundrySizeID);
			
			rs = stmtLoadAll.executeQuery();
			if (rs.next()) {
				// Returning from inside the try block still runs the finally block, so the result
				// set and statement are closed before the value reaches the caller.
				return rs.getLong(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return -1;
	}
}
