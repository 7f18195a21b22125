package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDAppServerClusterContent;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDDialogUseLog;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDLicenseInfo;
import obvatia.dal.applicationaccess.IPDLicenseInfoEvent;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPredefinedReport;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDUserGroup;
import obvatia.dal.applicationaccess.IPDWebUserGridSettings;
import obvatia.dal.applicationaccess.IPDWebUserSearchSettings;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.applicationaccess.webX.IPDSystemUserPreference;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceJob;
import obvatia.dal.billing.IPDInvoiceJobBusinessUnit;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.database.IPDDatabaseScript;
import obvatia.dal.database.IPDDatabaseScriptExecution;
import obvatia.dal.delivery.IPDDeliveryAverage;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.x.IPDSystemUserWebGridSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {

	private IPDInvoiceJob pdInvoiceJob;
	private IPDPlantProcess pdPlantProcess;
	private IPDInvoiceJobBusinessUnit pdInvoiceJobBusinessUnit;
	private IPDReportParam pdReportParam;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private IPDLabelPrinter pdLabelPrinter;
	private IPDPrintQueue pdPrintQueue;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDProduct pdProduct;
	private IPDUniqueORPack pdUniqueORPack;
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDReasonCode pdReasonCode;
	private IPDClient pdClient;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDWeighingTicket pdWeighingTicket;
	private IPDWebUserGridSettings pdWebUserGridSettings;
	private IPDAppServerClusterContent pdAppServerClusterContent;
	private IPDAppServerCluster pdAppServerCluster;
	private IPDDatabaseScriptExecution pdDatabaseScriptExecution;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDUniqueItem pdUniqueItem;
	private IPDScan pdScan;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDWearerBudgetTransaction pdWearerBudgetTransaction;
	private IPDContract pdContract;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDDatabaseScript pdDatabaseScript;
	private IPDWebUserSearchSettings pdWebUserSearchSettings;
	private IPDWearer pdWearer;
	private IPDLanguage pdLanguage;
	private IPDUserGroup pdUserGroup;
	private IPDWorkOrder pdWorkOrder;
	private IPDSortBatch pdSortBatch;
	private IPDInvoiceJobSchedule pdInvoiceJobSchedule;
	private IPDDeliveryHistory pdDeliveryHistory;
	private IPDRemitBatch pdRemitBatch;
	private IPDPlant pdPlant;
	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDResidentialItemScan pdResidentialItemScan;
	private IPDDeliveryAverage pdDeliveryAverage;
	private IPDPredefinedReport pdPredefinedReport;
	private IPDApplicationServer pdApplicationServer;
	private IPDWorkstation pdWorkstation;
	private IPDSystemUserPreference pdSystemUserPreference;
	private IPDSystemUserWebGridSettings pdSystemUserWebGridSettings;
	private IPDSysUserProfile pdSysUserProfile;
	private IPDLicenseInfo pdLicenseInfo;
	private IPDLicenseInfoEvent pdLicenseInfoEvent;
	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private IPDLabelLayout pdLabelLayout;
	private IPDDialogs pdDialogs;
	private IPDDialogUseLog pdDialogUseLog;

	// statics
	public static final String NOPACKDETERMDELIVERY = "NOPACKDETERMDELIVERY";
	public static final String NOPACKDETERMDELIVERYCREATEDV = "NOPACKDETERMDELIVERYCREATEDV";

	/**
	 * Passes straight to the label printer manager. commitTransaction is forwarded unchanged.
	 */
	public void printPrintQueueOnServer(PrintQueue printQueue, LabelPrinter labelPrinter, boolean commitTransaction)
			throws ServerArchipelException {

		Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, commitTransaction);
	}

	/**
	 * Returns null only when the exception handler returns without throwing.
	 */
	public ArrayList<UserGroup> getUserGroupsForPlant(long plantID) throws ServerArchipelException {

		try {
			return pdUserGroup.getUserGroupsForPlant(plantID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Overload with no issue date, sequence 0, no invoice business unit, and printing or ASCII
	 * output enabled.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException {

		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, null, 0,
				freeofCharge);
	}

	/**
	 * Overload with no invoice business unit.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, boolean freeOfCharge)
			throws ServerArchipelException {

		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate,
				garmentSequenceNumber, null, freeOfCharge);
	}

	/**
	 * Overload that writes OR labels through the server printer manager.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU,
			boolean freeOfCharge) throws ServerArchipelException {

		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate,
				garmentSequenceNumber, invoiceBU, freeOfCharge, true);
	}

	/**
	 * Builds, stores and prepares one print queue row for a label. A null po returns null and
	 * nothing is stored. The label type decides how po is cast: 1 unique item, 2 item or
	 * employment, 3 work order line, 4 non-unique item, 6/7/9 pool item, 10 OR pack. Any other
	 * type stores a row with no product, customer or employment.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU,
			boolean freeOfCharge, boolean writeOrsLabelToAsciiFile) throws ServerArchipelException {

		if (po == null)
			return null;

		WearerEmployment wearerEmployment = null;

		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		pdLabelPrinter.load(labelPrinter);

		PrintQueue printQueue = new PrintQueue();
		printQueue.setLabelPrinter(labelPrinter);
		printQueue.setCreationDate(new Timestamp(System.currentTimeMillis()));

		printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
		printQueue.setLabelType(labelTypePrintQueue);

		printQueue.setQuantity(quantity);
		printQueue.setStationNumber(getSession().getWorkstationCode());
		printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
		printQueue.setProcessed(false);
		printQueue.setInvoiceNumber(0L);

		printQueue.setIssueDate(issueDate);
		printQueue.setGarmentSequenceNumber(garmentSequenceNumber);
		// Type 1 is the default. Cases 6, 7, 9 and 10 change it to 3.
		printQueue.setPrintQueueType(1);
		// status 1: free of charge, 0: charged
		if (freeOfCharge)
			printQueue.setStatus(1);
		else
			printQueue.setStatus(0);

		Customer customer = null;
		UniqueItemPool ui = null;
		switch (labelTypePrintQueue) {
			case 1 :
				// Works on a copy of the item, so the caller's object is not changed by later
				// setters.
				UniqueItem uniqueItem = (UniqueItem) po.makeCopy();

				if (uniqueItem instanceof UniqueItemNonPool) {
					wearerEmployment = (WearerEmployment) ((UniqueItemNonPool) uniqueItem)
							.getWearerEmployment().makeCopy();
					customer = wearerEmployment.getWearer().getCustomer();
				}
				// An item that is neither pool nor non-pool leaves the customer null, so the
				// invoiced unit is looked up with customer -1.
				if (uniqueItem instanceof UniqueItemPool) {
					customer = uniqueItem.getRelatedCustomer();
				}

				printQueue.setUniqueItem(uniqueItem);
				printQueue.setProduct(uniqueItem.getProduct());
				printQueue.setSizeDefinition(uniqueItem.getSizeDefinition());

				printQueue.setReasonCode(
						uniqueItem.getUniqueItemFixedInfo() != null ? uniqueItem.getUniqueItemFixedInfo().getReasonCode()
								: null);

				// remove the item's flag for automatic flag ID 21, if that flag exists
				Flag flag = null;
				// A failed flag lookup counts the same as a missing flag, and the removal is
				// skipped.
				try {
					flag = garmentService.getFlagForAutomaticFlagID(21L);
				} catch (Exception e) {
				}
				if (flag != null) {
					pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItem.getID(), flag.getID());
				}

				break;

			case 2 :
				// Case 2 reassigns invoiceBU from the customer and product, replacing the value
				// passed in.
				if (po instanceof UniqueItemNonPool) {
					wearerEmployment = (WearerEmployment) ((UniqueItemNonPool) po).getWearerEmployment().makeCopy();
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(),
							((UniqueItemNonPool) po).getProduct().getID());
				} else if (po instanceof NonUniqueItem) {
					wearerEmployment = (WearerEmployment) ((NonUniqueItem) po).getWearerInventory()
							.getWearerEmployment().makeCopy();
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(),
							((NonUniqueItem) po).getWearerInventory().getProduct().getID());

					printQueue.setReasonCode(((NonUniqueItem) po).getReasonCode());
				} else if (po instanceof WearerEmployment) {
					wearerEmployment = (WearerEmployment) po.makeCopy();
				} else {
					// Case 2 accepts only non-pool unique items, non-unique items or wearer
					// employments. Any other type is rejected with a localized message.
					throw new ServerArchipelException(
							getResourceBundle().getString("msgName_labels_can_be"), "");
				}
				customer = wearerEmployment.getWearer().getCustomer();

				break;

			case 3 :

				WorkOrderLine workOrderLine = (WorkOrderLine) po;
				wearerEmployment = (WearerEmployment) workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();

				customer = wearerEmployment.getWearer().getCustomer();
				printQueue.setProduct(workOrderLine.getProduct());
				printQueue.setSizeDefinition(workOrderLine.getSizeDefinition());
				printQueue.setReasonCode(workOrderLine.getReasonCode());
				break;

			case 4 :

				NonUniqueItem nonUniqueItem = (NonUniqueItem) po;
				wearerEmployment = (WearerEmployment) nonUniqueItem.getWearerInventory().getWearerEmployment()
						.makeCopy();
				customer = wearerEmployment.getWearer().getCustomer();

				printQueue.setProduct(nonUniqueItem.getWearerInventory().getProduct());
				printQueue.setSizeDefinition(nonUniqueItem.getWearerInventory().getSizeDefinition());

				// A non-unique item supplies its own issue date and sequence number, replacing the
				// arguments.
				printQueue.setIssueDate(nonUniqueItem.getIssueDate());
				printQueue.setGarmentSequenceNumber(nonUniqueItem.getSequenceNumber());
				printQueue.setReasonCode(nonUniqueItem.getReasonCode());
				break;

			case 6 :
			case 7 :
			case 9 :
				ui = (UniqueItemPool) po.makeCopy();

				printQueue.setUniqueItem(ui);
				printQueue.setProduct(ui.getProduct());
				printQueue.setSizeDefinition(ui.getSizeDefinition());
				printQueue.setPrintQueueType(3);

				int settingPackLabelPrinting = 0;
				// A missing or unreadable PACKLABELPRINTING setting is logged and treated as 0,
				// which skips the pack destination lookup.
				try {
					settingPackLabelPrinting = AppServer.getIntSettingValue("PACKLABELPRINTING");
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					settingPackLabelPrinting = 0;
				}

				if (settingPackLabelPrinting > 0) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

					ArrayList<PersistentObject> al = pdUniqueORPack
							.getCustDepDistribPointForUniqueORPack(ui.getID());

					if (AppServer.getInstance().isScansExtraloggingEnabled()) {
						ExceptionHandlerServer
								.addToLog("10. before loading dep/dip  TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
					}
					if (al != null && al.size() > 0) {

						// The pack lookup list is read by position: 0 is the customer, 1 the
						// department and 2 the distribution point. A non-empty list with fewer
						// than three entries fails on the cast or the index.
						customer = (Customer) al.get(0);
						pdCustomer.loadInfo(customer);

						Department dep = (Department) al.get(1);
						pdDepartment.loadInfo(dep);

						DistributionPoint dp = (DistributionPoint) al.get(2);
						pdDistributionPoint.load(dp);
						// The distribution point is tied to the department just loaded and
						// attached to the copied item, so the label can show the pack's
						// destination.
						dp.setDepartment(dep);
						ui.setDistributionPoint(dp);

						if (AppServer.getInstance().isScansExtraloggingEnabled()) {
							ExceptionHandlerServer
									.addToLog("10. after loading dep/dip  TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
						}

					}
				}

				break;
			// OR pack labels
			case 10 :
				OrLabelsPerWorkstation or = (OrLabelsPerWorkstation) po;

				// This changes the product object held by po in place: the ABC code and legacy
				// code are set to the finishing method's code and its description in the session
				// language.
				or.getProduct().setABCCode(or.getFinishingMethod().getCode());
				or.getProduct()
						.setLegacyProductCode(or.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());

				// OR pack labels refer to no unique item, and the customer stays null.
				printQueue.setUniqueItem(null);
				printQueue.setProduct(or.getProduct());
				printQueue.setSizeDefinition(or.getSize());
				printQueue.setPrintQueueType(3);
				printQueue.setSterilizationRun(or.getSterilizationRun());
				printQueue.setFinishingMethod(or.getFinishingMethod());
				break;

			default :
				break;
		}
		// / Fill invoiceBusinessUnit based on Product and Customer
		if (customer != null && printQueue.getProduct() != null) {
			// A product set by the switch takes priority for the invoiced business unit, so the
			// invoiceBU argument only counts when no product was set. Case 2 never sets a product,
			// so the unit it looks up itself is the one stored.
			printQueue.setInvoicedBusinessUnit(
					pdProduct.getInvoiceBusinessUnit(customer.getID(), printQueue.getProduct().getID(), true, false));
		} else if (customer == null && printQueue.getProduct() != null) {
			// With a product but no customer, -1 is passed as the customer ID.
			printQueue.setInvoicedBusinessUnit(
					pdProduct.getInvoiceBusinessUnit(-1L, printQueue.getProduct().getID(), true, false));
		} else {
			printQueue.setInvoicedBusinessUnit(invoiceBU);
		}
		printQueue.setCustomer(customer);
		printQueue.setWearerEmployment(wearerEmployment);

		// The row is created before any printing, so the ID exists when the print line is built
		// and when the reason code is updated below.
		printQueue.setID(pdPrintQueue.create(printQueue));

		// OR and pack label types skip the printer's print-file setting. They go by
		// writeOrsLabelToAsciiFile alone.
		if (printQueue.getLabelType() == 6
				|| printQueue.getLabelType() == 7
				|| printQueue.getLabelType() == 10
				|| printQueue.getLabelType() == 9) {

			if (writeOrsLabelToAsciiFile) {
				Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, false);
			} else {
				StringBuffer strBuff = getLineToPrintLabel(printQueue);
				printQueue.setStringBufferToPrint(strBuff);
			}

		} else {

			// With a print-file printer the line is only built and kept on the queue object.
			// Nothing is sent here.
			if (labelPrinter.getGeneratePrintFile() == 1) {
				StringBuffer strBuff = getLineToPrintLabel(printQueue);
				printQueue.setStringBufferToPrint(strBuff);
			} else {
				if (writeOrsLabelToAsciiFile) {
					Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, false);
				} else {
					StringBuffer strBuff = getLineToPrintLabel(printQueue);
					printQueue.setStringBufferToPrint(strBuff);
				}
			}

		}

		// The default labeling reason is applied after the row exists, so it must also be written
		// with updateColumn. Setting it on the object alone would not persist it. An ID of 0 or
		// below means no default is set.
		if (printQueue.getReasonCode() == null) {
			// / set default reason code for labeling : if defined in settings
			long rcID = pdReasonCode.getDefaultReasonForLabeling();

			if (rcID > 0L) {
				printQueue.setReasonCode(new ReasonCode(rcID));
				pdPrintQueue.updateColumn("PrintQueue", "ReasonCode_ID",
						printQueue.getID(), Long.valueOf(rcID));
			}
		}

		return printQueue;
	}

	/**
	 * Marks the cluster's master application server entry with status 4. It does nothing when the
	 * plant process has no cluster or no master with an ID above 0.
	 */
	public void updateAppServerClusterContentStatus(PlantProcess plantProcess) throws ServerArchipelException {
		long masterAppServerId = -1L;
		if (plantProcess.getAppServerCluster() != null) {
			pdAppServerCluster.loadInfo(plantProcess.getAppServerCluster());
			if (plantProcess.getAppServerCluster().getMasterApplicationServer() != null) {
				masterAppServerId = plantProcess.getAppServerCluster().getMasterApplicationServer()
						.getID();
			}
		}

		if (masterAppServerId <= 0L)
			return;

		AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
		appServerClusterContent.setAppServerCluster(plantProcess.getAppServerCluster());
		appServerClusterContent.setActualStatus(4);

		// Errors from storing the cluster content are not passed to the caller.
		try {
			pdAppServerClusterContent.store(appServerClusterContent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sets status 1 (in progress) and commits right away, so the state is stored before the
	 * process runs. With the new scheduling mechanism, it also records which server took the
	 * process.
	 */
	private void putStatusINPROGRESS(PlantProcess plantprocess, int col, Calendar now, Timestamp lastRun, boolean rescheduleProcess) throws ServerArchipelException {
		// status 1: run in progress
		plantprocess.setStatus(1);
		plantprocess.setLastRun(lastRun);

		if (AppServer.getInstance().isNewSchedulingMechanism()) {
			plantprocess.setProcessedByAppSrv(AppServer.getInstance().getRegisteredDBObject());
		}

		// The next run time is computed from now only when a reschedule is asked for.
		if (rescheduleProcess)
			plantprocess.setScheduledDateTime(plantprocess.computeScheduledDateTime(now));

		pdPlantProcess.storePlantProcessInfo(plantprocess, plantprocess.getSystemUserID());
		Transaction.commit();
	}
	
	/**
	 * Sets status 2 and commits. It releases the server claim when the new scheduling mechanism is
	 * on.
	 */
	private void putStatusRUN_SUCCESSFULLY(PlantProcess plantprocess) throws ServerArchipelException {
		// status 2: run successfully
		plantprocess.setStatus(2);
		if (AppServer.getInstance().isNewSchedulingMechanism()) {
			plantprocess.setProcessedByAppSrv(null);
		}
		pdPlantProcess.storePlantProcessInfo(plantprocess, plantprocess.getSystemUserID());
		Transaction.commit();
	}

	/**
	 * Stores status 3 and commits before rethrowing e. The failed state stays saved even though
	 * the caller still gets the exception.
	 */
	public void onProcessException(Exception e, PlantProcess plantprocess) throws Exception {
		// status 3: run failed
		plantprocess.setStatus(3);
		if (AppServer.getInstance().isNewSchedulingMechanism()) {
			plantprocess.setProcessedByAppSrv(null);
		}
		pdPlantProcess.storePlantProcessInfo(plantprocess, plantprocess.getSystemUserID());
		Transaction.commit();
		throw e;
	}

}
