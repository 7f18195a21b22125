package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

	private IPDSizeDefinition pdSizeDefinition;
	
	private IPDCustomer pdCustomer;
	
	private IPDProductSize pdProductSize;
	
	private IPDSizeBillingGroup pdSizeBillingGroup;
	
	private PreparedStatement selectCustomerChangesPerWeekPriceBySizeBillingGroup(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, long sizeBillingGroupID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		try {
		
			String sqlStatement = getSqlStatementCustomerChangesPerWeekPrice(1,date, findBestFitPriceForGivenNoOfChanges);
			
			if (useSysSettingSetPricePerChange) {
				sqlStatement += " UNION ALL \n" + getSqlStatementCustomerChangesPerWeekPrice(2, date, findBestFitPriceForGivenNoOfChanges);
			}
			
			sqlStatement += " UNION ALL \n" + getSqlStatementCustomerChangesPerWeekPrice(3, date, findBestFitPriceForGivenNoOfChanges);
			
			if (useSysSettingSetPricePerChange) {
				sqlStatement += " UNION ALL \n" + getSqlStatementCustomerChangesPerWeekPrice(4, date, findBestFitPriceForGivenNoOfChanges);
			}
			
			if (findBestFitPriceForGivenNoOfChanges) {
				sqlStatement += "order by 9 asc, 7 desc, 3 desc ";
			} else {
				sqlStatement += "order by 9 asc, 3 desc ";
			}
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// PRODUCTSIZE
			index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, customerID, productID, sizeDefinitionID, finishingMethodID, typeOfRent, noOfChanges, date, sizeBillingGroupID);
			
			// WILDCARD PRODUCTSIZE
			if (useSysSettingSetPricePerChange) {
				index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, customerID, productID, sizeDefinitionID, finishingMethodID, 2, -1, date, sizeBillingGroupID);
			}
			
			// PRODUCT
			index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, customerID, productID, getSpecialSizeStarID(), finishingMethodID, typeOfRent, noOfChanges, date, sizeBillingGroupID);
			
			// WILDCARD PRODUCT
			if (useSysSettingSetPricePerChange) {
				index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, customerID, productID, getSpecialSizeStarID(), finishingMethodID, 2, -1, date, sizeBillingGroupID);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		
		return stmt;
	}
	
	private String getSqlStatementCustomerChangesPerWeekPrice(int priority, Date date, boolean findBestFitPriceForGivenNoOfChanges) {
 		String sqlStatement = " select CRP.CUSTOMERRENTPRICE_ID, \n" +
							  "       CRP.PRICE, \n" +
							  "       CRP.STARTDATE, \n" +
							  "       CRP.SYSTEMUSER_ID, \n" +
							  "       CRP.TIMESTAMP,\r\n"+
							  "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \n" +
							  "       CRP.CHANGESPERWEEK, \n" +
							  "       CRP.CONTRACTCOEFFICIENT, \n" +
							  priority + " \n" ;			
		
		sqlStatement += "  from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP \n" +
				        " where PLPC.CUSTOMER_ID = ? \n"+
	                    "   and PLPC.PRODUCT_ID = ? \n"+
		                "   and PLPC.SIZEDEFINITION_ID = ? \n" +
		                "   and PLPC.FINISHINGMETHOD_ID = ? \n" ;

		
		if (date!=null) {
			sqlStatement += " and PLPC.DATEACTIVE <= ? \n" +
		                	"  and PLPC.DATEINACTIVE >= ? \n";
		}

		sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID \n"+
                        " and CRP.TYPEOFRENT = ? \n";
		
		if (findBestFitPriceForGivenNoOfChanges) {
			sqlStatement += " and CRP.CHANGESPERWEEK <= ? ";
		} else {
			sqlStatement += " and CRP.CHANGESPERWEEK = ? ";
		}
		
		sqlStatement += " and CRP.SIZEBILLINGGROUP_ID = ? \n"+
				        " and CRP.STARTDATE <= ? \n";

		
		return sqlStatement;
	}
	
	private int setCustomerChangesPerWeekRentPriceSqlStatementParams(PreparedStatement stmt, int index, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int typeOfRent, int noOfChanges, Date date, long sizeBillingGroupID) throws SQLException{
		stmt.setLong(index++, customerID);
		stmt.setLong(index++, productID);
		stmt.setLong(index++, sizeDefinitionID);
		stmt.setLong(index++, finishingMethodID);
		if (date!=null) {
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
		}			
		
		stmt.setInt(index++, typeOfRent);
		stmt.setInt(index++, noOfChanges);
		stmt.setLong(index++, sizeBillingGroupID);
		stmt.setDate(index++, date);
		
		return index;
	}
	
	public GenericPrice findCustomerReplacementSalesPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException{
				
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		GenericPrice po = null;
		
		try {
			
				
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
			boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());
			long sizeBillingGroupID = customerUsesSurchargePricing? 
					pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(), plpc.getSizeDefinition().getID()):
						standardSizeBillingGroupID;		
			
			long sizeID = plpc.getSizeDefinition().getID();
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			
			stmt = selectCustomerReplacementSalesPrice(plpc, date, replacement, searchPriorTo, searchAny, sizeBillingGroupID);


			rs = stmt.executeQuery();	
			
			ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
			
			if (!rs.isBeforeFirst() && sizeStarID!=sizeID) { //if no price found for the productsize then look for the price for the corresponding [size:*]
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
	
				DbUtils.close(rs, stmt);
				
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, sizeBillingGroupID);
				rs = stmt.executeQuery();		
			}
			
			if (!rs.isBeforeFirst() && standardSizeBillingGroupID!=sizeBillingGroupID) {
				
				DbUtils.close(rs, stmt);
				
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeID));
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, standardSizeBillingGroupID);
				rs = stmt.executeQuery();		
			}
			
			if (!rs.isBeforeFirst() && sizeStarID!=sizeID && standardSizeBillingGroupID!=sizeBillingGroupID) { 
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
	
				DbUtils.close(rs, stmt);
				
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, standardSizeBillingGroupID);
				rs = stmt.executeQuery();		
			}
			if (!rs.isBeforeFirst()) { //if no price found for the corresponding [size:*] then look for the price for the product with no preference for the sizebillinggroup
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeID));
	
				DbUtils.close(rs, stmt);
			
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, 0);
				rs = stmt.executeQuery();				
			}
			if (!rs.isBeforeFirst()) { //if no price found for  the product then look for the price for the corresponding [size:*]
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
	
				DbUtils.close(rs, stmt);
				
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, 0);
				rs = stmt.executeQuery();				
			}
			
  			if (rs.next()) {

  				if (replacement) {
					CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = crp;
  				} else {
  					CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
  					csp.setPrice(rs.getDouble(2));
  					csp.setStartDate(rs.getDate(3));
  					csp.setCustomerID(plpc.getCustomerID());
  					csp.setProduct(plpc.getProduct());
  					csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
  					po = csp;
  				}
  				
  				po.setSystemUserID(rs.getLong(4));
  				po.setTimestamp(rs.getTimestamp(5));
  			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return po;
	}

	private double getCustomerChangesPerWeekRentPricesBySizeBillingGroup(long plpcID, Date date,
			long sizeBillingGroupID) throws ServerArchipelException {	 
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		double price = 0.0;
		
		int count = 0;
		
		String sqlStatement = "select count(1), max(CRP.PRICE)\n"+
							  "  from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC\n" +
							  " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
							  "   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n" +  
							  "   and CRP.SIZEBILLINGGROUP_ID = ?\n" +
							  "   and CRP.STARTDATE =\n" + 
							  "       (select max(C.STARTDATE)\n" + 
							  "          from CUSTOMERRENTPRICE C\n" + 
							  "         where C.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID\n" +
							  "           and C.SIZEBILLINGGROUP_ID = CRP.SIZEBILLINGGROUP_ID\n" +
							  "           and C.TYPEOFRENT = CRP.TYPEOFRENT\n" +
				              "\t\t\t\t\t\tand C.CHANGESPERWEEK = CRP.CHANGESPERWEEK\n" +
							  "           and C.INVOICEFREQUENCYNUMBER = CRP.INVOICEFREQUENCYNUMBER\n" +
							  "           and C.STARTDATE < = ?)\n" + 
							  " group by CRP.TYPEOFRENT, CRP.CHANGESPERWEEK, CRP.INVOICEFREQUENCYNUMBER";
										
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, plpcID);
			stmt.setLong(index++, sizeBillingGroupID);			
			stmt.setDate(index++, date);

			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				count += rs.getInt(1);
				
				// more than one matching price: no unique price
				if (count > 1) {
					price = -1;
					break;
				} else {
					price = rs.getDouble(2);
				}
				
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return price;
	}
	
	@Override
	public boolean isSpecialPrice(ProductListPerCustomer plpc, Date date, double price, int priceType) throws ServerArchipelException {

		if (plpc == null) {
			return false;
		}
		
		long sizeBillingGroupID = plpc.getSizeDefinition()!=null?pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(), plpc.getSizeDefinition().getID()):-1;
		
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
		
		sizeBillingGroupID = (sizeBillingGroupID!=-1?sizeBillingGroupID:standardSizeBillingGroupID);
		
		boolean isSpecialPrice = false;
		
		ArrayList<PriceListPerCustomer> priceLists = getAllActivePriceLists(plpc.getCustomer(), priceType, date, true);
		PriceListPerCustomer priceList;
		
		for (Iterator iterator = priceLists.iterator(); iterator.hasNext();) {
			priceList = (PriceListPerCustomer) iterator.next();
		
			if (priceList.getGeneralPriceList()==null) {
				if (priceType == 2) {
					isSpecialPrice = isSpecialPriceForCustomerRent(plpc.getID(), date, price, sizeBillingGroupID);
				} else {
					isSpecialPrice = isSpecialPriceForCustomerSalesOrReplacement(plpc, date, price, priceType);
				}
			} else {
				isSpecialPrice = isSpecialPriceForGeneralList(priceList.getGeneralPriceList().getID(), plpc, date, price, priceType, sizeBillingGroupID);
			}
			if (isSpecialPrice) break;
		}
			
		
		return isSpecialPrice;
	}

	private boolean isSpecialPriceForCustomerRent(long plpcID, Date date,  
			double price, long sizeBillingGroupID) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		String sqlStatement = " select SBG.STANDARD" +
		                      "    from CUSTOMERRENTPRICE CRP, SIZEBILLINGGROUP SBG" +
		                      "   where CRP.PRODUCTLISTPERCUSTOMER_ID = ?" +
		                      "     and CRP.PRICE = ?" +
		                      "     and CRP.STARTDATE <= ?" +
		                      "     and CRP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID "+ 
		                      (sizeBillingGroupID>0?" and SBG.SIZEBILLINGGROUP_ID = ? ":"" )+
		                      "  order by CRP.STARTDATE desc" ;
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, plpcID);
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);

			if (sizeBillingGroupID>0) {
				stmt.setLong(index++, sizeBillingGroupID);
			}
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			} 
			
			return "N".equals(rs.getString(1));
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
		
	}

	private boolean isSpecialPriceForCustomerSalesOrReplacement(ProductListPerCustomer plpc, Date date, double price, int priceType) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		
		
		String sqlStatement =  priceType == 4?	getSQLStatementForCustomerSales(plpc.getSizeDefinition()):
															getSQLStatementForCustomerReplacement(plpc.getSizeDefinition());
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, plpc.getProduct().getID());
			if (plpc.getSizeDefinition() != null) {
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
			}
    		stmt.setLong(index++, plpc.getCustomer().getID());
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			} 
			
			return "N".equals(rs.getString(1));
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	
	}

	private String getSQLStatementForCustomerReplacement(SizeDefinition sizeDefinition) {
		String sqlStatement =  "  select SBG.STANDARD" +
							   "   from CUSTOMERREPLACEMENTPRICE CRP,"+ 
							   "       SIZEBILLINGGROUP         SBG"+
							   "  where CRP.PRODUCT_ID = ?" +					
							   (sizeDefinition != null?
													   "       and CRP.SIZEDEFINITION_ID in (?, ?)":"") +
							   "       and CRP.CUSTOMER_ID = ?" +
							   "       and CRP.PRICE = ?" +
							   "       and CRP.STARTDATE <= ?"+
							   "       and CRP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" +
							   "    \t order by CRP.STARTDATE desc";
		return sqlStatement;
	}

	private String getSQLStatementForCustomerSales(SizeDefinition sizeDefinition) {
		String sqlStatement =  "  select SBG.STANDARD" +
							   "   from CUSTOMERSALESPRICE CSP,"+ 
							   "       SIZEBILLINGGROUP         SBG"+
							   "  where CSP.PRODUCT_ID = ?" +					
							   (sizeDefinition != null?
									   				   "       and CSP.SIZEDEFINITION_ID in (?, ?)":"") +
							   "       and CSP.CUSTOMER_ID = ?" +
							   "       and CSP.PRICE = ?" +
							   "       and CSP.STARTDATE <= ?"+
							   "       and CSP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" +
							   "    \t order by CSP.STARTDATE desc";
		return sqlStatement;
	}

	private String getGeneralTableNameForPriceType(int priceType) {
		switch (priceType) {
			case 3: return "GENERALREPLACEMENTPRICE"; 
			case 4: return "GENERALSALESPRICE";
			case 2: return "GENERALRENTPRICE";
			default: return null;
		}
		
	}
	
	private boolean isSpecialPriceForGeneralList(long generalPriceListID, ProductListPerCustomer plpc, 
			Date date, double price, int priceType, long sizeBillingGroupID) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		String sqlStatement = " select SBG.STANDARD"+
							  " from " + getGeneralTableNameForPriceType(priceType) + " GP, SIZEBILLINGGROUP SBG"+
							  " where GP.GENERALPRICELIST_ID = ?" +
							  " and GP.PRODUCT_ID = ?" +
							  (sizeBillingGroupID>0?
							  " and SBG.SIZEBILLINGGROUP_ID = ? " : "") +
							  (plpc.getSizeDefinition() != null?
															" and GP.SIZEDEFINITION_ID in (?, ?)" :"" )+
							  " and GP.PRICE = ?"+
							  " and GP.STARTDATE <= ?" +
							  " and GP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" +
							  " order by GP.STARTDATE desc";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index++, plpc.getProduct().getID());
			if (sizeBillingGroupID>0) {
				stmt.setLong(index++, sizeBillingGroupID);
			} 
			if (plpc.getSizeDefinition() != null) {
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
			}
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			} 
			
			return "N".equals(rs.getString(1));
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}

}
