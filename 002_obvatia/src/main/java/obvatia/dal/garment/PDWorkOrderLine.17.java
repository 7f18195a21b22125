package obvatia.dal.garment;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {
  
    /**
     * Loads the customer's work order lines that can be invoiced: first those of work orders that
     * allow partial invoicing, then those of work orders that have to be invoiced as a whole.
     */
    @Override
    public ArrayList getLinesToInvoiceForSalesOrder(
            BusinessUnit invoiceBU, Customer customer, long routeID, boolean loadWOLE,
            ArrayList<CustomerActivities> customerActivities, Date fromDate, Date toDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList arWol;
        arWol = new ArrayList();
        // A null or empty activity list turns off both the extra PRODUCTGROUP/PRODUCT joins and
        // the ACTIVITY_ID filter.
        boolean isInvoicedPerActivity = customerActivities != null && customerActivities.size() > 0;
        try {
            // Rows are ordered by column 1 (WORKORDERLINE_ID) so that all sales history rows of
            // one line arrive one after another, which the grouping loop below relies on. Column
            // 16 is WO.REQUESTDATE, so adding or removing a select column changes what this ORDER
            // BY sorts on. FOR UPDATE locks the selected sales history rows until the current
            // transaction ends.
            String sqlStatement = new StringBuilder("SELECT WOL.WORKORDERLINE_ID,\n")
                    .append("       WOL.PRODUCT_LINK_ID,\n")
                    .append("       WOL.SIZEDEFINITION_LINK_ID,\n")
                    .append("       WOL.FINISHINGMETHOD_ID,\n")
                    .append("       WOL.DISCOUNTPERCENTAGE,\n")
                    .append("       WOL.SALESPRICE,\n")
                    .append("       WO.WORKORDER_ID,\n")
                    .append("       WO.COMPLETIONDATE,\n")
                    .append("       WO.ORIGIN,\n")
                    .append("       WO.DISTRIBUTIONPOINT_LINK_ID,\n")
                    .append("       (SELECT DP.COSTCENTER_ID\n")
                    .append("          FROM DISTRIBUTIONPOINT DP\n")
                    .append("         WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n")
                    .append("       WO.WORKORDERNUMBER,\n")
                    .append("       WO.BUSINESSUNIT_ID,\n")
                    .append("       WO.DISCOUNTPERCENTAGE,\n")
                    .append("       WO.DELIVERYTERM_ID,\n")
                    .append("       WO.REQUESTDATE,\n")
                    .append("       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS,")
                    .append("        GSH.GARMENTSALESHISTORY_ID,\n")
                    .append("       GSH.QUANTITY\n")
                    .append("  FROM GARMENTSALESHISTORY GSH,\n")
                    .append("       WORKORDER           WO,\n")
                    .append("       PACKINGNOTELINE     PNL,\n")
                    .append("       PACKINGNOTE         PN,\n")
                    .append("       WORKORDERLINE       WOL\n")
                    .append(isInvoicedPerActivity
                            ? ", PRODUCTGROUP PG, PRODUCT PR " : " ")
                    .append(" WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n")
                    .append("   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n")
                    .append("   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n")
                    .append("   AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n")
                    .append("   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n")
                    .append("       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n")
                    .append("   AND PN.STATUS_ID = ? \n") // the packing note has to have a certain status.
                    .append("   AND WO.BLOCKEDFORINVOICING = 'N'\n")
                    .append("   AND WO.DIRECTINVOICE = 'N'\n")
                    .append("   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n")
                    .append("   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n")
                    .append("   AND WO.CUSTOMER_LINK_ID = ? \n") //customer id parameter
                    .append(invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n" //business unit parmeter
                                    + "       WO.INTERNALPROCESSINGBU_ID = ?)\n"
                            : "")
                    .append("   AND WO.STATUS_ID IN (?, ?, ?)\n")//workorder can be invoiced
                    .append("   AND WO.ALLOWPARTIALINVOICING = 'Y'\n")//allow partial invoicing
                    .append(routeID != -1L ? "  AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "")
                    .append(isInvoicedPerActivity
                            ? "and PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and "
                            + " PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and "
                            + " PG.ACTIVITY_ID in  " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) + " " : " ")
                    .append(" ORDER BY 1, 16\n")
                    .append("   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID").toString();
            
            // The placeholders are filled strictly in the order they appear in the SQL: origins,
            // packing note status, customer, the optional three business unit ids, three work
            // order statuses, the optional route, then one id per activity. Any change to the SQL
            // text must keep this sequence in step.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Origin 6 is checked against QUANTITYFILLED and origin 7 against QUANTITYRETURNED.
            // The loop below uses the same split when it stores the billed quantity.
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale()));// Id for the status of the packing note
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "20", this.getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "25", this.getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));
            
            // A route of -1 means no route filter. Otherwise work orders with the given route or
            // with no route at all are returned.
            if (routeID != -1L) {
                stmt.setLong(index++, routeID);
            }
            
            // One id is bound per activity, matching the number of marks added to the IN list.
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            
            rs = stmt.executeQuery();
            // The running total is only meaningful together with prevWolID. Both start fresh
            // before each result set is read.
            int billedQty = 0;
            long prevWolID = -1;
            WorkOrderLine wol = null;
            while (rs.next()) {
                int fldMngr = 1;
                long wolID = rs.getLong(fldMngr++);
                // A new line object is only created when the id changes. Because rows are sorted
                // by line id, each following row of the same line updates the same object.
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }
                
                wol.setProduct(new Product(rs.getLong(fldMngr++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(fldMngr++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(fldMngr++)));
                wol.setDiscount(rs.getDouble(fldMngr++));
                wol.setSalesPrice(rs.getDouble(fldMngr++));
                wol.setWorkOrder(new WorkOrder(rs.getLong(fldMngr++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(fldMngr++));
                int origin = rs.getInt(fldMngr++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(fldMngr++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(fldMngr++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(fldMngr++));
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);						
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(fldMngr++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(fldMngr++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(fldMngr++)));
                wol.getWorkOrder().setRequestDate(rs.getDate(fldMngr++));
                double weight = rs.getDouble(fldMngr++);
                // -999.00 marks a weight that is NULL in the database, keeping it apart from a
                // real zero.
                if (rs.wasNull()) {
                    wol.getWorkOrder().setTheoreticalWeight(-999.00);
                } else {
                    wol.getWorkOrder().setTheoreticalWeight(weight);
                }
                double transportCost = rs.getDouble(fldMngr++);
                // -999.00 likewise marks a NULL transport cost.
                if (rs.wasNull()) {
                    wol.getWorkOrder().setTransportCosts(-999.00);
                } else {
                    wol.getWorkOrder().setTransportCosts(transportCost);
                }
                long gshID = rs.getLong(fldMngr++);
                // Every sales history row adds its id, so a line keeps the ids of all rows that
                // make up its billed quantity.
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(fldMngr++);
                // Quantities are summed per line. For example, rows of 3 and 2 for the same line
                // give 5, and the first row of the next line starts over at its own quantity.
                if (prevWolID == wolID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                
                // Any origin other than 6 can only be 7 here, because the query restricts origins
                // to these two values.
                if (origin == 6) {
                    wol.setQuantityFilled(billedQty);
                } else {
                    wol.setQuantityReturned(billedQty);
                }
                // Emblems are cleared here. They are only loaded afterwards when loadWOLE is set.
                wol.setAllEmblems(null);
                prevWolID = wolID;
                // A line is added to the result only once, even though several rows update it.
                if (!arWol.contains(wol)) {
                    arWol.add(wol);
                }
            }
            // The first statement is closed before the variable is reused for the second query.
            // The finally block only closes whatever is assigned last.
            rs.close();
            stmt.close();

            //WORK ORDERS TILL INVOICE.
            sqlStatement = new StringBuilder("SELECT WOL.WORKORDERLINE_ID,\n")
                    .append("       WOL.PRODUCT_LINK_ID,\n")
                    .append("       WOL.SIZEDEFINITION_LINK_ID,\n")
                    .append("       WOL.FINISHINGMETHOD_ID,\n")
                    .append("       WOL.DISCOUNTPERCENTAGE,\n")
                    .append("       WOL.SALESPRICE,\n")
                    .append("       WO.WORKORDER_ID,\n")
                    .append("       WO.COMPLETIONDATE,\n")
                    .append("       WO.ORIGIN,\n")
                    .append("       WO.DISTRIBUTIONPOINT_LINK_ID,\n")
                    .append("       (SELECT DP.COSTCENTER_ID\n")
                    .append("          FROM DISTRIBUTIONPOINT DP\n")
                    .append("         WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n")
                    .append("       WO.WORKORDERNUMBER,\n")
                    .append("       WO.BUSINESSUNIT_ID,\n")
                    .append("       WO.DISCOUNTPERCENTAGE,\n")
                    .append("       WO.DELIVERYTERM_ID,\n")
                    .append("       WO.REQUESTDATE,\n")
                    .append("       WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS,")
                    .append("        GSH.GARMENTSALESHISTORY_ID,\n")
                    .append("       GSH.QUANTITY\n")
                    .append("  FROM GARMENTSALESHISTORY GSH,\n")
                    .append("       WORKORDER           WO,\n")
                    .append("       PACKINGNOTELINE     PNL,\n")
                    .append("       PACKINGNOTE         PN,\n")
                    .append("       WORKORDERLINE       WOL\n")
                    .append(isInvoicedPerActivity
                            ? ", PRODUCTGROUP PG, PRODUCT PR " : " ")
                    .append(" WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n")
                    .append("   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n")
                    .append("   AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n")
                    .append("   AND PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID")
                    .append(" AND PN.STATUS_ID = ? ")
                    .append(fromDate != null ? " AND PN.DELIVERYDATE >= ? AND PN.DELIVERYDATE <= ? " : "")
                    .append("   AND ((WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0) OR\n")
                    .append("       (WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0))\n")
                    .append("   AND WO.BLOCKEDFORINVOICING = 'N'\n")
                    .append("   AND WO.DIRECTINVOICE = 'N'\n")
                    .append("   AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n")
                    .append("   AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n")
                    .append(!isInvoicedPerActivity ? "   AND NVL(WO.INVOICEHEADER_ID, 0) = 0\n" : "")
                    .append("   AND WO.CUSTOMER_LINK_ID = ? \n")
                    .append(invoiceBU != null ? "   AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n"
                                    + "       WO.INTERNALPROCESSINGBU_ID = ?)\n"
                            : "")
                    .append("   AND WO.STATUS_ID = ? \n")
                    .append("   AND WO.ALLOWPARTIALINVOICING = 'N'\n")
                    .append(routeID != -1L ? " AND (NVL(WO.ROUTE_ID, 0) = 0 OR WO.ROUTE_ID = ?) " : "")
                    .append(isInvoicedPerActivity
                            ? "and PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and "
                            + " PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and "
                            + " PG.ACTIVITY_ID in  " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) + " " : " ")
                    .append(" ORDER BY 1, 16\n")
                    .append("   FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID\n").toString();
            
            // The order here differs from the first query: packing note status, the optional date
            // pair, origins, customer, the optional business unit ids, a single work order status,
            // the optional route, then the activities.
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale()));// Id for the status of the packing note
            // toDate is bound only when fromDate is set, so a caller passing fromDate must pass
            // toDate as well.
            if (fromDate != null) {
                stmt.setDate(index++, fromDate);
                stmt.setDate(index++, toDate);
            }
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 7);
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            // Work orders that must be invoiced as a whole only qualify with this one status,
            // while the partial ones above accept three.
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));
            if (routeID != -1L) {
                stmt.setLong(index++, routeID);
            }
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            rs = stmt.executeQuery();
            
            // Both results go into the same list. A work order allows partial invoicing either 'Y'
            // or 'N', so the two queries select different work orders.
            billedQty = 0;
            prevWolID = -1;
            wol = null;
            while (rs.next()) {
                int fldMngr = 1;
                long wolID = rs.getLong(fldMngr++);
                // This relies on the same ordering by line id as the first query.
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }
                wol.setProduct(new Product(rs.getLong(fldMngr++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(fldMngr++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(fldMngr++)));
                wol.setDiscount(rs.getDouble(fldMngr++));
                wol.setSalesPrice(rs.getDouble(fldMngr++));
                wol.setWorkOrder(new WorkOrder(rs.getLong(fldMngr++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(fldMngr++));
                int origin = rs.getInt(fldMngr++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(fldMngr++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(fldMngr++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(fldMngr++));
                wol.getWorkOrder().setCustomer(customer); 
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(fldMngr++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(fldMngr++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(fldMngr++)));
                wol.getWorkOrder().setRequestDate(rs.getDate(fldMngr++));
                double weight = rs.getDouble(fldMngr++);
                if (rs.wasNull()) {
                    wol.getWorkOrder().setTheoreticalWeight(-999.00);
                } else {
                    wol.getWorkOrder().setTheoreticalWeight(weight);
                }
                double transportCost = rs.getDouble(fldMngr++);
                if (rs.wasNull()) {
                    wol.getWorkOrder().setTransportCosts(-999.00);
                } else {
                    wol.getWorkOrder().setTransportCosts(transportCost);
                }
                long gshID = rs.getLong(fldMngr++);
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(fldMngr++);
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
            //END WORK ORDERS TILL INVOICE

            if (loadWOLE) {
                // When emblems are requested, the collected lines are handed on and that call's
                // result is returned instead of the list built here.
                return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(invoiceBU, customer, arWol, routeID);
            }
            
            return arWol;
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // The connection belongs to the surrounding transaction and is left open. Only the
            // result set and statement are closed here.
            DbUtils.close(rs, stmt);
        }
    }
}
