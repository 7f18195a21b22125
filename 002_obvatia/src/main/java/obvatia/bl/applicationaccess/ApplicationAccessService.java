/*
 * Uses a large set of data-access objects for several separate server-side jobs. It builds label
 * print-queue rows for garments, pool items, pack labels and residential items, then prints them
 * or renders their print text. It runs a scheduled plant process by its process id, wrapped in
 * status bookkeeping, optional pre-, scheduled- and post-scripts and log-job setup. It generates
 * scheduled invoice jobs one business unit at a time, stores, checks and activates licenses,
 * tracks open dialogs in a map held by the AppServer instance, and saves per-user preferences and
 * grid or search settings. Many methods read the current session through getSession for business
 * unit, language, workstation or user. Several scheduled cases swap in a dummy session with
 * AppServer.startNestedSession and undo it in a finally block, and status changes are committed
 * with Transaction.commit at fixed points before and after long-running work.
 */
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
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.AccountReceivableOracle;
import obvatia.bl.billing.AxaptaInterface;
import obvatia.bl.billing.EDIFaktSystem;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.ExportInvoicesToStralfors;
import obvatia.bl.billing.ExportToDocuware;
import obvatia.bl.billing.HungarianTaxExport;
import obvatia.bl.billing.ImportSoilCount;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.ProcessCreditCardTransactionOrbital;
import obvatia.bl.billing.ProcessCreditCardTransactionUSAEPay;
import obvatia.bl.billing.ProcessExportInvoicesSMG;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.billing.TurnoverForecastGenerator;
import obvatia.bl.contract.ProcessUSPSImportExport;
import obvatia.bl.customer.ExportToCobra;
import obvatia.bl.customer.HTSFinancialStockTransactionProcessing;
import obvatia.bl.customer.InterfaceAutomaticBilling;
import obvatia.bl.customer.ProcessInactivateCustomerDeliverySchemes;
import obvatia.bl.customer.SettleSubcontractorRoutesProcessing;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.ImportOrdersTVNO;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.delivery.PDSImportScheduledProcess;
import obvatia.bl.garment.ExportStockTransactionsInterface;
import obvatia.bl.garment.GarmentDispenserInterface;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.ProcessImportLctTransactions;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.HL7Interface;
import obvatia.bl.scan.InterfaceSoilScan;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.ImportDWProcess;
import obvatia.dal.garment.ProcessCleanUpWearers;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.util.ABSUtil;
import java.io.IOException;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.ProcessAutomaticRenewalFOCA;
import obvatia.bl.delivery.ProcessChippingRate;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PWBMgr;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.SQLException;
import java.util.Iterator;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobGenerator;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.PlantDepartment;
import java.rmi.RemoteException;
import java.sql.Time;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import obvatia.bl.HelperService;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.dto.DTOCode;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.license.LicInfo;
import obvatia.util.ABSFolders;
import obvatia.util.FileEncodingWriter;
import java.awt.Dialog;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ApplicationServerMissingFromLicense;
import obvatia.exceptions.DuplicateLicenseException;
import obvatia.exceptions.InvalidLicenseException;
import obvatia.utils.LicenseUtils;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedList;

@Service
public class ApplicationAccessService extends GenericService {

	/**
	 * Data-access collaborators, one per entity or table group. No line in this class assigns
	 * them, and the methods below call them without null checks, so each one a method touches must
	 * be set before that method runs.
	 */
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
	 * Thin pass-through to the LabelPrintersManager bean, which is looked up with Main.getBean on
	 * every call; commitTransaction is forwarded to that manager unchanged.
	 */
	public void printPrintQueueOnServer(PrintQueue printQueue, LabelPrinter labelPrinter, boolean commitTransaction)
			throws ServerArchipelException {

		Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, commitTransaction);
	}

	/**
	 * Any failure from the data layer goes to ExceptionHandlerServer.handle; the trailing null is
	 * returned only when that handler returns instead of throwing, so callers must be ready for
	 * null.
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
	 * Shortest overload: it passes no issue date and garment sequence number 0, and the rest of
	 * the chain adds no invoice business unit and asks for pack labels to be printed at once.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException {

		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, null, 0,
				freeofCharge);
	}

	/**
	 * Adds the issue date and garment sequence number and passes a null invoice business unit,
	 * which only matters when a label type leaves the queue without a product (see the
	 * invoiced-unit rule near the end of the main overload).
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, boolean freeOfCharge)
			throws ServerArchipelException {

		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate,
				garmentSequenceNumber, null, freeOfCharge);
	}

	/**
	 * Defaults writeOrsLabelToAsciiFile to true, so types 6, 7, 9 and 10 are printed on the server
	 * at once, and other types are too unless their printer has generatePrintFile set to 1.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU,
			boolean freeOfCharge) throws ServerArchipelException {

		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, issueDate,
				garmentSequenceNumber, invoiceBU, freeOfCharge, true);
	}

	/**
	 * Builds one PrintQueue row for po according to labelTypePrintQueue and stores it. It then
	 * either prints the row through LabelPrintersManager or attaches its rendered print text with
	 * setStringBufferToPrint for the caller to send. The label type decides which class po must
	 * be: a mismatch fails with a ClassCastException in that case's cast, except type 2, which
	 * throws a localized ServerArchipelException for unsupported classes. Returns the stored queue
	 * object carrying its new id, or null when po is null.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU,
			boolean freeOfCharge, boolean writeOrsLabelToAsciiFile) throws ServerArchipelException {

		// A null source object yields null before the printer is loaded or any row is written, so
		// the caller gets no queue entry and no error.
		if (po == null)
			return null;

		WearerEmployment wearerEmployment = null;

		// The printer is loaded first because its generatePrintFile value is read at the end to
		// choose between printing now and returning print text.
		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		pdLabelPrinter.load(labelPrinter);

		PrintQueue printQueue = new PrintQueue();
		printQueue.setLabelPrinter(labelPrinter);
		printQueue.setCreationDate(new Timestamp(System.currentTimeMillis()));

		printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
		printQueue.setLabelType(labelTypePrintQueue);

		printQueue.setQuantity(quantity);
		// Station number and owning business unit come from the current session, so this method
		// needs a session with a workstation and a current business unit; the invoiced unit is
		// worked out separately further down.
		printQueue.setStationNumber(getSession().getWorkstationCode());
		printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
		// New rows always start unprocessed with invoice number 0, whatever the label type.
		printQueue.setProcessed(false);
		printQueue.setInvoiceNumber(0L);

		printQueue.setIssueDate(issueDate);
		printQueue.setGarmentSequenceNumber(garmentSequenceNumber);
		// Print queue type 1 is the default; only the pool and pack-label branches (types 6, 7, 9
		// and 10) switch it to 3.
		printQueue.setPrintQueueType(1);
		// status 1: free of charge, 0: charged
		if (freeOfCharge)
			printQueue.setStatus(1);
		else
			printQueue.setStatus(0);

		// Each branch may set customer, which later drives the invoiced business-unit lookup;
		// branches that never set it leave that choice to the product alone or to invoiceBU.
		Customer customer = null;
		UniqueItemPool ui = null;
		switch (labelTypePrintQueue) {
			case 1 :
				// Type 1 works on the result of po.makeCopy rather than on po itself, and po must
				// be a UniqueItem. For a non-pool item the customer is the wearer's customer; for
				// a pool item it comes from getRelatedCustomer; any other UniqueItem subclass
				// leaves customer null.
				UniqueItem uniqueItem = (UniqueItem) po.makeCopy();

				if (uniqueItem instanceof UniqueItemNonPool) {
					wearerEmployment = ((UniqueItemNonPool) uniqueItem)
							.getWearerEmployment().makeCopy();
					customer = wearerEmployment.getWearer().getCustomer();
				}
				if (uniqueItem instanceof UniqueItemPool) {
					customer = uniqueItem.getRelatedCustomer();
				}

				printQueue.setUniqueItem(uniqueItem);
				printQueue.setProduct(uniqueItem.getProduct());
				printQueue.setSizeDefinition(uniqueItem.getSizeDefinition());

				// The reason code comes from the item's fixed info when that exists; a null here
				// is later replaced by the labeling default if one is configured.
				printQueue.setReasonCode(
						uniqueItem.getUniqueItemFixedInfo() != null ? uniqueItem.getUniqueItemFixedInfo().getReasonCode()
								: null);

				// remove the item's flag for automatic flag ID 21, if that flag exists
				Flag flag = null;
				// Any exception from the flag lookup is swallowed, so a missing or failing flag
				// definition never stops label creation; removal only runs when the lookup
				// returned a flag.
				try {
					flag = garmentService.getFlagForAutomaticFlagID(21L);
				} catch (Exception e) {
				}
				if (flag != null) {
					pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItem.getID(), flag.getID());
				}

				break;

			// Type 2 accepts three source classes, and for items it overwrites the invoiceBU
			// argument with the unit the product lookup returns for the wearer's customer. This
			// branch never sets a product on the queue, so at the end the invoiced unit falls
			// through to invoiceBU. For example, a WearerEmployment source keeps the invoiceBU the
			// caller passed, while a NonUniqueItem source uses the value computed here.
			case 2 :
				if (po instanceof UniqueItemNonPool) {
					wearerEmployment = ((UniqueItemNonPool) po).getWearerEmployment().makeCopy();
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(),
							((UniqueItemNonPool) po).getProduct().getID());
				} else if (po instanceof NonUniqueItem) {
					wearerEmployment = ((NonUniqueItem) po).getWearerInventory()
							.getWearerEmployment().makeCopy();
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(),
							((NonUniqueItem) po).getWearerInventory().getProduct().getID());

					printQueue.setReasonCode(((NonUniqueItem) po).getReasonCode());
				} else if (po instanceof WearerEmployment) {
					wearerEmployment = (WearerEmployment) po.makeCopy();
				} else {
					// Any class other than those three stops here with the localized message,
					// before any row is written.
					throw new ServerArchipelException(
							getResourceBundle().getString("msgName_labels_can_be"), "");
				}
				customer = wearerEmployment.getWearer().getCustomer();

				break;

			case 3 :

				// Type 3 expects a WorkOrderLine; product, size and reason code come from the
				// line, and the customer comes from the work order's wearer.
				WorkOrderLine workOrderLine = (WorkOrderLine) po;
				wearerEmployment = workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();

				customer = wearerEmployment.getWearer().getCustomer();
				printQueue.setProduct(workOrderLine.getProduct());
				printQueue.setSizeDefinition(workOrderLine.getSizeDefinition());
				printQueue.setReasonCode(workOrderLine.getReasonCode());
				break;

			// Type 4 expects a NonUniqueItem and overwrites the issue date and garment sequence
			// number set above with the item's own values, so the arguments passed for them are
			// ignored for this type.
			case 4 :

				NonUniqueItem nonUniqueItem = (NonUniqueItem) po;
				wearerEmployment = nonUniqueItem.getWearerInventory().getWearerEmployment()
						.makeCopy();
				customer = wearerEmployment.getWearer().getCustomer();

				printQueue.setProduct(nonUniqueItem.getWearerInventory().getProduct());
				printQueue.setSizeDefinition(nonUniqueItem.getWearerInventory().getSizeDefinition());

				printQueue.setIssueDate(nonUniqueItem.getIssueDate());
				printQueue.setGarmentSequenceNumber(nonUniqueItem.getSequenceNumber());
				printQueue.setReasonCode(nonUniqueItem.getReasonCode());
				break;

			// Types 6, 7 and 9 share one path: a copied pool item, queue type 3, and an optional
			// customer lookup controlled by the PACKLABELPRINTING setting. A failure reading the
			// setting is only logged and treated as 0. That skips the lookup and leaves customer
			// null, so the invoiced unit is then looked up by product with customer -1.
			case 6 :
			case 7 :
			case 9 :
				ui = (UniqueItemPool) po.makeCopy();

				printQueue.setUniqueItem(ui);
				printQueue.setProduct(ui.getProduct());
				printQueue.setSizeDefinition(ui.getSizeDefinition());
				printQueue.setPrintQueueType(3);

				int settingPackLabelPrinting = 0;
				try {
					settingPackLabelPrinting = AppServer.getIntSettingValue("PACKLABELPRINTING");
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					settingPackLabelPrinting = 0;
				}

				if (settingPackLabelPrinting > 0) {
					// The formatter is only used for the timing lines written when scans extra
					// logging is enabled.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

					// The returned list is read by position: index 0 is the customer, 1 the
					// department and 2 the distribution point.
					ArrayList<PersistentObject> al = pdUniqueORPack
							.getCustDepDistribPointForUniqueORPack(ui.getID());

					if (AppServer.getInstance().isScansExtraloggingEnabled()) {
						ExceptionHandlerServer
								.addToLog("10. before loading dep/dip  TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
					}
					if (al != null && al.size() > 0) {

						customer = (Customer) al.get(0);
						pdCustomer.loadInfo(customer);

						Department dep = (Department) al.get(1);
						pdDepartment.loadInfo(dep);

						DistributionPoint dp = (DistributionPoint) al.get(2);
						pdDistributionPoint.load(dp);
						// Linking the department to the distribution point, and that point to the
						// copied item, lets label rendering reach both through the queued item.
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
				// Type 10 expects an OrLabelsPerWorkstation. It writes the finishing method's code
				// into the product's ABC code, and the method's description in the session's
				// current language into the legacy product code, which changes the product object
				// that po holds. The queue row carries no unique item but gets the sterilization
				// run and finishing method instead.
				OrLabelsPerWorkstation or = (OrLabelsPerWorkstation) po;

				or.getProduct().setABCCode(or.getFinishingMethod().getCode());
				or.getProduct()
						.setLegacyProductCode(or.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());

				printQueue.setUniqueItem(null);
				printQueue.setProduct(or.getProduct());
				printQueue.setSizeDefinition(or.getSize());
				printQueue.setPrintQueueType(3);
				printQueue.setSterilizationRun(or.getSterilizationRun());
				printQueue.setFinishingMethod(or.getFinishingMethod());
				break;

			// Any other label type leaves product and customer unset, so the invoiced unit is
			// simply the invoiceBU argument.
			default :
				break;
		}
		// / Fill invoiceBusinessUnit based on Product and Customer
		if (customer != null && printQueue.getProduct() != null) {
			printQueue.setInvoicedBusinessUnit(
					pdProduct.getInvoiceBusinessUnit(customer.getID(), printQueue.getProduct().getID(), true, false));
		} else if (customer == null && printQueue.getProduct() != null) {
			printQueue.setInvoicedBusinessUnit(
					pdProduct.getInvoiceBusinessUnit(-1L, printQueue.getProduct().getID(), true, false));
		} else {
			printQueue.setInvoicedBusinessUnit(invoiceBU);
		}
		printQueue.setCustomer(customer);
		printQueue.setWearerEmployment(wearerEmployment);

		// The row must exist before printing, because the print-text path reloads the queue row by
		// this id for label types other than 6, 7, 9 and 10.
		printQueue.setID(pdPrintQueue.create(printQueue));

		// Pool and pack labels (6, 7, 9, 10) ignore the printer's generatePrintFile value. They
		// are printed now, with commit false, when writeOrsLabelToAsciiFile is true; otherwise
		// they are only rendered into the buffer.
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

			// For other types, a printer with generatePrintFile 1 always gets rendered text; any
			// other value falls back to the same writeOrsLabelToAsciiFile choice.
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

		// This step runs after the row was created and printed or rendered. The default is
		// therefore written to the stored row with updateColumn and also set on the returned
		// object. An id of 0 or less leaves the reason code null.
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
	 * Sets actual status 4 in the cluster content built for the cluster's master server. It
	 * returns early when the plant process has no cluster or the cluster has no master with a
	 * positive id. Any failure while storing is silently ignored, so callers never learn whether
	 * the status was written.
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

		// The content object is built from the master server's id and tied to the process's
		// cluster before store.
		AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
		appServerClusterContent.setAppServerCluster(plantProcess.getAppServerCluster());
		appServerClusterContent.setActualStatus(4);

		try {
			pdAppServerClusterContent.store(appServerClusterContent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Moves the process to status 1 and stamps its last run. Under the new scheduling mechanism it
	 * also records this server as the processing server. When rescheduleProcess is true, the next
	 * scheduled time is computed from now. The commit makes the in-progress state durable before
	 * any process work starts, so a later rollback cannot undo it.
	 */
	private void putStatusINPROGRESS(PlantProcess plantprocess, int col, Calendar now, Timestamp lastRun, boolean rescheduleProcess) throws ServerArchipelException {
		// status 1: run in progress
		plantprocess.setStatus(1);
		plantprocess.setLastRun(lastRun);

		if (AppServer.getInstance().isNewSchedulingMechanism()) {
			plantprocess.setProcessedByAppSrv(AppServer.getInstance().getRegisteredDBObject());
		}

		if (rescheduleProcess)
			plantprocess.setScheduledDateTime(plantprocess.computeScheduledDateTime(now));

		pdPlantProcess.storePlantProcessInfo(plantprocess, plantprocess.getSystemUserID());
		Transaction.commit();
	}
	
	/**
	 * Status 2 after a run without error. Under the new scheduling mechanism the processing-server
	 * reference is cleared, then the change is stored and committed.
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
	 * Stores status 3, clears the processing server under the new scheduling mechanism, commits,
	 * then rethrows the same exception. The failed state is durable even though the caller still
	 * receives the original error.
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

  /**
   * Runs the given plant process: marks it in progress, runs the pre-, scheduled and
   * post-scripts and dispatches on the process id to the matching handler.
   * Returns the id of the log process job where one is recorded, otherwise -1.
   */
  public long runProcessWithinTrans(PlantProcess plantProcess, boolean rescheduleProcess, String reference, String comment ) throws Exception {
    // Only case 87 assigns this id, so every other process id, including every early return, gives
    // back -1, even when a log job was created and attached to the plant process.
    long absLogProcessJob_id = -1;
    // The process id is narrowed to int and used as the key for the status, logging and dispatch
    // rules below.
    int col = (int)plantProcess.getProcess().getID();
    Calendar now = Calendar.getInstance();
    // now and lastRun are the same instant; lastRun becomes the process's last run and the
    // timestamp of every script execution row written by this call.
    Timestamp lastRun = new Timestamp(now.getTime().getTime());
    
    Timestamp plantprocessLastRun=null;
    
    // For process 69 the stored plant process is reloaded before its status is overwritten, to
    // keep the previous last run; plantprocessLastRun stays null for every other id. Moving this
    // after the in-progress update would hand the import the current run's time instead.
    if(col==69){
      pdPlantProcess.load(plantProcess);
      plantprocessLastRun=plantProcess.getLastRun();
    }
    
    /* ******************
     * status en dergelijke afhandelen
     * ****************** */
    int cleanUpdeliveryScans = -1;
    // Process 74 is only marked in progress when the plant's CLEANUPDELIVERYSCANS setting is above
    // 0. A failed read is logged and leaves -1, so the process then gets neither the in-progress
    // nor the success status. Every other id is always marked in progress.
    if (col == 74) {
      try {
        if (plantProcess != null && plantProcess.getPlant() != null) {
          cleanUpdeliveryScans = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "CLEANUPDELIVERYSCANS");
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      }
      if (cleanUpdeliveryScans > 0) {
        putStatusINPROGRESS(plantProcess, col, now, lastRun, rescheduleProcess);
      }
    } else {
      putStatusINPROGRESS(plantProcess, col, now, lastRun, rescheduleProcess);
    }
    // STaan we de logs uit lezen ?
    int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
    AbsLogProcessJob absLogProcessJob = null;
    // The listed ids get no log job from this block. They can still get one from the next block
    // when a reference is passed, and case 87 creates its own.
    if (settingLogDestination > -1 && col!=90  && col!=83  && col!=92 && col!=93 && col!=104  && col!=91  && col!=120  && col!=126) {// prevent log being written to db for 90,93,...

      LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
      ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
      contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
      contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
      absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
      // Creation can return null; that is logged and the process runs without a log job.
      if (absLogProcessJob != null) {
        absLogProcessJob.setWriteAlsoInFile(settingLogDestination == 2);
      }else{
        ExceptionHandlerServer.addToLogOnly( "absLogProcessJob is null - could not be created, please check!!!");
      }
    }

    // Fallback for a run started with a reference: when no job exists yet and logging is enabled,
    // one is created with workstation -1 and file writing off, so the reference can still be
    // recorded.
    if (absLogProcessJob == null && settingLogDestination > -1 && reference != null) {
      LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
      ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
      contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
      contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
      contextAbsLogprocess.setWorkstationID(-1);
      absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
      if (absLogProcessJob != null) {
        absLogProcessJob.setWriteAlsoInFile(false);
      }else{
        ExceptionHandlerServer.addToLogOnly( "absLogProcessJob is null - could not be created, please check!!!");
      }
    }

    // Reference and comment become database log lines only when both a job and a reference exist.
    if (absLogProcessJob != null  && reference != null) {
      writeReferenceAndCommentToDB(absLogProcessJob, reference, comment);
    }
    // Handlers read the log job from the plant process. It may be null here, and case 87 fills it
    // in when it is.
    plantProcess.setAbsLogProcessJob(absLogProcessJob);

    // The active flags of all three scripts are refreshed from the database before any of them is
    // checked.
    if (plantProcess.getPreScript() != null) {
      plantProcess.getPreScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getPreScript().getID()));
    }
    if (plantProcess.getScheduledScript() != null) {
      plantProcess.getScheduledScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getScheduledScript().getID()));
    }
    if (plantProcess.getPostScript() != null) {
      plantProcess.getPostScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getPostScript().getID()));
    }
    // Als scripts op niet actief staan gewoon waarschuwing loggen en
    // verdergaan, als process zelf wel actief is
    if (plantProcess.getPreScript() != null && !plantProcess.getPreScript().isActive()) {
      ExceptionHandlerServer.addToLogOnly(new StringBuilder("Plant process pre-script ").append(plantProcess.getPreScript().getCode()).append(" not active!").toString(), 2);
    }
    if (plantProcess.getScheduledScript() != null && !plantProcess.getScheduledScript().isActive()) {
      ExceptionHandlerServer.addToLogOnly(new StringBuilder("Plant process scheduled-script ").append(plantProcess.getScheduledScript().getCode()).append(" not active!").toString(), 2);
    }
    if (plantProcess.getPostScript() != null && !plantProcess.getPostScript().isActive()) {
      ExceptionHandlerServer.addToLogOnly(new StringBuilder("Plant process post-script ").append(plantProcess.getPostScript().getCode()).append(" not active!").toString(), 2);
    }
    // Eerst het pre-script uitvoeren
    if (plantProcess.getPreScript() != null && plantProcess.getPreScript().isActive()) {
      DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
      databaseScriptExecution.setResult(0);
      // The last argument of ProcessDatabaseScript.run is 1 here, 2 for the scheduled script in
      // case 90 and 3 for the post-script; each call site pairs it with the script whose execution
      // it records.
      try {
        // Database script uitvoeren
        Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 1);
      } catch (Exception e) {
        databaseScriptExecution.setResult(1);
      }
      // Opslaan voor historiek
      databaseScriptExecution.setDatabaseScript(plantProcess.getPreScript());
      databaseScriptExecution.setTimestamp(lastRun);
      pdDatabaseScriptExecution.create(databaseScriptExecution);
      // Foutafhandeling
      if (databaseScriptExecution.getResult() == 1) {
        plantProcess.setStatus(4);
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }
    }
    // Standaard routineprocessen
    AccountReceivableOracle accountReceivableOracle = Main.getBean(AccountReceivableOracle.class);
    accountReceivableOracle.initialize(plantProcess);
    PosFinancialInterface posFinancialInterface = Main.getBean(PosFinancialInterface.class);
    posFinancialInterface.initialize(plantProcess.getPlant());

   // One status-quo bean serves all ids routed to runSQ as well as case 91.
   StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);

    // An id without a case falls through to the post-script and the success status with no work
    // done.
    switch (col) {
    // Ids 30 and 51 reach the same runSQ call through their own cases further down.
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 23:
    case 24:
    case 36:
    case 38:
    case 39:

    case 71:
    case 72:
    case 88:
    case 124:
      sqProcess.runSQ(plantProcess);
      break;

    case 12:
      pdUniqueItem.putItemsInCirculation(plantProcess);
      break;

    case 13:
      pdUniqueItem.putAutoReplacementFlag(plantProcess);
      break;

    case 14:
      stockCountingService.importCountsFromHHt(plantProcess);
      break;

    case 15:

      Main.getBean(PricesPDHelper.class).priceUpdateAtAnniversaryDate(plantProcess);
      break;

    case 16:
      stockCountingService.importStockCountsFromEasyMobiDik(plantProcess);
      break;

    case 17:
    	pdWearer.exportForLineCards(plantProcess);
      break;

    case 18:
      Main.getBean(ImportSoilCount.class).importSoilCountFiles(plantProcess);
      break;

    // Process 19 sets the session's unit to the plant's first business unit only when the session
    // has no unit or that unit has no plant. A handler status of 6 ends the run early: the status
    // is stored and committed, and the post-script and success status are skipped.
    case 19:
      if(getSession().getCurrentBusinessUnit()==null||getSession().getCurrentBusinessUnit().getPlant()==null){
        getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
      }
      GarmentDispenserInterface garmentDispenserInterface = Main.getBean(GarmentDispenserInterface.class);
      garmentDispenserInterface.exportToGarmentDispenser(plantProcess);
      // Alleen opnieuw scheduleren als er geen fouten waren
      if (plantProcess.getStatus() == 6) {
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }

      break;

    // Process 20 runs in a nested dummy session on the plant's first unit. Status 6 or 3 ends the
    // run early; the return happens inside the try, so the finally block still ends the nested
    // session.
    case 20:
      BusinessUnit businessUnit = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      Session dummySessionImportGarmentDispenser = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
    	  AppServer.startNestedSession(dummySessionImportGarmentDispenser);
        dummySessionImportGarmentDispenser.setBusinessUnit(businessUnit);
        GarmentDispenserInterface garmentDispenserInterface2 = Main.getBean(GarmentDispenserInterface.class);
        garmentDispenserInterface2.importFromGarmentDispenser(plantProcess);
        // Alleen opnieuw scheduleren als er geen fouten waren
        if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
          if (AppServer.getInstance().isNewSchedulingMechanism()) {
            plantProcess.setProcessedByAppSrv(null);
          }
          pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
          Transaction.commit();
          return absLogProcessJob_id;
        }
      } finally {
    	  AppServer.endNestedSession();
      }
      break;

    // Ids 21, 22, 25 and 138 share the e-mail invoice handler, which receives col to tell them
    // apart; status 6 ends the run early, as in case 19.
    case 21:
    case 22:
    case 25:

    case 138: //Send invoices by mail
      Main.getBean(EmailInvoicesProcess.class).sendInvoicesByEmail(plantProcess, col);
      if (plantProcess.getStatus() == 6) {
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }

      break;

    // Ids 26, 27 and 28 share the fax handler, with col passed; getAllServerProcesses drops these
    // ids when the plant lacks the fax module.
    case 26:
    case 27:
    case 28:

      Main.getBean(EmailInvoicesProcess.class).sendInvoicesByFax(plantProcess, col);
      break;

    case 29:
      pdUniqueItem.putSeasonalFlag(plantProcess);
      break;

    case 30:
      sqProcess.runSQ(plantProcess);
      break;

    // Process 31 always replaces the session's business unit with the plant's first one and pins
    // that unit's plant to the process's plant before the scan procedures run.
    case 31:

      pdPlantProcess.load(plantProcess);
      getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
      getSession().getCurrentBusinessUnit().setPlant(new Plant(plantProcess.getPlant().getID()));
      ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
      scanProcedures.initialize(plantProcess);
      scanProcedures.ragAfterGracePeriod();
      
      break;

    // The sorting batch preparation only runs when the plant has the SORTINGSYSTEM module with the
    // value "DVT"; otherwise this case does nothing and the run still ends as a success.
    case 32:
          pdPlantProcess.load(plantProcess);

       if(AppServer.getInstance().hasModule(plantProcess.getPlant().getCode(), "SORTINGSYSTEM")){
          if(AppServer.getInstance().getModuleValue(plantProcess.getPlant().getCode(), "SORTINGSYSTEM").equals("DVT"))
          {
          pdSortBatch.runSortBatchPreparation(plantProcess.getPlant().getID());  
          } 
       }
         
          break;



    case 33:
      pdScan.cleanUpScans(plantProcess, true);
      break;

    case 34:
      pdScan.cleanUpScans(plantProcess, false);
      break;

    // Process 35 forecasts a single week: year and week come from today's date, and the same week
    // is passed as start and end.
    case 35:

      pdPlantProcess.load(plantProcess);
      Session ds = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(ds);
        Date forecastDate = new java.sql.Date(System.currentTimeMillis());
        int year = ABSUtil.getYearNumberOfWeek(forecastDate);
        int week = ABSUtil.getWeekNumber(forecastDate);
        // The REDESIGN property defaults to "YES" when it is absent, which selects the newer
        // generator; only a failure reading the properties file keeps "NO" and selects the older
        // one.
        String propertyRedesign="NO";
        try {
           propertyRedesign = ServerMgr.getRefreshedPropertiesFile().getProperty("REDESIGN", "YES");
        } catch (IOException e) {
          e.printStackTrace();
        }
        if("YES".equalsIgnoreCase(propertyRedesign))
        {
        	generateTurnoverForecast_New(plantProcess.getPlant(), year, week,
                    week, false, plantProcess.getAbsLogProcessJob());
        }else
        {
        TurnoverForecastGenerator invoiceDirectGenerator = Main.getBean(TurnoverForecastGenerator.class);

        invoiceDirectGenerator.generateTurnoverForecast(plantProcess.getPlant(), forecastDate, year, week, week, false, plantProcess.getAbsLogProcessJob());
        }
      } finally {
    	  AppServer.endNestedSession();
      }
      break;

    // Process 37 creates a dummy session for the plant without starting it as a nested session,
    // then runs the internal value calculation.
    case 37: 
      // set the plant in the plant process object
      pdPlantProcess.load(plantProcess);
      AppServer.getInstance().createDummySession(plantProcess.getPlant());

      InternalValueCalculationProcess internalValueCalculationProcess = Main.getBean(InternalValueCalculationProcess.class);
      internalValueCalculationProcess.initialize(plantProcess);
      internalValueCalculationProcess.runProcess();
      break;

    case 40:
      accountReceivableOracle.importOracleAccountReceivableLateCharge();
      break;

    case 41:
      accountReceivableOracle.exportOracleAccountReceivableCustomerInfo();
      break;

    case 42:
      accountReceivableOracle.exportOracleAccountReceivableInvoiceInfo();
      break;

    case 43:
      pdUniqueItem.temporaryWearerInventoryRentStop(plantProcess);
      break;

    // Ids 44 to 46 likewise create a plant dummy session without nesting it before calling the
    // interface.
    case 44:
      
      AppServer.getInstance().createDummySession(plantProcess.getPlant());
      Main.getBean(AxaptaInterface.class).importPaymentConditionsFromFromAxapta(plantProcess);
      break;

    case 45:
      AppServer.getInstance().createDummySession(plantProcess.getPlant());
      Main.getBean(AxaptaInterface.class).importWorkOrdersFromAxapta(plantProcess);
      break;

    case 46:
      AppServer.getInstance().createDummySession(plantProcess.getPlant());
      Main.getBean(AxaptaInterface.class).exportInvoicesToAxapta(plantProcess);
      break;

    // ***Export tables
    case 47:
      // Both date arguments are set to today's date.
      Main.getBean(ExportStockTransactionsInterface.class).exportStockTransactions(plantProcess, false, new Date(System.currentTimeMillis()),
            new Date(System.currentTimeMillis()), null);
      break;

    case 48:
      pdPlantProcess.load(plantProcess);
      pdProductListPerCustomer.disableSoilCountPerProduct(plantProcess);
      break;

    case 49:
      Main.getBean(AxaptaInterface.class).importProductsFromAxapta(plantProcess);
      break;

    case 50:
      pdUniqueItemNonPool.moveGarmentToOriginalCustomer(plantProcess, getResourceBundle());
      break;

    case 51:
      sqProcess.runSQ(plantProcess);
      break;

    case 52:
      ExportToDocuware exportToDocuware = Main.getBean(ExportToDocuware.class);
      exportToDocuware.initialize(plantProcess.getPlant(), true);
      exportToDocuware.createIndexAndPDFFilesForProcess();
      break;

    case 53:
      contractService.averageCalculationStandardDeliveries(plantProcess);
      break;

    case 54:
      Main.getBean(ExportToCobra.class).createExportFile(plantProcess.getPlant());
      break;

    case 55:
      Session dummySession = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try{
        AppServer.startNestedSession(dummySession);
        Main.getBean(ExportInvoicesToStralfors.class).exportInvoices(plantProcess.getPlant());
      }finally{
        AppServer.endNestedSession();
      }
      break;

    case 56:
      pdWearerBudgetTransaction.processWearerBudget(plantProcess);
      break;

    // Process 57 passes only the plant process; every other argument is null, 0 or -1.
    case 57:
      Main.getBean(EDIFaktSystem.class).exportInvoicesToEDIFaktOIO(null, plantProcess, 0, null, null, -1, -1, -1, -1, -1, -1, null, null, -1);
      break;
    // Ids 58 to 62 map onto export kinds 1 to 5 in order; for example, 60 calls export(3).
    case 58:
      posFinancialInterface.export(1);
      break;
    case 59:
      posFinancialInterface.export(2);
      break;
    case 60:
      posFinancialInterface.export(3);
      break;
    case 61:
      posFinancialInterface.export(4);
      break;
    case 62:
      posFinancialInterface.export(5);
      break;
    case 64:
      pdContract.updateContractPrices(plantProcess);
      break;

    case 65:
      pdContract.automaticExtendContracts(plantProcess);
      break;

    case 66:
      Session dummySessionTvno = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySessionTvno);
        ImportOrdersTVNO importOrdersTVNO = Main.getBean(ImportOrdersTVNO.class);
        importOrdersTVNO.initialize(plantProcess.getPlant());
        importOrdersTVNO.doImport();
      } finally {
        AppServer.endNestedSession();
      }
      break;

    case 67:
      HL7Interface hL7Interface = Main.getBean(HL7Interface.class);
      hL7Interface.initialize(plantProcess.getPlant());
      hL7Interface.doImport();
      break;
    case 68:
      ExportDeliveryNotes exportDeliveryNotes = Main.getBean(ExportDeliveryNotes.class);
      exportDeliveryNotes.initialize(plantProcess.getPlant());
      exportDeliveryNotes.exportDeliveryNote();
      break;
    // Process 69 uses the plant's first unit. With no session, it runs inside a nested dummy
    // session whose workstation has id -1 and may use and add all delivery-note products. With a
    // session, it only fills in what is missing: unit, plant and language when there is no unit,
    // and the delivery-note permissions on a workstation that is absent or has an id of 0 or less.
    case 69:
    	BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
    	if(getSession() == null){
    		Session dummySessionDW = AppServer.getInstance().createDummySession(plantProcess.getPlant());
    		try {
    			AppServer.startNestedSession(dummySessionDW);
    			dummySessionDW.setBusinessUnit(bu);
    			Workstation dummyWorkstationDW = new Workstation(-1);
    			dummyWorkstationDW.setDelNoteAllowAllProducts(true);
    			dummyWorkstationDW.setDelNoteAllowAddProducts(1);
    			dummySessionDW.setWorkstation(dummyWorkstationDW);
    			// plantprocessLastRun is the last run saved before this call marked the process in
    			// progress, read at the top of the method.
    			Main.getBean(ImportDWProcess.class).importDW(plantProcess,plantprocessLastRun);
    		} finally {
    			AppServer.endNestedSession();
    		}
    	}else{
    		if(getSession().getCurrentBusinessUnit()==null){
    			getSession().setBusinessUnit(bu);
    			getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
    			if(plantProcess.getPlant().getLanguage()!=null){
    				getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
    			}
    		}
    		if(getSession().getWorkstation() == null || getSession().getWorkstation().getID() <= 0){
    			Workstation workstationDW;

    			if(getSession().getWorkstation() == null)
    				workstationDW = new Workstation(-1);
    			else
    				workstationDW = getSession().getWorkstation();

    			workstationDW.setDelNoteAllowAllProducts(true);
    			workstationDW.setDelNoteAllowAddProducts(1);
    			getSession().setWorkstation(workstationDW);
    		}
    		Main.getBean(ImportDWProcess.class).importDW(plantProcess,plantprocessLastRun);
    	}

      break;
    
    case 70:
      InterfaceBOSWebSrv interfaceBOS = Main.getBean(InterfaceBOSWebSrv.class);  
      interfaceBOS.removeWebSrvLog(plantProcess);
      break;
    // Process 73 ends early on status 6, the same way as case 19.
    case 73:
      pdPurchaseOrderHeader.processStockDelivery(plantProcess);
      
      if (plantProcess.getStatus() == 6) {
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }
      break;
    // Process 74 only cleans up when the setting read at the top was above 0, and passes that
    // value on.
    case 74:
      if (cleanUpdeliveryScans > 0) {
        pdDeliveryScan.cleanUpDeliveryScans(plantProcess, cleanUpdeliveryScans);
      }
      break;

    // Process 75 turns on invoice-job caching, then fills the session's unit, plant and language
    // only when the session has no unit; invoiceJob later uses the first unit for its summary
    // session.
    case 75:
      Transaction.startCaching(CacheManager.PROC_INVOICE_JOB);

      pdPlantProcess.load(plantProcess);
      BusinessUnit firstBU = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      pdBusinessUnit.loadInfo(firstBU);
      if(getSession().getCurrentBusinessUnit()==null){
        getSession().setBusinessUnit(firstBU);
        getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
        if(plantProcess.getPlant().getLanguage()!=null){
          pdLanguage.loadInfo(plantProcess.getPlant().getLanguage());
          getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
        }
      }
      invoiceJob(plantProcess, firstBU);
      break;
    case 76:
      pdPlantProcess.load(plantProcess);
      if(getSession().getCurrentBusinessUnit()==null){
        getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
        getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
      }
      pdWorkOrder.checkMountOrderAvailability(plantProcess);
      break;
    // Ids 77 and 78 share one pattern, for export and import. With no session the work runs in a
    // nested dummy session on the plant's first unit; with a session, unit, plant and language are
    // filled in only when no unit is set.
    case 77:
      BusinessUnit firstBUForExport = pdBusinessUnit
          .getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

      if (getSession() == null) {
        Session dummySessionExport = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySessionExport);
          dummySessionExport.setBusinessUnit(firstBUForExport);
      
          InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
          interfaceIndaut.initialize(plantProcess);
          interfaceIndaut.exportIndaut();
        } finally {
          AppServer.endNestedSession();
        }
      }else{
        if (getSession().getCurrentBusinessUnit() == null) {
          getSession().setBusinessUnit(firstBUForExport);
          getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
          if (plantProcess.getPlant().getLanguage() != null) {
            getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
          }
        }
        InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
        interfaceIndaut.initialize(plantProcess);
        interfaceIndaut.exportIndaut();
      }
      
      break;

    case 78: //import
      BusinessUnit firstBUForImport = pdBusinessUnit
          .getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

      if (getSession() == null) {
        Session dummySessionImport = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySessionImport);
          dummySessionImport.setBusinessUnit(firstBUForImport);
      
          InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
          interfaceIndaut.initialize(plantProcess);
          interfaceIndaut.importIndaut();
        } finally {
          AppServer.endNestedSession();
        }
      }else{
        if (getSession().getCurrentBusinessUnit() == null) {
          getSession().setBusinessUnit(firstBUForImport);
          getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
          if (plantProcess.getPlant().getLanguage() != null) {
            getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
          }
        }
        InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
        interfaceIndaut.initialize(plantProcess);
        interfaceIndaut.importIndaut();
      }
      
      break;
    case 79:
      Main.getBean(InterfaceSoilScan.class).importSoilScan(plantProcess);
      break;
    case 80:
      Main.getBean(InterfaceAutomaticBilling.class).runProcess(plantProcess.getPlant());
      break;
    // Process 81 follows the same pattern but leaves the language alone, and passes the server's
    // logging switch to initialize.
    case 81:
      pdPlantProcess.load(plantProcess);
      BusinessUnit  firstBusinessUnitOfPlant = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      pdBusinessUnit.loadInfo(firstBusinessUnitOfPlant);
      if (getSession() == null) {
        Session dummySessionImportPDS = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySessionImportPDS);
          dummySessionImportPDS.setBusinessUnit(firstBusinessUnitOfPlant);
          PDSImportScheduledProcess pdsImportScheduledProcess=Main.getBean(PDSImportScheduledProcess.class);
          pdsImportScheduledProcess.initialize(plantProcess,ServerMgr.isHowLogging());
          pdsImportScheduledProcess.importPDS();
          
        } finally {
          AppServer.endNestedSession();
        }
      }else{
        if (getSession().getCurrentBusinessUnit() == null) {
          getSession().setBusinessUnit(firstBusinessUnitOfPlant);
          getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
        }
        PDSImportScheduledProcess pdsImportScheduledProcess=Main.getBean(PDSImportScheduledProcess.class);
        pdsImportScheduledProcess.initialize(plantProcess,ServerMgr.isHowLogging());
        pdsImportScheduledProcess.importPDS();
      }
      break;
    case 82:
      ProcessCleanUpLogs processCleanUpLogs = Main.getBean(ProcessCleanUpLogs.class);
      processCleanUpLogs.initialize(plantProcess);
      processCleanUpLogs.run();
      break;
    // Process 83 commits right after collecting, so its results are durable before the post-script
    // runs.
    case 83:
      Main.getBean(HTSFinancialStockTransactionProcessing.class).runCollectProcess(plantProcess);
      Transaction.commit();
    	break;
    case 84:
      Main.getBean(HTSFinancialStockTransactionProcessing.class).runExportProcess(plantProcess);
    	break;
    case 85:
      BusinessUnit  firstBUSettle = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      pdBusinessUnit.loadInfo(firstBUSettle);
      Session dummySessionSettle = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySessionSettle);
        dummySessionSettle.setBusinessUnit(firstBUSettle);
        dummySessionSettle.getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
        SettleWebCatalogRoutesProcessing settleWebCatalogRoutesProcessing = Main.getBean(SettleWebCatalogRoutesProcessing.class);
        settleWebCatalogRoutesProcessing.runProcess(plantProcess);
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 86:
        ProcessCleanUpWearers processCleanUpWearers = Main.getBean(ProcessCleanUpWearers.class);
        processCleanUpWearers.initialize(plantProcess);
        processCleanUpWearers.run();
        break;
    // When no log job exists yet, process 87 creates one with workstation -1 and attaches it. It
    // then returns that job's id, the only case in which this method returns a job id.
    case 87:
      if (plantProcess.getAbsLogProcessJob() == null) {
        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
        ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
        contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
        contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
        contextAbsLogprocess.setWorkstationID(-1);
        absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        plantProcess.setAbsLogProcessJob(absLogProcessJob);
      }
      Main.getBean(BusinessIntelligenceProcessing.class).runRevenueGrowthProcess(plantProcess);
      if (plantProcess != null)
        absLogProcessJob_id = plantProcess.getAbsLogProcessJob().getID();
      break;
    // Process 90 runs the scheduled script only when it is present and active, and records the
    // script text, reference and comment with the execution. On failure, status 5 is set on the
    // object but not stored or committed here. The error message is thrown as a
    // ServerArchipelException, which also skips the post-script and the success status.
    case 90:
      if (plantProcess.getScheduledScript() != null && plantProcess.getScheduledScript().isActive()) {
        DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
        databaseScriptExecution.setResult(0);
        String errMsg = "";
        try {
          // Database script uitvoeren
          Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 2);
        } catch (Exception e) {
          databaseScriptExecution.setResult(1);
          errMsg = e.getMessage();
        }
        // Opslaan voor historiek
        databaseScriptExecution.setDatabaseScript(plantProcess.getScheduledScript());
        databaseScriptExecution.setTimestamp(lastRun);
        databaseScriptExecution.setScript(plantProcess.getScheduledScript().getScript());
        databaseScriptExecution.setReference(reference);
        databaseScriptExecution.setComment(comment);
        pdDatabaseScriptExecution.create(databaseScriptExecution);
        // Foutafhandeling
        if (databaseScriptExecution.getResult() == 1) {
          plantProcess.setStatus(5);
          throw new ServerArchipelException(errMsg);
        }
      }
      break;
      
    case 91: // export invoices to etra
      sqProcess.runExportInvoicesToEtra(plantProcess);
      break;
    
    // Ids 92 and 93 call the same routine, with import true for 92 and false for 93; any non-zero
    // return is thrown with its value in the message.
    case 92: // import from WMU WEB SALES
      int imResult = processWmuWebSales(true,plantProcess.getID());
      if(imResult!=0) {
        throw new ServerArchipelException("Returned value "+imResult);
      }
      break;
    // Same rule for process 104: a non-zero result becomes an exception.
    case 104: // loss for pool items
      int lossResult = processLossForPoolItems(plantProcess.getID());
      if(lossResult!=0) {
        throw new ServerArchipelException("Returned value "+lossResult);
      }
      break;
    case 127:
      processRecalculateNormStockLevels(plantProcess);
      break;
    case 128:
      processRecalculateStandardDeliveries(plantProcess);
      break;
    case 129:
      processFillWeightBasedDeliveryHistory(plantProcess.getPlant().getID(), plantProcess.getSystemUserID(), plantProcess.getID());
      break;
    case 132:
      processDeliveryEfficiencyCheck(plantProcess.getPlant().getID());
      break;
      
    case 135:
      processCloseRemitBatchPortal();
      break;
    case 93:{
    	int exResult= processWmuWebSales(false,plantProcess.getID()); //export
    	if (exResult !=0) {
    		throw new ServerArchipelException("Returned value "+exResult);
    	}
    	break;
    }
    
    case 94: {
      ProcessExportToItella processExportToItella = Main.getBean(ProcessExportToItella.class);
      processExportToItella.initialize(plantProcess);
      processExportToItella.run();
      break;
    }
    
    case 95: {
      ProcessCleanUpHistInvData processCleanUpHistInvData = Main.getBean(ProcessCleanUpHistInvData.class);
      processCleanUpHistInvData.initialize(plantProcess);
      processCleanUpHistInvData.run();
      break;
    }
    case 96:
      Main.getBean(ProcessImportLctTransactions.class).run(plantProcess);
      break;

    // Process 97 turns a non-zero purge result into a generic exception whose message points to
    // the log file.
    case 97: 
      int purgeResult=genericPurge(plantProcess.getPlant().getID(), plantProcess.getID());
      if(purgeResult!=0) {
        throw new ServerArchipelException("Error running generic purge! Check logfile...");
      }
      break;
    // Processes 98, 99 and 145 always replace the session's unit with the plant's first unit
    // before checking the gateway setting.
    case 98: // export to orbital
      pdPlantProcess.load(plantProcess);
      bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      pdBusinessUnit.loadInfo(bu);
      getSession().setBusinessUnit(bu);
      getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
      // When the credit card settings check fails, the status is stored and committed and the
      // method returns at once; the post-script does not run. Cases 99 and 145 behave the
      // same way.
      if(!checkCreditCardSettings(plantProcess)) {
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }

      Main.getBean(ProcessCreditCardTransactionOrbital.class).exportTransactions(plantProcess);
      break;
    case 99: // import from orbital
      pdPlantProcess.load(plantProcess);
      bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      pdBusinessUnit.loadInfo(bu);
      getSession().setBusinessUnit(bu);
      getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
      if(!checkCreditCardSettings(plantProcess)) {
        if (AppServer.getInstance().isNewSchedulingMechanism()) {
          plantProcess.setProcessedByAppSrv(null);
        }
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
        Transaction.commit();
        return absLogProcessJob_id;
      }

      Main.getBean(ProcessCreditCardTransactionOrbital.class).importTransactions(plantProcess);
      break;
    // Ids 100 and 101 pick the sender: 100 uses delivery notes with grouping on; 101 uses
    // consignment notes and first fills the session unit when it has none. Status 6 or 3 after
    // sending ends the run early.
    case 100: //SEND DELIVERY NOTES BY EMAIL NEW
    case 101: //SEND CONSIGNMENTNOTES BY EMAIL 
      SendReportsByEmail sendReportsByEmail=null;
      switch(col){
        case 100: //SEND DELIVERY NOTES BY EMAIL NEW
          sendReportsByEmail =Main.getBean(SendDeliveryNotesByEmail.class);
          sendReportsByEmail.setGrouppingUsed(true);
        break;
        case 101: //SEND CONSIGNMENTNOTES BY EMAIL 
          if(getSession().getCurrentBusinessUnit()==null){
            pdPlantProcess.load(plantProcess);
            bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
            pdBusinessUnit.loadInfo(bu);
            getSession().setBusinessUnit(bu);
            getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
          }
          sendReportsByEmail =Main.getBean(SendConsignmentNotesByEmail.class);
        break;
      }
      if(sendReportsByEmail !=null){
        sendReportsByEmail.sendReportsByEmail(plantProcess, plantProcess.getAbsLogProcessJob());
  
        if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
          if (AppServer.getInstance().isNewSchedulingMechanism()) {
            plantProcess.setProcessedByAppSrv(null);
          }
          pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
          Transaction.commit();
          return absLogProcessJob_id;
        }
      }
      break;
    case 102:
    	Main.getBean(ProcessInactivateCustomerDeliverySchemes.class).run(plantProcess);
      break;
    // Ids 103, 105 to 115 and 117 each run their handler inside a nested dummy session for the
    // plant, which the finally block ends whatever happens.
    case 103:
      Session dummySession103 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession103);
        ProcessPrintPickOrders pppo = Main.getBean(ProcessPrintPickOrders.class);
        pppo.initialize(plantProcess);
        pppo.run();
      } finally {
        AppServer.endNestedSession();
      }
      break;
      
    case 105:
      Session dummySession105 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession105);
        StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
        statementGeneratorProcess.initialize(plantProcess);
        statementGeneratorProcess.generateFinanceCharges();
      } finally {
        AppServer.endNestedSession();
      }
      break;
      
    case 106:
      Session dummySession106 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession106);
        StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
        statementGeneratorProcess.initialize(plantProcess);
        statementGeneratorProcess.generatePrintAndExportStatements(106);
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 107:
      Session dummySession107 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
    	  AppServer.startNestedSession(dummySession107);
        	pdPlantProcess.processExportInvoicesToGP(plantProcess);	
    	  
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 108:
      Session dummySession114 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession114);
        ProcessExportInvoicesToPDF processExportInvoicesToPDF = Main.getBean(ProcessExportInvoicesToPDF.class);
        processExportInvoicesToPDF.initialize(plantProcess);
        processExportInvoicesToPDF.run();
        
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 109:
      Session dummySession109 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession109);

    	  pdPlantProcess.processImportCustomersOnHoldFromGP(plantProcess);	
    	  
      } finally {
        AppServer.endNestedSession();
      }
      break;
      
    case 110:
        Session dummySession110 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession110);

      	  pdPlantProcess.processImportSalesItemCostFromGP(plantProcess);	
      	  
        } finally {
          AppServer.endNestedSession();
        }
        break;
        
    case 111:
        Session dummySession111 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession111);

      	  pdPlantProcess.processImportDirectSalesItemFromGP(plantProcess);	
      	  
        } finally {
          AppServer.endNestedSession();
        }
        break;
        
    case 112:
        Session dummySession112 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession112);

      	  pdPlantProcess.processExportDispatchedSalesItemToGP(plantProcess);	
      	  
        } finally {
          AppServer.endNestedSession();
        }
        break;
    case 113:
        Session dummySession113 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession113);

          ProcessExportInvoicesSMG processExportInvoicesSMG = Main.getBean(ProcessExportInvoicesSMG.class);
          processExportInvoicesSMG.initialize(plantProcess);
          processExportInvoicesSMG.exportInvoices();  
      	  
        } finally {
          AppServer.endNestedSession();
        }
        break;
     // Process 114 runs finance charges, then statement printing and export, passing its own id
     // 114, just as case 106 passes 106.
     case 114:
        Session dummySession114b = AppServer.getInstance().createDummySession(plantProcess.getPlant());
        try {
          AppServer.startNestedSession(dummySession114b);     	 
          StatementGeneratorProcess proc = Main.getBean(StatementGeneratorProcess.class);
          proc.initialize(plantProcess);
          proc.generateFinanceCharges();
          proc.generatePrintAndExportStatements(114);
        } finally {
          AppServer.endNestedSession();
        }
        break; 
      case 115:
          Session dummySession115 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
          try {
            AppServer.startNestedSession(dummySession115);
            ProcessEmailPOD processEmailPOD = Main.getBean(ProcessEmailPOD.class);
            processEmailPOD.setPlantProcess(plantProcess);
            processEmailPOD.runScheduledProcess();
            
          } finally {
            AppServer.endNestedSession();
          }
          break;
      case 116:
        processFillSizeRatio(plantProcess.getPlant().getID(), plantProcess.getID());
        break;
      case 117:
          Session dummySession116 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
          try {
            AppServer.startNestedSession(dummySession116);
            ProcessSaperionPDFArchiving processSaperionPDFArchiving = Main.getBean(ProcessSaperionPDFArchiving.class);
            processSaperionPDFArchiving.doExport(plantProcess);
          } finally {
            AppServer.endNestedSession();
          }
          break;
      case 118:
          processUpdateDeliveryVariationsLLG(plantProcess.getID());
          break;
      case 119:
          processScrutiny(plantProcess.getPlant().getID(), plantProcess.getID());
          break;
      case 120:
          processDetermineSlowFastMovers(plantProcess.getID());
          break;
      case 121:
          Session dummySession119 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
          try {
            AppServer.startNestedSession(dummySession119);
            processCompleteWeighingTickets( plantProcess.getPlant() );
          } finally {
            AppServer.endNestedSession();
          }
          break;
      case 122:
          processAddORDVToExistingPN(plantProcess.getPlant().getID());
          break;
      case 123:
          processAutoCompleteCleanroomCharges(plantProcess);
          break;
      case 125:
          processImportContractPurchaseOrder();
          break;
      case 126:
          processDeliveredQuantitiesPlannedData(plantProcess.getPlant().getID(),plantProcess.getID(),plantProcess.getSystemUserID());
          break;

    // Process 130 ends early on status 6 or 3, as in case 20.
    case 130:
       processSendContainerUsageReportByEmail(plantProcess);
       if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
            if (AppServer.getInstance().isNewSchedulingMechanism()) {
                plantProcess.setProcessedByAppSrv(null);
            }
            pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
            Transaction.commit();
            return absLogProcessJob_id;
        }
        break;
    case 131:
        processImportPERLStockCounts(plantProcess.getPlant().getID());
        break;
    case 133:
      processChargeToProductWeekly(plantProcess);
      break;
    case 134:
      processChargeToProductDaily(plantProcess);
      break;
    case 136:
    	pdPlantProcess.processFillProdProcBufferSnapshot(plantProcess);
    	break;
    // Process 137 sets the first unit on the dummy session before nesting it; a handler status of
    // 3 later makes the method roll back instead of recording success.
    case 137:
      Session dummySessionSettleSubcontractorRoutes = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      BusinessUnit  firstBUSettleSubcontractorRoutes = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
      dummySessionSettleSubcontractorRoutes.setBusinessUnit(firstBUSettleSubcontractorRoutes);
      try {
        AppServer.startNestedSession(dummySessionSettleSubcontractorRoutes);
        SettleSubcontractorRoutesProcessing settleSubcontractorRoutesProcessing = Main.getBean(SettleSubcontractorRoutesProcessing.class);
        settleSubcontractorRoutesProcessing.runProcess(plantProcess);
      } finally {
        AppServer.endNestedSession();
      }
      break;
    case 139:
    	processFillDeliveryAverage(plantProcess);
    	break;
    case 140:
    	processCreateResidentialInscan(plantProcess);
    	break;
    case 141:
    	procesCalculateChippingRateStandardFormula(plantProcess);
    	break;
    case 142:
    	procesCalculateChippingRateDeviatingFormula(plantProcess);
    	break;
    case 143:
    	processAutomaticRenewalFOCA(plantProcess);
    	break;
	case 144:
 		Main.getBean(SendDocumentsByEmail.class).sendEmail(plantProcess);
 		break;
    case 145:
        pdPlantProcess.load(plantProcess);
        bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
        pdBusinessUnit.loadInfo(bu);
        getSession().setBusinessUnit(bu);
        getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());      
        if(!checkCreditCardSettings(plantProcess)) {
          if (AppServer.getInstance().isNewSchedulingMechanism()) {
            plantProcess.setProcessedByAppSrv(null);
          }
          pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
          Transaction.commit();
          return absLogProcessJob_id;
        }
        Main.getBean(ProcessCreditCardTransactionUSAEPay.class).processCreditCardTransactions(plantProcess);
    	break;	
    case 146:
      pdPlantProcess.load(plantProcess);
      Main.getBean(HungarianTaxExport.class).doProcessForScheduler(plantProcess);
      break;
    case 147:
      Session dummySession138 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
      try {
        AppServer.startNestedSession(dummySession138);
        StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
        statementGeneratorProcess.initialize(plantProcess);
        statementGeneratorProcess.generateFinanceCharges();
        statementGeneratorProcess.generateStatements(147);
      } finally {
        AppServer.endNestedSession();
      }
    	break;	

	case 148:
		pdPlantProcess.processGenerateDeliveryLot(plantProcess);
    	break;	
		
		
	// Ids 998 and 999 create a dummy session and set its unit but never pass it to
	// startNestedSession; the system user id is read from getSession() instead.
	case 998:
		Session dummySession148 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
		  BusinessUnit  firstBU148 = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
		  dummySession148.setBusinessUnit(firstBU148);
		
		Main.getBean(ProcessUSPSImportExport.class).callImportContractPOProcedure(plantProcess,getSession().getSysUserProfile().getID());
		  
		break;			
		
	case 999:
		
		Session dummySession149 = AppServer.getInstance().createDummySession(plantProcess.getPlant());
		  BusinessUnit  firstBU149 = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
		  dummySession149.setBusinessUnit(firstBU149);
		
		Main.getBean(ProcessUSPSImportExport.class).callImportFedStripPOProcedure(plantProcess,getSession().getSysUserProfile().getID());
		
		break;
    }
    // For ids 127, 128 and 86, a handler status of 6 or 3 skips the post-script and the success
    // status: the status is stored and committed, and the method returns. Example: process 127
    // left at status 1 by its handler runs the post-script and ends with status 2; left at status
    // 3, it returns through the else branch with status 3 stored.
    if ((col != 127 &&
        col != 128 &&
        col != 86) || 
            (plantProcess.getStatus()!=6&&plantProcess.getStatus()!=3)) {
        // Na het uitvoeren van het process het post-script uitvoeren
        if (plantProcess.getPostScript() != null && plantProcess.getPostScript().isActive()) {
          DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
          databaseScriptExecution.setResult(0);
          try {
            // Database script uitvoeren
            Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 3);
          } catch (Exception e) {
            databaseScriptExecution.setResult(1);
          }
          // Opslaan voor historiek
          databaseScriptExecution.setDatabaseScript(plantProcess.getPostScript());
          databaseScriptExecution.setTimestamp(lastRun);
          pdDatabaseScriptExecution.create(databaseScriptExecution);
          // Foutafhandeling
          if (databaseScriptExecution.getResult() == 1) {
            plantProcess.setStatus(5);
            if (AppServer.getInstance().isNewSchedulingMechanism()) {
              plantProcess.setProcessedByAppSrv(null);
            }
            pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
            Transaction.commit();
            return absLogProcessJob_id;
          }
        }
    
        // Process 74 only gets the success status when it was marked in progress at the start;
        // otherwise its status stays as it was.
        if (col == 74) {
          if (cleanUpdeliveryScans > 0) {
            putStatusRUN_SUCCESSFULLY(plantProcess);
          }
        } else // success run
        if(col == 98 || col == 99 || col == 137){
          if( plantProcess.getStatus()==3){
            Transaction.rollback();
          }else{      
            putStatusRUN_SUCCESSFULLY(plantProcess);
          }
        }else{
          putStatusRUN_SUCCESSFULLY(plantProcess);
        }
        // Ge slaagd, alleen nog de status gekend maken
        pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
    }
    else {
    	if (AppServer.getInstance().isNewSchedulingMechanism()) {
    		plantProcess.setProcessedByAppSrv(null);
    	}
    	pdPlantProcess.storePlantProcessInfo(plantProcess, plantProcess.getSystemUserID());
    	Transaction.commit();
    	return absLogProcessJob_id;
    }
    return absLogProcessJob_id;
  }

    /**
     * Returns false in only two combinations: ids 98 or 99 with CREDITCARDGATEWAY 1, and id 145
     * with gateway 0. In those cases it writes the invalid-setting message to the process log and
     * sets status 3. Example: 98 with gateway 1 fails, 98 with gateway 2 passes, 145 with gateway
     * 1 passes, and every other process id passes. The status is not stored here;
     * runProcessWithinTrans stores and commits it.
     */
    public boolean checkCreditCardSettings(PlantProcess process) throws ServerArchipelException{
        final int creditCardGateway = AppServer.getInstance().getIntSettingValue(process.getPlant(),"CREDITCARDGATEWAY");

        final long processId = process.getProcess().getID();
        // The resource bundle is built from the session locale before the check, so a session is
        // needed even when the check passes.
        final ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res",getSession().getLocale());
        if((processId != 99 && processId != 98) || creditCardGateway !=1 ) {
            if(processId != 145 || creditCardGateway !=0 ) {
                return true;
            }
        }

        ScheduledProcessLogFile logProcessing;
        long absLogProcessJobID = -1;
        final int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(process.getPlant());
        // A log job id is only passed on when logging is enabled and the destination is not 1;
        // otherwise -1 goes to the log file object.
        if (settingLogDestination > -1 && settingLogDestination != 1) {
         final AbsLogProcessJob absLogProcessJob = process.getAbsLogProcessJob();
            if(absLogProcessJob!=null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }
        logProcessing = new ScheduledProcessLogFile(process.getProcess().getLogFileName(),
                                                    ABSUtil.getTimestampToString(process.getLastRun()),null,0,absLogProcessJobID,settingLogDestination);

        logProcessing.addMessageLinePlusNewLine(res.getString("msgInvalidCreditCardSetting"), 3);
        process.setStatus(3);

        return false;
    }

    /**
     * Runs the contract renewal only when all four conditions hold: the WISBASIS or BKLBASIS
     * module, FREEOFCHARGEINCPLPERDATE true, FREEOFCHARGECPL equal to 2, and a non-zero
     * OVERUSECONTRACTRENEWAL, whose value is passed on. Otherwise it returns silently and the
     * process still ends as a success.
     */
    private void processAutomaticRenewalFOCA(PlantProcess plantProcess)
        throws ServerArchipelException{

        final boolean hasModule = AppServer.getInstance().hasModule("WISBASIS")
                || AppServer.getInstance().hasModule("BKLBASIS");

        final boolean freeOfChargeInCplPerDate = AppServer.getInstance().getBooleanSettingValue(
                                                 plantProcess.getPlant(), "FREEOFCHARGEINCPLPERDATE");

        final int freeOfChargeCpl =  AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(),
                                                                                "FREEOFCHARGECPL");

        final int overuseContractRenewal = AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "OVERUSECONTRACTRENEWAL");

        final boolean isProcessAvailable = hasModule && freeOfChargeInCplPerDate && (freeOfChargeCpl == 2) && overuseContractRenewal != 0;

        if(!isProcessAvailable) {
            return;
        }

        final ProcessAutomaticRenewalFOCA process = Main.getBean(ProcessAutomaticRenewalFOCA.class);
        process.renewContract(plantProcess,overuseContractRenewal);
    }

    /**
     * Forecasts turnover for each business unit of the plant in turn, reusing one parameter object
     * whose business unit each pass overwrites. The session's current unit is switched to each
     * unit and not restored, so after the call the session points at the plant's last unit. A
     * plant with no units returns before anything runs.
     */
    public void generateTurnoverForecast_New(Plant plant, int invoiceGenerationTurnoverYear,int fromWeekNo, int toWeekNo, boolean skip, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException {
        final InvoiceGeneratorTurnoverForecast invoiceGeneratorTurnoverForecast = Main.getBean(InvoiceGeneratorTurnoverForecast.class);
        final InvoiceParametersForTurnoverDTO invoiceParamForTurnoverDTO;
        invoiceParamForTurnoverDTO =  new InvoiceParametersForTurnoverDTO();
        invoiceParamForTurnoverDTO.setYear(invoiceGenerationTurnoverYear);
        invoiceParamForTurnoverDTO.setFromWeekNo(fromWeekNo);
        invoiceParamForTurnoverDTO.setToWeekNo(toWeekNo);
        invoiceParamForTurnoverDTO.setSkip(skip);
        invoiceParamForTurnoverDTO.setBusinessUnit(getSession().getCurrentBusinessUnit());
        invoiceParamForTurnoverDTO.setForecastDate(new Date(System.currentTimeMillis()));
        invoiceParamForTurnoverDTO.setProcessingFileName("GenerateTurnoverForecast");

        SelectionCriteria sc;
        sc = new SelectionCriteria();
        // Selects the units whose plantID equals this plant's id.
        sc.addCondition("plantID", 1, Long.valueOf(plant.getID()), 9);
        final ArrayList businessUnits = pdBusinessUnit.getCollection(sc);
        if (businessUnits == null || businessUnits.size() == 0) {
            return;
        }

        BusinessUnit bu;
        for (Object businessUnit : businessUnits) {
            bu = (BusinessUnit) businessUnit;
            bu.setPlant(plant);
            getSession().setBusinessUnit(bu);
            invoiceParamForTurnoverDTO.setBusinessUnit(bu);

            new ProxyCallbackProgressListener(null);


            final ArrayList customers = pdCustomer.getCustomersToInvoice(-1L, 0L, 999999999999L, false, false, null, bu, false);
            invoiceGeneratorTurnoverForecast.doGenerate(customers,invoiceParamForTurnoverDTO);

        }
    }

    /**
     * The two chipping-rate processes differ only in the formula number passed: 2 for process 142
     * here, 1 for process 141 below.
     */
    private void procesCalculateChippingRateDeviatingFormula(PlantProcess plantProcess) throws ServerArchipelException {
        final ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
        processChippingRate.calculateChippingPercentage(plantProcess,2);
    }

    private void procesCalculateChippingRateStandardFormula(PlantProcess plantProcess) throws ServerArchipelException {
        final ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
        processChippingRate.calculateChippingPercentage(plantProcess,1);
    }

    /**
     * These three stored-routine wrappers return an int that runProcessWithinTrans treats as a
     * failure when it is non-zero.
     */
    private int processLossForPoolItems(long plantProcessID) throws SQLException {
        return pdInvoiceHeader.processLossForPoolItems(plantProcessID);
    }

    private int processWmuWebSales(boolean isImportProcess, long plantProcessID) throws SQLException {
        return pdInvoiceHeader.processWmuWebSales(isImportProcess,plantProcessID);
    }

    private int genericPurge(final long plantId, final long plantProcessId) throws ServerArchipelException {
        return pdInvoiceHeader.genericPurge(plantId,plantProcessId);
    }


    /**
     * Null or empty input returns -1 without a database call; a failure passed to the handler also
     * yields -1 if the handler returns.
     */
    public long createReportParams(ArrayList<ReportParam> reportParams) throws ServerArchipelException {
        if (reportParams == null || reportParams.size() <= 0) {
            return -1;
        }
        try {
            return pdReportParam.createReportParams(reportParams);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        }
    }

    public void updateCDNResidentialPrinterQueueRecord(long uiID, long clientDeliveryNoteID) throws ServerArchipelException {
        pdPrintQueueResidentialItem.updateClientDeliveryNote(uiID, clientDeliveryNoteID);
    }

    /**
     * Overload chain for residential labels: this one takes the station from the session, the next
     * defaults patching to false, and the last defaults fromWeb to false.
     */
    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject uniqueResidentialItem,
                                                                         long labelPrinterID,
                                                                         long labelLayoutID,
                                                                         long clientDeliveryNoteID,
                                                                         int labelQuantity,
                                                                         boolean printReprint,
                                                                         boolean userSaysInvoiceLabel,
                                                                         boolean userSaysChargeLabelPatching) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(uniqueResidentialItem,
                labelPrinterID,
                labelLayoutID,
                clientDeliveryNoteID,
                labelQuantity,
                printReprint,
                userSaysInvoiceLabel,
                userSaysChargeLabelPatching,
                getSession().getWorkstationCode());
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject uniqueResidentialItem,
                                                                         long labelPrinterID,
                                                                         long labelLayoutID,
                                                                         long clientDeliveryNoteID,
                                                                         int labelQuantity,
                                                                         boolean printReprint,
                                                                         boolean userSaysInvoiceLabel) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(uniqueResidentialItem,
                                                    labelPrinterID,
                                                    labelLayoutID,
                                                    clientDeliveryNoteID,
                                                    labelQuantity,
                                                    printReprint,
                                                    userSaysInvoiceLabel,
                                                    getSession().getWorkstationCode());
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecord (PersistentObject uniqueResidentialItem,
                                                                         long labelPrinterID,
                                                                         long labelLayoutID,
                                                                         long clientDeliveryNoteID,
                                                                         int labelQuantity,
                                                                         boolean printReprint,
                                                                         boolean userSaysInvoiceLabel,
                                                                         String stationNumber) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(uniqueResidentialItem,labelPrinterID,labelLayoutID,clientDeliveryNoteID,labelQuantity,printReprint,userSaysInvoiceLabel,false,stationNumber);
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecord (PersistentObject uniqueResidentialItem,long labelPrinterID,long labelLayoutID,long clientDeliveryNoteID,int labelQuantity,boolean printReprint,boolean userSaysInvoiceLabel, boolean userSaysChargeLabelPatching, String stationNumber) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(uniqueResidentialItem, labelPrinterID, labelLayoutID, clientDeliveryNoteID, labelQuantity, printReprint, userSaysInvoiceLabel, userSaysChargeLabelPatching, stationNumber, false);
    }

    /**
     * Queues one residential label for a client. It decides whether the label is charged and
     * whether it uses up one of the client's free labels, then prints it now or returns its text.
     * Returns null for a null item; any other item must be a UniqueResidentialItem.
     */
    public PrintQueueResidentialItem createResidentialPrinterQueueRecord (PersistentObject uniqueResidentialItem, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int labelQuantity, boolean printReprint, boolean userSaysInvoiceLabel, boolean userSaysChargeLabelPatching, String stationNumber, boolean fromWeb) throws ServerArchipelException {
        final Client client;
        boolean decrFreeOfCharge;
        boolean existsFreeOfChargeLabels;
        boolean chargeLabel;

        // The charging setting is read before the null check; a failed read is logged and treated
        // as 1.
        int chargeRvse;
        try {
            chargeRvse = AppServer.getIntSettingValue("CHARGERESIDENTIALLABELS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting EXPORTCHARSET");
            chargeRvse = 1;
        }

        if (uniqueResidentialItem == null) {
            return null;
        }

        final UniqueResidentialItem uniqResItem = (UniqueResidentialItem) uniqueResidentialItem;
        // The client is reloaded by id with its details and customer, and lockAndGetUpdateInfo is
        // called before its free-label counter may be decreased and stored below.
        client = pdClient.getClientByID(uniqResItem.getClient().getID());
        pdClient.loadDetails(client);
        pdCustomer.loadInfo(client.getCustomer());
        pdClient.lockAndGetUpdateInfo(client);

        // The residential settings of the client's customer are attached before the business-unit
        // calculation, which receives that customer.
        CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
        pdCustomerResidentialSettings.load(crs);
        client.getCustomer().setCustomerResidentialSettings(crs);


        //calculate the business Unit for the printer queue record
        Product product = null;
        // Only product items supply a product to the print business-unit calculation; other items
        // pass null.
        if (uniqResItem instanceof UniqueResidentialItemProduct) {
            product = ((UniqueResidentialItemProduct)uniqResItem).getProduct();
        }
        final BusinessUnit businessUnitForPrintCalculated = Main.getBean(PWBMgr.class).calculateBusinessUnitForPrintingLabels(client.getCustomer(), product);
        BusinessUnit invoicedBU = null;
        long invoicedBU_ID = -1;
        // The invoiced unit is the one configured for this customer under the session's current
        // unit when the lookup returns an id of 0 or more; -1 falls back to the session's unit.
        invoicedBU_ID = pdCustomerActivities.getInvoicedBUForPrintQueueResidentialLabels(client.getCustomer().getID(), getSession().getCurrentBusinessUnit().getID());
        if (invoicedBU_ID > -1) {
            invoicedBU = new BusinessUnit(invoicedBU_ID);
        } else {
            invoicedBU = getSession().getCurrentBusinessUnit();
        }

        chargeLabel = true;

        decrFreeOfCharge = false;

        existsFreeOfChargeLabels = false;

        // Without the FAKT module nothing is charged or used up: the counter stays as it is and
        // chargeable ends up false.
        final boolean hasModuleFakt = AppServer.getInstance().hasModule("FAKT");
        if (hasModuleFakt) {

            if (client != null && client.getBillingInfo() != null) {
                existsFreeOfChargeLabels = client.getBillingInfo().getLabelsFreeOfCharge() > 0;
            }

            // the CHARGERESIDENTIALLABELS setting decides whether the label is charged or uses up a free label
            switch (chargeRvse) {
                case 0:
                    decrFreeOfCharge = false;
                    chargeLabel = false;
                    break;
                case 1:
                    decrFreeOfCharge = existsFreeOfChargeLabels;
                    chargeLabel = !existsFreeOfChargeLabels;
                    break;

                case 2:
                    decrFreeOfCharge = false;
                    chargeLabel = printReprint;
                    break;

                case 3:
                    decrFreeOfCharge = !printReprint && existsFreeOfChargeLabels;
                    chargeLabel = printReprint || (!existsFreeOfChargeLabels && userSaysInvoiceLabel);
                    break;

                case 4:
                    decrFreeOfCharge = !printReprint && existsFreeOfChargeLabels;
                    chargeLabel = !printReprint && !existsFreeOfChargeLabels;
                    break;

                case 5:
                    decrFreeOfCharge = !printReprint && existsFreeOfChargeLabels;
                    chargeLabel = !printReprint && !existsFreeOfChargeLabels && userSaysInvoiceLabel;
                    break;
            }

            // The decrement is stored at once with pdClient.store, before the queue row exists, so
            // only a rollback of the transaction would restore it if a later step fails.
            if (decrFreeOfCharge) {
                //use up one of the client's free-of-charge labels
                client.getBillingInfo().setLabelsFreeOfCharge(client.getBillingInfo().getLabelsFreeOfCharge()-1);
                pdClient.store(client);
            }
        }
        // Web labels are never charged, but the free-label decrement above has already happened;
        // for example, with setting 1 and free labels left, a web print still uses up one.
        if (fromWeb) {
            chargeLabel = false;
        }
        //initialize printer queue object
        final PrintQueueResidentialItem printQueue = new PrintQueueResidentialItem();
        // load the label printer
        final LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
        pdLabelPrinter.load(labelPrinter);

        printQueue.setLabelPrinter(labelPrinter);
        printQueue.setCreationDate(new Timestamp(System.currentTimeMillis()));

        // load the label layout to print
        final LabelLayout labelLayout = new LabelLayout(labelLayoutID);
        pdLabelLayout.loadInfo(labelLayout);
        printQueue.setLabelLayout(labelLayout);

        printQueue.setProcessed(false);
        printQueue.setUniqueResidentialItem(uniqResItem);
        printQueue.setClient(client);
        printQueue.setStationNumber(stationNumber);
        printQueue.setQuantity(labelQuantity);
        printQueue.setBusinessUnit(businessUnitForPrintCalculated);
        printQueue.setInvoicedBusinessUnit(invoicedBU);
        printQueue.setInvoiceLine(null);
        printQueue.setPrice(null);
        printQueue.setAmount(0.0);
        printQueue.setClientDeliveryNoteID(clientDeliveryNoteID);
        // Chargeable needs both the FAKT module and a charge decision; invoice line and price
        // start empty and the amount at zero.
        printQueue.setChargeable(hasModuleFakt && chargeLabel);
        // Product items are marked preprinted; patching is stored as 1 or 0 from the caller's
        // flag.
        printQueue.setPreprinted(uniqResItem instanceof UniqueResidentialItemProduct);
        printQueue.setPatching(userSaysChargeLabelPatching ? 1 : 0);

        final long printerQueueID = pdPrintQueueResidentialItem.create(printQueue);
        printQueue.setID(printerQueueID);
        // Unlike garment labels, residential labels are rendered for printers with
        // generatePrintFile 1 or 2, and printed on the server, with commit false, for any other
        // value.
        if (labelPrinter.getGeneratePrintFile()==1 ||
                labelPrinter.getGeneratePrintFile()==2) {

            final StringBuffer strBuff = getLineToPrintLabel(printQueue);
            printQueue.setStringBufferToPrint(strBuff);
        } else {
            final LabelPrintersManager labelPrintersManager = Main.getBean(LabelPrintersManager.class);
            //send to the label manager to be processed immediately
            labelPrintersManager.printLabelOnServer(printQueue,labelPrinter,false);
        }

        return printQueue;
    }

    /**
     * Exports every appendix of the invoice through sendReportDLL and returns a two-element list:
     * index 0 holds the total page count as an Integer, index 1 the list of produced file names.
     * Failures, both in loading the appendices and in single exports, are logged and skipped, so
     * the result may be [0, []].
     */
    public ArrayList<?> exportInvoiceAppendixes(Plant plant, SendReportsFromServer sendReportDLL, InvoiceHeader ih,
                           Language language, boolean getAppendix4CustomerLanguage,
                           int copyNumber, String sysSettingWeighingUnit) {
        ArrayList<Object> returnedData = new ArrayList<>(2);
        int totalPages = 0;
        String aFileName;
        ArrayList<String> allPdfFiles = new ArrayList<>();
        ArrayList<InvoiceAppendix> appendixes = null;
        InvoiceAppendix invoiceAppendix = null;
        Iterator<InvoiceAppendix> itIa;

        int aPages = 0;
        try {
            appendixes = retrieveInvoiceAppendixes(ih.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"");
            appendixes = null;
        }
        if (appendixes != null && appendixes.size() > 0) {
            itIa = appendixes.iterator();
            while (itIa.hasNext()) {
                invoiceAppendix = itIa.next();

                // appendices of type 18 are only exported with the original, not with copies
                if (invoiceAppendix.getInvoiceAppendixType() == 18) {
                    if (copyNumber > 0) {
                        continue;
                    }
                }

                try {
                    // Only a non-blank file name counts, and its page count is read from
                    // sendReportDLL right after that export. Example: exports of 2 and 3 pages
                    // plus one blank name give [5, [first, second]].
                    aFileName = sendReportDLL.exportInvoiceAppendix(plant, ih, invoiceAppendix, language, getAppendix4CustomerLanguage, ih.getDebtor().getNumber(), sysSettingWeighingUnit, null);
                    if (aFileName != null && !"".equalsIgnoreCase(aFileName.trim())) {
                        aPages = sendReportDLL.getPageCount();
                        totalPages += aPages;
                        allPdfFiles.add(aFileName);
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e,"");
                }
            }
        }

        returnedData.add(0, (totalPages));
        returnedData.add(1, (allPdfFiles));
        return returnedData;
    }

    private ArrayList<InvoiceAppendix> retrieveInvoiceAppendixes(long invoiceID) throws ServerArchipelException {
        ArrayList<InvoiceAppendix> cachedInvoiceAppendixes = null;

        SelectionCriteria sc;
        sc = new SelectionCriteria();
        // The condition restricts the appendices to reporttype 2; the three booleans are passed to
        // the query unchanged.
        sc.addCondition("reporttype", 2, Integer.valueOf(2), 9);
        cachedInvoiceAppendixes = pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceID, sc, true, false, false);
        return cachedInvoiceAppendixes;
    }

	/**
	 * El servidor ejecuta la generación de las facturas programadas.
	 */
	private void invoiceJob(PlantProcess plantprocess, BusinessUnit firstBU) throws ServerArchipelException {
		// Called for process 75 after runProcessWithinTrans has given the session a unit and
		// locale; the resource bundle below reads that locale.
		if (logger.isInfoEnabled())
			logger.info("Process InvoiceJob ");

		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceJob_Res", getSession().getLocale());
		Date startDate = new Date(System.currentTimeMillis());
		boolean isCreateInvoice = false;

		// The log folder and the test-storage switch are plant settings read once and passed to
		// every generator call.
		String invoiceJobLogDir = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(),
				"INVOICEJOBLOGDIR");
		if (logger.isInfoEnabled())
			logger.info("invoiceJobLogDir = " + invoiceJobLogDir);

		boolean settingStoreTestInvoiceJob = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(),
				"STORETESTINVINVOICEJOB");

		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
		long absLogProcessJobID = -1;

		// A log job id is only passed on when logging is enabled and the destination is not 1, the
		// same rule as in checkCreditCardSettings.
		if ((settingLogDestination > -1) && (settingLogDestination != 1)) {
			AbsLogProcessJob absLogProcessJob = (plantprocess.getAbsLogProcessJob());
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		ScheduledProcessLogFile logProcessInvoiceJob = new ScheduledProcessLogFile(
				plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()),
				null, 3, absLogProcessJobID, settingLogDestination);

		try {

			// Schedules due on today's date. The list is used up as the loop runs: each handled
			// entry moves to invoicejobSchedules_copy.
			ArrayList<InvoiceJobSchedule> invoicejobSchedules = pdInvoiceJob.getInvoiceJobScheduleForProcess(startDate);
			ArrayList<InvoiceJobSchedule> invoicejobSchedules_copy = new ArrayList<InvoiceJobSchedule>();

			Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU = new Hashtable<String, ArrayList<ScheduledProcessLogFile>>();
			String folder = "";

			Iterator iterInvoiceJobSched;
			boolean existSQProcess = false;
			boolean useOldSQ = false;
			int i = 0;
			logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgInvJob_processing"));
			logProcessInvoiceJob.addMessageLinePlusNewLine(
					res.getString("msgStartDateTime") + " " + DateFormat.getDateTimeInstance().format(startTimestamp));
			// The loop ends only when the list is empty. Index i points at the schedule to try,
			// and it goes back to 0 after each handled schedule, so the scan restarts from the
			// front.
			while (true) {
				if (invoicejobSchedules.size() <= 0) {
					break;
				}
				InvoiceJobSchedule invoiceJobSchedule = invoicejobSchedules.get(i);

				// The schedule and its job are loaded fresh on every attempt, so a retried
				// schedule sees changes made since its last try.
				InvoiceJob ij = new InvoiceJob(invoiceJobSchedule.getInvoiceJob().getID());
				pdInvoiceJobSchedule.load(invoiceJobSchedule);
				pdInvoiceJob.loadInfo(ij);
				// useOldSQ holds for invoice type 3 with run type 0; then a pending status-quo
				// process does not block generation but is passed to the generator as true.
				useOldSQ = ((ij.getInvoiceType() == 3 && invoiceJobSchedule.getTypeRun() == 0));

				existSQProcess = pdPlantProcess.checkExistSQProcessForInvoiceJob(invoiceJobSchedule.getInvoiceJob(),
						useOldSQ);

				// A schedule blocked by a pending status-quo process gets status 6 and is passed
				// over for now. Once every remaining schedule has been passed over in a row, the
				// thread sleeps 300000 ms and starts again. There is no retry limit, so the method
				// returns only after each schedule has been handled.
				if (existSQProcess && !useOldSQ) {
					updateStatusInvoiceJobSchedule(6L, invoiceJobSchedule.getID());
					i++;

					// todas las programaciones esperan: se reintenta tras 5 minutos
					if (invoicejobSchedules.size() == i) {
						Thread.sleep(300000);
						i = 0;
					}
				} else {

					// Status 2 is committed in its own transaction before generation starts.
					updateStatusInvoiceJobSchedule(2L, invoiceJobSchedule.getID());

					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("invoiceJob", 1,
							Long.valueOf(invoiceJobSchedule.getInvoiceJob().getID()), 9);
					ArrayList<InvoiceJobBusinessUnit> invoiceJobBusinessUnits = pdInvoiceJobBusinessUnit
							.getCollection(sc);

					if (invoiceJobBusinessUnits != null && invoiceJobBusinessUnits.size() > 0) {

						pdInvoiceJob.loadDetails(ij);

						logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " "
								+ ij.getCode() + " "
								+ ((invoiceJobSchedule.getTypeRun() != 0)
										? res.getString("msgStep1")
										: res.getString("msgGenerate"))
								+ " " + res.getString("msgStartAt") + " "
								+ DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));

						invoiceJobSchedule.setInvoiceJob(ij);

						Iterator<InvoiceJobBusinessUnit> it = invoiceJobBusinessUnits.iterator();
						while (it.hasNext()) {
							InvoiceJobBusinessUnit ijbu = it.next();

							// A unit is processed when its invoice frequency id is not -999, or,
							// failing that, when the job has a cluster whose frequency is not 0.
							boolean processForBU = pdInvoiceJob
									.getInvoiceFrequencyID(ijbu.getBusinessUnit().getID()) != -999;
							if (!processForBU && (invoiceJobSchedule.getInvoiceJob().getCluster() != null)) {
								processForBU = pdInvoiceJob.getInvoiceFrequencyFromCluster(
										invoiceJobSchedule.getInvoiceJob().getCluster().getID()) != 0;
							}
							if (processForBU) {

								// Each unit is generated in a nested dummy session for that unit's
								// plant, which the finally block ends.
								Session ds = AppServer.getInstance()
										.createDummySession(ijbu.getBusinessUnit().getPlant());
								try {
									AppServer.startNestedSession(ds);

									ds.setBusinessUnit(ijbu.getBusinessUnit());

									InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
									invoiceJobGenerator.setStartTimestamp(startTimestamp);
									// isCreateInvoice holds the result of the most recent
									// generateInvoice call and decides whether status 3 is set
									// after the loop over units.
									isCreateInvoice = invoiceJobGenerator.generateInvoice(invoiceJobSchedule, ijbu,
											invoiceJobLogDir, absLogProcessJobID,
											(existSQProcess && useOldSQ ? true : false), settingStoreTestInvoiceJob);
									Hashtable<String, ArrayList<ScheduledProcessLogFile>> fbu = invoiceJobGenerator
											.getFilesPerBU();
									ArrayList<ScheduledProcessLogFile> files = null;

									// Log files are gathered per key made of the unit's e-mail
									// address, "||" and its id, merged with what earlier schedules
									// collected under the same key.
									if (filesPerBU
											.containsKey(ijbu.getEmailAddress() + "||" + ijbu.getID())) {
										files = filesPerBU.get(ijbu.getEmailAddress() + "||" + ijbu.getID());
									} else {
										files = new ArrayList<ScheduledProcessLogFile>();
									}
									if (fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()) != null) {
										files.addAll(fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()));
										filesPerBU.put(ijbu.getEmailAddress() + "||" + ijbu.getID(), files);
									}
									// Only the folder from the last generator call is kept and
									// handed to closeInvoiceJob.
									folder = invoiceJobGenerator.getFolder();
								} finally {
									AppServer.endNestedSession();
								}
							}
						}
					}

					if (isCreateInvoice) {
						updateStatusInvoiceJobSchedule(3L, invoiceJobSchedule.getID());
					}

					// The schedule moves to the handled list, and i resets to 0.
					invoicejobSchedules_copy.add(invoiceJobSchedule);
					invoicejobSchedules.remove(invoiceJobSchedule);
					i = 0;
				}

				// Work for run types other than 0 is committed after each schedule; run type 0
				// work is not committed inside this loop.
				if (invoiceJobSchedule.getTypeRun() != 0) {
					Transaction.commit();
				}
			}
			// Groups the handled schedules by invoice job for the summary. The scan over the keys
			// looks for a job with the same id, and the list is then fetched with the schedule's
			// own job object as the key.
			Hashtable<InvoiceJob, List<InvoiceJobSchedule>> allInvoiceJobSchedForInvJob = new Hashtable<InvoiceJob, List<InvoiceJobSchedule>>();
			iterInvoiceJobSched = invoicejobSchedules_copy.iterator();
			while (iterInvoiceJobSched.hasNext()) {
				InvoiceJobSchedule invoiceJobSched = (InvoiceJobSchedule) iterInvoiceJobSched.next();

				// Run types 0 and 2 keep their status; all others get status 4.
				if (invoiceJobSched.getTypeRun() != 0
						&& invoiceJobSched.getTypeRun() != 2) {
					updateStatusInvoiceJobSchedule(4L, invoiceJobSched.getID());
				}

				List<InvoiceJobSchedule> invJobSchedForInvJob = new ArrayList<InvoiceJobSchedule>();
				logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " "
						+ invoiceJobSched.getInvoiceJob().getCode() + " " + res.getString("msgStep3") + " "
						+ res.getString("msgStartAt") + " "
						+ DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));

				long invjobID = invoiceJobSched.getInvoiceJob().getID();
				Enumeration<InvoiceJob> allInvJob = allInvoiceJobSchedForInvJob.keys();
				while (allInvJob.hasMoreElements()) {
					InvoiceJob invoiceJob = allInvJob.nextElement();
					if (invjobID == invoiceJob.getID()) {
						invJobSchedForInvJob = allInvoiceJobSchedForInvJob.get(invoiceJobSched.getInvoiceJob());
					}
				}
				invJobSchedForInvJob.add(invoiceJobSched);
				allInvoiceJobSchedForInvJob.put(invoiceJobSched.getInvoiceJob(), invJobSchedForInvJob);
				pdInvoiceJobSchedule.updateAfterGeneratingProcess(invoiceJobSched);

			}

			// Escribe en el log el sumario de las facturas procesadas
			Session ds = AppServer.getInstance().createDummySession(plantprocess.getPlant());
			try {
				AppServer.startNestedSession(ds);
				ds.setBusinessUnit(firstBU);
				InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);

				invoiceJobGenerator.writeSummary(startTimestamp, allInvoiceJobSchedForInvJob, invoiceJobLogDir,
						absLogProcessJobID);
				if (filesPerBU != null) {
					invoiceJobGenerator.setFilesPerBU(filesPerBU);
				}
				invoiceJobGenerator.setFolder(folder);

				// Cierra las invoicejob procesadas
				invoiceJobGenerator.closeInvoiceJob(invoicejobSchedules_copy, plantprocess, logProcessInvoiceJob,
						settingStoreTestInvoiceJob);
			} finally {
				AppServer.endNestedSession();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (logProcessInvoiceJob != null)
					logProcessInvoiceJob.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	/**
	 * Actualiza el estado de la programación en su propia transacción.
	 * 
	 * @param status
	 * @param invoiceJobScheduleID
	 */
	private void updateStatusInvoiceJobSchedule(long status, long invoiceJobScheduleID) throws ServerArchipelException {
		// Each status change is committed on its own; on failure the transaction is rolled back
		// before the error goes to the handler.
		try {
			pdInvoiceJobSchedule.updateStatus(status, invoiceJobScheduleID);
			Transaction.commit();
		} catch (Exception e) {
			Transaction.rollback();
			ExceptionHandlerServer.handle(e);
		}
	}

	private void processImportContractPurchaseOrder() throws SQLException {
		pdPurchaseOrderHeader.processImportContractPurchaseOrder();
	}

	/**
	 * @throws ServerArchipelException
	 */
	private void processCloseRemitBatchPortal() throws RemoteException, ServerArchipelException {
		pdRemitBatch.closeAllRemitBatchPortal();
	}

	/**
	 * The private process wrappers from here on each forward to one data-access call with the
	 * plant, process or user ids that runProcessWithinTrans passes; they add no checks of their
	 * own.
	 */
	private void processDeliveredQuantitiesPlannedData(long plantId, long plantProcessId, long systemUserId)
			throws SQLException {
		pdDeliveryHistory.processDeliveredQuantitiesPlannedData(plantId, plantProcessId, systemUserId);
	}

	/**
	 * @param plantprocess
	 * @throws ServerArchipelException
	 */
	private void processRecalculateNormStockLevels(PlantProcess plantprocess)
			throws SQLException, ServerArchipelException {
		pdDeliveryHistory.processRecalculateNormStockLevels(plantprocess);
	}

	/**
	 * @param plantprocess
	 * @throws ServerArchipelException
	 */
	private void processRecalculateStandardDeliveries(PlantProcess plantprocess)
			throws SQLException, ServerArchipelException {
		pdDeliveryHistory.processRecalculateStandardDeliveries(plantprocess);
	}

	/**
	 * @param plantId
	 * @param plantProcessId
	 * @throws SQLException
	 */
	private void processFillSizeRatio(long plantId, long plantProcessId) throws SQLException {
		pdPlantProcess.processFillSizeRatio(plantId, plantProcessId);
	}

	/**
	 * Fill in delivery dates for delivery variation screen
	 * 
	 * @param plantProcessId
	 */
	private void processUpdateDeliveryVariationsLLG(long plantProcessId) throws SQLException {
		pdPlantProcess.processUpdateDeliveryDate(plantProcessId);
	}

	/**
	 * @param plantId
	 * @param plantProcessId
	 * @throws SQLException
	 */
	private void processScrutiny(long plantId, long plantProcessId) throws SQLException {
		pdPlantProcess.processScrutiny(plantId, plantProcessId);
	}

	/*
	 * Add ORDV in existing PN's
	 */
	private void processAddORDVToExistingPN(long plantId) throws SQLException {
		pdPlantProcess.processAddORDVToExistingPN(plantId);
	}

	/**
	 * @throws ServerArchipelException
	 */
	private void processAutoCompleteCleanroomCharges(PlantProcess plantProcess) throws SQLException, ServerArchipelException {
		pdPlantProcess.processAutoCompleteCleanroomCharges(plantProcess);
	}
	
	/**
	 * Create a PrintQueueResidentialItem record associated with the given object
	 * 
	 * @param quantity
	 * @throws ServerArchipelException
	 */
	public PrintQueueResidentialItem createResidentialPrinterQueueRecordFromWeb(PersistentObject po,
			long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, String stationNumber)
			throws ServerArchipelException {

		// These flags make reprint, invoice and patching false and fromWeb true. The charging
		// switch then reduces to this: settings 1, 3, 4 and 5 use up a free label when one is
		// left, and nothing is ever charged.
		return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity,
				false, false, false, stationNumber, true);
	}

	private void processDetermineSlowFastMovers(long plantProcessId) throws SQLException {
		pdPlantProcess.processDetermineSlowFastMovers(plantProcessId);

	}

	// Completa todos los weighing tickets pendientes
	public void processCompleteWeighingTickets(Plant plant) throws ServerArchipelException {
		// Plant departments are loaded once when the plant has none. Each ticket returned by the
		// clean-up query for today's date is then processed in turn, and the first error ends the
		// loop and goes to the handler.
		try {
			if (ABSUtil.isEmpty(plant.getAllPlantDepartments())) {
				plant.setAllPlantDepartments(this.genericLoadAll(plant.getID(), PlantDepartment.class));
			}

			ArrayList<WeighingTicket> weighingTicketsNotProcessed = pdWeighingTicket.getCollectionForCleanUp(false,
					false, false, true, false, new Date(System.currentTimeMillis()));

			if (weighingTicketsNotProcessed != null && weighingTicketsNotProcessed.size() > 0) {
				Iterator<WeighingTicket> it = weighingTicketsNotProcessed.iterator();
				while (it.hasNext()) {
					WeighingTicket wt = it.next();
					deliveryService.processWeighingTicketWithinTrans(wt);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

	}

	/**
	 * Save web users grid settings.
	 * 
	 * @param webUserID
	 * @param page
	 * @param value
	 * @throws ServerArchipelException
	 */
	public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException {
		// Upsert keyed by web user and page: an existing row gets the new value, otherwise a row
		// is created.
		try {
			WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
			if (wugs != null) {
				wugs.setValue(value);
				pdWebUserGridSettings.store(wugs);
			} else {
				wugs = new WebUserGridSettings();
				wugs.setWebUser(new WEBUser(webUserID));
				wugs.setPage(page);
				wugs.setValue(value);
				pdWebUserGridSettings.create(wugs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Save web users search settings.
	 * 
	 * @param webUserID
	 * @param page
	 * @param property
	 * @param value
	 * @throws ServerArchipelException
	 */
	public void saveWebUserSearchSettings(long webUserID, String page, String property, String value)
			throws ServerArchipelException {
		// Same upsert, keyed by web user, page and property.
		try {
			WebUserSearchSettings wugs = pdWebUserSearchSettings.getByWebUserIDPageAndProperty(webUserID, page,
					property);
			if (wugs != null) {
				wugs.setValue(value);
				pdWebUserSearchSettings.store(wugs);
			} else {
				wugs = new WebUserSearchSettings();
				wugs.setWebUser(new WEBUser(webUserID));
				wugs.setPage(page);
				wugs.setProperty(property);
				wugs.setValue(value);
				pdWebUserSearchSettings.create(wugs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * @param plantId
	 * @param systemUserID
	 * @param plantProcessId
	 * @throws SQLException
	 */
	private void processFillWeightBasedDeliveryHistory(long plantId, long systemUserID, long plantProcessId)
			throws SQLException {
		pdPlantProcess.processFillWeightBasedDeliveryHistory(plantId, systemUserID, plantProcessId);
	}

	/**
	 * Renders one queue entry's print text. Garment entries reload their printer first. Label
	 * types 6, 7, 9 and 10 then go straight to the pack-label renderer, while other types reload
	 * the queue row by id, so the row must already be stored. Any other IPrintQueue is cast to
	 * PrintQueueResidentialItem and gets its extra print information loaded before rendering.
	 */
	protected StringBuffer getLineToPrintLabel(IPrintQueue printQueue) throws ServerArchipelException {

		// según la clase de la IPrintQueue se ejecuta el método
		// getLineToPrintLabelX correspondiente
		if (printQueue instanceof PrintQueue) {

			pdLabelPrinter.loadInfo(printQueue.getLabelPrinter());

			if (((PrintQueue) printQueue).getLabelType() == 6
					|| ((PrintQueue) printQueue).getLabelType() == 7
					|| ((PrintQueue) printQueue).getLabelType() == 10
					|| ((PrintQueue) printQueue).getLabelType() == 9) {
				return Main.getBean(LabelPrintersManager.class).getLineToPrintLabelORS((PrintQueue) printQueue,
						printQueue.getLabelPrinter());
			} else {
				pdPrintQueue.load((PrintQueue) printQueue);
				return Main.getBean(LabelPrintersManager.class).getLineToPrintLabel((PrintQueue) printQueue,
						printQueue.getLabelPrinter());
			}

		} else {

			pdPrintQueueResidentialItem.loadAdditionalPrintInformation((PrintQueueResidentialItem) printQueue);
			pdLabelPrinter.loadInfo(printQueue.getLabelPrinter());
			return Main.getBean(LabelPrintersManager.class).getLineToPrintLabel((PrintQueueResidentialItem) printQueue,
					printQueue.getLabelPrinter());
		}

	}

	/**
	 * Writes the reference and comment as lines of one new part of the log job. absLogProcessJob
	 * must not be null, since its id is read before the check, and an id of 0 or less or a null
	 * reference writes nothing. The comment is split on "\n": "a\nb\n" writes "a", "b" and an
	 * empty line, while a null comment writes only the reference.
	 */
	public void writeReferenceAndCommentToDB(AbsLogProcessJob absLogProcessJob, String reference, String comment)
			throws ServerArchipelException {

		LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
		long absLogProcessJobId = absLogProcessJob.getID();
		if (absLogProcessJobId <= 0 || reference == null) {
			return;
		}

		try {
			AbsLogProcessJobPart p = new AbsLogProcessJobPart();
			p.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobId));
			p = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(p);
			logProcessJob.writeAbsProcessLogLineToDB(p.getID(), reference, 1);
			String msg = comment;
			if (msg != null && !msg.contains("\n")) {
				logProcessJob.writeAbsProcessLogLineToDB(p.getID(), comment, 1);
			} else {
				// el comentario se escribe línea a línea
				while (msg != null && msg.contains("\n")) {
					int pos = msg.indexOf("\n");
					logProcessJob.writeAbsProcessLogLineToDB(p.getID(), msg.substring(0, pos), 1);
					msg = msg.substring(pos + 1);
				}
				if (msg != null) {
					logProcessJob.writeAbsProcessLogLineToDB(p.getID(), msg, 1);
				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

    /**
     * Name of the command script that updateSystemSettingsForNewPlants writes into the
     * create-database folder.
     */
    private static final String COMMAND_FILE = "command.file";


    /**
     * Sets the end timestamp only for a positive job id; runProcessWithinTrans returns such an id
     * only for process 87.
     */
    public void onProcessExecFinally( long absLogProcessJob_id ) throws ServerArchipelException
    {
        // set end timestamp if job is logged for this PlantProcess
        if( absLogProcessJob_id > 0 )
        {
            Main.getBean( LogProcessJob.class ).updateAbsLogProcessJobForEndTimestamp( absLogProcessJob_id );
        }
    }

    private void processSendContainerUsageReportByEmail( PlantProcess plantprocess ) throws Exception
    {
        SendReportsByEmail sendReportsByEmail = (SendReportsByEmail)Main.getBean( SendContainerUsageReportsByEmail.class );
        sendReportsByEmail.sendReportsByEmail( plantprocess, plantprocess.getAbsLogProcessJob() );
    }

    private void processImportPERLStockCounts( long plantId ) throws Exception
    {
        pdPlantProcess.processImportPERLStockCounts( plantId );
    }

    private void processDeliveryEfficiencyCheck( long plantId ) throws Exception
    {
        pdPlantProcess.processDeliveryEfficiencyCheck( plantId );
    }

    private void processChargeToProductWeekly( PlantProcess plantprocess ) throws Exception
    {
        pdPlantProcess.processChargeToProductWeekly( plantprocess );
    }

    private void processChargeToProductDaily( PlantProcess plantprocess ) throws Exception
    {
        pdPlantProcess.processChargeToProductDaily( plantprocess );
    }

    /**
     * Returns true when the plant's licensed dialogs include dialogCode, and only the first entry
     * with that code counts. A demo entry stays licensed for one day past its end moment: with end
     * moment E, the check passes while E plus one day is not before now. A null or empty code is
     * never licensed.
     */
    public boolean isWorkflowDialogLicensedForPlant( String dialogCode, long plantID )
    {
        boolean licensed = false;
        if( dialogCode == null || dialogCode.isEmpty() )
            return licensed;
        List<Dialogs> licensedDialogs = ServerMgr.getInstance().getDialogsPerPlant( plantID );
        for( Dialogs licensedDialog : licensedDialogs )
        {
            if( licensedDialog.getCode().equals( dialogCode ) )
            {
                if( licensedDialog.isDemo() )
                {
                    java.util.Date demoEndDate = licensedDialog.getDemoEndDate();
                    Calendar cal = Calendar.getInstance();
                    cal.clear();
                    cal.setTime( demoEndDate );
                    cal.add( Calendar.DAY_OF_YEAR, 1 );
                    Calendar currentDate = Calendar.getInstance();
                    if( cal.before( currentDate ) )
                        break;
                }
                licensed = true;
                break;
            }
        }
        return licensed;
    }

    /**
     * Each plant that fails the check is reported as a code-and-name DTO; a null or empty id list
     * gives an empty list.
     */
    private List<DTOCode> getPlantsNotLicensedForWorkflowDialog( String dialogCode, List<Long> plantIDs ) throws ServerArchipelException
    {
        List<DTOCode> plantsNotLicensed = new ArrayList<DTOCode>();
        if( plantIDs != null && !plantIDs.isEmpty() )
            for( Long plantID : plantIDs )
            {
                if( !isWorkflowDialogLicensedForPlant( dialogCode, plantID ) )
                {
                    plantsNotLicensed.add( pdPlant.getPlantCodeAndNameByID( plantID ) );
                }
            }
        return plantsNotLicensed;
    }

    /**
     * Only dialog codes with at least one unlicensed plant appear in the map; any null or empty
     * input returns an empty map.
     */
    public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs( List<String> dialogCodes, List<Long> plantIDs ) throws ServerArchipelException
    {
        Map<String, List<DTOCode>> notLicensedDialogs = new HashMap<String, List<DTOCode>>();
        if( dialogCodes == null || dialogCodes.isEmpty() || plantIDs == null || plantIDs.isEmpty() )
            return notLicensedDialogs;
        for( String dialogCode : dialogCodes )
        {
            List<DTOCode> notLicensedPlantIDs = getPlantsNotLicensedForWorkflowDialog( dialogCode, plantIDs );
            if( notLicensedPlantIDs != null && !notLicensedPlantIDs.isEmpty() )
            {
                notLicensedDialogs.put( dialogCode, notLicensedPlantIDs );
            }
        }
        return notLicensedDialogs;
    }

    /**
     * Writes the plant's settings to fileName in ISO-8859-1, replacing any existing file; only
     * IOException is caught and handed to the handler.
     */
    public void exportSystemSettingsPerPlant( Plant plant, String fileName ) throws ServerArchipelException
    {
        AppServer appServer = AppServer.getInstance();
        Path path = Paths.get( fileName );
        try
        {
            BufferedWriter fileOutput = Files.newBufferedWriter( path, Charset.forName( "ISO-8859-1" ) );
            Hashtable<String, SystemSettingMin> systemSettingPerPlant = appServer.getSystemSettingsList( plant );
            SystemSettingDebugProcessing systemSettingDebugProcessing = Main.getBean( SystemSettingDebugProcessing.class );
            systemSettingDebugProcessing.exportSystemSettingsPerPlant( fileOutput, systemSettingPerPlant );
        }
        catch( IOException e )
        {
            ExceptionHandlerServer.handle( e );
        }
    }

    /**
     * return list of bundle products & ProductSize
     *
     * @throws ServerArchipelException
     */
    public ArrayList dynamicGetAllBundleProducts( SelectionCriteria sc, long customerID, long productID, boolean distinct, String shortDesc ) throws ServerArchipelException
    {
        // Without a customer (id below 1) the generic product query is used, and when sc's begin
        // row is 0 its rows are returned as they are. Otherwise each row is expanded into one
        // BundleProduct per finishing method of that product, so a product with three methods
        // yields three entries. With a customer, the customer query's result is returned
        // unchanged.
        ArrayList bundleProductsList = new ArrayList();
        if( customerID < 1 )
        {
            List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<ProductFinishingMethod>();
            ArrayList productsAndSizeList = pdProduct.dynamicGetBundleProductsCollection( sc, productID, shortDesc, distinct );
            if( sc.getBeginRow() == 0 )
            {
                return productsAndSizeList;
            }
            long previousProductID = -1;
            for( Iterator<BundleProduct> it = productsAndSizeList.iterator(); it.hasNext(); )
            {
                BundleProduct product = it.next();
                // Finishing methods are reloaded only when the product id changes, which relies on
                // the rows for one product arriving next to each other.
                if( previousProductID != product.getID() )
                {
                    productFinishingMethodList = pdProductFinishingMethod.getAllProductFinishingMethods( product.getID() );
                }
                previousProductID = product.getID();
                for( ProductFinishingMethod productFinishingMethod : productFinishingMethodList )
                {
                    BundleProduct bundleProduct = createNewBundleProduct( product, productFinishingMethod );
                    bundleProductsList.add( bundleProduct );
                }
            }
            return bundleProductsList;
        }
        else
        {
            bundleProductsList = pdProduct.dynamicGetBundleProductsCollectionForCustomer( sc, customerID, shortDesc, distinct );
        }
        return bundleProductsList;
    }

    /**
     * Same as dynamicGetAllBundleProducts without paging: with no customer, every row is expanded
     * per finishing method.
     */
    public List<BundleProduct> getAllBundleProducts( long customerID, long productID, boolean distinct, String shortDesc ) throws ServerArchipelException
    {
        List<BundleProduct> bundleProductsList = new ArrayList<BundleProduct>();
        if( customerID < 1 )
        {
            List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<ProductFinishingMethod>();
            List<BundleProduct> productsAndSizeList = pdProduct.getBundleProductsCollection( productID, shortDesc, distinct );
            long previousProductID = -1;
            for( Iterator<BundleProduct> it = productsAndSizeList.iterator(); it.hasNext(); )
            {
                BundleProduct product = it.next();
                if( previousProductID != product.getID() )
                {
                    productFinishingMethodList = pdProductFinishingMethod.getAllProductFinishingMethods( product.getID() );
                }
                previousProductID = product.getID();
                for( ProductFinishingMethod productFinishingMethod : productFinishingMethodList )
                {
                    BundleProduct bundleProduct = createNewBundleProduct( product, productFinishingMethod );
                    bundleProductsList.add( bundleProduct );
                }
            }
            return bundleProductsList;
        }
        else
        {
            bundleProductsList = pdProduct.getBundleProductsCollectionForCustomer( customerID, shortDesc, distinct );
        }
        return bundleProductsList;
    }

    /**
     * Copies the product's id, pack flag, code, short description and its description in the
     * session language, but only its first size, then adds the one finishing method; a product
     * with no sizes fails on get(0).
     */
    private BundleProduct createNewBundleProduct( BundleProduct product, ProductFinishingMethod productFinishingMethod )
    {
        BundleProduct bundleProduct = new BundleProduct( product.getID() );
        bundleProduct.setPack( product.isPack() );
        bundleProduct.setCode( product.getCode() );
        bundleProduct.addDescription( product.getDescription( getSession().getCurrentLanguage() ) );
        bundleProduct.setShortDescription( product.getShortDescription() );
        bundleProduct.addProductSize( (ProductSize)( product.getAllProductSizes().get( 0 ) ) );
        bundleProduct.addProductFinishingMethod( productFinishingMethod );
        return bundleProduct;
    }

    private void processCreateResidentialInscan( PlantProcess plantprocess ) throws SQLException, ServerArchipelException
    {
        pdResidentialItemScan.processCreateResidentialInscan( plantprocess );
    }

    private void processFillDeliveryAverage( PlantProcess plantprocess ) throws SQLException, ServerArchipelException
    {
        pdDeliveryAverage.processFillDeliveryAverage( plantprocess );
    }

    /**
     * fixedInfo is read in groups of five: dialog code, report file name and three descriptions. A
     * trailing group shorter than five is ignored, so 12 entries give 2 reports. A group whose
     * dialog code is not found is logged and skipped. Otherwise the report is updated when exactly
     * one row matches dialog and file name, and created when none or several match; the one reused
     * PredefinedReport gets its id reset to -1 for each group.
     */
    public void storeFixedInfo( String[] fixedInfo, long systemUserID, Timestamp currentTime ) throws ServerArchipelException
    {
        long dialogID = -1;
        long predefinedReportID = -1;
        ArrayList<PredefinedReport> list = null;
        PredefinedReport predefs = new PredefinedReport();
        predefs.setDialogs( new Dialogs( -1 ) );
        predefs.setSystemUserID( systemUserID );
        predefs.setTimestamp( currentTime );
        SelectionCriteria sc = new SelectionCriteria();
        for( int i = 0; i < fixedInfo.length / 5; i++ )
        {
            predefs.setRptFileName( fixedInfo[ ( i * 5 ) + 1 ] );
            predefs.setNlDescription( fixedInfo[ ( i * 5 ) + 2 ] );
            predefs.setEnDescription( fixedInfo[ ( i * 5 ) + 3 ] );
            predefs.setGeDescription( fixedInfo[ ( i * 5 ) + 4 ] );
            try
            {
                dialogID = HelperService.getIDByCode( "DIALOGS", "CODE", "DIALOG_ID", fixedInfo[ ( i * 5 ) + 0 ] );
            }
            catch( Exception ex )
            {
                String msg = "Predefined report " + fixedInfo[ ( i * 5 ) + 1 ] + " " + "not inserted because dialog" + " " + fixedInfo[ ( i * 5 ) + 0 ] + " " + "not found" + ".";
                ExceptionHandlerServer.addToLogOnly( msg, 2 );
                continue;
            }
            predefs.getDialogs().setID( dialogID );
            predefs.setID( -1 );
            try
            {
                sc.resetConditions();
                sc.addCondition( "dialogs", 1, dialogID, 9 );
                sc.addCondition( "rptFileName", 1, fixedInfo[ ( i * 5 ) + 1 ], 9 );
                list = pdPredefinedReport.getCollection( sc );
                if( list.size() == 1 )
                {
                    predefinedReportID = list.get( 0 ).getID();
                    predefs.setID( predefinedReportID );
                }
            }
            catch( NoDataFoundException exNoData )
            {
            }
            if( predefs.getID() > 0 )
            {
                pdPredefinedReport.storeInfo( predefs );
            }
            else
            {
                pdPredefinedReport.createInfo( predefs );
            }
        }
    }

    /**
     * Collects the dialogs of every module of every licensed plant and builds a quoted,
     * comma-separated list of distinct codes; for example, codes A, B, A give 'A','B'.
     * isDeliveryNote records whether "DeliveryNote" is among them. The list and the flag go to the
     * data layer, then the flag options are deleted. With no dialogs at all, nothing in the
     * database changes.
     */
    public void setInactiveDialogs( LicInfo licInfo ) throws Exception
    {
        ArrayList<Dialogs> dlgs = new ArrayList<Dialogs>();

        for( int i = 0; i < licInfo.getPlants().size(); i++ )
        {
            PlantInfo plantInfo = (PlantInfo)licInfo.getPlants().get( i );
            for( int j = 0; j < plantInfo.getModuleList().size(); j++ )
            {
                Module module = (Module)plantInfo.getModule( j );
                dlgs.addAll( module.getDialogList() );
            }
        }

        if( dlgs.size() <= 0 )
            return;

        // The flag starts from the first dialog, which the de-duplicating loop below never looks
        // at again.
        boolean isDeliveryNote = ( (Dialogs)dlgs.get( 0 ) ).getCode().equals( "DeliveryNote" );
        StringBuilder strCodes = new StringBuilder();
        ABSUtil.concatenateStringsToStringBuilder( strCodes, "'" + ( (Dialogs)dlgs.get( 0 ) ).getCode() + "'" );
        for( int i = 1; i < dlgs.size(); i++ )
        {
            String dlgCode = ( (Dialogs)dlgs.get( i ) ).getCode();
            boolean found = false;
            for( int j = 0; j < i; j++ )
            {
                if( dlgCode.equals( ( (Dialogs)dlgs.get( j ) ).getCode() ) )
                {
                    found = true;
                    break;
                }
            }

            if( found == false )
            {
                ABSUtil.concatenateStringsToStringBuilder( strCodes, ",'" + dlgCode + "'" );
                if( isDeliveryNote == false )
                    isDeliveryNote = dlgCode.equals( "DeliveryNote" );
            }
        }

        // 1. Now LicInfo has only the active dialogs configured for this server,
        // 2. Deactivate all Dialogs, which are not active for at least one plant
        pdApplicationServer.updateWithInactiveDialogsThatDoNotHaveLicense( isDeliveryNote, strCodes );

        // 3. Delete from FlagOptions
        pdApplicationServer.deleteFromFlagOptions();
    }

    /**
     * Get the workstation object based on the station number
     */
    public Workstation getWorkstationForLoginWebMobileUser( String stationNo )
    {
        Workstation ws = null;
        try
        {
            ws = (Workstation)pdWorkstation.getWorkstation( stationNo, false, true );
            pdPlant.loadInfo( ws.getBusinessUnit().getPlant() );
        }
        catch( Exception e )
        {
            ExceptionHandlerServer.addToLog( "Unable to retrieve workstation code: " + stationNo );

            throw new InvalidWebServiceWorkstationException();
        }

        return ws;
    }

    /**
     * Returns null after logging when the data layer fails.
     */
    public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck()
    {
        try
        {
            return pdApplicationServer.getDBConsistencyCheck();
        }
        catch( ServerArchipelException e )
        {
            ExceptionHandlerServer.handleWithLogOnly( e, "" );
        }
        return null;
    }

    /**
     * Get all plant-processes attached to this server
     *
     * @throws ServerArchipelException
     */
    public ArrayList<PlantProcess> getAllServerProcesses( boolean newSchedMechanism, long appServerClusterId, String hostName, int portNumber ) throws ServerArchipelException
    {
        ArrayList<PlantProcess> al = null;
        try
        {
            SelectionCriteria sc = new SelectionCriteria();
            if( newSchedMechanism )
            {
                sc.addCondition( "APPSERVERCLUSTER_ID", 1, appServerClusterId, 9 );
            }
            else
            {
                sc.addCondition( "appServerName", 1, hostName, 9 );
                sc.addCondition( "appServerPort", 1, portNumber, 9 );
            }
            sc.addCondition( "active", 1, true, 9 );
            al = pdPlantProcess.getCollection( sc );

            // if there is no Fax license don't show that plantprocess
            for( Iterator<PlantProcess> it = al.iterator(); it.hasNext(); )
            {
                PlantProcess pp = it.next();
                // Processes without a plant are kept even for these ids, and a failed module check
                // counts as no fax license.
                if( pp.getPlant() != null && ( pp.getProcess().getID() == 28L || pp.getProcess().getID() == 26L || pp.getProcess().getID() == 27L ) )
                {
                    boolean hasFaxLicense = false;
                    try
                    {
                        hasFaxLicense = AppServer.getInstance().hasModule( pp.getPlant().getCode(), "FAXMODULE" );
                    }
                    catch( Exception ex )
                    {
                        hasFaxLicense = false;
                    }
                    if( hasFaxLicense == false )
                    {
                        it.remove();
                    }
                }
            }
        }
        catch( Exception ex )
        {
            ExceptionHandlerServer.handle( ex, ABSResourceBundle.getBundle( "ServerMessages_Res" ).getString( "msgFail_to_load" ) );
        }
        return al;
    }

    /**
     * Values are set on the returned object only; nothing is stored. The host name is upper-cased
     * for both the lookup and the stored name, and a data-layer error is logged and leaves the
     * result null.
     */
    public ApplicationServer refreshAppicationServerInfo( String hostName, int serverPort, String serverKey )
    {
        ApplicationServer myAppServer = null;
        try
        {
            myAppServer = pdApplicationServer.getRegisteredServer( hostName.toUpperCase().toUpperCase(), serverPort );
            myAppServer.setServerName( hostName.toUpperCase() );
            myAppServer.setServerPort( serverPort );
            myAppServer.setServerKey( serverKey );
        }
        catch( ServerArchipelException ex )
        {
            ExceptionHandlerServer.handleWithLogOnly( ex, "" );
        }
        return myAppServer;
    }

    /**
     * Linear search: the first dialog whose code equals code wins, and null is returned when none
     * does.
     */
    public Dialogs findDialogByCode( ArrayList<Dialogs> allDlgs, String code )
    {
        for( int i = 0; i < allDlgs.size(); i++ )
        {
            Dialogs dlg = allDlgs.get( i );
            if( dlg.getCode().equals( code ) )
                return dlg;
        }
        return null;
    }

    /**
     * Picks the SQL scripts folder, or the create-database scripts folder when forCreateDatabase
     * is true. A path that is not a directory raises an error that goes to the handler, and if the
     * handler returns, that non-directory File is returned. File("") is returned only when reading
     * the folder setting fails.
     */
    public File getDirectoryName( boolean forCreateDatabase ) throws ServerArchipelException
    {
        File dir = new File( "" );
        try
        {
            String dirName;
            dirName = ABSFolders.getInstance().getSQLScriptsFolder();
            if( forCreateDatabase )
            {
                dirName = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
            }
            dir = new File( dirName );
            if( !dir.isDirectory() )
            {
                throw new ServerArchipelException( "Directory " + dirName + " " + "not found" + ".", "" );
            }
        }
        catch( Exception ex )
        {
            ExceptionHandlerServer.handle( ex, " " );
        }

        return dir;
    }

    /**
     * Matches names that start with templateFileName and end in .sql, both ignoring case. It takes
     * the last name in the array that dir.list returns and joins it to dir with the platform
     * separator. No match raises an error to the handler, and null is returned if the handler
     * returns.
     */
    public String getFileName( File dir, String templateFileName ) throws ServerArchipelException
    {
        String fileName = null;
        final String template = templateFileName;
        FilenameFilter ff;
        try
        {
            ff = new FilenameFilter() {
                @Override
                public boolean accept( File dir, String name )
                {
                    if( name.toLowerCase().startsWith( template.toLowerCase() ) && name.toLowerCase().endsWith( ".sql" ) )
                    {
                        return true;
                    }
                    return false;
                }
            };
            String[] files = dir.list( ff );
            if( files != null && files.length > 0 )
            {
                fileName = dir + String.valueOf( File.separatorChar ) + files[ files.length - 1 ];
            }
            else
            {
                throw new ServerArchipelException( "No file starting with " + templateFileName + " " + "found" + ".", "" );
            }
        }
        catch( Exception ex )
        {
            ExceptionHandlerServer.handle( ex, " " );
        }

        return fileName;
    }

    /**
     * Writes an 11-line command script into dirCreateDatabase. The script stops on the first SQL
     * error, spools its output to insertnewplantsfromlicense.log in the same folder, runs
     * fileSystemSettings and exits. The script is then run with the database command-line client
     * found under the database home's bin folder, using the server's connection settings. Errors
     * are shown through handleWithDialog with no parent dialog, and the writer is closed again in
     * finally.
     */
    public void updateSystemSettingsForNewPlants( String dirCreateDatabase, String fileSystemSettings )
    {
        File f = null;
        OutputStreamWriter fileOutput = null;
        try
        {
            String[] line = new String[ 11 ];
            String logName = dirCreateDatabase + String.valueOf( File.separatorChar ) + "insertnewplantsfromlicense.log";
            int i = 0;
            line[ i++ ] = "whenever sqlerror exit sql.sqlcode\r\n";
            line[ i++ ] = "set echo on\r\n";
            line[ i++ ] = "set define off\r\n";
            line[ i++ ] = ( "spool \"" + logName ) + "\"" + "\r\n";
            line[ i++ ] = "clear sql;\r\n";
            line[ i++ ] = ( "@\"" + fileSystemSettings ) + "\"" + "\r\n";
            line[ i++ ] = "clear sql;\r\n";
            line[ i++ ] = "set define on\r\n";
            line[ i++ ] = "set echo off\r\n";
            line[ i++ ] = "spool off\r\n";
            line[ i++ ] = "exit\r\n";
            String commandFileName = COMMAND_FILE;
            f = new File( dirCreateDatabase + File.separator + commandFileName );
            // An existing command file is deleted and recreated, so each run starts from an empty
            // file.
            f.delete();
            f.createNewFile();
            fileOutput = new FileEncodingWriter( f );
            for( i = 0; i < line.length; i++ )
            {
                fileOutput.write( line[ i ] );
            }
            fileOutput.flush();
            fileOutput.close();

            String dbUrl = ServerMgr.getInstance().getDBConnectionURL();
            String selectedUserName = ServerMgr.getInstance().getDBUser();
            String selectedUserPassword = ServerMgr.getInstance().getDBPassword();

            String command = ServerMgr.getInstance().getDatabaseHomeDir() + File.separator + "bin" + File.separator + "sqlplus " + selectedUserName + "/" + selectedUserPassword + "@" + dbUrl + " " + "\"" + "@"
                    + dirCreateDatabase + File.separator + commandFileName + "\"";

            ABSUtil.executeCommand( ExceptionHandlerServer.getErrorLog(), command );
        }
        catch( Exception ex )
        {
            ExceptionHandlerServer.handleWithDialog( (Dialog)null, ex, "Failed to run System Settings script on new plants!" );
        }
        finally
        {
            try
            {
                if( fileOutput != null )
                {
                    fileOutput.close();
                    fileOutput = null;
                }
                f = null;
            }
            catch( IOException ex )
            {
            }
        }
    }

    /**
     * Builds a four-line text and stores it as an AbsLog entry with log type 8 and priority 2:
     * server and client context, user context, the item id, and the caller's stack element. With a
     * null session and null item the lines read "[ APPCONTEXT= name : port ] / [  : 0 ] / [  ]",
     * "[ USERCONTEXT= 0 / 0 / null ]", "[ PARAMLST= -1 ]" and the stack line. threadElement must
     * not be null. The plant is set only when the session's unit has a plant with a positive id,
     * and a failed insert is only logged.
     */
    public void logNoPackdeterminedelivery(Session session, String logSource, StackTraceElement threadElement, UniqueItem uniqueItem) {

        String result = null;

        String serverName = AppServer.getInstance().getApplicationServerName();
        int serverPort = AppServer.getInstance().getApplicationServerPort();
        List<Object> sessionList = new ArrayList<Object>(Arrays.asList("", 0, ""));

        if (session != null) {
            sessionList = new ArrayList<Object>(Arrays.asList(session.getIPAddress(), session.getPortClient(),
                    session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getCode() : ""));
        }

        String serverInfoFmt = "[ %s : %d ] / [ %s ]";
        String serverInfo = String.format(serverInfoFmt, sessionList.toArray());

        String contextFmt = "[ APPCONTEXT= %s : %d ] / %s";

        String context = String.format(contextFmt, serverName, serverPort, serverInfo);

        result = context + "\n";

        String userSessionIdentifFmt = "%1$d / %2$d / %3$s";

        String userSessionIdentif = String.format(userSessionIdentifFmt, 0, 0, null);

        if (session != null) {
            long workstationID = (session.getWorkstation() != null) ? session.getWorkstation().getID() : -1;
            long systemUserID = (session.getSysUserProfile() != null) ? session.getSysUserProfile().getID() : -1;

            userSessionIdentif = String.format(userSessionIdentifFmt, workstationID, systemUserID, session.getSessionUUID());
        }

        String userFmt = "[ USERCONTEXT= %s ]";

        result += String.format(userFmt, userSessionIdentif);
        result += "\n";

        String paramListFmt = "[ PARAMLST= %s ]";

        String paramList = String.format("%d", (uniqueItem != null ? uniqueItem.getID() : -1));

        paramList = String.format(paramListFmt, paramList);

        result += paramList;

        result += "\n";

        String stackListFmt = "[ STACKTRACE= %s ]";

        result += String.format(stackListFmt, threadElement.toString());

        result += "\n";

        AbsLog absLog = new AbsLog();
        absLog.setLogType(8);
        absLog.setLogSource(logSource);
        absLog.setPriority(2);
        if (session != null && session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null && session.getCurrentBusinessUnit().getPlant().getID() > 0) {

            absLog.setPlant(session.getCurrentBusinessUnit().getPlant());
        }

        absLog.setMessage(result);
        try {
            this.genericCreate(absLog);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Unable to LOG record into ABSLOG for logNoPackdeterminedelivery()");
        }
    }









    /**
     * Only preferences that have a value are saved. Each is bound to the session user, then
     * updated when it has a positive id and created otherwise. The language is updated only when a
     * code is given.
     */
    public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException {
        
        for (SystemUserPreference sup : susDTO.getSystemUserPreferences().values()) {            
            if (sup.getValue() != null) {                
                sup.setSystemUserID(getSession().getSysUserProfile().getID());
                if (sup.getID() > 0) {                    
                    pdSystemUserPreference.storeInfo(sup);                                        
                }
                else {                    
                    pdSystemUserPreference.create(sup);
                }
            }            
        }
        if (susDTO.getLanguageCode() != null) {
            pdSysUserProfile.updateLanguageFromSystemUser(susDTO.getLanguageCode());
        }
    }    
    
    /**
     * Reads the preferences by the session user's id but the language by the user's name.
     */
    public SystemUserSettingsDTO getSettingsPreferencesForUser() throws ServerArchipelException {
        SystemUserSettingsDTO susDTO = new SystemUserSettingsDTO();
        susDTO.setSystemUserPreferences(pdSystemUserPreference.getSystemUserPreferences(getSession().getSysUserProfile().getID()));
        susDTO.setLanguageCode(pdSysUserProfile.getLanguageFromSystemUser(getSession().getSysUserProfile().getName()).getCode());
        return susDTO;
    } 
    
    /**
     * Upsert keyed by the session user and the component; a new setting is bound to the session
     * user before create, and errors go to the handler.
     */
    public void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
        try {
            long systemUserID = getSession().getSysUserProfile().getID();            
            SystemUserWebGridSettings existingSystemUserGridSettings = pdSystemUserWebGridSettings.findGridSettingsBySystemUserAndPage(systemUserID, systemUserGridSettings.getComponent());
            
            if (existingSystemUserGridSettings != null) {
                existingSystemUserGridSettings.setValue(systemUserGridSettings.getValue());
                this.pdSystemUserWebGridSettings.store(existingSystemUserGridSettings);
            }
            else {
                systemUserGridSettings.setSystemUserID(systemUserID);                
                this.pdSystemUserWebGridSettings.create(systemUserGridSettings);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    /**
     * Stores the license bytes with their file name, creation time and remark, and returns the id
     * the object carries after create. For file-name format 0 a 12-digit yyyyMMddHHmm stamp is
     * inserted before the last dot, so "lic.dat" becomes "lic", then the stamp, then ".dat". The
     * activation event is only written when asked for.
     */
    public long storeFileLicenseIntoDatabase(byte[] license, String licenseFilename, String remark, boolean storeLicenseInfoEventIfNeeded) throws ServerArchipelException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        LicenseInfo licenseInfo = new LicenseInfo();
        int licenseFormat = LicenseUtils.getLicenseFileNameFormat(licenseFilename);
        if (licenseFormat == 0) {
            // insert the current timestamp before the file extension
            String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(now);
            int position = licenseFilename.lastIndexOf('.');
            licenseFilename = licenseFilename.substring(0, position) + timestamp + licenseFilename.substring(position);            
        }
        licenseInfo.setLicense(license);
        licenseInfo.setLicenseFilename(licenseFilename);
        licenseInfo.setCreationTimestamp(now);
        licenseInfo.setRemark(remark);
        pdLicenseInfo.create(licenseInfo);
        if (storeLicenseInfoEventIfNeeded) {
            storeLicenseInfoEventIfNeeded(licenseInfo);
        }
        return licenseInfo.getID();
    }
    
    /**
     * Records an activation event for this server only when its latest license id differs from
     * this license. The new event takes the stored sequence number plus one, but the method
     * returns the number read before that increment, so an existing 4 writes 5 and returns 4. An
     * unregistered server is used as id -1, with a null server on the event.
     */
    public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo) throws ServerArchipelException {
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(AppServer.getInstance().getApplicationServerName(), AppServer.getInstance().getApplicationServerPort());
        long applicationServerID = (applicationServer != null) ? applicationServer.getID() : -1;
        long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer(licenseInfo.getID(), applicationServerID);
        if (pdLicenseInfoEvent.getLatestLicenseInfoID(applicationServerID) != licenseInfo.getID()) {
            ExceptionHandlerServer.addToLog("adding license " + licenseInfo.getLicenseFilename() + " to database with sequence number " + (sequenceNumber + 1) + " for application server " + applicationServerID, true);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            LicenseInfoEvent licenseInfoEvent = new LicenseInfoEvent();
            licenseInfoEvent.setLicenseInfo(licenseInfo);
            licenseInfoEvent.setApplicationServer(applicationServer);
            licenseInfoEvent.setSequenceNumber(sequenceNumber + 1);
            licenseInfoEvent.setActivationTimestamp(now);
            this.pdLicenseInfoEvent.create(licenseInfoEvent);
        }
        return sequenceNumber;
    }

    /**
     * Needs the in-memory latest license key and a registered server for this host and port.
     */
    public LicenseInfo getLatestLicenseOnOtherApplicationServers() throws ServerArchipelException {
        DTOLicenseInfoEvent latestLicInfoKey = ServerMgr.getInstance().getLatestLicInfoKey();
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(AppServer.getInstance().getApplicationServerName(), AppServer.getInstance().getApplicationServerPort());
        return pdLicenseInfo.getLatestLicenseOnOtherApplicationServers(latestLicInfoKey.getLicenseInfoID(), latestLicInfoKey.getSequenceNumber(), applicationServer.getID());
    }
    
    /**
     * Checks run in this order before anything is stored: file-name format 2, decoding and
     * parsing, the optional environment check, the license environment, no duplicate of the latest
     * license ignoring version, and every active server's hardware key present in the license.
     * Parsing may produce rewritten license text; if so, that text is encoded and stored instead
     * of the uploaded bytes. The license is stored without an activation event and then compared
     * with the latest stored license; any failure goes to the handler.
     */
    public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        try {
            checkLicenseFileName(licenseInfo);
            String dialogs = ServerMgr.getInstance().getDialogs();
            byte[] licenseContent = licenseInfo.getLicense();
            String license = LicenseUtils.decodeLicense(licenseContent, ExceptionHandlerServer.getErrorLog());
            StringBuilder licenseToRemake = new StringBuilder();
            LicInfo licInfo = ServerMgr.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs, 1, licenseToRemake);
            if (ServerMgr.getInstance().isEnvironmentCheck()) {
                ServerMgr.getInstance().checkEnvironment(licInfo);
            }
            ServerMgr.getInstance().checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);
            LicInfo latestLicInfo = ServerMgr.getInstance().getLatestLicInfo();
            if (licInfo != null) {
                if (licInfo.equalsIgnoreVersion(latestLicInfo)) {
                    throw new DuplicateLicenseException(licenseInfo.getLicenseFilename());
                }
                checkIfAppServerIsMissing(licInfo);
            }
            if (licenseToRemake.length() > 0) {
                license = licenseToRemake.toString();
                licenseContent = LicenseUtils.encodeLicense(license, ExceptionHandlerServer.getErrorLog());
            }
            String licenseFileName = licenseInfo.getLicenseFilename();
            ExceptionHandlerServer.addToLog("storing license " + licenseFileName + " from file to database", true);
            long licenseInfoID = this.storeFileLicenseIntoDatabase(licenseContent, licenseFileName, licenseInfo.getRemark(), false);
            licenseInfo.setID(licenseInfoID);
            Main.getBean(LicenseComparator.class).compareLicenses(getLatestLicense(), licenseInfo);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Only file-name format 2 is accepted; the exception message shows the expected pattern.
     */
    private void checkLicenseFileName(LicenseInfo licenseInfo) throws InvalidLicenseException {
        int licenseFormat = LicenseUtils.getLicenseFileNameFormat(licenseInfo.getLicenseFilename());
        if (licenseFormat != 2) {
            throw new InvalidLicenseException("License filename should have format License_<EnvironmentStage>_<EnvironmentName>_<YYYYMMDDhhmm>.<CustomerCode>!");
        }
    }

    /**
     * Removes the license's hardware keys from the list of active servers, and any key left is
     * named in the exception, joined by ", ". Example: active K1, K2, K3 with a license holding K1
     * and K3 gives "K2".
     */
    private void checkIfAppServerIsMissing(LicInfo licInfo) throws ServerArchipelException {
        List<String> activeHardwareKeys = pdApplicationServer.getActiveApplicationServers();
        activeHardwareKeys.removeAll(licInfo.getHardwareKeys());
        if (!activeHardwareKeys.isEmpty()) {
            throw new ApplicationServerMissingFromLicense(String.join(", ", activeHardwareKeys));
        }
    }

    /**
     * Like uploadNewLicense, but without the duplicate check and without storing the license. The
     * sequence number read for this server is increased once and registered with ServerMgr.
     * storeLicenseInfoEventIfNeeded reads the same number and also adds one, so both agree; for
     * example, 4 gives 5.
     */
    public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        try {
            checkLicenseFileName(licenseInfo);
            String dialogs = ServerMgr.getInstance().getDialogs();
            String license = LicenseUtils.decodeLicense(licenseInfo.getLicense(), ExceptionHandlerServer.getErrorLog());
            LicInfo licInfo = ServerMgr.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs, 1);
            if (licInfo != null) {
                checkIfAppServerIsMissing(licInfo);
            }
            ServerMgr.getInstance().checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);
            ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(AppServer.getInstance().getApplicationServerName(), AppServer.getInstance().getApplicationServerPort());
            long applicationServerID = (applicationServer != null) ? applicationServer.getID() : -1;
            long licenseInfoID = licenseInfo.getID();
            long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer(licenseInfo.getID(), applicationServerID);
            sequenceNumber++;
            ServerMgr.getInstance().addLicense(new DTOLicenseInfoEvent(licenseInfoID, sequenceNumber), licInfo);
            this.storeLicenseInfoEventIfNeeded(licenseInfo);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
    
    /**
     * A file name that fails LicenseUtils.validate returns false without decoding. Parse errors
     * that are ServerArchipelException are rethrown after logging, and any other exception gives
     * false.
     */
    public boolean validateLicense(byte[] licenseContent, String licenseFilename) throws ServerArchipelException {
        if (!LicenseUtils.validate(licenseFilename)) {
            return false;
        }
        try {
            String license = LicenseUtils.decodeLicense(licenseContent, ExceptionHandlerServer.getErrorLog());             
            String dialogs = ServerMgr.getInstance().getDialogs();
            StringBuilder licenseToRemake = new StringBuilder();
            ServerMgr.parseLicenseData(licenseFilename, license, dialogs, 1, licenseToRemake);
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "The license does not have the correct format!");
            if (e instanceof ServerArchipelException) {
                throw (ServerArchipelException) e;
            }
        }
        return false;
    }
    
    /**
     * Maps module code to value for the first licensed plant with this plant's code; later modules
     * with the same code overwrite earlier ones. A plant missing from the license makes
     * Optional.get throw NoSuchElementException.
     */
    public HashMap<String, String> getModulesPerPlant(Plant plant) throws ServerArchipelException {
    	
    	HashMap<String, String> modulesPerPlant = new HashMap<>();

        LicInfo licInfo = ServerMgr.getInstance().getLatestLicInfo();
        
        licInfo.getPlants().stream()
        .filter(plantInfo -> plantInfo.getCode().equals(plant.getCode()))
        .findFirst().get().getModuleList().forEach(module -> modulesPerPlant.put(module.getCode(), module.getValue()));

        return modulesPerPlant;
    }

    public LicenseInfo getLatestLicense() throws ServerArchipelException {
        return pdLicenseInfo.getLatestLicense();
    }
    
    public List<LicenseInfoAdjustment> getLicenseAdjustments(LicenseInfo currentLicenseInfo, LicenseInfo newLicenseInfo) throws ServerArchipelException {
        return Main.getBean(LicenseComparator.class).compareLicenses(currentLicenseInfo, newLicenseInfo);
    }

    /**
     * Needs this server to be registered under its host and port; the key is written by that
     * server's id.
     */
    public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(AppServer.getInstance().getApplicationServerName(), AppServer.getInstance().getApplicationServerPort());
        pdApplicationServer.updateApplicationServerHardwareKey(applicationServer.getID(), hardwareKey);
    }

    /**
     * Registering always opens a new use entry. Unregistering closes one only when the server-wide
     * map already holds entries for this log's key, and otherwise only logs. Returns false for an
     * unknown dialog code or a data-layer error, and true otherwise.
     */
    public boolean logDialogUse(long currentSysUserID, boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException {
        try {
            Dialogs currentDialog = pdDialogs.getDialogForCode(formName);
            if (currentDialog == null) {
                ExceptionHandlerServer.addToLogOnly("Cannot find dialog with name " + formName);
                return false;
            }
            DialogUseLog dialogUseLog = new DialogUseLog(new Plant(plantID), new Workstation(workstationID), currentDialog);
            dialogUseLog.setSystemUserID(currentSysUserID);
            if (register) {
                openDialogUse(dialogUseLog);
            } else {
                if (AppServer.getInstance().getDialogUse().containsKey(dialogUseLog.toDialogUseLogKey())) {
                    closeDialogUse(dialogUseLog);
                } else {
                    ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " + dialogUseLog + " without it previously being registered");
                }
            }
            return true;
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex);
            return false;
        }
    }

    /**
     * Writes the dialog-use row with the open time and date, then appends its id and open time to
     * the key's list in the server-wide map. Opening the same key twice keeps two entries. Errors
     * are only logged, and the map is left unchanged when the row cannot be created.
     */
    public void openDialogUse(DialogUseLog dialogUseLog) {
        try {
            DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
            LinkedList<DialogUseLogValue> dialogUseLogValueList = null;
            if (AppServer.getInstance().getDialogUse().containsKey(dialogUseLogKey)) {
                dialogUseLogValueList = AppServer.getInstance().getDialogUse().get(dialogUseLogKey);
            }
            if (dialogUseLogValueList == null) {
                dialogUseLogValueList = new LinkedList<DialogUseLogValue>();
            }
            Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
            dialogUseLog.setOpenTimestamp(currentTimestamp);
            dialogUseLog.setLoggedDate(new Date(currentTimestamp.getTime()));
            long dialogUseLogID = pdDialogUseLog.create(dialogUseLog);
            DialogUseLogValue dialogUseLogValue = new DialogUseLogValue(dialogUseLogID, currentTimestamp);
            dialogUseLogValueList.add(dialogUseLogValue);
            AppServer.getInstance().getDialogUse().put(dialogUseLogKey, dialogUseLogValueList);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to register the dialog use: " + ex);
        }
    }

    /**
     * Example: with entries opened late yesterday and this morning, closing now picks this
     * morning's entry; if only yesterday's exists, it is taken as the first in the list. The
     * chosen row is loaded, given the close time and stored, and its entry is removed from the
     * list.
     */
    public void closeDialogUse(DialogUseLog dialogUseLog) {
        try {
            DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
            LinkedList<DialogUseLogValue> dialogUseLogValueList = AppServer.getInstance().getDialogUse().get(dialogUseLogKey);
            if ((dialogUseLogValueList == null) || (dialogUseLogValueList.isEmpty())) {
                ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " + dialogUseLog + " without it previously being registered");
            } else {
                Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
                // prefer an open entry from the same day, otherwise take the oldest one
                DialogUseLogValue dialogUseLogValue = null;
                for (DialogUseLogValue currentDialogUseLogValue : dialogUseLogValueList) {
                    if (ABSUtil.compareSQLDates(new java.util.Date(currentDialogUseLogValue.getOpenTimestamp().getTime()), new java.util.Date(currentTimestamp.getTime())) == 0) {
                        dialogUseLogValue = currentDialogUseLogValue;
                        break;
                    }
                }
                if (dialogUseLogValue == null) {
                    dialogUseLogValue = dialogUseLogValueList.get(0);
                }
                dialogUseLog.setID(dialogUseLogValue.getID());
                pdDialogUseLog.loadInfo(dialogUseLog);
                dialogUseLog.setCloseTimestamp(currentTimestamp);
                pdDialogUseLog.store(dialogUseLog);
                dialogUseLogValueList.remove(dialogUseLogValue);
                AppServer.getInstance().getDialogUse().put(dialogUseLogKey, dialogUseLogValueList);
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to unregister the dialog use: " + ex);
        }
    }
}
