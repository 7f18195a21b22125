package obvatia.dal.garment;

import obvatia.bl.contract.ContractService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder>
                               implements IPDWorkOrder  {

    private ContractService contractService;
    private DeliveryService deliveryService;
    /**
     * Dependent persistence delegates
     */
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDCustomer pdCustomer;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDNonBusinessDay pdNonBusinessDay;
    private IPDEmployee pdEmployee;
    private IPDStockQuantity pdStockQuantity;
    private IPDStockRoom pdStockRoom;
    private IPDStockRoomServicingBU pdStockRoomServicingBU;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDOrderPriority pdOrderPriority;
    private IPDSysUserProfile pdSysUserProfile;
    private IPDWEBUser pdWebUser;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDReasonCode pdReasonCode;
    private IPDAddress pdAddress;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    private IPDRoute pdRoute;
    private IPDDepot pdDepot;
    private IPDPlant pdPlant;
    private IPDWearer pdWearer;

    /**
     * MyQueries
     */
    private final String selectForLineNumber = this.getSelectForLineNumberStatement();


    /**
     * config unmodifieable constants
     */
    private static final String INSERT_WORKORDERSPLIT
    = new StringBuilder("insert into WORKORDERSPLIT( ")
        .append("WORKORDERSPLIT_ID,")
        .append("PARENTWORKORDER_ID,")
        .append("  CHILDWORKORDER_ID,")
        .append(" SYSTEMUSER_ID,")
        .append("TIMESTAMP").append(" )")
        .append(" values (")
        .append(getParams(5)).append(") ").
        toString();

    /**
     * The WORKORDERSPLIT_ID placeholder comes last, matching the WHERE clause, while the insert
     * binds it first.
     */
    private static final String UPDATE_WORKORDERSPLIT
    = "update WORKORDERSPLIT set " +
      " PARENTWORKORDER_ID=?,"
    + " CHILDWORKORDER_ID=?,"
    + "  SYSTEMUSER_ID = ?,"
    + " TIMESTAMP = ?"
    + " where " + "WORKORDERSPLIT_ID = ? ";

    private static final String REMOVE_WORKORDERSPLIT
    = "delete from WORKORDERSPLIT where WORKORDERSPLIT_ID=?";

    /**
     * Default constructor
     * @throws ServerArchipelException
     */
    public PDWorkOrder() throws ServerArchipelException, Exception {
        // The parent is set up before CREATE, STORE, REMOVE and the table names are assigned. The
        // statements below replace whatever the parent holds.
        super();
        // CREATE
        CREATE = new StringBuilder("insert into WORKORDER (")
                .append("WORKORDER_ID, WORKORDERNUMBER, WEAREREMPLOYMENT_LINK_ID, STATUS_ID,").
                append("BUSINESSUNIT_ID,ROUTE_ID,REQUESTDATE,ENTRYDATE,NEEDEDDATE,EXPECTEDCOMPLETEDATE, ").
                append("COMPLETIONDATE,REFERENCENUMBER,REMARK,CUSTOMEROWNED,BILLTOCUSTOMERRELATED, ").
                append("DELIVERFROM,ALLOWPHASEDELIVERY,LABELSPRINTED,EMBLEMPICKLISTPRINTED,PICKLISTPRINTED, ").
                append("CUSTOMER_LINK_ID,SYSTEMUSER_ID,TIMESTAMP,ORDERED,ORIGIN,PICKDATE,PICKUSER_ID,").
                append("AVAILABILITY,CREDITWORKORDER_ID,INVOICEHEADER_ID,DIRECTINVOICE, ").
                append("INVOICEBUSINESSUNIT_ID, DISTRIBUTIONPOINT_LINK_ID,AXAPTAVKONR, EXPORTED, EXPORTDATE, ").
                append("SLADELIVERYDATE, REASONCODE_ID, STARTRENTFROM, STARTRENTDATE, PLANTDEPARTMENT_ID, ").
                append("CREATIONUSER_ID, WEBUSER, REPLACEMENT, WORKORDERPRINTED, ACTIVATEREPLACEMENTFLAG, ").
                append("SALESPRICEDEFINED, INPROCESSATWORKSTATION_ID, INPROCESSSTARTED, CREATIONTIMESTAMP, DIALOG_ID, ").
                append("PROCESSINGSTOCKROOM_ID, WORKORDERPICKED, DRIVERSALES, TRUCK_ID, DRIVEREMPLOYEE_ID, ").
                append("ROUTECONTROL_ID, STOP_ID, ROUTESTOP_ID, EXPECTEDMOUNTINGDATE, MOUNTINGDATE, ").
                append("CONFIRMATIONDATE, MOUNTINGORDER_ID, MOUNTINGORDERSALES, STOPNUMBER, RESERVATIONTIMESTAMP, ").
                append("SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, LASTPRINTED_DATE, LASTPRINTEDSYSTEMUSER_ID, FIXEDSTOCKROOM, ").
                append("EXPRESSORDER, AVAILABILITYTIMESTAMP , WEBSALESNOTE, MOVEDWEAREREMPLOYMENTLINK_ID, ORDERPRIORITY_ID, ").
                append("WOREFERENCENUMBER_ID, SALESNOTEREADYFORINVOICING, EXTERNALPRINTTIMESTAMP, INTERNALPROCESSINGBU_ID, SUBTYPE ,").
                append("DEBTOR_ID, CONTACTPERSON_ID, COMMUNICATIONMETHOD_ID, OFFER, BLOCKED, ").
                append("BLOCKEDFORINVOICING, ALLOWPARTIALINVOICING, EXTERNALREMARK, DISCOUNTPERCENTAGE, RESPLAUNDRYEMPLOYEE_ID, SHIPMENTTYPE_ID, ").
                append("DELIVERYTERM_ID,  APPROVALUSER_ID, APPROVALTIMESTAMP, OPPORTUNITY, THEORETICALWEIGHT, ").
                append("TRANSPORTCOSTS, ADDEDTOITEMPICKINGPOOL, ADDTOPICKINGPOOLUSER_ID, ADDTOPICKINGPOOLTIMESTAMP, DELFROMPICKINGPOOLUSER_ID, ").
                append("DELFROMPICKINGPOOLTIMESTAMP, APPROVEDBYCUSTOMER, EXECUTEDBY, STOCKROOMTRANSFERTIMESTAMP, INTERNALSHIPPINGDATE, ").
                append("SHIPTO, SHIPTOSTOCKROOM_ID, DELIVERYPOINT_LINK_ID ) ").
                append("values (").
                append(getParams(110)).
                append(")").
                toString();

        // The SET list must keep the same column order as the object binding. WORKORDER_ID is
        // bound last for the WHERE clause. CREATIONTIMESTAMP and DIALOG_ID appear in CREATE but
        // not here, so they are written only on insert.
        STORE = "update WORKORDER set "
            + "WORKORDERNUMBER=?, WEAREREMPLOYMENT_LINK_ID=?, STATUS_ID=?,"
            +"BUSINESSUNIT_ID=?,ROUTE_ID=?,REQUESTDATE=?,ENTRYDATE=?,NEEDEDDATE=?,EXPECTEDCOMPLETEDATE=?, "
            +"COMPLETIONDATE=?,REFERENCENUMBER=?,REMARK=?,CUSTOMEROWNED=?,BILLTOCUSTOMERRELATED=?, "
            +"DELIVERFROM=?,ALLOWPHASEDELIVERY=?,LABELSPRINTED=?,EMBLEMPICKLISTPRINTED=?, "
            +"PICKLISTPRINTED=?,CUSTOMER_LINK_ID=?,SYSTEMUSER_ID=?,TIMESTAMP=?,ORDERED=?, "
            +"ORIGIN=?,PICKDATE=?,PICKUSER_ID=?,AVAILABILITY= ?,CREDITWORKORDER_ID=?,"
            +"INVOICEHEADER_ID=?,DIRECTINVOICE=?,INVOICEBUSINESSUNIT_ID = ?,DISTRIBUTIONPOINT_LINK_ID = ?, AXAPTAVKONR = ?, "
            + "EXPORTED = ?, EXPORTDATE = ?, "
            + "SLADELIVERYDATE = ?, REASONCODE_ID = ?, STARTRENTFROM = ?, STARTRENTDATE = ?, PLANTDEPARTMENT_ID = ?, "
            + "CREATIONUSER_ID = ?, WEBUSER = ?, REPLACEMENT = ?, WORKORDERPRINTED = ?, "
            + "ACTIVATEREPLACEMENTFLAG = ?, SALESPRICEDEFINED = ?, INPROCESSATWORKSTATION_ID = ?, "
            + "INPROCESSSTARTED = ?, "
            + "PROCESSINGSTOCKROOM_ID = ?, WORKORDERPICKED = ?, DRIVERSALES = ?, TRUCK_ID = ?, "
            + "DRIVEREMPLOYEE_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTESTOP_ID = ?, "
            + "EXPECTEDMOUNTINGDATE = ?, MOUNTINGDATE = ?, CONFIRMATIONDATE = ?, "
            + "MOUNTINGORDER_ID = ?, MOUNTINGORDERSALES = ?, STOPNUMBER = ?, RESERVATIONTIMESTAMP = ?, "
            + "SALESEMPLOYEE1_ID = ?, SALESEMPLOYEE2_ID = ?, LASTPRINTED_DATE = ?, LASTPRINTEDSYSTEMUSER_ID = ?, "
            + "FIXEDSTOCKROOM = ?, EXPRESSORDER = ?, AVAILABILITYTIMESTAMP = ?, "
            + "WEBSALESNOTE = ? , MOVEDWEAREREMPLOYMENTLINK_ID = ? , ORDERPRIORITY_ID = ?,"
            +" WOREFERENCENUMBER_ID = ?, SALESNOTEREADYFORINVOICING = ? , EXTERNALPRINTTIMESTAMP = ?,"
            +" INTERNALPROCESSINGBU_ID = ?, SUBTYPE = ? , DEBTOR_ID = ?, CONTACTPERSON_ID = ?, COMMUNICATIONMETHOD_ID = ?,"
            +" OFFER = ?, BLOCKED = ?, BLOCKEDFORINVOICING = ?, ALLOWPARTIALINVOICING = ?, EXTERNALREMARK = ?,"
            +" DISCOUNTPERCENTAGE = ?,  RESPLAUNDRYEMPLOYEE_ID = ?, SHIPMENTTYPE_ID = ?, DELIVERYTERM_ID = ? , "
            +"APPROVALUSER_ID = ?, APPROVALTIMESTAMP = ?, OPPORTUNITY = ?"
            + " , THEORETICALWEIGHT = ?, TRANSPORTCOSTS = ?, ADDEDTOITEMPICKINGPOOL = ?,"
            + "  ADDTOPICKINGPOOLUSER_ID = ?, ADDTOPICKINGPOOLTIMESTAMP = ?, DELFROMPICKINGPOOLUSER_ID = ?,"
            + " DELFROMPICKINGPOOLTIMESTAMP = ?, APPROVEDBYCUSTOMER = ?,"
            + "  EXECUTEDBY = ?,"
            + " STOCKROOMTRANSFERTIMESTAMP = ?, "
            + " INTERNALSHIPPINGDATE = ?, SHIPTO = ?, SHIPTOSTOCKROOM_ID = ?, DELIVERYPOINT_LINK_ID = ?"
            + " where WORKORDER_ID = ? ";

        REMOVE = "delete from WORKORDER where WORKORDER_ID = ? ";

        // FOR UPDATE locks the row while the last user and timestamp are read, so a concurrent
        // change can be detected before storing.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDER where WORKORDER_ID = ? for update ";

        TABLENAME = "WORKORDER";
        TABLENAME_ID = "WORKORDER_ID";

        // Each row lists one or more numbers followed by the column expression they map to. Only
        // the last entry of a row is a column; every entry before it is a row number. Rows share
        // numbers and expressions, so renumbering one entry means checking every row that uses it.
        additionalColumnsByRowNum = new Object[][]{
            {1 ,"A.status_id"},
            {4, 6, 5, "r.route_id"},
            {6, "r.drivingday_id"},
            {15, 7, 8, 33, "customer.customer_id"},
            {33, "stm.serviceteam_id" },
            {32, 9, 10 , "dpoint.distributionpoint_id"},
            {9, 10, "dept2.department_id"},
            {9, 10, 64, 65, 120, 66, "A.weareremployment_link_id"},
            {9, 10, "dp1.distributionpoint_id"},
            {9, 10, "dept1.department_id"},
            {26, "a.businessunit_id"},
            {31, "a.invoicebusinessunit_id"},
            {35, 36,"a.reasoncode_id"},
            {39, 40, "a.plantdepartment_id"},
            {50, 51, "bu3.businessunit_id"},
            {51, "pl.plant_id"},
            {55, 56, 57, "A.MOVEDWEAREREMPLOYMENTLINK_ID"},
            {58, 59, 60, 61, 62, "A.ORDERPRIORITY_ID"},
            // info dalla wear
            {64, 65, 120, 66, "C.wearer_id"},
            {64, 65, "C.DATEINACTIVE"},
            // info dal route
            {71, 72, "A.DRIVEREMPLOYEE_ID"},
            {73, 74, "A.TRUCK_ID"},
            {78, 79, "A.woreferencenumber_id"},
            {80, "a.internalprocessingbu_id"},
            {82, 83, "A.DEBTOR_ID"},
            {84, 85, "A.DELIVERYTERM_ID"},
            {86, 87, "A.SHIPMENTTYPE_ID"},
            {88, 89, "A.CONTACTPERSON_ID"},
            {92, 93, "A.COMMUNICATIONMETHOD_ID"},
            {109, 110, 111, 112, 113, "poh.purchaseorderheader_id"}

        };

    }    // class constructor

    /**
     * insert = recupero il numero
     * se ancora temporaneo (-999),
     * poi salvo le righe
     */
    @Override
    protected void actionsAfterCreatePO(WorkOrder obj) throws ServerArchipelException {
        WorkOrder wo = (WorkOrder) obj;
        // -999 marks a work order number not yet assigned. Only that exact value triggers the
        // number update; any other number, including zero, is kept as it is.
        if (wo.getWorkOrderNumber() == -999L) {
            this.updateWorkOrderNumber(wo);
        }
        // finto per gli id
        if (wo.getAllWorkOrderLines() != null
            && wo.getAllWorkOrderLines().size() > 0) {
            // Only the first line is linked back to the order. If it already has a work order,
            // that order just receives the new ID, so a line created before the insert points at
            // the saved row.
            if (((WorkOrderLine) wo.getAllWorkOrderLines().get(0)).getWorkOrder() == null) {
                ((WorkOrderLine) wo.getAllWorkOrderLines().get(0)).setWorkOrder(wo);
            }
            else {
                ((WorkOrderLine) wo.getAllWorkOrderLines().get(0)).getWorkOrder().setID(wo.getID());
            }
        }
        // The lines are stored after the header insert and after the number update, so they use
        // the ID the header received.
        this.genericStoreAll(wo.getID(), wo.getAllWorkOrderLines());
        // This runs after the lines are stored. Whatever it derives from the order then sees the
        // lines just written.
        this.updateWorkOrderExecutedBy(wo.getID());
    }
    /**
     * salva le righe e aggiorna l'esecutore
     * anche in caso di store
     */
    @Override
    protected void actionsAfterStorePO(WorkOrder obj) throws ServerArchipelException {
         // le parti le creo anche quando ho l' update
        WorkOrder wo = (WorkOrder) obj;         
         // Lines are stored on every update as well as on insert, so lines added since the last
         // save are written here too.
         this.genericStoreAll(wo.getID(),wo.getAllWorkOrderLines() );         
         // This is recomputed after each store for the same reason as on insert: the lines may
         // have changed.
         this.updateWorkOrderExecutedBy(wo.getID());
         
    }   
           
    /**
     * variante specifica
     * legge la condizione sullo status (flag booleano)
     * e restituisce la stringa OR e la stringa AND sul codice di status;
     * se richiesto la rimuove dal select
     */
    private ArrayList getStatusStrFromCondition(SelectionCriteria sc, String condStatus, String statusCode, boolean bremoveCond) {
        // A null criteria gives null, not an empty list. Callers must handle both null and a
        // two-element result.
        if ( sc == null) return(null);
        // If no condition exists for the flag field, this returns null and the criteria are left
        // untouched.
        SelectionCriteria.ConditionObject co = sc.getConditionForField(condStatus);
        ArrayList statusStrings = null;
        if ( co != null) {
            statusStrings =  new ArrayList();
            String strAND = "";
            String strOR  = "";

            // The condition value must be a Boolean. A null or non-Boolean value throws at this
            // cast or at unboxing.
            if ((Boolean)co.value) {
                // A true flag keeps only the status code. Its text is meant to be OR-ed with other
                // status filters.
                strOR = new StringBuilder(" (s.code = '").append(statusCode).append("')").toString();
            }
            else {
                // A false flag excludes the status code. Its text is meant to be AND-ed with other
                // filters.
                strAND = new StringBuilder ("( s.code <> '").append(statusCode).append("')").toString();
            }
            // The result always has the OR text at index 0 and the AND text at index 1. Exactly
            // one of the two is an empty string.
            statusStrings.add(strOR);
            statusStrings.add(strAND);
            // The condition is removed so that the generic select does not apply the flag field as
            // a plain column filter as well.
            if ( bremoveCond) sc.removeCondition(co);
        }
        return(statusStrings);
    }

}
