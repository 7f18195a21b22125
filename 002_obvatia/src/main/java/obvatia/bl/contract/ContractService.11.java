package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionFM;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDCustomer pdCustomer;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDUniqueItem pdUniqueItem;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDProductConversion pdProductConversion;
	private IPDProductConversionLine pdProductConversionLine;
	private IPDProductConversionFM pdProductConversionFM;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDSoilTicketLine pdSoilTicketLine;

	/**
	 * This method is used to change the finishing method to the items used by the same distribution point and product
	 * @param pl CallbackObject
	 * @param dialogCode String
	 * @param plpcOld ProductListPerCustomer
	 * @param plpcNew ProductListPerCustomer
	 * @param val int      
	 * @param minDepID long
	 * @param maxDepID long
	 * @param minDepCode long
	 * @param maxDepCode long
	 * @param minDipID long
	 * @param maxDipID long
	 * @param minDipCode long
	 * @param maxDipCode long
	 * @param minFunctionID long
	 * @param maxFunctionID long
	 * @param minFunctionCode String
	 * @param maxFunctionCode String
	 * @param reasonCodeID long
	 * @param reasonCode String
	 * @throws ServerArchipelException
	 */
	public void changeFinishingMethod(CallbackObject pl, String dialogCode, 
			ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew,					  
			int val, long minDepID, long maxDepID, long minDepCode, long maxDepCode, 
			long minDipID, long maxDipID, long minDipCode, long maxDipCode,
			long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, 
			long reasonCodeID, String reasonCode) throws ServerArchipelException {

		String LOG_DIRECTORY = "ChangeFinishingMethod";
		ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
		ScheduledProcessLogFile processingLog = null;

		boolean showFunction = plpcOld.getProduct().getTypeOfMerchandise() == 2;
		ProxyCallbackProgressListener proxyPL = null;
		
		try {
			processingLog = getChangeFMProcessLog(dialogCode, LOG_DIRECTORY);

			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();

			// A finishing method given only by ID, with a null or empty code, is loaded in full so
			// later steps and messages see its code and flags.
			if (plpcNew.getFinishingMethod().getCode() == null || plpcNew.getFinishingMethod().getCode().equals(""))
				plpcNew.setFinishingMethod((FinishingMethod)genericLoadInfo(plpcNew.getFinishingMethod().getID(), FinishingMethod.class));

			changeFMShowMessageInitial(plpcOld, plpcNew, minDepCode, maxDepCode, minDipCode,
										maxDipCode, minFunctionCode, maxFunctionCode, reasonCode, 
										resPLPC, processingLog, showFunction, proxyPL);

			// The star size ID lets the per item updates treat a star size definition as covering
			// every size.
			long sizeStarID = pdSizeDefinition.getSizeStarID();

			// Mode 0 makes a new row: it loads the old row's data into plpcNew under the old ID,
			// then resets the ID to -1 so create() inserts a copy rather than overwriting the
			// original.
			if (val == 0) {
				// The finishing method picked by the caller is saved before load(), because load()
				// fills plpcNew from the old row and would replace it with the old finishing
				// method.
				FinishingMethod destinationFinMeth = plpcNew.getFinishingMethod();
				plpcNew.setID(plpcOld.getID());
				pdProductListPerCustomer.load(plpcNew);
				plpcNew.setID(-1);
				plpcNew.setDateActive(Date.valueOf(LocalDate.now()));
				plpcNew.setDateInactive(ABSUtil.getABSMaxDate());
				plpcNew.setFinishingMethod(destinationFinMeth);
				// A finishing method that is not chipped cannot keep chipping rates, so both rate
				// flags are cleared on the copy.
				if (!plpcNew.getFinishingMethod().isChipped()) {
					plpcNew.setUseChippingRateDEE(0);
					plpcNew.setUseChippingRateExchangeCart(0);
				}
				// With budget usage 2 the no-budget distribution point links belong to the old
				// row; each is flagged 'I' so create() inserts it again for the new row. The
				// objects are moved over, not cloned, so the old row's list holds the same flagged
				// instances.
				if (plpcOld.getBudgetUsage() == 2 && plpcOld.getAllPLPCDistribPointNoBudget() != null && plpcOld.getAllPLPCDistribPointNoBudget().size() > 0) {
					plpcNew.setAllPLPCDistribPointNoBudget(new ArrayList<PLPCDistribPointNoBudget>(plpcOld.getAllPLPCDistribPointNoBudget().size()));
					Iterator noBudgetIt = plpcOld.getAllPLPCDistribPointNoBudget().iterator();
					while (noBudgetIt.hasNext()) {
						PLPCDistribPointNoBudget noBudget = (PLPCDistribPointNoBudget) noBudgetIt.next();
						noBudget.setDbFlag('I');
						plpcNew.getAllPLPCDistribPointNoBudget().add(noBudget);
					}
				}
				pdProductListPerCustomer.create(plpcNew);

				showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_5"));
			}
			
			// Mode 1 keeps the same record: the new finishing method is written over the existing
			// row with a fresh active window, so plpcNew must already carry the old ID here,
			// unlike mode 0, which creates a row.
			if (val == 1) {
				plpcNew.setDateActive(new java.sql.Date(System.currentTimeMillis()));
				plpcNew.setDateInactive(ABSUtil.getABSMaxDate());
				pdProductListPerCustomer.storeInfo(plpcNew);

				showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_6"));
			}
			// All six range bounds at -1 means no department, distribution point or function limit
			// was given: the whole product changes, so the old row is closed as of now. With any
			// limit set, the old row stays active for the points left out.
			if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
				plpcOld.setDateInactive(new java.sql.Date(System.currentTimeMillis()));
				pdProductListPerCustomer.checkAndProcessForMBYO(plpcOld);
				pdProductListPerCustomer.storeInfo(plpcOld);

				showMessage(proxyPL, processingLog, resPLPC.getString("msgDateInactiveOldPLPC") + " " + plpcOld.getDateInactive().toString());
			}

			// Conversion lines are looked up first by the old row as source; only if there are
			// none is the old row tried as destination. A row that is both source and destination
			// therefore only has its source side redirected.
			if (val == 0) {
				List<ProductConversionLine> pclList = pdProductConversionLine.getProductLineToConvertTo(plpcOld.getID(), -1, -1, -1);
				if (!pclList.isEmpty()) {
					for (ProductConversionLine pcl : pclList) {
						pcl.setSourcePLPC(new ProductListPerCustomer(plpcNew.getID()));
					}
				} else {
					pclList = pdProductConversionLine.getProductLineToConvertTo(-1, plpcOld.getID(), -1, -1);
					for (ProductConversionLine pcl : pclList) {
						pcl.setDestinationPLPC(new ProductListPerCustomer(plpcNew.getID()));
					}
				}
				// With no range limit the lines are moved to the new row in place. With a limit
				// the old row stays in use, so each line is duplicated (ID -1 then create) and the
				// original keeps pointing at the old row.
				if (!pclList.isEmpty()) {
					for (ProductConversionLine pcl : pclList) {
						if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1 && maxFunctionID == -1) {
							pdProductConversionLine.store(pcl);
						} else {
							pcl.setID(-1);
							pdProductConversionLine.create(pcl);
						}
					}
				}
				// Counts the finishing method rows updated in conversions where this product is
				// the source and where it is the destination, so the message shows if either
				// changed, even when no conversion line did.
				int pcfmRecordCount = 0;
				for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(),-1)) {
				    pcfmRecordCount += pdProductConversionFM.updateFinishingMethodID(pc.getID(), plpcOld.getFinishingMethod().getID(), -1, plpcNew.getFinishingMethod().getID());
				}
				for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer().getID(), -1, plpcOld.getProduct().getID())) {
				    pcfmRecordCount += pdProductConversionFM.updateFinishingMethodID(pc.getID(), -1, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
				}
				
				if (!pclList.isEmpty() || pcfmRecordCount > 0) {
					showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_ProductConversion"));
				}
			}
			// copy the customer prices to the new finishing method
			changeFMCopyCustomerPrices( plpcOld,  plpcNew,  resPLPC,  processingLog,  proxyPL);

			ArrayList<DistributionPoint> dips = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(plpcOld.getCustomer().getID(), 
					minDepID, maxDepID, minDepCode,	maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode);
			// No active distribution point in the selection is an error; the rows written above
			// are not undone here.
			if (dips == null || dips.size() == 0) {
				throw new ServerArchipelException(resPLPC.getString("msgChangeFinishingMethod_19") + " " + plpcOld.getCustomer().getNumber());
			}
			
			// Six units per distribution point match the six helpers in the loop that call
			// incrementBar (pool items do not). Soil ticket advances even when it skips its work,
			// so the bar still adds up.
			proxyPL.setNoOfUnitsBar(dips.size()*6);
			
			for (DistributionPoint dip : dips) {
				showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_20") + " " + dip.getDistributionPointNumber() + " " + resPLPC.getString("msgChangeFinishingMethod_200") + " " + dip.getDepartment().getNumber());

				//change PackingListPerDistributionPoint Finishing Method
				changeFMPLPD(plpcOld, plpcNew, reasonCodeID, resPLPC, processingLog, proxyPL, sizeStarID, dip);

				changeFMDeliveryVar(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);

				changeFMInternetOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);

				//change wearer inventory and unique items
				changeFMWearerInvUniqueItem(plpcOld, plpcNew, minFunctionID, maxFunctionID, minFunctionCode,
						maxFunctionCode, resPLPC, processingLog, proxyPL, sizeStarID, dip);

				//Change Finishing Method in Work Orders.
				changeFMWorkOrder(plpcOld, plpcNew, resPLPC, processingLog,	proxyPL, sizeStarID, dip);
				changeFMPoolItems(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
				
				//change soil ticket line
				changeFMSoilTicket(plpcOld, plpcNew, minDepID, maxDepID, minDipID, maxDipID, resPLPC, processingLog, proxyPL, sizeStarID);
				
				// will change FinishingMethod on PackingNoteLine
				changeFMDeliveryNote(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
					
			}
		} finally {
			try {
				if (processingLog != null){
					processingLog.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
			}
			try {
				if (proxyPL != null)  {
					proxyPL.endProcess(getSession());
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	/**
	 * Updates the finishing method of pool unique items at this point, using the customer the
	 * customerRelated setting points to: 2 debtor, 3 master account, 4 common customer, 5 other
	 * customer, else the customer itself. Nothing happens when no related info is found.
	 */
	private void changeFMPoolItems(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog,
			ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		Customer cust = pdCustomer.getCustomerRelatedInfo(plpcOld.getCustomer().getID());
		if (cust != null) {
			long customerRelated_id = cust.getID();
			if (cust.getCustomerRelated() == 1) customerRelated_id = cust.getID();
			else if (cust.getCustomerRelated() == 2) customerRelated_id = cust.getDebtor().getID();
			else if (cust.getCustomerRelated() == 3) customerRelated_id = cust.getMasterAccount().getID();
			else if (cust.getCustomerRelated() == 4) customerRelated_id = cust.getCommonCustomer().getID();
			else if (cust.getCustomerRelated() == 5) customerRelated_id = cust.getOtherCustomer().getID();
			
			int countUpdatedUIPool = pdUniqueItem.updateFinishingMethodFoUniqueItemPool(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(),
					sizeStarID, plpcNew.getFinishingMethod().getID(), customerRelated_id);
			if (countUpdatedUIPool > 0) {
				showMessage(proxyPL, processingLog, "\t" + countUpdatedUIPool + " " + resPLPC.getString("msgChangeFinishingMethod_32") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
			}
		}
	}
	
	private void changeFMDeliveryNote(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog,
			ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException{
		
			// A star size becomes -1, which in this call stands for any size; any other size
			// filters by that size.
			long sizeID = (sizeStarID == plpcOld.getSizeDefinition().getID())?-1:plpcOld.getSizeDefinition().getID();
			List<Integer> pnlCounted = pdPackingNoteLine.changePNLFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), sizeID 
					,plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID());
			
			// Index 0 holds lines updated, index 1 lines left unchanged. The not updated message
			// is shown only when that count is above zero.
			int countUpdated = pnlCounted.get(0);
			int countNotUpdated =  pnlCounted.get(1);
		
			showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_77") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
			if (countNotUpdated> 0) {				
				showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_77") +
						" " + resPLPC.getString("msgChangeFinishingMethod_22") +" " + resPLPC.getString("msgChangeFinishingMethod_23"));
			}
			proxyPL.incrementBar();
}

	/**
	 * Soil tickets are changed per customer, not per distribution point, and only when no
	 * department or distribution point limit was given. The call sits inside the point loop, so
	 * with no limit it runs once for every point.
	 */
	private void changeFMSoilTicket(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long minDepID, long maxDepID, long minDipID, long maxDipID, 
			ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID) throws ServerArchipelException {
		
		if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1) {
			ArrayList result = pdSoilTicketLine.changeFinishingMethod(plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID()
					, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
			int countUpdated = (Integer)result.get(0);
			int countNotUpdated = (Integer)result.get(1);
			
			showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
			
			if (countNotUpdated> 0) {
			showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_26") + 
					" " + resPLPC.getString("msgChangeFinishingMethod_22") +" " + resPLPC.getString("msgChangeFinishingMethod_23"));
			}	
		}
		proxyPL.incrementBar();
	}
	
	private void changeFMWorkOrder(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog,
			ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		
		ArrayList result = pdWorkOrderLine.changeFinishingMethod(dip.getID(), plpcOld.getCustomer().getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID()
				, plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
		int countUpdated = (Integer)result.get(0);
		int countNotUpdated = (Integer)result.get(1);
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		if (countNotUpdated> 0) {
		showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_27") + 
				" " + resPLPC.getString("msgChangeFinishingMethod_22") +" " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		proxyPL.incrementBar();
	}
	
	/**
	 * Changes the finishing method on wearer inventory within the function range. The result holds
	 * updated, not updated, and unique items updated, at indexes 0 to 2. The new row's active date
	 * goes along with the call.
	 */
	private void changeFMWearerInvUniqueItem(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long minFunctionID, long maxFunctionID, 
			String minFunctionCode, String maxFunctionCode, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog,
			ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		
		ArrayList result = pdUniqueItem.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID()
				, plpcOld.getFinishingMethod().getID(),	plpcNew.getFinishingMethod().getID(), sizeStarID, minFunctionID, maxFunctionID, 
					minFunctionCode, maxFunctionCode, plpcNew.getDateActive());
		int countUpdated = (Integer)result.get(0);
		int countNotUpdated = (Integer)result.get(1);
		int countUpdatedUI = (Integer)result.get(2);
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		if (countNotUpdated> 0) {
		showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_28") + 
				" " + resPLPC.getString("msgChangeFinishingMethod_22") +" " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		showMessage(proxyPL, processingLog, "\t" + countUpdatedUI + " " + resPLPC.getString("msgChangeFinishingMethod_29") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		proxyPL.incrementBar();
	}
}
