/*
 * Builds invoices for a list of persistent input objects and keeps the generated invoice headers,
 * run counters and log outputs in instance fields. doGenerate drives a run: it locks the session
 * and the business unit's consignment and invoice sequences, sets up logging and general data,
 * then for each input object clears a per-object collection cache, validates it, initializes it
 * and calls the subclass's per-object generation. After the loop it calls endOperations, and a
 * finally block releases every lock and closes the logger. Subclasses share state through the
 * protected fields and report through null-tolerant wrappers around invoiceLog. Shared helpers
 * check route stop status and select the customers to invoice.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * T is the type of the input objects. Counters and invoicesGenerated are never reset by
 * doGenerate, so they accumulate across every call on the same instance.
 */
public abstract class AbstractInvoiceGenerator<T extends PersistentObject> implements MethodObject {
	/**
	 * Cache of collected data per GlobalCollection key, filled lazily by
	 * getInitialGlobalCollection. doGenerate replaces it with an empty map before each input
	 * object, so collections never carry over from one object to the next.
	 */
	protected Map<GlobalCollection, List<?>> dataToProcess = new HashMap<GlobalCollection, List<?>>();

	/**
	 * Taken from the current server session when the object is built. The constructor reads its
	 * language, and doGenerate locks it and uses its current business unit for sequences and
	 * settings.
	 */
	protected Session session = AppServer.getCurrentSession();

	/**
	 * DAO handles used by validateStopStatus, the stop-logging helpers and getCustomersToInvoice.
	 * Nothing in this class assigns them, so they must be set before those methods run.
	 */
	IPDCustomer pdCustomer;
	IPDInvoiceHeader pdInvoiceHeader;
	IPDPaymentTerms pdPaymentTerms;
	IPDCurrency pdCurrency;
	IPDRoute pdRoute;
	IPDRouteControl pdRouteControl;
	IPDRouteStop pdRouteStop;
	IPDStop pdStop;
	IPDCustomerActivities pdCustomerActivities;
	protected InvoiceEntities invoiceEntities = new InvoiceEntities();

	/**
	 * Set by doGenerate from its argument, so subclass hooks can read it during the run.
	 */
	protected InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO;

	protected ABSResourceBundle res;
	protected static final String TAB = "\t";
	protected static final String SPACE = " ";
	protected static final String POINTS = ":";
	protected static final String COMMA = ", ";

	/**
	 * Main run logger. When it is null, every wrapper below does nothing and the getters return
	 * null or 0. Of the other six loggers, this class writes only logNotInvoicedCustomers, through
	 * writeNotInvoicedCustomersLOG.
	 */
	public InvoiceLogger invoiceLog;
	public InvoiceLogger logMissingPrices;
	public InvoiceLogger logNotProcessedNotes;
	public InvoiceLogger logNotClosedBatches;
	public InvoiceLogger logFinalization;
	public InvoiceLogger logNotInvoicedCustomers;
	public InvoiceLogger logNotInvoicedActivities;

	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Run counters, raised by the increment methods below and read through their getters.
	 */
	protected int noOfMissingPrices = 0;
	protected int noOfNotInvoicedCustomers = 0;
	protected int noOfNotProcessedNotes = 0;
	protected int noOfNotInvoicedActivities = 0;
	protected int noOfNotClosedBatches = 0;
	protected int noOfInvoicesGenerated = 0;
	protected double lastGeneratedAmount = 0.0;
	protected double generatedAmount = 0.0;
	/**
	 * Set by doGenerate to the list it is processing.
	 */
	protected List<T> inputPersistentObjects;
	protected InvoiceSettingAndModulesReader invoiceSettingAndModulesReader;

	/**
	 * Base names for the log files. They are not final, so subclasses can replace them.
	 */
	protected String MISSING_PRICE_FILE_NAME = "MissingPrices";
	protected String NOT_PROCESSED_FILE_NAME = "NotProcessedNotes";
	protected String NOT_INVOICED_ACTIVITTIES_FILE_NAME = "NotInvoicedActivities";
	protected String NOT_INVOICED_CUSTOMERS_FILE_NAME = "NotInvoicedCustomers";
	protected String NOT_CLOSED_BATCHES_FILE_NAME = "Batches";
	protected String DIRECT_MISSING_PRICE_FILE_NAME = "MissingPricesOnDirectInvoice";
	protected String DIRECT_NOT_PROCESSED_FILE_NAME = "NotProcessedNotesOnDirectInvoice";
	protected String DIRECT_NOT_CLOSED_BATCHES_FILE_NAME = "BatchesNotClosedOnDirectInvoice";
	protected String PROCESSING_FILE_NAME_FINALIZATION = "FinalizeInvoices";

	/**
	 * Returned by doGenerate and filled only through addInvoiceGenerated.
	 */
	protected ArrayList<InvoiceHeader> invoicesGenerated = new ArrayList<InvoiceHeader>();

	public AbstractInvoiceGenerator() {
		// Field initializers run before this body, so session is already set here. The bundle's
		// locale follows the session's current language code.
		this.res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
	}

	public List<?> getInitialGlobalCollection(T po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException {
		// Lazy cache: collect runs once per key for each input object. For example, two requests
		// for the same key while one object is processed call collect once and return the same
		// list. A null result is stored but reads as absent, so collect runs again on the next
		// request.
		List<?> data = dataToProcess.get(name);
		if (data == null) {
			data = collect(po, name, invoiceParametersForGlobalUseDTO);
			dataToProcess.put(name, data);
		}
		return data;
	}

	protected boolean getBooleanSystemSetting(String settingName) throws ServerArchipelException {
		boolean settingValue = false;
		try {
			// Reads the setting for the plant of the session's current business unit. Any
			// exception is passed to ExceptionHandlerServer.handle, and if that returns, the
			// method yields false.
			settingValue = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return settingValue;
	}

	/**
	 * Subclass hook that builds the list for one key. It is reached through
	 * getInitialGlobalCollection, so its result is cached per input object.
	 */
	protected abstract List<?> collect(T po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException;

	/**
	 * Write a line of text in the LOG file.
	 * 
	 * @param message
	 *            The text to write.
	 */
	public void writeWarningLOG(String message) {
		if (invoiceLog != null) {
			invoiceLog.writeProcessLOG(2, message);
		}
	}

	public void writeProcessLOG(String message) {
		if (invoiceLog != null) {
			invoiceLog.writeProcessLOG(3, message);
		}
	}

	public void writeProcessLOG(int priority, String message) {
		if (invoiceLog != null) {
			invoiceLog.writeProcessLOG(priority, message);
		}
	}

	/**
	 * The two flags are forwarded to the logger unchanged. addToLogWithoutProxyPL fixes them to
	 * (false, true) and addToLogOnlyToProxyPL fixes them to (true, false).
	 */
	public void addToLog(boolean writeToProxyPL, boolean writeToLog, InvoiceLogger il, String message, int priority) {
		if (il != null) {
			il.writeProcessLOG(priority, message, writeToProxyPL, writeToLog);
		}
	}

	public void addToLog(InvoiceLogger il, String message, int priority) {
		if (il != null) {
			il.writeProcessLOG(priority, message);
		}
	}

	public void addToLogWithoutProxyPL(InvoiceLogger il, String message, int priority) {
		if (il != null) {
			il.writeProcessLOG(priority, message, false, true);
		}
	}

	public void addToLogOnlyToProxyPL(InvoiceLogger il, String message, int priority) {
		if (il != null) {
			il.writeProcessLOG(priority, message, true, false);
		}
	}

	/**
	 * Display a debug message if the level is set accordingly.
	 * 
	 * @param level
	 *            If level > 0, the message should be displayed.
	 * @param message
	 *            Message to diaplay if level is ok.
	 */
	public void writeDebugMessage(int level, String message) {
		if (invoiceLog != null) {
			invoiceLog.showDebugMessage(level, message);
		}
	}

	/**
	 * Saves an error message in the process.
	 * 
	 * @param addToLog
	 *            Specify of the error should be written to the LOG.
	 * @param message
	 *            The message to store and write to the LOG if necessary.
	 */
	public void writeErrorLOG(boolean addToLog, String message) {
		if (invoiceLog != null) {
			invoiceLog.setErrorMessage(addToLog, message);
		}
	}

	public void writeErrorLOG(String message) {
		// Same as writeErrorLOG(true, message).
		if (invoiceLog != null) {
			invoiceLog.setErrorMessage(true, message);
		}
	}

	/**
	 * Write the message passed in the proxy PL
	 * 
	 * @param message
	 */
	public void writeMessage(String message) {
		// Defaults to writing to the proxy progress listener as well.
		this.writeMessage(message, true);
	}

	/**
	 * <p>
	 * Write the message in Proxy PL or/and in Log depending
	 * </p>
	 * 
	 * @param message
	 * @param writeToProxyPL
	 */
	public void writeMessage(String message, boolean writeToProxyPL) {
		if (invoiceLog != null) {
			invoiceLog.writeMessage(message, writeToProxyPL);
		}

	}

	protected InvoiceLogger initializeInvoiceLogger(CallbackObject pl, String logFileName, String dialogCode,
			int debugLevel, long absLogProcessJobID) {
		// Creates and initializes a fresh logger. doGenerate passes -1 as the job id when the run
		// does not come from the invoice job.
		InvoiceLogger il = new InvoiceLogger();
		il.initialize(pl, logFileName, dialogCode, debugLevel, absLogProcessJobID);
		return il;
	}

	/**
	 * 
	 * @param no
	 */
	public void addObjectToProxyPL(long no) {
		if (invoiceLog != null) {
			invoiceLog.addObjectToProxyPL(no);
		}
	}

	/**
	 * Declared to throw ProcessCancelledException. doGenerate lets that exception end the whole
	 * run instead of logging it as a failure of one object.
	 */
	public void setErrorMessage(String msg) throws ProcessCancelledException {
		if (invoiceLog != null) {
			invoiceLog.setErrorMessage(msg);
		}
	}

	/*
	 * Returns a reference to the ProxyCallbackProgressListener
	 */
	public ProxyCallbackProgressListener getProxyPL() {
		if (invoiceLog == null)
			return null;
		return invoiceLog.getProxyPL();
	}

	public ScheduledProcessLogFile getLogProcessing() {
		if (invoiceLog == null)
			return null;
		return invoiceLog.getLogProcessing();
	}

	public ArrayList<InvoiceHeader> doGenerate(List<T> inputParams,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException {

		// The callback and dialog code are used only by the logger created below.
		CallbackObject pl = invoiceParametersForGlobalUseDTO.getCallbackobject();
		String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();

		try {
			// The session is locked before anything else. The matching unlock is in finally, so it
			// runs on every exit, including the early return of null and any rethrown exception.
			session.lock();
			inputPersistentObjects = inputParams;
			this.invoiceParametersForGlobalUseDTO = invoiceParametersForGlobalUseDTO;
			// On invoice-job runs no logger is created here. invoiceLog is dereferenced directly
			// below, so it must be assigned beforehand, for example from
			// invoiceLoggerForInvoiceJob.
			if (!invoiceParametersForGlobalUseDTO.isRunFromInvoiceJob())
				this.invoiceLog = initializeInvoiceLogger(pl, invoiceParametersForGlobalUseDTO.getProcessingFileName(),
						dialogCode, getInvoiceSettingAndModulesReader().getDEBUG_LEVEL(), -1);
			// Locks the consignment and invoice sequences of the current business unit. A
			// ResourceBusyException from here is reported below as a run that was already started.
			lockSequences();
			// Only writes a marker to the log showing whether settlement is active.
			if (getInvoiceSettingAndModulesReader().isSettlementActive()) {
				this.writeMessage("REDESIGN = YES");
			} else {
				this.writeMessage("REDESIGN_EU = YES");
			}
			// Returns null, not an empty list, when the plant invoice line types cannot be
			// retrieved, so callers must tell this case apart from a run that generated nothing.
			// The finally block still releases the locks.
			if (!initializeGeneralData(invoiceParametersForGlobalUseDTO))
				return null;
			initializeFixedData(inputPersistentObjects, invoiceParametersForGlobalUseDTO);
			// The progress bar gets one unit per input object. Objects rejected by
			// validateParameters leave the loop through continue before the increment, so the bar
			// can end below its total.
			invoiceLog.setNoOfUnitsBar(inputPersistentObjects.size());
			for (T obj : inputPersistentObjects) {
				// A fresh cache for each object makes getInitialGlobalCollection collect data
				// again for this object.
				dataToProcess = new HashMap<GlobalCollection, List<?>>();

				// The default validateParameters accepts every object. A subclass returning false
				// skips the object silently.
				if (!validateParameters(obj)) {
					continue;
				}
				initializeFixedDataPersistentObjectDependent(obj);

				// A failure for a single object is only logged, so the remaining objects are still
				// processed and the sequences stay locked; a cancellation ends the run.
				try {
					// The returned list is ignored. Generated invoices reach invoicesGenerated
					// only through addInvoiceGenerated.
					self(this).doGenerate(obj);
				} catch (Exception ex) {
					if (ex instanceof ProcessCancelledException)
						throw (ProcessCancelledException) ex;
					writeProcessLOG('\t' + "Error " + ex.getMessage());
				}
				invoiceLog.incrementProgressBar();
			}
			// Runs once after the loop, with the original input list. It is skipped when the run
			// is cancelled or when an exception escapes outside the per-object try.
			self(this).endOperations(inputParams);
		} catch (ProcessCancelledException pce) {
			throw pce;
		} catch (SeqNextValFailure snvfe) {
			writeProcessLOG(snvfe.getMessage());
			throw snvfe;
		} catch (ResourceBusyException rb) {
			writeProcessLOG('\t' + "Error Invoice Generation Process was already started.");
			throw rb;
		} catch (SequenceNotFound snf) {
			writeProcessLOG('\t' + "Error " + snf.getOriginalMessage());
			throw snf;
		} catch (Exception ex) {
			writeProcessLOG("ERROR " + ex.getMessage());
			ExceptionHandlerServer.handle(ex, "Generate Invoices");
		} finally {
			// Release order is the reverse of acquisition: the sequences, locked after the
			// session, are freed first, and the logger is closed last.
			unlockSequences();
			session.unlock();
			closeLoger();
		}
		// Returns the instance field itself, which still holds invoices from earlier calls on the
		// same instance.
		return invoicesGenerated;
	}

	/**
	 * Initialize everything that is not directly connected to an input parameter
	 * 
	 * @param invoiceParametersForGlobalUseDTO
	 * @return false if the plant invoice line types could not be retrieved
	 * @throws ServerArchipelException
	 */
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
			throws ServerArchipelException {
		// Plant invoice line types are loaded through the utility bean, and a null result makes
		// doGenerate stop the run.
		InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
		if (utilityBean.retrievePlantInvoiceLineTypes(utilityBean.getAllPlantInvoiceLineTypes()) == null)
			return false;

		// Settings are logged only for interactive runs. Passing false leaves out the entries that
		// apply only to periodical invoices.
		if (!invoiceParametersForGlobalUseDTO.isRunFromInvoiceJob()) {
			logSystemSettingsAndModules(false);
		}
		return true;
	}

	protected void logSystemSettingsAndModules(boolean isPeriodicalInvoice) throws ServerArchipelException {
		StringBuffer msg;
		// Calling the getter first ensures invoiceSettingAndModulesReader is loaded, so the direct
		// field reads below do not hit null.
		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();

		// A debug level of 0 turns the dump off entirely. Any other level is passed on to
		// writeDebugMessage.
		if (debugLevel == 0) {
			return;
		}
		msg = new StringBuffer();
		// Each ternary adds its entry only when isPeriodicalInvoice is true. For example, with
		// false the ZEROAMOUNTINVOICELINES entry is missing and the text goes straight from
		// TAXDEFINITION to DELIVERYDAYS_US.
		msg.append("\tSystem settings:     ").append("TAXDEFINITION=").append(invoiceSettingAndModulesReader.getTaxDefinition())
				.append(isPeriodicalInvoice
						? ";\n                   " + "ZEROAMOUNTINVOICELINES="
								+ invoiceSettingAndModulesReader.isZeroLines()
						: "")
				.append(";\n                   ").append("DELIVERYDAYS_US=")
				.append(invoiceSettingAndModulesReader.isDeliveryDaysUS())
				.append(";\n                   ")
				.append("SQONWEARERLEVEL=")
				.append(invoiceSettingAndModulesReader.isSqOnWearerLevel())
				.append(";\n                   ")
				.append("USELEGALNAMEBILLTO=")
				.append(invoiceSettingAndModulesReader.isUseLegalNameBillTo())
				.append(";\n                   ")
				.append("USELEGALNAMEDELTO=")
				.append(invoiceSettingAndModulesReader.isUseLegalNameDelTo())
				.append(isPeriodicalInvoice
						? ";\n                   " + "CREDITSQUEEZETYPE="
								+ invoiceSettingAndModulesReader.getCreditSqueezeType()
						: "")
				.append(";\n                   ")
				.append("CREDITSQUEEZETOAR=")
				.append(invoiceSettingAndModulesReader.isCreditSqueezeToAR())
				.append(isPeriodicalInvoice
						? ";\n                   " + "NORENTONDELIEVERYSTOP="
								+ invoiceSettingAndModulesReader.getNoRentOnDeliveryStop()
						: "")
				.append(";\n                   ").append("ONLYMINAMOUNTINVOICE=")
				.append(invoiceSettingAndModulesReader.isOnlyMinAmountInvoice())
				.append(";\n                   ")
				.append("RECORDONSITEINVENTORY=")
				.append(invoiceSettingAndModulesReader.isRecOnSiteInventory())
				.append(";\n                   ").append("USETURNOVERGROUP=")
				.append(invoiceSettingAndModulesReader.isUseTurnoverGroup())
				.append(";\n                   ").append("ROUNDTOTALINVOICEAMNT=")
				.append(invoiceSettingAndModulesReader.getRoundTotalAmntInvoice())
				.append(";\n                   ").append("SETPRICEPERCHANGE=")
				.append(invoiceSettingAndModulesReader.isSetPricePerChange())
				.append(";\n                   ")
				.append("WEIGHTDECIMALSMANUALINPUT=")
				.append(invoiceSettingAndModulesReader.getWeightDecimals())
				.append(isPeriodicalInvoice
						? ";\n                   " + "INVCOLLAPSEMODELS="
								+ invoiceSettingAndModulesReader.isInvoiceCollapseModels()
						: "")
				.append(";\n                   ")
				.append("INVOICEINSURANCEMETHOD=")
				.append(invoiceSettingAndModulesReader.getInvoiceInsuranceMethod())
				.append(";\n                   ")
				.append("WEEKSWARNLOSSCHARGE=")
				.append(invoiceSettingAndModulesReader.getWeeksWarnLossCharge())
				.append(";\n                   ")
				.append("INVPRICEDETERMMETHOD=")
				.append(invoiceSettingAndModulesReader.getInvoicePriceDeterminationMethod())
				.append(";\n                   ")
				.append("CHECKINVOICEBUSINESSUNIT=")
				.append(invoiceSettingAndModulesReader.isCheckInvoicedBU())
				.append(isPeriodicalInvoice
						? ";\n                   " + "NETPRICEONINVOICE="
								+ invoiceSettingAndModulesReader.isNETPRICEONINVOICE() + ";\n                   "
								+ "CHARGEWASHCOGCHGWEEK="
								+ invoiceSettingAndModulesReader.isSsChargeWashCOGChangesWeek() + ";\n                   "
								+ "CHARGEWASHCHGWEEK=" + invoiceSettingAndModulesReader.isSsChargeWashChangesWeek()
								+ ";\n                   " + "CHANGESWEEKRELATEDTOMAX="
								+ invoiceSettingAndModulesReader.getChangesWeekRelatedToMax() + ";\n                   "
								+ "CHARGESOILWGHTONDELDATE=" + invoiceSettingAndModulesReader.isChargeSoilOnDelDate()
						: "")
				.append(";\n                   ")
				.append("UNDERUSEMETHOD=")
				.append(invoiceSettingAndModulesReader.getUnderUseMethod())
				.append(isPeriodicalInvoice
						? ";\n                   " + "INADVANCEPRICEDATE="
								+ invoiceSettingAndModulesReader.getInAdvancePriceDate() + ";\n                   "
								+ "CLIENTINVOICEDBASEDON=" + invoiceSettingAndModulesReader.getClientInvoicedBasedOn()
						: "")
				.append(";\n                   ")
				.append("INVOICEINACTIVECPLPRODUCT=")
				.append(invoiceSettingAndModulesReader.getInvoiceInactiveCPLProducts())
				.append(";\n                   ")
				.append("LOSSFORPOOLMETHOD=")
				.append(invoiceSettingAndModulesReader.getLossForPoolMethod());

		writeDebugMessage(debugLevel, msg.toString());
		msg = new StringBuffer();
		// The second message lists the module flags, with ACCEPTGIROFORMAT included only for
		// periodical invoices.
		msg.append("Modules        : ").append("UNDERUSE=").append(invoiceSettingAndModulesReader.hasUnderUseModule())
				.append(";\n                ").append("WASHCHANGESPERWEEK=")
				.append(invoiceSettingAndModulesReader.isModuleWashChangesPerWeek())
				.append(isPeriodicalInvoice
						? ";\n                " + "ACCEPTGIROFORMAT=" + invoiceSettingAndModulesReader.getAcceptGiroFormat()
						: "")
				.append(";\n                ").append("MASTERACCOUNTMANAGEMENT=")
				.append(invoiceSettingAndModulesReader.isModuleModuleMasterAccountManagement())
				.append(";\n                ").append("BDE=").append(invoiceSettingAndModulesReader.isModuleBDE())
				.append(";\n                ")
				.append("CORRECTIONSINVOICESINADVANCE=")
				.append(invoiceSettingAndModulesReader.isModuleCorrectionsInvoicesInAdvance())
				.append(";\n                ")
				.append("RENTBASEDONMAX=")
				.append(invoiceSettingAndModulesReader.isRentBasedOnMax())
				.append(";\n                ")
				.append("INVOICEPERACTIVITY=")
				.append(invoiceSettingAndModulesReader.isInvoicePerActivity())
				.append(";\n                ").append("BM2EXCESS=")
				.append(invoiceSettingAndModulesReader.isModuleBM2Excess()).append(";\n                ")
				.append("RELATEDLOANBILLING=")
				.append(invoiceSettingAndModulesReader.isModuleRELATEDLOANBILLING())
				.append(";\n                ").append("INVOICECURRENCY=")
				.append(invoiceSettingAndModulesReader.isModuleInvoiceCurrency()).append(";\n                ")
				.append("PWBRENT=").append(invoiceSettingAndModulesReader.isModulePWBRent());

		writeDebugMessage(debugLevel, msg.toString());

		msg = new StringBuffer();
		// The third message carries the database code from the application server.
		msg.append("DATABASECODE    :").append(AppServer.getInstance().getDatabaseCode());

		writeDebugMessage(debugLevel, msg.toString());
	}

	/**
	 * <p>
	 * Needs to be overridden by Invoice Generator classes if they want to do some operation after everything is done
	 * </p>
	 * 
	 * @throws ServerArchipelException
	 */
	protected void endOperations(List<T> inputparams) throws ServerArchipelException {
	}

	/**
	 * Updates the status of the given persistent object.
	 * 
	 * @param po
	 */
	public abstract void doUpdateStatusOfPersistentObject(T po) throws ServerArchipelException;

	/**
	 * Empty hook; the default does nothing.
	 */
	protected void doGenerateAndExportSoilTickets(T po) throws ServerArchipelException {
	}

	/**
	 * <p>
	 * Just calls the inInvoiceLog & null pointer safe method
	 * </p>
	 */
	public void incrementProgressBar() {
		if (invoiceLog != null)
			invoiceLog.incrementProgressBar();
	}

	public void incrementProgressSubBar() {
		if (invoiceLog != null) {
			invoiceLog.incrementProgressSubBar();
		}
	}

	private void closeLoger() {
		if (invoiceLog != null) {
			// Called from doGenerate's finally block, so it runs at the end of every run.
			invoiceLog.closeLoger();
		}
	}

	public InvoiceSettingAndModulesReader getInvoiceSettingAndModulesReader() {
		// Fetched from Main.getBean on first use and then kept in the field.
		if (invoiceSettingAndModulesReader == null)
			invoiceSettingAndModulesReader = Main
					.getBean(InvoiceSettingAndModulesReader.class);

		return invoiceSettingAndModulesReader;
	}

	protected void lockSequences() throws ServerArchipelException {
		// Both locks are taken on the session's current business unit. unlockSequences releases
		// the same two names in the same order.
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");

	}

	protected void unlockSequences() throws ServerArchipelException {
		PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
		PlantService.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_INVOICE");

	}

	protected boolean validateParameters(T obj) throws ServerArchipelException {
		// Default: every object passes.
		return true;
	}

	protected abstract void initializeFixedData(List<T> inputParams,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException;

	/**
	 * Per-object generation, called by doGenerate for each object that passes validation. It
	 * returns a raw list that the caller ignores.
	 */
	public abstract ArrayList doGenerate(T obj) throws ServerArchipelException;

	/**
	 * Called once per object, after validateParameters and before the per-object doGenerate.
	 */
	protected abstract void initializeFixedDataPersistentObjectDependent(T obj) throws ServerArchipelException;

	public void setNoOfSubunitsBar(int size) {
		if (invoiceLog != null) {
			invoiceLog.setNoOfSubunitsBar(size);
		}
	}

	public void setNoOfUnitsBar(int size) {
		if (invoiceLog != null) {
			invoiceLog.setNoOfUnitsBar(size);
		}
	}

	public int getNoOfUnitsBar() {
		if (invoiceLog == null) {
			return 0;
		}
		return invoiceLog.getNoOfUnitsBar();
	}

	/**
	 * Can throw IOException from writing, and does nothing when there is no logger.
	 */
	public void writeLogMissingPrices(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) throws IOException {
		if (invoiceLog != null) {
			invoiceLog.writeLogMissingPrices(invoiceHeader, invoiceLine);
		}

	}

	/**
	 * Returns true when an invoice may be generated for the stop, and logs the reason for each
	 * rejection.
	 */
	protected boolean validateStopStatus(Stop stop, RouteStop routeStop) throws ServerArchipelException {

		// status 1 = cancelled, 2 = moved out, 3 = moved in; services 1 = special orders only
		if (stop.getStatus() == 1) {
			writeStopCancelled(routeStop);
			return false;
		} else if (stop.getStatus() == 2) {
			writeStopMovedOut(routeStop, stop);
			return false;
		} else if (stop.getServices() == 1) {
			writeStopExcludeRegular(routeStop);
			return false;
		} else if (stop.getStatus() == 3) {
			// For a moved-in stop, the stop it came from is fetched. If found, it is attached to
			// the stop, its route control is loaded, and the stop passes. Any status not handled
			// above also passes.
			Stop moveOutStop = pdStop.getMoveOutStop(stop.getID());
			if (moveOutStop == null) {
				writeStopMovedIn(routeStop);
				return false;
			} else {
				stop.setMoveOutStop(moveOutStop);
				pdRouteControl.loadInfo(stop.getMoveOutStop().getRouteControl());
			}
		}
		return true;
	}

	/**
	 * Unlike the other rejection reasons, both lines are written at process priority, not as
	 * warnings, and both start with a tab.
	 */
	private void writeStopMovedIn(RouteStop routeStop) {
		writeProcessLOG("\tProcess Route Stop " + routeStop.getStopNumber() + ", Customer "
				+ routeStop.getCustomer().getNumber());
		writeProcessLOG("\t\tCustomer " + routeStop.getCustomer().getNumber() + ": " + "No invoice was generated "
				+ "since the stop was moved in, but the moved out stop could not be found!");

	}

	private void writeStopExcludeRegular(RouteStop routeStop) {
		writeProcessLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer "
				+ routeStop.getCustomer().getNumber());
		writeWarningLOG("\t\tCustomer " + routeStop.getCustomer().getNumber() + ": "
				+ "No invoice was generated since the stop is used only for special orders!");
	}

	private void writeStopMovedOut(RouteStop routeStop, Stop stop) throws ServerArchipelException {
		writeProcessLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer "
				+ routeStop.getCustomer().getNumber());
		// Each link of the move-to chain is loaded before its route number, description and
		// driving date are read for the message.
		pdStop.loadInfo(stop.getMoveToStop());
		pdRouteControl.loadInfo(stop.getMoveToStop().getRouteControl());
		pdRoute.loadInfo(stop.getMoveToStop().getRouteControl().getRoute());
		writeWarningLOG("\t\tCustomer " + routeStop.getCustomer().getNumber() + ": "
				+ "No invoice was generated since the stop was moved to " + "route" + " "
				+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
				+ stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
				+ "for driving date" + " "
				+ ABSUtil.getDefaultDateFormat()
						.format(stop.getMoveToStop().getRouteControl().getDrivingDate()));

	}

	private void writeStopCancelled(RouteStop routeStop) {
		writeProcessLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer "
				+ routeStop.getCustomer().getNumber());
		writeWarningLOG("\t\tCustomer " + routeStop.getCustomer().getNumber() + ": "
				+ "No invoice was generated since the stop was cancelled !");

	}
	
	/**
	 * Checks whether one of the activity groups includes charges not related to an activity.
	 * 
	 * @param activityGroups
	 * @return true if no activity groups are given or one of them includes such charges
	 */
	private boolean verifyIncludeNotActivityRelated(ArrayList activityGroups) {
		// A null list means no restriction and returns true, while an empty list returns false.
		// Otherwise the first group with the flag set is logged and ends the scan. For example,
		// [A(false), B(true)] logs B's activity code and returns true.
		if (activityGroups == null)
			return true;
		if (activityGroups.size() <= 0)
			return false;
		Iterator it = activityGroups.iterator();
		CustomerActivities cua;
		while (it.hasNext()) {
			cua = (CustomerActivities) it.next();
			if (cua.isIncludeNotActivityRelCharges()) {
				writeProcessLOG("Activity code : " + cua.getActivity().getCode() + " has includeNotActivityRelCharges = Y");
				return true;
			}

		}
		return false;
	}

	public ArrayList getCustomersToInvoice(BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency,
			long minCustomerNo, long maxCustomerNo, boolean allCustomers, boolean excludeCustomersInCluster,
			int pwbSelection, boolean onlyGenerateCorectionInv, boolean corectionsOnly,
			ArrayList allowedCustomerRentPeriods) throws ServerArchipelException {

		ArrayList customers = null;
		if (cluster != null) {
			// A cluster takes precedence: when one is given, the invoice frequency and the
			// customer number range are ignored.
			customers = pdCustomer.getCustomersToInvoice(cluster.getID(), false, allowedCustomerRentPeriods, invoiceBU,
					onlyGenerateCorectionInv, false, pwbSelection == 1, corectionsOnly, false, false);
		} else {
			// With allCustomers set, -1 is passed for both bounds in place of minCustomerNo and
			// maxCustomerNo. pwbSelection becomes a flag that is true only for 1; for example, 2
			// gives false.
			customers = pdCustomer.getCustomersToInvoice(invoiceFrequency.getID(),
					allCustomers ? -1 : minCustomerNo, allCustomers ? -1 : maxCustomerNo, false,
					excludeCustomersInCluster, allowedCustomerRentPeriods, invoiceBU, onlyGenerateCorectionInv,
					false, pwbSelection == 1, corectionsOnly, false, false);
		}

		// A null or empty result is only logged, and it is still returned to the caller unchanged.
		if (customers == null || customers.size() == 0) {
			this.writeProcessLOG(res.getString("tproxyPL_ErrorMessage"));
		}
		return customers;
	}

	public void writeNotInvoicedCustomersLOG(String message) {
		if (logNotInvoicedCustomers != null) {
			// Uses the same priority 3 as writeProcessLOG, but writes to the
			// not-invoiced-customers log, and does nothing when that logger is null.
			logNotInvoicedCustomers.writeProcessLOG(3, message);
		}
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @return the noOfMissingPrices
	 */
	public int getNoOfMissingPrices() {
		return noOfMissingPrices;
	}

	/**
	 * Increments the noOfMissingPrices
	 */
	public void incrementNoOfMissingPrices() {
		this.noOfMissingPrices++;
	}

	/**
	 * Increments the noOfInvoicesGenerated
	 */
	public void incrementNoOfInvoicesGenerated() {
		this.noOfInvoicesGenerated++;
	}

	/**
	 * Adds the amount to the last generated amount
	 * 
	 * @param amount
	 */
	public void incrementLastGeneratedAmount(double amount) {
		// The two amounts are only ever added to by these methods. Their setters are the only way
		// to reset them.
		this.lastGeneratedAmount += amount;
	}

	/**
	 * increment amount
	 * 
	 * @param amount
	 */
	public void incrementGeneratedAmount(double amount) {
		this.generatedAmount += amount;
	}

	/**
	 * Increment the number of activities not invoiced
	 */
	public void incrementNoOfNotInvoicedActivities() {
		this.noOfNotInvoicedActivities++;
	}

	/**
	 * Increments the noOfNotInvoicedCustomers
	 */
	public void incrementNoOfNotInvoicedCustomers() {
		this.noOfNotInvoicedCustomers++;
	}

	/**
	 * Increments the noOfNotProcessedNotes
	 */
	public void incrementNoOfNotProcessedNotes() {
		this.noOfNotProcessedNotes++;
	}

	/**
	 * Increments the noOfNotClosedBatches
	 */
	public void incrementNoOfNotClosedBatches() {
		this.noOfNotClosedBatches++;
	}

	/**
	 * @return the noOfNotInvoicedCustomers
	 */
	public int getNoOfNotInvoicedCustomers() {
		return noOfNotInvoicedCustomers;
	}

	/**
	 * @return the noOfNotProcessedNotes
	 */
	public int getNoOfNotProcessedNotes() {
		return noOfNotProcessedNotes;
	}

	/**
	 * @return the noOfNotClosedBatches
	 */
	public int getNoOfNotClosedBatches() {
		return noOfNotClosedBatches;
	}

	/**
	 * @return the lastGeneratedAmount
	 */
	public double getLastGeneratedAmount() {
		return lastGeneratedAmount;
	}

	/**
	 * @param lastGeneratedAmount
	 *            the lastGeneratedAmount to set
	 */
	public void setLastGeneratedAmount(double lastGeneratedAmount) {
		this.lastGeneratedAmount = lastGeneratedAmount;
	}

	/**
	 * @return the generatedAmount
	 */
	public double getGeneratedAmount() {
		return generatedAmount;
	}

	/**
	 * @param generatedAmount
	 *            the generatedAmount to set
	 */
	public void setGeneratedAmount(double generatedAmount) {
		this.generatedAmount = generatedAmount;
	}

	protected ArrayList getCustomersToInvoice(InvoiceParametersForPeriodicalInvoiceDTO globalParam)
			throws ServerArchipelException {
		ArrayList customers = null;
		// Stays empty when neither a cut-off date nor correction-only mode is given, and the empty
		// list is still passed to the selection.
		ArrayList allowedCustomerRentPeriods = new ArrayList();
		// For example, a cut-off date with no in-advance from-date and corrections off gives [0].
		// An in-advance from-date or correction-only mode gives [1, 2].
		if (globalParam.getCutOffDate() != null || globalParam.isOnlyGenerateCorectionInv()) {
			//If the invoice is for rent in advance
			boolean invoiceRentInAdvance = globalParam.getFromDateInAdvance() != null;
			//Neither rent in advance nor only corrections: rent period 0, otherwise rent periods 1 and 2
			if (!invoiceRentInAdvance && !globalParam.isOnlyGenerateCorectionInv()) {
				allowedCustomerRentPeriods.add(Integer.valueOf(0));
			} else {
				allowedCustomerRentPeriods.add(Integer.valueOf(1));
				allowedCustomerRentPeriods.add(Integer.valueOf(2));
			}
		}
		// A progress message is shown before the query. Unlike the public overload, an empty
		// result is not logged here.
		writeMessage(res.getString("msgCalculationNoCust"));
		if (globalParam.getCluster() != null) {
			customers = pdCustomer.getCustomersToInvoice(globalParam.getCluster().getID(), false, allowedCustomerRentPeriods,
					globalParam.getInvoiceBU(), globalParam.isOnlyGenerateCorectionInv(), false,
					globalParam.getPwbSelection() == 1,
					globalParam.isCorectionsOnly(), false, false);
		} else {
			// Uses the same -1 bounds and pwbSelection == 1 mapping as the public overload.
			customers = pdCustomer.getCustomersToInvoice(globalParam.getInvoiceFrequency().getID(),
					globalParam.isAllCustomers() ? -1 : globalParam.getMinCustomerNo(),
					globalParam.isAllCustomers() ? -1 : globalParam.getMaxCustomerNo(), false,
					globalParam.isExcludeCustomersInCluster(), allowedCustomerRentPeriods, globalParam.getInvoiceBU(),
					globalParam.isOnlyGenerateCorectionInv(), false,
					globalParam.getPwbSelection() == 1,
					globalParam.isCorectionsOnly(), false, false);
		}
		return customers;
	}

	protected InvoiceLogger invoiceLoggerForInvoiceJob(ScheduledProcessLogFile logFile) {
		// Builds a logger without calling initialize; only its processing log file is set.
		// doGenerate does not create its own logger when isRunFromInvoiceJob is true.
		InvoiceLogger il = new InvoiceLogger();
		il.setLogProcessing(logFile);
		return il;
	}

	public InvoiceEntities getInvoiceEntities() {
		// Returns the field itself, so callers work on the same object the generator uses.
		return invoiceEntities;
	}

	public void addInvoiceGenerated(InvoiceHeader invoiceHeader) {
		// The only way invoices enter the list returned by doGenerate. Duplicates are not checked.
		invoicesGenerated.add(invoiceHeader);
	}
}
