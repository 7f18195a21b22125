/*
 * Reads and writes PRODUCTSIZE rows, each linking a product to a size definition, and answers
 * lookups over them such as sequence number, weight, packing amount, billing group, and the sizes
 * a web user or customer list may use. Writes go through the inherited PDPOSequence machinery. The
 * constructor supplies the insert, update and delete SQL, and create, store and both remove
 * methods fill those placeholders in exactly that column order. The actionsBefore/After hooks keep
 * supplier-product links, sort addresses and provision-group details in step. In loadAll, module
 * flags and a system setting change both the columns selected and the order in which result
 * columns are read, so the SQL text and the reading code must change together. Most single-value
 * lookups turn a missing row or a logged error into a neutral value such as 0, -1, false or null
 * instead of throwing.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeGroupingCode;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDSortAddressProductSize;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Data-access class for PRODUCTSIZE. A ProductSize's ID is the size definition ID, and rows are
 * addressed by product ID plus that ID. The parent ID used by the inherited create/store/remove
 * flow is the product ID (see getParentID).
 */
@Repository
public class PDProductSize extends PDPOSequence<ProductSize> implements IPDProductSize {

	/**
	 * Collaborator that writes the sort address of a product size; used by actionsAfterCreate, and
	 * so also after every store, when the AMTSORT module is present.
	 */
	private PDSortAddressProductSize pdSortAddressProductSize;

	/**
	 * Collaborator that links supplier products to a product size; used by actionsAfterCreate when
	 * the size carries a supplier list.
	 */
	private IPDProductSizePerSupProduct pdProductSizePerSupProduct;

	/**
	 * Hands the write statements to PDPOSequence and sets the inherited LOAD and REMOVE_ALL
	 * statements for this table.
	 */
	public PDProductSize() {
		// The placeholder order of these three statements is the binding order in create (18
		// values), store (16 values, then product and size definition for the WHERE clause) and
		// both remove methods (product, then size definition). Adding a column means editing the
		// SQL and the matching setter sequence together.
		super("insert into PRODUCTSIZE (product_id, sizedefinition_id, sequencenumber, specialsize, packingamount, theoreticalweight, provisiongroup_id \t, LegacyCode, squaremeters, systemuser_id, timestamp, defaultstockroom_id, fixedstockroom, standardlength, maxcartqty, executedby, active, sizebillinggroup_id)  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				"update PRODUCTSIZE set sequencenumber = ?, specialsize = ?, packingamount = ?,  \ttheoreticalweight = ?, provisiongroup_id = ? , LegacyCode = ?, squaremeters = ?, systemuser_id = ?, timestamp = ?, defaultstockroom_id = ?, fixedstockroom = ?, standardlength = ?,  maxcartqty = ?, executedby = ?, active = ?, sizebillinggroup_id = ?   where product_id = ? and sizedefinition_id = ?",
				"delete from PRODUCTSIZE where product_id = ? and sizedefinition_id = ?");
		// LOAD lists one product's sizes ordered by sequence number; REMOVE_ALL deletes every size
		// row of one product. Both take the product ID as their only placeholder.
		LOAD = "select product_id, sizedefinition_id, sequencenumber, specialsize, packingamount, theoreticalweight, provisiongroup_id, LegacyCode, squaremeters systemuser_id, timestamp, defaultstockroom_id, fixedstockroom, standardlength,   maxcartqty, executedby, active, sizebillinggroup_id  from productsize where product_id = ? order by sequencenumber";
		REMOVE_ALL = "delete from PRODUCTSIZE where product_id = ?";

	}

	/**
	 * Reports whether the AMTSORT module is active. A NullPointerException raised during the
	 * lookup is logged and treated as the module being absent, so callers only ever see true or
	 * false.
	 */
	protected boolean hasAMTSORT() throws ServerArchipelException {
		try {
			return AppServer.getInstance().hasModule("AMTSORT");
		} catch (NullPointerException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}

	/**
	 * Lets the caller decide whether sizes already linked to the supplier are filtered out. No '*'
	 * exclusion, no first-record cut, no supplier-product display data and no price-list filter
	 * are applied.
	 */
	@Override
	public ArrayList<ProductSize> getSizesAvailableForProductsPerSupplier(long productID, long supplierProductID, long supplierID, boolean shouldCheckAlsoAlreadyUsedSizeDef)
			throws ServerArchipelException {
		return loadAll(productID, supplierProductID, supplierID, false, false, false, -1, -1, shouldCheckAlsoAlreadyUsedSizeDef);
	}

	@Override
	public ArrayList<ProductSize> getSizesNotDefinedForSupplier(long productID, long supplierProductID, long supplierID) throws ServerArchipelException {
		// Goes through the overload that defaults the already-used check to true. With supplierID
		// > 0, only sizes not yet linked to that supplier are returned, or not yet linked to
		// supplierProductID when it is also > 0.
		return loadAll(productID, supplierProductID, supplierID, false, false, false);
	}

	@Override
	public ArrayList<ProductSize> loadAll(long productID) throws ServerArchipelException {
		// Passing -1 for supplier and supplier product switches off the supplier filter, and -1
		// for customer and finishing method switches off the price-list filter. The result is
		// every size of the product, ordered by sequence number.
		return loadAll(productID, -1, -1, false, false, false, -1, -1);
	}

	@Override
	public ArrayList<ProductSize> loadAll(long productID, long supplierProductID, long supplierID, boolean excludeSizeStar, boolean returnFirstRecord) throws ServerArchipelException {
		// Same as the full loadAll with no supplier-product display data and no price-list filter.
		return loadAll(productID, supplierProductID, supplierID, excludeSizeStar, returnFirstRecord, false, -1, -1);
	}

	@Override
	public ArrayList<ProductSize> loadAll(long productID, long supplierProductID, long supplierID, boolean excludeSizeStar, boolean returnFirstRecord, boolean loadPartiallySupplierProducts)
			throws ServerArchipelException {
		// Same as the full loadAll with the price-list filter switched off by -1 for both customer
		// and finishing method.
		return loadAll(productID, supplierProductID, supplierID, excludeSizeStar, returnFirstRecord, loadPartiallySupplierProducts, -1, -1);

	}

	@Override
	public ArrayList<ProductSize> loadAll(long productID, long supplierProductID, long supplierID, boolean excludeSizeStar, boolean returnFirstRecord, boolean loadPartiallySupplierProducts,
			long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
		// Fixes shouldCheckAlsoAlreadyUsedSizeDef to true, so through this overload a positive
		// supplierID always triggers the already-linked exclusion.
		return loadAll(productID, supplierProductID, supplierID, excludeSizeStar, returnFirstRecord, loadPartiallySupplierProducts, filterForPriceListPerCustomer_CustomerID,
				filterForPriceListPerCustomer_FinMethodID, true);
	}

	/**
	 * Builds one SELECT whose columns and joins depend on the AMTSORT and CENTRALSTOCK modules and
	 * the ALLOWALTERNATIVESIZES setting. It appends the optional filters, binds placeholders in
	 * the same order they were appended, and maps each row to a ProductSize. With
	 * loadPartiallySupplierProducts it runs one extra query per row to fill supplier display data.
	 * After a SQLException has been passed to the handler it returns null.
	 */
	@Override
	public ArrayList<ProductSize> loadAll(long productID, long supplierProductID, long supplierID, boolean excludeSizeStar, boolean returnFirstRecord, boolean loadPartiallySupplierProducts,
			long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID, boolean shouldCheckAlsoAlreadyUsedSizeDef) throws ServerArchipelException {
		// Marker shown in place of a supplier product code when several supplier products share a
		// size; for example, a bundle entry of Multiple gives the text <Multiple>.
		String multiple = "<" + getResourceBundle().getString("Multiple") + ">";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtSP = null;
		ResultSet rsSP = null;
		// Built from the current time in milliseconds and bound against plc.dateinactive in each
		// of the three price-list branches.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		// The three flags are read once, before the SQL is built. The SQL text and the row-reading
		// code therefore see the same values; if they differed within one call, column positions
		// would no longer line up.
		boolean hasModuleAMTSORT = hasAMTSORT();
		boolean hasCENTRALSTOCK = hasCENTRALSTOCK();
		boolean ssALLOWALTERNATIVESIZES = ssALLOWALTERNATIVESIZES();

		try {
			// Prepared once, before the main query, and re-executed for every size row with that
			// row's product and size definition bound to its two placeholders.
			if (loadPartiallySupplierProducts) {
				stmtSP = con.prepareStatement("SELECT SUPPLIERPRODUCT.SUPPLIERPRODUCTCODE, SUPPLIERPRODUCT.SUPPLIERPRODUCTDESCRIPTION, SUPPLIERPRODUCT.SUPPLIERSIZECODE ," + "SUPPLIER.SUPPLIER_ID, SUPPLIER.DATEACTIVE, SUPPLIER.DATEINACTIVE from SUPPLIERPRODUCT, "
						+ "PRODUCTSIZEPERSUPPRODUCT, SUPPLIER where SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID  " + "and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ?  "
						+ "and PRODUCTSIZEPERSUPPRODUCT.SIZEDEFINITION_ID = ?  " + "and SUPPLIER.SUPPLIER_ID = SUPPLIERPRODUCT.SUPPLIER_ID ");
			}
			// The column order here is the order the while-loop reads by index. The description
			// sub-select is the only text before the optional plant join that can hold a
			// placeholder, which is why the current language ID is bound first. The stock room is
			// fetched as one string, code + '<*>' + name. With ALLOWALTERNATIVESIZES, PRODUCT P is
			// joined only to read its alternative-size reservation flag.
			String sqlStatement = "select PS.SIZEDEFINITION_ID, PS.SEQUENCENUMBER, PS.SPECIALSIZE, PS.PACKINGAMOUNT, PS.THEORETICALWEIGHT, PS.PROVISIONGROUP_ID, PG.CODE, PS.LegacyCode, PS.SQUAREMETERS, "
					+ "PS.MAXCARTQTY, PS.EXECUTEDBY, PS.ACTIVE, PS.SIZEBILLINGGROUP_ID, PS.SYSTEMUSER_ID, PS.TIMESTAMP, SDEF.CODE, " + PDPOSequence.getCFsDescriptionSubSelect("PS.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ ", " + "SDEF.UNFINISHEDLENGTH, SDEF.LEGACYSIZECODE, SDEF.WIDTH, SDEF.LENGTH, SDEF.USEDFOREMBLEM " + (hasModuleAMTSORT ? ", SAPS.SORTADDRESS " : "")
					+ (hasCENTRALSTOCK ? " , PS.FIXEDSTOCKROOM, PS.DEFAULTSTOCKROOM_ID, (SELECT S.CODE || '<*>' || S.NAME  FROM STOCKROOM S WHERE S.STOCKROOM_ID = PS.DEFAULTSTOCKROOM_ID) " : "")
					+ (ssALLOWALTERNATIVESIZES ? ", SGC.SIZEGROUPINGCODE_ID, SGC.CODE, SGC.DESCRIPTION, P.ALTERNATIVESIZERESERVATION " : "") + ", PS.STANDARDLENGTH " + "from PRODUCTSIZE PS "
					+ (hasModuleAMTSORT ? "left outer join SORTADDRESSPERPRODUCTSIZE SAPS on  PS.PRODUCT_ID = SAPS.PRODUCT_ID AND PS.SIZEDEFINITION_ID = SAPS.SIZEDEFINITION_ID  and SAPS.PLANT_ID = ? " : "")
					+ "left outer join PROVISIONGROUP PG on PS.PROVISIONGROUP_ID = PG.PROVISIONGROUP_ID, SIZEDEFINITION SDEF  "
					+ (ssALLOWALTERNATIVESIZES ? " left outer join SIZEGROUPINGCODE SGC on SDEF.SIZEGROUPINGCODE_ID = SGC.SIZEGROUPINGCODE_ID, PRODUCT P " : "") + "where PS.PRODUCT_ID = ? and "
					+ (ssALLOWALTERNATIVESIZES ? " PS.PRODUCT_ID = P.PRODUCT_ID and " : "") + "PS.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID ";

			// Excludes sizes already linked to a supplier product of this supplier. Example:
			// supplierID 7 with supplierProductID 0 hides sizes linked to any product of supplier
			// 7, while supplierProductID 12 hides only sizes linked to supplier product 12. With
			// supplierID <= 0 or the flag false, no exclusion is added.
			if ((supplierID > 0) && shouldCheckAlsoAlreadyUsedSizeDef) {
				sqlStatement += " and not exists (select PRODUCTSIZEPERSUPPRODUCT.SIZEDEFINITION_ID from PRODUCTSIZEPERSUPPRODUCT, SUPPLIERPRODUCT"
						+ " where PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID = SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID and " + " SUPPLIERPRODUCT.SUPPLIER_ID = ? and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ? and "
						+ " PRODUCTSIZEPERSUPPRODUCT.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID ";
				// Narrows the exclusion to one supplier product. Its placeholder comes after the
				// supplier and product IDs, both here and in the binding code below.
				if(supplierProductID>0)
                	sqlStatement+=" and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = ? ";

				// Closes the NOT EXISTS sub-select in both cases, with or without the
				// supplier-product condition.
				sqlStatement+=" ) ";

			}

			// Drops the size definition whose code is '*'.
			if (excludeSizeStar) {
				sqlStatement += " and  SDEF.CODE <> '*' ";
			}

			// Keeps only sizes that have a wash, rent or sales price in an active general price
			// list assigned to the customer, where the assignment's dateinactive is after the
			// bound date. The finishing-method condition, when finMethodID > -1, is added to the
			// wash and rent branches only; the sales branch never has it.
			if (filterForPriceListPerCustomer_CustomerID > -1) {
				sqlStatement += " and exists (select 1\n" + "              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n"
						+ "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" + "                    gp.generalpricelist_id = w.generalpricelist_id and\n"
						+ "                    gp.active = 'Y' and \n" + "                    ? < plc.dateinactive and\n" + "                    plc.customer_id = ? and\n"
						+ "                    w.product_id = PS.PRODUCT_ID and \n "
						+ "                    w.sizedefinition_id = ps.sizedefinition_id " + (filterForPriceListPerCustomer_FinMethodID > -1 ? " and w.finishingmethod_id = ? " : "") + "             union all\n"
						+ "             select 1\n" + "              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n"
						+ "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" + "                    gp.generalpricelist_id = r.generalpricelist_id and\n"
						+ "                    gp.active = 'Y' and \n" + "                    ? < plc.dateinactive and\n" + "                    plc.customer_id = ? and\n"
						+ "                    r.product_id = PS.PRODUCT_ID and \n" + "                    r.sizedefinition_id = ps.sizedefinition_id "
						+ (filterForPriceListPerCustomer_FinMethodID > -1 ? " and r.finishingmethod_id = ? " : "") + "             union all\n" + "             select 1\n"
						+ "              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n"
						+ "              where plc.generalpricelist_id = gp.generalpricelist_id and\n" + "                    gp.generalpricelist_id = s.generalpricelist_id and\n"
						+ "                    gp.active = 'Y' and \n" + "                    ? < plc.dateinactive and\n" + "                    plc.customer_id = ? and\n"
						+ "                    s.product_id = PS.PRODUCT_ID and\n " + "                    s.sizedefinition_id = ps.sizedefinition_id " + " ) ";
			}

			// Every variant is sorted by the product size sequence number, which returnFirstRecord
			// relies on to pick the lowest one.
			sqlStatement += " order by SEQUENCENUMBER";

			// Placeholders are bound in the order they appear in the text: language, optional
			// plant, product, optional supplier block, optional price-list block.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (hasModuleAMTSORT)
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(idx++, productID);
			// Mirrors the condition that appended the NOT EXISTS block; if the two conditions
			// drifted apart, the placeholder count would no longer match.
			if ((supplierID > 0) && shouldCheckAlsoAlreadyUsedSizeDef) {
				stmt.setLong(idx++, supplierID);
				stmt.setLong(idx++, productID);
				if(supplierProductID>0)
	                stmt.setLong(idx++, supplierProductID);
			}
			
			// For customer 5 and finishing method 3 this binds today,5,3,today,5,3,today,5. With
			// finishing method -1 the two 3s are left out, matching the SQL, which then has two
			// fewer placeholders.
			if (filterForPriceListPerCustomer_CustomerID > -1) {
				stmt.setDate(idx++, today);
				stmt.setLong(idx++, filterForPriceListPerCustomer_CustomerID);
				if (filterForPriceListPerCustomer_FinMethodID > -1) {
					stmt.setLong(idx++, filterForPriceListPerCustomer_FinMethodID);
				}
				stmt.setDate(idx++, today);
				stmt.setLong(idx++, filterForPriceListPerCustomer_CustomerID);
				if (filterForPriceListPerCustomer_FinMethodID > -1) {
					stmt.setLong(idx++, filterForPriceListPerCustomer_FinMethodID);
				}
				stmt.setDate(idx++, today);
				stmt.setLong(idx++, filterForPriceListPerCustomer_CustomerID);
			}

			rs = stmt.executeQuery();
			ArrayList<ProductSize> productSizes = new ArrayList<ProductSize>();
			while (rs.next()) {
				idx = 1;
				// The first column is the size definition ID, which becomes the ProductSize ID.
				// The product is set by ID only, from the method argument.
				ProductSize productSize = new ProductSize(rs.getLong(idx++));
				productSize.setProduct(new Product(productID));
				productSize.setSequenceNumber(rs.getShort(idx++));
				// The flag is compared by calling equals on the column value itself, so this read
				// expects SPECIALSIZE to be non-null; the same holds for ACTIVE, UNFINISHEDLENGTH
				// and USEDFOREMBLEM below.
				productSize.setSpecialSize(rs.getString(idx++).equals("Y"));
				productSize.setPackingAmount(rs.getLong(idx++));
				productSize.setTheoreticalWeight(rs.getDouble(idx++));
				// PROVISIONGROUP_ID comes from a left outer join and may be NULL. getLong returns
				// 0 for NULL, so wasNull must be checked immediately after it.
				long provisionGroup_ID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					productSize.setProvisionGroup(new ProvisionGroup(provisionGroup_ID));
					productSize.getProvisionGroup().setCode(rs.getString(idx++));
				} else {
					productSize.setProvisionGroup(null);
					// Skips the PG.CODE column so that the reads after it stay aligned with the
					// SELECT list.
					idx++;
				}
				productSize.setLegacyCode(rs.getString(idx++));
				productSize.setSquareMeters(rs.getDouble(idx++));
				productSize.setMaxCartQty(rs.getLong(idx++));
				productSize.setExecutedBy(rs.getInt(idx++));
				productSize.setActive(rs.getString(idx++).equals("Y"));
				// When a billing group ID is present, a SizeBillingGroup with that ID is created
				// and genericLoadInfo is called on it to load the rest of its data, once per row.
				long sizeBillingGroup = rs.getLong(idx++);
				if (!rs.wasNull()) {
					productSize.setMySizeBillingGroup(new SizeBillingGroup(sizeBillingGroup));
					genericLoadInfo(productSize.getMySizeBillingGroup());
				} else
					productSize.setMySizeBillingGroup(null);
				productSize.setSystemUserID(rs.getLong(idx++));
				productSize.setTimestamp(rs.getTimestamp(idx++));
				productSize.setCode(rs.getString(idx++));
				// The description column is attached in the session's current language, the same
				// language bound to the first placeholder.
				productSize.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				// add columns from sizedefinition
				productSize.setUnfinishedLength(rs.getString(idx++).equals("Y"));
				productSize.setLegacySizeCode(rs.getString(idx++));
				productSize.setWidth(rs.getString(idx++));
				productSize.setLength(rs.getString(idx++));
				productSize.setUsedForEmblem(rs.getString(idx++).equals("Y"));
				// The three optional blocks are read in the same order the SELECT appends them:
				// sort address, then central-stock columns, then alternative-size columns.
				if (hasModuleAMTSORT) {
					productSize.setSortAddress(rs.getString(idx++));
				}
				if (hasCENTRALSTOCK) {
					productSize.setFixedStockRoom("Y".equals(rs.getString(idx++)));
					// The stock room column joins code and name with '<*>'. Example: 'ST01<*>Main'
					// gives code 'ST01' and name 'Main', because the name starts three characters
					// after the marker's index.
					long idStock = rs.getLong(idx++);
					if (!rs.wasNull()) {
						String stock = rs.getString(idx++);
						int ii = stock.indexOf("<*>");
						productSize.setDefaultStockRoom(new StockRoom(idStock));
						productSize.getDefaultStockRoom().setCode(stock.substring(0, ii));
						productSize.getDefaultStockRoom().setName(stock.substring(ii + 3));
					} else {
						// With no default stock room, the concatenated column is skipped so
						// STANDARDLENGTH is still read from the right position.
						idx++;
					}
				}
				if (ssALLOWALTERNATIVESIZES) {
					// The size grouping code comes from a left outer join. When it is NULL, its
					// code and description columns are skipped together.
					long ID = rs.getLong(idx++);
					if (!rs.wasNull()) {
						productSize.setSizeGroupingCode(new SizeGroupingCode(ID));
						productSize.getSizeGroupingCode().setCode(rs.getString(idx++));
						productSize.getSizeGroupingCode().setDescription(rs.getString(idx++));
					} else {
						idx++;
						idx++;
					}
					// The alternative-size flag belongs to the product, so it is stored on the
					// per-row Product object created above.
					productSize.getProduct().setAlternativeSizeReservation(rs.getString(idx++).equals("Y"));
				}
				// STANDARDLENGTH is the last column in every SQL variant. "Y".equals tolerates a
				// NULL value and reads it as false.
				productSize.setStandardLength("Y".equals(rs.getString(idx++)));
				// Only the first supplier-product row is copied. If a second row exists, the code
				// and size code become the Multiple marker, while the description and supplier
				// dates keep the first row's values. A size with no linked supplier product gets
				// no display list at all.
				if (loadPartiallySupplierProducts) {
					SupplierProduct supplierProduct = new SupplierProduct();
					stmtSP.setLong(1, productID);
					stmtSP.setLong(2, productSize.getID());
					rsSP = stmtSP.executeQuery();
					if (rsSP.next()) {
						supplierProduct.setSupplierProductCode(rsSP.getString(1));
						supplierProduct.setSupplierProductDescription(rsSP.getString(2));
						supplierProduct.setSupplierSizeCode(rsSP.getString(3));
						supplierProduct.setSupplier(new Supplier(rsSP.getLong(4)));
						supplierProduct.getSupplier().setDateactive(rsSP.getDate(5));
						supplierProduct.getSupplier().setDateinactive(rsSP.getDate(6));
						if (rsSP.next()) {
							supplierProduct.setSupplierProductCode(multiple);
							supplierProduct.setSupplierSizeCode(multiple);
						}
						// A fresh list is created for each size, so every list holds exactly one
						// SupplierProduct.
						productSize.setAllSuppliersToDisplay(new ArrayList<SupplierProduct>());
						productSize.getAllSuppliersToDisplay().add(supplierProduct);
					}
				}
				productSizes.add(productSize);
				// With returnFirstRecord the list holds at most one entry: the matching size with
				// the lowest sequence number.
				if (returnFirstRecord)
					break;
			}
			return productSizes;
		} catch (SQLException sqle) {
			// A SQLException is reported through the handler and the caller gets null, not an
			// empty list. Other exception types are not caught here.
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			// Closing errors are only logged, so they never replace the method's result or
			// exception.
			try {
				DbUtils.close(stmt);
				DbUtils.close(rs);
				if (stmtSP != null)
					stmtSP.close();
				if (rsSP != null)
					rsSP.close();
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handleWithLogOnly(sqle, "");
			}
		}
	}

	/**
	 * Returns distinct SizeDefinitions, with code and a description in the session language, for
	 * sizes of the product that are linked to active supplier products of the given supplier. Only
	 * suppliers whose supplier type is 0 are matched. A missing description becomes an empty
	 * string through coalesce.
	 */
	@Override
	public ArrayList getAllSizeDefForProductPerSupplierNoStar(long productID, long supplierID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		String sqlStatement = "select distinct ps.sizedefinition_id, sd.code,\n coalesce((select  sdd.description from sizedefinition_desc sdd where sdd.sizedefinition_id=sd.sizedefinition_id and sdd.language_id= ? ),'') description \n  from supplierproduct          sp,\n       supplier                 s,\n       productsizepersupproduct spp,\n       productsize              ps,\n       sizedefinition sd \n where s.supplier_id = sp.supplier_id\n   and spp.supplierproduct_id = sp.supplierproduct_id\n   and spp.sizedefinition_id = ps.sizedefinition_id\n   and spp.product_id = ps.product_id\n   and sd.sizedefinition_id = ps.sizedefinition_id\n   and sp.active = ?\n   and s.suppliertype = ?\n   and spp.product_id = ?\n   and s.supplier_id = ?\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Binds 'Y' for sp.active and 0 for s.suppliertype, in the order these conditions
			// appear in the SQL.
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 0);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, supplierID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				SizeDefinition sd = new SizeDefinition(rs.getLong(index++));
				sd.setCode(rs.getString(index++));
				DescriptionObject desc = new DescriptionObject();
				desc.setLanguage(getSession().getCurrentLanguage());
				desc.setDescription(rs.getString(index++));
				sd.addDescription(desc);
				result.add(sd);
			}
		} catch (Exception e) {
			// If the handler returns, the method still returns the list with whatever rows were
			// added before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(rs);
		}
		return result;

	}
	/**
	 * Binds all 18 insert placeholders in the column order of the constructor's INSERT. The
	 * product ID comes from the parent argument, not from the ProductSize object, and the size's
	 * own ID goes into sizedefinition_id.
	 */
	@Override
	protected long create(PreparedStatement stmt, long productID, ProductSize po, long sysUserID) throws SQLException {
		ProductSize productSize = po;
		// The timestamp is always taken from the current time, whatever value the object holds.
		java.sql.Timestamp sysDate = new java.sql.Timestamp(System.currentTimeMillis());
		int idx = 1;
		stmt.setLong(idx++, productID);
		stmt.setLong(idx++, productSize.getID());
		stmt.setShort(idx++, productSize.getSequenceNumber());
		stmt.setString(idx++, productSize.isSpecialSize() ? "Y" : "N");
		stmt.setLong(idx++, productSize.getPackingAmount());
		stmt.setDouble(idx++, productSize.getTheoreticalWeight());
		// A missing provision group, default stock room or billing group is written as SQL NULL,
		// not as 0.
		if (productSize.getProvisionGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else
			stmt.setLong(idx++, productSize.getProvisionGroup().getID());
		stmt.setString(idx++, productSize.getLegacyCode());
		stmt.setDouble(idx++, productSize.getSquareMeters());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, sysDate);
		if (productSize.getDefaultStockRoom() != null)
			stmt.setLong(idx++, productSize.getDefaultStockRoom().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setString(idx++, productSize.isFixedStockRoom() ? "Y" : "N");
		stmt.setString(idx++, productSize.isStandardLength() ? "Y" : "N");
		stmt.setLong(idx++, productSize.getMaxCartQty());
		stmt.setInt(idx++, productSize.getExecutedBy());
		stmt.setString(idx++, productSize.isActive() ? "Y" : "N");
		if (productSize.getMySizeBillingGroup() != null)
			stmt.setLong(idx++, productSize.getMySizeBillingGroup().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		// The returned key is the size definition ID already held by the object; no new key is
		// generated for this table.
		stmt.execute();

		return productSize.getID();
	}

	/**
	 * Deletes one row by product and size definition. If no row matched, it throws a SQLException
	 * whose vendor code is ExceptionHandlerServer.NO_DATA_FOUND, so callers can tell a missing row
	 * apart from other failures.
	 */
	protected void remove(PreparedStatement stmt, long productID, long sizeDefinitionID) throws SQLException {
		stmt.setLong(1, productID);
		stmt.setLong(2, sizeDefinitionID);
		int result = stmt.executeUpdate();
		if (result < 1)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

	}

	/**
	 * Binds the 16 SET values in the order of the constructor's UPDATE, then the product and size
	 * definition IDs for the WHERE clause. Key columns are never changed by this statement.
	 */
	@Override
	protected void store(PreparedStatement stmt, long productID, ProductSize po, long sysUserID) throws SQLException {

		java.sql.Timestamp sysDate = new java.sql.Timestamp(System.currentTimeMillis());
		ProductSize productSize = po;
		int idx = 1;
		stmt.setShort(idx++, productSize.getSequenceNumber());
		stmt.setString(idx++, productSize.isSpecialSize() ? "Y" : "N");
		stmt.setLong(idx++, productSize.getPackingAmount());
		stmt.setDouble(idx++, productSize.getTheoreticalWeight());

		if (productSize.getProvisionGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else
			stmt.setLong(idx++, productSize.getProvisionGroup().getID());
		stmt.setString(idx++, productSize.getLegacyCode());
		stmt.setDouble(idx++, productSize.getSquareMeters());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, sysDate);
		if (productSize.getDefaultStockRoom() != null)
			stmt.setLong(idx++, productSize.getDefaultStockRoom().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setString(idx++, productSize.isFixedStockRoom() ? "Y" : "N");
		stmt.setString(idx++, productSize.isStandardLength() ? "Y" : "N");
		stmt.setLong(idx++, productSize.getMaxCartQty());
		stmt.setInt(idx++, productSize.getExecutedBy());
		stmt.setString(idx++, productSize.isActive() ? "Y" : "N");
		if (productSize.getMySizeBillingGroup() != null)
			stmt.setLong(idx++, productSize.getMySizeBillingGroup().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);

		stmt.setLong(idx++, productID);
		stmt.setLong(idx++, productSize.getID());
		int rows = stmt.executeUpdate();
		// An update that matched no row is signalled with the NO_DATA_FOUND vendor code, the same
		// way as in remove.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Example: a size with code XL gives "Product Size XL".
		ProductSize productSize = (ProductSize) po;
		return new StringBuilder("Product Size ").append(productSize.getCode()).toString();
	}

	@Override
	protected long getParentID(PersistentObject po) {

		ProductSize productSize = (ProductSize) po;
		// The product is the parent of a size row; this needs getProduct() to be set.
		return productSize.getProduct().getID();
	}

	@Override
	public void load(ProductSize po) throws ServerArchipelException {

	}

	/**
	 * Returns every size row of the product, keyed by size definition ID. Stock room and billing
	 * group are set by ID only; provision group, legacy code, square meters and description are
	 * not read. Any exception is logged only and yields null.
	 */
	@Override
	public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Map<Long, ProductSize> sizeProductsizeMap = new HashMap<Long, ProductSize>();
		try {
			String sqlStatement = "select SIZEDEFINITION_ID, \n       SEQUENCENUMBER, \n       SPECIALSIZE, \n       PACKINGAMOUNT, \n       THEORETICALWEIGHT, \n       SYSTEMUSER_ID, \n       timestamp, \n       DEFAULTSTOCKROOM_ID, \n       FIXEDSTOCKROOM, \n       STANDARDLENGTH, \n       MAXCARTQTY, \n       ACTIVE, \n       SIZEBILLINGGROUP_ID \n  from PRODUCTSIZE \n  where PRODUCT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				// The size definition ID serves as both the map key and the ProductSize ID.
				long sizeDefinitionID = rs.getLong(idx++);
				ProductSize ps = new ProductSize(sizeDefinitionID);
				ps.setProduct(new Product(productID));

				ps.setSequenceNumber(rs.getShort(idx++));
				ps.setSpecialSize(rs.getString(idx++).equals("Y"));
				ps.setPackingAmount(rs.getLong(idx++));
				ps.setTheoreticalWeight(rs.getDouble(idx++));
				ps.setSystemUserID(rs.getLong(idx++));
				ps.setTimestamp(rs.getTimestamp(idx++));
				long stockRoomID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ps.setDefaultStockRoom(new StockRoom(stockRoomID));
				}
				ps.setFixedStockRoom("Y".equals(rs.getString(idx++)));
				ps.setStandardLength("Y".equals(rs.getString(idx++)));
				ps.setMaxCartQty(rs.getLong(idx++));
				ps.setActive("Y".equals(rs.getString(idx++)));
				long mySizeBillingGroup = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ps.setMySizeBillingGroup(new SizeBillingGroup(mySizeBillingGroup));
				}

				sizeProductsizeMap.put(sizeDefinitionID, ps);
			}
			return sizeProductsizeMap;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads one size row without joins: stock room and billing group are set by ID only, and code
	 * and description are left unset. It returns null both when the row does not exist and when an
	 * exception was logged.
	 */
	@Override
	public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sequencenumber, specialsize, packingamount, theoreticalweight," + "systemuser_id, timestamp, defaultstockroom_id, fixedstockroom, standardlength, " + " maxcartqty, "
					+ "active, sizebillinggroup_id " + "from PRODUCTSIZE " + "where PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			// ID and product come from the arguments, as the SELECT returns neither.
			ProductSize ps = new ProductSize(sizeDefinitionID);
			ps.setProduct(new Product(productID));

			int idx = 1;
			ps.setSequenceNumber(rs.getShort(idx++));
			ps.setSpecialSize(rs.getString(idx++).equals("Y"));
			ps.setPackingAmount(rs.getLong(idx++));
			ps.setTheoreticalWeight(rs.getDouble(idx++));
			ps.setSystemUserID(rs.getLong(idx++));
			ps.setTimestamp(rs.getTimestamp(idx++));
			long stockRoomID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				ps.setDefaultStockRoom(new StockRoom(stockRoomID));
			}
			ps.setFixedStockRoom("Y".equals(rs.getString(idx++)));
			ps.setStandardLength("Y".equals(rs.getString(idx++)));
			ps.setMaxCartQty(rs.getLong(idx++));
			ps.setActive("Y".equals(rs.getString(idx++)));
			long mySizeBillingGroup = rs.getLong(idx++);
			if (!rs.wasNull()) {
				ps.setMySizeBillingGroup(new SizeBillingGroup(mySizeBillingGroup));
			}
			return ps;

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same delete as the ID-based remove, with the size definition taken from the object's ID. The
	 * zero-row case also throws with the NO_DATA_FOUND vendor code.
	 */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, ProductSize po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		int result = stmt.executeUpdate();
		if (result < 1)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

	}

	/**
	 * Returns PACKINGAMOUNT of one size as an int. A missing row and a logged error both give 0,
	 * which looks the same as a stored 0.
	 */
	@Override
	public int getBundleSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int seqNo = 0;
		try {
			String sqlStatement = "select PACKINGAMOUNT from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return 0;

			return rs.getInt(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public int getMaxSequenceNumber(PersistentObject po) throws ServerArchipelException {
		ProductSize ps = (ProductSize) po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int seqNo = 0;
		try {
			String sqlStatement = "select max(SEQUENCENUMBER) from PRODUCTSIZE where PRODUCT_ID = " + ps.getProduct().getID();
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			// An aggregate query normally returns a row. If none comes back, the exception thrown
			// here is caught just below and passed to the handler.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			seqNo = rs.getInt(1);
			return seqNo;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return seqNo;
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		throw new UnsupportedOperationException("Method PDProductSize.getCollection not implemented yet");
	}

	@Override
	protected void actionsBeforeRemove(long parentID, ProductSize po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "delete PRODUCTSIZEPERSUPPRODUCT  where PRODUCT_ID = ? and  SIZEDEFINITION_ID = ? ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentID);
			stmt.setLong(2, po.getID());
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Reports whether the BDE module is active. Unlike hasAMTSORT and hasCENTRALSTOCK, a
	 * NullPointerException here is not logged; it simply yields false.
	 */
	protected boolean hasBDE() throws ServerArchipelException {
		try {
			return AppServer.getInstance().hasModule("BDE");
		} catch (NullPointerException npe) {
			return false;
		}
	}

	/**
	 * Runs after an insert and, through actionsAfterStore, after every update. It links the size's
	 * suppliers, stores its sort address when AMTSORT is active, and loads provision-group details
	 * when BDE is active.
	 */
	@Override
	protected void actionsAfterCreate(ProductSize po) throws ServerArchipelException {

		ProductSize productSize = po;
		// The supplier links are written only when the size carries a supplier list; a null list
		// leaves the existing links untouched.
		if (productSize.getAllSuppliers() != null) {

			if (productSize != null && productSize.getProduct() != null) {
				pdProductSizePerSupProduct.linkSuppliersToProductSize(productSize.getProduct().getID(), productSize.getID(), productSize.getAllSuppliers());
			}
		}
		// The sort address is stored on every call when AMTSORT is present.
		if (hasAMTSORT() && productSize != null && productSize.getProduct() != null)
			pdSortAddressProductSize.storeSortAddress(productSize.getID(), productSize.getProduct().getID(), productSize.getSortAddress());

		// load the provision group details
		if (hasBDE() && productSize.getProvisionGroup() != null) {
			genericLoadInfo(productSize.getProvisionGroup());

		}

	}

	@Override
	protected void actionsAfterStore(ProductSize po) throws ServerArchipelException {
		// Updates reuse the create hooks, so the supplier links and the sort address are written
		// again after every store.
		actionsAfterCreate(po);
	}

	/**
	 * Returns the theoretical weight of one size; a missing row or a logged error gives 0.
	 */
	@Override
	public double getWeightOfProductSize(long productID, long sizeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select theoreticalweight from productsize where product_id = ? and sizedefinition_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return 0;

			return rs.getDouble(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList getProductSizeForLegacyCode(String legacyCode) throws ServerArchipelException {
		// A null or blank code returns null without querying, while a code with no matches returns
		// an empty list.
		if (legacyCode == null || "".equalsIgnoreCase(legacyCode.trim()))
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();
		try {
			// One legacy code can match sizes of several products, so every match is returned.
			// Each result carries the product code and active flag, and the size definition's code
			// as the ProductSize code.
			String sqlStatement = " select ps.sizedefinition_id, ps.product_id, ps.sequencenumber, ps.specialsize, ps.theoreticalweight, ps.packingamount, ps.legacycode \n"
					+ "         , p.code, p.active, s.code \n"
					+ "  from productsize ps, product p, sizedefinition s where ps.legacycode = ? and ps.product_id = p.product_id and ps.sizedefinition_id = s.sizedefinition_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, legacyCode);

			rs = stmt.executeQuery();
			ProductSize ps = null;
			while (rs.next()) {
				idx = 1;
				ps = new ProductSize(rs.getLong(idx++));
				ps.setProduct(new Product(rs.getLong(idx++)));
				ps.setSequenceNumber(rs.getShort(idx++));
				// equalsIgnoreCase means a lowercase 'y' also counts as true, unlike the exact "Y"
				// checks elsewhere in this class.
				ps.setSpecialSize("Y".equalsIgnoreCase(rs.getString(idx++)));
				ps.setTheoreticalWeight(rs.getDouble(idx++));
				ps.setPackingAmount(rs.getLong(idx++));
				ps.setLegacyCode(rs.getString(idx++));
				ps.getProduct().setCode(rs.getString(idx++));
				ps.getProduct().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
				ps.setCode(rs.getString(idx++));
				all.add(ps);
			}
			return all;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			// On a logged error, the rows read so far are returned instead of null.
			return all;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when a row for the product and size definition exists. A logged error gives false, the
	 * same as an absent row.
	 */
	@Override
	public boolean existsProductSize(long productID, long sizeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsPS = false;
		try {
			String sqlStatement = "select product_id from productsize where product_id = ? and sizedefinition_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				existsPS = true;
			} else {
				existsPS = false;
			}
			return existsPS;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsPS;
	}

	@Override
	public SizeDefinition getFirstSize(long productID, long sizeStarID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SizeDefinition size = null;

		try {

			String sqlStatement = "  select ps.sizedefinition_id " + "    from productsize ps" + "   where ps.product_id = ? ";
			// I exclude size code *
			if (sizeStarID != -1) {
				sqlStatement += " and ps.sizedefinition_id <> ? ";
			}
			// Example: sizes with sequence 1 (ID 10, code '*') and 2 (ID 11). With sizeStarID 10
			// the result is ID 11; with -1 it is ID 10.
			sqlStatement += " order by ps.sequencenumber ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, productID);
			if (sizeStarID != -1) {
				stmt.setLong(idx++, sizeStarID);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {

				size = new SizeDefinition(rs.getLong(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return size;
	}

	/**
	 * Returns the sequence number of one size; a missing row or a logged error gives 0.
	 */
	@Override
	public short getSequenceOfProductSize(long productID, long sizeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select sequencenumber from productsize where product_id = ? and sizedefinition_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return 0;

			return rs.getShort(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reports whether the CENTRALSTOCK module is active. A NullPointerException during the lookup
	 * is logged and read as false.
	 */
	protected boolean hasCENTRALSTOCK() throws ServerArchipelException {
		try {
			return AppServer.getInstance().hasModule("CENTRALSTOCK");
		} catch (NullPointerException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}

	/**
	 * Reads the ALLOWALTERNATIVESIZES boolean setting. A NullPointerException is logged and read
	 * as false, which drops the alternative-size columns from loadAll.
	 */
	private boolean ssALLOWALTERNATIVESIZES() throws ServerArchipelException {
		try {
			return AppServer.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
		} catch (NullPointerException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return false;
		}
	}

	@Override
	public ArrayList<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, long webUserLanguageID, long sizeStarID, int webUserSizeSelection) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date today = ABSUtil.getTruncSysdate();
		ArrayList<ProductSize> sizes = null;
		try {

			// The first union branch covers the '*'-entry case. The second covers explicit entries
			// and applies only when no '*' entry exists, so the two branches cannot both return
			// rows. The outer DISTINCT and language sub-select then produce one row per size,
			// ordered by sequence number.
			String sqlStatement = "select distinct results.sizedefinition_id, \n" + "       results.sequencenumber, \n" + "       results.specialsize, \n" + "       results.STANDARDLENGTH, \n"
					+ "       results.code, \n" + "       (select DESCRIPTION \n" + "          from SIZEDEFINITION_DESC \n" + "         where SIZEDEFINITION_DESC.SIZEDEFINITION_ID = results.SIZEDEFINITION_ID \n"
					+ "           and LANGUAGE_ID = ?) \n" + " from ( \n" + " select ps.sizedefinition_id, \n" + "       ps.sequencenumber, \n" + "       ps.specialsize, \n" + "       ps.STANDARDLENGTH, \n"
					+ "       s.code, \n" + PDPOSequence.getCFsDescriptionSubSelect("PS.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(webUserLanguageID)) + " \n "
					+ "from productsize ps, sizedefinition s \n" + "where ps.product_id = ? \n" + "and s.sizedefinition_id = ps.sizedefinition_id \n" + "and s.sizedefinition_id <> ? \n"
					+ "and exists ( select 1 from productlistpercustomer plpc \n" + "             where plpc.product_id = ps.product_id \n" + "             and plpc.orderviaweb = 1 \n"
					+ "             and plpc.customer_id = ? \n" + "             and plpc.sizedefinition_id = ? \n" + "             and ? between plpc.dateactive and plpc.dateinactive) \n"
					+ (webUserSizeSelection == 1 ? "             AND (s.sizegroupingcode_id IS NULL OR (s.sizegroupingcode_id IS NOT NULL AND ps.standardlength = 'Y')) \n" : "")
					+ "union all \n" + "select ps.sizedefinition_id, \n" + "       ps.sequencenumber, \n" + "       ps.specialsize, \n" + "       ps.STANDARDLENGTH, \n" + "       s.code, \n"
					+ PDPOSequence.getCFsDescriptionSubSelect("PS.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(webUserLanguageID)) + " \n "
					+ "from productsize ps, productlistpercustomer plpc, sizedefinition s \n" + "where ps.product_id = ? \n" + "      and plpc.product_id = ps.product_id \n"
					+ "      and s.sizedefinition_id = ps.sizedefinition_id \n" + "      and plpc.sizedefinition_id = ps.sizedefinition_id \n" + "      and plpc.orderviaweb = 1 \n"
					+ "      and plpc.customer_id = ? \n" + "      and ? between plpc.dateactive and plpc.dateinactive \n"
					+ (webUserSizeSelection == 1 ? "             AND (s.sizegroupingcode_id IS NULL OR (s.sizegroupingcode_id IS NOT NULL AND ps.standardlength = 'Y')) \n" : "")
					+ "      and not exists ( select 1 from productlistpercustomer plpc \n" + "                   where plpc.product_id = ps.product_id \n"
					+ "                   and plpc.orderviaweb = 1 \n" + "                   and plpc.customer_id = ? \n" + "                   and plpc.sizedefinition_id = ? \n"
					+ "                   and ? between plpc.dateactive and plpc.dateinactive)" + " ) results \n" + " order by sequencenumber";

			// Twelve placeholders in text order: language; then product, '*' ID, customer, '*' ID,
			// date for the first branch; then product, customer, date, customer, '*' ID, date for
			// the second.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, webUserLanguageID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, today);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, today);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, sizeStarID);
			stmt.setDate(idx++, today);

			rs = stmt.executeQuery();

			// Descriptions are tagged with the web user's language, not the session language.
			Language language = new Language(webUserLanguageID);
			sizes = new ArrayList<ProductSize>();
			while (rs.next()) {
				idx = 1;

				ProductSize ps = new ProductSize();
				ps.setProduct(new Product(productID));
				ps.setID(rs.getLong(idx++));
				ps.setSequenceNumber(rs.getShort(idx++));
				ps.setSpecialSize("Y".equals(rs.getString(idx++)));
				ps.setStandardLength("Y".equals(rs.getString(idx++)));
				ps.setCode(rs.getString(idx++));
				ps.addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
				sizes.add(ps);
			}
			return sizes;
		} catch (Exception e) {
			// After the handler returns, the method returns sizes as it stands: null if the
			// failure came before the query, otherwise the rows read so far.
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return sizes;
	}

	@Override
	public ProductSize getStandardSizeForProductSize(long productID, long sizeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductSize size = null;
		try {
			// getProductSize returns null both for a missing row and for a logged error, and both
			// cases end here with null.
			ProductSize ps = getProductSize(productID, sizeID);
			if (ps == null) {
				return size;
			}
			if (ps.isStandardLength()) {
				ps.setProduct(new Product(productID));
				ps.setID(sizeID);
				return ps;
			} else {
				String sqlStatementSizeGroup = "SELECT SG.SIZEGROUPINGCODE_ID FROM SIZEDEFINITION SZ JOIN SIZEGROUPINGCODE SG ON SZ.SIZEGROUPINGCODE_ID = SG.SIZEGROUPINGCODE_ID WHERE SZ.SIZEDEFINITION_ID = ? ";
				// Example: if the given size has sequence 3 and the group's standard-length sizes
				// have sequences 2, 5 and 7, the descending order makes 7 the first row. Sequence
				// 2 is excluded by the > condition.
				String sqlStatementStandardSize = "SELECT PS.SIZEDEFINITION_ID FROM PRODUCTSIZE PS JOIN SIZEDEFINITION SD ON PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID WHERE SD.SIZEGROUPINGCODE_ID = ? AND PS.PRODUCT_ID = ? AND PS.STANDARDLENGTH ='Y' AND PS.SEQUENCENUMBER > ? ORDER BY SEQUENCENUMBER DESC ";
				stmt = con.prepareStatement(sqlStatementSizeGroup);
				stmt.setLong(1, sizeID);
				rs = stmt.executeQuery();
				long sizeGroupID = -1;
				if (rs.next()) {
					sizeGroupID = rs.getLong(1);
					// The first result set and statement are closed before the variables are
					// reused, because the finally block only closes the second pair.
					rs.close();
					stmt.close();

					stmt = con.prepareStatement(sqlStatementStandardSize);
					stmt.setLong(1, sizeGroupID);
					stmt.setLong(2, productID);
					stmt.setShort(3, ps.getSequenceNumber());

					rs = stmt.executeQuery();
					if (rs.next()) {
						size = new ProductSize(rs.getLong(1));
						size.setProduct(new Product(productID));
					}
				}

			}

			return size;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}
		return size;
	}

	@Override
	public ArrayList<ProductSize> getProductSizeFromCPL(long customerID, long productID, long distribPointID, long departmentID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = new StringBuilder("select distinct SZ.SIZEDEFINITION_ID, SZ.CODE, ").append(getCFsDescriptionSubSelect("SZ.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(" ")
					.append("      from  STANDARDDELIVERYLINE SDL \n")
					.append("             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n")
					.append("             STANDARDDELIVERY SD, \n").append("             standarddeliveryamount sda, \n")
					.append("             DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n")
					.append("             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D  \n").append("      where \n")
					.append("            SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n").append("            DIP.ACTIVE = 'Y' AND  \n")
					.append("            DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n").append("            DEP.ACTIVE = 'Y' AND       \n")
					.append("            DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n")
					.append("            SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n")
					.append("            PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND      \n").append("            DIP.DISTRIBUTIONPOINT_ID = ? and \n")
					.append("            DEP.DEPARTMENT_ID = ? and \n").append("            P.PRODUCT_ID = ? and \n").append("            P.TYPEOFMERCHANDISE <> 5 AND \n")
					.append("            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND \n").append("            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n")
					.append("            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n").append("            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n")
					.append("            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n").append("            sda.day_id = D.DAY_ID \n")
					.append("            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n").append("            SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n")
					.append("            SZ.SIZEDEFINITION_ID, SZ.CODE,  \n").append("            FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n")
					.toString();

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The description sub-select precedes all WHERE placeholders, so the language ID is
			// bound first.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, distribPointID);
			stmt.setLong(idx++, departmentID);
			stmt.setLong(idx++, productID);
			stmt.setDate(idx++, deliveryDate);
			stmt.setDate(idx++, deliveryDate);

			rs = stmt.executeQuery();
			// The fetch size only sets the list's initial capacity; the list still grows with the
			// rows read.
			ArrayList<ProductSize> list = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {

				ProductSize size = new ProductSize(rs.getLong(1));
				size.setCode(rs.getString(2));
				String description = rs.getString(3);
				// When the sub-select finds no description, DescriptionObjectPDHelper is asked for
				// one with the session's language and locale.
				if (description == null) {
					description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", size.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				}
				size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), description));
				list.add(size);
			}
			return list;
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
		return null;
	}

	@Override
	public ArrayList<ProductSize> getAllProductSizes(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductSize> list = null;
		String sqlStatement = null;
		try {

			sqlStatement = "select ps.sizedefinition_id, p.product_id,  ps.packingamount, p.code, sd.sizedefinition_id, sd.code, ps.sequencenumber\n" + "  from productsize ps, product p, sizedefinition sd\n"
					+ " where ps.product_id = p.product_id\n" + "   and ps.sizedefinition_id = sd.sizedefinition_id\n"
					+ "   and ps.sizedefinition_id <> (select sd.sizedefinition_id from sizedefinition sd where sd.code = '*') \n" + "   and ps.product_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			list = new ArrayList<ProductSize>(rs.getFetchSize());

			while (rs.next()) {
				int index = 1;
				ProductSize ps = new ProductSize(rs.getLong(index++));
				Product p = new Product(rs.getLong(index++));

				ps.setPackingAmount(rs.getLong(index++));

				p.setCode(rs.getString(index++));
				ps.setProduct(p);
				// The second size definition ID column is the same value as the first because of
				// the join; it is only used to carry the code, which is copied onto the
				// ProductSize.
				SizeDefinition sd = new SizeDefinition(rs.getLong(index++));

				sd.setCode(rs.getString(index++));
				ps.setCode(sd.getCode());

				// The sequence number is the seventh and last column, so the index is not
				// advanced.
				ps.setSequenceNumber(rs.getShort(index));
				list.add(ps);
			}
			return list;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@Override
	public ArrayList getProductSizeForSizeDefinition(long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = null;
		String sqlStatement = null;
		try {

			sqlStatement = "select p.code, sd.code, ps.sequencenumber\n" + "  from productsize ps, product p, sizedefinition sd\n" + " where ps.product_id = p.product_id\n"
					+ "   and ps.sizedefinition_id = sd.sizedefinition_id\n" + "   and ps.product_id = ?\n" + "   and ps.sizedefinition_id = ?\n"
					+ "   and ps.sizedefinition_id <> (select sd.sizedefinition_id from sizedefinition sd where sd.code = '*')";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			rs = stmt.executeQuery();

			list = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				int index = 1;

				// all the values are to store in this list and after to return it

				// ProductCode
				String productCode = rs.getString(index++);
				list.add(productCode);
				// sizeDef Code
				String sizeDefCode = rs.getString(index++);
				list.add(sizeDefCode);
				// Sequence Number
				short seqNumber = rs.getShort(index);
				list.add(Short.valueOf(seqNumber));
			}
			return list;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@Override
	public short getSequenceNumberForProductSize(String prodCode, String sizeDefinitionCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		short seqNumber = -1;
		String sqlStatement = null;
		try {

			sqlStatement = "select ps.sequencenumber\n" + "  from productsize ps\n" + " where ps.product_id = (select p.product_id from product p where p.code = ?)\n"
					+ "   and ps.sizedefinition_id = (select sd.sizedefinition_id from sizedefinition sd where sd.code = ?)\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, prodCode);
			stmt.setString(2, sizeDefinitionCode);

			rs = stmt.executeQuery();
			if (rs.next()) {
				seqNumber = rs.getShort(1);
			}
			return seqNumber;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return seqNumber;
	}

	@Override
	public int getSequenceNumberForProductSizeWC(String prodCode, String sizeDefinitionCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int seqNumber = 99999;
		String sqlStatement = null;
		try {

			sqlStatement = "select spst.sequencenumber from sizespersizetype spst where spst.sizetype_id = (select p.sizetype_id from product p where p.code = ?)"
					+ "   and spst.sizedefinition_id = (select s.sizedefinition_id from sizedefinition s where s.code = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, prodCode);
			stmt.setString(2, sizeDefinitionCode);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// The column is read as a short and widened to the int return type.
				seqNumber = rs.getShort(1);
			}
			return seqNumber;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return seqNumber;
	}

	@Override
	public List<ProductSizeDTO> getAllProductSizesForRA(List<Long> customerIDList, List<Long> rsContractsProdIds, List<Long> rsContractProdSizeDef) throws ServerArchipelException {
		if ((customerIDList == null) || customerIDList.isEmpty())
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductSizeDTO> list = null;
		String sqlStatement = null;
		// The '*' size ID is looked up by code, so that its presence in the contract size list can
		// be detected.
		long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
		try {

			// If the contract size list contains the '*' ID, the size condition is left out and
			// every active size of the contract products is added. Otherwise only the listed sizes
			// are added. The ID lists are written into the SQL text through
			// ABSUtil.prepareConditionsForSqlInSplitted, which is given each list and its size.
			sqlStatement = new StringBuilder(" select ps.product_id, \n       ps.sizedefinition_id, \n       ps.sequencenumber\n  from productsize ps\n").append(" where ps.active = 'Y'    ")
					.append("and ps.product_id in\n").append("       (select p.product_id\n").append("          from product p\n").append("         where p.typeofmerchandise <= 3\n")
					.append("           and p.product_id in\n").append("               (select pl.product_id\n").append("                  from productlistpercustomer pl\n")
					.append("                 where ").append(ABSUtil.prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size()))
					.append(")) ")
					.append((rsContractProdSizeDef != null) && (rsContractProdSizeDef.size() > 0) ? new StringBuilder(" union \n")
							.append(" select ps.product_id,\r\n" + "        ps.sizedefinition_id,\r\n" + "        ps.sequencenumber\r\n" + "   from productsize ps\r\n" + "  where ps.active = 'Y'\r\n")
							.append((rsContractProdSizeDef.contains(sizestar_id) ? "" : new StringBuilder("    and  ").append(ABSUtil.prepareConditionsForSqlInSplitted("PS.SIZEDEFINITION_ID",
									rsContractProdSizeDef, rsContractProdSizeDef.size())).toString())).append("    and ").append(ABSUtil.prepareConditionsForSqlInSplitted("PS.PRODUCT_ID",
											rsContractsProdIds, rsContractsProdIds.size()))
							.toString()
							: "")
					.toString();

			// The statement has no placeholders, so nothing is bound before executing.
			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			list = new ArrayList<ProductSizeDTO>(rs.getFetchSize());

			while (rs.next()) {
				ProductSizeDTO psDTO = new ProductSizeDTO();
				psDTO.setProduct_id(rs.getLong(1));
				psDTO.setSize_id(rs.getLong(2));
				psDTO.setSizeSequence(rs.getInt(3));
				list.add(psDTO);
			}
			return list;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}

	@Override
	public ArrayList<ProductSize> getAllSizesForProduct(long customerID, long productID, long languageID, Date date) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductSize> list = null;
		String sqlStatement = null;

		int idx = 1;

		try {

			// Passing "?" as the language makes the description sub-select take a placeholder,
			// which is why languageID is bound first.
			sqlStatement = new StringBuilder("select distinct ps.sizedefinition_id, sd.code, ").append(getCFsDescriptionSubSelect("sd.sizedefinition_id", "sizedefinition", String.valueOf("?")))
					.append(", ps.product_id ").append("  from productsize ps, sizedefinition sd ").append(" where ps.sizedefinition_id = sd.sizedefinition_id ").append(" and ps.product_id = ? ")
					.append(" and ps.sizedefinition_id != (select s.sizedefinition_id ").append(" from sizedefinition s ").append(" where s.code = '*') ").append("  and exists (select 1 ")
					.append(" from productlistpercustomer plpc ").append("\t\t\twhere plpc.dateactive <= ? ").append("  and plpc.dateinactive >= ? ")
					.append("  and plpc.customer_id = ? ").append("  and plpc.product_id = ? ").append("  and (plpc.sizedefinition_id = ps.sizedefinition_id ")
					.append("   or plpc.sizedefinition_id = (select s.sizedefinition_id ").append(" from sizedefinition s ").append(" where s.code = '*')))").toString();

			stmt = con.prepareStatement(sqlStatement);

			// Placeholder order: language, product, date twice, customer, product again for the
			// product-list sub-select.
			stmt.setLong(idx++, languageID);

			stmt.setLong(idx++, productID);

			stmt.setDate(idx++, date);

			stmt.setDate(idx++, date);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);

			rs = stmt.executeQuery();

			list = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				ProductSize pd = new ProductSize(rs.getLong(idx++));
				pd.setCode(rs.getString(idx++));

				ArrayList<DescriptionObject> descrProd = new ArrayList<DescriptionObject>(1);
				DescriptionObject descObjProd = new DescriptionObject();
				descObjProd.setLanguage(new Language(languageID));
				descObjProd.setDescription(rs.getString(idx++));
				descrProd.add(descObjProd);
				pd.setAllDescriptions(descrProd);
				// idx - 1 re-reads the description column, so the same text is stored both in the
				// description list and as the plain description.
				pd.setDescription(rs.getString(idx - 1));
				pd.setProduct(new Product(rs.getLong(idx++)));
				list.add(pd);
			}

			return list;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SizeDefinition> result = new ArrayList<SizeDefinition>();
		String sqlStatement = " SELECT DISTINCT PS.SIZEDEFINITION_ID, \n" + "       SD.CODE, \n" + "       COALESCE((SELECT SDD.DESCRIPTION \n" + "                   FROM SIZEDEFINITION_DESC SDD \n"
				+ "                  WHERE SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n" + "                    AND SDD.LANGUAGE_ID = ?), \n" + "                '') DESCRIPTION \n"
				+ "  FROM PRODUCTSIZE              PS, \n" + "       SIZEDEFINITION           SD, \n" + "       PRODSIZEAGGSUPPLPRODSIZE PSAS, \n"
				+ "       AGGSUPPLIERPRODUCTSIZE   ASPS, \n" + "       AGGSUPPLIERPRODUCT       ASPR \n" + " WHERE PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n"
				+ "   AND PSAS.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID \n" + "   AND PSAS.PRODUCT_ID = PS.PRODUCT_ID \n"
				+ "   AND PSAS.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID \n"
				+ "   AND ASPS.AGGSUPPLIERPRODUCT_ID = ASPR.AGGSUPPLIERPRODUCT_ID \n" + "   AND ASPR.SUPPLIER_ID = ? \n"
				+ "   AND ASPR.DATEACTIVE <= ? \n" + "   AND ASPR.DATEINACTIVE > ? \n" + "   AND PS.PRODUCT_ID = ? ";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			stmt.setLong(index++, supplierID);
			// The same current date is bound for both ends of the validity window.
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(index++, productID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				SizeDefinition sd = new SizeDefinition(rs.getLong(index++));

				sd.setCode(rs.getString(index++));

				DescriptionObject desc = new DescriptionObject();
				desc.setLanguage(getSession().getCurrentLanguage());
				desc.setDescription(rs.getString(index++));
				sd.addDescription(desc);
				result.add(sd);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(rs);
		}
		return result;

	}

	@Override
	public long getSizeBillingGroup(long productID, long sizedefinitionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long sizeBillingGroupID = -1;
		try {
			String sqlStatement = "select PS.SIZEBILLINGGROUP_ID \n" + "  from PRODUCTSIZE PS, SIZEDEFINITION SD \n" + " where PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n"
					+ "   and PS.PRODUCT_ID = ? \n" + "   and (SD.SIZEDEFINITION_ID = ? or SD.CODE = '*') \n" + " order by SD.CODE desc \n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizedefinitionID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				sizeBillingGroupID = rs.getLong(1);
				// A NULL billing group on the first row gives -1. The second row is never read,
				// even if it has a group.
				if (rs.wasNull())
					sizeBillingGroupID = -1;
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sizeBillingGroupID;
	}

	@Override
	public SizeBillingGroup loadSizeBillingGroupForProductSize(long productID, long sizedefinitionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SizeBillingGroup sbg = null;

		try {
			String sqlStatement = "select PS.SIZEBILLINGGROUP_ID, SBG.CODE, SBG.DESCRIPTION \r\n" + "  from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG " + " where PS.PRODUCT_ID = ? \r\n"
					+ "   and PS.SIZEDEFINITION_ID = ? \t" + "  and SBG.SIZEBILLINGGROUP_ID = PS.SIZEBILLINGGROUP_ID ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizedefinitionID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				idx = 1;
				sbg = new SizeBillingGroup(rs.getLong(idx++));
				sbg.setCode(rs.getString(idx++));
				sbg.setDescription(rs.getString(idx++));
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sbg;
	}

	@Override
	public void updateSizeBillingGroupOfProductSize(SizeDefinition sizeDef) throws ServerArchipelException {
		if (sizeDef.getSizeBillingGroup() == null)
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			// Affects that size definition's rows across all products, but only rows with no
			// billing group yet; groups already set are kept.
			sqlStatement = " update PRODUCTSIZE PS        set PS.SIZEBILLINGGROUP_ID = ?   where PS.SIZEDEFINITION_ID = ?      and PS.SIZEBILLINGGROUP_ID is null ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizeDef.getSizeBillingGroup().getID());
			stmt.setLong(2, sizeDef.getID());

			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	@Override
	public void setAllProductSizesToInactive(long product_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = " update PRODUCTSIZE PS \r\n" + "   set PS.ACTIVE = 'N', \r\n" + "       SYSTEMUSER_ID = ?, \r\n\t\t   TIMESTAMP = ?"
					+ "  where PS.SIZEDEFINITION_ID <> \r\n" + "       (select SD.SIZEDEFINITION_ID from SIZEDEFINITION SD where SD.CODE = '*') \r\n" + "   and PS.PRODUCT_ID = ? \r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, product_id);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isActiveProductSizeDefined(long productID, long sizeDefinitionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean active = false;
		try {
			String sqlStatement = "select P.ACTIVE from PRODUCTSIZE P\n" + "where P.PRODUCT_ID = ? and\n" + "P.SIZEDEFINITION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				active = "Y".equals(rs.getString(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return active;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return active;
	}

}
