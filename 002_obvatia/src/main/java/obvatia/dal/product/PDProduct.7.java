package obvatia.dal.product;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

/**
 * Repository for products. The search below builds one SQL statement from many optional filters
 * and then binds its parameters in a second pass, so each placeholder written into the text must
 * be matched by one bind in the same relative order.
 */
@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements
		IPDProduct {

	/*
	 * Searches the products matching the selection criteria and the filters read from it.
	 * When a searched product code gives no result, a WarningException lists the reasons
	 * why the existing product was excluded.
	 */
	@Override
	public ArrayList getCollectionForSearchField(CallbackObject pl, SelectionCriteria sc, long processedBUID, long customerID, long invoicedBUID, long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize,
			ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException {
		// The progress proxy exists only when a callback is given. Every later progress call is
		// guarded by this null check.
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null)
			proxyPL = new ProxyCallbackProgressListener(pl);
		Connection con = Transaction.getConnection();
		StringBuilder result;
		PreparedStatement stmt = null, stmt1 = null, stmt2 = null;
		ResultSet rs = null, rs1 = null, rs2 = null;
		ArrayList al = null;
		// This instance is replaced for every row read and is not itself added to the result.
		Product product = new Product();
		boolean oneRecordFound = false;
		Date today = new Date(System.currentTimeMillis());
		// The language id is embedded as text in every description sub-select, so all descriptions
		// come back in the session's current language.
		long languageID = getSession().getCurrentLanguage().getID();

		if (proxyPL != null) {
			proxyPL.setNoOfUnitsBar(100);
			proxyPL.startProcess();
			proxyPL.setMessage("");
		}

		// Each filter starts at a sentinel value (-1, false or null) that means "not requested".
		// The blocks below keep the sentinel when the selection criteria carry no value for that
		// key.
		long filterForProductSupplierID = -1;
		boolean searchForActiveOnStockProduct = false;
		Date filterForCustomerDateActive = null;
		Date filterForCustomerDateInactive = null;
		boolean searchForRecordPassiveStock = false;
		int filterForPackType = -1;
		boolean filterForORSCleanRoom = false;
		int filterForSterileOnORPacks = -1;
		boolean filterForMultiPlantSettings = false;
		boolean searchWithoutProductGroups = false;
		long filterForPLPCustomerID = -1;
		long filterForPriceListPerCustomer_CustomerID = -1;
		boolean filterForUniqueBundle = false;
		String productGroups = null;
		long excludeConversionOfCustomerID =-1;
		long filterForProductPrefferedSupplierID = -1;
		long SDISupplierID = -1;
		long stockroomID = -1;
		boolean filterInternalProcessingCurrentBU = false;
		long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
		long filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = -1;
		long filterForInternalBusinessUnitId = -1;
		long filterForProcessingBusinessUnitId = -1;
		boolean filterForProdSizeAggSupplProdSize = false;
		long filterForBusinessUnitSpecialScan = -1;
		boolean excludeBusinessUnitSpecialScans = false;
		long filterForSupplierForAggSupplierProduct = -1;
		long filterForSupplierProductForAggSupplierProduct = -1;
		long filterForContractProduct = -1L;
		long filterForSalesOnly = -1L;
		long filterForActiveContractsProductsForCustomerID = -1L;
		long filterForActiveBrandedContractsProductsForCustomerID = -1L;
		
		try {
			Object filter = null;

			// calculateFilterValue returns null when the key is absent. The casts then assume the
			// stored type, Long for ids, so a value of another type fails with ClassCastException
			// and ends in the generic handler.
			filter = calculateFilterValue(sc, "filterForProductSupplierID");
			filterForProductSupplierID = filter != null ? ((Long) filter)
					.longValue() : filterForProductSupplierID;

			filter = calculateFilterValue(sc, "searchForActiveOnStockProduct");
			// String filters are on only for exactly "Y". Any other value, including "y", counts
			// as off.
			searchForActiveOnStockProduct = filter != null ? "Y".equals(filter)
					: searchForActiveOnStockProduct;

			filter = calculateFilterValue(sc, "dateactive");
			filterForCustomerDateActive = filter != null ? (Date) filter
					: filterForCustomerDateActive;

			filter = calculateFilterValue(sc, "dateinactive");
			filterForCustomerDateInactive = filter != null ? (Date) filter
					: filterForCustomerDateInactive;

			filter = calculateFilterValue(sc, "filterForPLPCustomerID");
			filterForPLPCustomerID = filter != null ? ((Long) filter)
					.longValue() : filterForPLPCustomerID;

			filter = calculateFilterValue(sc, "uniquebundle");
			filterForUniqueBundle = filter != null ? "Y".equals(filter)
					: filterForUniqueBundle;

			filter = calculateFilterValue(sc, "filterForPriceListPerCustomer");
			filterForPriceListPerCustomer_CustomerID = filter != null ? ((Long) filter)
					.longValue()
					: filterForPriceListPerCustomer_CustomerID;

			filter = calculateFilterValue(sc, "searchForRecordPassiveStock");
			searchForRecordPassiveStock = filter != null ? "Y".equals(filter)
					: searchForRecordPassiveStock;
			
			filter = calculateFilterValue(sc, "filterForPackType");
			filterForPackType = filter != null ? ((Integer) filter)
					.intValue() : filterForPackType;
					
			filter = calculateFilterValue(sc, "filterForORSCleanRoom");
			filterForORSCleanRoom = filter != null ? ((Boolean) filter)
					.booleanValue() : filterForORSCleanRoom;

			filter = calculateFilterValue(sc, "filterForSterileOnORPacks");
			filterForSterileOnORPacks = filter != null ? ((Integer) filter)
					.intValue() : filterForSterileOnORPacks;

			filter = calculateFilterValue(sc, "filterForMultiPlantSettings");
			filterForMultiPlantSettings = filter != null ? "Y".equals(filter)
					: filterForMultiPlantSettings;

			filter = calculateFilterValue(sc, "excludeConversionOfCustomerID");
			excludeConversionOfCustomerID = filter != null ? ((Long) filter)
					.longValue() : excludeConversionOfCustomerID;
					
			filter = calculateFilterValue(sc, "filterForProductGroupMultiple");
			productGroups = filter != null ? (String) filter : productGroups;

			filter = calculateFilterValue(sc, "filterForProductPrefferedSupplierID");
			filterForProductPrefferedSupplierID = filter != null ? ((Long) filter)
					.longValue() : filterForProductPrefferedSupplierID;
			
			// This filter is used only when the list has exactly two entries, supplier id first
			// and stockroom id second. Any other size leaves both ids at -1 and the stock
			// definition filter off.
			filter = calculateFilterValue(sc, "filterForStockDefinitionPerItemSupplierID");
	        ArrayList filterForStockDefinitionPerItemSupplierID = filter != null ? (ArrayList)filter : null;
	        if ((filterForStockDefinitionPerItemSupplierID!=null) && (filterForStockDefinitionPerItemSupplierID.size() == 2)) {
	        	SDISupplierID = (Long)filterForStockDefinitionPerItemSupplierID.get(0);
	        	stockroomID = (Long)filterForStockDefinitionPerItemSupplierID.get(1);
	        }
			
			filter = calculateFilterValue(sc, "searchWithoutProductGroups");
			searchWithoutProductGroups = filter != null ? "Y".equals(filter)
					: searchWithoutProductGroups;
					
			filter = calculateFilterValue(sc,"filterInternalProcessingCurrentBU");
			filterInternalProcessingCurrentBU = filter != null ? "Y".equals(filter)
					: filterInternalProcessingCurrentBU;

			filter = calculateFilterValue(sc,
					"BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern");
			filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = filter != null ? ((Long) filter)
					.longValue()
					: filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId;

			filter = calculateFilterValue(sc,
					"BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv");
			filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = filter != null ? ((Long) filter)
					.longValue()
					: filterForDefaultOrProcessingOrInvoiceingBusinessUnitId;

			filter = calculateFilterValue(sc, "filterForInternalBusinessUnitId");
			filterForInternalBusinessUnitId = filter != null ? ((Long) filter)
					.longValue() : filterForInternalBusinessUnitId;

			filter = calculateFilterValue(sc,
					"filterForProcessingBusinessUnitId");
			filterForProcessingBusinessUnitId = filter != null ? ((Long) filter)
					.longValue() : filterForProcessingBusinessUnitId;
					
			filter = calculateFilterValue(sc, "filterForProdSizeAggSupplProdSize");
			filterForProdSizeAggSupplProdSize = filter != null ? ((Boolean) filter)
					.booleanValue() : filterForProdSizeAggSupplProdSize;
					
			filter = calculateFilterValue(sc, "filterForSupplierForAggSupplierProduct");
			filterForSupplierForAggSupplierProduct = filter != null ? ((Long) filter)
					.longValue() : filterForSupplierForAggSupplierProduct;

			filter = calculateFilterValue(sc, "filterForSupplierProductForAggSupplierProduct");
			filterForSupplierProductForAggSupplierProduct = filter != null ? ((Long) filter)
					.longValue() : filterForSupplierProductForAggSupplierProduct;
					
			filter = calculateFilterValue(sc, "filterForBusinessUnitSpecialScan");
			filterForBusinessUnitSpecialScan = filter != null ? ((Long) filter)
					.longValue() : filterForBusinessUnitSpecialScan;
			
			filter = calculateFilterValue(sc, "excludeBusinessUnitSpecialScans");
			excludeBusinessUnitSpecialScans = filter != null ? ((Boolean) filter)
					.booleanValue() : excludeBusinessUnitSpecialScans;
			
			filter = calculateFilterValue(sc, "filterForContractProduct");
			filterForContractProduct = filter != null ? ((Long) filter)
					.longValue() : filterForContractProduct;
					
			filter = calculateFilterValue(sc, "filterForSalesOnly");
			filterForSalesOnly = filter != null ? ((Long) filter)
					.longValue() : filterForSalesOnly;

			filter = calculateFilterValue(sc, "filterForActiveContractsProductsForCustomerID");
			filterForActiveContractsProductsForCustomerID = filter != null ? ((Long) filter)
					.longValue() : filterForActiveContractsProductsForCustomerID;

			filter = calculateFilterValue(sc, "filterForActiveBrandedContractProductsForCustomerID");
			filterForActiveBrandedContractsProductsForCustomerID = filter != null ? ((Long) filter)
					.longValue() : filterForActiveBrandedContractsProductsForCustomerID;

			// Both status ids are resolved before the SQL is built. They are bound by id in the
			// active-contract filters further down.
			long statusIDContractApproved = AppServer.getInstance().getStatusID("CO", "20", getSession().getLocale());
			long statusIDContractExtended = AppServer.getInstance().getStatusID("CO", "30", getSession().getLocale());
			
			// The column order here is the read order used by setProductFields. It must also line
			// up one-to-one with the PRODUCT_LINK branch of the UNION ALL. Adding or moving a
			// column means changing both places.
			String sqlColumns = " select distinct "

					+ "PRODUCT.PRODUCT_ID, PRODUCT.PACKTYPE, PRODUCT.CODE,  PRODUCT.TYPEOFMERCHANDISE, "
					+ getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR",
							String.valueOf(languageID))
					+ ", "
					+ getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC",
							String.valueOf(languageID))
					+ ", "
					+ " PRODUCT.MODEL, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
							"PRODUCT", String.valueOf(languageID))
					+ ", "
					+ PersistenceDelegate.getCFsLongDescriptionSubSelect(
							"PRODUCT.PRODUCT_ID", "PRODUCT", String
									.valueOf(languageID))
					+ ", "
					+ " PRODUCT.SIZETYPE_ID, "
					+ "(SELECT SIZETYPE.CODE FROM SIZETYPE WHERE SIZETYPE.SIZETYPE_ID = PRODUCT.SIZETYPE_ID), "
					+ getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID",
							"SIZETYPE", String.valueOf(languageID))
					+ ", "
					+ " PRODUCT.SOILCOUNTMETHOD, PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE, "
					+ " PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, PRODUCT.SQUAREMETERS "
					+ ", UPPER(PRODUCT.CODE) codex ";

			// The sort key column depends on orderByCondition: 2 adds longdescr, 0 adds DESCR,
			// anything else adds an empty DESCR. The alias must exist because the ORDER BY below
			// refers to it, and the column count stays the same in all three cases.
			if (orderByCondition == 2)
				sqlColumns += ", UPPER("+PersistenceDelegate
						.getCFsLongDescriptionSubSelect("PRODUCT.PRODUCT_ID",
								"PRODUCT", String.valueOf(languageID))
						+" ) longdescr ";
			else if (orderByCondition == 0)
				sqlColumns += ", UPPER(" + getCFsDescriptionSubSelect(
						"PRODUCT.PRODUCT_ID", "PRODUCT",
						String.valueOf(languageID))+") DESCR ";
			else 
				sqlColumns += ", '' as DESCR ";

			sqlColumns += ", PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID " +
						 ", PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID, PRODUCT.ACTIVE, POP.STERILE, PRODUCT.LOTNUMBERREQUIRED " +
						 ", PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED, PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID " +
						 ", PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM,  UPPER("+PersistenceDelegate
				.getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID","PRODUCTGROUP", String.valueOf(languageID))+" ) pgdesc, " +

						 " A.ACTIVITY_ID, A.CODE, " +
						 " UPPER("+PersistenceDelegate
				.getCFsDescriptionSubSelect("A.ACTIVITY_ID","ACTIVITY", String.valueOf(languageID))+" ) actdesc, " +

						 " PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME, " +
						 " PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.SALESONLY ";
			// This column holds the first matching processing, internal and invoicing business
			// unit ids joined with '*'. Priority 1 is a match on the processing unit, then the
			// internal unit, then the invoicing unit. Its six placeholders sit in the select list,
			// so they are bound first, before any WHERE parameter.
			if( filterInternalProcessingCurrentBU || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) )
				sqlColumns += ", (SELECT BUID.PROCESSBUSINESSUNIT_ID || '*' || BUID.INTERNALPROCESSINGBU_ID || '*' || BUID.INVOICEBUSINESSUNIT_ID" +
							  " FROM (SELECT 1 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID, PG.PRODUCTGROUP_ID" +
									"   FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
									" WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
									"    AND CA.CUSTOMER_ID = ?" +
									"    AND CA.PROCESSBUSINESSUNIT_ID = ?" +
									"    UNION" +
									" SELECT 2 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID, PG.PRODUCTGROUP_ID" +
									"   FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
									"   WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
									"       AND CA.CUSTOMER_ID = ?" +
									"       AND CA.INTERNALPROCESSINGBU_ID = ?" +
									"   UNION" +
									" SELECT 3 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID, PG.PRODUCTGROUP_ID" +
									"   FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
									"   WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID" +
									"       AND CA.CUSTOMER_ID = ?" +
									"       AND CA.INVOICEBUSINESSUNIT_ID = ?" +
									"    ORDER BY PRIORITY) BUID" +
									"   WHERE BUID.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID AND ROWNUM = 1 ) ";
				
			// Outer joins keep products that have no OR-pack row, group, activity or default
			// stockroom. Those columns then read as null.
			String sqlTables =
						 " from PRODUCT " +
						 "left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
						 " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +

						 " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID " +
						 " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID";
			
			// STOCKDEFINITIONPERITEM is added as a plain cross join. The matching join condition
			// is added to the WHERE clause only under the same supplier and stockroom condition
			// further down.
			if (SDISupplierID > 0 && stockroomID > 0)
							sqlTables += ", STOCKDEFINITIONPERITEM";
			
			String whereClause = getSQLWhere(sc);
			// "0=0" lets every later condition be appended with a leading "and", whether or not
			// any criteria exist.
			String sqlWhere = " WHERE 0=0 ";
			if (whereClause != null)
				sqlWhere += " and " + whereClause;
				
			// Pack type filter codes map to PACKTYPE values: 1 keeps only 0, 2 keeps 0 or 2, 3
			// keeps only 2, and 5 excludes 2. Any other code adds no condition.
			if(filterForPackType == 1)
				sqlWhere +=" and PRODUCT.PACKTYPE = 0 ";
			else if(filterForPackType == 2)
				sqlWhere +=" and (PRODUCT.PACKTYPE = 0 or PRODUCT.PACKTYPE = 2) ";
			else if(filterForPackType == 3)
				sqlWhere +=" and PRODUCT.PACKTYPE = 2 ";
			else if(filterForPackType == 5)
				sqlWhere +=" and PRODUCT.PACKTYPE <> 2 ";
			
			if(filterForORSCleanRoom)
				sqlWhere +=" and PRODUCT.PACKTYPE = 3 ";	
			
			// Code 1 keeps ORPACKCONTENTSALLOWED 2 or 3, and code 2 keeps 1 or 3. Value 3 passes
			// both filters.
			if(filterForSterileOnORPacks == 1)
				sqlWhere +=" and (PRODUCT.ORPACKCONTENTSALLOWED = 2 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
			else if(filterForSterileOnORPacks == 2)
				sqlWhere +=" and (PRODUCT.ORPACKCONTENTSALLOWED = 1 or PRODUCT.ORPACKCONTENTSALLOWED = 3) ";
				
			// productType 80 restricts to MODEL 'N', and 77 to MODEL 'Y'. Other values, including
			// 66, add no model condition.
			if (productType == 80)
				sqlWhere += " and PRODUCT.MODEL = 'N' ";
			else if (productType == 77)
				sqlWhere += " and PRODUCT.MODEL = 'Y' ";

			if (productGroupID != -1)
				sqlWhere += " and PRODUCT.PRODUCTGROUP_ID = ? ";

			// A list of five or more types adds no condition. A list of four is written as one
			// "<>" against the single missing type. A list of one is written as "=". Other sizes
			// become an IN list.
			if (allowedTypesOfMerchandize != null
					&& allowedTypesOfMerchandize.size() < 5)
				if (allowedTypesOfMerchandize.size() == 1)
					sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE = ? ";
				else if (allowedTypesOfMerchandize.size() == 4){
					sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
				}	
				else {
				// The loop writes size-1 copies of "?, " and the closing "?) " adds the last one.
				// For example, three types give "IN (?, ?, ?) ".
				sqlWhere += " and PRODUCT.TYPEOFMERCHANDISE IN ("; 
					result = new StringBuilder(sqlWhere);
					for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
						ABSUtil.concatenateStringsToStringBuilder(result, new String[]{"?, "});
					}
					sqlWhere = result.toString();
					sqlWhere += "?) ";
				}
			// Same placeholder pattern as above. Two soil methods give "IN(?, ?) ".
			if (allowedSoilMethods != null && allowedSoilMethods.size() > 0) {
				sqlWhere += " and PRODUCT.SOILCOUNTMETHOD IN(";
				result = new StringBuilder(sqlWhere);
				for (int i = 0; i < allowedSoilMethods.size() - 1; i++) {
					ABSUtil.concatenateStringsToStringBuilder(result, new String[]{"?, "});
				}
				sqlWhere = result.toString();
				sqlWhere += "?) ";
			}
				// This opens a parenthesis that is closed only by the customer-type OR clause
				// added further down under the same condition. The two parts must stay paired or
				// the SQL is unbalanced.
				if (processedBUID != -1 && !filterInternalProcessingCurrentBU)
					sqlWhere += " and (exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg "
							+ " where BUSINESSUNIT_ID = ? and "
							+ " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
							+ " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";

				// Two EXISTS alternatives: the product's group belongs to an activity that the
				// customer processes either in the given processing unit or in the given internal
				// unit.
				if( (processedBUID != -1 && filterInternalProcessingCurrentBU) || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) )
					sqlWhere += " and ( exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg "
								+ " where CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
								+ "\tpg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
								+ "\tPROCESSBUSINESSUNIT_ID  = ? and "
								+ "\tCUSTOMERACTIVITIES.CUSTOMER_ID = ? ) or "
								+ "  exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg"
								+ " where CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
								+ " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
								+ " INTERNALPROCESSINGBU_ID = ? and "
								+ " CUSTOMERACTIVITIES.CUSTOMER_ID = ? ) "
								+ " ) ";
				// The customer's activity may list the unit as processing, invoicing or internal
				// unit. All three placeholders take the same unit id.
				if(filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0 )
					sqlWhere += " AND (EXISTS (SELECT 1 \n" +
								"                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n" +
								"                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
								"                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
								"                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ? OR INTERNALPROCESSINGBU_ID = ?) \n" +
								"                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?) ) \n";
				if(filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0 )
					sqlWhere += " AND (EXISTS (SELECT 1 \n" +
								"                  FROM CUSTOMERACTIVITIES, PRODUCTGROUP PG \n" +
								"                 WHERE CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
								"                   AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
								"                   AND (PROCESSBUSINESSUNIT_ID = ? OR INVOICEBUSINESSUNIT_ID = ?) \n" +
								"                   AND CUSTOMERACTIVITIES.CUSTOMER_ID = ?) ) \n";
				// This closes the parenthesis opened by the processed-unit EXISTS. It also lets
				// the product through when the customer's customertype is greater than zero.
				if( processedBUID != -1 && !filterInternalProcessingCurrentBU )
						sqlWhere += 	"OR EXISTS (SELECT 1\n" +
										"                     FROM customer c\n" +
										"                    WHERE c.customer_id = ?\n" +
										"                      AND c.customertype > 0))";
				// The per-customer active product group check applies only when no invoicing unit
				// is given. With an invoicing unit, the customer-activities check below is used
				// instead.
				if (!searchWithoutProductGroups && customerID != -1 && invoicedBUID == -1)
					sqlWhere += " and exists (select 1 from PRODUCTGROUPPERCUSTOMER "
							+ " where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID and "
							+ " PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTGROUPPERCUSTOMER.ACTIVE = 'Y' ) ";
					
				if (customerID != -1 && invoicedBUID != -1)
					sqlWhere += " and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP pg "
							+ " where INVOICEBUSINESSUNIT_ID = ? and "
							+ " CUSTOMERACTIVITIES.CUSTOMER_ID = ? and "
							+ " CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
							+ " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";

			// The supplier id is concatenated into the text rather than bound, so it takes no bind
			// slot.
			if (filterForProductSupplierID > -1)
				sqlWhere += " and exists (select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = "
			            + String.valueOf(filterForProductSupplierID)
			            + " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID "
			            + " and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID "
			            + " and SUPPLIERPRODUCT.ACTIVE = 'Y' ) ";

			if (searchForActiveOnStockProduct)
				sqlWhere += " and PRODUCT.ACTIVE = 'Y' ";

			if (searchForRecordPassiveStock)
				sqlWhere += " and PRODUCT.RECORDPASSIVESTOCK = 'Y' ";

			// The customer id is concatenated here as text. The optional active and inactive dates
			// are bound as parameters, so they take slots only when set.
			if (filterForPLPCustomerID > -1) {
				sqlWhere += " and exists (select 1 from "
					+ " PRODUCTLISTPERCUSTOMER WHERE PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = "
					+ String.valueOf(filterForPLPCustomerID)
					+ " and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "; 
				
				if(filterForCustomerDateActive !=null)
					sqlWhere += " AND  PRODUCTLISTPERCUSTOMER.DATEACTIVE >= ? ";
					
				if(filterForCustomerDateInactive !=null)
					sqlWhere += " AND  PRODUCTLISTPERCUSTOMER.DATEINACTIVE <= ? ";

				sqlWhere +=" ) ";
			}
			
			if(filterForUniqueBundle){
				sqlWhere += "and (PRODUCT.PACK = 'Y' or exists (SELECT 1 FROM PRODUCTSIZE WHERE PRODUCTSIZE.PRODUCT_ID = PRODUCT.PRODUCT_ID AND PRODUCTSIZE.PACKINGAMOUNT > 1))";
			}
			
			// The same "valid today and customer" pair is repeated for wash, rent and sales
			// prices. That makes six binds in total, in date-then-customer order per branch.
			if (filterForPriceListPerCustomer_CustomerID > -1) {
				sqlWhere += " and exists (select 1\n" +
					"              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n" +
					"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
					"                    gp.generalpricelist_id = w.generalpricelist_id and\n" +
					"                    gp.active = 'Y' and \n" +
					"                    ? < plc.dateinactive and\n" +
					"                    plc.customer_id = ? and\n" +
					"                    w.product_id = PRODUCT.PRODUCT_ID\n" +
					"             union all\n" +
					"             select 1\n" +
					"              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n" +
					"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
					"                    gp.generalpricelist_id = r.generalpricelist_id and\n" +
					"                    gp.active = 'Y' and \n" +
					"                    ? < plc.dateinactive and\n" +
					"                    plc.customer_id = ? and\n" +
					"                    r.product_id = PRODUCT.PRODUCT_ID\n" +
					"             union all\n" +
					"             select 1\n" +
					"              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n" +
					"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
					"                    gp.generalpricelist_id = s.generalpricelist_id and\n" +
					"                    gp.active = 'Y' and \n" +
					"                    ? < plc.dateinactive and\n" +
					"                    plc.customer_id = ? and\n" +
					"                    s.product_id = PRODUCT.PRODUCT_ID)           \n "; 
			}

			// The plant id comes from the session's current business unit and is concatenated as
			// text.
			if(filterForMultiPlantSettings)
				sqlWhere +="" +
					" and exists (" +
					"  select pps.product_id from plantproductsettings pps where pps.product_id = product.product_id and " +
					" pps.plant_id = "+String.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()) +
					" and pps.active = 'Y' )";
			
			// Excludes products that already have a started conversion for this customer link,
			// where the status is anything other than 2. Both values are embedded as text.
			if(excludeConversionOfCustomerID > -1){
				sqlWhere += "      and not exists( " +
							"         select 1 " +
							"           from productconversion pc " +
							"          where pc.startdate <= sysdate " +
							"            and pc.sourceproduct_id = product.product_id " +
							"            and pc.status <> "+2 +
							"            and pc.customer_link_id = "+excludeConversionOfCustomerID+" " +
							"           )";
				
			}
			// productGroups is a comma-separated id list. For example, "4, 7" gives "in (?, ?)".
			// The same split is reused at bind time, where each part is trimmed and parsed as a
			// long.
			if(productGroups != null && productGroups.length() > 0) {
				String[] groupIDs = productGroups.split(",");
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < groupIDs.length; i++) {
					placeholders.append(i == 0 ? "?" : ", ?");
				}
				sqlWhere += " and product.productgroup_id in (" + placeholders.toString() + ") ";
			}
			
			// With a preferred supplier as well, a product passes if either the stock definition
			// matches or PRODUCT.SUPPLIER_ID matches. Without one, only the stock definition match
			// counts.
			if(SDISupplierID > 0 && stockroomID > 0){
				if (filterForProductPrefferedSupplierID > 0){
					sqlWhere +=	" and ((PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID " +
								" and STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + String.valueOf(SDISupplierID) +
								" and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + String.valueOf(stockroomID) + ") " +
								" OR PRODUCT.SUPPLIER_ID = " + String.valueOf(filterForProductPrefferedSupplierID) + ")";
				}
				else{
					sqlWhere +=	" and (PRODUCT.PRODUCT_ID = STOCKDEFINITIONPERITEM.PRODUCT_ID and " +
								" STOCKDEFINITIONPERITEM.DEFAULTSUPPLIER_ID = " + String.valueOf(SDISupplierID) +
								" and STOCKDEFINITIONPERITEM.STOCKROOM_ID = " + String.valueOf(stockroomID) + ") ";
				}
			} else if (filterForProductPrefferedSupplierID > 0){
				sqlWhere += " and PRODUCT.SUPPLIER_ID = " + String.valueOf(filterForProductPrefferedSupplierID);
			}
			
			if(filterForProdSizeAggSupplProdSize){
				sqlWhere += ""
					+" AND EXISTS (SELECT 1\r\n"
					+ "  FROM PRODSIZEAGGSUPPLPRODSIZE PSASPS\r\n"
					+ " WHERE PSASPS.PRODUCT_ID = PRODUCT.PRODUCT_ID )";
			}
			
			// Keeps products linked to an aggregated supplier product of this supplier that is
			// active now (DATEACTIVE <= now < DATEINACTIVE), through its sizes.
			if(filterForSupplierForAggSupplierProduct > 0){
				sqlWhere += "AND EXISTS( SELECT 1\r\n"
					+ "  FROM AGGSUPPLIERPRODUCT ASP\r\n"
					+ " WHERE ASP.SUPPLIER_ID = \r\n"
					+ String.valueOf(filterForSupplierForAggSupplierProduct)
					+ "   AND ASP.DATEACTIVE <= SYSDATE\r\n"
					+ "   AND ASP.DATEINACTIVE > SYSDATE\r\n"
					+ "   AND EXISTS\r\n"
					+ " (SELECT 1\r\n"
					+ "          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n"
					+ "         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n"
					+ "           AND EXISTS\r\n"
					+ "         (SELECT 1\r\n"
					+ "                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n"
					+ "                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n"
					+ "                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n"
					+ "                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
			}
			
			// Same chain as the previous block, keyed on one aggregated supplier product id
			// instead of a supplier.
			if(filterForSupplierProductForAggSupplierProduct > 0){
				sqlWhere += "AND EXISTS( SELECT 1\r\n"
					+ "  FROM AGGSUPPLIERPRODUCT ASP\r\n"
					+ " WHERE ASP.AGGSUPPLIERPRODUCT_ID = \r\n"
					+ String.valueOf(filterForSupplierProductForAggSupplierProduct)
					+ "   AND ASP.DATEACTIVE <= SYSDATE\r\n"
					+ "   AND ASP.DATEINACTIVE > SYSDATE\r\n"
					+ "   AND EXISTS\r\n"
					+ " (SELECT 1\r\n"
					+ "          FROM AGGSUPPLIERPRODUCTSIZE ASPS\r\n"
					+ "         WHERE ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\r\n"
					+ "           AND EXISTS\r\n"
					+ "         (SELECT 1\r\n"
					+ "                  FROM PRODSIZEAGGSUPPLPRODSIZE PSAS\r\n"
					+ "                 WHERE PSAS.AGGSUPPLIERPRODUCTSIZE_ID =\r\n"
					+ "                       ASPS.AGGSUPPLIERPRODUCTSIZE_ID\r\n"
					+ "                   AND PSAS.PRODUCT_ID = PRODUCT.PRODUCT_ID)))";
			}
			
			if (filterForBusinessUnitSpecialScan != -1) {
					sqlWhere += " and exists (select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg "
							+ " where BUSINESSUNIT_ID = ? and "
							+ " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and "
							+ " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
			}
			
			// Drops products that have a special scan in any business unit that processes the
			// customer's activity for the product's group.
			if (excludeBusinessUnitSpecialScans) {
				
				sqlWhere += " and not exists  " +
								"(select 1 " +
								"          from BUSINESSUNITSPECIALSCAN BUSS, " +
								"               PRODUCTGROUP            PG, " +
								"               CUSTOMERACTIVITIES      CA " +
								"         where BUSS.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
								"           and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
								"           and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
								"           and CA.CUSTOMER_ID = ? " +
								"           and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID) ";
			}
			
			if(filterForContractProduct > 0L){
				sqlWhere += " and exists (select 1" +     
				          "           from CONTRACTPRODUCT CP " +
				          "          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID " +
				          "          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
				          "          and CO.CONTRACT_ID = ? )";
			}
			
			// The status ids and the released flag are bound, and all validity windows are checked
			// against sysdate.
			if(filterForActiveContractsProductsForCustomerID > 0L){
				sqlWhere += " and exists (select 1" +     
				          "           from CONTRACTPRODUCT CP " +
				          "          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID " +
				          "          join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
				          "          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID  "+
						  "					 and sysdate between CC.STARTDATE and CC.ENDDATE "+
						  "           and sysdate between CO.STARTDATE and CO.ENDDATE "+
						  "           and sysdate < CO.TERMINATIONDATE "+                                                 
						  "						 and CP.ENDDATE > sysdate "+               
						  "           and CO.STATUS_ID in (?, ?) " +
						  "						 and CP.RELEASED = ? "+               						  
				          "           	and CC.CUSTOMER_LINK_ID = ? )";
			}
			
			// A branded contract product qualifies only if it is brandless or shares a brand with
			// the customer's contract link. That adds six binds.
			if(filterForActiveBrandedContractsProductsForCustomerID > 0L){
				sqlWhere += "and exists (select 1" +
						  "                           from CONTRACTPRODUCT CP " +
						  "                           join CONTRACT CO " +
						  "                             on CO.CONTRACT_ID = CP.CONTRACT_ID " +
						  "                           join CONTRACTPRODUCTMISCELLANEOUS CPM " +
						  "                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
						  "                           join CONTRACTCUSTOMER CC " +
						  "                             on CC.CONTRACT_ID = CO.CONTRACT_ID " +
						  "                          where CP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
				          "                            and sysdate between CC.STARTDATE and CC.ENDDATE "+
						  "                            and sysdate between CO.STARTDATE and CO.ENDDATE "+
						  "                            and sysdate < CO.TERMINATIONDATE "+
						  "						 							and CP.ENDDATE > sysdate "+               
						  "           							and CO.STATUS_ID in (?, ?) " +
						  "                            and CO.BRANDED = ? " +
				          "           							 and CC.CUSTOMER_LINK_ID = ? " +
				          "\t\t\t\t\t\t\t\t\t\t\t\t\t\tand CP.RELEASED = ? " +
				          "											     and (CPM.BRANDLESS = ? OR exists (select 1 " +
				          "																                                from CONTRACTCUSTOMERBRAND CCB " +
				          "																                                join CONTRACTPRODUCTBRAND CPB " +
				          "																                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
				          "																                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
				          "																                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)))";

			}
			
			// filterForSalesOnly 0 excludes sales-only products. The default -1 and any other
			// value add nothing.
			if(filterForSalesOnly == 0L){
				sqlWhere += " and PRODUCT.SALESONLY = 'N' ";
			}
			
			
			String sqlStatement = sqlColumns + sqlTables + sqlWhere;

			// Products that exist only in PRODUCT_LINK are added only for productType 66. For any
			// other type the flag is forced off, whatever the caller passed.
			if (productType != 66)
				alsoNotExisting = false;

			// PRODUCT_LINK rows come back with id 0 and placeholder values for every product
			// column. The real link id is looked up per row after reading.
			if (alsoNotExisting) {
				sqlStatement += " UNION ALL "
						+ "select distinct 0, 0, PRODUCT_LINK.CODE, "
						+ " 1, "
						+ " '', "
						+ " '', "
						+ " 'N', "
						+ getCFsDescriptionSubSelect(
								"PRODUCT_LINK.PRODUCT_LINK_ID",
								"PRODUCT_LINK", String.valueOf(languageID))
						+ ", "

						+ PersistenceDelegate.getCFsLongDescriptionSubSelect(
								"PRODUCT_LINK.PRODUCT_LINK_ID",
								"PRODUCT_LINK", String.valueOf(languageID))
						+ ", "
						+ " 0, "
						+ " '', '', "
						+ " 0, 0, 0, "
						+ " 'N', 'N', 'N', 'N', null, 0 "
						+ " ,UPPER(PRODUCT_LINK.CODE) codex ";
				// This must add the same sort alias as the main select, because ORDER BY over a
				// UNION uses the column names.
				if (orderByCondition == 2)
					sqlStatement+=  ", UPPER("+PersistenceDelegate
						.getCFsLongDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID",
								"PRODUCT_LINK", String.valueOf(languageID))+") longdescr ";
				else if (orderByCondition == 0)
					sqlStatement+=  ", UPPER("+getCFsDescriptionSubSelect(
						"PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK",
						String.valueOf(languageID))+") DESCR ";
				else 
					sqlStatement += ", '' as DESCR ";
				// Fillers for the second block of product, group, activity and stockroom columns.
				// Their count must equal the main select's.
				sqlStatement += 
						",'N', 'N', 'N', 'N', 'N', 0 " +
						",0, 0, 0, 'N', null, 'N' , 'N', 0" +
						", null, null, null , null, 'N', 0, 'N' ";
				// Matches the optional business unit column of the main select, so both branches
				// keep the same width.
				if(filterInternalProcessingCurrentBU || (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) )
					sqlStatement += ", null " ;

				sqlStatement += " from PRODUCT_LINK ";
				if (productGroupID != -1)
					sqlStatement += ", PRODUCTGROUP ";
				// Only link codes with no PRODUCT row are added, so a code never appears in both
				// branches.
				sqlStatement += " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
				if (productGroupID != -1)
					sqlStatement += " AND PRODUCTGROUP.CODE = PRODUCT_LINK.PRODUCTGROUPCODE "
							+ " AND PRODUCTGROUP.PRODUCTGROUP_ID = ? ";
								
				// Putting conditions for TOP Layer code, description and long
				// description
				if (sc != null && whereClause != null) {
					// The code, description and long description criteria are repeated against
					// PRODUCT_LINK only when the main WHERE used that column. The bind loop
					// further down applies the same test, so both stay in step.
					for (int i = 0; i < sc.getNoConditions(); i++) {
						if (sc.getField(i).equals("code")
								&& whereClause.indexOf("PRODUCT.CODE") != -1)
							sqlStatement += " AND "
									+ getOneWhereClause("code",
											"PRODUCT_LINK.CODE", sc.getRelOperator(i));

						if (sc.getField(i).equals("description")
								&& whereClause
										.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1)
							sqlStatement += " AND "
									+ getOneWhereClause(
											"description",
											"    "
													+ getCFsDescriptionSubSelect(
															"PRODUCT_LINK.PRODUCT_LINK_ID",
															"PRODUCT_LINK",
															String
																	.valueOf(getSession()
																			.getCurrentLanguage()
																			.getID())),
											sc.getRelOperator(i));

						if (sc.getField(i).equals("longDescription")
								&& whereClause
										.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1)
							sqlStatement += " AND "
									+ getOneWhereClause(
											"longDescription",
											PersistenceDelegate
													.getCFsLongDescriptionSubSelect(
															"PRODUCT_LINK.PRODUCT_LINK_ID",
															"PRODUCT_LINK",
															String
																	.valueOf(getSession()
																			.getCurrentLanguage()
																			.getID())),
											sc.getRelOperator(i));

					}
				}

				// The lookup is prepared only when link rows can appear. It is read only for rows
				// with id 0.
				stmt1 = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
			}
			String orderBy = "";
			if (orderByCondition == 2)
				orderBy = " ORDER BY longdescr, codex ";
			else if (orderByCondition == 0)
				orderBy = " ORDER BY descr, codex ";
			else
				orderBy = " ORDER BY codex";

			sqlStatement += orderBy;

			// A scrollable result set is required because the row count is read with last() and
			// the cursor is then rewound.
			stmt = con.prepareStatement(sqlStatement,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

 
			// Holds the index of the last bound parameter. Each block below increments it before
			// binding, so binds follow the textual order of placeholders: select-list sub-select
			// first, then criteria, then filters.
			int numberOfConditions = 0;
			// Six binds for the select-list sub-select: customer and current unit, three times
			// over.
			if(filterInternalProcessingCurrentBU) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,getSession().getCurrentBusinessUnit().getID() );
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,getSession().getCurrentBusinessUnit().getID() );
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,getSession().getCurrentBusinessUnit().getID() );	
			}
			// The same six slots when explicit internal and processing units are given. The last
			// pair uses the current session unit for the invoicing-unit match.
			if (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,filterForProcessingBusinessUnitId);
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,filterForInternalBusinessUnitId);
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,getSession().getCurrentBusinessUnit().getID() );	
			}
			
			// doBindVariables starts at the next free index. The counter is then moved to the last
			// index it used. For example, counter 6 with three conditions binds 7 to 9 and ends at
			// 6+1-1+3 = 9.
			if (sqlWhere != null && sc != null){
				numberOfConditions++;
				doBindVariables(numberOfConditions, stmt, sc);
			}
			
			if(sc!=null){
				numberOfConditions--;	
				numberOfConditions += sc.getNoConditions();
			}
			
			if (productGroupID != -1){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, productGroupID);
			}

			if (allowedTypesOfMerchandize != null
					&& allowedTypesOfMerchandize.size() < 5)
				if (allowedTypesOfMerchandize.size() == 4){
					
					// The one missing type is bound, checked in the order 3, 1, 2, 4, 5.
					if(!allowedTypesOfMerchandize.contains(3)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 3);
					}
					else if(!allowedTypesOfMerchandize.contains(1)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 1);
					}
					else if(!allowedTypesOfMerchandize.contains(2)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 2);
					}
					else if(!allowedTypesOfMerchandize.contains(4)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 4);
					}
					else if(!allowedTypesOfMerchandize.contains(5)){
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 5);
					}
				}
				else {
					Iterator it = allowedTypesOfMerchandize.iterator();
					while (it.hasNext()) {
						Object obj = it.next();
						numberOfConditions++;
						stmt.setInt(numberOfConditions, ((Integer) obj).intValue());
					}
				}
			if (allowedSoilMethods != null && allowedSoilMethods.size() > 0) {
				for (int i = 0; i < allowedSoilMethods.size(); i++) {
					Object obj = allowedSoilMethods.get(i);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, ((Integer) obj).intValue());
				}
			}
				// Matches the processed-unit EXISTS placeholder.
				if (processedBUID != -1 && !filterInternalProcessingCurrentBU){
					numberOfConditions++;
					stmt.setLong(numberOfConditions, processedBUID);
				}
				
				// Four binds in text order: processing unit, customer, internal unit, customer.
				// The processed unit id is used for both unit slots.
				if (processedBUID != -1 && filterInternalProcessingCurrentBU) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions, processedBUID);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, processedBUID);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
				}
				if (filterForInternalBusinessUnitId != -1 && filterForProcessingBusinessUnitId != -1) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForProcessingBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, filterForInternalBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
				}
				if(filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0){
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,customerID);	
				}
				
				if(filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0){
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,filterForDefaultOrProcessingOrInvoiceingBusinessUnitId);
					numberOfConditions++;
					stmt.setLong(numberOfConditions,customerID);	
				}
				// Matches the customertype OR clause, which closes the processed-unit parenthesis.
				if (processedBUID != -1 && !filterInternalProcessingCurrentBU) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
				}
				// The invoicing unit is bound before the customer id. The
				// product-group-per-customer placeholder is added only when invoicedBUID is -1.
				if (customerID != -1){
				if(invoicedBUID != -1){
					numberOfConditions++;
					stmt.setLong(numberOfConditions, invoicedBUID);
				}
				if (!searchWithoutProductGroups) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions, customerID);
				}
				}
				if (filterForPLPCustomerID > -1) {
					if (filterForCustomerDateActive != null) {
						numberOfConditions++;
						stmt.setDate(numberOfConditions, filterForCustomerDateActive);
					}
					if (filterForCustomerDateInactive != null) {
						numberOfConditions++;
						stmt.setDate(numberOfConditions,
								filterForCustomerDateInactive);
					}
				}

			if (filterForPriceListPerCustomer_CustomerID > -1) {
				numberOfConditions++;
				stmt.setDate(numberOfConditions, today);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,
						filterForPriceListPerCustomer_CustomerID);

				numberOfConditions++;
				stmt.setDate(numberOfConditions, today);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,
						filterForPriceListPerCustomer_CustomerID);

				numberOfConditions++;
				stmt.setDate(numberOfConditions, today);
				numberOfConditions++;
				stmt.setLong(numberOfConditions,
						filterForPriceListPerCustomer_CustomerID);
			}

			// Throws NumberFormatException for a non-numeric entry. That is handled by the generic
			// handler, and the method returns null.
			if(productGroups != null && productGroups.length() > 0) {
				for (String groupID : productGroups.split(",")) {
					numberOfConditions++;
					stmt.setLong(numberOfConditions, Long.parseLong(groupID.trim()));
				}
			}

			if(filterForBusinessUnitSpecialScan != -1L) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions,filterForBusinessUnitSpecialScan);
			}
			
			if(excludeBusinessUnitSpecialScans)	{
				numberOfConditions++;
				stmt.setLong(numberOfConditions,customerID);
			}
			
			// Placeholders of the PRODUCT_LINK branch follow all main-query ones, because the
			// UNION text comes after the main WHERE.
			if (alsoNotExisting && productGroupID != -1){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, productGroupID);
			}
				
			// Uses the same field and whereClause tests as the SQL building loop above, so each
			// added condition gets exactly one bind.
			if (alsoNotExisting && whereClause != null && sc != null) {
				for (int i = 0; i < sc.getNoConditions(); i++) {
					if ((sc.getField(i).equals("code") && whereClause
							.indexOf("PRODUCT.CODE") != -1)

							|| (sc.getField(i).equals("description") && whereClause
									.indexOf("PRODUCT_DESC.PRODUCT_ID") != -1)

							|| (sc.getField(i).equals("longDescription") && whereClause
									.indexOf("PRODUCT_DESC.LONGDESCRIPTION") != -1)) {
						numberOfConditions++;
						stmt.setObject(numberOfConditions, getBinding(i, sc));
					}
				}
			}
			if(filterForContractProduct > 0L){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, filterForContractProduct);
			}
			
			if(filterForActiveContractsProductsForCustomerID > 0L){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, statusIDContractApproved);
				numberOfConditions++;
				stmt.setLong(numberOfConditions, statusIDContractExtended);
				numberOfConditions++;
				stmt.setString(numberOfConditions, "Y");
				numberOfConditions++;
				stmt.setLong(numberOfConditions, filterForActiveContractsProductsForCustomerID);
			}
			
			if(filterForActiveBrandedContractsProductsForCustomerID > 0L){
				numberOfConditions++;
				stmt.setLong(numberOfConditions, statusIDContractApproved);
				numberOfConditions++;
				stmt.setLong(numberOfConditions, statusIDContractExtended);
				numberOfConditions++;
				stmt.setString(numberOfConditions, "Y");
				numberOfConditions++;
				stmt.setLong(numberOfConditions, filterForActiveBrandedContractsProductsForCustomerID);
				numberOfConditions++;
				stmt.setString(numberOfConditions, "Y");
				numberOfConditions++;
				stmt.setString(numberOfConditions, "Y");
			}
			if (proxyPL != null)
				proxyPL.setMessage("");
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint for the list. The list still grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			// The row count sets the progress bar length. It is read only when progress is
			// reported, and a zero count keeps the bar at 100 units.
			if (proxyPL != null && rs.last()) {
				int i = rs.getRow();
				if (i > 0)
					proxyPL.setNoOfUnitsBar(i);
				rs.beforeFirst();
			}
			
			String errorMsg = "";
			while (rs.next()) {
					oneRecordFound = true;
					int idx = 1;
					long id = rs.getLong(idx++);
					product = setProductFields(orderByCondition, rs, filterInternalProcessingCurrentBU, filterForInternalBusinessUnitId, filterForProcessingBusinessUnitId, idx, id);
										
					// A link-only row has id 0. Its id is replaced by the PRODUCT_LINK_ID found
					// for its code.
					if (alsoNotExisting && id == 0) {
						stmt1.setString(1, product.getCode());
						rs1 = stmt1.executeQuery();
						rs1.next();
						product.setID(rs1.getLong(1));
					}
					al.add(product);
					if (proxyPL != null) {
						proxyPL.incrementBar();
						proxyPL.setMessage("");
					}
			}

			// Diagnosis runs only when the search included an exact code match. It re-reads that
			// product without filters and lists each filter it fails.
			if(!oneRecordFound){
				if (sqlWhere.indexOf("PRODUCT.CODE = ?") >= 0) {
					try {//try to find if any fields were mistyped, otherwise standard message is populated
						// Fixed columns are read by position: 1 id, 3 group id, 4 merchandise
						// type, 5 group code, 6 pack type, 7 OR-pack contents. The optional
						// supplier column and one column per non-code criterion follow.
						String newSql = "SELECT distinct "
	            				+ "PRODUCT.PRODUCT_ID, "
	            				+ "PRODUCT.MODEL, "
	            				+ "PRODUCT.PRODUCTGROUP_ID, "
	            				+ "PRODUCT.TYPEOFMERCHANDISE "
	            				+ " ,PRODUCTGROUP.CODE, PRODUCT.PACKTYPE, PRODUCT.ORPACKCONTENTSALLOWED ";
						if(filterForProductPrefferedSupplierID > 0)
							newSql += ", PRODUCT.SUPPLIER_ID";
	            		int noOfCond = sc.getNoConditions();
	            		String newSqlTables = " FROM PRODUCT  ";
	            		newSqlTables += " left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
	            		String newSqlWhere = " where ";
	            		int saveIndexProductCode = 0;
	            		result = new StringBuilder(newSql);
	            		for(int i=0; i < noOfCond; i++){
	            			if(sc.getField(i).equals("code"))
	            				saveIndexProductCode = i;
	            			else				
	            				ABSUtil.concatenateStringsToStringBuilder(result, new String[]{", ", getDBColumnByProperty(sc.getField(i))});
	            		}
	            		newSql = result.toString();
	            		newSqlWhere += getDBColumnByProperty("code") + " = ? ";
	            		
	            		newSql += newSqlTables + newSqlWhere;
	            		            		
	            		// The main statement is closed before being replaced, so only one open
	            		// statement is held in stmt.
	            		DbUtils.close(rs, stmt);
	            		stmt = con.prepareStatement(newSql);	      		
	            		
	            		stmt.setObject(1, sc.getValue(saveIndexProductCode));
	            					
						rs = stmt.executeQuery();
						if(rs.next()){
														
    						long realProductID = rs.getLong(1);
    						
							int realMerchandizeType = rs.getInt(4);
							long realProductGroupID = rs.getLong(3);
							String realProductGroupCode = rs.getString(5);
    						// After the two reads this index is 8. It is the first optional column
    						// handed to buildErrorMsg_Part1.
    						int posToTakeObject = 6;
							int realPackType = rs.getInt(posToTakeObject++);
							int realOrPackContentsAllowed = rs.getInt(posToTakeObject++);
							
							errorMsg = buildErrorMsg_Part1(sc,
									productGroupID, productType,
									allowedTypesOfMerchandize,
									rs, productGroups,
									filterForProductPrefferedSupplierID,
									errorMsg, noOfCond, saveIndexProductCode,
									realMerchandizeType, realProductGroupID,
									posToTakeObject);
	            			
	            			if(processedBUID != -1) {
	            				DbUtils.close(stmt2);
	            				stmt2 = con.prepareStatement("select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
	            													 " where BUSINESSUNIT_ID = ? and " +
	            													 " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
	            													 " pg.PRODUCTGROUP_ID = ? " 
	            													 );
	            				stmt2.setLong(1, processedBUID);
	            				stmt2.setLong(2, realProductGroupID);
	            				rs2 = stmt2.executeQuery();
	            				if(!rs2.next())
	            					errorMsg += "\n - "+getResourceBundle().getString("msgPDProduct14");
	            			}
	            				
	            			if(!searchWithoutProductGroups && customerID != -1 && invoicedBUID == -1) {
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select 1" +
	            														 " from PRODUCTGROUPPERCUSTOMER " +
	            														 " where PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = ? and " +
	            														 " PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? "
	            														);
	            				stmt2.setLong(1, realProductGroupID);
	            				stmt2.setLong(2, customerID);
	            				rs2 = stmt2.executeQuery();
	            				if(!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct15")+" "+realProductGroupCode+" "+getResourceBundle().getString("msgPDProduct15_1");
	            			}
	            			
	            			if(customerID != -1 && invoicedBUID != -1) {
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select 1" +
	            														 " from CUSTOMERACTIVITIES, PRODUCTGROUP pg " +
	            														 " where INVOICEBUSINESSUNIT_ID = ? and " +
	            														 " CUSTOMERACTIVITIES.CUSTOMER_ID = ? and " +
	            														 " CUSTOMERACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
	            														 " pg.PRODUCTGROUP_ID = ? "
	            														);
	            				stmt2.setLong(1, invoicedBUID);
	            				stmt2.setLong(2, customerID);
	            				stmt2.setLong(3, realProductGroupID);
	            				rs2 = stmt2.executeQuery();
	            				if(!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct16");
	            			}
	            			
	            			if (filterForProductSupplierID > -1) {
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con
	            						.prepareStatement("select 1 from SUPPLIERPRODUCT,PRODUCTSIZEPERSUPPRODUCT WHERE SUPPLIERPRODUCT.SUPPLIER_ID = "
	            									+ String.valueOf(filterForProductSupplierID)
	            									+ " and SUPPLIERPRODUCT.SUPPLIERPRODUCT_ID = PRODUCTSIZEPERSUPPRODUCT.SUPPLIERPRODUCT_ID "
	            									+ " and PRODUCTSIZEPERSUPPRODUCT.PRODUCT_ID = ? "
	            									+ " and SUPPLIERPRODUCT.ACTIVE = 'Y' ");
	            				stmt2.setLong(1, realProductID);
	            				rs2 = stmt2.executeQuery();
	            				// The query selects the literal 1, so the "N" comparison never
	            				// matches and only the missing-row message can appear.
	            				if (!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct23");
	            				else
	            					if (rs2.getString(1).equals("N"))
	            						errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct24");
	            			}
	            			
	            			if(filterForUniqueBundle)
	            				errorMsg += "\n - "+getResourceBundle().getString("msgNoProductUniqueBundle");
	            			
	            			// Mirrors the conversion exclusion in the main query. A found row
	            			// means the product is excluded.
	            			if(excludeConversionOfCustomerID>-1){
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select PC.SOURCEPRODUCT_ID from PRODUCTCONVERSION PC" +
  		         						 " WHERE PC.STARTDATE <= SYSDATE AND PC.SOURCEPRODUCT_ID = ? AND PC.STATUS <> "+2+" AND"+
  		         						 " pc.customer_link_id = "+excludeConversionOfCustomerID+" ");
	            				stmt2.setLong(1, realProductID);
	            				rs2 = stmt2.executeQuery();
	            				
	            				if(rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgAlreadyConverted");
	            			}
	            			
	            			if( searchForActiveOnStockProduct || searchForRecordPassiveStock ) {
	            				 DbUtils.close(rs2, stmt2);
	            				 stmt2 = con.prepareStatement("select ACTIVE, RECORDPASSIVESTOCK from PRODUCT " +
	            				 										 " WHERE PRODUCT_ID = ? ");
	            				 stmt2.setLong(1, realProductID);
	            				 rs2 = stmt2.executeQuery();
	            				 if( rs2.next() )
	            				 {
	            					 boolean isActive = rs2.getString(1).equals("Y");
	            					 boolean isRecordPassiveStock = rs2.getString(2).equals("Y");
	            					 if(!isActive && searchForActiveOnStockProduct)
	            						 errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct28");
	            					 if(!isRecordPassiveStock && searchForRecordPassiveStock)
	            						 errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct29");
	            				 }
	            			 }
	            			if (filterForPriceListPerCustomer_CustomerID > -1) {
	             				DbUtils.close(rs2, stmt2);
	            				stmt2 = con
	            						.prepareStatement(" select 1\n" +
	            							"              from pricelistpercustomer plc, generalpricelist gp, generalwashprice w\n" +
	            							"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
	            							"                    gp.generalpricelist_id = w.generalpricelist_id and\n" +
	            							"                    gp.active = 'Y' and \n" +
	            							"                    ? < plc.dateinactive and\n" +
	            							"                    plc.customer_id = ? and\n" +
	            							"                    w.product_id = ?\n" +
	            							"             union all\n" +
	            							"             select 1\n" +
	            							"              from pricelistpercustomer plc, generalpricelist gp, generalrentprice r\n" +
	            							"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
	            							"                    gp.generalpricelist_id = r.generalpricelist_id and\n" +
	            							"                    gp.active = 'Y' and \n" +
	            							"                    ? < plc.dateinactive and\n" +
	            							"                    plc.customer_id = ? and\n" +
	            							"                    r.product_id = ?\n" +
	            							"             union all\n" +
	            							"             select 1\n" +
	            							"              from pricelistpercustomer plc, generalpricelist gp, generalsalesprice s\n" +
	            							"              where plc.generalpricelist_id = gp.generalpricelist_id and\n" +
	            							"                    gp.generalpricelist_id = s.generalpricelist_id and\n" +
	            							"                    gp.active = 'Y' and \n" +
	            							"                    ? < plc.dateinactive and\n" +
	            							"                    plc.customer_id = ? and\n" +
	            							"                    s.product_id = ? ");
	            				stmt2.setDate(1, today);
	            				stmt2.setLong(2, filterForPriceListPerCustomer_CustomerID);
	            				stmt2.setLong(3, realProductID);

	            				stmt2.setDate(4, today);
	            				stmt2.setLong(5, filterForPriceListPerCustomer_CustomerID);
	            				stmt2.setLong(6, realProductID);

	            				stmt2.setDate(7, today);
	            				stmt2.setLong(8, filterForPriceListPerCustomer_CustomerID);
	            				stmt2.setLong(9, realProductID);
	            				
	            				rs2 = stmt2.executeQuery();
	            				if(!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct27");
	            				
	            			}
	            			
	    				// These pack checks use the values already read. They mirror the pack type
	    				// and OR-pack filters of the main query.
	    				if(filterForPackType == 1 && realPackType != 0 )
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeNoPack");
	            			
					    	if(filterForORSCleanRoom && realPackType != 3 )
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeCleanroomProduct");
	            			
					    	if(filterForPackType == 2 && realPackType != 0 && realPackType != 2)
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeNoPackAndNoORPack");
	            			
					    	if(filterForPackType == 3 && realPackType != 2 )
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeORPack");

			    	
					    	if(filterForSterileOnORPacks == 2 && realOrPackContentsAllowed != 1 && realOrPackContentsAllowed != 3)
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeNonSterileOrBoth");
	            			
					    	if(filterForSterileOnORPacks == 1 && realOrPackContentsAllowed != 2 && realOrPackContentsAllowed != 3)
	       						errorMsg += "\n -  "+getResourceBundle().getString("msgSrfProductShouldBeSterileOrBoth");
					    	
					    	if(filterForMultiPlantSettings) {
					    		DbUtils.close(rs2, stmt2);
					    		stmt2 = con
	          					.prepareStatement("select pps.product_id from plantproductsettings pps where pps.product_id =? and  pps.plant_id = "
	          							+ String
	          									.valueOf(getSession()
	          											.getCurrentBusinessUnit().getPlant()
	          											.getID())
	          							+ " and pps.active = 'Y'");
					    		stmt2.setLong(1, realProductID);
					    		rs2 = stmt2.executeQuery();
					    		if(!rs2.next())
					    			errorMsg += "\n -  "+getResourceBundle().getString("msgPDProduct_FilterForMultiPlantSettings");
					    	}
					    		
					    	if(SDISupplierID > 0 && stockroomID > 0){
					    		DbUtils.close(rs2, stmt2);
					    		stmt2 = con
	          					.prepareStatement("select 1 from stockdefinitionperitem sdi where sdi.product_id = ? and sdi.defaultsupplier_id = ? and sdi.stockroom_id = ?");
					    		stmt2.setLong(1, realProductID);
					    		stmt2.setLong(2, SDISupplierID);
					    		stmt2.setLong(3, stockroomID);
					    		
					    		rs2 = stmt2.executeQuery();
					    		if(!rs2.next())
					    			errorMsg += "\n -  " +getResourceBundle().getString("msgPDProductSDISupplier");
					    	}
					    	
	            			if(excludeBusinessUnitSpecialScans) {
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con
	            						.prepareStatement(" select 1 " +
	            													"          from BUSINESSUNITSPECIALSCAN BUSS, " +
	            													"               PRODUCTGROUP            PG, " +
	            													"               CUSTOMERACTIVITIES      CA " +
	            													"         where BUSS.PRODUCT_ID = ? " +
	            													"           and PG.PRODUCTGROUP_ID = ? " +
	            													"           and CA.ACTIVITY_ID = PG.ACTIVITY_ID " +
	            													"           and CA.CUSTOMER_ID = ? " +
	            													"           and BUSS.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID ");
	            				stmt2.setLong(1, realProductID);
	            				stmt2.setLong(2, realProductGroupID);
	            				stmt2.setLong(3, customerID);
	            				rs2 = stmt2.executeQuery();
	            				if(rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProductNoSpecialScans");
	            			}
	            			
	            			if(filterForContractProduct > 0L){
	            				DbUtils.close(rs2, stmt2);
	            				// Unlike the main query, the contract checks below resolve status
	            				// codes 20 and 30 through the STATUS table and do not use the ids
	            				// read earlier.
	            				stmt2 = con.prepareStatement("SELECT CP.PRODUCT_ID " +
    		        										 " FROM CONTRACTPRODUCT CP " +
    		        										 " JOIN CONTRACT CO " +
    		        										 "   ON CO.CONTRACT_ID = CP.CONTRACT_ID" +
    		        										 " WHERE CO.CONTRACT_ID = ? " +
    		        										 "  AND CP.PRODUCT_ID = ?");

	            				stmt2.setLong(1, filterForContractProduct);
	            				stmt2.setLong(2, realProductID);
	            				rs2 = stmt2.executeQuery();
	            				if (!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDNoContractProduct");
	            			}
	            			
	            			if(filterForActiveContractsProductsForCustomerID > 0L){
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select CP.PRODUCT_ID " +     
				    		          "           from CONTRACTPRODUCT CP " +
				    		          "          join CONTRACT CO ON CO.CONTRACT_ID = CP.CONTRACT_ID " +
				    		          "          join CONTRACTCUSTOMER CC ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
				    		          "          where CP.PRODUCT_ID = ?  "+
				    				  "					 and sysdate between CC.STARTDATE and CC.ENDDATE "+
				    				  "           and sysdate between CO.STARTDATE and CO.ENDDATE "+
				    				  "           and sysdate < CO.TERMINATIONDATE "+                                                 
				    				  "						 and CP.ENDDATE > sysdate "+               
				    				  "           and CO.STATUS_ID in " +
				    				  "						 				(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " +
				    		          "           and CC.CUSTOMER_LINK_ID = ?");

	            				stmt2.setLong(1, realProductID);
	            				stmt2.setString(2, "20");
	            				stmt2.setString(3, "30");
	            				stmt2.setLong(4, filterForActiveContractsProductsForCustomerID);
	            				rs2 = stmt2.executeQuery();
	            				if (!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDNoContractProductOnAllContractsForCustomer");
	            			}
	            			
	            			if(filterForActiveBrandedContractsProductsForCustomerID > 0L){
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select CP.PRODUCT_ID " +
	            						  "                           from CONTRACTPRODUCT CP " +
	            						  "                           join CONTRACT CO " +
	            						  "                             on CO.CONTRACT_ID = CP.CONTRACT_ID " +
	            						  "                           join CONTRACTPRODUCTMISCELLANEOUS CPM " +
	            						  "                             on CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
	            						  "                           join CONTRACTCUSTOMER CC " +
	            						  "                             on CC.CONTRACT_ID = CO.CONTRACT_ID " +
	            						  "                          where CP.PRODUCT_ID = ? " +
	            				          "                            and sysdate between CC.STARTDATE and CC.ENDDATE "+
	            						  "                            and sysdate between CO.STARTDATE and CO.ENDDATE "+
	            						  "                            and sysdate < CO.TERMINATIONDATE "+
	            						  "						 							and CP.ENDDATE > sysdate "+               
	            						  "           							and CO.STATUS_ID in " +
	            						  " 									(SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " +
	            						  "                            and CO.BRANDED = ? " +
	            				          "           							 and CC.CUSTOMER_LINK_ID = ? " +
	            				          "											     and (CPM.BRANDLESS = ? OR exists (select 1 " +
	            				          "																                                from CONTRACTCUSTOMERBRAND CCB " +
	            				          "																                                join CONTRACTPRODUCTBRAND CPB " +
	            				          "																                                  on CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID " +
	            				          "																                               where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID " +
	            				          "																                                 and CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID))");
												
	            				stmt2.setLong(1, realProductID);
	            				stmt2.setString(2, "20");
	            				stmt2.setString(3, "30");
	            				stmt2.setString(4, "Y");
	            				stmt2.setLong(5, filterForActiveBrandedContractsProductsForCustomerID);
	            				stmt2.setString(6, "Y");
	            				rs2 = stmt2.executeQuery();
	            				if (!rs2.next())
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDProductNotBrandless");
	            			}
	            			
	            			if(filterForSalesOnly == 0L){
	            				DbUtils.close(rs2, stmt2);
	            				stmt2 = con.prepareStatement("select SALESONLY from PRODUCT where PRODUCT_ID = ? ");
	            				stmt2.setLong(1, realProductID);
	            				rs2 = stmt2.executeQuery();
	            				if(rs2.next() && "Y".equals(rs2.getString(1))){
	            					errorMsg += "\n -  "+getResourceBundle().getString("msgPDSalesOnlyProduct");
	            				}
	            			}
						}
						else
							errorMsg = "\n - " + getResourceBundle().getString("msgPDProduct17");
						
					} catch (Exception exx) {
						// A failure while diagnosing is only logged. The warning is still thrown
						// with whatever reasons were gathered so far.
						ExceptionHandlerServer.handleWithLogOnly(exx, "");
					}
					// This is thrown inside the outer try, so it reaches the generic handler
					// below, and the method then returns null.
					throw new WarningException(errorMsg, "");
				}
			}
		} catch (ProcessCancelledException pce) {
			//dont complain if user canceled
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// All three statement and result set pairs are closed, even when one of them was never
			// opened. The progress process is always ended.
			try {
				DbUtils.close(rs, stmt);
				DbUtils.close(rs1, stmt1);
				DbUtils.close(rs2, stmt2);
				if (proxyPL != null)
					proxyPL.endProcess(getSession());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
}
