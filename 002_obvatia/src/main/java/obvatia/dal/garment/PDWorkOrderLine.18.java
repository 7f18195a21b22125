package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

    @Override
    public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer, ArrayList arWorkOrderLines, long routeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        StringBuilder sqlStatement;
        ResultSet rs = null;

        try {
            sqlStatement = new StringBuilder("SELECT WOL.WORKORDERLINE_ID,\n" +
                    "       WOLE.WORKORDERLINEEMBLEM_ID,\n" +
                    "       WOLE.PRODUCT_ID,\n" +
                    "       WOLE.SIZEDEFINITION_ID,\n" +
                    "       WOLE.SALESPRICE, \n" +
                    "       GSH.GARMENTSALESHISTORY_ID, \n" +
                    "       GSH.QUANTITY \n" +
                    "   FROM WORKORDERLINEEMBLEM WOLE,\n" +
                    "       GARMENTSALESHISTORY GSH,\n" +
                    "       WORKORDER           WO,\n" +
                    "       PACKINGNOTELINE     PNL,\n" +
                    "       PACKINGNOTE         PN,\n" +
                    "       WORKORDERLINE       WOL\n" +
                    " WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n" +
                    "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                    "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
                    "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
                    "   AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" +
                    "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
                    "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
                    "   AND PN.STATUS_ID = ? \n" +
                    "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
                    "   AND WO.DIRECTINVOICE = 'N'\n" +
                    "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
                    "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
                    "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +
                    "   AND WO.CUSTOMER_LINK_ID = ? \n" +
                    ((invoiceBU != null) ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? )\n" : "") +
                    "   AND WO.STATUS_ID IN (?, ?, ?)\n" +
                    "   AND WO.ALLOWPARTIALINVOICING = 'Y'\n" +
                    ((routeID != -1) ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
                    " ORDER BY 1, 2\n" +
                    "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID");
            stmt = con.prepareStatement(sqlStatement.toString());
            int index = 1;

            // Bind order must follow placeholder order: the two origin values, the packing note
            // status, the customer, the three optional business unit values, the three work order
            // statuses, then the optional route. Adding or moving a condition in the SQL means
            // shifting these calls to match.
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale()));
            stmt.setLong(index++, customer.getID());

            // Bound only when the business unit clause was added to the SQL. The same ID is
            // matched against the invoice, owning and internal processing units.
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }

            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "20", this.getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "25", this.getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));

            // A routeID of -1 leaves out the route filter. Any other value also accepts work
            // orders that have no route.
            if (routeID != -1)
                stmt.setLong(index++, routeID);

            // Rows come back ordered by work order line and then emblem, so every history row of
            // one emblem arrives in a single run. The loop below relies on that order to add up
            // quantities.
            rs = stmt.executeQuery();
            long prevWolID = -1;
            long prevWolEmbID = -1;
            WorkOrderLine wol = null;
            int billedQty = 0;

            while (rs.next()) {

                int idx = 1;
                long wolID = rs.getLong(idx++);

                // A new WorkOrderLine is built only when the line ID changes. Rows for the same
                // line reuse the object, which is then used just as a lookup key in
                // arWorkOrderLines.
                if (wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);

                WorkOrderLineEmblem wole = new WorkOrderLineEmblem((rs.getLong(idx++)));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);

                // wasNull must be checked right after each getLong, because a null column reads as
                // 0.
                if (!rs.wasNull())
                    wole.setProduct(new Product(id));
                else
                    wole.setProduct(null);

                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    wole.setSizeDefinition(new SizeDefinition(id));
                else
                    wole.setSizeDefinition(null);

                wole.setSalesPrice(rs.getDouble(idx++));

                long gshID = rs.getLong(idx++);

                wole.getGarmentSalesHistoryIDs().add(gshID);

                int gshQty = rs.getInt(idx++);

                // The running total continues only while both the line ID and the emblem ID
                // repeat. For example, history rows with quantities 3 and 2 for the same emblem
                // give qtyIssued 3, then 5.
                if ((prevWolID == wolID) && (prevWolEmbID == woleID))
                    billedQty += gshQty;
                else
                    billedQty = gshQty;

                wole.setQtyIssued(billedQty);

                // Only lines already in arWorkOrderLines, as found by contains, receive emblems.
                // Rows for any other line are read and dropped.
                if (arWorkOrderLines.contains(wol)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
                        ArrayList allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
                        Iterator it = allEmblems.iterator();

                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            // When the emblem is already on the line, the fresh object takes over
                            // the history IDs held by the old one and replaces it in place. The
                            // fresh object's qtyIssued is the running total, so the ID list and
                            // the quantity both grow as rows repeat.
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
                                    wole.getGarmentSalesHistoryIDs().add((Long) emb.getGarmentSalesHistoryIDs().get(i));

                                int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
                            }
                        }

                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
                    } else
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
                }

                prevWolID = wolID;
                prevWolEmbID = woleID;
            }

            // The first query covers work orders that allow partial invoicing, limited to one
            // packing note status. The second query covers those that do not, and it requires that
            // no packing note on the line is in any other status.
            rs.close();
            stmt.close();
            // next we query the work orders that do not allow partial invoicing
            sqlStatement = new StringBuilder("SELECT WOL.WORKORDERLINE_ID,\n" +
                    "       WOLE.WORKORDERLINEEMBLEM_ID,\n" +
                    "       WOLE.PRODUCT_ID,\n" +
                    "       WOLE.SIZEDEFINITION_ID,\n" +
                    "       WOLE.SALESPRICE, \n" +
                    "       GSH.GARMENTSALESHISTORY_ID, \n" +
                    "       GSH.QUANTITY \n" +
                    "   FROM GARMENTSALESHISTORY GSH,\n" +
                    "       WORKORDER           WO,\n" +
                    "       PACKINGNOTELINE     PNL,\n" +
                    "       WORKORDERLINE       WOL,\n" +
                    "       WORKORDERLINEEMBLEM WOLE\n" +
                    " WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID\n" +
                    "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                    "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
                    "   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n" +
                    "   AND NOT EXISTS\n" +
                    " (SELECT PN.PACKINGNOTE_ID\n" +
                    "          FROM PACKINGNOTE PN\n" +
                    "         WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
                    "           AND PN.STATUS_ID <> ?)\n" +
                    "   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n" +
                    "       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n" +
                    "   AND WO.BLOCKEDFORINVOICING = 'N'\n" +
                    "   AND WO.DIRECTINVOICE = 'N'\n" +
                    "   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n" +
                    "   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n" +
                    "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" +
                    "   AND WO.CUSTOMER_LINK_ID = ? \n" +
                    ((invoiceBU != null) ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?)\n" : "") +
                    "   AND WO.STATUS_ID = ? \n" +
                    "   AND WO.ALLOWPARTIALINVOICING = 'N'\n" +
                    ((routeID != -1) ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "") +
                    " ORDER BY 1, 2\n" +
                    "   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID ");

            // Placeholder order differs from the first query here: the packing note status comes
            // first, inside the NOT EXISTS. It is followed by the two origins, the customer, the
            // optional business units, a single work order status and the optional route.
            stmt = con.prepareStatement(sqlStatement.toString());
            int index1 = 1;

            stmt.setLong(index1++, AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale()));
            stmt.setInt(index1++, 6);
            stmt.setInt(index1++, 7);
            stmt.setLong(index1++, customer.getID());

            if (invoiceBU != null) {
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
                stmt.setLong(index1++, invoiceBU.getID());
            }

            stmt.setLong(index1++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));

            if (routeID != -1)
                stmt.setLong(index1++, routeID);

            rs = stmt.executeQuery();
            // Tracking is reset, so quantities from this query start fresh. An emblem already
            // merged by the first query keeps its earlier history IDs but gets a qtyIssued counted
            // from these rows only.
            wol = null;
            prevWolID = -1;
            prevWolEmbID = -1;
            billedQty = 0;

            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx++);

                if (wolID != prevWolID)
                    wol = new WorkOrderLine(wolID);

                WorkOrderLineEmblem wole = new WorkOrderLineEmblem((rs.getLong(idx++)));
                long woleID = wole.getID();
                long id = rs.getLong(idx++);

                if (!rs.wasNull())
                    wole.setProduct(new Product(id));
                else
                    wole.setProduct(null);

                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    wole.setSizeDefinition(new SizeDefinition(id));
                else
                    wole.setSizeDefinition(null);

                wole.setSalesPrice(rs.getDouble(idx++));

                long gshID = rs.getLong(idx++);

                wole.getGarmentSalesHistoryIDs().add(gshID);

                int gshQty = rs.getInt(idx++);

                if ((prevWolID == wolID) && (prevWolEmbID == woleID))
                    billedQty += gshQty;
                else
                    billedQty = gshQty;

                wole.setQtyIssued(billedQty);

                if (arWorkOrderLines.contains(wol)) {
                    if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
                        // The new list is replaced straight away by the line's own emblem list,
                        // and that list is edited in place.
                        ArrayList<WorkOrderLineEmblem> allEmblems = new ArrayList<>();
                        allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
                        Iterator it = allEmblems.iterator();

                        while (it.hasNext()) {
                            WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
                            if (emb.getID() == wole.getID()) {
                                for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++)
                                    wole.getGarmentSalesHistoryIDs().add((Long) emb.getGarmentSalesHistoryIDs().get(i));

                                int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
                                ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
                            }
                        }
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
                    } else
                        ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
                }
                prevWolID = wolID;
                prevWolEmbID = woleID;
            }

            // The caller's list is changed in place and returned. The FOR UPDATE clauses keep the
            // selected history rows locked on the transaction connection until that transaction
            // ends.
            return arWorkOrderLines;
        } catch (Exception e) {
            // After the handler runs, the method falls through and returns null. Any emblems added
            // before the failure stay in the caller's list.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement of the second query are closed here. The connection
            // belongs to Transaction and is not closed.
            DbUtils.close(rs, stmt);

        }

        return null;

    }

}
