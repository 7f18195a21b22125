package obvatia.bl.webservices.pa;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ConfigurationService;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcesses;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dto.pa.PAUniqueItemPoolValidationAndProcessingDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scoped because each instance holds the item pool, plant and packing note of one scan
 * between calls.
 */
@Service
@Scope("prototype")
public class PAUniqueBundleScan {

  private IPDPackingNote pdPackingNote;
  private ConfigurationService configurationService;
  private IPDUniqueBundle pdUniqueBundle;
  private IPDCustomer pdCustomer;
  private IPDDepartment pdDepartment;
  private IPDDistributionPoint pdDistributionPoint;
  private IPDProductListPerCustomer pdProductListPerCustomer;
  private IPDPackingNoteLine pdPackingNoteLine;
  private IPDSizeDefinition pdSizeDefinition;
  private IPDFinishingMethod pdFinishingMethod;

  private Plant plant;
  private PAUniqueItemPoolValidationAndProcessingDTO uniqueItemPool;

  private PackingNote packingNote;

  public void initComponents(PAUniqueItemPoolValidationAndProcessingDTO uniqueItemPool, Plant plant)
      throws ServerArchipelException {

    this.uniqueItemPool = uniqueItemPool;
    this.plant = plant;
  }


  public boolean isBundleInValidRange() throws ServerArchipelException, WebServicesException, Exception {

    boolean isInValidRange = false;
    // Must run before validateUniqueBundle, which reads packingNote and its process business unit
    // and customer without loading them itself.
    packingNote = new PackingNote(uniqueItemPool.getPnID());
    pdPackingNote.loadInfo(packingNote);
    pdDistributionPoint.loadInfo(packingNote.getDistributionPoint());
    pdDepartment.loadInfo(packingNote.getDistributionPoint().getDepartment());

    isInValidRange = isInValidRange();
    
    return isInValidRange;
  }



  /**
   * Check whether the bundle's Id Code is within the valid ranges
   * 
   * @return true or false
   */
  private boolean isInValidRange() throws ServerArchipelException {

    boolean isInValidRange = false;
    // Load Id code ranges
  
    SelectionCriteria sc = new SelectionCriteria();
    // Ranges are filtered by the packing note's process business unit and by package type 4.
    sc.addCondition("businessUnit", 1, Long.valueOf(packingNote.getProcessBU().getID()),
        9);
    sc.addCondition("packageType", 1, Integer.valueOf(4), 9);
    List<UniqueIdConfiguration> idCodeRanges = configurationService.getAllUniqueIdConfigurations(sc);
    // With no configured ranges the code cannot match, so it is rejected rather than accepted.
    if(idCodeRanges == null || idCodeRanges.isEmpty()) return false;
    // Match configured ranges of identification codes with the one of the uniqueBundle
    isInValidRange = idCodeRanges.stream()
        .filter(uiConf -> uiConf.doesMatchConfiguration(uiConf.getFormat(), uniqueItemPool.getUniqueItemIdCode()))
        .findFirst().isPresent();
    
    return isInValidRange;
  }

  /**
   * Validates a scanned unique item and processes it on the packing note
   * @throws ServerArchipelException
   * @throws WebServicesException 
   */
  public PAUniqueItemPoolValidationAndProcessingDTO validateUniqueBundle() throws ServerArchipelException, WebServicesException {


    // The bundle is looked up by ID code within the packing note's process business unit, so the
    // same code in another unit is not found.
    UniqueBundle uniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(packingNote.getProcessBU().getID(), uniqueItemPool.getUniqueItemIdCode());    
    PAUniqueItemPoolValidationAndProcessingDTO paResponse = new PAUniqueItemPoolValidationAndProcessingDTO();

    // Check if a unique bundle exists with the specified ID Code
    if (!existsUniqueBundle(uniqueBundle)) {
      throw new WebServicesException("ERR_UB_001");
    }

    // Check if a bundle tag is already outscanned, if so set the error message
    if (uniqueBundle.getOutscanDate() != null) {
      // A bundle that already has an outscan date cannot be delivered a second time.
      throw new WebServicesException("ERR_UB_002");
    }

    // Check if the customer that belongs to the bundle is the same as the customer from the packing note
    if (uniqueBundle.getCustomer() != null) {
      Customer relatedCustForPN = pdCustomer.getCustomerRelatedInfo(packingNote.getCustomer()
          .getID());
     Customer relatedCustForBundle = pdCustomer.getCustomerRelatedInfo(uniqueBundle.getCustomer()
          .getID());
      // Customers count as matching when the IDs are equal, when either one's related customer is
      // the other, or when both have the same related customer; only if all four fail is the
      // bundle refused.
      if (packingNote.getCustomer().getID() != uniqueBundle.getCustomer().getID()
          && (relatedCustForBundle == null || relatedCustForBundle.getID() != packingNote.getCustomer()
              .getID())
          && (relatedCustForPN == null || relatedCustForPN.getID() != uniqueBundle.getCustomer()
              .getID())
          && (relatedCustForPN == null || relatedCustForBundle == null || relatedCustForPN
              .getID() != relatedCustForBundle.getID())) {
        // A wrong customer is returned as an error code in the response, not thrown, so the
        // terminal can show the bundle's customer number.
        paResponse.setErrorCode("ERR_UB_004");
        paResponse.setWrongCustomer(uniqueBundle.getCustomer().getNumber());
        return paResponse;
      }
    }

    // -1 stands for no finishing method and is passed on to the product list and packing note line
    // lookups.
    long finishingMethodID=-1;
    if (uniqueBundle.getFinishingMethod()!=null){
      finishingMethodID = uniqueBundle.getFinishingMethod().getID();
    }
    /*
     * Check if the product, size definition and the customer that belongs to the current bundle is configured to be processed through the specified packing note
     */
    ProductListPerCustomer plpc =  pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), packingNote.getCustomer().getID(), uniqueBundle.getProduct().getID(),
        uniqueBundle.getSizeDefinition().getID(), finishingMethodID);
    // The product list is checked at today's date, whereas createPnlFromBundle looks it up at the
    // packing note's delivery date.
    if (plpc == null) {
      throw new WebServicesException("ERR_UB_005");
    }

    // Check if the bundle doesn't contain a pack
    if (uniqueBundle.getProduct().isPack()) {
      throw new WebServicesException("ERR_UB_003");
    }

    ScanProcesses scanProcesses = Main
        .getBean(ScanProcesses.class);
    // The bean is fetched per call and initialized with null before any outscan.
    scanProcesses.initialize(null);

    PackingNoteLine pnl = new PackingNoteLine(uniqueItemPool.getPackingNoteLineID());
    pdPackingNoteLine.load(pnl);

    // If user has already selected which Packing Note Line to assign the bundle to...
    if (uniqueItemPool.isCalledSecondTime()) {
      // If we have to assign to a new packing note line
      if (uniqueItemPool.getValidateQuestion() == 2) {
        // Create a new PackingNoteLine that matches the unique bundle's product
        try {
          // Question 2 means the user agreed to a new line; any failure while creating, loading or
          // outscanning is reported only as code 999.
          pnl = createPnlFromBundle(packingNote, uniqueBundle);
          pdPackingNoteLine.create(pnl);
          pdPackingNoteLine.load(pnl);
          // Process the unique bundle scan/outscan
          processUniqueBundleScan(uniqueBundle, scanProcesses, pnl);
        } catch (Exception e) {
          throw new WebServicesException("999");
        }
      } else {
        // Process the unique bundle scan/outscan
        processUniqueBundleScan(uniqueBundle, scanProcesses, pnl);
      }
    }

    // called the first time ...
    else {
      // If the packing note line's product, size definition and finishing method match
      // the unique bundle's.
      if (uniqueBundle.getProduct().getID() == pnl.getProduct().getID()
          && uniqueBundle.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
          && finishingMethodID == pnl.getFinishingMethod().getID()) {
        // If the amount has to be checked, is it larger than the quantity to deliver
        if (pnl.getDeliveredAmount() + uniqueBundle.getQuantity() > pnl
            .getToBeDeliveredAmount()) {
          // Nothing is outscanned in this branch, and the delivered quantity is left unset in the
          // response.
          paResponse.setValidateQuestion(3);
          return paResponse;
        }
        // We found a Packing Note Line with all the attributes equal to the Unique Bundle's
        else {
          // Process the unique bundle scan/outscan
          processUniqueBundleScan(uniqueBundle, scanProcesses, pnl);
        }
      }
      // The given packing note line's attributes differ from the Unique bundle's
      else {
        // Look for a Packing Note Line in the Packing Note that has the Product
        // of the unique bundle, so we can assign this PN to this packing note line (for now..)
        long pnlForProductID =
            pdPackingNoteLine.getPackingNoteLine(uniqueItemPool.getPnID(), uniqueBundle.getProduct().getID(),
                uniqueBundle.getSizeDefinition().getID(), finishingMethodID);
        // If we found a Packing Note Line with same Product Code
        if (pnlForProductID > 0) {
          // Ask user if he wants to assign the unique bundle to this one
          // Packing Note Line's product
          paResponse.setValidateQuestion(1);
          // The found line's ID goes back to the terminal, which is expected to send it as the
          // packing note line on the second call.
          paResponse.setPackingNoteLineID(pnlForProductID);
         
        }
        // If we didn't find similar Packing Note Line
        else {
          // Ask to create a packing note line for the unique bundle
          paResponse.setValidateQuestion(2);
      
        }
      }
    }

    // On the first call without a match this is the selected line's unchanged amount; after
    // processing it includes the bundle's quantity.
    paResponse.setDeliveredQty(pnl.getDeliveredAmount());
    return paResponse;

  }

  private void processUniqueBundleScan(UniqueBundle uniqueBundle, ScanProcesses scanProcesses, PackingNoteLine pnl)
      throws ServerArchipelException, WebServicesException {
   
    // The delivered amount is raised on the line object before outscanning; this method itself
    // does not persist it.
    pnl.setDeliveredAmount(pnl.getDeliveredAmount() + uniqueBundle.getQuantity());    
    pdPackingNote.loadInfo(pnl.getPackingNote());
    
    /*
     * Here the unique bundle gets outscanned and assiociated with the specified packing note
     */
    try {
      // The customer passed is the packing note's, not the bundle's, which may be a related
      // customer.
      scanProcesses.processOutScanBundleOnDeliveryNote(uniqueBundle, packingNote.getCustomer()
          .getID(), pnl, false);
    } catch (ScanException e) {
      throw new WebServicesException("ERR_UB_008");
    }
  }

  /**
   * Checks if uniqueBundle exists
   * @param uniqueBundle
   * @return boolean 'true' if uniqueBundle is not null, 'false' if not
   * @throws ServerArchipelException
   * @throws WebServicesException 
   */
  private boolean existsUniqueBundle(UniqueBundle uniqueBundle) throws ServerArchipelException, WebServicesException {
    
    // Uniquebundle does not exist if uniqueBundle == null
    if (uniqueBundle != null) return true;
    else return false;
  }

  
  /**
   * Creates a new packing note line that conforms the unique
   * bundle
   * 
   * @return the new PackingNote line
   */
  public PackingNoteLine createPnlFromBundle(PackingNote packingNote, UniqueBundle uniqueBundle) throws Exception {

    // ID 0 with DB flag 'I' marks a line not yet stored, to be inserted by
    // pdPackingNoteLine.create.
    PackingNoteLine pnLine = new PackingNoteLine(0);
    pnLine.setDbFlag('I');
    // Set Product properties for the packing note line that we are about to save
    pnLine.setProduct(new Product(uniqueBundle.getProduct().getID()));
    pnLine.setSizeDefinition(new SizeDefinition(uniqueBundle.getSizeDefinition()
        .getID()));
    if (uniqueBundle.getFinishingMethod() != null) {
      pnLine.setFinishingMethod(new FinishingMethod(uniqueBundle.getFinishingMethod()
          .getID()));
    }else{
      // Without a finishing method on the bundle, the one configured in the customer's product
      // list is used; if no entry exists plpc is null here.
      ProductListPerCustomer plpc =  pdProductListPerCustomer.getProductListPerCustomer(packingNote.getDeliveryDate(), packingNote.getCustomer().getID(), uniqueBundle.getProduct().getID(),
          uniqueBundle.getSizeDefinition().getID(), -1);
      pnLine.setFinishingMethod(new FinishingMethod(plpc.getFinishingMethod().getID()));
    }
    // Set PackingNote instance for the packing note line that we are about to save
    pnLine.setPackingNote(packingNote);

    pnLine.setOrigin(1);

    pnLine.setSystemUserID(AppServer.getCurrentSysUserID());
    pnLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
    // Set the packing sequence so the items can be visualized in the correct order on the delivery note
    pnLine.setPackingSequence(uniqueBundle.getProduct().getPackingSequence());
    // Take over the free of charge reason of the packing note
    pnLine.setFreeOfChargeReason(packingNote.getFreeOfChargeReason());

    // Creation and last change timestamps are taken from separate clock reads, so they may differ
    // slightly.
    pnLine.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
    pnLine.setCreationSystemUserId(AppServer.getCurrentSysUserID());

    return pnLine;
  }
}
