package obvatia.dal.garment;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The class handles the persistency for the WorkOrderLines.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    @Override
    public ArrayList getLinesToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer,
            ArrayList arDeliveryNoteIDs, boolean loadWOLE) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            //get the garment sales history  for workorders that allow for partial invoicing
            //get the delivery notes to be invoiced

            String sqlIn = "";
            // This builds an optional IN filter from the given delivery note ids. For ids 7 and 9
            // it yields " AND PN.PACKINGNOTE_ID IN (7, 9) ". A null or empty list adds no filter,
            // so all eligible notes are taken. Each element must be a Long, or the cast fails.
            StringBuilder sb = new StringBuilder(sqlIn);
            if (arDeliveryNoteIDs != null && arDeliveryNoteIDs.size() > 0) {
                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{" AND PN.PACKINGNOTE_ID IN ("});
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                    ABSUtil.concatenateStringsToStringBuilder(sb,
                            new String[]{((Long) arDeliveryNoteIDs.get(i)).longValue() + (i == arDeliveryNoteIDs.size()
                            - 1 ? "" : ", ")});
                }
                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{") "});
            }
            sqlIn = sb.toString();

            // This query covers work orders that allow partial invoicing. It takes history rows
            // whose packing note has the given status and that are not yet on any invoice (a null
            // or 0 header counts as not invoiced), for this customer and, when a business unit is
            // given, any work order linked to it as invoice, owning or internal processing unit.
            String sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" + "               WOL.PRODUCT_LINK_ID,\n"
                    + "               WOL.SIZEDEFINITION_LINK_ID,\n"
                    + "               WOL.FINISHINGMETHOD_ID,\n"
                    + "               WOL.DISCOUNTPERCENTAGE,\n"
                    + "               WOL.SALESPRICE,\n"
                    + "               WO.WORKORDER_ID,\n"
                    + "               WO.COMPLETIONDATE,\n"
                    + "               WO.ORIGIN,\n"
                    + "               WO.DISTRIBUTIONPOINT_LINK_ID,\n"
                    + "               (SELECT DP.COSTCENTER_ID\n"
                    + "                  FROM DISTRIBUTIONPOINT DP\n"
                    + "                 WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n"
                    + "               WO.WORKORDERNUMBER,\n" + "               WO.BUSINESSUNIT_ID,\n"
                    + "               WO.DISCOUNTPERCENTAGE,\n" + "               WO.DELIVERYTERM_ID,\n"
                    + "               WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, "
                    + "               GSH.GARMENTSALESHISTORY_ID,\n" + "               GSH.QUANTITY\n"
                    + "          FROM GARMENTSALESHISTORY GSH,\n" + "               WORKORDER           WO,\n"
                    + "               PACKINGNOTELINE     PNL,\n" + "               PACKINGNOTE         PN,\n"
                    + "               WORKORDERLINE       WOL\n" + "         WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
                    + "           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n"
                    + "           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
                    + "           AND PN.STATUS_ID = ? \n"
                    + "           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n"
                    + "           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n"
                    + "           AND WO.CUSTOMER_LINK_ID = ? \n"
                    + (invoiceBU != null
                            ? "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n"
                            + "               WO.INTERNALPROCESSINGBU_ID = ?) \n" : "")
                    + "           AND WO.ALLOWPARTIALINVOICING = 'Y'\n"
                    + sqlIn + "         ORDER BY 1, 16\n"
                    + "           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

            // Parameters must be bound in placeholder order: the packing note status, the
            // customer, then the business unit three times only when the unit clause was added.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            rs = stmt.executeQuery();
            ArrayList arWol = new ArrayList();
            int billedQty = 0;
            long prevWolID = -1L;
            WorkOrderLine wol = null;
            // Rows arrive ordered by work order line id, so all rows of one line are consecutive.
            // The line object is only replaced when the id changes, and its sales history ids and
            // quantity build up across those rows.
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }
                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wol.setDiscount(rs.getDouble(idx++));
                wol.setSalesPrice(rs.getDouble(idx++));

                // The work order and its fields are rebuilt on every row. Rows of one line share
                // the same work order, so the last row's values are the ones kept.
                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(idx++));
                int origin = rs.getInt(idx++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
                // A null weight is stored as -999 rather than 0, so callers can tell a missing
                // value from a real zero. Transport costs below follow the same rule.
                double weight = rs.getDouble(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setTheoreticalWeight(weight);
                } else {
                    wol.getWorkOrder().setTheoreticalWeight(-999);
                }
                double transportCost = rs.getDouble(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setTransportCosts(transportCost);
                } else {
                    wol.getWorkOrder().setTransportCosts(-999);
                }
                long gshID = rs.getLong(idx++);
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                // This is a running total per line. For example, three history rows of 5, 2 and 4
                // for one line give 5, then 7, then 11, and the last value set is 11. It resets on
                // the first row of each new line.
                if (prevWolID == wolID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                // Origin 6 puts the total into the filled quantity. Every other origin puts it
                // into the returned quantity, so only one of the two is set for a line.
                if (origin == 6) {
                    wol.setQuantityFilled(billedQty);
                } else {
                    wol.setQuantityReturned(billedQty);
                }
                wol.setAllEmblems(null);
                prevWolID = wolID;
                // The same line object is seen once per history row, but it is added to the result
                // only once, on its first row.
                if (!arWol.contains(wol)) {
                    arWol.add(wol);
                }
            }
            // The first statement is closed here because the variables are reused for the second
            // query. The finally block only sees the last pair.
            rs.close();
            stmt.close();

            //get the garment sales history  for workorders that do not allow for partial invoicing
            //get the delivery notes to be invoiced
            String sqlIn2 = "";
            // This is the same IN filter as above, but on the packing note line's column, because
            // this query has no PN alias in its outer FROM.
            StringBuilder sb2 = new StringBuilder(sqlIn2);
            if (arDeliveryNoteIDs != null && arDeliveryNoteIDs.size() > 0) {
                ABSUtil.concatenateStringsToStringBuilder(sb2, new String[]{" AND PNL.PACKINGNOTE_ID IN ("});
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                    ABSUtil.concatenateStringsToStringBuilder(sb2,
                            new String[]{((Long) arDeliveryNoteIDs.get(i)).longValue() + (i == arDeliveryNoteIDs.size()
                            - 1 ? "" : ", ")});
                }
                ABSUtil.concatenateStringsToStringBuilder(sb2, new String[]{") "});
            }
            sqlIn2 = sb2.toString();

            // This query covers work orders that do not allow partial invoicing. It also requires
            // the work order itself to be uninvoiced and in the given work order status. The NOT
            // EXISTS keeps a row unless its packing note exists with a status other than the bound
            // one.
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID, \n" + "                     WOL.PRODUCT_LINK_ID, \n"
                    + "                     WOL.SIZEDEFINITION_LINK_ID, \n"
                    + "                     WOL.FINISHINGMETHOD_ID, \n"
                    + "                     WOL.DISCOUNTPERCENTAGE, \n"
                    + "                     WOL.SALESPRICE, \n" + "                     WO.WORKORDER_ID, \n"
                    + "                     WO.COMPLETIONDATE, \n" + "                     WO.ORIGIN, \n"
                    + "                     WO.DISTRIBUTIONPOINT_LINK_ID, \n"
                    + "                     (SELECT DP.COSTCENTER_ID \n"
                    + "                        FROM DISTRIBUTIONPOINT DP \n"
                    + "                       WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID), \n"
                    + "                     WO.WORKORDERNUMBER, \n"
                    + "                     WO.BUSINESSUNIT_ID, \n"
                    + "                     WO.DISCOUNTPERCENTAGE, \n"
                    + "                     WO.DELIVERYTERM_ID,\n" + "                     WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, "
                    + "                     GSH.GARMENTSALESHISTORY_ID, \n" + "                     GSH.QUANTITY \n"
                    + "                FROM GARMENTSALESHISTORY GSH, \n"
                    + "                     WORKORDER           WO, \n"
                    + "                     PACKINGNOTELINE     PNL, \n"
                    + "                     WORKORDERLINE       WOL \n"
                    + "               WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n"
                    + "                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n"
                    + "                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n"
                    + "                 AND NOT EXISTS \n"
                    + "               (SELECT PN.PACKINGNOTE_ID \n"
                    + "                        FROM PACKINGNOTE PN \n"
                    + "                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n"
                    + "                         AND PN.STATUS_ID <> ?) "
                    + "\n" + "                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n"
                    + "                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n"
                    + "                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 " + "\n"
                    + "                 AND WO.CUSTOMER_LINK_ID = ?  " + "\n"
                    + (invoiceBU != null
                            ? "                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR \n"
                            + "                     WO.INTERNALPROCESSINGBU_ID = ?) " + "\n" : "")
                    + "                 AND WO.STATUS_ID = ?  \n"
                    + "                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" + sqlIn2
                    + "               ORDER BY 1, 16 " + "\n"
                    + "                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

            // The binding order matches the first query, plus the work order status as the final
            // parameter, because that clause comes after the optional unit clause.
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));
            rs = stmt.executeQuery();
            // The running total state is reset so the first row of this query starts a new line.
            // Results are appended to the same list as the first query.
            billedQty = 0;
            prevWolID = -1;
            wol = null;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }

                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wol.setDiscount(rs.getDouble(idx++));
                wol.setSalesPrice(rs.getDouble(idx++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(idx++));
                int origin = rs.getInt(idx++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
                double weight = rs.getDouble(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setTheoreticalWeight(weight);
                } else {
                    wol.getWorkOrder().setTheoreticalWeight(-999);
                }
                double transportCost = rs.getDouble(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setTransportCosts(transportCost);
                } else {
                    wol.getWorkOrder().setTransportCosts(-999);
                }
                long gshID = rs.getLong(idx++);
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                if (prevWolID == wolID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                if (origin == 6) {
                    wol.setQuantityFilled(billedQty);
                } else {
                    wol.setQuantityReturned(billedQty);
                }
                wol.setAllEmblems(null);
                prevWolID = wolID;
                if (!arWol.contains(wol)) {
                    arWol.add(wol);
                }
            }
            // When loadWOLE is set, the collected lines are passed on to load their emblems, and
            // that result is returned in place of this list.
            if (loadWOLE) {
                return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(invoiceBU, customer, arDeliveryNoteIDs, arWol);
            }
            return arWol;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
