package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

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
	ABSResourceBundle  resServer = null;

	private PlantProcess plantProcess;
	private IPDProductSize pdProductSize;
	private IPDSizeBillingGroup pdSizeBillingGroup;
	private boolean hasUnderUse;

	//for taking infos from settings 
	private boolean ssSetPricePerChange;
	private boolean ssSetPricePerChangeRead = false;

	/*
	 * Αυτή η μέθοδος παίρνει από τη βάση όλες τις μέρες που αλλάζουν τα τιμολόγια+εκπτώσεις ενός πελάτη
	 * για μια περίοδο
	 */
	@Override
	public ArrayList getAllChangingDaysForPriceLists(Customer customer, Date startDate, Date endDate, boolean price) throws ServerArchipelException {
		// A null customer returns null rather than an empty list, so callers must check for null.
		if (customer == null) {
			return null;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		// The price flag chooses between PRICELISTPERCUSTOMER and DISCOUNTLISTPERCUSTOMER by
		// building the table name from this text.
		String text = price ? "PRICE" : "DISCOUNT"; //$NON-NLS-1$

		try {
			sqlStatement = new StringBuilder("select DATEACTIVE changingDay from ") //$NON-NLS-1$
			.append(text).append("LISTPERCUSTOMER ") //$NON-NLS-1$
			.append("where CUSTOMER_ID = ? and ").append("PRICETYPE = ? and ").append("DATEACTIVE > ? and ").append("DATEACTIVE < ? ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			.append("union ").append("select DATEINACTIVE changingDay ").append("from ").append(text).append("LISTPERCUSTOMER ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			.append("where CUSTOMER_ID = ? and ").append("PRICETYPE = ? and ").append("DATEINACTIVE > ? and ").append("DATEINACTIVE < ? ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			.append("order by 1 asc").toString(); //$NON-NLS-1$
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			// PRICETYPE is fixed to 2 in both halves, so the price flag only picks the table,
			// never the price type.
			stmt.setInt(2, 2);
			stmt.setDate(3, startDate);
			stmt.setDate(4, endDate);
			stmt.setLong(5, customer.getID());
			stmt.setInt(6, 2);
			stmt.setDate(7, startDate);
			stmt.setDate(8, endDate);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint. The list grows as rows are added.
			resultArrayList = new ArrayList<Date>(rs.getFetchSize());

			while (rs.next()) {
				resultArrayList.add(rs.getDate(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// If the query fails, the handler runs and null is returned instead of a partial list.
		return resultArrayList;
	}
	
	
	/*
	 * Reads the customer's rent prices (or discounts) for the invoice frequency.
	 * Rows keep being collected while a correction is made, while the search runs
	 * ascending over a period, or while the row's start date lies between startDate and date.
	 */
	public ArrayList findCustomerInvFreqRelatedPrice(ProductListPerCustomer plpc, Date date, Date endDate, boolean price, 
			                                                       boolean searchPriorTo, boolean searchAny,
			                                                       boolean orderStartDateDesc, int invoiceFrequencyNumber,
			                                                       boolean correction, boolean inAdvance, Date startDate)
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			stmt = selectCustomerRentPriceDiscount(plpc, date, price, searchPriorTo, searchAny, 8, orderStartDateDesc, invoiceFrequencyNumber, false);
			rs = stmt.executeQuery();
			ArrayList result = new ArrayList();
			boolean startDateInInvoicePeriod = false;

			// The first row is always taken when one exists. Further rows are taken only while the
			// loop condition holds after each row.
			do {
				if (!rs.next()) {
					break;
				}

				PersistentObject po = null;

				if (price) {
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
					po = crp;
					// True when the row's start date lies in [startDate, date], both ends
					// inclusive. Example: startDate 1 March, date 31 March, a row starting 15
					// March keeps the loop going. A null startDate never keeps it going.
					startDateInInvoicePeriod = startDate != null &&
						ABSUtil.compareSQLDates(startDate, crp.getStartDate()) <= 0 &&
						ABSUtil.compareSQLDates(crp.getStartDate(), date) <= 0;
				} else {
					CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
					crd.setDiscount(rs.getDouble(2));
					crd.setStartDate(rs.getDate(3));
					crd.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
					po = crd;
					startDateInInvoicePeriod = startDate != null &&
						ABSUtil.compareSQLDates(startDate, crd.getStartDate()) <= 0 &&
						ABSUtil.compareSQLDates(crd.getStartDate(), date) <= 0;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			} while (correction || (!orderStartDateDesc && !date.equals(endDate)) || startDateInInvoicePeriod);

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only after an exception was handled. Callers get null, not an empty list.
		return null;
	}
	
	
	
	
	
	@Override
	/*
	 * Walks the customer's price (or discount) lists in order and returns the
	 * frequency related prices of the first list that has any.
	 */
	/**
	 * @param startDate The current startDate of the invoice
	 * @throws ServerArchipelException 
	 */
	
	public ArrayList findInvFreqRelatedPrice(ArrayList priceLists, 
			                                              ProductListPerCustomer plpc, 
			                                              Date date, 
			                                              Date endDate,
			                                              int invoiceFrequencyNumber,
			                                              boolean orderStartDateDesc, 
			                                              boolean price, 
			                                              boolean correction,
			                                              boolean inAdvance,
			                                              Date startDate)
	throws ServerArchipelException{

		// A null or empty list of price lists returns null. A list with no matching prices returns
		// an empty list.
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer;
		ArrayList invFreqRelatedPrices;
		ArrayList result = new ArrayList();
		
		// The price lists are taken in the order they are given. The first list that yields any
		// rows wins, and later lists are not read.
		if(price){

			while(it.hasNext()){
				priceListPerCustomer = (PriceListPerCustomer) it.next();
				
				if(priceListPerCustomer.getGeneralPriceList() == null){
					// A list with no general price list means the customer's own prices. They are
					// read from the product list, not from this price list's ID.
					invFreqRelatedPrices = findCustomerInvFreqRelatedPrice(plpc, date, endDate, price, true, true, orderStartDateDesc, invoiceFrequencyNumber, correction, inAdvance, startDate);
					
					if (invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0) {
						result.addAll(invFreqRelatedPrices);
						break;
					}					
				}else{
					invFreqRelatedPrices = findGeneralInvFreqRelatedPrice(priceListPerCustomer.getGeneralPriceList(), plpc, invoiceFrequencyNumber, date, endDate, price, orderStartDateDesc, correction, startDate);
					
					if (invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0) {
						result.addAll(invFreqRelatedPrices);
						break;
					}
				}
			}
			
		}else{
			
			while(it.hasNext()){
				// When price is false, the elements must be DiscountListPerCustomer, or the cast
				// fails.
				DiscountListPerCustomer discountList = (DiscountListPerCustomer) it.next();
				
				if(discountList.getGeneralDiscountList() == null){
					invFreqRelatedPrices = findCustomerInvFreqRelatedPrice(plpc, date, endDate, price, true, true, orderStartDateDesc, invoiceFrequencyNumber, correction, inAdvance, startDate);
					if(invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0){
						result.addAll(invFreqRelatedPrices);
						break;
					}
				}else{
					invFreqRelatedPrices = findGeneralInvFreqRelatedPrice(discountList.getGeneralDiscountList(), plpc, invoiceFrequencyNumber, date, endDate, price, orderStartDateDesc, correction, startDate);
					if(invFreqRelatedPrices != null && invFreqRelatedPrices.size() > 0){
						result.addAll(invFreqRelatedPrices);
						break;
					}
				}
			}
		}

		return result;
	}

	
	/*
	 * Same as findCustomerInvFreqRelatedPrice, but reads the general rent prices
	 * (or discounts) of the given general price (or discount) list.
	 */
	private ArrayList findGeneralInvFreqRelatedPrice(PersistentObject priceDiscountList, 
			                                                       ProductListPerCustomer plpc, 
			                                                       int invoiceFrequencyNumber, 
			                                                       Date date,
			                                                       Date endDate,
			                                                       boolean price,
			                                                       boolean orderStartDateDesc,
			                                                       boolean correction,
			                                                       Date startDate
			)
			
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			// The column argument is 8 for prices and 1 for discounts. This differs from the
			// customer lookup, which always passes 8.
			stmt = selectGeneralRentPriceDiscount(priceDiscountList, plpc, date, price, price ? 8 : 1, orderStartDateDesc, invoiceFrequencyNumber, false);
			rs = stmt.executeQuery();
			ArrayList result = new ArrayList();
			boolean startDateInInvoicePeriod = false;

			do {
				if (!rs.next()) {
					break;
				}

				PersistentObject po;
				if (price) {
					GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grp.setCreationTimestamp(rs.getTimestamp(9));
					grp.setCreationUserID(rs.getLong(10));
					// The cast depends on price matching the list type. A price flag with a
					// discount list throws a ClassCastException, which the catch block handles,
					// and null is returned.
					grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
					po = grp;
					startDateInInvoicePeriod = startDate != null &&
						ABSUtil.compareSQLDates(startDate, grp.getStartDate()) <= 0 &&
						ABSUtil.compareSQLDates(grp.getStartDate(), date) <= 0;
				} else {
					GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
					grd.setDiscount(rs.getDouble(2));
					grd.setStartDate(rs.getDate(3));
					grd.setProduct(plpc.getProduct());
					grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grd.setCreationTimestamp(rs.getTimestamp(9));
					grd.setCreationUserID(rs.getLong(10));
					grd.setGeneralDiscountList((GeneralDiscountList)priceDiscountList);
					po = grd;
					startDateInInvoicePeriod = startDate != null &&
						ABSUtil.compareSQLDates(startDate, grd.getStartDate()) <= 0 &&
						ABSUtil.compareSQLDates(grd.getStartDate(), date) <= 0;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			} while (correction || (!orderStartDateDesc && !date.equals(endDate)) || startDateInInvoicePeriod);

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/*
	 * Looks for the customer's changes-per-week rent price in the product's size billing
	 * group, then in the standard size billing group, then without a size billing group.
	 */
	public CustomerRentPrice findCustomerChangesPerWeekFrequencyBySizeBillingGroup(ProductListPerCustomer plpc, Date date)throws ServerArchipelException {

		// The search order is: the product size's own billing group, then the standard group, then
		// no group. The first hit wins.
		long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());

		CustomerRentPrice price = findCustomerChangesPerWeekFrequency(plpc, date, sizeBillingGroupID);

		if (price != null){
			return price;
		}

		// A missing standard group becomes -1, and a non-positive ID means no group filter is
		// applied.
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
		
		// This skips asking the same group twice when the product's group is already the standard
		// one.
		if(sizeBillingGroupID != standardSizeBillingGroupID){
			price = findCustomerChangesPerWeekFrequency(plpc, date, standardSizeBillingGroupID);
		}
		
		if (price != null){
			return price;
		}

		return findCustomerChangesPerWeekFrequency(plpc, date, -1);
	}
	
	
	/*
	 * A positive sizeBillingGroupID restricts the search to the rent prices of that
	 * size billing group.
	 */
	@Override
	public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, Date date)throws ServerArchipelException {
		return findCustomerChangesPerWeekFrequency(plpc, date, -1);
	}
	
	
	public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, Date date, long sizeBillingGroupID)
	throws ServerArchipelException {
		// Only billing method 1 with changes per week or rent price frequency has such a price.
		// Anything else returns null without querying.
		if(plpc.getBillingMethod() != 1 || (!plpc.isChangesPerWeek() && !plpc.isRentPriceFrequency())){
			return null;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		CustomerRentPrice crp = null;
		

		try {
			boolean checkStandardSizeBilling = PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions());			
			// This assumes a standard size billing group exists whenever the setting asks for it.
			// A null group throws here, and the handler catches it, so null is returned.
			long standardSizeBillingGroupID = checkStandardSizeBilling ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
			
			Connection con = Transaction.getConnection();
			String sqlStatement = new StringBuilder("select CUSTOMERRENTPRICE_ID, ")
			.append("CHANGESPERWEEK, ")
			.append("PRICE, ")
			.append("STARTDATE, ")
			.append("SYSTEMUSER_ID, ")
			.append("TIMESTAMP, ")
			.append("INVOICEFREQUENCYNUMBER ")
			.append("from CUSTOMERRENTPRICE ")
			.append("where PRODUCTLISTPERCUSTOMER_ID = ? and ")
			.append("TYPEOFRENT = ? and ")
			.append("STARTDATE <= ? ")
			.append(sizeBillingGroupID > 0L ? (" and SIZEBILLINGGROUP_ID = ? ") : (checkStandardSizeBilling ? " and nvl (SIZEBILLINGGROUP_ID , 0)in (?, ?) " : ""))
			.append("order by CHANGESPERWEEK asc , STARTDATE desc").toString();
			
			// This appends a third sort key after the ORDER BY. For equal changes per week and
			// start date, group 0 (no group) sorts before the standard group.
			if(checkStandardSizeBilling){
				sqlStatement += ", nvl(SIZEBILLINGGROUP_ID , 0)";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpc.getID());
			// The query filters with getRentType(false), but the result stores
			// getRentType(hasUnderUse()). The two can differ.
			stmt.setInt(idx++, plpc.getRentType(false));
			stmt.setDate(idx++, date);
			
			// The binding order must match the optional clause added to the SQL above: one value,
			// two values, or none.
			if(sizeBillingGroupID > 0L){
				stmt.setLong(idx++,sizeBillingGroupID);				
			}else if(checkStandardSizeBilling){
				stmt.setLong(idx++, 0L);
				stmt.setLong(idx++, standardSizeBillingGroupID);
			}
			
			rs = stmt.executeQuery();

			// Only the first row is used: the fewest changes per week, then the latest start date
			// on or before date.
			if (rs.next()) {
				crp = new CustomerRentPrice(rs.getLong(1));
				crp.setChangesPerWeek(rs.getInt(2));
				crp.setPrice(rs.getDouble(3));
				crp.setStartDate(rs.getDate(4));
				crp.setProductListPerCustomer(plpc);
				crp.setTypeOfRent(plpc.getRentType(hasUnderUse()));
				crp.setSystemUserID(rs.getLong(5));
				crp.setTimestamp(rs.getTimestamp(6));
				crp.setInvoiceFrequencyNumber(rs.getInt(7));
			}

			return crp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	
	@SuppressWarnings("unused")
	private boolean existsExactCustomerFrequency(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean matchExactCustomerFrequency, final int customerInvoiceFreq)throws ServerArchipelException{
		// When no exact match is required, false is returned without querying.
		if(!matchExactCustomerFrequency){
			return matchExactCustomerFrequency;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			//συνθήκη InvoiceFreqNum
			String sqlStatement = "select GENERALRENTPRICE_ID from GENERALRENTPRICE " +
					"where GENERALPRICELIST_ID = ? and " +
					"PRODUCT_ID = ? and " +
					"SIZEDEFINITION_ID = ? and " +
					"FINISHINGMETHOD_ID = ? and " +
					"TYPEOFRENT = ? and " +
					"STARTDATE <= ? AND INVOICEFREQUENCYNUMBER = ?  " +
					"order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setLong(5, plpc.getRentType(hasUnderUse()));
			stmt.setDate(6, date);
			stmt.setInt(7, customerInvoiceFreq);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;
	}
	
	protected boolean isSetPricePerChange(){
		// The setting is read once per instance and then cached. The instance is prototype scoped,
		// so each bean gets its own read.
		if(ssSetPricePerChangeRead){
			return ssSetPricePerChange;
		}
		
		try{
			Plant plant = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
			try{
				ssSetPricePerChange = AppServer.getInstance().getBooleanSettingValue(plant, "SETPRICEPERCHANGE");	
			}catch(Exception ex){
				// A failed settings read is only logged. The flag keeps its last value, and it is
				// still marked as read, so there is no retry.
				ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder(String.valueOf(resServer.getString("Prices"))).append(" ").append("SETPRICEPERCHANGE").toString());
			}
			ssSetPricePerChangeRead = true;	
		}catch(Exception ex){
			// This is reached when the plant cannot be found, for example with no session. The
			// flag is left unread so a later call retries.
			ssSetPricePerChange = false;
			ssSetPricePerChangeRead = false;
		}
		
		return ssSetPricePerChange;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public GenericPrice findSalesPrice(long customerID, ProductListPerCustomer po, Date date, Date endDate) throws ServerArchipelException{
						
		Customer customer = new Customer(customerID);
		// Only active lists of price type 4 are read. The first list that gives a sales price
		// wins, and its priority is copied onto the price.
		ArrayList priceLists = getAllActivePriceLists(customer, 4, date, true);
		
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer;
		GenericPrice price = null;
		
		while(it.hasNext()){
			priceListPerCustomer = (PriceListPerCustomer) it.next();
			if(priceListPerCustomer.getGeneralPriceList() == null){
				price = findCustomerReplacementSalesPrice(po, date, false, true, true);
			}else{
				price = findGeneralReplacementSalesPrice(priceListPerCustomer.getGeneralPriceList(), po, date, false);
			}
			
			if (price != null){
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
			
		}

		return null;
	}
	
	
	@Override
	public ArrayList<GenericPrice> findAllSalesPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException{
		Customer customer = new Customer(plpc.getCustomerID());
		ArrayList priceLists = getAllActivePriceLists(customer, 4, date, true);
		
		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}
		
		Iterator it = priceLists.iterator();
		ArrayList prices = new ArrayList();
		PriceListPerCustomer priceListPerCustomer;
		
		while(it.hasNext()){
			priceListPerCustomer = (PriceListPerCustomer) it.next();
			if(priceListPerCustomer.getGeneralPriceList() == null){
				prices = findCustomerSalesPrices(plpc, priceListPerCustomer.getPriority());
			}else{
				prices = findAllGeneralSalesPrices(priceListPerCustomer.getGeneralPriceList(), plpc, date, priceListPerCustomer.getPriority());
			}
			
			// This returns the first non-empty result. If every list is empty, the last empty list
			// is returned, not null.
			if (!prices.isEmpty()){
				return prices;
			}
		}
		
		return prices;
		
	}
}
