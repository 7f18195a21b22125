/*
 * Imports stock counts taken on hand-held terminals and exports the customer data those terminals
 * need, all as text files under the dictionary location. importCountsFromHHt moves data/hscan.odb
 * aside to hscan.old and reads the copy line by line. A header line selects customer and
 * department, may update the department occupancy, picks the count day, marks earlier delivery
 * variations of some origins processed and creates an internet order per distribution point; each
 * following product line turns norm minus counted amount into a delivery variation. Every import
 * step is written to the ScheduledProcessLogFile held in the log field for that run, while both
 * exports write zero-padded codes into EXP and report through a progress callback.
 */
package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyServerUI;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**************************************************************************
 * HHTImport 																**
 * 																		  **
 * - Deleting coming delivery										  	  **
 * 																		  **
 * 																		  	**
 **************************************************************************/

@Service
@Scope(value="prototype")
public class HHTImportExport implements MethodObject {

	/**
	 * Used by both export methods to load the customer and all days; the import calls the static
	 * code lookups of HelperService instead.
	 */
	private HelperService helperService;
	
	/**
	 * Separator placed between the parts of progress messages in the exports.
	 */
	private final static String SPACE = " ";
	/**
	 * When not null, the import sends its final summary message here; otherwise the summary goes
	 * to the server log.
	 */
	private static ProxyServerUI serverUI = null;
	/**
	 * Taken from AppServer when the instance is created; each export passes it to endProcess of
	 * its progress listener.
	 */
	private  Session session = AppServer.getCurrentSession();
	private IPDDepartment pdDepartment;
	private IPDCustomer pdCustomer;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDStockCountSchedule pdStockCountSchedule;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDInternetOrder pdInternetOrder;
	/**
	 * Created anew at the start of each import run and ended in that run's last finally block;
	 * every import message goes through it.
	 */
	private ScheduledProcessLogFile log = null;
	/**
	 * Supplies the localized texts, looked up by key, for all log and progress messages.
	 */
	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	
	
	/**
	 * Processes one plant process run; with a null plantprocess it returns without doing anything.
	 * A failure of the existence check or of the rename that throws is logged and rethrown, so the
	 * method ends before reading; problems with a single customer, department or product are
	 * logged, clear importOK and let reading go on with the next line.
	 */
	@SuppressWarnings("deprecation")
	public void importCountsFromHHt(PlantProcess plantprocess) 
	throws Exception {

		// Today as a java.sql.Date; it is the reference for choosing the count day, the default
		// delivery date and the date of each internet order created.
		Date currentDate = new Date(Calendar.getInstance().getTime().getTime()); 
		// Stays -1 when the plant process has no job attached, and the log file is then opened
		// with that value.
		long absLogProcessJobID = -1; 

		if (plantprocess != null){
			
			AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob(); 
			if (absLogProcessJob != null){
				absLogProcessJobID = absLogProcessJob.getID();
			}
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()); 
			// The log file name comes from the process, its run label from the last run timestamp,
			// and its destination from a setting of the plant.
			log = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),ABSUtil.getTimestampToString(plantprocess.getLastRun()),absLogProcessJobID, settingLogDestination);

			String btrievePath = ABSUtil.getDictionaryLoc();
			// Common base for both names: the ".odb" extension is the incoming file, the ".old"
			// extension the copy it is renamed to and then read from.
			btrievePath += File.separatorChar+"data"+File.separatorChar+"hscan.";


			String pathPlusExt = btrievePath+"odb";

			// Number of delivery variations written for the current header line; it is logged and
			// reset at each header, and the count for the last header is logged in the finally
			// block.
			int noLines = 0;
			// Cleared by any failed lookup, parse or missing norm; it only decides which summary
			// message is shown at the end.
			boolean importOK = true;

			/* Check that the import file exists and can be read */
			File f = new File(pathPlusExt);
			FileReader fre1 = null;
			BufferedReader bufIne1 = null;
			try {

				// A missing file raises an exception that the catch below writes to the run log
				// and rethrows, so nothing is renamed and the method ends.
				if (!f.exists()){
					String msg = res.getString("msgProcessError_FileDoesNotExist") + ": " + pathPlusExt;
					ExceptionHandlerServer.addToLog(res.getString("Error") + " " + msg);
					throw new ServerArchipelException(msg);
				}else{
					fre1 = new FileReader(f);
					bufIne1 = new BufferedReader(fre1);
					String lne1 = null;
					// One line is read only to prove the file opens and reads; its content is
					// discarded and the reader is closed in the finally below, before the rename.
					lne1 = bufIne1.readLine();
				}
			} catch (Exception ex){
				String msg = res.getString("Error") + " " + ex.getMessage();
				log.addMessageLine(msg);
				throw ex;
			} finally {
				try {
					if (bufIne1 != null){
						bufIne1.close();
					}
					if (fre1 != null){
						fre1.close();
					}
				} catch (IOException ex){
					ExceptionHandlerServer.handle(ex);
				}
			}

			/* Rename file */
			try {

				File fold = new File(btrievePath+"old");
				// Any copy from an earlier run is deleted first so the rename can take the ".old"
				// name; after the move, a later run finds an ".odb" file only if a new one was
				// delivered.
				fold.delete();
				f.renameTo(new File (btrievePath+"old"));

			} catch (Exception ex){
				String msg = res.getString("Failed_to_rename_file");
				log.addMessageLine(msg);
				throw ex;
			}



			// From here on the run reads the renamed copy, not the original path.
			f = new File(btrievePath+"old");


			/* Start reading old file */

			boolean newErrorLog = true;
			FileReader fr = null;
			BufferedReader bufIn = null;
			try{

				fr = new FileReader(f);
				bufIn = new BufferedReader(fr);

				// Three opening lines of the run log: the date, the input path and the current
				// time.
				String msg1  = "HHT Import log for " + currentDate + "\r\n";
				String msg2  = "Import file = " + pathPlusExt + "\r\n";
				String msg3  = "\r\n" + Calendar.getInstance().getTime().toString() + "\r\n";

				log.addMessageLine(msg1);
				log.addMessageLine(msg2);
				log.addMessageLine(msg3);


				String line = null; 
				String dummy = null;
				// Customer code of the last header with leading zeros removed; null until the
				// first header is read.
				String oldCustomer = null; 
				long custId = 0; 
				long deptID = 0; 
				long productID = 0;


				// These objects are created once per run and refilled for every line, so values
				// from an earlier header or product line stay in them until overwritten.
				Department department = new Department(); 
				Customer customer = new Customer();
				DistributionPoint distributionPoint = new DistributionPoint(); 
				DistributionPoint firstDistributionPoint = new DistributionPoint(); 
				DeliveryVariations deliveryVariations = new DeliveryVariations();
				ProductListPerDistributionPoint plpdp =  new ProductListPerDistributionPoint();

				// The first distribution point with a norm for the product supplies these three
				// values for a new delivery variation.
				SizeDefinition firstSizeDefinition = new SizeDefinition(); 
				FinishingMethod firstFinishingMethod = new FinishingMethod(); 
				Product product = new Product();
				// Recomputed at each header that gets as far as choosing a count day.
				Date deliveryDate = currentDate;

				// Weekday number of today in the ABS numbering, compared with the day numbers of
				// the count schedule.
				int currentDayNo = ABSUtil.getABSDayOfWeek(currentDate);
				// Count day of the current department; 0 means none, and product lines are skipped
				// while it is 0, including any before the first header.
				int countDayNo = 0;
				Day day; 
				// Distribution points of the current department, loaded at the header and reused
				// by each of its product lines.
				ArrayList allDP = null;
				
				// Cleared when a header fails, which makes the product lines below it skipped
				// until the next header.
				boolean lineOK = true;
				boolean productOK = true;
				try
				{								

					// Each line is fixed-width. Columns 11-12 hold "BG" on a header line. A header
					// line has the customer in 0-5, the department in 7-9 and the occupancy in
					// 14-16. A product line has the product code in 11-16 and the counted amount
					// in 18-21. A blank line is skipped; a shorter line is padded with spaces to
					// these columns, so a missing field reads as blank and is rejected as such.
					while ((line = bufIn.readLine()) != null){
						if (line.trim().length() == 0) continue;
						line = String.format("%-22s", line);
						
						
						String msg4 = null; 
						
						// Columns 11-12 decide the line type; any line without "BG" there is
						// treated as a product line.
						dummy = line.substring(11,13);
						/*BG Line*/
						if (dummy.equals("BG")){

							lineOK = true;
							// The closing count of the previous header is logged before the
							// counter is reset; the first header has no previous one.
							if (oldCustomer != null) {

								msg4 = "\t\t" + res.getString("Imported") + " "
								+ noLines + " " + res.getString("lines_") + "\r\n";

								log.addMessageLine(msg4);
							}
							noLines = 0;

							dummy = line.substring(0,6);
							// Leading zeros are stripped, so for example "000123" is looked up as
							// "123".
							dummy = HelperTools.trimLeadingChar(dummy, '0');
							// The customer is only looked up and loaded again when the code
							// differs from the previous header or was not found there (custId 0).
							// Consecutive headers for the same customer reuse custId and customer.
							if ((oldCustomer == null) || !dummy.equals(oldCustomer) || custId == 0){

								msg4 = res.getString("Customer_") + " " +dummy + " ";
								log.addMessageLine(msg4);

								oldCustomer = dummy;

								try {
									custId = HelperService.getIDByCode("CUSTOMER", "LEGACYCUSTOMERNUMBER", "CUSTOMER_ID", dummy);
								} catch (Exception e){

									msg4 ="\r\n\t\t" + res.getString("Customer_not_found_") + "\r\n";
									log.addMessageLine(msg4);

									ExceptionHandlerServer.handle(e,res.getString("Import_HHT"),res.getString("Customer_not_found_"),false,true);
									// Resetting custId to 0 makes the next header look this
									// customer up again even when its code is the same.
									custId = 0;
									lineOK = false;
									importOK =false;
								}
								if (lineOK){
									// The loaded customer decides below whether the occupancy
									// column is applied.
									customer.setID(custId); 
									try{
										pdCustomer.loadInfo(customer);

										msg4 = customer.getName() +"\r\n";
										log.addMessageLine(msg4);

									} catch(Exception e){

										msg4 ="\t\t" + res.getString("Customer_not_loaded_") + "\r\n";
										log.addMessageLine(msg4);
										ExceptionHandlerServer.handle(e,res.getString("Import_HHT"),res.getString("Customer_not_loaded_"),false,true);
										lineOK = false;
										importOK =false;
									}
								}
							}
							if (lineOK){
								dummy = line.substring(7,10);
								// The department code is stripped of leading zeros, e.g. "005"
								// becomes "5", and the lookup below is limited to rows with the
								// current customer id.
								dummy = HelperTools.trimLeadingChar(dummy, '0');

								msg4 ="\t" + res.getString("Department_") + " " +dummy + " ";
								log.addMessageLine(msg4);

								try {

									deptID = HelperService.getIDByCode("DEPARTMENT",
											"DEPARTMENT_ID", "LEGACYDEPARTMENTCODE",
											dummy, "CUSTOMER_ID", Long.valueOf(custId));


									// The occupancy column is applied only for customers flagged
									// for occupancy import. It is stored and committed only when
									// it differs from the stored value. A non-numeric column is
									// logged and the counts of the department are still imported.
									if(customer.isImportOccupancyHHT()){
										department.setID(deptID);
										pdDepartment.load(department);
										short oldOccupancy = department.getOccupancy();
										dummy = line.substring(14,17);
										// Example: stored occupancy 45 and column "050" give 50,
										// which is stored and logged as changed; with "045" only
										// the description and 45% are logged. A blank column makes
										// parseShort throw, handled by the NumberFormatException
										// catch below.
										if (oldOccupancy != Short.parseShort(dummy)){

											msg4 =department.getDescription() + "\r\n";
											log.addMessageLine(msg4);
											department.setOccupancy(Short.parseShort(dummy));
											try{
												pdDepartment.store(department);

												// Each change is committed on its own, so a failure
												// here rolls back only this occupancy update.
												Transaction.commit();

												msg4 = "\t\t" + res.getString("Changed_occupancy") + " " +
												oldOccupancy +  res.getString("to") + " " + Short.parseShort(dummy) + "\r\n";
												log.addMessageLine(msg4);
											}catch(Exception e){
												Transaction.rollback();
												msg4 = "\t\t" + res.getString("Occupancy_of") + "\r\n";
												log.addMessageLine(msg4);

												ExceptionHandlerServer.handle(e,res.getString("Import_HHT"),res.getString("Occupancy_of1"),false,true);

											}
										}else{


											msg4 =department.getDescription() + " " + Short.parseShort(dummy) + "%" +"\r\n";
											log.addMessageLine(msg4);

										}
									}

								} catch (ServerArchipelException e){

									// A department not found for this customer clears lineOK, so
									// its product lines are skipped.
									msg4= "\r\n\t\t" + res.getString("Department_not_found_") + "\r\n";
									log.addMessageLine(msg4);
									ExceptionHandlerServer.handle(e,res.getString("Import_HHT"),res.getString("Department_not_found_1"),false,true);
									lineOK = false;
									importOK =false;
								} catch (NumberFormatException e){

									// lineOK stays true here, so the department's counts are still
									// imported.
									msg4 = "\t\t" + res.getString("Occupancy_of") + "\r\n";
									log.addMessageLine(msg4);
									ExceptionHandlerServer.handle(e,res.getString("Import_HHT"),res.getString("Occupancy_of1"),false,true);
									importOK =false;
								}
								if (lineOK){

									try{
										ArrayList countDays = (ArrayList) pdStockCountScheduleDist.getCountingDaysForDepartment(deptID);
										// Sorting puts the counting days in the natural order of
										// Day before the scan below, which stops at the first day
										// whose number is above today's.
										Collections.sort(countDays);
										Iterator itday = countDays.iterator(); 
										day = null;
										countDayNo = 0;
										while (itday.hasNext()) {
											Day next = (Day) itday.next();
											// Keeps the last day not later than today. Example:
											// count days 2 and 5 in that order and today 4 give
											// count day 2; today 5 gives 5.
											if (next.getDayNumber() <= currentDayNo){
												day = next;
												countDayNo = day.getDayNumber();
											}else{
												break; 
											}

										}

										// No count day up to today, e.g. days 2 and 5 with today
										// 1: the last day of the list, 5, is used and the day
										// variable stays null.
										if (countDayNo == 0 && countDays.size() > 0){
											countDayNo = ( ((Day) countDays.get(countDays.size()-1)).getDayNumber()) ; 
										}

										if (countDayNo > 0){
											deliveryDate = currentDate;
											if (countDayNo == currentDayNo){
												// Today is the count day: delivery stays today when
												// the department is packed today, otherwise it moves
												// to tomorrow. Example: today 2, count day 2, not
												// packed, so delivery is tomorrow.
												if (!(pdStockCountScheduleDist.isDepartmentPackedOnDay(deptID, day.getID()))){
													deliveryDate = HelperTools.getDatePlusDays(currentDate, 1);
												}
											}
										}else{ 
											// The department has no counting days; countDayNo
											// remains 0 so its product lines are skipped.
											deliveryDate= null;
										}
									} catch (Exception e){
										ExceptionHandlerServer.handle(e,res.getString("Import_HHT"),res.getString("Error_determining"),false,true);
										msg4 = "\t\t" + res.getString("Import_HHT") + " " + dummy + " " + res.getString("Error_determining") + "\r\n";
										log.addMessageLine(msg4);
										lineOK = false;
										importOK =false;
									}
									if (lineOK){
										try {
											// All distribution points of the department, with the
											// second argument true; the list stays in allDP for
											// the product lines.
											allDP = pdDistributionPoint.loadAll(deptID, true);

											SelectionCriteria sc = new SelectionCriteria();
											// Condition 0 holds the distribution point id and is
											// overwritten with setValue(0, ...) for each point in
											// the loop; the other four conditions select origins
											// 1, 3, 6 and 7.
											sc.addCondition("distributionpoint_id", 1, distributionPoint.getID(), 9);
											sc.addCondition("origin", 2, Integer.valueOf(1), 9);
											sc.addCondition("origin", 2, Integer.valueOf(3), 9);
											sc.addCondition("origin", 2, Integer.valueOf(6), 9);
											sc.addCondition("origin", 2, Integer.valueOf(7), 9);

											Iterator it = allDP.iterator(); 
											boolean firstDelete = false;
											while (it.hasNext()){

												distributionPoint = (DistributionPoint) it.next();
												sc.setValue(0, distributionPoint.getID());
												ArrayList delVar = pdDeliveryVariations.getCollection(sc);

												Iterator itd = delVar.iterator();
												while (itd.hasNext()){
													deliveryVariations = (DeliveryVariations) itd.next();
													// Matching variations are marked processed and
													// stored rather than removed; each is committed
													// separately, so one failure rolls back only that
													// record and the loop continues.
													deliveryVariations.setProcessed(true);
													try{
														pdDeliveryVariations.store(deliveryVariations);
														Transaction.commit();

														// Logs the "deleted" message once per header, on the
														// first successful store.
														if (!firstDelete){
															msg4 = "\t\t" + res.getString("Deleted_old_delivery") + "\r\n";
															log.addMessageLine(msg4);
															firstDelete = true;
														}
													}catch (Exception ex){
														Transaction.rollback();
														msg4 = "\t\t" + res.getString("Error_processing") + ex.getMessage() +"\r\n";
														log.addMessageLine(msg4);
														ExceptionHandlerServer.handle(ex,res.getString("Import_HHT"),res.getString("Error_processing"),false,true);
													}
												}
												// One internet order with status 3, dated today, is
												// created and committed for every distribution point
												// of the department, whether or not any variation
												// was found.
												InternetOrder io = new InternetOrder(); 
												io.setStatus(3);
												io.setDate(currentDate); 
												io.setDistributionPoint(distributionPoint);
												try {
													pdInternetOrder.create(io);
													Transaction.commit();
												} catch (Exception e){
													Transaction.rollback();
													msg4 = "\t\t" + res.getString("ErrorCreatingInternetOrder") + e.getMessage()+"\r\n";
													log.addMessageLine(msg4);
													ExceptionHandlerServer.handle(e,res.getString("Import_HHT"),res.getString("ErrorCreatingInternetOrder"),false,true);
												}
											}

										} catch (Exception e){
											ExceptionHandlerServer.handle(e,res.getString("Import_HHT"),res.getString("Error_getting"),false,true);
											msg4 = "\t\t" + res.getString("Import_HHT") + " " + dummy + " " + res.getString("Error_getting") + "\r\n";
											log.addMessageLine(msg4);
											lineOK = false;
											importOK =false;
										}
									}
								}	
							}
							/* Product line */	
						}else if (lineOK && (countDayNo > 0) ){

							// Reached only when the last header succeeded and its department has a
							// count day.
							productOK = true;
							dummy = line.substring(11,17);
							// The product code in columns 11-16 loses its leading zeros, e.g.
							// "000042" becomes "42"; parseInt below only checks that what remains
							// is numeric.
							dummy = HelperTools.trimLeadingChar(dummy, '0');
							try {

								Integer.parseInt(dummy);
							}catch(Exception ex){

								msg4 = "\t\t" + res.getString("tproxyPL_Message14") + " " + dummy + " "+ res.getString("not_found_") +"\r\n";
								log.addMessageLine(msg4);
								ExceptionHandlerServer.handle(ex,res.getString("Import_HHT"),res.getString("tproxyPL_Message14")+dummy+res.getString("not_found_"),false,true);
								productOK = false;
								importOK =false;
							}
							if (productOK){
								try {

									// The code is tried first with the LEGACYPRODUCTCODE column
									// and, only if that lookup throws, with the CODE column; both
									// failing marks the product as not found.
									productID = HelperService.getIDByCode("PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", dummy);
									product.setID(productID);
								} catch(Exception e){
									try {
										productID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", dummy);
										product.setID(productID);
									}catch(Exception ex){

										msg4 = "\t\t" + res.getString("tproxyPL_Message14") + " " + dummy + " "+ res.getString("not_found_") +"\r\n";
										log.addMessageLine(msg4);
										ExceptionHandlerServer.handle(ex,res.getString("Import_HHT"),res.getString("tproxyPL_Message14")+ " " + dummy + " "+ res.getString("not_found_"),false,true);
										productOK = false;
										importOK =false;
									}
								}
							}
							if (productOK){

								Iterator itdp = allDP.iterator();
								// Sum over all distribution points of the norm amount for the
								// count day; a point whose total cannot be read adds nothing and
								// only its error is logged.
								int productAmount = 0;
								boolean first = true;
								while (itdp.hasNext()){
									distributionPoint = (DistributionPoint) itdp.next();
									// plpdp serves as the query object; once a norm record is
									// found, that returned record is what gets refilled for the
									// remaining points.
									plpdp.setProduct(product);
									plpdp.setDistributionPoint(distributionPoint);
									try{
										productAmount += pdProductListPerDistributionPoint.getTotalAmountForDay(plpdp,countDayNo);
									} catch(Exception ex){
										ExceptionHandlerServer.handle(ex,res.getString("Import_HHT"),res.getString("Error_getting_norm"),false,true);
									}
									if (first){
										try{
											// Asked only until one point returns a norm record;
											// that point's distribution point, size definition and
											// finishing method are kept for the new variation.
											plpdp = pdProductListPerDistributionPoint.getNormStockForDipAndProduct(distributionPoint.getID(), productID);
											if (plpdp != null){
												first = false; 
												firstDistributionPoint = plpdp.getDistributionPoint(); 
												firstSizeDefinition = plpdp.getSizeDefinition(); 
												firstFinishingMethod = plpdp.getFinishingMethod(); 
											}else{
												plpdp = new ProductListPerDistributionPoint(); 
											}
										} catch (Exception ex){
											ExceptionHandlerServer.handle(ex,res.getString("Import_HHT"),res.getString("Error_getting_norm1"),false,true);
										}
									}

								}

								// first still true means no distribution point had a norm record
								// for the product.
								if (first){
									//import is not allowed so don't add deliveryvariation. 

									msg4 = "\t\t" + res.getString("There_is_no_norm") + " " + dummy + ".\r\n";
									log.addMessageLine(msg4);
									productOK = false;
									importOK =false;
								};

								if (productOK){

										// A null delivery date writes no variation.
										if (deliveryDate != null){
											try{
												
												// Counted amount from columns 18-21; the variation
												// is norm minus count. Example: norm total 30 and
												// count 12 give 18; count 35 gives -5; count 30
												// gives 0, and nothing is written.
												int amount = Integer.parseInt(line.substring(18, 22).trim());
												amount=-amount;
												productAmount+=amount;
												if (productAmount != 0) {
													deliveryVariations.setAmount(productAmount);
													deliveryVariations.setDeliveryDate(deliveryDate);
													deliveryVariations.setDistributionPoint(firstDistributionPoint);
													deliveryVariations.setFinishingMethod(firstFinishingMethod);
													deliveryVariations.setFixedAmount(false);
													// Origin 2 differs from the origins 1, 3, 6 and 7
													// selected at a header.
													deliveryVariations.setOrigin(2);
													deliveryVariations.setPackingNote(null);
													deliveryVariations.setProcessed(false);
													deliveryVariations.setProduct(product);
													deliveryVariations.setReference(null);
													deliveryVariations.setSizeDefinition(firstSizeDefinition);
													try {
														// When create throws, the same values go to
														// updateNotProcessedStockCountDeliveryVariation; the
														// line counts in noLines if either call commits, and
														// only when both fail is it rolled back and logged.
														pdDeliveryVariations.create(deliveryVariations);
														Transaction.commit();
														noLines++;

													} catch (Exception uce){
														try {
															pdDeliveryVariations.updateNotProcessedStockCountDeliveryVariation(deliveryVariations);
															Transaction.commit();
															noLines++;

														} catch (Exception exc){
															Transaction.rollback();

															msg4 = "\t\t" + res.getString("Error_creating") + " " + product.getCode() + "\r\n";
															log.addMessageLine(msg4);
															ExceptionHandlerServer.handle(exc,res.getString("Import_HHT"),res.getString("Error_creating1") + " " + product.getID(),false,true);
														}
													}

												}	
											}catch (Exception e1){
												// A count that is not a number, including blank
												// columns, lands here; it goes to the server log
												// only and does not clear importOK.
												ExceptionHandlerServer.handle(e1);
											}

										} 	
									}
								}
									
							
						}
					}
					
				}catch (IOException ex){
					// A read error ends the loop; the finally block below still logs the count,
					// closes the reader and ends the log.
					ExceptionHandlerServer.handle(ex);
				}

			}catch(ServerArchipelException ex){
				ExceptionHandlerServer.handle(ex);
			}finally
			{
				// Logs the count of the last header; when the file held no header this is 0.
				String msg4 = "\t\t" + res.getString("Imported") + " "
				+ noLines + " " + res.getString("lines_") + "\r\n";
				log.addMessageLine(msg4);

				try{
					if (bufIn != null){
						bufIn.close();
					}
					if (fr != null){
						fr.close();
					}
				} catch (IOException ex){
					ExceptionHandlerServer.handle(ex);
				}
				
				// importOK picks between the success and failure summary; serverUI decides where
				// it goes.
				if (!importOK){
					if (serverUI != null){
						serverUI.addMessage(res.getString("Import_HHT_counts_NOT"));
					}else{
						ExceptionHandlerServer.addToLog(res.getString("Import_HHT_Import_HHT"));
					}
				}else{
					if (serverUI != null){
						serverUI.addMessage(res.getString("Import_HHT_counts"));
					}else{
						ExceptionHandlerServer.addToLog(res.getString("Import_HHT_Import_HHT1"));
					}
				}
				
				
				try {
					// Ends the run log; a failure here is only written to the server log.
					if (log != null) {
						log.end();
					}
					
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex,"");
				}
			

			}
		}
	}
		
	
	/**
	 * Writes four files into EXP under the dictionary location for one customer: HRELHC.ODB with
	 * number and name, HDAGHC.ODB with all days, HAFDHC.ODB with the customer's departments and
	 * HARTHC.ODB with their products, each once. Fields are separated by tab characters; most
	 * failures set a progress message and return, and the finally block closes the writers and
	 * ends the progress process.
	 */
	public void exportFixedInfoToHHT(CallbackObject progress, long customerID) 
	throws ServerArchipelException {

		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		// f is reused for the first three files: the writers of the first two are closed after
		// writing, and the third, like f1 for products, is closed in the finally block.
		FileWriter fw1 = null, fw2 = null, fw3 = null, fw4 = null;
		BufferedWriter f = null, f1 = null;
		try{
			proxyPL.startProcess();

			String path = ABSUtil.getDictionaryLoc();
			path += File.separatorChar+"EXP"+File.separatorChar;

			File dir = new File(path);

			if (!dir.isDirectory()){
				// The EXP folder is created when missing; mkdirs builds parent folders too.
				dir.mkdirs();
			}

			// Ids of products already written to HARTHC, so a product shared by several
			// distribution points or departments appears once.
			ArrayList productList = new ArrayList();
			ArrayList<Day> days; 
			Customer customer;
			try {
				customer = helperService.genericLoad(customerID, Customer.class);
			}catch(Exception e){
				proxyPL.setMessage(res.getString("tproxyPL_Message"));
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			try {
				fw1 = new FileEncodingWriter(path + "HRELHC.ODB");
				f = new BufferedWriter(fw1);
			}catch(Exception ex){
				proxyPL.setMessage(res.getString("tproxyPL_Message1") + SPACE + ex.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(ex);
				return;
			}
			
			// The customer number is the legacy number or, when that is null or empty, the plain
			// number, left-padded with zeros to 6; "123" becomes "000123", and a value longer than
			// 6 ends the export.
			String customer_nr = customer.getLegacyCustomerNumber(); 
			if (customer_nr == null || customer_nr.equals("")) {
				customer_nr = String.valueOf(customer.getNumber());
			}
			while (customer_nr.length() < 6){
				customer_nr = "0" + customer_nr;
			}
			if (customer_nr.length() > 6){
				proxyPL.setMessage(res.getString("tproxyPL_Message2") + SPACE + customer_nr + SPACE + res.getString("tproxyPL_Message3"));
				proxyPL.endProcess(session);
				return;
			}
		
			String customer_name = customer.getName();
			// Names are cut to 25 characters, as are department and product descriptions below.
			if (customer_name.length() > 25){
				customer_name = customer_name.substring(0,25);
			}

			try {
				f.write(customer_nr);
				// write(9) writes a single tab character, not the digit 9.
				f.write(9);
				f.write(customer_name);
				// HRELHC gets a single line with no line break; closing flushes it to the file.
				f.close();
				
			} catch(Exception e){
				proxyPL.setMessage("\t" + res.getString("proxyPL_Message4") + SPACE + e.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			


			try {
				fw2 = new FileEncodingWriter(path + "HDAGHC.ODB");
				f = new BufferedWriter(fw2);
			}catch(Exception ex){
				proxyPL.setMessage("\t" + res.getString("proxyPL_Message5") + SPACE + ex.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(ex);
				return;
			}
			
			try {
				// All days, each written as its number, a tab and its description in the
				// customer's language, or nothing when there is none.
				days = helperService.genericGetAll(null, Day.class);
				
			}catch(Exception e){
				proxyPL.setMessage("\t" + res.getString("proxyPL_Message6"));
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			if (days != null){
				try{
					Iterator<Day> it=days.iterator();
					Day day;
					while (it.hasNext()){
						day = it.next();
						f.write(String.valueOf(day.getDayNumber()));
						f.write(9);
						if(day.getDescription(customer.getLanguage()) != null){
							f.write(day.getDescription(customer.getLanguage()).getDescription());
						}else
							f.write("");
						f.newLine();
					}
					f.close();
				} catch (Exception e){
					proxyPL.setMessage(res.getString(" proxyPL_Message") + " " + e.getMessage());
					proxyPL.endProcess(session);
					ExceptionHandlerServer.handle(e);
					return;
				}
			}

			try {
				fw3 = new FileEncodingWriter(path + "HAFDHC.ODB");
				f = new BufferedWriter(fw3);
			}catch(Exception ex){
				proxyPL.setMessage("\t" + res.getString("proxyPL_Message7") + SPACE + ex.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(ex);
				return;
			}
			
			try {
				fw4  = new FileEncodingWriter(path + "HARTHC.ODB");
				f1 = new BufferedWriter(fw4);
			}catch(Exception ex){
				proxyPL.setMessage("\t" + res.getString("proxyPL_Message8") + SPACE + ex.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(ex);
				return;
			}
			
			ArrayList departments=null; 
			try {
				// When the departments cannot be read, only a message is set; HAFDHC and HARTHC
				// stay empty and the success message is still shown.
				departments = pdStockCountSchedule.getAllDeptForCustomer(customerID);
			}catch(Exception e){
				proxyPL.setMessage("\t" + res.getString("proxyPL_Message9"));
			}
			
			if (departments != null){
				try{
					Iterator it = departments.iterator();
					while (it.hasNext()){
						Department dep = (Department) it.next();
						String dep_nr = dep.getLegacyDepartmentCode();	
						// The department code is the legacy code or the number; a code that is not
						// an integer or is longer than 3 characters is skipped with a message,
						// before any padding.
						if (dep_nr == null || dep_nr.equals("")) {
							dep_nr = String.valueOf(dep.getNumber());
						}
						try {
							Integer.parseInt(dep_nr);
						} catch (NumberFormatException e){
							proxyPL.setMessage(res.getString("tproxyPL_Message10") + " " + dep_nr + " " + res.getString("tproxyPL_Message11"));

							continue;
						}
						if (dep_nr.length() > 3){
							proxyPL.setMessage(res.getString("tproxyPL_Message10") + " " + dep_nr + " " + res.getString("tproxyPL_Message12"));

							continue;
						}

						f.write(customer_nr);
						f.write(9);
						// Example: code "7" and occupancy 85 are written as "007" and "085".
						while (dep_nr.length() < 3){
							dep_nr = "0" + dep_nr;
						}

						f.write(dep_nr);
						f.write(9);
						String descr = dep.getDescription();
						if (descr.length() > 25){
							descr = descr.substring(0,25);
						}
						f.write(descr);
						f.write(9);
						String occupancy = String.valueOf(dep.getOccupancy()); 
						while (occupancy.length() < 3){
							occupancy = "0" + occupancy;
						}
						f.write(occupancy);
						f.newLine();

						ArrayList distribpoints =  dep.getDistributionPoints(); 
						if (distribpoints != null){
							Iterator it1 = distribpoints.iterator(); 
							while (it1.hasNext()){
								DistributionPoint dp = (DistributionPoint) it1.next(); 
								
								ArrayList products = null;
								try {
									// A failure for one distribution point only sets a message and
									// skips its products.
									products = pdProductListPerDistributionPoint.getAllProductListPerDistributionPoint(dp.getID(),true);
								}catch(Exception e){
									proxyPL.setMessage(res.getString("proxyPL_Message1113") + SPACE + dp.getDistributionPointNumber());
								}	
								if (products != null){
									Iterator it2 = products.iterator(); 
									while (it2.hasNext()){

										Product p = (Product) it2.next();
										String code = p.getLegacyProductCode();
										if (code == null || code.equals("")) {
											code = p.getCode();
										}
										// Product codes are padded to 6 before the checks, e.g.
										// "42" becomes "000042"; non-numeric or longer codes are
										// skipped.
										while (code.length() < 6){
											code = "0" + code;
										}
										try {
											Integer.parseInt(code);
										} catch (NumberFormatException e){
											proxyPL.setMessage(res.getString("tproxyPL_Message14") + SPACE + code + SPACE + res.getString("tproxyPL_Message15"));
											continue;
										}
										if ((code.length() > 6)){
											proxyPL.setMessage(res.getString("tproxyPL_Message14") + SPACE + code + SPACE + res.getString("tproxyPL_Message16"));
											continue;
										}

										if (!productList.contains(p.getID())){
											
											f1.write(customer_nr);
											f1.write(9);
											f1.write(code);
											f1.write(9);
											String descrProd = "";
											try{
												// A missing description ends in a caught
												// NullPointerException and an empty description.
												descrProd = p.getDescription(customer.getLanguage()).getDescription();
											}catch(NullPointerException e){}
											if (descrProd.length() > 25){
												descrProd = descrProd.substring(0,25);
											}
											f1.write(descrProd);
											f1.newLine();

											productList.add(Long.valueOf(p.getID()));
										}
									}
								}
							}
						}
					}
				}catch (IOException e){
                                    
					proxyPL.setMessage(res.getString(" proxyPL_Message50") + SPACE + e.getMessage());
					proxyPL.endProcess(session);
					ExceptionHandlerServer.handle(e);
					return;
				}

			}

			// Reached only when no step returned early.
			proxyPL.setMessage(res.getString("msgExport_files_for_customer") + SPACE + customer.getNumber() +
					SPACE + res.getString("msgcreated_succesfully_in")  + SPACE +ABSUtil.getDictionaryLoc() +
							File.separatorChar+"EXP");
			


		}catch (ProcessCancelledException pce){
			// A cancelled process is written to the server log only; the finally block still
			// closes the files.
			ExceptionHandlerServer.handleWithLogOnly(pce,pce.getMessage());
		}finally {
			try {
				// buffered writers first, so their pending output reaches the files
				if (f != null) {
					f.close();
				}
				if (f1 != null) {
					f1.close();
				}
				if (fw1 != null) {
					fw1.close();
				}
				if (fw2 != null) {
					fw2.close();
				}
				if (fw3 != null) {
					fw3.close();
				}
				if (fw4 != null) {
					fw4.close(); 
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			proxyPL.endProcess(session);
		}
	}
	 
	

	/**
	 * Writes two files into EXP for one customer: OPNAMEAD.ODB with the customer number and, for
	 * each day, a "D" line followed by the departments scheduled that day between the given
	 * bounds, and OPNAMEAA.ODB with an "A" line per department followed by its product codes.
	 * Codes are checked and zero-padded as in the fixed export, one value per line.
	 */
	public void exportStockCountScheduleToHHT(CallbackObject progress , long customerID, String minStockCountSchedule, String maxStockCountSchedule) 
	throws ServerArchipelException {


		String path = ABSUtil.getDictionaryLoc();
		path += File.separatorChar+"EXP"+File.separatorChar;

		File dir = new File(path);
		FileWriter fw5 = null, fw6 = null;
		BufferedWriter opnamead = null, opnameaa = null;

		if (!dir.isDirectory()){
			// The EXP folder is created before the progress process starts.
			dir.mkdirs();
		}

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		try{
			proxyPL.startProcess();

			Customer customer; 
			try {
				customer = helperService.genericLoad(customerID, Customer.class);
			}catch (Exception e){
				proxyPL.setMessage(res.getString("tproxyPL_Message"));

				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}

			String customer_nr = customer.getLegacyCustomerNumber(); 
			if (customer_nr == null || customer_nr.equals("")) {

				customer_nr = String.valueOf(customer.getNumber());
			}
			// The progress message shows the number before padding.
			proxyPL.setMessage("Export customer " + customer_nr);
			while (customer_nr.length() < 6){
				customer_nr = "0" + customer_nr;
			}
			if (customer_nr.length() > 6){
				proxyPL.setMessage(res.getString("tproxyPL_Message2") + " " + customer_nr + " " + res.getString("tproxyPL_Message3"));
				proxyPL.endProcess(session);
				return;
			}

			try {
				fw5 = new FileEncodingWriter(path + "OPNAMEAD.ODB");
				opnamead = new BufferedWriter(fw5);
			}catch(Exception ex){
				proxyPL.setMessage(res.getString("tproxyPL_Message18") + SPACE + ex.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(ex);
				return;
			}
			try {
				fw6 = new FileEncodingWriter(path + "OPNAMEAA.ODB");
				opnameaa = new BufferedWriter(fw6);
			}catch(Exception ex){
				proxyPL.setMessage(res.getString("proxyPL_Message1119") + SPACE + ex.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(ex);
				return;

			}
			
			ArrayList<Day> days;
			try {
				days = helperService.genericGetAll(null, Day.class);
			}catch(Exception e){
				proxyPL.setMessage("\t" + res.getString("proxyPL_Message6"));

				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			try {
				opnamead.write(customer_nr);
				opnamead.newLine();
			}catch (Exception e){
				proxyPL.setMessage(res.getString("tproxyPL_Message20") + SPACE + e.getMessage());
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
	
			if (days != null){
				try{

					Iterator it = days.iterator();
					while (it.hasNext()){


						Day day = (Day) it.next();


						// Day header line, e.g. "D3" for day number 3.
						opnamead.write("D" + day.getDayNumber());
						opnamead.newLine();
                        ArrayList departments = null;
                        try {
                            // Departments of the customer scheduled on this day, limited by the
                            // two bound strings; if the query fails only a message is set and the
                            // day keeps its header with no departments.
                            departments = pdStockCountSchedule.getAllDeptScheduledForCustomer
	                        (customerID, minStockCountSchedule, maxStockCountSchedule, day.getID());
                        }catch(ServerArchipelException e){
                            proxyPL.setMessage(res.getString("tproxyPL_Message21")+ " " +
                                day.getDescription(customer.getLanguage()));
                        }
						if (departments != null){

							Iterator it1 = departments.iterator();
							while (it1.hasNext()){
								Department dep = (Department) it1.next();
								String dep_nr = dep.getLegacyDepartmentCode();
								if (dep_nr == null || dep_nr.equals("")) {
									dep_nr = String.valueOf(dep.getNumber());
								}
								// Departments with a non-integer code or more than 3 characters
								// are skipped for this day; the others are padded to 3 and written
								// one per line.
								try {
									Integer.parseInt(dep_nr);
								} catch (NumberFormatException e){
									proxyPL.setMessage(res.getString("tproxyPL_Message10") + " " + dep_nr + " " +
											res.getString("tproxyPL_Message22") + " " + day.getDescription(customer.getLanguage()) + " " + res.getString("tproxyPL_Message23"));
									continue;
								}

								if (dep_nr.length() > 3){
									proxyPL.setMessage(res.getString("tproxyPL_Message10") + " " + dep_nr + " " + 
											res.getString("tproxyPL_Message22") + " " + day.getDescription(customer.getLanguage()) + " " + res.getString("tproxyPL_Message24"));
									continue;
								}
								while (dep_nr.length() < 3){
									dep_nr = "0" + dep_nr;
								}

								opnamead.write(dep_nr);
								opnamead.newLine();

							}
						}
					}

				}catch (IOException e){
					proxyPL.setMessage(res.getString("tproxyPL_Message20") + " " + e.getMessage());
					proxyPL.endProcess(session);
					ExceptionHandlerServer.handle(e);
					return;  
				}
			}
			ArrayList departments=null; 
			try {
				// Unlike the query per day, a failure here ends the export.
				departments = pdStockCountSchedule.getAllDeptForCustomer(customerID);
			}catch(Exception e){
				proxyPL.setMessage(res.getString("tproxyPL_Message25"));
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			
			if (departments != null){
				try{

					ArrayList productList;
					Iterator it = departments.iterator();
					while (it.hasNext()){
						// A new list for each department, so a product may be listed under several
						// departments but only once within one.
						productList = new ArrayList();
						Department dep = (Department) it.next();
						String dep_nr = dep.getLegacyDepartmentCode();
						if (dep_nr == null || dep_nr.equals("")) {
							dep_nr = String.valueOf(dep.getNumber());
						}
						try {
							Integer.parseInt(dep_nr);
						} catch (NumberFormatException e){
							proxyPL.setMessage(res.getString("tproxyPL_Message26") + " " + dep_nr + " " + res.getString("tproxyPL_Message11"));
							continue;
						}
						if (dep_nr.length() > 3){
							proxyPL.setMessage(res.getString("tproxyPL_Message26") + " " + dep_nr + " " + res.getString("tproxyPL_Message12"));
							continue;
						}

						proxyPL.setMessage("Export department " + dep_nr);
						while (dep_nr.length() < 3){
							dep_nr = "0" + dep_nr;
						}

						// Example: department 12 gives the line "A012".
						opnameaa.write("A"+  dep_nr);
						opnameaa.newLine();

						ArrayList distributionpoints =  dep.getDistributionPoints(); 
						if (distributionpoints != null){
							Iterator it1 = distributionpoints.iterator(); 
							while (it1.hasNext()){
								DistributionPoint dp = (DistributionPoint) it1.next(); 
								// The second argument is false here, where the fixed export passes
								// true.
								ArrayList products = pdProductListPerDistributionPoint.getAllProductListPerDistributionPoint(dp.getID(),false);
								if (products != null){
									Iterator it2 = products.iterator(); 
									while (it2.hasNext()){
										Product product = (Product) it2.next(); 
										if (!(productList.contains(product.getID()))){

											String productCode = product.getLegacyProductCode();
											if (productCode == null || productCode.equals("")) {
												productCode = product.getCode();
											}
											while (productCode.length() < 6){
												productCode = "0" + productCode;
											}
											// The code check comes after the duplicate check; a
											// code that fails it is not recorded and is checked
											// again for the next distribution point.
											try {
												Integer.parseInt(productCode);
											} catch (NumberFormatException e){
												proxyPL.setMessage(res.getString("tproxyPL_Message14") + " " + productCode + " " + res.getString("tproxyPL_Message15"));
												continue;
											}
											
											if (productCode.length() > 6){
												proxyPL.setMessage(res.getString("tproxyPL_Message14") + " " + productCode + " " + res.getString("tproxyPL_Message16"));
												continue;
											}

											opnameaa.write(productCode);
											opnameaa.newLine();
											productList.add(Long.valueOf(product.getID()));
										}
									}
								}
							}
						}
					}
				}catch (IOException e){
					proxyPL.setMessage(res.getString(" proxyPL_Message51") + " " + e.getMessage());
					proxyPL.endProcess(session);
					ExceptionHandlerServer.handle(e);
					return;
				}

			}

			// A cancelled process skips this message and is dropped without any log; the finally
			// block still closes both files and ends the progress process.
			proxyPL.setMessage(res.getString("msgExport_files_for_customer") + SPACE + customer.getNumber() +
					SPACE + res.getString("msgcreated_succesfully_in")  + SPACE +ABSUtil.getDictionaryLoc() +
							File.separatorChar+"EXP");
			
		}catch(ProcessCancelledException e){
			
		}finally {
			try {
				// buffered writers first, so their pending output reaches the files
				if (opnameaa != null){
					opnameaa.close();
				}
				if (opnamead != null){
					opnamead.close();
				}
				if (fw5 != null) {
					fw5.close();
				}
				if (fw6 != null) {
					fw6.close();
				}
				
				
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
			proxyPL.endProcess(session);
		}
	}


}
