package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDCustomerSalesPrice;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject {
	
	ABSResourceBundle res;
	ProxyCallbackProgressListener proxyPL;
	int priceUpdateListType;
	double percentage;
	Date startDate;
	Date undoPriceUpdateDate;
	Date undoPriceUpdateDateMinusOne;
	boolean skipProduct;
	boolean includeInactive;
	String logFileName = "";
	String msg = null;
	Session session = AppServer.getCurrentSession();
	IPricesPDHelper pdPrices;
	IPDCustomerImageCarePrice pdCustomerImageCarePrice;
	IPDCustomerRentPrice pdCustomerRentPrice;
	IPDCustomerSalesPrice pdCustomerSalesPrice;
	int currencyDecimals = 0;

	/***************        RENT       **********************************************/

	// Returns 2 when a new price was stored, 1 otherwise.
	private int updatePricesCustomerRent(ScheduledProcessLogFile logProcessing, CustomerRentPrice foundRentPrice) throws Exception {
		// Only a stored price sets this to 2. Every early exit returns 1, so this method never
		// returns 0.
		int priceUpdated = 0;
		ProductListPerCustomer plpc = foundRentPrice.getProductListPerCustomer();
		CustomerRentPrice rentPrice = null;
		// List type 2 reads the discount price for the product list entry. Every other type reads
		// the price by type of rent and changes per week.
		if (priceUpdateListType == 2){
			rentPrice = (CustomerRentPrice) pdPrices.findCustomerRentPriceDiscount(plpc, startDate, true, false, false);
		}
		else{
			// When includeInactive is set, the date filter is passed as null instead of startDate.
			rentPrice = (CustomerRentPrice) pdPrices.findCustomerCWPrice(foundRentPrice.getTypeOfRent(), foundRentPrice.getChangesPerWeek(), plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), includeInactive ? null : startDate, false, false, true);
		}
		// A missing price and a zero price are treated alike. A zero price is never raised by a
		// percentage and is reported with status 3.
		if ((rentPrice == null) || (rentPrice.getPrice() == 0)) {
			showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), 0, 0, currencyDecimals, 3);
			return (1);
		}
		else{
			// The rent type, changes per week and invoice frequency are copied from the record
			// passed in, so the new row keeps that record's rent terms.
			rentPrice.setTypeOfRent(foundRentPrice.getTypeOfRent());
			rentPrice.setChangesPerWeek(foundRentPrice.getChangesPerWeek());
			rentPrice.setInvoiceFrequencyNumber(foundRentPrice.getInvoiceFrequencyNumber());
			double newPrice = 0.0;
			double oldPrice = rentPrice.getPrice();
			Date dbStartDate = rentPrice.getStartDate();
			int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
			// The skip test depends on the mode. In a normal run (no undo date), a price starting
			// on or after startDate is skipped. In an undo run, only a price starting strictly
			// after undoPriceUpdateDate is skipped. A price dated exactly on the undo date is the
			// one being reverted, so it still goes ahead.
			if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
				showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), rentPrice.getPrice(), newPrice, currencyDecimals, 4);
				return (1);
			}
			// The comparison is redone against startDate alone. In an undo run the first result
			// was taken against undoPriceUpdateDate and cannot be reused here.
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			// The price found starts after startDate. It is looked up again for startDate with a
			// different flag set, and the later comparisons use that record. If nothing is found,
			// the product is reported with status 1 and not updated.
			if (compareResultDates > 0) {
				if (priceUpdateListType == 2){
					rentPrice = (CustomerRentPrice) pdPrices.findCustomerRentPriceDiscount(plpc, startDate, true, true, false);
				}
				else{
					rentPrice = (CustomerRentPrice) pdPrices.findCustomerCWPrice(foundRentPrice.getTypeOfRent(), foundRentPrice.getChangesPerWeek(), plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), startDate, true, false, true);
				}
				if (rentPrice == null) {
					showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				dbStartDate = rentPrice.getStartDate();
				compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			}		
			// A price already starting exactly on startDate is left untouched and reported with
			// status 2. Running the same update twice therefore never stores a second price with
			// the same start date.
			if (compareResultDates == 0) {
				showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals, 2);
				return (1);
			}
			// These are set again because rentPrice may have been replaced by the second lookup,
			// and that record has not had them applied yet.
			rentPrice.setTypeOfRent(foundRentPrice.getTypeOfRent());
			rentPrice.setChangesPerWeek(foundRentPrice.getChangesPerWeek());
			// oldPrice is read again for the same reason. The history and report then show the
			// price of the record actually replaced, not the first one found.
			oldPrice = rentPrice.getPrice();
			// A normal run derives the new price from the old one. An undo run instead copies the
			// price that was valid on undoPriceUpdateDateMinusOne, the day before the update being
			// reverted, so no percentage is applied.
			if (undoPriceUpdateDate == null) {
				newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
			}
			else {
				if (priceUpdateListType == 2){
					rentPrice = (CustomerRentPrice) pdPrices.findCustomerRentPriceDiscount(plpc, undoPriceUpdateDateMinusOne, true, true, false);
				}
				else{
					rentPrice = (CustomerRentPrice) pdPrices.findCustomerCWPrice(foundRentPrice.getTypeOfRent(), foundRentPrice.getChangesPerWeek(), plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), undoPriceUpdateDateMinusOne, true, false, true);
				}
				// Without a price on the day before the undo date there is nothing to restore, so
				// the product is reported with status 1 and left as it is.
				if (rentPrice == null) {
					showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
				newPrice = rentPrice.getPrice();			
			}
			// The fetched record is reused as the new row. Its start date and price are
			// overwritten before createInfo, and the history entry is written with the same old
			// and new prices.
			try {
				rentPrice.setStartDate(startDate);
				rentPrice.setPrice(newPrice);
				pdCustomerRentPrice.createInfo(rentPrice);
				createPriceUpdateHistory(logProcessing, plpc.getCustomer().getChain(), plpc.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null, null, oldPrice, newPrice, percentage, 1, ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()), null, null, null, null, null);
				priceUpdated = 2;
			}
			catch (Exception ex2) {
				msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
				String msgAdd = res.getString("See_server_error_log_");
				showMessage(proxyPL, logProcessing, msg + msgAdd, true);
				msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
				ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
				return (1);
			}
			showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(),  rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals, 0);
			return (priceUpdated);
		}
	}


	/***************        IMAGE CARE       **********************************************/
	
	private int updatePricesCustomerImageCare(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc) throws Exception {
		int priceUpdated = 0;
		CustomerImageCarePrice imageCarePrice = null;
		// Image care follows the same steps as rent: skip check, lookup again when the price
		// starts after startDate, same-date check, then compute or restore and store.
		imageCarePrice = (CustomerImageCarePrice) pdPrices.findCustomerImageCarePrice(plpc, startDate, false, false);
		if ((imageCarePrice == null) || (imageCarePrice.getPrice() == 0)) {
			showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0, 0, currencyDecimals, 3);
			return (1);
		}
		else{
			double newPrice = 0.0;
			double oldPrice = imageCarePrice.getPrice();
			Date dbStartDate = imageCarePrice.getStartDate();
			// In an undo run the skip test uses undoPriceUpdateDate; otherwise it uses startDate,
			// as in the rent method.
			int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
			if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
				showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), imageCarePrice.getPrice(), newPrice, currencyDecimals, 4);
				return (1);
			}
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			if (compareResultDates > 0) {
				imageCarePrice = (CustomerImageCarePrice) pdPrices.findCustomerImageCarePrice(plpc, startDate, true, false);
				if (imageCarePrice == null) {
					showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				dbStartDate = imageCarePrice.getStartDate();
				compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			}		
			// An image care price already starting on startDate is kept, and the product is
			// reported with status 2.
			if (compareResultDates == 0) {
				showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
				return (1);
			}
			oldPrice = imageCarePrice.getPrice();
			if (undoPriceUpdateDate == null) {
				newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
			}
			else {
				// The price valid the day before the undo date becomes the restored price.
				imageCarePrice = (CustomerImageCarePrice) pdPrices.findCustomerImageCarePrice(plpc, undoPriceUpdateDateMinusOne, true, false);
				if (imageCarePrice == null) {
					showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
				newPrice = imageCarePrice.getPrice();			
			}
			try {
				imageCarePrice.setStartDate(startDate);
				imageCarePrice.setPrice(newPrice);
				pdCustomerImageCarePrice.createInfo(imageCarePrice);
				createPriceUpdateHistory(logProcessing, plpc.getCustomer().getChain(), plpc.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null, null, oldPrice, newPrice, percentage, 1, ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()), null, null, null, null, null);
				priceUpdated = 2;
			}
			catch (Exception ex2) {
				msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
				String msgAdd = res.getString("See_server_error_log_");
				showMessage(proxyPL, logProcessing, msg + msgAdd, true);
				msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
				ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
				return (1);
			}
			showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);
			return (priceUpdated);
		}
	}

	/***************        SALES       **********************************************/
	
	private int updatePricesCustomerSales(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc) throws Exception {
		int priceUpdated = 0;
		CustomerSalesPrice salesPrice = null;
		// A sales price that is missing or zero is reported with status 3 and left unchanged.
		salesPrice = (CustomerSalesPrice) pdPrices.findCustomerReplacementSalesPrice(plpc, startDate, false, false, false);
		if ((salesPrice == null) || (salesPrice.getPrice() == 0)) {
			showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0, 0, currencyDecimals, 3);
			return (1);
		}
		else{
			double newPrice = 0.0;
			double oldPrice = salesPrice.getPrice();
			Date dbStartDate = salesPrice.getStartDate();
			// The skip rule matches the other two price kinds. Normal runs skip prices starting on
			// or after startDate, and undo runs skip only those after the undo date.
			int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
			if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
				showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), salesPrice.getPrice(), newPrice, currencyDecimals, 4);
				return (1);
			}
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			if (compareResultDates > 0) {
				// A sales price starting after startDate is looked up again for startDate before
				// the same-date check.
				salesPrice = (CustomerSalesPrice) pdPrices.findCustomerReplacementSalesPrice(plpc, startDate, false, true, false);
				if (salesPrice == null) {
					showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				dbStartDate = salesPrice.getStartDate();
				compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			}		
			// An existing sales price dated exactly on startDate is not replaced.
			if (compareResultDates == 0) {
				showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
				return (1);
			}
			oldPrice = salesPrice.getPrice();
			if (undoPriceUpdateDate == null) {
				newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
			}
			else {
				// In an undo run the sales price from the day before the undo date is restored as
				// it stands.
				salesPrice = (CustomerSalesPrice) pdPrices.findCustomerReplacementSalesPrice(plpc, undoPriceUpdateDateMinusOne, false, true, false);
				if (salesPrice == null) {
					showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
				newPrice = salesPrice.getPrice();			
			}
			try {
				salesPrice.setStartDate(startDate);
				salesPrice.setPrice(newPrice);
				pdCustomerSalesPrice.createInfo(salesPrice);
				createPriceUpdateHistory(logProcessing, plpc.getCustomer().getChain(), plpc.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null, null, oldPrice, newPrice, percentage, 1, ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()), null, null, null, null, null);
				priceUpdated = 2;
			}
			catch (Exception ex2) {
				msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
				String msgAdd = res.getString("See_server_error_log_");
				showMessage(proxyPL, logProcessing, msg + msgAdd, true);
				msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
				ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
				return (1);
			}
			showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);
			return (priceUpdated);
		}
	}

}
