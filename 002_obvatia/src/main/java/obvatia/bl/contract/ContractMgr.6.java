package obvatia.bl.contract;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDWearerInventory pdWearerInventory;

	private transient IPDWorkOrder pdWorkOrder;
		
	
	/**
	 * 
	 * Method will create/delete emblem for wearer inventories 
	 * using template on productlistpercustomer record.
	 *
	 * @param pl a progress listener, 
	 * @param dialogCode the dialog code used for the process log job
	 * @param plpc the productlistpercustomer object
	 * @param wf wearerfunction object
	 * @param bOverwriteExisting flag indicating if template method will overwrite the existing wearer emblem
	 * @param bAddFlagForMisingEmblem flag indicating if flag will be added for wearers missing template emblem
	 * @param bRemoveFlagForMisingEmblem flag indicating if flag will be removed for wearers missing template emblem
	 * @param min_Dep the start department to apply the new template method
	 * @param max_Dep the end department to apply the new template method
	 * @param connectYN if connectYN - it will 'Connect Template to wearer'(create emblem for wearer garment), else 'Disconnect Template from wearer'(remove emblem for wearer garment)
	 */
	@AbsTransactional(doCommit = true)
	public void connectTemplateMethod(CallbackObject pl,
			String dialogCode,
			ProductListPerCustomer plpc,
			WearerFunction wf,
			boolean bOverwriteExisting,
			boolean bAddFlagForMisingEmblem,
			boolean bRemoveFlagForMisingEmblem,
			Department min_Dep,
			Department max_Dep,
			boolean connectYN) throws ServerArchipelException {

		//subfolder for connect template process log
		String LOG_DIRECTORY_CONNECTTMP = "Processes";

		ScheduledProcessLogFile processingLog = null;
		ProxyCallbackProgressListener proxyPL = null;
		
		try {
			//obtaining the sentences
			ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			
			proxyPL = new ProxyCallbackProgressListener(pl);

			//Creating Log			
			int settingLogDestination =  ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			long absLogProcessJobID = -1;
			AbsLogProcessJob absLogProcessJob = null;
			// A process job record is created only for log destinations other than -1 and 1.
			// Otherwise the log file gets job id -1.
			if(settingLogDestination > -1 && settingLogDestination != 1) {
				LogProcessJob logProcessJob  = (LogProcessJob)Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
				absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				absLogProcessJobID = (absLogProcessJob != null ? absLogProcessJob.getID() : -1); 
			}
			String logMask = ABSUtil.getUniqueMaskForLogFile();			
			
			//set the path for connect template logs
			String folder =	LOG_DIRECTORY_CONNECTTMP ;
			// With no configured log folder, "Processes" is used as a relative path.
			if(ABSFolders.getInstance().getLogFolder().length() > 0) {
				folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY_CONNECTTMP;
			}
			
			//different log method names id connectYN - it's 'Connect Template to wearer', else 'Disconnect Template from wearer'
			if(connectYN)
			processingLog = new ScheduledProcessLogFile(
						"ConnectTemplateToWearer", 
						logMask, 
						absLogProcessJobID, 
						settingLogDestination,  
						folder);
			else
			processingLog = new ScheduledProcessLogFile(
					"DisconnectTemplateFromWearer", 
					logMask, 
					absLogProcessJobID, 
					settingLogDestination,  
					folder);
				
			// Open progress bar in client
			proxyPL.startProcess();
															
			// Labels are padded to 35 characters and codes to 12, so the header lines line up in
			// the log file.
			contractService.showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblCustomer_Text"),35,' ') + ": " +
					ABSUtil.rightPad(plpc.getCustomer().getNumber()+"",12,' ') + " " +
					plpc.getCustomer().getName() );
			
			contractService.showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblProduct_Text2"),35,' ') + ": " +
					ABSUtil.rightPad(plpc.getProduct().getCode(),12,' ') + " " +
					plpc.getProduct().getDescription(getSession().getCurrentLanguage()) );
			
			contractService.showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblSizeDefinition_Text"),35,' ') + ": " +
					ABSUtil.rightPad(plpc.getSizeDefinition().getCode(),12,' ') + " " +
					plpc.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) );
			
			contractService.showMessage(proxyPL, processingLog, ABSUtil.rightPad(resPLPC.getString("lblFinishingMethod_Text"),35,' ') + ": " +
					ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),12,' ') + " " +
					plpc.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) );//Finishing method
			
			contractService.showMessage(proxyPL, processingLog, "");
			
			contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("lblFromDepartment_Text"),35,' ') + ": " +
					ABSUtil.rightPad(min_Dep.getNumber()+"",12,' ') + " " +
					min_Dep.getDescription() );
			
			contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("lblToDepartment_Text"),35,' ') + ": " +
					ABSUtil.rightPad(max_Dep.getNumber()+"",12,' ') + " " +
					max_Dep.getDescription() );
						
			String swearerfunction = ABSUtil.rightPad(resPLPC.getString("msgWearerFunction"),35,' ') + ": ";			
			if(wf == null)
				swearerfunction += resPLPC.getString("rbAllWearerFunction");
			else
				swearerfunction += " " + ABSUtil.rightPad(wf.getCode(),12,' ') +" "+ wf.getDescription();
			
			contractService.showMessage(proxyPL, processingLog, swearerfunction);
			
			//connectYN - switch between connectTemplate and disconnectTemplate
			if(connectYN){
				//Overwrite existing emblem
				if(bOverwriteExisting)
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"),35,' ') + ": " + resPLPC.getString("msgYes"));
				else 
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"),35,' ') + ": " + resPLPC.getString("msgNo"));
				
				//Add flag for missing emblem
				if(bAddFlagForMisingEmblem)
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"),35,' ') + ": " + resPLPC.getString("msgYes"));
				else 
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"),35,' ') + ": " + resPLPC.getString("msgNo"));
			}else{
				//Removed flag for missing emblem
				if(bRemoveFlagForMisingEmblem)
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString( "cbRemoveFlagforMissingEmblems"),35,' ') + ": " + resPLPC.getString("msgYes"));
				else 
					contractService.showMessage(proxyPL, processingLog,ABSUtil.rightPad(resPLPC.getString( "cbRemoveFlagforMissingEmblems"),35,' ') + ": " + resPLPC.getString("msgNo"));
			}
				
			contractService.showMessage(proxyPL, processingLog, "   ");
			contractService.showMessage(proxyPL, processingLog, "   ");

			Flag flagMissingEmblem = null;
			// The auto flag is fetched only when a flag option is chosen. Line 292 dereferences it
			// under the same condition, so a missing flag must abort here rather than later.
			if(bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem){
				flagMissingEmblem = 
					AppServer.getInstance().getAutoFlag((short)11,
							(getSession() == null || getSession().getCurrentBusinessUnit() == null || getSession().getCurrentBusinessUnit().getPlant() == null) ? -1 
								: getSession().getCurrentBusinessUnit().getPlant().getID());
				if (flagMissingEmblem == null){
					contractService.showErrorMessage(null, processingLog, resPLPC.getString("msgMissingFlagEmblem"));
					throw new ServerArchipelException(resPLPC.getString("msgMissingFlagEmblem"));
				}
			}
			
			final long wfID = (wf == null) ? -1 : wf.getID();
			// A size code of "*" means any size. The inventory query gets -1, and each log line
			// shows the inventory item's own size code instead.
			final long sizeID = (plpc.getSizeDefinition().getCode().equals("*")) ? -1 : plpc.getSizeDefinition().getID();

			//Find the wearer inventories whose emblem has to be updated
			ArrayList winvForEmblem = pdWearerInventory.getAllWearerInventoriesForUpdateEmblem(
					plpc.getCustomer().getID(),
					plpc.getProduct().getID(),
					sizeID,
					plpc.getFinishingMethod().getID(),
					wfID,
					bOverwriteExisting,
					min_Dep.getNumber(),
					max_Dep.getNumber(),
					connectYN);
			
			// An empty result aborts the whole run with an exception. The error is written to the
			// log first so the reason survives the rollback.
			if(winvForEmblem == null || winvForEmblem.size() == 0){
				String msg = resPLPC.getString("msgNoWearerInvForEmployee") + " " + plpc.getCustomer().getNumber();
				contractService.showErrorMessage(null, processingLog, msg);
				throw new ServerArchipelException(msg);	
			}
		
			// The bar is sized to the number of inventory rows. It is incremented once per row
			// before that row is processed.
			proxyPL.setNoOfUnitsBar(winvForEmblem.size());
			
			Iterator it = winvForEmblem.iterator();
			
			long lastWearerID = -1;
			
			while(it.hasNext()){
				proxyPL.incrementBar();

				WearerInventory winv = (WearerInventory)it.next();

				// The wearer header is printed once per run of consecutive rows for the same
				// wearer. This relies on the query returning rows grouped by wearer; otherwise a
				// wearer's header repeats.
				if(lastWearerID != winv.getWearerEmployment().getWearer().getID()){
					contractService.showMessage(proxyPL, processingLog, resPLPC.getString("msgWearer") + " "
							+ winv.getWearerEmployment().getWearer().getWearerNumber() + " " +
							winv.getWearerEmployment().getWearer().getFullName());
					lastWearerID = winv.getWearerEmployment().getWearer().getID();
				}
				
				long emblemTemplateID;
				
				if(connectYN)
					emblemTemplateID = plpc.getEmblemTemplate().getID();
				else
					emblemTemplateID = -999;
					
				
				String sizeCode = plpc.getSizeDefinition().getCode();
				if(plpc.getSizeDefinition().getCode().equals("*"))
					sizeCode = winv.getSizeDefinition().getCode();
				
				String productSizeFm =
					resPLPC.getString("lblProduct_Text2")
					+ ": " + plpc.getProduct().getCode() + ", "
					+ resPLPC.getString("lblSizeDefinition_Text")
					+ ": " + sizeCode + ", "
					+ resPLPC.getString("lblFinishingMethod_Text")
					+ ": " + plpc.getFinishingMethod().getCode() ;
				
				// A failed update is only logged. Processing continues with the next inventory
				// row, and the method does not throw for it.
				boolean b = pdWearerInventory.updateEmblem(winv.getID(), emblemTemplateID);
				if(b)
					contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWearerInvForEmployee") + " " +
						winv.getWearerEmployment().getSequenceNumber() + " " +
						productSizeFm + " " +
						resPLPC.getString("msgUpdated"));
				else
					contractService.showErrorMessage(proxyPL, processingLog, resPLPC.getString("msgWearerInvForEmployee") + " " +
							winv.getWearerEmployment().getSequenceNumber() + " " +
							productSizeFm + " " +
							resPLPC.getString("msgErrorUpdate"));

				ArrayList wolist = pdWorkOrder.existsNotCompletedWorkOrders(
						winv.getWearerEmployment().getID(),
						plpc.getProduct().getID(),
						plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod().getID());

				String workorder = "";
				StringBuilder sb = new StringBuilder(workorder);
				if(wolist != null){
					Iterator it1 = wolist.iterator();
					while(it1.hasNext()){
						// Each work order is followed by "; ", so with orders A and B the line
						// reads "A; B; ".
						sb = sb.append(it1.next() + "; ");
					}
					workorder = String.valueOf(sb);
					if(!workorder.equals(""))
						contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWorkOrders") + " " + workorder);
				}
				
				if(bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem){
					String uniqueitems = pdWearerInventory.getUniqueItemForUpdateEmblem(winv.getID(), flagMissingEmblem.getID(), connectYN);
					if(!uniqueitems.equals(""))
						contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgUniqueItems") + " " + uniqueitems);
					String nonuniqueitems = pdWearerInventory.getNonUniqueItemForUpdateEmblem(winv.getID(), flagMissingEmblem.getID(), connectYN);
					if(!nonuniqueitems.equals(""))
						contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgNonUniqueItems") + " " + nonuniqueitems);
				}			
					
				
			}			
			contractService.showMessage(proxyPL, processingLog, "  ");
			contractService.showMessage(proxyPL, processingLog, "  ");
			
		}finally {

			try {
				if (proxyPL != null) {
					proxyPL.endProcess(getSession());
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

			try {
				if (processingLog != null) {
					processingLog.end(); //close log file
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
			}
		}

			
	}//connectTemplateMethod

	/**
	 * Returns true as soon as one wearer product has an open work order. An empty or null list
	 * gives false, and any exception is logged and also yields false.
	 */
	public boolean existsNotCompletedWorkOrders(ArrayList wearerInvetories){
		if (wearerInvetories == null || wearerInvetories.size() == 0)
			return false;

		boolean  b = false;
		try
		{ 
			DTOWearerProduct wi = null;
					
			ArrayList data = null;
			Iterator it = wearerInvetories.iterator();
			// The loop stops at the first hit, so remaining products are not queried.
			while(!b && it.hasNext()){
				wi = (DTOWearerProduct)it.next();
				data =  pdWorkOrder.existsNotCompletedWorkOrders(wi.getID(), wi.getProductId() ,wi.getSizeId() ,wi.getFinshingMethodId() );
				b =  data != null && data.size() > 0; 
			}
	   	}catch(Exception e){
		 	ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return b;
	}

	public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID,
			int dayOfWeek, long customerId) throws ServerArchipelException{
		Date date  = (ABSUtil.fromLongToDate(ldate));
		
		//get delivery schemes for route stop if any
		DeliverySchemeProcedures deliverySchemesProcedures = (DeliverySchemeProcedures)
				Main.getBean(DeliverySchemeProcedures.class);
		
		ArrayList deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
		
		//get next week delivery date
		Date startDate = ABSUtil.getNextDayAfterDate(date, dayOfWeek);
		
		//without delivery schemes the start date is returned
		if (deliverySchemes != null && deliverySchemes.size() > 0){

			Date currentDate = new Date(System.currentTimeMillis());
			
			//search for the first week that it is delivery week
			while (true){
				//loop through all delivery schemes
				Iterator it = deliverySchemes.iterator();
				
				while ( it.hasNext() ){
					
					DeliveryScheme ds = (DeliveryScheme)it.next();
					
					//check if the week is delivery week
					int year = ABSUtil.getYearNumberOfWeek(startDate);
					int week = ABSUtil.getWeekNumber(startDate);

					// The first scheme whose frequency and week offset match the week wins. If a
					// customer is given, a match still only counts when that customer is delivered
					// on the resulting day.
					if (DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())){
						// The calendar is rebuilt from the week-based year, the week number and
						// the requested weekday. The time of day stays at the current clock time,
						// and only the date part is used afterwards.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.WEEK_OF_YEAR, week);
						cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);

						// Candidates come from the current calendar, so dates on or after today
						// are accepted even when they fall before the start date; the check
						// compares against today, not against the start date.
						if ( ABSUtil.compareSQLDates( cal.getTime(), currentDate) >= 0 ){
							long deliveryDate = ABSUtil.fromDateToLong(
									new Date(cal.getTime().getTime()));
							
							//if customerId equals -1 don't care if customer being delivered on this date
							if (customerId == -1){
								// A customer id of -1 skips the customer check. Any other value
								// that is not positive (0, -2 and so on) never matches, so the
								// loop keeps searching.
								return deliveryDate;
							//check if customer delivered on this delivery date
							}else if (customerId > 0 && customerService.isCustomerDeliveredOnDate(
									customerId, deliveryDate)){
								return deliveryDate;
						    }
						}
					}
				}
				
				startDate = ABSUtil.getDatePlusWeeks(startDate, 1);
			}
		}
		
		// This is reached only when the route stop has no delivery schemes (null or empty). In
		// that case the next matching weekday after the given date is returned unchanged.
		return ABSUtil.fromDateToLong(startDate);
	}

	public long getNextDeliveryDateWithRouteStop(long ldate,
			long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
		Date date  = ABSUtil.fromLongToDate(ldate);
		
		// Converts between the long date form and SQL dates around the service call; the service
		// does the route stop lookup.
		return ABSUtil.fromDateToLong(contractService.getNextDeliveryDateWithRouteStop(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID));
	}


	public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(
			long ldate, long customerID, long departmentID,	int typeOfMerchandise, boolean checkNonBusinessDays, 
			long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException{
		return contractService.getNextDeliveryDateWithRouteStopFromWearer(ldate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID, useCustomerPlantWhenNoPlpc);
	}

	
	public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID,
			long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
		Date startDate = ABSUtil.fromLongToDate(startDateL);
		
		DTORouteDeliveryDateInfo dto = null;
		
		dto = contractService.getNextDeliveryDateAndRouteStop(startDate, processingPlantID, customerID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
		
		return dto;
	}
	
	@AbsTransactional(doCommit = true)
	public void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate) throws ServerArchipelException {
		pdProductListPerCustomer.copyPLPCFromPriceList(customerID, generalPriceListID, ABSUtil.fromLongToDate(startDate));
	}
}//end class
