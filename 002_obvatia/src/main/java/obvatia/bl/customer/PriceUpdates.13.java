package obvatia.bl.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDCustomerEasyCarePrice;
import obvatia.dal.billing.IPDPLPCInsurancePrice;
import obvatia.dal.customer.IPDCustomerBgProtectionPrice;
import obvatia.dal.customer.IPDPriceUpdateHistory;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject {
    ABSResourceBundle res;
    ProxyCallbackProgressListener proxyPL;
    double percentage;
    Date startDate;
    /**
     * Non-null switches every update method into undo mode: prices are restored from history
     * instead of being recomputed by percentage.
     */
    Date undoPriceUpdateDate; //if this is set, the update is undoed -> copy the price with max start date equal or less than this undoPriceDate
    /**
     * Must be kept equal to undoPriceUpdateDate minus one day; the undo lookups use it to find the
     * price that was in force before the update being undone.
     */
    Date undoPriceUpdateDateMinusOne; //undoPriceUpdateDate minus a day
    boolean skipProduct;
    String logFileName = "";
    String msg = null;
    Session session = AppServer.getCurrentSession();

    IPricesPDHelper pdPrices;
    IPDCustomerEasyCarePrice pdCustomerEasyCarePrice;
    IPDPLPCInsurancePrice pdPLPCInsurancePrice;
    IPDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;
    IPDPriceUpdateHistory pdPriceUpdateHistory;

    /**
     * Used only for display rounding in showProduct.
     */
    int currencyDecimals = 0;


    /**
     * Maps a numeric price type to its localized label; type 9 reads as EasyCare or Insurance
     * depending on hasEasyCare. Unknown types, including 8, fall back to the number as text.
     */
    public static String getPriceListTypeCode(int priceType, boolean hasEasyCare, Locale locale) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
        switch (priceType) {
        case 1:
            return res.getString("Wash");
        case 2:
            return res.getString("Rent");
        case 3:
            return res.getString("Replacement");
        case 4:
            return res.getString("Sales");
        case 5:
            return res.getString("Weight");
        case 6:
            return res.getString("Repair");
        case 7:
            return res.getString("Emblem");
        case 9:
            return hasEasyCare ? res.getString("EasyCare") : res.getString("Insurance");
        case 10:
            return res.getString("SpecialCharge");
        default:
            return priceType+"";
        }
    }

    /**
     * Writes a new EasyCare price row dated startDate for one customer product and size. The new
     * price is either the percentage-adjusted current price or, in undo mode, the price in force
     * before the undo date. The method returns 2 if it wrote a row and 1 otherwise.
     */
    private int updatePricesCustomerEasyCare(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc) throws Exception {
        CustomerEasyCarePrice easyCarePrice = null;
        easyCarePrice = (CustomerEasyCarePrice)pdPrices.findCustomerEasyCarePrice(plpc, startDate, false, false);
        if (easyCarePrice != null && easyCarePrice.getPrice() != 0.0) {
            //price found for this product, size: check startDate
            double newPrice = 0.0;
            double oldPrice = easyCarePrice.getPrice();
            Date dbStartDate = easyCarePrice.getStartDate();
            int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
            // With skipProduct set, a price already starting on or after the run date is left
            // alone and logged with status 4. In undo mode only a start date strictly after the
            // undo date is skipped, so a price starting exactly on the undo date is still handled.
            if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), easyCarePrice.getPrice(), newPrice, currencyDecimals, 4);
                return 1;
            }
            // The skip test above compared against the undo date in undo mode; from here on the
            // stored start date is always compared against the run's startDate.
            compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
            if (compareResultDates > 0) {
                //startDate in DB > startDate -> get the max start date < startDate
                easyCarePrice = (CustomerEasyCarePrice)pdPrices.findCustomerEasyCarePrice(plpc, startDate, true, false);
                if (easyCarePrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    dbStartDate = easyCarePrice.getStartDate();
                    compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
                }
            }
            // A price already starts exactly on startDate, so a second row for the same date is
            // never created; status 2 is logged.
            if (compareResultDates == 0) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
                return 1;
            }
            // oldPrice is taken again here because easyCarePrice may now be the earlier row
            // fetched above, not the one first read.
            oldPrice = easyCarePrice.getPrice();
            if (undoPriceUpdateDate == null) {
                newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
            } else {
                // Undo restores the price that was in force before the undone update: the latest
                // price on or before the day before the undo date. This object is then reused as
                // the new row, with only its start date and price replaced.
                easyCarePrice = (CustomerEasyCarePrice)pdPrices.findCustomerEasyCarePrice(plpc, undoPriceUpdateDateMinusOne, true, false);
                if (easyCarePrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    // The return value is not used; this call is only made for what it does to the
                    // run's currency state, which computeNewPrice also handles in the percentage
                    // path.
                    getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
                    newPrice = easyCarePrice.getPrice();
                }
            }

            // Start date and price are overwritten on the loaded object and passed to create, so a
            // new row dated startDate is written and the older rows are kept as history.
            try {
                easyCarePrice.setStartDate(startDate);
                easyCarePrice.setPrice(newPrice);
                pdCustomerEasyCarePrice.create(easyCarePrice);
                // Only the EasyCare path writes a history row, with runType 1 and the date part of
                // the process start timestamp.
                createPriceUpdateHistory(logProcessing, plpc.getCustomer().getChain(), plpc.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                        null, null, null, oldPrice, newPrice, percentage, 1, ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),
                        null, null, null, null, null);
            } catch (Exception ex2) {
                msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
                String msgAdd = res.getString("See_server_error_log_");
                showMessage(proxyPL, logProcessing, msg + msgAdd, true);
                msgAdd = res.getString("See_log_file")+ " " + logFileName + ".";
                ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
                // A failed write is logged and counted as not updated (1), so the run goes on with
                // the next product instead of stopping.
                return 1;
            }
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);

            // Returns 2 for an updated price and 1 for every skipped or failed case, so callers
            // can count updates by the return value.
            return 2;
        } else {
            // A missing price or a price of 0.0 is never increased; status 3 is logged with both
            // prices shown as 0.
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0.0, 0.0, currencyDecimals, 3);
            return 1;
        }
    }

    /**
     * Same flow as the EasyCare update, applied to per-customer insurance prices looked up by
     * customer, product and size IDs. No price update history row is written here.
     */
    private int updatePricesPLPCInsurance(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc) throws Exception {
        PLPCInsurancePrice plpcInsurancePrice = (PLPCInsurancePrice)pdPLPCInsurancePrice.findPLPCInsurancePrice(
                plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), startDate, false, false);
        if (plpcInsurancePrice != null && plpcInsurancePrice.getPrice() != 0.0) {
            //price found for this product, size: check startDate
            double newPrice = 0.0;
            double oldPrice = plpcInsurancePrice.getPrice();
            Date dbStartDate = plpcInsurancePrice.getStartDate();
            int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
            if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpcInsurancePrice.getPrice(), newPrice, currencyDecimals, 4);
                return 1;
            }
            compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
            if (compareResultDates > 0) {
                //startDate in DB > startDate -> get the max start date < startDate
                plpcInsurancePrice = (PLPCInsurancePrice)pdPLPCInsurancePrice.findPLPCInsurancePrice(
                        plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), startDate, true, false);
                if (plpcInsurancePrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    dbStartDate = plpcInsurancePrice.getStartDate();
                    compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
                }
            }
            if (compareResultDates == 0) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
                return 1;
            }
            oldPrice = plpcInsurancePrice.getPrice();

            if (undoPriceUpdateDate == null) {
                newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
            } else {
                plpcInsurancePrice = (PLPCInsurancePrice)pdPLPCInsurancePrice.findPLPCInsurancePrice(
                        plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), undoPriceUpdateDateMinusOne, true, false);
                if (plpcInsurancePrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
                    newPrice = plpcInsurancePrice.getPrice();
                }
            }

            try {
                plpcInsurancePrice.setStartDate(startDate);
                plpcInsurancePrice.setPrice(newPrice);
                // The creation timestamp is reset so the new row does not carry the timestamp of
                // the row it was copied from.
                plpcInsurancePrice.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
                pdPLPCInsurancePrice.create(plpcInsurancePrice);
            } catch(Exception ex2) {
                msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
                String msgAdd = res.getString("See_server_error_log_");
                showMessage(proxyPL, logProcessing, msg + msgAdd, true);
                msgAdd = res.getString("See_log_file")+ " " + logFileName + ".";
                ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
                return 1;
            }
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);
            return 2;
        } else {
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0.0, 0.0, currencyDecimals, 3);
            return 1;
        }
    }

    /**
     * Same flow as the EasyCare update for one budget protection price component. Lookups and the
     * new row are all limited to that priceComponent.
     */
    private int updatePricesPLPCBudgetProtection(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc, int priceComponent) throws Exception {
        CustomerBgProtectionPrice customerBgProtectionPrice = (CustomerBgProtectionPrice)pdCustomerBgProtectionPrice.findCustomerBgProtectionPrice(
                plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), startDate, false, false, priceComponent);
            
       // price without a linked product: nothing to update
       if(customerBgProtectionPrice !=null && (customerBgProtectionPrice.getProduct() == null || customerBgProtectionPrice.getProduct().getID() == 0)) {
          return 1;
       }
       
        if (customerBgProtectionPrice != null && customerBgProtectionPrice.getPrice() != 0.0) {
            //price found for this product, size: check startDate
            double newPrice = 0.0;
            double oldPrice = customerBgProtectionPrice.getPrice();
            Date dbStartDate = customerBgProtectionPrice.getStartDate();
            int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
            if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), customerBgProtectionPrice.getPrice(), newPrice, currencyDecimals, 4);
                return 1;
            }
            compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
            if (compareResultDates > 0) {
                //startDate in DB > startDate -> get the max start date < startDate
                customerBgProtectionPrice = (CustomerBgProtectionPrice)pdCustomerBgProtectionPrice.findCustomerBgProtectionPrice(
                        plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), startDate, true, false, priceComponent);
                if (customerBgProtectionPrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    dbStartDate = customerBgProtectionPrice.getStartDate();
                    compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
                }
            }
            if (compareResultDates == 0) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
                return 1;
            }
            oldPrice = customerBgProtectionPrice.getPrice();
            if (undoPriceUpdateDate == null) {
                newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
            } else {
                customerBgProtectionPrice = (CustomerBgProtectionPrice)pdCustomerBgProtectionPrice.findCustomerBgProtectionPrice(
                        plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), undoPriceUpdateDateMinusOne, true, false, priceComponent);
                if (customerBgProtectionPrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
                    newPrice = customerBgProtectionPrice.getPrice();
                }
            }

            try {
                // Customer, product, size and component are set from plpc explicitly, because the
                // copied object may carry a missing or placeholder product.
                customerBgProtectionPrice.setCustomer(plpc.getCustomer());
                customerBgProtectionPrice.setProduct(plpc.getProduct());
                customerBgProtectionPrice.setSizeDefinition(plpc.getSizeDefinition());
                customerBgProtectionPrice.setPriceComponent(priceComponent);
                customerBgProtectionPrice.setStartDate(startDate);
                customerBgProtectionPrice.setPrice(newPrice);
                customerBgProtectionPrice.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
                pdCustomerBgProtectionPrice.create(customerBgProtectionPrice);
            } catch(Exception ex2) {
                msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
                String msgAdd = res.getString("See_server_error_log_");
                showMessage(proxyPL, logProcessing, msg + msgAdd, true);
                msgAdd = res.getString("See_log_file")+ " " + logFileName + ".";
                ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
                return 1;
            }
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);
            return 2;
        } else {
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0.0, 0.0, currencyDecimals, 3);
            return 1;
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. This pattern
     * yields text such as 20240131_14h05.
     */
    private static final ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> sdf2 = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue()
        {
            // Gives text such as 01/31/2024 14:05.
            return new SimpleDateFormat("MM/dd/yyyy HH:mm");
        }
    };
    private static final ThreadLocal<SimpleDateFormat> sdf3 = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue()
        {
            // Gives text such as 01/31/2024.
            return new SimpleDateFormat("MM/dd/yyyy");
        }
    };

    /**
     * Labels for budget protection components 0 to 4; any other value gives an empty string.
     */
    private String getBudgetProtectionComponentDescription(int budgetComponent) {
        switch(budgetComponent) {
        case 0:
            return res.getString("MMP");
        case 1:
            return res.getString("GMP");
        case 2:
            return res.getString("GSP");
        case 3:
            return res.getString("GLP");
        case 4:
            return res.getString("GRP");
        default:
            return "";
        }
    }

    private void createPriceUpdateHistory(ScheduledProcessLogFile logProcessing, Chain chain, Customer customer, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod,
            SpecialCharge specialCharge, WeighingCategory weighingCategory, RepairType repairType, double oldPrice, double newPrice, double percentage, int runType,
            Date startDatePriceUpdate, String oldPriceIndexCode, String newPriceIndexCode, Date oldLockDate, Date newLockDate, Date undoPriceUpdateForDate) throws Exception {
        try {
            PriceUpdateHistory puh = new PriceUpdateHistory();
            puh.setAbsLogProcessJobPart(new AbsLogProcessJobPart(logProcessing.getAbsLogProcessJobPartID()));
            puh.setChain(chain);
            puh.setCustomer(customer);
            puh.setProduct(product);
            puh.setSizeDefinition(sizeDefinition);
            puh.setFinishingMethod(finishingMethod);
            puh.setSpecialCharge(specialCharge);
            puh.setWeighingCategory(weighingCategory);
            puh.setRepairType(repairType);
            puh.setOldPrice(oldPrice);
            puh.setNewPrice(newPrice);
            puh.setPercentage(percentage);
            // The adjustment type defaults to 3, becomes 1 for a positive percentage and 2 for an
            // undo, so undo wins over a percentage. Type 4 replaces 1 or 2 only when both a new
            // index code and a new lock date are given.
            int adjustmentType = 3;
            if (percentage > 0.0)
                adjustmentType = 1;
            if (undoPriceUpdateForDate != null)
                adjustmentType = 2;
            if (newPriceIndexCode != null && newLockDate != null && adjustmentType != 3)
                adjustmentType = 4;
            puh.setAdjustmentType(adjustmentType);
            puh.setRunType(runType);
            puh.setStartDatePriceUpdate(startDatePriceUpdate);
            puh.setOldPriceIndexCode(oldPriceIndexCode);
            puh.setNewPriceIndexCode(newPriceIndexCode);
            puh.setOldLockDate(oldLockDate);
            puh.setNewLockDate(newLockDate);
            puh.setUndoPriceUpdateForDate(undoPriceUpdateForDate);
            pdPriceUpdateHistory.create(puh);
        } catch (Exception ex2) {
            msg = res.getString("Error_creating_priceUpdateHistory");
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL, logProcessing, msg + msgAdd, true);
            msgAdd = res.getString("See_log_file")+ " " + logFileName + ".";
            ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
        }
    }

}
