package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMergeWS extends RouteAssistantEUWS {

	private ArrayList<Stop> stopsPerRoute = null;
	private BillingService billingService;

    public StringBuilder exportConfigXML(Plant plant, RouteControl routeControl) throws ServerArchipelException {
        try {
            StringBuilder strLine;
            if (debugLevel >= 1) {
                writeInLog(log, "Export configuration", 1);
                writeInLog(log, new StringBuilder("PDA application version ").append(getVersionPDA()).toString(), 5);
            }
            strLine = new StringBuilder(SIZEBUFF);
            // Boolean settings go out as Y or N; PriceDecimals falls back to 0 when the country
            // has no default currency.
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Config").append(getNameValue("FileVersion", getVersionPDA()))
                    .append(getNameValue("PlantNumber", plant.getCode())).append(getNameValue("PlantName", plant.getName())).append(getNameValue("PlantAddress", plant.getAddress().getStreet())).append(getNameValue("PlantCity", plant.getAddress().getCity()))
                    .append(getNameValue("PlantState", plant.getAddress().getState())).append(getNameValue("PlantZip", plant.getAddress().getZipCode())).append(getNameValue("PriceDecimals", plant.getCountry().getDefaultCurrency() == null ? 0 : plant.getCountry().getDefaultCurrency().getDecimals()))
                    .append(getNameValue("AllowAdjustDSYelQty", getSettlementAdjDelQty() ? "Y" : "N", false)).append(getNameValue("GarmentOrderingActive", getGarmentOrdering() ? "Y" : "N", false))
                    .append(getNameValue("WearerInventoryPrice", getWearerinvprice() ? "Y" : "N", false)).append(getNameValue("LaundryCode", getLaundryCode())).append(getNameValue("AllowInvoiceAdjust", getAllowInvoiceAdjust() ? "Y" : "N", false))
                    .append(getNameValue("DefaultWearernr", getDefaultWearerNr())).append(getNameValue("VoiceRecording", getVoiceRecording() ? "Y" : "N", false)).append(getNameValue("ContractModule", hasModuleContract ? "Y" : "N", false))
                    .append(getNameValue("BillingMethod1", billingMethod[0] ? "Y" : "N", false)).append(getNameValue("BillingMethod2", billingMethod[1] ? "Y" : "N", false)).append(getNameValue("BillingMethod3", billingMethod[2] ? "Y" : "N", false))
                    .append(getNameValue("BillingMethod4", billingMethod[3] ? "Y" : "N", false)).append(getNameValue("SettlementActive", getSettlementActive() ? "Y" : "N", false)).append(getNameValue("StopOrderChange", getStopOrderChange()))
                    .append(getNameValue("SyncTimer", getSyncTimer())).append(getNameValue("AutoSyncStop", getAutoSyncStop() ? "Y" : "N", false)).append(getNameValue("AutoSyncRoute", getAutoSyncRoute() ? "Y" : "N", false)).append(getNameValue("EditDelQty", getEditDelQty() ? "Y" : "N", false))
                    .append(getNameValue("ContactManagerModule", getContactManager() ? "Y" : "N", false)).append(getNameValue("WISBasisModule", getWISBasisModule() ? "Y" : "N", false)).append(getNameValue("RASModule", getRASModule() ? "Y" : "N", false))
                    .append(getNameValue("NavModule", getModuleNav() ? "Y" : "N", false)).append(getNameValue("PDADelPickUp", getPDADelPickUp() ? "Y" : "N", false)).append(getNameValue("QuitContract", getQuitContract() ? "Y" : "N", false))
                    .append(getNameValue("TempStop", getTempStop() ? "Y" : "N", false)).append(getNameValue("ProductSelect", getProductSelect()))
                    .append(getNameValue("SoilCountLoss", getSoilCountLoss() ? "Y" : "N", false)).append(getNameValue("SoilDeviationPercentage", getSoilDeviationPercentage()))
                    .append(getNameValue("NoSignatureButton", getNoSignatureButton() ? "Y" : "N", false)).append(getNameValue("LockerNumberNumeric", getLockerNumberNumeric()))
                    .append(getNameValue("SelectDrivingDate", getPDASelectDrivingDate() ? "Y" : "N", false))
                    .append(getNameValue("UseReliefDriver", isReliefDriver() ? "Y" : "N", false))
                    .append(IRouteAssistantBasicWebServices.ED).toString());

            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("IDCodeLengths").append(IRouteAssistantBasicWebServices.ED).toString());
            // Every distinct ID length for the plant becomes one Ln node; a null or empty result
            // leaves an empty IDCodeLengths element.
            ArrayList lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(), 1);
            if (lengthsID != null && lengthsID.size() > 0) {
                for (Iterator it = lengthsID.iterator(); it.hasNext();) {
                    Integer lengthID = (Integer) it.next();
                    strLine.append(new StringBuilder(IRouteAssistantBasicWebServices.ST + "Ln ").append(getNameValue("LID", lengthID.intValue())).append("/" + IRouteAssistantBasicWebServices.ED).toString());
                }
            }
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/IDCodeLengths").append(IRouteAssistantBasicWebServices.ED).toString());

            /* RELIEF DRIVERS */
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("ReliefDrivers").append(IRouteAssistantBasicWebServices.ED).toString());
            // The relief-driver list is iterated directly, so a null result throws and the whole
            // config export returns null.
            List<Employee> reliefDrivers = pdEmployee.getReliefDriversForExportToPDA(routeControl);

            for (Employee e : reliefDrivers) {
                appendReliefDriverXMLNode(strLine, e);
            }
            // Config is closed only after the relief drivers, so it is the outer element of the
            // returned buffer.
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/ReliefDrivers").append(IRouteAssistantBasicWebServices.ED)
                    .append(IRouteAssistantBasicWebServices.ST).append("/Config").append(IRouteAssistantBasicWebServices.ED).toString());

            return strLine;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
        }
        return null;
    }

    private void appendReliefDriverXMLNode(StringBuilder strLine, Employee e) {
        strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Rd ").toString());
        // Employee number and name are written unescaped inside the quotes.
        strLine.append(new StringBuilder(" Nr=\"").append(e.getEmployeeNumber()).append("\"").toString());
        strLine.append(new StringBuilder(" Nm=\"").append(e.getName()).append("\"").toString());
        strLine.append(new StringBuilder(" /").append(IRouteAssistantBasicWebServices.ED).toString());
    }

    private long getDriverName(RouteControl routeControl) {
        // Falls back to the route's own driver when the route control has none; the route driver
        // must then be set.
        if (routeControl.getDriver() != null) {
            return routeControl.getDriver().getEmployeeNumber();
        }
        return routeControl.getRoute().getDriver().getEmployeeNumber();
    }

    public StringBuilder exportAdjReasonsXML(Language plantLanguage) throws ServerArchipelException {
        try {
            if (debugLevel >= 1) {
                writeInLog("Export AdjReasons", 1);
            }
            SelectionCriteria sc = new SelectionCriteria();
            // Only reason codes flagged for handheld export are ever sent; the extra condition
            // depends on whether settlement is active.
            sc.addCondition("exportToHandHeld", 1, "Y", 9);
            // Without settlement the codes must be flagged for RA export; with settlement, codes
            // with an invoice-adjustment value of 0 are excluded by the third condition.
            if (!getSettlementActive()) {
                sc.addCondition("exporttoRA", 1, "Y", 9);
            } else {
                sc.addCondition("invoiceAdjustment", 3, Integer.valueOf(0), 9);
            }
            ArrayList al = new ArrayList();
            StringBuilder line = new StringBuilder(SIZEBUFF);
            try {
                // A failed lookup is logged and leaves the list empty, so the device still
                // receives an empty AdjRns element.
                al = pdReasoncode1.getCollection(sc);
            } catch (Exception ex) {
                writeInLog(ex.getMessage(), 3, ex);
            }
            if (debugLevel >= 1) {
                writeInLog(new StringBuilder("Number of AdjReasons to export: ").append(al != null ? al.size() : 0).toString(), 5);
            }
            line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("AdjRns").append(IRouteAssistantBasicWebServices.ED).toString());
            if (al != null) {
                Iterator it = al.iterator();
                ReasonCode reasonCode = null;
                while (it.hasNext()) {
                    reasonCode = (ReasonCode) it.next();
                    boolean undelivReason = false;
                    // The undelivered flag follows the same switch: with settlement it means
                    // invoice adjustment 1, otherwise the customer-undelivered setting.
                    if (getSettlementActive()) {
                        undelivReason = reasonCode.getInvoiceAdjustment() == 1;
                    } else {
                        undelivReason = reasonCode.isCustomerUndelivered();
                    }
                    line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("AdjRn").toString());
                    // IAR is Y for garment or linen reasons, LCR is always N, and OR needs a linen
                    // reason with a nonzero inventory trigger.
                    line.append(new StringBuilder(
                                            String.valueOf(
                                            getNameValue("RC", reasonCode.getCode()))).append(getNameValue("RD", getDescriptionToExport(reasonCode, plantLanguage), false))
                                    .append(getNameValue("UR", undelivReason ? "Y" : "N", false)).append(getNameValue("IAR", !(reasonCode.isGarmentReason() || reasonCode.isLinenReason()) ? "N" : "Y", false))
                                    .append(getNameValue("LCR", "N", false)).append(getNameValue("BAR", reasonCode.isAffectCurrentInvoice() ? "Y" : "N", false)).append(getNameValue("OR", reasonCode.isLinenReason() && (reasonCode.getInventoryTrigger() != 0) ? "Y" : "N", false))
                                    .append(reasonCode.getInvoiceAdjustment() == 1 ? getNameValue("UO", reasonCode.getCancelInvoice()) : getNameValue("UO", 0)).toString());
                    line.append(new StringBuilder(" /").append(IRouteAssistantBasicWebServices.ED).toString());
                }
            }
            line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/AdjRns").append(IRouteAssistantBasicWebServices.ED).toString());
            return line;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
        }
        return null;
    }

    public StringBuilder exportContactCategoryXML(Plant plant) throws ServerArchipelException {
		try {

			StringBuilder line = new StringBuilder(SIZEBUFF);

			line.append(IRouteAssistantBasicWebServices.ST + "ContactCategories" + IRouteAssistantBasicWebServices.ED);

			ArrayList contactCategories = new ArrayList();
			try {
				// A null criteria fetches every contact category; a failed fetch is logged and
				// leaves an empty list.
				contactCategories = pdContactCategory.getCollection(null);
			} catch (Exception ex) {
				writeInLog(ex.getMessage(), 3, ex);
			}

			if (debugLevel >= 1) {
				writeInLog(new StringBuilder("Number of Contact Categories to export: ").append(contactCategories != null ? contactCategories.size() : 0).toString(), 5);
			}
			if (contactCategories != null) {
				Iterator it = contactCategories.iterator();
				ContactCategory cc = null;
				while (it.hasNext()) {
					cc = (ContactCategory) it.next();

					// Categories with no description in the plant language are skipped, so the
					// inner empty-string fallback never applies.
					if ((cc.getDescription(plant.getLanguage()) != null)) {
						line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("ContactCategory").append(getNameValue("C", cc.getCode()))
								.append(getNameValue("Desc", cc.getDescription(plant.getLanguage()) == null ? "" : getTextToExport(cc.getDescription(plant.getLanguage()).getDescription()), false)).toString())
								.append(new StringBuilder("/").append(IRouteAssistantBasicWebServices.ED).toString());
					}
				}
			}
			line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/ContactCategories").append(IRouteAssistantBasicWebServices.ED).toString());

			return line;
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3, ex);
			return null;
		}
	}

    public StringBuilder exportSafetyChecksXML(RouteControl routeControl) throws ServerArchipelException {
        // A truck with no code yields no safety-check section at all, so callers get null rather
        // than an empty element.
        if (routeControl.getTruck() == null || routeControl.getTruck().getCode() == null || routeControl.getTruck().getCode().equals("")) {
            return null;
        }

        ArrayList safetyChecks = new ArrayList();
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("code", 1, routeControl.getTruck().getCode(), 9);
        sc.addCondition("plant", 1, Long.valueOf(routeControl.getPlant().getID()), 9);
        ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
        // A null collection from the lookup also yields null, while an empty one falls through to
        // the empty-list check below and yields null too.
        if (checks == null) {
            return null;
        }

        for (Iterator it = checks.iterator(); it.hasNext();) {
            SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it.next();
            // A last-check date equal to the ABS maximum date means the check is always exported,
            // with no frequency applied.
            if (ABSUtil.compareSQLDates(sct.getLastCheckDate(), ABSUtil.getABSMaxDate()) == 0) {
                safetyChecks.add(sct.getSafetyCheck());
            } else {
                Date date = sct.getLastCheckDate();
                // Frequency 0 adds 1 day, 1 adds 7 days and 2 adds 30 days; any other value leaves
                // the date unchanged, so the check is due from its last check date onward.
                switch (sct.getSafetyCheck().getFrequency()) {
                    case 0:
                        date = ABSUtil.getDatePlusDays(date, 1);
                        break;
                    case 1:
                        date = ABSUtil.getDatePlusDays(date, 7);
                        break;
                    case 2:
                        date = ABSUtil.getDatePlusDays(date, 30);
                }
                // The check is exported when the driving date is on or after the next due date;
                // with a last check on the 1st and frequency 1, it is due from the 8th.
                if (ABSUtil.compareSQLDates(routeControl.getDrivingDate(), date) >= 0) {
                    safetyChecks.add(sct.getSafetyCheck());
                }
            }
        }
        if (safetyChecks == null || safetyChecks.size() == 0) {
            return null;
        }

        // Only the XML building is inside the try; a failure in the lookup or date logic above
        // propagates to the caller instead of being logged.
        try {

            StringBuilder line = new StringBuilder(SIZEBUFF);
            line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("SafetyChecks").append(IRouteAssistantBasicWebServices.ED).toString());
            Iterator it = safetyChecks.iterator();
            SafetyCheck safCheck = null;
            while (it.hasNext()) {
                safCheck = (SafetyCheck) it.next();
                // Ok and NM are always sent as N, so every exported check starts unanswered on the
                // device.
                line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("SafCk").append(getNameValue("Code", safCheck.getCode())).append(getNameValue("Des", safCheck.getDescription()))
                                .append(getNameValue("Ok", "N", false)).append(getNameValue("NM", "N", false)).append("/").append(IRouteAssistantBasicWebServices.ED).toString());
            }
            line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/SafetyChecks").append(IRouteAssistantBasicWebServices.ED).toString());

            return line;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
        }
        return null;
    }

    public StringBuilder exportSpeedWordsXML() throws ServerArchipelException {
        try {
            // All predefined notes are exported; a note with no description in the plant language
            // is sent with empty text rather than skipped.
            ArrayList listWords = pdPredefinedContactNotes.getCollection(null);
            StringBuilder line = new StringBuilder(SIZEBUFF);
            line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Words").append(IRouteAssistantBasicWebServices.ED).toString());
            // A null list from the lookup throws here and the method returns null after logging.
            Iterator it = listWords.iterator();
            PredefinedContactNotes predefinedContactNotes = null;
            while (it.hasNext()) {
                predefinedContactNotes = (PredefinedContactNotes) it.next();
                line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Word ").append(getNameValue("Wtxt",
                                predefinedContactNotes.getDescription(plant.getLanguage()) != null ? predefinedContactNotes.getDescription(plant.getLanguage()).getDescription() : "")).append("/")
                        .append(IRouteAssistantBasicWebServices.ED).toString());
            }
            line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/Words").append(IRouteAssistantBasicWebServices.ED).toString());
            return line;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
        }
        return null;
    }

    /**
     * Relies on stopsPerRoute having been loaded by exportRouteControlXML; a null list throws
     * here, which that method's catch turns into a logged error.
     */
    private int getSettledStops() {
        int result = 0;
        for (Iterator it = stopsPerRoute.iterator(); it.hasNext();) {
            Stop stop = (Stop) it.next();
            // A stop counts as settled once it has an arrival time or a reason code, either one
            // being enough.
            if (stop.getArrivalTime() != null || stop.getReasonCode() != null) {
                result++;
            }
        }
        return result;
    }

	public StringBuilder exportRouteControlXML(RouteControl routeControl) throws ServerArchipelException {

		StringBuilder lineRoute = null;
		
		try {
			// Loads the stops into the field so getSettledStops can count them; this instance is
			// prototype-scoped, so the list belongs to one export.
			stopsPerRoute = pdStop.loadStopInfoForHHT(routeControl, true, getModuleNav());

			if(debugLevel > 1) {
				writeInLog(new StringBuilder("Export Route ").append(routeControl.getRoute().getRouteNumber()).append(" ").append(sdftLogUS.format(routeControl.getDrivingDate())).toString());
				writeInLog(new StringBuilder("       Route has ").append(stopsPerRoute != null ? stopsPerRoute.size() : 0).append(" stops ").toString());
			}

			lineRoute = new StringBuilder(SIZEBUFF);
			lineRoute.append(
                    new StringBuilder(
                            String.valueOf(IRouteAssistantBasicWebServices.ST)
                    ).append("Route")
                            .append(getNameValue("RouteID", routeControl.getID()))
                            .append(getNameValue("Date", sdf.format(routeControl.getDrivingDate()), false))
                            .append(getNameValue("RouteNumber", routeControl.getRoute().getRouteNumber()))
                            .append(getNameValue("RouteDescription", routeControl.getRoute().getDescription()))
                            .append(getNameValue("RouteManNumber", routeControl.getDriver().getEmployeeNumber()))
                            .append(getNameValue("RouteManName", routeControl.getDriver().getName()))
                            .append(getNameValue("TruckCode", routeControl.getTruck().getCode()))
                            .append(getNameValue("TruckDesc", routeControl.getTruck().getDescription()))
                            .append(getNameValue("PrebilledAmountCharge", floatFormat.format(routeControl.getTotalChargePreBilled()), false))
                            .append(getNameValue("PrebilledAmountCOD", floatFormat.format(routeControl.getTotalCodPreBilled()), false))
                            .append(getNameValue("PlusAdjustmentsCharge", floatFormat.format(routeControl.getTotalChargePlusAdj()), false))
                            .append(getNameValue("PlusAdjustmentsCOD", floatFormat.format(routeControl.getTotalCodPlusAdj()), false))
                            .append(getNameValue("MinusAdjustmentsCharge", floatFormat.format(routeControl.getTotalChargeMinusAdj()), false))
                            .append(getNameValue("MinusAdjustmentsCOD", floatFormat.format(routeControl.getTotalCodMinusAdj()), false))
                            .append(getNameValue("TotalUndeliveredCharge", floatFormat.format(routeControl.getTotalChargeUndelivered()), false))
                            .append(getNameValue("TotalUndeliveredCOD", floatFormat.format(routeControl.getTotalCodUndelivered()), false))
                            .append(getNameValue("PayThisAmountCharge", floatFormat.format(routeControl.getTotalChargePayThisAmnt()), false))
                            .append(getNameValue("PayThisAmountCOD", floatFormat.format(routeControl.getTotalCodPayThisAmnt()), false))
                            .append(getNameValue("TotalCollectionsCharge", floatFormat.format(routeControl.getTotalChargeCollections()), false))
                            .append(getNameValue("TotalCollectionsCOD", floatFormat.format(routeControl.getTotalCashCollected()), false))
                            .append(getNameValue("VoucherAmount", floatFormat.format(routeControl.getVoucherAmount()), false))
                            .append(getNameValue("StartMileage", pdRouteControl.getMileagePrevDay(routeControl.getTruck().getCode(), routeControl.getDrivingDate())))
                            .append(getNameValue("TotalStops", stopsPerRoute != null ? stopsPerRoute.size() : 0))
                            .append(getNameValue("SettledStops", getSettledStops()))
                            .append(
                                    IRouteAssistantBasicWebServices.ED
                            ).toString());

		} catch (Exception ex) {
			// On failure the shared xmlFileReturned is also cleared, and the method returns the
			// partly built or null buffer.
			xmlFileReturned = null;
			writeInLog(ex.getMessage(),3,ex);
		}
		return lineRoute;
	}
}
