package obvatia.dal.garment;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {


    /** The pd work order line. */
    private IPDWorkOrderLine pdWorkOrderLine;

    /** The pd wearer employment. */
    private IPDWearerEmployment pdWearerEmployment;

    /** The pd customer. */
    private IPDCustomer pdCustomer;

    /** The pd employee. */
    private IPDEmployee pdEmployee;

    /** The pd sys user profile. */
    private IPDSysUserProfile pdSysUserProfile;

    /** The pd web user. */
    private IPDWEBUser pdWebUser;

    /** The select query to find the linenumber. */
    private final String selectForLineNumber = getSelectForLineNumberStatement();


    @Override
    public void loadInfo(final WorkOrder obj, final boolean logNoDataFoundException) throws ServerArchipelException {
        // A failed module lookup is logged and treated as "module absent", so the query is still
        // built and run, just without the line-number column.
        boolean hasAxapta = false;
        try {
            hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
        } catch (final Exception ex) {
            hasAxapta = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        // Line-number subselect appended only when the module is on, which shifts later columns;
        // loadInfo(stmt, obj, hasAxapta) gets the same flag so it reads the result set with the
        // matching layout.
        final String sql = new StringBuilder("SELECT A.WORKORDER_ID,\r\n")
                .append("       A.WORKORDERNUMBER,\r\n")
                .append("       A.WEAREREMPLOYMENT_LINK_ID,\r\n")
                .append("       A.STATUS_ID,\r\n")
                .append("       A.BUSINESSUNIT_ID,\r\n")
                .append("       A.ROUTE_ID,\r\n")
                .append("       A.REQUESTDATE,\r\n")
                .append("       A.ENTRYDATE,\r\n")
                .append("       A.NEEDEDDATE,\r\n")
                .append("       A.EXPECTEDCOMPLETEDATE,\r\n")
                .append("       A.COMPLETIONDATE,\r\n")
                .append("       A.REFERENCENUMBER,\r\n")
                .append("       A.REMARK,\r\n")
                .append("       A.CUSTOMEROWNED,\r\n")
                .append("       A.BILLTOCUSTOMERRELATED,\r\n")
                .append("       A.DELIVERFROM,\r\n")
                .append("       A.ALLOWPHASEDELIVERY,\r\n")
                .append("       A.LABELSPRINTED,\r\n")
                .append("       A.EMBLEMPICKLISTPRINTED,\r\n")
                .append("       A.PICKLISTPRINTED,\r\n")
                .append("       A.CUSTOMER_LINK_ID,\r\n")
                .append("       A.SYSTEMUSER_ID,\r\n")
                .append("       A.TIMESTAMP,\r\n")
                .append("       A.ORDERED,\r\n")
                .append("       A.ORIGIN,\r\n")
                .append("       A.PICKDATE,\r\n")
                .append("       A.PICKUSER_ID,\r\n")
                .append("       A.AVAILABILITY,\r\n")
                .append("       A.CREDITWORKORDER_ID,\r\n")
                .append("       A.INVOICEHEADER_ID,\r\n")
                .append("       A.DIRECTINVOICE,\r\n")
                .append("       A.INVOICEBUSINESSUNIT_ID,\r\n")
                .append("       A.DISTRIBUTIONPOINT_LINK_ID,\r\n")
                .append("       A.AXAPTAVKONR,\r\n")
                .append("       A.EXPORTED,\r\n")
                .append("       A.EXPORTDATE,\r\n")
                .append("       A.SLADELIVERYDATE,\r\n")
                .append("       A.REASONCODE_ID,\r\n")
                .append("       A.STARTRENTFROM,\r\n")
                .append("       A.STARTRENTDATE,\r\n")
                .append("       A.PLANTDEPARTMENT_ID,\r\n")
                .append("       A.CREATIONUSER_ID,\r\n")
                .append("       A.WEBUSER,\r\n")
                .append("       A.REPLACEMENT,\r\n")
                .append("       A.WORKORDERPRINTED,\r\n")
                .append("       A.ACTIVATEREPLACEMENTFLAG,\r\n")
                .append("       A.SALESPRICEDEFINED,\r\n")
                .append("       A.INPROCESSATWORKSTATION_ID,\r\n")
                .append("       A.INPROCESSSTARTED,\r\n")
                .append("       A.PROCESSINGSTOCKROOM_ID,\r\n")
                .append("       A.WORKORDERPICKED,\r\n")
                .append("       A.DRIVERSALES,\r\n")
                .append("       A.TRUCK_ID,\r\n")
                .append("       A.DRIVEREMPLOYEE_ID,\r\n")
                .append("       A.ROUTECONTROL_ID,\r\n")
                .append("       A.STOP_ID,\r\n")
                .append("       A.ROUTESTOP_ID,\r\n")
                .append("       A.EXPECTEDMOUNTINGDATE,\r\n")
                .append("       A.MOUNTINGDATE,\r\n")
                .append("       A.CONFIRMATIONDATE,\r\n")
                .append("       A.MOUNTINGORDER_ID,\r\n")
                .append("       A.MOUNTINGORDERSALES,\r\n")
                .append("       A.STOPNUMBER,\r\n")
                .append("       A.RESERVATIONTIMESTAMP,\r\n")
                .append("       A.SALESEMPLOYEE1_ID,\r\n")
                .append("       A.SALESEMPLOYEE2_ID,\r\n")
                .append("       A.LASTPRINTED_DATE,\r\n")
                .append("       A.LASTPRINTEDSYSTEMUSER_ID,\r\n")
                .append("       A.FIXEDSTOCKROOM,\r\n")
                .append("       A.EXPRESSORDER,\r\n")
                .append("       A.AVAILABILITYTIMESTAMP,\r\n")
                .append("       A.WEBSALESNOTE,\r\n")
                .append("       A.MOVEDWEAREREMPLOYMENTLINK_ID,\r\n")
                .append("       A.ORDERPRIORITY_ID,\r\n")
                .append("       STM.SERVICETEAM_ID,\r\n")
                .append("       A.WOREFERENCENUMBER_ID,\r\n")
                .append("       A.SALESNOTEREADYFORINVOICING,\r\n")
                .append("       A.EXTERNALPRINTTIMESTAMP,\r\n")
                .append("       A.INTERNALPROCESSINGBU_ID,\r\n")
                .append("       A.SUBTYPE,\r\n")
                .append("       A.DEBTOR_ID,\r\n")
                .append("       A.CONTACTPERSON_ID,\r\n")
                .append("       A.COMMUNICATIONMETHOD_ID,\r\n")
                .append("       A.OFFER,\r\n")
                .append("       A.BLOCKED,\r\n")
                .append("       A.BLOCKEDFORINVOICING,\r\n")
                .append("       A.ALLOWPARTIALINVOICING,\r\n")
                .append("       A.EXTERNALREMARK,\r\n")
                .append("       A.DISCOUNTPERCENTAGE,\r\n")
                .append("       A.RESPLAUNDRYEMPLOYEE_ID,\r\n")
                .append("       A.SHIPMENTTYPE_ID,\r\n")
                .append("       A.DELIVERYTERM_ID,\r\n")
                .append("       A.APPROVALUSER_ID,\r\n")
                .append("       A.APPROVALTIMESTAMP,\r\n")
                .append("       A.OPPORTUNITY,\r\n")
                .append("       A.CREATIONTIMESTAMP,\r\n")
                .append("       A.THEORETICALWEIGHT,\r\n")
                .append("       A.TRANSPORTCOSTS,\r\n")
                .append("       A.ADDEDTOITEMPICKINGPOOL,\r\n")
                .append("       A.ADDTOPICKINGPOOLUSER_ID,\r\n")
                .append("       A.ADDTOPICKINGPOOLTIMESTAMP,\r\n")
                .append("       A.DELFROMPICKINGPOOLUSER_ID,\r\n")
                .append("       A.DELFROMPICKINGPOOLTIMESTAMP,\r\n")
                .append("       A.APPROVEDBYCUSTOMER,\r\n")
                .append("       A.EXECUTEDBY,\r\n")
                .append("       A.STOCKROOMTRANSFERTIMESTAMP,\r\n")
                .append("       A.INTERNALSHIPPINGDATE,\r\n")
                .append("       A.SHIPTO,\r\n")
                .append("       A.SHIPTOSTOCKROOM_ID,\r\n")
                .append("       A.DELIVERYPOINT_LINK_ID,\n")
                .append(hasAxapta ? new StringBuilder(String.valueOf(selectForLineNumber)).append(",").toString() : "")
                .append(" \t\t  POH.PURCHASEORDERHEADER_ID,\r\n")
                .append("       POHOP.SEQUENCENUMBER,\r\n")
                .append("       POHOP.PRIORITYCODE,\n")
                .append(getCFsDescriptionSubSelect("poh.orderpriority_id", "orderpriority", String.valueOf(getSession().getCurrentLanguage().getID()))).append(",")
                .append(" \t\t\tPOHOP.PRIORITYCOLOR,\r\n")
                .append("       POHOP.PURCHASECATEGORY,")
                .append("       A.WEBORDERAPPROVALUSER, A.WEBORDERAPPROVALDATE, A.WEBORDERCANCELUSER, A.WEBORDERCANCELTIMESTAMP ")
                .append(" FROM WORKORDER A\r\n")
                .append("  LEFT OUTER JOIN CUSTOMER\r\n")
                .append("  LEFT OUTER JOIN SERVICETEAM STM\r\n")
                .append("    ON CUSTOMER.SERVICETEAM_ID = STM.SERVICETEAM_ID ON\r\n")
                .append(" A.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\r\n")
                .append("  LEFT JOIN PURCHASEORDERHEADER POH\r\n")
                .append("    ON A.REFERENCENUMBER = TO_CHAR(POH.PURCHASEORDERNUMBER)\r\n")
                .append("  LEFT JOIN ORDERPRIORITY POHOP\r\n")
                .append("    ON POH.ORDERPRIORITY_ID = POHOP.ORDERPRIORITY_ID\r\n")
                .append(" WHERE WORKORDER_ID = ?\n")
                .toString();

        // The connection comes from the current Transaction and is not closed here; only the
        // statement is released in the finally block.
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(sql);
            loadInfo(stmt, obj, hasAxapta);
        } catch (final SQLException ndfex) {
            // A no-data-found error is handled in one of two ways. When logNoDataFoundException is
            // true it goes to the general handler; otherwise it is rethrown as
            // NoDataFoundException so callers can react to a missing work order.
            if (ndfex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                if (logNoDataFoundException) {
                    ExceptionHandlerServer.handle(ndfex);
                } else {
                    throw new NoDataFoundException(new StringBuilder("\n").append(getResourceBundle().getString("msgDatabaseError"))
                            .append(" ").append(ndfex.getErrorCode()).append(".").toString(), ndfex.getMessage());
                }
            } else {
                // Every other SQL error goes to the general handler, as do the non-SQL exceptions
                // below.
                ExceptionHandlerServer.handle(ndfex);
            }
        } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
    @Override
    public void loadDetails(final WorkOrder po) throws ServerArchipelException {
        // -1 as the purchase order line ID means no specific line; the plain load takes the
        // non-issue path.
        loadDetails(po, false, -1);
    }
    @Override
    public void loadDetailsForIssue(final WorkOrder po) throws ServerArchipelException {
        loadDetails(po, true, -1);
    }
    
    @Override
    public void loadDetailsForIssue(WorkOrder po, long purchaseOrderLineID) throws ServerArchipelException {
        // Issue loading for a single purchase order line, with no sales mode, no purchase order ID
        // (-1), not linked and receive option 0.
        loadDetails(po, true, purchaseOrderLineID, false, -1, false, 0);
    }

    @Override
    public void loadDetailsForIssue(WorkOrder po, boolean linked, long purchaseOrderLineID, long purchaseOrderID, int poReceiveOption) throws ServerArchipelException {
        // The work order reference number is loaded once more after the full detail load.
        loadDetails(po, true, purchaseOrderLineID, false, purchaseOrderID, linked, poReceiveOption);
        if (po.getWorkOrderReferenceNumber() != null) {
            genericLoadInfo(po.getWorkOrderReferenceNumber());
        }
    }
    
    @Override
    public void loadDetailsForSales(final WorkOrder po) throws ServerArchipelException {
        // Sales loading uses the non-issue path, with no purchase order line or purchase order
        // (-1) and receive option 0.
        loadDetails(po, false, -1, true,-1, false, 0);
    }

    /**
     * Load details.
     * 
     * @param po
     *                       the po
     * @param forIssue
     *                       the for issue
     */
    private void loadDetails(final WorkOrder po, final boolean forIssue, final long purchaseOrderLineID) throws ServerArchipelException {
        // Fills the remaining arguments with neutral values: no sales mode, no purchase order
        // (-1), not linked, receive option 0.
        loadDetails(po, forIssue, purchaseOrderLineID, false, -1, false, 0);
    }

    /**
     * Load details.
     * 
     * @param po
     *                       the po
     * @param forIssue
     *                       the for issue
     */
    private void loadDetails(final WorkOrder po, final boolean forIssue, final long purchaseOrderLineID, boolean forSales, final long purcahseOrderID, final boolean linked, final int poReceiveOption) throws ServerArchipelException {
        WearerEmploymentLink wel;

        final WorkOrder workorder = po;
        // The non-issue path does not reload the header and relies on its fields already being set
        // on po. The issue path calls loadInfo first, so header fields used below are fresh.
        if (!forIssue) {
            // Lines are replaced wholesale by the loaded set; forSales is passed on to the line
            // loader.
            workorder.setAllWorkOrderLines(pdWorkOrderLine.loadAll(workorder.getID(), false, false, forSales));
        } else {
            loadInfo(po);
            // Issue lines can be narrowed to a purchase order line or purchase order; -1 is passed
            // by callers that want no such filter.
            workorder.setAllWorkOrderLines(pdWorkOrderLine.loadAllForIssue(workorder.getID(), purchaseOrderLineID,purcahseOrderID, linked,  poReceiveOption));
        }
        // The employment's own load can find no data. In that case a minimal Wearer is built from
        // the employment link's number, search name and name, so the work order still shows who it
        // is for.
        if (workorder.getWearerEmployment() != null) {
            try {
                pdWearerEmployment.loadWithoutWearerInventories(workorder.getWearerEmployment());
                genericLoad(workorder.getWearerEmployment().getWearer());
            } catch (final NoDataFoundException e) {
                wel = new WearerEmploymentLink(workorder.getWearerEmployment().getID());
                genericLoad(wel);
                final Wearer w = new Wearer();
                w.setWearerNumber(wel.getWearerNumber());
                w.setSearchName(wel.getWearerSearchName());
                w.setFullName(wel.getWearerName());
                workorder.getWearerEmployment().setWearer(w);
            }
        }
        // Status is always loaded; the work order is expected to carry one.
        genericLoad(workorder.getStatus());
        if (workorder.getRoute() != null) {
            genericLoadInfo(workorder.getRoute());
            genericLoadInfo(workorder.getRoute().getDrivingDay());
        }
        // The department must be set here, before the customer block. When the work order has no
        // customer of its own, the customer is taken from this department.
        if (workorder.getWearerEmployment() != null) {
            workorder.setDepartment(getDepartment(workorder.getWearerEmployment().getID()));
        }
        // The customer reference is replaced by the minimal work order view loaded by ID, and its
        // service team is then loaded from that object.
        if (workorder.getCustomer() != null) {
            workorder.setCustomer(pdCustomer.getCustomerMinimalInfoForWO(workorder.getCustomer().getID()));
            if (workorder.getCustomer() != null && workorder.getCustomer().getServiceTeam() != null) {
                genericLoadInfo(workorder.getCustomer().getServiceTeam());
            }
            // The service team read by the header query, through the customer join, is loaded
            // separately only when its ID is positive.
            if (workorder.getDTOServiceTeam() != null && workorder.getDTOServiceTeam().getID() > 0) {
                genericLoadInfo(new ServiceTeam(workorder.getDTOServiceTeam().getID()));
            }
        } else {

            // Without its own customer, the work order takes the customer of its wearer's
            // department, if there is one.
            if (workorder.getDepartment() != null && workorder.getDepartment().getCustomer() != null) {
                workorder.setCustomer(pdCustomer.getCustomerMinimalInfoForWO(workorder.getDepartment().getCustomer().getID()));
            }
            if (workorder.getCustomer() != null && workorder.getCustomer().getServiceTeam() != null) {
                genericLoadInfo(workorder.getCustomer().getServiceTeam());
            }

        }
        // The distribution point is loaded fully before its department, which is read from the
        // loaded point.
        if (workorder.getDistributionPoint() != null) {
            genericLoad(workorder.getDistributionPoint());
            genericLoadInfo(workorder.getDistributionPoint().getDepartment());
        }
        if (workorder.getCreditWorkOrder() != null) {
            load(workorder.getCreditWorkOrder());
        }
        if (workorder.getCreditWorkOrder() != null) {
            load(workorder.getCreditWorkOrder());
        }
        // The workstation currently processing the order is needed only for issue loading.
        if (forIssue && workorder.getInProcessAtWorkStation() != null) {
            genericLoadInfo(workorder.getInProcessAtWorkStation());
        }
        // Truck, driver, route control, stop and route stop are skipped when loading for issue.
        if (!forIssue) {
            if (workorder.getTruck() != null) {
                genericLoadInfo(workorder.getTruck());
            }
            if (workorder.getDriverEmployee() != null) {
                genericLoadInfo(workorder.getDriverEmployee());
            }
            if (workorder.getRouteControl() != null) {
                genericLoadInfo(workorder.getRouteControl());
            }
            if (workorder.getStop() != null) {
                genericLoadInfo(workorder.getStop());
            }
            if (workorder.getRouteStop() != null) {
                genericLoadInfo(workorder.getRouteStop());
            }
        }
        if (workorder.getProcessingStockRoom() != null) {
            genericLoad(workorder.getProcessingStockRoom());
        }
        if (workorder.getSalesEmployee1() != null) {
            genericLoadInfo(workorder.getSalesEmployee1());
        }
        if (workorder.getSalesEmployee2() != null) {
            genericLoadInfo(workorder.getSalesEmployee2());
        }
        // A creation user ID of 0 or less means none is recorded, so no employee lookup is made.
        if (workorder.getCreationUserID() > 0) {
            workorder.setEmployee(getEmployeeNameNumber(workorder.getCreationUserID(), workorder.getID()));
        }
        // Ranking is copied from the customer's ranking and needs the customer loaded above.
        if (workorder.getCustomer() != null && workorder.getCustomer().getCustomerRanking() != null) {
            workorder.setRanking(workorder.getCustomer().getCustomerRanking().getRanking());
        }
        if (workorder.getOrderPriority() != null) {
            genericLoad(workorder.getOrderPriority());
        }
        // The business unit is loaded either directly or through its DTO wrapper, whichever is
        // present. The invoice business unit below follows the same rule.
        if (workorder.getBusinessUnit() != null) {
            genericLoadInfo(workorder.getBusinessUnit());
        } else if (workorder.getDTOBusinessUnit() != null) {
            genericLoadInfo(workorder.getDTOBusinessUnit().getBusinessUnit());
        }
        if (workorder.getInvoiceBusinessUnit() != null) {
            genericLoadInfo(workorder.getInvoiceBusinessUnit());
        } else if (workorder.getDTOInvoiceBusinessUnit() != null) {
            genericLoadInfo(workorder.getDTOInvoiceBusinessUnit().getBusinessUnit());
        }
        if (workorder.getPlantDepartment() != null) {
            genericLoadInfo(workorder.getPlantDepartment());
        }

        if (workorder.getWorkOrderReferenceNumber() != null) {
            genericLoadInfo(workorder.getWorkOrderReferenceNumber());
        }
        if (workorder.getInternalProcessingBU() != null) {
            genericLoadInfo(workorder.getInternalProcessingBU());
        }
        // The debtor is a customer and is replaced by the same minimal customer view as the main
        // customer.
        if (workorder.getDebtor() != null) {
            workorder.setDebtor(pdCustomer.getCustomerMinimalInfoForWO(workorder.getDebtor().getID()));
        }
        if (workorder.getContactPerson() != null) {
            genericLoadInfo(workorder.getContactPerson());
        }
        if (workorder.getCommunicationMethod() != null) {
            genericLoadInfo(workorder.getCommunicationMethod());
        }
        if (workorder.getRespLaundryEmployee() != null) {
            genericLoadInfo(workorder.getRespLaundryEmployee());
        }
        if (workorder.getShipmentType() != null) {
            genericLoadInfo(workorder.getShipmentType());
        }
        if (workorder.getDeliveryTerms() != null) {
            genericLoadInfo(workorder.getDeliveryTerms());
        }
        // Maps the system user to an employee; a result of 0 or less means no employee is linked
        // and nothing is set.
        long empID = pdSysUserProfile.getEmployeeByID(workorder.getSystemUserID());
        if (empID > 0) {

            workorder.setSystemUserEmployee(pdEmployee.getEmployeeNameNumberDate(empID));

        }
        // Both the short name (false) and the full name (true) of the approval user are looked up
        // by ID, then the linked employee if there is one.
        if (workorder.getApprovalUser() != null) {
            workorder.getApprovalUser().setName(pdSysUserProfile.getUserNameByID(workorder.getApprovalUser().getID(), false));
            workorder.getApprovalUser().setFullName(pdSysUserProfile.getUserNameByID(workorder.getApprovalUser().getID(), true));
            empID = pdSysUserProfile.getEmployeeByID(workorder.getApprovalUser().getID());
            if (empID > 0) {

                workorder.setApprovalUserEmployee(pdEmployee.getEmployeeNameNumberDate(empID));

            }
        }
        // A web user is resolved first to a system user and then to an employee; a non-positive ID
        // at either step stops the lookup.
        if (workorder.getWebUserName() != null) {
            final long sysUserID = pdWebUser.getSystemUserByWebUser(workorder.getWebUserName());
            if (sysUserID > 0) {
                empID = pdSysUserProfile.getEmployeeByID(sysUserID);
                if (empID > 0) {
                    workorder.setWebUserEmployee(pdEmployee.getEmployeeNameNumberDate(empID));
                }
            }

        }
        // A missing ordering stockroom is only logged and does not fail the whole load. The false
        // argument is passed with the same intent.
        if (workorder.getCustomer() != null && workorder.getCustomer().getOrderingStockRoom() != null) {
            try {
                genericLoadInfo(workorder.getCustomer().getOrderingStockRoom(), false);
            } catch (final NoDataFoundException ndfe) {
                ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
            }
        }

        // A missing reason code is likewise only logged and the rest of the load is kept.
        if (workorder.getReasonCode() != null) {
            try {
                genericLoadInfo(workorder.getReasonCode(), false);
            } catch (final NoDataFoundException ndfe) {
                ExceptionHandlerServer.addToLogOnly(ndfe.getMessage());
            }
        }
    }

}
