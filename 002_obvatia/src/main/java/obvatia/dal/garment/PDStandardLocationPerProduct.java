/*
 * Reads and writes the standard stock room locations of products: rows in
 * STANDARDLOCATIONPERPRODUCT that tie a product, an optional customer, an ownership flag, a
 * quality grade and optionally a list of sizes to a stock room location. Inserts, updates and
 * deletes run through the parent class with the SQL given in the constructor; createOrStore fills
 * the parameters, and the after-create and after-store hooks save the per-size child rows under
 * the new or existing id. getCollection(sc) strips control flags from the selection criteria and
 * hands off to one of two query builders that share one select shape, one column order and an
 * optional UNION of products that have no standard location in a given stock room. Further queries
 * check whether a location is a standard location for a stock quantity or a unique item, and list
 * ids per plant.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StandardLocationPerSize;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOStandardLocationPerProduct;
import obvatia.dto.garment.DTOStockroomLocation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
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
public final class PDStandardLocationPerProduct extends PDPOChild<StandardLocationPerProduct> implements IPDStandardLocationPerProduct
{
	
	/**
	 * Used only by load, to fill the customer with minimal info when the row has a customer id.
	 */
	private IPDCustomer pdCustomer;
	// insert, update, load, delete
	
	
	 
	public PDStandardLocationPerProduct()
	{
		// The insert lists 12 columns with the new id first, and the update ends with the id in
		// its where clause; createOrStore depends on both of these parameter orders.
		super(
				new StringBuilder()
						.append("insert into STANDARDLOCATIONPERPRODUCT (standardlocationperproduct_id, stockroomlocation_id, product_id, priority, customerowned, customer_id, allowedgrade, definepersize, active, systemuser_id, timestamp, standardtruckload) values (")
						.append(getParams(12)).append(")").toString(),

				new StringBuilder()
						.append("update STANDARDLOCATIONPERPRODUCT set stockroomlocation_id = ?, product_id = ?, priority = ?, customerowned = ?, customer_id = ?, allowedgrade = ?, definepersize = ?, active = ?, systemuser_id = ?, timestamp = ?, standardtruckload = ?  where standardlocationperproduct_id = ? ").toString(),

				"delete from STANDARDLOCATIONPERPRODUCT where standardlocationperproduct_id = ? ");
		// The column order here is the order load reads, starting at column 2 because column 1 is
		// the id the caller already holds.
		LOAD = "select standardlocationperproduct_id, stockroomlocation_id, product_id, priority, customerowned, customer_id "
				+ "\t, allowedgrade, definepersize, active, systemuser_id, timestamp, standardtruckload"
				+ " from STANDARDLOCATIONPERPRODUCT where standardlocationperproduct_id = ? ";
	}
	
	//get a collection of all or filtered	
	@SuppressWarnings("unchecked")
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		
		// Control flags are pulled out of the criteria and removed before any SQL is built, so
		// that only real column conditions are left when the criteria are turned into a where
		// clause.
		boolean notAssignedProducts = false;
		long stockRoomID = -1;
		// The unassigned-products flag is only recognised as the first condition, and its value
		// must be a Long holding the stock room id that the UNION branch checks against.
		if (sc != null && sc.getField(0)!=null && sc.getField(0).equals("notAssignedProducts"))
		{
			stockRoomID = ((Long)(sc.getValue(0))).longValue();
			sc.removeCondition(sc.getConditionForField("notAssignedProducts"));
			notAssignedProducts = true;
		}
		
		boolean noEmblems = false;
		if (sc != null && sc.getConditionForField("noEmblems") != null)
		{
			noEmblems = true;
			sc.removeCondition(sc.getConditionForField("noEmblems"));
		} 
		
		boolean useDtoObjects = false;
		if (sc != null && sc.getConditionForField("useDtoObjects") != null)
		{
			useDtoObjects = true;
			sc.removeCondition(sc.getConditionForField("useDtoObjects"));
		} 
		
		// Both builders run the same query and column order; the flag chooses between lightweight
		// DTO rows and full business objects.
		if (useDtoObjects)
		{
			return getDTOCollection(sc, notAssignedProducts, stockRoomID, noEmblems);
		}
		else
		{
			return getCollection(sc, notAssignedProducts, stockRoomID, noEmblems);
		}					
	}

	
	/**
	 * Builds the standard-location query with a computed current-stock column, applies the
	 * customer, product group and zero-quantity flags, optionally appends the unassigned-products
	 * UNION, and maps each row to a DTOStandardLocationPerProduct.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getDTOCollection(SelectionCriteria sc, boolean notAssignedProducts, long stockRoomID , boolean  noEmblems) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long productGroupID = -1;
		boolean zeroQuantityOnly = false;

		// The stock sub-select adds up unique, modified-unique and non-unique quantities on the
		// same location for the same product, customer and ownership flag. A grade of N counts new
		// non-defect grades, U counts used non-defect, B counts any non-defect grade, and D counts
		// defect grades only. If the record has no per-size rows, every size counts; otherwise
		// only the listed sizes count.
		try {
			// the last column is the current stock on the location for the allowed grade and the defined sizes
			String sqlStatement = 
				new StringBuilder()
				.append("SELECT A.STANDARDLOCATIONPERPRODUCT_ID,A.STOCKROOMLOCATION_ID,A.PRODUCT_ID,A.PRIORITY,A.CUSTOMEROWNED,A.CUSTOMER_ID,A.ALLOWEDGRADE,A.DEFINEPERSIZE,A.ACTIVE,A.SYSTEMUSER_ID,A.TIMESTAMP, ")
				.append(" P.CODE,")
				.append(((PDPOChild)this).getCFsDescriptionSubSelect("A.PRODUCT_ID", "PRODUCT"))
				.append(", ")
				.append("C.CUSTOMERNUMBER ,LOC.ROWCODE,LOC.LOCATIONCODE,LOC.AREACODE,P.TYPEOFMERCHANDISE, A.STANDARDTRUCKLOAD, ")
				.append("(SELECT sum(SQ.QtyUnique + SQ.QtyUniqueWithModifications +\n")
				.append("            SQ.QtyNonUnique)\n")
				.append("   FROM StockQuantity            SQ,\n")
				.append("        StockReservationPerGrade SRG,\n")
				.append("        QualityGrade             QG,\n")
				.append("        StockDefinitionPerItem   SDI\n")
				.append("  WHERE SQ.StockroomLocation_ID = A.STOCKROOMLOCATION_ID\n")
				.append("    And SRG.StockReservationPerGrade_ID =\n")
				.append("        SQ.StockReservationPerGrade_ID\n")
				.append("    And QG.QualityGrade_ID = SRG.QualityGrade_ID\n")
				.append("    And SDI.StockDefinitionPerItem_ID = SRG.StockDefinitionPerItem_ID\n")
				.append("    And SDI.Product_ID = A.PRODUCT_ID\n")
				.append("    And NVL(SDI.Customer_ID, 0) = NVL(A.CUSTOMER_ID, 0)\n")
				.append("    And SDI.CustomerOwned = A.CUSTOMEROWNED\n")
				.append("    And (((A.Allowedgrade = 'N') AND (QG.NEWGARMENT = 'Y') AND\n")
				.append("        (QG.Defectitem = 'N')) OR\n")
				.append("        ((A.Allowedgrade = 'U') AND (QG.NEWGARMENT = 'N') AND\n")
				.append("        (QG.Defectitem = 'N')) OR\n")
				.append("        ((A.Allowedgrade = 'B') AND (QG.Defectitem = 'N')) OR\n")
				.append("        ((A.Allowedgrade = 'D') AND (QG.Defectitem = 'Y')))\n")
				.append("    AND ((NOT EXISTS\n")
				.append("         (SELECT 1\n")
				.append("             from StandardLocationPerSize SLPZ\n")
				.append("            where SLPZ.Standardlocationperproduct_Id =\n")
				.append("                  A.Standardlocationperproduct_Id)) OR\n")
				.append("        (EXISTS\n")
				.append("         (SELECT 1\n")
				.append("             from StandardLocationPerSize SLPZ\n")
				.append("            where SLPZ.Standardlocationperproduct_Id =\n")
				.append("                  A.Standardlocationperproduct_Id\n")
				.append("              AND SLPZ.Sizedefinition_Id = SDI.sizedefinition_id)))) ")
				.append("FROM STANDARDLOCATIONPERPRODUCT A ")
				.append("        left outer join CUSTOMER C on A.CUSTOMER_ID = C.CUSTOMER_ID ")
				.append(", PRODUCT P, STOCKROOMLOCATION LOC ")
				.append("WHERE A.PRODUCT_ID = P.PRODUCT_ID ")
				.append("AND A.STOCKROOMLOCATION_ID = LOC.STOCKROOMLOCATION_ID ")
				.toString();
			// A customer value above zero filters on that exact customer, for example 17 gives
			// "AND A.CUSTOMER_ID = 17". A value of zero or less selects only rows whose customer
			// is null or zero.
			if (sc != null) {	
				if (sc.getConditionForField("customer") != null){
					long value = ((Long)sc.getConditionForField("customer").value).longValue();
					if (value > 0) {
						sqlStatement += " AND A.CUSTOMER_ID = " + String.valueOf(value) + " ";
					} else {
						sqlStatement += " AND nvl(A.CUSTOMER_ID, 0) = 0 ";
					}
					sc.removeCondition(sc.getConditionForField("customer"));
				}
				if (sc.getConditionForField("productGroup") != null)
				{
					// The group id is kept so the UNION branch can apply the same product group
					// filter.
					productGroupID = ((Long)sc.getConditionForField("productGroup").value).longValue();
					sqlStatement += " AND P.PRODUCTGROUP_ID   = " + String.valueOf(productGroupID) + " ";
					
					sc.removeCondition(sc.getConditionForField("productGroup"));
				}
				if (sc.getConditionForField("productGroup") != null)
				{
					productGroupID = ((Long)sc.getConditionForField("productGroup").value).longValue();
					sqlStatement += " AND P.PRODUCTGROUP_ID   = " + String.valueOf(productGroupID) + " ";
					
					sc.removeCondition(sc.getConditionForField("productGroup"));
				}
				
				
				
				// The zero-quantity flag is never turned into SQL; it is applied row by row after
				// the stock column has been read.
				if (sc.getConditionForField("zeroQuantitiesOnly")!=null){
					zeroQuantityOnly = true;
					sc.removeCondition(sc.getConditionForField("zeroQuantitiesOnly"));
				}
			}
			// Conditions still left in the criteria become extra AND terms on the main select
			// only, never on the UNION branch.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder().append(" AND ").append(sqlWhere).toString());
			}
			
			// The UNION adds one placeholder row for each product with passive stock recording
			// that has no standard location anywhere in the given stock room. Each such row has id
			// 0, location 0, no customer, grade B, define-per-size and active set to Y, and stock
			// 0, and it has the same number and order of columns as the main select. The noEmblems
			// flag drops products whose type of merchandise is 4, and it does so in this branch
			// only.
			if (notAssignedProducts){
				sqlStatement = sqlStatement
				+ " UNION ALL " 
				+ "SELECT 0,0,P.PRODUCT_ID,0,'N',null,'B','Y','Y',0,null,"
				+ "P.CODE,"
				+ ((PDPOChild)this).getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ", "
				+ "0,null,null,null,P.TYPEOFMERCHANDISE,0,0 " 
				+ " FROM PRODUCT P "
				+ "WHERE P.RECORDPASSIVESTOCK = 'Y' "
				+(productGroupID > 0 ? " AND P.PRODUCTGROUP_ID  = " + String.valueOf(productGroupID) + " " : "")
				+ (noEmblems ? " AND P.TYPEOFMERCHANDISE <> 4 " : "")
				+"AND NOT EXISTS (SELECT 1 FROM STANDARDLOCATIONPERPRODUCT A ,STOCKROOMLOCATION LOC WHERE A.PRODUCT_ID = P.PRODUCT_ID "
				+ "AND A.STOCKROOMLOCATION_ID = LOC.STOCKROOMLOCATION_ID AND LOC.STOCKROOM_ID = "+ String.valueOf(stockRoomID) +")";
				
			}
			
			
			// The language id is bound first because the description sub-select in the main select
			// list comes before every filter placeholder. The UNION branch gets the language as a
			// literal, so it adds no placeholder of its own.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			
			if (sqlWhere != null) {
				// Values of the remaining criteria conditions are bound from position 2 onward.
				doBindVariables(i++, stmt, sc);
			}

			rs = stmt.executeQuery(); 
			// The fetch size only sets the starting capacity of the list; the list grows as rows
			// are added.
			al = new ArrayList(rs.getFetchSize());
			DTOStandardLocationPerProduct dtoObject = null;
			
			
			

			while (rs.next()) {
				int index = 1;
				// Columns are read strictly in select order through the running index, so a column
				// added to the query has to be added here at the same place.
				dtoObject = new DTOStandardLocationPerProduct(rs.getLong(index++));
				dtoObject.setStockRoomLocation(new DTOStockroomLocation(rs.getLong(index++)));
				dtoObject.setDtoProduct(new DTOCodeDesc(rs.getLong(index++)));
				dtoObject.setPriority(rs.getInt(index++));
				dtoObject.setCustomerOwned(rs.getString(index++).equals("Y") ? true : false);
				
				long customerId = rs.getLong(index++);
				// A SQL null customer id leaves the DTO without a customer; the placeholder rows
				// of the UNION branch always take this path.
				if (rs.wasNull()) {
					dtoObject.setDtoCustomer(null);
				} else {
					dtoObject.setDtoCustomer(new DTONumber(customerId));
				}
				dtoObject.setAllowedGrade(rs.getString(index++));
				dtoObject.setDefinePerSize(rs.getString(index++).equals("Y") ? true : false);
				dtoObject.setActive(rs.getString(index++).equals("Y") ? true : false);
				dtoObject.setSystemUserID(rs.getLong(index++));
				dtoObject.setTimestamp(rs.getTimestamp(index++));
				dtoObject.getDtoProduct().setCode(rs.getString(index++));
				dtoObject.getDtoProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				// The customer number column is read only when a customer exists; otherwise the
				// index still moves past it so that the later columns stay aligned.
				if (dtoObject.getDtoCustomer() != null) {
					dtoObject.getDtoCustomer().setNumber(rs.getLong(index++));
				} else {
					index++;
				}	
				
				dtoObject.getStockRoomLocation().setRowCode(rs.getString(index++));
				dtoObject.getStockRoomLocation().setLocationCode(rs.getString(index++));
				dtoObject.getStockRoomLocation().setAreaCode(rs.getString(index++));
				dtoObject.setProductTypeOfMerchandise(rs.getInt(index++));
				dtoObject.setStandardTruckLoad(rs.getInt(index++));
				
				// getInt returns 0 when the stock sum is SQL null, which happens when no stock
				// matches, so such locations count as zero stock.
				dtoObject.setCurrentStock(rs.getInt(index++));
			
				// With the zero-quantity flag set, only rows with stock below 1 are kept. For
				// example, a location holding 3 pieces is dropped, while one with no matching
				// stock (sum null, read as 0) is kept.
				if (!zeroQuantityOnly || (zeroQuantityOnly && dtoObject.getCurrentStock() < 1)){
					al.add(dtoObject);
				}
				
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * This has the same query and column order as getDTOCollection, but it fills
	 * StandardLocationPerProduct objects. It also accepts a "product" filter, which is applied to
	 * the main select and to the UNION branch.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getCollection(SelectionCriteria sc, boolean notAssignedProducts, long stockRoomID , boolean  noEmblems) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The language is read once and bound as the first parameter, for the same reason as in
		// getDTOCollection.
		long languageID = getSession().getCurrentLanguage().getID();
		long productGroupID = -1;
		long productID = -1;

		try {
			String sqlStatement = 
				new StringBuilder()
				.append("SELECT A.STANDARDLOCATIONPERPRODUCT_ID,A.STOCKROOMLOCATION_ID,A.PRODUCT_ID,A.PRIORITY,A.CUSTOMEROWNED,A.CUSTOMER_ID,A.ALLOWEDGRADE,A.DEFINEPERSIZE,A.ACTIVE,A.SYSTEMUSER_ID,A.TIMESTAMP, ")
				.append(" P.CODE,")
				.append(((PDPOChild)this).getCFsDescriptionSubSelect("A.PRODUCT_ID", "PRODUCT"))
				.append(", ")
				.append("C.CUSTOMERNUMBER ,LOC.ROWCODE,LOC.LOCATIONCODE, LOC.AREACODE,P.TYPEOFMERCHANDISE, A.STANDARDTRUCKLOAD, " 
						+ "(SELECT sum(SQ.QtyUnique + SQ.QtyUniqueWithModifications +\n" +
				"            SQ.QtyNonUnique)\n" +
				"   FROM StockQuantity            SQ,\n" +
				"        StockReservationPerGrade SRG,\n" +
				"        QualityGrade             QG,\n" +
				"        StockDefinitionPerItem   SDI\n" +
				"  WHERE SQ.StockroomLocation_ID = A.STOCKROOMLOCATION_ID\n" +
				"    And SRG.StockReservationPerGrade_ID =\n" +
				"        SQ.StockReservationPerGrade_ID\n" +
				"    And QG.QualityGrade_ID = SRG.QualityGrade_ID\n" +
				"    And SDI.StockDefinitionPerItem_ID = SRG.StockDefinitionPerItem_ID\n" +
				"    And SDI.Product_ID = A.PRODUCT_ID\n" +
				"    And NVL(SDI.Customer_ID, 0) = NVL(A.CUSTOMER_ID, 0)\n" +
				"    And SDI.CustomerOwned = A.CUSTOMEROWNED\n" +
				"    And (((A.Allowedgrade = 'N') AND (QG.NEWGARMENT = 'Y') AND\n" +
				"        (QG.Defectitem = 'N')) OR\n" +
				"        ((A.Allowedgrade = 'U') AND (QG.NEWGARMENT = 'N') AND\n" +
				"        (QG.Defectitem = 'N')) OR\n" +
				"        ((A.Allowedgrade = 'B') AND (QG.Defectitem = 'N')) OR\n" +
				"        ((A.Allowedgrade = 'D') AND (QG.Defectitem = 'Y')))\n" +
				"    AND ((NOT EXISTS\n" +
				"         (SELECT 1\n" +
				"             from StandardLocationPerSize SLPZ\n" +
				"            where SLPZ.Standardlocationperproduct_Id =\n" +
				"                  A.Standardlocationperproduct_Id)) OR\n" +
				"        (EXISTS\n" +
				"         (SELECT 1\n" +
				"             from StandardLocationPerSize SLPZ\n" +
				"            where SLPZ.Standardlocationperproduct_Id =\n" +
				"                  A.Standardlocationperproduct_Id\n" +
				"              AND SLPZ.Sizedefinition_Id = SDI.sizedefinition_id))))")
				.append("FROM STANDARDLOCATIONPERPRODUCT A ")
				.append("        left outer join CUSTOMER C on A.CUSTOMER_ID = C.CUSTOMER_ID ")
				.append(", PRODUCT P, STOCKROOMLOCATION LOC ")
				.append("WHERE A.PRODUCT_ID = P.PRODUCT_ID ")
				.append("AND A.STOCKROOMLOCATION_ID = LOC.STOCKROOMLOCATION_ID ")
				.toString();
			// The customer and product-group handling is the same as in getDTOCollection; a
			// zero-quantity flag is not read here, so every row is returned.
			if (sc != null) {	
				if (sc.getConditionForField("customer") != null){
					long value = ((Long)sc.getConditionForField("customer").value).longValue();
					if (value > 0) {
						sqlStatement += " AND A.CUSTOMER_ID = " + String.valueOf(value) + " ";
					} else {
						sqlStatement += " AND nvl(A.CUSTOMER_ID, 0) = 0 ";
					}
					sc.removeCondition(sc.getConditionForField("customer"));
				}
				if (sc.getConditionForField("productGroup") != null)
				{
					productGroupID = ((Long)sc.getConditionForField("productGroup").value).longValue();
					sqlStatement += " AND P.PRODUCTGROUP_ID   = " + String.valueOf(productGroupID) + " ";
					
					sc.removeCondition(sc.getConditionForField("productGroup"));
				}
				if (sc.getConditionForField("productGroup") != null)
				{
					productGroupID = ((Long)sc.getConditionForField("productGroup").value).longValue();
					sqlStatement += " AND P.PRODUCTGROUP_ID   = " + String.valueOf(productGroupID) + " ";
					
					sc.removeCondition(sc.getConditionForField("productGroup"));
				}
				// productID is kept so the UNION branch can use it.
				if (sc.getConditionForField("product") != null)
				{
					productID = ((Long)sc.getConditionForField("product").value).longValue();
					sqlStatement += " AND P.PRODUCT_ID   = " + String.valueOf(productID) + " ";
					sc.removeCondition(sc.getConditionForField("product"));
				}
				
				
			}
			// Leftover conditions are mapped to columns through getDBColumnByProperty, so they can
			// only name properties that method knows about.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder().append(" AND ").append(sqlWhere).toString());
			}
			
			// The placeholder rows match the main select column for column. Here they are further
			// limited to the product filter when a product id above zero was given.
			if (notAssignedProducts){
				sqlStatement = sqlStatement
				+ " UNION ALL " 
				+ "SELECT 0,0,P.PRODUCT_ID,0,'N',null,'B','Y','Y',0,null,"
				+ "P.CODE,"
				+ ((PDPOChild)this).getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ", "
				+ "0,null,null,null,P.TYPEOFMERCHANDISE,0,0 " 
				+ "FROM PRODUCT P "
				+ "WHERE P.RECORDPASSIVESTOCK = 'Y' "
				+(productGroupID > 0 ? " AND P.PRODUCTGROUP_ID  = " + String.valueOf(productGroupID) + " " : "")
				+ (noEmblems ? " AND P.TYPEOFMERCHANDISE <> 4 " : "")
				 + (productID > 0 ? " AND P.PRODUCT_ID  = " + String.valueOf(productID) + " " : "")
				+"AND NOT EXISTS (SELECT * FROM STANDARDLOCATIONPERPRODUCT A ,STOCKROOMLOCATION LOC WHERE A.PRODUCT_ID = P.PRODUCT_ID "
				+ "AND A.STOCKROOMLOCATION_ID = LOC.STOCKROOMLOCATION_ID AND LOC.STOCKROOM_ID = "+ String.valueOf(stockRoomID) +")";
				
			}
			
			
			// The parameter order is the same as in getDTOCollection: first the language id, then
			// the criteria values.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, languageID);
			
			if (sqlWhere != null) {
				doBindVariables(i++, stmt, sc);
			}
			
			rs = stmt.executeQuery(); 
			al = new ArrayList(rs.getFetchSize());
			
			
			

			while (rs.next()) {
				// The id is read directly, and the index then moves past column 1 so that the
				// later reads start at the location id.
				long id = rs.getLong(1);
				int index = 1;
				index++;
				StandardLocationPerProduct standardlocationperproduct = new StandardLocationPerProduct(id);
				standardlocationperproduct.setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
				standardlocationperproduct.setProduct(new Product(rs.getLong(index++)));
				standardlocationperproduct.setPriority(rs.getInt(index++));
				standardlocationperproduct.setCustomerOwned(rs.getString(index++).equals("Y") ? true : false);
				
				long customerId = rs.getLong(index++);
				if (rs.wasNull()) {
					standardlocationperproduct.setCustomer(null);
				} else {
					standardlocationperproduct.setCustomer(new Customer(customerId));
				}
				standardlocationperproduct.setAllowedGrade(rs.getString(index++));
				standardlocationperproduct.setDefinePerSize(rs.getString(index++).equals("Y") ? true : false);
				standardlocationperproduct.setActive(rs.getString(index++).equals("Y") ? true : false);
				standardlocationperproduct.setSystemUserID(rs.getLong(index++));
				standardlocationperproduct.setTimestamp(rs.getTimestamp(index++));
				standardlocationperproduct.getProduct().setCode(rs.getString(index++));
				// Here the description is set for the session language, where the DTO builder adds
				// a description object instead.
				standardlocationperproduct.getProduct().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
				// The customer number column is skipped for rows without a customer, so the
				// following columns still line up.
				if (standardlocationperproduct.getCustomer() != null) {
					standardlocationperproduct.getCustomer().setNumber(rs.getLong(index++));
				} else {
					index++;
				}	
				
				standardlocationperproduct.getStockRoomLocation().setRowCode(rs.getString(index++));
				standardlocationperproduct.getStockRoomLocation().setLocationCode(rs.getString(index++));
				standardlocationperproduct.getStockRoomLocation().setAreaCode(rs.getString(index++));
				standardlocationperproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
				standardlocationperproduct.setStandardTruckLoad(rs.getInt(index++));
				
				// The summed stock is read as an int, and a SQL null sum becomes 0.
				standardlocationperproduct.setCurrentStock(rs.getInt(index++));
				
				al.add(standardlocationperproduct);
			}
			return al;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	
	//let's load the object
	public void load(StandardLocationPerProduct po) throws ServerArchipelException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(LOAD);
			
			int index = 1;
			StandardLocationPerProduct standardlocationperproduct = po;
			stmt.setLong(1, standardlocationperproduct.getID() );
			index++;
			rs = stmt.executeQuery(); 
			// A missing row raises NO_DATA_FOUND, which goes to the same handler as other SQL
			// errors.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			index = 2;
			standardlocationperproduct.setStockRoomLocation(new StockRoomLocation(rs.getLong(index++)));
			standardlocationperproduct.setProduct(new Product(rs.getLong(index++)));
			standardlocationperproduct.setPriority(rs.getInt(index++));
			standardlocationperproduct.setCustomerOwned(rs.getString(index++).equals("Y"));
			
			long customerId = rs.getLong(index++);
			if (rs.wasNull()) {
				standardlocationperproduct.setCustomer(null);
			} else {
				// The customer is fetched with minimal info through the customer data access
				// object, not built from the id alone.
				standardlocationperproduct.setCustomer(pdCustomer.getCustomerMinimalInfo(customerId));
			}
			standardlocationperproduct.setAllowedGrade(rs.getString(index++));
			standardlocationperproduct.setDefinePerSize(rs.getString(index++).equals("Y"));
			standardlocationperproduct.setActive(rs.getString(index++).equals("Y"));
			standardlocationperproduct.setSystemUserID(rs.getLong(index++));
			standardlocationperproduct.setTimestamp(rs.getTimestamp(index++));
			standardlocationperproduct.setStandardTruckLoad(rs.getInt(index++));
		
			// After the columns are read, the object gets its per-size child rows, its product
			// info and the codes and type of its location. Each of these needs the ids that were
			// just set.
			standardlocationperproduct.setAllSizes(genericLoadAll(standardlocationperproduct.getID(),StandardLocationPerSize.class));
			genericLoadInfo(standardlocationperproduct.getProduct());
			getStockRoomLocationMinimalInfo(standardlocationperproduct.getStockRoomLocation());
			
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}
	
	//create or store
	public long createOrStore(
		PreparedStatement stmt,
		long parentID,
		PersistentObject po,
		long sysUserID,
		boolean createOperation)
		throws SQLException {

		long id = 0;
		int index = 1;
		StandardLocationPerProduct standardlocationperproduct =
			(StandardLocationPerProduct) po;

		// set the id we are going to use if we are creating a record
		if (createOperation) {
			// get the next id for this object
			try {
				id = this.getTableNextID(Transaction.getConnection(), "STANDARDLOCATIONPERPRODUCT");
			} catch (Exception ex) {
				// Any failure to get the next id becomes a SQLException with a localised message.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			stmt.setLong(index++, id);
			po.setID(id);
		}

		// The parent id is the stock room location id, as given by getParentID.
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, standardlocationperproduct.getProduct().getID());
		stmt.setInt(index++, standardlocationperproduct.getPriority());
		stmt.setString(index++, standardlocationperproduct.isCustomerOwned()
				? "Y"
				: "N");
		// A missing customer is stored as a numeric SQL null, which the queries then treat as
		// customer 0 through NVL.
		if (standardlocationperproduct.getCustomer() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, standardlocationperproduct.getCustomer().getID());
		}
		stmt.setString(index++, standardlocationperproduct.getAllowedGrade());
		stmt.setString(index++, standardlocationperproduct.isDefinePerSize()
				? "Y"
				: "N");
		stmt.setString(index++, standardlocationperproduct.isActive()
				? "Y"
				: "N");

		stmt.setLong(index++, sysUserID);
		// The timestamp always comes from the server clock at write time, not from the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(index++, standardlocationperproduct.getStandardTruckLoad());

		// After the 11 set values of the update, the index stands at 12, the where-clause
		// placeholder for the record id.
		if (!createOperation) {
			stmt.setLong(index, po.getID());
		}

		// execute
		int rows = stmt.executeUpdate();
		// An update that changes no row is reported as NO_DATA_FOUND; an insert is not checked
		// this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}
	public long create(
		PreparedStatement stmt,
		long parentID,
		StandardLocationPerProduct po,
		long sysUserID)
		throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}
	public void store(
		PreparedStatement stmt,
		long parentID,
		StandardLocationPerProduct po,
		long sysUserID)
		throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}
	
	protected String getErrorMessage(PersistentObject po) {
		StandardLocationPerProduct obj = (StandardLocationPerProduct) po;
		return new StringBuilder().append("StandardLocationPerProduct ").append(obj.toString()).toString();
	}
	
	/**
	 * The parent of this record is its stock room location, and that id fills the location column
	 * on insert and update.
	 */
	protected long getParentID(PersistentObject po) 
	{
		//the parent is the stock room location
		StandardLocationPerProduct obj = (StandardLocationPerProduct) po;
		return obj.getStockRoomLocation().getID();
	}
	
	public ArrayList loadAllStandardLocationPerProducts(
		SelectionCriteria sc)
		throws ServerArchipelException
	{
		// Loads without the unassigned-products UNION and without the DTO path, using only the
		// given criteria.
		return getCollection(sc, false, -1, false);
	}
	
	public ArrayList loadAll(
		long stockRoomLocationID)
		throws ServerArchipelException
	{
		// Builds a single condition on the stockRoomLocation property, which getDBColumnByProperty
		// maps to A.STOCKROOMLOCATION_ID.
		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition(
			"stockRoomLocation",
			1,
			new Long(stockRoomLocationID),
			9);

		return getCollection(sc, false, -1, false);
	}

	/**
	 * Maps criteria property names to columns of the main query, so the A and LOC aliases only
	 * work inside that query; any other name throws IllegalArgumentException.
	 */
	public String getDBColumnByProperty(String property) {

		if (property.equals("stockRoomLocation")) {
			return "A.STOCKROOMLOCATION_ID";
		} else if (property.equals("stockRoom")) {
			return "LOC.STOCKROOM_ID";
		}else if (property.equals("product")) {
			return "A.PRODUCT_ID";
		}else if (property.equals("customerOwned")) {
			return "A.CUSTOMEROWNED";
		}  else {
			throw new IllegalArgumentException(new StringBuilder().append("Wrong property : ").append(property).toString());
		}
	}
	
	/**
	 * Saves the object's size rows after its own row has been inserted, when its id has been set.
	 */
	protected void actionsAfterCreate(StandardLocationPerProduct po) throws ServerArchipelException
	{
		StandardLocationPerProduct obj = po;
		genericStoreAll(obj.getID(), obj.getAllSizes());
	}
	
	/**
	 * Saves the size rows again after an update, under the existing id.
	 */
	protected void actionsAfterStore(StandardLocationPerProduct po) throws ServerArchipelException
	{
		StandardLocationPerProduct obj = po;
		genericStoreAll(obj.getID(), obj.getAllSizes());
	}
	
	
	/**
	 * Fills the row, location and area codes and the location type on the given object in place.
	 * If no row is found, the object is left as it was.
	 */
	public void getStockRoomLocationMinimalInfo(StockRoomLocation obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select ROWCODE, LOCATIONCODE,AREACODE,LOCATIONTYPE_ID from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery(); 
			if (rs.next()) {
				obj.setRowCode(rs.getString(1));
				obj.setLocationCode(rs.getString(2));
				obj.setAreaCode(rs.getString(3));
				obj.setLocationType(new LocationType(rs.getLong(4)));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Checks whether the stock quantity's location is a standard location for its product,
	 * customer, ownership flag, grade and size. The active flag is not taken into account. It
	 * returns true when a matching row with an id above zero is found.
	 */
	public boolean isLocationDefinedAsStandard(StockQuantity stockQuantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The grade test uses two comparisons. For a new, non-defect grade it reads "IN ('N', 'B')
			// AND != 'D'". For a used, non-defect grade it reads "!= 'N' AND != 'D'", which accepts
			// both 'U' and 'B'.
			String sqlStatement = 
				"select a.STANDARDLOCATIONPERPRODUCT_ID from STANDARDLOCATIONPERPRODUCT A " +
				" WHERE A.STOCKROOMLOCATION_ID = ? AND A.PRODUCT_ID = ? AND " +
				" NVL(A.CUSTOMER_ID, 0) = NVL(?, 0) AND A.CUSTOMEROWNED = ? AND " +
				" A.ALLOWEDGRADE " + (stockQuantity.getStockReservationPerGrade().getQualityGrade().isNewGarment() ?  " IN (?, 'B') "  : " != ? ") +
				" AND A.ALLOWEDGRADE " + (stockQuantity.getStockReservationPerGrade().getQualityGrade().isDefectItem() ?  " = ? "  : " != ? ") +
				" AND (A.DEFINEPERSIZE = 'N' OR   " +
				"(A.DEFINEPERSIZE = 'Y' AND  " +
				"EXISTS (SELECT B.STANDARDLOCATIONPERPRODUCT_ID FROM STANDARDLOCATIONPERSIZE B   " +
				"WHERE B.STANDARDLOCATIONPERPRODUCT_ID = A.STANDARDLOCATIONPERPRODUCT_ID AND  "+
				"B.SIZEDEFINITION_ID = ?))) ";
			
			
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, stockQuantity.getStockRoomLocation().getID());
			stmt.setLong(2, stockQuantity.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().getID());
			// The customer-owned flag is set to Y whenever the stock definition has a customer and
			// to N otherwise, and the customer id is bound to match the NVL comparison.
			if (stockQuantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer() != null) {
				stmt.setLong(3, stockQuantity.getStockReservationPerGrade().getStockDefinitionPerItem().getCustomer().getID());
				stmt.setString(4, "Y");
			} else {
				stmt.setNull(3, Types.NUMERIC);
				stmt.setString(4, "N");
			}
			// Parameters 5 and 6 fill the two grade comparisons chosen above, and parameter 7 is
			// the size, used only when the record is defined per size.
			stmt.setString(5, "N");
			stmt.setString(6, "D");
			stmt.setLong(7, stockQuantity.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().getID());
			rs = stmt.executeQuery(); 
			if ((rs.next()) && (rs.getLong(1) > 0))  {
				return true;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}	
	
	/**
	 * Takes product, size and customer data from the unique item. The given grade replaces the
	 * item's own grade when it is not null, and an item with no related customer passes -1.
	 */
	public boolean isLocationDefinedAsStandardAndActive(long stockRoomLocationID, boolean stockCustomerRelated, long stockCustomerRelatedID, boolean stockCustomerOwned, boolean bGeneralStock, UniqueItem ui, QualityGrade newQualityGrade) throws ServerArchipelException {
		return this.isLocationDefinedAsStandardAndActive(stockRoomLocationID, stockCustomerRelated, stockCustomerRelatedID, stockCustomerOwned, bGeneralStock, ui.getProduct().getID(), ui.getSizeDefinition().getID(), 
				newQualityGrade != null ? newQualityGrade : ui.getUniqueItemFixedInfo().getQualityGrade(), 
				ui.getRelatedCustomer() == null ? -1 : ui.getRelatedCustomer().getID(), ui.isCustomerOwned() );
	}
	
	
	/**
	 * Checks for an active standard location that fits the grade, customer scope, ownership and
	 * size. Customer ids are written into the SQL as literals, so only location, product and size
	 * are bound, in that order.
	 */
	public boolean isLocationDefinedAsStandardAndActive(long stockRoomLocationID, boolean stockCustomerRelated, long stockCustomerRelatedID, boolean stockCustomerOwned, boolean bGeneralStock, 
			long productID, long sizeID, QualityGrade qg, long itemCustomerID, boolean itemCustomerOwned) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String strIn = "";
			// A new grade accepts N or B, a used non-defect grade accepts U or B, and a used
			// defect grade accepts only D.
			if (qg.isNewGarment()) strIn = "'N', 'B'";
			if (!qg.isNewGarment() && !qg.isDefectItem()) strIn = "'U', 'B'";
			if (!qg.isNewGarment() && qg.isDefectItem()) strIn = "'D'";
			
			String sqlStatement = 
				" select slp.standardlocationperproduct_id \n" + 
				" from standardlocationperproduct slp\n" +
				" where slp.active = 'Y' \n" +
				"      and slp.stockroomlocation_id = ? \n" +
				"      and slp.product_id = ? \n";
			
			// Customer-related stock filters on the stock's customer. Otherwise general stock
			// needs a null customer, and any other stock filters on the item's customer. For
			// example, no customer relation, no general stock and item customer 55 gives "and
			// slp.customer_id = 55".
			if (stockCustomerRelated) {
				if (stockCustomerRelatedID > 0) {
					sqlStatement += "      and slp.customer_id = " + stockCustomerRelatedID + " \n";
				} else {
					sqlStatement += "      and nvl(slp.customer_id, 0) = 0 \n";
				}
			} else {
				if (bGeneralStock) {
					sqlStatement += "      and slp.customer_id is null " + " \n";
				} else {
					if (itemCustomerID > 0) {
						sqlStatement += "      and slp.customer_id = " + itemCustomerID + " \n";						
					} else {
						sqlStatement += "      and nvl(slp.customer_id, 0) = 0 \n";
					}
				}
			}			
			// General stock always needs customerowned N, even when the item itself is customer
			// owned.
			sqlStatement +=
				"      and slp.customerowned = '" + ((itemCustomerOwned && !bGeneralStock) ? "Y" : "N") + "' \n" +
				"      and slp.allowedgrade in (" + strIn + ") \n" +
				"      and ( (slp.definepersize = 'N') \n" +
				"            OR \n" +
				"            (slp.definepersize = 'Y' and \n" +
				"             exists (select sds.sizedefinition_id from standardlocationpersize sds \n" +
				"                     where sds.standardlocationperproduct_id = slp.standardlocationperproduct_id \n" +
				"                     and sds.sizedefinition_id = ?) \n" +
				"            ) \n" +
				"          ) ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, stockRoomLocationID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			rs = stmt.executeQuery();
			if ((rs.next()) && (rs.getLong(1) > 0))  {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}	

	/**
	 * Collects the ids of standard locations for the given products in every stock room managed by
	 * a business unit of the plant, by joining business unit, stock room, location and standard
	 * location.
	 */
	public ArrayList getAllForPlantAndProduct(long plantId, long[] productIds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement =
			"select slpp.standardlocationperproduct_id\n" +
			"  from businessunit               b,\n" +
			"       stockroom                  s,\n" +
			"       stockroomlocation          sl,\n" +
			"       standardlocationperproduct slpp\n" +
			" where s.managedbybu_id = b.businessunit_id\n" +
			"   and sl.stockroom_id = s.stockroom_id\n" +
			"   and slpp.stockroomlocation_id = sl.stockroomlocation_id\n" +
			"   and slpp.product_id in " + ABSUtil.addMarksInSQLStatement(productIds.length) +
			"   and b.plant_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The product ids fill the IN placeholders first, and the plant id is bound after
			// them. For example, with three product ids the plant id goes to position 4.
			for (int i = 0; i < productIds.length; i++) stmt.setLong(idx++, productIds[i]);
			stmt.setLong(idx++, plantId);
			rs = stmt.executeQuery();
			al = new ArrayList();
			while (rs.next()) {
				al.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The ids are returned as Long values in query order.
		return al;
	}
			
}
