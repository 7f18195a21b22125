package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.la.LAProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct{
	
	@Override
	public int getPackingSequence(long productID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		// The plant-specific packing sequence from PLANTPRODUCTSETTINGS overrides the product's
		// own value. The outer join keeps the product row when no plant setting exists, and the
		// CASE then falls back to PRODUCT.PACKINGSEQUENCE.
		String sqlStatement = "select (CASE WHEN pps.packingsequence is null THEN p.PACKINGSEQUENCE ELSE pps.packingsequence END) seq\n"
				+ "from product p\n"
				+ "left outer join plantproductsettings pps\n"
				+ "on pps.product_id = p.product_id and pps.plant_id = ? \n"
				+ "where p.product_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// An unknown product gives 0, and so does any exception below, so callers cannot tell
			// "no sequence" from "not found" or "failed".
			if(!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.product.IPDProduct#getAllProductsForTouchScreenSearch(obvatia.util.SelectionCriteria)
	 */
	@Override
	public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList result = null;
		String sqlStatement = null;
		String sqlWhere = null;
		Language language = getSession().getSysUserProfile().getLanguage(); 
		long languageID = language.getID();		
		try {
			sqlStatement = "SELECT PRODUCT.PRODUCT_ID,\n" +
						"PRODUCT.CODE,\n" +
						getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID","PRODUCT") + ",\n" +
						getCFsDescriptionSubSelect("PRODUCT.COLOR_ID","COLOR") + ",\n" +
						getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID","FABRIC") + ",\n" +
						"PRODUCTGROUP.CODE,\n" +
						"PRODUCT.SIZEBREAKDOWN\n" +
					"FROM PRODUCT,\n" +
						"PRODUCTGROUP\n" +
					"WHERE PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
			if (sc != null) {
				sqlWhere = getSQLWhere(sc);
			}
			if (sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere; 
			}
			// Sorts by the third select column, the product description in the user's language,
			// not by code.
			sqlStatement = sqlStatement.concat(" order by 3 asc");
			stmt = con.prepareStatement(sqlStatement);
			// The first three placeholders belong to the three description sub-selects in the
			// select list, one language ID each. The WHERE-clause variables from the selection
			// criteria must therefore start at index 4. Adding a sub-select column shifts that
			// start.
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			result = new ArrayList();
			Product product = null;
			while (rs.next()) {
				idx=1;
				product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setColor(new Color());
				product.getColor().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setFabric(new Fabric());
				product.getFabric().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(idx++));
				// Only the exact string "Y" counts as a size breakdown. Null or any other value
				// means false.
				product.setSizeBreakDown("Y".equals(rs.getString(idx++)));
				result.add(product);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally  {
			DbUtils.close(rs, stmt);
		}
		// Stays null when the query fails, because the list is created only after executeQuery
		// succeeds.
		return result;
	}    
	@Override
	public Product loadProdSizesAndProdFM(Product product)
				  throws ServerArchipelException {
		// Null or a non-positive ID means an unsaved product. Nothing is loaded and null is
		// returned instead of the argument.
		if (product == null || product.getID() <= 0) {
			return null;
		}
		product.setAllProductSizes(genericLoadAll(product.getID(), ProductSize.class));
		product.setAllProductFinishingMethods(genericLoadAll(product.getID(), ProductFinishingMethod.class));
		String sizeBreakDown = (String)HelperService.getObjectByCode("PRODUCT",
										"SIZEBREAKDOWN", 1,
										new String[] { "PRODUCT_ID" },
										new Object[] { product.getID() } );
		product.setSizeBreakDown("Y".equals(sizeBreakDown));
		return product;
	}	
	/* (non-Javadoc)
	 * @see obvatia.dal.product.IPDProduct#getProcessingBUByProductGroup(long, long)
	 */
	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID)
				  throws ServerArchipelException {
		// -1 means "no preferred business unit": the first row by business unit code is taken.
		return getProcessingBUByProductGroup(productID, customerID, -1);
	}	
	@Override
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID)
				  throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		// A customer can have several activity rows for the product group's activity. They are
		// ordered by business unit code so that, without a preferred unit, the result is the
		// alphabetically first one.
		String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID,\n" +
				     "       (select BU.CODE\n" +
				     "          from BUSINESSUNIT BU\n" +
				     "         where BU.BUSINESSUNIT_ID = " +
				     "CA.PROCESSBUSINESSUNIT_ID)\n" +
				     "  from CUSTOMERACTIVITIES CA\n" +
				     " where CA.ACTIVITY_ID = (select PG.ACTIVITY_ID\n" +
				     "                           from PRODUCTGROUP PG, PRODUCT P\n" +
				     "                          where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" +
				     "                            and P.PRODUCT_ID = ?)\n" +
				     "   and CA.CUSTOMER_ID = ?\n" +
				     " order by 2 asc";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if (!(rs.next())) { 
				return null;
			}
			index = 1;
			BusinessUnit bu = new BusinessUnit(rs.getLong(index++));
			bu.setCode(rs.getString(index++));
			// the first row is not the requested default: look for it among the remaining rows
			if (defaultBusinessUnitID != -1 && bu.getID() != defaultBusinessUnitID) {
				while (rs.next()) {
					index = 1;
					long businessUnitID = rs.getLong(index++);
					if (businessUnitID == defaultBusinessUnitID) {
						bu = new BusinessUnit(businessUnitID);
						bu.setCode(rs.getString(index++));
						genericLoad(bu);
						return bu;
					}
				}
				return null;
			}
			genericLoad(bu);
			return bu;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	@Override
    public Product getProductFabricInfo(long productID, long languageID)
				  throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		
		try {
			String sqlStatement = new StringBuilder()
					.append("select  p.remarkforweb, \n ")
					.append(getCFsDescriptionSubSelect("P.COLOR_ID","COLOR", String.valueOf(languageID)))
					.append(", ").append(" ")
					.append(getCFsDescriptionSubSelect("P.FABRIC_ID","FABRIC", String.valueOf(languageID)))
					.append(", p.image_id ")
					.append("  from product p \n")
					.append(" where p.product_id = ? ")
					.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (!rs.next()) {
				return null;
			}
			Product product = new Product(productID);
			// REMARKFORWEB is read as a character stream, so it is taken first, before moving on
			// to later columns.
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));
			Color color = new Color();
			ArrayList descrColor = new ArrayList(1);
			DescriptionObject dobColor = new DescriptionObject();
			dobColor.setLanguage(new Language(languageID));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor);
			color.setAllDescriptions(descrColor);
			product.setColor(color);
			
			Fabric fabric = new Fabric();
			ArrayList descrFabric = new ArrayList(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languageID));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF);
			fabric.setAllDescriptions(descrFabric);
			product.setFabric(fabric);
			// A null IMAGE_ID reads as 0 through getLong, so the product always gets an Image
			// object, possibly with ID 0.
			product.setImage(new Image(rs.getLong(idx++)));
			return product;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	} 
	/* (non-Javadoc)
	 * @see obvatia.dal.product.IPDProduct#getGetDefaultSalesGrade(long)
	 */
	@Override
	public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		String sqlStatement = "select DEFAULTSALESGRADE_ID \n" +
				"from product p\n" +
				"where p.product_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if (!(rs.next())) {
				return null;
			}
			QualityGrade qualityGrade = new QualityGrade(rs.getLong(1));
			return qualityGrade;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see obvatia.dal.product.IPDProduct#getAllProductsFromDeliveryHistory(java.util.ArrayList, long)
	 */
	@Override
	public ArrayList<Product> getAllProductsFromDeliveryHistory(ArrayList<Long> customerIDs, long languageID)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> result = null;
		con = Transaction.getConnection();
		try {
			String sqlStatement = new StringBuilder()
					.append("select distinct P.PRODUCT_ID, P.CODE, \n")
					.append(" COALESCE ( (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = P.PRODUCT_ID and PRODUCT_DESC.LANGUAGE_ID = ?), ")
					.append(" (select DESCRIPTION from PRODUCT_DESC where PRODUCT_DESC.PRODUCT_ID = P.PRODUCT_ID and PRODUCT_DESC.LANGUAGE_ID = ?) ) \n")
					.append("from PRODUCT P \n")
					.append("where exists (select 1\r\n")
					.append("          from DELIVERYHISTORY DH\r\n")
					.append("           where dh.product_link_id = p.product_id \r\n")
					.append("           and DH.CUSTOMER_LINK_ID in (")
					.append(getParams(customerIDs.size()))
					.append(")) \n")
					.append(" order by P.CODE ")
					.toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			for (Long l : customerIDs) {
				stmt.setLong(index++, l);
			}
			rs = stmt.executeQuery();
			result = new ArrayList<Product>();
			Product p = null;
			while (rs.next()) {
				index=1;
				p = new Product(rs.getLong(index++));
				p.setCode(rs.getString(index++));
				p.addDescription(new DescriptionObject('X', null, rs.getString(index++)));
				// SELECT DISTINCT already removes duplicate rows. This check also depends on
				// Product equality and costs a linear scan per row.
				if (!result.contains(p)) {
					result.add(p);
				}
			}
			return result;
		} catch (Exception e) {
			result = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	@Override
	public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		try {
			boolean hasRelatedLoanBilling = false;
			try {
				// A NullPointerException from the module lookup is treated as "module not
				// installed", so the loan column is left out.
				hasRelatedLoanBilling = AppServer.getInstance().hasModule("RELATEDLOANBILLING");
			} catch (NullPointerException npe) {
				hasRelatedLoanBilling = false;
			}
			String sqlStatement = "update product set rentturnovergroup_id = ?, "; 
			sqlStatement +=				    	    "washturnovergroup_id = ?, ";
			sqlStatement +=				    	    "washcogturnovergroup_id = ?, ";
			sqlStatement +=				    	    "replacementturnovergroup_id = ?, ";
			sqlStatement +=				    	    "salesturnovergroup_id = ?, "; 
			sqlStatement +=				    	    "lossturnovergroup_id = ?, ";
			sqlStatement +=				    	    "advanceturnovergroup_id = ?, ";
			sqlStatement +=				    	    "correctionsturnovergroup_id = ?, ";
			sqlStatement +=				    	    "SYSTEMUSER_ID = ?, ";
			sqlStatement +=				    	    "TIMESTAMP = ?, ";
			sqlStatement +=				    	    "rentnotretturnovergroup_id = ? ";
			// The loan turnover group column and its placeholder exist only with the module. The
			// product ID must stay the last bound value in both branches.
			if (hasRelatedLoanBilling) {
				sqlStatement += ",loanturnovergroup_id = ? ";
				sqlStatement += " where product_id = ? ";
			} else {
				sqlStatement += "where product_id = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Every turnover group getter must return a non-null group. A missing one throws, the
			// exception is handled, and the row is not updated.
			stmt.setLong(index++, p.getRentTurnoverGroup().getID());
			stmt.setLong(index++, p.getWashTurnoverGroup().getID());
			stmt.setLong(index++, p.getWashCOGTurnoverGroup().getID());
			stmt.setLong(index++, p.getReplacementTurnoverGroup().getID());
			stmt.setLong(index++, p.getSalesTurnoverGroup().getID());
			stmt.setLong(index++, p.getLossTurnoverGroup().getID());
			stmt.setLong(index++, p.getAdvanceTurnoverGroup().getID());
			stmt.setLong(index++, p.getCorrectionsTurnoverGroup().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			// Stamps the change with the session user and the app server's clock, not the database
			// time.
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, p.getRentNotRetTurnoverGroup().getID());
			if (hasRelatedLoanBilling) {
				stmt.setLong(index++, p.getLoanTurnoverGroup().getID());
			}
			stmt.setLong(index++, p.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	@Override
	public long determineLanguageTranslateDescriptionLA(long webUserID, long customerID) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long languageID = -1L;
		con = Transaction.getConnection();
		// The description language is chosen in this order: the web user's language, then the
		// customer's, then the plant's, and finally the lowest-ID language marked for translation.
		// Only languages flagged translatedescription = 'Y' qualify at each step.
		String sqlStatement = "select w.webuser_id,\n" + 
				"       c.customer_id,\n" +
				"       coalesce((select l1.language_id\n" +
				"                  from languages l1\n" +
				"                 where l1.language_id = w.language_id\n" +
				"                   and l1.translatedescription = 'Y'),\n" +
				"                (select l2.language_id\n" +
				"                   from languages l2\n" +
				"                  where l2.language_id = c.language_id\n" +
				"                    and l2.translatedescription = 'Y'),\n" +
				"                (select l3.language_id\n" +
				"                   from languages l3\n" +
				"                  where l3.language_id = p.language_id\n" +
				"                    and l3.translatedescription = 'Y'),\n" +
				"                (select min(l4.language_id)\n" +
				"                   from languages l4\n" +
				"                  where l4.translatedescription = 'Y')) language_id\n" +
				"  from webusercustomer wc, webuser w, customer c, plant p\n" +
				" where wc.webuser_id = w.webuser_id\n" +
				"   and wc.customer_id = c.customer_id\n" +
				"   and p.plant_id = w.plant_id\n" +
				"   and w.webuser_id = ?\n" +
				"   and c.customer_id = ?\n";
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// No link between this web user and customer leaves -1. The description sub-selects
			// later then match no language and return null descriptions.
			if(rs.next())
			{
				languageID = rs.getLong(3);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			}
		}
		return languageID;
	}
	private void populateLastCustomerProduct(long customerID) throws ServerArchipelException
	{
		Connection conn = null;
		CallableStatement stmt = null;
		try{
			conn = Transaction.getConnection();
			// The stored procedure fills LACUSTOMERPRODUCT for the customer. The query in
			// getProductDataOnlyLA reads only that table, so this call must run first.
			stmt = conn.prepareCall("{call populate_lacustomerproduct(?)}");
			if(stmt == null) {
				return;
			}
			int i=1;
			stmt.setLong(i++, customerID);
			stmt.execute();
		}
		catch(Exception thr){
			ExceptionHandlerServer.handle(thr);
			// On failure the whole current transaction is rolled back, not just this call. The LA
			// product query that follows then sees whatever the table held before.
			Transaction.rollback();
		}
		finally {
			DbUtils.close(stmt);
		}
		
	}
	private ArrayList<LAProductDTO> getProductDataOnlyLA(long languageID, long customerID) throws ServerArchipelException
	{
		ArrayList<LAProductDTO> products = new ArrayList<LAProductDTO>();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		con = Transaction.getConnection();
		String sqlStatement = "select a.lacustomerproduct_id,\n" +
				"       a.customer_id,\n" +
				"       a.product_id,\n" +
				"       a.sizedefinition_id,\n" +
				"       a.finishingmethod_id,\n" +
				"       a.productcode,\n" +
				"       a.sizecode,\n" +
				"       a.finmethodcode,\n" +
				"       nvl(a.productcustomdesc,\n" +
				"           (select pd.description\n" +
				"              from product_desc pd\n" +
				"             where pd.product_id = a.product_id\n" +
				"               and pd.language_id = ?)) productdesc,\n" +
				"       (select sd.description\n" +
				"          from sizedefinition_desc sd\n" +
				"         where sd.sizedefinition_id = a.sizedefinition_id\n" +
				"           and sd.language_id = ?) sizedesc,\n" +
				"       (select fd.description\n" +
				"          from finishingmethod_desc fd\n" +
				"         where fd.finishingmethod_id = a.finishingmethod_id\n" +
				"           and fd.language_id = ?) finmethoddesc,\n" +
				"       a.typeofmerchandise,\n" +
				"       a.sizesequence,\n" +
				"       a.codeuniquely,\n" +
				"       a.onsiteinventorycount\n" +
				"  from lacustomerproduct a\n" +
				" where a.customer_id = ?\n";
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, customerID);
			
			LAProductDTO product = null;
			rs = stmt.executeQuery();
			int index = 1;
			while(rs.next())
			{
				index = 1;
				product = new LAProductDTO();
				product.setCustomerProductID(rs.getLong(index++));
				product.setCustomerID(rs.getLong(index++));
				product.setProductID(rs.getLong(index++));
				product.setSizeDefinitionID(rs.getLong(index++));
				product.setFinishingMethodID(rs.getLong(index++));
				product.setProductCode(rs.getString(index++));
				product.setSizeCode(rs.getString(index++));
				product.setFinishingMethodCode(rs.getString(index++));
				product.setProductDescription(rs.getString(index++));
				product.setSizeDescription(rs.getString(index++));
				product.setFinishingMethodDescription(rs.getString(index++));
				product.setTypeOfMerchandise(rs.getLong(index++));
				product.setSizeSequence(rs.getLong(index++));
				product.setCodeUniquely(rs.getString(index++));
				product.setOnSiteInventory(rs.getString(index++));
				products.add(product);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			}
		}
		return products;
	}
	@Override
	public ArrayList<LAProductDTO> getProductDataForLA(long webUserID, long customerID) throws ServerArchipelException
	{
		// The language is resolved before the table is refreshed. Neither step depends on the
		// other's output, but both must finish before the read.
		long languageID = determineLanguageTranslateDescriptionLA(webUserID, customerID);
		populateLastCustomerProduct(customerID);
		return getProductDataOnlyLA(languageID, customerID);
	}

}
