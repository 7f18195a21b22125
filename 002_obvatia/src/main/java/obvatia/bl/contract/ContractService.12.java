package obvatia.bl.contract;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {

	// PersistenceDelegates
    
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDInternetOrder pdInternetOrder;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    private IPDContractProductPLPC pdContractProductPLPC;
    private IPDDeliveryVariations pdDeliveryVariations;
    
    private IPDCustomerRentPrice pdCustomerRentPrice;
    private IPDCustomerWashPrice pdCustomerWashPrice;
    private IPDCustomerRentDiscount pdCustomerRentDiscount;
    private IPDCustomerWashDiscount pdCustomerWashDiscount;


	
	
	/**
	 * Moves internet order product lines of one distribution point from the old finishing method
	 * to the new one, for the old list's product and size.
	 */
	private void changeFMInternetOrder(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		// Change FM on product lines of internet orders
		ArrayList counts = pdInternetOrder.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
		// The data layer returns two counts: index 0 holds updated rows and index 1 the rows left
		// unchanged.
		int countUpdated = (Integer)counts.get(0);
		int countNotUpdated = (Integer)counts.get(1);
		// Show result
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		// The not-updated line is written only when some rows were skipped.
		if (countNotUpdated > 0) {
			showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_25") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		// Each change step moves the progress bar one step, so the bar's total must match the
		// number of steps called.
		proxyPL.incrementBar();
	}


	/**
	 * Does the same for delivery variations, with the same count layout.
	 */
	private void changeFMDeliveryVar(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		// Change FM on products of delivery variations
		ArrayList counts = pdDeliveryVariations.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), sizeStarID);
		int countUpdated = (Integer)counts.get(0);
		int countNotUpdated = (Integer)counts.get(1);
		// Show result
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		if (countNotUpdated > 0) {
			showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("msgChangeFinishingMethod_24") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		proxyPL.incrementBar();
	}	
	
	
	/**
	 * Also passes both customer list IDs and the reason code, so distribution point lists can be
	 * moved from the old customer list to the new one.
	 */
	private void changeFMPLPD(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long reasonCodeID, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
		ArrayList counts = pdProductListPerDistributionPoint.changeFinishingMethod(dip.getID(), plpcOld.getProduct().getID(), plpcOld.getSizeDefinition().getID(), plpcOld.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getID(), plpcNew.getFinishingMethod().getCode(), sizeStarID, plpcOld.getID(), plpcNew.getID(), reasonCodeID);
		// Show result
		int countUpdated = (Integer)counts.get(0);
		int countNotUpdated = (Integer)counts.get(1);
		showMessage(proxyPL, processingLog, "\t" + countUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
		if (countNotUpdated > 0) {
			showMessage(proxyPL, processingLog, "\t" + countNotUpdated + " " + resPLPC.getString("lblConsumptionPoint_Text2") + " " + resPLPC.getString("msgChangeFinishingMethod_22") + " " + resPLPC.getString("msgChangeFinishingMethod_23"));
		}
		proxyPL.incrementBar();
	}
		
	
	/**
	 * Copies rent and wash prices and discounts from the old customer list to the new one. Unlike
	 * the other steps, this one does not move the progress bar.
	 */
	private void changeFMCopyCustomerPrices(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		// Customer rental prices
		showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentPrice"));
		pdCustomerRentPrice.copyCustomerRentPrice(plpcOld.getID(), plpcNew.getID());
		// Customer wash prices
		showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashPrice"));
		pdCustomerWashPrice.copyCustomerWashPrice(plpcOld.getID(), plpcNew.getID());
		// Customer rental discounts
		showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerRentDiscount"));
		pdCustomerRentDiscount.copyCustomerRentDiscount(plpcOld.getID(), plpcNew.getID());
		// Customer wash discounts
		showMessage(proxyPL, processingLog, resPLPC.getString("msgCopyCustomerWashDiscount"));
		pdCustomerWashDiscount.copyCustomerWashDiscount(plpcOld.getID(), plpcNew.getID());
	}
	
	
	/**
	 * Builds the log for a finishing method change, creating a log process job first when the
	 * plant's log destination needs one.
	 */
	private ScheduledProcessLogFile getChangeFMProcessLog(String dialogCode, String LOG_DIRECTORY) throws ServerArchipelException {
		// Create a log process job unless the log goes to a file only
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		AbsLogProcessJob absLogProcessJob = null;
		long absLogProcessJobID = -1;
		// A negative setting or the value 1 creates no job, and the log is given job ID -1.
		if ((settingLogDestination > -1) && (settingLogDestination != 1)) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			// If the job cannot be created, the ID stays -1, just as when no job was wanted.
			absLogProcessJobID = ((absLogProcessJob != null) ? absLogProcessJob.getID() : -1);
		}
		// Create new process log for current process
		String logMask = ABSUtil.getUniqueMaskForLogFile();
		String folder = LOG_DIRECTORY;
		// With no log folder configured, the given directory is used as it stands, as a relative
		// path.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY;
		}
		ScheduledProcessLogFile processingLog = new ScheduledProcessLogFile("ChangeFinishingMethod", logMask, absLogProcessJobID, settingLogDestination, folder);
		return processingLog;
	}
	
	
	/**
	 * Writes the run settings at the head of the log. Labels are padded to 32 characters and codes
	 * to 12 so that the values line up.
	 */
	private void changeFMShowMessageInitial(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, long minDepCode, long maxDepCode, long minDipCode, long maxDipCode, String minFunctionCode, String maxFunctionCode, String reasonCode, ABSResourceBundle resPLPC, ScheduledProcessLogFile processingLog, boolean showFunction, ProxyCallbackProgressListener proxyPL){
		// Display given settings for process
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblCustomer_Text"), 32, ' ') + ": " + ABSUtil.rightPad(String.valueOf(plpcOld.getCustomer().getNumber()), 12, ' ') + " " + plpcOld.getCustomer().getName());
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblProduct_Text2"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getProduct().getCode(), 12, ' ') + " " + plpcOld.getProduct().getDescription(getSession().getCurrentLanguage()));
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getSizeDefinition().getCode(), 12, ' ') + " " + plpcOld.getSizeDefinition().getDescription(getSession().getCurrentLanguage()));
		showMessage(proxyPL, processingLog, "");
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("msgChangeFinishingMethod_17") + " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcOld.getFinishingMethod().getCode(), 12, ' ') + " " + plpcOld.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("msgChangeFinishingMethod_18") + " " + resPLPC.getString("lblFinishingMethod_Text"), 32, ' ') + ": " + ABSUtil.rightPad(plpcNew.getFinishingMethod().getCode(), 12, ' ') + " " + plpcNew.getFinishingMethod().getDescription(getSession().getCurrentLanguage()));
		showMessage(proxyPL, processingLog, "");
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromDepartment_Text"), 32, ' ') + ": " + minDepCode);
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToDepartment_Text"), 32, ' ') + ": " + maxDepCode);
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromDistributionPoint_Text"), 32, ' ') + ": " + minDipCode);
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToDistributionPoint_Text"), 32, ' ') + ": " + maxDipCode);
		// The wearer function range is written only when the caller asks for it.
		if (showFunction) {
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFromWearerFunction_Text"), 32, ' ') + ": " + minFunctionCode);
			showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblToWearerFunction_Text"), 32, ' ') + ": " + maxFunctionCode);
		}
		showMessage(proxyPL, processingLog, "");
		showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblReasonCode_Text"), 32, ' ') + ": " + reasonCode);
		showMessage(proxyPL, processingLog, "");
	}
	
	/**
	 * Returns the active standard delivery lines of every customer list linked to the contract
	 * product, each carrying the tab's total. An empty ID list gives an empty result.
	 */
	public ArrayList<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProductAndTab(
			long contractProductID, int tabNo, long qmgID) throws ServerArchipelException {

		List<Long> idList = pdContractProductPLPC.getPLPCIDIfLinkedToContract(contractProductID, qmgID);
		ArrayList<StandardDeliveryLine> result = new ArrayList<StandardDeliveryLine>();
		for (Long plpcID : idList) {
			
			DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
			sdlLoadDTO.setId(plpcID);
			sdlLoadDTO.setLine(true);
			sdlLoadDTO.setLoadAditional(true);
			
			ArrayList<StandardDeliveryLine> sdlines = pdStandardDeliveryLine.loadAll(sdlLoadDTO);
			
			// The date is taken again for each customer list, so a run that crosses midnight can
			// filter the lists against different days.
			Date currentDate = new Date(System.currentTimeMillis());
			// A line counts as active when today falls between its active and inactive dates, both
			// days included.
			ArrayList<StandardDeliveryLine> activeSDLines = sdlines.stream()
				.filter(sdl -> (ABSUtil.compareSQLDates(sdl.getDateActive(), currentDate) <= 0)
						&& (ABSUtil.compareSQLDates(sdl.getDateInactive(), currentDate) >= 0))
				.collect(Collectors.toCollection(ArrayList::new));
			
			int total = 0;
			// Tab 0 sums every amount of every active line, tab 1 sums rental quantities per
			// distribution point list, and tab 2 sums fixed rent quantities. Any other tab number
			// leaves the total at 0.
			switch (tabNo) {
			case 0:
				total = activeSDLines.stream()
					.mapToInt(sdl -> sdl.getAllAmounts().stream()
							.mapToInt(amount -> amount.getAmount())
							.sum())
					.sum();
				break;
			case 1:
				// Several delivery lines can point to the same distribution point list, and its
				// rental quantity must be counted once, so duplicates are dropped before summing.
				// This also shortens the list that is returned.
				removeDuplicateProductListPerDistributionPoints(activeSDLines);
				total = activeSDLines.stream()
					.mapToInt(sdl -> sdl.getProductListPerDistrPoint().getRentalQuantity())
					.sum();
				break;
			case 2:
				total = activeSDLines.stream()
					.mapToInt(sdl -> sdl.getFixedRentQuantity())
					.sum();				

			}
				
				for (StandardDeliveryLine standardDeliveryLine : activeSDLines) {
					// The customer and its default business unit are loaded in full on each line
					// before it is returned.
					standardDeliveryLine.getProductListPerCustomer().setCustomer(
							genericLoadInfo(standardDeliveryLine.getProductListPerCustomer()
									.getCustomer().getID(), Customer.class));
					standardDeliveryLine.getProductListPerCustomer().getCustomer().setDefaultBU(
							genericLoadInfo(standardDeliveryLine.getProductListPerCustomer().getCustomer()
									.getDefaultBU().getID(), BusinessUnit.class));
					// Rental quantity adjustments are loaded only for tab 1, the only tab that
					// uses distribution point lists.
					if (tabNo == 1) {
						standardDeliveryLine.getProductListPerDistrPoint().setAllRentalQuantitiesAdjustment(
								genericLoadAll(standardDeliveryLine.getProductListPerDistrPoint().getID(), RentalQuantityAdjustment.class));
					}
					// Every line of one contract-linked customer list carries the same total,
					// summed over all its active lines, not the line's own amount.
					standardDeliveryLine.setTotal(total);
				}
				
				result.addAll(activeSDLines);
		}
		
		return result;
	}
	

	private void removeDuplicateProductListPerDistributionPoints(ArrayList<StandardDeliveryLine> sdlines) {
		if (sdlines == null || sdlines.size() == 0) {
			return;
		}
		
		// Drops lines whose distribution point list equals that of the preceding line
		Iterator<StandardDeliveryLine> it = sdlines.iterator();
		// Starting at -1 keeps the first line; this assumes no real distribution point list has ID
		// -1.
		long prevPLDPid = -1;
		while (it.hasNext()) {

			StandardDeliveryLine sdl = it.next();
			ProductListPerDistributionPoint plpd = sdl.getProductListPerDistrPoint();
			// Only adjacent duplicates are removed, so lines sharing a distribution point list
			// must arrive grouped together; a repeat separated by another list survives. Example:
			// IDs 7, 7, 9, 7 leave 7, 9, 7.
			if (plpd.getID() == prevPLDPid) {
				it.remove();
			} else {
				prevPLDPid = plpd.getID();
			}
		}
	}

}
