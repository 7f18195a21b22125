/*
 * Persists customer-specific rent prices in the CUSTOMERRENTPRICE table and reads them back,
 * either alone or merged with general price list prices, for listing. The constructor sets the
 * CREATE, STORE, LOAD and REMOVE statements that the inherited PersistenceDelegate methods prepare
 * and pass to create, store and loadInfo. createOrStore binds one object's fields in the column
 * order those statements expect. getCollection joins each price to its product, size and finishing
 * method through the customer's product list entry, and hands off to getCollectionExtended when
 * the criteria carry a product selection mode. The queries written here run on the connection from
 * Transaction and pass SQLExceptions to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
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
 * Repository for CustomerRentPrice rows; the SQL text set in the constructor fixes the placeholder
 * order that createOrStore and loadInfo must follow.
 */
@Repository
public final class PDCustomerRentPrice extends PersistenceDelegate<CustomerRentPrice>
					implements IPDCustomerRentPrice
{
	public PDCustomerRentPrice()
	{
		
		// Fourteen columns and fourteen placeholders; the new ID comes first, so createOrStore
		// binds the ID before the other fields when creating.
		CREATE = "insert into CUSTOMERRENTPRICE ("
                        	+ "customerrentprice_id, productlistpercustomer_id, price, startdate, changesperweek, "
								+ "typeofrent, systemuser_id, timestamp, invoicefrequencynumber,"
								+ " ratificationstartdate, ratificationuser_id, ratificationtimestamp, "
								+ "contractcoefficient, sizebillinggroup_id)" 
								+"values (" + getParams(14) +")";
		
		// The key is the last placeholder, so in store mode createOrStore binds the other thirteen
		// fields first and the ID last.
		STORE = "update CUSTOMERRENTPRICE set productlistpercustomer_id = ?, "
								+ "price = ?, startdate = ?, changesperweek = ?, typeofrent = ?, "
								+ "systemuser_id = ?, timestamp = ?, invoicefrequencynumber = ?, "
								+ "ratificationstartdate = ?, ratificationuser_id = ?, ratificationtimestamp = ?, "
								+ "contractcoefficient = ?, sizebillinggroup_id = ? where customerrentprice_id = ? ";
		
		// Column order here is the order loadInfo reads by index; it also returns creationuser_id
		// and creationtimestamp, which CREATE and STORE never write.
		LOAD = "select customerrentprice_id, productlistpercustomer_id, price, startdate, changesperweek, typeofrent, systemuser_id, "+
						"timestamp, invoicefrequencynumber, ratificationstartdate, ratificationuser_id, ratificationtimestamp, "
						+ "creationuser_id, creationtimestamp, contractcoefficient, sizebillinggroup_id " +
				"from CUSTOMERRENTPRICE where customerrentprice_id = ? ";
		
		REMOVE = "delete from CUSTOMERRENTPRICE where customerrentprice_id = ? ";
	}


	
	@SuppressWarnings("unchecked")
	@Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// A "showOnlyProducts" condition switches to the union query, which handles that condition
		// itself instead of mapping it through getDBColumnByProperty.
		if (sc != null && sc.getConditionForField("showOnlyProducts") != null) {
			return getCollectionExtended(sc);
		}

		Connection con = Transaction.getConnection();
		StringBuilder sqlStatement;
		String sqlWhere;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GenericRentPrice> al = null;
		
		try
		{
			sqlStatement = new StringBuilder();
			sqlStatement.append("SELECT A.CUSTOMERRENTPRICE_ID, A.PRODUCTLISTPERCUSTOMER_ID, A.TYPEOFRENT, A.CHANGESPERWEEK, A.STARTDATE, A.PRICE, ");
			sqlStatement.append("A.SYSTEMUSER_ID, A.TIMESTAMP, PRODUCT.PRODUCT_ID, PRODUCT.CODE, ");
			sqlStatement.append(getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT"));
			sqlStatement.append(", ");
			sqlStatement.append("SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, ");
			sqlStatement.append(getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION"));
			sqlStatement.append(", ");			
			sqlStatement.append("FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, ");			
			sqlStatement.append(getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD"));
			sqlStatement.append(", ");			
			sqlStatement.append("A.INVOICEFREQUENCYNUMBER, A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, ");
			sqlStatement.append("A.CREATIONUSER_ID, A.CREATIONTIMESTAMP, A.contractcoefficient, A.SIZEBILLINGGROUP_ID ");
			sqlStatement.append("FROM CUSTOMERRENTPRICE A, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD ");
			sqlStatement.append("WHERE A.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID AND ");
			sqlStatement.append("PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID AND ");
			sqlStatement.append("PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND ");
			sqlStatement.append("PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID AND ");
			// A price is listed only if its customer has at least one price list of type 2 with no
			// general price list attached that is active today.
			sqlStatement.append("EXISTS (SELECT 1 FROM PRICELISTPERCUSTOMER PC WHERE PC.CUSTOMER_ID = PLPC.CUSTOMER_ID AND ");
      sqlStatement.append("PC.GENERALPRICELIST_ID IS NULL AND ");
			// The date window is half-open: a list whose DATEINACTIVE equals today is already
			// excluded, while one whose DATEACTIVE is today is included.
			sqlStatement.append("PC.PRICETYPE = 2 AND PC.DATEACTIVE <= ? AND PC.DATEINACTIVE > ? ) ");

			// Criteria fields are translated through getDBColumnByProperty, so only the properties
			// it maps can appear here.
			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				sqlStatement.append(" AND ");
				sqlStatement.append(sqlWhere);
			}
			// Within each product, size and finishing method, prices of the same rent type and
			// changes per week are listed newest start date first.
			sqlStatement.append(" ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ASC, A.TYPEOFRENT, A.CHANGESPERWEEK, A.STARTDATE DESC");
			
			
			int idx;
			stmt = con.prepareStatement(sqlStatement.toString());
			idx = 1;
			// The three language IDs fill the placeholders of the three description sub-selects,
			// which come before the two date placeholders in the statement text.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			
			// One current date fills both the DATEACTIVE and DATEINACTIVE bounds of the EXISTS
			// check.
			Date cDate = new Date(System.currentTimeMillis());
			stmt.setDate(idx++, cDate);
			stmt.setDate(idx++, cDate);
			
			// Criteria values are bound after the five fixed parameters, starting at index 6.
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);

			rs = stmt.executeQuery();

			al = new ArrayList<GenericRentPrice>(rs.getFetchSize());
			while (rs.next())
			{
				long id = rs.getLong(1);
				
				CustomerRentPrice customerrentprice = new CustomerRentPrice(id);
				long productListPerCustomerID = rs.getLong(2);
				ProductListPerCustomer plpc = new ProductListPerCustomer(productListPerCustomerID);
				Product product = new Product(rs.getLong(9));
				product.setCode(rs.getString(10));
				
				// Each product, size and finishing method gets a single description, in the
				// session language, taken from its sub-select column.
				DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(11));
				ArrayList<DescriptionObject> descr = new ArrayList<DescriptionObject>();
				descr.add(dob);
				product.setAllDescriptions(descr);
				
				plpc.setProduct(product);

				SizeDefinition sd = new SizeDefinition(rs.getLong(12));
				sd.setCode(rs.getString(13));
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(14));
				descr = new ArrayList<DescriptionObject>();
				descr.add(dob);
				sd.setAllDescriptions(descr);
				plpc.setSizeDefinition(sd);
	
				FinishingMethod fm = new FinishingMethod(rs.getLong(15));
				fm.setCode(rs.getString(16));
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(17));
				descr = new ArrayList<DescriptionObject>();
				descr.add(dob);
				fm.setAllDescriptions(descr);
				plpc.setFinishingMethod(fm);
				
				customerrentprice.setProductListPerCustomer(plpc);
				
				customerrentprice.setTypeOfRent(rs.getByte(3));
				customerrentprice.setChangesPerWeek(rs.getShort(4));
				customerrentprice.setStartDate(rs.getDate(5));
				customerrentprice.setPrice(rs.getDouble(6));
				customerrentprice.setSystemUserID(rs.getLong(7));
				customerrentprice.setTimestamp(rs.getTimestamp(8));
				// Columns 18 to 25 follow the three description columns 11, 14 and 17, so their
				// indexes skip past them.
				customerrentprice.setInvoiceFrequencyNumber(rs.getShort(18));
				customerrentprice.setRatificationStartDate(rs.getDate(19));
				customerrentprice.setRatificationUserID(rs.getLong(20));
				customerrentprice.setRatificationTimestamp(rs.getTimestamp(21));
				
				customerrentprice.setCreationUserID(rs.getLong(22));
				customerrentprice.setCreationTimestamp(rs.getTimestamp(23));
				customerrentprice.setCoefficient(rs.getDouble(24));
				
				long sizeBillingID = rs.getLong(25);
				// A NULL billing group leaves the group unset instead of creating a group with ID
				// 0.
				if (!rs.wasNull()) 
					customerrentprice.setSizeBillingGroup(new SizeBillingGroup(sizeBillingID));
				al.add(customerrentprice);
			}	
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	
	/**
	 * Supplies the size ID used in the product list matching of getCollectionExtended; it is
	 * called only when the product selection type is not 1.
	 */
	private IPDSizeDefinition pdSizeDefinition;
	/**
	 * Any failure while checking the module is logged and reported as false, so the listing
	 * carries on without master account data.
	 */
	private boolean isUseMasterAccManagement() {
		boolean hasMASTERACCOUNTMANAGEMENT = false;
		try {
			hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}	
		return hasMASTERACCOUNTMANAGEMENT;
	}		

	/**
	 * Used by getCollectionExtended to fill master account data on general price lists when that
	 * module is present.
	 */
	private IPDGeneralPriceList pdGeneralPriceList;
	
	/**
	 * Returns customer rent prices (type column 1) and general rent prices (type column 2) from
	 * one UNION statement. All rows share one column layout of 31 columns, with placeholders such
	 * as -1 or null where a kind of row has no value. The mode, contract and customer conditions
	 * are removed from the criteria before getSQLWhere runs, so only the remaining conditions are
	 * bound, once per branch. Type 3 drops the customer branch and keeps only general prices for
	 * products the customer has no product list entry for.
	 */
	public ArrayList<GenericRentPrice> getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		StringBuilder sqlStatement;
		String sqlWhere;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GenericRentPrice> al = null;
		int idx;
		long languageID = getSession().getCurrentLanguage().getID();
		try
		{
			SelectionCriteria.ConditionObject co = null;
			// 1: no product filter, 2: only products active in the customer's product list,
			// 3: only general prices for products missing from the customer's product list
			int productSelectionType = 1;
      // Only consulted in mode 3, where it limits general price lists to those with USAGE 1.
      boolean checkContractOnly = false; 
			// -999 means no customer filter; any other value is written into both branches as a
			// literal.
			long customerID = -999L;
			
      co = sc.getConditionForField("showOnlyProducts");
      if (sc != null && co != null) {
      	productSelectionType  = ((Integer)co.value).intValue();
      	sc.removeCondition(co);
      }

      co = sc.getConditionForField("showOnlyProductsOwnedByContract");
      if (sc != null && co != null) {
      	checkContractOnly  = ((Boolean)co.value);
      	sc.removeCondition(co);
      }
      
			// The customer filter is taken out of the criteria because the general branch matches
			// it on PC.CUSTOMER_ID, whereas getDBColumnByProperty maps it to the PLPC alias, which
			// that branch's outer query lacks.
			co = sc.getConditionForField("customer");
			if (co != null) {
				customerID = ((Long)co.value);
				sc.removeCondition(co);
			}	
			
			long sizeStarID = -1; 
			if (productSelectionType != 1) { 
				sizeStarID = pdSizeDefinition.getSizeStarID();
			}
			
			sqlWhere = getSQLWhere(sc);
			sqlStatement = new StringBuilder();
			// Mode 3 skips this branch, so no customer rent prices are returned in that mode.
			if (productSelectionType != 3) {
				sqlStatement.append("SELECT  1, A.CUSTOMERRENTPRICE_ID, A.PRODUCTLISTPERCUSTOMER_ID, A.TYPEOFRENT, A.CHANGESPERWEEK, " +
						"        A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
						"        PRODUCT.PRODUCT_ID, PRODUCT.CODE, " +
						"        SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " +
						"        FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, ");
				sqlStatement.append(getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT"));
				sqlStatement.append(", ");			
				sqlStatement.append(getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION"));
				sqlStatement.append(", ");			
				sqlStatement.append(getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD"));
				sqlStatement.append(", ");			
				// The general list ID, code and description slots (19 to 21) are -1 and nulls
				// here. Column 22 becomes the lowest priority among the customer's own active
				// type-2 price lists, which lets customer prices sort against general prices by
				// priority.
				sqlStatement.append(
						"        -1, null, null " +
						"        , (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC ");
					 sqlStatement.append(
						"           WHERE PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID ");
				   sqlStatement.append(
						"             AND PlC.DATEACTIVE <= ? AND PLC.DATEINACTIVE > ? ");
	         sqlStatement.append(
						"             AND PLC.PRICETYPE = 2 AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) ");
	         sqlStatement.append(
						", A.INVOICEFREQUENCYNUMBER, A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, " +
              " A.CREATIONTIMESTAMP, A.CONTRACTCOEFFICIENT, A.SIZEBILLINGGROUP_ID,");
	         sqlStatement.append(
						" (select SBG.DESCRIPTION from SIZEBILLINGGROUP SBG  where SBG.SIZEBILLINGGROUP_ID = A.SIZEBILLINGGROUP_ID) ");
	         sqlStatement.append(
						"FROM CUSTOMERRENTPRICE A,PRODUCTLISTPERCUSTOMER PLPC, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD " + 
						"WHERE A.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID AND " +
						"      PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID AND " +
						"      PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND " + 
						"      PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID AND " +
						"      EXISTS (SELECT 1 FROM PRICELISTPERCUSTOMER PC WHERE PC.CUSTOMER_ID = PLPC.CUSTOMER_ID AND " +
						"      nvl(PC.GENERALPRICELIST_ID, 0) = 0 AND " +
						"      PC.PRICETYPE = 2 AND PC.DATEACTIVE <= ? AND PC.DATEINACTIVE > ? ) ");
          // The customer ID is a long, so the appended text is always a plain number.
          if (customerID != -999L) {
          	sqlStatement.append(
						"      AND PLPC.CUSTOMER_ID = ").append(customerID).append(" ");
          }
 				  // Mode 2 also requires the product list entry itself to be active today, which
 				  // adds two date placeholders.
 				  if (productSelectionType == 2) {
					 sqlStatement.append(
							"      AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ? ");
				 }
          
				if (sqlWhere != null)
				{
					sqlStatement.append(" AND ");
					sqlStatement.append(sqlWhere);
				}
				sqlStatement.append(" UNION \n" );
			}

			// General prices have no product list entry, so column 3 is -1. The ID stays positive
			// in SQL and is negated when the row is read.
			sqlStatement.append("SELECT 2, A.GENERALRENTPRICE_ID, -1, A.TYPEOFRENT, A.CHANGESPERWEEK, \n");
			sqlStatement.append("       A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, \n");
			sqlStatement.append("       PRODUCT.PRODUCT_ID, PRODUCT.CODE, \n");
			sqlStatement.append("       SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, \n");
			sqlStatement.append("       FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, \n");
			sqlStatement.append(getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT"));
			sqlStatement.append(", ");			
			sqlStatement.append(getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID","SIZEDEFINITION"));
			sqlStatement.append(", ");			
			sqlStatement.append(getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID","FINISHINGMETHOD"));
			sqlStatement.append(", ");			
			// PC.PRIORITY of the price list that links the customer to this general list fills
			// column 22, the same slot the customer branch fills with MIN(PRIORITY).
			sqlStatement.append("       GENERALPRICELIST.GENERALPRICELIST_ID, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION, PC.PRIORITY \n");
			sqlStatement.append(", A.INVOICEFREQUENCYNUMBER, A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP,");
			// General rows have no contract coefficient, so column 29 is NULL and the reader
			// leaves the coefficient unset.
			sqlStatement.append(" null, A.SIZEBILLINGGROUP_ID, ");
		  sqlStatement.append(" (select SBG.DESCRIPTION from SIZEBILLINGGROUP SBG  where SBG.SIZEBILLINGGROUP_ID = A.SIZEBILLINGGROUP_ID) ");
			sqlStatement.append("FROM GENERALRENTPRICE A, GENERALPRICELIST, PRICELISTPERCUSTOMER PC \n");
			sqlStatement.append("     , PRODUCT, SIZEDEFINITION, FINISHINGMETHOD\n");
			sqlStatement.append("WHERE PC.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n");
			sqlStatement.append("      AND A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n");
			sqlStatement.append("      AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID \n");
			sqlStatement.append("      AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n");
			sqlStatement.append("      AND A.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n");
			sqlStatement.append("      AND PC.DATEACTIVE <= ? AND PC.DATEINACTIVE > ? \n ");
      sqlStatement.append(" ");
      
      if (customerID != -999L) {
      	sqlStatement.append("      AND PC.CUSTOMER_ID = ").append(customerID).append(" ");
      }
      
      // Mode 2 keeps a general price only if the customer has an active product list entry for its
      // product and finishing method, with either the same size or the size returned by
      // getSizeStarID.
      if (productSelectionType == 2) {
      	sqlStatement.append("      AND EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC ");
      	sqlStatement.append("             WHERE PLPC.CUSTOMER_ID = PC.CUSTOMER_ID \n");
      	sqlStatement.append("               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n");
      	sqlStatement.append("               AND (PLPC.SIZEDEFINITION_ID = ").append(sizeStarID)
      	.append(" OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n");
      	sqlStatement.append("               AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID \n");
      	sqlStatement.append("               AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ?) \n");
      }
      
      // Mode 3 is the opposite match: it keeps only general prices with no such entry, ignoring
      // the entry's active dates.
      if (productSelectionType == 3) {
      	sqlStatement.append("      AND NOT EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC ");
      	sqlStatement.append("             WHERE PLPC.CUSTOMER_ID = PC.CUSTOMER_ID \n");
      	sqlStatement.append("               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n");      	
      	sqlStatement.append("               AND (PLPC.SIZEDEFINITION_ID = ").append(sizeStarID)
        	.append(" OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n");          	       
      	sqlStatement.append("               AND PLPC.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID) ");
      	
      	if (checkContractOnly) {
      		sqlStatement.append("       AND GENERALPRICELIST.USAGE = ").append(1).append(" \n");
      	}
      }
		
			if (sqlWhere != null)
			{
				sqlStatement.append(" AND ");
				sqlStatement.append(sqlWhere);
			}
			// Positional sort over the union: product code (11), size code (13), finishing code
			// (15), rent type (4), changes per week (5), priority (22), then start date (7) newest
			// first.
			sqlStatement.append(" ORDER BY 11 ASC, 13 ASC, 15 ASC, 4 ASC, 5 ASC, 22 ASC, 7 DESC ");
			
			Date cDate = new Date(System.currentTimeMillis());
			stmt = con.prepareStatement(sqlStatement.toString());
			idx = 1;
			// Binding follows the text order: three languages, two MIN(PRIORITY) dates, two EXISTS
			// dates, two product list dates in mode 2, then the criteria. For example, mode 2 with
			// two criteria uses indexes 1 to 11 here, and the general branch starts at 12.
			if (productSelectionType != 3) {
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				
				stmt.setDate(idx++, cDate);
				stmt.setDate(idx++, cDate);
				
				stmt.setDate(idx++, cDate);
				stmt.setDate(idx++, cDate);
				if (productSelectionType == 2) {
					stmt.setDate(idx++, cDate);
					stmt.setDate(idx++, cDate);
        }			  
				if (sqlWhere != null) {
					doBindVariables(idx, stmt, sc);
					// Advancing idx by the number of conditions lets the general branch bind its
					// own copy of the same criteria values after this branch's.
					idx += sc.getNoConditions();
				}
			}
			// The general branch needs its own three language IDs and its PC date pair, plus the
			// PLPC date pair of the EXISTS check in mode 2.
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);

			stmt.setDate(idx++, cDate);
			stmt.setDate(idx++, cDate);
			if (productSelectionType == 2) {
				stmt.setDate(idx++, cDate);
				stmt.setDate(idx++, cDate);
      }		
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
				idx += sc.getNoConditions();
			}

			rs = stmt.executeQuery();

			// Object graph and descriptions are rebuilt from scratch for each row.
			al = new ArrayList<GenericRentPrice>(rs.getFetchSize());
			
			GenericRentPrice grp = null;
			FinishingMethod fm = null;
			SizeDefinition sd = null;
			Product product = null;
      DescriptionObject dob = null;
			ArrayList<DescriptionObject> descr = null;
			while (rs.next())
			{
				idx = 1;
				// Every column is read in order through one running index, so any column added to
				// either branch must be added at the same position in both and read here.
				int type = rs.getInt(idx++);
				if (type == 1) {
					grp = new CustomerRentPrice(); 					
					grp.setID(rs.getLong(idx++));
				} else {
					// general rent prices carry a negated ID
					grp = new GeneralRentPrice();	
					grp.setID(-1 * rs.getLong(idx++));
				}
 			 ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
 			 
			 // Only an SQL NULL clears the entry. General rows carry -1, so they still get an
			 // entry object, but it is attached to customer rows only.
			 if (rs.wasNull()) {
					plpc = null; 			 	
			 }
			 if (grp instanceof CustomerRentPrice)
					 ((CustomerRentPrice)grp).setProductListPerCustomer(plpc);
				
				grp.setTypeOfRent(rs.getInt(idx++));
				grp.setChangesPerWeek(rs.getInt(idx++));
				grp.setPrice(rs.getDouble(idx++));
				grp.setStartDate(rs.getDate(idx++));
				
				grp.setSystemUserID(rs.getLong(idx++));
				grp.setTimestamp(rs.getTimestamp(idx++));
	
				product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				
				sd = new SizeDefinition(rs.getLong(idx++));
				sd.setCode(rs.getString(idx++));

				fm = new FinishingMethod(rs.getLong(idx++));
				fm.setCode(rs.getString(idx++));
				
				// Columns 16 to 18 are the product, size and finishing method descriptions, read
				// in that order.
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList<DescriptionObject>();
				descr.add(dob);

				product.setAllDescriptions(descr);
				
				// Customer prices reach product, size and finishing method through their product
				// list entry; general prices hold them directly.
				if (grp instanceof CustomerRentPrice)
					plpc.setProduct(product);
				else
				  ((GeneralRentPrice)grp).setProduct(product);
			
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));				
				descr = new ArrayList<DescriptionObject>();
				descr.add(dob);
				
				sd.setAllDescriptions(descr);
				
				if (grp instanceof CustomerRentPrice)
				  plpc.setSizeDefinition(sd);
				else
				  ((GeneralRentPrice)grp).setSizeDefinition(sd);
	
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));								
				descr = new ArrayList<DescriptionObject>();
				descr.add(dob);
				fm.setAllDescriptions(descr);
				
				if (grp instanceof CustomerRentPrice)
				  plpc.setFinishingMethod(fm);
				else
				  ((GeneralRentPrice)grp).setFinishingMethod(fm);
	
				if (grp instanceof GeneralRentPrice) {
					((GeneralRentPrice)grp).setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
					((GeneralRentPrice)grp).getGeneralPriceList().setCode(rs.getString(idx++));
					((GeneralRentPrice)grp).getGeneralPriceList().setDescription(rs.getString(idx++));
					// The module check runs once for every general row. When there is no customer
					// filter, customerID is still -999 when passed on.
					if (isUseMasterAccManagement()) {
						pdGeneralPriceList.fillGenericPriceForMasterAccManagement(((GeneralRentPrice)grp).getGeneralPriceList(), customerID);
					}
				} else {
					// Customer rows skip the three placeholder list columns so that idx lands on
					// the priority column.
					idx++;
					idx++;
					idx++;
				}

				grp.setPriority(rs.getInt(idx++));
				
				grp.setInvoiceFrequencyNumber(rs.getInt(idx++));
				grp.setRatificationStartDate(rs.getDate(idx++));
				grp.setRatificationUserID(rs.getLong(idx++));
				grp.setRatificationTimestamp(rs.getTimestamp(idx++));
				
				grp.setCreationUserID(rs.getLong(idx++));
				grp.setCreationTimestamp(rs.getTimestamp(idx++));
			
				double contractCoefficient = rs.getDouble(idx++);
				// The coefficient is NULL for general rows, so they keep whatever default the
				// object has.
				if (!rs.wasNull())
					grp.setCoefficient(contractCoefficient); 

				long sizeBillingID = rs.getLong(idx++);
				// The description (column 31) is read only when a group exists; it is the last
				// column, so leaving idx unadvanced does not shift any later read.
				if (!rs.wasNull()) {
					grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingID));
					grp.getSizeBillingGroup().setDescription(rs.getString(idx++));
				}
				al.add(grp);							
			}			
		} catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}

	
	/**
	 * Copies every rent price of one product list entry onto another entry, each as a new row with
	 * a new ID. The returned list holds only the copies that a unique constraint rejected; it is
	 * empty when all copies succeed or when the old entry has no prices. Any other exception goes
	 * to ExceptionHandlerServer.
	 */
	@Override
	public List<CustomerRentPrice> copyCustomerRentPrice(long plpcOldID, long plpcNewID) throws ServerArchipelException {
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<CustomerRentPrice> crpList = new ArrayList<CustomerRentPrice>();
		
		try {
			stmt = conn.prepareStatement("select crp.customerrentprice_id  from customerrentprice crp  where crp.productlistpercustomer_id = ?");
		  stmt.setLong(1,plpcOldID);
		  rs = stmt.executeQuery();

			while (rs.next())
			{
				long crpID = rs.getLong(1);
				CustomerRentPrice crp = new CustomerRentPrice(crpID);
				
				// Fills the price from its stored row first, so the copy carries the original's
				// price, dates, coefficient and billing group.
				loadInfo(crp);
				// Resetting the ID and moving the price to the new entry before create makes the
				// insert a new row instead of touching the original.
				crp.setID(-1);
				crp.setProductListPerCustomer(new ProductListPerCustomer(plpcNewID));
				try
				{
					create(crp);
				} catch (UniqueConstrainedException uce) {
					crpList.add(crp);   // unsuccessful price copy
				}
			}			
		}  catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return crpList;
	}


	
	
	/**
	 * Binds the price's ID to the LOAD statement and fills the object from the single matching
	 * row. A missing row raises an SQLException carrying NO_DATA_FOUND.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRentPrice po) throws Exception
	{
		ResultSet rs = null;

		try
		{
			CustomerRentPrice customerrentprice = po;

			int idx = 1;
			stmt.setLong(idx++, customerrentprice.getID());
			
			rs = stmt.executeQuery();

			if (rs.next())
			{
				// Column 1 is the ID already known, so reading starts at 2 and follows LOAD's
				// column list exactly.
				idx = 2;

				long productListPerCustomerID = rs.getLong(idx++);
				customerrentprice.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerID));
				customerrentprice.setPrice(rs.getDouble(idx++));
				customerrentprice.setStartDate(rs.getDate(idx++));
				customerrentprice.setChangesPerWeek(rs.getShort(idx++));
				customerrentprice.setTypeOfRent(rs.getByte(idx++));
				customerrentprice.setSystemUserID(rs.getLong(idx++));
				customerrentprice.setTimestamp(rs.getTimestamp(idx++));
				customerrentprice.setInvoiceFrequencyNumber(rs.getShort(idx++));
				customerrentprice.setRatificationStartDate(rs.getDate(idx++));
				customerrentprice.setRatificationUserID(rs.getLong(idx++));
				customerrentprice.setRatificationTimestamp(rs.getTimestamp(idx++));
												
				customerrentprice.setCreationUserID(rs.getLong(idx++));
				customerrentprice.setCreationTimestamp(rs.getTimestamp(idx++));
				
				customerrentprice.setCoefficient(rs.getDouble(idx++));
				
				long sizeBillingID = rs.getLong(idx++);
				// A NULL group column leaves the billing group unset rather than pointing to ID 0.
				if (!rs.wasNull()) 
					customerrentprice.setSizeBillingGroup(new SizeBillingGroup(sizeBillingID));				
			}  else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the product list entry and, only when present, the billing group through genericLoad;
	 * both must already be set, as loadInfo does.
	 */
	@Override
	public void loadDetails(CustomerRentPrice po) throws ServerArchipelException
	{
		CustomerRentPrice customerrentprice = po;
		genericLoad(customerrentprice.getProductListPerCustomer());
		if(customerrentprice.getSizeBillingGroup() != null) 
			genericLoad(customerrentprice.getSizeBillingGroup());
	}

	/**
	 * Binds the fields shared by CREATE and STORE in their column order and runs the statement. On
	 * create it takes the next table ID, binds it first and sets it on the object, then returns
	 * it; on store it binds the object's ID last and returns 0. The product list entry must be
	 * set, since its ID is read without a null check.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		CustomerRentPrice customerrentprice = (CustomerRentPrice)po;
		int idx = 1;
		if (createOperation)
		{					  
			id = getTableNextID(Transaction.getConnection(), "CUSTOMERRENTPRICE");
			stmt.setLong(idx++, id);
			po.setID(id);
		}		
		stmt.setLong(idx++, customerrentprice.getProductListPerCustomer().getID());

		stmt.setDouble(idx++, customerrentprice.getPrice());
		stmt.setDate(idx++, customerrentprice.getStartDate());
		stmt.setInt(idx++, customerrentprice.getChangesPerWeek());
		stmt.setInt(idx++, customerrentprice.getTypeOfRent());
		// The user and timestamp columns always record the caller's sysUserID and the current
		// time, not values carried on the object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

		
		stmt.setInt(idx++, customerrentprice.getInvoiceFrequencyNumber());

		stmt.setDate(idx++, customerrentprice.getRatificationStartDate());
		// A ratification user ID of 0 is written as NULL.
		if (customerrentprice.getRatificationUserID() != 0) {
			stmt.setLong(idx++, customerrentprice.getRatificationUserID());
		} else{
			stmt.setNull(idx++, java.sql.Types.NUMERIC);			
		}
			
		stmt.setTimestamp(idx++, customerrentprice.getRatificationTimestamp());

		stmt.setDouble(idx++, customerrentprice.getCoefficient());
		if (customerrentprice.getSizeBillingGroup() != null)
			stmt.setLong(idx++, customerrentprice.getSizeBillingGroup().getID());
		else
			stmt.setNull(idx++, java.sql.Types.NUMERIC);			
		
		// Store mode only: the ID fills the WHERE placeholder after the thirteen set columns.
		if (!createOperation)
			stmt.setLong(idx++, po.getID());
		
 		int rows = stmt.executeUpdate();
		// An update that touches no row means the ID does not exist, and is reported as
		// NO_DATA_FOUND; inserts do not check the count.
		if (!createOperation)
 		  if (rows == 0)
			  throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, CustomerRentPrice po, long sysUserID) throws Exception
	{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerRentPrice po, long sysUserID) throws Exception
	{
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only these properties can be filtered. Any other name throws, so callers must not pass
		// other fields in the SelectionCriteria. The "customer" mapping uses the PLPC alias of
		// the PRODUCTLISTPERCUSTOMER table.
		if (property.equals("customer")) {
			return "PLPC.CUSTOMER_ID";
		} else
		if (property.equals("ratificationstartdate")) {
			return "A.RATIFICATIONSTARTDATE";
		} else
		if (property.equals("ratificationuser_id")) {
			return "A.RATIFICATIONUSER_ID";
		} else
		if (property.equals("ratificationtimestamp")) {
			return "A.RATIFICATIONTIMESTAMP";
		} else
			
		if (property.equals("creationuser_id")) {
			return "A.CREATIONUSER_ID";
		} else
		if (property.equals("creationtimestamp")) {
			return "A.CREATIONTIMESTAMP";
		} else	
		if (property.equals("sizebillinggroup_id")) {
			return "A.SIZEBILLINGGROUP_ID";
		}	else
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Sets one contract coefficient on every rent price attached to any product list entry of the
	 * customer, whatever its dates. The statement is closed by try-with-resources, and any
	 * exception goes to ExceptionHandlerServer.
	 */
	@Override
	public void updateCustomerRentPriceCoefficient(long customerId, double coefficient) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		String sqlStatement = "update customerrentprice crp set crp.contractcoefficient = ? " + 
		        "where crp.productlistpercustomer_id  in (select plpc.productlistpercustomer_id from productlistpercustomer plpc where plpc.customer_id = ?)";

		try (PreparedStatement stmt = con.prepareStatement(sqlStatement)) {
			stmt.setDouble(1, coefficient);
			stmt.setLong(2, customerId);
  		stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
