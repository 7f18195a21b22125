package obvatia.bl.contract;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.InheritPriceListFromMAInterface;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.customer.ContractTablePDHelper;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDefResidualValueScheme;
import obvatia.dal.customer.IPDGeneralEmblemPrice;
import obvatia.dal.customer.IPDGeneralInsurancePrice;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralRepairPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralSpecSizeChargePrice;
import obvatia.dal.customer.IPDGeneralSpecialChargePrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDGeneralWeightPrice;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDBusinessUnitActivities;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Business Manager for Contract
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Service
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    transient private IPDProductGroupPerCustomer pdProductGroupPerCustomer;

    transient private IPDStandardDelivery pdStandardDelivery;

    transient private IPDStandardDeliveryLine pdStandardDeliveryLine;

    transient private IPDProductListPerCustomer pdProductListPerCustomer;

    transient private IPDCustomer pdCustomer;

    transient private IPDProduct pdProduct;

    transient private IPDFinishingMethod pdFinishingMethod;

    transient private IPDSizeDefinition pdSizeDefinition;

    transient private IPDBusinessUnit pdBusinessUnit;

    transient private IPDGeneralPriceList pdGeneralPriceList;    
    
    transient private IPDGeneralWashPrice pdGeneralWashPrice;

    transient private IPDGeneralRentPrice pdGeneralRentPrice;

    transient private IPDGeneralReplacementPrice pdGeneralReplacementPrice;

    transient private IPDGeneralSalesPrice pdGeneralSalesPrice;

    transient private IPDGeneralEmblemPrice pdGeneralEmblemPrice;

    transient private IPDGeneralWeightPrice pdGeneralWeightPrice;
   
    transient private IPDGeneralRepairPrice pdGeneralRepairPrice;
   
    transient private IPDPriceListPerCustomer pdPriceListPerCustomer;
        
    transient private IPDGeneralInsurancePrice pdGeneralInsurancePrice;   
    
    transient private IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;

    transient private IPDDefResidualValueScheme pdDefResidualValueScheme;
        
    transient private IPDCustomerActivities pdCustomerActivities;
        
    transient private IPDBusinessUnitActivities pdBusinessUnitActivities;  
    
    transient private IPDProductGroup pdProductGroup;
        
    transient private IPDContractCustomer pdCustomerContracts;
        
    transient private IPDContract pdContract;  
    
    transient private IPDContractPriceList pdContractPriceList;

    transient private IPDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
    
    transient private IPDGeneralSpecSizeChargePrice pdGeneralSpecSizeChargePrice;

    public ArrayList loadAllPriceLines(GeneralPriceList generalpricelist,
            SelectionCriteria sc) throws ServerArchipelException {

        // The price type selects which price table is read; types not listed here, including 8 and
        // 11, return null instead of an empty list, so callers must handle null.
        switch (generalpricelist.getPriceType()) {
        case 1:
            return pdGeneralWashPrice.loadAll(generalpricelist.getID(), sc);
        case 2:
            return pdGeneralRentPrice.loadAll(generalpricelist.getID(), sc);
        case 3:
            return pdGeneralReplacementPrice.loadAll(generalpricelist.getID(),
                    sc);
        case 4:
            return pdGeneralSalesPrice.loadAll(generalpricelist.getID(), sc);
        case 5:
            return pdGeneralWeightPrice.loadAll(generalpricelist.getID(), sc);
        case 6:
            return pdGeneralRepairPrice.loadAll(generalpricelist.getID(), sc);
        case 7:
            return pdGeneralEmblemPrice.loadAll(generalpricelist.getID(), sc);
        case 9:
            return pdGeneralInsurancePrice.loadAll(generalpricelist.getID(), sc);
        case 10:
            return pdGeneralSpecialChargePrice.loadAll(generalpricelist.getID(), sc);
        case 12:
            return pdGeneralSpecSizeChargePrice.loadAll(generalpricelist.getID(), sc);
        }
        return null;
    }

    /**
     * Passes the add, update and delete flags straight through to the inheritance bean, which also
     * receives both the previous and the new customer price list so it can compare them.
     */
    public void inheritPriceListMA(CallbackObject pl, boolean add, boolean update, boolean delete, PriceListPerCustomer plpcOld, PriceListPerCustomer plpc) throws ServerArchipelException {

        Main.getBean(InheritPriceListFromMAInterface.class).inheritPriceListMA(add, update, delete, pl, plpcOld, plpc);
    }


    /**
     * Commits on return, so the new row is persisted even when called outside another transaction.
     */
    @AbsTransactional(doCommit=true)
    public long addResValSchemePerPLPCReasonCode( ResValSchemePerPLPCReasonCode obj ) throws ServerArchipelException
    {
        return pdResValSchemePerPLPCReasonCode.create( obj );
    }
    
    @AbsTransactional(doCommit=true)
    public void updateResValSchemePerPLPCReasonCode( ResValSchemePerPLPCReasonCode obj ) throws ServerArchipelException
    {
        pdResValSchemePerPLPCReasonCode.store( obj );
    }

    /**
     * Returns a new object filled from storage by ID; the load call decides what happens when no
     * row exists.
     */
    public PersistentObject getResValSchemePerPLPCReasonCode( long id ) throws ServerArchipelException
    {
        ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
        obj.setID( id );
        pdResValSchemePerPLPCReasonCode.load( obj );
        return obj;
    }

    public ArrayList loadAllResValSchemePerPLPCReasonCode( long plpcID ) throws ServerArchipelException
    {
        return pdResValSchemePerPLPCReasonCode.loadAllResValSchemePerPLPCReasonCodes( plpcID );
    }
    
    @AbsTransactional(doCommit=true)
    public void deleteResValSchemePerPLPCReasonCode(long id ) throws ServerArchipelException
    {
        pdResValSchemePerPLPCReasonCode.remove( id );
    }

    public ResidualValueScheme getResidualValSchemeForPLPCReasonCode( long plpcID, long reasonCodeID ) throws ServerArchipelException
    {
        return pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpcID, reasonCodeID);
    }        

      
    public boolean isWashCOGPriceDefined() throws ServerArchipelException
    {
        return Main.getBean(PricesPDHelper.class).isWashCOGPriceDefined();
    }

    public ArrayList getAllProductsWithCOGPrice()   throws ServerArchipelException
    {
        return Main.getBean(PricesPDHelper.class).getAllProductsWithCOGPrice();
    }

    public ArrayList getAllSizesWithCOGPrice( long productID )   throws ServerArchipelException
    {
        return Main.getBean(PricesPDHelper.class).getAllSizesWithCOGPrice( productID );
    }

    public ArrayList getAllFinMethodsWithCOGPrice( long productID, long sizeDefID ) throws ServerArchipelException
    {
        return Main.getBean(PricesPDHelper.class).getAllFinMethodsWithCOGPrice( productID, sizeDefID );
    }

    public ArrayList getAllProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, 
                                                  long internalProcessingBUID, Boolean onlyActive, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, boolean replaceSizeStartWithRealSizes,
                                                  boolean loadProcessingBU, boolean useCogAllowedOnlyPLPCExt ) throws ServerArchipelException
    {
        return pdProductListPerCustomer.getAllProductListPerCustomer(customerID, businessUnitID, invoiceBusinessUnitID, internalProcessingBUID, onlyActive, allowedMerchandizeTypes, allowedBillingMethods, uniquePoolProducts, replaceSizeStartWithRealSizes, loadProcessingBU, useCogAllowedOnlyPLPCExt);

    }

	@AbsTransactional(doCommit=true)
    public ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
    {
        Date date = new Date(System.currentTimeMillis());

        Customer                customer                = new Customer(customerID); 
        pdCustomer.loadInfo(customer);

        Product                 product                 = new Product(productID); 
        pdProduct.loadInfo(product);

        // The product group must be loaded here because its ID, activity and market segment link
        // are used below for the residual value scheme and activity lookups.
        pdProductGroup.loadInfo(product.getProductGroup());

        ProductListPerCustomer  plpc                    = new ProductListPerCustomer();
        plpc.setCustomer(customer);
        plpc.setProduct(product);

        SizeDefinition          sizeDefinition          = new SizeDefinition(sizeDefinitionID);
        pdSizeDefinition.loadInfo(sizeDefinition);

        plpc.setSizeDefinition(sizeDefinition);

        FinishingMethod         finishingMethod         = new FinishingMethod(finishingMethodID);
        pdFinishingMethod.loadInfo(finishingMethod);

        plpc.setFinishingMethod(finishingMethod);
        plpc.setDateActive(date);
        plpc.setDateInactive(ABSUtil.getABSMaxDate());
        plpc.setCodeUniquely(true);
        plpc.setBillingMethod(4);
        plpc.setDelayedEvenExchange(customer.getReturnGarments());
        // The customer-related flag is set for any nonzero value on the customer, not just 1.
        plpc.setCustomerRelated(customer.getCustomerRelated() != 0);

        // A residual value scheme is only attached when a default exists for the customer's market
        // segment and product group; an ID of zero or less leaves the scheme unset.
        long rvsID = pdDefResidualValueScheme.getDefaultResidualValueID(customer.getMarketSegment().getID(), product.getProductGroup().getID());

		if (rvsID > 0) {
			plpc.setResidualValueScheme(new ResidualValueScheme(rvsID));
		}

        plpc.setOnSiteInventoryCount(false);
        plpc.setPercentageAfterDepreciation((float)0.0);
        plpc.setSoilCountMethod(0);
        plpc.setInventoryBillingType(1);
        plpc.setReturnStockAllowed( false );
        plpc.setChargeWashesOnlyForCOG(3);

        // The entry is created before the product group and activity records so that a failure
        // below aborts the whole transaction, including this insert.
        pdProductListPerCustomer.create(plpc);
                    
        ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer(); 
        pgpc.setCustomer( customer );
        pgpc.setProductGroup( product.getProductGroup() );

		// The product group link is created only when loading it reports no data; an existing
		// link, active or not, is left as it is.
		try {
			pdProductGroupPerCustomer.loadInfo(pgpc, false);
		} catch (NoDataFoundException ndfe) {
            pgpc.setActive( true );
            pdProductGroupPerCustomer.create( pgpc );
        }

        CustomerActivities ca = new CustomerActivities(); 
        ca.setCustomer(customer);
        ca.setActivity(product.getProductGroup().getActivity());
        ca.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		// The customer activity is keyed on the customer, the product group's activity and the
		// session's current business unit; it is created only when none exists yet.
		try {
			pdCustomerActivities.loadInfo(ca);
		} catch (NoDataFoundException ndfe) {
			BusinessUnitActivities bua;
			bua = (BusinessUnitActivities)pdBusinessUnitActivities.
					loadBUA(product.getProductGroup().getActivity().getID(), 
							getSession().getCurrentBusinessUnit().getID());

			// Without a business unit activity there is no invoicing business unit to copy, so the
			// creation fails and the transaction is not committed.
			if (bua == null) {
				throw new ServerArchipelException("Plpc not created, business unit activity not defined for activity ID " + product.getProductGroup().getActivity().getID());
			}
                
            ca.setInvoiceBusinessUnit( bua.getInvoicedbyBussinesUnit() );
            ca.setCutOffDate(null);
            ca.setFinalInvoiceCreated(false);
            pdCustomerActivities.create(ca);
        }
        // Reloading after the related records exist returns the entry as stored, including any
        // values filled in on creation.
        pdProductListPerCustomer.load(plpc);

        // The contact registration is only made when the contact module is present and the current
        // business unit's setting is 2 or 3; other values skip it.
        if( contractService.hasModuleContactManager() ) {
            BusinessUnit busUnit = new BusinessUnit( getSession().getCurrentBusinessUnit().getID() );
            pdBusinessUnit.loadInfo(busUnit);
            if( busUnit.getCreateContactCOG() == 2 || busUnit.getCreateContactCOG() == 3) {
                // create the Contract contact registration
                billingService.createContactForSoilCount( busUnit, plpc.getCustomer(), date, plpc.getProduct().getCode(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getCode(), 1, 1 );  
            }
        }
        return plpc;
    }


    /**
     * Returns the standard delivery with its lines, where each line's product carries the
     * customer's own code and description when one is defined; the product objects on the lines
     * are changed in place.
     */
    public PersistentObject getStandardDeliveryMinInfoForWeb(long id, long languageID, boolean onlyForNormStock) throws ServerArchipelException {
        Date             cDate            = new Date(System.currentTimeMillis());
        StandardDelivery standardDelivery = null;
        
        standardDelivery = (StandardDelivery) pdStandardDelivery.getStandardDeliveryMinInfoForWeb(id);
        
        DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
        sdlLoadDTO.setId(id);
        sdlLoadDTO.setDate(cDate);
        sdlLoadDTO.setWebUserLanguageID(languageID);

        // load endplpc info which includes customercode, if any
        sdlLoadDTO.setEndPLPC(true);
        
        standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryLine.loadAll(sdlLoadDTO));
        // The line collection may be null, in which case neither the custom code pass nor the
        // duplicate removal runs.
        if (standardDelivery.getAllStandardDeliveryHistories() != null) {
            Iterator i   = standardDelivery.getAllStandardDeliveryHistories().iterator();
            StandardDeliveryLine sdl = null;
            ProductListPerCustomer plpc = null;
            while(i.hasNext()) {
                sdl = (StandardDeliveryLine)i.next();
                // When only normal stock is wanted, lines whose ordering method is not 1 are
                // dropped before any custom code or description lookup, so they never cost a
                // customer product list load.
                if (onlyForNormStock && sdl.getProductListPerDistrPoint().getOrderingMethod() != 1) {
                    i.remove();
                    continue;
                }
                // load endplpc info which includes customercode, if any
                if (sdl.getProductListPerCustomerID() > 0) {
                    plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
                    pdProductListPerCustomer.loadInfo(plpc);
                } else {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(cDate, standardDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(),
                                                                              sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
                }
                // With no matching customer product list the line keeps the standard product code
                // and descriptions.
                if(plpc != null) {
                    if (plpc.getCustomCode() != null) {
                        sdl.getProductListPerDistrPoint().getProduct().setCode(plpc.getCustomCode());
                    }
                    if (plpc.getCustomDescription() != null) {
                        // The custom description replaces every existing description with a single
                        // entry in the web user's language, so other languages are no longer
                        // available on this product object afterwards.
                        sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
                        sdl.getProductListPerDistrPoint().getProduct().addDescription(new DescriptionObject('X', new Language(languageID), plpc.getCustomDescription()));
                    }
                }
            }
           // now remove duplicates
           if (onlyForNormStock) {
               ArrayList allLines = standardDelivery.getAllStandardDeliveryHistories();
               if (allLines == null)
                   allLines = new ArrayList();
               ArrayList newLines = new ArrayList();
               // check if the sdl is already in the line
               i = allLines.iterator();
               while (i.hasNext()) {
                   sdl = (StandardDeliveryLine)i.next();
                   if (newLines.contains(sdl.getProductListPerDistrPoint().getID())) {
                       i.remove();
                   } else {
                       newLines.add(sdl.getProductListPerDistrPoint().getID());
                   }
               }
               // An empty result after filtering is stored as null rather than an empty list,
               // matching the null check callers already make on the histories collection.
               if (allLines.size() == 0)
                   allLines = null;
               standardDelivery.setAllStandardDeliveryHistories(allLines);
           }
           
        }
        return standardDelivery;
    }

	public boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException {
		return pdProductListPerCustomer.isPLPCUniqueCoded(custID);
	}

	
	public StandardDelivery getDeliveryStandard(
			long distrPoint_ID, byte sequence) throws ServerArchipelException {
		return pdStandardDelivery.getDeliveryStandard(distrPoint_ID, sequence);
	}    

	// Customer - Contract addition
	public ArrayList loadAllContractCustomers(long customerID, boolean onlyShowActive) throws ServerArchipelException
	{
	    return pdCustomerContracts.loadAll( customerID, onlyShowActive );
	}
	
	public ArrayList loadAllAvailableContracts(SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException
	{
	    return pdCustomerContracts.loadAllAvailableContracts( sc, select, containsValue, custID, linkedToCustID );
	}

	/**
	 * Stores the given contract list for the customer in one committed transaction.
	 */
	@AbsTransactional(doCommit=true)
	public void storeAllContractCustomer(long customerID, ArrayList contracts) throws ServerArchipelException
	{
	    pdCustomerContracts.storeContractCustomer( customerID, contracts );
	}

	/**
	 * The flag decides whether end dates are put on the customer's price lists from this contract;
	 * the change is committed on return.
	 */
	@AbsTransactional(doCommit=true)
	public void putEndDateOnCustPriceLists(ContractCustomer contractCust, boolean putEndDate ) throws ServerArchipelException
	{
	    pdCustomerContracts.putEndDateOnCustPriceLists( contractCust, putEndDate );
	}
    
    public ArrayList getAllContractsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException
    {
        return pdContract.getCollectionForSearchField( pl, sc );
    }

    /**
     * Uses the table helper bean fetched on each call rather than the contract data field used by
     * the plain search field method.
     */
    public ArrayList getAllContractsForSearchFieldTable(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException
    {
        ContractTablePDHelper pdContractTableHelper = Main.getBean(ContractTablePDHelper.class);
        return pdContractTableHelper.dynamicGetCollectionForSearchField(pl, sc);
    }

    
    /**
     * Builds an empty contract with only the ID set and lets the data layer fill it in.
     */
    public PersistentObject getContract( long id ) throws ServerArchipelException
    {
        Contract contract = new Contract();
        contract.setID( id );
        pdContract.load( contract );
        return contract;   
    }

	public ArrayList getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException 

	{
		return pdGeneralPriceList.getCollectionForCombo_MAManagement(sc);
	}
	
	public ArrayList getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException
	{
	    return pdContractPriceList.getAllContractPriceLists( generalPriceListID );
	}
	
	public boolean isProductDefinedInCustomerContract( long productID, long customerID ) throws ServerArchipelException
	{
	    return pdContractPriceList.isProductDefinedInCustomerContract( productID, customerID );
	}
    
    public boolean isProductDefinedInPriceListPerCustomer( long customerID, long productID, long sizeDefinitionID, long finishingMethodID ) throws ServerArchipelException {
        
        return pdPriceListPerCustomer.isProductDefinedInPriceListPerCustomer( customerID, productID, sizeDefinitionID, finishingMethodID );
    }

	/**
	 * Delegates to the contract service instead of the price list data field used by the other
	 * contract price list method.
	 */
	public ArrayList getContractPriceLists(SelectionCriteria sc,
			long contractID) throws ServerArchipelException {
		return contractService
				.getContractPriceLists(sc, contractID);
	}
}
