package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {

	private GarmentService garmentService;
	private HelperService helperService;

	//Customer
	private IPDCustomer pdCustomer;
	//GarmentData
	private IPDWearerEmployment pdWearerEmployment;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGarmentDispenser pdGarmentDispenser;
	//Scan
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDWearer pdWearer;
	private IPDScan pdScan;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDProductListPerCustomer pdProductListPerCustomer;

	private IPDWearerFunction pdWearerFunction;
	private IPDWearerInventory pdWearerInventory;
	private IPDWorkOrder pdWorkOrder;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;

	ABSResourceBundle res;

	private Stay stayClean;
	private Stay stayIssue;
	private Stay staySoil;
	private Stay stayOutOfGD;

	private TransactionType transactionTypeClean;
	private TransactionType transactionTypeIssue;
	private TransactionType transactionTypeSoil;
	private TransactionType transactionTypeOutOfGD;

	private boolean hasProcessedErrors = false;

	private ArrayList importGDInformation(ScheduledProcessLogFile log, String path, Customer customer, int importType,
			boolean isExportSecondary, Stay stay, TransactionType transactionType, boolean hasKuaAdvanced,
			boolean processTransAsOutscan, boolean processTransAsInscan, BusinessUnit custBU, Plant plant,
			boolean noRegularOutscan, ScanProcedures scanProcedures) throws ServerArchipelException {

		boolean importClean = (importType == 0);
		boolean importIssue = (importType == 1);
		boolean importSoil = (importType == 2);
		boolean importKR = (importType == 3);

		ArrayList pairSuccessError = null;

		String idCode = null;
		String flagCode = null;
		String dateTime = null;
		Object personalNumber = null;
		Long customerNumber = null;
		java.util.Date utilDate;
		Timestamp timeStamp = null;

		int crtLine = 0;
		int noOfImportedLines = 0;
		int noOfImportedFlags = 0;

		BufferedReader bufferedReader = null;
		String importLine;
		String errorMsg = "";

		long newWearerID;
		long newWearerEmploymentID = -1L;

		String transaction = "";
		boolean lastLineOK = false;

		try {

			FileInputStream fis = new FileInputStream(path);

			Charset asciiCharset  = getAsciiCharset();

			bufferedReader = new BufferedReader(new InputStreamReader(fis, asciiCharset));
			importLine = null;

			boolean isLTS = (CustomerCode.LTS.getCode()).equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isBOH = (CustomerCode.BOH.getCode()).equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isVOS = (CustomerCode.VOS.getCode()).equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

			// For these companies every non-KR field starts one position later, which is why the
			// offsets below add positionsToAdd. Example: a clean line becomes 32 characters long
			// instead of 31.
			int positionsToAdd = isLTS || isBOH || isVOS ? 1 : 0; // LTS, BOH and VOS lines are shifted by one position
			int defaultEmblemNameSS = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTEMBLEMNAME");

			// The flag is reset for each file because the instance is prototype-scoped and may run
			// several imports.
			hasProcessedErrors = false;

			try {

				while ((importLine = bufferedReader.readLine()) != null) {

					crtLine++;

					// skip the header lines: one for KR files, two for the others
					if ((crtLine == 1) || (crtLine == 2 && !importKR)) {
						continue;
					}

					// Only a KR file has a "999" trailer. lastLineOK stays true only if "999" is
					// the last line read, because any later line resets it.
					if (importKR && importLine.trim().equals("999")) {
						lastLineOK = true;
						continue;
					} else {
						lastLineOK = false;
					}

					ArrayList posibleTrans = new ArrayList<>();
					posibleTrans.add("001");
					posibleTrans.add("002");
					posibleTrans.add("003");
					posibleTrans.add("004");
					posibleTrans.add("400");
					posibleTrans.add("401");
					posibleTrans.add("600");
					posibleTrans.add("601");

					// This runs before the length check, so a line shorter than three characters
					// throws here. The outer catch then stops the whole file, not just this line.
					String transNr = importLine.substring(0, 3);
					if (importKR && !posibleTrans.contains(importLine.substring(0, 3))) {
						writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
						continue;
					}

					transaction = transNr;
					// For non-KR imports the import type decides the label, because the first
					// three characters are part of the ID code, not a transaction number. For KR
					// files the number is tested first, so a KR "003" line still reaches its own
					// branch.
					if (transNr.equals("001") || importClean) {
						transaction = res.getString("Clean_in_garment");
					} else if (transNr.equals("002") || importIssue) {
						transaction = res.getString("Desk_scan_issue_to");
					} else if (transNr.equals("003")) {
						transaction = res.getString("Out_of_garment");
					} else if (transNr.equals("004") || importSoil) {
						transaction = res.getString("Soiled_in_garment");
					} else if (transNr.equals("400")) {
						transaction = res.getString("Import_wearers");
					} else if (transNr.equals("401")) {
						transaction = res.getString("delete_wearers");
					} else if (transNr.equals("600")) {
						transaction = res.getString("create_update_wearer_inventories");
					} else if (transNr.equals("601")) {
						transaction = res.getString("delete_wearer_inventories");
					}

					// Lines with the wrong length are rejected before any substring is taken, so
					// the fixed offsets below cannot run past the end of the line. KR transactions
					// 600, 401 and 601 are not length-checked here, so shorter lines of those
					// types can throw StringIndexOutOfBoundsException further on.
					if (((importClean || importSoil) && importLine.length() != 31 + positionsToAdd)
							|| (importIssue && importLine.length() != 45 + positionsToAdd)
							|| (importKR && transNr.equals("400")
							&& importLine.length() != 161)
							|| (importKR && transNr.equals("001")
							&& importLine.length() != 77)
							|| (importKR && !transNr.equals("001") && !transNr.equals("400")
							&& !transNr.equals("600") && !transNr.equals("401")
							&& !transNr.equals("601")
							&& importLine.length() != 101)) {

						writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineLengthNotOk"));
						continue;
					}

					CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
					pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);

					// Wearer and inventory transactions need a customer that has both wearer
					// import and enhanced mode enabled. The check is repeated for every line,
					// because the dispenser settings are reloaded on each line.
					if ((!customerGarmentDispenser.isImportWearerTrans() || !customerGarmentDispenser.isEnhanced())
							&& (transNr.equals("400") || transNr.equals("401")
							|| transNr.equals("600") || transNr.equals("601"))) {

						writeImportError(log, crtLine, importLine, transaction,
								res.getString("msgCustomerNotConfiguredForImportWearer"), true);
						continue;
					}

					try {

						if (!transNr.equals("400") && !transNr.equals("401")
								&& !transNr.equals("600") && !transNr.equals("601")) {

							// in first step we track customer and wearer
							if (importKR) {
								if (transNr.equals("001")) {
									errorMsg = res.getString("msgWrongCustomer") + " " + importLine.substring(3, 15);
									customerNumber = ABSUtil.toLong(importLine.substring(3, 15).trim(), -1);
									if (customerNumber == -1) {
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
										continue;
									}
									idCode = importLine.substring(39, 63).trim();
									dateTime = importLine.substring(63, 77);
								} else {
									errorMsg = res.getString("msgWrongCustomer") + " " + importLine.substring(3, 15);
									customerNumber = ABSUtil.toLong(importLine.substring(3, 15).trim(), -1);
									if (customerNumber == -1) {
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
										continue;
									}

									errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(27, 39);
									String line = importLine.substring(27, 39).trim();
									personalNumber = readPersonalNumber(line, customerGarmentDispenser);
									// An empty personal number on a KR line is only logged as an
									// error. The line is still processed, unless the raw field
									// held text that could not be read as a number.
									if (isEmptyPersonalNumber(personalNumber, customerGarmentDispenser)) {
										if (line != null && !line.isEmpty()) {
											errorMsg = res.getString("msgCustomerSetUseWearer") + " " + importLine.substring(27, 39);
											writeImportError(log, crtLine, importLine, transaction, errorMsg);
											continue;
										}
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
									}
									idCode = importLine.substring(63, 87).trim();

									dateTime = importLine.substring(87, 101);
								}

							} else {

								idCode = importLine.substring(0, 15 + positionsToAdd).trim();

								if (importClean || importSoil) {

									flagCode = importLine.substring(15 + positionsToAdd, 17 + positionsToAdd);
									dateTime = importLine.substring(17 + positionsToAdd, 31 + positionsToAdd);

								} else {
									if (isLTS || isBOH || isVOS) {
										errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(17, 31);
										personalNumber = readPersonalNumber(importLine.substring(17, 31).trim(), customerGarmentDispenser);
										dateTime = importLine.substring(31, 45);
									} else {
										errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(15, 30);
										personalNumber = readPersonalNumber(importLine.substring(15, 30).trim(), customerGarmentDispenser);
										dateTime = importLine.substring(30, 44);
									}
									// Issue lines need a personal number; unlike KR lines, they
									// are skipped when it is empty.
									if (isEmptyPersonalNumber(personalNumber, customerGarmentDispenser)) {
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
										continue;
									}
								}
							}

							long uniqueItemID = -1L;
							// The last two flags select lookup by the secondary ID or by the
							// primary ID. Exactly one of them is true.
							uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary, isExportSecondary);

							if (uniqueItemID <= 0) {
								errorMsg = res.getString("msgUniqueitem") + " "
										+ (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " "
										+ idCode + " " + res.getString("msgdoesnotexist");
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}

							errorMsg = res.getString("msgWrongDateTime") + " " + dateTime;
							utilDate = null;
							try {
								if (importKR) {
									timeStamp = ABSUtil.getTimestampFromString2(dateTime);
								} else {
									timeStamp = ABSUtil.getTimestampFromString(dateTime);
								}
								utilDate = new java.util.Date(timeStamp.getTime());
							} catch (Exception exx) {
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}
							errorMsg = "";

							int poolItem = pdUniqueItem.getPoolItem(uniqueItemID);
							// Only pool type 2 is accepted here. Types 0, 1 and 3 get a specific
							// message. Any other value is rejected with only the generic ID text.
							if (poolItem != 2) {
								errorMsg = res.getString("msgUniqueitem") + " "
										+ (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " "
										+ idCode + " ";
								switch (poolItem) {
								case 0:
									errorMsg += res.getString("msgIsStockItem");
									break;
								case 1:
									errorMsg += res.getString("msgIsPoolItem");
									break;
								case 3:
									errorMsg += res.getString("msgIsORPackItem");
									break;
								default:
									break;
								}

								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}

							UniqueItem uniqueItem = null;

							/* BEGIN: load parameters and check validity of data (corresponding to primary ID and customer) */
							if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
								uniqueItem = new UniqueItemNonPool(uniqueItemID);
							} else {
								errorMsg = res.getString("msgUniqueitem") + " "
										+ (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " "
										+ idCode + " " + res.getString("msgNonPoolItem");
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}

							ArrayList uiFlags = null;
							// The flag code is looked up first by its dispenser export code and
							// then by its plain code. It is attached only if the item does not
							// already carry that flag.
							if (importSoil && flagCode != null && !flagCode.trim().equals("")) {
								long flagID = -1L;
								try {
									flagID = HelperService.getIDByCode("FLAG", "EXPORTGDCODE",
											"FLAG_ID", flagCode);
								} catch (ExhaustedResultSetException erse) {
									try {
										errorMsg = res.getString("msgFlag") + " " + flagCode + " " + res.getString("msgdoesnotexist");
										flagID = HelperService.getIDByCode("FLAG", "CODE", "FLAG_ID", flagCode);
									} catch (ExhaustedResultSetException erse2) {
										// This line is not skipped. flagID stays -1, so the item
										// is imported without a flag.
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
									}
								}
								if (flagID != -1L) {
									try {
										HelperService.getIDByCode("UNIQUEITEMFLAG",
												"UNIQUEITEM_ID", "UNIQUEITEM_ID", uniqueItemID,
												"FLAG_ID", flagID);
									} catch (ExhaustedResultSetException ex) {
										UniqueItemFlag uif = new UniqueItemFlag(flagID);
										uif.setStartDate(new Date(timeStamp.getTime()));
										uif.setDbFlag('I');
										uiFlags = new ArrayList<>();
										uiFlags.add(uif);
										uniqueItem.setAllUniqueItemFlags(uiFlags);
									}
								}
							}

							pdUniqueItem.loadInfo(uniqueItem);

							pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);

							// KR lines carry their own customer number, which must match the
							// customer the item belongs to. Other files trust the customer passed
							// in.
							if (importKR) {
								pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
								Customer cust = pdCustomer.getCustomerMinimalInfo(uniqueItem.getCustomer().getID());
								if (cust.getNumber() != customerNumber) {
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongCustomer2"));
									continue;
								}
							}

							uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
							pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());

							pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
							/* END: load parameters and check validity of data (corresponding to primary ID, secondary ID and customer) */

							UniqueItem uiOutScan = null;
							boolean hasOutScan = false;
							// The outscan must be prepared before loadBusinessUnit and before the
							// stay changes, because it reads the item's current state.
							if (hasKuaAdvanced && processTransAsOutscan
									&& (importIssue || (importKR && transNr.equals("002")))) {
								try {
									scanProcedures.getUniqueItemForOutScan(uniqueItem, log);
									hasOutScan = true;
								} catch (ScanException ex) {
									hasOutScan = false;
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgOutScanNotProcessed") + " " + ex.getMessage());
									continue;
								} catch (Exception e) {
									hasOutScan = false;
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									// Errors other than ScanException are rethrown to the per-line
									// handler, which rolls the line back. A ScanException only
									// skips the line.
									throw e;
								}
							}

							loadBusinessUnit(uniqueItem);

							UniqueItem uiInScan = null;
							boolean hasInScan = false;
							if (hasKuaAdvanced && processTransAsInscan
									&& (importSoil || (importKR && transNr.equals("004")))) {
								try {
									scanProcedures.getUniqueItemForInScan(uniqueItem, log);
									hasInScan = true;
								} catch (ScanException ex) {
									hasInScan = false;
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgInScanNotProcessed") + " " + ex.getMessage());
									continue;
								} catch (Exception e) {
									hasInScan = false;
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}
							}

							UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
							pdUniqueItemNonPool.loadInfo(uniqueItemNonPool);
							if (uniqueItemNonPool.getWearerEmployment() != null) {
								try {
									pdWearerEmployment.loadJustInfo(uniqueItemNonPool.getWearerEmployment());
									pdWearer.loadInfo(uniqueItemNonPool.getWearerEmployment().getWearer());
									if (uniqueItem.getCustomer() != null) {
										uniqueItem.getCustomer().setChargeWashFirstIssue(pdCustomer.isCustomerChargeWashFirstIssue(uniqueItem.getCustomer().getID()));
									}
								} catch (Exception e) {
									errorMsg = res.getString("msgLoadWearerEmployment");
									ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
								}
							}
							Scan scan = new Scan();
							newWearerEmploymentID = -1L;
							// Issue lines (and KR lines other than 001) must match the wearer that
							// owns the item. The only exception is a pool dummy wearer, whose item
							// is moved to the wearer's employment that uses a dispenser.
							if ((importIssue || importKR) && !(importKR && transNr.equals("001"))) {
								newWearerID = -1;
								String msg = res.getString("msgWearer");
								try {
									if (customerGarmentDispenser.useWearerNumber()) {
										newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()),
												"WEARERNUMBER", personalNumber);
									} else {
										msg += " " + res.getString("withAdminNumber");
										newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()),
												"CUSTOMEREMPLOYEENUMBER", personalNumber);
									}
								} catch (Exception e) {
									newWearerID = -1L;
									// If the wearer lookup fails and the item belongs to a real
									// wearer, the line is skipped silently. For a pool wearer, the
									// pool wearer's own dispenser employment is used instead.
									if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) continue;
								}

								if (newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID()) {
									//unique item is linked to different wearer than the wearer in the import line
									if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) {
										writeImportError(log, crtLine, importLine, transaction,
												res.getString("msgWearer") + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber()
														+ " " + res.getString("msgForCust") + " "
														+ customer.getNumber() + " " + res.getString("msgIsNotPool"));

										continue;
									}

									//unique item is linked to a pool wearer: look up the wearer employment with a garment dispenser
									if (newWearerID == -1L) {
										newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(
												uniqueItemNonPool.getWearerEmployment().getWearer().getID());
									} else {
										newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
									}

									if (newWearerEmploymentID != -1L) {
										//update link
										uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));

										scan.setWearerEmploymentLink(uniqueItemNonPool.getLastWearerEmploymentLink());
										WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
										pdWearerEmployment.loadInfo(delScanWE);
										if (delScanWE.getDistributionPoint() != null) {
											scan.setDistributionPointLink(new DistributionPointLink(delScanWE.getDistributionPoint().getID()));
										}
									} else {
										writeImportError(log, crtLine, importLine, transaction,
												msg + " " + personalNumber + " " + res.getString("msgIsNotUsingGD")
														+ " " + res.getString("msgScanLinkedToPool") + " "
														+ uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " "
														+ uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(),
												true);
									}
								}
							}

							if (hasOutScan) {
								try {
									if (!noRegularOutscan) {
										scanProcedures.processGDOutScan(uniqueItem, true, uniqueItem.getBusinessUnit(),
												new Timestamp(timeStamp.getTime() + 2000), newWearerEmploymentID);
										//when import scans, create an outscan also

									} else {
										//without a regular outscan only items of a pool wearer get a delivery scan before returning to stock
										if (uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) {
											scanProcedures.createDeliveryScanBeforeReturnToStockUniqueItem(uniqueItemNonPool, newWearerEmploymentID);
										}
									}
								} catch (UniqueConstrainedException uex) {
									errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", "
											+ res.getString("msgTimestamp") + " " + timeStamp;
									ExceptionHandlerServer.handle(uex);
									throw uex;
								} catch (Exception e) {
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}
							}

							// The previous stay must be saved before the new stay is set, so that
							// the scan row shows the change.
							uniqueItem.setPrevStay(uniqueItem.getStay());
							if (!importKR) {
								uniqueItem.setStay(stay);
							} else {
								if (transNr.equals("001")) {
									uniqueItem.setStay(stayClean);
									transactionType = transactionTypeClean;
								} else if (transNr.equals("002")) {
									uniqueItem.setStay(stayIssue);
									transactionType = transactionTypeIssue;
								} else if (transNr.equals("003")) {
									uniqueItem.setStay(stayOutOfGD);
									transactionType = transactionTypeOutOfGD;
								} else if (transNr.equals("004")) {
									uniqueItem.setStay(staySoil);
									transactionType = transactionTypeSoil;
								}
							}
							uniqueItem.setStayChangeDate(timeStamp);
							uniqueItem.setLastScanDate(timeStamp);

							try {
								pdUniqueItem.storeInfo(uniqueItem);
							} catch (Exception e) {
								errorMsg = e.getMessage();
								ExceptionHandlerServer.handle(e);
								throw e;
							}

							if (uiFlags != null) {
								try {
									pdUniqueItemFlag.storeAll(uniqueItemID, uiFlags);
									noOfImportedFlags++;
								} catch (Exception e) {
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}
							}

							// A failure while creating the scan is only logged. The line is still
							// committed and counted as imported.
							try{
								errorMsg = null;

								scan.setBusinessUnit(customer.getDefaultBU());
								scan.setScanStation(null);
								scan.setScanTimestamp(timeStamp);
								scan.setPrimaryID(uniqueItem.getPrimaryID());
								scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
								scan.setSecondaryID(uniqueItem.getSecondaryID());
								scan.setCustomerLink(new CustomerLink(customer.getID()));

								// A distribution point or employment taken from the dispenser
								// employment above has priority over the item's own.
								if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null && scan.getDistributionPointLink() == null) {
									scan.setDistributionPointLink(new DistributionPointLink(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
								}
								if (uniqueItemNonPool.getWearerEmployment() != null && scan.getWearerEmploymentLink() == null) {
									scan.setWearerEmploymentLink(new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment().getID()));
								}

								scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
								scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
								scan.setStatus(uniqueItem.getStatus());
								scan.setStay(uniqueItem.getStay());
								scan.setPrevStay(uniqueItem.getPrevStay());
								scan.setIssueDate(null);
								scan.setReasonCode(null);
								scan.setCustomerOwned(uniqueItem.isCustomerOwned());

								scan.setYear(ABSUtil.getYearNumberOfWeek(utilDate));
								scan.setWeek(ABSUtil.getWeekNumber(utilDate));
								scan.setDayNo(ABSUtil.getABSDayOfWeek(utilDate));

								if (uniqueItem.getUniqueItemFixedInfo() != null) {
									scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
								}

								scan.setTransactionType(transactionType);

								// The message is set just before create(), so that a failed
								// insert, for example a duplicate scan, reports the item and the
								// timestamp.
								errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", " + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
								pdScan.create(scan);

							} catch(Exception e){

								errorMsg = (errorMsg == null ? e.getMessage() : errorMsg);
								ExceptionHandlerServer.handle(e);
							}

							if (hasInScan) {
								try {
									scanProcedures.processGDInScan(uniqueItem, custBU, timeStamp);
								} catch (UniqueConstrainedException uex) {
									errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", "
											+ res.getString("msgTimestamp") + " " + timeStamp;
									ExceptionHandlerServer.handle(uex);
									throw uex;
								} catch (Exception e) {
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}
							}

						} else if (transNr.equals("400")) {
							// import wearers
							personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
							// A customer number that is not numeric throws NumberFormatException.
							// That is not caught per line, so it aborts the remaining lines of the
							// file.
							customerNumber = Long.parseLong(
									importLine.substring(99, 111).trim());

							String depNo = importLine.substring(111, 123).trim();
							Customer cu = pdCustomer.getCustomerInfoByNumber(customerNumber);
							Department dep = pdDepartment.getDepartmentByNumberForGD(cu.getID(), depNo);
							long depID = -1L;
							if (dep == null) {
								writeImportError(log, crtLine, importLine, transaction,
										res.getString("msgDepartmentNotFoundForCustomerUsingFirstDep"), true);
								try {
									log.addMessageLinePlusNewLine(res.getString("msgGettingFirstDepartment"), 1);
									depID = pdDepartment.getFirstDepartmentOfCustomer(cu.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1L;
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								if (depID > 0) {
									dep = new Department(depID);
									pdDepartment.loadInfo(dep);
								}
							}

							DistributionPoint distributionPoint;
							if (customerGarmentDispenser.isEnhanced()) {
								String distributionPointString = importLine.substring(123, 135).trim();
								long distributionPointNumber = ABSUtil.toLong(distributionPointString, -1);
								long distributionPointID = -1L;
								if (distributionPointNumber > 0) {
									try {
										distributionPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID",
												"DEPARTMENT_ID", Long.valueOf(dep.getID()), "DISTRIBUTIONPOINTNUMBER", Long.valueOf(distributionPointNumber),
												"ACTIVE", "Y");
									} catch (ExhaustedResultSetException e) {
										distributionPointID = -1L;
									}
								}

								if (distributionPointID > 0) {
									distributionPoint = new DistributionPoint(distributionPointID);
									distributionPoint.setDepartment(dep);
								} else {
									String msg = res.getString("msgDistributionPoint") + " " + distributionPointString + " " + res.getString("msdDoesNotExistOrInactive");
									writeImportError(log, crtLine, importLine, transaction,	msg, true);

									ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllLinkDistributionPointsForDepartment(customerNumber, dep.getNumber());
									// This assumes the department has at least one linked
									// distribution point; with an empty list, get(0) throws.
									distributionPoint = distributionPoints.get(0);

									msg = res.getString("msgUsing") + " " + distributionPoint.getDistributionPointNumber() + " " + res.getString("instead_");
									writeImportError(log, crtLine, importLine, transaction,	msg, true);
								}
							} else {
								ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllLinkDistributionPointsForDepartment(customerNumber, dep.getNumber());
								distributionPoint = distributionPoints.get(0);
							}

							String dispenserCode = importLine.substring(151, 153).trim();
							GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForCode(cu.getID(), dispenserCode);
							if (gd == null) {
								writeImportError(log, crtLine, importLine, transaction,	res.getString("msgGarmentDispenserDoNotExist"));
								continue;
							}

							String functionCode = importLine.substring(155, 161).trim();
							long idFunction = pdWearerFunction.getWearerFunctionIDForCode(cu.getID(), functionCode);
							if(idFunction == -1L) {
								writeImportError(log, crtLine, importLine, transaction,	res.getString("msgFunctionDoesNotExists"), true);
							}

							if (customerGarmentDispenser.isImportWearerTrans() && customerGarmentDispenser.isEnhanced()) {
								long id = -1;
								if (customerGarmentDispenser.useWearerNumber()) {
									id = pdWearer.getWearerByNumber(cu.getID(), (Long) personalNumber);
								} else {
									try {
										id = HelperService.getIDByCode("WEARER", "WEARER_ID",
												"CUSTOMER_ID", Long.valueOf(cu.getID()), "CUSTOMEREMPLOYEENUMBER", personalNumber);
									}catch(ExhaustedResultSetException erse) {
										id = -1L;
									}
								}

								Wearer wearer = new Wearer(id);
								if (id != -1L) {
									pdWearer.loadInfo(wearer);
									pdWearer.loadDetails(wearer);
								}

								String name = importLine.substring(39, 79).trim();
								wearer.setFullName(name);
								if (wearer.getFullName().equals("")) {
									wearer.setFullName(String.valueOf(personalNumber));

									writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgNoWearerFullName"), true);
								}

								String[] nameSplited = name.split("\\s");
								// The last word of the name becomes the search name. If the name
								// is empty, the personal number is used instead, cut to 19
								// characters when it is longer than 20.
								String searchName = nameSplited[nameSplited.length - 1];
								if (searchName.equals("")) {
									searchName = String.valueOf(personalNumber);
									if (searchName.length() > 20) {
										searchName = searchName.substring(0, 19);
									}
								}
								wearer.setSearchName(searchName.toUpperCase());

								wearer.setCustomer(cu);

								// Setting DEFAULTEMBLEMNAME selects the emblem name: 1 uses the
								// first word, 0 sets none, and any other value uses the full name.
								if (defaultEmblemNameSS == 1) {
									wearer.setEmblemName(nameSplited[0]);
								} else if (defaultEmblemNameSS != 0) {
									wearer.setEmblemName(name);
								}

								wearer.setFirstName(importLine.substring(79, 99).trim());

								try {
									Date dateActive = ABSUtil.getDate(importLine.substring(135, 143).trim(), "yyyyMMdd");
									if (dateActive == null) {
										wearer.setDateActive(new Date(System.currentTimeMillis()));
									} else {
										wearer.setDateActive(dateActive);
									}
								} catch (Exception e) {
									wearer.setDateActive(new Date(System.currentTimeMillis()));
								}

								try {
									Date dateEnd = ABSUtil.getDate(importLine.substring(143, 151).trim(), "yyyyMMdd");
									if (dateEnd == null) {
										wearer.setDateInactive(ABSUtil.getABSMaxDate());
									} else {
										wearer.setDateInactive(dateEnd);
										if(id != -1L) { // update case
											wearer.setChangeDateInactive(true);
											wearer.setRemoveResValueFromUI(true);
											// When the end date is today or earlier, lockers are
											// released first. The wearer is then only ended if no
											// work order is new or in progress; otherwise the line
											// is skipped.
											if (ABSUtil.compareSQLDates(wearer.getDateInactive(),
													new Date(System.currentTimeMillis())) <= 0) {
												releaseLockers(wearer.getWearerEmployments());
												ArrayList wolist = pdWorkOrder.getNewWorkOrdersForWearer(wearer.getID());
												boolean inProgressWO = pdWorkOrder.existsInProgressWorkOrdersForWearer(wearer.getID());

												if (inProgressWO || (wolist != null && wolist.size() > 0)) {
													writeImportError(log, crtLine, importLine, transaction, res.getString("msgQuitNotPossibleSkipRow"));
													continue;
												}
											}
											garmentService.updateWearerAndLockerOnTrans(wearer, false, true, false, true, false);
										}
									}
								} catch (IOException | ServerArchipelException e) {
									wearer.setDateInactive(ABSUtil.getABSMaxDate());
								}

								WearerEmployment wemp=null;
								if (id == -1L) {
									if (customerGarmentDispenser.useWearerNumber()) {
										wearer.setWearerNumber((Long) personalNumber);
										wearer.setCustomerEmployeeNumber(null);
									} else {
										wearer.setCustomerEmployeeNumber((String) personalNumber);
										wearer.setWearerNumber(garmentService.getDefaultNewWearerNumber(cu.getID(), true));
									}
									// New wearers get fixed defaults and exactly one employment,
									// with sequence number 1.
									wearer.setSex('M');
									wearer.setDummyForPool(false);
									wearer.setRemark(null);
									wearer.setFlag(null);
									wearer.setFlagStartDate(null);
									wearer.setGarmentsBudgetChangeDate(null);
									wemp = new WearerEmployment(-1);
									wearer.setWearerEmployments(new ArrayList<>(1));
									wearer.getWearerEmployments().add(wemp);
								}

								if(wearer.getWearerEmployments()!=null && wearer.getWearerEmployments().size() >0){
									wemp = (WearerEmployment) wearer.getWearerEmployments().get(0);
									wemp.setCardNumber(importLine.substring(15, 39).trim());
									String dispenseCredit = importLine.substring(153, 155).trim();
									if("".equals(dispenseCredit)) {
										writeImportError(log, crtLine, importLine, transaction, res.getString("msgDispenseCreditNotEntered"), true);
									}
									wemp.setDispenseCredit(ABSUtil.toInt(dispenseCredit, 0));
									wemp.setDistributionPoint(distributionPoint);
									if(idFunction != -1L) {
										wemp.setWearerFunction(new WearerFunction(idFunction));
									}else {
										wemp.setWearerFunction(null);
									}
									wemp.setGarmentDispenser(gd);
									releaseLockers(wearer.getWearerEmployments());
									if (id == -1L) {
										wemp.setDbFlag('I');
									} else {
										wemp.setDbFlag('U');
									}
									wemp.setSequenceNumber((short) 1);
									wemp.setWearer(wearer);
								}

								if (id == -1L) {
									pdWearer.create(wearer);
								} else {
									pdWearer.store(wearer);
								}
							}
						} else if (transNr.equals("401")) {
							// delete wearers
							personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
							if (!deleteWearerForGD(transaction, personalNumber, customer.getID(),
									customerGarmentDispenser.isImportWearerTrans(), log, crtLine,
									importLine, customerGarmentDispenser.getUseWearerIDField())) {
								continue;
							}
						} else if (transNr.equals("600")) {
							// create/update inventories
							personalNumber = readPersonalNumber(
									importLine.substring(3, 15).trim(), customerGarmentDispenser);
							String productCode = importLine.substring(15, 27).trim();
							String sizeCode = importLine.substring(27, 39).trim();
							// -999 marks a missing or unparsable field. Dispense credit then falls
							// back to 0 and personal-fixed to 1, with a warning.
							int dispenseCredit = ABSUtil.toInt(importLine.substring(39, 41).trim(), -999);
							if(dispenseCredit == -999) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgDispenseCreditNotEntered"), true);
								dispenseCredit = 0;
							}
							int personalFixed = ABSUtil.toInt(importLine.substring(43, 44).trim(), -999);
							if(personalFixed == -999) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgPersonalFixedNotEntered"), true);
								personalFixed = 1;
							}

							long wearerEmploymentID = -1L;
							ProductListPerCustomer plpc = null;
							WearerInventory wi = null;

							Wearer wearer = pdWearer.getWearerByNumberGD(customer.getNumber(), personalNumber, customerGarmentDispenser.getUseWearerIDField());
							if (wearer != null) {
								wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(wearer.getID());
								if (wearerEmploymentID > -1L) {
									plpc = pdProductListPerCustomer.getProductListPerCustomerForGD(customer.getNumber(), productCode, sizeCode);
									if (plpc != null) {
										wi = pdWearerInventory.getWearerInventoryForGD(customer.getNumber(), personalNumber, productCode, sizeCode,
												plpc.getFinishingMethod().getID(), customerGarmentDispenser.getUseWearerIDField());
										if (wi != null) {
											pdWearerInventory.updateWearerInventoryForGD(wi.getID(), dispenseCredit,
													personalFixed == 1 ? "Y":"N");
										} else {
											wi = new WearerInventory();
											wi.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
											wi.setProduct(plpc.getProduct());
											// A "*" size in the product list means any size is
											// allowed, so the actual size is looked up from the
											// line's size code.
											if ("*".equals(plpc.getSizeDefinition().getCode())) {
												wi.setSizeDefinition(new SizeDefinition(helperService.getIdByCode("SIZEDEFINITION", "CODE",
														"SIZEDEFINITION_ID", sizeCode)));
											}else {
												wi.setSizeDefinition(plpc.getSizeDefinition());
											}
											wi.setFinishingMethod(plpc.getFinishingMethod());
											wi.setDateActive(new Date(System.currentTimeMillis()));
											wi.setDateInActive(wearer.getDateInactive());
											wi.setMaxInventory(0);
											wi.setCircInventory(0);
											wi.setMaxFreeOfCharge(0);
											wi.setFreeOfChargerQty(0);
											wi.setDispenseCredit(dispenseCredit);
											wi.setPersonalizedGarment(personalFixed == 1);
											pdWearerInventory.create(wi);
										}
									}else {
										writeImportError(log, crtLine, importLine, transaction,
												res.getString("productListPerCustomerNotFound") + " " + productCode + " " + res.getString("andSize") + " " + sizeCode);
									}
								}else {
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("wearerEmploymentNotFound"));
								}
							}else {
								String msgWearer = (customerGarmentDispenser.useWearerNumber()? res.getString("wearerNumber"):
									res.getString("msgWearer") + " " + res.getString("withAdminNumber"));
								writeImportError(log, crtLine, importLine, transaction,
										msgWearer + " " + personalNumber + " " + res.getString("txtNotFound"));
							}
						} else if (transNr.equals("601")) {
							// delete inventories
							personalNumber = readPersonalNumber(
									importLine.substring(3, 15).trim(), customerGarmentDispenser);
							String productCode = importLine.substring(15, 27).trim();
							String sizeCode = importLine.substring(27, 39).trim();

							long wearerEmploymentID = -1L;
							ProductListPerCustomer plpc = null;
							WearerInventory wi = null;

							Wearer wearer = pdWearer.getWearerByNumberGD(customer.getNumber(), personalNumber, customerGarmentDispenser.getUseWearerIDField());
							if (wearer != null) {
								wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(wearer.getID());
								if (wearerEmploymentID > -1L) {
									plpc = pdProductListPerCustomer.getProductListPerCustomerForGD(customer.getNumber(), productCode, sizeCode);
									if (plpc != null) {
										wi = pdWearerInventory.getWearerInventoryForGD(customer.getNumber(), personalNumber, productCode, sizeCode,
												plpc.getFinishingMethod().getID(), customerGarmentDispenser.getUseWearerIDField());
										if (wi != null) {
											ArrayList<Long> inventories = new ArrayList<>();
											inventories.add(wi.getID());
											// Deleting an inventory ends it as of today instead of
											// removing the row.
											pdWearerInventory.updateWearerInventoriesDateInactive(inventories,
													new Date(System.currentTimeMillis()));
										}else {
											writeImportError(log, crtLine, importLine, transaction,
													res.getString("wearerInventoryNotFound"));
										}
									}else {
										writeImportError(log, crtLine, importLine, transaction,
												res.getString("productListPerCustomerNotFound") + " " + productCode + " " + res.getString("andSize") + " " + sizeCode);
									}
								}else {
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("wearerEmploymentNotFound"));
								}
							}else {
								String msgWearer = (customerGarmentDispenser.useWearerNumber()? res.getString("wearerNumber"):
									res.getString("msgWearer") + " " + res.getString("withAdminNumber"));
								writeImportError(log, crtLine, importLine, transaction,
										msgWearer + " " + personalNumber + " " + res.getString("txtNotFound"));
							}
						}

						// Each line is committed on its own, so a failure rolls back only the
						// current line.
						Transaction.commit();
						noOfImportedLines++;

					}catch (IOException | ServerArchipelException e) {
						// errorMsg holds the step that was running when the failure happened. It
						// is set before each risky call.
						writeImportError(log, crtLine, importLine, transaction, errorMsg);
						ExceptionHandlerServer.handleWithLogOnly(e, "");
						Transaction.rollback();
					}
				}

				if (importKR) {
					log.addMessageLineOnlyInASCIIfile("\r\n");
					if (lastLineOK) {
						errorMsg = res.getString("msgLastLineOK");
						log.addMessageLinePlusNewLine(errorMsg);
					} else {
						errorMsg = res.getString("msgLastLineNotOK");
						log.addMessageLinePlusNewLine(errorMsg);
					}
				}

			} catch (Exception e) {
				String msg = e.getMessage();
				if (msg != null) {
					// Line breaks are removed so that the error stays on one log line.
					msg = msg.replaceAll("\r\n", " ");
					msg = msg.replaceAll("\r", " ");
					msg = msg.replaceAll("\n", " ");
				}
				writeImportError(log, crtLine, importLine, transaction, msg);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				Transaction.rollback();
			}
		} catch (FileNotFoundException e) {
			errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (ServerArchipelException ex) {
			errorMsg = res.getString("msgFailReadImportFile") + " " + path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}

			// For KR files the "999" trailer is subtracted together with the single header line,
			// so 2 covers both. Without a valid trailer only the header line is subtracted. Other
			// file types always have two header lines.
			int nrLinesHeader = 2;
			// Without a valid trailer, the "999" line is not subtracted; the header offset is
			// reduced to 1 for KR files.
			if (importKR && !lastLineOK) {
				nrLinesHeader = 1;
			}

			// The result holds three numbers in this order: lines imported, lines rejected, and
			// data lines read in total. It is built in the finally block, so the counts reached so
			// far are also produced when reading stops early. The FileNotFound, ServerArchipel and
			// generic handlers return null before the final return is reached, so in those cases
			// the counts are not delivered.
			pairSuccessError = new ArrayList<Integer>();
			pairSuccessError.add(noOfImportedLines);
			// Error count is every non-header line read minus the committed ones. With a KR file
			// of 10 lines ending in "999", 2 are not counted as data (header plus trailer) and 7
			// commits leave 10 - 2 - 7 = 1 error line.
			pairSuccessError.add(crtLine - nrLinesHeader - noOfImportedLines);
			pairSuccessError.add(crtLine - nrLinesHeader);
		}

		return pairSuccessError;
	}
}
