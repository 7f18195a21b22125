/*
 * Builds the text payloads that a route handheld device downloads and applies the data it uploads
 * back. downloadRouteDataUS validates the request and loads plant settings, then calls the export
 * methods in a fixed order. Each export returns a StringBuilder that fillReturnedString stores in
 * the shared xmlReturned map under its own key. The exports share state: exportRouteControlXML
 * loads stopsPerRoute, which exportStops and exportDeliveryNotesXML walk; exportStops fills
 * exportedCusts for exportFilesOnCustomer; exportCustomerProductsXML fills exportedProducts, which
 * exportWearerXML and exportProductsXML read. uploadRouteData parses every uploaded section first,
 * then importNoTransaction writes invoice adjustments, route transactions, minimum-invoice and tax
 * lines, and three processTrans20 passes follow before one commit.
 */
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
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.session.AppServer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.pdaroutedatausuploadrequest.PDARouteDataUSUploadRequest;
import java.sql.Timestamp;
import java.util.HashMap;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;

/**
 * Prototype scope makes Spring hand out a new instance on every lookup. Per-request fields such as
 * stopsPerRoute and the inherited result map therefore belong to one download or upload run, as
 * long as the caller fetches a fresh bean for each request.
 */
@Service
@Scope("prototype")
public class RouteAssistantMergeWS extends RouteAssistantEUWS {

	/**
	 * Set by exportRouteControlXML and read by getSettledStops, exportStops and
	 * exportDeliveryNotesXML. Those readers iterate it directly, so exportRouteControlXML must
	 * have run first on this instance, or the iteration fails on null.
	 */
	private ArrayList<Stop> stopsPerRoute = null;
	/**
	 * Used by exportStops to get aging amounts when databasecode is not "AUS", and by
	 * importNoTransaction to get the default start date of an invoice line adjustment.
	 */
	private BillingService billingService;

    /**
     * Writes one Config element holding every plant and module setting, followed by IDCodeLengths
     * and ReliefDrivers lists. The Config element stays open until the final append, so both lists
     * are nested inside it. Boolean settings are written as "Y" or "N"; numeric and text settings
     * pass through getNameValue as they are.
     */
    public StringBuilder exportConfigXML(Plant plant, RouteControl routeControl) throws ServerArchipelException {
        try {
            StringBuilder strLine;
            // Logging is gated by debugLevel here and throughout the class, so a plant at level 0
            // produces no export trace.
            if (debugLevel >= 1) {
                writeInLog(log, "Export configuration", 1);
                writeInLog(log, new StringBuilder("PDA application version ").append(getVersionPDA()).toString(), 5);
            }
            // SIZEBUFF only sets the builder's starting capacity; the builder still grows if the
            // content is longer.
            strLine = new StringBuilder(SIZEBUFF);
            // PriceDecimals falls back to 0 when the plant's country has no default currency, so a
            // missing currency never fails the export. The four BillingMethod flags read
            // billingMethod[0..3] in order, so the array must hold at least four entries.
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

            // The IDCodeLengths container is always written, even when the plant has no ID
            // lengths, so the consumer always finds the element.
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("IDCodeLengths").append(IRouteAssistantBasicWebServices.ED).toString());
            // The distinct ID lengths come back as Integer objects in a raw list; each one is
            // unboxed below into an LID value.
            ArrayList lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(), 1);
            if (lengthsID != null && lengthsID.size() > 0) {
                for (Iterator it = lengthsID.iterator(); it.hasNext();) {
                    Integer lengthID = (Integer) it.next();
                    // Example: lengths 8 and 12 give two Ln children, with LID 8 and LID 12, in
                    // the order the lookup returned them.
                    strLine.append(new StringBuilder(IRouteAssistantBasicWebServices.ST + "Ln ").append(getNameValue("LID", lengthID.intValue())).append("/" + IRouteAssistantBasicWebServices.ED).toString());
                }
            }
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/IDCodeLengths").append(IRouteAssistantBasicWebServices.ED).toString());

            /* RELIEF DRIVERS */
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("ReliefDrivers").append(IRouteAssistantBasicWebServices.ED).toString());
            // The relief drivers come from the route control, so they can differ from one route
            // download to the next.
            List<Employee> reliefDrivers = pdEmployee.getReliefDriversForExportToPDA(routeControl);

            // Each driver becomes one self-closing Rd node; see appendReliefDriverXMLNode.
            for (Employee e : reliefDrivers) {
                appendReliefDriverXMLNode(strLine, e);
            }
            // A single append closes ReliefDrivers and then the Config element opened at the
            // start, so the nesting stays balanced only if nothing is appended between these
            // steps.
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/ReliefDrivers").append(IRouteAssistantBasicWebServices.ED)
                    .append(IRouteAssistantBasicWebServices.ST).append("/Config").append(IRouteAssistantBasicWebServices.ED).toString());

            return strLine;
        } catch (Exception ex) {
            // Any failure, including a plant with no address (which fails at the first address
            // lookup), is logged and turns the whole config export into null. fillReturnedString
            // then leaves the configXML key out.
            writeInLog(ex.getMessage(), 3, ex);
        }
        return null;
    }

    /**
     * Writes one relief driver as an Rd node with Nr (employee number) and Nm (name). The quoting
     * is built by hand here instead of through getNameValue, so the values appear exactly as
     * Employee returns them.
     */
    private void appendReliefDriverXMLNode(StringBuilder strLine, Employee e) {
        strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Rd ").toString());
        strLine.append(new StringBuilder(" Nr=\"").append(e.getEmployeeNumber()).append("\"").toString());
        strLine.append(new StringBuilder(" Nm=\"").append(e.getName()).append("\"").toString());
        strLine.append(new StringBuilder(" /").append(IRouteAssistantBasicWebServices.ED).toString());
    }

    /**
     * Returns the employee number of the route control's own driver and falls back to the route's
     * default driver when none is assigned. If both are absent, the second call fails on null.
     */
    private long getDriverName(RouteControl routeControl) {
        if (routeControl.getDriver() != null) {
            return routeControl.getDriver().getEmployeeNumber();
        }
        return routeControl.getRoute().getDriver().getEmployeeNumber();
    }

    /**
     * Exports the reason codes the device may use for adjustments and undelivered stops. Which
     * reasons are selected, and how the UR flag is decided, depends on whether settlement is
     * active.
     */
    public StringBuilder exportAdjReasonsXML(Language plantLanguage) throws ServerArchipelException {
        try {
            if (debugLevel >= 1) {
                writeInLog("Export AdjReasons", 1);
            }
            // Every selection is limited to reasons flagged for handheld export. The second
            // condition is then chosen by settlement mode.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("exportToHandHeld", 1, "Y", 9);
            // Without settlement, the reason must also be flagged exporttoRA. With settlement, the
            // invoiceAdjustment field is tested against 0 instead.
            if (!getSettlementActive()) {
                sc.addCondition("exporttoRA", 1, "Y", 9);
            } else {
                sc.addCondition("invoiceAdjustment", 3, Integer.valueOf(0), 9);
            }
            ArrayList al = new ArrayList();
            StringBuilder line = new StringBuilder(SIZEBUFF);
            // If the lookup fails, al keeps the empty list created above, so an empty AdjRns
            // container is still written instead of null.
            try {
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
                    // In settlement mode, a reason counts as undelivered when its
                    // invoiceAdjustment equals 1. Otherwise the reason's own customer-undelivered
                    // flag decides.
                    if (getSettlementActive()) {
                        undelivReason = reasonCode.getInvoiceAdjustment() == 1;
                    } else {
                        undelivReason = reasonCode.isCustomerUndelivered();
                    }
                    line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("AdjRn").toString());
                    // IAR is "Y" for garment or linen reasons; LCR is always "N"; BAR follows
                    // affectCurrentInvoice. OR is "Y" only for a linen reason with a non-zero
                    // inventory trigger. UO carries cancelInvoice only when invoiceAdjustment is
                    // 1, otherwise 0. Example: a linen reason with trigger 2 and invoiceAdjustment
                    // 0 gives IAR "Y", OR "Y", UO 0.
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

    /**
     * Exports all contact categories that have a description in the plant's language. Categories
     * without one are left out entirely instead of being written with an empty text.
     */
    public StringBuilder exportContactCategoryXML(Plant plant) throws ServerArchipelException {
		try {

			StringBuilder line = new StringBuilder(SIZEBUFF);

			line.append(IRouteAssistantBasicWebServices.ST + "ContactCategories" + IRouteAssistantBasicWebServices.ED);

			ArrayList contactCategories = new ArrayList();
			try {
				// A null criteria reads every category. A failed read leaves the empty list, so
				// only the empty container is produced.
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

					// Because untranslated categories are skipped here, the null check inside the
					// Desc value below never actually picks the empty string.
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

    /**
     * Lists the safety checks that are due for the route's truck on the driving date. Returns null
     * when the route has no truck or truck code, when the lookup returns null, or when no check is
     * due, so the safetyChecksXML key is omitted.
     */
    public StringBuilder exportSafetyChecksXML(RouteControl routeControl) throws ServerArchipelException {
        if (routeControl.getTruck() == null || routeControl.getTruck().getCode() == null || routeControl.getTruck().getCode().equals("")) {
            return null;
        }

        ArrayList safetyChecks = new ArrayList();
        SelectionCriteria sc = new SelectionCriteria();
        // The per-truck checks are matched on the truck code together with the route's plant, so
        // the same code at another plant is not picked up.
        sc.addCondition("code", 1, routeControl.getTruck().getCode(), 9);
        sc.addCondition("plant", 1, Long.valueOf(routeControl.getPlant().getID()), 9);
        ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
        if (checks == null) {
            return null;
        }

        for (Iterator it = checks.iterator(); it.hasNext();) {
            SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it.next();
            // A last-check date equal to ABSUtil.getABSMaxDate() is treated as never checked, so
            // the check is always due.
            if (ABSUtil.compareSQLDates(sct.getLastCheckDate(), ABSUtil.getABSMaxDate()) == 0) {
                safetyChecks.add(sct.getSafetyCheck());
            } else {
                Date date = sct.getLastCheckDate();
                // Frequency 0, 1 and 2 push the next due date out by 1, 7 and 30 days. Any other
                // value leaves it at the last check date. Example: a frequency 1 check last done
                // on the 1st is due from the 8th, so a route driven on the 7th omits it and one on
                // the 8th includes it.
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
                // A driving date on or after the computed due date counts as due.
                if (ABSUtil.compareSQLDates(routeControl.getDrivingDate(), date) >= 0) {
                    safetyChecks.add(sct.getSafetyCheck());
                }
            }
        }
        if (safetyChecks == null || safetyChecks.size() == 0) {
            return null;
        }

        try {

            StringBuilder line = new StringBuilder(SIZEBUFF);
            line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("SafetyChecks").append(IRouteAssistantBasicWebServices.ED).toString());
            Iterator it = safetyChecks.iterator();
            SafetyCheck safCheck = null;
            while (it.hasNext()) {
                safCheck = (SafetyCheck) it.next();
                // Each check is written with its code and description, and with Ok and NM both
                // preset to "N".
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

    /**
     * Exports the predefined contact notes as Word entries. The text comes from the instance field
     * plant's language, or is empty when no translation exists. If the lookup returns null, the
     * iterator call throws, the failure is logged and null is returned.
     */
    public StringBuilder exportSpeedWordsXML() throws ServerArchipelException {
        try {
            ArrayList listWords = pdPredefinedContactNotes.getCollection(null);
            StringBuilder line = new StringBuilder(SIZEBUFF);
            line.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Words").append(IRouteAssistantBasicWebServices.ED).toString());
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
     * Counts the stops that already have an arrival time or a reason code. Example: 5 stops, 2
     * arrived and 1 skipped with a reason give 3. Needs stopsPerRoute to be loaded.
     */
    private int getSettledStops() {
        int result = 0;
        for (Iterator it = stopsPerRoute.iterator(); it.hasNext();) {
            Stop stop = (Stop) it.next();
            if (stop.getArrivalTime() != null || stop.getReasonCode() != null) {
                result++;
            }
        }
        return result;
    }

	/**
	 * Loads the route's stops into stopsPerRoute as a side effect, then writes one Route element
	 * with the route header, driver, truck and the route control's money totals. The stop load
	 * must come first, because TotalStops and SettledStops are computed from that list.
	 */
	public StringBuilder exportRouteControlXML(RouteControl routeControl) throws ServerArchipelException {

		StringBuilder lineRoute = null;
		
		try {
			// This load feeds stopsPerRoute for every later stop-based export in the same run. The
			// last flag follows the navigation module setting.
			stopsPerRoute = pdStop.loadStopInfoForHHT(routeControl, true, getModuleNav());

			// This log needs debugLevel above 1, unlike most other traces, which start at 1.
			if(debugLevel > 1) {
				writeInLog(new StringBuilder("Export Route ").append(routeControl.getRoute().getRouteNumber()).append(" ").append(sdftLogUS.format(routeControl.getDrivingDate())).toString());
				writeInLog(new StringBuilder("       Route has ").append(stopsPerRoute != null ? stopsPerRoute.size() : 0).append(" stops ").toString());
			}

			// The builder is created before the element is assembled. A failure while building the
			// element therefore returns an empty builder, which fillReturnedString skips. A
			// failure in the stop load returns null.
			lineRoute = new StringBuilder(SIZEBUFF);
			// StartMileage asks for the truck's mileage from the day before the driving date. The
			// amount totals all pass through floatFormat, so they share one number format.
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
			// Clears xmlFileReturned before logging, so a failed route export does not leave an
			// earlier file result in place.
			xmlFileReturned = null;
			writeInLog(ex.getMessage(),3,ex);
		}
		return lineRoute;
	}

	/**
	 * Walks stopsPerRoute and builds several parallel outputs for each stop: the Stop header,
	 * StopRouteData/StopD with references, full invoice blocks, call details, soil tickets and
	 * delivery notes (once per customer). At the end it publishes these together with safety
	 * checks, speed words, delivery schemes and contract products. Requires exportRouteControlXML
	 * to have loaded stopsPerRoute.
	 */
	public void exportStops(RouteControl routeControl, Plant plant) throws Exception {
		// export stops' information (Stop and DeliveryPoint)
		Iterator it = stopsPerRoute.iterator();
		Stop stop = null;
		// exportedCusts is rebuilt from this route's stops only. exportFilesOnCustomer later walks
		// it, so customers from an earlier run never leak into this one.
		exportedCusts.clear();

		// lineStop holds each stop's reference data, while the full bodies go to lineCalls,
		// lineInvoices and lineSoilTickets, which the StopD entries refer to by number or ID.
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
		// The status ID looked up for ("IN", "3") is passed to the invoice query for every stop,
		// so it is resolved once per export instead of once per stop.
		long statusInvoiceCancelled = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
		try {
			// for each stop is generated an XML block
			while (it.hasNext()) {
				stop = (Stop) it.next();

				if (debugLevel >= 6) {
					writeInLog(log, new StringBuilder("\tExport Stop ").append(stop.getStopNumber()).toString());
				}

				// Attaches the route control to each stop before the stop is handed to the lookups
				// below, including the delivery note export.
				stop.setRouteControl(routeControl);

				// get business hours
				DeliveryPoint dp = pdRouteStop.getBussHrsPerStop(stop);

				// get pre-billed invoices per route-stop
				ArrayList invoices = pdInvoiceHeader.getInvoicesForPDAStop(stop, statusInvoiceCancelled);
				// accumulate amount of pre-billed invoices
				double payAmount = 0.0;

				// payAmount is the sum of the pre-billed amounts of the stop's invoices. Example:
				// two invoices of 120.50 and 79.50 give 200.0, written later as PT.
				itInvoices = invoices.iterator();
				ih = null;
				while (itInvoices.hasNext()) {
					ih = (InvoiceHeader) itInvoices.next();
					payAmount += ih.getPreBilledAmount();
				}

				// The delivery point's delivery address wins. Without a delivery point, the
				// customer's visit address is used instead.
				Address address = null;
				if (stop.getDeliveryPoint() != null) {
					address = stop.getDeliveryPoint().getDeliveryAddress();
				} else {
					address = stop.getCustomer().getVisitAddress();
				}

				// Opens the per-stop StopRouteData element keyed by the stop ID. Its closing part
				// is appended only after all of this stop's content.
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
				// A stop without an address still gets CA1, CA2, Cit, Sta and Zip with empty
				// values, so every Stop element carries the same attribute set.
				if (address != null) {
					lineTmp = new StringBuilder(String.valueOf(lineTmp))
							.append(getNameValue("CA1", address.getStreet()))
							.append(getNameValue("CA2", address.getStreet2()))
							.append(getNameValue("Cit", address.getCity()))
							.append(getNameValue("Sta", address.getState()))
							.append(getNameValue("Zip", address.getZipCode())).toString();
				} else {
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("CA1", "")).append(getNameValue("CA2", ""))
							.append(getNameValue("Cit", "")).append(getNameValue("Sta", ""))
							.append(getNameValue("Zip", "")).toString();
				}
				lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("HNr", stop.getHouseNav()))
						.append(getNameValue("CAN", stop.getStreetNav()))
						.append(getNameValue("CC", stop.getCustomer().getCountry().getCode())).toString();
				// The contact person's phone falls back to the customer's phone when empty, and to
				// "" when both are missing. Without a contact person, only the customer phone is
				// written. A failure here is logged and leaves the stop without CPN, CPP and CPM.
				try {
					if (stop.getContactPerson() != null) {
						String phoneNr = stop.getContactPerson().getPhone();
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

				// The checks run in priority order: a reason code (skipped) beats a departure time
				// (completed), which beats the settlement-only blocked state for stops without
				// invoices. Example: a stop with both a reason code and a departure time is
				// exported as Status 2.
				if (stop.getReasonCode() != null)
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("Status", 2)).toString(); // skipped status=2
				else if (stop.getDepartureTime() != null)
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("Status", 1)).toString(); // completed status=1
				else if (getSettlementActive() && (invoices == null || invoices.size() == 0)) {
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("Status", 3)).toString(); // blocked status=3
				} else {
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("Status", 0)).toString(); // not visited status=0
				}

				// RD lists every driving day of the customer's routes at this plant, as one string
				// from the route lookup.
				String daysList = pdRoute.getAllDrivingsDaysForCustAndPlant(stop.getCustomer().getID(), plant.getID());
				lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("RD", daysList, false)).toString();

				// -1 stands for "no delivery point" when asking for the most recent delivery
				// signature.
				long delPointID = -1L;
				if (stop.getDeliveryPoint() != null)
					delPointID = stop.getDeliveryPoint().getID();
				DeliverySignature delSignature = pdStop.getMostRecentDelivSignature(delPointID, stop.getCustomer().getID(),
						true);
				// GW and GL come from the latest delivery signature, or are empty when no
				// signature was found.
				lineTmp = new StringBuilder(String.valueOf(lineTmp))
						.append(getNameValue("GW", delSignature == null ? "" : delSignature.getGpsWidth(), false))
						.toString();
				lineTmp = new StringBuilder(String.valueOf(lineTmp))
						.append(getNameValue("GL", delSignature == null ? "" : delSignature.getGpsLength(), false))
						.toString();

				// delivery instructions
				String sDeliveryInstr = stop.getRouteListInstructions();
				// Delivery instructions are cut to at most 300 characters. Example: a
				// 450-character text is sent as its first 300 characters, and a 120-character text
				// is sent whole.
				if (sDeliveryInstr != null && sDeliveryInstr.length() > 0) {
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("DeI",
							sDeliveryInstr.substring(0, Math.min(sDeliveryInstr.length(), 300)))).toString();
				} else {
					lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("DeI", "", false)).toString(); // delivery instructions
				}
				// DrI is the route description from the customer's route info, or empty when the
				// customer has none.
				lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(
						getNameValue("DrI", stop.getCustomer().getCustomerRouteInfo() == null ? "" : stop.getCustomer().getCustomerRouteInfo().getRouteDescription()))
						.toString();
				// Break start and end are formatted with tf, and are empty when there is no
				// delivery point or no break time.
				lineTmp = new StringBuilder(String.valueOf(lineTmp)).append(getNameValue("BrkS",
						dp != null && dp.getBreakStartTime() != null ? tf.format(dp.getBreakStartTime()) : ""))
						.append(getNameValue("BrkE",
								dp != null && dp.getBreakEndTime() != null ? tf.format(dp.getBreakEndTime()) : ""))
						.toString();

				// Only the opening hours of the driving date's weekday are written as DayS and
				// DayE. The loop stops at the first entry whose day ID equals that weekday number.
				// If no entry matches, nothing is added. Failures are logged only.
				try {
					if (dp != null && dp.getOpeningHours() != null) {
						StringBuilder result = new StringBuilder("");
						Iterator itDPH = dp.getOpeningHours().iterator();
						while (itDPH.hasNext()) {
							DeliveryPointOpeningHour dph = (DeliveryPointOpeningHour) itDPH.next();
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

				// AT and DT are always "00:00" and TM, VM and TCC always "0". Only PT carries a
				// computed value, the pre-billed sum of this stop.
				lineStop.append(new StringBuilder(String.valueOf(getNameValue("AT", "00:00")))
						.append(getNameValue("DT", "00:00")).append(getNameValue("TM", "0"))
						.append(getNameValue("VM", "0")).append(getNameValue("PT", floatFormat.format(payAmount)))
						.append(getNameValue("TCC", "0")).toString());

				// Look up whether the customer has a customer satisfaction survey
				String satisfactionSurvey = "N";
				// The survey lookup runs against today's date, not the driving date, and a failure
				// is only logged.
				try {
					if (pdCustomerSurveyType.hasCustSurveyTypeforCustomer(stop.getCustomer().getID(),
							new java.sql.Date(System.currentTimeMillis()), true)) {
						satisfactionSurvey = "Y";
					}
				} catch (Exception ex) {
					writeInLog(ex.getMessage(), 3, ex);
				}

				// SS follows the stop's own survey flag. SR and OSS follow customer settings and
				// are written as "Y" or "N".
				lineStop.append(getNameValue("PM", stop.getCustomer().getPaymentMethod()));
				lineStop.append(getNameValue("SS", stop.isSatisfacSurvey() ? "Y" : "N", false));
				lineStop.append(getNameValue("SR", stop.getCustomer().isSignatureRequired() ? "Y":"N", false));
				lineStop.append(getNameValue("OSS", stop.getCustomer().isRouteAssistantOnSiteSoilScan() ? "Y":"N", false));

				// The last payment starts empty: with no payment found, LD and LN are written
				// empty and LA as 0.0.
				java.sql.Date lastPaymentDate = null;
				double lastPaymentAmount = 0.0;
				String lastPaymentNumber = "";
				// These conditions select the customer's open, non-child-consolidated items for
				// the aging summary used outside the "AUS" branch.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("open", 1, "null", 9);
				sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
				sc.addCondition("not_child_consolid", 1, "null", 9);
				ARTransaction at;
				ArrayList data = null;
				ARAgingControlDTO arAgingControlDTO = null;
				// Databases coded "AUS" use a dedicated aging lookup whose failure is only logged.
				// All others go through billingService with the criteria above. A null result
				// makes every aging bucket 0.
				if (databasecode != null && databasecode.equals("AUS")) {
					try {
						arAgingControlDTO = pdARTransaction.getAgingAmountsForAUS(stop.getCustomer().getID());
					} catch (Exception ex) {
						writeInLog(ex.getMessage(), 3, ex);
					}
				} else {
					arAgingControlDTO = billingService.getFinancialAggingInformation(sc);
				}

				sc = new SelectionCriteria();
				sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
				sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9); // payments
				sc.addCondition("DebitCredit", 1, "C", 9);
				try {
					data = pdARTransaction.getCollection(sc);
				} catch (Exception ex) {
					writeInLog(ex.getMessage(), 3, ex);
				}
				// Keeps the payment whose transaction date compares latest. Each newer one
				// replaces the date and amount, and replaces the number only when it has a
				// remittance ID. Example: payments on the 3rd and the 10th leave the one from the
				// 10th.
				if (data != null && data.size() != 0) {
					Iterator itAg = data.iterator();
					while (itAg.hasNext()) {
						at = (ARTransaction) itAg.next();
						if (ABSUtil.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0) {
							lastPaymentDate = at.getArtransactionDate();
							if (at.getRemitIdentification() != null) {
								lastPaymentNumber = at.getRemitIdentification();
							}
							lastPaymentAmount = at.getAmount();
						}
					}

				}

				// A90 holds the 90-day and 120-day buckets added together. Example: 40.0 and 10.0
				// are sent as one A90 of 50.0. OC is always "0".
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
					// Stops without a route stop are typed 4. All others take the stop type of
					// their route stop.
					lineStop.append(getNameValue("StopType", 4));
				} else {
					lineStop.append(
							getNameValue("StopType", stop.getRouteStop() == null ? 4 : stop.getRouteStop().getStopType()));
				}
				// Add value for "Don't print delivery note" (N = don't print, Y = print)
				lineStop.append(
						new StringBuilder(String.valueOf(getNameValue("DelNote", stop.getCustomer().isSuppressPrintDelNote() ? "N" : "Y")))
								.append(IRouteAssistantBasicWebServices.ED).toString());

				// The CPs container is written even when the stop has no contact persons. A
				// failure inside is logged, and the rest of the stop continues.
				try {
					ArrayList contactPersons = stop.getContactPersons();
					lineStop.append(
							IRouteAssistantBasicWebServices.ST + "CPs" + IRouteAssistantBasicWebServices.ED);
					if (contactPersons != null && contactPersons.size() > 0) {
						Iterator it2 = contactPersons.iterator();
						ContactPerson cp = null;
						while (it2.hasNext()) {
							cp = (ContactPerson) it2.next();
							// The function text comes from the contact person function in the
							// plant's language, or is empty when no translation exists.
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

				// Calls are exported only with the contact manager module. The stop keeps just the
				// call numbers in Cs, while the full call bodies go into lineCalls as CaD blocks
				// keyed by the same number.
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

				lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("SI")
						.append(IRouteAssistantBasicWebServices.ED).append("0").append(IRouteAssistantBasicWebServices.ST)
						.append("/SI").append(IRouteAssistantBasicWebServices.ED).toString());

				// invoice block
				lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("Invs")
						.append(IRouteAssistantBasicWebServices.ED).toString());

				// Invoices are referenced only in settlement mode. Otherwise the Invs container
				// stays empty.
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
						// An invoice with more than five special charges is left out of both the
						// Invs references and lineInvoices and is only logged. exportInvoiceXML
						// has five special charge slots per line. Example: 6 codes means the
						// invoice is not sent at all.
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

				// Unlike DayS and DayE above, BussHours lists every opening-hour entry of the
				// delivery point, not only the driving weekday.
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

				// Soil tickets are sent only in settlement mode. The stop gets St references by
				// ID, and the full tickets go to lineSoilTickets, both inside their own
				// SoilTickets container.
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

				// Delivery notes are produced once per distinct customer on the route. The check
				// also records the customer for exportFilesOnCustomer. A PDA version that is not
				// numeric makes parseDouble throw, and that runtime exception leaves the method.
				if (!(exportedCusts.contains(stop.getCustomer()))) {
					exportedCusts.add(stop.getCustomer());
					lineDelNoteXML.append(pdPackingNote.getDelInfoForPDAEU(stop, plant, routeControl,
							Double.parseDouble(getVersionPDA())));
				}

				// Closes StopRouteData. Every stop therefore forms one complete block in lineStop.
				lineStop.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/StopRouteData")
						.append(IRouteAssistantBasicWebServices.ED).toString());
			} // stops

			// add the closing tag to the header file
			lineStopHeader.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST))
					.append("/StopHeaderData").append(IRouteAssistantBasicWebServices.ED).toString());

		} // try
		catch (RuntimeException re) {
			// Runtime exceptions leave the method unchanged. A ServerArchipelException is only
			// logged, and the buffers built so far are still published below.
			throw re;
		} catch (ServerArchipelException ex) {
			writeInLog(ex.getMessage(), 3, ex);
		}

		// The results are published even after a logged failure. Any builder that is null or still
		// empty is skipped by fillReturnedString, so its key is simply absent.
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

    /**
     * Exports the delivery schemes only when the contract module is on. It uses the plant's
     * language, or the session language when no plant is set. A scheme without a description in
     * that language fails the lookup, and the whole export becomes null.
     */
    public StringBuilder exportDelSchemeXML() throws ServerArchipelException {
        if (!this.hasModuleContract) {
            return null;
        }
        try {
            StringBuilder strLine = new StringBuilder(SIZEBUFF);
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("DSS").append(IRouteAssistantBasicWebServices.ED).toString());
            Language currentLang = this.plant != null ? this.plant.getLanguage() : this.session.getCurrentLanguage();
            ArrayList delSchemes = this.pdDeliveryScheme.getCollectionForPDA(currentLang);
            if (delSchemes != null && delSchemes.size() > 0) {
                Iterator it = delSchemes.iterator();
                while (it.hasNext()) {
                    strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("DS").toString());
                    DeliveryScheme ds = (DeliveryScheme) it.next();
                    // Each DS entry carries I (ID), C (code) and D (the description in the chosen
                    // language).
                    strLine.append(new StringBuilder(String.valueOf(getNameValue("I", ds.getID()))).append(getNameValue("C", ds.getCode())).append(getNameValue("D", ds.getDescription(currentLang).getDescription())).toString());
                    strLine.append(new StringBuilder("/").append(IRouteAssistantBasicWebServices.ED).toString());
                }
            }
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/DSS").append(IRouteAssistantBasicWebServices.ED).toString());
            return strLine;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
    }

    /**
     * Exports the contract products of the plant only with the contract module. A missing mobile
     * device, or one that needs an initial load, passes null and so asks for the full list.
     * Otherwise only changes since the device's last load start are requested.
     */
    public StringBuilder exportProductContractsXML() throws ServerArchipelException {
        if (!this.hasModuleContract) {
            return null;
        }
        try {
            StringBuilder strLine = new StringBuilder(SIZEBUFF);
            long currentLang = -1;
            long plantID = -1;
            // The plant and language come from the plant field when set. Otherwise both come from
            // the session, with the plant taken from the current business unit.
            if (this.plant != null) {
                plantID = this.plant.getID();
                currentLang = this.plant.getLanguage().getID();
            } else {
                currentLang = this.session.getCurrentLanguage().getID();
                plantID = this.session.getCurrentBusinessUnit().getPlant().getID();
            }
            // Only changes since the last load unless a full initial load is required
            strLine.append(this.pdProductListPerCustomer.getPDAContractProducts(plantID, (this.mobileDevice == null || this.mobileDevice.isInitialLoadRequired()) ? null : this.mobileDevice.getLastLoadStartTimestamp(), currentLang, true));
            return strLine;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
    }

    /**
     * Builds one InvD block for an invoice: header attributes, then one IIS_ROW per invoice line
     * with quantities, prices, special charges, minimums and straight-exchange data. The line's
     * special charge codes are matched against the list the caller passes in. Returns null on any
     * failure, which exportStops then appends to lineInvoices.
     */
    public StringBuilder exportInvoiceXML(InvoiceHeader invoiceHeader, ArrayList invoiceSpecialCharges) throws ServerArchipelException  {

        try {
            Customer customer = new Customer();
            customer.setID(invoiceHeader.getCustomer().getID());
            try {
                // A minimal customer record is enough here. If the lookup fails, the placeholder
                // carrying only the ID is attached instead, and any later field it lacks ends the
                // export through the outer catch.
                customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceHeader.getCustomer().getID());
            } catch (Exception ex) {
                writeInLog(ex.getMessage(), 3, ex);
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            }
            Language plantLanguage = plant.getLanguage();

            invoiceHeader.setCustomer(customer);
            // The price pattern gets one required digit per currency decimal plus one optional
            // digit. Example: 2 decimals give "###0.00#", so 5 prints as "5.00" and 12.3456 as
            // "12.346". 0 decimals give "###0.#", so 7.25 prints as "7.3" under HALF_UP.
            int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
            StringBuilder result = new StringBuilder("###0.");
            for (; decimals > 0; decimals--) {
                ABSUtil.concatenateStringsToStringBuilder(result, "0");
            }
            String patern = result.toString();

            // Fixed separators make the output use '.' for decimals whatever the server's default
            // locale is.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');

            DecimalFormat priceFormat = new DecimalFormat(patern + "#", otherSymbols);
            priceFormat.setRoundingMode(RoundingMode.HALF_UP);
            
            DecimalFormatSymbols percFormatSymbols = new DecimalFormatSymbols();
            percFormatSymbols.setDecimalSeparator('.');
            percFormatSymbols.setGroupingSeparator(',');
            // Tax percentages keep up to three decimals and drop trailing zeros. Example: 8.25
            // prints as "8.25" and 7.12345 as "7.123".
            DecimalFormat taxPercentageFormat = new DecimalFormat("###0.###", percFormatSymbols);
            taxPercentageFormat.setRoundingMode(RoundingMode.HALF_UP);
            
            StringBuilder line = new StringBuilder(SIZEBUFF);

            //create the header of the xml file
            line.append(ST
                    + "InvD InvID =\"" + invoiceHeader.getInvoiceNumber() + "\""
                    + ED
                    + ST + "Invoice");

            //insert the content of the invoice header
            line.append(getNameValue("ID", invoiceHeader.getID())
                    + getNameValue("DAT", sdf.format(invoiceHeader.getInvoiceDate()), false)
                    + getNameValue("TYPE", invoiceHeader.getInvoiceType())
                    + getNameValue("COD", (invoiceHeader.getOriginalCollectionType() != 1) ? "N" : "Y", false)
                    + getNameValue("PAM", floatFormat.format(invoiceHeader.getPreBilledAmount()), false) //pre billed amount
                    + getNameValue("TPL", floatFormat.format(invoiceHeader.getTotalPlusAdjustment()), false)
                    + getNameValue("TMA", floatFormat.format(invoiceHeader.getTotalMinusAdjustment()), false)
                    + getNameValue("PAY", floatFormat.format(invoiceHeader.getPayThisAmount()), false)
                    + getNameValue("COL", floatFormat.format(invoiceHeader.getCashCollected()), false)
                    + getNameValue("UND", "", false)
                    + getNameValue("PID", "", false)
                    + getNameValue("MIN", floatFormat.format(invoiceHeader.getCustomer().getMinimumInvoiceAmount()), false)
                    + getNameValue("STA", "", false)
                    + getNameValue("CHK", "", false)
                    + ED //END INVOICE HEADER
                    + ST + "INVS_ROWS" + ED); //START INVOICE LINES

            //insert the invoice lines and the respective special chages
            SelectionCriteria sc1 = new SelectionCriteria();
            // Reads every line of this invoice; the boolean flags only choose what the line lookup
            // loads.
            sc1.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeader.getID()), 9);

            ArrayList<InvoiceLine> invoiceLines = null;
            invoiceLines = pdInvoiceLine.getCollection(sc1, false, false, false,false, false, true);

            if (invoiceLines != null) {
                Iterator it = invoiceLines.iterator();

                while (it.hasNext()) {

                    InvoiceLine invoiceLine = (InvoiceLine) it.next();
                    InvoiceLineProduct invoiceLineProduct = null;
                    InvoiceLineVarious invoiceLineVarious = null;

                    // A line may be a product line, a various line, or neither. When neither cast
                    // applies, both references stay null and the default values below are written.
                    if (invoiceLine instanceof InvoiceLineProduct) {
                        invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
                    }
                    if (invoiceLine instanceof InvoiceLineVarious) {
                        invoiceLineVarious = (InvoiceLineVarious) invoiceLine;
                    }
                    //search for special charges associated to the invoiceLine
                    ArrayList lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(invoiceLine.getID());
                    

                     //-----------write the Invoiceline information----------  
                    DescriptionObject invltDesc = invoiceLine.getInvoiceLineType().getDescription(plantLanguage);
                    // TDS uses the line type's description in the plant language and falls back to
                    // the type's own description when no translation exists.
                    line.append(ST + "IIS_ROW"
                            + getNameValue("ID", invoiceLine.getID())
                            + getNameValue("N", invoiceLine.getLineNumber())
                            + getNameValue("T", invoiceLine.getInvoiceLineType().getID())
                            + getNameValue("TDS", invltDesc !=null && invltDesc.getDescription()!= null ? invltDesc.getDescription() : invoiceLine.getInvoiceLineType().getDescription())
                            + getNameValue("C", invoiceLine.getCode()));
                    
                     //description
                    if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getWearerEmployment() != null && invoiceLineProduct.getWearerEmployment().getWearer()!=null && invoiceLine.getInvoiceLineType().getID()==1L 
                            && (invoiceLineProduct.getInvoiceLineSubType()==1L 
                            || invoiceLineProduct.getInvoiceLineSubType()==2L)) {

                        // Product lines of type 1, subtype 1 or 2, with a wearer get the product's
                        // short description, a space and the wearer's full name. Type 18 lines get
                        // code, space and description. All others get the plain description. A
                        // null short description gives an empty DSC.
                        String str = null;
                        str = invoiceLineProduct.getProduct().getShortDescription();
                        line.append(getNameValue("DSC", str == null ? "" :  str +" "+ invoiceLineProduct.getWearerEmployment().getWearer().getFullName()));
                    }else if(invoiceLine.getInvoiceLineType().getID() == 18L){
                        line.append(getNameValue("DSC", invoiceLine.getCode() +" "+ invoiceLine.getDescription()));
                    }else{
                        line.append(getNameValue("DSC", invoiceLine.getDescription()));    
                    }

                    // Product lines carry size and finishing codes, or empty values when absent.
                    // Lines without a product part get empty SC, FM, WN, WM and WL.
                    if (invoiceLineProduct != null) {
                        line.append(getNameValue("SC", invoiceLineProduct.getSizeDefinition() == null ? "" : invoiceLineProduct.getSizeDefinition().getCode())
                                + getNameValue("FM", invoiceLineProduct.getFinishingMethod() == null ? "" : invoiceLineProduct.getFinishingMethod().getCode()));
                        
                        if (invoiceLineProduct.getWearerEmployment() != null) {
                            line.append(getNameValue("WN", invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber())
                                    + getNameValue("WM", invoiceLineProduct.getWearerEmployment().getWearer().getFullName()));
                            // WL is the locker bank, with "-" and the locker number added only
                            // when the bank is not empty and a locker number exists. Example: bank
                            // "B2" and locker "14" give "B2-14". An empty bank gives an empty WL.
                            String bankLocker = "";
                            if (invoiceLineProduct.getWearerEmployment().getLocker() != null) {
                                bankLocker = getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getBank());
                                if (!bankLocker.equals("") && invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null) {
                                    bankLocker += "-";
                                    bankLocker += getTextToExport(invoiceLineProduct.getWearerEmployment().getLocker().getLocker());
                                }
                            }
                            line.append(getNameValue("WL", bankLocker));
                        } else {
                            line.append(getNameValue("WN", "") + getNameValue("WM", "") + getNameValue("WL", ""));
                        }
                    } else {
                        line.append(getNameValue("SC", "") + getNameValue("FM", "") + getNameValue("WN", "") + getNameValue("WM", "") + getNameValue("WL", ""));
                    }

                    // TT is the line's tax type. BM is the product line's billing method, or 0
                    // otherwise. The billing method is also kept for the minimum quantity rule
                    // further down.
                    line.append(getNameValue("TT", invoiceLine.getTaxType()));
                    long billingmethod = 0;
                    if (invoiceLineProduct != null) {
                        line.append(getNameValue("BM", invoiceLineProduct.getBillingMethod()));
                        billingmethod = invoiceLineProduct.getBillingMethod();
                    } else {
                        line.append(getNameValue("BM", 0));
                    }
                    if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null) {
                        
                        // When the product list entry is not cached on the line, it is looked up
                        // by invoice date, customer, product, and size and finishing IDs (-1 when
                        // absent). The result is stored through both setters so later reads reuse
                        // it.
                        if(invoiceLineProduct.getProductListPerCustomer()== null){
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceLineProduct.getInvoiceHeader().getInvoiceDate(), invoiceLineProduct.getInvoiceHeader().getCustomer().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1L, invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1L);
                            invoiceLineProduct.setProductListPerCustomer(plpc);
                            invoiceLineProduct.setPLPC(plpc);
                        }
                        
                        if (invoiceLineProduct.getProductListPerCustomer() != null) {
                            line.append(getNameValue("SRC", invoiceLineProduct.getProductListPerCustomer().getSrcMethod()));

                            // SRP follows the product list method: 1 uses the soil count
                            // percentage, 2 the inventory percentage, 4 the billed quantity
                            // percentage. Any other method, including 3, sends 0.
                            switch (invoiceLineProduct.getProductListPerCustomer().getSrcMethod()) {
                                case 1:
                                    line.append(getNameValue("SRP", invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount()));
                                    break;
                                case 2:
                                    line.append(getNameValue("SRP", invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory()));
                                    break;
                                case 4:
                                    line.append(getNameValue("SRP", invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty()));
                                    break;
                                default:
                                    line.append(getNameValue("SRP", 0));
                                    break;
                            }
                        } else {
                            line.append(getNameValue("SRC", 0));
                            line.append(getNameValue("SRP", 0));
                        }
                    } else {
                        line.append(getNameValue("SRC", 0));
                        line.append(getNameValue("SRP", 0));
                    }
                    // FC carries the line's delivery scheme code, or is empty for non-product
                    // lines or when no code is set.
                    if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null) {
                        line.append(getNameValue("FC", getTextToExport(invoiceLineProduct.getDeliverySchemeCode())));
                    } else {
                        line.append(getNameValue("FC", ""));
                    }

                    // Line types 3 and 4 keep fractional quantities through floatFormat. Other
                    // types use integerFormat. A delivered quantity of -999 is sent as empty DQ,
                    // types 7 and 8 always send DQ "0", and an inventory of -999 is sent as IQ
                    // "0".
                    if (invoiceLineProduct != null) {
                        if (invoiceLine.getInvoiceLineType().getID() == 4L
                                || invoiceLine.getInvoiceLineType().getID() == 3L) {
                            line.append(getNameValue("DQ", floatFormat.format(invoiceLineProduct.getDeliveredQty()))
                                    + getNameValue("IQ", floatFormat.format(invoiceLineProduct.getInventoryQty())));
                        } else {
                            if (invoiceLineProduct.getDeliveredQty() == -999.0) {
                                line.append(getNameValue("DQ", ""));
                            } else {
                                if (invoiceLine.getInvoiceLineType().getID() == 7L
                                        || invoiceLine.getInvoiceLineType().getID() == 8L) {
                                    line.append(getNameValue("DQ", "0"));
                                } else {
                                    line.append(getNameValue("DQ", integerFormat.format(invoiceLineProduct.getDeliveredQty())));
                                }
                            }
                            if (invoiceLineProduct.getInventoryQty() == -999.0) {
                                line.append(getNameValue("IQ", "0"));
                            } else {
                                line.append(getNameValue("IQ", integerFormat.format(invoiceLineProduct.getInventoryQty())));
                            }
                        }
                    } else {
                        line.append(getNameValue("DQ", "0")
                                + getNameValue("IQ", "0"));
                    }

                    // Billed and adjusted billed quantities follow the same split: fractional for
                    // types 3 and 4, whole numbers for all other types.
                    if (invoiceLine.getInvoiceLineType().getID() == 4L
                            || invoiceLine.getInvoiceLineType().getID() == 3L) {
                        line.append(getNameValue("PBQ", floatFormat.format(invoiceLine.getBilledQty()))
                                + getNameValue("AQ", floatFormat.format(invoiceLine.getAdjustmentBilledQty())));
                    } else {
                        line.append(getNameValue("PBQ", integerFormat.format(invoiceLine.getBilledQty()))
                                + getNameValue("AQ", integerFormat.format(invoiceLine.getAdjustmentBilledQty())));
                    }
                    if (invoiceLineProduct != null) {
                        line.append(getNameValue("ADQ", floatFormat.format(invoiceLineProduct.getAdjustmentDeliveredQty())));
                    } else {
                        line.append(getNameValue("ADQ", "0.0"));
                    }
                    
                    // The unit price is net of the line discount. Example: price 10 with a 15
                    // percent discount gives 8.5, printed by priceFormat as "8.50" for a
                    // two-decimal currency.
                    double netPrice = (invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage()) / 100);
                    // AA is the device delta. When the line has an adjustment reason, the stored
                    // adjusted amount minus the amount is sent. Example: amount 50 adjusted to 45
                    // gives -5. This matches the import, which stores the amount plus the delta.
                    line.append(getNameValue("PA", floatFormat.format(invoiceLine.getAmount()), false) //pre billed amount
                            + getNameValue("AA", floatFormat.format(invoiceLine.getAdjustmentReason() == null ? invoiceLine.getAdjustmentAmount() : invoiceLine.getAdjustmentAmount() - invoiceLine.getAmount()), false) //adjustment amount
                            + getNameValue("PR",  priceFormat.format(netPrice), false)); //price per unit
                    
                    // Various lines send their percentage through taxPercentageFormat and their
                    // over amount. All other lines send "0" for both.
                    if (invoiceLineVarious != null) {
                        line.append(getNameValue("PC", taxPercentageFormat.format(invoiceLineVarious.getPercentage())) //percentage
                                + getNameValue("OA", floatFormat.format(invoiceLineVarious.getOverAmount()), false));// over amount
                    } else {
                        line.append(getNameValue("PC", "0", false)
                                + getNameValue("OA", "0", false));
                    }
                    // ARC is the adjustment reason code or empty. E and SM carry the extend and
                    // subject-to-minimum flags as "Y" or "N".
                    line.append(getNameValue("ARC", invoiceLine.getAdjustmentReason() == null ? "" : invoiceLine.getAdjustmentReason().getCode())
                            + getNameValue("E", (invoiceLine.isExtend()) ? "Y" : "N", false)
                            + getNameValue("SM", (invoiceLine.isSubjectToMinimum()) ? "Y" : "N", false));
                    
                    // Type 16 lines get minimum and maximum amounts from the customer's special
                    // charge setting. They are written only when that charge is not a fixed
                    // amount, and each is empty when its own flag is off. A failed lookup writes
                    // neither.
                    if (invoiceLine.getInvoiceLineType().getID() == 16L) {
                        CustomerSpecialCharge csc = null;
                        try {
                            csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceHeader.getCustomer().getID(), invoiceLine.getCode());
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        }

                        if (csc != null && !csc.isFixedAmount()) {
                            line.append(getNameValue("MINA", csc.isHasMinim() ? floatFormat.format(csc.getMinimumAmount()) : "", false)
                                    + getNameValue("MAXA", csc.isHasMaxim() ? floatFormat.format(csc.getMaximumAmount()) : "", false));
                        }
                    }

                    //write the special charges
                    ArrayList<String> spCharges = new ArrayList<>();
                    // Keeps the invoice-level codes that this line also carries, in the invoice's
                    // order. Example: invoice codes [A, B, C] and line codes [C, A] give S1 "A",
                    // S2 "C", and S3 to S5 empty.
                    for (int i = 0; i < invoiceSpecialCharges.size(); i++) {
                        if (lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                            spCharges.add(invoiceSpecialCharges.get(i).toString());
                        }
                    }
                    
                    //pad to five special charge slots
                    for (int i = spCharges.size(); i < 5; i++) {
                        // The list is padded to five entries, so S1 to S5 are always written. Only
                        // the first five are ever read.
                        spCharges.add("");
                    }
                    for (int i = 0; i < 5; i++) {
                        line.append(getNameValue("S" + (i + 1), spCharges.get(i)));
                    }

                    //write out the ORC and OQ, left empty
                    line.append(getNameValue("ORC", "") + getNameValue("OQ", "0"));
                    
                    
                    //write out the minimum quantity...
                    double minQty = 0d;
                    // The minimum values apply only to type 1 product lines with billing method 2.
                    // All other lines send 0 for MQ, MF and MP.
                    int minFreq = 0;
                    double minPerc = 0d;
                    
                    if(invoiceLine.getInvoiceLineType().getID() == 1L && billingmethod == 2L && invoiceLineProduct != null){
                        // A zero minimum percentage means the fixed minimum quantity is used.
                        // Otherwise the minimum is that percentage of the inventory quantity,
                        // rounded to zero decimals. Example: 20 percent of an inventory of 47 is
                        // 9.4 before rounding.
                        if(invoiceLineProduct.getMinPercentage() == 0){
                            minQty = invoiceLineProduct.getMinQuantity();
                        }else{
                            minQty = ABSUtil.round((invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty())/100, 0);
                        }
                        minPerc = invoiceLineProduct.getMinPercentage();
                        
                        // Any failure reading the minimum frequency is ignored and leaves MF at 0.
                        try {
                            if(invoiceLineProduct.getProductListPerCustomer() != null){
                                minFreq = invoiceLineProduct.getProductListPerCustomer().getMinFrequency();
                            }    
                        } catch (Exception e) {
                        }
                    }
                    line.append(getNameValue("MQ", integerFormat.format(minQty), false) + 
                            getNameValue("MF", minFreq) + 
                            getNameValue("MP", integerFormat.format(minPerc)));

                    //write out the soil exchange...
                    int ser = 0;
                    long qtyToPick = 0l;
                    // Straight exchange data needs a type 1 or 2 product line with product, size,
                    // finishing method and product list entry. SER takes the soil count method
                    // only when that method is not 3 and straight even exchange is on. Otherwise
                    // SER stays 0.
                    if ((invoiceLine.getInvoiceLineType().getID() == 1L || invoiceLine.getInvoiceLineType().getID() == 2L)
                            && invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null
                            && invoiceLineProduct.getProductListPerCustomer() != null) {
                        //check plpc
                        if (invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() != 3
                                    && invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange()) {
                            ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();
                        }
                        // The quantity to pick is looked up only for a non-zero SER, by customer,
                        // stop, product, size, finishing method and invoice date. A failed lookup
                        // leaves it at 0.
                        if (ser != 0) {
                            try {
                                qtyToPick = pdStraightEvenReturn.getQtyToPick(invoiceHeader.getCustomer().getID(), invoiceHeader.getStop().getID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(), invoiceHeader.getInvoiceDate());
                            } catch (Exception ex) {
                            }
                        }
                    }
                    line.append(getNameValue("SER", integerFormat.format(ser), false) + getNameValue("QTP", integerFormat.format(qtyToPick), false));

                    // PQ is empty for SER 0 or 1 and carries the quantity to pick for any other
                    // SER.
                    if (ser == 1 || ser == 0) {
                        line.append(getNameValue("PQ", ""));//pick up qty
                    } else {
                        line.append(getNameValue("PQ", integerFormat.format(qtyToPick), false));//pick up qty
                    }
                    
                    //Suppress state tax flag
                    if (invoiceLine.getTaxGroup() != null && customer.getStates() != null && customer.getCountry() != null) {
                        // SST asks the tax group setup whether state tax is suppressed for this
                        // line's tax group in the customer's country and state. Without a tax
                        // group, state or country, SST is "N".
                        line.append(getNameValue("SST", pdTaxGroup.getSuppressStateTaxForInvoiceLineTaxGroup(customer.getCountry().getID(), invoiceLine.getTaxGroup().getCode(), customer.getStates().getID()), false));
                    } else {
                        line.append(getNameValue("SST", "N", false));
                    }
                    line.append("/" + ED); //invoice line ends
                }
            }

            // The closing parts mirror the openings in reverse order, INVS_ROWS, then Invoice,
            // then InvD, so the block nests correctly inside lineInvoices.
            line.append(ST + "/INVS_ROWS"
                    + ED); //close invoice lines block
            line.append(ST + "/Invoice"
                    + ED);
            line.append(ST + "/InvD"
                    + ED);
            return line;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
    }

	/**
	 * Exports the finishing methods only when the BKL module is active, as the collection text
	 * wrapped in FMS. If reading the collection fails, an empty FMS container is still returned.
	 */
	public StringBuilder exportFinishingMethodsXML(Plant plant) throws ServerArchipelException {
		if (!BKLModuleActive){
			return null;
		}
		Language plantLanguage = plant.getLanguage();
		try{
			StringBuilder line = new StringBuilder(SIZEBUFF);
			line.append(new StringBuilder(ST).append("FMS").append(ED).toString());
			try{
				line.append(pdFinishingMethod.getPDACollection(plantLanguage));
			} catch (Exception ex) {
				writeInLog(ex.getMessage(), 3, ex);
			}
			line.append(new StringBuilder(ST).append("/FMS").append(ED).toString());
			return line;
		}catch (Exception ex){
			writeInLog(ex.getMessage(), 3, ex);
			return null;
		}
	}
	    /**
	     * Exports the non-automatic flags only with the BKL module. Each Flag carries its ID and
	     * its description in the plant language. The list is cleared after writing.
	     */
	    public StringBuilder exportFlagsXML(Plant plant) throws ServerArchipelException {
			if (!BKLModuleActive){
				return null;
			}
			Language plantLanguage = plant.getLanguage();
			
	        try{
	    		StringBuilder line = new StringBuilder(SIZEBUFF);
	            line.append(new StringBuilder(ST).append("Flags").append(ED).toString());
	            ArrayList flags = new ArrayList();
	            try {
	                // A failed flag lookup is logged, and the empty list created above still
	                // produces an empty Flags container.
	                flags = pdFlag.getAllFlagsNoAutomatic((short) 1, true);                
	            } catch (Exception ex) {
	            	writeInLog(ex.getMessage(), 3, ex);
	            }
				if (debugLevel>=1){
					writeInLog(log, new StringBuilder("Number of flags exported ").append(flags != null ? flags.size() : 0).toString(), 5);
				}        
	            if (flags != null) {                
	                Iterator it = flags.iterator();
	                while (it.hasNext()) {
	                    Flag flag = (Flag) it.next();
	        			 line.append(new StringBuilder(ST).append("Flag")
	        					 .append(getNameValue("ID", flag.getID()))
	        					 .append(getNameValue("Des", getDescriptionToExport(flag, plantLanguage))).append("/")
	        					 .append(ED).toString());
	                }
						line.append(new StringBuilder(ST).append("/Flags").append(ED).toString());
		                flags.clear();
		                flags = null; 
		                return line;
	            }               
	            return line;
	        }catch (Exception ex){
	        	writeInLog(ex.getMessage(), 3, ex);
	        	return null;
	        }
	    }
    /**
     * Exports one FctD block per customer listing its wearer functions. Functions without a
     * description are skipped, and null is returned when the customer has no functions or writing
     * fails. Such a customer then adds nothing to functionsXML.
     */
    public StringBuilder exportFunctionXML(long custID) throws ServerArchipelException {
		if (!BKLModuleActive){
			return null;
		}

		StringBuilder line = new StringBuilder(SIZEBUFF);
		line.append(new StringBuilder(ST).append("FctD CustID =\"").append(custID)
    		.append("\"").append(ED).toString());
        ArrayList functions = new ArrayList();
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer", 1, custID, 9);

        try {
            // A failure here is logged without the exception object, and functions keeps its empty
            // list, which leads to a null result below.
            functions = pdWearerFunction.getShortCollection(sc);
        } catch (Exception ex) {
        	writeInLog(ex.getMessage(),3);
        }

        if (functions != null && functions.size() > 0) {
            try {
                Iterator it = functions.iterator();
                WearerFunction wf = null;
                while (it.hasNext()) {
                    wf = (WearerFunction) it.next();
                    if (wf.getDescription() != null){
                    line.append(new StringBuilder(ST).append("Fun")
                                 .append(getNameValue("I", wf.getID()))
            					 .append(getNameValue("D", wf.getDescription()))
            					 .append(" /").append(ED).toString());
                    }
                }
            	line.append(new StringBuilder(ST).append("/FctD").append(ED).toString());
                functions.clear();
                functions = null;
                return line;
            } catch (Exception ex) {
            	writeInLog(ex.getMessage(),3,ex);
            }
        }
		return null;
    }
    /**
     * Writes every product collected in exportedProducts, each with a nested Ss list of all its
     * sizes. It must run after exportFilesOnCustomer, because exportCustomerProductsXML fills that
     * collection. Returns null when the collection is null.
     */
    public StringBuilder exportProductsXML() throws Exception
    {
		if (!BKLModuleActive){
			return null;
		}
		try
    	{
			if (debugLevel>=1){
				writeInLog(log, new StringBuilder("Number of products exported ").append(exportedProducts != null ? exportedProducts.size() : 0).toString(), 5);
			}
			StringBuilder line = new StringBuilder(SIZEBUFF);
	    	line.append(new StringBuilder(ST).append("Products").append(ED).toString());
	    	if(exportedProducts != null)
	    	{
		        Iterator it = exportedProducts.iterator();
		        Product p = null;
		        ProductSize ps = null;
		        while (it.hasNext()){
			    	p = (Product)it.next();
			    	line.append(new StringBuilder(ST).append("P")
			    			.append(getNameValue("PID", p.getID()))
			    			.append(getNameValue("C", getTextToExport(p.getCode())))
			    			.append(getNameValue("D", getTextToExport(p.getStrDescription())))
			    			.append(ED)
			    			.append(ST).append("Ss").append(ED)
			    			.toString());
			    	// All sizes of the product are listed, not only the sizes the customer uses.
			    	Iterator its = p.getAllProductSizes().iterator();
			    	StringBuffer sizeLine = new StringBuffer("");
    	            while (its.hasNext()) {
    	                ps = (ProductSize) its.next();
    	                sizeLine.append(new StringBuilder(ST).append("S I=\"").append(ps.getID()).append("\"")
    	                        .append(" C=\"").append(getTextToExport(ps.getCode())).append("\"/").append(ED).toString());
    	            }
			    	line.append(new StringBuilder(sizeLine.toString())
			    			.append(ST).append("/Ss").append(ED)
			    			.append(ST).append("/P").append(ED)
			    			.toString());
		        }
				line.append(new StringBuilder(ST).append("/Products").append(ED).toString());
            	return line;
            }
	    }catch (Exception ex) {
            	writeInLog(ex.getMessage(), 3, ex);
    	}
		return null;
    } 
    /**
     * Exports one LkD block per customer with its lockers in status 1, each with ID, bank and
     * locker number. Returns null when the customer has no such lockers.
     */
    public StringBuilder exportLockerXML(long custID) throws ServerArchipelException {
		if (!BKLModuleActive){
			return null;
		}
			StringBuilder line = new StringBuilder(SIZEBUFF);
			line.append(new StringBuilder(ST).append("LkD CustID =\"").append(custID).append("\"").append(ED).toString());

		    SelectionCriteria sc = new SelectionCriteria();
		        sc.addCondition("customer", 1, custID, 9);
		        sc.addCondition("lockerStatus", 1, 1, 9);
		        ArrayList lockers = pdLocker.getCollection(sc);

		        if (lockers != null && lockers.size() > 0) {
		            Iterator it = lockers.iterator();
		            Locker locker = null;
		            while (it.hasNext()) {
		                locker = (Locker) it.next();
	                    line.append(new StringBuilder(ST).append("Lok")
	                            		 .append(getNameValue("I", locker.getID()))
	                            		 .append(getNameValue("B", locker.getBank()))
	                            		 .append(getNameValue("L", locker.getLocker())).append("/").append(ED).toString());
		            }
		            try{
	                	line.append(new StringBuilder(ST).append("/LkD").append(ED).toString());
			            lockers.clear();
			            lockers = null;
			            return line;
		            } catch (Exception ex) {
					        writeInLog(ex.getMessage(), 3, ex);
		            }
		        }
	    return null;
	}
    /**
     * Wraps the customer's emblem template collection in EmbTD. A null collection returns null so
     * nothing is added. A failed lookup is logged, and the block is still closed and returned.
     */
    public StringBuilder exportEmblemTemplateXML(long custID) throws ServerArchipelException{
		if (!BKLModuleActive){
			return null;
		}
		StringBuilder line = new StringBuilder();
		line.append(new StringBuilder(ST).append("EmbTD CustID =\"").append(custID).append("\"").append(ED).toString());
		
		try{
	        StringBuffer lineEmb =  pdEmblemTemplate.getPDACollection(custID, true);
			if (lineEmb != null){
	        	line.append(lineEmb);
	        }else{
	   		 	return null;
	        }
		}catch(Exception ex){
			writeInLog(ex.getMessage(), 3);
		}
		line.append(new StringBuilder(ST).append("/EmbTD").append(ED).toString());
		return line;
    }
    /**
     * Exports one CPD block per customer listing the products valid on the route date, each with
     * its finishing methods. Returns an empty builder, not null, when the module is off or no
     * products exist. Every product written is also recorded in exportedProducts.
     */
    public StringBuilder exportCustomerProductsXML(Plant plant, long custID, Date dateRoute) throws ServerArchipelException {
		if (!BKLModuleActive){
			return new StringBuilder("");
		}
		StringBuilder line = new StringBuilder(SIZEBUFF);
        line.append(new StringBuilder(ST).append("CPD CustID =\"").append(custID).append("\"").append(ED).toString());

        //collect the products of the customer for the PDA export
        ArrayList custproducts =pdProduct.getAllProductListPerCustomerforPDAExport(custID, plant.getLanguage().getID(), dateRoute);
        if (custproducts == null || custproducts.size() == 0) {
        	return new StringBuilder("");
        }else{
        	try {
                Iterator it = custproducts.iterator();
            	Product p = null;
                FinishingMethod fm = null;
                while (it.hasNext()) {
                    p = (Product) it.next();
                    line.append(new StringBuilder(ST).append("P").append(getNameValue("ID", p.getID())).append(ED)
                    		.append(ST)
                    		.append("FMS").append(ED)
                    		.toString());
                    
                    // Finishing methods are read per product for this customer and date. An empty
                    // result leaves an empty FMS container under the product.
                    ArrayList finMethodProducts = pdProduct.getAllFinMethodPLPCForPDAExport(custID, p.getID(), dateRoute);
                    if (finMethodProducts != null && finMethodProducts.size() > 0){
	                    Iterator itFM = finMethodProducts.iterator();
	                    while (itFM.hasNext()) {
	                        fm = (FinishingMethod) itFM.next();
	                        line.append(new StringBuilder(ST).append("F I=\"").append(fm.getID()).append("\"/").append(ED).toString());
	                    }
                    }
                    
                    line.append(new StringBuilder(ST).append("/FMS").append(ED)
                    		.append(ST).append("/P").append(ED)
                    		.toString());
                    //remember the product so that it is exported with the wearers' inventory
                    if (!exportedProducts.contains(p)){
                    	// Each product is recorded once across all customers. exportWearerXML uses
                    	// this to filter inventory, and exportProductsXML uses it for the final
                    	// Products list.
                    	exportedProducts.add(p);
                    }
                }
                line.append(new StringBuilder(ST).append("/CPD").append(ED).toString());
                custproducts.clear();
            	return line;
        	} catch (Exception ex) {
	            	writeInLog(ex.getMessage(), 3,ex);
	            return null;
            }
        }
    }
    /**
     * Exports one WeaD block per customer: each wearer with identity, department, function, locker
     * and active flag, then its inventory lines and modifications. Inventory lines are written
     * only for products already in exportedProducts, so exportCustomerProductsXML must run first
     * for the same customer.
     */
    public StringBuilder exportWearerXML(long custID, Date dateRoute) throws ServerArchipelException {
    	StringBuilder line= new StringBuilder(SIZEBUFF);
		if (!BKLModuleActive){
			return null;
		}
		WearerEmployment matSuppl = null;
		line.append(new StringBuilder(ST).append("WeaD CustID =\"").toString())
			.append(custID)
			.append(new StringBuilder("\"").append(ED).toString());
	    ArrayList wearers = pdWearer.getCollectionForPDA(dateRoute, custID);
	    if (wearers != null && wearers.size() > 0) {
	    	Language pdaPlantLanguage = plant.getLanguage();
	        Iterator it = wearers.iterator();
	        int count = 0;
	         while (it.hasNext()){
	        	 matSuppl = (WearerEmployment) it.next();
	        	 count++;
	        	 // Output is capped at maxwearerspda wearers per customer. Example: with a cap of
	        	 // 200, the 201st wearer closes WeaD, sets countMaxWearers and returns, so exactly
	        	 // 200 are written.
	        	 if (count > maxwearerspda){
						line.append(new StringBuilder(ST).append("/WeaD").append(ED).toString());
		        	 countMaxWearers = true;	        		 
	        		 return line;
	        	 }
	            line.append(new StringBuilder(ST).append("Wea")
	            		 .append(getNameValue("ID", matSuppl.getWearer().getID()))
	            		 .append(getNameValue("Nr", matSuppl.getWearer().getWearerNumber()))
	            		 .append(getNameValue("FM", matSuppl.getWearer().getFullName()))
	            		 .append(getNameValue("FN", matSuppl.getWearer().getFirstName()))
	            		 .append(getNameValue("EmbN", matSuppl.getWearer().getEmblemName()))
	            		 .append(getNameValue("Ad",matSuppl.getWearer().getCustomerEmployeeNumber()))
	            		 .append(getNameValue("Dpt", matSuppl.getDistributionPoint().getDepartment().getID()))
	            		 .toString());
	            
	            if (matSuppl.getWearerFunction() != null){
	            	line.append(getNameValue("FW", matSuppl.getWearerFunction().getID()));
	            }else{
	            	line.append(getNameValue("FW","",false));
	            }
					
					// Lockers go out as three attributes, LID, Bk and Lk, each empty when the
					// wearer has no locker.
					line.append(getNameValue("LID", matSuppl.getLocker() == null ? "" : String.valueOf(matSuppl.getLocker().getID()))
                        + getNameValue("Bk", matSuppl.getLocker() == null	? "" : matSuppl.getLocker().getBank())
                        + getNameValue("Lk", matSuppl.getLocker() == null ? "" : matSuppl.getLocker().getLocker()));

	            // A wearer is active when the route date lies between the active and inactive
	            // dates, both ends included. Example: active from the 1st and inactive from the
	            // 31st, with route date on the 31st, gives "Y".
	            String active = (matSuppl.getWearer().getDateActive().compareTo(dateRoute) <= 0
	            					&& matSuppl.getWearer().getDateInactive().compareTo(dateRoute) >= 0) ? "Y" : "N";
	            line.append(getNameValue("A", active, false));
	            
		        line.append(ED);

	            // inventory
	            line.append(ST + "I" + ED);
	            ArrayList winv = pdWearerInventory.getInfoWearerInventoryForPDA(matSuppl.getID(), dateRoute, pdaPlantLanguage);
	            if (winv != null){
	                Iterator itWI = winv.iterator();
	                WearerInventory wi = null;
	                while (itWI.hasNext()) {
	                	
	                    wi = (WearerInventory) itWI.next();
	                    
	    				// Relies on exportCustomerProductsXML having already recorded this
	    				// customer's products; otherwise each line's product data is not written.
	    				if (exportedProducts != null && exportedProducts.contains(wi.getProduct())){
	    					//only exported if product exist on PDA
		                    line.append(new StringBuilder(ST).append("P").append(getNameValue("I", wi.getProduct().getID())).toString())//product ID
			                    		.append(getNameValue("S", wi.getSizeDefinition().getID())) //size ID
			                    		.append(getNameValue("SC", wi.getSizeDefinition().getCode())) //size code
			                    		.append(getNameValue("F", wi.getFinishingMethod().getID())) //finishing method ID
			                    		.append(getNameValue("Q", wi.getMaxInventory())) 
	                					.append(getNameValue("C", wi.getChangesPerWeek())) 
	                					.append(getNameValue("T", wi.getEmblemTemplate() == null ? "" : String.valueOf(wi.getEmblemTemplate().getID()), false))
			                    		.append(getNameValue("R", wi.getActualPrice() == null ? "0"
			                    								  : floatFormat.format(wi.getActualPrice().getPrice()),
			                    								  false));				            
	    				}
	    				if (wi.getAllModifications() != null && !wi.getAllModifications().isEmpty()){
	    					List<WearerInventoryModification> allModifications = wi.getAllModifications();
	    					for (WearerInventoryModification wim : allModifications){
	    						// Attribute names are built from the modification's sequence
	    						// number. Example: sequence 2 gives M2 for the description and MG2
	    						// for the legacy code.
	    						line.append(getNameValue(new StringBuilder("M").append(wim.getSequenceNumber()).toString(), wim.getDescription()));
	    						line.append(getNameValue(new StringBuilder("MG").append(wim.getSequenceNumber()).toString(), wim.getLegacyModificationCode()));
	    					}
	    				}
 				line.append("/").append(ED);
	                }
	            }           
	            line.append(new StringBuilder(ST).append("/I").append(ED).append(ST).append("/Wea").append(ED).toString());
	        }
	        if (countMaxWearers){
	        	writeInLog(log, new StringBuilder("Maximum ").append(maxwearerspda).append(" wearers exported for customer: ").append(custID).toString(), 1);
	        }
	        try{
	        	line.append(new StringBuilder(ST).append("/WeaD").append(ED).toString());
		        return line;
	        } catch (Exception ex) {
		        writeInLog(ex.getMessage(), 3, ex);
	        }
	    }
    	return null;
    }
    /**
     * For each customer on the route, runs the seven per-customer exports in a fixed order and
     * gathers each kind into its own buffer. Customer products must run before wearers, because
     * the wearer export filters on the products recorded there. Null results are skipped, and each
     * buffer is published under its own key.
     */
    public void exportFilesOnCustomer(ArrayList customerExported, RouteControl routeControl) throws ServerArchipelException{
    	StringBuilder lineDepartments = new StringBuilder(SIZEBUFF);
        StringBuilder lineFunctions = new StringBuilder(SIZEBUFF);
        StringBuilder lineLockers = new StringBuilder(SIZEBUFF);
        StringBuilder lineEmblemTmps = new StringBuilder(SIZEBUFF);
        StringBuilder lineWearers = new StringBuilder(SIZEBUFF);
        StringBuilder lineCustProds = new StringBuilder(SIZEBUFF);
        StringBuilder lineCustContracts = new StringBuilder(SIZEBUFF);
    	if (debugLevel>=6){
    		writeInLog(new StringBuilder("Number of Customers to export: ").append(customerExported.size()).toString(), 5);
    	}
    	Iterator it = customerExported.iterator();
    	StringBuilder tmpBuffer = null;
    	while (it.hasNext()){
    		Customer cust = (Customer)it.next();
            tmpBuffer = exportDepartmentXML(cust.getID());
            if (tmpBuffer != null){
            	lineDepartments.append(tmpBuffer.toString());
            }
            tmpBuffer =  exportFunctionXML(cust.getID());
            if (tmpBuffer != null){
            	lineFunctions.append(tmpBuffer.toString());
            }
            tmpBuffer = exportLockerXML(cust.getID());
            if (tmpBuffer != null){
            	lineLockers.append(tmpBuffer.toString());
            }
            tmpBuffer = exportEmblemTemplateXML(cust.getID());
            if (tmpBuffer != null){
            	lineEmblemTmps.append(tmpBuffer.toString());
            }
            // The route's driving date decides which products, finishing methods and wearers are
            // valid.
            tmpBuffer = exportCustomerProductsXML(plant, cust.getID(), routeControl.getDrivingDate());
            if (tmpBuffer != null ){
            	lineCustProds.append(tmpBuffer.toString());
            }
            tmpBuffer = exportWearerXML(cust.getID(), routeControl.getDrivingDate());
            if (tmpBuffer != null){
            	lineWearers.append(tmpBuffer.toString());
            }
            tmpBuffer = exportCustomerContractsXML(cust, routeControl);
            if (tmpBuffer != null){
            	lineCustContracts.append(tmpBuffer.toString());
            }
            
    	}
    	fillReturnedString(lineDepartments, "departmentsXML");
    	fillReturnedString(lineFunctions, "functionsXML");
    	fillReturnedString(lineLockers, "lockersXML");
    	fillReturnedString(lineEmblemTmps, "emblemTemplatesXML");
    	fillReturnedString(lineWearers, "wearersXML");
    	fillReturnedString(lineCustProds, "customerProductsXML");
    	fillReturnedString(lineCustContracts, "customerContractsXML");
    }

	/**
	 * Wraps the customer's contract data for this route in CustContractData. It uses the plant
	 * language, or the session language without a plant. When the lookup returns nothing, an empty
	 * builder comes back and fillReturnedString skips it.
	 */
	@SuppressWarnings("unchecked")
    public StringBuilder exportCustomerContractsXML(Customer cust, RouteControl routeControl) throws ServerArchipelException {
        //Customer contracts
        if(hasModuleContract==false)
            return null;
        
        try
        {
            StringBuilder strLine = new StringBuilder(SIZEBUFF);
            long currentLang = -1;
            if(plant != null)
                currentLang = plant.getLanguage().getID();
            else
                currentLang = session.getCurrentLanguage().getID();
            
            // The lookup takes the customer ID and number, the route control, the driving date and
            // that date's weekday number.
            StringBuffer strBuf = pdProductListPerCustomer.getPDAContractCustomer(cust.getID(), cust.getNumber(),routeControl.getID(), routeControl.getDrivingDate(), ABSUtil.getABSDayOfWeek(routeControl.getDrivingDate()), currentLang, true);

            if(strBuf!=null && strBuf.toString()!=null)
            {
                strLine.append(IRouteAssistantBasicWebServices.ST+ "CustContractData CustID =\"" ).append(cust.getID()).append("\""+ IRouteAssistantBasicWebServices.ED );  
                strLine.append(strBuf);
                strLine.append(IRouteAssistantBasicWebServices.ST+ "/CustContractData" + IRouteAssistantBasicWebServices.ED );  
            }

            return strLine;
        }
        catch(Exception ex)
        {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
    }
    
    /**
     * Wraps the customer's department collection in DpD, only with the BKL module. A null
     * collection returns null. A failed lookup is logged, and the block is still closed and
     * returned.
     */
    public StringBuilder exportDepartmentXML(long custID) throws ServerArchipelException
    {
        if(BKLModuleActive==false)
            return null;
        
        StringBuilder line = new StringBuilder(SIZEBUFF);
        
        line.append(ST +"DpD CustID =\"" ).append(custID).append("\""+ ED );
        
        try {
            StringBuffer lineDept = pdDepartment.getInfoPDACollection(custID);
            if(lineDept==null)
                return null;
                                
            line.append(lineDept);
            
        }catch (Exception ex) {   
            writeInLog(ex.getMessage(), 3, ex);

        }
        line.append(ST+ "/DpD" + ED );
        return line;
    }
        
    
    
    /**
     * Writes one Call element with the new date, contact person number (empty without a person),
     * category code, status, contact notes and follow-up notes. Any failure, such as a call
     * without a category, returns null.
     */
    public StringBuilder exportCallXML(Contact call) throws ServerArchipelException
    {
        try{
            StringBuilder line = new StringBuilder(SIZEBUFF);
            
            line.append(ST+ "Call " + getNameValue("ND", sdf.format(call.getNewDate()),false)
                                    + getNameValue("P",(call.getContactPerson()!=null ? call.getContactPerson().getContactPersonNumber()+"" : "")))
                .append(getNameValue("Cat", call.getContactCategory().getCode())
                                        + getNameValue("S", call.getStatus())
                                        + getNameValue("N", call.getContactNotes())
                                        + getNameValue("FN", call.getFollowUpNotes())
                                        + "/"+ ED );
                            return line;
        
        }
        catch(Exception ex)
        {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
        
    }    
    
    /**
     * First recalculates all deliveries and pick-ups of the route in its own commit; a failure
     * there is rolled back and only logged. Then it fills business hours for the stops and
     * concatenates every stop's delivery info. Requires stopsPerRoute to be loaded.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected StringBuilder exportDeliveryNotesXML(RouteControl routeControl, Plant plant, String pdaVers) throws ServerArchipelException
    {
        StringBuilder line = new StringBuilder(SIZEBUFF);   
        
        if(debugLevel>=1)
            writeInLog("Export Delivery Notes",1);

        try
        {
            //calculate all deliveries and pick-ups for the route
            straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl,-1,-1,true,true,false,null,true);
            // The commit here closes the recalculation step on its own, apart from the commit at
            // the end of the download.
            Transaction.commit();
        }
        catch(Exception ex)
        {    
            Transaction.rollback();  
            writeInLog("Error straightEvenReturnProcessing : getAllDeliveriesAndPickUps  per route ID= " + routeControl.getID(), 3, ex);
        }
        
        try {
            // Business hours are attached to the stops before each stop's delivery info is
            // fetched.
            fillBussHrs(stopsPerRoute);
            
            // The PDA version must parse as a number. A non-numeric value fails here, is logged,
            // and the method returns null.
            double vers = Double.parseDouble(pdaVers);
            Iterator itStops = stopsPerRoute.iterator();
            Stop s = null;
            
            while(itStops.hasNext())
            {
                s = (Stop)itStops.next();
                s.setRouteControl(routeControl);
                String result = pdPackingNote.getDelInfoForPDAEU(s,plant, routeControl,vers);
                 // the result begin at Stop level (must be cleaned)

                result = result.replaceAll("<Delnotes>","");
                result = result.replaceAll("</Delnotes>","");
                result = result.replaceAll("StopID=\\\"","StopID=\"");
                // The Delnotes wrapper is removed before the angle brackets are replaced, because
                // those removals match the literal bracketed text. Reversing the order would leave
                // the wrappers in place.
                result = result.replaceAll("<",""+ ST);
                result = result.replaceAll(">",""+ ED );        
                // encapsulate the result
                
                line.append(result);
            }
            return line;
        }
        catch(Exception e){
            writeInLog("Error when load delivery notes per stops for route control ID ! " + routeControl.getID(), 3, e);
        }
        
        return null;      
    }
    
    /**
     * Takes the business hours text from getBussHrsXML(false) and replaces its angle brackets with
     * ST and ED.
     */
    protected StringBuilder exportBussHrsXML()
    {
        StringBuilder line = new StringBuilder(SIZEBUFF);
               
        String result = getBussHrsXML(false);
        result = result.replaceAll("<",""+ ST);
        result = result.replaceAll(">",""+ ED );
        line.append(result);
        
        return line;
    }
    
        
    /**
     * Stores a result under its key only when it is non-null and not empty, so a missing or empty
     * export simply leaves the key out. A second call with the same name replaces the earlier
     * value.
     */
    private void fillReturnedString(StringBuilder strLine, String strName)
    {
        if(debugLevel >= 6)
            writeInLog(log, "Exported " + strName, 5);
        
        if(strLine!=null && !"".equals(strLine.toString()))
            xmlReturned.put(strName, strLine.toString());
    }
        
   /**
    * Download entry point. It validates plant and device, answers warnings or errors without
    * exporting, and otherwise runs every export into xmlReturned. It then marks the route control
    * as downloaded and commits. The map is returned in every case, even after a failure, holding
    * whatever was filled.
    */
   @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    @AbsTransactional
    public HashMap downloadRouteDataUS(String plantCode,String pdaCode,String versionPDA) throws ServerArchipelException {        
        Timestamp today = null;
        
        try
        {
            today = new Timestamp(System.currentTimeMillis());     
           
            ObjectFactory objFactory = new ObjectFactory();
            // The result map and the product set are cleared first, so nothing from an earlier
            // call on this instance is returned or filtered against.
            xmlReturned.clear();
            
            msgResponse = objFactory.createABSServiceResponse();
            
            msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");
            msgResponse.setMessage(" ");
            msgResponse.setResponseCode(CODE_OK);
            msgResponse.setCode(" ");// code optional when status is OK or WARNING
            
            exportedProducts.clear();
            
            // Status 0 means a valid request. Positive values 1 to 4 give a warning with codes
            // PDA001 to PDA004, and other positive values give an empty code. Negative values give
            // an error with PDA005. In every non-zero case the map returns empty.
            int status = isValidRequest(plantCode, pdaCode,true,"Download to PDA");
            if(status != 0)
            {
                if(status > 0 ){                    
                    msgResponse.setMessageID("PDAROUTEDATAUSDOWNLOAD");
                    msgResponse.setResponseCode(CODE_WARNING);                    

                    String codeError = "";
                    switch (status)
                    {                        
                        
                        case 1: codeError = "PDA001";
                                break; 
                        case 2: codeError = "PDA002";
                    			break;
                    	case 3: codeError = "PDA003";
                    			break;
                    	case 4: codeError = "PDA004";
                    			break;
                    	default: msgResponse.setCode(codeError);
                                 break;
                    }   

                    msgResponse.setCode(codeError);
                    msgResponse.setMessage(ErrorMessages.getInstance().getMessage(codeError));

                } else {                    
                    msgResponse.setResponseCode(CODE_ERROR);
                    msgResponse.setCode("PDA005");
                    msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
                }
                
                return xmlReturned;
            }
                       
            // Settings, the PDA version and the debug level are all set before any export runs,
            // because the config export and the stop export read them.
            writeInLog("START downloadRouteData for plant " + plantCode +" mobile "+ pdaCode +" at : " + sdftLogUS.format(today),1);
            
            writeInLog("RA Merge application version: "+versionPDA);
            fillSystemSettings(plant);
            setVersionPDA(versionPDA);
            debugLevel = getDebugLevel(plant);
                            
            // Only the first entry of routeControlList is exported in this call.
            RouteControl routeControl = (RouteControl) routeControlList.get(0);      
            
            // With hasKNT, the stops' email status is refreshed first. The route control's report
            // flag is then set to 1 when some stop still needs a PDF, and to 0 otherwise.
            if(hasKNT)
            { 
                // update the email CNT usage report flag of the route control
            	pdStop.updateEmailStatusForStops(routeControl.getID());
            	boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(routeControl.getID());
            	pdRouteControl.updateRouteControlEmailCNTUsageRpt(routeControl.getID(), b ? 1 : 0);
            }
            
            // The session works in the plant's first business unit. The plant object is attached
            // to it so later lookups through the session see the same plant.
            session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(routeControl.getID()));
            writeInLog(" BusinessUnit(determined as first businessunit of plant of routecontrol) "+session.getCurrentBusinessUnit().getCode()+ " "+session.getCurrentBusinessUnit().getDescription());
            session.getCurrentBusinessUnit().setPlant(plant);
            
            // The order matters. The route export loads stopsPerRoute for exportStops. exportStops
            // fills exportedCusts for exportFilesOnCustomer. That step fills exportedProducts for
            // exportProductsXML. The delivery notes reuse stopsPerRoute at the end.
            fillReturnedString(exportConfigXML(plant,routeControl),"configXML");
            fillReturnedString(exportAdjReasonsXML(plant.getLanguage()),"adjreasonXML");
            fillReturnedString(exportRouteControlXML(routeControl),"routeXML");              
            fillReturnedString(exportContactCategoryXML(plant),"contactCategoriesXML");
            
            exportStops(routeControl, plant);  
            
                       
            exportFilesOnCustomer(exportedCusts,routeControl);
         
                  
            if(BKLModuleActive)
            {
                fillReturnedString(exportFlagsXML(plant),"flagsXML");               
                fillReturnedString(exportFinishingMethodsXML(plant),"finishingMethodsXML");
                fillReturnedString(exportProductsXML(),"productsXML");
            }
            
            // delivery notes and pickup notes
            fillReturnedString(exportDeliveryNotesXML(routeControl, plant, versionPDA),"deliveryNotesXML");
            
            // The route control is marked downloaded and the device record updated in the same
            // commit. A failure is only logged, and the exported data is still returned.
            try {
                routeControl.setPocketPCStatus(1);// 1 = downloaded
                pdRouteControl.storeInfo(routeControl);
                
                updateMobileDevice(versionPDA);
                
                Transaction.commit();
                writeInLog(" Route " + routeControl.getRoute().getRouteNumber() + " for " + sdftLogUS.format(routeControl.getDrivingDate()) + " successfully downloaded ");
            } catch (Exception e) {
            	writeInLog("Error when update route control for route control ID ! " + routeControl.getID() + " error msg"+e.getMessage(), 3, e);
            }

            return xmlReturned;
        }
        catch(Exception ex)
        {
            // Any failure before this point rolls back the open transaction. The map then holds
            // only the parts exported so far.
            writeInLog("Error dowloading data from ABSSolute ! " + ex.getMessage(), 3, ex);
            Transaction.rollback();     
            
        }finally {
            // The end time is logged and the log closed even when the download failed or returned
            // early.
            today = new Timestamp(System.currentTimeMillis());
            writeInLog("END downloadRouteData " + sdftLogUS.format(today),1);
            if(log!=null) log.close();
            
            
        }
        return xmlReturned;    
    }
    
   
    /**
     * Sets the four response fields; the arguments come in the order message ID, message, code,
     * response code.
     */
    private void setMessageResponse(String messageID, String message, String code, String responseCode) {
    	  	
        msgResponse.setMessageID(messageID);
        msgResponse.setMessage(message);
        msgResponse.setResponseCode(responseCode);
        msgResponse.setCode(code);
    }
   
    /**
     * Upload entry point. The device code may carry a version after ";;". The request is
     * validated, every section is parsed, then importNoTransaction and three processTrans20 passes
     * write the data, followed by one commit. Failures are logged and turned into an ERROR
     * response with PDA005.
     */
    @SuppressWarnings({ "rawtypes" })
    @AbsTransactional   
    public void uploadRouteData(PDARouteDataUSUploadRequest pdaDataRequest) throws ServerArchipelException {   
    	Timestamp today = new Timestamp(System.currentTimeMillis());
        ObjectFactory objFactory = new ObjectFactory();
        xmlReturned.clear();
        String plantCode = pdaDataRequest.getPDARouteDataUSUpload().getPlantCode();
        String pdaCodeAndVersion = pdaDataRequest.getPDARouteDataUSUpload().getPDACode(); 
        String pdaCode = null;
        String versionPDA = null;

        // Example: "R12;;3.5" gives device code "R12" and version "3.5". A value without ";;"
        // gives a null version, and so does a value that splits into more than two parts.
        String[] codeAndVersion = pdaCodeAndVersion.split(";;");
        pdaCode = codeAndVersion[0];
        if(codeAndVersion.length == 2){
        	 versionPDA = codeAndVersion[1];
        }
        
        try
        {
            msgResponse = objFactory.createABSServiceResponse();            
            setMessageResponse("PDAROUTEDATAUSDOWNLOAD", " ", "OK", " ");
            
                        
            int status = isValidRequest(plantCode, pdaCode,false,"Upload from PDA");   

            // The business unit is set from the plant before the status is checked, so the session
            // and log show the plant's unit even for a rejected upload.
            session.setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant((plant.getID())));
            writeInLog(" BusinessUnit(determined as first businessunit of plant of routecontrol) "+session.getCurrentBusinessUnit().getCode()+ " "+session.getCurrentBusinessUnit().getDescription());
            session.getCurrentBusinessUnit().setPlant(plant);
            
            debugLevel = getDebugLevel(plant);
            
            writeInLog("START import for plant " + plantCode +" and mobile "+ pdaCode +" at : " + sdftLogUS.format(today));
            
            if(versionPDA != null)
            	writeInLog("RA Merge application version: "+ versionPDA);
        
           if(status != 0)
            {
                // A warning only gets a code for status 1 (PDA001) or 2 (PDA002). Other positive
                // statuses keep an empty code.
                if(status>0){
                    setMessageResponse("PDAROUTEDATAUSUPLOAD", " ", "WARNING", " ");
                    
                    String codeError = "";
                                        
                    if(status == 1)  
                        codeError = "PDA001";                   
                    if(status == 2) 
                        codeError = "PDA002";
                    
                    setMessageResponse("PDAROUTEDATAUSUPLOAD",ErrorMessages.getInstance().getMessage(codeError), codeError, " ");   
                  
                } else {                  
                	setMessageResponse("PDAROUTEDATAUSUPLOAD",ErrorMessages.getInstance().getMessage("PDA005"), "PDA005", "ERROR");
                }
                
                return;
            }
            
            // At debug level 6 and above, every raw uploaded section is logged before parsing.
            if(debugLevel >= 6)
            {
                writeInLog("Received XML strings :",5);                    
                writeInLog("GarmentFlags: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentFlags()),5);                   
                writeInLog("InvTransactions: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryTransactions()),5);                   
                writeInLog("Invoices: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInvoices()),5);                    
                writeInLog("GarmToReplace: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentsToReplace()),5);                    
                writeInLog("Safety: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSafetyChecks()),5);  
                
                writeInLog("Transaction: "+ getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryContractTransactions()),5);  
                writeInLog("Transaction: "+getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getDeliveryTransactions()),5);   
                writeInLog("Transaction: "+getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getStopTransactions()),5);   
                writeInLog("Transaction: "+getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getRouteTransactions()),5);
                
                writeInLog("Transaction: "+getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSignatures()),5); 
            }
            
            //-------------------------------------------------------------------------------------------------------------
            //import all the information for each route
            //-------------------------------------------------------------------------------------------------------------
                        
            ArrayList safetyRoute = import20Safety(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSafetyChecks()));            
            // All sections are parsed before anything is written, so a parse failure aborts the
            // upload before any database change.
            ArrayList garmentFlagsPerCust = importGarmentFlags(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentFlags()));           
            ArrayList garmentToReplacePerCust = importGarmentToReplace(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllGarmentsToReplace()));          
            ArrayList invTransPerCust = importInvTrans(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryTransactions()));        
            ArrayList invTransContractPerCust = importInvContractTrans(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInventoryContractTransactions()));            
            ArrayList invoices = importInvoiceXML(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getAllInvoices()));   
            ArrayList delSignatures = null;
                      
            
            //SIGNATURES for CUSTS//
            if(getSettlementActive()){ 
            	// In settlement mode, the signatures are merged into the parsed invoice list,
            	// which replaces the list. Otherwise they become delivery signatures, handed to
            	// the stop-transaction pass below.
            	invoices = importSign20XML(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSignatures()), invoices);
            }else {
            	delSignatures = importDelSign20XML(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getSignatures()));
            }
            // The call recordings parsed here are passed only to the stop-transaction pass.
            ArrayList callWavs = importCall20XML(getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getContactCalls()));
            
            //----------------------------------------------------------------------------------------------------------------            
            //save or update everything into the DataBase
            //----------------------------------------------------------------------------------------------------------------           
            importNoTransaction(safetyRoute,
            					plant, pdaCode, garmentFlagsPerCust, garmentToReplacePerCust,
                                invTransPerCust, invTransContractPerCust, invoices);
            
            // The three passes run in a fixed order: delivery transactions, then stop transactions
            // with call recordings and delivery signatures, then route transactions. The boolean
            // flags tell processTrans20 which kind it is handling.
            processTrans20(plantCode,pdaCode,getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getDeliveryTransactions()),false,false,true,null, null);
            processTrans20(plantCode,pdaCode,getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getStopTransactions()),false,true,false,callWavs, delSignatures);
            processTrans20(plantCode,pdaCode,getXML20WS(pdaDataRequest.getPDARouteDataUSUpload().getRouteTransactions()),true,false,false,null,null);
          
            // One commit covers the invoice import and all three transaction passes.
            Transaction.commit();

        }
        catch(Exception ex)
        {
            // A failure is logged and reported as ERROR with PDA005. This method itself does not
            // roll back.
            writeInLog("Error upload data from ABSSolute ! " + ex.getMessage(), 3, ex);    
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error upload data from ABSSolute ! " + ex.getMessage());
            msgResponse.setResponseCode(CODE_ERROR);
            msgResponse.setCode("PDA005");
            msgResponse.setMessage(ErrorMessages.getInstance().getMessage("PDA005"));
        }
        finally {
            today = new Timestamp(System.currentTimeMillis());
           
        }
        
    }

	/**
	 * <p>
	 * Start method for import routes-invoices
	 * </p>
	 * 
	 * 
	 * @param safetyRoute
 	 * @param plant
	 * @param pdaCode
	 * @param garmentFlagsPerCust
	 * @param garmentToReplacePerCust
	 * @param invTransPerCust
	 * @param invTransContractPerCust
	 * @param invoiceList
	 * @throws Exception
	 */
	public RouteControl importNoTransaction(
			ArrayList safetyRoute,
 			Plant plant,
			String pdaCode,
			ArrayList garmentFlagsPerCust,
			ArrayList garmentToReplacePerCust,
			ArrayList invTransPerCust,
			ArrayList invTransContractPerCust,
			ArrayList invoiceList
 			) throws Exception
	
	{
		// Applies uploaded data in order: garment-ordering sections (BKL module only), safety
		// checks, then each invoice. For each invoice it writes line adjustments, route
		// transactions, straight even return pick-ups, minimum invoice lines, taxes and header
		// totals. Returns the route control of the last invoice processed, or an empty one when
		// there are no invoices.
		Timestamp today = new Timestamp(System.currentTimeMillis());
		
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.'); // decimal mark
		otherSymbols.setGroupingSeparator(',');
		// This local format shadows the field of the same name and is used only in log messages.
		// Example: 12.5 prints as "12.50" and 3.14159 as "3.142".
		DecimalFormat floatFormat = new DecimalFormat("###0.00#", otherSymbols);
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		
		DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
   		AppServer service = AppServer.getInstance();
	
		writeInLog(log, new StringBuilder("Start Import Transactions  ").
				append(sdftLog.format(today)).toString(), 1);
 			
		//invoice status settled
		long statusSettledInvoiceID = service.getStatusID("IN", "2", session.getLocale());
		Status statusSettledInvoice = new Status(statusSettledInvoiceID);

		writeInLog(log, "Import separate garment ordering part!", 5);
		ImportPDAGarmentOrdering importPDAGarmentOrdering = null;
	    // The four garment-ordering imports run in this order. Any of them returning false throws
	    // and aborts the whole import before safety checks or invoices. An empty section is only
	    // logged.
	    if (BKLModuleActive) {
 			importPDAGarmentOrdering = Main.getBean(ImportPDAGarmentOrdering.class);
			importPDAGarmentOrdering.initialize(null);
			importPDAGarmentOrdering.setPlantLogFile(plant, pdaCode, log, debugLevel);
 
			// import of GarmentFlags
			if (garmentFlagsPerCust != null && garmentFlagsPerCust.size() > 0) {
				if (!importPDAGarmentOrdering.importGarmFlags(null, garmentFlagsPerCust, "")) {
 					writeInLog(log, "Import Garment Flags aborted !", 3);
					throw new Exception("Import Garment Flags aborted!"); 
				}
			} else
				writeInLog(log, "No Garment Flags found to import !", 3);

			// import of GarmentToReplace
			if (garmentToReplacePerCust != null && garmentToReplacePerCust.size() > 0) {
				if (!importPDAGarmentOrdering.importGarmToReplace(null, garmentToReplacePerCust, null, "")) {
 					writeInLog(log, "Import Garments To Replace aborted!", 3);
					throw new Exception("Import Garments To Replace aborted!"); 
				}
			} else
				writeInLog(log, "No Garments To Replace found to import!", 3);
 
			// import of InventoryTransaction
			if (invTransPerCust != null && invTransPerCust.size() > 0) { 
				if (!importPDAGarmentOrdering.importInvTrans(null, invTransPerCust, null, "")) {
					writeInLog(log, "Import Inventory Transaction aborted!", 3);
					throw new Exception("Import Inventory Transaction aborted!"); 
				}
			} else
				writeInLog(log, "No Inventory Transaction found to import!", 3);

			// import of InventoryTransactionContract
			if (invTransContractPerCust != null && invTransContractPerCust.size() > 0) {  
				if (!importPDAGarmentOrdering.importInvContractTrans(null, invTransContractPerCust, "")) {
					writeInLog(log, "Import Inventory Transaction aborted!", 3);
					throw new Exception("Import Inventory Transaction aborted!"); 
				}
			} else
				writeInLog(log, "No Inventory Transaction found to import!", 3);
 
	    }
	    
	    // Safety check
 		boolean updateSTRAIGHTEVENRETURNSTATUS = false; 
		// Safety checks are imported on their own, before invoices, whether or not invoices
		// follow.
		if ((safetyRoute != null) && (safetyRoute.size() > 0)) 
			importSafetyCheck20(safetyRoute);
		else	 
			writeInLog(log, "  No Safety per Routes info to import", 5);

		// import invoices 
		long prevRouteID = -1;
		// One route control object is reused for all invoices. It is reloaded only when the route
		// ID differs from the previous invoice's, so consecutive invoices of a route share one
		// load.
		RouteControl routeControl = new RouteControl(); 
		if ( (invoiceList == null) || (invoiceList.size() == 0) ) {
			writeInLog(log, "  No invoices to import! ", 5);
			return routeControl;
		}
		
		Iterator itInvoice = invoiceList.iterator();
		while (itInvoice.hasNext()) { 
			// invoice values
			InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML) itInvoice.next();  					 
			InvoiceHeader invoice = new InvoiceHeader(invoiceXML.getID());
			
			if (invoiceXML.getRouteID() != prevRouteID) {
				
				// Before switching to a new route, a pending straight even return status is stored
				// on the route just finished.
				if (prevRouteID != -1) {
					if (updateSTRAIGHTEVENRETURNSTATUS) {
						routeControl.setStraightEvenReturnStatus(1);
						pdRouteControl.storeInfo(routeControl);
					 }
				}
				
				routeControl.setID(invoiceXML.getRouteID());
				pdRouteControl.loadInfo(routeControl);
				BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(routeControl.getID());
				// The session business unit changes only when one is found. The plant is attached
				// to whichever unit is current.
				if (bu != null)
					session.setBusinessUnit(bu);
				session.getCurrentBusinessUnit().setPlant(plant);
				prevRouteID = invoiceXML.getRouteID();
			}
			
			// Invoices of a route that canBeRouteImported rejects are skipped completely.
			if (!canBeRouteImported(routeControl))
				continue;
			// load invoice header info
			try {
				// Load failures are only logged. The invoice then goes on with whatever data was
				// loaded.
				pdInvoiceHeader.loadInfo(invoice);
				pdInvoiceHeader.loadDetails(invoice);

 			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			
			if ( invoice.getStatus().equals(statusSettledInvoice) ) {
				writeInLog(log, new StringBuilder("Invoice header is already settled, import is not done for it !! ").
						append(invoice.getInvoiceNumber()).toString(), 1);
				continue;
			}				
				 
			if (debugLevel >= 1)
				writeInLog(log, new StringBuilder("Start of Import invoice number ").append(invoice.getInvoiceNumber()).toString(), 5);

			// These sums collect the device's line totals and are compared with the header totals
			// after the lines are processed.
			double sumPayThisAmount = 0;
			double sumTotalPlusAdjustments = 0;
			double sumTotalMinusAdjustments = 0;
			
			// without an adjustment reason on the invoice, the adjustment data of the invoice and its lines are imported;
			// with one, the adjustments are reset
			boolean notAdjReasonCode = (invoiceXML.getAdjustmentReasonCode() == null)
					|| ("".equals(invoiceXML.getAdjustmentReasonCode()));

 						
			// Without a header reason, the device totals are taken as sent. With one, all four
			// totals are reset to 0. Example: header reason present with cash collected 50 gives
			// cash collected 0.
			if (notAdjReasonCode) {
				// set values received from the device
				invoice.setTotalPlusAdjustment(invoiceXML.getTotalPlusAdjustment());
				invoice.setTotalMinusAdjustment(invoiceXML.getTotalMinusAdjustment());
				invoice.setPayThisAmount(invoiceXML.getPayThisAmount());
				invoice.setCashCollected(invoiceXML.getCashCollected());	
			} else {
				invoice.setTotalPlusAdjustment(0);
				invoice.setTotalMinusAdjustment(0);
				invoice.setPayThisAmount(0);
				invoice.setCashCollected(0);
			}
			
			invoice.setAdjustmentReason( getAdjustmentReason(invoiceXML.getAdjustmentReasonCode()) );
			invoice.setCheckNumber( invoiceXML.getCheckNumber() );
 			
			// import all invoice lines
			Iterator itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
			// The default reason is "B", replaced by the last non-blank line reason. Example: line
			// reasons "", "X", "", "Y" give "Y".
			String invoicereasonCode = "B";
			
			// the last adjustment reason code found on the invoice lines
			while (itInvoiceLine.hasNext()) {
				InvoiceLineXML invoiceLineXML = (InvoiceLineXML) itInvoiceLine
						.next();

				if (invoiceLineXML.getAdjustmentReasonCode() != null && !"".equals(invoiceLineXML.getAdjustmentReasonCode().trim())
						){
					invoicereasonCode = invoiceLineXML.getAdjustmentReasonCode();
					
				}
			}

	        // A second pass over the lines applies the changes once the fallback reason is known.
	        itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
			
			while (itInvoiceLine.hasNext()) { 
				long prodID = -1;
				long finID = -1;
				long sizeID = -1;
				// invoice line data
				InvoiceLineXML invoiceLineXML = (InvoiceLineXML) itInvoiceLine.next();  

 
				// Each uploaded line must exist in the database. A missing line throws and stops
				// the whole import, including any invoices after it.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("invoiceLine_id", 1, invoiceLineXML.getID(), 9);
				ArrayList result = pdInvoiceLine.getCollection(sc, false);
				if (result.size() == 0) {
					writeInLog(log, new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").
							append("not found. Import interrupted").toString(), 1);
			
					throw new Exception(new StringBuilder("Invoice Line ").append(invoiceLineXML.getID()).append(" ").
							append("not found.").toString());
				}
				InvoiceLine invoiceLine = (InvoiceLine) result.get(0);

				// Without a header reason, the device's billed and delivered quantity adjustments
				// are copied onto the line.
				if (notAdjReasonCode){
					// write some values received from the device
					invoiceLine.setAdjustmentBilledQty(invoiceLineXML.getAdjustmentBilledQty());
					if (invoiceLine instanceof InvoiceLineProduct)
						((InvoiceLineProduct) invoiceLine).setAdjustmentDeliveredQty(invoiceLineXML.getAdjustmentDeliveredQty( ));
					
					// an adjusted amount without reason code gets the reason code found on the invoice lines
					if (invoiceLineXML.getAdjustmentAmount() != 0 &&(invoiceLineXML.getAdjustmentReasonCode() == null
					|| "".equals(invoiceLineXML.getAdjustmentReasonCode().trim()))){ 
						
						// A line with a non-zero adjustment but no reason gets the fallback
						// reason. The uploaded line is also updated, so the checks below treat it
						// as having a reason.
						invoiceLine.setAdjustmentReason( getAdjustmentReason(invoicereasonCode) );
						invoiceLineXML.setAdjustmentReasonCode(invoicereasonCode );
					}else{
						
					invoiceLine.setAdjustmentReason( getAdjustmentReason(invoiceLineXML.getAdjustmentReasonCode()) );
					}

					
					// With a reason, the device delta is stored rounded as the PDA amount, and the
					// adjusted amount becomes the amount plus the delta. Example: amount 100 and
					// delta -12.5 give an adjusted amount of 87.5.
					if (invoiceLineXML.getAdjustmentReasonCode() != null && !"".equals(invoiceLineXML.getAdjustmentReasonCode().trim())) {
						invoiceLine.setAdjustmentPDAAmount(ABSUtil.round(invoiceLineXML.getAdjustmentAmount(), 2) );
						invoiceLine.setAdjustmentAmount(invoiceLine.getAmount()+invoiceLineXML.getAdjustmentAmount());
						invoiceLine.setAdjustmentAmount(ABSUtil.round(invoiceLine.getAdjustmentAmount(), 2) );
						
							// With the route check-in screen, each adjusted line also gets an
							// automatically approved route transaction carrying the reason, the
							// quantities and the amounts.
							if (useRouteCheckInScreen){
								if (debugLevel > 1) 
									writeInLog(log, new StringBuilder("Creating Invoice Line Adjustment Transaction with reasonCode ").
											append(invoiceLineXML.getAdjustmentReasonCode()).toString(), 1);
								ReasonCode reasonCode = getAdjustmentReason(invoiceLineXML.getAdjustmentReasonCode());
								
						   		// The device ID stays -1 when no device with this code exists at
						   		// the plant, and the transaction is still created with it.
						   		long mobileDeviceID = -1;
								try{
						            mobileDeviceID = HelperService.
											getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID",
														"PLANT_ID", plant.getID(), 
														"CODE", pdaCode);
								}catch (Exception ex){
									ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+pdaCode);
								}					
								
								RouteTransaction rt = new RouteTransaction();
								
								rt.setRouteControl(routeControl);
								rt.setStop(invoice.getStop());
								rt.setInvoiceHeader(invoice);
								rt.setInvoiceLine(invoiceLine);
								rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
								Timestamp nowTS = new Timestamp(System.currentTimeMillis());
								rt.setPdaCreationTimestamp(nowTS);
								rt.setImportedTimestamp(nowTS);
								rt.setMobileDevice(new MobileDevice(mobileDeviceID));
								rt.setReasonCode(reasonCode);
								
								// A reduced adjusted amount gives type 701. An equal or higher one
								// gives type 702.
								if ( invoiceLine.getAdjustmentAmount() < invoiceLine.getAmount() )
									rt.setRouteTransactionType(new RouteTransactionType(701)); //Invoice Line - Adjustment Reduced Amount
								else
									rt.setRouteTransactionType(new RouteTransactionType(702)); //Invoice Line - Adjustment Increased Amount
								
								// set status to approve automatically
								rt.setApprovalStatus(1);
								rt.setApprovalTimestamp(nowTS);
								rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
								
								// The int cast drops the fraction of the quantity. Example: 2.7
								// becomes 2 and -2.7 becomes -2.
								rt.setNumberValue1((int) invoiceLine.getAdjustmentBilledQty());
								
								rt.setNumberValue2((int)((invoiceLine instanceof InvoiceLineProduct) ? 
																((InvoiceLineProduct)invoiceLine).getAdjustmentDeliveredQty() : 0));
								rt.setDoubleValue1(invoiceLineXML.getAdjustmentAmount());
								rt.setDoubleValue2(invoiceLineXML.getOverAmount());
								
								// Creating the transaction may fail without stopping the import;
								// the failure is logged and the line is still stored.
								try {
									pdRouteTransaction.create(rt);
									if (debugLevel > 1) 
										writeInLog(log, new StringBuilder("Created Invoice Line Adjustment Transaction ").
												append(rt.getRouteTransactionType().getID()).append(" with reasonCode").append(" ").
												append(invoiceLineXML.getAdjustmentReasonCode() ).toString(), 1);	
	 
								} catch (Exception ex) {
									writeInLog(new StringBuilder("Error while creating INVOICE ADJUSTMENT Transaction  for invoice number  ").
											append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, ex);
								}
								
								try {
									// The reason is loaded so its inventory trigger is known
									// before deciding on the inventory transaction.
									pdReasoncode1.loadInfo(rt.getReasonCode( ));
								} catch (Exception ex) {
									writeInLog( ex.getMessage(), 3, ex);
								}
								int typeOfMerchandise = -1;
								if (invoiceLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invoiceLine).getProduct() != null)
									typeOfMerchandise = ((InvoiceLineProduct)invoiceLine).getProduct().getTypeOfMerchandise();
								
								int reasonCodeInventoryTrigger = (rt.getReasonCode( ) != null) ? rt.getReasonCode( ).getInventoryTrigger( ) : -1;
								
								try {
									// An extra inventory transaction is created only for triggers
									// 1 to 4 or 6, merchandise type 1, lines without a wearer and
									// a non-zero billed quantity change. A negative change gives
									// type 308, otherwise 309.
									if (((reasonCodeInventoryTrigger >= 1 && reasonCodeInventoryTrigger <= 4) || (reasonCodeInventoryTrigger == 6)) 
												&& (typeOfMerchandise == 1)
												&& invoiceLine instanceof InvoiceLineProduct 
												&& ((InvoiceLineProduct)invoiceLine).getWearerEmployment() == null
												&& invoiceLine.getAdjustmentBilledQty() != 0){
										InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine; 
										
										RouteTransaction rtt = new RouteTransaction();
										
										rtt.setRouteControl(routeControl);
										rtt.setStop(invoice.getStop());
										rtt.setInvoiceHeader(invoice);
										rtt.setInvoiceLine(invoiceLine);
										rtt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
										nowTS = new Timestamp(System.currentTimeMillis());
										rtt.setPdaCreationTimestamp(nowTS);
										rtt.setImportedTimestamp(nowTS);
										rtt.setMobileDevice(new MobileDevice(mobileDeviceID));
										rtt.setReasonCode(reasonCode);
										if(invoiceLine.getAdjustmentBilledQty() < 0){
											rtt.setRouteTransactionType(new RouteTransactionType(308));
										}else{
											rtt.setRouteTransactionType(new RouteTransactionType(309));
										}
										
										// The transaction type is loaded so its manual-approval
										// setting decides between status 0 and automatic approval.
										pdRouteTransactionType.load(rtt.getRouteTransactionType());
										if (rtt.getRouteTransactionType().isApproveManually_YN())
											rtt.setApprovalStatus(0);
										else {
											// set status to approve automatically
											rtt.setApprovalStatus(1);
											rtt.setApprovalTimestamp(nowTS);
											rtt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
										}
										if (ilp.getProductListPerCustomer() == null) {
											ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
													ilp.getInvoiceHeader().getInvoiceDate(),
													ilp.getInvoiceHeader().getCustomer().getID(),
													ilp.getProduct().getID(),
													ilp.getSizeDefinition() != null ?  ilp.getSizeDefinition().getID() : -1,
													ilp.getFinishingMethod( ) != null ? ilp.getFinishingMethod( ).getID() : -1);
											ilp.setProductListPerCustomer(plpc);
											ilp.setPLPC(plpc);
										}
										rtt.setPlpc(ilp.getProductListPerCustomer());
										rtt.setNumberValue1((int)invoiceLine.getAdjustmentBilledQty());
									 
										rtt.setNumberValue3((ilp.getProduct() != null ? ilp.getProduct().getID() : -1));
										rtt.setNumberValue4((ilp.getSizeDefinition() != null) ? ilp.getSizeDefinition().getID() : -1);
										rtt.setNumberValue5((ilp.getFinishingMethod() != null) ? ilp.getFinishingMethod().getID() : -1);
										
										try {
											// The next delivery date is searched from the day
											// after the invoice date. Trigger 3 also sets an end
											// date 7 days later. Example: invoice on the 10th,
											// next delivery on the 13th, end date the 20th.
											Date nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 1),
													invoice.getCustomer().getID(), -1, 0, false);
											rtt.setDateValue1(nextDeliveryDate);
											if (reasonCodeInventoryTrigger == 3)
												rtt.setDateValue2(ABSUtil.getDatePlusDays(nextDeliveryDate,7));
										} catch (ServerArchipelException ex) {
											writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1, ex);
										}
										
										try {
											pdRouteTransaction.create(rtt);
											if (debugLevel > 1) 
												writeInLog(log, new StringBuilder("Created invoice line Inventory Transaction ").
														append(rtt.getRouteTransactionType().getID()).append(" with reasonCode").append(" ").
														append(invoiceLineXML.getAdjustmentReasonCode() ).toString(), 1); 
										} catch (Exception e) {
											writeInLog(new StringBuilder("Error while creating invoice line INVENTORY TRANSACTION for invoice number  ").
													append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, e);
				 						}
									}
								} catch (Exception ex) {
									writeInLog(new StringBuilder("Error while Creating INVENTORY TRANSACTION/ONE TIME ORDER  for invoice number  ").
											append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, ex);
								}
							
							}

					}else {
							// A line left without a reason keeps no adjustment: both the adjusted
							// amount and the PDA amount go to 0.
							invoiceLine.setAdjustmentAmount( 0); 
							invoiceLine.setAdjustmentPDAAmount(0);
						}
				} else { 
					// With a header reason, the line's billed quantity adjustment and adjusted
					// amount are reset.
					invoiceLine.setAdjustmentBilledQty(0);
					
		 			invoiceLine.setAdjustmentAmount( 0); 
			  	}
				
				if (invoiceLine instanceof InvoiceLineVarious) {
					// Various lines take the device's over amount only when the invoice has no
					// header reason.
					if (notAdjReasonCode) 
						((InvoiceLineVarious)invoiceLine).setOverAmount(invoiceLineXML.getOverAmount()); 
				}
				
				// Only extended lines count toward the sums. An unchanged line adds its amount,
				// while an adjusted line adds its adjusted amount and its delta goes to the plus
				// or minus total. Example: 100 unchanged and 50 adjusted by -10 give pay 140 and
				// minus 10.
				if (invoiceLine.isExtend()) { 
					if (notAdjReasonCode){
						if (invoiceLineXML.getAdjustmentAmount() == 0) {
							sumPayThisAmount += invoiceLine.getAmount();
						} else {
							sumPayThisAmount += invoiceLine.getAdjustmentAmount();
							if (invoiceLineXML.getAdjustmentAmount( ) >= 0)
								sumTotalPlusAdjustments += invoiceLineXML.getAdjustmentAmount( );
							else {
								sumTotalMinusAdjustments -=invoiceLineXML.getAdjustmentAmount( );
							}
						}
					}
				}

				// save the invoice line
				pdInvoiceLine.storeInfo(invoiceLine);
				
				//  determine product/sizedefinition/finishing method
				if (invoiceLine instanceof InvoiceLineProduct) {
					// Product, size and finishing IDs are resolved from their codes for the
					// straight even return lookup. Each stays -1 when its code is blank or
					// unknown.
					prodID = -1;
					if (invoiceLineXML.getCode() != null 
							&& !invoiceLineXML.getCode().equals("")) {
						try {
							prodID =  HelperService.getIDByCode( "PRODUCT", 
									"CODE", "PRODUCT_ID",
									invoiceLineXML.getCode());
						} catch (Exception e) {
							if (debugLevel >= 6)
								writeInLog(log, new StringBuilder("Error when determine product ").append(invoiceLineXML.getCode()). 
										append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);
	
						}
					}
					sizeID = -1;
					try {
						if (invoiceLineXML.getSizeCode() != null 
								&& !invoiceLineXML.getSizeCode().equals("")) {
							sizeID = HelperService.getIDByCode( "SIZEDEFINITION", 
								"CODE", "SIZEDEFINITION_ID",
										invoiceLineXML.getSizeCode());
						}
					} catch (Exception e) {
						writeInLog(log, new StringBuilder("Error when determine sizedefinition ").
								append(invoiceLineXML.getSizeCode()).append(" for invoice ").
								append(invoice.getInvoiceNumber()).toString(), 3);	
					}

					finID = -1;  
					try {
						if (invoiceLineXML.getFinCode() != null 
								&& !invoiceLineXML.getFinCode().equals("")) {
							finID = HelperService.getIDByCode("FINISHINGMETHOD", 
									"CODE", "FINISHINGMETHOD_ID",
									new String(invoiceLineXML.getFinCode()));
						}
					} catch (Exception e) {
						writeInLog(log, new StringBuilder("Error when determine finishing method ").
								append(invoiceLineXML.getFinCode()).append(" for invoice ").
								append(invoice.getInvoiceNumber()).toString(), 3);	
					}
				}

				// Ordering reasons need a non-blank code, a non-zero order quantity and no header
				// reason.
				if (invoiceLineXML.getOrderingReasonCode() != null 
						&& !"".equals(invoiceLineXML.getOrderingReasonCode().trim()) 
						&& invoiceLineXML.getOrderQty() != 0
						&& notAdjReasonCode) {
					// Without the check-in screen, the order is stored as an invoice line
					// adjustment keyed by the line ID, with the reason and the default start date.
					if(!useRouteCheckInScreen){
						if (debugLevel >= 1) 
							writeInLog(log, new StringBuilder("Create invoiceline adjustment for ")
									.append(invoiceLine.getInvoiceHeader().getInvoiceNumber())
									.append(" ").append(invoiceLine.getLineNumber()).toString(), 5);
						InvoiceLineAdjust invoiceLineAdjust = new InvoiceLineAdjust(invoiceLineXML.getID()); 
	 						
						invoiceLineAdjust.setID(invoiceLineXML.getID());
	
						invoiceLineAdjust.setQuantity(invoiceLineXML.getOrderQty()); 
						ReasonCode reasoncode = null;
						try { 			
							long id = HelperService.getIDByCode("REASONCODE", 
									"CODE",  "REASONCODE_ID",
									invoiceLineXML.getOrderingReasonCode());
							
							reasoncode = new ReasonCode(id);
							reasoncode.setCode(invoiceLineXML.getOrderingReasonCode());
							invoiceLineAdjust.setReasonCode(reasoncode); 
							
							try {
								Date startdate = billingService.getDefaultStartDateForInvoiceLineAdjust(invoiceLineXML.getID());
							 
								invoiceLineAdjust.setStartDate(startdate);
								// The reason here is built only from its ID and code, so its
								// inventory trigger comes from the ReasonCode constructor and not
								// from a database load.
								if (reasoncode.getInventoryTrigger() == 3)
									invoiceLineAdjust.setEndDate(ABSUtil.getDatePlusDays(startdate, 7));
							} catch (ServerArchipelException ex) {
								writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1, ex);
							}
								
							// Attempt is made to insert, otherwise it may be updated
							try {
								
							pdInvoiceLineAdjust.create( invoiceLineAdjust, false);
							
							} catch (Exception e1) {
								try { 
									// If the insert fails, the same adjustment is stored as an
									// update instead. A failure of both is only logged.
									pdInvoiceLineAdjust.storeInfo(invoiceLineAdjust);
								} catch (Exception e2) {
									writeInLog(log, e2.getMessage(), 3, e2);
								}
							} 
						}  catch (Exception e) {
 							writeInLog(log,  e.getMessage(), 3, e);
						} 
					}else{
						// With the check-in screen, the ordering reason is loaded so its inventory
						// trigger selects the transaction kind.
						ReasonCode orderingReasonCode = getAdjustmentReason(invoiceLineXML.getOrderingReasonCode()); 
						try {
							pdReasoncode1.loadInfo(orderingReasonCode);
						} catch (Exception ex) {
							writeInLog( ex.getMessage(), 3, ex);
						}
						int typeOfMerchandise = -1;
						if (invoiceLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invoiceLine).getProduct() != null)
							typeOfMerchandise = ((InvoiceLineProduct)invoiceLine).getProduct().getTypeOfMerchandise();
						
						int reasonCodeInventoryTrigger = (orderingReasonCode != null) ? orderingReasonCode.getInventoryTrigger( ) : -1;

						// Triggers 1 to 4 or 6 on merchandise type 1 without a wearer create a 308
						// or 309 inventory transaction. Which one depends on the sign of the
						// billed quantity adjustment, while the quantity sent is the order
						// quantity.
						if (((reasonCodeInventoryTrigger >= 1 && reasonCodeInventoryTrigger <= 4) || (reasonCodeInventoryTrigger == 6)) 
								&& (typeOfMerchandise == 1)
								&& invoiceLine instanceof InvoiceLineProduct && ((InvoiceLineProduct)invoiceLine).getWearerEmployment() == null){
							long mobileDeviceID = -1;
							InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine; 
							
							RouteTransaction rtt = new RouteTransaction();
							
							rtt.setRouteControl(routeControl);
							rtt.setStop(invoice.getStop());
							rtt.setInvoiceHeader(invoice);
							rtt.setInvoiceLine(invoiceLine);
							rtt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
							Timestamp nowTS = new Timestamp(System.currentTimeMillis());
							rtt.setPdaCreationTimestamp(nowTS);
							rtt.setImportedTimestamp(nowTS);
							
							try{
					            mobileDeviceID = HelperService.
										getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID",
													"PLANT_ID", plant.getID(), 
													"CODE", pdaCode);
							}catch (Exception ex){
								ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+pdaCode);
							}	
							
							rtt.setMobileDevice(new MobileDevice(mobileDeviceID));
							rtt.setReasonCode(orderingReasonCode);
							if(invoiceLine.getAdjustmentBilledQty() < 0){
								rtt.setRouteTransactionType(new RouteTransactionType(308));
							}else{
								rtt.setRouteTransactionType(new RouteTransactionType(309));
							}
							
							pdRouteTransactionType.load(rtt.getRouteTransactionType());
							if (rtt.getRouteTransactionType().isApproveManually_YN())
								rtt.setApprovalStatus(0);
							else {
								// set status to approve automatically
								rtt.setApprovalStatus(1);
								rtt.setApprovalTimestamp(nowTS);
								rtt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
							}
							
							if (ilp.getProductListPerCustomer() == null) {
								ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
										ilp.getInvoiceHeader().getInvoiceDate(),
										ilp.getInvoiceHeader().getCustomer().getID(),
										ilp.getProduct().getID(),
										ilp.getSizeDefinition() != null ?  ilp.getSizeDefinition().getID() : -1,
										ilp.getFinishingMethod( ) != null ? ilp.getFinishingMethod( ).getID() : -1);
								ilp.setProductListPerCustomer(plpc);
								ilp.setPLPC(plpc);
							}
							rtt.setPlpc(ilp.getProductListPerCustomer());
							rtt.setNumberValue1((int)invoiceLineXML.getOrderQty());
							rtt.setNumberValue3((ilp.getProduct() != null ? ilp.getProduct().getID() : -1));
							rtt.setNumberValue4((ilp.getSizeDefinition() != null) ? ilp.getSizeDefinition().getID() : -1);
							rtt.setNumberValue5((ilp.getFinishingMethod() != null) ? ilp.getFinishingMethod().getID() : -1);

							try {
								Date nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 1),
										invoice.getCustomer().getID(), -1, 0, false);
								rtt.setDateValue1(nextDeliveryDate);
								if (reasonCodeInventoryTrigger == 3)
									rtt.setDateValue2(ABSUtil.getDatePlusDays(nextDeliveryDate,7));
							} catch (ServerArchipelException ex) {
								writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1, ex);
							}						

							try {
								pdRouteTransaction.create(rtt);
								if (debugLevel > 1) 
									writeInLog(log, new StringBuilder("Created invoice line Inventory Transaction ").
											append(rtt.getRouteTransactionType().getID()).append(" with reasonCode").append(" ").
											append(invoiceLineXML.getOrderingReasonCode() ).toString(), 1);	
		
							} catch (Exception e) {
								writeInLog(new StringBuilder("Error while creating invoice line INVENTORY TRANSACTION for invoice number  ").
										append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, e);
	 						}
	
						}else if (reasonCodeInventoryTrigger == 10
								&& (typeOfMerchandise == 1
										|| typeOfMerchandise == 3) 
								&& invoiceLine instanceof InvoiceLineProduct 
								&& ((InvoiceLineProduct)invoiceLine).getWearerEmployment() == null){
							// Trigger 10 on merchandise type 1 or 3 without a wearer creates a
							// type 310 transaction with the order quantity and the next delivery
							// date, and no end date.
							long mobileDeviceID = -1;
							InvoiceLineProduct ilp = (InvoiceLineProduct)invoiceLine; 
							
							RouteTransaction rtt = new RouteTransaction();
							
							rtt.setRouteControl(routeControl);
							rtt.setStop(invoice.getStop());
							rtt.setInvoiceHeader(invoice);
							rtt.setInvoiceLine(invoiceLine);
							rtt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
							Timestamp nowTS = new Timestamp(System.currentTimeMillis());
							rtt.setPdaCreationTimestamp(nowTS);
							rtt.setImportedTimestamp(nowTS);
					   		
							try{
					            mobileDeviceID = HelperService.
										getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID",
													"PLANT_ID", plant.getID(), 
													"CODE", pdaCode);
							}catch (Exception ex){
								ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+pdaCode);
							}	
							
							rtt.setMobileDevice(new MobileDevice(mobileDeviceID));
							rtt.setReasonCode(orderingReasonCode);
							rtt.setRouteTransactionType(new RouteTransactionType(310)); //"Order One Time Order"

							pdRouteTransactionType.load(rtt.getRouteTransactionType());
							if (rtt.getRouteTransactionType().isApproveManually_YN())
								rtt.setApprovalStatus(0);
							else {
								// set status to approve automatically
								rtt.setApprovalStatus(1);
								rtt.setApprovalTimestamp(nowTS);
								rtt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
							}						
							if (ilp.getProductListPerCustomer() == null) {
								ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
										ilp.getInvoiceHeader().getInvoiceDate(),
										ilp.getInvoiceHeader().getCustomer().getID(),
										ilp.getProduct().getID(),
										ilp.getSizeDefinition() != null ?  ilp.getSizeDefinition().getID() : -1,
										ilp.getFinishingMethod( ) != null ? ilp.getFinishingMethod( ).getID() : -1);
								ilp.setProductListPerCustomer(plpc);
								ilp.setPLPC(plpc);
							}
							rtt.setPlpc(ilp.getProductListPerCustomer());
							rtt.setNumberValue1((int)invoiceLineXML.getOrderQty());
							rtt.setNumberValue3((ilp.getProduct() != null ? ilp.getProduct().getID() : -1));
							rtt.setNumberValue4((ilp.getSizeDefinition() != null) ? ilp.getSizeDefinition().getID() : -1);
							rtt.setNumberValue5((ilp.getFinishingMethod() != null) ? ilp.getFinishingMethod().getID() : -1);
							
							try {
								Date nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 1),
										invoice.getCustomer().getID(), -1, 0, false);
								rtt.setDateValue1(nextDeliveryDate);
							} catch (ServerArchipelException ex) {
								writeInLog(log, "Error customer has no visit days or No delivery scheme found for customer!", 1, ex);
							}						

							try {
								pdRouteTransaction.create(rtt);
								if (debugLevel > 1) 
									writeInLog(log, new StringBuilder("Created invoice line ONE TIME ORDER transaction ").
											append(rtt.getRouteTransactionType().getID()).append(" with reasonCode").append(" ").
											append(invoiceLineXML.getAdjustmentReasonCode() ).toString(), 1);	
		
							} catch (Exception e) {
								writeInLog(new StringBuilder("Error while creating invoice line ONE TIME ORDER  for invoice number  ").
										append(invoice.getInvoiceNumber()).append(" and line code ").append(invoiceLine.getCode()).toString(), 3, e);
	 						}
	
						}
					}
				}

				if (debugLevel >= 1) 
					writeInLog(log, new StringBuilder(" import from PDA invoice line number ").
							append(invoiceLine.getLineNumber()).toString(), 5);
 
				// handle Straight even return
				try {
					// A pick-up is applied only for a non-zero pick-up quantity, SER 1 or 2 and no
					// header reason. Any match updates the deliveries and flags the route for a
					// status update.
					if ( (invoiceLineXML.getPickUpQty() != 0)
							&& ( (invoiceLineXML.getSER() == 1)
									|| (invoiceLineXML.getSER() == 2) )
							&& notAdjReasonCode) {
						ArrayList aStraightEvenReturn = pdStraightEvenReturn.getAllDeliveriesAndPickUpsForRAImport(
								invoice.getCustomer().getID(),
								invoice.getStop().getID(),
								prodID, sizeID, finID, invoice.getInvoiceDate(),
								invoiceLineXML.getPickUpQty()); 
						if (aStraightEvenReturn != null
								&& aStraightEvenReturn.size() > 0 ) {
							pdStraightEvenReturn.updateAllDeliveriesAndPickUps(routeControl, aStraightEvenReturn);
							updateSTRAIGHTEVENRETURNSTATUS = true;
						} 
					}
				} catch (Exception e) {
					writeInLog(log, e.getMessage(), 3, e);
				}
				
				// make sure all data of the corresponding invoice line from ih is updated
				Iterator it = invoice.getInvoiceLines().iterator();
				// Copies the stored line's values onto the matching line in the invoice's own
				// list, so the minimum and tax steps below work with the new amounts.
				while (it.hasNext()) {
					InvoiceLine il = (InvoiceLine) it.next();
					if (il.getID() == invoiceLine.getID() ){
							il.setAdjustmentPDAAmount( invoiceLine.getAdjustmentPDAAmount() );
		 					il.setTaxType(invoiceLine.getTaxType());
		 					il.setTaxGroup(invoiceLine.getTaxGroup());
		 					il.setAmount(invoiceLine.getAmount());
		 					il.setAdjustmentReason(invoiceLine.getAdjustmentReason());
		 					il.setExtend(invoiceLine.isExtend());
		 					il.setInvoiceLineType(invoiceLine.getInvoiceLineType());
		 					il.setAdjustmentAmount(invoiceLine.getAdjustmentAmount());
					}
				}
			}
		
			// The customer is reloaded so the name handling and the minimum amount use current
			// data.
			pdCustomer.loadInfo(invoice.getCustomer());

			// Set the DelTo and BillTo names (legal name or bill-to name) based on the system settings
			setInvoiceDelToNameAndBillToNameBasedOnSystemSettings(invoice, useLegalNameDelTo, useLegalNameBillTo);
			
			// We get the minimum invoice amount that corresponds to this header/plant/period
			double minInvoiceAmountPerCustomer = invoice.getCustomer().getMinimumInvoiceAmount(invoice);

			// The maintenance bean is created and refreshed once, then reused for every later
			// invoice in this import.
			if (invoiceManualMaintenance == null) {
				invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
				invoiceManualMaintenance.refreshDBInfoForManualIH();
			}
			// Sums the extended lines that are excluded from the minimum calculation, apart from
			// type 17, each as its amount plus the PDA delta.
			double invoiceAmountsNotSubjectToMinimum = 0;
			Iterator invLinesIt = invoice.getInvoiceLines().iterator();
			while(invLinesIt.hasNext()) {
				InvoiceLine invLine =(InvoiceLine)invLinesIt.next();
				if ( (!invLine.isIncludeInMinimumInvoiceAmountCalculation()) && invLine.isExtend()
						&& (invLine.getInvoiceLineType().getType() != 17))
					invoiceAmountsNotSubjectToMinimum += invLine.getAmount() + invLine.getAdjustmentPDAAmount();
			}
 
			// A minimum line is only possible when the plant defines that line type. It is then
			// dropped when the pay amount or the minimum is zero or less.
			boolean createMinInvAmount = invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
			
			sumPayThisAmount = ABSUtil.round(sumPayThisAmount, 2);
			invoiceAmountsNotSubjectToMinimum = ABSUtil.round(invoiceAmountsNotSubjectToMinimum, 2);
			minInvoiceAmountPerCustomer = ABSUtil.round(minInvoiceAmountPerCustomer, 2);
			// if the amounts are zero or less no MI should be created
			if ( sumPayThisAmount <= 0 || minInvoiceAmountPerCustomer <= 0)
				createMinInvAmount = false;
			// No minimum line is created when the part subject to the minimum already reaches it.
			// Example: minimum 100, pay 130 and 40 not subject gives 90, so one is created, but
			// pay 150 gives 110 and none is created.
			if ((ABSUtil.round(sumPayThisAmount - invoiceAmountsNotSubjectToMinimum, 2)) >= minInvoiceAmountPerCustomer ) {
				// the amounts subject to minimum already reach the minimum amount
				createMinInvAmount = false;
			}
			
			// sum of the lines that are subject to minimum
			double invoiceAmountsSubjectToMinimum = 0;
			if (createMinInvAmount) {
				Iterator it = invoice.getInvoiceLines().iterator();
				while (it.hasNext()) {
					InvoiceLine invLine = (InvoiceLine) it.next();
					if (invLine.isIncludeInMinimumInvoiceAmountCalculation())
						invoiceAmountsSubjectToMinimum += invLine.getAmount() + invLine.getAdjustmentPDAAmount();
				}
			}
			invoiceAmountsSubjectToMinimum = ABSUtil.round(invoiceAmountsSubjectToMinimum, 2);
			// Invoice type 2 goes on only when the lines subject to the minimum reach it. Example:
			// subject 80 against a minimum of 100 skips a type 2 invoice.
			if (createMinInvAmount
					&& ((invoice.getInvoiceType() != 2)
					|| !(invoiceAmountsSubjectToMinimum < minInvoiceAmountPerCustomer))) { 
				
				// The customer's data and its state, city and county tax authorities are reloaded
				// before the minimum lines are updated.
				invoiceManualMaintenance.refreshDBInfoForManualIH(invoice.getCustomer().getID());
				
				// Reload the State tax group
				if (invoice.getCustomer().getStates() != null){
					pdStates.load(invoice.getCustomer().getStates());
					invoiceManualMaintenance.loadStatesTaxGroup(invoice.getCustomer().getStates());
				}
				
				if (invoice.getCustomer().getCityTaxAuthority() != null)
					pdCityCounty.load(invoice.getCustomer().getCityTaxAuthority());

				if (invoice.getCustomer().getCountyTaxAuthority() != null)
					pdCityCounty.load(invoice.getCustomer().getCountyTaxAuthority());				

				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(
  						invoice, createMinInvAmount, true, true);
				
				
				ReasonCode lastReasonCodeFromList = null;
				// minimum invoice amount lines get the last adjustment reason code of the lines before them
				for(InvoiceLine il: invoice.getInvoiceLines()){
					// Each type 17 line takes the last adjustment reason seen so far in list
					// order. Example: reasons R1, none, then a type 17 line gives that line R1.
					if( il.getAdjustmentReason() != null)
					 lastReasonCodeFromList = il.getAdjustmentReason();
					
				if(il.getInvoiceLineType().getType() == 17 && lastReasonCodeFromList != null)
					il.setAdjustmentReason(lastReasonCodeFromList);
				}
				// Taxes are recalculated after the minimum lines change, so the tax lines include
				// them.
				updateTaxes(invoice, invoiceManualMaintenance);
				
				double invoicePayThisAmount = 0;
				double amounts =0;
				double adjAmounts =0;
				Iterator it = invoice.getInvoiceLines().iterator();
				while( it.hasNext( ) ){
					InvoiceLine il = (InvoiceLine)it.next();
					// A type 17 line's value moves into its adjusted amount and its amount becomes
					// 0. Example: 25 becomes amount 0, adjusted 25.
					if ( il.getInvoiceLineType( ).getType( ) == 17 ) {
						// Move the amount from Amount to AdjustmentAmount.
						double minAmount = il.getAmount();
						il.setAdjustmentAmount( minAmount );
						il.setAmount( 0 );
						pdInvoiceLine.storeInfo(il);
					}
					// The pay amount is rebuilt from extended lines: the adjusted amount for lines
					// with a reason, the plain amount for the rest. So a type 17 line counts only
					// when it carries a reason.
					if (il.isExtend()) {
						if(il.getAdjustmentReason() != null)
							adjAmounts +=il.getAdjustmentAmount();
						else
							amounts +=il.getAmount();
					}
				}			
				 invoicePayThisAmount = ABSUtil.round(amounts +adjAmounts , 2);
				invoice.setPayThisAmount(invoicePayThisAmount);
				// The rebuilt pay amount replaces the device sum, so the comparison below sees the
				// new value.
				sumPayThisAmount = invoicePayThisAmount;
				pdInvoiceHeader.storeInfo( invoice );
			}
				

			// Both adjustment sums are rounded before the exact comparisons below.
			sumTotalPlusAdjustments = ABSUtil.round(sumTotalPlusAdjustments, 2);
			sumTotalMinusAdjustments = ABSUtil.round(sumTotalMinusAdjustments, 2);
			//  check if sum of invoice lines payThisAmounts match invoice totalPayThisAmount
			if (debugLevel >= 1) {
				writeInLog(log, new StringBuilder("invoice  ").append(invoice.getInvoiceNumber()).append(" payThisAmount = ").
								append(" ").append(invoice.getPayThisAmount()).toString(), 5);
				writeInLog(log, new StringBuilder("sumPAyThisAmount=").append(floatFormat.format(sumPayThisAmount)).toString(), 5);
 			}
			// Mismatches against the header are only logged here. The header is corrected further
			// down.
			if(notAdjReasonCode) {
				if (invoice.getPayThisAmount() != sumPayThisAmount) {
					writeInLog(log, new StringBuilder("Sum of invoicelines (=").append(sumPayThisAmount).
							append(") does not match payThisAmount invoice ").append(invoice.getPayThisAmount()).
							append(" for invoice ").append(invoice.getInvoiceNumber()).
							append(",Will be updated below based on adjusment lines.").toString(), 3);
				}
				
				if (invoice.getTotalPlusAdjustment() != sumTotalPlusAdjustments) {
					writeInLog(log, new StringBuilder("Sum of invoiceline plus adjustments (=").
							append(sumTotalPlusAdjustments).append(") does not match total invoice plus adjustment ").
							append(invoice.getTotalPlusAdjustment()).append("for invoice ").
							append(invoice.getInvoiceNumber()).toString(), 3);
					writeInLog(log, "Will be updated below based on adjusment lines!", 3);
				}
				if (invoice.getTotalMinusAdjustment() != sumTotalMinusAdjustments) {
					writeInLog(log, new StringBuilder("Sum of invoiceline minus adjustments (=").append(sumTotalMinusAdjustments).
							append(") does not match total invoice minus adjustment ").append(invoice.getTotalMinusAdjustment()).
							append(" for invoice ").append(invoice.getInvoiceNumber()).toString(), 3);
					writeInLog(log, "Will be updated below based on adjusment lines!", 3);
				}
				// Checks that the pre-billed amount equals pay minus plus plus minus. Example: pay
				// 180, plus 10 and minus 30 should give a pre-billed amount of 200.
				if (ABSUtil.round(invoice.getPreBilledAmount(), 2) != ABSUtil.round(invoice.getPayThisAmount() - invoice.getTotalPlusAdjustment() + invoice.getTotalMinusAdjustment(), 2)) {
 					writeInLog(log, new StringBuilder("Invoice ").append(invoice.getInvoiceNumber()).append(" ").
							append("pay this amount != prebilled + plus - minus").
							append(" invoice.getPayThisAmount()=").append(invoice.getPayThisAmount()).
							append(" invoice.getTotalPlusAdjustment() =").append(invoice.getTotalPlusAdjustment()).
							append(" invoice.getTotalMinusAdjustment() =").append(invoice.getTotalMinusAdjustment()).
							append(" invoice.getPreBilledAmount() = ").append(invoice.getPreBilledAmount()).toString(), 3);
					writeInLog(log, "Will be updated below based on adjusment lines!", 3);
				}
				
			} 
			
			// Update the TotalAmountExcVAT
			SelectionCriteria sc = new SelectionCriteria();
			// The total excluding VAT sums the amounts or adjustments of this invoice's extended
			// lines, with line types 18 and 14 passed as conditions.
			sc.addCondition("invoiceHeader", 
					1, invoice.getID(), 9);
			sc.addCondition("invoiceLineType_id", 
					2, 18L, 9);
			sc.addCondition("extend", 1,
							"Y", 9);
			sc.addCondition("invoiceLineType_id", 2, 
						14, 9);
			
 			double totalAmtExclVAT = ABSUtil.round(pdInvoiceLine.getSumOfAmountsOrAdjustments(sc), 2);
			invoice.setTotalAmountExclVAT(totalAmtExclVAT);
			
			// The header is stored first, and the check number is then written by its own update.
			pdInvoiceHeader.storeInfo(invoice);
			
			pdInvoiceHeader.updateInvoiceCheckNumber(invoice.getID(), invoice.getCheckNumber());

			// Update invoice header with the new correct value
			String oldValues = new StringBuilder("| old values plusAdj = ").append(invoice.getTotalPlusAdjustment()).
						append(", minAdj = ").append(invoice.getTotalMinusAdjustment()).toString();
			// Any mismatch triggers a recalculation of the header amounts, including invoices with
			// a header reason, whose sums stayed 0.
			if ((invoice.getTotalPlusAdjustment() != sumTotalPlusAdjustments) || 
					(invoice.getTotalMinusAdjustment() != sumTotalMinusAdjustments)||
					(ABSUtil.round(invoice.getPreBilledAmount(), 2) != ABSUtil.round(invoice.getPayThisAmount() - invoice.getTotalPlusAdjustment() + invoice.getTotalMinusAdjustment(), 2)) ||
					invoice.getPayThisAmount() != sumPayThisAmount) {
				if (debugLevel >= 1) 
					writeInLog(log, new StringBuilder("invoiceHeader totalMinusAdjustment/ totalPlusAdjustment has been recalculated ").
						append(invoice.getInvoiceNumber()).append(oldValues).toString(), 5);
				pdInvoiceHeader.updateInvoiceHeaderAmounts(invoice, true, false, true, true);
			}
			if (debugLevel >= 1) 
				writeInLog(log, new StringBuilder("END of Import invoice number ").append(invoice.getInvoiceNumber()).toString(), 5);
			// The person identification is cut to 6 characters before the signature is stored.
			// Example: "ABCDEFGH" is stored as "ABCDEF".
			if (invoiceXML.getSignature() != null) {  
				String personIdentification = invoiceXML.getPersonIdentification();
				if (personIdentification != null && personIdentification.length() > 6)
					personIdentification = invoiceXML.getPersonIdentification().substring(0, 6);
				pdInvoiceHeader.createInvoiceSignature(invoice.getID(), personIdentification, invoiceXML.getSignature());
				if (debugLevel >= 1) 
					writeInLog(log, new StringBuilder("create signature for invoice ").append(invoice.getInvoiceNumber()).toString(), 5);
			} 
		}
		
		// Stores the pending straight even return status for the last route processed, which the
		// loop cannot do itself.
		if (updateSTRAIGHTEVENRETURNSTATUS && routeControl.getID() > 0) {
			routeControl.setStraightEvenReturnStatus(1);
			pdRouteControl.storeInfo(routeControl);
		}
		// The route control totals are refilled from its invoice headers. This covers only the
		// route of the last invoice.
		pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
		today = new Timestamp(System.currentTimeMillis());
		writeInLog(log, new StringBuilder("Import invoices  successfully at ").
				append(sdftLog.format(today)).toString(), 1);
			
		return routeControl;
	}

	/**
	 * Makes the name and the legal name equal on the customer and on the debtor. Each flag chooses
	 * which value wins: true copies the legal name onto the name, false copies the name onto the
	 * legal name.
	 */
	private void setInvoiceDelToNameAndBillToNameBasedOnSystemSettings(InvoiceHeader invoiceHeader,
			boolean useDelToLegalName, boolean useBillToLegalName) {
		if (invoiceHeader.getCustomer() != null) {
			if (useDelToLegalName) {
				invoiceHeader.getCustomer().setName(invoiceHeader.getCustomer().getLegalName());
			} else {
				invoiceHeader.getCustomer().setLegalName(invoiceHeader.getCustomer().getName());
			}
		}
		if (invoiceHeader.getDebtor() != null) {
			if (!useBillToLegalName) {
				invoiceHeader.getDebtor().setLegalName(invoiceHeader.getDebtor().getName());
			} else {
				invoiceHeader.getDebtor().setName(invoiceHeader.getDebtor().getLegalName());
			}
		}
	}

	/**
	 * For every uploaded route, loads the route control and records each check marked ok or
	 * needing maintenance. The truck's check date is set to the driving date and a history entry
	 * is added. These dates drive the next safety check export. A failure stops the remaining
	 * routes.
	 */
	private void importSafetyCheck20(ArrayList safetyCheckRoutes) {
		if (safetyCheckRoutes == null) {
			return;
		}
		if (debugLevel >= 1)
			writeInLog(log, "  import safety per routes ", 5);
		try {
			RouteControl routeControl;
			SafetyCheckPerTruck safetyCheckPerTruck;
			SafetyCheckHistory safetyCheckHistory;
			SelectionCriteria selectionCriteria = null;
			ArrayList checkPerTruck = null;
			Iterator it = safetyCheckRoutes.iterator();
			SafetyRouteXML safetyRouteXML;
			while (it.hasNext()) {
				safetyRouteXML = (SafetyRouteXML) it.next();
				routeControl = new RouteControl(safetyRouteXML.getRouteID());
				pdRouteControl.loadInfo(routeControl);
				if (debugLevel >= 1)
					writeInLog(log, new StringBuilder(" import safety per route ").append(safetyRouteXML.getID())
							.toString(), 5);
				Iterator itSfty = safetyRouteXML.getSafetyList().iterator();
				SafetyXML safety;
				while (itSfty.hasNext()) {
					safety = (SafetyXML) itSfty.next();
					// Checks marked neither ok nor needing maintenance are skipped and keep their
					// old check date.
					if (!safety.isOk() && !safety.isNeedsMaintenance()) {
						continue;
					}
					selectionCriteria = new SelectionCriteria();
					selectionCriteria.addCondition("safetycheck_code", 1, safety.getCode(), 9);
					selectionCriteria.addCondition("plant", 1, routeControl.getPlant().getID(), 9);
					selectionCriteria.addCondition("code", 1, routeControl.getTruck().getCode(), 9);
					checkPerTruck = pdSafetyCheckPerTruck.getCollection(selectionCriteria);
					if (checkPerTruck != null && checkPerTruck.size() > 0) {
						Iterator itTrk = checkPerTruck.iterator();
						while (itTrk.hasNext()) {
							safetyCheckPerTruck = (SafetyCheckPerTruck) itTrk.next();
							// Setting the check date to the driving date restarts the due-date
							// count that exportSafetyChecksXML uses.
							safetyCheckPerTruck.setLastCheckDate(routeControl.getDrivingDate());
							pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(safetyCheckPerTruck.getTruck().getID(),
									safetyCheckPerTruck);
							// create safety check history
							safetyCheckHistory = new SafetyCheckHistory();
							safetyCheckHistory.setCheckDate(routeControl.getDrivingDate());
							safetyCheckHistory.setTruck(safetyCheckPerTruck.getTruck());
							safetyCheckHistory.setSafetyCheck(safetyCheckPerTruck.getSafetyCheck());
							safetyCheckHistory.setNeedsMaintenance(safety.isNeedsMaintenance());
							pdSafetyCheckHistory.create(safetyCheckHistory);
						}
					}
				}
			}
		} catch (ServerArchipelException aex) {
			ExceptionHandlerServer.handleWithLogOnly(aex, aex.getMessage());
		}
	}

	/**
	 * Builds one SoilTicketD block: ticket header with the invoice reference, then one STL_ROW per
	 * line with quantities, counts and billing method. Returns null when anything fails outside
	 * the guarded lookups.
	 */
	public StringBuilder exportSoilTicketXML(SoilTicket soilTicket) {
		try {
			long invNum = -1;
			int billingMethod = -1;
			SoilTicketLine soilTicketLine = null;
			int deliveredQty = 0;

			StringBuilder buff = new StringBuilder(SIZEBUFF);

			try {
				pdSoilTicket.loadInfo(soilTicket);
				pdSoilTicket.loadDetails(soilTicket);
			} catch (Exception ex) {
				writeInLog(ex.getMessage(), 3, ex);
			}

			// The invoice ID is looked up from the ticket's invoice number. It stays -1 when not
			// found, and that value is written as InvID.
			try {
				invNum = HelperService.getIDByCode(
						"INVOICEHEADER",
						"INVOICENUMBER",
						"INVOICEHEADER_ID",
						Long.valueOf(soilTicket.getInvoiceNumber()));
			} catch (Exception e) {
				writeInLog(log, new StringBuilder("Error when determine invoiceID for invoiceNumber=")
						.append(soilTicket.getInvoiceNumber()).append(",for soilTicket ").append(soilTicket.getID())
						.toString(), 3);
			}

			// add soilticket
			buff.append(new StringBuilder("").append(ST).append("SoilTicketD ID =\"").append(soilTicket.getID())
					.append("\"").append(ED).toString());
			buff.append(new StringBuilder("").append(ST).append("SoilTicket").append(getNameValue("ID",
					soilTicket.getID())).append(getNameValue("InvNr", soilTicket.getInvoiceNumber())).append(
					getNameValue("InvID", invNum)).append(getNameValue("STNr", soilTicket.getSoilTicketNumber()))
					.append(getNameValue("CD", sdf.format(soilTicket.getCountDate()), false)).append(ED).toString());

			// add lines for soilticket

			if (soilTicket.getAllSoilLines() != null && soilTicket.getAllSoilLines().size() > 0) {
				buff.append(new StringBuilder("").append(ST).append("SOIL_TICKET_LINES").append(ED)
						.toString());
				Iterator itSTL = soilTicket.getAllSoilLines().iterator();
				while (itSTL.hasNext()) {
					soilTicketLine = (SoilTicketLine) itSTL.next();
					deliveredQty = 0;
					// calculate billing method
					billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(soilTicket.getCustomer().getID(),
							soilTicketLine.getProduct().getID(), soilTicketLine.getSizeDefinition().getID(),
							soilTicketLine.getFinishingMethod().getID());
					// When no billing method exists for the exact size, the lookup falls back to
					// the size-independent entry.
					if (billingMethod == -1) {
						billingMethod = pdProductListPerCustomer.getPLPCBillingMethodForSizeStar(soilTicket
								.getCustomer().getID(), soilTicketLine.getProduct().getID(), soilTicketLine
								.getFinishingMethod().getID());
					}

					// The delivered quantity stays 0 when its lookup fails.
					try {
						deliveredQty = pdInvoiceLine.getDeliveredQtyForSoilTicketLine(soilTicketLine.getID());
					} catch (Exception ex) {
						writeInLog(ex.getMessage(), 3, ex);
					}
					// CKP uses the keypad count when it is neither -999 nor 0, or when the
					// automatic count is -999; otherwise it uses the automatic count. Example:
					// keypad 0 and auto 12 give 12, keypad 5 gives 5, keypad 0 and auto -999 give
					// 0.
					buff.append(new StringBuilder("")
							.append(ST)
							.append("STL_ROW")
							.append(getNameValue("ID", soilTicketLine.getID()))
							.append(getNameValue("N", soilTicketLine.getInvoiceLineNumber()))
							.append(getNameValue("C", soilTicketLine.getProduct().getCode()))
							.append(getNameValue(
									"DSC",
									getTextToExport(soilTicketLine.getProduct().getDescription(plant.getLanguage())
											.getDescription())))
							.append(getNameValue("SC", soilTicketLine.getSizeDefinition().getCode()))
							.append(getNameValue("FM", soilTicketLine.getFinishingMethod().getCode()))
							.append(getNameValue("DQ", deliveredQty))
							.append(getNameValue("INV", soilTicketLine.getInventory()))
							.append(getNameValue(
									"CKP",
									(soilTicketLine.getCountKeyPad() != -999)
											&& (soilTicketLine.getCountKeyPad() != 0)
											|| soilTicketLine.getAutoSoilQuantity() == -999 ? soilTicketLine
											.getCountKeyPad() : soilTicketLine.getAutoSoilQuantity()))
							.append(getNameValue("CA", soilTicketLine.getCountAbused()))
							.append(getNameValue("CL", soilTicketLine.getCountLoss()))
							.append(getNameValue("BM", billingMethod)).toString());
					buff.append(new StringBuilder("/").append(ED).toString());
				}
				buff.append(new StringBuilder("").append(ST).append("/").append("SOIL_TICKET_LINES")
						.append(ED).toString());
			}
			buff.append(new StringBuilder("").append(ST).append("/").append("SoilTicket").append(ED).toString());
			buff.append(new StringBuilder("").append(ST).append("/").append("SoilTicketD").append(ED).toString());
			return buff;
		} catch (Exception ex) {
			writeInLog(ex.getMessage(), 3, ex);
			return null;
		}
	}

	/**
	 * Rebuilds the state, city and county tax lines of an invoice per tax type 1 to 3 from its
	 * extended lines. Missing tax lines are created when there is something to tax; existing ones
	 * are updated in place. Only taxable customers with a state are processed. Errors are logged,
	 * and any changes already stored remain.
	 */
	protected void updateTaxes(InvoiceHeader invoiceHeader, InvoiceManualMaintenance invoiceManualMaintenance) {
		InvoiceLine invoiceLine = null;
		InvoiceManualMaintenance.InvLineAndIndex invoiceLineAndIndex = null;
		InvoiceLineVarious invoiceLineTax = null;
		States state;
		boolean deleteInvoiceLineTax = false;
		int indexOfInvoiceLineTax = -1;
		int index = -1;
		// The arrays are indexed directly by tax type. A type outside 0 to 3 throws, the failure
		// is caught at the end, and the remaining tax lines are left unchanged.
		double[] totalAmount = new double[4];
		double[] adjustmentAmount = new double[4];
		ReasonCode[] reasonCode = new ReasonCode[4];
		double[] totalAmountPerState = new double[4];
		double[] adjustmentAmountPerState = new double[4];
		boolean[] isNotSuppressTaxGroups = new boolean[4];
		try {
			ArrayList taxGroupThatSuppressTax = null;
			invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
			state = invoiceHeader.getCustomer().getStates();
			if (state != null && invoiceHeader.getCustomer().isTaxable()) {
				Iterator it1 = invoiceHeader.getInvoiceLines().iterator();
				InvoiceLine invLine = null;
				while (it1.hasNext()) {
					invLine = (InvoiceLine) it1.next();
					index++;
					// Records the position of the last type 18 line, and whether such a line has
					// line number 0, so that line can be removed once the tax lines are rebuilt.
					if (invLine.getInvoiceLineType().getType() == 18) {
						indexOfInvoiceLineTax = index;
						if (invLine.getLineNumber() == 0) {
							deleteInvoiceLineTax = true;
						}
					}
				}
				for (int i = 0; i < 4; i++) {
					totalAmount[i] = 0;
					adjustmentAmount[i] = 0;
					reasonCode[i] = null;
					totalAmountPerState[i] = 0;
					adjustmentAmountPerState[i] = 0;
					isNotSuppressTaxGroups[i] = false;
				}
				Iterator it = invoiceHeader.getInvoiceLines().iterator();
				while (it.hasNext()) {
					invoiceLine = (InvoiceLine) it.next();
					// Only extended lines with a tax group count. Each takes its tax type from the
					// line type before the amounts are added.
					if (invoiceLine.isExtend()) {
						if (invoiceLine.getTaxGroup() != null) {
							invoiceLine.setTaxType(invoiceLine.getInvoiceLineType().getTaxType());
							if (invoiceLine.getInvoiceLineType().getType() != 17) {
								totalAmount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
							}
							boolean suppressTaxWithTaxGroup = false;
							TaxGroup tmpTG = invoiceLine.getTaxGroup();
							if (tmpTG != null) {
								tmpTG = pdTaxGroup.getTaxGroupForCode(tmpTG.getCode(), invoiceHeader.getCustomer()
										.getCountry().getID());
							}
							suppressTaxWithTaxGroup = (taxGroupThatSuppressTax != null) && tmpTG != null
									&& taxGroupThatSuppressTax.contains(tmpTG);
							if (!suppressTaxWithTaxGroup
									&& invoiceLine.getInvoiceLineType().getType() != 17) {
								totalAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								isNotSuppressTaxGroups[invoiceLine.getTaxType()] = true;
							}
							// Type 17 amounts count only as adjustments. Other lines add their
							// amount, plus the PDA delta when they carry a reason, and the last
							// reason per tax type is kept.
							if (invoiceLine.getInvoiceLineType().getType() == 17) {
								adjustmentAmount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								adjustmentAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
								if (invoiceLine.getAdjustmentReason() != null) {
									reasonCode[invoiceLine.getTaxType()] = invoiceLine.getAdjustmentReason();
								}
							} else {
								if (invoiceLine.getAdjustmentReason() != null) {
									adjustmentAmount[invoiceLine.getTaxType()] += (invoiceLine.getAmount() + invoiceLine
											.getAdjustmentPDAAmount());
									if (!suppressTaxWithTaxGroup) {
										adjustmentAmountPerState[invoiceLine.getTaxType()] += (invoiceLine.getAmount() + invoiceLine
												.getAdjustmentPDAAmount());
									}
									reasonCode[invoiceLine.getTaxType()] = invoiceLine.getAdjustmentReason();
								} else {
									adjustmentAmount[invoiceLine.getTaxType()] += invoiceLine.getAmount();
									if (!suppressTaxWithTaxGroup) {
										adjustmentAmountPerState[invoiceLine.getTaxType()] += invoiceLine.getAmount();
									}
								}
							}
						}
					}

				}
				// for each tax type: state, city and county tax lines
				for (int taxType = 1; taxType <= 3; taxType++) {
					// state tax
					invoiceLineAndIndex = invoiceManualMaintenance
							.getInvoiceLineOfTypeAndCode(invoiceHeader.getInvoiceLines(), invoiceManualMaintenance
									.getInvoiceLineTypeTAX(), state.getCode(), taxType);
					// A state tax line is created only when its totals are non-zero. It gets the
					// next type 18 line number when it has none, and then its new database ID.
					if (invoiceLineAndIndex == null) {
						if (totalAmountPerState[taxType] != 0 || adjustmentAmountPerState[taxType] != 0) {
							invoiceLineTax = invoiceManualMaintenance.createVirtualTaxInvoiceLine(invoiceHeader, state
									.getCode(), new StringBuilder("").append(state.getCode()).append(" Tax")
									.toString(), totalAmountPerState[taxType], adjustmentAmountPerState[taxType],
									reasonCode[taxType], state.getActiveTaxRateValue(taxType, invoiceHeader
											.getInvoiceDate()), taxType);
							if (invoiceLineTax.getLineNumber() == 0) {
								invoiceLineTax.setLineNumber(invoiceManualMaintenance.getNextLineNumber(invoiceHeader
										.getID(), 18));
							}
							long invoiceLineID = pdInvoiceLine.createInfo(invoiceLineTax);
							invoiceLineTax.setID(invoiceLineID);
							invoiceHeader.getInvoiceLines().add(invoiceLineTax);
						}
					} else {
						// An existing state line is updated. The reason and the tax rate are
						// passed only when some non-suppressed line has this tax type; otherwise
						// null and 0 are used.
						invoiceLineTax = invoiceLineAndIndex.getInvLineVarious();
						invoiceLineTax.setInvoiceHeader(invoiceHeader);

						invoiceManualMaintenance.updateVirtualTaxInvoiceLine(invoiceLineTax, totalAmountPerState[taxType],
								adjustmentAmountPerState[taxType],
								isNotSuppressTaxGroups[taxType] ? reasonCode[taxType] : null, isNotSuppressTaxGroups[taxType] ? state
										.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate()) : 0);
						// A line flagged 'I' with nothing to tax is switched to 'X' before it is
						// stored.
						if (totalAmountPerState[taxType] == 0 && adjustmentAmount[taxType] == 0
								&& reasonCode[taxType] == null && invoiceLineTax.getDbFlag() == 'I') {
							invoiceLineTax.setDbFlag('X');
						}
						// The updated line replaces the old one at the same index, so the line
						// order is kept.
						invoiceHeader.getInvoiceLines().remove(invoiceLineAndIndex.getIndexOf());
						invoiceHeader.getInvoiceLines().add(invoiceLineAndIndex.getIndexOf(), invoiceLineTax);
						pdInvoiceLine.storeInfo(invoiceLineTax);
					}

					// city tax
					CityCounty cityTmp = invoiceHeader.getCustomer().getCityTaxAuthority();
					// City tax is handled only when the city has a non-zero rate for this tax type
					// on the invoice date.
					if (cityTmp != null) {
						double taxRate = cityTmp.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
						if (taxRate != 0) {
							invoiceLineAndIndex = invoiceManualMaintenance.getInvoiceLineOfTypeAndCode(
									invoiceHeader.getInvoiceLines(), invoiceManualMaintenance.getInvoiceLineTypeTAX(),
									cityTmp.getTaxAuthorityCodeOrName(), taxType);
							if (invoiceLineAndIndex == null) {
								if (adjustmentAmount[taxType] != 0 || totalAmount[taxType] != 0
										|| reasonCode[taxType] != null) {
									// Created city and county lines get an adjusted amount equal
									// to their amount plus adjustment.
									invoiceLineTax = invoiceManualMaintenance.createVirtualTaxInvoiceLine(invoiceHeader,
											cityTmp.getTaxAuthorityCodeOrName(), new StringBuilder("").append(
													cityTmp.getName()).append(" Tax").toString(), totalAmount[taxType],
											adjustmentAmount[taxType], reasonCode[taxType], taxRate, taxType);
									// cityTax
									invoiceLineTax.setAdjustmentAmount(invoiceLineTax.getAmount()
											+ invoiceLineTax.getAdjustmentAmount());
									if (invoiceLineTax.getLineNumber() == 0) {
										invoiceLineTax.setLineNumber(invoiceManualMaintenance.getNextLineNumber(
												invoiceHeader.getID(), 18));
									}
									long invoiceLineID = pdInvoiceLine.createInfo(invoiceLineTax);
									invoiceLineTax.setID(invoiceLineID);
									invoiceHeader.getInvoiceLines().add(invoiceLineTax);
								}
							} else {
								invoiceLineTax = invoiceLineAndIndex.getInvLineVarious();
								invoiceLineTax.setInvoiceHeader(invoiceHeader);
								invoiceManualMaintenance.updateVirtualTaxInvoiceLine(invoiceLineTax, totalAmount[taxType],
										adjustmentAmount[taxType], reasonCode[taxType], taxRate);
								if (totalAmount[taxType] == 0 && adjustmentAmount[taxType] == 0
										&& reasonCode[taxType] == null
										&& invoiceLineTax.getDbFlag() == 'I') {
									invoiceLineTax.setDbFlag('X');
								}
								invoiceHeader.getInvoiceLines().remove(invoiceLineAndIndex.getIndexOf());
								invoiceHeader.getInvoiceLines().add(invoiceLineAndIndex.getIndexOf(), invoiceLineTax);
								pdInvoiceLine.storeInfo(invoiceLineTax);
							}
						}
					}

					// county tax
					CityCounty countyTmp = invoiceHeader.getCustomer().getCountyTaxAuthority();
					// County tax follows the same create or update rules as city tax, using the
					// county's rate.
					if (countyTmp != null) {
						double taxRate = countyTmp.getActiveTaxRateValue(taxType, invoiceHeader.getInvoiceDate());
						if (taxRate != 0) {
							invoiceLineAndIndex = invoiceManualMaintenance.getInvoiceLineOfTypeAndCode(
									invoiceHeader.getInvoiceLines(), invoiceManualMaintenance.getInvoiceLineTypeTAX(),
									countyTmp.getTaxAuthorityCodeOrName(), taxType);
							if (invoiceLineAndIndex == null) {
								if (adjustmentAmount[taxType] != 0 || totalAmount[taxType] != 0
										|| reasonCode[taxType] != null) {
									invoiceLineTax = invoiceManualMaintenance.createVirtualTaxInvoiceLine(invoiceHeader,
											countyTmp.getTaxAuthorityCodeOrName(), new StringBuilder("").append(
													countyTmp.getName()).append(" Tax").toString(), totalAmount[taxType],
											adjustmentAmount[taxType], reasonCode[taxType], taxRate, taxType);
									invoiceLineTax.setAdjustmentAmount(invoiceLineTax.getAmount()
											+ invoiceLineTax.getAdjustmentAmount());
									if (invoiceLineTax.getLineNumber() == 0) {
										invoiceLineTax.setLineNumber(invoiceManualMaintenance.getNextLineNumber(
												invoiceHeader.getID(), 18));
									}
									long invoiceLineID = pdInvoiceLine.createInfo(invoiceLineTax);
									invoiceLineTax.setID(invoiceLineID);
									invoiceHeader.getInvoiceLines().add(invoiceLineTax);
								}
							} else {
								invoiceLineTax = invoiceLineAndIndex.getInvLineVarious();
								invoiceLineTax.setInvoiceHeader(invoiceHeader);
								invoiceManualMaintenance.updateVirtualTaxInvoiceLine(invoiceLineTax, totalAmount[taxType],
										adjustmentAmount[taxType], reasonCode[taxType], taxRate);
								if (totalAmount[taxType] == 0 && adjustmentAmount[taxType] == 0
										&& reasonCode[taxType] == null
										&& invoiceLineTax.getDbFlag() == 'I') {
									invoiceLineTax.setDbFlag('X');
								}
								invoiceHeader.getInvoiceLines().remove(invoiceLineAndIndex.getIndexOf());
								invoiceHeader.getInvoiceLines().add(invoiceLineAndIndex.getIndexOf(), invoiceLineTax);
								pdInvoiceLine.storeInfo(invoiceLineTax);
							}
						}
					}
				}

				// remove the existing tax line when a tax line without line number was found
				if (deleteInvoiceLineTax) {
					// New tax lines are only appended or replaced in place, so the index recorded
					// earlier still points to the same line when it is removed.
					invoiceHeader.getInvoiceLines().remove(indexOfInvoiceLineTax);
				}
			}
		} catch (Exception ex) {
			// Errors are logged only, and any tax lines stored before the failure keep their new
			// values.
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}
}
