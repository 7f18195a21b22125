package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerMarketSegment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDGeneralPriceList pdGeneralPriceList;
    private transient IPDPriceListPerMarketSegment pdPriceListPerMarketSegment;
    private transient IPDSeasonType pdSeasonType;
    private transient IPDSeason pdSeason;
    @Override
    public Hashtable getAllProductListPerCustomerDiscounts(ProductListPerCustomer plpc)
        throws ServerArchipelException
    {
        // Returns at most two entries keyed by discount type 2 and 1, both looked up at the
        // current date; a type with no discount found gets no key, so an empty table means neither
        // applies.
        Hashtable allDiscounts = new Hashtable(2);
        Date currDate = new Date(System.currentTimeMillis());
        // Both lookups share one timestamp so they see the same effective date.
        GenericDiscount gd = Main.getBean(PricesPDHelper.class).findDiscount(2, plpc, currDate);
        if (gd != null)
        {
            allDiscounts.put(2, gd);
        }
        gd = Main.getBean(PricesPDHelper.class).findDiscount(1, plpc, currDate);
        if (gd != null)
        {
            allDiscounts.put(1, gd);
        }
        return allDiscounts;
    }

    @Override
    public GenericRentPrice getDefaultWearerInventoryPrice(int noOfChanges, long customerID, long productID
        , long sizeDefinitionID, long finishingMethodID, long ldate, boolean useSysSettingSetPricePerChange, boolean fromWearerInv)
        throws ServerArchipelException
    {
        Date date = ABSUtil.fromLongToDate(ldate);
        try
        {
            // The caller's request is honoured only when the SETPRICEPERCHANGE setting is also on;
            // any failure reading the setting turns it off rather than failing the price lookup.
            useSysSettingSetPricePerChange = useSysSettingSetPricePerChange &&      AppServer.getBooleanSettingValue("SETPRICEPERCHANGE");
        }
        catch(Exception e)
        {
            useSysSettingSetPricePerChange = false;
        }
        // The hard-coded false and price type 2 are passed through unchanged; the date is the
        // converted ldate, not the current date.
        return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(2, noOfChanges, customerID,
                                    productID, sizeDefinitionID, finishingMethodID, date, false, useSysSettingSetPricePerChange, fromWearerInv);
    }
    @Override
    public PersistentObject getPriceListPerMarketSegment(long id) throws ServerArchipelException {
        // The object is created with only its ID and filled in by load.
        PriceListPerMarketSegment obj = new PriceListPerMarketSegment(id);
        pdPriceListPerMarketSegment.load(obj);
        return obj;
    }
    /**
     * Changes to the price list per market segment commit their own transaction; the read above
     * does not.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public long addPriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException {
        return pdPriceListPerMarketSegment.create(obj);
    }
    @Override
    @AbsTransactional(doCommit = true)
    public void updatePriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException {
        pdPriceListPerMarketSegment.store(obj);
    }
    @Override
    @AbsTransactional(doCommit = true)
    public void deletePriceListPerMarketSegment(long id) throws ServerArchipelException {
        pdPriceListPerMarketSegment.remove(id);
    }
    @Override
    public int getSpecificPriceListPriority(long customerID, int priceType, long ldate) throws ServerArchipelException
    {
        Date date = ABSUtil.fromLongToDate(ldate);
        return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(customerID, priceType, date);
    }

    //seasons
    @Override
    public ArrayList getAllSeasonsForSeasonType(long seasonTypeID) throws ServerArchipelException {
        // Loads the type's info once and shares that one instance across all returned seasons, so
        // the seasons do not reload it each.
        SeasonType st = new SeasonType(seasonTypeID);
        pdSeasonType.loadInfo(st);
        ArrayList seasons = pdSeason.loadAll(seasonTypeID);
        Season s;
        for (Iterator it = seasons.iterator(); it.hasNext();) {
            s = (Season) it.next();
            s.setSeasonType(st);
        }
        return seasons;
    }

    @Override
    public ArrayList getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID)
        throws ServerArchipelException
    {
        return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID);
    }
    @Override
    public ArrayList getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate)
        throws ServerArchipelException
    {
        return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate);
    }
    @Override
    public ArrayList getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize)
        throws ServerArchipelException
    {
        return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate, checkSize);
    }
    @Override
    public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException {
        return pdSeasonType.existsPLPCForSeasonType(seasonTypeID);
    }
    @Override
    public ArrayList getAllPLPCSeasons(long plpcID) throws ServerArchipelException {
        long seasonTypeID = pdProductListPerCustomer.getSeasonTypeID(plpcID);
        // A list with no season type (ID 0 or negative) yields null, not an empty list, so callers
        // must check for null.
        if(seasonTypeID <= 0)
        {
            return null;
        }
        // The season type is loaded once and the same instance is attached to every season in the
        // list.
        SeasonType st = new SeasonType(seasonTypeID);
        pdSeasonType.loadInfo(st);
        ArrayList seasons = pdSeason.loadAll(seasonTypeID);
        Season s;
        for (Iterator it = seasons.iterator(); it.hasNext();) {
            s = (Season) it.next();
            s.setSeasonType(st);
        }
        return seasons;
    }

    @Override
    public boolean isCustomerVisited(long lvisitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException {
        Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.isCustomerVisited(visitDate, customerID, checkNonBusinessDays);
    }

    @Override
    public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate, long customerID, boolean checkNonBusinessDays, boolean weekCheck) throws ServerArchipelException {
        Date visitDate = ABSUtil.fromLongToDate(lvisitDate);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        return deliverySchemesProcedures.isCustomerVisitedOrHasMovedInStop(visitDate, customerID, checkNonBusinessDays, weekCheck);
    }

    @Override
    public ArrayList getProductsInServiceDataContainer(SelectionCriteria sc, boolean loadPrices, boolean loadRentalQuantity)
        throws ServerArchipelException
    {
        boolean ssCOGEnabled = false;
        try
        {
            // Any failure reading either setting leaves the flag false; it is true only when wash
            // cost-of-goods per week is charged and CHANGESWEEKRELATEDTOMAX is exactly 2.
            ssCOGEnabled = AppServer.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK") && AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;
        } catch(Exception e){}
        int access = 0;
        try
        {
            access = AppServer.getIntSettingValue("PRICEACCESS");
        } catch(Exception e){}
        // Prices are shown only when PRICEACCESS is above 1; a failed read leaves access at 0 and
        // hides them.
        boolean displayPrices = access > 1;
        // The access variable is reused, so if reading DISCOUNTACCESS fails it keeps the
        // PRICEACCESS value, or 0 if that read failed too, and the discount check below runs on
        // that value.
        try
        {
            access = AppServer.getIntSettingValue("DISCOUNTACCESS");
        } catch(Exception e){}
        // Discounts are shown only for access levels 2 and 3; levels 0, 1 and anything above 3
        // hide them.
        boolean displayDiscounts = (access == 2
                                    || access == 3);
        // Unlike the settings above, this read is not wrapped, so a failure here propagates to the
        // caller.
        boolean recordOnSite = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");

        ProductsInServiceTableRowHelper tableRowHelper = new ProductsInServiceTableRowHelper(
                AppServer.getInstance(),
                getSession().getCurrentLanguage(),
                AppServer.getInstance().hasModule("UNDERUSE"),
                recordOnSite,
                ssCOGEnabled,
                displayPrices,
                displayDiscounts);
        ProductInServiceTableHelper helper = Main.getBean(ProductInServiceTableHelper.class);
        // The helper must be initialized before dynamicGetCollection, and recordOnSite is passed
        // to both the row helper and the table helper.
        helper.initialize(tableRowHelper, loadPrices, loadRentalQuantity, recordOnSite);
        return helper.dynamicGetCollection(sc);
    }

    @Override
    public ArrayList getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
        return pdGeneralPriceList.getPriceIndexCodes(sc);
    }
    @Override
    public double getRentProductPricePerCustomer(long customerID, long productID) throws ServerArchipelException {
        // Priced at the current date, not at a caller-supplied one.
        return Main.getBean(PricesPDHelper.class).findCustomerProductPrice(customerID, productID, new Date(System.currentTimeMillis()));
    }

    @Override
    public ArrayList existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException
    {
        // The result always has two elements: the existence code from the data layer at index 0
        // and the passed list entry at index 1.
        ArrayList al = null;
        int val = pdProductListPerCustomer.existsProductListPerCustomer(plpc);
        al = new ArrayList(2);
        al.add(val);
        al.add(plpc);
        return al;
    }
    @Override
    public int existsPLPC(ProductListPerCustomer plpc) throws ServerArchipelException
    {
        // Both existsPLPC overloads pass false as the second argument; the overload with sizeStar
        // forwards it as the third.
        return pdProductListPerCustomer.existsProductListPerCustomer(plpc, false);
    }
    @Override
    public int existsPLPC(ProductListPerCustomer plpc, boolean sizeStar) throws ServerArchipelException
    {
        return pdProductListPerCustomer.existsProductListPerCustomer(plpc, false, sizeStar);
    }
    /**
     * Commits on completion; all work is delegated with the arguments unchanged.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void changeFinishingMethod(CallbackObject pl, String dialogCode
            ,ProductListPerCustomer plpcOld
            ,ProductListPerCustomer plpcNew, int val
            ,long minDepID ,long maxDepID
            ,long minDepCode ,long maxDepCode
            ,long minDipID ,long maxDipID
            ,long minDipCode ,long maxDipCode
            ,long minFunctionID ,long maxFunctionID
            ,String minFunctionCode ,String maxFunctionCode
            ,long reasonCodeID ,String reasonCode
            ) throws ServerArchipelException
    {
        contractService.changeFinishingMethod(pl, dialogCode, plpcOld, plpcNew, val
                , minDepID, maxDepID, minDepCode, maxDepCode
                , minDipID, maxDipID, minDipCode, maxDipCode
                , minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode
                , reasonCodeID, reasonCode);
    }
}
