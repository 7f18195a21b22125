package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
@Deprecated
public class InvoiceDirectGenerator extends AbstractInvoiceGenerator_OldMechanism
{
  private ScheduledProcessLogFile logProcessing = null;
  private int testCount = 0;
  private boolean washOnWearerLevel;
  private boolean hasDeliveredQtyPerInventory;
  private int directInvoiceHandlingCharges;
  private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false; //reset that flag every time you process a customer
  private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false; //reset that flag every time you process a customer
  private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false; //reset that flag every time you process a customer
  private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false; //reset that flag every time you process a customer
  private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false; //reset that flag every time you process a customer
  private boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false; //reset that flag every time you process a customer
  private boolean settlementActive;
  private boolean fullUseDeliveryNote;
  private int useBillToAddress;
  private boolean isAUS;
  private boolean chargeReplacedProduct;
  private Date lastCustomerInvoicedBillingDate;

  /**
   * Orders inventories by the replacement flag: "Y" first, then "N", then null. Sorting this way
   * lets the replacement check that follows meet every charge-pending record before the others.
   * The ordering does not cover every pair of values, such as "Y" against null when reversed, so
   * the result depends on the order in which the sort compares elements.
   */
  protected static class MyWearerInventoryComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			WearerInventory wi1 = (WearerInventory) o1;
			WearerInventory wi2 = (WearerInventory) o2;
			// A "Y" record sorts before any record whose flag is not "Y", including null.
			if ("Y".equals(wi1.getReplStillToBeCharged()) && !"Y".equals(wi2.getReplStillToBeCharged())) return -1;
			// An "N" record sorts before a null record.
			if ("N".equals(wi1.getReplStillToBeCharged()) && wi2.getReplStillToBeCharged() == null) return -1;
			// A null record sorts after any non-null record.
			if (wi1.getReplStillToBeCharged() == null && wi2.getReplStillToBeCharged() != null) return 1;
			// An "N" record sorts after a "Y" record. Every other pair, including equal flags,
			// counts as equal.
			if ("N".equals(wi1.getReplStillToBeCharged()) && "Y".equals(wi2.getReplStillToBeCharged())) return 1;
			return 0;
		}
	}

    /**
     * Builds one direct invoice for one customer at one route stop. The steps run in order: check
     * the visit, load the master data, fetch the source lines of every enabled line type, turn
     * them into invoice lines, add special charge, minimum amount, finance and tax lines, then
     * persist. Returns null when the customer is not visited on the date or the visit check
     * throws. Otherwise it returns the header, even when no lines were found and nothing was
     * persisted. A separate loss credit invoice may be created as a side effect.
     */
    protected InvoiceHeader generateInvoice(ProxyCallbackProgressListener proxyPL, InvoiceFrequency invoiceFrequency, RouteControl routeControl, RouteStop routeStop, Stop stop, Customer customer, Date invoiceDate, boolean doCommit, boolean sampleInvoice) throws ServerArchipelException
    {
	ProductListPerCustomer plpc;
	WearerInventory wINV;
	// Counts every call on this prototype-scoped instance. It is never reset in this method.
	testCount++;

    // This must run before any per-customer work, so that state left over from the previous
    // customer is switched first.
    actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);

    showMessage(proxyPL, logProcessing,   "\tProcess Route Stop " +routeStop.getStopNumber() + ", Customer " +customer.getNumber()  );
    showDebugMessage(proxyPL, logProcessing,   2, "Garment Rent Specification: " + customer.getGarmentRentSpecification()  );

    /*
     *        1. Check if customer is visited or has moved in stop
     */
    try {
          // Any exception from the visit check is downgraded to a warning and the customer is
          // skipped, so one bad customer does not stop the run.
          if (!deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(invoiceDate, customer.getID(), true)){
            showWarningMessage( proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": "+"Customer is not visited on this date");
            return null;
          }
        } catch (Exception ex) {
          showWarningMessage(proxyPL, logProcessing,   "\t\t" + ex.getMessage() );
          return null;
    }


      /*
       *        2. Get delivery days for customer
       */
      customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
      // The codes 2 and 1 select garment and linen delivery days respectively, matching the debug
      // lines below.
      customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 1));

      showDebugMessage(proxyPL, logProcessing,   6, "Customer GARMENT DELIVERY DAYS=" + customer.getGarmentDeliveryDays()  );
      showDebugMessage(proxyPL, logProcessing,   6, "Customer LINNEN DELIVERY DAYS=" + customer.getLinenDeliveryDays()  );

      /*
       *        3. Get taxes percentage
       */
      if (customer.getStates() != null)
      {
        // The tax sources are loaded only when the customer references them. A null state or tax
        // authority leaves the previously loaded data untouched.
        pdStates.loadInfo(customer.getStates());
      }
      if (customer.getCityTaxAuthority() != null)
      {
        pdCityCounty.load(customer.getCityTaxAuthority());
      }
      if (customer.getCountyTaxAuthority() != null)
      {
        pdCityCounty.load(customer.getCountyTaxAuthority());
      }
      // Budget protection data is needed only when line type 11 exists, budget protection is on,
      // and the customer has a record.
      if (isInvoiceLineTypeDefined(11) && hasBudgetProtection && customer.getCustomerBudgetProtection()!=null){
          pdCustomerBudgetProtection.loadInfo(customer.getCustomerBudgetProtection());
      }

      /*
       *                 4. Create invoice header
       */
      Address address = (useBillToAddress == 1)? customer.getVisitAddress(): customer.getDebtor().getInvoiceAddress();

      //the same invoiceDate is used for all three dates
      InvoiceHeader invoiceHeader = createInvoiceHeader(
      																					customer,
      																					address,
      																					invoiceFrequency,
      																					routeControl,
      																					routeStop,
      																					stop,
      																					session.getCurrentBusinessUnit(),
      																					1,
      																					invoiceDate,
      																					invoiceDate,
      																					invoiceDate,
      																					null,
      																					null,
      																					null);
      // A sample invoice gets document type 8 and invoice type 9. This flag later also switches
      // persistence to the sample numbering branch.
      if(sampleInvoice){
        invoiceHeader.setDocumentType(8);
        invoiceHeader.setInvoiceType(9);
      }


      //check if you are in rent stop period
      boolean garmentRentStop = pdTemporaryGarmentRentStop.isDateInStopPeriod(customer.getID(), invoiceHeader.getInvoiceDate());
      if (garmentRentStop){
        showDebugMessage(proxyPL, logProcessing,   2, "Customer is in rent stop period"  );
      }


      // The weekly duplicate check runs only outside US delivery days. On US delivery days the
      // value stays false, so insurance there is gated by the billing day instead.
      boolean existsAnotherInvoice = false; //only checked when not on US delivery days
      if (!deliveryDaysUS ){
          // The check spans the calendar week of the invoice date. A result of -1 means no invoice
          // was found, so any value above -1 means one already exists.
          existsAnotherInvoice = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(), ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()),ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate())) > -1;
      }
      if (existsAnotherInvoice) {
        showDebugMessage(proxyPL, logProcessing,   2, "Another invoice found this week"  );
      }


      /*
       *                 5. Get CustomerBillingInfo
       */
      CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();
      // Billing info is loaded lazily and cached on the debtor, so later customers of the same
      // debtor reuse it.
      if(billingInfo == null){
        billingInfo = new CustomerBillingInfo(invoiceHeader.getDebtor().getID());
        pdCustomerBillingInfo.loadInfo(billingInfo);
        invoiceHeader.getDebtor().setCustomerBillingInfo(billingInfo);
      }

      boolean addPrintStatementFee = false;
      // The statement fee only applies when line type 33 exists and statements are sent, but not
      // by e-mail.
      boolean checkStatementSettings = isInvoiceLineTypeDefined(33) && billingInfo.getSendStatement() == 1 && !billingInfo.isSendStatementByEMail();
      if(checkStatementSettings){
          Date lastStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(customer.getID());
          // With no earlier statement date no fee is added. The fee is charged only if no invoice
          // was generated between the last statement and this invoice date. The customer ID
          // narrows that search when statements are per customer, and -1 disables the narrowing.
          if(lastStatementDate != null){
              long delToCustomerID = (billingInfo.isStatementPerCustomer())? invoiceHeader.getCustomer().getID(): -1;
              addPrintStatementFee =  !pdInvoiceHeader.existsGeneratedInvoiceInPeriod(billingInfo.getID(), lastStatementDate, invoiceHeader.getInvoiceDate(), delToCustomerID);
          }
      }

      /*
      *        6. Get Customer Special Charges
      */
      if (isInvoiceLineTypeDefined(16))
      {
        // Special charges are loaded only when line type 16 exists. Otherwise they are cleared, so
        // a previous customer's charges cannot carry over.
        customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, true, true));
      }
      else
      {
        customer.setAllSpecialCharges(null);
      }
      Hashtable custSpecChargeAmounts = initSpecialChargesAmounts(customer, invoiceHeader.getInvoiceDate());

      /*
       *        7. Create invoiceType: {special charge code, list} buckets
       */
      ArrayList[] invLineTypeCustSpecCharges = new ArrayList[35];
      initInvLineTypeSpecialCharges(invLineTypeCustSpecCharges, customer);


      // The last invoiced billing date is stored on the instance only in this mode. In other modes
      // it keeps the value from an earlier customer.
      if(deliveryDaysUS && directInvoiceHandlingCharges == 1){
        this.lastCustomerInvoicedBillingDate = pdInvoiceHeader.getLastCustomerInvoicedBillingDate(invoiceHeader.getCustomer().getID());
      }


      /*
       *        8. Check what has to be invoiced on this invoice
       */
      ArrayList plpcLines = null;
      // Product list lines feed line types 1, 2 and 5. When none of these exists plpcLines stays
      // null and the whole product loop is skipped.
      if (isInvoiceLineTypeDefined(1)
          || isInvoiceLineTypeDefined(2)
          || isInvoiceLineTypeDefined(5))
      {
        plpcLines = pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceHeader.getInvoiceDate(), plantLanguage.getID());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of PLPC lines=" + plpcLines.size()  );
      }
      proxyPL.incrementSubUnitsBar();

      ArrayList oldPlpcLines = null;
      List<WearerInventory> oldWInvLines = null;
      if (isInvoiceLineTypeDefined(9))
      {
        oldPlpcLines = pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, invoiceHeader.getInvoiceDate(), plantLanguage.getID());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of OLD PLPC lines=" + oldPlpcLines.size()  );
        // Old wearer inventories are fetched only for customers charged loss charges. Otherwise
        // oldWInvLines stays null for the downstream calls.
        if (customer.isChargeLossCharge())
        {
          oldWInvLines = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(), invoiceHeader.getInvoiceDate(), weeksWarnLossCharge);
          showDebugMessage(proxyPL, logProcessing,  2, "Number of OLD WINV lines=" + oldWInvLines.size()  );
        }
      }
      proxyPL.incrementSubUnitsBar();

      /*
      *        9. Delivery Notes
      */
      ArrayList deliveryNotes = null;
      if (isInvoiceLineTypeDefined(1)
          || isInvoiceLineTypeDefined(2)
          || isInvoiceLineTypeDefined(4)
          || isInvoiceLineTypeDefined(5))
      {
          // Printed delivery notes are always billable. With settlement active, in-progress notes
          // are added too, and package notes are added only when the full delivery note cannot be
          // used.
          ArrayList allowedStatuses = new ArrayList();
          allowedStatuses.add(statusDelNotePrinted);
          if(settlementActive){
              allowedStatuses.add(statusDelNoteInProgress);
              //if you cannot use the full delivery note, then also return packagenotes
              if(!fullUseDeliveryNote){
                  allowedStatuses.add(statusDelNotePackNote);
              }
          }
          deliveryNotes = pdPackingNote.getNotInvoicedNotesAlsoFromOtherRC(customer.getID(), allowedStatuses, session.getCurrentBusinessUnit().getID(), routeControl.getID(), invoiceHeader.getInvoiceDate(), false, false, true, false);
          pdPackingNoteLine.fillLinesToInvoice(deliveryNotes);
          showDebugMessage(proxyPL, logProcessing,   2, "Number of Delivery Notes=" + deliveryNotes.size()  );
          // This must run after fillLinesToInvoice, because it works on the lines just attached to
          // the notes.
          prepareDeliveryNoteLines(proxyPL, null,  plpcLines,  deliveryNotes, false);
      }
      proxyPL.incrementSubUnitsBar();


      /*
       *        10.              Wearer Inventories
       */
      List<WearerInventory> wearerInventories = null;
      // These lists are filled while lines are created and are later handed to
      // updateInvoiceSourceDocuments, which uses them to mark the source records.
      List<WearerInventory> processedWearerInventories = new ArrayList(); //maintain list so we can update the correct status
      ArrayList processedWearerInventoriesForDeliveredQty = new ArrayList(); //maintain list so we can update the correct status

  	  // This is a per-instance field set for every customer from the company short name, compared
  	  // ignoring case.
  	  isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

      ArrayList notInvoicedReplacingWI = new ArrayList();

      if (isInvoiceLineTypeDefined(1)) {
    	  // Rent specifications 1, 2, 3, 4 and 6 qualify (5 does not). The flag only matters for
    	  // the WMU company.
    	  boolean allGarmentRentSecification = customer.getGarmentRentSpecification() == 1 || customer.getGarmentRentSpecification() == 2 || customer.getGarmentRentSpecification() == 3 ||
    			  customer.getGarmentRentSpecification() == 4 || customer.getGarmentRentSpecification() == 6;
    	  wearerInventories = pdWearerInventory.getWearerInvToInvoice(customer.getID(), invoiceHeader.getInvoiceDate(), false, routeControl.getDrivingDate(), forCompanyWMU && allGarmentRentSecification, null, sampleInvoice, false);
    	  // This check only runs when replaced products are charged. It collects the replacement
    	  // inventory IDs that have no invoicable items in circulation on the invoice date. The
    	  // IDs are collected without duplicates and passed on to line processing.
    	  if (chargeReplacedProduct && wearerInventories.size() > 0)
    	  {
    		  	Collections.sort(wearerInventories, new MyWearerInventoryComparator());
    		  	Iterator it = wearerInventories.iterator();
    		  	while (it.hasNext())
    		  	{
    		  		WearerInventory wInventory = (WearerInventory) it.next();
    		  		if ("Y".equals(wInventory.getReplStillToBeCharged()))
    		  		{
    		  			long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
    		  			if (replWiID > 0)
    		  			{
    		  				boolean considerRepl = pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceHeader.getInvoiceDate());
    		  				if (!considerRepl && !notInvoicedReplacingWI.contains(replWiID))
    		  				{
    		  					notInvoicedReplacingWI.add(replWiID);
    		  				}
    		  			}
    		  		}

    		  	}
    	  }
          showDebugMessage(proxyPL, logProcessing,   2, "Number of Wearer Inventories=" + wearerInventories.size()  );
      }

  		List<WearerInventory> wearerInventoriesCopyForWash = null;
  		ArrayList deliveryScansForWash = null;
  		if (isInvoiceLineTypeDefined(2)) {
  			wearerInventoriesCopyForWash = pdWearerInventory.getWearerInvForLeaseWashToInvoice(customer.getID(), invoiceHeader.getInvoiceDate(), hasDeliveredQtyPerInventory);
  			showDebugMessage(proxyPL, logProcessing, 2, "Number of Wearer Inventories for invoice wash=" + wearerInventoriesCopyForWash.size());
  			// Wash is taken from per-wearer delivery scans only for rent specification 1 with wash
  			// on wearer level. In every other case deliveryScansForWash stays null.
  			if (customer.getGarmentRentSpecification() == 1 && washOnWearerLevel) {
  				deliveryScansForWash = pdDeliveryScan.getDeliveryScansPerWearerToInvoice(deliveryNotes, plantLanguage.getID(), customer);
  				if (deliveryScansForWash != null && deliveryScansForWash.size() > 0) {
  	  				showDebugMessage(proxyPL, logProcessing, 2, "Number of Delivery Scans for invoice wash=" + deliveryScansForWash.size());
  				}
  			}
  		}
      proxyPL.incrementSubUnitsBar();

      /*
       * ###########################LINEN SALES##################################################
       */
      ArrayList weighingCategories = null;
      if (isInvoiceLineTypeDefined(4) || isInvoiceLineTypeDefined(3))
      {
        weighingCategories = pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Weighing Categories=" + weighingCategories.size()  );
      }
      ArrayList soilTickets = null;
      ArrayList soilTicketLines = null;
      if (isInvoiceLineTypeDefined(3)) {
        soilTickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(), true, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate(), false);
        soilTicketLines = pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(), true, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Soil Weighing Tickets=" + soilTickets.size() + ", agregate lines=" + soilTicketLines.size()  );
      }
      ArrayList cleanTickets = null;
      ArrayList cleanTicketLines = null;
      if (isInvoiceLineTypeDefined(4)){
        cleanTickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(), false, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate(), false);
        cleanTicketLines = pdWeighingTicketLine.getLinesToInvoice(customer.getID(), statusWTicket.getID(), false, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Clean Weighing Tickets=" + cleanTickets.size() + ", agregate lines " + cleanTicketLines.size()   );
      }

      /*
       * ###########################GARMENT SALES##################################################
       */
      ArrayList salesHistoryLines = null;
      ArrayList salesAndCreditNotesLines = null;
      if (isInvoiceLineTypeDefined(5))
      {
        salesHistoryLines = pdGarmentSalesHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Sales History Lines=" + salesHistoryLines.size()  );
        boolean shouldCheckRoute = true;
        // With handling charge mode 1 or 2 on US delivery days, sales and credit note lines are
        // fetched without filtering on the route.
        if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2))
        {
        	 shouldCheckRoute = false;
        }

        salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(session.getCurrentBusinessUnit(), customer, routeControl.getRoute().getID(), false, settingEmblemsOnSalesNote == 1, shouldCheckRoute);
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Sales or Credit Notes Lines=" + salesAndCreditNotesLines.size()  );
      }


      /*
       * ###########################CASH DELAYS ##################################################
       */
      ArrayList arTransactions = null;
      if(isInvoiceLineTypeDefined(14)  && customer.getPaymentMethod() == 1){
          arTransactions = pdARTransaction.getOutstandCashDelayTransactions(customer.getDebtor().getID(), customer.getID());
          showDebugMessage(proxyPL, logProcessing,   2, "Number of Outstanding Cash Delay Transactions=" + arTransactions.size()  );
      }
      proxyPL.incrementSubUnitsBar();

      /*
       * ###########################EMBLEMS##################################################
       */
      ArrayList emblemHistories = null;
      ArrayList issueHistories = null;
      ArrayList restockingLines = null;
      if (isInvoiceLineTypeDefined(12))
      {
        emblemHistories = pdEmblemHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
        issueHistories = pdIssueHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
        restockingLines = pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate(), 2, false);
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Emblem History Lines=" + emblemHistories.size()  );
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Issue History Lines=" + issueHistories.size()  );
        showDebugMessage(proxyPL, logProcessing,   2, "Number of ReStocking Lines=" + restockingLines.size()  );
      }

      /*
       * ###########################Various##################################################
       */
      ArrayList miscLines = null;
      if (isInvoiceLineTypeDefined(15))
      {
        miscLines = pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(), 0, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Miscellaneous=" + miscLines.size()  );
      }

      /*
       * ###########################Residual Value##################################################
       */
      ArrayList remainingValueLines = null;
      if (isInvoiceLineTypeDefined(10))
      {
    	 // Only out-of-circulation charge types 1, 3 and 4 produce residual value lines.
    	 ArrayList allowedChargeTypes = new ArrayList();
    	 allowedChargeTypes.add(Integer.valueOf(1));
    	 allowedChargeTypes.add(Integer.valueOf(4));
    	 allowedChargeTypes.add(Integer.valueOf(3));

        remainingValueLines = pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate(), allowedChargeTypes, true);
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Out Of Circ Lines=" + remainingValueLines.size()  );
      }

      /*
       * ###########################Lease##################################################
       */
      ArrayList sqLeaseItemsLines = null;
      if (isInvoiceLineTypeDefined(22)){
      	// The lease process runs first, so that the lines fetched next include what it produced
      	// for this customer.
      	sqProcess.runSQLeaseFromInvoicing(customer.getID());
        sqLeaseItemsLines = pdSQLease.getLinesToInvoiceForCustomer(customer.getID(), session.getCurrentBusinessUnit().getID());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of SQLease Lines=" + sqLeaseItemsLines.size()  );
      }

      /*
       * ###########################StockCharge ##################################################
       */
      double sqStockChargeQuantity = 0D;
      Hashtable stockChargeQuantityPerBU = new Hashtable();
      if (isInvoiceLineTypeDefined(23)){
    	  stockChargeQuantityPerBU = pdSQStockCharge.getQuantityToInvoiceForCustomer(customer.getID(), session.getCurrentBusinessUnit().getID());
    	  // The per-business-unit table feeds the line, but the total quantity decides whether a
    	  // stock charge line is created at all. A total of 0 creates no line.
    	  sqStockChargeQuantity = pdSQStockCharge.getQuantityToInvoice();
    	  showDebugMessage(proxyPL, logProcessing,   2, "Quantity of SQStockCharge =" + sqStockChargeQuantity  );
      }


      /*
       * ###########################Repair ##################################################
       */
      ArrayList repairLines = null;
      if (isInvoiceLineTypeDefined(6))
      {
        repairLines = pdRepairHistory.getLinesToInvoice(session.getCurrentBusinessUnit(),customer, invoiceHeader.getInvoiceDate());
        showDebugMessage(proxyPL, logProcessing,   2, "Number of Repair Lines=" + repairLines.size()  );
      }


      /*
       * ###########################Garment Insurance##################################################
       */
      ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = null;
      // Insurance lines per product, size and finishing method are gathered only for price type 1,
      // with insurance set and neither image care nor easy care. On US delivery days this also
      // requires a billing day. Otherwise it requires that no invoice already exists this week. If
      // these do not hold, the list stays null.
      if(customer.getInsurancePriceType() == 1 && isInvoiceLineTypeDefined(11) &&
         customer.getGarmentInsurance() != 0 && !hasImageCare && !hasEasyCare )
      {
    	if(deliveryDaysUS){
    		if(isBilledOnDay(customer, invoiceHeader.getInvoiceDate())){
          // Method 1 bills the inventory currently in circulation, and any other value bills the
          // maximum inventory.
          if(invoiceInsuranceMethod == 1){
              insuranceLinesPerPSFM = pdWearerInventory.getInCircInventoryPerPSFM(customer.getID(), invoiceHeader.getInvoiceDate());
          }else{
              insuranceLinesPerPSFM = pdWearerInventory.getMaxInventoryPerPSFM(customer.getID(), invoiceHeader.getInvoiceDate());
          }
          showDebugMessage(proxyPL, logProcessing,   2, "Number of PSFM in Wearer Inventories=" + insuranceLinesPerPSFM.size()  );
    		}
    	}else if (!existsAnotherInvoice)  { //only generate when there is no previous invoices generated this week
            if(invoiceInsuranceMethod == 1){
                insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM(customer.getID(), invoiceHeader.getInvoiceDate());
            }else{
                insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM_MaxQty(customer.getID(), invoiceHeader.getInvoiceDate());
            }
            showDebugMessage(proxyPL, logProcessing,   2, "Number of PSFM in SQItemInCirculation=" + insuranceLinesPerPSFM.size()  );
        }
      }
      proxyPL.incrementSubUnitsBar();

      /*
       * ###########################Loss Charges and Garment Credits##################################################
       */
      ArrayList wearerInvCredits = pdWearerInventory.getAllWearerInventoriesWithCredits(customer.getID());
      showDebugMessage(proxyPL, logProcessing,   2, "Number of Wearer Inv Credits=" + wearerInvCredits.size()  );
      InvoiceHeader creditLossInvoiceHeader = null;
      if(wearerInvCredits != null && wearerInvCredits.size() != 0)
      {
        creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
        creditLossInvoiceHeader.setInvoiceType(4);
      }

      proxyPL.incrementSubUnitsBar();


      /*
       * #############################################################################
       * Processing Lines start here
       */
      skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
      if(deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){
    	  skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
      }

      skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
      if(deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){
      	  skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
      }

      skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
      if(deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2)  && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){
          skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
      }

      skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
      if(deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2)  && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())){
    	  skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = true;
      }

      skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;
      if(deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2)  && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){
    	  skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = true;
      }

      skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
      if(deliveryDaysUS && directInvoiceHandlingCharges == 1  && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())){
    	  skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;
      }


      //ProductListPerCustomer
      int lastLineNumber = 0;
      // Line numbers start at 0 and each creator returns the last number it used. lastLineNumber
      // must therefore be threaded through every call in order, or numbers will repeat.
      invoiceHeader.setInvoiceLines(new ArrayList<InvoiceLine>());
      ArrayList processedLossWearerInventories = new ArrayList();
      ArrayList processedLossWearerInventoriesR = new ArrayList();
      ArrayList processedLossDecreaseWearerInventories = new ArrayList();
      //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>start with fetching normal product lines here >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
      if (plpcLines != null)
      {
    	  Iterator it = plpcLines.iterator();
		    // Single-size lines are processed first and removed, so the second pass sees only "*"
		    // sizes. This lets a size-specific line take its inventories before the generic "*"
		    // line for the same product. Both passes empty plpcLines.
		    while (it.hasNext())
		    {
		    	  plpc = (ProductListPerCustomer) it.next();
		    	  if(!plpc.getSizeDefinition().getCode().equals("*")) { //first single sizes
		    		  lastLineNumber = processProductListPerCustomer(proxyPL,
		    				  											customer,
		    				  											invoiceHeader,
		    				  											lastLineNumber,
		    				  											plpc,
		    				  											deliveryNotes,
		    				  											wearerInventories,
		    				  											wearerInventoriesCopyForWash,
		    				  											custSpecChargeAmounts,
		    				  											invLineTypeCustSpecCharges,
		    				  											oldWInvLines,
		    				  											existsAnotherInvoice,
		    				  											processedWearerInventories,
		    				  											garmentRentStop, processedLossWearerInventories,  deliveryScansForWash,processedLossWearerInventoriesR, processedWearerInventoriesForDeliveredQty,
		    				  											processedLossDecreaseWearerInventories, notInvoicedReplacingWI);
		    				 it.remove();
		    	 }
		    }
      		 it = plpcLines.iterator();
      		 while (it.hasNext())
		       {
			       plpc = (ProductListPerCustomer) it.next();
			       if(plpc.getSizeDefinition().getCode().equals("*")) { //then * sizes
			       	lastLineNumber = processProductListPerCustomer(proxyPL,
		    				  customer,
		    				  invoiceHeader,
		    				  lastLineNumber,
		    				  plpc,
		    				  deliveryNotes,
		    				  wearerInventories,
		    				  wearerInventoriesCopyForWash,
		    				  custSpecChargeAmounts,
		    				  invLineTypeCustSpecCharges,
		    				  oldWInvLines,
		    				  existsAnotherInvoice,
		    				  processedWearerInventories,
		    				  garmentRentStop, processedLossWearerInventories, deliveryScansForWash, processedLossWearerInventoriesR, processedWearerInventoriesForDeliveredQty,
		    				  processedLossDecreaseWearerInventories, notInvoicedReplacingWI);
                         // For merchandise type 2, the loss charges of old inventories are added
                         // directly after the "*" line.
                         if(plpc.getProduct().getTypeOfMerchandise() == 2){
                             lastLineNumber = processOldProductListPerCustomer(proxyPL, customer,
                                                                              invoiceHeader,
                                                                              lastLineNumber,
                                                                              plpc,
                                                                              custSpecChargeAmounts,
                                                                              invLineTypeCustSpecCharges,
                                                                              oldWInvLines,
                                                                              null,
                                                                              processedLossWearerInventories,  processedLossWearerInventoriesR
                                                                              );
                         }
				 it.remove();
			   }
		  }
      }
      // Its return value is not assigned to lastLineNumber, so line numbers are not advanced here.
      processDeliveryNoteLines(proxyPL,
                               customer,
                               invoiceHeader,
                               lastLineNumber,
                               deliveryNotes,
                               custSpecChargeAmounts,
                               invLineTypeCustSpecCharges);

      // Garment rent lines are only added for rent specifications 3 and 5, and never during a
      // temporary rent stop.
      if (!garmentRentStop && (customer.getGarmentRentSpecification() == 3 || customer.getGarmentRentSpecification() == 5 ) ) {
        lastLineNumber = createGarmentRentInvLines(proxyPL, customer, invoiceHeader, wearerInventories, invLineTypeCustSpecCharges[1], custSpecChargeAmounts, lastLineNumber, processedWearerInventories, deliveryNotes);
      }



        if (oldPlpcLines != null) {
            Iterator it = oldPlpcLines.iterator();
            while (it.hasNext()) {
                  plpc = (ProductListPerCustomer) it.next();
                  // Under image care, old product list lines with modes 2, 3, 6 or 7 produce only
                  // image care lines. This happens at most once per product, size and finishing
                  // method in each customer week, and only when the line is first billed on this
                  // date.
                  if (hasImageCare && (plpc.getImageCare() == 2 ||
                                       plpc.getImageCare() == 3 ||
                                       plpc.getImageCare() == 6 ||
                                       plpc.getImageCare() == 7)) {

                    if(isInvoiceLineTypeDefined(11) && hasImageCare && plpc.getImageCare() != 0 ){
                        if(plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate())){
                          Date minDate = ABSUtil.getDateABSFirstDayOfWeek( invoiceHeader.getInvoiceDate());
                          Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());
                            if(!pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(minDate, maxDate, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) //for one customer in between monday and sunday, only one line with the same plpc can be found
                            {
                              showDebugMessage(proxyPL, logProcessing,   2, "CREATE IMAGECARE LINES "  );
                              lastLineNumber = createImageCareLines(proxyPL, customer, plpc, invoiceHeader, lastLineNumber, null, null /*High and low*/);
                            }
                        }
                    }

                  }
                  else {  //then process old plpcs as usual
                        // Merchandise type 2 is processed twice, once with the current inventories
                        // and old lines, and once with the old lines alone. Both passes share the
                        // processed-loss lists.
                        if(plpc.getProduct().getTypeOfMerchandise() == 2)
                        {
                              lastLineNumber = processOldProductListPerCustomer(proxyPL, customer,
                                                                                       invoiceHeader,
                                                                                       lastLineNumber,
                                                                                       plpc,
                                                                                       custSpecChargeAmounts,
                                                                                       invLineTypeCustSpecCharges,
                                                                                       wearerInventories,
                                                                                       oldWInvLines,
                                                                                       processedLossWearerInventories,  processedLossWearerInventoriesR);
                              lastLineNumber = processOldProductListPerCustomer(proxyPL, customer,
                                                                                      invoiceHeader,
                                                                                      lastLineNumber,
                                                                                      plpc,
                                                                                      custSpecChargeAmounts,
                                                                                      invLineTypeCustSpecCharges,
                                                                                      oldWInvLines,
                                                                                      null,
                                                                                      processedLossWearerInventories,  processedLossWearerInventoriesR
                                                                                      );
                        }
                        else
                        {
                              lastLineNumber = processOldProductListPerCustomer(proxyPL, customer,
                                                        invoiceHeader,
                                                        lastLineNumber,
                                                        plpc,
                                                        custSpecChargeAmounts,
                                                        invLineTypeCustSpecCharges,
                                                        null,
                                                        null,
                                                        processedLossWearerInventories,  processedLossWearerInventoriesR
                                                        );
                        }
                  }
            }
      }
      if (isInvoiceLineTypeDefined(9)) {
      			// Its return value is discarded, so lastLineNumber is not advanced.
      			processUnrelatedLoans(proxyPL,
                                  customer,
                                  invoiceHeader,
                                  lastLineNumber,
                                  custSpecChargeAmounts,
                                  invLineTypeCustSpecCharges);
      }
      //##############################################################################################################
      //######################END WITH processing normal product lines######################################
      //##############################################################################################################

      //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>start with fetching linen product lines here >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
      if (weighingCategories != null && weighingCategories.size() != 0)
      {
        Iterator itWCat = weighingCategories.iterator();
        while (itWCat.hasNext())
        {
          WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) itWCat.next();
          lastLineNumber = processWeighingCategoryPerCustomer(proxyPL, customer,
                                                              invoiceHeader,
                                                              lastLineNumber,
                                                              wcpc,
                                                              deliveryNotes,
                                                              soilTicketLines,
                                                              cleanTicketLines,
                                                              custSpecChargeAmounts);
        }
      }

      //##############################################################################################################
      //######################END WITH processing linen product lines#######################################
      //##############################################################################################################

      if (salesHistoryLines != null && salesHistoryLines.size() != 0)
      {
          // When the garment billing day is missing under the US handling charge modes, the sales
          // history lines are skipped with a warning. The lines stay uninvoiced and are not passed
          // on for marking.
          if(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
						+ ": " + " has no garment billing day. No garment SALES lines will be created!");
			}else{
				lastLineNumber = createSalesLines(proxyPL, customer,
                                          invoiceHeader,
                                          salesHistoryLines,
                                          invLineTypeCustSpecCharges[5],
                                          custSpecChargeAmounts, lastLineNumber);
			}
      }
      ArrayList salesAndCreditNotesInvoiced = new ArrayList();
      if(salesAndCreditNotesLines != null && salesAndCreditNotesLines.size() != 0){
          showDebugMessage(proxyPL, logProcessing,   2, "PROCESS SALES AND CREDIT NOTES "  );
    	  lastLineNumber = createSALESInvoiceLinesFromWO(proxyPL, customer,
                  invoiceHeader,
                  salesAndCreditNotesLines,
                  invLineTypeCustSpecCharges[5],
                  custSpecChargeAmounts, lastLineNumber, salesAndCreditNotesInvoiced, true);
      }

      // Insurance is created unless budget protection, image care, easy care or a rent stop
      // applies. The list may be null here when the gathering conditions above were not met.
      if (isInvoiceLineTypeDefined(11)
          && customer.getGarmentInsurance() != 0 &&
          !hasImageCare && !hasEasyCare
          && !garmentRentStop && !hasBudgetProtection)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE INSURANCE LINES "  );
        lastLineNumber = createInsuranceLines(proxyPL, customer,
                                              invoiceHeader,
                                              insuranceLinesPerPSFM,
                                              custSpecChargeAmounts,
                                              invLineTypeCustSpecCharges[11],
                                              existsAnotherInvoice, lastLineNumber);
      }

      if (emblemHistories != null || issueHistories != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE EMBLEM LINES "  );
    	  if(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
						+ ": " + " has no linen billing day. No EMBLEM lines will be created!");
			}else{
				lastLineNumber = createEmblemLines(proxyPL, customer,
                                           invoiceHeader,
                                           emblemHistories,
                                           issueHistories,
                                           invLineTypeCustSpecCharges[12],
                                           custSpecChargeAmounts, lastLineNumber);
			}
      }

      if (restockingLines != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE RESTOCKING(EMBLEM) LINES "  );
    	  if(skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
						+ ": " + " has no linen billing day. No RESTOCKING(EMBLEM) lines will be created!");
			}else{
				lastLineNumber = createRestockingLines(proxyPL, customer,
                                               invoiceHeader,
                                               restockingLines,
                                               invLineTypeCustSpecCharges[12],
                                               custSpecChargeAmounts, lastLineNumber);
			}
      }

      if (remainingValueLines != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE REMAINING VALUE LINES "  );
    	  if(skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
						+ ": " + " has no linen billing day. No REMAINING VALUE lines will be created!");
			}else{
				lastLineNumber = createRemainingValueInvoiceLines(proxyPL,customer,
                                                          invoiceHeader,
                                                          remainingValueLines,
                                                          invLineTypeCustSpecCharges[10],
                                                          custSpecChargeAmounts, lastLineNumber);
			}
      }

      if (sqLeaseItemsLines != null && sqLeaseItemsLines.size() > 0)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE LEASE LINES "  );
        lastLineNumber = createSQLeaseLines(proxyPL, customer,
                                               invoiceHeader,
                                               sqLeaseItemsLines,
                                               invLineTypeCustSpecCharges[22],
                                               custSpecChargeAmounts, lastLineNumber);
      }
      
      if (sqStockChargeQuantity != 0)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE STOCK CHARGE LINES "  );
        lastLineNumber = createSQStockChargeLine(proxyPL, customer,
                                               invoiceHeader,
                                               stockChargeQuantityPerBU,
                                               invLineTypeCustSpecCharges[23],
                                               custSpecChargeAmounts, lastLineNumber);
      }


      if (miscLines != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE MISCELLANEOUS LINES "  );
        //on US delivery days miscellaneous lines are always extended, otherwise only for payment method 1
        Iterator<MiscellaneousCharge> itMiscLines= miscLines.iterator();
    		MiscellaneousCharge mc;
        // On US delivery days miscellaneous lines are always extended. Otherwise they are extended
        // only for payment method 1.
        boolean extend = deliveryDaysUS? true: customer.getPaymentMethod() == 1;
        while(itMiscLines.hasNext()){
            mc = (MiscellaneousCharge) itMiscLines.next();
            InvoiceLine invLine = createVariousInvoiceLine(invoiceLineTypes[15],
                                                                            invoiceHeader,
                                                                            null,
                                                                            mc.getDescription(),
                                                                            mc.getAmount(),
                                                                            0,
                                                                            extend,
                                                                            mc.getTaxGroup(),
                                                                            null,
                                                                            mc.getTurnoverGroup(),
                                                                            mc.getPrice(),
                                                                            invLineTypeCustSpecCharges[15],
                                                                            custSpecChargeAmounts,
                                                                            session.getCurrentBusinessUnit().getID());
            invLine.setDiscountPercentage(mc.getDiscount());
            invLine.setBilledQty(mc.getQuantity());
            lastLineNumber++;
            invLine.setLineNumber(lastLineNumber);
            invoiceHeader.getInvoiceLines().add(invLine);
        }
      }

      if (repairLines != null)
      {
        showDebugMessage(proxyPL, logProcessing,   2, "CREATE REPAIR LINES "  );
        if(skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES){
			showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer()
					+ ": " + " has no linen billing day. No REPAIR lines will be created!");
		}else{
			lastLineNumber = createRepairInvoiceLines(proxyPL, customer,
                                                invoiceHeader,
                                                repairLines,
                                                invLineTypeCustSpecCharges[6],
                                                custSpecChargeAmounts, lastLineNumber);
		}
      }




      //##############################################################################################################
      //########INTERMEZZO Create Special Charge###########################################################
      //##############################################################################################################
      boolean existsDeliveryNote = false;
      // Any note with a delivery date counts as an existing delivery note for the special charge
      // lines.
      HashSet hs = getDistinctDeliveryDates(deliveryNotes);
      if(hs != null && hs.size() >= 1){
          existsDeliveryNote = true;
      }

      SpecialCharge spChargeAppliedToSpecialCharge = null;
      // Special charges apply only when lines exist and the invoiced quantity is non-zero. The
      // first type 16 charge, if any, is the one applied to special charges.
      if(invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0 && calculateQtyInvoiced(invoiceHeader) != 0)
      {
        if(invLineTypeCustSpecCharges[16] != null &&  invLineTypeCustSpecCharges[16].size() >= 1)
        {
          spChargeAppliedToSpecialCharge = (SpecialCharge) invLineTypeCustSpecCharges[16].get(0);
        }
        lastLineNumber = addSpecialChargeLines(proxyPL, customer, invoiceHeader, custSpecChargeAmounts, lastLineNumber, spChargeAppliedToSpecialCharge, existsDeliveryNote);
      }

      //##############################################################################################################
      //########END INTERMEZZO Create Special Charge###########################################################
      //##############################################################################################################


      //##############################################################################################################
      //########Minimum Invoice Amount ###########################################################
      //##############################################################################################################
      if(invoiceHeader.getInvoiceLines() != null && shouldCreateMinInvoiceLine(invoiceHeader) && isInvoiceLineTypeDefined(17) && customer.getMinimumInvoiceAmount() != 0) {
          double amount = 0;
          for (Iterator<InvoiceLine> it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
            InvoiceLine invoiceLine = (InvoiceLine) it.next();
            if(invoiceLine.isSubjectToMinimum() && invoiceLine.isExtend()){
              amount = amount + invoiceLine.getAmount();
            }
          }
          //if the flag is requested then always add the minimum fee line to the invoices with amount zero
          boolean createMinLine = amount == 0 && onlyMinAmountInvoice ||
              										amount > 0;
          if(createMinLine)
          {
              double minAmount = customer.getMinimumInvoiceAmount() - amount;
              // After the customer's inactive date the amount is forced to 0. The line is still
              // created under the US settlement, PDA and route assistant condition.
              if (customer.getDateInactive() != null){
                  if(invoiceHeader.getInvoiceDate().compareTo(customer.getDateInactive()) > 0){
                      minAmount = 0;
                      showDebugMessage(proxyPL, logProcessing,   3, "Minimum invoice amount line will not be created because invoice date is greater than del to customer date inactive.");
                  }
              }

              /*
               * Create min invoice amount lines with 0 amount when running on delivery days us parameters
               * with settlement, minimum invoice amount on PDA and a route assistant
               */
              if (minAmount > 0  || (deliveryDaysUS && settlementActive && minimumInvoiceAmtPDA && hasRouteAssistant)) {

                  InvoiceLine invoiceLine = createVariousInvoiceLine(invoiceLineTypes[17],
                                                                                  invoiceHeader,
                                                                                  "Min",
                                                                                  this.getInvLineDescription(invoiceLineTypes[17], invoiceHeader.getCustomer().getLanguage()),
                                                                                  (minAmount>0)?minAmount:0,
                                                                                  0,
                                                                                  deliveryDaysUS? true: customer.getPaymentMethod() == 1,
                                                                                  null,
                                                                                  null,
                                                                                  null,
                                                                                  0.00,
                                                                                  null, null,
                                                                                  session.getCurrentBusinessUnit().getID());

                  lastLineNumber++;
                  invoiceLine.setLineNumber(lastLineNumber);
                  invoiceHeader.getInvoiceLines().add(invoiceLine);
              }
          }
      }
      //##############################################################################################################
      //########END minimum invoice amount ###################################
      //##############################################################################################################



      //##############################################################################################################
      //########Finance commission ###########################################################
      //##############################################################################################################
      if(customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) || customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())){ //customer must be billed on this date
          // Finance charges apply only on a garment or linen billing day.
          lastLineNumber = addFinanceChargeLines(customer, invoiceHeader, lastLineNumber, sampleInvoice);
      }
      //##############################################################################################################
      //########END Finance commission ###################################
      //##############################################################################################################


      //##############################################################################################################
      //########Taxes ###########################################################
      //##############################################################################################################
      lastLineNumber = addTaxGroupLines(customer, invoiceHeader, lastLineNumber);
      //##############################################################################################################
      //########END Taxes ###################################
      //##############################################################################################################



      //##############################################################################################################
      //########CASH DELAYS ###########################################################
      //##############################################################################################################
      if (arTransactions != null && arTransactions.size() != 0)
      {
        Iterator itArTrans = arTransactions.iterator();
        while (itArTrans.hasNext()) {

          ARTransaction arTransaction = (ARTransaction) itArTrans.next();
          // Credit transactions are negated. The amount is what remains after the applied amount,
          // for example 100 with 40 applied gives 60, or -60 for a credit.
          int factor = (arTransaction.getDebitCredit().equals("C"))?-1:1;

          //text on invoice lines is cut off in print --> substring
          String code =  String.valueOf(arTransaction.getInvoiceNumber());
          // The invoice number is cut to 12 characters, because longer text on invoice lines is
          // cut off in print.
          if (code.length()>12){
              code =code.substring(0,12);
          }
          InvoiceLine invLine = createVariousInvoiceLine(invoiceLineTypes[14],
                                                                          invoiceHeader,
                                                                          code,
                                                                          this.getInvLineDescription(invoiceLineTypes[14], invoiceHeader.getCustomer().getLanguage()),
                                                                          factor * (arTransaction.getAmount() - arTransaction.getTotalAppliedAmount()),
                                                                          0,
                                                                          true,
                                                                          null,
                                                                          null,
                                                                          null,
                                                                          0.00,
                                                                          null, null,
                                                                          session.getCurrentBusinessUnit().getID());
          // Cash delay lines are informational. They are not extended and have a quantity of 0.
          invLine.setExtend(false); //set extend to false
          invLine.setBilledQty(0.00);
          lastLineNumber++;
          invLine.setLineNumber(lastLineNumber);
          invoiceHeader.getInvoiceLines().add(invLine);
        }
      }
      //##############################################################################################################
      //########ENDCASH DELAYS ###################################
      //##############################################################################################################



      //##############################################################################################################
      //########STATEMENT FEE ###########################################################
      //##############################################################################################################
      if(addPrintStatementFee){
          // The post-increment passes the current number and bumps it afterwards.
          InvoiceLineVarious invLine = createStatementFeeLine(invoiceHeader, lastLineNumber++);
          invoiceHeader.getInvoiceLines().add(invLine);
      }
      //##############################################################################################################
      //########Statement Fee ###################################
      //##############################################################################################################

      //##############################################################################################################
      //########LET'S PERSIST ###################################
      //##############################################################################################################
      showWINVWarnings(proxyPL, wearerInventories, oldWInvLines, invoiceDate);

      ArrayList processedWICredits = new ArrayList();
      // The credit invoice numbers its lines from 0 independently and adds its own tax lines.
      if (creditLossInvoiceHeader != null) {
          if(!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
            Iterator it = wearerInvCredits.iterator();
            int lineNumber = 0;
            while (it.hasNext()) {
              wINV = (WearerInventory) it.next();
              lineNumber = addLossCreditInvLine(proxyPL, customer, creditLossInvoiceHeader, wINV, lineNumber, processedWICredits);
            }
            //Now create tax lines in the creditLossInvoice
            lineNumber = addTaxGroupLines(customer, creditLossInvoiceHeader, lineNumber);
          } else{
              showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " +" has no garment billing day. No loss credit lines will be created!"  );
          }
      }

      // When no lines exist nothing is persisted or marked. The loss credit invoice is still
      // handled separately below.
      if (!invoiceHeader.getInvoiceLines().isEmpty()) {
      	String spCode = null;
      	if(spChargeAppliedToSpecialCharge != null) {
      		spCode = spChargeAppliedToSpecialCharge.getCode();
      	}
        createInvoiceHeaderAndLines(invoiceHeader, spCode, proxyPL);
        // Sample invoices take their header ID as their invoice number, and their source documents
        // are never marked as invoiced.
        if(sampleInvoice){
            pdInvoiceHeader.updateSampleInvoiceNumber(invoiceHeader);
            invoiceHeader.setInvoiceNumber(invoiceHeader.getID());
        }else
        {
            updateInvoiceSourceDocuments(proxyPL,
                                         routeControl,
                                         customer,
                                         invoiceDate,
                                         invoiceHeader,
                                         deliveryNotes,
                                         processedWearerInventories,
                                         processedWearerInventoriesForDeliveredQty,
                                         soilTickets,
                                         cleanTickets,
                                         salesHistoryLines,
                                         emblemHistories,
                                         issueHistories,
                                         restockingLines,
                                         miscLines,
                                         remainingValueLines,
                                         sqLeaseItemsLines,
                                         repairLines,
                                         processedLossWearerInventories,
                                         processedLossWearerInventoriesR,
                                         processedLossDecreaseWearerInventories,
                                         salesAndCreditNotesInvoiced);

        }
        showMessage(proxyPL, logProcessing,   "\t\tCreate invoice " + invoiceHeader.getInvoiceNumber()  );
        proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
      }
      else
      {
        showWarningMessage( proxyPL, logProcessing, "\tCustomer " + customer.getNumber() + ": " +"Nothing found to invoice");
      }
      if (!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES && creditLossInvoiceHeader != null && !creditLossInvoiceHeader.getInvoiceLines().isEmpty())
      {
    	  createCreditLossInvoiceHeaderAndLines(creditLossInvoiceHeader);
    	  if(sampleInvoice){
              pdInvoiceHeader.updateSampleInvoiceNumber(creditLossInvoiceHeader);
              creditLossInvoiceHeader.setInvoiceNumber(creditLossInvoiceHeader.getID());
          }else
          {
    		updateCreditLossInvoiceSourceDocuments(routeControl, customer, creditLossInvoiceHeader, processedWICredits);
          }
          showMessage(proxyPL, logProcessing,   "\t\tCreate loss credit invoice " + creditLossInvoiceHeader.getInvoiceNumber()  );
          proxyPL.addProcessedObject(creditLossInvoiceHeader.getInvoiceNumber());
      }
      // When doCommit is false the caller owns the commit, so that several customers can be
      // grouped in one transaction.
      if (doCommit) {
          Transaction.commit();
      }

      proxyPL.incrementSubUnitsBar();

      return invoiceHeader;
  }

}
