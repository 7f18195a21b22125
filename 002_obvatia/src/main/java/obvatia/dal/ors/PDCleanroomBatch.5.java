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
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch {

    @Override
    public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        super.doBindVariables(stmt, sc);
    }

    @Override
    public List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(SelectionCriteria sc)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCleanroomBatch> dtoCleanroomBatchList = null;

        try {
            String sqlStatement = getSQLSelectAllForDTOCleanroomBatch();

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
            }
            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            long languageID = getSession().getCurrentLanguage().getID();
            // The first two placeholders are the language IDs inside the washing-process and
            // rejection-reason description sub-selects. They come before any criteria placeholders
            // because those sub-selects appear in the select list, ahead of the WHERE clause.
            stmt.setLong(i++, languageID);
            stmt.setLong(i++, languageID);
            if (sqlWhere != null) {
                // Criteria binding starts at index 3, after the two language IDs. The variables
                // are bound only when getSQLWhere produced a clause, so the placeholder count
                // matches the statement.
                doBindVariables(i, stmt, sc);
            }
            DTOCleanroomBatch cleanroomBatchDTO;

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list. A zero or driver-chosen value
            // still works because the list grows as rows are added.
            dtoCleanroomBatchList = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                int index = 1;
                cleanroomBatchDTO = new DTOCleanroomBatch(rs.getLong(index++));
                cleanroomBatchDTO.setBatchNumber(rs.getLong(index++));
                cleanroomBatchDTO.setCreationDate(rs.getTimestamp(index++));
                cleanroomBatchDTO.setCreationUserName(rs.getString(index++));
                cleanroomBatchDTO.setPlantDepartmentCode(rs.getString(index++));
                cleanroomBatchDTO.setPlantDepartmentDescription(rs.getString(index++));
                cleanroomBatchDTO.setBatchStatus(rs.getInt(index++));
                // getLong returns 0 for a SQL NULL, so the DTO gets 0 when there is no
                // compartment. wasNull must be checked before the next column is read, because it
                // only reflects the last getter called.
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
                // The result of this lookup is discarded and index is not advanced, so it does not
                // shift the column reads that follow.
                AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());

                cleanroomBatchDTO.setLastUpdatedWorkstationDesc(rs.getString(index++));
                cleanroomBatchDTO.setSystemUserID(rs.getLong(index++));
                cleanroomBatchDTO.setTimestamp(rs.getTimestamp(index++));
                // Retrieve min Sterilization date
                Date minContentDate = rs.getDate(index++);
                Date minCountContentDate = rs.getDate(index++);
                // The batch can hold both item content and counted content. The earliest required
                // sterilization date is the smaller of the two minima, with a null on either side
                // accepted. For example, 2 Mar and null give 2 Mar.
                Date minSterilizationDate = ABSUtil.getMinDateAcceptNull(minContentDate, minCountContentDate);
                cleanroomBatchDTO.setMinSterilizationDate(minSterilizationDate);
                // Retrieve total quantity and weight
                DTODouble quantityAndWeightForBatch = getPiecesAndWeight(cleanroomBatchDTO.getID(), false);
                cleanroomBatchDTO.setBatchQuantity(quantityAndWeightForBatch.getNumber());
                cleanroomBatchDTO.setBatchWeight(quantityAndWeightForBatch.getNumber2());

                loadRoute(con, cleanroomBatchDTO);
                loadDeliveryDate(con, cleanroomBatchDTO);
                loadCustomerContainerNumber(con, cleanroomBatchDTO);
                dtoCleanroomBatchList.add(cleanroomBatchDTO);
            }
        } catch (SQLException e) {
            // When the handler returns instead of throwing, the method returns whatever list was
            // built so far, or null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dtoCleanroomBatchList;
    }

    private static String getSQLSelectAllForDTOCleanroomBatch() {
        return new StringBuilder(
                " SELECT CB.CLEANROOMBATCH_ID, CB.CLEANROOMBATCHNUMBER, CB.CREATIONDATE, "
                        + "(SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.CREATIONUSER_ID), "
                        + " (SELECT PD.CODE FROM PLANTDEPARTMENT PD WHERE PD.PLANTDEPARTMENT_ID = CB.PLANTDEPARTMENT_ID), "
                        + "(SELECT PD.DESCRIPTION FROM PLANTDEPARTMENT PD WHERE PD.PLANTDEPARTMENT_ID = CB.PLANTDEPARTMENT_ID), "
                        + "CB.BATCHSTATUS, CB.MACHINECOMPARTMENT_ID, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.CLOSINGUSER_ID), "
                        + " CB.CLOSINGDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.WASHEDUSER_ID), "
                        + " CB.WASHEDDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.DRIEDUSER_ID), "
                        + " CB.DRIEDDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.FOLDEDUSER_ID), "
                        + " CB.FOLDEDDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.OUTOFCLEANROOMUSER_ID), "
                        + " CB.OUTOFCLEANROOMDATE, "
                        + " (SELECT SU.USERNAME FROM SYSTEMUSER SU WHERE SU.SYSTEMUSER_ID = CB.COMPLETIONUSER_ID), "
                        + " CB.COMPLETIONDATE, "
                        + " (SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = CB.REJECTEDEMPLOYEE_ID), "
                        + " CB.REJECTEDDATE, "
                        + " CB.INTERNALCART_ID, "
                        + " CB.BATCHCARDPRINTEDDATE, "
                        + " CB.REMARK, ")
                .append(getCFsDescriptionSubSelect("CB.WASHINGPROCESS_ID", "WASHINGPROCESS",
                        String.valueOf("?")))
                .append(",").append(" CB.WASHINGPROCESS_ID, ") // id
                .append(" (SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID "
                        + "= CB.BATCHCARDPRINTEDEMPLOYEE_ID), ")
                .append(" CB.BATCHCARDPRINTEDEMPLOYEE_ID, ")
                .append(getCFsDescriptionSubSelect("CB.REJECTIONREASONCODE_ID", "REASONCODE", String.valueOf("?")))
                .append(",")

                .append(" (SELECT CB1.CLEANROOMBATCHNUMBER FROM CLEANROOMBATCH CB1 WHERE CB1.CLEANROOMBATCH_ID = CB.CLONEDFROMBATCH_ID), ")
                .append(" (SELECT WP.DURATION FROM WASHINGPROCESS WP WHERE WP.WASHINGPROCESS_ID = CB.WASHINGPROCESS_ID), ")

                .append(" CB.REPAIRBATCH, ")
                .append(" (SELECT E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = CB.CANCELLEDEMPLOYEE_ID), ")

                .append(" CB.CANCELLEDDATE, ")
                .append(" (SELECT WS.DESCRIPTION FROM WORKSTATION WS WHERE WS.WORKSTATION_ID = CB.LASTUPDATEDWORKSTATION_ID), ")
                .append(" CB.SYSTEMUSER_ID, ").append(" CB.TIMESTAMP, ")
                // Retrieve min Sterilization date by CleanroomBatch
                .append(" (SELECT MIN(CBC.REQUIREDSTERILIZATIONDATE) ")
                .append("    \tFROM CLEANROOMBATCHCONTENT CBC ")
                .append("  WHERE CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID), ")
                // Retrieve min Sterilization date by Count
                .append(" (SELECT MIN(CBCC.REQUIREDSTERILIZATIONDATE) ")
                .append("\t\t\tFROM CLEANROOMBATCHCOUNTCONTENT CBCC, CLEANROOMBATCHCUSTOMER CBCUST ")
                .append("  WHERE CBCC.CLEANROOMBATCHCUSTOMER_ID = CBCUST.CLEANROOMBATCHCUSTOMER_ID ")
                .append("    AND CBCUST.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID) ")
                .append(" FROM CLEANROOMBATCH CB").append(" where 0 = 0 ").toString();
    }


    @Override
    public ArrayList<DTOCleanroomBatch> getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final String CREATIONDATE = "CREATIONDATE";
        ArrayList<DTOCleanroomBatch> collection = null;
        String cleanroomBatchNumber;
        int relationalOperatorForDeliveryDate;

        try {
            // Build the sql select all query
            String sqlStatement = new StringBuilder (

                      "select CB.CLEANROOMBATCH_ID,\n"
                    + "       CB.CLEANROOMBATCHNUMBER,\n"
                    + "       CB.CREATIONDATE,\n"
                    + "       (select SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = CB.CREATIONUSER_ID),\n"
                    + "       (select PD.CODE\n"
                    + "          from PLANTDEPARTMENT PD\n"
                    + "         where PD.PLANTDEPARTMENT_ID = CB.PLANTDEPARTMENT_ID),\n"
                    + "       CB.BATCHSTATUS,\n"
                    + "       CB.REPAIRBATCH,\n"
                    + "       CB.MACHINECOMPARTMENT_ID,\n"
                    + "       (select SU.USERNAME from SYSTEMUSER SU where SU.SYSTEMUSER_ID = CB.CLOSINGUSER_ID),\n"
                    + "       CB.CLOSINGDATE,\n"
                    + "       (select WP.DURATION\n"
                    + "          from WASHINGPROCESS WP\n"
                    + "         where WP.WASHINGPROCESS_ID = CB.WASHINGPROCESS_ID),\n")

                    .append(getCFsDescriptionSubSelect("CB.WASHINGPROCESS_ID", "WASHINGPROCESS", String.valueOf("?")))
                    .append(" , (select c.cartnumber from cart c where c.cart_id = cb.internalcart_id) ")
                    .append("  from CLEANROOMBATCH CB\n")
                    .append("\twhere 0 = 0\n").toString();

            // Get search conditions, in order to remove them from the selection criteria

            SelectionCriteria.ConditionObject cond;
            // CREATIONDATE filter
            cond = (SelectionCriteria.ConditionObject) sc.getAndRemoveCondition(CREATIONDATE);
            // Each special filter is removed from the criteria before getSQLWhere runs, so it is
            // not rendered a second time as a generic condition. Both sides are truncated, which
            // compares calendar days only.
            Date creationDate = null;
            if (cond != null) {
                creationDate = (Date) cond.value;
                sqlStatement = new StringBuilder (sqlStatement)
                        .append(" and TRUNC(CREATIONDATE) ").append(getRelationalOperator(cond.relOperator))
                        .append(" TRUNC(?) ").toString();
            }
            // DELIVERYDATE filter
            cond = (SelectionCriteria.ConditionObject) sc.getAndRemoveCondition("DELIVERYDATE");
            Date deliveryDate = null;
            // The default 1 is used only when no delivery date filter exists, in which case the
            // delivery date clause is not emitted at all.
            relationalOperatorForDeliveryDate = 1;
            if (cond != null) {
                deliveryDate = (Date) cond.value;
                relationalOperatorForDeliveryDate = cond.relOperator;
            }

            // CUSTOMER filter
            cond = (SelectionCriteria.ConditionObject) sc.getAndRemoveCondition("CUSTOMER");
            // IDs of zero or less, including the -1 sentinel, mean "no filter". These checks must
            // match the bind conditions further down.
            long customerID = -1;
            if (cond != null) {
                customerID = ((Long) cond.value).longValue();
            }

            // DISTRIBUTIONPOINT filter
            cond = sc.getAndRemoveCondition("DISTRIBUTIONPOINT");
            long distributionPointID = -1;
            if (cond != null) {
                distributionPointID = ((Long) cond.value).longValue();
            }

            // consumptionPointProofOfVisit filter
            cond = (SelectionCriteria.ConditionObject) sc.getAndRemoveCondition("consumptionPointProofOfVisit");
            String proofOfVisit = null;
            if (cond != null) {
                proofOfVisit = String.valueOf(cond.value);
                sqlStatement = new StringBuilder (sqlStatement)
                        .append(" and exists\n (select 1\n"
                                + "          from CLEANROOMBATCHCUSTOMER CBC, DISTRIBUTIONPOINT DP\n"
                                + "         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID\n"
                                + "           and CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID\n"
                                + "           and DP.Proofofvisitbarcode = ?) ")
                        .toString();
            }

            // All of these filters share one EXISTS against CLEANROOMBATCHCUSTOMER, so a single
            // customer row has to satisfy customer, delivery date and distribution point together.
            // The join is added only when filtering by customer.
            if (deliveryDate != null || customerID > 0 || distributionPointID > 0) {

                sqlStatement = new StringBuilder (sqlStatement)
                        .append(" and exists"
                                + "        (select 1"
                                + "           from CLEANROOMBATCHCUSTOMER CBC ")
                        .append(customerID > 0 ?

                                "          join DISTRIBUTIONPOINT_LINK DP "
                                        + "            on CBC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_LINK_ID "
                                        + "          join DEPARTMENT_LINK D "
                                        + "            on DP.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID "
                                        // customer filter
                                        + "  \t\t\t\t\tand D.CUSTOMER_LINK_ID = ? "
                                        : "")

                        .append("         where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID ")
                        .append((deliveryDate != null ?

                                new StringBuilder (" and CBC.DELIVERYDATE ")
                                        .append (getRelationalOperator(relationalOperatorForDeliveryDate))
                                        .append (" ? ")
                                        .toString ()

                                : "")).append(distributionPointID > 0 ? // DISTRIBUTIONPOINT filter
                                " and CBC.DISTRIBUTIONPOINT_LINK_ID = ? " : "").
                              append( "\t\t\t\t) ").
                              toString();
            }

            // Get the where clause for the query, with the remaining filters

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = new StringBuilder (sqlStatement).append(" and ").append(sqlWhere).toString();
            }

            // Prepare the statement and bind the values in placeholder order

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // The placeholders must be bound in the same order they appear in the SQL: language,
            // creation date, proof of visit, customer, delivery date, distribution point, then the
            // remaining criteria. Reordering the appended clauses above requires reordering these
            // binds.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());

            if (creationDate != null) {
                stmt.setDate(index++, creationDate);
            }
            if (proofOfVisit != null) {
                stmt.setString(index++, proofOfVisit);
            }
            if (customerID > 0) {
                stmt.setLong(index++, customerID);
            }
            if (deliveryDate != null) {
                stmt.setDate(index++, deliveryDate);
            }
            if (distributionPointID > 0) { // DISTRIBUTIONPOINT filter
                stmt.setLong(index++, distributionPointID);
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            // Execute

            rs = stmt.executeQuery();

            DTOCleanroomBatch dto;
            collection = new ArrayList<> ();

            while (rs.next()) {
                index = 1;
                dto = new DTOCleanroomBatch(rs.getLong(index++));
                dto.setBatchNumber(rs.getLong(index++));
                dto.setCreationDate(rs.getTimestamp(index++));
                dto.setCreationUserName(rs.getString(index++));
                dto.setPlantDepartmentCode(rs.getString(index++));
                dto.setBatchStatus(rs.getInt(index++));
                dto.setRepairBatch("Y".equals(rs.getString(index++)));
                long id = rs.getLong(index++);
                // As elsewhere, wasNull refers to the column just read. It has to be checked
                // before any further getter is called.
                if (!rs.wasNull ()) {
                    loadMachineCompartmentInfo(con, dto, id);
                }
                String closingUserName = rs.getString(index++);
                if (!rs.wasNull ()) {
                    dto.setClosedUser (closingUserName);
                }
                Timestamp closingDate = rs.getTimestamp(index++);
                if (!rs.wasNull ()) {
                    dto.setClosedDate (closingDate);
                }
                // The description column is read only when the duration is not null. Otherwise the
                // column is skipped, so index stays aligned for the cart number that follows.
                int washingProcessDuration = rs.getInt(index++);
                if (!rs.wasNull ()) {
                    dto.setWashingProcessDuration (washingProcessDuration);
                    dto.setWashingProcessDescription (rs.getString(index++));
                }
                else {
                    index++;
                }
                long internalCart = rs.getLong(index++);
                if (!rs.wasNull ()) {
                    dto.setInternalBatchCardNumber(internalCart);
                }
                loadRoute(con, dto);
                loadDeliveryDate(con, dto);
                loadCustomerContainerNumber(con, dto);
                collection.add(dto);
            }
            // If the collection is empty, then
            // check if exists a batch with the same cleanroomBatchNumber, but with the wrong status
            if(ABSUtil.isEmpty(collection)) {
                // Get the cleanroomBatchNumber condition
                SelectionCriteria.ConditionObject conditionForCleanroomBatchNumber = (SelectionCriteria.ConditionObject) sc.getConditionForField ("cleanroombatchnumber");
                // Check if the cleanroomBatchNumber field is filtered with an equal operator
                if(conditionForCleanroomBatchNumber != null && conditionForCleanroomBatchNumber.relOperator == 1) {
                    // Get the cleanroomBatchNumber search value
                    cleanroomBatchNumber = (String) conditionForCleanroomBatchNumber.value;
                    // Set the query
                    sqlStatement = "select CB.BATCHSTATUS from CLEANROOMBATCH CB where CB.CLEANROOMBATCHNUMBER = ?";
                    // if a statement and a resultset did exists, then close them
                    DbUtils.close (rs, stmt);
                    // Create a new statement
                    stmt = con.prepareStatement(sqlStatement);
                    // Set the binding value
                    stmt.setString(1, cleanroomBatchNumber);
                    // Execute the query
                    rs = stmt.executeQuery();
                    // Retrieve the cleanroom batch with this cleanroombatchnumber
                    if (rs.next ()) {
                        int status = rs.getInt (1);
                        boolean found = false;
                        // Get all the status search conditions
                        List<SelectionCriteria.ConditionObject> conditionsForStatus = sc.getConditionsForField("status");
                        // The warning is suppressed only when some equality status condition
                        // matches the batch's status. When there is no status condition at all,
                        // the warning is always thrown.
                        for(SelectionCriteria.ConditionObject co : conditionsForStatus) {
                            // Check if this condition has the correct status and uses an equal operator
                            if(status == ((Integer) co.value).intValue() && co.relOperator == 1) {
                                found = true;
                                break;
                            }
                        }
                        // If no status filter matches the status of the batch, then throw a warning
                        if(!found) {
                            // Send a warning
                            throw new WarningException (
                                    String.valueOf(getResourceBundle("CleanroomBatch_Res").getString("srfMsgStatusIs")) + " " +
                                    CleanroomBatch.getStatusDescription(status),
                                    "");
                        }
                    }
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return collection;
    }
}
