/*
 * Handles the product-list-per-customer (PLPC) web service request, entry by entry. For each
 * ProductListPerCustomerType it resolves the customer, product, size and finishing method. In
 * retrieve mode it returns the stored PLPC with its full price, discount and mat data. Otherwise
 * it validates every request field against plant system settings, module flags and the customer,
 * then creates or updates the PLPC along with its prices, discounts, mat ordering info and mat
 * colors. initialize reads the settings and modules into fields once, after Spring builds the
 * bean. processProductListPerCustomer runs all entries in one transaction, rolls everything back
 * on the first error, and always writes the web service log in its finally block.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.MatColor;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessProductListPerCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.MatColorType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.ProductDeliveryDayType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.ProductListPerCustomerType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.RentDiscountType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.RentPriceType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.ReplacementPriceType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.SalesPriceType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.WashDiscountType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.WashPriceType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup or injection its own instance. The setting and module fields
 * below, and the cached default quality grade, therefore belong to one instance and reflect the
 * plant of the session it was built for.
 */
@Service
@Scope("prototype")
public class InterfaceBOSProductListPerCustomer  extends InterfaceBOSGenericWebSrv   {
	
	/**
	 * Filled lazily by getDefaultMatQualityGrade, only when an entry sends mat ordering info
	 * without a mat grade code. It then serves every later entry handled by this instance.
	 */
	private QualityGrade cachedDefaultMatQualityGrade;
	
	//CHARGEWASHCOGCHG/WEEK is set and CHANGESWEEKRELATEDTOMAX is 2
	private boolean ssCogEnabled;
	
	//rent prices and rent discounts from the request are ignored for 3 and 5
	private int sysGarmentRentSpecification;
	//if false the new end date must not be in the past
	private boolean sysAllowPastEndDate;
	//billing method 1 allowed
	private boolean sysBill1FlatRatedRent;
	//billing method 2 allowed
	private boolean sysBill2RentBasedOnMin;
	//billing method 3 allowed
	private boolean sysBill3CircInv;
	//billing method 4 allowed
	private boolean sysBill4PieceRentOnly;
	//billing method 5 allowed
	private boolean sysBill5Lease;
	/**
	 * When 0, a rent price per frequency cannot be combined with a nonzero delayed even exchange
	 * (ABS005). If the setting cannot be read it is 0, so the combination is refused.
	 */
	private int sysAllowFreqRelatedPrice;
	/**
	 * Read on its own, separately from ssCogEnabled. Combined with sysChangesWeekRelatedToMax == 2
	 * and a PLPC with changes per week, it makes 3 the default ChargeWashesOnlyForCOG. It is also
	 * the only way billing methods 1 and 5 accept the value 3.
	 */
	private boolean sysChargeWashCogChgWeek;
	/**
	 * The processing code tests this value together with sysChargeWashCogChgWeek directly.
	 * ssCogEnabled, which holds the same combination, is only used in retrieve mode to choose the
	 * wash discount price type.
	 */
	private int sysChangesWeekRelatedToMax;
	//default price usage for billing method 3 when the request sends none
	private int sysBill3PriceType;
	/**
	 * Unless true, InventoryBillingType 3 is refused for billing method 3.
	 */
	private boolean sysRecordOnsiteInventory;
	/**
	 * Default percentage after depreciation, used when the request omits PercAfterDepreciation.
	 * For billing method 3 without price usage 3 it must lie in 0 to 100, or requests that omit
	 * the value fail.
	 */
	private int sysPercAfterDepreciation;
	/**
	 * Default for InvWashOnSoilCount when the request omits it and the PLPC qualifies. That means
	 * billing method 3, merchandise type 1 or 2, a soil count method other than 0, and a
	 * soil-counting customer.
	 */
	private boolean sysInvWashOnSoilCount;
	/**
	 * When true and the PLPC's delayed even exchange is not 0, the request's
	 * ProductDeliveryDayType list is validated and becomes the PLPC's own delivery days. Otherwise
	 * the customer's delivery days for the merchandise type are used.
	 */
	private boolean sysDeliveryDaysUs;
	/**
	 * When true, QtyFreeOfCharge and FreeQtyFrequency from the request are ignored and a new PLPC
	 * gets 0 for both. The same happens for customers whose split invoices value is 2.
	 */
	private boolean sysFreeOfChargeInCplPerDate;
	/**
	 * Unless true, a SalesEmployeeNumber in the request is not looked up. Sending it then stores
	 * no sales person on the PLPC.
	 */
	private boolean sysKeepSalesPerson;
	/**
	 * Default SRC method for merchandise type 1 products whose AutoReplacement is not 0. Products
	 * with AutoReplacement 0 default to method 0 instead.
	 */
	private int sysReplacementMethod;
	/**
	 * Default SRC frequency for SRC methods 2 and 3. It must pass the 1 to 3 range check, so if
	 * the setting reads as 0, any request for those methods without SRCFrequency is refused.
	 */
	private int sysSrcFrequency;
	/**
	 * Default for OnSiteInventoryCount when the request omits it. A PLPC with soil count method 0,
	 * or of merchandise type other than 1 or 2, is forced to false anyway.
	 */
	private boolean sysDefaultOnSiteInvCount;
	/**
	 * Controls ChargeResValueNewOnly: 0 forces it to false, 1 makes it default to true, any other
	 * value makes it default to false. A customer that charges residual value also forces false.
	 */
	private int sysChargeResValueForGrade;
	//module UNDERUSE
	private boolean hasUnderuse;
	/*Module AUTOREPLACEDIFFERENCE: AutoReplacementDifference from the request is only used for
	- Garment
	- Billing method 2
	- MinimumFrequency = 2*/
	private boolean hasModuleAutoReplaceDifference;
	//module WASHCHANGESPERWEEK
	private boolean hasModuleWashChangesPerWeek;
	//module INVOICEPERACTIVITY
	private boolean hasModuleInvoicePerActivity;
	//module MATSTORAGE
	private boolean hasMatStorage;
	//module PACKERS
	private boolean hasPackers;
	//module BUDGETCONTROL
	private boolean hasBudgetControl;
	/**
	 * Module WEARERGARMENTSBUDGET
	 */
	private boolean hasWearerGarmentsBudget;
	//module SRCRENT
	private boolean hasSrcRent;
	/**
	 *  Module DEPOSITSTOCK
	 */
	private boolean hasDepositStock;
	
	/**
	 * Spring calls this once, after it has injected the inherited session, so every field below is
	 * set before processProductListPerCustomer can run. Both reads use the plant of the session's
	 * current business unit at construction time. Entries for customers of other business units
	 * are still checked against this plant's settings.
	 */
	@PostConstruct
    private void initialize(){
		readSystemSettings(session.getCurrentBusinessUnit().getPlant());
		readModules(session.getCurrentBusinessUnit().getPlant().getCode());

	}
	
	/**
	 * Each module check has its own try, so one failing check is only logged. It leaves that flag
	 * false, the field default, and the remaining modules are still read.
	 */
	private void readModules(String plantCode){
		try{
			hasUnderuse = AppServer.getInstance().hasModule(plantCode, "UNDERUSE");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module UNDERUSE for plant " + plantCode);
			hasModuleAutoReplaceDifference = false;
		}
		try{
			hasModuleAutoReplaceDifference = AppServer.getInstance().hasModule(plantCode, "AUTOREPLACEDIFFERENCE");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module AUTOREPLACEDIFFERENCE for plant " + plantCode);
			hasModuleAutoReplaceDifference = false;
		}
		try{
			hasModuleWashChangesPerWeek = AppServer.getInstance().hasModule(plantCode, "WASHCHANGESPERWEEK");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module WASHCHANGESPERWEEK for plant " + plantCode);
			hasModuleWashChangesPerWeek = false;
		}
		try{
			hasModuleInvoicePerActivity = AppServer.getInstance().hasModule(plantCode, "INVOICEPERACTIVITY");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module INVOICEPERACTIVITY for plant " + plantCode);
			hasModuleInvoicePerActivity = false;
		}
		try{
			hasMatStorage = AppServer.getInstance().hasModule(plantCode, "MATSTORAGE");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module MATSTORAGE for plant " + plantCode);
			hasMatStorage = false;
		}
		try{
			hasPackers = AppServer.getInstance().hasModule(plantCode, "PACKERS");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module PACKERS for plant " + plantCode);
			hasPackers = false;
		}
		try{
			hasBudgetControl = AppServer.getInstance().hasModule(plantCode, "BUDGETCONTROL");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module BUDGETCONTROL for plant " + plantCode);
			hasBudgetControl = false;
		}
		try{
			hasWearerGarmentsBudget = AppServer.getInstance().hasModule(plantCode, "WEARERGARMENTSBUDGET");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module WEARERGARMENTSBUDGET for plant " + plantCode);
			hasWearerGarmentsBudget = false;
		}
		try{
			hasSrcRent = AppServer.getInstance().hasModule(plantCode, "SRCRENT");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module SRCRENT for plant " + plantCode);
			hasSrcRent = false;
		}
		try{
			hasDepositStock = AppServer.getInstance().hasModule(plantCode, "DEPOSITSTOCK");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error checking module DEPOSITSTOCK for plant " + plantCode);
			hasDepositStock = false;
		}
	}

	/**
	 * Each setting is read in its own try. A failed read falls back to false or 0 and is logged
	 * with the plant code, or "null" when plant is null. The exception is ssCogEnabled, which
	 * falls back silently.
	 */
	private void readSystemSettings(Plant plant){
		//cog based on minimum configuration
		//---------------------------------------------------------------------
		try{
			// True only if CHARGEWASHCOGCHG/WEEK reads true and CHANGESWEEKRELATEDTOMAX reads 2.
			// Because && short-circuits, the int setting is not read when the boolean is false.
			ssCogEnabled = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCOGCHG/WEEK") &&
				AppServer.getInstance().getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX") == 2;
		}catch (Exception ex){
			ssCogEnabled = false;
		}
		//---------------------------------------------------------------------		
		//GARMENT RENT SPECIFICATION
		//---------------------------------------------------------------------
		try {
			sysGarmentRentSpecification = AppServer.getInstance().getIntSettingValue(plant, "GARMENTRENTSPECIFICATION");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting GARMENTRENTSPECIFICATION for plant " + (plant == null ? "null" : plant.getCode()));
			sysGarmentRentSpecification = 0;
		}
		//---------------------------------------------------------------------
		//ALLOW BACKDATED ENDATE FOR PLPC
		//---------------------------------------------------------------------
		try {
			sysAllowPastEndDate = AppServer.getInstance().getBooleanSettingValue(plant, "ALLOWPASTENDDATE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting ALLOWPASTENDDATE for plant " + (plant == null ? "null" : plant.getCode()));
			sysAllowPastEndDate = false;
		}
		//---------------------------------------------------------------------
		//BILLING METHOD 1
		//---------------------------------------------------------------------
		try {
			sysBill1FlatRatedRent = AppServer.getInstance().getBooleanSettingValue(plant, "BILL1FLATRATEDRENT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting BILL1FLATRATEDRENT for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill1FlatRatedRent = false;
		}
		//---------------------------------------------------------------------
		//BILLING METHOD 2
		//---------------------------------------------------------------------
		try {
			sysBill2RentBasedOnMin = AppServer.getInstance().getBooleanSettingValue(plant, "BILL2RENTBASEDONMIN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting BILL2RENTBASEDONMIN for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill2RentBasedOnMin = false;
		}
		//---------------------------------------------------------------------
		//BILLING METHOD 3
		//---------------------------------------------------------------------
		try {
			sysBill3CircInv = AppServer.getInstance().getBooleanSettingValue(plant, "BILL3CIRCULATINGINV");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting BILL3CIRCULATINGINV for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill3CircInv = false;
		}
		//---------------------------------------------------------------------
		//BILLING METHOD 4
		//---------------------------------------------------------------------
		try {
			sysBill4PieceRentOnly = AppServer.getInstance().getBooleanSettingValue(plant, "BILL4PIECERENTONLY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting BILL4PIECERENTONLY for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill4PieceRentOnly = false;
		}
		//---------------------------------------------------------------------
		//BILLING METHOD 5
		//---------------------------------------------------------------------
		try {
			sysBill5Lease = AppServer.getInstance().getBooleanSettingValue(plant, "BILL5LEASE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting BILL5LEASE for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill5Lease = false;
		}
		//---------------------------------------------------------------------
		//ALLOW FREQ RELATED PRICE
		//---------------------------------------------------------------------
		try {
			sysAllowFreqRelatedPrice = AppServer.getInstance().getIntSettingValue(plant, "ALLOWFREQRELATEDPRICE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting ALLOWFREQRELATEDPRICE for plant " + (plant == null ? "null" : plant.getCode()));
			sysAllowFreqRelatedPrice = 0;
		}
		//---------------------------------------------------------------------
		//CHARGE WASH COG CHANGE WEEK
		//---------------------------------------------------------------------

		try {
			sysChargeWashCogChgWeek = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCOGCHG/WEEK");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting CHARGEWASHCOGCHG/WEEK for plant " + (plant == null ? "null" : plant.getCode()));
			sysChargeWashCogChgWeek = false;
		}
		//---------------------------------------------------------------------
		//Changes per week related to maximum
		//---------------------------------------------------------------------
		try {
			sysChangesWeekRelatedToMax = AppServer.getInstance().getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX for plant " + (plant == null ? "null" : plant.getCode()));
			sysChangesWeekRelatedToMax = 0;
		}
		//---------------------------------------------------------------------
		//Bill 3 price type
		//---------------------------------------------------------------------
		try {
			sysBill3PriceType = AppServer.getInstance().getIntSettingValue(plant, "BILL3PRICETYPE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting BILL3PRICETYPE for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill3PriceType = 0;
		}
		//---------------------------------------------------------------------
		//Record onsite inventory
		//---------------------------------------------------------------------
		try {
			sysRecordOnsiteInventory = AppServer.getInstance().getBooleanSettingValue(plant, "RECORDONSITEINVENTORY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting RECORDONSITEINVENTORY for plant " + (plant == null ? "null" : plant.getCode()));
			sysRecordOnsiteInventory = false;
		}
		//---------------------------------------------------------------------
		//Percentage after depreciation
		//---------------------------------------------------------------------
		try {
			// The float setting can come back as null, which maps to 0. Other values are truncated
			// toward zero by intValue, so 37.9 becomes 37.
			Float f = AppServer.getInstance().getFloatSettingValue(plant, "PERCAFTERDEPRECIATION");
			sysPercAfterDepreciation = (f != null ? f.intValue() : 0);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting PERCAFTERDEPRECIATION for plant " + (plant == null ? "null" : plant.getCode()));
			sysPercAfterDepreciation = 0;
		}
		//---------------------------------------------------------------------
		//Invoice wash based on soil count
		//---------------------------------------------------------------------
		try {
			sysInvWashOnSoilCount = AppServer.getInstance().getBooleanSettingValue(plant, "INVWASHBASEDONSOILCOUNT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting INVWASHBASEDONSOILCOUNT for plant " + (plant == null ? "null" : plant.getCode()));
			sysInvWashOnSoilCount = false;
		}
		//---------------------------------------------------------------------
		//Delivery days for US
		//---------------------------------------------------------------------
		try {
			sysDeliveryDaysUs = AppServer.getInstance().getBooleanSettingValue(plant, "DELIVERYDAYS_US");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting DELIVERYDAYS_US for plant " + (plant == null ? "null" : plant.getCode()));
			sysDeliveryDaysUs = false;
		}
		//---------------------------------------------------------------------
		//Free of charge in cpl per date 
		//---------------------------------------------------------------------
		try{
			sysFreeOfChargeInCplPerDate = AppServer.getInstance().getBooleanSettingValue(plant, "FREEOFCHARGEINCPLPERDATE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting FREEOFCHARGEINCPLPERDATE for plant " + (plant == null ? "null" : plant.getCode()));
			sysFreeOfChargeInCplPerDate = false;
		}
		//---------------------------------------------------------------------
		//Keep sales person
		//---------------------------------------------------------------------
		try {
			sysKeepSalesPerson = AppServer.getInstance().getBooleanSettingValue(plant, "KEEPSALESPERSON");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting KEEPSALESPERSON for plant " + (plant == null ? "null" : plant.getCode()));
			sysKeepSalesPerson = false;
		}
		//---------------------------------------------------------------------
		//SRC Method 
		//---------------------------------------------------------------------
		try {
			sysReplacementMethod = AppServer.getInstance().getIntSettingValue(plant, "REPLACEMENTMETHOD");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting REPLACEMENTMETHOD for plant " + (plant == null ? "null" : plant.getCode()));
			sysReplacementMethod = 0;
		}
		//---------------------------------------------------------------------
		//Frequency for SRC
		//---------------------------------------------------------------------
		try {
			sysSrcFrequency = AppServer.getInstance().getIntSettingValue(plant, "SRCFREQUENCY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting SRCFREQUENCY for plant " + (plant == null ? "null" : plant.getCode()));
			sysSrcFrequency = 0;
		}

		//---------------------------------------------------------------------
		//Onsite inventory count for Mat./Linen
		//---------------------------------------------------------------------
		try{
			sysDefaultOnSiteInvCount = AppServer.getInstance().getBooleanSettingValue(plant, "DEFAULTONSITEINVCOUNT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting DEFAULTONSITEINVCOUNT for plant " + (plant == null ? "null" : plant.getCode()));
			sysDefaultOnSiteInvCount = false;
		}
		//---------------------------------------------------------------------
		//Charge residual value for grade
		//---------------------------------------------------------------------
		try {
			sysChargeResValueForGrade = AppServer.getInstance().getIntSettingValue(plant, "CHARGERESVALUEFORGRADE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting CHARGERESVALUEFORGRADE for plant " + (plant == null ? "null" : plant.getCode()));
			sysChargeResValueForGrade = 0;
		}
		
	}
		
		
	/**
	 * Returns the XML from ProcessProductListPerCustomer.convertToXML. In retrieve mode that is
	 * one [plpc, mat ordering info, mat colors] triple per entry; otherwise it is the ID of each
	 * created or updated PLPC, in request order. All entries succeed or fail together. The session
	 * parameter shadows the inherited session field inside this method.
	 */
	@AbsTransactional(doCommit=true)
	public String processProductListPerCustomer(Session session, List plpcList, ABSServiceHeader header) throws ServerArchipelException {
		
		// On success these keep their initial values. The catch blocks fill the error fields, and
		// the finally block always hands all of them, with the response, to the web service log.
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		
		// Holds one element per processed entry, in the shape convertToXML expects for the mode:
		// an ArrayList triple in retrieve mode, a Long PLPC ID otherwise.
		ArrayList plpcResultList = new ArrayList();
		
		try{
			// Runs inside the try, so whatever it throws ends up in the catch blocks and produces
			// a logged error response instead of escaping.
			initializeWebServiceForUsage(hasWS_PLPC, "WS_PLPC");
			
			// Stays -1 in this method. It is only passed along when a new PLPC is stored through
			// addProductListPerCustomerAndSDL.
			long grgID = -1;
			
			// Taken once per call, so every entry shares the same current date. It is used as the
			// default date active, the default price start date, and in the end date and
			// reactivation checks.
			Date currentDate = new Date(System.currentTimeMillis());
			Date plpcDateActive = null;
			// Remembers that the entry had no DateActive. That changes the lookup below and lets a
			// NEW entry turn into an update of an existing PLPC.
			boolean wasDateActiveNull = false;
			
			ProductListPerCustomer plpc = null;
			ProductListPerCustomerType  plpcType = null;
			
			Customer customer = null;
			
			Product product = null;
			SizeDefinition size = null;
			FinishingMethod finishingMethod = null;
			
			BusinessUnitActivities bua = null;
			
			// CREATEORUPDATE sets both addMode and updateMode. These values serve the up-front
			// checks; the loop recomputes them for each entry, because one entry can switch itself
			// from add to update.
			boolean addMode = isAddMode(header, -1L) || isCreateOrUpdateMode(header);
			boolean updateMode = isUpdateMode(header, -1L) || isCreateOrUpdateMode(header);
			boolean retrieveMode = isRetrieveMode(header, -1L);
			// Decides, throughout the loop body, whether a field missing from the request gets its
			// default (new PLPC) or keeps the stored value (existing PLPC). Most setters below run
			// only when this is true or when the request sent the element.
			boolean plpcNeedsToBeCreated;
			
			Date prevPlpcEndDate = null;
			Date plpcDateInactive = null;
			//total allowed no of prices outside lifespan
			int noRent = 0;
			int noWash = 0;
			
			// NOT ALLOWED FOR DELETE
			if (isDeleteMode(header, -1L)){
				throw new ABSWebServiceException("ABS006", "Delete/Remove transaction is not allowed: deleting a ProductListPerCustomer can be done from the application but requires a lot of checks!");
			}
			// Any transaction type other than add, update, create-or-update or retrieve is refused
			// before a single entry is read.
			if (!addMode && !updateMode && !retrieveMode){
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " " + "not allowed!");
			}
			
			// When reIssue yields a response, it is returned as is and no entry is processed. The
			// finally block still runs and logs with the local response, which is still empty or
			// the empty XML at that point.
			String reissue = reIssue(header);
			if(reissue != null)
				return reissue;
			
			// The raw list is cast entry by entry to ProductListPerCustomerType. An element of
			// another type throws ClassCastException, which the generic catch turns into the
			// "Error" response.
			Iterator plpcIt = plpcList.iterator();
			while(plpcIt.hasNext()){
				// Resets per-entry state. The previous entry may have found a PLPC or switched add
				// mode to update mode, and neither may leak into this entry.
				plpc = null;
				addMode    = isAddMode(header, -1L) || isCreateOrUpdateMode(header);
				updateMode = isUpdateMode(header, -1L) || isCreateOrUpdateMode(header);
				plpcType  = (ProductListPerCustomerType)plpcIt.next();
				plpcDateActive = null;
				wasDateActiveNull = false;
				// Year, month and day must all be present once DateActive is sent, since intValue
				// is called on them directly. Missing time parts default to 0, so a DateActive
				// with only a date becomes midnight of that day.
				if (plpcType.getDateActive() != null) {
					int year = plpcType.getDateActive().getYear().intValue();
					int month = plpcType.getDateActive().getMonth().intValue();
					int day = plpcType.getDateActive().getDay().intValue();
					int minutes = plpcType.getDateActive().getMinutes() != null ? plpcType.getDateActive().getMinutes().intValue() : 0;
					int hour = plpcType.getDateActive().getHours() != null ? plpcType.getDateActive().getHours().intValue() : 0;
					int seconds = plpcType.getDateActive().getSeconds() != null ? plpcType.getDateActive().getSeconds().intValue() : 0;
					int miliseconds = plpcType.getDateActive().getMilliseconds() != null ? plpcType.getDateActive().getMilliseconds().intValue() : 0;
					validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);
					plpcDateActive = ABSUtil.getDate(year, month, day, hour, minutes, seconds, miliseconds);
				} else {
					// Without DateActive the entry is evaluated as of the current date. The lookup
					// below then uses the other variant of the last argument.
					plpcDateActive = currentDate;
					wasDateActiveNull = true;
				}
				// All later lookups use the customer ID from this validation, not the number sent
				// in the request.
				long customerNumber = plpcType.getCustomerNumber();
				customer = validateCustomer(customerNumber, plpcDateActive, false);
				// 2 = garment delivery days, 1 = linen delivery days
				customer.setGarmentDeliveryDays(pdCustomer.loadDeliveryDays(customer.getID(), 2));
				// Both delivery day lists are loaded for every entry, retrieve included. The
				// delivery day section later takes the garment list for merchandise type 2 and the
				// linen list for every other type.
				customer.setLinenDeliveryDays(pdCustomer.loadDeliveryDays(customer.getID(), 1));
				
				// The product is resolved first because its ID scopes the size and finishing
				// method validation on the next lines.
				product = validateProduct(plpcType.getProductCode());
				
				size = validateSizeDefinition(plpcType.getSizeDefinitionCode(), product.getID(), true);
				finishingMethod = validateFinishingMethod(plpcType.getFinishingMethodCode(), product.getID(), true);
				
				// The two lookups differ only in their last argument, chosen by whether the
				// request gave a DateActive. A null result means no PLPC matches this customer,
				// product, size and finishing method at plpcDateActive.
				if (!wasDateActiveNull) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(plpcDateActive, customer.getID(), product.getID(), size.getID(), finishingMethod.getID(), -1, false, false, true); 
				} else {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(plpcDateActive, customer.getID(), product.getID(), size.getID(), finishingMethod.getID(), -1, false, false, false); 
					// A NEW entry without DateActive that finds a PLPC at the current date becomes
					// an update of that PLPC instead of failing with ABS001. The switch holds for
					// this entry only.
					if (addMode && plpc != null) {
						addMode = false;
						updateMode = true;
					}
				}
				
				// Retrieve mode only reads, but it still runs inside the transaction that is
				// committed once all entries are done.
				if (retrieveMode){
					if  (plpc == null){
						throw new ABSWebServiceException("ABS002", null,  "PLPC does not exists for customerID/productID/sizeID/finishingMethodID/dateActive " + customer.getID() + " " + "/" + " "+
								product.getID() + " " + "/" + " " + size.getID() + " " + "/"+ " " + finishingMethod.getID() + " " + "/" + " " + plpcDateActive);
					}
					// Prices and discounts are fetched from the ABS minimum date up to the PLPC's
					// end date. The response therefore carries the full price history of the PLPC,
					// not just the prices valid today.
					pdProductListPerCustomer.loadInfo(plpc);
					// fee kinds: 2 = rent, 1 = wash, 3 = replacement, 4 = sales
					plpc.setAllPrices(2, pdPrices.findCustomerPrice(2, plpc, ABSUtil.getABSMinDate(), false, plpc.getDateInactive()));
					plpc.setAllPrices(1, pdPrices.findCustomerPrice(1, plpc, ABSUtil.getABSMinDate(), false, plpc.getDateInactive()));
					plpc.setAllPrices(3, pdPrices.findCustomerPrice(3, plpc, ABSUtil.getABSMinDate(), false, plpc.getDateInactive()));
					plpc.setAllPrices(4, pdPrices.findCustomerPrice(4, plpc, ABSUtil.getABSMinDate(), false, plpc.getDateInactive()));
					plpc.setAllDiscounts(2, pdPrices.findCustomerRentPriceDiscount(plpc, ABSUtil.getABSMinDate(), false, true, true, plpc.getDateInactive()));
					// Wash discounts use price type 2 when the PLPC is COG-enabled under
					// ssCogEnabled and not LOG-enabled, and price type 1 in every other case.
					int priceType = 1;
					if( plpc.isCOGEnabled(ssCogEnabled) && ! plpc.isLOGEnabled() ){
						priceType = 2;
					}
					plpc.setAllDiscounts(1, pdPrices.findCustomerWashPriceDiscount(plpc, ABSUtil.getABSMinDate(), false, priceType, plpc.getDateInactive()));
					pdCustomer.loadInfo( plpc.getCustomer());
					if (plpc.getSalesPerson() != null)
						pdEmployee.loadInfo(plpc.getSalesPerson());
					if (plpc.getResidualValueScheme() != null)
						pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
					// load Mat ordering info:
					MatOrderingInfo matOrderingInfo = null;
					// Mat ordering info is optional. A failing lookup counts as absent without
					// logging, mat colors are loaded only when ordering info exists, and a failing
					// color load is logged and sent as null.
					ArrayList matColors = null;
					try {
						matOrderingInfo = pdMatOrderingInfo.getMatOrderingInfo(plpc.getID(), false);
					} catch (Exception ex) {
						matOrderingInfo = null;
					}
					if (matOrderingInfo != null) {
						try {
							matColors = pdMatColor.loadAll(plpc.getID());
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
							matColors = null;
						}
					}
					// convertToXML reads the slots by position: PLPC first, then ordering info,
					// then colors. Either mat slot may be null.
					ArrayList data = new ArrayList(3);
					data.add(0, plpc);
					data.add(1, matOrderingInfo);
					data.add(2, matColors);
					plpcResultList.add(data);
					
				}else{
					// Pure NEW mode refuses a PLPC that already exists at the entry's date. A NEW
					// entry without DateActive never gets here with a PLPC, because it was
					// switched to update above.
					if  (addMode && ! updateMode &&  plpc != null){
						throw new ABSWebServiceException("ABS001", null, "New PLPC already exists for customerID/productID/sizeID/finishingMethodID/dateActive " + customer.getID() + " " + "/" + " "+
								product.getID() + " " + "/" + " " + size.getID() + " " + "/"+ " " + finishingMethod.getID() + " " + "/" + " " + plpcDateActive);
					}
					
					// Pure UPDATE mode needs an existing PLPC. In CREATEORUPDATE mode neither
					// check fires, and a missing PLPC is simply created.
					if  (!addMode && updateMode &&  plpc == null){
						throw new ABSWebServiceException("ABS002", null, "PLPC to update does not exists for customerID/productID/sizeID/finishingMethodID/dateActive " + customer.getID() + " " + "/" + " "+
								product.getID() + " " + "/" + " " + size.getID() + " " + "/"+ " " + finishingMethod.getID() + " " + "/" + " " + plpcDateActive);
					}
					// An existing PLPC is fully loaded before any request field is laid over it.
					// Its customer is replaced by the validated customer, which carries the
					// delivery day lists loaded above.
					if(plpc != null){
						pdProductListPerCustomer.loadInfo(plpc);
						plpc.setCustomer(customer);
					}

					// Reset for each entry, so a PLPC created for one entry does not make the next
					// entry count as new.
					plpcNeedsToBeCreated = false;
					//================================================
					// GENERAL PLPC DATA
					//================================================
					
					//store general plpc data
					if (plpc == null){
						plpcNeedsToBeCreated = true;
						// ID -1 marks the new PLPC until addProductListPerCustomerAndSDL returns
						// the stored ID at the end. Calls below that take plpc.getID() receive -1
						// for a new PLPC.
						plpc = new ProductListPerCustomer(-1);
						plpc.setCustomer(customer);
						plpc.setProduct(product);
						plpc.setSizeDefinition(size);
						plpc.setFinishingMethod(finishingMethod);
						
						plpc.setDateActive(plpcDateActive);
						
					}
					else if (plpcType.getDateActive() != null) {
						// An existing PLPC gets a new date active only when the request sent one.
						// Without it, the stored date active stays.
						plpc.setDateActive(plpcDateActive);
					}
					
					// The stored end date, captured before the request can change it. The update
					// step compares it with the new end date to decide on quitting mats and on
					// reactivation.
					prevPlpcEndDate = plpc.getDateInactive();
					
					// Holds the requested end date, or the ABS maximum date when none is sent. The
					// date checks below use this value.
					plpcDateInactive = null;
					// Same conversion as DateActive: year, month and day are required, and missing
					// time parts become 0.
					if (plpcType.getDateInactive() != null )
					{
						int year = plpcType.getDateInactive().getYear().intValue();
						int month = plpcType.getDateInactive().getMonth().intValue();
						int day = plpcType.getDateInactive().getDay().intValue();
						int minutes = plpcType.getDateInactive().getMinutes() != null ? plpcType.getDateInactive().getMinutes().intValue() : 0;
						int hour = plpcType.getDateInactive().getHours() != null ? plpcType.getDateInactive().getHours().intValue() : 0;
						int seconds = plpcType.getDateInactive().getSeconds() != null ? plpcType.getDateInactive().getSeconds().intValue() : 0;
						int miliseconds = plpcType.getDateInactive().getMilliseconds() != null ? plpcType.getDateInactive().getMilliseconds().intValue() : 0;
						validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);
						plpcDateInactive = ABSUtil.getDate(year, month, day, hour, minutes, seconds, miliseconds);
						plpc.setDateInactive(plpcDateInactive);
					}
					else {
						// Only a new PLPC stores the maximum date. An existing PLPC without
						// DateInactive in the request keeps its stored end date.
						plpcDateInactive = ABSUtil.getABSMaxDate();
						if (plpcNeedsToBeCreated)
							plpc.setDateInactive(plpcDateInactive);
					}
					
					//check date active
					if (ABSUtil.compareSQLDates(plpcDateInactive, plpcDateActive) < 0)
						throw new ABSWebServiceException("PLC015", null, "Date Active " + plpcDateActive + " " + "Date Inactive" + " " + plpcDateInactive);
					// Unless ALLOWPASTENDDATE is set, an end date before today is refused with
					// PLC016. Equal dates pass, because only a negative comparison fails.
					if (!sysAllowPastEndDate && ABSUtil.compareSQLDates(plpcDateInactive, currentDate) < 0)
						throw new ABSWebServiceException("PLC016", null, "Current Date " + currentDate + " " + "Date Inactive" + " " + plpcDateInactive);
					
					// Any ServerArchipelException from the lifespan check becomes PLC043, and its
					// own message is not passed on.
					try{
						pdProductListPerCustomer.checkLifespan(plpc);
					}catch (ServerArchipelException sae ){
						throw new ABSWebServiceException("PLC043");
					}
					
					//check prices defined outside plpc-lifespan
					noRent = pdPrices.getNoOfPricesOutsidePLPCLifespan(plpc, true);
					// Rent prices are always counted, wash prices only for merchandise types other
					// than 3. Any count above zero refuses the entry unless the billing method is
					// 4. For a new PLPC, the billing method read here comes before the billing
					// section sets it.
					noWash = 0;
					if (plpc.getProduct().getTypeOfMerchandise() != 3){
						noWash = pdPrices.getNoOfPricesOutsidePLPCLifespan(plpc, false);
					}
					
					//throw exception if there are rent/wash prices defined outside PLPC lifespan
					if(noRent+noWash > 0 && plpc.getBillingMethod() != 4){
						throw new ABSWebServiceException("PLC045", null, "There are Rent/Wash prices defined outside the lifespan of the customer product starting at " + plpc.getDateActive() + " " + "and ending at" + " " + plpc.getDateInactive());
					}
					
					//---------------------------------------------------------------
					//ACTIVITY
					//---------------------------------------------------------------
					// validate that a business unit is linked to the activity of the product
					pdProductGroup.loadInfo(product.getProductGroup());
					// The product group is loaded first so its activity is known. The customer's
					// default business unit must be linked to that activity, otherwise PLC004.
					bua = (BusinessUnitActivities)pdBusinessUnitActivities.loadBUA(product.getProductGroup().getActivity().getID(), customer.getDefaultBU().getID());
					if (bua == null)
						throw new ABSWebServiceException("PLC004", null, "Activity ID " + product.getProductGroup().getActivity().getID() + " " + "Business Unit ID" + " " + customer.getDefaultBU().getID());
					
					//====================================================
					// MASTER ACCOUNT
					//====================================================
					if (customer.getMasterAccount() != null && customer.getMasterAccount().getID() != customer.getID())
					{
						// if master account is not null and different from current customer then check if master account has the restrict flag set
						Customer masterAccount = new Customer(customer.getMasterAccount().getID());
						// Applies only when the customer's master account is a different customer.
						// The master account is loaded fresh to read its restrict flag.
						pdCustomer.loadInfo(masterAccount);
						// A restricting master account must itself have a PLPC for the same
						// product, size and finishing method. That PLPC is looked up at the
						// current date, not at the entry's date active.
						if( masterAccount.isRestrictOnMAProducts() ){
							// now search for ProductListPerCustomer for master account with same product, size and finishing method
							ProductListPerCustomer maPlpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate,
									masterAccount.getID(), product.getID(), size.getID(), finishingMethod.getID(),-1, false);
							
							if (maPlpc == null)
								throw new ABSWebServiceException("PLC014");
						}
					}
					
					//====================================================
					// BILLING METHOD
					//====================================================
					int billingMethod = -1;
					// The billing method is optional in the request. billingMethod stays -1 when
					// it is omitted, and later sections that read this local, rather than
					// plpc.getBillingMethod(), see -1.
					if (plpcType.getBillingMethod() != null){
						billingMethod = plpcType.getBillingMethod().intValue();
						boolean billingMethodAllowed = false;
						String sysSettingBM = null;
						// Each of methods 1 to 5 needs its own system setting. For example, method
						// 3 with BILL3CIRCULATINGINV off gives PLC018 naming that setting. Any
						// value outside 1 to 5 gives ABS005 without a setting name.
						switch(billingMethod){
							case 1:
								billingMethodAllowed = sysBill1FlatRatedRent;
								sysSettingBM = "BILL1FLATRATEDRENT";
								break;									
							case 2:
								billingMethodAllowed = sysBill2RentBasedOnMin;
								sysSettingBM = "BILL2RENTBASEDONMIN";
								break;
							case 3:
								billingMethodAllowed = sysBill3CircInv;
								sysSettingBM = "BILL3CIRCULATINGINV";
								break;
							case 4:
								billingMethodAllowed = sysBill4PieceRentOnly;
								sysSettingBM = "BILL4PIECERENTONLY";
								break;
							case 5:
								billingMethodAllowed = sysBill5Lease;
								sysSettingBM = "BILL5LEASE";
								break;
							default:
								billingMethodAllowed = false;
								sysSettingBM = null;
						}
						if (!billingMethodAllowed)
							throw new ABSWebServiceException(sysSettingBM != null ? "PLC018" : "ABS005", null, "Billing Method " + billingMethod + " " + "is not allowed." + (sysSettingBM != null ? " Please check " + sysSettingBM + " " + "system setting." : ""));
						// Method 2 is refused for merchandise type 2 with the generic size "*".
						if (billingMethod == 2 && size.getCode().equals("*") && product.getTypeOfMerchandise() == 2)
							throw new ABSWebServiceException("ABS005", null, "Billing Method " + billingMethod + " " + "is not allowed." + " " + "Size is" + " " + size.getCode() + " " + "product type of merchandise is" + " " + product.getTypeOfMerchandise());
						// Merchandise type 3 allows billing method 4 and no other.
						if (product.getTypeOfMerchandise() == 3 && billingMethod != 4)
							throw new ABSWebServiceException("ABS005", null, "Only Billing Method 4 is allowed for products with type of merchandise " + product.getTypeOfMerchandise());
						// Method 5 is refused for merchandise types 3 and 4, and for customers
						// whose CustomerRelated value is 0.
						if (billingMethod == 5 && (product.getTypeOfMerchandise() == 3
								|| product.getTypeOfMerchandise() == 4 || customer.getCustomerRelated() == 0))
							throw new ABSWebServiceException("ABS005", null, "Billing Method " + billingMethod + " " + "is not allowed." + (product.getTypeOfMerchandise() != 3 && product.getTypeOfMerchandise() != 4 ? "" : " Product type of merchandise is " + product.getTypeOfMerchandise()) + (customer.getCustomerRelated() == 0 ? " customer related is " + customer.getCustomerRelated() : ""));
						// The billing method of an existing PLPC cannot change. Sending the same
						// value is accepted and changes nothing.
						if (!plpcNeedsToBeCreated && plpc.getBillingMethod() != billingMethod)
							throw new ABSWebServiceException("PLC017", null, "Billing method cannot be changed from " + plpc.getBillingMethod() + " " + "into" + " " + billingMethod);
						
						if (plpcNeedsToBeCreated) 
							plpc.setBillingMethod(billingMethod);
					}
					else {
						// The request may omit the billing method only for an existing PLPC, whose
						// stored method then drives every later section.
						if (plpcNeedsToBeCreated)
							throw new ABSWebServiceException("ABS007", null, "Billing Method is mandatory for NEW and CREATEORUPDATE transactions.");
					}
					
					//====================================================
					// CHANGES PER WEEK
					//====================================================
					boolean changesPerWeek = plpcType.isSetChangesPerWeek() ? plpcType.isChangesPerWeek().booleanValue() : false;
					// Kept true only when the request says true, the merchandise type is 2 and the
					// requested billing method is 1 or 5. An update that sends ChangesPerWeek
					// without BillingMethod sees -1 here and stores false.
					if (!changesPerWeek || product.getTypeOfMerchandise() != 2 ||
							(billingMethod != 1 && billingMethod != 5))
						changesPerWeek = false;
					if (plpcNeedsToBeCreated || plpcType.isSetChangesPerWeek())
						plpc.setChangesPerWeek(changesPerWeek);
					
					//====================================================
					// DELAYED EVEN EXCHANGE
					//====================================================
					int delayedEvenExchange = plpcType.getDelayedEvenExchange() != null ? plpcType.getDelayedEvenExchange().intValue() : 0;
					// The delayed even exchange stored before this request. It is compared later
					// to decide whether a DEE delivery scheme must be resolved again.
					int plpcDEEDExistent = plpc.getDelayedEvenExchange();
					// Only merchandise types 1 and 2 take a delayed even exchange, in the range 0
					// to 7. A new PLPC of any other type gets 0, and an existing one keeps its
					// value.
					if (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1){
						if (delayedEvenExchange < 0 || delayedEvenExchange > 7)
							throw new ABSWebServiceException("ABS005", null, "DelayedEvenExchange " + delayedEvenExchange + " " + "is not allowed.");
						//billing method 1 with changes per week needs a delayed even exchange
						if((plpc.getBillingMethod() == 1  && plpc.isChangesPerWeek()) && (delayedEvenExchange == 0))
							throw new ABSWebServiceException("PLC027", null, "Combination of DelayedEvenExchange " + delayedEvenExchange + " " + ", BillingMethod" + " " + plpc.getBillingMethod() + " " + ", ChangesPerWeek" + " " + plpc.isChangesPerWeek() + " " + "is not allowed.");
						
						// When the request omits the value, a new PLPC takes the customer's return
						// garments setting for type 2 and its return linen setting for type 1. An
						// existing PLPC keeps its stored value.
						if (plpcType.getDelayedEvenExchange() == null){
							if (plpcNeedsToBeCreated){
								delayedEvenExchange = product.getTypeOfMerchandise() == 2 ? customer.getReturnGarments() : customer.getReturnLinen();
								plpc.setDelayedEvenExchange(delayedEvenExchange);
							}
						}else{
							plpc.setDelayedEvenExchange(delayedEvenExchange);
						}
					}
					else if (plpcNeedsToBeCreated){
						plpc.setDelayedEvenExchange(0);
					}
					
					//====================================================
					// RENT PRICE PER FREQUENCY
					//====================================================
					boolean rentPricePerFrequency = plpcType.isSetRentPricePerFrequency() ? plpcType.isRentPricePerFrequency().booleanValue() : false;
					// Rent price per frequency is kept only for billing method 1 from the request.
					// An omitted billing method (-1) therefore drops a requested true.
					if (rentPricePerFrequency && (billingMethod != 1)){
						rentPricePerFrequency = false;
					}
					if (sysAllowFreqRelatedPrice == 0 && rentPricePerFrequency 
							&& plpc.getDelayedEvenExchange() != 0)
						throw new ABSWebServiceException("ABS005", null, "Combination of RentPricePerFrequency " + rentPricePerFrequency + " " + "and DelayedEvenExchange" + plpc.getDelayedEvenExchange() + " " + "is not allowed.");
					if (plpcNeedsToBeCreated || plpcType.isSetRentPricePerFrequency())
						plpc.setRentPriceFrequency(rentPricePerFrequency);	
					
					//Price usage is only used for billing method 3
					//============================================================================
					int priceUsage = plpcType.getPriceUsage() != null ? plpcType.getPriceUsage().intValue() : 0;
					// Price usage applies only when BILL3PRICETYPE is not 0 and the PLPC's billing
					// method is 3. Otherwise the local value is zeroed and the stored price usage
					// is left untouched.
					if (sysBill3PriceType == 0 || plpc.getBillingMethod() != 3){
						priceUsage = 0; // do not overwrite existing
					}
					else{
						if (priceUsage < 0 || priceUsage > 3)
							throw new ABSWebServiceException("ABS005", null, "PriceUsage " + priceUsage + " " + "is not allowed.");
						// Without a request value, the setting supplies it: 1, 2 or 3 pass
						// through, anything else gives 0, and only a new PLPC stores it. For
						// example, BILL3PRICETYPE 2 with PriceUsage omitted gives a new PLPC price
						// usage 2.
						if (plpcType.getPriceUsage() == null){
							switch(sysBill3PriceType){
							case 1:
								priceUsage = 1;
								break;
							case 2:
								priceUsage = 2;
								break;      			   
							case 3:
								priceUsage = 3;
								break;
							default:
								priceUsage = 0;
							}
							if (plpcNeedsToBeCreated)
								plpc.setPriceUsage(priceUsage);
						}else{
							plpc.setPriceUsage(priceUsage);
						}
					}
					
					//validation for COG based on minimum charge settings
					//---------------------------------------------------------------------------------------
					int intDefaultVal = 0; 
					// The default ChargeWashesOnlyForCOG is 3 when CHARGEWASHCOGCHG/WEEK is set,
					// CHANGESWEEKRELATEDTOMAX is 2 and the PLPC has changes per week, and 0
					// otherwise.
					if (sysChargeWashCogChgWeek && sysChangesWeekRelatedToMax ==2 && plpc.isChangesPerWeek())
						intDefaultVal = 3;
					
					int chargeWashesOnlyForCOG = plpcType.getChargeWashOnlyForCOG() != null ? plpcType.getChargeWashOnlyForCOG().intValue() : intDefaultVal; 
					
					// Switches on the PLPC's billing method, which is already set for a new PLPC.
					// For methods 1 and 5 with the COG combination, 0 and 3 pass. Without it only
					// 0 passes: a value of 3 gets the settings error and 1, 2 or 4 get the
					// combination error.
					switch(plpc.getBillingMethod()){
					
					case 1:
					case 5:
						if ((sysChargeWashCogChgWeek && (sysChangesWeekRelatedToMax ==2)&& plpc.isChangesPerWeek()) || (chargeWashesOnlyForCOG != 3)){
							if (chargeWashesOnlyForCOG != 0 && chargeWashesOnlyForCOG != 3)
								throw new ABSWebServiceException("ABS005", null, "Combination of Billing Method "+ plpc.getBillingMethod() + " " + "and ChargeWashesOnlyForCOG" + " " + chargeWashesOnlyForCOG + " " + "is not allowed!");
						}else	throw new ABSWebServiceException("ABS005", null, "ChargeWashesOnlyForCOG " + chargeWashesOnlyForCOG + " " + "is not allowed when system setting CHARGEWASHCOGCHGWEEK <> 'Y' or CHANGESWEEKRELATEDTOMAX <> 2 or ChangesPerWeek <> 'Y'");
						break;
					case 2:
						// For billing method 2 any request value is replaced by 0 before it is
						// stored.
						chargeWashesOnlyForCOG = 0; // overwrites any eventual value from the request
						break;
					case 3:
						chargeWashesOnlyForCOG = 0; // overwrites any eventual value from the request
						// With billing method 3, price usage 0 or 3 accepts a request value of 0
						// or 1, so price usage 3 with 1 stores 1. Any other price usage stores 0
						// whatever the request sent.
						if(plpc.getPriceUsage() == 0 || plpc.getPriceUsage() == 3){
							if(plpcType.getChargeWashOnlyForCOG() != null && plpcType.getChargeWashOnlyForCOG().intValue() != 0 
									&& plpcType.getChargeWashOnlyForCOG().intValue() != 1)
								throw new ABSWebServiceException("ABS005", null, "Combination of Billing Method " + plpc.getBillingMethod() + " " + ", PriceUsage" + " " + plpc.getPriceUsage() + " "+ "and ChargeWashesOnlyForCOG" + " " + chargeWashesOnlyForCOG + " " + "is not allowed!");
							chargeWashesOnlyForCOG = plpcType.getChargeWashOnlyForCOG() != null ? plpcType.getChargeWashOnlyForCOG().intValue() : 0;
						}
						break;
					case 4:
						// For billing method 4 with merchandise type 1 or 2, the value must be 0
						// to 4. Value 4 needs a customer that allows automatic sales, and the
						// automatic sales section then forces true. Other merchandise types are
						// not range-checked.
						if (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1){
							if ( chargeWashesOnlyForCOG >= 0  &&  chargeWashesOnlyForCOG <= 4)
							{
								if (customer.isAllowAutomaticSales() == false && chargeWashesOnlyForCOG == 4)
									throw new ABSWebServiceException("ABS005", null, "Combination of Billing Method " + plpc.getBillingMethod() + " " + ", ChargeWashesOnlyForCOG" + " " + chargeWashesOnlyForCOG + " " + " and Customer.AllowAutomaticSales = 'Y'" + " " + "is not allowed!");
							}
							else
								throw new ABSWebServiceException("ABS005", null, "ChargeWashesOnlyForCOG " +  chargeWashesOnlyForCOG  + " " + "is not allowed.");
						}	
						break;
					
					}
					// Stored for a new PLPC, or when the request sent a value. For methods 2 and 3
					// the stored value is the forced one from the switch, not the request's.
					if (plpcNeedsToBeCreated || plpcType.getChargeWashOnlyForCOG() != null)
						plpc.setChargeWashesOnlyForCOG(chargeWashesOnlyForCOG);
					
					//====================================================
					// MINIMUM TURNAROUND / QUANTITY / FREQUENCY
					//====================================================
					if (plpc.getBillingMethod() == 2){
						// validate MinTurnAround and MinimumQuantity
						int minimumQuantity = 0;
						// The minimum quantity is 0 when the request omits it, so only a positive
						// value counts as given.
						if (plpcType.getMinimumQuantity() != null) 
						{
							minimumQuantity = plpcType.getMinimumQuantity().intValue();
						}
						// The product's minimum turnaround is the default. It is truncated to an
						// int, so 12.9 becomes 12.
						int minTurnAround = Double.valueOf(product.getMinimumTurnAround()).intValue();
						if (plpcType.getMinTurnAround() != null)
						{
							// MinTurnAround must be 0 to 100, and at least one of MinTurnAround
							// and MinimumQuantity must be 0. For example, 50 with 0 is stored,
							// while 50 with 10 gives PLC019.
							if (plpcType.getMinTurnAround().intValue() < 0 || plpcType.getMinTurnAround().intValue() > 100 )
								throw new ABSWebServiceException("ABS005", null, "MinTurnAround must be between 0 and 100. Now is " + plpcType.getMinTurnAround().intValue());
							minTurnAround = plpcType.getMinTurnAround().intValue();
							if (minimumQuantity == 0 || minTurnAround == 0)
							{
								plpc.setMinimumTurnAround(minTurnAround);
								plpc.setMinimumQuantity(minimumQuantity);
							}
							else 
								throw new ABSWebServiceException("PLC019", null, "Either MinTurnAround or MinimumQuantity must be specified. One must be 0 and the other <> 0.");
							
						}
						else
						{
							// Without MinTurnAround, an update that sends MinimumQuantity 0 gets
							// PLC019. A new PLPC takes the product's turnaround with the requested
							// or zero quantity.
							if (minimumQuantity == 0 && plpcType.getMinimumQuantity() != null && !plpcNeedsToBeCreated)
								throw new ABSWebServiceException("PLC019", null, "Either MinTurnAround or MinimumQuantity must be specified. One must be 0 and the other <> 0.");
							if (plpcNeedsToBeCreated)
							{
								plpc.setMinimumTurnAround(minTurnAround);
								plpc.setMinimumQuantity(minimumQuantity);
							}
						}
						
						// validate MinimumFrequency
						int minimumFrequency = (plpcType.getMinimumFrequency() != null) ? plpcType.getMinimumFrequency().intValue()  : 1; 
						
						// Defaults to 1 and must be 1 to 5. Value 5, when sent, needs a delayed
						// even exchange of 7.
						if (minimumFrequency < 1 || minimumFrequency > 5)
							throw new ABSWebServiceException("ABS005", null, "MinimumFrequency " + minimumFrequency + " " + "is not allowed.");
						
						if (plpcType.getMinimumFrequency() != null && minimumFrequency == 5 && plpc.getDelayedEvenExchange() != 7)
							throw new ABSWebServiceException("ABS005", null, "Combination of MinimumFrequency " + minimumFrequency + " " + ", DelayedEvenExchange" + " " + plpc.getDelayedEvenExchange() + " " + "is not allowed.");
						
						if (plpcNeedsToBeCreated || plpcType.getMinimumFrequency() != null)
							plpc.setMinFrequency(minimumFrequency);
					
					}
					
					//====================================================
					// AUTO REPLACEMENT DIFFERENCE
					//====================================================
					
					boolean autoReplacementDifference = (plpcType.isSetAutoReplacementDifference() && plpcType.isAutoReplacementDifference());
					// The request value is applied only when it is sent and the module, billing
					// method 2, minimum frequency 2 and merchandise type 2 all hold. Otherwise a
					// sent value is dropped: a new PLPC gets false and an existing one keeps its
					// value.
					if (plpcType.isSetAutoReplacementDifference()
							&& hasModuleAutoReplaceDifference && plpc.getBillingMethod() == 2 
							&& plpc.getMinFrequency() == 2 && product.getTypeOfMerchandise() == 2){
						plpc.setAutoReplacementDifference(autoReplacementDifference);
					}
					else if (plpcNeedsToBeCreated)
						plpc.setAutoReplacementDifference(false);
					
					//====================================================
					// INVENTORY BILLING TYPE
					//====================================================
					if (plpc.getBillingMethod() == 3 && plpc.getPriceUsage() != 3){
						// Applies only to billing method 3 without price usage 3. The default is 1
						// and the range is 0 to 3. Type 0 needs a specific size, type 2 needs
						// garments and type 3 needs RECORDONSITEINVENTORY.
						int inventoryBillingType = plpcType.getInventoryBillingType() != null ? plpcType.getInventoryBillingType().intValue() : 1;
						
						if (inventoryBillingType < 0 || inventoryBillingType > 3)
							throw new ABSWebServiceException("ABS005", null, "InventoryBillingType " + inventoryBillingType + " " + "is not allowed.");
						
						if (size.getCode().equals("*") && inventoryBillingType == 0) 
							throw new ABSWebServiceException("ABS005", null, "InventoryBillingType " + inventoryBillingType + " " + "is not allowed for size" + " " + "*");
						
						if (product.getTypeOfMerchandise() != 2 && inventoryBillingType == 2)
							throw new ABSWebServiceException("ABS005", null, "InventoryBillingType " + inventoryBillingType + " " + "is allowed only for garments.");
						
						if (!sysRecordOnsiteInventory && inventoryBillingType ==3)
							throw new ABSWebServiceException("ABS005", null, "InventoryBillingType " + inventoryBillingType + " " + "is not allowed when system setting" + " " + "RECORDONSITEINVENTORY" + " " + "is <> 'Y'.");
						
						if (plpcNeedsToBeCreated || plpcType.getInventoryBillingType() != null){
							plpc.setInventoryBillingType(inventoryBillingType);
						}
					}
					
					//====================================================
					// CHARGE OVERUSE
					//====================================================
					if (plpc.getBillingMethod() == 3 && plpc.getPriceUsage() != 3 
							|| (plpc.getBillingMethod() == 5 && plpc.isChangesPerWeek() && hasModuleWashChangesPerWeek)){
						// Reached for billing method 3 without price usage 3, or for billing
						// method 5 with changes per week and the WASHCHANGESPERWEEK module.
						// Because && binds tighter than ||, either group alone is enough.
						boolean chargeOverUse = plpcType.isSetChargeOveruse() ? plpcType.isChargeOveruse() : false;
						if (plpcNeedsToBeCreated || plpcType.isSetChargeOveruse()){
							plpc.setChargeOverUse(chargeOverUse);
						}
					}
					else if (plpcNeedsToBeCreated){
						plpc.setChargeOverUse(false);
					}
					
					//====================================================
					// % AFTER DEPRECIATION
					//====================================================
					if (plpc.getBillingMethod() == 3 && plpc.getPriceUsage() != 3){
						// For billing method 3 without price usage 3, both the request value and
						// the plant default must lie in 0 to 100. Every other new PLPC takes the
						// plant default without that check.
						int percAfterDepreciation = plpcType.getPercAfterDepreciation() != null ? plpcType.getPercAfterDepreciation().intValue() : sysPercAfterDepreciation; 
						
						if (percAfterDepreciation < 0 || percAfterDepreciation > 100) 
							throw new ABSWebServiceException("ABS005", null, "PercAfterDepreciation " + percAfterDepreciation + " " + "is not allowed.");
						
						if (plpcNeedsToBeCreated || plpcType.getPercAfterDepreciation() != null){
							plpc.setPercentageAfterDepreciation(percAfterDepreciation);
						}
					}
					else if (plpcNeedsToBeCreated){
						plpc.setPercentageAfterDepreciation(sysPercAfterDepreciation);
					}
					
					//====================================================
					// CHARGE WASHES PACK
					//====================================================
					if (plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 4){
						// For billing methods 3 and 4 the value is 1 to 3, default 1, and values 2
						// and 3 need a pack product. Every other new PLPC gets 1.
						int chargeWashesPack = plpcType.getChargeWashesPack() != null ? plpcType.getChargeWashesPack().intValue() : 1;
						
						if (chargeWashesPack < 1 || chargeWashesPack > 3) 
							throw new ABSWebServiceException("ABS005", null, "ChargeWashesPack " + chargeWashesPack + " " + "is not allowed.");
						
						if (!product.isPack() && (chargeWashesPack == 2 || chargeWashesPack == 3))
							throw new ABSWebServiceException("ABS005", null, "ChargeWashesPack " + chargeWashesPack + " " + "is only available when product is a pack.");
						
						if (plpcNeedsToBeCreated || plpcType.getChargeWashesPack() != null){
							plpc.setChargeWashesPack(chargeWashesPack);
						}
					}
					else if (plpcNeedsToBeCreated){
						plpc.setChargeWashesPack(1);
					}
					
					//====================================================
					// INVOICE FREQUENCY RELATED RENT PRICE
					//==================================================================================================
					
					if (hasModuleInvoicePerActivity && customer.isSplitInvoicesPerActivity() && 
							(plpc.getBillingMethod() == 3) && 
							(plpc.getInventoryBillingType() == 0) && 
							(plpc.getPriceUsage() != 3)){
						
						// Applies only with the INVOICEPERACTIVITY module, a customer that splits
						// invoices per activity, billing method 3, inventory billing type 0 and
						// price usage other than 3. A new PLPC failing any of these gets false.
						boolean invoiceFrequencyRelatedPrice = (plpcType.isSetInvoiceFrequencyRelatedRentPrice() && plpcType.isInvoiceFrequencyRelatedRentPrice());
						
						if (plpcNeedsToBeCreated || plpcType.isSetInvoiceFrequencyRelatedRentPrice()){
							plpc.setInvoiceFreqRelatedRentPrice(invoiceFrequencyRelatedPrice);
						}
					}
					else if (plpcNeedsToBeCreated){
						plpc.setInvoiceFreqRelatedRentPrice(false);
					}
					
					//==================================================================================================
					// RETURN STOCK ALLOWED
					//==================================================================================================
					boolean returnStockAllowed = (plpcType.isSetReturnStockAllowed() && plpcType.isReturnStockAllowed());
					// Return stock can only be set for billing method 5. Every other new PLPC gets
					// false, and an existing non-method-5 PLPC ignores a sent value.
					if (plpc.getBillingMethod() == 5){
						if (plpcNeedsToBeCreated || plpcType.isSetReturnStockAllowed()){
							plpc.setReturnStockAllowed(returnStockAllowed);
						}
					}
					else if (plpcNeedsToBeCreated){
						plpc.setReturnStockAllowed(false);
					}
					
					//====================================================
					// CLEAN COUNT
					//====================================================
					boolean cleanCount = plpcType.isSetCleanCount() && plpcType.isCleanCount();
					
					// Size "*" forces false even when the request says true, while a specific size
					// defaults to true when the element is omitted. An update without CleanCount
					// keeps the stored flag.
					if (size.getCode().equals("*")){	
						// Clean Count is true only if size is different than '*'
						cleanCount = false;
					}
					else if (!plpcType.isSetCleanCount()){
						// Clean Count is by default true if size is specific size and not '*'
						cleanCount = true;
					}
					if (plpcNeedsToBeCreated || plpcType.isSetCleanCount()){
						plpc.setCleanCount(cleanCount);
					}
					
					//====================================================
					// CODE UNIQUELY
					//====================================================
					boolean codeUniquely = (plpcType.isSetCodeUniquely() && plpcType.isCodeUniquely());
					// Type 1 defaults to false, type 2 defaults to the customer's
					// CodeGarmentsUniquely, and billing method 5 forces true for both. Every other
					// merchandise type gets false. The value is stored only for a new PLPC or when
					// sent.
					if (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1){
						
						if (product.getTypeOfMerchandise() == 1 && !plpcType.isSetCodeUniquely())
							codeUniquely = false;
						
						if (product.getTypeOfMerchandise() == 2 && !plpcType.isSetCodeUniquely())
							codeUniquely = customer.isCodeGarmentsUniquely();
						
						if (plpc.getBillingMethod() == 5)
							codeUniquely = true;
					}
					else{
						codeUniquely = false;
					}
					
					if (plpcNeedsToBeCreated || plpcType.isSetCodeUniquely()){
						plpc.setCodeUniquely(codeUniquely);
					}
					
					//====================================================
					// AUTOMATIC SALES
					//====================================================
					boolean automaticSales = plpcType.isSetAutomaticSales() && plpcType.isAutomaticSales();
					// Without customer permission, automatic sales is always false. With it, the
					// request value is used, and an omitted element gives false unless the forcing
					// rule below applies.
					if (customer.isAllowAutomaticSales()){
						if (!plpcType.isSetAutomaticSales())
							automaticSales = false;
						
						//billing method 4 with ChargeWashesOnlyForCOG 4 is always automatic sales
						if ((plpc.getBillingMethod() == 4) && (plpc.getChargeWashesOnlyForCOG() == 4))
							automaticSales = true;
					}
					else{
						automaticSales = false;
					}
					if (plpcNeedsToBeCreated || plpcType.isSetAutomaticSales()){
						plpc.setAutomaticSales(automaticSales);
					}
					
					//====================================================
					// CUSTOMER RELATED
					//====================================================
					boolean customerRelated = plpcType.isSetCustomerRelated() && plpcType.isCustomerRelated();
					// Needs a customer whose CustomerRelated value is above 0; otherwise it is
					// false. An omitted element gives false, and billing method 5 forces true.
					if (customer.getCustomerRelated() > 0){
						if (!plpcType.isSetCustomerRelated())
							customerRelated = false;
						
						//for billing method 5 always 'Y'
						if (plpc.getBillingMethod() == 5){
							customerRelated = true;
						}
					}
					else{
						customerRelated = false;
					}
					if (plpcNeedsToBeCreated || plpcType.isSetCustomerRelated()){
						plpc.setCustomerRelated(customerRelated);
					}
					
					// An omitted element gives a new PLPC false. An existing PLPC is only changed
					// when the element is sent.
					if (plpcNeedsToBeCreated || plpcType.isSetAutoReplAfterLifeTime())
						plpc.setAutoReplAfterLifeTime(plpcType.isSetAutoReplAfterLifeTime() ? plpcType.isAutoReplAfterLifeTime().booleanValue() : false);
					
					// The custom code, custom description and location are copied as sent, without
					// validation. A new PLPC takes whatever the request holds, possibly null.
					if (plpcNeedsToBeCreated || plpcType.isSetCustomCode())
						plpc.setCustomCode(plpcType.getCustomCode());
					if (plpcNeedsToBeCreated || plpcType.isSetCustomDescription())
						plpc.setCustomDescription(plpcType.getCustomDescription());
					if (plpcNeedsToBeCreated || plpcType.isSetLocation())
						plpc.setLocation(plpcType.getLocation());

					// An omitted quantity counts as 0. It must lie in 0 to 9999 and is stored only
					// for a new PLPC or when sent.
					int customBundleQuantity = plpcType.getCustomBundleQuantity() != null ? plpcType.getCustomBundleQuantity().intValue() : 0;
					if (customBundleQuantity < 0 || customBundleQuantity > 9999)
						throw new ABSWebServiceException("ABS005", null, "CustomBundleQuantity " + customBundleQuantity + " " + "not allowed.");
					
					if (plpcNeedsToBeCreated || plpcType.getCustomBundleQuantity() != null)
						plpc.setCustomBundleSize(customBundleQuantity);
					
					// Same pattern as the bundle quantity: omitted counts as 0, the range is 0 to
					// 9999, and it is stored when new or sent.
					int maxWashes = plpcType.getMaxWashes() != null ? plpcType.getMaxWashes().intValue() : 0;
					if (maxWashes < 0 || maxWashes > 9999)
						throw new ABSWebServiceException("ABS005", null, "MaxWashes " + maxWashes + " " + "not allowed.");
					
					if (plpcNeedsToBeCreated || plpcType.getMaxWashes() != null){
						plpc.setMaxWashes(maxWashes);
					}
					
					// Same 0 to 9999 range and storing rule as MaxWashes.
					int numberWashesSpecialTreatment = plpcType.getNumberWashesSpecialTreatment() != null ? plpcType.getNumberWashesSpecialTreatment().intValue() : 0;
					if (numberWashesSpecialTreatment < 0 || numberWashesSpecialTreatment > 9999)
						throw new ABSWebServiceException("ABS005", null, "NumberWashesSpecialTreatment " + numberWashesSpecialTreatment + " " + "not allowed.");
					
					if (plpcNeedsToBeCreated || plpcType.getNumberWashesSpecialTreatment() != null){
						plpc.setNumberWashesSpecialTreatment(numberWashesSpecialTreatment);
					}   
					
					// A new PLPC without SoilWeight stores 0. A sent value is stored as a float.
					if (plpcNeedsToBeCreated || plpcType.isSetSoilWeight())
						plpc.setSoilWeight(plpcType.isSetSoilWeight() ? plpcType.getSoilWeight().floatValue() : 0 );
					
					SeasonType seasonType = null;
					// Season types apply only to merchandise types 1 and 2. A code is resolved by
					// HelperService.getIDByCode, and an unknown code (no row, or an ID of 0 or
					// less) gives PLC028.
					String seasonTypeCode = plpcType.getSeasonTypeCode();
					if (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1){
						if (plpcType.isSetSeasonTypeCode() && seasonTypeCode != null && !seasonTypeCode.equalsIgnoreCase("")){
							//search seasonTypeID by code
							long seasonTypeID = -1;
							try {
								seasonTypeID = HelperService.getIDByCode("SEASONTYPE", "CODE", "SEASONTYPE_ID", seasonTypeCode);
							} catch (ExhaustedResultSetException erse) {
								seasonTypeID = -1;
							}
							// getIDByCode signals a missing row with ExhaustedResultSetException.
							// That is mapped to -1 above, so this check is the single not-found
							// test.
							if (seasonTypeID  <= 0)
								throw new ABSWebServiceException("PLC028", null, "SeasonType not found! Code " + seasonTypeCode);
							seasonType = new SeasonType(seasonTypeID); 
						}
					}else
						seasonType = null;
					
					if (plpcNeedsToBeCreated || plpcType.isSetSeasonTypeCode()){
						plpc.setSeasonType(seasonType);
					}
					
					// True only when the request sends true and a season type was resolved in this
					// same request. An update that sends only ChargeRentInActiveSeason, without a
					// season type code, therefore stores false.
					boolean chargeRentInActiveSeason = (plpcType.isSetChargeRentInActiveSeason() && plpcType.isChargeRentInActiveSeason());
					
					if(seasonType == null || ! plpcType.isSetChargeRentInActiveSeason()){
						chargeRentInActiveSeason = false;
					}
					if (plpcNeedsToBeCreated || plpcType.isSetChargeRentInActiveSeason()){
						plpc.setChargeRentInactiveSeason(chargeRentInActiveSeason);
					}
					
					// Starts from the request value, or from the stored flag when omitted. With
					// delayed even exchange 0 and product exchange method 2, a new PLPC without
					// the element gets true; any nonzero delayed even exchange forces false.
					boolean straightEvenExchange = plpcType.isSetStraightEvenExchange() ? plpcType.isStraightEvenExchange().booleanValue() : plpc.isStraightEvenExchange();
					if (plpc.getDelayedEvenExchange() == 0 
							&& plpc.getProduct().getExchangeMethod() == 2){
						if (plpcNeedsToBeCreated && !plpcType.isSetStraightEvenExchange()){
							straightEvenExchange = true;
						}
					}else{
						if(plpc.getDelayedEvenExchange() != 0)
							straightEvenExchange = false;
					}
					
					if (plpcNeedsToBeCreated || plpcType.isSetStraightEvenExchange()){
						plpc.setStraightEvenExchange(straightEvenExchange);
					}
					
					// Checked only for a soil-counting customer, a product with a soil count
					// method other than 0, and merchandise types 1 or 2. The product's method is
					// the default, and the range is 0 to 3.
					int soilCountMethod = plpcType.getSoilCountMethod() != null ? plpcType.getSoilCountMethod().intValue() : product.getSoilCountMethod(); 
					if (customer.isSoilCount() && product.getSoilCountMethod() != 0 && 
							(product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1)){
						if (soilCountMethod < 0 || soilCountMethod > 3)
							throw new ABSWebServiceException("ABS005", null, "SoilCountMethod " + soilCountMethod + " " + "not allowed!");
						
						// Method 3 needs straight even exchange off and method 2 needs it on. Both
						// are checked against the PLPC's flag as set in the straight even exchange
						// section, so that section must run first.
						if (soilCountMethod == 3 && plpc.isStraightEvenExchange())
							throw new ABSWebServiceException("ABS005", null, "SoilCountMethod " + soilCountMethod + " " + "is not allowed for StraightEvenExchange" + " " + plpc.isStraightEvenExchange() + ".");
						
						if (soilCountMethod == 2 && !plpc.isStraightEvenExchange())
							throw new ABSWebServiceException("ABS005", null, "SoilCountMethod " + soilCountMethod + " " + "is not allowed for StraightEvenExchange" + " " + plpc.isStraightEvenExchange() + ".");
						
						if (plpcNeedsToBeCreated || plpcType.getSoilCountMethod() != null){
							plpc.setSoilCountMethod(soilCountMethod);
						}
						// a new PLPC without soil counting gets soil count method 0
					}else if (plpcNeedsToBeCreated){
						plpc.setSoilCountMethod(0);
					}
					
					// Applies only to billing method 3 for merchandise types 1 or 2, with a soil
					// count method set and a soil-counting customer. An omitted element takes the
					// INVWASHBASEDONSOILCOUNT default.
					boolean invWashOnSoilCount = (plpcType.isSetInvWashOnSoilCount() && plpcType.isInvWashOnSoilCount());
					
					if (plpc.getBillingMethod() == 3  && (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1) && plpc.getSoilCountMethod() != 0 && customer.isSoilCount()){
						if (!plpcType.isSetInvWashOnSoilCount())
							invWashOnSoilCount = sysInvWashOnSoilCount;
						
						// Only one finishing method of the same customer, product and size may
						// invoice wash based on soil count within overlapping dates. The PLPC's
						// own ID is passed, which is -1 for a new PLPC.
						if (invWashOnSoilCount){
							//check that there is not another PLPC with invoice wash based on soil count = true
							boolean b = pdProductListPerCustomer.existsAnotherFinMethodForInvWashBasedOnSoil(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), 
									plpc.getFinishingMethod().getID(), plpc.getDateActive(), plpc.getDateInactive(), plpc.getID());
							if(b)throw new ABSWebServiceException("PLC020");	
						}
					}else{
						invWashOnSoilCount = false;
					}
					
					if (plpcNeedsToBeCreated || plpcType.isSetInvWashOnSoilCount()){
						plpc.setInvWashBasedOnSoil(invWashOnSoilCount);
					}
					
					// Billing method 5 never gets a scheme. It stores null when the PLPC is new or
					// the request sends a code.
					ResidualValueScheme residualValueScheme = null;
					String resiualValueSchemeCode = plpcType.getResidualValueSchemeCode();
					if (plpc.getBillingMethod() != 5){
						//a default Residual Value Scheme not used as default overrules the requested one
						DefResidualValueScheme def = pdDefResidualValueScheme.getDefaultResidualValueScheme(customer.getMarketSegment().getID(), product.getProductGroup().getID());
						// When the overruling default applies, the request code is neither
						// resolved nor checked. The default is still stored only for a new PLPC or
						// when the request sent a code.
						if ((def != null) && (!def.isUseAsDefault()) && (def.getResidualValueScheme() != null)){
							residualValueScheme = def.getResidualValueScheme();
						}else
						if (plpcType.isSetResidualValueSchemeCode() && resiualValueSchemeCode != null && !resiualValueSchemeCode.equals("")){
							//search residualValueScheme by code
							long resiualValueSchemeID = -1;
							try {
								resiualValueSchemeID =  HelperService.getIDByCode("RESIDUALVALUESCHEME", "CODE", "RESIDUALVALUESCHEME_ID", resiualValueSchemeCode);
							} catch (ExhaustedResultSetException erse) {
								resiualValueSchemeID = -1;
							}
							if (resiualValueSchemeID <= 0){
								throw new ABSWebServiceException("PLC029", null, "ResiualValueSchemeCode " + resiualValueSchemeCode);
							}else{
								residualValueScheme = new ResidualValueScheme(resiualValueSchemeID);
							}
						}
					}
					
					if (plpcNeedsToBeCreated || plpcType.isSetResidualValueSchemeCode()){
						plpc.setResidualValueScheme(residualValueScheme);
					}

					//delivery scheme for DEE
					DeliveryScheme deeDeliveryScheme = null;
					// The DEE delivery scheme is resolved only when the delayed even exchange is 7
					// and the PLPC is new, or its value just changed to 7.
					String deeDeliverySchemeCode = plpcType.getDEEDeliverySchemeCode();
					
					if (plpc.getDelayedEvenExchange() == 7 && (plpcNeedsToBeCreated || plpcDEEDExistent != plpc.getDelayedEvenExchange()))
					{
						// A missing or blank code leaves the ID at -1 and so gives PLC030. The
						// resolved scheme must also be defined for the customer, or the entry
						// fails with PLC031.
						long deliverySchemeID = -1;
						try {
							if(deeDeliverySchemeCode != null && !deeDeliverySchemeCode.trim().equals(""))
								deliverySchemeID   =  HelperService.getIDByCode("DELIVERYSCHEME", "CODE", "DELIVERYSCHEME_ID", deeDeliverySchemeCode);
						} catch (ExhaustedResultSetException erse) {
							
							deliverySchemeID = -1;
						}
						if (deliverySchemeID <= 0)
							throw new ABSWebServiceException("PLC030", null, "DEEDeliverySchemeCode " + deeDeliverySchemeCode);
						
						// the delivery scheme must be defined for the customer
						boolean b = pdCustomerDeliveryScheme.isCustomerDeliverySchemeDefined(customer.getID(), deliverySchemeID);
						if(! b)	   	
							throw new ABSWebServiceException("PLC031");
						
						deeDeliveryScheme = new DeliveryScheme(deliverySchemeID);
					} else
					{
						deeDeliveryScheme = null;
					}
					if (plpcNeedsToBeCreated || plpcType.isSetDEEDeliverySchemeCode())
					{
						plpc.setDeeDeliveryScheme(deeDeliveryScheme);
					}
					
					// customer delivery days
					ArrayList custDeliveryDays = null;
					// Type 2 takes the garment delivery days and every other type the linen
					// delivery days. An empty list replaces null so the US check below can iterate
					// safely.
					if (product.getTypeOfMerchandise() == 2)
					{
						custDeliveryDays = customer.getGarmentDeliveryDays();
					} else{
						custDeliveryDays = customer.getLinenDeliveryDays();
					}
					if(custDeliveryDays == null)
						custDeliveryDays = new ArrayList();
					
					//US customer specific delivery days
					ArrayList deliveryDays = null;
					// The request's delivery days, used only by the US delivery day branch.
					List days = plpcType.getProductDeliveryDayType();
					
					// In the US branch only the request's days are kept. Each needs a DayNumber
					// and a DeliveryType of "B" or "D", and the day must be one of the customer's
					// delivery days for the merchandise type, otherwise PLC032.
					if (sysDeliveryDaysUs && (plpc.getDelayedEvenExchange() != 0 ))
					{
						// When the request sends no days, the PLPC gets this empty list.
						deliveryDays = new ArrayList();
						if (days != null)
						{
							Iterator deliveryDaysIt = days.iterator();
							while (deliveryDaysIt.hasNext())
							{
								ProductDeliveryDayType pddt = (ProductDeliveryDayType)deliveryDaysIt.next();
								if(pddt.getDayNumber() == null)
									throw new ABSWebServiceException("ABS005", null, "ProductDeliveryDayType.DayNumber " + pddt.getDayNumber() + " " + "not allowed.");
								if(pddt.getDeliveryType() == null)
									throw new ABSWebServiceException("ABS005", null, "ProductDeliveryDayType.DeliveryType " + pddt.getDeliveryType() + " " + "not allowed.");	
								if(! (pddt.getDeliveryType().equals("B") || pddt.getDeliveryType().equals("D")))
									throw new ABSWebServiceException("ABS005", null, "ProductDeliveryDayType.DeliveryType " + pddt.getDeliveryType() + " " + "should be B, D or P.");	
								// DAY FOR FIELD getDayNumber MUST EXIST IN CUSTOMER...
								boolean custDelDayFound = false;
								DeliveryDay dd = null;
								for (Iterator itCustDelDays = custDeliveryDays.iterator(); (itCustDelDays.hasNext() && ! custDelDayFound);)
								{
									dd = (DeliveryDay)itCustDelDays.next();
									if (dd.getDayNumber() == pddt.getDayNumber().intValue())
									{
										custDelDayFound = true;
									}
								}
								
								if (!custDelDayFound)
									throw new ABSWebServiceException("PLC032", null, "ProductDeliveryDayType.DayNumber " + pddt.getDayNumber() + " " + "ProductDeliveryDayType.DeliveryType" + " " + pddt.getDeliveryType());
								
								// an existing delivery day of the PLPC may not be overruled by another type
								boolean isTypeValid = true;
								boolean delDayFound = false;
								if (!plpcNeedsToBeCreated && plpc.getDeliveryDays() != null)
								{
									Iterator itPlpcDelDays = plpc.getDeliveryDays().iterator(); 
									while (itPlpcDelDays.hasNext() && !delDayFound)
									{
										dd = (DeliveryDay)itPlpcDelDays.next();
										if (dd.getDayNumber() ==  pddt.getDayNumber().intValue())
										{
											// The same type passes, and a stored 'P' day may be
											// replaced by any requested type other than "P". For
											// example, stored 'B' with requested "D" gives PLC032,
											// while stored 'P' with requested "D" passes.
											isTypeValid = ((dd.getDeliveryType() +"").equals(pddt.getDeliveryType())) || (dd.getDeliveryType() == 'P' && !pddt.getDeliveryType().equals("P"));
											delDayFound = true;
										}
									}
								}

								if (delDayFound && !isTypeValid)
								{
									throw new ABSWebServiceException("PLC032", null, "ProductDeliveryDayType.DayNumber " + pddt.getDayNumber() + " " + "ProductDeliveryDayType.DeliveryType" + " " + pddt.getDeliveryType() + " " + "cannot overrule" + " " + dd.getDeliveryType());
								}
								
								DeliveryDay delDay = new DeliveryDay(new Day(pddt.getDayNumber().intValue()));
								delDay.setDeliveryType(pddt.getDeliveryType().charAt(0));
								delDay.setDayNumber(pddt.getDayNumber().byteValue());
								// 'U' marks a day the PLPC already has and 'I' a new one. The
								// later store step relies on this flag to choose between update
								// and insert.
								delDay.setDbFlag(delDayFound ? 'U' : 'I');
								
								deliveryDays.add(delDay);
							}
						} 
					}
					else      	    
					{   
						// Outside the US branch, the customer's list for the merchandise type is
						// passed on as it is.
						deliveryDays = custDeliveryDays;
					}
					// A new PLPC always receives a list. An existing PLPC changes its days only
					// when the request sent ProductDeliveryDayType.
					if (plpcNeedsToBeCreated || plpcType.isSetProductDeliveryDayType())
						plpc.setDeliveryDays(deliveryDays);
					
					//Specific put up type
					int specificPutUpType = (plpcType.getSpecificPutUpType() != null ? plpcType.getSpecificPutUpType().intValue() : 0);
					
					// The put-up type is 0 to 5, default 0. Type 4 needs the MATSTORAGE module and
					// a product that does not store an active stock location; type 5 needs the
					// PACKERS module.
					if ((specificPutUpType < 0 || specificPutUpType > 5) ||
						(specificPutUpType == 4 && (!hasMatStorage || product.isStoreActiveStockLocation())))
						throw new ABSWebServiceException("ABS005", null, "SpecificPutUpType " + specificPutUpType + " " + (specificPutUpType == 4 ? "is allowed only for module MATSTORAGE and for products with StoreActiveStockLocation <> 'Y'." : "not allowed."));
					
					if (specificPutUpType == 5 && ! hasPackers)
						throw new ABSWebServiceException("ABS005", null,"SpecificPutUpType " + specificPutUpType + " " + "is allowed only for module PACKERS.");
					
					if (plpcNeedsToBeCreated || plpcType.getSpecificPutUpType() != null)
						plpc.setSpecificPutUpType(specificPutUpType);					
					
					//WASHING PROCESS
					String washingProcessCode = plpcType.getWashingProcessCode();
					WashingProcess washingProcess = null;
					
					// A blank or missing code leaves the washing process null. If the element was
					// sent, that clears the stored process.
					if(washingProcessCode != null && !washingProcessCode.trim().equals("")){
						long washingProcessID = -1;
						try {
							washingProcessID  =  HelperService.getIDByCode("WASHINGPROCESS", "CODE", "WASHINGPROCESS_ID", washingProcessCode);
						} catch (ExhaustedResultSetException erse) {
							washingProcessID = -1;
						}
						if (washingProcessID  <= 0)
							throw new ABSWebServiceException("PRD048", null,"WashingProcessCode " + washingProcessCode);									
						washingProcess = new WashingProcess(washingProcessID);
					}
					
					if (plpcNeedsToBeCreated || plpcType.isSetWashingProcessCode())
						plpc.setWashProcess(washingProcess);
					
					//----------------------------------------------------------------------------------------
					// FINISHING CODE
					
					String finishingCodeStr = plpcType.getFinishingCode();
					FinishingCode finishingCode = null;
					// Finishing codes apply only to merchandise type 2. The code is matched on the
					// FINISHINGCODE column, must exist (PRD058) and must be active (PRD059).
					if(product.getTypeOfMerchandise() == 2 && 
							finishingCodeStr != null && ! finishingCodeStr.trim().equalsIgnoreCase("")) {
						long finishingCodeID = -1;
						try {
							finishingCodeID = HelperService.getIDByCode("FINISHINGCODE", "FINISHINGCODE", "FINISHINGCODE_ID", finishingCodeStr);
						} catch (ExhaustedResultSetException erse) {
							finishingCodeID = -1;
						}
						if (finishingCodeID <= 0){
							throw new ABSWebServiceException("PRD058", null,"FinishingCode " + finishingCodeStr);
						}
						finishingCode = new FinishingCode(finishingCodeID);
						pdFinishingCode.loadInfo(finishingCode);
						if (finishingCode.isActive() == false)
							throw new ABSWebServiceException("PRD059", null,"FinishingCode " + finishingCodeStr);
						
					}
					
					if (plpcNeedsToBeCreated || plpcType.isSetFinishingCode())
						plpc.setFinishingCode(finishingCode);
					
					// ------------------------------------------------------
					// QTY FREE OF CHARGE
					if (customer.getSplitInvoices() != 2 && sysFreeOfChargeInCplPerDate == false) {
						// Requires that the customer's split invoices value is not 2 and
						// FREEOFCHARGEINCPLPERDATE is off. The quantity must be 0 to 99999 and is
						// stored when new or sent.
						int qtyFreeOfCharge = plpcType.getQtyFreeOfCharge() != null ? plpcType.getQtyFreeOfCharge().intValue() : 0;
						
						if (qtyFreeOfCharge < 0 || qtyFreeOfCharge > 99999)
							throw new ABSWebServiceException("ABS005", null, "QtyFreeOfCharge " + qtyFreeOfCharge + " " + "not allowed.");
						
						if (plpcNeedsToBeCreated || plpcType.getQtyFreeOfCharge() != null){
							plpc.setQtyFreeOfCharge(qtyFreeOfCharge);
						}
					}
					else if (plpcNeedsToBeCreated){
						plpc.setQtyFreeOfCharge(0);
					}
					
					// ------------------------------------------------------
					// FREE QTY FREQUENCY
					if (customer.getSplitInvoices() != 2 && sysFreeOfChargeInCplPerDate == false &&
						plpc.getQtyFreeOfCharge() > 0)
					{
						// Checked against the quantity just stored, so it only applies once the
						// PLPC has a free quantity above 0. The value must be 0 or 1.
						int freeQtyFrequency = plpcType.getFreeQtyFrequency() != null ? plpcType.getFreeQtyFrequency().intValue() : 0;
						
						if (freeQtyFrequency < 0 || freeQtyFrequency > 1){
							throw new ABSWebServiceException("ABS005", null, "FreeQtyFrequency " + freeQtyFrequency + " " + "not allowed.");
						}	
						if (plpcNeedsToBeCreated || plpcType.getFreeQtyFrequency() != null)
							plpc.setFreeQtyFrequency(freeQtyFrequency);
					}
					else if (plpcNeedsToBeCreated){
						plpc.setFreeQtyFrequency(0);
					}
					
					//----------------------------------------------------------------------------------------
					// EMBLEM TEMPLATE
					String emblemTemplateCode = plpcType.getEmblemTemplateCode();
					// Emblem templates apply only to merchandise type 2. The code is looked up
					// together with the customer, so a template of another customer gives PLC034.
					EmblemTemplate emblemTemplate = null;
					if (product.getTypeOfMerchandise() == 2 && emblemTemplateCode != null && !emblemTemplateCode.trim().equals(""))
					{
						emblemTemplate = new EmblemTemplate();
						emblemTemplate.setCustomer(customer);
						emblemTemplate.setCode(emblemTemplateCode);
						
						long emblemTemplateID = pdEmblemTemplate.getUnique(emblemTemplate);
						if (emblemTemplateID <= 0)
						{
							throw new ABSWebServiceException("PLC034", null, "EmblemTemplateCode " + emblemTemplateCode + " " + "is not defined for customer" + " " + customer.getNumber() + ".");
						}
						
						emblemTemplate.setID(emblemTemplateID);
					}
					
					if (plpcNeedsToBeCreated || plpcType.isSetEmblemTemplateCode())
					{
						plpc.setEmblemTemplate(emblemTemplate);
					}
					
					// Sales employee
					long salesEmployeeNumber = -1;
					if(plpcType.isSetSalesEmployeeNumber())
						salesEmployeeNumber = plpcType.getSalesEmployeeNumber();
					
					Employee salesEmployee = null;
					
					// The employee must belong to the plant of the customer's default business
					// unit and be active. Without KEEPSALESPERSON, a sent number stores no sales
					// person.
					if ( sysKeepSalesPerson && plpcType.isSetSalesEmployeeNumber()) 
					{
						salesEmployee = pdEmployee.getEmployeeForNumberAndPlantOfBU(salesEmployeeNumber, customer.getDefaultBU().getID(), true);
						if (salesEmployee == null)
							throw new ABSWebServiceException("PLC035", null, "SalesEmployeeNumber " + salesEmployeeNumber + " " + "does not exists for plant of BU ID" + " " + customer.getDefaultBU().getID() + " " + "or is not active.");
					}
					
					if (plpcNeedsToBeCreated || plpcType.isSetSalesEmployeeNumber())
						plpc.setSalesPerson(salesEmployee);
					
					// True only with the BUDGETCONTROL module and a request that explicitly sends
					// true. Every other case gives false.
					boolean budgetRelevant =
						plpcType.isSetBudgetRelevant() && plpcType.isBudgetRelevant();
					if (hasBudgetControl == false){
						budgetRelevant = false;
					}else{
						if (plpcType.isSetBudgetRelevant() == false){
							budgetRelevant = false;
						}
					}

					if (plpcNeedsToBeCreated || plpcType.isSetBudgetRelevant())
						plpc.setBudgetRelevant(budgetRelevant);
					
					// Wearer garment budget value
					if (hasWearerGarmentsBudget && customer.isWearerGarmentsBudget())
					{
						// Applies only with the WEARERGARMENTSBUDGET module and a customer that
						// uses wearer garment budgets. An omitted value counts as 0, and the range
						// is 0 to 9999.
						int wearerGarmentBudgetValue = plpcType.getWearerGarmentsBudgetValue() != null ? plpcType.getWearerGarmentsBudgetValue().intValue() : 0;
						
						if(wearerGarmentBudgetValue < 0 || wearerGarmentBudgetValue > 9999)
							throw new ABSWebServiceException("ABS005", null,"WearerGarmentBudgetValue " + wearerGarmentBudgetValue + " " + "not allowed");

						if (plpcNeedsToBeCreated || plpcType.getWearerGarmentsBudgetValue() != null)
							plpc.setWearerGarmentsBudgetValue(wearerGarmentBudgetValue);
					}
					
					// A new PLPC without EANNumber, or a request that sends the element without a
					// value, stores -999.
					if (plpcNeedsToBeCreated || plpcType.isSetEANNumber())
						plpc.setEANNumber(plpcType.getEANNumber() != null ? plpcType.getEANNumber().intValue() : -999);
					
					//SRC Method
					int srcMethod;

					// SRC methods are set only for merchandise type 1. Every other new PLPC gets
					// method 0, and an existing one keeps its value.
					if (product.getTypeOfMerchandise() == 1)
					{
						int defaultSrcMethod ;
						//If Product.AutoReplacement = 0, then the default SRCMethod is '0-Not Applicable'
						if(product.getAutoReplacement() == 0)
							defaultSrcMethod = 0;
						else
							defaultSrcMethod = sysReplacementMethod;
						
						// The default is 0 when the product's AutoReplacement is 0, otherwise the
						// plant's REPLACEMENTMETHOD. The range is 0 to 3, and a PLPC with auto
						// replacement difference is forced to method 0.
						srcMethod = plpcType.getSRCMethod() != null ? plpcType.getSRCMethod().intValue() : defaultSrcMethod; 
						
						if(srcMethod < 0 ||  srcMethod > 3)
							throw new ABSWebServiceException("ABS005", null, "SRCMethod " + srcMethod + " " + "not allowed");

						//Self replacement  Should be SRC Method: Not Applicable
						if(plpc.isAutoReplacementDifference())
							srcMethod = 0;

						//not allowed combination
						if(srcMethod == 1 && plpc.getSoilCountMethod()!=0)
							throw new ABSWebServiceException("ABS005", null,"Combination of SRCMethod " + srcMethod + " " + "and SoilCountMethod" + " " + plpc.getSoilCountMethod() + " " + "not allowed");

						// Method 1 cannot be combined with a soil count method other than 0. The
						// check runs after the forcing to 0, so a forced 0 always passes.
						if (plpcNeedsToBeCreated || plpcType.getSRCMethod() != null)
							plpc.setSrcMethod(srcMethod);
					}
					else if (plpcNeedsToBeCreated)
						plpc.setSrcMethod(0);
					//SRC % of soil count
					if(plpc.getSrcMethod() == 1)
					{
						// For SRC method 1, the percentage of soil count defaults to 0 and must be
						// 0 to 100.
						float srcPercSoilCount = plpcType.getSRCPercSoilCount() !=null ? plpcType.getSRCPercSoilCount().floatValue(): 0;
						
						if(srcPercSoilCount < 0 || srcPercSoilCount >100)
							throw new ABSWebServiceException("ABS005", null, "SRCPercSoilCount " + srcPercSoilCount + " " + "not allowed");
						
						if (plpcNeedsToBeCreated || plpcType.getSRCPercSoilCount() != null)
							plpc.setSrcPercentageSoilCount(srcPercSoilCount);
					}
					if(plpc.getSrcMethod() == 2)
					{
						//SRC % of inventory	
						float srcPercInventory = plpcType.getSRCPercInventory() !=null ? plpcType.getSRCPercInventory().floatValue(): new Float(product.getAutoReplacement()).floatValue();
						
						if(srcPercInventory<0 || srcPercInventory >100)
							throw new ABSWebServiceException("ABS005", null, "SRCPercInventory " + srcPercInventory + " " + "not allowed");
						
						if (plpcNeedsToBeCreated || plpcType.getSRCPercInventory() != null)
							plpc.setSrcPercentageInventory(srcPercInventory);
					}

					if (plpc.getSrcMethod() == 3)
					{
						int srcQuantity = plpcType.getSRCQuantity() !=null ? plpcType.getSRCQuantity().intValue() : 0;
						
						// For SRC method 3, the quantity must lie between 0 and the PLPC's
						// inventory in circulation. With 40 in circulation, 50 gives ABS005.
						if(srcQuantity < 0 || srcQuantity> plpc.getInventoryInCirc())
							throw new ABSWebServiceException("ABS005", null, "SRCQuantity " + srcQuantity + " " + "should be between 0"+ " " + "and" + " " + plpc.getInventoryInCirc());
						
						if (plpcNeedsToBeCreated || plpcType.getSRCQuantity() != null)
							plpc.setSrcQuantity(srcQuantity);
					}
					
					// Defaults to true but is forced to false when the PLPC's SRC method is 0.
					boolean deliverReplacementQty = plpcType.isSetDeliverReplacementQty() ? plpcType.isDeliverReplacementQty().booleanValue() : true;
					if(plpc.getSrcMethod() == 0) 
						deliverReplacementQty = false;
					if (plpcNeedsToBeCreated || plpcType.isSetDeliverReplacementQty())
						plpc.setDeliverReplaceQty(deliverReplacementQty);
					
					//frequency	
					if(plpc.getSrcMethod() == 2 || 
							plpc.getSrcMethod() == 3)
					{
						// Applies to SRC methods 2 and 3 only. The default is the plant's
						// SRCFREQUENCY, and the value must be 1 to 3.
						int srcFrequency = plpcType.getSRCFrequency() !=null? plpcType.getSRCFrequency().intValue(): sysSrcFrequency;
						
						if(srcFrequency < 1 || srcFrequency>3)
							throw new ABSWebServiceException("ABS005", null, "SRCFrequency " + srcFrequency + " " + "not allowed.");
						
						if (plpcNeedsToBeCreated || plpcType.getSRCFrequency() != null)
							plpc.setSrcFrequency(srcFrequency);
					}
					//SRC Charge Rent Type
					if(hasSrcRent && plpc.getSrcMethod() != 0)
					{
						// Needs the SRCRENT module and an SRC method other than 0. The value is 0
						// or 1, default 0, and every other new PLPC gets 0.
						int srcChargeRent = plpcType.getSRCChargeRent() !=null? plpcType.getSRCChargeRent().intValue(): 0;
						
						if(srcChargeRent < 0 || srcChargeRent>1)
							throw new ABSWebServiceException("ABS005", null, "SRCChargeRent " + srcChargeRent + " " + "not allowed.");
						
						if (plpcNeedsToBeCreated || plpcType.getSRCChargeRent() != null)
							plpc.setSrcChargeRent(srcChargeRent);
					}else if (plpcNeedsToBeCreated)
						plpc.setSrcChargeRent(0);
					
					//onsite inventory count
					boolean onSiteInventoryCount = plpcType.isSetOnSiteInventoryCount() ? plpcType.isOnSiteInventoryCount().booleanValue() : sysDefaultOnSiteInvCount;
					// Forced to false when the PLPC has soil count method 0, or is of merchandise
					// type other than 1 or 2.
					if(plpc.getSoilCountMethod() == 0 || (product.getTypeOfMerchandise() != 2 && product.getTypeOfMerchandise() != 1))
						onSiteInventoryCount = false;
					
					if (plpcNeedsToBeCreated || plpcType.isSetOnSiteInventoryCount())
					{
						plpc.setOnSiteInventoryCount(onSiteInventoryCount);
					}
					
					//Credit note residual value: setting value 1 charges only the NEW grade
					boolean defaultChargeResValueNewOnly = (sysChargeResValueForGrade == 1? true : false);
					// An explicit request value is still overruled to false when
					// CHARGERESVALUEFORGRADE is 0 or the customer charges residual value.
					boolean chargeResValueNewOnly = (plpcType.isSetChargeResValueNewOnly() ? plpcType.isChargeResValueNewOnly().booleanValue() : defaultChargeResValueNewOnly);
					if (sysChargeResValueForGrade == 0 || customer.isChargeResidualValue())
						chargeResValueNewOnly = false;
					if (plpcNeedsToBeCreated || plpcType.isSetChargeResValueNewOnly())
						plpc.setChargeResValueNewOnly(chargeResValueNewOnly);
					
					//====================================================
					// GAIN REASON / GAIN COMPETITOR
					//====================================================
					String gainReasonCode = plpcType.getGainReasonCode();
					GainLostReason gainLostReason = null;
					// A blank or missing code stores null when the element was sent. A resolved
					// reason must also be flagged as a gain reason, otherwise PLC038.
					if (gainReasonCode != null && !gainReasonCode.trim().equals("")){
						long gainReasonCodeID = -1;
						try {
							gainReasonCodeID = HelperService.getIDByCode("GAINLOSTREASON", "CODE", "GAINLOSTREASON_ID", gainReasonCode);
						} catch (ExhaustedResultSetException erse) {
							gainReasonCodeID = -1;
						}
						if (gainReasonCodeID <= 0)
							throw new ABSWebServiceException("PLC038", null, "GainReasonCode not found! Code " + gainReasonCode);
						gainLostReason = new GainLostReason(gainReasonCodeID);
						pdGainLossReason.loadInfo(gainLostReason);
						if (!gainLostReason.isGainReason())
							throw new ABSWebServiceException("PLC038", null, "GainReasonCode not found! Code " + gainReasonCode + " " + "GainReason" + " " + gainLostReason.isGainReason());
					}
					if (plpcNeedsToBeCreated || plpcType.isSetGainReasonCode())
						plpc.setGainReason(gainLostReason);
					
					String gainCompetitorCode = plpcType.getGainCompetitorCode();
					Competitor gainCompetitor = null;
					// The competitor code is only resolved to an ID, with PLC039 when it is
					// unknown.
					if (gainCompetitorCode != null && !gainCompetitorCode.trim().equals("")){
						long competitorID = -1;
						try {
							competitorID = HelperService.getIDByCode("COMPETITOR", "CODE", "COMPETITOR_ID", gainCompetitorCode);
						} catch (ExhaustedResultSetException erse) {
							competitorID = -1;
						}
						if (competitorID <= 0)
							throw new ABSWebServiceException("PLC039", null, "GainCompetitorCode not found! Code " + gainCompetitorCode);
						gainCompetitor = new Competitor(competitorID);
					}
					if (plpcNeedsToBeCreated || plpcType.isSetGainCompetitorCode())
						plpc.setGainedFrom(gainCompetitor);
					
					//====================================================
					// LOSS REASON / LOSS COMPETITOR (only with an end date)
					//====================================================
					if (ABSUtil.compareSQLDates(plpc.getDateInactive(), ABSUtil.getABSMaxDate()) != 0){
						// Loss reason and loss competitor are only processed when the PLPC has a
						// real end date. An open-ended PLPC silently ignores both elements.
						String lossReasonCode = plpcType.getLossReasonCode();
						GainLostReason lossReason = null;
						if (lossReasonCode != null && !lossReasonCode.trim().equalsIgnoreCase("")){
							long lossReasonCodeID = -1;
							try {
								lossReasonCodeID = HelperService.getIDByCode("GAINLOSTREASON", "CODE", "GAINLOSTREASON_ID", lossReasonCode);
							} catch (ExhaustedResultSetException erse) {
								lossReasonCodeID = -1;
							}
							if (lossReasonCodeID <= 0)
								throw new ABSWebServiceException("PLC040", null, "LossReasonCode not found! Code " + lossReasonCode);
							lossReason = new GainLostReason(lossReasonCodeID);
							pdGainLossReason.loadInfo(lossReason);
							// A loss reason must be flagged as a lost reason. A gain-only reason
							// is refused with PLC040, like an unknown code.
							if (!lossReason.isLostReason())
								throw new ABSWebServiceException("PLC040", null, "LossReasonCode not found! Code " + lossReasonCode + " " + "LossReason" + " " + lossReason.isLostReason());
						}
						if (plpcNeedsToBeCreated || plpcType.isSetLossReasonCode())
							plpc.setLostReason(lossReason);
						
						String lossCompetitorCode = plpcType.getLossCompetitorCode();
						Competitor lossCompetitor = null;
						if (lossCompetitorCode != null && !lossCompetitorCode.trim().equals("")){
							long competitorID = -1;
							try {
								competitorID = HelperService.getIDByCode("COMPETITOR", "CODE", "COMPETITOR_ID", lossCompetitorCode);
							} catch (ExhaustedResultSetException erse) {
								competitorID = -1;
							}
							if (competitorID <= 0)
								throw new ABSWebServiceException("PLC041", null, "LossCompetitorCode not found! Code " + lossCompetitorCode);
							lossCompetitor = new Competitor(competitorID);
						}
						if (plpcNeedsToBeCreated || plpcType.isSetLossCompetitorCode())
							plpc.setLostTo(lossCompetitor);
					}
					
					//====================================================
					// DEPOSIT STOCK
					//====================================================
					boolean depositStockAllowed = plpcType.isSetDepositStockAllowed() && plpcType.isDepositStockAllowed();
					// Allowed only with the DEPOSITSTOCK module, a customer that allows deposit
					// stock, a uniquely coded PLPC and merchandise type 2. If any of these fails,
					// a requested true becomes false.
					if (!hasDepositStock || !customer.isDepositStockAllowed() || !plpc.isCodeUniquely()
							|| product.getTypeOfMerchandise() != 2)
						depositStockAllowed = false;
					if (plpcNeedsToBeCreated || plpcType.isSetDepositStockAllowed()){
						// deposit stock cannot be switched off while unique items are still in deposit stock
						if (!plpcNeedsToBeCreated && plpcType.isSetDepositStockAllowed()
								&& plpc.isDepositStockAllowed() && !depositStockAllowed){
							// Items are counted by customer, product, size and finishing method,
							// not by PLPC ID. Any nonzero count blocks the switch-off with PLC042.
							long noOfUniqueItems = pdUniqueItem.countUniqueItemsInDepositStock(customer.getID(), product.getID(), size.getID(), finishingMethod.getID());
							if (noOfUniqueItems != 0)
								throw new ABSWebServiceException("PLC042");
						}
						plpc.setDepositStockAllowed(depositStockAllowed);
					}
					// The location is stored only while deposit stock is allowed, as already set
					// above.
					if (plpc.isDepositStockAllowed() && (plpcNeedsToBeCreated || plpcType.isSetDepositStockLocation()))
						plpc.setDepositStockLocation(plpcType.getDepositStockLocation());
					// With deposit stock and billing method 3, the charge percentage defaults to
					// 0.0 and must be 0 to 100.
					if (plpc.isDepositStockAllowed() && plpc.getBillingMethod() == 3){
						double depositStockChargePercentage = plpcType.getDepositStockChargePercentage() != null ? plpcType.getDepositStockChargePercentage().doubleValue() : 0.0;
						if (depositStockChargePercentage < 0.0 || depositStockChargePercentage > 100.0)
							throw new ABSWebServiceException("ABS005", null, "DepositStockChargePercentage " + depositStockChargePercentage + " " + "not allowed.");
						if (plpcNeedsToBeCreated || plpcType.isSetDepositStockChargePercentage())
							plpc.setDepositStockChargePercentage(depositStockChargePercentage);
					}
					
					if (plpcNeedsToBeCreated || plpcType.isSetRemark())
						plpc.setRemark(plpcType.getRemark());
					
					//====================================================
					// SEASONAL RENTAL
					//====================================================
					int seasonalRental = plpcType.getSeasonalRent() != null ? plpcType.getSeasonalRent().intValue() : 0;
					// In add mode, including every CREATEORUPDATE entry, the request value is
					// replaced: 1 with a season type and merchandise type 1 or 2, 0 otherwise. For
					// example, CREATEORUPDATE with season type and SeasonalRent 2 stores 1.
					if (addMode){
						if (plpc.getSeasonType() != null && (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1))
							seasonalRental = 1;
						else
							seasonalRental = 0;
					}
					else if (updateMode){
						// In update mode the request value counts for type 2 only. A season type
						// forces 1 for type 1 and turns an omitted or 0 value into 1 for type 2,
						// so 2 is kept.
						if (plpc.getSeasonType() == null || (product.getTypeOfMerchandise() != 2 && product.getTypeOfMerchandise() != 1))
							seasonalRental = 0;
						if (plpc.getSeasonType() != null && (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1)){
							if (product.getTypeOfMerchandise() == 1)
								seasonalRental = 1;
							else if (product.getTypeOfMerchandise() == 2 && seasonalRental == 0)
								seasonalRental = 1;
						}
					}
					// The checks below run on the value after the mode rules. Unlike most fields,
					// seasonal rent is stored on every add or update, whether the request sent it
					// or not.
					if (seasonalRental > 2 || seasonalRental < 0)
						throw new ABSWebServiceException("ABS005", null, "SeasonalRental " + seasonalRental + " " + "not allowed");
					if (plpc.getSeasonType() != null && product.getTypeOfMerchandise() == 1 && seasonalRental != 1)
						throw new ABSWebServiceException("PLC046");
					if (plpc.getSeasonType() != null && product.getTypeOfMerchandise() == 2 && seasonalRental != 1 && seasonalRental != 2)
						throw new ABSWebServiceException("PLC047");
					if (plpc.getSeasonType() == null)
						seasonalRental = 0;
					plpc.setSeasonalRent(seasonalRental);
					
					//====================================================
					// MAT ORDERING INFO (linen with a specific size)
					//====================================================
					boolean isMatApplicable = product.getTypeOfMerchandise() == 1 && !size.getCode().equals("*");
					// Mat ordering info applies only to merchandise type 1 with a specific size.
					// It is processed only when the request sends MatOrderingInfoType.
					boolean isMatProvided = isMatApplicable && plpcType.getMatOrderingInfoType() != null;
					MatOrderingInfo matOrderingInfo = null;
					ArrayList matColors = null;
					boolean matOrderingInfoNeedsToBeCreated = false;
					if (isMatProvided){
						matOrderingInfoNeedsToBeCreated = true;
						matOrderingInfo = null;
						// For an existing PLPC the stored ordering info is reused. A failing
						// lookup counts as absent and a new record is built. A new PLPC always
						// builds one, keyed by the ID -1 until storage.
						if (!plpcNeedsToBeCreated){
							try {
								matOrderingInfo = pdMatOrderingInfo.getMatOrderingInfo(plpc.getID(), false);
							} catch (Exception ex) {
								matOrderingInfo = null;
							}
							matOrderingInfoNeedsToBeCreated = matOrderingInfo == null;
						}
						if (matOrderingInfoNeedsToBeCreated)
							matOrderingInfo = new MatOrderingInfo(plpc.getID());
						matOrderingInfo.setProductListPerCustomer(plpc);
						
						// Always sent at this point, because isMatProvided requires it. It must be
						// 1 to 3.
						int matOrderingInfoType = plpcType.getMatOrderingInfoType() != null ? plpcType.getMatOrderingInfoType().intValue() : 0;
						if (matOrderingInfoType < 1 || matOrderingInfoType > 3)
							throw new ABSWebServiceException("ABS005", null, "MatOrderingInfoType " + matOrderingInfoType + " " + "not allowed.");
						matOrderingInfo.setMatOrderingInfoType(matOrderingInfoType);
						
						int matCustomizationReason = plpcType.getMatCustomizationReason() != null ? plpcType.getMatCustomizationReason().intValue() : 1;
						if (matCustomizationReason < 1 || matOrderingInfoType > 3)
							throw new ABSWebServiceException("ABS005", null, "MatCustomizationReason " + matCustomizationReason + " " + "not allowed.");
						if (matOrderingInfoNeedsToBeCreated || plpcType.getMatCustomizationReason() != null)
							matOrderingInfo.setCustomizationReason(matCustomizationReason);
						
						String matGradeCode = plpcType.getMatGradeCode();
						QualityGrade matQualityGrade = null;
						// A sent code must resolve (PLC036). Otherwise the cached default grade is
						// used, and a missing default fails even for updates that would not store
						// it.
						if (plpcType.isSetMatGradeCode() && matGradeCode != null && !matGradeCode.equalsIgnoreCase("")){
							long matGradeID = -1;
							try {
								matGradeID = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", matGradeCode);
							} catch (ExhaustedResultSetException erse) {
								matGradeID = -1;
							}
							if (matGradeID <= 0)
								throw new ABSWebServiceException("PLC036", null, "QualityGrade (MatGradeCode) not found! Code " + matGradeCode);
							matQualityGrade = new QualityGrade(matGradeID);
						}
						else{
							matQualityGrade = getDefaultMatQualityGrade();
							if (matQualityGrade == null)
								throw new ABSWebServiceException("ABS005", null, "Default New QualityGrade not found!");
						}
						if (matOrderingInfoNeedsToBeCreated || plpcType.isSetMatGradeCode())
							matOrderingInfo.setQualityGrade(matQualityGrade);
						
						long matSupplierNumber = plpcType.getMatSupplierNumber() != null ? plpcType.getMatSupplierNumber().longValue() : 0;
						Supplier matSupplier = null;
						// A positive supplier number is resolved on the SUPPLIERNUMBER column, and
						// any lookup error counts as not found (PRD050). Otherwise the product's
						// supplier is used.
						if (matSupplierNumber > 0){
							long supplierID = -1;
							try {
								supplierID = HelperService.getIDByCode("SUPPLIER", "SUPPLIERNUMBER", "SUPPLIER_ID", Long.valueOf(matSupplierNumber));
							} catch (Exception ex) {
								supplierID = -1;
							}
							if (supplierID <= 0)
								throw new ABSWebServiceException("PRD050", null, "MatSupplierNumber " + matSupplierNumber + " " + "not found!");
							matSupplier = new Supplier(supplierID);
						}
						else{
							matSupplier = product.getSupplier();
						}
						if (matOrderingInfoNeedsToBeCreated || plpcType.isSetMatSupplierNumber())
							matOrderingInfo.setSupplier(matSupplier);
						
						int matBacking = plpcType.getMatBacking() != null ? plpcType.getMatBacking().intValue() : 1;
						if (matBacking < 1 || matBacking > 3)
							throw new ABSWebServiceException("ABS005", null, "MatBacking " + matBacking + " " + "not allowed.");
						if (matOrderingInfoNeedsToBeCreated || plpcType.getMatBacking() != null)
							matOrderingInfo.setBacking(matBacking);
						
						int matBorderWidth = plpcType.getMatBorderWidth() != null ? plpcType.getMatBorderWidth().intValue() : 1;
						// Border width only accepts 1, which is also its default.
						if (matBorderWidth < 1 || matBorderWidth > 1)
							throw new ABSWebServiceException("ABS005", null, "MatBorderWidth " + matBorderWidth + " " + "not allowed.");
						if (matOrderingInfoNeedsToBeCreated || plpcType.getMatBorderWidth() != null)
							matOrderingInfo.setBorderWidth(matBorderWidth);
						
						String matBorderMaterial = plpcType.getMatBorderMaterial();
						if (matOrderingInfoNeedsToBeCreated || plpcType.isSetMatBorderMaterial())
							matOrderingInfo.setBorderMaterial(matBorderMaterial);
						
						int matThickness = plpcType.getMatThickness() != null ? plpcType.getMatThickness().intValue() : 1;
						if (matThickness < 1 || matThickness > 4)
							throw new ABSWebServiceException("ABS005", null, "MatThickness " + matThickness + " " + "not allowed.");
						if (matOrderingInfoNeedsToBeCreated || plpcType.getMatThickness() != null)
							matOrderingInfo.setThickness(matThickness);
						
						// Actual width and length are not range-checked. An omitted value counts
						// as 0.0 and is stored for new ordering info.
						double matActualWidth = plpcType.getMatActualWidth() != null ? plpcType.getMatActualWidth().doubleValue() : 0.0;
						if (matOrderingInfoNeedsToBeCreated || plpcType.getMatActualWidth() != null)
							matOrderingInfo.setActualWidth(matActualWidth);
						
						double matActualLength = plpcType.getMatActualLength() != null ? plpcType.getMatActualLength().doubleValue() : 0.0;
						if (matOrderingInfoNeedsToBeCreated || plpcType.getMatActualLength() != null)
							matOrderingInfo.setActualLength(matActualLength);
						
						int matShape = plpcType.getMatShape() != null ? plpcType.getMatShape().intValue() : 1;
						if (matShape < 1 || matShape > 4)
							throw new ABSWebServiceException("ABS005", null, "MatShape " + matShape + " " + "not allowed.");
						if (matOrderingInfoNeedsToBeCreated || plpcType.getMatShape() != null)
							matOrderingInfo.setShape(matShape);
						
						if (matOrderingInfoNeedsToBeCreated || plpcType.isSetMatLogoFilePathOriginal())
							matOrderingInfo.setLogoFilePathOriginal(plpcType.getMatLogoFilePathOriginal());
						if (matOrderingInfoNeedsToBeCreated || plpcType.isSetMatLogoFilePathProduction())
							matOrderingInfo.setLogoFilePathProduction(plpcType.getMatLogoFilePathProduction());
						
						int matDirection = plpcType.getMatDirection() != null ? plpcType.getMatDirection().intValue() : 1;
						if (matDirection < 1 || matDirection > 2)
							throw new ABSWebServiceException("ABS005", null, "MatDirection " + matDirection + " " + "not allowed.");
						if (matOrderingInfoNeedsToBeCreated || plpcType.getMatDirection() != null)
							matOrderingInfo.setDirection(matDirection);
						
						if (matOrderingInfoNeedsToBeCreated || plpcType.isSetMatColorPaletteLogo())
							matOrderingInfo.setColorPaletteLogo(plpcType.getMatColorPaletteLogo());
						if (matOrderingInfoNeedsToBeCreated || plpcType.isSetMatColorPaletteBackground())
							matOrderingInfo.setColorPaletteBackground(plpcType.getMatColorPaletteBackground());
						
						// Colors are built only when the request lists any. If it lists none,
						// matColors stays null for both the create and the update paths.
						if (plpcType.getMatColorType() != null && plpcType.getMatColorType().size() > 0){
							Iterator matColorTypeIt = plpcType.getMatColorType().iterator();
							MatColor matColor = null;
							MatColorType matColorType = null;
							matColors = new ArrayList();
							// color type / sequence number combinations already used in this request
							HashMap combinationsOfSeqNrAndColorType = new HashMap();
							while (matColorTypeIt.hasNext()){
								matColorType = (MatColorType) matColorTypeIt.next();
								int sequenceNumber = matColorType.getSequenceNumber() != null ? matColorType.getSequenceNumber().intValue() : 0;
								if (sequenceNumber < 0 || sequenceNumber > 9999)
									throw new ABSWebServiceException("ABS005", null, "MatColorType.SequenceNumber " + sequenceNumber + " " + "not allowed.");
								int colorType = matColorType.getMatColor() != null ? matColorType.getMatColor().intValue() : 0;
								if (colorType < 1 || colorType > 2)
									throw new ABSWebServiceException("ABS005", null, "MatColorType.MatColorType " + colorType + " " + "not allowed.");
								// The key joins color type and sequence number, for example
								// "2;10". A repeat within the same request gives PLC037.
								String key = colorType + ";" + sequenceNumber;
								if (combinationsOfSeqNrAndColorType.containsKey(key))
									throw new ABSWebServiceException("PLC037", null, "Combination of MatColorType.MatColorType " + colorType + " " + "and MatColorType.SequenceNumber" + " " + sequenceNumber + " " + "must be unique for given ProductListPerCustomer.");
								combinationsOfSeqNrAndColorType.put(key, "-");
								
								boolean matColorNeedsToBeCreated = false;
								// For new ordering info every color is inserted. For existing
								// ordering info the color is matched by type and sequence number,
								// then marked 'U' if found and 'I' if not.
								if (matOrderingInfoNeedsToBeCreated){
									matColorNeedsToBeCreated = true;
								}
								else{
									matColor = pdMatColor.getUnique(matOrderingInfo.getID(), colorType, sequenceNumber);
									matColorNeedsToBeCreated = matColor == null;
								}
								if (matColorNeedsToBeCreated){
									matColor = new MatColor();
									matColor.setProductListPerCustomer(plpc);
									matColor.setSequenceNumber(sequenceNumber);
									matColor.setMatColorType(colorType);
									matColor.setDbFlag('I');
								}
								else{
									matColor.setDbFlag('U');
								}
								
								String colorCode = matColorType.getColorCode();
								Color color = null;
								// A color code must resolve, and any lookup error counts as not
								// found (PRD069). A blank code stores null only for new colors or
								// when ColorCode was sent.
								if (colorCode != null && !colorCode.trim().equals("")){
									long colorID = -1;
									try {
										colorID = HelperService.getIDByCode("COLOR", "CODE", "COLOR_ID", colorCode);
									} catch (Exception ex) {
										colorID = -1;
									}
									if (colorID <= 0)
										throw new ABSWebServiceException("PRD069", null, "MatColorType.ColorCode " + colorCode + " " + "does not exists.");
									color = new Color(colorID);
								}
								if (matColorNeedsToBeCreated || matColorType.isSetColorCode())
									matColor.setColor(color);
								matColors.add(matColor);
							}
						}
					}
					
					//====================================================
					// RENT PRICES
					//====================================================
					if (plpcType.getRentPriceType() != null && plpcType.getRentPriceType().size() > 0
							&& sysGarmentRentSpecification != 3 && sysGarmentRentSpecification != 5
							&& (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 3)){
						// Rent prices are skipped when GARMENTRENTSPECIFICATION is 3 or 5, and for
						// billing method 3 with price usage 3. The list built here replaces the
						// PLPC's rent prices.
						Iterator rentPriceListIt = plpcType.getRentPriceType().iterator();
						CustomerRentPrice custRentPrice = null;
						ArrayList rentPricesList = new ArrayList();
						// Set once before the loop, so an entry without StartDate inherits the
						// previous entry's start date. The first entry falls back to today.
						Date startDate = currentDate;
						while (rentPriceListIt.hasNext()){
							RentPriceType rentPriceType = (RentPriceType) rentPriceListIt.next();
							if (rentPriceType.getStartDate() != null)
								startDate = getDateFromDateTimeStamp(rentPriceType.getStartDate());
							// Finds the current price for this type of rent and changes per week
							// at the start date. An omitted ChangesPerWeek is looked up as 0.
							custRentPrice = (CustomerRentPrice) pdPrices.findChangesPerWeekPrice(rentPriceType.getTypeOfRent().intValue(),
									rentPriceType.getChangesPerWeek() != null ? rentPriceType.getChangesPerWeek().intValue() : 0,
									plpc.getCustomer().getID(), plpc.getProduct().getID(),
									plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), startDate);
							// Every start date must lie within the PLPC's date active and date
							// inactive, both ends included, otherwise PLC045.
							boolean fitLifeSpan = ABSUtil.compareSQLDates(startDate, plpc.getDateActive()) >= 0
									&& ABSUtil.compareSQLDates(startDate, plpc.getDateInactive()) <= 0;
							if (!fitLifeSpan)
								throw new ABSWebServiceException("PLC045", null, "There are Rent/Wash prices defined outside the lifespan of the customer product, starting at " + plpc.getDateActive() + " " + "and ending at" + " " + plpc.getDateInactive());
							// A found price is updated only when its start date matches exactly. A
							// different start date makes a new price row that starts on that date.
							if (custRentPrice != null && ABSUtil.compareSQLDates(startDate, custRentPrice.getStartDate()) == 0){
								custRentPrice.setPrice(rentPriceType.getRentPrice());
								custRentPrice.setDbFlag('U');
								if ((custRentPrice.getTypeOfRent() == 2 || custRentPrice.getTypeOfRent() == 4)
										&& rentPriceType.getChangesPerWeek() != null)
									custRentPrice.setChangesPerWeek(rentPriceType.getChangesPerWeek().intValue());
							}
							else{
								custRentPrice = new CustomerRentPrice();
								// A new price takes the priority of the customer's specific price
								// list for rent at the start date. With no such list the priority
								// is 0 or less and the entry fails with PLC021.
								int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 2, startDate);
								if (priority <= 0)
									throw new ABSWebServiceException("PLC021", null, "");
								custRentPrice.setPrice(rentPriceType.getRentPrice());
								custRentPrice.setPriority(priority);
								custRentPrice.setProductListPerCustomer(plpc);
								custRentPrice.setStartDate(startDate);
								custRentPrice.setTypeOfRent(rentPriceType.getTypeOfRent().intValue());
								// Rent types 2 and 4 require ChangesPerWeek on new prices. Type 8
								// takes its invoice frequency number from the request or from the
								// customer's invoice frequency.
								if ((custRentPrice.getTypeOfRent() == 2 || custRentPrice.getTypeOfRent() == 4)
										&& rentPriceType.getChangesPerWeek() == null)
									throw new ABSWebServiceException("ABS007", null, " ChangesPerWeek");
								if (custRentPrice.getTypeOfRent() == 8){
									if (rentPriceType.getInvoiceFrequencyNumber() != null)
										custRentPrice.setInvoiceFrequencyNumber(rentPriceType.getInvoiceFrequencyNumber().intValue());
									else
										custRentPrice.setInvoiceFrequencyNumber(plpc.getCustomer().getInvoiceFrequency().getInvoiceFrequencyNumber());
								}
								custRentPrice.setChangesPerWeek(rentPriceType.getChangesPerWeek() != null ? rentPriceType.getChangesPerWeek().intValue() : 0);
								custRentPrice.setGeneralPriceList(null);
								custRentPrice.setDbFlag('I');
							}
							rentPricesList.add(custRentPrice);
						}
						plpc.setAllPrices(2, rentPricesList);
					}
					
					//====================================================
					// WASH PRICES
					//====================================================
					if (plpcType.getWashPriceType() != null && plpcType.getWashPriceType().size() > 0
							&& (plpc.getBillingMethod() != 1 || plpc.getBillingMethod() == 1
							&& plpc.isChangesPerWeek() && plpc.getChargeWashesOnlyForCOG() == 3
							&& sysChargeWashCogChgWeek && sysChangesWeekRelatedToMax == 2
							|| plpc.getBillingMethod() == 2 && hasUnderuse
							|| plpc.getBillingMethod() != 2 || plpc.getBillingMethod() != 3
							|| plpc.getPriceUsage() != 2 || plpc.getBillingMethod() != 4
							|| plpc.getChargeWashesOnlyForCOG() != 4)){
						// Wash prices follow the rent price pattern: the start date carries over
						// between entries, the lifespan check gives PLC045, prices are updated on
						// a matching start date, and a missing price list gives PLC022.
						Iterator washPriceListIt = plpcType.getWashPriceType().iterator();
						CustomerWashPrice custPrice = null;
						ArrayList washPricesList = new ArrayList();
						Date startDate = currentDate;
						while (washPriceListIt.hasNext()){
							WashPriceType priceType = (WashPriceType) washPriceListIt.next();
							// Each TypeOfWash must fit the PLPC. Billing method 3 with price usage
							// 1 needs type 4, ChargeWashesOnlyForCOG 0 or 2 needs type 1, and
							// ChargeWashesOnlyForCOG 3 needs type 2.
							if (plpc.getBillingMethod() == 3 && plpc.getPriceUsage() == 1
									&& priceType.getTypeOfWash().intValue() != 4)
								throw new ABSWebServiceException("ABS005", null, " Wash type should be 4 ");
							if ((plpc.getChargeWashesOnlyForCOG() == 0 || plpc.getChargeWashesOnlyForCOG() == 2)
									&& priceType.getTypeOfWash().intValue() != 1)
								throw new ABSWebServiceException("ABS005", null, " Wash type should be 1 ");
							if (plpc.getChargeWashesOnlyForCOG() == 3 && priceType.getTypeOfWash().intValue() != 2)
								throw new ABSWebServiceException("ABS005", null, " Wash type should be 2 ");
							if (priceType.getStartDate() != null)
								startDate = getDateFromDateTimeStamp(priceType.getStartDate());
							boolean fitLifeSpan = ABSUtil.compareSQLDates(startDate, plpc.getDateActive()) >= 0
									&& ABSUtil.compareSQLDates(startDate, plpc.getDateInactive()) <= 0;
							if (!fitLifeSpan)
								throw new ABSWebServiceException("PLC045", null, "There are Rent/Wash prices defined outside the lifespan of the customer product, starting at " + plpc.getDateActive() + " " + "and ending at" + " " + plpc.getDateInactive());
							// Looks up the current wash price of this PLPC at the start date, to
							// decide between updating it and adding a new one.
							custPrice = (CustomerWashPrice) pdPrices.findCustomerPrice(1, plpc, startDate, false, true);
							if (custPrice != null && ABSUtil.compareSQLDates(startDate, custPrice.getStartDate()) == 0){
								custPrice.setDbFlag('U');
								custPrice.setPrice(priceType.getWashPrice());
							}
							else{
								custPrice = new CustomerWashPrice();
								int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 1, startDate);
								if (priority <= 0)
									throw new ABSWebServiceException("PLC022", null, "");
								custPrice.setPrice(priceType.getWashPrice());
								custPrice.setPriority(priority);
								custPrice.setProductListPerCustomer(plpc);
								custPrice.setStartDate(startDate);
								custPrice.setPriceType(priceType.getTypeOfWash().intValue());
								custPrice.setGeneralPriceList(null);
								custPrice.setDbFlag('I');
							}
							washPricesList.add(custPrice);
						}
						plpc.setAllPrices(1, washPricesList);
					}
					
					//====================================================
					// REPLACEMENT PRICES
					//====================================================
					if (plpcType.getReplacementPriceType() != null && plpcType.getReplacementPriceType().size() > 0){
						// Replacement prices have no lifespan check and no settings gate. New rows
						// are keyed by product, size and customer ID rather than by PLPC, and a
						// missing price list gives PLC023.
						Iterator priceListIt = plpcType.getReplacementPriceType().iterator();
						CustomerReplacementPrice custPrice = null;
						ArrayList replacementPricesList = new ArrayList();
						Date startDate = currentDate;
						while (priceListIt.hasNext()){
							ReplacementPriceType priceType = (ReplacementPriceType) priceListIt.next();
							if (priceType.getStartDate() != null)
								startDate = getDateFromDateTimeStamp(priceType.getStartDate());
							// Only an existing price with exactly this start date is updated. Any
							// other result creates a new price starting on that date.
							custPrice = (CustomerReplacementPrice) pdPrices.findCustomerPrice(3, plpc, startDate, false, true);
							if (custPrice != null && ABSUtil.compareSQLDates(startDate, custPrice.getStartDate()) == 0){
								custPrice.setDbFlag('U');
								custPrice.setPrice(priceType.getReplacementPrice());
							}
							else{
								custPrice = new CustomerReplacementPrice();
								int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 3, startDate);
								if (priority <= 0)
									throw new ABSWebServiceException("PLC023", null, "");
								custPrice.setPrice(priceType.getReplacementPrice());
								custPrice.setPriority(priority);
								custPrice.setProduct(plpc.getProduct());
								custPrice.setSizeDefinition(plpc.getSizeDefinition());
								custPrice.setStartDate(startDate);
								custPrice.setGeneralPriceList(null);
								custPrice.setCustomerID(plpc.getCustomer().getID());
								custPrice.setDbFlag('I');
							}
							replacementPricesList.add(custPrice);
						}
						plpc.setAllPrices(3, replacementPricesList);
					}
					
					//====================================================
					// SALES PRICES
					//====================================================
					if (plpcType.getSalesPriceType() != null && plpcType.getSalesPriceType().size() > 0){
						// Sales prices follow the replacement price pattern, with fee kind 4 and
						// PLC024 when the customer has no sales price list.
						Iterator priceListIt = plpcType.getSalesPriceType().iterator();
						CustomerSalesPrice custPrice = null;
						ArrayList salesPricesList = new ArrayList();
						Date startDate = currentDate;
						while (priceListIt.hasNext()){
							SalesPriceType priceType = (SalesPriceType) priceListIt.next();
							if (priceType.getStartDate() != null)
								startDate = getDateFromDateTimeStamp(priceType.getStartDate());
							custPrice = (CustomerSalesPrice) pdPrices.findCustomerPrice(4, plpc, startDate, false, true);
							if (custPrice != null && ABSUtil.compareSQLDates(startDate, custPrice.getStartDate()) == 0){
								custPrice.setDbFlag('U');
								custPrice.setPrice(priceType.getSalesPrice());
							}
							else{
								custPrice = new CustomerSalesPrice();
								int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 4, startDate);
								if (priority <= 0)
									throw new ABSWebServiceException("PLC024", null, "");
								custPrice.setPrice(priceType.getSalesPrice());
								custPrice.setPriority(priority);
								custPrice.setProduct(plpc.getProduct());
								custPrice.setSizeDefinition(plpc.getSizeDefinition());
								custPrice.setGeneralPriceList(null);
								custPrice.setStartDate(startDate);
								custPrice.setCustomerID(plpc.getCustomer().getID());
								custPrice.setDbFlag('I');
							}
							salesPricesList.add(custPrice);
						}
						plpc.setAllPrices(4, salesPricesList);
					}
					
					//====================================================
					// RENT DISCOUNTS
					//====================================================
					if (plpcType.getRentDiscountType() != null && plpcType.getRentDiscountType().size() > 0
							&& sysGarmentRentSpecification != 3 && sysGarmentRentSpecification != 5
							&& (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 3)
							&& plpc.getBillingMethod() != 5){
						// Rent discounts share the rent price gates and are also skipped for
						// billing method 5. Each discount must be 0 to 100, and new ones use the
						// customer's DISCOUNT price list priority.
						Iterator priceListIt = plpcType.getRentDiscountType().iterator();
						CustomerRentDiscount custPrice = null;
						ArrayList rentDiscountsList = new ArrayList();
						Date startDate = currentDate;
						while (priceListIt.hasNext()){
							RentDiscountType priceType = (RentDiscountType) priceListIt.next();
							if (priceType.getRentDiscount() > 100.0 || priceType.getRentDiscount() < 0.0)
								throw new ABSWebServiceException("ABS005", "", "Discount Rent invalid");
							if (priceType.getStartDate() != null)
								startDate = getDateFromDateTimeStamp(priceType.getStartDate());
							// Like the prices, the start date carries over between entries. Only
							// an existing discount with exactly the same start date is updated.
							custPrice = (CustomerRentDiscount) (Object) pdPrices.findCustomerDiscount(2, plpc, startDate);
							if (custPrice != null && ABSUtil.compareSQLDates(startDate, custPrice.getStartDate()) == 0){
								custPrice.setDbFlag('U');
								custPrice.setDiscount(priceType.getRentDiscount());
							}
							else{
								custPrice = new CustomerRentDiscount();
								int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 2, startDate, "DISCOUNT");
								if (priority <= 0)
									throw new ABSWebServiceException("PLC025", null, "");
								custPrice.setDiscount(priceType.getRentDiscount());
								custPrice.setPriority(priority);
								custPrice.setProductListPerCustomer(plpc);
								custPrice.setGeneralDiscountList(null);
								// A new discount takes its type of rent from the PLPC, which
								// depends on the UNDERUSE module flag.
								custPrice.setTypeOfRent((byte) plpc.getRentType(hasUnderuse));
								custPrice.setStartDate(startDate);
								custPrice.setDbFlag('I');
							}
							rentDiscountsList.add(custPrice);
						}
						plpc.setAllDiscounts(2, rentDiscountsList);
					}
					
					//====================================================
					// WASH DISCOUNTS
					//====================================================
					if (plpcType.getWashDiscountType() != null && plpcType.getWashDiscountType().size() > 0
							&& (plpc.getBillingMethod() != 1 || plpc.getBillingMethod() == 1
							&& plpc.isChangesPerWeek() && plpc.getChargeWashesOnlyForCOG() == 3
							&& sysChargeWashCogChgWeek && sysChangesWeekRelatedToMax == 2
							|| plpc.getBillingMethod() == 2 && hasUnderuse
							|| plpc.getBillingMethod() != 2 || plpc.getBillingMethod() != 3
							|| plpc.getPriceUsage() != 2 || plpc.getBillingMethod() != 4
							|| plpc.getChargeWashesOnlyForCOG() != 4)){
						// Wash discounts are processed like rent discounts, with fee kind 1. Each
						// must lie in 0 to 100, and a missing DISCOUNT price list also gives
						// PLC025.
						Iterator priceListIt = plpcType.getWashDiscountType().iterator();
						CustomerWashDiscount custPrice = null;
						ArrayList washDiscountsList = new ArrayList();
						Date startDate = currentDate;
						while (priceListIt.hasNext()){
							WashDiscountType priceType = (WashDiscountType) priceListIt.next();
							// Range 0 to 100, both ends allowed; a value of 100.5 is refused.
							if (priceType.getWashDiscount() > 100.0 || priceType.getWashDiscount() < 0.0)
								throw new ABSWebServiceException("ABS005", "", "Discount Rent invalid");
							if (priceType.getStartDate() != null)
								startDate = getDateFromDateTimeStamp(priceType.getStartDate());
							custPrice = (CustomerWashDiscount) (Object) pdPrices.findCustomerDiscount(1, plpc, startDate);
							if (custPrice != null && ABSUtil.compareSQLDates(startDate, custPrice.getStartDate()) == 0){
								custPrice.setDbFlag('U');
								custPrice.setDiscount(priceType.getWashDiscount());
							}
							else{
								custPrice = new CustomerWashDiscount();
								int priority = pdPrices.getSpecificPriceListPriority(plpc.getCustomer().getID(), 1, startDate, "DISCOUNT");
								if (priority <= 0)
									throw new ABSWebServiceException("PLC025", null, "");
								custPrice.setDiscount(priceType.getWashDiscount());
								custPrice.setPriority(priority);
								custPrice.setProductListPerCustomer(plpc);
								custPrice.setGeneralDiscountList(null);
								custPrice.setStartDate(startDate);
								custPrice.setDbFlag('I');
							}
							washDiscountsList.add(custPrice);
						}
						plpc.setAllDiscounts(1, washDiscountsList);
					}
					
					//UPDATE PRODUCTLISTPERCUSTOMER
					
					if (plpcNeedsToBeCreated)
					{
						// The new PLPC is stored together with its mat ordering info, and the
						// returned ID replaces -1. The colors are stored afterwards because they
						// need that ID.
						plpc.setID(  contractService.addProductListPerCustomerAndSDL( plpc, null, matOrderingInfo, grgID, false, false));
						if (matColors != null)
							pdMatColor.storeAll(plpc.getID(), matColors);
					}else
					{
						
						// The existing PLPC's standard delivery lines are scanned until the first
						// one that ends after the new end date. For example, shortening the PLPC
						// to end before a line's end date sets the flag, so the update also
						// adjusts the lines' end dates.
						boolean updateUnderlyingSDLEndDate = false;
						DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
						
						sdlLoadDTO.setId(plpc.getID());
						sdlLoadDTO.setLine(true);
						sdlLoadDTO.setLoadAditional(true); 
						ArrayList sdLines = pdStandardDeliveryLine.loadAll(sdlLoadDTO);
						Iterator sdlIt = sdLines.iterator();
						StandardDeliveryLine sdl = null;
						while(sdlIt.hasNext() && ! updateUnderlyingSDLEndDate)
						{
							sdl = (StandardDeliveryLine)sdlIt.next();
							if (ABSUtil.compareSQLDates(sdl.getDateInactive(), plpc.getDateInactive()) > 0)
								updateUnderlyingSDLEndDate = true;
						}
						
						// Set only with the MATSTORAGE module, the auto flag of the current plant,
						// a product storing an active stock location, and an end date that changed
						// to a date other than the ABS maximum.
						boolean quitMat = false;
						
						// session here is the method parameter, not the field used by initialize.
						// A null session, business unit or plant falls back to plant ID -1.
						if (hasMatStorage && AppServer.getInstance().getAutoFlag(13, (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null ? session.getCurrentBusinessUnit().getPlant().getID() : -1L)) != null &&
								product.isStoreActiveStockLocation() &&
								ABSUtil.compareSQLDates(prevPlpcEndDate, plpc.getDateInactive()) != 0 &&
								ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(), plpc.getDateInactive()) != 0){
							// check flag	                                 
							long noOfMatItems = pdUniqueItem.countUniqueItemFlagForQuitMat(customer.getID(), plpc.getDateInactive(), product.getID(), size.getID(), finishingMethod.getID());
							// Any unique item flagged for quitting mats at the new end date
							// switches quitMat on for the update call.
							if (noOfMatItems > 0){
								quitMat = true;
							}
						}
						
						// Reactivation needs the old end date in the past, the new end date in the
						// future, and the new date after the old one. For example, an end date a
						// month ago moved to next year resets the returned quantity to 0.
						if(ABSUtil.compareSQLDates(prevPlpcEndDate, plpc.getDateInactive()) < 0 &&
								ABSUtil.compareSQLDates(prevPlpcEndDate, currentDate) < 0 &&
								ABSUtil.compareSQLDates(currentDate, plpc.getDateInactive()) < 0){
							// reactivate the plpc, end date is changed from past to future.
							plpc.setQuantityReturned(0);
							plpc.setReactivate(true);
						}
						// The PLPC is updated first, then each price and discount list is saved
						// per fee kind. Fee kind 9 is not touched by the request and is saved from
						// whatever the PLPC object holds.
						contractService.updateProductListPerCustomer(plpc, updateUnderlyingSDLEndDate, quitMat,false);
						
						// fee kinds: 2 = rent, 1 = wash, 3 = replacement, 4 = sales, 9 = ERP
						pdPrices.saveAllCustomerPrices(2, plpc, plpc.getAllPrices(2));
						pdPrices.saveAllCustomerDiscounts(2, plpc, plpc.getAllDiscounts(2));
						pdPrices.saveAllCustomerPrices(1, plpc, plpc.getAllPrices(1));
						pdPrices.saveAllCustomerDiscounts(1, plpc, plpc.getAllDiscounts(1));
						pdPrices.saveAllCustomerPrices(3, plpc, plpc.getAllPrices(3));
						pdPrices.saveAllCustomerPrices(4, plpc, plpc.getAllPrices(4));
						pdPrices.saveAllCustomerPrices(9, plpc, plpc.getAllPrices(9));
						// Mat data is written only when this request provided it. New ordering
						// info gets its ID from createInfo before the colors are stored.
						if (matOrderingInfo != null){
							if(matOrderingInfoNeedsToBeCreated){
								matOrderingInfo.setID(pdMatOrderingInfo.createInfo(matOrderingInfo));
							}else{
								pdMatOrderingInfo.storeInfo(matOrderingInfo);
							}
							pdMatColor.storeAll(plpc.getID(), matColors);
						}
					}
					// DONE
					plpcResultList.add(Long.valueOf(plpc.getID()));
				}
				
			}//end loop
			
			// The commit comes only after the XML is built, so a failed conversion still rolls
			// back every entry of the request.
			response = ProcessProductListPerCustomer.convertToXML(plpcResultList, isRetrieveMode(header, -1L));
			Transaction.commit();
			
		}
		catch( ABSWebServiceException wex){
			// The exception's message is the error code, for example "PLC016", and its detailed
			// and additional messages fill the error texts. Work for earlier entries is undone as
			// well.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch( Exception ex){
			// Any other failure, including a ClassCastException or a null dereference, is logged
			// and reported only with the generic "Error" code.
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
			errorCode    = "Error";
			errorMessageDetailed = "Error in processing";
			returnCode = "ERROR";
		} finally{
			// create an empty response for the web service log if none was built
			if (createWebServiceLog &&  (response == null || response.equals("")) )
			{
				// A failed or empty run is given the empty XML so the log and the returned string
				// still hold a well-formed response. A failure here is logged and the response
				// stays empty.
				try{
					response = ProcessProductListPerCustomer.convertToXML(null, isRetrieveMode(header, -1L));
				}catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
			try{
				// Logging failures are swallowed, so they can never replace the response or undo a
				// commit.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// On success this is the full XML, and after an error the empty XML or an empty string. A
		// reissue already returned earlier with its own response.
		return response;
	}

	/**
	 * Returns the grade for new garments, fetched once per instance. A null result is not cached,
	 * so the next call asks the garment service again.
	 */
	private QualityGrade getDefaultMatQualityGrade() throws ServerArchipelException{
		if(cachedDefaultMatQualityGrade != null){
			return cachedDefaultMatQualityGrade;
		}
		cachedDefaultMatQualityGrade = garmentService.getQualityGradeForNewGarment();
		return cachedDefaultMatQualityGrade;
	}
}
