package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> 
										 implements IPDProduct {

	@Override
	public ArrayList getAllProductListPerCustomerforPDAExport(long customer_id
			, long language_id, Date dateRoute) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION","CODE", "SIZEDEFINITION_ID", "*");
			// Rows are ordered by product id first, as the grouping loop needs. On the "AUS"
			// database the sizes are then ordered by size code, elsewhere by sequence number.
			sqlStatement = "select distinct P.PRODUCT_ID ," 
					   + " P.CODE, " 
					         + " (select PD.DESCRIPTION from PRODUCT_DESC pd  " 
					   + " where PD.PRODUCT_ID = P.PRODUCT_ID " 
					   + "   and PD.LANGUAGE_ID = ?), " 
					   + " PS.SIZEDEFINITION_ID, PS.SEQUENCENUMBER, SD.CODE " 
					   + " from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, PRODUCTSIZE PS, SIZEDEFINITION SD "
					   + " where PLPC.CUSTOMER_ID = ? "
					   + " and  PLPC.PRODUCT_ID = P.PRODUCT_ID "  
					   + " and  P.TYPEOFMERCHANDISE = " + 2
					   + " and ? < PLPC.DATEINACTIVE " 
					   + " and PLPC.SIZEDEFINITION_ID = ? " 
					   + " and P.PRODUCT_ID = PS.PRODUCT_ID " 
					   + " and SD.SIZEDEFINITION_ID  = PS.SIZEDEFINITION_ID "
					   + " and PS.SIZEDEFINITION_ID <> ? " 
					   + " and P.ACTIVE = ? "
					   + " and PS.ACTIVE = ? "
					   + " order by P.PRODUCT_ID" 				 
					   + ("AUS".equals(AppServer.getInstance().getDatabaseCode())
							   ? ",SD.CODE " : ",PS.SEQUENCENUMBER ");


			stmt = con.prepareStatement(sqlStatement);
			// must bind: items
			int index = 1;
			stmt.setLong(index++, language_id);
			stmt.setLong(index++, customer_id);
			stmt.setDate(index++, dateRoute);
			// The "*" size definition is bound twice. The first match keeps only list entries
			// defined for "*". The second keeps "*" itself out of the product's size list.
			stmt.setLong(index++, sizestar_id);
			stmt.setLong(index++, sizestar_id);
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			rs = stmt.executeQuery();			

			// The fetch size is only used as the starting capacity, and the list still grows as
			// needed.
			resultArrayList = new ArrayList(rs.getFetchSize());

			// must build: resultArrayList
			long prevprod   = -1;
			Product product = null;
			while (rs.next()) {

				// Rows arrive sorted by PRODUCT_ID, so all sizes of one product are consecutive. A
				// new product starts only when the id changes, and the finished one is stored at
				// that moment.
				if (prevprod != rs.getLong(1)) {
					if ( product  != null) {
						resultArrayList.add(product);
					}
					prevprod  =  rs.getLong(1);
					product   =  new Product(rs.getLong(1));
					product.setCode(rs.getString(2));
					product.addDescription(new DescriptionObject('X' , null , rs.getString(3) ));
					// fall back to the main product description
					if (product.getStrDescription()==null || "".equals(product.getStrDescription())) {
						product.setAllDescriptions(new ArrayList());
						product.addDescription( new DescriptionObject('X',null
						               ,DescriptionObjectPDHelper.getDescription(
								       "PRODUCT"
				                       ,product.getID(),getSession().getCurrentLanguage().getID()
				                       ,getSession().getLocale() ) ));		        
					}
				}

				// Every row carries one size, including the row that opened the product, so a
				// product with three sizes yields three addProductSize calls.
				ProductSize ps = new ProductSize(rs.getLong(4));
				ps.setCode(rs.getString(6));
				product.addProductSize(ps);

			}
			// The last product is never followed by an id change, so it is added here. With no
			// rows nothing is added and the list stays empty.
			if ( product  != null) {
				resultArrayList.add(product);
			}

			return resultArrayList;

		} catch (SQLException e) {
			// After the handler returns, the method falls through to return null instead of a
			// list.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	@Override
	public ArrayList getAllFinMethodPLPCForPDAExport(long customer_id, long prod_id, Date dateRoute) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {

			// FINISHINGMETHOD is joined only to restrict results to active finishing methods. Just
			// the ids are returned.
			sqlStatement =
				" select distinct PLPC.FINISHINGMETHOD_ID  " 
				+ " from PRODUCTLISTPERCUSTOMER PLPC , FINISHINGMETHOD FM "
				+ " where PLPC.CUSTOMER_ID = ? " 
				+ " and   PLPC.PRODUCT_ID = ? "
				+ " AND  PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID "
				+ " AND  FM.ACTIVE = ? "
				+ " and ? < PLPC.DATEINACTIVE " 
				+ " order by PLPC.FINISHINGMETHOD_ID ";

			stmt = con.prepareStatement(sqlStatement);
			// must bind: items
			int index = 1;
			stmt.setLong(index++, customer_id);
			stmt.setLong(index++, prod_id);
			stmt.setString(index++, "Y");
			stmt.setDate(index++,dateRoute);
			rs = stmt.executeQuery();			

			resultArrayList = new ArrayList(rs.getFetchSize());


			while (rs.next()) {

				// Only the id is set on each FinishingMethod.
				resultArrayList.add(new FinishingMethod(rs.getLong(1)));
			}                    

			return resultArrayList;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
	@Override
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerId, long distributionPoint_id, int salesonly)
			throws ServerArchipelException {
		// Garments are included by default.
		return getGarmentsAndNonGarmentsForWorkOrder(customerId, distributionPoint_id, false, salesonly);
	}
	/**
	 * Loads the customer's model products, plus the parent products that have
	 * no model product of the same merchandise type in the customer's list.
	 * salesonly: 0 = rental only, 1 = sales only, anything else = no filter.
	 */
	@Override
	public ArrayList getGarmentsAndNonGarmentsForWorkOrder(long customerId, long distributionPoint_id
			, boolean excludeGarments, int salesonly)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;

		try {

			sqlStatement = 
				"select distinct PRODUCT.PRODUCT_ID "    
				+ "from PRODUCTLISTPERCUSTOMER, PRODUCT "    
				+ "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "    
				+ "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "
				+ "and PRODUCT.MODEL = 'Y' "
				+ "and (" 
				+ (!excludeGarments? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ")
				+ " (PRODUCT.TYPEOFMERCHANDISE = 1)) and " 
				+ "PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID "
				+ " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "
				;

			// The distribution point filter is added only for positive ids. Its bind is skipped
			// under the same condition, which keeps the placeholder count in step.
			if ( distributionPoint_id > 0 ) {
				sqlStatement +=
					  " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND "
					+ "PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or "
					+ "exists (select 1 from productlistperdistribpoint plpdp where plpdp.distributionpoint_id = ? "
					+ " and plpdp.product_id = product.product_id))";				
			}
			
			// A salesonly of 0 adds one placeholder and 1 adds two. Any other value adds none, and
			// the bind blocks below follow the same three cases.
			if(salesonly == 0)
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			else if(salesonly == 1)
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			
			// The branches split on MODEL = 'Y' versus MODEL != 'Y', so union all does not produce
			// the same product from both.
			sqlStatement += 
				" union all "
				+ " select distinct PRODUCT.PRODUCT_ID "
				+ " from PRODUCTLISTPERCUSTOMER, PRODUCT "
				+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  "
				+ " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
				+ " PRODUCT.MODEL != 'Y' and "    
				+ "(" + (!excludeGarments? "(PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ")
				+ " (PRODUCT.TYPEOFMERCHANDISE = 1)) and "
				+ " PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID "
				+ " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "
				+ " and not exists (SELECT B.PRODUCT_ID "    
				+ "from PRODUCTLISTPERCUSTOMER A, PRODUCT B "    
				+ "where A.CUSTOMER_ID = ? and "    
				+ "A.PRODUCT_ID = B.PRODUCT_ID and "    
				+ "B.MODEL = 'Y' and "    
				+ "B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE and "
				+ "B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID "
				+ " and ? between A.DATEACTIVE and A.DATEINACTIVE )"
				;
            if ( distributionPoint_id > 0 ) {
                sqlStatement +=
                      " and ((PRODUCT.UNIQUEPOOLITEM = 'Y' AND "
                    + "PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y') or "
                    + "exists (select 1 from productlistperdistribpoint plpdp where plpdp.distributionpoint_id = ? "
                    + " and plpdp.product_id = product.product_id))";              
            }
			
            if(salesonly == 0)
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			else if(salesonly == 1)
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";

			stmt = con.prepareStatement(sqlStatement);

			// Bind order must follow placeholder order across both union branches. That order is
			// customer, date, the optional distribution point, then the optional sales
			// placeholders (one for 0, two for 1). The second branch repeats this pattern after
			// its extra customer and date for the not-exists subquery.
			int index = 1;
			stmt.setLong(index++, customerId);          // 1st param set
			// Each branch's active-date check uses the current time at binding.
			stmt.setDate(index++, new Date( System.currentTimeMillis() ));  // 2nd param
			if ( distributionPoint_id > 0 ) {
				stmt.setLong(index++, distributionPoint_id);
            }
            if(salesonly == 0)
				stmt.setString(index++, "N");
			else if(salesonly == 1){
				stmt.setString(index++, "N");
				stmt.setInt(index++, 4);
			}

			// Binding starts here for the second branch. Its customer and date come first, then
			// the customer and date inside the not-exists subquery.
			stmt.setLong(index++, customerId);    // 2nd select 1st param
			stmt.setDate(index++, new Date( System.currentTimeMillis() ));  // 2nd select 2nd param
			stmt.setLong(index++, customerId);    // 2nd select 3rd param
			stmt.setDate(index++, new Date( System.currentTimeMillis() ));  // 2nd select 4th param
			if ( distributionPoint_id > 0 ) {
				stmt.setLong(index++, distributionPoint_id);
			}
            if(salesonly == 0)
				stmt.setString(index++, "N");
			else if(salesonly == 1){
				stmt.setString(index++, "N");
				stmt.setInt(index++, 4);
			}
				
			rs = stmt.executeQuery();                         
			resultArrayList = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				// build return objects
				Product product = new Product(rs.getLong(1));
                // Each product is fully loaded and then given its modification groups, which costs
                // extra queries per returned row.
                loadInfo(product);      
				// load the modification groups of each product
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);    

			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);                
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
	
	@Override
	public long getMaxLegacyProductCode() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		try {
			// The value comes from a database function selected from dual, and only the first
			// column of the first row is read.
			sqlStatement = "select getmaxlegacyproductcode() from dual ";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			// With no row from the function, 0 is returned. The same 0 is returned after a handled
			// exception.
			if (!rs.next())
				return 0;

			return rs.getLong(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}
	
	@Override
	public ArrayList getCollectionToExportForLeanLift(SelectionCriteria sc) 
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = new ArrayList();

		String sqlStatement = null;
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			
			// legacy codes are exported when present, otherwise the regular codes
			sqlStatement = 
				new StringBuilder("select ")
				.append("PRODUCT.PRODUCT_ID , coalesce(PRODUCT.LEGACYPRODUCTCODE, PRODUCT.CODE), ")
				.append(getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
				.append(", ").append("PRODUCT.VOLUMEUNITS, SIZEDEFINITION.SIZEDEFINITION_ID, ")
				.append("coalesce(SIZEDEFINITION.LEGACYSIZECODE, SIZEDEFINITION.CODE) ")
				.append("from PRODUCT, PRODUCTSIZE, SIZEDEFINITION ")
				.append("where  PRODUCT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID ")
				.append(" and SIZEDEFINITION.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ")
				.append(" and ").append(getSQLWhere(sc)).append(" ")
				.append("order by PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ")
				.toString();
			
			stmt = con.prepareStatement(sqlStatement);
			
			// This must use the same criteria object that built the where clause, or the
			// placeholder count will not match.
			doBindVariables(stmt, sc);                        
			rs = stmt.executeQuery();                         

			while (rs.next()) {

				// A new Product is created for every size row, so products are not shared between
				// the returned sizes.
				Product product = new Product(rs.getLong(1));
				product.setLegacyProductCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', null, rs.getString(3)));
				product.setVolumeUnits((float)rs.getDouble(4));
                
				ProductSize ps = new ProductSize(rs.getLong(5));
				ps.setLegacySizeCode(rs.getString(6));
				ps.setProduct(product);
				// The list holds ProductSize objects, each pointing back to its product, not
				// Product objects.
				resultArrayList.add(ps);

			}
			
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
	
}
