/*
 * Reads and writes supplier price-term rows in the AGGSUPPLIERPRICETERMS table through JDBC, on
 * the connection that Transaction.getConnection supplies. Each row links to a supplier model,
 * product or product size by nullable ID. Its delivery day is resolved through the
 * IPDSupplierDelDays collaborator, and a placeholder with ID -1 and one day stands in when no link
 * is stored. Writes use the insert, update and delete SQL handed to the PDPOChild base in the
 * constructor, with createOrStore binding parameters in the same column order for insert and
 * update. Queries either map full rows into AggSupplierPriceTerms objects or, for purchase
 * requisitions, pick a price tier by level, parent ID and ordered quantity. Query failures go to
 * ExceptionHandlerServer, so methods fall back to null, false, -1 or a partial list when the
 * handler returns.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDSupplierDelDays;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.OrderByCriteria;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository. The insert, update and delete SQL go to the PDPOChild
 * constructor, and create and store receive a PreparedStatement that they bind through
 * createOrStore.
 */
@Repository
public final class PDAggSupplierPriceTerms extends PDPOChild<AggSupplierPriceTerms> implements IPDAggSupplierPriceTerms {

	/**
	 * Delivery-day data access used while mapping rows: loadInfo fills a linked SupplierDelDays,
	 * and loadAllForSupplier supplies the full delivery-day list of a price term.
	 */
	private IPDSupplierDelDays pdSupplierDelDays;

	/**
	 * The three SQL strings are built once here. Their placeholder order must stay in step with
	 * createOrStore, which binds by position.
	 */
	public PDAggSupplierPriceTerms() {
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}

	/**
	 * The parentID argument is not used, and getSQLSelectAll has no filter, so every row in the
	 * table is returned. Each row also costs delivery-day lookups: loadInfo when a link is stored,
	 * plus loadAllForSupplier.
	 */
	@Override
	public ArrayList<AggSupplierPriceTerms> loadAll(long parentID) throws
			ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<AggSupplierPriceTerms> al = null;

		try {
			String loadAll = getSQLSelectAll();
			stmtLoadAll = con.prepareStatement(loadAll);
			rs = stmtLoadAll.executeQuery();

			al = new ArrayList<AggSupplierPriceTerms>();
			long aggSupplierPriceTermsID, supplierModelID, aggSupplierProductID,
					aggSupplierProductSizeID, supplierDelDaysID;
			AggSupplierPriceTerms aggSupplierPriceTerms;
			SupplierDelDays sdd;
			while (rs.next()) {

				// Column positions follow the select list in getSQLSelectAll. The index is reset
				// for each row and advanced after each read, so adding or reordering a column
				// there means changing the reads here in the same order.
				int index = 1;

				aggSupplierPriceTermsID = rs.getLong(index++);
				aggSupplierPriceTerms = new AggSupplierPriceTerms(aggSupplierPriceTermsID);

				// getLong returns 0 for SQL NULL, so wasNull is checked right after the read to
				// tell a missing link from an ID of 0. The same pattern repeats for product and
				// size.
				supplierModelID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierPriceTerms.setSupplierModel(null);
				} else {
					aggSupplierPriceTerms.setSupplierModel(new SupplierModel(supplierModelID));
				}

				aggSupplierProductID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierPriceTerms.setAggSupplierProduct(null);
				} else {
					aggSupplierPriceTerms.setAggSupplierProduct(new AggSupplierProduct(aggSupplierProductID));
				}

				aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierPriceTerms.setAggSupplierProductSize(null);
				} else {
					aggSupplierPriceTerms.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
				}

				aggSupplierPriceTerms.setPriceTermsLevel(rs.getInt(index++));
				aggSupplierPriceTerms.setStartDate(rs.getDate(index++));
				aggSupplierPriceTerms.setOrderQuantity(rs.getInt(index++));
				
				// The SupplierDelDays constructor between the read and the wasNull check does not
				// touch rs, so the check still refers to SUPPLIERDELDAY_ID.
				supplierDelDaysID = rs.getLong(index++);
				sdd = new SupplierDelDays(supplierDelDaysID);
				if (!rs.wasNull()) {
					//apelam loadInfo pentru a completa mai bine informatiile
					pdSupplierDelDays.loadInfo(sdd);

				} else {
					// With no stored link, the object becomes the placeholder that createOrStore
					// recognises: ID -1 and a day count of 1. This is the same default that the
					// NVL in getDBColumnByProperty gives for unlinked rows.
					sdd.setID(-1);
					sdd.setDays(1);
				}
				aggSupplierPriceTerms.setDeliveryDay(sdd);
				aggSupplierPriceTerms.setPreWash(rs.getInt(index++));
				aggSupplierPriceTerms.setCodeUniquely(rs.getInt(index++));
				aggSupplierPriceTerms.setPurchasePrice(rs.getDouble(index++));
				aggSupplierPriceTerms.setSystemUserID(rs.getLong(index++));
				aggSupplierPriceTerms.setTimestamp(rs.getTimestamp(index++));

				// The delivery-day list is looked up by this price term's own ID, which is the
				// same ID that actionsAfterCreatePO passes to genericStoreAll.
				aggSupplierPriceTerms.setAllDelDays(pdSupplierDelDays.loadAllForSupplier(aggSupplierPriceTerms.getID()));

				al.add(aggSupplierPriceTerms);

			}

		} catch ( Exception e) {
			// If the handler returns instead of throwing, the method returns null when the failure
			// came before the list was created, or else the rows mapped so far.
			ExceptionHandlerServer.handle( e );
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch ( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}
		return al;
	}

	/**
	 * Fills the given object in place from the row with its ID. If no row matches, a SQLException
	 * with ExceptionHandlerServer.NO_DATA_FOUND as vendor code is raised and handed to the handler
	 * by the catch block below.
	 */
	@Override
	public void load(AggSupplierPriceTerms aggSupplierPriceTerms) throws
			ServerArchipelException {
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, aggSupplierPriceTerms.getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				// Reading starts at column 2 because column 1 is SUPPLIERPRICETERMS_ID, which the
				// object already holds. Unlike getCollection, missing links are set to null here,
				// clearing any value the object held before.
				index = 2;

				long supplierModelID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierPriceTerms.setSupplierModel(null);
				} else {
					aggSupplierPriceTerms.setSupplierModel(new SupplierModel(supplierModelID));
				}

				long aggSupplierProductID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierPriceTerms.setAggSupplierProduct(null);
				} else {
					aggSupplierPriceTerms.setAggSupplierProduct(new AggSupplierProduct(aggSupplierProductID));
				}

				long aggSupplierProductSizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					aggSupplierPriceTerms.setAggSupplierProductSize(null);
				} else {
					aggSupplierPriceTerms.setAggSupplierProductSize(
							new AggSupplierProductSize(aggSupplierProductSizeID));
				}

				aggSupplierPriceTerms.setPriceTermsLevel(rs.getInt(index++));
				aggSupplierPriceTerms.setStartDate(rs.getDate(index++));
				aggSupplierPriceTerms.setOrderQuantity(rs.getInt(index++));
				
				long supplierDelDaysID = rs.getLong(index++);
				SupplierDelDays sdd = new SupplierDelDays(supplierDelDaysID);
				if (!rs.wasNull()) {
					pdSupplierDelDays.loadInfo(sdd);

				} else {
					sdd.setID(-1);
					sdd.setDays(1);
				}

				aggSupplierPriceTerms.setDeliveryDay(sdd);
				aggSupplierPriceTerms.setPreWash(rs.getInt(index++));
				aggSupplierPriceTerms.setCodeUniquely(rs.getInt(index++));
				aggSupplierPriceTerms.setPurchasePrice(rs.getDouble(index++));
				aggSupplierPriceTerms.setSystemUserID(rs.getLong(index++));
				aggSupplierPriceTerms.setTimestamp(rs.getTimestamp(index++));

				aggSupplierPriceTerms.setAllDelDays(pdSupplierDelDays.loadAllForSupplier(aggSupplierPriceTerms.getID()));

			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch ( Exception e ) {
				ExceptionHandlerServer.handle( e );
			}
		}
	}

	/**
	 * Shared binder for insert and update. On create, the new ID is fetched with getTableNextID,
	 * written into the object and bound first, giving the 14 values getSQLInsert expects. On
	 * store, the same 13 column values are bound and the ID goes last for the WHERE clause of
	 * getSQLUpdate. parentID is not used. Returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, AggSupplierPriceTerms aggSupplierPriceTerms, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// Any failure getting the next ID becomes a SQLException whose message comes from
				// the resource-bundle key msgFail_to_get_nextID.
				id = getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRICETERMS");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			// The object keeps this ID from here on, even if the insert below then fails.
			aggSupplierPriceTerms.setID(id);
			stmt.setLong(index++, aggSupplierPriceTerms.getID());
		}
		// A null link is written as SQL NULL of type NUMERIC, the reverse of the wasNull checks in
		// the loaders.
		if (aggSupplierPriceTerms.getSupplierModel() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, aggSupplierPriceTerms.getSupplierModel().getID());
		}
		if (aggSupplierPriceTerms.getAggSupplierProduct() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, aggSupplierPriceTerms.getAggSupplierProduct().getID());
		}
		if (aggSupplierPriceTerms.getAggSupplierProductSize() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, aggSupplierPriceTerms.getAggSupplierProductSize().getID());
		}
		stmt.setInt(index++, aggSupplierPriceTerms.getPriceTermsLevel());
		stmt.setDate(index++, aggSupplierPriceTerms.getStartDate());
		stmt.setInt(index++, aggSupplierPriceTerms.getOrderQuantity());
		
		// DELIVERYDAYS is bound before SUPPLIERDELDAY_ID, matching the column order in both
		// statements. With no delivery day (null or the -1 placeholder), the count is 1 and the link is
		// NULL.
		SupplierDelDays sdd = aggSupplierPriceTerms.getDeliveryDay();
		if (sdd !=null && sdd.getID() != -1) {
			stmt.setInt(index++, sdd.getDays());
			stmt.setLong(index++, sdd.getID());
		} else {
			stmt.setInt(index++, 1);
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setInt(index++, aggSupplierPriceTerms.getPreWash());
		stmt.setInt(index++, aggSupplierPriceTerms.getCodeUniquely());
		stmt.setDouble(index++, aggSupplierPriceTerms.getPurchasePrice());
		// The audit columns come from the sysUserID argument and the current clock, not from the
		// object's own systemUserID and timestamp fields.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// Only on update does the ID go last, filling the WHERE placeholder; on create it was
		// already bound first.
		if (!createOperation) {
			stmt.setLong(index++, aggSupplierPriceTerms.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that matches no row is reported as NO_DATA_FOUND. An insert's row count is not
		// checked.
		if (!createOperation && (rows == 0)) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, AggSupplierPriceTerms aggSupplierPriceTerms, long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, aggSupplierPriceTerms, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, AggSupplierPriceTerms aggSupplierPriceTerms, long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, aggSupplierPriceTerms, sysUserID, false);
	}

	/**
	 * Always returns -1L. The cast is still performed, so passing any other PersistentObject type
	 * fails with ClassCastException.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		AggSupplierPriceTerms aggSupplierPriceTerms = (AggSupplierPriceTerms) po;
		return -1L;
	}

	/**
	 * Uses the object's toString as the message. The cast throws ClassCastException for other
	 * types.
	 */
	@Override
	public String getErrorMessage(PersistentObject po) {
		AggSupplierPriceTerms aggSupplierPriceTerms = (AggSupplierPriceTerms) po;
		return aggSupplierPriceTerms.toString();
	}

	/**
	 * Thirteen columns, read by position in loadAll. DELIVERYDAYS, which insert and update write,
	 * is not in this list; mapped objects take delivery data from the SupplierDelDays link
	 * instead. The where 0=0 filter keeps every row.
	 */
	private static String getSQLSelectAll() {
		return " select SUPPLIERPRICETERMS_ID, SUPPLIERMODEL_ID, AGGSUPPLIERPRODUCT_ID,"
				+ " AGGSUPPLIERPRODUCTSIZE_ID, PRICETERMSLEVEL, STARTDATE, ORDERQUANTITY, "
				+ "SUPPLIERDELDAY_ID, PREWASH, CODEUNIQUELY, PURCHASEPRICE, "
				+ "SYSTEMUSER_ID, TIMESTAMP "
				+ " from AGGSUPPLIERPRICETERMS "
				+ " where 0=0";
	}

	/**
	 * Same 13 columns as getSQLSelectAll, filtered on the ID that load binds.
	 */
	private static String getSQLSelectOneRecord() {
		return " select SUPPLIERPRICETERMS_ID, SUPPLIERMODEL_ID, AGGSUPPLIERPRODUCT_ID,"
				+ " AGGSUPPLIERPRODUCTSIZE_ID, PRICETERMSLEVEL, STARTDATE, ORDERQUANTITY, "
				+ "SUPPLIERDELDAY_ID, PREWASH, CODEUNIQUELY, PURCHASEPRICE, "
				+ "SYSTEMUSER_ID, TIMESTAMP "
				+ " from AGGSUPPLIERPRICETERMS "
				+ " where SUPPLIERPRICETERMS_ID = ? ";
	}

	/**
	 * Fourteen columns. The 14 passed to getParams equals that count and the number of values
	 * createOrStore binds on create.
	 */
	private static String getSQLInsert() {
		return new StringBuilder(" insert into AGGSUPPLIERPRICETERMS ")
				.append(" (SUPPLIERPRICETERMS_ID, SUPPLIERMODEL_ID, AGGSUPPLIERPRODUCT_ID, ")
				.append("AGGSUPPLIERPRODUCTSIZE_ID, PRICETERMSLEVEL, STARTDATE, ORDERQUANTITY, DELIVERYDAYS, ")
				.append("SUPPLIERDELDAY_ID, PREWASH, CODEUNIQUELY, PURCHASEPRICE, ")
				.append("SYSTEMUSER_ID, TIMESTAMP")
				.append(" ) ")
				.append(" values ( ")
				.append(getParams(14) ).append( " )")
				.toString();
	}

	/**
	 * Thirteen SET placeholders followed by the ID in the WHERE clause. createOrStore binds them
	 * in this order when createOperation is false.
	 */
	private static String getSQLUpdate() {
		return " update AGGSUPPLIERPRICETERMS "
				+ " set "
				+ " SUPPLIERMODEL_ID = ?, AGGSUPPLIERPRODUCT_ID = ?, AGGSUPPLIERPRODUCTSIZE_ID = ?,"
				+ " PRICETERMSLEVEL = ?, STARTDATE = ?, ORDERQUANTITY = ?, DELIVERYDAYS = ?, SUPPLIERDELDAY_ID = ? ,"
				+ " PREWASH = ?, CODEUNIQUELY = ?, PURCHASEPRICE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where SUPPLIERPRICETERMS_ID = ? ";
	}

	/**
	 * Removes a single row by SUPPLIERPRICETERMS_ID.
	 */
	private static String getSQLDelete() {
		return " delete from AGGSUPPLIERPRICETERMS where SUPPLIERPRICETERMS_ID = ? ";
	}

	/**
	 * Selects the audit columns of one row with FOR UPDATE, which locks that row until the current
	 * transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRICETERMS where SUPPLIERPRICETERMS_ID = ? for update ";
	}

	/**
	 * Delegates with no ordering criteria, so ordering then comes only from the onlyActive and
	 * purchasing flags.
	 */
	@Override
	public ArrayList<AggSupplierPriceTerms> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, null);
	}

	/**
	 * Builds a filtered query from sc, with three pseudo-conditions that are taken out of sc and
	 * turned into special SQL. Both sc and oc are modified: these pseudo-conditions and the two
	 * recognised ordering entries are removed from the caller's objects. ORDER BY is only emitted
	 * when onlyActive or the purchasing flag is set, so an oc passed without either is not
	 * applied. With onlyActive set, only the newest started term of each distinct combination is
	 * returned.
	 */
	@Override
	public ArrayList<AggSupplierPriceTerms> getCollection(SelectionCriteria sc, OrderByCriteria oc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<AggSupplierPriceTerms> al = new ArrayList<AggSupplierPriceTerms>(),
				onlyActivePriceTerms = new ArrayList<AggSupplierPriceTerms>();
		
		// Starts as a default-constructed placeholder. The deduplication below treats a negative
		// ID on it as meaning no row has been kept yet.
		AggSupplierPriceTerms previousPriceTerm = new AggSupplierPriceTerms();
		java.sql.Date currentDate = null;

		try {
			String sqlStatement = "SELECT ASP.SUPPLIERPRICETERMS_ID, ASP.SUPPLIERMODEL_ID, ASP.AGGSUPPLIERPRODUCT_ID, ASP.AGGSUPPLIERPRODUCTSIZE_ID, "
					+ "ASP.PRICETERMSLEVEL, ASP.STARTDATE, ASP.ORDERQUANTITY, "
					+ "ASP.SUPPLIERDELDAY_ID, ASP.PREWASH, ASP.CODEUNIQUELY, ASP.PURCHASEPRICE, "
					+ "ASP.SYSTEMUSER_ID, ASP.TIMESTAMP "
					+ "FROM AGGSUPPLIERPRICETERMS ASP WHERE 1=1 ";
			//se vor elimina din SelectionCriteria conditiile care au proprietatea cu nume artificial "onlyActive"
			SelectionCriteria.ConditionObject co = null;
			boolean onlyActive = false;
			// The onlyActive value must be a Boolean; any other type fails the cast and reaches
			// the catch block.
			co = sc.getConditionForField("onlyActive");
			if (co != null) {
				onlyActive = (Boolean) co.value;
				sc.removeCondition(co);
			}
                        
			//se vor elimina din SelectionCriteria conditiile care au proprietatea cu nume artificial "ORDERQUANTITYFORPURCHASING"
			boolean forPurchasing = false;
			// Only the presence of ORDERQUANTITYFORPURCHASING matters; its value is not read.
			co = sc.getConditionForField("ORDERQUANTITYFORPURCHASING");
			int volume = 0;
			if (co != null) {
				forPurchasing = true;
				sc.removeCondition(co);

				//se va elimina din SelectionCriteria conditiile care au proprietatea cu nume artificial "ORDERQUANTITY"
				volume = 0;
				// ORDERQUANTITY is taken out only in purchasing mode, where it becomes the upper
				// bound of ASP.ORDERQUANTITY <= ?. Without the purchasing flag it stays in sc as
				// an ordinary condition. If it is absent, volume stays 0 and only rows with a
				// threshold of 0 or less match.
				co = sc.getConditionForField("ORDERQUANTITY");
				if (co != null) {
					volume = (Integer) co.value;
					sc.removeCondition(co);
				}
			}

			//transforma conditiile din fiecare obiect de tip ConditionObject in conditii SQL care se adauga la String-ul sqlStatement
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(
						new StringBuilder(" AND ").append(sqlWhere).toString());
			}
                        
			// The extra clauses are appended in the same order in which their values are bound
			// after the sc parameters: the volume first, then the current date.
			if (forPurchasing) {
				sqlStatement = sqlStatement.concat(" AND ASP.ORDERQUANTITY <= ? ");
			}

			if (onlyActive) {
				sqlStatement = sqlStatement.concat(" AND ASP.STARTDATE <= ? ");
			}

			// For example, with onlyActive set, no purchasing flag and an oc entry for
			// ASP.PURCHASEPRICE, the clause becomes the seven grouping columns, ORDERQUANTITY
			// DESC, STARTDATE DESC, then ASP.PURCHASEPRICE with that entry's value. The trailing
			// comma after it is cut off at the lastIndexOf step.
			if (forPurchasing || onlyActive) {
				sqlStatement = sqlStatement.concat(" ORDER BY ");
				// The loop relies on this order: rows with equal grouping columns arrive together,
				// with the newest start date first within each order quantity.
				if (onlyActive) {
				        sqlStatement = sqlStatement.concat(
							" ASP.SUPPLIERMODEL_ID, "
							+ " ASP.AGGSUPPLIERPRODUCT_ID, "
							+ " ASP.AGGSUPPLIERPRODUCTSIZE_ID, "
							+ " ASP.PRICETERMSLEVEL, "
							+ " ASP.SUPPLIERDELDAY_ID, "
							+ " ASP.PREWASH, "
							+ " ASP.CODEUNIQUELY, "
							+ " ASP.ORDERQUANTITY DESC, "
							+ " ASP.STARTDATE DESC ");
				  	// A separator is added only when more terms will follow, either from oc or
				  	// from the purchasing ORDERQUANTITY DESC.
				  	if (forPurchasing || oc != null) {
				 		sqlStatement = sqlStatement.concat(",");
                				}
				}
				if (oc != null) {
					// Each recognised entry is written with its value text and a trailing comma,
					// then removed from oc. Other entries in oc stay in it and are not applied.
					OrderByCriteria.OrderByObject cond = (oc.getConditionForField("ASP.DELIVERYDAYS"));
				        if (cond != null) {
						sqlStatement = sqlStatement.concat(
						new StringBuilder(" ASP.DELIVERYDAYS ").append(cond.value.toString()).
								append(",").toString() );
				        	
						oc.removeCondition(cond);
				        }
				        cond = (oc.getConditionForField("ASP.PURCHASEPRICE"));
					if (cond != null) {
						sqlStatement = sqlStatement.concat(
						new StringBuilder(" ASP.PURCHASEPRICE ").append(cond.value.toString()).
								append(",").toString() );
					        
						oc.removeCondition(cond);
					}
					
					// Without the purchasing term nothing follows the last entry, so everything
					// from the final comma on is dropped. When oc is present, the text always ends
					// in a comma at this point, from the separator above or from an oc entry.
					if (!forPurchasing) {
						sqlStatement = sqlStatement.substring(0, sqlStatement.lastIndexOf(","));
					}
		    		}
				
				// In purchasing mode, ORDERQUANTITY DESC always ends the clause; with onlyActive
				// set, it repeats the earlier term.
				if (forPurchasing) {
					sqlStatement = sqlStatement.concat(" ASP.ORDERQUANTITY DESC ");
					}
			} 
			
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			if (sqlWhere != null) {
				// doBindVariables fills the placeholders produced by getSQLWhere, starting at
				// index 1.
				doBindVariables(index, stmt, sc);
			}
                        
			// Advancing by the remaining condition count assumes each condition in sc used exactly
			// one placeholder. The purchasing volume and the date follow directly after.
			index += sc.getNoConditions();
			if (forPurchasing) {
				stmt.setInt(index++, volume);
			}

			// The cut-off is the current time on the application server's clock, so terms with a
			// later start date are excluded.
			if (onlyActive) {
				stmt.setDate(index++, new Date(System.currentTimeMillis()));
			}

			rs = stmt.executeQuery();

                     
			AggSupplierPriceTerms supplierPriceTerms;
			long id = 0, supplierDelDaysID = 0;
                        
			while (rs.next()) {

				id = 0;
                               
				index = 1;

				// Rows are mapped like loadAll, except that a NULL link leaves the field as the
				// new object holds it instead of setting it. The full delivery-day list is not
				// loaded here.
				supplierPriceTerms = new AggSupplierPriceTerms(rs.getLong(index++));

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplierPriceTerms.setSupplierModel(new SupplierModel(id));
				}

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplierPriceTerms.setAggSupplierProduct(new AggSupplierProduct(id));
				}

				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplierPriceTerms.setAggSupplierProductSize(new AggSupplierProductSize(id));
				}

				supplierPriceTerms.setPriceTermsLevel(rs.getInt(index++));
				
				supplierPriceTerms.setStartDate(rs.getDate(index++));
				
				supplierPriceTerms.setOrderQuantity(rs.getInt(index++));
									
				// Same delivery-day handling as loadAll: loadInfo for a stored link, otherwise the
				// placeholder with ID -1 and 1 day.
				supplierDelDaysID = rs.getLong(index++);
				SupplierDelDays sdd = new SupplierDelDays(supplierDelDaysID);
				if (!rs.wasNull()) {
					//apelam loadInfo pentru a completa mai bine informatiile
					pdSupplierDelDays.loadInfo(sdd);

				} else {
					sdd.setID(-1);
					sdd.setDays(1);
				}
				supplierPriceTerms.setDeliveryDay(sdd);
				
				
				supplierPriceTerms.setPreWash(rs.getInt(index++));
				
				supplierPriceTerms.setCodeUniquely(rs.getInt(index++));
				
				supplierPriceTerms.setPurchasePrice(rs.getDouble(index++));
				
				supplierPriceTerms.setSystemUserID(rs.getLong(index++));
				
				supplierPriceTerms.setTimestamp(rs.getTimestamp(index++));
									
				//se verifica conditiile care trebuie sa rezulte in grupuri de cate o 
				//intrare pentru fiecare situatie intalnita din listate
                                //lista trebuie sa fie ordonata desc dupa StartDate
				//si in ASC dupa urmatoarele:
				// SUPPLIERMODEL_ID, AGGSUPPLIERPRODUCT_ID, AGGSUPPLIERPRODUCTSIZE_ID, PRICETERMSLEVEL,
				//SUPPLIERDELDAY_ID, PREWASH, CODEUNIQUELY
				if (onlyActive) {
					//obiectele de tip SupplierModel pot fi null
					boolean sameSupplierModel = false;
					// Two links count as the same when both are null, or when both are present and
					// equal by equals. A null against a present link counts as different.
					if (previousPriceTerm.getSupplierModel()==null && supplierPriceTerms.getSupplierModel()==null) {
						sameSupplierModel = true;
					} else if (previousPriceTerm.getSupplierModel()!=null && supplierPriceTerms.getSupplierModel()!=null) {
						if (previousPriceTerm.getSupplierModel().equals(supplierPriceTerms.getSupplierModel())) 
							sameSupplierModel = true;
					}
					
					boolean sameSupplierProduct = false;
					if (previousPriceTerm.getAggSupplierProduct()==null && supplierPriceTerms.getAggSupplierProduct()==null)
						sameSupplierProduct = true;
					else if (previousPriceTerm.getAggSupplierProduct()!=null && supplierPriceTerms.getAggSupplierProduct()!=null) {
						if (previousPriceTerm.getAggSupplierProduct().equals(supplierPriceTerms.getAggSupplierProduct()))
							sameSupplierProduct = true;
					}
					
					boolean sameSupplierProductSize = false;
					if (previousPriceTerm.getAggSupplierProductSize()==null && supplierPriceTerms.getAggSupplierProductSize()==null)
						sameSupplierProductSize = true;
					else if (previousPriceTerm.getAggSupplierProductSize()!=null && supplierPriceTerms.getAggSupplierProductSize()!=null) {
						if (previousPriceTerm.getAggSupplierProductSize().equals(supplierPriceTerms.getAggSupplierProductSize()))
							sameSupplierProductSize = true;
					}
									
					boolean	samePriceTermLevel = previousPriceTerm.getPriceTermsLevel()==supplierPriceTerms.getPriceTermsLevel()?true:false;
									
					boolean	sameOrderQuantity = previousPriceTerm.getOrderQuantity()==supplierPriceTerms.getOrderQuantity()?true:false;
					
					// Delivery days are compared with SupplierDelDays.equals, while the SQL sorts
					// them by SUPPLIERDELDAY_ID.
					boolean sameDeliveryDays = previousPriceTerm.getDeliveryDay().equals(supplierPriceTerms.getDeliveryDay());
					
					boolean samePrewash = previousPriceTerm.getPreWash()==supplierPriceTerms.getPreWash()?true:false;
					
					boolean sameCodeUniquely = previousPriceTerm.getCodeUniquely()==supplierPriceTerms.getCodeUniquely()?true:false;
									
					// The first row is always kept. After that, a row is kept and becomes the new
					// comparison base only when any of the eight compared fields differs from the
					// last kept row. Start date is not compared, so later rows equal on all eight
					// fields are older starts of the same terms and are dropped. For example, two
					// equal rows starting 5 and 10 days ago arrive 5-days-ago first, so that one
					// is kept and the other skipped. A following row with order quantity 50
					// instead of 100 differs and is kept.
					if (previousPriceTerm.getID()<0) {
						//este doar primul obiect din lista si o sa treaca in lista
						//rezultanta, de aceea il facem activ
						supplierPriceTerms.setDbFlag('A');
						previousPriceTerm = supplierPriceTerms;

					} else {
						//daca nu este chiar primul
						if (!sameSupplierModel || !sameSupplierProduct 
								|| !sameSupplierProductSize  || !samePriceTermLevel
								|| !sameOrderQuantity  || !sameDeliveryDays
								|| !samePrewash   || !sameCodeUniquely) {
							//se schimba conditiile evaluate, deci o sa trebuiasca pastrat si acest obiect
							//in lista rezultanta, de aceea il facem activ
							supplierPriceTerms.setDbFlag('A');
							previousPriceTerm = supplierPriceTerms;
						} 
					}
				}
				
				// Every row is collected here; the 'A' flag set above decides later which rows are
				// returned.
				al.add(supplierPriceTerms);
			}//while

			// In onlyActive mode only flagged rows are returned, in query order.
			if (onlyActive) {
				for (AggSupplierPriceTerms priceTerm : al) {
					if (priceTerm.getDbFlag() == 'A') {
						onlyActivePriceTerms.add(priceTerm);
					}
				}
				return onlyActivePriceTerms;
			} else {
				return al;
			}
			
		} catch ( Exception e ) {
			// If the handler returns, the unfiltered list of rows mapped so far is returned, even
			// in onlyActive mode.
			ExceptionHandlerServer.handle( e );
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	

	/**
	 * Translates property names from selection criteria into SQL on the ASP alias used by
	 * getCollection. Names match exactly and case-sensitively. Any other name, including
	 * onlyActive, raises IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("SUPPLIERMODEL")) {
			return "ASP.SUPPLIERMODEL_ID";
		} else if (property.equals("AGGSUPPLIERPRODUCT")) {
			return "ASP.AGGSUPPLIERPRODUCT_ID";
		} else if (property.equals("AGGSUPPLIERPRODUCTSIZE")) {
			return "ASP.AGGSUPPLIERPRODUCTSIZE_ID";
		} else if (property.equals("STARTDATE")) {
			return "ASP.STARTDATE";
		} else if (property.equals("ORDERQUANTITY")) {
			return "ASP.ORDERQUANTITY";
		} else if(property.equals("DELIVERYDAYS")) {
			// Delivery days are read from the linked SUPPLIERDELDAY row, not from
			// ASP.DELIVERYDAYS, with NVL giving 1 when there is no link. This matches the one-day
			// placeholder used when mapping rows.
			return "NVL((select SDD.DELIVERYDAYS from SUPPLIERDELDAY SDD WHERE SDD.SUPPLIERDELDAY_ID = ASP.SUPPLIERDELDAY_ID), 1)\n";
		} else if (property.equals("PREWASH")) {
			return "ASP.PREWASH";
		} else if (property.equals("CODEUNIQUELY")) {
			return "ASP.CODEUNIQUELY";
		}
		throw new IllegalArgumentException( "Wrong property : " + property );
	}
	
	/**
	 * Returns whether any row links to parentID in the column chosen by level. No start-date or
	 * PRICETERMSLEVEL filter applies, so any such row counts.
	 */
	@Override
	public boolean existActivePriceTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			String sqlStatement = "SELECT COUNT(1) FROM AGGSUPPLIERPRICETERMS ASP WHERE ";
			switch (level) {
				case 1: {
					sqlStatement += "ASP.SUPPLIERMODEL_ID = ?";
					break;
				}
				case 2: {
					sqlStatement += "ASP.AGGSUPPLIERPRODUCT_ID = ?";
					break;
				}
				case 3: {
					sqlStatement += "ASP.AGGSUPPLIERPRODUCTSIZE_ID = ?";
					break;
				}
				// Any level other than 1, 2 or 3 falls back to the supplier model column.
				default: 
					sqlStatement += "ASP.SUPPLIERMODEL_ID = ?";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, parentID);

			rs = stmt.executeQuery();

			// COUNT always yields exactly one row, so next() is called without a check. The result
			// stays false if the handler returns after a failure.
			rs.next();
			result = rs.getInt(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Looks up the tier for the plain variant, passing 0 for both preWash and codeUniquely.
	 */
	@Override
	public AggSupplierPriceTerms getDefaultPriceTermForPurchaseRequisition( int level, long parentID,int deliveryDays
                                       , int qtyOrdered  ) throws ServerArchipelException {
		
       return getPriceTermForPurchaseRequisition(level, parentID, deliveryDays, qtyOrdered, 0, 0);

	}
	
	
	 //aceasta metoda va intoarce pretul pentru cel mai mare prag de cantitate care nu depaseste cantitatea comandata, altfel se va intoarce null
	@Override
	public AggSupplierPriceTerms getPriceTermForPurchaseRequisition( int level, long parentID,int deliveryDays
                                       , int qtyOrdered , int preWash, int codeUniquely  ) throws ServerArchipelException{
		// Only the ID and purchase price of the match are filled. For example, thresholds 1, 50
		// and 100 with qtyOrdered 70 leave the rows for 50 and 1; ORDER BY ORDERQUANTITY DESC puts
		// 50 first, and only that row is read. A negative deliveryDays drops the delivery-day
		// test; otherwise a term with no delivery-day link counts as 1 day. No start-date filter
		// applies.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		AggSupplierPriceTerms defaultPriceTerm = null;
		
		try {	
			
		String sqlStatement =  new StringBuilder( " SELECT ASP.SUPPLIERPRICETERMS_ID, ASP.PURCHASEPRICE \n")
		  .append("  FROM AGGSUPPLIERPRICETERMS ASP \n")
                  .append(" WHERE ASP.CODEUNIQUELY = ? \n")
		          .append("   AND ASP.PREWASH = ? \n")
                  .append("   AND ASP.PRICETERMSLEVEL = ? \n" )
		  .append(deliveryDays > -1?"   AND NVL((select SDD.DELIVERYDAYS from SUPPLIERDELDAY SDD WHERE SDD.SUPPLIERDELDAY_ID =  ASP.SUPPLIERDELDAY_ID), 1) = ?\n":"")
		  .append("   AND ASP.ORDERQUANTITY <= ? \n").toString();
                      
                // level picks the parent column here and is also bound below as the
                // PRICETERMSLEVEL value.
                switch(level){
                    case 1: {
                        sqlStatement += "AND ASP.SUPPLIERMODEL_ID = ? \n";
                        break;
                    }
                   
                    case 2: {
                        sqlStatement += "AND ASP.AGGSUPPLIERPRODUCT_ID = ? \n";
                        break;
                    }
                    
                    case 3: {
                        sqlStatement += ("AND ASP.AGGSUPPLIERPRODUCTSIZE_ID = ? \n");
			break;
                    }
                }
                
                sqlStatement +=  (" ORDER BY ASP.ORDERQUANTITY DESC ");
                
                stmt = con.prepareStatement(sqlStatement);
                
                // Binding follows the order in which the clauses were appended. deliveryDays is
                // bound only when its clause was added, which shifts qtyOrdered and parentID by
                // one position.
                int idx = 1;
                stmt.setInt(idx++, codeUniquely);
                stmt.setInt(idx++, preWash);
                stmt.setInt(idx++, level);
                if (deliveryDays > -1) {
                	stmt.setInt(idx++, deliveryDays);
                }
                stmt.setInt(idx++, qtyOrdered);
                stmt.setLong(idx++, parentID);
                
                rs = stmt.executeQuery();
           
                if(rs.next()){
                	defaultPriceTerm = new AggSupplierPriceTerms( rs.getLong(1));
                	defaultPriceTerm.setPurchasePrice(rs.getDouble(2));
                }
                
		} catch ( Exception e) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close(rs, stmt);
		}
                
                // Null when no tier is at or below qtyOrdered, or when the handler returns after a
                // failure.
                return defaultPriceTerm;
                
	}
	
	@Override
	//se verifica daca pentru entitatea parent exista un price term cu prag de cantitate mai mare de 1
	public boolean isVolumePriceDefinedForPurchaseRequisition( int level, long parentID)throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
		 // Only the plain variant is checked: PREWASH and CODEUNIQUELY are bound as 0,
		 // PRICETERMSLEVEL as level, and the threshold must be above 1. Finding one row is enough
		 // to return true.
		 String sqlStatement = "select 1   from AGGSUPPLIERPRICETERMS ASPT  where ASPT.PRICETERMSLEVEL = ?    and ASPT.PREWASH = ?    and ASPT.CODEUNIQUELY = ?    and ASPT.ORDERQUANTITY > ? ";
		
		switch(level){
			case 1: {
				sqlStatement += "AND ASPT.SUPPLIERMODEL_ID = ? ";
				break;
			}
			
			case 2:{
				sqlStatement += "AND ASPT.AGGSUPPLIERPRODUCT_ID = ? ";
				break;
			}
			
			case 3: {
				sqlStatement += "AND ASPT.AGGSUPPLIERPRODUCTSIZE_ID = ? ";
				break;
			}
		}
		
		stmt = con.prepareStatement(sqlStatement);
		int idx = 1; 
		
		stmt.setInt(idx++, level);
		stmt.setInt(idx++, 0);
		stmt.setInt(idx++, 0);
                stmt.setInt(idx++, 1);
		stmt.setLong(idx++, parentID);
		
		rs = stmt.executeQuery();
		result = rs.next();
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
                
		return result;
	}
	
	/**
	 * Unlike the purchase-requisition checks, this one does not filter on PREWASH or CODEUNIQUELY,
	 * and it only counts terms that started on or before referenceDate. For example, a tier with
	 * threshold 50 starting after referenceDate is ignored, and a threshold of 1 never counts.
	 */
	@Override
	public boolean isVolumePriceDefinedForSupplierProductSize( int level, long parentID
            , Date referenceDate)throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
		
		String sqlStatement = "select 1 \n"
				+ "  from AGGSUPPLIERPRICETERMS ASPT \n"
                + " where ASPT.STARTDATE <= ? \n"
				+ "   and ASPT.ORDERQUANTITY > ? \n"
                + "   and ASPT.PRICETERMSLEVEL = ? \n";
		
		
		switch(level){
			case 1: {
				sqlStatement += "AND ASPT.SUPPLIERMODEL_ID = ? \n";
				break;
			}
			
			case 2:{
				sqlStatement += "AND ASPT.AGGSUPPLIERPRODUCT_ID = ? \n";
				break;
			}
			
			case 3: {
				sqlStatement += "AND ASPT.AGGSUPPLIERPRODUCTSIZE_ID = ? \n";
				break;
			}
		}
		
		stmt = con.prepareStatement(sqlStatement);
		int idx = 1; 
                 // referenceDate, the lower bound 1, level and parentID are bound in clause order.
                 stmt.setDate(idx++, referenceDate);
                 
                 stmt.setInt(idx++, 1);
		
		stmt.setInt(idx++, level);
		stmt.setLong(idx++, parentID);
		
		rs = stmt.executeQuery();
		result = rs.next();
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
                
		return result;
	}
        
        
       	//aceasta metoda se ocupa de stocarea ne spanned a tabelei pd.SupplierDelDays
	//pornind de la pd abstract

	@Override
	protected void actionsAfterCreatePO(AggSupplierPriceTerms obj) throws ServerArchipelException {
		// The delivery-day list is stored under the ID that createOrStore assigned, before the
		// base class runs its own after-create steps.
		genericStoreAll(obj.getID(), obj.getAllDelDays());
		super.actionsAfterCreatePO(obj);
	}
	
	@Override
	protected void actionsAfterCreatePO(AggSupplierPriceTerms obj, boolean withExtraInfoSet) throws ServerArchipelException {
		// Same steps as the one-argument overload, with withExtraInfoSet passed through to the
		// base class.
		genericStoreAll(obj.getID(), obj.getAllDelDays());
		super.actionsAfterCreatePO(obj, withExtraInfoSet);
	}

        /**
         * True when any price term links to the given SUPPLIERDELDAY ID. False when none does, or
         * when the handler returns after a failure.
         */
        @Override
	public boolean existsSupplierPriceTermsForDelDay(long id) 
                throws ServerArchipelException{
		
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                Connection conn = Transaction.getConnection();
                stmt = conn.prepareStatement("select 1 from AGGSUPPLIERPRICETERMS ASPT where ASPT.SUPPLIERDELDAY_ID = ?");
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                if(rs.next())
                    return true;
                else {
                    return false;
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "");
            } finally {
                DbUtils.close(rs, stmt);
            }
            return false;
	}
        
        
        /**
         * Returns the PRICETERMSLEVEL of the row with the given ID, or -1 when there is no such
         * row or the handler returns after a failure.
         */
        @Override
	public int getPriceLevel(long id) throws ServerArchipelException {
	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareStatement("select ASPT.PRICETERMSLEVEL "
					+ "from AGGSUPPLIERPRICETERMS ASPT where ASPT.SUPPLIERPRICETERMS_ID = ?");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if(rs.next()) {
				return rs.getInt(1);
			}else 
				return -1;
        } catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
        
        // se verifica daca exista PriceTerm pt cantitatea in cauza
    @Override
	public boolean isVolumePriceDefinedForPurchaseRequisitionQty(int level, long parentID, int quantity)throws ServerArchipelException{
		
		// Works like isVolumePriceDefinedForPurchaseRequisition, but the threshold must also not
		// exceed quantity. For example, with thresholds 1 and 50, quantity 30 finds nothing and
		// returns false, while quantity 60 matches the 50 tier and returns true.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
		 String sqlStatement = "select 1   from AGGSUPPLIERPRICETERMS ASPT  where ASPT.PRICETERMSLEVEL = ?    and ASPT.PREWASH = ?    and ASPT.CODEUNIQUELY = ?    and ASPT.ORDERQUANTITY > ? "
				 		+ "\t\tand ASPT.ORDERQUANTITY <= ? ";
		
		switch(level){
			case 1: {
				sqlStatement += "AND ASPT.SUPPLIERMODEL_ID = ? ";
				break;
			}
			
			case 2:{
				sqlStatement += "AND ASPT.AGGSUPPLIERPRODUCT_ID = ? ";
				break;
			}
			
			case 3: {
				sqlStatement += "AND ASPT.AGGSUPPLIERPRODUCTSIZE_ID = ? ";
				break;
			}
		}
		
		stmt = con.prepareStatement(sqlStatement);
		int idx = 1; 
		
		// Bound in clause order: level, PREWASH 0, CODEUNIQUELY 0, the lower bound 1, quantity,
		// then parentID.
		stmt.setInt(idx++, level);
		stmt.setInt(idx++, 0);
		stmt.setInt(idx++, 0);
        stmt.setInt(idx++, 1);
        stmt.setInt(idx++, quantity);
		stmt.setLong(idx++, parentID);
		
		rs = stmt.executeQuery();
		result = rs.next();
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
                
		return result;
	}
}
