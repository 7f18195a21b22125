package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomerSpecialChargePrice;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDWearerEmpPrice;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.text.MessageFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every price update run its own instance, because the fields hold the run's
 * state: percentage, dates, skip flag, log file name and the current message.
 */
@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject {
	ABSResourceBundle res = null;
	ProxyCallbackProgressListener proxyPL = null;

    double percentage = 0;
    Date startDate = null;
    /**
     * When set, the run undoes the price update made on this date instead of applying a
     * percentage.
     */
    Date undoPriceUpdateDate = null;
    /**
     * The day before undoPriceUpdateDate. It is used to look up the price that was valid before
     * the update being undone.
     */
    Date undoPriceUpdateDateMinusOne = null; // startDate used when doing an undo price update
    boolean skipProduct = false;
    String logFileName = "";
	String msg = null;
    /**
     * The session is taken once, when the instance is created, and is used for the user name in
     * error reports.
     */
    Session session = AppServer.getCurrentSession();
    IPricesPDHelper pdPrices = null;
    IPDCustomerSpecialChargePrice pdCustomerSpecialChargePrice = null;
    IPDWearerEmpPrice pdWearerEmpPrice = null;
    IPDWearerInvPrice pdWearerInvPrice = null;
    IPDDefaultWearerPrice pdDefaultWearerPrice = null;

    /**
     * Number of decimals used when formatting prices for the log output.
     */
    int currencyDecimals = 0;
    
    // wearer employments prices
    private int updatePricesWearerEmployment(ScheduledProcessLogFile logProcessing, WearerEmployment we)
    		throws Exception {
        WearerEmpPrice wearerEmpPrice = null;
        double oldPrice = 0;
        double newPrice = 0;
        Date dbStartDate;

		wearerEmpPrice =
				(WearerEmpPrice)pdPrices.findWearerPrice(we, null, startDate, false);

		// Returns 1 when nothing was written (skipped, already present, no base price, or failed)
		// and 2 only when a new price row was created.
		if (wearerEmpPrice == null || wearerEmpPrice.getPrice() == 0) {
			showWearerEmployment(proxyPL, logProcessing,
					String.valueOf(we.getWearer().getWearerNumber()),
					we.getWearer().getFullName(),
					String.valueOf(we.getSequenceNumber()),
					0, 0, currencyDecimals, 3);
			return 1;
		} // end if (wearerEmpPrice == null || wearerEmpPrice.getPrice() == 0)

        oldPrice = wearerEmpPrice.getPrice();
        dbStartDate = wearerEmpPrice.getStartDate();
        int compareResultDates =
        		ABSUtil.compareSQLDates(dbStartDate,
        				undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        // With skipProduct set, a normal update skips any price that already starts on or after
        // startDate. An undo skips only prices that start strictly after the undo date, so the row
        // created by the update being undone still gets processed.
        if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null ||
        		compareResultDates > 0)) {
			showWearerEmployment(proxyPL, logProcessing,
					String.valueOf(we.getWearer().getWearerNumber()),
					we.getWearer().getFullName(),
					String.valueOf(we.getSequenceNumber()),
					oldPrice, newPrice, currencyDecimals, 4);
			return 1;
		} // end if (skipProduct && ...)

        // The skip check above may have compared against the undo date; from here on the
        // comparison is always against startDate.
        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		// The price found starts after startDate, so the lookup is repeated with the last argument
		// true and the new row's start date is compared again.
		if (compareResultDates > 0) {
			wearerEmpPrice =
                    (WearerEmpPrice)pdPrices.findWearerPrice(we, null, startDate, true);

			if (wearerEmpPrice == null) {
				showWearerEmployment(proxyPL, logProcessing,
						String.valueOf(we.getWearer().getWearerNumber()),
						we.getWearer().getFullName(),
						String.valueOf(we.getSequenceNumber()),
						oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			} // end if (wearerEmpPrice == null)

			dbStartDate = wearerEmpPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		} // end if (compareResultDates > 0)

        // A price already starting exactly on startDate is never overwritten. Creating a second
        // row for the same date would duplicate it, so the item is reported with status 2 and
        // skipped.
        if (compareResultDates == 0) {
    		showWearerEmployment(proxyPL, logProcessing,
    				String.valueOf(we.getWearer().getWearerNumber()),
    				we.getWearer().getFullName(),
    				String.valueOf(we.getSequenceNumber()),
    				oldPrice, newPrice, currencyDecimals, 2);
    		return 1;
        } // end if (compareResultDates == 0)

        try {
        	oldPrice = wearerEmpPrice.getPrice();

        	// A normal run derives the new price from the current one. An undo instead copies the
        	// price that was valid the day before the undone update. For example, if an update on
        	// the 10th raised 20.00 to 21.00, the price found for the 9th (20.00) becomes the new
        	// price starting on startDate.
        	if (undoPriceUpdateDate == null) {
	        	newPrice = computeNewPrice(logProcessing,
	        			we.getWearer().getCustomer().getCurrency().getID(), oldPrice);
        	} else {// in case of an undo price update, get appropriate price
				wearerEmpPrice =
                        (WearerEmpPrice)pdPrices.findWearerPrice(
                        		we, null, undoPriceUpdateDateMinusOne, true);
                if (wearerEmpPrice == null) {
					showWearerEmployment(proxyPL, logProcessing,
							String.valueOf(we.getWearer().getWearerNumber()),
							we.getWearer().getFullName(),
							String.valueOf(we.getSequenceNumber()),
							oldPrice, newPrice, currencyDecimals, 1);
					return 1;
                } else {
    				// In the undo branch computeNewPrice is not called, so this call takes its
    				// place for the currency before the stored price is copied unchanged.
    				getCurrencyForNewPrice(logProcessing,
                    		we.getWearer().getCustomer().getCurrency().getID());

	        		newPrice = wearerEmpPrice.getPrice();
				} // end if (wearerEmpPrice == null)
        	} // end if (undoPriceUpdateDate == null)

            // The object fetched above is reused as the template for the new row. Only start date,
            // price and owner are replaced before create, so a new dated row is written and no
            // existing row is updated.
            wearerEmpPrice.setStartDate(startDate);
            wearerEmpPrice.setPrice(newPrice);
            wearerEmpPrice.setWearerEmployment(we);

            pdWearerEmpPrice.create(wearerEmpPrice);
        } catch (Exception ex) {
			msg = new StringBuilder(
					String.valueOf(res.getString("Error_updating"))).append(" ").
					append(we.getWearer().getWearerNumber()).append(" ").append(".").toString();
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), true);
			msgAdd = new StringBuilder(String.valueOf(res.getString("See_log_file"))).append(" ").
					append(logFileName).append(".").toString();
			ExceptionHandlerServer.handle(ex,
					session.getSysUserProfile().getName(),
					new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), false, true);
			return 1;
        } // end try

		// Status 0 means the new price row was created. oldPrice is the price in force before
		// startDate, and newPrice is the computed or restored value.
		showWearerEmployment(proxyPL, logProcessing,
				String.valueOf(we.getWearer().getWearerNumber()),
				we.getWearer().getFullName(),
				String.valueOf(we.getSequenceNumber()),
				oldPrice, newPrice, currencyDecimals, 0);
		return 2;
    }

    // wearer inventory prices
    private int updatePricesWearerInventory(ScheduledProcessLogFile logProcessing, WearerInventory wi)
			throws Exception {
    	WearerInvPrice wearerInvPrice = null;
        double oldPrice = 0;
        double newPrice = 0;
    	Date dbStartDate;

		wearerInvPrice =
				(WearerInvPrice)pdPrices.findWearerPrice(null, wi, startDate, false);

		if (wearerInvPrice == null || wearerInvPrice.getPrice() == 0) { // if this wearer inventory has no price, skip it
			showWearerInventory(proxyPL, logProcessing,
	    			String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
	    			wi.getWearerEmployment().getWearer().getFullName(),
	    			wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
	    			0, 0, currencyDecimals, 3);
			return 1;
		} // end if (wearerInvPrice == null || wearerInvPrice.getPrice() == 0)

        oldPrice = wearerInvPrice.getPrice();
        dbStartDate = wearerInvPrice.getStartDate();
        int compareResultDates =
        		ABSUtil.compareSQLDates(dbStartDate,
        				undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        // The same skip rule as for employments: on or after startDate for a normal run, strictly
        // after the undo date for an undo.
        if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null ||
        		compareResultDates > 0)) {
    		showWearerInventory(proxyPL, logProcessing,
    				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
    				wi.getWearerEmployment().getWearer().getFullName(),
    				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
    				oldPrice, newPrice, currencyDecimals, 4);
    		return 1;
        } // end if (skipProduct && ...)

        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        if (compareResultDates > 0) {
        	wearerInvPrice =
        			(WearerInvPrice)pdPrices.findWearerPrice(null, wi, startDate, true);

            if (wearerInvPrice == null) {
        		showWearerInventory(proxyPL, logProcessing,
        				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
        				wi.getWearerEmployment().getWearer().getFullName(),
        				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
        				oldPrice, newPrice, currencyDecimals, 1);
        		return 1;
            } // end if (wearerInvPrice == null)

        	dbStartDate = wearerInvPrice.getStartDate();
            compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        } // end if (compareResultDates > 0)

        // An inventory price already dated startDate is left untouched so that no duplicate dated
        // row is created.
        if (compareResultDates == 0) {
    		showWearerInventory(proxyPL, logProcessing,
    				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
    				wi.getWearerEmployment().getWearer().getFullName(),
    				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
    				oldPrice, newPrice, currencyDecimals, 2);
    		return 1;
        } // end if (compareResultDates == 0)

        try {
        	oldPrice = wearerInvPrice.getPrice();

        	if (undoPriceUpdateDate == null) {
	        	newPrice = computeNewPrice(logProcessing,
	        			wi.getWearerEmployment().getWearer().getCustomer().getCurrency().getID(), oldPrice);
        	} else {// in case of an undo price update, get appropriate price
            	// In an undo, the price valid on the day before the undone update is restored as
            	// the new price from startDate.
            	wearerInvPrice =
            			(WearerInvPrice)pdPrices.findWearerPrice(null, wi, undoPriceUpdateDateMinusOne, true);
                if (wearerInvPrice == null) {
            		showWearerInventory(proxyPL, logProcessing,
            				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
            				wi.getWearerEmployment().getWearer().getFullName(),
            				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
            				oldPrice, newPrice, currencyDecimals, 1);
            		return 1;
                } else {
				getCurrencyForNewPrice(logProcessing,
                    		wi.getWearerEmployment().getWearer().getCustomer().getCurrency().getID());

	                newPrice = wearerInvPrice.getPrice();
				} // end if (wearerInvPrice == null)
        	} // end if (undoPriceUpdateDate == null)

        	wearerInvPrice.setStartDate(startDate);
        	wearerInvPrice.setPrice(newPrice);
        	wearerInvPrice.setWearerInventory(wi);

        	pdWearerInvPrice.create(wearerInvPrice);
        } catch (Exception ex) {
			msg = new StringBuilder(
					String.valueOf(res.getString("Error_updating1"))).append(" ").
					append(wi.getWearerEmployment().getWearer().getWearerNumber()).append(" ").
					append(wi.getProduct().getCode()).append(" ").
					append(wi.getSizeDefinition().getCode()).append(" ").
					append(wi.getFinishingMethod().getCode()).append(" ").append(".").toString();
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), true);
			msgAdd = new StringBuilder(String.valueOf(res.getString("See_log_file"))).append(" ").
					append(logFileName).append(".").toString();
			ExceptionHandlerServer.handle(ex,
					session.getSysUserProfile().getName(),
					new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), false, true);
			return 1;
        } // end try

		showWearerInventory(proxyPL, logProcessing,
				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
				wi.getWearerEmployment().getWearer().getFullName(),
				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
				oldPrice, newPrice, currencyDecimals, 0);
		return 2;
    }

    // customer special charge prices
	private int updatePricesCustomerSpecialCharge(ScheduledProcessLogFile logProcessing,
			SpecialCharge specialCharge, Customer customer) throws Exception {
        CustomerSpecialChargePrice specialChargePrice = null;
        double oldPrice = 0;
        double newPrice = 0;
        Date dbStartDate;

		specialChargePrice =
				(CustomerSpecialChargePrice)pdPrices.findCustomerSpecialChargePrice(specialCharge, customer, startDate, false);

		if (specialChargePrice == null || specialChargePrice.getPrice() == 0) {
    		showSpecialCharge(proxyPL, logProcessing,
    				specialCharge.getID(),
    				specialCharge.getCode(),
    				0, 0, currencyDecimals, 3);
    		return 1;
		} // end if (specialChargePrice == null || specialChargePrice.getPrice() == 0)

        oldPrice = specialChargePrice.getPrice();
        dbStartDate = specialChargePrice.getStartDate();
        int compareResultDates =
        		ABSUtil.compareSQLDates(dbStartDate,
        				undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        // Same skip rule as the wearer variants.
        if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null ||
        		compareResultDates > 0)) {
    		showSpecialCharge(proxyPL, logProcessing,
    				specialCharge.getID(),
    				specialCharge.getCode(),
    				oldPrice, newPrice, currencyDecimals, 4);
    		return 1;
        } // end if (skipProduct && ...)

        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			specialChargePrice =
                    (CustomerSpecialChargePrice)pdPrices.findCustomerSpecialChargePrice(specialCharge, customer, startDate, true);

			if (specialChargePrice == null) {
	    		showSpecialCharge(proxyPL, logProcessing,
	    				specialCharge.getID(),
	    				specialCharge.getCode(),
	    				oldPrice, newPrice, currencyDecimals, 1);
	    		return 1;
			} // end if (specialChargePrice == null)

			dbStartDate = specialChargePrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		} // end if (compareResultDates > 0)

        // A special charge price already starting on startDate is kept as is.
        if (compareResultDates == 0) {
    		showSpecialCharge(proxyPL, logProcessing,
    				specialCharge.getID(),
    				specialCharge.getCode(),
    				oldPrice, newPrice, currencyDecimals, 2);
    		return 1;
        } // end if (compareResultDates == 0)

        //################## Update customer special charge price for the selected date ###########

        try {
        	oldPrice = specialChargePrice.getPrice();

        	if (undoPriceUpdateDate == null) {
	        	newPrice = computeNewPrice(logProcessing, customer.getCurrency().getID(), oldPrice);
        	} else {// in case of an undo price update, get appropriate price
				specialChargePrice =
                        (CustomerSpecialChargePrice)pdPrices.findCustomerSpecialChargePrice(
                        		specialCharge, customer, undoPriceUpdateDateMinusOne, true);
                if (specialChargePrice == null) {
            		showSpecialCharge(proxyPL, logProcessing,
            				specialCharge.getID(),
            				specialCharge.getCode(),
            				oldPrice, newPrice, currencyDecimals, 1);
            		return 1;
                } else {
				getCurrencyForNewPrice(logProcessing, customer.getCurrency().getID());

        			newPrice = specialChargePrice.getPrice();
				} // end if (specialChargePrice == null)
        	} // end if (undoPriceUpdateDate == null)

            specialChargePrice.setStartDate(startDate);
			specialChargePrice.setPrice(newPrice);

			// The history entry is written only after createInfo returns. If saving the price
			// fails, no history is recorded for it.
			pdCustomerSpecialChargePrice.createInfo(specialChargePrice);

			// create price update history for this customer.
			createPriceUpdateHistory(logProcessing, customer.getChain(), customer, null, null, null, specialCharge, null,
					null, oldPrice, newPrice, percentage, 1,
					ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),
					null, null, null, null, null);
        } catch (Exception ex) {
			msg = new StringBuilder(
					String.valueOf(res.getString("Error_updating_price3"))).append(" ").
					append(specialCharge.getCode()).append(" ").append(".").toString();
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), true);
			msgAdd = new StringBuilder(String.valueOf(res.getString("See_log_file"))).append(" ").
					append(logFileName).append(".").toString();
			ExceptionHandlerServer.handle(ex,
					session.getSysUserProfile().getName(),
					new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), false, true);
			return 1;
        } // end try

		showSpecialCharge(proxyPL, logProcessing,
				specialCharge.getID(),
				specialCharge.getCode(),
				oldPrice, newPrice, currencyDecimals, 0);
		return 2;
    }

	/**
	 * Same flow for a wearer function's default price. Only prices with a non-zero amount found
	 * for startDate are considered.
	 */
	private int updateWearerFunctionSpecialPrice(ScheduledProcessLogFile logProcessing,
			WearerFunction wearerFunction, Customer customer) throws Exception {
        DefaultWearerPrice defaultWearerPrice = null;
        double oldPrice = 0;
        double newPrice = 0;
        Date dbStartDate;

		defaultWearerPrice =
			(DefaultWearerPrice)pdDefaultWearerPrice.getActualPrice(wearerFunction.getID(), startDate);

		if (defaultWearerPrice == null || defaultWearerPrice.getPrice() == 0) {
    		showSpecialCharge(proxyPL, logProcessing,
    				wearerFunction.getID(),
    				wearerFunction.getCode(),
    				0, 0, currencyDecimals, 3);
    		return 1;
		} // end if (defaultWearerPrice == null || defaultWearerPrice.getPrice() == 0)

        oldPrice = defaultWearerPrice.getPrice();
        dbStartDate = defaultWearerPrice.getStartDate();
        int compareResultDates =
        		ABSUtil.compareSQLDates(dbStartDate,
        				undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        // Same skip rule as the other variants.
        if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null ||
        		compareResultDates > 0)) {
    		showWearerFunction(proxyPL, logProcessing,
    				wearerFunction.getID(),
    				wearerFunction.getCode(),
    				oldPrice, newPrice, currencyDecimals, 4, customer);
    		return 1;
        } // end if (skipProduct && ...)

        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			// This second lookup passes no date, unlike the first one.
			defaultWearerPrice =
	                (DefaultWearerPrice)pdDefaultWearerPrice.getActualPrice(wearerFunction.getID());

			if (defaultWearerPrice == null) {
	    		showWearerFunction(proxyPL, logProcessing,
	    				wearerFunction.getID(),
	    				wearerFunction.getCode(),
	    				oldPrice, newPrice, currencyDecimals, 1, customer);
	    		return 1;
			} // end if (defaultWearerPrice == null)

			dbStartDate = defaultWearerPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		} // end if (compareResultDates > 0)

        // A default price already starting on startDate is not created again.
        if (compareResultDates == 0) {
    		showWearerFunction(proxyPL, logProcessing,
    				wearerFunction.getID(),
    				wearerFunction.getCode(),
    				oldPrice, newPrice, currencyDecimals, 2, customer);
    		return 1;
        } // end if (compareResultDates == 0)

        try {
        	oldPrice = defaultWearerPrice.getPrice();

        	if (undoPriceUpdateDate == null) {
	        	newPrice = computeNewPrice(logProcessing, customer.getCurrency().getID(), oldPrice);
        	} else {// in case of an undo price update, get appropriate price
        		// In an undo, the default price valid on the day before the undone update is
        		// restored.
        		defaultWearerPrice =
                        (DefaultWearerPrice)pdDefaultWearerPrice.getActualPrice(wearerFunction.getID(), undoPriceUpdateDateMinusOne);
                if (defaultWearerPrice == null) {
                	showWearerFunction(proxyPL, logProcessing,
                			wearerFunction.getID(),
                			wearerFunction.getCode(),
                			oldPrice, newPrice, currencyDecimals, 1, customer);
                    return 1;
                } else {
				getCurrencyForNewPrice(logProcessing, customer.getCurrency().getID());

        			newPrice = defaultWearerPrice.getPrice();
				} // end if (defaultWearerPrice == null)
        	} // end if (undoPriceUpdateDate == null)

        	// Start date and price are replaced on the fetched object before it is saved as a new
        	// row through createInfo.
        	defaultWearerPrice.setStartDate(startDate);
        	defaultWearerPrice.setPrice(newPrice);

        	pdDefaultWearerPrice.createInfo(defaultWearerPrice);
        } catch (Exception ex) {
			msg = new StringBuilder(
					String.valueOf(res.getString("Error_updating_price5"))).append(" ").
					append(wearerFunction.getCode()).append(" ").
					append(".").toString();
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), true);
			msgAdd = new StringBuilder(String.valueOf(res.getString("See_log_file"))).append(" ").
					append(logFileName).append(".").toString();
			ExceptionHandlerServer.handle(ex,
					session.getSysUserProfile().getName(),
					new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), false, true);
			return 1;
        } // end try

		showWearerFunction(proxyPL, logProcessing,
				wearerFunction.getID(),
				wearerFunction.getCode(),
				oldPrice, newPrice, currencyDecimals, 0, customer);
		return 2;
    }

	/**
	 * Formats a price with noDecimals fraction digits, then pads it on the right with '0' to the
	 * width of the integer part plus the point plus noDecimals. For example, 12.5 with 2 decimals
	 * gives a width of 2+1+2=5, so a result shorter than that, such as "12.5", becomes "12.50".
	 */
	private String formatPrice(double price, int noDecimals) {
    	Object[] args = { new Double(price) };
    	String s = ABSUtil.rightPad(MessageFormat.format("{0,number,#####0." + decimals(noDecimals) + "}", args),
    			new Long((long)price).toString().length() + 1 + noDecimals, '0');
    	args = null;
    	return s;
    }

	private String getFormattedPricesPerMinutes(double oldPrice, double newPrice, int noDecimals) {
		return getFormattedPrices(oldPrice, newPrice, noDecimals, "            ", "        ");
	}

	/**
	 * Places the old price after one leading space and aligns the new price at character position
	 * 11 whenever the old price is short enough. For example, old price 12.50 gives " 12.50"
	 * (length 6), then 5 spaces, and the new price starts at index 11.
	 */
	private String getFormattedPrices(double oldPrice, double newPrice, int noDecimals, String sep1, String sep2) {
		String s = "";
		int len = 0;

    	s = s + " " + formatPrice(oldPrice, noDecimals);
    	len = s.length();
        s = s + dupSP(11 - len) + formatPrice(newPrice, noDecimals);
    	return s;		
	}

	private String getFormattedPrices(double oldPrice, double newPrice, int noDecimals) {
		return getFormattedPrices(oldPrice, newPrice, noDecimals, "        ", "    ");
	}

}
