package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

    /**
     * Reverses part or all of a non-unique purchase order reception. The history row, stock
     * quantity, stock transaction, order line and stock reservation are each adjusted by the same
     * quantity. Throws when the history row has less available than requested.
     */
    public void undoStockReceptionNonUnique(long stockRoomID, ReceiveInStockHistory receiveInStockHistory,
            PurchaseOrderLine purchaseOrderLine, long stockTransferHeaderID, long stockTransferLineID, int quantity)
            throws ServerArchipelException {
        long time = System.currentTimeMillis();
        long srlID = -1;
        String supplDelNoteNumber = (String) HelperService.getObjectByCode("receiveInStockHistory", "supplierdelnotenumber",
                1, new String[] { "receiveInStockHistory_id" }, new Object[] { receiveInStockHistory.getID() });
        int qtyStock = pdReceiveInStockHistory.getAvailableQtyForReceiveHistory(receiveInStockHistory.getID());
        if (qtyStock < quantity) {
            throw new ServerArchipelException(res.getString("msgQtyNotEnoughStock"));
        }

        pdReceiveInStockHistory.loadInfo(receiveInStockHistory);
        // A partial undo lowers the history quantity. Undoing the whole quantity or more deletes
        // the row instead, so no history row is kept at zero.
        if (receiveInStockHistory.getQuantity() > quantity) {
            pdReceiveInStockHistory.updateQuantity(receiveInStockHistory.getID(), "quantity", -quantity);
        } else {
            pdReceiveInStockHistory.remove(receiveInStockHistory.getID());
        }

        long ragReasonDefaultID = -1;
        long rcDefaultID = -1;
        // Both default reasons must be configured. Any lookup failure is reported as a missing
        // default, not as the underlying error.
        try {
            ragReasonDefaultID = HelperService.getIDByCode("RAGREASON",
                    "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
        } catch (Exception sae) {
            throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"));
        }
        try {
            rcDefaultID = HelperService.getIDByCode("REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
        } catch (Exception re) {
            throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"));
        }

        // The stockRoomID argument is overwritten here with the purchase order header's stock
        // room, so the value passed in is never used.
        stockRoomID = HelperService.getIDByCode("PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", purchaseOrderLine.getPurchaseOrderHeader().getID());
        boolean hasTransferStock = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(), "TRANSFERSTOCK");

        OutOfStockHistory history = new OutOfStockHistory();
        history.setProcessedBusinessUnit(this.getSession().getCurrentBusinessUnit());
        history.setStockroom(new StockRoom(stockRoomID));
        history.setUniqueitem(null);
        history.setOutOfStockDate(new Timestamp(time));
        history.setQuantity(quantity);
        history.setProduct(receiveInStockHistory.getProduct());
        history.setSizeDefinition(receiveInStockHistory.getSizeDefinition());
        history.setQualityGrade(receiveInStockHistory.getQualityGrade());
        history.setCustomerOwned(receiveInStockHistory.isCustomerOwned());
        history.setRelatedCustomer((receiveInStockHistory.getCustomer() != null && receiveInStockHistory.getCustomer().getID() > 0) ? receiveInStockHistory
                .getCustomer() : null);
        Calendar calendar = Calendar.getInstance();
        history.setOutOfStockYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
        history.setOutOfStockWeek(ABSUtil.getWeekNumber(calendar.getTime()));
        history.setOutOfStockDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
        history.setRagReason(new RagReason(ragReasonDefaultID));
        history.setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
        history.setReasoncode(new ReasonCode(rcDefaultID));

        long stockDefPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID,
                receiveInStockHistory.getProduct().getID(), receiveInStockHistory.getSizeDefinition().getID(),
                receiveInStockHistory.getCustomer().getID(), receiveInStockHistory.isCustomerOwned(), true,
                (purchaseOrderLine.getPurchaseOrderHeader().getSupplier() == null) ? -1 : purchaseOrderLine
                        .getPurchaseOrderHeader().getSupplier().getID());
        long stockResPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(stockDefPerItemID, receiveInStockHistory
                .getQualityGrade().getID(), true);

        String[] fieldNames = new String[] { "STOCKROOM_ID", "ROWCODE", "LOCATIONCODE" };
        Object[] values = new Object[] { receiveInStockHistory.getStockRoom().getID(), receiveInStockHistory.getRowCode(),
                receiveInStockHistory.getLocationCode() };
        // The location comes from the row and location codes stored on the history row. The code
        // fails when no location matches them.
        try {
            srlID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", fieldNames.length, fieldNames, values);
        } catch (ExhaustedResultSetException ndfe) {
            throw new ServerArchipelException(res.getString("msgStockRoomLocNotDetermined"));
        }
        StockRoomLocation srl = new StockRoomLocation(srlID);
        pdStockRoomLocation.loadInfo(srl);

        long stockQuantityID = HelperService.getIDByCode("STOCKQUANTITY", "STOCKRESERVATIONPERGRADE_ID",
                "STOCKRESERVATIONPERGRADE_ID", stockResPerGradeID, "STOCKROOMLOCATION_ID", srlID);
        StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
        stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockResPerGradeID));
        stockQuantity.setStockRoomLocation(new StockRoomLocation(srlID));

        // An ID of zero or less means no stock quantity row exists yet. The object then starts
        // from its defaults and is created instead of stored.
        if (stockQuantityID > 0) {
            pdStockQuantity.load(stockQuantity);
        }
        long qtyNU = stockQuantity.getQtyNonUnique() - quantity;
        // Non-unique stock is floored at zero rather than going negative. For example, 3 on hand
        // minus an undo of 5 leaves 0.
        stockQuantity.setQtyNonUnique((qtyNU < 0) ? 0 : qtyNU);

        if (stockQuantityID <= 0) {
            pdStockQuantity.create(stockQuantity);
        } else {
            pdStockQuantity.store(stockQuantity);
        }

        long transactionTypeID = 102L;
        // The transaction carries the negative quantity so it offsets the original reception. Type
        // 102 is fixed for this path.
        long stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockResPerGradeID, rcDefaultID, -quantity, false,
                transactionTypeID, false, new Date(time), new Timestamp(time), srlID, -1, 0, purchaseOrderLine
                        .getPurchaseOrderHeader().getPurchaseOrderNumber(), null, 0, 0.0, -1, -1, "");
        pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockResPerGradeID, purchaseOrderLine
                .getPurchaseOrderHeader().getPurchaseOrderNumber(),
                (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0) ? 2 : 1);

        // The remaining quantity is read before the received quantity is lowered below. The check
        // at line 149 depends on this value from before the undo.
        long m_pol_RemainingQty = purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived()
                - purchaseOrderLine.getQuantityCancelled();

        // The order line link and the received quantity change only when the line has an ID and a
        // stock transaction was actually returned.
        if (purchaseOrderLine.getID() > -1l && stockTransactionID != -1L) {
            stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID, purchaseOrderLine.getID(),
                    -quantity, supplDelNoteNumber);

            // update the qty received for the purchase order line
            pdPurchaseOrderLine.updateQuantity(purchaseOrderLine.getID(), "quantityReceived", -quantity);
        }

        StockReservationPerGrade srg = new StockReservationPerGrade(stockResPerGradeID);
        if (srg != null && stockRoomService.hasModuleFifoValuation()) {
            // FIFO value is decreased only for stock that is customer-owned and of a new-garment
            // grade. The order is still adjusted for all other stock.
            if (receiveInStockHistory.isCustomerOwned() && receiveInStockHistory.getQualityGrade().isNewGarment()) {
                stockRoomService.decreaseStockValueFifo(srg, quantity, 3, null, null, null);
            }
        }

        // a line with nothing left open only gets back the quantity that the undo reopens
        long m_ToReduce = quantity;
        if (m_pol_RemainingQty <= 0) {
            // On a fully received line, only the part of the undone quantity that falls within the
            // ordered amount counts. For example, with 10 ordered, 12 received and 4 undone: 10 -
            // (12 - 4) = 2. So only 2 goes back to the ordered quantity, and a negative result
            // becomes 0.
            m_ToReduce = purchaseOrderLine.getQuantityOrdered()
                    - (purchaseOrderLine.getQuantityReceived() - quantity);
            if (m_ToReduce < 0) {
                m_ToReduce = 0;
            }
        }
        pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), -(int) m_ToReduce, false);

        // The history row is written only after the stock changes above it succeed.
        pdOutOfStockHistory.create(history);

        if (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 1
                && hasTransferStock) {
            // A missing transfer header is looked up from the order's business unit, stock room
            // and order.
            if (stockTransferHeaderID <= 0) {
                StockTransferHeader sth = pdStockTransferHeader.getStockTransferHeaderForPurchaseOrder(purchaseOrderLine
                        .getPurchaseOrderHeader().getBusinessUnit().getID(), purchaseOrderLine.getPurchaseOrderHeader()
                        .getStockRoom().getID(), purchaseOrderLine.getPurchaseOrderHeader().getID());
                stockTransferHeaderID = sth.getID();
            }

            String[] fieldNamesSTL = new String[] { "STOCKTRANSFERHEADER_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID",
                    "QUALITYGRADE_ID", "CUSTOMER_LINK_ID", "CUSTOMEROWNED", "UNIQUELYCODED" };
            try {
                // The uniquely-coded value in the lookup depends on whether a transfer line ID was
                // passed in. Without one it is 2 for unique items; with one it is 0 for unique
                // items. That lookup result replaces the given line ID.
                if (stockTransferLineID <= 0) {
                    Object[] valuesSTL = new Object[] { stockTransferHeaderID, purchaseOrderLine.getProduct().getID(),
                            purchaseOrderLine.getSizeDefinition().getID(), purchaseOrderLine.getQualityGrade().getID(),
                            null, "N", purchaseOrderLine.isUniqueitem() ? 2l : 0l };
                    stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", fieldNamesSTL.length,
                            fieldNamesSTL, valuesSTL);
                } else {
                    Object[] valuesSTL = new Object[] { stockTransferHeaderID, purchaseOrderLine.getProduct().getID(),
                            purchaseOrderLine.getSizeDefinition().getID(), purchaseOrderLine.getQualityGrade().getID(),
                            null, "N", purchaseOrderLine.isUniqueitem() ? 0l : 2l };
                    stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", fieldNamesSTL.length,
                            fieldNamesSTL, valuesSTL);
                }
            } catch (ServerArchipelException sae) {
                logger.error("STOCKTRANSFERLINE not found for  stockTransferHeaderID / ProductID / SizeDefinitionID / QualityGrade /  Uniqueitem:"
                        + stockTransferHeaderID + " / " + purchaseOrderLine.getProduct().getID() + " / "
                        + purchaseOrderLine.getSizeDefinition().getID() + " / " + purchaseOrderLine.getQualityGrade().getID()
                        + " / " + purchaseOrderLine.isUniqueitem());
            }
        }

        // The transfer line is updated first, then the header is updated from its ID. A line ID
        // passed in is used here even when the module check above is skipped.
        if (stockTransferLineID > 0) {

            pdStockTransferLine.updateQuantityReceivedForSDOPush(stockTransferLineID, -quantity);
            pdStockTransferHeader.updateQuantityReceivedForSDOPush(stockTransferHeaderID);
        }
    }

}
