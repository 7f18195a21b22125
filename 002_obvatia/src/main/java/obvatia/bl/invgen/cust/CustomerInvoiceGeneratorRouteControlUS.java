/*
 * Builds and books one customer's invoice in a US route-control billing run.
 * validateCustomerAndLogInfo decides whether the customer at a route stop is invoiced.
 * createInvoiceHeaderObject prepares the shared invoiceHeader, and doGenerateInvoiceLines runs a
 * fixed sequence of line generators against that header. saveInvoiceHeaderAndLines stores the
 * header, and updateProcessedCustomerCollection marks the collected source documents as invoiced
 * and adds the totals to the route control. collect answers each CustomerCollection key with a
 * list loaded from the data-access objects, and the methods here read those lists back through
 * getInitialCollection. The invoiceHeader, parameters and getInvoiceEntities() state is shared by
 * all these steps, so they work on one customer at a time.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineAutoReplace;
import obvatia.bl.invgen.line.InvoiceLineBudgetProtection;
import obvatia.bl.invgen.line.InvoiceLineCashDelay;
import obvatia.bl.invgen.line.InvoiceLineCreditLoss;
import obvatia.bl.invgen.line.InvoiceLineCustomGarmentCharge;
import obvatia.bl.invgen.line.InvoiceLineEasyCare;
import obvatia.bl.invgen.line.InvoiceLineEmblem;
import obvatia.bl.invgen.line.InvoiceLineFinanceCharge;
import obvatia.bl.invgen.line.InvoiceLineGarmentInsurance;
import obvatia.bl.invgen.line.InvoiceLineImageCare;
import obvatia.bl.invgen.line.InvoiceLineLease;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_UnrelatedLoan;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_oldPLPCforUS;
import obvatia.bl.invgen.line.InvoiceLineMerchandiseBuyoutCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineMerchandiseBuyoutCharge_NonGarments;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineMiscellaneous;
import obvatia.bl.invgen.line.InvoiceLineRemainValue;
import obvatia.bl.invgen.line.InvoiceLineRepair;
import obvatia.bl.invgen.line.InvoiceLineReplace;
import obvatia.bl.invgen.line.InvoiceLineReplaceLoss;
import obvatia.bl.invgen.line.InvoiceLineRestocking;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineStatementFee;
import obvatia.bl.invgen.line.InvoiceLineStockCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.OLDPLPCbased_InvoiceLineLOSS;
import obvatia.bl.invgen.line.rent.InvoiceLineRentDirectUS;
import obvatia.bl.invgen.line.rent.InvoiceLineRentWearer;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesFromWO;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.customer.IPDCustomerBudgetProtection;
import obvatia.dal.garment.IPDDeliveredQtyPerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each bean request, so the per-customer
 * state held in this object's fields is not shared between instances obtained that way.
 */
@Service @Scope("prototype")
public class CustomerInvoiceGeneratorRouteControlUS extends CustomerInvoiceGeneratorRouteControlParent {

    /**
     * Tax-jurisdiction loaders used by initializeCustomerDetails to fill the customer's state and
     * city/county tax authority records before any line is generated.
     */
    IPDStates pdStates;
    IPDCityCounty pdCityCounty;

    /**
     * Used only when invoice line type 11 is defined, the budget-protection module is on and the
     * customer has a budget-protection record.
     */
    IPDCustomerBudgetProtection pdCustomerBudgetProtection;
    /**
     * The four item stores declared from here are written only in updateInvoiceSourceDocuments,
     * where losses charged on this invoice are recorded against the items.
     */
    IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    IPDUniqueItem pdUniqueItem;
    IPDUniqueItemNonPool pdUniqueItemNonPool;
    IPDNonUniqueItem pdNonUniqueItem;
    /**
     * Marks delivered-quantity lines as invoiced using the invoice id and the route control's
     * driving date.
     */
    IPDDeliveredQtyPerInventory pdDeliveredQtyPerInventory;
    /**
     * Marks work-order lines of sales and credit notes as invoiced once the invoice exists.
     */
    IPDWorkOrder pdWorkOrder;
   
    /**
     * Log lines are indented with this: two tabs for per-customer messages and three for
     * per-wearer detail lines.
     */
    public static final String TAB = "\t";

    /** @param routeStop the current route stop */
    @Override
     public void doGenerateInvoiceLines(RouteStop routeStop) throws ServerArchipelException {
          // generate the lines
          // ------------------------------
          AbstractInvoiceLineRentGenerator l1 = Main.getBean(InvoiceLineRentDirectUS.class);
          // Each generator is fetched from Main.getBean and adds its lines to the shared
          // invoiceHeader, so generators run in exactly the order written here. Rent comes first;
          // then wash, sales and the replacement and loss families; then the minimum charge,
          // finance charge, statement fee, taxes and cash delay near the end. Keep that order in
          // mind when inserting a new generator, because a later generator can see the lines an
          // earlier one added to the header.
          l1.doGenerateDirectLines(invoiceHeader);
     
          //---wash
          InvoiceLineWashGenerator l2 = Main.getBean(InvoiceLineWashGenerator.class);
          // Wash lines follow direct rent and use the same header.
          l2.doGenerateDirectLines(invoiceHeader);
     
          //-----sales
          InvoiceLineSales l3 = Main.getBean(InvoiceLineSales.class);
          l3.doGenerateDirectLines(invoiceHeader);
     
          //----- Replace
          InvoiceLineReplace l4 = Main.getBean(InvoiceLineReplace.class);
          // Replacement charges come in three generators in a row: plain replace, replace-loss and
          // automatic replace.
          l4.doGenerateDirectLines(invoiceHeader);
     
          //---ReplaceLoss/Replacement
          InvoiceLineReplaceLoss l5 = Main.getBean(InvoiceLineReplaceLoss.class);
          l5.doGenerateDirectLines(invoiceHeader);
     
          //----AutoReplaceLoss/Replacement
          InvoiceLineAutoReplace l6 = Main.getBean(InvoiceLineAutoReplace.class);
          l6.doGenerateDirectLines(invoiceHeader);
     
     
          // Garment loss charges are generated before the care and protection programmes.
          InvoiceLineLossCharge_Garments l7 = Main.getBean(InvoiceLineLossCharge_Garments.class);
          l7.doGenerateDirectLines(invoiceHeader);
          
          //-------Image Care
          InvoiceLineImageCare l8 = Main.getBean(InvoiceLineImageCare.class);
          l8.doGenerateDirectLines(invoiceHeader);
     
          //-- Easy Care
          InvoiceLineEasyCare l9 = Main.getBean(InvoiceLineEasyCare.class);
          l9.doGenerateDirectLines(invoiceHeader);
     
          //---Budget protection
          InvoiceLineBudgetProtection l10 = Main.getBean(InvoiceLineBudgetProtection.class);
          l10.doGenerateDirectLines(invoiceHeader);
     
          //-----oldPLPC
          InvoiceLineLossCharge_oldPLPCforUS l11 = Main.getBean(InvoiceLineLossCharge_oldPLPCforUS.class);
          // The old product-list based loss charge for US runs here; the separate OLDPLPCbased
          // loss generator runs after the wearer rent lines.
          l11.doGenerateDirectLines(invoiceHeader);
     
               //----Wearer Inventory
               InvoiceLineRentWearer l12 = Main.getBean(InvoiceLineRentWearer.class);
               // Rent per wearer inventory comes after the direct rent and the loss charges above.
               l12.doGenerateDirectLines(invoiceHeader);

          // ---------------loss damage-----------------------            

          OLDPLPCbased_InvoiceLineLOSS l13 = Main.getBean(OLDPLPCbased_InvoiceLineLOSS.class);
          l13.doGenerateDirectLines(invoiceHeader);

          // Loss charges for unrelated loans sit between the old product-list loss lines and the
          // merchandise buyout charges.
          InvoiceLineLossCharge_UnrelatedLoan l14 = Main.getBean(InvoiceLineLossCharge_UnrelatedLoan.class);
          l14.doGenerateDirectLines(invoiceHeader);

          // Merchandise buyout is split into garment and non-garment generators, run one after the
          // other.
          InvoiceLineMerchandiseBuyoutCharge_Garments lMBYOGarment = Main
                    .getBean(InvoiceLineMerchandiseBuyoutCharge_Garments.class);
          lMBYOGarment.doGenerateDirectLines(invoiceHeader);
          

          InvoiceLineMerchandiseBuyoutCharge_NonGarments lMBYONonGarment = Main
                    .getBean(InvoiceLineMerchandiseBuyoutCharge_NonGarments.class);
          lMBYONonGarment.doGenerateDirectLines(invoiceHeader);


          // Soil/clean weighing lines; the soil and clean tickets read by collect are later copied
          // into the processed entities and marked invoiced.
          InvoiceLineSoilClean_Weighing l15 = Main.getBean(InvoiceLineSoilClean_Weighing.class);
          l15.doGenerateDirectLines(invoiceHeader);

         // Sales taken from work orders are separate from the InvoiceLineSales lines generated
         // earlier.
         InvoiceLineSalesFromWO l16 = Main.getBean(InvoiceLineSalesFromWO.class);
         l16.doGenerateDirectLines(invoiceHeader);
    

          InvoiceLineGarmentInsurance l17 = Main.getBean(InvoiceLineGarmentInsurance.class);
          l17.doGenerateDirectLines(invoiceHeader);

          InvoiceLineCustomGarmentCharge lGarmentCharge = Main.getBean(InvoiceLineCustomGarmentCharge.class);
          lGarmentCharge.doGenerateDirectLines(invoiceHeader);

          // Emblem charges; emblem histories are only marked invoiced later when the
          // handling-charge skip flag is off.
          InvoiceLineEmblem l18 = Main.getBean(InvoiceLineEmblem.class);
          l18.doGenerateDirectLines(invoiceHeader);


          //Restocking charge
          InvoiceLineRestocking l19 = Main.getBean(InvoiceLineRestocking.class);
          // Restocking lines come from out-of-circulation history loaded by collect with charge
          // type 2.
          l19.doGenerateDirectLines(invoiceHeader);
     
          

          //-------Remain Value
          InvoiceLineRemainValue l20 = Main.getBean(InvoiceLineRemainValue.class);
          // Remaining-value lines also come from out-of-circulation history, but through
          // getRemainValueLines with charge types 1, 4 and 3.
          l20.doGenerateDirectLines(invoiceHeader);

          InvoiceLineLease il21 = Main.getBean(InvoiceLineLease.class);
          il21.doGenerateDirectLines(invoiceHeader);
     
          InvoiceLineStockCharge l21 = Main.getBean(InvoiceLineStockCharge.class);
          l21.doGenerateDirectLines(invoiceHeader);

          InvoiceLineMiscellaneous l22 = Main.getBean(InvoiceLineMiscellaneous.class);
          l22.doGenerateDirectLines(invoiceHeader);

          InvoiceLineRepair l23 = Main.getBean(InvoiceLineRepair.class);
          l23.doGenerateDirectLines(invoiceHeader);

            
          InvoiceLineSpecialCharge l24 = Main.getBean(InvoiceLineSpecialCharge.class);
          l24.doGenerateDirectLines(invoiceHeader);

          // The minimum-invoice line is generated after every ordinary charge line above and
          // before the finance charge, statement fee, taxes and cash delay.
          InvoiceLineMinimum l25 = Main.getBean(InvoiceLineMinimum.class);
          l25.doGenerateDirectLines(invoiceHeader);


          InvoiceLineFinanceCharge l26 = Main.getBean(InvoiceLineFinanceCharge.class);
          l26.doGenerateDirectLines(invoiceHeader);


          InvoiceLineStatementFee l27 = Main.getBean(InvoiceLineStatementFee.class);
          l27.doGenerateDirectLines(invoiceHeader);

          // Taxes are placed after the statement fee and before only the cash-delay generator.
          InvoiceLineTaxes ltaxes = Main.getBean(InvoiceLineTaxes.class);
          ltaxes.doGenerateDirectLines(invoiceHeader);

          // Cash delay is the last generator; its transactions come from the ARTRANSACTION
          // collection.
          InvoiceLineCashDelay l28 = Main.getBean(InvoiceLineCashDelay.class);
          l28.doGenerateDirectLines(invoiceHeader);

          // Warnings are written only after all lines exist. The initial collections are then
          // copied into the processed entities, which updateInvoiceSourceDocuments later marks as
          // invoiced.
          showWINVWarnings(parameters, invoiceHeader.getInvoiceDate());
          saveCustomerInitialCollectionIntoProcessedInvoiceEntities();
    }

    /**
     * Appends eleven initial collections in full to the matching processed-entity lists, whether
     * or not a generator charged each element; delivery notes, tickets, histories and lease lines
     * all count as processed. The casts are unchecked: with generic erasure a wrongly typed
     * element is not rejected by addAll and would fail only where it is later used.
     */
    private void saveCustomerInitialCollectionIntoProcessedInvoiceEntities() throws ServerArchipelException {
        ProcessedCustomerCollections processedInvoiceEntities = getInvoiceEntities().getProcessedInvoiceEntities();

        processedInvoiceEntities.getProcessedDeliveryNotes()
                .addAll((Collection<? extends PackingNote>) getInitialCollection(CustomerCollection.DELIVERYNOTE));

        processedInvoiceEntities.getProcessedSoilTickets()
                .addAll((Collection<? extends WeighingTicket>) getInitialCollection(CustomerCollection.SOILTICKET));

        processedInvoiceEntities.getProcessedCleanTickets()
                .addAll((Collection<? extends WeighingTicket>) getInitialCollection(CustomerCollection.CLEANTICKET));

        processedInvoiceEntities.getSalesHistoryLines()
                .addAll(
                        (Collection<? extends GarmentSalesHistory>) getInitialCollection(CustomerCollection.SALESHISTORYLINES));

        processedInvoiceEntities.getMiscLines()
                .addAll(
                        (Collection< ? extends MiscellaneousCharge>) getInitialCollection(CustomerCollection.MISCLINES));

        processedInvoiceEntities.getIssueHistories()
                .addAll(
                        (Collection<? extends IssueHistory>) getInitialCollection(CustomerCollection.ISSUEHISTORY));

        processedInvoiceEntities.getEmblemHistories()
                .addAll(
                        (Collection<? extends EmblemHistory>) getInitialCollection(CustomerCollection.EMBLEMHISTORY));

        processedInvoiceEntities.getRestockingLines()
                .addAll((Collection<? extends OutOfCirculationHistory>) getInitialCollection(CustomerCollection.RESTOCKINGLINES));

        processedInvoiceEntities.getRemainingValueLines()
                .addAll((Collection<? extends OutOfCirculationHistory>) getInitialCollection(CustomerCollection.REMAINING_VALUE));

        processedInvoiceEntities.getSqLeaseItemsLines()
                .addAll(
                        (Collection<? extends SQLease>) getInitialCollection(CustomerCollection.SQLEASEITEMSLINES));

        processedInvoiceEntities.getRepairLines()
                .addAll((Collection<? extends RepairHistory>) getInitialCollection(CustomerCollection.REPAIRLINES));

    }

    /**
     * The header comes from InvoiceHeaderCreator using the direct invoice frequency, and its end
     * date is set to the invoice date. The utility bean is fetched lazily on first use.
     * loadCustomerBillingInfo must run before the billing info is read, because it creates and
     * loads the debtor's billing info when missing. Without it, checkStatementSettings could
     * receive null. The invoice type becomes 9 for sample invoices and 1 otherwise, and the skip
     * variables are defined last, from the parameters and the invoice date.
     */
    @Override
    protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
        InvoiceHeader invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, invoiceParametersForCustomerDTO, getInvoiceEntities().getDirectInvoiceFrequency());
        invoiceHeader.setEndDate(invoiceHeader.getInvoiceDate());
        if (utilityBean == null) utilityBean = Main.getBean(CustomerInvoice_UtillityBean.class);
        utilityBean.setGarmentRentStop(invoiceHeader, getInvoiceEntities(), parentInvoiceGenerator);
        loadCustomerBillingInfo(invoiceHeader);
        CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();
        checkStatementSettings(customer, invoiceHeader, billingInfo);
        invoiceHeader.setInvoiceType((invoiceParametersForCustomerDTO.isSampleInvoice() ? 9 : 1)); //SAMPLE
        utilityBean.defineSkipVariables(invoiceParametersForCustomerDTO, getInvoiceEntities(), getSettingOrModule(), invoiceHeader.getInvoiceDate());
        return invoiceHeader;
    }

    /** Encapsulate the logic for validating the information for each customers.
     * Put your validations here. If we return <code>true</code> the customer data will be processed
     * otherwise it will be skipped
     *
     * @param customer Customer to be processed
     * @return TRUE is OK otherwise FALSE in order to skip the customer from processing.
     */ 
    @Override
    protected boolean validateCustomerAndLogInfo(RouteStop routeStop, Customer customer, Date invoiceDate) throws ServerArchipelException {
        // The steps run in order: per-customer reset, debug log, then the visit check. Details are
        // loaded only for visited customers, before the same-week duplicate check, so a customer
        // rejected by that check has still had its delivery days and tax data loaded. Returning
        // false skips the customer.
        actionsAfterSwitchingCustomer(customer);
        logCustomerInformation(customer);

        if (!isCustomerVisitedOrHasMovedStops(routeStop, customer, invoiceDate)) return false;



        initializeCustomerDetails(customer);

        if (checkIfExistsAnOtherGenerateInvoiceForThisWeek(customer, invoiceDate)) return false;


        return true;
    }

    /**
     * The per-customer entities are reset first, then the method returns without creating anything
     * when the wearer-inventory credit list is null or empty. Otherwise it copies the current
     * header, sets invoice type 4 and generates credit-loss lines on the copy. The copy is then
     * handed to InvoiceHeaderCreator, which may return null; in that case nothing is logged.
     */
    @Override
    protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
        InvoiceHeader creditLossInvoiceHeader = null;
        getInvoiceEntities().resetInvoiceEntitiesForCustomer();
        ArrayList<WearerInventory> wearerInvCredits = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WERERINVENTORY_CREDITS);
        if (null == wearerInvCredits || 0 == wearerInvCredits.size())
            return;

        creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
        creditLossInvoiceHeader.setInvoiceType(4);

        InvoiceLineCreditLoss l29 = Main.getBean(InvoiceLineCreditLoss.class);
        l29.doGenerateDirectLines(creditLossInvoiceHeader);

        InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
        creditLossInvoiceHeader = invoiceHeaderCreator.createCreditInvoiceRouteControlUS(getInvoiceEntities(), creditLossInvoiceHeader, parameters, getInvoiceEntities().getProcessedInvoiceEntities());
        if (null != creditLossInvoiceHeader)
            write_processLOG(new StringBuilder(TAB).append(TAB).append("Create loss credit invoice ").append(creditLossInvoiceHeader.getInvoiceNumber()).toString());
    }

    /**
     * Sets the header status from the invoice status map under key "1" and stores the header and
     * its lines through createInvoiceUS. The returned header replaces the field, so later steps
     * such as updateProcessedCustomerCollection work with the stored object.
     */
    @Override
    protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
        InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
        invoiceHeader.getCustomer().getNumber();
        invoiceHeader.setStatus(getInvoiceEntities().getStatusInvoice().get("1"));
        invoiceHeader = invoiceHeaderCreator.createInvoiceUS(invoiceHeader, getInvoiceEntities());
        return invoiceHeader;
    }

    /**
     * Writes warnings only and charges nothing. Any non-empty WEARERINVENTORIES list gets a
     * general warning followed by one detail line per inventory. Each entry is passed to
     * loadWearerInvntoryFromLists before its wearer, product, size and finishing codes are read.
     */
    private void showWINVWarnings(InvoiceParametersForCustomerDTO param, java.util.Date invoiceDate) throws ServerArchipelException {
        ArrayList<WearerInventory> wearerInventories = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WEARERINVENTORIES);
        ArrayList<WearerInventory> oldWInvLines = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.OLD_WEARERINV);

        if ((wearerInventories != null) && (0 != wearerInventories.size())) {
            write_warningLOG(TAB + TAB + " WARNING No lease charged for wearer inventories, please check if OK");
            for (WearerInventory wInv : wearerInventories) {
                loadWearerInvntoryFromLists(wInv);
                write_warningLOG(new StringBuilder(TAB).append(TAB).append(TAB).append("Wearer: ").append(wInv.getWearerEmployment().getWearer().getWearerNumber()).append(", Employment Seq: ").append(wInv.getWearerEmployment().getSequenceNumber())
                        .append(", Product: ").append(wInv.getProduct().getCode()).append(", Size Definition: ").append(wInv.getSizeDefinition().getCode()).append(", Finishing Method: ").append(
                                wInv.getFinishingMethod().getCode()).toString());
            }
        }
        // First pass over OLD_WEARERINV: an entry is reported when the comparison of its own
        // inactive date or its wearer's inactive date against the invoice date returns zero or
        // less. Reported entries are removed from the list through the iterator, and the section
        // header is written once, before the first of them.
        if (null != oldWInvLines && 0 != oldWInvLines.size()) {
            boolean inactiveWIMessageGiven = false;
            for (Iterator it = oldWInvLines.iterator(); it.hasNext();) {
                WearerInventory wInv = (WearerInventory) it.next();
                if (!(ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceDate) <= 0 || ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceDate) <= 0)) {
                    continue;
                }

                loadWearerInvntoryFromLists(wInv);
                if (!inactiveWIMessageGiven) {
                    write_warningLOG(TAB + TAB + "WARNING Wearer inventories (inactive) not found in product catalog:");
                    inactiveWIMessageGiven = true;
                }
                write_warningLOG(new StringBuilder(TAB).append(TAB).append(TAB).append("Wearer: ").append(wInv.getWearerEmployment().getWearer().getWearerNumber()).append(", Employment Seq: ").append(wInv.getWearerEmployment().getSequenceNumber())
                        .append(", Product: ").append(wInv.getProduct().getCode()).append(", Size Definition: ").append(wInv.getSizeDefinition().getCode()).append(", Finishing Method: ").append(
                                wInv.getFinishingMethod().getCode()).toString());
                it.remove();
            }
        }
        // Second pass over whatever the first pass left. Example: with three entries where one
        // passed the inactive test, that one was removed above, and the remaining two are listed
        // here with their replaced-item count from getCircInventory.
        if (null != oldWInvLines && 0 != oldWInvLines.size()) {
            boolean activeWIForReplacedItemsMessageGiven = false;
            for (Iterator it = oldWInvLines.iterator(); it.hasNext();) {
                WearerInventory wInv = (WearerInventory) it.next();
                loadWearerInvntoryFromLists(wInv);
                if (!activeWIForReplacedItemsMessageGiven) {
                    write_warningLOG(TAB + TAB + "WARNING Wearer inventories (active) not found in product catalog and have replaced items: ");
                    activeWIForReplacedItemsMessageGiven = true;
                }
                write_warningLOG(new StringBuilder(TAB).append(TAB).append(TAB).append("Wearer: ").append(wInv.getWearerEmployment().getWearer().getWearerNumber()).append(", Employment Seq: ").append(wInv.getWearerEmployment().getSequenceNumber()).
                        append(", Product: ").append(wInv.getProduct().getCode()).append(", Size Definition: ").append(wInv.getSizeDefinition().getCode()).append(", Finishing Method: ").
                        append(wInv.getFinishingMethod().getCode()).append(", no of replaced items: ").append(wInv.getCircInventory()).toString());

            }
        }
    }

    /**
     * A statement fee is considered only when line type 33 is defined, sendStatement equals 1 and
     * statements are not sent by e-mail. With no earlier statement date the flag stays false.
     * Otherwise it is true when no generated invoice exists between the last statement date and
     * this invoice date, for the customer's id when statements are per customer, or -1 when they
     * are not.
     */
    private void checkStatementSettings(Customer customer, InvoiceHeader invoiceHeader, CustomerBillingInfo billingInfo) throws ServerArchipelException {
        boolean addPrintStatementFee = false;
        boolean checkStatementSettings = isInvoiceLineTypeDefined(33) && (billingInfo.getSendStatement() == 1) && (!billingInfo.isSendStatementByEMail());
        if (checkStatementSettings) {
            java.sql.Date lastStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(customer.getID());
            if (lastStatementDate != null) {
                long delToCustomerID = (billingInfo.isStatementPerCustomer() ? invoiceHeader.getCustomer().getID() : -1);
                addPrintStatementFee = !pdInvoiceHeader.existsGeneratedInvoiceInPeriod(billingInfo.getID(), lastStatementDate, invoiceHeader.getInvoiceDate(), delToCustomerID);
            }
        }
    }

    /**
     * Reuses the billing info already attached to the debtor. When none is attached, a new one
     * keyed by the debtor id is loaded. The result is set back on the debtor in both cases.
     */
    private void loadCustomerBillingInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();
        if (billingInfo == null) {
            billingInfo = new CustomerBillingInfo(invoiceHeader.getDebtor().getID());
            pdCustomerBillingInfo.loadInfo(billingInfo);
        }
        invoiceHeader.getDebtor().setCustomerBillingInfo(billingInfo);
    }

    /**
     * Loads delivery days with kind 2 for garments and 1 for linen, plus the product-size
     * surcharge flag. Both delivery-day lists are logged at debug level 6. The state, city and
     * county tax records are loaded only when present; city and county share the same loader.
     */
    private void initializeCustomerDetails(Customer customer) throws ServerArchipelException {
        customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
        customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));
        customer.setUseProdSizeSurchargePricing(pdCustomer.getUseProdSizeSurchargePricing(customer.getID()));
        parentInvoiceGenerator.writeDebugMessage(6, "Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays());
        parentInvoiceGenerator.writeDebugMessage(6, "Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays());

        if (customer.getStates() != null) {
            pdStates.loadInfo(customer.getStates());
        }

        if (customer.getCityTaxAuthority() != null) {
            pdCityCounty.load(customer.getCityTaxAuthority());
        }
        if (customer.getCountyTaxAuthority() != null) {
            pdCityCounty.load(customer.getCountyTaxAuthority());
        }

        //budget protection
        if (isInvoiceLineTypeDefined(11)
                && getSettingOrModule().isModuleBudgetProtection()
                && customer.getCustomerBudgetProtection() != null) {

            pdCustomerBudgetProtection.loadInfo(customer.getCustomerBudgetProtection());
        }
    }

    /**
     * Logs the stop and customer, then asks DeliverySchemeProcedures whether the customer was
     * visited or moved on the invoice date. Any exception is logged with its message and turned
     * into false, so a failing lookup skips this customer instead of stopping the run.
     */
    private boolean isCustomerVisitedOrHasMovedStops(RouteStop routeStop, Customer customer, Date invoiceDate) {
        parentInvoiceGenerator.writeProcessLOG(new StringBuilder("Process Route Stop ").append(routeStop.getStopNumber()).append(", Customer ").append(customer.getNumber()).toString());
        parentInvoiceGenerator.writeDebugMessage(2, "Garment Rent Specification: " + customer.getGarmentRentSpecification());
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            if (deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(invoiceDate, customer.getID(), true, false)) {
                return true;
            } else {
                parentInvoiceGenerator.writeProcessLOG(new StringBuilder(TAB).append(TAB).append("Customer ").append(customer.getNumber()).append(": ").append("Customer is not visited on this date").toString());
                return false;
            }
        } catch (Exception ex) {
            parentInvoiceGenerator.writeProcessLOG(new StringBuilder(TAB).append(TAB).append(ex.getMessage()).toString());
            return false;
        }
    }
    /**
     * The weighing-ticket status under key "30" is fetched before the switch, but only the four
     * ticket cases use it. Clean and soil tickets share the same queries and differ only in the
     * boolean passed as third argument: false for clean, true for soil. Any key not listed throws
     * IllegalArgumentException naming this class.
     */
    @Override
    protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
        final InvoiceParametersForCustomerDTO param = getParam();
        final Customer customer = param.getCustomer();
        final Date invoiceDate = getGlobalParam().getInvoiceDate();
        final Status statusWTicket = getInvoiceEntities().getStatusWeighingTicket().get("30");

        switch (name) {
        case ARTRANSACTION:
            return pdARTransaction.getOutstandCashDelayTransactions(customer.getDebtor().getID(), customer.getID());
        case CLEANTICKET:
            return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(), false, session.getCurrentBusinessUnit().getID(), invoiceDate, false);
        case CLEANTICKETLINES:
            return pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(), false, session.getCurrentBusinessUnit().getID(), invoiceDate);
        case DELIVERYNOTE:
            return getDeliveryNotes(param, customer, invoiceDate);
        case DELIVERYSCAN_FOR_WASH:
            return getDeliveryScanForWash(param, customer);
        case EMBLEMHISTORY:
            return pdEmblemHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
        case INSURANCELINES_PER_PSFM:
            return getInsuranceLines(customer, invoiceDate);
        case ISSUEHISTORY:
            return pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
        case ISSUEHISTORY_FOR_SPECIALSIZECHARGE:
            return pdIssueHistory.getLinesToInvoiceForSpecialSize(session.getCurrentBusinessUnit(), customer, invoiceDate);
        // The two unique and non-unique MBYO cases wrap whatever the data-access object returns as
        // the single element of a new list, so the result always has size one; MBYO_NONGARMENTS
        // returns the query result directly.
        case MBYO_UNIQUE_GARMENTS:
            List list = new ArrayList();
            list.add(pdUniqueItemMBYO.getLinesToInvoice(customer.getID(), invoiceDate));
            return list;
        case MBYO_NONUNIQUE_GARMENTS:
            list = new ArrayList();
            list.add(pdNonUniqueItemMBYO.getLinesToInvoice(customer.getID(), invoiceDate));
            return list;
        case MBYO_NONGARMENTS:
            return pdNonGarmentMBYO.getLinesToInvoice(customer.getID(), invoiceDate);
        case MISCLINES:
            return pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(), 0, session.getCurrentBusinessUnit().getID(), invoiceDate);
        // OLD_PLPC and SALES_NOTES fall through to the same product-list loss-charge query.
        case OLD_PLPC:
        case SALES_NOTES:
            return pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, invoiceDate, getInvoiceEntities().getPlantLanguage().getID());
        // The last argument is true only when the integer system setting CHARGELOSSUSINGSTAY
        // equals 1; updateInvoiceSourceDocuments reads the same setting when marking losses.
        case OLD_WEARERINV:
            return  pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(),invoiceDate, getSettingOrModule().getWeeksWarnLossCharge(),false,null, getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY")==1);
        case PLPC:
            return pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate, getInvoiceEntities().getPlantLanguage().getID());
        case REMAINING_VALUE:
            return getRemainValueLines(customer, invoiceDate);
        case REPAIRLINES:
            return pdRepairHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
        case REPL_WI_ID:
            return getRepl_WI_IDs(param, invoiceDate);
        case RESTOCKINGLINES:
            return pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate, 2, false);
        case SALES_CREDIT_NOTELINES:
            return getSalesAndCreditNoteLines(param, customer);
        case SALESHISTORYLINES:
            return pdGarmentSalesHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
        case SOILTICKET:
            return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(), true, session.getCurrentBusinessUnit().getID(), invoiceDate, false);
        case SOILTICKETLINES:
            return pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(), true, session.getCurrentBusinessUnit().getID(), invoiceDate);
        // When line type 22 is defined, the status-quo lease process is run for the customer
        // first, so the lease lines read afterwards include its output.
        case SQLEASEITEMSLINES:
            if (isInvoiceLineTypeDefined(22)) {
                StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);
                sqProcess.runSQLeaseFromInvoicing(customer.getID());
            }
            return pdSQLease.getLinesToInvoiceForCustomer(customer.getID(), session.getCurrentBusinessUnit().getID());
        case WEARERINVENTORIES:
            return getWearerInventories(param, customer, invoiceDate);
        case WEARERINVENTORIES_FOR_WASH:
            return pdWearerInventory.getWearerInvForLeaseWashToInvoice(customer.getID(), invoiceDate, getSettingOrModule().isModuleDeliveredQtyPerInventory());                                    
        case WEIGHINGCATEGORYPERCUSTOMER:
            return pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
        case WERERINVENTORY_CREDITS:
            return pdWearerInventory.getAllWearerInventoriesWithCredits(customer.getID());
                 default:
            throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + this.getClass().getName() + ".collect method");
        }
    }
    /**
     * Returns null, not an empty list, when nothing applies. With US delivery days the lines are
     * built only when the customer is billed on the invoice date. Without them, they are built
     * only when no other invoice was generated this week. Example: US delivery days on, billed
     * that day, insurance method 2, gives the maximum-inventory query; method 1 gives the
     * in-circulation query.
     */
    private ArrayList<CustomerProdSizeFM> getInsuranceLines(Customer customer, Date invoiceDate) throws ServerArchipelException {
        ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = null;
        if (getSettingOrModule().isDeliveryDaysUS()) {
            if (isBilledOnDay(customer, invoiceDate)) {
                if (getSettingOrModule().getInvoiceInsuranceMethod() == 1) {
                    insuranceLinesPerPSFM = pdWearerInventory.getInCircInventoryPerPSFM(customer.getID(), invoiceDate);
            } else {
                insuranceLinesPerPSFM = pdWearerInventory.getMaxInventoryPerPSFM(customer.getID(), invoiceDate);
            }
        }
        } else {
            if (!checkIfExistsAnOtherGenerateInvoiceForThisWeek(customer, invoiceDate)) {
            if (getSettingOrModule().getInvoiceInsuranceMethod() == 1) {
                insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM(customer.getID(), invoiceDate);
            } else {
                insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM_MaxQty(customer.getID(), invoiceDate);
            }
        }
    }
        return insuranceLinesPerPSFM;
    }

    /**
     * Remaining-value lines accept charge types 1, 4 and 3 with the final flag true, while
     * restocking in collect passes the single type 2 with false.
     */
    private List<?> getRemainValueLines(Customer customer, Date invoiceDate) throws ServerArchipelException {
        ArrayList<Integer> allowedChargeTypes = new ArrayList<Integer>();
        allowedChargeTypes.add(Integer.valueOf(1));
        allowedChargeTypes.add(Integer.valueOf(4));
        allowedChargeTypes.add(Integer.valueOf(3));
        return pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate, allowedChargeTypes, true);
    }

    /**
     * Route checking is turned off only when US delivery days are on and the direct-invoice
     * handling-charges setting is 1 or 2. Example: handling charges 2 with US delivery days gives
     * false; handling charges 0 keeps it true. The route control's route must be non-null. Emblems
     * are included when the sales-note emblem setting equals 1.
     */
    private List<?> getSalesAndCreditNoteLines(final InvoiceParametersForCustomerDTO param, final Customer customer) throws ServerArchipelException {
        boolean shouldCheckRoute = true;
        if ((getSettingOrModule().isDeliveryDaysUS() && (getSettingOrModule().getDirectInvoiceHandlingCharges() == 1
                || getSettingOrModule().getDirectInvoiceHandlingCharges() == 2))) {
            shouldCheckRoute = false;
        }
        RouteControl routeControl = param.getRouteControl();
        return pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(session.getCurrentBusinessUnit(), customer, routeControl.getRoute().getID(), false, getSettingOrModule().getSettingEmblemsOnSalesNote() == 1, shouldCheckRoute);
    }

    /**
     * Copies the DELIVERYNOTE collection into a new list before handing it to the delivery-scan
     * query, so that query does not receive the collection object itself.
     */
    private List<?> getDeliveryScanForWash(InvoiceParametersForCustomerDTO param, Customer customer) throws ServerArchipelException {        
        ArrayList<PackingNote> deliveryNotes = new ArrayList<PackingNote>();
        deliveryNotes.addAll((Collection<? extends PackingNote>) getInitialCollection(CustomerCollection.DELIVERYNOTE));
        return pdDeliveryScan.getDeliveryScansPerWearerToInvoice(deliveryNotes,getInvoiceEntities().getPlantLanguage().getID(),customer);        
    }
    
  
    /**
     * The WMU flag passed to the query is true only for a WMU company whose garment rent
     * specification is 1, 2, 3, 4 or 6. Example: specification 5 or 0 gives false even for a WMU
     * company.
     */
    private List<?> getWearerInventories(InvoiceParametersForCustomerDTO param, Customer customer, Date invoiceDate) throws ServerArchipelException {
        final RouteControl routeControl = param.getRouteControl();
        boolean allGarmentRentSecification = (customer.getGarmentRentSpecification() == 1 ||
                customer.getGarmentRentSpecification() == 2 ||
                customer.getGarmentRentSpecification() == 3 ||
                customer.getGarmentRentSpecification() == 4 ||
                customer.getGarmentRentSpecification() == 6);
        final boolean sampleInvoice = param.isSampleInvoice();

        return pdWearerInventory.getWearerInvToInvoice(customer.getID(), invoiceDate, false, routeControl.getDrivingDate(), getSettingOrModule().isForCompanyWMU() && allGarmentRentSecification, null, sampleInvoice, getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY")==1);
    }

    /**
     * Returns the ids of replacing wearer inventories that are not to be invoiced yet, and never
     * returns null. The list stays empty unless replaced products are charged and the customer has
     * wearer inventories.
     */
    private List<?> getRepl_WI_IDs(InvoiceParametersForCustomerDTO param, Date invoiceDate) throws ServerArchipelException {
        ArrayList<WearerInventory> wearerInventories = new ArrayList<WearerInventory>();
        wearerInventories.addAll((Collection<? extends WearerInventory>) getInitialCollection(CustomerCollection.WEARERINVENTORIES));

        ArrayList<Long> notInvoicedReplacingWI = new ArrayList<Long>();
        if (getSettingOrModule().isChargeReplacedProduct() && wearerInventories.size() > 0) {
            // sort inventories: first those that needs to replace then ordinary ones
            Collections.sort(wearerInventories, new MyWearerInventoryComparator());
            // Only inventories marked "Y" are examined. Their replacement id counts when it is
            // positive and has no invoiceable items in circulation before the invoice date. The
            // contains check keeps one id when several inventories share the same replacement.
            for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
                WearerInventory wInventory = (WearerInventory) it.next();
                if ("Y".equals(wInventory.getReplStillToBeCharged())) {
                    //replacementWearerInventory
                    long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
                    if (replWiID > 0) {
                        //the charge of wearer inventory will be done only if it has items in circulation before invoice date
                        boolean considerRepl = pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceDate);
                        if (!considerRepl && !notInvoicedReplacingWI.contains(replWiID)) {
                            notInvoicedReplacingWI.add(replWiID);                            
                        }
                    }                    
                }
            }
            return notInvoicedReplacingWI;
        }
        return notInvoicedReplacingWI;
    }

    /***
     * write here your code for performing actions with the customer before processing it
     * and add specifics lists to <code>emptyBasicInfoListsPerCustomer</code>
     * @param customer
     * @throws ServerArchipelException
     */
    protected void actionsAfterSwitchingCustomer(Customer customer) throws ServerArchipelException {
        // Called first in validateCustomerAndLogInfo, before any logging or lookup for the new
        // customer.
        emptyBasicInfoListsPerCustomer();

    }

    private void emptyBasicInfoListsPerCustomer() {
    }

    private void emptyBasicInfoLists() {
    }

    /**
     * Returns at once when the debug level is 0; otherwise writes at the current level. Any
     * exception, such as one from a null invoice frequency, currency or language, is only logged
     * and not rethrown, so the logging step cannot stop invoicing. Locker management is printed
     * only when present.
     */
    private void logCustomerInformation(Customer customer) throws ServerArchipelException {
        try {
            if (getSettingOrModule().getDEBUG_LEVEL() == 0) return; //don't run this if we have log off

            parentInvoiceGenerator.writeDebugMessage(
                    getSettingOrModule().getDEBUG_LEVEL(),
                    "Customer information: " + "DateActive =" + customer.getDateActive() + ";DateInactive = " + customer.getDateInactive() + ";\n"
                    + "                    SPLITINVOICES = " + customer.getSplitInvoices() + ";\n"
                    + "                    INVOICEADDRESS = " + customer.getInvoiceAddress() + ";\n"
                    + "                    InvoiceFrequency = " + customer.getInvoiceFrequency().getID() + ";\n"
                    + "                    Extraname1 = " + customer.getExtraname1() + ";Extraname2 = " + customer.getExtraname2() + ";\n"
                    + "                    GarmentRentSpecification = " + customer.getGarmentRentSpecification() + ";\n"
                    + "                    Currency:CODE = " + customer.getCurrency().getCode() + ";Decimals = " + customer.getCurrency().getDecimals() + ";InvAmtDecimals = " + customer.getCurrency().getInvoiceAmountDecimals() + ";\n"
                    + "                    LanguageID = " + customer.getLanguage().getID() + ";\n"
                    + "                    RentPeriod = " + customer.getRentPeriod() + ";\n"
                    + "                    EmblemSpecification = " + customer.getEmblemSpecification() + ";\n"
                    + "                    InsurancePriceType = " + customer.getInsurancePriceType() + ";\n"
                    + "                    GarmentInsurance = " + customer.getGarmentInsurance() + ";\n"
                    + "                    States=" + customer.getStates() + ";CityTaxAuthority = " + customer.getCityTaxAuthority() + ";CountyTaxAuthority = " + customer.getCountyTaxAuthority() + ";\n"
                    + "                    MinimumInvoiceAmount = " + customer.getMinimumInvoiceAmount() + ";\n"
                    + "                    DirectInvDeliveries = " + customer.isDirectInvDeliveries()
                    + ((customer.getCustomerLockerManagement() != null)
                    ? "\n                    CustomerLockerManagement: ChargeRent =" + customer.getCustomerLockerManagement().getChargeRent()
                    + ";FixedNumberBank =" + customer.getCustomerLockerManagement().getFixedNumberBank()
                    + ";ChargeService =" + customer.getCustomerLockerManagement().getChargeService()
                    : "\n                    CustomerLockerManagement = NULL ")
                    );
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }

    /**
     * Delegates to the per-customer reset of the shared invoice entities, the same reset used at
     * the start of the credit-loss invoice.
     */
    @Override
    protected void resetInvoiceEntities() {
        getInvoiceEntities().resetInvoiceEntitiesForCustomer();
    }

    /** Update invoiced source documents for the customer.
     * Put your logic here for updating invoiced entities
     *
     * @param processedInvoiceEntities Processed entities for customer
     * @param invoiceHeader Current invoice header
     */
    @Override
    protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
        // Sample invoices only get a sample invoice number, and the invoice number is set to the
        // header id. No source document is marked invoiced on this path, so those documents are
        // still returned by later runs.
        if (parameters.isSampleInvoice()) {
            pdInvoiceHeader.updateSampleInvoiceNumber(invoiceHeader);
            invoiceHeader.setInvoiceNumber(invoiceHeader.getID());
        } else {
            updateInvoiceSourceDocuments(processedInvoiceEntities, invoiceHeader, getInvoiceEntities(), parameters.getRouteControl());
        }
    }

    /**
     * Marks every processed source collection with this invoice. Delivery notes use the BM4
     * routine when BM4 is billed on B days only (setting 1), otherwise the plain update. Tickets,
     * misc lines, lease and stock-charge lines are always marked. Sales history, issue, emblem,
     * restocking, remaining-value and repair lines depend on the handling-charge skip flags set
     * when the header was created.
     */
    private void updateInvoiceSourceDocuments(ProcessedCustomerCollections processedInvoiceEntities, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, RouteControl routeControl) throws ServerArchipelException {
        if (processedInvoiceEntities.getProcessedDeliveryNotes() != null) {
            //update delivery notes and delivery note lines if BM4 is billed on B day only
            if (getSettingOrModule().getBm4BillOnBDayOnly() == 1) {
                updateDeliveryNotesForBM4(processedInvoiceEntities, invoiceHeader);
            } else {
                pdPackingNote.setDeliveryNotesToInvoiced(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader);
            }
        }

        pdWeighingTicket.setWeighingTicketsToInvoiced(processedInvoiceEntities.getProcessedSoilTickets(), invoiceHeader);
        pdWeighingTicket.setWeighingTicketsToInvoiced(processedInvoiceEntities.getProcessedCleanTickets(), invoiceHeader);

        if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
            pdGarmentSalesHistory.setLinesToInvoiced(processedInvoiceEntities.getSalesHistoryLines(), invoiceHeader);
        }
        
        // Set Charged Items Swing Suits Wearer Inventories 
        pdWearerInventory.updateSwingSuitSetCharged(processedInvoiceEntities.getProcessedWearerInventories(), (short) 1, (short) 2);
        // Set Replacement Still to be Charged on Wearer Inventories
        pdWearerInventory.updateReplStillToBeCharged(processedInvoiceEntities.getProcessedWearerInventories());

        pdMiscellaneousCharge.setLinesToInvoiced(processedInvoiceEntities.getMiscLines(), invoiceHeader);
        // Cancelled miscellaneous lines are marked against this invoice as well, separately from
        // the processed misc lines.
        pdMiscellaneousCharge.setCancelledLinesToInvoiced(invoiceHeader);

        // Regular issue histories pass false and the special-size charge histories pass true to
        // the same update.
        if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) { //depends on the leasing settings
            pdIssueHistory.setLinesToInvoiced(processedInvoiceEntities.getIssueHistories(), invoiceHeader, false);
            pdIssueHistory.setLinesToInvoiced(processedInvoiceEntities.getIssueHistoriesForSpecialSizeCharge(), invoiceHeader, true);

            pdEmblemHistory.setLinesToInvoiced(processedInvoiceEntities.getEmblemHistories(), invoiceHeader);
            pdOutOfCirculationHistory.setLinesToInvoiced(processedInvoiceEntities.getRestockingLines(), invoiceHeader);
        }
        if (!invoiceEntities.isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
            pdOutOfCirculationHistory.setLinesToInvoiced(processedInvoiceEntities.getRemainingValueLines(), invoiceHeader);
        }
        pdSQLease.setLinesToInvoiced(processedInvoiceEntities.getSqLeaseItemsLines(), invoiceHeader);
        pdSQStockCharge.setLinesToInvoiced(invoiceHeader.getCustomer().getID(), session.getCurrentBusinessUnit().getID(), invoiceHeader.getID());

        if (!invoiceEntities.isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
            pdRepairHistory.setLinesToInvoiced(processedInvoiceEntities.getRepairLines(), invoiceHeader);
        }

        pdWearerInventory.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventories());
        // Read from the same CHARGELOSSUSINGSTAY setting that collect used when selecting loss
        // lines, so items are marked the way their losses were chosen.
        boolean updateBasedOnStay = getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1;
        pdUniqueItemFixedInfo.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventories(), updateBasedOnStay);

        // Loss-decrease updates for fixed-info, non-pool and non-unique items all sit behind the
        // garment handling-charge skip flag, while the plain loss updates run unconditionally.
        if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) { //depends on the leasing settings
            pdUniqueItemFixedInfo.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(), invoiceHeader.getInvoiceDate(), updateBasedOnStay, false);
        }

        pdUniqueItem.updateLossInvoiceLine(processedInvoiceEntities.getProcessedLossWearerInventoriesR(), invoiceHeader.getInvoiceDate());
        pdUniqueItemNonPool.updateChargedForLoss(processedInvoiceEntities.getProcessedLossWearerInventories(), processedInvoiceEntities.getProcessedLossWearerInventoriesR(), invoiceHeader.getInvoiceDate(), updateBasedOnStay);
        if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
            pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(), invoiceHeader.getInvoiceDate(), updateBasedOnStay);
        }

        pdNonUniqueItem.updateChargedForLoss(processedInvoiceEntities.getProcessedLossWearerInventories(), processedInvoiceEntities.getProcessedLossWearerInventoriesR(), invoiceHeader.getInvoiceDate());
        if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) { //depends on the leasing settings
            pdNonUniqueItem.updateChargedForLossDecreaseInv(processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(), invoiceHeader.getInvoiceDate());
        }

        // Delivered-quantity lines are tied to the invoice id and the route's driving date;
        // work-order lines and the sales history of work orders are then marked from the same
        // processed sales and credit notes.
        pdDeliveredQtyPerInventory.setLinesToInvoiced(invoiceHeader.getID(), processedInvoiceEntities.getProcessedWearerInventoriesForDeliveredQty(), routeControl.getDrivingDate());
        //update to invoiced on WO Lines - sales and credit notes
        pdWorkOrder.setLinesToInvoiced(processedInvoiceEntities.getSalesAndCreditNotesInvoiced(), invoiceHeader);
        pdGarmentSalesHistory.setLinesToInvoicedForWO(processedInvoiceEntities.getSalesAndCreditNotesInvoiced(), invoiceHeader);

        
        // The route control gets status 2, and the invoice amounts are added to the totals for its
        // payment method. Example: payment method 1 with a pre-billed amount of 50 adds 50 to both
        // the COD pre-billed and COD pay-this-amount totals. Payment method 2 feeds the charge
        // totals, and any other method adds nothing.
        routeControl.setInvoicesGenStatus(2);
        if (invoiceHeader.getCustomer().getPaymentMethod() == 1) {
            routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled() + invoiceHeader.getPreBilledAmount());
            routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt() + invoiceHeader.getPreBilledAmount());
            routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj() + invoiceHeader.getTotalPlusAdjustment());
            routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj() + invoiceHeader.getTotalMinusAdjustment());
        }
        if (invoiceHeader.getCustomer().getPaymentMethod() == 2) {
            routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled() + invoiceHeader.getPreBilledAmount());
            routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt() + invoiceHeader.getPreBilledAmount());
            routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj() + invoiceHeader.getTotalPlusAdjustment());
            routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj() + invoiceHeader.getTotalMinusAdjustment());
        }
        // Buyout lines are marked only when the MERCHANDISEBUYOUTCHARGE module is present, reading
        // the processed lists through the invoiceEntities parameter.
        if (hasModule("MERCHANDISEBUYOUTCHARGE")) {
            pdUniqueItemMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedUniqueItemMBYO());
            pdNonUniqueItemMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedNonUniqueItemMBYO());
            pdNonGarmentMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedNonGarmentItemMBYO());
        }

        // The final invoice number is drawn from the sequence with the SEQ_CONSIGNMENT_ prefix,
        // after all source documents have been marked.
        pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, "SEQ_CONSIGNMENT_");

        // Audit changes are written only with the customer-audit module and US delivery days on.
        // The linen delivery days (kind 1) are scanned for type 'B' entries whose day number
        // equals the invoice date's day of week. The update runs once for each matching entry.
        if (getSettingOrModule().isModuleCUSTOMERAUDITREPORTS() && getSettingOrModule().isDeliveryDaysUS()) {
            //update wearer's changes for new invoice
            ArrayList deliveryDays = pdCustomer.loadDeliveryDays(invoiceHeader.getCustomer().getID(), 1);
            int day = ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
            if (deliveryDays != null && deliveryDays.size() > 0) {
                Iterator it = deliveryDays.iterator();
                while (it.hasNext()) {
                    //customer has linen deliveries so we have to check if the invoice date is a B day
                    DeliveryDay dd = (DeliveryDay) it.next();
                    if (dd.getDeliveryType() == 'B') {
                        if (dd.getDayNumber() == day) {
                            pdInvoiceHeader.updateChanges_Customer_Wearer(invoiceHeader.getID(), invoiceHeader.getCustomer().getID());
                        }
                    }
                }
            }
        }
    }

    /** Used when BM4 is billed on B day only: marks the processed delivery notes as invoiced,
     * links them to the invoice header, refreshes the invoice header of the delivered wash lines
     * and marks the packing note containers as invoiced.
     *
     * @param processedInvoiceEntities Processed Invoice Entities for customer
     * @param invoiceHeader Current invoce header
     * @throws ServerArchipelException
     */
    private void updateDeliveryNotesForBM4(ProcessedCustomerCollections processedInvoiceEntities, InvoiceHeader invoiceHeader) throws ServerArchipelException {

        pdPackingNote.updateDeliveryNotesToInvoiced(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader);
        pdPackingNote.insertPNLForInvoiceHeader(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader);

        // The remove call runs before the update call for the same invoice id, so the wash-line
        // links are set after any existing links to this invoice are removed.
        pdPackingNoteLine.removeInvoiceHeaderForDeliveredWashLines(invoiceHeader.getID());
        pdPackingNoteLine.updateInvoiceHeaderForDeliveredWashLines(invoiceHeader.getID());

        pdPackingNote.updatePackingNoteContainerToInvoiced(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader);
    }

    /**
     * Orders inventories by replStillToBeCharged: "Y" first, then "N", then null. Example: values
     * "N", null, "Y" sort to "Y", "N", null. Equal values compare as 0.
     */
    protected static class MyWearerInventoryComparator implements Comparator, Serializable {

        @Override
        public int compare(Object o1, Object o2) {
            WearerInventory wi1 = (WearerInventory) o1;
            WearerInventory wi2 = (WearerInventory) o2;
            if ("Y".equals(wi1.getReplStillToBeCharged()) && !"Y".equals(wi2.getReplStillToBeCharged())) {
                return -1;
            } else if ("N".equals(wi1.getReplStillToBeCharged()) && wi2.getReplStillToBeCharged() == null) {
                return -1;
            } else if (wi1.getReplStillToBeCharged() == null && wi2.getReplStillToBeCharged() != null) {
                return 1;
            } else if ("N".equals(wi1.getReplStillToBeCharged()) && "Y".equals(wi2.getReplStillToBeCharged())) {
                return 1;
            }
            return 0;
        }
    }
}
