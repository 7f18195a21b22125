package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class AbstractInvoiceGenerator_OldMechanism implements MethodObject {

    protected ABSResourceBundle res;
    protected Session                                   session = AppServer.getCurrentSession();
    protected IPDFinishingMethod                        pdFinishingMethod;
    protected IPDProduct                                pdProduct;
    protected IPDProductGroup                           pdProductGroup;
    protected IPDSizeDefinition                         pdSizeDefinition;

    protected Status                                    statusInvoice,
            statusFinalInvoice, statusPackingNote, statusDelNoteInProgress,
            statusDelNotePrinted, statusWNoteInProgress, statusWNotePrinted;

    protected int                                       DEBUG_LEVEL;
    
    protected String                                    taxDefinition;

    protected boolean                                   deliveryDaysUS;
    protected int                                       creditSqueezeType;
    protected boolean                                   noRentOnDeliveryStop;
    protected boolean                                   useLegalNameBillTo = true;
    protected boolean                                   useLegalNameDelTo  = true;
    protected boolean                                   onlyMinAmountInvoice;
    protected boolean                                   useTurnoverGroup;
    protected boolean                                   creditSqueezeToAR;
    protected boolean                                   recOnSiteInventory;
    protected boolean                                   sqOnWearerLevel    = false;
    protected int                                       roundTotalAmntInvoice;
    protected boolean                                   setPricePerChange  = false;
    protected int                                       weightDecimals     = 1;
    protected int                                       weeksWarnLossCharge = 0;
    protected boolean                                   hasUnderUse;
    protected boolean                                   hasModuleWashChangesPerWeek;
    boolean       hasModuleCorrectionsInvoicesInAdvance;
    protected int                                       acceptGiroFormat;
    protected boolean                                   invoiceCollapseModels;
    protected int                                       invoiceInsuranceMethod;
    protected int                                       invoicePriceDeterminationMethod;
    protected boolean                                   checkInvoicedBU;
    protected boolean                                   isNETPRICEONINVOICE;
    protected boolean                                   hasBDE;
    
    protected boolean                                   DISPLAY_TIME_MEMORY = false;
    protected java.sql.Timestamp                        crtTimeStamp;
    protected long                                      lastMemoryValue;
    
    // Caches of products, sizes and finishing methods already loaded
    protected ArrayList                                 products    = new ArrayList();
    protected ArrayList                                 sizeDefinitions     = new ArrayList();
    protected ArrayList                                 finMethods  = new ArrayList();
    
    protected ArrayList                                 productGroups    = new ArrayList();

    protected Hashtable                                 productGroupsPerCustomer    = new Hashtable();
   
    private Language                                    previousLanguage = null;
    
    protected boolean   hasModuleMasterAccountManagement;
    protected int       underUseMethod;
    protected boolean   hasRENTBASEDONMAX;
    boolean    hasInvoicePerActivity;
    protected int       inAdvancePriceDate;
    protected int       clientInvoicedBasedOn;
    
    protected boolean   hasPWBRent;
    protected boolean   hasBM2Excess;
    protected boolean   hasRELATEDLOANBILLING;
    protected int       invoiceInactiveCPLProducts;
    protected int       lossForPoolMethod;
    
    protected CostCenter lastInvoicedCostCenter = null;
    
    protected boolean   hasInvoiceCurrency;
    protected int       coefficientCalculationSS=0;

    protected boolean belongToArray(ProductListPerCustomer plpc, ArrayList plpcs) {
        
        for (Iterator it = plpcs.iterator(); it.hasNext();){
            ProductListPerCustomer crtPlpc = (ProductListPerCustomer) it.next();
            if ((crtPlpc.getCustomerID() == plpc.getCustomerID()) && 
                    crtPlpc.getProduct().equals(plpc.getProduct()) &&
                    crtPlpc.getSizeDefinition().equals(plpc.getSizeDefinition()) &&
                    crtPlpc.getFinishingMethod().equals(plpc.getFinishingMethod())  
            )
                return true;
        }
        return false;
    }
    
    protected boolean includeDiscountInPrice(int invoiceLineType){
        if (!isNETPRICEONINVOICE )
            return false;
        // only invoice line types 1 to 4 carry the discount in the price
        if (    (invoiceLineType != 1) &&
                (invoiceLineType != 2) &&
                (invoiceLineType != 3) && 
                (invoiceLineType != 4) 
                )
            return false;
        return true;
    }
    
    protected double getNETPrice(double price, double discount, int priceDecimals){
        return ABSUtil.round(price * (double)(100 - discount)/100, priceDecimals);
    }
    
    /*
     * used to transform in monthly if monthly price is shown instead of weekly
     */
    protected double transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(double weeklyPrice, InvoiceHeader invoiceHeader, double coefficient){
        
        if (weeklyPrice == -999 || hasBM2Excess)
            return weeklyPrice;
        double monthlyPrice = weeklyPrice * (double) coefficient;
        if (coefficientCalculationSS == 0)
            return ABSUtil.round(monthlyPrice, invoiceHeader.getCurrency().getDecimals());
        else
            return weeklyPrice;
    }
    
    protected void fillDeliveryWeeksPerYear(ArrayList stdDelLines, Date startDate, Date endDate) 
        throws ServerArchipelException {

        if (stdDelLines == null || stdDelLines.size() <= 0)
            return;
        
        Date minDate;
        Date maxDate;
        int startYear;
        int endYear;
        int startWeek;
        int endWeek;
        
        try {
            for (Iterator it = stdDelLines.iterator(); it.hasNext();) {
                StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
                minDate = ABSUtil.getMaxDate(startDate, sdl.getDateActive() != null ? sdl.getDateActive() : ABSUtil.getABSMinDate());
                maxDate = ABSUtil.getPrevEndOfWeekBeforeDate(ABSUtil.getMinDate(endDate, sdl.getDateInactive() != null ? sdl.getDateInactive() : ABSUtil.getABSMaxDate()));
                
                //*** check in case startDate > endDate 
                if (ABSUtil.compareSQLDates(minDate, maxDate) > 0) {
                    it.remove();
                    continue;
                }
                
                startYear = ABSUtil.getYearNumberOfWeek(minDate);
                startWeek = ABSUtil.getWeekNumber(minDate);
                endYear = ABSUtil.getYearNumberOfWeek(maxDate);
                endWeek = ABSUtil.getWeekNumber(maxDate);         
                ArrayList deliveryYears = new ArrayList();
                if (startYear != endYear) {
                    //first year
                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, ABSUtil.getWeeksInYear(startYear)));
                    //in between years
                    for (int crtYear = startYear+1; crtYear <= endYear-1; crtYear++) {
                        deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(crtYear, 1, ABSUtil.getWeeksInYear(crtYear)));                                
                    }
                    //last year
                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(endYear, 1, endWeek));
                }
                else {
                    //the same year: startYear == endYear
                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, endWeek));
                }
                sdl.setAllDeliveryWeeksPerYear(deliveryYears);

            }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    protected void displayTimeAndMemory(final ProxyCallbackProgressListener proxyPL, 
            final ScheduledProcessLogFile logProcessing, String placeWhereCalled, final boolean cleanUp)
        throws ServerArchipelException {
        if (!DISPLAY_TIME_MEMORY)
            return;
        try {
            if (cleanUp)
                ABSUtil.runGC();
        }
        catch (Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        crtTimeStamp = new java.sql.Timestamp(System.currentTimeMillis());
        long crtMemoryValue = ABSUtil.usedMemory();
        showMessage(proxyPL, logProcessing, "~~~~~   ~~~~~   " + placeWhereCalled + ", Time=" + crtTimeStamp + ", MemoryUsed" + (cleanUp ? " after calling gc" : "") +"=" + crtMemoryValue + ", DELTA Memory= " + (crtMemoryValue - lastMemoryValue));
        lastMemoryValue = crtMemoryValue;
    }

    protected void logSystemSettingsAndModules(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        try {
         
            if (DEBUG_LEVEL == 0)
                return;
            
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "System settings: " +                       
                    "    TAXDEFINITION=" + taxDefinition + ";" + 
                    "\n                   ZEROAMOUNTINVOICELINES=" + getIntSystemSetting("ZEROAMOUNTINVOICELINES") + ";" +
                    "\n                   DELIVERYDAYS_US=" + deliveryDaysUS + ";" +
                    "\n                   SQONWEARERLEVEL=" + sqOnWearerLevel + ";" +
                    "\n                   USELEGALNAMEBILLTO=" + useLegalNameBillTo + ";" +
                    "\n                   USELEGALNAMEDELTO=" + useLegalNameDelTo + ";" +
                    "\n                   CREDITSQUEEZETYPE=" + creditSqueezeType + ";" +
                    "\n                   CREDITSQUEEZETOAR=" + creditSqueezeToAR + ";" + 
                    "\n                   NORENTONDELIEVERYSTOP=" + noRentOnDeliveryStop + ";" + 
                    "\n                   ONLYMINAMOUNTINVOICE=" + onlyMinAmountInvoice + ";" + 
                    "\n                   RECORDONSITEINVENTORY=" + recOnSiteInventory + ";" + 
                    "\n                   USETURNOVERGROUP=" + useTurnoverGroup + ";" +
                    "\n                   ROUNDTOTALINVOICEAMNT=" + roundTotalAmntInvoice + ";" +
                    "\n                   SETPRICEPERCHANGE=" + setPricePerChange + ";" +
                    "\n                   WEIGHTDECIMALSMANUALINPUT=" + weightDecimals + ";" +
                    "\n                   INVCOLLAPSEMODELS=" + invoiceCollapseModels + ";" +
                    "\n                   INVOICEINSURANCEMETHOD=" + invoiceInsuranceMethod + ";" + 
                    "\n                   WEEKSWARNLOSSCHARGE=" + weeksWarnLossCharge + ";" + 
                    "\n                   INVPRICEDETERMMETHOD=" + invoicePriceDeterminationMethod + ";" +
                    "\n                   CHECKINVOICEBUSINESSUNIT=" + checkInvoicedBU + ";" +
                    "\n                   NETPRICEONINVOICE=" + isNETPRICEONINVOICE + ";" +
                    "\n                   CHARGEWASHCOGCHGWEEK=" + AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHARGEWASHCOGCHG/WEEK") + ";" +
                    "\n                   CHARGEWASHCHGWEEK=" + AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHARGEWASHCHG/WEEK") + ";" +
                    "\n                   CHANGESWEEKRELATEDTOMAX=" + AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHANGESWEEKRELATEDTOMAX") + ";" + 
                    "\n                   CHARGESOILWGHTONDELDATE=" + AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHARGESOILWGHTONDELDATE") + ";" + 
                    "\n                   UNDERUSEMETHOD="+ underUseMethod + ";" + 
                    "\n                   INADVANCEPRICEDATE=" + inAdvancePriceDate + ";" + 
                    "\n                   CLIENTINVOICEDBASEDON=" + clientInvoicedBasedOn + ";" +
                    "\n                   INVOICEINACTIVECPLPRODUCT=" + invoiceInactiveCPLProducts + ";" +
                    "\n                  LOSSFORPOOLMETHOD=" + lossForPoolMethod
                    );
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Modules        : " +
                    "UNDERUSE=" + hasUnderUse + ";\n" +
                    "                WASHCHANGESPERWEEK=" + hasModuleWashChangesPerWeek + ";\n" +
                    "                ACCEPTGIROFORMAT=" + acceptGiroFormat + ";\n" +
                    "                MASTERACCOUNTMANAGEMENT=" + hasModuleMasterAccountManagement + ";\n"+
                    "                BDE=" + hasBDE + ";\n"+
                    "                CORRECTIONSINVOICESINADVANCE=" + hasModuleCorrectionsInvoicesInAdvance + ";\n" + 
                    "                RENTBASEDONMAX=" + hasRENTBASEDONMAX + ";\n" + 
                    "                INVOICEPERACTIVITY=" + hasInvoicePerActivity + ";\n" +
                    "                BM2EXCESS=" + hasBM2Excess + ";\n" +
                    "                RELATEDLOANBILLING=" + hasRELATEDLOANBILLING + ";\n" +
                    "                INVOICECURRENCY=" + hasInvoiceCurrency + ";\n" +
                    "                PWBRENT=" + hasPWBRent );
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "DATABASECODE    :" + AppServer.getInstance().getDatabaseCode());
        }
        catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }
    
    protected void logStatusIDs(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        try {
         
            if (DEBUG_LEVEL == 0)
                return;
            
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Status IDs: " +
                    "INVOICE_UNSETTLED=" + statusInvoice.getID() +
                    ";INVOICE_SETTLED=" + statusFinalInvoice.getID() + ";\n" +
                    "            PACKINGNOTE=" + statusPackingNote.getID() +
                    ";PACKINGNOTE_IN_PROGRESS=" + statusDelNoteInProgress.getID() +
                    ";PACKINGNOTE_PRINTED=" + statusDelNotePrinted.getID() + ";\n" +
                    "            WEIGHINGNOTE_IN_PROGRESS=" + statusWNoteInProgress.getID() +
                    ";WEIGHINGNOTE_PRINTED=" + statusWNotePrinted.getID() + "");
        }
        catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }
    
    private void logCustomerInformation(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing, Customer customer) throws ServerArchipelException {
        try {
         
            if (DEBUG_LEVEL == 0)
                return;
            
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Customer information: "+       
                    "DateActive =" + customer.getDateActive() + ";" +
                    "DateInactive = " + customer.getDateInactive() +
                    ";\n                    SPLITINVOICES = " + customer.getSplitInvoices() + 
                    ";\n                    INVOICEADDRESS = " + customer.getInvoiceAddress() +
                    ";\n                    InvoiceFrequency = " + customer.getInvoiceFrequency().getID() +
                    ";\n                    Extraname1 = " + customer.getExtraname1() + ";Extraname2 = " + customer.getExtraname2() + 
                    ";\n                    GarmentRentSpecification = " + customer.getGarmentRentSpecification() +
                    ";\n                    Currency:CODE = " + customer.getCurrency().getCode() + ";Decimals = " + customer.getCurrency().getDecimals() + ";InvAmtDecimals = " + customer.getCurrency().getInvoiceAmountDecimals() + 
                    ";\n                    LanguageID = " + customer.getLanguage().getID() + 
                    ";\n                    RentPeriod = " + customer.getRentPeriod() +
                    ";\n                    EmblemSpecification = " + customer.getEmblemSpecification() + 
                    ";\n                    InsurancePriceType = " + customer.getInsurancePriceType() +
                    ";\n                    GarmentInsurance = " + customer.getGarmentInsurance() +
                    ";\n                    States=" + customer.getStates() + ";CityTaxAuthority = " + customer.getCityTaxAuthority() + 
                    ";CountyTaxAuthority = " + customer.getCountyTaxAuthority() +
                    ";\n                    MinimumInvoiceAmount = " + customer.getMinimumInvoiceAmount() + 
                    ";\n                    DirectInvDeliveries = " + customer.isDirectInvDeliveries() +
                    (customer.getCustomerLockerManagement() != null ? "\n                    CustomerLockerManagement: ChargeRent =" + customer.getCustomerLockerManagement().getChargeRent() + ";FixedNumberBank =" + customer.getCustomerLockerManagement().getFixedNumberBank() + ";ChargeService =" + customer.getCustomerLockerManagement().getChargeService() :
                        "\n                    CustomerLockerManagement = NULL "));
        }
        catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        } 
    }
    
    protected void actionsAfterSwitchingCustomer(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing, Customer customer) throws ServerArchipelException {
        emptyBasicInfoListsPerCustomer();
        lastInvoicedCostCenter = null;
        logCustomerInformation(proxyPL, logProcessing, customer);
        if ((previousLanguage != null) && !customer.getLanguage().equals(previousLanguage))
            emptyBasicInfoLists();
        previousLanguage = customer.getLanguage();
    }
    
    private void emptyBasicInfoListsPerCustomer() {
        productGroupsPerCustomer.clear();
    }

    private void emptyBasicInfoLists() {
        productGroups.clear();
        productGroups = new ArrayList();
        products.clear();
        sizeDefinitions.clear();
        finMethods.clear();
    }

    protected void getProductGroupFromList(ProductGroup productGroup) throws ServerArchipelException {
        int productGroupIndex = productGroups.indexOf(productGroup);
        if (productGroupIndex >= 0) {
            ProductGroup pg = (ProductGroup) productGroups.get(productGroupIndex);
            productGroup.setCode(pg.getCode());
            productGroup.setAllDescriptions(pg.getAllDescriptions());
            productGroup.setActivity(pg.getActivity());
        } else {
            pdProductGroup.loadInfo(productGroup);
            productGroups.add(productGroup);
        }
    }

    protected void loadProductFromList(Product product) throws ServerArchipelException {
        Product prod;
        int productIndex = products.indexOf(product);
        if (productIndex >= 0) {
            prod = (Product) products.get(productIndex);
            product.setCode(prod.getCode());
            product.setProductGroup(prod.getProductGroup());
            product.setShortDescription(prod.getShortDescription());
            product.setAllDescriptions(prod.getAllDescriptions());
            product.setTypeOfMerchandise(prod.getTypeOfMerchandise());
            product.setAllPackContents(prod.getAllPackContents());
            product.setParentProduct(prod.getParentProduct());
        } else {
            pdProduct.loadInfo(product);
            products.add(product);
        }
    }

    protected void loadSizeDefinitionFromList(SizeDefinition sizeDefinition) throws ServerArchipelException {
        SizeDefinition sizeDef;
        int sizeDefinitionIndex = sizeDefinitions.indexOf(sizeDefinition);
        if (sizeDefinitionIndex >= 0) {
            sizeDef = (SizeDefinition) sizeDefinitions.get(sizeDefinitionIndex);
            sizeDefinition.setCode(sizeDef.getCode());
            sizeDefinition.setAllDescriptions(sizeDef.getAllDescriptions());
        } else {
            pdSizeDefinition.loadInfo(sizeDefinition);
            sizeDefinitions.add(sizeDefinition);
        }
    }

    protected void loadFinishingMethodFromList(FinishingMethod finishingMethod) throws ServerArchipelException {
        FinishingMethod finMeth;
        int finishingMethodIndex = finMethods.indexOf(finishingMethod);
        if (finishingMethodIndex >= 0) {
            finMeth = (FinishingMethod) finMethods.get(finishingMethodIndex);
            finishingMethod.setCode(finMeth.getCode());
            finishingMethod.setAllDescriptions(finMeth.getAllDescriptions());
            finishingMethod.setPriceFactor(finMeth.getPriceFactor());
        } else {
            pdFinishingMethod.loadInfo(finishingMethod);
            finMethods.add(finishingMethod);
        }
    }

}
