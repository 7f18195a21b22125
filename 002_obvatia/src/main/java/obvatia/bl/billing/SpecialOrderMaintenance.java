/*
 * Keeps special orders in step across their linked records: a special invoice header with its
 * product and various lines, a packing note with one line per delivered product line, an optional
 * soil ticket, and loan records (unrelated loans and rental quantity adjustments). The public
 * methods create a whole order, update its header data, add, change or delete a single line,
 * change its status, or find its packing note again by customer, date and reference. Creation runs
 * in a fixed order: the invoice header first, then its lines, then the packing note, then the soil
 * ticket and loans. Each later record needs an ID or number produced by an earlier one. Every
 * instance shares the session captured when it is built and the status IDs resolved in initialize.
 * Whether a product line reaches the packing note, soil ticket or loans depends on three things:
 * its line type must not be 9, the packing note must not be printed, and for the soil ticket,
 * settlement must be active.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring prototype scope gives each getBean call its own instance, so the session field below
 * reflects the session current when that instance was built rather than one shared singleton
 * session.
 */
@Service
@Scope("prototype")
public class SpecialOrderMaintenance implements MethodObject{

  /**
   * Read once at construction; every later call uses this session's locale, business unit, plant
   * and workstation, even if the current session changes afterwards.
   */
  private Session session = AppServer.getCurrentSession();
  private HelperService helperService;
  /**
   * Data-access objects for each record kind the special order touches; of these, only pdPrices is
   * assigned in initialize.
   */
  private IPDInvoiceHeader pdInvoiceHeader;
  private IPDInvoiceLine pdInvoiceLine;
  private IPDSoilTicket pdSoilTicket;
  private IPDSoilTicketLine pdSoilTicketLine;
  private IPDPackingNote pdPackingNote;
  private IPDPackingNoteLine pdPackingNoteLine;
  private IPDUnrelatedLoan pdUnrelatedLoan;
  private IPDDistributionPoint pdDistributionPoint;
  private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
  private IPDInvoiceLineAdjust pdInvoiceLineAdjust;
  private IPDPlantDepartment pdPlantDepartment;
  private IPricesPDHelper pdPrices;
  private IPDCustomerActivities pdCustomerActivities;
  private IPDBagTag pdBagTag;
  private IPDStay pdStay;
  private IPDProductListPerCustomer pdProductListPerCustomer;

  /**
   * Resolved once in initialize. cancelledIHStatusID is written to the invoice header when the
   * order status becomes code "40". specialOrderPNStatusID is set on every packing note created
   * here. printedPNStatusID is compared with the packing note status to decide whether packing
   * note lines, soil ticket lines and loans may still be changed.
   */
  private long cancelledIHStatusID;
  private long specialOrderPNStatusID;
  private long printedPNStatusID;

  /**
   * Runs after construction, so the session field is already set when its locale is passed to
   * getStatusID; each lookup pairs a table code ("IN" or "PN") with a status code.
   */
  @PostConstruct
  private void initialize() throws ServerArchipelException {
    pdPrices = Main.getBean(PricesPDHelper.class);
    cancelledIHStatusID = AppServer.getInstance().getStatusID("IN", "3",
        session.getLocale());
    specialOrderPNStatusID = AppServer.getInstance().getStatusID("PN", "5",
        session.getLocale());
    printedPNStatusID = AppServer.getInstance().getStatusID("PN", "30",
        session.getLocale());
  }

  /**
   * Creates, updates or removes the unrelated loan for one product and size of a packing note. The
   * existing loan is found by customer, product, size, delivery date and reference. The delivered
   * quantity comes from pdPackingNoteLine.createUnrelatedLoan. Example: no loan and quantity 3
   * creates a loan with 3. An existing loan with quantity 0 is removed. No loan and quantity 0
   * changes nothing.
   */
  protected void createUnrelatedLoan(Product product, SizeDefinition sizeDefinition,
      PackingNote packingNote) throws ServerArchipelException {

    // The invoice header shortcut supplies the customer for the loan key and the invoice number
    // used as the fallback reference.
    InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
    String referenceNumber = packingNote.getReferenceNumber();
    // A null or blank reference falls back to the invoice number, the same rule updateSpecialOrder
    // and updateSpecialOrderStatus apply, so all three build the same loan key for one order.
    if(referenceNumber == null || referenceNumber.trim().equals("")) {
      referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
    }
    String[] fieldNames = { "CUSTOMER_ID", "PRODUCT_ID",
        "SIZEDEFINITION_ID", "STARTDATE", "REFERENCENUMBER" };
    Object[] values = { invoiceHeader.getCustomer().getID(),
        product.getID(), sizeDefinition.getID(),
        packingNote.getDeliveryDate(),referenceNumber };
    // Zero means no matching loan; the lookup reports a missing row as
    // ExhaustedResultSetException, which is mapped back to zero.
    long idUN = 0;
    try {
      idUN = HelperService.getIDByCode("UNRELATEDLOAN",
          "UNRELATEDLOAN_ID", 5, fieldNames, values);
    } catch (ExhaustedResultSetException e) {
      idUN = 0;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    // A null result skips all loan changes; otherwise element 0 holds the delivered quantity and
    // element 1 the packing note line ID, both as Long.
    ArrayList a = pdPackingNoteLine.createUnrelatedLoan(packingNote.getID(),
        invoiceHeader.getID(), product, sizeDefinition);
    if (a != null) {
      long delivQty = (Long) a.get(0);
      Long pnlID = (Long) a.get(1);
      UnrelatedLoan unrelatedLoan = new UnrelatedLoan();
      // The loan is only created when none exists yet and something was delivered; the packing
      // note line ID links it to the line that produced the quantity.
      if (idUN == 0 && delivQty > 0) {
        unrelatedLoan.setCustomer(invoiceHeader.getCustomer());
        unrelatedLoan.setProduct(product);
        unrelatedLoan.setSizeDefinition(sizeDefinition);
        unrelatedLoan.setStartDate(packingNote.getDeliveryDate());
        unrelatedLoan.setReferenceNumber(referenceNumber);
        unrelatedLoan.setExpectedReturnDate(packingNote.getReturnDateLoan());
        unrelatedLoan.setPackingNoteLineID(pnlID);
        unrelatedLoan.setDeliveredQty((int)delivQty);
        pdUnrelatedLoan.create(unrelatedLoan);
      }
      else if (idUN > 0 && delivQty > 0) {
        unrelatedLoan.setID(idUN);
        pdUnrelatedLoan.loadInfo(unrelatedLoan);
        unrelatedLoan.setExpectedReturnDate(packingNote.getReturnDateLoan());
        unrelatedLoan.setPackingNoteLineID(pnlID);
        unrelatedLoan.setDeliveredQty((int)delivQty);
        pdUnrelatedLoan.storeInfo(unrelatedLoan);
      } else if (idUN > 0 && delivQty <= 0) {
        pdUnrelatedLoan.remove(idUN);
      }
    }
  }

  /**
   * Records the delivered quantity of a product, size and finishing method as a rental quantity
   * adjustment on the packing note's distribution point. It returns false only when that
   * distribution point has no product list entry for the combination, or the lookup fails and the
   * handler returns. In every other case it returns true, even if nothing was written. Callers
   * turn false into a logged message.
   */
  protected boolean createRelatedLoan(long customerID, long productID,
      long sizeDefinitionID, long finishingMethodID, PackingNote packingNote)
          throws ServerArchipelException {

    // The product list entry is keyed by the packing note's distribution point, so the note must
    // already have one; createSpecialOrderAndCommitChanges sets it before any loans are made.
    String[] fieldNames = { "DISTRIBUTIONPOINT_ID", "PRODUCT_ID",
        "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" };
    Object[] values = { packingNote.getDistributionPoint().getID(),
        productID, sizeDefinitionID, finishingMethodID };
    long plpDPID = 0;
    try {
      plpDPID = HelperService.getIDByCode("PRODUCTLISTPERDISTRIBPOINT",
          "PRODUCTLISTPERDISTRIBPOINT_ID", 4, fieldNames, values);
    } catch(ExhaustedResultSetException erse) {
      return false;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    // Origin 2 is also what new adjustments below are given, so this lookup finds the adjustment
    // this method made earlier for the same entry and delivery date.
    String[] fieldNames1 = { "PRODUCTLISTPERDISTRIBPOINT_ID","ADJUSTMENTDATE",
        "ORIGIN" };
    Object[] values1 = { plpDPID, packingNote.getDeliveryDate(),2 };

    long id = 0;
    try {
      id = HelperService.getIDByCode("RENTALQTYADJUSTMENT",
          "RENTALQTYADJUSTMENT_ID", 3, fieldNames1, values1);
    } catch (ExhaustedResultSetException e) {
      id = 0;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }

    // The result holds the delivered quantity, the last reason code ID and the last packing note
    // number, in that order.
    ArrayList<Long> a = pdPackingNoteLine.createRelatedLoan(packingNote.getDeliveryDate(),
        packingNote.getDistributionPoint().getID(),customerID,
        productID,sizeDefinitionID,finishingMethodID);

    if (a != null) {
      long delivQty = a.get(0);
      long lastReasonCodeID = a.get(1);
      long lastPNNumber = a.get(2);
      RentalQuantityAdjustment rentalQuantityAdjustment = new RentalQuantityAdjustment();
      // Unlike unrelated loans, an existing adjustment is left in place when the delivered
      // quantity drops to zero; only the create ('I') and update ('U') cases write anything.
      if (id == 0 && delivQty > 0){
        rentalQuantityAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpDPID));
        rentalQuantityAdjustment.setAdjustmentDate(packingNote.getDeliveryDate());
        rentalQuantityAdjustment.setDbFlag('I');
        rentalQuantityAdjustment.setDeliveryVariation(null);
        rentalQuantityAdjustment.setQuantity((int) delivQty);
        rentalQuantityAdjustment.setReasonCode(new ReasonCode(lastReasonCodeID));
        rentalQuantityAdjustment.setOrigin(2);
        // The remark carries the last packing note number; for number 4711 it reads "Special Order
        // 4711".
        rentalQuantityAdjustment.setRemark("Special Order " + lastPNNumber);
        pdRentalQuantityAdjustment.create(rentalQuantityAdjustment);
      }
      else if (id > 0 && delivQty > 0) {
        rentalQuantityAdjustment.setID(id);
        pdRentalQuantityAdjustment.loadInfo(rentalQuantityAdjustment);
        rentalQuantityAdjustment.setDbFlag('U');
        rentalQuantityAdjustment.setQuantity((int) delivQty);
        rentalQuantityAdjustment.setReasonCode(new ReasonCode(lastReasonCodeID));
        rentalQuantityAdjustment.setRemark("Special Order " + lastPNNumber);
        pdRentalQuantityAdjustment.store(rentalQuantityAdjustment);
      }
    }
    return true;
  }

  /**
   * True only if the current plant has the "BAGTAGS" module; any exception, such as a missing
   * business unit or plant, yields false.
   */
  private boolean hasBagTags() {
    boolean hasBagTags = false;
    try {
      hasBagTags = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().
          getPlant().getCode(), "BAGTAGS");
    } catch(Exception ex) {
      hasBagTags = false;
    }
    return hasBagTags;
  }

  /**
   * Same check for the "PACKERS" module; the result picks the put-up type of new packing note
   * lines.
   */
  private boolean hasPackers() {
    boolean hasPackers = false;
    try {
      hasPackers = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().
          getPlant().getCode(), "PACKERS");
    } catch(Exception ex) {
      hasPackers = false;
    }
    return hasPackers;
  }

  /**
   * Builds an unsaved packing note line ('I', origin 1) from a product invoice line. The caller
   * either persists it or collects it for the packing note. The delivered quantity is truncated to
   * int. Unique pool items get a delivered amount of 0 but still the full amount to be delivered.
   * Example: 5.0 delivered of a normal product gives variation 5, delivered 5, to be delivered 5;
   * for a pool item it gives variation 5, delivered 0, to be delivered 5.
   */
  protected PackingNoteLine createPNLFromIL(PackingNote packingNote, InvoiceLineProduct invoiceLineProduct,
      InvoiceHeader invoiceHeader) {
    Product product = invoiceLineProduct.getProduct();

    PackingNoteLine pnl = new PackingNoteLine();
    pnl.setDbFlag('I');
    pnl.setProduct(product);
    pnl.setPackingSequence(product.getPackingSequence());
    pnl.setVariationAmount((int) invoiceLineProduct.getDeliveredQty());
    pnl.setFinishingMethod(invoiceLineProduct.getFinishingMethod());
    pnl.setDeliveredAmount(product.isUniquePoolItem() ? 0 : pnl.getVariationAmount());
    pnl.setPrice((float) invoiceLineProduct.getPrice());
    pnl.setSizeDefinition(invoiceLineProduct.getSizeDefinition());
    pnl.setToBeDeliveredAmount(pnl.getVariationAmount());
    pnl.setOrigin(1);
    // Put-up type is 3 when the plant has the packers module and 1 otherwise.
    if (hasPackers())
      pnl.setPutUpType(3);
    else {
      pnl.setPutUpType(1);
    }
    pnl.setPackingNote(packingNote);
    pnl.setInvoiceHeader(invoiceHeader);
    return pnl;
  }

  /**
   * Builds an unsaved soil ticket line ('I') that mirrors a product invoice line. The inventory
   * quantity is truncated to int. The invoice line number ties the two records together. The
   * unrelated-loan flag is true exactly when the line's service is 1.
   */
  protected SoilTicketLine createSTLFromIL(SoilTicket soilTicket,
      InvoiceLineProduct invoiceLineProduct) {

    SoilTicketLine stl = new SoilTicketLine();
    stl.setSoilTicket(soilTicket);
    stl.setDbFlag('I');
    stl.setProduct( invoiceLineProduct.getProduct());
    stl.setSizeDefinition(invoiceLineProduct.getSizeDefinition());
    stl.setFinishingMethod(invoiceLineProduct.getFinishingMethod());
    stl.setDelayedEvenExchange(invoiceLineProduct.getDelayedEvenExchange());
    stl.setInventory((int) invoiceLineProduct.getInventoryQty());
    stl.setInvoiceLineNumber(invoiceLineProduct.getLineNumber());
    stl.setUnrelatedLoan(invoiceLineProduct.getService() == 1);
    return stl;
  }


  /**
   * Reads the plant setting SPECIALINVPRINTANDPROCESS. It starts from 1, so 1 is returned when the
   * lookup fails and the handler returns instead of throwing. A value of 3 makes order creation
   * copy a passer-by name onto the debtor as well.
   */
  protected int getSS_SPECIALINVPRINTANDPROCESS()
      throws ServerArchipelException {
    int specialInvPrintAndProcess = 1;
    try {
      specialInvPrintAndProcess = AppServer.getInstance().
          getIntSettingValue(session.getCurrentBusinessUnit().
              getPlant(), "SPECIALINVPRINTANDPROCESS");
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e,
          "Error getting system setting SPECIALINVPRINTANDPROCESS ");
    }
    return specialInvPrintAndProcess;
  }

  /**
   * Creates a complete special order from a packing note whose invoice header shortcut already
   * holds the lines. The header is refilled and reset, then stored. Each line is then saved with
   * tax and special charge updates. After that the header-level charges and totals are
   * recalculated, the packing note is created with lines and default values, and the soil ticket
   * and loans are written. Finally the note number is assigned. Failed rental quantity adjustments
   * are only logged, and the packing note is returned with its new ID and number.
   */
  public PackingNote createSpecialOrderAndCommitChanges(PackingNote packingNote,
      boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges)
          throws ServerArchipelException {
    // A new InvoiceManualMaintenance bean is fetched per call; refreshDBInfoForManualIH loads the
    // settlement, tax and special charge settings that later calls on it read.
    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
    InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
    ArrayList<PackingNoteLine> allPackingNoteLines = new ArrayList<PackingNoteLine>();
    String msgError = "";
    String savedName = null;
    Address savedAddress = null;
    // The invoice comment, and for passer-by customers the name, address and copy count, are saved
    // before fillManualInvoiceHeaderInfo refills the header, then put back, so values entered for
    // this order survive the refill.
    String savedInvoiceComment = invoiceHeader.getInvoiceComments();
    int savedInvoiceCopies = 1;

    if(invoiceHeader.getCustomer().isPasserByCustomer()) {
      savedName = invoiceHeader.getCustomer().getLegalName();
      savedAddress = invoiceHeader.getDeliveryAddress();
      savedInvoiceCopies = invoiceHeader.getInvoiceCopies();
    }
    // The refresh for this customer must come before the fill and before the state tax group is
    // loaded, since both use the data it loads.
    invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
    invoiceManualMaintenance.fillManualInvoiceHeaderInfo(invoiceHeader);
    if(invoiceHeader.getCustomer().getStates() != null){
      invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.
          getCustomer().getStates());
    }

    invoiceHeader.setInvoiceComments(savedInvoiceComment);
    if(invoiceHeader.getCustomer().isPasserByCustomer()) {
      invoiceHeader.getCustomer().setLegalName(savedName);
      invoiceHeader.setDeliveryAddress(savedAddress);
      invoiceHeader.setInvoiceCopies(savedInvoiceCopies);
      invoiceHeader.setAddress(savedAddress);
      // With setting value 3, the debtor's legal name is also set to the passer-by name entered
      // for the order.
      if( getSS_SPECIALINVPRINTANDPROCESS() == 3){
       invoiceHeader.getDebtor().setLegalName(savedName);
      }
    }

    // A special invoice is a one-off: document type 1, no credit limit, no cluster, no period and
    // invoice frequency 0; the end date is set to the delivery date further down.
    invoiceHeader.setDocumentType(1);
    invoiceHeader.setOriginalCollectionType(invoiceHeader.getRealCollectionType());
    invoiceHeader.setCreditLimitPerc(0.0);
    invoiceHeader.setCreditLimitAmount(0.0);
    invoiceHeader.setCluster(null);
    invoiceHeader.setStartDate(null);
    invoiceHeader.setEndDate(null);
    invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(0));


    // The invoice business unit comes from the first product line whose customer activity yields a
    // positive ID; the loop stops there. Example: lines [various, product A → 0, product B → 7,
    // product C → 9] give 7.
    long invoiceBU_ID = 0;
    if (invoiceHeader.getInvoiceLines() != null) {
      Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
      while (itInvLines.hasNext() && invoiceBU_ID == 0) {
        InvoiceLine invoiceLine = (InvoiceLine) itInvLines.next();
        if(invoiceLine instanceof InvoiceLineProduct) {
          invoiceBU_ID = pdCustomerActivities.
          getInvoiceBUForProduct(invoiceHeader.getCustomer().getID(),
              ((InvoiceLineProduct)invoiceLine).getProduct().getID());
        }
      }
    }
    // With no positive ID the header keeps its business unit, and the packing note later falls
    // back to the session's business unit.
    if(invoiceBU_ID > 0) {
      invoiceHeader.setInvoiceBusinessUnit(new BusinessUnit(invoiceBU_ID));
    }
    invoiceHeader.setSplitUpDesc(packingNote.getReferenceNumber());
    invoiceHeader.setSpecial(true);
    //Create soil ticket
    SoilTicket soilTicket = new SoilTicket();
    // The soil ticket is only filled and later stored when settlement is active; its lines are
    // added under the same condition.
    if(invoiceManualMaintenance.isSettlementActive()) {
      soilTicket.setCustomer(invoiceHeader.getCustomer());
      soilTicket.setProcessBusinessUnit(session.getCurrentBusinessUnit());
      // The same fixed value from HelperTools.doubleToSQLDate is used as import, export and count
      // date of the new, unprocessed soil ticket.
      java.sql.Date my128BirthDay = HelperTools.doubleToSQLDate(20991231);
      soilTicket.setImportDate(my128BirthDay);
      soilTicket.setExportDate(my128BirthDay);
      soilTicket.setCountDate(my128BirthDay);
      soilTicket.setProcessed(false);
      soilTicket.setAllSoilTicketsLines(new ArrayList<SoilTicketLine>());
    }

    // Create invoice header for special order
    long id = pdInvoiceHeader.create(invoiceHeader);
    boolean updateTaxesLines = invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
    invoiceHeader.setID(id);
    // A separate header object is reloaded to read the invoice number assigned on create; a blank
    // split-up description is replaced by that number and stored.
    InvoiceHeader dummyIH = new InvoiceHeader(id);
    pdInvoiceHeader.loadInfo(dummyIH);
    if(dummyIH.getSplitUpDesc()== null || dummyIH.getSplitUpDesc().trim().equals("")) {
      dummyIH.setSplitUpDesc(String.valueOf(dummyIH.getInvoiceNumber()));
      pdInvoiceHeader.storeInfo(dummyIH);
    }
    // A blank reference becomes the invoice number here, so loans and getSpecialOrderID later find
    // the order by the reference actually stored on the packing note.
    if(packingNote.getReferenceNumber()== null || packingNote.getReferenceNumber().trim().equals("")) {
      packingNote.setReferenceNumber(String.valueOf(dummyIH.getInvoiceNumber()));
    }
    // Loan lines are only collected during the loop; the loans are created after the packing note
    // exists, since they need its ID.
    ArrayList<PackingNoteLine> relatedLoanLines = new ArrayList<PackingNoteLine>();
    ArrayList<PackingNoteLine> unrelatedLoanLines = new ArrayList<PackingNoteLine>();
    PackingNoteLine pnlLine;
    // The end date is set to the delivery date before the price lists (kind 10) are fetched, so
    // only lists active on that date are used for special charges.
    invoiceHeader.setEndDate(packingNote.getDeliveryDate());
    ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
        10, invoiceHeader.getEndDate(), true);

    // Loop over invoice lines
    if (invoiceHeader.getInvoiceLines() != null) {
      // Product lines are saved through createInvoiceLineProduct; various lines are saved directly
      // with createInfo; both kinds then get tax group and special charge updates when enabled.
      for (Iterator itInvoiceLines = invoiceHeader.getInvoiceLines().iterator(); itInvoiceLines.hasNext(); ) {
        InvoiceLine invoiceLine =(InvoiceLine) itInvoiceLines.next();
        if (invoiceLine instanceof InvoiceLineProduct) {
          createInvoiceLineProduct(packingNote, (InvoiceLineProduct)invoiceLine, invoiceManualMaintenance);
          if(updateTaxesLines){
            invoiceManualMaintenance.updateTaxGroupLines(invoiceLine);
          }
          if (updateSpecialCharges) {
            invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine, true, updateTaxesLines,
                specialChargePriceLists);
          }
          // Type 9 product lines stay on the invoice only; they get no packing note line, no soil
          // ticket line and no loan.
          if (invoiceLine.getInvoiceLineType().getType() != 9) {
            pnlLine = createPNLFromIL(packingNote,(InvoiceLineProduct) invoiceLine, invoiceHeader);
            allPackingNoteLines.add(pnlLine);
            // Service 1 lines feed unrelated loans and service 2 lines feed rental quantity
            // adjustments; other services only get a packing note line.
            if ( invoiceLine.getService() == 1) {
              unrelatedLoanLines.add(pnlLine);
            }
            if (invoiceLine.getService() == 2)
              relatedLoanLines.add(pnlLine);
            // A soil ticket line is made when settlement is active and the line either has no
            // product list entry, its product's merchandise type is not 2, or it is not coded
            // uniquely.
            ProductListPerCustomer plpc = getAdditionalPLPCInfoForSoilTicket(invoiceLine);
            if(invoiceManualMaintenance.isSettlementActive() && (plpc==null ||
                plpc.getProduct().getTypeOfMerchandise() != 2 ||
                !plpc.isCodeUniquely())) {
              SoilTicketLine stl =  createSTLFromIL(soilTicket,(InvoiceLineProduct)invoiceLine);
              soilTicket.getAllSoilTicketsLines().add(stl);
            }
          }
        }// of instanceof InvoiceLineProduct
        else if(invoiceLine instanceof InvoiceLineVarious) {
          invoiceLine.setInvoiceHeader(invoiceHeader);
          // Service 8 lines get a blank code, the next line number, and the minimum-invoice flag
          // of their line type; all other various lines are priced from the special charge price
          // found in the active lists.
          if (invoiceLine.getService() == 8) {
            invoiceLine.setCode(" ");
            int invoiceLineNumber = pdInvoiceLine.getMaxLineNumber(invoiceHeader.getID(), 0,
                8000);
            invoiceLine.setLineNumber(invoiceLineNumber);
            invoiceLine.setSubjectToMinimum(invoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
            if (invoiceManualMaintenance.isTaxDefinitionUS()) {
              invoiceManualMaintenance.fillRelatedTaxGroup(invoiceLine, 0);
            }
          } else {
            GenericSpecialChargePrice currentPrice = pdPrices.
            findSpecialChargePrice(specialChargePriceLists,
                ((InvoiceLineVarious)invoiceLine).getSpecialCharge(),
                invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
            invoiceManualMaintenance.fillManualSpecialChargeInvoiceLineInfo(
                (InvoiceLineVarious)invoiceLine,
                ((InvoiceLineVarious)invoiceLine).getSpecialCharge(), invoiceHeader,
                null, null, null, currentPrice);
          }
          // With the US tax definition, a line still without a tax group gets one from its special
          // charge ID, or from 0 when it has no special charge.
          if (invoiceManualMaintenance.isTaxDefinitionUS() && invoiceLine.getTaxGroup() == null) {
            invoiceManualMaintenance.fillRelatedTaxGroup(invoiceLine,
                (((InvoiceLineVarious)invoiceLine).getSpecialCharge()!= null) ? ((InvoiceLineVarious)invoiceLine).getSpecialCharge().getID() : 0);
          }
          invoiceLine.setID(pdInvoiceLine.createInfo(invoiceLine));
          if(updateTaxesLines){
            invoiceManualMaintenance.updateTaxGroupLines(invoiceLine);
          }
          if (updateSpecialCharges) {
            invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine, true, updateTaxesLines, specialChargePriceLists);
          }
        }
      }
    }
    // These header-level passes run once after the loop, because they work on all lines of the
    // header: fixed-amount charges, then charges applied to special charge lines, then
    // amount-dependent charges.
    if (updateSpecialCharges) {
      invoiceManualMaintenance.updateFixedAmountSpecialChargeLines(invoiceHeader, true, updateTaxesLines,
          specialChargePriceLists);
       invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader,
        true, updateTaxesLines, specialChargePriceLists);
       invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader,
           true, updateTaxesLines, specialChargePriceLists);
    }
    // The minimum invoice amount lines are updated after all special charges, and the header
    // totals are recomputed after both.
    if (updateForMinimumInvoiceAmount) {
      invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader, true, updateTaxesLines, false, true, null);
    }
    pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true, false, true, true);
    // The header shortcut is set back on the note, so the loan methods below read the saved header
    // with its ID and invoice number.
    packingNote.setInvoiceHeaderShortCut(invoiceHeader);
    // Placeholder note number, replaced by a real one after the packing note is created
    packingNote.setNoteNumber(-999);
    packingNote.setProductionDate(packingNote.getDeliveryDate());
    // Every note created here gets the special-order status; once it reaches the printed status,
    // later line changes no longer touch its packing note lines.
    packingNote.setStatus(new Status(specialOrderPNStatusID));
    // The customer's first distribution point is used; getSpecialOrderID looks the order up
    // through the same point.
    DistributionPoint dip = pdDistributionPoint.getFirstDistributionPointOfCustomer(invoiceHeader.getCustomer().getID());
    packingNote.setDistributionPoint(dip);
    packingNote.setDeliveryPoint(dip.getDeliveryPoint());
    // The plant department is the workstation's if there is one. Otherwise the first department of
    // the plant's cached list is used, or of a list loaded from the database when the cache is
    // empty. With none at all the method throws.
    if (session.getWorkstation() != null && session.getWorkstation().getPlantDepartment() != null) {
      packingNote.setPlantDepartment(session.getWorkstation().getPlantDepartment());
    }
    else {
      ArrayList<PlantDepartment> plantDepartments = session.getCurrentBusinessUnit().getPlant().getAllPlantDepartments();
      if ((plantDepartments == null) || (plantDepartments.size() < 1)) {
        plantDepartments = pdPlantDepartment.loadAll(session.getCurrentBusinessUnit().getPlant().getID());
      }
      if ((plantDepartments != null) && (plantDepartments.size() >= 1)) {
        packingNote.setPlantDepartment(plantDepartments.get(0));
      }
      else {
        throw new ServerArchipelException("Plant departments for current plant not defined! ");
      }
    }

    packingNote.setProcessBU(session.getCurrentBusinessUnit());
    // The invoice business unit found from the lines is reused; without one, the session's
    // business unit is used, the same one that is also the process business unit.
    packingNote.setInvoiceBU((invoiceBU_ID > 0) ? new BusinessUnit(invoiceBU_ID) :
      session.getCurrentBusinessUnit());

      // Default transport article, sequence 1, occupancy 100 and origin 5. getSpecialOrderID
      // searches for origin 5, so notes made here can be found again.
      packingNote.setTransportArticle(new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE",session.getLocale())));
      packingNote.setSequenceNumber((byte) 1);
      packingNote.setOccupancy((short) 100);
      packingNote.setCleanReturn(false);
      packingNote.setOrigin(5);
      packingNote.setOriginalDate(packingNote.getDeliveryDate());
      packingNote.setEndDateForUse(packingNote.getDeliveryDate());
      packingNote.setDayNumber( ABSUtil.getABSDayOfWeek(packingNote.getDeliveryDate()));
      // The lines built in the loop, each already pointing at this packing note and header, are
      // attached before the note is created.
      packingNote.setAllPackingNoteLines(allPackingNoteLines);
      packingNote.setID(pdPackingNote.create(packingNote));
      // The soil ticket takes the header's invoice number; every later line change finds the soil
      // ticket by that invoice number.
      if(invoiceManualMaintenance.isSettlementActive()) {
        soilTicket.setInvoiceDate(invoiceHeader.getInvoiceDate());
        soilTicket.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
        soilTicket.setID(pdSoilTicket.create(soilTicket));
      }

      // Each unrelated loan line is handled on its own, so two lines with the same product and
      // size both update the one loan keyed by customer, product, size, date and reference.
      if (unrelatedLoanLines != null) {
        Iterator it = unrelatedLoanLines.iterator();
        while (it.hasNext()) {
          PackingNoteLine pnll = (PackingNoteLine) it.next();
          Product product = pnll.getProduct();
          SizeDefinition sizeDefinition = pnll.getSizeDefinition();
          createUnrelatedLoan(product, sizeDefinition, packingNote);
        }
      }
      // A product with no product list entry on the distribution point does not stop creation; its
      // product, size and finishing method codes are added to a message.
      if (relatedLoanLines != null) {
        Iterator it = relatedLoanLines.iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
          PackingNoteLine pnll = (PackingNoteLine) it.next();
          if (!createRelatedLoan(invoiceHeader.getCustomer().getID(),
              pnll.getProduct().getID(),
              pnll.getSizeDefinition().getID(),
              pnll.getFinishingMethod().getID(), packingNote))
            ABSUtil.concatenateStringsToStringBuilder(sb, "\nRental qty adjustment record not created for product/size/finishing method ",
                pnll.getProduct().getCode(), "/",
                pnll.getSizeDefinition().getCode(), "/",
                pnll.getFinishingMethod().getCode());
        }
        msgError += sb.toString();
      }
      // The placeholder is replaced by a number drawn per business unit code, and the note is
      // stored again with invoice status 2.
      if (packingNote.getNoteNumber() == -999) {
        long noteNumber = pdPackingNote.getNoteNumber(session.getCurrentBusinessUnit().getCode());
        // With the bag tag module, the bag tag whose primary ID is "-99900" is reused: its primary
        // ID becomes the note number plus "00" (1234 gives "123400"), with priority 0 and the stay
        // from getStayID(6, 40).
        if(hasBagTags()) {
          BagTag bt = new BagTag(HelperService.getIDByCode("bagtag", "primaryid", "bagtag_id", "-99900"));
          pdBagTag.loadInfo(bt);
          bt.setPrimaryID(noteNumber + "00");
          bt.setPriority(0);
          bt.setStay(new Stay(pdStay.getStayID(6,40)));
          pdBagTag.store(bt);
        }
        packingNote.setNoteNumber(noteNumber);
        packingNote.setInvoiceStatus(2);
        pdPackingNote.storeInfo(packingNote);
      }
      // The collected messages are only logged; the order stays created and is returned.
      if (!msgError.equals("")) {
          ExceptionHandlerServer.handleWithLogOnly(new Exception(), msgError);
      }
      return packingNote;
  }

  /**
   * Returns the product list entry attached to the line, or looks one up by product, size,
   * finishing method and the line header's customer. It may return null, which callers treat as a
   * reason to make a soil ticket line. The line's header must be set first, since the lookup reads
   * the customer from it.
   */
  private ProductListPerCustomer getAdditionalPLPCInfoForSoilTicket(InvoiceLine invoiceLine)
      throws ServerArchipelException {
    ProductListPerCustomer plpc = ((InvoiceLineProduct)invoiceLine).getProductListPerCustomer();
    if(plpc == null) {
      plpc = pdProductListPerCustomer.getAdditionalInfoForSoilTicket(((InvoiceLineProduct)invoiceLine).getProduct().getID(),
          ((InvoiceLineProduct)invoiceLine).getSizeDefinition().getID(),
          ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getID(),
          ((InvoiceLineProduct)invoiceLine).getInvoiceHeader().getCustomer().getID());

    }
    return plpc;
  }

  /**
   * Stores header-level changes of an existing order: reference number and delivery date. The
   * header is always checked and stored. Only when the note is not printed, and the date or the
   * resolved reference changed, are the packing note, soil ticket and unrelated loans updated. The
   * loans are moved from the old date and reference to the new ones.
   */
  public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException {
    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
    InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
    // Each message is set just before its timestamp check and cleared after, so a
    // RecordChangedException is rethrown naming the record that was changed elsewhere.
    String errorChangedMsg = "";
    try {
      invoiceManualMaintenance.refreshDBInfoForManualIH();
      // The stored note is only loaded and checked when the note is not printed; the block that
      // compares old and new values runs under the same condition.
      PackingNote oldPN = new PackingNote(packingNote.getID());
      if(packingNote.getStatus().getID() != printedPNStatusID) {
        errorChangedMsg = "Packing note was changed by another user!";
        pdPackingNote.checkTimestamp(packingNote);
        pdPackingNote.loadInfo(oldPN);

      }
      errorChangedMsg = "Invoice was changed by another user!";
      pdInvoiceHeader.checkTimestamp(invoiceHeader);
      errorChangedMsg = "";
      invoiceHeader.setOriginalCollectionType(invoiceHeader.getRealCollectionType());
      invoiceHeader.setSplitUpDesc(packingNote.getReferenceNumber());
      // The invoice date follows the delivery date of the note.
      invoiceHeader.setInvoiceDate(packingNote.getDeliveryDate());
      pdInvoiceHeader.storeInfo(invoiceHeader);
      if(packingNote.getStatus().getID() != printedPNStatusID) {
        SoilTicket soilTicket = null;
        if(invoiceManualMaintenance.isSettlementActive()) {
          // The soil ticket is found by invoice number; its new invoice date is only written if
          // the date or reference changed below.
          long soilTicketID =  HelperService.getIDByCode("SOILTICKET", "INVOICENUMBER", "SOILTICKET_ID",
              Long.valueOf(invoiceHeader.getInvoiceNumber()));
          soilTicket = new SoilTicket(soilTicketID);
          pdSoilTicket.loadInfo(soilTicket);
          soilTicket.setInvoiceDate(packingNote.getDeliveryDate());
          errorChangedMsg = "Soil ticket was changed by another user!";
          pdSoilTicket.checkTimestamp(soilTicket);
          errorChangedMsg = "";
        }
    // Both references are resolved with the invoice-number fallback before comparing. Example:
    // invoice 555, old "" and new "555" both become "555", so only a date change would trigger the
    // update.
    String oldReferenceNumber = oldPN.getReferenceNumber();
    if(oldReferenceNumber == null || oldReferenceNumber.trim().equals("")) {
      oldReferenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
    }
    String newReferenceNumber = packingNote.getReferenceNumber();
    if(newReferenceNumber == null || newReferenceNumber.trim().equals("")) {
      newReferenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
    }

    if (!packingNote.getDeliveryDate().equals(oldPN.getDeliveryDate()) ||
        !newReferenceNumber.equals(oldReferenceNumber)){
      packingNote.setProductionDate(packingNote.getDeliveryDate());
      packingNote.setOriginalDate(packingNote.getDeliveryDate());
      packingNote.setEndDateForUse(packingNote.getDeliveryDate());
      packingNote.setDayNumber(ABSUtil.getABSDayOfWeek(packingNote.getDeliveryDate()));
      pdPackingNote.storeInfo(packingNote);
      if(invoiceManualMaintenance.isSettlementActive()) {
        pdSoilTicket.storeInfo(soilTicket);
      }

      // Unrelated loans keyed by the old date and reference for this customer are moved to the new
      // date, reference and return date.
      pdUnrelatedLoan.
      moveUnrelatedLoans(packingNote.getReturnDateLoan(),
          packingNote.getDeliveryDate(), newReferenceNumber, oldPN.getDeliveryDate(), oldReferenceNumber,
          invoiceHeader.getCustomer().getID());

     }
    }
    } catch (RecordChangedException ex) {
      throw new RecordChangedException(ex.getPOUpdateInfo(), errorChangedMsg);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }

  /**
   * Saves one product invoice line for the header of the packing note. The line is linked to the
   * header and given a line number, then filled with product, size and finishing method data. It
   * gets a replacement price from its product list entry (price kind 3), if it has one, and is
   * then created. The product list entry is read before the fill step.
   */
  protected void createInvoiceLineProduct(PackingNote packingNote,
      InvoiceLineProduct invoiceLineProduct, InvoiceManualMaintenance invoiceManualMaintenance)
          throws ServerArchipelException {

    InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
    ProductListPerCustomer plpc = invoiceLineProduct.getPLPC();
    invoiceLineProduct.setInvoiceHeader(invoiceHeader);
    int invoiceLineNumber = pdInvoiceLine.getMaxLineNumber(invoiceHeader.getID(), 0,
        8000);
    invoiceLineProduct.setLineNumber(invoiceLineNumber);
    invoiceManualMaintenance.fillManualPSFMInvoiceLineInfo(invoiceLineProduct);
    if (plpc != null) {
      invoiceLineProduct.setReplacementPrice(plpc.getCurrentPriceValue(3));
    }
    // The adjustments are stored after the create, because they are keyed by the new line ID.
    invoiceLineProduct.setID(pdInvoiceLine.create(invoiceLineProduct));
    pdInvoiceLineAdjust.storeAll(invoiceLineProduct.getID(), invoiceLineProduct.getAllAdjustments());
  }


  /**
   * Adds one line to an existing special order and returns it with its new ID. The header
   * timestamp is checked first. For product lines, the packing note line, soil ticket line and
   * loan are then written, unless the line type is 9 or the note is printed. Various lines are
   * priced and created. Minimum amount, tax and special charge lines follow, and the header totals
   * are recomputed last.
   */
  public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine,
      boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges)
          throws ServerArchipelException {
    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
    String strChangedException = "";
    try {
      InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
      // Credit squeeze updates are skipped for debtors with consolidated invoices.
      boolean updateCreditSqueezeAmount = !invoiceHeader.getDebtor().
      getCustomerBillingInfo().isConsolidatedInvoice();
      strChangedException = "Invoice was changed by another user!";
      pdInvoiceHeader.checkTimestamp(invoiceHeader);
      strChangedException = "";

      invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
      if(invoiceHeader.getCustomer().getStates() != null){
        invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.
            getCustomer().getStates());
      }

      // Tax lines need both flags. Example: a consolidated debtor makes updateCreditSqueezeAmount
      // false, so updateTaxesLines is false whatever the plant defines.
      boolean updateTaxesLines = updateCreditSqueezeAmount && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
      String msgError = "";
      ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
          10, invoiceHeader.getEndDate(), true);
      if (invoiceLine instanceof InvoiceLineProduct) {
        ProductListPerCustomer plpc = ((InvoiceLineProduct)invoiceLine).getPLPC();
        createInvoiceLineProduct(packingNote, (InvoiceLineProduct)invoiceLine, invoiceManualMaintenance);
        // On a printed note, the invoice line is still created, but no packing note line, soil
        // ticket line or loan change is made.
        if (invoiceLine.getInvoiceLineType().getType() != 9 &&
            packingNote.getStatus().getID() != printedPNStatusID) {
          PackingNoteLine pnl =  createPNLFromIL(packingNote,(InvoiceLineProduct) invoiceLine, invoiceHeader);
          pdPackingNoteLine.create(pnl);
          plpc = getAdditionalPLPCInfoForSoilTicket(invoiceLine);
          if(invoiceManualMaintenance.isSettlementActive() && (plpc==null ||
              plpc.getProduct().getTypeOfMerchandise() != 2 ||
              !plpc.isCodeUniquely())) {
            // The existing soil ticket is found by invoice number; the new line refers to it only
            // through its ID, and takes the delayed even exchange from the product list entry when
            // there is one.
            long soilTicketID =  HelperService.getIDByCode("SOILTICKET", "INVOICENUMBER", "SOILTICKET_ID",
                Long.valueOf(invoiceHeader.getInvoiceNumber()));
             SoilTicketLine stl =  createSTLFromIL(new SoilTicket(soilTicketID),(InvoiceLineProduct)invoiceLine);
             if(plpc!= null) {
               stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
             }
            pdSoilTicketLine.create(stl);
          }
          // A failed rental quantity adjustment is only added to the message logged below; the
          // line is still returned.
          if ( invoiceLine.getService() == 1) {
            createUnrelatedLoan(((InvoiceLineProduct)invoiceLine).getProduct(),
                ((InvoiceLineProduct)invoiceLine).getSizeDefinition(), packingNote);
          } else if ( invoiceLine.getService() == 2) {
            if (!createRelatedLoan(invoiceHeader.getCustomer().getID(),
                ((InvoiceLineProduct)invoiceLine).getProduct().getID(),
                ((InvoiceLineProduct)invoiceLine).getSizeDefinition().getID(),
                ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getID(), packingNote))
              msgError += "Rental qty adjustment record not created for product/size/finishing method "
                + ((InvoiceLineProduct)invoiceLine).getProduct().getCode() + "/"
                + ((InvoiceLineProduct)invoiceLine).getSizeDefinition().getCode() + "/"
                + ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getCode();
          }
        }
      } else  if (invoiceLine instanceof InvoiceLineVarious) {
        invoiceLine.setInvoiceHeader(invoiceHeader);
        // Service 8 lines always get a tax group from ID 0 here, without the US tax check used at
        // order creation.
        if (invoiceLine.getService() == 8) {
          invoiceLine.setCode(" ");
          int invoiceLineNumber = pdInvoiceLine.getMaxLineNumber(invoiceHeader.getID(), 0,
              8000);
          invoiceLine.setLineNumber(invoiceLineNumber);
          invoiceManualMaintenance.fillRelatedTaxGroup(invoiceLine, 0);
        } else {
          GenericSpecialChargePrice currentPrice = pdPrices.
          findSpecialChargePrice(specialChargePriceLists,
              ((InvoiceLineVarious)invoiceLine).getSpecialCharge(),
              invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
          invoiceManualMaintenance.fillManualSpecialChargeInvoiceLineInfo(
              (InvoiceLineVarious)invoiceLine,
              ((InvoiceLineVarious)invoiceLine).getSpecialCharge(), invoiceHeader,
              null, null, null, currentPrice);
          // Special charges with frequency 6 are billed once (quantity 1); all others start at 0.
          if (((InvoiceLineVarious)invoiceLine).getSpecialCharge().getFrequency() == 6) {
            invoiceLine.setBilledQty(1);
          } else {
            invoiceLine.setBilledQty(0);
          }
        }
        invoiceLine.setID(pdInvoiceLine.createInfo(invoiceLine));
      }
      // Minimum amount, then tax lines, then special charges; header totals are recomputed after
      // all of them.
      if (updateForMinimumInvoiceAmount) {
        invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader, true, updateTaxesLines);
      }
      if (updateTaxesLines) {
        invoiceManualMaintenance.updateTaxGroupLines(invoiceLine);
      }
      if (updateSpecialCharges) {
        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine, true, updateTaxesLines,
            specialChargePriceLists);
        invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader, true,
            updateTaxesLines, specialChargePriceLists);
      }
      pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true, false, true, updateCreditSqueezeAmount);
      if (!msgError.equals("")) {
          ExceptionHandlerServer.handleWithLogOnly(new Exception(), msgError);
      }
    return invoiceLine;
    } catch (RecordChangedException ex) {
      throw new RecordChangedException(ex.getPOUpdateInfo(), strChangedException);
    } catch(SeqNextValFailure snvfe) {
      throw snvfe;
    }
  }

  /**
   * Stores a changed line and its adjustments, then brings the dependent records in line. The
   * packing note line and soil ticket line, found by product, size and finishing method, are
   * created when missing or updated when present. Then the loans are recalculated, and the special
   * charge, minimum amount, tax and header totals are updated. Failed rental quantity adjustments
   * are only logged.
   */
  public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine,
      boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
    String msgError = "";
    String msgRecordChangedError = "";
    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
    try {
      InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
      boolean updateCreditSqueezeAmount = !invoiceHeader.getDebtor().
      getCustomerBillingInfo().isConsolidatedInvoice();
      invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
      if(invoiceHeader.getCustomer().getStates() != null){
        invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
      }
      boolean updateTaxLines = updateCreditSqueezeAmount && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
      // The header timestamp is checked before anything is stored for the line.
      msgRecordChangedError = "Invoice was changed by another user!";
      pdInvoiceHeader.checkTimestamp(invoiceHeader);
      msgRecordChangedError = "";

      pdInvoiceLine.storeInfo(invoiceLine);
      // The stored note, with the current header attached, is used for the unrelated loan below,
      // so the loan key uses the stored delivery date and reference rather than unsaved edits.
      PackingNote oldPackingNote = new PackingNote(packingNote.getID());
      pdPackingNote.loadInfo(oldPackingNote);
      oldPackingNote.setInvoiceHeaderShortCut(invoiceHeader);

      pdInvoiceLineAdjust.storeAll(invoiceLine.getID(), invoiceLine.getAllAdjustments());
      if (invoiceLine instanceof InvoiceLineProduct &&
          invoiceLine.getInvoiceLineType().getType() != 9 &&
          packingNote.getStatus().getID() != printedPNStatusID) {

        Product product = ((InvoiceLineProduct)invoiceLine).getProduct();
        SizeDefinition sizeDefinition = ((InvoiceLineProduct)invoiceLine).getSizeDefinition();
        FinishingMethod finishingMethod = ((InvoiceLineProduct)invoiceLine).getFinishingMethod();
        String[] fieldNames = { "PACKINGNOTE_ID", "PRODUCT_ID",
            "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" };
        Object[] values = { packingNote.getID(), product.getID(),
            sizeDefinition.getID(), finishingMethod.getID() };
        long idpnl = 0;
        try {
          idpnl = HelperService.getIDByCode("PACKINGNOTELINE",
              "PACKINGNOTELINE_ID", 4, fieldNames, values);
        } catch (ExhaustedResultSetException e) {
          idpnl = 0;
        }
        // No matching packing note line (id 0) creates one from the invoice line. A match keeps
        // its stored fields and only gets new quantities and price, using the same pool-item rule
        // as createPNLFromIL.
        if (idpnl == 0) {
          PackingNoteLine pnl = createPNLFromIL(packingNote,(InvoiceLineProduct) invoiceLine, invoiceHeader);
          pdPackingNoteLine.create(pnl);
        } else {
          PackingNoteLine pnl = new PackingNoteLine(idpnl);
          pdPackingNoteLine.loadInfo(pnl);
          pnl.setDbFlag('U');
          pnl.setVariationAmount((int) ((InvoiceLineProduct)invoiceLine).getDeliveredQty());
          pnl.setDeliveredAmount(product.isUniquePoolItem() ? 0 : pnl.getVariationAmount());
          pnl.setPrice((float)((InvoiceLineProduct)invoiceLine).getPrice());
          pnl.setToBeDeliveredAmount(pnl.getVariationAmount());
          pdPackingNoteLine.store(pnl);
        }
        ProductListPerCustomer plpc = getAdditionalPLPCInfoForSoilTicket(invoiceLine);
        // A soil ticket line is kept only under the same settlement and product list condition as
        // at creation; an existing one only gets the new inventory quantity.
        if(invoiceManualMaintenance.isSettlementActive() && (plpc==null ||
            plpc.getProduct().getTypeOfMerchandise() != 2 ||
            !plpc.isCodeUniquely())) {
          long soilTicketID =  HelperService.getIDByCode("SOILTICKET", "INVOICENUMBER", "SOILTICKET_ID",
              Long.valueOf(packingNote.getInvoiceHeaderShortCut().getInvoiceNumber()));
          String[] fieldNames1 = { "SOILTICKET_ID",  "PRODUCT_ID",
              "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" };
          Object[] values1 = { soilTicketID, product.getID(),
              sizeDefinition.getID(), finishingMethod.getID() };
          long idSTL = 0;
          try {
            idSTL = HelperService.getIDByCode("SOILTICKETLINE",
                "SOILTICKETLINE_ID", 4, fieldNames1, values1);
          } catch (ExhaustedResultSetException e) {
            idSTL = 0;
          }
          if (idSTL == 0) {
            SoilTicketLine stl = createSTLFromIL(new SoilTicket(soilTicketID),(InvoiceLineProduct)invoiceLine);
            pdSoilTicketLine.create(stl);
          } else {
            SoilTicketLine stl = new SoilTicketLine(idSTL);
            pdSoilTicketLine.loadInfo(stl);
            stl.setDbFlag('U');
            stl.setInventory((int) ((InvoiceLineProduct)invoiceLine).getInventoryQty());
            pdSoilTicketLine.store(stl);
          }
        }
        // Loans are recalculated after the packing note line is written, so the delivered
        // quantities read from packing note lines include this change.
        if ( invoiceLine.getService() == 1) {
          createUnrelatedLoan(product, sizeDefinition, oldPackingNote);
        } else if ( invoiceLine.getService() == 2) {
          if (!createRelatedLoan(invoiceHeader.getCustomer().getID(),
              product.getID(),
              sizeDefinition.getID(),
              ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getID(), packingNote))
            msgError += "\nRental qty adjustment record not created for product/size/finishing method "
              + product.getCode() + "/"
              + sizeDefinition.getCode() + "/"
              + ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getCode();
        }
      }
      // The line's special charges are reloaded before updating, and the price lists are fetched
      // for the header's end date.
      if (updateSpecialCharges) {
        ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
            10, invoiceHeader.getEndDate(), true);
        invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine, true,
            updateTaxLines, specialChargePriceLists);
        invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader,
             true, updateTaxLines, specialChargePriceLists);
      }
      if (updateForMinimumInvoiceAmount) {
        invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLine.getInvoiceHeader(), true, updateTaxLines);
      }
      if (updateTaxLines) {
        invoiceManualMaintenance.updateTaxGroupLines(invoiceLine);
      }
      pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, false, true, updateCreditSqueezeAmount);
      if (!msgError.equals("")) {
        ExceptionHandlerServer.handleWithLogOnly(new Exception(), msgError);
      }
    } catch (RecordChangedException ex) {
      throw new RecordChangedException(ex.getPOUpdateInfo(), msgRecordChangedError);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }

  }

  /**
   * Removes one line and its dependent records. The invoice line goes first; then the special
   * charge, minimum amount and tax lines, the header timestamp check and the header totals follow.
   * For product lines that reach the packing note, the matching packing note line and soil ticket
   * line are removed. The loans are then recalculated from the lines that remain.
   */
  public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges)
      throws ServerArchipelException {
    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
    String errorChangeMsg="";
    try {
      InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
      boolean updateCreditSqueezeAmount = !invoiceHeader.getDebtor().
      getCustomerBillingInfo().isConsolidatedInvoice();
      invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
      if(invoiceHeader.getCustomer().getStates() != null){
        invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
      }
      // Tax lines are also skipped for headers converted from legacy data.
      boolean updateTaxLines = updateCreditSqueezeAmount && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant()
      && !invoiceHeader.isConvertedFromLegacy();

      // The line is removed before the recalculations below, so they work on the remaining lines.
      pdInvoiceLine.remove(invoiceLine.getID());
      if( updateSpecialCharges && invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant()) {
        ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(),
            10, invoiceHeader.getEndDate(), true);
        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine, true,
            updateTaxLines, specialChargePriceLists);
        invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceHeader,
            true, updateTaxLines, specialChargePriceLists);
      }
      // Minimum amount lines are not recalculated when the deleted line has type 17, or when the
      // plant has no minimum amount line type.
      if (invoiceLine.getInvoiceLineType().getType() !=
        17 && invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
        invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader, false, updateTaxLines);
      }
      // Tax group lines are not recalculated for type 18 lines or lines without a tax group.
      if ( updateTaxLines && invoiceLine.getInvoiceLineType().getType() != 18
       && invoiceLine.getTaxGroup() != null) {
        invoiceManualMaintenance.updateTaxGroupLines(invoiceLine, false, !invoiceHeader.isConvertedFromLegacy() );
      }
      // The timestamp is checked after the line removal and charge updates; only
      // RecordChangedException is caught here, so any other failure reaches the caller unchanged.
      errorChangeMsg = "Invoice was changed by another user!";
      pdInvoiceHeader.checkTimestamp(invoiceHeader);
      errorChangeMsg = "";
      pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, false, true, updateCreditSqueezeAmount);

      if (invoiceLine instanceof InvoiceLineProduct &&
          invoiceLine.getInvoiceLineType().getType() != 9
          && packingNote.getStatus().getID() != printedPNStatusID) {
        Product product = ((InvoiceLineProduct)invoiceLine).getProduct();
        SizeDefinition sizeDefinition = ((InvoiceLineProduct)invoiceLine).getSizeDefinition();
        FinishingMethod finishingMethod = ((InvoiceLineProduct)invoiceLine).getFinishingMethod();
        String[] fieldNames = { "PACKINGNOTE_ID", "PRODUCT_ID",
            "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" };
        Object[] values = { packingNote.getID(), product.getID(),
            sizeDefinition.getID(), finishingMethod.getID() };
        long idpnl = 0;
        try {
          idpnl = HelperService.getIDByCode("PACKINGNOTELINE",
              "PACKINGNOTELINE_ID", 4, fieldNames, values);
        } catch (ExhaustedResultSetException e) {
          idpnl = 0;
        }
        // Removing the packing note line first lowers the delivered quantity the loan methods
        // read; an unrelated loan whose quantity reaches 0 is then removed.
        if (idpnl > 0) {
          pdPackingNoteLine.remove(idpnl);
        }
        if(invoiceManualMaintenance.isSettlementActive()) {
          long soilTicketID =  HelperService.getIDByCode("SOILTICKET", "INVOICENUMBER", "SOILTICKET_ID",
              Long.valueOf(packingNote.getInvoiceHeaderShortCut().getInvoiceNumber()));
          String[] fieldNames1 = { "SOILTICKET_ID",  "PRODUCT_ID",
              "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID" };
          Object[] values1 = { soilTicketID, product.getID(),
              sizeDefinition.getID(), finishingMethod.getID() };
          long idSTL = 0;
          try {
            idSTL = HelperService.getIDByCode("SOILTICKETLINE",
                "SOILTICKETLINE_ID", 4, fieldNames1, values1);
          } catch (ExhaustedResultSetException e) {
            idSTL = 0;
          }
          if (idSTL > 0) {
            pdSoilTicketLine.remove(idSTL);
          }
        }
        if ( invoiceLine.getService() == 1) {
          createUnrelatedLoan(product, sizeDefinition, packingNote);
        } else if ( invoiceLine.getService() == 2) {
          // The result is not used here, so a missing product list entry is not reported on
          // delete.
          createRelatedLoan(invoiceHeader.getCustomer().getID(),
              product.getID(),
              sizeDefinition.getID(),
              ((InvoiceLineProduct)invoiceLine).getFinishingMethod().getID(), packingNote);
        }
      }

    } catch (RecordChangedException ex) {
      throw new RecordChangedException(ex.getPOUpdateInfo(), errorChangeMsg);
    }
  }

  /**
   * Sets the packing note to the status for the given code. For code "40", when a header is
   * present, the header is also cancelled and its route control column cleared. The order's
   * unrelated loans are deleted as well, and the amounts of the route control the header held are
   * recomputed. Failures go to the server handler.
   */
  public void updateSpecialOrderStatus(PackingNote packingNote, String statusCode)
      throws ServerArchipelException {
    try {
      InvoiceHeader invoiceHeader = packingNote.getInvoiceHeaderShortCut();
      long statusID = AppServer.getInstance().getStatusID("PN", statusCode,session.getLocale());
      pdPackingNote.updateStatus("PACKINGNOTE", packingNote.getID(), statusID);
      // The header's route control object is still held in memory after the column is cleared in
      // the database, so its amounts can still be recomputed below.
      if (statusCode.equals("40") && invoiceHeader !=  null) {
        pdInvoiceHeader.updateInvoiceHeaderStatus(invoiceHeader.getID(),cancelledIHStatusID);
        pdInvoiceHeader.updateColumn("INVOICEHEADER", "ROUTECONTROL_ID",
            invoiceHeader.getID(), null, 2);
        if(invoiceHeader.getCustomer() != null) {
          String referenceNumber = packingNote.getReferenceNumber();
          // The reference falls back to the invoice number, matching the key used when the loans
          // were created.
          if(referenceNumber == null || referenceNumber.trim().equals("")) {
            referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
          }
    pdUnrelatedLoan.deleteUnrelatedLoans(packingNote.getDeliveryDate(),
        referenceNumber, invoiceHeader.getCustomer().getID());
        }

        updateRouteControlAllAmounts(invoiceHeader.getRouteControl());
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }

  /**
   * Finds the packing note of a special order by the customer's first distribution point, delivery
   * date, reference number and origin 5, the values order creation sets. It returns -1 when the
   * lookup fails or finds no row and the handler returns. A blank reference was stored as the
   * invoice number at creation, so that number is what has to be passed.
   */
  public long getSpecialOrderID(long customerID, Date deliveryDate, String referenceNumber)
      throws ServerArchipelException {
    DistributionPoint dip = pdDistributionPoint.getFirstDistributionPointOfCustomer(customerID);
    String[] fieldNames = { "DISTRIBUTIONPOINT_ID", "DELIVERYDATE",
        "REFERENCENUMBER", "ORIGIN" };
    Object[] values = { dip.getID(), deliveryDate, referenceNumber, 5L };
    long pnID = -1;
    try {
      pnID = HelperService.getIDByCode("PACKINGNOTE",
          "PACKINGNOTE_ID", 4, fieldNames, values);
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
    return pnID;
  }

  /**
   * Recomputes a route control's prebill and pay-this amounts, then its totals from its invoice
   * headers; a null route control is ignored. The totals method takes a list, so the single route
   * control is wrapped in one.
   */
  public void updateRouteControlAllAmounts(RouteControl routeControl) throws ServerArchipelException {
    if(routeControl == null) {
      return;
    }
    ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();
    routeControls.add(routeControl);
    pdInvoiceHeader.updateRCPrebillAndPayThisAmount(routeControl);
    pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
  }
}
