/*
 * Provides a shared base for transfer procedures: a set of data-access handles, a session captured
 * at construction, and helpers that send progress text to a progress listener and to a log file.
 * Call initialize before logging, because it supplies the resource bundle used for write-failure
 * messages and the folder name that createLogFile places files under. The show methods send each
 * message to the listener and to the file writer, skipping whichever is null. createLogFile builds
 * a minute-stamped file name and keeps it unique across instances through a static last-used
 * stamp.
 */
package obvatia.bl.customer;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerInterface;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDSQItemInCirculation;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWearerInventoryCredit;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDResidentialRent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Base class for transfer procedures, providing shared data access fields and log helpers.
 */
public class AbstractTransferProcedures implements MethodObject {

	/**
	 * Set by initialize; its Cannot_write_to entry labels log-write failures, so it must be set
	 * before any show method hits an IOException.
	 */
	protected ABSResourceBundle res;

	// Formatting char
	protected static final String TAB = "\t";
	protected static final String SPACE = " ";
	protected static final String COMMA = ", ";
	/**
	 * Windows-style line terminator that addToLog appends to every log line.
	 */
	protected static final String NEWLINE = "\r\n";
	protected static final String SLASH = "/";
	protected static final String POINTS = ":";
	protected static final String POINT = ".";

	/**
	 * Minute-resolution stamp whose time part renders 10:05 as 10h05, so two files created in the
	 * same minute would share a name unless createLogFile steps past lastLogMask.
	 */
	protected final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

	/**
	 * Static, so the last stamp handed out is shared by every instance of every subclass; it
	 * starts empty, so the first stamp never matches it.
	 */
	protected static String lastLogMask = "";

	/**
	 * Session taken from AppServer once, when the object is constructed.
	 */
	protected Session session = AppServer.getCurrentSession();

	/**
	 * Data-access handles that this class declares but neither assigns nor reads.
	 */
	protected IPDARTransaction pdARTransaction;
	protected IPDBusinessUnit pdBusinessUnit;
	protected IPDCustomer pdCustomer;
	protected IPDCustomerActivities pdCustomerActivities;
	protected IPDInvoiceFrequency pdInvoiceFrequency;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLine pdInvoiceLine;
	protected IPDPackingNote pdPackingNote;
	protected IPDPlant pdPlant;
	protected IPDPlantInvoiceLineType pdPlantInvoiceLineType;
	protected IPDProduct pdProduct;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDRoute pdRoute;
	protected IPDRouteControl pdRouteControl;
	protected IPDRouteStop pdRouteStop;
	protected IPDSizeDefinition pdSizeDefinition;
	protected IPDSoilTicket pdSoilTicket;
	protected IPDSQItemInCirculation pdSQItemInCirculation;
	protected IPDStandardDeliveryLine pdStandardDeliveryLine;
	protected IPDStop pdStop;
	protected IPDWearerEmployment pdWearerEmployment;
	protected IPDWearerInventory pdWearerInventory;
	protected IPDWearerInventoryCredit pdWearerInventoryCredit;
	protected IPDWeighingTicket pdWeighingTicket;
	
	protected IPDUniqueItem pdUniqueItem;
	protected IPDDeliveryScan pdDeliveryScan;

	protected IPDGDTransaction pdGDTransaction;
	protected IPDPrintQueue pdPrintQueue;
	protected IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	protected IPDWorkOrder pdWorkOrder;

	/**
	 * Log subfolder name, set by initialize and read by createLogFile.
	 */
	protected String folderName;

	protected IPDStraightEvenReturn pdStraightEvenReturn;

	protected IPDCustomerInterface pdCustomerInterface;
	protected IPDPlantDepartment pdPlantDepartment;
	protected IPDStandardDelivery pdStandardDelivery;
	protected IPDResidentialRent pdResidentialRent;
	protected IPDDepartment pdDepartment;

	protected BillingService billingService;
	
	protected HelperService helperService;



	/**
	 * Stores the bundle and the log subfolder and does no other setup, so callers must run it
	 * before logging or creating log files.
	 */
	public void initialize(ABSResourceBundle res, String folderName) throws ServerArchipelException {
		this.res = res;
		this.folderName = folderName;
	}

	/**
	 * Prefixes one tab per level before delegating, so level 2 gives two tabs followed by the
	 * message; a level of 0 or less adds nothing.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, int level, String message) {
		StringBuilder text = new StringBuilder("");

		for (int i = 0; i < level; i++) {
			text.append(TAB);
		}

		showMessage(proxyPL, fw, text.toString() + message);
	}

	/**
	 * Sends plain progress text to both targets, skipping a null one; a failed file write is
	 * logged instead of thrown, so the procedure keeps running.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Routes like showMessage, but the listener gets the text as an error; the file gets the bare
	 * text with no marker.
	 */
	protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Routes like showErrorMessage, but uses the listener's warning channel.
	 */
	protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
		if (proxyPL != null) {
			proxyPL.setWarningMessage(message);
		}
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Writes one line without flushing; the caller owns the writer and must close it.
	 */
	protected void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + NEWLINE);
	}

	/**
	 * Builds the path and creates the folder but not the file itself.
	 */
	protected synchronized File createLogFile(String fileName, boolean appendTimeToName) {
		if (appendTimeToName) {
			Calendar cal = Calendar.getInstance();
			String logMask = sdf.format(cal.getTime());
			// Bumps the stamp one minute at a time until it differs from the last one issued, so a
			// second file requested at 10h05 is stamped 10h06.
			while (logMask.equals(lastLogMask)) {
				cal.add(Calendar.MINUTE, 1);
				logMask = sdf.format(cal.getTime());
			}
			lastLogMask = logMask;
			fileName += "_" + logMask + ".log";
		}

		String folder = null;
		// With a configured log folder, files go in a folderName subfolder of it; with an empty
		// setting, folderName itself is used as a relative path.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + folderName;
		}
		else {
			folder = folderName;
		}
		HelperTools.makeFolder(folder);

		return new File(folder, fileName);
	}

	/**
	 * Overload that always appends the unique time stamp.
	 */
	protected synchronized File createLogFile(String fileName) {
		return createLogFile(fileName, true);
	}

}
