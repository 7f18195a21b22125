package obvatia.dal.ors;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTODouble;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch {

    /**
     * Compute the total count of pieces and accumulated weight for a given cleanroom batch.
     *
     * @param cleanroomBatchID the cleanroom batch ID
     * @param onlyWeight if we only need the accumulated weight
     * @return the total count of pieces and accumulated weight for a cleanroom batch
     */
    @Override
    public DTODouble getPiecesAndWeight(final long cleanroomBatchID, final boolean onlyWeight) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        int index = 0;

        // Starts from zero so that both queries below add their totals into the same counters.
        DTODouble result = new DTODouble(0L, 0L, 0D, null);

        try {

            // First query: counted content, where each row carries a QUANTITY. Pieces are the
            // summed quantity and weight is quantity times unit weight.
            sqlStatement = new StringBuilder()
                    .append(onlyWeight ? "select " : "select sum(QUANTITY), ")
                    .append(" sum(QUANTITY * CBCC.PRODUCTWEIGHT)\n")
                    .append("  from CLEANROOMBATCHCOUNTCONTENT CBCC\n")
                    .append("  join CLEANROOMBATCHCUSTOMER C\n")
                    .append("    on CBCC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID\n")
                    .append(" where C.CLEANROOMBATCH_ID = ? ")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, cleanroomBatchID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                // With onlyWeight the select has one column, so the weight is read from index 1.
                // Otherwise the count comes first and the weight is at 2.
                if (!onlyWeight) {
                    result.setNumber(result.getNumber() + rs.getLong(index++));
                }
                // SUM over no rows is NULL. getDouble returns 0 for that, so an empty batch adds
                // nothing.
                result.setNumber2(result.getNumber2() + rs.getDouble(index++));
            }

            // Closes the first statement before the variable is reused. The finally block closes
            // only the second one.
            DbUtils.close(rs, stmt);

            // Second query: individually scanned items. Each row counts as one piece, and only
            // rows with an inscan record are included.
            sqlStatement = new StringBuilder()
                    .append(onlyWeight ? "select " : "select count(1), ")
                    .append(" sum(CBC.PRODUCTWEIGHT)\n")
                    .append("  from CLEANROOMBATCHCONTENT CBC\n")
                    .append(" where CBC.CLEANROOMBATCH_ID = ? and CBC.INSCANRECORD_ID is not null  ")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, cleanroomBatchID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                if (!onlyWeight) {
                    result.setNumber(result.getNumber() + rs.getLong(index++));
                }
                result.setNumber2(result.getNumber2() + rs.getDouble(index++));
            }

        } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Load now a possible list of DTOCleanroomBatch
     *
     * @param sc the selection criteria; the conditions handled here are removed from it
     * @return the matching cleanroom batches
     */
    @Override
    public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(final SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        int index = 0;

        List<DTOCleanroomBatch> dtoCleanroomBatchList = null;

        try {


            sqlStatement = getSQLSelectAllForDTOCleanroomBatch();

            SelectionCriteria.ConditionObject co = null;

            String idCode = null;

            // Conditions consumed here are removed from sc, so getSQLWhere does not emit them a
            // second time.
            co = sc.getConditionForField("idcode");

            if (co != null) {
                idCode = co.value.toString();
                sc.removeCondition(co);
            }

            String cleanroomBatchID = null;

            co = sc.getConditionForField("CLEANROOMBATCH_ID");

            if (co != null) {
                cleanroomBatchID = co.value.toString();
                sc.removeCondition(co);
            }

            String batchNumber = null;

            co = sc.getConditionForField("batchnumber");

            if (co != null) {
                batchNumber = co.value.toString();
                sc.removeCondition(co);
            }

            List<Object> statusValues = new ArrayList<>();

            // Status conditions only apply when neither a batch number nor a batch ID was given.
            // Otherwise they stay in sc and reach getSQLWhere later.
            if (batchNumber == null && cleanroomBatchID == null) {
                if (sc.getConditionForField("status") != null) {
                    sqlStatement = new StringBuilder(sqlStatement).append(" AND (").toString();
                    StringBuilder sb = new StringBuilder(sqlStatement);
                    // Every "status" condition is consumed and ORed together, for example two
                    // statuses give " AND (BATCHSTATUS = ? OR BATCHSTATUS = ? ) ".
                    while ((co = sc.getConditionForField("status")) != null) {
                        ABSUtil.concatenateStringsToStringBuilder(sb, "BATCHSTATUS", " = ", "?", " OR ");
                        statusValues.add(co.value);
                        sc.removeCondition(co);
                    }
                    // Strip the trailing " OR " (4 characters) left by the last loop pass, so "A =
                    // ? OR B = ? OR " becomes "A = ? OR B = ?" before the closing parenthesis is
                    // added.
                    sqlStatement = sb.toString().substring(0, sb.toString().length() - 4);
                    sqlStatement = new StringBuilder(sqlStatement).append(" ) ").toString();
                }
            }

            if ((co = sc.getConditionForField("statusForOutscan")) != null) {
                sqlStatement = new StringBuilder(sqlStatement).append(" AND (BATCHSTATUS = 7 OR BATCHSTATUS = 8) ").toString();
                sc.removeCondition(co);
            }

            if (idCode != null) {
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" AND (CLEANROOMBATCH_ID IN\n")
                        .append("       (SELECT CB.CLEANROOMBATCH_ID\n")
                        .append("          FROM CLEANROOMBATCH CB, CLEANROOMBATCHCONTENT CBC, UNIQUEITEM UI\n")
                        .append("         WHERE UI.Uniqueitem_Id = CBC.UNIQUEITEM_ID\n")
                        .append("         AND CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n")
                        .append("         AND UI.PRIMARYID = ? ))")
                        .toString();
            }

            if (cleanroomBatchID != null) {
                sqlStatement = new StringBuilder(sqlStatement).append(" AND CB.CLEANROOMBATCH_ID = ? ").toString();
            }

            if (batchNumber != null) {
                sqlStatement = new StringBuilder(sqlStatement).append(" AND CB.CLEANROOMBATCHNUMBER = ? ").toString();
            }

            SelectionCriteria.ConditionObject cond = null;

            // CREATIONDATE is read twice so both ends of a range (for example >= and <=) can be
            // applied. Each call removes one condition, and the first match binds first.
            cond = sc.getAndRemoveCondition("CREATIONDATE");
            Date creationDate1 = null;
            if (cond != null) {
                creationDate1 = (Date) cond.value;
                sqlStatement = new StringBuilder(sqlStatement).append(" and TRUNC(CREATIONDATE) ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            cond = sc.getAndRemoveCondition("CREATIONDATE");
            Date creationDate2 = null;
            if (cond != null) {
                creationDate2 = (Date) cond.value;
                sqlStatement = new StringBuilder(sqlStatement).append(" and TRUNC(CREATIONDATE) ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            cond = sc.getAndRemoveCondition("cleanroombatchnumber");
            String cleanroomBatchNumber1 = null;
            if (cond != null) {
                cleanroomBatchNumber1 = cond.value.toString();
                sqlStatement = new StringBuilder(sqlStatement).append(" and CLEANROOMBATCHNUMBER ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            cond = sc.getAndRemoveCondition("cleanroombatchnumber");
            String cleanroomBatchNumber2 = null;
            if (cond != null) {
                cleanroomBatchNumber2 = cond.value.toString();
                sqlStatement = new StringBuilder(sqlStatement).append(" and CLEANROOMBATCHNUMBER ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            cond = sc.getAndRemoveCondition("plantDepartment");
            String plantDepartmentID = null;
            if (cond != null) {
                plantDepartmentID = cond.value.toString();
                sqlStatement = new StringBuilder(sqlStatement).append(" and PLANTDEPARTMENT_ID ").append(getRelationalOperator(cond.relOperator)).append(" TRUNC(?) ").toString();
            }

            cond = sc.getAndRemoveCondition("distributionPoint");
            String distributionPointID = null;
            if (cond != null) {
                distributionPointID = String.valueOf(cond.value);
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists \n")
                        .append(" (select 1 \n")
                        .append("          from CLEANROOMBATCHCUSTOMER CBC \n")
                        .append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID \n")
                        .append("           and CBC.DISTRIBUTIONPOINT_LINK_ID = ?) ")
                        .toString();
            }

            cond = sc.getAndRemoveCondition("consumptionPointProofOfVisit");
            String proofOfVisit = null;
            if (cond != null) {
                proofOfVisit = String.valueOf(cond.value);
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists\n")
                        .append(" (select 1\n")
                        .append("          from CLEANROOMBATCHCUSTOMER CBC, DISTRIBUTIONPOINT DP\n")
                        .append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n")
                        .append("           and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n")
                        .append("           and DP.Proofofvisitbarcode = ?) ")
                        .toString();
            }

            // Delivery dates, customers and routes are only collected here. Their SQL is appended
            // further down, once it is known whether both bounds exist.
            cond = sc.getAndRemoveCondition("DELIVERYDATE");
            Date deliveryDate1 = null;
            String date1Operator = null;
            if (cond != null) {
                deliveryDate1 = (Date) cond.value;
                date1Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("DELIVERYDATE");
            Date deliveryDate2 = null;
            String date2Operator = null;
            if (cond != null) {
                deliveryDate2 = (Date) cond.value;
                date2Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("CUSTOMER");
            long customerNumber1 = -1;
            String customerNumber1Operator = null;
            if (cond != null) {
                customerNumber1 = (Long) cond.value;
                customerNumber1Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("CUSTOMER");
            long customerNumber2 = -1;
            String customerNumber2Operator = null;
            if (cond != null) {
                customerNumber2 = (Long) cond.value;
                customerNumber2Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("ROUTENUMBER");
            long routeNumber1 = -1;
            String routeNumber1Operator = null;
            if (cond != null) {
                routeNumber1 = ((Integer) cond.value).longValue();
                routeNumber1Operator = getRelationalOperator(cond.relOperator);
            }

            cond = sc.getAndRemoveCondition("ROUTENUMBER");
            long routeNumber2 = -1;
            String routeNumber2Operator = null;
            if (cond != null) {
                routeNumber2 = ((Integer) cond.value).longValue();
                routeNumber2Operator = getRelationalOperator(cond.relOperator);
            }

            // The delivery date filter is added only when both bounds are present. A single
            // DELIVERYDATE condition is still removed from sc, so it is dropped silently.
            if (deliveryDate1 != null && deliveryDate2 != null) {
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists ")
                        .append("       (select 1 ")
                        .append("          from CLEANROOMBATCHCUSTOMER CBC ")
                        .append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
                        .append(" and CBC.DELIVERYDATE ").append(date1Operator).append(" ? ")
                        .append(" and CBC.DELIVERYDATE ").append(date2Operator).append(" ? ")
                        .append(distributionPointID != null ? "and CBC.DISTRIBUTIONPOINT_LINK_ID =  ? " : "")
                        .append(")")
                        .toString();
            }

            // Customer and route filters need two positive values. -1 marks an absent condition,
            // and a single bound is removed from sc and ignored.
            if (customerNumber1 > 0 && customerNumber2 > 0) {
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists ")
                        .append("       ( select 1 ")
                        .append("\tfrom CLEANROOMBATCHCUSTOMER CBC, ")
                        .append("\tDISTRIBUTIONPOINT_LINK DP, ")
                        .append("\tDEPARTMENT_LINK        D, ")
                        .append("\tCUSTOMER_LINK          C ")
                        .append("  where CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID ")
                        .append(" and DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID ")
                        .append(" and C.CUSTOMER_ID = D.CUSTOMER_LINK_ID ")
                        .append(" and CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
                        .append(" \t\t\t\t\t")
                        .append("and C.CUSTOMERNUMBER ").append(customerNumber1Operator).append(" ? ")
                        .append(" \t\t\t\t\t")
                        .append("and C.CUSTOMERNUMBER ").append(customerNumber2Operator).append(" ? ")
                        .append(")")
                        .toString();
            }

            if (routeNumber1 > 0 && routeNumber2 > 0) {
                sqlStatement = new StringBuilder(sqlStatement)
                        .append(" and exists ")
                        .append("       ( select 1 ")
                        .append("\tfrom CLEANROOMBATCHCUSTOMER CBC, ")
                        .append("\tROUTE R ")
                        .append(" where CBC.DELIVERYROUTE_ID = R.ROUTE_ID ")
                        .append(" and CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
                        .append(" \t\t\t\t\t")
                        .append("and R.ROUTENUMBER ").append(routeNumber1Operator).append(" ? ")
                        .append(" \t\t\t\t\t")
                        .append("and R.ROUTENUMBER ").append(routeNumber2Operator).append(" ? ")
                        .append(")")
                        .toString();
            }

            // Only conditions not removed above remain in sc, so getSQLWhere builds clauses for
            // the leftovers. Their values are bound from the current index after all explicit
            // parameters.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);

            // Bind order must match the order in which placeholders were appended above: status
            // values, idCode, batch ID, batch number, creation dates, batch numbers, plant
            // department, distribution point, proof of visit, delivery dates, customer numbers,
            // route numbers, then the generic where clause. Moving an append without moving its
            // bind shifts every later parameter.
            index = 1;

            // The base select from getSQLSelectAllForDTOCleanroomBatch starts with two language
            // placeholders, so index 1 and 2 are always the current language ID.
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);

            for (Object statusValue : statusValues) {
                stmt.setObject(index++, statusValue);
            }

            if (idCode != null) {
                stmt.setString(index++, idCode);
            }

            if (cleanroomBatchID != null) {
                stmt.setLong(index++, Long.parseLong(cleanroomBatchID));
            }

            if (batchNumber != null) {
                stmt.setLong(index++, Long.parseLong(batchNumber));
            }

            if (creationDate1 != null) {
                stmt.setDate(index++, creationDate1);
            }

            if (creationDate2 != null) {
                stmt.setDate(index++, creationDate2);
            }

            if (cleanroomBatchNumber1 != null) {
                stmt.setLong(index++, Long.parseLong(cleanroomBatchNumber1));
            }

            if (cleanroomBatchNumber2 != null) {
                stmt.setLong(index++, Long.parseLong(cleanroomBatchNumber2));
            }

            if (plantDepartmentID != null) {
                stmt.setLong(index++, Long.parseLong(plantDepartmentID));
            }

            if (distributionPointID != null) {
                stmt.setLong(index++, Long.parseLong(distributionPointID));
            }

            if (proofOfVisit != null) {
                stmt.setString(index++, proofOfVisit);
            }

            if (deliveryDate1 != null && deliveryDate2 != null) {
                stmt.setDate(index++, deliveryDate1);
                stmt.setDate(index++, deliveryDate2);
                if (distributionPointID != null) {
                    stmt.setLong(index++, Long.parseLong(distributionPointID));
                }
            }

            if (customerNumber1 > 0 && customerNumber2 > 0) {
                stmt.setLong(index++, customerNumber1);
                stmt.setLong(index++, customerNumber2);
            }

            if (routeNumber1 > 0 && routeNumber2 > 0) {
                stmt.setLong(index++, routeNumber1);
                stmt.setLong(index++, routeNumber2);
            }

            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is only used as a capacity hint, so the list grows as needed.
            dtoCleanroomBatchList = new ArrayList<>(rs.getFetchSize());

            while (rs.next()) {

                index = 1;

                DTOCleanroomBatch cleanroomBatchDTO = new DTOCleanroomBatch(rs.getLong(index++));
                cleanroomBatchDTO.setBatchNumber(rs.getLong(index++));
                cleanroomBatchDTO.setCreationDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setCreationUserName(rs.getString(index++));
                cleanroomBatchDTO.setPlantDepartmentCode(rs.getString(index++));
                cleanroomBatchDTO.setPlantDepartmentDescription(rs.getString(index++));
                cleanroomBatchDTO.setBatchStatus(rs.getInt(index++));

                // The machine compartment column can be NULL. getLong then returns 0, so wasNull
                // decides whether the compartment details are loaded.
                long id = rs.getLong(index++);

                cleanroomBatchDTO.setMachineCompartmentID(id);

                if (!rs.wasNull()) {
                    loadMachineCompartmentInfo(con, cleanroomBatchDTO, id);
                }

                cleanroomBatchDTO.setClosedUser(rs.getString(index++));
                cleanroomBatchDTO.setClosedDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setWashingUser(rs.getString(index++));
                cleanroomBatchDTO.setWashingDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setDryingUser(rs.getString(index++));
                cleanroomBatchDTO.setDryingDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setFoldingUser(rs.getString(index++));
                cleanroomBatchDTO.setFoldingDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setOutOfCleanroomUser(rs.getString(index++));
                cleanroomBatchDTO.setOutOfCleanroomDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setCompletionUser(rs.getString(index++));
                cleanroomBatchDTO.setCompletionDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setRejectedEmployee(rs.getString(index++));
                cleanroomBatchDTO.setRejectedDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setInternalBatchCardID(rs.getLong(index++));
                cleanroomBatchDTO.setBatchCardPrintedDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setRemark(rs.getString(index++));
                cleanroomBatchDTO.setWashingProcessDescription(rs.getString(index++));
                cleanroomBatchDTO.setWashingProcessID(rs.getLong(index++));
                cleanroomBatchDTO.setBatchCardEmployeeName(rs.getString(index++));
                cleanroomBatchDTO.setBatchCardEmployeeID(rs.getLong(index++));
                cleanroomBatchDTO.setRejectedReasonDescription(rs.getString(index++));
                cleanroomBatchDTO.setClonedBatchNumber(rs.getLong(index++));
                cleanroomBatchDTO.setWashingProcessDuration(rs.getInt(index++));
                cleanroomBatchDTO.setRepairBatch("Y".equals(rs.getString(index++)));
                cleanroomBatchDTO.setCancelledEmployee(rs.getString(index++));
                cleanroomBatchDTO.setCancelledDate(rs.getTimestamp(index++));

                AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());

                cleanroomBatchDTO.setLastUpdatedWorkstationDesc(rs.getString(index++));
                cleanroomBatchDTO.setSystemUserID(rs.getLong(index++));
                cleanroomBatchDTO.setTimestamp(rs.getTimestamp(index++));

                //for each batch, its date is the least one of: (mindateofcleanroombatchcontent, mindateofcleanroombatchcountcontent)
                Date minContentDate = rs.getDate(index++);
                Date minCountContentDate = rs.getDate(index++);

                Date minSterilizationDate = ABSUtil.getMinDateAcceptNull(minContentDate, minCountContentDate);

                cleanroomBatchDTO.setMinSterilizationDate(minSterilizationDate);

                // This runs two aggregate queries for each returned row, on the same connection,
                // while this result set is still open.
                DTODouble quantityAndWeightForBatch = getPiecesAndWeight(cleanroomBatchDTO.getID(), false);

                cleanroomBatchDTO.setBatchQuantity(quantityAndWeightForBatch.getNumber());
                cleanroomBatchDTO.setBatchWeight(quantityAndWeightForBatch.getNumber2());

                loadRoute(con, cleanroomBatchDTO);

                loadDeliveryDate(con, cleanroomBatchDTO);

                loadCustomerContainerNumber(con, cleanroomBatchDTO);

                dtoCleanroomBatchList.add(cleanroomBatchDTO);
            }

        } catch (final SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dtoCleanroomBatchList;
    }

    @Override
    public String getSQLWhere(final SelectionCriteria sc) {
        return super.getSQLWhere(sc);
    }
}
