/*
 * Reads, writes and lists supplier products (SUPPLIERPRODUCT rows) over the Transaction
 * connection, mapping each result row onto a SupplierProduct by column position. The constructor
 * fills the inherited CREATE, STORE, LOAD, REMOVE and LOCK_AND_GET_UPD_INFO statements, and
 * createOrStore and loadInfo bind their placeholders in the same order. The create and store hooks
 * save the price, volume discount and product size children, and the remove hook deletes the
 * product size links first. List methods read their own filter keys from the SelectionCriteria and
 * mostly remove them, so only the remaining conditions reach getSQLWhere and the rest is appended
 * as SQL text.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSizePerSupProduct;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProdVolumeDiscountPrice;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.product.SupplierProductPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDSupplierDelDays;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this delegate as a repository bean. The four delegate fields below are used by
 * this class's methods, so they must be set before any method that reaches them is called.
 */
@Repository
public final class PDSupplierProduct extends PersistenceDelegate<SupplierProduct> implements IPDSupplierProduct {
    /**
     * Gives the price in effect on a date through getActualPrice. getCollection, loadDetails,
     * getSupplierProductAndPriceForDate and getCollectionForExternalSupplierType use it, which
     * costs one extra lookup per supplier product.
     */
    private IPDSupplierProductPrice pdSupplierProductPrice;
    /**
     * Used only by getSupplierProductAndPriceForDate, to load the volume discount prices valid on
     * the date passed to that method.
     */
    private IPDSupplierProdVolumeDiscountPrice pdVolumeDiscountPrice;
    /**
     * Used only by actionsBeforeRemovePO, to delete the product size links of a supplier product
     * before the product itself is deleted.
     */
    private IPDProductSizePerSupProduct pdProductSizePerSupProduct;
    /**
     * Used by loadSupplierCurrentDelDay to fill in the day count for a delivery day ID read from a
     * result set.
     */
    private IPDSupplierDelDays pdSupplierDelDays;

    // size code of the single product size of a supplier product, '<multiple>' if there are more
    private static final String PRODUCT_SIZE_PER_PRODUCT = "decode((select count(*)\n                                from PRODUCTSIZEPERSUPPRODUCT psp\n                               where psp.supplierproduct_id =\n                                     SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID),\n                              0,\n                              null,\n                              1,\n                              (select s.code\n                                 from sizedefinition           s,\n                                      PRODUCTSIZEPERSUPPRODUCT pssp\n                                where s.sizedefinition_id =\n                                      pssp.sizedefinition_id\n                                  and pssp.supplierproduct_id =\n                                      SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID),\n                              '<multiple>')";

    /**
     * CREATE names 17 columns. STORE sets 16 columns and takes the key as its 17th parameter.
     * createOrStore binds exactly these positions, so adding or moving a column means changing the
     * string and that method together.
     */
    public PDSupplierProduct() throws ServerArchipelException {
         CREATE = "insert into SUPPLIERPRODUCT (supplierproduct_id, supplier_id, supplierproductcode, supplierproductdescription, suppliersizecode \t" +
							",  deliverydays, supplierdelday_id, minorderqty, boxquantity, uniqueitem, active \t" +
							", remark, systemuser_id, timestamp, packing, turnovergroup_id, transportchargepercentage) " +
							"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SUPPLIERPRODUCT set supplier_id = ?, supplierproductcode = ?, supplierproductdescription = ?, suppliersizecode = ?," +
							"   deliverydays = ?, supplierdelday_id = ? " +
							", minorderqty = ?, boxquantity = ?, uniqueitem = ?, " +
							" \tactive = ?, remark = ?, systemuser_id = ?, timestamp = ? " +
							", packing = ? " +
							", turnovergroup_id = ? " +
							", transportchargepercentage = ? " +
							"  where supplierproduct_id = ?" ;

		 // LOAD returns 17 columns. The 17th is the latest price start date on or before the first
		 // placeholder, and the second placeholder is the key. loadInfo binds today's date and
		 // then the ID, and reads columns 2 to 17. The deliverydays column is not selected; the
		 // day count is loaded again through supplierdelday_id.
		 LOAD = "select supplierproduct_id, supplier_id, supplierproductcode, supplierproductdescription, suppliersizecode \t" +
							", supplierdelday_id, minorderqty, boxquantity, uniqueitem, active \t" +
							", remark, systemuser_id, timestamp " +
							", packing , turnovergroup_id " +
							", transportchargepercentage  " +
							", (select max(x.startdate) from supplierproductprice x \n" +
							"                         where x.supplierproduct_id = supplierproduct.supplierproduct_id and \n" +
							"                               x.startdate <= ?) " +  
							"from SUPPLIERPRODUCT where supplierproduct_id = ? ";

        // Removes only the SUPPLIERPRODUCT row. The product size links are deleted beforehand by
        // actionsBeforeRemovePO.
        REMOVE = "delete from SUPPLIERPRODUCT where supplierproduct_id = ?";

        // FOR UPDATE locks the row while the last user and timestamp are read back. These are the
        // two values that createOrStore writes on every insert and update.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SUPPLIERPRODUCT where supplierproduct_id = ? "
								+ " for update";

        //get manyToMany columns
		 additionalColumnsByRowNum = new Object[][] {{11, 12, 13, 14, "-1"}, {16, 17, 22, 18, 15, 21, 
											 "SUPPLIERPRODUCT.SUPPLIER_ID"}, {15, "-1"}};
    }

    /**
     * Returns supplier products ordered by product code and size code, preceded by supplier number
     * when the supplier is joined. Each row also gets its current price through one call to
     * pdSupplierProductPrice, and, on request, its product size links. The filter keys handled
     * here are removed from sc before getSQLWhere is called. The supplier key is read but left in
     * sc.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
		Language crtLanguage = getSession().getCurrentLanguage();
		long languageID = crtLanguage.getID();
		String lng = String.valueOf(languageID);
		Supplier supplier = null;
		// filters
		boolean showJustUsed = false;
		// -1 means no supplier was given. It is also the result when the condition exists but its
		// value is null, so only IDs of 0 or more lead to a supplier load.
		long suppID = -1;
		if (sc != null) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("supplier");
			if(co != null) {
				if(co.value != null) {
					suppID = ((Long)co.value).longValue();
				}
				if (suppID > -1) {
					supplier = new Supplier(suppID);
              		genericLoad(supplier);
				}
			}
		}
		// From here sc is dereferenced without a null check. Callers must therefore pass a
		// criteria object even though the block above allows null.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyUsed");
		if(co != null) {
			if (co.value != null) {
				// onlyUsed keeps only supplier products that have at least one
				// PRODUCTSIZEPERSUPPRODUCT row. The condition is removed whether or not a value
				// was given.
				showJustUsed = ((Boolean)co.value).booleanValue();
			}
			sc.removeCondition(co);
		}
		
		// showJustNotUsed is the opposite filter. If both it and onlyUsed are true, the IN and NOT
		// IN conditions exclude each other and the list comes back empty.
		boolean showJustNotUsed = false;
		co = sc.getConditionForField("showJustNotUsed");
		if(co != null) {
			if (co.value != null) {
				showJustNotUsed = (Boolean)co.value;
			}
			sc.removeCondition(co);
		}			
		
		// When true, the SUPPLIER table is joined and three extra columns are read into the
		// supplier: number, name and currency.
		boolean selectAlsoSupplier = false;
		co = sc.getConditionForField("selectAlsoSupplier");
		if(co != null) {
			if (co.value != null) {
				selectAlsoSupplier = ((Boolean)co.value).booleanValue(); 
			}
			sc.removeCondition(co);
		}
		
		// Unlike the boolean keys, this value is cast without a null check, so a present key must
		// carry a Long. The same holds for the product group, product and size keys below.
		long selectForStockRoomID = -1;
		co = sc.getConditionForField("selectForStockRoomID");
		if(co != null) {
			selectForStockRoomID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		boolean selectAlsoProductSize = false;
		co = sc.getConditionForField("selectAlsoProductSize");
		if(co != null) {
			if (co.value != null) {
				selectAlsoProductSize = ((Boolean)co.value).booleanValue(); 
			}
			sc.removeCondition(co);
		}

		boolean filterOnProductSize = false;
		co = sc.getConditionForField("filterOnProductSize");
		if(co != null) {
			if (co.value != null) {
				filterOnProductSize = ((Boolean)co.value).booleanValue(); 
			}
			sc.removeCondition(co);
		}
		
		// Only the presence of this key matters; its value is ignored. The loop then stops after
		// the first row of the sorted result.
		boolean onlyFirstRow = false;
		co = sc.getConditionForField("onlyFirstRow");
		if (co != null) {
			onlyFirstRow = true;
			sc.removeCondition(co);
		}
				
		// Each of these IDs is removed from sc and later written into an EXISTS subquery on
		// PRODUCTSIZEPERSUPPRODUCT instead of being bound.
		long productGroupID = -1;
		if(sc.getConditionForField("productgroup_id") != null) {
			productGroupID = ((Long)(sc.getConditionForField("productgroup_id").value)).longValue();
			sc.removeCondition(sc.getConditionForField("productgroup_id"));
		}
			
		long productID = -1;
		if(sc.getConditionForField("product") != null) {
			productID = ((Long)(sc.getConditionForField("product").value)).longValue();
			sc.removeCondition(sc.getConditionForField("product"));
		}

		long sizeID = -1;					
		if(sc.getConditionForField("sizeDefinition") != null) {
			sizeID = ((Long)(sc.getConditionForField("sizeDefinition").value)).longValue();
			sc.removeCondition(sc.getConditionForField("sizeDefinition"));
		}
			
        try {
			String sqlColumns = "SELECT distinct SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID, " +
								"SUPPLIERPRODUCT.SUPPLIERPRODUCTCODE, " +
								"SUPPLIERPRODUCT.SUPPLIERPRODUCTDESCRIPTION, " +
								"SUPPLIERPRODUCT.SUPPLIERSIZECODE, " +
								"SUPPLIERPRODUCT.SUPPLIERDELDAY_ID, " +
								"SUPPLIERPRODUCT.MINORDERQTY, " +
								"SUPPLIERPRODUCT.BOXQUANTITY, " +
                                "SUPPLIERPRODUCT.UNIQUEITEM,  " + 
								"SUPPLIERPRODUCT.ACTIVE, " +
								"SUPPLIERPRODUCT.REMARK, " +
								"SUPPLIERPRODUCT.SYSTEMUSER_ID, " +
								"SUPPLIERPRODUCT.TIMESTAMP, " +
								"SUPPLIERPRODUCT.SUPPLIER_ID, " +
								"SUPPLIERPRODUCT.TURNOVERGROUP_ID, " +
								"SUPPLIERPRODUCT.PACKING, " +
								"SUPPLIERPRODUCT.TRANSPORTCHARGEPERCENTAGE ";

			String sqlTables = " FROM SUPPLIERPRODUCT ";
			// "0=0" lets every later filter start with AND, whether or not getSQLWhere returned
			// anything.
			String sqlWhere = " WHERE 0=0 ";
			String sqlWhereSC = getSQLWhere(sc);
			if (sqlWhereSC != null) {
				sqlWhere += " AND " + sqlWhereSC;
			}

			String sqlOrderBy = " ORDER BY ";

			// The supplier columns become result columns 17, 18 and 19, which the row loop reads
			// from idx 17 onward. Supplier number is also put first in the sort order.
			if (selectAlsoSupplier) {
				sqlColumns += ", SUPPLIER.SUPPLIERNUMBER, SUPPLIER.NAME, SUPPLIER.CURRENCY_ID ";
				sqlTables += ", SUPPLIER ";
				sqlWhere += " and SUPPLIER.SUPPLIER_ID = SUPPLIERPRODUCT.SUPPLIER_ID ";
				sqlOrderBy += "SUPPLIER.SUPPLIERNUMBER, ";

			}
			// Joining the link table gives one row per link. The DISTINCT in the select list
			// collapses these again because no link column is selected.
			if(filterOnProductSize) {
				sqlTables += ", PRODUCTSIZEPERSUPPRODUCT ";
				sqlWhere += " and PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID ";
			}
			if (showJustUsed) {
				sqlWhere = sqlWhere.concat(" AND SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID in "+
											" (select distinct PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID from "+
											"PRODUCTSIZEPERSUPPRODUCT" + " ) ");
			}

			if (showJustNotUsed) {
				sqlWhere = sqlWhere.concat(" AND SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID not in "+
											" (select distinct PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID from "+
											"PRODUCTSIZEPERSUPPRODUCT" + " ) ");
			}

			
			// The stockroom ID is written into the SQL text rather than bound. The only
			// placeholders in the statement therefore come from getSQLWhere, and binding can start
			// at position 1.
			if(selectForStockRoomID != -1) {
				sqlWhere = sqlWhere.concat(" AND SUPPLIERPRODUCT.SUPPLIER_ID IN "+
											" (SELECT SUPPLIER_ID FROM STOCKROOMSUPPLIER"+
											" WHERE STOCKROOM_ID = " +String.valueOf(selectForStockRoomID)+" ) ");
			}

			if (productGroupID != -1) {
				String localFilter = " and Exists (select 1 from  ProductSizePerSupProduct pssp, product p" +
									" where PSSP.SupplierProduct_ID = SUPPLIERPRODUCT.SupplierProduct_ID " +
									" and pssp.product_id=p.product_id " +
									"and p.ProductGroup_ID =  " + productGroupID + " )";
				sqlWhere+= localFilter;
			}
			// When only a size is given, the product id is not compared.
			if (productID != -1 || sizeID != -1) {
				// Example: product 5 and no size give "and pssp.Product_Id = 5" followed by a
				// blank. Product 5 and size 8 add "and pssp.Sizedefinition_Id = 8" too, so a
				// single link row must match both.
				String localFilter = " and Exists (select 1 from  ProductSizePerSupProduct pssp " +
									" where PSSP.SupplierProduct_ID = SUPPLIERPRODUCT.SupplierProduct_ID " +
									(productID != -1 ? " and pssp.Product_Id =  " + productID : " ") +
									(sizeID != -1 ?  " and pssp.Sizedefinition_Id =  " + sizeID : " ") +
									" )";
				sqlWhere+= localFilter;
			}


			sqlOrderBy += "SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE";
            
            String sqlStatement = sqlColumns + sqlTables + sqlWhere + sqlOrderBy;

			// Binding starts at 1 because none of the SQL added above contains a placeholder.
			int startBindingFrom = 1;
			
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null){
                doBindVariables(startBindingFrom, stmt, sc);
			}

            rs = stmt.executeQuery();
            // The driver's fetch size only sets the list's starting capacity; the list grows past
            // it as rows are added.
            int fetchSize = rs.getFetchSize();
            al = new ArrayList(fetchSize);
            while (rs.next()) {
                SupplierProduct supplierproduct = new SupplierProduct(rs.getLong(1), false);
				Supplier supp = new Supplier(rs.getLong(13));
				// Column 5 is the delivery day ID, which becomes a SupplierDelDays object.
				SupplierDelDays sdd = loadSupplierCurrentDelDay(rs, 5);

				// Packing and transport charge percentage come from columns 15 and 16. Columns 11,
				// 12 and 14 are set separately below.
				supplierproduct.setFields(rs.getString(2),
									  rs.getString(3),
								      rs.getString(4), 
									  sdd,
									  rs.getLong(6), 
									  rs.getLong(7),
		                              "Y".equals(rs.getString(8)),
		                              "Y".equals(rs.getString(9)),
									  rs.getString(10),
									  supp, 
									  rs.getInt(15),
									  rs.getInt(16));
				supplierproduct.setSystemUserID(rs.getLong(11));
				supplierproduct.setTimestamp(rs.getTimestamp(12));
			    // wasNull is needed because getLong returns 0 for NULL. Without the check, a
			    // product without a turnover group would get a group with ID 0.
			    long turnOverGrpID = rs.getLong(14);
			    if (!rs.wasNull()) {
					supplierproduct.setTurnoverGroup(new TurnoverGroup(turnOverGrpID));
			    }
			    
                // 17 is the first column after the 16 fixed ones, so the optional supplier columns
                // are read from there.
                int idx = 17;
				if (selectAlsoSupplier) {
					supplierproduct.getSupplier().setSupplierNumber(rs.getInt(idx++));
					supplierproduct.getSupplier().setName(rs.getString(idx++));
					supplierproduct.getSupplier().setCurrency(new Currency(rs.getLong(idx++)));
				}

				// The price is looked up per row for today's date, whatever date the criteria
				// refer to.
				supplierproduct.setActualPrice(pdSupplierProductPrice.getActualPrice(supplierproduct.getID(), new Date(System.currentTimeMillis())));
			
				if(selectAlsoProductSize)
					supplierproduct.setAllProductSizes(genericLoadAll(supplierproduct.getID(), ProductSizePerSupProduct.class));
														  
	            al.add(supplierproduct);
				// Breaking here leaves the remaining rows unread; the finally block closes the
				// result set.
				if (onlyFirstRow)
					break;
            }
        } catch (Exception e) {
			// After a handled error, al holds the rows read so far, or null if the failure came
			// before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        return al;
    }

	/**
	 * Serves the list whose columns are picked by the user. buildSQLStatement supplies FROM and
	 * WHERE, and prepareDynamicSqlWithOrderByAliases combines it with this delegate and 24 column
	 * slots. The reading code assumes this order in each row: supplier product ID, the
	 * PRODUCT_SIZE_PER_PRODUCT size code, the visible additional columns, then the visible columns
	 * in index order. Placeholders are bound in that same order before the WHERE conditions.
	 */
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtForRoute = null;
		ResultSet rs = null;
		ResultSet rsForRoute = null;
		ArrayList al = null;

		// buildSQLStatement runs first and removes its own keys from sc. The supplier key is not
		// among them, so it is still present for the check below.
		final String sqlStatement = buildSQLStatement(sc);

		// Without a supplier condition, the supplier is reset for every row so that each row loads
		// its own supplier from the extra column. With one, the single loaded supplier object is
		// shared by all rows.
		boolean noSupplier = false;
		Supplier supplier = null;
		if (sc != null) {
			long suppID = -1;
			SelectionCriteria.ConditionObject co = sc.getConditionForField("supplier");
			if (co != null) {
				if (co.value != null) {
					suppID = ((Long)co.value).longValue();
				}
				if (suppID > -1) {
					supplier = new Supplier(suppID);
					genericLoad(supplier);
				}
	
			} else {
				noSupplier = true;
			}
		}
		boolean[] columns = null;
		// Index 16 is added to sc's visible column list when it is missing. This changes the
		// caller's criteria object before the column flags are computed.
		if (!sc.getVisibleColumns().contains(Integer.valueOf(16))) {
			sc.getVisibleColumns().add(Integer.valueOf(16));
		}

		columns = getVisibleColumns(sc, 24);
		boolean[] extraColumns = getVisibleAdditionalColumns(sc);
		String sqlToExecute = persistenceDelegateHelper.prepareDynamicSqlWithOrderByAliases(sc, sqlStatement, 		
								"SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID, "+PRODUCT_SIZE_PER_PRODUCT,
								"SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID", null, null, 24, this);

		try {

			stmt = con.prepareStatement(sqlToExecute);
			int index = 1;

			// The bind order here follows the placeholders in getDBColumnNameByIndex: language for
			// columns 12 and 14, today's date for 15 and 23. A count select binds none of them,
			// since the code expects those expressions to be absent there.
			if (!isCountSelect(sc)) {
				if (columns[12]) {
					stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				}
	
				if (columns[14]) {
					stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				}

				if (columns[15]) {
					stmt.setDate(index++, new Date(System.currentTimeMillis()));
				}	
				
				if (columns[23]) {
					stmt.setDate(index++, new Date(System.currentTimeMillis()));
				}	
			}

			// getSQLWhere is evaluated again only to decide whether the criteria have conditions.
			// Their binding continues at the index after the column placeholders.
			if (getSQLWhere(sc) != null) {
				doBindVariables(index, stmt, sc);
			}
			doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();
			int fetchSize = rs.getFetchSize();
			al = new ArrayList(fetchSize);

			// A count select returns a one-element list holding the count. If the query returns no
			// row, control falls through to the loop, which also finds nothing, and an empty list
			// comes back.
			if (isCountSelect(sc)) {
				if(rs.next()) {
					al.add(rs.getLong(1));
					return al;
				}
			}

			while (rs.next()) {
				if (noSupplier)
					supplier = null;

				int idx = 1;
				long id = rs.getLong(idx++);
				SupplierProduct supplierproduct = new SupplierProduct(id, false);
				// Column 2 is PRODUCT_SIZE_PER_PRODUCT: null with no link, the single size code
				// with one link, and '<multiple>' with more. Column 13, when visible, replaces it.
				String sizeCode = rs.getString(idx++);

				// Reading this column moves idx past it; the value only overwrites id. The product
				// gets an empty size list for the entry built further down.
				if (extraColumns[0]) {
					id = rs.getLong(idx++);
					supplierproduct.setAllProductSizes(new ArrayList());
				}

				// A supplier is loaded only when none is held yet. With a supplier condition the
				// shared one is kept and the column value is skipped.
				if (extraColumns[1]) {
					id = rs.getLong(idx++);
					if (supplier == null) {
						supplier = new Supplier(id);
						genericLoad(supplier);
					}
					supplierproduct.setSupplier(supplier);
				}

				if (extraColumns[2]) {//LastUpdatedPrice
					idx++;//but currently not used
					// The price object with ID -1 is what columns[15] writes into below. A visible
					// price column therefore relies on this extra column also being visible.
					supplierproduct.setActualPrice(new SupplierProductPrice(-1, 0));
				}
				
				if (columns[0]) {
					supplierproduct.setSupplierProductCode(rs.getString(idx++));
				}

				if (columns[1]) {
					supplierproduct.setSupplierProductDescription(rs.getString(idx++));
				}

				if (columns[2]) {
					supplierproduct.setSupplierSizeCode(rs.getString(idx++));
				}

				if (columns[3]) {
					supplierproduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, idx++));
				}

				if (columns[4]) {
					supplierproduct.setMinOrderQty(rs.getLong(idx++));
				}

				if (columns[5]) {
					supplierproduct.setBoxQuantity(rs.getLong(idx++));
				}

				if (columns[6]) {
					// equalsIgnoreCase is called on the column value, so UNIQUEITEM, and ACTIVE
					// below, must be non-null for visible rows.
					supplierproduct.setUnique(rs.getString(idx++).equalsIgnoreCase("Y"));
				}

				if (columns[7]) {
					supplierproduct.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
				}

				if (columns[8]) {
					supplierproduct.setRemark(rs.getString(idx++));
				}

				if (columns[9]) {
					supplierproduct.setSystemUserID(rs.getLong(idx++));
				}

				if (columns[10]) {
					supplierproduct.setTimestamp(rs.getTimestamp(idx++));
				}

				// Columns 11 to 14 give a code or description when there is one link, 'multiple'
				// when there are several, and null when there is none.
				String productCode = null;
				if (columns[11]) {
					productCode = rs.getString(idx++);
				}

				String productDesc = null;
				if (columns[12]) {
					productDesc = rs.getString(idx++);
				}

				if (columns[13]) {
					sizeCode = rs.getString(idx++);
				}

				String sizeDesc = null;
				if (columns[14]) {
					sizeDesc = rs.getString(idx++);
				}

				// sizeCode starts from column 2, so this block runs for every linked product even
				// when no product or size column is visible. supplier must then be non-null, which
				// means either a supplier condition or visible extra column 1.
				if (productCode != null || productDesc != null || sizeCode != null || sizeDesc != null) {
					if (supplierproduct.getAllProductSizes() == null) 
						supplierproduct.setAllProductSizes(new ArrayList());

					supplierproduct.getAllProductSizes().add(
						new ProductSizePerSupProduct(-1, supplier.getID(), 
						new DTOCodeDesc(-1, productCode, 
											new DescriptionObject(' ', 
											getSession().getCurrentLanguage(), 
											productDesc)), 
						new DTOCodeDesc(-1, sizeCode, 
											new DescriptionObject(' ', getSession().getCurrentLanguage(), 
											sizeDesc)), 
						'X'));

				}

				if (columns[15]) {
					supplierproduct.getActualPrice().setPrice(rs.getDouble(idx++));
				}

				// Column 20 is the same delivery day column as column 3. When both are visible,
				// this value replaces the one set earlier.
				if (columns[20]) {
					supplierproduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, idx++));
				}

				// Column 23 is the latest price start date on or before today, bound above. It is
				// null when no price has started yet.
				if (columns[23]) {
					supplierproduct.setStartDate(rs.getDate(idx++));
				}

				al.add(supplierproduct);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} 
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
	
	/**
	 * Builds only the FROM and WHERE part of the dynamic statement; the caller adds the select
	 * list and ordering. The keys onlyUsed, selectAlsoProductSize, productgroup_id, product,
	 * sizeDefinition, sizeCode, productCode and productDescription are taken out of sc. The code
	 * and description conditions become literal SQL inside an EXISTS subquery.
	 */
	private String buildSQLStatement(SelectionCriteria sc) {
		Language crtLanguage = getSession().getCurrentLanguage();
		long languageID = crtLanguage.getID();
		String lng = String.valueOf(languageID);
		// filters
		boolean showJustUsed = false;
		
		//only used supplier products
		SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyUsed");
		if(co != null) {
			if (co.value != null) {
				showJustUsed = (Boolean)co.value;
			}
			sc.removeCondition(co);
		}

		boolean selectAlsoProductSize = false;
		co = sc.getConditionForField("selectAlsoProductSize");
		if(co != null) {
			if (co.value != null) {
				selectAlsoProductSize = (Boolean)co.value; 
			}
			sc.removeCondition(co);
		}
		
		long productGroupID = -1;
		if(sc.getConditionForField("productgroup_id") != null) {
			productGroupID = ((Long)(sc.getConditionForField("productgroup_id").value)).longValue();
			sc.removeCondition(sc.getConditionForField("productgroup_id"));
		}
			
		long productID = -1;
		if(sc.getConditionForField("product") != null) {
			productID = ((Long)(sc.getConditionForField("product").value)).longValue();
			sc.removeCondition(sc.getConditionForField("product"));
		}

		long sizeID = -1;
		if(sc.getConditionForField("sizeDefinition") != null) {
			sizeID = ((Long)(sc.getConditionForField("sizeDefinition").value)).longValue();
			sc.removeCondition(sc.getConditionForField("sizeDefinition"));
		}
			
		String sizeCode = null;
		if(sc.getConditionForField("sizeCode") != null) {
			int relOperator = sc.getConditionForField("sizeCode").relOperator;
			String fieldName = sc.getConditionForField("sizeCode").field;

			// getDBColumnByProperty maps sizeCode to SIZEDEFINITION.CODE and productCode to
			// PRODUCT.CODE. productDescription becomes a subselect on PRODUCT.PRODUCT_ID. All of
			// these resolve against the product and sizedefinition tables named inside the EXISTS
			// below.
			String propertyName = getDBColumnByProperty(fieldName);

			// getOneWhereClause turns field, column, operator and value into a finished condition
			// string. The value is therefore part of the SQL text and needs no bind position.
			sizeCode = getOneWhereClause(fieldName, propertyName, relOperator, (String)sc.getConditionForField("sizeCode").value, true);
			sc.removeCondition(sc.getConditionForField("sizeCode"));
		}

		String productCode = null;
		if(sc.getConditionForField("productCode") != null) {
			int relOperator = sc.getConditionForField("productCode").relOperator;
			String fieldName = sc.getConditionForField("productCode").field;

			String propertyName = getDBColumnByProperty(fieldName);

			productCode = getOneWhereClause(fieldName, propertyName, relOperator, (String)sc.getConditionForField("productCode").value, true);
			sc.removeCondition(sc.getConditionForField("productCode"));
		}

		String productDescr = null;
		if(sc.getConditionForField("productDescription") != null) {
			int relOperator = sc.getConditionForField("productDescription").relOperator;
			String fieldName = sc.getConditionForField("productDescription").field;

			String propertyName = getDBColumnByProperty(fieldName);

			productDescr = getOneWhereClause(fieldName, propertyName, relOperator, (String)sc.getConditionForField("productDescription").value, true);
			sc.removeCondition(sc.getConditionForField("productDescription"));
		}

		String sqlTables = " FROM SUPPLIERPRODUCT ";
		String sqlWhere = " WHERE 0=0 ";
		String sqlWhereSC = getSQLWhere(sc);
		if (sqlWhereSC != null) {
			sqlWhere += " AND " + sqlWhereSC;
		}
		
		// Same used-only filter as in getCollection: the supplier product must appear in
		// PRODUCTSIZEPERSUPPRODUCT.
		if (showJustUsed) {
			sqlWhere = sqlWhere.concat(" AND SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID in "+
										" (select distinct PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID from "+
										"PRODUCTSIZEPERSUPPRODUCT" + " ) ");
		}
		
		if (productGroupID != -1) {
				String localFilter = " and Exists (select 1 from  ProductSizePerSupProduct pssp, product p" +
									" where PSSP.SupplierProduct_ID = SUPPLIERPRODUCT.SupplierProduct_ID " +
									" and pssp.product_id=p.product_id " +
									"and p.ProductGroup_ID =  " + productGroupID + " )";
				sqlWhere+= localFilter;
			}
		
		
		
		// One EXISTS carries all product and size conditions, so they must hold for the same link
		// row. The inner joins to product and sizedefinition mean that a link whose product or
		// size row is missing does not match.
		if (productID != -1 || sizeID != -1 || sizeCode != null || productCode != null || productDescr != null) {
			String localFilter = " and Exists (select 1 from  ProductSizePerSupProduct pssp, product , sizedefinition  " +
								" where PSSP.SupplierProduct_ID = SUPPLIERPRODUCT.SupplierProduct_ID " +
								" and pssp.product_id = product.product_id " +
								" and pssp.sizedefinition_id = sizedefinition.sizedefinition_id " +
								(productID != -1 ?  " and pssp.Product_Id =  " + productID : " ") +
								(sizeID != -1 ? " and pssp.Sizedefinition_Id =  " + sizeID : " ") +
								(sizeCode != null ? " and " + sizeCode : " ") +
								(productCode != null ? " and " + productCode : " ") +
								(productDescr != null ? " and " + productDescr : " ") +
								" )";
			sqlWhere+= localFilter;
		}
		
		
		// No SELECT and no ORDER BY are included. dynamicGetCollection hands this text to the
		// helper, which adds them.
		String sqlStatement = sqlTables + sqlWhere;
		return sqlStatement;
	}

	/**
	 * Maps a visible column index to its select expression; indices with no case, such as 16, give
	 * an empty string. Expressions 12 and 14 each take a language placeholder, and 15 and 23 each
	 * take a date placeholder, which dynamicGetCollection binds in that order. Example: a supplier
	 * product linked to two sizes shows 'multiple' for columns 11 to 14.
	 */
	@Override
	public String getDBColumnNameByIndex(int index) {
			switch(index) {
			case 0:			return "SUPPLIERPRODUCT.SUPPLIERPRODUCTCODE";
			case 1:			return "SUPPLIERPRODUCT.SUPPLIERPRODUCTDESCRIPTION";
			case 2:			return "SUPPLIERPRODUCT.SUPPLIERSIZECODE";
			case 3:			return "SUPPLIERPRODUCT.SUPPLIERDELDAY_ID";
			case 4:			return "SUPPLIERPRODUCT.MINORDERQTY";
			case 5:			return "SUPPLIERPRODUCT.BOXQUANTITY";
			case 6:			return "SUPPLIERPRODUCT.UNIQUEITEM";
			case 7:			return "SUPPLIERPRODUCT.ACTIVE";
			case 8:			return "SUPPLIERPRODUCT.REMARK";
			case 9:			return "SUPPLIERPRODUCT.SYSTEMUSER_ID";
			case 10:		return "SUPPLIERPRODUCT.TIMESTAMP";
		
			case 11:		return "decode( (select count(*) from PRODUCTSIZEPERSUPPRODUCT psp\n" +
									"                        where psp.supplierproduct_id = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID), 0, null,\n" +
									"                        1, (select p.code from product p, PRODUCTSIZEPERSUPPRODUCT pssp where p.product_id = pssp.product_id and pssp.supplierproduct_id = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID),\n" +
									"                        'multiple')";
			case 12:		return "decode( (select count(*) from PRODUCTSIZEPERSUPPRODUCT psp\n" +
									"                        where psp.supplierproduct_id = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID), 0, null,\n" +
									"                        1, (select pdesc.description from product p, product_desc pdesc, PRODUCTSIZEPERSUPPRODUCT pssp where p.product_id = pssp.product_id and p.product_id = pdesc.product_id and pdesc.language_id = ? and pssp.supplierproduct_id = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID),\n" +
									"                        'multiple')";

			case 13:		return "decode( (select count(*) from PRODUCTSIZEPERSUPPRODUCT psp\n" +
									"                        where psp.supplierproduct_id = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID), 0, null,\n" +
									"                        1, (select s.code from sizedefinition s, PRODUCTSIZEPERSUPPRODUCT pssp where s.sizedefinition_id = pssp.sizedefinition_id and pssp.supplierproduct_id = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID),\n" +
									"                        'multiple')";
			case 14:		return "decode( (select count(*) from PRODUCTSIZEPERSUPPRODUCT psp\n" +
									"                        where psp.supplierproduct_id = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID), 0, null,\n" +
									"                        1, (select sdesc.description from sizedefinition s, sizedefinition_desc sdesc, PRODUCTSIZEPERSUPPRODUCT pssp where s.sizedefinition_id = pssp.sizedefinition_id and s.sizedefinition_id = sdesc.sizedefinition_id and sdesc.language_id = ? and pssp.supplierproduct_id = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID),\n" +
									"                        'multiple')";
			// The purchase price of the price row whose start date is the latest on or before the
			// bound date. With no such row the column is NULL.
			case 15:		return " (select spp.purchaseprice  from supplierproductprice spp  where spp.supplierproduct_id = supplierproduct.supplierproduct_id and        spp.startdate = (select max(x.startdate) from supplierproductprice x                          where x.supplierproduct_id = supplierproduct.supplierproduct_id and                                x.startdate <= ?)) " ;
			case 20:		return "SUPPLIERPRODUCT.SUPPLIERDELDAY_ID";
			case 23:		return "(select max(x.startdate) from supplierproductprice x \n" +
								"                         where x.supplierproduct_id = supplierproduct.supplierproduct_id and \n" +
								"                               x.startdate <= ?)";
			}
		return "";
	}



	/**
	 * Fills po from the LOAD statement prepared by the caller. The caller keeps the statement;
	 * only the result set is closed here. When no row exists, an SQLException carrying
	 * NO_DATA_FOUND is thrown and no field of po has been changed yet.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, SupplierProduct po) throws Exception {
		SupplierProduct supplierproduct = po;
		ResultSet rs = null;
		try {
			int index = 1;
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			stmt.setLong(index++, supplierproduct.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the key that was just bound.
			index = 2;
			supplierproduct.setSupplier(new Supplier(rs.getLong(index++)));
			supplierproduct.setSupplierProductCode(rs.getString(index++));
			supplierproduct.setSupplierProductDescription(rs.getString(index++));
			supplierproduct.setSupplierSizeCode(rs.getString(index++));
			supplierproduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, index++));
			supplierproduct.setMinOrderQty(rs.getLong(index++));
			supplierproduct.setBoxQuantity(rs.getLong(index++));
            supplierproduct.setUnique("Y".equals(rs.getString(index++)));
            supplierproduct.setActive("Y".equals(rs.getString(index++)));
			supplierproduct.setRemark(rs.getString(index++));
			supplierproduct.setSystemUserID(rs.getLong(index++));
			supplierproduct.setTimestamp(rs.getTimestamp(index++));
			supplierproduct.setPacking(rs.getInt(index++));
		    long turnOverGrpID = rs.getLong(index++);
		    if (!rs.wasNull()) {
				supplierproduct.setTurnoverGroup(new TurnoverGroup(turnOverGrpID));
			} else {
				supplierproduct.setTurnoverGroup(null);
			}
			supplierproduct.setTransportchargepercentage(rs.getInt(index++));
			// Column 17 is the price start date from LOAD's subselect. It is null if no price
			// started on or before today.
			supplierproduct.setStartDate(rs.getDate(index++));
		
		} finally {
			DbUtils.close(rs);
		}
	}


	/**
	 * Completes an object whose supplier was set by loadInfo. The supplier is loaded before its
	 * currency because the currency reference comes from the supplier's data. Then today's price,
	 * the volume discount prices and the product size links are attached.
	 */
	@Override
	public void loadDetails(SupplierProduct po) throws ServerArchipelException {
		SupplierProduct supplierProduct = po;
		genericLoadInfo(supplierProduct.getSupplier());
		genericLoadInfo(supplierProduct.getSupplier().getCurrency());
		supplierProduct.setActualPrice(pdSupplierProductPrice.getActualPrice(supplierProduct.getID(),
												new Date(System.currentTimeMillis())));

		supplierProduct.setAllVolumeDiscountPrices( genericLoadAll(supplierProduct.getID(), 
																   SupplierProdVolumeDiscountPrice.class));

		supplierProduct.setAllProductSizes(genericLoadAll(supplierProduct.getID(), ProductSizePerSupProduct.class));
																		
	}



	/**
	 * Shared binder for CREATE and STORE. On create, the next SUPPLIERPRODUCT ID is bound first
	 * and set on po, so later hooks see it, and it is returned. On store, 0 is returned and the
	 * key is bound last. Example: a delivery day with ID 7 and 3 days binds 3 and 7 at positions 6
	 * and 7 on create, or 5 and 6 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, 
								 boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		SupplierProduct supplierproduct = (SupplierProduct)po;
		if(createOperation) {
			id = getTableNextID(Transaction.getConnection(), "SUPPLIERPRODUCT");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setLong(index++, supplierproduct.getSupplier().getID());
		stmt.setString(index++, supplierproduct.getSupplierProductCode());
		stmt.setString(index++, supplierproduct.getSupplierProductDescription());
		stmt.setString(index++, supplierproduct.getSupplierSizeCode());
		SupplierDelDays sdd = supplierproduct.getDeliveryDay();
        // No delivery day, or the ID -1 that loadSupplierCurrentDelDay gives for NULL, stores 1
        // day and a NULL reference. A product loaded without a delivery day is therefore saved the
        // same way again.
        if (sdd != null && sdd.getID() != -1) {
			stmt.setLong(index++, sdd.getDays());
			stmt.setLong(index++, sdd.getID());
        } else {
			stmt.setLong(index++, 1);
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
		stmt.setLong(index++, supplierproduct.getMinOrderQty());
		stmt.setLong(index++, supplierproduct.getBoxQuantity());
		stmt.setString(index++, supplierproduct.isUnique() ? "Y" : "N");
		stmt.setString(index++, supplierproduct.isActive() ? "Y" : "N");
		stmt.setString(index++, supplierproduct.getRemark());
		// Each write records the acting user and the current time. LOCK_AND_GET_UPD_INFO reads
		// these two columns back.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		stmt.setInt(index++, supplierproduct.getPacking());
		if (supplierproduct.getTurnoverGroup() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, supplierproduct.getTurnoverGroup().getID());
		stmt.setInt(index++, supplierproduct.getTransportchargepercentage());

		if(!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row means the ID no longer exists and raises NO_DATA_FOUND.
		// Create does not check the row count.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}
	
	/**
	 * Inserts through CREATE and returns the new ID generated by createOrStore.
	 */
	@Override
	public long create(PreparedStatement stmt, SupplierProduct po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	
	/**
	 * Updates through STORE; the 0 returned by createOrStore is ignored.
	 */
	@Override
	public void store(PreparedStatement stmt, SupplierProduct po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * Maps criteria properties to SQL. The description properties use getCFsDescriptionSubSelect
	 * in the session language, keyed on PRODUCT.PRODUCT_ID or SIZEDEFINITION.SIZEDEFINITION_ID, so
	 * they only work where those tables are in scope. purchasePrice and startDate compare against
	 * the database's sysdate, whereas getDBColumnNameByIndex uses a bound date.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if(property.equals("productDescription")) {	
			return PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", 
							String.valueOf(getSession().getCurrentLanguage().getID()));
		} else 
		if(property.equals("sizeDescription")) {						
			return PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", 
							String.valueOf(getSession().getCurrentLanguage().getID()));
		} else
		if(property.equals("purchasePrice")) {						
			return " (select spp.purchaseprice  from supplierproductprice spp  where spp.supplierproduct_id = supplierproduct.supplierproduct_id and        spp.startdate = (select max(x.startdate) from supplierproductprice x                          where x.supplierproduct_id = supplierproduct.supplierproduct_id and                                x.startdate <= sysdate)) " ; 
		} else if(property.equals("startDate")) {						
			return " (select max(x.startdate)  from supplierproductprice x" +
								"  where x.supplierproduct_id = supplierproduct.supplierproduct_id and  " +
								" x.startdate <= sysdate) " ; 
		} else {
			return getDBColumnByPropertyName(property);
		}
	}

	
	/**
	 * Fixed property-to-column mapping that any caller can use without an instance. An unknown
	 * property throws IllegalArgumentException. product and sizeDefinition map to
	 * PRODUCTSIZEPERSUPPRODUCT columns, and deliveryDays maps to the delivery day ID, so a filter
	 * or sort on it compares IDs, not day counts.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if (property.equals("supplierProductId") ) {						
			return "SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID";  
		} else
		if(property.equals("supplier")) {
			return "SUPPLIERPRODUCT.SUPPLIER_ID";
		} else
		if(property.equals("product")) {
			return "PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID";
		} else
		if(property.equals("sizeDefinition")) {
			return "PRODUCTSIZEPERSUPPRODUCT.SIZEDEFINITION_ID";
		} else
		if(property.equals("active")) {
			return "SUPPLIERPRODUCT.ACTIVE";
		} else
		if(property.equals("unique")) {
			return "SUPPLIERPRODUCT.UNIQUEITEM";
		} else
		if(property.equals("supplierProductCode")) {
			return "SUPPLIERPRODUCT.SUPPLIERPRODUCTCODE";
		} else
		if(property.equals("supplierSizeCode")) {
			return "SUPPLIERPRODUCT.SUPPLIERSIZECODE";
		} else
		if(property.equals("boxQuantity")) {
			return "SUPPLIERPRODUCT.BOXQUANTITY";
		} else
		if(property.equals("packing")) {
			return "SUPPLIERPRODUCT.PACKING";
		} else
		if(property.equals("turnOverGroupId")) {
			return "SUPPLIERPRODUCT.TURNOVERGROUP_ID";
		} else
		if(property.equals("productCode")) {
			return "PRODUCT.CODE";
		} else
		if(property.equals("sizeCode")) {						
			return "SIZEDEFINITION.CODE";
		} else
		if(property.equals("deliveryDays")) {
			return "SUPPLIERPRODUCT.SUPPLIERDELDAY_ID";
		} else
		if(property.equals("supplierProductDescription")) {						
			return "SUPPLIERPRODUCT.SUPPLIERPRODUCTDESCRIPTION";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	  
  /**
   * After an update, the three child collections are saved under the supplier product's ID, in
   * this order: purchase prices, volume discounts, product sizes.
   */
  @Override
  protected void actionsAfterStorePO(SupplierProduct obj) throws ServerArchipelException {
		SupplierProduct supplierProduct = obj;
		genericStoreAll(supplierProduct.getID(), supplierProduct.getAllPurchasePrices());
		genericStoreAll(supplierProduct.getID(), supplierProduct.getAllVolumeDiscountPrices());
		genericStoreAll(supplierProduct.getID(), supplierProduct.getAllProductSizes());
  }
  
  /**
   * Runs after the insert, when createOrStore has already set the new ID on the object, so the
   * children can be saved under it.
   */
  @Override
  protected void actionsAfterCreatePO(SupplierProduct obj) throws ServerArchipelException {
		SupplierProduct supplierProduct = obj;
		genericStoreAll(supplierProduct.getID(), supplierProduct.getAllPurchasePrices());
		genericStoreAll(supplierProduct.getID(), supplierProduct.getAllVolumeDiscountPrices());
		genericStoreAll(supplierProduct.getID(), supplierProduct.getAllProductSizes());
  }

	/**
	 * Returns the distinct suppliers that have supplier products matching sc, keeping only
	 * suppliers active today. Each supplier is loaded in full, one query per ID. Example:
	 * dateactive yesterday and dateinactive tomorrow is kept; dateinactive equal to today is
	 * dropped, because the end comparison is strict.
	 */
	@Override
	public ArrayList getSuppliersFromProductSupplier(SelectionCriteria sc) 
				throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Date currentdate = new Date(System.currentTimeMillis());
		try {
			String sqlStatement = " SELECT distinct SUPPLIER_ID FROM SUPPLIERPRODUCT " + 
								" WHERE 0 = 0 ";
			
			String sqlWhere = this.getSQLWhere(sc);
			if(sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere;
			}					
			
			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			
			rs = stmt.executeQuery();
			int fetchSize = rs.getFetchSize();
			al = new ArrayList(fetchSize);
			
			while(rs.next()) {
				Supplier supplier = new Supplier(rs.getLong(1));
				genericLoad(supplier);
				if((ABSUtil.compareSQLDates(supplier.getDateactive(),currentdate) <= 0) && 
					(ABSUtil.compareSQLDates(supplier.getDateinactive(),currentdate) > 0))
					al.add(supplier);
			}					

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Finds the first active supplier product that this supplier has linked to the given product
	 * and size, together with its turnover group. The price and volume discounts valid on the
	 * given date are attached, along with all product size links. Returns null when nothing
	 * matches or an error was handled.
	 */
	@Override
	public PersistentObject getSupplierProductAndPriceForDate(long supplierID, 
				long productID, long sizeID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		long languageID = getSession().getCurrentLanguage().getID();
		
		try {
			String sqlStatement = "SELECT SP.SUPPLIERPRODUCT_ID, supplier_id, supplierproductcode, supplierproductdescription, suppliersizecode,\n" +
						"\t\tsupplierdelday_id, minorderqty, boxquantity, uniqueitem, sp.active, \n" +
						"\t\tremark, sp.systemuser_id, sp.timestamp " +
						", packing " +
						", sp.turnovergroup_id, tg.code, \n " +
						getCFsDescriptionSubSelect("TG.TURNOVERGROUP_ID", "TURNOVERGROUP", String.valueOf(languageID)) +
						", sp.transportchargepercentage " + 
						"FROM SUPPLIERPRODUCT SP left outer join TURNOVERGROUP TG on SP.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID, PRODUCTSIZEPERSUPPRODUCT PSPSP \n"+ 
						"WHERE SP.SUPPLIER_ID = ? AND \n"+
						"SP.SUPPLIERPRODUCT_ID = PSPSP.SUPPLIERPRODUCT_ID and \n"+
						"PSPSP.PRODUCT_ID = ? AND \n"+
						"PSPSP.SIZEDEFINITION_ID = ? AND \n"+
						"SP.ACTIVE = 'Y'";
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplierID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			
			rs = stmt.executeQuery();
						
			if(rs.next()) {
				SupplierProduct supplierproduct = new SupplierProduct(rs.getLong(1));
				int index = 2;
				supplierproduct.setSupplier(new Supplier(rs.getLong(index++)));
				supplierproduct.setSupplierProductCode(rs.getString(index++));
				supplierproduct.setSupplierProductDescription(rs.getString(index++));
				supplierproduct.setSupplierSizeCode(rs.getString(index++));
				supplierproduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, index++));
				supplierproduct.setMinOrderQty(rs.getLong(index++));
				supplierproduct.setBoxQuantity(rs.getLong(index++));
	            supplierproduct.setUnique("Y".equals(rs.getString(index++)));
	            supplierproduct.setActive("Y".equals(rs.getString(index++)));
				supplierproduct.setRemark(rs.getString(index++));
				supplierproduct.setSystemUserID(rs.getLong(index++));
				supplierproduct.setTimestamp(rs.getTimestamp(index++));
				supplierproduct.setPacking(rs.getInt(index++));
			    // Column 15 is the turnover group ID, and columns 16 and 17 are its code and
			    // description from the outer join. When the ID is NULL, both are skipped so that
			    // index reaches the transport percentage in column 18.
			    long turnOverGrpID = rs.getLong(index++);
			    if (!rs.wasNull()) {
					supplierproduct.setTurnoverGroup(new TurnoverGroup(turnOverGrpID));
					supplierproduct.getTurnoverGroup().setCode(rs.getString(index++));
					ArrayList allDescriptions = new ArrayList();
					allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), 
																	rs.getString(index++)));
					supplierproduct.getTurnoverGroup().setAllDescriptions(allDescriptions);
			    } else {
					supplierproduct.setTurnoverGroup(null);
					index++; //ignore code for turnover group
					index++; //ignore description for turnover group
			    }
		        supplierproduct.setTransportchargepercentage(rs.getInt(index++));

				supplierproduct.setActualPrice(pdSupplierProductPrice.getActualPrice(supplierproduct.getID(), 
										date));
				supplierproduct.setAllVolumeDiscountPrices(pdVolumeDiscountPrice.loadAll(supplierproduct.getID(), date, true, false));
				supplierproduct.setAllProductSizes(genericLoadAll(supplierproduct.getID(), ProductSizePerSupProduct.class));
				return supplierproduct;
			}
			return null;
			
		} catch (RuntimeException e) {
			throw e;
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// The link rows refer to this supplier product's ID, so they are deleted before REMOVE
		// deletes the row itself.
		pdProductSizePerSupProduct.removeAll(id, false);
	}

	
	/**
	 * Dispatches on filterOnSupplierType: Ext reads the external view, Int the ALT view, Int2 the
	 * internal view. All combines external and ALT, and All2 combines external and internal, with
	 * external rows first. Any other value returns null. If the key is missing, null is returned
	 * too; a present key needs a non-null value because toString is called on it. A supplier
	 * number is first turned into a supplier ID condition.
	 */
	@Override
	public ArrayList getCollectionForSupplierType(SelectionCriteria sc) 
																throws ServerArchipelException {
		ArrayList al = null;
		SelectionCriteria.ConditionObject co = sc.getConditionForField("selectForSupplierNumber");
		long supplierID = -1;
		if (co != null) {
			supplierID = HelperService.getIDByCode("SUPPLIER", "SUPPLIERNUMBER", "SUPPLIER_ID", 
											((Integer)co.value).intValue());
			// getIDByCode gives 0 or less when the number is unknown. In that case no supplier
			// filter is added and all suppliers are listed.
			if (supplierID > 0) {
				sc.addCondition("selectForSupplierID", 1,
					 Long.valueOf(supplierID), 9);
			}
		}
		co = sc.getConditionForField("filterOnSupplierType");
		String supplierType = "";
		if (co != null) {
			supplierType = co.value.toString();
			
			if (supplierType.equalsIgnoreCase("Ext"))
				al = getCollectionForExternalSupplierType(sc);
			
			else if (supplierType.equalsIgnoreCase("Int"))
				al = getCollectionForALTIntSupplier(sc);
			
			else if (supplierType.equalsIgnoreCase("Int2")) {
				al = getCollectionForInternalSupplierType(sc);
			
			} else if (supplierType.equalsIgnoreCase("All") || 
				supplierType.equalsIgnoreCase("All2")) {
				// The filter values are read here because the first query removes them from sc.
				// They are added back afterwards so the second query filters the same way.
				ArrayList alInternal = null;
				long selectForStockRoomID = -1;
				co = sc.getConditionForField("selectForStockRoomID");
				if(co != null) {
					selectForStockRoomID = ((Long)co.value).longValue();
				}
				long selectForProductID = -1;
				co = sc.getConditionForField("selectForProductID");
				if(co != null) {
					selectForProductID = ((Long)co.value).longValue();
				}
				long selectForSizeDefinitionID = -1;
				co = sc.getConditionForField("selectForSizeDefinitionID");
				if(co != null) {
					selectForSizeDefinitionID = ((Long)co.value).longValue();
				}
				long selectForSupplierID = -1;
				co = sc.getConditionForField("selectForSupplierID");
				if(co != null) {
					selectForSupplierID = ((Long)co.value).longValue();
				}

				al = getCollectionForExternalSupplierType(sc);

				if(selectForProductID != -1) {
					sc.addCondition("selectForProductID", 1,
						 Long.valueOf(selectForProductID), 9);
				}			

				if(selectForSizeDefinitionID != -1) {
					sc.addCondition("selectForSizeDefinitionID", 1,
						 Long.valueOf(selectForSizeDefinitionID), 9);
				}			

				if(selectForStockRoomID != -1) {
					sc.addCondition("selectForStockRoomID", 1,
						 Long.valueOf(selectForStockRoomID), 9);
				}

				if(selectForSupplierID != -1) {
					sc.addCondition("selectForSupplierID", 1,
						 Long.valueOf(selectForSupplierID), 9);
				}

				if (supplierType.equalsIgnoreCase("All")) {
					alInternal = getCollectionForALTIntSupplier(sc);
				} else {
					alInternal = getCollectionForInternalSupplierType(sc);
				}
				
				al.addAll(alInternal);
			}
		}
		return al;
	}
	
	/**
	 * Lists rows of the internal supplier products view, filtered by stockroom, product, size and
	 * supplier IDs written into the SQL text. The product description comes in the session
	 * language. The supplier products are built without an ID, and the purchase price is wrapped
	 * in a price object with ID -1. There is no ORDER BY, so rows come in database order.
	 */
	public ArrayList getCollectionForInternalSupplierType(SelectionCriteria sc)
																throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Language crtLanguage = getSession().getCurrentLanguage();
		
		// filters
		SelectionCriteria.ConditionObject co = sc.getConditionForField("filterOnSupplierType");
		String supplierType = "";
		if(co != null) {
			if (co.value != null) {
				supplierType = (String)co.value;
			}
			sc.removeCondition(co);
		}
		
		long selectForStockRoomID = -1;
		co = sc.getConditionForField("selectForStockRoomID");
		if(co != null) {
			selectForStockRoomID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		long selectForProductID = -1;
		co = sc.getConditionForField("selectForProductID");
		if(co != null) {
			selectForProductID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		long selectForSizeDefinitionID = -1;
		co = sc.getConditionForField("selectForSizeDefinitionID");
		if(co != null) {
			selectForSizeDefinitionID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		long selectForSupplierID = -1;
		co = sc.getConditionForField("selectForSupplierID");
		if(co != null) {
			selectForSupplierID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
        try {
			String sqlColumns = " SELECT supplier_id,    suppliernumber,   suppliername,   purchaseprice,   currency_id,    " +
								"supplierdelday_id,   minorderqty,   boxquantity,   calculatedqty,   product_id,   " +
								"(SELECT pd.description FROM product_desc pd WHERE pd.product_id = V_INT.product_id " +
								"    AND pd.language_id = " +
								crtLanguage.getID() + "), "+
								"   product_code,"+
								"   sizedefinition_code,"+
								"   suppliertype " ;

			String sqlTables = " FROM V_INT_SUPLIER_PRODUCTS V_INT ";
			String sqlWhere = " WHERE 0=0 ";
		
			if(selectForStockRoomID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_INT.Stockroom_Id = " +String.valueOf(selectForStockRoomID));
			}
			
			if(selectForProductID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_INT.PRODUCT_ID = " +String.valueOf(selectForProductID)+"  ");
			}
			if(selectForSizeDefinitionID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_INT.SIZEDEFINITION_ID ="+ String.valueOf(selectForSizeDefinitionID)+" ");	
			}
			if(selectForSupplierID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_INT.Supplier_Id = " +String.valueOf(selectForSupplierID)+"  ");
			}
			
			String sqlStatement = sqlColumns + sqlTables + sqlWhere ;
	
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			int fetchSize = rs.getFetchSize();
			al = new ArrayList(fetchSize);
			while (rs.next()) {
				int idx = 1;
					
				SupplierProduct supplierproduct = new SupplierProduct();
				
				supplierproduct.setSupplier(new Supplier(rs.getLong(idx++)));
				supplierproduct.getSupplier().setSupplierNumber(rs.getInt(idx++));
				supplierproduct.getSupplier().setName(rs.getString(idx++));
	
				SupplierProductPrice supplierProductPrice = new SupplierProductPrice(-1);
				supplierProductPrice.setPrice(rs.getDouble(idx++));
				supplierproduct.setActualPrice(supplierProductPrice);
				
				
				supplierproduct.getSupplier().setCurrency(new Currency(rs.getLong(idx++)));
				
				supplierproduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, idx++));
				supplierproduct.setMinOrderQty(rs.getLong(idx++));
				supplierproduct.setBoxQuantity(rs.getLong(idx++));
				supplierproduct.setCalculatedQty(rs.getLong(idx++));
				// The product_id column is read only to move idx on to the description column; its
				// value is not kept.
				rs.getLong(idx++);
				String productDesc = rs.getString(idx++);
				// A null description leaves the supplier product description as it was on the new
				// object.
				if(productDesc != null)
					supplierproduct.setSupplierProductDescription(productDesc);
				
				supplierproduct.setSupplierProductCode(rs.getString(idx++));
				supplierproduct.setSupplierSizeCode(rs.getString(idx++));
				supplierproduct.getSupplier().setSupplierType(rs.getInt(idx++));
			
				al.add(supplierproduct);
			}
		}
		catch (RuntimeException e) {
			throw e;
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Lists DISTINCT rows of the external supplier products view. The stockroom is matched through
	 * STOCKROOMSUPPLIER, and product, size and supplier are matched against view columns. Each
	 * object carries the supplier product ID, supplier details, delivery day, quantities and
	 * codes.
	 */
	public ArrayList getCollectionForExternalSupplierType(SelectionCriteria sc)
																throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// filters
		SelectionCriteria.ConditionObject co = sc.getConditionForField("filterOnSupplierType");
		String supplierType = "";
		if(co != null) {
			if (co.value != null) {
				supplierType = (String)co.value;
			}
			sc.removeCondition(co);
		}

		long selectForStockRoomID = -1;
		co = sc.getConditionForField("selectForStockRoomID");
		if(co != null) {
			selectForStockRoomID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		long selectForProductID = -1;
		co = sc.getConditionForField("selectForProductID");
		if(co != null) {
			selectForProductID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		long selectForSizeDefinitionID = -1;
		co = sc.getConditionForField("selectForSizeDefinitionID");
		if(co != null) {
			selectForSizeDefinitionID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		long selectForSupplierID = -1;
		co = sc.getConditionForField("selectForSupplierID");
		if(co != null) {
			selectForSupplierID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
        try {
			String sqlColumns = " SELECT distinct SupplierProduct_id,   Supplier_Id,   SupplierNumber,   SupplierName,   Purchaseprice,    " +
								"Currency_id,  supplierdelday_id,  Minorderqty,   Boxquantity,  SupplierProductCode,  " +
								"SupplierProductDescription,  SupplierSizeCode,  Suppliertype " ;

			String sqlTables = " FROM V_EXT_SUPLIER_PRODUCTS V_EXT ";
			String sqlWhere = " WHERE 0=0 ";
		
			if(selectForStockRoomID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_EXT.SUPPLIER_ID IN "+
											" (SELECT SUPPLIER_ID FROM STOCKROOMSUPPLIER"+
											" WHERE STOCKROOM_ID = "+String.valueOf(selectForStockRoomID)+" ) ");
			}
			
			if(selectForProductID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_EXT.PRODUCT_ID = " +String.valueOf(selectForProductID)+"  ");
			}
			if(selectForSizeDefinitionID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_EXT.SIZEDEFINITION_ID = " +String.valueOf(selectForSizeDefinitionID)+" ");
			}
			if(selectForSupplierID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_EXT.SUPPLIER_ID = " +String.valueOf(selectForSupplierID)+" ");
			} 
			String sqlStatement = sqlColumns + sqlTables + sqlWhere;
	
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			int fetchSize = rs.getFetchSize();
			al = new ArrayList(fetchSize);
			while (rs.next()) {
				int idx = 1;
					
				SupplierProduct supplierproduct = new SupplierProduct(rs.getLong(idx++));
				
				supplierproduct.setSupplier(new Supplier(rs.getLong(idx++)));
				supplierproduct.getSupplier().setSupplierNumber(rs.getInt(idx++));
				supplierproduct.getSupplier().setName(rs.getString(idx++));
	
				supplierproduct.setActualPrice(pdSupplierProductPrice.getActualPrice(supplierproduct.getID(), new Date(System.currentTimeMillis())));

				// The view's purchase price, wrapped in a price object with ID -1, is what the row
				// ends up with as its actual price.
				SupplierProductPrice supplierProductPrice = new SupplierProductPrice(-1);
				supplierProductPrice.setPrice(rs.getDouble(idx++));
				supplierproduct.setActualPrice(supplierProductPrice);
				
				
				supplierproduct.getSupplier().setCurrency(new Currency(rs.getLong(idx++)));
				
				supplierproduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, idx++));
				supplierproduct.setMinOrderQty(rs.getLong(idx++));
				supplierproduct.setBoxQuantity(rs.getLong(idx++));
				supplierproduct.setSupplierProductCode(rs.getString(idx++));
				supplierproduct.setSupplierProductDescription(rs.getString(idx++));
				supplierproduct.setSupplierSizeCode(rs.getString(idx++));
				supplierproduct.getSupplier().setSupplierType(rs.getInt(idx++));
			
				al.add(supplierproduct);
			}
		} 
		catch (RuntimeException e) {
			throw e;
        }catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Plain list of SUPPLIERPRODUCT rows matching sc's own conditions, ordered by code and size
	 * code. Only the supplier ID and turnover group ID are set as references; no price, supplier
	 * details or size links are loaded. sc is not changed here.
	 */
	public ArrayList getCollectionInternal(SelectionCriteria sc)
																throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
        try {
            String sqlColumns = "SELECT distinct SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID, " +
								"SUPPLIERPRODUCT.SUPPLIERPRODUCTCODE, " +
								"SUPPLIERPRODUCT.SUPPLIERPRODUCTDESCRIPTION, " +
								"SUPPLIERPRODUCT.SUPPLIERSIZECODE, " +
								"SUPPLIERPRODUCT.SUPPLIERDELDAY_ID, " +
								"SUPPLIERPRODUCT.MINORDERQTY, " +
								"SUPPLIERPRODUCT.BOXQUANTITY, " +
                                "SUPPLIERPRODUCT.UNIQUEITEM,  " + 
								"SUPPLIERPRODUCT.ACTIVE, " +
								"SUPPLIERPRODUCT.REMARK, " +
								"SUPPLIERPRODUCT.SYSTEMUSER_ID, " +
								"SUPPLIERPRODUCT.TIMESTAMP, " +
								"SUPPLIERPRODUCT.SUPPLIER_ID, " +
								"SUPPLIERPRODUCT.TURNOVERGROUP_ID, " +
								"SUPPLIERPRODUCT.PACKING, " +
								"SUPPLIERPRODUCT.TRANSPORTCHARGEPERCENTAGE " ;

			String sqlTables = " FROM SUPPLIERPRODUCT ";
			String sqlWhere = " WHERE 0=0 ";
			
			String sqlWhereSC = getSQLWhere(sc);
			if (sqlWhereSC != null) {
				sqlWhere += " AND " + sqlWhereSC;
			}

			String sqlOrderBy = " ORDER BY ";

			sqlOrderBy += "SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE";
            
			String sqlStatement = sqlColumns + sqlTables + sqlWhere + sqlOrderBy;

			
			int startBindingFrom = 1;
			
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null){
                doBindVariables(startBindingFrom, stmt, sc);
			}

            rs = stmt.executeQuery();
            int fetchSize = rs.getFetchSize();
            al = new ArrayList(fetchSize);
            while (rs.next()) {
                SupplierProduct supplierproduct = new SupplierProduct(rs.getLong(1));
				supplierproduct.setSupplierProductCode(rs.getString(2));
				supplierproduct.setSupplierProductDescription(rs.getString(3));
	
				supplierproduct.setSupplierSizeCode(rs.getString(4));
				supplierproduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, 5));
				supplierproduct.setMinOrderQty(rs.getLong(6));
				supplierproduct.setBoxQuantity(rs.getLong(7));
	            supplierproduct.setUnique("Y".equals(rs.getString(8)));
	            supplierproduct.setActive("Y".equals(rs.getString(9)));
				supplierproduct.setRemark(rs.getString(10));
				supplierproduct.setSystemUserID(rs.getLong(11));
				supplierproduct.setTimestamp(rs.getTimestamp(12));
				supplierproduct.setSupplier(new Supplier(rs.getLong(13)));
			    long turnOverGrpID = rs.getLong(14);
			    if (!rs.wasNull()) {
					supplierproduct.setTurnoverGroup(new TurnoverGroup(turnOverGrpID));
				} else {
					supplierproduct.setTurnoverGroup(null);
				}
				supplierproduct.setPacking(rs.getInt(15));
		        supplierproduct.setTransportchargepercentage(rs.getInt(16));
															  
	            al.add(supplierproduct);
            }
        }
        catch (RuntimeException e) {
			throw e;
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Turns the delivery day ID at index into a SupplierDelDays object. getLong must come directly
	 * before wasNull, or the NULL check would refer to another column. Example: NULL gives ID -1
	 * and 1 day without a database call; ID 4 gives an object whose days are filled by
	 * pdSupplierDelDays.loadInfo.
	 */
	private SupplierDelDays loadSupplierCurrentDelDay(ResultSet rs, int index) 
								throws SQLException, ServerArchipelException {
	    long supplierDelDayID = rs.getLong(index);
	    
	    SupplierDelDays sdd = new SupplierDelDays(supplierDelDayID);
		if (!rs.wasNull()) {
			//get the days from supplierdeliverydays
			pdSupplierDelDays.loadInfo(sdd);
	    } else {
			sdd.setID(-1);
			sdd.setDays(1);
		}
		
	    return sdd;
	}


	/**
	 * Light lookup of the first active supplier product linking this supplier to the product and
	 * size. Only ID, supplier, code, size code and the unique flag are filled. Returns null when
	 * nothing matches or after a handled error.
	 */
	@Override
	public SupplierProduct getSupplierProductForSuppProdSize(long supplierID, long productID, long sizeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "SELECT SP.SUPPLIERPRODUCT_ID, supplier_id, supplierproductcode, suppliersizecode, uniqueitem \n" +
						"FROM SUPPLIERPRODUCT SP , PRODUCTSIZEPERSUPPRODUCT PSPSP \n"+ 
						"WHERE SP.SUPPLIER_ID = ? AND \n"+
						"SP.SUPPLIERPRODUCT_ID = PSPSP.SUPPLIERPRODUCT_ID and \n"+
						"PSPSP.PRODUCT_ID = ? AND \n"+
						"PSPSP.SIZEDEFINITION_ID = ? AND \n"+
						"SP.ACTIVE = 'Y'";
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplierID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				SupplierProduct supplierproduct = new SupplierProduct(rs.getLong(1));
				int index = 2;
				supplierproduct.setSupplier(new Supplier(rs.getLong(index++)));
				supplierproduct.setSupplierProductCode(rs.getString(index++));
				supplierproduct.setSupplierSizeCode(rs.getString(index++));
	            supplierproduct.setUnique("Y".equals(rs.getString(index++)));
				return supplierproduct;
				
			}
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}

	/**
	 * Loads one supplier product with supplier number, name, type and currency, then runs a second
	 * query for the price whose start date is the latest on or before today. When no price row
	 * exists, the actual price is left unset. Returns null if the ID is unknown or an error was
	 * handled. The price statement is closed separately because DbUtils.close here only receives
	 * the first pair.
	 */
	@Override
	public SupplierProduct getSupplierProductForPurchasing(long supplierProductID) 
																		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtForActivePrice = null;
		ResultSet rs = null;
		ResultSet rsForActivePrice = null;
		SupplierProduct supplierProduct = null;
		
		try {
			String sqlStatement = " SELECT sp.supplierproduct_id, sp.active, sp.uniqueitem, sp.minorderqty, sp.boxquantity, sp.supplierdelday_id, \n"+
				"       sp.remark, sp.turnovergroup_id, sp.packing, sp.supplierproductcode, sp.suppliersizecode, \n"+
				"       sp.supplier_id, s.suppliernumber, s.name, s.suppliertype, s.currency_id \n"+
				" FROM supplierproduct sp, supplier s \n"+
				" WHERE sp.supplierproduct_id = ? \n"+
				"      AND s.supplier_id = sp.supplier_id \n"+
				" ORDER BY sp.supplierproductcode, sp.suppliersizecode nulls last ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, supplierProductID);
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				idx = 1;
				supplierProduct = new SupplierProduct(rs.getLong(idx++));
				supplierProduct.setActive("Y".equals(rs.getString(idx++)));
				supplierProduct.setUnique("Y".equals(rs.getString(idx++)));
				supplierProduct.setMinOrderQty(rs.getLong(idx++));
				supplierProduct.setBoxQuantity(rs.getLong(idx++));
				supplierProduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, idx++));
				supplierProduct.setRemark(rs.getString(idx++));
			    long id = rs.getLong(idx++);
			    // A NULL turnover group column gives a null group instead of a group with ID 0.
			    if (rs.wasNull()) {
					supplierProduct.setTurnoverGroup(null);
			    } else {
					supplierProduct.setTurnoverGroup(new TurnoverGroup(id));
			    }
				supplierProduct.setPacking(rs.getInt(idx++));
				supplierProduct.setSupplierProductCode(rs.getString(idx++));
				supplierProduct.setSupplierSizeCode(rs.getString(idx++));
				supplierProduct.setSupplier(new Supplier(rs.getLong(idx++)));
				supplierProduct.getSupplier().setSupplierNumber(rs.getInt(idx++));
				supplierProduct.getSupplier().setName(rs.getString(idx++));
				supplierProduct.getSupplier().setSupplierType(rs.getInt(idx++));
				supplierProduct.getSupplier().setCurrency(new Currency(rs.getLong(idx++)));

//			cautam pret pt supplierproduct selectat
				sqlStatement = "SELECT spp.supplierproductprice_id, spp.purchaseprice, spp.startdate, spp.systemuser_id, spp.timestamp \n"+
				" FROM supplierproduct sp, supplier s, supplierproductprice spp \n"+
				" WHERE sp.supplierproduct_id = ? \n"+
				"      AND s.supplier_id = sp.supplier_id \n"+
				"      and spp.supplierproduct_id = sp.supplierproduct_id\n"+
				"      and spp.startdate = (SELECT MAX(spp2.startdate) FROM supplierproductprice spp2 \n"+
				"                           WHERE spp2.supplierproduct_id = spp.supplierproduct_id \n"+
				"                           AND spp2.startdate <= ?) \n"+
				" ORDER BY sp.supplierproductcode, sp.suppliersizecode";
					
				stmtForActivePrice = con.prepareStatement(sqlStatement);
				idx = 1;
				stmtForActivePrice.setLong(idx++, supplierProductID);
				stmtForActivePrice.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
				rsForActivePrice = stmtForActivePrice.executeQuery();
				
				if(rsForActivePrice.next()) {
					idx = 1;
					id = rsForActivePrice.getLong(idx++);
					SupplierProductPrice supplierProductPrice = null;
					
					// The price ID is checked for NULL before any other price column is read, so a
					// price object is built only for an existing price row.
					if(!rsForActivePrice.wasNull()) {
						supplierProductPrice = new SupplierProductPrice(id);
						supplierProductPrice.setSupplierProduct(supplierProduct);
						supplierProductPrice.setPrice(rsForActivePrice.getDouble(idx++));
						supplierProductPrice.setStartDate(rsForActivePrice.getDate(idx++));
						supplierProductPrice.setSystemUserID(rsForActivePrice.getLong(idx++));
						supplierProductPrice.setTimestamp(rsForActivePrice.getTimestamp(idx++));
					}	
					
					supplierProduct.setActualPrice(supplierProductPrice);
				}
			}
        } catch (RuntimeException e) {
			throw e;
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rsForActivePrice != null)
					rsForActivePrice.close();
				if (stmtForActivePrice != null)
					stmtForActivePrice.close();

				DbUtils.close(rs, stmt);
			} 
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return supplierProduct;
	}

	/**
	 * Same loading as the ID-based overload, but the supplier product is found through the
	 * supplier, product and size link. The first match in code order is taken, with null size
	 * codes last, and the ACTIVE flag is not filtered. The price query repeats the same joins,
	 * adds the latest start date on or before today, and its first row is used.
	 */
	@Override
	public SupplierProduct getSupplierProductForPurchasing(long supplierID, long productID, long sizeDefID)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtForActivePrice = null;
		ResultSet rs = null;
		ResultSet rsForActivePrice = null;
		SupplierProduct supplierProduct = null;
		
		try {
			String sqlStatement = " SELECT sp.supplierproduct_id, sp.active, sp.uniqueitem, sp.minorderqty, sp.boxquantity, sp.supplierdelday_id \n"+
				"       , sp.remark, sp.turnovergroup_id, sp.packing, sp.supplierproductcode, sp.suppliersizecode \n"+
				"       , sp.supplier_id, s.suppliernumber, s.name, s.suppliertype, s.currency_id \n"+
				" FROM productsizepersupproduct pspsp, supplier s, \n" +
				"     supplierproduct sp \n"+
				" WHERE sp.supplier_id = s.supplier_id \n"+
				"      AND sp.supplier_id = ? \n"+
				"      AND sp.supplierproduct_id = pspsp.supplierproduct_id \n"+
				"      AND pspsp.product_id = ? \n"+
				"      AND pspsp.sizedefinition_id = ? \n"+
				" ORDER BY sp.supplierproductcode, sp.suppliersizecode nulls last ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, supplierID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefID);

			rs = stmt.executeQuery();
			
			if(rs.next()) {
				idx = 1;
				supplierProduct = new SupplierProduct(rs.getLong(idx++));
				supplierProduct.setActive("Y".equals(rs.getString(idx++)));
				supplierProduct.setUnique("Y".equals(rs.getString(idx++)));
				supplierProduct.setMinOrderQty(rs.getLong(idx++));
				supplierProduct.setBoxQuantity(rs.getLong(idx++));
				supplierProduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, idx++));
				
				supplierProduct.setRemark(rs.getString(idx++));
			    long id = rs.getLong(idx++);
			    if (rs.wasNull()) {
					supplierProduct.setTurnoverGroup(null);
			    } else {
					supplierProduct.setTurnoverGroup(new TurnoverGroup(id));
			    }

				supplierProduct.setPacking(rs.getInt(idx++));
				supplierProduct.setSupplierProductCode(rs.getString(idx++));
				supplierProduct.setSupplierSizeCode(rs.getString(idx++));
				supplierProduct.setSupplier(new Supplier(rs.getLong(idx++)));
				supplierProduct.getSupplier().setSupplierNumber(rs.getInt(idx++));
				supplierProduct.getSupplier().setName(rs.getString(idx++));
				supplierProduct.getSupplier().setSupplierType(rs.getInt(idx++));
				supplierProduct.getSupplier().setCurrency(new Currency(rs.getLong(idx++)));

//			cautam pret pt supplierproduct selectat
				sqlStatement = "SELECT spp.supplierproductprice_id, spp.purchaseprice, spp.startdate, spp.systemuser_id, spp.timestamp \n"+
				" FROM productsizepersupproduct pspsp, supplier s, \n" +
				"     supplierproduct sp \n"+
				"     , supplierproductprice spp \n"+
				" WHERE sp.supplier_id = s.supplier_id \n"+
				"      AND sp.supplier_id = ? \n"+
				"      AND sp.supplierproduct_id = pspsp.supplierproduct_id \n"+
				"      AND pspsp.product_id = ? \n"+
				"      AND pspsp.sizedefinition_id = ? \n"+
				"      and spp.supplierproduct_id = sp.supplierproduct_id\n"+
				"      and spp.startdate = (SELECT MAX(spp2.startdate) FROM supplierproductprice spp2 \n"+
				"                               WHERE spp2.supplierproduct_id = spp.supplierproduct_id \n"+
				"                                     AND spp2.startdate <= ?) \n"+
				" ORDER BY sp.supplierproductcode, sp.suppliersizecode";
					
				stmtForActivePrice = con.prepareStatement(sqlStatement);
				idx = 1;
				stmtForActivePrice.setLong(idx++, supplierID);
				stmtForActivePrice.setLong(idx++, productID);
				stmtForActivePrice.setLong(idx++, sizeDefID);
				stmtForActivePrice.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
				rsForActivePrice = stmtForActivePrice.executeQuery();
				
				if(rsForActivePrice.next()) {
					idx = 1;
					id = rsForActivePrice.getLong(idx++);
					SupplierProductPrice supplierProductPrice = null;
					
					if(!rsForActivePrice.wasNull()) {
						supplierProductPrice = new SupplierProductPrice(id);
						supplierProductPrice.setSupplierProduct(supplierProduct);
						supplierProductPrice.setPrice(rsForActivePrice.getDouble(idx++));
						supplierProductPrice.setStartDate(rsForActivePrice.getDate(idx++));
						supplierProductPrice.setSystemUserID(rsForActivePrice.getLong(idx++));
						supplierProductPrice.setTimestamp(rsForActivePrice.getTimestamp(idx++));
					}	
					
					supplierProduct.setActualPrice(supplierProductPrice);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        } finally {
			try {
				if (rsForActivePrice != null)
					rsForActivePrice.close();
				if (stmtForActivePrice != null)
					stmtForActivePrice.close();

				DbUtils.close(rs, stmt);
			} 
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return supplierProduct;
	}
	
	/**
	 * Compares the caller's price and delivery days with the other suppliers of the same stockroom
	 * for this product and size. It returns {isBestPrice, isBestDeliveryTerm}. Both start true and
	 * each is cleared by a strictly better competitor, so ties keep true and no competitors gives
	 * {true, true}. Example: crtPrice 10 against prices 12 and 9.5 gives false for price.
	 */
	@Override
	public boolean[] isBestPriceAndTerm(long supplierID, long productID, long sizeDefID, 
											long stockRoomID, double crtPrice, long crtDeliveryDays) 
																	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isBestPrice = true;
		boolean isBestDeliveryTerm = true;
		
		try {
			String sqlStatement = "SELECT sp.supplierdelday_id, \n" +
				"(SELECT spp.supplierproductprice_id\n"+
				"        FROM supplierproductprice spp \n"+
				"        WHERE spp.supplierproduct_id = sp.supplierproduct_id and spp.startdate = (SELECT MAX(spp2.startdate) FROM supplierproductprice spp2 \n"+
				"                               WHERE spp2.supplierproduct_id = spp.supplierproduct_id \n"+
				"                                     AND spp2.startdate <= ?)),\n"+
				"(SELECT spp.purchaseprice \n"+
				"        FROM supplierproductprice spp \n"+
				"        WHERE spp.supplierproduct_id = sp.supplierproduct_id and spp.startdate = (SELECT MAX(spp2.startdate) FROM supplierproductprice spp2 \n"+
				"                               WHERE spp2.supplierproduct_id = spp.supplierproduct_id \n"+
				"                                     AND spp2.startdate <= ?))\n"+
				"FROM productsizepersupproduct pspsp,\n" +
				"     supplierproduct sp\n"+
				"WHERE sp.supplier_id <> ?\n"+
				"      AND sp.supplierproduct_id = pspsp.supplierproduct_id\n"+
				"      AND pspsp.product_id = ?\n"+
				"      AND pspsp.sizedefinition_id = ?\n"+
				"      AND sp.supplier_id IN (SELECT SUPPLIER_ID FROM STOCKROOMSUPPLIER WHERE STOCKROOM_ID = ?)";
				
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Both date placeholders belong to the two price subselects and get today's date, so
			// the price ID and price refer to the same price row.
			stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(idx++, supplierID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefID);
			stmt.setLong(idx++, stockRoomID);

			rs = stmt.executeQuery();
			
			// Reading stops once both flags are false, since later rows cannot change the result.
			while((isBestPrice || isBestDeliveryTerm) && rs.next()) {
				idx = 1;
				
				// A competitor without a delivery day counts as 1 day, because
				// loadSupplierCurrentDelDay gives 1 for NULL. Against crtDeliveryDays 2, such a
				// competitor clears the delivery term flag.
				SupplierDelDays sdd = loadSupplierCurrentDelDay(rs, idx++);
				long deliverydays = sdd.getDays();

				if((isBestDeliveryTerm) && (deliverydays < crtDeliveryDays)) {
					isBestDeliveryTerm = false;
				}

				long id = rs.getLong(idx++);
			    // A NULL price ID means the competitor has no current price, so it cannot affect
			    // the price flag.
			    if (!rs.wasNull()) {			
					double price = rs.getDouble(idx++);
					if(isBestPrice && price < crtPrice) {
						isBestPrice = false;
					}
				}
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        } finally {
			DbUtils.close(rs, stmt);
		}
		
		boolean[] ret = new boolean[2];
		ret[0] = isBestPrice;
		ret[1] = isBestDeliveryTerm;
		return ret;
	}
	
	/**
	 * Returns the transport charge percentage of the first active supplier product linking this
	 * supplier to the product and size. It returns 0 when there is none or after a handled error.
	 */
	@Override
	public int getTransportCostPercentage(long supplierID, long productID, long sizeID) 
						throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int transportPercentage = 0;
		
		try {
			String sqlStatement = "SELECT SP.TRANSPORTCHARGEPERCENTAGE " +
						"FROM SUPPLIERPRODUCT SP , PRODUCTSIZEPERSUPPRODUCT PSPSP "+ 
						"WHERE SP.SUPPLIER_ID = ? AND "+
						" SP.SUPPLIERPRODUCT_ID = PSPSP.SUPPLIERPRODUCT_ID AND "+
						" PSPSP.PRODUCT_ID = ? AND "+
						"PSPSP.SIZEDEFINITION_ID = ? AND "+
						"SP.ACTIVE = 'Y'";
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplierID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				transportPercentage = rs.getInt(1);
			}
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return transportPercentage;
    }
		
	/**
	 * Looks only at supplier products of the product's own supplier that are linked to the
	 * product. The GROUP BY merges rows for different sizes that share a code and description.
	 * Only the first group's code and description are returned, on an object without an ID, or
	 * null when there is none.
	 */
	@Override
	public SupplierProduct getSupplierProductForWeb(long productID) 
							throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        		String sqlStatement = "select  sp.supplierproductcode, sp.supplierproductdescription \n" +
						"  from product p, supplierproduct sp, productsizepersupproduct psp\n" +
						" where sp.supplier_id = p.supplier_id\n" +
						"   and psp.supplierproduct_id = sp.supplierproduct_id\n" +
						"   and psp.product_id = p.product_id\n" +
						"   and p.product_id = ? \n" +
						" group by sp.supplierproductcode, sp.supplierproductdescription";
        		
        		stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if(!rs.next()) {
				return null;
			}
			SupplierProduct supplierproduct = new SupplierProduct();
			int index = 1;
			supplierproduct.setSupplierProductCode(rs.getString(index++));
			supplierproduct.setSupplierProductDescription(rs.getString(index++));
			return supplierproduct;
			
        } catch (RuntimeException e) {
			throw e;
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lists rows of the ALT supplier products view with their prio, filtered like the internal
	 * variant. Once a product ID has appeared with prio 1, later rows of that product with any
	 * other prio are skipped. The outcome depends on row order: prio 1 then 2 for product 5 keeps
	 * one row, prio 2 then 1 keeps both.
	 */
	@Override
	public ArrayList getCollectionForALTIntSupplier(SelectionCriteria sc)
																throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		ArrayList products = new ArrayList();
		
		Language crtLanguage = getSession().getCurrentLanguage();
		
		// filters
		SelectionCriteria.ConditionObject co = sc.getConditionForField("filterOnSupplierType");
		String supplierType = "";
		if(co != null) {
			if (co.value != null) {
				supplierType = (String)co.value;
			}
			sc.removeCondition(co);
		}
		
		long selectForStockRoomID = -1;
		co = sc.getConditionForField("selectForStockRoomID");
		if(co != null) {
			selectForStockRoomID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		long selectForProductID = -1;
		co = sc.getConditionForField("selectForProductID");
		if(co != null) {
			selectForProductID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		long selectForSizeDefinitionID = -1;
		co = sc.getConditionForField("selectForSizeDefinitionID");
		if(co != null) {
			selectForSizeDefinitionID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		long selectForSupplierID = -1;
		co = sc.getConditionForField("selectForSupplierID");
		if(co != null) {
			selectForSupplierID = ((Long)co.value).longValue();
			sc.removeCondition(co);
		}			
		
		try {
			String sqlColumns = new StringBuilder(" SELECT prio, product_id,    supplier_id,    suppliernumber,   suppliername,   purchaseprice,   currency_id,    ")
					.append("supplierdelday_id,   minorderqty,   boxquantity,   calculatedqty,  ")
					.append("(SELECT pd.description FROM product_desc pd WHERE pd.product_id = V_INT.product_id ")
					.append("    AND pd.language_id = ").append(crtLanguage.getID())
					.append("), ").append("   product_code,")
					.append("   sizedefinition_code,").append("   suppliertype ").toString();

			String sqlTables = " FROM V_ALT_SUPLIER_PRODUCTS V_INT ";
			String sqlWhere = " WHERE 0=0 ";
		
			if(selectForStockRoomID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_INT.Stockroom_Id = " +String.valueOf(selectForStockRoomID));
			}
			
			if(selectForProductID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_INT.PRODUCT_ID = " +String.valueOf(selectForProductID)+"  ");
			}
			if(selectForSizeDefinitionID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_INT.SIZEDEFINITION_ID ="+ String.valueOf(selectForSizeDefinitionID)+" ");	
			}
			if(selectForSupplierID != -1) {
				sqlWhere = sqlWhere.concat(" AND V_INT.Supplier_Id = " +String.valueOf(selectForSupplierID)+"  ");
			}
			
			String sqlStatement = sqlColumns + sqlTables + sqlWhere ;
	
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				int prio = rs.getInt(idx++);
				long prodId = rs.getLong(idx++);
				if (prio != 1 && products.contains(Long.valueOf(prodId))) {
					continue;
				}
				if (prio == 1) {
					// products holds boxed Long values, which is why the contains check above
					// looks up Long.valueOf(prodId); an Integer or a primitive would not match.
					products.add(prodId);
				}
					
				SupplierProduct supplierproduct = new SupplierProduct();
				supplierproduct.setPrio(prio);
				supplierproduct.setSupplier(new Supplier(rs.getLong(idx++)));
				supplierproduct.getSupplier().setSupplierNumber(rs.getInt(idx++));
				supplierproduct.getSupplier().setName(rs.getString(idx++));
	
				SupplierProductPrice supplierProductPrice = new SupplierProductPrice(-1);
				supplierProductPrice.setPrice(rs.getDouble(idx++));
				supplierproduct.setActualPrice(supplierProductPrice);
				
				
				supplierproduct.getSupplier().setCurrency(new Currency(rs.getLong(idx++)));				
				supplierproduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, idx++));
				supplierproduct.setMinOrderQty(rs.getLong(idx++));
				supplierproduct.setBoxQuantity(rs.getLong(idx++));
				supplierproduct.setCalculatedQty(rs.getLong(idx++));

				String productDesc = rs.getString(idx++);
				if(productDesc != null)
					supplierproduct.setSupplierProductDescription(productDesc);
				
				supplierproduct.setSupplierProductCode(rs.getString(idx++));
				supplierproduct.setSupplierSizeCode(rs.getString(idx++));
				supplierproduct.getSupplier().setSupplierType(rs.getInt(idx++));
			
				al.add(supplierproduct);
			}
		}
		catch (RuntimeException e) {
			throw e;
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Picks one supplier product for a stock definition item: active, linked to the item's product
	 * and size, supplier not yet inactive, with a price that started by today. A and B are 0 when
	 * the supplier is the item's default supplier or the product's supplier, so those win ties.
	 * prio 1 sorts by price first and prio 2 by the delivery day ID; any other prio adds no ORDER
	 * BY.
	 */
	@Override
	public SupplierProduct getSuppProdForPurchasingByPrio(long sdiID, int prio) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SupplierProduct supplierProduct = null;
		
		try {
			String sqlStatement = " SELECT SUPR.SUPPLIERPRODUCT_ID, SUPR.ACTIVE, SUPR.UNIQUEITEM, SUPR.MINORDERQTY, SUPR.BOXQUANTITY, SUPR.SUPPLIERDELDAY_ID, " +
				" SUPR.REMARK, SUPR.TURNOVERGROUP_ID, SUPR.PACKING, SUPR.SUPPLIERPRODUCTCODE, SUPR.SUPPLIERSIZECODE, SUPR.SUPPLIER_ID, " +
				" SU.SUPPLIERNUMBER, SU.NAME, SU.SUPPLIERTYPE, SU.CURRENCY_ID, " +
				" SUPP.SUPPLIERPRODUCTPRICE_ID, SUPP.PURCHASEPRICE, SUPP.STARTDATE, SUPP.SYSTEMUSER_ID, SUPP.TIMESTAMP, " +
				" SU.DELIVERYTERMS, " +
				" DECODE(SDI.DEFAULTSUPPLIER_ID, SUPR.SUPPLIER_ID,  0, 1) A, DECODE(P.SUPPLIER_ID, SUPR.SUPPLIER_ID,  0, 1) B, " +
				" SDI.STOCKDEFINITIONPERITEM_ID  " +  
				" FROM STOCKDEFINITIONPERITEM SDI, " +
				"       SUPPLIER               SU, " +
				"       SUPPLIERPRODUCT        SUPR, " +
				"       PRODUCTSIZEPERSUPPRODUCT PSS, " +
				"       SUPPLIERPRODUCTPRICE SUPP, " +
				"       PRODUCT P " +
				" WHERE PSS.PRODUCT_ID = SDI.PRODUCT_ID " +
				"   AND PSS.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID " +
				"   AND PSS.SUPPLIERPRODUCT_ID = SUPR.SUPPLIERPRODUCT_ID " +
				"   AND SUPP.SUPPLIERPRODUCT_ID = SUPR.SUPPLIERPRODUCT_ID " +
				"   AND SUPR.SUPPLIER_ID = SU.SUPPLIER_ID " +
				"   AND P.PRODUCT_ID = SDI.PRODUCT_ID " +
				"   AND SUPP.STARTDATE = (SELECT MAX(SUPP1.STARTDATE) FROM SUPPLIERPRODUCTPRICE SUPP1 WHERE SUPP1.SUPPLIERPRODUCT_ID = SUPR.SUPPLIERPRODUCT_ID AND SUPP1.STARTDATE <= SYSDATE) " +
				" \n   AND SUPR.ACTIVE = ? " +
				"   AND SU.DATEINACTIVE > SYSDATE " +
				"   AND SDI.STOCKDEFINITIONPERITEM_ID = ? ";
			
			if (prio == 1)			
				sqlStatement += " ORDER BY SUPP.PURCHASEPRICE, A, B, SUPR.SUPPLIERDELDAY_ID, SU.DATEACTIVE, SU.SUPPLIER_ID";
			if (prio == 2)
				sqlStatement += " ORDER BY SUPR.SUPPLIERDELDAY_ID, A, B, SUPP.PURCHASEPRICE, SU.DATEACTIVE, SU.SUPPLIER_ID";
				
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// ACTIVE is bound as 'Y' rather than written into the text, and the item ID follows as
			// the second placeholder.
			stmt.setString(idx++, "Y");
			stmt.setLong(idx++, sdiID);
			
			rs = stmt.executeQuery();
			
			// Only the first ranked row is used. DELIVERYTERMS, A, B and the item ID are selected
			// for sorting and are not read. Returns null when no candidate exists or an error was
			// handled.
			if(rs.next()) {
				idx = 1;
				supplierProduct = new SupplierProduct(rs.getLong(idx++));
				supplierProduct.setActive("Y".equals(rs.getString(idx++)));
				supplierProduct.setUnique("Y".equals(rs.getString(idx++)));
				supplierProduct.setMinOrderQty(rs.getLong(idx++));
				supplierProduct.setBoxQuantity(rs.getLong(idx++));
				supplierProduct.setDeliveryDay(loadSupplierCurrentDelDay(rs, idx++));
				supplierProduct.setRemark(rs.getString(idx++));
				long id = rs.getLong(idx++);
				if (rs.wasNull()) {
					supplierProduct.setTurnoverGroup(null);
				} else {
					supplierProduct.setTurnoverGroup(new TurnoverGroup(id));
				}

				supplierProduct.setPacking(rs.getInt(idx++));
				supplierProduct.setSupplierProductCode(rs.getString(idx++));
				supplierProduct.setSupplierSizeCode(rs.getString(idx++));
				supplierProduct.setSupplier(new Supplier(rs.getLong(idx++)));
				supplierProduct.getSupplier().setSupplierNumber(rs.getInt(idx++));
				supplierProduct.getSupplier().setName(rs.getString(idx++));
				supplierProduct.getSupplier().setSupplierType(rs.getInt(idx++));
				supplierProduct.getSupplier().setCurrency(new Currency(rs.getLong(idx++)));

				id = rs.getLong(idx++);
				SupplierProductPrice supplierProductPrice = null;
				if (!rs.wasNull()) {
					supplierProductPrice = new SupplierProductPrice(id);
					supplierProductPrice.setSupplierProduct(supplierProduct);
					supplierProductPrice.setPrice(rs.getDouble(idx++));
					supplierProductPrice.setStartDate(rs.getDate(idx++));
					supplierProductPrice.setSystemUserID(rs.getLong(idx++));
					supplierProductPrice.setTimestamp(rs.getTimestamp(idx++));
				}
				supplierProduct.setActualPrice(supplierProductPrice);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return supplierProduct;
	}
	
	/**
	 * Returns true if the supplier with this number has a supplier product linked to the product
	 * and, unless the size code is "*", to that size. An unknown supplier number returns false
	 * before any query runs, and a handled error also gives false. size.getCode() must be
	 * non-null.
	 */
	@Override
	public boolean isProductDefinedForSize(int supplierNumber, Product product, SizeDefinition size) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	long supplierID = HelperService.getIDByCode("SUPPLIER", "SUPPLIERNUMBER", "SUPPLIER_ID", Integer.valueOf(supplierNumber));
        	if (supplierID <= 0) {
        		return false;
        	}
        		
        	String sqlStatement = "select 1 " 	  +
								  "from SupplierProduct SP    "
								+ "where SP.Supplier_ID = ?  and "
								+ "exists  (select 1 "
								+ "from Productsizepersupproduct PSP "
								+ " where PSP.SupplierProduct_ID = SP.SupplierProduct_ID "
								+ " and PSP.Product_ID = ? ";
			// The size condition and its bind are both controlled by the same "*" test, so
			// placeholders and bound values stay equal in number: 2 for "*", otherwise 3.
			if (!size.getCode().equals("*")) {
				sqlStatement = sqlStatement + "and PSP.SizeDefinition_ID = ? ";
			}
			sqlStatement = sqlStatement + ")";

        	stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, supplierID);
			stmt.setLong(idx++, product.getID());
			if (!size.getCode().equals("*")) {
				stmt.setLong(idx++, size.getID());
			}			
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			
        } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
        return true;
	}
}
