/*
 * Moves customer replacement prices between CustomerReplacementPrice objects and the
 * CUSTOMERREPLACEMENTPRICE table, using the insert, update, load and delete SQL that the
 * constructor sets for the inherited persistence delegate. loadInfo, create and store get a
 * statement already prepared from that SQL and only bind and read values, so their placeholder and
 * column order must match those strings. getCollection lists the prices joined with product and
 * size definition, and hands off to getCollectionExtended when the criteria hold a
 * "showOnlyProducts" condition. That method can UNION customer prices with general replacement
 * prices reached through the customer's price lists. Both listing methods take their special
 * conditions out of the caller's SelectionCriteria before the rest become SQL.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GenericPrice;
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
 * Persistence Delegate Implementation for Class: CustomerReplacementPrice
 */
@Repository
public final class PDCustomerReplacementPrice extends PersistenceDelegate<CustomerReplacementPrice>
    implements IPDCustomerReplacementPrice {
  /**
   * Gives getCollectionExtended the size-star id, which is asked for only when the product
   * selection type is not 1.
   */
  private IPDSizeDefinition pdSizeDefinition;
  public PDCustomerReplacementPrice() {
    // Twelve placeholders in the order that createOrStore binds them for a create: the new id
    // first, then product through size billing group. The creation user and creation timestamp
    // columns are never written by this class.
    CREATE = new StringBuilder("insert into CUSTOMERREPLACEMENTPRICE (customerreplacementprice_id, product_id, sizedefinition_id, customer_id, startdate, price, systemuser_id, timestamp, ratificationstartdate, ratificationuser_id, ratificationtimestamp, sizebillinggroup_id) values (")
        .append(getParams(12)).append(")")
        .toString();
    // Eleven SET placeholders followed by the id in the WHERE clause, so a store binds the id
    // last, at position 12.
    STORE = "update CUSTOMERREPLACEMENTPRICE set product_id = ?, sizedefinition_id = ?, customer_id = ?, startdate = ?, price = ?, systemuser_id = ?, timestamp = ?, ratificationstartdate = ?, ratificationuser_id = ?, ratificationtimestamp = ?, sizebillinggroup_id = ? where customerreplacementprice_id = ? ";
    // Column 1 is the id, and loadInfo starts reading at column 2. The remaining 13 columns are
    // read in this order, with sizebillinggroup_id last.
    LOAD =  "select customerreplacementprice_id, product_id, sizedefinition_id, customer_id, startdate, price, systemuser_id, timestamp, ratificationstartdate, ratificationuser_id, ratificationtimestamp, creationuser_id, creationtimestamp, sizebillinggroup_id from CUSTOMERREPLACEMENTPRICE where customerreplacementprice_id = ? ";
    REMOVE = "delete from CUSTOMERREPLACEMENTPRICE where customerreplacementprice_id = ? ";
  }

  /**
   * Loads customer prices with product and size definition codes and current-language
   * descriptions, sorted by product code, then size code, then newest start date first. The size
   * billing group is not read here.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
	    // Any "showOnlyProducts" condition sends the call to the extended query, which also
	    // understands the product-list and contract conditions.
	    if ((sc != null) && (sc.getConditionForField("showOnlyProducts") != null) ) {
	    	return getCollectionExtended( sc );
	    }
	    SelectionCriteria.ConditionObject co = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
    	
      // The "CustomerReplacementPrice" condition only matters to the extended query. Here it is
      // dropped so that it is not turned into SQL with the other conditions. This changes the
      // caller's criteria object.
      co = sc.getConditionForField("CustomerReplacementPrice");
      if( co != null )
    	  sc.removeCondition( co );
      
      String sqlStatement = new StringBuilder("SELECT ")
	    .append(" A.CUSTOMERREPLACEMENTPRICE_ID, A.PRODUCT_ID, A.SIZEDEFINITION_ID, A.CUSTOMER_ID, A.STARTDATE, A.PRICE, A.SYSTEMUSER_ID, A.TIMESTAMP, ")
	    .append("PRODUCT.CODE, ")
	    .append(PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT")).append(", ")
	    .append("SIZEDEFINITION.CODE, ")
	    .append(PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION")).append(", ")
	    .append("A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP ")
	    .append("FROM CUSTOMERREPLACEMENTPRICE A, PRODUCT, SIZEDEFINITION ")
	    .append("WHERE A.PRODUCT_ID = PRODUCT.PRODUCT_ID AND ")
	    .append("A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ")
	    .toString();
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        // The caller's conditions are ANDed after the two join conditions, so they narrow the
        // joined rows.
        sqlStatement =  sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
      }
      sqlStatement = new StringBuilder(sqlStatement).append(" ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE ASC, A.STARTDATE DESC").toString();

      stmt = con.prepareStatement(sqlStatement);
      // The language id fills placeholders 1 and 2, which come before any placeholders from the
      // criteria. For that reason doBindVariables starts at position 3.
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      if (sqlWhere != null) {
        doBindVariables(3, stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());

     // Columns 1-8 are the price's own fields. Columns 9-12 are the product code and description,
     // then the size code and description. Columns 13-17 are the ratification and creation fields.
     while (rs.next()) {
      long id = rs.getLong(1);
      CustomerReplacementPrice customerreplacementprice = new CustomerReplacementPrice( id );
      long productId = rs.getLong(2);
      Product product = new Product(productId);
      product.setCode(rs.getString(9));
      // The product and the size definition each get a one-element description list holding only
      // the current language's text from the sub-select.
      DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(10));
      ArrayList descr = new ArrayList();
      descr.add(dob);
      product.setAllDescriptions(descr);
      customerreplacementprice.setProduct(product);
      long sizeDefinitionId = rs.getLong(3);
      SizeDefinition sd = new SizeDefinition(sizeDefinitionId);
      sd.setCode(rs.getString(11));
      dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(12));
      descr = new ArrayList();
      descr.add(dob);
      sd.setAllDescriptions(descr);
      customerreplacementprice.setSizeDefinition(sd);
      customerreplacementprice.setCustomerID(rs.getLong(4));
      customerreplacementprice.setStartDate(rs.getDate(5));
      customerreplacementprice.setPrice(rs.getDouble(6));
      customerreplacementprice.setSystemUserID(rs.getLong(7));
      customerreplacementprice.setTimestamp(rs.getTimestamp(8));
      customerreplacementprice.setRatificationStartDate(rs.getDate(13));
      customerreplacementprice.setRatificationUserID(rs.getLong(14));
      customerreplacementprice.setRatificationTimestamp(rs.getTimestamp(15));
      customerreplacementprice.setCreationUserID(rs.getLong(16));
      customerreplacementprice.setCreationTimestamp(rs.getTimestamp(17));
      al.add(customerreplacementprice);
    }
 }
    catch (Exception e) {
      // If the handler returns instead of throwing, the method returns whatever al holds at that
      // point. That is null when the failure came before the query ran.
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

	/**
	 * Reports whether the MASTERACCOUNTMANAGEMENT module is present. Any exception during the
	 * lookup counts as absent.
	 */
	private boolean isUseMasterAccManagement() {
		boolean hasMASTERACCOUNTMANAGEMENT;
		try {
			hasMASTERACCOUNTMANAGEMENT = 	AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
		} catch (Exception e) {
			hasMASTERACCOUNTMANAGEMENT = false;
		}
		return hasMASTERACCOUNTMANAGEMENT;
	}
	
	/**
	 * Builds one query from up to two halves. Rows tagged 1 come from CUSTOMERREPLACEMENTPRICE,
	 * and rows tagged 2 come from GENERALREPLACEMENTPRICE through the customer's
	 * PRICELISTPERCUSTOMER entries. Both halves return the same 24 columns, and each row becomes a
	 * CustomerReplacementPrice or a GeneralReplacementPrice.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		long languageID = getSession().getCurrentLanguage().getID();
		try {
			SelectionCriteria.ConditionObject co = null;
			// With no "showOnlyProducts" condition the type stays 1. Type 1 needs no size-star id,
			// adds no product-list filter and keeps both halves.
			int productSelectionType = 1;
			boolean checkContractOnly = false;
			boolean checkCustomerReplacementOnly = false;
			// -999 is the "no customer" sentinel. While it holds, neither half is limited to a
			// customer.
			long customerID = -999L;

			///////////////////////// extract CONDITIONS ///////////////
			co = sc.getConditionForField("showOnlyProducts");
			// Each recognised condition is read and then removed, so that only plain column
			// conditions are left for getSQLWhere.
			if ((sc != null) && (co != null)) {
				productSelectionType = ((Integer) co.value).intValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("showOnlyProductsOwnedByContract");
			if ((sc != null) && (co != null)) {
				checkContractOnly = ((Boolean) co.value).booleanValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("customer");
			if (co != null) {
				customerID = ((Long) co.value).longValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("CustomerReplacementPrice");
			if (co != null) {
				// Only the presence of this condition counts, not its value. It drops the
				// general-price half.
				checkCustomerReplacementOnly = true;
				sc.removeCondition(co);
			}
			/////////////////////////////// Start SQLs //////////////////////
			long sizeStarID = -1;
			if (productSelectionType != 1) {
				//add sizeStarId to check
				sizeStarID = pdSizeDefinition.getSizeStarID();
			}
			// The WHERE text is built once, after all special conditions are gone. It is appended
			// to both halves, so its variables are bound once per half.
			String sqlWhere = getSQLWhere(sc);
			String sqlStatement = "";
			// first column tells customer prices (1) from general prices (2)
			if (productSelectionType != 3) {
			// Columns 13-15 are -1, null and null, standing in for the price-list id, code and
			// description. Column 16 is the lowest priority among the customer's price-type-3
			// entries that have no general price list, and column 17 is such an entry's
			// DATEINACTIVE.
			sqlStatement = new StringBuilder("SELECT  ")
					.append("1, A.CUSTOMERREPLACEMENTPRICE_ID, A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, ").append(
							"        PRODUCT.PRODUCT_ID, PRODUCT.CODE, ")
					.append(
							"        SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, ").append(
							PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT")).append(", ")
					.append(PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION"))
					.append(", ")
					.append("        -1, null, null ").append(
							"        , (SELECT MIN(PLC.PRIORITY) FROM PRICELISTPERCUSTOMER PLC ").append(
							"           WHERE PLC.CUSTOMER_ID = A.CUSTOMER_ID ").append("             AND PLC.PRICETYPE = ")
					.append(3).append(" AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0) ")
					
					.append("        , (SELECT PLC.DATEINACTIVE FROM PRICELISTPERCUSTOMER PLC ")
					.append("           WHERE PLC.CUSTOMER_ID = A.CUSTOMER_ID ").append(
							"             AND PLC.PRICETYPE = ").append(3).append(
							" AND nvl(PLC.GENERALPRICELIST_ID, 0) = 0), ").append("\t\t\t\t A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP, ")
					.append("        A.SIZEBILLINGGROUP_ID, ")
					.append("        (select SBG.DESCRIPTION from SIZEBILLINGGROUP SBG ")
					.append(" where SBG.SIZEBILLINGGROUP_ID = A.SIZEBILLINGGROUP_ID) ")
					.append("FROM CUSTOMERREPLACEMENTPRICE A, PRODUCT, SIZEDEFINITION ")
					.append("WHERE A.PRODUCT_ID = PRODUCT.PRODUCT_ID AND ").append(
							"      A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ").toString();

			// The customer id is written into the SQL as a literal, not as a placeholder, so it
			// adds nothing to the binding order.
			if (customerID != -999) {
				sqlStatement = new StringBuilder(sqlStatement).append("      AND A.CUSTOMER_ID = ").append(customerID).append(
						" ").toString();
			}
			// Type 2 keeps only prices whose product is in the customer's product list, either for
			// the exact size or for the size-star id, and active today. The two date placeholders
			// are bound with the current date.
			if (productSelectionType == 2) {
				sqlStatement = new StringBuilder(sqlStatement).append("      AND EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC ").append(
						"             WHERE PLPC.CUSTOMER_ID = A.CUSTOMER_ID \n").append(
						"               AND PLPC.PRODUCT_ID = A.PRODUCT_ID \n").append(
						"               AND (PLPC.SIZEDEFINITION_ID = ").append(sizeStarID).append(" OR PLPC.SIZEDEFINITION_ID = A.SIZEDEFINITION_ID)\n")
						.append("               AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ?) \n")
						.toString();
			}
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			
			// UNION joins the customer half to the general half. Without the general half, the
			// statement ends here.
			if(!checkCustomerReplacementOnly)
				sqlStatement = new StringBuilder(sqlStatement).append(" UNION \n").toString();
			}
			
			if(!checkCustomerReplacementOnly) {
				
				// This half has the same column layout. Columns 13-17 hold the general price
				// list's id, code and description plus that customer link's priority and
				// DATEINACTIVE.
				sqlStatement = new StringBuilder(sqlStatement).append("SELECT 2, A.GENERALREPLACEMENTPRICE_ID, A.PRICE, A.STARTDATE, A.SYSTEMUSER_ID, A.TIMESTAMP, \n")
					.append("       PRODUCT.PRODUCT_ID, PRODUCT.CODE, \n")
					.append("       SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, \n")
					.append(PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT")).append(", ")
					.append(PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION"))
					.append(", ")
					.append("       GENERALPRICELIST.GENERALPRICELIST_ID, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION, PRICELISTPERCUSTOMER.PRIORITY, PRICELISTPERCUSTOMER.DATEINACTIVE, \n")
					.append("\t\t\t\tA.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP, ")
					.append("       A.SIZEBILLINGGROUP_ID, ")
					.append("       (select SBG.DESCRIPTION from SIZEBILLINGGROUP SBG ")
					.append(" where SBG.SIZEBILLINGGROUP_ID = A.SIZEBILLINGGROUP_ID) ")
					.append("FROM GENERALREPLACEMENTPRICE A, GENERALPRICELIST, PRICELISTPERCUSTOMER \n")
					.append("     , PRODUCT, SIZEDEFINITION \n")
					.append("WHERE PRICELISTPERCUSTOMER.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n")
					.append("      AND A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID \n")
					.append("      AND A.PRODUCT_ID = PRODUCT.PRODUCT_ID \n")
					.append("      AND A.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \n")
					.append(" ")
					.toString();
			
					// Limits the general prices to price lists attached to the given customer.
					if (customerID != -999) {
						sqlStatement = new StringBuilder(sqlStatement)
						.append("      AND PRICELISTPERCUSTOMER.CUSTOMER_ID = ").append(customerID).append(" ")
						.toString();
					}
					// The same product-list check as in the customer half, correlated through
					// PRICELISTPERCUSTOMER.CUSTOMER_ID instead of A.CUSTOMER_ID.
					if (productSelectionType == 2) {
						sqlStatement = new StringBuilder(sqlStatement)
						.append("      AND EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC ")
						.append("             WHERE PLPC.CUSTOMER_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID \n")
						.append("               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n")
						.append("               AND (PLPC.SIZEDEFINITION_ID = ").append(sizeStarID)
						.append(" OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) \n")
						.append("               AND PLPC.DATEACTIVE <= ? AND PLPC.DATEINACTIVE > ?) \n")
						.toString();
				}
					// Type 3 keeps only general prices whose product and size are not in the
					// customer's product list. It has no date check, so no placeholders are added.
					if (productSelectionType == 3) {
						sqlStatement = new StringBuilder(sqlStatement)
						.append("      AND NOT EXISTS (SELECT 1 FROM PRODUCTLISTPERCUSTOMER PLPC ")
						.append("             WHERE PLPC.CUSTOMER_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID \n")
						.append("               AND PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID \n")
						.append("               AND (PLPC.SIZEDEFINITION_ID = ").append(sizeStarID)
						.append(" OR PLPC.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID) ").append("          ) ")
						.toString();
					// Nested inside the type 3 branch, so the contract-only restriction to
					// GENERALPRICELIST.USAGE = 1 applies only to type 3.
					if (checkContractOnly) {
						sqlStatement = new StringBuilder(sqlStatement)
						.append("       AND GENERALPRICELIST.USAGE = ").append(1).append(" \n")
						.toString();
					}
				}
					if (sqlWhere != null) {
						sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
					}
				}
			
			// Sorts by column position across the UNION: product code, size code, priority
			// ascending, then start date, newest first.
			sqlStatement = new StringBuilder(sqlStatement).append(" ORDER BY 8, 10, 16 ASC, 4 DESC ").toString();
			Date cDate = new Date((new java.util.Date()).getTime());
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the order they appear in the text. For example, with type
			// 2, one WHERE condition and both halves: 1-2 language, 3-4 date, 5 condition, 6-7
			// language, 8-9 date, 10 condition.
			int idx = 1;
			if (productSelectionType != 3) {
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				if (productSelectionType == 2) {
					stmt.setDate(idx++, cDate);
					stmt.setDate(idx++, cDate);
				}
				if (sqlWhere != null) {
					doBindVariables(idx, stmt, sc);
					// Moves idx past the positions that doBindVariables used, so that the second
					// half starts at the next free placeholder.
					idx += sc.getNoConditions();
				}
			}

			// The general half is present whenever the customer-only flag is off, for every
			// product selection type, so it always gets its own language and optional date
			// bindings.
			if(!checkCustomerReplacementOnly) {
				stmt.setLong(idx++, languageID);
				stmt.setLong(idx++, languageID);
				if (productSelectionType == 2) {
					stmt.setDate(idx++, cDate);
					stmt.setDate(idx++, cDate);
				}
				if (sqlWhere != null) {
					doBindVariables(idx, stmt, sc);
					idx += sc.getNoConditions();
				}
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			GenericPrice gwp = null;
			SizeDefinition sd = null;
			Product product = null;
			DescriptionObject dob = null;
			SizeBillingGroup sbg = null;
			ArrayList descr = null;
			while (rs.next()) {
				idx = 1;
				// Column 1 decides which price class is built for the row.
				int type = rs.getInt(idx++);
				if (type == 1) {
					gwp = new CustomerReplacementPrice();
					gwp.setID(rs.getLong(idx++));
				} else {
					// general prices carry a negated id
					gwp = new GeneralReplacementPrice();
					// General price ids are negated, for example 42 becomes -42, so they stay
					// distinct from customer price ids in the same list.
					gwp.setID(-1 * rs.getLong(idx++));
				}

				gwp.setPrice(rs.getDouble(idx++));
				gwp.setStartDate(rs.getDate(idx++));
				gwp.setSystemUserID(rs.getLong(idx++));//userID
				gwp.setTimestamp(rs.getTimestamp(idx++));

				product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				sd = new SizeDefinition(rs.getLong(idx++));
				sd.setCode(rs.getString(idx++));
				// Column 11 is the product description and column 12 the size description, read in
				// the same order as the two sub-selects.
				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList();
				descr.add(dob);
				product.setAllDescriptions(descr);
				if (gwp instanceof CustomerReplacementPrice)
					((CustomerReplacementPrice) gwp).setProduct(product);
				else
					((GeneralReplacementPrice) gwp).setProduct(product);

				dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
				descr = new ArrayList();
				descr.add(dob);
				sd.setAllDescriptions(descr);
				if (gwp instanceof CustomerReplacementPrice)
					((CustomerReplacementPrice) gwp).setSizeDefinition(sd);
				else
					((GeneralReplacementPrice) gwp).setSizeDefinition(sd);

				// Only general rows use columns 13-15. Customer rows skip them so that idx reaches
				// the priority in column 16.
				if (gwp instanceof GeneralReplacementPrice) {
					gwp.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
					gwp.getGeneralPriceList().setCode(rs.getString(idx++));
					gwp.getGeneralPriceList().setDescription(rs.getString(idx++));
				}
				else {
					idx++;
					idx++;
					idx++;
				}
				// Priority is read for both kinds of row. For a customer row it is the MIN
				// sub-select value, and a NULL there is read as 0.
				gwp.setPriority(rs.getInt(idx++));//priority
				// Column 17 becomes the end date only for customer rows. General rows ignore their
				// DATEINACTIVE.
				if (gwp instanceof CustomerReplacementPrice) {
					gwp.setEndDate(rs.getDate(idx++));//endDate
				}
				else
					idx++;
				gwp.setRatificationStartDate(rs.getDate(idx++));
				gwp.setRatificationUserID(rs.getLong(idx++));
				gwp.setRatificationTimestamp(rs.getTimestamp(idx++));
				gwp.setCreationUserID(rs.getLong(idx++));
				gwp.setCreationTimestamp(rs.getTimestamp(idx++));
				// A NULL size billing group leaves the group unset and skips reading its
				// description. No column is read after this one, so idx is not advanced past
				// column 24.
				long sizeBillingID = rs.getLong(idx++);
				if(!rs.wasNull()) {
					sbg = new SizeBillingGroup(sizeBillingID);
					sbg.setDescription(rs.getString(idx++));
					if (gwp instanceof CustomerReplacementPrice)
						((CustomerReplacementPrice) gwp).setSizeBillingGroup(sbg);
					else
						((GeneralReplacementPrice) gwp).setSizeBillingGroup(sbg);
				}					
				al.add(gwp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
  
  /**
   * The caller passes the statement prepared from LOAD. This method binds the id at position 1 and
   * then fills the object in place from the single row.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, CustomerReplacementPrice po) throws Exception {
    ResultSet rs = null;

    try {
      CustomerReplacementPrice customerreplacementprice  = po;
      int idx = 1;
      stmt.setLong(idx++, customerreplacementprice.getID());
      rs = stmt.executeQuery();
      // A missing row is reported as a SQLException carrying the NO_DATA_FOUND code.
      if (!rs.next()) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      // idx is already 2 after binding the id, so reading starts at column 2 and skips the id
      // column.
      long productId = rs.getLong(idx++);
      customerreplacementprice.setProduct(new Product(productId));
      long sizeDefinitionId = rs.getLong(idx++);
      customerreplacementprice.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
      customerreplacementprice.setCustomerID(rs.getLong(idx++));
      customerreplacementprice.setStartDate(rs.getDate(idx++));
      customerreplacementprice.setPrice(rs.getDouble(idx++));
      customerreplacementprice.setSystemUserID(rs.getLong(idx++));
      customerreplacementprice.setTimestamp(rs.getTimestamp(idx++));
      customerreplacementprice.setRatificationStartDate(rs.getDate(idx++));
      customerreplacementprice.setRatificationUserID(rs.getLong(idx++));
      customerreplacementprice.setRatificationTimestamp(rs.getTimestamp(idx++));
      customerreplacementprice.setCreationUserID(rs.getLong(idx++));
      customerreplacementprice.setCreationTimestamp(rs.getTimestamp(idx++));
      long sizeBillingGroupId = rs.getLong(idx++);
      // The group is set only for a non-NULL id, so a NULL column leaves whatever group the object
      // already had.
      if (!rs.wasNull()) customerreplacementprice.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
    }
    finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Loads the full product and size definition objects. It depends on loadInfo having first set
   * them with their ids.
   */
  @Override
  public void loadDetails(CustomerReplacementPrice po) throws ServerArchipelException {
  	CustomerReplacementPrice customerreplacementprice = po;
    genericLoadInfo(customerreplacementprice.getProduct());
    genericLoadInfo(customerreplacementprice.getSizeDefinition());
  }

/**
 * Shared binder for create and store. A create draws a new table id, binds it first and writes it
 * into the object before the other values. A store binds the same eleven values and then the
 * object's id for the WHERE clause. It returns the new id, or 0 for a store.
 */
public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
  long id = 0;
  CustomerReplacementPrice customerreplacementprice = (CustomerReplacementPrice)po;
  int idx = 1;
  if( createOperation ) {
    id = getTableNextID(Transaction.getConnection(), "CUSTOMERREPLACEMENTPRICE");
    stmt.setLong(idx++, id);
    po.setID(id);
  }
  stmt.setLong(idx++, customerreplacementprice.getProduct().getID());
  stmt.setLong(idx++, customerreplacementprice.getSizeDefinition().getID());
  stmt.setLong(idx++, customerreplacementprice.getCustomerID());
  stmt.setDate(idx++, customerreplacementprice.getStartDate());
  stmt.setDouble(idx++, customerreplacementprice.getPrice());
  stmt.setLong(idx++, sysUserID);
  // The audit timestamp is always the current time, whatever value the object holds.
  stmt.setTimestamp(idx++, new Timestamp((new java.util.Date()).getTime()));

  stmt.setDate(idx++, customerreplacementprice.getRatificationStartDate());
  // A ratification user id of 0 is stored as NULL.
  if (customerreplacementprice.getRatificationUserID() != 0) {
    stmt.setLong(idx++, customerreplacementprice.getRatificationUserID());
  } else
    stmt.setNull(idx++, java.sql.Types.NUMERIC);
  stmt.setTimestamp(idx++,customerreplacementprice.getRatificationTimestamp());
  // With no size billing group the column is written as NULL.
  if (customerreplacementprice.getSizeBillingGroup() != null)
	  stmt.setLong(idx++, customerreplacementprice.getSizeBillingGroup().getID());
  else
	stmt.setNull(idx++, java.sql.Types.NUMERIC);
    
    if( !createOperation )
      stmt.setLong( idx++, po.getID() );

    int rows = stmt.executeUpdate();
    // An update that touches no row raises NO_DATA_FOUND. An insert is not checked this way.
    if (!createOperation && rows == 0)
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, CustomerReplacementPrice po, long sysUserID) throws Exception {
    return createOrStore( stmt, po, sysUserID, true );
  }

  @Override
  public void store(PreparedStatement stmt, CustomerReplacementPrice po, long sysUserID) throws Exception {
    createOrStore( stmt, po, sysUserID, false );
  }

  /**
   * Maps selection-criteria property names to columns under alias A, which both listing queries
   * use for their main table. Any other name throws IllegalArgumentException, and the match is
   * case sensitive.
   */
  @Override
  public String getDBColumnByProperty( String property ) {
    if( property.equals( "customer" ) ) return "A.CUSTOMER_ID";
    if( property.equals( "ratificationstartdate" ) ) return "A.RATIFICATIONSTARTDATE";
    if( property.equals( "ratificationuser_id" ) ) return "A.RATIFICATIONUSER_ID";
    if( property.equals( "ratificationtimestamp" ) ) return "A.RATIFICATIONTIMESTAMP";
    if( property.equals( "creationuser_id" ) ) return "A.CREATIONUSER_ID";
    if( property.equals( "creationtimestamp" ) ) return "A.CREATIONTIMESTAMP";
    throw new IllegalArgumentException( new StringBuilder("Wrong property : ").append(property).toString() );
  }
}
