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
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.scan.RepairType;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralSpecSizeChargePrice;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeBillGroupPerProdGroup;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Timestamp;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.util.Hashtable;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GeneralWeightDiscount;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.util.ABSUtil;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import java.util.HashSet;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.CustomerRepairPrice;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.billing.DTOPriceUpdate;
import java.util.Calendar;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import obvatia.dal.PersistenceDelegate;
import java.sql.SQLException;
import obvatia.bl.HelperService;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.product.WeighingCategory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.garment.Wearer;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.customer.GenericPriceMultiple;
import java.sql.Types;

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

	/**
	 * Gathers prices from every price list when findAllOfThem is true, otherwise returns the first
	 * non-empty result. Each price gets the priority of the list it came from. Returns null for a
	 * null or empty list, an inapplicable price type, or no price found; in collect-all mode the
	 * result stays null unless at least one list yielded prices.
	 */
	@Override
	public ArrayList findAllPrices(int priceType, ArrayList priceLists, PersistentObject po, Date date, Date endDate,
			boolean findAllOfThem) throws ServerArchipelException {
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		if (!isPriceApplicable(priceType, po)) {
			return null;
		}
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericPrice p = null;
		ArrayList price = null;
		ArrayList allPricesForAllPriceLists = null;
		Iterator itp = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			// A list entry without a general price list stands for the customer's own prices;
			// otherwise the referenced general list is searched.
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerPrice(priceType, po, date, endDate);
			} else {
				price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, endDate);
			}

			if (price != null && !price.isEmpty()) {
				if (allPricesForAllPriceLists == null) {
					allPricesForAllPriceLists = new ArrayList();
				}
	
				itp = price.iterator();
				while (itp.hasNext()) {
					p = (GenericPrice) itp.next();
					// Priority is written onto the price objects themselves, so later lists
					// overwrite nothing already set but each returned price carries its source
					// list's priority.
					p.setPriority(priceListPerCustomer.getPriority());
				}
	
				if (!findAllOfThem) {
					return price;
				}
				allPricesForAllPriceLists.addAll(price);
			}
		}
	
		if (findAllOfThem) {
			return allPricesForAllPriceLists;
		}
	
		return null;
	}

	@Override
	public GenericPrice findPrice(int priceType, ArrayList priceLists, PersistentObject po, Date date)
			throws ServerArchipelException {
		return findPrice(priceType, priceLists, po, date, false);
	}

	/**
	 * Returns the first price found across the lists, in list order, tagged with that list's
	 * priority; null on empty input, an inapplicable type, or no match.
	 */
	@Override
	public GenericPrice findPrice(int priceType, ArrayList priceLists, PersistentObject po, Date date,
			boolean exactMatchPLPC) throws ServerArchipelException {
		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}
		if (!isPriceApplicable(priceType, po)) {
			return null;
		}
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericPrice price = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerPrice(priceType, po, date, exactMatchPLPC, true);
			} else {
				price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, true, false);
			}
			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	/**
	 * Looks for a price at date first, then falls back to a price starting from dateNext. When
	 * date is null the fallback requires an exact start date match, so only a price starting
	 * exactly at dateNext is taken.
	 */
	@Override
	public GenericPrice findFuturePrice(int priceType, ArrayList priceLists, PersistentObject po, Date dateNext,
			boolean exactMatchPLPC, Date date) throws ServerArchipelException {
		boolean exactMatchStartDate = date == null ? true : false;
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}
		if (!isPriceApplicable(priceType, po)) {
			return null;
		}
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericPrice price = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (date != null) {
					price = findCustomerPrice(priceType, po, date, exactMatchPLPC, true, false);
				}
			    if (price == null) {
			    	price = findCustomerPrice(priceType, po, dateNext, exactMatchPLPC, false, exactMatchStartDate);
			    }
			} else {
				if (date != null) {
					price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, date, true,
						false);
			    }
				
			    if (price == null) {
			    	price = findGeneralPrice(priceType, priceListPerCustomer.getGeneralPriceList(), po, dateNext, false,
				    		exactMatchStartDate);
			    }
			}
			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	/**
	 * Same first-match-in-list-order rule as findPrice, for repair prices. No applicability check
	 * is made here.
	 */
	@Override
	public GenericRepairPrice findRepairPrice(ArrayList priceLists, RepairType repairType, Customer customer,
			Date date) throws ServerArchipelException {
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericRepairPrice price = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerRepairPrice(repairType, customer, date);
			} else {
				price = findGeneralRepairPrice(priceListPerCustomer.getGeneralPriceList(), repairType, date);
			}
			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	@Override
	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date) throws ServerArchipelException {
		return findChangesPerWeekPrices(po, date, false);
	}

	@Override
	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq)
			throws ServerArchipelException {
		return findChangesPerWeekPrices(po, date, checkFreq, false);
	}

	/**
	 * Loads the customer's active rent price lists (type 2) for the date before searching them; an
	 * inapplicable product returns null before any lists are loaded.
	 */
	@Override
	public ArrayList findChangesPerWeekPrices(ProductListPerCustomer po, Date date, boolean checkFreq,
			boolean matchExactCustomerFrequency) throws ServerArchipelException {
		if (!isPriceApplicable(2, po)) {
			return null;
		}

		Customer customer = new Customer(po.getCustomerID());
		ArrayList priceLists = getAllActivePriceLists(customer, 2, date, true);

		return findChangesPerWeekPrices(priceLists, po, date, checkFreq, matchExactCustomerFrequency);
	}

	@Override
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, boolean useSysSettingSetPricePerChange)
			throws ServerArchipelException {
		return findChangesPerWeekPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
				finishingMethodID, date, false, useSysSettingSetPricePerChange);
	}

	@Override
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException {
		return findChangesPerWeekPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
				finishingMethodID, date, false, false);
	}

	@Override
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges,
			boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
		return findChangesPerWeekPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
				finishingMethodID, date, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false);
	}

	/**
	 * Resolves a changes-per-week rent price from the customer's active rent price lists (type 2),
	 * walking them in the order returned. Without best-fit, the first non-null price wins. With
	 * best-fit, only a price whose changes per week equals noOfChanges, or is -1, returns at once;
	 * otherwise the highest changes-per-week candidate seen is returned.
	 */
	@Override
	public GenericRentPrice findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges,
			boolean useSysSettingSetPricePerChange, boolean fromWearerInv) throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		ArrayList priceLists = getAllActivePriceLists(customer, 2, date, true);
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericRentPrice price = null;
		GenericRentPrice previousPrice = null;
		// The caller's request to use the system setting only takes effect when
		// isSetPricePerChange() also holds, so passing true alone does not switch it on.
		useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && isSetPricePerChange();
		int changesPerWeekPricing = 0;
		// Any failure reading CHANGESPERWEEKPRICING, including a missing session or business unit,
		// falls back to 0, which enables the fallback lookups below that are gated on
		// changesPerWeekPricing == 0.
		try {
			changesPerWeekPricing = AppServer.getInstance().getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
		} catch (Exception e) {
			changesPerWeekPricing = 0;
		}
		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();
			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(customerID)) {
					price = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges, customerID,
							productID, sizeDefinitionID, finishingMethodID, date, false, useSysSettingSetPricePerChange);
					if (price == null) {
						// The second, broader lookup is only tried for rent type 2 on the star
						// size definition; other sizes keep the null result of the first lookup.
						if (typeOfRent == 2 && sizeDefinitionID == pdSizeDefinition.getSizeStarID()) {
							price = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges,
									customerID, productID, sizeDefinitionID, finishingMethodID, date,
									changesPerWeekPricing == 0, useSysSettingSetPricePerChange);
						}
					}
				} else {
					price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
							finishingMethodID, date, true, true, true, false, useSysSettingSetPricePerChange);
					// When called from wearer inventory, the type 2 retry is not limited to the
					// star size, so any size gets the second lookup.
					if (fromWearerInv) {
						if (price == null && typeOfRent == 2) {
							price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
									finishingMethodID, date, true, true, true, changesPerWeekPricing == 0,
									useSysSettingSetPricePerChange);
						}
					} else {
						if (price == null && typeOfRent == 2
								&& sizeDefinitionID == pdSizeDefinition.getSizeStarID()) {
							price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
									finishingMethodID, date, true, true, true, changesPerWeekPricing == 0,
									useSysSettingSetPricePerChange);
						}
					}
				}
			} else {
				if (hasChargeSpecialSize()) {
					if (shouldChargeSpecialRentPrice(customerID)) {
						price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges,
								priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID,
								finishingMethodID, date, true, changesPerWeekPricing == 0,
								useSysSettingSetPricePerChange, false);
					} else {
						price = findGeneralChangesPerWeekStandardRentPriceBySizeBillingGroup(typeOfRent, noOfChanges,
								priceListPerCustomer.getGeneralPriceList(), productID, sizeDefinitionID,
								finishingMethodID, date, true, changesPerWeekPricing == 0,
								useSysSettingSetPricePerChange, false);
					}
				} else {
					price = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
							productID, sizeDefinitionID, finishingMethodID, date, true, changesPerWeekPricing == 0,
							useSysSettingSetPricePerChange, false);
				}
			}
			if (!findBestFitPriceForGivenNoOfChanges) {
				if (price != null) {
					price.setPriority(priceListPerCustomer.getPriority());
					return price;
				}
			} else {
				if (price != null) {
					// A changes-per-week value of -1 is accepted as a match for any requested
					// number of changes.
					if (price.getChangesPerWeek() == noOfChanges || price.getChangesPerWeek() == -1) {
						price.setPriority(priceListPerCustomer.getPriority());
						return price;
					}
					// no exact match: keep the price with the most changes per week as the best fit
					if (previousPrice == null) {
						previousPrice = price;
					} else {
						if (price.getChangesPerWeek() > previousPrice.getChangesPerWeek()) {
							previousPrice = price;
						}
					}
				}
			}
		}

		// Without best-fit, reaching here means no list produced a price; previousPrice is only
		// ever set in best-fit mode.
		if (!findBestFitPriceForGivenNoOfChanges) {
			return null;
		}
		return previousPrice;
	}

	/**
	 * Future variant of the changes-per-week lookup. The caller supplies the price lists, so a
	 * null list throws rather than returning null. As in findFuturePrice, a null date means
	 * dateNext must match a start date exactly.
	 */
	@Override
	public GenericRentPrice findChangesPerWeekFuturePrice(int typeOfRent, int noOfChanges, long customerID,
			long productID, long sizeDefinitionID, long finishingMethodID, Date dateNext, ArrayList priceLists,
			Date date) throws ServerArchipelException {
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericRentPrice price = null;
		boolean exactMatchStartDate = date == null ? true : false;

		int changesPerWeekPricing = 0;
		try {
			changesPerWeekPricing = AppServer.getInstance().getIntSettingValue(
					getSession().getCurrentBusinessUnit().getPlant(), "CHANGESPERWEEKPRICING");
		} catch (Exception e) {
			changesPerWeekPricing = 0;
		}

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (date != null) {
					price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
							finishingMethodID, date, true, true, true, false, false, false);
				}
			    if (price == null) {
			    	price = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
			    			finishingMethodID, dateNext, true, true, false, changesPerWeekPricing == 0, false, false);
			    }
			} else {
				if (date != null) {
					price = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
						productID, sizeDefinitionID, finishingMethodID, date, true);
				}
				
				if (price == null) {
					price = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
							productID, sizeDefinitionID, finishingMethodID, dateNext, true, false, false,
							exactMatchStartDate);
		
					// The third general lookup is only tried when CHANGESPERWEEKPRICING is 0 or
					// could not be read.
					if (price == null) {
						if (changesPerWeekPricing == 0) {
							price = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
									productID, sizeDefinitionID, finishingMethodID, dateNext, false, true, false,
									exactMatchStartDate);
						}
					}
				}
			}

			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	@Override
	public ArrayList findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, Date endDate) throws ServerArchipelException {
		return findChangesPerWeekPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date,
				endDate, false);
	}

	/**
	 * Price lists are chosen as active on endDate, not date, and prices from every list are
	 * collected over the date to endDate range. Duplicates, by equals, are dropped, keeping the
	 * first occurrence. Returns an empty list, not null, when lists exist but hold no prices.
	 */
	@Override
	public ArrayList findChangesPerWeekPrice(int typeOfRent, int noOfChanges, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, Date date, Date endDate,
			boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		ArrayList priceLists = getAllActivePriceLists(customer, 2, endDate, true);
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		PriceListPerCustomer priceListPerCustomer = null;
		ArrayList allPrices = new ArrayList();
		ArrayList prices = null;
		GenericRentPrice gp = null;
		Iterator it = priceLists.iterator();
		Iterator itp = null;
		useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && isSetPricePerChange();
		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				prices = findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID,
						finishingMethodID, date, true, true, endDate, priceListPerCustomer.getPriority(), false,
						useSysSettingSetPricePerChange);
			} else {
				prices = findGeneralCWPrice(typeOfRent, noOfChanges, priceListPerCustomer.getGeneralPriceList(),
						productID, sizeDefinitionID, finishingMethodID, date, endDate,
						priceListPerCustomer.getPriority(), useSysSettingSetPricePerChange);
			}

			if (prices != null) {
				if (prices.size() > 0) {
					itp = prices.iterator();
					while (itp.hasNext()) {
						gp = (GenericRentPrice) itp.next();
						if (!allPrices.contains(gp)) {
							allPrices.add(gp);
						}
					}
				}
			}
		}

		return allPrices;
	}

	@Override
	public ArrayList findChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date)
			throws ServerArchipelException {
		return findChangesPerWeekPrices(priceLists, po, date, false);
	}

	public ArrayList findChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date,
			boolean checkFreq) throws ServerArchipelException {
		return findChangesPerWeekPrices(priceLists, po, date, checkFreq, false);
	}

	/**
	 * Returns null for no lists, an inapplicable product, or a product that is neither
	 * changes-per-week, frequency-related nor invoice-frequency-related. Otherwise the lists are
	 * tried in order until one fills the result.
	 */
	public ArrayList findChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date,
			boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException {
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}
	
		if (!isPriceApplicable(2, po)) {
			return null;
		}
	
		if (!po.isChangesPerWeek() && !po.isRentPriceFrequency() && !po.isInvoiceFreqRelatedRentPrice()) {
			return null;
		}
		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		ArrayList result = new ArrayList();
	
		// The loop stops at the first list that yields any price, and also if a lookup returns
		// null, in which case null is returned.
		while (it.hasNext() && result != null && result.isEmpty()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();
	
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (hasChargeSpecialSize()) {
					if (shouldChargeSpecialRentPrice(po.getCustomer().getID())) {
						result = findCustomerChangesPerWeekPrices(po, date, priceListPerCustomer.getPriority(), result,
								checkFreq, true);
					} else {
						result = findCustomerChangesPerWeekPrices(po, date, priceListPerCustomer.getPriority(), result,
								checkFreq, false);
					}
				} else {
					result = findCustomerChangesPerWeekPrices(po, date, priceListPerCustomer.getPriority(), result,
							checkFreq, false);
				}
			} else {
				if (hasChargeSpecialSize()) {
					if (shouldChargeSpecialRentPrice(po.getCustomer().getID())) {
						result = findGeneralChangesPerWeekRentPricesBySizeBillingGroup(priceListPerCustomer, po,
								date, priceListPerCustomer.getPriority());
					} else {
						result = findGeneralChangesPerWeekStandardRentPricesBySizeBillingGroup(priceListPerCustomer,
								po, date, priceListPerCustomer.getPriority());
					}
				} else {
					// Only the general lookup without special-size charging honours
					// matchExactCustomerFrequency; checkFreq is only passed to the customer
					// lookups.
					result = findGeneralChangesPerWeekPrices(priceListPerCustomer.getGeneralPriceList(), po, date,
							priceListPerCustomer.getPriority(), result, matchExactCustomerFrequency);
				}
			}
		}
	
		return result;
	}

	@Override
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date date, long plpcID) throws ServerArchipelException {
		return findWashPrice(priceType, customerID, productID, sizeDefinitionID, finishingMethodID, date, false, plpcID);
	}

	/**
	 * Wash prices come from the active wash price lists (type 1) at date, first match in list
	 * order. priceCOG and plpcID only reach the customer-specific lookup.
	 */
	@Override
	public GenericWashPrice findWashPrice(int priceType, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, Date date, boolean priceCOG, long plpcID) throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		ArrayList priceLists = getAllActivePriceLists(customer, 1, date, true);
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}

		Iterator it = priceLists.iterator();
		PriceListPerCustomer priceListPerCustomer = null;
		GenericWashPrice price = null;

		while (it.hasNext()) {
			priceListPerCustomer = (PriceListPerCustomer) it.next();

			price = null;
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerWashPrice(priceType, customerID, productID, sizeDefinitionID, finishingMethodID,
						date, true, true, priceCOG, plpcID);
			} else {
				price = findGeneralWashPrice(priceType, priceListPerCustomer.getGeneralPriceList(), productID,
						sizeDefinitionID, finishingMethodID, date);
			}

			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

    @Override
    public ArrayList findWashPrices(ProductListPerCustomer po, Date date) throws ServerArchipelException {
        // Returns null, not an empty list, when wash pricing does not apply, so callers must check
        // for null.
        if (!isPriceApplicable(1, po)) {
            return null;
        }
        Customer customer = new Customer(po.getCustomerID());
        // Price type 1 is wash. The list is passed in the order it comes back, and each entry's
        // priority is copied onto the prices it yields.
        ArrayList priceLists = getAllActivePriceLists(customer, 1, date, true);

        return findWashPrices(priceLists, po, date);
    }

    @Override
    public ArrayList findWashPrices(ArrayList priceLists, ProductListPerCustomer po, Date date) throws ServerArchipelException {
        // Null or empty lists give null, while a non-empty list that matches nothing gives an
        // empty list, so callers can tell the two cases apart.
        if ((priceLists == null) || (priceLists.size() == 0)) {
            return null;
        }

        if (!isPriceApplicable(1, po)) {
            return null;
        }

        // Wash prices are only collected for product lines with COG enabled. Other lines return
        // null even when price type 1 applies.
        if (!po.isCOGEnabled(hasSsCogEnabled())) {
            return null;
        }

        // Every price list is visited, and results build up in the one list passed through each
        // call. A list with no general price list is the customer's own, and one with a general
        // price list uses that list's prices.
        Iterator it = priceLists.iterator();
        ArrayList prices = new ArrayList<>();
        while (it.hasNext()) {
            PriceListPerCustomer pl = (PriceListPerCustomer) it.next();

            if (pl.getGeneralPriceList() == null) {
                prices = findCustomerWashPrices(po, date, pl.getPriority(), prices);
            } else {
                prices = findGeneralWashPrices(pl.getGeneralPriceList(), po, date, pl.getPriority(), prices);
            }
        }
        return prices;
    }

    @Override
    public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean hasImageCare) throws ServerArchipelException {
        Customer customer = new Customer(customerID);
        ArrayList priceLists = getAllActivePriceLists(customer, 9, date, true);

        if ((priceLists == null) || (priceLists.size() == 0)) {
            return null;
        }
        Iterator it = priceLists.iterator();
        while (it.hasNext()) {
            PriceListPerCustomer pl = (PriceListPerCustomer) it.next();
            GenericPrice insurancePrice = null;
            if (pl.getGeneralPriceList() == null) {
                // For customer-specific lists, image care, then easy care, then plain customer
                // insurance pricing is tried in that order of precedence. If none of these is
                // configured, the list gives no price and the next list is checked.
                if (hasImageCare) {
                    insurancePrice = findImageCarePrice(customerID, productID, sizeDefinitionID, date);
                    if (insurancePrice == null) {
                        insurancePrice = findImageCarePrice(customerID, productID, getSpecialSizeStarID(), date);
                    }
                } else if (hasEasyCare()) {

                    insurancePrice = findEasyCarePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                    if (insurancePrice == null) {
                        insurancePrice = findEasyCarePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
                    }

                } else if (hasCustomerInsurancePriceProduct()) {
                    insurancePrice = findPLPCInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                    if (insurancePrice == null) {
                        insurancePrice = findPLPCInsurancePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
                    }
                }


            } else {
                // General lists are searched by customer and product IDs, not by the general price
                // list itself, so every general list entry runs the same lookup.
                insurancePrice = findGeneralInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                if (insurancePrice == null) {
                    insurancePrice = findGeneralInsurancePrice(customerID, productID, getSpecialSizeStarID(), finishingMethodID, date);
                }
            }
            if (insurancePrice != null) {
                insurancePrice.setPriority(pl.getPriority());
                return insurancePrice;
            }
        }
        return null;
    }

    @Override
    public GenericPrice findBudgetProtectionPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException {
        Customer customer = new Customer(customerID);
        ArrayList priceLists = getAllActivePriceLists(customer, 9, date, true);

        if ((priceLists == null) || priceLists.isEmpty()) {
            return null;
        }
        Iterator it = priceLists.iterator();
        while (it.hasNext()) {
            PriceListPerCustomer pl = (PriceListPerCustomer) it.next();
            GenericPrice budgetProtectionPrice = null;
            if (pl.getGeneralPriceList() == null) {
                budgetProtectionPrice = findCustomerBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, date);
            } else {
                budgetProtectionPrice = findGeneralBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, date);
                if (budgetProtectionPrice == null) {
                    budgetProtectionPrice = findGeneralBudgetProtectionPrice(customerID, productID, getSpecialSizeStarID(), priceComponent, date);
                }
            }
            if (budgetProtectionPrice != null) {
                budgetProtectionPrice.setPriority(pl.getPriority());
                return budgetProtectionPrice;
            }
        }
        return null;
    }

    /**
     * Decides whether a price type applies to the given object by its runtime class. Entity types
     * with a fixed price type (9, 10, 106, 12) accept only that number. Weighing categories accept
     * only type 5. Any other class, including null, gives false.
     */
    private boolean isPriceApplicable(int priceType, PersistentObject po) {

        boolean ssChargeWashChgWeek = false;
        try {
            // When no plant process is set, the plant comes from the current session's business
            // unit, so this depends on a session being bound to the calling thread.
            Plant plant = plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();
            // A failed settings lookup is only logged and leaves the flag false, so
            // wash-change-per-week pricing is then treated as off rather than stopping the price
            // search.
            ssChargeWashChgWeek = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCHG/WEEK");
        } catch (Exception ex) {
            // resServer starts as null and is never assigned here; if nothing sets it before this
            // catch runs, building the log message throws a NullPointerException that escapes the
            // catch.
            ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
        }
        if (po instanceof WeighingCategoryPerCustomer) {
            if (priceType != 5) {
                return false;
            }
            WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) po;
            return wcpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
        } else if (po instanceof ProductListPerCustomer) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) po;
            // For product lines, the weekly wash-change setting counts as COG being enabled.
            // Weighing categories and emblems get only the plain COG setting.
            return plpc.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled() || ssChargeWashChgWeek);
        } else if (po instanceof EmblemTemplateLine) {
            EmblemTemplateLine etl = (EmblemTemplateLine) po;
            return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
        } else if (po instanceof EmblemTemplate) {
            EmblemTemplate etl = (EmblemTemplate) po;
            return etl.isPriceApplicable(priceType, hasUnderUse(), hasSsCogEnabled());
        } else if (po instanceof CustomerProdSizeFM) {
            if (priceType != 9) {
                return false;
            }
            return true;
        } else if (po instanceof CustomerSpecialCharge) {
            if (priceType != 10) {
                return false;
            }
            return true;

        } else if (po instanceof ResidentialRent) {
            if (priceType != 106) {
                return false;
            }
            return true;
        } else if (po instanceof IssueHistory) {
            if (priceType != 12) {
                return false;
            }
            return true;
        }
        return false;
    }

    private Session getSession() {
        return AppServer.getCurrentSession();
    }

    private ArrayList findCustomerPrice(int priceType, PersistentObject po, Date date, Date endDate) throws ServerArchipelException {
        return findCustomerPrice(priceType, po, date, true, endDate);
    }

    @Override
    public ArrayList findCustomerPrice(int priceType, PersistentObject po, Date date, boolean searchAny, Date endDate) throws ServerArchipelException {
        // Returns a list of candidate prices for the range from date to endDate. Unknown price
        // types give null.
        switch (priceType) {
            case 1: {
                ProductListPerCustomer plpc = (ProductListPerCustomer) po;
                int priceType1 = 1;
                // A product line with COG enabled but LOG disabled is priced under internal wash
                // type 2 instead of 1.
                if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
                    priceType1 = 2;
                }
                return findCustomerWashPriceDiscount(plpc, date, true, true, searchAny, priceType1, endDate);
            }
            case 2: {
                return findCustomerRentPriceDiscount((ProductListPerCustomer) po, date, true, true, searchAny, endDate);
            }
            case 3: {
                return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, true, true, searchAny, endDate);
            }
            // Types 3 and 4 share one lookup; the third argument, true for replacement and false
            // for sales, picks between them.
            case 4: {
                return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, false, true, searchAny, endDate);
            }
            case 5: {
                return findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, true, endDate);
            }
            case 7: {
                return findCustomerEmblemPrice((EmblemTemplateLine) po, date, endDate);
            }
            case 8: {
                return findCustomerEmblemTemplatePrice((EmblemTemplate) po, date, endDate);
            }
            case 9: {
                return findCustomerImageCarePrice((ProductListPerCustomer) po, date, true, true, endDate);
            }

        }
        return null;
    }

    @Override
    public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
        return findCustomerPrice(priceType, po, date, false, false);
    }

    @Override
    public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc) throws ServerArchipelException {
        return findCustomerPrice(priceType, po, date, exactMatchPLPC, orderStartDateDesc, false);
    }

    /**
     * Single-price form. It returns null for unknown types and for type 9 when no insurance scheme
     * applies.
     */
    public GenericPrice findCustomerPrice(int priceType, PersistentObject po, Date date, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        long customerID;
        long productID;
        long sizeDefinitionID;
        long finishingMethodID;
        switch (priceType) {
            case 1: {
                ProductListPerCustomer plpc = (ProductListPerCustomer) po;
                int priceType1 = 1;
                if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
                    priceType1 = 2;
                }
                // The first try uses type 1 unless COG is on without LOG. If nothing is found, the
                // retry uses type 2 whenever COG is on, so a line with both COG and LOG falls back
                // from 1 to 2. Otherwise the retry repeats the same query.
                GenericPrice gp = (GenericPrice) findCustomerWashPriceDiscount(plpc, date, true, true, true, priceType1, exactMatchPLPC);
                if (gp != null) {
                    return gp;
                }

                // no price found: retry with the COG price type when COG is enabled
                if (plpc.isCOGEnabled(hasSsCogEnabled())) {
                    priceType1 = 2;
                }
                return (GenericPrice) findCustomerWashPriceDiscount(plpc, date, true, true, true, priceType1, exactMatchPLPC);
            }
            case 2: {
                // Special-size rent pricing applies only when both the helper flag and the
                // customer's setting allow it; otherwise the normal rent price with its match
                // options is used.
                if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(((ProductListPerCustomer) po).getCustomerID())) {
                    return findCustomerRentPriceBySizeBillingGroup((ProductListPerCustomer) po, date, exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
                }
                return (GenericPrice) findCustomerRentPriceDiscount((ProductListPerCustomer) po, date, true, true, true, exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
            }
            case 3: {
                // This branch takes the customer ID through getCustomer(), while the rent branch
                // uses getCustomerID(); a line without a loaded customer would fail here.
                if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(((ProductListPerCustomer) po).getCustomer().getID())) {
                    return findCustomerReplacementSalesPriceBySizeBillingGroup((ProductListPerCustomer) po, date, true, true, true);
                }
                return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, true);
            }
            case 4: {
                // Type 4 also serves emblem template lines. These need both a product and a size,
                // or no sales price is looked up.
                if (po instanceof ProductListPerCustomer) {
                    if (hasChargeSpecialSize() && shouldChargeSpecialSalesPrice(((ProductListPerCustomer) po).getCustomer().getID())) {
                        return findCustomerReplacementSalesPriceBySizeBillingGroup((ProductListPerCustomer) po, date, false, true, true);
                    }
                    return findCustomerReplacementSalesPrice((ProductListPerCustomer) po, date, false);
                }
                if ((((EmblemTemplateLine) po).getProduct() == null) || (((EmblemTemplateLine) po).getSizeDefinition() == null)) {
                    return null;
                }
                return (GenericPrice) findCustomerEmblemSalesPrice((EmblemTemplateLine) po, date);
            }
            case 5: {
                return (GenericPrice) findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, true);
            }
            case 7: {
                return (GenericPrice) findCustomerEmblemPrice((EmblemTemplateLine) po, date);
            }
            case 8: {
                return (GenericPrice) findCustomerEmblemTemplatePrice((EmblemTemplate) po, date);
            }
            case 9: {
                if (hasImageCare()) {
                    return findCustomerImageCarePrice((ProductListPerCustomer) po, date, true, true);
                } else if (po instanceof ProductListPerCustomer) {
                    // Missing references become -1, so the lookup runs with an ID that matches
                    // nothing instead of failing.
                    customerID = ((ProductListPerCustomer) po).getCustomer() != null ? ((ProductListPerCustomer) po).getCustomer().getID() : -1;
                    productID = ((ProductListPerCustomer) po).getProduct() != null ? ((ProductListPerCustomer) po).getProduct().getID() : -1;
                    sizeDefinitionID = ((ProductListPerCustomer) po).getSizeDefinition() != null ? ((ProductListPerCustomer) po).getSizeDefinition().getID() : -1;
                    finishingMethodID = ((ProductListPerCustomer) po).getFinishingMethod() != null ? ((ProductListPerCustomer) po).getFinishingMethod().getID() : -1;
                    // Unlike findInsurancePrice, the product-line path here does not fall back to
                    // the special star size.
                    if (hasEasyCare()) {
                        return findEasyCarePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                    } else if (hasCustomerInsurancePriceProduct()) {
                        return findPLPCInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, date);
                    }
                } else if (po instanceof CustomerProdSizeFM && hasCustomerInsurancePriceProduct()) {
                    CustomerProdSizeFM customerProdSizeFM = (CustomerProdSizeFM) po;
                    // Every reference on the CustomerProdSizeFM must be non-null; only the size
                    // gets a fallback, the special star size, when the exact size has no price.
                    GenericPrice price = findPLPCInsurancePrice(customerProdSizeFM.getCustomer().getID(), customerProdSizeFM.getProduct().getID(), customerProdSizeFM.getSizeDefinition().getID(), customerProdSizeFM.getFinishingMethod().getID(), date);
                    if (price == null) {
                        price = findPLPCInsurancePrice(customerProdSizeFM.getCustomer().getID(), customerProdSizeFM.getProduct().getID(), getSpecialSizeStarID(), customerProdSizeFM.getFinishingMethod().getID(), date);
                    }
                    return price;
                }
                return null;
            }
            case 10:
                return findCustomerSpecialChargePrice((CustomerSpecialCharge) po, ((CustomerSpecialCharge) po).getCustomer(), date);

            // Types 100, 105 and 1000 run the wash lookup with a fixed internal type of 2, 5 and
            // 3, skipping the COG/LOG choice.
            case 100:
                return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 2, exactMatchPLPC);
            case 104:
                return findCustomerLoanPrice((ProductListPerCustomer) po, date);
            case 105:
                return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 5, exactMatchPLPC);
            case 106:
                return findCustomerResidentialRentPrice((ResidentialRent) po, date);
            case 108:
                return findCustomerMinResValueAmount((ProductListPerCustomer) po, date, true);

            case 1000:
                return (GenericPrice) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, true, true, true, 3, exactMatchPLPC);

        }
        return null;
    }

    @Override
    public GenericDiscount findCustomerDiscount(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
        switch (priceType) {
            case 1: {
                // Only wash, rent and weight have discounts; all other types give null.
                return (GenericDiscount) findCustomerWashPriceDiscount((ProductListPerCustomer) po, date, false, 0);
            }
            case 2: {
                return (GenericDiscount) findCustomerRentPriceDiscount((ProductListPerCustomer) po, date, false);
            }
            case 5: {
                return (GenericDiscount) findCustomerWeightPriceDiscount((WeighingCategoryPerCustomer) po, date, false);
            }
        }
        return null;
    }

    /**
     * Convenience form that asks for prices, not discounts, and not for contract products.
     */
    public ArrayList findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject po, Date date, Date endDate) throws ServerArchipelException {
        return findGeneralPrice(priceType, priceList, po, date, endDate, true, false);
    }

    @Override
    public ArrayList findGeneralPrice(int priceType, PersistentObject priceList, PersistentObject po, Date date, Date endDate, boolean price, boolean forContractProduct) throws ServerArchipelException {
        switch (priceType) {
            case 1: {
                return findGeneralWashPriceDiscount(priceList, (ProductListPerCustomer) po, date, price, endDate, forContractProduct);
            }
            case 2: {
                return findGeneralRentPriceDiscount(priceList, (ProductListPerCustomer) po, date, price, endDate, forContractProduct);
            }
            case 3: {
                return findGeneralReplacementSalesPrice((GeneralPriceList) priceList, (ProductListPerCustomer) po, date, price, endDate, forContractProduct);
            }
            case 4: {
                // Type 4 ignores the price argument and always asks for the sales price.
                return findGeneralReplacementSalesPrice((GeneralPriceList) priceList, (ProductListPerCustomer) po, date, false, endDate, forContractProduct);
            }
            case 5: {
                return findGeneralWeightPriceDiscount(priceList, (WeighingCategoryPerCustomer) po, date, price, endDate);
            }
            case 7: {
                return findGeneralEmblemPrice((GeneralPriceList) priceList, (EmblemTemplateLine) po, date, endDate);
            }
            case 9: {

                // Type 9 needs a price list. A product line is turned into a CustomerProdSizeFM
                // whose last constructor argument is 0, so both object kinds go through one
                // lookup. Without a list or with another object type, control falls through to
                // null.
                if (priceList != null) {
                    if (po instanceof ProductListPerCustomer) {
                        CustomerProdSizeFM custProdFM = new CustomerProdSizeFM(((ProductListPerCustomer) po).getCustomer(), ((ProductListPerCustomer) po).getProduct(), ((ProductListPerCustomer) po).getSizeDefinition(), ((ProductListPerCustomer) po).getFinishingMethod(), 0);
                        return findGeneralInsurancePriceForGPL((GeneralPriceList) priceList, custProdFM, date, endDate);
                    } else if (po instanceof CustomerProdSizeFM) {
                        return findGeneralInsurancePriceForGPL((GeneralPriceList) priceList, (CustomerProdSizeFM) po, date, endDate);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public GenericPrice findGeneralPrice(int priceType, GeneralPriceList priceList, PersistentObject po, Date date,
            boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        switch (priceType) {
        case 2:
            long custId = ((ProductListPerCustomer) po).getCustomer().getID();
            // -1 is passed when no standard size billing group exists.
            long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
            if (hasChargeSpecialSize()) {
                // A customer ID of zero or less, or a customer who should be charged the special
                // rent price, uses the lookup without a fixed size billing group. Every other case
                // is pinned to the standard group, or -1 when there is none.
                if (custId <= 0 || shouldChargeSpecialRentPrice(custId)) {
                    return findGeneralRentPriceBySizeBillingGroup(priceList, (ProductListPerCustomer) po,
                            date, orderStartDateDesc, exactMatchStartDate);
                } else {
                    return findGeneralRentPriceBySizeBillingGroup(priceList, (ProductListPerCustomer) po,
                            date, orderStartDateDesc, exactMatchStartDate,  standardSizeBillingGroupID);
                }
            } else{
                return findGeneralRentPriceBySizeBillingGroup(priceList, (ProductListPerCustomer) po, date,
                        orderStartDateDesc, exactMatchStartDate,  standardSizeBillingGroupID);
            }

        case 3:
            if (hasChargeSpecialSize() && PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions())) {
                return findGeneralReplacementSalesPriceBySizeBillingGroup(priceList,
                        (ProductListPerCustomer) po, date, true);
            }
            return findGeneralReplacementSalesPrice(priceList, (ProductListPerCustomer) po, date, true);

        case 4:
            if (po instanceof ProductListPerCustomer) {
                if (hasChargeSpecialSize() && PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions())) {
                    return findGeneralReplacementSalesPriceBySizeBillingGroup(priceList,
                            (ProductListPerCustomer) po, date, false);
                }
                return findGeneralReplacementSalesPrice(priceList, (ProductListPerCustomer) po, date, false);
            } else {
                // An emblem template line without both a product and a size gets no sales price.
                // Control then breaks out of the switch, and the method returns null.
                if (((EmblemTemplateLine) po).getProduct() != null && ((EmblemTemplateLine) po).getSizeDefinition() != null) {
                    return findGeneralEmblemSalesPrice(priceList, (EmblemTemplateLine) po, date);
                }
                break;
            }

        case 7:
            return findGeneralEmblemPrice(priceList, (EmblemTemplateLine) po, date);

        case 10:
            return findGeneralSpecialChargePrice(priceList, (CustomerSpecialCharge) po, date);

        case 104:
            return findGeneralLoanRentPrice(priceList, (ProductListPerCustomer) po, date);

        case 5:
            return (GenericPrice) findGeneralWeightPriceDiscount(priceList, (WeighingCategoryPerCustomer) po, 
                    date, true);

        case 9:
            if (po instanceof ProductListPerCustomer) {
                CustomerProdSizeFM custProdFM = new CustomerProdSizeFM(((ProductListPerCustomer)po).getCustomer(),
                        ((ProductListPerCustomer)po).getProduct(), ((ProductListPerCustomer)po).getSizeDefinition(),
                        ((ProductListPerCustomer)po).getFinishingMethod(), 0);
                return findGeneralInsurancePriceForGPL(priceList,  custProdFM, date);
            } else if (po instanceof CustomerProdSizeFM) {
                //if called from contract prices
                return findGeneralInsurancePriceForGPL(priceList ,  (CustomerProdSizeFM) po, date);
            }
            // any other object is handled as a special charge
            return findGeneralSpecialChargePrice(priceList, (CustomerSpecialCharge) po, date);
            
        case 106:
            return findGeneralResidentialRentPrice(priceList, (ResidentialRent) po, date);
           
        case 12:
        	return findGeneralSpecialSizeChargeRentPrice(priceList, (IssueHistory) po, date);
        	
        case 100:
            // washCOGPrice is instance state, read while the wash price is looked up. It is set
            // only around this call and then cleared, so later lookups on the same helper are not
            // affected. If the lookup throws, the flag stays true. The prototype scope gives each
            // user its own helper holding this state.
            if (washCOGPriceSeparate) {
                washCOGPrice = true;
            }
            GenericPrice washPrice = (GenericPrice) findGeneralWashPriceDiscount(priceList,
                    (ProductListPerCustomer) po, date, true);
            if (washCOGPriceSeparate) {
                washCOGPrice = false;
            }
            return washPrice;

        case 105:
            return (GenericPrice) findGeneralWashPriceDiscount(priceList, (ProductListPerCustomer) po, date, true,
                    5);
        
    case 1:
    	int washPriceType = 1;
        // The same condition is checked before and after the lookup, so the flag is only cleared
        // when this branch set it. The product must have COG enabled and LOG disabled, and the
        // system must price COG separately.
        if (((ProductListPerCustomer) po).isCOGEnabled(hasSsCogEnabled()) && !(((ProductListPerCustomer) po).isLOGEnabled()) && washCOGPriceSeparate)
            {
        	washCOGPrice = true;
            }
        GenericPrice washPrice2 = (GenericPrice) findGeneralWashPriceDiscount(priceList,
                (ProductListPerCustomer) po, date, true);
        if (((ProductListPerCustomer) po).isCOGEnabled(hasSsCogEnabled()) && !(((ProductListPerCustomer) po).isLOGEnabled()) && washCOGPriceSeparate)
            {
            washCOGPrice = false;
            }
    	return washPrice2;
    	
        }
        // Reached for price types with no case, and for an emblem line that has no product or
        // size.
        return null;
    }

    private GenericPrice findGeneralSpecialSizeChargeRentPrice(GeneralPriceList generalPriceList, IssueHistory ih,
			Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {
			// Rows are ordered by STARTDATE descending and only the first is read. This gives the
			// price that was in effect on the date: the latest one starting on or before it.
			String sqlStatement = " select "
		            + "GENERALSPECSIZECHARGEPRICE_ID, GENERALPRICELIST_ID, TIMESTAMP, SYSTEMUSER_ID, PRICE, STARTDATE "
		            + " from GENERALSPECSIZECHARGEPRICE "
		            + " where GENERALPRICELIST_ID = ? "
		            + " and PRODUCT_ID = ? and SIZEDEFINITION_ID =? "
		            + " and STARTDATE <= ?"
		            + " order by STARTDATE desc";
		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
		    stmt.setLong(idx++, generalPriceList.getID());
		    stmt.setLong(idx++, ih.getProduct().getID());
		    stmt.setLong(idx++, ih.getSizeDefinition().getID());
		    stmt.setDate(idx++, date);
		    rs = stmt.executeQuery();
		    if (rs.next()) {
		    	GeneralSpecSizeChargePrice grp = new GeneralSpecSizeChargePrice(rs.getLong(1));
		        grp.setGeneralPriceList(generalPriceList);
		        grp.setProduct(ih.getProduct());
		        grp.setSizeDefinition(ih.getSizeDefinition());
		        grp.setTimestamp(rs.getTimestamp(3));
		        grp.setSystemUserID(rs.getLong(4));
		        grp.setPrice(rs.getDouble(5));
		        grp.setStartDate(rs.getDate(6));
		        return grp;
		        
		    } else {
		        return null;
		    }
		} catch (Exception e) {
			// Errors are passed to the server exception handler and the method returns null. To a
			// caller, a failed query then looks the same as having no price.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// The connection belongs to the transaction and is left open. Only the result set and
			// statement are closed here.
			DbUtils.close(rs, stmt);
		}
	}

	@Override
    public GenericDiscount findGeneralDiscount(int discountType, GeneralDiscountList discountList, PersistentObject po,
            Date date) throws ServerArchipelException {
        switch (discountType) {
        case 1:
            return (GenericDiscount) findGeneralWashPriceDiscount(discountList,
                    (ProductListPerCustomer) po, date, false);

        case 2:
            return (GenericDiscount) findGeneralRentPriceDiscount(discountList, (ProductListPerCustomer) po, date,
                    false, true, false);

        case 5:
            return (GenericDiscount) findGeneralWeightPriceDiscount(discountList,
                    (WeighingCategoryPerCustomer) po, date, false);

        default:
            return null;
        }
    }

    @Override
    public GenericDiscount findDiscount(int discountType, PersistentObject po, Date date)
            throws ServerArchipelException {
        if (!isPriceApplicable(discountType, po)) {
            return null;
        }

        Customer customer = null;
        if (discountType == 5) {
            customer = ((WeighingCategoryPerCustomer) po).getCustomer();
        } else {
            // A Customer is built from the ID alone, so this branch never gives null. The null
            // check below only matters for the weighing category case.
            customer = new Customer(((ProductListPerCustomer) po).getCustomerID());
        }
        if (customer == null) {
            return null;
        }

        // The active lists are queried with false, which here asks for discount lists rather than
        // price lists.
        ArrayList discountLists = getAllActivePriceLists(customer, discountType, date, false);

        return findDiscount(discountType, discountLists, po, date);
    }

    @Override
    public GenericDiscount findDiscount(int discountType, ArrayList discountLists, PersistentObject po, Date date)
            throws ServerArchipelException {
        return findDiscount(discountType, discountLists, po, date, true);
    }

    @Override
    public GenericDiscount findDiscount(int discountType, ArrayList discountLists, PersistentObject po, Date date,
            boolean checkPriceApplicable) throws ServerArchipelException {

        // Callers that have already checked applicability can pass false to skip the repeated
        // check.
        if (checkPriceApplicable && !isPriceApplicable(discountType, po)) {
            return null;
        }

        if (discountLists == null || discountLists.size() == 0) {
            return null;
        }
    
        // Lists are tried in the order given, and the first one that gives a discount wins. Its
        // list priority is copied onto the discount. If no list matches, the result is null.
        Iterator it = discountLists.iterator();
        while (it.hasNext()) {
            DiscountListPerCustomer discountListPerCustomer = (DiscountListPerCustomer) it.next();
            
            GenericDiscount discount = null;
            if (discountListPerCustomer.getGeneralDiscountList() == null) {
                //if generalDiscountListID is null, it means that the discount is customer
                discount = findCustomerDiscount(discountType, po, date);
            } else {
                discount = findGeneralDiscount(discountType, discountListPerCustomer.getGeneralDiscountList(), po, date);
            }
            
            if (discount != null) {
                discount.setPriority(discountListPerCustomer.getPriority());
                return discount;
            }
        }
        
        return null;
    }

    @Override
    public void saveAllCustomerPrices(int priceType, PersistentObject parent, ArrayList prices) throws ServerArchipelException {
        saveAllCustomerPrices(priceType, parent, prices, false);
    }

    @Override
    public void saveAllCustomerPrices(int priceType, PersistentObject parent, ArrayList prices,
            boolean contractPrices) throws ServerArchipelException {
        
        // A null or empty list saves nothing. For contract prices this also means no contract
        // price list is created.
        if (prices == null || prices.isEmpty()) {
            return;
        }
        
        //choose the persistent delegate of prices
        IPersistenceDelegate pd = getPricePDForType(priceType);
        if (contractPrices) {
            if (parent instanceof ContractEmbTemp) {
                pd = pdContractEmbTempPrice;
            }
            if (parent instanceof ContractEmbTempLine) {
                // Type 7 line prices without a product are saved directly as contract emblem line
                // prices. All other contract line prices are saved through the contract's general
                // price list. The whole list is handed over there, and the per-price loop is
                // skipped.
                if (priceType == 7 
                        && ((ContractEmbTempLine)parent).getProduct() == null) {
                    pd = pdContractEmbTempLinePrice;
                } else {
                    //a contract pricelist will be associated with the contract
                    //then line prices will be saved for this pricelist
                    long contractID = ((ContractEmbTempLine)parent).getContractEmbTemp().getContractID();
                    Contract contract = new Contract(contractID);
                    pdContract.loadInfo(contract);
                    saveAllGeneralContractPrices(priceType, contract, prices);
                    return;
                }
            }
        }
        
        // The parent is set on each price before it is saved. A parent of the wrong type throws
        // ClassCastException.
        Iterator it = prices.iterator();
        GenericPrice gp = null;
        while (it.hasNext()) {
            gp = (GenericPrice) it.next();
            
            // set parent
            if (gp instanceof CustomerRentPrice) {
            	((CustomerRentPrice) gp).setProductListPerCustomer((ProductListPerCustomer)parent);
            }
            if (gp instanceof CustomerWashPrice) {
            	((CustomerWashPrice) gp).setProductListPerCustomer((ProductListPerCustomer)parent);
            }
            if (gp instanceof EmblemTemplateLinePrice) {
            	((EmblemTemplateLinePrice) gp).setEmblemTemplateLine((EmblemTemplateLine)parent);
            }
            if (gp instanceof EmblemTemplatePrice) {
            	((EmblemTemplatePrice) gp).setEmblemTemplate((EmblemTemplate)parent);
            }
            if (gp instanceof CustomerMinResValueAmount) {
            	((CustomerMinResValueAmount) gp).setProductListPerCustomer((ProductListPerCustomer)parent);
            }
            if (gp instanceof ContractEmbTempPrice) {
                ((ContractEmbTempPrice) gp).setContractEmbTemp((ContractEmbTemp)parent);
            }
            if (gp instanceof ContractEmbTempLinePrice) {
                ((ContractEmbTempLinePrice) gp).setContractEmbTempLine((ContractEmbTempLine)parent);
            }
            
            // save according to the db flag
            if (pd != null) {
                switch (gp.getDbFlag()) {
                case 'I':
                    if (parent instanceof ProductListPerCustomer) {
                        // The size billing group must be set before create, so it is saved with
                        // the row. The special copies are created after create, so each one copies
                        // the finished base price.
                        setSizeBillingGroup(parent, gp); 
                        pd.create(gp);
                        if (gp instanceof CustomerRentPrice) {
                            createSpecialCustomerRentPrices((ProductListPerCustomer)parent, (CustomerRentPrice)gp);
                        } else if (gp instanceof CustomerSalesPrice) {
                            createSpecialCustomerSalesPrices((ProductListPerCustomer)parent, (CustomerSalesPrice)gp);
                        } else if (gp instanceof CustomerReplacementPrice) {
                            createSpecialCustomerReplacementPrices((ProductListPerCustomer)parent, (CustomerReplacementPrice)gp);
                        }
                    } else {
                        pd.create(gp);
                    }
                    break;
                case 'U':
                    pd.store(gp);
                    break;
                case 'D':
                    pd.remove(gp.getID());
                    break;
                }
            }
        }
    }

    @Override
    public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, ArrayList prices)
            throws ServerArchipelException {
        // An existing contract price list has its lines replaced and stored. Otherwise a new
        // active, default general list is built from the contract's code, currency and user group.
        // A contract price list is then created covering the contract's start and end dates.
        ContractPriceList cpl = pdContractPriceList.getGeneralPriceListForContract(priceType, contract, true);
        if (cpl != null) {
            cpl.getGeneralPriceList().setPriceLines(prices);
            pdGeneralPriceList.actionsAfterStorePO(cpl.getGeneralPriceList());
            
        } else {
            GeneralPriceList generalpricelist = new GeneralPriceList();
            generalpricelist.setPriceType(priceType);
            generalpricelist.setCode(contract.getCode());
            generalpricelist.setDescription(contract.getDescription());
            generalpricelist.setActive(true);
            generalpricelist.setAutoPriceUpdate(true);
            generalpricelist.setPriceIndexCode(null);
            generalpricelist.setCurrency(contract.getCurrency());
            generalpricelist.setSystemUserID(getSession().getSysUserProfile().getID());
            generalpricelist.setTimestamp(new Timestamp(System.currentTimeMillis()));
            generalpricelist.setUsage(1);
            generalpricelist.setUserGroup(contract.getUserGroup());
            generalpricelist.setDefaultPriceList(true);
            generalpricelist.setPriceLines(prices);
            // The general list is created first, because the new contract price list refers to it.
            pdGeneralPriceList.create(generalpricelist);
            
            cpl = new ContractPriceList();
            cpl.setContract(contract);
            cpl.setGeneralPriceList(generalpricelist);
            cpl.setStartDate(contract.getStartDate());
            cpl.setEndDate(contract.getEndDate());
            cpl.setAgreed(true);
            cpl.setSystemUserID(getSession().getSysUserProfile().getID());
            cpl.setTimestamp(new Timestamp(System.currentTimeMillis()));
            cpl.setPriceType((short)priceType);
            pdContractPriceList.create(cpl);
        }
        
        return cpl;
    }
    
    
    
	/**
	 * Check if we should charge size surcharge. If yes, set it by size billing group.
	 * @param parent
	 * @param gp
	 * @throws ServerArchipelException 
	 */
	@Override
	public void setSizeBillingGroup(PersistentObject parent, GenericPrice gp) throws ServerArchipelException {
	    
	    // Only rent, sales and replacement prices carry a size billing group. Other price types
	    // are left unchanged.
	    if (!( gp instanceof CustomerRentPrice 
	            || gp instanceof CustomerSalesPrice || gp instanceof CustomerReplacementPrice)) {
	        return;
	    }
        boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(((ProductListPerCustomer) parent)
                .getCustomer().getID());
	    if (hasChargeSpecialSize() && customerUsesSPecialPrices) {
	        // The "*" size maps to the standard size billing group. Every other size uses the
	        // default group for that product and size. Nothing is set unless the system charges
	        // special sizes and the customer uses size surcharge pricing.
	        if ("*".equals(((ProductListPerCustomer) parent).getSizeDefinition().getCode())) {
	            SizeBillingGroup standardSizeBillingGroup = pdSizeBillingGroup.getStandardSizeBillingGroup();
	            setBillingGroupsForSpecialPrices(gp, standardSizeBillingGroup);
	        } else {
	            setBillingGroupsForSpecialPrices(gp, productService.getDefaultSizeBillingGroupForProductSize(
	                    ((ProductListPerCustomer) parent).getProduct().getID(), ((ProductListPerCustomer) parent)
	                            .getSizeDefinition().getID()));
	        }
	    }
	}
	
    private void setBillingGroupsForSpecialPrices(GenericPrice gp, SizeBillingGroup standardSizeBillingGroup) {
        
        if (gp instanceof CustomerRentPrice) {
        	((CustomerRentPrice) gp).setSizeBillingGroup(standardSizeBillingGroup);
        }
        if (gp instanceof CustomerSalesPrice) {
        	((CustomerSalesPrice) gp).setSizeBillingGroup(standardSizeBillingGroup);
        }
        if (gp instanceof CustomerReplacementPrice) {
        	((CustomerReplacementPrice) gp).setSizeBillingGroup(standardSizeBillingGroup);
        }
    }    

    /**
     * For a "*" size, when the customer uses special size based surcharges, creates a copy of the rent price
     * for each size billing group of the product group with its surcharge percentage applied.
     */
    @Override
    public void createSpecialCustomerRentPrices(ProductListPerCustomer plpc, CustomerRentPrice customerRentPrice) throws ServerArchipelException {
        boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer()
                .getID());
        // All four conditions must hold: the system charges special sizes, the size code is "*",
        // the customer uses size surcharge pricing, and the options include rent prices. Otherwise
        // no copies are made.
        if (!(hasChargeSpecialSize() && "*".equals(plpc.getSizeDefinition().getCode()) && customerUsesSPecialPrices && PriceTypeBySSChargeSpecialSize
                .isForRentPrice(getSSSizeSpecialChargeOptions()))) {
            return;
        }
        
        // If the product has no product group, this result is null and the next line fails. An
        // empty list of groups creates no extra prices.
        ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(plpc.getProduct().getID());
        ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
        
        for (SizeBillGroupPerProdGroup sizeBillGroupPerPG : sizeBillGroupPerPGList) {
            // Each size billing group gets its own copy, so the price object passed in keeps its
            // base price and its own size billing group. One rent price row is created per group
            // of the product group, besides the row the caller already created.
            CustomerRentPrice customerRentPriceCopy = (CustomerRentPrice) customerRentPrice.makeCopy();
            customerRentPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
            double price = customerRentPriceCopy.getPrice();
            // Worked example: a rent price of 10.00 with a 15% surcharge becomes 10.00 * 115 /
            // 100.0 = 11.50. A zero surcharge keeps the price, and a negative one lowers it. The
            // price is read from the copy, so each group is based on the original price and
            // surcharges never add up.
            customerRentPriceCopy.setPrice((price * (100+ sizeBillGroupPerPG.getSurchargePercentage()) / 100.0));        
            pdCustomerRentPrice.create(customerRentPriceCopy);
        }
    }

	@Override
	public void createSpecialCustomerSalesPrices(ProductListPerCustomer plpc, CustomerSalesPrice customerSalesPrice) throws ServerArchipelException
	{
			
		boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());	
		
		// Extra per-size-group prices are only made for the wildcard "*" size definition, when the
		// special-size charge option is on, the customer uses size surcharge pricing and the
		// configured option covers sales prices. Otherwise nothing is created.
		if(hasChargeSpecialSize() && "*".equals(plpc.getSizeDefinition().getCode())
			&&  customerUsesSPecialPrices 
			&& PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions()))
		{
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(plpc.getProduct().getID());
			ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList)
			{
				// Each size billing group gets its own copy, so the price passed in is never
				// changed and is not created by this method.
				CustomerSalesPrice customerSalesPriceCopy = (CustomerSalesPrice)customerSalesPrice.makeCopy();
				customerSalesPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = customerSalesPriceCopy.getPrice();
				// Applies the size billing group's surcharge percentage to the base price. For
				// example, a base of 20.0 with a 15 percent surcharge gives 20.0 * 115 / 100.0 =
				// 23.0. A negative percentage lowers the price.
				customerSalesPriceCopy.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100.0);
				pdCustomerSalesPrice.create(customerSalesPriceCopy);
			}
		}
	}
		
	@Override
	public void createSpecialCustomerReplacementPrices(ProductListPerCustomer plpc, CustomerReplacementPrice customerReplacementPrice) throws ServerArchipelException
	{
		
		boolean customerUsesSPecialPrices = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());				
		// Same conditions as for sales prices, but checked against the replacement-price option.
		if(hasChargeSpecialSize() && "*".equals(plpc.getSizeDefinition().getCode())
			&&  customerUsesSPecialPrices 
			&& PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions()))
		{			
			ProductGroup productGroup = pdProductGroup.getProductGroupForProduct(plpc.getProduct().getID());
			ArrayList<SizeBillGroupPerProdGroup> sizeBillGroupPerPGList = pdSizeBillGroupPerProdGroup.loadAll(productGroup.getID());
			for(SizeBillGroupPerProdGroup sizeBillGroupPerPG: sizeBillGroupPerPGList)
			{
				// Each size billing group gets its own copy, so the replacement price passed in
				// keeps its original price and size group.
				CustomerReplacementPrice customerReplacementPriceCopy = (CustomerReplacementPrice)customerReplacementPrice.makeCopy();
				customerReplacementPriceCopy.setSizeBillingGroup(sizeBillGroupPerPG.getSizeBillingGroup());
				double price = customerReplacementPriceCopy.getPrice();
				customerReplacementPriceCopy.setPrice(price*(100+sizeBillGroupPerPG.getSurchargePercentage())/100.0);
				pdCustomerReplacementPrice.create(customerReplacementPriceCopy);
			}
		}
	}
	
	/**
	 * Each discount carries a DB flag. 'I' creates it, 'D' removes it by ID and 'U' stores it; any
	 * other flag is skipped. A null or empty list returns before the delegate is looked up.
	 */
	@Override
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parent, ArrayList discounts) throws ServerArchipelException {
		if (discounts == null || discounts.isEmpty())
			return;
			
		IPersistenceDelegate pd = getDiscountPDForType(priceType);

		for(Iterator it = discounts.iterator(); it.hasNext();) {
			GenericDiscount gp = (GenericDiscount)it.next();
			
			// Rent and wash discounts are re-linked to the parent first. For these types the
			// parent must be a ProductListPerCustomer, or the cast fails.
			if(gp instanceof CustomerRentDiscount)
				((CustomerRentDiscount)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
			if(gp instanceof CustomerWashDiscount)
				((CustomerWashDiscount)gp).setProductListPerCustomer((ProductListPerCustomer)parent);
						
			switch(gp.getDbFlag()) {
				case 'I' :
					pd.create(gp);
					break;
				case 'D' :
					pd.remove(gp.getID());
					break;
				case 'U' :
					pd.store(gp);
					break;
			}
		}
			
	}
	
	/**
	 * Returns null when the price type does not apply to the parent, and also for any type not
	 * listed in the switch. Callers must handle a null list.
	 */
	@Override
	public ArrayList getAllCustomerPrices(int priceType, PersistentObject parent) throws ServerArchipelException {
		if (!isPriceApplicable(priceType, parent))
			return null;
		switch(priceType) {
		 case 1: 
	        return getAllCustomerWashPriceDiscounts((ProductListPerCustomer) parent, true);
		   
		 case 2: 
			ProductListPerCustomer plpc = (ProductListPerCustomer)parent;
			// Rent types 2 and 4 use changes-per-week prices and type 8 uses invoice-frequency
			// prices. Any other rent type uses the plain rent prices with their discounts.
			if(plpc.getRentType(hasUnderUse()) == 2 || 
			   plpc.getRentType(hasUnderUse()) == 4)
				return getAllCustomerChangesPerWeekPrices((ProductListPerCustomer)parent);
			else
				if (plpc.getRentType(hasUnderUse()) == 8)
					return getAllCustomerInvoiceFrequencyPrices((ProductListPerCustomer)parent);
				else
					return getAllCustomerRentPriceDiscounts((ProductListPerCustomer)parent, true);
		 case 3:
			return getAllCustomerReplacementSalesPrice((ProductListPerCustomer)parent, true);
		 case 4:
			// For a contract emblem line, the first general price list found for the contract
			// (type 4) wins. If there is none, the code drops through to the template and PLPC
			// lookups below.
			if(parent instanceof ContractEmbTempLine) {
				long contractID = ((ContractEmbTempLine)parent).getContractEmbTemp().getContractID();
				ArrayList<GeneralPriceList> generalpriceLists = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, 4);
				if(generalpriceLists != null && generalpriceLists.size() > 0) {
					return getAllGeneralEmblemSalesPrices(generalpriceLists.get(0), (ContractEmbTempLine)parent, null);
				}								
			}   
			if(parent instanceof EmblemTemplateLine) { 
				return getAllCustomerSalesPrice((EmblemTemplateLine)parent);
		    }
		    // Reached for any parent that is not an EmblemTemplateLine, so a ContractEmbTempLine
		    // with no general list ends up in this ProductListPerCustomer cast.
		    return getAllCustomerReplacementSalesPrice((ProductListPerCustomer)parent, false);
		 case 5:
			 return getAllCustomerWeighPriceDiscounts((WeighingCategoryPerCustomer)parent, true);
		 case 7: 
			if(parent instanceof ContractEmbTempLine) {
				//if product is not null get the general price,
				//otherwise get the contractEmbTempLinePrice
                if(((ContractEmbTempLine)parent).getProduct() != null) {
                	long contractID = ((ContractEmbTempLine)parent).getContractEmbTemp().getContractID();
    				ArrayList<GeneralPriceList> generalpriceLists = pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, 7);
    				if(generalpriceLists != null && generalpriceLists.size() > 0) {
    					return getAllGeneralEmblemPrices(generalpriceLists.get(0), (ContractEmbTempLine)parent, null);
    				}
    				else {
    					// A contract line with a product but no general list of type 7 gets no
    					// prices. It does not fall back to the contract line's own prices.
    					return null;
    				}
                }
			    return getAllContractEmbTempLinePrices((ContractEmbTempLine)parent);
			}
			else 
			   return getAllCustomerEmblemPrices((EmblemTemplateLine)parent);
			
		 case 8:
			 if(parent instanceof ContractEmbTemp) //Price from the Contract - not from template. 
				 return getAllContractEmbTempPrices((ContractEmbTemp)parent);
			 else
				 return getAllCustomerEmblemTemplatePrices((EmblemTemplate)parent);
		 case 9:
			 return getAllInsurancePrices(parent);
		 case 10: 
			 return getAllCustomerSpecialChargePrices((CustomerSpecialCharge)parent);
		 case 105: 
			 return getAllCustomerWashPricesType((ProductListPerCustomer)parent, 5);
		 case 104:
			 return getAllCustomerLoanPrices((ProductListPerCustomer)parent);
		 case 106:
			 return getAllCustomerResidentialRentPrices((ResidentialRent)parent);
		 case 108:
			 return getAllCustomerMinResValueAmounts((ProductListPerCustomer)parent);
		 case 1000:
			 return getAllCustomerWashPricesType((ProductListPerCustomer)parent, 3);
		}
		return null;
	}
	
	
	@Override
	public ArrayList getAllBudgetProtectionCustomerPrices(PersistentObject parent, int priceComponent) throws ServerArchipelException{
		return pdCustomerBgProtectionPrice.getAllCustomerBgProtectionPrices((ProductListPerCustomer)parent, priceComponent);
	}
	
	/**
	 * Only the first enabled insurance option is used, checked in the order image care, easy care,
	 * then PLPC insurance. If none is enabled the result is null.
	 */
	private ArrayList getAllInsurancePrices(PersistentObject parent) throws ServerArchipelException {
		if(hasImageCare())
			return pdCustomerImageCarePrice.getAllCustomerImageCarePrices((ProductListPerCustomer)parent);
		else
			if(hasEasyCare())
				return pdCustomerEasyCarePrice.getAllCustomerEasyCarePrices((ProductListPerCustomer)parent);
			else
				if(hasCustomerInsurancePriceProduct())
					return pdPLPCInsurancePrice.getAllPLPCInsurancePrices((ProductListPerCustomer)parent);
		return null;
	}
	
	
	@Override
	public ArrayList getAllCustomerDiscounts(int priceType, PersistentObject parent) throws ServerArchipelException {
		if (!isPriceApplicable(priceType, parent))
			return null;
		switch(priceType) {
		case 1: 
	        return getAllCustomerWashPriceDiscounts((ProductListPerCustomer)parent, false);
		case 2:
			return getAllCustomerRentPriceDiscounts((ProductListPerCustomer)parent, false);
		case 5:
			 return getAllCustomerWeighPriceDiscounts((WeighingCategoryPerCustomer)parent, false);
		}	
		
		return null;
	}
	
	@Override
	public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException {
		// The delegate chosen by price type is overridden by the runtime class of the price, so
		// general, contract and contract-line prices are removed through their own delegates. If
		// no delegate is found, nothing is deleted.
		IPersistenceDelegate<? extends GenericPrice> pd = getPricePDForType(priceType);
		if(price instanceof GeneralEmblemPrice)
			pd = pdGeneralEmblemPrice;
		if(price instanceof GeneralSalesPrice) {
			pd = pdGeneralSalesPrice;
		}
		if(price instanceof ContractEmbTempPrice) {
			pd = pdContractEmbTempPrice;
		}
		if(price instanceof ContractEmbTempLinePrice) {
			pd = pdContractEmbTempLinePrice;
		}
		if(pd !=null)
			pd.remove(price.getID());
	}
	
	@Override
	public void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException {
		// Only types 1, 2 and 5 have a discount delegate. Any other type gives null here.
		IPersistenceDelegate pd = getDiscountPDForType(priceType);
		pd.remove(discount.getID());
	}
	
	@Override
	public Hashtable getSpecificPriceListPriorities(long customerID, Date date) throws ServerArchipelException {
		return getSpecificListPriorities(customerID, date, true);
	}
	@Override
	public Hashtable getSpecificDiscountListPriorities(long customerID, Date date) throws ServerArchipelException {
		return getSpecificListPriorities(customerID, date, false);
	}
	
	@Override
	public double findCustomerProductPrice (long customerID, long productID, Date date) throws ServerArchipelException {	
		
      	// Looks up the product with a fixed "*" size definition, the first finishing method found,
      	// billing method 1 and no changes per week, then resolves the price as rent type 2.
      	long finishingMethodID = pdProductListPerCustomer.getFirstFinishingMethodForProduct(customerID, productID, date, 3, true);
    		   
    		
    	// -999 is the marker for "no price" and is returned both here and when no price is found.
    	// Callers must test for it instead of treating it as a price.
    	if(finishingMethodID == -1) //No finishing method is defined for product in PLPC
    		return -999;
    	   
    	ProductListPerCustomer plpc = new ProductListPerCustomer();
    	plpc.setCustomer(new Customer(customerID));
    	plpc.setProduct(new Product(productID));
    	plpc.setSizeDefinition(new SizeDefinition(getSpecialSizeStarID()));
    	plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));
    	plpc.setBillingMethod(1);
    	plpc.setChangesPerWeek(false);
    	
    	
	  	 GenericPrice gp = findPrice(2, plpc, date);
	  	 if (gp == null)  			
	  		return -999;
	  	 else 
	  		return gp.getPrice();
	  	 
    	
	}
	
	
	private Hashtable getSpecificListPriorities(long customerID, Date date, boolean price) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Hashtable hashtable = null;
		
		// The table and column names are built from PRICE or DISCOUNT, e.g. PRICELISTPERCUSTOMER
		// and GENERALPRICELIST_ID. Only customer-specific lists count, meaning those whose general
		// list ID is null or 0 and that are active on the given date (bounds included).
		String text = price ? "PRICE" : "DISCOUNT";
		
		try {
			String sqlStatement = (new StringBuilder("select distinct PRICETYPE, PRIORITY from "))
				.append(text)
				.append("LISTPERCUSTOMER ")	
				.append( "where CUSTOMER_ID = ? and ")
				.append("nvl(GENERAL").append(text).append("LIST_ID, 0) = 0 and ")
				.append("DATEACTIVE <= ? and ")
				.append("DATEINACTIVE >= ? ").toString();
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			
			hashtable = new Hashtable();
			
			// The map is keyed by price type. If the same type appears with more than one
			// priority, the last row read wins.
			while(rs.next())
				hashtable.put(rs.getInt(1), rs.getInt(2));
			
		return hashtable;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return hashtable;
		}
		
		finally {
			DbUtils.close(rs, stmt);
		}	
	}
	
	private IPersistenceDelegate<? extends GenericPrice> getPricePDForType (int priceType) {
		switch(priceType) {
		case 1: 
			return pdCustomerWashPrice;
		case 2:
		case 104:
			return pdCustomerRentPrice;
		case 3:
			return pdCustomerReplacementPrice;
		case 4:
			return pdCustomerSalesPrice;
		case 5:
			return pdCustomerWeightPrice;
		case 7:
			return pdEmblemTemplateLinePrice;
		case 8:
			return pdEmblemTemplatePrice;
		case 9:
		    if(hasImageCare())
		       return pdCustomerImageCarePrice;
		    else
		    	if(hasEasyCare())
		    		return pdCustomerEasyCarePrice;
		    	else
		    	  if(hasCustomerInsurancePriceProduct())
		    		  return pdPLPCInsurancePrice;
		    	  else
		    		  if(hasBudgetProtection())
		    			 return pdCustomerBgProtectionPrice;
		    // otherwise falls through to the special charge prices
		case 10:
			return pdCustomerSpecialChargePrice;
		case 106:
			return pdCustomerResidentialRentPrice;
		case 108:
			return pdCustomerMinResValueAmount;
			
		case 100:
		case 105:
			return pdCustomerWashPrice;
		}
		
		return null;
	}
	
	private IPersistenceDelegate getDiscountPDForType (int priceType) {
		
		switch(priceType) {
		case 1: 
			return pdCustomerWashDiscount;
		case 2:
			return pdCustomerRentDiscount;
		case 5:
			return pdCustomerWeightDiscount;
		}
		
		return null;
	}
	
	@Override
	public ArrayList getAllActivePriceLists(Customer customer, int priceType, Date date, boolean price) throws ServerArchipelException {
		if(customer == null)
			return null;
		
		// Type 100 prices are stored under wash price lists (type 1), so the lookup is remapped
		// before it is bound to PRICETYPE.
		if(priceType == 100)
			priceType = 1;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		String text = price ? "PRICE" : "DISCOUNT";
		long generalListID;

		try{
			// Lists active on the date come back ordered by ascending priority, so the first entry
			// is the one to use first.
			sqlStatement = (new StringBuilder("select "))
			.append(text).append("LISTPERCUSTOMER_ID, PRIORITY, DATEACTIVE, DATEINACTIVE, GENERAL")
			.append(text).append("LIST_ID ")
			.append("from ").append(text).append("LISTPERCUSTOMER ")
			.append("where CUSTOMER_ID = ? and ")
			.append("PRICETYPE = ? and ")
			.append("DATEACTIVE <= ? and ")
			.append("DATEINACTIVE >= ? ")
			.append("order by PRIORITY asc")
			.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());		
			stmt.setInt(2, priceType);
			stmt.setDate(3, date);
			stmt.setDate(4, date);
			rs = stmt.executeQuery();
													
			// The fetch size is only a sizing hint for the list. The result can hold more or fewer
			// rows than it.
			resultArrayList = new ArrayList(rs.getFetchSize());
			PriceListPerCustomer priceList;
			DiscountListPerCustomer discountList;
			
			while(rs.next()) {
				if(price) {
					priceList = new PriceListPerCustomer(rs.getLong(1), (short)priceType, rs.getShort(2), rs.getDate(3), rs.getDate(4), customer);
					generalListID = rs.getLong(5);
					// wasNull must be checked right after getLong, because getLong returns 0 for a
					// NULL column. A row with no general list, or with ID 0, is taken as
					// customer-specific and always kept. A row linked to a general list is kept
					// only while that general list is active.
					if(!rs.wasNull() && generalListID>0) {
						priceList.setGeneralPriceList(new GeneralPriceList(generalListID));
						pdGeneralPriceList.loadInfo(priceList.getGeneralPriceList());
						if(priceList.getGeneralPriceList().isActive())
							resultArrayList.add(priceList);
					}
					else
					  resultArrayList.add(priceList);
				}
				else {
					discountList = new DiscountListPerCustomer(rs.getLong(1), (short)priceType, rs.getShort(2), rs.getDate(3), rs.getDate(4), customer);
					generalListID = rs.getLong(5);
					// Unlike the price branch above, a general discount list ID of zero still
					// counts here. Only a NULL column skips the general list lookup.
					if(!rs.wasNull()) {
					  discountList.setGeneralDiscountList(new GeneralDiscountList(generalListID));
					  pdGeneralDiscountList.loadInfo(discountList.getGeneralDiscountList());
					  if(discountList.getGeneralDiscountList().isActive())
						  resultArrayList.add(discountList);
					}
					else
						resultArrayList.add(discountList);
				}	
			}
			return resultArrayList;	
		}
		catch(Exception e) {
			// Returns null, or the rows read so far, after the handler deals with the error.
			ExceptionHandlerServer.handle(e);
			return resultArrayList;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	private ArrayList findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, Date endDate) throws ServerArchipelException {
		return findCustomerWeightPriceDiscount(weighCategPerCustomer, date, price, true, endDate);
    }

    private PersistentObject findCustomerWeightPriceDiscount(
            WeighingCategoryPerCustomer weighCategPerCustomer,
            Date date,
            boolean price) throws ServerArchipelException {

        return findCustomerWeightPriceDiscount(weighCategPerCustomer,
                                               date,
                                               price,
                                               true);

    }

    private PreparedStatement selectCustomerWeightPriceDiscount(
            WeighingCategoryPerCustomer weighCategPerCustomer,
            Date date,
            boolean price,
            boolean searchPriorTo,
            boolean soil) throws ServerArchipelException {

        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();

        String text = (price ? "PRICE" : "DISCOUNT");

        try {


            // The ratification columns are appended after CREATIONTIMESTAMP, so they are columns 8
            // to 10 only when hasPriceRatification() is true. The readers depend on this order.
            String sqlStatement = "select CUSTOMERWEIGHT" + text +
                                  "_ID, " +
                                  text +
                                  ", " +
                                  "STARTDATE, SYSTEMUSER_ID, TIMESTAMP " + " , CREATIONUSER_ID \n" + " , CREATIONTIMESTAMP \n" +
                                  (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " :
                                   "") +
                                  "from CUSTOMERWEIGHT" + text + " " +
                                  "where WEIGHINGCATEGPERCUSTOMER_ID = ? ";

            if (searchPriorTo) {
                sqlStatement += "and STARTDATE <= ? ";
            }
            sqlStatement += "and SOIL = ? ";
            // Newest STARTDATE first, so with searchPriorTo the first row is the entry in force at
            // date.
            sqlStatement = sqlStatement + "order by STARTDATE desc ";
            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, weighCategPerCustomer.getID());

            if (searchPriorTo) {
                stmt.setDate(i++, date);
            }
            // This bind comes after the optional date, matching the order of the placeholders in
            // the SQL.
            stmt.setString(i++, soil ? "Y" : "N");

            return stmt;

        } catch (Exception e) {
            // The handler may throw; if it returns, the caller gets a null statement.
            ExceptionHandlerServer.handle(e);
            // Returning null here leaves the statement open, since the caller only closes the
            // statement it receives.
            return null;
        }

    }

    @Override
    public PersistentObject findCustomerWeightPriceDiscount(
            WeighingCategoryPerCustomer weighCategPerCustomer,
            Date date,
            boolean price,
            boolean searchPriorTo) throws ServerArchipelException {


        ResultSet rs = null;
        PreparedStatement stmt = null;
        // Invoice methods 2 and 4 select the SOIL = 'Y' rows; every other method selects the 'N'
        // rows.
        boolean soil = (weighCategPerCustomer.getInvoiceMethod() == 2) ||
                       (weighCategPerCustomer.getInvoiceMethod() == 4);

        try {

            stmt = selectCustomerWeightPriceDiscount(weighCategPerCustomer,
                                                     date,
                                                     price,
                                                     searchPriorTo,
                                                     soil);

            // If building the statement failed, stmt is null here; the NullPointerException is
            // caught below and null is returned.
            rs = stmt.executeQuery();

            // When there is no matching row, null is returned rather than an object.
            if (!rs.next()) {
                return null;
            }

            PersistentObject po = null;

            // Columns 1 to 7 are always present; 8 to 10 are read only when the ratification
            // columns were selected with the same flag.
            if (price) {
                // Timestamps idx = 7 & 10
                if (hasPriceRatification()) {
                    po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                } else {
                    po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7));
                }
            } else {
                if (hasPriceRatification()) {
                    po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                } else {
                    po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7));
                }


            }

            // Columns 4 and 5 are SYSTEMUSER_ID and TIMESTAMP, set after construction for every
            // row type.
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;

        } catch (Exception e) {
            //there was exception
            ExceptionHandlerServer.handle(e);
            // Null is also returned for an empty result, so callers cannot tell a failure from a
            // missing row.
            return null;

        } finally {

            // The result set and statement are closed on every path. The connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }

    }

    public ArrayList findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 || weighCategPerCustomer.getInvoiceMethod() == 4;

        try {
            // The STARTDATE upper bound comes from endDate, not date; date only decides where the
            // loop stops.
            stmt = selectCustomerWeightPriceDiscount(weighCategPerCustomer, endDate, price, searchPriorTo, soil);

            rs = stmt.executeQuery();

            PersistentObject po = null;

            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;
            // The loop stops after the first row that closes the run. Rows come newest STARTDATE
            // first, so for a price the result holds every row down to and including the first one
            // starting before date. With date 2024-03-01 and rows starting 05-01, 03-01 and 01-01,
            // all three are returned. For a discount only the first row is returned.
            while (rs.next() && !found) {
                dt = rs.getDate( 3 );
                if( price ) {
                    // Timestamps idx = 7 & 10
                    if (hasPriceRatification()) {
                        po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                    } else {
                        po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7));
                    }
                    // A row starting exactly on date does not end the loop; only a strictly
                    // earlier start does, so the row in force at date is always included.
                    if( ABSUtil.compareSQLDates( dt, date ) < 0 ) {
                        found = true;
                    }
                } else {

                    found = true;
                    if (hasPriceRatification()) {
                    po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                    }
                    else {
                    po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCustomer,soil,rs.getLong(6),rs.getTimestamp(7));
                    }
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add( po );
            }

            return result;
        } catch (Exception e) {
            // there was exception
            ExceptionHandlerServer.handle(e);
            // A failure returns null, while an empty result returns an empty list.
            return null;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private PersistentObject findGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date,
            boolean price) throws ServerArchipelException {


        // Searches on or before date, so the result is the entry in force at that date.
        return findGeneralWeightPriceDiscount(priceDiscountList,
                                              weighCategPerCust,
                                              date,
                                              price,
                                              true);

    }

    private ArrayList findGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date,
            boolean price,
            Date endDate) throws ServerArchipelException {



        // The search passes searchPriorTo as false, so endDate does not bound the rows.
        return findGeneralWeightPriceDiscount(priceDiscountList,
                                              weighCategPerCust,
                                              date,
                                              price,
                                              false,
                                              endDate);



    }

    private PreparedStatement selectGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date,
            boolean price,
            boolean searchPriorTo,
            boolean soil) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        String text = (price ? "PRICE" : "DISCOUNT");

        try {


            String sqlStatement = "select GENERALWEIGHT" + text +
                                  "_ID, " +
                                  text + ", " +
                                  "STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
                                  "from GENERALWEIGHT" + text + " " +
                                  "where GENERAL" + text +"LIST_ID = ? and " +
                                  "WEIGHINGCATEGORY_ID = ? and " +
                                  "SOIL = ? ";
            if (searchPriorTo) {
                sqlStatement += "and STARTDATE <= ? ";
            }
            sqlStatement += "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, priceDiscountList.getID());
            // The category id comes from the general weighing category, not from the per-customer
            // link.
            stmt.setLong(index++, weighCategPerCust.getWeighingCategory().getID());
            // Here SOIL is bound before the optional date, because the SOIL condition comes first
            // in this SQL.
            stmt.setString(index++, soil ? "Y" : "N");

            if (searchPriorTo) {
                stmt.setDate(index++, date);
            }

            return stmt;

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return null;

        }

    }

    @Override
    public PersistentObject findGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date,
            boolean price,
            boolean searchPriorTo) throws ServerArchipelException {

        ResultSet rs = null;
        PreparedStatement stmt = null;

        boolean soil = (weighCategPerCust.getInvoiceMethod() == 2) ||
                       (weighCategPerCust.getInvoiceMethod() == 4);

        try {

            stmt = selectGeneralWeightPriceDiscount(priceDiscountList,
                                                    weighCategPerCust,
                                                    date,
                                                    price,
                                                    searchPriorTo,
                                                    soil);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            PersistentObject po = null;

            if (price) {
                // General rows carry no creation or ratification columns, so only columns 1 to 5
                // are read.
                po =
 new GeneralWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCust.getWeighingCategory(),soil,(GeneralPriceList)priceDiscountList);
            } else {
                po =
 new GeneralWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),weighCategPerCust.getWeighingCategory(),soil,(GeneralDiscountList)priceDiscountList);
            }
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));

            return po;

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return null;

        } finally {

            DbUtils.close(rs, stmt);

        }

    }

    public ArrayList findGeneralWeightPriceDiscount(
            PersistentObject priceDiscountList,
            WeighingCategoryPerCustomer weighCategPerCust,
            Date date, boolean price, boolean searchPriorTo, Date endDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;

        boolean soil = (weighCategPerCust.getInvoiceMethod() == 2) ||
                      (weighCategPerCust.getInvoiceMethod() == 4);

        try {
            // The STARTDATE upper bound comes from endDate; date only decides where the loop
            // stops.
            stmt = selectGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, endDate, price, searchPriorTo, soil);

            rs = stmt.executeQuery();

            PersistentObject po = null;

            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;

            // Rows come newest STARTDATE first. For a price every row down to the first one
            // starting before date is kept; for a discount only the first row is kept.
            while (rs.next() && !found) {
                dt = rs.getDate( 3 );
                if( price ) {
                    po =
 new GeneralWeightPrice(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCust.getWeighingCategory(),soil,(GeneralPriceList)priceDiscountList);
                    // A row starting exactly on date does not end the loop; only a strictly
                    // earlier start does.
                    if( ABSUtil.compareSQLDates( dt, date ) < 0 ) {
                        found = true;
                    }
                } else {
                    found = true;
                    po =
 new GeneralWeightDiscount(rs.getLong(1),rs.getDouble(2),dt,weighCategPerCust.getWeighingCategory(),soil,(GeneralDiscountList)priceDiscountList);
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));

                result.add( po );
            }

            return result;

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return null;

        } finally {

            DbUtils.close(rs, stmt);

        }

    }


    /**
     * Returns every row for the category and soil flag, in no set order.
     */
    private ArrayList getAllCustomerWeighPriceDiscounts(WeighingCategoryPerCustomer wCatPerCust, boolean price) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String text = (price ? "PRICE" : "DISCOUNT");

        boolean soil = wCatPerCust.getInvoiceMethod() == 2 ||
                       wCatPerCust.getInvoiceMethod() == 4;

        try {
            String sqlStatement = "select CUSTOMERWEIGHT" + text +
                                  "_ID, " +
                                  text +
                                  ", " +
                                  "STARTDATE, SYSTEMUSER_ID, TIMESTAMP " + " , CREATIONUSER_ID \n" + " , CREATIONTIMESTAMP \n" +
                                  (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " :
                                   "") +
                                  "from CUSTOMERWEIGHT" + text + " " +
                                  "where WEIGHINGCATEGPERCUSTOMER_ID = ? and " +
                                  "SOIL = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wCatPerCust.getID());
            stmt.setString(2, soil ? "Y" : "N");

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {

                PersistentObject po = null;

                if (price) {
                    if (hasPriceRatification()) {

                        po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),wCatPerCust,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                    } else {
                        po =
 new CustomerWeightPrice(rs.getLong(1),rs.getDouble(2),rs.getDate(3),wCatPerCust,soil,rs.getLong(6),rs.getTimestamp(7));
                    }
                }

                else {
                    if (hasPriceRatification()) {

                        po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),wCatPerCust,soil,rs.getLong(6),rs.getTimestamp(7),rs.getDate(8), rs.getLong(9),rs.getTimestamp(10));
                    } else {
                        po =
 new CustomerWeightDiscount(rs.getLong(1),rs.getDouble(2),rs.getDate(3),wCatPerCust,soil,rs.getLong(6),rs.getTimestamp(7));
                    }


                }

                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));

                al.add(po);

            }

            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the rows read so far are returned, or null if the query never ran.
            return al;

        } finally {

            DbUtils.close(rs, stmt);

        }

    }

    private PersistentObject findCustomerWashPriceDiscount(
            ProductListPerCustomer plpc,
            Date date,
            boolean price,
            int priceType) throws ServerArchipelException {

        // Both searchPriorTo-style flags are passed as true.
        return findCustomerWashPriceDiscount(plpc,
                                             date,
                                             price,
                                             true,
                                             true,
                                             priceType);

    }

        @Override
        public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price,
                                                       int priceType, Date endDate) throws ServerArchipelException {

            // Passes the same two true flags as the single-result overload and adds endDate.
            return findCustomerWashPriceDiscount(plpc,
                                                 date,
                                                 price,
                                                 true,
                                                 true,
                                                 priceType,
                                                 endDate);
        }

	/**
	 * Builds the customer-specific wash price or discount query. With searchAny, four UNION ALL
	 * branches are produced. They are tagged 1 to 4 in column 8: exact size and finishing method,
	 * special star size, special finishing method, then both special. The bind code further down
	 * must supply parameters in exactly the order the placeholders appear here.
	 */
	private PreparedStatement selectCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		String text = price ? "PRICE" : "DISCOUNT";
		try
		{
			String sqlStatement = "select CWP.CUSTOMERWASH" +
							text + "_ID, CWP." + text + ", CWP.STARTDATE, " +
							"CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 1 " + " " +
							", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " +
                			1 +
                			" and plc.generalpricelist_id is null) prio " +
							"from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC " +
							"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and " +
							"PLPC.CUSTOMER_ID = ? and " +
							"PLPC.PRODUCT_ID = ? and " +
							"PLPC.SIZEDEFINITION_ID = ? and " +
							"PLPC.FINISHINGMETHOD_ID = ? " + (((plpc.getID() > 0)? "and plpc.productlistpercustomer_id = ? " : " "));
			if (searchPriorTo)
				sqlStatement += "and CWP.STARTDATE <= ? ";
			if (price)
				sqlStatement += "and CWP.PRICETYPE = ? ";
			if (searchAny)
			{
				sqlStatement += " UNION ALL ";
				sqlStatement += "select CWP.CUSTOMERWASH" +
								text + "_ID, CWP." + text + ", CWP.STARTDATE, " +
								"CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 2 " + " " +
								", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " +
                    			1 +
                    			" and plc.generalpricelist_id is null) prio " +
								"from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC " +
								"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and " +
								"PLPC.CUSTOMER_ID = ? and " +
								"PLPC.PRODUCT_ID = ? and " +
								"PLPC.SIZEDEFINITION_ID = ? and " +
								"PLPC.FINISHINGMETHOD_ID = ? " + (((plpc.getID() > 0)? "and plpc.productlistpercustomer_id = ? " : " "));
				if (searchPriorTo)
					sqlStatement += "and CWP.STARTDATE <= ? ";
				if (price)
					sqlStatement += "and CWP.PRICETYPE = ? ";
				sqlStatement += " UNION ALL ";
				sqlStatement += "select CWP.CUSTOMERWASH" +
								text + "_ID, CWP." + text + ", CWP.STARTDATE, " +
								"CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 3 " + " " +
								", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " +
                    			1 +
                    			" and plc.generalpricelist_id is null) prio " +
								"from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC " +
								"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and " +
								"PLPC.CUSTOMER_ID = ? and " +
								"PLPC.PRODUCT_ID = ? and " +
								"PLPC.SIZEDEFINITION_ID = ? and " +
								"PLPC.FINISHINGMETHOD_ID = ? " + (((plpc.getID() > 0)? "and plpc.productlistpercustomer_id = ? " : " "));
				if (searchPriorTo)
					sqlStatement += "and CWP.STARTDATE <= ? ";
				if (price)
					sqlStatement += "and CWP.PRICETYPE = ? ";
				sqlStatement += " UNION ALL ";
				sqlStatement += "select CWP.CUSTOMERWASH" +
								text + "_ID, CWP." + text + ", CWP.STARTDATE, " +
								"CWP.SYSTEMUSER_ID, CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEINACTIVE, 4 " + " " +
								", (select plc.priority from pricelistpercustomer plc where plc.customer_id = ? and plc.pricetype = " +
                    			1 +
                    			" and plc.generalpricelist_id is null) prio " +
								"from CUSTOMERWASH" + text + " CWP, PRODUCTLISTPERCUSTOMER PLPC " +
								"where CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and " +
								"PLPC.CUSTOMER_ID = ? and " +
								"PLPC.PRODUCT_ID = ? and " +
								"PLPC.SIZEDEFINITION_ID = ? and " +
								"PLPC.FINISHINGMETHOD_ID = ? " + (((plpc.getID() > 0)? "and plpc.productlistpercustomer_id = ? " : " "));
				if (searchPriorTo)
					sqlStatement += "and CWP.STARTDATE <= ? ";
				if (price)
					sqlStatement += "and CWP.PRICETYPE = ? ";
				// Sorting by branch tag first and start date second puts the most specific match
				// first, and within it the newest start. Example: a tag 1 row from last year comes
				// before a tag 2 row from yesterday.
				sqlStatement += " order by 8 asc, 3 desc";
			}
			else
			{
				sqlStatement += " order by CWP.STARTDATE desc"; 
			}
			// Each branch binds customer id twice, then product, size, and finishing method. After
			// that come the optional plpc id, date and price type, in the same order the SQL
			// conditions were appended. Reordering either side shifts every later parameter.
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			if (plpc.getID() > 0)
				stmt.setLong(index++, plpc.getID());
			if (searchPriorTo)
				stmt.setDate(index++, date);
			if (price)
				stmt.setInt(index++, priceType);
			if (searchAny)
			{
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// Branch 2 keeps the finishing method but swaps the size for the special star
				// size.
				stmt.setLong(index++, this.getSpecialSizeStarID());
				stmt.setLong(index++, plpc.getFinishingMethod().getID());
				if (plpc.getID() > 0)
					stmt.setLong(index++, plpc.getID());
				if (searchPriorTo)
                	stmt.setDate(index++, date);
				if (price)
                	stmt.setInt(index++, priceType);
				stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				// Branch 3 keeps the size but swaps the finishing method for the special one.
				stmt.setLong(index++, this.getSpecialFinishingMethodID());
				if (plpc.getID() > 0)
					stmt.setLong(index++, plpc.getID());
				if (searchPriorTo)
                	stmt.setDate(index++, date);
				if (price)
                	stmt.setInt(index++, priceType);
				stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// Branch 4 replaces both size and finishing method with their special values.
				stmt.setLong(index++, this.getSpecialSizeStarID());
				stmt.setLong(index++, this.getSpecialFinishingMethodID());
				if (plpc.getID() > 0)
					stmt.setLong(index++, plpc.getID());
				if (searchPriorTo)
                	stmt.setDate(index++, date);
				if (price)
                	stmt.setInt(index++, priceType);
			}
			return stmt;
		}
		catch (Exception e)
		{
			// Errors are passed to the shared handler, and null is returned in place of a
			// statement.
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	@Override
	public PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException
	{
		// Delegates with exactMatchPLPC false, so rows of any matching product list entry are
		// accepted.
		return this.findCustomerWashPriceDiscount(plpc, date, price, searchPriorTo, searchAny, priceType, false);
	}
	
	public PersistentObject findCustomerWashPriceDiscount(
	    ProductListPerCustomer plpc, 
	    Date date, 
	    boolean price, 
	    boolean searchPriorTo, 
	    boolean searchAny, 
	    int priceType, 
	    boolean exactMatchPLPC) throws ServerArchipelException
	{
		// Price lookups stop early, before any query, when all of these hold: price type is not 5,
		// COG prices are not kept separate, a price is requested, the entry charges washes only
		// for COG, and the billing method is not 1. In that case there is no wash price to return,
		// so the method gives null.
		if (priceType != 5 &&
		    !washCOGPriceSeparate &&
		    price && 
		    plpc.getChargeWashesOnlyForCOG() == 1 &&
		    plpc.getBillingMethod() != 1)
			return null;
		ResultSet rs = null;
        PreparedStatement stmt = null;
		try
		{
			stmt = this.selectCustomerWashPriceDiscount(plpc, date, price, searchPriorTo, searchAny, priceType);
			rs = stmt.executeQuery();
			PersistentObject po = null;
			long plpcID = 0;
			// Only the first accepted row is used. Because of the sort order, that is the most
			// specific and most recent match. With exactMatchPLPC set, rows belonging to other
			// product list entries are skipped.
			while (rs.next()) {
				plpcID = rs.getLong(6);
				if (exactMatchPLPC && plpcID != plpc.getID())
					continue;
				if (price)
				{
					// The caller's plpc object is reused when the row belongs to it. Otherwise a
					// new object is built that carries only the id.
					po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), (plpcID == plpc.getID()) ? plpc : new ProductListPerCustomer(plpcID));
					((CustomerWashPrice)po).setPriceType(priceType);
                    ((CustomerWashPrice)po).setPriority(rs.getInt(9));              
				}
				else
					po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), (plpcID == plpc.getID()) ? plpc : new ProductListPerCustomer(plpcID));
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				return po;
			}
			// No row, or no row passing the exact-match filter, gives null.
			return null;
	    }
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
            DbUtils.close(rs, stmt);
        }
	}
	
	/**
	 * Returns the rows covering a period. The query is bound with endDate, so rows start on or
	 * before the period end. The rows are read newest first.
	 */
	public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType, Date endDate) throws ServerArchipelException
    {
	    // Returns null, not an empty list, when COG is enabled for a price and the billing method
	    // is not 1.
	    if (price && plpc.isCOGEnabled(hasSsCogEnabled()) &&
	            plpc.getBillingMethod() != 1)
            return null;
	    ResultSet rs = null;
        PreparedStatement stmt = null;
	    try
        {
            stmt = this.selectCustomerWashPriceDiscount(plpc, endDate, price, searchPriorTo, searchAny, priceType);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            long plpcID = 0;
            ArrayList result = new ArrayList();
            boolean found = false;
            Date dt = null;
            Date inactivateDateOfThePlpc = null;
            // Rows are collected until the first price whose start lies before date. That row is
            // still added, so the list also holds the price already in force at the period start.
            // Example: with starts on the 20th, 10th and 1st and a period from the 5th, the rows
            // from the 20th and 10th are kept, together with the row from the 1st.
            while (rs.next() && !found)
            {
                plpcID = rs.getLong(6);
                dt = rs.getDate(3);
                inactivateDateOfThePlpc = rs.getDate(7); 
                if (price)
                {
                    po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), dt, (plpcID == plpc.getID()) ? plpc : new ProductListPerCustomer(plpcID));
                    ((CustomerWashPrice)po).setPriceType(priceType);
                    if (ABSUtil.compareSQLDates(dt, date) < 0)
                    found = true;
                    ((CustomerWashPrice)po).setEndDate(inactivateDateOfThePlpc);    
                }
                else
                {
                    // For discounts only the first row is ever returned.
                    found = true;
                    po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), dt, (plpcID == plpc.getID()) ? plpc : new ProductListPerCustomer(plpcID));
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            // An empty list means no row matched.
            return result;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
	
	/**
	 * General list version of the lookup. It always uses all four specificity branches and the
	 * STARTDATE <= date condition, and sorts the same way as the customer query. The price type is
	 * written directly into the SQL text rather than bound, so each branch binds only 5
	 * parameters: list id, product, size, finishing method and date.
	 */
	private PreparedStatement selectGeneralWashPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, int priceType) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		String text = price ? "PRICE" : "DISCOUNT";
		String addWhere = price ? " and PRICETYPE = " + priceType : " ";
		try
		{
			String sqlStatement = "select GENERALWASH" + text + "_ID, " + text + ", " +
								"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1, CREATIONTIMESTAMP, CREATIONUSER_ID " +
								"from GENERALWASH" + text + " " +
								"where GENERAL" + text + "LIST_ID = ? and " +
								"PRODUCT_ID = ? and " +
								"SIZEDEFINITION_ID = ? and " +
								"FINISHINGMETHOD_ID = ? and " +
								"STARTDATE <= ? " + addWhere + 
								" UNION ALL " +
								"select GENERALWASH" + text + "_ID, " + text + ", " +
								"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2, CREATIONTIMESTAMP, CREATIONUSER_ID " +
								"from GENERALWASH" + text + " " + 
								"where GENERAL" + text + "LIST_ID = ? and " +
								"PRODUCT_ID = ? and " +
								"SIZEDEFINITION_ID = ? and " +
								"FINISHINGMETHOD_ID = ? and " +
								"STARTDATE <= ? " + addWhere + 
								" UNION ALL " +
								"select GENERALWASH" + text + "_ID, " + text + ", " +
								"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3, CREATIONTIMESTAMP, CREATIONUSER_ID " +
								"from GENERALWASH" + text + " " +
								"where GENERAL" + text + "LIST_ID = ? and " +
								"PRODUCT_ID = ? and " +
								"SIZEDEFINITION_ID = ? and " +
								"FINISHINGMETHOD_ID = ? and " +
								"STARTDATE <= ? " + addWhere + 
								" UNION ALL " +
								"select GENERALWASH" + text + "_ID, " + text + ", " +
								"STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4, CREATIONTIMESTAMP, CREATIONUSER_ID " +
								"from GENERALWASH" + text + " " +
								"where GENERAL" + text + "LIST_ID = ? and " + 
								"PRODUCT_ID = ? and " +
								"SIZEDEFINITION_ID = ? and " + 
								"FINISHINGMETHOD_ID = ? and " + 
								"STARTDATE <= ? " + addWhere + 
								" order by 8 asc, 3 desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Twenty parameters are bound, five per branch, in branch order 1 to 4.
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, this.getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, this.getSpecialSizeStarID());
			stmt.setLong(index++, this.getSpecialFinishingMethodID());
			stmt.setDate(index++, date);
			return stmt;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	private PersistentObject findGeneralWashPriceDiscount( PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price ) throws ServerArchipelException
    {
        // Price type -1 is passed when no specific price type is requested.
        return this.findGeneralWashPriceDiscount(priceDiscountList, plpc, date, price, -1); 
    }

	/**
	 * This method finds General Wash Price/Discount 
	 */
	private PersistentObject findGeneralWashPriceDiscount (
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, int priceType
			) throws ServerArchipelException {
		
		// For price lookups, a product list with COG enabled yields no general wash price unless
		// its billing method is 1, or is 3 with price usage 1. This check is skipped when
		// washCOGPriceSeparate is set, and discounts always pass.
		if ( !washCOGPriceSeparate && price && plpc.isCOGEnabled( hasSsCogEnabled() )
				&& plpc.getBillingMethod() != 1
				&& ( plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1 )
				) {
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		// A negative priceType means "derive it". The default is 1, and the COG wash conditions
		// give 2. Price usage 1 is checked last, so 4 overrides 2. getWashPriceType checks in the
		// other order, so there 2 wins over 4.
		if (priceType<0) { 
			priceType = 1;
			if (!washCOGPriceSeparate 
					&& plpc.getChargeWashesOnlyForCOG() == 3 
					|| washCOGPrice
					)
				priceType = 2;
			if (plpc.getPriceUsage() == 1)
				priceType = 4;
		}
		try {

			// Search in cache if item exists
			Object cacheKey = 
				new StringBuilder("#GeneralWashPriceDiscount#")
					.append(priceDiscountList.getID()).append("#")
					.append(plpc.getID()).append("#")
					.append(date.toString()).append("#")
					.append(price).append("#")
					.append(priceType).toString();
			// Only stored product lists (ID > 0) use cache 4. A list with ID 0 or below always
			// goes to the database.
			if (plpc.getID() > 0){
				try {
					// A cache failure is only logged, and the lookup falls through to the database
					// query.
					if (Transaction.isCaching() && AppServer.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey))
						return (PersistentObject) AppServer.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
				} catch (Exception ex){
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}
			}
			
			stmt = selectGeneralWashPriceDiscount(priceDiscountList, plpc, date, price, priceType);
			rs = stmt.executeQuery();
			// Only the first row is used. The order of rows comes from
			// selectGeneralWashPriceDiscount.
			if (rs.next()) {
				PersistentObject po = null;
				if (price) {
					// A price takes its size and finishing method from the row (columns 6 and 7).
					// A discount below takes them from the product list instead.
					po = new GeneralWashPrice(
							rs.getLong(1),
							rs.getDouble(2),
							rs.getDate(3),
							plpc.getProduct(),
							new SizeDefinition(rs.getLong(6)),
							new FinishingMethod(rs.getLong(7)),
							(GeneralPriceList)priceDiscountList);
					((GeneralWashPrice) po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashPrice) po).setCreationUserID(rs.getLong(10));
				} else {
					po = new GeneralWashDiscount(
							rs.getLong(1),
							rs.getDouble(2),
							rs.getDate(3),
							plpc.getProduct(),
							plpc.getSizeDefinition(),
							plpc.getFinishingMethod(),
							(GeneralDiscountList)priceDiscountList);
					((GeneralWashDiscount) po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashDiscount) po).setCreationUserID(rs.getLong(10));
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				
				// Add to Cache
				try {
					// Only a found object is cached, so a miss is queried again on every call.
					if (Transaction.isCaching() && plpc.getID() > 0)
						AppServer.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, po);
				}catch (Exception ex){
					ExceptionHandlerServer.addToLogOnly(ex.toString());
				}				
				
				return po;
			}
			else
				return null;
		} catch (Exception e) {
			// An error is reported through the handler and the method then returns null, the same
			// value it returns when nothing is found.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * This is the range variant. It queries as of endDate and collects rows until it reaches the
	 * first price starting before date. That row is included, because it is still valid on date.
	 * Unlike the single-date variant, it does not check washCOGPriceSeparate, and it derives
	 * priceType from getChargeWashesOnlyForCOG() == 1 without looking at washCOGPrice.
	 */
	private ArrayList findGeneralWashPriceDiscount (
			PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			Date date, boolean price, Date endDate,
			boolean forContractProduct
			) throws ServerArchipelException {

		if (price && plpc.isCOGEnabled( hasSsCogEnabled() )
				&& plpc.getBillingMethod() != 1
				&& ( plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1 )
				) {
			return null;
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		int priceType = 1;
		if (plpc.getChargeWashesOnlyForCOG() == 1)
			priceType = 2;
		if (plpc.getPriceUsage() == 1)
			priceType = 4;
		try {
			stmt = selectGeneralWashPriceDiscount(priceDiscountList, plpc, endDate, price, priceType);
			rs = stmt.executeQuery();		
			PersistentObject po = null;
			// The HashSet drops duplicates but loses the query order, so the returned list is
			// unordered.
			HashSet<PersistentObject> result = new HashSet<PersistentObject>();
			boolean found = false;
			Date dt = null;
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				if (price) {
					po = new GeneralWashPrice(
							rs.getLong(1),
							rs.getDouble(2),
							dt,
							plpc.getProduct(),
							new SizeDefinition(rs.getLong(6)),
							new FinishingMethod(rs.getLong(7)),
				            (GeneralPriceList)priceDiscountList);
					((GeneralWashPrice) po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashPrice) po).setCreationUserID(rs.getLong(10));
		            // For contract products, every row up to endDate is kept.
		            if (ABSUtil.compareSQLDates(dt, date) < 0 && !forContractProduct) //stop after the first price before the date
		            	found = true;
				} else {
					// Outside contract products, only the first discount row is read.
					if (!forContractProduct)
						found = true; //only the first discount is read
					po = new GeneralWashDiscount(
							rs.getLong(1),
							rs.getDouble(2),
							dt,
							plpc.getProduct(),
							plpc.getSizeDefinition(),
							plpc.getFinishingMethod(),
							(GeneralDiscountList)priceDiscountList);
					((GeneralWashDiscount) po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashDiscount) po).setCreationUserID(rs.getLong(10));
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			}
			return new ArrayList(result);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public boolean existsGeneralWashPriceForReleaseContractProduct (
			PersistentObject priceList, ProductListPerCustomer plpc,
			Date date) throws ServerArchipelException {
	
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// Uses the same type derivation as the negative-priceType path, except for the
			// precedence between 2 and 4.
			stmt = selectGeneralWashPriceDiscount(priceList, plpc, date, true, getWashPriceType (plpc));
			rs = stmt.executeQuery();
			if (rs.next())
				return true;
			else
				return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public int getWashPriceType (ProductListPerCustomer plpc) {
		// && binds tighter than ||, so washCOGPrice alone is enough to return 2. Type 2 is
		// returned before price usage is checked.
		if ( !washCOGPriceSeparate && plpc.getChargeWashesOnlyForCOG() == 3 || washCOGPrice )
			return 2;
		if (plpc.getPriceUsage() == 1)
			return 4;
		return 1;
	}

	/**
	 * Returns all Wash Prices/Wash Discounts of a customer product list
	 */
	private ArrayList getAllCustomerWashPriceDiscounts (ProductListPerCustomer plpc, boolean price) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = (price) ? "PRICE" : "DISCOUNT";
		// Only the price table has PRICETYPE. This shifts the later columns: for a price, creation
		// is 7–8 and ratification 9–11. For a discount, creation is 6–7 and ratification 8–10.
		String textPriceType = (price) ? ", PRICETYPE " : "";
		try {
			String sqlStatement =
				  "select CUSTOMERWASH"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+textPriceType+" , CREATIONUSER_ID \n"
				+			" , CREATIONTIMESTAMP \n"
				+ ( hasPriceRatification() ? 
						" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "" )
				+ 	"from CUSTOMERWASH"+text+" "
				+	  "where PRODUCTLISTPERCUSTOMER_ID = ? ";
			
			// 0 means no PRICETYPE filter. COG without LOG filters on 2. Otherwise the filter is 1
			// unless the charge-washes flag is 1. Discounts are never filtered.
			int priceType = 0;
			if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled())
				priceType = 2;
			else if (plpc.getChargeWashesOnlyForCOG() != 1)
				priceType = 1;
			if (priceType!=0 && price){
				sqlStatement += " and PRICETYPE = "+priceType;
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				if (price) {
					if ( hasPriceRatification() )
						po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc, rs.getLong(7), rs.getTimestamp(8), //CREATION
										rs.getDate(9), rs.getLong(10), rs.getTimestamp(11)); //RATIFICATION
					else
						po = new CustomerWashPrice(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc, rs.getLong(7), rs.getTimestamp(8)); //CREATION
					((CustomerWashPrice) po).setPriceType(rs.getInt(6));
				} else {
					if ( hasPriceRatification() )
						po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc, rs.getLong(6), rs.getTimestamp(7), //CREATION
															rs.getDate(8), rs.getLong(9), rs.getTimestamp(10)); //RATIFICATION
					else
						po = new CustomerWashDiscount(rs.getLong(1), rs.getDouble(2), rs.getDate(3), plpc, rs.getLong(6), rs.getTimestamp(7)); //CREATION
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After a failure, the result is null if the query never ran, or holds the rows read
			// so far.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Defaults to searching prior to the date and including the special size star rows.
	 */
	private GenericPrice findCustomerReplacementSalesPrice (ProductListPerCustomer plpc, Date date, boolean replacement) throws ServerArchipelException {
		return findCustomerReplacementSalesPrice(plpc, date, replacement, true, true );
	}
	
	private ArrayList findCustomerImageCarePrice (ProductListPerCustomer plpc, Date date, boolean searchPriorTo, boolean searchAny, Date endDate) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
	    try {
	    	
	        stmt = selectCustomerImageCarePrice(plpc, endDate, searchPriorTo, searchAny);
	        rs = stmt.executeQuery();
			GenericPrice po = null;
			ArrayList result = new ArrayList();
			boolean found = false;
			Date dt = null; 
			// The loop stops after keeping the first price that starts before date. Earlier rows,
			// up to endDate, are all kept.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				CustomerImageCarePrice cip = new CustomerImageCarePrice(rs.getLong(1));
				cip.setPrice(rs.getDouble(2));
				cip.setStartDate(dt);
				cip.setCustomer(plpc.getCustomer());
				cip.setProduct(plpc.getProduct());
				cip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = cip;
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
			    result.add (po);
				if (ABSUtil.compareSQLDates(dt, date) < 0) //stop after the first price before the date
			    	found = true;
			}
			return result;
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	        return null;
	    } finally {
	    	DbUtils.close(rs, stmt);
	    }
	}

	private PreparedStatement selectCustomerImageCarePrice (ProductListPerCustomer plpc, Date date, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException{
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String text = "IMAGECARE";
		try {
			// The constant in column 7 tags the branch. 1 marks the product list's own size and 2
			// marks the special size star.
			String sqlStatement =
				  "select CUSTOMER"+text+"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1  "
				+	"from CUSTOMER"+text+"PRICE "
				+ 	"where CUSTOMER_ID = ? and "
				+		"PRODUCT_ID = ? and "
				+		"SIZEDEFINITION_ID = ? ";

			if (searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			if (searchAny) {
				sqlStatement += " UNION ALL select CUSTOMER"+text+"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2  "
				+ 		"from CUSTOMER"+text+"PRICE "
				+ 		"where CUSTOMER_ID = ? and "
				+			"PRODUCT_ID = ? and "
				+			"SIZEDEFINITION_ID = ? ";
				if (searchPriorTo)
					sqlStatement += "and STARTDATE <= ? ";
				// Column 7 ascending puts exact-size rows before star-size rows. Within each
				// branch, the newest start date comes first, so the first row is the preferred
				// price.
				sqlStatement += "order by 7 asc, 3 desc";
			} else
				sqlStatement += "order by STARTDATE desc";
	
			stmt = con.prepareStatement(sqlStatement);
			// Parameters must be bound in the same order the placeholders were appended, including
			// the optional date in each branch.
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			if (searchPriorTo)
				stmt.setDate(index++, date);
			if (searchAny){
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// The second branch binds the special size star in place of the product list's
				// size.
				stmt.setLong(index++, getSpecialSizeStarID());
				if (searchPriorTo)
					stmt.setDate(index++, date);
			}
			return stmt;
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	        return null;
	    }
	}

	@Override
	public GenericPrice findCustomerImageCarePrice (ProductListPerCustomer plpc, Date date, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException{
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
	    try {
	    	
	        stmt = selectCustomerImageCarePrice(plpc, date, searchPriorTo, searchAny);
	        rs = stmt.executeQuery();
		    if (rs.next()) {
				GenericPrice po = null;
				CustomerImageCarePrice cicp = new CustomerImageCarePrice(rs.getLong(1));
				cicp.setPrice(rs.getDouble(2));
				cicp.setStartDate(rs.getDate(3));
				cicp.setCustomer(plpc.getCustomer());
				cicp.setProduct(plpc.getProduct());
				cicp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = cicp;
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
			    return po;
		    } else {
		    	return null;
		    }
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	        return null;
	    } finally {
	    	DbUtils.close(rs, stmt);
	    }
	}

	/**
	 * Builds the query for customer replacement or sales prices.
	 * @param searchPriorTo only prices starting on or before the date
	 * @param searchAny also prices of the special size star
	 */
	private PreparedStatement selectCustomerReplacementSalesPrice (ProductListPerCustomer plpc, Date date, boolean replacement, 
			boolean searchPriorTo, boolean searchAny, long sizeBillingGroupID 
			) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String text = (replacement) ? "REPLACEMENT" : "SALES";
		// The ternary condition is sizeBillingGroupID <= 0 && replacement. In every other case the
		// sales option is consulted.
		boolean checkStandardSizeBilling = sizeBillingGroupID <= 0 && replacement ?
				PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions()) :
					PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions());
		// The standard size billing group is only loaded when the option applies. -1 marks it
		// unused.
		long standardSizeBillingGroupID = checkStandardSizeBilling ? 
				pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		try {
			String sqlStatement =
				  "select CUSTOMER"+text+"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 "
				+ (checkStandardSizeBilling ? ", nvl(SIZEBILLINGGROUP_ID , 0) " : "") 
				+	"from CUSTOMER"+text+"PRICE "
				+ 	"where CUSTOMER_ID = ? and "
				+		"PRODUCT_ID = ? and "
				+		"SIZEDEFINITION_ID = ? ";
			if (searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			// An explicit group ID filters on that group only. Otherwise, with standard billing, a
			// row matches if it has no group (nvl maps null to 0) or has the standard group.
			if (sizeBillingGroupID > 0)
				sqlStatement += "and SIZEBILLINGGROUP_ID = ? ";
			else if ( checkStandardSizeBilling )
				sqlStatement += "and nvl(SIZEBILLINGGROUP_ID , 0) in (?, ?) ";
			if (searchAny) {
				sqlStatement += " UNION ALL select CUSTOMER"+text+"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 "
							 +	(checkStandardSizeBilling ? ", nvl(SIZEBILLINGGROUP_ID , 0) " : "") 
							 + "from CUSTOMER"+text+"PRICE "
							 +   "where CUSTOMER_ID = ? and "
							 +	 "PRODUCT_ID = ? and "
				   			 +	 "SIZEDEFINITION_ID = ? ";
				if (searchPriorTo)
					sqlStatement += "and STARTDATE <= ? ";
				if (sizeBillingGroupID > 0)
					sqlStatement += " and SIZEBILLINGGROUP_ID = ? ";
				else if ( checkStandardSizeBilling )
					sqlStatement += " and nvl(SIZEBILLINGGROUP_ID , 0) in (?, ?) ";
				// Exact size rows come first, then the newest start date.
				sqlStatement += "order by 7 asc, 3 desc";
				// With standard billing, ties on date are then broken by ascending group, with no
				// group (0) sorting lowest.
				sqlStatement += (checkStandardSizeBilling) ? ", 8" : "" ;
			} else
				sqlStatement += "order by STARTDATE desc, nvl(SIZEBILLINGGROUP_ID , 0)";
	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			if (searchPriorTo)
				stmt.setDate(index++, date);
			if (sizeBillingGroupID > 0)
				stmt.setLong(index++, sizeBillingGroupID);
			else if ( checkStandardSizeBilling ){
				// These two values fill the "in (?, ?)" placeholders: 0 for rows without a group,
				// then the standard group.
				stmt.setLong(index++, 0);
				stmt.setLong(index++, standardSizeBillingGroupID);
			}
			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
				if (searchPriorTo)
					stmt.setDate(index++, date);
				if (sizeBillingGroupID > 0)
					stmt.setLong(index++, sizeBillingGroupID);
				else if ( checkStandardSizeBilling ){
					stmt.setLong(index++, 0);
					stmt.setLong(index++, standardSizeBillingGroupID);
				}
			} 
			return stmt;
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	        return null;
	    }
	}

	@Override
	public GenericPrice findCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;		
		try {
			stmt = selectCustomerReplacementSalesPrice(plpc, date, replacement, searchPriorTo, searchAny, -1L);
			rs = stmt.executeQuery();
			// Returns the first row only. Its sort order comes from
			// selectCustomerReplacementSalesPrice.
			if (!rs.next())
				return null;
			GenericPrice po = null;
			// Column 6 carries the size the row was found for, which can differ from the plpc
			// size. Customer and product are taken from plpc rather than from the row.
			if (replacement) {
				CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setStartDate(rs.getDate(3));
				crp.setCustomerID(plpc.getCustomerID());
				crp.setProduct(plpc.getProduct());
				crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = crp;
			} else {
				CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
				csp.setPrice(rs.getDouble(2));
				csp.setStartDate(rs.getDate(3));
				csp.setCustomerID(plpc.getCustomerID());
				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = csp;
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		} catch(Exception e) {
			// Errors are passed to the handler, and null is returned the same as for a missing
			// price.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public GenericPrice findCustomerSalesPriceWithVolume(ProductListPerCustomer plpc
	                                                          ,Date date
	                                                          ,int qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String sqlStatement = "";
		try {
			// A quantity larger than the range we have should always give us a result, so ordering we let result with largest range first
			// Small quantities can only match vector price prices of smaller ranges (so if order for 3000, 5000 range can not be used)
			sqlStatement = "select CUSTOMERSALESPRICE_ID,\n" +
			               "       PRICE,\n" +
			               "       STARTDATE,\n" +
			               "       SYSTEMUSER_ID,\n" +
			               "       TIMESTAMP,\n" +
			               "       SIZEDEFINITION_ID,\n" +
			               "       VOLUMEPRICE,\n" +
			               "       1\n" +
			               "  from CUSTOMERSALESPRICE\n" +
			               " where CUSTOMER_ID = ?\n" +
			               "   and PRODUCT_ID = ?\n" +
			               "   and SIZEDEFINITION_ID = ?\n" +
			               "   and STARTDATE <= ?\n" +
			               "   and VOLUMEPRICE <= ?\n" +
			               "UNION ALL\n" +
			               "select CUSTOMERSALESPRICE_ID,\n" +
			               "       PRICE,\n" +
			               "       STARTDATE,\n" +
			               "       SYSTEMUSER_ID,\n" +
			               "       TIMESTAMP,\n" +
			               "       SIZEDEFINITION_ID,\n" +
			               "       VOLUMEPRICE,\n" +
			               "       2\n" +
			               "  from CUSTOMERSALESPRICE\n" +
			               " where CUSTOMER_ID = ?\n" +
			               "   and PRODUCT_ID = ?\n" +
			               "   and SIZEDEFINITION_ID = ?\n" +
			               "   and STARTDATE <= ?\n" +
			               "   and VOLUMEPRICE <= ?\n" +
			               " order by 8 asc, VOLUMEPRICE desc, 3 desc";
			// Rows from the exact size sort before rows from the special-size-star entry (column 8
			// is 1 or 2). Within each group the highest volume threshold not above qty comes
			// first, then the latest start date. Only the first row is read, so the order clause
			// decides the price. Example: qty 4000 with thresholds 0, 1000 and 5000 picks 1000.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			stmt.setLong(idx++, plpc.getCustomerID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			// The second half of the UNION matches the special-size-star definition instead of the
			// plpc size. It is reached only when no exact-size row qualifies, because of the
			// column 8 ordering.
			stmt.setLong(idx++, getSpecialSizeStarID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			// Reading restarts at column 1. The columns follow the select list order: id, price,
			// start date, user, timestamp, size, volume.
			idx = 1;
			CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(idx++));
			csp.setPrice(rs.getDouble(idx++));
			csp.setStartDate(rs.getDate(idx++));
			csp.setCustomerID(plpc.getCustomerID());
			csp.setProduct(plpc.getProduct());
			csp.setSystemUserID(rs.getLong(idx++));
			csp.setTimestamp(rs.getTimestamp(idx++));
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			csp.setVolume(rs.getInt(idx++));
			return csp;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public ArrayList findCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			try {
				// The query is bounded by endDate, not date, so every price starting within the
				// period is included.
				stmt = selectCustomerReplacementSalesPrice(plpc, endDate, replacement, searchPriorTo, searchAny, -1L);
				rs = stmt.executeQuery();
				GenericPrice po = null;
				ArrayList result = new ArrayList();
				boolean found = false;
				Date dt = null;
				// found is checked after rs.next(), so one extra row is advanced past before the
				// loop exits. That row is not read.
				while (rs.next() && !found) {
					dt = rs.getDate(3);
					if (replacement) {
							CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
							crp.setPrice(rs.getDouble(2));
							crp.setStartDate(dt);
							crp.setCustomerID(plpc.getCustomerID());
							crp.setProduct(plpc.getProduct());
							crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
							po = crp;
					} else {
							CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
							csp.setPrice(rs.getDouble(2));
							csp.setStartDate(dt);
							csp.setCustomerID(plpc.getCustomerID());
							csp.setProduct(plpc.getProduct());
							csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
							po = csp;							
					}
					po.setSystemUserID(rs.getLong(4));
					po.setTimestamp(rs.getTimestamp(5));
					result.add(po);
					// Rows arrive newest first up to endDate. Collecting stops after the first
					// price whose start lies before date, because that price already applies at
					// date. Prices starting exactly on date do not stop the loop.
					if (ABSUtil.compareSQLDates(dt, date) < 0) {
						found = true;
					}
				}
				return result;
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Without the contract-product flag the billing group filter applies whenever
	 * sizeBillingGroupID > 0.
	 */
	private PreparedStatement selectGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID) throws ServerArchipelException {
		return selectGeneralReplacementSalesPrice(generalPriceList, plpc, date, replacement, sizeBillingGroupID, false);
	}
	
	private PreparedStatement selectGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID, boolean forContractProduct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String text = replacement ? "REPLACEMENT" : "SALES";
		try {
			String sqlStatement = new StringBuilder("select GENERAL").append(text).append("PRICE_ID, PRICE, ")
				.append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, 1 , nvl(SIZEBILLINGGROUP_ID, 0) ")
				.append("from GENERAL").append(text).append("PRICE ")
				.append("where GENERALPRICELIST_ID = ? and ")
				.append("PRODUCT_ID = ? and ")
				.append("SIZEDEFINITION_ID = ? and ")
				.append("STARTDATE")
				.append(" <= ? ")
				.append(forContractProduct ? "" : sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? " : " ")
				.append(" UNION ALL ")
				.append("select GENERAL").append(text).append("PRICE_ID, PRICE, ")
				.append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, 2, nvl(SIZEBILLINGGROUP_ID, 0) ")
				.append("from GENERAL").append(text).append("PRICE ")
				.append("where GENERALPRICELIST_ID = ? and ")
				.append("PRODUCT_ID = ? and ")
				.append("SIZEDEFINITION_ID = ? and ")
				.append("STARTDATE")
				.append(" <= ? ")
				.append(forContractProduct ? "" : sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? " : " ")
				.append("order by 9 asc, 3 desc").toString();
			// Any failure here returns null. Callers call executeQuery on the result straight
			// away, so that becomes an exception in their own catch block.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setDate(index++, date);
			// This binding must match the conditional SQL text above. A mismatch shifts every
			// later parameter index.
			if (sizeBillingGroupID > 0) {
				stmt.setLong(index++, sizeBillingGroupID);
			}
			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			// The second branch binds the special-size-star definition in place of the plpc size.
			// The ordering "9 asc" puts exact-size rows first, then by start date descending.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setDate(index++, date);
			if (sizeBillingGroupID > 0) {
				stmt.setLong(index++, sizeBillingGroupID);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return stmt;
	}

	private GenericPrice findGeneralSalesPriceWithVolume(GeneralPriceList generalPriceList
	                                                          ,ProductListPerCustomer plpc
	                                                          ,Date date
	                                                          ,int qty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String sqlStatement = "";
		try {
			// A quantity larger than the range we have should always give us a result, so ordering we let result with largest range first
			// Small quantities can only match vector price prices of smaller ranges (so if order for 3000, 5000 range can not be used)
			sqlStatement = "select GENERALSALESPRICE_ID,\n" +
			               "       PRICE,\n" +
			               "       STARTDATE,\n" +
			               "       SYSTEMUSER_ID,\n" +
			               "       TIMESTAMP,\n" +
			               "       SIZEDEFINITION_ID,\n" +
			               "       VOLUMEPRICE,\n" +
			               "       1\n" +
					       "  from GENERALSALESPRICE\n" +
					       " where GENERALPRICELIST_ID = ?\n" +
					       "   and PRODUCT_ID = ?\n" +
					       "   and SIZEDEFINITION_ID = ?\n" +
					       "   and STARTDATE <= ?\n" +
					       "   AND VOLUMEPRICE <= ?\n" +
					       "UNION ALL\n" +
					       "select GENERALSALESPRICE_ID,\n" +
					       "       PRICE,\n" +
					       "       STARTDATE,\n" +
					       "       SYSTEMUSER_ID,\n" +
					       "       TIMESTAMP,\n" +
					       "       SIZEDEFINITION_ID,\n" +
					       "       VOLUMEPRICE,\n" +
					       "       2\n" +
					       "  from GENERALSALESPRICE\n" +
					       " where GENERALPRICELIST_ID = ?\n" +
					       "   and PRODUCT_ID = ?\n" +
					       "   and SIZEDEFINITION_ID = ?\n" +
					       "   and STARTDATE <= ?\n" +
					       "   AND VOLUMEPRICE <= ?\n" +
					       " order by 8 asc, VOLUMEPRICE desc, 3 desc";
			// Same two-branch ordering as the customer volume query: exact size first, then the
			// largest qualifying volume, then the newest start date. Only the first row is used.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, generalPriceList.getID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, plpc.getSizeDefinition().getID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			stmt.setLong(idx++, generalPriceList.getID());
			stmt.setLong(idx++, plpc.getProduct().getID());
			stmt.setLong(idx++, getSpecialSizeStarID());
			stmt.setDate(idx++, date);
			stmt.setInt(idx++, qty);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			idx = 1;
			GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(idx++));
			gsp.setPrice(rs.getDouble(idx++));
			gsp.setStartDate(rs.getDate(idx++));
			gsp.setGeneralPriceList(generalPriceList);
			gsp.setProduct(plpc.getProduct());
			gsp.setSystemUserID(rs.getLong(idx++));
			gsp.setTimestamp(rs.getTimestamp(idx++));
			gsp.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			gsp.setVolume(rs.getInt(idx++));
			return gsp;
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	private GenericPrice findGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// The key holds the price list, the plpc id, the date and the sales/replacement flag. Two
		// lookups share a cached price only when all four agree.
		Object cacheKey = new StringBuilder("#").append(GenericPrice.class).append("#")
								.append(generalPriceList.getID()).append("#").append(plpc.getID())
								.append("#").append(date.toString()).append("#").append(replacement).append("#")
								.toString();
		// Unsaved plpc rows (id 0 or below) may share an id, so they are neither read from nor
		// written to the cache.
		if (plpc.getID() > 0) { // otherwise no caching
			try {
				if (Transaction.isCaching() && AppServer.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey)) {
					return (GenericPrice)AppServer.getCurrentTransaction().getCacheManager().getCache(5).get(cacheKey);
				}
			} catch(Exception ex) {ExceptionHandlerServer.addToLogOnly(ex.toString());}
		}
		
		try {
			try {
				// Passing -1 leaves out the billing group filter, so any group matches.
				stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, date, replacement, -1L);
				rs = stmt.executeQuery();
				if (!rs.next())
					return null;
				GenericPrice po = null;
				if (replacement) {
					GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setGeneralPriceList(generalPriceList);
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					grp.setCreationTimestamp(rs.getTimestamp(7));
					grp.setCreationUserID(rs.getLong(8));
					// nvl in the query turns a missing billing group into 0, so a value above 0
					// means a real group that is then loaded.
					long sizeBillingGroupId = rs.getLong(10);
					if (sizeBillingGroupId > 0) {
						grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
						pdSizeBillingGroup.load(grp.getSizeBillingGroup());
					}
					po = grp;
				} else {
					GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
					gsp.setPrice(rs.getDouble(2));
					gsp.setStartDate(rs.getDate(3));
					gsp.setGeneralPriceList(generalPriceList);
					gsp.setProduct(plpc.getProduct());
					gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					gsp.setCreationTimestamp(rs.getTimestamp(7));
					gsp.setCreationUserID(rs.getLong(8));
					long sizeBillingGroupId = rs.getLong(10);
					if (sizeBillingGroupId > 0) {
						gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
						pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
					}
					po = gsp;
				}
				
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				try {
					// Only found prices are cached. A null result is not, so a missing price is
					// queried again each time.
					if (Transaction.isCaching() && plpc.getID() > 0) {
						AppServer.getCurrentTransaction().getCacheManager().getCache(5).addToCache(cacheKey, po);
					}
				} catch(Exception ex) {ExceptionHandlerServer.addToLogOnly(ex.toString());}
				return po;
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public boolean existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try { 
			// Any exception, including a null statement from the select helper, is handled and
			// reported as false.
			stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, date, false, -1L);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else  {
				// Only the first row counts: the exact size beats the star size, then the newest
				// start date. A price of 0 or less is reported as absent.
				return rs.getDouble(2) > 0;
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private ArrayList findGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, Date endDate, boolean forContractProduct) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, endDate, replacement, -1L, forContractProduct);
			rs = stmt.executeQuery();
			GenericPrice po = null;
			HashSet result = new HashSet();
			boolean found = false;
			Date dt = null;
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				if (replacement) {
						GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
						grp.setPrice(rs.getDouble(2));
						grp.setStartDate(dt);
						grp.setGeneralPriceList(generalPriceList);
						grp.setProduct(plpc.getProduct());
						grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
						grp.setCreationTimestamp(rs.getTimestamp(7));
						grp.setCreationUserID(rs.getLong(8));
						long sizeBillingGroupId = rs.getLong(10);
						if (sizeBillingGroupId > 0) {
							grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
							pdSizeBillingGroup.load(grp.getSizeBillingGroup());
						}
						po = grp;
				} else {
						GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
						gsp.setPrice(rs.getDouble(2));
						gsp.setStartDate(dt);
						gsp.setGeneralPriceList(generalPriceList);
						gsp.setProduct(plpc.getProduct());
						gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
						gsp.setCreationTimestamp(rs.getTimestamp(7));
						gsp.setCreationUserID(rs.getLong(8));
						long sizeBillingGroupId = rs.getLong(10);
						if (sizeBillingGroupId > 0) {
							gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
							pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
						}
						po = gsp;							
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				// In special-size surcharge mode every row from both UNION branches is collected;
				// the start-date cutoff is skipped and the loop never ends early. Rows are
				// deduplicated by ID because the two branches can return the same price when the
				// plpc size is the star size.
				if (hasChargeSpecialSize() && (plpc.getCustomer().isUseProdSizeSurchargePricing() || forContractProduct)) {
					boolean priceAlreadyAdded = false;
					for(Object o : result) {
						GenericPrice gp = (GenericPrice) o;
						if (gp.getID() == po.getID()) {
							priceAlreadyAdded = true;
						}
					}
					if (!priceAlreadyAdded) {
						result.add(po);
					}
					continue;
				}
				// Otherwise rows are taken newest first, down to and including the first one that
				// starts before date. That row was the price in force at date, so the list covers
				// date through endDate. The row is still added after found is set.
				if (ABSUtil.compareSQLDates(dt, date) < 0) {
						found = true;
				}
				result.add(po);
			}
			// Order follows the HashSet, not the query order. Callers cannot rely on start-date
			// order in the returned list.
			return new ArrayList(result);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<GenericPrice> getAllCustomerReplacementSalesPrice(final ProductListPerCustomer plpc,
			final boolean replacement) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text;
		if (replacement) {
			text = "REPLACEMENT";
		} else {
			text = "SALES";
		}
		// Without both a product and a size definition there is nothing to bind to the query, so
		// an empty list is returned instead of running it.
		if ((plpc.getProduct() == null) || (plpc.getSizeDefinition() == null))
			return new ArrayList<GenericPrice>();
		try {
			// The table and id column names are built from text, e.g. replacement gives
			// CUSTOMERREPLACEMENTPRICE with CUSTOMERREPLACEMENTPRICE_ID and sales gives
			// CUSTOMERSALESPRICE.
			String sqlStatement = "select CUSTOMER" + text
					+ "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ";
			// VOLUMEPRICE
			// Only for Sales Prices
			if (!replacement) {
				sqlStatement += " , VOLUMEPRICE ";
			}
			sqlStatement += " , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n" + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "
					: "")
					+ " , SIZEBILLINGGROUP_ID \n"
					+ "from CUSTOMER"
					+ text
					+ "PRICE "
					+ "where CUSTOMER_ID = ? and "
					+ "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			// getFetchSize() is only a driver hint used as initial capacity; the list still grows
			// to hold every row.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				PersistentObject po = null;
				int index = 1;
				if (replacement) {
					final CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(index++));
					crp.setPrice(rs.getDouble(index++));
					crp.setStartDate(rs.getDate(index++));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					crp.setSizeDefinition(plpc.getSizeDefinition());
					// Skips the SYSTEMUSER_ID and TIMESTAMP columns (4 and 5), which are read
					// after the branch by fixed position; CREATIONUSER_ID is then column 6.
					index++;
					index++;
					crp.setCreationUserID(rs.getLong(index++));
					crp.setCreationTimestamp(rs.getTimestamp(index++));
					// The ratification columns exist in the select only when
					// hasPriceRatification() is true, so this check must match the one used when
					// building the SQL, or SIZEBILLINGGROUP_ID is read from the wrong column.
					if (hasPriceRatification()) {
						crp.setRatificationStartDate(rs.getDate(index++));
						crp.setRatificationUserID(rs.getLong(index++));
						crp.setRatificationTimestamp(rs.getTimestamp(index++));
					}
					// SIZEBILLINGGROUP_ID is always the last selected column; wasNull() tells a
					// NULL group apart from id 0, and only a non-null id gets a loaded
					// SizeBillingGroup.
					final long sizeBillingGroupId = rs.getLong(index++);
					if (!rs.wasNull()) {
						crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
						pdSizeBillingGroup.load(crp.getSizeBillingGroup());
					}
					po = crp;
				} else {
					final CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(index++));
					csp.setPrice(rs.getDouble(index++));
					csp.setStartDate(rs.getDate(index++));
					csp.setCustomerID(plpc.getCustomerID());
					// Sales rows carry VOLUMEPRICE after TIMESTAMP, so skipping columns 4 and 5
					// here puts the volume read on column 6. The two skips must stay together with
					// the VOLUMEPRICE clause, or every later column shifts by one.
					index++;
					csp.setProduct(plpc.getProduct());
					index++;
					csp.setSizeDefinition(plpc.getSizeDefinition());
					csp.setVolume(rs.getInt(index++));
					csp.setCreationUserID(rs.getLong(index++));
					csp.setCreationTimestamp(rs.getTimestamp(index++));
					if (hasPriceRatification()) {
						csp.setRatificationStartDate(rs.getDate(index++));
						csp.setRatificationUserID(rs.getLong(index++));
						csp.setRatificationTimestamp(rs.getTimestamp(index++));
					}
					final long sizeBillingGroupId = rs.getLong(index++);
					if (!rs.wasNull()) {
						csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
						pdSizeBillingGroup.load(csp.getSizeBillingGroup());
					}
					po = csp;
				}
				// SYSTEMUSER_ID and TIMESTAMP are always columns 4 and 5
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
		} catch (final Exception e) {
			// If the handler returns instead of throwing, al may be null when the failure came
			// before it was created, or hold only the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the latest CustomerRepairPrice for the specified RepairType and
	 * Customer starting on or before the specified date.
	 * 
	 * @param repairType
	 * @param customer
	 * @param date
	 */
	private GenericRepairPrice findCustomerRepairPrice(final RepairType repairType, final Customer customer,
			final Date date) throws ServerArchipelException {
		return findCustomerRepairPrice(repairType, customer, date, true);
	}

	/**
	 * Returns the latest CustomerRepairPrice for the specified RepairType and
	 * Customer.
	 * 
	 * @param repairType
	 * @param customer
	 * @param date
	 * @param searchPriorTo - if true, consider only prices starting on or
	 *            before the specified date
	 */
	@Override
	public GenericRepairPrice findCustomerRepairPrice(final RepairType repairType, final Customer customer,
			final Date date, final boolean searchPriorTo) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final Connection con = Transaction.getConnection();
			String sqlStatement = "select CUSTOMERREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
					+ " from CUSTOMERREPAIRPRICE "
					+ "where CUSTOMER_ID = ? and "
					+ "REPAIRTYPE_ID = ? " + "";
			// Check for price of earlier date
			if (searchPriorTo) {
				// Parameter 3 exists only when searchPriorTo is true; the bind below must follow
				// the same condition.
				sqlStatement += "and STARTDATE <= ? ";
			}
			// Newest start date first, so the first row is the current price; only that row is
			// turned into an object.
			sqlStatement += "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, repairType.getID());
			// Check for price of earlier date
			if (searchPriorTo) {
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			// No matching price gives null, not an exception.
			if (!rs.next())
				return null;
			final CustomerRepairPrice crp = new CustomerRepairPrice(rs.getLong(1));
			crp.setPrice(rs.getDouble(2));
			crp.setPricePerMinute(rs.getDouble(3));
			crp.setStartDate(rs.getDate(4));
			crp.setCustomer(customer);
			crp.setRepairType(repairType);
			crp.setSystemUserID(rs.getLong(5));
			crp.setTimestamp(rs.getTimestamp(6));
			return crp;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Unlike the customer lookup, the start-date limit here always applies: the latest general
	 * repair price starting on or before date, or null if none.
	 */
	private GenericRepairPrice findGeneralRepairPrice(final GeneralPriceList generalPriceList,
			final RepairType repairType, final Date date) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = "select GENERALREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
					+ "from GENERALREPAIRPRICE "
					+ "where GENERALPRICELIST_ID = ? and "
					+ "REPAIRTYPE_ID = ? and "
					+ "STARTDATE <= ? " + "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, generalPriceList.getID());
			stmt.setLong(2, repairType.getID());
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			final GeneralRepairPrice grp = new GeneralRepairPrice(rs.getLong(1));
			grp.setPrice(rs.getDouble(2));
			grp.setPricePerMinute(rs.getDouble(3));
			grp.setStartDate(rs.getDate(4));
			grp.setGeneralPriceList(generalPriceList);
			grp.setRepairType(repairType);
			grp.setSystemUserID(rs.getLong(5));
			grp.setTimestamp(rs.getTimestamp(6));
			return grp;
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Appends customer rent prices valid on date to result and returns that same list, or null
	 * when skipped or on failure.
	 */
	private ArrayList findCustomerChangesPerWeekPrices(final ProductListPerCustomer plpc, final Date date,
			final int priority, final ArrayList result, final boolean checkFreq, final boolean checkSizeBillingGroup)
			throws ServerArchipelException {
		// Runs only for billing method 1 with changes per week or a rent price frequency, or
		// billing method 3 with an invoice-frequency-related rent price; otherwise null is
		// returned and result is left unchanged.
		if (((plpc.getBillingMethod() != 1) || !(plpc.isChangesPerWeek() || plpc.isRentPriceFrequency()))
				&& ((plpc.getBillingMethod() != 3) || !plpc.isInvoiceFreqRelatedRentPrice()))
			return null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final Connection con = Transaction.getConnection();
			final String sqlStatement = "select CUSTOMERRENTPRICE_ID, CHANGESPERWEEK, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER, CONTRACTCOEFFICIENT, SIZEBILLINGGROUP_ID "
					+ "from CUSTOMERRENTPRICE "
					+ "where PRODUCTLISTPERCUSTOMER_ID = ? and "
					+ "TYPEOFRENT = ? and "
					+ "STARTDATE <= ? "
					+ (isSetPricePerChange() && (plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek() ? ""
							: " and CHANGESPERWEEK <> -1 ")
					+ "order by STARTDATE desc, nvl(SIZEBILLINGGROUP_ID, 0) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			stmt.setInt(2, plpc.getRentType(hasUnderUse()));
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				final CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
				crp.setChangesPerWeek(rs.getInt(2));
				crp.setPrice(rs.getDouble(3));
				crp.setStartDate(rs.getDate(4));
				crp.setProductListPerCustomer(plpc);
				crp.setTypeOfRent(plpc.getRentType(hasUnderUse()));
				crp.setSystemUserID(rs.getLong(5));
				crp.setTimestamp(rs.getTimestamp(6));
				crp.setInvoiceFrequencyNumber(rs.getInt(7));
				crp.setCoefficient(rs.getDouble(8));
				final long sizeBillingGroupID = rs.getLong(9);
				// ToDo : Consider to optimize ( for speed ) since is
				// disassembling the SizeBillingGroup one by one
				if (!rs.wasNull()) {
					crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(crp.getSizeBillingGroup());
				}
				// result is shared with the caller, and a price is added only if no equal one is
				// already in it, so rows found earlier, and newer rows from this query, take
				// precedence. The priority marks which lookup a price came from.
				if (!isChangesPerWeekPriceFound(crp, result, checkFreq, checkSizeBillingGroup)) {
					crp.setPriority(priority);
					result.add(crp);
				}
			}
		} catch (final Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Looks up general rent prices in up to four rounds: exact size and finishing method, then the
	 * special size star, then the special finishing method, then both. It stops at the first round
	 * that leaves result non-empty.
	 */
	private ArrayList findGeneralChangesPerWeekPrices(PersistentObject priceDiscountList,
			final ProductListPerCustomer plpc, final Date date, final int priority, final ArrayList result,
			boolean matchExactCustomerFrequency) throws ServerArchipelException {
		if (((plpc.getBillingMethod() != 1) || !(plpc.isChangesPerWeek() || plpc.isRentPriceFrequency()))
				&& ((plpc.getBillingMethod() != 3) || !plpc.isInvoiceFreqRelatedRentPrice()))
			return null;
		// Get invoice freq
		final int customerInvoiceFreq = pdInvoiceFrequency.getInvoiceFrequencyForPLPC(plpc.getCustomerID(), plpc
				.getProduct().getID());
		// An exact invoice-frequency match is required only when asked for and when such a price
		// exists; otherwise every frequency is allowed.
		matchExactCustomerFrequency = matchExactCustomerFrequency
				&& existsExactCustomerFrequency(priceDiscountList, plpc, date, matchExactCustomerFrequency,
						customerInvoiceFreq);
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select GENERALRENTPRICE_ID, PRICE, CHANGESPERWEEK, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALRENTPRICE "
					+ "where GENERALPRICELIST_ID = ? and "
					+ "PRODUCT_ID = ? and "
					+ "SIZEDEFINITION_ID = ? and "
					+ "FINISHINGMETHOD_ID = ? and "
					+ "TYPEOFRENT = ? and "
					+ "STARTDATE <= ?"
					+ (matchExactCustomerFrequency ? "  and INVOICEFREQUENCYNUMBER = ? " : " ")
					+ (isSetPricePerChange() && (plpc.getBillingMethod() == 1) && plpc.isChangesPerWeek() ? ""
							: " and CHANGESPERWEEK <> -1 ") + "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setLong(5, plpc.getRentType(hasUnderUse()));
			stmt.setDate(6, date);
			if (matchExactCustomerFrequency) {
				stmt.setInt(7, customerInvoiceFreq);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setChangesPerWeek(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				// The cast assumes priceDiscountList is a GeneralPriceList; any other
				// PersistentObject gives a ClassCastException, which the handler below receives.
				grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				grp.setInvoiceFrequencyNumber(rs.getInt(7));
				grp.setCreationTimestamp(rs.getTimestamp(8));
				grp.setCreationUserID(rs.getLong(9));
				if (!isChangesPerWeekPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
			// Because result is shared, entries the caller added earlier also end the fallback
			// here, not just rows from this query.
			if ((result != null) && (result.size() > 0))
				return result;
			// RentPrice for the special size star
			rs.close();
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			// The special size star id replaces the actual size definition, while the object still
			// records the plpc size definition.
			stmt.setLong(3, getSpecialSizeStarID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setLong(5, plpc.getRentType(hasUnderUse()));
			stmt.setDate(6, date);
			if (matchExactCustomerFrequency) {
				stmt.setInt(7, customerInvoiceFreq);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setChangesPerWeek(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				grp.setInvoiceFrequencyNumber(rs.getInt(7));
				grp.setCreationTimestamp(rs.getTimestamp(8));
				grp.setCreationUserID(rs.getLong(9));
				if (!isChangesPerWeekPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
			if ((result != null) && (result.size() > 0))
				return result;
			// RentPrice for the special finishing method
			rs.close();
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			// The special finishing method id replaces the plpc one in the query only; the price
			// object still gets plpc.getFinishingMethod().
			stmt.setLong(4, getSpecialFinishingMethodID());
			stmt.setLong(5, plpc.getRentType(hasUnderUse()));
			stmt.setDate(6, date);
			if (matchExactCustomerFrequency) {
				stmt.setInt(7, customerInvoiceFreq);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setChangesPerWeek(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				grp.setInvoiceFrequencyNumber(rs.getInt(7));
				grp.setCreationTimestamp(rs.getTimestamp(8));
				grp.setCreationUserID(rs.getLong(9));
				if (!isChangesPerWeekPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
			if ((result != null) && (result.size() > 0))
				return result;
			// RentPrice for both the special size star and the special finishing method
			rs.close();
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, getSpecialSizeStarID());
			stmt.setLong(4, getSpecialFinishingMethodID());
			stmt.setLong(5, plpc.getRentType(hasUnderUse()));
			stmt.setDate(6, date);
			if (matchExactCustomerFrequency) {
				stmt.setInt(7, customerInvoiceFreq);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setChangesPerWeek(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
				grp.setInvoiceFrequencyNumber(rs.getInt(7));
				grp.setCreationTimestamp(rs.getTimestamp(8));
				grp.setCreationUserID(rs.getLong(9));
				if (!isChangesPerWeekPriceFound(grp, result)) {
					grp.setPriority(priority);
					result.add(grp);
				}
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

    /**
     * Builds a union of up to four sub-queries for one customer, product, size and finishing
     * method. It returns a prepared statement, not a result; callers execute it and close it.
     */
    private PreparedStatement selectCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                                    Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactMatchStartDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try {
            // The size billing check depends on a system option and changes the column count (9 or
            // 10) as well as the number of bind parameters per sub-query.
            boolean checkStandardSizeBilling = PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions());
            long standardSizeBillingGroupID = checkStandardSizeBilling ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

            // column 9 tells which sub-query of the union produced the row
            int idx = 1;
            String sqlStatement = "select CRP.CUSTOMERRENTPRICE_ID, " +
                    "CRP.PRICE, " +
                    "CRP.STARTDATE, " +
                    "CRP.SYSTEMUSER_ID, " +
                    "CRP.TIMESTAMP, " +
                    "PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
                    "CRP.CHANGESPERWEEK, " +
                    "CRP.CONTRACTCOEFFICIENT, " +
                    idx + (checkStandardSizeBilling ? ", nvl(CRP.SIZEBILLINGGROUP_ID, 0)" : "") +
                    " from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " +
                    " where PLPC.CUSTOMER_ID = ? and " +
                    "PLPC.PRODUCT_ID = ? and " +
                    "PLPC.SIZEDEFINITION_ID = ? and " +
                    "PLPC.FINISHINGMETHOD_ID = ? and ";
            if (date != null)
                sqlStatement += "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
            sqlStatement += "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " +
                    "CRP.TYPEOFRENT = ? ";
            // With best fit, any price for this many changes or fewer qualifies. The change count
            // then sorts descending so the closest lower tier comes first.
            if (findBestFitPriceForGivenNoOfChanges)
                sqlStatement += " and CRP.CHANGESPERWEEK <= ? ";
            else
                sqlStatement += " and CRP.CHANGESPERWEEK = ? ";
            if (searchPriorTo)
                sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
            if (checkStandardSizeBilling)
                sqlStatement += "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) ";
            if (useSysSettingSetPricePerChange) {
                idx++;
                // This sub-query takes price-per-change rows, stored with rent type 2 and -1
                // changes per week. It has no typeOfRent or noOfChanges placeholders, so its bind
                // block below skips those two values.
                sqlStatement += "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " +
                        "CRP.PRICE, " +
                        "CRP.STARTDATE, " +
                        "CRP.SYSTEMUSER_ID, " +
                        "CRP.TIMESTAMP, " +
                        "PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
                        "CRP.CHANGESPERWEEK, " +
                        "CRP.CONTRACTCOEFFICIENT, " +
                        idx + (checkStandardSizeBilling ? ", nvl(CRP.SIZEBILLINGGROUP_ID, 0)" : "") +
                        " from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " +
                        "where PLPC.CUSTOMER_ID = ? and " +
                        "PLPC.PRODUCT_ID = ? and " +
                        "PLPC.SIZEDEFINITION_ID = ? and " +
                        "PLPC.FINISHINGMETHOD_ID = ? and ";
                if (date != null)
                    sqlStatement += "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
                sqlStatement += "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " +
                        "CRP.TYPEOFRENT = 2 and " +
                        "CRP.CHANGESPERWEEK = -1 ";
                if (searchPriorTo)
                    sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
                if (checkStandardSizeBilling)
                    sqlStatement += "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) ";
            }
            if (searchAny) {
                idx++;
                sqlStatement += "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " +
                        "CRP.PRICE, " +
                        "CRP.STARTDATE, " +
                        "CRP.SYSTEMUSER_ID, " +
                        "CRP.TIMESTAMP, " +
                        "PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
                        "CRP.CHANGESPERWEEK, " +
                        "CRP.CONTRACTCOEFFICIENT, " +
                        idx + (checkStandardSizeBilling ? ", nvl(CRP.SIZEBILLINGGROUP_ID, 0)" : "") +
                        " from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " +
                        "where PLPC.CUSTOMER_ID = ? and " +
                        "PLPC.PRODUCT_ID = ? and " +
                        "PLPC.SIZEDEFINITION_ID = ? and " +
                        "PLPC.FINISHINGMETHOD_ID = ? and ";
                if (date != null)
                    sqlStatement += "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
                sqlStatement += "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " +
                        "CRP.TYPEOFRENT = ? ";
                if (findBestFitPriceForGivenNoOfChanges)
                    sqlStatement += " and CRP.CHANGESPERWEEK <= ? ";
                else
                    sqlStatement += " and CRP.CHANGESPERWEEK = ? ";
                if (searchPriorTo)
                    sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
                if (checkStandardSizeBilling)
                    sqlStatement += "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) ";
                if (useSysSettingSetPricePerChange) {
                    idx++;
                    sqlStatement += "UNION ALL select CRP.CUSTOMERRENTPRICE_ID, " +
                            "CRP.PRICE, " +
                            "CRP.STARTDATE, " +
                            "CRP.SYSTEMUSER_ID, " +
                            "CRP.TIMESTAMP, " +
                            "PLPC.PRODUCTLISTPERCUSTOMER_ID, " +
                            "CRP.CHANGESPERWEEK, " +
                            "CRP.CONTRACTCOEFFICIENT, " +
                            idx + (checkStandardSizeBilling ? ", nvl(CRP.SIZEBILLINGGROUP_ID, 0)" : "") +
                            " from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP " +
                            "where PLPC.CUSTOMER_ID = ? and " +
                            "PLPC.PRODUCT_ID = ? and " +
                            "PLPC.SIZEDEFINITION_ID = ? and " +
                            "PLPC.FINISHINGMETHOD_ID = ? and ";
                    if (date != null)
                        sqlStatement += "PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and ";
                    sqlStatement += "PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID and " +
                            "CRP.TYPEOFRENT = 2 and " +
                            "CRP.CHANGESPERWEEK = -1 ";
                    if (searchPriorTo)
                        sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
                    if (checkStandardSizeBilling)
                        sqlStatement += "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) ";
                }
                if (findBestFitPriceForGivenNoOfChanges) {
                    // Column 9 holds the sub-query number, so ascending order puts rows from
                    // earlier sub-queries first, and the exact size definition wins over the
                    // special size star. Column 10 exists only when size billing is checked, so
                    // the extra sort key is appended only then.
                    sqlStatement += "order by 9 asc, 7 desc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
                    if (checkStandardSizeBilling)
                        sqlStatement += ", 10";
                } else {
                    sqlStatement += "order by 9 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
                    if (checkStandardSizeBilling)
                        sqlStatement += ", 10";
                }
            } else {
                if (findBestFitPriceForGivenNoOfChanges) {
                    // Without a union, column names can be used directly; with one, ordering must
                    // be by position, which is why the two branches differ.
                    sqlStatement += "order by CRP.CHANGESPERWEEK desc, CRP.STARTDATE " + (orderStartDateDesc ? "desc " : "asc ");
                    if (checkStandardSizeBilling)
                        sqlStatement += ", nvl(SIZEBILLINGGROUP_ID , 0)";
                } else {
                    sqlStatement += "order by CRP.STARTDATE " + (orderStartDateDesc ? "desc " : "asc ");
                    if (checkStandardSizeBilling)
                        sqlStatement += ", nvl(SIZEBILLINGGROUP_ID , 0)";
                }
            }
            // Bind order must mirror the SQL text exactly: for each sub-query, customer, product,
            // size, finishing method, then two dates if date is non-null, then typeOfRent and
            // changes (first and third sub-queries only), then the start date if searchPriorTo,
            // then 0 and the standard group ID if size billing applies. Adding a condition to one
            // sub-query without adding its bind here shifts every later parameter.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            if (date != null) {
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
            }
            stmt.setInt(index++, typeOfRent);
            stmt.setInt(index++, noOfChanges);
            // The same date bounds both the product list active range and the start date. If
            // searchPriorTo is set while date is null, this binds a null, so no rows match the
            // start date condition.
            if (searchPriorTo)
                stmt.setDate(index++, date);
            if (checkStandardSizeBilling) {
                stmt.setLong(index++, 0l);
                stmt.setLong(index++, standardSizeBillingGroupID);
            }
            if (useSysSettingSetPricePerChange) {
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
                stmt.setLong(index++, finishingMethodID);
                if (date != null) {
                    stmt.setDate(index++, date);
                    stmt.setDate(index++, date);
                }
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (checkStandardSizeBilling) {
                    stmt.setLong(index++, 0l);
                    stmt.setLong(index++, standardSizeBillingGroupID);
                }
            }
            if (searchAny) {
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, productID);
                // The searchAny sub-queries bind the special size star ID in place of the caller's
                // sizeDefinitionID, so they act as a fallback for products priced under that
                // generic size.
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, finishingMethodID);
                if (date != null) {
                    stmt.setDate(index++, date);
                    stmt.setDate(index++, date);
                }
                stmt.setInt(index++, typeOfRent);
                stmt.setInt(index++, noOfChanges);
                if (searchPriorTo)
                    stmt.setDate(index++, date);
                if (checkStandardSizeBilling) {
                    stmt.setLong(index++, 0l);
                    stmt.setLong(index++, standardSizeBillingGroupID);
                }
                if (useSysSettingSetPricePerChange) {
                    stmt.setLong(index++, customerID);
                    stmt.setLong(index++, productID);
                    stmt.setLong(index++, getSpecialSizeStarID());
                    stmt.setLong(index++, finishingMethodID);
                    if (date != null) {
                        stmt.setDate(index++, date);
                        stmt.setDate(index++, date);
                    }
                    if (searchPriorTo)
                        stmt.setDate(index++, date);
                    if (checkStandardSizeBilling) {
                        stmt.setLong(index++, 0l);
                        stmt.setLong(index++, standardSizeBillingGroupID);
                    }
                }
            }
            return stmt;
        } catch (Exception e) {
            // On failure the handler is invoked and null is returned, so callers can receive a
            // null statement.
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    @Override
    public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                                Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, searchPriorTo, searchAny, orderStartDateDesc, false);
    }

    @Override
    public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
                                                boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                date, searchPriorTo, searchAny, orderStartDateDesc, false, false);
    }

    @Override
    public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
                                                boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                date, searchPriorTo, searchAny, orderStartDateDesc, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false);
    }

    /**
     * Returns only the first row of the ordered query, or null when nothing matches or an error is
     * handled. Changes per week comes from the row, while the rent type is copied from the
     * argument.
     */
    public GenericRentPrice findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                                Date date, boolean searchPriorTo, boolean searchAny, boolean orderStartDateDesc, boolean findBestFitPriceForGivenNoOfChanges,
                                                boolean useSysSettingSetPricePerChange, boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                    date, searchPriorTo, searchAny, orderStartDateDesc, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, exactMatchStartDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                crp.setPrice(rs.getDouble(2));
                crp.setStartDate(rs.getDate(3));
                crp.setTypeOfRent(typeOfRent);
                crp.setSystemUserID(rs.getLong(4));
                crp.setTimestamp(rs.getTimestamp(5));
                crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                crp.setChangesPerWeek(rs.getInt(7));
                crp.setCoefficient(rs.getDouble(8));
                return crp;
            } else
                return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Defaults to newest start date first, which the stop rule in the loop below relies on to end
     * at the price in effect on date.
     */
    public ArrayList findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                         Date date, boolean searchPriorTo, boolean searchAny, Date endDate, int priority) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                date, searchPriorTo, searchAny, endDate, priority, true);
    }

    public ArrayList findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                         Date date, boolean searchPriorTo, boolean searchAny, Date endDate, int priority,
                                         boolean orderStartDateDesc) throws ServerArchipelException {
        return findCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                date, searchPriorTo, searchAny, endDate, priority, orderStartDateDesc, false);
    }

    @Override
    public ArrayList findCustomerCWPrice(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
                                         Date date, boolean searchPriorTo, boolean searchAny, Date endDate, int priority,
                                         boolean orderStartDateDesc, boolean useSysSettingSetPricePerChange) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // endDate, not date, is passed as the query date, so the product list activity window
            // and the start date bound both use endDate. date is used only below, to stop the
            // scan.
            stmt = selectCustomerCWPrice(typeOfRent, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID,
                    endDate, searchPriorTo, searchAny, orderStartDateDesc, false, useSysSettingSetPricePerChange, false);
            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            CustomerRentPrice crp = null;
            boolean found = false;
            // Rows are collected until the first one that starts before date; that row is included
            // and then the loop stops. With the default descending order, for example, starts of
            // March, February and January against a February 15 date give March and February,
            // stopping after February. Because the condition checks rs.next() first, one row past
            // the stop is still fetched but not used.
            while (rs.next() && !found) {
                crp = new CustomerRentPrice(rs.getLong(1));
                crp.setPrice(rs.getDouble(2));
                crp.setStartDate(rs.getDate(3));
                crp.setTypeOfRent(typeOfRent);
                crp.setSystemUserID(rs.getLong(4));
                crp.setTimestamp(rs.getTimestamp(5));
                crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                // This list variant stamps the caller's priority on each price and does not set
                // changes per week.
                crp.setPriority (priority);
                crp.setCoefficient(rs.getDouble(8));
                result.add(crp);
                if (ABSUtil.compareSQLDates(crp.getStartDate(), date) < 0)
                    found = true;
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc,
                                                           Date date, boolean price) throws ServerArchipelException {
        // The default searches prior to the date and falls back to the special size star
        // (searchAny).
        return findCustomerRentPriceDiscount(plpc, date, price, true, true);
    }

    private PreparedStatement selectCustomerRentPriceDiscount(ProductListPerCustomer plpc, Date date,
                                                              boolean price, boolean searchPriorTo, boolean searchAny, int typeOfRent, boolean orderStartDateDesc) throws ServerArchipelException {
        // -999 and false fill the remaining parameters of the fuller overload.
        return selectCustomerRentPriceDiscount(plpc, date, price, searchPriorTo, searchAny, typeOfRent, orderStartDateDesc, -999, false);
    }

    // invoiceFrequencyNumber -999 means no filter on the invoice frequency
    private PreparedStatement selectCustomerRentPriceDiscount(
            ProductListPerCustomer plpc, java.sql.Date date, boolean price, boolean searchPriorTo,
            boolean searchAny, int typeOfRent, boolean orderStartDateDesc, int invoiceFrequencyNumber, boolean exactMatchStartDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        String text = price ? "PRICE" : "DISCOUNT";
        // For a discount with rent type 7 or 1, both types are matched together by a literal IN
        // list. No TYPEOFRENT parameter is bound in that case.
        boolean specialDiscount = !price && (typeOfRent == 7 || typeOfRent == 1);
        try {
            String sqlStatement = new StringBuilder("select CRP.CUSTOMERRENT").append(text).append("_ID, CRP.").append(text).
                    append(", CRP.STARTDATE, ").append("CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 1 ")
                    .append((price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " "))
                    .append("from CUSTOMERRENT").append(text).append(" CRP, PRODUCTLISTPERCUSTOMER PLPC ").
                    append("where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and ").
                    append("PLPC.CUSTOMER_ID = ? and ").
                    append("PLPC.PRODUCT_ID = ? and ").
                    append((plpc.getSizeDefinition() == null && plpc.getDTOSizeDefinition() == null ? "" : "PLPC.SIZEDEFINITION_ID = ? and ")).
                    append((plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "PLPC.FINISHINGMETHOD_ID = ? and ")).
                    append((specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) " : " CRP.TYPEOFRENT = ? ")).
                    append(price && invoiceFrequencyNumber != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ").
                    toString();
            if (searchPriorTo) {
                // With exactMatchStartDate only rows starting on that date qualify. Otherwise any
                // row starting on or before it qualifies.
                sqlStatement = new StringBuilder(sqlStatement).append("and CRP.STARTDATE ").append(exactMatchStartDate ? "=" : "<=").append(" ? ").toString();
            }
            // When the entry already has an ID, price rows are limited to that entry. Discount
            // rows are never limited this way.
            if (plpc.getID() > 0 && price) {
                sqlStatement = new StringBuilder(sqlStatement).append(" and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?").toString();
            }
            // Branch 2 repeats branch 1 but always binds the special size ID in place of the
            // entry's own size. Branch 3 and branch 4 are added only when a finishing method is
            // set.
            if (searchAny) {
                sqlStatement = new StringBuilder(sqlStatement).
                        append(" UNION ALL select CRP.CUSTOMERRENT").append(text).append("_ID, CRP.").append(text).append(", CRP.STARTDATE, ").append("CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 2  ").append((price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")).append("from CUSTOMERRENT").append(text).append(" CRP, PRODUCTLISTPERCUSTOMER PLPC ").append("where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and ").append("PLPC.CUSTOMER_ID = ? and ").append("PLPC.PRODUCT_ID = ? and ").append("PLPC.SIZEDEFINITION_ID = ? and ").append((plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "PLPC.FINISHINGMETHOD_ID = ? and ")).append((specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) " : " CRP.TYPEOFRENT = ? ")).append(price && invoiceFrequencyNumber != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ").toString();
                if (searchPriorTo) {
                    sqlStatement = new StringBuilder(sqlStatement).append("and CRP.STARTDATE ").append(exactMatchStartDate ? "=" : "<=").append(" ? ").toString();
                }
                if (plpc.getID() > 0 && price) {
                    sqlStatement = new StringBuilder(sqlStatement).append(" and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?").toString();
                }
                // Branch 3 uses the entry's own size with the special finishing method, and branch
                // 4 uses both special IDs. Their binds follow the same order further down.
                if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                    sqlStatement = new StringBuilder(sqlStatement).
                            append(" UNION ALL select CRP.CUSTOMERRENT").append(text).append("_ID, CRP.").append(text).append(", CRP.STARTDATE, ").append("CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 3  ").append((price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")).append("from CUSTOMERRENT").append(text).append(" CRP, PRODUCTLISTPERCUSTOMER PLPC ").append("where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and ").append("PLPC.CUSTOMER_ID = ? and ").append("PLPC.PRODUCT_ID = ? and ").append((plpc.getSizeDefinition() == null && plpc.getDTOSizeDefinition() == null ? "" : "PLPC.SIZEDEFINITION_ID = ? and ")).append((plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "PLPC.FINISHINGMETHOD_ID = ? and ")).append((specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) " : " CRP.TYPEOFRENT = ? ")).append(price && invoiceFrequencyNumber != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ").toString();
                    if (searchPriorTo) {
                        sqlStatement = new StringBuilder(sqlStatement).append("and CRP.STARTDATE ").append(exactMatchStartDate ? "=" : "<=").append(" ? ").toString();
                    }
                    if (plpc.getID() > 0 && price) {
                        sqlStatement = new StringBuilder(sqlStatement).append(" and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?").toString();
                    }
                    sqlStatement = new StringBuilder(sqlStatement).
                            append(" UNION ALL select CRP.CUSTOMERRENT").append(text).append("_ID, CRP.").append(text).append(", CRP.STARTDATE, ").append("CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, 4 ").append((price ? ",crp.invoicefrequencynumber, CRP.CONTRACTCOEFFICIENT " : " ")).append("from CUSTOMERRENT").append(text).append(" CRP, PRODUCTLISTPERCUSTOMER PLPC ").append("where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and ").append("PLPC.CUSTOMER_ID = ? and ").append("PLPC.PRODUCT_ID = ? and ").append("PLPC.SIZEDEFINITION_ID = ? and ").append((plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "PLPC.FINISHINGMETHOD_ID = ? and ")).append((specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) " : " CRP.TYPEOFRENT = ? ")).append(price && invoiceFrequencyNumber != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ").toString();
                    if (searchPriorTo) {
                        sqlStatement = new StringBuilder(sqlStatement).append("and CRP.STARTDATE ").append(exactMatchStartDate ? "=" : "<=").append(" ? ").toString();
                    }
                    if (plpc.getID() > 0 && price) {
                        sqlStatement = new StringBuilder(sqlStatement).append(" and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?").toString();
                    }
                }
                // The constant in column 7 (1 to 4) tags each UNION branch, so ordering by it
                // first puts rows that match this exact size and finishing method ahead of the
                // special-size and special-finishing rows. Start date only breaks ties within a
                // branch.
                sqlStatement = new StringBuilder(sqlStatement).append("order by 7 asc, 3 ").append(orderStartDateDesc ? "desc " : "asc ").toString();
            } else {
                sqlStatement = new StringBuilder(sqlStatement).append("order by CRP.STARTDATE ").append(orderStartDateDesc ? "desc " : "asc ").toString();
            }
            // Every "?" added above must be bound below in the same order, branch by branch. Any
            // new condition needs a matching bind at the same position in each branch that uses
            // it, or the parameters shift.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
            if (plpc.getSizeDefinition() != null) {
                stmt.setLong(index++, plpc.getSizeDefinition().getID());
            } else if (plpc.getDTOSizeDefinition() != null) {
                stmt.setLong(index++, plpc.getDTOSizeDefinition().getID());
            }
            if (plpc.getFinishingMethod() != null) {
                stmt.setLong(index++, plpc.getFinishingMethod().getID());
            } else if (plpc.getDTOFinMethod() != null) {
                stmt.setLong(index++, plpc.getDTOFinMethod().getID());
            }
            if (!specialDiscount) {
                stmt.setInt(index++, typeOfRent);
            }
            if (price && invoiceFrequencyNumber != -999) {
                // The number is converted before binding, so the stored column is compared against
                // the converted value, not the raw argument.
                stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
            }
            if (searchPriorTo) {
                stmt.setDate(index++, date);
            }
            if (plpc.getID() > 0 && price) {
                stmt.setLong(index++, plpc.getID());
            }
            if (searchAny) {
                stmt.setLong(index++, plpc.getCustomerID());
                stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                // Branch 2 deliberately binds the special size ID here, not the entry's size.
                stmt.setLong(index++, getSpecialSizeStarID());
                if (plpc.getFinishingMethod() != null) {
                    stmt.setLong(index++, plpc.getFinishingMethod().getID());
                } else if (plpc.getDTOFinMethod() != null) {
                    stmt.setLong(index++, plpc.getDTOFinMethod().getID());
                }
                if (!specialDiscount) {
                    stmt.setInt(index++, typeOfRent);
                }
                if (price && invoiceFrequencyNumber != -999) {
                    stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                }
                if (searchPriorTo) {
                    stmt.setDate(index++, date);
                }
                if (plpc.getID() > 0 && price) {
                    stmt.setLong(index++, plpc.getID());
                }
                if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                    stmt.setLong(index++, plpc.getCustomerID());
                    stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                    if (plpc.getSizeDefinition() != null) {
                        stmt.setLong(index++, plpc.getSizeDefinition().getID());
                    } else if (plpc.getDTOSizeDefinition() != null) {
                        stmt.setLong(index++, plpc.getDTOSizeDefinition().getID());
                    }
                    stmt.setLong(index++, getSpecialFinishingMethodID());
                    if (!specialDiscount) {
                        stmt.setInt(index++, typeOfRent);
                    }
                    if (price && invoiceFrequencyNumber != -999) {
                        stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                    }
                    if (searchPriorTo) {
                        stmt.setDate(index++, date);
                    }
                    if (plpc.getID() > 0 && price) {
                        stmt.setLong(index++, plpc.getID());
                    }
                    stmt.setLong(index++, plpc.getCustomerID());
                    stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                    stmt.setLong(index++, getSpecialSizeStarID());
                    stmt.setLong(index++, getSpecialFinishingMethodID());
                    if (!specialDiscount) {
                        stmt.setInt(index++, typeOfRent);
                    }
                    if (price && invoiceFrequencyNumber != -999) {
                        stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                    }
                    if (searchPriorTo) {
                        stmt.setDate(index++, date);
                    }
                    if (plpc.getID() > 0 && price) {
                        stmt.setLong(index++, plpc.getID());
                    }
                }
            }

            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Uses the defaults: any entry matches, newest start date first, and the start date is matched
     * with "<=".
     */
    @Override
    public PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc,
            java.sql.Date date, boolean price, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException {
        return findCustomerRentPriceDiscount(plpc, date, price, searchPriorTo, searchAny, false, true, false);
    }

    /**
     * Returns a single CustomerRentPrice or CustomerRentDiscount, or null when no row qualifies.
     */
    public PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc,
            java.sql.Date date, boolean price, boolean searchPriorTo, boolean searchAny,
            boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        try {
            // Passing -999 leaves the invoice frequency unfiltered.
            stmt = selectCustomerRentPriceDiscount(plpc, date, price, searchPriorTo, searchAny, typeOfRent, orderStartDateDesc, -999, exactMatchStartDate);
            rs = stmt.executeQuery();
            if (rs.next()) {
                PersistentObject po = null;
                long plpcID = 0;
                // With exactMatchPLPC, rows belonging to other entries are skipped. If none
                // belongs to this entry, the result is null even though other rows matched.
                while (exactMatchPLPC && ((plpcID = rs.getLong(6)) != plpc.getID())) {
                    if(!rs.next()) {
                        return null;
                    }
                }
                // Without the exact match, the first row in sort order wins, which may come from a
                // special-size or special-finishing branch.
                if (!exactMatchPLPC) {
                    plpcID = rs.getLong(6);
                }
                if (price) {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(rs.getDate(3));
                    // A row from another entry gets a new entry holding only that ID. The caller's
                    // own object is attached only when the IDs are equal.
                    if (plpcID != plpc.getID()) {
                        crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crp.setProductListPerCustomer(plpc);
                    }
                    // The rent type comes from the caller's entry, not from the row. A combined
                    // 7/1 discount row is therefore tagged with the caller's type.
                    crp.setTypeOfRent((byte) typeOfRent);
                    // Columns 8 and 9 exist only in price queries, so they are read only on this
                    // path.
                    crp.setInvoiceFrequencyNumber(rs.getInt(8));
                    crp.setCoefficient(rs.getDouble(9));
                    po = crp;
                } else {
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    if (plpcID != plpc.getID()) {
                        crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crd.setProductListPerCustomer(plpc);
                    }
                    crd.setTypeOfRent((byte) typeOfRent);
                    po = crd;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                return po;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Both the result set and the statement are closed on every path, including the early
            // null return inside the loop.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns a list of every price row, newest first, down to and including the first one that
     * starts before date; endDate bounds the search. For example, with start dates D3 > D2 > D1
     * and date falling between D2 and D3, the result is D3 and D2. For discounts, only the first
     * row is returned.
     */
    @Override
    public ArrayList findCustomerRentPriceDiscount(ProductListPerCustomer plpc,
            java.sql.Date date, boolean price, boolean searchPriorTo, boolean searchAny, java.sql.Date endDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        try {
            // endDate, not date, is bound as the start-date limit. date is used only to decide
            // where the price scan stops.
            stmt = selectCustomerRentPriceDiscount(plpc, endDate, price, searchPriorTo, searchAny, typeOfRent, true);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            // found is checked after rs.next(), so one extra row is fetched but never added once
            // found is set.
            while (rs.next() && !found) {
                if (price) {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                    crp.setPrice(rs.getDouble(2));
                    crp.setStartDate(rs.getDate(3));
                    long plpcID = rs.getLong(6);
                    if (plpcID != plpc.getID()) {
                        crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crp.setProductListPerCustomer(plpc);
                    }
                    crp.setTypeOfRent((byte) typeOfRent);
                    crp.setInvoiceFrequencyNumber(rs.getInt(8));
                    crp.setCoefficient(rs.getDouble(9));
                    // A start date that compares below date ends the scan, and this row is still
                    // added to the result.
                    if (ABSUtil.compareSQLDates(crp.getStartDate(), date) < 0) {
                        found = true;
                    }
                    po = crp;
                } else {
                    // Discounts stop after the first row, so the list holds at most one entry.
                    found = true; //we're picking the first one
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    long plpcID = rs.getLong(6);
                    if (plpcID != plpc.getID()) {
                        crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                    } else {
                        crd.setProductListPerCustomer(plpc);
                    }
                    crd.setTypeOfRent((byte) typeOfRent);
                    po = crd;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * The four parts of the union (ranked by column 7) look up the price for the given size and
     * finishing method, then for the special size, the special finishing method and both.
     */
    private PreparedStatement selectGeneralCWPrice(int typeOfRent, int changesPerWeek, GeneralPriceList generalPriceList, long product, long sizeDefinition, 
            long finishingMethod, Date date, boolean includeStartDate, boolean getDTO, boolean useSysSetting, boolean equalStartDate)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            boolean isRentPrice = PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions());
            // -1 is never bound. standartSize is used only when isRentPrice adds the SBG
            // placeholders.
            long standartSize = -1L;
            if(isRentPrice)
                standartSize = pdSizeBillingGroup.getStandardSizeBillingGroup().getID();
            String baseQuery = "select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 1 " + (isRentPrice ? ", nvl(SIZEBILLINGGROUP_ID , 0) as SBG " : "") + "from GENERALRENTPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and " + "TYPEOFRENT = ? " + (includeStartDate ? " and STARTDATE <= ? " : equalStartDate ? " and STARTDATE = ? " : " ") + (isRentPrice ? "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) " : "");
            if(!getDTO)
                if(useSysSetting)
                    baseQuery = baseQuery + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
                else
                    baseQuery = baseQuery + "   and CHANGESPERWEEK = ? ";
            else
                baseQuery = baseQuery + "   and CHANGESPERWEEK <= ? ";
            baseQuery = baseQuery + " UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 2 " + (isRentPrice ? ", nvl(SIZEBILLINGGROUP_ID , 0) as SBG " : "") + "from GENERALRENTPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and " + "TYPEOFRENT = ? " + (includeStartDate ? " and STARTDATE <= ? " : equalStartDate ? " and STARTDATE = ? " : " ") + (isRentPrice ? "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) " : "");
            if(!getDTO)
                if(useSysSetting)
                    baseQuery = baseQuery + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
                else
                    baseQuery = baseQuery + "   and CHANGESPERWEEK = ? ";
            else
                baseQuery = baseQuery + "   and CHANGESPERWEEK <= ? ";
            baseQuery = baseQuery + " UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 3 " + (isRentPrice ? ", nvl(SIZEBILLINGGROUP_ID , 0) as SBG " : "") + "from GENERALRENTPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and " + "TYPEOFRENT = ? " + (includeStartDate ? " and STARTDATE <= ? " : equalStartDate ? " and STARTDATE = ? " : " ") + (isRentPrice ? "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) " : "");
            if(!getDTO)
                if(useSysSetting)
                    baseQuery = baseQuery + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
                else
                    baseQuery = baseQuery + "   and CHANGESPERWEEK = ? ";
            else
                baseQuery = baseQuery + "   and CHANGESPERWEEK <= ? ";
            baseQuery = baseQuery + " UNION ALL select GENERALRENTPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, CHANGESPERWEEK, 4 " + (isRentPrice ? ", nvl(SIZEBILLINGGROUP_ID , 0) as SBG " : "") + "from GENERALRENTPRICE " + "where GENERALPRICELIST_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and " + "FINISHINGMETHOD_ID = ? and " + "TYPEOFRENT = ? " + (includeStartDate ? " and STARTDATE <= ? " : equalStartDate ? " and STARTDATE = ? " : " ") + (isRentPrice ? "and nvl(SIZEBILLINGGROUP_ID, 0) in (?, ?) " : "");
            // Unlike the first three parts, there is no else branch here. The DTO filter for the
            // fourth part is added together with the order by clause below.
            if(!getDTO)
                if(useSysSetting)
                    baseQuery = baseQuery + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
                else
                    baseQuery = baseQuery + "   and CHANGESPERWEEK = ? ";
            if(!getDTO)
            {
                // Rows sort by union part (column 7) first, so a row from an earlier lookup always
                // wins. Within a part, STARTDATE runs newest first when includeStartDate is set,
                // otherwise oldest first. With useSysSetting, "6 desc" puts an exact
                // CHANGESPERWEEK row ahead of a -1 row whenever changesPerWeek is above -1.
                // Remaining ties are ordered by SBG ascending.
                baseQuery = baseQuery + " order by 7 asc, 3 " + (includeStartDate ? "desc " : "asc ") + (useSysSetting ? ", 6 desc" : "");
                baseQuery = baseQuery + (isRentPrice ? ", SBG " : "");
            } else
            {
                // In DTO mode the fourth part's CHANGESPERWEEK filter is appended here rather than
                // in the block above, so every part still ends with one changesPerWeek
                // placeholder. "6 desc" puts the highest changes per week not above the request
                // first.
                baseQuery = baseQuery + "   and CHANGESPERWEEK <= ? order by 7 asc, 6 desc,  3 " + (includeStartDate ? "desc " : "asc ");
                baseQuery = baseQuery + (isRentPrice ? ", SBG " : "");
            }
            stmt = con.prepareStatement(baseQuery);
            // Bindings must follow the placeholder order of each part: list, product, size,
            // finishing method, type of rent, an optional date, two SBG values for rent prices,
            // then changesPerWeek. That is 6 to 9 values per part, or 24 to 36 in all, and any
            // change to the query text must be mirrored here.
            int index = 1;
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, product);
            stmt.setLong(index++, sizeDefinition);
            stmt.setLong(index++, finishingMethod);
            stmt.setInt(index++, typeOfRent);
            if(includeStartDate || equalStartDate)
                stmt.setDate(index++, date);
            if(isRentPrice)
            {
                // SBG is matched against 0 or the standard size billing group. nvl maps a null
                // group to 0, so rows without a group match the 0.
                stmt.setLong(index++, 0L);
                stmt.setLong(index++, standartSize);
            }
            stmt.setInt(index++, changesPerWeek);
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, product);
            stmt.setLong(index++, getSpecialSizeStarID());
            stmt.setLong(index++, finishingMethod);
            stmt.setInt(index++, typeOfRent);
            if(includeStartDate || equalStartDate)
                stmt.setDate(index++, date);
            if(isRentPrice)
            {
                stmt.setLong(index++, 0L);
                stmt.setLong(index++, standartSize);
            }
            stmt.setInt(index++, changesPerWeek);
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, product);
            stmt.setLong(index++, sizeDefinition);
            stmt.setLong(index++, getSpecialFinishingMethodID());
            stmt.setInt(index++, typeOfRent);
            if(includeStartDate || equalStartDate)
                stmt.setDate(index++, date);
            if(isRentPrice)
            {
                stmt.setLong(index++, 0L);
                stmt.setLong(index++, standartSize);
            }
            stmt.setInt(index++, changesPerWeek);
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, product);
            stmt.setLong(index++, getSpecialSizeStarID());
            stmt.setLong(index++, getSpecialFinishingMethodID());
            stmt.setInt(index++, typeOfRent);
            if(includeStartDate || equalStartDate)
                stmt.setDate(index++, date);
            if(isRentPrice)
            {
                stmt.setLong(index++, 0L);
                stmt.setLong(index++, standartSize);
            }
            stmt.setInt(index++, changesPerWeek);
            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * A shortcut with getDTO, useSysSetting and equalStartDate all false, so only exact
     * changes-per-week rows are matched.
     */
    private GeneralRentPrice findGeneralCWPrice(int typeOfRent, int changesPerWeek, GeneralPriceList generalPriceList, long product, long sizeDefinition, 
            long finishingMethod, Date date, boolean includeStartDate)
        throws ServerArchipelException
    {
        return findGeneralCWPrice(typeOfRent, changesPerWeek, generalPriceList, product, sizeDefinition, finishingMethod, date, includeStartDate, false, false, false);
    }

    /**
     * Returns one price per the ranking below, or null when no row matches or an error occurs.
     */
    private GeneralRentPrice findGeneralCWPrice(int typeOfRent, int changesPerWeek, GeneralPriceList generalPriceList, long product, long sizeDefinition, 
            long finishingMethod, Date date, boolean includeStartDate, boolean getDTO, boolean useSysSetting, boolean equalStartDate)
        throws ServerArchipelException
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        GeneralRentPrice price = null;
        GeneralRentPrice defaultFirstPrice = null;
        try
        {
            stmt = selectGeneralCWPrice(typeOfRent, changesPerWeek, generalPriceList, product, sizeDefinition, finishingMethod, date, includeStartDate, getDTO, useSysSetting, equalStartDate);
            rs = stmt.executeQuery();
            // The update clause resets price after every pass that does not break, so price is
            // non-null only when a break follows a match.
            for(; rs.next(); price = null)
            {
                GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                grp.setProduct(new Product(product));
                grp.setSizeDefinition(new SizeDefinition(sizeDefinition));
                grp.setFinishingMethod(new FinishingMethod(finishingMethod));
                grp.setGeneralPriceList(generalPriceList);
                grp.setSystemUserID(rs.getLong(4));
                grp.setTimestamp(rs.getTimestamp(5));
                grp.setChangesPerWeek(rs.getInt(6));
                if(defaultFirstPrice == null)
                {
                    defaultFirstPrice = grp;
                    // With system settings in non-DTO mode the query order already ranks the best
                    // row first, so the first row is taken without further checks.
                    if(!getDTO && useSysSetting)
                        break;
                }
                // An exact changes-per-week row is taken first, then a -1 row. If neither turns
                // up, the first row returned by the query is used.
                if(changesPerWeek == grp.getChangesPerWeek())
                {
                    price = grp;
                    break;
                }
                if(grp.getChangesPerWeek() == -1)
                {
                    price = grp;
                    break;
                }
            }

            // Reaching this line with no rows at all leaves price null.
            if(price == null)
                price = defaultFirstPrice;
        }
        catch(Exception e)
        {
            // Any failure yields null, provided the handler returns instead of throwing.
            ExceptionHandlerServer.handle(e);
            price = null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return price;
    }

    /**
     * Collects the prices in effect over startDate..endDate. Rows start on or before endDate,
     * newest first within each union part, and every row gets the given priority.
     */
    private ArrayList findGeneralCWPrice(int typeOfRent, int changesPerWeek, GeneralPriceList generalPriceList, long product, long sizeDefinition, 
            long finishingMethod, Date startDate, Date endDate, int priority, boolean useSysSetting)
        throws ServerArchipelException
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try
        {
            stmt = selectGeneralCWPrice(typeOfRent, changesPerWeek, generalPriceList, product, sizeDefinition, finishingMethod, endDate, true, false, useSysSetting, false);
            rs = stmt.executeQuery();
            boolean ended = false;
            GeneralRentPrice grp = null;
            ArrayList result = new ArrayList();
            // The row whose start date lies before startDate is still added, because it is the
            // price in effect on startDate. Reading stops after it. If a part never reaches such a
            // row, reading continues into the next part.
            for(; rs.next() && !ended;)
            {
                grp = new GeneralRentPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                grp.setProduct(new Product(product));
                grp.setSizeDefinition(new SizeDefinition(sizeDefinition));
                grp.setFinishingMethod(new FinishingMethod(finishingMethod));
                grp.setGeneralPriceList(generalPriceList);
                grp.setSystemUserID(rs.getLong(4));
                grp.setTimestamp(rs.getTimestamp(5));
                grp.setPriority(priority);
                result.add(grp);
                if(ABSUtil.compareSQLDates(grp.getStartDate(), startDate) < 0)
                    ended = true;
            }

            // An empty list means nothing starts on or before endDate. Null means an error was
            // handled.
            return result;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    private PreparedStatement selectGeneralRentPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean isPrice, int typeOfDiscount, boolean equalStartDate)
        throws ServerArchipelException
    {
        // Defaults the two trailing arguments to -999 and false.
        return selectGeneralRentPriceDiscount(priceDiscountList, plpc, date, isPrice, typeOfDiscount, equalStartDate, -999, false);
    }

    private PreparedStatement selectGeneralReplacePrice(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean equalStartDate)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // Column 5 is a constant rank of 1 in the same position as the union rank of the rent
            // query. equalStartDate selects an exact start date; otherwise any start on or before
            // the date matches.
            String baseQuery = "select GENERALREPLACEMENTPRICE_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP," + " 1, CREATIONTIMESTAMP, CREATIONUSER_ID" + " from GENERALREPLACEMENTPRICE" + " where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and" + " STARTDATE " + (equalStartDate ? "=" : "<=") + " ? ";
            stmt = con.prepareStatement(baseQuery);
            int index = 1;
            stmt.setLong(index++, priceDiscountList.getID());
            // The product comes from plpc when it is set, otherwise from its DTO product, so one
            // of the two must be non-null.
            stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
            stmt.setDate(index++, date);
            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    private PreparedStatement selectGeneralRentPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, int typeOfRent, boolean orderStartDateDesc, int invoiceFrequencyNumber, boolean exactMatchStartDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // The same builder serves both tables; text picks the table, id column and value column
        // names, so both tables must keep parallel column names.
        String text = price == true ? "PRICE" : "DISCOUNT";
        // Rent types 2 and 4 select CHANGESPERWEEK as an extra trailing column, so its position
        // depends on whether the price-only column 11 is also present.
        String changesPerWeek = ((typeOfRent == 2) || (typeOfRent == 4)) ? ", CHANGESPERWEEK " : "";
        try {
            // Builds up to four UNION ALL branches over GENERALRENTPRICE or GENERALRENTDISCOUNT.
            // Branch 1 matches the exact size and finishing method, branch 2 the special size id,
            // branch 3 the special finishing method id and branch 4 both. The constant in column 6
            // records which branch a row came from.
            String sqlStatement = new StringBuilder("select GENERALRENT")
                    .append(text)
                    .append("_ID, ")
                    .append(text)
                    .append(", ")
                    .append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 1, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CREATIONTIMESTAMP, CREATIONUSER_ID ")
                    .append((price == true ? ", nvl(SIZEBILLINGGROUP_ID,0) " : ""))
                    .append(changesPerWeek)
                    .append("from GENERALRENT")
                    .append(text)
                    .append(" ")
                    .append("where GENERAL")
                    .append(text)
                    .append("LIST_ID = ? and ")
                    .append("PRODUCT_ID = ? and ")
                    .append("SIZEDEFINITION_ID = ? and ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "FINISHINGMETHOD_ID = ? and ")
                    .append("TYPEOFRENT = ? ")
                    .append(price == true && invoiceFrequencyNumber != -999 ? " and INVOICEFREQUENCYNUMBER = ? " : " ")
                    .append(" and STARTDATE ")
                    .append(exactMatchStartDate ? "=" : "<=")
                    .append(" ? ")
                    .append(" UNION ALL ")
                    .append("select GENERALRENT")
                    .append(text)
                    .append("_ID, ")
                    .append(text)
                    .append(", ")
                    .append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 2, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CREATIONTIMESTAMP, CREATIONUSER_ID ")
                    .append((price == true ? ", nvl(SIZEBILLINGGROUP_ID,0) " : ""))
                    .append(changesPerWeek)
                    .append("from GENERALRENT")
                    .append(text)
                    .append(" ")
                    .append("where GENERAL")
                    .append(text)
                    .append("LIST_ID = ? and ")
                    .append("PRODUCT_ID = ? and ")
                    .append("SIZEDEFINITION_ID = ? and ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "FINISHINGMETHOD_ID = ? and ")
                    .append("TYPEOFRENT = ? ")
                    .append(price == true && invoiceFrequencyNumber != -999 ? " and INVOICEFREQUENCYNUMBER = ? " : " ")
                    .append(" and STARTDATE ")
                    .append(exactMatchStartDate ? "=" : "<=")
                    .append(" ? ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? " " : new StringBuilder(" UNION ALL ").append("select GENERALRENT")
                    .append(text)
                    .append("_ID, ")
                    .append(text)
                    .append(", ")
                    .append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 3, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CREATIONTIMESTAMP, CREATIONUSER_ID ")
                    .append((price == true ? ", nvl(SIZEBILLINGGROUP_ID,0) " : ""))
                    .append(changesPerWeek)
                    .append("from GENERALRENT")
                    .append(text)
                    .append(" ")
                    .append("where GENERAL")
                    .append(text)
                    .append("LIST_ID = ? and ")
                    .append("PRODUCT_ID = ? and ")
                    .append("SIZEDEFINITION_ID = ? and ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "FINISHINGMETHOD_ID = ? and ")
                    .append("TYPEOFRENT = ? ")
                    .append(price == true && invoiceFrequencyNumber != -999 ? " and INVOICEFREQUENCYNUMBER = ? " : " ")
                    .append(" and STARTDATE ")
                    .append(exactMatchStartDate ? "=" : "<=")
                    .append(" ? ")
                    .append(" UNION ALL ")
                    .append("select GENERALRENT")
                    .append(text)
                    .append("_ID, ")
                    .append(text)
                    .append(", ")
                    .append("STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 4, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CREATIONTIMESTAMP, CREATIONUSER_ID  ")
                    .append((price == true ? ", nvl(SIZEBILLINGGROUP_ID,0) " : ""))
                    .append(changesPerWeek)
                    .append("from GENERALRENT")
                    .append(text)
                    .append(" ")
                    .append("where GENERAL")
                    .append(text)
                    .append("LIST_ID = ? and ")
                    .append("PRODUCT_ID = ? and ")
                    .append("SIZEDEFINITION_ID = ? and ")
                    .append(plpc.getFinishingMethod() == null && plpc.getDTOFinMethod() == null ? "" : "FINISHINGMETHOD_ID = ? and ")
                    .append("TYPEOFRENT = ? ")
                    .append(price == true && invoiceFrequencyNumber != -999 ? " and INVOICEFREQUENCYNUMBER = ? " : " ")
                    .append(" and STARTDATE  ")
                    .append(exactMatchStartDate ? "=" : "<=")
                    .append(" ? ").toString())
                    .append("order by 6 asc, 3 ")
                    .append(orderStartDateDesc == true ? "desc " : "asc ")
                    .append(price == true ? ",11 asc" : "").toString();

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in text order, so each branch below must mirror the
            // conditional fragments of the query above; adding a condition to one without the
            // other shifts every later index and binds values to the wrong columns.
            int index = 1;
            // 1st SELECT
            stmt.setLong(index++, priceDiscountList.getID());
            stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getID() : plpc.getDTOSizeDefinition().getID());
            if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                stmt.setLong(index++, plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() : plpc.getDTOFinMethod().getID());
            }
            stmt.setInt(index++, typeOfRent);
            // -999 means no invoice frequency filter; the same test decides whether the query text
            // contains the INVOICEFREQUENCYNUMBER placeholder, so the two must stay identical.
            if (price == true && invoiceFrequencyNumber != -999) {
                stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
            }
            stmt.setDate(index++, date);
            // 2nd SELECT
            stmt.setLong(index++, priceDiscountList.getID());
            stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
            // Branch 2 differs from branch 1 only in using the special size id instead of the
            // entry's own size.
            stmt.setLong(index++, getSpecialSizeStarID());
            if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                stmt.setLong(index++, plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() : plpc.getDTOFinMethod().getID());
            }
            stmt.setInt(index++, typeOfRent);
            if (price == true && invoiceFrequencyNumber != -999) {
                stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
            }
            stmt.setDate(index++, date);
            // Branches 3 and 4 exist only when the product list entry has a finishing method, the
            // same condition that adds the FINISHINGMETHOD_ID placeholder in branches 1 and 2.
            if (plpc.getFinishingMethod() != null || plpc.getDTOFinMethod() != null) {
                // 3rd SELECT
                stmt.setLong(index++, priceDiscountList.getID());
                stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                stmt.setLong(index++, plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getID() : plpc.getDTOSizeDefinition().getID());
                stmt.setLong(index++, getSpecialFinishingMethodID());
                stmt.setInt(index++, typeOfRent);
                if (price == true && invoiceFrequencyNumber != -999) {
                    stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                }
                stmt.setDate(index++, date);
                // 4th SELECT
                stmt.setLong(index++, priceDiscountList.getID());
                stmt.setLong(index++, plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID());
                stmt.setLong(index++, getSpecialSizeStarID());
                stmt.setLong(index++, getSpecialFinishingMethodID());
                stmt.setInt(index++, typeOfRent);
                if (price == true && invoiceFrequencyNumber != -999) {
                    stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(invoiceFrequencyNumber));
                }
                stmt.setDate(index++, date);
            }
            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Returns only the first row of the ordered union, which is the most specific branch (lowest
     * column 6), then the start date in the requested direction. Prices for rent types 2 and 4 are
     * never looked up here and give null.
     */
    private PersistentObject findGeneralRentPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        if (price == true && (plpc.getRentType(hasUnderUse()) == 2 || plpc.getRentType(hasUnderUse()) == 4)) {
            return null;
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        // A discount lookup replaces the entry's rent type with 1, so only type 1 discounts are
        // ever found.
        if (price == false) {
            typeOfRent = 1;
        } // discounts always use rent type 1
        try {
            stmt = selectGeneralRentPriceDiscount(priceDiscountList, plpc, date, price, typeOfRent, orderStartDateDesc, -999, exactMatchStartDate);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            PersistentObject po = null;
            if (price == true) {
                GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                // The product is copied from the entry, not read from the row; every branch
                // filters on the same product id, so they agree.
                grp.setProduct(plpc.getProduct()); // taken from the ProductListPerCustomer
                // Size and finishing method come from the row, so a match from a special-id branch
                // carries that special id rather than the entry's own.
                grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                grp.setCreationTimestamp(rs.getTimestamp(9));
                grp.setCreationUserID(rs.getLong(10));
                grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
                grp.setTypeOfRent(typeOfRent);
                po = grp;
            } else {
                GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
                grd.setDiscount(rs.getDouble(2));
                grd.setStartDate(rs.getDate(3));
                grd.setProduct(plpc.getProduct());  // taken from the ProductListPerCustomer
                grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                grd.setCreationTimestamp(rs.getTimestamp(9));
                grd.setCreationUserID(rs.getLong(10));
                grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
                grd.setTypeOfRent((byte) typeOfRent);
                po = grd;

            }
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean existsGeneralRentPriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // Unlike findGeneralRentPriceDiscount, this does not skip rent types 2 and 4 and
            // passes the rent type straight to the query.
            stmt = selectGeneralRentPriceDiscount(priceList, plpc, date, true, plpc.getRentType(hasUnderUse()), orderStartDateDesc, -999, exactMatchStartDate);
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

    public boolean existsGeneralReplacePriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // Returns true when the query yields at least one row; any exception is handled and
            // reported as false.
            stmt = selectGeneralReplacePrice(priceList, plpc, date, exactMatchStartDate);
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

    /**
     * Collects every row of the ordered union up to and including a stopping row. The endDate, not
     * date, bounds the query, so rows starting after date but on or before endDate are included
     * too.
     */
    private ArrayList findGeneralRentPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean price, Date endDate, boolean forContractProduct) throws ServerArchipelException {
        if (price == true && (plpc.getRentType(hasUnderUse()) == 2 || plpc.getRentType(hasUnderUse()) == 4)) {
            return null;
        }
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int typeOfRent = plpc.getRentType(hasUnderUse());
        if (price == false) {
            typeOfRent = 1;
        } // discounts always use rent type 1
        try {
            // The rows come sorted by branch, then start date descending, then size billing group,
            // so the first match is the most specific and most recent.
            stmt = selectGeneralRentPriceDiscount(priceDiscountList, plpc, endDate, price, typeOfRent, true);
            rs = stmt.executeQuery();
            PersistentObject po = null;
            // The HashSet drops entries only by the price objects' own equality, and rebuilding
            // the list from it does not keep the query order.
            HashSet result = new HashSet();
            boolean found = false;

            // Because found is checked after next() has already advanced, the cursor moves one row
            // past the stop, but that row is not added.
            while (rs.next() && !found) {
                if (price == true) {
                    GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
                    grp.setPrice(rs.getDouble(2));
                    grp.setStartDate(rs.getDate(3));
                    grp.setProduct(plpc.getProduct()); // taken from the ProductListPerCustomer
                    grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                    grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                    grp.setCreationTimestamp(rs.getTimestamp(9));
                    grp.setCreationUserID(rs.getLong(10));
                    long sizeBillingGroupID = rs.getLong(11);
                    // nvl maps a null SIZEBILLINGGROUP_ID to 0 in the query, so 0 here means no
                    // size billing group.
                    if (sizeBillingGroupID != 0) {
                        grp.setSizeBillingGroup(new SizeBillingGroup(rs.getLong(11)));
                        pdSizeBillingGroup.load(grp.getSizeBillingGroup());
                    }
                    grp.setGeneralPriceList((GeneralPriceList) priceDiscountList);
                    grp.setTypeOfRent(typeOfRent);
                    // Outside contract products, collection stops at the first price starting
                    // strictly before date. For example, with date 1 March and prices on 1 April,
                    // 1 March and 1 Feb, all three are kept and the loop stops after 1 Feb.
                    // Contract products keep every row up to endDate.
                    if (ABSUtil.compareSQLDates(grp.getStartDate(), date) < 0 && forContractProduct == false) {
                        found = true; // stop at the first price starting before the given date
                    }
                    po = grp;
                } else {
                    // A non-contract discount lookup keeps only the first row.
                    if (forContractProduct == false) {
                        found = true;
                    }
                    GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
                    grd.setDiscount(rs.getDouble(2));
                    grd.setStartDate(rs.getDate(3));
                    grd.setProduct(plpc.getProduct());  // taken from the ProductListPerCustomer
                    grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                    grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
                    grd.setCreationTimestamp(rs.getTimestamp(9));
                    grd.setCreationUserID(rs.getLong(10));
                    grd.setGeneralDiscountList((GeneralDiscountList) priceDiscountList);
                    grd.setTypeOfRent((byte) typeOfRent);
                    po = grd;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
            }
            // Returns an empty list when nothing matches, but null on an error or for price rent
            // types 2 and 4.
            return new ArrayList(result);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getAllCustomerChangesPerWeekPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
        // Returns null when the entry uses none of changes per week, rent price frequency or
        // invoice-frequency prices, which is different from an empty list.
        if (plpc.isChangesPerWeek() == false && plpc.isRentPriceFrequency() == false && plpc.isInvoiceFreqRelatedRentPrice() == false) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = new StringBuilder("select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, CHANGESPERWEEK, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCYNUMBER, CONTRACTCOEFFICIENT  , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n")
                    .append((hasPriceRatification() == false ? "" : ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP "))
                    .append(" , SIZEBILLINGGROUP_ID \n")
                    .append("from CUSTOMERRENTPRICE ")
                    .append("where PRODUCTLISTPERCUSTOMER_ID = ? and ")
                    .append("TYPEOFRENT = ?")
                    .append(isSetPricePerChange() == false ? " and CHANGESPERWEEK <> -1 " : "")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            stmt.setInt(2, plpc.getRentType(hasUnderUse()));
            rs = stmt.executeQuery();
            // The fetch size only sets the initial list capacity; the list still grows with every
            // row.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // The columns are read in select order with a running index, so the optional
                // ratification columns shift SIZEBILLINGGROUP_ID from position 11 to 14.
                byte index = 1;
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(index++));
                crp.setPrice(rs.getDouble(index++));
                crp.setStartDate(rs.getDate(index++));
                crp.setProductListPerCustomer(plpc);
                crp.setChangesPerWeek(rs.getShort(index++));
                crp.setTypeOfRent((byte) plpc.getRentType(hasUnderUse()));
                crp.setSystemUserID(rs.getLong(index++));
                crp.setTimestamp(rs.getTimestamp(index++));
                crp.setInvoiceFrequencyNumber(rs.getInt(index++));
                crp.setCoefficient(rs.getDouble(index++));
                crp.setCreationUserID(rs.getLong(index++));
                crp.setCreationTimestamp(rs.getTimestamp(index++));
                if (hasPriceRatification() == true) {
                    crp.setRatificationStartDate(rs.getDate(index++));
                    crp.setRatificationUserID(rs.getLong(index++));
                    crp.setRatificationTimestamp(rs.getTimestamp(index++));
                }
                long sizeBillingGroupID = rs.getLong(index++);
                // Here a null group id is detected with wasNull, unlike the general price query,
                // which maps it to 0 with nvl.
                if (rs.wasNull() == false) {
                    crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                    pdSizeBillingGroup.load(crp.getSizeBillingGroup());
                }
                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error the rows read so far are returned, and that list may be partial or null.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Reads every rent price (price true) or rent discount (price false) of a
     * product-list-per-customer for its current rent type. The table name and id column are both
     * built from the word PRICE or DISCOUNT, so CUSTOMERRENTPRICE and CUSTOMERRENTDISCOUNT must
     * keep parallel column names.
     */
    private ArrayList getAllCustomerRentPriceDiscounts(ProductListPerCustomer plpc, boolean price) throws ServerArchipelException
    {
        Connection con                  = Transaction.getConnection();
        PreparedStatement stmt          = null;
        ResultSet rs                    = null;
        ArrayList al                    = null;
        String text                     = price ? "PRICE" : "DISCOUNT";
        int typeOfRent                  = plpc.getRentType(hasUnderUse());
        // discounts of rent types 7 and 1 are read together
        boolean specialDiscount         = !price && (typeOfRent == 7 || typeOfRent == 1);
        try
        {
            String sqlStatement =
            new StringBuilder("select CUSTOMERRENT").append(text).append("_ID, ").append(text).append(", STARTDATE, SYSTEMUSER_ID, TIMESTAMP ")
                                                                                             .append(" , CREATIONUSER_ID \n")
                                                                                             .append(" , CREATIONTIMESTAMP \n")
                                                                                             .append(price ? " , CONTRACTCOEFFICIENT, SIZEBILLINGGROUP_ID \n" : "")
                                                                                             .append(hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                                                                                             .append("from CUSTOMERRENT").append(text).append(" ")
                                                                                             .append("where PRODUCTLISTPERCUSTOMER_ID = ? and ")
                                                                                             .append(specialDiscount ? " TYPEOFRENT in (7, 1) " : " TYPEOFRENT = ? ").toString();
            if (price)
            {
                // Only price rows with CHANGESPERWEEK = 0 are read, and this clause goes after the
                // TYPEOFRENT condition. Callers get only the base price per start date, not the
                // per-frequency variants.
                sqlStatement = new StringBuilder(sqlStatement).append(" and CHANGESPERWEEK = 0").toString();
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plpc.getID());
            // The combined 7/1 query has no TYPEOFRENT placeholder, so binding it here would shift
            // the parameter count.
            if (!specialDiscount)
            {
                stmt.setInt(idx++, typeOfRent);
            }
            rs   = stmt.executeQuery();

            // getFetchSize is only a capacity hint. A value of 0 still gives a valid, growable
            // list.
            al   = new ArrayList(rs.getFetchSize());
            while(rs.next())
            {
                int index = 1;
                PersistentObject po = null;
                if(price)
                {
                    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(index++));
                    crp.setPrice(rs.getDouble(index++));
                    crp.setStartDate(rs.getDate(index++));
                    crp.setProductListPerCustomer(plpc);
                    crp.setTypeOfRent( (byte) typeOfRent );
                    // Skips SYSTEMUSER_ID and TIMESTAMP, which are read by position after the
                    // branch. The price select therefore keeps them in positions 4 and 5, as the
                    // discount branch does.
                    index += 2;
                    crp.setCreationUserID(rs.getLong(index++));
                    crp.setCreationTimestamp(rs.getTimestamp(index++));
                    crp.setCoefficient(rs.getDouble(index++));
                    long sizeBillingGroupID = rs.getLong(index++);
                    // A null SIZEBILLINGGROUP_ID reads as 0 from getLong, so wasNull is what marks
                    // "no group". Only a non-null id creates and loads a SizeBillingGroup.
                    if(!rs.wasNull())
                    {

                        crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
                        pdSizeBillingGroup.load(crp.getSizeBillingGroup());
                    }
                    // The ratification columns sit after SIZEBILLINGGROUP_ID, so they must be read
                    // after it. The select adds them under the same hasPriceRatification() test,
                    // so the column count and the reads agree only while both checks see the same
                    // flag value.
                    if(hasPriceRatification())
                    {
                        crp.setRatificationStartDate(rs.getDate(index++));
                        crp.setRatificationUserID(rs.getLong(index++));
                        crp.setRatificationTimestamp(rs.getTimestamp(index++));
                    }

                    po = crp;
                }
                else
                {
                    // Discount rows are read by fixed position. This matches the select only
                    // because the price-only columns are left out when price is false, so the
                    // ratification columns start at 8.
                    CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
                    crd.setDiscount(rs.getDouble(2));
                    crd.setStartDate(rs.getDate(3));
                    crd.setProductListPerCustomer(plpc);
                    // With the combined 7/1 query, every discount gets the plpc's own rent type,
                    // never the TYPEOFRENT of its row.
                    crd.setTypeOfRent( (byte) typeOfRent );
                    crd.setCreationUserID(rs.getLong(6));
                    crd.setCreationTimestamp(rs.getTimestamp(7));
                    if(hasPriceRatification())
                    {
                        crd.setRatificationStartDate(rs.getDate(8));
                        crd.setRatificationUserID(rs.getLong(9));
                        crd.setRatificationTimestamp(rs.getTimestamp(10));
                    }
                    po = crd;
                }
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                al.add(po);
            }
            return al;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // After a handled exception this returns whatever was built so far, or null if the
            // failure came before the list was made. Callers must allow for both.
            return al;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Same check as below, comparing changes per week only.
     */
    private boolean isChangesPerWeekPriceFound(GenericRentPrice grp, ArrayList result)
    {
        return isChangesPerWeekPriceFound(grp, result, false, false);
    }
    /**
     * Tells whether result already holds a price with the same changes per week. With checkFreq, a
     * type-8 entry must also match the invoice frequency number; other types ignore frequency.
     * With checkSizeBillingGroup, both must have no group, or groups with equal ids. A group on
     * one side only is never a match.
     */
    private boolean isChangesPerWeekPriceFound(GenericRentPrice grp, ArrayList result, boolean checkFreq, boolean checkSizeBillingGroup)
    {
        for (Iterator it = result.iterator(); it.hasNext();)
        {
            GenericRentPrice grp1 = (GenericRentPrice)it.next();
            if( grp1.getChangesPerWeek() == grp.getChangesPerWeek() &&
                    (!checkFreq || grp1.getTypeOfRent() != 8 || grp1.getInvoiceFrequencyNumber() == grp.getInvoiceFrequencyNumber()) &&
                    (!checkSizeBillingGroup || (
                            (grp1.getSizeBillingGroup() != null && grp.getSizeBillingGroup() != null &&
                                    grp1.getSizeBillingGroup().getID() == grp.getSizeBillingGroup().getID()) ||
                                            (grp1.getSizeBillingGroup() == null && grp.getSizeBillingGroup() == null))))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds, but does not run, the query for general emblem prices of one product and size,
     * newest start date first. A null date drops the date bound, so every start date is returned.
     * The caller owns the statement and must close it. After a handled exception this returns
     * null.
     */
    private PreparedStatement selectGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date) throws ServerArchipelException
    {
        Connection con         = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            String sqlStatement =
                new StringBuilder("select GENERALEMBLEMPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ").append
                        ("from   GENERALEMBLEMPRICE ").append
                        ("where  GENERALPRICELIST_ID = ? and ").append
                        ("   PRODUCT_ID = ? and ").append
                        ("   SIZEDEFINITION_ID = ? ")
                        .append(date != null ? " and STARTDATE <= ? " : "")
                        .append("order by STARTDATE desc")
                        .toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, emblem.getProduct().getID());
            stmt.setLong(index++, emblem.getSizeDefinition().getID());
            if(date != null)
            {
                stmt.setDate(index++, date);
            }
            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }
    private GenericPrice findGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date) throws ServerArchipelException
    {
        // An emblem line without a product has no general price, so no query runs.
        if (emblem.getProduct() == null)
        {
            return null;
        }
        ResultSet rs           = null;
        PreparedStatement stmt = null;
        try
        {
            stmt = selectGeneralEmblemPrice(generalPriceList, emblem, date);
            // If the select failed and returned null, this throws. The catch below then handles it
            // and the method returns null.
            rs = stmt.executeQuery();
            // Rows are ordered newest first, so the first row is the latest price starting on or
            // before date.
            if(!rs.next())
            {
                return null;
            }
            GenericPrice po = null;
            GeneralEmblemPrice gep = new GeneralEmblemPrice(rs.getLong(1));
            gep.setPrice(rs.getDouble(2));
            gep.setStartDate(rs.getDate(3));
            gep.setGeneralPriceList(generalPriceList);
            gep.setProduct(emblem.getProduct());
            gep.setSizeDefinition(emblem.getSizeDefinition());
            po = gep;
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Collects the prices in force from date through endDate, newest first. It takes every row
     * starting on or before endDate and stops after the first row that starts before date, since
     * that row is still in force at date. Example: with starts on the 1st, 10th and 20th, date on
     * the 15th and endDate on the 25th, it returns the 20th and the 10th. The 1st is never read.
     * The list is empty when nothing starts by endDate.
     */
    private ArrayList findGeneralEmblemPrice(GeneralPriceList generalPriceList, EmblemTemplateLine emblem, Date date, Date endDate) throws ServerArchipelException
    {
        if (emblem.getProduct() == null)
        {
            return null;
        }
        ResultSet rs           = null;
        PreparedStatement stmt = null;
        try
        {
            stmt = selectGeneralEmblemPrice(generalPriceList, emblem, endDate);
            rs = stmt.executeQuery();
            GenericPrice po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            // The loop test reads !found after rs.next(), so one extra row is fetched before the
            // loop ends. That row is discarded.
            while(rs.next() && !found)
            {
                GeneralEmblemPrice gep = new GeneralEmblemPrice(rs.getLong(1));
                gep.setPrice(rs.getDouble(2));
                gep.setStartDate(rs.getDate(3));
                gep.setGeneralPriceList(generalPriceList);
                gep.setProduct(emblem.getProduct());
                gep.setSizeDefinition(emblem.getSizeDefinition());
                po = gep;
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
                if(ABSUtil.compareSQLDates(gep.getStartDate(), date) < 0)
                {
                    found = true;
                }
            }
            return result;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    private PersistentObject findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date) throws ServerArchipelException
    {
        return findCustomerEmblemTemplatePrice(emblem, date, true);
    }
    private ArrayList findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, Date endDate) throws ServerArchipelException
    {
        return findCustomerEmblemTemplatePrice(emblem, date, true, endDate);
    }
    /**
     * Builds the emblem template price query, newest start date first. With searchPriorTo false no
     * date is bound, so date is ignored and all rows come back. The caller closes the statement.
     * After a handled exception this returns null.
     */
    private PreparedStatement selectCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try
        {
            String sqlStatement =
                "select " +
                "EMBLEMTEMPLATEPRICE_ID, " +
                "PRICE, " +
                "STARTDATE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                "from EMBLEMTEMPLATEPRICE " +
                "where EMBLEMTEMPLATE_ID = ? ";
            
            if(searchPriorTo)
            {
                sqlStatement = new StringBuilder(sqlStatement).append("and STARTDATE <= ? ").toString();
            }
            sqlStatement = new StringBuilder(sqlStatement).append("order by STARTDATE desc ").toString();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, emblem.getID());
            if(searchPriorTo)
            {
                stmt.setDate(index++, date);
            }

            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Returns the latest template price starting on or before date, or the newest of all when
     * searchPriorTo is false. Returns null when there are no rows or on a handled error.
     */
    public PersistentObject findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            stmt = selectCustomerEmblemTemplatePrice(emblem, date, searchPriorTo);
            rs = stmt.executeQuery();
            if(!rs.next())
            {
                return null;
            }
            EmblemTemplatePrice po = new EmblemTemplatePrice(rs.getLong(1));
            po.setPrice(rs.getDouble(2));
            po.setStartDate(rs.getDate(3));
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Same windowing as the emblem-price list: the bound is endDate, and the scan stops after the
     * first price that starts before date. With searchPriorTo false, all rows are scanned from the
     * newest down until that point. The result objects get no EmblemTemplate set.
     */
    public ArrayList findCustomerEmblemTemplatePrice(EmblemTemplate emblem, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            stmt = selectCustomerEmblemTemplatePrice(emblem, endDate, searchPriorTo);
            rs = stmt.executeQuery();

            EmblemTemplatePrice po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            while(rs.next() && !found)
            {
                po = new EmblemTemplatePrice(rs.getLong(1));
                po.setPrice(rs.getDouble(2));
                po.setStartDate(rs.getDate(3));
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
                // A start date exactly equal to date does not stop the scan. The scan goes on
                // until a row starts strictly earlier.
                if(ABSUtil.compareSQLDates(po.getStartDate(), date) < 0)
                {
                    found = true;
                }
            }
            return result;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Loads every price of one emblem template in database order, with no date filter and no
     * sorting. Each price is linked back to the template.
     */
    private ArrayList getAllCustomerEmblemTemplatePrices(EmblemTemplate emblem) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt          = null;
        ResultSet rs                    = null;
        ArrayList al                    = null;
        try
        {
            String sqlStatement =
                "select " +
                "EMBLEMTEMPLATEPRICE_ID, " +
                "PRICE, " +
                "STARTDATE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                "from EMBLEMTEMPLATEPRICE " +
                "where EMBLEMTEMPLATE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, emblem.getID());

            rs   = stmt.executeQuery();

            al   = new ArrayList(rs.getFetchSize());
            while(rs.next())
            {
                PersistentObject po = null;
                EmblemTemplatePrice tep = new EmblemTemplatePrice(rs.getLong(1));
                tep.setPrice(rs.getDouble(2));
                tep.setStartDate(rs.getDate(3));
                tep.setEmblemTemplate(emblem);
                po = tep;
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                al.add(po);
            }
            return al;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // Partial or null result after a handled exception, as in the rent price reader.
            return al;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    private PersistentObject findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date) throws ServerArchipelException
    {
        return findCustomerEmblemPrice(emblem, date, true);
    }
    private ArrayList findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, Date endDate) throws ServerArchipelException
    {
        return findCustomerEmblemPrice(emblem, date, true, endDate);
    }
    /**
     * Same shape as the template price query, but for template line prices. When searchPriorTo is
     * false, date is ignored.
     */
    private PreparedStatement selectCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();
        try
        {
            String sqlStatement =
                "select " +
                "EMBLEMTEMPLATELINEPRICE_ID, " +
                "PRICE, " +
                "STARTDATE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                "from EMBLEMTEMPLATELINEPRICE " +
                "where EMBLEMTEMPLATELINE_ID = ? ";
            if(searchPriorTo)
            {
                sqlStatement = new StringBuilder(sqlStatement).append("and STARTDATE <= ? ").toString();
            }
            sqlStatement = new StringBuilder(sqlStatement).append("order by STARTDATE desc ").toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, emblem.getID());
            if(searchPriorTo)
            {
                stmt.setDate(index++, date);
            }

            return stmt;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Latest line price on or before date, or the newest of all when searchPriorTo is false.
     * Returns null if there is none. The result has no EmblemTemplateLine set.
     */
    @Override
    public PersistentObject findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            stmt = selectCustomerEmblemPrice(emblem, date, searchPriorTo);
            rs = stmt.executeQuery();
            if(!rs.next())
            {
                return null;
            }
            EmblemTemplateLinePrice po = new EmblemTemplateLinePrice(rs.getLong(1));
            po.setPrice(rs.getDouble(2));
            po.setStartDate(rs.getDate(3));
            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));
            return po;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Line price window from date to endDate, newest first, built the same way as the template
     * version.
     */
    public ArrayList findCustomerEmblemPrice(EmblemTemplateLine emblem, Date date, boolean searchPriorTo, Date endDate) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            stmt = selectCustomerEmblemPrice(emblem, endDate, searchPriorTo);
            rs = stmt.executeQuery();

            EmblemTemplateLinePrice po = null;
            ArrayList result = new ArrayList();
            boolean found = false;
            while(rs.next() && !found)
            {
                po = new EmblemTemplateLinePrice(rs.getLong(1));
                po.setPrice(rs.getDouble(2));
                po.setStartDate(rs.getDate(3));
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                result.add(po);
                if(ABSUtil.compareSQLDates(po.getStartDate(), date) < 0)
                {
                    found = true;
                }
            }
            return result;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    /**
     * Loads all prices of one template line in database order, with no date filter. Each price is
     * linked back to its line.
     */
    private ArrayList getAllCustomerEmblemPrices(EmblemTemplateLine emblem) throws ServerArchipelException
    {

        Connection con                  = Transaction.getConnection();
        PreparedStatement stmt          = null;
        ResultSet rs                    = null;
        ArrayList al                    = null;

        try
        {
            String sqlStatement =
                "select " +
                "EMBLEMTEMPLATELINEPRICE_ID, " +
                "PRICE, " +
                "STARTDATE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP " +
                "from EMBLEMTEMPLATELINEPRICE " +
                "where EMBLEMTEMPLATELINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, emblem.getID());
            rs   = stmt.executeQuery();

            al   = new ArrayList(rs.getFetchSize());
            while(rs.next())
            {
                PersistentObject po = null;
                EmblemTemplateLinePrice tep = new EmblemTemplateLinePrice(rs.getLong(1));
                tep.setPrice(rs.getDouble(2));
                tep.setStartDate(rs.getDate(3));
                tep.setEmblemTemplateLine(emblem);
                po = tep;
                po.setSystemUserID(rs.getLong(4));
                po.setTimestamp(rs.getTimestamp(5));
                al.add(po);
            }
            return al;
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // Partial or null result after a handled exception.
            return al;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public int getSpecificPriceListPriority(long customerID, int priceType, Date date) throws ServerArchipelException
    {
        // The one-argument form queries PRICELISTPERCUSTOMER with GENERALPRICELIST_ID.
        String text             = "PRICE";
        return getSpecificPriceListPriority(customerID, priceType, date, text);
    }
    @Override
    public int getSpecificPriceListPriority(long customerID, int priceType, Date date, String text) throws ServerArchipelException
    {
        Connection con         = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs           = null;
        try
        {
            String sqlStatement =
                new StringBuilder("select PRIORITY from ").append(text).append("LISTPERCUSTOMER ").append
                        ("where CUSTOMER_ID = ? and ").append
                        ("nvl(GENERAL").append(text).append("LIST_ID, 0) = 0 and ").append
                        ("DATEACTIVE <= ? and ").append
                        ("DATEINACTIVE >= ? and ").append
                        ("PRICETYPE = ? ")
                        .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            stmt.setDate(3, date);
            stmt.setInt(4, priceType);

            rs   = stmt.executeQuery();

            // -1 means that no specific price list was found
            if(!rs.next())
            {
                return -1;
            }
            // If more than one list matches, the priority of whichever row the database returns
            // first is used, since there is no ordering.
            return rs.getInt(1);
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // A handled error reads the same as "no specific list".
            return -1;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Find a price for a given wearer employment at a given date in the
	 * prescribed mutation table (wearerempprice or wearerinvprice).
	 * Use it to determine the wearer employment / wearer inventory price.
	 * 
	 * @param wearerEmp
	 *            the wearer employment
	 * @param wearerInv
	 *            the wearer inventory
	 * @param date
	 *            the date
	 * @param searchPriorTo
	 *            if the prior price is to be searched
	 * @return the wearer employment / inventory price object
	 * 
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	@Override
	public PersistentObject findWearerPrice(WearerEmployment wearerEmp,
			WearerInventory wearerInv, Date date, boolean searchPriorTo)
					throws ServerArchipelException {

		// Exactly one of wearerEmp and wearerInv must be given. It decides both the table that is
		// queried and the type of the object that is returned.
		if (wearerEmp == null && wearerInv == null) {
			throw new IllegalArgumentException(
					"Wearer employment and wearer inventory must not be both null.");
		}

		if (wearerEmp != null && wearerInv != null) {
			throw new IllegalArgumentException(
					"Wearer employment and wearer inventory must not be both NOT null.");
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PersistentObject po = null;

		String sqlStatement = "";
		long id = 0;

		try {

			if (wearerEmp != null) {
				sqlStatement = "select wearerempprice_id, startdate, price "
						+ "from wearerempprice p "
						+ "	where p.weareremployment_id = ? ";
				id = wearerEmp.getID();
				po = new WearerEmpPrice();
				((WearerEmpPrice) po).setWearerEmployment(wearerEmp);
			}

			if (wearerInv != null) {
				sqlStatement = "select wearerinvprice_id, startdate, price "
						+ "from wearerinvprice p "
						+ "	where p.wearerinventory_id = ? ";
				id = wearerInv.getID();
				po = new WearerInvPrice();
				((WearerInvPrice) po).setWearerInventory(wearerInv);
			}

			// Without searchPriorTo the date is ignored and the newest price of all is returned,
			// including a future one.
			if (searchPriorTo) {
				sqlStatement += "and p.startdate <= ? ";
			}
			sqlStatement += "order by p.startdate desc ";

			stmt = con.prepareStatement(sqlStatement);

			// Parameter 2 exists only when the prior-date condition was appended.
			stmt.setLong(1, id);
			if (searchPriorTo) {
				stmt.setDate(2, date);
			}
			rs = stmt.executeQuery();

			// If no price exists, null is returned instead of the prepared po.
			if (!rs.next()) {
				return null;
			}

			po.setID(rs.getLong(1));
			if (wearerEmp != null) {
				((WearerEmpPrice) po).setStartDate(rs.getDate(2));
				((WearerEmpPrice) po).setPrice(rs.getDouble(3));
			}
			if (wearerInv != null) {
				((WearerInvPrice) po).setStartDate(rs.getDate(2));
				((WearerInvPrice) po).setPrice(rs.getDouble(3));
			}
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when the exception handler does not rethrow.
		return null;
	}

	// find GPL price by customer product size

	private PreparedStatement selectGeneralInsurancePrice(
			GeneralPriceList generalPriceList,
			CustomerProdSizeFM prodSizeFM, Date date)
					throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			// most specific match first: exact size and finishing method, then the special size,
			// then the special finishing method, then both special
			String sqlStatement = "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 1, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALINSURANCEPRICE "
					+ "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ?  "
					+ "UNION ALL "
					+ "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 2, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALINSURANCEPRICE "
					+ "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ?  "
					+ "UNION ALL "
					+ "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 3, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALINSURANCEPRICE "
					+ "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ?  "
					+ "UNION ALL "
					+ "select GENERALINSURANCEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, 4, CREATIONTIMESTAMP, CREATIONUSER_ID "
					+ "from GENERALINSURANCEPRICE "
					+ "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? "
					+ "order by 8 asc, 3 desc";

			stmt = con.prepareStatement(sqlStatement);
			// The parameter order must match the four union branches exactly, five values per
			// branch, 20 in total.
			int index = 1;

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			// A special size ID acts as a wildcard row for any size of the product.
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, prodSizeFM.getFinishingMethod().getID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, prodSizeFM.getSizeDefinition().getID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			stmt.setLong(index++, generalPriceList.getID());
			stmt.setLong(index++, prodSizeFM.getProduct().getID());
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setDate(index++, date);

			return stmt;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Find general insurance price.
	 *
	 * @param generalPriceList
	 *            the general price list
	 * @param prodSizeFM
	 *            for the customer the specific product, sizedefinition, finishing method, used to
	 *            determine the price
	 * @param date
	 *            the date
	 * @return the generic price
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private GenericPrice findGeneralInsurancePriceForGPL(
			GeneralPriceList generalPriceList,
			CustomerProdSizeFM prodSizeFM, Date date)
					throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;

		GeneralInsurancePrice gip = new GeneralInsurancePrice();
		gip.setGeneralPriceList(generalPriceList);
		gip.setProduct(prodSizeFM.getProduct());
		gip.setSizeDefinition( prodSizeFM.getSizeDefinition());
		gip.setFinishingMethod(prodSizeFM.getFinishingMethod());

		try {
			stmt = selectGeneralInsurancePrice(generalPriceList, prodSizeFM, date);

			// The stmt is never null here, because any failure in the builder is handled and
			// rethrown by the exception handler before it could return null.
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			// set object on most detailed level
			gip.setID(rs.getLong(1));
			gip.setPrice(rs.getDouble(2));
			gip.setStartDate(rs.getDate(3));
			// The matched row may be a wildcard row, so the size and finishing method are taken
			// from the database instead of being left as requested.
			gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
			gip.setCreationTimestamp(rs.getTimestamp(9));
			gip.setCreationUserID(rs.getLong(10));
			po = gip;

			// set object on less detailed, inheriting
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Find the general insurance prices valid from the given date up to the end date.
	 *
	 * @param generalPriceList
	 *            the general price list
	 * @param prodSizeFM
	 *            for the customer the specific product, sizedefinition, finishing method
	 * @param date
	 *            the date
	 * @param endDate
	 *            the end date
	 * @return the generic prices
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private ArrayList<GenericPrice> findGeneralInsurancePriceForGPL(
			GeneralPriceList generalPriceList,
			CustomerProdSizeFM prodSizeFM, Date date, Date endDate)
					throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		GeneralInsurancePrice gip = null;

		try {
			// The query is bounded by the end date, so every price that starts inside the period
			// is returned as well as the one already running at its start.
			stmt = selectGeneralInsurancePrice(generalPriceList, prodSizeFM, endDate);

			rs = stmt.executeQuery();
			// Duplicates are removed according to GeneralInsurancePrice's equals and hashCode, so
			// the order of the returned list is not the query order.
			HashSet<GeneralInsurancePrice> result = new HashSet<GeneralInsurancePrice>();
			boolean found = false;

			// The prices come back ordered by match level, then newest start date first.
			// Collection stops after the first price that starts strictly before the requested
			// start date, because that price is still in force at the start of the period.
			// Example: with start 2020-03-01 and rows dated 2020-06-01, 2020-04-01 and 2020-01-01,
			// all three are kept and nothing after 2020-01-01 is read.
			while (rs.next() && !found) {
				gip = new GeneralInsurancePrice();
				gip.setGeneralPriceList(generalPriceList);
				gip.setProduct(prodSizeFM.getProduct());
				gip.setSizeDefinition( prodSizeFM.getSizeDefinition());
				gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
				// set object on most detailed level
				gip.setID(rs.getLong(1));
				gip.setPrice(rs.getDouble(2));
				gip.setStartDate(rs.getDate(3));
				gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
				gip.setCreationTimestamp(rs.getTimestamp(9));
				gip.setCreationUserID(rs.getLong(10));
				po = gip;

				// set object on less detailed, inheriting
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));

				result.add(gip);
				if (ABSUtil.compareSQLDates(gip.getStartDate(), date) < 0) {
					found = true;
				}
			}
			return new ArrayList<GenericPrice>(result);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Raises prices for every customer of the plant whose anniversary falls on or before
	 * checkDate. Each customer is processed through processCustomer, and the process fails as a
	 * whole if any customer fails.
	 */
	@Override
	public void priceUpdateAtAnniversaryDate(PersistentObject obj)
			throws ServerArchipelException {

		PlantProcess plantProcess = (PlantProcess) obj;

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ScheduledProcessLogFile logAutomaticUpdate = null;
		ScheduledProcessLogFile logSignalList = null;

		long plantID = 0;
		double cpiPerc = 0;
		boolean isWearerInvPrice = false;
		boolean groupByRoute = false;
		int daysInAdvance = 0;

		Date checkDate = null;
		DTOPriceUpdate dtoPriceUpdate = new DTOPriceUpdate();

		boolean hasImageCare = false;
		boolean hasEasyCare = false;

		int settingLogDestination = -1;
		long absLogProcessJobID = -1;

		try {
			conn = Transaction.getConnection();

			if (plantProcess.getAbsLogProcessJob() != null) {
				absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
			}

			plantID = plantProcess.getPlant().getID();

			// The CPI percentage is rounded to 6 decimals so that repeated calculations produce
			// the same result.
			cpiPerc = ABSUtil.round(AppServer.getInstance().getFloatSettingValue(plantProcess.getPlant(),
					"CPI_INCREASEPERCENTAGE").floatValue(), 6);

			isWearerInvPrice = AppServer.getInstance().getBooleanSettingValue(plantProcess.getPlant(),
					"WEARERINVENTPRICE");

			daysInAdvance = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(),
					"DAYSINADVANCEANNIVUPD");

			// checkDate is today plus the setting DAYSINADVANCEANNIVUPD. For example, a setting of
			// 14 run on 1 May gives 15 May, so anniversaries are picked up 14 days early.
			checkDate = new Date(Calendar.getInstance().getTime().getTime());
			checkDate = ABSUtil.getDatePlusDays(checkDate, daysInAdvance);

			hasImageCare = AppServer.getInstance().hasModule(plantProcess.getPlant().getCode(), "IMAGECARE");
			hasEasyCare = AppServer.getInstance().hasModule(plantProcess.getPlant().getCode(), "EASYCARE");

			groupByRoute = AppServer.getInstance().getBooleanSettingValue(plantProcess.getPlant(),
					"GROUPBYROUTEANNIVUPD");

			settingLogDestination = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(),
					"LOGDESTINATION");

			logAutomaticUpdate = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName() + "s",
					ABSUtil.getTimestampToString(plantProcess.getLastRun()), absLogProcessJobID,
					settingLogDestination);
			logAutomaticUpdate.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_13")
					+ " " + checkDate + " (" + resPrice.getString("msgUpdPriceAnniversaryDate_today")
					+ " + " + daysInAdvance + " " + resPrice.getString("msgUpdPriceAnniversaryDate_days")
					+ ")");
			logAutomaticUpdate.addMessageLine("");

			logSignalList = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName()
					+ "SignalList", ABSUtil.getTimestampToString(plantProcess.getLastRun()), absLogProcessJobID,
					settingLogDestination);
			logSignalList.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_13") + " "
					+ checkDate + " (" + resPrice.getString("msgUpdPriceAnniversaryDate_today") + " + "
					+ daysInAdvance + " " + resPrice.getString("msgUpdPriceAnniversaryDate_days") + ")");
			logSignalList.addMessageLine("");
			logSignalList.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_2"));
			logSignalList.addMessageLine("");

			// When grouping by route, the header is written per route inside processCustomer
			// rather than once at the top.
			if (!groupByRoute) {
				writeHeaderLogSign(logSignalList);
			}

			// These instances are created once and handed to every processCustomer call, so they
			// are shared across customers and hold no per-call state of their own.
			ContractsPerCustomer contractsPerCustomer = new ContractsPerCustomer();
			ProductListPerCustomer productListPerCustomer = new ProductListPerCustomer();
			Product product = new Product();
			SizeDefinition sizeDefinition = new SizeDefinition();
			WeighingCategoryPerCustomer weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();
			WearerEmployment wearerEmployment = new WearerEmployment();
			WearerInventory wearerInventory = new WearerInventory();
			CustomerWashPrice customerWashPrice = new CustomerWashPrice();
			CustomerRentPrice customerRentPrice = new CustomerRentPrice();
			CustomerReplacementPrice customerReplacementPrice = new CustomerReplacementPrice();
			CustomerSalesPrice customerSalesPrice = new CustomerSalesPrice();
			CustomerWeightPrice customerWeightPrice = new CustomerWeightPrice();
			CustomerImageCarePrice customerImageCarePrice = new CustomerImageCarePrice();
			CustomerEasyCarePrice customerEasyCarePrice = new CustomerEasyCarePrice();
			WearerEmpPrice wearerEmpPrice = new WearerEmpPrice();
			WearerInvPrice wearerInvPrice = new WearerInvPrice();
			DefaultWearerPrice defaultWearerPrice = new DefaultWearerPrice();
			WearerFunction wearerFunction = new WearerFunction();


			stmt = preparePriceUpdateAtAnniversaryDateCustomer(conn, groupByRoute);
			int index = 1;
			// One plant ID is followed by four uses of checkDate. This must match the placeholders
			// in the customer query.
			stmt.setLong(index++, plantID);
			stmt.setDate(index++, checkDate);
			stmt.setDate(index++, checkDate);
			stmt.setDate(index++, checkDate);
			stmt.setDate(index++, checkDate);

			rs = stmt.executeQuery();

			boolean success = true;
			while (rs.next()) {
				try {
					// call processCustomer through the Spring bean
					success = success && Main.getBean(PricesPDHelper.class).processCustomer(rs, cpiPerc, groupByRoute, dtoPriceUpdate,
							plantID, logAutomaticUpdate, logSignalList,
							contractsPerCustomer,
							productListPerCustomer,
							product,
							sizeDefinition,
							weighingCategoryPerCustomer,
							wearerEmployment,
							wearerInventory,
							customerWashPrice,
							customerRentPrice,
							customerReplacementPrice,
							customerSalesPrice,
							customerWeightPrice,
							customerImageCarePrice,
							customerEasyCarePrice,
							wearerEmpPrice,
							wearerInvPrice,
							defaultWearerPrice,
							wearerFunction,
							hasImageCare,
							hasEasyCare,
							isWearerInvPrice, checkDate);
				} catch (ServerArchipelException e) {
					// A failing customer marks the run as failed but does not stop the loop.
					success = false;
				}
			}

			// Throwing here routes to the rollback below, so a single failed customer rolls back
			// the work still open on this connection.
			if (!success) {
				throw new ServerArchipelException("Process Anniversary price update failed.");
			}
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
			// The logs are always closed, even after a rollback, so that partial runs leave a
			// readable log.
			try {
				if (logAutomaticUpdate != null) {
					logAutomaticUpdate.end();
				}
				if (logSignalList != null) {
					logSignalList.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	@AbsTransactional(propagation = AbsPropagation.NESTED, doCommit = true)
	protected  boolean processCustomer(ResultSet rsCustomer, double cpiPercentage, boolean groupByRoute, DTOPriceUpdate dtoPriceUpdate,
							long plantID, ScheduledProcessLogFile  logAutomaticUpdate,ScheduledProcessLogFile  logSignalList,
							ContractsPerCustomer contractsPerCustomer, ProductListPerCustomer productListPerCustomer,
							Product product, SizeDefinition sizeDefinition, WeighingCategoryPerCustomer weighingCategoryPerCustomer,
							WearerEmployment wearerEmployment, WearerInventory wearerInventory,
							CustomerWashPrice customerWashPrice, CustomerRentPrice customerRentPrice, CustomerReplacementPrice customerReplacementPrice, CustomerSalesPrice customerSalesPrice, CustomerWeightPrice customerWeightPrice, CustomerImageCarePrice customerImageCarePrice, CustomerEasyCarePrice customerEasyCarePrice,
							WearerEmpPrice wearerEmploymentPrice, WearerInvPrice wearerInventoryPrice, DefaultWearerPrice defaultWearerPrice, WearerFunction wearerFunction,
							boolean hasImageCare, boolean hasEasyCare, boolean isWearerInvPrice, Date checkDate)
			throws ServerArchipelException
	{
	
		boolean success = true;
		int i = 1;
		
		PreparedStatement stmtCurrentRentPrice = null;
		PreparedStatement stmtCurrentWashPrice = null;
		PreparedStatement stmtCurrentImageCarePrice = null;
		PreparedStatement stmtCurrentReplacementPrice = null;
		PreparedStatement stmtCurrentSalesPrice = null;
		PreparedStatement stmtCurrentWeightPrice = null;
		PreparedStatement stmtCurrentWearerEmploymentPrice = null;
		PreparedStatement stmtCurrentWearerInventoryPrice = null;
		PreparedStatement stmtRoute = null;
		ResultSet rsRoute = null;
		PreparedStatement stmtCurrentDefaultWearerPrice = null;
		PreparedStatement stmtCurrentEasyCarePrice = null;
		
		Connection conn = null;
		try
		{	
			long customerID = rsCustomer.getLong(i++);
			int priceUpdateAfterPeriod = rsCustomer.getInt(i++);
			
			
			Date nextDate = rsCustomer.getDate(i++);
			// New prices never start in the past. They start on the later of today and the next
			// anniversary date.
			Date startDateMax = ABSUtil.getMaxDate(new Date (Calendar.getInstance().getTime().getTime()), nextDate);
			int signWeeks = rsCustomer.getInt(i++);
			boolean cpiBased = "Y".equals(rsCustomer.getString(i++));
			int decimals = rsCustomer.getInt(i++);
			// the percentage columns are always skipped, also when the CPI percentage is used
			double currentRentPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentWashPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentWeightPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentReplacementPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentSalesPercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			double currentImageCarePercentage = cpiBased   ? cpiPercentage  :  rsCustomer.getDouble(i);
			i++;
			// Easy care has no column of its own and always uses the image care percentage.
			double currentEasyCarePercentage = currentImageCarePercentage;
			
			String customerNumber = String.valueOf(rsCustomer.getLong(i++));
			String customerDescription = rsCustomer.getString(i++);
			long contractID = rsCustomer.getLong(i++);
			// Codes 3 and 5 of this column turn on the wearer total price adjustment and code 7
			// the default wearer (function) price adjustment. Both flags read the same column, so
			// they can never both be true; the index is advanced only after both reads.
			boolean automaticWearerTotalPriceAdjustment = rsCustomer.getInt(i) == 3 || rsCustomer.getInt(i) ==5;
			boolean automaticDefaultWearerPriceAdjustment = rsCustomer.getInt(i) == 7;
			
			
			i++;
			// The statements are prepared on the connection of the current transaction, so the
			// price rows written for this customer take part in the nested transaction declared on
			// this method.
			conn = Transaction.getConnection();
			stmtCurrentWashPrice = preparePriceUpdateAtAnniversaryDateWash(conn);
			stmtCurrentRentPrice =  preparePriceUpdateAtAnniversaryDateRent(conn);
			stmtCurrentSalesPrice = preparePriceUpdateAtAnniversaryDateSales(conn);
			stmtCurrentReplacementPrice = preparePriceUpdateAtAnniversaryDateRepl(conn);
			stmtCurrentWeightPrice = preparePriceUpdateAtAnniversaryDateWeight(conn);
			stmtCurrentWearerEmploymentPrice = preparePriceUpdateAtAnniversaryWearerEmp(conn);
			stmtCurrentWearerInventoryPrice = preparePriceUpdateAtAnniversaryWearerInv(conn);
			stmtCurrentDefaultWearerPrice = preparePriceUpdateAtAnniversaryDateWearerFunction(conn);
			
			if (groupByRoute)
				stmtRoute = preparePriceUpdateAtAnniversaryDateRoute(conn);
			
			if (hasImageCare) 
				stmtCurrentImageCarePrice = preparePriceUpdateAtAnniversaryDateImageCare(conn);
			
			if (hasEasyCare)
				stmtCurrentEasyCarePrice = preparePriceUpdateAtAnniversaryDateEasyCare(conn);

			if (groupByRoute)
			{
				dtoPriceUpdate.setRouteNumber(rsCustomer.getLong(i++));
				dtoPriceUpdate.setRouteDescription(null);
				if (rsCustomer.wasNull())
				{
					// The value -999 marks a customer without a route. It keeps such customers out
					// of the route description lookup, and the string form stays null so the route
					// header prints no number.
					dtoPriceUpdate.setRouteNumber(-999);
					dtoPriceUpdate.setRouteNumberString(null);
				}
				else {
					dtoPriceUpdate.setRouteNumberString(String.valueOf(dtoPriceUpdate.getRouteNumber()));
				}
				
				// The route description is looked up only for a real route (not the -999 marker
				// for a null route) and only when it differs from the last route written to either
				// log. For an unchanged route the description stays null, because it was cleared
				// above, but no route header is printed then.
				if (dtoPriceUpdate.getRouteNumber() != -999 && (dtoPriceUpdate.getRouteNumber() != dtoPriceUpdate.getRouteNumberOldAutomaticUpdate() || dtoPriceUpdate.getRouteNumber() != dtoPriceUpdate.getRouteNumberOldSignalOnly()) )
				{
					stmtRoute.setLong(1, dtoPriceUpdate.getRouteNumber());
					stmtRoute.setLong(2, plantID);
					rsRoute = stmtRoute.executeQuery();
					// The result of next() is not checked, so the route is expected to exist for
					// this plant. If no row is found, getString throws, and the outer catch marks
					// the customer as failed.
					rsRoute.next();
					dtoPriceUpdate.setRouteDescription(rsRoute.getString(1));
				}
			}
			
			
			//the customer was selected for a price update
			if (priceUpdateAfterPeriod == 2)
			{
				try
				{
					// First write line:
					if (groupByRoute && dtoPriceUpdate.getRouteNumber() != dtoPriceUpdate.getRouteNumberOldAutomaticUpdate())
					{
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLine("");
						logAutomaticUpdate.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_14") + ": " + dtoPriceUpdate.getRouteNumberString() + " "  + dtoPriceUpdate.getRouteDescription());
					}
					// Second write line:
					dtoPriceUpdate.setRouteNumberOldAutomaticUpdate(dtoPriceUpdate.getRouteNumber());
					logAutomaticUpdate.addLinePrice(customerNumber, customerDescription, "", "");
					// Create new anniversary prices for each type
					// WASH
					createPriceUpdateAtAnniversaryDate(stmtCurrentWashPrice, customerWashPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentWashPercentage, decimals, startDateMax, logAutomaticUpdate);
					// RENT
					createPriceUpdateAtAnniversaryDate(stmtCurrentRentPrice, customerRentPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentRentPercentage, decimals, startDateMax, logAutomaticUpdate);
					// SALES
					createPriceUpdateAtAnniversaryDate(stmtCurrentSalesPrice, customerSalesPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentSalesPercentage, decimals, startDateMax, logAutomaticUpdate);
					// REPLACEMENT
					createPriceUpdateAtAnniversaryDate(stmtCurrentReplacementPrice, customerReplacementPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentReplacementPercentage, decimals, startDateMax, logAutomaticUpdate);
					// WEIGHT
					createPriceUpdateAtAnniversaryDate(stmtCurrentWeightPrice, customerWeightPrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentWeightPercentage, decimals, startDateMax, logAutomaticUpdate);
					// FUNCTION PRICE
					if (automaticDefaultWearerPriceAdjustment)
						createWearerFunctionPriceUpdateAtAnniversaryDate(stmtCurrentDefaultWearerPrice, defaultWearerPrice, wearerFunction, customerID, currentRentPercentage, decimals, startDateMax, logAutomaticUpdate);
					
					//IMAGE_CARE
					if (hasImageCare)
						createPriceUpdateAtAnniversaryDate(stmtCurrentImageCarePrice, customerImageCarePrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentImageCarePercentage, decimals, startDateMax, logAutomaticUpdate);
					//EASY_CARE
					if (hasEasyCare)
						createPriceUpdateAtAnniversaryDate(stmtCurrentEasyCarePrice, customerEasyCarePrice, productListPerCustomer, weighingCategoryPerCustomer, product, sizeDefinition, customerID, currentEasyCarePercentage, decimals, startDateMax, logAutomaticUpdate);
					
					
					// Employment prices take precedence. Inventory prices are adjusted only when
					// the total price adjustment is off.
					if (automaticWearerTotalPriceAdjustment)
					{
						// WEARER EMPLOYMENT PRICE
						createWearerEmpPriceUpdateAtAnniversaryDate(stmtCurrentWearerEmploymentPrice, wearerEmploymentPrice, wearerEmployment, customerID, currentRentPercentage, decimals, startDateMax, logAutomaticUpdate);							
					}
					else if (isWearerInvPrice)
					{
						// WEARER INVENTORY PRICE
						createWearerInvPriceUpdateAtAnniversaryDate(stmtCurrentWearerInventoryPrice, wearerInventoryPrice, wearerInventory, customerID, currentRentPercentage, decimals, startDateMax, logAutomaticUpdate);							
					}
					
					// increase Contract next Anniversary Date
					contractsPerCustomer.setID(contractID);
					pdContractsPerCustomer.loadInfo(contractsPerCustomer);
					logAutomaticUpdate.addMessageLinePlusNewLine(resPrice.getString("msgIncreasedNextAnniversaryDate") + " " + contractsPerCustomer.getNextAnniversaryDate().toString() + " " + resPrice.getString("msgwithOneYear"));
					// The anniversary date is moved forward by exactly 12 months, after the old
					// date has been logged. This happens only if all the price updates above
					// succeeded, because any ServerArchipelException jumps to the catch.
					contractsPerCustomer.setNextAnniversaryDate(ABSUtil.getDatePlusMonths(contractsPerCustomer.getNextAnniversaryDate(), 12));
					pdContractsPerCustomer.store(contractsPerCustomer);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handle(e);
					logAutomaticUpdate.addMessageLinePlusNewLine(resPrice.getString("msgRollbackForCustomer") + " " + customerNumber + " " + customerDescription);
					success = false;
				}	
			}
			else
			{	
	
				// This is the signal window: the check date must lie within signWeeks on either
				// side of the next anniversary date, both ends included. For example, with next
				// date 2 March and signWeeks 2, check dates from 16 February to 16 March are
				// listed.
				if (!(ABSUtil.getDatePlusWeeks(nextDate, -signWeeks).compareTo(checkDate) <=0 &&
				   (ABSUtil.getDatePlusWeeks(nextDate, signWeeks).compareTo(checkDate) >=0)))
				{
					// The old route is still recorded for skipped customers, just as it is on the
					// normal path below.
					dtoPriceUpdate.setRouteNumberOld(dtoPriceUpdate.getRouteNumber());
					return success;					
				}
				else
				{
					// First write line:
					if (groupByRoute && dtoPriceUpdate.getRouteNumber() != dtoPriceUpdate.getRouteNumberOldSignalOnly())
					{
						logSignalList.addMessageLine("");
						logSignalList.addMessageLine("");
						logSignalList.addMessageLine("");

						logSignalList.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_14") + ": " + dtoPriceUpdate.getRouteNumberString() + " "  + dtoPriceUpdate.getRouteDescription());
						writeHeaderLogSign(logSignalList);
					}
					// Second write line:
					dtoPriceUpdate.setRouteNumberOldSignalOnly(dtoPriceUpdate.getRouteNumber());
					writeLineLogSign(logSignalList, customerNumber, customerDescription, nextDate, getAverageTurnoverOverLast26Weeks(customerID), cpiBased, currentRentPercentage, currentWashPercentage, currentReplacementPercentage, currentSalesPercentage, currentWeightPercentage);
				}
			}		
				dtoPriceUpdate.setRouteNumberOld(dtoPriceUpdate.getRouteNumber());
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
			success = false;
		} 
		finally
		{
			DbUtils.close(stmtCurrentRentPrice);
			DbUtils.close(stmtCurrentWashPrice);
			DbUtils.close(stmtCurrentReplacementPrice);
			DbUtils.close(stmtCurrentSalesPrice);
			DbUtils.close(stmtCurrentWeightPrice);
			DbUtils.close(stmtCurrentWearerEmploymentPrice);
			DbUtils.close(stmtCurrentWearerInventoryPrice);
			DbUtils.close(stmtCurrentDefaultWearerPrice);
			DbUtils.close(rsRoute, stmtRoute);
			DbUtils.close(stmtCurrentImageCarePrice);
			DbUtils.close(stmtCurrentEasyCarePrice);
		}
		return success;
	}
	
	
	/**
	 * This writes the column header of the signal list. Its pad widths must match those in
	 * writeLineLogSign so that the columns line up.
	 */
	private void writeHeaderLogSign(ScheduledProcessLogFile log) throws ServerArchipelException
	{
		log.addMessageLinePlusNewLine(ABSUtil.rightPad("-", 132, '-'));
		log.addMessageLinePlusNewLine(
				ABSUtil.rightPad(" ", 35,   ' ')	+ " " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_22"), 12,  ' ')+ "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_24"), 15,  ' ')+ "  " +
				ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_26"),  5,  ' ')+ "  " +
				ABSUtil.rightPad(" ", 57 , ' ') );
		log.addMessageLinePlusNewLine(ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_20"),  9,  ' ')+ " "
				+ ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_21"), 24,  ' ')+ "  "
		+ ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_23"), 12,  ' ')+ "  "
				+ ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_25"), 15,  ' ')+ "  "
				+ ABSUtil.rightPad(resPrice.getString("msgUpdPriceAnniversaryDate_27"),  5,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_4") + "%", 7,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_5") + "%", 7,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_30") + "%", 12,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_7") + "%", 7,  ' ')+ "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_8") + "%", 7,  ' ') + "  "
				+ ABSUtil.LeftPad(resPrice.getString("msgUpdPriceAnniversaryDate_31") + "%", 7,  ' ') + "  "
				);
		log.addMessageLinePlusNewLine(ABSUtil.rightPad("-",132,'-'));
	}
	
	/**
	 * This writes one signal list line. For index based customers, and for percentages of zero,
	 * the percentage columns are left blank.
	 */
	private void writeLineLogSign(ScheduledProcessLogFile log, String customerNumber,String customerName,
								    Date dt, long averageWeeklyTurnOver,  boolean indexBased, double currentRentPercentage,double currentWashPercentage,
								    double currentReplacementPercentage, double currentSalesPercentage, double currentWeightPercentage) throws ServerArchipelException
	{
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
	log.addMessageLinePlusNewLine(ABSUtil.rightPad(customerNumber,9,  ' ')+ " "
								+ ABSUtil.rightPadAndTrim(customerName, 24,' ')+ "  "
								+ ABSUtil.rightPad(df.format(dt),12,  ' ')+ "  "
								+ ABSUtil.LeftPad(String.valueOf(averageWeeklyTurnOver),15,  ' ')+ "  "
								+ ABSUtil.rightPad(indexBased ? resPrice.getString("msgUpdPriceAnniversaryDate_28") : resPrice.getString("msgUpdPriceAnniversaryDate_29"),5,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentRentPercentage!= 0 ? formatPercentage(currentRentPercentage) + "%" : " ",7,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentWashPercentage!= 0 ? formatPercentage(currentWashPercentage) + "%" : " ",7,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentReplacementPercentage!=0 ? formatPercentage(currentReplacementPercentage) + "%" : " ",12,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentSalesPercentage != 0 ? formatPercentage(currentSalesPercentage) + "%" : " ",7,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentWeightPercentage != 0 ? formatPercentage(currentWeightPercentage) + "%": " ",7,  ' ')+ "  "
								+ ABSUtil.LeftPad(!indexBased && currentRentPercentage!= 0 ? formatPercentage(currentRentPercentage) + "%" : " ",7,  ' ')+ "  ");
	}
	
	/**
	 * The value is formatted with exactly two decimals, no grouping and the default locale's
	 * decimal separator, then left padded to 5 characters. For example, 2.5 becomes " 2.50". At
	 * most two integer digits are kept, so 105.0 prints as "05.00".
	 */
	private String formatPercentage(double val)
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nf.setMaximumIntegerDigits(2);
		nf.setGroupingUsed(false);
		return ABSUtil.LeftPad(nf.format(val), 5,  ' ');
	}

	/**
	 * Builds the anniversary customer query for one plant. Parameters in order: plant id,
	 * reference date for dateactive, reference date for nextanniversarydate, then the inactive
	 * cut-off twice. Both branches bind the same five parameters, so callers can bind without
	 * checking groupByRoute.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateCustomer(Connection conn, boolean groupByRoute) throws SQLException {

		String sqlQuery = "";
		PreparedStatement pstmt;
		if (groupByRoute) {
			// Adds routeNumber as the lowest route number among this customer's stops in the same
			// plant. A customer with no stop there gets null and sorts with the nulls under the
			// database's ordering.
			sqlQuery = "select c.customer_id, cpc.anniversarypriceadj, cpc.nextanniversarydate, " +
				" cpc.signalingweeks, cpc.cpibased, cc.decimals, " +
				" cpc.fixedrentperc, cpc.fixedwashperc, cpc.fixedweightperc, " +
				"        cpc.fixedreplaceperc, cpc.fixedsalesperc, cpc.fixedimagecareperc, " +
				"        c.customernumber, c.name, cpc.contractspercustomer_id, " +
				"        c.garmentrentspecification, " +
				" (select min(r.routenumber) from route r, routestop rs " +
				" 	where c.customer_id = rs.customer_id and rs.route_id = r.route_id and r.plant_id = b.plant_id) routeNumber " +
				" from contractspercustomer cpc, " +
				" 	customer c, " +
				" 	currency cc, businessunit b " +
				" where cpc.customer_id = c.customer_id and " +
				" 	c.currency_id = cc.currency_id and " +
				" 	c.defaultbusinessunit_id = b.businessunit_id and " +
				" 	b.plant_id = ? and " +
				" 	cpc.dateactive = (select max(y.dateactive) from contractspercustomer y " +
				" 						where y.dateactive <= ? and  " +
				"							y.anniversarypriceadj != 1 and  " +
				"							y.nextanniversarydate <= ? and " +
				"							y.customer_id = cpc.customer_id) and " +
				" 	( cpc.dateinactive >= ? OR ( cpc.dateinactive <= ? and cpc.continueservice = 'Y' ) ) " +
				"   order by routeNumber, c.customernumber ";

		}
		else {
			// Same columns and parameters as the route branch except routeNumber, so result column
			// indexes match up to garmentrentspecification and only the route branch has a
			// seventeenth column.
			sqlQuery = "" +
				"select cpc.customer_id, cpc.anniversarypriceadj, cpc.nextanniversarydate, " +
				" cpc.signalingweeks, cpc.cpibased, cc.decimals, " +
				" cpc.fixedrentperc, cpc.fixedwashperc, cpc.fixedweightperc, " +
				"        cpc.fixedreplaceperc, cpc.fixedsalesperc, cpc.fixedimagecareperc, " +
				"        c.customernumber, c.name, cpc.contractspercustomer_id, " +
				"        c.garmentrentspecification " +
				"	from contractspercustomer cpc, customer c,  currency cc, businessunit b " +
				" 	where cpc.customer_id = c.customer_id and " +
				" 			c.currency_id = cc.currency_id and " +
				" 			c.defaultbusinessunit_id = b.businessunit_id and " +
				" 			b.plant_id = ? and " +
				" 			cpc.dateactive = (select max(y.dateactive) from contractspercustomer y " +
				" 						where y.dateactive <= ? and  " +
				"							y.anniversarypriceadj != 1 and  " +
				"							y.nextanniversarydate <= ? and " +
				"							y.customer_id = cpc.customer_id) and " +
				" 			( cpc.dateinactive >= ? OR ( cpc.dateinactive <= ? and cpc.continueservice = 'Y' ) ) " +
				"   order by c.customernumber ";

		}
		pstmt = conn.prepareStatement(sqlQuery);
		
		return pstmt;
	}

	/**
	 * Parameters in order: cut-off date three times (startdate < ?, max startdate < ?, no price
	 * from ? on), then two dates for the active window of the product line, then customer id. The
	 * second column is a literal null so the row lines up with the other price queries that return
	 * a product and size id there.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWash(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		// A line is picked only if its latest price starts before the cut-off and no price starts
		// on or after it. A line that already has a future price is skipped, so running the update
		// twice does not add a second new price.
		sqlQuery =
				" select a.productlistpercustomer_id, null, a.price, " + 
				"				C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, E.CODE, " +
				"				a.pricetype " +
				"	from customerwashprice a, productlistpercustomer b, product c, sizedefinition d, finishingmethod e " +
				"	where a.productlistpercustomer_id = b.productlistpercustomer_id and " +
				"				b.product_id = c.product_id and " +
				"				b.sizedefinition_id = d.sizedefinition_id and " +
				"				b.finishingmethod_id = e.finishingmethod_id and " +
				"				a.startdate < ? and " +
				"				a.startdate = (select max(y.startdate) from customerwashprice y  " +
				"											where y.productlistpercustomer_id = a.productlistpercustomer_id and " +
				"															y.startdate < ? ) and  " +
				"				not exists (select x.customerwashprice_id from customerwashprice x  " +
				"											where x.productlistpercustomer_id = a.productlistpercustomer_id and  " +
				"															x.startdate >= ?) and " +
				"				exists (select z.productlistpercustomer_id from productlistpercustomer z " +
				"											where a.productlistpercustomer_id = z.productlistpercustomer_id and " +
				"															z.dateactive <= ? and ? <= z.dateinactive) and " +
				"				b.customer_id = ?";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: cut-off date three times, then customer id. There is no active-window check,
	 * unlike wash and rent, so four parameters are bound instead of six.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateImageCare(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		// The last column is an empty literal to keep seven leading columns in step with the wash
		// and rent queries, where it holds the finishing method code.
		sqlQuery =
			"select c.product_id, d.sizedefinition_id, a.price,     C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, '' " +
				" from CUSTOMERIMAGECAREPRICE a, product c, sizedefinition d " +
				" where a.product_id = c.product_id and " +
				"       a.sizedefinition_id = d.sizedefinition_id and " +
				"       a.startdate < ? and " +
				"       a.startdate = (select max(y.startdate) from CUSTOMERIMAGECAREPRICE y " +
				"                       where y.customer_id = a.customer_id and " +
				"                             y.product_id = a.product_id and " +
				"                             y.sizedefinition_id = a.sizedefinition_id and " +
				"                             y.startdate < ?) and " +
				"       not exists (select x.CUSTOMERIMAGECAREPRICE_id from CUSTOMERIMAGECAREPRICE x " +
				"                   where x.customer_id = a.customer_id and " +
				"                         x.product_id = a.product_id and " +
				"                         x.sizedefinition_id = a.sizedefinition_id and " +
				"                         x.startdate >= ?) and " +
				"       a.customer_id = ?";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: customer id first, then the cut-off date three times. The order differs from the
	 * other price queries, where the customer id is last. Distinct drops duplicates that would
	 * otherwise come from several price rows on the same start date.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWearerFunction(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			"select distinct f.wearerfunction_id, d.price, f.code, f.description \n" + 
			"from  wearerfunction f, defaultwearerprice d \n" + 
			"where d.wearerfunction_id = f.wearerfunction_id\n" + 
			"and f.customer_id = ?\n" + 
			"and d.startdate = (select max(dd.startdate) from defaultwearerprice dd where dd.wearerfunction_id = f.wearerfunction_id and dd.startdate < ?)\n" +  
			"and d.startdate < ?\n" +
			"and not exists (select dd.defaultwearerprice_id from defaultwearerprice dd where dd.wearerfunction_id = f.wearerfunction_id and dd.startdate >= ?)\n" + 
			"order by f.code";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters follow the wash query: cut-off three times, active-window dates twice, customer
	 * id. The max and not-exists subqueries also match on changesperweek, typeofrent and
	 * invoicefrequencynumber, so each combination of those three is treated as its own price
	 * series. One product line can therefore return several rows.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRent(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			"select a.productlistpercustomer_id, null, a.price,        C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, E.CODE, " +
				"       a.changesperweek, a.typeofrent, a.invoicefrequencynumber " +
				" from customerrentprice a, productlistpercustomer b, product c, sizedefinition d, finishingmethod e " +
				" where a.productlistpercustomer_id = b.productlistpercustomer_id and " +
				"       b.product_id = c.product_id and " +
				"       b.sizedefinition_id = d.sizedefinition_id and " +
				"       b.finishingmethod_id = e.finishingmethod_id and " +
				"       a.startdate < ? and " +
				"       a.startdate = (select max(y.startdate) from customerrentprice y  " +
				"                       where y.productlistpercustomer_id = a.productlistpercustomer_id and " +
				"                             y.startdate < ? and y.changesperweek = a.changesperweek and y.typeofrent = a.typeofrent and " +
				"                             y.invoicefrequencynumber = a.invoicefrequencynumber) and  " +
				"       not exists (select x.customerrentprice_id from customerrentprice x  " +
				"                   where x.productlistpercustomer_id = a.productlistpercustomer_id and  " +
				"                         x.startdate >= ? and x.changesperweek = a.changesperweek and x.typeofrent = a.typeofrent and " +
				"                         x.invoicefrequencynumber = a.invoicefrequencynumber) and " +
				"       exists (select z.productlistpercustomer_id from productlistpercustomer z " +
				"                   where a.productlistpercustomer_id = z.productlistpercustomer_id and " +
				"                         z.dateactive <= ? and ? <= z.dateinactive) and " +
				"       b.customer_id = ?";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: cut-off date three times, then customer id. Prices are keyed by customer,
	 * product and size, not by product line, so there is no active-window check.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRepl(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
				"select c.product_id, d.sizedefinition_id, a.price,     C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, ''  " +
				"	from customerreplacementprice a, product c, sizedefinition d " +
				"	where a.product_id = c.product_id and " +
				"				a.sizedefinition_id = d.sizedefinition_id and " +
				"				a.startdate < ? and " +
				"				a.startdate = (select max(y.startdate) from customerreplacementprice y " +
				"													where y.customer_id = a.customer_id and " +
				"															y.product_id = a.product_id and " +
				"															y.sizedefinition_id = a.sizedefinition_id and " +
				"															y.startdate < ?) and " +
				"				not exists (select x.customerreplacementprice_id from customerreplacementprice x " +
				"											where x.customer_id = a.customer_id and " +
				"													x.product_id = a.product_id and " +
				"													x.sizedefinition_id = a.sizedefinition_id and " +
				"													x.startdate >= ?) and " +
				"				a.customer_id = ?";
		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}


	/**
	 * Has the same shape and parameter order as the replacement query, only against
	 * customersalesprice.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateSales(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
				"select c.product_id, d.sizedefinition_id, a.price,     C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.PRODUCT_ID", "PRODUCT") + ", D.CODE, '' " +
				"	from customersalesprice a, product c, sizedefinition d " +
				"	where a.product_id = c.product_id and " +
				"				a.sizedefinition_id = d.sizedefinition_id and " +
				"				a.startdate < ? and " +
				"				a.startdate = (select max(y.startdate) from customersalesprice y " +
				"													where y.customer_id = a.customer_id and " +
				"															y.product_id = a.product_id and " +
				"															y.sizedefinition_id = a.sizedefinition_id and " +
				"															y.startdate < ?) and " +
				"				not exists (select x.customersalesprice_id from customersalesprice x " +
				"											where x.customer_id = a.customer_id and " +
				"													x.product_id = a.product_id and " +
				"													x.sizedefinition_id = a.sizedefinition_id and " +
				"													x.startdate >= ?) and " +
				"				a.customer_id = ?";
		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: cut-off three times, active-window dates twice, customer id. Each soil value is
	 * its own price series, so a weighing category may return one row per soil. The two empty
	 * literals fill the size and finishing positions so A.SOIL lands as the eighth column.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateWeight(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			" select a.weighingcategpercustomer_id, null, a.price,  " +
				" 				C.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("C.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY") + ", '', '', A.SOIL " +
				"	from customerweightprice a, weighingcategpercustomer b, weighingcategory c " +
				"	where a.weighingcategpercustomer_id = b.weighingcategpercustomer_id and  " +
				"				b.weighingcategory_id = c.weighingcategory_id and  " +
				"				a.startdate < ? and  " +
				"				a.startdate = (select max(y.startdate) from customerweightprice y  " +
				"													where y.weighingcategpercustomer_id = a.weighingcategpercustomer_id and  " +
				"																	y.soil = a.soil and  " +
				"																	y.startdate < ?) and  " +
				"				not exists (select x.customerweightprice_id from customerweightprice x  " +
				"											where x.weighingcategpercustomer_id = a.weighingcategpercustomer_id and  " +
				"															x.soil = a.soil and  " +
				"															x.startdate >= ?) and " +
				"				exists (select z.weighingcategpercustomer_id from weighingcategpercustomer z " +
				"								where a.weighingcategpercustomer_id = z.weighingcategpercustomer_id and " +
				"								z.dateactive <= ? and ? <= z.dateinactive) and " +
				"				b.customer_id = ?";
		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;

	}


	/**
	 * Parameters: cut-off three times, then the wearer's active window twice, then customer id.
	 * Activity is checked on the wearer, not on the employment row.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryWearerEmp(Connection conn) throws SQLException {
		String sqlQuery = "select b.weareremployment_id, a.price, c.wearernumber, c.fullname, b.sequencenumber " +
			" 	from wearerempprice a, weareremployment b, wearer c " +
			" 	where a.weareremployment_id = b.weareremployment_id and " +
			" 				b.wearer_id = c.wearer_id and  " +
			" 				a.startdate < ? and  " +
			" 				a.startdate = (select max(y.startdate) from wearerempprice y  " +
			" 													where y.weareremployment_id = a.weareremployment_id and  " +
			" 																	y.startdate < ?) and  " +
			" 				not exists (select x.wearerempprice_id from wearerempprice x  " +
			" 											where x.weareremployment_id = a.weareremployment_id and  " +
			" 															x.startdate >= ?) and " +
			" 				exists (select z.wearer_id from wearer z " +
			" 								where c.wearer_id = z.wearer_id and " +
			" 								z.dateactive <= ? and ? <= z.dateinactive) and " +
			" 				c.customer_id = ?";
		PreparedStatement pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}


	/**
	 * Takes nine parameters: cut-off three times, the inventory active window twice, the wearer
	 * active window twice, then customer id. A row needs both the inventory line and its wearer to
	 * be active.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryWearerInv(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			" select b.wearerinventory_id, a.price, d.wearernumber, d.fullname, " +
				"				P.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", S.CODE, F.CODE " +
				"	from wearerinvprice a, wearerinventory b, weareremployment c, wearer d, " +
				"				product p, sizedefinition s, finishingmethod f " +
				"	where a.wearerinventory_id = b.wearerinventory_id and " +
				"				b.weareremployment_id = c.weareremployment_id and  " +
				"				c.wearer_id = d.wearer_id and  " +
				"				b.product_id = p.product_id and " +
				"				b.sizedefinition_id = s.sizedefinition_id and " +
				"				b.finishingmethod_id = f.finishingmethod_id and " +
				"				a.startdate < ? and  " +
				"				a.startdate = (select max(y.startdate) from wearerinvprice y  " +
				"													where y.wearerinventory_id = a.wearerinventory_id and  " +
				"																	y.startdate < ?) and  " +
				"				not exists (select x.wearerinvprice_id from wearerinvprice x  " +
				"											where x.wearerinventory_id = a.wearerinventory_id and " +
				"															x.startdate >= ?) and " +
				"				exists (select wi.wearerinventory_id from wearerinventory wi " +
				"								where b.wearerinventory_id = wi.wearerinventory_id and " +
				"								wi.dateactive <= ? and ? <= wi.dateinactive) and " +
				"				exists (select w.wearer_id from wearer w " +
				"								where d.wearer_id = w.wearer_id and " +
				"								w.dateactive <= ? and ? <= w.dateinactive) and " +
				"				d.customer_id = ? " +
				"";
		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Parameters: route number, then plant id. A route number can have one row per driving day, so
	 * callers get several descriptions ordered by drivingday_id.
	 */
	private PreparedStatement preparePriceUpdateAtAnniversaryDateRoute(Connection conn) throws SQLException {
		String sqlQuery = "";
		PreparedStatement pstmt;
		sqlQuery =
			"select description from route where routenumber = ? and plant_id = ? order by drivingday_id";

		pstmt = conn.prepareStatement(sqlQuery);
		return pstmt;
	}

	/**
	 * Adds a percentage to every price the statement returns for one customer and creates each
	 * result as a new price starting at checkDate, writing one log line per row. The concrete
	 * class of price decides which query columns are read and which data object stores the price.
	 */
	private void createPriceUpdateAtAnniversaryDate(PreparedStatement stmt, GenericPrice price, ProductListPerCustomer plpc,
			WeighingCategoryPerCustomer wcpc, Product product, SizeDefinition size, long customerID, double perc, int decimals, Date checkDate,
			ScheduledProcessLogFile log) throws ServerArchipelException {
		ResultSet rs = null;
		String msg = "";
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
		String msgDuplicatePriceFound = resPrice.getString("msgDuplicatePriceFound");
		// Only the header text depends on the price class. If price matches none of these classes,
		// msg stays "" and no price is created, though rows are still logged as changed.
		if (price instanceof CustomerRentPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_4");
		}
		if (price instanceof CustomerWashPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_5");
		}
		if (price instanceof CustomerReplacementPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_6");
		}
		if (price instanceof CustomerSalesPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_7");
		}
		if (price instanceof CustomerWeightPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_8"); 
		}
		if (price instanceof CustomerImageCarePrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_15"); 
		}

		if (price instanceof CustomerEasyCarePrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_16"); 
		}
		log.addMessageLine("");
		log.addMessageLinePlusNewLine(msg + " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": " + perc + "%");
		try {
			// Parameter order must match the placeholders of the statement passed in: language,
			// three check dates, two more dates for some price types, then the customer id last.
			int i = 1;
    		stmt.setLong(i++, getSession().getCurrentLanguage().getID());
    		
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			
			// these price queries take two more date parameters
			if (price instanceof CustomerRentPrice || price instanceof CustomerWashPrice || price instanceof CustomerWeightPrice
				|| price instanceof CustomerEasyCarePrice) {
				stmt.setDate(i++, checkDate);
				stmt.setDate(i++, checkDate);
			}
		
			stmt.setLong(i++, customerID);
			rs = stmt.executeQuery();
			int cnt = 0;
			while (rs.next()) {
				// Columns 1 and 2 hold the key ids. Column 1 is the product list, weighing
				// category or product id depending on the price type, and column 2 is the size id,
				// used only by sales, replacement and image-care prices.
				long firstID = rs.getLong(1);
				long secondID = rs.getLong(2);
								
				// Column 3 is the current price. Columns 4 to 7 are text for the log only, and a
				// SQL NULL becomes "" so the log never prints null.
				double priceOld = rs.getDouble(3); 
				String productCode = rs.getString(4);
				if (rs.wasNull())
					productCode = "";
				String productDesc = rs.getString(5);
				if (rs.wasNull())
					productDesc = "";
				String sizeCode = rs.getString(6);
				if (rs.wasNull())
					sizeCode = "";
				String finMethCode = rs.getString(7);
				if (rs.wasNull())
					finMethCode = "";
				// Worked example: priceOld 12.50, perc 4, decimals 2 gives 12.50 + 0.50 = 13.00. A
				// negative perc lowers the price, and perc 0 leaves every price unchanged.
				double priceNew = ABSUtil.round(priceOld + ((priceOld * perc) / 100), decimals); 
				// The exact comparison is made after rounding, so a raise too small to change the
				// last kept decimal counts as no change and is logged with the "not updated" text.
				if (priceOld != priceNew) {
					// One price object is filled and created once per changed row. Fields set for
					// an earlier row stay set unless this row overwrites them.
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					if (price instanceof CustomerWashPrice) {
						// The same plpc, wcpc, product and size objects are reused for every row,
						// with only their ids reset, so each created price refers to the current
						// row's key.
						plpc.setID(firstID);
						((CustomerWashPrice)price).setProductListPerCustomer(plpc);
						((CustomerWashPrice)price).setPriceType(rs.getInt(8));
						try {
							pdCustomerWashPrice.create((CustomerWashPrice)price);
						} catch (Exception ex) {
							String[] fields = { "Productlistpercustomer_Id", "Startdate", "Pricetype" };
							Object[] values = { firstID, checkDate, ((CustomerWashPrice)price).getPriceType() };
							// The existing row is looked up by its key and loaded so the log can
							// name who created it and when.
							long ID = HelperService.getIDByCode("CustomerWashPrice", "CustomerWashPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerWashPrice.loadInfo((CustomerWashPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							// The duplicate ends the whole run for this statement. Rows already
							// created stay created, and the rest of the result set is not
							// processed.
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					
					if (price instanceof CustomerRentPrice) {
						plpc.setID(firstID);
						((CustomerRentPrice)price).setProductListPerCustomer(plpc);
						((CustomerRentPrice)price).setChangesPerWeek(rs.getInt(8));
						((CustomerRentPrice)price).setTypeOfRent(rs.getInt(9));
						((CustomerRentPrice)price).setInvoiceFrequencyNumber(rs.getInt(10));
						try {
							pdCustomerRentPrice.create((CustomerRentPrice)price);
						} catch (Exception ex) {
							String[] fields = { "Productlistpercustomer_Id", "Startdate", "Changesperweek", "Typeofrent", "Invoicefrequencynumber" };
							Object[] values = { firstID, checkDate, ((CustomerRentPrice)price).getChangesPerWeek(), ((CustomerRentPrice)price).getTypeOfRent(),
									((CustomerRentPrice)price).getInvoiceFrequencyNumber() };
							long ID = HelperService.getIDByCode("CustomerRentPrice", "CustomerRentPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerRentPrice.loadInfo((CustomerRentPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					
					if (price instanceof CustomerSalesPrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerSalesPrice)price).setProduct(product);
						((CustomerSalesPrice)price).setSizeDefinition(size);
						((CustomerSalesPrice)price).setCustomerID(customerID);
						try {
							pdCustomerSalesPrice.create((CustomerSalesPrice)price);
						} catch (Exception ex) {
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID, secondID, checkDate };
							long ID = HelperService.getIDByCode("CustomerSalesPrice", "CustomerSalesPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerSalesPrice.loadInfo((CustomerSalesPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}

					if (price instanceof CustomerReplacementPrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerReplacementPrice)price).setProduct(product);
						((CustomerReplacementPrice)price).setSizeDefinition(size);
						((CustomerReplacementPrice)price).setCustomerID(customerID);
						try {
							pdCustomerReplacementPrice.create((CustomerReplacementPrice)price);
						} catch (Exception ex) {
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID, secondID, checkDate };
							long ID = HelperService.getIDByCode("CustomerReplacementPrice", "CustomerReplacementPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerReplacementPrice.loadInfo((CustomerReplacementPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerWeightPrice) {
						wcpc.setID(firstID);
						((CustomerWeightPrice)price).setWeighingCategPercustomer(wcpc);
						((CustomerWeightPrice)price).setSoil(rs.getString(8).equals("Y"));
						try {
							pdCustomerWeightPrice.create((CustomerWeightPrice)price);
						} catch (Exception ex) {
							String[] fields = { "weighingcategpercustomer_id", "soil", "startdate" };
							Object[] values = { firstID, ((CustomerWeightPrice)price).isSoil(), checkDate };
							long ID = HelperService.getIDByCode("CustomerWeightPrice", "CustomerWeightPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerWeightPrice.loadInfo((CustomerWeightPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerImageCarePrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerImageCarePrice)price).setProduct(product);
						((CustomerImageCarePrice)price).setSizeDefinition(size);
						((CustomerImageCarePrice)price).setCustomer(new Customer(customerID));
						try {
							pdCustomerImageCarePrice.create((CustomerImageCarePrice)price);
						} catch (Exception ex) {
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID, secondID, checkDate };
							long ID = HelperService.getIDByCode("CustomerImageCarePrice", "CustomerImageCarePrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerImageCarePrice.loadInfo((CustomerImageCarePrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}

					if (price instanceof CustomerEasyCarePrice) {
						plpc.setID(firstID);
						((CustomerEasyCarePrice)price).setProductListPerCustomer(plpc);
						try {
							pdCustomerEasyCarePrice.create((CustomerEasyCarePrice)price);
						} catch (Exception ex) {
							String[] fields = { "Productlistpercustomer_Id", "startdate" };
							Object[] values = { firstID, checkDate };
							long ID = HelperService.getIDByCode("CustomerEasyCarePrice", "CustomerEasyCarePrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerEasyCarePrice.loadInfo((CustomerEasyCarePrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, priceNew);
				} else {
					log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, msgNotUpd);
				}
				cnt++;
			}
    		// An empty result set gets an explicit log line so the section is not left blank.
    		if (cnt == 0) {
				log.addMessageLinePlusNewLine(resPrice.getString("msgNoPricesFound"));
				log.addMessageLinePlusNewLine(" ");
    		}
		} catch (SQLException ex) {
			// SQL errors go to the shared handler. Duplicate-price errors are rethrown directly
			// and are not caught here.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// The result set is closed here, but the statement is not, so the caller keeps
				// ownership of it.
				DbUtils.close(rs);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Same flow as the generic price method, but for wearer employment prices. The statement takes
	 * five check dates and then the customer id, with no language parameter.
	 */
	private void createWearerEmpPriceUpdateAtAnniversaryDate(PreparedStatement stmt, WearerEmpPrice price, WearerEmployment wearerEmp, 
			long customerID, double perc, int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException {
		ResultSet rs = null;
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
		log.addMessageLine("");
		log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_11") + " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") + 
				": " + perc + "%");
		try {
			int i = 1;
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setLong(i++, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The single wearerEmp object is reused and its id reset for each row before it is
				// attached to price.
				wearerEmp.setID(rs.getLong(1));
				double priceOld = rs.getDouble(2); 
				long wearerNumber = rs.getLong(3);
				String wearerName = rs.getString(4);
				int sequence = rs.getInt(5);
				double priceNew = ABSUtil.round(priceOld + ((priceOld * perc) / 100), decimals); 
				if (priceOld != priceNew) {
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					price.setWearerEmployment(wearerEmp);
					try {
						pdWearerEmpPrice.create(price);
					} catch (Exception ex) {
						// The duplicate key for a wearer employment price is the employment id
						// plus the start date.
						String[] fields = { "weareremployment_id", "startdate" };
						Object[] values = { price.getWearerEmployment().getID(), checkDate };
						long ID = HelperService.getIDByCode("WearerEmpPrice", "WearerEmpPrice_id", fields.length, fields, values);
						price.setID(ID);
						pdWearerEmpPrice.loadInfo(price);
						String message = resPrice.getString("msgDuplicatePriceFound") + " " +
						pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
						// Wearer number and sequence fill the product and size columns of the log
						// line, and the remaining columns are left blank.
						log.addLinePrice(wearerNumber + "", wearerName, sequence + "", "", "", "", "", priceOld, message);
						throw new ServerArchipelException(ex.getMessage());
					}
					log.addLinePrice(wearerNumber + "", wearerName, sequence + "", "", "", "", "", priceOld, priceNew);
				} else {
					log.addLinePrice(wearerNumber + "", wearerName, sequence + "", "", "", "", "", priceOld, msgNotUpd);
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

  /**
   * Raises the wearer function prices returned by the given statement by the
   * given percentage, starting at the check date, and logs every row.
   */
  private void createWearerFunctionPriceUpdateAtAnniversaryDate(
      PreparedStatement stmt,
      DefaultWearerPrice price,
      WearerFunction wearerFunction,
      long customerID,
      double perc, 
      int decimals,
      Date checkDate,
      ScheduledProcessLogFile log) throws ServerArchipelException{
    
    ResultSet rs = null;
    int param = 1;
    double oldPrice = 0;
    double newPrice = 0;
    String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
    log.addMessageLine("");
    log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_11") + " " +
                           resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": " + perc + "%");
    
    try{
      stmt.setLong(param++, customerID);
      // Parameter 1 is the customer ID and parameters 2 to 4 all take the check date, so the
      // statement must have exactly four placeholders in that order.
      for(int i = 0; i < 3; i++, param++)
        stmt.setDate(param, checkDate);

      rs = stmt.executeQuery();
      
      while(rs.next()){
        wearerFunction.setID(rs.getLong(1));
        oldPrice = rs.getDouble(2);
        wearerFunction.setCode(rs.getString(3));
        wearerFunction.setDescription(rs.getString(4));
        // The raise is applied to the old price and then rounded, e.g. 12.50 with perc 3 and 2
        // decimals gives 12.875, rounded to 12.88 or 12.87 depending on ABSUtil.round.
        newPrice = ABSUtil.round(oldPrice + (oldPrice * perc)/100, decimals);
               
        // Rounding can make a small raise vanish, e.g. 0.10 at 2% with 2 decimals stays 0.10; such
        // rows get no new price and are logged as not updated.
        if(oldPrice != newPrice){
          // The same price and wearer function objects are reused for every row, so each create
          // sees only the values set for the current row.
          price.setPrice(newPrice);
          price.setStartDate(checkDate);
          price.setWearerFunction(wearerFunction);
          
          // create the function price
          try{
            // Any failure of create is treated as an existing price for this function and start
            // date, and the existing row is loaded to report who created it.
            pdDefaultWearerPrice.create(price);
          }
          catch(Exception de){
            // the price for the function already existed
            String[] fields2 = {"wearerfunction_id", "startdate"};
            Object[] values = {price.getWearerFunction().getID(), checkDate };
            long id = HelperService.getIDByCode("defaultwearerprice", "defaultwearerprice_id", fields2.length, fields2, values);
            price.setID(id);
            pdDefaultWearerPrice.loadInfo(price);
            
            // show a message on the report
            String errMsg = resPrice.getString("msgDuplicatePriceFound") + " " + pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
            log.addLinePrice("", "", "", "", oldPrice, errMsg);
            // After logging the duplicate, the exception stops the loop, so rows after the
            // duplicate are neither priced nor logged.
            throw new ServerArchipelException(de.getMessage());
          }
          
          log.addLinePrice("", "", "", "", "", "", "", oldPrice, newPrice);
        }
        else{
          log.addLinePrice("", "", "", "", "", "", "", oldPrice, msgNotUpd);
        }
      }
    }
    catch(SQLException ex){
      // SQL errors go to the handler instead of being rethrown here; whether processing continues
      // depends on that handler.
      ExceptionHandlerServer.handle(ex);
    }
    finally{
      try{
        // The result set is closed here but the statement is not; it stays owned by the caller.
        DbUtils.close(rs);
      }
      catch(Exception ex){
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  /**
   * Raises the wearer inventory prices returned by the given statement by the
   * given percentage, starting at the check date, and logs every row.
   */
  private void createWearerInvPriceUpdateAtAnniversaryDate(
      PreparedStatement stmt,
      WearerInvPrice price,
      WearerInventory wearerInv,
      long customerID,
      double perc, 
      int decimals,
      Date checkDate,
      ScheduledProcessLogFile log) throws ServerArchipelException{
    
    ResultSet rs = null;
    int param = 1;
    double oldPrice = 0;
    double newPrice = 0;
    String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
    log.addMessageLine("");
    log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_12") + " " +
                           resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": " + perc + "%");
    
    try{
      stmt.setLong(param++, getSession().getCurrentLanguage().getID());
      // Parameter 1 is the current language ID, parameters 2 to 8 take the check date and
      // parameter 9 the customer ID; the statement's placeholders must match this order.
      for(int i = 0; i < 7; i++, param++)
        stmt.setDate(param, checkDate);
      stmt.setLong(param, customerID);

      rs = stmt.executeQuery();
      
      while(rs.next()){
        wearerInv.setID(rs.getLong(1));
        oldPrice = rs.getDouble(2);
        long wearerNumber = rs.getLong(3);
        String wearerName = rs.getString(4);
        String productCode = rs.getString(5);
        // wasNull refers to the column just read, so each check must directly follow its getString
        // to turn a NULL into an empty string for the log.
        if(rs.wasNull()) productCode = "";
        String productDesc = rs.getString(6);
        if(rs.wasNull()) productDesc = "";
        String sizeCode = rs.getString(7);
        if(rs.wasNull()) sizeCode = "";
        String finMethCode = rs.getString(8);
        if(rs.wasNull()) finMethCode = "";
        newPrice = ABSUtil.round(oldPrice + (oldPrice * perc)/100, decimals);
               
        if(oldPrice != newPrice){
          price.setPrice(newPrice);
          price.setStartDate(checkDate);
          price.setWearerInventory(wearerInv);
          
          // create the wearer inventory price
          try{
            pdWearerInvPrice.create(price);
          }
          catch(Exception de){
            // the price for the wearer inventory already existed
            String[] fields2 = {"wearerinventory_id", "startdate"};
            Object[] values = {price.getWearerInventory().getID(), checkDate };
            long id = HelperService.getIDByCode("WearerInvPrice", "WearerInvPrice_id", fields2.length, fields2, values);
            price.setID(id);
            pdWearerInvPrice.loadInfo(price);
            
            // show a message on the report
            String errMsg = resPrice.getString("msgDuplicatePriceFound") + " " + pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
            log.addLinePrice(String.valueOf(wearerNumber), wearerName, "", productCode, productDesc, sizeCode, finMethCode, oldPrice, errMsg);
            // As with function prices, the first duplicate ends processing for the remaining
            // inventory rows.
            throw new ServerArchipelException(de.getMessage());
          }
          
          // The customer column is left empty on each log line, and the wearer number and name are
          // written in place of the blank fields used for function prices.
          log.addLinePrice(String.valueOf(wearerNumber), wearerName, "", productCode, productDesc, sizeCode, finMethCode, oldPrice, newPrice);
        }
        else{
          log.addLinePrice(String.valueOf(wearerNumber), wearerName, "", productCode, productDesc, sizeCode, finMethCode, oldPrice, msgNotUpd);
        }
      }
    }
    catch(SQLException ex){
      ExceptionHandlerServer.handle(ex);
    }
    finally{
      try{
        DbUtils.close(rs);
      }
      catch(Exception ex){
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  // Builds and runs one query listing the active, auto-updating, non-usage general price lists of
  // one price type, together with their price rows, for a price update run. The caller passes
  // priceType to choose the price table and priceUpdateListType to choose the sub-type and the
  // result class. Each all* flag set to false adds a from/to code range that must be given. The
  // method returns null if the statement fails before the list is created.
  @Override
  public ArrayList getProductsForPriceUpdateGPL (int priceType, int priceUpdateListType, boolean allPriceIndexCodes
                                               , String fromPriceIndexCode, String toPriceIndexCode
                                               , boolean allPriceList, String fromPriceCode, String toPriceCode
                                               , boolean allProductGroups, boolean allProducts, boolean allSizes
                                               , boolean allFinishingMethods, boolean allWeighingCategories
                                               , boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges
                                               , String fromProductGroupCode, String toProductGroupCode
                                               , String fromProductCode, String toProductCode
                                               , String fromSizeCode, String toSizeCode
                                               , String fromFinishingMethodCode, String toFinishingMethodCode
                                               , String fromWeighingCategoryCode, String toWeighingCategoryCode
                                               , long fromChanges, long toChanges
                                               , long fromFrequency, long toFrequency
                                               , String fromRepairTypeCode, String toRepairTypeCode
                                               , String fromSpecialChargeCode, String toSpecialChargeCode
                                               , boolean applyCurrency, long currencyID
                                               , boolean allChains, String fromChainCode, String toChainCode
                                               , java.sql.Date startDate, java.sql.Date undoPriceUpdateDate
                                               , boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent
                                               , int toBudgetProtectionComponent)
          throws ServerArchipelException {
    // Stays null until the query has run, so a failure in prepare or bind returns null rather than
    // an empty list.
    ArrayList al = null;
    String sqlStatement = "";
    String priceTypeName = "err";
    String orderby2 = "";
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long languageID = getSession().getCurrentLanguage().getID();

    con = Transaction.getConnection();

    // The CHAIN join is added only when a chain range is asked for, because the only use of ch is
    // the range filter appended after the switch.
    String sqlJoinChain = (allChains ? "" : "left outer join CHAIN ch on l.chain_id = ch.chain_id ");
    
    // check for filter on usergroup
    boolean hasModulePRICELISTUSERGROUPACCESS = false;
    int ssPRICELISTMAINTBYUSERGROUP = 0;
    // A sysadmin is never filtered by user group: both values keep their defaults, so
    // filterOnUserGroup stays false.
    if (!getSession().getSysUserProfile().isSysadmin()) {
      hasModulePRICELISTUSERGROUPACCESS = AppServer.getInstance().hasModule("PRICELISTUSERGROUPACCESS");
      ssPRICELISTMAINTBYUSERGROUP = AppServer.getIntSettingValue("PRICELISTMAINTBYUSERGROUP");
    }
    // The filter needs both the module and the setting equal to 1. The join and the extra
    // condition are added together, and the user group id is bound as the last parameter.
    boolean filterOnUserGroup = hasModulePRICELISTUSERGROUPACCESS && ssPRICELISTMAINTBYUSERGROUP == 1;
    String sqlJoinPriceListUserGroup = (filterOnUserGroup ? " join PRICELISTUSERGROUP ug on l.generalpricelist_id = ug.generalpricelist_id " : "");
    String sqlFilterOnUserGroup = (filterOnUserGroup ? " and ug.usergroup_id = ? " : "");

    // Each case builds the select list in the column order the result loop reads by position.
    // Adding or moving a column here means changing the matching priceUpdateListType branch below.
    // Code ranges sit in the ON clauses of the outer joins, so a price row outside a range still
    // returns its price list, with nulls in the joined columns. An unknown priceType leaves
    // sqlStatement empty, and the statement then starts with the appended conditions.
    switch (priceType) {
    case 1:  // wash prices 
      priceTypeName = "WASH";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE ,x.FINISHINGMETHOD_ID, f.CODE, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(priceUpdateListType == 1 ? " and x.PRICETYPE = 1" : " ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(")")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" left outer join FINISHINGMETHOD f on ")
              .append(" (x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ")
              .append((allFinishingMethods ? " " : " and f.CODE >= ? and f.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ").toString();
      orderby2 = ",p.CODE, s.CODE, f.CODE";
      break;
    case 2:  // rent prices 
      priceTypeName = "RENT";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE ,x.FINISHINGMETHOD_ID, f.CODE ")
              .append(",x.CHANGESPERWEEK, x.invoicefrequencynumber, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(priceUpdateListType == 2 ? " and x.TYPEOFRENT = 1" : " ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" left outer join FINISHINGMETHOD f on ")
              .append(" (x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ")
              .append((allFinishingMethods ? " " : " and f.CODE >= ? and f.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ").toString();
      orderby2 = ",p.CODE, s.CODE, f.CODE ";
      break;
    case 3:  // replacement prices
      priceTypeName = "REPLACEMENT";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' ")
              .append(" and l.ACTIVE = 'Y'")
              .append(" and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 4:  // sales prices
      priceTypeName = "SALES";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",p.CODE, s.CODE ";
      break;
    case 5:   // weight prices
      priceTypeName = "WEIGHT";
      // Update list type 5 selects the soil weight prices and every other type selects the
      // non-soil ones. The result loop sets soil from the same test.
      String soil = priceUpdateListType == 5 ? "'Y'" : "'N'";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.WEIGHINGCATEGORY_ID, w.CODE  from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID and x.SOIL=").append(soil)
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join WEIGHINGCATEGORY w on ")
              .append("(x.WEIGHINGCATEGORY_ID = w.WEIGHINGCATEGORY_ID ")
              .append("and w.ACTIVE='Y'")
              .append((allWeighingCategories ? " " : " and w.CODE>=? and w.CODE<=? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",w.CODE ";
      break;
    case 6:  // repair prices
      priceTypeName = "REPAIR";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.REPAIRTYPE_ID, t.CODE  from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join REPAIRTYPE t on ")
              .append("(x.REPAIRTYPE_ID = t.REPAIRTYPE_ID and t.ACTIVE='Y' ")
              .append((allRepairTypes ? "" : " and t.CODE>=? and t.CODE<=? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",t.CODE ";
      break;
    case 7:   // emblem prices
      priceTypeName = "EMBLEM";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.PRODUCT_ID, p.CODE ,x.SIZEDEFINITION_ID, s.CODE, ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",p.CODE, s.CODE ";
      break;
    // With budget protection enabled, the BGPROTECTION table is read and the break stays inside
    // the if. Without it, control falls through to the INSURANCE query below.
    case 9: {   // budget protection prices / insurance prices
      if (hasBudgetProtection()) {
        priceTypeName = "BGPROTECTION";
        sqlStatement = new StringBuilder("select distinct        l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE        ")
                .append(", x.PRODUCT_ID, p.CODE        ")
                .append(", x.SIZEDEFINITION_ID, s.CODE        ")
                .append(", x.PRICECOMPONENT        , ")
                .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
                .append(" from GENERALPRICELIST l ")
                .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
                .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
                .append(((hasBudgetProtection() && (!allBudgetProtectionComponents)) ? " and x.pricecomponent >= ? and x.pricecomponent <= ? " : " "))
                .append(getUndoPriceDateSQL(undoPriceUpdateDate))
                .append(") ")
                .append(sqlJoinChain)
                .append(sqlJoinPriceListUserGroup)
                .append(" left outer join PRODUCT p on ")
                .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
                .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
                .append(") ")
                .append(" left outer join PRODUCTGROUP g on ")
                .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
                .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
                .append(") ")
                .append(" left outer join SIZEDEFINITION s on ")
                .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
                .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
                .append(") ")
                .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
                .append(" and l.PRICETYPE = ? ")
                .toString();
        orderby2 = ",p.CODE, s.CODE ";
        break;
      } // without budget protection, continue with INSURANCE price selection:
      // Reached only when hasBudgetProtection() is false. This select also returns the finishing
      // method, which the insurance branch of the result loop reads.
      priceTypeName = "INSURANCE";
      sqlStatement = new StringBuilder("select distinct        l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE        ")
              .append(", x.PRODUCT_ID, p.CODE        ")
              .append(", x.SIZEDEFINITION_ID, s.CODE        ")
              .append(", x.FINISHINGMETHOD_ID, f.CODE        , ")
              .append(PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)))
              .append(" from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on ")
              .append(" (x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append(") ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join PRODUCT p on ")
              .append(" (x.PRODUCT_ID = p.PRODUCT_ID ")
              .append((allProducts ? " " : " and p.CODE >=? and p.CODE <=? "))
              .append(") ")
              .append(" left outer join PRODUCTGROUP g on ")
              .append(" (p.PRODUCTGROUP_ID = g.PRODUCTGROUP_ID ")
              .append((allProductGroups ? " " : " and g.CODE >= ? and g.CODE <= ? "))
              .append(") ")
              .append(" left outer join SIZEDEFINITION s on ")
              .append(" (x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ")
              .append((allSizes ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" left outer join FINISHINGMETHOD f on ")
              .append(" (x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ")
              .append((allFinishingMethods ? " " : " and f.CODE >= ? and f.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE = ? ")
              .toString();
      orderby2 = ",p.CODE, s.CODE, f.CODE ";
      break;
    }
    case 10:   // special charge prices
      priceTypeName = "SPECIALCHARGE";

      sqlStatement = new StringBuilder("select distinct l.GENERALPRICELIST_ID, l.CODE, l.DESCRIPTION, l.PRICEINDEXCODE, l.CURRENCY_ID, l.PRICEUPDATELOCKDATE ")
              .append(",x.Specialcharge_Id, s.CODE  from GENERALPRICELIST l ")
              .append(" left outer join GENERAL").append(priceTypeName).append("PRICE x on x.GENERALPRICELIST_ID = l.GENERALPRICELIST_ID ")
              .append(sqlJoinChain)
              .append(sqlJoinPriceListUserGroup)
              .append(" left outer join SPECIALCHARGE s on ")
              .append(" (x.Specialcharge_Id = s.Specialcharge_Id and s.fixedamount = 'Y' ")
              .append(getUndoPriceDateSQL(undoPriceUpdateDate))
              .append((allSpecialCharges ? " " : " and s.CODE >= ? and s.CODE <= ? "))
              .append(") ")
              .append(" where l.AUTOPRICEUPDATE = 'Y' and l.ACTIVE = 'Y' and L.USAGE = 0 ")
              .append(" and l.PRICETYPE=? ")
              .toString();
      orderby2 = ",s.CODE ";
      break;
    default:
      break;
    } // end switch

    // Everything from here on is appended after "l.PRICETYPE=?", so these placeholders come after
    // the priceType bind.
    if (!allChains) {
      sqlStatement += " and ch.CODE>=? and ch.CODE<=? ";
    }

    // When no range bounds are given, only price lists without an index code match, and no
    // parameters are bound. If only one bound is null, the range clause is still added, and the
    // bind block below then skips it.
    if (!allPriceIndexCodes) {
      sqlStatement += (fromPriceIndexCode == null && toPriceIndexCode == null ? " and l.PRICEINDEXCODE is NULL " : " and l.priceindexcode>=? and l.priceindexcode<=? and l.PRICEINDEXCODE is NOT NULL ");
    }

    // A currencyID of 0 or less means no currency filter, even when applyCurrency is true. The
    // same test guards the bind.
    if (applyCurrency && currencyID > 0) {
      sqlStatement += " and l.CURRENCY_ID=? ";
    }

    if (!allPriceList) {
      sqlStatement += "and l.CODE>=? and l.CODE<=? ";
    }

    // These helpers may append more conditions. The bind block assumes that the changes range is
    // used only for update list type 3 with allChanges false, and the frequency range only for
    // type 4, and that they come in that order.
    sqlStatement = setWashPriceTypeSql(priceUpdateListType, sqlStatement);

    sqlStatement = getRentPriceTypeSql(priceType, priceUpdateListType, allChanges, sqlStatement);

    // The user group condition must be the last placeholder, to match the last bind.
    sqlStatement += sqlFilterOnUserGroup;

    // Sorting by list code first keeps the rows of one price list together, and orderby2 orders
    // the detail rows within it.
    String orderby = " order by l.CODE"
            + orderby2;

    sqlStatement += orderby;

    try {
      stmt = con.prepareStatement(sqlStatement);

      // Parameters are bound in the order their placeholders appear in the statement: price
      // component, undo date, the join ranges in the order of the joins, priceType, then the WHERE
      // additions. If you reorder any SQL fragment, reorder the binds to match.
      int next = 1;

      // This test must match the condition that added the component range in case 9. Otherwise
      // every later parameter shifts by two.
      if (priceType == 9 && hasBudgetProtection() && (!allBudgetProtectionComponents)) {
        stmt.setInt(next++, fromBudgetProtectionComponent);
        stmt.setInt(next++, toBudgetProtectionComponent);
      }

      // This assumes getUndoPriceDateSQL adds exactly one placeholder when a date is given and
      // none when it is null.
      if (undoPriceUpdateDate != null) {
        stmt.setDate(next++, undoPriceUpdateDate);
      }

      if (!allRepairTypes) {
        stmt.setString(next++, fromRepairTypeCode);
        stmt.setString(next++, toRepairTypeCode);
      }

      if (!allWeighingCategories) {
        stmt.setString(next++, fromWeighingCategoryCode);
        stmt.setString(next++, toWeighingCategoryCode);
      }

      if (!allProducts) {
        stmt.setString(next++, fromProductCode);
        stmt.setString(next++, toProductCode);
      }

      if (!allProductGroups) {
        stmt.setString(next++, fromProductGroupCode);
        stmt.setString(next++, toProductGroupCode);
      }

      if (!allSizes) {
        stmt.setString(next++, fromSizeCode);
        stmt.setString(next++, toSizeCode);
      }

      if (!allFinishingMethods) {
        stmt.setString(next++, fromFinishingMethodCode);
        stmt.setString(next++, toFinishingMethodCode);
      }

      if (!allSpecialCharges) {
        stmt.setString(next++, fromSpecialChargeCode);
        stmt.setString(next++, toSpecialChargeCode);
      }

      // priceType is bound with setLong although it is an int, and it fills the "l.PRICETYPE=?"
      // placeholder that ends every case's WHERE.
      stmt.setLong(next++, priceType);

      if (!allChains) {
        stmt.setString(next++, fromChainCode);
        stmt.setString(next++, toChainCode);
      }

      // This uses the same null test as the clause added above. A null-null range bound nothing
      // because the clause then uses "is NULL".
      if (!allPriceIndexCodes && fromPriceIndexCode != null && toPriceIndexCode != null) {
        stmt.setString(next++, fromPriceIndexCode);
        stmt.setString(next++, toPriceIndexCode);
      }

      if (applyCurrency && currencyID > 0) {
        stmt.setLong(next++, currencyID);
      }

      if (!allPriceList) {
        stmt.setString(next++, fromPriceCode);
        stmt.setString(next++, toPriceCode);
      }
      if ((priceUpdateListType == 3) && !allChanges) {
        stmt.setLong(next++, fromChanges);
        stmt.setLong(next++, toChanges);
      }
      if (priceUpdateListType == 4) {
        stmt.setLong(next++, fromFrequency);
        stmt.setLong(next++, toFrequency);
      }
      // The session user group id fills the last placeholder, added by sqlFilterOnUserGroup.
      if (filterOnUserGroup) {
        stmt.setLong(next++, getSession().getSysUserProfile().getUserGroup().getID());
      }


      rs = stmt.executeQuery();

      // The fetch size serves only as an initial capacity hint, and the list grows as needed.
      al = new ArrayList(rs.getFetchSize());

      // Each row produces one result object. A price list with no matching price row still yields
      // one object, holding only its price list.
      while (rs.next()) {
        // Columns are read by position. The first six are always the price list columns, in the
        // order of every select.
        next = 1;
        
        GeneralPriceList generalPriceList = new GeneralPriceList(rs.getLong(next++));
        generalPriceList.setCode(rs.getString(next++));
        generalPriceList.setDescription(rs.getString(next++));
        generalPriceList.setPriceIndexCode(rs.getString(next++));
        generalPriceList.setCurrency(new Currency(rs.getLong(next++)));
        generalPriceList.setPriceUpdateLockDate(rs.getDate(next++));

        // This dispatches on the update list type, not on priceType, so the two must agree with
        // the select columns. For example, priceType 1 selects the wash columns read by cases 1,
        // 13, 15 and 24. An unmatched type adds nothing for the row.
        switch (priceUpdateListType) {
        case 1:
        case 13:
        case 15:
        case 24: { // wash prices
          GeneralWashPrice gp = new GeneralWashPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          // A SQL NULL id means no price row matched the outer join. getLong then returns 0, so
          // the object keeps a Product with id 0 and the remaining columns are not read.
          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            gp.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
            gp.getFinishingMethod().setCode(rs.getString(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));

            // This maps update list types to wash price types: 1→1, 13→2, 15→4, 24→5.
            if (priceUpdateListType == 1) {
              gp.setPriceType(1);
            } else if (priceUpdateListType == 13) {
              gp.setPriceType(2);
            } else if (priceUpdateListType == 15) {
              gp.setPriceType(4);
            } else if (priceUpdateListType == 24) {
              gp.setPriceType(5);
            }

          }
          al.add(gp);
          break;
        }
        case 2:
        case 3:
        case 4:
        case 14:
        case 16:
        case 17:
        case 21:
        case 22:
        case 23: 
        { // rent prices
          GeneralRentPrice gp = new GeneralRentPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            gp.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
            gp.getFinishingMethod().setCode(rs.getString(next++));

            // This maps update list types to rent types: 2→1, 3→2, 4→4, 17→5, 14→6, 16→7, 21→8,
            // 22→9, 23→10. Any other type leaves 0.
            int rentType = 0;
            if (priceUpdateListType == 2) {
              rentType = 1;
            } else if (priceUpdateListType == 3) {
              rentType = 2;
            } else if (priceUpdateListType == 4) {
              rentType = 4;
            } else if (priceUpdateListType == 17) {
              rentType = 5;
            } else if (priceUpdateListType == 14) {
              rentType = 6;
            } else if (priceUpdateListType == 16) {
              rentType = 7;
            } else if (priceUpdateListType == 21) {
              rentType = 8;
            } else if (priceUpdateListType == 22) {
              rentType = 9;
            } else if (priceUpdateListType == 23) {
              rentType = 10;
            }
            gp.setTypeOfRent(rentType);

            // These two columns exist only in the rent select, between the finishing method code
            // and the description.
            gp.setChangesPerWeek(rs.getInt(next++));
            gp.setInvoiceFrequencyNumber(rs.getInt(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));
          }
          al.add(gp);
          break;
        }
        case 5:
        case 6: {// weight prices
          GeneralWeightPrice wp = new GeneralWeightPrice();
          wp.setGeneralPriceList(generalPriceList);
          wp.setWeighingCategory(new WeighingCategory(rs.getLong(next++)));

          if (!rs.wasNull()) {
            wp.getWeighingCategory().setCode(rs.getString(next++));
            // This is the same rule the query used for x.SOIL: type 5 is soil and 6 is not.
            wp.setSoil(priceUpdateListType == 5 ? true : false);
          }
          al.add(wp);
          break;
        }
        case 7: { // sales prices
          GeneralSalesPrice gp = new GeneralSalesPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));
          }
          al.add(gp);
          break;
        }
        case 8: { // replacement prices
          GeneralReplacementPrice gp = new GeneralReplacementPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));
          }
          al.add(gp);
          break;
        }
        case 9: { // repair prices
          GeneralRepairPrice gp = new GeneralRepairPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setRepairType(new RepairType(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getRepairType().setCode(rs.getString(next++));
          }
          al.add(gp);
          break;
        }
        case 10: { // emblem prices
          GeneralEmblemPrice gp = new GeneralEmblemPrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            String desc = rs.getString(next++);
            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    desc));
          }
          al.add(gp);
          break;
        }
        case 18:  // insurance prices
        case 19:
        case 26:
        case 27: {
          GeneralInsurancePrice gp = new GeneralInsurancePrice();
          gp.setGeneralPriceList(generalPriceList);
          gp.setProduct(new Product(rs.getLong(next++)));

          if (!rs.wasNull()) {
            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            gp.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
            gp.getFinishingMethod().setCode(rs.getString(next++));

            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    rs.getString(next++)));

          }
          al.add(gp);
          break;
        }
        case 20: {  // special charge prices
          GeneralSpecialChargePrice wp = new GeneralSpecialChargePrice();
          wp.setGeneralPriceList(generalPriceList);
          wp.setSpecialCharge(new SpecialCharge(rs.getLong(next++)));

          if (!rs.wasNull()) {
            wp.getSpecialCharge().setCode(rs.getString(next++));
          }
          al.add(wp);
          break;
        }
        // wasNull refers to the last column read, here the price list's PRICEUPDATELOCKDATE. So
        // when that date is null, the object is added without its price list or any detail.
        case 28: {
          GeneralBgProtectionPrice gp = new GeneralBgProtectionPrice();
          if (!rs.wasNull()) {
            gp.setGeneralPriceList(generalPriceList);
            gp.setProduct(new Product(rs.getLong(next++)));

            gp.getProduct().setCode(rs.getString(next++));

            gp.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
            gp.getSizeDefinition().setCode(rs.getString(next++));

            // The price component sits between the size code and the description in the budget
            // protection select.
            gp.setPriceComponent(rs.getInt(next++));

            gp.getProduct().addDescription(
                    new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(),
                    rs.getString(next++)));

          }
          al.add(gp);
          break;
        }
        default:
          break;
        }
      }
    } catch (Exception ex) {
      // Any exception, including a column read error, ends the loop. What has been read so far is
      // still returned, or null if the failure came before the query ran.
      ExceptionHandlerServer.handle(ex);
    } finally {
      // Only the result set and statement are closed here. The connection comes from Transaction
      // and is not closed by this method.
      DbUtils.close(rs, stmt);

    }
    return al;
  }

	/**
	 * Get the start date condition used when undoing a price update.
	 * @param undoPriceUpdateDate
	 * 
	 * @return the condition, or an empty string if no date is given
	 */
	private String getUndoPriceDateSQL( Date undoPriceUpdateDate )
	{
		// When no date is given the condition is empty, so the caller must not bind a start date
		// either.
		return undoPriceUpdateDate != null ? " and x.STARTDATE=? " : "";
	}
 	
	/**
	 * Get the price type for the rent price. Expects the string thus far
	 * @param priceType
	 * @param priceUpdateListType
	 * @param allChanges if true then the value of changes per week is ignored
	 * @param sqlStatement
	 * 
	 * @return
	 */
	private String getRentPriceTypeSql( int priceType, int priceUpdateListType, boolean allChanges, String sqlStatement )
	{
		// Only rent prices (type 2) get a rent type filter, and list types 2 and 28 add none.
		if ( priceType == 2 )
		{
			if ( priceUpdateListType != 28
				&& priceUpdateListType != 2 )
			{
				sqlStatement = sqlStatement + " and x.TYPEOFRENT = ";
				switch ( priceUpdateListType )
				{
				case 3:
					// When allChanges is true, list type 3 adds no CHANGESPERWEEK range, so the
					// caller binds two fewer values. List type 4 always adds the two range
					// placeholders.
					sqlStatement = sqlStatement + 2 + (allChanges ? "" : " and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ");
					break;
				case 4:
					sqlStatement = sqlStatement + 4 +" and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";
					break;
				case 14:
					sqlStatement = sqlStatement + 6;
					break;
				case 16:
					sqlStatement = sqlStatement + 7;
					break;
				case 17:
					sqlStatement = sqlStatement + 5;
					break;
				case 21:
					sqlStatement = sqlStatement + 8;
					break;
				case 22:
					sqlStatement = sqlStatement + 9;
					break;
				case 23:
					sqlStatement = sqlStatement + 10;
					break;
				default:
				}
			}
		}


		// The trailing space keeps the next appended fragment from running into this one.
		sqlStatement = sqlStatement + " ";
		return sqlStatement;
	}
	
	/**
	 * Set the wash price type sql
	 * @param priceUpdateListType
	 * @param sqlStatement
	 * 
	 * @return
	 */
	private String setWashPriceTypeSql( int priceUpdateListType, String sqlStatement )
	{
		switch ( priceUpdateListType )
		{
		case 13:
			// The fragment starts with "and" and no leading space, so the incoming string must
			// already end in a space.
			sqlStatement = sqlStatement + "and x.PRICETYPE = " + 2;
			break;
		case 15:
			sqlStatement = sqlStatement + "and x.PRICETYPE = " + 4;
			break;
		case 24:
			sqlStatement = sqlStatement + "and x.PRICETYPE = " + 5;
			break;
		default:
		}

		sqlStatement = sqlStatement + " ";
		return sqlStatement;
	}
	
		
	@Override
	public int getLastPriceForUpdateGPL( long gplID, long productID,
			long sizeID, long finishingMethodID, boolean bPriorTo,
			GenericPrice genericPrice, int priceType, int priceUpdateListType, boolean applyCurrency, long currencyID,
			Date startDate
			)
		throws ServerArchipelException
	{
		// Passes -1 as the price component, which is bound only for budget protection prices.
		return getLastPriceForUpdateGPL( gplID, productID, sizeID, finishingMethodID,
				bPriorTo, genericPrice, priceType, priceUpdateListType, applyCurrency,
				currencyID, startDate, -1 );
	}
	
	/** 
	 * Get Last Price for a Products at a given date
	 * 
	 * @param gplID
	 * @param productID
	 * @param sizeID
	 * @param finishingMethodID
	 * @param bPriorTo
	 * @param genericPrice
	 * @param priceType
	 * @param priceUpdateListType
	 * @param applyCurrency
	 * @param currencyID
	 * @param startDate Only used if bPriorTo is true.
	 * @param priceComponent only used for budget protection prices
	 * 
	 * @return 2 if a price was found, 1 otherwise
	 * @throws ServerArchipelException
	 */
	@Override
	public int getLastPriceForUpdateGPL( long gplID, long productID,
			long sizeID, long finishingMethodID, boolean bPriorTo,
			GenericPrice genericPrice, int priceType, int priceUpdateListType, boolean applyCurrency, long currencyID,
			Date startDate, int priceComponent )
		throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rsPrice = null;

		String sqlStatement = "", sqlStatement2 = "", priorTo = null, priceTypeName = "err";

		int idx = 1;

		switch ( priceType )
		{
		case 1:
			priceTypeName = "WASH";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL"; 
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement	+ ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement + ", FINISHINGMETHOD f ";
			sqlStatement = sqlStatement	+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement	+ "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement	+ "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement	+ "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement	+ "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement	+ "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";
			sqlStatement = sqlStatement	+ "and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ";
			// These PRICETYPE filters are repeated in the subquery below, so the newest start date
			// is looked up among rows of the same wash price type.
			if ( priceUpdateListType == 1 )
			{
				sqlStatement = sqlStatement + "and x.PRICETYPE = 1 ";
			}
			if ( priceUpdateListType == 13 )
			{
				sqlStatement = sqlStatement + "and x.PRICETYPE = 2 ";
			}
			if ( priceUpdateListType == 15 )
			{
				sqlStatement = sqlStatement + "and x.PRICETYPE = 4 ";
			}

			sqlStatement2 = sqlStatement2
					+ "and x.STARTDATE = (select max(STARTDATE) from GENERAL"; 
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";
			sqlStatement2 = sqlStatement2 + "and FINISHINGMETHOD_ID=? ";
			if ( priceUpdateListType == 1 )
			{
				sqlStatement2 = sqlStatement2 + "and PRICETYPE = 1 ";
			}
			if ( priceUpdateListType == 13 )
			{
				sqlStatement2 = sqlStatement2 + "and PRICETYPE = 2 ";
			}
			if ( priceUpdateListType == 15 )
			{
				sqlStatement2 = sqlStatement2 + "and PRICETYPE = 4 ";
			}


			break;
		case 2:
			priceTypeName = "RENT";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement	+ ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement + ", FINISHINGMETHOD f ";
			sqlStatement = sqlStatement	+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement	+ "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement	+ "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement	+ "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement	+ "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement	+ "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";
			sqlStatement = sqlStatement	+ "and x.FINISHINGMETHOD_ID=? and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID ";
			sqlStatement = sqlStatement	+ "and x.TYPEOFRENT=? ";
			
			// CHANGESPERWEEK is filtered only for list types 3 and 4, both here and in the
			// subquery. The binds further down follow the same rule.
			if (priceUpdateListType == 4 || 
					priceUpdateListType == 3)
				sqlStatement = sqlStatement + "and x.CHANGESPERWEEK=? ";

			sqlStatement2 = sqlStatement2
					+ "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";
			sqlStatement2 = sqlStatement2 + "and FINISHINGMETHOD_ID=? ";
			sqlStatement2 = sqlStatement2 + "and TYPEOFRENT=? ";
			if (priceUpdateListType == 4 || 
					priceUpdateListType == 3)
				sqlStatement2 = sqlStatement2 + "and CHANGESPERWEEK=? ";

			break;
		case 3:
			priceTypeName = "REPLACEMENT";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement + ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement
					+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement + "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";

			sqlStatement2 = sqlStatement2
					+ "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";

			break;
		case 4:
			priceTypeName = "SALES";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement + ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement
					+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement + "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";

			sqlStatement2 = sqlStatement2
					+ "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";

			break;
		case 6:
			priceTypeName = "REPAIR";
			// Only repair prices select PRICEPERMINUTE, which is read back as the fourth column
			// further down.
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID, x.PRICEPERMINUTE from GENERAL";
			sqlStatement = sqlStatement	+ priceTypeName	+ "PRICE x ";
			sqlStatement = sqlStatement	+ ", GENERALPRICELIST l ";
			sqlStatement = sqlStatement + ", REPAIRTYPE t ";
			sqlStatement = sqlStatement	+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement	+ "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement	+ "and x.REPAIRTYPE_ID=? ";
			sqlStatement = sqlStatement	+ "and t.REPAIRTYPE_ID=x.REPAIRTYPE_ID ";

			sqlStatement2 = sqlStatement2 + "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and REPAIRTYPE_ID=? ";

			break;
		case 7:
			priceTypeName = "EMBLEM";
			sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
			sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
			sqlStatement = sqlStatement + ", GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
			sqlStatement = sqlStatement
					+ "where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
			sqlStatement = sqlStatement + "and x.GENERALPRICELIST_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=? ";
			sqlStatement = sqlStatement + "and x.PRODUCT_ID=p.PRODUCT_ID ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=? ";
			sqlStatement = sqlStatement + "and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID ";

			sqlStatement2 = sqlStatement2 + "and x.STARTDATE = (select max(STARTDATE) from GENERAL";
			sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
			sqlStatement2 = sqlStatement2
					+ "where GENERALPRICELIST_ID=? ";
			sqlStatement2 = sqlStatement2 + "and PRODUCT_ID=? ";
			sqlStatement2 = sqlStatement2 + "and SIZEDEFINITION_ID=? ";

			break;
		case 9:
			// hasBudgetProtection() selects between two tables with different filter columns. It
			// is called again while binding, and both calls must agree for the placeholder count
			// to match.
			if ( hasBudgetProtection() )
			{
				priceTypeName = "BGPROTECTION";
				sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
				sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
				sqlStatement = sqlStatement + 			"     , GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s ";
				sqlStatement = sqlStatement	+ 		"where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
				sqlStatement = sqlStatement + 			"      and x.GENERALPRICELIST_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.PRODUCT_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.PRODUCT_ID = p.PRODUCT_ID ";
				sqlStatement = sqlStatement + 			"      and x.SIZEDEFINITION_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID ";
				sqlStatement = sqlStatement + 			"      and x.PRICECOMPONENT = ? ";
				
				sqlStatement2 = sqlStatement2 + 	"and x.STARTDATE = (select max(STARTDATE) from GENERAL";
				sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
				sqlStatement2 = sqlStatement2 + 			"                   where GENERALPRICELIST_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and PRODUCT_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and SIZEDEFINITION_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"\t\t\t\t\t\t\t\t\t\tand PRICECOMPONENT = ? ";
			}
			else
			{
				priceTypeName = "INSURANCE";
				sqlStatement = "select x.price, x.STARTDATE, l.CURRENCY_ID from GENERAL";
				sqlStatement = sqlStatement + priceTypeName + "PRICE x ";
				sqlStatement = sqlStatement + 			"     , GENERALPRICELIST l, PRODUCT p, SIZEDEFINITION s, FINISHINGMETHOD f ";
				sqlStatement = sqlStatement	+ 		"where x.GENERALPRICELIST_ID=l.GENERALPRICELIST_ID ";
				sqlStatement = sqlStatement + 			"      and x.GENERALPRICELIST_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.PRODUCT_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.PRODUCT_ID = p.PRODUCT_ID ";
				sqlStatement = sqlStatement + 			"      and x.SIZEDEFINITION_ID = ? ";
				sqlStatement = sqlStatement + 			"      and x.SIZEDEFINITION_ID = s.SIZEDEFINITION_ID ";
				sqlStatement = sqlStatement + 			"      and x.FINISHINGMETHOD_ID = ? and x.FINISHINGMETHOD_ID = f.FINISHINGMETHOD_ID ";
				
				sqlStatement2 = sqlStatement2 + 	"and x.STARTDATE = (select max(STARTDATE) from GENERAL";
				sqlStatement2 = sqlStatement2 + priceTypeName + "PRICE ";
				sqlStatement2 = sqlStatement2 + 			"                   where GENERALPRICELIST_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and PRODUCT_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and SIZEDEFINITION_ID = ? ";
				sqlStatement2 = sqlStatement2 + 			"                   and FINISHINGMETHOD_ID = ? ";
			}
			break;
		default:
		}

		// build search criteria
		if ( applyCurrency && currencyID > 0 ) 
		{
			sqlStatement += " and l.CURRENCY_ID=? ";
		}

		// The subquery text is appended after the currency filter, so that filter stays on the
		// outer query and does not narrow the max(STARTDATE) search.
		sqlStatement += sqlStatement2;

		priorTo = " and STARTDATE <= ?";

		try
		{
			if (bPriorTo) {
				// The closing parenthesis ends the "(select max(STARTDATE) ..." subquery that
				// sqlStatement2 opened. With bPriorTo, "STARTDATE <= ?" goes inside that subquery,
				// so the newest start date is taken only from rows on or before startDate. It has
				// no "x." prefix because it applies to the subquery's own table.
				sqlStatement = sqlStatement + priorTo + ")";
			} else {
				sqlStatement = sqlStatement + ")";
			}

			con = Transaction.getConnection();
			stmt = con.prepareStatement( sqlStatement );
			// Values must be bound in exactly the order the placeholders appear. First come the
			// outer query's filters, then the optional currency, then the subquery's filters, and
			// last the optional start date. Any clause added above needs a matching bind here, in
			// the same position.
			idx = 1;

			stmt.setLong( idx++, gplID );
			if ( priceType == 1
				|| priceType == 2
				|| priceType == 4 
				|| priceType == 3 
				|| priceType == 7
				|| priceType == 9 )
			{
				stmt.setLong( idx++, productID );
				stmt.setLong( idx++, sizeID );
			}
			if ( priceType == 1
				|| priceType == 2 )
				stmt.setLong( idx++, finishingMethodID );
			// For budget protection the fourth filter is the price component, bound as an int.
			// Otherwise it is the finishing method of the insurance price.
			if (priceType == 9) {
				if ( hasBudgetProtection() )
					stmt.setInt( idx++, priceComponent );
				else
					stmt.setLong( idx++, finishingMethodID );
			}
			// The type of rent and the changes per week are bound only when genericPrice is a
			// GeneralRentPrice, because their values come from that object.
			if ( priceType == 2
					&& genericPrice instanceof GeneralRentPrice ) 
			{
				GeneralRentPrice grp = (GeneralRentPrice) genericPrice;
				stmt.setLong( idx++, grp.getTypeOfRent() );
				if (priceUpdateListType == 4 || 
						priceUpdateListType == 3)
					stmt.setLong( idx++, grp.getChangesPerWeek() );
			}
			
			// for repair prices the product id holds the repair type id
			if (priceType == 6) {
				stmt.setLong( idx++, productID );
			}
			
			// The currency placeholder was appended before sqlStatement2, so it is bound after the
			// outer filters and before the subquery's gplID.
			if ( applyCurrency && currencyID > 0 ) stmt.setLong( idx++, currencyID );

			stmt.setLong( idx++, gplID );
			if ( priceType == 1
					|| priceType == 2
					|| priceType == 4 
					|| priceType == 3 
					|| priceType == 7
					|| priceType == 9 ) 
			{
				stmt.setLong( idx++, productID );
				stmt.setLong( idx++, sizeID );
			}
			if ( priceType == 1
					|| priceType == 2)
				stmt.setLong( idx++, finishingMethodID );
			if (priceType == 9) {
				if ( hasBudgetProtection() )
					stmt.setInt( idx++, priceComponent );
				else
					stmt.setLong( idx++, finishingMethodID );
			}
			if ( priceType == 2 
					&& genericPrice instanceof GeneralRentPrice ) 
			{
				GeneralRentPrice grp = (GeneralRentPrice) genericPrice;
				stmt.setLong( idx++, grp.getTypeOfRent() );
				if (priceUpdateListType == 4 || 
						priceUpdateListType == 3)
					stmt.setLong( idx++, grp.getChangesPerWeek() );
			}
			if (priceType == 6) {
				stmt.setLong( idx++, productID );
			}
			if (bPriorTo) stmt.setDate( idx++, startDate );
			rsPrice = stmt.executeQuery();
			// A missing row returns 1 and leaves genericPrice unchanged.
			if (!rsPrice.next())
				return 1;
			// Result columns are read by position: price, start date, currency id, and for repair
			// prices the price per minute as the fourth column.
			idx = 1;

			// grab the values
			genericPrice.setPrice( rsPrice.getDouble( idx++ ) );
			genericPrice.setStartDate( rsPrice.getDate( idx++ ) );
			genericPrice.getGeneralPriceList().setCurrency( new Currency( rsPrice.getLong( idx++ ) ) );
			
			if ( priceType == 6 
					&& genericPrice instanceof GeneralRepairPrice ) 
			{
				GeneralRepairPrice grp = (GeneralRepairPrice) genericPrice;			
				grp.setPricePerMinute( rsPrice.getDouble( idx++ ) );
			}

		} catch (Exception e)
		{
			// Any failure while building, binding or reading is passed to the handler and reported
			// as 1, the same as "no price found".
			ExceptionHandlerServer.handle( e );
			return 1;
		}
		finally
		{
			// The result set and statement are closed here. The connection comes from Transaction
			// and is not closed in this method.
			try
			{
				if ( rsPrice != null )
					rsPrice.close();
				rsPrice = null;
	
				DbUtils.close( stmt );
			} 
			catch( Exception e )
			{
				ExceptionHandlerServer.handle( e );
			}
		}

		return 2;
	}

	/**
	 * Selects customers for price update.
	 */
	@Override
	public ArrayList getCustomersForPriceUpdate(long businessUnitID, boolean allMarketSegments,
			String fromMarketSegmentCode, String toMarketSegmentCode,
			boolean allChains, String fromChainCode, String toChainCode,
			boolean allCustomers, long minCustomerNumber, long maxCustomerNumber,
			boolean applyCurrency, long currencyID, Date startDate, boolean updateMoreCustomerPriceListType,
			boolean allPriceIndexCodes, String priceIndexCode, int priceType) throws ServerArchipelException {
		ArrayList al = null;
		Connection con=null ;
		PreparedStatement stmt=null;
		ResultSet rs =null;
		String sqlStatement = null;
 
		con = Transaction.getConnection();
		// The selected columns and FROM list depend on updateMoreCustomerPriceListType: with it
		// set, rows come from PRICELISTPERCUSTOMER and carry five extra columns; without it,
		// MARKETSEGMENT is joined and the date window applies instead.
		sqlStatement = new StringBuilder("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, c.CURRENCY_ID " +
				(updateMoreCustomerPriceListType ? ", plc.PRICEUPDATELOCKDATE, plc.PRICELISTPERCUSTOMER_ID, " +
						"plc.PRICETYPE, plc.PRICEINDEXCODE, plc.GENERALPRICELIST_ID " : "") +
				" from CUSTOMER c left outer join CHAIN ch on c.chain_id = ch.chain_id, ")
				.append(" V_CUSTOMERSPERBUSINESSUNITDI cb, ")
				.append(updateMoreCustomerPriceListType ? "PRICELISTPERCUSTOMER plc " : "MARKETSEGMENT m ")
				.append("where c.CUSTOMER_ID=cb.CUSTOMER_ID and c.ACTIVE='Y' ")
				.append(!updateMoreCustomerPriceListType ? " and c.DATEACTIVE <= ? and c.DATEINACTIVE >= ? " : "")
				.append("and cb.BUSINESSUNIT_ID = ? ")
				.append(updateMoreCustomerPriceListType ?
						new StringBuilder(" and plc.CUSTOMER_ID=c.CUSTOMER_ID and plc.PRICETYPE=? ")
								.append((priceIndexCode != null ? " and plc.PRICEINDEXCODE=? " :
								(!allPriceIndexCodes ? " and plc.PRICEINDEXCODE is null " : ""))).toString() :
						" and c.MARKETSEGMENT_ID=m.MARKETSEGMENT_ID ").toString();
		// Market segment bounds are ignored in price list mode because MARKETSEGMENT is not joined
		// there.
		if(!allMarketSegments && !updateMoreCustomerPriceListType)
			sqlStatement = sqlStatement + "and m.CODE>=? and m.CODE<=? ";
		if(applyCurrency) {
			// A currencyID of zero or less adds no currency filter even when applyCurrency is set.
			if (currencyID > 0)
				sqlStatement = sqlStatement + "and c.CURRENCY_ID = ? ";
		}
		if(!allCustomers)
			sqlStatement = sqlStatement + "and c.CUSTOMERNUMBER>=? and c.CUSTOMERNUMBER<=? ";
		// Chain bounds never match customers without a chain, since the outer join leaves ch.CODE
		// null.
		if(!allChains)
			sqlStatement = sqlStatement + " and ch.CODE>=? and ch.CODE<=? ";
		String orderby = " order by c.CUSTOMERNUMBER, c.NAME ";
		sqlStatement = sqlStatement + orderby;
		try{
			stmt = con.prepareStatement(sqlStatement);
			// parameters are bound in the order their placeholders were appended above
			int next = 1;
			// startDate is bound twice, so customers are kept only if it falls inside their active
			// period, inclusive at both ends.
			if (!updateMoreCustomerPriceListType) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}
			stmt.setLong(next++, businessUnitID);
			if (updateMoreCustomerPriceListType) {
				stmt.setInt(next++, priceType);
				if (priceIndexCode != null)
					stmt.setString(next++, priceIndexCode);
			}
			if (!allMarketSegments && !updateMoreCustomerPriceListType) {
				stmt.setString(next++, fromMarketSegmentCode);
				stmt.setString(next++, toMarketSegmentCode);
			}
			if(applyCurrency) {
				if (currencyID > 0)
					stmt.setLong(next++, currencyID);
			}
			if(!allCustomers) {
				stmt.setLong(next++, minCustomerNumber);
				stmt.setLong(next++, maxCustomerNumber);
			}
			if(!allChains) {
				stmt.setString(next++, fromChainCode);
				stmt.setString(next++, toChainCode);
			}
			rs = stmt.executeQuery();
			// The fetch size serves only as the list's initial capacity.
			al = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				Customer c = new Customer();
				c.setID(rs.getLong(1));
				c.setNumber(rs.getLong(2));
				c.setName(rs.getString(3));
				c.setCurrency(new Currency(rs.getLong(4)));
				// Columns 5 to 9 exist only in price list mode; reading them otherwise would fail.
				if (updateMoreCustomerPriceListType) {
					c.setLostDate(rs.getDate(5));
					c.setTransferId(rs.getLong(6));
					c.setAssociationType(rs.getInt(7));
					c.setLoadingProgram(rs.getString(8));
					c.setSicCodeId(rs.getLong(9));
				}
				al.add(c);
			}
		}
		catch(Exception ex){ // Catch generic exceptions for each operation
			// If the handler returns instead of throwing, al may be null or partly filled when
			// returned.
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	/**
	 * Builds one query for the chosen price list type, binds its parameters and returns one
	 * business object per row. The element class depends on priceUpdateListType. Rent lists return
	 * CustomerRentPrice, 5/6 return WeighingCategoryPerCustomer, 9 returns RepairType, 10 returns
	 * EmblemTemplateLine, 11 returns WearerEmployment, 12 returns WearerInventory, 20 returns
	 * SpecialCharge and 25 returns WearerFunction. All other handled types return
	 * ProductListPerCustomer. Each from/to pair is an inclusive range that applies only when its
	 * matching "all" flag is false. Exceptions go to ExceptionHandlerServer, so the caller can get
	 * null back instead of a thrown error.
	 */
	@Override
	public ArrayList getProductsForPriceUpdatePLPC(long customerID,
			int priceType,
			int priceUpdateListType,
			boolean allProductGroups,
			boolean allProducts,
			boolean allSizes,
			boolean allFinishingMethods,
			boolean allWeighingCategories,
			boolean allRepairTypes,
			boolean allSpecialCharges,
			boolean allWearerFunction,
			String fromProductGroupCode,
			String toProductGroupCode,
			String fromProductCode,
			String toProductCode,
			String fromSizeCode,
			String toSizeCode,
			String fromFinishingMethodCode,
			String toFinishingMethodCode,
			String fromWeighingCategoryCode,
			String toWeighingCategoryCode,

			long fromChanges,
			long toChanges,
			long fromFrequency,
			long toFrequency,
			String fromRepairTypeCode,
			String toRepairTypeCode,
			String fromSpecialChargeCode,
			String toSpecialChargeCode,
			String fromWearerFunctionCode,
			String toWearerFunctionCode,
			Date startDate,
			boolean includeInactive,
			Date undoPriceUpdateDate,
			boolean allBudgetComponents,
			int  fromBudgetComponent,
			int  toBudgetComponent)
	throws ServerArchipelException {

		ArrayList al =null;
		Connection con=null;  
		PreparedStatement stmt =null;
		ResultSet rs =null;

		String sqlStatement="";
		String orderby="";
		String orderby2="";
		String priceTypeName="";
		int next;

		// Product descriptions are selected in the session language and attached under that same
		// language further down.
		long languageID=getSession().getCurrentLanguage().getID();

		// the statement depends on the kind of price list being updated
		switch(priceUpdateListType){
		case 1:
		case 13:
		case 15:
		case 24:

			// Column order here is product id/code, size id/code, finishing method id/code,
			// description, then plpc id. The read loop relies on that order. The undo subquery
			// places its "?" inside this statement, which is why these types are excluded from the
			// generic STARTDATE filter further down.
			sqlStatement=
					"select distinct   " +
					"p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE, " +
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", " + 
							"x.PRODUCTLISTPERCUSTOMER_ID " +
							" from PRODUCTLISTPERCUSTOMER x " +
							", PRODUCT p " +
							", PRODUCTGROUP g " +
							", SIZEDEFINITION s " +
							", FINISHINGMETHOD f "+
							"where " +
							(includeInactive 
									? "" 
											: "x.DATEACTIVE <= ? and x.DATEINACTIVE >= ? and ") +
											"x.CUSTOMER_ID=? " +
											"and x.PRODUCT_ID=p.PRODUCT_ID "+
											"and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "+
											"and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "+
											"and x.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID " +
											(undoPriceUpdateDate != null 
													? "and exists (select 1 \n" +
															"  from customerwashprice cwp \n" +
															" where cwp.productlistpercustomer_id = x.productlistpercustomer_id\n" +
															"   and cwp.startdate = ?) "
															: "" )
											;	

			orderby2 =	"p.CODE, s.CODE, f.CODE";
			break;


		case 2:
		case 3:
		case 4:
		case 14:
		case 16:
		case 17:
		case 21:
		case 22:
		case 23:

			// Rent lists select rent rows joined to their product list line. TYPEOFRENT is bound
			// after customer_id from the rentType mapping below. The read loop takes the ten
			// columns in this select order.
			sqlStatement=
					"select distinct   " +
					"p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE , f.FINISHINGMETHOD_ID, f.CODE , " +
					"x.CHANGESPERWEEK , x.invoicefrequencynumber, " +
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+", " +
							"plpc.PRODUCTLISTPERCUSTOMER_ID " +
							" from PRODUCTLISTPERCUSTOMER plpc " +
							", CUSTOMERRENTPRICE x " +
							", PRODUCT p " +
							", PRODUCTGROUP g " +
							", SIZEDEFINITION s " +
							", FINISHINGMETHOD f "+
							"where plpc.PRODUCTLISTPERCUSTOMER_ID = x.PRODUCTLISTPERCUSTOMER_ID " +
							(includeInactive 
									? "" 
											: " and plpc.DATEACTIVE <= ? and plpc.DATEINACTIVE >= ? ") +
											"and plpc.CUSTOMER_ID=? " +
											"and plpc.PRODUCT_ID=p.PRODUCT_ID "+
											"and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "+
											"and plpc.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID "+
											"and plpc.FINISHINGMETHOD_ID=f.FINISHINGMETHOD_ID "+
											"and x.TYPEOFRENT=? "

											;	

			orderby2 =	"p.CODE, s.CODE, f.CODE, x.CHANGESPERWEEK";
			break;


		case 5:
		case 6:
			priceTypeName="WEIGHT";
			// The table name is built as CUSTOMER + WEIGHT + PRICE. Type 6 selects non-soil prices
			// (SOIL='N'), and type 5 selects soil prices.
			sqlStatement=
					"select distinct " +
					"t.WEIGHINGCATEGPERCUSTOMER_ID, w.WEIGHINGCATEGORY_ID, w.CODE " +
					"from CUSTOMER"+priceTypeName+"PRICE x " +
					", WEIGHINGCATEGPERCUSTOMER t " +
					", WEIGHINGCATEGORY w " +
					"where t.CUSTOMER_ID=? "+
					"and x.WEIGHINGCATEGPERCUSTOMER_ID = t.WEIGHINGCATEGPERCUSTOMER_ID "+
					"and t.WEIGHINGCATEGORY_ID=w.WEIGHINGCATEGORY_ID " +
					"and w.ACTIVE='Y' " +
					"and x.SOIL="+(priceUpdateListType==6 ?  "'N'" :  "'Y'")+
					" ";

			orderby2 =	"w.CODE ";
			break;
		case 7:
		case 8:
		case 18:
			// The type picks which CUSTOMER...PRICE table is queried. The three variants share one
			// statement shape.
			switch(priceUpdateListType){
			case 7:
				priceTypeName="SALES";
				break;
			case 8:
				priceTypeName="REPLACEMENT";
				break;
			case 18:
				priceTypeName="IMAGECARE";
				break;
			}
			// The plpc date placeholders sit inside the exists clause, after x.CUSTOMER_ID. That
			// is why the dates for these types are bound after customer_id and not before it.
			sqlStatement=
					"select distinct " +
					"  p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, " +
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+
					"from CUSTOMER"+priceTypeName+"PRICE x " +
					", PRODUCT p " +
					", PRODUCTGROUP g " +
					", SIZEDEFINITION s " +
					"where x.CUSTOMER_ID=? "+
					"and x.PRODUCT_ID=p.PRODUCT_ID "+
					"and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "+
					"and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID " +
					" and exists (select 1 from productlistpercustomer plpc \n" + 
					"                  where plpc.customer_id = x.customer_id \n" + 
					"                        and plpc.product_id = x.product_id \n" + 
					"                        and plpc.sizedefinition_id = x.sizedefinition_id \n" + 
					(includeInactive 
							? "" 
									: " and plpc.dateactive <= ? and plpc.dateinactive >= ? \n") +
									"                 )"
									; 

			orderby2 =	"p.CODE, s.CODE";
			break;

		case 9:
			priceTypeName="REPAIR";
			sqlStatement=
					"select distinct " +
					"x.REPAIRTYPE_ID, t.CODE " +
					"from CUSTOMER"+priceTypeName+"PRICE x " +
					", REPAIRTYPE t " +
					"where x.CUSTOMER_ID=? "+
					"and x.REPAIRTYPE_ID = t.REPAIRTYPE_ID " +
					"and t.ACTIVE='Y' " ;

			orderby2 =	"t.CODE ";
			break;
		case 10:
			// Emblem lines are reached through their template's customer. The undo date is checked
			// in the line price subquery, so type 10 is also excluded from the generic STARTDATE
			// filter.
			sqlStatement=
					"select distinct " +
					"x.EMBLEMTEMPLATELINE_ID , p.PRODUCT_ID, p.CODE , s.SIZEDEFINITION_ID, s.CODE, " +
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) +
					" from EMBLEMTEMPLATELINE x " +
					", EMBLEMTEMPLATE t " +
					", PRODUCT p " +
					", PRODUCTGROUP g " +
					", SIZEDEFINITION s " +
					"where t.CUSTOMER_ID=? "+

					"and x.EMBLEMTEMPLATE_ID=t.EMBLEMTEMPLATE_ID "+
					"and x.PRODUCT_ID=p.PRODUCT_ID "+
					"and p.PRODUCTGROUP_ID=g.PRODUCTGROUP_ID "+
					"and x.SIZEDEFINITION_ID=s.SIZEDEFINITION_ID " +
					(undoPriceUpdateDate != null 
							? "and exists (select 1 \n" +
									"  from emblemtemplatelineprice etlp \n" +
									" where etlp.emblemtemplateline_id = x.emblemtemplateline_id\n" +
									"   and etlp.startdate = ?) "
									: "" )
									;	

			orderby2 =	"p.CODE, s.CODE";
			break;

			// wearer employment prices
		case 11:
			
			// The two wearer date placeholders come before customer_id. Both are bound with
			// startDate, which keeps only wearers active on that day.
			sqlStatement=
					"select distinct we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, we.sequencenumber " +
					"\tfrom customer c, wearer w, weareremployment we, wearerempprice x " +
					"\twhere c.customer_id = w.customer_id and " +
					"\t\t\t\tw.wearer_id = we.wearer_id and " +
					"\t\t\t\twe.weareremployment_id = x.weareremployment_id and " +
					"\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and " +
					"\t\t\t\tc.customer_id = ? and " +
					"\t\t\t\t(c.garmentrentspecification = 3 or c.garmentrentspecification = 5)";

			orderby2 =	"w.wearernumber, we.sequencenumber";
			break;

			// wearer inventory prices
		case 12:
			// Four date placeholders, for wearer and then inventory, come before customer_id. This
			// case uses the complementary garmentrentspecification condition to case 11.
			sqlStatement=
					"select distinct wi.wearerinventory_id, we.weareremployment_id, w.wearer_id, w.wearernumber, w.fullname, " +
					"\t\t\t\tp.product_id, p.code, s.sizedefinition_id, s.code, f.finishingmethod_id, f.code, "+
					PersistenceDelegate.getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+
					"\tfrom customer c, wearer w, weareremployment we, wearerinventory wi, wearerinvprice x, " +
					"\t\t\t\tproduct p, sizedefinition s, finishingmethod f "+
					"\twhere c.customer_id = w.customer_id and " +
					"\t\t\t\tw.wearer_id = we.wearer_id and " +
					"\t\t\t\twe.weareremployment_id = wi.weareremployment_id and " +
					"\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and " +
					"\t\t\t\twi.product_id = p.product_id and " +
					"\t\t\t\twi.sizedefinition_id = s.sizedefinition_id and " +
					"\t\t\t\twi.finishingmethod_id = f.finishingmethod_id and " +
					"\t\t\t\tw.dateactive <= ? and ? <= w.dateinactive and " +
					"\t\t\t\twi.dateactive <= ? and ? <= wi.dateinactive and " +
					"\t\t\t\tc.customer_id = ? and " +
					"\t\t\t\t(c.garmentrentspecification != 3 and c.garmentrentspecification != 5)";
			orderby2 =	"w.wearernumber, p.CODE, s.CODE, f.CODE";
			break;
		case 19:
		case 27:
			// When no insurance price product applies, no statement is built for 19/27. The
			// binding and reading blocks repeat the same check to stay consistent with that.
			if (hasCustomerInsurancePriceProduct()) {
				sqlStatement=
						"select distinct pro.product_id,\n" + 
								"                pro.code,\n" + 
								"                sd.sizedefinition_id,\n" + 
								"                sd.code,\n" + 
								"                fm.finishingmethod_id,\n" + 
								"                fm.code, \n" +
								PersistenceDelegate.getCFsDescriptionSubSelect(" pro.product_id", "product", String.valueOf(languageID)) +
								"  from productlistpercustomer plpc,\n" + 
								"       plpcinsuranceprice  x,\n" + 
								"       product                pro,\n" + 
								"       sizedefinition         sd,\n" + 
								"       finishingmethod        fm\n" +
								" where plpc.productlistpercustomer_id = x.productlistpercustomer_id\n" + 
								"   and plpc.customer_id = ?\n" + 
								"   and plpc.product_id = pro.product_id\n" + 
								"   and plpc.sizedefinition_id = sd.sizedefinition_id\n" + 
								"   and plpc.finishingmethod_id = fm.finishingmethod_id"+
								(includeInactive 
										? "" 
												: " and plpc.dateactive <= ? and plpc.dateinactive >= ? ")
								;
				orderby2 =	"pro.code, sd.code, fm.code";
			}
			break;
		case 20:
			priceTypeName="SPECIALCHARGE";
			sqlStatement=
					"select distinct " +
					"x.SPECIALCHARGE_ID, t.CODE " +
					"from CUSTOMER"+priceTypeName+"PRICE x " +
					", SPECIALCHARGE t " +
					"where x.CUSTOMER_ID= ? "+
					"and x.SPECIALCHARGE_ID = t.SPECIALCHARGE_ID and t.fixedamount = 'Y' " ;

			orderby2 =	"t.CODE ";
			break;


		case 25:
			sqlStatement=
					"select distinct t.wearerfunction_id, t.code\n" + 
					"from defaultwearerprice x, wearerfunction t\n" + 
					"where x.wearerfunction_id = t.wearerfunction_id\n" + 
					"and t.customer_id = ? \n"; 

			orderby2 =	"t.CODE ";
			break;

		case 26:
			// The column layout is the same as cases 19/27, so these rows are read by the shared
			// product list branch.
			sqlStatement=
					"select distinct pro.product_id,\n" + 
							"                pro.code,\n" + 
							"                sd.sizedefinition_id,\n" + 
							"                sd.code,\n" + 
							"                fm.finishingmethod_id,\n" + 
							"                fm.code, \n" +
							PersistenceDelegate.getCFsDescriptionSubSelect(" pro.product_id", "product", String.valueOf(languageID)) +
							"  from productlistpercustomer plpc,\n" + 
							"       customereasycareprice  x,\n" + 
							"       product                pro,\n" + 
							"       sizedefinition         sd,\n" + 
							"       finishingmethod        fm\n" +
							" where plpc.productlistpercustomer_id = x.productlistpercustomer_id\n" + 
							"   and plpc.customer_id = ?\n" + 
							"   and plpc.product_id = pro.product_id\n" + 
							"   and plpc.sizedefinition_id = sd.sizedefinition_id\n" + 
							"   and plpc.finishingmethod_id = fm.finishingmethod_id"+
							(includeInactive 
									? "" 
											: " and plpc.dateactive <= ? and plpc.dateinactive >= ? ")
							;
			orderby2 =	"pro.code, sd.code, fm.code";
			break;

		case 28:			
			// The extra PRICECOMPONENT column follows the description. The component range is
			// bound right after customer_id, before the plpc dates.
			sqlStatement=
					"select distinct P.PRODUCT_ID, \n"+
							"                P.CODE, \n"+
							"                SD.SIZEDEFINITION_ID, \n"+
							"                SD.CODE, \n"+
							PersistenceDelegate.getCFsDescriptionSubSelect(" p.product_id", "product", String.valueOf(languageID)) +
							"                , CBP.PRICECOMPONENT \n"+
							"  from CUSTOMERBGPROTECTIONPRICE CBP, \n"+
							"       PRODUCTLISTPERCUSTOMER    PLPC, \n"+
							"       PRODUCT                   P, \n"+
							"       SIZEDEFINITION            SD \n"+
							" where CBP.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"+
							"   and CBP.PRODUCT_ID = PLPC.PRODUCT_ID \n"+
							"   and CBP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n"+
							"   and CBP.CUSTOMER_ID = ? \n"+
							"   and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \n"+
							"   and PLPC.PRODUCT_ID = P.PRODUCT_ID \n"+
							(allBudgetComponents 
									? "" 
											: "and cbp.pricecomponent >= ? and cbp.pricecomponent <= ? ")+
											(includeInactive 
													? "" 
															: " and plpc.dateactive <= ? and plpc.dateinactive >= ? ") ;

			orderby2 =	"p.code, sd.code ";
			break;


		}


		// The generic undo filter applies to x.STARTDATE for every type whose undo check is not
		// already embedded in its statement. Its value is bound after rentType, matching its
		// position after the case's own conditions.
		if( undoPriceUpdateDate != null && 
				priceUpdateListType != 1 &&
				priceUpdateListType != 13 &&
				priceUpdateListType != 24 &&
				priceUpdateListType != 15 &&
				priceUpdateListType != 10 )
			sqlStatement +="and x.STARTDATE = ? ";

		// Range filters reference aliases g, p, s, f, t and w. A flag may be false only for list
		// types whose statement defines that alias.
		if(!(allProductGroups))
			sqlStatement+="and g.CODE>=? and g.CODE<=? ";

		if(!(allProducts) )
			sqlStatement+="and p.CODE>=? and p.CODE<=? ";

		if(!(allSizes))
			sqlStatement +="and s.CODE>=? and s.CODE<=? ";

		if(!(allFinishingMethods))
			sqlStatement +="and f.CODE>=? and f.CODE<=? ";

		// Only types 3 and 4 get a changes-per-week range. Type 3 binds fromChanges/toChanges and
		// type 4 binds fromFrequency/toFrequency to it.
		if ( priceUpdateListType == 3 
				|| priceUpdateListType == 4)
			sqlStatement +="and x.CHANGESPERWEEK>=? and x.CHANGESPERWEEK<=? ";

		// Repair types, special charges and wearer functions all use alias t, so each of these
		// three flags adds its own t.CODE range.
		if (!(allRepairTypes))
			sqlStatement+="and t.CODE>=? and t.CODE<=? ";

		if (!(allWeighingCategories))
			sqlStatement+="and w.CODE>=? and w.CODE<=? ";

		if (!(allSpecialCharges))
			sqlStatement+="and t.CODE>= ? and t.CODE<= ? ";

		if (!(allWearerFunction))
			sqlStatement+="and t.CODE>= ? and t.CODE<= ? ";


		// Every case must set orderby2. An empty value would leave a bare "order by".
		orderby=" order by " +orderby2;

		sqlStatement+=orderby;
		try{
			con=Transaction.getConnection();
			stmt=con.prepareStatement(sqlStatement);

			// Parameter indexes start at 1 and increase only through next++, in the order the
			// placeholders were appended.
			next=1;
			// Only these types put the plpc date pair before customer_id. The pair is bound only
			// when the statement contains it, which is when inactive lines are excluded.
			if( !includeInactive && 
					(priceUpdateListType == 1 
					|| priceUpdateListType == 2
					|| priceUpdateListType == 3
					|| priceUpdateListType == 4
					|| priceUpdateListType == 21
					|| priceUpdateListType == 16
					|| priceUpdateListType == 13
					|| priceUpdateListType == 14
					|| priceUpdateListType == 17
					|| priceUpdateListType == 22
					|| priceUpdateListType == 23
					|| priceUpdateListType == 24
					|| priceUpdateListType == 15 )
			) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}

			if (priceUpdateListType == 11 || priceUpdateListType == 12 ) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}

			// Type 12 gets a second date pair for the inventory validity window, after the wearer
			// pair bound just above.
			if(priceUpdateListType == 12) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}

			// customer_id
			stmt.setLong(next++, customerID);
			if (priceUpdateListType == 28 && !allBudgetComponents){
				stmt.setInt(next++, fromBudgetComponent);
				stmt.setInt(next++, toBudgetComponent);				
			}

			// For these types the plpc date pair follows customer_id, and for 28 also the
			// component range, so it is bound here and not in the earlier block.
			if( !includeInactive && 
					(priceUpdateListType == 7
					|| priceUpdateListType == 8 
					|| priceUpdateListType == 18 
					|| priceUpdateListType == 26
					|| priceUpdateListType == 27
					|| priceUpdateListType == 28
					|| ( priceUpdateListType == 19
								&& hasCustomerInsurancePriceProduct()) )
			) {
				stmt.setDate(next++, startDate);
				stmt.setDate(next++, startDate);
			}

			// type of rent for each rent price list
			int rentType= 0;
			if ( priceUpdateListType ==2)
				rentType=1;
			else
				if ( priceUpdateListType ==3)
					rentType=2;
				else
					if ( priceUpdateListType ==4)
						rentType=4;
					else
						if ( priceUpdateListType ==16)
							rentType=7;
						else
							if ( priceUpdateListType ==21)
								rentType=8; 
							else
								if ( priceUpdateListType == 17)
									rentType=5;
								else 
									if ( priceUpdateListType == 14)
										rentType=6;
									else 
										if ( priceUpdateListType == 22)
											rentType=9;
										else 
											if ( priceUpdateListType == 23)
												rentType=10;



			if ( rentType > 0)
				stmt.setLong(next++,rentType);

			if( undoPriceUpdateDate != null )
				stmt.setDate(next++, undoPriceUpdateDate);

			if(!(allProductGroups)){
				stmt.setString(next++, fromProductGroupCode);
				stmt.setString(next++, toProductGroupCode);
			}

			if(!(allProducts)){
				stmt.setString(next++, fromProductCode);
				stmt.setString(next++, toProductCode);
			}

			if(!(allSizes)){
				stmt.setString(next++, fromSizeCode);
				stmt.setString(next++, toSizeCode);
			}

			if(!(allFinishingMethods)){
				stmt.setString(next++, fromFinishingMethodCode);
				stmt.setString(next++, toFinishingMethodCode);
			}

			if ( priceUpdateListType == 3){
				stmt.setLong(next++, fromChanges);
				stmt.setLong(next++, toChanges);
			}

			if ( priceUpdateListType == 4 ){
				stmt.setLong(next++, fromFrequency);
				stmt.setLong(next++, toFrequency);
			}

			if (!(allRepairTypes)){
				stmt.setString(next++, fromRepairTypeCode);
				stmt.setString(next++, toRepairTypeCode);
			}

			if (!(allWeighingCategories)){
				stmt.setString(next++, fromWeighingCategoryCode);
				stmt.setString(next++, toWeighingCategoryCode);
			}

			if (!(allSpecialCharges)){
				stmt.setString(next++, fromSpecialChargeCode);
				stmt.setString(next++, toSpecialChargeCode);
			}

			if (!(allWearerFunction)){
				stmt.setString(next++, fromWearerFunctionCode);
				stmt.setString(next++, toWearerFunctionCode);
			}


			rs=stmt.executeQuery();
			// The fetch size is only an initial capacity hint. The list grows as rows are added.
			al=new ArrayList(rs.getFetchSize());

			while(rs.next()){
				// Column reading restarts at 1 for each row.
				next=1;

				// Types listed here produce ProductListPerCustomer rows and are read in the else
				// branch. Type 19 only joins them when an insurance price product exists, matching
				// the statement built above.
				if ( priceUpdateListType != 1 &&
						priceUpdateListType != 7 &&
						priceUpdateListType != 8 &&
						priceUpdateListType != 13 &&
						priceUpdateListType != 18 &&
						priceUpdateListType != 24 &&
						priceUpdateListType != 15 &&
						priceUpdateListType != 26 &&
						priceUpdateListType != 27 &&
						priceUpdateListType != 28 &&
						( ! ( priceUpdateListType == 19 && hasCustomerInsurancePriceProduct()) )) {
					if ( priceUpdateListType ==2 ||
							priceUpdateListType ==3 ||
							priceUpdateListType ==4 ||
							priceUpdateListType ==21 ||
							priceUpdateListType ==16 ||
							priceUpdateListType ==14 ||
							priceUpdateListType ==17 ||
							priceUpdateListType ==22 ||
							priceUpdateListType ==23 
					) {
						CustomerRentPrice rentPrice = new CustomerRentPrice();
						ProductListPerCustomer plpc= new ProductListPerCustomer();
						plpc.setProduct(new Product(rs.getLong(next++)));
						plpc.getProduct().setCode(rs.getString(next++));

						plpc.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
						plpc.getSizeDefinition().setCode(rs.getString(next++));

						plpc.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
						plpc.getFinishingMethod().setCode(rs.getString(next++));

						// The rent type comes from the list type, not from the row. Every element
						// of one call carries the same value.
						rentPrice.setTypeOfRent(rentType);
						rentPrice.setChangesPerWeek(rs.getInt(next++));
						rentPrice.setInvoiceFrequencyNumber(rs.getInt(next++));

						String desc=rs.getString(next++);
						plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));

						plpc.setID(rs.getLong(next++));
						rentPrice.setProductListPerCustomer(plpc);
						al.add(rentPrice);

					}
					else {
						if ( priceUpdateListType ==9 ){

							RepairType repairType =new RepairType();
							repairType.setID(rs.getLong(next++));
							repairType.setCode(rs.getString(next++));
							al.add(repairType);
						}else
							if ( priceUpdateListType ==10 ){

								EmblemTemplateLine emblem =new EmblemTemplateLine();
								emblem.setID(rs.getLong(next++));
								emblem.setProduct(new Product(rs.getLong(next++)));
								emblem.getProduct().setCode(rs.getString(next++));

								emblem.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
								emblem.getSizeDefinition().setCode(rs.getString(next++));

								String desc=rs.getString(next++);
								emblem.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));

								al.add(emblem);

							} else
								if (priceUpdateListType ==5 ||
										priceUpdateListType ==6){

									WeighingCategoryPerCustomer w= new WeighingCategoryPerCustomer(rs.getLong(next++));
									w.setWeighingCategory(new WeighingCategory(rs.getLong(next++)));
									w.getWeighingCategory().setCode(rs.getString(next++));
									// Invoice method 2 goes with soil list type 5 and 3 goes with
									// non-soil type 6.
									w.setInvoiceMethod(priceUpdateListType ==5 ? 2 : 3);
									al.add(w);
								}else
									if		(priceUpdateListType ==11 ){

										// Wearer rows are read by fixed column index because their
										// column layout never varies.
										WearerEmployment we = new WearerEmployment(rs.getLong(1));
										Wearer w = new Wearer(rs.getLong(2));
										we.setWearer(w);
										w.setWearerNumber(rs.getLong(3));
										w.setFullName(rs.getString(4));
										we.setSequenceNumber(rs.getShort(5));
										al.add(we);

									}else
										if		(priceUpdateListType == 12 ){
											WearerInventory wi = new WearerInventory(rs.getLong(1));
											WearerEmployment we = new WearerEmployment(rs.getLong(2));
											Wearer w = new Wearer(rs.getLong(3));
											wi.setWearerEmployment(we);
											we.setWearer(w);
											w.setWearerNumber(rs.getLong(4));

											w.setFullName(rs.getString(5));

											Product p = new Product(rs.getLong(6));
											p.setCode(rs.getString(7));

											SizeDefinition s = new SizeDefinition(rs.getLong(8));
											s.setCode(rs.getString(9));

											FinishingMethod f = new FinishingMethod(rs.getLong(10));
											f.setCode(rs.getString(11));


											wi.setProduct(p);

											wi.setSizeDefinition(s);
											wi.setFinishingMethod(f);
											// the description follows the eleven columns read above
											String desc=rs.getString(12);
											p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
											al.add(wi);

										} else if		(priceUpdateListType ==20 ){

											SpecialCharge specialCharge =new SpecialCharge(rs.getLong(1));
											specialCharge.setCode(rs.getString(2));
											al.add(specialCharge);
										} else if		(priceUpdateListType ==25 ){

											WearerFunction wearerFunction =new WearerFunction(rs.getLong(1));
											wearerFunction.setCode(rs.getString(2));
											al.add(wearerFunction);
										}
					}
				}
				else {

					ProductListPerCustomer plpc= new ProductListPerCustomer();
					plpc.setProduct(new Product(rs.getLong(next++)));
					plpc.getProduct().setCode(rs.getString(next++));

					plpc.setSizeDefinition(new SizeDefinition(rs.getLong(next++)));
					plpc.getSizeDefinition().setCode(rs.getString(next++));


					// Only these types select finishing method columns. The description column
					// index therefore shifts by two for them.
					if( priceUpdateListType == 1 ||
							priceUpdateListType == 13 ||
							priceUpdateListType == 24 ||
							priceUpdateListType == 15) {
						plpc.setFinishingMethod(new FinishingMethod(rs.getLong(next++)));
						plpc.getFinishingMethod().setCode(rs.getString(next++));
					}

					String desc=rs.getString(next++);
					plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
					// Type 13 also selects the plpc id but does not read it, so its rows keep no
					// id.
					if( priceUpdateListType == 1 ||
							priceUpdateListType == 24 ||
							priceUpdateListType == 15) 
						plpc.setID(rs.getLong(next++));
					
					// The price component is the column after the description, as selected in case
					// 28.
					if( priceUpdateListType == 28) {
						int priceComponent =rs.getInt(next++);
						PLPCBudgetProtection plpcBudgetProtection = new PLPCBudgetProtection();
						switch (priceComponent){
						case 1:plpcBudgetProtection.setGarmentMaintenance( true);
						case 2:plpcBudgetProtection.setGarmentSetup( true);
						case 3:plpcBudgetProtection.setGarmentLoss( true);
						case 4:plpcBudgetProtection.setGarmentRepair( true);
						}
						plpc.setPlpcBudgetProtection(plpcBudgetProtection);
					}
					
					al.add(plpc);

				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			DbUtils.close(rs,stmt);
		}
		return al;

	}

	/**
	 * Collects customer specific wash prices for plpc, one per price type, with each taking prio.
	 * Returns null when plpc is not COG enabled or its billing method is 1. Otherwise it returns a
	 * new list, and the result passed in is not read or extended.
	 */
	private ArrayList findCustomerWashPrices(
	ProductListPerCustomer plpc, Date date, int prio, ArrayList result) throws ServerArchipelException {
		if (plpc.isCOGEnabled(hasSsCogEnabled()) && plpc.getBillingMethod() != 1) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				Connection con = Transaction.getConnection();
				String sqlStatement = 
					"select CUSTOMERWASHPRICE_ID, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
					 "from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ? " +
					 "order by STARTDATE desc ";
					 
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1,plpc.getID());
				stmt.setDate(2,date);
	
				rs = stmt.executeQuery();
	
				result = new ArrayList();
	
				while (rs.next()) {
					CustomerWashPrice crp =	new CustomerWashPrice(rs.getLong(1));
					crp.setPriceType(rs.getInt(2));
					crp.setPrice(rs.getDouble(3));
					crp.setStartDate(rs.getDate(4));
					crp.setProductListPerCustomer(plpc);
					crp.setSystemUserID(rs.getLong(5));
					crp.setTimestamp(rs.getTimestamp(6));
	
					// Rows are newest first, so this keeps only the latest price per type on or
					// before the date.
					if (!isWashPriceFound(crp, result)) {
						crp.setPriority(prio);
						result.add(crp);
					}
				}
				return result;
			} catch (Exception e) {
				// If the handler returns without throwing, the method falls through to return
				// null, the same result as "not applicable".
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return null;
	}
	
	/**
	 * Adds general price list wash prices for plpc to result, creating the list when null.
	 * Existing entries block later prices of the same type, so customer prices collected earlier
	 * win. Returns null when plpc is not COG enabled.
	 */
	private ArrayList findGeneralWashPrices(PersistentObject priceDiscountList,
	ProductListPerCustomer plpc, Date date, int prio, ArrayList result)  throws ServerArchipelException {
		if (!plpc.isCOGEnabled(hasSsCogEnabled())) {
			return null;
		}
		
		// An explicit plant process takes precedence over the session's current business unit.
		Plant plant = (plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();		
		int bill3PriceType = 0;		
		try {
			// If reading the setting fails, the error is only logged and bill3PriceType stays 0,
			// which disables split price lookup.
			bill3PriceType = AppServer.getInstance().getIntSettingValue(plant, "BILL3PRICETYPE");		
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,resServer.getString("Prices"));
		}
		
		// A split price lookup happens only when the setting is non zero and the price usage is 1.
		// The choice switches the PRICETYPE condition between = and !=.
		boolean findSplitPrice = bill3PriceType != 0 && plpc.getPriceUsage() == 1;		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		if (result == null) {
			result = new ArrayList();
		}
		
		try {
			String sqlStatement = 
			"select GENERALWASHPRICE_ID, PRICE, PRICETYPE, STARTDATE, " +
				   "SYSTEMUSER_ID, TIMESTAMP " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? " +
			 	   "and STARTDATE <= ? " +
			 	   "and PRICETYPE " + (findSplitPrice ? "=" : " != ") + " ? "+
			 "order by STARTDATE desc";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, priceDiscountList.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setDate(5, date);
			// price type 4 is either the only one matched or the one excluded, depending on findSplitPrice
			stmt.setInt(6, findSplitPrice ? 4 : 4);
	
			rs = stmt.executeQuery();
	
			// Rows come newest start date first, and only the first row per price type is kept, so
			// each type gets its most recent price on or before the date.
			while (rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
	
				// The exact size and finishing method query runs first, so its prices take
				// priority over the special size and finishing fallbacks added below for the same
				// price type.
				if (!isWashPriceFound(grp, result)) {
					grp.setPriority(prio);
					result.add(grp);
				}
			}
			
			rs.close();
			
			// check for Special Size Star
			
			stmt.setLong(1, priceDiscountList.getID());			
			stmt.setLong(2, plpc.getProduct().getID());
			// Second pass: the special size star row is tried in place of the exact size for price
			// types not already found.
			stmt.setLong(3, getSpecialSizeStarID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			stmt.setDate(5, date);
	
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				// The price is attached to the customer's own size and finishing method even when
				// the row matched a special one, so callers cannot tell which pass found it.
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
	
				if (!isWashPriceFound(grp, result)) {
					grp.setPriority(prio);
					result.add(grp);
				}
			}
			
			rs.close();
		
			
			// check for "Special" Finishing Method			
			stmt.setLong(1, priceDiscountList.getID());			
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			// Third pass: the exact size with the special finishing method. It is checked before
			// the case where both are special, so it ranks higher.
			stmt.setLong(4, getSpecialFinishingMethodID());
			stmt.setDate(5, date);
	
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
	
				if (!isWashPriceFound(grp, result)) {
					grp.setPriority(prio);
					result.add(grp);
				}
			}
			
			rs.close();
			
			// check for Special Size Star and "Special" Finishing Method
			
			stmt.setLong(1, priceDiscountList.getID());			
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, getSpecialSizeStarID());
			stmt.setLong(4, getSpecialFinishingMethodID());
			stmt.setDate(5, date);
	
			rs = stmt.executeQuery();
	
			while (rs.next()) {
				GeneralWashPrice grp = new GeneralWashPrice(rs.getLong(1));
				grp.setPrice(rs.getDouble(2));
				grp.setPriceType(rs.getInt(3));
				grp.setStartDate(rs.getDate(4));
				grp.setProduct(plpc.getProduct());
				grp.setSizeDefinition(plpc.getSizeDefinition());
				grp.setFinishingMethod(plpc.getFinishingMethod());
				grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
				grp.setSystemUserID(rs.getLong(5));
				grp.setTimestamp(rs.getTimestamp(6));
	
				if (!isWashPriceFound(grp, result)) {
					grp.setPriority(prio);
					result.add(grp);
				}
			}
	
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
		
	/**
	 * The match is on price type alone. Start date, size and finishing method are ignored. A null
	 * list means nothing has been found yet.
	 */
	private boolean isWashPriceFound(GenericWashPrice gwp, ArrayList result) {
		if (result == null) {
			return false;
		}
		
		for (Iterator it = result.iterator(); it.hasNext();) {
			GenericWashPrice gwp1 = (GenericWashPrice)it.next();
			
			if (gwp1.getPriceType() == gwp.getPriceType())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the latest customer wash price of the given type, or null. plpcID of -1 or below
	 * means any product list entry of the customer. With searchPriorTo false, the date is ignored
	 * and the newest price overall is returned.
	 */
	public GenericWashPrice findCustomerWashPrice(int priceType, long customerID, long productID,
	long sizeDefinitionID, long finishingMethodID, Date date, boolean searchPriorTo, boolean searchAny, 
			boolean priceCOG, long plpcID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try {
			// Type 4 is not stored for customer prices. It maps to 2 when priceCOG is set and to 1
			// otherwise, and the mapped type is what the returned price carries.
			if (priceType == 4) {
				priceType = priceCOG ? 2 : 1;
			}
			
			Connection con = Transaction.getConnection();		
			String sqlStatement = 
			"select CWP.CUSTOMERWASHPRICE_ID, CWP.PRICE, CWP.STARTDATE, CWP.SYSTEMUSER_ID, " +
				   "CWP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID " +
			  "from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERWASHPRICE CWP " +
			 "where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? " +
				   "and PLPC.FINISHINGMETHOD_ID = ? and PLPC.PRODUCTLISTPERCUSTOMER_ID = CWP.PRODUCTLISTPERCUSTOMER_ID and " +
				   (plpcID > -1 ? "PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and " : " \n") +
				   "CWP.PRICETYPE = ? ";
			
			if (searchPriorTo) {
				sqlStatement += "and CWP.STARTDATE <= ? ";
			}
			
			sqlStatement += "order by CWP.STARTDATE desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			
			if (plpcID > -1) {
				stmt.setLong(index++, plpcID);
			}
			
			stmt.setInt(index++, priceType);
			
			if (searchPriorTo) {
				stmt.setDate(index++, date);
			}
	
			rs = stmt.executeQuery();
	
			if (!rs.next()) {
				rs.close();
				
				// Only when searchAny is set does a miss on the exact size retry with the special
				// size star, using the same statement and the same optional parameters.
				if (!searchAny) {
					return null;
				}
				
				// Every placeholder is bound again after clearing, so the optional plpc and date
				// positions must be repeated exactly as in the first binding.
				stmt.clearParameters();
				
				index = 1;
				stmt.setLong(index++, customerID);			
				stmt.setLong(index++, productID);
				stmt.setLong(index++, getSpecialSizeStarID());
				stmt.setLong(index++, finishingMethodID);
								
				if (plpcID > -1) {
					stmt.setLong(index++, plpcID);
				}
				
				stmt.setInt(index++, priceType);
				
				if (searchPriorTo) {
					stmt.setDate(index++, date);
				}
				
				rs = stmt.executeQuery();
				
				if (!rs.next()) {
					return null;
				}
			}
				
			CustomerWashPrice cwp = new CustomerWashPrice(rs.getLong(1));
			cwp.setPrice(rs.getDouble(2));
			cwp.setStartDate(rs.getDate(3));
			cwp.setPriceType(priceType);
			cwp.setSystemUserID(rs.getLong(4));
			cwp.setTimestamp(rs.getTimestamp(5));
			// Only the id of the product list entry is filled in. The rest of that object is not
			// loaded.
			cwp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
				
			return cwp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;		
	}
	
	/**
	 * Finds one general wash price, preferring, in rank order, exact size and finishing, then
	 * special size star, then special finishing method, then both special.
	 */
	private GeneralWashPrice findGeneralWashPrice(int priceType, GeneralPriceList priceList,
	long productID, long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt =  null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
			"select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 1 " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
				   "FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +

 			" UNION ALL" +
			" select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 2 " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
				   "FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
			
			" UNION ALL" +
			" select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 3 " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
				   "FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +
			
			" UNION ALL" +
			" select GENERALWASHPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, 4 " +
			  "from GENERALWASHPRICE " +
			 "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
				   "FINISHINGMETHOD_ID = ? and PRICETYPE = ? and STARTDATE <= ? " +

			"order by 6 asc, 3 desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Twenty four parameters, six per union branch, in the same order as the SQL: price
			// list, product, size, finishing, price type, date.
			int index = 1;
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, finishingMethodID);
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
	
			stmt.setLong(index++, priceList.getID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, getSpecialSizeStarID());
			stmt.setLong(index++, getSpecialFinishingMethodID());
			stmt.setInt(index++, priceType);
			stmt.setDate(index++, date);
					
			rs = stmt.executeQuery();
	
			if (!rs.next()) {
				return null;
			}
	
			GeneralWashPrice gwp = new GeneralWashPrice(rs.getLong(1));
			gwp.setPrice(rs.getDouble(2));
			gwp.setStartDate(rs.getDate(3));
			// The returned object always reports the requested size and finishing method, even
			// when a special fallback row matched.
			gwp.setProduct(new Product(productID));
			gwp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			gwp.setFinishingMethod(new FinishingMethod(finishingMethodID));
			gwp.setGeneralPriceList(priceList);
			gwp.setPriceType(priceType);
			gwp.setSystemUserID(rs.getLong(4));
			gwp.setTimestamp(rs.getTimestamp(5));
			
			return gwp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
		
	@SuppressWarnings("deprecation")
	public GenericPrice findImageCarePrice(long customerID, long productID,
	 long sizeDefinitionID, Date date) throws ServerArchipelException  {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try  {
			Connection con = Transaction.getConnection();
			String sqlStatement = 
			"select  CP.PRICE \n" +
			"from CUSTOMERIMAGECAREPRICE CP\n" +
			"where CP.CUSTOMER_ID = ?\n" +
			"AND CP.PRODUCT_ID = ?\n" +
			"AND CP.SIZEDEFINITION_ID = ?\n" +
			"AND CP.STARTDATE <= ? \n" +
			"ORDER BY CP.STARTDATE DESC";
			
			stmt = con.prepareStatement(sqlStatement);
						
			int index = 1;
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return null;
			}
			
			GenericPrice cp = new GenericPrice(-1);
			cp.setPrice(rs.getDouble(1));
			
			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	private GenericPrice findGeneralInsurancePrice(long customerID, long productID,
	long sizeDefinitionID, long finishingMethodID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = 
			"SELECT GIP.PRICE, GIP.GENERALPRICELIST_ID \n" + 
			"    FROM GENERALINSURANCEPRICE GIP, GENERALPRICELIST GPL\n" +
			"    JOIN PRICELISTPERCUSTOMER PRLPC ON PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
			"    WHERE GPL.PRICETYPE = ? \n" +
			"    AND GIP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
			"    AND PRLPC.CUSTOMER_ID = ? \n" +
			"    AND GIP.PRODUCT_ID = ? \n" +
			"    AND GIP.SIZEDEFINITION_ID = ? \n" +
			"    AND GIP.FINISHINGMETHOD_ID = ? \n" +
			"    AND GIP.STARTDATE <= ? " +
			"    order by GIP.STARTDATE desc ";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			// This binds the GPL.PRICETYPE filter, which limits the search to price lists of that
			// type.
			stmt.setLong(index++, 9L);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return null;
			}
			GenericPrice cp = new GenericPrice(-1);
			cp.setPrice(rs.getDouble(1));
			cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(2)));
			
			return cp;
		}  catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
		
	@SuppressWarnings("deprecation")
	private GenericPrice findGeneralBudgetProtectionPrice(long customerID, long productID,
	 long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException  {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try  {
			Connection con = Transaction.getConnection();
			String sqlStatement = 
			" select GIP.PRICE, GIP.GENERALPRICELIST_ID \n" +
			"  from GENERALBGPROTECTIONPRICE GIP \n" +
			"  join PRICELISTPERCUSTOMER PRLPC \n" +
			"    on PRLPC.GENERALPRICELIST_ID = GIP.GENERALPRICELIST_ID \n" +
			" where PRLPC.CUSTOMER_ID = ? \n" +
			"   and GIP.PRODUCT_ID = ? \n" +
			"   and GIP.SIZEDEFINITION_ID = ? \n" +
			"   and GIP.PRICECOMPONENT = ? \n" +
			"   and GIP.STARTDATE <= ? \n" +
			" order by GIP.STARTDATE desc";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
					
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			// The int component is bound as a long, so the column comparison is numeric.
			stmt.setLong(index++, priceComponent);			
			stmt.setDate(index++, date);
	
			rs = stmt.executeQuery();
	
			if (!rs.next()) {
				return null;
			}	
			
			GenericPrice cp = new GenericPrice(-1);
			cp.setPrice(rs.getDouble(1));
			cp.setGeneralPriceList(new GeneralPriceList(rs.getLong(2)));
	
			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

    /**
     * @return the number of records
     */
    @Override
    public int getNoOfPricesOutsidePLPCLifespan(ProductListPerCustomer plpc, boolean rent) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;
        try
        {
            Connection con = Transaction.getConnection();
            // The table name is built from the flag: CUSTOMERRENTPRICE when rent is true,
            // CUSTOMERWASHPRICE otherwise.
            String sqlStatement = new StringBuilder("select count(*) from CUSTOMER").append((rent)?"RENT":"WASH")
                  .append("PRICE CWP ").append("where CWP.PRODUCTLISTPERCUSTOMER_ID = ? and ")
                  .append("(CWP.STARTDATE < ? or CWP.STARTDATE > ?) ").toString();

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, plpc.getID());
            stmt.setDate(index++, plpc.getDateActive());
            stmt.setDate(index++, plpc.getDateInactive());
            rs = stmt.executeQuery();
            // count(*) always yields exactly one row, so the result of next is not checked.
            rs.next();
            return rs.getInt(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * @return the average turnover over last 26 weeks.
     * @throws ServerArchipelException
     */
    public long getAverageTurnoverOverLast26Weeks(long customerID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = Transaction.getConnection();
            // Sums invoice totals of the customer with status type IN and code 2 dated within the
            // last 26 weeks up to today, both ends inclusive.
            String sqlStatement = "select sum(a.totalamountexclvat) from invoiceheader a, status s "
                  + "where a.status_id = s.status_id and s.statustype = ? "
                  + "and s.code = ? and a.invoicedate >= ? and a.invoicedate <= ? "
                  + "and a.deltocustomer_link_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, "IN");
            stmt.setString(2, "2");
            stmt.setDate(3, ABSUtil.getDatePlusWeeks(new Date(System.currentTimeMillis()), -26));
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            stmt.setLong(5, customerID);
            rs = stmt.executeQuery();
            if (!rs.next())
            {
                return 0;
            }

            // Average per week: for example a sum of 13000 over 26 weeks gives 500. A NULL sum
            // from no matching invoices reads as 0, so the result is 0.
            return Math.round(rs.getDouble(1) / 26);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }



    /**
     * @throws ServerArchipelException
     */
    @Override
    public boolean isWashCOGPriceDefined() throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index;
        try
        {
            Connection con = Transaction.getConnection();
            String sqlStatement = " select count(*) from  GENERALPRICELIST GPL " 
            		 + " WHERE GPL.CODE = ? AND GPL.PRICETYPE = ? ";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // Counts general price lists with the COG table code and price type 1; any match means
            // a COG wash price is defined.
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1);
            rs = stmt.executeQuery();
            if (!rs.next())
                return false;
            return rs.getInt(1) > 0;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllProductsWithCOGPrice() throws ServerArchipelException
    {
    	Connection con =  Transaction.getConnection();    	
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;

        String sqlStatement = null;
        long languageID = getSession().getCurrentLanguage().getID();
        int index;    
        try
        {
            sqlStatement = new StringBuilder("select distinct P.PRODUCT_ID , P.CODE, ")                
					.append(
					   PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID",
					   "PRODUCT", String.valueOf(languageID)))
					.append(" from PRODUCT P, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  ")
					.append("where  P.TYPEOFMERCHANDISE = ").append(
					String.valueOf(2))
					.append(" and GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID ").append(
					" and GWP.PRODUCT_ID = P.PRODUCT_ID ").append(" and GPL.CODE = ? ").append(
					" and GPL.PRICETYPE = ? ").toString();
        	// The passive-stock filter is appended before order by and bound last, so the
        	// placeholder order stays code, price type, flag.
        	if (isVEN) {
        		sqlStatement += " and P.RECORDPASSIVESTOCK = ? ";
        	}
        	sqlStatement += " order by P.CODE ";

            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setString(index++, getSSCogPriceTableCode());
            stmt.setLong(index++, 1L);
            if (isVEN) {
				stmt.setString(index++, "N");
            }
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; the list still grows to hold
            // every row.
            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                Product product = new Product(rs.getLong(1));
                product.setCode(rs.getString(2));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
						rs.getString(3)));
                resultArrayList.add(product);
            }
            return resultArrayList;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Null rather than an empty list signals that the query failed and the handler did not
        // rethrow.
        return null;

    }

    /**
     * @param productID
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllSizesWithCOGPrice(long productID) throws ServerArchipelException
    {
    	Connection con =  Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();

        String sqlStatement = null;
        long languageID = getSession().getCurrentLanguage().getID();
        int index;
        SizeDefinition sizeStar = null;
        try
        {
            sqlStatement = new StringBuilder(
                               "select distinct SD.SIZEDEFINITION_ID, SD.CODE, ")
					.append(
                               PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID",
                               "SIZEDEFINITION", String.valueOf(languageID)))
					.append(" from SIZEDEFINITION SD, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  ")
					.append("where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID ").append(
                               " and GWP.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID ")
					.append(" and GPL.CODE = ? ").append(" and GPL.PRICETYPE = ? ").toString();

			// First query: checks whether the special star size itself has a COG price for this
			// product; it reuses the base select with one extra bound parameter, so the base
			// select's three placeholders must come first.
			stmt = con.prepareStatement(sqlStatement	+ " AND SD.SIZEDEFINITION_ID = ? order by SD.CODE ");
            index = 1;
            stmt.setLong(index++, productID);

            stmt.setString(index++, getSSCogPriceTableCode()); 
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, getSpecialSizeStarID());
            rs = stmt.executeQuery();
            if (rs.next())
            {
                sizeStar = new SizeDefinition(rs.getLong(1));
                sizeStar.setCode(rs.getString(2));
				sizeStar.addDescription(new DescriptionObject('X', getSession()
                        .getCurrentLanguage(), rs.getString(3)));
            }
            // The star lookup's statement is closed here because stmt is reassigned below; only
            // the last statement is closed in finally.
            stmt.close();

            // Without size selection a single size is returned: the star size if priced, otherwise
            // the first priced size by code, or null when the product has no priced size at all.
            if (getSSCogSelectSizeFM() == false) {
            	if (sizeStar != null) {
            		resultArrayList.add(sizeStar);
            		return resultArrayList;
            	}
            	else {
            		stmt = con.prepareStatement(
                            sqlStatement + " order by SD.CODE ");
            		index = 1;
            		stmt.setLong(index++, productID);
                    stmt.setString(index++, getSSCogPriceTableCode()); 
					stmt.setLong(index++, 1L);
            		rs = stmt.executeQuery();
            		
            		if (rs.next())
                    {
                        SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                        sd.setCode(rs.getString(2));
                        sd.addDescription(new DescriptionObject('X', getSession()
								.getCurrentLanguage(), rs.getString(3)));
                        resultArrayList.add(sd);
                        return resultArrayList;
                    }
            		return null;
            	}
            }
            
            
            stmt = con.prepareStatement(sqlStatement	+ " order by SD.CODE ");
            index = 1;
            stmt.setLong(index++, productID);

            stmt.setString(index++, getSSCogPriceTableCode()); 
			stmt.setLong(index++, 1L);
            rs = stmt.executeQuery();

            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                sd.setCode(rs.getString(2));
				sd.addDescription(new DescriptionObject('X',
						getSession().getCurrentLanguage(), rs.getString(3)));
                resultArrayList.add(sd);
            }
            // a star size exists: list all sizes of the product instead
            if (sizeStar != null)
            {
                stmt.close();

                sqlStatement = new StringBuilder("select distinct PS.SIZEDEFINITION_ID, SD.CODE, ")
					.append(PersistenceDelegate.getCFsDescriptionSubSelect("PS.SIZEDEFINITION_ID",
                            "SIZEDEFINITION", String.valueOf(languageID)))
					.append(" from PRODUCTSIZE PS, SIZEDEFINITION SD ")
					.append("where  PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID order by SD.CODE ")
					.toString();

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, productID);
                rs = stmt.executeQuery();

                resultArrayList = new ArrayList(rs.getFetchSize());

                while (rs.next())
                {
                    SizeDefinition sd = new SizeDefinition(rs.getLong(1));
                    sd.setCode(rs.getString(2));
					sd.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                    // The distinct select can still return a size twice if the description
                    // sub-select yields different text; contains relies on SizeDefinition equality
                    // to drop such repeats.
                    if (!resultArrayList.contains(sd))
                    {
                        resultArrayList.add(sd);
                    }
                }
            }

            return resultArrayList;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

    /**
     * @param productID
     * @param sizeDefinitionID
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllFinMethodsWithCOGPrice(long productID, long sizeDefinitionID)
          throws ServerArchipelException
    {
    	Connection con =  Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = new ArrayList();

        String sqlStatement = null;

        long languageID = getSession().getCurrentLanguage().getID();

        int index;
        FinishingMethod finMethStar = null;
        try
        {

            sqlStatement = new StringBuilder("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, ")
                    .append(
                          PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID",
                          "FINISHINGMETHOD", String.valueOf(languageID)))
					.append(" from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL  ")
					.append(" where  GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID ").append(
                          " and GWP.PRODUCT_ID = ?  ").append(
                          " and (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?) ").append(
                          " and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID ").append(
                          " and GPL.CODE = ? ").append(" and GPL.PRICETYPE = ? ").toString();

			// The star finishing method is looked up under either the requested size or the star
			// size, so a price defined for the star size also applies to any concrete size.
			stmt = con.prepareStatement(sqlStatement
					+ " AND FM.FINISHINGMETHOD_ID = ? order by FM.CODE ");
            index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, getSpecialSizeStarID());

            stmt.setString(index++, getSSCogPriceTableCode()); 
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, getSpecialFinishingMethodID());
            rs = stmt.executeQuery();
            if (rs.next())
            {
                finMethStar = new FinishingMethod(rs.getLong(1));
                finMethStar.setCode(rs.getString(2));
				finMethStar.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                        rs.getString(3)));
            }
            stmt.close();

            // The main list excludes the star finishing method itself and keeps only methods that
            // are also linked to the product through PRODUCTFINISHINGMETHOD.
            sqlStatement = new StringBuilder("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, ")
					.append(PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID",
                          "FINISHINGMETHOD", String.valueOf(languageID)))
					.append(" from FINISHINGMETHOD FM, GENERALWASHPRICE GWP, GENERALPRICELIST GPL, PRODUCTFINISHINGMETHOD PFM  ")
					.append("where GWP.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID ").append(
                          " and GWP.PRODUCT_ID = ? and ").append(
                          " (GWP.SIZEDEFINITION_ID = ? or GWP.SIZEDEFINITION_ID = ?) ").append(
                          " and PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ").append(
                          " and FM.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID ").append(
                          " and GPL.CODE = ? and GPL.PRICETYPE = ? and FM.FINISHINGMETHOD_ID <> ? ").append(
                          " order by FM.CODE ").toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, getSpecialSizeStarID());
            stmt.setLong(index++, productID);

            stmt.setString(index++, getSSCogPriceTableCode()); 
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, getSpecialFinishingMethodID());
            rs = stmt.executeQuery();
                                    
            // Without size or finishing-method selection one method is returned: the first priced
            // non-star method, else, when the star method is priced, the first method linked to
            // the product, else null.
            if ( !getSSCogSelectSizeFM() )
            {
        		if (rs.next())
                {
                    FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                    fm.setCode(rs.getString(2));
					fm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),
                            rs.getString(3)));
                    resultArrayList.add(fm);
                    return resultArrayList;
                }
                if (finMethStar != null)
                {
                    stmt.close();
                    sqlStatement = new StringBuilder("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, ")
                          .append(
                                PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID",
                                "FINISHINGMETHOD", String.valueOf(languageID)))
					   .append(" from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM  ")
					   .append(" where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ").append(
                                " order by FM.CODE ").toString();
                    stmt = con.prepareStatement(sqlStatement);
                    index = 1;
                    stmt.setLong(index++, productID);
                    rs = stmt.executeQuery();
                    if (rs.next())
                    {
                        FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                        fm.setCode(rs.getString(2));
						fm.addDescription(new DescriptionObject('X',
                                getSession().getCurrentLanguage(), rs.getString(3)));
                        resultArrayList.add(fm);
                        return resultArrayList;
                    }
                }
                return null;
            }

            resultArrayList = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                fm.setCode(rs.getString(2));
				fm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs
                        .getString(3)));
                resultArrayList.add(fm);
            }

            // a star finishing method exists: list all finishing methods of the product instead
            if (finMethStar != null)
            {
                stmt.close();
                sqlStatement = new StringBuilder("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, ")
                      .append(PersistenceDelegate.getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID",
                            "FINISHINGMETHOD", String.valueOf(languageID)))
					  .append(" from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM  ").append(
                            " where PFM.PRODUCT_ID = ? and PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID ").append(
                            " order by FM.CODE ").toString();
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, productID);
                rs = stmt.executeQuery();
                resultArrayList = new ArrayList(rs.getFetchSize());

                while (rs.next())
                {
                    FinishingMethod fm = new FinishingMethod(rs.getLong(1));
                    fm.setCode(rs.getString(2));
					fm.addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(3)));
                    resultArrayList.add(fm);
                }
            }
            return resultArrayList;
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

    /**
     * @param b
     */
    @Override
    public void setWashCOGPriceSeparate(boolean b)
    {
        washCOGPriceSeparate = b;
    }

    /**
     * Get Price list per Invoice frequency
     * 
     * @param plpc
     * @throws ServerArchipelException
     */
    public ArrayList getAllCustomerInvoiceFrequencyPrices(ProductListPerCustomer plpc)
          throws ServerArchipelException
    {

        // Only lists whose rent price depends on invoice frequency have these rows; for all others
        // the result is null, not an empty list.
        if (!plpc.isInvoiceFreqRelatedRentPrice())
            return null;

        Connection con =  Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            String sqlStatement = new StringBuilder("select CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, INVOICEFREQUENCYNUMBER, " 
			                + "SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n "
					        +", CREATIONTIMESTAMP \n")
					.append((hasPriceRatification()) ?" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "") 
					.append(" , SIZEBILLINGGROUP_ID ")
					.append("from CUSTOMERRENTPRICE ")
					.append("where PRODUCTLISTPERCUSTOMER_ID = ? and ")
					.append("TYPEOFRENT = ?")
					.toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // Rows are filtered by the rent type derived from the under-use flag, and the same
            // value is stored on each price, so loaded prices always carry the type they were
            // selected with.
            stmt.setInt(2, plpc.getRentType(hasUnderUse()));
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            while (rs.next())
            {
                // column positions depend on whether the ratification columns are selected
                byte index = 1;            	
                byte idIndex = index++;
                byte priceIndex = index++;
                byte startDateIndex = index++;
                byte invoiceFreqIndex = index++;
                byte systemUserIndex = index++;
                byte timestampIndex = index++;
                byte creationUserIndex = index++;
                byte creationTimestampIndex = index++;
                byte ratificationStartIndex = 0;
                byte ratificationUserIndex = 0;
                byte ratificationTimestampIndex = 0;
                if (hasPriceRatification()) {
                    ratificationStartIndex = index++;
                    ratificationUserIndex = index++;
                    ratificationTimestampIndex = index++;
                }
                
                byte sizeBillingGroupIndex = index++;
                long sizeBillingGroupID;
                
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(idIndex));
                crp.setPrice(rs.getDouble(priceIndex));
                crp.setStartDate(rs.getDate(startDateIndex));
                crp.setProductListPerCustomer(plpc);
                crp.setInvoiceFrequencyNumber(rs.getInt(invoiceFreqIndex));
                crp.setTypeOfRent((byte)plpc.getRentType(hasUnderUse()));
                crp.setSystemUserID(rs.getLong(systemUserIndex));
                crp.setTimestamp(rs.getTimestamp(timestampIndex));
                
                crp.setCreationUserID(rs.getLong(creationUserIndex));
                crp.setCreationTimestamp(rs.getTimestamp(creationTimestampIndex));                    

                if (hasPriceRatification())
                {
                    crp.setRatificationStartDate(rs.getDate(ratificationStartIndex));
                    crp.setRatificationUserID(rs.getLong(ratificationUserIndex));                
                    crp.setRatificationTimestamp(rs.getTimestamp(ratificationTimestampIndex));                    
                }
                // SIZEBILLINGGROUP_ID is nullable; getLong returns 0 for SQL NULL, so wasNull is
                // the only way to tell "no group" from an ID of 0.
                sizeBillingGroupID = rs.getLong(sizeBillingGroupIndex);
                if ( !rs.wasNull() )
                {
                    crp.setSizeBillingGroup( new SizeBillingGroup( sizeBillingGroupID) );
                    // Each price with a group triggers one extra load through pdSizeBillingGroup
                    // on the same thread's transaction, so a list of n prices may cost n further
                    // queries.
                    pdSizeBillingGroup.load( crp.getSizeBillingGroup() );                                    
                }
                                
                al.add(crp);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // On an exception the handler runs and whatever has been collected so far is returned,
        // which may be null if the failure came before the list was created.
        return al;
    }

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

	@Override
	public GenericSpecialChargePrice findSpecialChargePrice(ArrayList priceLists,
			SpecialCharge specialCharge, Customer customer, Date date)
			throws ServerArchipelException {
		GenericSpecialChargePrice price;

		// ако нямаме ценоразпис, нашите услуги не са нужни
		if (priceLists == null || priceLists.size() == 0)
			return null;

		// Price lists are tried in list order, and the first one that yields a price wins. The
		// caller's ordering therefore decides precedence, and the winning list's priority is
		// copied onto the returned price.
		for (Iterator it = priceLists.iterator(); it.hasNext();) { // ценоразпис по ценоразпис
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
			// An entry with no general price list stands for the customer's own prices. The date
			// passed on here always limits the search to start dates on or before it.
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				// отиди в цена по клиент
				price = findCustomerSpecialChargePrice(specialCharge, customer, date);
			} else {
				// отиди в цена по общ ценоразпис
				price = findGeneralSpecialChargePrice(priceListPerCustomer.getGeneralPriceList(),
						specialCharge, date);
			}
			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		} // ценоразпис по ценоразпис
		return null;
	}

	private GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge,
			Customer customer, Date date) throws ServerArchipelException {
		return findCustomerSpecialChargePrice(specialCharge, customer, date, true);
	}

	@Override
	public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge,
					Customer customer, Date date, boolean searchPriorTo) throws ServerArchipelException{
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select CUSTOMERSPECIALCHARGEPRICE_ID, PRICE, STARTDATE, PERCENTAGE, MINIMUMAMOUNT, "
					+ "MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP " +
					" from CUSTOMERSPECIALCHARGEPRICE " +
					"where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? ";
			// With searchPriorTo false the date filter is dropped and date is never bound, so the
			// row returned is the one with the latest STARTDATE overall, even if that date is
			// still in the future.
			if(searchPriorTo)
				sqlStatement += "and STARTDATE <= ? ";
			sqlStatement += "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, specialCharge.getID());
			if(searchPriorTo)
				stmt.setDate(3, date);
			rs = stmt.executeQuery();
			int i;
			if (!rs.next())
				return null;

			i = 1;
			// Columns are read by a running index in SELECT order. CUSTOMER and SPECIALCHARGE are
			// set between the amounts and SYSTEMUSER_ID without reading a column, so i still
			// points at SYSTEMUSER_ID afterwards.
			CustomerSpecialChargePrice cscp = new CustomerSpecialChargePrice(rs.getLong(i++));
			cscp.setPrice(rs.getDouble(i++));
			cscp.setStartDate(rs.getDate(i++));
			cscp.setPercentage(rs.getDouble(i++));					
			// A SQL NULL in MINIMUMAMOUNT is stored as -999.0 rather than 0, so a real zero
			// minimum and a missing minimum stay distinguishable. MAXIMUMAMOUNT below follows the
			// same rule.
			double chargePrice = rs.getDouble(i++);
			if (!rs.wasNull())
				cscp.setMinimumAmount(chargePrice);
			else
				cscp.setMinimumAmount(-999.0);
			chargePrice = rs.getDouble(i++);
			if (!rs.wasNull())
				cscp.setMaximumAmount(chargePrice);
			else
				cscp.setMaximumAmount(-999.0);
			cscp.setCustomer(customer);
			cscp.setSpecialCharge(specialCharge);

			cscp.setSystemUserID(rs.getLong(i++));
			cscp.setTimestamp(rs.getTimestamp(i++));
			return cscp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public GenericSpecialChargePrice findGeneralSpecialChargePrice(
			GeneralPriceList generalPriceList, SpecialCharge specialCharge,
			Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select GENERALSPECIALCHARGEPRICE_ID, PRICE, STARTDATE, "
					+ "PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP from "
					+ "GENERALSPECIALCHARGEPRICE where GENERALPRICELIST_ID = ? and SPECIALCHARGE_ID = ? and STARTDATE <= ? order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, generalPriceList.getID());
			stmt.setLong(2, specialCharge.getID());
			stmt.setDate(3, date);
			rs = stmt.executeQuery();

			// Only the first row is used. Because of "order by STARTDATE desc" this is the price
			// with the latest start date on or before the given date.
			if (!rs.next())
				return null;

			GeneralSpecialChargePrice gscp = new GeneralSpecialChargePrice(rs.getLong(1));
			gscp.setPrice(rs.getDouble(2));
			gscp.setStartDate(rs.getDate(3));
			gscp.setPercentage(rs.getDouble(4));
			
			// getDouble returns 0 for SQL NULL, so wasNull must be checked right after it, before
			// any other column is read. A missing bound becomes -999.0, the same marker the
			// customer queries use.
			double angPrice = rs.getDouble(5);
			if (rs.wasNull())
				gscp.setMinimumAmount(-999.0);
			else
				gscp.setMinimumAmount(angPrice); 
			
			angPrice = rs.getDouble(6);
			if (rs.wasNull())
				gscp.setMaximumAmount(-999.0);
			else
				gscp.setMaximumAmount(angPrice); 
			
			gscp.setSystemUserID(rs.getLong(7));
			gscp.setTimestamp(rs.getTimestamp(8));
			gscp.setGeneralPriceList(generalPriceList);
			gscp.setSpecialCharge(specialCharge);
			return gscp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}


	public ArrayList getAllCustomerSpecialChargePrices(
			CustomerSpecialCharge csc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select CUSTOMERSPECIALCHARGEPRICE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, "
					+ "MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP  from CUSTOMERSPECIALCHARGEPRICE "
					+ "where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, csc.getCustomer().getID());
			// The special charge id is taken from csc.getID(), the same id that is then wrapped
			// into a new SpecialCharge on each row.
			stmt.setLong(2, csc.getID());
			rs = stmt.executeQuery();
			// Unlike the single-price lookups, this query has no date filter and no ORDER BY, so
			// every price row comes back in the order the database returns it.
			al = new ArrayList<GenericPrice>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// column 1 is the id, already read
				int i = 2;
				CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(
						id);
				customerspecialchargeprice.setCustomer(new Customer(csc
						.getCustomer().getID()));
				customerspecialchargeprice.setSpecialCharge(new SpecialCharge(
						csc.getID()));
				customerspecialchargeprice.setStartDate(rs.getDate(i++));
				customerspecialchargeprice.setPrice(rs.getDouble(i++));
				customerspecialchargeprice.setPercentage(rs.getDouble(i++));
				double chargePrice = rs.getDouble(i++);
				if (!rs.wasNull())
					customerspecialchargeprice.setMinimumAmount(chargePrice);
				else
					customerspecialchargeprice.setMinimumAmount(-999.0);
				chargePrice = rs.getDouble(i++);
				if (!rs.wasNull())
					customerspecialchargeprice.setMaximumAmount(chargePrice);
				else
					customerspecialchargeprice.setMaximumAmount(-999.0);
				customerspecialchargeprice.setSystemUserID(rs.getLong(i++));
				customerspecialchargeprice.setTimestamp(rs.getTimestamp(i++));
				al.add(customerspecialchargeprice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	private ArrayList findCustomerSalesPrices(ProductListPerCustomer plpc, int priority) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CustomerSalesPrice csp = null;
		ArrayList al = null;

		// Without a product and a size definition no query is run, and an empty list is returned
		// rather than null.
		if(plpc.getProduct() == null || plpc.getSizeDefinition() == null)
			return new ArrayList();

		try {
			String sqlStatement =
				(new StringBuilder(
						" select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, "
					+ " VOLUMEPRICE, SYSTEMUSER_ID, TIMESTAMP ").append(" , CREATIONUSER_ID \n")
					.append(" , CREATIONTIMESTAMP \n")
					.append(hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
					.append(" , SIZEBILLINGGROUP_ID \n")
				.append(" from CUSTOMERSALESPRICE "))
				.append(" where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ")
				.append(" order by STARTDATE desc, VOLUMEPRICE desc, nvl(SIZEBILLINGGROUP_ID, 0) ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			al = new ArrayList (rs.getFetchSize());
			while (rs.next()) {
				int i = 1;
				csp = new CustomerSalesPrice (rs.getLong(i++));
				csp.setPrice(rs.getDouble(i++));
				csp.setStartDate(rs.getDate(i++));
				csp.setCustomerID(plpc.getCustomerID());
				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(plpc.getSizeDefinition());
				csp.setVolume(rs.getInt(i++));
				csp.setSystemUserID(rs.getLong(i++));
				csp.setTimestamp(rs.getTimestamp(i++));
				csp.setPriority(priority);
				csp.setCreationUserID(rs.getLong(i++));
				csp.setCreationTimestamp(rs.getTimestamp(i++));
				// The ratification columns exist in the SELECT only when the flag is on. Skipping
				// this branch keeps the running index in line for SIZEBILLINGGROUP_ID.
				if (hasPriceRatification()) {
					csp.setRatificationStartDate(rs.getDate(i++));
					csp.setRatificationUserID(rs.getLong(i++));
					csp.setRatificationTimestamp(rs.getTimestamp(i++));
				}
				long sizeBillingGroupID = rs.getLong(i++);
				// A null SIZEBILLINGGROUP_ID leaves the price without a group. Otherwise the group
				// is loaded in full through pdSizeBillingGroup for each row.
				if(!rs.wasNull()) {
					csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(csp.getSizeBillingGroup());
				}
				al.add(csp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	private ArrayList<GeneralSalesPrice> findAllGeneralSalesPrices(GeneralPriceList gpl, ProductListPerCustomer plpc, Date date, int priority) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GeneralSalesPrice gsp  = null;

		ArrayList<GeneralSalesPrice> al = new ArrayList<GeneralSalesPrice>();
		try {
			Connection con= Transaction.getConnection();
			String sqlStatement = (("SELECT "
					+ "gsp.generalsalesprice_id, gsp.startdate, gsp.price,"
					+ " gsp.volumeprice, gsp.systemuser_id, gsp.timestamp,"
					+ " gsp.creationuser_id, gsp.creationtimestamp ")
					+ (hasPriceRatification() ? ", gsp.ratificationstartdate, "
							+ "gsp.ratificationuser_id, gsp.ratificationtimestamp " : "")
					+ (", gsp.sizebillinggroup_id ")
					+ "FROM generalsalesprice gsp WHERE ")
					+ "gsp.generalpricelist_id = ? AND gsp.product_id = ? AND gsp.sizedefinition_id = ? and trunc(gsp.startdate) <= trunc(?) ORDER BY gsp.startdate desc, gsp.volumeprice desc";

			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gpl.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setDate(4, date);
			rs = stmt.executeQuery();
			int i = 1;
			while (rs.next())
			{
				i = 1;
				gsp = new GeneralSalesPrice();
				gsp.setID(rs.getLong(i++));
				gsp.setStartDate(rs.getDate(i++));
				gsp.setPrice(rs.getDouble(i++));
				gsp.setVolume(rs.getInt(i++));
				gsp.setSystemUserID(rs.getLong(i++));
				gsp.setTimestamp(rs.getTimestamp(i++));
				gsp.setCreationUserID(rs.getLong(i++));
				gsp.setCreationTimestamp(rs.getTimestamp(i++));
				if (hasPriceRatification()) {
					gsp.setRatificationStartDate(rs.getDate(i++));
					gsp.setRatificationUserID(rs.getLong(i++));
					gsp.setRatificationTimestamp(rs.getTimestamp(i++));
				}
				long sizeBillingGroupID = rs.getLong(i++);
				if(!rs.wasNull()) {
					gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
				}
				gsp.setPriority(priority);
				gsp.setGeneralPriceList(gpl);
				al.add(gsp);
			}
			// Returns an empty list when nothing matches but null on error, whereas
			// findCustomerSalesPrices can return a partly filled list.
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns a statement that is bound but not yet executed, or null if preparing or binding
	 * fails. The caller owns it and must close it.
	 */
	private PreparedStatement selectCustomerEmblemSalesPrice(EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// This query has no ORDER BY, so when several rows start on or before date, which one
			// comes first is left to the database.
			String sqlStatement = "select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, " +
					"SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID from CUSTOMERSALESPRICE " +
					"where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and STARTDATE <= ? ";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, etl.getCustomerID());
			stmt.setLong(i++, etl.getProduct().getID());
			stmt.setLong(i++, etl.getSizeDefinition().getID());
			stmt.setDate(i++, date);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return stmt;
	}
	
	public PersistentObject findCustomerEmblemSalesPrice(EmblemTemplateLine etl, Date date)  throws ServerArchipelException {
		ResultSet rs = null;
		CustomerSalesPrice csp;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerEmblemSalesPrice(etl, date);
			// If selectCustomerEmblemSalesPrice returned null, this call throws. The catch below
			// turns that into a null result.
			rs = stmt.executeQuery();
			GenericPrice po = null;

			if (!rs.next())
				return null;

			csp = new CustomerSalesPrice(rs.getLong(1));
			csp.setPrice(rs.getDouble(2));
			csp.setStartDate(rs.getDate(3));
			// The customer id is taken from the emblem template rather than from
			// etl.getCustomerID(), which is the one bound in the query. The size definition is
			// rebuilt from column 6.
			csp.setCustomerID(etl.getEmblemTemplate().getCustomer().getID());
			csp.setProduct(etl.getProduct());
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			// Columns 4 and 5 are SYSTEMUSER_ID and TIMESTAMP; SIZEDEFINITION_ID is column 6.
			csp.setSystemUserID(rs.getLong(4));
			csp.setTimestamp(rs.getTimestamp(5));
			po = csp;
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private ArrayList getAllCustomerSalesPrice(EmblemTemplateLine etl) throws ServerArchipelException {
		Connection con= Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CustomerSalesPrice csp = null;
		ArrayList al = null;

		if(etl.getProduct() == null || etl.getSizeDefinition() == null)
			return new ArrayList();

		try {
			// This is the same layout as findCustomerSalesPrices but without VOLUMEPRICE and
			// without ordering, so column positions differ between the two readers.
			String sqlStatement =
				(new StringBuilder(
						"select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, "
					+ "SYSTEMUSER_ID, TIMESTAMP ").append(" , CREATIONUSER_ID \n")
					.append(" , CREATIONTIMESTAMP \n")
					.append(hasPriceRatification() ? ", RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
					.append(" , SIZEBILLINGGROUP_ID \n")
					.append("from CUSTOMERSALESPRICE "))
					.append("where CUSTOMER_ID = ? and ")
					.append("PRODUCT_ID = ? and ")
					.append("SIZEDEFINITION_ID = ? ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, etl.getCustomerID());
			stmt.setLong(2, etl.getProduct().getID());
			stmt.setLong(3, etl.getSizeDefinition().getID());
			rs = stmt.executeQuery();
			al = new ArrayList (rs.getFetchSize());
			while (rs.next()) {
				int i = 1;
				csp = new CustomerSalesPrice (rs.getLong(i++));
				csp.setPrice(rs.getDouble(i++));
				csp.setStartDate(rs.getDate(i++));
				csp.setCustomerID(etl.getCustomerID());
				csp.setProduct(etl.getProduct());
				csp.setSizeDefinition(etl.getSizeDefinition());
				csp.setSystemUserID(rs.getLong(i++));
				csp.setTimestamp(rs.getTimestamp(i++));
				csp.setCreationUserID(rs.getLong(i++));
				csp.setCreationTimestamp(rs.getTimestamp(i++));
				if (hasPriceRatification()) {
					csp.setRatificationStartDate(rs.getDate(i++));
					csp.setRatificationUserID(rs.getLong(i++));
					csp.setRatificationTimestamp(rs.getTimestamp(i++));
				}
				long sizeBillingGroupID = rs.getLong(i++);
				if(!rs.wasNull()) {
					csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(csp.getSizeBillingGroup());
				}
				al.add(csp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	private GenericPrice findGeneralEmblemSalesPrice(GeneralPriceList generalPriceList, EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// selectGeneralEmblemSalesPrice is expected to select id, price, start date, user,
			// timestamp and size definition, in that column order.
			stmt = selectGeneralEmblemSalesPrice(generalPriceList, etl, date);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			GenericPrice po = null;
			GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
			gsp.setPrice(rs.getDouble(2));
			gsp.setStartDate(rs.getDate(3));
			gsp.setGeneralPriceList(generalPriceList);
			gsp.setProduct(etl.getProduct());
			gsp.setSizeDefinition(new SizeDefinition (rs.getLong(6)));
			gsp.setSystemUserID(rs.getLong(4));
			gsp.setTimestamp(rs.getTimestamp(5));
			po = gsp;
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

    private PreparedStatement selectGeneralEmblemSalesPrice(GeneralPriceList generalPriceList,
            EmblemTemplateLine etl,
            Date date)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // With a date the query filters STARTDATE <= date but adds no ordering; without a date
            // it returns every start date, newest first. The caller receives the prepared
            // statement unexecuted and must close it.
            String sqlStatement = "select "
                    + "GENERALSALESPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP, "
                    + "SIZEDEFINITION_ID "
                    + "from GENERALSALESPRICE "
                    + "where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and "
                    + "SIZEDEFINITION_ID = ?  "
                    + (date != null ? " and STARTDATE <= ? " : " order by STARTDATE desc");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, generalPriceList.getID());
            stmt.setLong(index++, etl.getProduct().getID());
            stmt.setLong(index++, etl.getSizeDefinition().getID());

            // The date parameter is bound only when the date clause was appended; the placeholder
            // count must stay in step with the SQL text built above. With a date there is no ORDER
            // BY, so rows come back in no defined STARTDATE order.
            if (date != null) {
                stmt.setDate(index++, date);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        return stmt;
    }

    @Override
    public ArrayList getAllCustomerLoanPrices(ProductListPerCustomer plpc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerRentPrice> al = null;
        try {
            // Only rows with TYPEOFRENT 10 (loan rent) are selected. The same value is set on each
            // built object, so the filter and the setter must change together.
            String sqlStatement = "select "
                    + "CUSTOMERRENTPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + " , CREATIONUSER_ID \n"
                    + " , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERRENTPRICE "
                    + "where PRODUCTLISTPERCUSTOMER_ID = ? and "
                    + "TYPEOFRENT = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            // loan rent type
            stmt.setInt(2, 10);
            rs = stmt.executeQuery();

            // getFetchSize() is only a driver hint and may be zero; it sizes the list's initial
            // capacity and does not cap the number of rows read.
            al = new ArrayList<>(rs.getFetchSize());
            CustomerRentPrice crp;
            while (rs.next()) {
                // Columns are read strictly by position, so the order of the getters must match
                // the SELECT list exactly, including the three ratification columns that are
                // present only when hasPriceRatification() is true.
                byte columnIndex = 1;
                crp = new CustomerRentPrice(rs.getLong(columnIndex++));
                crp.setPrice(rs.getDouble(columnIndex++));
                crp.setStartDate(rs.getDate(columnIndex++));
                crp.setProductListPerCustomer(plpc);
                crp.setTypeOfRent(10);
                crp.setSystemUserID(rs.getLong(columnIndex++));
                crp.setTimestamp(rs.getTimestamp(columnIndex++));
                crp.setCreationUserID(rs.getLong(columnIndex++));
                crp.setCreationTimestamp(rs.getTimestamp(columnIndex++));

                // This check must agree with the one used when building the SQL; if the two
                // disagree, the reads run past the selected columns or skip them.
                if (hasPriceRatification()) {
                    crp.setRatificationStartDate(rs.getDate(columnIndex++));
                    crp.setRatificationUserID(rs.getLong(columnIndex++));
                    crp.setRatificationTimestamp(rs.getTimestamp(columnIndex++));
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns every customer wash price for the given price type, in no defined order. The
     * washType is both the filter and the value stamped on each result.
     */
    public ArrayList getAllCustomerWashPricesType(ProductListPerCustomer plpc, int washType)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerWashPrice> al = null;
        try {
            String sqlStatement = "select "
                    + "CUSTOMERWASHPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + " , CREATIONUSER_ID \n"
                    + " , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERWASHPRICE "
                    + "where PRODUCTLISTPERCUSTOMER_ID = ? and "
                    + "PRICETYPE = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            stmt.setInt(2, washType);
            rs = stmt.executeQuery();

            al = new ArrayList<>(rs.getFetchSize());
            CustomerWashPrice crp;
            while (rs.next()) {
                byte columnIndex = 1;
                crp = new CustomerWashPrice(rs.getLong(columnIndex++));
                crp.setPrice(rs.getDouble(columnIndex++));
                crp.setStartDate(rs.getDate(columnIndex++));
                crp.setProductListPerCustomer(plpc);
                crp.setPriceType(washType);
                crp.setSystemUserID(rs.getLong(columnIndex++));
                crp.setTimestamp(rs.getTimestamp(columnIndex++));
                crp.setCreationUserID(rs.getLong(columnIndex++));
                crp.setCreationTimestamp(rs.getTimestamp(columnIndex++));
                if (hasPriceRatification()) {
                    crp.setRatificationStartDate(rs.getDate(columnIndex++));
                    crp.setRatificationUserID(rs.getLong(columnIndex++));
                    crp.setRatificationTimestamp(rs.getTimestamp(columnIndex++));
                }
                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    private GenericPrice findCustomerLoanPrice(ProductListPerCustomer plpc, Date startDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GenericPrice po = null;
        try {
            // The newest price whose STARTDATE is on or before startDate wins, because rows are
            // sorted descending and only the first is read. For example, rows starting 1 Jan and 1
            // Mar with startDate 15 Feb yield the 1 Jan price.
            String sqlStatement
                    = "select "
                    + "CUSTOMERRENTPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + "from CUSTOMERRENTPRICE "
                    + "where PRODUCTLISTPERCUSTOMER_ID = ? and "
                    + "STARTDATE <= ? and "
                    + "TYPEOFRENT = ? "
                    + "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpc.getID());
            stmt.setDate(2, startDate);
            // loan rent type
            stmt.setInt(3, 10);
            rs = stmt.executeQuery();
            if (rs.next()) {
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                crp.setPrice(rs.getDouble(2));
                crp.setStartDate(rs.getDate(3));
                crp.setProductListPerCustomer(plpc);
                crp.setTypeOfRent(10);
                crp.setSystemUserID(rs.getLong(4));
                crp.setTimestamp(rs.getTimestamp(5));
                po = crp;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return po;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    private GenericPrice findGeneralLoanRentPrice(GeneralPriceList generalPriceList,
            ProductListPerCustomer plpc,
            Date date)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GeneralRentPrice grp;
        GenericPrice po;
        try {
            // Looks up the general loan price for the exact product, size and finishing method of
            // the customer's product line. The newest start date on or before the given date wins.
            String sqlStatement
                    = "select "
                    + "GENERALRENTPRICE_ID, "
                    + "GENERALPRICELIST_ID, "
                    + "TIMESTAMP, "
                    + "SYSTEMUSER_ID, "
                    + "PRICE, "
                    + "STARTDATE "
                    + "from GENERALRENTPRICE "
                    + "where GENERALPRICELIST_ID = ? and "
                    + "PRODUCT_ID = ? and "
                    + "SIZEDEFINITION_ID =? and "
                    + "FINISHINGMETHOD_ID = ? and "
                    + "STARTDATE <= ? and "
                    + "TYPEOFRENT = ? "
                    + "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceList.getID());
            stmt.setLong(2, plpc.getProduct().getID());
            stmt.setLong(3, plpc.getSizeDefinition().getID());
            stmt.setLong(4, plpc.getFinishingMethod().getID());
            stmt.setDate(5, date);
            // loan rent type
            stmt.setInt(6, 10);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Columns are read by fixed position; column 2, the price list id, is skipped
                // because the passed-in list object is attached instead.
                grp = new GeneralRentPrice(rs.getLong(1));
                grp.setGeneralPriceList(generalPriceList);
                grp.setProduct(plpc.getProduct());
                grp.setSizeDefinition(plpc.getSizeDefinition());
                grp.setFinishingMethod(plpc.getFinishingMethod());
                grp.setTimestamp(rs.getTimestamp(3));
                grp.setSystemUserID(rs.getLong(4));
                grp.setPrice(rs.getDouble(5));
                grp.setStartDate(rs.getDate(6));
                grp.setTypeOfRent(10);
                po = grp;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    /**
     * Every residential rent price for the customer, product, size and finishing method is
     * returned, in no defined order. TYPEOFRENT is not filtered here; 9 is stamped on each result.
     */
    public ArrayList<CustomerResidentialRentPrice> getAllCustomerResidentialRentPrices(
            ResidentialRent rentParent) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<CustomerResidentialRentPrice> al = null;
        try {
            String sqlStatement
                    = "select "
                    + "CUSTOMERRESIDENTALRENTPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + " , CREATIONUSER_ID \n"
                    + " , CREATIONTIMESTAMP \n"
                    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
                    + "from CUSTOMERRESIDENTIALRENTPRICE "
                    + "where CUSTOMER_ID = ? "
                    + "AND PRODUCT_ID = ? "
                    + "AND SIZEDEFINITION_ID = ? "
                    + "AND FINISHINGMETHOD_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            rs = stmt.executeQuery();

            al = new ArrayList<>(rs.getFetchSize());
            CustomerResidentialRentPrice crp;
            while (rs.next()) {
                byte columnIndex = 1;
                crp = new CustomerResidentialRentPrice(rs.getLong(columnIndex++));
                crp.setPrice(rs.getDouble(columnIndex++));
                crp.setStartDate(rs.getDate(columnIndex++));
                // residential rent type
                crp.setTypeOfRent(9);
                crp.setSystemUserID(rs.getLong(columnIndex++));
                crp.setTimestamp(rs.getTimestamp(columnIndex++));
                crp.setProduct(rentParent.getProduct());
                crp.setSizeDefinition(rentParent.getSizedefinition());
                crp.setFinishingMethod(rentParent.getFinishingMethod());
                crp.setCustomer(rentParent.getCustomer());
                crp.setCreationUserID(rs.getLong(columnIndex++));
                crp.setCreationTimestamp(rs.getTimestamp(columnIndex++));
                if (hasPriceRatification()) {
                    crp.setRatificationStartDate(rs.getDate(columnIndex++));
                    crp.setRatificationUserID(rs.getLong(columnIndex++));
                    crp.setRatificationTimestamp(rs.getTimestamp(columnIndex++));
                }

                al.add(crp);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the newest residential rent price effective on or before startDate, or null if there
     * is none. The ratification columns are not loaded here, and the type of rent is not set on
     * the result.
     */
    @Override
    public GenericPrice findCustomerResidentialRentPrice(ResidentialRent rentParent, Date startDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomerResidentialRentPrice price = null;
        try {
            String sqlStatement= "select "
                    + "CUSTOMERRESIDENTALRENTPRICE_ID, "
                    + "PRICE, "
                    + "STARTDATE, "
                    + "SYSTEMUSER_ID, "
                    + "TIMESTAMP "
                    + "from CUSTOMERRESIDENTIALRENTPRICE "
                    + "where CUSTOMER_ID = ? "
                    + "AND PRODUCT_ID = ? "
                    + "AND SIZEDEFINITION_ID = ? "
                    + "AND FINISHINGMETHOD_ID = ? "
                    + "and STARTDATE <= ? "
                    + "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rentParent.getCustomer().getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, startDate);
            rs = stmt.executeQuery();
            byte columnIndex;
            if (rs.next()) {
                columnIndex = 1;
                CustomerResidentialRentPrice crp = new CustomerResidentialRentPrice(rs.getLong(columnIndex++));
                crp.setPrice(rs.getDouble(columnIndex++));
                crp.setStartDate(rs.getDate(columnIndex++));
                crp.setSystemUserID(rs.getLong(columnIndex++));
                crp.setTimestamp(rs.getTimestamp(columnIndex++));
                crp.setProduct(rentParent.getProduct());
                crp.setSizeDefinition(rentParent.getSizedefinition());
                crp.setFinishingMethod(rentParent.getFinishingMethod());
                crp.setCustomer(rentParent.getCustomer());
                return (GenericPrice) crp;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return (GenericPrice) price;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Same lookup as the general loan price, but for rent type 9 (residential) and keyed by the
     * residential rent's product, size and finishing method.
     */
    private GenericPrice findGeneralResidentialRentPrice(GeneralPriceList generalPriceList,
            ResidentialRent rentParent,
            Date date)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GeneralRentPrice grp;
        GenericPrice po;
        try {
            String sqlStatement
                    = "select "
                    + "GENERALRENTPRICE_ID, "
                    + "GENERALPRICELIST_ID, "
                    + "TIMESTAMP, "
                    + "SYSTEMUSER_ID, "
                    + "PRICE, "
                    + "STARTDATE "
                    + "from GENERALRENTPRICE "
                    + "where GENERALPRICELIST_ID = ? and "
                    + "PRODUCT_ID = ? and "
                    + "SIZEDEFINITION_ID =? and "
                    + "FINISHINGMETHOD_ID = ? and "
                    + "STARTDATE <= ? and "
                    + "TYPEOFRENT = ? "
                    + "order by STARTDATE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, generalPriceList.getID());
            stmt.setLong(2, rentParent.getProduct().getID());
            stmt.setLong(3, rentParent.getSizedefinition().getID());
            stmt.setLong(4, rentParent.getFinishingMethod().getID());
            stmt.setDate(5, date);
            // residential rent type
            stmt.setInt(6, 9);
            rs = stmt.executeQuery();
            if (rs.next()) {
                grp = new GeneralRentPrice(rs.getLong(1));
                grp.setGeneralPriceList(generalPriceList);
                grp.setProduct(rentParent.getProduct());
                grp.setSizeDefinition(rentParent.getSizedefinition());
                grp.setFinishingMethod(rentParent.getFinishingMethod());
                grp.setTimestamp(rs.getTimestamp(3));
                grp.setSystemUserID(rs.getLong(4));
                grp.setPrice(rs.getDouble(5));
                grp.setStartDate(rs.getDate(6));
                grp.setTypeOfRent(9);
                po = grp;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return po;
    }

    @Override
    public ArrayList loadBothPricelists(long contractID,
            int pricetype,
            long custID,
            Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        GeneralPriceList gpl = null;
        try {
            // Selects the price lists linked both to the contract and to the customer, keeping
            // only contract lines whose start and end dates enclose the date. Both date
            // placeholders take the same date.
            String sqlStatement
                    = "select cpl.generalpricelist_id,\n"
                    + "       gpl.pricetype,\n"
                    + "       gpl.code,\n"
                    + "       gpl.description,\n"
                    + "       gpl.active,\n"
                    + "       gpl.autopriceupdate,\n"
                    + "       gpl.priceindexcode,\n"
                    + "       gpl.currency_id,\n"
                    + "       gpl.systemuser_id,\n"
                    + "       gpl.timestamp,\n"
                    + "       gpl.USAGE,\n"
                    + "       gpl.USERGROUP_ID,\n"
                    + "       gpl.AUTHORISED_ID,\n"
                    + "       gpl.AUTHORISEDTIMESTAMP \n"
                    + "  from contractpricelist cpl, GENERALPRICELIST gpl, pricelistpercustomer pricelpc\n"
                    + " where cpl.contract_id = ?\n"
                    + "   and gpl.generalpricelist_id = cpl.generalpricelist_id\n"
                    + "   and pricelpc.generalpricelist_id = gpl.generalpricelist_id\n"
                    + "   and pricelpc.customer_id = ?\n"
                    + "   and cpl.startdate <= ? "
                    + "  and cpl.enddate >= ?"
                    + (pricetype > -1 ? " and gpl.pricetype = ? "
                                    : "")
                    + "   order by pricelpc.priority asc, cpl.startdate desc";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractID);
            stmt.setLong(idx++, custID);
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            if (pricetype > -1) {
                stmt.setInt(idx++, pricetype);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                gpl = new GeneralPriceList(rs.getLong(idx++), false);
                gpl.setPriceType(rs.getShort(idx++));
                gpl.setCode(rs.getString(idx++));
                gpl.setDescription(rs.getString(idx++));
                // ACTIVE and AUTOPRICEUPDATE are treated as "Y" flags; any other value means
                // false. A null column value throws here and goes to the catch block.
                gpl.setActive(rs.getString(idx++).equals("Y"));
                gpl.setAutoPriceUpdate(rs.getString(idx++).equals("Y"));
                gpl.setPriceIndexCode(rs.getString(idx++));
                gpl.setCurrency(new Currency(rs.getLong(idx++)));
                gpl.setSystemUserID(rs.getLong(idx++));
                gpl.setTimestamp(rs.getTimestamp(idx++));
                gpl.setUsage(rs.getInt(idx++));
                // USERGROUP_ID and AUTHORISED_ID may be null; wasNull() keeps a SQL null from
                // turning into an id of 0, and the reference is left unset.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setUserGroup(new UserGroup(id));
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    gpl.setAuthorisedUser(new SysUserProfile(id));
                }
                gpl.setAuthorisedTimestamp(rs.getTimestamp(idx++));
                // Each loaded list is flagged 'X' so it is marked as having come from the
                // database.
                gpl.setDbFlag('X');
                all.add(gpl);
            }
        } catch (Exception e) {
            // On failure, the lists already read are returned rather than an empty or null result.
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

	private PreparedStatement selectCustomerEasyCarePrice(
			ProductListPerCustomer plpc, Date refDate,
			boolean searchPriorTo, boolean searchAny)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = "SELECT cecp.customereasycareprice_id,\n" +
					"       cecp.productlistpercustomer_id,\n" +
					"       cecp.price,\n" +
					"       cecp.startdate,\n" +
					"       cecp.systemuser_id,\n" +
					"       cecp.timestamp, 1\n" +
					"  FROM customereasycareprice cecp, productlistpercustomer plpc\n" +
					" where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
					"   and plpc.customer_id = ?\n" +
					"   and plpc.product_id = ?\n" +
					"   and plpc.sizedefinition_id = ? ";
			if (searchPriorTo) {
				sqlStatement = sqlStatement + "and cecp.startdate <= ? ";
			}
			if (searchAny) {
				// second branch looks up the price for the special "star" size
				sqlStatement = sqlStatement + " UNION ALL " +
						"SELECT cecp.customereasycareprice_id,\n" +
						"       cecp.productlistpercustomer_id,\n" +
						"       cecp.price,\n" +
						"       cecp.startdate,\n" +
						"       cecp.systemuser_id,\n" +
						"       cecp.timestamp, 2\n" +
						"  FROM customereasycareprice cecp, productlistpercustomer plpc\n" +
						" where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
						"   and plpc.customer_id = ?\n" +
						"   and plpc.product_id = ?\n" +
						"   and plpc.sizedefinition_id = ? ";
				if (searchPriorTo) {
					sqlStatement = sqlStatement + "and cecp.startdate <= ? ";
				}
				// Rows from the exact size carry sort key 1 and rows from the star size carry 2,
				// so ordering by column 7 first puts any exact-size price ahead of a star-size
				// price, and column 4 (startdate) descending then picks the newest. Only the first
				// row is read by the caller, so this order decides which price wins.
				sqlStatement = sqlStatement + "order by 7 asc, 4 desc";
			} else {
				// Without the star branch there is no sort key to order by, so only the newest
				// start date decides.
				sqlStatement = sqlStatement + "order by cecp.startdate desc";
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc
					.getSizeDefinition().getID());
			if (searchPriorTo) {
				stmt.setDate(index++, refDate);
			}
			// Parameters must be bound in the same order the placeholders were appended: the three
			// ids, the optional date, then the same for the star branch. Adding a condition to one
			// branch without matching it here shifts every later index.
			if (searchAny) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// When the star size id cannot be read this binds -1, so the second branch simply
				// matches nothing and only the exact size is searched.
				stmt.setLong(index++, getSpecialSizeStarID());
				if (searchPriorTo) {
					stmt.setDate(index++, refDate);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Errors are handed to the handler and null is returned, so callers that execute the
			// result must expect a null statement.
			return null;
		}
		return stmt;
	}

	/**
	 * Returns the newest matching easy care price, optionally limited to start dates on or before
	 * refDate and optionally falling back to the star size, or null when none matches or the
	 * lookup fails.
	 */
	@Override
	public GenericPrice findCustomerEasyCarePrice(ProductListPerCustomer plpc,
			Date refDate, boolean searchPriorTo, boolean searchAny)
			throws ServerArchipelException {
		GenericPrice po = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			stmt = selectCustomerEasyCarePrice(plpc, refDate, searchPriorTo,
					searchAny);
			// A null statement from the builder throws here and ends up in the catch below, so the
			// method then returns null as if no price existed.
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			CustomerEasyCarePrice cecp = new CustomerEasyCarePrice(rs.getLong(1));
			// Only the id of the matched list entry is kept, because with the star branch the row
			// may belong to a different entry than the one passed in.
			cecp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(2)));
			cecp.setPrice(rs.getDouble(3));
			cecp.setStartDate(rs.getDate(4));
			po = cecp;
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			po = null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return po;
	}

	@SuppressWarnings("unused")
	private PreparedStatement preparePriceUpdateAtAnniversaryDateEasyCare(
			Connection conn) throws SQLException {
		return conn.prepareStatement("select plpc.productlistpercustomer_id, sd.sizedefinition_id," +
				"cecp.price, \n" +
				"       pro.code, \n" +
				PersistenceDelegate.getCFsDescriptionSubSelect("pro.PRODUCT_ID", "PRODUCT") +
				"      , sd.code, fm.code \n" +
				"  from customereasycareprice  cecp,\n" +
				"       productlistpercustomer plpc,\n" +
				"       product                pro,\n" +
				"       sizedefinition         sd, \n" +
				"       finishingmethod        fm \n" +
				" where cecp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
				"   and plpc.product_id = pro.product_id\n" +
				"   and plpc.sizedefinition_id = sd.sizedefinition_id\n" +
				"   and plpc.finishingmethod_id = fm.finishingmethod_id \n" +
				"   and cecp.startdate < ?\n" +
				"   and cecp.startdate =\n" +
				"       (select max(y.startdate) --//      this is the maximum start date less than today\n" +
				"          from customereasycareprice y\n" +
				"         where y.productlistpercustomer_id = cecp.productlistpercustomer_id\n" +
				"           and y.startdate < ?)\n" +
				"   and not exists\n" +
				" (select x.customereasycareprice_id -- //   // there is no other price in the future\n" +
				"          from customereasycareprice x\n" +
				"         where x.productlistpercustomer_id = cecp.productlistpercustomer_id\n" +
				"           and x.startdate >= ?)\n" +
				"   and exists\n" +
				" (select z.productlistpercustomer_id --/ // plpc is active\n" +
				"          from productlistpercustomer z\n" +
				"         where cecp.productlistpercustomer_id = z.productlistpercustomer_id\n" +
				"           and z.dateactive <= ?\n" +
				"           and ? <= z.dateinactive)\n" +
				"   and plpc.customer_id = ?");
	}

	/**
	 * Returns the newest easy care price that started on or before the date for the list entry
	 * active on that date, with id -1 because only the price is filled in. Returns null when
	 * nothing matches or on error.
	 */
	public GenericPrice findEasyCarePrice(long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, java.sql.Date date)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement =
					"  select price\n" +
							"  from customereasycareprice\n" +
							"  where productlistpercustomer_id =\n" +
							"                   (select plpc.productlistpercustomer_id\n" +
							"                    from productlistpercustomer plpc \n" +
							"                    where plpc.customer_id = ? and" +
							"                          plpc.product_id = ? and \n" +
							"                          plpc.sizedefinition_id = ? and \n" +
							"                          plpc.finishingmethod_id = ? and \n" +
							"                          ? >= plpc.dateactive and \n" +
							"                          ? < plpc.dateinactive)\n" +
							"  and startdate <= ?\n" +
							"  order by startdate desc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			// The same date fills all three date placeholders: active from, active until and price
			// start.
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			GenericPrice cp = new GenericPrice(-1L);
			cp.setPrice(rs.getDouble(1));
			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same lookup as the easy care price but against the insurance price table, with the same
	 * single-entry and date rules.
	 */
	public GenericPrice findPLPCInsurancePrice(long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID, java.sql.Date date)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try

		{
			Connection con = Transaction.getConnection();
			String sqlStatement =
					"  select price\n" +
							"  from plpcinsuranceprice\n" +
							"  where productlistpercustomer_id =\n" +
							"                   (select plpc.productlistpercustomer_id\n" +
							"                    from productlistpercustomer plpc \n" +
							"                    where plpc.customer_id = ? and" +
							"                          plpc.product_id = ? and \n" +
							"                          plpc.sizedefinition_id = ? and \n" +
							"                          plpc.finishingmethod_id = ? and \n" +
							"                          ? >= plpc.dateactive and \n" +
							"                          ? < plpc.dateinactive)\n" +
							"  and startdate <= ?\n" +
							"  order by startdate desc\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			GenericPrice cp = new GenericPrice(-1L);
			cp.setPrice(rs.getDouble(1));
			return cp;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public GenericPrice findPLPCInsurancePriceForInvoiceLines(
			long iCustomerID, long iProductID, long iSizeDefinitionID,
			long iFinishingMethodID, java.sql.Date iDate)
			throws ServerArchipelException {
		return pdPLPCInsurancePrice.findPLPCInsurancePriceForInvoiceLines(iCustomerID,
				iProductID, iSizeDefinitionID, iFinishingMethodID, iDate);
	}

	protected boolean hasImageCare() {
		Plant plant;
		boolean hasImageCare = false;

		//only if a BU has been selected
		if ((getSession().getCurrentBusinessUnit() != null) || (plantProcess != null)) {
			plant = (plantProcess == null ? getSession()
					.getCurrentBusinessUnit().getPlant() : plantProcess
					.getPlant());
			try {
				hasImageCare = AppServer.getInstance().hasModule(
						plant.getCode(), "IMAGECARE");
			} catch (Exception e) {
				hasImageCare = false;
				ExceptionHandlerServer.handleWithLogOnly(e, resServer.getString("Prices"));
			}
		}
		return hasImageCare;
	}

	protected boolean hasEasyCare() {
		Plant plant;
		boolean hasEasyCare = false;

		//only if a BU has been selected
		if ((getSession().getCurrentBusinessUnit() != null) || (plantProcess != null)) {
			plant = (plantProcess == null ? getSession()
					.getCurrentBusinessUnit().getPlant() : plantProcess
					.getPlant());
			try {
				hasEasyCare = AppServer.getInstance().hasModule(
						plant.getCode(), "EASYCARE");
			} catch (Exception e) {
				hasEasyCare = false;
				ExceptionHandlerServer.handleWithLogOnly(e, resServer.getString("Prices"));
			}
		}
		return hasEasyCare;
	}

	protected boolean hasCustomerInsurancePriceProduct() {
		Plant plant;
		boolean hasCustomerInsurancePriceProduct = false;

		//only if a BU has been selected
		if ((getSession().getCurrentBusinessUnit() != null) || (plantProcess != null)) {
			plant = (plantProcess == null ? getSession()
					.getCurrentBusinessUnit().getPlant() : plantProcess
					.getPlant());
			try {
				hasCustomerInsurancePriceProduct = AppServer.getInstance()
						.hasModule(plant.getCode(),
								"CUSTOMERINSURANCEPRICEPRODUCT");
			} catch (Exception e) {
				hasCustomerInsurancePriceProduct = false;
				ExceptionHandlerServer.handleWithLogOnly(e, resServer.getString("Prices"));
			}
		}
		return hasCustomerInsurancePriceProduct;
	}

	protected boolean hasBudgetProtection() {
		Plant plant;
		boolean hasBudgetProtection = false;

		//only if a BU has been selected
		if ((getSession().getCurrentBusinessUnit() != null) || (plantProcess != null)) {
			plant = (plantProcess == null ? getSession()
					.getCurrentBusinessUnit().getPlant() : plantProcess
					.getPlant());
			try {
				hasBudgetProtection = AppServer.getInstance().hasModule(
						plant.getCode(), "BUDGETPROTECTION");
			} catch (Exception e) {
				hasBudgetProtection = false;
				ExceptionHandlerServer.handleWithLogOnly(e, resServer.getString("Prices"));
			}
		}
		return hasBudgetProtection;
	}

	/**
	 * Returns -1 when the star size id cannot be read, which matches no stored id in the queries
	 * that use it.
	 */
	private long getSpecialSizeStarID() throws ServerArchipelException {
		long specialSizeID = -1;
		try {
			specialSizeID = pdSizeDefinition.getSizeStarID();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		return specialSizeID;
	}

	private long getSpecialFinishingMethodID()
			throws ServerArchipelException {
		long specialFinMethodID = -1;
		try {
			specialFinMethodID = pdFinishingMethod.getFinishingMethodStarID();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		return specialFinMethodID;
	}

	public GenericPrice findCustomerMinResValueAmount(ProductListPerCustomer plpc,
			Date refDate, boolean searchPriorTo)
			throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po;
		try {
			// Unlike the easy care lookup this binds the list entry id directly, so plpc must
			// already carry its id.
			stmt = selectCustomerMinResValueAmount(plpc, refDate, searchPriorTo);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			CustomerMinResValueAmount cmrva = new CustomerMinResValueAmount(rs.getLong(1));
			// The passed entry is attached instead of a new one built from the row, since the
			// query filters on exactly that entry.
			cmrva.setProductListPerCustomer(plpc);
			cmrva.setPrice(rs.getDouble(2));
			cmrva.setStartDate(rs.getDate(3));
			po = cmrva;
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return po;
	}

	private PreparedStatement selectCustomerMinResValueAmount(ProductListPerCustomer plpc,
			Date refDate, boolean searchPriorTo)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id," +
					"       cmrva.amount," +
					"       cmrva.startdate," +
					"       cmrva.systemuser_id," +
					"       cmrva.timestamp, 1" +
					"  FROM customerminresvalueamount cmrva" +
					" where cmrva.productlistpercustomer_id = ? ";
			if (searchPriorTo) {
				sqlStatement = sqlStatement + "and cmrva.startdate <= ? ";
			}
			sqlStatement = sqlStatement + "order by cmrva.startdate desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getID());
			if (searchPriorTo) {
				stmt.setDate(index++, refDate);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return stmt;
	}

	public ArrayList getAllCustomerMinResValueAmounts(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "SELECT cmrva.customerminresvalueamount_id," +
					"       cmrva.amount," +
					"       cmrva.startdate," +
					"       cmrva.systemuser_id," +
					"       cmrva.timestamp" +
					"  FROM customerminresvalueamount cmrva" +
					" where cmrva.productlistpercustomer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			rs = stmt.executeQuery();
			// The fetch size is only a hint used as the initial capacity; the list still grows as
			// rows are read. On error the method returns null when the failure happened before the
			// list was created, otherwise the rows read so far.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				CustomerMinResValueAmount cmrva = new CustomerMinResValueAmount(rs.getLong(1));
				cmrva.setPrice(rs.getDouble(2));
				cmrva.setStartDate(rs.getDate(3));
				cmrva.setSystemUserID(rs.getLong(4));
				cmrva.setTimestamp(rs.getTimestamp(5));
				cmrva.setProductListPerCustomer(plpc);
				al.add(cmrva);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Unlike the module checks above, this assumes a business unit or plant process is present and
	 * throws when neither is.
	 */
	private boolean hasPriceRatification() {
		String plantCode = plantProcess == null ? getSession()
				.getCurrentBusinessUnit().getPlant().getCode()
				: plantProcess.getPlant().getCode();
		// the result is cached per plant code
		if (plantCode != null && plantCode.equals(previousPlantCodeRatification))
			return hasPriceRatification;
		try {
			hasPriceRatification = AppServer.getInstance().hasModule(
					plantCode, "PRICERATIFICATION");
			previousPlantCodeRatification = plantCode;
		} catch (java.lang.Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
			hasPriceRatification = false;
			// Clearing the cached plant code makes the next call retry the lookup instead of
			// reusing the failed result.
			previousPlantCodeRatification = null;
		}
		return hasPriceRatification;

	}

	@Override
	public void deleteGeneralPriceDiscount(int priceType, PersistentObject genericPriceDiscount, boolean price)
			throws ServerArchipelException {
		IPersistenceDelegate<? extends GenericPrice> pd = null;
		// The flag chooses between the price and the discount delegate for the same type code. An
		// unknown type code yields no delegate and the call then does nothing.
		if (price) {
			pd = getGeneralPricePDForType(priceType);
		} else {
			pd = getGeneralDiscountPDForType(priceType);
		}
		if (pd != null) {
			pd.remove(genericPriceDiscount.getID());
		}
	}

	/**
	 * Only types 1, 2, 3, 4 and 9 have a price delegate; any other value returns null.
	 */
	private IPersistenceDelegate<? extends GenericPrice> getGeneralPricePDForType(int priceType) {
		switch (priceType) {
			case 1:
				return pdGeneralWashPrice;
			case 2:
				return pdGeneralRentPrice;
			case 3:
				return pdGeneralReplacementPrice;
			case 4:
				return pdGeneralSalesPrice;
			case 9:
				return pdGeneralInsurancePrice;
		}
		return null;
	}

	/**
	 * Only types 1 and 2 have a discount delegate; any other value returns null.
	 */
	private IPersistenceDelegate getGeneralDiscountPDForType(int priceType) {
		switch (priceType) {
			case 1:
				return pdGeneralWashDiscount;
			case 2:
				return pdGeneralRentDiscount;
		}
		return null;
	}

	//Retrieve the latest customer budget protection price valid on the specified date
	public GenericPrice findCustomerBudgetProtectionPrice(long customerID, long productID,
			long sizeDefinitionID, int priceComponent, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GenericPrice cp = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select CBGP.PRICE " +
					"  from CUSTOMERBGPROTECTIONPRICE CBGP " +
					" where CBGP.CUSTOMER_ID = ? " +
					"   and CBGP.PRODUCT_ID = ? " +
					"   and CBGP.SIZEDEFINITION_ID = ? " +
					"   and CBGP.PRICECOMPONENT = ? " +
					"   and CBGP.STARTDATE <= ? " +
					" order by CBGP.STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setInt(index++, priceComponent);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			// Only the first row, the newest start date on or before the date, is used. When there
			// is no row or an error occurs the method returns null.
			if (rs.next()) {
				cp = new GenericPrice(-1);
				cp.setPrice(rs.getDouble(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return cp;
	}

  /**
   * Collects budget protection prices in a fixed order: customer-specific first, then PLPC
   * material percentages, then general prices.
   */
  @Override
  public List<GenericPrice> getAllBudgetProtectionPriceForCustomer(SelectionCriteria sc) throws ServerArchipelException {
    List<GenericPrice> prices = new ArrayList<GenericPrice>();
    // Stays -1 when the criteria carry no CUSTOMER_ID. That value is still passed to the PLPC
    // lookup and added below.
    long customerID = -1;
    SelectionCriteria.ConditionObject co = sc.getConditionForField("CUSTOMER_ID");
    if (co != null) {
      customerID = (Long)co.value;
    }
    prices.addAll(pdCustomerBgProtectionPrice.getCollectionExtended(sc));
    prices.addAll(pdPLPCBudgetProtection.getPLPCMaterialProtectionPercentage(customerID));
    co = sc.getConditionForField("CUSTOMER_ID");
    if (co == null) {
      // The general lookup always receives a CUSTOMER_ID condition. When none was given, the -1
      // default is added, which also mutates the caller's criteria.
      sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
    }
    prices.addAll(pdGeneralBgProtectionPrice.getCollectionExtended(sc));
    return prices;
  }

  /**
   * Special rent pricing requires both the SS special charge option to cover rent prices and the
   * customer to use product size surcharge pricing.
   */
  @Override
  public boolean shouldChargeSpecialRentPrice(long customerID) {
    try {
      boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(customerID);
      return (PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions())
          && customerUsesSurchargePricing);
    } catch (Exception ex) {
      // Any exception is only logged, and the answer falls back to false (no special charge).
      ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
      return false;
    }
  }

  private GeneralRentPrice findGeneralRentPriceBySizeBillingGroup(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate)
          throws ServerArchipelException {
    long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(),
        plpc.getSizeDefinition().getID());
    long standardSizeBillingGroupID =
        pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1l;
    // -1 means the product/size pair has no billing group of its own, so the standard group is
    // used instead.
    sizeBillingGroupID = sizeBillingGroupID != -1 ? sizeBillingGroupID : standardSizeBillingGroupID;
    GeneralRentPrice generalRentPrice = findGeneralRentPriceBySizeBillingGroup(priceList, plpc, date,
        orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
    if (generalRentPrice != null) {
      return generalRentPrice;
    }

    // Retry with the standard group only when a different group was tried first, to avoid running
    // the same query twice.
    if (sizeBillingGroupID != standardSizeBillingGroupID) {
      generalRentPrice = findGeneralRentPriceBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc,
          exactMatchStartDate, standardSizeBillingGroupID);
      if (generalRentPrice != null) {
        return generalRentPrice;
      }
    }

    // The last resort is the discount lookup, called with true. Its result is cast to
    // GeneralRentPrice.
    return (GeneralRentPrice)findGeneralRentPriceDiscount(priceList, plpc, date, true, orderStartDateDesc, exactMatchStartDate);
  }

  private GeneralRentPrice findGeneralRentPriceBySizeBillingGroup(GeneralPriceList priceDiscountList,
      ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate,
      long sizeBillingGroupID) throws ServerArchipelException {
    // Rent types 2 and 4 never have a general rent price by billing group, so return null without
    // touching the database.
    if (plpc.getRentType(hasUnderUse()) == 2
        || plpc.getRentType(hasUnderUse()) == 4) {
      return null;
    }

    ResultSet rs = null;
    PreparedStatement stmt = null;
    GeneralRentPrice grp = null;
    try {
      int typeOfRent = plpc.getRentType(hasUnderUse());
      stmt = selectGeneralRentPriceBySizeBillingGroup(priceDiscountList.getID(), plpc, date,
          typeOfRent, orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
      rs = stmt.executeQuery();
      if (rs.next())  {
        int index = 1;
        grp = new GeneralRentPrice(rs.getLong(index++));
        grp.setPrice(rs.getDouble(index++));
        grp.setStartDate(rs.getDate(index++));
        grp.setSystemUserID(rs.getLong(index++));
        grp.setTimestamp(rs.getTimestamp(index++));
        grp.setProduct(plpc.getProduct());
        grp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        grp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        grp.setGeneralPriceList(priceDiscountList);
        grp.setTypeOfRent(typeOfRent);
      }
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      // Only the result set and statement are closed. The connection comes from Transaction and
      // stays open here.
      DbUtils.close(rs, stmt);
    }
    return grp;
  }

  private PreparedStatement selectGeneralRentPriceBySizeBillingGroup(long priceListID, ProductListPerCustomer plpc,
      Date date, int typeOfRent, boolean orderStartDateDesc, boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // A DTO size definition alone also counts as having a finishing method. In that case the
      // finishing method star branches 3 and 4 are added.
      boolean hasFinishingMethod = plpc.getFinishingMethod() != null || plpc.getDTOSizeDefinition() != null;
      // Priorities: 1 exact, 2 size star, 3 finishing method star, 4 both star
      String sqlStatement = getSqlStatementGeneralRentPrice(1, exactMatchStartDate, hasFinishingMethod,
          sizeBillingGroupID) + "union all \n" + getSqlStatementGeneralRentPrice(2, exactMatchStartDate, hasFinishingMethod,
              sizeBillingGroupID);
      if (hasFinishingMethod) {
        sqlStatement += "union all \n" + getSqlStatementGeneralRentPrice(3, exactMatchStartDate, hasFinishingMethod,
            sizeBillingGroupID)  +
            "union all \n" + getSqlStatementGeneralRentPrice(4, exactMatchStartDate, hasFinishingMethod,
                sizeBillingGroupID);
      }
      // Column 8 is the literal priority of each union branch, so the first row is always the
      // best-priority match (1 exact, 2 size star, 3 finishing method star, 4 both star). Column 3
      // is STARTDATE, so within a priority the caller picks the latest or earliest start date.
      sqlStatement += " order by 8 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");

      stmt = con.prepareStatement(sqlStatement);
      long productID = plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID();
      long sizeDefinitionID = (plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getID() :
        plpc.getDTOSizeDefinition() != null ? plpc.getDTOSizeDefinition().getID() : -1);
      long finishingMethodID = (plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() :
        plpc.getDTOFinMethod().getID());
      // Parameters are bound in the same order the union branches were appended above. Each call
      // returns the next free index, so the branches must be bound in that order.
      int index = setGeneralRentPriceSqlStatementParams(stmt, 1, priceListID, productID,
          sizeDefinitionID, finishingMethodID, typeOfRent, date, sizeBillingGroupID);
      index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID,
          getSpecialSizeStarID(), finishingMethodID, typeOfRent, date, sizeBillingGroupID);
      if (hasFinishingMethod) {
        index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID,
            sizeDefinitionID, getSpecialFinishingMethodID(), typeOfRent, date, sizeBillingGroupID);
        index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID,
            getSpecialSizeStarID(), getSpecialFinishingMethodID(), typeOfRent, date, sizeBillingGroupID);
      }
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    // Null when building or binding failed; the exception has already gone through
    // ExceptionHandlerServer.
    return stmt;
  }

  private String getSqlStatementGeneralRentPrice(int priority, boolean exactMatchStartDate, boolean hasFinishingMethod,
      long sizeBillingGroupID) {
    String sqlStatement = " select GENERALRENTPRICE_ID, \n"
        + "       PRICE, \n"
        + "       STARTDATE, \n"
        + "       SYSTEMUSER_ID, \n"
        + "       TIMESTAMP, \n"
        + "       SIZEDEFINITION_ID, \n"
        + "       FINISHINGMETHOD_ID, \n"
        + priority + " \n"
        + "  from GENERALRENTPRICE GRP \n"
        + " where GRP.GENERALPRICELIST_ID = ? \n"
        + "   and GRP.PRODUCT_ID = ? \n"
        + "   and GRP.SIZEDEFINITION_ID = ? \n" +
        (hasFinishingMethod ? "   and GRP.FINISHINGMETHOD_ID = ? \n" : "") +
        "   and GRP.TYPEOFRENT = ? \n"
        + "   and STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? \n";
    // Zero or negative IDs, including the -1 used when no standard group exists, add no billing
    // group filter.
    if (sizeBillingGroupID > 0) {
      sqlStatement += " and GRP.SIZEBILLINGGROUP_ID = ?\n";
    }
    return sqlStatement;
  }

  /**
   * Tries the product's own size billing group first, then falls through to the standard group.
   */
  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesBySizeBillingGroup(PriceListPerCustomer priceListPerCustomer,
      ProductListPerCustomer plpc, Date date, int priority) throws ServerArchipelException {
    long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(),
        plpc.getSizeDefinition().getID());
    ArrayList<GeneralRentPrice> result = findGeneralChangesPerWeekRentPricesBySizeBillingGroup(
        priceListPerCustomer.getGeneralPriceList(), plpc, date, priceListPerCustomer.getPriority(),
        sizeBillingGroupID);
    if (result != null && !result.isEmpty()) {
      return result;
    }
    // An empty or null result means no price for the product's group. The standard group is tried
    // next.
    return findGeneralChangesPerWeekStandardRentPricesBySizeBillingGroup(priceListPerCustomer, plpc, date, priority);
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekStandardRentPricesBySizeBillingGroup(PriceListPerCustomer priceListPerCustomer,
      ProductListPerCustomer plpc, Date date, int priority) throws ServerArchipelException {
    // Without a standard group this passes -1, which drops the billing group filter from the
    // query.
    long standardSizeBillingGroupID =
        pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1l;
    ArrayList<GeneralRentPrice> result = findGeneralChangesPerWeekRentPricesBySizeBillingGroup(
        priceListPerCustomer.getGeneralPriceList(), plpc, date, priceListPerCustomer.getPriority(),
        standardSizeBillingGroupID);
    if (result != null && !result.isEmpty()) {
      return result;
    }

    // The last fallback ignores billing groups. It receives the empty or null list from the
    // previous step, with false.
    return findGeneralChangesPerWeekPrices(priceListPerCustomer.getGeneralPriceList(), plpc, date,
        priceListPerCustomer.getPriority(), result, false);
  }

  /**
   * Returns an empty list, never null, when the billing method does not use changes-per-week or
   * frequency-related rent prices. Inside the branch, a failing query can still yield null.
   */
  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesBySizeBillingGroup(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    if ((plpc.getBillingMethod() == 1 && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) ||
        (plpc.getBillingMethod() == 3 && plpc.isInvoiceFreqRelatedRentPrice())) {
      // Lookups run from most to least specific: exact, size star, finishing method star, then
      // both star. The first non-empty result wins.
      result = findGeneralChangesPerWeekRentPricesExactMatch(priceList, plpc, date, priority, sizeBillingGroupID);
      if (result != null && !result.isEmpty()) {
        return result;
      }

      result = findGeneralChangesPerWeekRentPricesSizeStar(priceList, plpc, date, priority, sizeBillingGroupID);
      if (result != null && !result.isEmpty()) {
        return result;
      }

      result = findGeneralChangesPerWeekRentPricesFinishingMethodStar(priceList, plpc, date, priority, sizeBillingGroupID);
      if (result != null && !result.isEmpty()) {
        return result;
      }

      // The both-star result is returned as is, even when empty or null.
      result = findGeneralChangesPerWeekRentPricesNotExactMatch(priceList, plpc, date, priority, sizeBillingGroupID);
      return result;
    }
    return result;
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesExactMatch(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    try {
      // False only when price-per-change is set and the line is billing method 1 with changes per
      // week. Otherwise rows with CHANGESPERWEEK -1 are excluded.
      boolean definedChangesPerWeek =
          !isSetPricePerChange() || (plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek());
      String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(definedChangesPerWeek, sizeBillingGroupID);
      stmt = con.prepareStatement(sqlStatement);
      // The exact lookup reads product, size definition and finishing method directly and does not
      // fall back to the DTO variants. A missing one fails and yields null.
      setGeneralRentPriceSqlStatementParams(stmt,  1, priceList.getID(), plpc.getProduct().getID(),
          plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), plpc.getRentType(hasUnderUse()),
          date, sizeBillingGroupID);
      rs = stmt.executeQuery();
      result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
      return result;
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally  {
      DbUtils.close(rs, stmt);
    }
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesSizeStar(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    try {
      boolean definedChangesPerWeek =
          !isSetPricePerChange() || (plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek());
      String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(definedChangesPerWeek, sizeBillingGroupID);
      stmt = con.prepareStatement(sqlStatement);
      // Same query as the exact match, with the special size star ID in place of the size
      // definition.
      setGeneralRentPriceSqlStatementParams(stmt,   1, priceList.getID(), plpc.getProduct().getID(),
          getSpecialSizeStarID(), plpc.getFinishingMethod().getID(), plpc.getRentType(hasUnderUse()),
          date, sizeBillingGroupID);
      rs = stmt.executeQuery();
      result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
      return result;
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally  {
      DbUtils.close(rs, stmt);
    }
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesFinishingMethodStar(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    try {
      boolean definedChangesPerWeek =
          !isSetPricePerChange() || (plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek());
      String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(definedChangesPerWeek, sizeBillingGroupID);
      stmt = con.prepareStatement(sqlStatement);
      // Same query as the exact match, with the special finishing method ID in place of the
      // finishing method.
      setGeneralRentPriceSqlStatementParams(stmt,   1, priceList.getID(), plpc.getProduct().getID(),
          plpc.getSizeDefinition().getID(), getSpecialFinishingMethodID(), plpc.getRentType(hasUnderUse()),
          date, sizeBillingGroupID);
      rs = stmt.executeQuery();
      result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
      return result;
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally  {
      DbUtils.close(rs, stmt);
    }
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesNotExactMatch(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    try {
      boolean definedChangesPerWeek =
          !isSetPricePerChange() || (plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek());
      String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(definedChangesPerWeek, sizeBillingGroupID);
      stmt = con.prepareStatement(sqlStatement);
      // Both size and finishing method are replaced by their star IDs, the broadest match.
      setGeneralRentPriceSqlStatementParams(stmt,   1, priceList.getID(), plpc.getProduct().getID(),
          getSpecialSizeStarID(), getSpecialFinishingMethodID(), plpc.getRentType(hasUnderUse()),
          date, sizeBillingGroupID);
      rs = stmt.executeQuery();
      result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
      return result;
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally  {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Unlike the single-price query, this one returns every matching change-per-week row. It is
   * ordered newest start date first, so processing sees current prices before older ones.
   */
  private String getSqlStatementGeneralChargesPerWeekRentPrice(boolean definedChangesPerWeek, long sizeBillingGroupID) {
    return "select GENERALRENTPRICE_ID, \n"
        + "       PRICE, \n"
        + "       CHANGESPERWEEK, \n"
        + "       STARTDATE, \n"
        + "       SYSTEMUSER_ID, \n"
        + "       TIMESTAMP, \n"
        + "\t\t\t\tTYPEOFRENT, \n"
        + "\t\t\t\tSIZEBILLINGGROUP_ID \n"
        + "  from GENERALRENTPRICE \n"
        + " where GENERALPRICELIST_ID = ? \n"
        + "   and PRODUCT_ID = ? \n"
        + "   and SIZEDEFINITION_ID = ? \n"
        + "   and FINISHINGMETHOD_ID = ? \n"
        + "   and TYPEOFRENT = ? \n"
        + "   and STARTDATE <= ? \n" +
        (sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? \n" : "")
        + (definedChangesPerWeek ? " and CHANGESPERWEEK <> -1 " : "")
        + " order by STARTDATE desc, nvl(SIZEBILLINGGROUP_ID, 0 ) \n";
  }

  private int setGeneralRentPriceSqlStatementParams(PreparedStatement stmt, int index, long priceListID,
      long productID, long sizeDefinitionID, long finishingMethodID, int typeOfRent, Date date, long sizeBillingGroupID)
          throws SQLException {
    stmt.setLong(index++, priceListID);
    stmt.setLong(index++, productID);
    stmt.setLong(index++, sizeDefinitionID);
    stmt.setLong(index++, finishingMethodID);
    stmt.setInt(index++, typeOfRent);
    // A null date binds nothing and leaves the index unchanged. The returned index therefore
    // counts only the values actually bound.
    if (date != null) {
      stmt.setDate(index++, date);
    }
    // This mirrors the "sizeBillingGroupID > 0" test used when the SQL text is built. Both must
    // agree, or the placeholders and parameters shift.
    if (sizeBillingGroupID > 0) {
      stmt.setLong(index++, sizeBillingGroupID);
    }
    return index;
  }

  /**
   * Binds the base parameters first, then the number of changes in the next position. The SQL must
   * put its changes placeholder right after the billing group one.
   */
  private int setGeneralRentPriceSqlStatementParams(PreparedStatement stmt, int index, long priceListID,
      long productID, long sizeDefinitionID, long finishingMethodID, int typeOfRent, Date date, long sizeBillingGroupID, int noOfChanges)
          throws SQLException {
    index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID, sizeDefinitionID,
        finishingMethodID, typeOfRent, date, sizeBillingGroupID);
    stmt.setInt(index++, noOfChanges);
    return index;
  }

	private ArrayList<GeneralRentPrice> processFromResultSetGeneralRentPrices(GeneralPriceList priceList,
																			  ProductListPerCustomer plpc,
																			  int priority, ResultSet rs, long sizeBillingGroupID) throws Exception {
		ArrayList<GeneralRentPrice> rentPrices = new ArrayList<>();

		while(rs.next()) {
			int index=1;
			GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
			grp.setPrice(rs.getDouble(index++));
			grp.setChangesPerWeek(rs.getInt(index++));
			grp.setStartDate(rs.getDate(index++));
			grp.setProduct(plpc.getProduct());
			grp.setSizeDefinition(plpc.getSizeDefinition());
			grp.setFinishingMethod(plpc.getFinishingMethod());
			grp.setGeneralPriceList(priceList);
			grp.setSystemUserID(rs.getLong(index++));
			grp.setTimestamp(rs.getTimestamp(index++));
			grp.setTypeOfRent(rs.getInt(index++));

			// This must be read in column order, after TYPEOFRENT, because the index counter is
			// positional.
			long grpSizeBillingGroupID = rs.getLong(index++);

            // A positive caller-supplied group overrides the group stored on the row. Only when
            // neither is set is the row kept without a group.
            if(sizeBillingGroupID > 0){
                setGRPSizeBillingGroup(priority, sizeBillingGroupID, rentPrices, grp);
            } else if (grpSizeBillingGroupID > 0){
                setGRPSizeBillingGroup(priority, grpSizeBillingGroupID, rentPrices, grp);
            } else {
                if(!isChangesPerWeekPriceFound(grp, rentPrices)) {
                    grp.setPriority(priority);
                    rentPrices.add(grp);
                }
            }
		}

		return rentPrices;
	}

    private void setGRPSizeBillingGroup(int priority, long sizeBillingGroupID, ArrayList<GeneralRentPrice> rentPrices, GeneralRentPrice grp) throws ServerArchipelException {
        grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
        pdSizeBillingGroup.loadInfo(grp.getSizeBillingGroup());
            // Unlike the no-group path, the extra flags are passed here, so rows that carry a
            // group are checked for duplicates differently.
            if(!isChangesPerWeekPriceFound(grp, rentPrices, false, true)) {
                grp.setPriority(priority);
                rentPrices.add(grp);
            }
    }

    /**
     * Tries the product size's own billing group first, then falls back to the standard group and
     * finally to the general lookup.
     */
    private GeneralRentPrice findGeneralChangesPerWeekRentPriceBySizeBillingGroup(int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean beforeDate, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactDate) throws ServerArchipelException {
        GeneralRentPrice price = null;
        long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(productID, sizeDefinitionID);

        // The date argument passed here is always true, so the before-date ordering is used
        // whatever beforeDate says. beforeDate and exactDate are only passed on to the
        // standard-group fallback.
        price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, date, true, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false, sizeBillingGroupID);
        if (price != null){
            return price;
        }else {
            return findGeneralChangesPerWeekStandardRentPriceBySizeBillingGroup(typeOfRent,  noOfChanges,  priceList, productID, sizeDefinitionID,  finishingMethodID, date,  beforeDate, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, exactDate);
        }
    }

    private GeneralRentPrice findGeneralChangesPerWeekStandardRentPriceBySizeBillingGroup(int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean beforeDate, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactDate) throws ServerArchipelException {
        // -1 means there is no standard group, and a non-positive ID leaves the group condition
        // out of the SQL.
        long standardSizeBillingGroupID = (pdSizeBillingGroup.getStandardSizeBillingGroup() != null) ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
        GeneralRentPrice standardPrice = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, date, true, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false, standardSizeBillingGroupID);

        if (standardPrice != null){
            return standardPrice;
        }else {
            // Last resort, used when neither the product's group nor the standard group gives a
            // price.
            return findGeneralCWPrice(typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, date, true, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false);
        }
    }

    private GeneralRentPrice findGeneralChangesPerWeekRentPriceBySizeBillingGroup(int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean beforeDate, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactDate, long sizeBillingGroupID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GeneralRentPrice price = null;
        GeneralRentPrice firstFoundPrice = null;

        try {

            // Four copies of the same select are joined with union all, each tagged with a
            // constant priority 1 to 4 in column 7. The four parameter sets below must stay in the
            // same order: exact size and finishing, size star, special finishing, then both
            // wildcards.
            String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, 1, sizeBillingGroupID) + "union all \n" +
                    getSqlStatementGeneralChargesPerWeekRentPrice(findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, 2, sizeBillingGroupID) + "union all \n" +
                    getSqlStatementGeneralChargesPerWeekRentPrice(findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, 3, sizeBillingGroupID) + "union all \n" +
                    getSqlStatementGeneralChargesPerWeekRentPrice(findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, 4, sizeBillingGroupID);

            if(!findBestFitPriceForGivenNoOfChanges) {
                if(useSysSettingSetPricePerChange) {
                    // Column 7 is the priority and column 3 the start date, so exact matches come
                    // first and, for each priority, the newest or oldest start date wins. Column 6
                    // (CHANGESPERWEEK) descending puts a concrete count ahead of the -1 entry.
                    sqlStatement += " order by 7 asc, 3 " + (beforeDate ? "desc " : "asc ") + ", 6 desc";
                }
            } else {
                // In best-fit mode the SQL filters on CHANGESPERWEEK <= ?, so sorting column 6
                // descending makes the first row the largest count that does not exceed the
                // requested one. For example, a request for 3 with stored 1, 2 and 5 picks 2.
                sqlStatement += "order by 7 asc, 6 desc,  3 " + (beforeDate ? "desc " : "asc ");
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // The date parameter is the given date when beforeDate or exactDate is set, and null
            // otherwise. Each call binds one union branch's placeholders and returns the next free
            // index.
            index = setGeneralRentPriceSqlStatementParams(stmt, index, priceList.getID(), productID, sizeDefinitionID, finishingMethodID, typeOfRent, beforeDate ? date : exactDate ? date : null , sizeBillingGroupID, noOfChanges);
            index = setGeneralRentPriceSqlStatementParams(stmt, index, priceList.getID(), productID, getSpecialSizeStarID(), finishingMethodID, typeOfRent, beforeDate ? date : exactDate ? date : null, sizeBillingGroupID, noOfChanges);
            index = setGeneralRentPriceSqlStatementParams(stmt, index, priceList.getID(), productID, sizeDefinitionID, getSpecialFinishingMethodID(), typeOfRent, beforeDate ? date : exactDate ? date : null, sizeBillingGroupID, noOfChanges);
            index = setGeneralRentPriceSqlStatementParams(stmt, index, priceList.getID(), productID, getSpecialSizeStarID(), getSpecialFinishingMethodID(), typeOfRent, beforeDate ? date : exactDate ? date : null, sizeBillingGroupID, noOfChanges);

            rs = stmt.executeQuery();

            while(rs.next()) {
                index=1;
                GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
                grp.setPrice(rs.getDouble(index++));

                grp.setStartDate(rs.getDate(index++));
                grp.setProduct(new Product(productID));
                grp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                grp.setFinishingMethod(new FinishingMethod(finishingMethodID));
                grp.setGeneralPriceList(priceList);
                grp.setSystemUserID(rs.getLong(index++));
                grp.setTimestamp(rs.getTimestamp(index++));
                grp.setChangesPerWeek(rs.getInt(index++));

                if(firstFoundPrice == null) {
                    firstFoundPrice = grp;
                    // When the query already limits rows to the requested count or -1 and no best
                    // fit is wanted, the top-ordered row is final, so the loop stops at once.
                    if(!findBestFitPriceForGivenNoOfChanges && useSysSettingSetPricePerChange) {
                        break;
                    }
                }

                // A -1 count is taken as a match for any number of changes, the same as an exact
                // count.
                if(noOfChanges == grp.getChangesPerWeek() || grp.getChangesPerWeek() == -1) {
                    price = grp;
                    break;
                }
            }

            // If no row matched exactly, the top-ordered row is used. It stays null when the query
            // returned nothing or an exception was handled.
            if (price == null) {
                price = firstFoundPrice;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return price;
    }

    private String getSqlStatementGeneralChargesPerWeekRentPrice(boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, int priority, long sizeBillingGroupID) {

        String sqlStatement = "select GENERALRENTPRICE_ID, \n" +
                "       PRICE, \n" +
                "       STARTDATE, \n" +
                "       SYSTEMUSER_ID, \n" +
                "       TIMESTAMP, \n" +
                "       CHANGESPERWEEK, \n" +
                priority + " \n" +
                "  from GENERALRENTPRICE \n" +
                " where GENERALPRICELIST_ID = ? \n" +
                "   and PRODUCT_ID = ? \n" +
                "   and SIZEDEFINITION_ID = ? \n" +
                "   and FINISHINGMETHOD_ID = ? \n" +
                "   and TYPEOFRENT = ? \n" +
                "   and STARTDATE <= ? \n" +
                (sizeBillingGroupID > 0 ? "   and SIZEBILLINGGROUP_ID = ? \n" : "");

        if(!findBestFitPriceForGivenNoOfChanges) {
            if(useSysSettingSetPricePerChange) {
                // The -1 row acts as a catch-all for any count of changes per week.
                sqlStatement = sqlStatement + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
            } else {
                sqlStatement = sqlStatement + "   and CHANGESPERWEEK = ? ";
            }
        } else {
            sqlStatement = sqlStatement + "   and CHANGESPERWEEK <= ? ";
        }
        return sqlStatement;
    }




	@Override
	public void fillRentSpecialSizePrices(ArrayList priceLists, ProductListPerCustomer plpc, Date date, boolean exactMatchPLPC) throws ServerArchipelException {

		if(priceLists == null || priceLists.size() == 0) {
			return;
		}
		if(!shouldChargeSpecialRentPrice(plpc.getCustomer().getID())) {
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition(SizeBillingGroup.STANDARD, 1, "N", 9);
		List<SizeBillingGroup> specialSizeBillingGroupList = pdSizeBillingGroup.getCollection(sc);

		if(specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) {return;}

		Iterator it = priceLists.iterator();

		while(it.hasNext()) {
            // The counter resets for each price list, so the Nth special group always maps to the
            // same slot. Groups beyond the fourth get no slot.
            int noSizeBillingGroup = 1;
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer)it.next();

			for (SizeBillingGroup sizeBillingGroup : specialSizeBillingGroupList) {
				GenericPrice o = null;
				if(priceListPerCustomer.getGeneralPriceList()== null) {
					if(plpc.getBillingMethod()==1 && plpc.isChangesPerWeek()) {
						double calculatedPrice = getCustomerChangesPerWeekRentPricesBySizeBillingGroup(plpc.getID(), date, sizeBillingGroup.getID());
						// -1 means several prices apply, 0 means none, and a positive value is the
						// single price.
						if(calculatedPrice==-1)o = new GenericPriceMultiple();
						if(calculatedPrice==0)o = null;
						if(calculatedPrice>0) {
							o = new GenericPrice();
							o.setPrice(calculatedPrice);
						}
					} else {
						o = findCustomerRentPriceBySizeBillingGroup(plpc, date, true, true, false, sizeBillingGroup.getID());
					}
				} else {
					if(plpc.getBillingMethod()==1 && plpc.isChangesPerWeek()) {
						o = calculateGeneralRentChangesPerWeekPriceBySizeBillingGroup(plpc, date, priceListPerCustomer, sizeBillingGroup, o);
					} else {
						o = findGeneralRentPriceBySizeBillingGroup(priceListPerCustomer.getGeneralPriceList(),plpc, date, true, false, sizeBillingGroup.getID());
					}
				}

				if(o != null) {
					o.setPriority(priceListPerCustomer.getPriority());
					// the first four special size billing groups each have their own current price slot (200-203)
					switch (noSizeBillingGroup){
                        case 1:
                            GenericPrice currentPrice1 = plpc.getCurrentPrice(200);
                            // A lower priority value wins, and on equal priority the earlier price
                            // list keeps the slot.
                            if(currentPrice1 == null||currentPrice1.getPriority() > o.getPriority()) {
                                plpc.setCurrentPrice(200, o);
                            }
                            break;
                        case 2:
                            GenericPrice currentPrice2 = plpc.getCurrentPrice(201);
                            if(currentPrice2 == null||currentPrice2.getPriority() > o.getPriority()) {
                                plpc.setCurrentPrice(201, o);
                            }
                            break;
                        case 3:
                            GenericPrice currentPrice3 = plpc.getCurrentPrice(202);
                            if(currentPrice3 == null||currentPrice3.getPriority() > o.getPriority()) {
                                plpc.setCurrentPrice(202, o);
                            }
                            break;
                        case 4:
                        GenericPrice currentPrice4 = plpc.getCurrentPrice(203);
                            if(currentPrice4 == null||currentPrice4.getPriority() > o.getPriority()) {
                                plpc.setCurrentPrice(203, o);
                            }
                            break;
                    }
				}
                noSizeBillingGroup++;
			}
		}
	}

	protected GenericPrice calculateGeneralRentChangesPerWeekPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date, PriceListPerCustomer priceListPerCustomer, SizeBillingGroup sizeBillingGroup, GenericPrice o) throws ServerArchipelException {
		ArrayList changesPerWeekPrices = findGeneralChangesPerWeekRentPricesBySizeBillingGroup(priceListPerCustomer.getGeneralPriceList(),plpc, date, priceListPerCustomer.getPriority(), sizeBillingGroup.getID());
		// More than one matching changes-per-week price becomes a GenericPriceMultiple. Exactly
		// one is returned as is. An empty or null list returns the o that was passed in unchanged.
		if(changesPerWeekPrices != null && changesPerWeekPrices.size()>1) o = new GenericPriceMultiple();
		if(changesPerWeekPrices != null&& changesPerWeekPrices.size()==1)o = (GenericPrice)changesPerWeekPrices.get(0);
		return o;
	}

	private GenericPrice findGeneralReplacementSalesPriceBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement) throws ServerArchipelException {
		long standardSizeBillingGroupID = (pdSizeBillingGroup.getStandardSizeBillingGroup() != null) ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
        boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());
        // Without surcharge pricing, the standard group is used for the search, so the
        // standard-group fallback step below is skipped.
        long sizeBillingGroupID = customerUsesSurchargePricing ? pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(), plpc.getSizeDefinition().getID()) : standardSizeBillingGroupID;

        GenericPrice po = findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, standardSizeBillingGroupID, sizeBillingGroupID);
		return po;
	}

    protected GenericPrice findGeneralReplacementSalesPriceBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long standardSizeBillingGroupID, long sizeBillingGroupID) throws ServerArchipelException {
        GenericPrice po = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpc, date, replacement, sizeBillingGroupID);
            rs = stmt.executeQuery();
            long sizeID = plpc.getSizeDefinition().getID();
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            // Fallback queries change only this copy, so the caller's plpc keeps its size
            // definition.
            ProductListPerCustomer plpcCopy = (ProductListPerCustomer)plpc.makeCopy();

            // now look for size star
            if(!rs.isBeforeFirst() && sizeStarID!=sizeID) {
                plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
                DbUtils.close(rs, stmt);
                stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpcCopy, date, replacement, sizeBillingGroupID);
                rs = stmt.executeQuery();
            }

            // now look for standard sizeBillingGroup
            if(!rs.isBeforeFirst() && standardSizeBillingGroupID!=sizeBillingGroupID) {
                DbUtils.close(rs, stmt);
                // The size is reset here because the size-star step may have changed the copy.
                plpcCopy.setSizeDefinition(new SizeDefinition(sizeID));
                stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpcCopy, date, replacement, standardSizeBillingGroupID);
                rs = stmt.executeQuery();
            }

            // then look for no sizeBillingGroup
            if(!rs.isBeforeFirst()) {
                plpcCopy.setSizeDefinition(new SizeDefinition(sizeID));
                DbUtils.close(rs, stmt);
                stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpcCopy, date, replacement, 0);
                rs = stmt.executeQuery();
            }

            // and last, go for size star and no sizeBillingGroup
            if(!rs.isBeforeFirst()) {
                plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
                DbUtils.close(rs, stmt);
                stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpcCopy, date, replacement, 0);
                rs = stmt.executeQuery();
            }
            // If no fallback gives a row, the method returns null.
            if(!rs.next()) {
                return po;
            }

            if(replacement) {
                GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                grp.setGeneralPriceList(generalPriceList);
                grp.setProduct(plpc.getProduct());
                // The size comes from the row, so it shows whether the price was found for the
                // real size or for size star.
                grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                po = grp;
            } else {
                GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
                gsp.setPrice(rs.getDouble(2));
                gsp.setStartDate(rs.getDate(3));
                gsp.setGeneralPriceList(generalPriceList);
                gsp.setProduct(plpc.getProduct());
                gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                po = gsp;
            }

            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return po;
    }

    @Override
    public void fillSalesSpecialSizePrices(ArrayList priceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
        int noSizeBillingGroup;
        if (priceLists == null || priceLists.size() == 0) {
            return;
        }

        if (!shouldChargeSpecialSalesPrice(plpc.getCustomer().getID())) {
            return;
        }

        // No special billing groups for the product means no special-size prices, so the method
        // returns without changing plpc.
        List<SizeBillingGroup> specialSizeBillingGroupList =
                pdSizeBillingGroup.getSpecialSizeBillingGroupsForProduct(plpc.getProduct().getID());

        if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) {
            return;
        }

        // Each price list is tried against every special billing group. The counter restarts per
        // list, so the n-th group that yields a price maps to the n-th special-size slot.
        for (Iterator it = priceLists.iterator(); it.hasNext();) {
            noSizeBillingGroup = 1;
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
            for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {

                GenericPrice price = null;
                if (priceListPerCustomer.getGeneralPriceList() == null) {
                    // The third flag differs from the sales variant: false here selects sales
                    // pricing, while the replacement method passes true.
                    price = price = findSpecificCustomerReplacementSalesPriceForSizeBillingGroup(plpc,
                            date,
                            false,
                            false,
                            true,
                            sizeBillingGroup.getID());
                } else {
                    price = findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
                            priceListPerCustomer.getGeneralPriceList(),
                            plpc,
                            date,
                            false,
                            sizeBillingGroup.getID());
                }

                // The counter advances only when a price is found. A group without a price
                // therefore shifts later groups into earlier slots.
                if (price != null) {
                    // 1. set the priority to the price
                    price.setPriority(priceListPerCustomer.getPriority());

                    // 2. put it to where it needs to go under currentPrices
                    switch (noSizeBillingGroup) {
                    // Slots 204–207 hold the first four special sizes. A fifth or later group is
                    // ignored by the default branch.
                    case 1:
                        GenericPrice currentPrice1 = plpc.getCurrentPrice(204);
                        // A lower priority value wins. On a tie the price already stored is kept,
                        // so earlier price lists win ties.
                        if (currentPrice1 == null || currentPrice1.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(204, price);
                        }
                        break;
                    case 2:
                        GenericPrice currentPrice2 = plpc.getCurrentPrice(205);
                        if (currentPrice2 == null || currentPrice2.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(205, price);
                        }
                        break;
                    case 3:
                        GenericPrice currentPrice3 = plpc.getCurrentPrice(206);
                        if (currentPrice3 == null || currentPrice3.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(206, price);
                        }
                        break;
                    case 4:
                        GenericPrice currentPrice4 = plpc.getCurrentPrice(207);
                        if (currentPrice4 == null || currentPrice4.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(207, price);
                        }
                        break;
                    default:
                        break;
                    }
                    noSizeBillingGroup++;
                }
            }
        }
    }

    @Override
    public void fillReplacementSpecialSizePrices(ArrayList priceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
        int noSizeBillingGroup;

        if (priceLists == null || priceLists.size() == 0) {
            return;
        }

        if (!shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) {
            return;
        }

        List<SizeBillingGroup> specialSizeBillingGroupList =
                pdSizeBillingGroup.getSpecialSizeBillingGroupsForProduct(plpc.getProduct().getID());

        if (specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) {
            return;
        }

        // This has the same slot mapping as the sales variant, but replacement prices go to slots
        // 208–211.
        for (Iterator it = priceLists.iterator(); it.hasNext();) {
            noSizeBillingGroup = 1;
            PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();
            for (SizeBillingGroup sizeBillingGroup: specialSizeBillingGroupList) {

                GenericPrice price = null;
                if (priceListPerCustomer.getGeneralPriceList() == null) {
                    price = findSpecificCustomerReplacementSalesPriceForSizeBillingGroup(plpc,
                            date,
                            true,
                            false,
                            true,
                            sizeBillingGroup.getID());
                } else {
                    price = findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(
                            priceListPerCustomer.getGeneralPriceList(),
                            plpc,
                            date,
                            true,
                            sizeBillingGroup.getID());
                }

                if (price != null) {
                    // 1. set the priority to the price
                    price.setPriority(priceListPerCustomer.getPriority());

                    // 2. put it to where it needs to go under currentPrices
                    switch (noSizeBillingGroup) {
                    // This is the first special-size replacement slot. Only four groups are
                    // mapped; further groups fall through to the default branch.
                    case 1:
                        GenericPrice currentPrice1 = plpc.getCurrentPrice(208);
                        if (currentPrice1 == null || currentPrice1.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(208, price);
                        }
                        break;
                    case 2:
                        GenericPrice currentPrice2 = plpc.getCurrentPrice(209);
                        if (currentPrice2 == null || currentPrice2.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(209, price);
                        }
                        break;
                    case 3:
                        GenericPrice currentPrice3 = plpc.getCurrentPrice(210);
                        if (currentPrice3 == null || currentPrice3.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(210, price);
                        }
                        break;
                    case 4:
                        GenericPrice currentPrice4 = plpc.getCurrentPrice(211);
                        if (currentPrice4 == null || currentPrice4.getPriority() > price.getPriority()) {
                            plpc.setCurrentPrice(211, price);
                        }
                        break;
                    default:
                        break;
                    }
                    noSizeBillingGroup++;
                }
            }
        }
    }

    /**
     * True only when the system setting enables special-size charging for sales and the customer
     * uses size surcharge pricing. Any failure is logged and treated as "do not charge".
     */
    public boolean shouldChargeSpecialSalesPrice(long customerID) {
        try {
            boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(customerID);
            if (PriceTypeBySSChargeSpecialSize.isForSalesPrice(getSSSizeSpecialChargeOptions()) && customerUsesSurchargePricing) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
            return false;
        }
    }

    /**
     * This is the replacement-price counterpart of shouldChargeSpecialSalesPrice. Errors are
     * logged and yield false.
     */
    public boolean shouldChargeSpecialReplacementPrice(long customerID) {
        try {
            boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(customerID);
            if (PriceTypeBySSChargeSpecialSize.isForReplacementPrice(getSSSizeSpecialChargeOptions()) && customerUsesSurchargePricing) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
            return false;
        }
    }

    /***********************************************************************************************
    *                                    SIZE BILLING PRICING
    ************************************************************************************************/

    private CustomerRentPrice findCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date,
                                                                        boolean exactMatchPLPC,
                                                                        boolean orderStartDateDesc,
                                                                        boolean exactMatchStartDate) throws ServerArchipelException {
        // Lookup order is: the product size's own billing group, then the standard group (if it
        // differs), then the discount price search.
        long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
        CustomerRentPrice customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc,
                                                                                      date,
                                                                                      exactMatchPLPC,
                                                                                      orderStartDateDesc,
                                                                                      exactMatchStartDate,
                                                                                      sizeBillingGroupID);
        if (customerRentPrice != null) {
            return customerRentPrice;
        }

        // When no standard group is defined, -1 is used, so the fallback query runs against group
        // -1.
        long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ?
                                                                pdSizeBillingGroup.getStandardSizeBillingGroup().getID() :
                                                                -1;
        // Re-querying the same group would only repeat a miss, so this step is skipped when the
        // size already belongs to the standard group.
        if (sizeBillingGroupID != standardSizeBillingGroupID) {
            customerRentPrice = findCustomerRentPriceBySizeBillingGroup(plpc,
                                                                            date,
                                                                            exactMatchPLPC,
                                                                            orderStartDateDesc,
                                                                            exactMatchStartDate,
                                                                            standardSizeBillingGroupID);

            if (customerRentPrice != null) {
                return customerRentPrice;
            }
        }

        return (CustomerRentPrice) findCustomerRentPriceDiscount(plpc, date, true, true, true,
                                                                exactMatchPLPC, orderStartDateDesc, exactMatchStartDate);
    }

    public CustomerRentPrice findCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date,
                                                                    boolean exactMatchPLPC,
                                                                    boolean orderStartDateDesc,
                                                                    boolean exactMatchStartDate,
                                                                    long sizeBillingGroupID) throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        CustomerRentPrice crp = null;
        long plpcID;
        // The rent type depends on the under-use flag. The same value is bound into the query and
        // stored on the result, so both agree.
        int typeOfRent = plpc.getRentType(hasUnderUse());
        try {
            stmt = selectCustomerRentPriceBySizeBillingGroup(plpc,
                                                                date,
                                                                typeOfRent,
                                                                orderStartDateDesc,
                                                                exactMatchStartDate,
                                                                sizeBillingGroupID);

            rs = stmt.executeQuery();

            // Rows arrive in priority and start-date order. The first row that survives the
            // exactMatchPLPC filter is the answer, so the loop returns on its first accepted row.
            while(rs.next()) {
                // Column 6 is the product-list entry ID. It is compared against this entry to
                // apply exactMatchPLPC and to decide whether to reuse plpc.
                plpcID = rs.getLong(6);
                if (exactMatchPLPC && plpcID != plpc.getID()) {
                    continue;
                }
                crp = new CustomerRentPrice(rs.getLong(1));
                crp.setPrice(rs.getDouble(2));
                crp.setStartDate(rs.getDate(3));
                // A match from another product-list entry gets a new object holding only its ID. A
                // match from this entry keeps the caller's fully loaded object.
                if (plpcID != plpc.getID()) {
                    crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                } else {
                    crp.setProductListPerCustomer(plpc);
                }

                crp.setTypeOfRent((byte) typeOfRent);
                crp.setCoefficient(rs.getDouble(8));

                crp.setSystemUserID(rs.getLong(4));
                crp.setTimestamp(rs.getTimestamp(5));
                return crp;
            }
            return null;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    private  PreparedStatement selectCustomerRentPriceBySizeBillingGroup(ProductListPerCustomer plpc,
            Date date, int typeOfRent, boolean orderStartDateDesc,
            boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection con = Transaction.getConnection();

        try {
            String selectStmt;
            boolean hasFinishingMethod = (plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getID() > 0) ||
                                         (plpc.getDTOFinMethod() != null && plpc.getDTOFinMethod().getID() > 0);
            long specialFMID = getSpecialFinishingMethodID();

            // Branch 1 of the UNION ALL: rows for this customer, product, size and finishing
            // method. The literal priority in column 7 drives the later ordering.
            selectStmt = getSqlStatementCustomerRentPrice(1, hasFinishingMethod, exactMatchStartDate, plpc.getID());

            // 2. plpc parameters but with special size
            selectStmt += " UNION ALL \n";
            selectStmt += getSqlStatementCustomerRentPrice(2, hasFinishingMethod, exactMatchStartDate, plpc.getID());

            // Branches 3 and 4 are added only when a special finishing method is configured. The
            // parameter binding below uses the same condition, so the placeholder count matches.
            if (specialFMID > 0) {
                // 3. Special finishing method
                selectStmt += " UNION ALL \n";
                selectStmt += getSqlStatementCustomerRentPrice(3, hasFinishingMethod, exactMatchStartDate, plpc.getID());

                // 4. Special finishing method + special size
                selectStmt += " UNION ALL \n";
                selectStmt += getSqlStatementCustomerRentPrice(4, hasFinishingMethod, exactMatchStartDate, plpc.getID());
            }
            // lowest priority first, then by start date
            selectStmt += "order by 7 asc, 3 ";
            if (orderStartDateDesc) {
                selectStmt += " desc ";
            } else {
                selectStmt += " asc ";
            }
            stmt = con.prepareStatement(selectStmt);

            long customerID = plpc.getCustomerID();
            // A missing entity falls back to the DTO. This assumes at least one of the two is
            // present for the product and the finishing method.
            long productID = plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID();
            // Without a size definition on either the entity or the DTO, -1 is bound for branches
            // 1 and 3.
            long sizeDefinitionID = plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getID() : plpc.getDTOSizeDefinition() != null ? plpc.getDTOSizeDefinition().getID() : -1;
            long finishingMethodID = plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() : plpc.getDTOFinMethod().getID();

            int index = 1;
            // 1. The PLPC entry
            index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), customerID, productID, sizeDefinitionID, finishingMethodID,
                    typeOfRent, date, sizeBillingGroupID);

            // 2. plpc parameters but with special size
            index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), customerID, productID, getSpecialSizeStarID(), finishingMethodID,
                    typeOfRent, date, sizeBillingGroupID);
            if (specialFMID > 0) {
                // 3. Special finishing method
                index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), customerID, productID, sizeDefinitionID, specialFMID,
                        typeOfRent, date, sizeBillingGroupID);

                // 4. Special finishing method + special size
                index = setCustomerRentPriceSqlStatementParams(stmt, index, plpc.getID(), customerID, productID, getSpecialSizeStarID(), specialFMID,
                        typeOfRent, date, sizeBillingGroupID);
            }

        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }

        return stmt;
    }

    private String getSqlStatementCustomerRentPrice(int priority, boolean hasFinishingMethod,
                                                    boolean exactMatchStartDate, long plpcID) {
        String sqlStatement =  "select CRP.CUSTOMERRENTPRICE_ID, \n";
        sqlStatement += "       CRP.PRICE, \n";
        sqlStatement += "       CRP.STARTDATE, \n";
        sqlStatement += "       CRP.SYSTEMUSER_ID, \n";
        sqlStatement += "       CRP.TIMESTAMP, \n";
        sqlStatement += "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \n";
        sqlStatement += priority + ", \n";
        sqlStatement += "       CRP.CONTRACTCOEFFICIENT \n";
        sqlStatement += "  from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC \n";
        sqlStatement += " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n";
        sqlStatement += "   and PLPC.CUSTOMER_ID = ? \n";
        sqlStatement += "   and PLPC.PRODUCT_ID = ? \n";
        sqlStatement += "   and PLPC.SIZEDEFINITION_ID = ? \n";
        sqlStatement += ((hasFinishingMethod) ? "   and PLPC.FINISHINGMETHOD_ID = ? \n" :"");
        sqlStatement += "   and CRP.TYPEOFRENT = ? \n";
        // With exactMatchStartDate only a price starting on the given date qualifies; otherwise
        // any price already started by that date qualifies, and the caller picks among them by the
        // ordering.
        sqlStatement += "   and CRP.STARTDATE " + ((exactMatchStartDate) ? " = ": " <= ")+ " ? \n";
        // The placeholder order here must match setCustomerRentPriceSqlStatementParams exactly,
        // because both sides skip the same optional parameters.
        if (plpcID > 0) {
            sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ? \n";
        }

        sqlStatement += " and CRP.SIZEBILLINGGROUP_ID = ? \n";
        return sqlStatement;
    }

    private int setCustomerRentPriceSqlStatementParams(PreparedStatement stmt, int index,
                                                        long plpcID, long customerID, long productID,
                                                        long sizeDefinitionID, long finishingMethodID,
                                                        int typeOfRent, Date date, long sizeBillingGroupID)
                                                                throws SQLException {

        stmt.setLong(index++, customerID);
        stmt.setLong(index++, productID);
        stmt.setLong(index++, sizeDefinitionID);
        // This placeholder is added only when the SQL was built with hasFinishingMethod. That flag
        // is true when either finishing method has an ID above zero. The ID bound here comes from
        // getFinishingMethod() first, so the two checks must keep agreeing or the parameter count
        // shifts.
        if (finishingMethodID > 0) {
            stmt.setLong(index++, finishingMethodID);
        }
        stmt.setInt(index++, typeOfRent);
        stmt.setDate(index++, date);
        // This mirrors the plpcID > 0 filter in getSqlStatementCustomerRentPrice. Both sides must
        // use the same test.
        if (plpcID > 0) {
            stmt.setLong(index++, plpcID);
        }
        // A group ID of 0 binds SQL NULL. The condition "= NULL" never matches, so that branch of
        // the union returns no rows.
        if (sizeBillingGroupID != 0) {
            stmt.setLong(index++, sizeBillingGroupID);
        } else {
            stmt.setNull(index++, Types.NULL);
        }

        // The next free parameter index is returned so that each UNION ALL branch continues
        // numbering where the previous one stopped. For example, with a finishing method and a
        // plpc ID, each branch binds 8 parameters, so branch 2 starts at index 9.
        return index;
    }

    private CustomerRentPrice findCustomerChangesPerWeekRentPriceBySizeBillingGroup(int typeOfRent,
                                                                                    int noOfChanges,
                                                                                    long customerID,
                                                                                    long productID,
                                                                                    long sizeDefinitionID,
                                                                                    long finishingMethodID,
                                                                                    Date date,
                                                                                    boolean findBestFitPriceForGivenNoOfChanges,
                                                                                    boolean useSysSettingSetPricePerChange)
                                                                                        throws ServerArchipelException {
        // This uses the same fallback chain as the rent price lookup: own billing group, then the
        // standard group, then the general changes-per-week price search.
        long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(productID, sizeDefinitionID);
        CustomerRentPrice customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent,
                                                                                                   noOfChanges,
                                                                                                   customerID,
                                                                                                   productID,
                                                                                                   sizeDefinitionID,
                                                                                                   finishingMethodID,
                                                                                                   date,
                                                                                                   findBestFitPriceForGivenNoOfChanges,
                                                                                                   useSysSettingSetPricePerChange,
                                                                                                   sizeBillingGroupID);
        if (customerRentPrice != null) {
            return customerRentPrice;
        }

        long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ?
                                                                pdSizeBillingGroup.getStandardSizeBillingGroup().getID() :
                                                                -1;
        if (sizeBillingGroupID != standardSizeBillingGroupID) {
            customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent,
                                                                                             noOfChanges,
                                                                                             customerID,
                                                                                             productID,
                                                                                             sizeDefinitionID,
                                                                                             finishingMethodID,
                                                                                             date,
                                                                                             findBestFitPriceForGivenNoOfChanges,
                                                                                             useSysSettingSetPricePerChange,
                                                                                             standardSizeBillingGroupID);
        }
        if (customerRentPrice != null) {
            return customerRentPrice;
        }

        return (CustomerRentPrice) findCustomerCWPrice(typeOfRent,
                                                       noOfChanges,
                                                       customerID,
                                                       productID,
                                                       sizeDefinitionID,
                                                       finishingMethodID,
                                                       date,
                                                       true,
                                                       true,
                                                       true,
                                                       findBestFitPriceForGivenNoOfChanges,
                                                       useSysSettingSetPricePerChange);
    }

    public CustomerRentPrice findCustomerChangesPerWeekRentPriceBySizeBillingGroup(int typeOfRent,
                                                                                    int noOfChanges,
                                                                                    long customerID,
                                                                                    long productID,
                                                                                    long sizeDefinitionID,
                                                                                    long finishingMethodID,
                                                                                    Date date,
                                                                                    boolean findBestFitPriceForGivenNoOfChanges,
                                                                                    boolean useSysSettingSetPricePerChange,
                                                                                    long sizeBillingGroupID)
                                                                                throws ServerArchipelException {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = selectCustomerChangesPerWeekPriceBySizeBillingGroup(typeOfRent,
                                                                noOfChanges,
                                                                customerID,
                                                                productID,
                                                                sizeDefinitionID,
                                                                finishingMethodID,
                                                                date,
                                                                findBestFitPriceForGivenNoOfChanges,
                                                                useSysSettingSetPricePerChange,
                                                                sizeBillingGroupID);
            rs = stmt.executeQuery();
            // Only the first row is used, so the order defined by the statement builder decides
            // which price wins.
            if (rs.next()) {
                CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
                crp.setPrice(rs.getDouble(2));
                crp.setStartDate(rs.getDate(3));
                crp.setTypeOfRent(typeOfRent);
                crp.setSystemUserID(rs.getLong(4));
                crp.setTimestamp(rs.getTimestamp(5));
                crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
                crp.setChangesPerWeek(rs.getInt(7));
                crp.setCoefficient(rs.getDouble(8));
                return crp;
            } else {
                return null;
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	private PreparedStatement selectCustomerChangesPerWeekPriceBySizeBillingGroup(int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, long sizeBillingGroupID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		try {
		
			String sqlStatement = getSqlStatementCustomerChangesPerWeekPrice(1,date, findBestFitPriceForGivenNoOfChanges);
			
			if (useSysSettingSetPricePerChange) {
				sqlStatement += " UNION ALL \n" + getSqlStatementCustomerChangesPerWeekPrice(2, date, findBestFitPriceForGivenNoOfChanges);
			}
			
			sqlStatement += " UNION ALL \n" + getSqlStatementCustomerChangesPerWeekPrice(3, date, findBestFitPriceForGivenNoOfChanges);
			
			if (useSysSettingSetPricePerChange) {
				sqlStatement += " UNION ALL \n" + getSqlStatementCustomerChangesPerWeekPrice(4, date, findBestFitPriceForGivenNoOfChanges);
			}
			
			if (findBestFitPriceForGivenNoOfChanges) {
				sqlStatement += "order by 9 asc, 7 desc, 3 desc ";
			} else {
				sqlStatement += "order by 9 asc, 3 desc ";
			}
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// PRODUCTSIZE
			index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, customerID, productID, sizeDefinitionID, finishingMethodID, typeOfRent, noOfChanges, date, sizeBillingGroupID);
			
			// WILDCARD PRODUCTSIZE
			if (useSysSettingSetPricePerChange) {
				index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, customerID, productID, sizeDefinitionID, finishingMethodID, 2, -1, date, sizeBillingGroupID);
			}
			
			// PRODUCT
			index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, customerID, productID, getSpecialSizeStarID(), finishingMethodID, typeOfRent, noOfChanges, date, sizeBillingGroupID);
			
			// WILDCARD PRODUCT
			if (useSysSettingSetPricePerChange) {
				index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, customerID, productID, getSpecialSizeStarID(), finishingMethodID, 2, -1, date, sizeBillingGroupID);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		
		return stmt;
	}
	
	private String getSqlStatementCustomerChangesPerWeekPrice(int priority, Date date, boolean findBestFitPriceForGivenNoOfChanges) {
 		String sqlStatement = " select CRP.CUSTOMERRENTPRICE_ID, \n" +
							  "       CRP.PRICE, \n" +
							  "       CRP.STARTDATE, \n" +
							  "       CRP.SYSTEMUSER_ID, \n" +
							  "       CRP.TIMESTAMP,\r\n"+
							  "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \n" +
							  "       CRP.CHANGESPERWEEK, \n" +
							  "       CRP.CONTRACTCOEFFICIENT, \n" +
							  priority + " \n" ;			
		
		sqlStatement += "  from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP \n" +
				        " where PLPC.CUSTOMER_ID = ? \n"+
	                    "   and PLPC.PRODUCT_ID = ? \n"+
		                "   and PLPC.SIZEDEFINITION_ID = ? \n" +
		                "   and PLPC.FINISHINGMETHOD_ID = ? \n" ;

		
		if (date!=null) {
			sqlStatement += " and PLPC.DATEACTIVE <= ? \n" +
		                	"  and PLPC.DATEINACTIVE >= ? \n";
		}

		sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID \n"+
                        " and CRP.TYPEOFRENT = ? \n";
		
		if (findBestFitPriceForGivenNoOfChanges) {
			sqlStatement += " and CRP.CHANGESPERWEEK <= ? ";
		} else {
			sqlStatement += " and CRP.CHANGESPERWEEK = ? ";
		}
		
		sqlStatement += " and CRP.SIZEBILLINGGROUP_ID = ? \n"+
				        " and CRP.STARTDATE <= ? \n";

		
		return sqlStatement;
	}
	
	private int setCustomerChangesPerWeekRentPriceSqlStatementParams(PreparedStatement stmt, int index, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int typeOfRent, int noOfChanges, Date date, long sizeBillingGroupID) throws SQLException{
		stmt.setLong(index++, customerID);
		stmt.setLong(index++, productID);
		stmt.setLong(index++, sizeDefinitionID);
		stmt.setLong(index++, finishingMethodID);
		if (date!=null) {
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
		}			
		
		stmt.setInt(index++, typeOfRent);
		stmt.setInt(index++, noOfChanges);
		stmt.setLong(index++, sizeBillingGroupID);
		stmt.setDate(index++, date);
		
		return index;
	}
	
	public GenericPrice findCustomerReplacementSalesPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date, boolean replacement, boolean searchPriorTo, boolean searchAny) throws ServerArchipelException{
				
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		GenericPrice po = null;
		
		try {
			
				
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
			boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());
			long sizeBillingGroupID = customerUsesSurchargePricing? 
					pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(), plpc.getSizeDefinition().getID()):
						standardSizeBillingGroupID;		
			
			long sizeID = plpc.getSizeDefinition().getID();
			long sizeStarID = pdSizeDefinition.getSizeStarID();
			
			stmt = selectCustomerReplacementSalesPrice(plpc, date, replacement, searchPriorTo, searchAny, sizeBillingGroupID);


			rs = stmt.executeQuery();	
			
			ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
			
			if (!rs.isBeforeFirst() && sizeStarID!=sizeID) { //if no price found for the productsize then look for the price for the corresponding [size:*]
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
	
				DbUtils.close(rs, stmt);
				
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, sizeBillingGroupID);
				rs = stmt.executeQuery();		
			}
			
			if (!rs.isBeforeFirst() && standardSizeBillingGroupID!=sizeBillingGroupID) {
				
				DbUtils.close(rs, stmt);
				
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeID));
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, standardSizeBillingGroupID);
				rs = stmt.executeQuery();		
			}
			
			if (!rs.isBeforeFirst() && sizeStarID!=sizeID && standardSizeBillingGroupID!=sizeBillingGroupID) { 
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
	
				DbUtils.close(rs, stmt);
				
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, standardSizeBillingGroupID);
				rs = stmt.executeQuery();		
			}
			if (!rs.isBeforeFirst()) { //if no price found for the corresponding [size:*] then look for the price for the product with no preference for the sizebillinggroup
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeID));
	
				DbUtils.close(rs, stmt);
			
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, 0);
				rs = stmt.executeQuery();				
			}
			if (!rs.isBeforeFirst()) { //if no price found for  the product then look for the price for the corresponding [size:*]
				plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
	
				DbUtils.close(rs, stmt);
				
				stmt = selectCustomerReplacementSalesPrice(plpcCopy, date, replacement, searchPriorTo, searchAny, 0);
				rs = stmt.executeQuery();				
			}
			
  			if (rs.next()) {

  				if (replacement) {
					CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = crp;
  				} else {
  					CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
  					csp.setPrice(rs.getDouble(2));
  					csp.setStartDate(rs.getDate(3));
  					csp.setCustomerID(plpc.getCustomerID());
  					csp.setProduct(plpc.getProduct());
  					csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
  					po = csp;
  				}
  				
  				po.setSystemUserID(rs.getLong(4));
  				po.setTimestamp(rs.getTimestamp(5));
  			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return po;
	}

	private double getCustomerChangesPerWeekRentPricesBySizeBillingGroup(long plpcID, Date date,
			long sizeBillingGroupID) throws ServerArchipelException {	 
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		double price = 0.0;
		
		int count = 0;
		
		String sqlStatement = "select count(1), max(CRP.PRICE)\n"+
							  "  from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC\n" +
							  " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
							  "   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n" +  
							  "   and CRP.SIZEBILLINGGROUP_ID = ?\n" +
							  "   and CRP.STARTDATE =\n" + 
							  "       (select max(C.STARTDATE)\n" + 
							  "          from CUSTOMERRENTPRICE C\n" + 
							  "         where C.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID\n" +
							  "           and C.SIZEBILLINGGROUP_ID = CRP.SIZEBILLINGGROUP_ID\n" +
							  "           and C.TYPEOFRENT = CRP.TYPEOFRENT\n" +
				              "\t\t\t\t\t\tand C.CHANGESPERWEEK = CRP.CHANGESPERWEEK\n" +
							  "           and C.INVOICEFREQUENCYNUMBER = CRP.INVOICEFREQUENCYNUMBER\n" +
							  "           and C.STARTDATE < = ?)\n" + 
							  " group by CRP.TYPEOFRENT, CRP.CHANGESPERWEEK, CRP.INVOICEFREQUENCYNUMBER";
										
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, plpcID);
			stmt.setLong(index++, sizeBillingGroupID);			
			stmt.setDate(index++, date);

			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				count += rs.getInt(1);
				
				// more than one matching price: no unique price
				if (count > 1) {
					price = -1;
					break;
				} else {
					price = rs.getDouble(2);
				}
				
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return price;
	}
	
	@Override
	public boolean isSpecialPrice(ProductListPerCustomer plpc, Date date, double price, int priceType) throws ServerArchipelException {

		if (plpc == null) {
			return false;
		}
		
		long sizeBillingGroupID = plpc.getSizeDefinition()!=null?pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(), plpc.getSizeDefinition().getID()):-1;
		
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null?pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
		
		sizeBillingGroupID = (sizeBillingGroupID!=-1?sizeBillingGroupID:standardSizeBillingGroupID);
		
		boolean isSpecialPrice = false;
		
		ArrayList<PriceListPerCustomer> priceLists = getAllActivePriceLists(plpc.getCustomer(), priceType, date, true);
		PriceListPerCustomer priceList;
		
		for (Iterator iterator = priceLists.iterator(); iterator.hasNext();) {
			priceList = (PriceListPerCustomer) iterator.next();
		
			if (priceList.getGeneralPriceList()==null) {
				if (priceType == 2) {
					isSpecialPrice = isSpecialPriceForCustomerRent(plpc.getID(), date, price, sizeBillingGroupID);
				} else {
					isSpecialPrice = isSpecialPriceForCustomerSalesOrReplacement(plpc, date, price, priceType);
				}
			} else {
				isSpecialPrice = isSpecialPriceForGeneralList(priceList.getGeneralPriceList().getID(), plpc, date, price, priceType, sizeBillingGroupID);
			}
			if (isSpecialPrice) break;
		}
			
		
		return isSpecialPrice;
	}

	private boolean isSpecialPriceForCustomerRent(long plpcID, Date date,  
			double price, long sizeBillingGroupID) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		String sqlStatement = " select SBG.STANDARD" +
		                      "    from CUSTOMERRENTPRICE CRP, SIZEBILLINGGROUP SBG" +
		                      "   where CRP.PRODUCTLISTPERCUSTOMER_ID = ?" +
		                      "     and CRP.PRICE = ?" +
		                      "     and CRP.STARTDATE <= ?" +
		                      "     and CRP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID "+ 
		                      (sizeBillingGroupID>0?" and SBG.SIZEBILLINGGROUP_ID = ? ":"" )+
		                      "  order by CRP.STARTDATE desc" ;
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, plpcID);
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);

			if (sizeBillingGroupID>0) {
				stmt.setLong(index++, sizeBillingGroupID);
			}
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			} 
			
			return "N".equals(rs.getString(1));
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
		
	}

	private boolean isSpecialPriceForCustomerSalesOrReplacement(ProductListPerCustomer plpc, Date date, double price, int priceType) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		
		
		String sqlStatement =  priceType == 4?	getSQLStatementForCustomerSales(plpc.getSizeDefinition()):
															getSQLStatementForCustomerReplacement(plpc.getSizeDefinition());
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, plpc.getProduct().getID());
			if (plpc.getSizeDefinition() != null) {
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
			}
    		stmt.setLong(index++, plpc.getCustomer().getID());
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			} 
			
			return "N".equals(rs.getString(1));
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	
	}

	private String getSQLStatementForCustomerReplacement(SizeDefinition sizeDefinition) {
		String sqlStatement =  "  select SBG.STANDARD" +
							   "   from CUSTOMERREPLACEMENTPRICE CRP,"+ 
							   "       SIZEBILLINGGROUP         SBG"+
							   "  where CRP.PRODUCT_ID = ?" +					
							   (sizeDefinition != null?
													   "       and CRP.SIZEDEFINITION_ID in (?, ?)":"") +
							   "       and CRP.CUSTOMER_ID = ?" +
							   "       and CRP.PRICE = ?" +
							   "       and CRP.STARTDATE <= ?"+
							   "       and CRP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" +
							   "    \t order by CRP.STARTDATE desc";
		return sqlStatement;
	}

	private String getSQLStatementForCustomerSales(SizeDefinition sizeDefinition) {
		String sqlStatement =  "  select SBG.STANDARD" +
							   "   from CUSTOMERSALESPRICE CSP,"+ 
							   "       SIZEBILLINGGROUP         SBG"+
							   "  where CSP.PRODUCT_ID = ?" +					
							   (sizeDefinition != null?
									   				   "       and CSP.SIZEDEFINITION_ID in (?, ?)":"") +
							   "       and CSP.CUSTOMER_ID = ?" +
							   "       and CSP.PRICE = ?" +
							   "       and CSP.STARTDATE <= ?"+
							   "       and CSP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" +
							   "    \t order by CSP.STARTDATE desc";
		return sqlStatement;
	}

	private String getGeneralTableNameForPriceType(int priceType) {
		switch (priceType) {
			case 3: return "GENERALREPLACEMENTPRICE"; 
			case 4: return "GENERALSALESPRICE";
			case 2: return "GENERALRENTPRICE";
			default: return null;
		}
		
	}
	
	private boolean isSpecialPriceForGeneralList(long generalPriceListID, ProductListPerCustomer plpc, 
			Date date, double price, int priceType, long sizeBillingGroupID) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		String sqlStatement = " select SBG.STANDARD"+
							  " from " + getGeneralTableNameForPriceType(priceType) + " GP, SIZEBILLINGGROUP SBG"+
							  " where GP.GENERALPRICELIST_ID = ?" +
							  " and GP.PRODUCT_ID = ?" +
							  (sizeBillingGroupID>0?
							  " and SBG.SIZEBILLINGGROUP_ID = ? " : "") +
							  (plpc.getSizeDefinition() != null?
															" and GP.SIZEDEFINITION_ID in (?, ?)" :"" )+
							  " and GP.PRICE = ?"+
							  " and GP.STARTDATE <= ?" +
							  " and GP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" +
							  " order by GP.STARTDATE desc";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;

			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index++, plpc.getProduct().getID());
			if (sizeBillingGroupID>0) {
				stmt.setLong(index++, sizeBillingGroupID);
			} 
			if (plpc.getSizeDefinition() != null) {
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
			}
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			} 
			
			return "N".equals(rs.getString(1));
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}

	/**
	 * Returns only the first row of the query, or null if there is none or the lookup fails.
	 * replacement selects whether a replacement or a sales price object is built from that row.
	 */
	public GenericPrice findSpecificCustomerReplacementSalesPriceForSizeBillingGroup(ProductListPerCustomer plpc, Date date, 
			boolean replacement, boolean searchPriorTo, boolean searchAny, long sizeBillingGroupID) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		GenericPrice po = null;
		try {
			stmt = selectCustomerReplacementSalesPrice(plpc,date,replacement, searchPriorTo, searchAny, sizeBillingGroupID);
			rs = stmt.executeQuery();
			if (rs.next()){
				if (replacement) {
					CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					crp.setCustomerID(plpc.getCustomerID());
					crp.setProduct(plpc.getProduct());
					crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = crp;
				}
				else {
					CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
					csp.setPrice(rs.getDouble(2));
					csp.setStartDate(rs.getDate(3));
					csp.setCustomerID(plpc.getCustomerID());
					csp.setProduct(plpc.getProduct());
					csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = csp;
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));				
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {			
			// The result set and statement are closed on every path, including the early return in
			// the catch block.
			DbUtils.close(rs, stmt);
		}
		return po;
	}
	
	/**
	 * Same shape as the customer lookup, but failures are handled and then fall through, returning
	 * null.
	 */
	protected GenericPrice findSpecificGeneralReplacementSalesPriceForSizeBillingGroup(GeneralPriceList generalPriceList, 
			ProductListPerCustomer plpc, Date date, boolean replacement, long sizeBillingGroupID) throws ServerArchipelException {
		GenericPrice po = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc,date,replacement, sizeBillingGroupID);
			rs = stmt.executeQuery();
			if (rs.next()){
				if (replacement) {
					GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setGeneralPriceList(generalPriceList);
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = grp;
				}
				else {
					GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
					gsp.setPrice(rs.getDouble(2));
					gsp.setStartDate(rs.getDate(3));
					gsp.setGeneralPriceList(generalPriceList);
					gsp.setProduct(plpc.getProduct());
					gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					po = gsp;
				}	
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
			}
		} catch (Exception e) {
			// No return here: po stays null unless the failure happened after it was assigned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return po;
	}
	
	/**
	 * Finds rent price by SizeBillingGroup, using the first active price list that yields one.
	 */
	@Override
	public GenericRentPrice findRentPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {		
		Customer customer = new Customer(plpc.getCustomer().getID());
		boolean isContractUsingSurchargePricing = pdContract.isContractUsingSurchargePricing(plpc.getCustomer().getID());
		
		ArrayList<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 2, date, true);
		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}
		
		GenericRentPrice price = null;
		
		// Price lists are tried in the order returned by getAllActivePriceLists and the first
		// non-null price wins, so that order decides precedence between customer and general
		// lists.
		for (PriceListPerCustomer priceListPerCustomer : priceLists) {
			// A price list entry without a general price list stands for the customer's own
			// prices, so the lookup goes to the customer rent price tables instead.
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				if (shouldChargeSpecialRentPrice(plpc.getCustomerID())) {
					price = findCustomerRentPriceBySizeBillingGroup(plpc,date,true, true, false);
				} else {
					long standardSizeBillingGroupID = 0;
					// For customer-specific prices the standard group is applied only when the
					// contract uses surcharge pricing; otherwise 0 is passed as the group ID.
					if (isContractUsingSurchargePricing) {
						standardSizeBillingGroupID = (pdSizeBillingGroup.getStandardSizeBillingGroup() != null) ? 
								pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
					}
					price = findCustomerRentPriceBySizeBillingGroup(plpc,date,true, true, false, standardSizeBillingGroupID);
				}
			} else {
				if (shouldChargeSpecialRentPrice(plpc.getCustomer().getID())) {
					price = findGeneralRentPriceBySizeBillingGroup(priceListPerCustomer.getGeneralPriceList(), plpc,date,true, false);
				} else {
					long standardSizeBillingGroupID = (pdSizeBillingGroup.getStandardSizeBillingGroup() != null) ? 
							pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
					
					price = findGeneralRentPriceBySizeBillingGroup(priceListPerCustomer.getGeneralPriceList(), 
							plpc,date,true, false, standardSizeBillingGroupID);
				}
			}
			
			if (price != null) {
				break;
			}
		}
		return price;
	}
	
	/**
	 * Price type 2 is rent, 3 replacement and 4 sales; any other type returns null. parentPrice
	 * must be of the matching general price class, or the cast fails.
	 */
	public ArrayList getGeneralSizeSpecialPricesForToolTip(int priceType, GenericPrice parentPrice) throws ServerArchipelException {
		switch (priceType) {
			case 2:
				return pdGeneralRentPrice.getSizeSpecialRentPricesForToolTip((GeneralRentPrice) parentPrice);
			case 3:
				return pdGeneralReplacementPrice.getSizeSpecialReplacementPricesForToolTip((GeneralReplacementPrice) parentPrice);
			case 4:
				return pdGeneralSalesPrice.getSizeSpecialSalesPricesForToolTip((GeneralSalesPrice) parentPrice);
			default:
				return null;
		}
	}
	
	public ArrayList findContractChangesPerWeekPrices(ArrayList priceLists, ProductListPerCustomer po, Date date, 
			boolean checkFreq, boolean matchExactCustomerFrequency)	throws ServerArchipelException {
		
		if (priceLists == null || priceLists.size() == 0) {
			return null;
		}
		
		// Only products for which price type 2 applies get changes per week prices.
		if (!isPriceApplicable(2,po)) {
			return null;
		}
		
		// Products that are not priced per change, per rent frequency or per invoice frequency get
		// null instead of an empty list.
		if (po.isChangesPerWeek() || po.isRentPriceFrequency() || po.isInvoiceFreqRelatedRentPrice()) {
			Iterator it = priceLists.iterator();
			GeneralPriceList priceList;
			ArrayList result = new ArrayList();
			
			/* 	Go through the price lists in order and stop at the first one that yields prices.
				matchExactCustomerFrequency flag not used
			*/
			while (it.hasNext() && result != null && result.isEmpty()) {
				priceList = (GeneralPriceList) it.next();
				
				// This object is filled in but never passed on, so it has no effect on the result.
				PriceListPerCustomer dummyPriceListPerCustmer = new PriceListPerCustomer();
				dummyPriceListPerCustmer.setCustomer(po.getCustomer());
				dummyPriceListPerCustmer.setGeneralPriceList(priceList);
				dummyPriceListPerCustmer.setPriceType((short)2);
				dummyPriceListPerCustmer.setPriority((short)1);	
				
				result = findContractChangesPweWeekPriceDiscount(priceList, po,true,date);
			}
			
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Whether this section (i.e. product level) is price changes by size.
	 */
	public boolean isContractProdSizeSurchargePricing(long contractID) {
		boolean contractUsesSurchargePricing = false;
		try {
			contractUsesSurchargePricing = pdContractComponentGrmCharges.isContractProdSizeSurchargePricing(contractID);
			// Surcharge pricing counts only when the size special charge options also apply to
			// rent prices; if either check fails the result is false.
			if (PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions()) && contractUsesSurchargePricing) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			// On failure the value from the contract check is returned, which may be true even
			// though the rent option was never checked.
			ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
		}
		
		return contractUsesSurchargePricing;
	}
	
	/**
	 * Finds the changes per week rent prices or rent discounts.
	 * @throws ServerArchipelException
	 */
	public ArrayList findContractChangesPweWeekPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc,
			boolean price, Date endDate) throws ServerArchipelException {
		
		// Rent prices are looked up only for rent types 2 and 4; any other type returns null
		// without querying.
		if (price && plpc.getRentType(hasUnderUse()) != 2 && plpc.getRentType(hasUnderUse()) != 4) { 
			return null;
		}
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int typeOfRent = plpc.getRentType(hasUnderUse());
		
		// Discounts are always queried with rent type 1, whatever the product's own rent type is.
		if (!price) {
			typeOfRent = 1;
		}
		
		try {
			stmt = selectGeneralRentPriceDiscount(priceDiscountList,plpc, endDate, price, typeOfRent, true);
			rs = stmt.executeQuery();
			PersistentObject po = null;
			// A HashSet drops rows that map to equal objects, so the returned list has no defined
			// order.
			HashSet result = new HashSet();
			while (rs.next()) {
				if (price) {					  
					GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(1));
					grp.setPrice(rs.getDouble(2));
					grp.setStartDate(rs.getDate(3));
					grp.setProduct(plpc.getProduct());
					grp.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grp.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grp.setCreationTimestamp(rs.getTimestamp(9));
					grp.setCreationUserID(rs.getLong(10));
					
					long sizeBillingGroupID = rs.getLong(11);							
					// A group ID of 0 or less (including SQL NULL read as 0) means the price has
					// no size billing group, and none is loaded.
					if (sizeBillingGroupID > 0) {
						grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
						pdSizeBillingGroup.load(grp.getSizeBillingGroup());
					}
					
					// The changes-per-week column is read only for rent types 2 and 4, which are
					// the only types that reach this point for prices.
					if (typeOfRent == 2 || typeOfRent == 4) {
						grp.setChangesPerWeek(rs.getInt(12));
					}

					// The cast assumes a GeneralPriceList when price is true and a
					// GeneralDiscountList when it is false; the wrong type throws
					// ClassCastException, which is handled and yields null.
					grp.setGeneralPriceList((GeneralPriceList)priceDiscountList);
					grp.setTypeOfRent(typeOfRent);
					po = grp;									
				}
				else {
					GeneralRentDiscount grd = new GeneralRentDiscount(rs.getLong(1));
					grd.setDiscount(rs.getDouble(2));
					grd.setStartDate(rs.getDate(3));
					grd.setProduct(plpc.getProduct());
					grd.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
					grd.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
					grd.setCreationTimestamp(rs.getTimestamp(9));
					grd.setCreationUserID(rs.getLong(10));
					grd.setGeneralDiscountList((GeneralDiscountList)priceDiscountList);
					grd.setTypeOfRent((byte)typeOfRent);					
					po = grd;									
				}
				
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			}
			
			return new ArrayList(result);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * @return True if it is found a prepared price for provided product to use like replacementPrice 
	 * @throws ServerArchipelException
	 */
	public boolean existsGeneralReplacePriceForReleaseProduct(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date) throws ServerArchipelException{
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {		
			// A size billing group ID of -1 is passed, as in the rent lookup when no standard
			// group exists.
			stmt = selectGeneralReplacementSalesPrice(priceList, plpc, date, true, -1);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList getAllContractEmbTempPrices(ContractEmbTemp contractEmblTemp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			
			String sqlStatement = 
				"select CONTRACTEMBTEMPPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
				"from CONTRACTEMBTEMPPRICE where CONTRACTEMBTEMP_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractEmblTemp.getID());
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; it may be 0, which ArrayList
			// accepts.
			al = new ArrayList(rs.getFetchSize());
			PersistentObject po;
			while (rs.next()) {
				po = null;
				ContractEmbTempPrice tep = new ContractEmbTempPrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setContractEmbTemp(contractEmblTemp);
				po = tep; 
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
			return al;
		} catch (Exception e) {
			// After handling, al is returned and may be null or partly filled, depending on where
			// the failure occurred.
			ExceptionHandlerServer.handle(e);
		} finally {			
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList getAllContractEmbTempLinePrices(ContractEmbTempLine contractEmblTempLine) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			
			String sqlStatement = 
				"select CONTRACTEMBTEMPLINEPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "+
				"from CONTRACTEMBTEMPLINEPRICE where CONTRACTEMBTEMPLINE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,contractEmblTempLine.getID());
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			ContractEmbTempLinePrice tep;
			while (rs.next()) {
				tep = new ContractEmbTempLinePrice(rs.getLong(1));
				tep.setPrice(rs.getDouble(2));
				tep.setStartDate(rs.getDate(3));
				tep.setContractEmbTempLine(contractEmblTempLine);
				tep.setSystemUserID(rs.getLong(4));
				tep.setTimestamp(rs.getTimestamp(5));
				al.add(tep);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {			
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<GenericPrice> getAllGeneralEmblemSalesPrices(GeneralPriceList generalPriceList, 
			EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<GenericPrice> prices = null;
		try {		
			stmt = selectGeneralEmblemSalesPrice(generalPriceList,etl,date);
			rs = stmt.executeQuery();
			prices = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
				gsp.setPrice(rs.getDouble(2));
				gsp.setStartDate(rs.getDate(3));
				gsp.setGeneralPriceList(generalPriceList);
				gsp.setProduct(etl.getProduct());
				gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				gsp.setSystemUserID(rs.getLong(4));
				gsp.setTimestamp(rs.getTimestamp(5));
				prices.add(gsp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return prices;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<GenericPrice> getAllGeneralEmblemPrices(GeneralPriceList generalPriceList, 
			EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<GenericPrice> prices = null;
		try {		
			stmt = selectGeneralEmblemPrice(generalPriceList,etl,date);
			rs = stmt.executeQuery();
			prices = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				GeneralEmblemPrice gsp = new GeneralEmblemPrice(rs.getLong(1));
				gsp.setPrice(rs.getDouble(2));
				gsp.setStartDate(rs.getDate(3));
				gsp.setGeneralPriceList(generalPriceList);
				gsp.setProduct(etl.getProduct());
				// Unlike the emblem sales prices, the size comes from the template line, not from
				// the query result.
				gsp.setSizeDefinition(etl.getSizeDefinition());
				gsp.setSystemUserID(rs.getLong(4));
				gsp.setTimestamp(rs.getTimestamp(5));
				prices.add(gsp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);			
		}
		return prices;
	}
	
	/**
	 * Retrieve rent price charge for release product
	 * @param priceList general rent price list
	 * @return Return price assigned for this product list, at negative value means the price was not assigned
	 * @throws ServerArchipelException
	 */
	public double getGeneralRentPriceForReleaseProduct(PersistentObject priceList, ProductListPerCustomer plpc, Date date
			, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException{
	
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {		
			// The same -999 is passed to the query builder here, in the position where the other
			// lookups pass a size billing group ID.
			stmt = selectGeneralRentPriceDiscount(priceList, plpc, date, true, plpc.getRentType(hasUnderUse()), orderStartDateDesc, -999, exactMatchStartDate);
			rs = stmt.executeQuery();
			
			if (rs.next()){
				return rs.getDouble(2); //Column 2 is for price;
			}else{
				return -999; // Number lower than zero represent there price was not defined;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -999; // Number lower than zero represent there price was not defined;
		} finally {
			DbUtils.close(rs, stmt);			
		}
	
	}
}
