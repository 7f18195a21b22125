/*
 * Imports tab-separated route files and writes their trip, stop, signature, delivered-quantity and
 * pickup data into the database, logging each row to a text file. importPDS scans the folder named
 * by a plant setting, claims each matching file by renaming it, and hands it to processImportFile.
 * That method reads a TRIP header through processRoute, then sends RCHDR, RCPOS and RCUNP rows to
 * processStopLine, processProductLine and processSpecialLine. Those handlers share instance
 * fields: the note and stop values set by an RCHDR row are read by the rows after it, and returned
 * quantities gathered for straight even exchange lines are applied at the end by
 * updatesForRouteControl. initialize must run before importPDS, and each file is committed or
 * rolled back as a whole, with its flagged signature bitmaps following it into a Done or Error
 * folder.
 */
package obvatia.bl.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDPackingNoteLinePerDelScheme;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.InternalImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Time;
import java.text.Collator;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes each bean lookup return a new instance, which matters because nearly every
 * field holds per-import parsing state.
 */
@Service
@Scope("prototype")
public class PDSImportScheduledProcess implements MethodObject {

	/**
	 * Captured once when the instance is built; used for the language of the plant description and
	 * for the user id in a unique-constraint message.
	 */
	private Session                   session = AppServer.getCurrentSession();
	private Plant                     plant;
	private PlantProcess              plantProcess;
	/**
	 * Static, so it is shared by every instance and reloaded by each initialize call; every method
	 * that logs or builds an error message needs it set first.
	 */
	private static ABSResourceBundle  res;
	private static final String       CRLF      = "\r\n";
	private static final String       TAB       = "\t";
	private static final String       DOUBLETAB = "\t\t";
	private static final String       SPACE     = " ";
	private static final String       LOG_FILENAME               = "ImportPDS";
	private static final String       LINES                      = "--------------------------------------------------------------------";
	private static final String       TRIP_RECORD                = "TRIP";
	private static final String       RCHDR_RECORD               = "RCHDR";
	private static final String       RCPOS_RECORD               = "RCPOS";
	private static final String       RCUNP_RECORD               = "RCUNP";
	private Charset                   utf8Charset;
	/**
	 * Parses the second dash-separated token of a route file name into dateTimeFromFileName, which
	 * is only used for the driving date shown in the log header.
	 */
	private static final SimpleDateFormat dtFormat  = new SimpleDateFormat("yyMMddHHmmSS");
	private static final SimpleDateFormat sdf       = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private static final SimpleDateFormat df        = new SimpleDateFormat("dd-MM-yyyy");
	
	/**
	 * Formats for TRIP date values (exactly 8 characters) and RCHDR time values (exactly 6
	 * characters); dateField and timeField check the length before parsing.
	 */
	private static final SimpleDateFormat dfForField       = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat fieldTimeFormat  = new SimpleDateFormat("HHmmss");
	/**
	 * Used only by dateTimeField, which expects exactly 12 characters.
	 */
	private static final SimpleDateFormat fieldDateTimeFormat  = new SimpleDateFormat("ddMMyyHHmmss");
	
	private IPDRouteControl            pdRouteControl;
	private IPDEmployee                pdEmployee;
	private IPDStop                    pdStop;
	private IPDPackingNote             pdPackingNote;
	private IPDPackingNoteLine         pdPackingNoteLine;
	private IPDPackingNoteLinePerDelScheme  pdPackingNoteLinePerDelScheme;
	private IPDCustomer                pdCustomer;
	private IPDProduct                 pdProduct;
	private IPDProductListPerCustomer  pdProductListPerCustomer;
	private IPDSoilCount               pdSoilCount;
	private IPDSoilCountLine           pdSoilCountLine;
	private IPDProductSize             pdProductSize;
	private IPDProductFinishingMethod  pdProductFinishingMethod;
	private IPDDistributionPoint       pdDistributionPoint;
	private IPDDeliveryPoint           pdDeliveryPoint;
	private IPDBusinessUnit            pdBusinessUnit;
	private IPDRoute                   pdRoute;
	private IPDPlant                   pdPlant;
	
	/**
	 * Set for each import file from its name before isRouteControlFromThisPlant and
	 * displayRouteInformation run.
	 */
	private long                       routeNumberFromFileName;
	private Date                       dateTimeFromFileName;
	/**
	 * bmpToProcess and haveToMove are parallel arrays: haveToMove[i] is set when an RCHDR row
	 * names the note number of bmpToProcess[i], and moveSignatures moves the flagged files along
	 * with the import file and clears the flags.
	 */
	private File[]                     bmpToProcess;
	private boolean[]                  haveToMove;
	/**
	 * The row counter and record type of the row being read; they form the first two columns of
	 * every log entry written by showErrorInLog.
	 */
	private int                        crtLine;
	private String                     fieldIdentifier;//could be TRIP or any other RC camp.
	/**
	 * Compares record identifiers; created in initialize for the en_US locale.
	 */
	private Collator                   myCollator;
	
	//packing notes that have a reason code for no service
	private ArrayList                  pnDontProcess;
	/**
	 * Maps a packing note line id to a map from delivery scheme id (-1 when the row had none) to
	 * the picked-up quantity. processProductLine fills it for straight even exchange lines and
	 * updatesForRouteControl drains it. It is created in initialize, not per file, so entries that
	 * are not consumed stay for the next file. A later row with the same pair of keys replaces the
	 * earlier quantity.
	 */
	private HashMap                    allReturnedQtys;//returned/picked up qtys per packing note line and delivery scheme
	
	//exported fields from RCTRIP. Load RouteControl so we can find it by RCHDR & RCPOS
	private RouteControl               routeControl;
	/**
	 * TRIP values read by processRoute; routeControlID is also compared against every RCHDR row,
	 * so stops that belong to another route control are rejected.
	 */
	private long                       routeID = -1;
	private long                       routeControlID = -1;
	private long                       driverNumber = -1;
	private java.sql.Date              drivingDate = null;
	private double                     startMilage = 0;
	private double                     endMilage = 0;

	//existing fields from RCHDR 
	private PackingNote                deliveryNote;//we load it by deliveryNoteNumber from DB
	/**
	 * Values from the latest RCHDR row; deliveryNoteNumber is also overwritten by RCPOS and RCUNP
	 * rows and appears in every row log entry.
	 */
	private long                       deliveryNoteNumber;
	private long                       stopRouteControlID;
	private int                        stopNumber;
	private String                     reasonNoService;
	private Time                       timeArrival;
	private Time                       timeDeparture;
	private String                     gpsTime;
	private String                     gpsWidth;
	private String                     gpsLength;
	private String                     nameOfCustomer;
	//existing fields from RCPOS. We load from DB the PackingNoteLine using pnlID
	private boolean                    logEnabled;
	private long                       pnlID;//also we make sure that the pnl loaded has a pn that is deliveryNote.
	private long                       delSchemeID;
	@SuppressWarnings("unused")
	private String                     productCode;
	private int                        delQty;//could be PNLDS or PNL or both
	private int                        pickUpQty;
	/**
	 * sumDeliveredQty, prevPnlID and haveToUpdate keep a running total of delivered quantities per
	 * packing note line for straight even exchange rows. checkPnlIdAndUpdate flushes the total,
	 * and processImportFile resets these fields for each file.
	 */
	private int                        sumDeliveredQty;
	private long                       prevPnlID;
	private boolean                    haveToUpdate;
	//existing fields from RCUNP
	private int                        soilCount;//if 0 then no soil count is created

	/**
	 * Prepares the state that importPDS needs: the plant being processed, the resource bundle for
	 * messages, the charset for reading import files (taken from a system setting) and the
	 * collator. It must be called before importPDS, otherwise res, utf8Charset and allReturnedQtys
	 * are null.
	 */
	public void initialize(PlantProcess pl, boolean logEnabled) throws Exception {
		this.plant = pl.getPlant();
		this.plantProcess = pl;
		this.allReturnedQtys = new HashMap();
		this.logEnabled = logEnabled;
		res = ABSResourceBundle.getBundle("ImportPDS_Res");
		String charsetName = ABSUtil.getCharsetForSystemSetting(7);
		utf8Charset = Charset.forName(charsetName);
		myCollator = Collator.getInstance(new Locale("en","US"));
	}


	/**
	 * Creates the folder if needed and confirms it exists. On failure it logs the error, closes
	 * the log and throws ServerArchipelException, which aborts the importPDS pass.
	 */
	private void checkFolder(String folderName, FileWriter logProcessing) throws ServerArchipelException {
		// Create the folder if it does not exist
		HelperTools.makeFolder(folderName);
		try {
			ABSUtil.checkFolderExists(folderName);
		} catch (FileNotFoundException fnfe) {
			showMessage(logProcessing, res.getString("msgErrCreatingDir") + " " + folderName);
			closeLog(logProcessing);
			throw new ServerArchipelException(res.getString("msgErrCreatingDir") + " " + folderName);
		}
	}


	/**
	 * Appends the current date and time, in dd-MM-yyyy HH:mm:ss form, to the message.
	 */
	private void printTimeMsg(FileWriter logProcessing, String mess) {
		String hlp = sdf.format(Calendar.getInstance().getTime());
		showMessage(logProcessing, mess + " " + hlp);
	}
	
	/**
	 * Returns the upper-cased text after the last dot, or an empty string when there is no dot or
	 * the dot is first or last; "12-x.bmp" gives "BMP", while ".bmp" and "file." give "".
	 */
	private String getExtensionFromFileName(String fileName) {
		String ext = "";
		int i = fileName.lastIndexOf('.');
		if (i > 0 &&  i < fileName.length() - 1) {
			ext = fileName.substring(i + 1).toUpperCase();
		}
		return ext;
	}
	

	/**
	 * Moves every signature bitmap flagged while reading the current file into dir, deleting any
	 * file of the same name there first. It clears each flag, so the next import file starts with
	 * none flagged.
	 */
	private void moveSignatures(File dir) {
		for (int i=0; i < bmpToProcess.length; i++) {
			if (haveToMove[i]) {
				File dest = new File(dir, bmpToProcess[i].getName());
				dest.delete();
				bmpToProcess[i].renameTo(dest);
				haveToMove[i] = false;
			}
		}
	}

	
	/**
	 * Loads the route control whose id is the number from the file name. It returns null only when
	 * both the route control and this process have a plant and their ids differ. If loading fails,
	 * the unloaded object is returned, so the file is not filtered out here.
	 */
	private RouteControl isRouteControlFromThisPlant(long routeNumberFromFileName) {
		//load routeControl by the number from the file name
		//check if plant is the process
		routeControl = new RouteControl(routeNumberFromFileName);
		try {
			pdRouteControl.loadInfo(routeControl);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return routeControl;//returns the route
		}
		if (routeControl.getPlant() != null && this.plantProcess != null && routeControl.getPlant().getID() != this.plantProcess.getPlant().getID()) {
			return null;
		}
		
		return routeControl;
	}
	
	/**
	 * Runs one import pass over the folder given by the plant setting IMPDIRPDS. Each route file
	 * is renamed with an .ABS suffix before reading, and a file that cannot be renamed is skipped.
	 * On success the file goes to Done, pocketpcstatus is set to 2 and the work is committed;
	 * otherwise it goes to Error and is rolled back. In both cases the signature bitmaps flagged
	 * while reading it go along. The finally block always writes the end time and closes the log.
	 */
	public void importPDS() throws ServerArchipelException {
		FileWriter log = null;
		String folderImportedOk      = "Done";
		String folderImportedError   = "Error";
		File dirOk = null, dirErr = null, dest = null;
		pnDontProcess = new ArrayList();
		// Obtained once per pass and reused for every file; updatesForRouteControl sets and then
		// clears its business unit for each route control.
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		
		try {
			try {
				// When the log file cannot be opened, log stays null and showMessage ignores every
				// write, so the import still runs.
				log = new FileEncodingWriter(createLogFile(LOG_FILENAME));
			} catch (Exception fe) {
				ExceptionHandlerServer.handleWithLogOnly(fe, "");
			}
			
			if (logEnabled) {
				showMessage(log, "Extra logging enabled.");
			}
			
			String dirPath = "";
			String dirPathOk = "";
			String dirPathError = "";
			try {
				dirPath = AppServer.getInstance().getStringSettingValue(plant, "IMPDIRPDS");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "IMPDIRPDS");
				dirPath = null;
			}
			// An empty or unreadable setting ends the pass before any folder is touched.
			if (dirPath == null || dirPath.trim().equals("")) {
				throw new ServerArchipelException(res.getString("msgNoExpDirectory"));
			}
			// Create the folder to store the imported files 
			checkFolder(dirPath, log);
			
			// Successful files are moved into the Done subfolder of the import folder and failed
			// ones into the Error subfolder.
			dirPathOk    = new StringBuilder(dirPath).append(File.separator).append(folderImportedOk).toString();
			dirPathError = new StringBuilder(dirPath).append(File.separator).append(folderImportedError).toString();
			checkFolder(dirPathOk, log);
			checkFolder(dirPathError, log);
			dirOk = new File(dirPathOk);
			dirErr = new File(dirPathError);
			
			
			File folderWithImports = new File(dirPath);
			// Accepts signature bitmaps: a regular file whose name is exactly 27 characters, with
			// extension BMP in any case and a numeric prefix before the first dash.
			// getImagePosForNoteNumber later reads that prefix as the delivery note number.
			bmpToProcess = folderWithImports.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					String fileName = pathname.getName().toLowerCase();
					String ext = getExtensionFromFileName(fileName);
					int pos = fileName.indexOf("-");
					boolean startWithNumber = pos > 0;
					if (startWithNumber) {
						try {
							Long.parseLong(fileName.substring(0, pos));
						} catch (NumberFormatException ex) {
							startWithNumber = false;
						}
					}
					if (pathname.isFile() && startWithNumber && fileName.length() == 27 && ext.equals("BMP")) {
						return true;
					}
					return false;
                 }
			});
			// Sorted so the binary search in getImagePosForNoteNumber can run; haveToMove gets one
			// flag per bitmap, all cleared.
			Arrays.sort(bmpToProcess); //sorted so getImagePosForNoteNumber can search it
			haveToMove = new boolean[bmpToProcess.length];
			for (int i=0; i < haveToMove.length; i++) {
				haveToMove[i] = false;  
			}
			
			// Accepts route files: a regular file whose name has no dot, at least one dash and
			// exactly 23 characters. The no-dot rule also excludes files already renamed with
			// .ABS. Sorting makes files import in name order.
			File[] filesToProcess = folderWithImports.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					String fileName = pathname.getName().toLowerCase();
					if (pathname.isFile() && !fileName.contains(".") && fileName.contains("-") && fileName.length() == 23) {
						return true;
					}
					return false;
                 }
			});
			Arrays.sort(filesToProcess);
            
			showMessage(log, res.getString("msgTitle"));
			printTimeMsg(log, res.getString("msgStartDateTime"));
			showMessage(log, "");
			if (filesToProcess == null || filesToProcess.length <= 0) {
				showMessage(log, res.getString("msgNoFilesToImport"));
				return;
			}
			for (int k=0; k < filesToProcess.length; ++k) {
				// The first dash-separated token must be a number, the route control id; otherwise
				// the file is skipped with only a server log entry. The second token is parsed
				// with a ParsePosition, which yields null instead of throwing when it does not
				// match.
				StringTokenizer tokenizer = new StringTokenizer(filesToProcess[k].getName(), "-", false);
				try {
					routeNumberFromFileName = Long.parseLong(tokenizer.nextToken());
				} catch (NumberFormatException ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
					continue;
				}
				dateTimeFromFileName = dtFormat.parse(tokenizer.nextToken(), new ParsePosition(0));
				RouteControl rc = isRouteControlFromThisPlant(routeNumberFromFileName);
				// Files whose route control belongs to another plant are left untouched in the
				// folder.
				if (rc != null && (filesToProcess[k].canWrite() || filesToProcess[k].canRead())) {
					// Renaming to the .ABS name claims the file, and any earlier file with that
					// name is deleted first. If the rename fails, nothing is written to the import
					// log and the file stays for the next pass.
					File newF = new File(filesToProcess[k].getPath() + "." + "ABS");
					boolean success = false;
					try {
						newF.delete();
						success = filesToProcess[k].renameTo(newF);
					} catch (SecurityException e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "");
						success = false;
					}
                    if (success) {//go with the new renamed file
						showMessage(log, res.getString("msgImportFile") + " " + filesToProcess[k].getName());
						if (displayRouteInformation(log) && processImportFile(log, newF, straightEvenReturnProcessing)) {
							dest = new File(dirOk, filesToProcess[k].getName());
							dest.delete();
							newF.renameTo(dest);
							moveSignatures(dirOk);
							// The route control is marked with pocketpcstatus 2, and the file's
							// changes are committed in one transaction, only after every row
							// imported without error.
							pdRouteControl.updateColumn("routecontrol", "pocketpcstatus", rc.getID(), 2);
							Transaction.commit();
						} else {//on error we roll back, leave the routeControl pocketpcstatus unchanged and move the files to the error directory
							dest = new File(dirErr, filesToProcess[k].getName());
							dest.delete();
                            newF.renameTo(dest);
							moveSignatures(dirErr);
							Transaction.rollback();
						}
						showMessage(log, "");
					}
                }
			}
		} catch (ServerArchipelException ex) {
			Transaction.rollback();
			showMessage(log, ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			try {
				showMessage(log, "");
				printTimeMsg(log, res.getString("msgEndDateTime"));
				closeLog(log);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}
	
	/**
	 * Looks up the route of the route control named in the file name and writes the route, driving
	 * date and plant as the log header, followed by the column titles for row entries. It returns
	 * false when the route or plant cannot be loaded, which sends the file to the Error folder
	 * without reading it.
	 */
	private boolean displayRouteInformation(FileWriter log) {
		Route route = null;
		try {
			// getIDByCode maps the route control id to its route id, kept in routeID.
			routeID = HelperService.getIDByCode("routecontrol", "routecontrol_id", "route_id", routeNumberFromFileName); 
			route = new Route(routeID); 
			pdRoute.loadInfo(route);
			pdPlant.loadInfo(route.getPlant());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			showMessage(log, res.getString("msgRouteNumberNotFound"));
			return false;
		}
		DescriptionObject descObj = route.getPlant().getDescription(session.getCurrentLanguage());
		showMessage(log, res.getString("msgRoute") + " " + route.getRouteNumber() + SPACE + res.getString("msgDrivingDate") + SPACE + (dateTimeFromFileName != null ? df.format(dateTimeFromFileName) : ""));
		showMessage(log, res.getString("msgPlant") + route.getPlant().getCode() + SPACE + (descObj != null ? descObj.getDescription() : ""));
		showMessage(log, "");
		showMessage(log, res.getString("msgRow") + TAB  + res.getString("msgIdentifier") + TAB + res.getString("msgDeliveryNoteNo") + TAB + res.getString("msgRemark") + TAB);
		showMessage(log, LINES);
		return true;
	}
	
	/**
	 * Checks that the first row is a TRIP record with exactly five values after the identifier. It
	 * then updates the route control with the driver number, driving date, mileages and return
	 * date, and stores it. It returns null on success, or a message that makes processImportFile
	 * reject the whole file. Each row gets a tab and space appended before splitting, so a TRIP
	 * row with its identifier and five values yields seven fields and fields.length - 1 equals 6.
	 */
	private String processRoute(String [] fields, FileWriter log) throws Exception { //TRIP: route control id, driver number, driving date, start and end mileage
		if (!myCollator.equals(fields[0], TRIP_RECORD)) {
			return res.getString("msgNotTRIPRec");
		}
		if (fields.length - 1 != 6) {
			return res.getString("msgLineNotOk");
		}
		try {
	     //read values now
		 routeControlID = longField(fields[1], 10);
		 driverNumber   = longField(fields[2], 8);
		 drivingDate    = dateField(fields[3]);
		 startMilage    = doubleField(fields[4], 6);
		 endMilage      = doubleField(fields[5], 6);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return res.getString("msgFormatError") + " " + ex.getMessage();
		}
		
	
		// The route control is reloaded by the id inside the file, not the one from the file name;
		// the two are not compared.
		routeControl = new RouteControl(routeControlID);
		try {
			pdRouteControl.loadInfo(routeControl);
			pdRoute.loadInfo(routeControl.getRoute());
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return res.getString("msgRouteNotFound");
		}
		//now from the info read, set the ones that user can edit 
		
		boolean existsDriver = pdEmployee.existsEmployeeForNumberAndPlant(driverNumber, routeControl.getPlant().getID());
		// The driver number is set only when an employee with that number exists at the route
		// control's plant; otherwise the stored driver is kept.
		if (existsDriver) {
			routeControl.getDriver().setEmployeeNumber(driverNumber);
		}
		routeControl.setDrivingDate(drivingDate);
		routeControl.setStartMileage(startMilage);
		routeControl.setEndMileage(endMilage);
		// The return date is the driving date when a return time exists and compareTimes of the
		// start time against the return time is not positive. Without a return time, or when the
		// comparison is positive, it is the next day.
		if (routeControl.getReturnTime() != null && ABSUtil.compareTimes(routeControl.getStartTime(), routeControl.getReturnTime()) <= 0) {
 		   routeControl.setReturnDate(drivingDate);//same as driving date 
		} else {
 		   routeControl.setReturnDate( ABSUtil.getDatePlusDays(routeControl.getDrivingDate(), 1));
		}
	
		// A unique-constraint failure returns a message naming the route, driving date and system
		// user; any other store failure returns its own message. Either one fails the file.
		try {
			pdRouteControl.store(routeControl);
		} catch (UniqueConstrainedException e) {
			return e.getMessage() + " Route_number : " + routeControl.getRoute().getID() + "Date : " + routeControl.getDrivingDate() + "SystemUser : " + session.getSysUserProfile().getID() + "\n" + e.getOriginalMessage();
		} catch (Exception ex) { 
			return ex.getMessage();
		}
		return null;  
	}
	
	/**
	 * Drops seconds and milliseconds and rounds half a minute up: 10:15:29 becomes 10:15:00 and
	 * 10:15:30 becomes 10:16:00, while 23:59:45 rolls over to 00:00 of the next Calendar day. A
	 * null time stays null.
	 */
	private Time roundToMinutes(Time source) {
		if (source == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(source);
		int sec = cal.get(Calendar.SECOND);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (sec >= 30) {
			cal.add(Calendar.MINUTE, 1);
		}
		return new Time(cal.getTimeInMillis());
	}
	
	/**
	 * Reads the bitmap at the given index into a buffer sized to the file length and wraps it in
	 * an InternalImage carrying that size.
	 */
	private InternalImage getImageFromFile(int currentBmpNo) throws Exception {
		File file        = new File(bmpToProcess[currentBmpNo].getPath());
		FileInputStream fis      = null;
		InternalImage image = null;
		try {
			fis = new FileInputStream(file);
			//Copy file to byte buffer
			byte[] buff = new byte[(int) file.length()];
			fis.read(buff);
			image = new InternalImage();
			image.setInternalImageSize(buff.length);
			image.setInternalImageData(buff);
		} finally {
			fis.close();
		}
		return image;
    }
	
	/**
	 * Binary search of bmpToProcess by the number before the first dash in each name; returns the
	 * index, or -1 when not found. It relies on the array staying in the order importPDS sorted
	 * it. For prefixes 100, 200 and 300 and a search for 300, mid is first 1 (200), so start
	 * becomes 2; mid is then 2 and the match returns 2.
	 */
	private int getImagePosForNoteNumber(long noteNumber) {//search in the array bmpToProcess
		int start = 0;
		int end = this.bmpToProcess.length - 1;
		int position = -1;
		long currentBmpNoteNumber = -1;
		while (start <= end && position == -1) {
			int mid = start + (end - start) / 2;
			String fileName = bmpToProcess[mid].getName();
			currentBmpNoteNumber = Long.parseLong(fileName.substring(0, fileName.indexOf("-")));
			if (noteNumber < currentBmpNoteNumber) {
				end = mid - 1;
			} else if (noteNumber > currentBmpNoteNumber) {
				start = mid + 1;
			} else { //(noteNumber == currentNoteNumber)
				position = mid;
			} 
		}
		return position;
	}

	/**
	 * Handles an RCHDR row: reads the stop values, flags the matching signature bitmap and checks
	 * that the row belongs to the current route control. It then loads the delivery note and, when
	 * the note has a stop, stores the arrival and departure times, an optional reason code for no
	 * service and a delivery signature. It returns null on success or a message counted as a row
	 * error. The values it sets stay in effect for the RCPOS and RCUNP rows that follow.
	 */
	private String processStopLine(FileWriter log, String [] fields) throws Exception { //RCHDR: note number, route control id, stop number, reason, arrival, departure, gps time/width/length, customer that signed
		if ((fields.length - 1) > 14) {
			return res.getString("msgLineNotOk");
		} 
		// Cleared first, so when this row fails the following rows are not booked on the previous
		// note. RCPOS rows are then reported as skipped and RCUNP rows return an empty message,
		// and both count as errors.
		deliveryNote = null;

		try {
		 deliveryNoteNumber   = longField(fields[1], 16);
		 stopRouteControlID   = longField(fields[2], 10); 
		 stopNumber           = intField(fields[3], 4);
		 // An empty reason means the stop was served. A non-empty one also keeps
		 // processProductLine from writing delivered quantities for the rows that follow.
		 reasonNoService      = stringField(fields[5], 1);
		 timeArrival          = timeField(fields[6]);
		 timeDeparture        = timeField(fields[7]);
		 gpsTime              = stringField(fields[8], 12);
		 gpsWidth             = stringField(fields[9], 12);
		 gpsLength            = stringField(fields[10], 12);
		 nameOfCustomer       = stringField(fields[11], 30);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return res.getString("msgFormatError") + " " + ex.getMessage();
		}
		//prepare to add signature
		int idxBmpFile = getImagePosForNoteNumber(deliveryNoteNumber);
		// The bitmap is flagged before any validation, so it moves with the import file even if
		// this row fails.
		if (idxBmpFile > -1) {
			haveToMove[idxBmpFile] = true;
		}
		long reasonCodeID = -1;
		Stop stop = null;
		long delivNoteID = -1;
		try {
			// The note number is resolved to a packing note id; an unknown number fails the row.
			delivNoteID = HelperService.getIDByCode("packingnote", "notenumber", "packingnote_id", deliveryNoteNumber); 
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return res.getString("msgNoteNotFound");
		}
		// The route control id on the row must equal the one from the TRIP row.
		if (stopRouteControlID != routeControlID) {
			return res.getString("msgRouteControlDif");
		}
		deliveryNote = new PackingNote(delivNoteID);
		pdPackingNote.loadInfo(deliveryNote);
		pdDistributionPoint.loadInfo(deliveryNote.getDistributionPoint());
		pdDeliveryPoint.loadInfo(deliveryNote.getDistributionPoint().getDeliveryPoint());//get the customer
		// A differing stop number is only reported in the log; the note's stop number is not
		// changed here.
		boolean stopNumberChanged = deliveryNote.getStopNumber() != stopNumber; 
		if (stopNumberChanged) {
			showMessage(log, res.getString("msgStopNumber") + " " + deliveryNote.getStopNumber() + " " + res.getString("msgWasChangedInto") + " " + stopNumber + " " + res.getString("msgOriginalChanged"));
		}
		// A note without a stop is accepted without updating anything.
		if (deliveryNote.getStop() != null) {
			reasonCodeID = -1;
			// A reason code that cannot be found is logged, and the stop is still updated without
			// one.
			if (reasonNoService != null && reasonNoService.length() > 0) { 
				try {
					reasonCodeID = HelperService.getIDByCode("reasoncode", "code", "reasoncode_id", reasonNoService); 
					showMessage(log, res.getString("msgReasonCode") + " " + reasonNoService);
				} catch (Exception e) {
					reasonCodeID = -1;
					showErrorInLog(log, res.getString("msgReasonNotFound"));//will not be imported but update anyway
				}
			}
			//add/replace values to the stop from PackingNote
			stop = new Stop(deliveryNote.getStop().getID());
			pdStop.loadInfo(stop);
			stop.setArrivalTime(roundToMinutes(timeArrival));
			stop.setDepartureTime(roundToMinutes(timeDeparture));
			// Only a reason code that was found is stored on the stop, and the note is then
			// recorded in pnDontProcess.
			if (reasonCodeID > 0) {
				stop.setReasonCode(new ReasonCode(reasonCodeID));
				//add pn to the list of notes not to process
				this.pnDontProcess.add(deliveryNote);
			}
			pdStop.store(stop);
			//update delivery signature
			pdCustomer.loadInfo(stop.getCustomer());
			DeliverySignature delivSig = new DeliverySignature();
			delivSig.setStop(stop);
			delivSig.setGpsTime(gpsTime);
			delivSig.setGpsWidth(gpsWidth);
			delivSig.setGpsLength(gpsLength);
			delivSig.setPersonIdentification(nameOfCustomer);
			// For customers that require a signature, a missing name or bitmap is logged as a
			// warning but does not fail the row; the signature record is created either way.
			if (stop.getCustomer().isSignatureRequired()) {
			   if (nameOfCustomer == null || myCollator.equals(nameOfCustomer.trim(), "")) {
			      showErrorInLog(log, res.getString("msgNoSignatureName"));
			   }
			   if (idxBmpFile > -1) {
			      delivSig.setSignature(getImageFromFile(idxBmpFile));
			   } else {
				   showErrorInLog(log, res.getString("msgNoSignature"));
			   }
			}
			pdStop.createStopSignature(delivSig);
		}
		return null;
	}
	
	private void checkPnlIdAndUpdate(long pnlID) throws Exception {
		try {
			if (pnlID != this.prevPnlID) {
				if (haveToUpdate && this.prevPnlID != -1) {
					pdPackingNoteLine.updateColumn("packingnoteline", "deliveredamount", prevPnlID, sumDeliveredQty);				
				}
				this.prevPnlID = pnlID;
				this.sumDeliveredQty = 0;
				haveToUpdate = false;
			} 
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Handles an RCPOS row for one packing note line of the current note. Without a reason for no
	 * service, it books the delivered quantity. For lines with a product list entry, it either
	 * adds the picked-up quantity to a soil count or, for straight even exchange, keeps it in
	 * allReturnedQtys. The row needs eight values after the identifier.
	 */
	private String processProductLine(FileWriter log, String [] fields) throws Exception { //RCPOS: note number, pnl id + delivery scheme id, product code, delivered qty, picked up qty
		if (fields.length - 1 != 9) {
			return res.getString("msgLineNotOk");
		}
		try {
		 deliveryNoteNumber   = longField(fields[1], 16);
		 String ax = stringField(fields[2], 18);
		 // The second value packs the packing note line id and, optionally, a delivery scheme id.
		 // A value of up to ten characters is the line id alone, and the scheme id becomes -1.
		 // Otherwise the first ten characters are the line id and characters 10 to 17 are the
		 // scheme id: "000000012300000045" gives pnlID 123 and delSchemeID 45. Lengths 11 to 17
		 // make substring throw, which the catch reports as a format error.
		 if (ax.length() > 10) {
			 pnlID   = longField(ax.substring(0, 10), 10);
			 delSchemeID = longField(ax.substring(10, 18), 8);
		 } else {
			 pnlID   = longField(ax.substring(0, ax.length()), 10);
			 delSchemeID = -1;
		 }
		 productCode   = stringField(fields[3], 18);
		 delQty = intField(fields[4], 5);
		 pickUpQty = intField(fields[5], 5);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return res.getString("msgFormatError") + " " + ex.getMessage();
		}
		if (deliveryNote == null) {
			return res.getString("msgSkipping");
		}
		
		try {
			HelperService.getIDByCode("packingnote", "notenumber", "packingnote_id", deliveryNoteNumber); 
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return res.getString("msgNoteNotFound");
		}
		// The row's note number must equal that of the note loaded by the preceding RCHDR row.
		if (deliveryNoteNumber != deliveryNote.getNoteNumber()) {//this should be impossible
			return res.getString("msgNoteDiffers");
		}

		// Called before the line is loaded, so the previous line's total is written even if this
		// row then fails.
		checkPnlIdAndUpdate(pnlID);
		PackingNoteLine pnl = new PackingNoteLine(pnlID);
		try {
			pdPackingNoteLine.load(pnl);//load all
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return res.getString("msgPNLNotFound");
		}
		// The packing note line must belong to the current note.
		if (deliveryNote.getID() != pnl.getPackingNote().getID()) { //impossible if RcPosFile generated good
			return res.getString("msgPNLDiffers");
		}
		//get plpc 
		PackingNoteLinePerDelScheme pnlds = null;
		// Looks up the product list entry for the note's delivery date, the customer of its
		// delivery point, and the line's product, size and finishing method; the result may be
		// null.
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(deliveryNote.getDeliveryDate(), deliveryNote.getDistributionPoint().getDeliveryPoint().getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), -1, true, true);
		//create/update a soil count only if plpc exists and is not straight even, otherwise keep the returned qty for the straight even processing
		if (reasonNoService == null || reasonNoService.length() <=0) { //only if there is no reason code for no service
			// For straight even exchange, a row with a delivery scheme sets that scheme's
			// delivered quantity, and a row without one adds to deliveredamountnopickup. Both add
			// to the running total that checkPnlIdAndUpdate later writes to deliveredamount.
			if (plpc != null && plpc.isStraightEvenExchange()) {
				if (delSchemeID != -1) {
					pnlds = new PackingNoteLinePerDelScheme();
					pnlds.setPackingNoteLine(pnl);
					pnlds.setDeliveryScheme(new DeliveryScheme(delSchemeID));
					try {
						pdPackingNoteLinePerDelScheme.load(pnlds);//load all
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "");
						return res.getString("msgPNLDSNotFound");
					}
					pnlds.setDeliveredQty(delQty);//just update delivered with this value
					pdPackingNoteLinePerDelScheme.store(pnlds);
				} else {
					pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup() + delQty);
					pdPackingNoteLine.updateColumn("packingnoteline", "deliveredamountnopickup", pnlID, pnl.getDeliveredAmountNoPickup());				
				}
				sumDeliveredQty += delQty;
				haveToUpdate = true;
			} else {
				// Otherwise deliveredamount is set directly to this row's quantity, replacing any
				// earlier value; this also happens when no product list entry exists.
				pdPackingNoteLine.updateColumn("packingnoteline", "deliveredamount", pnlID, delQty);				
			}
		} 

		if (logEnabled) {
			showMessage(log, "\tPN=" + deliveryNoteNumber + " pnlID=" + pnlID + " dsID=" + delSchemeID + " dQty=" + delQty + " pQty=" + pickUpQty + " dt=" + deliveryNote.getDeliveryDate()+ " cuID=" + deliveryNote.getDistributionPoint().getDeliveryPoint().getCustomer().getID() + " prID=" + pnl.getProduct().getID() + " szID=" + pnl.getSizeDefinition().getID() + " fmID=" + pnl.getFinishingMethod().getID() + " plpcID=" + (plpc != null ? plpc.getID() : -1) + " plpcSER=" + (plpc != null ? plpc.isStraightEvenExchange() : "."));
		}
	  
		// Pickups are handled only when a product list entry exists, whether or not the stop has a
		// reason code.
		if (plpc != null) {
			if (!plpc.isStraightEvenExchange()) {
				//create the soil count & line; cumulate pickUpQty into soil count
				SoilCount sc = new SoilCount();   
				sc.setProcessBusinessUnit(deliveryNote.getProcessBU());
				sc.setDistributionPoint(deliveryNote.getDistributionPoint());
				sc.setCountDate(routeControl.getDrivingDate());
				// The soil count is keyed by process business unit, distribution point and the
				// route's driving date; an existing one is reused.
				long scID = pdSoilCount.getUnique(sc);
				if (scID <= 0) { 
					pdSoilCount.create(sc);
				} else { 
					sc.setID(scID);
					pdSoilCount.load(sc);
				}
			
				SoilCountLine scl = new SoilCountLine();
				scl.setSoilCount(sc); 
				scl.setProduct(pnl.getProduct());
				scl.setSizeDefinition(pnl.getSizeDefinition());
				scl.setFinishingMethod(pnl.getFinishingMethod());
				scl.setUnrelatedLoan(false);
				scl.setCountKeyPad(pickUpQty);
				scl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
				scID = pdSoilCountLine.getUnique(scl);
				// A new soil count line takes the picked-up quantity as its keypad count, and an
				// existing one adds it to a stored keypad value, treating -999 as 0. In both cases
				// counted is set to this row's quantity only.
				if (scID <= 0) {//create it
					pdSoilCountLine.create(scl);
					scl.setCounted(pickUpQty); //imported so counted = countkeypad 
				} else {//update counted
					scl.setID(scID);
					pdSoilCountLine.loadInfo(scl);
					scl.setCountKeyPad((scl.getCountKeyPad() != -999 ?  scl.getCountKeyPad() : 0) + pickUpQty);
					scl.setCounted(pickUpQty); //imported so counted = countkeypad 
					scl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					pdSoilCountLine.store(scl);
				}
				// Keeps the soil count's in-memory line list holding this line once: an equal line
				// already present is removed before adding.
				scl.setAbused(scl.getCountAbused()); 
				if (sc.getAllSoilLines() == null) {
					sc.setAllSoilLines(new ArrayList());
				}
				int idx = sc.getAllSoilLines().indexOf(scl);
				if (idx >= 0) {
					sc.getAllSoilLines().remove(idx);
				}
                sc.getAllSoilLines().add(scl);
			} else {
				// Stores the quantity under the line id and the delivery scheme id (-1 when the
				// row had none) for updatesForRouteControl.
				Long key1 = pnlID;
				Long key2 = delSchemeID;
				if (allReturnedQtys.get(key1) == null) {
					allReturnedQtys.put(key1, new HashMap());
				}
				((HashMap)allReturnedQtys.get(key1)).put(key2, pickUpQty);
			}
		}
		return null;
	}

	/**
	 * Handles an RCUNP row: adds a product's delivered quantity to the current note, creating a
	 * packing note line when none matches, and books a soil count when one is given. The row needs
	 * seven values after the identifier. It returns null on success or a message that counts as a
	 * row error.
	 */
	private String processSpecialLine(String [] fields) throws Exception { //RCUNP: note number, product code, delivered qty, soil count
		if (fields.length - 1 != 8) {
			return res.getString("msgLineNotOk");
		}
		try {
		 deliveryNoteNumber   = longField(fields[1], 10);
		 productCode = stringField(fields[3], 20);
		 delQty = intField(fields[4], 3);
		 soilCount = intField(fields[5], 3);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return res.getString("msgFormatError") + " " + ex.getMessage();
		}
		
		// An empty message still counts as an error in processImportFile; the failed RCHDR row has
		// already been logged.
		if (deliveryNote == null) {
			return "";//already added error
		}

		//now find the pnl for the product and add the delivered qty
		
		if (deliveryNoteNumber != deliveryNote.getNoteNumber()) {//this should be impossible
			return res.getString("msgNoteDiffers");
		}
		
		long prodID = -1;
		Product prod = null;
		
		try {
			prodID  = HelperService.getIDByCode("product", "code", "product_id", productCode); 
			prod = new Product(prodID);
			pdProduct.loadInfo(prod);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return res.getString("msgProductNotFound");
		}
		// Inactive products are rejected before anything is written.
		if (!prod.isActive()) {
			return res.getString("msgProdInactive");
		}

		// A soil count is accepted only for products whose type of merchandise is 1 or 2.
		if (soilCount > 0 &&  prod.getTypeOfMerchandise() != 1 && prod.getTypeOfMerchandise() != 2) {
			return res.getString("msgMerchandize");
		}
		
		//get plpc 
		ProductListPerCustomer plpc = null;
		plpc = pdProductListPerCustomer.getProductListPerCustomer(deliveryNote.getDeliveryDate(), deliveryNote.getDistributionPoint().getDeliveryPoint().getCustomer().getID(), prod.getID(),-1, -1,-1,  true, false);
		
		SizeDefinition size = null;
		FinishingMethod finMethod = null;
		// Without a product list entry, the size comes from getFirstSize with the id from
		// getSpecialSizeID, and the finishing method from getFirstFinMethod. With an entry, both
		// come from the entry.
		if (plpc == null) {
			//add products with the size that has relevant flag for pickups
			long sizeStarID = pdProductListPerCustomer.getSpecialSizeID();
			size = pdProductSize.getFirstSize(prodID, sizeStarID);
			finMethod = pdProductFinishingMethod.getFirstFinMethod(prodID);
		} else {
			size = plpc.getSizeDefinition();
			finMethod = plpc.getFinishingMethod();
		}
		
		// An existing line with the same note, product, size and finishing method gets the
		// quantity added. Otherwise a new line is created with price 0 and origin 1, carrying the
		// custom code and description of the product list entry when there is one.
		long pnlID  = pdPackingNoteLine.getPackingNoteLine(deliveryNote.getID(), prod.getID(), size.getID(), finMethod.getID());
		if (pnlID <= 0) {
			//create pnl for size with flag for special prod
			//store the normal prod info if plpc found (code, desc), if not, all null  
			PackingNoteLine pnl = new PackingNoteLine();
			pnl.setProduct(prod);
			pnl.setPackingSequence(prod.getPackingSequence());
			pnl.setFinishingMethod(finMethod);
			pnl.setDeliveredAmount(delQty);
			pnl.setPrice(0);
			pnl.setPackingNote(deliveryNote);
			pnl.setSizeDefinition(size);
			pnl.setCustomDesc(plpc == null ? null : plpc.getCustomDescription());
			pnl.setCustomCode(plpc == null ? null : plpc.getCustomCode());
			pnl.setOrigin(1);
            pdPackingNoteLine.create(pnl);
		} else {
			PackingNoteLine pnl = new PackingNoteLine(pnlID);
			pdPackingNoteLine.loadInfo(pnl); //load all
			pnl.setDeliveredAmount(pnl.getDeliveredAmount() + delQty);
            pdPackingNoteLine.store(pnl);     //store
		}
		
		if (soilCount > 0) {
			SoilCount sc = new SoilCount();   
			sc.setProcessBusinessUnit(deliveryNote.getProcessBU());
			sc.setDistributionPoint(deliveryNote.getDistributionPoint());
			// Unlike RCPOS, this soil count is keyed by the note's delivery date, not the route's
			// driving date. The line handling matches processProductLine, with delayed even
			// exchange 0 when there is no product list entry.
			sc.setCountDate(deliveryNote.getDeliveryDate());
			long soilCountIdIfExists = pdSoilCount.getUnique(sc);
			if (soilCountIdIfExists > 0) {
				sc.setID(soilCountIdIfExists);
				pdSoilCount.load(sc);
			} else {
				pdSoilCount.create(sc);
			}
		
			SoilCountLine scl = new SoilCountLine();
			scl.setSoilCount(sc);
			scl.setProduct(prod);
			scl.setSizeDefinition(size);
			scl.setFinishingMethod(finMethod);
			scl.setCountKeyPad(soilCount);
			scl.setDelayedEvenExchange(plpc == null ? 0 : plpc.getDelayedEvenExchange());
			scl.setUnrelatedLoan(false);
			long sclID = pdSoilCountLine.getUnique(scl);
			if (sclID <= 0) { 
				pdSoilCountLine.create(scl);
				scl.setCounted(soilCount);
			} else { 
				scl.setID(sclID);
				pdSoilCountLine.loadInfo(scl);
				scl.setCountKeyPad((scl.getCountKeyPad() != -999 ?  scl.getCountKeyPad() : 0) + soilCount);
				scl.setCounted(soilCount); //imported so counted = countkeypad 
				scl.setDelayedEvenExchange(plpc == null ? 0 : plpc.getDelayedEvenExchange());
				pdSoilCountLine.store(scl);
			}
			scl.setAbused(scl.getCountAbused());
			if (sc.getAllSoilLines() == null) {
				sc.setAllSoilLines(new ArrayList());
			}
			int idx = sc.getAllSoilLines().indexOf(scl);
			if (idx >= 0) {
				sc.getAllSoilLines().remove(idx);
			}
			sc.getAllSoilLines().add(scl);
		}
		return null;
	}
	
	/**
	 * Applies the returned quantities in allReturnedQtys to the route control's deliveries and
	 * pickups through StraightEvenReturnProcessing, then recomputes visit and travel minutes for
	 * the route control's stops. Any exception is only written to the server log, so this step
	 * never fails the file.
	 */
	private void updatesForRouteControl(FileWriter log, StraightEvenReturnProcessing straightEvenReturnProcessing) {
		try {
			BusinessUnit bu = pdBusinessUnit.getBusinessUnitOfRouteControl(routeControl.getID());
			straightEvenReturnProcessing.setActualBusinessUnit(bu);
			ArrayList srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, -1, -1, false);
			Iterator ite = srList.iterator();
			while (ite.hasNext()) {
				DeliveryOrPickUp dpu = (DeliveryOrPickUp)ite.next();
				if (logEnabled) {
					showMessage(log, "\tdpuID=" + dpu.getID() + " plpcID=" + (dpu.getPlpc() != null ? dpu.getPlpc().getID() : -1) + " plpcSER=" + (dpu.getPlpc() != null ? dpu.getPlpc().isStraightEvenExchange() : ".") + " dsID=" + (dpu.getDeliveryScheme() != null ? dpu.getDeliveryScheme().getID() : ".") + " pnlID=" + (dpu.getPackingNoteLine() != null ? dpu.getPackingNoteLine().getID() : "."));
				}
				// Only straight even exchange entries that have both a delivery scheme and a
				// packing note line can take a returned quantity.
				if (dpu.getPlpc() == null || !dpu.getPlpc().isStraightEvenExchange() || dpu.getDeliveryScheme() == null || dpu.getPackingNoteLine() == null) {
					continue; 
				}
				HashMap hm = (HashMap)allReturnedQtys.get(dpu.getPackingNoteLine().getID());
				if (hm == null) {
					continue; 
				}
				
				Long key2 = dpu.getDeliveryScheme().getID();
				Integer value = (Integer)hm.get(key2);
				if (value == null) {//fall back to the qty stored without delivery scheme
					key2 = -1L;
					value = (Integer)hm.get(key2);
				}
				if (value == null) { 
					continue; 
				}
				
				if (logEnabled) {
					showMessage(log, "\t\t\tdpuQtyReturned=" + dpu.getQtyReturned() + " value=" + value.intValue() + "deliverySchemeIS = " + key2);
				}
				dpu.setQtyReturned(value.intValue());
				if (dpu.getDeliveryScheme() != null) {
					dpu.setDbFlagPNLPDS('U');
				} 
				// Entries without an id are flagged for insert and the others for update, so
				// updateAllDeliveriesAndPickUps writes them.
				if (dpu.getID() == -1) {
					dpu.setDbFlag('I');
				} else {
					dpu.setDbFlag('U'); 
				}
				// Each stored quantity is used once, and a line's map is dropped when it becomes
				// empty. In the example, a further entry with scheme 47 would get nothing.
				hm.remove(key2);//remove from list the used item
				if (hm.isEmpty()) {//no more returned qtys for this pnl
					allReturnedQtys.remove(dpu.getPackingNoteLine().getID());
				}
			}
			straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControl, srList, false, false);//whatever is loaded into delivery from DB is modified with the values in new list
			straightEvenReturnProcessing.setActualBusinessUnit(null);
			pdStop.updateVisitAndTranvelMinutesForRC(routeControl.getID());
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}
	/**
	 * Reads one claimed import file. The first row must be a valid TRIP record, or the file is
	 * rejected at once. Each later row is dispatched by its identifier and counted as imported or
	 * failed; an exception in one row is logged and counted without stopping the rest. Afterwards
	 * it flushes the pending delivered total, logs the counts and applies returned quantities.
	 * Returns true only when no row failed, and the caller then commits or rolls back everything,
	 * including the route control update.
	 */
	private boolean processImportFile(FileWriter log, File importFile, StraightEvenReturnProcessing straightEvenReturnProcessing) {
				
		//if any problem, the caller rolls back all changes including RC
				
		int linesOk = 0;
		int linesError = 0;
		// Per-file state is reset here; allReturnedQtys is not.
		crtLine = 1;
		fieldIdentifier = "";
		BufferedReader bufferedReader = null;
		String errMsg = null;
		String line = null;
		String [] fields = null;
		haveToUpdate = false;
		prevPnlID = -1;
		sumDeliveredQty = 0;
		
	    pnDontProcess.clear();
	    
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(importFile), utf8Charset));
			line = bufferedReader.readLine();
		    // A byte order mark at the start of the first row is dropped so the identifier matches
		    // TRIP. For an empty file, readLine returns null, and the resulting exception rejects
		    // the file through the outer catch.
		    if (line.charAt(0) == '\uFEFF') {//skip the byte order mark
		    	line = line.substring(1);
		    }
			line = line + TAB + SPACE; //do it because if last field is not mandatory the ending \t is ignored by lib
		    fields = line.split(TAB); 
            
			errMsg = processRoute(fields, log); //for each line function that imports necessary fields(or throws exceptions)
			if (errMsg != null) {
				showMessage(log, crtLine + TAB + fields[0] + DOUBLETAB + DOUBLETAB + errMsg);
				return false;
			}
			// Rows with an unknown identifier are logged but counted neither as imported nor as
			// failed.
			while ((line = bufferedReader.readLine()) != null) {
				try {
					crtLine++;
					errMsg = null;
	                line = line + TAB + SPACE; //do it because if last field is not mandatory the ending \t is ignored by lib
		            fields = line.split(TAB); 
					fieldIdentifier = fields[0].trim().toUpperCase();
					boolean ignoreLine = true;
					if (myCollator.equals(fieldIdentifier, RCHDR_RECORD)) {
						ignoreLine = false;
						errMsg = processStopLine(log, fields);
					} else if (myCollator.equals(fieldIdentifier, RCPOS_RECORD)) {
						ignoreLine = false;
						errMsg = processProductLine(log, fields);
					} else if (myCollator.equals(fieldIdentifier, RCUNP_RECORD)) {
						ignoreLine = false;
						errMsg = processSpecialLine(fields);
					} else {
						showMessage(log, crtLine + TAB + fieldIdentifier + DOUBLETAB + deliveryNoteNumber + DOUBLETAB + res.getString("msgUnknownRecType"));	
					} 
					if (!ignoreLine) {
						if (errMsg != null) {
							showMessage(log, crtLine + TAB + fieldIdentifier + DOUBLETAB + deliveryNoteNumber + DOUBLETAB + errMsg);
							++linesError;
						} else {
							++linesOk;
						}
					}
				} catch (Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
					showErrorInLog(log, ex.getMessage() != null && ex.getMessage().length() > 0 ? ex.getMessage() : ex.getClass().getName());
					++linesError;
				}
			} //end reading lines
			// -1 matches no line id, so the last line's running total is written.
			checkPnlIdAndUpdate(-1);
			showMessage(log, "");
			showMessage(log, res.getString("msgImportedRows") + " " + linesOk);
			showMessage(log, res.getString("msgNotImportedRows") + " " + linesError);
			// Runs even when some rows failed; in that case its writes are rolled back with the
			// rest.
			updatesForRouteControl(log, straightEvenReturnProcessing);
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return false;
		} finally {
			try {
				bufferedReader.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		} 
		// A single failed row sends the whole file to the Error folder.
		if (linesError == 0) {
			return true;//import is ok on all lines
		} 
		return false;
	}
	
	/**
	 * Returns the value unchanged when it has at most len characters; otherwise it throws with a
	 * message naming the limit. Shorter and empty values pass.
	 */
	private String stringField(String value, int len) throws Exception {
		if (value.length() > len) {
			throw new Exception(res.getString("msgStringDiffers") + " " + len);
		}
		return value;
	}
	
	/**
	 * longField and intField check the length first and then parse, so an empty or non-numeric
	 * value throws NumberFormatException, which the row handlers report as a format error.
	 */
	private long longField(String value, int len) throws Exception {
		if (value.length() > len) {
			throw new Exception(res.getString("msgLongDiffers") + " " + len);
		}
		return Long.parseLong(value);
	}

	private int intField(String value, int len) throws Exception {
		if (value.length() > len) {
			throw new Exception(res.getString("msgLongDiffers") + " " + len);
		}
		return Integer.parseInt(value);
	}

	private double doubleField(String value, int len) throws Exception {
		if (value.length() > len) {
			throw new Exception(res.getString("msgDoubleDiffers") + " " + len);
		}
		return Double.parseDouble(value);
	}

	/**
	 * Requires exactly eight characters in yyyyMMdd form and returns a java.sql.Date.
	 */
	private java.sql.Date dateField(String value) throws Exception {
		if (value.length() != 8) {
			throw new Exception(res.getString("msgDateDiffers"));
		}
		return new java.sql.Date(dfForField.parse(value).getTime());
	}

	/**
	 * Requires exactly six characters in HHmmss form.
	 */
	private Time timeField(String value) throws Exception {
		if (value.length() != 6) {
			throw new Exception(res.getString("msgTimeDiffers"));
		}
		return new Time(fieldTimeFormat.parse(value).getTime());
	}

	/**
	 * Empty input gives null only when nullable is true; otherwise exactly twelve characters in
	 * ddMMyyHHmmss form are required.
	 */
	private Time dateTimeField(String value, boolean nullable) throws Exception {
		if (value.length() == 0 && nullable) {
			return null;
		}
		if (value.length() != 12) {
			throw new Exception(res.getString("msgDateTimeDiffers"));
		}
		return new Time(fieldDateTimeFormat.parse(value).getTime());
	}

	
	
	/**
	 * Builds the log file in the processes subfolder of the log folder, named from fileName plus
	 * the current date and time to the minute, so two passes in the same minute get the same name.
	 */
	protected File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance(); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());
		fileName = fileName + "_" + logMask + ".txt";
		String folder = ABSFolders.getInstance().getLogFolder() + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}
	/**
	 * Prefixes the row counter, record identifier and current note number, so warnings line up
	 * with the columns of the log header.
	 */
	private void showErrorInLog(FileWriter fw, String message) {
		showMessage(fw, crtLine + TAB + fieldIdentifier + DOUBLETAB + deliveryNoteNumber + DOUBLETAB + message);
	}
	/**
	 * Ignores a null writer and turns write failures into server log entries, so logging never
	 * interrupts an import.
	 */
	protected void showMessage(FileWriter fw, String message) {
		if (fw == null) {
			return;
		}
		try {
			addToLog(fw, message);
		} catch (IOException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
		}
	}
	
	protected void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + CRLF);
	}
	
	/**
	 * Flushes and closes a non-null writer; failures are only logged.
	 */
	private void closeLog(FileWriter fw) {
		try {
			if (fw != null) {
				fw.flush();
				fw.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
		}
	}          
}
