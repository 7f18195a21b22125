package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
	
	ABSResourceBundle resServer = null;
	
	private IPDContract						pdContract;	
	private IPDSizeBillingGroup				pdSizeBillingGroup;
	
	private boolean hasUnderUse;
	
	private IPDGeneralRentPrice 		pdGeneralRentPrice;
	private IPDGeneralReplacementPrice 	pdGeneralReplacementPrice;
	private IPDGeneralSalesPrice 		pdGeneralSalesPrice;
	
	private IPDContractComponentGrmCharges pdContractComponentGrmCharges;
	
	/**
	 * Returns only the first row of the query, or null if there is none or the lookup fails.
	 * replacement selects whether a replacement or a sales price object is built from that row.
	 */
	public GenericPrice findSpecificCustomerReplacementSalesPriceForSizeBillingGroup(ProductListPerCustomer plpc, Date date, 
			boolean replacement, boolean searchPriorTo, boolean searchAny, long sizeBillingGroupID) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		try {
			stmt = selectCustomerReplacementSalesPrice(plpc,date,replacement, searchPriorTo, searchAny, sizeBillingGroupID);
			rs = stmt.executeQuery();
			if (rs.next()){
				if (replacement) {
					CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = crp;
				}
				else {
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
			// The result set and statement are closed on every path, including the early return in
			// the catch block.
			DbUtils.close(rs, stmt);
		}
		return po;
	}
	
	/**
	 * Same shape as the customer lookup, but failures are handled and then fall through, returning
	 * null.
	 */
	protected GenericPrice findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(GeneralPriceList generalPriceList, 
			ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID) throws ServerArchipelException {
		GenericPrice po = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc,date,replacement, sizeBillingGroupID);
			rs = stmt.executeQuery();
			if (rs.next()){
				if (replacement) {
					GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setGeneralPriceList(generalPriceList);
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = grp;
				}
				else {
					GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
					gsp.setPrice(rs.getDouble(2));
					gsp.setStartDate(rs.getDate(3));
					gsp.setGeneralPriceList(generalPriceList);
					gsp.setProduct(plpc.getProduct());
					gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = gsp;
				}	
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
			}
		} catch (Exception e) {
			// No return here: po stays null unless the failure happened after it was assigned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return po;
	}
	
	/**
	 * Finds rent price by SizeBillingGroup, using the first active price list that yields one.
	 */
	@Override
	public GenericRentPrice findRentPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {		
		Customer customer = new Customer(plpc.getCustomer().getID());
		boolean isContractUsingSurchargePricing = pdContract.isContractUsingSurchargePricing(plpc.getCustomer().getID());
		
		ArrayList<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 2, date, true);
		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}
		
		GenericRentPrice price = null;
		
		// Price lists are tried in the order returned by getAllActivePriceLists and the first
		// non-null price wins, so that order decides precedence between customer and general
		// lists.
		for (PriceListPerCustomer priceListPerCustomer : priceLists) {
			// A price list entry without a general price list stands for the customer's own
			// prices, so the lookup goes to the customer rent price tables instead.
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (shouldChargeSpecialRentPrice(plpc.getCustomerID())) {
					price = findCustomerRentPriceBySizeBillingGroup(plpc,date,true, true, false);
				} else {
					long standardSizeBillingGroupID = 0;
					// For customer-specific prices the standard group is applied only when the
					// contract uses surcharge pricing; otherwise 0 is passed as the group ID.
					if (isContractUsingSurchargePricing) {
						standardSizeBillingGroupID = (pdSizeBillingGroup.getStandardSizeBillingGroup() != null) ? 
								pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
					}
					price = findCustomerRentPriceBySizeBillingGroup(plpc,date,true, true, false, standardSizeBillingGroupID);
				}
			} else {
				if (shouldChargeSpecialRentPrice(plpc.getCustomer().getID())) {
					price = findGeneralRentPriceBySizeBillingGroup(priceListPerCustomer.getGeneralPriceList(), plpc,date,true, false);
				} else {
					long standardSizeBillingGroupID = (pdSizeBillingGroup.getStandardSizeBillingGroup() != null) ? 
							pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
					
					price = findGeneralRentPriceBySizeBillingGroup(priceListPerCustomer.getGeneralPriceList(), 
							plpc,date,true, false, standardSizeBillingGroupID);
				}
			}
			
			if (price != null) {
				break;
			}
		}
		return price;
	}
	
	/**
	 * Price type 2 is rent, 3 replacement and 4 sales; any other type returns null. parentPrice
	 * must be of the matching general price class, or the cast fails.
	 */
	public ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType, GenericPrice parentPrice) throws ServerArchipelException {
		switch (priceType) {
			case 2:
				return pdGeneralRentPrice.getSizeSpecialRentPricesForToolTip((GeneralRentPrice) parentPrice);
			case 3:
				return pdGeneralReplacementPrice.getSizeSpecialReplacementPricesForToolTip((GeneralReplacementPrice) parentPrice);
			case 4:
				return pdGeneralSalesPrice.getSizeSpecialSalesPricesForToolTip((GeneralSalesPrice) parentPrice);
			default:
				return null;
		}
	}
	
	public ArrayList findContractChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date, 
			boolean checkFreq, boolean matchExactCustomerFrequency)	throws ServerArchipelException {
		
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}
		
		// Only products for which price type 2 applies get changes per week prices.
		if (!isPriceApplicable(2,po)) {
			return null;
		}
		
		// Products that are not priced per change, per rent frequency or per invoice frequency get
		// null instead of an empty list.
		if (po.isChangesPerWeek() || po.isRentPriceFrequency() || po.isInvoiceFreqRelatedRentPrice()) {
			Iterator it = priceLists.iterator();
			GeneralPriceList priceList;
			ArrayList result = new ArrayList();
			
			/* 	Go through the price lists in order and stop at the first one that yields prices.
				matchExactCustomerFrequency flag not used
			*/
			while (it.hasNext() && result != null && result.isEmpty()) {
				priceList = (GeneralPriceList) it.next();
				
				// This object is filled in but never passed on, so it has no effect on the result.
				PriceListPerCustomer dummyPriceListPerCustmer = new PriceListPerCustomer();
				dummyPriceListPerCustmer.setCustomer(po.getCustomer());
				dummyPriceListPerCustmer.setGeneralPriceList(priceList);
				dummyPriceListPerCustmer.setPriceType((short)2);
				dummyPriceListPerCustmer.setPriority((short)1);	
				
				result = findContractChangesPweWeekPriceDiscount(priceList, po,true,date);
			}
			
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Whether this section (i.e. product level) is price changes by size.
	 */
	public boolean isContractProdSizeSurchargePricing(long contractID) {
		boolean contractUsesSurchargePricing = false;
		try {
			contractUsesSurchargePricing = pdContractComponentGrmCharges.isContractProdSizeSurchargePricing(contractID);
			// Surcharge pricing counts only when the size special charge options also apply to
			// rent prices; if either check fails the result is false.
			if (PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions()) && contractUsesSurchargePricing) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			// On failure the value from the contract check is returned, which may be true even
			// though the rent option was never checked.
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		
		return contractUsesSurchargePricing;
	}
	
	/**
	 * Finds the changes per week rent prices or rent discounts.
	 * @throws ServerArchipelException
	 */
	public ArrayList findContractChangesPweWeekPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			boolean price, Date endDate) throws ServerArchipelException {
		
		// Rent prices are looked up only for rent types 2 and 4; any other type returns null
		// without querying.
		if (price && plpc.getRentType(hasUnderUse()) != 2 && plpc.getRentType(hasUnderUse()) != 4) { 
			return null;
		}
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int typeOfRent = plpc.getRentType(hasUnderUse());
		
		// Discounts are always queried with rent type 1, whatever the product's own rent type is.
		if (!price) {
			typeOfRent = 1;
		}
		
		try {
			stmt = selectGeneralRentPriceDiscount(priceDiscountList,plpc, endDate, price, typeOfRent, true);
			rs = stmt.executeQuery();
			PersistentObject po = null;
			// A HashSet drops rows that map to equal objects, so the returned list has no defined
			// order.
			HashSet result = new HashSet();
			while (rs.next()) {
				if (price) {					  
					GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grp.setCreationTimestamp(rs.getTimestamp(9));
					grp.setCreationUserID(rs.getLong(10));
					
					long sizeBillingGroupID = rs.getLong(11);							
					// A group ID of 0 or less (including SQL NULL read as 0) means the price has
					// no size billing group, and none is loaded.
					if (sizeBillingGroupID > 0) {
						grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
						pdSizeBillingGroup.load(grp.getSizeBillingGroup());
					}
					
					// The changes-per-week column is read only for rent types 2 and 4, which are
					// the only types that reach this point for prices.
					if (typeOfRent == 2 || typeOfRent == 4) {
						grp.setChangesPerWeek(rs.getInt(12));
					}

					// The cast assumes a GeneralPriceList when price is true and a
					// GeneralDiscountList when it is false; the wrong type throws
					// ClassCastException, which is handled and yields null.
					grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
					grp.setTypeOfRent(typeOfRent);
					po = grp;									
				}
				else {
					GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
					grd.setDiscount(rs.getDouble(2));
					grd.setStartDate(rs.getDate(3));
					grd.setProduct(plpc.getProduct());
					grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grd.setCreationTimestamp(rs.getTimestamp(9));
					grd.setCreationUserID(rs.getLong(10));
					grd.setGeneralDiscountList((GeneralDiscountList)priceDiscountList);
					grd.setTypeOfRent((byte)typeOfRent);					
					po = grd;									
				}
				
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			}
			
			return new ArrayList(result);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * @return True if it is found a prepared price for provided product to use like replacementPrice 
	 * @throws ServerArchipelException
	 */
	public boolean existsGeneralReplacePriceForReleaseProduct(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date) throws ServerArchipelException{
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {		
			// A size billing group ID of -1 is passed, as in the rent lookup when no standard
			// group exists.
			stmt = selectGeneralReplacementSalesPrice(priceList, plpc, date, true, -1);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList getAllContractEmbTempPrices(ContractEmbTemp contractEmblTemp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			
			String sqlStatement = 
				"select CONTRACTEMBTEMPPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
				"from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMP_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractEmblTemp.getID());
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; it may be 0, which ArrayList
			// accepts.
			al = new ArrayList(rs.getFetchSize());
			PersistentObject po;
			while (rs.next()) {
				po = null;
				ContractEmbTempPrice tep = new ContractEmbTempPrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setContractEmbTemp(contractEmblTemp);
				po = tep; 
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
			return al;
		} catch (Exception e) {
			// After handling, al is returned and may be null or partly filled, depending on where
			// the failure occurred.
			ExceptionHandlerServer.handle(e);
		} finally {			
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList getAllContractEmbTempLinePrices(ContractEmbTempLine contractEmblTempLine) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			
			String sqlStatement = 
				"select CONTRACTEMBTEMPLINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
				"from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractEmblTempLine.getID());
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			ContractEmbTempLinePrice tep;
			while (rs.next()) {
				tep = new ContractEmbTempLinePrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setContractEmbTempLine(contractEmblTempLine);
				tep.setSystemUserID(rs.getLong(4));
				tep.setTimestamp(rs.getTimestamp(5));
				al.add(tep);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {			
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<GenericPrice> getAllGeneralEmblemSalesPrices(GeneralPriceList generalPriceList, 
			EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<GenericPrice> prices = null;
		try {		
			stmt = selectGeneralEmblemSalesPrice(generalPriceList,etl,date);
			rs = stmt.executeQuery();
			prices = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
				gsp.setPrice(rs.getDouble(2));
				gsp.setStartDate(rs.getDate(3));
				gsp.setGeneralPriceList(generalPriceList);
				gsp.setProduct(etl.getProduct());
				gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				gsp.setSystemUserID(rs.getLong(4));
				gsp.setTimestamp(rs.getTimestamp(5));
				prices.add(gsp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return prices;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<GenericPrice> getAllGeneralEmblemPrices(GeneralPriceList generalPriceList, 
			EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<GenericPrice> prices = null;
		try {		
			stmt = selectGeneralEmblemPrice(generalPriceList,etl,date);
			rs = stmt.executeQuery();
			prices = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				GeneralEmblemPrice gsp = new GeneralEmblemPrice(rs.getLong(1));
				gsp.setPrice(rs.getDouble(2));
				gsp.setStartDate(rs.getDate(3));
				gsp.setGeneralPriceList(generalPriceList);
				gsp.setProduct(etl.getProduct());
				// Unlike the emblem sales prices, the size comes from the template line, not from
				// the query result.
				gsp.setSizeDefinition(etl.getSizeDefinition());
				gsp.setSystemUserID(rs.getLong(4));
				gsp.setTimestamp(rs.getTimestamp(5));
				prices.add(gsp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return prices;
	}
	
	/**
	 * Retrieve rent price charge for release product
	 * @param priceList general rent price list
	 * @return Return price assigned for this product list, at negative value means the price was not assigned
	 * @throws ServerArchipelException
	 */
	public double getGeneralRentPriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date
			, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException{
	
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {		
			// The same -999 is passed to the query builder here, in the position where the other
			// lookups pass a size billing group ID.
			stmt = selectGeneralRentPriceDiscount(priceList, plpc, date, true, plpc.getRentType(hasUnderUse()), orderStartDateDesc, -999, exactMatchStartDate);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				return rs.getDouble(1); //Column 1 is for price;
			}else{
				return -999; // Number lower than zero represent there price was not defined;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -999; // Number lower than zero represent there price was not defined;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	
	}
	
}
