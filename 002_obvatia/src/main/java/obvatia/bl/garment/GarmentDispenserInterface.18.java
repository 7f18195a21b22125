package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenserMessage;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class GarmentDispenserInterface implements MethodObject {
	ABSResourceBundle res = null;
	private IPDGDTransaction pdGDTransaction = null;
	private IPDWorkOrder pdWorkOrder = null;
	private IPDGarmentDispenserMessage pdGarmentDispenserMessage = null;
	
	
	//GDTTransactions IMPORT 
	protected void importGDForWalkNCloset(ScheduledProcessLogFile log, String filePath, boolean export2ndary, PlantProcess pProcess)  throws Exception {
		String errorMessage = "";
		try {
			long errorCount=0;
			File file = new File(filePath);
			File secondFile = null;
			long transactionID = 0;
			ArrayList<?> pairImportedAndErrors = null;
	
			
			File directoryForLogs = new File(filePath);
			try {
				directoryForLogs.mkdir();
			}catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());			
			}
			File [] listOfLogFiles = directoryForLogs.listFiles();
			
			String fileNamePL = "processlog";
	
			if (listOfLogFiles.length == 0){
				log.addMessageLinePlusNewLine(res.getString("msgFile") + " "+ filePath + File.separatorChar + fileNamePL);
			}else{
				try{
					for (File fileIt: listOfLogFiles){
						if (fileIt.isFile()){
							boolean isErrorImportingLogFile=false;
							fileNamePL=fileIt.getName();
							if(fileNamePL.toLowerCase().contains("processlog")){
								File filePL = new File(fileNamePL);
				
								BufferedReader bufferedReader = null;
								FileInputStream str = null;
								//process contents here.
								errorMessage = "";
								transactionID = 0;
								int crtLine=0;
			
								log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + fileNamePL);
			
								
								str = new FileInputStream(filePath + File.separatorChar +filePL);
			
								Charset charset = getAsciiCharset();
								bufferedReader = new BufferedReader(new InputStreamReader(str, charset));
			
								String importLine = null;
			
								try{
									while ((importLine=bufferedReader.readLine()) != null) {
										try{
											//per line extract variables, then process.
											crtLine++;
											// Limit -1 keeps trailing empty fields, so a line
											// ending in ";;" still yields its empty remark and
											// notification columns instead of a shorter array.
											String[] transactParams = importLine.split(";", -1);
											int indexParam =0;
											
											String importString = transactParams[indexParam++];
											if (importString!= null && !importString.isEmpty()) {
												transactionID = Long.parseLong(importString);
											}else{
												writeImportError(log, crtLine, importLine, "", res.getString("msgInvalidTransactionID"), false);
												continue;
											}
											
								            String transactionCode = transactParams[indexParam++];
									    	// Priority is mandatory; a non-numeric value throws
									    	// NumberFormatException, which is not caught per line
									    	// and ends reading of the whole file.
									    	int priority = Integer.parseInt(transactParams[indexParam++]);
									    	String uniqueNotificationID = "";
									    	// Optional columns are consumed positionally:
									    	// indexParam advances whether or not the field is
									    	// filled, so later columns keep their fixed position.
									    	if (transactParams[indexParam]!=null && !transactParams[indexParam].trim().equals("")){
									    		uniqueNotificationID=transactParams[indexParam++];
									    	}else{
									    		indexParam++;
									    	}
									    	
									    	long fieldIndex=-1;
									    	if (transactParams[indexParam]!=null && !transactParams[indexParam].trim().equals("")){
									    		fieldIndex=Long.parseLong(transactParams[indexParam++]);
									    	}else{
									    		indexParam++;
									    	}
									    	
									    	String gdtremark="";
									    	if (transactParams[indexParam]!=null && !transactParams[indexParam].trim().equals("")){
									    		gdtremark= transactParams[indexParam++];
									    	}else{
									    		indexParam++;
									    	}
											
											long garmentDispenserMessageID = -1;
									    	// A notification code reuses an existing message when
									    	// found; otherwise a new message of interface type 5
									    	// is created from the remark. Without a code the ID
									    	// stays -1.
									    	if (uniqueNotificationID != null && !uniqueNotificationID.equals("")) {
									    		garmentDispenserMessageID = pdGarmentDispenserMessage.getGDMForCode(uniqueNotificationID);
									    		if (garmentDispenserMessageID <0) {
									    			GarmentDispenserMessage gdm = new GarmentDispenserMessage();
									    			gdm.setInterfaceType(5);
									    			gdm.setCode(uniqueNotificationID);
									    			if (gdtremark.length() > 0)
									    				gdm.setMessage(gdtremark.substring(0, gdtremark.length()-1));
									    			gdm.setDescription(gdtremark);
									    			pdGarmentDispenserMessage.create(gdm);
									    			garmentDispenserMessageID = gdm.getID();
									    		} else {
									    			GarmentDispenserMessage garmDM = new GarmentDispenserMessage(garmentDispenserMessageID);
									    			pdGarmentDispenserMessage.load(garmDM);
									    			//link transaction to message
									    			GDTransaction gdtransac = new GDTransaction(transactionID);
									    			long gdID = -1;
									    			try {
									    				gdID = HelperService.getIDByCode("GDTransaction", "GDTransaction_ID", "GDTransaction_ID", transactionID);
								    					
									    			}catch (ExhaustedResultSetException e) {
									    				gdID = -1;
									    				String pattern = res.getString("msgGarmentTransactionNotExists");
								    					MessageFormat messageForm = new MessageFormat("");
								    					messageForm.applyPattern(pattern);
								    					writeImportError(log, crtLine, importLine, transactionID+"", messageForm.format(new String[] { String.valueOf(transactionID)}));
									    			}
									    			// The transaction is linked to the message only when
									    			// its ID exists; a missing ID is logged as an import
									    			// error and the line still goes on to the update
									    			// below.
									    			if (gdID > 0) {
								    					pdGDTransaction.load(gdtransac);
								    					gdtransac.setGarmentDispenserMessage(garmDM);
								    					pdGDTransaction.store(gdtransac);
								    				} 
									    		}
									    	}
											
											
											pdGDTransaction.updateGDTransactionForABSExport(transactionID, priority, garmentDispenserMessageID, fieldIndex, gdtremark);
											// Each line is committed on its own, so a database
											// failure rolls back just that line and the loop
											// continues.
											Transaction.commit();
										}catch (ServerArchipelException ex) {
											ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());										
											Transaction.rollback();
										}
										
									}
								}catch (IOException | ServerArchipelException e){
									writeImportError(log, crtLine, importLine, String.valueOf(transactionID), res.getString("msgLineFormat") );
									isErrorImportingLogFile=true;
									ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
									Transaction.rollback();
								}finally{
									try{
										if (bufferedReader != null) bufferedReader.close();
									}catch(IOException ioe){
										ExceptionHandlerServer.handle(ioe);
									}
				
								}
			
								// The customer number is the text between the first and second
								// underscore of the file name, e.g. "processlog_1234_x.txt" gives
								// 1234. A name without a second underscore throws and skips the
								// remaining log files.
								String custNumber = fileNamePL.substring(fileNamePL.indexOf("_")+1);
								custNumber = custNumber.substring(0, custNumber.indexOf("_"));
								long customerNumber = Integer.parseInt(custNumber);
								
								// Runs after the whole file is read, for the customer taken from
								// the file name.
								pdGDTransaction.updateGDTTransactionNotInImportTransactionsFile(customerNumber);
								Transaction.commit();
								
								//renaming the processlog file
								try{
									// Target is Processed/<name without extension>_<timestamp>
									// with .OK or .ERR; a name without a dot makes lastIndexOf
									// return -1 and substring throw, which lands in the
									// move-failure message.
									secondFile = new File(filePath + File.separatorChar +  "Processed" + File.separatorChar + fileNamePL.substring(0, fileNamePL.lastIndexOf(".")) + "_" + ABSUtil.getTimestampToString( new Timestamp(System.currentTimeMillis())) + (isErrorImportingLogFile?".ERR":".OK"));
			
									errorMessage = res.getString("msgUnableToMove") + " " + fileNamePL + " " + res.getString("msgToDir") + " " + "Processed";
				
									//is there a file with this name and remove it if there is
									boolean removedFile = false;	
									// An existing target of the same name is deleted first because
									// renameTo may fail when the target exists.
									if (secondFile.exists()){
										removedFile = secondFile.delete();
										if (removedFile == false){
											throw new Exception("Error deleting file!");
										}
									}
			
									//then rename
									boolean renamingFile = false;
									renamingFile = fileIt.renameTo(secondFile);
									if (renamingFile == false){
										throw new Exception("Error renaming file!");
									}
			
									log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + secondFile );
			
									try{
										directoryForLogs.mkdir();
									}catch (Exception ex) {
										ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
									}								
								}catch(Exception e){
									log.addMessageLinePlusNewLine(errorMessage, 3);
								}
							}
						}
					}
					
					}
				catch(Exception e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}	   
			}
			
			File directoryForScans = new File(filePath);
			File [] listOfScanFiles = directoryForScans.listFiles();
			ArrayList<String> listOfScanFilesToBeProcessed = new ArrayList<String>();
			for (File scanFile: listOfScanFiles){
				if (scanFile.isFile()){
					String scanFileName = scanFile.getName();
					// Scan files are collected before any is moved, so renaming into Processed
					// does not affect the listing being iterated.
					if (scanFileName.startsWith("WNCScans_")  && scanFileName.endsWith(".csv")) {
						listOfScanFilesToBeProcessed.add(scanFileName);
					}
				}
			}
			
			for (String scanFileName : listOfScanFilesToBeProcessed) {
				file = new File(filePath + File.separatorChar +  scanFileName); 
				log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + scanFileName);
				// The result holds imported, rejected and read line counts at indexes 0, 1 and 2;
				// more than three entries carry invalid size, color, style and mapping counts.
				pairImportedAndErrors = this.importGDInfoForWNCInterface(log, filePath + File.separatorChar +  scanFileName, export2ndary);
	
				long NoOfImportedLinesPerFile =0;
				if (pairImportedAndErrors != null) {
					NoOfImportedLinesPerFile = ((Integer)pairImportedAndErrors.get(0)).intValue();
					// errorCount sums rejected lines over all scan files of this run.
					errorCount = errorCount + ((Integer)pairImportedAndErrors.get(1)).intValue();
					int noErrorsPerFile=((Integer)(pairImportedAndErrors.get(1))).intValue();
					int noReaded = ((Integer)(pairImportedAndErrors.get(2))).intValue();
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(String.valueOf(noReaded) + " " + res.getString("lines_readed"));
					log.addMessageLinePlusNewLine(String.valueOf(NoOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
					log.addMessageLinePlusNewLine(String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
					log.addMessageLinePlusNewLine("");
					

					if (pairImportedAndErrors.size()>3) {
						int nrInvalidSize = ((Integer)(pairImportedAndErrors.get(3))).intValue();
						int nrInvalidColor = ((Integer)(pairImportedAndErrors.get(4))).intValue();
						int nrInvalidStyle = ((Integer)(pairImportedAndErrors.get(5))).intValue();
						int nrInvalidMapping = ((Integer)(pairImportedAndErrors.get(6))).intValue();
						log.addMessageLinePlusNewLine("");
	
					}
				}

				try{
					// Scan files are moved with a .txt suffix and timestamp, whatever their import
					// result.
					secondFile = new File(filePath + File.separatorChar +  "Processed" + File.separatorChar + scanFileName.substring(0, scanFileName.lastIndexOf(".")) + "_" + ABSUtil.getTimestampToString( new Timestamp(System.currentTimeMillis())) + ".txt");

					errorMessage = res.getString("msgUnableToMove") + " " + scanFileName + " " + res.getString("msgToDir") + " " + "Processed";

					//is there a file with this name and remove it if there is
					boolean removedFile = false;	
					if (secondFile.exists()){
						removedFile = secondFile.delete();
						if (removedFile == false){
							throw new Exception("Error deleting file!");
						}
					}

					//then rename
					boolean renamingFile = false;
					renamingFile = file.renameTo(secondFile);
					if (renamingFile == false){
						throw new Exception("Error renaming file!");
					}

					log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + secondFile );

				}catch(Exception e){
					log.addMessageLinePlusNewLine(errorMessage, 3);
				}
			}
			
			// Final commit covers any work left open after the scan files are imported.
			Transaction.commit();
			
		} catch (Exception e) {
			log.addMessageLinePlusNewLine(errorMessage, 3);
			ExceptionHandlerServer.handle(e);		
			Transaction.rollback();
		}
		finally
		{			
			log.addMessageLineOnlyInASCIIfile(" ");			
		}
	}

	
	
	
	/*
	 * Private methods
	 * */
	
	private Date getDateFromString(String dateText) {
		return getDateFromString(dateText, 9);
	}
	
	/**
	 * modulo selects the field layout: 9 reads DDMMYYYY and 8 reads YYYYMMDD via a 4-character
	 * offset wrapped by modulo; any other value behaves like 9.
	 */
	private Date getDateFromString(String dateText, int modulo) {
		if (dateText==null || dateText.trim().equals("")) return null;
		int offset = 0;
		switch (modulo) {
		case 8: offset=4; break;
		case 9: offset=0; break;
		default: offset=0; break;
		}
		try {
		Calendar cal = Calendar.getInstance();
		String dummyStr =null;
		Integer dummyInteger = null;
		//process year
		dummyStr =  dateText.substring((4+offset) % modulo, (8+offset) % modulo) ;
		dummyInteger = Integer.valueOf(dummyStr);
		int year = dummyInteger.intValue();
		if (year<1900 ||year>9999) return null;
		cal.set(Calendar.YEAR, dummyInteger.intValue());
		//process month
		dummyStr = dateText.substring((2+offset) % modulo, (4+offset)); 
		dummyInteger = Integer.valueOf(dummyStr);
		int month = dummyInteger.intValue();
		if (month<1 || month >12) return null;
		cal.set(Calendar.MONTH, ABSUtil.fromABSToJavaMonth(dummyInteger.intValue()));
		int maxDayOfMonth=ABSUtil.getMaxDayOfMonth(year, ABSUtil.fromABSToJavaMonth(month));
		//process Day
		dummyStr = dateText.substring((0+offset) % modulo, (2+offset) % modulo);
		dummyInteger = Integer.valueOf(dummyStr);
		if (dummyInteger.intValue() < 1 || dummyInteger.intValue() > maxDayOfMonth) return null;
		cal.set(Calendar.DAY_OF_MONTH, dummyInteger.intValue());

		return new Date(cal.getTime().getTime());
		} catch (Exception e) {	return null; }
	}

	/**
	 * Sums the open quantity (ordered minus filled minus cancelled) of lines matching product,
	 * size and finishing method. freeAmount true counts only reason codes with inventory trigger
	 * 5; false counts all others.
	 */
	private int getAmountFromWorkOrderLines(List<WorkOrderLine> workOrdersLines, Product product, SizeDefinition size, FinishingMethod fin, boolean freeAmount) {
		if ((workOrdersLines == null) || (workOrdersLines.size() == 0)) 
			return 0;
		if (product == null)
			return 0;
		int amount = 0;
		Iterator it = workOrdersLines.iterator();
		while(it.hasNext()) {
			WorkOrderLine line = (WorkOrderLine)it.next();
			if (((freeAmount) && (line.getReasonCode().getInventoryTrigger() != 5)) 
				|| ((!freeAmount) && (line.getReasonCode().getInventoryTrigger() == 5))) {
				continue;
			}
			if ((line.getProduct().getID() != product.getID()) || (line.getSizeDefinition().getID() != size.getID()) || (line.getFinishingMethod().getID() != fin.getID()))
				continue;
			amount = amount + (line.getQuantityOrdered() - line.getQuantityFilled() - line.getQuantityCancelled());
		}
		return amount;
	}

	
	/**
	 * True when the wearer has open quantity for this item, checking trigger-5 lines first and
	 * then the rest. A failed lookup is handled and treated as no outstanding work orders.
	 */
	private boolean wearerHasOutstandingWorkorders(long wearerEmplID, WearerInventory wi) throws ServerArchipelException {
		List<WorkOrderLine> workOrdersLines = null;
		try {
			workOrdersLines = pdWorkOrder.getAmountsCollection(wearerEmplID);
		} catch (Exception e) {	ExceptionHandlerServer.handle(e); }
		if ((workOrdersLines != null) && (workOrdersLines.size() > 0)) {
			int amnt = 0;
			amnt = this.getAmountFromWorkOrderLines(workOrdersLines, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod(), true);
			boolean bool = amnt > 0;
			if (!bool) {
				amnt = this.getAmountFromWorkOrderLines(workOrdersLines, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod(), false);
			}
			bool = amnt > 0;
			if (bool)
				return true;
			else 
				return false;
		} else {
			return false;
		}
	}
}
