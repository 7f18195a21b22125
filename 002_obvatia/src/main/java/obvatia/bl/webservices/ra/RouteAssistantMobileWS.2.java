package obvatia.bl.webservices.ra;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.dto.ra.StopDTO;
import obvatia.dto.ra.StopDataDTO;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, so the counters below are not shared between
 * requests.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

  private int noOfInv;
  private int settledStops;
  private int undeliveredStops;

  /**
   * Counts only stops that have a departure time. Departed with no reason code counts as settled,
   * departed with a reason code counts as undelivered, and stops not yet departed count in
   * neither. Both counters only ever increase here and are never reset in this class.
   */
  private void determineSettledAndUndeliveredStops(List stopsPerRoute) {

    Iterator it = stopsPerRoute.iterator();

    Stop stop = null;

    while (it.hasNext()) {
      stop = (Stop) it.next();
      if (stop != null && stop.getDepartureTime() != null && stop.getReasonCode() == null) {
        settledStops++;
      } else if (stop != null && stop.getDepartureTime() != null && stop.getReasonCode() != null) {
        undeliveredStops++;
      }
    }
  }

  public List<ReasonCodeDTO> exportAllReasonCodesData() {
    List<ReasonCodeDTO> adjustmentReasonDTOList = new ArrayList<ReasonCodeDTO>();
    List<ReasonCode> reasonCodes = new ArrayList<ReasonCode>();
    List<GainLostReason> gainLostReasons = new ArrayList<GainLostReason>();
    // Each load is caught separately. A failure is logged and leaves that list empty, so the other
    // kind of reason is still exported.
    try {
      reasonCodes = pdReasonCode.getAllReasonCodesForPDA();
    } catch (Exception ex) {
      writeError("Error on loading Reason Codes", ex);
    }

    try {
      gainLostReasons = pdGainLostReason.getAllGainLostReasonCodesForPDA();
    } catch (Exception ex) {
      writeError("Error on loading Reason Codes", ex);
    }

    for (ReasonCode rc : reasonCodes) {

      ReasonCodeDTO reasonCode = new ReasonCodeDTO();
      boolean undelivReason = false;
      // With settlement active, a reason is undeliverable only when its invoice adjustment equals
      // 1. Otherwise the customer-undelivered flag decides.
      if (getSettlementActive()) {
        undelivReason = (rc.getInvoiceAdjustment() == 1);
      } else {
        undelivReason = rc.isCustomerUndelivered();
      }
      reasonCode.setReasonCode_ID(rc.getID());
      reasonCode.setCode(rc.getCode());

      reasonCode.setDescription(getDescriptionToExport(rc, session.getCurrentLanguage()));
      // Reason code flags are sent as the strings "true" or "false", while gain/lost entries below
      // use "N".
      reasonCode.setUndeliverableReason(String.valueOf(undelivReason));
      reasonCode.setInventoryReason(String.valueOf(rc.isGarmentReason() || rc.isLinenReason()));
      reasonCode.setLossChargeReason(String.valueOf(false));
      reasonCode.setBillingReason(String.valueOf(rc.isAffectCurrentInvoice()));
      reasonCode.setOrderingReason(String.valueOf(rc.isLinenReason() && rc.getInventoryTrigger() != 0));
      // The cancel-invoice option is passed on only for invoice adjustment 1, and is 0 in every
      // other case.
      reasonCode.setUndeliverableOption(rc.getInvoiceAdjustment() == 1 ? rc.getCancelInvoice() : 0);
      reasonCode.setFirstIssueReason(rc.isFirstIssue());
      reasonCode.setByPassCustomerInsurance(rc.isBypassInsuranceOnRA());
      adjustmentReasonDTOList.add(reasonCode);
    }
    for (GainLostReason gainLostReason : gainLostReasons) {
      ReasonCodeDTO reasonCode = new ReasonCodeDTO();

      // gain/lost reasons are exported with negative IDs
      reasonCode.setReasonCode_ID(gainLostReason.getID() * (-1L));
      reasonCode.setCode(gainLostReason.getCode());

      reasonCode.setDescription(getDescriptionToExport(gainLostReason, session.getCurrentLanguage()));
      // Gain/lost entries never act as undeliverable, inventory, loss charge, billing or ordering
      // reasons. Only the G/L marker tells them apart.
      reasonCode.setUndeliverableReason("N");
      reasonCode.setInventoryReason("N");
      reasonCode.setLossChargeReason("N");
      reasonCode.setBillingReason("N");
      reasonCode.setOrderingReason("N");
      reasonCode.setUndeliverableOption(0);
      reasonCode.setFirstIssueReason(false);
      reasonCode.setGainLostReason(gainLostReason.isGainReason() ? "G" : "L");
      adjustmentReasonDTOList.add(reasonCode);
    }
    return adjustmentReasonDTOList;
  }

  /**
   * Stops that are null are skipped. Any exception discards the whole list and returns null, as
   * does a route with no non-null stops, because the list is only created once a stop has been
   * built.
   */
  private List<StopDTO> exportAllStopsPerRoute(List stopsPerRoute, RouteControl rc) {
    List<StopDTO> stopDTOList = null;
    ListIterator<Stop> stopIt = stopsPerRoute.listIterator();
    List invoicesPerStop = null;
    StopDTO stopDTO = null;
    Stop stop = null;
    try {
      while (stopIt.hasNext()) {
        stop = stopIt.next();
        if (stop == null) {
          continue;
        }
        writeMessage(
          "Start loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stop.getRouteStopCode() : " "),
          6);

        stop.setRouteControl(rc);
        stopDTO = new StopDTO();
        stopDTO.setOriginalID(stop.getID());
        stopDTO.setStopNumber(stop.getStopNumber());
        // The stop code is shortened only when route sorting is on, the route code check is 2, and
        // both the route code and the route stop exist.
        if (hasRouteSorting && getRouteCodeCheck() == 2 && rc.getRoute().getRouteCode() != null && stop.getRouteStop() != null) {
          // replaceFirst treats the route code as a regular expression and removes only its first
          // match. For example, "R12005" with route code "R12" becomes "005".
          stopDTO.setRouteStopCode(pdStop.getRouteStopCode(stop.getRouteStop().getID()).replaceFirst(rc.getRoute().getRouteCode(), ""));
        }
        stopDTO.setCustomerName(stop.getCustomer().getName());
        stopDTO.setCustomerNumber(stop.getCustomer().getNumber());
        stopDTO.setCustomerID(stop.getCustomer().getID());

        if (stop.getDeliveryPoint() != null) {
          stopDTO.setCustomerAddress1(stop.getDeliveryPoint().getDeliveryAddress().getStreet());
          stopDTO.setCustomerAddress2(stop.getDeliveryPoint().getDeliveryAddress().getStreet2());
          stopDTO.setCustomerCity(stop.getDeliveryPoint().getDeliveryAddress().getCity());
          stopDTO.setCustomerState(stop.getDeliveryPoint().getDeliveryAddress().getState());
          stopDTO.setCustomerZipcode(stop.getDeliveryPoint().getDeliveryAddress().getZipCode());
        } else {
          stopDTO.setCustomerAddress1(stop.getCustomer().getVisitAddress().getStreet());
          stopDTO.setCustomerAddress2(stop.getCustomer().getVisitAddress().getStreet2());
          stopDTO.setCustomerCity(stop.getCustomer().getVisitAddress().getCity());
          stopDTO.setCustomerState(stop.getCustomer().getVisitAddress().getState());
          stopDTO.setCustomerZipcode(stop.getCustomer().getVisitAddress().getZipCode());
        }
        

        if (stop.getContactPerson() != null) {
          stopDTO.setContactPersonName(stop.getContactPerson().getName());
          stopDTO.setContactPersonPhone(stop.getContactPerson().getPhone());
          stopDTO.setContactPersonMobile(stop.getContactPerson().getMobilePhone());
        }

        DeliveryPoint dp = null;
        RouteStop rs = null;
        // A stop's own delivery point takes precedence. The route stop's delivery point is used
        // only when the stop has none.
        if (stop.getDeliveryPoint() != null) {

          dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
          pdDeliveryPoint.loadInfo(dp);
          stopDTO.setDeliveryPointDesc(dp.getDescription());
          stopDTO.setPovBarcode(dp.getSignatureBarcode());
        } else if (stop.getRouteStop() != null) {
          rs = new RouteStop(stop.getRouteStop().getID());
          pdRouteStop.loadInfo(rs);


          if (rs.getDeliveryPoint() != null) {
            stopDTO.setPovBarcode(rs.getDeliveryPoint().getSignatureBarcode());
            stopDTO.setDeliveryPointDesc(rs.getDeliveryPoint().getDescription());
          }
        }

        long statusInvoiceCancelled = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());

        invoicesPerStop = pdInvoiceHeader.getInvoiceDTOsForPDAStop(stop, statusInvoiceCancelled);
        // Adds up across all stops of every call on this instance, and is never reset here.
        noOfInv += ((invoicesPerStop != null) ? invoicesPerStop.size() : 0);

        // The checks run in order of precedence: a reason code gives 2, even on a departed stop; a
        // departure gives 1; no invoices gives 3; anything else gives 0.
        if (stop.getReasonCode() != null) {
          stopDTO.setStatus(2);
        } else if (stop.getDepartureTime() != null) {
          stopDTO.setStatus(1);
        } else if (invoicesPerStop == null || invoicesPerStop.size() == 0) {
          stopDTO.setStatus(3);
        } else {
          stopDTO.setStatus(0);
        }
        // Clients below version 800 also receive route days, business hours and the financial
        // block further down.
        if (getRAVersion() < 800) {//SETTING FOR OLD VERSION
          String daysList = pdRoute.getAllDrivingsDaysForCustAndPlant(stop.getCustomer().getID(), rc.getPlant().getID());
          stopDTO.setRouteDays(daysList);
        }

        // -1 is passed when the stop has no delivery point.
        long delPointID = -1;
        if (stop.getDeliveryPoint() != null) {
          delPointID = stop.getDeliveryPoint().getID();
        }
        DeliverySignature delSignature = pdStop.getMostRecentDelivSignature(delPointID, stop.getCustomer().getID(), true);
        // The coordinates come from the most recent signature when both values are present.
        // Otherwise the stop's saved address coordinates are used, and empty strings are sent when
        // those are missing too.
        if (delSignature != null && delSignature.getGpsWidth() != null && delSignature.getGpsLength() != null) {
          stopDTO.setGPSWidth(delSignature.getGpsWidth());//most recent GPS
          stopDTO.setGPSLength(delSignature.getGpsLength());//most recent GPS
        } else {
          Address address = pdStop.getStopAddressCoordinates(stop.getID());
          if (address.getLatitude() != null && address.getLongitude() != null) {//stop GPS when address is saved
            stopDTO.setGPSWidth(address.getLatitude());
            stopDTO.setGPSLength(address.getLongitude());
          } else {
            stopDTO.setGPSWidth("");
            stopDTO.setGPSLength("");
          }
        }
        stopDTO.setDeliveryInstructions(stop.getRouteListInstructions());
        stopDTO.setDrivingInstructions(stop.getCustomer().getCustomerRouteInfo().getRouteDescription());
        stopDTO.setCustomerNavigationAddress(stop.getStreetNav());
        stopDTO.setNavigationHouseNr(stop.getHouseNav());
        stopDTO.setNavigationCountryCode(stop.getCustomer().getCountry().getCode());
        if (stop.getCustomer().isChargeLossCharge()) {
          stopDTO.setChargeForLoss("Y");
        }

        stopDTO.setLossChargeTaxType(getTaxTypeForLoss(stop));

        if (stop.getCustomer().getCustomerBillingInfo() != null) {
          stopDTO.setFullPaymentOnDelivery(stop.getCustomer().getCustomerBillingInfo().isFullPaymentOnDelivery());
        }
        if (stopDTOList == null) {
          stopDTOList = new ArrayList<StopDTO>();
        }

        // Stays 0 unless both the RAS module and settlement are active.
        double payAmount = 0;
        if (hasRASModule && settlementActive) {

          writeMessage("Start loading invoices", 6);
          List<InvoiceDTO> invoiceDTOList = exportAllInvoicesPerStop(invoicesPerStop);
          if (invoiceDTOList != null && invoiceDTOList.size() > 0) {
            stopDTO.setInvoiceList(invoiceDTOList);
            Iterator itInvoices = invoiceDTOList.iterator();
            InvoiceDTO invoice = null;
            while (itInvoices.hasNext()) {
              invoice = (InvoiceDTO) itInvoices.next();
              // Only invoices that survived export are summed. For example, prebilled amounts of
              // 40.0 and 12.5 give 52.5, while an invoice skipped for having too many special
              // charges adds nothing.
              payAmount += invoice.getPrebilledAmount();
            }
          }
          writeMessage("End loading invoices", 6);
        }


        if (getRAVersion() < 800) {
          writeMessage("Start loading business hours for stop", 6);
          stopDTO.setBusinessHoursDTO(this.exportAllBusinessHoursData(stop, null));
          writeMessage("End loading business hours for stop", 6);
        }

        if (hasKNTModuleActive && hasRAContainerModule && containerRecordingActive) {
          writeMessage("Start loading packing note containers", 6);
          stopDTO.setTransportItemsList(pdPackingNoteContainer.getPackingNoteContainersForStop(stop.getID()));
          writeMessage("End loading packing note containers", 6);
        }

        writeMessage("Start loading packing notes for stop", 6);
        stopDTO.setDeliveryNoteList(this.exportAllDeliveryNotesPerStop(stop));
        writeMessage("End loading packing notes stop", 6);


        writeMessage("Start loading soil ticket lines", 6);
        //get all soil ticket associated with this stop
        stopDTO.setSoilTicketLineList(pdSoilTicketLine.getSoilTicketListForRA(stop));
        writeMessage("End loading soil ticket lines", 6);

        StopDataDTO stopDataDTO = new StopDataDTO();
        writeMessage("Start loading financial info for stop", 6);
        stopDataDTO.setPayThisAmount(payAmount);
        // Cash collected always starts at 0 in the export.
        stopDataDTO.setTotalCashCollected(0);
        stopDataDTO.setSatisfactionSurvey(pdCustomerSurveyType.hasCustSurveyTypeforCustomer(
          stop.getCustomer().getID(), new Date(System.currentTimeMillis()), true));
        stopDataDTO.setSignatureRequired(stop.getCustomer().isSignatureRequired());
        stopDataDTO.setOnSiteSoilScanAllowed(stop.getCustomer().isRouteAssistantOnSiteSoilScan());

        if (getRAVersion() < 800) {
          stopDataDTO.setPaymentMethod(stop.getCustomer().getPaymentMethod());
          SelectionCriteria sc = new SelectionCriteria();
          // Aging covers only open transactions of this customer and excludes consolidated
          // children.
          sc.addCondition("open", 1, "null", 9);
          sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
          sc.addCondition("not_child_consolid", 1, "null", 9);

          ArrayList<ARTransaction> data = null;

          ARAgingControlDTO arAgingControlDTO = this.billingService.getFinancialAggingInformation(sc);
          stopDataDTO.setAgingCurent(arAgingControlDTO.getAmountCurrent());
          stopDataDTO.setAging30(arAgingControlDTO.getAmount30());
          stopDataDTO.setAging60(arAgingControlDTO.getAmount60());
          stopDataDTO.setAging90(arAgingControlDTO.getAmount90());
          stopDataDTO.setAging120(arAgingControlDTO.getAmount120());
          stopDataDTO.setOpenCredit(arAgingControlDTO.getAmountUnapplied());

          Date lastPaymentDate = null;
          double lastPaymentAmount = 0;
          String lastPaymentNumber = null;

          // most recent credit payment of the customer
          sc = new SelectionCriteria();
          sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
          // Only credit transactions of type 5 for this customer are considered as payments.
          sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9);
          sc.addCondition("DebitCredit", 1, "C", 9);
          try {
            // On failure the error is logged, data stays null, and the payment fields keep their
            // initial null/0 values.
            data = pdARTransaction.getCollection(sc);
          } catch (Exception ex) {
            writeError(ex.getMessage());
          }

          if (data != null && data.size() != 0) {
            ARTransaction at = null;
            Iterator<ARTransaction> itAg = data.iterator();
            while (itAg.hasNext()) {
              at = itAg.next();
              // Only a strictly later date replaces the current payment, so on equal dates the
              // first transaction found is kept. The remit number is overwritten only when it is
              // non-null, so it may come from an earlier transaction than the date and amount.
              if (ABSUtil.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0) {
                lastPaymentDate = at.getArtransactionDate();
                if (at.getRemitIdentification() != null) {
                  lastPaymentNumber = at.getRemitIdentification();
                }
                lastPaymentAmount = at.getAmount();
              }
            }

          }
          stopDataDTO.setLastPaymentDate(ABSUtil.fromDateToLong(lastPaymentDate));
          stopDataDTO.setLastPaymentNumber(lastPaymentNumber);
          stopDataDTO.setLastPaymentAmount(lastPaymentAmount);
          writeMessage("End loading financial info for stop", 6);

          stopDataDTO.setLockerManagement(stop.getCustomer() != null ? stop.getCustomer().isLockerManagement() : false);
          stopDataDTO.setCustomerRanking(stop.getCustomer() != null && stop.getCustomer().getCustomerRanking() != null ? stop.getCustomer().getCustomerRanking().getRanking() : null);
        }
        // Always set to true for every exported stop.
        stopDataDTO.setEmergency(true);
        // Stops without a route stop are exported with stop type 3.
        stopDataDTO.setStopType(stop.getRouteStop() != null ? stop.getRouteStop().getStopType() : 3);
        // Inverts the suppress flag: true means a delivery note is printed.
        stopDataDTO.setdeliveryNote(stop.getCustomer() != null ? !stop.getCustomer().isSuppressPrintDelNote() : null);

        stopDTO.setStopData(stopDataDTO);

        stopDTO.setDamageChargeTaxType(getTaxTypeForDamageCharge(stop));

        stopDTOList.add(stopDTO);
        writeMessage("End loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stopDTO.getRouteStopCode() : " "),
          6);
      }

    } catch (Exception ex) {
      writeError("Error exportAllStopsPerRoute from ABSSolute ! ", ex);
      stopDTOList = null;
    }

    return stopDTOList;
  }

  /**
   * Returns null for a null or empty input, and also when no invoice passes the checks. An
   * exception is logged and returns whatever was collected up to that point.
   */
  private List<InvoiceDTO> exportAllInvoicesPerStop(List invoicesPerStop) {

    if (invoicesPerStop == null || invoicesPerStop.size() == 0) {
      return null;
    }
    List<InvoiceDTO> invoiceDTOList = null;

    try {

      InvoiceDTO invoiceDTO = null;
      Customer customer = null;
      ArrayList allSpecialCharges = null;

      ListIterator<InvoiceDTO> invoiceItr = invoicesPerStop.listIterator();
      List<InvoiceLineDTO> invoiceLineDTOList = null;

      while (invoiceItr.hasNext()) {

        invoiceDTO = invoiceItr.next();
        try {
          allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(invoiceDTO.getOriginal_id());
        } catch (Exception ex) {
          writeError("Error retrieving special charges for invoice# " + invoiceDTO.getInvoiceNumber() + " " + ex.getMessage(), ex);

        }
        // An invoice with more than 5 special charges is skipped entirely, so it is neither
        // exported nor counted in the pay amount.
        if (allSpecialCharges.size() > 5) {
          writeMessage("Invoice not exported!  There are more than 5 special charges.");
          continue;
        }
        // Pre-set with only the customer ID, so that if the lookup below throws, the fields read
        // afterwards come from this bare object.
        customer = new Customer();
        customer.setID(invoiceDTO.getCustomerID());
        try {
          customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceDTO.getCustomerID());
        } catch (Exception ex) {
          writeError("Error retrieving customer information for customer id " + invoiceDTO.getCustomerID() + " " + ex.getMessage(), ex);
        }
        invoiceDTO.setMinInvoiceAmount(customer.getMinimumInvoiceAmount());

        // A missing country or state is sent as ID 0.
        invoiceDTO.setCountryID(customer.getCountry() != null ? customer.getCountry().getID() : 0L);
        invoiceDTO.setStateID(customer.getStates() != null ? customer.getStates().getID() : 0L);
        writeMessage("Start loading invoice lines for invoice# " + invoiceDTO.getInvoiceNumber(), 6);
        invoiceLineDTOList = exportAllInvoiceLinesPerInvoice(invoiceDTO, allSpecialCharges);
        // An invoice without lines is still exported, just with no line list set.
        if (invoiceLineDTOList != null && invoiceLineDTOList.size() > 0) {
          invoiceDTO.setInvoiceLineList(invoiceLineDTOList);
        }

        writeMessage("End loading invoice lines for invoice# " + invoiceDTO.getInvoiceNumber(), 6);

        // The list is created lazily, so it remains null when every invoice is skipped.
        if (invoiceDTOList == null) {
          invoiceDTOList = new ArrayList<InvoiceDTO>();
        }

        invoiceDTOList.add(invoiceDTO);

        writeMessage("Invoice " + invoiceDTO.getInvoiceNumber() + " is exported", 2);

      }
    } catch (Exception ex) {
      writeError("Error while exporting invoices list!  " + ex.getMessage(), ex);
    }

    return invoiceDTOList;

  }

}
