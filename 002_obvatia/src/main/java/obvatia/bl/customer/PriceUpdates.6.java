package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDGeneralBgProtectionPrice;
import obvatia.dal.customer.IPDGeneralEmblemPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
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
	// if true then get the same currency
	boolean applyCurrency;
	// if applyCurrency is true then get this currency
	long currencyID;

	Date startDate = null;
	Date undoPriceUpdateDate = null;
	// = undoPriceUpdateDate - 1 day
	Date undoPriceUpdateDateMinusOne = null;

	boolean skipProduct = false;
	int priceType = 0;
	String logFileName = "";
	String msg = null;
	/**
	 * Taken when the object is built; the bean is prototype-scoped, so each instance keeps the
	 * session current at the moment it was created.
	 */
	Session session = AppServer.getCurrentSession();

	IPricesPDHelper pdPrices;

	IPDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;

	IPDGeneralReplacementPrice pdGeneralReplacementPrice;

	IPDGeneralEmblemPrice pdGeneralEmblemPrice;

	/**
	 * Decimal places used when showing old and new prices in the log.
	 */
	int currencyDecimals = 0;

	/**
	 * Writes one new budget protection price row starting at startDate, either recomputed from the
	 * current price or restored from the price before the undo date. The GenericPrice must be a
	 * GeneralBgProtectionPrice or the cast throws. The last argument of showProduct is the status
	 * shown for the row: 0 updated, 1 lookup failed, 2 already starts on startDate, 3 no price, 4
	 * skipped.
	 */
	private int updateGeneralPricesBudgetProtection(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
		GeneralBgProtectionPrice generalBgProtectionPrice = (GeneralBgProtectionPrice) genericPrice;
		int returnCode = pdPrices.getLastPriceForUpdateGPL(generalBgProtectionPrice.getGeneralPriceList().getID(),
				generalBgProtectionPrice.getProduct().getID(), generalBgProtectionPrice.getSizeDefinition().getID(), -1L, false, generalBgProtectionPrice,
				priceType, priceUpdateListType, applyCurrency, currencyID, startDate, generalBgProtectionPrice.getPriceComponent());

		// A failed lookup (return code 1) or a zero price leaves nothing to update; status 3
		// reports it with both prices as 0.0.
		if (returnCode == 1 || generalBgProtectionPrice.getPrice() == 0.0) {
			showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(),
					generalBgProtectionPrice.getSizeDefinition().getID(), generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", 0.0, 0.0,
					currencyDecimals, 3);
			// Return 1 means the row was not changed and 2 means a new price row was written;
			// callers count on these two values.
			return 1;
		}
		double newPrice = 0.0;
		double oldPrice = generalBgProtectionPrice.getPrice();
		Date dbStartDate = generalBgProtectionPrice.getStartDate();
		// The first date check compares against the undo date during an undo run and against
		// startDate otherwise, so the same skip test serves both modes.
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
		// Skip rule when skipProduct is set: in a normal update a stored start date on or after
		// startDate skips the row; in an undo run only a date strictly after undoPriceUpdateDate
		// skips it, so rows dated exactly on the undo date still get undone. Status 4 marks this
		// skip.
		if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null || compareResultDates > 0)) {
			showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
					generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 4);
			return 1;
		}
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			// The stored price starts after startDate, so the price in force at startDate is
			// fetched again with the flag set to true; that call overwrites price and start date
			// on the same object, so both are read again afterwards.
			returnCode = pdPrices.getLastPriceForUpdateGPL(generalBgProtectionPrice.getGeneralPriceList().getID(), generalBgProtectionPrice
					.getProduct().getID(), generalBgProtectionPrice.getSizeDefinition().getID(), -1L, true, generalBgProtectionPrice, priceType,
					priceUpdateListType, applyCurrency, currencyID, startDate, generalBgProtectionPrice.getPriceComponent());
			if (returnCode == 1) {
				oldPrice = generalBgProtectionPrice.getPrice();
				showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
						generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			dbStartDate = generalBgProtectionPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		}
		// A price that already starts on startDate is never overwritten; status 2 reports it and
		// the row is left as stored.
		if (compareResultDates == 0) {
			showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
					generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 2);
			return 1;
		}
		// Read again because the fetch above may have replaced the price held by the object.
		oldPrice = generalBgProtectionPrice.getPrice();
		// compute the new price
		if (undoPriceUpdateDate == null) {
			newPrice = computeNewPrice(logProcessing, generalBgProtectionPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
		} else {
			// Undo mode: the price valid the day before the undo date is fetched and written as
			// the new price from startDate, so the price in force before that update comes back.
			// Example: undo date 10 March loads the price valid on 9 March.
			returnCode = pdPrices.getLastPriceForUpdateGPL(generalBgProtectionPrice.getGeneralPriceList().getID(), generalBgProtectionPrice
					.getProduct().getID(), generalBgProtectionPrice.getSizeDefinition().getID(), -1L, true, generalBgProtectionPrice, priceType,
					priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne, generalBgProtectionPrice.getPriceComponent());
			if (returnCode == 1) {
				oldPrice = generalBgProtectionPrice.getPrice();
				showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
						generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			// Called for its side effect only; its return value is ignored and newPrice comes from
			// the price just loaded.
			getCurrencyForNewPrice(logProcessing, generalBgProtectionPrice.getGeneralPriceList().getCurrency().getID());
			newPrice = generalBgProtectionPrice.getPrice();
		}
		// The start date and price are set on the same object that was loaded, and createInfo then
		// stores it as a new row, so the earlier price row stays in place.
		try {
			generalBgProtectionPrice.setStartDate(startDate);
			generalBgProtectionPrice.setPrice(newPrice);
			pdGeneralBgProtectionPrice.createInfo(generalBgProtectionPrice);
		} catch (Exception ex2) {
			msg = res.getString("Error_updating_price") + " " + generalBgProtectionPrice.getProduct().getCode() + " " + ".";
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, msg + msgAdd, true);
			msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
			ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
			return 1;
		}
		showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
				generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 0);
		return 2;
	}// updateGeneralPricesBudgetProtection

	/**
	 * Same flow as the budget protection update, for replacement prices, but the lookup passes 0L
	 * instead of -1L and takes no price component.
	 */
	private int updatePricesGeneralReplacement(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
		GeneralReplacementPrice replacePrice = (GeneralReplacementPrice) genericPrice;

		// A row with no product or with product ID 0 is left out silently, with no log line. A
		// null price is not caught here and fails on the next call.
		if (replacePrice != null && (replacePrice.getProduct() == null || replacePrice.getProduct().getID() == 0))
			return 1;

		int returnCode = pdPrices.getLastPriceForUpdateGPL(replacePrice.getGeneralPriceList().getID(), replacePrice.getProduct().getID(),
				replacePrice.getSizeDefinition().getID(), 0L, false, replacePrice, priceType, priceUpdateListType, applyCurrency, currencyID,
				startDate);
		if (returnCode == 1 || replacePrice.getPrice() == 0.0) {
			showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
					.getCode(), 0.0, 0.0, currencyDecimals, 3);
			return 1;
		}

		double newPrice = 0.0;
		double oldPrice = replacePrice.getPrice();

		Date dbStartDate = replacePrice.getStartDate();
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
		if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null || compareResultDates > 0)) {
			showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
					.getCode(), oldPrice, newPrice, currencyDecimals, 4);
			return 1;
		}
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			returnCode = pdPrices.getLastPriceForUpdateGPL(replacePrice.getGeneralPriceList().getID(), replacePrice.getProduct().getID(), replacePrice
					.getSizeDefinition().getID(), 0L, true, replacePrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
			if (returnCode == 1) {
				oldPrice = replacePrice.getPrice();
				showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
						.getCode(), oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			dbStartDate = replacePrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		}
		if (compareResultDates == 0) {
			showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
					.getCode(), oldPrice, newPrice, currencyDecimals, 2);
			return 1;
		}
		oldPrice = replacePrice.getPrice();
		// compute the new price
		if (undoPriceUpdateDate == null) {
			newPrice = computeNewPrice(logProcessing, replacePrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
		} else {
			returnCode = pdPrices.getLastPriceForUpdateGPL(replacePrice.getGeneralPriceList().getID(), replacePrice.getProduct().getID(), replacePrice
					.getSizeDefinition().getID(), 0L, true, replacePrice, priceType, priceUpdateListType, applyCurrency, currencyID,
					undoPriceUpdateDateMinusOne);
			if (returnCode == 1) {
				oldPrice = replacePrice.getPrice();
				showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
						.getCode(), oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			getCurrencyForNewPrice(logProcessing, replacePrice.getGeneralPriceList().getCurrency().getID());
			newPrice = replacePrice.getPrice();
		}
		try {
			replacePrice.setStartDate(startDate);
			replacePrice.setPrice(newPrice);
			pdGeneralReplacementPrice.createInfo(replacePrice);
		} catch (Exception ex2) {
			msg = res.getString("Error_updating_price") + " " + replacePrice.getProduct().getCode() + " " + ".";
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, msg + msgAdd, true);
			msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
			ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
			return 1;
		}
		showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
				.getCode(), oldPrice, newPrice, currencyDecimals, 0);
		return 2;
	}// updatePricesGeneralReplacement

	/**
	 * Same flow as the replacement update, for emblem prices. The error message uses the key
	 * Error_updating_price1.
	 */
	private int updatePricesGeneralEmblem(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
		GeneralEmblemPrice emblemPrice = (GeneralEmblemPrice) genericPrice;
		// Rows without a product or with product ID 0 are passed over silently.
		if (emblemPrice != null && (emblemPrice.getProduct() == null || emblemPrice.getProduct().getID() == 0))
			return 1;

		int returnCode = pdPrices.getLastPriceForUpdateGPL(emblemPrice.getGeneralPriceList().getID(), emblemPrice.getProduct().getID(), emblemPrice
				.getSizeDefinition().getID(), 0L, false, emblemPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
		if (returnCode == 1 || emblemPrice.getPrice() == 0.0) {
			showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
					.getCode(), 0.0, 0.0, currencyDecimals, 3);
			return 1;
		}
		double newPrice = 0.0;
		double oldPrice = emblemPrice.getPrice();
		Date dbStartDate = emblemPrice.getStartDate();
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
		if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null || compareResultDates > 0)) {
			showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
					.getCode(), oldPrice, newPrice, currencyDecimals, 4);
			return 1;
		}
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			returnCode = pdPrices.getLastPriceForUpdateGPL(emblemPrice.getGeneralPriceList().getID(), emblemPrice.getProduct().getID(), emblemPrice
					.getSizeDefinition().getID(), 0L, true, emblemPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
			if (returnCode == 1) {
				oldPrice = emblemPrice.getPrice();
				showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
						.getCode(), oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			dbStartDate = emblemPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		}
		if (compareResultDates == 0) {
			showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
					.getCode(), oldPrice, newPrice, currencyDecimals, 2);
			return 1;
		}
		oldPrice = emblemPrice.getPrice();
		// compute the new price
		if (undoPriceUpdateDate == null) {
			newPrice = computeNewPrice(logProcessing, emblemPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
		} else {
			returnCode = pdPrices.getLastPriceForUpdateGPL(emblemPrice.getGeneralPriceList().getID(), emblemPrice.getProduct().getID(), emblemPrice
					.getSizeDefinition().getID(), 0L, true, emblemPrice, priceType, priceUpdateListType, applyCurrency, currencyID,
					undoPriceUpdateDateMinusOne);
			if (returnCode == 1) {
				oldPrice = emblemPrice.getPrice();
				showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
						.getCode(), oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			getCurrencyForNewPrice(logProcessing, emblemPrice.getGeneralPriceList().getCurrency().getID());
			newPrice = emblemPrice.getPrice();
		}
		try {
			emblemPrice.setStartDate(startDate);
			emblemPrice.setPrice(newPrice);
			pdGeneralEmblemPrice.createInfo(emblemPrice);
		} catch (Exception ex2) {
			msg = res.getString("Error_updating_price1") + " " + emblemPrice.getProduct().getCode() + " " + ".";
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, msg + msgAdd, true);
			msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
			ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
			return 1;
		}
		showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition().getCode(),
				oldPrice, newPrice, currencyDecimals, 0);
		return 2;
	}// updatePricesGeneralEmblem

}
