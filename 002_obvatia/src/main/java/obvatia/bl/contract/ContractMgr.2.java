package obvatia.bl.contract;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerTableRowHelper;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.ProductListPerCustomerPDHelper;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDDepartment pdDepartment;
	private transient IPDCustomer pdCustomer;
	private transient IPDInternetOrder pdInternetOrder;
	private transient IPDProduct pdProduct;
	private transient IPDStraightEvenReturn pdStraightEvenReturn;

	public ArrayList getDetailsAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException {
		return pdStandardDelivery.dynamicGetCollection(customerID, onlyActive, false, -1, -1, sc);
	}
	
	public PersistentObject getStandardDeliveryForConsumptionPoint(long id, long customerID) throws ServerArchipelException {
		StandardDelivery standardDelivery = new StandardDelivery();
		standardDelivery.setID(id);
		pdStandardDelivery.loadDetailsForConsumptionPoint(standardDelivery,customerID);
		return standardDelivery;
	}
	
	@AbsTransactional(doCommit=true)
    public long addStandardDelivery(StandardDelivery obj) throws ServerArchipelException {
		long id = pdStandardDelivery.create(obj);
		return id;
	}
	
	
	@AbsTransactional(doCommit=true)
    public void updateStandardDelivery(StandardDelivery obj, boolean updatePLPDforPlannedData, boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty) throws ServerArchipelException {
		pdStandardDelivery.store(obj);
		if(updatePLPDforPlannedData) {
			pdProductListPerDistributionPoint.updatePLPDForPlannedData(obj.getID());
		}
		if(updateSDLforRecalcMinStockQty) {
			pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", Long.valueOf(obj.getID()), "RECALCULATEMINSTOCKQTY", "N", 12);
		}
		if(updateSDLforRecalcStdDelQty) {
			pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", Long.valueOf(obj.getID()), "RECALCULATESTDDELIVERYQTY", "N", 12);
		}
	}
	
	
	@AbsTransactional(doCommit=true)
    public void deleteStandardDelivery(long id) throws ServerArchipelException {
		pdStandardDelivery.remove(id);
	}
		
	public ArrayList getAllSequencesStandardDelivery(long distributionpoint_id) throws ServerArchipelException {
		return pdStandardDelivery.getAllSequences(distributionpoint_id);
	}
	
	public StandardDelivery getStandardDelivery(long distributionpoint_id, byte sequence) throws ServerArchipelException {
		return pdStandardDelivery.getDeliveryStandard(distributionpoint_id,sequence);
	}
	
	public PersistentObject getStandardDeliveryLine(long id ) throws ServerArchipelException {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setID(id);

        pdStandardDeliveryLine.load(standardDeliveryLine);

		// load additional info
        pdStandardDelivery.loadInfo(standardDeliveryLine.getStandardDelivery());
		pdDistributionPoint.loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
		pdDepartment.loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint().getDepartment());
		if (standardDeliveryLine.getDeliveryScheme()!=null) pdDeliveryScheme.loadInfo(standardDeliveryLine.getDeliveryScheme());
        // the PLPD gets the distribution point of the standard delivery
        standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
		
		return standardDeliveryLine;
	}

	@AbsTransactional(doCommit=true)
    public long addStandardDeliveryLine(StandardDeliveryLine obj, boolean logUniqueConstrainedException, long routeAssistantTransaction_ID) throws ServerArchipelException {
		return contractService.addStandardDeliveryLine(obj, logUniqueConstrainedException, routeAssistantTransaction_ID);
	}
	
	
	@AbsTransactional(doCommit=true)
    public void updateStandardDeliveryLine(StandardDeliveryLine sdl, boolean updateStraightEvenReturnRecords, long oldDeliverySchemeID) throws ServerArchipelException {
		boolean hasFixedDeliveryAdjustCirc = false;
		try{
			hasFixedDeliveryAdjustCirc = AppServer.getInstance().hasModule("FIXEDDELIVERYADJUSTCIRC");
		}catch(Exception e){
			//hasFixedDeliveryAdjustCirc remains false; do nothing
			hasFixedDeliveryAdjustCirc = false;
		}
		// change flag bit 1: the product list per distribution point has changed
		if( (sdl.getChangeFlags() & 1)!=0 
				|| hasFixedDeliveryAdjustCirc) {
			pdProductListPerDistributionPoint.store(sdl.getProductListPerDistrPoint());
		}
		pdStandardDeliveryLine.store(sdl);
		//if necessary adjust straightevenreturn
		if (updateStraightEvenReturnRecords) {
			Date pickUpDate = null;
			DeliverySchemeProcedures deliverySchemesProcedures=Main.getBean(DeliverySchemeProcedures.class);
			pickUpDate = deliverySchemesProcedures.getNextDeliveryDate(new java.sql.Date(System.currentTimeMillis()), sdl.getDeliveryScheme(), sdl, true, sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer().getID(), false);
			pdStraightEvenReturn.updateOutstandingStraightEvenReturns(getSession().getCurrentBusinessUnit().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), 
					sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
					sdl.getDeliveryScheme().getID(), oldDeliverySchemeID, pickUpDate);
		}

        // update internet orders that are not yet processed
		ArrayList<InternetOrder> internetOrders = pdInternetOrder.getNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID());
		if (internetOrders != null && !internetOrders.isEmpty()) {
			Iterator<InternetOrder> it = internetOrders.iterator();
            long languageID=-1L;
            while (it.hasNext()) {
				InternetOrder io = it.next();
				// if date active
				// adjust std amount
				if ( sdl.isActive(io.getDate()) && sdl.getProductListPerDistrPoint().isCounted(io.getDate()) ) {
					ProductListPerCustomer plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
                    pdProductListPerCustomer.loadInfo(plpc);
                    if(languageID==-1L){
                        pdCustomer.loadInfo(plpc.getCustomer());
                        languageID=plpc.getCustomer().getLanguage().getID();
                    }

					pdInternetOrder.load(io);
					Iterator<InternetOrderLine> itIOL = io.getInternetOrderLines()!=null ? io.getInternetOrderLines().iterator() : null;
					if ( itIOL !=null ) {
						while (itIOL.hasNext()) {
							InternetOrderLine iol = itIOL.next();
							if ( 
									iol.getProduct().getID() == sdl.getProductListPerDistrPoint().getProduct().getID() &&
									iol.getSizeDefinition().getID() == sdl.getProductListPerDistrPoint().getSizeDefinition().getID()  &&
									iol.getFinishingMethod().getID() == sdl.getProductListPerDistrPoint().getFinishingMethod().getID()  &&
									iol.getType() == sdl.getProductListPerDistrPoint().getOrderingMethod() &&
									sdl.getAllAmounts()!=null 
							) {
								Iterator<AmountPerDay> itAmt = sdl.getAllAmounts().iterator();
								while (itAmt.hasNext() ) {
									AmountPerDay amount = itAmt.next();
									if ( amount.getDayNumber() == ABSUtil.getABSDayOfWeek(io.getDate()) ) {
										iol.setStandardDeliveryAmount(amount.getAmount());
									}
								}
							}
							// adjust std amount
							if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment()==null) {
								pdDistributionPoint.loadDepartmentInfo(sdl.getProductListPerDistrPoint().getDistributionPoint());
							}

							int stdAmount=0;
							if (iol.getStandardDeliveryAmount()!= null && iol.getStandardDeliveryAmount().intValue() > 0) {
								stdAmount = pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), 
										plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount());
							}
							
							if (stdAmount==0) {
								iol.setStandardDeliveryAmount(stdAmount);
							}

							// store adjustment
							// ignore errors
							try {
								pdInternetOrder.createOrStoreLine(io.getID(), iol, false);
							} catch (Exception e) {
							}
						}
					}
				}
 
			}

			
		}
		
	}
	
	@AbsTransactional(doCommit=true)
    public void deleteStandardDeliveryLine(long id) throws ServerArchipelException {
		StandardDeliveryLine sdl = new StandardDeliveryLine(id);
		pdStandardDeliveryLine.load(sdl);
		pdStandardDeliveryLine.remove(sdl.getID());
		// if there are no more dependent records, don't forget to delete PLPD record
		if(pdProductListPerDistributionPoint.getNoOfDependentSDL(sdl.getProductListPerDistrPoint().getID())==0){
			pdProductListPerDistributionPoint.remove(sdl.getProductListPerDistrPoint().getID());
		}
		if (ABSUtil.compareSQLDates(sdl.getDateInactive(), new Date(System.currentTimeMillis()))>=0) {
			pdInternetOrder.deleteNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(),
					sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
		}
	}
	// FUNCTIONS FOR PLPC - STD AMOUNTS TAB	
	public ArrayList getAllStandardDeliveryLinesForPLPC(long plpcID) throws ServerArchipelException { 
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters (); 
		 
		sdlLoadDTO.setId(plpcID); 
		sdlLoadDTO.setLine(true); 
		sdlLoadDTO.setLoadAditional(true); 
		 
		return pdStandardDeliveryLine.loadAll(sdlLoadDTO); 
	} 
	public ArrayList getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException { 
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters (); 
		sdlLoadDTO.setId(plpcID); 
		sdlLoadDTO.setLine(true); 
		sdlLoadDTO.setDate(null); 
		sdlLoadDTO.setWebUserLanguageID(-1L); 
		sdlLoadDTO.setCustID(customerID); 
		sdlLoadDTO.setLoadAditional(true); 
		sdlLoadDTO.setEndPLPC(true); 
		 
		return pdStandardDeliveryLine.loadAll(sdlLoadDTO); 
	} 
	public ArrayList getAllStandardDeliveryLinesForSD(long sdID) throws ServerArchipelException { 
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters (); 
		 
		sdlLoadDTO.setId(sdID); 
		sdlLoadDTO.setLoadAditional(true); 
		 
		return pdStandardDeliveryLine.loadAll(sdlLoadDTO); 
	} 
	@AbsTransactional(doCommit=true)
    public void saveAllStandardDeliveryLines(ArrayList<StandardDeliveryLine> lines) throws ServerArchipelException { 
		if(lines==null || lines.size()==0) return; 
		StandardDeliveryLine sdl = lines.get(0); 
		pdStandardDeliveryLine.storeAll(sdl.getStandardDelivery().getID(), lines); 
	} 
	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException { 
		return pdStandardDelivery.loadInfoBDE(sdl);
	} 

    public ArrayList getAllActiveProductsPerCustomer(long customerID, long languageID, boolean budgetRelevant) throws ServerArchipelException {
        return pdProductListPerCustomer.getAllProductsPerCustomer(customerID, languageID, true, budgetRelevant);
    }
    
    public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException {
    	return pdProductListPerCustomer.existsConvertedPlpc(plpcId);
    }
    
	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, Map<Long,ProductSize> productSizesMap) throws ServerArchipelException {
		return contractService.getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID, excludeConvertedPlpc, fmID, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), productSizesMap);
	}
	
	public ArrayList getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, long deliveryDate) throws ServerArchipelException {
		return contractService.getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID, excludeConvertedPlpc, fmID, deliveryDate, null);
	}
		
	public ArrayList getProdContractSizeDefInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getProdContractSizesInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
	}

	public ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn) throws ServerArchipelException {
	    return getDetailsAllProductListsPerCustomer(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, visibleColumn, null, false);
	}

    public ArrayList getDetailsAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, boolean loadRentalQuantity, boolean loadFixedQuantity, String visibleColumn, ITableRowHelper tableRowHelper, boolean enableRentOnStockAtCustomerLevel) throws ServerArchipelException{
        if(visibleColumn != null && !visibleColumn.equals("")){
            ProductListPerCustomerPDHelper pdProductListPerCustomerHelper = Main.getBean(ProductListPerCustomerPDHelper.class);
            return pdProductListPerCustomerHelper.dynamicGetCollection(getSession(),sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, new Date(System.currentTimeMillis()), loadFixedQuantity, visibleColumn, (PDProductListPerCustomer) pdProductListPerCustomer, tableRowHelper, enableRentOnStockAtCustomerLevel);
        }else{
            return pdProductListPerCustomer.dynamicGetCollection(sc, customerID, onlyActive, loadPrices, loadRentalQuantity, loadFixedQuantity, new java.sql.Date(System.currentTimeMillis()), loadFixedQuantity);
        }
    }

	@Override
	public ArrayList getAllProductListsPerCustomer(SelectionCriteria sc, long customerID, boolean onlyActive, boolean loadPrices, String visibleColumns, boolean enableRentOnStockAtCustomerLevel) throws ServerArchipelException{

		int underusemethod = 0;
		try{
			underusemethod = AppServer.getIntSettingValue("UNDERUSEMETHOD");
		}catch(Exception e){
			underusemethod = 0;
		}

		boolean ssCOGEnabled = AppServer.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK") && AppServer.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;

        ITableRowHelper tableRowHelper = new ProductListPerCustomerTableRowHelper(AppServer.getInstance(),getSession().getCurrentLanguage(), 
        		AppServer.getInstance().hasModule("UNDERUSE"),AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET"), AppServer.getInstance().hasModule("CENTRALSTOCK"), AppServer.getInstance().hasModule("BUDGETCONTROL"),
        		underusemethod, AppServer.getInstance().hasModule("RELATEDLOANBILLING"), AppServer.getInstance().hasModule("TEXTILECONTROLLING"),
        		AppServer.getInstance().hasModule("SELFPAYINGCLIENTS"),AppServer.getInstance().hasModule("COMMISSION"),this, AppServer.getInstance().hasModule("BUDGETMGMTINVOICING"), 
        		AppServer.getInstance().hasModule("WEBPORTALBI"), ssCOGEnabled, AppServer.getInstance().hasModule("MINRESIDUALVALUEAMOUNT"), AppServer.getInstance().hasModule("CHARGESPECIALSIZE"),
        		AppServer.getInstance().hasModule("CONTRACTMANAGEMENT"), AppServer.getInstance().hasModule("CONTRACTMANAGEMENTBRAND"));
        return this.getDetailsAllProductListsPerCustomer(sc, customerID, onlyActive, loadPrices, true, true, visibleColumns, tableRowHelper, enableRentOnStockAtCustomerLevel);
	}

	@AbsTransactional(doCommit=true)
    public long addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, ArrayList sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
	    return contractService.addProductListPerCustomerAndSDL(plpc, sdlLines, matInfo, routeAssistantTransaction_ID, updateActualCostReportPrice, loadContractCode);
    }

	@AbsTransactional(doCommit=true)
	public long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException {
		long id=0;

		if (createPgpcAndCustomerActivities) {
			pdCustomer.loadInfo(productListPerCustomer.getCustomer());
			pdProduct.createPgpcAndCustomerActivities(productListPerCustomer.getProduct(), productListPerCustomer.getCustomer());
		}

		if (productListPerCustomer.getClientFilterStandardProductFm() == 1) {
			long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());

			if (standardPLPCID > 0){
				pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
			}
		}

		id = pdProductListPerCustomer.create(productListPerCustomer);

		return id;
	}

}
