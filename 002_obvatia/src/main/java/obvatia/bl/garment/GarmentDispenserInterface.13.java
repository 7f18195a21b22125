package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {

	private Session session = AppServer.getCurrentSession();
	private IPDWearerEmployment pdWearerEmployment;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDGDTransaction pdGDTransaction;
	private IPDQualityGrade pdQualityGrade;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDWearer pdWearer;
	private IPDRaggedItem pdRaggedItem;
	ABSResourceBundle res;

	/*
	 * Writes the Exp2gd.txt and Garmflag.txt export files for every customer
	 * of the plant and updates the stored export state.
	 */
	public void exportToLCTGarmentDispenser(ScheduledProcessLogFile log,
			PlantProcess plantprocess) throws ServerArchipelException {
		Status statusExported = new Status(AppServer.getInstance()
				.getStatusID("GD", "20", session.getLocale()));
		String errorMsg = null;
		try {
			boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(
					AppServer.getInstance().getCompanyShortName());
			boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(
					AppServer.getInstance().getCompanyShortName());
			boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(
					AppServer.getInstance().getCompanyShortName());
			// Record layout depends on the company. LTS, BOH and VOS use 16-character ID codes and
			// everyone else uses 15. LTS also widens the size field to 10 characters. totalLength
			// is only used to pad the two header lines, so data lines are not padded to it.
			int IDCodeLength = isLTS || isBOH || isVOS ? 16 : 15;
			int sizeCodeLength = isLTS ? 10 : 3;
			int totalLength = isBOH || isVOS ? 105 : isLTS ? 133 : 104;
			boolean exportSecondary = false;

			String path;
			try {
				// errorMsg is set before each setting is read, so the catch block can report which
				// setting was missing. If either setting fails, the whole export stops before any
				// file is touched.
				errorMsg = res.getString(" proxyPL_Message6")
						+ " " + "PATHFORTRANSFERGDINFO" + " "
						+ res.getString("msgnot_defined_");
				path = AppServer.getInstance().getStringSettingValue(
						plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
				errorMsg = res.getString(" proxyPL_Message6")
						+ " " + "EXPORTSECONDARYIDCODE" + " "
						+ res.getString("msgnot_defined_");
				exportSecondary = AppServer.getInstance()
						.getBooleanSettingValue(plantprocess.getPlant(),
								"EXPORTSECONDARYIDCODE");
			} catch (Exception e) {
				log.addMessageLinePlusNewLine(errorMsg, 3);
				ExceptionHandlerServer.handle(e);
				return;
			}

			// java.sql.Date is used as a java.util.Date here, so ABSUtil.compareSQLDates can
			// compare it with the customer's active date.
			java.util.Date now = new Date(System.currentTimeMillis());

			ArrayList customers = pdCustomerGarmentDispenser
					.getCustomersToExport(plantprocess.getPlant().getID(),
							1, 1);
			// If no customer is due for export, the method returns without committing, so nothing
			// is written and no state is stored.
			if (customers == null || customers.size() == 0)
				return;

			ArrayList grades = pdQualityGrade.getCollection(null);

			Iterator it = customers.iterator();
			while (it.hasNext()) {
				// This list is recreated for each customer, because setNAGDTransactionsExported is
				// called once per customer with only that customer's IDs.
				ArrayList gdNATransactions = new ArrayList();

				Customer customer = (Customer) it.next();

				log.addMessageLinePlusNewLine(res.getString("Customer") + " "
						+ customer.getNumber() + " "
						+ res.getString("msgInterfaceLCT"));
				// A customer whose active date is still in the future is skipped, and its
				// transactions stay pending for a later run.
				if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) {
					log.addMessageLinePlusNewLine("\t"
							+ res.getString("msgNoExportInterfaceDate") + " "
							+ customer.getDateActive());
					continue;
				}
				ArrayList transactions = pdGDTransaction.getCollectionToExport(
						customer.getID(), 1);
				if (transactions == null || transactions.size() == 0) {
					log.addMessageLinePlusNewLine("\t"
							+ res.getString("There_are_no2"));
					continue;
				}
				// This list tracks ID codes already written to Garmflag.txt for this customer, so
				// an item with several transactions gets its flags exported only once.
				ArrayList idCodes = new ArrayList();

				String path2 = path + File.separatorChar + customer.getNumber()
						+ File.separatorChar + "DOWNLOAD";
				File dir = new File(path2);
				boolean folderCreated = false;
				// A folder that cannot be created throws a plain Exception to the outer catch.
				// That rolls back the transaction and stops the remaining customers too.
				if (!dir.isDirectory()) {
					folderCreated = dir.mkdirs();
					if (!folderCreated)
						throw new Exception("Failed to create file!");
				}

				path2 = dir.getPath();

				String fileName = path2 + File.separatorChar + "Exp2gd.txt";
				BufferedWriter file = null;
				BufferedWriter fileGarm = null;
				Charset asciiCharset = getAsciiCharset();
				try {
					try {
						file = new BufferedWriter(new FileEncodingWriter(
								fileName, asciiCharset));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t"
								+ res.getString("proxyPL_Message301")
								+ " " + fileName + " " + ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						// Inside the loop, continue still runs the finally block, so any writer
						// already opened is closed. Only this customer is skipped.
						continue;
					}
					try {
						fileGarm = new BufferedWriter(new FileEncodingWriter(
								path2 + File.separatorChar + "Garmflag.txt",
								asciiCharset));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t"
								+ res.getString("proxyPL_Message301")
								+ " " + path2 + File.separatorChar
								+ "Garmflag.txt" + " " + ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						continue;
					}

					// The first header line is the customer search name, right-padded to the
					// company's totalLength and ended with CRLF.
					file.write(ABSUtil.rightPad(customer.getSearchName(),
							totalLength, ' ')
							+ "\r\n");

					String hlpp;
					Calendar cal = Calendar.getInstance();
					// The count is worked out before the loop so it can go in the header. It comes
					// from getNrOfTransactionsOK, not from the lines actually written. If lines
					// are later dropped with continue, the header count and the line count can
					// differ.
					int noOfTransactionsOK = getNrOfTransactionsOK(customer,
							transactions, grades, exportSecondary);
					// Second header line: day, month, hour and minute of the current time, two
					// digits each, then the OK count zero-padded to 4. For example, 7 March 09:05
					// with 12 transactions gives "070309050012".
					hlpp = ABSUtil.fill2chars(String.valueOf(cal
							.get(Calendar.DAY_OF_MONTH)))
							+ ABSUtil.fill2chars(String.valueOf(cal
									.get(Calendar.MONTH) + 1))
							+ ABSUtil.fill2chars(String.valueOf(cal
									.get(Calendar.HOUR_OF_DAY)))
							+ ABSUtil.fill2chars(String.valueOf(cal
									.get(Calendar.MINUTE)))
							+ ABSUtil.LeftPad(
									String.valueOf(noOfTransactionsOK), 4, '0');
					file.write(ABSUtil.rightPad(hlpp, totalLength, ' ') + "\r\n");

					Iterator it2 = transactions.iterator();

					long nrTransExported = 0;
					long nrErrors = 0;
					long nrFlags = 0;
					long nrErrorsFlags = 0;
					long prevWearerNr = -1;
					long prevWearerErr = -1;
					String prdCode = "";
					String sizeCode = "";
					while (it2.hasNext()) {
						GDTransaction gdTrans = (GDTransaction) it2.next();

						// Transactions of these types get no line in Exp2gd.txt. Their IDs are
						// collected, and after the file is written they are all marked exported in
						// one call to setNAGDTransactionsExported.
						if (gdTrans.getGdTransactionType() == 31
								|| gdTrans.getGdTransactionType() == 32
								|| gdTrans.getGdTransactionType() == 33
								|| gdTrans.getGdTransactionType() == 34
								|| gdTrans.getGdTransactionType() == 40
								|| gdTrans.getGdTransactionType() == 41
								|| gdTrans.getGdTransactionType() == 42
								|| gdTrans.getGdTransactionType() == 50
								|| gdTrans.getGdTransactionType() == 51
								|| gdTrans.getGdTransactionType() == 52) {
							gdNATransactions
									.add(new Long(gdTrans.getID()));
							continue;
						}

						// The wearer number is logged only when it changes. This keeps the log
						// short when transactions for the same wearer come one after another.
						if (prevWearerNr != gdTrans.getWearerNumber()) {
							log.addMessageLinePlusNewLine(res
									.getString(" proxyPL_Message71") + " "
									+ gdTrans.getWearerNumber());
							prevWearerNr = gdTrans.getWearerNumber();
						}

						// Type 20 checks the wearer against the pool rule. Pool dummies must have
						// a wearer number that starts with "999" and is longer than 3 digits, and
						// other wearers must not. A violation is logged and counted as an error,
						// but the line is still exported.
						if (gdTrans.getGdTransactionType() == 20) {
							// check the wearer pool type
							long wearerID = -1;
							try {
								wearerID = HelperService.getIDByCode("WEARER",
										"WEARER_ID", "CUSTOMER_ID", new Long(
												customer.getID()),
										"WEARERNUMBER", new Long(gdTrans
												.getWearerNumber()));
							} catch (ExhaustedResultSetException ex) {
								// A wearer missing from the WEARER table is only logged. wearerID
								// stays -1, so the pool check is skipped.
								ExceptionHandlerServer.handleWithLogOnly(ex,
										"");
							}
							if (wearerID > 0) {
								Wearer wer = new Wearer(wearerID);
								try {
									pdWearer.loadInfo(wer);
								} catch (Exception ex) {
									ExceptionHandlerServer.handle(ex);
								}

								String wearerNrAsString = String.valueOf(gdTrans
										.getWearerNumber());
								if (wer.isDummyForPool()) {
									boolean wearerValid = false;
									if (wearerNrAsString.length() > 3
											&& wearerNrAsString
													.substring(
															0,
															3)
													.equals(
															"999")) {
										wearerValid = true;
									}
									// prevWearerErr stops the same wearer from being reported and
									// counted again for consecutive transactions.
									if ((!wearerValid)
											&& (prevWearerErr == gdTrans
													.getWearerNumber()) == false) {
										log
												.addMessageLinePlusNewLine("\t"
														+ res.getString("msgPoolWearer")
														+ " "
														+ gdTrans
																.getWearerNumber()
														+ " "
														+ res.getString("msgPoolWearer1"));
										nrErrors++;
										prevWearerErr = gdTrans
												.getWearerNumber();
									}
								} else {
									boolean wearerInValid = false;
									if (wearerNrAsString.length() > 3
											&& wearerNrAsString
													.substring(
															0,
															3)
													.equals(
															"999")) {
										wearerInValid = true;
									}
									if ((wearerInValid)
											&& (prevWearerErr == gdTrans
													.getWearerNumber()) == false) {
										log
												.addMessageLinePlusNewLine("\t"
														+ res.getString("msgPoolWearer2")
														+ " "
														+ gdTrans
																.getWearerNumber()
														+ " "
														+ res.getString("msgPoolWearer3"));
										nrErrors++;
										prevWearerErr = gdTrans
												.getWearerNumber();
									}
								}
							}
						}

						// Dispenser number stays 0 when the transaction has no dispenser code. An
						// unknown code drops the line.
						long dispenserNr = 0;
						if (gdTrans.getGarmentDispenserCode() != null
								&& !gdTrans.getGarmentDispenserCode()
										.equals("")) {
							try {
								dispenserNr = HelperService.getIDByCode(
										"GARMENTDISPENSER", "DISPENSERNUMBER",
										"CUSTOMER_ID", new Long(customer
												.getID()), "CODE",
										gdTrans.getGarmentDispenserCode());
							} catch (ExhaustedResultSetException e) {
								log.addMessageLinePlusNewLine("\t"
										+ res.getString("No_garment_dispenser")
										+ " "
										+ gdTrans.getGarmentDispenserCode()
										+ "."
										+ res.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}
						}

						boolean isNewGrade = false;
						// A grade code not found among the loaded grades drops the line. The
						// transaction is not marked exported, so it will be tried again next run.
						try {
							isNewGrade = isGradeNew(gdTrans.getGradeCode(),
									grades);
						} catch (Exception e) {
							log.addMessageLinePlusNewLine("\t"
									+ res.getString("No_qualitygrade_found")
									+ " " + gdTrans.getGradeCode() + "."
									+ res.getString("Line_not_exported"));
							nrErrors++;
							continue;
						}

						UniqueItem ui = null;
						RaggedItem rag = null;
						if (gdTrans.getPrimaryID() != null
								&& !gdTrans.getPrimaryID().equals("")) {
							try {
								// A primary ID that is not a unique item is looked up as a ragged
								// item. The line is only dropped when the ragged item is also
								// missing and secondary export is on. With primary export the raw
								// primary ID is written anyway.
								ui = pdUniqueItem.getUniqueItemByIDCode(
										gdTrans.getBusinessUnit().getID(),
										gdTrans.getPrimaryID());
							} catch (Exception e) {
								rag = (RaggedItem) pdRaggedItem.getRaggedItem(gdTrans
										.getPrimaryID(), gdTrans
										.getBusinessUnit().getID());
								if (rag == null && exportSecondary == true) {
									log.addMessageLinePlusNewLine("\t"
											+ res
													.getString("UniqueItem_not_found")
											+ " " + gdTrans.getPrimaryID()
											+ "."
											+ res
													.getString("Line_not_exported"));
									nrErrors++;
									continue;
								}
							}
						}
						String secondaryID = "";
						secondaryID = gdTrans.getSecondaryID();

						// When secondary export is on, the item's stored secondary ID replaces the
						// one on the transaction. The line is dropped only if both are empty.
						if (exportSecondary == true && ui != null) {
							if ((secondaryID == null || secondaryID.equals(""))
									&& (ui.getSecondaryID() == null || ui
											.getSecondaryID().equals(""))) {
								log
										.addMessageLinePlusNewLine("\t"
												+ res
														.getString("SecondaryId_not_found")
												+ " "
												+ gdTrans.getPrimaryID()
												+ "."
												+ res
														.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}
							// If the item's own secondary ID is empty but the transaction has one,
							// this line replaces it with that empty value. An empty ID field is
							// then written as all zeros.
							secondaryID = ui.getSecondaryID();
						}
						if (exportSecondary == true && rag != null) {
							if ((secondaryID == null || secondaryID.equals(""))
									&& (rag.getSecondaryID() == null || rag
											.getSecondaryID().equals(""))) {
								log
										.addMessageLinePlusNewLine("\t"
												+ res
														.getString("SecondaryId_not_found")
												+ " "
												+ gdTrans.getPrimaryID()
												+ "."
												+ res
														.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}
							secondaryID = rag.getSecondaryID();
						}

						// From here on, the data line is built field by field with no separator.
						// Every field has a fixed width, so each branch must write exactly that
						// many characters. Values that are too long are cut to fit and counted as
						// errors, but the line is still written.
						file.write(GDTransaction
								.getExportGDTransactionType(gdTrans
										.getGdTransactionType()));
						// Wearer number, left-padded with zeros to 15 digits.
						file.write(ABSUtil.LeftPad(String.valueOf(gdTrans
								.getWearerNumber()), 15, '0'));

						// Setting null fields to "" changes the gdTrans object, and that object is
						// stored further down.
						if (gdTrans.getWearerName() == null)
							gdTrans.setWearerName("");
						if (gdTrans.getWearerName().length() > 16) {
							file
									.write(gdTrans.getWearerName().substring(0,
											16));
							log.addMessageLinePlusNewLine("\t"
									+ res.getString(" proxyPL_Message72")
									+ " " + gdTrans.getWearerName() + " "
									+ res.getString(" proxyPL_Message76"));
							nrErrors++;
						} else {
							file
									.write(ABSUtil.rightPad(gdTrans
											.getWearerName(), 16, ' '));
						}

						prdCode = "";
						// Types 10 to 14 carry a department number in the 6-character slot. All
						// other types carry the product's legacy code there.
						if (gdTrans.getGdTransactionType() != 10
								&& gdTrans.getGdTransactionType() != 11
								&& gdTrans.getGdTransactionType() != 14
								&& gdTrans.getGdTransactionType() != 13
								&& gdTrans.getGdTransactionType() != 12) {
							prdCode = getLegacyCode(gdTrans.getProductCode(),
									1);

							if (prdCode != null) {
								if (prdCode.length() > 6) {
									file.write(prdCode.substring(0, 6));
									log
											.addMessageLinePlusNewLine("\t"
													+ res
															.getString(" proxyPL_Message91")
													+ " "
													+ res
															.getString(" proxyPL_Message83"));
									nrErrors++;
								} else {
									file
											.write(ABSUtil.rightPad(prdCode, 6,
													' '));
								}
							} else {
								// A missing product code is written as 6 spaces, so the later
								// fields stay in their columns.
								file.write(ABSUtil.rightPad(" ", 6, ' '));
								log.addMessageLinePlusNewLine("\t"
										+ res.getString(" proxyPL_Message91")
										+ " "
										+ res.getString("is_not_filled_"));
								nrErrors++;
							}
						} else {
							if (String.valueOf(gdTrans.getDepartmentNumber())
									.length() > 6) {
								file.write(String.valueOf(
										gdTrans.getDepartmentNumber())
										.substring(0, 6));
								log.addMessageLinePlusNewLine("\t"
										+ res.getString(" proxyPL_Message99")
										+ " "
										+ res.getString(" proxyPL_Message83"));
								nrErrors++;
							} else {
								file.write(ABSUtil.rightPad(String
										.valueOf(gdTrans.getDepartmentNumber()),
										6, ' '));
							}
						}

						// Only one ID is written in this field: the primary ID, or the secondary
						// ID when EXPORTSECONDARYIDCODE is on. Either way it is left-padded with
						// zeros to IDCodeLength.
						if (exportSecondary == false) {
							if (gdTrans.getPrimaryID() == null)
								gdTrans.setPrimaryID("");
							if (gdTrans.getPrimaryID().length() > IDCodeLength) {
								file.write(gdTrans.getPrimaryID().substring(0,
										IDCodeLength));
								log
										.addMessageLinePlusNewLine("\t"
												+ res
														.getString(" proxyPL_Message90")
												+ " "
												+ gdTrans.getPrimaryID()
												+ " "
												+ res
														.getString(" proxyPL_Message93_2")
												+ IDCodeLength
												+ res
														.getString(" proxyPL_Message93_3")
												+ IDCodeLength
												+ " "
												+ res
														.getString(" proxyPL_Message93_4"));
								nrErrors++;
							} else {
								file.write(ABSUtil.LeftPad(gdTrans
										.getPrimaryID(), IDCodeLength, '0'));
							}
						} else {
							if (secondaryID == null)
								secondaryID = "";
							if (secondaryID.length() > IDCodeLength) {
								file.write(secondaryID.substring(0,
										IDCodeLength));
								log
										.addMessageLinePlusNewLine("\t"
												+ res
														.getString(" proxyPL_Message94")
												+ " "
												+ secondaryID
												+ " "
												+ res
														.getString(" proxyPL_Message93_2")
												+ IDCodeLength
												+ res
														.getString(" proxyPL_Message93_3")
												+ IDCodeLength
												+ " "
												+ res
														.getString(" proxyPL_Message93_4"));
								nrErrors++;
							} else {
								file.write(ABSUtil.LeftPad(secondaryID,
										IDCodeLength, '0'));
							}
						}
						// Creation date as DDMMYYYY, for example 5 March 2024 becomes "05032024".
						// That is 8 characters, as long as the year has four digits.
						Calendar cal2 = Calendar.getInstance();
						cal2.setTime(gdTrans.getCreationDate());
						file.write(ABSUtil.fill2chars(String.valueOf(cal2
								.get(Calendar.DAY_OF_MONTH)))
								+ ABSUtil.fill2chars(String.valueOf(cal2
										.get(Calendar.MONTH) + 1))
								+ String.valueOf(cal2.get(Calendar.YEAR)));
						if (gdTrans.getSizeCode() == null)
							gdTrans.setSizeCode("");
						// getLegacyCode is called with a non-null string here, and its result is
						// used without a null check.
						sizeCode = getLegacyCode(gdTrans.getSizeCode(),
								2);
						if (sizeCode.length() > sizeCodeLength) {

							file.write(sizeCode.substring(0, sizeCodeLength));
							log.addMessageLinePlusNewLine("\t"
									+ res.getString(" proxyPL_Message95")
									+ " " + sizeCode + " "
									+ res.getString(" proxyPL_Message96"));
							nrErrors++;
						} else {
							file.write(ABSUtil.rightPad(sizeCode, sizeCodeLength,
									' '));
						}

						// "90" marks a wearer whose inventory lines are all personalized garments.
						// If the check fails, it is only logged and the value stays "00".
						String hlpStr = "";
						hlpStr = "00";
						boolean is90 = false;
						try {
							is90 = pdWearerEmployment
									.isAllInvetoryLinesWithPersonalizedGarments(
											customer.getNumber(), gdTrans
													.getWearerNumber());
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
						if (is90)
							hlpStr = "90";
						// A pad width of 1 only puts a minimum on the width, so a dispenser number
						// with two or more digits makes this field wider than one character.
						file.write(ABSUtil.LeftPad(String.valueOf(dispenserNr),
								1, '0')
								+ hlpStr);

						if (gdTrans.getCardNumber() == null)
							gdTrans.setCardNumber("");
						if (gdTrans.getCardNumber().length() > 10) {
							file.write(gdTrans.getCardNumber().substring(0, 10));
							log.addMessageLinePlusNewLine("\t"
									+ res.getString(" proxyPL_ErrorMessage2")
									+ " " + gdTrans.getCardNumber() + " "
									+ res.getString(" proxyPL_Message84"));
							nrErrors++;
						} else {
							file.write(ABSUtil.LeftPad(gdTrans.getCardNumber(),
									10, ' '));
						}

						file
								.write("00");
						// Sex is written as it is, with no length check, so it is expected to be
						// one character or null.
						if (gdTrans.getSex() != null) {
							file.write(gdTrans.getSex());
						} else {
							file.write(" ");
						}

						if (gdTrans.getFunctionCode() == null)
							gdTrans.setFunctionCode("");
						if (gdTrans.getFunctionCode().length() > 2) {
							file.write(gdTrans.getFunctionCode()
									.substring(0, 2));
							log.addMessageLinePlusNewLine("\t"
									+ res.getString(" proxyPL_Message85")
									+ " " + gdTrans.getFunctionCode() + " "
									+ res.getString(" proxyPL_Message86"));
							nrErrors++;
						} else {
							file.write(ABSUtil.rightPad(gdTrans
									.getFunctionCode(), 2, ' '));
						}

						// Three blank fields, each as wide as the size code.
						file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
						file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
						file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));

						// The grade flag is N for a new grade and G otherwise. It is a blank when
						// no grade code is present.
						if (gdTrans.getGradeCode() != null
								&& !gdTrans.getGradeCode().equals("")) {
							file.write(isNewGrade ? "N" : "G");
						} else {
							file.write(" ");
						}
						// Number of washings, left-padded with zeros to 4 digits.
						file.write(ABSUtil.LeftPad(String.valueOf(gdTrans
								.getNumberOfWashings()), 4, '0'));

						// An inactive date equal to the ABS max date counts as "no end date" and
						// is written as 8 blanks, the same as null.
						if (gdTrans.getWearerDateInactive() != null
								&& ABSUtil.compareSQLDates(gdTrans
										.getWearerDateInactive(),
										ABSUtil.getABSMaxDate()) != 0) {
							cal2.setTime(gdTrans.getWearerDateInactive());
							file.write(ABSUtil.fill2chars(String.valueOf(cal2
									.get(Calendar.DAY_OF_MONTH)))
									+ ABSUtil.fill2chars(String.valueOf(cal2
											.get(Calendar.MONTH) + 1))
									+ String.valueOf(cal2.get(Calendar.YEAR)));
						} else
							file.write("        ");

						file.write("\r\n");
						nrTransExported++;

						// Flags are only exported for unique items. Ragged items and items not
						// found produce no Garmflag.txt lines.
						String idCode = exportSecondary ? secondaryID
								: gdTrans.getPrimaryID();
						if (ui != null && !idCodes.contains(idCode)) {
							idCodes.add(idCode);

							ArrayList flags = pdUniqueItemFlag.loadAll(ui
										.getID(), true);

							if (flags != null && flags.size() > 0) {
								Iterator it3 = flags.iterator();
								while (it3.hasNext()) {
									UniqueItemFlag uif = (UniqueItemFlag) it3
											.next();
									if (uif.isExportToGarmentDispenser() == true) {
										// Garmflag.txt line: the ID code right-padded with spaces
										// (not zeros as in Exp2gd.txt), a 2-character code, then
										// CRLF.
										if (idCode.length() > IDCodeLength) {
											fileGarm
													.write(idCode.substring(0,
															IDCodeLength));
											log.addMessageLinePlusNewLine("\t\t"
													+ res
															.getString(" proxyPL_Message90")
													+ " "
													+ idCode
													+ " "
													+ res
															.getString(" proxyPL_Message93_2")
													+ IDCodeLength
													+ res
															.getString(" proxyPL_Message93_3")
													+ IDCodeLength
													+ " "
													+ res
															.getString(" proxyPL_Message93_4"));
											nrErrorsFlags++;
										} else {
											fileGarm
													.write(ABSUtil.rightPad(
															idCode,
															IDCodeLength, ' '));
										}

										if (uif.getExportGDCode() != null
												&& !uif.getExportGDCode()
														.equals("")) {
											if (uif.getExportGDCode().length() > 2) {
												log
														.addMessageLinePlusNewLine("\t\t"
																+ res
																		.getString("Flag_export_code")
																+ " "
																+ uif
																		.getExportGDCode()
																+ " "
																+ res
																		.getString("bigger_than_2_Export"));
												nrErrorsFlags++;
												fileGarm.write(uif
														.getExportGDCode()
														.substring(0, 2));
											} else {
												fileGarm.write(ABSUtil
														.rightPad(
																uif
																		.getExportGDCode(),
																2, ' '));
											}
										} else {
											// When a flag has no export code, its internal code is
											// written instead. This counts as an error, and a code
											// that must also be cut counts as a second error.
											log
													.addMessageLinePlusNewLine("\t\t"
															+ res
																	.getString("Flag_export_code_not")
															+ " "
															+ uif.getCode()
															+ " "
															+ res
																	.getString("instead_"));

											nrErrorsFlags++;
											if (uif.getCode().length() > 2) {
												log
														.addMessageLinePlusNewLine("\t\t"
																+ res
																		.getString("Flag_code")
																+ " "
																+ uif.getCode()
																+ " "
																+ res
																		.getString("bigger_than_2_Export"));
												nrErrorsFlags++;
												fileGarm.write(uif.getCode()
														.substring(0, 2));
											} else {
												fileGarm
														.write(ABSUtil
																.rightPad(
																		uif
																				.getCode(),
																		2, ' '));
											}
										}
										fileGarm.write("\r\n");
										nrFlags++;
									}
								}
							}
						}
						// The transaction is marked exported only after its line has been written.
						// Lines dropped with continue stay pending.
						gdTrans.setStatus(statusExported);
						pdGDTransaction.store(gdTrans);
					}
					// An extra CRLF ends Garmflag.txt, even when no flags were written.
					fileGarm.write("\r\n");
					log.addMessageLinePlusNewLine("Export exp2gd.txt");
					log.addMessageLinePlusNewLine(">"
							+ nrTransExported
							+ res.getString("transactions_exported")
							+ " "
							+ nrErrors
							+ " "
							+ res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("Export garmflag.txt");
					log.addMessageLinePlusNewLine(">"
							+ nrFlags
							+ res.getString("flags_exported_")
							+ " "
							+ nrErrorsFlags
							+ " "
							+ res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(res
							.getString("msgExport_files_for_customer")
							+ " "
							+ customer.getNumber()
							+ " "
							+ res.getString("msgcreated_succesfully_in")
							+ " " + fileName);
					log.addMessageLinePlusNewLine("");
					if (gdNATransactions != null && gdNATransactions.size() != 0)
						pdGDTransaction.setNAGDTransactionsExported(
								customer.getID(), gdNATransactions,
								1);
					CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(
							customer.getID());
					pdCustomerGarmentDispenser.loadInfo(cgd);
					cgd.setLastExport(new Date(System.currentTimeMillis()));
					cgd.setNumberTransExported((int) nrTransExported);
					// The stored error count is every transaction that was not written, including
					// the non-exported types collected above. It is not nrErrors.
					cgd.setNumberErrors((int) (transactions.size() - nrTransExported));
					pdCustomerGarmentDispenser.store(cgd);
				} finally {
					if (file != null) {
						try {
							file.close();
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						}
					}
					if (fileGarm != null) {
						try {
							fileGarm.close();
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						}
					}
				}
			}
			// A single commit at the end covers all customers. An exception for any customer rolls
			// back the status updates for all of them, but files already written stay on disk.
			Transaction.commit();
		} catch (Exception e) {
			Transaction.rollback();
			try {
				log.addMessageLinePlusNewLine(res
						.getString(" proxyPL_Message87")
						+ " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
			ExceptionHandlerServer.handle(e);
		}
	}

}
