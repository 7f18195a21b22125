/*
 * Imports customer order lines for one plant from `.txt` files in the folder named by the plant
 * setting `IMPDIRORDERS`, and turns each valid line into an added or new delivery variation.
 * `initialize` must run before `doImport`: it sets the plant, the message bundle, the output
 * charset, the number format and the reference date that the later steps read. `doImport` walks
 * the folder, hands each file to `processImportFile`, which parses and checks each line and passes
 * it to `processLine` for the database lookups and the write. Every line is then copied to a
 * same-named file in the `Ok` or `Fail` subfolder, and progress goes to a per-run log file.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup of this bean its own instance, so `plant`, the charset and
 * `currentDate` belong to one run; `res` and `numberFormat` are static and shared by every
 * instance.
 */
@Service
@Scope(value = "prototype")
public class ImportOrdersTVNO implements MethodObject{

	/**
	 * Static so the static `showMessage` can use it; it is only set in `initialize`, in the
	 * language of the current session, so `showMessage` with a non-null writer needs `initialize`
	 * to have run first.
	 */
	protected static ABSResourceBundle res;
	private static final String CRLF = "\r\n";
	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String SPACE = " ";
	private static final String DASH = "-";
	private static final char DASH_CH = '-';
	private static final String SEMICOLON = ";";
	private static final String TAB = "    ";
	
	/** Current plant. */
	private Plant plant;
	/**
	 * Configured in `initialize` to print whole numbers without grouping; it is used for the line
	 * number in error messages.
	 */
	private static NumberFormat numberFormat;
	/** Current date. */
	private Date currentDate = null;
	
	/**
	 * Charset used to write the `Ok` and `Fail` copies of each input line, chosen from the plant
	 * setting `EXPORTCHARSET`.
	 */
	private Charset asciiCharset;
	private String charsetName = "";
	
	/**
	 * Every line must yield exactly this many fields, in this order: dispatch date, customer
	 * number, product legacy code, quantity and customer reference.
	 */
	private static final int NUMBER_OF_LINE_FIELDS = 5;
	
	private IPDPlant					pdPlant;
	private IPDCustomer					pdCustomer;
	private IPDProductSize				pdProductSize;
	private IPDProductListPerCustomer	pdProductListPerCustomer;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDDeliveryVariations pdDeliveryVariations;
	
	/**
	 * Taken when the instance is built; `initialize` reads its language to load the messages.
	 */
	private Session session = AppServer.getCurrentSession();
	
	/**
	 * Prepares per-run state for the given plant; `doImport` depends on every assignment made
	 * here.
	 */
	public void initialize(Plant plantToImport) throws ServerArchipelException{
		plant = plantToImport;
		res = ABSResourceBundle.getBundle("ImportOrdersTVNO_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		pdPlant.loadInfo(plant);

		int chset = 0;
		try{
			// A missing or unreadable setting is only logged, and 0 is passed on to
			// `getCharsetForSystemSetting`, so the run continues with whatever charset that maps
			// to.
			chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
		} catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);
		
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setParseIntegerOnly(true);
		numberFormat.setGroupingUsed(false);
		// Taken once here and used by `processLine` for the customer active check and the
		// per-customer product list lookup, so a long run keeps the date of its start.
		currentDate = new Date(Calendar.getInstance().getTime().getTime());
	}
	
	/**
	 * Each early return below writes a reason to the log and closes it. Otherwise every matching
	 * file is processed and deleted, followed by totals. Any other exception is passed to
	 * `ExceptionHandlerServer.handle`, and the log is closed in `finally`.
	 */
	public void doImport() throws ServerArchipelException{
	
		String importFileNameMask = null;
		String importFileNameExtension =".txt";
		String folderImportedOk = "Ok";
		String folderImportedError = "Fail";

		FileWriter logProcessing = null;
		try{
			// The log name carries the minute of the run, and an existing file is opened for
			// appending, so two runs in the same minute share one log.
			File logF = createLogFile("ImportOrders");
			logProcessing = new FileEncodingWriter(logF,logF.exists());
			
			String dirPath = "";
			try{
				dirPath = AppServer.getInstance().getStringSettingValue(plant, "IMPDIRORDERS");
			} catch (Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "IMPDIRORDERS");
				dirPath = null;
			}
			// A missing or blank `IMPDIRORDERS` setting stops the run before any file is touched.
			if (dirPath == null || dirPath.trim().equals("")){
				showMessage(logProcessing, res.getString("msgNoImpDirectory"));
				closeLog(logProcessing);
				return;
			}
			
			try {
				ABSUtil.checkFolderExists(dirPath);
			} catch (FileNotFoundException fnfe) {
				showMessage(logProcessing, res.getString("msgImpDirectoryInvalid"));
				closeLog(logProcessing);
				return;
			}

			// The `Ok` and `Fail` subfolders are created if absent and then checked, because
			// processed files are deleted and these copies are all that remain of their lines.
			String dirPathOk = dirPath + File.separator + folderImportedOk;
			HelperTools.makeFolder(dirPathOk);
			try {
				ABSUtil.checkFolderExists(dirPathOk);
			} catch (FileNotFoundException fnfe) {
				showMessage(logProcessing, res.getString("msgErrCreatingSubdirDone"));
				closeLog(logProcessing);
				return;
			}
			String dirPathError = dirPath + File.separator + folderImportedError;
			HelperTools.makeFolder(dirPathError);
			try {
				ABSUtil.checkFolderExists(dirPathError);
			} catch (FileNotFoundException fnfe) {
				showMessage(logProcessing, res.getString("msgErrCreatingSubdirError"));
				closeLog(logProcessing);
				return;
			}
			
			File folderWithExports = new File(dirPath);
			// `importFileNameMask` is null, so any name passes as long as the entry is a regular
			// file whose lower-cased name ends in `.txt`; `ORDERS.TXT` is accepted, and a
			// subfolder named `x.txt` is not.
			File[] filesToProcess = folderWithExports.listFiles(new FileFilter(){
				public boolean accept(File pathname){
					String fileName = pathname.getName().toLowerCase();
					boolean fileOk = pathname.isFile() && 
						((importFileNameMask == null) || fileName.startsWith(importFileNameMask.toLowerCase())) && 
						fileName.endsWith(importFileNameExtension.toLowerCase());
					return fileOk;
				}
			});
			showMessage(logProcessing, " ");
			showMessage(logProcessing, res.getString("logImportNameStarted"));
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			String timestamp = sdf.format(Calendar.getInstance().getTime());
			showMessage(logProcessing, 
					new StringBuilder(res.getString("logImportDateTime")).append(" ").append(timestamp).toString());
			showMessage(logProcessing, 
					new StringBuilder(res.getString("logImpDirectory")).append(" ").append(dirPath).toString());
			showMessage(logProcessing, "");
			
			// `listFiles` returns null when the path cannot be listed, which is treated like an
			// empty folder.
			if (filesToProcess == null || filesToProcess.length <= 0){
				showMessage(logProcessing, res.getString("msgNoFilesToImport"));
				closeLog(logProcessing);
				return;
			}
			
			int noOfExportedFiles = 0;
			int linesOk = 0;
			int linesError = 0;
			int totLinesOk = 0;
			int totLinesError = 0;
			ArrayList result = null;
			
			for (int i=0; i<filesToProcess.length; i++){
				showMessage(logProcessing, 
						new StringBuilder(res.getString("msgProcessingFile")).append(" ").append(filesToProcess[i].getName()).toString());
				result = processImportFile(logProcessing, filesToProcess[i], dirPathOk, dirPathError);
				// The list holds the ok count at index 0 and the error count at index 1. If it
				// were not in that shape, the counts from the previous file would be logged and
				// added again.
				if (result != null && result.size() == 2){
					linesOk = ((Integer)result.get(0)).intValue();
					linesError = ((Integer)result.get(1)).intValue();
				}
				showMessage(logProcessing, 
						new StringBuilder(res.getString("msgImported")).append(" ").append(linesOk).toString());
				showMessage(logProcessing, 
						new StringBuilder(res.getString("msgErrors")).append(" ").append(linesError).toString());
				showMessage(logProcessing, " ");
				totLinesOk += linesOk;
				totLinesError += linesError;
				noOfExportedFiles++;
				// The source file is deleted whatever its outcome, even when every line failed;
				// its lines survive only in the `Ok` and `Fail` copies.
				filesToProcess[i].delete();
			}

			showMessage(logProcessing, 
					new StringBuilder(res.getString("msgImportedFiles")).append(" ").append(noOfExportedFiles).toString());
			showMessage(logProcessing, 
					new StringBuilder(res.getString("msgImportedLinesOk")).append(" ").append(totLinesOk).toString());
			showMessage(logProcessing, 
					new StringBuilder(res.getString("msgImportedLinesError")).append(" ").append(totLinesError).toString());
		
		} catch (Exception ex){
			// Failures outside the per-file handling end the run here; files already processed
			// stay deleted, and their copies stay written.
			ExceptionHandlerServer.handle(ex);
		} finally{
			try {
				if (logProcessing != null){
					logProcessing.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return;
	}
	
	/**
	 * Reads the file line by line. Each line is split, its fields are converted, `processLine` is
	 * called, and the raw line is appended to the `Ok` or the `Fail` copy. An `IOException` is
	 * handled and stops reading, but the counts reached so far are still returned as [ok, error].
	 */
	private ArrayList processImportFile(FileWriter log, File importFile, String dirPathOk, String dirPathError) throws ServerArchipelException{
		
		ArrayList result = new ArrayList(2);
		String IMP_SEPARATOR = null;
		
		// Fixed field widths: 8 for the date, 11 for the customer number, 13 for the legacy code,
		// 15 for the quantity and 15 for the reference.
		int[] fieldLength = new int[NUMBER_OF_LINE_FIELDS];
		fieldLength[0] = 8;
		fieldLength[1] = 11;
		fieldLength[2] = 13;
		fieldLength[3] = 15;
		fieldLength[4] = 15;
		
		// Sum of the widths: 8+11+13+15+15 = 62, the only line length accepted by the fixed-width
		// parse.
		int fixedLineLenght = 0;
		for (int i = 0; i<NUMBER_OF_LINE_FIELDS; i++){
			fixedLineLenght += fieldLength[i];
		}
		
		int linesOk = 0;
		int linesError = 0;
		
		BufferedReader bufferedReader = null;
		String line = "";
		String token = "";
		
		FileOutputStream fosOk = null;
		FileOutputStream fosError = null;
		OutputStreamWriter oswOk = null;
		OutputStreamWriter oswError = null;
		
		String[] importFields = new String[NUMBER_OF_LINE_FIELDS];
				
		try{
			bufferedReader = new BufferedReader(new FileReader(importFile.getAbsolutePath()));
			int crtLine = 0;
			int col = 0;
			boolean lineOk = true;
			String errMsg = "";

			File dirOk = new File(dirPathOk);
			File dirErr = new File(dirPathError);
			File fileOk = null;
			File fileErr = null;
			
			// `crtLine` counts every line read, blank ones included, so the number in an error
			// message matches the position in the file.
			while ((line = bufferedReader.readLine()) != null){
				crtLine++;
				col = 0;
				lineOk = true;
				errMsg = "";
				
				// parse de line
				if (IMP_SEPARATOR != null){
					StringTokenizer st = new StringTokenizer(line, IMP_SEPARATOR);
					col = 0;
					while (st.hasMoreTokens()){
						token = st.nextToken();
						importFields[col] = token;
						col++;
					}		
					if (col != NUMBER_OF_LINE_FIELDS){
						lineOk = false;
						errMsg = res.getString("msgLineNotOk") + " " + line;
					}
				} else{
					// With `IMP_SEPARATOR` null, this branch is the one taken. A 62-character line
					// is cut at offsets 0–8, 8–19, 19–32, 32–47 and 47–62. A line of any other
					// length, an empty one included, goes to the error file.
					if (line.length() == fixedLineLenght){
						lineOk = true;
						int beginIdx = 0;
						int endIdx = 0;
						for (col = 0; col < NUMBER_OF_LINE_FIELDS; col++){
							endIdx = endIdx + fieldLength[col];
							importFields[col] = line.substring(beginIdx, endIdx);
							beginIdx = beginIdx + fieldLength[col];
						}
					} else{
						lineOk = false;
						errMsg = res.getString("msgLineNotOk") + " " + line;
					}
				}
				
				// convert and validate the fields
				Date deliveryDate = null;
				long customerNumber = -1;
				String productLegacyCode = null;
				int quantity = -1;
				String customerReferenceNumber = null;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				
				if (lineOk){
					String fieldValue = null;
					// Stops at the first invalid field, so `errMsg` names only that field and the
					// later fields keep their defaults.
					for (col=0; lineOk && col<NUMBER_OF_LINE_FIELDS; col++){
						fieldValue = importFields[col];
						switch (col){
							case 0: // dispatch date
								try{
									// All zeros stands for today; otherwise the field is parsed as
									// `yyyyMMdd`, and text that cannot be parsed rejects the line.
									if (fieldValue.compareTo("00000000") != 0){ // geen leverdatum opgegeven -> huidige datum
										java.util.Date d = sdf.parse(fieldValue);
									    Calendar cal = Calendar.getInstance();
									    cal.setTime(d);
									    deliveryDate = new Date(cal.getTimeInMillis());
									} else{
										deliveryDate = new Date(System.currentTimeMillis());
									}
								} catch (ParseException pe){
									lineOk = false;
									errMsg = res.getString("msgInvalidDate") + " " + fieldValue;
								}
								break;
							case 1: // eknr customer
								try{
									if (fieldValue == null){
										fieldValue = "";
									}
									fieldValue = fieldValue.trim();
									// The field is trimmed first, so a space-padded `     123456`
									// gives 123456; an all-blank field fails to parse and rejects
									// the line.
									customerNumber = Long.parseLong(fieldValue);
								} catch (NumberFormatException nfe){
									lineOk = false;
									errMsg = res.getString("msgInvalidCustomerNumber") + " " + fieldValue;
								}
								break;
							case 2: // legacy code product
								if (fieldValue == null){
									fieldValue = "";
								}
								// Only an empty result after trimming is rejected; whether the
								// code exists is checked later in `processLine`.
								productLegacyCode = fieldValue.trim();
								if (productLegacyCode.equalsIgnoreCase("")){
									lineOk = false;
									errMsg = res.getString("msgInvalidLegacyCode");
								}
								break;
							case 3: // quantity
								try{
									if (fieldValue == null){
										fieldValue = "";
									}
									fieldValue = fieldValue.trim();
									// After trimming, any integer that `Integer.parseInt` accepts
									// is kept, including a negative one such as `-5`.
									quantity = Integer.parseInt(fieldValue);
								} catch (NumberFormatException nfe){
									lineOk = false;
									errMsg = res.getString("msgInvalidQuantity") + " " + fieldValue;
								}
								break;
							case 4: // customer reference number
								if (fieldValue == null){
									fieldValue = "";
								}
								// Never rejected; an all-blank field becomes an empty reference.
								customerReferenceNumber = fieldValue.trim();
								break;
							default:
								break;
						} // end switch (col)
					} // end for (col=0; lineOk && col<NUMBER_OF_LINE_FIELDS; col++)
				} // end if lineOk
				
				if (lineOk){ // bewerkingen op db. indien lineOk
					// `processLine` returns null on success and a message otherwise, so a
					// database-side rejection is handled exactly like a parse error.
					errMsg = processLine(deliveryDate, customerNumber, productLegacyCode, quantity, customerReferenceNumber);
					lineOk = (errMsg == null);
				}
				
				if (lineOk){ // write line to ok file
					// Output files are opened on the first line of their kind, so a file with no
					// failures produces no `Fail` copy.
					if (oswOk == null){
						fileOk = new File(dirOk, importFile.getName());
						fileOk.createNewFile();
						// `createNewFile` has just ensured the file exists, so this opens it for
						// appending; lines from an earlier file with the same name are kept, and
						// new lines follow them.
						fosOk = new FileOutputStream(fileOk.getAbsolutePath(), fileOk.exists());
						oswOk = new OutputStreamWriter(fosOk, asciiCharset);
					}
					oswOk.write(line + CRLF);
					oswOk.flush();
					linesOk++;
				} else{ // write line to error file
					errMsg = TAB + res.getString("msgLine") + " " + numberFormat.format(crtLine) + ": " + errMsg;
					showMessage(log, errMsg);
					if (oswError == null){
						fileErr = new File(dirErr, importFile.getName());
						fileErr.createNewFile();
						fosError = new FileOutputStream(fileErr.getAbsolutePath(), fileErr.exists());
						oswError = new OutputStreamWriter(fosError, asciiCharset);
					}
					oswError.write(line + CRLF);
					oswError.flush();
					linesError++;
				}
				
			} // end while((line = bufferedReader.readLine()) != null)
		} catch (IOException ex){
			// Reported and not rethrown; the `finally` blocks still close the reader and both
			// writers, and the partial counts are returned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			
			try{
				if (bufferedReader != null){
					bufferedReader.close();
				}
			} catch (IOException ioe){
				ExceptionHandlerServer.handleWithLogOnly(ioe, "");
			}
			
			try{
				if (oswOk != null){
					oswOk.close();
				}
				if (fosOk != null){
					fosOk.close();
				}
			} catch (Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

			try{
				if (oswError != null){
					oswError.close();
				}
				if (fosError != null){
					fosError.close();
				}
			} catch (Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			
		}
		// Boxed counts at fixed positions, matching the reads in `doImport`.
		result.add(0, linesOk);
		result.add(1, linesError);
		return result;
	}
	
	/**
	 * Checks the line against the database in a fixed order: customer, product, per-customer
	 * product list, distribution-point list, and then the delivery variation update. It returns
	 * the message of the first failure or null on success. Lookup failures are logged and turned
	 * into messages, so no exception escapes, and the checks that come before the update step
	 * change nothing.
	 */
	private String processLine(Date deliveryDate, long customerNumber, String productLegacyCode, int quantity, String customerReferenceNumber){
			
		// get customer based on customernumber -> check dateActive <= currentDate <= dateInActive
		Customer cust = null;
		try{
			cust = pdCustomer.getCustomerInfoByNumber(customerNumber);
		} catch (Exception ex){ // db err
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
			return res.getString("errSearchingCustomer") + " " + customerNumber;
		}
		
		// A customer is rejected when `currentDate` compares before its active date or its
		// inactive date compares before `currentDate`.
		if (cust == null){ // customer not found
			return res.getString("msgCustomer") + " " + customerNumber + " " + res.getString("msgNotFound") + " " + res.getString("msgLineNotImported");
		} else if (ABSUtil.compareSQLDates(currentDate, cust.getDateActive()) < 0 || ABSUtil.compareSQLDates(cust.getDateInactive(), currentDate) < 0){ // customer is inactive
			return res.getString("msgCustomer") + " " + customerNumber + " " + res.getString("msgNotActive") + " " + res.getString("msgLineNotImported");
		}
		
		// get active product with LegacyCode = productLegacyCode.trim()
		ProductSize productSize = null;
		ArrayList all = null;
		try{
			all = pdProductSize.getProductSizeForLegacyCode(productLegacyCode);
			// A product size is taken only when the legacy code matches exactly one; zero matches
			// or a null list fall through to "not found" below.
			if (all != null && all.size() == 1){
				productSize = (ProductSize)all.get(0);
			}
		} catch (Exception ex){ 
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
			return res.getString("errSearchingLegacyCode") + " " + productLegacyCode;
		} 
		// More than one match is reported as a non-unique code rather than guessing which size was
		// meant.
		if (all != null && all.size() > 1){ // productLegacyCode niet uniek
			return res.getString("msgLegacycode") + " " + productLegacyCode + " " + res.getString("msgNotUnique");
		} else if (productSize == null){ // product niet gevonden
			return res.getString("msgProduct") + " " + productLegacyCode + " " + res.getString("msgNotFound") + " " 
					+ res.getString("msgLineNotImported");
		} else if (!productSize.getProduct().isActive()){ // product not active
			return res.getString("msgProduct") + " " + productLegacyCode + " " + res.getString("msgWithCode") + " " + productSize.getProduct().getCode()
				+ " " + res.getString("msgNotActive") + " " + res.getString("msgLineNotImported"); 
		} 		
		
		// get plpc for: productcode, productListCode(based on customerCode)
		ProductListPerCustomer plpc = null;
		try{
			// Only the existence of a current per-customer product list entry is checked; the
			// result is not used further.
			plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, cust.getID(), productSize.getProduct().getID(), productSize.getID(), -1);
		} catch (Exception ex){ 
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
			return res.getString("errSearchingProductListPerCustomer");
		} 
		if (plpc == null){ // plpc not found
			return res.getString("msgProduct") + " " + productLegacyCode + " " + res.getString("msgWithCode") + " " + productSize.getProduct().getCode() 
				+ " " + res.getString("msgForCustomer") + " " + customerNumber + " " + res.getString("msgNoActiveProductListPerCustomer")
				+ " " + res.getString("msgLineNotImported");
		} 
		
		// check there is a standard delivery: StandardDeliveryDateRelationSheetLine for product, customer, activeDate and -> distributionPoint																	
		ProductListPerDistributionPoint plpd = null;
		try{
			// Looked up by the line's delivery date, not `currentDate`; it supplies the
			// distribution point and finishing method that key the delivery variation.
			plpd = pdProductListPerDistributionPoint.getProductListPerDistributionPointForImportOrdersTVNO(deliveryDate, cust.getID(), productSize.getProduct().getID(), productSize.getID());
		} catch(Exception ex ){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
			return res.getString("errSearchingStandardDeliveryLine");
		}
		if (plpd == null){ // standard delivery not found
			return res.getString("msgNoActiveStandardDeliveryLine") + " " + productSize.getProduct().getCode() + " " + res.getString("msgSize") + " " 
				+ productSize.getCode() + "!";
		}
			
		// zoek amount op + vink AmountFixed uit - indien niet bestaat -> create met bovengevonden distrpoint/prod...
		try{
			// Called before the unique-index lookup below with the same distribution point,
			// product, size and finishing method; if it fails, the line is rejected before any
			// amount is changed here.
			pdDeliveryVariations.updateForImportOrdersTVNO(plpd.getDistributionPoint().getID(), productSize.getProduct().getID(), productSize.getID(), plpd.getFinishingMethod().getID());
		} catch(Exception ex ){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
			return res.getString("errUpdatingDeliveryVariations");
		}
		
		DeliveryVariations dv = null;
		String errMsg = null;
		// `errMsg` is set before each risky step, so the catch returns the message of the step
		// that threw: the search, the update of a found record or the creation of a new one.
		try{
			errMsg = res.getString("errSearchingDeliveryVariation");
			dv = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(plpd.getDistributionPoint().getID(), productSize.getProduct().getID(), 
				productSize.getID(), plpd.getFinishingMethod().getID(), -1, false, deliveryDate, 6,  
				-1, false, -1, null, -1, -1, -1, -1);

			errMsg = null;
			if (dv != null){
				errMsg = res.getString("errUpdatingDeliveryVariation");
				// Quantities accumulate: an existing amount of 10 with a line quantity of 5 is
				// stored as 15; the reference of an existing record is left as it was.
				dv.setAmount(dv.getAmount() + quantity);
				pdDeliveryVariations.store(dv);
			} else {
				errMsg = res.getString("errCreatingDeliveryVariation");
				// No matching record exists, so a new one is created for the line's delivery date
				// with the line's quantity, origin 6 and the fixed-amount flag off.
				dv = new DeliveryVariations();
				dv.setDistributionPoint(plpd.getDistributionPoint());
				dv.setProduct(productSize.getProduct());
				dv.setSizeDefinition(productSize);
				dv.setFinishingMethod(plpd.getFinishingMethod());
				dv.setPackingNote(null);
				dv.setProcessed(false);
				dv.setDeliveryDate(deliveryDate);
				dv.setOrigin(6);
				dv.setCauseNote(null);
				dv.setUpdateRentQty(false);
				dv.setAmount(quantity);
				dv.setFixedAmount(false); 
				dv.setReference(customerReferenceNumber);
				dv.setAdjustmentReason(null);
				dv.setEndDate(null);
				pdDeliveryVariations.create(dv);				
			}
		} catch(Exception ex ){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
			return errMsg;
		}
		return null; 
	}

	/**
	 * Writes one entry ending in CRLF; write errors are left to the caller.
	 */
	protected static void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + CRLF);
	}

	/**
	 * Builds a name such as `ImportOrders_` plus the date, `_`, the hour, `h` and the minutes,
	 * with `.log`, inside the `processes` subfolder of the log folder, creating that subfolder
	 * when needed.
	 */
	protected File createLogFile(String fileName){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());
		
		fileName = fileName + "_" + logMask  + ".log";
		String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}
	
	/**
	 * Closes the writer if present and only logs a failure, so an early return in `doImport` never
	 * throws from here.
	 */
	private void closeLog(FileWriter fw){
		try{
			if (fw != null){
				fw.close();
			}
		} catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));
		}
		
	}
	
	/**
	 * A null writer makes this a no-op; a write failure is logged and swallowed, so logging never
	 * interrupts the import.
	 */
	protected static void showMessage(FileWriter fw, String message){
		if (fw != null){
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

}
