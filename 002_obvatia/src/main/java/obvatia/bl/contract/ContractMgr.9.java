package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.contract.IPDCompetitor;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerCostReportPrice;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.garment.IPDFinishingCode;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.ors.IPDTreatmentCheckScheme;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
  private transient IPDCompetitor pdCompetitor;
  private transient IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
  private transient IPDStandardDelivery pdStandardDelivery;
  private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
  private transient IPDProductListPerCustomer pdProductListPerCustomer;
  private transient IPDGainLostReason pdGainLostReason;
  private transient IPDDeliveryScheme pdDeliveryScheme;
  private transient IPDResidualValueScheme pdResidualValueScheme;
  private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
  private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
  private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
  private transient IPDGeneralPriceList pdGeneralPriceList;
  private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
  private transient IPDSeasonType pdSeasonType;
  private transient IPDWorkOrderLine pdWorkOrderLine;
  private transient IPDWorkOrder pdWorkOrder;
  private transient IPDCustomerActivities pdCustomerActivities;
  private transient IPDContractCustomer pdCustomerContracts;
  private transient IPDContract pdContract;
  private transient IPDContractPriceList pdContractPriceList;
  private transient IPDWashingProcess pdWashingProcess;
  private transient IPDFinishingCode pdFinishingCode;
  private transient IPDTreatmentCheckScheme pdTreatmentCheckScheme;
  private transient IPDLabelLayout pdLabelLayout;
  private transient IPDEmailSetting pdEmailSetting;
  private transient IPDCustomerCostReportPrice pdCustomerReportPrice;

  /**
   * Get the 9 following lists (comboboxes) when user opens the PLPC screen
   *  1) Residual Value schemes
   *  2) Season Types
   *  3) Wash Methods
   *  4) Finishing Methods
   *  5) Treatment Check Groups
   *  6) Gain reason (De)
   *  7) Competitors
   *  8) Lost reason (De)
   *  9) Label Card Type
   *  
   */
  public ArrayList getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException {
    // The result is positional: the screen reads the combos by index in the order listed above, so
    // each block must add exactly one element, null on failure, and blocks must not be reordered
    // or dropped.
    ArrayList info = new ArrayList(9);
    // One criteria object is reused for all queries; resetConditions must run before each new
    // condition, otherwise conditions from the previous query would be combined with the next.
    SelectionCriteria sc = new SelectionCriteria();

    try {
      // Residual value schemes and competitors are loaded unfiltered, so null criteria are passed
      // instead of sc.
      info.add(this.pdResidualValueScheme.getCollection(null));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
      
    try {
      sc.addCondition("active", 1, "Y", 9);
      info.add(this.pdSeasonType.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("type", 1, 0, 9);
      info.add(this.pdWashingProcess.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("active", 1,"Y", 9);
      info.add(this.pdFinishingCode.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("active_YN", 1, true, 9);
      info.add(this.pdTreatmentCheckScheme.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      // Gain and lost reasons come from the same table; slot 6 filters on the gain flag and slot 8
      // on the lost flag, so a reason marked for both appears in both combos.
      sc.addCondition("gainreason", 1, "Y", 9);
      info.add(this.pdGainLostReason.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    // No reset is needed here because this query ignores sc; the reset before the lost reasons
    // clears the gain condition.
    try {
      info.add(this.pdCompetitor.getCollection(null));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("lostreason", 1, "Y", 9);
      info.add(this.pdGainLostReason.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }
    
    sc.resetConditions();
    try {
      sc.addCondition("labelType", 1,
        5, 9);
      info.add(this.pdLabelLayout.getCollection(sc));
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLogOnly(ex.getMessage());
      info.add(null);
    }

    return info;
  }
	
	public long getDeliveryStandardForDistributionPoint(long distributionpointID)
		throws ServerArchipelException
	{
		return pdStandardDelivery.
			getDeliveryStandardForDistributionPoint(distributionpointID);
	}
	
	/**
	 * This method checks if there are any WorkOrderLines that are not completed for the Product-Size-Finishingmethod_combination.
	 * @param wearerEmploymentID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean existsNotCompletedWorkOrders (long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
	throws ServerArchipelException{
	  ArrayList list= pdWorkOrder.existsNotCompletedWorkOrders(wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID);
	  // True as soon as at least one not-completed work order line is returned for the
	  // combination; an empty list means false.
	  if (list.size() >0)
	    return true;
	  else
	    return false;

	}
	
	/**
	 * If the entered stop period overlaps with already existing
	 * Temporary Delivery Stops, these are removed or otherwise changed,
	 * as told by the first element of overlappingTempDelStop_ids.
	 * Next a Temporary Delivery Stop for the given period will be created
	 * for each matching Standard Delivery Line.
	 * 
	 * @param object
	 * @param tempDelStopStartDate
	 * @param tempDelStopEndDate
	 * @throws ServerArchipelException
	 */
	@AbsTransactional (doCommit=true)
	public void addTempDelStops(PersistentObject object,long customerID,long productID,long sizeID,long fmID, long tempDelStopStartDate, long tempDelStopEndDate,
		ArrayList overlappingTempDelStop_ids)
		throws ServerArchipelException
	{
		TemporaryDeliveryStop tempDelStop = (TemporaryDeliveryStop) object;
		// The first element of overlappingTempDelStop_ids is a Boolean flag, not an ID; it is read
		// and then removed so that only IDs remain for the calls below. A null list means there is
		// nothing overlapping and stops are always created as replacements.
		ArrayList standardDeliveryLines;
		StandardDeliveryLine sdl;
		Iterator it;
		
		boolean mustReplaceOverlappingStops = true;				

		if (overlappingTempDelStop_ids != null)
		{
			// An unboxing cast: a null or non-Boolean first element throws here before anything is
			// written, and an empty list throws on get(0).
			mustReplaceOverlappingStops = 
					(Boolean) overlappingTempDelStop_ids.get(0);
			overlappingTempDelStop_ids.remove(0);

			// When replacing, the overlapping stops are removed before the lines are searched, so
			// the search below sees no conflicts and passes null instead of an exclusion list.
			if (mustReplaceOverlappingStops) {
				this.pdTemporaryDeliveryStop.removeOverlappingTempStops(overlappingTempDelStop_ids);
			}
		}
    
    // When keeping the overlapping stops, their IDs are passed so that lines already covered by
    // one of them are skipped and get no second stop for the same period.
    standardDeliveryLines = pdStandardDeliveryLine.getStandardDeliveriesLinesWithoutOverlappingTempDelStop(
        customerID, productID, sizeID, fmID,
        ABSUtil.fromLongToDate(tempDelStopStartDate),
        ABSUtil.fromLongToDate(tempDelStopEndDate),
        mustReplaceOverlappingStops ? null : overlappingTempDelStop_ids);
    
    // The same TemporaryDeliveryStop object is reused for every line: resetting the ID to -1 and
    // the flag to 'I' on each pass marks it as a new row, so each create inserts a separate stop
    // instead of updating the previous one. For three matching lines, three rows are inserted from
    // one object.
    it = standardDeliveryLines.iterator();
    while (it.hasNext())
    {
      
      sdl = (StandardDeliveryLine) it.next();
      
      tempDelStop.setStandardDeliveryLine(sdl);
      tempDelStop.setID(-1);
      tempDelStop.setDbFlag('I');
      
			pdTemporaryDeliveryStop.create(tempDelStop);
		}

    // Only reached when the caller chose to keep the overlapping stops; those are then adjusted to
    // the new period after the new stops exist. With the flag true the IDs have already been
    // removed, so this is skipped.
    if ( (mustReplaceOverlappingStops == false)
      && (overlappingTempDelStop_ids != null)
      && (overlappingTempDelStop_ids.size() > 0))  {

      this.pdTemporaryDeliveryStop.updateOverlappingTempDelStops(
        overlappingTempDelStop_ids,
        ABSUtil.fromLongToDate(tempDelStopStartDate),
        ABSUtil.fromLongToDate(tempDelStopEndDate));
    }
	}
	
	/**
	 * This method  searches for all the no longer valid temporary delivery stops.
	 * No longer valid means a temp. delivery stop that is part of the period included
	 * by the StartDate and the EndDate.
	 * 
	 * @param customerID
	 * @param productID
	 * @param sizeID
	 * @param fmID
	 * @param tempDelStopStartDate
	 * @param tempDelStopEndDate
	 * @return an array list with the overlapping temporary delivery stops
	 * @throws ServerArchipelException
	 */
	public ArrayList getOverlappingTemporaryDelStops(long customerID,long productID,long sizeID,long fmID,
		long tempDelStopStartDate,long tempDelStopEndDate)
		throws ServerArchipelException
	{
		return pdTemporaryDeliveryStop.getOverlappingTemporaryDelStops(customerID,productID,sizeID,fmID,
			ABSUtil.fromLongToDate(tempDelStopStartDate),ABSUtil.fromLongToDate(tempDelStopEndDate));
	}
	
	/**
	 * Gets the work order IDs for the given purchase order.
	 * @param poID
	 */
	public ArrayList getWorkOrderIDsPerPurchaseOrderIDs(long poID)
	throws ServerArchipelException
	{
		return pdWorkOrderLine.getWorkOrderIDsPerPurchaseOrderIDs(poID);
	}
  
  public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException {
    return pdWorkOrder.existsWorkOrderLine(wi);
  }
	
	public ArrayList getWorkOrderIDsForReport(long stockRoomID,String languageCode,ArrayList worders)
	throws ServerArchipelException
	{
		return pdWorkOrderLine.getWorkOrderIDsForReport(stockRoomID, languageCode, worders);
	}
	
	/**
	 * Check if there are no pricelists which are not allowed for this plpc 
	 * @return an empty arraylist : all pricelists are defined
	 * @return a non empty arraylist : not all pricelists are defines (the not defined pricelists
	 * are listed)
	 */
	public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException{
		return this.pdGeneralPriceList.notAllowedPriceListsDefined(sc);
	}
  
  /**
   * Check if there are no pricelists which are not allowed for this plpc 
   * @return an empty arraylist : all pricelists are defined
   * @return a non empty arraylist : not all pricelists are defines (the not defined pricelists
   * are listed)
   */
  public ArrayList notAllowedPriceListsDefined(SelectionCriteria sc,boolean isForCurrentCustomerOnly) throws ServerArchipelException{
    return this.pdGeneralPriceList.notAllowedPriceListsDefined(sc,isForCurrentCustomerOnly);
  }

	/**
	 * Get the seqnb that is defined for the plpdp combination
	 * @param distributionPointID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @return int
	 * @throws ServerArchipelException
	 */
	public int getCountSequencePLPDP(long distributionPointID, long productID, 
		long sizeDefinitionID, long finishingMethodID)
		  throws ServerArchipelException  
	{
		return pdProductListPerDistributionPoint.getSeqPLPDP_PDA(distributionPointID,productID,sizeDefinitionID,finishingMethodID);
	}

  public PriceListPerCustomer getPriceListPerCustomer (long cust_id, int priceType,
    long gpl_id, long dateActive)
    throws ServerArchipelException {

    return pdPriceListPerCustomer.getPriceListPerCustomer(cust_id, priceType,
      gpl_id, ABSUtil.fromLongToDate(dateActive));

  }

  public Contract loadContractForSearchField(String contractCode)
    throws ServerArchipelException {
    return pdContract.loadContractForSearchField(contractCode);
  }

  public ArrayList getAllWeighingCategoryPerCustomersByBU(long customer_id, 
    long processBU_id, long invoiceBU_id, 
    long internalProcessingBU_ID,
    boolean callFromWeighingTicketTS, 
    boolean checkInternalBU, boolean checkInvoiceBU)
    throws ServerArchipelException {
    return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id, 
      processBU_id, invoiceBU_id, internalProcessingBU_ID, 
      callFromWeighingTicketTS, checkInternalBU, checkInvoiceBU);
  }

  /**
   * Get the cutoff dates and the invoicing BU of the customer
   * @param customerID
   * @return an arraylist
   * @throws ServerArchipelException
   */
  public ArrayList getCutOffDateAndInvoicingBU(long customerID)
    throws ServerArchipelException
  {
      return this.pdCustomerActivities.getCutOffDateAndInvoicingBU(customerID);
  }
  
	public IPOPrice getActualPriceForPLPC(long plpc_ID, long date) 
	throws ServerArchipelException{
		return pdCustomerReportPrice.getActualPrice(plpc_ID, ABSUtil.fromLongToDate(date));
	}
  
  /**
   * Check if the selected customer is linked to a different customer contract in the table CONTRACT.CONTRACTCUSTOMER
   * field MASTERACCOUNT .
   * @param contractID
   * @param newCustomerID
   * @return true : customer belongs to a different contract
   * @return false : otherwise
   * @throws ServerArchipelException
   */
	public boolean hasDifferentMasterAccount(long contractID, long newCustomerID)
	throws ServerArchipelException
	{
		return this.pdCustomerContracts.hasDifferentMasterAccount(contractID, newCustomerID);
	}
  
  /**
   * Sends one notification per contact ID and returns the names of follow-up users for whom no
   * recipient address was found, each name at most once. A missing email setting for the plant
   * aborts the whole loop with an exception, so contacts after the failing one are not mailed.
   */
  public ArrayList sendEmail(ArrayList conatctIDs) throws ServerArchipelException{
  
    ArrayList withoutEmail = new ArrayList();
    
    for (Long contactID : (ArrayList<Long>)conatctIDs) {
    
      Contact contact = this.genericLoad(contactID.longValue(), Contact.class);
      
      // Email settings are validated against the contact's follow-up user; -1 is passed when the
      // contact has none.
      ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
      
      // A contact without a follow-up user passes -1 instead of an ID.
      DTOEmail dtoEmail = absEmailUtil.emailSettingValidations(this.getSession(), contact.getFollowUpByUser() != null ? contact.getFollowUpByUser().getID() : -1L);
        
      SelectionCriteria sc = new SelectionCriteria();
      // Exactly one email setting must exist for the current plant and this document type; zero or
      // several both lead to the exception in the else branch.
      sc.addCondition("PLANT_ID", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
      sc.addCondition("documentType", 1, Long.valueOf(8L), 9);
      
      ArrayList alEmailSettings = this.pdEmailSetting.getCollection(sc);
      
      if (alEmailSettings != null && alEmailSettings.size() == 1) {
        EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
        
        MailSender mailSender = dtoEmail.getMailSender();
        
        mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
        mailSender.setMailPort(dtoEmail.getMailPort());
        mailSender.setUserName(dtoEmail.getMailUserName());
        mailSender.setPassword(dtoEmail.getMailUserPass());
        mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());
        
        // Status values outside 1 to 4 leave the status text empty in the body.
        String status = "";
        switch (contact.getStatus()){
          case 1:
            status = this.getResourceBundle().getString("msgContactStatus1");
            break;
          case 2:
            status = this.getResourceBundle().getString("msgContactStatus2");
            break;
          case 3:
            status = this.getResourceBundle().getString("msgContactStatus3");
            break;
          case 4:
            status = this.getResourceBundle().getString("msgContactStatus4");
            break;
        }
        
        String body = this.getResourceBundle().getString("msgCustomer") + " " + " - " + " " + contact.getCustomerLink().getCustomerNumber() + " " + contact.getCustomerLink().getName() + "\r\n"
          + this.getResourceBundle().getString("msgContact") + contact.getCallNumber() 
          + (contact.getContactCategory() != null && 
               contact.getContactCategory().getDescription(this.getSession().getCurrentLanguage()) != null ?
               contact.getContactCategory().getDescription(this.getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
          + this.getResourceBundle().getString("msgCause") + 
              (contact.getContactCause() != null && 
               contact.getContactCause().getDescription(this.getSession().getCurrentLanguage()) != null ?
               contact.getContactCause().getDescription(this.getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
          + this.getResourceBundle().getString("msgStatus") + status + "\r\n"
          + this.getResourceBundle().getString("msgReportedby") + contact.getContactPersonName() + "\r\n"
          + this.getResourceBundle().getString("msgPriority") + contact.getPriority() + "\r\n"
          + this.getResourceBundle().getString("msgFollowUpRequiredBy") + contact.getFollowUpByUserName() + "\r\n"
          + this.getResourceBundle().getString("msgContactNotes") + contact.getContactNotes() + "\r\n"
          + this.getResourceBundle().getString("msgFollowUpNotes") + (contact.getFollowUpNotes() != null ? contact.getFollowUpNotes() : "");

        try {
            String[] to = new String[1]; 
            to[0] = dtoEmail.getMailTo();
            
            // A contact without a recipient is skipped, not failed; its follow-up user is recorded
            // once so the caller can report who has no address.
            if (to[0] == null){
              
              if (!withoutEmail.contains(contact.getFollowUpByUserName()))
                withoutEmail.add(contact.getFollowUpByUserName()) ;
              
              continue;
            }
            
            // The configured delay, in milliseconds, is applied before each send, spacing out
            // consecutive mails in the loop.
            if (emailSetting.getDelay() > 0){
              Thread.sleep(emailSetting.getDelay());
            }
            
            mailSender.sendEmail(to, (String[])null, (String[]) null, emailSetting.getFromAccount(), 
                    this.getResourceBundle().getString("msgContact") + " " + contact.getCallNumber() + " - " + contact.getCustomerLink().getCustomerNumber() + " " 
                     + contact.getCustomerLink().getName() + " " 
                     + (contact.getContactCategory() != null && 
                       contact.getContactCategory().getDescription(this.getSession().getCurrentLanguage()) != null ?
                       contact.getContactCategory().getDescription(this.getSession().getCurrentLanguage()).getDescription() : ""),
                              body, (String[]) null);
        }
        catch(SendEmailException see){
          ExceptionHandlerServer.handle(see);
        } catch (InterruptedException e) {
          ExceptionHandlerServer.handle(e);
        }
      } else {
        throw new ServerArchipelException(this.getResourceBundle().getString("msgEmail1") + " " + this.getResourceBundle().getString("msgGenStatementsPlant") + " " +
            this.getSession().getCurrentBusinessUnit().getPlant().getCode() + " " +
            this.getResourceBundle().getString("msgTypeLog") + " " + this.getResourceBundle().getString("msgEmail2") + " " +
            this.getResourceBundle().getString("msgAddSettings")
            );
      }
    }
    
    return withoutEmail;
   }

    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID,long prodID,long sizeID,long fmID) throws ServerArchipelException
    {
        return pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(customerID,prodID,sizeID,fmID);
    }
    
    @AbsTransactional (doCommit=true)
    public void updateDeeDeliveryScheme(long plpcID,long deliverySchemeID) throws ServerArchipelException
    {
        pdProductListPerCustomer.updateDeeDeliveryScheme(plpcID,deliverySchemeID);
    }
    
    public ArrayList getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException
    {
      return pdProductListPerCustomer.getAllOtherPLPCs(plpcID, sc);
    }
    
    /**
     * @param chargeExcess: the charge excess value to set
     * @param plpcIDs: the IDs of the plpcs to update
     */
    @AbsTransactional (doCommit=true)
    public void updateChargeExcess(int chargeExcess, ArrayList plpcIDs) throws ServerArchipelException
    {
      pdProductListPerCustomer.updateChargeExcess(chargeExcess, plpcIDs);
    }
    
    /**
     * Gets the delivery history of the plpcs matching the given selection criteria.
     * @param sc
     * @return an array list
     * @throws ServerArchipelException
     */
    public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException{
      return pdProductListPerCustomer.getPLPCDeliveryHistory(sc);
    }
    
    public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) 
    	throws ServerArchipelException
    {
    	return pdRentalQuantityAdjustment.getCollectionForRelatedLoanBilling(sc);
    }
  
  public ArrayList getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID)
    throws ServerArchipelException {
    return pdResidualValueScheme.getCollectionForReportResidualPoolItems(sc, customer_ID);
  }
  
  /**
   * This method updates the end date of the given customer contract
   * @param contractCust
   * @throws ServerArchipelException
   */
  @AbsTransactional (doCommit=true)
  public void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException{
    this.pdCustomerContracts.updateEndDateOnCustContract(contractCust);
  }
  
  @AbsTransactional (doCommit=true)
  public void disconnectPriceListFromContract(long gpl_ID, long cpl_ID, int pricetype) throws ServerArchipelException {
    //unlink from contract
    pdContractPriceList.updateColumn("CONTRACTPRICELIST", "AGREED", cpl_ID, "N");
    //update "g.p.l." with usage: 0 (= not used) 
    pdGeneralPriceList.updateColumn("GENERALPRICELIST", "USAGE", gpl_ID, 0);
    //disconnect the customer price lists of this price type from the contract
    pdPriceListPerCustomer.disconnectPriceListFromContract(gpl_ID, pricetype);
  }
  
  /**
   * This method checks if there are any customers linked to this general pricelist, with a defined customer pricelist
   * @param gpl_id
   * @param priceType
   * @return true: exists at least one customer pricelist with same general pricelist and price type
   * else false
   * @throws ServerArchipelException
   */
  public boolean isPriceListInUseByCustomers(long gpl_id, int priceType) 
  throws ServerArchipelException {
    return this.pdPriceListPerCustomer.isPriceListInUseByCustomers(gpl_id, priceType);
  }
  
  @AbsTransactional (doCommit=true)
  public void deletePriceListFromContractAndGeneralPriceList(long cpl_id, long gpl_id) throws ServerArchipelException {
    //delete from contract, and delete gpl
    pdContractPriceList.remove(cpl_id);
    pdGeneralPriceList.remove(gpl_id);
  }

}
