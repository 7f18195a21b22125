package obvatia.dal.pwb;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for client delivery notes; every method takes its connection from the current
 * Transaction and closes only its own result set and statement.
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {
    /**
     * Returns the quantity of specialcharges from a clientdeliverynote.
     */
    @Override
    public int getSpecialChargeQty(long specialChargeID, long deliveryNoteID, int clientInvoicedBasedOn) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            // The quantity columns depend on clientInvoicedBasedOn: 0 reads the outgoing scanned
            // and counted quantities, any other value the incoming ones. The same choice is
            // applied to both halves of the union so their columns line up.
            String sqlStatement = "select "+ (clientInvoicedBasedOn == 0 ? 
                                                "cdnl.qtyscannedout + cdnl.qtycountedout\n":
                                                "cdnl.qtyscannedin + cdnl.qtycountedin\n") +
                                  "from clientdeliverynoteline cdnl, clientdeliverynote dn, productgroupcharge pgc, \n"+
                                  "product p\n"+
                                  "where cdnl.product_link_id = p.product_id\n"+
                                  "and p.productgroup_id = pgc.productgroup_id  \n"+
                                  "and dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n"+
                                  "and dn.clientdeliverynote_id = ? \n"+
                                  "and pgc.specialcharge_id = ? \n"+
                                  "union \n"+
                                  "select "+ (clientInvoicedBasedOn == 0 ? 
                                                "cdnl.qtyscannedout + cdnl.qtycountedout\n":
                                                "cdnl.qtyscannedin + cdnl.qtycountedin\n") +
                                  "from clientdeliverynoteline cdnl, clientdeliverynote dn,productfinishingmethodcharge pfc\n"+
                                  "where dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n"+
                                  "and  pfc.product_id = cdnl.product_link_id\n"+
                                  "and pfc.finishingmethod_id = cdnl.finishingmethod_id\n"+
                                  "and dn.clientdeliverynote_id = ? \n"+
                                  "and pfc.specialcharge_id = ? \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The four parameters follow the placeholder order in the SQL: note and charge for the
            // product-group half, then note and charge again for the finishing-method half.
            stmt.setLong(idx++, deliveryNoteID);
            stmt.setLong(idx++, specialChargeID);
            stmt.setLong(idx++, deliveryNoteID);
            stmt.setLong(idx++, specialChargeID);
            rs = stmt.executeQuery();
            // The union returns one row per matching line from either the product-group charge or
            // the product-finishing-method charge, and the quantities are summed here. Because
            // UNION removes duplicate rows, two lines with an identical quantity collapse into one
            // and are counted once.
            while (rs.next()) {
                count += rs.getInt(1);
            }
            return count;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return count;
    }

    /**
     * Collects the distinct invoice numbers reached through the note's lines, the note itself, or
     * its residential print-queue items, joined as a comma-separated string. Returns an empty
     * string when none are found.
     */
    public String getInvoiceNumber(long clientDeliveryNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String invoiceNumbers = "";
        try {
            stmt = con.prepareStatement("select distinct ih.invoicenumber from clientdeliverynoteline cdnl, invoiceline il, invoiceheader ih where cdnl.clientdeliverinote_id = ? and cdnl.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id union "
            		+ "select ih.invoicenumber from clientdeliverynote cdn, invoiceline il, invoiceheader ih where cdn.clientdeliverynote_id = ? and cdn.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id union       " 
                                                 + " \n"
                                                 + "select ih.invoicenumber  \n"
                                                 + "from clientdeliverynote cdn, printqueueresidentialitem pri, invoiceheader ih, invoiceline il \n"
                                                 + "where cdn.clientdeliverynote_id = ? and  \n"
                                                 + "pri.clientdeliverynote_id = cdn.clientdeliverynote_id and\n"
                                                 + "il.invoiceline_id = pri.invoiceline_id and  \n"
                                                 + "il.invoiceheader_id = ih.invoiceheader_id");
            stmt.setLong(1, clientDeliveryNoteID);
            stmt.setLong(2, clientDeliveryNoteID);
            stmt.setLong(3, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            StringBuilder builder = new StringBuilder(invoiceNumbers);
            while (rs.next()) {
                // Every number is prefixed with ", ", so the leading two characters are stripped
                // afterwards; for example numbers 1001 and 1002 build ", 1001, 1002" and become
                // "1001, 1002".
                ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {", ", rs.getLong(1) + ""});
            }
            invoiceNumbers = builder.toString();
            rs.close();
            // The length guard keeps an empty result as "" instead of failing in substring.
            if (invoiceNumbers.length() > 2) {
                invoiceNumbers = invoiceNumbers.substring(2);
            }
            return invoiceNumbers;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoiceNumbers;
    }

    /**
     * Collects closed, not-yet-invoiced delivery notes for a customer within the date range, first
     * those with a weighing category and then, unless printing residential labels, those without
     * one. Returns null when an exception is handled.
     */
    @Override
    public ArrayList getNotInvoicedClientDelNotesForCappedClient(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, boolean tgForecastGen, boolean printQueResidentialLabel) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement =  " select cdn.clientdeliverynote_id,       cdn.client_link_id,       cdn.weighingcategory_link_id,       cdn.grossweight,       cdn.tareweight,       cdn.deliverydate,       cdn.clientdeliverynotenumber,        cic.clientinvoicecategory_id, cdn.processbusinessunit_id, cdn.packingnote_id  from clientdeliverynote cdn,        clientresident cr, clientbillinginfo cbi, clientinvoicecategory cic  where " +
                                       (businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and " : "") +
                                       "   cdn.customer_link_id = ? and " +
                                       "   cdn.client_link_id = cbi.client_id and " +
                                       "   cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id " + (tgForecastGen || printQueResidentialLabel ? "" : " and nvl(cdn.invoiceline_id, 0) = 0 ") + 
                                       "   and cdn.closingdate is not null and cdn.status <> ?" + (!printQueResidentialLabel ? " and cdn.weighingcategory_link_id is not null" : "") +
                                       "   and (cdn.origin = ? or cdn.deliverydate >= ?)" + 
                                       "   and cdn.deliverydate <= ?" +
                                       "   and cr.client_id = cdn.client_link_id" + 
                                       ( clientID == -1 ?  
                                       " and ((cic.invoiceto = 0) or     (cic.invoiceto = 2 and          (cr.clientcategory_id = (select cci.clientcategory_id                    from clientcategoryinventory cci, inventorycategory ic                    where cci.clientcategory_id = cr.clientcategory_id                   and (cci.invoiceto = 1 )                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?                   and cci.inventorycategory_id = ic.inventorycategory_id)         or exists (select 1 from CLIENTINVOICECATEGORYCHARGE CICC where CICC.INVOICETO = 0 and CICC.CLIENTINVOICECATEGORY_ID = CBI.CLIENTINVOICECATEGORY_ID))   ) )"
:
                                       " and ((cic.invoiceto = 1) or     (cic.invoiceto = 2      and (cr.clientcategory_id = (select cci.clientcategory_id                    from clientcategoryinventory cci, inventorycategory ic                    where cci.clientcategory_id = cr.clientcategory_id                   and (cci.invoiceto = 0 or  cci.invoiceto = 2)                     and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?                   and cci.inventorycategory_id = ic.inventorycategory_id) or cr.clientcategory_id is null  )))");


            // Ordering by delivery date descending is applied only when a single client is
            // requested.
            if (clientID != -1) {
                sqlStatement += " and cdn.client_link_id = ? ";
                sqlStatement += " order by 6 desc ";
            }

            // Rows are locked for update unless both tgForecastGen and printQueResidentialLabel
            // are set. The locks are held by the surrounding transaction, not released here.
            if (!(tgForecastGen && printQueResidentialLabel)) {
                sqlStatement += " for update of cdn.clientdeliverynote_id ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (businessUnitID > 0) {
                stmt.setLong(index++, businessUnitID);
            }
            // Binding order must match the placeholders: optional business unit, customer, the two
            // status and origin values, start date, end date, the useforinvoicing flag (2 for
            // residential labels, 4 otherwise) and then the optional client.
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 8);
            stmt.setDate(index++, startDate);
            stmt.setDate(index++, endDate);
            stmt.setInt(index++, printQueResidentialLabel ? 2 : 4);
            if (clientID != -1) {
                stmt.setLong(index++, clientID);
            }
            rs = stmt.executeQuery();
            ClientDeliveryNote cdn = null;
            while (rs.next()) {

                cdn = new ClientDeliveryNote(rs.getLong(1));
                cdn.setClient(new Client(rs.getLong(2)));
                cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
                // wasNull refers to the last column read, column 3, so a null weighing category is
                // stored as null rather than as a category with id 0.
                if (rs.wasNull()) {
                    cdn.setWeighingCategory(null);
                }
                cdn.setGrossWeight(rs.getDouble(4));
                cdn.setTareWeight(rs.getDouble(5));
                cdn.setDeliveryDate(rs.getDate(6));
                cdn.setNoteNumber(rs.getLong(7));
                cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
                cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
                cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
                long id = rs.getLong(10);
                if (rs.wasNull()) cdn.setPackingNote(null);
 else cdn.setPackingNote(new PackingNote(id));
                al.add(cdn);
            }
            rs.close();
            stmt.close();
            // The second query picks up notes with no weighing category and no invoice business
            // unit; it is skipped for residential labels because the first query already omits the
            // weighing category filter in that case.
            if (!printQueResidentialLabel) {
                sqlStatement =  " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cdn.processbusinessunit_id, cdn.packingnote_id from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic, clientresident cr where nvl(cdn.invoicebusinessunit_id, 0) = 0 and cdn.client_link_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and cdn.customer_link_id = ? and " +
 (tgForecastGen ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") +
                                "cdn.closingdate is not null and cdn.status <> ? and " +
 "nvl(cdn.weighingcategory_link_id, 0) = 0 and " +
                                "(cdn.origin = ? or cdn.deliverydate >= ?) and " +
                                "cdn.deliverydate <= ? " +
                                "   and cr.client_id = cdn.client_link_id" + 
                                ( clientID == -1 ?  
                                       " and ((cic.invoiceto = 0) or     (cic.invoiceto = 2 and          (cr.clientcategory_id = (select cci.clientcategory_id                    from clientcategoryinventory cci, inventorycategory ic                    where cci.clientcategory_id = cr.clientcategory_id                   and cci.invoiceto = 1                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?                   and cci.inventorycategory_id = ic.inventorycategory_id) or exists (select 1 from CLIENTINVOICECATEGORYCHARGE CICC where CICC.INVOICETO = 0 and CICC.CLIENTINVOICECATEGORY_ID = CBI.CLIENTINVOICECATEGORY_ID))   ) )"
:
                                       " and ((cic.invoiceto = 1) or     (cic.invoiceto = 2      and (cr.clientcategory_id = (select cci.clientcategory_id                    from clientcategoryinventory cci, inventorycategory ic                    where cci.clientcategory_id = cr.clientcategory_id                   and cci.invoiceto = 0                     and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?                   and cci.inventorycategory_id = ic.inventorycategory_id) or  cr.clientcategory_id is null )))"
);
                if (clientID != -1) {
                    sqlStatement += " and cdn.client_link_id = ? ";
                }
                stmt = con.prepareStatement(sqlStatement);

                // This statement has no business unit placeholder, so binding starts with the
                // customer and always uses 4 for useforinvoicing.
                index = 1;
                stmt.setLong(index++, customerID);
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 8);
                stmt.setDate(index++, startDate);
                stmt.setDate(index++, endDate);
                stmt.setInt(index++, 4);
                if (clientID != -1) {
                    stmt.setLong(index++, clientID);
                }
                rs = stmt.executeQuery();
                while (rs.next()) {
                    cdn = new ClientDeliveryNote(rs.getLong(1));
                    cdn.setClient(new Client(rs.getLong(2)));
                    cdn.setWeighingCategory(null);
                    cdn.setGrossWeight(rs.getDouble(4));
                    cdn.setTareWeight(rs.getDouble(5));
                    cdn.setDeliveryDate(rs.getDate(6));
                    cdn.setNoteNumber(rs.getLong(7));
                    cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
                    cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
                    cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
                    long id = rs.getLong(10);
                    if (rs.wasNull()) cdn.setPackingNote(null);
 else cdn.setPackingNote(new PackingNote(id));
                    al.add(cdn);
                }
            }

            // The returned list may contain a note from each query; the second query repeats no
            // business unit filter, and it is not locked for update.
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * True when the incoming scanned plus counted quantity of the note for this finishing method
     * is at least maxSort. With no matching lines the sum is null, the comparison fails, and the
     * result is false.
     */
    @Override
    public boolean exceedsMaxSort(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int index = 1;
        try {
            sqlStatement = "select 1\n" +
                           "  from dual\n" +
                           " where ? <= (select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" +
                           "               from clientdeliverynoteline cdnl\n" +
                           "              where cdnl.clientdeliverinote_id = ?\n" +
                           "                and cdnl.finishingmethod_id = ?)";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, maxSort);
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, finishingMethodID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Walks the notes that are additional to the given note and returns the first whose incoming
     * quantity for the finishing method is below maxSort.
     */
    @Override
    public ClientDeliveryNote determineAdditionalClientDeliveryNote(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int index = 1;
        try {
            sqlStatement = "select sum(cdnl.qtyscannedin + cdnl.qtycountedin),\n" +
                    "       cdnl.clientdeliverinote_id\n" + "  from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" + " where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" + "   and cdn.additionaltonote_id = ?\n" + "   and cdnl.finishingmethod_id = ?\n" + " group by cdnl.clientdeliverinote_id\n";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, finishingMethodID);

            rs = stmt.executeQuery();
            long sum = -1;
            long cdnID = -1;
            // If no note is below maxSort, the loop ends on the last row read, so that note is
            // still returned. Null is returned only when no additional note has lines for the
            // finishing method.
            while (rs.next()) {
                sum = rs.getLong(1);
                cdnID = rs.getLong(2);
                if (sum < maxSort) {
                    break;
                }
            }
            if (cdnID > 0) {
                return new ClientDeliveryNote(cdnID);
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Returns a single-entry map of the first note below maxSort together with its current
     * quantity, or null when none qualifies.
     */
    @Override
    public HashMap<ClientDeliveryNote, Long> getNotFullCDN(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int index = 1;
        HashMap<ClientDeliveryNote, Long> deliveryNotes = null;
        try {
            // The given note itself has priority 1 and is reported with 0 when it has no lines for
            // the finishing method, so an empty base note is chosen before any additional note,
            // which has priority 2.
            sqlStatement = "select note_and_count.sumcount, note_and_count.note_id\n" +
                           "  from (select nvl((select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" +
                           "                     from clientdeliverynoteline cdnl\n" +
                           "                    where cdnl.clientdeliverinote_id = ?\n" +
                           "                      and cdnl.finishingmethod_id = ?\n" +
                           "                    group by cdnl.clientdeliverinote_id),\n" +
                           "                   0) sumcount,\n" +
                           "               ? note_id,\n" +
                           "               1 prio\n" +
                           "          from dual\n" +
                           "        union\n" +
                           "        select sum(cdnl.qtyscannedin + cdnl.qtycountedin) sumcount,\n" +
                           "               cdnl.clientdeliverinote_id note_id,\n" +
                           "               2 prio\n" +
                           "          from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" +
                           "         where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
                           "           and cdn.additionaltonote_id = ?\n" +
                           "           and cdnl.finishingmethod_id = ?\n" +
                           "         group by cdnl.clientdeliverinote_id) note_and_count\n" +
                           " where note_and_count.sumcount < ?\n" +
                           " order by prio";
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // The base note id is bound twice, once for its own quantity and once as the returned
            // note_id, before the additional-note and maxSort parameters.
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, clientDeliveryNoteID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, maxSort);
            rs = stmt.executeQuery();
            long sum = -1;
            long cdnID = -1;
            if (!rs.next()) {
                return null;
            } else {
                sum = rs.getLong(1);
                cdnID = rs.getLong(2);
                deliveryNotes = new HashMap<ClientDeliveryNote, Long>();
                deliveryNotes.put(new ClientDeliveryNote(cdnID), sum);
                return deliveryNotes;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

}
