package obvatia.dal.garment;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    private IPDNonUniqueItem pdNonUniqueItem;

    private IPDUniqueItemFlag pdUniqueItemFlag;

    /**
     * Built once when the object is constructed and reused for every "lineNumber" lookup, so the
     * statement is not rebuilt on each call.
     */
    private final String selectForLineNumber = getSelectForLineNumberStatement();

    /**
     * Reactivates the unique-item flags and then the non-unique-item flags for the given work
     * order, always passing the same fixed arguments to both delegates.
     */
    protected void updateItemFlagsForSubstitute(long workOrderID) throws ServerArchipelException {
        pdUniqueItemFlag.activateUniqueItemFlagForSubstitute(workOrderID, -1L, -1);
        pdNonUniqueItem.activateNonUniqueItemFlagForSubstitute(workOrderID, -1L, -1);
    }

    /**
     * Returns the status row of the work order, or null when no WORKORDER row has that ID.
     */
    @Override
    public Status getWorkOrderStatus(long workOrderID)
            throws ServerArchipelException {
        // The connection belongs to the current transaction, so only the result set and statement
        // are closed here, never the connection.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = " SELECT STATUS_ID  from WORKORDER WHERE WORKORDER_ID = ? " ;

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            Status status = null;
            // WORKORDER_ID selects at most one row, so only the first row is read.
            if (rs.next()) {
                status = new Status(rs.getLong(1));
                // Only the ID comes from the query; genericLoadInfo fills in the remaining status
                // fields.
                genericLoadInfo(status);
            }

            return status;

        } catch (Exception e) {
            // Any failure, including SQL errors, goes to the server handler; if the handler
            // returns instead of throwing, the method falls through to return null.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    /**
     * True when the wearer employment has at least one work order line for this product, size and
     * finishing method whose work order is not in status code 05 of type 'WO'.
     */
    @Override
    public boolean existsOutstandingWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The STATUS join limits the check to work order statuses, and only the code 05 status
            // is excluded from being outstanding.
            final String sqlStatement = "select COUNT(*) from WORKORDERLINE WL, WORKORDER W, STATUS S "
                    + "where WL.WORKORDER_ID = W.WORKORDER_ID "
                    + "and W.WEAREREMPLOYMENT_LINK_ID = ? "
                    + "and WL.PRODUCT_LINK_ID = ? "
                    + "and WL.SIZEDEFINITION_LINK_ID = ? "
                    + "and WL.FINISHINGMETHOD_ID = ? "
                    + "and W.STATUS_ID = S.STATUS_ID "
                    + "and S.STATUSTYPE = 'WO' "
                    + "and S.CODE <> 05";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);
            rs = stmt.executeQuery();

            // COUNT(*) without GROUP BY always returns one row, so this branch is reached only if
            // the driver returns nothing at all.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            // Any count above zero means outstanding work orders exist, for example a count of 2
            // returns true.
            return rs.getInt(1) != 0;
        } catch (Exception e) {
            // Errors are passed to the handler; if it does not rethrow, the method returns false.
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Maps a property name to the SQL column or expression used when filtering or sorting work
     * orders. The fragments use table aliases such as A, B, C, S, R, E, T, SR, stm, pld, opr,
     * WORN, CP, POHOP, bu3, pl, address1, approvalu and dpoint, so the query that uses the result
     * must define those aliases. Matching is exact and case sensitive, the first matching check
     * wins, and a null property throws NullPointerException on the first equals call.
     */
    @Override
    public String getDBColumnByProperty(String property) {

        // Properties that start with "C." come from the wearer alias C, and "A." properties are
        // columns of the work order alias A.
        if (property.equals("wearer")) {
            return "C.WEARER_ID";
        }
        if (property.equals("wearerNumber")) {
            return "C.WEARERNUMBER";
        }
        if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        }
        if (property.equals("customerEmployeeNumber")) {
            return "C.CUSTOMEREMPLOYEENUMBER";
        }
        if (property.equals("workOrderNumber")) {
            return "A.WORKORDERNUMBER";
        }
        if (property.equals("code")) {
            return "S.CODE";
        }
        if (property.equals("type")) {
            return "S.STATUSTYPE";
        }
        if (property.equals("customer_link_id")) {
            return "C.CUSTOMER_LINK_ID";
        }
        if (property.equals("requestDate")) {
            return "A.REQUESTDATE";
        }
        if (property.equals("entryDate")) {
            return "A.ENTRYDATE";
        }
        if (property.equals("neededDate")) {
            return "A.NEEDEDDATE";
        }
        if (property.equals("expectedCompleteDate")) {
            return "A.EXPECTEDCOMPLETEDATE";
        }
        if (property.equals("completionDate")) {
            return "A.COMPLETIONDATE";
        }
        if (property.equals("businessUnit")) {
            return "A.BUSINESSUNIT_ID";
        }
        if (property.equals("wearerEmployment")) {
            return "A.WEAREREMPLOYMENT_LINK_ID";
        }
        if (property.equals("referenceNumber")) {
            return "A.REFERENCENUMBER";
        }
        if (property.equals("deliverFrom")) {
            return "A.DELIVERFROM";
        }
        if (property.equals("customernumber")) {
            return "CUSTOMER.CUSTOMERNUMBER";
        }
        if (property.equals("ordered")) {
            return "A.ORDERED";
        }
        if (property.equals("origin")) {
            return "A.ORIGIN";
        }
        if (property.equals("customer")) {
            return "C.CUSTOMER_ID";
        }
        if (property.equals("bucode")) {
            // Subselects return a single value per work order row, so they can be used in place of
            // a plain column.
            return "(select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id)";
        }
        if (property.equals("status")) {
            return "A.STATUS_ID";
        }
        if (property.equals("customerLinkId")) {
            return "A.CUSTOMER_LINK_ID";
        }
        if (property.equals("ROUTENUMBER")) {
            return "R.ROUTENUMBER";
        }
        if (property.equals("DRIVINGDAY")) {
            return "R.DRIVINGDAY_ID";
        }
        if (property.equals("wearerNumber")) {
            return "C.WEARERNUMBER";
        }
        if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        }
        if (property.equals("remark")) {
            return "A.REMARK";
        }
        if (property.equals("completionDate")) {
            return "A.COMPLETIONDATE";
        }
        if (property.equals("name")) {
            return "CUSTOMER.NAME";
        }
        if (property.equals("emblemPickListPrinted")) {
            return "A.EMBLEMPICKLISTPRINTED";
        }
        if (property.equals("entryDate")) {
            return "A.ENTRYDATE";
        }
        if (property.equals("referenceNumber")) {
            return "A.REFERENCENUMBER";
        }
        if (property.equals("requestDate")) {
            return "A.REQUESTDATE";
        }
        if (property.equals("labelsPrinted")) {
            return "A.LABELSPRINTED";
        }
        if (property.equals("pickListPrinted")) {
            return "A.PICKLISTPRINTED";
        }
        if (property.equals("allowPhasedDelivery")) {
            return "A.ALLOWPHASEDELIVERY";
        }
        if (property.equals("billToCustomerRelated")) {
            return "A.BILLTOCUSTOMERRELATED";
        }
        if (property.equals("customerOwned")) {
            return "A.CUSTOMEROWNED";
        }
        if (property.equals("availability")) {
            return "A.AVAILABILITY";
        }
        if (property.equals("directinvoice")) {
            return "A.DIRECTINVOICE";
        }
        if (property.equals("invoicebusinessunit")) {
            return "(select bu2.code from businessunit bu2 where bu2.businessunit_id = a.invoicebusinessunit_id)";
        }
        if (property.equals("invoiceheader_id")) {
            return "A.INVOICEHEADER_ID";
        }
        if (property.equals("invoicenumber")) {
            return "invoiceheader.invoicenumber";
        }
        if (property.equals("axaptaVKONr")) {
            return "A.AXAPTAVKONR";
        }
        if (property.equals("exported")) {
            return "A.EXPORTED";
        }
        if (property.equals("exportDate")) {
            return "A.EXPORTDATE";
        }
        if (property.equals("slaDeliveryDate")) {
            return "A.SLADELIVERYDATE";
        }
        if (property.equals("serviceTeamCode")) {
            return "stm.code";
        }
        if (property.equals("serviceTeamDesc")) {
            return "stm.description";
        }
        if (property.equals("lineNumber")) {
            // Returns the prebuilt statement instead of a column name.
            return selectForLineNumber;
        }
        if (property.equals("reasonCode")) {
            return "(select RC.CODE from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID)";
        }

        if (property.equals("startrentfrom")) {
            return "A.STARTRENTFROM";
        }
        if (property.equals("startrentdate")) {
            return "A.STARTRENTDATE";
        }

        if (property.equals("plantdeptcode")) {
            return "A.PLANTDEPARTMENT_ID";
        }

        if (property.equals("webuser")) {
            return "A.WEBUSER";
        }
        if (property.equals("replacement")) {
            return "A.REPLACEMENT";
        }
        if (property.equals("wearerempl_wearernumber")) {
            return "B.WEARERNUMBER";
        }
        if (property.equals("wearerempl_wearername")) {
            return "B.WEARERSEARCHNAME";
        }
        if (property.equals("wearerempl_wearerremark")) {
            return "C.REMARK";
        }
        if (property.equals("wearerempl_wearerdateinactive")) {
            return "B.DATEINACTIVE";
        }
        if (property.equals("wo_deptnumber")) {
            // These return bare names without an alias, so the surrounding query must expose
            // columns or aliases with exactly these names.
            return "DEPTNR";
        }
        if (property.equals("wo_deptname")) {
            return "DEPTNAME";
        }
        if (property.equals("existSubstitutes")) {
            return "existSubstitutes";
        }
        if (property.equals("workorderprinted")) {
            return "workorderprinted";
        }
        if (property.equals("sequenceNumber")) {
            return "B.SEQUENCENUMBER";
        }
        if (property.equals("driverSales")) {
            return "A.DRIVERSALES";
        }

        // employee
        if (property.equals("number")) {
            return "E.EMPLOYEENUMBER";
        }
        if (property.equals("Employee.NAME")) {
            return "E.NAME";
        }

        // truck
        if (property.equals("Truck.CODE")) {
            return "T.CODE";
        }
        if (property.equals("description")) {
            return "T.DESCRIPTION";
        }
        // stockroom
        if (property.equals("StockRoom.CODE")) {
            return "SR.CODE";
        }
        if (property.equals("StockRoom.NAME")) {
            return "SR.NAME";
        }

        // workorder status
        if (property.equals("StatusDesc")) {
            return "STATUSDESC";
        }

        if (property.equals("directinvoice")) {
            return "A.DIRECTINVOICE";
        }

        if (property.equals("dpoint.distributionpointnumber")) {
            return "dpoint.distributionpointnumber";
        }

        if (property.equals("dpoint.description")) {
            return "dpoint.description";
        }

        if (property.equals("creditnn")) {
            return "creditnn";
        }

        // department
        if (property.equals("dept.departmentnumber")) {
            return "dept.departmentnumber";
        }
        if (property.equals("dept.description")) {
            return "dept.description";
        }
        if (property.equals("mountingnn")) {
            return " (SELECT M.WORKORDERNUMBER FROM WORKORDER M  WHERE M.MOUNTINGORDER_ID = A.WORKORDER_ID ) ";
        }
        if (property.equals("expectedmountingdate")) {
            return "A.EXPECTEDMOUNTINGDATE";
        }
        if (property.equals("mountingdate")) {
            return "A.MOUNTINGDATE";
        }
        if (property.equals("confirmationdate")) {
            return "A.CONFIRMATIONDATE";
        }

        if (property.equals("type")) {
            return "S.STATUSTYPE";
        }

        if (property.equals("WORKORDER_ID")) {
            return "A.WORKORDER_ID";
        }

        if (property.equals("routecontrol")) {
            return "A.ROUTECONTROL_ID";
        }

        if (property.equals("plantDeptCode")) {
            return "pld.code";
        }

        if (property.equals("plantDeptDesc")) {
            return "pld.description";
        }

        if (property.equals("RESERVATIONTIMESTAMP")) {
            return "A.RESERVATIONTIMESTAMP";
        }

        if (property.equals("processingstockroom_id")) {
            return "A.PROCESSINGSTOCKROOM_ID";
        }

        if (property.equals("lastprinted_date")) {
            return "A.LASTPRINTED_DATE";
        }

        if (property.equals("lastprintedsystemuser_id")) {
            return "A.LASTPRINTEDSYSTEMUSER_ID";
        }

        if (property.equals("username")) {
            return "SYSU.USERNAME";
        }
        if (property.equals("ranking")) {
            return "(select cr.ranking from customerranking cr where cr.customerranking_id = customer.customerranking_id)";
        }
        if (property.equals("fixedstockroom")) {
            return "A.FIXEDSTOCKROOM";
        }
        if (property.equals("expressorder")) {
            return "A.EXPRESSORDER";
        }

        if (property.equals("webSalesNote")) {
            return "A.WEBSALESNOTE";
        }

        if (property.equals("ProcessingBUCode")) {
            return "bu3.code";
        }
        if (property.equals("ProcessingBUPlantCode")) {
            return "pl.code";
        }
        // Returns the literal "all" rather than a column, so callers must treat it as a marker and
        // not insert it into SQL as a column.
        if (property.equals("ALLSTOCKROOMS")) {
            return "all";
        }

        // Also returns the literal marker "all", not a column.
        if (property.equals("webSearchProduct")) {
            return "all";
        }

        //------------------------------ Orderpriority
        if (property.equals("ORDERPRIORITY_CODE")) {
            return "opr.prioritycode";
        }

        if (property.equals("REFERENCENUMBER_NUMBER")) {
            return "WORN.REFERENCENUMBER";
        }

        if (property.equals("REFERENCENUMBER_DESC")) {
            return "WORN.DESCRIPTION";
        }

        if (property.equals("OPPORTUNITY")) {
            return "A.OPPORTUNITY";
        }

        if (property.equals("DEBTOR_NAME")) {
            return "DEBTOR.NAME";
        }
        if (property.equals("DEBTOR_NUMBER")) {
            return "DEBTOR.CUSTOMERNUMBER";
        }
        if (property.equals("CONTACTPERS_NAME")) {
            return "CP.NAME";
        }
        if (property.equals("CONTACTPERS_NUMBER")) {
            return "CP.CONTACTPERSONNUMBER";
        }

        if (property.equals("BLOCK")) {
            return "A.BLOCKED";
        }

        if (property.equals("OFFER")) {
            return "A.OFFER";
        }

        if (property.equals("COMMUNICATION_METHOD_CODE")) {
            return "(SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID)";
        }

        if (property.equals("COMMUNICATION_METHOD_DESC")) {
            // The description subselect depends on the current session language, so the returned
            // SQL differs between sessions.
            return getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", "" + this.getSession().getCurrentLanguage().getID());
        }

        if (property.equals("SHIPMENT_TYPE_CODE")) {
            return "(SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID)";
        }

        if (property.equals("SHIPMENT_TYPE_DESC")) {
            return getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", "" + this.getSession().getCurrentLanguage().getID());
        }

        if (property.equals("DELIVERY_TERMS_CODE")) {
            return "(SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID)";
        }

        if (property.equals("DELIVERY_TERMS_DESC")) {
            return getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", "" + this.getSession().getCurrentLanguage().getID());
        }
        if (property.equals("ADDEDTOITEMPICKINGPOOL")) {
            return "A.ADDEDTOITEMPICKINGPOOL";
        }
        if (property.equals("pl.picklistnumber")) {
            return "pl.picklistnumber";
        }

        if (property.equals("creationtimestamp")) {
            // Truncating the timestamp makes a filter on a given day match any time during that
            // day.
            return "trunc(A.CREATIONTIMESTAMP)";  // compare only the date (not the time)
        }

        if (property.equals("creationuser_id")) {
            // Returns the creating user's name instead of the stored ID, so filter values must be
            // usernames.
            return "(select su.username from systemuser su where su.systemuser_id = A.Creationuser_Id)";
        }

        if (property.equals("PRIORITY_CODE")) {
            return "opr.prioritycode";
        }

        if (property.equals("SEQUENCENUMBER")) {
            return "opr.sequencenumber";
        }

        if (property.equals("APPROVALUSERNAME")) {
            return "approvalu.username";
        }

        if (property.equals("APPROVALFULLUSERNAME")    ) {
            return "approvalu.fullname";
        }

        if (property.equals("street")) {
            return "address1.street";
        }

        if (property.equals("street2")) {
            return "address1.street2";
        }

        if (property.equals("zipCode")) {
            return "address1.zipcode";
        }

        if  (property.equals("city") ) {
            return "address1.city";
        }

        if (property.equals("APPROVEDBYCUSTOMER")) {
            return "A.APPROVEDBYCUSTOMER";
        }
        
        if( property.equals("INTERNALSHIPPINGDATE")) {
            return "A.INTERNALSHIPPINGDATE";
        }

        if( property.equals("INTERNAL_PO_PRIORITY_CODE")) {
            return "POHOP.PRIORITYCODE";
        }
        
        if( property.equals("INTERNAL_PO_PRIORITY_NUMBER")) {
            return "POHOP.SEQUENCENUMBER";
        }
        
        if(property.equals("fullName")) {
        	return "C.FULLNAME";
        }

        if (property.equals("FROMSTOCK")) {
            // Maps to the same column as "deliverFrom".
            return "A.DELIVERFROM";
        }

        if (property.equals("DepotCode")) {
            // The depot is reached through the work order's route, so a work order without a route
            // yields null here.
            return "(select d.code from depot d, route r where d.depot_id = r.depot_id and r.route_id = A.ROUTE_ID)";
        }
        if (property.equals("DEPOTDESC")) {
            return "(select d.description from depot d, route r where d.depot_id = r.depot_id and r.route_id = A.ROUTE_ID)";
        }

        // Unknown property names always end here.
        throw new IllegalArgumentException("Wrong property : " + property);
    }

}
