package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {

	ABSResourceBundle resServer = null;
	private PlantProcess plantProcess;
	
	/**
	 * Collects customer specific wash prices for plpc, one per price type, with each taking prio.
	 * Returns null when plpc is not COG enabled or its billing method is 1. Otherwise it returns a
	 * new list, and the result passed in is not read or extended.
	 */
	private ArrayList findCustomerWashPrices(
	ProductListPerCustomer plpc, Date date, int prio, ArrayList result) throws ServerArchipelException {
		if (plpc.isCOGEnabled(hasSsCogEnabled()) && plpc.getBillingMethod() != 1) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				Connection con = Transaction.getConnection();
				String sqlStatement = 
					"select CUSTOMERWASHPRICE_ID, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
					 "from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ? " +
					 "order by STARTDATE desc ";
					 
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1,plpc.getID());
				stmt.setDate(2,date);
	
				rs = stmt.executeQuery();
	
				result = new ArrayList();
	
				while (rs.next()) {
					CustomerWashPrice crp =	new CustomerWashPrice(rs.getLong(1));
					crp.setPriceType(rs.getInt(2));
					crp.setPrice(rs.getDouble(3));
					crp.setStartDate(rs.getDate(4));
					crp.setProductListPerCustomer(plpc);
					crp.setSystemUserID(rs.getLong(5));
					crp.setTimestamp(rs.getTimestamp(6));
	
					// Rows are newest first, so this keeps only the latest price per type on or
					// before the date.
					if (!isWashPriceFound(crp, result)) {
						crp.setPriority(prio);
						result.add(crp);
					}
				}
				return result;
			} catch (Exception e) {
				// If the handler returns without throwing, the method falls through to return
				// null, the same result as "not applicable".
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return null;
	}
	
	/**
	 * Adds general price list wash prices for plpc to result, creating the list when null.
	 * Existing entries block later prices of the same type, so customer prices collected earlier
	 * win. Returns null when plpc is not COG enabled.
	 */
	private ArrayList findGeneralWashPrices(PersistentObject priceDiscountList,
	ProductListPerCustomer plpc, Date date, int prio, ArrayList result)  throws ServerArchipelException {
		if (!plpc.isCOGEnabled(hasSsCogEnabled())) {
			return null;
		}
		
		// An explicit plant process takes precedence over the session's current business unit.
		Plant plant = (plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();		
		int bill3PriceType = 0;		
		try {
			// If reading the setting fails, the error is only logged and bill3PriceType stays 0,
			// which disables split price lookup.
			bill3PriceType = AppServer.getInstance().getIntSettingValue(plant, "BILL3PRICETYPE");		
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,resServer.getString("Prices"));
		}
		
		// A split price lookup happens only when the setting is non zero and the price usage is 1.
		// The choice switches the PRICETYPE condition between = and !=.
		boolean findSplitPrice = bill3PriceType != 0 && plpc.getPriceUsage() == 1;		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		if (result == null) {
			result = new ArrayList();
		}
		
		try {
			String sqlStatement = 
			"select GENERALWASHPRICE_ID, PRICE, PRICETYPE, STARTDATE, " +
				   "SYSTEMUSER_ID, TIMESTAMP " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
			 	   "and STARTDATE <= ? " +
			 	   "and PRICETYPE " + (findSplitPrice ? "=" : " != ") + " ? "+
			 "order by STARTDATE desc";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setDate(5, date);
			// price type 4 is either the only one matched or the one excluded, depending on findSplitPrice
			stmt.setInt(6, findSplitPrice ? 4 : 4);
	
			rs = stmt.executeQuery();
	
			// Rows come newest start date first, and only the first row per price type is kept, so
			// each type gets its most recent price on or before the date.
			while (rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
	
				// The exact size and finishing method query runs first, so its prices take
				// priority over the special size and finishing fallbacks added below for the same
				// price type.
				if (!isWashPriceFound(grp, result)) {
					grp.setPriority(prio);
					result.add(grp);
				}
			}
			
			rs.close();
			
			// check for Special Size Star
			
			stmt.setLong(1, priceDiscountList.getID());			
			stmt.setLong(2, plpc.getProduct().getID());
			// Second pass: the special size star row is tried in place of the exact size for price
			// types not already found.
			stmt.setLong(3, getSpecialSizeStarID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setDate(5, date);
	
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				// The price is attached to the customer's own size and finishing method even when
				// the row matched a special one, so callers cannot tell which pass found it.
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
	
				if (!isWashPriceFound(grp, result)) {
					grp.setPriority(prio);
					result.add(grp);
				}
			}
			
			rs.close();
		
			
			// check for "Special" Finishing Method			
			stmt.setLong(1, priceDiscountList.getID());			
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			// Third pass: the exact size with the special finishing method. It is checked before
			// the case where both are special, so it ranks higher.
			stmt.setLong(4, getSpecialFinishingMethodID());
			stmt.setDate(5, date);
	
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
	
				if (!isWashPriceFound(grp, result)) {
					grp.setPriority(prio);
					result.add(grp);
				}
			}
			
			rs.close();
			
			// check for Special Size Star and "Special" Finishing Method
			
			stmt.setLong(1, priceDiscountList.getID());			
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, getSpecialSizeStarID());
			stmt.setLong(4, getSpecialFinishingMethodID());
			stmt.setDate(5, date);
	
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
	
				if (!isWashPriceFound(grp, result)) {
					grp.setPriority(prio);
					result.add(grp);
				}
			}
	
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
		
	/**
	 * The match is on price type alone. Start date, size and finishing method are ignored. A null
	 * list means nothing has been found yet.
	 */
	private boolean isWashPriceFound(GenericWashPrice gwp, ArrayList result) {
		if (result == null) {
			return false;
		}
		
		for (Iterator it = result.iterator(); it.hasNext();) {
			GenericWashPrice gwp1 = (GenericWashPrice)it.next();
			
			if (gwp1.getPriceType() == gwp.getPriceType())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the latest customer wash price of the given type, or null. plpcID of -1 or below
	 * means any product list entry of the customer. With searchPriorTo false, the date is ignored
	 * and the newest price overall is returned.
	 */
	public GenericWashPrice findCustomerWashPrice(int priceType, long customerID, long productID,
	long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, 
			boolean priceCOG, long plpcID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try {
			// Type 4 is not stored for customer prices. It maps to 2 when priceCOG is set and to 1
			// otherwise, and the mapped type is what the returned price carries.
			if (priceType == 4) {
				priceType = priceCOG ? 2 : 1;
			}
			
			Connection con = Transaction.getConnection();		
			String sqlStatement = 
			"select CWP.CUSTOMERWASHPRICE_ID, CWP.PRICE, CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
				   "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID " +
			  "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERWASHPRICE CWP " +
			 "where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? " +
				   "and PLPC.FINISHINGMETHOD_ID = ? and PLPC.PRODUCTLISTPERCUSTOMER_ID = CWP.PRODUCTLISTPERCUSTOMER_ID and " +
				   (plpcID > -1 ? "PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and " : " \n") +
				   "CWP.PRICETYPE = ? ";
			
			if (searchPriorTo) {
				sqlStatement += "and CWP.STARTDATE <= ? ";
			}
			
			sqlStatement += "order by CWP.STARTDATE desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			
			if (plpcID > -1) {
				stmt.setLong(index++, plpcID);
			}
			
			stmt.setInt(index++, priceType);
			
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}
	
			rs = stmt.executeQuery();
	
			if (!rs.next()) {
				rs.close();
				
				// Only when searchAny is set does a miss on the exact size retry with the special
				// size star, using the same statement and the same optional parameters.
				if (!searchAny) {
					return null;
				}
				
				// Every placeholder is bound again after clearing, so the optional plpc and date
				// positions must be repeated exactly as in the first binding.
				stmt.clearParameters();
				
				index = 1;
				stmt.setLong(index++, customerID);			
				stmt.setLong(index++, productID);
				stmt.setLong(index++, getSpecialSizeStarID());
				stmt.setLong(index++, finishingMethodID);
								
				if (plpcID > -1) {
					stmt.setLong(index++, plpcID);
				}
				
				stmt.setInt(index++, priceType);
				
				if (searchPriorTo) {
					stmt.setDate(index++, date);
				}
				
				rs = stmt.executeQuery();
				
				if (!rs.next()) {
					return null;
				}
			}
				
			CustomerWashPrice cwp = new CustomerWashPrice(rs.getLong(1));
			cwp.setPrice(rs.getDouble(2));
			cwp.setStartDate(rs.getDate(3));
			cwp.setPriceType(priceType);
			cwp.setSystemUserID(rs.getLong(4));
			cwp.setTimestamp(rs.getTimestamp(5));
			// Only the id of the product list entry is filled in. The rest of that object is not
			// loaded.
			cwp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
				
			return cwp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;		
	}
	
	/**
	 * Finds one general wash price, preferring, in rank order, exact size and finishing, then
	 * special size star, then special finishing method, then both special.
	 */
	private GeneralWashPrice findGeneralWashPrice(int priceType, GeneralPriceList priceList,
	long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt =  null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
			"select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 1 " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
				   "FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +

 			" UNION ALL" +
			" select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 2 " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
				   "FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
			
			" UNION ALL" +
			" select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 3 " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
				   "FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
			
			" UNION ALL" +
			" select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 4 " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
				   "FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +

			"order by 6 asc, 3 desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Twenty four parameters, six per union branch, in the same order as the SQL: price
			// list, product, size, finishing, price type, date.
			int index = 1;
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
					
			rs = stmt.executeQuery();
	
			if (!rs.next()) {
				return null;
			}
	
			GeneralWashPrice gwp = new GeneralWashPrice(rs.getLong(1));
			gwp.setPrice(rs.getDouble(2));
			gwp.setStartDate(rs.getDate(3));
			// The returned object always reports the requested size and finishing method, even
			// when a special fallback row matched.
			gwp.setProduct(new Product(productID));
			gwp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			gwp.setFinishingMethod(new FinishingMethod(finishingMethodID));
			gwp.setGeneralPriceList(priceList);
			gwp.setPriceType(priceType);
			gwp.setSystemUserID(rs.getLong(4));
			gwp.setTimestamp(rs.getTimestamp(5));
			
			return gwp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
		
	@SuppressWarnings("deprecation")
	public GenericPrice findImageCarePrice(long customerID, long productID,
	 long sizeDefinitionID, Date date) throws ServerArchipelException  {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try  {
			Connection con = Transaction.getConnection();
			String sqlStatement = 
			"select  CP.PRICE \n" +
			"from CUSTOMERIMAGECAREPRICE CP\n" +
			"where CP.CUSTOMER_ID = ?\n" +
			"AND CP.PRODUCT_ID = ?\n" +
			"AND CP.SIZEDEFINITION_ID = ?\n" +
			"AND CP.STARTDATE <= ? \n" +
			"ORDER BY CP.STARTDATE DESC";
			
			stmt = con.prepareStatement(sqlStatement);
						
			int index = 1;
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return null;
			}
			
			GenericPrice cp = new GenericPrice(-1);
			cp.setPrice(rs.getDouble(1));
			
			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	private GenericPrice findGeneralInsurancePrice(long customerID, long productID,
	long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = 
			"SELECT GIP.PRICE, GIP.GENERALPRICELIST_ID \n" + 
			"    FROM GENERALINSURANCEPRICE GIP, GENERALPRICELIST GPL\n" +
			"    JOIN PRICELISTPERCUSTOMER PRLPC ON PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
			"    WHERE GPL.PRICETYPE = ? \n" +
			"    AND GIP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
			"    AND PRLPC.CUSTOMER_ID = ? \n" +
			"    AND GIP.PRODUCT_ID = ? \n" +
			"    AND GIP.SIZEDEFINITION_ID = ? \n" +
			"    AND GIP.FINISHINGMETHOD_ID = ? \n" +
			"    AND GIP.STARTDATE <= ? " +
			"    order by GIP.STARTDATE desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			// This binds the GPL.PRICETYPE filter, which limits the search to price lists of that
			// type.
			stmt.setLong(index++, 9L);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return null;
			}
			GenericPrice cp = new GenericPrice(-1);
			cp.setPrice(rs.getDouble(1));
			cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(2)));
			
			return cp;
		}  catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
		
	@SuppressWarnings("deprecation")
	private GenericPrice findGeneralBudgetProtectionPrice(long customerID, long productID,
	 long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException  {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try  {
			Connection con = Transaction.getConnection();
			String sqlStatement = 
			" select GIP.PRICE, GIP.GENERALPRICELIST_ID \n" +
			"  from GENERALBGPROTECTIONPRICE GIP \n" +
			"  join PRICELISTPERCUSTOMER PRLPC \n" +
			"    on PRLPC.GENERALPRICELIST_ID = GIP.GENERALPRICELIST_ID \n" +
			" where PRLPC.CUSTOMER_ID = ? \n" +
			"   and GIP.PRODUCT_ID = ? \n" +
			"   and GIP.SIZEDEFINITION_ID = ? \n" +
			"   and GIP.PRICECOMPONENT = ? \n" +
			"   and GIP.STARTDATE <= ? \n" +
			" order by GIP.STARTDATE desc";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
					
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			// The int component is bound as a long, so the column comparison is numeric.
			stmt.setLong(index++, priceComponent);			
			stmt.setDate(index++, date);
	
			rs = stmt.executeQuery();
	
			if (!rs.next()) {
				return null;
			}	
			
			GenericPrice cp = new GenericPrice(-1);
			cp.setPrice(rs.getDouble(1));
			cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(2)));
	
			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
