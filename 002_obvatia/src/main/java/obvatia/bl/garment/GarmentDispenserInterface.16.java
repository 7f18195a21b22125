package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value=ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class GarmentDispenserInterface implements MethodObject {

	private String charsetName;
	private GarmentService garmentService;
	private Session session = AppServer.getCurrentSession();
	private IPDWearerEmployment pdWearerEmployment;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGarmentDispenser pdGarmentDispenser;
	private IPDWearer pdWearer;
	private IPDWearerInventory pdWearerInventory;
	private IPDStatus pdStatus;
	ABSResourceBundle res;
	private Stay stayClean;
	private Stay stayIssue;
	private Stay staySoil;
	private Stay stayOutOfGD;
	private TransactionType transactionTypeClean;
	private TransactionType transactionTypeIssue;
	private TransactionType transactionTypeSoil;
	private TransactionType transactionTypeOutOfGD;
	String dirPath = null;
	
	/**
	 * Looks up code in grades and returns that grade's isNewGarment flag. A null or empty code
	 * counts as new. A code not found in the list throws, so grades must hold every code that can
	 * occur; an empty list throws for any non-empty code.
	 */
	public boolean isGradeNew(String code, ArrayList grades) throws Exception{
		boolean isGradeNew = true;
		if(code == null || code.equals("")) 
			//Grade not set is considered "new".
			return isGradeNew;
		
		Iterator it = grades.iterator();
		boolean exists = false;
		while (it.hasNext() && !exists) {
			QualityGrade qualityGrade = (QualityGrade) it.next();
			if(qualityGrade.getCode().equals(code)) {
				exists = true;
				isGradeNew = qualityGrade.isNewGarment();
			}
		}
		if(!exists) 
			throw new Exception(res.getString("No_grade_found"));

		return isGradeNew;
	}
	
	/**
	 * Returns false after logging the reason when the wearer cannot be deleted. The checks run in
	 * order: import transaction, wearer exists, employment with a garment dispenser, no
	 * inventories in circulation, no outstanding work orders. The first one that fails ends the
	 * method. userWearerIDField 0 looks the wearer up by WEARERNUMBER, any other value by
	 * CUSTOMEREMPLOYEENUMBER.
	 */
	private boolean deleteWearerForGD(String transaction, Object personalNumber,
			long customerID, boolean isImportWearerTrans, ScheduledProcessLogFile log, int crtLine, String importLine, int userWearerIDField) throws IOException, ServerArchipelException {
		
			/* deleting a wearer is allowed only for import wearer transactions */
			if(!isImportWearerTrans) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearerNotAllowed"));
				return false;
			}
			
			/* verify that the wearer exists */
			long newWearerID = -1;
			try {
				if(userWearerIDField == 0)
					newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID), "WEARERNUMBER", personalNumber);
				else
					newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID), "CUSTOMEREMPLOYEENUMBER", personalNumber);
			}
			catch(ExhaustedResultSetException erse) {
				newWearerID = -1;
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer"));
				return false;
			}
			
			/* verify that the wearer employment with GD exists */
			long weID = -1;
			// A weID of zero or less means the wearer has no employment linked to a garment
			// dispenser; deletion stops here and nothing is changed.
			weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
			if(weID <= 0) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer1"));
				return false;
			}
			
			/* verify that no wearer inventories are in circulation */
			if(pdWearer.hasWearerInvetoriesInCirc(newWearerID, weID)) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer2"));
				return false;
			}
			
			/* verify that the wearer doesn't have outstanding work orders */
			Iterator it;
			boolean found;
	 		ArrayList inventories = null;
			WearerInventory wi;
			inventories = pdWearerInventory.getInfoWearerInventory(weID);
			if(inventories != null && inventories.size() > 0) {
				it = inventories.iterator();
				found = false;
				// Stops at the first inventory that has outstanding work orders; one is enough to
				// block the delete.
				while(it.hasNext() && !found) {
			        wi = (WearerInventory)it.next();
			        found = wearerHasOutstandingWorkorders(weID, wi);
				}
				if(found) {
					writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer3"));
					return false;
				}
			}
			try {
				garmentService.deleteWearerEmploymentAndWearer(weID, true); 
			}
			catch(ServerArchipelException ex) {
				writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
				// Rolls back whatever deleteWearerEmploymentAndWearer already wrote, so a failed
				// delete leaves no half-removed wearer behind.
				Transaction.rollback();
				return false;
			}
			
			//Set inactive wearer
			int noEmployment = pdWearerEmployment.getNumberOfEmployments(newWearerID);
			// Other employments remaining after the delete are only reported, passing true to
			// writeImportError; the wearer is still marked inactive below and the method returns
			// true.
			if(noEmployment != 0) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer4"), true);
			}
			Wearer wearer = new Wearer(newWearerID);
			pdWearer.load(wearer);
			wearer.setChangeDateInactive(true);
			
			// Runs the garment budget check on the wearer that was just marked inactive, passing
			// -1L.
			pdWearer.checkGarmentBudgetTransaction(wearer, -1L);
			
		return true;
	}
	
	private Charset getAsciiCharset() {
		Charset asciiCharset = null;
		// Falls back to setting 7 when the plant setting cannot be read, so the log files always
		// get a charset. The same fallback also covers a session with no business unit.
		int chset = 7;
		try {
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}
		catch (Exception ex) {
			chset = 7;
		}
		// Stores the charset name in the field as a side effect; importFromGarmentDispenser calls
		// this only for that and ignores the return value.
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);
		return asciiCharset;
	}
	
	/**
	 * Log writer under the log folder's UpdateGarmentDispenser subfolder. The file is overwritten,
	 * not appended to, and every write is flushed at once so that the text is on disk if the
	 * process fails later.
	 */
	private class MyLogFile {
		
        OutputStreamWriter  log;

        public MyLogFile(String fileName) throws Exception {
        	
        	String path2 = ABSFolders.getInstance().getLogFolder()+File.separatorChar +
        					"UpdateGarmentDispenser";
			File dir2 = new File(path2);
			
			boolean folderCreated = false;
			
			// mkdir creates only the last folder, so the log folder itself must already exist or
			// the constructor throws.
			if(!dir2.isDirectory()) {
				folderCreated = dir2.mkdir();
				
				if(!folderCreated)
					throw new Exception("Error creating folder!");
			}
			
			path2 = dir2.getPath();
			Charset asciiCharset = getAsciiCharset();
			
			log = new OutputStreamWriter(new FileOutputStream(path2+File.separatorChar+fileName+".log",false), asciiCharset);
			log.write(res.getString("msgProcess_started_on") + " " +new java.util.Date());
        	log.write("\r\n");
        	log.flush();
        }
        
        public MyLogFile(String fileName, String firstLine) throws Exception {
        	String path2 = ABSFolders.getInstance().getLogFolder()+File.separatorChar +
				"UpdateGarmentDispenser";
        	File dir2 = new File(path2);
			
			boolean folderCreated = false;
			
			if(!dir2.isDirectory()) {
				folderCreated = dir2.mkdir();
				
				if(!folderCreated)
					throw new Exception("Error creating folder!");
			}
			
			path2 = dir2.getPath();
			Charset asciiCharset = getAsciiCharset();
			
			log = new OutputStreamWriter(new FileOutputStream(path2+File.separatorChar+fileName+".log",false), asciiCharset);
			// The "*" line is written before anything else because it reads the same in every
			// charset that getAsciiCharset can select, so a reader can rely on the first line
			// whatever encoding the rest of the file uses.
			log.write("*"); //the first line of the log will be one of types
			log.write("\r\n"); //because we change encoding, in the file we need first
			//to write a character that will not be changed by the different encodings
			log.write(firstLine); 
			log.write("\r\n"); 
			log.write(res.getString("msgStartedAt") + " " +new java.util.Date());
        	log.write("\r\n");
        	log.flush();
        }

        public void write(String s) throws IOException {
        	log.write(s);
        	log.write("\r\n");
        	log.flush();
        }
        
        public void close() throws IOException {
        	log.close();
        }

		public OutputStreamWriter getLogFile() {
			return log;
		}
        
	}
	private ArrayList scanStatuses = null;
	private Plant processPlant = null;

	private String initScanningData(PlantProcess plantprocess) throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("type", 1, "UI", 1);
		scanStatuses = pdStatus.getCollection(sc);
		return "";
	}
	
	/**
	 * Imports garment dispenser files for every customer set up for import. Walk'n'Closet and
	 * Unimat imports run once, after all customers, and only if at least one customer uses that
	 * interface type. Any exception is logged with the last errorMsg set, and the finally block
	 * always closes the log and clears the scanning plant process.
	 */
	public void importFromGarmentDispenser(PlantProcess plantprocess) throws ServerArchipelException {
			
		long absLogProcessJobID = -1l;
		int systemSettingLogDestination = 1;
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		ScheduledProcessLogFile log = null;
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(plantprocess);
		
		String errorMsg = "";
		try {
			int chset = 0;
			getAsciiCharset();
			if(absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID(); 
				systemSettingLogDestination = (absLogProcessJob.isWriteAlsoInFile() ? 2 : 0);
			}
			
			//log file initialization								
			log = new ScheduledProcessLogFile("ImportGarmentDispenser", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), 
					absLogProcessJobID, systemSettingLogDestination, dirPath);

			log.addMessageLinePlusNewLine(res.getString("msgUpdateLogImpGD"));
			boolean isExportSecondary = false;
			boolean hasKuaAdvanced = false;
			
			stayClean = new Stay(AppServer.getInstance().getStayID(1, 22, session.getLocale()));
			stayIssue = new Stay(AppServer.getInstance().getStayID(1, 23, session.getLocale()));
			staySoil = new Stay(AppServer.getInstance().getStayID(1, 25, session.getLocale()));
			stayOutOfGD = new Stay(AppServer.getInstance().getStayID(1, 24, session.getLocale()));

			//clean, issue, soil and out-of-GD transaction types
			transactionTypeClean = new TransactionType(70L);
			transactionTypeIssue = new TransactionType(71L);
			transactionTypeSoil = new TransactionType(73L);
			transactionTypeOutOfGD = new TransactionType(72L);
			
			/**Get Garment Dispenser path for transfer of interface Information */
			errorMsg = res.getString(" proxyPL_Message6")+ " " + "PATHFORTRANSFERGDINFO"+" "+res.getString("msgnot_defined_");
			String path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(),"PATHFORTRANSFERGDINFO")+File.separatorChar;
			
			/**Get setting 'Export Secondary Identification Code' */
			errorMsg = res.getString(" proxyPL_Message6")+ " " + "EXPORTSECONDARYIDCODE"+" "+res.getString("msgnot_defined_");
			isExportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(),"EXPORTSECONDARYIDCODE");
			
			// hasModule returns 0 when the plant has the KUAADVANCED module.
			hasKuaAdvanced = ServerMgr.getInstance().hasModule(plantprocess.getPlant().getCode(),"KUAADVANCED")==0;
			if(hasKuaAdvanced){
				errorMsg=initScanningData(plantprocess);
				if(!errorMsg.equals(""))
					throw new Exception(errorMsg);
			}
			
			processPlant = plantprocess.getPlant();
			
			File dir = new File(path);
			
			// A missing transfer folder is logged, and the method returns without importing
			// anything for any customer.
			if(!dir.isDirectory()){
	    		errorMsg = res.getString("msgFolder") + " " + path + " " + res.getString("msgnot_defined_");
	    		log.addMessageLinePlusNewLine( errorMsg, 3);
	    		return;
	    	}
			
			//Customers whose Garment Dispenser data need to be imported
			ArrayList customers = pdCustomerGarmentDispenser.getCustomersForImportingGarmentDispenser();
			if(customers == null || customers.size() == 0)
				customers = new ArrayList();
			
			boolean existsUnimatImport = false;
			boolean existWalkNClosetCGD = false;
			//Import data for every customer
			int interfacetType;
			Iterator it = customers.iterator();
			while(it.hasNext()) {
				Customer c = (Customer)it.next();
				// Overwrites the plant-wide EXPORTSECONDARYIDCODE value read above with a
				// per-customer value. The Walk'n'Closet and Unimat calls after the loop get the
				// value of the last customer, or the plant setting when there are no customers.
				isExportSecondary = pdGarmentDispenser.hasGarmentDispenserForSecondaryID(c.getID());				
				importGDForCustomer(log, path, c, isExportSecondary, 
						hasKuaAdvanced, plantprocess, scanProcedures);
				interfacetType = pdCustomerGarmentDispenser.getCGDInterfaceType(c.getID());
				//3 and 4 are Unimat interface types, 6 is Walk'n'Closet
				if(interfacetType == 3 || interfacetType == 4)
					existsUnimatImport = true;
				if(interfacetType == 6)
					existWalkNClosetCGD = true;
			}
			
			if(existWalkNClosetCGD)
				importGDForWalkNCloset(log, path, isExportSecondary, plantprocess);
				
			if(existsUnimatImport) {
				importGDForUnimat(log, path, isExportSecondary, hasKuaAdvanced, 
						plantprocess, "G1", scanProcedures);
				importGDForUnimat(log, path, isExportSecondary, hasKuaAdvanced, 
						plantprocess, "G2", scanProcedures);	
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			if (log != null)
				log.addMessageLinePlusNewLine( errorMsg, 3);
		} finally {
			if (log != null) {
				log.addMessageLinePlusNewLine("*");
				log.end(true);
			}
			SessionCache.setSessionVariable(ScanMgr.class, "plantProcess", null);
			scanProcedures.setPlantProcess(null);
		}
	}
	
	/**
	 * Imports <path><sIntType>/UPLOAD/IMP_UNI.txt, then moves it to <path><sIntType>/Processed
	 * with a timestamp in its name. A missing folder or file is only logged. Errors are logged and
	 * rolled back instead of thrown, so the G1 and G2 calls run one after the other on their own.
	 */
	protected void importGDForUnimat(ScheduledProcessLogFile log, String innitialPath,
			boolean isExportSecondary, boolean hasKuaAdvanced, PlantProcess plantprocess, 
			String sIntType, ScanProcedures scanProcedures) throws Exception {
		
		String errorMsg = "";
		boolean findFile = false;
		try {			
			String path = innitialPath + sIntType + File.separatorChar + "UPLOAD";
			File file = new File(path);
			File renamedFile = null;
			if(!file.exists() || !file.isDirectory()) {
				log.addMessageLinePlusNewLine(res.getString("msgWrongDir") + " " 
						+ path + "." + res.getString("msgNoFilesReceived")); 
				return;
			}
			
			File processedDir = new File(innitialPath + sIntType + File.separatorChar + "Processed");
			boolean folderCreated = false;
			if(!processedDir.exists() || !processedDir.isDirectory()) {
				folderCreated = processedDir.mkdir();
				if(!folderCreated)
					throw new Exception("Failed to create dir!");
			}
			long noOfImportedLines = 0;
			long noOfImportedLinesPerFile = 0;
			ArrayList pairImportedAndErrors = null;
			String fileName = "IMP_UNI.txt";
			file =  new File(path + File.separatorChar + fileName);
			if(!file.exists()) {
				log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path 
						+ File.separatorChar + fileName);
				return;
			}
			
			log.addMessageLinePlusNewLine(res.getString("msgImport")
					+ " " + path + File.separatorChar + fileName);

			pairImportedAndErrors = importGDUnimatInformation(log, 
					path + File.separatorChar + fileName, isExportSecondary, null, null, 
					hasKuaAdvanced, scanProcedures);
			
			noOfImportedLinesPerFile = 0;
			
			if(pairImportedAndErrors != null) {
				// The importer returns a list of [imported, rejected, read] line counts as
				// Integers, in that order.
				noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
				noOfImportedLines = noOfImportedLines + noOfImportedLinesPerFile;
				int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
				int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
				log.addMessageLineOnlyInASCIIfile("");
				log.addMessageLinePlusNewLine(String.valueOf(noReaded) + " "
						+ res.getString("lines_readed"));
				log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
				log.addMessageLinePlusNewLine(String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
				log.addMessageLineOnlyInASCIIfile("");
			}
			
			try {
				renamedFile = new File(innitialPath + sIntType + File.separatorChar + "Processed" 
						+ File.separatorChar + fileName.substring(0, fileName.lastIndexOf(".")) + "_" 
						+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");
		    	errorMsg = res.getString("msgUnableToMove") + " " + fileName + " " 
		    	+ res.getString("msgToDir")	+ " " + "Processed";
				//see if the renamed file exists, then erase it
		    	boolean removedFile = false;
		    	// An earlier file with the same name is deleted first so that renameTo, which will
		    	// not replace an existing target, can succeed.
		    	if (renamedFile.exists()) {
		    		removedFile = renamedFile.delete();
					if(!removedFile)
						throw new Exception("Error deleting file!");
		    	}
		    	//move the file
				boolean renamingFile = false;
				renamingFile = file.renameTo(renamedFile);
				if(!renamingFile)
					throw new Exception("Error renaming file!");
				log.addMessageLinePlusNewLine(res.getString("Original_file_is_")+ " " + renamedFile);
			} catch(Exception e) {
				log.addMessageLinePlusNewLine( errorMsg, 3);
			}
		}
		catch (Exception e) {
			log.addMessageLinePlusNewLine( errorMsg, 3);
			ExceptionHandlerServer.handle(e);
			Transaction.rollback();
		} finally {
			log.addMessageLineOnlyInASCIIfile(" ");
		}
	}

}
