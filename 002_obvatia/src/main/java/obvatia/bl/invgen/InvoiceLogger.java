/*
 * Reports the progress and log output of an invoice generation run to two optional sinks: a
 * progress listener proxy shown to the caller and a scheduled process log file. initialize must
 * run first. It starts the proxy only when a callback is given, and it creates the log file only
 * for log destination setting 1 or 2, so either sink can stay null. Every writer method checks
 * both sinks for null before use, and messages also go to log4j at info level. closeLoger ends
 * both sinks when the run finishes.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each run its own proxy, log file and job ID, while the static lastLogMask
 * below is shared by all instances.
 */
@Service
@Scope("prototype")
public class InvoiceLogger {

    private ProxyCallbackProgressListener proxyPL;

	private ScheduledProcessLogFile logProcessing = null;
	
	protected Logger logger = Logger.getLogger(this.getClass());
	
    public final static String TAB = "\t";
    public final static String SPACE = " ";
    public final static String COMMA = ", ";
    public final static String NEWLINE = "\r\n"; 
    public static final String POINTS = ":";
    
    protected final static String LOG_SEPARATOR = ";";
    
    protected int DEBUG_LEVEL = 0;
    
    /**
     * Gives minute-resolution masks for log file names, so two files created within the same
     * minute would get the same mask.
     */
    protected final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

    /**
     * Static, so the mask is compared across every instance, not just within this one.
     */
    protected static String lastLogMask = "";
    
	/**
	 * Session, bundle language and log destination setting are all read once, when the instance is
	 * built, from the session current at that time.
	 */
	protected Session session = AppServer.getCurrentSession();	

	private long absLogProcessJobID = -1L;
	
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

	/**
	 * Selects which sinks exist: 1 gives a file without a job, 2 gives a job and a file, and other
	 * values above -1 give a job without a file.
	 */
	int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());

	
	/**
	 * With a callback, a new job is created and its ID replaces the passed one for the log file.
	 * Without a callback, the passed job ID is stored instead. The debug level must be set here
	 * before showDebugMessage can show anything above level 0.
	 */
	void initialize (CallbackObject pl, String logFileName, String dialogCode, int debugLevel, long absLogProcessJobID) {
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
			absLogProcessJobID = createAbsLogProcessJob(dialogCode, settingLogDestination);
		} else {
			this.absLogProcessJobID = absLogProcessJobID;
		}
		
		DEBUG_LEVEL = debugLevel;
		logProcessing = createLogFile(absLogProcessJobID, logFileName, settingLogDestination);
	}
	
	/**
	 * Assigns the field directly and returns it, so when no job is created the caller gets the
	 * field's earlier value, which is -1 on a fresh instance.
	 */
	protected long createAbsLogProcessJob(String dialogCode, int settingLogDestination) {
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}				
		return absLogProcessJobID;
	}

	/**
	 * Returns null for any setting other than 1 or 2, and writes to the file are then skipped.
	 */
	protected ScheduledProcessLogFile createLogFile (long absLogProcessJobID, String logFileName, int settingLogDestination) {
		ScheduledProcessLogFile logFile = null;
		if (settingLogDestination == 1 || settingLogDestination == 2) {
			logFile = createLogFileForInvoice("INVOICE", logFileName, absLogProcessJobID, settingLogDestination);
		}
		return logFile;
	}
	
	public ProxyCallbackProgressListener getProxyPL() {
		return proxyPL;
	}

	public ScheduledProcessLogFile getLogProcessing() {
		return logProcessing;
	}
		
	/**
	 * If the current minute's mask equals the last one used, the calendar advances one minute at a
	 * time. For example, a second file at 10:15 gets the 10:16 mask. The folder is the log folder
	 * plus the directory when a log folder is configured, otherwise the relative "INVOICE". On a
	 * construction failure it logs and returns null.
	 */
	protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String directory, final String fileName, long absLogProcessJobID, 
			int settingLogDestination) {
		Calendar cal = Calendar.getInstance();
		
		// advance one minute at a time until the mask differs from the last one used
		String logMask = sdf.format(cal.getTime());
		while(logMask.equals(lastLogMask)) {
			cal.add(Calendar.MINUTE, 1);
			logMask = sdf.format(cal.getTime());
		}
					
		lastLogMask = logMask;
				
		String folder = null;
		if(ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + directory;
		} else {
			folder = "INVOICE";
		}
		try {
			return new ScheduledProcessLogFile(fileName, logMask, null, 0, absLogProcessJobID, settingLogDestination, folder, fileName);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return null;
	}

	public void writeProcessLOG (int priority, String message) {
		writeProcessLOG (priority, message, true, true);
	}
	
	/**
	 * IO failures from the file are swallowed, so logging never interrupts the invoice run.
	 */
	public void writeProcessLOG (int priority, String message, boolean writeProxyPL, boolean writeToLog) {

		if(writeProxyPL && proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (writeToLog && logProcessing != null) {
			try {
				addToLog(logProcessing, message, priority);
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * The log4j line is written even when no log file exists, and file write errors are dropped.
	 */
	public void addToLog(ScheduledProcessLogFile logProcessing, String message, int priority) 
	throws IOException {
		if (logger.isInfoEnabled()) {
			logger.info(message);
		}		
		if (logProcessing != null) {    
			try {
				logProcessing.addMessageLinePlusNewLine(message, priority);
			} catch (ServerArchipelException arE) {
			}
		}
	}
	    
	/**
	 * Shows the message only if level is at most DEBUG_LEVEL. It indents with one tab per level,
	 * so level 2 gives two tabs, and writes to the file at priority 5.
	 */
	public void showDebugMessage(int level, String message) {  
    	if(level <= DEBUG_LEVEL) {
    		final StringBuilder builder = new StringBuilder();
    		for (int i = 0; i < level; i++) {
        		ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {TAB});
    		}
    		
    		if(proxyPL != null) {
    			proxyPL.setMessage(builder.toString() + message);
    		}
    		if (logProcessing != null) {    
				try {
					addToLog(logProcessing, builder.toString() + message, 5);
				} catch (IOException e) {
				}
    		}
    	}		
	}
	    
	public void writeMessage(String message) {
		writeMessage(message, true);
	}
		
	/**
	 * Writes to the file at priority 1.
	 */
	public void writeMessage(String message, boolean writeToProxyPL) {
		if(writeToProxyPL && proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (logProcessing != null) {    		
			try {
				addToLog(logProcessing, message, 1);
			} catch (IOException e) {
			}
		}
	}
    	
    /**
     * Cerrar el logger.
     * 
     */
    public void closeLoger() {
		// Ends the proxy before the file, and failures while ending the file are only logged.
		if(proxyPL != null) {
			proxyPL.endProcess(session);
		}
    	try {
			if (logProcessing != null) {
				logProcessing.end();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Generate Invoices");
		}
    }
    
	public void setErrorMessage(String msg) {
		setErrorMessage(true, msg);
	}	
	
	/**
	 * The proxy gets the message with a "~" prefix, while the file gets it unprefixed at priority
	 * 3.
	 */
	public void setErrorMessage(boolean addToLog, String message) {
		if(proxyPL != null) {
			proxyPL.setErrorMessage("~" + message);
		}
		if (addToLog && logProcessing != null) {    			
			try {
				addToLog(logProcessing, message, 3);
			} catch (IOException e) {
			}
		}					
	}	

	public void incrementProgressBar() {
		if (proxyPL != null) {
			proxyPL.incrementBar();
		}
	}
	
	public void incrementProgressSubBar() {
		if (proxyPL != null) {
			proxyPL.incrementSubUnitsBar();
		}
	}
	    
	public void addObjectToProxyPL(long no) {
		if (proxyPL != null) {
			proxyPL.addProcessedObject(no);
		}
	}
	
	public void setNoOfSubunitsBar(int size) {
		if (proxyPL != null) {
			proxyPL.setNoOfSubunitsBar(size);
		}
	}

	public void setNoOfUnitsBar(int size) {
		if (proxyPL != null) {
			proxyPL.setNoOfUnitsBar(size);
		}
	}

	/**
	 * Unlike the other proxy methods this has no null check, so it needs initialize to have
	 * received a callback.
	 */
	public int getNoOfUnitsBar() {
		return proxyPL.getNoOfUnitsBar();
	}		
	
    /**
     * Writes one semicolon-separated row matching the header from initLogMissingPrices.
     * IOException propagates here, unlike the writer methods.
     */
    public void writeLogMissingPrices(final InvoiceHeader invoiceHeader, final InvoiceLine invoiceLine) throws IOException {
    	String remark = "";
    	// An explicit line remark wins. Otherwise product lines build one from size, finishing
    	// method and, for line type 1, a non-zero quantity column.
    	if ((invoiceLine.getRemark() != null)) {
    		remark = invoiceLine.getRemark();
    	} else if (invoiceLine instanceof InvoiceLineProduct) {
    		InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine;
    		if (ilp.getSizeDefinition() != null) {
    			remark = remark + SPACE + res.getString("msgSize") + ilp.getSizeDefinition().getCode();
    		}
    		if (ilp.getFinishingMethod() != null) {
    			remark = remark + SPACE + res.getString("msgFinMeth") + ilp.getFinishingMethod().getCode();
    		}
    		if (invoiceLine.getInvoiceLineType().getID() == 1L) {
    			if(ilp.getInvoiceQtyColumn() != 0) {
        			remark += SPACE 
        					+ res.getString("msgChanges") + ilp.getInvoiceQtyColumn(); 
    			}
    		}
    	}
    	String type = invoiceLine.getInvoiceLineType().getFactoryDescription();
    	addToLog(
           	logProcessing, 
           	invoiceHeader.getCustomer().getNumber() + LOG_SEPARATOR 
           	   + type + LOG_SEPARATOR
           	   + invoiceLine.getLineNumber() + LOG_SEPARATOR
           	   + invoiceLine.getCode() + LOG_SEPARATOR
           	   + invoiceLine.getDescription() + LOG_SEPARATOR
           	   + invoiceLine.getBilledQty() + LOG_SEPARATOR
           	   + remark, 3);
    	// For document types 4 and 5 the missing price is set to zero after logging, and for other
    	// types it is left unchanged.
    	if ((invoiceHeader.getDocumentType() == 4) || 
    	    (invoiceHeader.getDocumentType() == 5)){
    		invoiceLine.setPrice(0d);
    	}
    }		

    public long getAbsLogProcessJobID() {
		return absLogProcessJobID;
	}

	protected void initLogMissingPrices() throws IOException {
    	addToLog(
    			logProcessing, 
			   	res.getString("Customer_") + LOG_SEPARATOR 
				   	+ res.getString("invoicelinetype_") + LOG_SEPARATOR
			   	   	+ res.getString("invoiceline_") + LOG_SEPARATOR
			   	   	+ res.getString("code") + LOG_SEPARATOR
			   	   	+ res.getString("description") + LOG_SEPARATOR
			   	   	+ res.getString("quantity") + LOG_SEPARATOR
			   	   	+ res.getString("remark_"), 3);
    }
	  	
	protected void initLogNotProcessedNotes() throws IOException {
    	addToLog(
		   	logProcessing, 
		   	res.getString("_Type_of_Note_") + LOG_SEPARATOR 
		   	   	+ res.getString("Note_") + LOG_SEPARATOR
		   	   	+ res.getString("Customer_") + LOG_SEPARATOR
				+ res.getString("date") + LOG_SEPARATOR
		   	   	+ res.getString("status") , 3);
    }

	/**
	 * Column widths 16+6+5+10+12+30+10 total 89, and the dash rule below is padded to 90.
	 */
	protected void initLogNotClosedBatches() throws IOException {
    	addToLog(
		   	logProcessing, 
		   	ABSUtil.rightPad(res.getString("BusinessUnit"), 16, ' ')
		   	   	+ ABSUtil.rightPad(res.getString("Year"), 6, ' ')
		   	   	+ ABSUtil.rightPad(res.getString("Week"), 5, ' ')
		   	   	+ ABSUtil.rightPad(res.getString("Batch"), 10, ' ')
    			+ ABSUtil.rightPad(res.getString("Day"), 12, ' ')
		   	   	+ ABSUtil.rightPad(res.getString("Customer"), 30, ' ')
				+ ABSUtil.rightPad(res.getString("NumberOfNotes"), 10, ' '), 
			3);
    	
    	// The separator uses DEBUG_LEVEL as its priority rather than a fixed value.
    	addToLog(
		   	logProcessing, 
		   	ABSUtil.rightPad("-", 90, '-'), DEBUG_LEVEL);
    }
	
	protected void initLogNotInvoicedActivities() throws IOException {
	    addToLog(
	      	logProcessing, 
	      	res.getString("Customer_") + LOG_SEPARATOR + 
	          	res.getString("msgActivityCode") + LOG_SEPARATOR + 
	             	res.getString("msgInvoicedTill"), 3);
    }

	protected void initLogNotInvoicedCustomers() throws IOException {
	    // Writes a line break first, setting this header apart from earlier output.
	    addToLog(logProcessing, NEWLINE, 1);
		addToLog(
		   	logProcessing, 
		   	res.getString("logCustomer") + LOG_SEPARATOR + 
		   	   	res.getString("logName") + LOG_SEPARATOR + 
		   	   	res.getString("logLastInvoiceDate") + LOG_SEPARATOR +        		
		      	res.getString("logReason"), 3);
    }

	/**
	 * Replaces the file sink, and passing null turns file output off for every writer method.
	 */
	public void setLogProcessing(ScheduledProcessLogFile logProcessing) {
		this.logProcessing = logProcessing;
	}
}
