package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerSalesPriceTableRowHelper;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.session.AppServer;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAttribute;
import obvatia.dal.contract.IPDContractCompliancy;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerSalesPrice;
import obvatia.dal.customer.IPDDiscountListPerCustomer;
import obvatia.dal.customer.IPDGeneralDiscountList;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDReferenceWeighing;
import obvatia.dal.delivery.IPDReferenceWeighingDetails;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.product.IPDProductSize;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException {
        boolean arePricesDefinedForPriceList = false;
        arePricesDefinedForPriceList = pdGeneralPriceList.arePricesDefinedForPriceList(generalPriceListID, priceType);
        return arePricesDefinedForPriceList;
    }
    
    public long getDeliveryPointOfEmployment(long wearerID, int seqNr) throws ServerArchipelException {               
        return pdWearer.getDeliveryPointOfEmployment(wearerID, seqNr);
    }

    public Map<Integer, List<Integer>> calculateVisitScheme(long customerID, long departmentID, int year, StandardDeliveryLine stdDeliveryLine, long languageID) throws ServerArchipelException {
        DeliverySchemeProcedures dsp = (DeliverySchemeProcedures) Main.getBean(DeliverySchemeProcedures.class);
        return dsp.calculateVisitScheme(customerID, departmentID, year, stdDeliveryLine, languageID);
    }

    public long getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException {
        // The cut-off date is returned in long form through ABSUtil, matching the other date
        // values this manager hands out.
        return ABSUtil.fromDateToLong(pdCustomerActivities.getCutOffDateForProduct(customerID, productID));
    }

    public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException {        
        return pdProductListPerDistributionPoint.getPLPDCollectionForInventoryTab(sc, distribPointID);
    }

    public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long plpdID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getProductListPerDistributionPointForInventory(plpdID);
    }
    
    /**
     * Returns either the raw price objects or mapped table rows depending on the selection's begin
     * row, so callers receive two different element types from the same method; a begin row of 0
     * skips mapping entirely.
     */
    public ArrayList getCustomerSalesPricesOptimized(SelectionCriteria sc) throws ServerArchipelException {
    	ArrayList data = null;

    	ArrayList results = new ArrayList();   	    	

		// The bundle and the module checks are read once, before the loop, and passed to every row
		// helper, so each row is mapped against the same flags.
		ABSResourceBundle res = ABSResourceBundle.getBundle("PriceListPerCustomer_Res");
		boolean hasMASTERACCOUNTMANAGEMENT = AppServer.getInstance().hasModule("MASTERACCOUNTMANAGEMENT");
		boolean hasPriceRatification = AppServer.getInstance().hasModule("PRICERATIFICATION");
		// The special-size charge flag is only true when the CHARGESPECIALSIZE module is active
		// and the CHANGESWEEKRELATEDTOMAX setting maps to a price type that applies to sales
		// prices; both must hold or rows are mapped without the charge.
		boolean isChargeSpecialSizeDefinedForSales = AppServer.getInstance().hasModule("CHARGESPECIALSIZE") &&
				PriceTypeBySSChargeSpecialSize.isForSalesPrice(AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX"));

    	// get the collection of customer sales prices according to the given criteria
    	data = pdCustomerSalesPrice.getCollection(sc);


    	// when the begin row is 0 the raw collection is returned without row mapping
    	if (sc.getBeginRow() == 0L) return data;


    	// Each price is converted into a table row, so the result list has one entry per fetched
    	// price, in the same order; an empty collection gives an empty list.
    	Iterator it = data.iterator();

    	while (it.hasNext()) {
    		GenericPrice gp = (GenericPrice) it.next();
    		// A new row helper is built for every price with the same bundle text, language and
    		// module flags, so all rows share one set of display settings for this call.
    		CustomerSalesPriceTableRowHelper rowHelper = new CustomerSalesPriceTableRowHelper(AppServer.getInstance(), res.getString("lblMultiple"), getSession().getCurrentLanguage(), hasMASTERACCOUNTMANAGEMENT, hasPriceRatification, isChargeSpecialSizeDefinedForSales);
    		results.add(rowHelper.mapObjectToRow(gp));
    	}

		return results;
    }

    public GenericPrice findInsurancePrice(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long date, boolean hasImageCare) throws ServerArchipelException {
		// The incoming long date is turned into a SQL date before the lookup; the helper bean is
		// fetched from Main on each call rather than held as a field.
		return Main.getBean(PricesPDHelper.class).findInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, ABSUtil.fromLongToDate(date), hasImageCare);
	}

	public GenericPrice findBudgetPrice(long customerID, long productID, long sizeDefinitionID, int priceComponent, long date) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, ABSUtil.fromLongToDate(date));
	}

	public ArrayList getGeneralPriceLists(SelectionCriteria sc) throws ServerArchipelException {
		return pdGeneralPriceList.getCollection(sc);

	}

	public long getNextDeliveryDatePerSDL(long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean perPLPC, long productID, long sizeDefinitionID, long fmID, boolean isOutscanBulk) throws ServerArchipelException {		
		// The next delivery date is computed from the current system time, so the answer depends
		// on when the call is made; -1L is passed for the parameter placed between
		// checkNonBusinessDays and perPLPC.
		Date date = Main.getBean(DeliverySchemeProcedures.class).getNextDeliveryDate(new Date(System.currentTimeMillis()), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1L, perPLPC, productID, sizeDefinitionID, fmID, isOutscanBulk);

		// The date is returned as a long so it can cross the service interface; ABSUtil does the
		// conversion both ways.
		return ABSUtil.fromDateToLong(date); 
	}
	
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException {
		return contractService.calculateActualReplacementPrice(plpc, uif);
	}

    /**
    * returns the collection of ContractPurchaseOrder data objects from db
    * matching the given criteria
* @return ArrayList
    */
    public ArrayList getAllContractPurchaseOrders ( SelectionCriteria sc, boolean showOnlyActive ) throws ServerArchipelException {
        return pdContractPurchaseOrder.getCollection ( sc, showOnlyActive );
    }

    /**
    * loads and returns one data object
    * @return PersistentObject
    */
    public PersistentObject getContractPurchaseOrder( long id ) throws ServerArchipelException {
        // The object is created with only its ID and then filled in place by load, so the returned
        // instance is the loaded one.
        ContractPurchaseOrder obj = new ContractPurchaseOrder ( id );
        pdContractPurchaseOrder.load( obj );
        return obj;
    }

    /**
    * adds and returns a new ContractPurchaseOrder object in db
	*
    * @return long	
    */
    @AbsTransactional(doCommit=true)
    public long addContractPurchaseOrder( ContractPurchaseOrder cpo ) throws ServerArchipelException {
    	return contractService.addContractPurchaseOrder(cpo);
    }

    /**
    * updates a ContractPurchaseOrder object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void updateContractPurchaseOrder( ContractPurchaseOrder cpo ) throws ServerArchipelException {
    	contractService.updateContractPurchaseOrder(cpo);    	
    }

    /**
    * deletes a ContractPurchaseOrder object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void deleteContractPurchaseOrder( long id ) throws ServerArchipelException {
         // Removal goes straight to the data layer by ID, unlike add and update, which go through
         // contractService.
         pdContractPurchaseOrder.remove( id );
    }
    
    /**
     * updates the collections of invoiceLineType
     * @param parentIDs
     * @param contractPOInvLineType
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
    public void updateContractPOInvLineTypeCollection(ArrayList parentIDs, ArrayList contractPOInvLineType) throws ServerArchipelException {
    	
		// The insert and delete statements are handed to the generic child updater, which binds
		// the parent purchase order ID and each invoice line type ID in that order; the column
		// order here must match that binding.
		String addSqlStatement = "insert into CONTRACTPOINVOICELINETYPE(CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		String removeSqlStatement = "delete from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? and INVOICELINETYPE_ID = ? ";

		// Only the first entry of parentIDs is used, so the list must hold at least one element
		// and that element must be a Long, or the cast or the get fails.
		pdInvoiceLineType.updateRelatedChildren(addSqlStatement, removeSqlStatement,(Long) parentIDs.get(0), 
				contractPOInvLineType);
    }

    /**
    * loads and returns the invoiceLineType collection
    * @return ArrayList	
    */
    public ArrayList loadContractPOInvLineTypeCollection( ArrayList parentIDs ) throws ServerArchipelException {

		// The selected columns must line up with the fields the invoice line type class expects
		// when the related children are rebuilt from each row.
		String loadSqlStatement = "select CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? ";
		// As with the update, only the first parent ID is read, and it must be a Long.
		return pdInvoiceLineType.loadRelatedChildren(loadSqlStatement, (Long) parentIDs.get(0),"obvatia.bl.billing.InvoiceLineType"); 
    }
    
    public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException {
    	return this.pdContractPurchaseOrder.existDifferentDefBUForCustLinkedToPO(contractPurchaseOrderID);
    }

    /**
    * loads and returns one data object
    * @return PersistentObject
    */
    public PersistentObject getContractPurchaseOrderLine ( long id ) throws ServerArchipelException {
        ContractPurchaseOrderLine obj = new ContractPurchaseOrderLine ( id );
        pdContractPurchaseOrderLine.load( obj );
        return obj;
    }

    /**
    * adds and returns a new ContractPurchaseOrderLine object in db
	*
    * @return long	
    */
    @AbsTransactional(doCommit=true)
    public long addContractPurchaseOrderLine( ContractPurchaseOrderLine obj ) throws ServerArchipelException {
         return pdContractPurchaseOrderLine.create( obj );
    }

    /**
    * updates a ContractPurchaseOrderLine object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void updateContractPurchaseOrderLine( ContractPurchaseOrderLine obj ) throws ServerArchipelException {
         pdContractPurchaseOrderLine.store( obj );
    }

    /**
    * deletes a ContractPurchaseOrderLine object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void deleteContractPurchaseOrderLine( long id ) throws ServerArchipelException {
         pdContractPurchaseOrderLine.remove( id );
    }
    
    @AbsTransactional(doCommit=true)
    public void updatePLPDQtyCurrentYear(long plpdID, long qty) throws ServerArchipelException {
         // Writes only the PLANNEDDELQTYCURRENTYEAR column of one PRODUCTLISTPERDISTRIBPOINT row,
         // leaving the other columns as they are.
         pdProductListPerDistributionPoint.updateColumn("PRODUCTLISTPERDISTRIBPOINT", "PLANNEDDELQTYCURRENTYEAR", plpdID, Long.valueOf(qty));
    }

    public boolean isPriceForVolume1(long prod_id, long size_id, long gpl_id, long gsp_id, int mode) throws ServerArchipelException {
        return pdGeneralSalesPrice.isPriceForVolume1(prod_id, size_id, gpl_id, gsp_id, mode);
    }

    public boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id, long size_id) throws ServerArchipelException {
        return pdGeneralPriceList.hasGeneralPriceListWithVolumePricing(cust_id, prod_id, size_id);
    }

    public int noOfCPSameCombinedTransportationNr(long custID, int combinedTransportationNr, long standarddeliveryID) throws ServerArchipelException {
        return pdStandardDelivery.noOfCPSameCombinedTransportationNr(custID, combinedTransportationNr, standarddeliveryID);
    }

    public ArrayList getAllReferenceWeighingPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
    	// Object caching is switched on in the current transaction before the collection is read,
    	// so the reference weighings loaded here can be reused by later lookups in the same
    	// transaction.
    	Transaction.startCaching(CacheManager.OBJECTS);
    	return pdReferenceWeighing.getCollection ( sc );
    }

    /**
    * loads and returns one data object
	* @return PersistentObject
    */
    public PersistentObject getReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
        ReferenceWeighing obj = new ReferenceWeighing ( id );
        pdReferenceWeighing.load( obj );
        return obj;
    }

    /**
    * adds and returns a new object in db
	*
    * @return long	
    */
    @AbsTransactional(doCommit=true)
    public long addReferenceWeighingPerCustomer( ReferenceWeighing obj ) throws ServerArchipelException {
         return pdReferenceWeighing.create( obj );
    }

    /**
    * updates a object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void updateReferenceWeighingPerCustomer( ReferenceWeighing obj ) throws ServerArchipelException {    
         pdReferenceWeighing.store( obj );    	
    }

    /**
    * deletes a object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void deleteReferenceWeighingPerCustomer( long id ) throws ServerArchipelException {
         pdReferenceWeighing.remove( id );
    }

    /**
    * deletes a ReferenceWeighingDetails object in db
	*
	* @return void
    */
    @AbsTransactional(doCommit=true)
    public void deleteReferenceWeighingDetails(long id) throws ServerArchipelException {
    	pdReferenceWeighingDetails.remove( id );    	
    }    
    
	/**
	* loads and returns one data object
	* @return PersistentObject
	*/
	public PersistentObject getReferenceWeighingDetails(long id) throws ServerArchipelException {
		ReferenceWeighingDetails rwd = new ReferenceWeighingDetails( id );
		pdReferenceWeighingDetails.load( rwd );
		return rwd;
	}
	
	/**
	 * adds and returns a new object in db
		*
	 * @return long	
	 */
	@AbsTransactional(doCommit=true)
	public long addReferenceWeighingDetails(ReferenceWeighingDetails rwd) throws ServerArchipelException {
        return pdReferenceWeighingDetails.create( rwd );		
	}
	
	/**
	* updates a object in db
		*
	* @return void
	*/
	@AbsTransactional(doCommit=true)
	public void updateReferenceWeighingDetails( ReferenceWeighingDetails rwd ) throws ServerArchipelException {			
		pdReferenceWeighingDetails.store( rwd );
	}
	
	/**
	 * Method to check wether there is a referenceweighing
	 * with a higher date for the given customer and weighing category
	 */
	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, long lWeighingDate,
															   long referenceWeighingID)
			throws ServerArchipelException {
		// The weighing date arrives as a long and is converted before the data layer compares it
		// with the other reference weighings of the customer and category, excluding the given
		// referenceWeighingID.
		Date weighingDate = ABSUtil.fromLongToDate(lWeighingDate);
		return pdReferenceWeighing.existAnotherReferenceWeighingWithHigherDate(customerID, weighingCategoryID, weighingDate, referenceWeighingID);
	}

	public double getPieceWeight(long productID, long sizeID) throws ServerArchipelException {
		return pdReferenceWeighingDetails.getPieceWeight(productID, sizeID);
	}
	
	public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException {
		return pdProductSize.getProductAllSizes(productID);
	}
	
	public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
		// The lookup by product and size definition is followed by a full load, because the first
		// call alone does not fill every field of the product size.
		ProductSize ps = pdProductSize.getProductSize(productID, sizeDefinitionID);
		// load all fields of the product size
		pdProductSize.load(ps);
				
		return ps;
	}
	
	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException {
		return pdGeneralPriceList.getGeneralPricesForRatificationDialog(priceType, generalPriceListID, currencyID);
	}

	@AbsTransactional(doCommit=true)
	public void confirmRatificationForGeneralPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralPriceList.confirmRatification(prices);		
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteGeneralPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralPriceList.deleteForRatification(prices);		
	}	
	
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException {
		return pdGeneralDiscountList.getGeneralDiscountsForRatificationDialog(priceType, generalPriceListID);
	}

	@AbsTransactional(doCommit=true)
	public void confirmRatificationForGeneralDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralDiscountList.confirmRatification(prices);		
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteGeneralDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralDiscountList.deleteForRatification(prices);		
	}
	
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID) throws ServerArchipelException {
		return pdPriceListPerCustomer.getCustomerPricesForRatificationDialog(customerID, priceType, currencyID);
	}

	@AbsTransactional(doCommit=true)
	public void confirmRatificationForCustomerPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdPriceListPerCustomer.confirmRatification(prices);		
	}

	@AbsTransactional(doCommit=true)
	public void deleteCustomerPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdPriceListPerCustomer.deleteForRatification(prices);		
	}	
	
	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException {
		return pdDiscountListPerCustomer.getCustomerDiscountsForRatificationDialog(customerID, priceType);
	}

	@AbsTransactional(doCommit=true)
	public void confirmRatificationForCustomerDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdDiscountListPerCustomer.confirmRatification(prices);		
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteCustomerDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdDiscountListPerCustomer.deleteForRatification(prices);		
	}

	public POUpdateInfo getPOUpdateInfo(long contractId) throws ServerArchipelException {
		return pdContract.getPOUpdateInfo(contractId);
	}
    
	public ArrayList<ContractCompliancy> getAllContractCompliancyForContract(long contractID) throws ServerArchipelException {
    	
    	// The condition on contract_id restricts the compliancy rows to the given contract; the
    	// numeric arguments select the comparison and value type used by SelectionCriteria.
    	SelectionCriteria sc = new SelectionCriteria();    	
    	sc.addCondition("contract_id", 1, Long.valueOf(contractID), 9);
    	
		ArrayList<ContractCompliancy> list = pdContractCompliancy.getCollection(sc);
		
		// Load the info of the ContractAttribute and Contract of each contractCompliancy
		for(ContractCompliancy cc : list) {
			// Each compliancy carries its contract attribute and contract only partly filled, so
			// their info is loaded one by one here; this costs two extra reads per row.
			pdContractAttribute.loadInfo(cc.getContractAttribute());
			pdContract.loadInfo(cc.getContract());
		}
		return list;
    }    

	/**
	 * The data-layer handles are transient, so they are not written out if this manager is
	 * serialized and must be supplied again by the container.
	 */
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private transient IPDWearer pdWearer;
	private transient IPDProductSize pdProductSize;
    private transient IPDGeneralPriceList pdGeneralPriceList;
    private transient IPDGeneralDiscountList pdGeneralDiscountList;
    private transient IPDGeneralSalesPrice pdGeneralSalesPrice;
    private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
    private transient IPDCustomerSalesPrice pdCustomerSalesPrice;
    private transient IPDDiscountListPerCustomer pdDiscountListPerCustomer;
    private transient IPDCustomerActivities pdCustomerActivities;
    private transient IPDContract pdContract;
	private transient IPDContractPurchaseOrder pdContractPurchaseOrder;
	private transient IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	private transient IPDInvoiceLineType pdInvoiceLineType;
	private transient IPDReferenceWeighing pdReferenceWeighing;
	private transient IPDReferenceWeighingDetails pdReferenceWeighingDetails;	
	private transient IPDContractCompliancy pdContractCompliancy;
	private transient IPDContractAttribute pdContractAttribute;	
}
