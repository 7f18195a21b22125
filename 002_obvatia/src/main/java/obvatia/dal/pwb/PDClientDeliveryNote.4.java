package obvatia.dal.pwb;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote {

    @Override
    public DistributionPoint getDistributionPoint(long clientDeliveryNoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A resident's distribution point comes from its department room, and a private
            // person's from the clientprivateperson row. Both are outer joined, so either column
            // can be null.
            final String sqlStatement = "select c.distributionpoint_id,d.distributionpoint_id from clientdeliverynote a left outer join (clientresident b left outer join departmentroom d on b.departmentroom_id = d.departmentroom_id) on a.client_link_id = b.client_id left outer join clientprivateperson c on a.client_link_id = c.client_id where a.clientdeliverynote_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            // No note with this id returns null, which is the same result as a note without a
            // distribution point.
            if (!rs.next()) {
                return null;
            }
            DistributionPoint dp = null;
            long id1 = rs.getLong(1);
            if (!rs.wasNull()) {
                dp = new DistributionPoint(id1);
            }
            // When both ids are present, the department room's point (column 2) wins over the
            // private person's.
            long id2 = rs.getLong(2);
            if (!rs.wasNull()) {
                dp = new DistributionPoint(id2);
            }
            // dp stays null when both ids are null and is still passed to genericLoadInfo.
            genericLoadInfo(dp);
            return dp;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        // Each module check fails on its own and is then treated as absent. The flags control the
        // extra columns and outer joins, and the result reading later in this method follows the
        // same flags.
        boolean hasINTERNALCALC = false;
        try {
            hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (final Exception e) {
            ExceptionHandler.handle(e);
        }

        boolean hasRESIDENTDELNOTE = false;
        try {
            hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        } catch (final Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            //get the special conditions
            SelectionCriteria.ConditionObject co = null;

            // The special filter fields are taken out of the criteria before getSQLWhere runs, so
            // they never turn into plain column conditions. An entry with a value of zero or less
            // is still removed, but it is ignored.
            long filterForProcessingOrInvoiceingBU = -1;
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
            if (co != null) {
                if ((Long) co.value > 0) {
                    filterForProcessingOrInvoiceingBU = (Long) co.value;
                }
                sc.removeCondition(co);
            }

            // A null value leaves the filter off. A non-null value that is zero or less is also
            // ignored later by the "> 0" checks.
            long filterForProcessingOrInvoiceingOrInternalBU = -1;
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
            if (co != null) {
                if (co.value != null) {
                    filterForProcessingOrInvoiceingOrInternalBU = (Long) co.value;
                }
                sc.removeCondition(co);
            }

            //Selected columns
            String sqlcolumns =
                    " CDN.CLIENTDELIVERYNOTE_ID,\r\n" +
                            "                       CDN.CLIENTDELIVERYNOTENUMBER,\r\n" +
                            "                       B.BATCH_ID,\r\n" +
                            "                       B.YEAR,\r\n" +
                            "                       B.WEEK,\r\n" +
                            "                       B.BATCHNUMBER,\r\n" +
                            "                       CU.CUSTOMER_ID,\r\n" +
                            "                       CU.NAME,\r\n" +
                            "                       CL.CLIENT_ID,\r\n" +
                            "                       CL.NAME clName,\r\n" +
                            "                       CDN.NAME cdnName,\r\n" +
                            "                       CDN.CREATIONDATE,\r\n" +
                            "                       CDN.CLOSINGDATE,\r\n" +
                            "                       CDN.DELIVERYDATE,\r\n" +
                            "                       CL.CLIENTNUMBER,\r\n" +
                            "                       CDN.PRESORTNUMBER,\r\n" +
                            "                       PROC_BU.BUSINESSUNIT_ID,\r\n" +
                            "                       PROC_BU.CODE,\r\n" +
                            "                       PROC_BU.DESCRIPTION \r\n" +
                            (hasINTERNALCALC ? ", INTERNAL_PROC_BU.BUSINESSUNIT_ID ipbu, " +
                                    "INTERNAL_PROC_BU.CODE ipbuCode, " +
                                    "INTERNAL_PROC_BU.DESCRIPTION ipbudesc " : "") +
                            (hasRESIDENTDELNOTE ? ", RESIDENTIAL_DN.PACKINGNOTE_ID resId, " +
                                    "RESIDENTIAL_DN.NOTENUMBER  resNo" : "") +
                            ", CDN.INVOICEBUSINESSUNIT_ID ";

            String sqlFromWhere =
                    "from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL, BUSINESSUNIT PROC_BU " +
                            (hasINTERNALCALC ? ", BUSINESSUNIT INTERNAL_PROC_BU " : "") +
                            (hasRESIDENTDELNOTE ? ", PACKINGNOTE RESIDENTIAL_DN " : "") +
                            " where CDN.BATCH_ID = B.BATCH_ID and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and " +
                            " CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID " +
                            " and CDN.PROCESSBUSINESSUNIT_ID = PROC_BU.BUSINESSUNIT_ID " +
                            (hasINTERNALCALC ? " and CDN.INTERNALPROCESSINGBU_ID = INTERNAL_PROC_BU.BUSINESSUNIT_ID (+) " : "") +
                            (hasRESIDENTDELNOTE ? " and CDN.PACKINGNOTE_ID = RESIDENTIAL_DN.PACKINGNOTE_ID (+) " : "");

            // The default filter on the session's current business unit is added only when neither
            // of the two special business unit filters is given. Both special filters can apply at
            // once, and then both are ANDed.
            boolean addProcBuFilter = true;
            if (filterForProcessingOrInvoiceingBU > 0) {
                sqlFromWhere += " AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                        "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                        "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?)) \n";
                addProcBuFilter = false;
            }

            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
                sqlFromWhere += " AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                        "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                        "      CDN.INTERNALPROCESSINGBU_ID = ? OR \n" +
                        "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?) \n" +
                        "     ) \n";

                addProcBuFilter = false;
            }

            if (addProcBuFilter) {

                sqlFromWhere += hasINTERNALCALC ? " and (CDN.PROCESSBUSINESSUNIT_ID = ? or CDN.INTERNALPROCESSINGBU_ID = ?) " :
                        " and CDN.PROCESSBUSINESSUNIT_ID = ? ";
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlFromWhere += " AND " + sqlWhere;
            }

            String sqlStatement = "select " + sqlcolumns + sqlFromWhere;

            String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "CDN.CLIENTDELIVERYNOTE_ID", this, sqlStatement);

            // The statement text comes from prepareDynamicSql, so placeholders must be bound in
            // the order they appear in sqlFromWhere: the business unit filter first, then the
            // getSQLWhere conditions, then the row-load variables.
            stmt = con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int index = 1;
            // Three placeholders match the PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID and
            // EXISTS subquery terms, in that order.
            if (filterForProcessingOrInvoiceingBU > 0) {
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
            }

            // Four placeholders match the process, invoice, internal processing and line invoice
            // terms, in the order they were appended.
            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
            }

            if (addProcBuFilter) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                if (hasINTERNALCALC) {
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                }
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }
            doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();
            // Each result row is read by a running column index, so every branch must move the
            // index by exactly as many columns as it skips. A null id skips the columns that
            // belong to it.
            al = new ArrayList(rs.getFetchSize());

            // For a count select the first row holds only the count. If there is no row, the loop
            // below runs over an empty result and the no-records path is taken.
            if (isCountSelect(sc)) {
                if (rs.next()) {
                    al.add(Long.valueOf(rs.getLong(1)));
                    return al;
                }
            }

            while (rs.next()) {
                index = 1;
                ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(index++));
                cdn.setNoteNumber(rs.getLong(index++));
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setBatch(new Batch(id));
                    cdn.getBatch().setYear(rs.getInt(index++));
                    cdn.getBatch().setWeek(rs.getInt(index++));
                    cdn.getBatch().setBatchNumber(rs.getLong(index++));
                } else {
                    // A null batch id means year, week and batch number are skipped, three
                    // columns.
                    cdn.setBatch(null);
                    index++;
                    index++;
                    index++;
                }
                id = rs.getLong(index++);

                if (!rs.wasNull()) {
                    cdn.setCustomer(new Customer(id));
                    cdn.getCustomer().setName(rs.getString(index++));
                } else {
                    cdn.setCustomer(null);
                    index++;
                }

                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setClient(new Client(id));
                    cdn.getClient().setName(rs.getString(index++));
                } else {
                    cdn.setClient(null);
                    index++;
                }
                cdn.setName(rs.getString(index++));
                cdn.setCreationDate(rs.getTimestamp(index++));
                cdn.setClosingDate(rs.getTimestamp(index++));
                cdn.setDeliveryDate(rs.getDate(index++));
                if (cdn.getClient() != null) {
                    // The client number is read only when the client id was present. Otherwise its
                    // column is skipped.
                    cdn.getClient().setClientNumber(rs.getLong(index++));
                } else {
                    index++;
                }
                cdn.setPresortNumber(rs.getInt(index++));

                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setProcessBU(new BusinessUnit(id));
                    cdn.getProcessBU().setCode(rs.getString(index++));
                    cdn.getProcessBU().setDescription(rs.getString(index++));
                } else {
                    // A null processing unit skips three columns: id, code and description.
                    index++;
                    index++;
                    index++;
                }

                if (hasINTERNALCALC) {
                    id = rs.getLong(index++);

                    // If the internal processing unit id is null, its code and description columns
                    // are not skipped. The index then lags by two, and the columns read after it
                    // shift.
                    if (!rs.wasNull()) {
                        cdn.setInternalProcessingBU(new BusinessUnit(id));
                        cdn.getInternalProcessingBU().setCode(rs.getString(index++));
                        cdn.getInternalProcessingBU().setDescription(rs.getString(index++));
                    }
                }

                if (hasRESIDENTDELNOTE) {
                    id = rs.getLong(index++);
                    // If the packing note id is null, its note number column is not skipped. Later
                    // reads shift by one.
                    if (!rs.wasNull()) {
                        cdn.setPackingNote(new PackingNote(id));
                        cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
                    }
                }

                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setInvoiceBU(new BusinessUnit(id));
                }
                al.add(cdn);
            }

            // When nothing matched, a second query looks up the note by number alone to explain
            // which other condition excluded it. This path always ends with a WarningException.
            boolean noRecordsFound = false;
            if (al == null || al.size() == 0) {
                noRecordsFound = true;
            }
            //see if condition is like CDNNUMBER, Orgins and if so - do additional selects
            if (noRecordsFound) {
                String errorMsg = "";
                int saveIndexCdnNumber = 0;

                String newSqlStatement = "select distinct CDN.CLIENTDELIVERYNOTE_ID";

                final int noOfCond = sc.getNoConditions();
                final StringBuilder builder = new StringBuilder(newSqlStatement);
                // Every condition except noteNumber adds its column to the select list, in
                // condition order. Columns are then read back from position 2 onward in the same
                // order. If there is no noteNumber condition, index 0 is used as the number.
                for (int i = 0; i < noOfCond; i++) {
                    if (sc.getField(i).equals("noteNumber")) {
                        saveIndexCdnNumber = i;
                    } else {
                        final String strings[] = {
                                ", ",
                                getDBColumnByProperty(sc.getField(i))
                        };
                        ABSUtil.concatenateStringsToStringBuilder(builder, strings);
                    }
                }
                newSqlStatement = builder.toString();

                String newSqlTable = " from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL " +
                        "  where CDN.BATCH_ID = B.BATCH_ID and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and " +
                        " CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID and " +
                        "CDN.PROCESSBUSINESSUNIT_ID = ? AND ";
                newSqlTable += getDBColumnByProperty("noteNumber") + " = ? ";

                newSqlStatement += newSqlTable;

                // The first result set is not closed here; the finally block closes only the last
                // rs and stmt.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(newSqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
                stmt.setObject(2, sc.getValue(saveIndexCdnNumber));
                rs = stmt.executeQuery();
                // Only the first matching row is checked. Each mismatching origin, closing date or
                // delivery date condition adds a line to the message.
                if (rs.next()) {
                    int posToTakeObject = 2;
                    for (int i = 0; i < noOfCond; i++) {
                        if (i != saveIndexCdnNumber) {
                            if (sc.getField(i).equals("origin")) {
                                int wanted_origin = (Integer) sc.getValue(i);
                                long real_origin = rs.getInt(posToTakeObject);
                                // A relOperator of 1 is treated as equality and 2 as inequality
                                // for the origin check.
                                if ((wanted_origin != real_origin && sc.getRelOperator(i) == 1) ||
                                        (wanted_origin == real_origin && sc.getRelOperator(i) == 2)) {
                                    errorMsg += "\n -  " + getResourceBundle().getString("msgCDNOrigin");
                                }
                            } else if (sc.getField(i).equals("closingDate")) {
                                Date wantedDate = (Date) sc.getValue(i);
                                Date realDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)) {
                                    errorMsg += "\n -  " + getResourceBundle().getString("msgCDNClosingDate");
                                }
                            } else if (sc.getField(i).equals("deliveryDate")) {
                                Date wantedDate = (Date) sc.getValue(i);
                                Date realDate = rs.getDate(posToTakeObject);
                                if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)) {
                                    errorMsg += "\n -  " + getResourceBundle().getString("msgCDNDeliveryDate");
                                }
                            }
                            // The column position moves forward for every non-number condition,
                            // including fields that are not checked, because each one added a
                            // column to the select list.
                            posToTakeObject += 1;
                        }
                    }
                } else {
                    // No note with this number exists in the current business unit. That replaces
                    // any partial message.
                    errorMsg = "\n - " + getResourceBundle().getString("msgCDNnotxists");
                }
                throw new WarningException(errorMsg, "");
            }
        } catch (final ProcessCancelledException pce) {
            // cancelled: return what has been loaded so far
        } catch (final Exception e) {
            // Any other failure, including the WarningException built above, goes through the
            // handler, and null is returned instead of a list.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (final Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return al;
    }

    /**
     * Get the number of client delivery notes from a specific batch
     *
     * @param batchID
     * @param cdnOrigin
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " SELECT COUNT(CDN.CLIENTDELIVERYNOTE_ID) \n" +
                    " FROM CLIENTDELIVERYNOTE CDN \n" +
                    " WHERE CDN.BATCH_ID = ? ";
            // A cdnOrigin of -1 counts notes of any origin.
            if (cdnOrigin != -1) {
                sqlStatement += " AND CDN.ORIGIN = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, batchID);
            if (cdnOrigin != -1) {
                stmt.setInt(idx++, cdnOrigin);
            }

            rs = stmt.executeQuery();
            // -1 is returned both when no row comes back and when an error is handled, so it
            // cannot be told apart from a failure.
            if (!rs.next()) {
                return -1;
            }

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }


    /**
     * Returns the clientDeliveryNoteID from a batch for a specific client
     *
     * @param clientID
     * @param batchID
     * @param cdnOrigin
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public long getClientDelNoteIDInBatch(long clientID, long batchID, int cdnOrigin) throws ServerArchipelException {
        // Delegates with false for the extra flag.
        return getClientDelNoteIDInBatch(clientID, batchID, cdnOrigin, false);
    }
}
