package obvatia.bl.billing;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * RouteAssistantWebServices - exports route data for RouteAssistant devices as XML.
 ***************************************************/
@SuppressWarnings("all")
@Service
@Scope("prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {

	/**
	 * Builds the route export for one RouteControl in one of two modes: with justCreateXmlfileYN
	 * true, route XML goes into xmlFileReturned as a file name followed by its content, and the
	 * other sections go through the export* helpers; with it false, each section is put into
	 * xmlReturned under a fixed key. The list returned is null after any failure or cancellation.
	 */
	public ArrayList exportRouteControlZipXML(CallbackObject pl, RouteControl rc, boolean justCreateXmlfileYN, Plant pl1, Language cLang, RALogFile log) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		Timestamp startSyncProcess = new Timestamp(System.currentTimeMillis());
		// The debug level is read from the plant before any logging, because every detail message
		// below is gated on debugLevel >= 1.
		debugLevel = getDebugLevel(pl1);
		// Progress reporting, the log file and the START line exist only when a callback is given;
		// with pl null, log stays whatever the caller passed and may be null.
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
			// The overall bar has a single unit; per-stop progress is counted on the sub-unit bar
			// set once the stop list is known.
			proxyPL.setNoOfUnitsBar(1);
			String confExport = "Export configuration";
			proxyPL.setMessage(confExport);
			String arTyp = "Export adjustment reasons";
			proxyPL.setMessage(arTyp);
			String exportSelectedRouteMSG = "Export Route " + rc.getRoute().getRouteNumber() + " " + sdftLogUS.format(rc.getDrivingDate());
			proxyPL.setMessage(exportSelectedRouteMSG);
			if (log == null) {
				log = createLogFile(session.getCurrentBusinessUnit().getPlant(), String.valueOf(rc.getDriver().getPDANumber()), "Create log files for active Aync", session, "RouteAssistant", "Download to PDA");
			}
			String logStartSyncMsg = "START downloadRouteData at  " + sdftLogUS.format(startSyncProcess);
			writeInLog(log, logStartSyncMsg, 1);
		}
		// Runs with or without a callback, so with pl null the log used here is the caller's
		// argument.
		if (debugLevel >= 1) {
			String confExport = "Export configuration";
			writeInLog(log, confExport, 5);
			String arTyp = "Export adjustment reasons";
			writeInLog(log, arTyp, 5);
			String exportSelectedRouteMSG = "Export Route " + rc.getRoute().getRouteNumber() + " " + sdftLogUS.format(rc.getDrivingDate());
			writeInLog(log, exportSelectedRouteMSG);
		}
		// The outer catch of Throwable swallows errors the inner catches do not cover, so the
		// progress bar is still ended and the log closed below.
		try {
			try {
				ArrayList stops = pdStop.loadStopInfoForHHT(rc.getID());

				if (justCreateXmlfileYN) {
					// xmlFileReturned is an instance field shared across calls, so old entries
					// from an earlier export are removed before this route's files are added.
					xmlFileReturned.clear(); // clear the list because is global
				}

				StringBuffer lineCalls = new StringBuffer(""), invLn = new StringBuffer(""), xmlDeptName = new StringBuffer(""), xmlCustomer = new StringBuffer(""), xmllocations = new StringBuffer(""), xmlEmblemTemplate = new StringBuffer(""),
								xmlWear = new StringBuffer(""), xmlCustProd = new StringBuffer(""), xmlCustContract = new StringBuffer("");
				// The route header is written first with fixed placeholders: "00:00" for the
				// times, 0 for mileage and settled stops. TotalStops is 0 when stops is null, and
				// the Stops element stays open until after the loop.
				StringBuffer lineStop = new StringBuffer(ST + "Route" + ED + ST + "ID" + ED + rc.getID() + ST + "/ID" + ED + ST + "Date" + ED + sdf.format(rc.getDrivingDate()) + ST + "/Date" + ED + ST + "RouteNumber" + ED
								+ rc.getRoute().getRouteNumber() + ST + "/RouteNumber" + ED + ST + "RouteDescription" + ED + getTextToExport(rc.getRoute().getDescription()) + ST + "/RouteDescription" + ED + ST + "PrebilledAmountCharge" + ED
								+ floatFormat.format(rc.getTotalChargePreBilled()) + ST + "/PrebilledAmountCharge" + ED + ST + "PrebilledAmountCOD" + ED + floatFormat.format(rc.getTotalCodPreBilled()) + ST + "/PrebilledAmountCOD" + ED + ST + "PlusAdjustmentsCharge"
								+ ED + floatFormat.format(rc.getTotalChargePlusAdj()) + ST + "/PlusAdjustmentsCharge" + ED + ST + "PlusAdjustmentsCOD" + ED + floatFormat.format(rc.getTotalCodPlusAdj()) + ST + "/PlusAdjustmentsCOD" + ED + ST
								+ "MinusAdjustmentsCharge" + ED + floatFormat.format(rc.getTotalChargeMinusAdj()) + ST + "/MinusAdjustmentsCharge" + ED + ST + "MinusAdjustmentsCOD" + ED + floatFormat.format(rc.getTotalCodMinusAdj()) + ST + "/MinusAdjustmentsCOD" + ED
								+ ST + "TotalUndeliveredCharge" + ED + floatFormat.format(rc.getTotalChargeUndelivered()) + ST + "/TotalUndeliveredCharge" + ED + ST + "TotalUndeliveredCOD" + ED + floatFormat.format(rc.getTotalCodUndelivered()) + ST + "/TotalUndeliveredCOD"
								+ ED + ST + "PayThisAmountCharge" + ED + floatFormat.format(rc.getTotalChargePayThisAmnt()) + ST + "/PayThisAmountCharge" + ED + ST + "PayThisAmountCOD" + ED + floatFormat.format(rc.getTotalCodPayThisAmnt()) + ST
								+ "/PayThisAmountCOD" + ED + ST + "TotalCollectionsCharge" + ED + floatFormat.format(rc.getTotalChargeCollections()) + ST + "/TotalCollectionsCharge" + ED + ST + "TotalCollectionsCOD" + ED + floatFormat.format(rc.getTotalCashCollected()) + ST
								+ "/TotalCollectionsCOD" + ED + ST + "VoucherAmount" + ED + floatFormat.format(rc.getVoucherAmount()) + ST + "/VoucherAmount" + ED + ST + "StartTime" + ED + "00:00" + ST + "/StartTime" + ED + ST + "EndTime" + ED + "00:00" + ST
								+ "/EndTime" + ED + ST + "StartMileage" + ED + "0" + ST + "/StartMileage" + ED + ST + "EndMileage" + ED + "0" + ST + "/EndMileage" + ED + ST + "SafetyRemarks" + ED + getTextToExport(rc.getSafetyRemarks()) + ST + "/SafetyRemarks" + ED
								+ ST + "TotalStops" + ED + (stops == null ? 0 : stops.size()) + ST + "/TotalStops" + ED + ST + "SettledStops" + ED + "0" + ST + "/SettledStops" + ED + ST + "Stops" + ED);
				if (stops != null) {
					if (proxyPL != null) {
						// With the BKL module active, three extra sub-units are reserved: flags,
						// finishing methods and the final step. For 10 stops that gives 13.
						if (BKLModuleActive) {
							proxyPL.setNoOfSubunitsBar(stops.size() + 3);
						} else {
							proxyPL.setNoOfSubunitsBar(stops.size());
						}
					}

					Iterator it = stops.iterator();
					Stop stf = null;
					while (it.hasNext()) {
						stf = (Stop) it.next();
						if (proxyPL != null) {
							proxyPL.incrementSubUnitsBar();
							proxyPL.setMessage("\tExport Stop " + stf.getStopNumber());
						}
						if (debugLevel >= 1) {
							writeInLog(log, "\tExport Stop " + stf.getStopNumber() + " for customer " + stf.getCustomer().getNumber(), 5);
						}
						// The stop is linked back to this route control before its invoices are
						// looked up.
						stf.setRouteControl(rc);
						ArrayList invs = pdInvoiceHeader.getInvoicesForPDAStop(stf, AppServer.getInstance().getStatusID("IN", "3", session.getLocale()));
						// The PT value is the sum of the prebilled amounts of this stop's
						// invoices. It includes invoices later skipped for having more than five
						// special charges.
						double totalPayAmount = 0;
						Iterator iti = invs.iterator();
						InvoiceHeader ih = null;
						while (iti.hasNext()) {
							ih = (InvoiceHeader) iti.next();
							totalPayAmount += ih.getPreBilledAmount();
						}
						// The delivery point address is preferred, with the customer's visit
						// address as fallback. When neither exists, the address elements are
						// written empty.
						Address addr = null;
						if (stf.getDeliveryPoint() != null) {
							addr = stf.getDeliveryPoint().getDeliveryAddress();
						} else {
							addr = stf.getCustomer().getVisitAddress();
						}
						lineStop.append(ST + "Stop" + ED + ST + "ID" + ED + stf.getID() + ST + "/ID" + ED + ST + "StopNu" + ED + stf.getStopNumber() + ST + "/StopNu" + ED + ST + "CustID" + ED + stf.getCustomer().getID() + ST + "/CustID" + ED + ST + "CNr" + ED + stf.getCustomer().getNumber()
										+ ST + "/CNr" + ED + ST + "CNa" + ED + getTextToExport(stf.getCustomer().getName()) + ST + "/CNa" + ED + ST + "CA1" + ED + getTextToExport(addr != null ? addr.getStreet() : "") + ST + "/CA1" + ED + ST + "CA2" + ED
										+ getTextToExport(addr != null ? addr.getStreet2() : "") + ST + "/CA2" + ED + ST + "Cit" + ED + getTextToExport(addr != null ? addr.getCity() : "") + ST + "/Cit" + ED + ST + "Sta" + ED + getTextToExport(addr != null ? addr.getState() : "") + ST
										+ "/Sta" + ED + ST + "Zip" + ED + getTextToExport(addr != null ? addr.getZipCode() : "") + ST + "/Zip" + ED);
						ContactPerson cp = null;
						if (stf.getContactPerson() != null) {
							cp = stf.getContactPerson();
						} else {
							if (stf.getRouteStop() != null && stf.getRouteStop().getContactPerson() != null) {
								cp = stf.getRouteStop().getContactPerson();
							} else {
								if (stf.getCustomer() != null && stf.getCustomer().getPhoneNo() != null) {
									cp = new ContactPerson();
									cp.setName("");
									cp.setPhone(stf.getCustomer().getPhoneNo());
									cp.setMobilePhone("");
								}
							}
						}
						if (cp != null) {
							lineStop.append(ST + "CPN" + ED + getTextToExport(cp.getName()) + ST + "/CPN" + ED + ST + "CPP" + ED + getTextToExport(cp.getPhone()) + ST + "/CPP" + ED + ST + "CPM" + ED + getTextToExport(cp.getMobilePhone()) + ST + "/CPM" + ED);
						} else {
							lineStop.append(ST + "CPN/" + ED + ST + "CPP/" + ED + ST + "CPM/" + ED);
						}
						String sDeliveryInstr = stf.getRouteListInstructions();
						if (sDeliveryInstr != null && sDeliveryInstr.length() > 0) {
							// Delivery instructions are cut to at most 300 characters before
							// escaping, so a 450-character text exports its first 300.
							lineStop.append(ST + "DeI" + ED + getTextToExport(sDeliveryInstr.substring(0, Math.min(sDeliveryInstr.length(), 300))) + ST + "/DeI" + ED);
						} else {
							lineStop.append(ST + "DeI/" + ED);
						}
						lineStop.append(ST + "DrI" + ED + getTextToExport(stf.getCustomer().getCustomerRouteInfo().getRouteDescription()) + ST + "/DrI" + ED + ST + "Und/" + ED + ST + "AT" + ED + "00:00" + ST + "/AT" + ED + ST + "DT" + ED + "00:00" + ST + "/DT" + ED + ST
										+ "TM" + ED + "0" + ST + "/TM" + ED + ST + "VM" + ED + "0" + ST + "/VM" + ED + ST + "PT" + ED + floatFormat.format(totalPayAmount) + ST + "/PT" + ED + ST + "TCC" + ED + "0" + ST + "/TCC" + ED);
						// add satisfaction survey and signature required
						String yn = "N";
						// A failed survey lookup is logged and treated as "N", so the stop is
						// still exported.
						try {
							if (pdCustomerSurveyType.hasCustSurveyTypeforCustomer(stf.getCustomer().getID(), new Date(System.currentTimeMillis()), true))
								yn = "Y";
						} catch (Exception e) {
							writeInLog(log, e.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
						lineStop.append(ST + "SS" + ED + yn + ST + "/SS" + ED + ST + "SR" + ED + (stf.getCustomer().isSignatureRequired() ? "Y" : "N") + ST + "/SR" + ED);
						Date lastDate = null;
						double lastPayment = 0;
						String remitInd = "";
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("open", 1, "null", 9);
						sc.addCondition("customer", 1, stf.getCustomer().getID(), 9);
						sc.addCondition("not_child_consolid", 1, "null", 9);
						ARAgingControlDTO arad = null;
						ArrayList col = null;
						// arad is dereferenced for the aging line with no null check. The aging
						// query covers open, non-consolidated-child items for this customer only.
						arad = billingService.getFinancialAggingInformation(sc);
						sc = new SelectionCriteria();
						sc.addCondition("customer", 1, stf.getCustomer().getID(), 9);
						sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9);
						sc.addCondition("DebitCredit", 1, "C", 9);
						try {
							col = pdARTransaction.getCollection(sc);
						} catch (Exception e) {
							writeInLog(log, e.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						}
						// Only the newest transaction, by date, is kept as the last payment.
						// remitInd is kept from an earlier transaction when the newest one has no
						// remit identification.
						if (col != null && col.size() != 0) {
							ARTransaction at = null;
							Iterator itAg = col.iterator();
							for (; itAg.hasNext();) {
								at = (ARTransaction) itAg.next();
								if (ABSUtil.compareSQLDates(lastDate, at.getArtransactionDate()) < 0) {
									lastDate = at.getArtransactionDate();
									if (at.getRemitIdentification() != null)
										remitInd = at.getRemitIdentification();
									lastPayment = at.getAmount();
								}
							}
						}
						// A90 merges the 90 and 120 day buckets, so 50.00 and 25.00 are exported
						// as 75.00.
						lineStop.append(ST + "Ag" + ED + floatFormat.format(arad.getAmountCurrent()) + ST + "/Ag" + ED + ST + "A30" + ED + floatFormat.format(arad.getAmount30()) + ST + "/A30" + ED + ST + "A60" + ED + floatFormat.format(arad.getAmount60()) + ST + "/A60"
										+ ED + "\r\n" + ST + "A90" + ED + floatFormat.format(arad.getAmount90() + arad.getAmount120()) + ST + "/A90" + ED + ST + "OC" + ED + floatFormat.format(arad.getAmountUnapplied()) + ST + "/OC" + ED + ST + "LD" + ED
										+ (lastDate != null ? sdf.format(lastDate) : "") + ST + "/LD" + ED + ST + "LN" + ED + remitInd + ST + "/LN" + ED + ST + "LA" + ED + floatFormat.format(lastPayment) + ST + "/LA" + ED + ST + "LM" + ED
										+ (stf.getCustomer().isLockerManagement() ? "Y" : "N") + ST + "/LM" + ED);

						// Add information for the contact persons related to customer
						ArrayList coll = pdContactPerson.getInfoCollection(stf.getCustomer().getID(), -1);
						if (coll != null) {
							Iterator itCP = coll.iterator();
							lineStop.append(ST + "CPs" + ED);
							ContactPerson obj = null;
							while (itCP.hasNext()) {
								obj = (ContactPerson) itCP.next();
								lineStop.append(ST + "CP" + ED + ST + "Nr" + ED + obj.getContactPersonNumber() + ST + "/Nr" + ED + ST + "M" + ED + getTextToExport(obj.getName()) + ST + "/M" + ED + ST + "F" + ED
												+ (obj.getContactPersonFunction().getDescription(cLang) != null ? getTextToExport(obj.getContactPersonFunction().getDescription(cLang).getDescription()) : "") + ST + "/F" + ED + ST + "/CP" + ED);
							}
							lineStop.append(ST + "/CPs" + ED);
						}

						// add call info
						sc = new SelectionCriteria();
						// Only calls for this customer flagged for the route list and dated by the
						// driving date are included; the status condition uses comparison operator
						// 2 against 4.
						sc.addCondition("status", 2, Integer.valueOf(4), 9);
						sc.addCondition("customerLink", 1, stf.getCustomer().getID(), 9);
						sc.addCondition("showonroutelist", 1, "Y", 9);
						sc.addCondition("newDate", 5, rc.getDrivingDate(), 9);
						coll = pdContact.getCollection(sc);
						if (coll != null) {
							Iterator itCl = coll.iterator();
							lineStop.append(ST + "Cs" + ED);
							while (itCl.hasNext()) {
								Contact cntl = (Contact) itCl.next();
								lineStop.append(ST + "C" + ED + cntl.getCallNumber() + ST + "/C" + ED);
								// Call detail goes into callsXML in zip mode; in file mode each
								// call is written by exportCall.
								if (!justCreateXmlfileYN) {
									lineCalls.append(ST + "CallD CallNr =\"" + cntl.getCallNumber() + "\"" + ED + exportCallZipXML(cntl) + ST + "/CallD" + ED);
								} else {
									exportCall(cntl);
								}
							}
							lineStop.append(ST + "/Cs" + ED);
						}
						// end add call info
						// add Special Instructions
						lineStop.append(ST + "SI" + ED + 0 + ST + "/SI" + ED);
						// end add special instructions

						lineStop.append(ST + "Invs" + ED);
						iti = invs.iterator();
						while (iti.hasNext()) {
							ih = (InvoiceHeader) iti.next();
							// check special charge codes
							ArrayList allSpecialCharges = new ArrayList();
							try {
								allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(ih.getID());
							} catch (Exception e) {
								ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
								writeInLog(log, e.getMessage(), 3);
							}
							// Invoices with more than five special charge codes are listed neither
							// in Invs nor in the invoice export. If the lookup fails, the list
							// stays empty and the invoice is exported.
							if (allSpecialCharges.size() <= 5) { // only invoices with 5 or less special charges are exported
								lineStop.append(ST + "Inv" + ED + ih.getInvoiceNumber() + ST + "/Inv" + ED);
								if (justCreateXmlfileYN) {
									exportInvoice(ih, allSpecialCharges);
								} else {
									invLn.append(exportInvoiceZipXML(ih, allSpecialCharges, false));
								}
							} else {
								if (proxyPL != null) {
									String exportSelectedRouteMSG = "Invoice " + ih.getInvoiceNumber() + " " + "not exported. There are more than 5 special charges.";
									proxyPL.setMessage(exportSelectedRouteMSG);
								}
								writeInLog("Invoice " + ih.getInvoiceNumber() + " " + "not exported. There are more than 5 special charges.", 1);
							}
						}
						lineStop.append(ST + "/Invs" + ED + ST + "/Stop" + ED);
						/*
						 * Export full data for each customer only one time
						 */
						if (exportedCusts.contains(stf.getCustomer())) {
							continue;
						}
						if (justCreateXmlfileYN) {
							exportDepartment(stf.getCustomer().getID());
							exportFunction(stf.getCustomer().getID());
							exportLocker(stf.getCustomer().getID());
							exportEmblemTemplate(stf.getCustomer().getID());
							exportCustomerProducts(pl1, stf.getCustomer().getID(), rc.getDrivingDate());
							exportWearer(stf.getCustomer().getID(), rc.getDrivingDate());
							exportCustomerContracts(stf);
						} else {
							xmlDeptName.append(exportDepartmentZipXML(stf.getCustomer().getID(), false));
							StringBuffer line = exportFunctionZipXML(stf.getCustomer().getID(), false);
							if (line != null) {
								xmlCustomer.append(line.toString());
							}
							line = exportLockerZipXML(stf.getCustomer().getID(), false);
							if (line != null) {
								xmllocations.append(line.toString());
							}
							line = exportEmblemTemplateZipXML(stf.getCustomer().getID(), false);
							if (line != null) {
								xmlEmblemTemplate.append(line.toString());
							}
							line = exportCustomerProductsZipXML(pl1, stf.getCustomer().getID(), rc.getDrivingDate(), false);
							if (line != null) {
								xmlCustProd.append(line.toString());
							}
							line = exportWearerZipXML(stf.getCustomer().getID(), rc.getDrivingDate(), false);
							if (line != null) {
								xmlWear.append(line.toString());
							}
							line = exportCustomerContractsXML(stf, false);
							if (line != null) {
								xmlCustContract.append(line.toString());
							}
						}
						exportedCusts.add(stf.getCustomer());
						// countMaxWearers is read after the wearer export for this customer; when
						// set, the cap maxwearerspda was reached.
						if (countMaxWearers) {
							if (proxyPL != null) {
								String exportSelectedRouteMSG = "Maximum " + maxwearerspda + " wearers exported for customer: " + stf.getCustomer().getNumber();
								proxyPL.setMessage(exportSelectedRouteMSG);
							}
							writeInLog(log, "Maximum " + maxwearerspda + " wearers exported for customer: " + stf.getCustomer().getNumber(), 1);
						}
					}
				}
				lineStop.append(ST + "/Stops" + ED + ST + "/Route" + ED);
				// Export PDA Safety Checks
				if (rc.getTruck().getCode() != null && !rc.getTruck().getCode().equals("")) {
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
					sc.addCondition("plant", 1, rc.getPlant().getID(), 9);
					ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
					if (checks != null) {
						Iterator itCh = checks.iterator();
						ArrayList checksExp = null;
						while (itCh.hasNext()) {
							SafetyCheckPerTruck chec = (SafetyCheckPerTruck) itCh.next();
							// A last check date equal to the system maximum date marks a check as
							// always due.
							if (ABSUtil.compareSQLDates(chec.getLastCheckDate(), ABSUtil.getABSMaxDate()) == 0) {
								if (checksExp == null) {
									checksExp = new ArrayList();
								}
								checksExp.add(chec.getSafetyCheck());
								continue;
							}
							Date checkExpDate = chec.getLastCheckDate();
							// Frequency 0, 1 and 2 add 1, 7 and 30 days. Any other value leaves
							// the date as last checked, so the check is due on any driving date on
							// or after it.
							switch (chec.getSafetyCheck().getFrequency()) {
							case 0:
								checkExpDate = ABSUtil.getDatePlusDays(checkExpDate, 1);
								break;
							case 1:
								checkExpDate = ABSUtil.getDatePlusDays(checkExpDate, 7);
								break;
							case 2:
								checkExpDate = ABSUtil.getDatePlusDays(checkExpDate, 30);
								break;
							}
							// A check is due when the driving date is on or after its expiry date.
							// For example, weekly checks last done on the 1st are due from the
							// 8th.
							if (ABSUtil.compareSQLDates(rc.getDrivingDate(), checkExpDate) >= 0) {
								if (checksExp == null) {
									checksExp = new ArrayList();
								}

								checksExp.add(chec.getSafetyCheck());
							}
						}

						// No safety check section is written when nothing is due.
						if (checksExp != null) {
							if (justCreateXmlfileYN) {
								exportSafetyChecks(checksExp);
							} else {
								xmlReturned.put("safetyChecksXML", exportSafetyChecksZipXML(checksExp));
							}
						}
					}
				}
				// The file name is added just before its content, so entries alternate name then
				// body.
				if (justCreateXmlfileYN) {
					xmlFileReturned.add("Route_" + rc.getRoute().getRouteNumber() + "_" + sdf.format(rc.getDrivingDate()) + ".xml");
					xmlFileReturned.add(lineStop.toString());
					exportContactCategory(pl1);
				} else {
					xmlReturned.put("contactCategoriesXML", exportContactCategoryZipXML(pl1));
					xmlReturned.put("routeXML", lineStop);
					xmlReturned.put("callsXML", lineCalls);
					xmlReturned.put("departmentsXML", xmlDeptName);
					xmlReturned.put("functionsXML", xmlCustomer);
					xmlReturned.put("lockersXML", xmllocations);
					xmlReturned.put("emblemTemplatesXML", xmlEmblemTemplate);
					xmlReturned.put("wearersXML", xmlWear);
					xmlReturned.put("customerProductsXML", xmlCustProd);
					xmlReturned.put("customerContractsXML", xmlCustContract);
					xmlReturned.put("invoicesXML", invLn);
				}

				// Flags, finishing methods and products are exported only with the BKL module;
				// each increment uses one of the three extra sub-units reserved above.
				if (BKLModuleActive) {
					if (justCreateXmlfileYN) {
						exportFlags(pl1);
					} else {
						xmlReturned.put("flagsXML", exportFlagsZipXML(pl1));
					}
					if (proxyPL != null) {
						proxyPL.incrementSubUnitsBar();
						String exportSelectedRouteMSG = "Export Flags";
						proxyPL.setMessage(exportSelectedRouteMSG);
					}
					if (debugLevel >= 1)
						writeInLog(log, "Export Flags", 5);
					if (justCreateXmlfileYN) {
						exportFinishingMethods(pl1);
					} else {
						xmlReturned.put("finishingMethodsXML", exportFinishingMethodsZipXML(pl1));
					}
					if (proxyPL != null) {
						proxyPL.incrementSubUnitsBar();
						String exportSelectedRouteMSG = "Export FinishingMethods";
						proxyPL.setMessage(exportSelectedRouteMSG);
					}
					if (debugLevel >= 1)
						writeInLog(log, "Export FinishingMethods", 5);
					if (proxyPL != null) {
						String exportSelectedRouteMSG = "Export Products";
						proxyPL.setMessage(exportSelectedRouteMSG);
					}
					if (debugLevel >= 1)
						writeInLog(log, "Export Products", 5);
					if (justCreateXmlfileYN) {
						exportProducts();
					} else {
						xmlReturned.put("productsXML", exportProductsZipXML());
					}
				}
				// at the end export delivery scheme and contracts
				if (justCreateXmlfileYN) {
					exportDeliveryScheme();
				} else {
					xmlReturned.put("delSchemeXML", exportDelSchemeXML());
				}
				if (justCreateXmlfileYN) {
					exportProductContracts();
				} else {
					xmlReturned.put("contractProductsXML", exportProductContractsXML(false));
				}
				if (proxyPL != null) {
					proxyPL.incrementSubUnitsBar();
				}
			} catch (ProcessCancelledException e) {
				// Cancellation discards the result without logging.
				xmlFileReturned = null;
			} catch (IOException e) {
				xmlFileReturned = null;
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				writeInLog(log, e.getMessage(), 3);
			} catch (Exception e) {
				xmlFileReturned = null;
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				writeInLog(log, e.getMessage(), 3);
			}
		} catch (Throwable e) {
		}
		// The progress bar and log are finished only when a callback was given, so a log passed in
		// with pl null is left open for the caller.
		if (proxyPL != null) {
			proxyPL.endProcess(session);
			// The END line prints the start timestamp, not the time the export ended.
			String endSyncProcess = "END downloadRouteData at : " + sdftLogUS.format(startSyncProcess);
			writeInLog(endSyncProcess, 1);
			if (log != null) {
				log.close();
			}
		}

		return xmlFileReturned;
	}

}
