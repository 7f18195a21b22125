package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractEmbTempLinePrice;
import obvatia.bl.contract.ContractEmbTempPrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductService;
import obvatia.bl.pwb.ResidentialRent;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDCustomerEasyCarePrice;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.billing.IPDCustomerMinResValueAmount;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDPLPCInsurancePrice;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractComponentGrmCharges;
import obvatia.dal.contract.IPDContractEmbTempLinePrice;
import obvatia.dal.contract.IPDContractEmbTempPrice;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDEmblemTemplateLinePrice;
import obvatia.dal.garment.IPDEmblemTemplatePrice;
import obvatia.dal.garment.IPDWearerEmpPrice;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillGroupPerProdGroup;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

// Price lookup helpers for customer-related prices: plant-specific settings, price search by type,
// and contract and emblem template price queries.
@Service
@Scope(value="prototype")
public class PricesPDHelper implements IPricesPDHelper,MethodObject
{
	ABSResourceBundle resServer = null;
	ABSResourceBundle resPrice = null;
	private static final String PRICE = "PRICE";
	private static final String DISCOUNT = "DISCOUNT";
	
	private IPDGeneralPriceList pdGeneralPriceList;
	private IPDGeneralDiscountList pdGeneralDiscountList;
    private IPDCustomerWashPrice pdCustomerWashPrice;
    private IPDCustomerRentPrice pdCustomerRentPrice;
    private IPDCustomerReplacementPrice pdCustomerReplacementPrice;
    private IPDCustomerSalesPrice pdCustomerSalesPrice;
    private IPDCustomerWeightPrice pdCustomerWeightPrice;
    private IPDCustomerWashDiscount pdCustomerWashDiscount;
    private IPDCustomerRentDiscount pdCustomerRentDiscount;
    private IPDCustomerWeightDiscount pdCustomerWeightDiscount;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDEmblemTemplateLinePrice pdEmblemTemplateLinePrice;
    private IPDEmblemTemplatePrice pdEmblemTemplatePrice;
    private IPDCustomerImageCarePrice pdCustomerImageCarePrice;
    private IPDCustomerEasyCarePrice pdCustomerEasyCarePrice;
    private IPDPLPCInsurancePrice pdPLPCInsurancePrice;
	private IPDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;
	private IPDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;
    private IPDCustomerResidentialRentPrice pdCustomerResidentialRentPrice;
    private IPDContractsPerCustomer pdContractsPerCustomer;
    private IPDWearerEmpPrice pdWearerEmpPrice;
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDInvoiceFrequency pdInvoiceFrequency;
    private IPDSysUserProfile pdSysUserProfile;
    private IPDDefaultWearerPrice pdDefaultWearerPrice;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDContract pdContract;
	private Session session;
	private PlantProcess plantProcess;
	private IPDCustomerMinResValueAmount pdCustomerMinResValueAmount;
    private IPDCustomer pdCustomer;
	private IPDProductSize pdProductSize;
	private IPDSizeBillingGroup pdSizeBillingGroup;
	private boolean hasUnderUse;
	private String previousPlantCode = null;
	
	private boolean ssCogEnabled;
	private boolean ssCogEnabledRead = false;
	private boolean washCOGPriceSeparate = false;
	private boolean washCOGPrice = false;
	private boolean ssSetPricePerChange;
	private boolean ssSetPricePerChangeRead = false;
	private boolean isVEN = false;

	private boolean hasPriceRatification;
	private String previousPlantCodeRatification = null;
	
	private IPDGeneralWashPrice pdGeneralWashPrice;
	private IPDGeneralRentPrice pdGeneralRentPrice;
	private IPDGeneralReplacementPrice pdGeneralReplacementPrice;
	private IPDGeneralSalesPrice pdGeneralSalesPrice;
	private IPDGeneralInsurancePrice pdGeneralInsurancePrice;
	private IPDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;
	private IPDGeneralWashDiscount pdGeneralWashDiscount;
	private IPDGeneralRentDiscount pdGeneralRentDiscount;
	private IPDPLPCBudgetProtection pdPLPCBudgetProtection;
	private IPDProductGroup pdProductGroup;
	private IPDSizeBillGroupPerProdGroup pdSizeBillGroupPerProdGroup;
	private IPDContractEmbTempPrice pdContractEmbTempPrice;
	private IPDContractEmbTempLinePrice pdContractEmbTempLinePrice;
	
	private boolean hasChargeSpecialSize;
	private int ssSizeSpecialChargeOptions;

	private String previousPlantCodeForChargeSpecialSize = null;
	
	
	protected ProductService productService;
	private IPDContractComponentGrmCharges pdContractComponentGrmCharges;
	private IPDContractPriceList pdContractPriceList;
	private IPDGeneralEmblemPrice pdGeneralEmblemPrice;
	
	public PricesPDHelper()
	{
		// Resource bundles follow the locale of the session current at construction time.
		session = AppServer.getCurrentSession();
		resServer = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
		resPrice = ABSResourceBundle.getBundle("PriceUpdateMessages_Res", session.getLocale());		
		try {
			// The company short name decides the VEN flag once at construction; any failure leaves
			// the flag false.
			isVEN = CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		}
		catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, "");
			isVEN = false;
		}
	}
	
	/**
	 * @see obvatia.dal.customer.IPricesPDHelper#setPlantProcess(obvatia.bl.applicationaccess.PlantProcess)
	 */
	public void setPlantProcess(PlantProcess plantProcess)
	{
		this.plantProcess = plantProcess;
	}

	public boolean hasChargeSpecialSize()
	{
		// The plant comes from the plant process when one is set, otherwise from the current
		// business unit of the session.
		String plantCode = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode();
		if( plantCode != null && plantCode.equals(previousPlantCodeForChargeSpecialSize) )
			return hasChargeSpecialSize;
		
		try
		{
			hasChargeSpecialSize = AppServer.getInstance().hasModule(plantCode, "CHARGESPECIALSIZE");
			// The plant code is remembered only after a successful lookup, so a failed lookup is
			// retried on the next call.
			previousPlantCodeForChargeSpecialSize = plantCode;
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			hasChargeSpecialSize = false;
			previousPlantCodeForChargeSpecialSize = null;
		}
		
		return hasChargeSpecialSize;
	}

	private int getSSSizeSpecialChargeOptions( )
	{
		Plant plant = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
		
		try
		{
			// Read on every call without caching; a failed lookup yields 0.
			ssSizeSpecialChargeOptions = AppServer.getInstance().getIntSettingValue(plant, "SIZESPECIALCHARGEOPTIONS");
			
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			ssSizeSpecialChargeOptions = 0;
		}
		
		return ssSizeSpecialChargeOptions;
	}
	private boolean hasUnderUse()
	{
		String plantCode = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode();
		// The module flag is cached per plant code, so it is only looked up again when the plant
		// changes; a null plant code always triggers a new lookup.
		if( plantCode != null && plantCode.equals(previousPlantCode) )
			return hasUnderUse;
		
		try
		{
			hasUnderUse = AppServer.getInstance().hasModule(plantCode, "UNDERUSE");
			previousPlantCode = plantCode;
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			hasUnderUse = false;
			// Clearing the cached plant code after a failure makes the next call retry instead of
			// reusing the false result.
			previousPlantCode = null;
		}
		
		return hasUnderUse;
	}

	/*********** COG price table and Wash COG price methods **************/
	private boolean hasSsCogEnabled()
	{
		// Unlike the module flags, this setting is read once per helper instance and is not
		// refreshed when the plant changes.
		if( ssCogEnabledRead )
			return ssCogEnabled;
		
		try
		{
			Plant plant = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
			try
			{
				// only enabled when the weekly COG charge is set and CHANGESWEEKRELATEDTOMAX is 2
				boolean s1 = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCOGCHG/WEEK");
				boolean s2 = AppServer.getInstance().getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX") == 2;
				ssCogEnabled = s1 && s2;
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			}
			
			// Marked as read even when the inner settings lookup failed, so the flag then stays at
			// its previous value for the life of this instance.
			ssCogEnabledRead = true;
		}
		catch(Exception ex)
		{
			// Reached only if resolving the plant fails; the read flag is cleared so the next call
			// tries again.
			ssCogEnabled = false;
			ssCogEnabledRead = false;
		}
			
		return ssCogEnabled;
	}
	
	protected String getSSCogPriceTableCode( )
	{
		// Without a business unit or plant process no plant can be resolved, so an empty table
		// code is returned.
		if( session.getCurrentBusinessUnit() == null && plantProcess == null )
			return "";

		Plant plant = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
		
		try
		{
			return AppServer.getInstance().getStringSettingValue(plant, "COGPRICETABLECODE");
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices") + " " + "COGPRICETABLECODE");
			return "";
		}
	}
	
	protected boolean getSSCogSelectSizeFM( )
	{		
		// Same guard as for the price table code: no plant means the setting is treated as off.
		if( getSession().getCurrentBusinessUnit() == null && plantProcess == null )
			return false;

		Plant plant = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
		
		try
		{
			return AppServer.getInstance().getBooleanSettingValue(plant, "COGSELECTSIZEFM");
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices") + " " + "COGSELECTSIZEFM");
			return false;
		}
	}
	
	/**
	 * @see obvatia.dal.customer.IPricesPDHelper#findPriceWithVolume(int, obvatia.bl.PersistentObject, java.sql.Date, int)
	 */
	public GenericPrice findPriceWithVolume(int priceType, PersistentObject po, Date date, int qty) throws ServerArchipelException 
	{
		// Only price type 4 is searched by volume; every other type returns null without touching
		// the price lists.
		if(priceType != 4) {
			return null;
		}
		
		Customer customer = new Customer(((ProductListPerCustomer)po).getCustomerID());
		ArrayList priceLists = getAllActivePriceLists(customer, priceType, date, true);
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}
		// Price lists are tried in the order returned, and the first list that yields a price
		// wins; its priority is copied onto the returned price.
		for (Iterator it = priceLists.iterator(); it.hasNext();) {
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
			GenericPrice price = null;
			// A price list entry with no general price list stands for the customer's own sales
			// prices, otherwise the linked general list is searched.
			if (priceListPerCustomer.getGeneralPriceList() == null) { 
				price =	findCustomerSalesPriceWithVolume( 
										(ProductListPerCustomer)po, 
										date, 
										qty);
			} else {
				price =	findGeneralSalesPriceWithVolume(
						priceListPerCustomer.getGeneralPriceList(), 
						(ProductListPerCustomer)po, 
						date,
						qty);
			}
			
			if(price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	public GenericPrice findPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException
	{
		return findPrice( priceType, po, date, false );
	}		
	
	/**
	 * @see obvatia.dal.customer.IPricesPDHelper#findPrice(int, obvatia.bl.PersistentObject, java.sql.Date, boolean)
	 */
	public GenericPrice findPrice( int priceType, PersistentObject po, Date date, boolean exactMatchPLPC) throws ServerArchipelException
	{
		// check if price should not be updated for the given object because of updates made at a lower level
		if(!isPriceApplicable(priceType,po)) {
			return null;
		} 
		
		Customer customer = null;
		// The customer is derived from the object differently per price type, so the object must
		// be of the class that the price type expects, or the cast fails.
		if (priceType == 5) {
			customer = ((WeighingCategoryPerCustomer)po).getCustomer();
		} else if (priceType == 7) {
		    // Contract emblem template lines with a product are priced from the first general
		    // price list linked to the contract for type 7; lines without a product use the
		    // contract line's own price history.
		    if(po instanceof ContractEmbTempLine){
		    	if(((ContractEmbTempLine)po).getProduct() != null) {
					long contractID = ((ContractEmbTempLine)po).getContractEmbTemp().getContractID();
					ArrayList<GeneralPriceList> generalpriceLists = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, 7);
						
						if(generalpriceLists != null && generalpriceLists.size() > 0) {
							return findGeneralPrice( priceType, generalpriceLists.get(0), po, date, true, false );
						} else {
							return null;
						}
		    	} else {
		    		return findContractEmblemTemplateLinePrice( (ContractEmbTempLine)po, date );
		    	}
			} else {
				// For customer emblem template lines without a product the customer emblem price
				// is returned; lines with a product fall through to the normal price list search.
				customer = ((EmblemTemplateLine)po).getEmblemTemplate().getCustomer();
				
			    if (((EmblemTemplateLine)po).getProduct() == null) {
				    return (GenericPrice) findCustomerEmblemPrice((EmblemTemplateLine)po, date);
			    }
			}
		} else if(priceType == 8) {
			// Type 8 always returns here, either the contract template price or the customer
			// template price.
			if(po instanceof ContractEmbTemp){
		    	return findContractEmblemTemplatePrice( (ContractEmbTemp)po, date );
			} else {
				customer = ((EmblemTemplate)po).getCustomer();
				return (GenericPrice)findCustomerEmblemTemplatePrice( (EmblemTemplate)po, date );
			}
		} else  if (priceType == 10) {
			customer = ((CustomerSpecialCharge)po).getCustomer();
		} else if (priceType == 4 && po instanceof EmblemTemplateLine) {
		    // If the contract has no general price list of type 4, customer stays null and the
		    // method returns null below.
		    if(po instanceof ContractEmbTempLine) {
				long contractID = ((ContractEmbTempLine)po).getContractEmbTemp().getContractID();
				ArrayList<GeneralPriceList> generalpriceLists = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, 4);
					
					if(generalpriceLists != null && generalpriceLists.size() > 0) {
						return findGeneralPrice( priceType, generalpriceLists.get(0), po, date, true, false );
					}
		    } else {
				customer = ((EmblemTemplateLine)po).getEmblemTemplate().getCustomer();
		    }
		} else if (priceType == 106) {
			customer = ((ResidentialRent) po).getCustomer();
		} else if (po instanceof ProductListPerCustomer) {
			customer = new Customer(((ProductListPerCustomer)po).getCustomerID());
		} else if (po instanceof CustomerProdSizeFM) {
			customer = ((CustomerProdSizeFM)po).getCustomer();
		}

		// Objects whose class matches none of the branches above end here with no price.
		if(customer == null){
		    return null;
		}

		// Types 104 and 106 search the active type 2 price lists, and type 105 the type 1 lists,
		// while keeping their own price type for the lookup.
		if( priceType == 104
				&& po instanceof ProductListPerCustomer) {
			ArrayList priceLists = getAllActivePriceLists(customer, 2, date, true);
			return findPrice( priceType, priceLists, po, date, exactMatchPLPC);
		} else if ( priceType == 105
					&& po instanceof ProductListPerCustomer) {
			ArrayList priceLists = getAllActivePriceLists(customer, 1, date, true);
			return findPrice( priceType, priceLists, po, date, exactMatchPLPC);
		} else if ( priceType == 106
					&& po instanceof ResidentialRent) {
			ArrayList priceLists = getAllActivePriceLists(customer, 2, date, true);
			return findPrice( priceType, priceLists, po, date, exactMatchPLPC);
		}
		else if(priceType == 108)
		{
			// Type 108 bypasses the price lists and reads the customer's minimum residual value
			// amount instead.
			customer = ((ProductListPerCustomer) po).getCustomer();
			return findCustomerMinResValueAmount( (ProductListPerCustomer)po, date, true );
		}
		else
		{
		    // For all remaining types the price type also selects which active price lists are
		    // searched.
		    ArrayList priceLists = getAllActivePriceLists( customer, priceType, date, true );
			return findPrice( priceType, priceLists, po, date, exactMatchPLPC);
		}
	}

	
	/**
	 * Finds the latest price of the given contract emblem template line.
	 */
	private GenericPrice findContractEmblemTemplateLinePrice(ContractEmbTempLine contractEmbTempLine, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
        
		try {
			// The date is passed on but is not bound in that query, so the newest price is
			// returned whatever its start date.
			stmt = selectContractEmblemTemplatePrice( contractEmbTempLine, date );

			rs = stmt.executeQuery();
			// An empty result means no price exists for the line; null is returned rather than an
			// error.
			if( !rs.next() ) {
				return null;
			} else {
				ContractEmbTempLinePrice po = new ContractEmbTempLinePrice(rs.getLong(1));
				//ID=?, PRICE=?, STARTDATE=?, SYSTEMUSER_ID=?, TIMESTAMP=? 
				po.setPrice(rs.getDouble(2));
				po.setStartDate(rs.getDate(3));
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				po.setContractEmbTempLine(contractEmbTempLine);
				return po;
			}
		} catch(Exception e) {
			// Errors are handed to the handler, and if it does not throw, the method ends with
			// null.
			ExceptionHandlerServer.handle(e); 
		} finally {
		    // Result set and statement are closed on every path, including the early returns.
		    DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Prepares the query for the prices of a contract emblem template line, newest start date first.
	 */
	private PreparedStatement selectContractEmblemTemplatePrice(ContractEmbTempLine contractEmbTempLine, Date date) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		// The connection belongs to the current transaction, so only the statement is closed here,
		// never the connection.
		Connection con = Transaction.getConnection();
		try
		{
		    final String sqlStatement =
		    	"select CONTRACTEMBTEMPLINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP \r\n" + 
		    	"from CONTRACTEMBTEMPLINEPRICE " + " \n" + 
				"where CONTRACTEMBTEMPLINEPRICE.CONTRACTEMBTEMPLINE_ID = ?" + " \n" +
				"order by STARTDATE desc";
		    stmt = con.prepareStatement(sqlStatement);
		    stmt.setLong(1, contractEmbTempLine.getID());
		    return stmt;
	    }
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On failure the statement is closed and null is returned, which makes the caller's
			// executeQuery fail and end up in its own handler.
			DbUtils.close(stmt);
			return null;
		}
	}

	
	/**
	 * Finds the latest contract emblem template price starting on or before the given date.
	 */
	private GenericPrice findContractEmblemTemplatePrice(ContractEmbTemp contractEmbTemp, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
        
		try {
			stmt = selectContractEmblemTemplatePrice( contractEmbTemp, date );

			rs = stmt.executeQuery();
			if( !rs.next() ) {
				return null;
			} else {
				ContractEmbTempPrice po = new ContractEmbTempPrice(rs.getLong(1));
				//ID=?, PRICE=?, STARTDATE=?, SYSTEMUSER_ID=?, TIMESTAMP=? 
				po.setPrice(rs.getDouble(2));
				po.setStartDate(rs.getDate(3));
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				po.setContractEmbTemp(contractEmbTemp);
				return po;
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e); 
		} finally {
		    DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Prepares the query for the contract emblem template prices starting on or before the given date, newest first.
	 */
	private PreparedStatement selectContractEmblemTemplatePrice(ContractEmbTemp contractEmbTemp, Date date) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		try
		{
		    final String sqlStatement =
		    	"select CONTRACTEMBTEMPPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP \r\n" + 
		    	"from CONTRACTEMBTEMPPRICE " + " \n" + 
				"where CONTRACTEMBTEMP_ID = ?" + " \n" +
				"and STARTDATE <= ?" + " \n" +
				"order by STARTDATE desc";
		    stmt = con.prepareStatement(sqlStatement);
		    stmt.setLong(1, contractEmbTemp.getID());
		    stmt.setDate(2, date);
		    return stmt;
	    }
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
			DbUtils.close(stmt);
			return null;
		}
	}
		
	/**
	 * @see obvatia.dal.customer.IPricesPDHelper#findPrice(int, java.util.ArrayList, obvatia.bl.PersistentObject, java.sql.Date, java.sql.Date)
	 */
	public ArrayList findPrice( int priceType, ArrayList priceLists, PersistentObject po, Date date, Date endDate ) throws ServerArchipelException
	{
		// Delegates with the last flag set to false; all matching prices in the period are
		// returned instead of a single one.
		return findAllPrices( priceType, priceLists, po, date, endDate, false );
	}

}
