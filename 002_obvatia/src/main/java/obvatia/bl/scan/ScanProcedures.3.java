package obvatia.bl.scan;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses
{
    /**
     * Any error while reading the setting is logged and the result is false.
     */
    public boolean isSettlementActive()
    {
        boolean settlementActive = false;

        try
        {
            settlementActive = AppServer.getInstance().getBooleanSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting")
                    + "SETTLEMENTACTIVE");
        }

        return settlementActive;
    }

    /**
     * Errors are swallowed without logging and give false, so a failed lookup looks like the
     * module is off.
     */
    public boolean hasRentBasedOnReturnWeeks()
    {
        boolean hasRentBasedOnReturnWeeks = false;

        try
        {
            hasRentBasedOnReturnWeeks = AppServer.getInstance().hasModule(
                    getSession().getCurrentBusinessUnit().getPlant().getCode(),
                    "RENTBASEDONRETURNWEEKS");
        }
        catch (Exception ex)
        {

        }

        return hasRentBasedOnReturnWeeks;
    }

	/**
	 * Errors are swallowed without logging and give false.
	 */
	public boolean hasSmartBarCodes()
	{
        boolean hasSmartBarCodes=false;

        try
		{
            hasSmartBarCodes = AppServer.getInstance().hasModule(
                    getSession().getCurrentBusinessUnit().getPlant().getCode(), "SMARTBARCODES");
		}
        catch(Exception ex)
		{

		}

        return hasSmartBarCodes;
	}

	/**
	 * Returns null when the setting cannot be read; the error is logged.
	 */
	public String ssRagReasonStockSmartBC()
	{
        String ragReasonStockSmartBC = null;

        try
		{
            ragReasonStockSmartBC = AppServer.getInstance().getStringSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "RAGREASONSTOCKSMARTBC");
		}
        catch(Exception e)
		{
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting")
                    + "RAGREASONSTOCKSMARTBC");
		}

        return ragReasonStockSmartBC;
	}

    public void createOrUpdateWearerInventory(UniqueItem uniqueitem, ProductListPerCustomer plpc,
            int action, Date currentDate) throws ServerArchipelException
    {
        //update WearerInventory using the quantityToBeReturnedxxx fields
        updateWearerInventoryForReturnToStock(uniqueitem, action);
        // This runs between the inventory update and the conversion step, with the same
        // currentDate the caller passes for the credit check.
        contractService.setTemporaryRentStopEndDate(uniqueitem, currentDate);
        //create the WearerInventory for the destination when garment has to be converted
        createDestWearerInvForProductConversionLine(uniqueitem, plpc, action);
        //free the locker of the wearer
        disconnectLocker(((UniqueItemNonPool)uniqueitem).getWearerEmployment());
        //update UniqueItem substitute, if there is
        updateUniqueItemSubstitute(uniqueitem);
    }

    /**
     * Credit runs before createOrUpdateWearerInventory, so it reads the loss-charge fields of the
     * wearer inventory and fixed info before that call rewrites the inventory.
     */
    public void createOrUpdateWearerInvAndInvCredit(UniqueItem uniqueitem,
            ProductListPerCustomer plpc, int action, Date currentDate)
            throws ServerArchipelException
    {
        createOrUpdateWearerInventoryCredit(uniqueitem, currentDate);
        createOrUpdateWearerInventory(uniqueitem, plpc, action, currentDate);
    }

    private void updateUniqueItemSubstitute(UniqueItem uniqueitem) throws ServerArchipelException
    {
        //reset the substitute fields
        if (uniqueitem.getSubstituteProduct() != null
                || uniqueitem.getSubstituteSizeDefinition() != null)
        {
            //update the substituteQuantity field(+1) for WorkOrderLine
            if (uniqueitem.getSubstituteWorkOrderLine() != null)
            {
                pdWorkOrderLine.updateSubstituteQuantity(uniqueitem.getSubstituteWorkOrderLine()
                        .getID(), 1);
            }

            uniqueitem.setSubstituteProduct(null);
            uniqueitem.setSubstituteSizeDefinition(null);
            uniqueitem.setSubstituteWorkOrderLine(null);
        }
    }

    private void createDestWearerInvForProductConversionLine(UniqueItem uniqueitem,
            ProductListPerCustomer plpc, int action) throws ServerArchipelException
    {
        //if garment has to be proceeded
        //and garment has to be converted for the customer
        //and the garment is not a freeExtraGarment
        if (hasCustomerConversionProduct && !((UniqueItemNonPool)uniqueitem).isFreeExtraGarment()
                && action == 2)
        {
            //check if there is a productConversionLine to convert from this product
            ProductConversionLine conversionLine = pdProductConversionLine
                    .getProductLineToConvertTo(plpc.getID(), -1L);

            //if so
            if (conversionLine != null)
            {
                //validate the destinationPlpc on its active dates
                pdProductListPerCustomer.loadInfo(conversionLine.getDestinationPLPC());

                // The destination list entry is checked against today's system date, not
                // currentDate, so its active range decides by wall-clock time.
                if(conversionLine.getDestinationPLPC().isActive(new Date(System.currentTimeMillis())))
                {
                    //get sizeDefinition to convert to for the product-conversion and the garment size
                    long sizeToConvertTo = pdProductConversionSize.getSizeToConvertTo(
                            conversionLine.getProductConversion().getID(), uniqueitem
                                    .getSizeDefinition().getID(), -1L);

                    //Load destination wearerInventory if already exists for the person
                    //who is wearing the garment
                    WearerInventory destWi = pdWearerInventory.getWearerInventory(
                            ((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID(), conversionLine.getDestinationPLPC()
                                    .getProduct().getID(), sizeToConvertTo);

                    //If the wearerInventory doesn't exists for the person
                    //wearing the garment, create the wearer inventory
                    if (destWi == null)
                    {
                        // The new destination record copies the garment's own wearer inventory and
                        // then clears quantities and return counters, so it begins empty but keeps
                        // the copied wearer fields. It stays active from the conversion start date
                        // until the maximum date.
                        destWi = (WearerInventory) ((UniqueItemNonPool)uniqueitem).getWearerInventory().makeCopy();
                        destWi.setProduct(conversionLine.getDestinationPLPC().getProduct());
                        destWi.setSizeDefinition(new SizeDefinition(sizeToConvertTo));
                        destWi.setMaxInventory(0);
                        destWi.setCircInventory(0);
                        destWi.setChangesPerWeek(0);
                        destWi.setDateActive(conversionLine.getProductConversion().getStartDate());
                        destWi.setDateInActive(ABSUtil.getABSMaxDate());
                        destWi.setReturnedQty(0);
                        destWi.setQtyToBeReturnedDecreaseMax(0);
                        destWi.setQtyToBeReturnedReplacement(0);
                        pdWearerInventory.create(destWi);
                    }
                }
            }
        }
    }

    //update the WearerInventory for the returned garment
    //using the automatic flags set on the garment
    private void updateWearerInventoryForReturnToStock(UniqueItem uniqueitem, int action)
            throws ServerArchipelException
    {
        Flag flagReplacement = getAutomaticFlag(4);
        Flag flagDecrease = getAutomaticFlag(7);
        Flag flagAutoDecrease = getAutomaticFlag(16);
        // Each automatic flag counts only when it is configured and a UniqueItemFlag with its ID
        // is among the item's loaded flags. A null list or an absent flag gives false.
        ArrayList flags = pdUniqueItemFlag.loadAll(uniqueitem.getID(), true);

        pdWearerInventory.updateWearerInventoryForReturnToStock(
                uniqueitem.getID(),
                flagReplacement != null && flags != null
                        && flags.contains(new UniqueItemFlag(flagReplacement.getID())),
                flagDecrease != null && flags != null
                        && flags.contains(new UniqueItemFlag(flagDecrease.getID())),
                flagAutoDecrease != null && flags != null
                        && flags.contains(new UniqueItemFlag(flagAutoDecrease.getID())),
                action == 2);
    }

    private void createOrUpdateWearerInventoryCredit(UniqueItem uniqueitem, Date currentDate)
            throws ServerArchipelException
    {
        Date lossChargeDate = ((UniqueItemNonPool)uniqueitem).getWearerInventory().getLossChargeDate();
        InvoiceLineProduct lossChargeInvoiceLine = ((UniqueItemNonPool)uniqueitem).getWearerInventory()
                .getLossChargeInvoiceLine();

        Date lossChargeDateUI = uniqueitem.getUniqueItemFixedInfo().getLossChargeDate();
        InvoiceLineProduct lossChargeInvoiceLineUI = uniqueitem.getUniqueItemFixedInfo()
                .getLossChargeInvoiceLine();

        Date invoiceDate = null;
        int weeksGracePeriod = getWeeksLossGracePeriod();

        // The wearer inventory's loss-charge invoice line wins; the unique item's fixed-info line
        // is only looked at when the first is null or has an ID of 0 or less. invoiceDate stays
        // null when neither has a positive ID.
        if (lossChargeInvoiceLine != null && lossChargeInvoiceLine.getID() > 0) {
            invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLine.getID());
        } else if (lossChargeInvoiceLineUI != null && lossChargeInvoiceLineUI.getID() > 0) {
            invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(lossChargeInvoiceLineUI.getID());
        }

        //current uniqueitem is charged for loss and the date of losscharge (+grace period)
        //is compared with the current date
        //if there was no grace period (so weeksGracePeriod == 0) there is no credit
        if (((UniqueItemNonPool)uniqueitem).isChargedForLoss()
                && weeksGracePeriod > 0
                && (lossChargeInvoiceLine != null
                && lossChargeInvoiceLine.getID() != 0
                && (lossChargeDate == null
                && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, weeksGracePeriod*7),
                currentDate) >= 0
                || lossChargeDate != null
                && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDate, weeksGracePeriod*7),
                currentDate) >= 0) || lossChargeInvoiceLineUI != null
                && lossChargeInvoiceLineUI.getID() != 0
                && (lossChargeDateUI == null
                && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(invoiceDate, weeksGracePeriod*7),
                currentDate) >= 0
                || lossChargeDateUI != null
                && ABSUtil.compareSQLDates(ABSUtil.getDatePlusDays(lossChargeDateUI,
                weeksGracePeriod*7), currentDate) >= 0)))
        {
            long wicID = createUpdateWearerInventoryCredit(uniqueitem,
                    ((UniqueItemNonPool)uniqueitem).getWearerInventory(),
                    ((UniqueItemNonPool)uniqueitem).isFreeExtraGarment(), 1, 0);
            // The new credit ID is kept on the fixed info, linking the item to the credit just
            // made.
            uniqueitem.getUniqueItemFixedInfo().setWearerInventoryCreditID(wicID);
        }
    }

    /**
     * The short overloads pass forReturnToStock false, no reason code, invoice header -1, no
     * budget transaction, no plpc and -1 for action and transaction type.
     */
    public void ragUniqueItem(UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags)
            throws ServerArchipelException
    {
        ragUniqueItem(false, false, uniqueitem, prevSize, enteredPercentage, calculatedPercentage,
                normLifeTime, ragReason, prevQuality, scanFlags, null, -1L, false, null, -1, -1);
    }

    public void ragUniqueItem(boolean forRagBatch, UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags)
            throws ServerArchipelException
    {
        ragUniqueItem(false, forRagBatch, uniqueitem, prevSize, enteredPercentage,
                calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, null, -1L,
                false, null, -1, -1);
    }

    public void ragUniqueItem(boolean forRagBatch, UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags,
            ReasonCode reasonCode) throws ServerArchipelException
    {
        ragUniqueItem(false, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason,
                prevQuality, scanFlags, reasonCode, -1L, false, null, -1, -1);
    }

    public void ragUniqueItem(boolean forRagBatch, UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags,
            ReasonCode reasonCode, long invoiceHeaderID) throws ServerArchipelException
    {
        ragUniqueItem(false, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason,
                prevQuality, scanFlags, reasonCode, invoiceHeaderID, false, null, -1, -1);
    }


    public void ragUniqueItem(boolean forReturnToStock, boolean forRagBatch, UniqueItem uniqueitem, SizeDefinition prevSize,
            double enteredPercentage, double calculatedPercentage, int normLifeTime,
            RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags,
            ReasonCode reasonCode, long invoiceHeaderID, boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc,
            int action, int transactionType)
            throws ServerArchipelException
    {
        // -1L is passed for the extra long argument of the full overload.
        ragUniqueItem(forReturnToStock, forRagBatch, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason,
                prevQuality, scanFlags, reasonCode, invoiceHeaderID, createWearerGarmBudgetTrans,
                plpc, action, -1L, transactionType);
    }

}
