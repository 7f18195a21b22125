/*
 * Exports stock transactions for a plant as one CSV file per business unit, in the directory from
 * the EXPDIREXACT setting. The plant comes from the plant process when one is given, otherwise
 * from the session. Success and failure logs are made only when a plant process is given, and
 * progress goes to a listener only when a callback is passed. For each business unit, the data
 * layer writes purchase-order, other and, when enabled, price-change transactions into the open
 * writer and returns line counts. Files with no exported lines are deleted, and the finally block
 * closes the writer and ends the logs and progress.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * With prototype scope, Spring makes a new instance for each request, so the session, bundle and
 * VEN flag are read at that moment.
 */
@Service
@Scope("prototype")
public class ExportStockTransactionsInterface implements MethodObject {
	
	private ABSResourceBundle res;
	
	private Session session = AppServer.getCurrentSession();
	
	private IPDStockTransaction pdStockTransaction;
	
	/**
	 * File-name timestamp: year, month, day, an underscore, then the 12-hour clock hour (hh),
	 * minutes and seconds.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
	
	private boolean databaseCodeVEN;
	
	
	public ExportStockTransactionsInterface(){
		// Messages use the session language code in lowercase, combined with the server's default
		// country.
		res = ABSResourceBundle.getBundle("ServerMessages_Res",new Locale(session.getCurrentLanguage().getCode().toLowerCase(),Locale.getDefault().getCountry()));
		// True only when the database code is exactly VEN; this turns on the business-unit code
		// mapping used in file names.
		databaseCodeVEN = AppServer.getInstance().getDatabaseCode().equals("VEN");
	}
	
	/**
	 * Reads a numeric setting and returns 0 on every failure. A null value adds a line to the
	 * failed log when there is one. A lookup error or non-numeric text such as 12a gives 0 with no
	 * log line. A value of 42 returns 42.
	 */
	private long getValueSystemSetting(Plant p, String systemSetting, ScheduledProcessLogFile logFailed) {
		long result = 0;
		try {
			String systemSettingPrice = AppServer.getInstance().getStringSettingValue(p,
					systemSetting);

			if (systemSettingPrice != null) {

				result = Long.parseLong(systemSettingPrice);
			} else {
				if (logFailed != null) {
					logFailed.addMessageLine(res.getString("msgError_getting_system") + " " + systemSetting);
				}
			}
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}
	
	
	public void exportStockTransactions(PlantProcess plantprocess, boolean manual,Date startdate, Date endDate, CallbackObject pl) throws ServerArchipelException {

		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;
		String msgError = "";
		File exportFile = null;
		BufferedWriter buf = null;
		String expExactPriceChange = "";
		ProxyCallbackProgressListener proxyPL=null;
		
		
		// Each transaction-type setting starts at 0 and stays 0 if the settings block below throws
		// before reaching it.
		long expExactPriceDiff = 0;
		long expExactPO = 0;
		long expExactStockCorrection = 0;
		long expExactReceive = 0;
		long expExactSales = 0;
		long expExactIssue = 0;
		long expExactReturnToStock = 0;
		long expExactMoveStock = 0;
		long expExactRagFromStock = 0;
		
		if(pl!=null){
			proxyPL=new ProxyCallbackProgressListener(pl);
		}
		
		long exportedLines = 0;
		try {
			if(proxyPL!=null){
				proxyPL.startProcess();
			}
			
			if (plantprocess != null) {
				logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil
					.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
				logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil
					.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
				// Opens the success log with an empty line.
				logOk.addMessageLine("");
			}
			
			String exportDirName = null;
			Plant p = null;
			
			try{
				if (plantprocess != null) 
					p = plantprocess.getPlant();
				else
					p = session.getCurrentBusinessUnit().getPlant();
				
		        // With no plant the method returns early, but the finally block still ends the
		        // logs and the progress listener.
		        if(p==null){
		        	if (logFailed != null) {
						logFailed.addMessageLine(res.getString("msgError_getting_system") + " " + "EXPDIREXACT");
					}
		        	return;
		        }
		        
		        exportDirName = AppServer.getInstance().getStringSettingValue(p,"EXPDIREXACT");
		               
			}catch(Exception ex){
				// A plant or directory lookup error goes to the failed log and stops the run.
				if (logFailed != null) {
					logFailed.addMessageLine(res.getString("msgPlantErr"));
				}
				ExceptionHandlerServer.handle(ex, " ");
				return;
			}
			
			
			// get system settings
			try {
                expExactPriceDiff=getValueSystemSetting(p,"EXPEXACTPRICEDIF",logFailed);
                expExactPO=getValueSystemSetting(p,"EXPEXACTPURCHASEORDER",logFailed);
                expExactStockCorrection=getValueSystemSetting(p,"EXPEXACTSTOCKCORRECTION",logFailed);
                expExactReceive=getValueSystemSetting(p,"EXPEXACTRECEIVE",logFailed);
                expExactSales=getValueSystemSetting(p,"EXPEXACTSALES",logFailed);
                expExactIssue=getValueSystemSetting(p,"EXPEXACTISSUE",logFailed);
                expExactReturnToStock=getValueSystemSetting(p,"EXPEXACTRETURNTOSTOCK",logFailed);
                expExactMoveStock=getValueSystemSetting(p,"EXPEXACTMOVESTOCK",logFailed);
                expExactRagFromStock=getValueSystemSetting(p,"EXPEXACTRAGFROMSTOCK",logFailed);
                // Read as text; a null or empty value turns off the price-change export below.
                expExactPriceChange=AppServer.getInstance().getStringSettingValue(p,"EXPEXACTPRICECHANGE");
                
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ");
			}
			 
			ArrayList businessUnitList = pdStockTransaction.getBusinessUnitsForExport(p);
			
	        Iterator it = businessUnitList.iterator();
	        BusinessUnit bu = null;
	        String buCode = "";
	        String exportFileName = null;
	        File dir = null;
	        while (it.hasNext())
	        {
	        	bu = (BusinessUnit) it.next();
	        	// On the VEN database, unit code 1 becomes IJ and code 2 becomes R; other codes
	        	// are used as they are. For example, code 2 gives STOCKTRANSR_ plus the timestamp
	        	// plus .csv.
	        	if (databaseCodeVEN)
	        	{
            		if (bu.getCode().equals("1"))
            			buCode = "IJ";
            		else if (bu.getCode().equals("2"))
            			buCode = "R";
            		else
            			buCode = bu.getCode();
            	}
	        	else
	        		buCode = bu.getCode();
	        	
	        	boolean delete;
        		// The timestamp is taken again for each unit.
        		exportFileName = "STOCKTRANS" + buCode + "_" + sdf.format(new Timestamp(System.currentTimeMillis())) + ".csv";
				dir = new File(exportDirName);
				// Creates the whole directory path when it is missing. If that fails, an
				// IOException goes to the outer catch, and the remaining units are not exported.
				if (!dir.isDirectory()) {
					boolean folderCreated = dir.mkdirs();
					if (!folderCreated) {
						throw new IOException("Failed to create file!");
					}
				}
				exportFile = new File(dir.getPath() + File.separatorChar + exportFileName);
				// If the writer cannot be opened, the failure is reported to the failed log and
				// the listener, then the method returns, skipping any remaining units.
				try {
					buf = new BufferedWriter(new FileEncodingWriter(exportFile));
				} catch (Exception ex) {
					if (logFailed != null) {
						logFailed.addMessageLine(res.getString("msgFail_to_create_export_file") + " " + exportFile.getPath());
					}
					
					if(proxyPL!=null){
						proxyPL.setErrorMessage(res.getString("msgFail_to_create_export_file") + " " + exportFile.getPath());
					}
					
					ExceptionHandlerServer.handle(ex, " ");
					if(proxyPL!=null){
						proxyPL.endProcess(session);
					}
					return;
				}

				if (logOk != null) {
					logOk.addMessageLine(res.getString("msgOkCreateFile") + " " + exportFile.getPath());
				}
				
				if(proxyPL!=null){
					proxyPL.setMessage(res.getString("msgOkCreateFile") + " " + exportFile.getPath());
				}

				// Assignment, not addition, resets the count for each unit, and the calls below
				// add to it. For example, 5 PO lines plus 3 other lines gives 8.
				exportedLines = pdStockTransaction.exportPOTransaction(p, startdate, endDate, res, buf, logFailed, exportFile.getPath(), manual, proxyPL,
						expExactPriceDiff, expExactPO, bu.getID());
				
				exportedLines += pdStockTransaction.exportOtherTransaction(p, startdate, endDate, res, buf, logFailed, exportFile.getPath(), manual, proxyPL,
						expExactStockCorrection, expExactReceive, expExactSales, expExactIssue, 
						expExactReturnToStock, expExactMoveStock, expExactRagFromStock, bu.getID());
				
				// Price-change lines are exported only when manual is false and
				// EXPEXACTPRICECHANGE is non-empty.
				if(!manual && expExactPriceChange!=null && !expExactPriceChange.equals("")){
					exportedLines += pdStockTransaction.exportPriceChangeTransaction(startdate, res, buf, logFailed, exportFile.getPath(), p, expExactPriceChange, bu.getID());
				}
				
				if (logOk != null) {
					logOk.addMessageLine(res.getString("msgExportCountLines") + exportedLines);
					logOk.addMessageLine(res.getString("msgOkExportStockTransaction"));
				}

				if (proxyPL != null) {
					proxyPL.setMessage(res.getString("msgExportCountLines") + exportedLines);
					proxyPL.setMessage(res.getString("msgOkExportStockTransaction"));
				}

				// Closing here flushes this unit's file before the next unit reassigns buf.
				if (buf != null) {
					buf.close();
				}

				// A unit with no exported lines leaves no file behind.
				if (exportedLines == 0 && exportFile != null)
					delete = exportFile.delete();

	        }

		} catch (ServerArchipelException | IOException ex) {
			// Errors from directory creation, closing or the data layer end the run here; the
			// finally block still cleans up.
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			try {
				if (buf != null) {
					buf.close();
				}
				
				// Applies the zero-line rule to the last file used, which also covers a loop cut
				// short by an exception.
				if (exportedLines == 0 && exportFile != null)
					exportFile.delete();

				if (logFailed != null) {
					logFailed.end();
				}

				if (logOk != null) {
					logOk.end();
				}

				if(proxyPL != null){
					proxyPL.endProcess(session);
				}
        	} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
}
