/*
 * Exchanges data with an external system through files. It imports payment conditions from CPC_
 * files, work order line updates from WO_ files and product master data from ART_ files, writes
 * work orders out as XML files, and hands invoice export to pdARTransaction. Each scheduled import
 * reads its directory and charset from plant settings and writes to a pair of "_Ok" and "_Failed"
 * process logs. It handles one file at a time: parse, update the database, commit, then move the
 * file into a "done" or "error" subfolder, rolling back on failure. The product import keeps
 * taking the oldest remaining ART_ file until none is left, and its commits happen per article
 * inside createProductRecords and updateProductRecords.
 */
package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.SizeTypeSizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The prototype scope makes the Spring container build a new instance for each lookup, so each
 * instance holds the session that was current when it was constructed, together with a bundle in
 * that session's language.
 */
@Service
@Scope("prototype")
public class AxaptaInterface implements MethodObject {
	
	/**
	 * Localized bundle built in the constructor. The import and export entry points declare a
	 * local or parameter named res that shadows this field, so only createProductRecords and
	 * updateProductRecords read this localized copy.
	 */
	private ABSResourceBundle res;
	/**
	 * Captured once at construction. updateProductRecords gives it a business unit when it has
	 * none, and the export methods take the plant for their settings from its current business
	 * unit.
	 */
	private Session session;
	/**
	 * Receives the four parsed payment-condition values and reports whether the import of one file
	 * succeeded.
	 */
	private IPDCustomer pdCustomer;
	/**
	 * Used to resolve work order ids from number and plant, to update headers after an import, and
	 * to fetch and flag orders during export.
	 */
	private IPDWorkOrder pdWorkOrder;
	/**
	 * Updates one order line by number, product, size and modification code, and returns the
	 * number of rows changed. The work order import uses that count for its summary.
	 */
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDARTransaction pdARTransaction;
	/**
	 * createProductRecords sets the plant id on it before loadInfo, so the product group it loads
	 * carries that plant's turnover groups.
	 */
	protected IPDProductGroup pdProductGroup = null;
	protected IPDProduct pdProduct = null;
	protected IPDModification pdModification = null;
	/**
	 * Finds or creates the price list with code "1" for price type 3 (replacement prices) or 4
	 * (sales prices). New lists use the plant's default currency.
	 */
	protected IPDGeneralPriceList pdGeneralPriceList = null;
	protected IPDGeneralReplacementPrice pdGeneralReplacementPrice = null;
	protected IPDGeneralSalesPrice pdGeneralSalesPrice = null;
	/**
	 * pdCurrency and pdPlant are loaded at the start of the product import, so the plant's country
	 * and default currency can be read afterwards.
	 */
	private IPDCurrency pdCurrency = null;
	private IPDPlant pdPlant = null;
	/**
	 * Supplies the size definitions of a size type. A new product gets one ProductSize for each of
	 * them.
	 */
	private IPDSizeType pdSizeType = null;
	
	/**
	 * Exported XML always uses CRLF line ends and tab indentation, whatever the server platform.
	 */
	private static final String NEWLINE = "\r\n";
	private static final String TAB = "\t";
	private static final String SPACE = " ";
	/**
	 * Name of the subfolder, inside each import directory, that takes successfully processed
	 * files. FOLDER_ERROR takes the failed ones.
	 */
	private static final String FOLDER_DONE = "done";

	private static final String FOLDER_ERROR = "error";
	

	/**
	 * Needs a current session with a language. The locale is the lower-cased language code
	 * combined with the JVM's default country.
	 */
	public AxaptaInterface () {
		session = AppServer.getCurrentSession();
		res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(session.getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));
	}

	/**
	 * Files that fail to parse and files whose import returns false both go to the error folder. A
	 * database exception or a failed move rolls back and also counts the file as not imported.
	 */
	public void importPaymentConditionsFromFromAxapta(PlantProcess plantprocess) throws ServerArchipelException {
		/*	reads the 'CPC_*.xml' files from the IMPDIRPAYMENTAXAPTA folder of the plant
		*	and moves each file to the done or error subfolder
		*/
		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;
		// Counters for the summary written to the Ok log at the end. They count files, not rows.
		int countImported = 0, countNotImported = 0;
		// A bundle without an explicit locale, separate from the session-localized field.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		File importDir, importFiles[];
		String importDirString;
		try {
			// Both logs share the process's log file name and the last-run timestamp. They differ
			// only in the "_Ok" and "_Failed" suffix, and both use the plant's log destination
			// setting.
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
			logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
			importDirString = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "IMPDIRPAYMENTAXAPTA");
			importDir = new File(importDirString);
			// A missing or non-directory path is logged and thrown to the outer catch, so no file
			// is touched. The finally block still ends both logs.
			if (!importDir.isDirectory()) {
				logFailed.addMessageLine(res.getString("msgErrorImpDir"));
				throw new Exception(res.getString("msgErrorImpDir"));
			}
			// The match ignores case, so "cpc_a.Xml" is accepted and "CPC.xml" or "CPCA.xml" are
			// not.
			importFiles = importDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.getName().toUpperCase().startsWith("CPC_") && pathname.getName().toUpperCase().endsWith(".XML"))
						return true;
					return false;
				}
			});
			// Both subfolders must exist before any file is moved. A failure to create one is only
			// logged, and later moves then fail inside moveFile.
			ifNotExistsCreateFolder(importDirString, FOLDER_DONE);
			ifNotExistsCreateFolder(importDirString, FOLDER_ERROR);
			// listFiles returns null when the directory cannot be read. Then only the summary with
			// zero imported is written.
			if (importFiles!=null && importFiles.length>0) {
				File importFile;
				ArrayList updateInfo;
				for (int i=0; i<importFiles.length; i++) {
					importFile = importFiles[i];
					updateInfo = null;
					try {
						// A parse failure skips the database step entirely and sends the file
						// straight to the error folder.
						updateInfo = getPaymentConditionsInfoFromAxaptaFile(importFile, logFailed, res);
					} catch (Exception ex) {
						countNotImported++;
						moveFile(importDirString, FOLDER_ERROR, importFile.getName(), logFailed);
						continue;
					}
					try {
						boolean ret;
						// The commit runs whether the result is true or false. The flag only
						// decides which folder the file goes to and which counter grows.
						boolean imported = pdCustomer.importPaymentConditionsFromFromAxapta(updateInfo, logFailed, res, plantprocess); 
						Transaction.commit();
						if (imported) {
							countImported++;
							moveFile(importDirString, FOLDER_DONE, importFile.getName(), logFailed);
						} else {
							countNotImported++;
							moveFile(importDirString, FOLDER_ERROR, importFile.getName(), logFailed);
						}
						// moveFile only logs a failed rename, so this existence check turns a file
						// still left in the import directory into an exception, which sends it
						// through the rollback branch.
						ret = !importFile.exists();
						if (!ret)
							throw new Exception();
					} catch (Exception ex) {
						// Rolls back whatever is still pending, counts the file as failed and
						// tries once more to move it to the error folder.
						Transaction.rollback();
						countNotImported++;
						moveFile(importDirString, FOLDER_ERROR, importFile.getName(), logFailed);
					}
				}
			}
			// The not-imported line points readers to the failed log's file name for the details.
			logOk.addMessageLine(countImported+" "+res.getString("msgImportFromAxapta_1"));
			if (countNotImported>0)
				logOk.addMessageLine(countNotImported+" "+res.getString("msgImportFromAxapta_2")+" "+res.getString("msgImportFromAxapta_3")+" "+logFailed.getLogFileName());
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Only logs that were actually created are ended. An error while ending them is passed
			// to the handler and not rethrown.
			try {
				if (logFailed != null) logFailed.end();
				if (logOk != null) logOk.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * mkdirs also creates missing parent directories. A failure is only logged and never thrown,
	 * so callers continue either way.
	 */
	private void ifNotExistsCreateFolder(String folderImport, String searchFolder) {
		File dir = new File(folderImport + File.separator + searchFolder);
		if(!dir.exists() || !dir.isDirectory()) {
			boolean ret = dir.mkdirs();
			if(!ret) {
				ExceptionHandlerServer.handleWithLogOnly(null, "Folder can not be created");
			}
		}
	}

	/**
	 * Refuses to overwrite an existing destination. File.renameTo reports failure through its
	 * boolean result, which this turns into an exception carrying both paths.
	 */
	void renameFile(String oldFileName, String newFileName) throws Exception {
		File fold = new File(oldFileName);
		File fnew = new File(newFileName);

		if (fnew.exists())
			throw new Exception("Failed to rename file "+oldFileName+" "+"to"+" "+newFileName+"!"+"Destination file already exists"+".");

		boolean success = fold.renameTo(fnew);
		fnew = null;
		fold = null;
		if (!success)
			throw new Exception("Failed to rename file "+oldFileName+" "+"to"+" "+newFileName+"!");
	}

	/**
	 * The target is folderImport/newFolder/fileName. Any rename failure is written to logFailed
	 * and swallowed, so callers must check for themselves whether the file moved.
	 */
	void moveFile(String folderImport, String newFolder, String fileName, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		String newFileName = folderImport + File.separator + newFolder + File.separator + fileName;
		try {
			renameFile(folderImport + File.separator + fileName, newFileName);
		} catch(Exception ex) {
			logFailed.addMessageLine("Cannot rename file "+folderImport+fileName+" "+"to"+" "+newFileName);
		}
	}

	/**
	 * Scans the file as plain text, line by line, rather than parsing XML. Each key is searched on
	 * every line, so one line may carry several keys, and a later occurrence of a key overwrites
	 * an earlier one. The result lists accountNr, paymentCode, paymentType and bankAccount in that
	 * order. Both failure paths log and throw inside the try, so the handler at the catch decides
	 * what happens. If it returns, the method returns null.
	 */
	private ArrayList getPaymentConditionsInfoFromAxaptaFile(File f, ScheduledProcessLogFile logFailed, ABSResourceBundle res) throws ServerArchipelException {
		BufferedReader buf = null;
		ArrayList al = null;

		try {
			buf = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
			String line = null, accountNr = null, paymentCode = null, paymentType = null, bankAccount = null, value = null;

			// For example, the line <R ACCOUNTNR="A1" PAYMENTTERM="P30"/> fills accountNr with A1
			// and paymentCode with P30 in a single pass.
			while ((line = buf.readLine())!=null) {
				try {
					value = getNodeValue(line.trim(),"ACCOUNTNR=");
					if (value!=null)
						accountNr = value;
					value = getNodeValue(line.trim(),"PAYMENTTERM=");
					if (value!=null)
						paymentCode = value;
					value = getNodeValue(line.trim(),"PAYMENTTYPE=");
					if (value!=null)
						paymentType = value;
					value = getNodeValue(line.trim(),"BANKACCOUNT=");
					if (value!=null)
						bankAccount = value;
				} catch (Exception ex) {
					logFailed.addMessageLine(res.getString("msgImportFromAxapta_8")+" "+f.getName());
					throw new Exception(res.getString("msgImportFromAxapta_8")+" "+f.getName());
				}
			}
			// All four values are required. A file missing even one of them is rejected as a
			// whole.
			if (accountNr!=null && paymentCode!=null && paymentType!=null && bankAccount!=null) {
				al = new ArrayList(4);
				al.add(accountNr);
				al.add(paymentCode);
				al.add(paymentType);
				al.add(bankAccount);
			} else {
				logFailed.addMessageLine(res.getString("msgImportFromAxapta_4")+" "+f.getName());
				throw new Exception(res.getString("msgImportFromAxapta_4")+" "+f.getName());
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The reader is closed whether parsing succeeded or not.
			try {
				if (buf!=null)
					buf.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
		return al;
	}

	/**
	 * Reverses exactly the three escapes that getTextToExport writes. &amp; is replaced first, so
	 * "a &amp;lt; b" becomes "a &lt; b" and then "a < b". Other entities such as &quot; are left
	 * as they are.
	 */
	private String getImportText(String originalText) {
		if (originalText == null)
			return "";
		originalText = originalText.replaceAll("&amp;", "&");
		originalText = originalText.replaceAll("&lt;", "<");
		originalText = originalText.replaceAll("&gt;", ">");
		return originalText;
	}

	/**
	 * The key is found by plain substring search, so it also matches inside a longer name that
	 * ends with it. For ACCOUNTNR="C-1" the value is C-1. A key without a closing quote makes
	 * substring throw.
	 */
	private String getNodeValue(String line, String nodeName) throws Exception {
		// returns the quoted value following nodeName in the line, or null when nodeName is absent
		if(line.indexOf(nodeName)>-1) {
			// Starts the quote search at the key's position, so quotes earlier on the line are
			// ignored.
			int index1 = line.indexOf("\"", line.indexOf(nodeName));
			int index2 = line.indexOf("\"", index1+1);
			return getImportText(line.substring(index1+1, index2));
		}
		return null;
	}                          



	/**
	 * This method imports all the workorders from xml file and MAKES ACTUAL IMPORT in database.
	 * 
	 * @param plantprocess
	 * @throws ServerArchipelException
	 */
	public void importWorkOrdersFromAxapta(PlantProcess plantprocess) throws ServerArchipelException {
		// Both logs start as null so that the finally block ends only the ones that were created.
		ScheduledProcessLogFile logOk = null, // success log file
								logFailed = null; // failed or error log file
		// Captured as a final local so the anonymous file filter below can read it.
		final String plantProcessPlantCode = plantprocess.getPlant().getCode();
		int countImported = 0, countNotImported = 0;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		
		try
			{
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
			logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));

			// If the setting cannot be read, the value 0 is handed to ABSUtil to choose the
			// charset name.
			int chset = 0;
			try
				{
					chset = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "EXPORTCHARSET");
				}
			catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
					chset = 0;
				}
			String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
			// If the setting lookup fails and the handler returns, the path stays null. new
			// File(null) then throws NullPointerException, which ends in the outer catch.
			String importDirAxaptaString = null;
			try
				{
					importDirAxaptaString = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "IMPDIRWOAXAPTA");
				}
			catch (Exception ex)
				{
					ExceptionHandlerServer.handle(ex, res.getString("msgError_getting_system")+" "+"IMPDIRWOAXAPTA");
				}

			File importDirAxapta = new File(importDirAxaptaString);
			// The name must start with WO_, contain _<plantCode>_ after position 0 and end in
			// .XML. For plant 01, "WO_01_12345.xml" matches. The name is upper-cased but the plant
			// code is compared as stored.
			File[] importFiles = importDirAxapta.listFiles(new FileFilter()
				{
					public boolean accept(File pathname)
						{
							if (pathname.getName().toUpperCase().startsWith("WO_") && pathname.getName().toUpperCase().indexOf("_" + plantProcessPlantCode + "_") > 0 && pathname.getName().toUpperCase().endsWith(".XML"))
								return true;
							return false;
						}
				});
			// The done and error subfolders sit inside the import directory. Each processed file
			// is renamed into one of them.
			File doneDir = new File(importDirAxaptaString + File.separatorChar + FOLDER_DONE);
			boolean ret = false;
			if (!doneDir.isDirectory())
				ret = doneDir.mkdir();
			File errorDir = new File(importDirAxaptaString + File.separatorChar + FOLDER_ERROR);
			if (!errorDir.isDirectory())
				ret = ret && errorDir.mkdir();
			if(!ret)
				ExceptionHandlerServer.handleWithLogOnly(null, "Folder can not be created");

			int index = 0;
			// An empty directory counts as one error in the summary and logs the not-found
			// message.
			if (importFiles == null || importFiles.length == 0)
				{
					countNotImported++;
					logOk.addMessageLine(res.getString("msgWOAxaptaNotFoundFiles"));
				}
			for (index = 0; importFiles != null && index < importFiles.length; index++)
				{
					Node nodeWO, nodeWOL;
					// Reset for every file. -1 marks a work order number or id that has not been
					// read yet.
					long woNumber = -1, woID = -1, woNumberFromWOL;
					Date slaDeliveryDate = null, expectedCompletedDate = null, maxSlaDeliveryDate = null, maxExpectedCompletedDate = null;
					String plantCode = null, productCode = null, sizeCode = null, modifCode = null, reasonCode = null, woAxaptaVKONr = null;

					File currentFile = importFiles[index];
					logOk.addMessageLine("Filename: " + currentFile.getName());
					FileInputStream fis = null;
					try
						{
							// External general and parameter entities and external DTD loading are
							// switched off on the parser factory before each parse.
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
							dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							DocumentBuilder docBuilder = dbf.newDocumentBuilder();
							fis = new FileInputStream(currentFile);
							InputSource in = new InputSource(fis);
							// The bytes are decoded with the charset named by the EXPORTCHARSET
							// setting, the same setting the export uses.
							in.setEncoding(charsetName);
							Document doc = docBuilder.parse(in);
							Element el = doc.getDocumentElement();
							NamedNodeMap atr = el.getAttributes();
							// The root's BEDRNR must equal the process's plant code, or the whole
							// file goes to the error folder. A missing attribute fails with a
							// NullPointerException and is logged as illegal contents.
							plantCode = atr.getNamedItem("BEDRNR").getNodeValue();
							if (!plantCode.equals(plantprocess.getPlant().getCode()))
								throw new ServerArchipelException(res.getString("msgWOAxapta1") + " " + plantprocess.getPlant().getCode());

							// getElementsByTagName finds header elements at any depth below the
							// root, in document order.
							NodeList list = el.getElementsByTagName("BLCOrderHeader");

							for (int i = 0; i < list.getLength(); i++)
								{
									nodeWO = list.item(i);
									NamedNodeMap atrWO = nodeWO.getAttributes();
									woNumber = getLongValue(atrWO.getNamedItem("BESTELNR"));
									reasonCode = atrWO.getNamedItem("ORDERTYPE").getNodeValue();
									woAxaptaVKONr = atrWO.getNamedItem("AXAPTAVKONR").getNodeValue();
									// The shown checks treat -1 as no match and -999 as more than
									// one match. Either result aborts the whole file before its
									// commit.
									woID = pdWorkOrder.findWOByNumberForAxapta(woNumber, plantCode);
									if (woID == -1)
										throw new ServerArchipelException("No workorder found for number/plant code " + woNumber + "/" + plantCode);
									if (woID == -999)
										throw new ServerArchipelException("More than 1 workorders found for number/plant code " + woNumber + "/" + plantCode);
									// Writes a header block and a fixed-width column table for
									// this order's lines to the Ok log.
									logOk.addMessageLine("Plant: " + plantCode + "  " + "Order Number" + ": " + woNumber + "  " + "Order Type" + ": " + reasonCode + "  " + "Axapta VKO Number" + ": " + woAxaptaVKONr + "");
									logOk.addMessageLine(ABSUtil.rightPad("-", 96, '-'));
									logOk.addMessageLine(ABSUtil.rightPad("Order Number", 15, ' ') + "  " + ABSUtil.rightPad("Product Code", 12, ' ') + "  " + ABSUtil.rightPad("Size Code", 12, ' ') + "  " + ABSUtil.rightPad("Mod. Code", 10, ' ') + "  " + ABSUtil.rightPad("SLA Del. Date", 10, ' ') + "  " + ABSUtil.rightPad("Expected Date", 10, ' ') + "  " + ABSUtil.rightPad("Status", 15, ' '));
									logOk.addMessageLine(ABSUtil.rightPad("-", 96, '-'));
									// The maxima are reset for each header, so every work order
									// gets the latest dates of its own lines only.
									maxSlaDeliveryDate = null;
									maxExpectedCompletedDate = null;
									// Child nodes include whitespace text nodes. Per DOM their
									// getAttributes() is null, so the check below skips them.
									NodeList list2 = nodeWO.getChildNodes();
									for (int j = 0; j < list2.getLength(); j++)
										{
											nodeWOL = list2.item(j);
											NamedNodeMap atrWOL = nodeWOL.getAttributes();
											if (atrWOL != null)
												{
													woNumberFromWOL = getLongValue(atrWOL.getNamedItem("BESTELNR"));
													// Each line must repeat its header's order number. A
													// mismatch rejects the whole file.
													if (woNumberFromWOL != woNumber)
														throw new ServerArchipelException("Workorder number defined on workorder line does not match workorder number defiend on header  " + woNumber + "/" + woNumberFromWOL);
													productCode = atrWOL.getNamedItem("ARTNR").getNodeValue();
													sizeCode = atrWOL.getNamedItem("MAAT").getNodeValue();
													modifCode = atrWOL.getNamedItem("LMAAT").getNodeValue();
													// An empty attribute yields null. A missing
													// attribute fails with a NullPointerException inside
													// getDateValue, before its own try.
													slaDeliveryDate = getDateValue(atrWOL.getNamedItem("SLADELDAY"));
													expectedCompletedDate = getDateValue(atrWOL.getNamedItem("CONFDELDAY"));
													// The maxima start from the first order line and
													// then track the latest SLA and confirmed dates over
													// all lines.
													if (maxSlaDeliveryDate == null && maxExpectedCompletedDate == null)
														{
															// Since the test needs both maxima to be null, a
															// line whose two dates are both empty leaves the
															// seeding open for the next line.
															maxSlaDeliveryDate = slaDeliveryDate;
															maxExpectedCompletedDate = expectedCompletedDate;
														}
													// The raw attribute text is kept so the log shows
													// the dates exactly as they appear in the file.
													String slaDeliveryDateAsString = atrWOL.getNamedItem("SLADELDAY").getNodeValue();
													String expectedCompletedDateAsString = atrWOL.getNamedItem("CONFDELDAY").getNodeValue();
													// A line that matches no row still lets the file
													// succeed. It is logged as "Row not found" and adds
													// one to the error count.
													int rows = pdWorkOrderLine.updateWorkOrderLineFromAxapta(woNumber, productCode, sizeCode, modifCode, reasonCode, slaDeliveryDate, expectedCompletedDate);
													logOk.addMessageLine(ABSUtil.rightPad(String.valueOf(woNumberFromWOL), 15, ' ') + "  " + ABSUtil.rightPad(productCode, 12, ' ') + "  " + ABSUtil.rightPad(sizeCode, 12, ' ') + "  " + ABSUtil.rightPad(modifCode, 10, ' ') + "  " + ABSUtil.rightPad(slaDeliveryDateAsString, 13, ' ') + "  " + ABSUtil.rightPad(expectedCompletedDateAsString, 13, ' ') + "  " + ABSUtil.rightPad(rows > 0 ? "OK" : "Row not found", 15, ' '));
													countImported += rows;
													if (rows == 0)
														countNotImported++;
													// A strictly later SLA date replaces the stored
													// maximum, so equal dates keep the earlier value.
													if (ABSUtil.compareSQLDates(slaDeliveryDate, maxSlaDeliveryDate) > 0)
														maxSlaDeliveryDate = slaDeliveryDate;
													if (ABSUtil.compareSQLDates(expectedCompletedDate, maxExpectedCompletedDate) > 0)
														maxExpectedCompletedDate = expectedCompletedDate;
												}
										}
									// The header is updated only after all its lines, using the
									// maxima gathered from them.
									pdWorkOrder.updateWorkOrderFromAxapta(woID, woAxaptaVKONr, maxSlaDeliveryDate, maxExpectedCompletedDate);
									logOk.addMessageLine("");
								}
							// One commit covers all headers of the file. Only afterwards is the
							// file moved, and an older copy with the same name in done is deleted
							// first.
							Transaction.commit();
							File doneFile = new File(doneDir.getPath() + File.separatorChar + currentFile.getName());
							if(doneFile.exists())
								{
									boolean deleted = doneFile.delete();
									if(!deleted)
										throw new ServerArchipelException("File " + doneFile.getName() + " cannot be deleted!");
								}
							boolean renamed = currentFile.renameTo(doneFile);
							if(!renamed)
								throw new ServerArchipelException("File" + currentFile.getName() + " cannot be renamed!");
						}
					catch (Exception ex)
						{
							// Any failure for this file rolls back, logs a message, deletes any
							// same-named file in the error folder and moves this file there.
							// Processing then continues with the next file.
							Transaction.rollback();
							countNotImported++;
							// Messages raised on purpose above are logged as written. Parser and
							// other runtime errors get the generic "Illegal contents" text.
							if (ex instanceof ServerArchipelException)
								logOk.addMessageLine(ex.getMessage());
							else
								logOk.addMessageLine("Illegal contents - File is skipped");
							logOk.addMessageLine("");
							File errorFile = new File(errorDir.getPath() + File.separatorChar + currentFile.getName());
							if (errorFile.exists())
								errorFile.delete();
							currentFile.renameTo(errorFile);

						}
					finally
						{
							// The stream is closed after the file has already been renamed in the
							// try or catch.
							if (fis != null)
								{
									try
										{
											fis.close();
										}
									catch (IOException e)
										{
											ExceptionHandlerServer.handle(e);
										}
								}
						}
				}
			// out summary
			logOk.addMessageLine("Errors: " + countNotImported);
			// countImported adds up updated rows, not files, so a file with five matched lines
			// adds five.
			logOk.addMessageLine("Number of rows successfully imported: " + countImported);

		}
		catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		finally
			{
				try
					{
						if (logFailed != null)
							logFailed.end();
						if (logOk != null)
							logOk.end();
					}
				catch (Exception ex)
					{
						ExceptionHandlerServer.handle(ex);
					}
			}
	}

	// returns the ART_ file whose name carries the oldest timestamp
	private File getFirstFile(String importDirAxaptaStr) throws ServerArchipelException
	{
		// Returns null when no ART_ file exists. The product import loop stops on that.
		File firstFile = null;
		File importDirAxapta = new File(importDirAxaptaStr);
		
		// Accepts names starting with ART_ and ending in .XML, ignoring case.
		File[] importFiles = importDirAxapta.listFiles(new FileFilter()
		{
			public boolean accept(File pathname)
			{
				if(pathname.getName().toUpperCase().startsWith("ART_") &&
						pathname.getName().toUpperCase().endsWith(".XML"))
					return true;	
				
				return false;
			}
		});
			
		Timestamp timeStamp, timeStampMin = null;
		String dateStr, timeStr, firstFileName = null,  dateTimeFile;
		int index;
		File currentFile;
		try
		{
			// If listFiles returned null, the loop throws a NullPointerException. The catch below
			// logs it and null is returned.
			for(index = 0;index<importFiles.length;index++)
			{
				currentFile = importFiles[index];
				dateTimeFile = currentFile.getName();
				// Of the last 19 characters of the name, positions 0 to 7 are read as the date and
				// 9 to 13 as the time. Both are joined and parsed by getTimestampFromString2. A
				// name shorter than 19 characters makes substring throw, ending the scan with the
				// file chosen so far.
				dateTimeFile = dateTimeFile.substring(dateTimeFile.length()-19, dateTimeFile.length());
				dateStr = dateTimeFile.substring(0,8);
				timeStr = dateTimeFile.substring(9,14);
				timeStamp  = ABSUtil.getTimestampFromString2(dateStr+timeStr);
				// The first file seeds the minimum. Only a strictly earlier timestamp replaces it,
				// so on a tie the file listed first wins, and listFiles gives no fixed order.
				if(timeStampMin == null)
				{
					timeStampMin = timeStamp;
					firstFile = importFiles[index];
				}	
				if(timeStampMin.compareTo(timeStamp) > 0)
				{
					timeStampMin = timeStamp;
					firstFileName = currentFile.getName();
					firstFile = importFiles[index];
				}	
			}	
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
		return firstFile;
	}
		
	// keeps an already found value, otherwise returns the node text when its "name" attribute equals nameNode
	private String getValueNode(Node nodeArt, String nameNode, String nodeReturnValue)
	{
		// Once a field holds a non-empty value it is returned unchanged, so the first matching
		// element wins for each field name.
		if(!nodeReturnValue.equals(""))
			return nodeReturnValue;
	
		String atrNodeStr = "";
		Node atrNode;
		if(nodeArt.getAttributes() != null)
		{
			atrNode = nodeArt.getAttributes().getNamedItem("name");
			if(atrNode != null)
			{
				// Reads the "name" attribute, which identifies which product field this element
				// carries.
				atrNodeStr = nodeArt.getAttributes().getNamedItem("name").getNodeValue();
			}
		}
		// The comparison is exact and case-sensitive, so a name such as "Maat@" must match
		// including its trailing character. A matching element with no child node makes item(0)
		// return null and the call throw.
		if(atrNodeStr.equals(nameNode))
			return nodeArt.getChildNodes().item(0).getNodeValue();
		else
			return "";
	}

	/**
	 * Builds a new Product from fixed defaults plus the imported values and ids. It adds one
	 * ProductSize for each size definition of the size type and a single finishing method, and an
	 * emblem product when productType is "4". It saves the product, adds three modification groups
	 * for merchandise type 2 with vermaking "1", and ensures a replacement and a sales price for
	 * size "*". Everything is committed together. On failure it rolls back and returns false.
	 */
	private boolean createProductRecords(String artNr, String artName, String artGroup, String softQuality, String kostPrice, String eenheid, String gewight,
  	      	      	      	      	                String color, String maat, String active, String optimaFactor, String abccode, String productType, String vermaking, String tMethod, String restSchema,
  	      	      	      	      	                long productGroupID, long sizeTypeID, long colorID, long softQualityID, long regUnitID, long residualValueID, long currencyID,
  	      	      	      	      	                Plant plant,
  	      	      	      	      	                ScheduledProcessLogFile logFailed) throws ServerArchipelException
	{
		// Set just before the product is created and again before the price lists, so the failed
		// log names the last stage that was reached.
		String msgError = null;	
		try
		{	
			Product product = new Product(); 
			product.setPackingSequence(0);
			product.setCode(artNr);
			product.setPackingAmount((short)1);
			// Only the exact value "I" makes the product inactive. Any other value, including an
			// empty one, leaves it active.
			product.setActive(!(active.equals("I")));
			product.setGarmentSet(false);
			product.setPack(false);
			product.setModel(false);
			product.setOccupancyRelated(false);
			product.setSpecialSize(false);
			product.setVolumeUnits(1.0f);
			
			ProductGroup pg = new ProductGroup(productGroupID);
	
			product.setProductGroup(pg);
			// A weight that is not numeric throws NumberFormatException, which reaches the outer
			// catch and rolls back.
			product.setTheoreticalWeight(Double.valueOf(gewight).doubleValue());
			product.setSizeType(new SizeType(sizeTypeID));
			long idwashProcessID = -1;
			long idSupplier = -1;
			long idSizeCode = -1;
			long idFinMethod = -1;
			float replpriceimportfactor = 1;
			float salespriceimportfactor = 1;
			try
			{
				// Looks up fixed codes for washing process, supplier, size "*" and finishing
				// method. If any lookup or the product group load fails, the method returns false
				// before anything is stored.
				idwashProcessID = HelperService.getIDByCode("WASHINGPROCESS", "CODE", "WASHINGPROCESS_ID", "-");
				idSupplier = HelperService.getIDByCode("SUPPLIER", "SUPPLIERNUMBER", "SUPPLIER_ID", Long.valueOf(114));
				idSizeCode = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
				idFinMethod = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", "-");

				// loadInfo fills pg with the turnover groups that are copied onto the product
				// below.
				pdProductGroup.setPlantID(plant.getID());
				pdProductGroup.loadInfo(pg);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				logFailed.addMessageLine(e.getMessage());
				Transaction.rollback();
				return false;
			}
			// If a factor setting cannot be read it stays 1, and the price equals the cost price.
			try
			{
				replpriceimportfactor = AppServer.getInstance().getFloatSettingValue(plant, "REPLPRICEIMPORTFACTOR");
	
				salespriceimportfactor = AppServer.getInstance().getFloatSettingValue(plant, "SALESPRICEIMPORTFACTOR");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			
			product.setColor(new Color(colorID));
			product.setFabric(new Fabric(softQualityID));
			product.setWashingProcess(new WashingProcess(idwashProcessID));
			product.setSupplier(new Supplier(idSupplier));
			product.setRegistrationUnit(new RegistrationUnit(regUnitID));
			product.setRecordPassiveStock(true);
			// Product type "4" takes passive-stock recording from the EMBLEMSTOCK setting. Every
			// other type keeps the true set just above.
			if(productType.equals("4"))
			{
				try
				{
					boolean emblem = AppServer.getInstance().getBooleanSettingValue(plant, "EMBLEMSTOCK");
					product.setRecordPassiveStock(emblem);
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EMBLEMSTOCK");
				}
			}
			// productType and tMethod were already checked by the caller to parse within 1..5 and
			// 1..3.
			product.setTypeOfMerchandise(Integer.parseInt(productType));
			product.setRentTurnoverGroup(new TurnoverGroup(pg.getRentTurnoverGroup().getID()));
			product.setWashTurnoverGroup(new TurnoverGroup(pg.getWashTurnoverGroup().getID()));
			product.setReplacementTurnoverGroup(new TurnoverGroup(pg.getReplacementTurnoverGroup().getID()));
			product.setSalesTurnoverGroup(new TurnoverGroup(pg.getSalesTurnoverGroup().getID()));
			product.setUniquePoolItem(false);
			product.setExchangeMethod(Integer.parseInt(tMethod));
			product.setFulFillmentGroup(1);
			product.setStoreActiveStockLocation(false);
			product.setBenchmarkRelevant(false);
			product.setLossTurnoverGroup(new TurnoverGroup(pg.getLossTurnoverGroup().getID()));
			product.setAdvanceTurnoverGroup(new TurnoverGroup(pg.getAdvanceTurnoverGroup().getID()));
			product.setCorrectionsTurnoverGroup(new TurnoverGroup(pg.getCorrectionsTurnoverGroup().getID()));
   		 	// The optima factor is rounded to the nearest whole number with Math.round, so "2.5"
   		 	// becomes 3 and "2.4" becomes 2.
   		 	product.setOptimaFactor((int)Math.round(Double.valueOf(optimaFactor).doubleValue()));
   		 	product.setDefaultResidualValueScheme(new ResidualValueScheme(residualValueID));
   		 	product.setABCCode(abccode);
				
			// One description, tagged 'U' in the plant's language, is used for both the short and
			// the long description lists.
			DescriptionObject dob = new DescriptionObject('U',plant.getLanguage(), artName);
			ArrayList descr = new ArrayList();
			descr.add(dob);
			product.setAllDescriptions(descr);
			product.setAllLongDescriptions(descr);
			
			ArrayList prodsizeArray = new ArrayList();
      ArrayList arraySD = new ArrayList();
      try
      {
        // If loading fails, the error is logged and the empty list from above stays, so the
        // product is created without sizes.
        arraySD = pdSizeType.loadAllSizeDefinitions(sizeTypeID,false,-1);
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EMBLEMSTOCK");
      }
      if(arraySD!=null && arraySD.size()>0)
		{
			SizeTypeSizeDefinition sd;
			ProductSize productsize;
			Iterator it = arraySD.iterator();
			// Size sequence numbers start at 1 and follow the order of the loaded definitions.
			short seqNr = 1;
			while (it.hasNext())
			{
				sd = (SizeTypeSizeDefinition)it.next();
				productsize = new ProductSize(sd.getID());
				productsize.setProduct(product);
				productsize.setSequenceNumber(seqNr++);
				productsize.setSpecialSize(false);
				productsize.setPackingAmount(1);
				productsize.setTheoreticalWeight(0);
				productsize.setDbFlag('I');
				prodsizeArray.add(productsize);
			}
			product.setAllProductSizes(prodsizeArray);
		}
			ArrayList pfmArray = new ArrayList();
			// Every new product gets exactly one finishing method, the id looked up for code "-".
			ProductFinishingMethod pfm = new ProductFinishingMethod(idFinMethod);
			pfm.setProduct(product);
			pfm.setDbFlag('I');
			pfmArray.add(pfm);
			product.setAllProductFinishingMethods(pfmArray);
		
    	if(productType.equals("4"))
      {
      	EmblemProduct ep = new EmblemProduct();
      	ep.setEmblemType(3);
      	product.setEmblemProduct(ep);
      }
		
    	// The product is set as its own parent.
    	product.setParentProduct(product);
      msgError = res.getString("msgErrorCreateProd")+": "+artNr;
      // create assigns the product id that the modification and price records below rely on.
      pdProduct.create(product);
      // For merchandise type 2 with vermaking "1", three modification groups are linked with the
      // values 3, 1 and 2. Each is tried on its own, and a failure is only logged and does not
      // stop the others.
      if(product.getTypeOfMerchandise()==2)
      {
        if(vermaking.equals("1"))
        {
		      try
		      {
		      	long idmodificationGroup = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", "BLC");
            pdModification.createProdModification(product.getID(), idmodificationGroup, 3);
          }
          catch (Exception e)
          {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
          }
		      try
		      {
		      	long idmodificationGroup = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", "ALG1");
            pdModification.createProdModification(product.getID(), idmodificationGroup, 1);
          }
		      catch (Exception e)
		      {
		        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		      }
		      try
		      {
		      	long idmodificationGroup = HelperService.getIDByCode("MODIFICATIONGROUP", "CODE", "MODIFICATIONGROUP_ID", "ALG2");
            pdModification.createProdModification(product.getID(), idmodificationGroup, 2);
		      }
		      catch (Exception e)
		      {
		        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		      }
    		}
      }
    // Looks for the code "1" list with price type 3. If none exists the list is created and a
    // price is always added. Otherwise a price is added only when the product has none for size
    // "*".
    msgError = res.getString("msgErrorCreateGeneralPriceList");
	SelectionCriteria sc = new SelectionCriteria();
	sc.addCondition("code", 1, "1", 9);
	sc.addCondition("pricetype", 1, Integer.valueOf(3), 9);
	ArrayList priceLists = pdGeneralPriceList.getCollection(sc);
	// The cost price times the factor, rounded to the invoice decimals of the plant's default
	// currency. Cost "12.345" with factor 1.5 gives 18.5175, which is 18.52 at two decimals.
	double newPrice = Double.valueOf(kostPrice).doubleValue()*replpriceimportfactor;
        newPrice = ABSUtil.round(newPrice,plant.getCountry().getDefaultCurrency().getInvoiceAmountDecimals());

        boolean creategrp = false;
        GeneralPriceList gpl = null;
        if(priceLists==null || priceLists.size()==0)
        {
            gpl = new GeneralPriceList();
            gpl.setCode("1");
            gpl.setPriceType(3);
            gpl.setPriceIndexCode("");
            gpl.setAutoPriceUpdate(true);
            gpl.setActive(true);
            gpl.setDescription(res.getString("msgGeneralPriceList"));
            gpl.setCurrency(new Currency(currencyID));
            pdGeneralPriceList.create(gpl);
            creategrp = true;
        }
        else
        {
            gpl = (GeneralPriceList)priceLists.get(0);
            ArrayList grpArray = pdGeneralReplacementPrice.getGeneralReplPrice(gpl.getID(),product.getID(), idSizeCode);
            if(grpArray==null || grpArray.size()==0)
                creategrp = true;
        }
        if(creategrp)
        {
            GeneralReplacementPrice grp = new GeneralReplacementPrice();
            grp.setGeneralPriceList(gpl);
            grp.setProduct(product);
            grp.setSizeDefinition(new SizeDefinition(idSizeCode));
            grp.setPrice(newPrice);
            // The start date is the current day at the moment of import.
            grp.setStartDate(new java.sql.Date(System.currentTimeMillis()));
            pdGeneralReplacementPrice.create(grp);
        }

        // Same find-or-create pattern for the code "1" list with price type 4, which takes sales
        // prices.
        sc = new SelectionCriteria();
	sc.addCondition("code", 1, "1", 9);
	sc.addCondition("pricetype", 1, Integer.valueOf(4), 9);
	priceLists = pdGeneralPriceList.getCollection(sc);
	gpl = null;
	creategrp = false;
	if(priceLists==null || priceLists.size()==0)
	{
	  gpl = new GeneralPriceList();
	  gpl.setCode("1");
	  gpl.setPriceType(4);
	  gpl.setPriceIndexCode("");
	  gpl.setAutoPriceUpdate(true);
	  gpl.setActive(true);
	  gpl.setDescription(res.getString("msgGeneralSalesPriceList"));
	  gpl.setCurrency(new Currency(currencyID));
	  pdGeneralPriceList.create(gpl);

	  creategrp = true;
	}
	else
	{
	  gpl = (GeneralPriceList)priceLists.get(0);
	  ArrayList gspArray = pdGeneralSalesPrice.getGeneralSalesPrice(gpl.getID(),product.getID(), idSizeCode);
	  if(gspArray==null || gspArray.size()==0)
	    creategrp = true;
	}

	newPrice = Double.valueOf(kostPrice).doubleValue()*salespriceimportfactor;
	if(creategrp)
	{
	  GeneralSalesPrice gsp = new GeneralSalesPrice();
	  gsp.setGeneralPriceList(gpl);
	  gsp.setProduct(product);
	  gsp.setSizeDefinition(new SizeDefinition(idSizeCode));
                gsp.setPrice(newPrice);
	  gsp.setStartDate(new java.sql.Date(System.currentTimeMillis()));
	  pdGeneralSalesPrice.create(gsp);
	}
			
			
		// This single commit covers the product, its sizes, modifications, lists and prices. The
		// catch below rolls all of them back together.
		Transaction.commit();
		
		}
		catch (Exception e)
		{
			// Logs the current stage message, rolls back and returns false. The caller then moves
			// the whole file to the error folder.
			logFailed.addMessageLine(msgError);
			Transaction.rollback();
			ExceptionHandlerServer.handle(e);
			return false;
		}
		return true;
	}

	/**
	 * Loads an existing product by code and overwrites a subset of its fields: active, group,
	 * weight, size type, color, fabric, registration unit, exchange method, optima factor,
	 * residual scheme, ABC code and descriptions. It then stores the product and creates or
	 * updates its replacement and sales prices for size "*". The changes are committed together.
	 * Fields such as washing process, supplier, sizes and finishing methods are not touched.
	 */
	private boolean updateProductRecords(String artNr, String artName, String artGroup, String softQuality, String kostPrice, String eenheid, String gewight,
                                         String color, String maat, String active, String optimaFactor, String abccode, String productType, String vermaking, String tMethod,
	        	                           String restSchema,
        	                           long productGroupID,
        	                           long sizeTypeID,
        	                           long colorID,
        	                           long softQualityID,
        	                           long regUnitID,
        	                           long residualValueID,
        	                           long currencyID,
        	                           Plant plant,
                    	                 ScheduledProcessLogFile logFailed) throws ServerArchipelException
	{

	  String msgError = "";
    long prodID = -1;
    Product product = null;
    try
		{
      // Prepared before the lookup, so a product code that does not exist is reported with this
      // message.
      msgError = res.getString("msgProductErr")+artNr+" "+res.getString("msgdoesnotexist");
      prodID = HelperService.getIDByCode("PRODUCT","CODE","PRODUCT_ID",artNr);
      product = new Product(prodID);
      // A business unit carrying this plant is put on the session before the load when the session
      // has none.
      if(session.getCurrentBusinessUnit()==null)
      {
        BusinessUnit bu = new BusinessUnit();
        bu.setPlant(plant);
        session.setBusinessUnit(bu);
      }
      pdProduct.load(product);
    }
    catch(Exception e)
    {
    	logFailed.addMessageLine(msgError);
      Transaction.rollback();
      ExceptionHandlerServer.handle(e);
      return false;
    }

		try
		{
      product.setActive(!(active.equals("I")));
			ProductGroup pg = new ProductGroup(productGroupID);

			product.setProductGroup(pg);
			product.setTheoreticalWeight(Double.valueOf(gewight).doubleValue());
      product.setSizeType(new SizeType(sizeTypeID));
      long idSizeCode = -1;
      float replpriceimportfactor = 1;
      float salespriceimportfactor = 1;
      msgError = res.getString("msgErrorUpdateProd");
			try
			{
  			// A failed lookup of size "*" rolls back and returns false. It writes only to the
  			// server log, not to logFailed.
  			idSizeCode = HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID","*");
  	  }
      catch (Exception e)
      {
        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        Transaction.rollback();
        return false;
      }
			try
			{
				replpriceimportfactor = AppServer.getInstance().getFloatSettingValue(plant, "REPLPRICEIMPORTFACTOR");

				salespriceimportfactor = AppServer.getInstance().getFloatSettingValue(plant, "SALESPRICEIMPORTFACTOR");
      }
  		catch (Exception e)
  		{
  		  ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
  		}

			product.setColor(new Color(colorID));
			product.setFabric(new Fabric(softQualityID));
			product.setRegistrationUnit(new RegistrationUnit(regUnitID));
			if(productType.equals("4"))
			{
				try
				{
					boolean emblem = AppServer.getInstance().getBooleanSettingValue(plant, "EMBLEMSTOCK");
					product.setRecordPassiveStock(emblem);
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EMBLEMSTOCK");
				}
			}
			product.setExchangeMethod(Integer.parseInt(tMethod));
   		product.setOptimaFactor((int)Math.round(Double.valueOf(optimaFactor).doubleValue()));
   		product.setDefaultResidualValueScheme(new ResidualValueScheme(residualValueID));
   		product.setABCCode(abccode);

      DescriptionObject dob = new DescriptionObject('U',plant.getLanguage(), artName);
      ArrayList descr = new ArrayList();
      descr.add(dob);
      product.setAllDescriptions(descr);
      product.setAllLongDescriptions(descr);

      // The product is stored before any price work, within the same transaction as the prices.
      pdProduct.store(product);

        SelectionCriteria sc = new SelectionCriteria();
	sc.addCondition("code", 1, "1", 9);
	sc.addCondition("pricetype", 1, Integer.valueOf(3), 9);
	ArrayList priceLists = pdGeneralPriceList.getCollection(sc);
        GeneralPriceList gpl = null;
        double newPrice = Double.valueOf(kostPrice).doubleValue()*replpriceimportfactor;
        newPrice = ABSUtil.round(newPrice,plant.getCountry().getDefaultCurrency().getInvoiceAmountDecimals());
        // Only the assignment on the next line belongs to the else. The price lookup after it runs
        // both for a newly created list and for an existing one.
        if(priceLists==null || priceLists.size()==0)
        {
            gpl = new GeneralPriceList();
            gpl.setCode("1");
            gpl.setPriceType(3);
            gpl.setPriceIndexCode("");
            gpl.setAutoPriceUpdate(true);
            gpl.setActive(true);
            gpl.setDescription(res.getString("msgGeneralPriceList"));
            gpl.setCurrency(new Currency(currencyID));
            pdGeneralPriceList.create(gpl);
        }
        else
            gpl = (GeneralPriceList)priceLists.get(0);
            ArrayList grpArray = pdGeneralReplacementPrice.getGeneralReplPrice(gpl.getID(),product.getID(), idSizeCode);
            if(grpArray==null || grpArray.size()==0)
            {
                GeneralReplacementPrice grp = new GeneralReplacementPrice();
                grp.setGeneralPriceList(gpl);
                grp.setProduct(product);
                grp.setSizeDefinition(new SizeDefinition(idSizeCode));
                grp.setPrice(newPrice);
                grp.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                pdGeneralReplacementPrice.create(grp);
            }
            else
            {
                GeneralReplacementPrice grp = (GeneralReplacementPrice)grpArray.get(0);
                // Both sides are rounded the same way, so the price is stored only when the
                // rounded value has really changed.
                if(grp.getPrice()!=newPrice)
                {
                    grp.setPrice(newPrice);
                    pdGeneralReplacementPrice.store(grp);
                }
            }
				
            sc = new SelectionCriteria();
            sc.addCondition("code", 1, "1", 9);
            sc.addCondition("pricetype", 1, Integer.valueOf(4), 9);
            priceLists = pdGeneralPriceList.getCollection(sc);
            gpl = null;
            if(priceLists==null || priceLists.size()==0)
            {
                gpl = new GeneralPriceList();
                gpl.setCode("1");
                gpl.setPriceType(4);
                gpl.setPriceIndexCode("");
                gpl.setAutoPriceUpdate(true);
                gpl.setActive(true);
                gpl.setDescription(res.getString("msgGeneralSalesPriceList"));
                gpl.setCurrency(new Currency(currencyID));
                pdGeneralPriceList.create(gpl);
            }
            else
            {
                gpl = (GeneralPriceList)priceLists.get(0);
            }
            ArrayList grsArray = pdGeneralSalesPrice.getGeneralSalesPrice(gpl.getID(),product.getID(), idSizeCode);
            // The sales price is also rounded to the currency's invoice decimals before it is
            // compared or stored.
            newPrice = Double.valueOf(kostPrice).doubleValue()*salespriceimportfactor;
            newPrice = ABSUtil.round(newPrice,plant.getCountry().getDefaultCurrency().getInvoiceAmountDecimals());
            if(grsArray==null || grsArray.size()==0)
            {
                GeneralSalesPrice grs = new GeneralSalesPrice();
                grs.setGeneralPriceList(gpl);
                grs.setProduct(product);
                grs.setSizeDefinition(new SizeDefinition(idSizeCode));
                grs.setPrice(newPrice);
                grs.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                try
                {
                pdGeneralSalesPrice.create(grs);
                }
                catch(Exception e){ throw new ServerArchipelException(e.getMessage()); }
            }
            else
            {
                GeneralSalesPrice grs = (GeneralSalesPrice)grsArray.get(0);
                if(grs.getPrice()!=newPrice)
                {
                    grs.setPrice(newPrice);
                    pdGeneralSalesPrice.store(grs);
                }
            }
		Transaction.commit();
		
		}
         catch (Exception e)
         {
           // Logs the stage message with the article number, rolls back the product and price
           // changes and returns false.
           logFailed.addMessageLine(msgError+": "+artNr);
           Transaction.rollback();
           ExceptionHandlerServer.handle(e);
           return false;
         }
		return true;
	}


	/**
	 * This method imports all the products from the xml files and MAKES ACTUAL IMPORT in database.
	 * 
	 * @param plantprocess
	 * @throws ServerArchipelException
	 */
	
	public void importProductsFromAxapta(PlantProcess plantprocess) throws ServerArchipelException
	{
 		// The plant and currency loads run before the try, so their failures go straight to the
 		// caller and no log is created.
 		ScheduledProcessLogFile logOk = null, logFailed = null;
 		pdPlant.load(plantprocess.getPlant());
 		pdCurrency.load(plantprocess.getPlant().getCountry().getDefaultCurrency());
 		// The default currency id is passed on so that new price lists are created in it.
 		long currencyID = plantprocess.getPlant().getCountry().getDefaultCurrency().getID();
 		

		int countImported = 0;
		int countNotImported = 0;
		String msgError = null;
		int settingLogDestination = -1;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		try
      {
			try
			{
				// If the setting cannot be read, -1 is used for both logs. These logs are also
				// tied to the process job's id.
				settingLogDestination = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "LOGDESTINATION");
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting LOGDESTINATION");
				settingLogDestination = -1;
			}
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, plantprocess.getAbsLogProcessJob().getID(),settingLogDestination);
         logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3, plantprocess.getAbsLogProcessJob().getID(),settingLogDestination);

          int chset = 0;
			try
			{
				chset = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "EXPORTCHARSET");
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting EXPORTCHARSET");
				chset = 0;
			}
         	String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
         	String importDirAxaptaString = null;
			try
			{
				importDirAxaptaString = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "IMPDIRARTIKEL");
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex,res.getString("msgError_getting_system")+" "+"IMPDIRARTIKEL");
			}

            File importDir = new File(importDirAxaptaString);
            if (!importDir.isDirectory())
            	{
            		logFailed.addMessageLine(res.getString("msgErrorImpDir"));
            		throw new Exception(res.getString("msgErrorImpDir"));
            	}
            // Unlike the work order import, a done or error folder that cannot be created aborts
            // the run before any file is read.
            File doneDir = new File(importDirAxaptaString + File.separatorChar + FOLDER_DONE);
            if (!doneDir.isDirectory())
            {
            	boolean created = doneDir.mkdir();
            	if(!created)
            		throw new ServerArchipelException("File " + doneDir.getName() + " cannot be created!");
            }
            File errorDir = new File(importDirAxaptaString + File.separatorChar + FOLDER_ERROR);
            if (!errorDir.isDirectory())
            {
            	boolean created = errorDir.mkdir();
            	if(!created)
            		throw new ServerArchipelException("File " + errorDir.getName() + " cannot be created!");
            }
            // Checks that the fixed codes used for new products exist. msgError is set before each
            // lookup so the outer catch logs the one that failed.
            long id;
            msgError = res.getString("msgErrorWashingProcess");
            id = HelperService.getIDByCode("WASHINGPROCESS", "CODE", "WASHINGPROCESS_ID", "-");
            msgError = res.getString("msgErrorSupplier");
            id = HelperService.getIDByCode("SUPPLIER", "SUPPLIERNUMBER", "SUPPLIER_ID", Long.valueOf(114));
            msgError = res.getString("msgErrorFinishingMethod");
            id = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", "-");
            msgError = "";
            if (msgError!=null && !msgError.equals(""))
            {
            	logFailed.addMessageLine(msgError);
            	throw new Exception(msgError);
            }

          // Takes the oldest file first and looks again after each file is done. Every file leaves
          // the directory for done or error, or the loop exits through an exception, so processing
          // ends once the directory is empty.
          File currentFile = getFirstFile(importDirAxaptaString); //put file to eval
        
          countNotImported = 0;
            while(currentFile!=null)
            {
              // The file name goes to both logs, so the failed log groups article errors under
              // their file.
              logOk.addMessageLine("Filename: "+currentFile.getName());
              logFailed.addMessageLine("Filename: "+currentFile.getName());
              
              FileInputStream fis = null;
              try
            {

            	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            	DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            	// This message covers failures while reading and parsing the file, until an
            	// article step replaces it.
            	msgError = res.getString("msgErrorInFile");
            	fis = new FileInputStream(currentFile);
            	InputSource in = new InputSource(fis);
            	in.setEncoding(charsetName);
            	Document doc = docBuilder.parse(in);
            	Element el = doc.getDocumentElement();
            	// Each child of the root that has child nodes is one article. Whitespace text
            	// nodes have none and are skipped.
            	NodeList list = el.getChildNodes();
            	for(int i = 0;i<list.getLength();i++)
            		{
            			Node nodeArt = list.item(i);
            			NodeList x = nodeArt.getChildNodes();
            			if(x.getLength()==0)
            				continue;
                          // Every field starts empty for each article, which getValueNode relies
                          // on to keep the first value it finds.
                          String soortMutatie = "";
                          String artNr = "";
                          String artName = "";
                          String artGroup = "";
                          String softQuality = "";
                          String kostPrice = "";
                          String eenheid = "";
                          String gewight = "";
                          String color = "";
                          String maat = "";
                          String active = "";
                          String optimaFactor = "";
                          String abccode = "";
                          String productType = "";
                          String vermaking = "";
                          String tMethod = "";
                          String restSchema = "";
            			for(int j = 0;j<x.getLength();j++)
            			{
            				Node nodeChArt = x.item(j);
            				// Whitespace text nodes have no attributes and are skipped.
            				if(nodeChArt.getAttributes() != null)
            				{
                  				soortMutatie =  getValueNode(nodeChArt,"Soort mutatie", soortMutatie);
                  				artNr = getValueNode(nodeChArt, "Artikelnummer",artNr);
                  				artName = getValueNode(nodeChArt, "Artikelnaam",artName);
                  				artGroup = getValueNode(nodeChArt, "Artikelgroep",artGroup);
                  				softQuality = getValueNode(nodeChArt, "Stofkwaliteit",softQuality);
                  				kostPrice = getValueNode(nodeChArt, "Kostprijs",kostPrice);
                  				eenheid = getValueNode(nodeChArt, "Eenheid",eenheid);
                  				gewight = getValueNode(nodeChArt, "Gewicht",gewight);
                  				color = getValueNode(nodeChArt, "Kleur",color);
                  				maat = getValueNode(nodeChArt, "Maat@",maat);
                  				active = getValueNode(nodeChArt, "Actief@",active);
                  				optimaFactor = getValueNode(nodeChArt, "Optima factor",optimaFactor);
                  				abccode = getValueNode(nodeChArt, "Waarde ABC-code",abccode);
                  				productType = getValueNode(nodeChArt, "Producttype",productType);
                  				vermaking = getValueNode(nodeChArt, "Vermaking@",vermaking);
                  				tMethod = getValueNode(nodeChArt, "Teruglevermethode",tMethod);
                  				restSchema = getValueNode(nodeChArt, "Restwaardeschema",restSchema);
            				        }
            			    }
            			// "N" creates a new product and "W" updates an existing one. Any other
            			// value rejects the file.
            			if(soortMutatie.equals("N") || soortMutatie.equals("W"))
       						   {
                         // Each lookup is preceded by its own message, so a failing lookup logs
                         // which code does not exist.
                         msgError = res.getString("msgErrorArtGroup")+" "+artGroup+" "+res.getString("msgdoesnotexist");
       						      long productGroupID = HelperService.getIDByCode("PRODUCTGROUP","CODE","PRODUCTGROUP_ID",artGroup);
                         msgError = res.getString("msgFabricCode")+" "+softQuality+" "+res.getString("msgdoesnotexist");
       						      long softQualityID = HelperService.getIDByCode("FABRIC","CODE","FABRIC_ID",softQuality);
                         msgError = res.getString("msgRegistrationUnit")+" "+eenheid+" "+res.getString("msgdoesnotexist");
       						      long regUnitID = HelperService.getIDByCode("REGISTRATIONUNIT","CODE","REGISTRATIONUNIT_ID",eenheid);
                         msgError = res.getString("msgColorCode")+" "+color+" "+res.getString("msgdoesnotexist");
       						      long colorID = HelperService.getIDByCode("COLOR","CODE","COLOR_ID",color);
                         msgError = res.getString("msgSize")+" "+maat+" "+res.getString("msgdoesnotexist");
       						      long sizeTypeID = HelperService.getIDByCode("SIZETYPE","CODE","SIZETYPE_ID",maat);
                         
       						      // Values that are not numeric throw NumberFormatException while
       						      // msgError still holds the size message from above. Values out
       						      // of range get the product type or exchange method message.
       						      if(Integer.parseInt(productType)<1 || Integer.parseInt(productType)>5)
       						      {
       						          msgError = res.getString("msgProductType");
       						          throw new Exception(msgError);
       						      }
       						      if(Integer.parseInt(tMethod)<1 || Integer.parseInt(tMethod)>3)
       						      {
       						          msgError = res.getString("msgExchangeMethod");
       						          throw new Exception(msgError);
       						      }
           						  msgError = res.getString("msgResidualScheme")+" "+restSchema+" "+res.getString("msgdoesnotexist");
       						      long residualValueID = HelperService.getIDByCode("RESIDUALVALUESCHEME","CODE","RESIDUALVALUESCHEME_ID",restSchema);
       						      
       						      // check product desc length
       						      if(artName.length()>30)
       						      {
       						        msgError = res.getString("msgProductDesc")+" "+artNr+" "+artName;
       						        throw new Exception(msgError);
                              }
       						      // Cleared so that failures inside createProductRecords or
       						      // updateProductRecords, which write their own log lines, are not
       						      // logged a second time here.
       						      msgError = "";
       						      if(soortMutatie.equals("N"))
       						      {
            						  // A false result ends the file. Articles processed earlier
            						  // in the same file have already been committed by those
            						  // methods and stay in the database, even though the file
            						  // moves to error.
            						  if(!createProductRecords(artNr, artName, artGroup, softQuality, kostPrice, eenheid, gewight,
          	      	      	      	      	      	          color, maat, active, optimaFactor, abccode, productType, vermaking, tMethod, restSchema,
            	      	      	      	      	      	      	productGroupID,	sizeTypeID,	colorID, softQualityID, regUnitID, residualValueID, currencyID,
            	      	      	      	      	      	      	plantprocess.getPlant(),
            	      	      	      	      	      	          logFailed))
									           throw new Exception("");
       						        }
            					    else
           						  {
								        if(!updateProductRecords(artNr, artName, artGroup, softQuality, kostPrice, eenheid, gewight,
          	      	      	      	      	      	            color, maat, active, optimaFactor, abccode, productType, vermaking, tMethod,restSchema,
           	      	      	      	      	      	            productGroupID, sizeTypeID, colorID, softQualityID, regUnitID, residualValueID, currencyID,
           	      	      	      	      	      	            plantprocess.getPlant(),
           	      	      	      	      	      	            logFailed))
									           throw new Exception("");
            					  }
       					    }
            			    else
            			    {
       						    msgError = res.getString("msgErrorSoortMutatie");
       						    throw new Exception(msgError);
            			    }
            		}
            		
              	 	// The file moves to done only after every article succeeded. An older file
              	 	// with the same name in done is replaced.
              	 	File doneFile = new File(doneDir.getPath() + File.separatorChar + currentFile.getName());
            		if(doneFile.exists())
            		{
            			boolean deleted = doneFile.delete();
            			if(!deleted)
            				throw new ServerArchipelException("File " + doneFile.getName() + " cannot be deleted!");
            		}
            		boolean renamed = currentFile.renameTo(doneFile);
            		if(!renamed)
            			throw new ServerArchipelException("File " + currentFile.getName() + " cannot be renamed!");
                  logOk.addMessageLine(res.getString("msgSuccesImport"));
                  logOk.addMessageLine("");
                  countImported++;
            		
              
            }
          catch (Exception ex)
          {
          		// Logs the pending message if there is one, counts the file, clears the message
          		// and moves the file to error. If that move also fails, the exception leaves the
          		// loop for the outer catch.
          		if(msgError!=null && !msgError.equals(""))
          	  	logFailed.addMessageLine(msgError);
      	  		logFailed.addMessageLine("");

          	 	countNotImported++;
          	 	msgError = "";
          	 	File errorFile = new File(errorDir.getPath() + File.separatorChar + currentFile.getName());
        		if(errorFile.exists()) errorFile.delete();
        		if(!currentFile.renameTo(errorFile))
        			throw new ServerArchipelException("File " + currentFile.getName() + " cannot be renamed!");
            logOk.addMessageLine(res.getString("msgErrorImport"));
            logOk.addMessageLine("");
          }
          	finally
          	{
          		if(fis!=null)
          		{
          			try
          			{
          				fis.close();
          			}
          			catch (IOException e)
          			{
          				ExceptionHandlerServer.handle(e);
          			}
          		}
          	}
          	// Picks the next oldest file. The file just handled has already been moved out.
          	currentFile = getFirstFile(importDirAxaptaString);
          }
          logOk.addMessageLine(countImported+" "+res.getString("msgImportedFiles"));
          logOk.addMessageLine(countNotImported+" "+res.getString("msgNotImportedFiles"));
          // Any rejected file makes the run end through the outer catch, so the handler is told
          // even though the summary lines were written.
          if(countNotImported>0)
              throw new Exception("");
       }
		catch(Exception ex)
			{
			  // The message may be empty here, because it is cleared after each article and each
			  // failed file.
			  if(msgError!=null)
	          	logFailed.addMessageLine(msgError);
                      ExceptionHandlerServer.handle(ex);
		}
		finally
			{
				try
				{
					if(logFailed!=null) logFailed.end();
					if(logOk!=null) logOk.end();
                }
				catch (Exception ex)
				{
					ExceptionHandlerServer.handle(ex);
                }
		}
	}

	/**
	 * A missing attribute passes null, and the call fails with NullPointerException, which is not
	 * rewritten here. A value that is not numeric becomes an exception naming the attribute.
	 */
	private long getLongValue(Node node)
	throws Exception
	{
		try
		{
			return Long.parseLong(node.getNodeValue());
		}
		catch (NumberFormatException nfe)
		{
			throw new Exception(node.getNodeName()+" "+"is not a number!");
		}
	}

	/**
	 * Empty text returns null. Otherwise the dd-mm-yyyy parts are read as day, month and year, and
	 * the month is converted with fromABSToJavaMonth because Calendar counts months from 0. The
	 * time of day stays at the moment of parsing. Calendar is lenient by default, so a day of 32
	 * rolls over into the next month. Fewer than three parts or a part that is not numeric gives
	 * an error naming the attribute.
	 */
	private Date getDateValue(Node node) throws Exception
	{
		if(node.getNodeValue().equals("")) return null;
		try
		{
                    // format dd-mm-yyyy
			String d = node.getNodeValue();
            String[] dt = d.split("-");
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(dt[2]));
			cal.set(Calendar.MONTH, ABSUtil.fromABSToJavaMonth(Integer.parseInt(dt[1])));
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dt[0]));
			return new Date(cal.getTime().getTime());
		}
		catch (Exception nfe)
		{
			throw new Exception(node.getNodeName()+" "+"is not a valid date!");
		}
	}
	
	
	/**
	 * Same export without a dialog code. null is passed on to the progress listener.
	 */
	public void exportWorkOrdersToAxapta(CallbackObject pl, ArrayList workOrders) throws ServerArchipelException 
	{       
		exportWorkOrdersToAxapta(pl, workOrders, null);
	}

	public void exportWorkOrdersToAxapta(CallbackObject pl, ArrayList workOrders, String dialogCode) throws ServerArchipelException 
	{       
		// A null or empty list returns before any progress listener is created.
		if (workOrders == null || workOrders.size() < 1)
			return;
		
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ExportWorkOrdersToAxapta", session, true);
		File exportedWOFile = null;
		try 
		{			
			String exportDirAxapta = null;			
			try 
			{
				// The export directory comes from the plant of the session's current business
				// unit.
				exportDirAxapta = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRWOAXAPTA");
			} 
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex,res.getString("msgError_getting_system")+" "+"EXPDIRWOAXAPTA");
			}
			proxyPL.startProcess();
			// The progress bar has one unit per work order and advances once for each, whether it
			// succeeded or failed.
			proxyPL.setNoOfUnitsBar(workOrders.size());
		
			WorkOrder workOrder;
			
			for(Iterator it = workOrders.iterator(); it.hasNext() ;) 
			{							
				workOrder = (WorkOrder)it.next();
				exportedWOFile = null;
				
				try 
				{	
					// For each order: write the file, release stock reservations when
					// getDeliverFrom() is 2, mark the order as exported, then commit. Only
					// ServerArchipelException is caught here, which rolls back and deletes the
					// file. Any other exception ends the whole loop through the outer catch.
					exportedWOFile = exportWorkOrderToAxapta(workOrder.getID(), res, exportDirAxapta);					
					if(workOrder.getDeliverFrom() == 2)
						pdWorkOrder.updateStockReservationsPerGradeForCancel(workOrder.getID());					
					pdWorkOrder.updateWorkOrderAfterExportToAxapta(workOrder);
					Transaction.commit();
					proxyPL.setMessage("Work order "+workOrder.getWorkOrderNumber()+" "+"exported successfully.");
				} 
				catch (ServerArchipelException ex)
				{
					Transaction.rollback();
					if(exportedWOFile != null)
						exportedWOFile.delete();
					proxyPL.setMessage("Fail to export work order "+workOrder.getWorkOrderNumber());
				}		
				proxyPL.incrementBar();
			}
		} 
		catch (Exception ex)
		{
	       	ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			// The listener is ended in every case, including early failures.
			proxyPL.endProcess(session);
		}
	}
		
	/**
	 * Escapes & first so the later replacements are not escaped again. Double quotes become spaces
	 * because values are written inside double-quoted attributes, so A<"B" becomes A&lt; B
	 * followed by a space. getImportText reverses the three entity escapes but not the quotes.
	 */
	private String getTextToExport(String originalText) 
	{
		if(originalText == null)
			return "";
    	originalText = originalText.replaceAll("&", "&amp;");
      	originalText = originalText.replaceAll("<", "&lt;");
      	originalText = originalText.replaceAll(">", "&gt;");
      	originalText = originalText.replaceAll("\"", " ");
      	return originalText;
	}
	
	/**
	 * Expects exactly nine info elements, in the order read below, with the order's lines as the
	 * ninth. Any other size is treated as a failure. The File object is assigned before the stream
	 * opens, so the caller gets it back for deletion if writing fails later, as long as the
	 * handler returns.
	 */
	private File exportWorkOrderToAxapta(long workOrderID, ABSResourceBundle res, String exportDirAxapta) throws ServerArchipelException 
	{
		String fileName = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		File exportedWOFile = null;
		try 
		{
			ArrayList woInfo = pdWorkOrder.getWorkOrderInfoToExportToAxapta(workOrderID);
			
			if(woInfo != null && woInfo.size() == 9) 
			{
				String workOrderNumber = (String)woInfo.get(0);
				String plantCode = (String)woInfo.get(1);
				String reasonCode = (String)woInfo.get(2);
				String customerNumber = (String)woInfo.get(3);
				String customerName = getTextToExport((String)woInfo.get(4));
				String routeNumber = (String)woInfo.get(5);
				String serviceTeamCode = (String)woInfo.get(6);
				String plantDepartmentCode = (String)woInfo.get(7);
				ArrayList woLines = (ArrayList)woInfo.get(8);
				
				int chset = 0;
				try
				{
					chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting EXPORTCHARSET");
					chset = 0;
				}
				// The same EXPORTCHARSET setting drives both the writer and the encoding named in
				// the XML declaration, so the two always agree.
				String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
				
				// The name WO_<plant>_<number>.xml follows the same pattern the work order import
				// accepts, and an existing file of that name is overwritten.
				fileName = "WO_" + plantCode + "_" + workOrderNumber + ".xml"; 			
				exportedWOFile = new File(exportDirAxapta+File.separatorChar+fileName);
				fos = new FileOutputStream(exportedWOFile.getAbsolutePath(), false);
				osw = new OutputStreamWriter(fos, charsetName);
				osw.write("<?xml version=\"1.0\" encoding =\""+ charsetName +"\"?>"+NEWLINE+
						  "<BLCBestelling BerichtNummer=\""+workOrderNumber+"\""+SPACE+
						                                  "BEDRNR=\""+getTextToExport(plantCode)+"\">"+NEWLINE);

				// Only some values are passed through getTextToExport. The order, customer, route
				// and service team values are written as they are.
				osw.write(TAB+"<BLCOrderHeader"+SPACE+  
										  "BEDRNR=\""+getTextToExport(plantCode)+"\""+SPACE+
										  "BESTELNR=\""+workOrderNumber+"\""+SPACE+
										  "ORDERTYPE=\""+getTextToExport(reasonCode)+"\""+SPACE+
										  "KLANTNR=\""+customerNumber+"\""+SPACE+
										  "KLANTNAAM=\""+customerName+"\""+SPACE+
										  "ROUTE=\""+routeNumber+"\""+SPACE+
										  "LIJNNR=\""+getTextToExport(plantDepartmentCode)+"\""+SPACE+
										  "SERVMED=\""+serviceTeamCode+"\""+">"+NEWLINE);
				
				ArrayList woLineInfo;
				String productCode, sizeCode, modificationCode, qty;
				double qtyD;
				for(Iterator it = woLines.iterator(); it.hasNext();)
				{
					woLineInfo = (ArrayList)it.next();
					productCode = (String)woLineInfo.get(0);
					sizeCode = (String)woLineInfo.get(1);
					modificationCode = (String)woLineInfo.get(2);
					qty = (String)woLineInfo.get(3);		
					// Double.valueOf throws on a quantity that is not numeric, which rejects the
					// whole order.
					qtyD = Double.valueOf(qty);
					// Lines with zero or negative quantity are left out. The header is written
					// even when no line remains.
					if(qtyD>0) 
					{
						osw.write(TAB+TAB+"<BLCOrderDetail"+SPACE+
								  "BESTELNR=\""+workOrderNumber+"\""+SPACE+
								  "ARTNR=\""+getTextToExport(productCode)+"\""+SPACE+
								  "MAAT=\""+getTextToExport(sizeCode)+"\""+SPACE+
								  "LMAAT=\""+getTextToExport(modificationCode)+"\""+SPACE+
								  "AANTAL=\""+qty+"\""+SPACE+
								  ">"+NEWLINE);
						osw.write(TAB+TAB+"</BLCOrderDetail>"+NEWLINE);
					}
				}
				osw.write(TAB+"</BLCOrderHeader>"+NEWLINE);
				osw.write("</BLCBestelling>"+NEWLINE);
			}
			else 
			{
				throw new Exception("Fail to get work order info to export.");
			}
		} 
		catch (Exception ex)
		{
	       	ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try 
			{
				// Closing the writer first flushes its buffered characters into the file stream.
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();	
			} 
			catch (Exception ex)
			{
		       	ExceptionHandlerServer.handle(ex);			
			}
		}
		return exportedWOFile;
	}
	
	/**
	 * The invoice export runs entirely in pdARTransaction with the given plant process.
	 */
	public void exportInvoicesToAxapta(PlantProcess plantprocess) throws ServerArchipelException
 	{
		pdARTransaction.exportInvoicesToAxapta(plantprocess);
 	}
}
