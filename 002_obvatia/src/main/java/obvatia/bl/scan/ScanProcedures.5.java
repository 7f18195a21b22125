package obvatia.bl.scan;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection or lookup a fresh instance, so the inherited pd* and
 * contractService fields are not shared between callers of one bean.
 */
@Service
@Scope(value = "prototype")
public class ScanProcedures extends ScanProcesses {
    
    /**
     * This method is used to create a new GDTransaction for the UniqueItemPool parameter passed.
     * First the DistributionPoint of the item is taken; if it has none, its last DistributionPoint
     * link is used. If neither is found, nothing is done. Otherwise the GarmentDispenser for the
     * customer and the DeliveryPoint of that DistributionPoint is looked up. If the customer has a
     * garment dispenser, the item matches its Related_Pool or General_Pool setting and the
     * interfaceType of the GarmentDispenser is 6, the GDTransaction is created, its attributes
     * are assigned from the DistributionPoint and the item, and the method create is called.
     * 
     * @param uniqueItem Instance of UniqueItemPool.
     * @param gdTransactionType int which indicates if the transaction is for CheckIn or CheckOut.
     * @throws ServerArchipelException.
     */
    private void createGarmentDispenserTransactionWNC(UniqueItem uniqueItem, int gdTransactionType) throws ServerArchipelException{
        DistributionPoint dip = null;
        if(((UniqueItemPool)uniqueItem).getDistributionPoint() != null){
            dip = ((UniqueItemPool)uniqueItem).getDistributionPoint();
            // loadRelatedInfo must run before the department and delivery point are read below;
            // the customer ID used for every lookup comes from that loaded data.
            pdDistributionPoint.loadRelatedInfo(dip);
        }
        else if(((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null){
            // The link only carries an ID, so a DistributionPoint is built from it and its
            // department, customer and delivery point are loaded on the next line before use.
            dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
            pdDistributionPoint.loadRelatedInfo(dip);
        }
        
        // When the item has neither a DistributionPoint nor a last link, no transaction is created
        // and the method returns quietly.
        if(dip != null){
            GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dip.getDepartment().getCustomer().getID(), dip.getDeliveryPoint().getID());
            //Checking if customerGarmentDispenser exists, the item is defined as Related_Pool or General_Pool for the found customerGarmentDispenser and the dispenser has interface type 6
            if(pdCustomerGarmentDispenser.existsGarmentDispenserForCustomer(dip.getDepartment().getCustomer().getID()) && ((pdCustomerGarmentDispenser.isRelatedPoolCustomerGarmentDispenser(dip.getDepartment().getCustomer().getID()) && uniqueItem.getRelatedCustomer() != null) || (pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dip.getDepartment().getCustomer().getID()) && uniqueItem.getRelatedCustomer() == null)) && gd.getInterfaceType() == 6){
                // Only the product code and size code are passed to createGDTransaction; the two
                // trailing arguments are passed as null.
                GDTransaction gdTransaction = contractService.createGDTransaction(gdTransactionType, dip.getDepartment().getCustomer(), uniqueItem.getProduct().getCode(),
                        uniqueItem.getSizeDefinition().getCode(), null, null);
                gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                gdTransaction.setGarmentDispenserCode(gd.getCode());
                gdTransaction.setDepartmentNumber(dip.getDepartment().getNumber());
                gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                gdTransaction.setSecondaryID(uniqueItem.getSecondaryID());
                gdTransaction.setLastIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
                // The quality grade is read through the fixed info, so the item must have fixed
                // info with a grade set.
                gdTransaction.setGradeCode(uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getCode());
                gdTransaction.setNumberOfWashings(uniqueItem.getWashesTotal());
                gdTransaction.setCustomerOwned(uniqueItem.isCustomerOwned());
                // The transaction is persisted only after every attribute is set, so the stored
                // record is complete.
                pdGDTransaction.create(gdTransaction);
            }
        }
    }

    /**
     * Overload that forwards all arguments unchanged and passes null for the two extra trailing
     * parameters of the fuller issuePoolItem.
     */
    public ArrayList issuePoolItem(boolean isUniqueItem, boolean isDirectIssue, long workOrderID, long customerID, long productID, long sizeDefID, long finMethodID,
                                    long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, String primaryID, long codeLabelLayoutID,
                                    long nameLabelLayoutID, ArrayList emblemTemplateLines, Date endDateFullRent, boolean isCustomerOwned, boolean isCustomerRelated,
                                    BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, long nameLabelPrinterID, long uniqueItemID,
                                    boolean calledFromReceiveItemsFromPO, PurchaseOrderLine purchaseOrderLine, boolean issueAsLeaseItem, double replacementPrice,
                                    boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, int qtyToIssue, WorkOrderLine workOrderLine, DistributionPoint dip,
                                    boolean itemWillBeSold) throws Exception{
        return issuePoolItem(isUniqueItem, isDirectIssue, workOrderID, customerID, productID, sizeDefID, finMethodID, reasonCodeID,
                                    requestedQualityGradeID, issuedQualityGradeID, primaryID, codeLabelLayoutID, nameLabelLayoutID, emblemTemplateLines,
                                    endDateFullRent, isCustomerOwned, isCustomerRelated, bu, supplier, codeLabelPrinterID, nameLabelPrinterID,
                                    uniqueItemID, calledFromReceiveItemsFromPO, purchaseOrderLine, issueAsLeaseItem, replacementPrice, putMissingFlag,
                                    missingFlagDate, missingFlagRemark, qtyToIssue, workOrderLine, dip, itemWillBeSold, null, null);
    }
}
