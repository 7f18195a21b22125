package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDStockTransferLine;
import obvatia.dal.garment.IPDStockTransferUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class StockTransferHelper implements MethodObject {

    private Session session = AppServer.getCurrentSession();
    private IPDStockTransferHeader pdStockTransferHeader;
    private IPDStockTransferLine   pdStockTransferLine;
    private IPDStockTransferUniqueItem pdStockTransferUniqueItem;

    /**
     * Updates Stock Transfer Lines
     *
     * @param quantity
     * @param customerId
     * @param productID
     * @param sizeDefinitionID
     * @param qualityGradeID
     * @param stockTransferHeaderID
     * @param primaryID
     * @param isUnique
     * @param isReceiveItemIntoStockPO
     * @param isBillToCustomerRelated
     * @param isGenerate
     * @param polUniqueItem
     * @return boolean value indicates if it is successful or not.
     * @throws ServerArchipelException
     */
    public boolean updateTransferStock(int quantity, long customerId,
            long productID, long sizeDefinitionID, long qualityGradeID,
            long stockTransferHeaderID, String primaryID, boolean isUnique,
            boolean isReceiveItemIntoStockPO, boolean isBillToCustomerRelated,
            boolean isGenerate, boolean polUniqueItem) throws ServerArchipelException {
        // Returns false without touching any table when the header id is 0; a header id of 0 is
        // never looked up.
        boolean ret = false;
        if (stockTransferHeaderID == 0) {
            return ret;
        }
        // A unique item is handled piece by piece only when nothing is being generated and the
        // order line is itself unique; every other case goes through the quantity-based path.
        if (isUnique && !isGenerate && polUniqueItem) {
            ret = updateTransferStockUnique(quantity, customerId, productID,
                    sizeDefinitionID, qualityGradeID, stockTransferHeaderID,
                    primaryID, isReceiveItemIntoStockPO);
        } else {
            if (isUnique && !isGenerate && !polUniqueItem) {
                // A unique item on a non-unique order line always counts as exactly one piece,
                // whatever quantity the caller passed.
                quantity = 1;
            }
            ret = updateTransferStockNonUnique(quantity, customerId, productID,
                    sizeDefinitionID, qualityGradeID, stockTransferHeaderID,
                    primaryID, isBillToCustomerRelated, isReceiveItemIntoStockPO);
        }
        return ret;
    }

    /**
     * Updates Stock Transfer Unique Items and Lines - Unique Items
     *
     * @param quantity
     * @param customerId
     * @param productID
     * @param sizeDefinitionID
     * @param qualityGradeID
     * @param stockTransferHeaderID
     * @param primaryID
     * @param isReceiveItemIntoStockPO
     * @return boolean value indicates if it is successful or not.
     * @throws ServerArchipelException
     */
    private boolean updateTransferStockUnique(double quantity, long customerId,
            long productID, long sizeDefinitionID, long qualityGradeID,
            long stockTransferHeaderID, String primaryID,
            boolean isReceiveItemIntoStockPO) throws ServerArchipelException {
        // stockTransferHeaderID ne e 0
        boolean ret = false;
        //get STU line id
        String escapedPrimaryID = primaryID == null ? null : primaryID.replace("'", "''");
        // The primary id is put into the SQL text with single quotes doubled so that a quote
        // inside it cannot end the literal; a null id becomes the text 'null'.
        String sql = "Select StockTransferLine_ID "
                + " from STOCKTRANSFERUNIQUEITEM STU "
                + " where STU.StockTransferHeader_ID = "
                + String.valueOf(stockTransferHeaderID)
                + " and STU.Primary_ID = " + String.valueOf("'" + escapedPrimaryID + "'");
        // A missing or non-numeric result becomes 0, which skips the line update below.
        int lineId = ABSUtil.toInt(pdStockTransferUniqueItem.selectOneColumnGeneric(sql), 0);

        //Get STU, quantity tova nema da go polzvame
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("accepted", 1, "N", 9);
        sc.addCondition("stocktransferheader_id", 1, String.valueOf(stockTransferHeaderID), 9);
        sc.addCondition("primary_id", 1, primaryID, 9);
        ArrayList stuList = pdStockTransferUniqueItem.getCollection(sc);
        // Only one not-yet-accepted unique item for this header and primary id is accepted; zero
        // or several matches change nothing and return false.
        if (stuList.size() == 1) {
            StockTransferUniqueItem stockTransferUniqueItem = (StockTransferUniqueItem) stuList.get(0);
            stockTransferUniqueItem.setAccepted(true);
            pdStockTransferUniqueItem.store(stockTransferUniqueItem);
            if (lineId > 0) {
                StockTransferLine stl = new StockTransferLine(lineId);
                pdStockTransferLine.load(stl);
                // QtyAccepted grows by one only while accepted plus rejected stays below shipped,
                // so a line never reports more received than shipped. For example, with shipped 5,
                // accepted 3 and rejected 1, 4 <= 4 holds and accepted becomes 4.
                if (stl.getQtyAccepted() + stl.getQtyRejected() <= stl.getQtyShipped() - 1) {
                    stl.setQtyAccepted(stl.getQtyAccepted() + 1);
                    pdStockTransferLine.store(stl);
                }
            }
            // Returns true once the unique item is accepted, even if the line count was not
            // raised.
            ret = true;
        }
        return ret;
    }

    /**
     * Updates Stock Transfer Lines - Non-Unique Items
     *
     * @param quantity
     * @param customerId
     * @param productID
     * @param sizeDefinitionID
     * @param qualityGradeID
     * @param stockTransferHeaderID
     * @param primaryID
     * @param isBillToCustomerRelated
     * @param isReceiveItemIntoStockPO
     * @return boolean value indicates if it is successful or not.
     * @throws ServerArchipelException
     */
    private boolean updateTransferStockNonUnique(int quantity, long customerId,
            long productID, long sizeDefinitionID, long qualityGradeID,
            long stockTransferHeaderID, String primaryID,
            boolean isBillToCustomerRelated, boolean isReceiveItemIntoStockPO) throws ServerArchipelException {
        //stockTransferHeaderID ne e 0
        boolean result = false;
        //prophvane v stockTransferLine na dogovori s klienti ( ako customerID > -1)
        if (customerId > -1) {
            // Stock type 2 looks for customer-owned lines of this customer; a negative customer id
            // skips it.
            result = processLinesForTransferStockNonUnique(quantity, customerId,
                    productID, sizeDefinitionID, qualityGradeID, stockTransferHeaderID,
                    primaryID, 2, isBillToCustomerRelated, isReceiveItemIntoStockPO);
        }
        //prophvane v stockTransferLine na obshti dogovori
        result = result || processLinesForTransferStockNonUnique(quantity,
                customerId, productID, sizeDefinitionID, qualityGradeID,
                stockTransferHeaderID, primaryID,
                1, isBillToCustomerRelated,
                isReceiveItemIntoStockPO);

        // count the lines of the related transfers that are not yet completely received
        String sqlCount = " Select count(*) lines_not_complete"
               + " from STOCKTRANSFERHEADER STH, STOCKTRANSFERLINE STL"
               + " Where   STH.StockTransferHeader_ID  in (    Select sth.stocktransferheader_id\n"
               + "    from stocktransferheader sthint, stocktransferheader sth\n"
               + "   where sth.stocktransferheader_id = STL.Stocktransferheader_Id \n"
               + "   and sthint.INTERNALPURCHASEORDERHEADER_ID = sth.INTERNALPURCHASEORDERHEADER_ID\n"
               + "    and sthint.stocktransferheader_id =  " + stockTransferHeaderID + "  ) "
                + " And STL.StockTransferHeader_ID = STH.StockTransferHeader_ID"
                + " And STH.Accepted = 'N'"
                + " And (STL.QtyAccepted + STL.QtyRejected) < STL.QtyShipped";

        // When no line of any transfer on the same internal purchase order is still open, this
        // header is marked accepted.
        int linesNotComplete = ABSUtil.toInt(pdStockTransferUniqueItem.selectOneColumnGeneric(sqlCount), 0);
        if (linesNotComplete == 0) {
            StockTransferHeader sth = new StockTransferHeader(stockTransferHeaderID);
            pdStockTransferHeader.loadInfo(sth);
            sth.setAccepted(true);
            pdStockTransferHeader.store(sth);
        }
        return result;
    }

    /**
     * Updates Stock Transfer Lines.
     *
     * @param quantity
     * @param customerId
     * @param productID
     * @param sizeDefinitionID
     * @param qualityGradeID
     * @param stockTransferHeaderID
     * @param primaryID
     * @param stockType
     * @param isBillToCustomerRelated
     * @return boolean value indicates if it is successful or not.
     * @throws ServerArchipelException
     */
    private boolean processLinesForTransferStockNonUnique(int quantity, long customerId,
            long productID, long sizeDefinitionID, long qualityGradeID,
            long stockTransferHeaderID, String primaryID, int stockType,
            boolean isBillToCustomerRelated, boolean isReceiveItemIntoStockPO) throws ServerArchipelException {

        ABSResourceBundle res = null;
        // This bundle supplies the messages for the exceptions thrown at the end.
        res = ABSResourceBundle.getBundle("ReceiveItemsInStock_Res", session.getLocale());

        int qtyRemaining = quantity;
        int qtyOutstanding = 0;
        int qtyToFill = 0;
        boolean result = false;
        int quantitySTL = -1;

        //Get STL
        SelectionCriteria sc = new SelectionCriteria();
        // This condition compares the internal purchase order id with the stock transfer header
        // id.
        sc.addCondition("sth.INTERNALPURCHASEORDERHEADER_ID", 1, String.valueOf(stockTransferHeaderID), 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, String.valueOf(productID), 9);
        sc.addCondition("SIZEDEFINITION_LINK_ID", 1, String.valueOf(sizeDefinitionID), 9);
        sc.addCondition("QUALITYGRADE_ID", 1, String.valueOf(qualityGradeID), 9);
        // only lines that are not uniquely coded
        sc.addCondition("UNIQUELYCODED", 1, Long.valueOf(0L), 9);

        // customerRelated
        if (stockType == 1) { // nelosnuvani,pokupeni ot nas
            // Type 1 matches lines with no customer and CUSTOMEROWNED 'N'; type 2 matches lines of
            // this customer with 'Y'.
            sc.addCondition("CUSTOMER_LINK_ID", 13, "null", 9);
            // ili tyrsim 4isto N
            sc.addCondition("CUSTOMEROWNED", 1, "N", 9);
            } else {
                sc.addCondition("CUSTOMER_LINK_ID", 1, String.valueOf(customerId), 9);
                //ili Y
                sc.addCondition("CUSTOMEROWNED", 1, "Y", 9);
            }

            // This passes an ORDER BY clause through the condition list, so lines are filled
            // starting with the one having the least outstanding quantity.
            sc.addCondition("order by QTYSHIPPED - (QTYACCEPTED + QTYREJECTED)", 1, "order by QTYSHIPPED - (QTYACCEPTED + QTYREJECTED)", 9);

            ArrayList stLinesList = pdStockTransferLine.getCollection(sc);
            // Result becomes true as soon as any line matches, even if no quantity is booked to
            // it.
            if (stLinesList.size() > 0) {
                result = true;
                quantitySTL = 0;
                Iterator it = stLinesList.iterator();
                while (it.hasNext()) {
                    StockTransferLine stl = (StockTransferLine) it.next();
                    // Outstanding quantity is shipped minus accepted minus rejected. For example,
                    // with shipped 10, accepted 6 and rejected 1, it is 3.
                    qtyOutstanding = (int) (stl.getQtyShipped() - (
                            stl.getQtyAccepted() + stl.getQtyRejected()));
                    quantitySTL += qtyOutstanding;
                    // Fills each line up to what it still has open and carries the rest over. For
                    // example, a quantity of 5 on lines with 3 and 4 open gives 3 then 2.
                    if (qtyRemaining <= qtyOutstanding) {
                        qtyToFill = qtyRemaining;
                        qtyRemaining = 0;
                    } else {
                        qtyToFill = qtyOutstanding;
                        qtyRemaining -= qtyToFill;
                    }
                    // Quantities are only stored when the stock type agrees with the
                    // bill-to-customer flag; otherwise the loop only adds up the outstanding
                    // quantity for the checks below.
                    if ((stockType == 1 && !isBillToCustomerRelated) ||
                    (stockType == 2 && isBillToCustomerRelated)) {
                        if (stl.getQtyAccepted() + stl.getQtyRejected() <= stl.getQtyShipped() - qtyToFill) {
                            stl.setQtyAccepted(stl.getQtyAccepted() + qtyToFill);
                        }
                        pdStockTransferLine.store(stl);
                    }
                }
            }
            // If nothing is outstanding, the item has already been received in full. If less is
            // outstanding than requested, the exception reports the outstanding total, but lines
            // stored earlier in the loop have already been written.
            if (quantitySTL == 0) {
                //Vsichki STL za tozi primary_id sa polucheni
                throw new ServerArchipelException(res.getString("msgAlreadyReceived"));
            } else if (quantitySTL > 0 && quantitySTL < quantity) {
                //Bolshe kolichestvo ot kolkoto e polucheno
                throw new ServerArchipelException(res.getString("msgLargerQuantity") + " " + quantitySTL);
            }

            return result;
    }
}
