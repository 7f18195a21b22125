package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.RecalculateEndDateForRentProcedures;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private IPDProductListPerCustomer 		pdProductListPerCustomer;
	private IPDCustomer 				 	pdCustomer;
	private IPDProduct 						pdProduct;
	private IPDSizeType 					pdSizeType;
	private IPDDistributionPoint 			pdDistributionPoint;
	private IPDStandardDeliveryLine 		pdStandardDeliveryLine;
	private IPDRouteAssistantTransaction 	pdRouteAssistantTransaction;
	private IPDCustomerGarmentDispenser     pdCustomerGarmentDispenser;
	private IPDGarmentDispenser  			pdGarmentDispenser;
	private IPDGDTransaction 				pdGDTransaction;
	private IPDMatOrderingInfo	 			pdMatOrderingInfo;
	
	private IPDSizeDefinition 				pdSizeDefinition;
	private IPDProductSize 					pdProductSize;

	private IPDUniqueItem 					pdUniqueItem;
	private IPDWearerInventory 				pdWearerInventory;
	private IPDCustomerActivities 			pdCustomerActivities;
	
	private IPDClientProdFinishingMethod    pdClientProdFinishingMethod;
	
	private IPDContractProduct pdContractProduct;
	private IPDContractProductPLPC pdContractProductPLPC;
	
	private IPDCustomerCostReportPrice 	pdCustomerReportPrice;
	
	
	public long addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, ArrayList sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
		
		// Checked before create() so it reflects whether the customer already had this product; a
		// first-time product is what triggers the type-30 dispenser transaction further down.
		boolean bExists = pdProductListPerCustomer.extstsProductListPerCustomer(plpc.getCustomer().getID(), plpc.getProduct().getID());
		
		pdCustomer.loadInfo(plpc.getCustomer());
		pdProduct.createPgpcAndCustomerActivities(plpc.getProduct(), plpc.getCustomer());
		// The price lookup's result is discarded here, unlike in updateProductListPerCustomer,
		// which stores it on the record.
		if (updateActualCostReportPrice) {
			pdCustomerReportPrice.getActualPrice(plpc.getID(), new Date(System.currentTimeMillis()));
		}
		
		if (loadContractCode) {
			plpc.setContractCode(pdProductListPerCustomer.getContractCodeForPLPC(plpc.getID()));
		}
		
		long id = pdProductListPerCustomer.create(plpc);
		
		if (routeAssistantTransaction_ID > 0) {
			pdRouteAssistantTransaction.updateRouteAssistantTransaction(routeAssistantTransaction_ID, plpc);
		}

		// Works on copies with their related lines merged in, so the caller's lines and their
		// related-line lists are never modified.
		ArrayList sdlLinesNew = reorganiseSDL(sdlLines);
		
		if (sdlLinesNew != null && sdlLinesNew.size() != 0) {
			Iterator it = sdlLinesNew.iterator();
			
			while (it.hasNext()) {
				StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
				
				// Only lines with ID -1 are created; lines that already have an ID are skipped, so
				// passing existing lines back in adds no duplicates.
				if (sdl.getID() == -1) {
					sdl.setProductListPerCustomerID(id);
					
					// A unique location on the record overrides whatever the line carries;
					// otherwise the record's location only fills a line whose location is null or
					// blank.
					if (plpc.isUniqueLocation() && plpc.getLocation() != null) {
						sdl.setLocation(plpc.getLocation());
					} else if (sdl.getLocation() == null || "".equalsIgnoreCase(sdl.getLocation().trim())) {
						if (plpc.getLocation() != null) {
							sdl.setLocation(plpc.getLocation());
						}
					}
					
					// Each new line is linked to the id just returned by create(), so the record
					// must be stored before this loop runs.
					addStandardDeliveryLine(sdl, false);
				}
			}
		}

		if (plpc.getCustomer().isUsesGarmentDispenser()) {
			CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(plpc.getCustomer().getID());
			boolean existsCustomerGarmentDispenser = true;

			try {
				// A missing customer dispenser record is logged and skips all dispenser
				// transactions instead of aborting the whole add.
				pdCustomerGarmentDispenser.loadInfo(cgd);
			} catch (NoDataFoundException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				existsCustomerGarmentDispenser = false;
			}

			if (existsCustomerGarmentDispenser) {				
				pdProduct.loadInfo(plpc.getProduct());
				
				if (plpc.getProduct().getTypeOfMerchandise() == 2) {
					pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
					if (!bExists) {
						// Reloaded before each transaction so cgd carries the current interface
						// value.
						pdCustomerGarmentDispenser.loadInfo(cgd);
						String sizeType = null;
						if (cgd.getInterfaceI() == 6 || cgd.getInterfaceI()==5) {
							sizeType = pdSizeType.getSizeTypeCodeForProduct(plpc.getProduct().getID());
						}
						// Interface 2 sends the concrete size code unless the size is the "*"
						// wildcard; every other case sends sizeType, which is filled only for
						// interfaces 5 and 6 and is null otherwise.
						createGDTransaction(30, plpc.getCustomer(), plpc.getProduct().getCode(), cgd.getInterfaceI() == 2 && (plpc.getSizeDefinition() != null && !"*".equals(plpc.getSizeDefinition().getCode())) ? plpc.getSizeDefinition().getCode() : sizeType, "" + plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
					}
					
					// A "*" size definition expands into one type-33 transaction per concrete
					// product size; the "*" entry itself is skipped. A legacy size code, when
					// present, wins over the normal code.
					if (plpc.getSizeDefinition().getCode().equals("*")) { //$NON-NLS-1$
						ArrayList sizes = pdProductSize.loadAll(plpc.getProduct().getID());
						
						if (sizes != null) {
							Iterator it = sizes.iterator();
							
							while (it.hasNext()) {
								ProductSize productSize = (ProductSize)it.next();
								
								if (!productSize.getCode().equals("*")) { //$NON-NLS-1$
									pdCustomerGarmentDispenser.loadInfo(cgd);
									createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), (productSize.getLegacySizeCode() != null) ? productSize.getLegacySizeCode():productSize.getCode(), ""+plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
								}
							}
						}
					} else {
						createGDTransaction(33, plpc.getCustomer(), plpc.getProduct().getCode(), (plpc.getSizeDefinition().getLegacySizeCode() != null) ? plpc.getSizeDefinition().getLegacySizeCode():plpc.getSizeDefinition().getCode(), ""+plpc.getProduct().getDescription(getSession().getCurrentLanguage()), plpc.getDateActive(), plpc.getProduct().getID());
					}
				}
			}
		}

		if (matInfo != null) {
			pdMatOrderingInfo.createInfo(matInfo);
		}

		if(hasModuleContractManagement() && plpc.getCustomer().getContractUsage() == 1){
			ContractProductPLPC contractProductPLPC = new ContractProductPLPC();
			
			// A returned ID of 0 or less means no contract product matches customer, product, size
			// and finishing method, and no link row is written.
			contractProductPLPC.setID(pdContractProduct.getContractProductForPLPC(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			
			if (contractProductPLPC.getID() > 0) {
				contractProductPLPC.setPlpc(new ProductListPerCustomer(id));
				pdContractProductPLPC.create(contractProductPLPC);
			}
		}

		return id;
	}

	//-- copies the lines and adds their related lines that are not yet in the list
	private ArrayList<StandardDeliveryLine> reorganiseSDL(ArrayList sdlLines) {
		if (sdlLines == null || sdlLines.size() == 0) {
			return null;
		}
		
		ArrayList<StandardDeliveryLine> sdlLinesNew = new ArrayList<StandardDeliveryLine>();
		
		Iterator it = sdlLines.iterator();

		while (it.hasNext()) {
			StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
			StandardDeliveryLine sdlNew = (StandardDeliveryLine)sdl.makeCopy();
			sdlNew.setAllRelatedLines(null);
			sdlLinesNew.add(sdlNew);
		}
		
		// The second pass reads the original lines, because the copies in sdlLinesNew have had
		// their related lines cleared.
		it = sdlLines.iterator();
		
		while (it.hasNext()) {
			StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();

			if (sdl.getAllRelatedLines() != null) {
				Iterator it1 = sdl.getAllRelatedLines().iterator();
				
				while (it1.hasNext()) {
					StandardDeliveryLine sdl1 = (StandardDeliveryLine)it1.next();

					boolean notFound = true;
					Iterator itx = sdlLinesNew.iterator();
					
					while (itx.hasNext()) {
						StandardDeliveryLine sdlx = (StandardDeliveryLine)itx.next();
						
						if (sdl1.equalsOnUniqueIndex(sdlx)) {
							notFound = false;
							break;
						}
					}
					
					if (notFound) {
						StandardDeliveryLine sdlNew = (StandardDeliveryLine)sdl1.makeCopy();
						sdlNew.setAllRelatedLines(null);
						sdlLinesNew.add(sdlNew);
					}
				}
			}
		}
		
		return sdlLinesNew;
	}
	
	/**
	 * Passes buID -1, so the business unit falls back to the session's current one.
	 */
	public GDTransaction createGDTransaction(int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate) throws ServerArchipelException {
		return createGDTransaction(-1L, type, customer, productCode, sizeCode, productDescription, productTransactionDate);
	}

	/**
	 * Fails before anything is built when the customer has no garment dispenser. The business unit
	 * comes from the customer's process activities for the product.
	 */
	public void createGDTransaction(int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate, long productID) throws ServerArchipelException {
		String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(customer.getID(), false);
		if (gdCode==null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"), getResourceBundle().getString("msgNoGarmDisenser")); //$NON-NLS-1$
		}
		long buID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), productID);
		GDTransaction gdTransaction = createGDTransaction(buID, type, customer, productCode, sizeCode, productDescription, productTransactionDate);
		gdTransaction.setGarmentDispenserCode(gdCode);
		pdGDTransaction.create(gdTransaction);
	}

	/**
	 * Builds the transaction but does not store it. A buID of 0 or less uses the session's current
	 * business unit. The status is looked up as code "10" of group "GD" for the session locale.
	 */
	public GDTransaction createGDTransaction(long buID, int type, Customer customer, String productCode, String sizeCode, String productDescription, Date productTransactionDate) throws ServerArchipelException {              
		GDTransaction gdTransaction = new GDTransaction();

		gdTransaction.setBusinessUnit(buID > 0 ? new BusinessUnit(buID) : getSession().getCurrentBusinessUnit());
		gdTransaction.setCustomer(customer);
		gdTransaction.setGdTransactionType(type);
		gdTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
		gdTransaction.setExportDate(null);
		gdTransaction.setAcceptDate(null);
		gdTransaction.setStatus(new Status(AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale()))); //$NON-NLS-1$ //$NON-NLS-2$
		gdTransaction.setWearerNumber(0);
		gdTransaction.setWearerName(null);
		gdTransaction.setWearerDateActive(null);
		gdTransaction.setWearerDateInactive(null);
		gdTransaction.setDepartmentNumber(0);
		gdTransaction.setCardNumber(null);
		gdTransaction.setSex(null);
		gdTransaction.setFunctionCode(null);
		gdTransaction.setPrimaryID(null);
		gdTransaction.setLastIssueDate(null);
		gdTransaction.setProductCode(productCode);
		gdTransaction.setSizeCode(sizeCode);
		gdTransaction.setGradeCode(null);
		gdTransaction.setNumberOfWashings(0);
		gdTransaction.setCredit(0);
		gdTransaction.setChangesPerWeek(0);
		gdTransaction.setPersonalizedItem(false);
		gdTransaction.setWearerFirstName(null);
		gdTransaction.setProductDescription(productDescription);
		gdTransaction.setProductTransactionDate(productTransactionDate);
		// Nothing above sets the dispenser code, so this throws whenever the code is null on a new
		// GDTransaction; callers that need a return value must be able to set the code first.
		if (gdTransaction.getGarmentDispenserCode()==null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoGarmDisenser"), getResourceBundle().getString("msgNoGarmDisenser"));
		}
		return gdTransaction;
	}

	public void updateProductListPerCustomer(
			ProductListPerCustomer productListPerCustomer,
			boolean updateUnderlyingSDLEndDate, boolean quitMat,
			boolean updateActualCostReportPrice) throws ServerArchipelException {
		boolean hasBDE = false;
		try {
			// A failed module lookup is treated as the module being absent rather than failing the
			// update.
			hasBDE = AppServer.getInstance().hasModule("BDE");
		} catch (Exception ex) {
			hasBDE = false;
		}
		// Read before the store, and used to decide how the delivery lines' lifespan follows the
		// record.
		int noCP = pdDistributionPoint.getNoDistrPointsPerCustomer(productListPerCustomer.getCustomerID());
		
		ProductListPerCustomer oldPLPC = new ProductListPerCustomer(productListPerCustomer.getID());
				
		// The stored state is loaded into a separate object so old and new values can be compared
		// after the store overwrites them.
		pdProductListPerCustomer.loadInfo(oldPLPC);
		
		// Only when the filter flag goes from 0 to 1, the existing standard record for customer
		// and product loses its standard flag, and all finishing-method entries for the old record
		// are removed.
		if (oldPLPC.getClientFilterStandardProductFm() == 0 && (productListPerCustomer.getClientFilterStandardProductFm() == 1)) { 
			long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID());
			
			if (standardPLPCID > 0) { 
				pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID); 
			}
			
			pdClientProdFinishingMethod.removeAllForPLPC(oldPLPC.getCustomer().getID(), oldPLPC.getProduct().getID(), oldPLPC.getFinishingMethod().getID());
		}
		
		// Runs only when the lifespan shrinks, meaning a later start or an earlier end. Example:
		// active moved from day 1 to day 10, or inactive moved from day 30 to day 20.
		if (ABSUtil.compareSQLDates(oldPLPC.getDateActive(), productListPerCustomer.getDateActive()) < 0 || ABSUtil.compareSQLDates(oldPLPC.getDateInactive(), productListPerCustomer.getDateInactive()) > 0) {
			Date today = Date.valueOf(LocalDate.now());

			// If the new lifespan no longer covers today, the record is processed as inactivated
			// before the price check.
			if (ABSUtil.compareSQLDates(today, productListPerCustomer.getDateActive()) < 0 || ABSUtil.compareSQLDates(productListPerCustomer.getDateInactive(), today) < 0) {
				processDeletingOrInactivatingResidentialPLPC(oldPLPC, false);
			}

			int noRent = getPricesPDHelper().getNoOfPricesOutsidePLPCLifespan(productListPerCustomer, true);
			
			int noWash = 0;
				
			// Wash prices are counted for every merchandise type except 3; rent prices are always
			// counted.
			if (productListPerCustomer.getProduct().getTypeOfMerchandise() != 3) {
				noWash = getPricesPDHelper().getNoOfPricesOutsidePLPCLifespan(productListPerCustomer, false);
			}

			// Prices that fall outside the new lifespan block the update unless billing method is
			// 4. The message shows the total count of such prices.
			if (noRent + noWash > 0 && productListPerCustomer.getBillingMethod() != 4) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThere_are") + " " + (noRent + noWash) + " " + getResourceBundle().getString("msgRWOutside")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
		}
		if (updateActualCostReportPrice)	 {
			productListPerCustomer.setActualCostReportPrice( (CustomerCostReportPrice) pdCustomerReportPrice.getActualPrice(productListPerCustomer.getID(), new Date(System.currentTimeMillis())));
		}
		
		// Validation comes first, so a thrown price error leaves the stored record unchanged.
		pdProductListPerCustomer.store(productListPerCustomer); 
		
		pdProductListPerCustomer.updatePLPCForChargeRentOnStock(productListPerCustomer);

		// With exactly one distribution point the lines copy both dates; otherwise only the end
		// date is copied, and only on request.
		if (noCP == 1) {
			pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), productListPerCustomer.getDateActive(), productListPerCustomer.getDateInactive());
		} else if (updateUnderlyingSDLEndDate) {
			pdStandardDeliveryLine.updateSDLLifespan(productListPerCustomer.getID(), null, productListPerCustomer.getDateInactive());
		}
		
		pdCustomer.loadInfo(productListPerCustomer.getCustomer());
		
		if (productListPerCustomer.getCustomer().isUsesGarmentDispenser()) {

			pdProduct.loadInfo(productListPerCustomer.getProduct());

			if (productListPerCustomer.getProduct().getTypeOfMerchandise() == 2) {
				// A type-31 transaction is sent only when the custom description changed, a change
				// to or from null included, with a null size code.
				if ( (oldPLPC.getCustomDescription() == null && productListPerCustomer.getCustomDescription() != null) 
					|| (oldPLPC.getCustomDescription() != null && productListPerCustomer.getCustomDescription() == null) 
					|| (oldPLPC.getCustomDescription() != null && !oldPLPC.getCustomDescription().equals(productListPerCustomer.getCustomDescription())) 

					) {
					createGDTransaction(31, productListPerCustomer.getCustomer(), productListPerCustomer.getProduct().getCode(), null, ""+productListPerCustomer.getProduct().getDescription(getSession().getCurrentLanguage()), productListPerCustomer.getDateActive(), productListPerCustomer.getProduct().getID());		
				}
			}
		}

		if (quitMat) {
			pdUniqueItem.putFlagForQuitMat(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getDateInactive(),
											productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID(), 
											productListPerCustomer.getFinishingMethod().getID());
		}

		if (productListPerCustomer.isReactivate()) {
			long sizeStarID = pdProductListPerCustomer.getSpecialSizeID();
			
			// The "*" special size is passed as -1 in the first size argument and as its real ID
			// in the second.
			pdWearerInventory.updateWearerInventoryReturnedQty(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), (productListPerCustomer.getSizeDefinition().getID() == sizeStarID) ? (-1) : productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID());
		}
		
		if (hasBDE) {
			// The delivery line location is updated when the location changed either way, null
			// included.
			if (productListPerCustomer.getLocation() != null && !productListPerCustomer.getLocation().equals(oldPLPC.getLocation()) || oldPLPC.getLocation() != null && !oldPLPC.getLocation().equals(productListPerCustomer.getLocation())) {
				pdStandardDeliveryLine.updateStandardDeliveryLineLocation(productListPerCustomer.getID(), productListPerCustomer.getLocation(), oldPLPC.getLocation());
			}
		}
		
		//-- if VEN then recalc end date for rent procedures if the residual value scheme changed
		if (CustomerCode.VEN.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {

		if (productListPerCustomer.getResidualValueScheme() != null && !productListPerCustomer.getResidualValueScheme().equals(oldPLPC.getResidualValueScheme()) 
		|| oldPLPC.getResidualValueScheme() != null && !oldPLPC.getResidualValueScheme().equals(productListPerCustomer.getResidualValueScheme()) ) {
					    	
		   // Size "*" becomes null, and no residual value scheme becomes -1, for the recalculation
		   // over this single customer and product.
		   String sizeDef =	"*".equals(productListPerCustomer.getSizeDefinition().getCode()) ? null : productListPerCustomer.getSizeDefinition().getCode();
		   long residualValueSchemeId = productListPerCustomer.getResidualValueScheme() == null ? - 1 : productListPerCustomer.getResidualValueScheme().getID();	
		   RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
		   r.doRecalculate(null, productListPerCustomer.getCustomer().getNumber(), productListPerCustomer.getCustomer().getNumber(), 
			  productListPerCustomer.getProduct().getCode(), productListPerCustomer.getProduct().getCode(),
			  sizeDef, sizeDef, null, null,false, residualValueSchemeId);
						    	
		 }
						    	
	   }
		
	}
}
