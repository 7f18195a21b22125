package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses
{

    /**
     * Issue a non-pooled, non-unique item to the wearer and queues the code and name labels to print.
     *
     * @param itemFreeOfCharge shows if the item is free of charge or not.
     * @return the created printer queue records
     * @throws ServerArchipelException
     */
    public ArrayList issueNonPoolNonUniqueItem(WearerInventory sourceInventory, WearerEmployment wearerEmployment, BusinessUnit processBusinessUnit, Date deliveryDate,
                                               Route route, int startRentFrom, Date startDateFullRent, Date endDateFullRent,
                                               Date flagStartDate, ReasonCode reasonCode, Customer customer,
                                               Customer relatedCustomer, boolean itemWillBeSold, boolean itemFreeOfCharge,
                                               QualityGrade qualityGrade, QualityGrade requestedGrade, int garmSeqNo, boolean issueFromStock, ArrayList emblems,
                                               long codeLabelLayoutID, long nameLabelLayoutID, long codeLabelPrinterID,long nameLabelPrinterID ,
                                               boolean putMissingFlag, Date missingFlagDate, SubstituteProduct substProduct, SubstituteSize substSize,long workorderLineID,long stopID) throws ServerArchipelException
    {
        Date today = new Date(System.currentTimeMillis());
        Flag flagSubstitute = getAutomaticFlag(12);
        
        NonUniqueItem nonUniqueItem = new NonUniqueItem(-1L);
        //set wearer inventory for the non-unique item
        nonUniqueItem.setWearerInventory(sourceInventory);
        nonUniqueItem.setIssueDate(today);
        nonUniqueItem.setStartRentDate(startDateFullRent);
        nonUniqueItem.setSequenceNumber(garmSeqNo);
        nonUniqueItem.setReasonCode(reasonCode);
        // Free of charge takes precedence over the missing flag; only one of flags 5 or 11 is set.
        // The start date is set only when the automatic flag actually resolves.
        if (itemFreeOfCharge)
        {
            nonUniqueItem.setFlag(getAutomaticFlag(5));
            if (nonUniqueItem.getFlag() != null)
            {
                nonUniqueItem.setFlagStartDate(flagStartDate);
            }
        }
        else if (putMissingFlag)
        {
            nonUniqueItem.setFlag(getAutomaticFlag(11));
            if (nonUniqueItem.getFlag() != null)
            {
                nonUniqueItem.setFlagStartDate(missingFlagDate);
            }
        }
        nonUniqueItem.setFreeItem(itemFreeOfCharge);
        if (substProduct != null)
        {
            nonUniqueItem.setSubstituteProduct(substProduct.getProduct());
            nonUniqueItem.setSubstituteSizeDefinition(substSize.getSize());
            // A substitute product overrides any free-of-charge or missing flag set above, using
            // automatic flag 12 with the maximum system date as start date. substSize must be
            // non-null whenever substProduct is given.
            nonUniqueItem.setFlag(flagSubstitute);
            nonUniqueItem.setFlagStartDate(ABSUtil.getABSMaxDate());
        }
        // The work order line is linked only for a substitute, and only when a positive ID is
        // given.
        if (substProduct != null && workorderLineID > 0)
        {
        	nonUniqueItem.setSubstituteWorkOrderLine(new WorkOrderLine(workorderLineID));
        }
        // The item is created before any label is queued, so its ID is available for the label
        // records and for the log messages.
        pdNonUniqueItem.create(nonUniqueItem);
        
        ArrayList printQueuesToReturn = new ArrayList();
        // Each label is queued in its own try block. A failure is only logged, so the item stays
        // issued and the other label can still be queued.
        try
        {
            // A value of -1 for either the printer ID or the layout ID means no code label is
            // queued.
            if (codeLabelPrinterID!=-1 && codeLabelLayoutID!=-1)
            {
                printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(nonUniqueItem, 4, codeLabelPrinterID, codeLabelLayoutID, 1, today, garmSeqNo,false));
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Code Label not printed when issuing non unique item "+nonUniqueItem.getID());
        }
        
        try
        {
            if (nameLabelPrinterID!=-1 && nameLabelLayoutID!=-1)
            {
            	// The name label is printed for the wearer employment and uses the invoice
            	// business unit of the wearer's customer for this product.
            	BusinessUnit invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), nonUniqueItem.getWearerInventory().getProduct().getID());
                printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(wearerEmployment, 2, nameLabelPrinterID, nameLabelLayoutID, 1, today, garmSeqNo,invoiceBU,false));
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Name Label not printed when issuing non unique item "+nonUniqueItem.getID());
        }
        
        return printQueuesToReturn;
    }

    public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate) throws ServerArchipelException
    {
        putAssignedInCirculationOnDeliveryNote(uniqueItemID, deliveryDate, true);
    }

    /**
     * Overload that keeps the status change immediate (bDelayInCirc false).
     */
    public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate, boolean decrementScanTimestamp) throws ServerArchipelException
    {
        putAssignedInCirculationOnDeliveryNote(uniqueItemID, deliveryDate, decrementScanTimestamp, false);
    }
    /**
     * Acts only when uniqueItemID is positive and the item found by its ID code has the assigned
     * status with start-rent mode 0 or 2; any other item is left unchanged. The bDelayInCirc
     * argument is also stored on this object, so a later call on the same instance sees the last
     * value passed in.
     */
    public void putAssignedInCirculationOnDeliveryNote(long uniqueItemID, Date deliveryDate, boolean decrementScanTimestamp, boolean bDelayInCirc) throws ServerArchipelException
    {
        if (uniqueItemID > 0)
        {
            this.bDelayInCirc = bDelayInCirc;
            String IDCode = pdUniqueItem.getPrimaryOrSecondaryID(uniqueItemID, true);
            if (logger.isDebugEnabled() && IDCode == null )
            {
                logger.debug("putAssignedInCirculationOnDeliveryNote. Cannot find IDCode for uniqueItemID = " + uniqueItemID);
            }
            //find unique item
            UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCode(this.getSession().getCurrentBusinessUnit().getID(), IDCode);
            
            // Status code "30" is looked up as the assigned status and "20" below as in
            // circulation, both in the session locale.
            Status statusAssigned = new Status(AppServer.getInstance().getStatusID("UI", "30",
                    this.getSession().getLocale()));
            //check status and start rent
            if ( uniqueItem.getStatus().getID()==statusAssigned.getID() &&
            ( uniqueItem.getStartRentFrom() == 2 || 
            		uniqueItem.getStartRentFrom() == 0 )) 
            {
                UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
              
                
                Status statusInCirc = new Status(AppServer.getInstance().getStatusID("UI", "20",
                        this.getSession().getLocale()));
                // Before storing, the last distribution point or wearer employment link is filled
                // with its number, description, department and customer. This way the stored item
                // carries readable link data, not just IDs.
                if (uniqueItem instanceof UniqueItemPool)
                {  
                    if(((UniqueItemPool)uniqueItem).getDistributionPoint() != null)
                    {
                    	pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)uniqueItem).getDistributionPoint());
                    }
                    else if ( ((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null )
                    {
                        DistributionPoint  dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());            
                        pdDistributionPoint.loadRelatedInfo(dip);
                        
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                        
                        DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                        dept.setDepartmentNumber(dip.getDepartment().getNumber());
                        dept.setDescription(dip.getDepartment().getDescription());
                        
                        CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                        cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                        cust.setName(dip.getDepartment().getCustomer().getName());
                        dept.setCustomerLink(cust);
                        
                        ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
                    }
                }
                else if (uniqueItem instanceof UniqueItemNonPool)
                {
                    if(((UniqueItemNonPool)uniqueItem).getWearerEmployment() != null)
                    {
                    	pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
                    }
                      
                    // This runs even when a current wearer employment exists, so the last link is
                    // always refreshed if it is present.
                    if ( ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink() != null )
                    {
                        pdWearerEmploymentLink.loadInfo(((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink())	;
                        
                        DistributionPoint  dip = new DistributionPoint(((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().getID());          
                        pdDistributionPoint.loadRelatedInfo(dip);
                        
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDistributionPointNumber(dip.getDistributionPointNumber());
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDescription(dip.getDescription());
                       
                        DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                        dept.setDepartmentNumber(dip.getDepartment().getNumber());
                        dept.setDescription(dip.getDepartment().getDescription());
                        
                        CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                        cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                        cust.setName(dip.getDepartment().getCustomer().getName());
                        dept.setCustomerLink(cust);
                        
                        ((UniqueItemNonPool)uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDepartmentLink(dept);
                        

                    }
                   
                }
                // An immediate change moves the item from assigned to in circulation, keeps the
                // old status as previous, dates the change at the delivery date and resets
                // start-rent mode to 0. A delayed change keeps the item assigned and sets
                // start-rent mode 4, so this method will not pick the item up again, because it
                // only accepts modes 0 and 2.
                if (!bDelayInCirc)
                {
                    uniqueItem.setPrevStatus(uniqueItem.getStatus());
                    uniqueItem.setStatus(statusInCirc);
                    uniqueItem.setStatusChangeDate(new Timestamp(deliveryDate.getTime()));
                    uniqueItem.setStartRentFrom(0);
                }
                else
                {
                    uniqueItem.setStatus(statusAssigned);
                    uniqueItem.setPrevStatus(uniqueItem.getPrevStatus());
                    uniqueItem.setStartRentFrom(4);
                    
                }
                
                // The item is stored before the transaction is written, so
                // putAssignedInCirculation works on the item with its new status already saved.
                pdUniqueItem.storeInfo(uniqueItem);

                // Transaction type 24 is used for an immediate move into circulation and 35 for a
                // delayed one. The delivery date is passed both as the delivery date and as the
                // final date argument.
                if (!bDelayInCirc)
                {
                    long transactionTypeID = 24L;
                    putAssignedInCirculation(uniqueItem, deliveryDate, new java.sql.Timestamp(System.currentTimeMillis()),
                                             transactionTypeID, decrementScanTimestamp, deliveryDate,bDelayInCirc);
                }
                else
                {   
                    long transactionTypeID = 35L;
                    putAssignedInCirculation(uniqueItem, deliveryDate, new java.sql.Timestamp(System.currentTimeMillis()),
                                             transactionTypeID, decrementScanTimestamp, deliveryDate,bDelayInCirc);
                }
            }
        }
    }

    /**
     * Rags a unique item from stock as a correction.
     * 
     * @param uniqueitem UniqueItem
     * @param ragReason RagReason
     * @param modifiedStock boolean
     * @param reason ReasonCode
     * @throws ServerArchipelException
     */
    public void ragUniqueItemFromStockCorrection( UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock, ReasonCode reason ) throws ServerArchipelException
    {
    	this.ragUniqueItemFromStock(false, uniqueitem, ragReason, modifiedStock, true, reason);
    }
    
    /**
     * Non-correction variant: passes false and no reason code.
     */
    public void ragUniqueItemFromStock( UniqueItem uniqueitem, RagReason ragReason, boolean modifiedStock
    		) throws ServerArchipelException
    {
    	this.ragUniqueItemFromStock(false, uniqueitem, ragReason, modifiedStock, false, null);
    }
    
}
