package obvatia.dal.garment;

import obvatia.bl.customer.Language;
import obvatia.bl.garment.DTOWorkOrderLineApproval;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    @Override
    public List<DTOWorkOrderLineApproval> getCollectionForApproval(SelectionCriteria conditions, boolean loadAvailableQty) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DTOWorkOrderLineApproval> result = new ArrayList<DTOWorkOrderLineApproval>();
        Language language = getSession().getCurrentLanguage();
        long languageID = language.getID();
        try {

            long woStatusWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());

            // The special conditions are removed from the criteria before getSQLWhere runs, so
            // they are never turned into a generic clause and bound a second time. A
            // "shipToCustomer" or "activity" value must be a Long and a "modifications" value a
            // Boolean, or the casts throw ClassCastException.
            SelectionCriteria.ConditionObject co = conditions.getAndRemoveCondition("shipToCustomer");
            long shipToCustomerID = 0L;
            if (co != null) {
                shipToCustomerID = (Long) co.value;
            }
            co = conditions.getAndRemoveCondition("activity");
            // A value of 0 or less means no filter: the join, the clause and the bind for it are
            // all skipped.
            long activityID = 0L;
            if (co != null) {
                activityID = (Long) co.value;
            }
            co = conditions.getAndRemoveCondition("modifications");
            boolean withModifications = false;
            // The modification filter has three states: no condition means no filter, true keeps
            // only lines that have modifications, and false keeps only lines that have none.
            boolean filterOnModifications = false;
            if (co != null) {
                filterOnModifications = true;
                withModifications = ((Boolean) co.value).booleanValue();
            }

            String sqlStatement = "select WOL.WORKORDERLINE_ID, \n" +// 1
                    "       POH.PURCHASEORDERHEADER_ID, \n" +//2
                    "       POH.PURCHASEORDERNUMBER, \n" +//3
                    "       WO.WORKORDER_ID, \n" +//4
                    "       WO.WORKORDERNUMBER, \n" +//5
                    "       (select RC.CODE \n" +
                    "          from REASONCODE RC \n" +
                    "         where RC.REASONCODE_ID = WO.REASONCODE_ID), \n" +
                    getCFsDescriptionSubSelect("WO.REASONCODE_ID", "REASONCODE") + ", " +
                    "       WO.REQUESTDATE, \n" +
                    "       WO.NEEDEDDATE, \n" +
                    "       WO.ENTRYDATE, \n" +
                    "       WO.EXPECTEDCOMPLETEDATE, \n" +
                    "       WO.INTERNALSHIPPINGDATE, \n" +
                    "       (select S.CODE \n" +
                    "          from STOCKROOM S \n" +
                    "         where S.STOCKROOM_ID = POH.STOCKROOM_ID) as POH_ORDERING_STOCKROOM_CODE, \n" +
                    "       (select S.NAME \n" +
                    "          from STOCKROOM S \n" +
                    "         where S.STOCKROOM_ID = POH.STOCKROOM_ID) as POH_ORDERING_STOCKROOM_NAME, \n" +
                    "       POH.SHIPTO, \n" +
                    "       (select S.CODE \n" +
                    "          from STOCKROOM S \n" +
                    "         where S.STOCKROOM_ID = POH.SHIPTOSTOCKROOM_ID \n" +
                    "           and POH.SHIPTO = ?) as POH_SHIP_TO_STOCKROOM_CODE, \n" +
                    "       (select S.NAME \n" +
                    "          from STOCKROOM S \n" +
                    "         where S.STOCKROOM_ID = POH.SHIPTOSTOCKROOM_ID \n" +
                    "           and POH.SHIPTO = ?) as POH_SHIP_TO_STOCKROOM_NAME, \n" +
                    "       DP.CODE, \n" +
                    "       DP.DESCRIPTION, \n" +
                    "       (select C.CUSTOMERNUMBER \n" +
                    "          from CUSTOMER C \n" +
                    "         where C.CUSTOMER_ID = DP.CUSTOMER_ID \n" +
                    "           and POH.SHIPTO = ?) as POH_SHIP_TO_CUSTOMER_NUMBER, \n" +
                    "       (select C.NAME \n" +
                    "          from CUSTOMER C \n" +
                    "         where C.CUSTOMER_ID = DP.CUSTOMER_ID \n" +
                    "           and POH.SHIPTO = ?) as POH_SHIP_TO_CUSTOMER_NAME, \n" +
                    "       P.PRODUCT_ID, \n" +
                    "       P.CODE, \n" +
                    getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " +
                    "       P.TYPEOFMERCHANDISE, \n" +
                    "       SD.SIZEDEFINITION_ID, \n" +
                    "       SD.CODE, \n" +
                    getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                    "       QG.QUALITYGRADE_ID, \n" +
                    "       QG.CODE, \n" +
                    getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID", "QUALITYGRADE") + ", " +
                    "       WOL.CODEUNIQUELY, \n" +
                    "       WOL.PREWASH, \n" +
                    "       WOL.QUANTITYORDERED, \n" +
                    "       WOL.QUANTITYCANCELLED, \n";
            if (loadAvailableQty) {
                // Available quantity is the general stock row (no customer) plus, only when the
                // work order has a customer, that customer's own stock row. Each part is the
                // on-hand sum outside the two excluded location types minus all reserved
                // quantities, and a missing stock definition counts as 0. For example, 20 on hand
                // with 5 + 3 + 0 reserved gives 12. The result can be negative.
                sqlStatement +=
                        "     nvl((select -(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + \n" +
                        "               SRG.QTYUNIQUEWIITHMODIFRESERVED) + \n" +
                        "               NVL((select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + \n" +
                        "                              SQ.QTYNONUNIQUE) \n" +
                        "                     from STOCKROOMLOCATION SRL, \n" +
                        "                          LOCATIONTYPE      LT, \n" +
                        "                          STOCKQUANTITY     SQ \n" +
                        "                    where SQ.STOCKRESERVATIONPERGRADE_ID = \n" +
                        "                          SRG.STOCKRESERVATIONPERGRADE_ID \n" +
                        "                      and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n" +
                        "                      and SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID \n" +
                        "                      and LT.LOCATIONTYPE_ID not in (?, ?) \n" +
                        "                    group by SRG.STOCKRESERVATIONPERGRADE_ID), \n" +
                        "                   0) \n" +
                        "          from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI \n" +
                        "         where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID \n" +
                        "           and WO.PROCESSINGSTOCKROOM_ID = SDI.STOCKROOM_ID \n" +
                        "           and WOL.PRODUCT_LINK_ID = SDI.PRODUCT_ID \n" +
                        "           and WOL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID \n" +
                        "           and WOL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID \n" +
                        "           and NVL(SDI.CUSTOMER_ID, 0) = 0) , 0) +" +
                        "       nvl((select -(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + \n" +
                        "               SRG.QTYUNIQUEWIITHMODIFRESERVED) + \n" +
                        "               NVL((select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + \n" +
                        "                              SQ.QTYNONUNIQUE) \n" +
                        "                     from STOCKROOMLOCATION SRL, \n" +
                        "                          LOCATIONTYPE      LT, \n" +
                        "                          STOCKQUANTITY     SQ \n" +
                        "                    where SQ.STOCKRESERVATIONPERGRADE_ID = \n" +
                        "                          SRG.STOCKRESERVATIONPERGRADE_ID \n" +
                        "                      and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n" +
                        "                      and SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID \n" +
                        "                      and LT.LOCATIONTYPE_ID not in (?, ?) \n" +
                        "                    group by SRG.STOCKRESERVATIONPERGRADE_ID), \n" +
                        "                   0) \n" +
                        "          from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI \n" +
                        "         where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID \n" +
                        "           and WO.PROCESSINGSTOCKROOM_ID = SDI.STOCKROOM_ID \n" +
                        "           and WOL.PRODUCT_LINK_ID = SDI.PRODUCT_ID \n" +
                        "           and WOL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID \n" +
                        "           and WOL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID \n" +
                        "           and NVL(WO.CUSTOMER_LINK_ID, 0) > 0 " +
                        "and NVL(SDI.CUSTOMER_ID, 0) = NVL(WO.CUSTOMER_LINK_ID, 0)) , 0)  " +
                        " qty_available_on_stock, \n";

            }

            sqlStatement += "       POHOP.SEQUENCENUMBER, \n" +
                    "       POHOP.PRIORITYCODE, \n" +
                    getCFsDescriptionSubSelect("POHOP.ORDERPRIORITY_ID", "ORDERPRIORITY") + ", " +
                    "       POHOP.PRIORITYCOLOR, \n" +
                    "       POHOP.PURCHASECATEGORY, \n" +
                    "       WOOP.SEQUENCENUMBER, \n" +
                    "       WOOP.PRIORITYCODE, \n" +
                    getCFsDescriptionSubSelect("WOOP.ORDERPRIORITY_ID", "ORDERPRIORITY") + ", " +
                    "       WOOP.PRIORITYCOLOR, \n" +
                    "       (select SGC.CODE \n" +
                    "          from SIZEGROUPINGCODE SGC \n" +
                    "         where SGC.SIZEGROUPINGCODE_ID = SD.SIZEGROUPINGCODE_ID), \n" +
                    "       (select SGC.DESCRIPTION \n" +
                    "          from SIZEGROUPINGCODE SGC \n" +
                    "         where SGC.SIZEGROUPINGCODE_ID = SD.SIZEGROUPINGCODE_ID), \n" +
                    "       WOL.TIMESTAMP, \n" +
                    "       WOL.SYSTEMUSER_ID, \n" +
                    "       WO.CUSTOMER_LINK_ID, \n " +
                    "       QG.PRIORITY, \n " +
                    "       WO.CUSTOMEROWNED, \n" +
                    "       WOL.FINISHINGMETHOD_ID, \n" +
                    "       WO.ORIGIN, \n" +
                    "       WO.WEAREREMPLOYMENT_LINK_ID, \n" +
                    "       (select C.COMMONCUSTOMER_ID \n" +
                    "         from CUSTOMER C \n" +
                    "         where C.CUSTOMER_ID= WO.CUSTOMER_LINK_ID), \n " +
                    "       (select C.OTHERCUSTOMER_ID \n" +
                    "         from CUSTOMER C \n" +
                    "         where C.CUSTOMER_ID= WO.CUSTOMER_LINK_ID) \n" +

                    "  from WORKORDER           WO, \n" +
                    "       WORKORDERLINE       WOL, \n" +
                    "       PRODUCT             P ";

            // The left join has to come right after PRODUCT and before the next comma, because the
            // joined table only matches rows through P. It is added only when its clause at the
            // activity filter is also added.
            if (activityID > 0) {
                sqlStatement += "  left join PRODUCTGROUP PG \n" +
                        "    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID ";
            }

            // Lines where every ordered unit is cancelled are left out by the quantity condition
            // below.
            sqlStatement += ", \n" +
                    "       SIZEDEFINITION      SD, \n" +
                    "       QUALITYGRADE        QG, \n" +
                    "       IPOLINESDOLINE      IPSD, \n" +
                    "       PURCHASEORDERLINE   POL, \n" +
                    "       PURCHASEORDERHEADER POH left join DELIVERYPOINT DP \n" +
                    "    on POH.DELIVERYPOINT_LINK_ID = DP.DELIVERYPOINT_ID, \n" +
                    "       ORDERPRIORITY       POHOP, \n" +
                    "       ORDERPRIORITY       WOOP \n" +
                    " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    "   and P.PRODUCT_ID = WOL.PRODUCT_LINK_ID \n" +
                    "   and SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID \n" +
                    "   and QG.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID \n" +
                    "   and WOL.WORKORDERLINE_ID = IPSD.WORKORDERLINE_ID \n" +
                    "   and IPSD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID \n" +
                    "   and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID \n" +
                    "   and POH.ORDERPRIORITY_ID = POHOP.ORDERPRIORITY_ID \n" +
                    "   and WO.ORDERPRIORITY_ID = WOOP.ORDERPRIORITY_ID \n" +
                    "   and WOL.QUANTITYORDERED > WOL.QUANTITYCANCELLED \n" +
                    "   and WO.ORIGIN = ? \n" +
                    "   and WO.STATUS_ID = ? \n" +
                    "   and WOL.APPROVALSTATUS = ? \n";

            String sqlWhere = getSQLWhere(conditions);
            // These optional clauses and their binds must stay in the same order: customer,
            // activity, then the generic where clause.
            if (shipToCustomerID > 0) {
                sqlStatement += " AND DP.CUSTOMER_ID = ? \n";
            }
            if (activityID > 0) {
                sqlStatement += " AND PG.ACTIVITY_ID = ? \n";
            }
            if (filterOnModifications) {
                // This clause has no placeholder, so no bind is added for it.
                sqlStatement += "  and " + (withModifications ? "" : " not ") + "exists \n" +
                        "       (select 1 \n" +
                        "          from WORKORDERLINEMODIFICATION WOLM \n" +
                        "         where WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID)";
            }
            if (sqlWhere != null) {
                sqlStatement += " AND " + sqlWhere;
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The first language bind belongs to the reason code description sub-select. Each
            // description sub-select in this statement takes one language ID at its position in
            // the text.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // ship-to type: 1 = stockroom, 2 = delivery point
            stmt.setLong(index++, 1L);
            // The four ship-to sub-selects only return a value when POH.SHIPTO matches the bound
            // type, so the columns for the other type come back null.
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, 2L);
            stmt.setLong(index++, 2L);
            // Language binds for the product, size definition and quality grade descriptions, in
            // that order.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            if (loadAvailableQty) {
                // location types excluded from the available stock
                stmt.setLong(index++, 11L);
                // Two pairs, one for each stock part of the available-quantity expression, in the
                // same order as in that expression.
                stmt.setLong(index++, 8L);
                stmt.setLong(index++, 11L);
                stmt.setLong(index++, 8L);
            }
            // Language binds for the purchase order priority description and the work order
            // priority description.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // Binds for WO.ORIGIN, WO.STATUS_ID and WOL.APPROVALSTATUS. Approval status 0 is the
            // value that areAllWorkOrderLinesApproved treats as not yet approved.
            stmt.setInt(index++, 8);
            stmt.setLong(index++, woStatusWaitingForApproval);
            stmt.setInt(index++, 0);
            if (shipToCustomerID > 0) {
                stmt.setLong(index++, shipToCustomerID);
            }
            if (activityID > 0) {
                stmt.setLong(index++, activityID);
            }
            if (sqlWhere != null) {
                // Binding of the generic criteria continues from the current index, so it must
                // come last.
                doBindVariables(index, stmt, conditions);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOWorkOrderLineApproval dto = new DTOWorkOrderLineApproval(rs.getLong(index++)); //1
                dto.setPurchaseOrderID(rs.getLong(index++)); //2
                dto.setPurchaseOrderNumber(rs.getLong(index++)); //3
                dto.setWorkOrderID(rs.getLong(index++)); //4
                dto.setWorkOrderNumber(rs.getLong(index++)); //5
                dto.setReasonCode(rs.getString(index++)); //6
                dto.setReasonCodeDescription(rs.getString(index++)); //7
                dto.setWoRequestDate(rs.getDate(index++)); //8
                dto.setWoNeededDate(rs.getDate(index++)); //9
                dto.setWoEntryDate(rs.getDate(index++)); //10
                dto.setWoExpectedCompleteDate(rs.getDate(index++));
                dto.setWoInternalShippingDate(rs.getDate(index++));
                dto.setOrderingStockroomCode(rs.getString(index++));
                dto.setOrderingStockroomName(rs.getString(index++));
                dto.setPohShipTo(rs.getInt(index++));
                // The column index is moved forward even when a value is not read, so later
                // columns stay aligned. Delivery point code and description are read only for
                // ship-to type 2. Any other ship-to value skips all six ship-to columns.
                if (dto.getPohShipTo() == 1) {
                    dto.setPohShipToStockroomCode(rs.getString(index++));
                    dto.setPohShipToStockroomName(rs.getString(index++));
                } else {
                    index += 2;
                }
                if (dto.getPohShipTo() == 2) {
                    dto.setPohDeliveryPointCode(rs.getString(index++));
                    dto.setPohDeliveryPointDescription(rs.getString(index++));
                    dto.setPohShipToCustomerNumber(rs.getLong(index++));
                    dto.setPohShipToCustomerName(rs.getString(index++));
                } else {
                    index += 4;
                }
                dto.setProductID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setTypeOfMerchandise(rs.getInt(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setQualityGradeID(rs.getLong(index++));
                dto.setQualityGradeCode(rs.getString(index++));
                dto.setQualityGradeDescription(rs.getString(index++));
                // Modifications are loaded with a separate call for each row. This call does not
                // touch the result set index. Only sequence numbers 1 to 3 are copied, any other
                // number is ignored, and a missing description becomes an empty string.
                ArrayList<WorkOrderLineModification> modifications = loadAllModifications(dto.getWolID());
                if (modifications != null && !modifications.isEmpty()) {
                    for (WorkOrderLineModification wolModif : modifications) {
                        switch (wolModif.getSequenceNumber()) {
                            case 1:
                                dto.setModification1Code(wolModif.getCode());
                                dto.setModification1Description((wolModif.getDescription(language) != null) ? wolModif.getDescription(language).getDescription() : "");
                                break;
                            case 2:
                                dto.setModification2Code(wolModif.getCode());
                                dto.setModification2Description((wolModif.getDescription(language) != null) ? wolModif.getDescription(language).getDescription() : "");
                                break;
                            case 3:
                                dto.setModification3Code(wolModif.getCode());
                                dto.setModification3Description((wolModif.getDescription(language) != null) ? wolModif.getDescription(language).getDescription() : "");
                                break;
                        }
                    }
                }
                // Code-uniquely is true only for "Y", and prewash is true only for 1. Null reads
                // as false.
                dto.setWolCodeUniquely("Y".equals(rs.getString(index++)));
                dto.setWolPrewash(rs.getInt(index++) == 1);
                dto.setRequestedQty(rs.getInt(index++));
                dto.setCancelledQty(rs.getInt(index++));

                if (loadAvailableQty) {
                    // Read only when the column was added to the select list. Otherwise the index
                    // would shift every later column by one.
                    dto.setAvailableQty(rs.getInt(index++));
                }

                dto.setIpoPrioritySequenceNumber(rs.getShort(index++));
                dto.setIpoPriorityCode(rs.getString(index++));
                dto.setIpoPriorityDescription(rs.getString(index++));
                dto.setIpoPriorityColor(rs.getString(index++));
                dto.setIpoPriorityCategory(rs.getInt(index++));
                dto.setSdoPrioritySequenceNumber(rs.getShort(index++));
                dto.setSdoPriorityCode(rs.getString(index++));
                dto.setSdoPriorityDescription(rs.getString(index++));
                dto.setSdoPriorityColor(rs.getString(index++));
                dto.setSizeGroupCode(rs.getString(index++));
                dto.setSizeGroupDescription(rs.getString(index++));
                dto.setTimestamp(rs.getTimestamp(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setCustomerId(rs.getLong(index++));
                dto.setQualityGradePriority(rs.getInt(index++));
                dto.setCustomerOwned(rs.getString(index++));
                dto.setProductFinishingMethodId(rs.getLong(index++));
                dto.setOrigin(rs.getInt(index++));
                // Null ID columns read as 0 through getLong and getInt.
                dto.setWearerEmploymentLinkId(rs.getInt(index++));
                dto.setCommonCustomerId(rs.getLong(index++));
                dto.setOtherCustomerId(rs.getLong(index++));

                result.add(dto);
            }
            return result;
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns normally after a SQL error. Callers then get null
        // instead of a list.
        return null;
    }

    @Override
    public boolean areAllWorkOrderLinesApproved(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean allLinesApproved = false;
        try {
            String sqlStatement = " select 1 \n" +
                    "  from WORKORDERLINE WOL \n" +
                    " where WOL.APPROVALSTATUS = ? \n" +
                    "   and WOL.WORKORDER_ID = ? \n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 0);
            // The last bind does not advance the index.
            stmt.setLong(index, workOrderID);
            rs = stmt.executeQuery();
            allLinesApproved = !rs.next();
            return allLinesApproved;
        } catch (Exception se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns normally after an error, and then the result is
        // false.
        return allLinesApproved;
    }

    @Override
    public long getCorrectedQty(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrderLine wol = null;
        try {
            // The aggregate always returns one row, so NVL turns "no matching transactions" into
            // -1. A real net sum of -1 cannot be told apart from that case.
            String sqlStatement = " select NVL(sum(WOST.QUANTITY),-1)\r\n"
                    + "  from WORKORDERLINE WOL\r\n"
                    + "  join WORKORDERSTOCKTRANSACTION WOST\r\n"
                    + "    on WOL.WORKORDERLINE_ID = WOST.WORKORDERLINE_ID\r\n"
                    + " where WOL.WORKORDERLINE_ID = ?\r\n"
                    + "   and exists\r\n"
                    + " (select 1\r\n"
                    + "          from STOCKTRANSACTION ST\r\n"
                    + "         where ST.STOCKTRANSACTION_ID = WOST.STOCKTRANSACTION_ID\r\n"
                    + "           and ST.TRANSACTIONTYPE_ID in (?, ?))\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, workOrderLineID);
            // correction transaction types
            stmt.setLong(idx++, 1030L);
            stmt.setLong(idx++, 1031L);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled error. The result matches the "no corrections" value.
        return -1;
    }
}
