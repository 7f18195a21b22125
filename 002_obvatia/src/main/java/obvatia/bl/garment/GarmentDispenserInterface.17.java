package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenserMessage;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {

	private Session session = AppServer.getCurrentSession();

	private IPDCustomer pdCustomer;
	
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGDTransaction pdGDTransaction;
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	private IPDLanguage pdLanguage;
	private IPDPlant pdPlant;
	private IPDGarmentDispenserMessage pdGarmentDispenserMessage;

	ABSResourceBundle res;
	
	private Stay stayClean;
	private Stay stayIssue;
	private Stay staySoil;
	private TransactionType transactionTypeClean;
	private TransactionType transactionTypeIssue;
	private TransactionType transactionTypeSoil;
	private ArrayList plantCodesWithKUAModule;
	private Plant processPlant=null;
	private boolean hasProcessedErrors=false;

	
	protected void importGDForCustomer(ScheduledProcessLogFile log,
			String innitialPath, Customer customer, boolean isExportSecondary,
			boolean hasKuaAdvanced, PlantProcess plantprocess, ScanProcedures scanProcedures) throws Exception {

		ArrayList pairImportedAndErrors = null;
		Iterator it;
		UniqueIdConfiguration config;
		UniqueIdConfiguration idConfig;
		String errorMsg = "";
		boolean findFile = false;
		long noOfImportedLinesPerFile=0;
		int noErrorsPerFile;
		int noReaded;
		File file;
		File renamedFile=null;
		try {
			String strCustomerNumber = String.valueOf(customer.getNumber());
			pdCustomer.loadInfo(customer);

			BusinessUnit bu = customer.getDefaultBU();
			
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(
					customer.getID());
			try {
				pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			} catch (Exception e) {
				log
						.addMessageLinePlusNewLine(res
								.getString("msgGarmDispNotSet")
								+ " "
								+ strCustomerNumber);
				// A customer without a garment dispenser setup is only logged and skipped. The
				// exception is not passed on.
				return;
			}
			
			// The interface type set here comes from the dispenser record. Type 6 is set, then
			// nothing is imported.
			setInterfaceType(customerGarmentDispenser.getInterfaceI());
			
			
			String strInterfaceType = "";
			switch (customerGarmentDispenser.getInterfaceI()) {
				case 1:
					strInterfaceType = res.getString("msgInterfaceLCT");
				break;
				case 2: 
					strInterfaceType = res.getString("msgInterfaceKR");
				break;
				case 3:
					strInterfaceType = res.getString("msgInterfaceUnimat");
				break;
				case 4:
					strInterfaceType = res.getString("msgInterfaceUnimatCheckIn");
				break;
				case 5:
					strInterfaceType = res.getString("msgInterfaceABSStandard");
				break;
				// Interface 6 stops here, before any logging or folder work, so its import
				// statistics are not stored.
				case 6: return;
			} // switch

			log.addMessageLinePlusNewLine("");
			log.addMessageLinePlusNewLine(">>>" + res.getString("Customer")
					+ " " + strCustomerNumber + " " + customer.getName() + " " + strInterfaceType);
						
			String path = innitialPath + strCustomerNumber + File.separatorChar
					+ "UPLOAD" + File.separatorChar;

			file = new File(path);
			// A missing UPLOAD folder ends the import for this customer without storing
			// statistics.
			if (!file.exists() || !file.isDirectory()) {
				log.addMessageLinePlusNewLine(res.getString("msgWrongDir") + " "
						+ path + "." + res.getString("msgNoFilesReceived"));
				return;
			}

			// create Processed folder;
			File processedDir = new File(innitialPath + strCustomerNumber
					+ File.separatorChar + "Processed");
			boolean folderCreated = false;
			// Processed is created next to UPLOAD. If it cannot be created, the whole customer
			// import is rolled back through the outer handler.
			if (!processedDir.exists() || !processedDir.isDirectory()) {
				folderCreated = processedDir.mkdir();
				if (!folderCreated)
					throw new Exception("Failed to create dir!");
			}

			long noOfImportedLines = 0;
			long noOfErrors = 0;

			// import begins for the LCT interface
			if (customerGarmentDispenser.getInterfaceI() == 1) {

				// import IMP_GD.TXT
				file = new File(path + File.separatorChar + "IMP_GD.txt");
				if (!file.exists()) {
					log.addMessageLinePlusNewLine(res.getString("msgFile") + " "
							+ path + File.separatorChar + "IMP_GD.txt");
				} else {
					// The plant's language is loaded only when it is not set yet, then the full
					// language record is loaded.
					if (this.processPlant.getLanguage()==null){
						this.pdPlant.loadInfo(processPlant);	
					}
					this.pdLanguage.loadInfo(this.processPlant.getLanguage());
					// The session language is switched to the plant language and back around these
					// two calls. It is not restored if either call throws.
					Language l=this.session.getCurrentLanguage();
					this.session.setCurrentLanguage(processPlant.getLanguage());
					SessionCache.setSessionVariable(ScanMgr.class,"plantProcess",plantprocess);
					scanProcedures.setPlantProcess(plantprocess);
					this.session.setCurrentLanguage(l);
				
					findFile = true;
					log.addMessageLinePlusNewLine("");
					log
							.addMessageLinePlusNewLine(res
									.getString("msgImport")
									+ " "
									+ "IMP_GD.txt");
					log.addMessageLinePlusNewLine("");

					// get uniqueIdConfiguration with
					// packageType=1 and
					// generateIDCodes=true
					ArrayList idConfigurations = null;
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("packageType", 1,
							Integer.valueOf(1),
							9);
					sc.addCondition("generateIDCodes",
							1, Boolean.valueOf(true),
							9);
					sc.addCondition("businessUnit", 1,
							Long.valueOf(customer.getDefaultBU().getID()),
							9);
					try {
						idConfigurations = this.pdUniqueIdConfiguration
								.getCollection(sc);
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, this.res
								.getString("msgFailToRetrieveIDConfig"));
						idConfigurations = null;
					}
					idConfig = null;
					if (idConfigurations != null && idConfigurations.size() > 0) {
						it = idConfigurations.iterator();
						// The first configuration that generates ID codes is used. When none is
						// found, null is passed on to the import.
						while (it.hasNext() && (idConfig == null)) {
							config = (UniqueIdConfiguration) it.next();
							if (config.isGenerateIDCodes())
								idConfig = config;
						}
					}					
					
					
					pairImportedAndErrors = importGDWearerInformation(
							log,
							path + File.separatorChar
									+ "IMP_GD.txt",
							customer, customerGarmentDispenser,
							isExportSecondary, idConfig, scanProcedures );

					noOfImportedLinesPerFile=0;
					if (pairImportedAndErrors != null) {
						noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
						noOfImportedLines += noOfImportedLinesPerFile;
						noOfErrors += ((Integer) pairImportedAndErrors.get(1))
								.intValue();

						noErrorsPerFile = ((Integer) pairImportedAndErrors
								.get(1)).intValue();
						noReaded = ((Integer) pairImportedAndErrors.get(2))
								.intValue();
						log.addMessageLinePlusNewLine("");
						log.addMessageLinePlusNewLine(String.valueOf(noReaded)
								+ " " + res.getString("lines_readed"));
						log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
								+ " " + res.getString("lines_imported"));
						log.addMessageLinePlusNewLine(String
								.valueOf(noErrorsPerFile)
								+ " "
								+ res.getString("lines_rejected"));
						log.addMessageLinePlusNewLine("");

						// The per-operation counters are logged only when the import returns more
						// than the three basic counts.
						if (pairImportedAndErrors.size() > 3) {
							int addOpOk = (Integer) pairImportedAndErrors.get(3);
							int changeOpOk = (Integer) pairImportedAndErrors.get(4);
							int deleteOpOk = (Integer) pairImportedAndErrors.get(5);
							int issueOpOk = (Integer) pairImportedAndErrors.get(6);
							int ragOpOk = (Integer) pairImportedAndErrors.get(7);

							log.addMessageLineOnlyInASCIIfile("");
							log.addMessageLinePlusNewLine(String.valueOf(addOpOk) + " " + res.getString("msgAddedWearers"));
							log.addMessageLinePlusNewLine(String.valueOf(changeOpOk) + " " + res.getString("msgChangedWearers"));
							log.addMessageLinePlusNewLine(String.valueOf(deleteOpOk) + " " + res.getString("msgDeletedWearers"));
							log.addMessageLinePlusNewLine(String.valueOf(issueOpOk) + " " + res.getString("msgTotalIssue"));
							log.addMessageLinePlusNewLine(String.valueOf(ragOpOk) + " " + res.getString("msgTotalRagged"));
							log.addMessageLinePlusNewLine("");
						}
					}
					
					// rename original IMP_GD.TXT file at the end of export
					// adding timestamp
					try {
						renamedFile=new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ "IMP_GD_"
								+ ABSUtil.getTimestampToString(new Timestamp(System
										.currentTimeMillis())) + ".txt");
						errorMsg = res.getString("msgUnableToMove") + " "
								+ "IMP_GD.txt"
								+ " " + res.getString("msgToDir") + " "
								+ "Processed";
						boolean removedFile = false;
						// An earlier file with the same timestamped name is removed first so that
						// renameTo can succeed. If that delete fails, the source stays in UPLOAD.
						if (renamedFile.exists()) {
							removedFile = renamedFile.delete();
							if (!removedFile)
								throw new Exception("Error deleting file!");
						}
						boolean renamingFile = false;
						// The file is moved even when the import returned null, so it will not be
						// imported again on the next run.
						renamingFile = file.renameTo(renamedFile);
						if (!renamingFile)
							throw new Exception("Error renaming file!");
						log.addMessageLinePlusNewLine(res
								.getString("Original_file_is_")
								+ " " + renamedFile);

					} catch (Exception e) {
						log.addMessageLinePlusNewLine(errorMsg + " / "
								+ e.getMessage(), 3);
					}
				}

				// import GD_CLEAN.txt
				file = new File(path + File.separatorChar
						+ "GD_CLEAN.txt");
				if (!file.exists()) {
					log.addMessageLinePlusNewLine(res.getString("msgFile") + " "
							+ path + File.separatorChar + "GD_CLEAN.txt");
				} else {
					findFile = true;
					log.addMessageLinePlusNewLine(res.getString("msgImport")
							+ " " + "GD_CLEAN.txt");
					log.addMessageLinePlusNewLine("");

					pairImportedAndErrors = importGDInformation(
							log,
							path + File.separatorChar
								+ "GD_CLEAN.txt",
							customer, 0,
							isExportSecondary, this.stayClean, this.transactionTypeClean,
							hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
							customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan()>0,
							scanProcedures);
					noOfImportedLinesPerFile=0;
					if (pairImportedAndErrors != null) {
						noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
						noOfImportedLines += noOfImportedLinesPerFile;
						noOfErrors += ((Integer) pairImportedAndErrors.get(1))
								.intValue();

						noErrorsPerFile = ((Integer) pairImportedAndErrors
								.get(1)).intValue();
						noReaded = ((Integer) pairImportedAndErrors.get(2))
								.intValue();
						log.addMessageLinePlusNewLine("");
						log.addMessageLinePlusNewLine(String.valueOf(noReaded)
								+ " " + res.getString("lines_readed"));
						log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
								+ " " + res.getString("lines_imported"));
						log.addMessageLinePlusNewLine(String
								.valueOf(noErrorsPerFile)
								+ " "
								+ res.getString("lines_rejected"));
						log.addMessageLinePlusNewLine("");
					}
					
					// rename original GD_CLEAN.TXT file at the end of export
					// adding timestamp
					try {
						renamedFile = new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ "GD_CLEAN_"
								+ ABSUtil.getTimestampToString(new Timestamp(System
										.currentTimeMillis())) + ".txt");
						errorMsg = res.getString("msgUnableToMove") + " "
								+ "GD_CLEAN.txt" + " "
								+ res.getString("msgToDir") + " " + "Processed";
						boolean removedFile = false;
						if (renamedFile.exists()) {
							removedFile = renamedFile.delete();
							if (!removedFile)
								throw new Exception("Error deleting file!");
						}
						boolean renamingFile = false;
						renamingFile = file.renameTo(renamedFile);
						if (!renamingFile)
							throw new Exception("Error renaming file!");
						log.addMessageLinePlusNewLine(res
								.getString("Original_file_is_")
								+ " " + renamedFile);
					} catch (Exception e) {
						log.addMessageLinePlusNewLine(errorMsg,
								3);
					}
				}

				// import GD_ISSUE.txt

				file = new File(path + File.separatorChar
						+ "GD_ISSUE.txt");
				if (!file.exists()) {
					log.addMessageLinePlusNewLine(res.getString("msgFile") + " "
							+ path + File.separatorChar + "GD_ISSUE.txt");
				} else {
					findFile = true;
					log.addMessageLinePlusNewLine(res.getString("msgImport")
							+ " " + "GD_ISSUE.txt");
					log.addMessageLinePlusNewLine("");

					pairImportedAndErrors = importGDInformation(
							log,
							path + File.separatorChar
								+ "GD_ISSUE.txt",
							customer, 1,
							isExportSecondary, this.stayIssue, this.transactionTypeIssue,
							hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
							customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan()>0,
							scanProcedures);
					noOfImportedLinesPerFile=0;
					if (pairImportedAndErrors != null) {
						noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
						noOfImportedLines += noOfImportedLinesPerFile;
						noOfErrors += ((Integer) pairImportedAndErrors.get(1))
								.intValue();

						noErrorsPerFile = ((Integer) pairImportedAndErrors
								.get(1)).intValue();
						noReaded = ((Integer) pairImportedAndErrors.get(2))
								.intValue();
						log.addMessageLineOnlyInASCIIfile("");
						log.addMessageLinePlusNewLine(String.valueOf(noReaded)
								+ " " + res.getString("lines_readed"));
						log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
								+ " " + res.getString("lines_imported"));
						log.addMessageLinePlusNewLine(String
								.valueOf(noErrorsPerFile)
								+ " "
								+ res.getString("lines_rejected"));
						log.addMessageLineOnlyInASCIIfile("");
					}
					// rename original GD_ISSUE.TXT file at the end of export
					// adding timestamp
					try {
						renamedFile=new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ "GD_ISSUE_"
								+ ABSUtil.getTimestampToString(new Timestamp(System
										.currentTimeMillis())) + ".txt");
						errorMsg = res.getString("msgUnableToMove") + " "
								+ "GD_ISSUE.txt" + " "
								+ res.getString("msgToDir") + " " + "Processed";
						boolean removedFile = false;
						if (renamedFile.exists()) {
							removedFile = renamedFile.delete();
							if (!removedFile)
								throw new Exception("Error deleting file!");
						}
						boolean renamingFile = false;
						renamingFile = file.renameTo(renamedFile);
						if (!renamingFile)
							throw new Exception("Error renaming file!");
						log.addMessageLinePlusNewLine(res
								.getString("Original_file_is_")
								+ " " + renamedFile);
					} catch (Exception e) {
						log.addMessageLinePlusNewLine(errorMsg,
								3);
					}
				}

				// import GD_SOIL.txt
				file = new File(path + File.separatorChar + "GD_SOIL.txt");
				if (!file.exists()) {
					log.addMessageLinePlusNewLine(res.getString("msgFile") + " "
							+ path + File.separatorChar + "GD_SOIL.txt");
				} else {
					findFile = true;
					log.addMessageLinePlusNewLine(res.getString("msgImport")
							+ " " + "GD_SOIL.txt");
					log.addMessageLinePlusNewLine("");

					log.addMessageLinePlusNewLine("");

					pairImportedAndErrors = importGDInformation(
							log,
							path + File.separatorChar
									+ "GD_SOIL.txt",
							customer, 2,
							isExportSecondary, this.staySoil, this.transactionTypeSoil,
							hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
							customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan()>0,
							scanProcedures);
					noOfImportedLinesPerFile=0;
					if (pairImportedAndErrors != null) {
						noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
						noOfImportedLines += noOfImportedLinesPerFile;
						noOfErrors += ((Integer) pairImportedAndErrors.get(1))
								.intValue();

						noErrorsPerFile = ((Integer) pairImportedAndErrors
								.get(1)).intValue();
						noReaded = ((Integer) pairImportedAndErrors.get(2))
								.intValue();
						log.addMessageLineOnlyInASCIIfile("");
						log.addMessageLinePlusNewLine(String.valueOf(noReaded)
								+ " " + res.getString("lines_readed"));
						log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
								+ " " + res.getString("lines_imported"));
						log.addMessageLinePlusNewLine(String
								.valueOf(noErrorsPerFile)
								+ " "
								+ res.getString("lines_rejected"));
						log.addMessageLineOnlyInASCIIfile("");
					}
					// rename original GD_SOIL.TXT file at the end of export
					// adding timestamp
					try {
						renamedFile=new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ "GD_SOIL_"
								+ ABSUtil.getTimestampToString(new Timestamp(System
										.currentTimeMillis())) + ".txt");
						errorMsg = res.getString("msgUnableToMove") + " "
								+ "GD_SOIL.txt" + " "
								+ res.getString("msgToDir") + " " + "Processed";
						boolean removedFile = false;
						if (renamedFile.exists()) {
							removedFile = renamedFile.delete();
							if (!removedFile)
								throw new Exception("Error deleting file!");
						}
						boolean renamingFile = false;
						renamingFile = file.renameTo(renamedFile);
						if (!renamingFile)
							throw new Exception("Error renaming file!");
						log.addMessageLinePlusNewLine(res
								.getString("Original_file_is_")
								+ " " + renamedFile);
					} catch (Exception e) {
						log.addMessageLinePlusNewLine(errorMsg,
								3);
					}
				}
			}
			// import begins for the KR interface
			else if (customerGarmentDispenser.getInterfaceI() == 2) {
				FilenameFilter fileNameFilter = new FilenameFilter() {
				    public boolean accept(File dir, String name) {
					     // Only an entry named exactly TMP, in any case, is skipped here. Every
					     // other entry goes on to the file-name check.
					     if(name.toUpperCase().equals("TMP")) {
					        return false;
					     }
					     return true;
					  }
				    };
				    File[] importFiles = file.listFiles(fileNameFilter);
				    // Files are imported oldest first by modification time, so later KR files are
				    // applied after earlier ones.
				    Arrays.sort(importFiles, new Comparator<File>() {
						@Override
						public int compare(File f1, File f2) {
							return Long.compare(f1.lastModified(), f2.lastModified());
						}
					});
				    for(int idx=0; idx<importFiles.length; idx++){
						String importFileName = importFiles[idx].getName();
						boolean invalidImportFileName = true;
						// old interface 
						if(!(customerGarmentDispenser.isEnhanced() ) && "IMPORTKR.txt".equalsIgnoreCase(importFileName) || "IMPORTKR.dat".equalsIgnoreCase(importFileName)) {
							invalidImportFileName = false;
						} 
						// enhanced interface: r + yyyyMMddHHmmss + .dat
						else if(importFileName.length()== 19
								&& importFileName.startsWith("r")
								&& importFileName.endsWith(".dat")) {
							invalidImportFileName = false;
							String maskImportFileName = "yyyyMMddHHmmss";
							SimpleDateFormat sdfImportFileName = new SimpleDateFormat(maskImportFileName);
							try {
								// This takes the 14 characters after the leading "r". Formatting
								// the parsed date back and comparing it with the input rejects
								// values that a lenient parse would roll over, such as a month of
								// 13.
								String s =importFileName.substring(1,maskImportFileName.length()+1);
								java.util.Date d = sdfImportFileName.parse(s);
								String s2=sdfImportFileName.format(d);
								if(!s.equals(s2)) {
									invalidImportFileName = true;
								}
							} catch (ParseException pEx) {
								invalidImportFileName = true;
							}
							
						}
						if(invalidImportFileName) {
							log.addMessageLinePlusNewLine(res.getString("msgInvalidFileName") + " "
									+ path + File.separatorChar + importFileName);
							// An invalid file name marks the plant process with status 3 and
							// leaves the file in UPLOAD. It is not moved to Processed.
							plantprocess.setStatus(3);
							continue;
						}
						File importFile = new File(file.getPath(),importFileName);
						findFile = true;
						
						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + importFileName);
						
						if (customerGarmentDispenser.getInterfaceI() == 2) {
							pairImportedAndErrors = importGDInformation(
									log,
									path + File.separatorChar + importFileName,
									customer, 
									3,
									isExportSecondary, 
									null,
									null, 
									hasKuaAdvanced, 
									customerGarmentDispenser.isProcessOutscan(),
									customerGarmentDispenser.isProcessInscan(), 
									bu,
									plantprocess.getPlant(), 
									customerGarmentDispenser.getNoRegularOutscan()>0,
									scanProcedures);
							if(pairImportedAndErrors!=null) {
								// Index 0 of the result list is the number of imported lines,
								// index 1 the number of rejected lines and index 2 the number of
								// lines read. Indexes 3 and up are optional operation counters.
								int importLineCounter = (int)pairImportedAndErrors.get(0);
								// The status is changed only when errors were flagged: 3 when no
								// line was imported, 6 when some lines were imported. Without
								// flagged errors the status stays as it is.
								if(this.hasProcessedErrors) {
									if(importLineCounter==0) {
										plantprocess.setStatus(3);
									} else {
										plantprocess.setStatus(6);
									}
								}
							}
						}
						noOfImportedLinesPerFile=0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noErrorsPerFile = ((Integer) pairImportedAndErrors
									.get(1)).intValue();
							noOfErrors += noErrorsPerFile;
							noReaded = ((Integer) pairImportedAndErrors.get(2))
									.intValue();
							log.addMessageLineOnlyInASCIIfile("\r\n");
							log.addMessageLinePlusNewLine(String.valueOf(noReaded)
									+ " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
									+ " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(String
									.valueOf(noErrorsPerFile)
									+ " "
									+ res.getString("lines_rejected"));
							log.addMessageLineOnlyInASCIIfile("\r\n");
						}
						// rename the imported file at the end of import
						// adding timestamp
						try {
							// move current file to Processed folder
							renamedFile=new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ importFileName.substring(0,importFileName.lastIndexOf("."))
								+ "_"
								+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))
								+ ".dat");
								errorMsg = res.getString("msgUnableToMove") + " "
										+ importFileName + " " + res.getString("msgToDir") + " " + "Processed";
								boolean removedFile = false;
								if (renamedFile.exists()) {
									removedFile = renamedFile.delete();
									if (!removedFile)
										throw new Exception("Error deleting file!");
								}
								boolean renamingFile = false;
								renamingFile = importFile.renameTo(renamedFile);
								if (!renamingFile)
									throw new Exception("Error renaming file!");
								log.addMessageLinePlusNewLine(res
										.getString("Original_file_is_")
										+ " " + renamedFile);
						
						} catch (Exception e) {
							log.addMessageLinePlusNewLine(errorMsg,
										3);
						}
					}
			}
				// start import GarmentDispenser ABS Standard
			else if (customerGarmentDispenser.getInterfaceI() == 5) {

						// UPLOAD is known to exist at this point, so this mkdir does nothing in
						// the normal case.
						File directoryForLogs = new File(path);
						try {
							directoryForLogs.mkdir();

						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex
									.getMessage());
						}

						File[] listOfLogFiles = directoryForLogs.listFiles();

						// Sort File
						Arrays.sort(listOfLogFiles);

						if (listOfLogFiles.length == 0) {
							log.addMessageLinePlusNewLine(this.res
									.getString("msgNoFile")
									+ " " + path);
						} else {

						// process log files first
						 try {
							// Process log files are handled in a first pass, before the gd2abs and
							// gdscans files in the second pass.
							for (File fileIt : listOfLogFiles) {
								boolean isErrorImportingLogFile=false;
								if (fileIt.isFile()) {
									String fileNamePL = fileIt.getName();
									if (fileNamePL.toLowerCase().contains("processlog")) {
										log
												.addMessageLinePlusNewLine(res
														.getString("msgImport")
														+ " " + fileNamePL);
		
										
										// Only the bare file name is kept here. The full path is
										// rebuilt from the UPLOAD path in the next statement.
										File filePL = new File(fileNamePL);
										BufferedReader bufferedReader = null;
										errorMsg = "";
										String importLine;
										long transactionID=0;
										int crtLine = 0;
										FileInputStream readingfile = new FileInputStream(
												path + File.separatorChar + filePL);
										Charset asciiCharset = getAsciiCharset();
										bufferedReader = new BufferedReader(new InputStreamReader(
												readingfile, asciiCharset));
										importLine = null;
										try {
											while ((importLine = bufferedReader
													.readLine()) != null) {
												try {
													// line format: transactionID;transactionCode;priority;uniqueNotificationID;fieldIndex;remark
													crtLine++;
													// The limit of -1 keeps trailing empty fields, so a
													// line ending in ";;" still yields six columns. A
													// shorter line throws
													// ArrayIndexOutOfBoundsException, which is not
													// caught here and ends the processing of the
													// remaining log files.
													String[] importline = importLine.split(";",-1);
													int col=0;
													transactionID=Long.parseLong(importline[col++]);
													String transactionCode=importline[col++];
													int priority=Integer.parseInt(importline[col++]);
													String uniqueNotificationID="";
													// The three optional columns are read by position.
													// The index still advances when a column is blank,
													// so the later columns stay aligned.
													if (importline[col]!=null && !importline[col].trim().equals("") ) {
														uniqueNotificationID=importline[col++];
													}
													else col++;
													long fieldIndex = -1;
													if (importline[col]!=null && !importline[col].trim().equals("") ) {
														fieldIndex=Long.parseLong(importline[col++]);
													}
													else {
														col++;
														
													}
													String gdtremark =""; 
													if (importline[col]!=null && !importline[col].trim().equals("") ) {
														gdtremark = importline[col++];
													}
													else {
														col++;
														
													}
													// find or create the garment dispenser message for the notification code
												    long garmentDispenserMessageID= -1;
													// When a notification code is present, the message
													// with that code is reused, or it is created with
													// the remark as its text. Only an existing message
													// is linked to the transaction directly here. For a
													// new message, its ID goes only into the update
													// below.
													if (uniqueNotificationID!=null && !uniqueNotificationID.equals("")){
														garmentDispenserMessageID=this.pdGarmentDispenserMessage.getGDMForCode(uniqueNotificationID);
														if (garmentDispenserMessageID<0){
															GarmentDispenserMessage gdm = new GarmentDispenserMessage();
															gdm.setInterfaceType(5);
															gdm.setCode(uniqueNotificationID);
															gdm.setMessage(gdtremark);
															gdm.setDescription(gdtremark);
															pdGarmentDispenserMessage.create(gdm);
															garmentDispenserMessageID=gdm.getID();
														}

														else {
															GarmentDispenserMessage garmDM = new GarmentDispenserMessage(garmentDispenserMessageID);
															this.pdGarmentDispenserMessage.load(garmDM);
															GDTransaction gdtransac= new GDTransaction(transactionID);
															
															this.pdGDTransaction.load(gdtransac);
																gdtransac.setGarmentDispenserMessage(garmDM);
																pdGDTransaction.store(gdtransac);
														}
													}
													
													// update the transaction with the imported values
													this.pdGDTransaction.updateGDTransactionForABSExport(
															transactionID, 
															priority, 
															garmentDispenserMessageID,
															fieldIndex, 
															gdtremark);
													// Each log line is committed on its own, so a
													// failure on one line rolls back only that line.
													Transaction.commit();
												}
												catch (ServerArchipelException ex) {
													ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
													Transaction.rollback();
												}
												
												}
										}
										catch (IOException | ServerArchipelException e) {
											// A read error or a data-layer error outside the
											// per-line handler stops this file and marks it for
											// the .ERR suffix.
											this.writeImportError(log, crtLine, importLine, String.valueOf(transactionID), this.res.getString("msgLineFormat"));
											isErrorImportingLogFile=true;
											ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
											Transaction.rollback();
										} finally {
											try {
												if (bufferedReader != null)
													bufferedReader.close();
											} catch (IOException ioe) {
												ExceptionHandlerServer.handle(ioe);
											}
										}
										// for processlog file change all transaction that are waiting for export to send
										String custNumber=fileNamePL.substring(fileNamePL.indexOf("_")+1);
										custNumber=custNumber.substring(0,custNumber.indexOf("_"));
										
										long customerNumber=Integer.parseInt(custNumber);
										
										// This runs after the whole log file has been read,
										// whether or not the read failed.
										this.pdGDTransaction.updateGDTTransactionNotInImportTransactionsFile(customerNumber);
										
										Transaction.commit();
		
										// move the process log file to Processed
										// adding timestamp
										try {
											renamedFile = new File(innitialPath
													+ strCustomerNumber
													+ File.separatorChar
													+ "Processed"
													+ File.separatorChar
													+ fileNamePL.substring(0, fileNamePL.lastIndexOf("."))
													+ "_"
													+ ABSUtil.getTimestampToString(new Timestamp(System
															.currentTimeMillis()))
													+ (isErrorImportingLogFile?".ERR":".OK") );
											
											errorMsg = res.getString("msgUnableToMove") + " "
													+ fileNamePL + " " + res.getString("msgToDir")
													+ " " + "Processed";
											boolean removedFile = false;
											if (renamedFile.exists()) {
												removedFile = renamedFile.delete();
												if (!removedFile) {
													throw new Exception("Error deleting file!");
												}
											}
											boolean renamingFile = false;
											renamingFile = fileIt.renameTo(renamedFile);
											if (!renamingFile)
												throw new Exception("Error renaming file!");
											log
													.addMessageLinePlusNewLine(res
															.getString("msgProcessedFile")
															+ " " + renamedFile);
											try {
												directoryForLogs.mkdir();

											} catch (Exception ex) {
												ExceptionHandlerServer.handleWithLogOnly(ex, ex
														.getMessage());
											}

										} catch (Exception e) {
											log.addMessageLinePlusNewLine(errorMsg,
													3);
										}
										
									}
								}
							}
						 } catch (Exception e) {
							 ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						 }
						// then the gd2abs and gdscans files
						try {
							// This second pass reuses the array listed before the first pass. Log
							// files moved to Processed are skipped because isFile() is now false
							// for them.
							for (File fileIt : listOfLogFiles) {
								boolean isErrorImportingLogFile=false;
								if (fileIt.isFile()) {

									String fileName = fileIt.getName();
									if (fileName.toLowerCase().contains(
											"gd2abs")
											|| fileName.toLowerCase().contains(
													"gdscans")) {

										file = new File(path + File.separatorChar
												+ fileName);
										findFile = true;
										log
												.addMessageLinePlusNewLine("");
										log
												.addMessageLinePlusNewLine(res
														.getString("msgImport")
														+ " " + fileName);

										// get uniqueIdConfiguration with
										// packageType=1 and
										// generateIDCodes=true
										ArrayList idConfigurations = null;
										SelectionCriteria sc = new SelectionCriteria();
										sc
												.addCondition(
														"packageType",
														1,
														Integer.valueOf(1),
														9);
										sc
												.addCondition(
														"generateIDCodes",
														1,
														Boolean.valueOf(true),
														9);
										sc
												.addCondition(
														"businessUnit",
														1,
														Long.valueOf(customer
																.getDefaultBU()
																.getID()),
														9);
										try {
											idConfigurations = this.pdUniqueIdConfiguration
													.getCollection(sc);
										} catch (Exception e) {
											ExceptionHandlerServer.handleWithLogOnly(
													e,
													this.res
															.getString("msgFailToRetrieveIDConfig"));
											idConfigurations = null;
										}
										idConfig = null;
										if (idConfigurations != null
												&& idConfigurations.size() > 0) {
											it = idConfigurations.iterator();
											while (it.hasNext() && (idConfig == null)) {
												config = (UniqueIdConfiguration) it.next();
												if (config.isGenerateIDCodes())
													idConfig = config;
											}
										}
										pairImportedAndErrors = importGDInformationForABSStandardInterface(
												log, path + File.separatorChar
														+ fileName, customer,
												customerGarmentDispenser,
												isExportSecondary, idConfig);

										noOfImportedLinesPerFile=0;
										if (pairImportedAndErrors != null) {
											noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
											noOfImportedLines += noOfImportedLinesPerFile;
											noOfErrors += ((Integer) pairImportedAndErrors.get(1))
													.intValue();

											noErrorsPerFile = ((Integer) pairImportedAndErrors
													.get(1)).intValue();
											noReaded = ((Integer) pairImportedAndErrors.get(2))
													.intValue();
											log.addMessageLinePlusNewLine("");
											log
													.addMessageLinePlusNewLine(String
															.valueOf(noReaded)
															+ " "
															+ res.getString("lines_readed"));
											log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
													+ " " + res.getString("lines_imported"));
											log
													.addMessageLinePlusNewLine(String
															.valueOf(noErrorsPerFile)
															+ " "
															+ res.getString("lines_rejected"));
											log.addMessageLinePlusNewLine("");

											// counts of added, changed, deleted and issued wearers
											if (pairImportedAndErrors.size() > 3) {
												int addOpOk = (Integer) pairImportedAndErrors.get(3);
												int changeOpOk = (Integer) pairImportedAndErrors.get(4);
												int deleteOpOk = (Integer) pairImportedAndErrors.get(5);
												int issueOpOk = (Integer) pairImportedAndErrors.get(6);

												log.addMessageLinePlusNewLine(String.valueOf(addOpOk) + " " + res.getString("msgAddedWearers"));
												log.addMessageLinePlusNewLine(String.valueOf(changeOpOk) + " " + res.getString("msgChangedWearers"));
												log.addMessageLinePlusNewLine(String.valueOf(deleteOpOk) + " " + res.getString("msgDeletedWearers"));
												log.addMessageLinePlusNewLine(String.valueOf(issueOpOk) + " " + res.getString("msgTotalIssue"));
												log.addMessageLinePlusNewLine("");
											}
										}
										
										// move the imported file to Processed
										// adding timestamp
										try {
											renamedFile = new File(innitialPath
													+ strCustomerNumber
													+ File.separatorChar
													+ "Processed"
													+ File.separatorChar
													+ fileName.substring(0, fileName.lastIndexOf("."))
													+ "_"
													+ ABSUtil.getTimestampToString(new Timestamp(System
															.currentTimeMillis())) + ".txt");
											errorMsg = res.getString("msgUnableToMove") + " "
													+ fileName + " " + res.getString("msgToDir")
													+ " " + "Processed";
											boolean removedFile = false;
											if (renamedFile.exists()) {
												removedFile = renamedFile.delete();
												if (!removedFile)
													throw new Exception("Error deleting file!");
											}
											boolean renamingFile = false;
											renamingFile = file.renameTo(renamedFile);
											if (!renamingFile)
												throw new Exception("Error renaming file!");
											log.addMessageLinePlusNewLine(res
													.getString("Original_file_is_")
													+ " " + renamedFile);
										} catch (Exception e) {
											log.addMessageLinePlusNewLine(errorMsg,
													3);
										}
									}
								}
							}
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, e
									.getMessage());
						}


						}
			}


			// When no file was found, the import date and counters keep their previous values and
			// no transactions are marked as sent.
			if (!findFile) {
				return;
			}
			customerGarmentDispenser.setLastImport(new Date(System.currentTimeMillis()));

			// The long totals are narrowed to int for storage.
			customerGarmentDispenser.setNumberTransImported((int) noOfImportedLines);
			customerGarmentDispenser.setNumberErrors((int) noOfErrors);
			this.pdCustomerGarmentDispenser.storeInfo(customerGarmentDispenser);
			//if GD interface is not Unimat or Unimat-CheckIn mark the exported GDTransactions in DB as sent
			if (customerGarmentDispenser.getInterfaceI()!=3 &&
				customerGarmentDispenser.getInterfaceI()!=4) {
				this.pdGDTransaction.updateExportCreatedToSent(customer
					.getID(), this.plantCodesWithKUAModule);
			}
		   Transaction.commit();

		} catch (Exception e) {
			// errorMsg holds the text of the last move attempt, or an empty string if no move was
			// attempted, so the logged text may not describe the failure that occurred.
			log.addMessageLinePlusNewLine(errorMsg,
					3);
			ExceptionHandlerServer.handle(e);
			Transaction.rollback();
		} finally {
			// A line break is always written to the ASCII log, even when the import returned
			// early.
			log.addMessageLineOnlyInASCIIfile("\r\n");
		}
	}
}
