/*
 * Processes one line of a shuttle import file for each call. It parses fields by position,
 * resolves the product, size and customer, then hands off by order type to one of four actions:
 * receiving into stock with or without a purchase order, ragging from stock, issuing against a
 * work order, or correcting stock. parseAndProcessShuttleImportLine loads the business unit and
 * its plant into the plant field first. parseAndProcessImportLine then checks the shared fields,
 * reads only the plant settings its order type needs into instance fields, and calls one
 * validateFieldsAndProcess method. Each returns a two-entry list (warning message, queue) or
 * throws ImportShuttleProcessException with resource-bundle text.
 */
package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.scan.IPDRagReason;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ImportShuttleProcessException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance. That matters because plant, the setting
 * fields and currentDate are instance state that every processed line reads or overwrites.
 */
@Service
@Scope("prototype")
public class ImportShuttleProcessServer implements MethodObject {
	/**
	 * Resource bundle that supplies every user-facing error and warning text thrown or returned by
	 * this class; loaded in the constructor.
	 */
	private ABSResourceBundle    res;
	private static final String  SPACE                                             = " ";
	/**
	 * Taken once when the instance is built. Later reads of the workstation, current language and
	 * current business unit all go through this captured session.
	 */
	private Session              session                                           = AppServer.getCurrentSession();
	private ScanService          scanService;
	private HelperService        helperService;
	private StockRoomService     stockRoomService;
	private GarmentService       garmentService;
	/**
	 * Price helper created in the constructor; determinePLPC uses it to fill price type 3 on
	 * product list entries with billing method 5.
	 */
	private IPricesPDHelper      pdPrices;
	private IPDCustomer          pdCustomer;
	private IPDWorkOrder         pdWorkOrder;
	private IPDReasonCode        pdReasonCode;
	private IPDBusinessUnit      pdBusinessUnit;
	private IPDPlant             pdPlant;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDQualityGrade      pdQualityGrade;
	private IPDLabelPrinter      pdLabelPrinter;
	private IPDLabelLayout       pdLabelLayout;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDResidualValueScheme pdResidualValueScheme;
	private IPDStockRoomLocation pdStockRoomLocation;
	private IPDProductSize       pdProductSize;
	private IPDStockRoom         pdStockRoom;
	private IPDProduct           pdProduct;
	private IPDRagReason         pdRagReason;
	private IPDStockQuantity     pdStockQuantity;
	private IPDStockDefinitionPerItem pdStockDefinitionPerItem;

	/**
	 * Set by parseAndProcessShuttleImportLine from the loaded business unit before any
	 * readSysSettings method runs. Those methods pass it to the setting lookups, so they depend on
	 * this call order.
	 */
	private Plant                plant;
	/**
	 * The setting fields below are filled only by the readSysSettings method for the current order
	 * type. A field not refreshed for this line keeps its value from an earlier line on the same
	 * instance, or the Java default.
	 */
	private boolean              scanByRouteSysSetting;
	private boolean              stockDeliverySysSetting;
	/**
	 * Drives getDefaultStartDateRent and whether a residual value scheme shortens the full-rent
	 * period when issuing; falls back to 1 when the setting cannot be read.
	 */
	private int                  defaultStartRentSysSetting;
	/**
	 * Non-zero lets a work order's own start rent date take part in getDefaultStartDateRent; falls
	 * back to 0 on a read failure.
	 */
	private int                  determineStartRentSysSetting;
	/**
	 * The three start-rent flags are read together in one try block, so a failure on an earlier
	 * read leaves the later flags at their previous values.
	 */
	private boolean              isSTARTRENT1TODAYaSysSetting;
	private boolean              isSTARTRENT2ATDELIVERYaSysSetting;
	private boolean              isSTARTRENT3INUSEaSysSetting;
	/**
	 * Only the values 1 and 2 make getLabelLayoutReceiveOnStock look up a label layout. Any other
	 * value, including 0, means receipts are booked without a label layout.
	 */
	private int                  printLabelsReceiveOnStockSysSetting;
	/**
	 * True only when the plant has the TRANSFERSTOCK module. Combined with purchase order type 1,
	 * it makes a purchase-order receipt update transfer stock.
	 */
	private boolean              hasTransferStockModule;
	/**
	 * When true, a stock correction sums non-unique quantity across locations instead of taking
	 * the reservation's own figure, and ragging passes the flag on to the reservation lookup and
	 * the rag call.
	 */
	private boolean              storeNonUniqueLocSysSetting;
	/**
	 * Fixed when the instance is created. The issue path uses it as delivery date, flag start
	 * date, route-stop lookup date and product list lookup date, so a long-lived instance keeps
	 * that day.
	 */
	private java.sql.Date        currentDate        = new java.sql.Date(System.currentTimeMillis());
	/**
	 * Its level is forced to INFO in the constructor, so the isInfoEnabled guards throughout
	 * normally log the traced parameters.
	 */
	private Logger               logger             = Logger.getLogger(this.getClass());

	private static final String  CRLF               = "\r\n";

	/**
	 * Loads the message bundle and creates the price helper. Errors are only logged, so
	 * construction never fails; if the helper throws, pdPrices stays null.
	 */
	public ImportShuttleProcessServer() {
		res = ABSResourceBundle.getBundle("ImportShuttleProcess_Res");
		try {
			pdPrices                  = new PricesPDHelper();

			logger.setLevel(Level.INFO);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

	}

	//only for StockCorrection
	private void readSysSettingsForStockCorrection() {
		try {
			storeNonUniqueLocSysSetting     = AppServer.getInstance().getBooleanSettingValue(plant,"STORENONUNIQUEPERLOCATION");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + SPACE +"STORENONUNIQUEPERLOCATION"+ ".");
		}
		if (logger.isInfoEnabled()) {
			logger.info("storeNonUniqueLocSysSetting="  + storeNonUniqueLocSysSetting);

		}
	}

	//only for RagFromStock
	private void readSysSettingsForRagFromStock() {
		try {
			storeNonUniqueLocSysSetting     = AppServer.getInstance().getBooleanSettingValue(plant,"STORENONUNIQUEPERLOCATION");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + SPACE +"STORENONUNIQUEPERLOCATION"+ ".");
		}
		if (logger.isInfoEnabled()) {
			logger.info("storeNonUniqueLocSysSetting="  + storeNonUniqueLocSysSetting);

		}
	}

	//only for ReceiveInStock(without purchaseOrder)
	private void readSysSettingsForReceiveItemsInStock() {
		try {
			printLabelsReceiveOnStockSysSetting = AppServer.getInstance().getIntSettingValue(plant,"PRINTLABELRECEIVEONSTOCK");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + SPACE +"PRINTLABELRECEIVEONSTOCK"+ ".");
		}
		if (logger.isInfoEnabled()) {
			logger.info("printLabelsReceiveOnStockSysSetting="  + printLabelsReceiveOnStockSysSetting);

		}
	}

	//only for ReceiveFromPO
	private void readSysSettingsForReceiveFromPO() {
		try {
			printLabelsReceiveOnStockSysSetting = AppServer.getInstance().getIntSettingValue(plant,"PRINTLABELRECEIVEONSTOCK");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + SPACE +"PRINTLABELRECEIVEONSTOCK"+ ".");
		}
		
		try {
			// Checked against the code of the plant set by parseAndProcessShuttleImportLine.
			hasTransferStockModule = AppServer.getInstance().hasModule(plant.getCode(), "TRANSFERSTOCK");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			hasTransferStockModule = false;
		}
		
		if (logger.isInfoEnabled()) {
			logger.info("printLabelsReceiveOnStockSysSetting="  + printLabelsReceiveOnStockSysSetting + ", hasTransferStockModule=" + hasTransferStockModule);

		}
	}

	//only for IssueItems
	private void readSysSettingsForIssue() {
		try {
			scanByRouteSysSetting              = AppServer.getInstance().getBooleanSettingValue(plant, "SCANBYROUTE");
		} catch (Exception ex) { scanByRouteSysSetting = false;
		ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + SPACE +"SCANBYROUTE"+ ".");
		}
		try {
			stockDeliverySysSetting           = AppServer.getInstance().getBooleanSettingValue(plant, "STOCKROOMDELIVERY");
		} catch (Exception ex) { stockDeliverySysSetting = false;
		ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + SPACE +"STOCKROOMDELIVERY"+ ".");
		}
		try {
			defaultStartRentSysSetting         = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTSTARTRENT");
		} catch (Exception ex) { defaultStartRentSysSetting = 1;
		ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + SPACE +"DEFAULTSTARTRENT"+ ".");
		}
		try {
			isSTARTRENT1TODAYaSysSetting        = AppServer.getInstance().getBooleanSettingValue(plant, "STARTRENT1TODAY");
			isSTARTRENT2ATDELIVERYaSysSetting   = AppServer.getInstance().getBooleanSettingValue(plant, "STARTRENT2ATDELIVERY");
			isSTARTRENT3INUSEaSysSetting        = AppServer.getInstance().getBooleanSettingValue(plant, "STARTRENT3INUSE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try {
			determineStartRentSysSetting       = AppServer.getInstance().getIntSettingValue(plant, "DETERMINESTARTRENT");
		} catch (Exception e) {
			determineStartRentSysSetting = 0;
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + SPACE +"DETERMINESTARTRENT"+ ".");
		}
		if (logger.isInfoEnabled()) {
			logger.info("scanByRouteSysSetting="              + scanByRouteSysSetting             + ", stockDeliverySysSetting="       + stockDeliverySysSetting
					+ ", defaultStartRentSysSetting="     + defaultStartRentSysSetting    + ", isSTARTRENT1TODAYaSysSetting="  + isSTARTRENT1TODAYaSysSetting   + ", isSTARTRENT2ATDELIVERYaSysSetting="    + isSTARTRENT2ATDELIVERYaSysSetting + ", isSTARTRENT3INUSEaSysSetting="
					+ isSTARTRENT3INUSEaSysSetting    + ", determineStartRentSysSetting=" + determineStartRentSysSetting);

		}
	}

	//process one line, if error throw exception, if ok return ArrayList of size 2:
	//entry 0: warningMessage, may be null
	//entry 1: queue returned by the processing, may be null
	public ArrayList parseAndProcessShuttleImportLine(long businessUnitID, String importLine) throws ServerArchipelException  {
		// The business unit and its plant are loaded before parsing because every readSysSettings
		// method passes plant to the setting lookups, and the log line needs the unit's code and
		// description.
		BusinessUnit bu = new BusinessUnit(businessUnitID);
		pdBusinessUnit.loadInfo(bu);
		pdPlant.loadInfo(bu.getPlant());
		this.plant = bu.getPlant();
		if (logger.isInfoEnabled()) {
			logger.info("parseAndProcessShuttleImportLine for bu " + bu.getCode() + " " + bu.getDescription() + " " + bu.getID() + CRLF + "importLine===" + importLine + "===");
		}
		// The returned list comes straight from the chosen process method: entry 0 is the warning
		// text or null, entry 1 is the queue or null.
		return parseAndProcessImportLine(businessUnitID, importLine);
	}


	/**
	 * Field positions read here: 0 customer number, 3 work or purchase order number, 4
	 * laundry-owned flag, 5 product code, 7 size code, 8 grade state, 9 quantity, 13 order type,
	 * 14 counted quantity. Checks run in order: order type, ownership, product, size, quantity,
	 * grade, counted quantity. The first failure throws with a bundle message.
	 */
	private ArrayList parseAndProcessImportLine(long businessUnitID, String importLine) throws ImportShuttleProcessException   {
		String errMsg = null;
		String productCode          = null;
		String description          = null;
		String sizeCode             = null;
		String row                  = null;
		String location             = null;
		String remark               = null;
		long   custSupplierNr       = 0;
		long   departmentNr         = 0;
		long   wearerNr             = 0;
		long   orderNr              = 0;
		int    qty                  = 0;
		int    orderType            = 0;
		int    correctionQty        = 0;
		boolean laundryOwned        = false;
		boolean gradeStateNew       = false;
		String hlp                  = "";
		// The order type is read first because it decides whether field 9 or field 14 holds the
		// quantity, and which processing branch runs.
		hlp = ImportShuttleProcessServerUtils.extractField(13,importLine);
		try {
			// The accepted order types are 1 to 6 and 12. Only a field that does not parse as an
			// integer throws at this point, for example "A" or an empty field.
			orderType = Integer.parseInt(hlp);
			if (orderType == 1)  {} else
			if (orderType == 2)  {} else
			if (orderType == 3)  {} else
			if (orderType == 4)  {} else
			if (orderType == 5)  {} else
			if (orderType == 6)  {} else
			if (orderType == 12) {} else
			{errMsg = res.getString("msgUnknownOrderType") + orderType;}
		} catch (Exception e) {
			errMsg = res.getString("OrderType") + ":" + SPACE + res.getString("msgInvalidChar");
			if (logger.isInfoEnabled()) {logger.info(errMsg,e);}
			throw new ImportShuttleProcessException(errMsg);
		}

		hlp = ImportShuttleProcessServerUtils.extractField(4,importLine);
		// errMsg is preset to the error and cleared only for J, Y or N in any case. J and Y mean
		// laundry-owned; N means customer-owned. So "n" gives false, while "X" or a missing field
		// throws.
		errMsg = res.getString("LaundryOwned") + ":" + " " + res.getString("msgInvalidChar") + " " + hlp;
		if (hlp != null){
			if (hlp.equalsIgnoreCase("J") || hlp.equalsIgnoreCase("Y") || hlp.equalsIgnoreCase("N")) {
				laundryOwned = hlp.equalsIgnoreCase("J") || hlp.equalsIgnoreCase("Y");
				errMsg = null;	} }
		if (errMsg != null) {
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);}
		//------------------------computation of Product---------------
		hlp = ImportShuttleProcessServerUtils.extractField(5,importLine);
		// A missing or blank product code is rejected before any lookup. The code is trimmed, so "
		// AB12 " is searched as "AB12".
		if (hlp == null || hlp.trim().equals("")) {
			errMsg = res.getString("msgInvalid") + SPACE + res.getString("Product") + SPACE + res.getString("code");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		productCode = hlp.trim();
		// findProductByCode tries the product code first and then the legacy product code. Null
		// means neither matched.
		Product product = findProductByCode(productCode);
		if (product == null) {
			errMsg = res.getString("msgProductNotFound");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		//------------------------computation of Size-------------------
		hlp = ImportShuttleProcessServerUtils.extractField(7,importLine);
		// The size code gets the same blank check and trimming as the product code.
		if (hlp == null || hlp.trim().equals("")) {
			errMsg = res.getString("msgInvalid") + SPACE + res.getString("Size") + SPACE + res.getString("code");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		sizeCode = hlp.trim();
		// Looked up by size code, then by legacy size code. The result carries only the ID.
		SizeDefinition size = findSizeByCode(sizeCode);
		if (size == null) {
			errMsg = res.getString("msgSizeNotFound");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		//----------------------------------------------------------
		//------------------------computation of quantity-------------
		if (orderType == 5 || orderType == 6 || orderType == 12) {qty=0;} else
		{
			hlp = ImportShuttleProcessServerUtils.extractField(9,importLine);
			try {qty = Integer.parseInt(hlp);} catch (Exception e) {
				errMsg = res.getString("Quantity") + ":" + SPACE + res.getString("msgInvalidChar");
				if (logger.isInfoEnabled()) {logger.info(errMsg,e);}
			}
			if (errMsg != null) {throw new ImportShuttleProcessException(errMsg);}
			if (qty == 0 && orderType == 4) {
				errMsg = res.getString("Quantity") + SPACE + res.getString("isZero");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
		}
		//------------------------computation of GradeState-------------
		hlp = ImportShuttleProcessServerUtils.extractField(8,importLine);
		errMsg = res.getString("State") + ":" + " " + res.getString("msgInvalidChar") + " " + hlp;
		if (hlp != null){
			// U, G or N are accepted in any case. Only N marks the grade as new, so U and G both
			// select the used quality grade downstream.
			if (hlp.equalsIgnoreCase("U") || hlp.equalsIgnoreCase("G") || hlp.equalsIgnoreCase("N")) {
				gradeStateNew = hlp.equalsIgnoreCase("N");
				errMsg = null;	} }
		if (errMsg != null) {
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);}
		//----------------------------------------------------------
		//------------------------computation of Correction Quantity for StockCorrections-------------
		if (orderType == 5 || orderType == 6 || orderType == 12){
			hlp = ImportShuttleProcessServerUtils.extractField(14,importLine);
			try {correctionQty = Integer.parseInt(hlp);	} catch (Exception e) {
				errMsg = res.getString("CorrectionQuantity") + ":" + SPACE + res.getString("msgInvalidChar");
				if (logger.isInfoEnabled()) {logger.info(errMsg,e);}
			}
		} else { correctionQty = qty;												}
		if (errMsg != null) {
			throw new ImportShuttleProcessException(errMsg);}
		// Customer and order numbers are passed on as raw strings. Each branch parses and checks
		// them only when it needs them; laundry-owned lines, for example, never parse field 0.
		String customerNumberStr = ImportShuttleProcessServerUtils.extractField(0,importLine);
		String workOrderNumberStr = ImportShuttleProcessServerUtils.extractField(3,importLine);
		ArrayList data = null;
		if (logger.isInfoEnabled()) { logger.info("orderType=" + orderType); }
		// Each case reads its own settings right before processing, so the setting fields reflect
		// this line's plant.
		switch (orderType) {
		case 1:	//receive in stock without purchase order
			readSysSettingsForReceiveItemsInStock();
			data = validateFieldsAndProcessReceiveInStockNoPurchaseOrder(businessUnitID, laundryOwned, customerNumberStr, product, size, gradeStateNew, qty);
			break;
		case 2: {
			readSysSettingsForRagFromStock();
			data = validateFieldsAndProcessRagFromStock(businessUnitID, laundryOwned, customerNumberStr, product, size, qty);
			break; }
		case 3: {
			readSysSettingsForReceiveFromPO();
			data = validateFieldsAndProcessReceivePurchaseOrder(workOrderNumberStr, businessUnitID, laundryOwned, customerNumberStr, product, size, qty);
			break; }
		case 4: {
			readSysSettingsForIssue();
			data = validateFieldsAndProcessIssue(businessUnitID, laundryOwned, customerNumberStr, workOrderNumberStr, product, size, gradeStateNew, qty);
			break; }
		case 5:
		case 6:
		case 12: {
			readSysSettingsForStockCorrection();
			// Types 5 and 6 also store the counted quantity on a single StockQuantity. Type 12
			// sets doNotUpdateUniqueStockQuantity, so only the reservation is corrected.
			data = validateFieldsAndProcessStockCorrectio(businessUnitID, laundryOwned, customerNumberStr,	product, size, gradeStateNew, correctionQty, orderType==12);
			break; }
		}
		return data;
	}


	/**
	 * Brings the non-unique stock of the new-garment grade in the business unit's highest-priority
	 * stock room to the counted quantity. It creates the reservation if none exists and books the
	 * signed difference with the import reason code. Example: counted 12 against stock 9 corrects
	 * by +3; counted 5 against 9 corrects by -4; equal values only return a warning.
	 */
	private ArrayList validateFieldsAndProcessStockCorrectio(
			long     businessUnitID,
			boolean  laundryOwned,
			String   customerNrStr,
			Product  product,
			SizeDefinition size,
			boolean  gradeStateNew,
			int      correctionQuantity,
			boolean  doNotUpdateUniqueStockQuantity)
					throws ImportShuttleProcessException {
		String errMsg = null;

		//this is service to correct stock
		//by boolean laundryOwned we know if this is company owned or customer owned stock
		//if cust is null then company stock
		if (logger.isInfoEnabled()) {
			logger.info("validateFieldsAndProcessStockCorrectio: " + CRLF
					+ "businessUnitID=" + businessUnitID + CRLF
					+ "laundryOwned=" + laundryOwned + CRLF
					+ "customerNrStr=" + customerNrStr + CRLF
					+ "product=" + product.getID() + ", code=" + product.getCode() + CRLF
					+ "size=" + size.getID() + ", code=" + size.getCode() + CRLF
					+ "gradeStateNew=" + gradeStateNew + CRLF
					+ "correctionQuantity=" + correctionQuantity + CRLF
					+ "doNotUpdateUniqueStockQuantity=" + doNotUpdateUniqueStockQuantity);
		}
		Customer cust = null;
		// A customer is resolved and must be customer-related only for customer-owned stock.
		// Laundry-owned lines ignore field 0 and use customer ID -1.
		if (laundryOwned == false) {
			try {
				cust = validateCustomer(customerNrStr, true);
			} catch (ImportShuttleProcessException e) {
				errMsg = e.getMessage();
				if (logger.isInfoEnabled()) {logger.info(errMsg, e);}
				throw new ImportShuttleProcessException(errMsg);
			}
		}
		boolean b = false;
		try {
			// The product-size pair is checked before any stock lookup, so an unknown combination
			// fails with msgNoProductSize and leaves stock untouched.
			b = pdProductSize.existsProductSize(product.getID(), size.getID());
		} catch (Exception e) {
			errMsg = e.getMessage();
			if (logger.isInfoEnabled()) {logger.info(errMsg,e);}
			throw new ImportShuttleProcessException(errMsg);
		}
		if (b == false) {
			errMsg = res.getString("msgNoProductSize");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		//1. check product size exists
		//2. determine or create the stock reservation per grade
		//3. correct the stock reservation by the difference
		//4. store the counted quantity on the stockQuantity
		String warningMessage = null;
		try {
			// Every stock movement here is booked with the import's own reason code; without one
			// nothing is changed.
			ReasonCode reasonCode = pdReasonCode.getReasonCodeForImportShuttleProcess();
			if (reasonCode == null) {
				errMsg = res.getString("msgNoReasonCodeFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			//take the stock room with the highest priority for the business unit
			StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			boolean customerOwned     = !laundryOwned;
			// -1 stands for no customer in the reservation and stock-definition lookups below.
			long customerID           = cust != null ? cust.getID() : -1;
			QualityGrade gradeNew     = garmentService.getQualityGradeForNewGarment();
			if (gradeNew == null) {
				errMsg = res.getString("msgNoNewQualityGraderPriority1");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			// Reservations are looked up for the new-garment grade only, whatever grade state the
			// line carried.
			StockReservationPerGrade srpg = stockRoomService.getStockReservationPerGrade(stockRoom.getID(),
					product.getID(), size.getID(), customerID, customerOwned, gradeNew.getID());

			if (srpg != null) {
				// An existing reservation only needs its stock definition loaded before it is
				// corrected.
				pdStockDefinitionPerItem.loadInfo(srpg.getStockDefinitionPerItem());
			} else {
				// No reservation yet: a stock definition is created or fetched, a reservation for
				// the new grade is created on it, and a StockQuantity is opened on the first
				// location of the stock room if the room has any locations.
				long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoom.getID(), product.getID(), size.getID(), customerID, customerOwned, true);
				StockDefinitionPerItem sdi = new StockDefinitionPerItem(sdiID);
				sdi = (StockDefinitionPerItem)pdStockDefinitionPerItem.getStockDefinitionPerItem(stockRoom.getID(), product.getID(), size.getID(), customerOwned, customerID);
				//create the StockReservationPerGrade and a StockQuantity on the first location of the stock room
				srpg = new StockReservationPerGrade();
				srpg.setStockDefinitionPerItem(sdi);
				srpg.setQualityGrade(gradeNew);
				pdStockReservationPerGrade.create(srpg);
				//determine a location for stockQuantity
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("stockRoom", 1, Long.valueOf(stockRoom.getID()), 9);
				ArrayList locations = helperService.genericGetAll(sc, StockRoomLocation.class);
				if (locations != null && locations.size() > 0) {
					StockRoomLocation location = (StockRoomLocation)locations.get(0);
					StockQuantity sq = new StockQuantity();
					sq.setStockReservationPerGrade(srpg);
					sq.setStockRoomLocation(location);
					pdStockQuantity.create(sq);
				}
			}
			//correction
			long qtyNonUnique = srpg.getQtyNonUnique();
			if (storeNonUniqueLocSysSetting) {
				qtyNonUnique = stockRoomService.getSumQtyNonUnique(srpg.getID());
			}
			// Signed difference between counted and current stock. A positive value adds stock and
			// a negative value removes it.
			int qtyToCorrect = correctionQuantity - (int)qtyNonUnique;
			if (qtyToCorrect == 0) {
				warningMessage = res.getString("msgStockNotChanged");
			} else {
				// Location -1 is passed when no StockQuantity matches the correction criteria;
				// otherwise the first match's location takes the correction.
				long stockRoomLocationID = -1;
				SelectionCriteria sc = createSelectionCriteriaForStockQuantities(stockRoom.getID(), product.getID(), size.getID(), gradeNew.getID(), customerID, customerOwned);
				ArrayList stockQuantities = pdStockQuantity.getCollectionForCorrection(sc);
				if (stockQuantities != null && stockQuantities.size() > 0) {
					stockRoomLocationID = ((StockQuantity)stockQuantities.get(0)).getStockRoomLocation().getID();
				}
				if (logger.isInfoEnabled()) {logger.info("call correctStockReservation with parameters:" + CRLF
						+ "srpg="                     + srpg.getID()             + ", qtyToCorrect="         + qtyToCorrect       + ", reasonCode="                 + reasonCode.getID()
						+ ", stockRoomLocationID="    + stockRoomLocationID      );}

				stockRoomService.correctStockReservation(srpg, qtyToCorrect, reasonCode, stockRoomLocationID, false);
				//update stockQuantity
				if (doNotUpdateUniqueStockQuantity==false) {
					if (logger.isInfoEnabled()) {logger.info("check unique StockQuantity");}
					sc = new SelectionCriteria();
					sc.addCondition("stockReservationPerGrade", 1, Long.valueOf(srpg.getID()), 9);
					stockQuantities = pdStockQuantity.getCollection(sc);
					if (logger.isInfoEnabled()) {
						logger.info("found " + (stockQuantities != null ? stockQuantities.size() + " StockQuantity records" : "no StockQuantity records"));
					}
					//even if we found several stock records, we dont raise error, because this is a minor error
					if (stockQuantities != null && stockQuantities.size()==1) {
						StockQuantity sq = (StockQuantity)stockQuantities.get(0);
						pdStockQuantity.load(sq);
						sq.setQtyCounted(correctionQuantity);
						sq.setDateCounted(new Timestamp(System.currentTimeMillis()));
						if (logger.isInfoEnabled()) {logger.info("update StockQuantity " + sq.getID()
								+ ", countedQty=" + correctionQuantity);}
						pdStockQuantity.store(sq);
					}
				}
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if (logger.isInfoEnabled()) {logger.info(e.getMessage(),e);}
			throw new ImportShuttleProcessException(e.getMessage());
		}
		// Corrections produce no queue; the caller gets only the warning, if any.
		ArrayList queue = null;
		ArrayList ret = new ArrayList(2);
		ret.add(0, warningMessage);
		ret.add(1, queue);
		return ret;
	}


	/**
	 * Rags quantity non-unique items of the new-garment grade from the first matching stock
	 * reservation in the business unit's highest-priority stock room. It uses the import's reason
	 * code and rag reason through ScanProcedures. Taking more than is free gives a warning, not an
	 * error.
	 */
	private ArrayList validateFieldsAndProcessRagFromStock(
			long    businessUnitID,
			boolean laundryOwned,
			String  customerNrStr,
			Product product,
			SizeDefinition size,
			int     quantity)
					throws ImportShuttleProcessException {
		String errMsg = null;
		if (logger.isInfoEnabled()) {
			logger.info("validateFieldsAndProcessRagFromStock:" + CRLF
					+ "businessUnitID = " + businessUnitID + CRLF
					+ "laundryOwned = " + laundryOwned + CRLF
					+ "customerNrStr = " + customerNrStr + CRLF
					+ "product=" + product.getID() + ", code=" + product.getCode() + CRLF
					+ "size=" + size.getID() + ", code=" + size.getCode() + CRLF
					+ "quantity = " + quantity);
		}
		Customer cust = null;
		if (laundryOwned == false) {
			try {
				cust = validateCustomer(customerNrStr, true);
			} catch (ImportShuttleProcessException e) {
				errMsg = e.getMessage();
				if (logger.isInfoEnabled()) {logger.info(errMsg, e);}
				throw new ImportShuttleProcessException(errMsg);
			}
		}
		boolean b = false;
		try {
			b = pdProductSize.existsProductSize(product.getID(), size.getID());
		} catch (Exception e) {
			errMsg = e.getMessage();
			if (logger.isInfoEnabled()) {logger.info(errMsg,e);}
			throw new ImportShuttleProcessException(errMsg);
		}
		if (b == false) {
			errMsg = res.getString("msgNoProductSize");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		String warningMessage = null;
		try {
			// The product is loaded here so that its supplier can be read later when advanced
			// purchasing is off.
			pdProduct.loadInfo(product);
			ReasonCode reasonCode = pdReasonCode.getReasonCodeForImportShuttleProcess();
			if (reasonCode == null) {
				errMsg = res.getString("msgNoReasonCodeFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			//take the stock room with the highest priority for the business unit
			StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			QualityGrade gradeNew = garmentService.getQualityGradeForNewGarment();
			if (gradeNew == null) {
				errMsg = res.getString("msgNoNewQualityGraderPriority1");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}

			boolean customerOwned     = !laundryOwned;
			long customerID           = cust != null ? cust.getID() : -1;
			if (logger.isInfoEnabled()) {
				logger.info("determine size reseravtions for" + CRLF
						+ "stockRoom=" + stockRoom.getID() + ", code=" + stockRoom.getCode() + CRLF
						+ "product id=" + product.getID() + CRLF
						+ "customerOwned=" + customerOwned + CRLF
						+ "storeNonUniqueLocSysSetting=" + storeNonUniqueLocSysSetting + CRLF
						+ "size ID=" + size.getID() + CRLF
						+ "gradeNew=" + gradeNew.getID() + ", code=" + gradeNew.getCode()
						+ " new/used=" + gradeNew.isNewGarment() + ", defect=" + gradeNew.isDefectItem());
			}
			// Only the first reservation returned is used. Its location and ID tell the rag call
			// where to take the items from.
			ArrayList sizesReserved = pdStockReservationPerGrade.getSizesReserved( stockRoom.getID(),
					product.getID(), customerOwned, customerID, storeNonUniqueLocSysSetting, size.getID(), gradeNew.getID());
			StockReservationPerGrade srg = null;
			if (logger.isInfoEnabled()) {logger.info("sizesReserved=" + (sizesReserved != null ? String.valueOf(sizesReserved.size()) : "-1"));}
			if (sizesReserved != null && sizesReserved.size()>0) {
				srg = (StockReservationPerGrade)sizesReserved.get(0);
				if (logger.isInfoEnabled()) {logger.info("determined StockReservationPerGrade ID=" + srg.getID());}
			}
			if (srg == null) {
				errMsg = res.getString("msgNoStockReservationsFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			if (logger.isInfoEnabled()){
				logger.info("quantity=" + quantity + ", srg.getQtyNonUnique()=" + srg.getQtyNonUnique()
				+ ", srg.getQtyNonUniqueReserved()=" + srg.getQtyNonUniqueReserved());
			}
			//more ragged than available only gives a warning
			if (quantity > (srg.getQtyNonUnique() - srg.getQtyNonUniqueReserved()))
			{warningMessage = res.getString("warningRaggedQuantity");}
			RagReason ragReason = pdRagReason.getRagReasonForImportShuttleProcess();
			if (ragReason == null) {
				errMsg = res.getString("msgNoRagReasonFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			if (logger.isInfoEnabled()){logger.info("initialize ScanProcedures");}
			// A fresh ScanProcedures bean is taken from the container and initialized with null
			// before the rag call.
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);

			long productSupplierID = -1;
			// The product's supplier is passed only when the ADVANCEDPURCHASING module is absent;
			// with the module the rag call gets -1.
			if (hasAdvancedPurchasing() == false) {productSupplierID = product.getSupplier().getID();}


			if (logger.isInfoEnabled()){logger.info("call ragNonUniqueItemFromStock:" + CRLF
					+ "stockRoom=" + stockRoom.getID() + ", code=" + stockRoom.getCode() + CRLF
					+ "customerOwned=" + customerOwned + CRLF
					+ "customerID=" + customerID + CRLF
					+ "product=" + product.getID() + ", code=" + product.getCode() + CRLF
					+ "product.getSupplier()=" + productSupplierID + CRLF
					+ "size=" + size.getID() + ", code=" + size.getCode() + CRLF
					+ "gradeNew=" + gradeNew.getID() + ", code=" + gradeNew.getCode() + ", new-used=" + gradeNew.isNewGarment() + CRLF
					+ "ragReason=" + ragReason.getID() + ", code=" + ragReason.getCode() + CRLF
					+ "quantity=" + quantity + CRLF
					+ "reasonCode=" + reasonCode.getID() + ", code=" + reasonCode.getCode() + CRLF
					+ "storeNonUniqueLocSysSetting=" + storeNonUniqueLocSysSetting + CRLF
					+ "srg.getLocationID()=" + srg.getLocationID() + CRLF
					+ "srgID=" + srg.getID());}
			scanProcedures.ragNonUniqueItemFromStock(
					stockRoom.getID(), customerOwned, customerID, product.getID(), productSupplierID, size.getID(), gradeNew.getID(), ragReason.getID(),
					quantity, reasonCode.getID(), storeNonUniqueLocSysSetting, srg.getLocationID(), srg.getID());
			scanProcedures = null;
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if (logger.isInfoEnabled()) {logger.info(e.getMessage(),e);}
			throw new ImportShuttleProcessException(e.getMessage());
		}
		ArrayList queue = null;
		ArrayList ret = new ArrayList(2);
		ret.add(0, warningMessage);
		ret.add(1, queue);
		return ret;
	}

	/**
	 * Receives quantity items into the business unit's highest-priority stock room without a
	 * purchase order. It picks the new or used quality grade, and locations if the product records
	 * passive stock, plus an optional label layout. It then calls receiveItemIntoStock and returns
	 * its queue as entry 1.
	 */
	private ArrayList validateFieldsAndProcessReceiveInStockNoPurchaseOrder(
			long    businessUnitID      ,
			boolean laundryOwned        ,
			String  customerNrStr       ,
			Product product             ,
			SizeDefinition size         ,
			boolean gradeStateNew       ,
			int     quantity)
					throws ImportShuttleProcessException {
		String errMsg = null;
		if (logger.isInfoEnabled()) {
			logger.info("validateFieldsAndProcessReceiveInStockNoPurchaseOrder:"
					+ "businessUnitID=" + businessUnitID + CRLF
					+ "laundryOwned=" + laundryOwned + CRLF
					+ "customerNrStr=" + customerNrStr + CRLF
					+ "product=" + product.getID() + ", code=" + product.getCode() + CRLF
					+ "size=" + size.getID() + ", code=" + size.getCode() + CRLF
					+ "gradeStateNew=" + gradeStateNew + CRLF
					+ "quantity=" + quantity);
		}
		Customer cust = null;
		if (laundryOwned == false) {
			try {
				cust = validateCustomer(customerNrStr, true);
			} catch (ImportShuttleProcessException e) {
				errMsg = e.getMessage();
				if (logger.isInfoEnabled()) {logger.info(errMsg, e);}
				throw new ImportShuttleProcessException(errMsg);
			}
		}
		boolean b = false;
		try {
			b = pdProductSize.existsProductSize(product.getID(), size.getID());
		} catch (Exception e) {
			errMsg = e.getMessage();
			if (logger.isInfoEnabled()) {logger.info(errMsg,e);}
			throw new ImportShuttleProcessException(errMsg);
		}
		if (b == false) {
			errMsg = res.getString("msgNoProductSize");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		String warningMessage = null;
		ArrayList queue = null;
		try {
			ReasonCode reasonCode = pdReasonCode.getReasonCodeForImportShuttleProcess();
			if (reasonCode == null) {
				errMsg = res.getString("msgNoReasonCodeFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			//take the stock room with the highest priority for the business unit
			StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			QualityGrade myNewOrUsedQualityGrade = null;
			try {
				// Lookup errors are only logged. They end in the same missing-grade message as a
				// null result, worded for new or used.
				myNewOrUsedQualityGrade = pdQualityGrade.getQualityGradeForHighPriority(gradeStateNew,false);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				if (logger.isInfoEnabled()) {logger.info("",ex);}
			}
			if (myNewOrUsedQualityGrade == null) {
				errMsg = gradeStateNew ? res.getString("msgQualityGradeNew") : res.getString("msgQualityGradeUsed");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			boolean customerOwned     = !laundryOwned;
			// The same customer as cust, or null for laundry-owned lines. It feeds the location
			// criteria and, as an ID with -1 for none, the receive call.
			Customer customerRelated  = cust != null ? cust : null;
			long customerRelatedID    = customerRelated != null ? customerRelated.getID() : -1;

			pdProduct.loadInfo(product);
			ArrayList stockRoomLocationIDs = new ArrayList();
			ArrayList quantities = new ArrayList();
			if (logger.isInfoEnabled()) {logger.info("product.isRecordPassiveStock()=" + product.isRecordPassiveStock());}
			// The two lists stay parallel: entry i of quantities goes to entry i of
			// stockRoomLocationIDs. A product that does not record passive stock gets a single
			// entry, location -1 with the full quantity.
			if (product.isRecordPassiveStock()==false) {
				quantities = new ArrayList();
				quantities.add(Integer.valueOf(quantity));
				stockRoomLocationIDs = new ArrayList();
				stockRoomLocationIDs.add(Long.valueOf(-1));
			} else {
				//determine locations: normal ones first, then overflow ones
				ArrayList stockLocations = null;
				SelectionCriteria sc = null;
				if (logger.isInfoEnabled()) {logger.info("determine stockroom locations: normal locations");}
				// Normal locations are searched first. Overflow locations are searched only when
				// no normal location is available.
				sc = createSelectionCriteriaForStockRoomLocations(stockRoom, product, size, myNewOrUsedQualityGrade, customerRelated, customerOwned, false);
				stockLocations = pdStockRoomLocation.getAvailableLocations(sc, true);

				if (stockLocations==null || stockLocations.size()==0) {
					if (logger.isInfoEnabled()) {logger.info("determine stockroom locations: oveflow locations");}
					sc = createSelectionCriteriaForStockRoomLocations(stockRoom, product, size, myNewOrUsedQualityGrade, customerRelated, customerOwned, true);
					stockLocations = pdStockRoomLocation.getAvailableLocations(sc, true);
				}

				if (stockLocations==null || stockLocations.size()==0) {
					errMsg = res.getString("msgNoStockroomLocationFound");
					if (logger.isInfoEnabled()) {logger.info(errMsg);}
					throw new ImportShuttleProcessException(errMsg);
				} else {
					if (logger.isInfoEnabled()) {logger.info("stockRoom=" + stockRoom.getID() + ", code=" + stockRoom.getCode() + ", isVolumeCheck=" + stockRoom.isVolumeCheck());}
					if (stockRoom.isVolumeCheck()) {
						//spread the quantity over the locations by their free volume
						long qtysStillToReceive = quantity;
						Iterator it = stockLocations.iterator();
						while (it.hasNext() && qtysStillToReceive > 0) {
							StockRoomLocation srl = (StockRoomLocation)it.next();
							long emptyVolumeAvailable = getEmptyVolumeAvailable(srl);
							long howManyItemsWouldFit = (long)(emptyVolumeAvailable / product.getVolumeUnits());
							if (logger.isInfoEnabled()) {logger.info("StockRoomLocation=" + srl.getID() + ", row=" + srl.getRowCode() + ", loc=" + srl.getLocationCode() + ", emptyVolumeAvailable=" + emptyVolumeAvailable + ", howManyItemsWouldFit=" + howManyItemsWouldFit);}
							if (howManyItemsWouldFit > 0) {
								long howManyItemsWePutOnThisLocation = Math.min(qtysStillToReceive, howManyItemsWouldFit);
								qtysStillToReceive -= howManyItemsWePutOnThisLocation;
								stockRoomLocationIDs.add(Long.valueOf(srl.getID()));
								quantities.add(Integer.valueOf((int)howManyItemsWePutOnThisLocation));
							}
						}
						if (qtysStillToReceive > 0) {
							errMsg = res.getString("msgThere_is_not_enough");
							if (logger.isInfoEnabled()) {logger.info(errMsg + ", qtysStillToReceive=" + qtysStillToReceive);}
							throw new ImportShuttleProcessException(errMsg);
						}
					} else {
						// Without volume check the whole quantity goes to the first available
						// location.
						StockRoomLocation srl = (StockRoomLocation)stockLocations.get(0);
						stockRoomLocationIDs.add(Long.valueOf(srl.getID()));
						quantities.add(Integer.valueOf(quantity));
						if (logger.isInfoEnabled()) {logger.info("StockRoomLocation=" + srl.getID() + ", row=" + srl.getRowCode() + ", loc=" + srl.getLocationCode());}
					}
				}
			}
			// A label layout is considered only when some label printer is defined for the
			// session's workstation; a lookup error counts as none.
			boolean isPrinterDefinedPerWorkStation = false;
			try {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("workstation", 1, Long.valueOf(session.getWorkstation().getID()), 9);
				isPrinterDefinedPerWorkStation = pdLabelPrinter.isAnyLabelPrinterDefined(sc);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				if (logger.isInfoEnabled()) {logger.info("",ex);}
				isPrinterDefinedPerWorkStation = false;
			}
			LabelLayout labelLayout = null;
			if (isPrinterDefinedPerWorkStation) {labelLayout = getLabelLayoutReceiveOnStock();}
			if (logger.isInfoEnabled()) {
				logger.info("call receiveItemIntoStock:" + CRLF
						+ "stockRoom=" + stockRoom.getID() + ", code=" + stockRoom.getCode() + CRLF
						+ "product=" + product.getID() + ", code=" + product.getCode() + CRLF
						+ "size=" + size.getID() + ", code=" + size.getCode() + CRLF
						+ "myNewOrUsedQualityGrade=" + myNewOrUsedQualityGrade.getID() + ", code=" + myNewOrUsedQualityGrade.getCode() + CRLF
						+ "reasonCode=" + reasonCode.getID() + ", code=" + reasonCode.getCode() + CRLF
						+ "customerOwned=" + customerOwned + CRLF
						+ "customerRelatedID=" + customerRelatedID + CRLF
						+ "stockRoomLocationIDs=" + stockRoomLocationIDs.size() + CRLF
						+ "quantities=" + quantities + CRLF
						+ "labelLayout=" + (labelLayout==null ? "NULL" : labelLayout.getID() + ", code=" + labelLayout.getCode()));
			}
			// The queue this returns is passed back unchanged as entry 1 of the result.
			queue = stockRoomService.receiveItemIntoStock(
					false, false, null, -1, stockRoom.getID(),
					product.getID(), size.getID(), myNewOrUsedQualityGrade.getID(),
					0, 0,
					reasonCode.getID(), customerOwned, customerRelatedID,
					stockRoomLocationIDs, quantities, false, null, null, null, labelLayout, -1,
					false, null, true, 0L, 0L, 0.0, 10L, 0L, false, null, -1, null, null, true, null);
		} catch (ServerArchipelException ex) {
			// An ImportShuttleProcessException caught here is rethrown as is, keeping its specific
			// message. Any other failure is logged and wrapped with its message.
			if ((Object)ex instanceof ImportShuttleProcessException) {throw (ImportShuttleProcessException)(Object)ex;}
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			if (logger.isInfoEnabled()) {logger.info("",ex);}
			throw new ImportShuttleProcessException(ex.getMessage());
		}

		ArrayList ret = new ArrayList(2);
		ret.add(0, warningMessage);
		ret.add(1, queue);
		return ret;
	}

	/**
	 * Receives against a purchase order. The order is found by number within the business unit and
	 * must have a stock room. For customer-owned lines it must belong to the line's customer, and
	 * it must have status 20, 25 or 30. Exactly one line must match the product and size.
	 * Locations, grade and label layout are then settled, and receiveItemIntoStockPO is called.
	 */
	private ArrayList validateFieldsAndProcessReceivePurchaseOrder(
			String purchaseOrderNumberStr, long businessUnitID, boolean laundryOwned, String customerNrStr,
			Product product, SizeDefinition size, int quantity) throws ImportShuttleProcessException {
		String errMsg = null;
		if (logger.isInfoEnabled()) {
			logger.info("validateFieldsAndProcessReceivePurchaseOrder:" + CRLF
					+ "purchaseOrderNumberStr=" + purchaseOrderNumberStr + CRLF
					+ "businessUnitID=" + businessUnitID + CRLF
					+ "laundryOwned=" + laundryOwned + CRLF
					+ "customerNrStr=" + customerNrStr + CRLF
					+ "product=" + product.getID() + ", code=" + product.getCode() + CRLF
					+ "size=" + size.getID() + ", code=" + size.getCode() + CRLF
					+ "quantity=" + quantity);
		}

		long poNr = 0;
		PurchaseOrderHeader po;
		try {
			// Field 3 must be a whole number; otherwise msgInvalidChar is thrown for the purchase
			// order.
			poNr = Long.parseLong(purchaseOrderNumberStr);
			po = null;
		} catch (Exception e) {
			poNr = 0;
			errMsg = res.getString("purchaseOrder") + ":" + SPACE + res.getString("msgInvalidChar");
			if (logger.isInfoEnabled()) {logger.info(errMsg, e);}
			throw new ImportShuttleProcessException(errMsg);
		}
		try {
			// A non-positive ID means not found. The exception thrown inside the try is caught by
			// the general catch below and rethrown with the same message after logging.
			long poID = pdPurchaseOrderHeader.findUniqueByNumberAndBusinessUnit(poNr, businessUnitID);
			if (poID <= 0) {
				errMsg = res.getString("msgPurchaseOrderNotFound");
				throw new ImportShuttleProcessException(errMsg);
			}
			po = new PurchaseOrderHeader(poID);
			pdPurchaseOrderHeader.load(po);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			po = null;
			errMsg = e.getMessage();
			if (logger.isInfoEnabled()) {logger.info(errMsg,e);}
			throw new ImportShuttleProcessException(errMsg);
		}

		if (po.getStockRoom() == null) {errMsg = res.getString("msgPurchaseOrderNoStockroom");
		if (logger.isInfoEnabled()) {logger.info(errMsg);}
		throw new ImportShuttleProcessException(errMsg);}

		// For customer-owned lines the customer in field 0 must be the purchase order's customer.
		// A purchase order without a customer rejects the line.
		if (laundryOwned == false) {Customer cust = null;
		try {cust = validateCustomer(customerNrStr, true);
		} catch (ImportShuttleProcessException e) {
			errMsg = e.getMessage();
			if (logger.isInfoEnabled()) {logger.info(errMsg, e);}
			throw new ImportShuttleProcessException(errMsg);
		}
		Customer poCust = po.getCustomer();
		if (poCust == null || cust == null || poCust.getID() != cust.getID()) {
			errMsg = res.getString("msgWrongPoCustomer");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		}
		//only purchase orders with status 20, 25 or 30 can be received
		if (po.getStatus().getCode().equals("25")==false
				&& po.getStatus().getCode().equals("20")==false
				&& po.getStatus().getCode().equals("30")==false) {
			errMsg = res.getString("msgPurchaseOrderStatus") + " " + getDesc(po.getStatus());
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		// determineUniquePurchaseOrderLine throws itself for duplicate lines, a missing product or
		// a missing size. The null check covers a purchase order with no lines at all.
		PurchaseOrderLine pol = determineUniquePurchaseOrderLine(po, product, size);
		if (pol == null) {errMsg = res.getString("msgProductNotOnPurchaseOrder");
		if (logger.isInfoEnabled()) {logger.info(errMsg);}
		throw new ImportShuttleProcessException(errMsg);}

		String warningMessage = null;
		// Open quantity is ordered minus cancelled minus received. Example: 20 ordered, 2
		// cancelled, 15 received leaves 3, so receiving 5 warns but still receives.
		if (warningMessage==null && (quantity > (pol.getQuantityOrdered() - pol.getQuantityCancelled() - pol.getQuantityReceived()))){
			warningMessage = res.getString("msgMoreItemsReceivedThanPurchased");
		}

		ArrayList queue = null;
		try {
			// When the line has no requested grade, the receipt uses the new-garment grade
			// instead.
			QualityGrade requestedGrade = pol.getQualityGrade(); //could be null
			QualityGrade gradeNew = garmentService.getQualityGradeForNewGarment();
			if (gradeNew == null) {
				errMsg = res.getString("msgNoNewQualityGraderPriority1");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			boolean isPrinterDefinedPerWorkStation = false;
			try {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("workstation", 1, Long.valueOf(session.getWorkstation().getID()), 9);
				isPrinterDefinedPerWorkStation = pdLabelPrinter.isAnyLabelPrinterDefined(sc);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				if (logger.isInfoEnabled()) {logger.info("",ex);}
				isPrinterDefinedPerWorkStation = false;
			}
			LabelLayout labelLayout = null;
			if (isPrinterDefinedPerWorkStation) {labelLayout = getLabelLayoutReceiveOnStock();}
			StockRoom stockroom = po.getStockRoom();
			ReasonCode reasonCode = pdReasonCode.getReasonCodeForImportShuttleProcess();
			if (reasonCode == null) {
				errMsg = res.getString("msgNoReasonCodeFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			boolean forUnique        = pol.isUniqueitem();
			boolean isGenerate       = true;
			String idCode            = null;
			// Here ownership and customer come from the purchase order's customer, not from field
			// 4 of the line.
			boolean customerOwned    = po.getCustomer() != null ;
			long customerID          = po.getCustomer() != null ? po.getCustomer().getID() : -1;
			// Transfer stock is updated only with the TRANSFERSTOCK module and a purchase order of
			// type 1.
			boolean isUpdatingTransferStock = hasTransferStockModule && po.getPurchaseorderType()==1;



			ArrayList stockRoomLocationIDs = new ArrayList();
			ArrayList quantities = new ArrayList();
			if (logger.isInfoEnabled()) {logger.info("pol.getProduct().isRecordPassiveStock()=" + pol.getProduct().isRecordPassiveStock());}
			if (pol.getProduct().isRecordPassiveStock()==false) {
				quantities = new ArrayList();
				quantities.add(Integer.valueOf(quantity));
				stockRoomLocationIDs = new ArrayList();
				stockRoomLocationIDs.add(Long.valueOf(-1));
			} else {
				// Location choice mirrors the receipt without a purchase order, but uses the
				// line's product and size and always the new grade.
				Customer customerRelated = po.getCustomer() != null ? po.getCustomer() : null;
				//determine locations: normal ones first, then overflow ones
				ArrayList stockLocations = null;
				SelectionCriteria sc = null;
				if (logger.isInfoEnabled()) {logger.info("determine stockroom locations: normal locations");}
				sc = createSelectionCriteriaForStockRoomLocations(po.getStockRoom(), pol.getProduct(), pol.getSizeDefinition(), gradeNew, customerRelated, customerOwned, false);
				stockLocations = pdStockRoomLocation.getAvailableLocations(sc, true);

				if (stockLocations==null || stockLocations.size()==0) {
					if (logger.isInfoEnabled()) {logger.info("determine stockroom locations: oveflow locations");}
					sc = createSelectionCriteriaForStockRoomLocations(po.getStockRoom(), pol.getProduct(), pol.getSizeDefinition(), gradeNew, customerRelated, customerOwned, true);
					stockLocations = pdStockRoomLocation.getAvailableLocations(sc, true);
				}

				if (stockLocations==null || stockLocations.size()==0) {
					errMsg = res.getString("msgNoStockroomLocationFound");
					if (logger.isInfoEnabled()) {logger.info(errMsg);}
					throw new ImportShuttleProcessException(errMsg);
				} else {
					if (logger.isInfoEnabled()) {logger.info("stockroom=" + stockroom.getID() + ", code=" + stockroom.getCode() + ", isVolumeCheck=" + stockroom.isVolumeCheck());}
					if (stockroom.isVolumeCheck()) {
						//spread the quantity over the locations by their free volume
						long qtysStillToReceive = quantity;
						Iterator it = stockLocations.iterator();
						while (it.hasNext() && qtysStillToReceive > 0) {
							StockRoomLocation srl = (StockRoomLocation)it.next();
							long emptyVolumeAvailable = getEmptyVolumeAvailable(srl);
							// Same truncating fit as in the receipt without a purchase order,
							// using the line's product volume units.
							long howManyItemsWouldFit = (long)(emptyVolumeAvailable / pol.getProduct().getVolumeUnits());
							if (logger.isInfoEnabled()) {logger.info("StockRoomLocation=" + srl.getID() + ", row=" + srl.getRowCode() + ", loc=" + srl.getLocationCode() + ", emptyVolumeAvailable=" + emptyVolumeAvailable + ", howManyItemsWouldFit=" + howManyItemsWouldFit);}
							if (howManyItemsWouldFit > 0) {
								long howManyItemsWePutOnThisLocation = Math.min(qtysStillToReceive, howManyItemsWouldFit);
								qtysStillToReceive -= howManyItemsWePutOnThisLocation;
								stockRoomLocationIDs.add(Long.valueOf(srl.getID()));
								quantities.add(Integer.valueOf((int)howManyItemsWePutOnThisLocation));
							}
						}
						if (qtysStillToReceive > 0) {
							errMsg = res.getString("msgThere_is_not_enough");
							if (logger.isInfoEnabled()) {logger.info(errMsg + ", qtysStillToReceive=" + qtysStillToReceive);}
							throw new ImportShuttleProcessException(errMsg);
						}
					} else {
						StockRoomLocation srl = (StockRoomLocation)stockLocations.get(0);
						stockRoomLocationIDs.add(Long.valueOf(srl.getID()));
						quantities.add(Integer.valueOf(quantity));
						if (logger.isInfoEnabled()) {logger.info("StockRoomLocation=" + srl.getID() + ", row=" + srl.getRowCode() + ", loc=" + srl.getLocationCode());}
					}
				}
			}
			if (logger.isInfoEnabled()){logger.info("call receiveItemIntoStockPO:" + CRLF
					+ "forUnique=" + forUnique + ", isGenerate=" + isGenerate + ", idCode=" + idCode + CRLF
					+ "stockroom=" + stockroom.getID() + ", code=" + stockroom.getCode() + CRLF
					+ "pol.getProduct()=" + pol.getProduct().getID() + ", code=" + pol.getProduct().getCode() + CRLF
					+ "pol.getSizeDefinition()=" + pol.getSizeDefinition().getID() + ", code=" + pol.getSizeDefinition().getCode() + CRLF
					+ "requestedGrade=" + (requestedGrade != null ? requestedGrade.getID() + ", rcode=" + requestedGrade.getCode()
							: gradeNew.getID() + ", ncode=" + gradeNew.getCode()) + CRLF
							+ "reasonCode=" + reasonCode.getID() + ", code=" + reasonCode.getCode() + CRLF
							+ "customerOwned=" + customerOwned + CRLF
							+ "customerID=" + customerID + CRLF
							+ "stockRoomLocationIDs=" + stockRoomLocationIDs.size() + CRLF
							+ "quantities=" + quantities + CRLF
							+ (labelLayout==null ? "labelLayout=NULL" : "labelLayout=" + labelLayout.getID()
									+ ", code=" + labelLayout.getCode()) + CRLF
									+ "po.getSupplier()=" + (po.getSupplier() != null ? po.getSupplier().getID() : -1L) + CRLF
									+ "pol.getProduct().isRecordPassiveStock()=" + pol.getProduct().isRecordPassiveStock() + CRLF
									+ "po.getID()=" + po.getID() + CRLF
									+ "pol.getID()=" + pol.getID() + CRLF
									+ "isUpdatingTransferStock=" + isUpdatingTransferStock);}
			// The grade passed is the line's requested grade when present, else the new-garment
			// grade, matching what the log above records.
			queue = stockRoomService.receiveItemIntoStockPO(
					forUnique, isGenerate, idCode,-1, stockroom.getID(),
					pol.getProduct().getID(), pol.getSizeDefinition().getID(),
					(requestedGrade != null) ? (requestedGrade.getID()) : gradeNew.getID(),
							reasonCode.getID(), customerOwned, customerID, stockRoomLocationIDs, quantities, false, labelLayout,
							po.getSupplier().getID(), pol.getProduct().isRecordPassiveStock(), po.getID(), pol.getID(), isUpdatingTransferStock, null, null);
		}
		catch (ServerArchipelException ex) {
			if ((Object)ex instanceof ImportShuttleProcessException) {throw (ImportShuttleProcessException)(Object)ex;}
			// A null message is replaced by "Error." so the caller always gets some text.
			String msg = ex.getMessage();
			if (msg == null) {msg = "Error.";}
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			if (logger.isInfoEnabled()) {logger.info("",ex);}
			throw new ImportShuttleProcessException(msg);
		}
		ArrayList ret = new ArrayList(2);
		ret.add(0, warningMessage);
		ret.add(1, queue);
		return ret;
	}

	/**
	 * Issues a line of a sales work order (origin 6) as sales items through
	 * scanService.issueSalesItem. Stock reservations are chosen by getStockReservationsForIssue.
	 * The queue stays null, so only the warning computed by the caller is returned.
	 */
	private ArrayList validateFieldsAndProcessIssueSales(
			WorkOrder    wo                   ,
			WorkOrderLine wol                 ,
			String        warningMessage      ,
			QualityGrade myNewOrUsedQualityGrade,
			long          businessUnitID      ,
			int           quantity            ,
			boolean laundryOwned)
					throws ImportShuttleProcessException {
		if (logger.isInfoEnabled()) {
			logger.info("validateFieldsAndProcessIssueSales:" + CRLF
					+ "businessUnitID=" + businessUnitID + CRLF
					+ "wo=" + wo.getID() + CRLF
					+ "myNewOrUsedQualityGrade=" + myNewOrUsedQualityGrade.getID() + CRLF
					+ "quantity=" + quantity);
		}

		String errMsg = null;
		ArrayList queue = null;
		try {
			long processBusinessUnitID = businessUnitID;
			int qty = quantity;

			ArrayList reservations = null;

			StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			// Customer-owned and customer-related both follow !laundryOwned. The work order's
			// customer ID is used only for customer-owned stock, else -1.
			reservations = getStockReservationsForIssue(stockRoom.getID(),
					wol.getProduct().getID(), wol.getSizeDefinition().getID(),
					!laundryOwned,
					!laundryOwned,
					laundryOwned ? -1 : wo.getCustomer().getID(),
							myNewOrUsedQualityGrade.getPriority(), -1, false, wol.getID(), quantity);
			long ragReasonID = -1;
			ArrayList emblems = null;
			ArrayList modifications = null;
			boolean putMissingFlag = false;
			// The missing-flag date is today, but with putMissingFlag false no flag is requested.
			long missingFlagDate = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
			String missingFlagRemark = null;

			scanService.issueSalesItem(wol.getID(), processBusinessUnitID,
					null , qty, ragReasonID,
					modifications , reservations, emblems, putMissingFlag, missingFlagDate, missingFlagRemark, null, false, 0, false, -1, -1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			if (logger.isInfoEnabled()) {logger.info("",ex);}
			throw new ImportShuttleProcessException(ex.getMessage());
		}
		ArrayList ret = new ArrayList(2);
		ret.add(0, warningMessage);
		ret.add(1, queue);
		return ret;
	}

	/**
	 * Issues items against a work order. It checks the number, status 10, 20 or 25, the customer
	 * match and a unique line, and finds the quality grade. It warns on over-issue or short stock
	 * and diverts sales orders. Otherwise it settles route stop, wearer inventory, pricing, rent
	 * dates, labels, stock types and reservations, then calls issueNonPoolItemFromStockWO.
	 */
	private ArrayList validateFieldsAndProcessIssue(
			long    businessUnitID,
			boolean laundryOwned,
			String  customerNrStr,
			String  workOrderNumberStr,
			Product product,
			SizeDefinition size,
			boolean gradeStateNew,
			int     quantity)
					throws ImportShuttleProcessException {

		String errMsg = null;
		if (logger.isInfoEnabled()) {
			logger.info("validateFieldsAndProcessIssue:" + CRLF
					+ "businessUnitID=" + businessUnitID + CRLF
					+ "laundryOwned=" + laundryOwned + CRLF
					+ "customerNrStr=" + customerNrStr + CRLF
					+ "workOrderNumberStr=" + workOrderNumberStr + CRLF
					+ "product=" + product.getID() + ", code=" + product.getCode() + CRLF
					+ "size=" + size.getID() + ", code=" + size.getCode() + CRLF
					+ "gradeStateNew=" + gradeStateNew + CRLF
					+ "quantity=" + quantity);
		}

		long woNr = 0;
		WorkOrder wo;
		try {
			// Field 3 must be a whole number; otherwise msgInvalidChar is thrown for the work
			// order.
			woNr = Long.parseLong(workOrderNumberStr);
			wo = null;
		} catch (Exception e) {
			woNr = 0;
			errMsg = res.getString("workOrder") + ":" + SPACE + res.getString("msgInvalidChar");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		try {

			long woID = pdWorkOrder.findWOByNumberAndBusinessUnit(woNr, businessUnitID);
			if (woID <= 0) {
				errMsg = res.getString("msgWorkOrderNotFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}
			wo = new WorkOrder(woID);
			// The customer is loaded as well, because the customer match, the label layouts and
			// the customer-related decision below read it.
			pdWorkOrder.loadDetailsForIssue(wo);
			if (wo.getCustomer()!=null) {pdCustomer.loadInfo(wo.getCustomer());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			wo = null;
			errMsg = e.getMessage();
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}

		//only work orders with status 10, 20 or 25 can be issued
		if (wo.getStatus().getCode().equals("10")==false
				&& wo.getStatus().getCode().equals("20")==false
				&& wo.getStatus().getCode().equals("25")==false) {
			errMsg = res.getString("msgWorkOrderStatus") + " " + getDesc(wo.getStatus());
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}

		// As with purchase orders, only customer-owned lines must name the work order's customer;
		// laundry-owned lines skip this check.
		if (laundryOwned == false) {Customer cust = null;
		try {cust = validateCustomer(customerNrStr, true);
		} catch (ImportShuttleProcessException e) {
			errMsg = e.getMessage();
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		Customer woCust = wo.getCustomer();
		if (woCust == null || cust == null || woCust.getID() != cust.getID()) {
			errMsg = res.getString("msgWrongWoCustomer");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		}
		WorkOrderLine wol = determineUniqueWorkOrderLine(wo, product, size);
		if (wol == null) {errMsg = res.getString("msgProductNotOnWorkOrder");
		if (logger.isInfoEnabled()) {logger.info(errMsg);}
		throw new ImportShuttleProcessException(errMsg);}
		QualityGrade myNewOrUsedQualityGrade = null;
		// The grade with the highest priority for new or used, matching the line's grade state.
		// Errors are logged and reported as a missing grade.
		try {myNewOrUsedQualityGrade = pdQualityGrade.getQualityGradeForHighPriority(gradeStateNew,false);} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			if (logger.isInfoEnabled()) {logger.info("",ex);}
		}
		if (myNewOrUsedQualityGrade == null) {
			errMsg = gradeStateNew ? res.getString("msgQualityGradeNew") : res.getString("msgQualityGradeUsed");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		String warningMessage = null;
		if (logger.isInfoEnabled()) {logger.info("quantity=" + quantity
				+ ", wol.getQuantityOrdered()=" + wol.getQuantityOrdered()
				+ ", wol.getQuantityCancelled()=" + wol.getQuantityCancelled()
				+ ", wol.getQuantityFilled()=" + wol.getQuantityFilled());}
		// Open quantity is ordered minus cancelled minus filled. Example: 5 ordered, 0 cancelled,
		// 4 filled leaves 1, so issuing 2 warns but still issues.
		if (warningMessage==null && (quantity > (wol.getQuantityOrdered() - wol.getQuantityCancelled() - wol.getQuantityFilled()))){
			warningMessage = res.getString("msgMoreItemsIssuedThanRequested");
		}

		// The stock check runs only when no warning is set yet, so at most one warning is returned
		// and over-issue takes precedence.
		if (warningMessage==null && isNUQtyEnoughOnStock(wo.getCustomer() != null ? wo.getCustomer().getID() : -1, wol, myNewOrUsedQualityGrade.getPriority(), quantity)==false){
			warningMessage = res.getString("msgMoreItemsIssuedThanOnStock");
		}

		//sales work orders are issued as sales items
		if (wo.getOrigin() == 6) {
			return  validateFieldsAndProcessIssueSales(wo, wol, warningMessage, myNewOrUsedQualityGrade,  businessUnitID, quantity, laundryOwned);
		}
		if (wo.getWearerEmployment() == null) {
			errMsg = res.getString("msgWoWearerEmploymentForWorkOrder");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}

		RouteStop routeStop = null;
		WearerEmployment wearerEmployment = wo.getWearerEmployment();
		// A route stop is looked up only with SCANBYROUTE and a customer on the work order. A
		// failed lookup gives null, which sends route -1.
		if (scanByRouteSysSetting && wo.getCustomer() != null) {
			routeStop = this.getNextRouteStopForCustomer(wo.getCustomer().getID(), currentDate, wearerEmployment);
		}
		WearerInventory wearerInventory = null;
		try {
			// Lookup errors are only logged, so wearerInventory can stay null here.
			wearerInventory = garmentService.getWearerInvMinInfoToIssue(
					wearerEmployment.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if (logger.isInfoEnabled()) {logger.info("",e);}
		}
		ArrayList queue = null;
		try {
			long ldeliveryDate                  = 0;
			long lstartDateFullRent             = 0;
			long lendDateFullRent               = 0;
			long lFlagStartDate                 = 0;
			boolean itemFreeOfCharge            = false;
			boolean itemWillBeSold              = false;
			boolean outscanDelivery             = false;
			boolean isPrinterDefinedPerWorkStation = false;
			ldeliveryDate      = ABSUtil.fromDateToLong(currentDate);

			SubstituteProduct   substProduct = null;
			SubstituteSize      substSize    = null;
			ArrayList reservations = null;
			lFlagStartDate      = ABSUtil.fromDateToLong(currentDate);
			ReasonCode rc = wo.getReasonCode();
			// The work order's reason code is loaded so its inventory trigger can decide
			// free-of-charge and sold below.
			pdReasonCode.loadInfo(rc);

			if (logger.isInfoEnabled()) {logger.info("ReasonCode=" + rc.getID() + ", code=" + rc.getCode() + ", rc.getInventoryTrigger()=" + rc.getInventoryTrigger());}
			pdCustomer.loadInfo(wo.getCustomer());
			// Any error in determinePLPC yields null, and every later use checks for that.
			ProductListPerCustomer productListPerCustomer =
					determinePLPC(wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID(), currentDate);
			if (logger.isInfoEnabled()) {logger.info(
					" productListPerCustomer=" + (productListPerCustomer == null ? "-1" : "" + productListPerCustomer.getID()
							+ ", BillingMethod=" + productListPerCustomer.getBillingMethod()
							+ ", AutomaticSales=" + productListPerCustomer.isAutomaticSales()));}

			// Inventory trigger 5 marks the item free of charge. Trigger 9, or automatic sales on
			// the product list entry, marks it as sold. Billing method 5 issues it as a lease
			// item.
			itemFreeOfCharge = rc.getInventoryTrigger() == 5;
			itemWillBeSold   = (rc != null && rc.getInventoryTrigger() == 9) || (productListPerCustomer != null && productListPerCustomer.isAutomaticSales());
			boolean issueAsLeaseItem = productListPerCustomer != null && productListPerCustomer.getBillingMethod() == 5;

			double replacementPrice  = 0;
			if (productListPerCustomer != null) {
				if (logger.isInfoEnabled()) {logger.info("determine replacement price");}
				// determinePLPC fills price type 3 only for billing method 5, so for other entries
				// the replacement price normally stays 0.
				GenericPrice genericPrice = productListPerCustomer.getCurrentPrice(3);
				if (genericPrice != null) {
					replacementPrice = genericPrice.getPrice();
					if (logger.isInfoEnabled()) {logger.info("replacementPrice=" + replacementPrice);}
				}
			}
			int startRentFrom        = defaultStartRentSysSetting;
			// The start date comes from getDefaultStartDateRent, and the end date defaults to the
			// system's maximum date.
			lstartDateFullRent       = ABSUtil.fromDateToLong(getDefaultStartDateRent(wo, wol));
			lendDateFullRent         = ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate());
			// With a residual value scheme, and a start-rent setting other than 2 or 3, full rent
			// ends the scheme's calculation weeks after the start. Example: a 52-week scheme ends
			// 52 weeks after the start date.
			if (productListPerCustomer != null && productListPerCustomer.getResidualValueScheme() != null && defaultStartRentSysSetting != 2 && defaultStartRentSysSetting != 3 ) {
				//full rent ends after the calculation weeks of the residual value scheme
				lendDateFullRent = ABSUtil.fromDateToLong(ABSUtil.getDatePlusWeeks(ABSUtil.fromLongToDate(lstartDateFullRent), productListPerCustomer.getResidualValueScheme().getCalculationWeeks()));
			}
			// Outscan delivery is on exactly when stock-room delivery is off.
			outscanDelivery    = !stockDeliverySysSetting;
			LabelLayout codeLabelLayout = null;
			LabelLayout nameLabelLayout = null;
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("workstation", 1, Long.valueOf(session.getWorkstation().getID()), 9);
			try {isPrinterDefinedPerWorkStation = pdLabelPrinter.isAnyLabelPrinterDefined(sc);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				isPrinterDefinedPerWorkStation = false;
				if (logger.isInfoEnabled()) {logger.info("",ex);}
			}
			// The wearer function's label layouts win; the customer's layouts fill any that are
			// still missing.
			if (isPrinterDefinedPerWorkStation == true) {
				if (wearerEmployment.getWearerFunction() != null) {
					codeLabelLayout = wearerEmployment.getWearerFunction().getCodeLabelLayout();
					nameLabelLayout = wearerEmployment.getWearerFunction().getNameLabelLayout();
				}
				if (codeLabelLayout == null) {codeLabelLayout = wo.getCustomer().getCodeLabelLayout();}
				if (nameLabelLayout == null) {nameLabelLayout = wo.getCustomer().getNameLabelLayout();}
			}

			//one stock type per issued item
			ArrayList stockType = new ArrayList();
			// One stock type per item. Customer-owned lines give 3. Laundry-owned lines give 2
			// when the product list entry is customer-related, else 1. Example: 3 customer-owned
			// items give [3, 3, 3].
			for (int i = 0; i < quantity; i++) {
				int stockTypeInt = 1;
				if (laundryOwned==false) {
					stockTypeInt = 3;
				} else if (productListPerCustomer != null && productListPerCustomer.isCustomerRelated()) {
					stockTypeInt = 2;
				}
				stockType.add(Integer.valueOf(stockTypeInt));
			}
			// Computed separately from the stock types, from the customer's related flag, the
			// product list entry and itemWillBeSold.
			boolean custRelated = isCustomerRelated(wo.getCustomer(), productListPerCustomer, itemWillBeSold);

			//take the stock room with the highest priority for the business unit
			StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (stockRoom == null) {
				errMsg = res.getString("msgNoStockRoomFound");
				if (logger.isInfoEnabled()) {logger.info(errMsg);}
				throw new ImportShuttleProcessException(errMsg);
			}

			// Same reservation selection as for sales issues: laundry-owned lines look for
			// non-customer stock with customer -1.
			reservations = getStockReservationsForIssue(stockRoom.getID(),
					wol.getProduct().getID(), wol.getSizeDefinition().getID(),
					!laundryOwned,
					!laundryOwned,
					laundryOwned ? -1 : wo.getCustomer().getID(),
							myNewOrUsedQualityGrade.getPriority(), -1, false, wol.getID(), quantity);
			if(logger.isInfoEnabled()) {logger.info("call issueNonPoolItemFromStockWO:" + CRLF
					+ "ldeliveryDate=" + ldeliveryDate                                + CRLF
					+ "routeID="   + (routeStop == null ? -1 : routeStop.getRoute().getID())                            + CRLF
					+ "wearerInventory=" + wearerInventory.getID()        + CRLF
					+ "wolID="     + wol.getID()       + ", woID="                  + wo.getID() + CRLF
					+ "wearerEmployment=" + wearerEmployment.getID()      + CRLF
					+ "businessUnitID=" + businessUnitID                              + CRLF
					+ "wol.isCodeUniquely()=" + wol.isCodeUniquely()      + CRLF
					+ "wo.getReasonCode().getID()=" + wo.getReasonCode().getID() + CRLF
					+ "wol.getRequestedGrade().getID()=" + wol.getRequestedGrade().getID() + CRLF
					+ "myNewOrUsedQualityGrade=" + myNewOrUsedQualityGrade.getID()      + ", code=" + myNewOrUsedQualityGrade.getCode() + CRLF
					+ "startRentFrom=" + startRentFrom                                + ", lstartDateFullRent=" + lstartDateFullRent + ", lendDateFullRent=" + lendDateFullRent + CRLF
					+ "lFlagStartDate=" + lFlagStartDate                              + ", itemFreeOfCharge=" + itemFreeOfCharge + ", itemWillBeSold="    + itemWillBeSold   + ", custRelated="    + custRelated + CRLF
					+ "outscanDelivery=" + outscanDelivery                            + ", stockType=" + stockType + CRLF
					+ "quantity=" + quantity                                          + CRLF
					+ "codeLabelLayout=" + (codeLabelLayout == null ? "-1" : ""+codeLabelLayout.getID() + ", code=" + codeLabelLayout.getCode())    + CRLF
					+ "nameLabelLayout=" + (nameLabelLayout == null ? "-1" : ""+nameLabelLayout.getID() + ", code=" + nameLabelLayout.getCode())    + CRLF
					+ "issueAsLeaseItem=" + issueAsLeaseItem          + ", replacementPrice=" + replacementPrice + CRLF
					+ "reservations=" + reservations);}

			// Route -1 is sent without a route stop, and label layout IDs of -1 mean no layout.
			// The returned queue becomes entry 1 of the result.
			queue = scanService.issueNonPoolItemFromStockWO(
					ldeliveryDate, routeStop == null ? -1 : routeStop.getRoute().getID(), wearerInventory.getID(), wol.getID(), wo.getID(),
					wearerEmployment.getID(), businessUnitID,
					wol.isCodeUniquely(), wo.getReasonCode().getID(), wol.getRequestedGrade().getID(), myNewOrUsedQualityGrade.getID(),
					startRentFrom, lstartDateFullRent, lendDateFullRent,
					lFlagStartDate, itemFreeOfCharge, itemWillBeSold, custRelated, outscanDelivery, false, stockType, null, quantity, null,
					null, codeLabelLayout == null ? -1 : codeLabelLayout.getID(), nameLabelLayout == null ? -1 : nameLabelLayout.getID(),
							false, issueAsLeaseItem, replacementPrice, false, ABSUtil.fromDateToLong(null), null, substProduct, substSize, reservations, false, false, 0, -1, null, 0, -1, -1, null, null, -1, false);
		} catch (ServerArchipelException ex) {
			// Only ServerArchipelException is caught here; it is logged and rethrown with its
			// message.
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			if (logger.isInfoEnabled()) {logger.info("",ex);}
			throw new ImportShuttleProcessException(ex.getMessage());
		}
		ArrayList ret = new ArrayList(2);
		ret.add(0, warningMessage);
		ret.add(1, queue);
		return ret;
	}



	/**
	 * Orders on the row as much of stillToIssue as its stock allows and returns that quantity.
	 * Available stock is non-unique quantity minus the reserved part, floored at 0. Example:
	 * qtyNonUnique 10, reserved 4 gives 6. Clamping at 0 keeps a row reserved beyond its stock
	 * from adding a negative ordered quantity.
	 */
	private static long orderAvailableStock(StockReservationPerGrade srg, long stillToIssue) {
		long available = Math.max(0, srg.getQtyNonUnique() - srg.getQtyNonUniqueReserved());
		// The amount is also written to the row as its ordered quantity, which
		// getStockReservationsForIssue later uses to keep the row. Example: with 6 free, a need of
		// 4 orders 4 and a need of 9 orders 6.
		long issued = Math.min(available, (int)stillToIssue);
		srg.setQtyNonUniqueOrdered(issued);
		return issued;
	}

	/**
	 * Spreads toIssue over the mixed stock reservations for the product, size, ownership and grade
	 * priority. Rows whose stock definition has a system user are consumed first, then the rest,
	 * both starting at the first row with non-unique stock. Returns only the rows given an ordered
	 * quantity, or null when nothing could be ordered.
	 */
	private ArrayList getStockReservationsForIssue(
			long stockRoomID,
			long productID,
			long sizeID,
			boolean customerOwned,
			boolean customerRelated,
			long customerID,
			int priorityGrade,
			long unfinishedSizeID,
			boolean hasAlternativeSize,
			long workOrderLineID,
			long toIssue)
					throws ServerArchipelException {
		ArrayList data = pdStockReservationPerGrade.getMixedStockReservationsPerGrade(stockRoomID,
				productID, sizeID,
				customerOwned, customerRelated ,customerID,
				priorityGrade, unfinishedSizeID, hasAlternativeSize, workOrderLineID);

		int firstRowToFillIn = 0;
		boolean found = false;
		StockReservationPerGrade srg;
		long stillToIssue = toIssue;

		// Nothing to issue, or no reservation rows, gives null straight away.
		if (stillToIssue <= 0 || data == null || data.size() <= 0) {return null;}



		//compute firstRowToFillIn: the first row with non unique quantity
		for (Iterator it = data.iterator(); it.hasNext() && !found; ) {
			srg = (StockReservationPerGrade)it.next();
			if (srg.getQtyNonUnique() > 0) {
				found = true;
			} else {firstRowToFillIn++;}

		}

		if (firstRowToFillIn > data.size() || !found ) {return null;}

		//first pass: only rows whose stock definition has a system user
		int crtRowtoFillIn = firstRowToFillIn;
		while (stillToIssue > 0 && crtRowtoFillIn < data.size()) {
			srg = (StockReservationPerGrade)data.get(crtRowtoFillIn);
			if (srg.getStockDefinitionPerItem().getSystemUserID() > 0) {
				stillToIssue -= orderAvailableStock(srg, stillToIssue);
			}
			crtRowtoFillIn++;
		}
		//second pass: the rest over the rows without a system user from firstRowToFillIn
		crtRowtoFillIn = firstRowToFillIn;
		while (stillToIssue > 0 && crtRowtoFillIn < data.size()) {
			srg = (StockReservationPerGrade)data.get(crtRowtoFillIn);
			if (srg.getStockDefinitionPerItem().getSystemUserID() <= 0) {
				stillToIssue -= orderAvailableStock(srg, stillToIssue);
			}
			crtRowtoFillIn++;
		}

		//keep only the rows with an ordered quantity
		ArrayList data2 = new ArrayList();
		for (Iterator it = data.iterator(); it.hasNext();) {
			srg = (StockReservationPerGrade)it.next();
			if (srg.getQtyNonUniqueOrdered()>0) {data2.add(srg);}
		}
		if (data2 != null && data2.size() == 0) {data2 = null;}
		return data2;
	}

	/**
	 * Fetches the product list entry for the customer, product, size and finishing method valid on
	 * date. It adds price type 3 for billing method 5 and loads any residual value scheme. Any
	 * error is logged and returns null, which callers treat as no entry.
	 */
	private ProductListPerCustomer determinePLPC(long customerID, long productID, long sizeID, long finMethID, java.sql.Date date) {
		ProductListPerCustomer plpc = null;
		if (logger.isInfoEnabled()) {
			logger.info("determinePLPC for cust/prod/size/finMeth/date" + customerID + "/" + productID + "/" + sizeID + "/" + finMethID + "/" + date);
		}

		try {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeID, finMethID);
			if (plpc != null && plpc.getBillingMethod()==5) {
				// Price type 3 is what the issue path reads as the replacement price.
				plpc.setCurrentPrice(3, pdPrices.findPrice(3, plpc, date));
			}
			// The scheme is loaded here because the issue path reads its calculation weeks.
			if (plpc != null && plpc.getResidualValueScheme() != null) {pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			if (logger.isInfoEnabled()) {logger.info("",ex);}
			plpc = null;
		}
		return plpc;
	}

	/**
	 * False without a customer or product list entry. A customer whose related flag is 0 is
	 * related only when the item will be sold. Otherwise the item is related when sold or billed
	 * with method 5, else as the product list entry says.
	 */
	protected boolean isCustomerRelated(Customer customer, ProductListPerCustomer productListPerCustomer, boolean itemWillBeSold){
		boolean custRelated = false;
		if (customer !=null && productListPerCustomer !=null) {
			if (customer.getCustomerRelated()==0) {custRelated = itemWillBeSold;}
			else {
				if (itemWillBeSold == true || productListPerCustomer.getBillingMethod()==5) {custRelated = true;}
				else {custRelated = productListPerCustomer.isCustomerRelated();}
			}
		}
		return custRelated;
	}

	/**
	 * Finds the customer's next route stop from date with the wearer's delivery point, and retries
	 * with -2 when none is found. Any exception, including a missing distribution point or
	 * delivery point, returns null.
	 */
	private RouteStop getNextRouteStopForCustomer(long customerID, java.sql.Date date, WearerEmployment wearerEmployment) {
		try {
			if (logger.isInfoEnabled()) {logger.info("getNextRouteStopForCustomer: customerID=" + customerID + ", wearerEmployment="
					+ (wearerEmployment == null ? "-1" : wearerEmployment.getID() + "/" + wearerEmployment.getSequenceNumber()));}
			long departmentID = -1;
			long deliveryPointID = -1;
			if (wearerEmployment!=null) {
				// The department ID is worked out and logged; only the delivery point ID reaches
				// the route lookup.
				departmentID = wearerEmployment.getDistributionPoint().getDepartment().getID();
				deliveryPointID = wearerEmployment.getDeliveryPoint().getID();
				if (logger.isInfoEnabled()) {logger.info("departmentID=" + departmentID + ", deliveryPointID=" + deliveryPointID);}
			}
			DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
			RouteStop rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, -1, 2, true, deliveryPointID);
			if (rs == null) {
				//retry without the delivery point
				rs = deliverySchemesProcedures.getNextRouteStopForCustomer(date, customerID, -1, 2, true, -2 );
			}
			deliverySchemesProcedures = null;
			return rs;
		}catch (Exception e) {
			return null;
		}
	}

	/**
	 * Compares the non-unique stock for the line's product and size, the customer and the grade
	 * priority against quantity. An error leaves ok false, which triggers the short-stock warning.
	 */
	private boolean isNUQtyEnoughOnStock(long customerID, WorkOrderLine wol, int priority, int quantity){
		boolean ok = false;
		long stockQty = 0;
		try {
			stockQty = pdStockReservationPerGrade.getNUQuantityOnStock(wol.getProduct().getID(), wol.getSizeDefinition().getID(), customerID,
					priority,-1, false, -1);
			ok = stockQty >= quantity;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if (logger.isInfoEnabled()) {logger.info("",e);}
		}


		return ok;
	}

	/**
	 * Settings 1, 4 and 5 start rent today. Otherwise, with DETERMINESTARTRENT non-zero and a work
	 * order start date, that date is used, except that settings 2 and 3 use today. Failing that,
	 * the line's start date is used, else null.
	 */
	private Date getDefaultStartDateRent(WorkOrder wo, WorkOrderLine wol) {
		if (defaultStartRentSysSetting == 1 || defaultStartRentSysSetting == 4 || defaultStartRentSysSetting == 5) {
			return new java.sql.Date(System.currentTimeMillis());
		} else if (wo == null) {
			return null;
		}
		else if (determineStartRentSysSetting != 0 && wo.getStartRentDate() != null) {
			if (defaultStartRentSysSetting != 2 && defaultStartRentSysSetting != 3) {return wo.getStartRentDate();}
			return new java.sql.Date(System.currentTimeMillis());
		}
		else if (wol != null && wol.getStartRentDate() != null) {return wol.getStartRentDate();}
		else if (defaultStartRentSysSetting == 1) {return new java.sql.Date(System.currentTimeMillis()); }
		return null;
	}

	/**
	 * Collects the lines for the product, and among them those also for the size. Two or more size
	 * matches throw as ambiguous; none for the product, or none for the size, throw their own
	 * messages. The scan stops once three size matches are collected, enough to prove the line is
	 * not unique.
	 */
	private PurchaseOrderLine determineUniquePurchaseOrderLine(PurchaseOrderHeader po, Product p, SizeDefinition s)
			throws ImportShuttleProcessException {
		String errMsg = null;
		PurchaseOrderLine pol = null;
		// A purchase order without lines returns null, which the caller reports as product not on
		// the purchase order.
		if (po.getAllPurchaseOrderLines() == null || po.getAllPurchaseOrderLines().size() == 0) {return null;}
		ArrayList productLines = new ArrayList();
		ArrayList productAndSizeLines = new ArrayList();
		Iterator it = po.getAllPurchaseOrderLines().iterator();
		while (it.hasNext() && productAndSizeLines.size() <= 2) {
			pol = (PurchaseOrderLine)it.next();
			if (pol.getProduct().getID() == p.getID()) {
				productLines.add(pol);
				if (pol.getSizeDefinition().getID() == s.getID()) {productAndSizeLines.add(pol);}
			}
		}
		if (productAndSizeLines.size()>1) {
			errMsg = res.getString("msgMorePurchaseOrderLinesFound");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		if (productLines.size()==0) {
			errMsg = res.getString("msgProductNotOnPurchaseOrder");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		if (productAndSizeLines.size()==0) {
			errMsg = res.getString("msgProductAndSizeNotOnPurchaseOrder");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		pol = (PurchaseOrderLine)productAndSizeLines.get(0);
		return pol;
	}



	/**
	 * Same selection as determineUniquePurchaseOrderLine, applied to work order lines with the
	 * work-order messages.
	 */
	private WorkOrderLine determineUniqueWorkOrderLine(WorkOrder wo, Product p, SizeDefinition s)
			throws ImportShuttleProcessException {
		String errMsg = null;
		WorkOrderLine wol = null;
		// A work order without lines returns null, which the caller reports as product not on the
		// work order.
		if (wo.getAllWorkOrderLines() == null || wo.getAllWorkOrderLines().size() == 0) {return null;}
		ArrayList productLines = new ArrayList();
		ArrayList productAndSizeLines = new ArrayList();
		Iterator it = wo.getAllWorkOrderLines().iterator();
		while (it.hasNext() && productAndSizeLines.size() <= 2) {
			wol = (WorkOrderLine)it.next();
			if (wol.getProduct().getID() == p.getID()) {
				productLines.add(wol);
				if (wol.getSizeDefinition().getID() == s.getID()) {productAndSizeLines.add(wol);}
			}
		}

		if (productAndSizeLines.size()>1) {
			errMsg = res.getString("msgMoreWorkOrderLinesFound");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}

		if (productLines.size()==0) {
			errMsg = res.getString("msgProductNotOnWorkOrder");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}

		if (productAndSizeLines.size()==0) {
			errMsg = res.getString("msgProductAndSizeNotOnWorkOrder");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}

		wol = (WorkOrderLine)productAndSizeLines.get(0);
		return wol;
	}

	/**
	 * Parses the customer number, finds the customer ID by number and loads its info. With
	 * checkRelatedCustomer the customer's related flag must be 1. A non-numeric number, no match
	 * or a lookup error each throw with a bundle message.
	 */
	private Customer validateCustomer(String customerNrStr, boolean checkRelatedCustomer) throws ImportShuttleProcessException {

		Customer cust = null;
		String errMsg = null;
		long custNr = 0;
		long custId;
		try {
			custNr = Long.parseLong(customerNrStr);
			custId = -1 ;
		} catch (Exception e) {
			custNr   = 0;
			errMsg = res.getString("Customer") + ":" + SPACE + res.getString("msgInvalidChar") + " " + customerNrStr;
			if (logger.isInfoEnabled()) {logger.info(errMsg, e);}
			throw new ImportShuttleProcessException(errMsg);
		}
		try {
			custId = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(custNr));

			// Only a positive ID creates and loads the customer; anything else leaves cust null
			// and ends in msgCustNotFound.
			if (custId > 0) {cust = new Customer(custId); cust.setNumber(custNr); pdCustomer.loadInfo(cust);}
		} catch (Exception erse) {
			custId = -1;
			if (logger.isInfoEnabled()) {logger.info("",erse);}
		}

		if (cust == null) {
			errMsg = res.getString("msgCustNotFound");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}

		if (checkRelatedCustomer && cust.getCustomerRelated() != 1) {
			errMsg = res.getString("msgCustNotRelated");
			if (logger.isInfoEnabled()) {logger.info(errMsg);}
			throw new ImportShuttleProcessException(errMsg);
		}
		return cust;
	}


	/**
	 * Looks up the size ID by code, then by legacy size code when the first lookup gives -1 or
	 * fails. A positive ID yields a SizeDefinition holding only that ID; otherwise null.
	 */
	private SizeDefinition findSizeByCode(String code) {
		SizeDefinition s      = null;
		long id = -1;
		try {id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", code);} catch (Exception erse) { id = -1; if (logger.isInfoEnabled()) {logger.info("",erse);} }
		if (id == -1) {//if not found, search by legacy code
			try {id = HelperService.getIDByCode("SIZEDEFINITION", "LEGACYSIZECODE", "SIZEDEFINITION_ID", code);} catch (Exception erse) { id = -1; if (logger.isInfoEnabled()) {logger.info("",erse);} }
		}
		if (id > 0){s = new SizeDefinition(id);}
		return s;
	}



	/**
	 * Same two-step lookup for products, by code and then by legacy product code. A positive ID
	 * yields a Product holding only the ID, loaded later where needed.
	 */
	private Product findProductByCode(String code)  {
		Product p = null;
		long id = -1;
		try {id = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", code);} catch (Exception erse) { id = -1; if (logger.isInfoEnabled()) {logger.info("",erse);}  }
		if (id == -1) {//if not found, search by legacy code
			try {id = HelperService.getIDByCode("PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", code);} catch (Exception erse) { id = -1; if (logger.isInfoEnabled()) {logger.info("",erse);} }
		}
		if (id > 0){p = new Product(id);}
		return p;
	}

	/**
	 * Description in the session's current language, trimmed. A missing description gives "", so
	 * error texts built with it never contain "null".
	 */
	private String getDesc(PersistentObjectDesc obj) {
		String hlp = "";
		if (obj.getDescription(session.getCurrentLanguage()) != null) {
			hlp = obj.getDescription(session.getCurrentLanguage()).getDescription();
		}
		if (hlp == null) {hlp = "";}
		return hlp.trim();
	}

	private LabelLayout getLabelLayoutReceiveOnStock(){
		// Only settings 1 and 2 look up a layout; anything else, including 0 from a failed read,
		// returns null.
		if (printLabelsReceiveOnStockSysSetting <=0|| printLabelsReceiveOnStockSysSetting > 2) //1, 2
		{ return null;} else {
			LabelLayout ll = null;
			try {
				// Lookup errors are logged and give null, so the receipt proceeds without labels.
				ll = pdLabelLayout.getLabelLayoutForReceiveOnStock(-1);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				if (logger.isInfoEnabled()) {logger.info("",e);}
				ll = null;
			}
			return ll;
		}
	}

	/**
	 * Builds the criteria for finding StockQuantity rows to correct: stock room, product, size,
	 * grade, plus the counted and difference conditions. A customer-owned line with a positive
	 * customer ID matches that customer with customerOwned "Y". Anything else matches rows under
	 * operator 13 on customer.
	 */
	private SelectionCriteria createSelectionCriteriaForStockQuantities(long stockRoomID, long productID, long sizeID, long gradeID, long customerID, boolean customerOwned) {
		SelectionCriteria newSC = new SelectionCriteria();
		newSC.addCondition("stockRoom",           1,  Long.valueOf(stockRoomID),       9);
		newSC.addCondition("qtyCounted"   ,       14, null,                            9);
		newSC.addCondition("differencesOnStock",  14, null,                            9);
		newSC.addCondition("product",             1,  Long.valueOf(productID),         9);
		newSC.addCondition("sizeDefinition",      1,  Long.valueOf(sizeID),            9);
		newSC.addCondition("Grade Code",          1,  Long.valueOf(gradeID),           9);
		if (customerOwned && customerID > 0) {
			newSC.addCondition("customer",        1,  Long.valueOf(customerID),        9);
			newSC.addCondition("customerOwned",   1,  "Y",                             9);
		} else {
			newSC.addCondition("customer",        13, null,                            9);
		}
		return newSC;
	}

	/**
	 * Builds the criteria for available locations. It returns null if the stock room, product,
	 * size or grade is missing. The volume-check condition is added only for rooms that check
	 * volume.
	 */
	private SelectionCriteria createSelectionCriteriaForStockRoomLocations(StockRoom stockRoom, Product product, SizeDefinition sizeDefinition, QualityGrade qualityGrade, Customer customerRelated, boolean customerOwned, boolean overflowLocations) {
		SelectionCriteria sc = new SelectionCriteria();
		if (stockRoom==null || product==null || qualityGrade==null || sizeDefinition==null) {return null;}

		sc.addCondition("standardVSOverflow",  1,  Boolean.valueOf(overflowLocations), 9);

		sc.addCondition("stockRoomID",         1,  Long.valueOf(stockRoom.getID()),    9);

		if (stockRoom.isVolumeCheck()) {
			sc.addCondition("volumeCheck",     1, null,         9);
		}

		sc.addCondition("productID",           1,  Long.valueOf(product.getID()),     9);
		sc.addCondition("productCode",         1,  product.getCode(),                 9);
		sc.addCondition("productVolumeUnits",  1,  Float.valueOf(product.getVolumeUnits()), 9);
		sc.addCondition("sizeDefinitionID",    1,  Long.valueOf(sizeDefinition.getID()), 9);
		if (customerRelated != null) {sc.addCondition("customerRelatedID", 1,  Long.valueOf(customerRelated.getID()), 9);}
		sc.addCondition("customerOwned",       1, Boolean.valueOf(customerOwned), 9);
		String gradeAllowed;
		// The allowed grade letter is D for defect items, which takes precedence, otherwise N for
		// new and U for used.
		if (qualityGrade.isDefectItem()) {
			gradeAllowed = "D";
		} else {
			gradeAllowed = qualityGrade.isNewGarment() ? "N" : "U";
		}
		sc.addCondition("gradeAllowed",        1,  new String(gradeAllowed),       9);
		return sc;
	}


	/**
	 * free volume of the location: its volume minus the volume already used
	 * @param srl the stock room location
	 * @return the free volume, 0 if srl is null or on error
	 */
	private long getEmptyVolumeAvailable(StockRoomLocation srl) {
		if (srl == null) { return 0; }
		try {
			long usedVolume = pdStockRoomLocation.getUsedVolume(srl.getID(), true);
			// The result can be negative when used volume exceeds the location's volume. The
			// callers then compute no fit and skip the location.
			return srl.getVolume() - usedVolume;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if (logger.isInfoEnabled()) {logger.info("",e);}
			return 0;
		}
	}

	/**
	 * Checks the ADVANCEDPURCHASING module on the plant of the session's current business unit,
	 * not on the plant field. A failure is logged and counts as not having the module.
	 */
	private boolean hasAdvancedPurchasing() {
		boolean hasADVANCEDPURCHASING = false;
		try {
			hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasADVANCEDPURCHASING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}
		return hasADVANCEDPURCHASING;
	}
}
