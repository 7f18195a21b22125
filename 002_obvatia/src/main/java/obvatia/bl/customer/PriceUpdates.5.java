package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDGeneralInsurancePrice;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each run its own instance, because the fields below hold the settings of
 * one price update run and are read by every per-price call.
 */
@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject {

    ABSResourceBundle res;
    ProxyCallbackProgressListener proxyPL;

    int priceUpdateListType;
    boolean applyCurrency;
    long currencyID;
    Date startDate, undoPriceUpdateDate, undoPriceUpdateDateMinusOne;
    boolean skipProduct;
    int priceType = 0;
    String logFileName = "";

    String msg = null;
    /**
     * The session is taken once, when the instance is built, and its user name is what error
     * reports use.
     */
    Session session = AppServer.getCurrentSession();

    IPricesPDHelper pdPrices;
    IPDGeneralRentPrice pdGeneralRentPrice;
    IPDGeneralSalesPrice pdGeneralSalesPrice;
    IPDGeneralInsurancePrice pdGeneralInsurancePrice;
    int currencyDecimals = 0;

    /**
     * Works on one general rent price and returns 1 when nothing was written (skipped, not found
     * or failed) and 2 when a new price row was created. The last argument of each showProductRent
     * call is a status: 3 no usable price, 4 skipped, 1 no earlier price found, 2 a price already
     * starts on the run date, 0 written.
     */
    private int updatePricesGeneralRent(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
        int returnCode;
        double oldPrice, newPrice;
        GeneralRentPrice rentPrice;
        Date dbStartDate;
        int i;

        // 1 means no update for some reason, 2 means update without error
        rentPrice = (GeneralRentPrice) genericPrice;
        if (rentPrice != null && (rentPrice.getProduct() == null || rentPrice.getProduct().getID() == 0)) {
            return 1;
        }

        // The lookup loads the found price into rentPrice itself, so the price and start date read
        // below come from it. A return code of 1 means no price was found.
        returnCode = pdPrices.getLastPriceForUpdateGPL(rentPrice.getGeneralPriceList().getID(), rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID(), rentPrice
                .getFinishingMethod().getID(), false, rentPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);

        // A zero price is treated like a missing one, so a percentage increase never turns zero
        // into a new row.
        if (returnCode == 1 || (rentPrice.getPrice() == 0)) {
            showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                    .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), (double) 0, (double) 0, currencyDecimals,
                    3);
            return 1;
        }
        newPrice = (double) 0;
        oldPrice = rentPrice.getPrice();
        dbStartDate = rentPrice.getStartDate();

        // check price start date
        if (undoPriceUpdateDate != null) {
            // In undo mode the start date is compared against the date of the update being undone,
            // not the new start date.
            i = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate);
        } else {
            i = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }

        // Without undo, skipProduct drops any price starting on or after the run date. In undo
        // mode it only drops prices starting strictly after the undone date, so prices written by
        // that update still get reverted.
        if (skipProduct && ((i >= 0 && undoPriceUpdateDate == null) || (i > 0))) {
            showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                    .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals,
                    4);
            return 1;
        }

        // a particular product price has a price start date later than the
        // user specified date, so look for the last price prior to this
        // price start date
        i = ABSUtil.compareSQLDates(dbStartDate, startDate);
        if (i > 0) {
            // The true flag asks for the last price before startDate. It overwrites rentPrice, so
            // the start date is read again and compared again.
            returnCode = pdPrices.getLastPriceForUpdateGPL(rentPrice.getGeneralPriceList().getID(), rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID(), rentPrice
                    .getFinishingMethod().getID(), true, rentPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
            if (returnCode == 1) {
                showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                        .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals,
                        1);
                return 1;
            } else {
                dbStartDate = rentPrice.getStartDate();
                i = ABSUtil.compareSQLDates(dbStartDate, startDate);
            }
        }

        // A price already starts exactly on the run date, so another row with the same start date
        // is not created.
        if (i == 0) {
            showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                    .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals,
                    2);
            return 1;
        }

        // This is read again because the lookup in the later-start branch may have replaced the
        // price.
        oldPrice = rentPrice.getPrice();

        // if it is the first time, apply the increases to the latest price
        // otherwise apply the increases to the price before the last price
        if (undoPriceUpdateDate == null) {
            // First run: the increase is applied to the latest price in the list currency.
            newPrice = computeNewPrice(logProcessing, rentPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
        } else {
            // Undo run: the price valid the day before the undone update becomes the new price.
            // The day-before date makes the lookup skip the row that the undone update wrote.
            returnCode = pdPrices.getLastPriceForUpdateGPL(rentPrice.getGeneralPriceList().getID(), rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID(), rentPrice
                    .getFinishingMethod().getID(), true, rentPrice, priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);

            if (returnCode == 1)
            {
                oldPrice = rentPrice.getPrice();
                showProduct(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                        .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                return 1;
            }
            // Only the currency settings are prepared here. The restored price itself is used as
            // it stands, with no increase applied.
            getCurrencyForNewPrice(logProcessing, rentPrice.getGeneralPriceList().getCurrency().getID());
            newPrice = rentPrice.getPrice();
        }

        try {
            // The loaded object is reused as the new row. It gets startDate and the new price, and
            // createInfo stores it as a further dated price next to the old one.
            rentPrice.setStartDate(startDate);
            rentPrice.setPrice(newPrice);
            // Maps the update list type to the rent type stored on the new row. Any list type not
            // named here keeps the rent type the loaded price already had.
            if (priceUpdateListType == 2) {
                rentPrice.setTypeOfRent(1);
            } else if (priceUpdateListType == 3) {
                rentPrice.setTypeOfRent(2);
            } else if (priceUpdateListType == 4) {
                rentPrice.setTypeOfRent(4);
            } else if (priceUpdateListType == 17) {
                rentPrice.setTypeOfRent(5);
            } else if (priceUpdateListType == 14) {
                rentPrice.setTypeOfRent(6);
            } else if (priceUpdateListType == 16) {
                rentPrice.setTypeOfRent(7);
            } else if (priceUpdateListType == 22) {
                rentPrice.setTypeOfRent(9);
            } else if (priceUpdateListType == 23) {
                rentPrice.setTypeOfRent(10);
            }
            pdGeneralRentPrice.createInfo(rentPrice);
        } catch (Exception err) {
            msg = res.getString("Error_updating_price") + " " + rentPrice.getProduct().getCode() + " " + ".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL, logProcessing, msg + msgAdd, true);
            msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
            ExceptionHandlerServer.handle(err, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
            return 1;
        }
        showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals,
                0);
        return 2;
    }

    /**
     * Same steps as the rent version, for one general sales price. Finishing method 0 is passed to
     * the lookups and rent type is not set. Returns 1 when nothing was written and 2 when a new
     * row was created.
     */
    private int updatePricesGeneralSales(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
        int returnCode;
        double oldPrice, newPrice;
        GeneralSalesPrice salesPrice;
        Date dbStartDate;
        int i;

        // 1 means no update for some reason, 2 means update without error
        salesPrice = (GeneralSalesPrice) genericPrice;
        if (salesPrice != null && (salesPrice.getProduct() == null || salesPrice.getProduct().getID() == 0)) {
            return 1;
        }

        // The lookup fills salesPrice with the found price. A return code of 1 means none was
        // found.
        returnCode = pdPrices.getLastPriceForUpdateGPL(salesPrice.getGeneralPriceList().getID(), salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getID(),
                0, false, salesPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);

        if ((returnCode == 1) || (salesPrice.getPrice() == 0)) {
            showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), (double) 0,
                    (double) 0, currencyDecimals, 3);
            return 1;
        }

        newPrice = (double) 0;
        oldPrice = salesPrice.getPrice();
        dbStartDate = salesPrice.getStartDate();

        if (undoPriceUpdateDate != null) {
            i = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate);
        } else {
            i = ABSUtil.compareSQLDates(dbStartDate, startDate);

        }

        // Without undo, prices starting on or after startDate are skipped. In undo mode only
        // prices starting after the undone date are skipped.
        if (skipProduct && ((i >= 0 && undoPriceUpdateDate == null) || (i > 0))) {
            showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice,
                    newPrice, currencyDecimals, 4);
            return 1;
        }

        // a particular product price has a price start date later than the user specified date, so look for the last
        // price prior to this
        // price start date
        i = ABSUtil.compareSQLDates(dbStartDate, startDate);

        if (i > 0) {
            returnCode = pdPrices.getLastPriceForUpdateGPL(salesPrice.getGeneralPriceList().getID(), salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getID(),
                    0, true, salesPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
            if (returnCode == 1) {
                oldPrice = salesPrice.getPrice();
                showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice,
                        newPrice, currencyDecimals, 1);
                return 1;
            } else {
                dbStartDate = salesPrice.getStartDate();
                i = ABSUtil.compareSQLDates(dbStartDate, startDate);
            }
        }

        // A row starting on the run date already exists, so nothing is added.
        if (i == 0) {
            showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice,
                    newPrice, currencyDecimals, 2);
            return 1;
        }

        oldPrice = salesPrice.getPrice();

        // if it is the first time, apply the increases to the latest price
        // otherwise apply the increases to the price before the last price
        if (undoPriceUpdateDate == null) {
            newPrice = computeNewPrice(logProcessing, salesPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
        } else {
            // Undo: the price valid the day before the undone update is restored unchanged as the
            // new price.
            returnCode = pdPrices.getLastPriceForUpdateGPL(salesPrice.getGeneralPriceList().getID(), salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getID(),
                    0, true, salesPrice, priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);
            if (returnCode == 1)
            {
                oldPrice = salesPrice.getPrice();
                showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice,
                        newPrice, currencyDecimals, 1);
                return 1;
            }
            getCurrencyForNewPrice(logProcessing, salesPrice.getGeneralPriceList().getCurrency().getID());
            newPrice = salesPrice.getPrice();
        }

        // The reused object is stored as a new price row starting on startDate.
        try {
            salesPrice.setStartDate(startDate);
            salesPrice.setPrice(newPrice);
            pdGeneralSalesPrice.createInfo(salesPrice);
        } catch (Exception err) {
            msg = res.getString("Error_updating_price") + " " + salesPrice.getProduct().getCode() + " " + ".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL, logProcessing, msg + msgAdd, true);
            msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
            ExceptionHandlerServer.handle(err, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
            return 1;
        }

        showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice, newPrice,
                currencyDecimals, 0);
        return 2;
    }

    /**
     * Same steps for one general insurance price, keyed by size and finishing method. Returns 1
     * when nothing was written and 2 when a new row was created.
     */
    private int updatePricesGeneralInsurance(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
        int returnCode;
        double oldPrice, newPrice;
        GeneralInsurancePrice insurancePrice;
        Date dbStartDate;
        int i;

        // 1 means no update for some reason, 2 means update without error
        insurancePrice = (GeneralInsurancePrice) genericPrice;
        if (insurancePrice != null && (insurancePrice.getProduct() == null || insurancePrice.getProduct().getID() == 0)) {
            return 1;
        }

        // The lookup loads the found price into insurancePrice. A return code of 1 means no price
        // exists.
        returnCode = pdPrices.getLastPriceForUpdateGPL(insurancePrice.getGeneralPriceList().getID(), insurancePrice.getProduct().getID(), insurancePrice.getSizeDefinition().getID(),
                insurancePrice.getFinishingMethod().getID(), false, insurancePrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);

        // A missing or zero price is reported with status 3 and left alone.
        if (returnCode == 1 || (insurancePrice.getPrice() == 0)) {
            showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                    insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), (double) 0, (double) 0, currencyDecimals,
                    3);
            return 1;
        }

        newPrice = (double) 0;
        oldPrice = insurancePrice.getPrice();
        dbStartDate = insurancePrice.getStartDate();

        if (undoPriceUpdateDate != null) {
            i = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate);
        } else {
            i = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }

        // Without undo, skip prices already starting on or after startDate. With undo, skip only
        // those starting after the undone date.
        if (skipProduct && ((i >= 0 && undoPriceUpdateDate == null) || (i > 0))) {
            showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                    insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals,
                    4);
            return 1;
        }

        // a particular product price has a price start date later than the
        // user specified date, so look for the last price prior to this
        // price start date
        i = ABSUtil.compareSQLDates(dbStartDate, startDate);
        // A later start date means the price before startDate is looked up instead, replacing the
        // loaded values.
        if (i > 0) {
            returnCode = pdPrices.getLastPriceForUpdateGPL(insurancePrice.getGeneralPriceList().getID(), insurancePrice.getProduct().getID(), insurancePrice.getSizeDefinition().getID(),
                    insurancePrice.getFinishingMethod().getID(), true, insurancePrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);

            if (returnCode == 1) {
                oldPrice = insurancePrice.getPrice();
                showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                        insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals,
                        1);
                return 1;
            } else {
                dbStartDate = insurancePrice.getStartDate();
                i = ABSUtil.compareSQLDates(dbStartDate, startDate);
            }
        }

        // A price already starts on startDate, so no second row with that date is created.
        if (i == 0) {
            showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                    insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals,
                    2);

            return 1;
        }

        oldPrice = insurancePrice.getPrice();

        // if it is the first time, apply the increases to the latest price
        // otherwise apply the increases to the price before the last price
        if (undoPriceUpdateDate == null) {
            newPrice = computeNewPrice(logProcessing, insurancePrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
        } else {
            // Undo: reload the price valid the day before the undone update and write it again as
            // the new price.
            returnCode = pdPrices.getLastPriceForUpdateGPL(insurancePrice.getGeneralPriceList().getID(), insurancePrice.getProduct().getID(), insurancePrice.getSizeDefinition()
                    .getID(), insurancePrice.getFinishingMethod().getID(), true, insurancePrice, priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);
            if (returnCode == 1) {
                oldPrice = insurancePrice.getPrice();
                showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                        insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals,
                        1);
                return 1;
            }
            getCurrencyForNewPrice(logProcessing, insurancePrice.getGeneralPriceList().getCurrency().getID());
            newPrice = insurancePrice.getPrice();
        }

        // Stores the reused object as a new dated insurance price.
        try {
            insurancePrice.setStartDate(startDate);
            insurancePrice.setPrice(newPrice);
            pdGeneralInsurancePrice.createInfo(insurancePrice);
        } catch (Exception err) {
            msg = res.getString("Error_updating_price") + " " + insurancePrice.getProduct().getCode() + " " + ".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL, logProcessing, msg + msgAdd, true);
            msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
            ExceptionHandlerServer.handle(err, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
            return 1;
        }
        showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals, 0);
        return 2;
    }

}
