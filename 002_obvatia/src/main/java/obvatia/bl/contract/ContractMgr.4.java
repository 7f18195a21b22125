package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWeightDiscount;
import obvatia.dal.customer.IPDDiscountListPerCustomer;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	
	private transient IPDGeneralPriceList pdGeneralPriceList;
	
	private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
	private transient IPDDiscountListPerCustomer pdDiscountListPerCustomer;
	
	private transient IPDCustomerWashDiscount pdCustomerWashDiscount;
	private transient IPDCustomerRentDiscount pdCustomerRentDiscount;
	private transient IPDCustomerWeightDiscount pdCustomerWeightDiscount;
	
	private transient IPDStockCountSchedule pdStockCountSchedule;
	
	private transient IPDSeason pdSeason;
	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

 	/**
	 * Copy from ProductListPerCustomer to new PL-PD
	 */
    public void copyFromProductListPerCustomer(
    		CallbackObject pl, long destinationConsumptionPointID, long customerID, boolean includeDEEProducts)
    			throws ServerArchipelException {
    	ProxyCallbackProgressListener proxyPL = null;
        String errorMessage = "";
        String msg_prod ="";
        String msg_OK ="OK";
        String msg_NotOK ="Not OK";
        boolean createrecord = false;
        int noCopiedProducts = 0;

        try {
        	proxyPL = new ProxyCallbackProgressListener(pl);
        	proxyPL.startProcess();
            errorMessage = getResourceBundle().getString("msgFailed_to_find_source");
            
            boolean isDepartmentStockSchedule = false;
            // The destination department is needed to decide the ordering method for each new row
            // below.
            long toDepartmentID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", destinationConsumptionPointID);

            errorMessage = getResourceBundle().getString("msgFailed_to_find5");
            ArrayList<Department> stockCountScheduleDep = pdStockCountSchedule.getAllDeptForCustomer(customerID); 
            if (stockCountScheduleDep.contains(new Department(toDepartmentID))) {
            	isDepartmentStockSchedule = true;
            }

            errorMessage = getResourceBundle().getString("msgFailed_to_find6");
            ArrayList<ProductListPerCustomer> products = pdProductListPerCustomer.getCollection(null, customerID, true, false, false, false);
            // With no product list for the customer, a RuntimeException is thrown. It is not
            // caught by the multi-catch, so it goes past the commit, and the finally block still
            // reports zero copied.
            if (products == null || products.isEmpty()) {
            	throw new RuntimeException(getResourceBundle().getString("msgNoPLPCFound"));
            }
            products = contractService.sortByProductCodes(products);

	    	ArrayList<CustomerDeliverySchemePerWeek> delSchemes = pdCustomerDeliveryScheme.loadAllInfo(customerID);
	    	CustomerDeliverySchemePerWeek cds = null;
	    	// Only the first delivery scheme returned is used for every line in this run.
	    	if (delSchemes != null && delSchemes.size() != 0) {
	    		cds = delSchemes.get(0);
	    	} else {
    			proxyPL.setMessage(getResourceBundle().getString("msgNoDelScheme"));
	    	}
            
            errorMessage = getResourceBundle().getString("msgFailed_to_find7");
            long toCPStdDelivID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(destinationConsumptionPointID);

            proxyPL.setNoOfUnitsBar(products.size());
            String msg = ABSUtil.rightPad(getResourceBundle().getString("msgProductCode"),12,' ') + " " 
            		+ ABSUtil.rightPad(getResourceBundle().getString("msgSizeCode"),9,' ') + " " 
            		+ ABSUtil.rightPad(getResourceBundle().getString("msgFinMethod"),10,' ') + " " 
            		+ ABSUtil.rightPad(getResourceBundle().getString("msgCopy"),9,' ') + " " 
            		+ ABSUtil.rightPad(getResourceBundle().getString("msgRemark"),10,' ') + " ";
            proxyPL.setMessage(msg);
            proxyPL.setMessage(ABSUtil.rightPad("",75,'-'));

            for (Iterator<ProductListPerCustomer> iterPLPC =products.iterator(); iterPLPC.hasNext();)
            {
            	ProductListPerCustomer plpc = (ProductListPerCustomer)iterPLPC.next();
            	proxyPL.incrementBar();
            	msg_prod = ABSUtil.rightPad(plpc.getProduct().getCode(),12,' ') + " " + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(),9,' ') + " " + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),10,' ') + " ";
            	// Any size code of "*" is skipped and reported as Not OK, so no distribution-point
            	// line or standard delivery line is ever made for it. Such rows never count toward
            	// the copied total.
            	if (plpc.getSizeDefinition().getCode().equals("*")){
            		msg = msg_prod + ABSUtil.rightPad(msg_NotOK, 9, ' ') + " " + ABSUtil.rightPad(getResourceBundle().getString("msgSize*"), 10, ' ');
            		proxyPL.setMessage(msg);
            		
            		continue;
            	}

            	try {
                    ProductListPerDistributionPoint newPlpd = new ProductListPerDistributionPoint();
                    newPlpd.setDistributionPoint(new DistributionPoint(destinationConsumptionPointID));
                    // The count sequence is one above the current maximum for the destination
                    // point, so each new row lands at the end. It is read again for every product,
                    // so rows created earlier in the same run push the next value up.
                    newPlpd.setCountSequence((short)(pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(destinationConsumptionPointID) + 1));
                    newPlpd.setProduct(plpc.getProduct());
                    newPlpd.setSizeDefinition(plpc.getSizeDefinition());
                    newPlpd.setFinishingMethod(plpc.getFinishingMethod());
                    // The ordering method is 1 when the destination department has a stock count
                    // schedule for this customer, and 2 otherwise.
                    newPlpd.setOrderingMethod((byte)(isDepartmentStockSchedule ? 1 : 2));
                    newPlpd.setHolydayUsageFactor((int)(100));
                    newPlpd.setDelQtyPrevYear(0);
                    newPlpd.setPrevYear(0);
                    newPlpd.setPlannedDelQtyCurrentYear(0);
                    
                    errorMessage = getResourceBundle().getString("msgFailed_to_create");
                    
                    // Products with delayed even exchange are skipped when includeDEEProducts is
                    // false. The skip happens before create, so no distribution-point row is
                    // written for them.
                    if (!includeDEEProducts && plpc.getDelayedEvenExchange() != 0) {
                		msg = msg_prod + ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' ');
                		proxyPL.setMessage(msg);
                		
                    	continue;
                    }
                    
                    // A duplicate product, size and finishing method at the destination is not
                    // treated as an error. The existing row's ID is looked up and used, so
                    // standard delivery lines can still be attached to a row that already exists.
                    try {	
                        newPlpd.setID(pdProductListPerDistributionPoint.create(newPlpd));
                        createrecord = true;
                    } catch (UniqueConstrainedException e){
                		msg = msg_prod;
                		// Here createrecord keeps whatever value it had before. msg is reset to
                		// the bare product columns so the later "already exists" text appends to
                		// them.
                		newPlpd.setID(pdProductListPerDistributionPoint.getPLPDPID(destinationConsumptionPointID, newPlpd.getProduct().getID(),
                				newPlpd.getSizeDefinition().getID(), newPlpd.getFinishingMethod().getID()));
                    }
                    

	                // With a season type, one standard delivery line is built for each season of
	                // that type. Without one, a single line is built with no season.
	                if (plpc.getSeasonType() != null) {
		            	ArrayList<Season> seasons = pdSeason.loadAll(plpc.getSeasonType().getID());
		            	// A null season list writes nothing for this product, and createrecord
		            	// stays as set by the create above. So a newly created distribution-point
		            	// row is still reported as OK.
		            	if (seasons != null) {
				            StringBuilder sb = new StringBuilder(msg);
		            		for (Season season : seasons) {
				                StandardDeliveryLine sdh = new StandardDeliveryLine();
				                sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
				                sdh.setProductListPerDistrPoint(newPlpd);
				                sdh.setDateActive(new Date(System.currentTimeMillis()));
				                sdh.setDateInactive(plpc.getDateInactive());
				                sdh.setProductListPerCustomerID (plpc.getID());
				                sdh.setSeason(season);
				                
				                // The customer's first delivery scheme is attached only to lines
				                // that are not excluded as delayed even exchange. cds is null when
				                // the customer has no scheme, and then the line has no scheme
				                // either way.
				                if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0) {
					                sdh.setDeliveryScheme(cds);
				                }
				               
				               errorMessage = getResourceBundle().getString("msgFailed_to_create4");
				               // This guard can only hold for delayed-even-exchange products while
				               // includeDEEProducts is false. The earlier continue already skips
				               // those, so the check mirrors the branch without a season.
				               if(!includeDEEProducts && plpc.getDelayedEvenExchange() != 0 && sdh.getDeliveryScheme() == null)	{
			                		sb = new StringBuilder(msg_prod);
			                		sb.append(ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' '));
			                		
					                proxyPL.setMessage(sb.toString());
			                		createrecord = false;
			                		break;
				                }
				               
				               // The check is per distribution-point row, not per season. Once the
				               // first season's line is created, every later season in this loop
				               // sees existing lines and is reported as already existing.
				               boolean sdlExists = pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(newPlpd.getID());
				               if (sdlExists) {
				                		sb.append(ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' '));
						                proxyPL.setMessage(sb.toString());
				                }
				                else {				                
				                	pdStandardDeliveryLine.create(sdh);
				                	createrecord = true;
				                }
		            		}
		            		msg = sb.toString();
		            	}
	                }
	                else {	
	                	StandardDeliveryLine sdh = new StandardDeliveryLine();
		                sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
		                sdh.setProductListPerDistrPoint(newPlpd);
		                sdh.setDateActive(new Date(System.currentTimeMillis()));
		                sdh.setDateInactive(plpc.getDateInactive());
		                sdh.setProductListPerCustomerID (plpc.getID());
		                if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0) {
			                sdh.setDeliveryScheme(cds);
		                }
		               
		            	errorMessage = getResourceBundle().getString("msgFailed_to_create4");
		            	if(!includeDEEProducts && plpc.getDelayedEvenExchange() != 0 && sdh.getDeliveryScheme() == null)	{
		            		msg = msg_prod;
		            		msg = msg + ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"), 10, ' ');
		                    proxyPL.setMessage(msg);
		                    createrecord = false;
		            	}
		            	else {
				            // If lines already exist, the product is reported and skipped with
				            // continue. This bypasses the OK message and the counter even when the
				            // distribution-point row itself was just created.
				            boolean sdlExists = pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(newPlpd.getID());
				            if (sdlExists) {
				            	msg = msg + ABSUtil.rightPad(msg_NotOK, 9, ' ')  + " " + ABSUtil.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' ');
				            	proxyPL.setMessage(msg);
				            	continue;
				            }
			            
		            		pdStandardDeliveryLine.create(sdh);
		            		createrecord = true;
		            	}
	            	
	                }
	 	               
	                
	                // createrecord is reset after each OK report. Otherwise a product that only
	                // hit the duplicate path would inherit the flag from the product before it.
	                if (createrecord){
		            	proxyPL.setMessage(msg_prod +" "+ ABSUtil.rightPad(msg_OK, 9, ' '));
		            	createrecord =false;
		            	noCopiedProducts++;
	                }

            	} catch (Exception ex) {
            		proxyPL.setMessage(getResourceBundle().getString("msgFailProduct") + plpc.getProduct().getCode() + " " + ex.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
            	}
            	
            } // for
            
        	// The commit happens only after every product has been processed. An exception caught
        	// below skips it, and the progress listener shows the message of the last step that
        	// was reached.
        	Transaction.commit();
        } catch (ServerArchipelException | ProcessCancelledException ex) {
            proxyPL.setMessage(errorMessage);
        } finally {
        	// The total is reported and the process is ended even on failure, so the client's
        	// progress display always closes.
        	proxyPL.setMessage(getResourceBundle().getString("msgTotalProductsCopied") + " " + noCopiedProducts);
        	proxyPL.endProcess(getSession());
        }
   }
    
    public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) 
    		throws ServerArchipelException {
        return pdProductListPerCustomer.getPLPCFinishingMethod(customerID, productID, sizeID);
    }
    
    public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) 
    		throws ServerArchipelException {
        return pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, productID, sizeID, finishingMethodID);
    }

    public ArrayList getAllGeneralPriceLists(String visibleColumn, SelectionCriteria sc)
		throws ServerArchipelException {
        return pdGeneralPriceList.getCollectionForGrid(visibleColumn, sc);
    }

    public ArrayList getAllPriceListPerCustomers(SelectionCriteria sc, boolean onlyActive)
		throws ServerArchipelException {
        return pdPriceListPerCustomer.getCollection(sc, onlyActive);
    }
    
    public boolean checkLifeSpanPriceListPerCustomer(long id, long lstartDate, long lendDate , ArrayList additionalWhereFields,ArrayList additionalWhereValues)
	throws ServerArchipelException {
    	Date startDate = ABSUtil.fromLongToDate(lstartDate);
    	Date endDate = ABSUtil.fromLongToDate(lendDate);
        return pdPriceListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);
    }

    public ArrayList getAllDiscountListPerCustomers(SelectionCriteria sc, boolean onlyActive)
		throws ServerArchipelException {
    	return pdDiscountListPerCustomer.getCollection(sc, onlyActive);
    }
    
    public boolean existsCustomerSpecificPrice(long customerId, int priceListType)
		throws ServerArchipelException {
    	return pdPriceListPerCustomer.existsCustomerSpecificPrice(customerId, priceListType);
    }
    
    @AbsTransactional(doCommit=true)
    public void saveAllCustomerDiscounts (int priceType, ArrayList lines) 
		throws ServerArchipelException {
    	// Price types other than 1, 2 and 5 are silently ignored, and nothing is stored for them.
    	switch (priceType) {
    	case 1:
    		pdCustomerWashDiscount.storeAllCustomerWashDiscounts(lines);
    		break;
    	case 2:
    		pdCustomerRentDiscount.storeAllCustomerRentDiscounts(lines);
    		break;
    	case 5:
    		pdCustomerWeightDiscount.storeAllCustomerWeightDiscounts(lines);
    		break;
    	}
    }

    @AbsTransactional(doCommit=true)
    public void saveAllCustomerPrices (int priceType, PersistentObject parentPO, ArrayList prices) 
		throws ServerArchipelException {
		// Prices are flagged as contract prices when their parent is a ContractEmbTemp or
		// ContractEmbTempLine. Any other parent is treated as customer-level.
		boolean contractPrices = parentPO instanceof ContractEmbTemp || parentPO instanceof ContractEmbTempLine;
		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(priceType, parentPO, prices, contractPrices);
    }
    
    @AbsTransactional(doCommit=true)
    public void saveAllCustomerDiscounts (int priceType, PersistentObject parentPO, ArrayList discounts) 
		throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).saveAllCustomerDiscounts(priceType, parentPO, discounts);
    }
    
    public ArrayList getAllCustomerPrices (int priceType, PersistentObject parentPO)
		throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllCustomerPrices(priceType, parentPO);
    }
    
    public ArrayList getAllCustomerDiscounts (int priceType, PersistentObject parentPO)
		throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllCustomerDiscounts(priceType, parentPO);
    }
    
    public ArrayList getAllBudgetProtectionCustomerPrices (PersistentObject parentPO, int priceComponent) 
		throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllBudgetProtectionCustomerPrices(parentPO, priceComponent);
    }
    
    public GenericPrice findPrice (int priceType, PersistentObject po, long ldate) throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
    	return contractService.findPrice (priceType, po, date);
    }
    
    public GenericPrice findPriceWithVolume (int priceType, PersistentObject po, long ldate, int qty)
    		throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
    	// Wash COG prices are looked up separately for this call. The setting stays on the shared
    	// PricesPDHelper bean after the call returns.
    	Main.getBean(PricesPDHelper.class).setWashCOGPriceSeparate(true);
    	return Main.getBean(PricesPDHelper.class).findPriceWithVolume(priceType, po, date, qty);
    }
    
    public CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc, long ldate, int washPriceType) 
    		throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
		// The three true flags and the wash price type are passed straight through. The result is
		// cast to CustomerWashPrice.
		return (CustomerWashPrice) Main.getBean(PricesPDHelper.class).
				findCustomerWashPriceDiscount(plpc, date, true, true, true, washPriceType);
    }
    
    public GenericDiscount findDiscount (int priceType, PersistentObject po, long ldate)
            throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).findDiscount(priceType, po, date);
    }

    @AbsTransactional(doCommit=true)
    public void deleteCustomerPrice(int priceType, GenericPrice price)
		throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).deleteCustomerPrice(priceType, price);
    }
    
    @AbsTransactional(doCommit=true)
    public void deleteCustomerDiscount(int priceType, GenericDiscount discount)
		throws ServerArchipelException {
    	Main.getBean(PricesPDHelper.class).deleteCustomerDiscount(priceType, discount);
    }

    public Hashtable getSpecificPriceListPriorities (long customerID, long ldate)
		throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriorities(customerID, date);
    }
    
    public Hashtable getSpecificDiscountListPriorities (long customerID, long ldate)
		throws ServerArchipelException {
    	Date date = ABSUtil.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificDiscountListPriorities(customerID, date);
    }
    
	public ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) 
		throws ServerArchipelException {
		// Both current-price lookups use today's date, taken when the call is made.
		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrices(plpc, new Date(System.currentTimeMillis()), true, matchExactCustomerFrequency);
    }
    
	public ArrayList getCurrentWashPrices(ProductListPerCustomer plpc) 
		throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findWashPrices(plpc, new Date(System.currentTimeMillis()));
    }
		
	public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) 
			throws ServerArchipelException {
		return contractService.getAllProductListPerCustomerPrices(plpc);
	}
}
