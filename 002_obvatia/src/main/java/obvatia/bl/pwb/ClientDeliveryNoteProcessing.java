/*
 * Closes residential client delivery notes batch by batch, then derives what depends on closing:
 * item stays and scans, delayed and late pieces, delivery and weighing history, line and note
 * prices, special charges, taxes and residential delivery notes kept as packing notes. closeBatch
 * drives the flow: for each batch it selects the open notes and closes each with
 * closeClientDeliveryNote, refreshes dates and routes of the batch's notes, closes presort
 * batches, sets the batch closed when allowed, and can call
 * generateResidentialDeliveryNotesForBatch. Settings and module flags are read once in initialize
 * from the current session's plant, and every method depends on them. recalculatePrices reruns the
 * pricing path on a batch's notes after deleting their special charges and taxes. Date and route
 * changes go through updateDeliveryDateAndRouteInfoOnCDN and updateCDNAndRDNrouteInfoInDB, which
 * also move linked packing notes.
 */
package obvatia.bl.pwb;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.InvoiceGenerator;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerLabelLayoutPrice;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDBatchPickUp;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDelNoteLineDelayed;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.IPDClientDeliveryNoteTax;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.IPDClientInvoiceCategoryProduct;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.dal.pwb.IPDPresortBatch;
import obvatia.dal.pwb.IPDReserveBoxesInBatch;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ClientDeliveryNoteProcessing implements MethodObject {
	
	/**
	 * Starts with the default bundle; initialize replaces it with the bundle for the session
	 * language, so messages built before initialize use the default locale.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("ClientDeliveryNoteProcessing_Res");
	
	/**
	 * Used to determine a stop when a route control exists; assigned nowhere in the methods shown
	 * here.
	 */
	private DeliveryService deliveryService;
	/**
	 * Supplies the highest-priority stock room and the stock decrease for new articles when the
	 * MAG module is present.
	 */
	private StockRoomService stockRoomService;
	/**
	 * Captured when the bean is constructed; every setting and module flag below is read for this
	 * session's current business unit plant, and closing user IDs come from its profile.
	 */
	private Session session = AppServer.getCurrentSession();
	/**
	 * Data-access delegates for the records this class reads and writes; each pd field is used
	 * directly by the methods below with no null checks.
	 */
	private IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private IPDClientDeliveryNote pdClientDeliveryNote;
	private IPDUniqueResidentialItem pdUniqueResidentialItem;
	private IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private IPDResidentialItemScan pdResidentialItemScan;
	private IPDClientDelNoteLineDelayed pdClientDelNoteLineDelayed;
	private IPDProduct pdProduct;
	private IPDCustomer pdCustomer;
	private IPDDeliveryHistory pdDeliveryHistory;
	private IPDClient pdClient;
	private IPDAddress pdAddress;
	private IPDDeliveryPoint pdDeliveryPoint;
	private IPDWeighingHistory pdWeighingHistory;
	private IPDBatch pdBatch;
	private IPDBatchPickUp pdBatchPickUp;
	private IPDDepartmentRoom pdDepartmentRoom;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDEmployee pdEmployee;
	/**
	 * Set in initialize from the PricesPDHelper bean and used to look up wash prices for lines and
	 * weight prices for notes.
	 */
	private IPricesPDHelper pdPrices;
	private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private IPDClientInvoiceCategory pdClientInvoiceCategory;
	private IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	private IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private IPDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;
	private IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private IPDCountry pdCountry;
	private IPDClientDeliveryNoteTax pdClientDeliveryNoteTax;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteContainer pdPackingNoteContainer;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDPresortBatch pdPresortBatch;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDRouteControl pdRouteControl;
	private IPDTransportArticle pdTransportArticle;
	private IPDPlant pdPlant;
	private IPDRoute pdRoute;
	private IPDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
	private IPDReserveBoxesInBatch pdReserveBoxesInBatch;
	private IPDCustomerActivities pdCustomerActivities;
	/**
	 * Passed to batch.getBatchProductionCode so that progress headers show the batch code in the
	 * plant's configured form.
	 */
	private int batchusage;
	/**
	 * When true, closing a note whose customer has out-registration 1 still copies scanned-in to
	 * scanned-out, but leaves counted-out as entered instead of copying counted-in.
	 */
	private boolean sysSetting_fillDefaultCountedOut;
	/**
	 * Only the value 1 makes updateDeliveryDateAndRouteInfoOnCDN look up or create a route control
	 * and a stop; any other value leaves both null.
	 */
	private int pwbRouteControlCreation;
	/**
	 * When non-zero and pwbScanByRoute is true, recomputed delivery dates come from
	 * computeRouteInfoUsingPackDeliveryBasics; otherwise they come from
	 * getNextDeliveryDateAtOutscan.
	 */
	private int pwbDelDateDetermination;
	/**
	 * Chooses between the route-aware date update, which fills route, stop number, route control
	 * and stop, and the plain update, which only sets the date and clears the route fields.
	 */
	private boolean pwbScanByRoute;
	/**
	 * With this module the plant used for route stops comes from the note's processing business
	 * unit; without it the session plant is used.
	 */
	private boolean hasINTERNALCALC;
	/**
	 * Gates every packing note update done alongside a client delivery note, and changes whether
	 * updateClientDeliveryNotesForBatch filters presort batches by presort number.
	 */
	private boolean hasRESIDENTDELNOTE;
	/**
	 * When present, each closed line gets its self-payment flag from the client's invoice category
	 * product and is stored again.
	 */
	private boolean hasMarkClientPaid;
	/**
	 * When present, closeBatch removes the batch's reserved boxes after residential delivery notes
	 * are generated.
	 */
	private boolean hasSPECIALRESIDENTIALSCANS;
	/**
	 * True only if the SPECIALRESIDENTIALSCANS module is present and its value equals "INV"; it
	 * then lets special scans become note lines for customers set to invoice them.
	 */
	private boolean isSpecialResidentialScansInvoiced = false;
	
	/**
	 * When 1, special charges are added only to notes that have lines or a positive gross weight;
	 * any other value adds them regardless.
	 */
	private int ssSCONCDNFORLABELS;
	
	/**
	 * Runs once after construction, so all flags stay fixed for the life of this prototype-scoped
	 * instance; a changed setting is seen only by a newly obtained bean.
	 */
	@PostConstruct
	public void initialize() throws ServerArchipelException {
			
		pdPrices = Main.getBean(PricesPDHelper.class);

		batchusage = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
				"BATCHCODEUSAGE");

		sysSetting_fillDefaultCountedOut = AppServer.getInstance().getBooleanSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "FILLDEFAULTCOUNTEDOUT");

		pwbDelDateDetermination = AppServer.getInstance().getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(),
				"PWBDELDATEDETERMNATION");

		pwbRouteControlCreation = AppServer.getInstance().getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(),
				"PWBROUTECONTROLCREATION");

		pwbScanByRoute = AppServer.getInstance().getBooleanSettingValue(
				session.getCurrentBusinessUnit().getPlant(),
				"PWBSCANBYROUTE");

		hasINTERNALCALC = AppServer.getInstance().hasModule(
				session.getCurrentBusinessUnit().getPlant().getCode(),
				"INTERNALCALC");
		hasRESIDENTDELNOTE = AppServer.getInstance().hasModule(
				session.getCurrentBusinessUnit().getPlant().getCode(),
				"RESIDENTDELNOTE");
		hasMarkClientPaid = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MARKCLIENTPAID");
		
		hasSPECIALRESIDENTIALSCANS = AppServer.getInstance().hasModule(
				session.getCurrentBusinessUnit().getPlant().getCode(),
				"SPECIALRESIDENTIALSCANS");	
		
		// getModuleValue is only asked when the module exists, and equals is called on its result,
		// so the flag is false whenever the module is absent.
		if(hasSPECIALRESIDENTIALSCANS){
			isSpecialResidentialScansInvoiced = AppServer.getInstance().getModuleValue(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"SPECIALRESIDENTIALSCANS").equals("INV");
		}	
		
		ssSCONCDNFORLABELS = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"SCONCDNFORLABELS");		
		
		// Reloads the bundle with the locale of the session language, so progress texts match the
		// user who started the run.
		res = ABSResourceBundle.getBundle("ClientDeliveryNoteProcessing_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		
	}
	
	/**
	 * Shorthand that closes without a presort filter (-1) and with both CDN and RDN printing
	 * enabled; the returned lists are discarded.
	 */
	public void closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN) throws ServerArchipelException {
		closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN, -1, true, true);
	}
	
	/**
	 * Returns a two-element list: the packing notes from the last
	 * generateResidentialDeliveryNotesForBatch call and the IDs of notes closed in the last batch
	 * that had open notes; either may be null. A ServerArchipelException or
	 * ProcessCancelledException stops the loop, is shown on the progress listener and handled, and
	 * is not rethrown; endProcess always runs.
	 */
	public ArrayList closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException {
			
		ArrayList result = new ArrayList(2);
		ArrayList rdns = null;	
		ArrayList notes = null;
		ArrayList noteIDs = null;
		
		// All progress texts go through this wrapper, and closeClientDeliveryNote and RDN
		// generation write to the same instance so one log covers the whole run.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		
		try {
			
			proxyPL.setMessage("");
			proxyPL.setMessage(res.getString(" proxyPL_Message"));
			proxyPL.setMessage(res.getString(" proxyPL_Message1")+session.getSysUserProfile().getName());			
			
			// The employee is loaded only for a positive ID; with 0 or less, null is passed on and
			// scan records created while closing carry no employee number.
			Employee employee = null;
			if (employeeID > 0) {
				employee = new Employee(employeeID);
				pdEmployee.loadInfo(employee);
				proxyPL.setMessage(res.getString("Employee")+employee.getName());				
			}
			
			proxyPL.setMessage(res.getString(" proxyPL_Message2")+new Timestamp(System.currentTimeMillis()));

			if(specificDelDate != null){
				proxyPL.setMessage(res.getString(" proxyPL_Message12")+ABSUtil.getABSDateFormatted(Locale.getDefault(), specificDelDate));
			}

			// Re-reads the RESIDENTDELNOTE module for this run; if the lookup fails, the error is
			// handled and the flag stays false, which lets every batch be set to closed.
			boolean hasResidentDelNote = false;
			try {
				hasResidentDelNote = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDENTDELNOTE");
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			
			Iterator it = batches.iterator();
			// One progress unit per batch; each note of a batch counts as one sub-unit further
			// down.
			progress.setNoOfUnitsBar(batches.size());
			boolean existPresortBatchesNotClosed = false; 
			
			while (it.hasNext()) {			
				
				Batch batch = (Batch) it.next();
								
				// Header naming year, week and batch code; the presort suffix appears only for a
				// positive presortNumber, e.g. batch code followed by the presort label and 2.
				proxyPL.setMessage(res.getString(" proxyPL_Message3")+batch.getYear()+" "+res.getString(" proxyPL_Message5")+batch.getWeek()+" "+res.getString(" proxyPL_Message6")+batch.getBatchProductionCode(batchusage)+ (presortNumber > 0 ? " " + res.getString("PresortNumber") + " " + presortNumber : ""));

				if (presortNumber > 0) {
					proxyPL.setMessage(res.getString("msgClosedOnlyForPresort") + " " + presortNumber);
				}
				
				// The three lines below draw a fixed-width table: columns of 11, 12, 10, 12, 12, 8
				// and 25 characters, matching the padding used for each note's messages in
				// closeClientDeliveryNote.
				proxyPL.setMessage(ABSUtil.rightPad("-", 90, '-'));
				proxyPL.setMessage(ABSUtil.rightPad(res.getString(" proxyPL_Message8"), 11,' ') + ABSUtil.rightPad(res.getString(" proxyPL_Message9"), 12, ' ')+ ABSUtil.rightPad(res.getString("Closing"), 10, ' ') + ABSUtil.rightPad(res.getString("Product"), 12, ' ') + ABSUtil.rightPad(res.getString("Size"), 12, ' ') + ABSUtil.rightPad(res.getString("Fin_"), 8, ' ') + ABSUtil.rightPad(res.getString("ID_Code"), 25, ' '));
				proxyPL.setMessage(ABSUtil.rightPad(res.getString(" proxyPL_Message10"), 11,' ') + ABSUtil.rightPad(res.getString(" proxyPL_Message11"), 12, ' ')+ ABSUtil.rightPad(res.getString("Status"), 10, ' ') + ABSUtil.rightPad("", 12, ' ') + ABSUtil.rightPad("", 12, ' ') + ABSUtil.rightPad(res.getString("method"), 8, ' '));
				proxyPL.setMessage(ABSUtil.rightPad("-", 90, '-'));
				
				// Selects this batch's notes with no closing date; in presort mode it also filters
				// on the presort number, otherwise on the closed flag being false.
				SelectionCriteria sc = new SelectionCriteria();	
				sc.addCondition("batch", 1, Long.valueOf(batch.getID()), 9);
				sc.addCondition("closingDate", 13, null, 9);

				if (presortNumber > 0) {
					sc.addCondition("presortNumber", 1, Integer.valueOf(presortNumber), 9);
				} else {
					sc.addCondition("closed", 1, Boolean.valueOf(false), 9);
				}
				
				notes = pdClientDeliveryNote.getCollection(sc);			
				
				if (notes != null && notes.size() > 0) {
					
					progress.setNoOfSubunitsBar(notes.size());
					noteIDs = new ArrayList(notes.size());
					Iterator noteIterator = notes.iterator();					
					while (noteIterator.hasNext()) {					
						// Reset for each note so that the first message of a note carries its
						// number and date and later messages of the same note are indented
						// instead.
						boolean display = false;
						ClientDeliveryNote cdn = (ClientDeliveryNote) noteIterator.next();
						// Closed verbosely and as a normal note (not a correction), so scans,
						// delays and stock are all processed.
						closeClientDeliveryNote(cdn, employee, batch, specificDelDate, proxyPL, display, true);
						progress.incrementSubUnitsBar();
						// noteIDs is rebuilt for each batch that has open notes and collects each
						// closed note's ID in selection order.
						noteIDs.add(Long.valueOf(cdn.getID()));						
					}
				}
				
				// Runs after all notes are closed, with the same presort number and specific date,
				// to refresh delivery dates and route info on the batch's notes.
				updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);

				// close presort batch if exists
				pdPresortBatch.closePresortBatch(batch.getID(), presortNumber);
				existPresortBatchesNotClosed = pdPresortBatch.existPresortBatchesNotClosed(batch.getID(), presortNumber);
				pdClientDeliveryNote.updateClosingDate(batch.getID(), presortNumber);
										  
				// Reloads the batch after the updates above, so the store below writes the current
				// record plus the closing fields.
				pdBatch.loadInfo(batch);

				// Get/set customer residential settings
				if (batch.getCustomer() != null && batch.getCustomer().getCustomerResidentialSettings() == null) {								
					CustomerResidentialSettings crs = new CustomerResidentialSettings(batch.getCustomer().getID());								
					pdCustomerResidentialSettings.loadInfo(crs, false);
					batch.getCustomer().setCustomerResidentialSettings(crs);								
				}

				// The batch is closed when the RESIDENTDELNOTE module is off, when it is not a
				// presort batch, or when RDNs are printed and no presort batch is left open.
				// Example: module on, presort batch, printRDN false keeps the batch open.
				if (!hasResidentDelNote || (printRDN && !existPresortBatchesNotClosed) || !batch.isPresortBatch()) {
					proxyPL.setMessage(res.getString("msgSettingBatchToClosed"));
					// Status value 4 is written together with closing date, closing user, optional
					// employee and the extra-handling flag in one store.
					batch.setStatus(4);
					batch.setClosingDate(new Date(System.currentTimeMillis()));
					batch.setClosingUser(session.getSysUserProfile());
					if (employeeID > 0) {
						batch.setEmployee(new Employee(employeeID));
					}
					batch.setExtrahandling(extraHandling);
					
					pdBatch.store(batch);
					// Remove Pick-Up
					
					pdBatchPickUp.removeBatchPickUpForBatch(batch.getID());
				}

				proxyPL.setMessage("");

				// Generate residental delivery notes. 
				if (generateRDN) {
					// Generated after the batch record is stored; rdns is replaced for each batch,
					// so only the last batch's packing notes reach the result.
					rdns = generateResidentialDeliveryNotesForBatch(proxyPL, batch, true, printCDN, printRDN, presortNumber, specificDelDate);
				}

				//removes unused boxes from residential item reserve, AFTER generate RDN
				if(hasSPECIALRESIDENTIALSCANS){
					pdReserveBoxesInBatch.removeBoxForBatch(batch.getID());
				}

				progress.incrementBar();				
			}
		} catch (ServerArchipelException | ProcessCancelledException e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
			
		} finally {
			proxyPL.endProcess(session);	
		}	
		
		// Fixed order of the returned list: index 0 holds the packing notes, index 1 the note IDs.
		result.add(rdns);
		result.add(noteIDs);
		
		return result;
	}
	
	/**
	 * Shorthand that closes a note as a normal, non-correction note.
	 */
	public void closeClientDeliveryNote(ClientDeliveryNote cdn, Employee employee, Batch batch, Date specificDelDate, ProxyCallbackProgressListener proxyPL, boolean display, boolean verbose) throws ServerArchipelException {
		closeClientDeliveryNote(cdn, employee, batch, specificDelDate, proxyPL, display, verbose, false);
	}
	
	/**
	 * Closes one note: for each line it updates scanned items, delayed or late pieces and
	 * quantities, writes delivery history, adjusts stock and prices, then copies address and name,
	 * stamps closing date and user, writes weighing history and prices the note. Throws if the
	 * customer has no residential settings. A correction note skips the scan, delay and late steps
	 * but still gets history and prices.
	 */
	public void closeClientDeliveryNote(ClientDeliveryNote clientDeliveryNote, Employee employee, Batch batch, Date specificDelDate, ProxyCallbackProgressListener proxyPL, boolean display, boolean verbose, boolean isCorrectionClientDelNote) throws ServerArchipelException {			
				
		// Three stay IDs resolved from fixed code pairs on every call; items are compared against
		// and moved between these stays below.
		long stayInscan = AppServer.getInstance().getStayID(5, 10, session.getLocale());
		long stayDelay = AppServer.getInstance().getStayID(5, 60, session.getLocale());
		long stayAtCustomer = AppServer.getInstance().getStayID(5, 20, session.getLocale());
		// The stock room is only looked up when the MAG module exists; stockRoom stays null
		// otherwise, which turns off the stock update further down.
		boolean useStockModule = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		// Transaction type 97 is stamped on every residential item scan this method creates.
		TransactionType transTypeSystemGenOutscan = new TransactionType(97L);
		StockRoom stockRoom = null;
		
		if(useStockModule) {
			stockRoom = stockRoomService.getStockRoomHighestPriority();
		}
		
		long idCust = 0;
		long idDept = 0;
		long idDP = 0;
			
		DateFormat.getInstance();

		DateFormat dateFormat = java.text.DateFormat.getDateInstance();

		Date today = new Date(System.currentTimeMillis());

		SelectionCriteria sc = null;

		int quantity = 0;

		// Get/set customer residential settings
		CustomerResidentialSettings crs = new CustomerResidentialSettings(clientDeliveryNote.getCustomer().getID());
		
		// Fails before any change is made when the customer has no residential settings; the
		// message comes from the resource bundle.
		if(!pdCustomerResidentialSettings.isResidentialCustomer(clientDeliveryNote.getCustomer().getID())){
			throw new ServerArchipelException(res.getString("msgNoCustomerResidentialSettings"));			
		}
		// Settings are loaded fresh here and attached to the customer, replacing any object
		// closeBatch set earlier, and every later step of this note reads outRegistration and the
		// print-price mode from them.
		pdCustomerResidentialSettings.loadInfo(crs);
		clientDeliveryNote.getCustomer().setCustomerResidentialSettings(crs);

		idCust = clientDeliveryNote.getCustomer().getID();
		// Department and distribution point come from the note's distribution point and key the
		// delivery and weighing history together with the customer.
		DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(clientDeliveryNote.getID());
		idDept = dp.getDepartment().getID();
		idDP = dp.getID();

		// Read for each note; 0 makes history and taxes use outgoing quantities and the delivery
		// date, any other value uses incoming quantities and the batch date.
		int clientInvoicedBasedOn = AppServer.getInstance().getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(),
				"CLIENTINVOICEDBASEDON");

		ArrayList lines = pdClientDeliveryNoteLine.loadAll(clientDeliveryNote.getID());

		// add the special scans as client delivery note lines when they are invoiced for this customer
		if(	isSpecialResidentialScansInvoiced && 
			clientDeliveryNote.getCustomer().getCustomerResidentialSettings().getInvoiceSpecialScans() == 1){
			clientDeliveryNote.setClientDeliveryNoteLines(lines);
			processSpecialScans(clientDeliveryNote);
			lines = clientDeliveryNote.getClientDeliveryNoteLines();
		}

		// Customer data is loaded once per note before the lines, only when there are lines.
		if (lines != null && lines.size() > 0) {
			pdCustomer.loadInfo(clientDeliveryNote.getCustomer());
			Iterator lineIterator = lines.iterator();
			while (lineIterator.hasNext()) {
				ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) lineIterator.next();

				// In case of correction note do not create uniqueresidential item 
				if(!isCorrectionClientDelNote) {
					
					// Fetches the scans whose inscan line is this line; each scan carries the
					// residential item it registered.
					SelectionCriteria sc2 = new SelectionCriteria();
					sc2.addCondition("INSCANCLIENTDELNOTELINE_ID", 1, Long.valueOf(cdnl.getID()), 9);
					ArrayList scans = pdClientDeliveryNoteLineScan.getCollection(sc2);

					if (scans != null) {
						Iterator scanIterator = scans.iterator();
						while (scanIterator.hasNext()) {
							ClientDeliveryNoteLineScan cdnls = (ClientDeliveryNoteLineScan) scanIterator.next();
							UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();

							// Out-registration 1: every scanned item is treated as delivered,
							// moved to the at-customer stay with a fresh stay and outscan time,
							// and its wash count raised by one.
							if (crs.getOutRegistration() == 1) {
								// The item is first loaded as a product item; if no product data
								// exists, it falls back to a plain item with the same ID, and the
								// base record is loaded in both cases.
								UniqueResidentialItem urip = new UniqueResidentialItemProduct(uri.getID());
								try {
									pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct)urip);
								} catch (NoDataFoundException ndfe) {
									urip = new UniqueResidentialItem(uri.getID());
								} 
								pdUniqueResidentialItem.loadInfo(urip);

								urip.setLastStay(urip.getStay());
								urip.setStay(new Stay(stayAtCustomer));
								urip.setLastStayDate(new Timestamp(System.currentTimeMillis()));
								urip.setLastOutScanDate(new Timestamp(System.currentTimeMillis()));
								urip.setNumberOfWashes(urip.getNumberOfWashes()+1);
								pdUniqueResidentialItem.store(urip);
								
								// A residential item scan record is only written for product
								// items; plain items get the stay change and the outscan fields on
								// the scan but no scan record.
								if(urip instanceof UniqueResidentialItemProduct){
									
									// create ResidentialItemScan
									ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), (UniqueResidentialItemProduct) urip, clientDeliveryNote.getRoute(), transTypeSystemGenOutscan);

									if(employee != null)
										ris.setEmployeeNumber(employee.getEmployeeNumber());
									
									ris.setCustomer(clientDeliveryNote.getCustomer());
									ris.setBatchNumber(batch.getBatchNumber());
									ris.setBatch(batch);
									ris.setClientDeliveryNoteNumber(clientDeliveryNote.getNoteNumber());
									ris.setClientDeliveryNoteLine(cdnl);
									pdResidentialItemScan.create(ris);
								}
								
								// Outscan line is set to the same line as the inscan, closing the
								// scan on the note it arrived on.
								cdnls.setOutscanClientDeliveryNoteLine(cdnls.getInscanClientDeliveryNoteLine());
								cdnls.setOutscanTimestamp(new Timestamp(System.currentTimeMillis()));
								pdClientDeliveryNoteLineScan.store(cdnls);

							}
							// Out-registration 0 and the item is still in the inscan stay: it is
							// moved to the delay stay and reported as delayed.
							if (crs.getOutRegistration() == 0 && uri.getStay().getID() == stayInscan) {
								pdUniqueResidentialItem.loadInfo(uri);
								uri.setLastStay(uri.getStay());
								uri.setStay(new Stay(stayDelay));
								uri.setLastStayDate(new Timestamp(System.currentTimeMillis()));
								pdUniqueResidentialItem.store(uri);
								// First message of a note: note number padded to 11 and date to
								// 12; later messages start with 23 blanks, e.g. "1001
								// 01.02.20    Delayed  ...". The specific date is shown when
								// given. display is a local copy, so the caller's value never
								// changes.
								if (verbose) {
									String msg = "";
									if (!display) {
										msg = ABSUtil.rightPad(clientDeliveryNote.getNoteNumber() + "", 11, ' ') +
										ABSUtil.rightPad(dateFormat.format(specificDelDate != null ? specificDelDate : clientDeliveryNote.getDeliveryDate()), 12, ' ');
									} else {
										msg = ABSUtil.rightPad("", 23, ' ');
									}
									msg += ABSUtil.rightPad(res.getString("Delayed"), 10, ' ') + 
									ABSUtil.rightPad(cdnl.getProduct().getCode(), 12, ' ') + 
									ABSUtil.rightPad(cdnl.getSizeDefinition().getCode(), 12, ' ') + 
									ABSUtil.rightPad(cdnl.getFinishingMethod().getCode(), 8, ' ') + 
									ABSUtil.rightPad(uri.getPrimaryid(), 25, ' ');
									
									proxyPL.setMessage(msg);
									display = true;
								}
							}
						}							
					}
					
					// Delayed ?
					if (crs.getOutRegistration() == 0) {
						// One delayed record per missing piece. Example: counted in 5, counted out
						// 3 gives two records linked to this line.
						if (cdnl.getQtyCountedIn() > cdnl.getQtyCountedOut()) {
							int i;
							for (i = 0; i < (cdnl.getQtyCountedIn() - cdnl.getQtyCountedOut()); i++) {	  
								ClientDelNoteLineDelayed cdnld = new ClientDelNoteLineDelayed();
								cdnld.setDeliveryLine(cdnl);
								pdClientDelNoteLineDelayed.create(cdnld);	  
							}
						}
					}	
					
					// Late ?
					if (crs.getOutRegistration() == 0 && cdnl.getQtyCountedIn() < cdnl.getQtyCountedOut()) {
						int qty = cdnl.getQtyCountedOut() - cdnl.getQtyCountedIn();
						sc = new SelectionCriteria();
						sc.addCondition("deliveredLine", 13, null, 9);
						sc.addCondition("creditDate", 13, null, 9);
						sc.addCondition("product", 1, Long.valueOf(cdnl.getProduct().getID()), 9);
						sc.addCondition("sizedefinition", 1, Long.valueOf(cdnl.getSizeDefinition().getID()), 9);
						sc.addCondition("finishingmethod", 1, Long.valueOf(cdnl.getFinishingMethod().getID()), 9);
						sc.addCondition("client", 1, Long.valueOf(clientDeliveryNote.getClient().getID()), 9);
						ArrayList delays = pdClientDelNoteLineDelayed.getCollection(sc);
						if (delays != null) {
							Iterator delayIterator = delays.iterator();
							// Stops when the surplus is used up or no records remain; a surplus
							// larger than the open records is left unmatched.
							while (delayIterator.hasNext() && qty > 0) {
								ClientDelNoteLineDelayed del = (ClientDelNoteLineDelayed) delayIterator.next();
								del.setDeliveredLine(cdnl);
								del.setCreditDate(new Date(System.currentTimeMillis()));
								pdClientDelNoteLineDelayed.store(del);
								qty--;
							}							
						}
						
						if (verbose) {
							String msg ="";
							if (!display) {
								msg = ABSUtil.rightPad(clientDeliveryNote.getNoteNumber() + "", 11, ' ')+
								ABSUtil.rightPad(dateFormat.format(specificDelDate != null ? specificDelDate : clientDeliveryNote.getDeliveryDate()), 12, ' ');
							} else {
								msg = ABSUtil.rightPad("", 23, ' ');
							}
							msg += ABSUtil.rightPad(res.getString("Late"), 10, ' ') +
							ABSUtil.rightPad(cdnl.getProduct().getCode(), 12, ' ') + 
							ABSUtil.rightPad(cdnl.getSizeDefinition().getCode(), 12, ' ') +
							ABSUtil.rightPad(cdnl.getFinishingMethod().getCode(), 8, ' ');
							proxyPL.setMessage(msg);
							display = true;								
						}							
					}
					
					// Residental Customer
					if (crs.getOutRegistration() == 1) {
						cdnl.setQtyScannedOut(cdnl.getQtyScannedIn());
						if(!sysSetting_fillDefaultCountedOut){
							cdnl.setQtyCountedOut(cdnl.getQtyCountedIn());
						}
						pdClientDeliveryNoteLine.store(cdnl);
						
						POUpdateInfo poupdate = PersistenceDelegate.getPOUpdateInfo("CLIENTDELIVERYNOTELINE", cdnl.getID(), session.getLocale());
						cdnl.setSystemUserID(poupdate.getSystemUserID());
						cdnl.setTimestamp(poupdate.getTimestamp());
					}					
				}

				// Sum over all lines of scanned-out plus counted-out, whatever the invoicing
				// basis; it drives per-piece special charges of the note. Example: lines with 2+1
				// and 4+0 give 7.
				quantity += (cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());

				// Update Delivery History
				createDeliveryHistory(clientDeliveryNote, specificDelDate, batch, cdnl, idCust, idDept, idDP, today, false);

				// MAG: remove stock (only new articles)
				if (!isCorrectionClientDelNote && useStockModule && stockRoom != null 
					&& cdnl.getProduct().getTypeOfMerchandise() == 3 
					&& cdnl.getProduct().isRecordPassiveStock()) {
					stockRoomService.updateNonUniqueStockForNEW(stockRoom.getID(), cdnl.getProduct().getID(), cdnl.getSizeDefinition().getID(), (-(cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut())), clientDeliveryNote.getNoteNumber(), null);
				}
				
			   // After storing, the update info is reloaded for the same reason as above: the line
			   // may be stored again when its price changes.
			   if(hasMarkClientPaid) {
			       cdnl.setSelfPayment(pdClientInvoiceCategoryProduct.getClientInvoiceCategoryProductSelfPaid(clientDeliveryNote.getClient().getID(), cdnl.getProduct().getID(), cdnl.getSizeDefinition().getID(), cdnl.getFinishingMethod().getID()));
			       pdClientDeliveryNoteLine.store(cdnl);
			       
			       POUpdateInfo poupdate = PersistenceDelegate.getPOUpdateInfo("CLIENTDELIVERYNOTELINE", cdnl.getID(), session.getLocale());
                   cdnl.setSystemUserID(poupdate.getSystemUserID());
                   cdnl.setTimestamp(poupdate.getTimestamp());
			   }
			   
				// Calculate Price on delivery note lines
				calculatePriceOnClientDeliveryNoteLine(clientDeliveryNote, cdnl, crs);

			}

		} else if (lines != null && (clientDeliveryNote.getOrigin() != 8 ||
				clientDeliveryNote.getCorrectionClientDelNote() != null)) { 
			
			// Update client delivery note date
			if(specificDelDate != null){
				
				if ( ABSUtil.compareSQLDates( clientDeliveryNote.getDeliveryDate(), specificDelDate ) != 0 ) {					
					updateDeliveryDateAndRouteInfoOnCDN(clientDeliveryNote, specificDelDate, null, true, false);
				}
					
			} else {
				
				// The batch date is set to today during the recomputation so delivery dates are
				// derived from the closing day, then restored.
				Date saveDate = batch.getBatchDate();	
				batch.setBatchDate(today);
				
				// Only notes due today or earlier get a new date; future dates are kept.
				if (ABSUtil.compareSQLDates(clientDeliveryNote.getDeliveryDate(), today) <= 0) {
					
				   if (pwbScanByRoute && pwbDelDateDetermination != 0) {					
					   pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(batch, clientDeliveryNote.getClient(), true, clientDeliveryNote);
					   updateCDNAndRDNrouteInfoInDB(clientDeliveryNote, null, true, false);						   
				   } else {																	   
					    // The client's typed department is preferred; otherwise the department is
					    // looked up by client ID.
					    Department department = clientDeliveryNote.getClient().getDepartmentByTypeOfClient() != null ?
					    		clientDeliveryNote.getClient().getDepartmentByTypeOfClient() : new Department(pdClient.getClientDepartmentID(clientDeliveryNote.getClient().getID()));									
				     	Date recalculatedDate = pwbProcedures.getNextDeliveryDateAtOutscan(clientDeliveryNote.getCustomer(), batch, department);					    	
						updateDeliveryDateAndRouteInfoOnCDN(clientDeliveryNote, recalculatedDate, null, true, false);
					} 
				}
				
				batch.setBatchDate(saveDate);
			}
		}
		
		// The client is reloaded by ID so its concrete type decides where the delivery address
		// comes from.
		Client client = pdClient.getClientByID(clientDeliveryNote.getClient().getID());
		DeliveryPoint delp = null;

		// A resident client gets its room number, and its delivery point through the room's
		// distribution point; every other client is cast to a private person with its own delivery
		// point.
		if (client instanceof ClientResident) {
			pdDepartmentRoom.loadInfo(((ClientResident) client).getDepartmentRoom());
			clientDeliveryNote.setRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
			pdDistributionPoint.loadInfo(((ClientResident) client).getDepartmentRoom().getDistributionPoint());
			delp = ((ClientResident) client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();
		} else {
			delp = ((ClientPrivatePerson) client).getDeliveryPoint();
		}

		// Copies street, zip and city from the delivery address, replacing a null zip with an
		// empty string.
		if (delp != null) {
			pdDeliveryPoint.loadInfo(delp);
			pdAddress.loadInfo(delp.getDeliveryAddress());

			clientDeliveryNote.setStreet(delp.getDeliveryAddress().getStreet());
			clientDeliveryNote.setZipCode((delp.getDeliveryAddress().getZipCode() != null ? delp.getDeliveryAddress().getZipCode() : ""));
			clientDeliveryNote.setCity(delp.getDeliveryAddress().getCity());
		}

		// A private person without a delivery point keeps a name already on the note; all others
		// get the client's current name.
		boolean notUpdateName = false;
		if (client instanceof ClientPrivatePerson && delp == null && clientDeliveryNote.getName() != null) {
			notUpdateName = true;
		}

		if(!notUpdateName){
			clientDeliveryNote.setName(client.getName());				
		}

		// The closing date and user are stored before history and prices, so a later failure
		// leaves the note closed.
		clientDeliveryNote.setClosingDate(new Timestamp(System.currentTimeMillis()));
		clientDeliveryNote.setClosingUserID(session.getSysUserProfile().getID());		
		pdClientDeliveryNote.store(clientDeliveryNote);

		// Create Weighing history
		boolean updateWeight = createWeighigHistory(clientDeliveryNote, batch, idCust, idDept, idDP);

		// Calculate price totals of weight and specialRegistrations
		calculatePriceOnClientDeliveryNote(clientDeliveryNote, 
										   client, 
										   quantity, 
										   lines, 
										   updateWeight, 
										   true,
										   clientInvoicedBasedOn,
										   Main.getBean(InvoiceGenerator.class));
	
		// Write result (everything OK)
		if (verbose && !display) {
			String msg = ABSUtil.rightPad(clientDeliveryNote.getNoteNumber() + "", 11, ' ')+ABSUtil.rightPad(dateFormat.format(clientDeliveryNote.getDeliveryDate()), 12, ' ') + res.getString("OK");
			proxyPL.setMessage(msg);						
		}	
	}
	
	/**
	 * Adds one line's pieces to the delivery history row for customer, department, distribution
	 * point, product, size, finishing method, date and processing business unit, creating the row
	 * if absent; substract removes them instead. Also moves the note's delivery date before the
	 * row date is chosen.
	 */
	public void createDeliveryHistory(ClientDeliveryNote clientDeliveryNote, Date specificDelDate, Batch batch, ClientDeliveryNoteLine cdnl, long idCust, long idDept, long idDP, Date today, boolean substract) throws ServerArchipelException{
		
		// Read on each call, so a note with many lines reads the setting once per line.
		int clientInvoicedBasedOn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CLIENTINVOICEDBASEDON");		
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		
		long idProd = cdnl.getProduct().getID();
		long idSize = cdnl.getSizeDefinition().getID();
		
		// Loads the product so isPack and the invoicing business unit below see current data.
		pdProduct.loadInfo(cdnl.getProduct());	
		
		// Update client delivery note date if different
		if(specificDelDate != null) {
			if ( ABSUtil.compareSQLDates( clientDeliveryNote.getDeliveryDate(), specificDelDate ) != 0 ) {
				 updateDeliveryDateAndRouteInfoOnCDN(clientDeliveryNote, specificDelDate, null, true, false);
			 }
		} else if (clientDeliveryNote.getOrigin() != 8 ||
				clientDeliveryNote.getCorrectionClientDelNote() != null) { 
			
			// As in closeClientDeliveryNote, the batch date is set to today while the new date is
			// computed and restored afterwards.
			Date saveDate = batch.getBatchDate();
			batch.setBatchDate(today);
			
			if (ABSUtil.compareSQLDates(clientDeliveryNote.getDeliveryDate(), today) <= 0) {				
			    if (pwbScanByRoute && pwbDelDateDetermination != 0) {					   
				    pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(batch, clientDeliveryNote.getClient(), true, clientDeliveryNote);
					updateCDNAndRDNrouteInfoInDB(clientDeliveryNote, null, true, false);						   
			    } else {										
				    Department department = clientDeliveryNote.getClient().getDepartmentByTypeOfClient() != null ?
				    		clientDeliveryNote.getClient().getDepartmentByTypeOfClient() : new Department(pdClient.getClientDepartmentID(clientDeliveryNote.getClient().getID()));
				    		Date recalculatedDate = pwbProcedures.getNextDeliveryDateAtOutscan(clientDeliveryNote.getCustomer(), batch, department);
				    		updateDeliveryDateAndRouteInfoOnCDN(clientDeliveryNote, recalculatedDate, null, true, false);
				        }
			    } 
				
			batch.setBatchDate(saveDate);
		}
		
		// Update Delivery History
		DeliveryHistory dh = null;
		// Setting 0 uses the specific date if given, else the note's delivery date; any other
		// value uses the batch date. The same choice is repeated when a row is created.
		Date dateToSearch = null;
		
		if(clientInvoicedBasedOn == 0){
			if(specificDelDate != null){
				dateToSearch = specificDelDate;
			} else {
				dateToSearch = clientDeliveryNote.getDeliveryDate();
			}		
		}else {
			dateToSearch = batch.getBatchDate();			
		}

		// Pack products are looked up with indication 3 and others with 1, and the product itself
		// is also passed as parent pack product, so each pack and non-pack line lands on its own
		// row.
		dh = (DeliveryHistory) pdDeliveryHistory.getUnique(true, idCust, idDept, idDP, idProd, idSize, cdnl.getFinishingMethod().getID(), dateToSearch, clientDeliveryNote.getProcessBU().getID(), idProd, (cdnl.getProduct().isPack() ? (short) 3 : (short) 1));
		
		if (dh == null) {									
			// The parent product ID is stored with a new row alongside the pack product, which is
			// the line's own product.
			long parentID = pdProduct.getParentProductId(cdnl.getProduct().getID());
			dh = new DeliveryHistory();      
			dh.setCustomerLink(new CustomerLink(idCust));
			dh.setDepartmentLink(new DepartmentLink(idDept));
			dh.setDistributionPointLink(new DistributionPointLink(idDP));
			dh.setProductLink(new ProductLink(idProd));
			dh.setParentPackProductID(idProd);
			dh.setParentProductID(parentID);
			dh.setSizeDefinitionLink(new SizeDefinitionLink(idSize));  
			dh.setFinishingMethod(new FinishingMethod(cdnl.getFinishingMethod().getID()));
			dh.setCurrency(new Currency(clientDeliveryNote.getCustomer().getCurrency().getID()));
			
			if(clientInvoicedBasedOn == 0){
				if(specificDelDate != null){
					dh.setDeliveryDate(specificDelDate);
				} else {
					dh.setDeliveryDate(clientDeliveryNote.getDeliveryDate());
				}		
			}else {
				dh.setDeliveryDate(batch.getBatchDate());
			}		
			// Day of week, week and week-based year come from the chosen delivery date, so a date
			// in the first days of January can belong to the previous year's last week.
			dh.setDayNumber(ABSUtil.getABSDayOfWeek(dh.getDeliveryDate()));
			dh.setWeek(ABSUtil.getWeekNumber(dh.getDeliveryDate()));
			dh.setYear(ABSUtil.getYearNumberOfWeek(dh.getDeliveryDate()));
			dh.setAmountOrdered(0);
			
			// substract stores a negative amount for a new row. Example: outgoing basis, scanned
			// out 4 and counted out 1 gives -5; otherwise +5.
			if(substract){
				if(clientInvoicedBasedOn == 0){				
					dh.setAmountDelivered(0 - cdnl.getQtyScannedOut() - cdnl.getQtyCountedOut());
				}else {
					dh.setAmountDelivered(0 - cdnl.getQtyScannedIn() - cdnl.getQtyCountedIn());
				}
			}else {
				if(clientInvoicedBasedOn == 0){				
					dh.setAmountDelivered(cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());
				}else {
					dh.setAmountDelivered(cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn());
				}
			}
			if (cdnl.getProduct().isPack()) {
				dh.setPackIndication((short) 3);       
			} else {
				dh.setPackIndication((short) 1);      
			}
			dh.setProcessBusinessUnit(new BusinessUnit(clientDeliveryNote.getProcessBU().getID()));
			// The note's invoice business unit wins; without it the unit is derived from customer
			// and product.
			if(clientDeliveryNote.getInvoiceBU() != null){
				dh.setInvoiceBusinessUnit(new BusinessUnit(clientDeliveryNote.getInvoiceBU().getID()));
			} else {
				dh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(idCust, idProd));
			}				
			pdDeliveryHistory.create(dh);
		
		}else {
			
			// An existing row is adjusted by the same quantities. Example: delivered 10, incoming
			// basis, scanned in 3 and counted in 2 gives 15, or 5 when subtracting.
			if(substract){
				if(clientInvoicedBasedOn == 0){				
					dh.setAmountDelivered(dh.getAmountDelivered() - cdnl.getQtyScannedOut() - cdnl.getQtyCountedOut());
				}else {
					dh.setAmountDelivered(dh.getAmountDelivered() - cdnl.getQtyScannedIn() - cdnl.getQtyCountedIn());
				}
			}else {
				if(clientInvoicedBasedOn == 0){				
					dh.setAmountDelivered(dh.getAmountDelivered() + cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());
				}else {
					dh.setAmountDelivered(dh.getAmountDelivered() + cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn());
				}
			}
			pdDeliveryHistory.store(dh);		
		}
	}
	
	/**
	 * Adds the note's soil weight (gross minus tare) to the weighing history row for customer,
	 * department, distribution point, weighing category, date and processing business unit,
	 * creating it if absent. Example: gross 12.5, tare 2.5 adds 10. Returns whether any weight was
	 * recorded.
	 */
	public boolean createWeighigHistory(ClientDeliveryNote clientDeliveryNote, Batch batch, long idCust, long idDept, long idDP) throws ServerArchipelException{
		
		int clientInvoicedBasedOn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CLIENTINVOICEDBASEDON");
		boolean updateWeight = false;
		
		if (clientDeliveryNote.getWeighingCategory() != null && clientDeliveryNote.getGrossWeight() != 0) {
			
			updateWeight = true;
			long idWC = clientDeliveryNote.getWeighingCategory().getID();			
							
			// Setting 0 keys the row on the note's delivery date, any other value on the batch
			// date; a specific delivery date plays no part here.
			WeighingHistory wh = (WeighingHistory) pdWeighingHistory.getUnique(idCust, idDept, idDP, idWC, clientInvoicedBasedOn == 0 ? clientDeliveryNote.getDeliveryDate() : batch.getBatchDate(), clientDeliveryNote.getProcessBU().getID()); 
			
			if (wh == null) {
				
				wh = new WeighingHistory();
				wh.setCustomerLink(new CustomerLink(idCust));
				wh.setDepartmentLink(new DepartmentLink(idDept));
				wh.setDistributionPointLink(new DistributionPointLink(idDP));
				wh.setWeighingCategoryLink(new WeighingCategoryLink(idWC));
				if(clientInvoicedBasedOn == 0){
					wh.setWeighingDate(clientDeliveryNote.getDeliveryDate());
				}else {
					wh.setWeighingDate(batch.getBatchDate());
				}
				
				wh.setDayNumber(ABSUtil.getABSDayOfWeek(wh.getWeighingDate()));
			  	wh.setWeek(ABSUtil.getWeekNumber(wh.getWeighingDate()));
			  	wh.setYear(ABSUtil.getYearNumberOfWeek(wh.getWeighingDate()));
			  	wh.setSoilWeight(clientDeliveryNote.getGrossWeight() - clientDeliveryNote.getTareWeight());
			  	wh.setCleanWeight(0);
			  	wh.setProcessBusinessUnit(clientDeliveryNote.getProcessBU());
			  	// A new row takes the invoice unit from the note, or the processing unit when none
			  	// is set; clean weight starts at 0.
			  	wh.setInvoiceBusinessUnit(clientDeliveryNote.getInvoiceBU() == null ? clientDeliveryNote.getProcessBU() : clientDeliveryNote.getInvoiceBU()); 		
				pdWeighingHistory.create(wh);
			} else {
				wh.setSoilWeight(wh.getSoilWeight() + clientDeliveryNote.getGrossWeight() - clientDeliveryNote.getTareWeight());
				pdWeighingHistory.store(wh);		
			}   
		}	
		return updateWeight;
	}
	
	/**
	 * Calculate Price on Client Delivery Note Line
	 * 
	 * @param cdn
	 * @param cdnl
	 * @param crs
	 * @return
	 * @throws ServerArchipelException
	 */
	private boolean calculatePriceOnClientDeliveryNoteLine(ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl, CustomerResidentialSettings crs) throws ServerArchipelException {
		// Prices read as null count as 0.0 when comparing old and new, so a change from null to 0
		// is not detected and not stored.
		double oldPrice = 0.0;
		double oldPrice2 = 0.0;
		
		if (cdnl.getPrice() != null) {
			oldPrice = cdnl.getPrice().doubleValue();
		}
		
		if (cdnl.getPriceOnDelNote() != null) {
			oldPrice2 = cdnl.getPriceOnDelNote().doubleValue();
		}
		
		// Price type 1 gives the line's wash price; with no result the price is cleared.
		GenericWashPrice gwp = pdPrices.findWashPrice(1, cdn.getCustomer().getID(),
				cdnl.getProduct().getID(), cdnl.getSizeDefinition().getID(),
				cdnl.getFinishingMethod().getID(), cdn.getDeliveryDate(), -1);
		
		if (gwp != null) {
			cdnl.setPrice(gwp.getPrice());
		} else {
			cdnl.setPrice(null);
		}
		// Price type 3 gives the price shown on the delivery note, kept only if it is a
		// customer-specific price and the customer's print mode is 2 or higher; otherwise it is
		// cleared.
		gwp = pdPrices.findWashPrice(3, cdn.getCustomer().getID(), 
				cdnl.getProduct().getID(), 
				cdnl.getSizeDefinition().getID(), 
				cdnl.getFinishingMethod().getID(), 
				cdn.getDeliveryDate(), -1);
		
		if (gwp != null && gwp instanceof CustomerWashPrice  && crs.getPrintPriceOnDelNote() >= 2) {
			cdnl.setPriceOnDelNote(gwp.getPrice());
		} else {
			cdnl.setPriceOnDelNote(null);
		}
	
		double newPrice = 0.0;
		double newPrice2 = 0.0;
		if (cdnl.getPrice() != null) {
			newPrice = cdnl.getPrice().doubleValue();
		}
		if (cdnl.getPriceOnDelNote() != null) {
			newPrice2 = cdnl.getPriceOnDelNote().doubleValue();
		}
		
		// The line is stored only when either price moved. Example: old 1.20 and new 1.35 stores;
		// 1.20 and 1.20 does not.
		boolean changed = (oldPrice != newPrice) || (oldPrice2 != newPrice2);
		
		if (changed) {
			pdClientDeliveryNoteLine.store(cdnl);
		}

		return changed;
	}
	
	/**
	 * Calculate Price on Client Delivery Note	
	 * 
	 * @param cdn
	 * @param client
	 * @param quantity
	 * @param lines
	 * @param updateWeight
	 * @param updatePrintQueue
	 * @param clientInvoicedBasedOn
	 * @return
	 * @throws ServerArchipelException
	 */
	private boolean calculatePriceOnClientDeliveryNote(ClientDeliveryNote cdn, Client client, int quantity, ArrayList lines, boolean updateWeight, boolean updatePrintQueue, int clientInvoicedBasedOn, InvoiceGenerator invoiceGenerator) throws ServerArchipelException {
	
		// Gathers the special charges created for this note so createTaxes can include them.
		ArrayList specialCharges = new ArrayList();
		WeighingCategoryPerCustomer wcc = null;
		boolean changed = false;
		
		// Weight pricing applies only with invoice method 2; changed is set when the found price
		// differs from the note's current weight price, and the invoice weight is always reset to
		// gross minus tare.
		if (updateWeight) {

			wcc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(cdn.getCustomer().getID(),cdn.getWeighingCategory().getID(), cdn.getDeliveryDate());	
			
			if (wcc != null && wcc.getInvoiceMethod() == 2) {
				
				GenericPrice gp = pdPrices.findPrice(5, wcc, cdn.getDeliveryDate());
				if (gp != null) {
					if (gp.getPrice() != cdn.getWeightPrice()) {
						changed = true;
					}
					cdn.setWeightPrice(gp.getPrice());
				}
			}	
			
			cdn.setInvoiceWeight(cdn.getGrossWeight() - cdn.getTareWeight());
		}
		
		long idInvoiceCategory = 0;
		
		// A failed lookup is swallowed and leaves the category at 0, which skips the minimum
		// weight and loads charges for category 0.
		try {
			idInvoiceCategory = HelperService.getIDByCode("CLIENTBILLINGINFO", "CLIENT_ID", "CLIENTINVOICECATEGORY_ID",Long.valueOf(client.getID()));
		} catch (ServerArchipelException exc) {
			// no invoice category
		}

		boolean isSpecialChargePieceRent = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SPECIALCHARGEDELPIECERENT");
		
		if (idInvoiceCategory > 0) {
			ClientInvoiceCategory ic = new ClientInvoiceCategory(idInvoiceCategory);
			pdClientInvoiceCategory.loadInfo(ic);
		
			// Raises a low invoice weight to the category minimum; negative weights are left
			// alone. Example: minimum 5, weight 3 becomes 5; weight -1 stays.
			if (updateWeight && cdn.getInvoiceWeight() < ic.getMinimumInvoiceWeight() && cdn.getInvoiceWeight() >= 0) {
				cdn.setInvoiceWeight(ic.getMinimumInvoiceWeight());
			}
		} 
		
		// Special charges, print queue prices and taxes are all handled only with the FAKT module;
		// without it none are created.
		if (AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "FAKT")) {
			ArrayList charges = pdClientInvoiceCategoryCharge.loadAll(idInvoiceCategory);
		
			int qty = 0;
			if (charges != null) {
				
				Iterator chargeIterator = charges.iterator();
				while (chargeIterator.hasNext()) {					
					ClientInvoiceCategoryCharge cicc = (ClientInvoiceCategoryCharge) chargeIterator.next();

					// For fixed-amount charges of frequency 5 with pieces delivered and piece rent
					// off, the charge quantity comes from a query on this note and charge.
					if (cicc.isFixedAmount() && cicc.getFrequency() == 5 && quantity > 0 && !isSpecialChargePieceRent) {
						qty = pdClientDeliveryNote.getSpecialChargeQty(cicc.getID(), cdn.getID(), clientInvoicedBasedOn);						
					}			
					
					// With SCONCDNFORLABELS set to 1, a note without lines and without positive
					// gross weight gets no special charges.
					if( (ssSCONCDNFORLABELS != 1 || lines.size() > 0 || cdn.getGrossWeight() > 0) ){

						ClientDeliveryNoteSpecCharge cdnsc = null;

						// Frequency 6 always adds quantity 1; frequency 5 adds the queried
						// quantity, or with piece rent the note's piece total. Example: piece rent
						// on and 12 pieces gives a charge of quantity 12.
						if (cicc.isFixedAmount() && (cicc.getFrequency() == 6	|| (cicc.getFrequency() == 5 && (!isSpecialChargePieceRent ? qty > 0 : quantity > 0)))) {											
	
							cdnsc = new ClientDeliveryNoteSpecCharge();
							cdnsc.setClientDeliveryNote(cdn);
							cdnsc.setSpecialCharge(cicc);
							if (cicc.getFrequency() == 6) {
								cdnsc.setQuantity(1);
							} else {
								cdnsc.setQuantity(!isSpecialChargePieceRent ? qty : quantity);
							}
	
							// The new amount applies from the charge's start date onward; earlier
							// delivery dates use the old amount.
							if (ABSUtil.compareSQLDates(cicc.getStartDate(), cdn.getDeliveryDate()) <= 0) {
								cdnsc.setPrice(cicc.getNewAmount());
							} else {
								cdnsc.setPrice(cicc.getOldAmount());
							}
							cdnsc.setPriceOnDelNote(cicc.getPriceondelnote());
							// A unique constraint failure means the charge already exists for this
							// note; its ID is looked up and the stored record loaded, so the tax
							// step still sees it.
							try {
								pdClientDeliveryNoteSpecCharge.create(cdnsc);
							} catch (UniqueConstrainedException exu) {
								long cdnspID = pdClientDeliveryNoteSpecCharge.getUnique(cdnsc);					
								cdnsc.setID(cdnspID);
								pdClientDeliveryNoteSpecCharge.load(cdnsc);
							}
							specialCharges.add(cdnsc);
						}	
					}
				}
			}
			
			if (updatePrintQueue) {

				// Layout price types 3 and 5 are read for the delivery date; the second price is
				// only used when the first exists, and both default to 0.0.
				IPOPrice price = pdCustomerLabelLayoutPrice.getActualPrice(cdn.getCustomer().getID(), cdn.getDeliveryDate(), 3);
				IPOPrice patchprice = pdCustomerLabelLayoutPrice.getActualPrice(cdn.getCustomer().getID(), cdn.getDeliveryDate(), 5);
				
				double price_d = 0.0;
				double patchprice_d = 0.0;
				
				if (price != null) {
					price_d = Double.valueOf(price.getPrice());
					if (patchprice != null) patchprice_d = Double.valueOf(patchprice.getPrice());
				}
				
				pdPrintQueueResidentialItem.updateAllPrintQueueResidentialItem(cdn.getID(), client.getID(), price_d, patchprice_d );
			}
			
			// Taxes are built from the lines, the weight price, the collected special charges and,
			// when updatePrintQueue is true, label-layout amounts.
			createTaxes(cdn, lines, wcc, specialCharges, updatePrintQueue, clientInvoicedBasedOn, invoiceGenerator);
		}
		
		// Only a weighed note is stored here; the lock and refreshed update info precede the store
		// so it writes over the record as changed during closing.
		if (updateWeight) {
			POUpdateInfo po = pdClientDeliveryNote.lockAndGetUpdateInfo(cdn);
			cdn.setSystemUserID(po.getSystemUserID());
			cdn.setTimestamp(po.getTimestamp());
			pdClientDeliveryNote.store(cdn); 
		}
			
		return changed;
	}
	
	/**
	 * Create Taxes
	 * 
	 * @param cdn
	 * @param lines
	 * @param wcc
	 * @param specialCharges
	 * @param updatePrintQueue
	 * @param clientInvoicedBasedOn
	 * @throws ServerArchipelException
	 */
	private void createTaxes(ClientDeliveryNote cdn, ArrayList lines, WeighingCategoryPerCustomer wcc, ArrayList specialCharges, boolean updatePrintQueue, int clientInvoicedBasedOn, InvoiceGenerator invoiceGenerator) throws ServerArchipelException {
		 
		// Loads the customer's residential settings again; their print-price mode decides which
		// amounts are taxed and whether prices are read as tax-inclusive.
		CustomerResidentialSettings crs = new CustomerResidentialSettings(cdn.getCustomer().getID());	
		pdCustomerResidentialSettings.loadInfo(crs);
		boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);
		
		// A US tax definition is only accepted with a single taxable country; otherwise the whole
		// note pricing fails with this exception.
		if(isTaxDefinitionUS && PDCountry.getNumberOfTaxableCountries() > 1){
			throw new ServerArchipelException("Create tax for client delivery note can not be started because tax is defined for multiple countries !");
		}
		Country taxableCountry = pdCountry.getTaxableCountry();
				
		Currency currency = pdCustomer.getCustomerCurrency(cdn.getCustomer().getID());
		
		long customerID = cdn.getCustomer().getID();
		
		HashMap taxgroups = new HashMap();
		int qtyScanned = 0;
		// No tax records are written when no taxable country exists or the customer is not
		// taxable.
		if (taxableCountry != null && cdn.getCustomer().isTaxable() ) {
			// Price on del note is visible for customer (print config)
			if (crs.getPrintPriceOnDelNote() != 0) {
				
				Iterator it = lines.iterator();
								
				while (it.hasNext()) {
					
					double amount = 0.0;
					ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
					// Each line's product gets its tax group; lines without one add nothing.
					TaxGroup tg = invoiceGenerator.getApplicableTaxGroup(2, cdnl.getProduct().getID(), taxableCountry.getID(), customerID, 2, null);		
					
					if(tg == null) continue;
					
					// Setting 0 taxes outgoing pieces, any other value incoming pieces, matching
					// the quantities used for delivery history.
					if (clientInvoicedBasedOn == 0) {
						qtyScanned = (cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());					
					} else {
						qtyScanned = (cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn());
					}
					
					// Mode 1 uses the line price, other modes the price on the delivery note; a
					// missing price adds 0. Example: 3 pieces at 2.50 add 7.50.
					if (crs.getPrintPriceOnDelNote() == 1) {
						if (cdnl.getPrice() != null) {
							amount = qtyScanned * cdnl.getPrice().doubleValue();
						}
					} else {
						if (cdnl.getPriceOnDelNote() != null) {
							amount = qtyScanned * cdnl.getPriceOnDelNote().doubleValue();
						}
					}
					
					// Amounts are summed per tax group, so each group gets one tax record however
					// many lines map to it.
					if (taxgroups.containsKey(tg)) {
						amount = ((Double)taxgroups.get(tg)).doubleValue() + amount;
					}
					
					taxgroups.put(tg, Double.valueOf(amount));	
				
				}
			}
			
			// Weight diff
			if (crs.getPrintPriceOnDelNote() != 0 && cdn.getWeighingCategory() != null && wcc != null && wcc.getInvoiceMethod() == 2){
				
				TaxGroup tg = invoiceGenerator.getApplicableTaxGroup(3, cdn.getWeighingCategory().getID(), taxableCountry.getID(), customerID, 0, cdn.getDeliveryDate());
		
				if(tg != null) {			
					double amount = cdn.getInvoiceWeight() * cdn.getWeightPrice();				
					if (taxgroups.containsKey(tg)) {
						amount = ((Double)taxgroups.get(tg)).doubleValue() + amount;
					}
					taxgroups.put(tg, Double.valueOf(amount));		
				}
			}
			
			// Special charges
			if(specialCharges.size() > 0){
				
				Iterator it = specialCharges.iterator();				
				while (it.hasNext()) {
					ClientDeliveryNoteSpecCharge cdnsc = (ClientDeliveryNoteSpecCharge) it.next();
					
					// Each special charge is taxed by its own group; in mode 1 quantity times
					// price, otherwise quantity times price on the delivery note when set.
					TaxGroup tg = invoiceGenerator.getApplicableTaxGroup(5, cdnsc.getSpecialCharge().getID(), taxableCountry.getID(), customerID, 0, null);

					if(tg == null) continue;
					
					double amount = 0.0;	
					if (crs.getPrintPriceOnDelNote() == 1) {
						amount = cdnsc.getQuantity() * cdnsc.getPrice();
					} else {
						if(cdnsc.getPriceOnDelNote() != null) {
							amount = cdnsc.getQuantity() * cdnsc.getPriceOnDelNote();
						}
					}
					if (taxgroups.containsKey(tg)) {
						amount = ((Double)taxgroups.get(tg)).doubleValue() + amount;
					}
					taxgroups.put(tg, Double.valueOf(amount));										
				}
			}
		

			// Label Layout Prices
			if(updatePrintQueue && crs.getPrintPriceOnDelNote() == 1) {

				// Label amounts for this note are taxed only when non-zero and a tax group exists
				// for the fixed type-4 lookup.
				double amount = pdPrintQueueResidentialItem.getAmountForClientDeliveryNote(cdn.getID());
			
				if(amount != 0.0) {
					TaxGroup tg = invoiceGenerator.getApplicableTaxGroup(4, 27L, 
							taxableCountry.getID(), customerID, 0, null);
					
					if(tg != null) {
						if (taxgroups.containsKey(tg)) {
							amount = ((Double)taxgroups.get(tg)).doubleValue() + amount;
						}
						taxgroups.put(tg, Double.valueOf(amount));
					}
				}
			}

			// If there is no tax group -> return from here
			if(taxgroups.isEmpty()) {
				return;
			}
			
			// One tax record per group. Before the group's rate start date the old rate applies.
			// Mode 3 treats the amount as tax-inclusive: 121.00 at 21% gives 21.00; other modes
			// treat it as net: 100.00 at 21% gives 21.00. Rounded to the currency's invoice
			// decimals.
			ArrayList taxes = new ArrayList(taxgroups.keySet());
			Iterator it = taxes.iterator();
			while (it.hasNext()) {
				TaxGroup tg = (TaxGroup) it.next();
				ClientDeliveryNoteTax cdnt = new ClientDeliveryNoteTax(cdn.getID());
				cdnt.setTaxgroup(tg);
				cdnt.setOveramount(((Double)taxgroups.get(tg)).doubleValue());
				if (ABSUtil.compareSQLDates(cdn.getDeliveryDate(), tg.getStartDateTaxRate()) < 0) {
					cdnt.setTaxpercentage(tg.getOldTaxRate());
				} else {
					cdnt.setTaxpercentage(tg.getTaxRate());
				}				
				if (crs.getPrintPriceOnDelNote() == 3) {				
					cdnt.setTaxamount(ABSUtil.round((cdnt.getOveramount() * cdnt.getTaxpercentage()) / (100.0+cdnt.getTaxpercentage()), currency.getInvoiceAmountDecimals()));
				} else {	
					cdnt.setTaxamount(ABSUtil.round((cdnt.getOveramount() * cdnt.getTaxpercentage()) / 100.0, currency.getInvoiceAmountDecimals()));
				}
				pdClientDeliveryNoteTax.create(cdnt);
			}
		}	
	}
	
	/**
	 * Recalculate prices
	 * 
	 * @param progress
	 * @param batches
	 * @param reprint
	 * @throws ServerArchipelException
	 */
	public void recalculatePrices(CallbackObject progress, ArrayList batches, int reprint) throws ServerArchipelException {
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);	
		
		try {
			
			InvoiceGenerator invoiceGenerator = Main.getBean(InvoiceGenerator.class);
			
			java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance();
			
			proxyPL.setMessage("");
			proxyPL.setMessage(res.getString("msgRecalculatePrices"));
			proxyPL.setMessage(res.getString(" proxyPL_Message1")+session.getSysUserProfile().getName());			
			proxyPL.setMessage("");
			
			// Read once per run and passed down, unlike closeClientDeliveryNote, which reads it
			// for each note.
			int clientInvoicedBasedOn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CLIENTINVOICEDBASEDON");
			
			Iterator it = batches.iterator();
			progress.setNoOfUnitsBar(batches.size());
			
			while (it.hasNext()) {
				
				Batch batch = (Batch) it.next();				
				proxyPL.setMessage(res.getString(" proxyPL_Message3")+batch.getYear()+" "+res.getString(" proxyPL_Message5")+batch.getWeek()+" "+res.getString(" proxyPL_Message6")+batch.getBatchProductionCode(batchusage));
				proxyPL.setMessage(ABSUtil.rightPad("-", 107, '-'));
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("NoteNumber"), 20, ' ') + ABSUtil.rightPad(res.getString("DeliveryDate"), 20, ' ')+ ABSUtil.rightPad(res.getString("CustomerNumber"), 20, ' ') + ABSUtil.rightPad(res.getString("ClientNumber"), 20, ' '));
				proxyPL.setMessage(ABSUtil.rightPad("", 8, ' ') + ABSUtil.rightPad(res.getString("Product"), 20, ' ') + ABSUtil.rightPad(res.getString("Size"), 12, ' ') + ABSUtil.rightPad(res.getString("FinMethod"), 27, ' ') +ABSUtil.rightPad(res.getString("OldPrice"), 20, ' ')+ ABSUtil.rightPad(res.getString("NewPrice"), 20, ' '));				
				proxyPL.setMessage(ABSUtil.rightPad("-", 107, '-'));
				
				SelectionCriteria sc = new SelectionCriteria();	
				sc.addCondition("batch", 1, Long.valueOf(batch.getID()), 9);			
				ArrayList notes = pdClientDeliveryNote.getCollection(sc);			
							
				if (notes != null) {					
					Iterator noteIterator = notes.iterator();					
					while (noteIterator.hasNext()) {
						
						boolean display = false;
						ClientDeliveryNote cdn = (ClientDeliveryNote) noteIterator.next();		
						Client client = pdClient.getClientByID(cdn.getClient().getID());
						
						proxyPL.setMessage(ABSUtil.rightPad(cdn.getNoteNumber() + "", 20, ' ') + ABSUtil.rightPad(dateFormat.format(cdn.getDeliveryDate()), 20, ' ')+ ABSUtil.rightPad(cdn.getCustomer().getNumber()+"", 20, ' ') + ABSUtil.rightPad(cdn.getClient().getClientNumber()+"", 20, ' '));
						
						int quantity = 0;
						
						// Get/set customer residential settings
						CustomerResidentialSettings crs = new CustomerResidentialSettings(cdn.getCustomer().getID());	
						pdCustomerResidentialSettings.loadInfo(crs);					
						
						ArrayList lines = pdClientDeliveryNoteLine.loadAll(cdn.getID());

						boolean changed = false;
						
						if (lines != null) {

							Iterator lineIterator = lines.iterator();
							while (lineIterator.hasNext()) {
								
								ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) lineIterator.next();
								double oldprice = 0.0;

								if (cdnl.getPrice() != null) {
									oldprice = cdnl.getPrice().doubleValue();
								}

								// Same piece total as when closing, so per-piece charges are
								// rebuilt with the same basis.
								quantity += (cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());
								// changed becomes true once any line price moved and stays true.
								boolean b = calculatePriceOnClientDeliveryNoteLine(cdn, cdnl, crs);									
								if (!changed) changed = b;									
								proxyPL.setMessage(ABSUtil.rightPad("", 8, ' ') + ABSUtil.rightPad(cdnl.getProduct().getCode(), 20, ' ') + ABSUtil.rightPad(cdnl.getSizeDefinition().getCode(), 12, ' ') + ABSUtil.rightPad(cdnl.getFinishingMethod().getCode(), 27, ' ') +ABSUtil.rightPad((oldprice + ""), 20, ' ')+ ABSUtil.rightPad((cdnl.getPrice() == null ? "0" : cdnl.getPrice().toString()), 20, ' '));
								
							}
						}
	
						boolean updateWeight = false;
						
						// Here a positive gross weight is required, while createWeighigHistory
						// accepts any non-zero one; no weighing history is written during
						// recalculation.
						if (cdn.getWeighingCategory() != null && cdn.getGrossWeight() > 0) {
							updateWeight = true;
						}

						
						// Clean up old data --> delete SpecCharges and CDNTaxes
						pdClientDeliveryNoteSpecCharge.deleteAll(cdn.getID());
						pdClientDeliveryNoteTax.deleteAll(cdn.getID());
					
						// updatePrintQueue is false, so print queue prices are left as they are
						// and label-layout amounts are not taxed.
						boolean b = calculatePriceOnClientDeliveryNote(cdn, client, quantity, lines, updateWeight, false, clientInvoicedBasedOn, invoiceGenerator);
						
						if (!changed) changed = b;
						
						if ((reprint == 1 && changed) || reprint == 2) {
							proxyPL.addProcessedObject(cdn);							
						}						
					}					
				}						
				proxyPL.setMessage("");
				progress.incrementBar();				
			}
		} catch (ServerArchipelException | ProcessCancelledException e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(session);		
		}
	}
	
	/**
	 * Generate Residential Delivery Notes For Batch
	 * 
	 * @param proxyPL
	 * @param batch
	 * @throws ServerArchipelException
	 */
	public ArrayList generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch, int presortNumber) throws ServerArchipelException {
		return generateResidentialDeliveryNotesForBatch(proxyPL, batch, "30", true, presortNumber, null);
	}	

	/**
	 * Generate Residential Delivery Notes For Batch
	 * 
	 * @param proxyPL
	 * @param batch
	 * @throws ServerArchipelException
	 */
	public ArrayList generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch,  boolean closeBatchNow, boolean printCDN, boolean printRDN, int presortNumber, Date specificDelDate) throws ServerArchipelException {

		String RDNStatusCode = "";
		boolean generateLines = true;
				
		if (printRDN && closeBatchNow) {
			RDNStatusCode = "30";
		} else if (printRDN && !closeBatchNow) {
			RDNStatusCode = "20";
		} else if (printCDN && !printRDN) {
			RDNStatusCode = "10";
			//generate CDN and do not generate PACKING_NOTE_LINES
			generateLines = false;
		}		
		
		// Closing now drops the presort filter, so all of the batch's notes are included.
		if (closeBatchNow){
			presortNumber = -1;
		}

		return generateResidentialDeliveryNotesForBatch(proxyPL, batch, RDNStatusCode, generateLines, presortNumber, specificDelDate);
	}	
	
	/**
	 * Creates or refreshes one packing note per group of lines sharing customer, distribution
	 * point, delivery point, processing unit and internal unit, then links the group's client
	 * notes to it. Returns null when RESIDENTDELNOTE is off; on a handled error returns whatever
	 * was built so far.
	 */
	public ArrayList generateResidentialDeliveryNotesForBatch(ProxyCallbackProgressListener proxyPL, Batch batch, String RDNStatusCode, boolean generateLines, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		
		if (!AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDENTDELNOTE")) {
			return null;
		}
		
		ArrayList rdns = null;		

		try {
			
			Date today = new Date(System.currentTimeMillis());
			
			boolean canScanContainers = false;
			
			// Container scanning needs both the KNT module and a workstation that allows it, and
			// is only checked when lines are generated.
			if(generateLines) {
				boolean hasModuleKNT = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
				canScanContainers = hasModuleKNT && session.getWorkstation().isAllowScanContainers();
			}
			
			if(proxyPL != null) {
				proxyPL.setMessage(res.getString("proxyPL_GenRDN"));
			}
			
			// Weight lines are grouped under the same key as the note lines below; example key
			// "12*34*56*7**" with no internal unit, so containers can later be matched to their
			// packing note.
			HashMap weightLinesPerGroup = new HashMap();
			ArrayList<ResidentialDeliveryNoteLineWeight> weightLines = null;
			
			if(generateLines) {
				// get CDN lines with weight information for this batch
				weightLines = pdClientDeliveryNote.getClientDelNoteWeightLinesNotCompletedPN(batch.getID(), presortNumber);		
				// Order weightlines per customer, distr point, del point	
				if (weightLines != null && weightLines.size() > 0) {					
					Iterator it = weightLines.iterator();
					ArrayList<ResidentialDeliveryNoteLineWeight> weights = new ArrayList<ResidentialDeliveryNoteLineWeight>();
					while (it.hasNext()) {					
						ResidentialDeliveryNoteLineWeight rdnw = (ResidentialDeliveryNoteLineWeight) it.next();
						String key = rdnw.getCustomer().getID()+"*"+rdnw.getDistributionPoint().getID()+"*"+rdnw.getDeliveryPoint().getID()+"*"+rdnw.getProcessBU().getID()+"*"+(rdnw.getInternalBU() != null ? rdnw.getInternalBU().getID() : "")+"*";
						if (weightLinesPerGroup.containsKey(key)) {
							weights = (ArrayList) weightLinesPerGroup.get(key);
						}	else {
							weights = new ArrayList();
							
						}
						weights.add(rdnw);
						weightLinesPerGroup.put(key, weights);					
					}
				}
			}
			
			//get CDN lines without completed packing notes for this batch
			ArrayList<ResidentialDeliveryNoteLine> lines = pdClientDeliveryNote.getClientDelNoteLinesNotCompletedPN(batch.getID(), presortNumber);
			
			PackingNote pn = null;
			
			if (lines != null && lines.size() > 0) {
				
				if(proxyPL != null) {
					// Twice the line count because checkAndRecalculateCDNsForRDNGeneration and the
					// loop below each advance the bar once per line.
					proxyPL.setNoOfSubunitsBar(lines.size()*2);
				}
				
				// Dates and routes are recalculated first and copied into the lines, so new
				// packing notes get the corrected delivery date and route.
				checkAndRecalculateCDNsForRDNGeneration(proxyPL, lines, batch, presortNumber, specificDelDate);
				
				rdns = new ArrayList<>();
				Iterator it = lines.iterator();
				String prevKey = "";
				
				while (it.hasNext()) {
					ResidentialDeliveryNoteLine rdnLine = (ResidentialDeliveryNoteLine) it.next();
					String key = rdnLine.getCustomer().getID()+"*"+rdnLine.getDistributionPoint().getID()+"*"+rdnLine.getDeliveryPoint().getID()+"*"+rdnLine.getProcessBU().getID()+"*"+(rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : "")+"*";
					// Packing note handling runs once per group, on the group's first line; every
					// line still gets its own packing note line below.
					if (!prevKey.equals(key)) {
						
						// Presort batches are marked 2 when the status code is "30", otherwise 1,
						// each time a group starts.
						int RDNCreated = "30".equals(RDNStatusCode) ? 2 : 1;
						pdPresortBatch.updatePresortBatches(batch.getID(), RDNCreated, presortNumber);
						
						// Create PackingNote and PackingNoteLines
						if (rdnLine.getPackingNote() == null) {
							
							pn = new PackingNote();
							pn.setNoteNumber(pdPackingNote.getNoteNumber(rdnLine.getProcessBU().getCode()));
							pn.setProductionDate(today);
							pn.setDeliveryDate(rdnLine.getDeliveryDate());
							pn.setOriginalDate(rdnLine.getDeliveryDate());
							pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", RDNStatusCode, session.getLocale())));
							pn.setDistributionPoint(rdnLine.getDistributionPoint());
							pn.setDeliveryPoint(rdnLine.getDeliveryPoint());
							pn.setPlantDepartment(session.getWorkstation().getPlantDepartment());
							pn.setTransportArticle((TransportArticle) pdTransportArticle.getDefaultTransportArticle());
							pn.setSequenceNumber((byte)1);						
							pn.setOccupancy(rdnLine.getDepartment().getOccupancy());
							pn.setEmployee(null);
							pn.setProcessBU(rdnLine.getProcessBU());
							pn.setInvoiceBU(rdnLine.getInvoiceBU());
							pn.setInternalProcessingBU(rdnLine.getInternalBU());
							pn.setDeadline(new Time(rdnLine.getDeliveryDate().getTime()));
							pn.setPnRemark(rdnLine.getDistributionPoint().getRemarkOnPackingNote());
							pn.setRemark(rdnLine.getDistributionPoint().getRemarkOnDeliveryNote());
							pn.setDeliveryRemark(false);
							pn.setOrigin(13);
							pn.setRoute(rdnLine.getRoute());
							pn.setStopNumber(rdnLine.getStopNumber());
							pn.setRouteControl(rdnLine.getRouteControl());
							pn.setStop(rdnLine.getStop());
							pn.setConsignmentNoteID(-1);
							pn.setStraightEvenReturn(false);

							// Hidden from the invoice appendix when the customer's flag equals
							// "Y"; any other value shows it.
							boolean suppressPrintDelNote = "Y".equals(HelperService.getObjectByCode("CUSTOMER", "SUPPRESSPRINTDELNOTE", 1, new String[] { "CUSTOMER_ID" }, new Object[] { Long.valueOf(rdnLine.getCustomer().getID()) }));
							pn.setShowOnInvoiceAppendix(!suppressPrintDelNote);

							pn.setID(pdPackingNote.create(pn));
							
							if(canScanContainers) {
								pdPackingNote.loadDetailsForContainerScan(pn);
							}
							
							if(pn != null && proxyPL != null) {
								proxyPL.setMessage(res.getString("proxyPL_CreatedPN")+pn.getNoteNumber());								
							}
						} else {
							
							// An existing packing note is reused; its status is only raised, by
							// comparing code strings. Example: "20" becomes "30", while "30" stays
							// when "10" is requested.
							pn = rdnLine.getPackingNote();
							pdPackingNote.load(pn);
							
							if(proxyPL != null) {
								proxyPL.setMessage(res.getString("proxyPL_FoundPN")+pn.getNoteNumber());								
							}
							
							if (pn.getStatus() != null && 
								pn.getStatus().getCode().compareTo(RDNStatusCode) < 0 ) {
								
								long newStatusID = AppServer.getInstance().getStatusID("PN", RDNStatusCode, session.getLocale());
								pn.setStatus(new Status(newStatusID));
								pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", pn.getID(), Long.valueOf(newStatusID));	
								
								// Update status on route
								try {
									pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(pn);
								} catch (Exception e) {
									ExceptionHandlerServer.handle(e);
								}
							}							
							
							// remove old data  (lines and containers)
							if(generateLines) {
								pdPackingNoteLine.removeRecords("PACKINGNOTELINE", "PACKINGNOTE_ID", Long.valueOf(pn.getID()));							
								pdPackingNoteContainer.removeRecords("PACKINGNOTECONTAINER", "PACKINGNOTE_ID", Long.valueOf(pn.getID()));
							}
						}
						
						// generate PackingNoteContainer DATA ONLY WHEN GENERATING PACKINGNOTELINES !
						if(generateLines && weightLinesPerGroup.containsKey(key)) {
							weightLines = (ArrayList) weightLinesPerGroup.get(key);	
							Iterator weightIterator = weightLines.iterator();
							short sequence = 1;
							while (weightIterator.hasNext()) {					
								ResidentialDeliveryNoteLineWeight rdnw = (ResidentialDeliveryNoteLineWeight) weightIterator.next();							
								PackingNoteContainer pnc = new PackingNoteContainer();
								pnc.setPackingNoteID(pn.getID());
								pnc.setSequenceNumber(sequence++);
								pnc.setContainerType(null);
								pnc.setContainer(null);
								pnc.setWeighingCategory(rdnw.getWeighingCategory());
								pnc.setTareWeight(rdnw.getTareWeight());
								pnc.setGrossWeight(rdnw.getGrossWeight());
								pnc.setSoilPortion(0);
								pnc.setWeightDecimals(rdnw.getWeightDecimals());
								pnc.setWeighingSequencenr(null);
								pnc.setWeighingTimestamp(rdnw.getWeighingTimestamp());
								pdPackingNoteContainer.create(pnc);
							}
						}
						
						// Set PackingNote on CDNs
						pdClientDeliveryNote.setPackingNoteForClientDeliveryNotes(pn.getID(), batch.getID(), rdnLine.getCustomer().getID(), rdnLine.getDistributionPoint().getID(), rdnLine.getDeliveryPoint().getID(), rdnLine.getProcessBU().getID(), rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : -1, presortNumber);
						
						rdns.add(pn);
					}				
							
					// PackingNoteLines
					if(generateLines) {
						PackingNoteLine pnl = new PackingNoteLine();
						pnl.setProduct(rdnLine.getProduct());
						pnl.setPackingSequence(rdnLine.getProduct().getPackingSequence());
						pnl.setStandardAmount(0);
						pnl.setVariationAmount(0);
						pnl.setFinishingMethod(rdnLine.getFinishingMethod());
						pnl.setDeliveredAmount(rdnLine.getQtyOut());
						pnl.setNoChargeFirstIssue(0);
						pnl.setNoChargeFirstIssueCog(0);
						pnl.setNoChargeActiveSeason(0);
						pnl.setDeliveredCogQty(rdnLine.getProduct().getTypeOfMerchandise() == 5 ? pnl.getDeliveredAmount() : 0);
						pnl.setPrice(0.0);
						pnl.setDiscount((byte) 0);
						pnl.setPackingNote(pn);
						pnl.setSizeDefinition(rdnLine.getSizeDefinition());
						pnl.setLocation(null);
						pnl.setRemarkForPackingInstructions(null);
						pnl.setToBeDeliveredAmount(0);		
						
						// Custom description, code and put-up type come from the customer's
						// product list entry valid on the delivery date; without an entry they are
						// null.
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(rdnLine.getDeliveryDate(), rdnLine.getCustomer().getID(), rdnLine.getProduct().getID(), rdnLine.getSizeDefinition().getID(), rdnLine.getFinishingMethod().getID());
						pnl.setCustomDesc(plpc != null ? plpc.getCustomDescription() : null);
						pnl.setCustomCode(plpc != null ? plpc.getCustomCode() : null); 
						pnl.setAutoReplacementQty(0);
                        pnl.setReplacementQty(0);
						pnl.setUpdateRentQty(0);
						pnl.setAdjustmentReason(null);                      
                        pnl.setOrigin(13);
                        pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpc, rdnLine.getProduct().getID()));
						pdPackingNoteLine.create(pnl);
						
					}
					
					// Remembering the key makes following lines of the same group add only packing
					// note lines.
					prevKey = key;

					 if(proxyPL != null) {
						 proxyPL.incrementSubUnitsBar();
					 }
				}
			} else {
				if(proxyPL != null) {
					proxyPL.setMessage(res.getString("proxyPL_RdnNotGenerated"));
				}
			}
		} catch (ServerArchipelException | ProcessCancelledException e) {
			if(proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		}
		
		return rdns;
	}	
	
	/**
	 * Update delivery dates and route info on ClientDeliveryNotes for batch
	 * 
	 * @param batch
	 * @throws ServerArchipelException
	 */
	public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		
		Date today = new Date(System.currentTimeMillis());
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		
		// get the not yet closed CDNs for this batch
		SelectionCriteria sc = new SelectionCriteria();			
		sc.addCondition("batch", 1, Long.valueOf(batch.getID()), 9);
		if(!hasRESIDENTDELNOTE || !batch.isPresortBatch()) {
			if(presortNumber > 0){
				sc.addCondition("presortNumber", 1, Integer.valueOf(presortNumber), 9);
			}
		}

		if(specificDelDate != null) {
			// With a specific date, the note selection also gets a delivery-date condition on it.
			sc.addCondition("deliveryDate", 2, specificDelDate, 9);
		}

		sc.addCondition("closingDate", 13, null, 9);
		ArrayList notes = pdClientDeliveryNote.getCollection(sc);			
		
		// keep already processed packing used for CDN
		Set<Long> rdnSet = new HashSet<>();
		
		if (notes != null && notes.size() > 0) {
					
			Iterator it = notes.iterator();	
			Date dateForCDNUpdate = null;
			
			while (it.hasNext()) {
				
				ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
				dateForCDNUpdate = null;
				
				// Without a specific date, only notes due today or earlier are changed; route mode
				// writes route info directly, the other mode computes a date for the update call
				// below.
				if(specificDelDate == null && ABSUtil.compareSQLDates(cdn.getDeliveryDate(), today) <= 0) {
					
					if(pwbScanByRoute && pwbDelDateDetermination != 0) {
						//calculate routing info, it should generate delivery date
						pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(batch, cdn.getClient(), true, cdn);
						updateCDNAndRDNrouteInfoInDB(cdn, rdnSet, true, true);
					} else {
						Department department = new Department(pdClient.getClientDepartmentID(cdn.getClient().getID()));
						dateForCDNUpdate = pwbProcedures.getNextDeliveryDateAtOutscan(cdn.getCustomer(), batch, department);
					}
				} else {					
					// A specific date is applied to every selected note, still through the update
					// below.
					if(specificDelDate != null) {
						dateForCDNUpdate = specificDelDate;
					}					
				}
				
				if(dateForCDNUpdate != null) {
					
					// A skeleton note is built from IDs; writing to the database and the
					// no-route-mode update are both enabled.
					updateDeliveryDateAndRouteInfoOnCDN(cdn.getID(), dateForCDNUpdate, cdn.getCustomer().getID(), 
							cdn.getClient().getID(), cdn.getProcessBU().getID(), cdn.getPackingNote() != null ? cdn.getPackingNote().getID() : -1, rdnSet, true, true, null);
				}							
			}			
		}
	}	
	
	
	/**
	 * Update Delivery Date and Route Info on ClientDeliveryNote and PackingNote
	 * Generate new RouteControl if PwB scan by route and new date is also valid day for route
	 * 
	 * @param cdnID
	 * @param newDate
	 * @param customerID
	 * @param clientID
	 * @param processingBUID
	 * @param packingNoteID
	 * @param rdnSet
	 * @param updateWhenNoPwbScanByRoute
	 * @throws ServerArchipelException
	 */
	public ClientDeliveryNote updateDeliveryDateAndRouteInfoOnCDN(long cdnID, Date newDate, long customerID, long clientID, long processingBUID,
			long packingNoteID, Set rdnSet, boolean updateWhenNoPwbScanByRoute, boolean updateCDNinDB, DeliveryPoint deliveryPoint) throws ServerArchipelException { 
		
		ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);	
		cdn.setCustomer(new Customer(customerID));
		cdn.setClient(new Client(clientID));
		cdn.setProcessBU(new BusinessUnit(processingBUID));
		cdn.setPackingNote(packingNoteID > 0 ? new PackingNote(packingNoteID) : null);
		if (deliveryPoint != null) {
			cdn.setDeliveryPoint(deliveryPoint);
		}
		
		return updateDeliveryDateAndRouteInfoOnCDN(cdn, newDate, rdnSet, updateWhenNoPwbScanByRoute, updateCDNinDB);
		
	}
		
	/**
	 * Update Delivery Date and Route Info on ClientDeliveryNote and PackingNote
	 * Generate new RouteControl if PwB scan by route and new date is also valid day for route
	 * 
	 *  
	 * @param cdn with Cutomer, Client, BU and Packing note. If delivery point is given (other from client) use it
	 * @param newDate
	 * @param rdnSet
	 * @param updateWhenNoPwbScanByRoute
	 * @throws ServerArchipelException
	 */
	public ClientDeliveryNote updateDeliveryDateAndRouteInfoOnCDN(ClientDeliveryNote cdn, Date newDate, 
																  Set rdnSet, boolean updateWhenNoPwbScanByRoute, boolean updateCDNinDB) throws ServerArchipelException {	
		if(pwbScanByRoute) {
			
			cdn.setDeliveryDate(newDate);
			
			Route route = null;
			Integer stopNumber = null;
			RouteControl routeControl = null;
			Stop stop = null;
			
			// The note's delivery point wins over the client's; department and plant feed the
			// route stop lookup.
			DeliveryPoint delp = cdn.getDeliveryPoint() != null ? cdn.getDeliveryPoint() : pdClient.getClientDeliveryPoint(cdn.getClient().getID());
			long departmentID = cdn.getClient().getDepartmentByTypeOfClient() != null ? cdn.getClient().getDepartmentByTypeOfClient().getID() : pdClient.getClientDepartmentID(cdn.getClient().getID());
			long plantID = hasINTERNALCALC ? pdPlant.getPlantForBusinessUnit(cdn.getProcessBU().getID()) : session.getCurrentBusinessUnit().getPlant().getID();				
			
			Customer cust = new Customer(cdn.getCustomer().getID());
			cust.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(cdn.getCustomer().getID(), 5));
			// If the customer's delivery days of type 5 exclude the new date, route, stop number,
			// route control and stop all end up null.
			if (cust.isDeliveredPWBOnDate(newDate)) {
	
				DeliverySchemeProcedures delSchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
				RouteStop rs = delSchemeProcedures.getNextRouteStopForCustomer(newDate, cdn.getCustomer().getID(), departmentID, 5, false, delp == null ? -1 : delp.getID(), plantID);
				
				// A route stop is used only when its route drives on the weekday of the new date;
				// otherwise no route is set.
				if (rs != null && rs.getRoute().getDrivingDay().getID() == ABSUtil.getABSDayOfWeek(newDate)) {
					route = rs.getRoute();
					stopNumber = rs.getStopNumber();
				}
				
				if (pwbRouteControlCreation == 1 && route != null) {
					routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), newDate);
					
					// A missing route control for route and date is created on the spot.
					if (routeControl == null) {
						pdRoute.loadInfo(route); 
						routeControl = PackingNoteGenerator.createNewRouteControl(session, pdRouteControl, route, newDate, new Plant(plantID), 1, false);								
					}
					
					cdn.setDeliveryPoint(delp);
					stop = deliveryService.determineStop(null, cdn, routeControl, false, rs);
		
					// A missing stop, one with ID 0 or less, or a stop with status 1 or 2 drops
					// both stop and route control; the route and the route stop's number remain.
					if (stop == null || stop.getID() <= 0 || stop.getStatus() == 1 || stop.getStatus() == 2) {
						routeControl = null;
						stop = null;
					}
				}
			}
	
			cdn.setRoute(route);
			
			// A found stop's number replaces the number from the route stop.
			if(stop != null) {
				stopNumber = stop.getStopNumber();
			}			
			cdn.setStopNumber(stopNumber);
			cdn.setRouteControl(routeControl);
			cdn.setStop(stop);		
		} else {
			
			if(updateWhenNoPwbScanByRoute) {
				
				cdn.setDeliveryDate(newDate);
				
				cdn.setRoute(null);
				cdn.setStopNumber(null);
				cdn.setRouteControl(null);
				cdn.setStop(null);
			}
		}		

		updateCDNAndRDNrouteInfoInDB(cdn, rdnSet, updateWhenNoPwbScanByRoute, updateCDNinDB);
		
		return cdn;
	}
	
	/**
	 * Writes date and route info to the note when updateCDNinDB is true, using -1 for each missing
	 * value, and moves its packing note once per rdnSet when RESIDENTDELNOTE is on. In route mode
	 * the packing note gets full route info; otherwise only its date is synced, and only if
	 * updateWhenNoPwbScanByRoute is true.
	 */
	public void updateCDNAndRDNrouteInfoInDB(ClientDeliveryNote cdn, Set rdnSet, boolean updateWhenNoPwbScanByRoute, boolean updateCDNinDB) throws ServerArchipelException {
		if(updateCDNinDB){
			pdClientDeliveryNote.updateDelDateAndRouteInfo(cdn.getID(), cdn.getDeliveryDate(), (cdn.getRoute() != null ? cdn.getRoute().getID() : -1), (cdn.getStopNumber() != null ? cdn.getStopNumber().intValue() : -1), (cdn.getRouteControl() != null ? cdn.getRouteControl().getID() : -1), (cdn.getStop() != null ? cdn.getStop().getID() : -1));
		}	
		// With a null rdnSet the packing note is updated every time; with a set, only the first
		// note of each packing note updates it.
		if(hasRESIDENTDELNOTE && cdn.getPackingNote() != null && (rdnSet == null || !rdnSet.contains(cdn.getPackingNote().getID()))) {
			if(pwbScanByRoute) {
				pdPackingNote.updateDeliveryDateAndRouteInfo(cdn.getPackingNote().getID(), cdn.getDeliveryDate(), (cdn.getStop() != null ? cdn.getStop().getID() : -1), (cdn.getStopNumber() != null ? cdn.getStopNumber().intValue() : -1), (cdn.getRouteControl() != null ? cdn.getRouteControl().getID() : -1), (cdn.getRoute() != null ? cdn.getRoute().getID() : -1));
			} else {
				if(updateWhenNoPwbScanByRoute){
					pdClientDeliveryNote.syncDeliveryDateWithResidentialDeliveryNote(cdn.getID(), cdn.getDeliveryDate());
				}
			}
			if(rdnSet != null) {
				rdnSet.add(cdn.getPackingNote().getID());
			}
		}	
	}
	
	/**
	 * Walks the grouped lines and, at each group start, decides whether the group's date must
	 * change: the specific date differs, or no specific date is given and the date is today or
	 * earlier. It then writes the new date and route to the group's notes and packing note and
	 * copies them to every line of the group.
	 */
	private void checkAndRecalculateCDNsForRDNGeneration(ProxyCallbackProgressListener proxyPL, ArrayList<ResidentialDeliveryNoteLine> lines, Batch batch, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		
		if(lines == null || lines.size() == 0) {
			return;
		}
		
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ResidentialDeliveryNoteLine rdnLine = null;
		Date today = new Date(System.currentTimeMillis());
		Iterator<ResidentialDeliveryNoteLine> it = lines.iterator();
		long prevCustomerID = -1;
		long prevDistributionPointID = -1;
		long prevDeliveryPointID = -1;
		long prevProcessBUID = -1;
		long prevInternalBUID = -1;
		boolean recalculated = false;
		Date recalculatedDate = null;
		
		// This starting object is only read for groups that are recalculated, and those always
		// assign a new one first.
		ClientDeliveryNote dummyCDN = new ClientDeliveryNote();
		
		while (it.hasNext()) {
			
			rdnLine = it.next();
						
			if( !(  prevCustomerID == rdnLine.getCustomer().getID() && 
					prevDistributionPointID == rdnLine.getDistributionPoint().getID() && 
					prevDeliveryPointID == rdnLine.getDeliveryPoint().getID() && 
					prevProcessBUID == rdnLine.getProcessBU().getID() && 
					prevInternalBUID == (rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : -1))) {
				
				recalculated = false;
				recalculatedDate = null;
				
				// With a specific date, only a different date triggers; without one, only a date
				// today or earlier. Example: specific date the 5th and line dated the 5th is kept.
				if(	specificDelDate != null && ABSUtil.compareSQLDates(rdnLine.getDeliveryDate(), specificDelDate) != 0 || 
					ABSUtil.compareSQLDates(rdnLine.getDeliveryDate(), today) <= 0 && specificDelDate == null) {
					
					recalculated = true;
					// Null marks that route info still has to be computed for the chosen date.
					dummyCDN = null;
					
					if(proxyPL != null) {
						proxyPL.setMessage(res.getString("proxyPL_RecalculateDelDateCDN"));
					}
					
					//update delivery date and route info
					if(specificDelDate != null && ABSUtil.compareSQLDates(rdnLine.getDeliveryDate(), specificDelDate) != 0) {
						recalculatedDate = specificDelDate;
					} else if(pwbScanByRoute && pwbDelDateDetermination != 0) {
						//calculate routing info, it should generate delivery date
						dummyCDN = new ClientDeliveryNote();
						dummyCDN.setCustomer(rdnLine.getCustomer());
						dummyCDN.setProcessBU(rdnLine.getProcessBU());	
						// Route mode computes date and route info on a fresh note from department,
						// distribution point and delivery point; the date is read back from it.
						pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(batch, rdnLine.getDepartment().getID(), rdnLine.getDistributionPoint().getID(), rdnLine.getDeliveryPoint().getID(), true, dummyCDN);
						recalculatedDate = dummyCDN.getDeliveryDate();					
					} else {
						
						recalculatedDate = pwbProcedures.getNextDeliveryDateAtOutscan(rdnLine.getCustomer(), batch, rdnLine.getDepartment());																	
					}
					
					if(dummyCDN == null) {					
						// IDs of -1, no rdnSet and updateCDNinDB false make this call only compute
						// route fields on a new note; nothing is written because it has no packing
						// note.
						dummyCDN = updateDeliveryDateAndRouteInfoOnCDN(-1, recalculatedDate, rdnLine.getCustomer().getID(), -1, rdnLine.getProcessBU().getID(), -1, null, false, false, rdnLine.getDeliveryPoint());
					}
					
					//update CDNs				
					pdClientDeliveryNote.setDeliveryDateAndRouteInfoForClientDeliveryNotes(recalculatedDate, (dummyCDN.getRoute() != null ? dummyCDN.getRoute().getID() : -1), (dummyCDN.getStopNumber() != null ? dummyCDN.getStopNumber().intValue() : -1), (dummyCDN.getRouteControl() != null ? dummyCDN.getRouteControl().getID() : -1), (dummyCDN.getStop() != null ? dummyCDN.getStop().getID() : -1), batch.getID(), rdnLine.getCustomer().getID(), rdnLine.getDistributionPoint().getID(), rdnLine.getDeliveryPoint().getID(), rdnLine.getProcessBU().getID(), rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : -1, presortNumber);
					
					//update RDNs
					if(hasRESIDENTDELNOTE && rdnLine.getPackingNote() != null) {
						pdPackingNote.updateDeliveryDateAndRouteInfo(rdnLine.getPackingNote().getID(), recalculatedDate, (dummyCDN.getStop() != null ? dummyCDN.getStop().getID() : -1), (dummyCDN.getStopNumber() != null ? dummyCDN.getStopNumber().intValue() : -1), (dummyCDN.getRouteControl() != null ? dummyCDN.getRouteControl().getID() : -1), (dummyCDN.getRoute() != null ? dummyCDN.getRoute().getID() : -1));
					}
				} // recalculation				
				
				//initialize with new key
				prevCustomerID = rdnLine.getCustomer().getID();
				prevDistributionPointID = rdnLine.getDistributionPoint().getID();
				prevDeliveryPointID = rdnLine.getDeliveryPoint().getID();
				prevProcessBUID = rdnLine.getProcessBU().getID();
				prevInternalBUID = rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : -1;				
			}
			
			// Copies the group's result into every line of the group, so packing notes created
			// afterwards use the new values.
			if(recalculated) {
				rdnLine.setDeliveryDate(recalculatedDate);
				rdnLine.setRoute(dummyCDN.getRoute());
				rdnLine.setStopNumber(dummyCDN.getStopNumber());
				rdnLine.setRouteControl(dummyCDN.getRouteControl());
				rdnLine.setStop(dummyCDN.getStop());
			}
			
			if(proxyPL != null) {
				proxyPL.incrementSubUnitsBar();
			}			
		} // while
	}
	
	
	/**
	 * For each special scan of the client and processing unit with a product list entry for the
	 * customer and scanned product, adds one piece to a matching origin-8 line or creates such a
	 * line, then links the scan to that line and the note number. Scans without an entry are left
	 * unlinked. Example: three scans of one product give one line with counted out 3.
	 */
	private void processSpecialScans(ClientDeliveryNote cdn) throws ServerArchipelException{

		List<ResidentialItemScan> specialScansList = pdResidentialItemScan.getSpecialResidentialScansForClientBU(cdn.getClient().getID(), cdn.getProcessBU().getID());

		for(ResidentialItemScan specialScan : specialScansList ){

			//getting PLPC using customer+item
			ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForSpecialScanProduct(cdn.getCustomer().getID(), 
					specialScan.getProduct().getID()); 

			if(plpc!=null){

				//check if already exist a CDNLine for this product
				ClientDeliveryNoteLine cdnl = getClientDeliveryNoteLineSpecialScan(cdn, plpc);

				if(cdnl == null){
					cdnl = createNewCNDLForSpecialScans(cdn, plpc);
				}else{
					//increase the product qty + 1
					cdnl.setQtyCountedOut(cdnl.getQtyCountedOut()+1); 
				}


				pdResidentialItemScan.linkResidentialItemScanTOClientDeliveryNoteLine(cdnl.getID(), cdn.getNoteNumber(), specialScan.getID());
			}
		}
	}

	/**
	 * The new line is added to the note's list before it is created, so the next scan of the same
	 * product finds it and increments it.
	 */
	private ClientDeliveryNoteLine createNewCNDLForSpecialScans(ClientDeliveryNote cdn, ProductListPerCustomer plpc) throws ServerArchipelException {

		ClientDeliveryNoteLine cdnl = buildClientDeliveryNoteLine(cdn, plpc);
		cdn.addClientDeliveryNoteLine(cdnl);
		cdnl.setID(pdClientDeliveryNoteLine.create(cdnl));
		
		// The update info is refreshed after creation so later stores of this line carry its
		// current timestamp and user.
		POUpdateInfo poui = pdClientDeliveryNoteLine.getPOUpdateInfo(cdnl.getID());
						
		if (poui != null) {
			cdnl.setTimestamp(poui.getTimestamp());
			cdnl.setSystemUserID(poui.getSystemUserID());
		}
		
		return cdnl;
	}


	/**
	 * A new line carries product, size and finishing method from the product list entry, origin 8
	 * and one counted-out piece.
	 */
	protected ClientDeliveryNoteLine buildClientDeliveryNoteLine(ClientDeliveryNote cdn, ProductListPerCustomer plpc) throws ServerArchipelException {

		ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine();
		cdnl.setClientDeliveryNote(cdn);
		cdnl.setProduct(plpc.getProduct());
		cdnl.setSizeDefinition(plpc.getSizeDefinition());
		cdnl.setFinishingMethod(plpc.getFinishingMethod());
		cdnl.setOrigin(8);
		cdnl.setQtyCountedOut(1);
		
		//set invoicebusiness for this article
		long buID = pdCustomerActivities.getInvoiceBUForCustProduct(cdn.getCustomer().getID(), 
				 plpc.getProduct().getID(), session.getCurrentBusinessUnit().getID());		
		cdnl.setInvoiceBusinessUnit(new BusinessUnit(buID));
		
		return cdnl;
	}
	
	/**
	 * Returns the first line of origin 8 with the same product, size and finishing method as the
	 * entry, or null; lines of other origins never match, so regular lines are not incremented.
	 */
	protected ClientDeliveryNoteLine getClientDeliveryNoteLineSpecialScan(ClientDeliveryNote cdn, ProductListPerCustomer plpc) {

		ClientDeliveryNoteLine foundCdnl = null;
				
		ArrayList<ClientDeliveryNoteLine> lines = cdn.getClientDeliveryNoteLines();
		
		for(ClientDeliveryNoteLine cdnl : lines){
			
			if(cdnl.getOrigin() == 8
					&& cdnl.getProduct().getID() == plpc.getProduct().getID() 
					&& cdnl.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()
					&& cdnl.getFinishingMethod().getID() == plpc.getFinishingMethod().getID())
			{
				foundCdnl = cdnl;
				break;
			}
		}
		
		return foundCdnl;
	}
	

}
