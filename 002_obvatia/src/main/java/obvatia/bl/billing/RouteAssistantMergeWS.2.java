package obvatia.bl.billing;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope("prototype")
@Service
public class RouteAssistantMergeWS extends RouteAssistantEUWS {
	private ArrayList<Stop> stopsPerRoute;
	private BillingService billingService;

	/**
	 * Builds the per-route XML fragments for every stop in stopsPerRoute and hands each one to
	 * fillReturnedString under a fixed key. Callers must fill stopsPerRoute first; the list is
	 * only read here. The fragments stay parallel: stopDataXML refers to invoices, calls and soil
	 * tickets by number or ID, while their full bodies go to invoicesXML, callsXML and
	 * soilTicketsXML.
	 */
	public void exportStops(RouteControl routeControl, Plant plant) throws Exception {
		// export stops' information (Stop and DeliveryPoint)
		Iterator it = stopsPerRoute.iterator();
		Stop stop = null;
		// Cleared per export so that each customer's delivery-note block is appended only once per
		// route, even when the customer has several stops.
		exportedCusts.clear();

		StringBuilder lineStop = new StringBuilder(SIZEBUFF);
		StringBuilder lineCalls = new StringBuilder(SIZEBUFF);
		StringBuilder lineInvoices = new StringBuilder(SIZEBUFF);
		StringBuilder lineStopHeader = new StringBuilder(SIZEBUFF);
		StringBuilder lineSoilTickets = new StringBuilder(SIZEBUFF);
		// header
		lineStopHeader.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("StopHeaderData")
				.append(getNameValue("RouteID", routeControl.getID()))
				.append(IRouteAssistantBasicWebServices.ED).toString());

		InvoiceHeader ih;
		Iterator itInvoices;
		StringBuilder lineDelNoteXML = new StringBuilder(SIZEBUFF);
		// Resolved once before the loop because the same status ID filters the invoices of every
		// stop.
		long statusInvoiceCancelled = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
		// A ServerArchipelException aborts the rest of the loop, yet everything built so far is
		// still returned below. RuntimeExceptions are rethrown unchanged, so nothing is returned
		// for them.
		try {
			// for each stop is generated an XML block
			while (it.hasNext()) {
				stop = (Stop) it.next();

				if (debugLevel >= 6) {
					writeInLog(log, new StringBuilder("\tExport Stop ").append(stop.getStopNumber()).toString());
				}

				stop.setRouteControl(routeControl);

				// get business hours
				DeliveryPoint dp = pdRouteStop.getBussHrsPerStop(stop);

				// get pre-billed invoices per route-stop
				ArrayList invoices = pdInvoiceHeader.getInvoicesForPDAStop(stop, statusInvoiceCancelled);
				// accumulate amount of pre-billed invoices
				double payAmount = 0.0;

				// The invoice list is walked twice: here to total the pre-billed amount for PT,
				// and later to emit the invoice blocks. This total includes invoices that the
				// later loop drops for having more than 5 special charges.
				itInvoices = invoices.iterator();
				ih = null;
				while (itInvoices.hasNext()) {
					ih = (InvoiceHeader) itInvoices.next();
					payAmount += ih.getPreBilledAmount();
				}

				Address address = null;
				// The delivery point's address takes precedence; the customer's visit address is
				// the fallback only when the stop has no delivery point.
				if (stop.getDeliveryPoint() != null) {
					address = stop.getDeliveryPoint().getDeliveryAddress();
				} else {
					address = stop.getCustomer().getVisitAddress();
				}

				lineStop.append(IRouteAssistantBasicWebServices.ST + "StopRouteData "
						+ new StringBuilder("StopID =\"").append(stop.getID()).append("\"")
								.append(IRouteAssistantBasicWebServices.ED).toString());
				// header
				String lineTmp = new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Stop")
						.append(getNameValue("ID", stop.getID()))
						.append(getNameValue("StopNu", stop.getStopNumber()))
						.append(getNameValue("CustID", stop.getCustomer().getID()))
						.append(getNameValue("CNr", stop.getCustomer().getNumber()))
						.append(getNameValue("CNa", stop.getCustomer().getName())).toString();
				if (address != null) {
					lineTmp = new StringBuilder(String.valueOf(lineTmp))
							.append(getNameValue("CA1", address.getStreet()))
							.append(getNameValue("CA2", address.getStreet2()))
							.append(getNameValue("Cit", address.getCity()))
							.append(getNameValue("Sta", address.getState()))
							.append(getNameValue("Zip", address.getZipCode())).toString();
				} else {
					// Empty address attributes are still written so that every Stop element
					// carries the same attribute set.
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("CA1", "")).append(getNameValue("CA2", ""))
							.append(getNameValue("Cit", "")).append(getNameValue("Sta", ""))
							.append(getNameValue("Zip", "")).toString();
				}
				lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("HNr", stop.getHouseNav()))
						.append(getNameValue("CAN", stop.getStreetNav()))
						.append(getNameValue("CC", stop.getCustomer().getCountry().getCode())).toString();
				// A failure while reading contact data is only logged. The Stop element then goes
				// out without the CPN, CPP and CPM attributes rather than with empty ones.
				try {
					if (stop.getContactPerson() != null) {
						String phoneNr = stop.getContactPerson().getPhone();
						// An empty contact phone falls back to the customer's phone. Only a null
						// customer phone leaves it empty.
						if ((phoneNr == null || phoneNr.equals("")) && stop.getCustomer() != null
								&& stop.getCustomer().getPhoneNo() != null) {
							phoneNr = stop.getCustomer().getPhoneNo();
						}
						if (phoneNr == null)
							phoneNr = "";
						lineTmp = new StringBuilder(String.valueOf(lineTmp))
								.append(getNameValue("CPN", stop.getContactPerson().getName()))
								.append(getNameValue("CPP", phoneNr))
								.append(getNameValue("CPM", stop.getContactPerson().getMobilePhone())).toString();
					} else if (stop.getCustomer() != null && stop.getCustomer().getPhoneNo() != null) { // if a contact person is not defined, the customer's
																	// phone is exported
						lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("CPN", "", false))
								.append(getNameValue("CPP", stop.getCustomer().getPhoneNo()))
								.append(getNameValue("CPM", "", false)).toString();
					} else {
						lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("CPN", "", false))
								.append(getNameValue("CPP", "", false))
								.append(getNameValue("CPM", "", false)).toString();
					}
				} catch (Exception ex) {
					writeInLog(ex.getMessage(), 3, ex);
				}

				// Order matters here: a reason code (skipped) wins over a departure time
				// (completed). Blocked (3) applies only when settlement is active and the stop has
				// no pre-billed invoices; otherwise the stop is not visited (0).
				if (stop.getReasonCode() != null)
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("Status", 2)).toString(); // skipped status=2
				else if (stop.getDepartureTime() != null)
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("Status", 1)).toString(); // completed status=1
				else if (getSettlementActive() && (invoices == null || invoices.size() == 0)) {
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("Status", 3)).toString(); // blocked status=3
				} else {
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("Status", 0)).toString(); // not visited status=0
				}

				String daysList = pdRoute.getAllDrivingsDaysForCustAndPlant(stop.getCustomer().getID(), plant.getID());
				lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("RD", daysList, false)).toString();

				// -1 stands for "no delivery point" when looking up the latest signature by
				// customer alone.
				long delPointID = -1L;
				if (stop.getDeliveryPoint() != null)
					delPointID = stop.getDeliveryPoint().getID();
				DeliverySignature delSignature = pdStop.getMostRecentDelivSignature(delPointID, stop.getCustomer().getID(),
						true);
				lineTmp = new StringBuilder(String.valueOf(lineTmp))
						.append(getNameValue("GW", delSignature == null ? "" : delSignature.getGpsWidth(), false))
						.toString();
				lineTmp = new StringBuilder(String.valueOf(lineTmp))
						.append(getNameValue("GL", delSignature == null ? "" : delSignature.getGpsLength(), false))
						.toString();

				// delivery instructions
				String sDeliveryInstr = stop.getRouteListInstructions();
				// Instructions are capped at 300 characters; for example, a 450-character text
				// exports only its first 300.
				if (sDeliveryInstr != null && sDeliveryInstr.length() > 0) {
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("DeI",
							sDeliveryInstr.substring(0, Math.min(sDeliveryInstr.length(), 300)))).toString();
				} else {
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("DeI", "", false)).toString(); // delivery instructions
				}
				lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(
						getNameValue("DrI", stop.getCustomer().getCustomerRouteInfo() == null ? "" : stop.getCustomer().getCustomerRouteInfo().getRouteDescription()))
						.toString();
				lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("BrkS",
						dp != null && dp.getBreakStartTime() != null ? tf.format(dp.getBreakStartTime()) : ""))
						.append(getNameValue("BrkE",
								dp != null && dp.getBreakEndTime() != null ? tf.format(dp.getBreakEndTime()) : ""))
						.toString();

				// Only the opening hours for the driving date's weekday are written as DayS and
				// DayE. The loop stops at the first match, so a second entry for the same day is
				// ignored.
				try {
					if (dp != null && dp.getOpeningHours() != null) {
						StringBuilder result = new StringBuilder("");
						Iterator itDPH = dp.getOpeningHours().iterator();
						while (itDPH.hasNext()) {
							DeliveryPointOpeningHour dph = (DeliveryPointOpeningHour) itDPH.next();
							// Computed from the route's driving date, not from today's date.
							int dayNr = ABSUtil.getABSDayOfWeek(routeControl.getDrivingDate());
							if (dph.getDay().getID() == dayNr) {
								ABSUtil.concatenateStringsToStringBuilder(result, new String[] { new StringBuilder(
										String.valueOf(getNameValue("DayS", dph.getStartTime() != null ? tf.format(dph.getStartTime()) : "")))
										.append(getNameValue("DayE",
												dph.getEndTime() != null ? tf.format(dph.getEndTime()) : ""))
										.toString() });
								break;
							}
						}
						lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(result.toString()).toString();
					}
				} catch (Exception ex) {
					writeInLog(ex.getMessage(), 3, ex);
				}

				// lineStopHeader contains account information, address, etc.
				lineStopHeader.append(new StringBuilder(String.valueOf(lineTmp)).append("/")
						.append(IRouteAssistantBasicWebServices.ED).toString());

				// lineStop block contains the list of invoices
				lineStop.append(
						new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("StopD ")
								.append(getNameValue("ID", stop.getID())).toString());

				// The arrival, departure, minute and count attributes are always exported as zero
				// values. Only PT carries real data, the pre-billed total.
				lineStop.append(new StringBuilder(String.valueOf(getNameValue("AT", "00:00")))
						.append(getNameValue("DT", "00:00")).append(getNameValue("TM", "0"))
						.append(getNameValue("VM", "0")).append(getNameValue("PT", floatFormat.format(payAmount)))
						.append(getNameValue("TCC", "0")).toString());

				// Look up whether the customer has a customer satisfaction survey
				String satisfactionSurvey = "N";
				try {
					if (pdCustomerSurveyType.hasCustSurveyTypeforCustomer(stop.getCustomer().getID(),
							new java.sql.Date(System.currentTimeMillis()), true)) {
						satisfactionSurvey = "Y";
					}
				} catch (Exception ex) {
					writeInLog(ex.getMessage(), 3, ex);
				}

				lineStop.append(getNameValue("PM", stop.getCustomer().getPaymentMethod()));
				lineStop.append(getNameValue("SS", stop.isSatisfacSurvey() ? "Y" : "N", false));
				lineStop.append(getNameValue("SR", stop.getCustomer().isSignatureRequired() ? "Y":"N", false));
				lineStop.append(getNameValue("OSS", stop.getCustomer().isRouteAssistantOnSiteSoilScan() ? "Y":"N", false));

				java.sql.Date lastPaymentDate = null;
				double lastPaymentAmount = 0.0;
				String lastPaymentNumber = "";
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("open", 1, "null", 9);
				sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
				sc.addCondition("not_child_consolid", 1, "null", 9);
				ARTransaction at;
				ArrayList data = null;
				ARAgingControlDTO arAgingControlDTO = null;
				// For the AUS database, aging comes from getAgingAmountsForAUS. Elsewhere the
				// billing service is queried with the open, non-child-consolidated criteria built
				// above, and any exception it throws is not caught here.
				if (databasecode != null && databasecode.equals("AUS")) {
					try {
						arAgingControlDTO = pdARTransaction.getAgingAmountsForAUS(stop.getCustomer().getID());
					} catch (Exception ex) {
						writeInLog(ex.getMessage(), 3, ex);
					}
				} else {
					arAgingControlDTO = billingService.getFinancialAggingInformation(sc);
				}

				// A new criteria object is built for credit payment transactions, since the aging
				// criteria are different.
				sc = new SelectionCriteria();
				sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
				sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9); // payments
				sc.addCondition("DebitCredit", 1, "C", 9);
				try {
					data = pdARTransaction.getCollection(sc);
				} catch (Exception ex) {
					writeInLog(ex.getMessage(), 3, ex);
				}
				if (data != null && data.size() != 0) {
					Iterator itAg = data.iterator();
					while (itAg.hasNext()) {
						at = (ARTransaction) itAg.next();
						// Keeps the latest payment by date. Its remit number only replaces the
						// previous one when it is not null, so a number from an older payment can
						// remain next to a newer date and amount.
						if (ABSUtil.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0) {
							lastPaymentDate = at.getArtransactionDate();
							if (at.getRemitIdentification() != null) {
								lastPaymentNumber = at.getRemitIdentification();
							}
							lastPaymentAmount = at.getAmount();
						}
					}

				}

				// A missing aging result exports every bucket as 0. A90 holds the 90-day and
				// 120-day amounts added together; for example, 40.00 plus 10.00 is exported as
				// 50.00.
				lineStop.append(new StringBuilder(
						String.valueOf(getNameValue("Ag", floatFormat.format(arAgingControlDTO != null?arAgingControlDTO.getAmountCurrent():0.0))))
								.append(getNameValue("A30", floatFormat.format(arAgingControlDTO != null?arAgingControlDTO.getAmount30():0.0)))
								.append(getNameValue("A60", floatFormat.format(arAgingControlDTO != null?arAgingControlDTO.getAmount60():0.0)))
								.append(getNameValue("A90", floatFormat.format((arAgingControlDTO != null?arAgingControlDTO.getAmount90():0.0) + (arAgingControlDTO != null?arAgingControlDTO.getAmount120():0.0))))
								.append(getNameValue("OC", "0"))
								.append(getNameValue("LD", lastPaymentDate == null ? "" : sdf.format(lastPaymentDate)))
								.append(getNameValue("LN", lastPaymentNumber)).toString())
						.append(new StringBuilder(String.valueOf(getNameValue("LA", floatFormat.format(lastPaymentAmount))))
								.append(getNameValue("LM", stop.getCustomer().isLockerManagement() ? "Y" : "N"))
								.append(getNameValue("EM",
										stop.getStatus() != 3 && stop.getRouteStop() != null ? "N" : "Y"))
								.append(getNameValue("CRA",
										stop.getCustomer().getCustomerRanking() != null
												? stop.getCustomer().getCustomerRanking().getRanking()
												: ""))
								.toString());

				// stop type, 4 when the stop has no route stop
				if (stop.getRouteStop() == null) {
					// A stop without a route stop always gets StopType 4.
					lineStop.append(getNameValue("StopType", 4));
				} else {
					lineStop.append(
							getNameValue("StopType", stop.getRouteStop() == null ? 4 : stop.getRouteStop().getStopType()));
				}
				// Add value for "Don't print delivery note" (N = don't print, Y = print)
				lineStop.append(
						new StringBuilder(String.valueOf(getNameValue("DelNote", stop.getCustomer().isSuppressPrintDelNote() ? "N" : "Y")))
								.append(IRouteAssistantBasicWebServices.ED).toString());

				// CPs is opened before the contact persons are read. If one of them throws, the
				// closing /CPs is never written and the exception is only logged.
				try {
					ArrayList contactPersons = stop.getContactPersons();
					lineStop.append(
							IRouteAssistantBasicWebServices.ST + "CPs" + IRouteAssistantBasicWebServices.ED);
					if (contactPersons != null && contactPersons.size() > 0) {
						Iterator it2 = contactPersons.iterator();
						ContactPerson cp = null;
						while (it2.hasNext()) {
							cp = (ContactPerson) it2.next();
							lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("CP")
									.append(getNameValue("Nr", cp.getContactPersonNumber()))
									.append(getNameValue("N", cp.getName()))
									.append(getNameValue("F",
											cp.getContactPersonFunction().getDescription(plant.getLanguage()) == null
													? ""
													: getTextToExport(cp.getContactPersonFunction()
															.getDescription(plant.getLanguage()).getDescription())))
									.append(getNameValue("P", cp.getPhone()))
									.append(getNameValue("M", cp.getMobilePhone())).append("/")
									.append(IRouteAssistantBasicWebServices.ED).toString());
						}
					}
					lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/CPs")
							.append(IRouteAssistantBasicWebServices.ED).toString());
				} catch (Exception ex) {
					writeInLog(ex.getMessage(), 3, ex);
				}

				// Calls are written only when the contact manager is enabled. Each call appears as
				// a numbered reference in stopDataXML, while its full body goes to callsXML.
				if (getContactManager()) {
					// call info is included here
					lineStop.append(IRouteAssistantBasicWebServices.ST + "Cs" + IRouteAssistantBasicWebServices.ED);
					ArrayList calls = stop.getCalls();
					if (calls != null && calls.size() > 0) {
						Iterator it3 = calls.iterator();
						while (it3.hasNext()) {
							Contact c = (Contact) it3.next();
							lineCalls.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST))
									.append("CaD CallNr =\"").append(c.getCallNumber()).append("\"")
									.append(IRouteAssistantBasicWebServices.ED).append(exportCallXML(c))
									.append(IRouteAssistantBasicWebServices.ST).append("/CaD")
									.append(IRouteAssistantBasicWebServices.ED).toString());

							lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("C")
									.append(getNameValue("Nr", c.getCallNumber())).append("/")
									.append(IRouteAssistantBasicWebServices.ED).toString());
						}
					}
					lineStop.append(
							new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/Cs")
									.append(IRouteAssistantBasicWebServices.ED).toString());
				}

				// SI is always exported with the value 0.
				lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("SI")
						.append(IRouteAssistantBasicWebServices.ED).append("0").append(IRouteAssistantBasicWebServices.ST)
						.append("/SI").append(IRouteAssistantBasicWebServices.ED).toString());

				// invoice block
				lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Invs")
						.append(IRouteAssistantBasicWebServices.ED).toString());

				// Invoices with more than 5 special charges are skipped and logged; for example,
				// one with 6 charges appears neither in Invs nor in invoicesXML. If reading the
				// charges fails, the list counts as empty and the invoice is exported.
				if (getSettlementActive()) {
					itInvoices = invoices.iterator();
					while (itInvoices.hasNext()) {
						ih = (InvoiceHeader) itInvoices.next();
						ArrayList allSpecialCharges = new ArrayList();
						try {
							allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(ih.getID());
						} catch (Exception ex) {
							writeInLog(ex.getMessage(), 3, ex);
						}
						if (allSpecialCharges.size() <= 5) {
							lineStop.append(
									new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Inv")
											.append(getNameValue("InvNr", ih.getInvoiceNumber())).append("/")
											.append(IRouteAssistantBasicWebServices.ED).toString());
							lineInvoices.append(exportInvoiceXML(ih, allSpecialCharges));
						} else {
							writeInLog(new StringBuilder("Invoice ").append(ih.getInvoiceNumber())
									.append(" not exported. There are more than 5 special charges.")
									.toString());
						}
					}
				}

				lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/Invs")
						.append(IRouteAssistantBasicWebServices.ED).toString());

				// The full weekly opening hours are listed here, in contrast to the single
				// driving-day entry in the stop header.
				if (dp != null && dp.getOpeningHours() != null && dp.getOpeningHours().size() > 0) {
					lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("BussHours")
							.append(IRouteAssistantBasicWebServices.ED).toString());
					Iterator itDPH = dp.getOpeningHours().iterator();
					while (itDPH.hasNext()) {
						DeliveryPointOpeningHour dph = (DeliveryPointOpeningHour) itDPH.next();
						lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Day")
								.append(getNameValue("Day", dph.getDay().getID()))
								.append(getNameValue("Start",
										dph.getStartTime() != null ? tf.format(dph.getStartTime()) : ""))
								.append(getNameValue("End",
										dph.getEndTime() != null ? tf.format(dph.getEndTime()) : ""))
								.append("/").append(IRouteAssistantBasicWebServices.ED).toString());
					}
					lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/BussHours")
							.append(IRouteAssistantBasicWebServices.ED).toString());
				}

				// Soil tickets are wrapped twice: ID references go into stopDataXML, and the full
				// records go into soilTicketsXML. The wrapper is omitted when the stop has none.
				if (getSettlementActive()) {
					ArrayList soilTickets = pdSoilTicket.getSoilTicketsForStop(stop.getID());
					if (soilTickets != null && soilTickets.size() > 0) {
						lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("SoilTickets")
								.append(IRouteAssistantBasicWebServices.ED).toString());
						lineSoilTickets.append(
								new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("SoilTickets")
										.append(IRouteAssistantBasicWebServices.ED).toString());
						SoilTicket soilTicket = null;
						Iterator itSoilTicket = soilTickets.iterator();
						while (itSoilTicket.hasNext()) {
							soilTicket = (SoilTicket) itSoilTicket.next();
							lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("St")
									.append(getNameValue("SoilTicketID", soilTicket.getID())).append("/")
									.append(IRouteAssistantBasicWebServices.ED).toString());
							lineSoilTickets.append(exportSoilTicketXML(soilTicket));
						}
						lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST))
								.append("/SoilTickets").append(IRouteAssistantBasicWebServices.ED).toString());
						lineSoilTickets.append(
								new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/SoilTickets")
										.append(IRouteAssistantBasicWebServices.ED).toString());
					}
				}

				lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/StopD")
						.append(IRouteAssistantBasicWebServices.ED).toString());

				// The delivery-note XML is emitted for a customer's first stop only. getVersionPDA
				// must return a parseable number, or parseDouble throws.
				if (!(exportedCusts.contains(stop.getCustomer()))) {
					exportedCusts.add(stop.getCustomer());
					lineDelNoteXML.append(pdPackingNote.getDelInfoForPDAEU(stop, plant, routeControl,
							Double.parseDouble(getVersionPDA())));
				}

				lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/StopRouteData")
						.append(IRouteAssistantBasicWebServices.ED).toString());
			} // stops

			// add the closing tag to the header file
			lineStopHeader.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST))
					.append("/StopHeaderData").append(IRouteAssistantBasicWebServices.ED).toString());

		} // try
		catch (RuntimeException re) {
			throw re;
		} catch (ServerArchipelException ex) {
			writeInLog(ex.getMessage(), 3, ex);
		}

		// The order of these calls does not matter, because each fragment is stored under its own
		// key.
		fillReturnedString(exportSafetyChecksXML(routeControl), "safetyChecksXML");
		fillReturnedString(exportSpeedWordsXML(), "wordsXML"); // speed words
		fillReturnedString(lineStopHeader, "stopHeaderXML");
		fillReturnedString(lineStop, "stopDataXML");
		fillReturnedString(lineInvoices, "invoicesXML");
		fillReturnedString(lineDelNoteXML, "delNotesXML");
		fillReturnedString(lineCalls, "callsXML");
		fillReturnedString(exportDelSchemeXML(), "delSchemeXML");
		fillReturnedString(exportProductContractsXML(), "contractProductsXML");
		fillReturnedString(lineSoilTickets, "soilTicketsXML");
	}

}
