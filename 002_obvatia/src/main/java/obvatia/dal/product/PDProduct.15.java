package obvatia.dal.product;
import obvatia.bl.customer.Language;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

	@Override
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID) throws ServerArchipelException {
		return getInvoiceBusinessUnit(customerID, productID, false);
	}

	
	@Override
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean checkInternalBU) throws ServerArchipelException {
		// A null current business unit turns off both business-unit filters. Without this, the
		// overload that builds the SQL would call getID() on null when binding the filter
		// parameters.
		return getInvoiceBusinessUnit(customerID, productID,
				/*true when the "current business unit" of the engaged user is NULL*/
				(getSession().getCurrentBusinessUnit() == null),
				/*true when the "current business unit" of the engaged user is NULL*/
				(getSession().getCurrentBusinessUnit() == null),
				checkInternalBU);
	}

	@Override
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities) throws ServerArchipelException {
		return this.getInvoiceBusinessUnit(customerID, productID, excludeFilterForCurrentBUCustomerActivities, excludeFilterForCurrentBUBusinessActivities, false);
	}
	
	
	@Override
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities, boolean checkInternalBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// Customer IDs of -1 or below skip the two customer lookups and go straight to the
			// business-unit-activities lookup. The order is: customer activity first, then the
			// customer's default invoice business unit, then the product's business-unit
			// activities.
			if (customerID > -1) {
				//find invoice business unit for the customer
				sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION " +
							" from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P, " +
							"BUSINESSUNIT BU" +
							" where CA.CUSTOMER_ID = ? and " +
							"CA.ACTIVITY_ID = PG.ACTIVITY_ID and  " +
							"P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  " +
							"BU.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID and " + 
							"P.PRODUCT_ID = ? ";
				// When the filter is on, the current business unit must not be null, because its
				// ID is bound below. With checkInternalBU the same ID is bound twice, so it can
				// match either the process business unit or the internal processing business unit.
				if(!excludeFilterForCurrentBUCustomerActivities)
				{
					sqlStatement += "AND (CA.PROCESSBUSINESSUNIT_ID = ? ";
					if(checkInternalBU)
					{
						sqlStatement += " OR CA.INTERNALPROCESSINGBU_ID = ?";
					}
					sqlStatement += ")";
				
				}
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				if(!excludeFilterForCurrentBUCustomerActivities)
				{
					stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
					
					if(checkInternalBU)
					{
						stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
					}
				}
				rs = stmt.executeQuery();
				// Only the first row is used. If the customer activities match more than one
				// business unit, the row chosen depends on the order the database returns them in.
				if (rs.next()) {
					BusinessUnit bu = new BusinessUnit(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
					return bu;
				} else {
					// The first result set and statement are closed here because stmt and rs are
					// reused for the fallback query. The finally block only closes the last pair.
					rs.close();
					stmt.close();
					//find the default invoice business unit of the customer
					sqlStatement = "select C.DEFAULTINVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION" +
							" from CUSTOMER C, BUSINESSUNIT BU" +
							" where C.CUSTOMER_ID = ? " +
							" and BU.BUSINESSUNIT_ID = C.DEFAULTINVOICEBUSINESSUNIT_ID ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
					rs = stmt.executeQuery();
					if (rs.next()) {
						BusinessUnit bu = new BusinessUnit(rs.getLong(1));
						bu.setCode(rs.getString(2));
						bu.setDescription(rs.getString(3));
						return bu;
					}
					rs.close();
					stmt.close();
				}
			}
			//find invoice business unit through the business unit activities of the product
			sqlStatement = "select BA.INVOICEDBYBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION" +
							" from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG, PRODUCT P, " +
							"BUSINESSUNIT BU" +
							" where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
							"PG.ACTIVITY_ID = BA.ACTIVITY_ID and " +
							"P.PRODUCT_ID = ?  " +
							"and BU.BUSINESSUNIT_ID = BA.INVOICEDBYBUSINESSUNIT_ID " +
							(excludeFilterForCurrentBUBusinessActivities ? "" : " AND BA.BUSINESSUNIT_ID = ?");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			if(!excludeFilterForCurrentBUBusinessActivities)
			{
				// When this filter is on, the current business unit must not be null. Placeholder
				// 2 exists only in that case.
				stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			}
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return null;
			}
			else
			{
				BusinessUnit bu = new BusinessUnit(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				return bu;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public BusinessUnit getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID) throws ServerArchipelException {
		
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		String sqlStatement    = null;
		BusinessUnit internalBu = null;
		try {
			sqlStatement = "SELECT ca.internalprocessingbu_id \n"+
			"FROM customeractivities ca, productgroup pg, product p \n"+
			"WHERE ca.customer_id = ? \n"+
			"      AND ca.activity_id = pg.activity_id \n"+
			"      AND pg.productgroup_id = p.productgroup_id \n"+
			"      AND p.product_id = ? \n"+
			"      AND ca.processbusinessunit_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, processBusinessUnitId);
	 		rs = stmt.executeQuery();
			
			if (rs.next()) {
				// The first getLong is read only so that wasNull() can be checked. Without it a
				// NULL column would read as 0 and become a business unit with ID 0.
				rs.getLong(1);
				if (!rs.wasNull()) {
					internalBu = new BusinessUnit(rs.getLong(1));
				}else {
					internalBu = null;
				}
			}
		} catch (Exception e) {
			internalBu = null;
			ExceptionHandlerServer.handle(e);
			return internalBu;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return internalBu;
	}
	
	/** get the default BusinessUnit associated with this product */
	@Override
	public BusinessUnit getProcessBusinessUnit(long customerID, long productID) throws ServerArchipelException {
		//try to search in the current site
		long plantID = getSession() == null || getSession().getCurrentBusinessUnit() == null || getSession().getCurrentBusinessUnit().getPlant() == null ? -1 : getSession().getCurrentBusinessUnit().getPlant().getID();
		
		//search in the plant
		BusinessUnit bu = getProcessBusinessUnit(customerID, productID, plantID);
		if(bu != null)
		{
			return bu;
		}
		
		//search again but now in all the plants
		return getProcessBusinessUnit(customerID, productID, -1);
		
	}

	
	/**
	 * plantID must be -1 or below to search all plants. Only the first matching row is returned,
	 * filled with the business unit code, plant, plant code and plant language.
	 */
	public BusinessUnit getProcessBusinessUnit(long customerID, long productID, long plantID) throws ServerArchipelException {
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		String sqlStatement    = null;
		BusinessUnit bu 	   = null;		
		try {
			sqlStatement = new StringBuilder("select CA.PROCESSBUSINESSUNIT_ID , BU.PLANT_ID, PL.LANGUAGE_ID, BU.CODE , PL.CODE  ")
							.append(" from CUSTOMERACTIVITIES CA , PRODUCTGROUP PG, PRODUCT P, \n")
							.append("        BUSINESSUNIT BU, PLANT PL \n")
							.append(" \t\t\t\twhere CA.CUSTOMER_ID = ? and  \n")
							.append("\t\t\t\t\t\t\tCA.ACTIVITY_ID = PG.ACTIVITY_ID and  \n")
							.append("\t\t\t\t\t\t\tP.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  \n")
							.append("\t\t\t\t \t\t  P.PRODUCT_ID = ?  AND \n")
							.append("              BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID AND ")
							.append("\t\t\t\t\tPL.PLANT_ID = BU.PLANT_ID ")
							.append((plantID > -1 ? " AND PL.PLANT_ID = ? " : "")).toString();
 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			if(plantID > -1)
			{
				stmt.setLong(3, plantID);
			}
	 		rs = stmt.executeQuery();
			
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				bu.setPlant(new Plant(rs.getLong(2)));
				bu.getPlant().setLanguage(new Language(rs.getLong(3)));
				bu.getPlant().setCode(rs.getString(5));
				bu.setCode(rs.getString(4));
				return bu;
			}
			rs.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return bu;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	
	

	@Override
	public Product getInfoProduct(long productID) throws ServerArchipelException {
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		String sqlStatement    = null;
		Product product         = null;
		try {
			sqlStatement = "select code, pack, parentproduct_id, TYPEOFMERCHANDISE, active, theoreticalweight from PRODUCT  where PRODUCT_ID =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
	 		rs = stmt.executeQuery();
			int idx =1;
			if (rs.next()) {
				product = new Product(productID);
				product.setCode(rs.getString(idx++));
				// pack and active are true only for the exact value "Y". A NULL value in either
				// column throws here, and the method then returns null.
				product.setPack(rs.getString(idx++).equals("Y"));
				// getLong returns 0 for a NULL parent, so a product without a parent still gets a
				// parent Product with ID 0.
				product.setParentProduct(new Product(rs.getLong(idx++)));
				product.setTypeOfMerchandise(rs.getInt(idx++));
				product.setActive(rs.getString(idx++).equals("Y"));
				product.setTheoreticalWeight(rs.getDouble(idx++));
				return product;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return product;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}
	
	@Override
	public TreatmentCheckScheme getTreatmentCheckScheme(long productID) throws ServerArchipelException {
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		String sqlStatement    = null;
		TreatmentCheckScheme tcs = null; 
		try {
			sqlStatement = "select TREATMENTCHECKSCHEME_ID from PRODUCT  where PRODUCT_ID =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
	 		rs = stmt.executeQuery();
			int idx =1;
			if (rs.next()) {
				// getLong returns 0 for a NULL scheme column, so a product without a scheme gets a
				// scheme with ID 0 rather than null. The method returns null only when the product
				// row itself is missing.
				tcs = new TreatmentCheckScheme(rs.getLong(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return tcs;
		} finally {
			DbUtils.close(rs, stmt);
		}
		//if we didnt find a scheme return null
		return tcs;
	}
	
	
	
	
	@Override
	public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID, long sizeDefinitionID)  throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;
		try {
     		con = Transaction.getConnection();
			String sqlStatement="";
			// For this table the current-date placeholder comes before the product ID, so it is
			// bound first below. For PRODUCTLISTPERCUSTOMER it comes after.
			if(tableName.equals("PRODUCTLISTPERDISTRIBPOINT"))
			{
				sqlStatement = "select count(*) \n" +
									"from productlistperdistribpoint a , standarddeliveryline b \n"+
									"where a.productlistperdistribpoint_id = b.productlistperdistribpoint_id \n "+
									" and ? between b.dateactive and b.dateinactive \n "+
							  		" and product_id = ?";
			}
			else
			{
				// tableName is put straight into the SQL text. Only the product ID and filters are
				// bound as parameters.
				sqlStatement = new StringBuilder("SELECT COUNT(*) FROM ").append(tableName).append(" WHERE PRODUCT_ID = ? ").toString();
				
			}
			
			//special active for productsslistpercustomer
			if(tableName.equals("PRODUCTLISTPERCUSTOMER"))
			{
				sqlStatement = sqlStatement.concat(" AND ? between DATEACTIVE AND DATEINACTIVE ");
			}
			
			
			// -1 means "no filter" for finishingMethodID and sizeDefinitionID. These conditions
			// must be added in the same order as the bindings below.
			if (finishingMethodID != -1) {
				sqlStatement += " AND FINISHINGMETHOD_ID = ? ";
			}
			if (sizeDefinitionID != -1) {
				sqlStatement += " AND SIZEDEFINITION_ID = ? ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if(tableName.equals("PRODUCTLISTPERDISTRIBPOINT"))
			{
				stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			}
			stmt.setLong(idx++, productID);
			
			//special active for productsslistpercustomer
			if(tableName.equals("PRODUCTLISTPERCUSTOMER"))
			{
				stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			}
			
			
			
			if (finishingMethodID != -1) {
				stmt.setLong(idx++, finishingMethodID);
				if (sizeDefinitionID != -1) {
					stmt.setLong(idx++, sizeDefinitionID);
				}
			} else if (sizeDefinitionID != -1) {
				stmt.setLong(idx++, sizeDefinitionID);
			}
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				if (rs.getLong(1) > 0) {
					found = true;
				}
			}
			return found;
		} catch (Exception e) {
			// The session's user profile name is sent along with the error. Any failure, including
			// a bad table name, is reported as "no active lines".
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
		return getMerchandiseGarmentsPerCustomer(customerID, billingMethod, false);
	}
	
	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
		//no filter on billing method
		return getMerchandiseGarmentsPerCustomer(customerID, 0, excludeConvertedPlpc);
	}
	
	

	//billing method = 0 => no filter on billing method
	/**
	 * excludeConvertedPlpc = true => exclude the product list per customer objects
	 * 							that have been converted
	 * 
	 * excludeConvertedPlpc = false => plpc that have been converted are also retrieved 
	 */
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod, boolean excludeConvertedPlpc) throws ServerArchipelException {
		Connection con 	     = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		ArrayList resultArrayList = null;
		String sqlStatement	   = null;
		try {
			sqlStatement = 
				"select distinct PRODUCT.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT" +	
				" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and"  +
				" PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID" +
				" and PRODUCT.MODEL = 'Y'" +
				" and PRODUCT.TYPEOFMERCHANDISE = 2" +
				" and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID " +
				" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE "  
				;
			// billingMethod 0 or below adds no billing filter, in all three places it appears.
			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}
			
			if(excludeConvertedPlpc)
			{
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" +
								"                 WHERE pc.productconversion_id = pcl.productconversion_id \n"+ 
								"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"+
								"                       AND pc.status = ? AND pc.startdate <= ?) ";
							
			}
			
			// The second branch returns parent products (PRODUCT_ID = PARENTPRODUCT_ID) that are
			// not models. The NOT EXISTS that follows drops a parent if one of its model children
			// is already listed for the same customer, so the first branch shows the child and
			// this branch does not show the parent as well. UNION ALL does not remove duplicates
			// across the two branches.
			sqlStatement += " union all " +
				" select distinct PRODUCT.PRODUCT_ID " +
				" from PRODUCTLISTPERCUSTOMER, PRODUCT " +
				" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  " +
				" PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " +
				" PRODUCT.MODEL != 'Y'" +
				" and PRODUCT.TYPEOFMERCHANDISE = 2 and " +
				" PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID " +
				" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  " 	
				;
			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}		
			// This subquery has its own customer, date and billing method placeholders, so those
			// three values are bound a second time, right after the ones for the outer second
			// branch.
			sqlStatement += " and not exists (SELECT B.PRODUCT_ID " +
							"from PRODUCTLISTPERCUSTOMER A, PRODUCT B " +
							"where A.CUSTOMER_ID = ? and " +
							"A.PRODUCT_ID = B.PRODUCT_ID and " +
							"B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = 2 and " +
							"B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID " + 
							" and ? between A.DATEACTIVE and A.DATEINACTIVE  "
							;
			if(billingMethod > 0)
			{
				sqlStatement += " AND A.BILLINGMETHOD = ? ";
			}
							
			sqlStatement +=							")";
			
			if(excludeConvertedPlpc)
			{
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" +
								"                 WHERE pc.productconversion_id = pcl.productconversion_id \n"+ 
								"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n"+
								"                       AND pc.status = ? AND pc.startdate <= ?) ";
							
			}
			
			// The placeholders are bound in the order they appear in the SQL: customer and date
			// for the first branch, then billing method and the conversion pair when used, then
			// customer, date and billing method for the second branch, then the same three for its
			// NOT EXISTS subquery, and last the second conversion pair. For example, with
			// billingMethod > 0 and excludeConvertedPlpc true there are 13 placeholders, and with
			// both off there are 6.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date sysDate = new Date(System.currentTimeMillis()); 
			stmt.setLong(index ++, customerID);
			stmt.setDate(index ++, sysDate); 

			if (billingMethod > 0) {
				stmt.setInt(index ++, billingMethod);
			}
			
			//=> exclude plpc that have been converted
			if(excludeConvertedPlpc)
			{
				// Status value 1 paired with startdate on or before today marks a conversion as in
				// effect. Only list entries used as the source of such a conversion are excluded.
				stmt.setInt(index ++, 1); //status in the table productconversion
				stmt.setDate(index ++, sysDate); //pc.startdate <= ?
				
			}
			
			stmt.setLong(index ++, customerID);
			stmt.setDate(index ++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index ++, billingMethod);
			}
			stmt.setLong(index ++, customerID);
			stmt.setDate(index ++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index ++, billingMethod);
			}
			
			//=> exclude plpc that have been converted
			if(excludeConvertedPlpc)
			{
				stmt.setInt(index ++, 1); //status in the table productconversion
				stmt.setDate(index ++, sysDate); //pc.startdate <= ?
			}
			
			rs = stmt.executeQuery();
			// The fetch size is used only as the starting capacity of the list.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				//the product is a merchandise garment
				loadInfo(product);
				loadProductDefined(product, customerID);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID) throws ServerArchipelException {
		return this.getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, false);
	}
	
	
}
