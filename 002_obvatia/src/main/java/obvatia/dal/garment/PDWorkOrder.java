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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import java.sql.SQLException;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOOrderPriority;
import obvatia.util.ABSUtil;
import java.sql.Date;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.Employee;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import java.sql.Types;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.delivery.RouteStop;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.exceptions.NoDataFoundException;
import obvatia.dto.DTONumber;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.WarningException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.math.BigDecimal;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.util.Arrays;
import java.util.List;
import obvatia.exceptions.ExhaustedResultSetException;
import java.sql.Timestamp;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItemFlag;
import java.util.HashSet;
import java.util.Set;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.ProductGroup;
import java.sql.CallableStatement;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.garment.QuantityDTO;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VCreatePickListRscWoas;
import obvatia.bl.garment.VCreatePickListRscWops;
import obvatia.bl.garment.WorkOrderSplit;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.plant.Depot;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.garment.VCreatePickList;
import obvatia.util.SendReportsFromServer;
import obvatia.bl.HelperService;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.dto.ra.WorkOrderLineDTO;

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
        WorkOrder wo = obj;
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
            if (wo.getAllWorkOrderLines().get(0).getWorkOrder() == null) {
                wo.getAllWorkOrderLines().get(0).setWorkOrder(wo);
            }
            else {
                wo.getAllWorkOrderLines().get(0).getWorkOrder().setID(wo.getID());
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
        WorkOrder wo = obj;         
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

	@Override
	public ArrayList getCollectionForLeanliftExport(long[] poWO) {
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        WearerEmployment we = null;
        Wearer w = null;
        StringBuffer ids = new StringBuffer("");
		
 		for(int i = 0; i < poWO.length; i++) {
 			ids.append(poWO[i] + ", ");				
 		}
 		// The trailing -1 absorbs the last comma and keeps the IN list valid when poWO is empty.
 		// For example, {5, 7} gives "5, 7, -1".
 		ids.append("-1");
 		try {
			
			String sqlStatement = new StringBuilder()
			.append("select coalesce(c.legacycustomernumber, to_char(c.customernumber)), \n")
			.append("        coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber)),\n")
			.append("        w.wearernumber, wo.workordernumber,\n")
			.append("        coalesce(p.legacyproductcode, p.code), \n")
			.append("        pd.description, \n")
			.append("        coalesce(s.legacysizecode, s.code),\n")
			.append("        (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), \n")
			.append("        coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))\n")
			.append("          from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl\n")
			.append("          where wolx.workorderline_id = wolrx.workorderline_id and\n")
			.append("                wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and\n")
			.append("                sq.stockroomlocation_id = srl.stockroomlocation_id and\n")
			.append("                wolx.workorder_id = wo.workorder_id\n")
			.append("          group by wolx.workorder_id), rpad(' ', 24)), w.remark \n")
			.append("  from workorder wo, weareremployment we, wearer w, customer c, distributionpoint dip, department dep,\n")
			.append("        workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, \n")
			.append("        qualitygrade q, product p left outer join product_desc pd ")
			.append("on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s\n")
			.append("  where wo.weareremployment_link_id = we.weareremployment_id and\n")
			.append("        we.wearer_id = w.wearer_id and\n")
			.append("        w.customer_id = c.customer_id and\n")
			.append("        we.distributionpoint_id = dip.distributionpoint_id and\n")
			.append("        dip.department_id = dep.department_id and\n")
			.append("        wo.workorder_id = wol.workorder_id and\n")
			.append("        wol.workorderline_id = wolr.workorderline_id and\n")
			.append("        wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and\n")
			.append("        srpg.qualitygrade_id = q.qualitygrade_id and\n")
			.append("        wol.product_link_id = p.product_id and\n")
			.append("        wol.sizedefinition_link_id = s.sizedefinition_id and\n")
			.append("        p.recordpassivestock = 'Y' and\n")
			.append("        p.active = 'Y' and\n")
			.append("        p.volumeunits > 0 and\n")
			.append("        wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0 AND wo.WorkOrder_ID IN (") 
			.append          (ids.toString())   
			.append(")\n")
			.append("  group by wo.workorder_id, \n")
			.append("        c.legacycustomernumber, c.customernumber,\n")
			.append("        dep.legacydepartmentcode, dep.departmentnumber, \n")
			.append("        w.wearernumber, wo.workordernumber,\n")
			.append("        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment, w.remark\n")
			.append("union all\n")
			.append("select coalesce(c.legacycustomernumber, to_char(c.customernumber)), \n")
			.append("        coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber)), \n")
			.append("        0, wo.workordernumber, \n")
			.append("        coalesce(p.legacyproductcode, p.code), \n")
			.append("        pd.description, \n")
			.append("        coalesce(s.legacysizecode, s.code),\n")
			.append("        (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), \n")
			.append("        coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))\n")
			.append("          from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl\n")
			.append("          where wolx.workorderline_id = wolrx.workorderline_id and\n")
			.append("                wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and\n")
			.append("                sq.stockroomlocation_id = srl.stockroomlocation_id and\n")
			.append("                wolx.workorder_id = wo.workorder_id\n")
			.append("          group by wolx.workorder_id), rpad(' ', 24)),'' \n")
			.append("  from workorder wo, distributionpoint dip, department dep, customer c,\n")
			.append("        workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, \n")
			.append("        qualitygrade q,  product p left outer join product_desc pd ")
			.append("on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s\n")
			.append("  where nvl(wo.weareremployment_link_id, 0) = 0 and\n")
			.append("        wo.distributionpoint_link_id = dip.distributionpoint_id and\n")
			.append("        dip.department_id = dep.department_id and\n")
			.append("        dep.customer_id = c.customer_id and\n")
			.append("        wo.workorder_id = wol.workorder_id and\n")
			.append("        wol.workorderline_id = wolr.workorderline_id and\n")
			.append("        wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and\n")
			.append("        srpg.qualitygrade_id = q.qualitygrade_id and\n")
			.append("        wol.product_link_id = p.product_id and\n")
			.append("        wol.sizedefinition_link_id = s.sizedefinition_id and\n")
			.append("        p.recordpassivestock = 'Y' and\n")
			.append("        p.active = 'Y' and\n")
			.append("        p.volumeunits > 0 and\n")
			.append("        wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0 ")
			
			.append(" AND wo.WorkOrder_ID IN (")
			.append(ids.toString()) 
			.append(")\n")
			
			.append("  group by wo.workorder_id, \n")
			.append("        c.legacycustomernumber, c.customernumber,\n")
			.append("        dep.legacydepartmentcode, dep.departmentnumber, \n")
			.append("        wo.workordernumber,\n")
			.append("        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment\n")
			.append("order by 1, 2, 3, 4, 5, 7\n")
			.append("        \n")
			.append("        ")
			.toString();
			
		// The ID list is concatenated into the SQL text, so only the two language IDs are bound.
		// The second branch picks work orders with no wearer employment (null or 0), returns 0 as
		// the wearer number and an empty remark. Rows are sorted by customer, department, wearer,
		// work order number, product and size.
		stmt = con.prepareStatement(sqlStatement);
		// There is one language placeholder per branch of the UNION ALL, so both get the same
		// language ID. The first binds the product_desc join of the wearer branch, the second that
		// of the branch without a wearer.
		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, getSession().getCurrentLanguage().getID());
		// Only lines with a positive open quantity (ordered minus cancelled minus filled) on
		// active passive-stock products with volume units appear.
		rs = stmt.executeQuery();
		
		
		while (rs.next()) {
			WorkOrder wo = new WorkOrder();
			wo.setCustomer(new Customer()); 
			wo.getCustomer().setLegacyCustomerNumber(rs.getString(1));
			wo.setDepartment(new Department());
			wo.getDepartment().setLegacyDepartmentCode(rs.getString(2));
			// Column 3 is the wearer number, or 0 for work orders without a wearer.
			we = new WearerEmployment (rs.getLong(3));
			wo.setWorkOrderNumber(rs.getLong(4));
			wo.setLineNumber(rs.getString(5));
			// Columns are stored by position: 6 is the product description, 7 the size code, 9 the
			// summed reserved quantity and 10 the location.
			wo.setRemark(rs.getString(6));
			wo.setWebUserName(rs.getString(7));
			// Column 8 is 'N' for a new-garment quality grade, otherwise 'G', so replacement is
			// true only for new-garment rows.
			wo.setReplacement(rs.getString(8).equals("N") ? true : false);
			wo.setDeliverFrom(rs.getLong(9));
			// Column 10 is the smallest row code plus location code, each padded to 12 characters.
			// It is 24 spaces when the work order has no stock location.
			wo.getCustomer().setLegalName(rs.getString(10));
			w = new Wearer ();
			w.setRemark(rs.getString(11));
			we.setWearer(w);
			wo.setWearerEmployment(we);
			al.add(wo);
		}
		
 		} catch (Exception e) {
 			// Errors are only logged, so the caller gets whatever rows were read before the
 			// failure, possibly an empty list.
 			ExceptionHandlerServer.handleWithLogOnly(e, "");
 		}
 		finally {
 			try {
 				// Only the result set and statement are closed here; the connection from
 				// Transaction is not closed.
 				DbUtils.close(rs, stmt);
 			} catch (Exception e) {
 				ExceptionHandlerServer.handleWithLogOnly(e, "");
 			}
 		}
 		return al;
	}
	
	/**
	 * Builds a SQL condition from each non-null status array, taking the entry at index 0 for
	 * operator 10 and at index 1 otherwise. Empty entries are skipped, and an all-empty input
	 * returns "".
	 */
	private String getStatusSelectSQL(ArrayList statusArrays, int relOperator) {
		String s = "";
		// operator 10 takes the first condition of each array and joins with OR, others the second with AND
		int idx = relOperator == 10 ? 0 : 1;
		String relOpStr = (relOperator == 10 ? " OR " : " AND ");
		Iterator it = statusArrays.iterator();
		ArrayList statusArray = null;
		while (it.hasNext()) {
			statusArray = (ArrayList) it.next();
			if (statusArray != null && !statusArray.get(idx).equals("")) {
				// The separator goes only between conditions. For example, with operator 10 and
				// first entries "a", "" and "b", the result is "a OR b".
				if (!s.equals("")) s = s.concat(relOpStr);
				s = s.concat((String) statusArray.get(idx));
			}
		}
		return s;
	}

	/**
	 * Retrieves the mounting orders for the status control, restricted to the current business unit and the
	 * stockrooms servicing it.
	 * 
	 * @param sc
	 *            SelectionCriteria
	 * @return java.util.ArrayList of mounting orders with the field processingStockroom filled in.
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getMountingOrdersForStatusControl(SelectionCriteria sc) throws ServerArchipelException {

		// Get connection
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;

		try {
			// test for retrieveDataOption
			byte retrieveDataOption = 0;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("retrieveDataOption");
				if (co != null) {
					retrieveDataOption = ((Byte) (co.value)).byteValue();
					sc.removeCondition(co);
				}
			}// if sc != null

			// get variables
			Language lang = getSession().getCurrentLanguage();
			BusinessUnit bu = getSession().getCurrentBusinessUnit();

			if (logger.isDebugEnabled()) {
				logger.debug("getMountingOrdersForStatusControl: buID=" + bu.getID() + ", sc=" + sc);
			}
			// select
			String sqlColumns =
					" A.WORKORDER_ID," + "\r\n" + "                       A.WORKORDERNUMBER," + "\r\n" + "                       A.NEEDEDDATE," + "\r\n"
							+ "                       A.EXPECTEDCOMPLETEDATE," + "\r\n" + "                       A.REFERENCENUMBER," + "\r\n"
							+ "                       A.AVAILABILITY," + "\r\n" + "                       A.ORIGIN," + "\r\n"
							+ "                       A.WORKORDERPRINTED," + "\r\n" + "                       A.DELIVERFROM," + "\r\n"
							+ "                       A.EXPECTEDMOUNTINGDATE," + "\r\n" + "                       A.MOUNTINGDATE," + "\r\n"
							+ "                       A.CONFIRMATIONDATE," + "\r\n" + "                       A.COMPLETIONDATE," + "\r\n"
							+ "                       A.CREATIONUSER_ID," + "\r\n" + "                       A.SYSTEMUSER_ID," + "\r\n"
							+ "                       A.TIMESTAMP," + "\r\n" + "                       A.REASONCODE_ID," + "\r\n"
							+ "                       RC.CODE," + "\r\n" + "                       (select RCDESC.DESCRIPTION" + "\r\n"
							+ "                          from REASONCODE_DESC RCDESC" + "\r\n" + "                         where RCDESC.REASONCODE_ID = RC.REASONCODE_ID" + "\r\n"
							+ "                           and RCDESC.LANGUAGE_ID = ?) rcdesc," + "\r\n" + "                       A.CUSTOMER_LINK_ID," + "\r\n"
							+ "                       CUSTOMER.CUSTOMERNUMBER," + "\r\n" + "                       CUSTOMER.NAME," + "\r\n"
							+ "                       CUSTOMER.SERVICETEAM_ID," + "\r\n" + "                       STM.CODE stmcode," + "\r\n"
							+ "                       STM.DESCRIPTION," + "\r\n" + "                       A.DISTRIBUTIONPOINT_LINK_ID," + "\r\n"
							+ "                       P.DISTRIBUTIONPOINTNUMBER," + "\r\n" + "                       P.DESCRIPTION pdesc," + "\r\n"
							+ "                       P.DEPARTMENT_ID," + "\r\n" + "                       DEPT2.DEPARTMENTNUMBER," + "\r\n"
							+ "                       DEPT2.DESCRIPTION deptdesc," + "\r\n" + "                       A.STATUS_ID," + "\r\n"
							+ "                       S.STATUSTYPE," + "\r\n" + "                       S.CODE scode," + "\r\n" + "                       (select STDESC.DESCRIPTION" + "\r\n"
							+ "                          from STATUS_DESC STDESC" + "\r\n" + "                         where STDESC.STATUS_ID = S.STATUS_ID" + "\r\n"
							+ "                           and STDESC.LANGUAGE_ID = ?) stdesc," + "\r\n" + "                       A.ROUTE_ID," + "\r\n"
							+ "                       R.ROUTENUMBER," + "\r\n" + "                       R.DESCRIPTION rdesc," + "\r\n"
							+ "                       R.DRIVINGDAY_ID," + "\r\n" + "                       (select DDESC.DESCRIPTION" + "\r\n"
							+ "                          from DAY_DESC DDESC" + "\r\n" + "                         where DDESC.DAY_ID = R.DRIVINGDAY_ID" + "\r\n"
							+ "                           and DDESC.LANGUAGE_ID = ?) daydesc," + "\r\n" + "                       A.PLANTDEPARTMENT_ID," + "\r\n"
							+ "                       PLD.CODE pldcode," + "\r\n" + "                       PLD.DESCRIPTION plddesc," + "\r\n"
							+ "                       (select min(WOL.WORKORDERLINE_ID)" + "\r\n" + "                          from WORKORDERLINE WOL" + "\r\n"
							+ "                         where WOL.WORKORDER_ID = A.WORKORDER_ID" + "\r\n"
							+ "                           and WOL.PURCHASEORDERLINE_ID is not null) wol," + "\r\n" + "                       A.BILLTOCUSTOMERRELATED,"
							+ "\r\n" + "                       A.CUSTOMEROWNED," + "\r\n" + "                       A.ALLOWPHASEDELIVERY," + "\r\n"
							+ "                       A.STOPNUMBER," + "\r\n" + "                       A.PROCESSINGSTOCKROOM_ID," + "\r\n"
							+ "                       SR.CODE srcode," + "\r\n" + "                       SR.NAME srname," + "\r\n"
							+ "                       BU2.BUSINESSUNIT_ID," + "\r\n" + "                       BU2.CODE bu2code," + "\r\n"
							+ "                       PL.PLANT_ID," + "\r\n" + "                       PL.CODE plcode," + "\r\n" + "                       CR.RANKING,"
							+ "\r\n" + "                       A.WORKORDERPICKED," + "\r\n" + "                       A.OPPORTUNITY," + "\r\n"
							+ "                       ADDRESS1.ADDRESS_ID," + "\r\n" + "                       ADDRESS1.STREET," + "\r\n"
							+ "                       ADDRESS1.STREET2," + "\r\n" + "                       ADDRESS1.ZIPCODE," + "\r\n"
							+ "                       ADDRESS1.CITY ";

			// from
			String sqlFromWhere =
					" FROM WORKORDER a " + "\n" + "     LEFT OUTER JOIN route r ON a.route_id = r.route_id " + "\n"
							+ "     LEFT OUTER JOIN ( customer     \t\t\t\t\t\t\t\t\t\t LEFT OUTER JOIN customerranking cr on customer.customerranking_id = cr.customerranking_id   \t\t\t\t\t\t\t\t\t\t) ON A.customer_link_id = customer.customer_id "
							+ "\n" + "     LEFT OUTER JOIN serviceteam stm ON customer.serviceteam_id = stm.serviceteam_id " + "\n"
							+ "     LEFT OUTER JOIN distributionpoint p ON a.distributionpoint_link_id = p.distributionpoint_id " + "\n"
							+ "     LEFT OUTER JOIN department dept2 ON dept2.department_id = p.department_id " + "\n"
							+ "     LEFT OUTER JOIN plantdepartment pld ON a.plantdepartment_id = pld.plantdepartment_id " + "\n"
							+ "     LEFT OUTER JOIN (stockroom sr join (businessunit bu2 join plant pl on bu2.plant_id = pl.plant_id ) on sr.managedbybu_id = bu2.businessunit_id) ON a.processingstockroom_id = sr.stockroom_id "
							+ "\n" + "  left outer join (select wo1.workorder_id,\n" + "                          a1.address_id,\n" + "                          a1.street,\n"
							+ "                          a1.street2,\n" + "                          a1.zipcode,\n" + "                          a1.city\n"
							+ "                     from address                a1,\n" + "                          distributionpoint      dip1,\n"
							+ "                          distributionpoint_link dipl1,\n" + "                          deliverypoint          dp1,\n"
							+ "                          workorder              wo1\n" + "                    where wo1.distributionpoint_link_id =\n"
							+ "                          dipl1.distributionpoint_link_id\n" + "                      and dipl1.distributionpoint_id =\n"
							+ "                          dip1.distributionpoint_id\n" + "                      and dip1.deliverypoint_id = dp1.deliverypoint_id\n"
							+ "                      and dp1.deliveryaddress_id = a1.address_id\n" + "                      and wo1.origin in (10, 11)\n"
							+ "                      ) address1 on address1.workorder_id = A.workorder_id" + "\n"
							+ "     , STATUS s, REASONCODE rc, businessunit bu " + "\n" + "WHERE a.status_id = s.status_id " + "\n"
							+ "      AND a.reasoncode_id = rc.reasoncode_id " + "\n" + "      AND a.businessunit_id = bu.businessunit_id AND " + "\n";

			// where
			String condition1 = " a.businessunit_id = ? " + "\n";
			String condition2 =
					" EXISTS (SELECT 1 FROM stockroomsservicingbu srb, stockroom stk " + "\n"
							+ "                   WHERE srb.stockroom_id = stk.stockroom_id " + "\n" + "                         AND stk.managedbybu_id = ? " + "\n"
							+ "                         AND srb.businessunit_id = a.businessunit_id) AND ((EXISTS (SELECT 1 FROM stockroom WHERE a.processingstockroom_id = stockroom.stockroom_id AND stockroom.managedbybu_id = ? )) or a.processingstockroom_id is null)"
							+ "\n";
			switch (retrieveDataOption) {
				case 1:
					sqlFromWhere += condition2;
					break;
				case 2:
					sqlFromWhere += condition1;
					break;
				default:
					sqlFromWhere += "(" + condition1 + " OR " + condition2 + ")";
					break;
			}
			// add the status conditions
			// first put all conditions in a helper ArrayList
			ArrayList statusArrays = new ArrayList(8);
			String sqlConditionStatusesAND = "";
			String sqlConditionStatusesOR = "";
			statusArrays.add(getStatusStrFromCondition(sc, "statusnew", "10", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress", "20", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress", "15", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statuswithpriority", "25", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statuscomplete", "30", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statuscancelled", "40", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statusWaitingForApproval", "05", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statusNotAvailable", "12", true));

			// then split the conditions in that ArrayList for criteria 'OR' (10) and for criteria 'AND' (9)
			sqlConditionStatusesOR = getStatusSelectSQL(statusArrays, 10);
			sqlConditionStatusesAND = getStatusSelectSQL(statusArrays, 9);
			// and append each result
			if (!sqlConditionStatusesOR.equals("")) {
				sqlFromWhere += " AND ( " + sqlConditionStatusesOR + ")";
			}
			if (!sqlConditionStatusesAND.equals("")) {
				sqlFromWhere += " AND ( " + sqlConditionStatusesAND + ")";
			}

			SelectionCriteria.ConditionObject co = null;

			if (sc != null) {
				// conditions for stockroomsel and wo_deptnumber and wo_deptname
				// since here are just aliases instead of the real field
				// names, the persistencedelegatehelper cannot create the correct sql

				// stockroom
				co = sc.getConditionForField("stockroomsel");
				if (co != null) {
					long stockRoomID = (Long) (co.value);
					sqlFromWhere +=
							" AND ( (A.PROCESSINGSTOCKROOM_ID = " + stockRoomID + ") " + "       OR " + "       (nvl(A.PROCESSINGSTOCKROOM_ID, 0) = 0 AND "
									+ "            exists (select 1 from workorderline wl , workorderlinereservation wolr, " + "                           stockreservationpergrade srg , stockdefinitionperitem sdi "
									+ "             where wl.workorder_id = a.workorder_id " + "                   and wolr.workorderline_id  = wl.workorderline_id  "
									+ "                   and wolr.stockreservationpergrade_id  = srg.stockreservationpergrade_id "
									+ "                   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id " + "                   and  sdi.stockroom_id = " + stockRoomID
									+ ") " + "        ) " + "     ) ";

					sc.removeCondition(co);
				} // if co != null

				// alias of DEPARTMENT.DEPARTMENTNUMBER
				co = sc.getConditionForField("wo_deptnumber");
				String stmp = "";
				if (co != null) {
					// the value is passed as a quoted SQL string literal with its quotes doubled
					stmp =
							" AND " + getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", co.relOperator, "'" + co.value.toString().replace("'", "''") + "'");
					sc.removeCondition(co);
					sqlFromWhere += stmp;
				}

				// alias of DEPARTMENT.DESCRIPTION
				co = sc.getConditionForField("wo_deptname");
				stmp = "";
				if (co != null) {
					// quotes in the value are doubled so they stay inside the SQL string literal
					stmp =
							" AND " + getOneWhereClause("wo_deptname", "dept2.description", co.relOperator, "'" + co.value.toString().replace("'", "''") + "'");
					sc.removeCondition(co);
					sqlFromWhere += stmp;
				}
			} // if

			// test if there are criteria to be added
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlFromWhere = sqlFromWhere.concat(" AND " + sqlWhere);
			}
			String sqlStatement = "select " + sqlColumns + sqlFromWhere;

			if (logger.isDebugEnabled()) {
				logger.debug("getMountingOrdersForStatusControl: sqlStatement=" + sqlStatement);
			}

			String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "A.WORKORDER_ID", this, sqlStatement);
			stmt = con.prepareStatement(sqlToEx);

			// bind variables
			int idx = 1;
			if (!isCountSelect(sc)) {
				stmt.setLong(idx++, lang.getID());
				stmt.setLong(idx++, lang.getID());
				stmt.setLong(idx++, lang.getID());
			} // if query for counting rows is retrieved, then don't set this variables since this does not
			// appear in the query for counting rows !!

			// set parameters for retrieveDataOption
			switch (retrieveDataOption) {
				case 1:
					stmt.setLong(idx++, bu.getID());
					stmt.setLong(idx++, bu.getID());
					break;
				case 2:
					stmt.setLong(idx++, bu.getID());
					break;
				default:
					stmt.setLong(idx++, bu.getID());
					stmt.setLong(idx++, bu.getID());
					stmt.setLong(idx++, bu.getID());
					break;
			}

			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}
			doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			WorkOrder workorder = null;

			long id = -1;

			// for a count select just return the number of rows
			if (isCountSelect(sc)) {
				if (rs.next()) {
					al.add(Long.valueOf(rs.getLong(1)));
					return al;
				}
			}

			while (rs.next()) {
				// create WO
				idx = 1;
				workorder = new WorkOrder(rs.getLong(idx++));
				// set workorder number
				workorder.setWorkOrderNumber(rs.getLong(idx++));
				// set required at date -> Berechnungstag
				workorder.setNeededDate(rs.getDate(idx++));
				// set needed date -> Needed date
				workorder.setExpectedCompleteDate(rs.getDate(idx++));
				// set reference number
				workorder.setReferenceNumber(rs.getString(idx++));
				// set availability -> DELREL
				workorder.setAvailability(rs.getInt(idx++));
				// set work order type
				workorder.setOrigin(rs.getInt(idx++));
				// set printed field
				workorder.setWorkOrderPrinted("Y".equals(rs.getString(idx++)));
				// setDeliverFrom
				workorder.setDeliverFrom(rs.getLong(idx++));
				workorder.setExpectedMountingDate(rs.getDate(idx++));
				workorder.setMountingDate(rs.getDate(idx++));
				workorder.setConfirmationDate(rs.getDate(idx++));
				workorder.setCompletionDate(rs.getDate(idx++));
				workorder.setCreationUserID(rs.getLong(idx++));
				workorder.setSystemUserID(rs.getLong(idx++));
				workorder.setTimestamp(rs.getTimestamp(idx++));
				// reason code
				workorder.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				workorder.getReasonCode().setCode(rs.getString(idx++));
				workorder.getReasonCode().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
				// customer
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setCustomer(new Customer(id));
					workorder.getCustomer().setNumber(rs.getLong(idx++));
					workorder.getCustomer().setName(rs.getString(idx++));
				} else {
					idx++;
					idx++;
				}
				// service team
				if (workorder.getCustomer() != null) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						workorder.getCustomer().setServiceTeam(new ServiceTeam(id));
						workorder.getCustomer().getServiceTeam().setCode(rs.getString(idx++));
						workorder.getCustomer().getServiceTeam().setDescription(rs.getString(idx++));
					} else {
						idx++;
						idx++;
					}
				} else
					idx++;
				// distribution point
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setDistributionPoint(new DistributionPoint(id));
					workorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
					workorder.getDistributionPoint().setDescription(rs.getString(idx++));
				} else {
					workorder.setDistributionPoint(null);
					idx++;
					idx++;
				}
				// department
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setDepartment(new Department(id));
					workorder.getDepartment().setNumber(rs.getLong(idx++));
					workorder.getDepartment().setDescription(rs.getString(idx++));
				} else {
					workorder.setDepartment(null);
					idx++;
					idx++;
				}
				// status
				workorder.setStatus(new Status(rs.getLong(idx++)));
				workorder.getStatus().setStatusType(rs.getString(idx++));
				workorder.getStatus().setCode(rs.getString(idx++));
				workorder.getStatus().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
				// Route
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setRoute(new Route(id));
					workorder.getRoute().setRouteNumber(rs.getInt(idx++));
					workorder.getRoute().setDescription(rs.getString(idx++));
					workorder.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
					workorder.getRoute().getDrivingDay().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
				} else {
					idx++;
					idx++;
					idx++;
					idx++;
				}
				// plant department
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setPlantDepartment(new PlantDepartment(id));
					workorder.getPlantDepartment().setCode(rs.getString(idx++));
					workorder.getPlantDepartment().setDescription(rs.getString(idx++));
				} else {
					workorder.setPlantDepartment(null);
					idx++;
					idx++;
				}
				// exists purchaseorder's number
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setExistPurchaseOrder(true);
				} else {
					workorder.setExistPurchaseOrder(false);
				}
				// bill to customer related
				workorder.setBillToCustomerRelated("Y".equals(rs.getString(idx++)));
				// customer owned
				workorder.setCustomerOwned("Y".equals(rs.getString(idx++)));
				// allow phased delivery
				workorder.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
				// stop number
				int stopNr = rs.getInt(idx++);
				if (!rs.wasNull()) {
					workorder.setStopNumber(stopNr);
				} else {
					workorder.setStopNumber(null);
				}
				// processing stockroom
				long ID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					StockRoom sr = new StockRoom(ID);
					sr.setCode(rs.getString(idx++));
					sr.setName(rs.getString(idx++));
					// the businessunit
					ID = rs.getLong(idx++);
					BusinessUnit bu2 = new BusinessUnit(ID);
					bu2.setCode(rs.getString(idx++));
					// and the plant of the businessunit
					ID = rs.getLong(idx++);
					Plant plant = new Plant(ID);
					plant.setCode(rs.getString(idx++));
					// set the plant
					bu2.setPlant(plant);
					// at least set the businessunit
					sr.setManagedByBU(bu2);
					workorder.setProcessingStockRoom(sr);
				} else {
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
					idx++;
				}
				// customerranking
				String ranking = rs.getString(idx++);
				if (!rs.wasNull() && workorder.getCustomer() != null) {
					workorder.getCustomer().setCustomerRanking(new CustomerRanking(-1));
					workorder.getCustomer().getCustomerRanking().setRanking(ranking);
				} // if
					// order picked
				workorder.setWorkOrderPicked("Y".equals(rs.getString(idx++)));
				// opportunity
				workorder.setOpportunity(rs.getString(idx++));
				// deliveryaddress
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					workorder.setDeliveryAddress(new Address(id));
					workorder.getDeliveryAddress().setStreet(rs.getString(idx++));
					workorder.getDeliveryAddress().setStreet2(rs.getString(idx++));
					workorder.getDeliveryAddress().setZipCode(rs.getString(idx++));
					workorder.getDeliveryAddress().setCity(rs.getString(idx++));
				} else {
					idx += 4;
				}

				// get picklist numbers for the order
				// only for work orders of origin 10
				if (workorder.getOrigin() == 10) {
					// get pick lists
					ArrayList woPickList = getPickListsForWorkOrder(workorder.getID(), null);
					for (int i = 0; i < woPickList.size(); i++) {
						PickList pl = (PickList) woPickList.get(i);

						if (pl.getStatus().getID() == AppServer.getInstance().getStatusID("PL", "60", getSession().getLocale())) {
							workorder.setHistoryPickListNumbers((workorder.getHistoryPickListNumbers() == null ? "" : workorder.getHistoryPickListNumbers())
									+ pl.getPicklistNumber() + ", ");
						} else {
							workorder.setActivePickListNumbers((workorder.getActivePickListNumbers() == null ? "" : workorder.getActivePickListNumbers()) + pl
									.getPicklistNumber() + ", ");
						}

					} // for

					if (workorder.getHistoryPickListNumbers() != null) {
						workorder.setHistoryPickListNumbers(workorder.getHistoryPickListNumbers().substring(0, workorder.getHistoryPickListNumbers().length() - 2));
					}
					if (workorder.getActivePickListNumbers() != null) {
						workorder.setActivePickListNumbers(workorder.getActivePickListNumbers().substring(0, workorder.getActivePickListNumbers().length() - 2));
					}
				} // if

				al.add(workorder);
			} // while (rs.next())

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			// close statement and resultset
			DbUtils.close(rs, stmt);
		} // finally

		return al;
	}// getMountingOrdersForStatusControl

	@Override
	public ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		Language language = getSession().getCurrentLanguage();
		
		PreparedStatement 						 stmt					= null;
		ResultSet 								 rs 					= null;
		ArrayList<DTOWorkOrderSalesNotesTable>   al 					= null;
		
		PreparedStatement 						 stmtCentral 			= null;
		ResultSet 								 rsCentral 				= null;
		ArrayList<DTOWorkOrderSalesNotesTable>   alCentral 				= null;
		
		boolean fromsalesnote = false;
		boolean justSalesOrCreditNotes = false;
		boolean BUOrInvoiceBU = false;
		
		int settingEmblemsOnSalesNote = 0; // Needed to know what the total net amount has to be.
		try {
			settingEmblemsOnSalesNote = AppServer.getIntSettingValue("EMBLEMSONSALESNOTE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
				
		boolean hasSalesForce = false;
		try {
			hasSalesForce = AppServer.getInstance().hasModule("SALESFORCE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		if (sc != null && sc.getConditionForField("justSalesOrCreditNotes") != null) {
			justSalesOrCreditNotes = true;
			sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
		}
				
		boolean forPickListNumber = false;
		if (sc != null && sc.getConditionForField("pl.picklistnumber") != null) {
			forPickListNumber = true;
		}
	
		//Specialized condition
		long wearerID = -1;
		if (sc != null && sc.getConditionForField("wearer") != null) {
			wearerID = ((Long)sc.getConditionForField("wearer").value).longValue();
		}// check wearer
		
		final boolean filterOnPriorityCode = sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null;

		fromsalesnote = sc != null && ((sc.getConditionForField("fromsalesnote")) != null);

		try {
			String sqlStatement = new StringBuilder(512).append("SELECT ")
				.append("A.WORKORDER_ID,A.WORKORDERNUMBER,")
				.append("A.WEAREREMPLOYMENT_LINK_ID,A.STATUS_ID,A.BUSINESSUNIT_ID,A.ROUTE_ID,")
				.append("A.REQUESTDATE,A.ENTRYDATE,A.NEEDEDDATE,A.EXPECTEDCOMPLETEDATE,A.COMPLETIONDATE,")
				.append("A.REFERENCENUMBER, A.REMARK,A.CUSTOMEROWNED,A.BILLTOCUSTOMERRELATED,A.DELIVERFROM,")
				.append("A.ALLOWPHASEDELIVERY,A.LABELSPRINTED,A.EMBLEMPICKLISTPRINTED,A.PICKLISTPRINTED,")
				.append("A.CUSTOMER_LINK_ID,A.SYSTEMUSER_ID,A.TIMESTAMP, ")
				.append("S.CODE,")
				// StatusDesc
				.append(getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS"))
				.append(" AS STATUSDESC , ")
				// SequenceNumber
				.append(!fromsalesnote ? "B.SEQUENCENUMBER, " : "0, ")
				// RouteNumber, RouteDescription
				.append("R.ROUTENUMBER,R.DESCRIPTION, A.ORDERED, A.ORIGIN, ")
				.append("A.PICKDATE, A.PICKUSER_ID, ")
				.toString();
				
			// WearerID, WearerNumber, WearerName
			// Using null values to avoid joins
			String cols = "C.WEARER_ID, C.WEARERNUMBER, C.FULLNAME, "; 
			if (fromsalesnote) {
				cols = " null, null, null, "; 
			}
			
			sqlStatement += cols;
			
			sqlStatement += " R.drivingday_id, "
				.concat(getCFsDescriptionSubSelect("r.drivingday_id", "day"))
				.concat(", ")
				.concat("customer.name,")
				.concat("A.INVOICEHEADER_ID ,")
				.concat("invoiceheader.invoicenumber, ")
				.concat("A.distributionpoint_link_id, dpoint.description, dpoint.distributionpointnumber,  ")
				.concat(" p.department_id, dept.departmentnumber, dept.description, ")
				.concat(" A.DIRECTINVOICE, A.CREDITWORKORDER_ID, ")
				.concat(justSalesOrCreditNotes ? "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, " : "0 as creditnn, ")
				.concat(" A.INVOICEBUSINESSUNIT_ID, customer.Customernumber, ")
				.concat(" A.REASONCODE_ID, RC.CODE, ").concat(getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", String.valueOf(language.getID())))
				.concat(",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED, ")
				.concat(" A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES , ")
				.concat("(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)")
				.concat(", A.STOPNUMBER ")
				.concat(", A.SALESEMPLOYEE1_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 ")
				.concat(", A.SALESEMPLOYEE2_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 ")
				.concat(", A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID ")
				.concat(", A.AVAILABILITY, A.DRIVERSALES ");
			
			cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER ";
			if (fromsalesnote) {
				cols = ", null, null "; // Searchname
			}
			
			sqlStatement += cols;
			
			sqlStatement += ", A.FIXEDSTOCKROOM, A.EXPRESSORDER "
				.concat(", S.STATUSTYPE, S.FACTORYDESCRIPTION ")
				.concat(", A.AVAILABILITYTIMESTAMP, RC.INVENTORYTRIGGER, A.PROCESSINGSTOCKROOM_ID, ");

			// Processing stockroom: code;name;managed by BU;BU code;plant code
			sqlStatement += " (SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE  || ';' || P.CODE\n"
					.concat("          FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P\n")
					.concat("         WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID \n")
					.concat("           AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = P.Plant_Id) ");

			sqlStatement += ", A.REPLACEMENT, A.ORDERPRIORITY_ID, A.WOREFERENCENUMBER_ID"
					+ ", WORN.REFERENCENUMBER, WORN.DESCRIPTION ";
			
			
			if (sc != null && ((sc.getConditionForField("fromsalesnote")) != null)) {
				// Used in sales notes
				sqlStatement += ", " // SalesPrice (Product + Service)
				 .concat("(SELECT SUM(ROUND(WOL.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS ) ")
				 .concat(" * (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED))  ")
				 .concat("  FROM WORKORDERLINE WOL ")
				 .concat(" WHERE WOL.WORKORDER_ID = A.WORKORDER_ID) ");

				 if (settingEmblemsOnSalesNote == 1) {
				 	// Amount of the emblems on the work order lines
					sqlStatement += ", ".concat("(SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100,\n")
							.concat("                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n")
							.concat("          FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE\n")
							.concat("          WHERE WOL.WORKORDER_ID=A.WORKORDER_ID\n")
							.concat("          AND WOLE.WORKORDERLINE_ID= WOL.WORKORDERLINE_ID\n")
							.concat("          AND WOLE.PRODUCT_ID IS NOT NULL\n")
							.concat("          AND WOLE.SIZEDEFINITION_ID IS NOT NULL) ")
							;
				 }
			
				// add columns for values needed to change currency decimals
				sqlStatement += ", CR.CODE, CR.DECIMALS ";
				sqlStatement += ", ".concat("opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor ");
				sqlStatement += ", ".concat(getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", String.valueOf(language.getID()))).concat(" ");
				
				
				if (hasSalesForce) {
					sqlStatement += ", A.OPPORTUNITY ";
				}
								
				fromsalesnote = true;
				sc.removeCondition(sc.getConditionForField("fromsalesnote"));
			}
			
			sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID ".concat((hasTrade() ? (
				",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER" // DebtorName, DebtorNumber
				.concat(" from customer debtor where debtor.customer_id=a.debtor_id),\n   A.CONTACTPERSON_ID,\n ") // Contactpersonnumber, Contactpersonname
				.concat(" (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER")
				.concat(" from contactperson cp where a.contactperson_id = cp.contactperson_id),A.COMMUNICATIONMETHOD_ID")
				.concat(", (SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), ")
				.concat(getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", String.valueOf(language.getID()))).concat(" ")
				.concat(",A.SHIPMENTTYPE_ID")
				.concat(", (SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), ")
				.concat(getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", String.valueOf(language.getID()))).concat(" ")
				.concat(", A.DELIVERYTERM_ID, (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), ")
				.concat(getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", String.valueOf(language.getID()))).concat(" ")
				.concat(", A.THEORETICALWEIGHT, A.TRANSPORTCOSTS") // theoreticalWeight, transportCosts
				) : (
						"") ))
						
				.concat(", A.BLOCKEDFORINVOICING, A.ALLOWPARTIALINVOICING, A.EXTERNALREMARK, A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID ")
			;


			if (hasTrade() && fromsalesnote) {
				sqlStatement += 
					(", (SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL" +
					 " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), " +
					 "(SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL" +
					 " WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) ");
			}

			// Active PickListNumbers
			if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(58)) {
				sqlStatement += new StringBuilder(512)
						.append(" , (SELECT ")
						.append(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)")
						.append(" picklistnumber ")
						.append("  FROM ")
						.append("  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id ")
						.append("  FROM PICKLIST           PL, ")
						.append("       PICKLISTLINE       PLL, ")
						.append("       PICKLISTLINEORIGIN PLO, ")
						.append("       WORKORDERLINE      WOL, ")
						.append("       WORKORDER          B, ")
						.append("       STATUS S ")
						.append(" WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID ")
						.append("   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID ")
						.append("   AND UPPER(PLO.BASELINETABLE) = '").append("WORKORDERLINE").append("'")
						.append("   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = '").append("PL")
						.append("' AND S.CODE <> '").append("40")
						.append("' AND S.CODE <> '").append("60").append("'")
						.append("   AND PLO.BASELINETYPE = B.ORIGIN ")
						.append("   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ")
						.append("   AND WOL.WORKORDER_ID = B.WORKORDER_ID ")
						.append(isOracle112Compatible() ? "" : "order by picklistnumber desc")
						.append(") x ")
						.append("   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id")
						.append(" group by A.WORKORDER_ID) ")
						.toString();
			} else {
				sqlStatement += " ,null ";
			}
			
			// Completed PickListNumbers
			if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(61)) {
				sqlStatement += new StringBuilder(512)
						.append(" , (SELECT ")
						.append(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)")
						.append(" picklistnumber ")
						.append("  FROM ") 
						.append("  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id ")
						.append("  FROM PICKLIST           PL, ")
						.append("       PICKLISTLINE       PLL, ") 
						.append("       PICKLISTLINEORIGIN PLO, ")
						.append("       WORKORDERLINE      WOL, ")
						.append("       WORKORDER          B, ")
						.append("       STATUS S ")
						.append(" WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID ")
						.append("   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID ")
						.append("   AND UPPER(PLO.BASELINETABLE) = '").append("WORKORDERLINE").append("'")
						.append("   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = '")
						.append("PL").append("' AND S.CODE = '")
						.append("60").append("'")
						.append("   AND PLO.BASELINETYPE = B.ORIGIN ")
						.append("   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ")
						.append("   AND WOL.WORKORDER_ID = B.WORKORDER_ID ")
						.append(isOracle112Compatible() ? "" : "order by picklistnumber desc")
						.append(") x ")
						.append("   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id")
						.append(" group by A.WORKORDER_ID) ")
						.toString();
			} else {
				sqlStatement += " ,null ";
			}
			
			//  Creation User and TimeStamp
			sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP ";

			sqlStatement += " FROM WORKORDER A "
				.concat("    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ")
			;
			
			sqlStatement += "    left outer join WOREFERENCENUMBER WORN on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID "
			;

			if (fromsalesnote) {
				sqlStatement += "    left outer join (customer join CURRENCY CR on CR.CURRENCY_ID = customer.CURRENCY_ID )on A.customer_link_id = customer.customer_id "
				;
			} else {
				sqlStatement += "    left outer join customer on A.customer_link_id = customer.customer_id "
				;
			}

			if (fromsalesnote || filterOnPriorityCode) {
				sqlStatement += "    LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ";
			}

			sqlStatement += "    left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id "
			;
			
			// Wearer
			if (!fromsalesnote) {
				sqlStatement += "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID "
				.concat("    left outer join  ")
				.concat("          ( weareremployment BB left outer join wearer C  ")
				.concat("                           on BB.wearer_id = C.wearer_id ) ")
				.concat("          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ")
				;
			}
			sqlStatement += "    left outer join (  distributionpoint_link dpoint left outer join "
				.concat("              ( distributionpoint p left outer join department dept  ")
				 .concat("                   on dept.department_id = p.department_id ) ")
				 .concat("                  on dpoint.distributionpoint_id = p.distributionpoint_id ) ")
				 .concat("    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ")
				;
			
			if (forPickListNumber) {
				sqlStatement += ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";
			}

			// Status
			sqlStatement += ", STATUS S, REASONCODE RC "
					.concat("WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ");
			

			if (sc != null && ((sc.getConditionForField("BUOrInvoiceBU")) != null)) {
				BUOrInvoiceBU = true;
				sqlStatement += new StringBuilder(256)
						.append(" and (A.BUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ")
						.toString()
						;
				sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));

			}

			if (sc != null && ((sc.getConditionForField("all_notes")) != null)) {
				sqlStatement += new StringBuilder(256)
						.append(" and (A.ORIGIN = ").append(String.valueOf(6))
						.append(" OR A.ORIGIN = ").append(String.valueOf(7))
						.append(" ) ")
						.toString()
						;
				sc.removeCondition(sc.getConditionForField("all_notes"));

			} 
			boolean existStatusCond = false;
			String statusCode = "";
			if (sc != null && ((sc.getConditionForField("status_new")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
				sc.removeCondition(sc.getConditionForField("status_new"));
				if (co != null && ((String) co.value).equals("Y")) {
					statusCode += new StringBuilder(256)
							.append("  S.CODE = '")
							.append("10")
							.append("' ")
							.toString()
							;

					existStatusCond = true;
				}
			}

			if (sc != null && ((sc.getConditionForField("status_inprogress")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
				sc.removeCondition(sc.getConditionForField("status_inprogress"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append(" S.CODE = '")
							.append("15")
							.append("' OR S.CODE = '")
							.append("20")
							.append("' OR S.CODE = '")
							.append("25")
							.append("'")
							.toString()
							;
				}
			}
			
			Date completedDate = null;
			if (sc != null && ((sc.getConditionForField("status_completed")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
				sc.removeCondition(sc.getConditionForField("status_completed"));
				if (co != null && ((String) co.value).equals("Y")) {
					co = sc.getConditionForField("completeddate");
					if (co != null) {
						completedDate = (Date) co.value;
						sc.removeCondition(co);
					}
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append(" (S.CODE = '")
							.append("30")
							.append("'")
							.append(completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "")
							.append(")")
							.toString()
							;
				}
			}
			if (sc != null && ((sc.getConditionForField("status_cancelled")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
				sc.removeCondition(sc.getConditionForField("status_cancelled"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append(" S.CODE = '")
							.append("40")
							.append("'")
							.toString()
							;
				}
			}
			if (sc != null && ((sc.getConditionForField("status_waitingforapproval")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitingforapproval");
				sc.removeCondition(sc.getConditionForField("status_waitingforapproval"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append(" S.CODE = '")
							.append("05")
							.append("'")
							.toString()
							;

				}
				
			}
			if (sc != null && ((sc.getConditionForField("status_waitForApprove")) != null)) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
				sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += new StringBuilder(256)
							.append("  S.CODE = '")
							.append("05")
							.append("' ")
							.toString()
							;

				}
				
			}
			
			if (existStatusCond) {
				sqlStatement += new StringBuilder(256)
					.append(" and (  ")
					.append(statusCode)
					.append("  ) ")
					.toString()
					;
			}
			
			// SalesEmployee1
			SelectionCriteria.ConditionObject co = null;
			if (sc != null && ((sc.getConditionForField("salEmp1.number")) != null)) {
				co = sc .getConditionForField("salEmp1.number");
				if (co != null) {
					sqlStatement += new StringBuilder(256)
							.append(" AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = ")
							.append(getSession().getCurrentBusinessUnit().getPlant().getID())
							.append(" AND ").append(getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.relOperator, new StringBuilder("'").append(co.value.toString().replace("'", "''")).append("'").toString()))
							.append(" ) ")
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("salEmp1.number"));
				}
			} // salesemployee1.name
			if (sc != null && ((sc.getConditionForField("salEmp1.name")) != null)) {
				co = sc .getConditionForField("salEmp1.name");
				if (co != null) {
					sqlStatement += new StringBuilder(256)
							.append(" AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = ")
							.append(getSession().getCurrentBusinessUnit().getPlant().getID())
							.append(" AND ").append(getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.relOperator, new StringBuilder("'").append(co.value.toString().toUpperCase().replace("'", "''")).append("' )").toString()))
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("salEmp1.name"));
				}
			}
			

			// SalesEmployee2
			if (sc != null && ((sc.getConditionForField("salEmp2.number")) != null)) {
				co = sc .getConditionForField("salEmp2.number");
				if (co != null) {
					sqlStatement += new StringBuilder(256)
							.append(" AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = ")
							.append(getSession().getCurrentBusinessUnit().getPlant().getID())
							.append(" AND ").append(getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.relOperator, new StringBuilder("'").append(co.value.toString().replace("'", "''")).append("'").toString()))
							.append(" ) ")
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("salEmp2.number"));
				}
			}
			
			if (sc != null && ((sc.getConditionForField("salEmp2.name")) != null)) {
				co = sc .getConditionForField("salEmp2.name");
				if (co != null) {
					sqlStatement += new StringBuilder(256)
							.append(" AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE  E.PLANT_ID = ")
							.append(getSession().getCurrentBusinessUnit().getPlant().getID())
							.append(" AND ").append(getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.relOperator, new StringBuilder("'").append(co.value.toString().toUpperCase().replace("'", "''")).append("' )").toString()))
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("salEmp2.name"));
				}
			}
			
			boolean hasWebSearchProduct = false;
			Object webSearchProduct = null;
			if (sc != null && ((sc.getConditionForField("webSearchProduct")) != null)) {
				co = sc .getConditionForField("webSearchProduct");
				if (co != null) {
					hasWebSearchProduct = true;
					webSearchProduct = co.value;
					sqlStatement += new StringBuilder(256)
							.append("AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n")
							.append("          FROM WORKORDERLINE WOL\n")
							.append("         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n")
							.append("          AND WOL.PRODUCT_LINK_ID = ?")
							.append(")")
							.toString()
							;

					sc.removeCondition(sc.getConditionForField("webSearchProduct"));
				}
			}
	      

			setRetrieveDataOption((byte) 0);
			if (sc != null) {
			  co = sc.getConditionForField("retrieveDataOption");
				if (co != null) {
					setRetrieveDataOption((Byte)co.value);
					sc.removeCondition(co);
				}
			}
			
			boolean skipRetrieveDataOption = false;
			if (sc != null) {
				co = sc.getConditionForField("skipRetrieveDataOption");
				if (co != null) {
					skipRetrieveDataOption = (Boolean)co.value;
			    sc.removeCondition(co);
				}
			}	
			
			if (!skipRetrieveDataOption) {			
				if (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) {
					sqlStatement += new StringBuilder()
						.append(" AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?) ")
						.append(" AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)").toString()
							;
				} else {
					sqlStatement += new StringBuilder()
							.append(" AND A.businessunit_id = ? ").toString()
							;
				}
			} 

			int notesInvoiceStatus = -1;
			if (sc != null) {
				co = sc.getConditionForField("notesInvoiceStatus");
				if (co != null) {
					notesInvoiceStatus = (Integer) co.value;
					sc.removeCondition(co);
				}
			}	
			

			// Add PickListNumber condition at the end, it is already in the criteria
			if (forPickListNumber) {
				sqlStatement += "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID "
						.concat("   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID ")
						.concat("   AND UPPER(PLO.BASELINETABLE) = '").concat("WORKORDERLINE").concat("' ")
						.concat("   AND PLO.BASELINETYPE = A.ORIGIN ")
						.concat("   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ")
						.concat("   AND WOL.WORKORDER_ID = A.WORKORDER_ID ");
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(
						new StringBuilder().append(" AND ").append(sqlWhere).toString()
						);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, language.getID());
			stmt.setLong(i++, language.getID());
			if (BUOrInvoiceBU) {
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			}
			
			if (completedDate != null) {
				stmt.setDate(i++, completedDate);
			}
			
			if (hasWebSearchProduct) {
				stmt.setObject(i++, webSearchProduct);
			}
			
			if (!skipRetrieveDataOption) {	
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());

				if (getRetrieveDataOption() == 1) {
					stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				} 			
			}
			
			if (sqlWhere != null) {
				doBindVariables(i++, stmt, sc);
			}

			rs = stmt.executeQuery();
			
			al = new ArrayList<DTOWorkOrderSalesNotesTable>(rs.getFetchSize());
	    
			if (wearerID > 0 && hasCentralStock()) {
				String sqlStatementCentral =
						"SELECT WO.WORKORDER_ID, S.STOCKROOM_ID, S.CODE STOCKCODE, S.NAME, BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE "
						+ " FROM "
						+ "WORKORDER WO, "
						+ "STOCKROOM S, "
						+ "BUSINESSUNIT BU, "
						+ "PLANT P, "
						+ "WEAREREMPLOYMENT WE "
						+ " WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
						+ " AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
						+ " AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID "
						+ " AND P.PLANT_ID = BU.PLANT_ID "
						+ " AND WE.WEARER_ID = ?";

				stmtCentral = con.prepareStatement(sqlStatementCentral);
				stmtCentral.setLong(1, wearerID);
		
				rsCentral = stmtCentral.executeQuery();

				 // Processing stockrooms of the wearer's work orders
				alCentral = new ArrayList<DTOWorkOrderSalesNotesTable>();
				while (rsCentral.next()) {
				   int j = 1;
				   DTOWorkOrderSalesNotesTable wo = new DTOWorkOrderSalesNotesTable(rsCentral.getLong(j++));
				   j++; // stockroom_id
				   wo.setProcessingStockRoomCode(rsCentral.getString(j++));
				   wo.setProcessingStockRoomName(rsCentral.getString(j++));
				   alCentral.add(wo);
				}
				rsCentral.close();
				stmtCentral.close();
			}
	    
			while (rs.next()) {
				long id = rs.getLong(1);
				DTOWorkOrderSalesNotesTable workorder = new DTOWorkOrderSalesNotesTable(id);
				workorder.setWorkOrderNumber(rs.getLong(2));

				long businessUnitID = rs.getLong(5);
				if (!rs.wasNull()) {
					workorder.setBusinessUnitID(businessUnitID);
				}

				long routeID = rs.getLong(6);
				if (!rs.wasNull()) {
					workorder.setRouteID(routeID);
				}

				workorder.setRequestDate(rs.getDate(7));
				workorder.setEntryDate(rs.getDate(8));
				workorder.setNeededDate(rs.getDate(9));
				workorder.setExpectedCompleteDate(rs.getDate(10));
				workorder.setCompletionDate(rs.getDate(11));
				workorder.setReferenceNumber(rs.getString(12));
				workorder.setRemark(rs.getString(13));
				workorder.setDeliverFrom(rs.getLong(16));
				workorder.setPickListPrinted(rs.getString(20).equals("Y"));

				long customerID = rs.getLong(21);
				if (!rs.wasNull()) {
					workorder.setCustomerName(rs.getString(38));
					workorder.setCustomerID(customerID);
				}
				workorder.setSystemUserID(rs.getLong(22));
				workorder.setTimestamp(rs.getTimestamp(23));
				workorder.setStatusCode(rs.getString(24));
				if (workorder.getRouteID() > 0) {
					workorder.setRouteNumber(rs.getInt(27));
					long d = rs.getLong(36);
					DTOCodeDesc dto = new DTOCodeDesc(d);
					dto.setDescription(rs.getString(37));
					workorder.setDTODrivingDay(dto);
				}
				workorder.setOrigin(rs.getInt(30));
				rs.getLong(39); 
				if (!rs.wasNull()) {
					workorder.setInvoiceHeaderNumber(rs.getLong(40));
				}
							        
				long distributionPointID = rs.getLong(41);
				if (!rs.wasNull()) {
					DTOCodeDesc distrib = new DTOCodeDesc(distributionPointID);
					distrib.setDescription(rs.getString(42));
					distrib.setCode(String.valueOf(rs.getLong(43)));
					workorder.setDTODistributionPoint(distrib);
					long departmentID = rs.getLong(44);
					if (!rs.wasNull()) {
						DTOCodeDesc d = new DTOCodeDesc(departmentID);
						d.setCode(String.valueOf(rs.getLong(45)));
						d.setDescription(rs.getString(46));
						workorder.setDTODepartment(d);
					}
				} else {
					workorder.setDTODistributionPoint(null);
				}
				workorder.setDirectInvoice(rs.getString(47).equals("Y"));
				rs.getLong(48); //creditworkorder
				if (justSalesOrCreditNotes && !rs.wasNull()) {
					workorder.setCreditWorkOrderNumber(rs.getLong(49)); // creditnotenumber
				}
				
				long invoiceBusinessUnit = rs.getLong(50);
				if (!rs.wasNull()) {
					workorder.setInvoiceBusinessUnitID(invoiceBusinessUnit);
				}
				if (workorder.getCustomerName() != null) {
					workorder.setCustomerNumber(rs.getLong(51));
				}

				DTOCodeDesc reasonC = new DTOCodeDesc(rs.getLong(52));
				reasonC.setCode(rs.getString(53));
				reasonC.addDescription(new DescriptionObject('X', language,rs.getString(54)));
				workorder.setDTOReasonCode(reasonC);
				
				workorder.setWorkOrderPicked("Y".equals(rs.getString(57)));
				
				rs.getLong(58);
				if (!rs.wasNull()) {
					workorder.setMountingOrderNumber(rs.getLong(60));
				}
				workorder.setMountingOrderSales("Y".equals(rs.getString(59)));
				rs.getLong(62);
				if (!rs.wasNull()) {
					String salEmployee = rs.getString(63);
			
					int pos = salEmployee.lastIndexOf("*");
					long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos), 0);
					String salName = salEmployee.substring(pos + 1);
					workorder.setSalesEmployee1Name(salName);
					workorder.setSalesEmployee1Number(salNumber);
				}
				
				rs.getLong(64);
				if (!rs.wasNull()) {
					String salEmployee = rs.getString(65);
					int pos = salEmployee.lastIndexOf("*");
					long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos), 0);
					String salName = salEmployee.substring(pos + 1);
					workorder.setSalesEmployee2Name(salName);
					workorder.setSalesEmployee2Number(salNumber);
				}
				workorder.setAvailability(rs.getInt(68));
				workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(69)));
				if (alCentral != null && alCentral.size() > 0) {
					int index = alCentral.indexOf(workorder);
					if (index >= 0) {
						DTOWorkOrderSalesNotesTable wo = alCentral.get(index);
						workorder.setProcessingStockRoomName(wo.getProcessingStockRoomName());
						workorder.setProcessingStockRoomCode(wo.getProcessingStockRoomCode());
						alCentral.remove(index);
					}
				}
				workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
				
				int idx = 78;
				rs.getLong(idx++);
				if (!rs.wasNull()) {
					String stockroomDetails = rs.getString(idx++);
					
					int pos1 = stockroomDetails.indexOf(';');
					int pos2 = stockroomDetails.indexOf(';', pos1 + 1);
					workorder.setProcessingStockRoomCode(stockroomDetails.substring(0, pos1));
					workorder.setProcessingStockRoomName(stockroomDetails.substring(pos1 + 1, pos2));
					int pos3 = stockroomDetails.indexOf(';', pos2 + 1);
					workorder.setProcessingStockRoomManagedByBUID(Long.parseLong(stockroomDetails.substring(pos2 + 1, pos3)));
				} else {
					idx++; // stockroom details
				}	

				idx++; // REPLACEMENT
				long opId = rs.getLong(idx++);
				if (rs.wasNull()) {workorder.setDTOOrderPriority(null);} else {
					workorder.setDTOOrderPriority(new DTOOrderPriority(opId));
				}
				
				long woRefId = rs.getLong(idx++);
				if (rs.wasNull()) {workorder.setDTOWorkOrderReferenceNumber(null);} else {
					workorder.setDTOWorkOrderReferenceNumber(new DTOCodeDesc(woRefId));
				}
				if (workorder.getDTOWorkOrderReferenceNumber() != null) {
					workorder.getDTOWorkOrderReferenceNumber().setCode(String.valueOf(rs.getLong(idx++)));
					workorder.getDTOWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
				} else {
					idx++; idx++; 
				}
				
				if (fromsalesnote) {
					double totalAmount =   rs.getDouble(idx++);
					double totalEmblemAmount = 0;
					if (settingEmblemsOnSalesNote == 1) {
						totalEmblemAmount = rs.getDouble(idx++);
					}
					double totalNetAmount = totalAmount + totalEmblemAmount;

					workorder.setTotalNetAmount(totalNetAmount);
					if (workorder.getCustomerName() != null) {
						workorder.setCustomerCurrencyCode(rs.getString(idx++));
						workorder.setCustomerCurrencyDecimals(rs.getInt(idx++));
					} else {
						idx++;idx++;
					}
					if (workorder.getDTOOrderPriority() != null) {
						workorder.getDTOOrderPriority().setCode(rs.getString(idx++));
						workorder.getDTOOrderPriority().setSequenceNumber(rs.getShort(idx++));
						workorder.getDTOOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
						workorder.getDTOOrderPriority().setPriorityColor(rs.getString(idx++));
						workorder.getDTOOrderPriority()
						.addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
					} else {
						idx++; idx++; idx++; idx++; idx++;
					}
					
					if (hasSalesForce) {
						workorder.setOpportunity(rs.getString(idx++));
					}
				} else {
					idx++; idx++; idx++; idx++; idx++; idx++; idx++; idx++;
				}
				workorder.setOffer("Y".equals(rs.getString(idx++)));
				workorder.setBlocked("Y".equals(rs.getString(idx++)));
				// Debtor Customer
				id = rs.getLong(idx++);
				boolean hasDebtor = false;
				if (!rs.wasNull()) {
					hasDebtor = true;
				}
				if (hasTrade()) {
					// DebtorName, DebNumber
					if (hasDebtor) {
						String debtorDetails = rs.getString(idx++);
						if (!rs.wasNull()) {
							int pos1 = debtorDetails.indexOf('*');
							workorder.setDebtorName(debtorDetails.substring(0, pos1));
							long debtorNumber = ABSUtil.toLong(debtorDetails.substring(pos1 + 1), 0);
							workorder.setDebtorNumber(debtorNumber);
						}
					} else idx++;
					// Contactperson
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						String ccDetails = rs.getString(idx++);
						int pos1 = ccDetails.indexOf('*'); 
						int ccNumber = ABSUtil.toInt(ccDetails.substring(pos1 + 1), 0);
						workorder.setContactPersonNumber(ccNumber);
						workorder.setContactPersonName(ccDetails.substring(0, pos1));
					} else idx++;
					// communicationmethod
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						DTOCodeDesc commMethod =  new DTOCodeDesc(id, rs.getString(idx++));
						DescriptionObject descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						commMethod.addDescription(descObj);
						workorder.setDTOCommunicationMethod(commMethod);
					} else {
						idx++;  idx++;
					}
					// shipmenttype
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						DTOCodeDesc shipmentType =  new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(), rs.getString(idx++));
						workorder.setDTOShipmentType(shipmentType);
					} else {
						idx++;  idx++;
					}
					// deliveryterm
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						DTOCodeDesc deliveryT =  new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(),rs.getString(idx++));
						workorder.setDTODeliveryTerms(deliveryT);
					} else {
						idx++;  idx++;
					}
					rs.getDouble(idx++);
					rs.getDouble(idx++);
				}
				idx++; idx++; idx++; idx++; // blockedForInvoicing, allowPartialInvoicing, externalremark, discountpercentage
				// ResponsibleLaundryEmployee
				id = rs.getLong(idx++);

				if (hasTrade() && fromsalesnote) {
					boolean noInvoices = (rs.getInt(idx++) > 0) ? true : false;
					boolean invoices = (rs.getInt(idx++) > 0) ? true : false;
					int invoiceStatus = -1;
					if (!invoices) {
						invoiceStatus = 0;
					} else {
						if (noInvoices) {
							invoiceStatus = Integer.parseInt("1");
						} else {
							if (workorder.getStatusCode().equals("30")) {
								invoiceStatus = Integer.parseInt("2");
							} else {
								invoiceStatus = Integer.parseInt("1");
							}
						}
					}
					workorder.setInvoiceStatus(invoiceStatus);
					if (notesInvoiceStatus == -1 || notesInvoiceStatus == invoiceStatus) {
						// PickListNumber
						workorder.setActivePickListNumbers(rs.getString(idx++)); // only incomplete picklistlines
						workorder.setHistoryPickListNumbers(rs.getString(idx++)); // only completed picklistlines

						workorder.setCreationUserID(rs.getLong(idx++));
						workorder.setCreationTimestamp(rs.getTimestamp(idx++));
						al.add(workorder);
					}
				} else {
						// PickListNumber
						workorder.setActivePickListNumbers(rs.getString(idx++)); // only incomplete picklistlines
						workorder.setHistoryPickListNumbers(rs.getString(idx++)); // only completed picklistlines
					
					workorder.setCreationUserID(rs.getLong(idx++));
					workorder.setCreationTimestamp(rs.getTimestamp(idx++));
					al.add(workorder);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (rsCentral != null) {
					rsCentral.close();
				}
				if (stmtCentral != null) {
					stmtCentral.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} 
		}
		return al;
	}

    private static class VisibleColumns {
        public boolean SHOWCOLUMNROUTE;
        public boolean SHOWCOLUMNPLANTDEPT;
        public boolean SHOWCOLUMNINVBU;
        public boolean SHOWCOLUMNSEVTEAM;
        public boolean SHOWCOLUMNTRUCK;
        public boolean SHOWCOLUMNREASONCODE;
        public boolean SHOWCOLUMNSTOCKROOM;
        public boolean SHOWCOLUMNPICKLISTACT;
        public boolean SHOWCOLUMNDRIVEREMPL;
        public boolean SHOWCOLUMNORDERPRIORITY;
        public boolean SHOWCOLUMNPICKLISTHIST;
    }

    /**
     * Loads the work order list for the Status Control grid.
     *
     * @param sc            selection criteria
     * @param onlyApproved  if false, the current user's profile is bound as an extra parameter
     * @return list of WorkOrder objects
     * @throws ServerArchipelException on error
     */
    @Override
    public ArrayList getCollectionForStatusControl(SelectionCriteria sc, boolean onlyApproved)
            throws ServerArchipelException {
        // Connection from the current transaction; only the statements and result set opened here
        // are closed in the finally block.
        Connection con = Transaction.getConnection();
        PreparedStatement stmtPopulateWOSC = null;
        PreparedStatement stmtDept = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            boolean hasAxapta = false;
            // Missing module information must not stop the grid from loading. Any failure counts
            // as "no Axapta module" and is only logged.
            try {
                hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
            } catch (Exception exc) {
                hasAxapta = false;
                ExceptionHandlerServer.handleWithLogOnly(exc, "");
            }

            // Reset before the statement is built, so no customer parameters are bound unless the
            // query builder sets a customer selection.
            setCustomerSelID(-1);
            // Passing "," leaves the string unwrapped, and the flags are derived from that bare
            // separator.
            VisibleColumns visibleColumns = getShowColumns(",");

            // Element 0 is the SQL text. Element 1, when present, is the extra WHERE part built
            // from the selection criteria.
            ArrayList rsList = getResultWO(sc, onlyApproved, visibleColumns, hasAxapta);
            String sqlStatement = (String) rsList.get(0);
            stmtPopulateWOSC = con.prepareStatement(sqlStatement);

            String sqlWhere = null;
            if (rsList != null && rsList.size() > 1) {
                sqlWhere = (String) rsList.get(1);
            }

            // Parameters are bound strictly by position. The order and count below must match the
            // placeholders getResultWO emitted for the same options, or the query binds values to
            // the wrong columns.
            int i = 1;
            stmtPopulateWOSC.setLong(i++, getSession().getCurrentLanguage().getID());
            stmtPopulateWOSC.setLong(i++, getSession().getCurrentLanguage().getID());

            // Retrieve options other than 0 and 2 use the business unit in two placeholders;
            // options 0 and 2 use it once.
            if (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) {
                stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
                stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            } else {
                stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            }

            // Date select 1 means no date range, so the from/to placeholders exist only for other
            // values.
            if (getDateSelect() != 1) {
                stmtPopulateWOSC.setDate(i++, getDateFrom());
                stmtPopulateWOSC.setDate(i++, getDateTo());
            }
            // The profile placeholder exists only when approval is not restricted.
            if (!onlyApproved) {
                stmtPopulateWOSC.setLong(i++, getSession().getSysUserProfile().getID());
            }

            long customerSelID = getCustomerSelID();
            // A customer selection adds two placeholders for the same id; values of zero or below
            // add none.
            if (customerSelID > 0) {
                stmtPopulateWOSC.setLong(i++, customerSelID);
                stmtPopulateWOSC.setLong(i++, customerSelID);
            }

            // Criteria values are bound after all fixed parameters, starting at the current
            // position i.
            if (sqlWhere != null) {
                doBindVariables(i++, stmtPopulateWOSC, sc);
            }

            String sqlStatementDept = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, "
                    + "D.DEPARTMENT_LINK_ID,D.DEPARTMENTNUMBER,D.DESCRIPTION "
                    + "from CUSTOMER_LINK C,DEPARTMENT_LINK D, DISTRIBUTIONPOINT_LINK DP,WEAREREMPLOYMENT_LINK W where "
                    + "C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID AND  "
                    + "D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID AND "
                    + "DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID AND "
                    + "W.WEAREREMPLOYMENT_LINK_ID = ? ";

            stmtDept = con.prepareStatement(sqlStatementDept);
            rs = stmtPopulateWOSC.executeQuery();
            // The fetch size is only a capacity hint for the list, not a row count.
            al = new ArrayList(rs.getFetchSize());

            long existSubst = getExistSubst();

            while (rs.next()) {

                // construction of the bean
                int index = 1;
                // Columns are read through a running index. Every optional block below must
                // advance it by the same number of columns whether or not its value is null, so
                // that later reads stay aligned.
                long ID = rs.getLong(index++);

                WorkOrder workorder = new WorkOrder(ID);

                // Filter on substitutes: 1 keeps orders with substitutes, 2 keeps orders without
                if (existSubst != 0
                        && ((!(rs.getInt(index + 41) > 0) || existSubst != 1)
                        && (existSubst != 2 || rs.getInt(index + 41) > 0))) {
                    // The substitute count is read by offset at column 43 (index 2 + 41). With
                    // existSubst 1, rows with a count of 0 are dropped. With 2, rows with a count
                    // above 0 are dropped. With 0, nothing is dropped.
                    continue;
                }

                // Workorder fields without sub-level objects

                workorder.setWorkOrderNumber(rs.getLong(index++));
                workorder.setNeededDate(rs.getDate(index++));
                workorder.setExpectedCompleteDate(rs.getDate(index++));

                // Status
                Status s = new Status(rs.getLong(index++));
                // After the description, index is 7, so the status code comes from column 26 (7 +
                // 19), outside the sequential read.
                s.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
                s.setCode(rs.getString(index + 19));
                workorder.setStatus(s);

                // Route
                long routeId = rs.getLong(index++);
                // A null route id means the route number, description, day id and day description
                // columns are skipped together (4 columns).
                if (!rs.wasNull()) {
                    Route r = new Route(routeId);
                    r.setRouteNumber(rs.getInt(index++));
                    r.setDescription(rs.getString(index++));
                    Day d = new Day(rs.getLong(index++));
                    d.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
                    r.setDrivingDay(d);
                    workorder.setRoute(r);
                } else {
                    index += 4;
                }

                // Customer
                long customerId = rs.getLong(index++);
                if (!rs.wasNull()) {
                    Customer c = new Customer(customerId);
                    c.setNumber(rs.getLong(index++));
                    c.setName(rs.getString(index++));
                    workorder.setCustomer(c);
                } else {
                    // Without a customer, the number and name columns are skipped (2 columns).
                    index += 2;
                }

                // Wearer Employment
                long wearerEmploymentId = rs.getLong(index + 5);
                if (!rs.wasNull()) {
                    WearerEmployment we = new WearerEmployment(wearerEmploymentId);
                    Wearer wearer = new Wearer();
                    long wearerId = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wearer.setID(wearerId);
                        // The remark and inactive date are read by offset. The inactive date sits
                        // one column further when the Axapta line number column is present.
                        wearer.setRemark(rs.getString(index + 25));
                        if (hasAxapta) {
                            wearer.setDateInactive(rs.getDate(index + 62));
                        } else {
                            wearer.setDateInactive(rs.getDate(index + 61));
                        }
                    }
                    wearer.setWearerNumber(rs.getLong(index++));
                    wearer.setFullName(rs.getString(index++));
                    we.setWearer(wearer);
                    workorder.setWearerEmployment(we);

                    // Department of the wearer, its customer is used when the order has none
                    Department dep = getDepartment(workorder.getWearerEmployment().getID());

                    if (workorder.getCustomer() == null) {
                        workorder.setCustomer(dep.getCustomer());
                    }
                } else {
                    // Skips the wearer id, number and name (3 columns).
                    index += 3;
                }

                workorder.setSystemUserID(rs.getLong(index++));
                workorder.setTimestamp(rs.getTimestamp(index++));
                // This column is not mapped to the bean.
                index++;
                workorder.setLabelsPrinted("Y".equals(rs.getString(index++)));
                workorder.setPickListPrinted("Y".equals(rs.getString(index++)));
                workorder.setAllowPhasedDelivery("Y".equals(rs.getString(index++)));
                workorder.setEmblemPickListPrinted("Y".equals(rs.getString(index++)));
                workorder.setDeliverFrom(rs.getLong(index++));
                index++;
                workorder.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

                // Uses equals on the fetched value, so these flag columns are expected never to be
                // null.
                workorder.setOrdered(rs.getString(index++).equals("Y"));
                workorder.setReferenceNumber(rs.getString(index++));
                workorder.setOrigin(rs.getInt(index++));
                workorder.setExistPurchaseOrder(rs.getInt(index++) > 0);

                workorder.getBusinessUnit().setCode(rs.getString(index++));

                // Dates
                workorder.setRequestDate(rs.getDate(index++));
                workorder.setEntryDate(rs.getDate(index++));
                workorder.setCompletionDate(rs.getDate(index++));
                workorder.setPickDate(rs.getDate(index++));
                // This overwrites the phased delivery flag set earlier from a different column.
                workorder.setAllowPhasedDelivery(rs.getString(index++).equals("Y"));
                workorder.setRemark(rs.getString(index++));

                workorder.setBillToCustomerRelated("Y".equals(rs.getString(index++)));
                workorder.setCustomerOwned("Y".equals(rs.getString(index++)));
                index++;
                workorder.setAvailability(rs.getInt(index++));
                workorder.setExistSubstitutes(rs.getInt(index++) > 0);
                workorder.setDirectInvoice(rs.getString(index++).equals("Y"));

                long invoiceBuId = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBuId));
                    workorder.getInvoiceBusinessUnit().setCode(rs.getString(index++));
                } else {
                    workorder.setInvoiceBusinessUnit(null);
                    index++;
                }

                long distributionPointId = rs.getLong(index++);

                if (!rs.wasNull()) {
                    workorder.setDistributionPoint(new DistributionPoint(distributionPointId));
                    workorder.getDistributionPoint().setDescription(rs.getString(index++));
                } else {
                    workorder.setDistributionPoint(null);
                    index++;
                }
                // The service team columns are consumed only when a customer exists (from the row
                // or from the wearer's department). Otherwise all three columns are skipped.
                if (workorder.getCustomer() != null) {
                    long serviceTeamId = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        workorder.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamId));
                        workorder.getCustomer().getServiceTeam().setCode(rs.getString(index++));
                        workorder.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
                    } else {
                        index += 2;
                    }
                } else {
                    index += 3;
                }

                workorder.setAxaptaVKONr(rs.getString(index++));
                workorder.setExported(rs.getString(index++).equals("Y"));
                workorder.setExportDate(rs.getDate(index++));

                workorder.setSLADeliveryDate(rs.getDate(index++));
                workorder.setReasonCode(new ReasonCode(rs.getLong(index++)));
                workorder.getReasonCode().setCode(rs.getString(index++));
                workorder.getReasonCode().setInventoryTrigger(rs.getInt(index++));
                workorder.getReasonCode().addDescription(
                        new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

                workorder.setStartRentFrom(rs.getInt(index++));
                workorder.setStartRentDate(rs.getDate(index++));

                // The line number column is present only when the Axapta module is active. Without
                // it, every following column shifts one position left.
                if (hasAxapta) {
                    workorder.setLineNumber(rs.getString(index++));
                } else {
                    workorder.setLineNumber("");
                }

                // A null plant department skips the code and description (2 columns).
                long idDept = rs.getLong(index++);
                if (rs.wasNull()) {
                    workorder.setPlantDepartment(null);
                    index += 2;
                } else {
                    PlantDepartment pld = new PlantDepartment(idDept);
                    pld.setCode(rs.getString(index++));
                    pld.setDescription(rs.getString(index++));
                    workorder.setPlantDepartment(pld);
                }

                workorder.setCreationUserID(rs.getLong(index++));
                workorder.setWebUserName(rs.getString(index++));
                workorder.setReplacement("Y".equals(rs.getString(index++)));
                workorder.setWorkOrderPrinted("Y".equals(rs.getString(index++)));

                // This distribution point belongs to the wearer employment, and it is attached
                // only when one was loaded.
                long dpId = rs.getLong(index++);
                if (!rs.wasNull()) {
                    DistributionPoint dp = new DistributionPoint(dpId);
                    Department d = new Department(rs.getLong(index++));
                    d.setNumber(rs.getLong(index++));
                    d.setDescription(rs.getString(index++));
                    dp.setDepartment(d);

                    if (workorder.getWearerEmployment() != null) {
                        workorder.getWearerEmployment().setDistributionPoint(dp);
                    }

                } else {
                    // Skip unused fields
                    index++;
                    index++;
                    index++;
                    if (!rs.wasNull()) {
                        Department d = new Department(rs.getLong(index++));
                        d.setNumber(rs.getLong(index++));
                        d.setDescription(rs.getString(index++));
                        if (workorder.getDistributionPoint() != null) {
                            workorder.getDistributionPoint().setDepartment(d);
                        }
                    }
                }

                // The Axapta line number column shifts the processing stock room by one
                long idProcessingStockRoom;
                if (hasAxapta) {
                    idProcessingStockRoom = rs.getLong(79);
                    index = 80;
                } else {
                    idProcessingStockRoom = rs.getLong(78);
                    index = 79;
                }
                // When there is no stock room, the five picking-registration flag columns are
                // skipped.
                if (!rs.wasNull()) {
                    StockRoom sr = new StockRoom(idProcessingStockRoom);
                    workorder.setProcessingStockRoom(sr);

                    sr.setRegisterPickingForWorkorder(rs.getString(index++).equals("Y"));
                    sr.setRegisterPickingForSalesNote(rs.getString(index++).equals("Y"));
                    sr.setRegisterPickingForGeneralPool(rs.getString(index++).equals("Y"));
                    sr.setRegisterPickingForCustomerPool(rs.getString(index++).equals("Y"));
                    sr.setRegisterPickingForStockDeliver(rs.getString(index++).equals("Y"));
                } else {
                    index += 5;
                }

                workorder.setDriverSales(rs.getString(index++).equals("Y"));

                long idDriverEmployee = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorder.setDriverEmployee(new Employee(idDriverEmployee));
                    workorder.getDriverEmployee().setEmployeeNumber(rs.getLong(index++));
                    workorder.getDriverEmployee().setName(rs.getString(index++));
                } else {
                    // Skips the employee number and name.
                    index += 2;
                }

                long idTruck = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorder.setTruck(new Truck(idTruck));
                    workorder.getTruck().setCode(rs.getString(index++));
                    workorder.getTruck().setDescription(rs.getString(index++));
                } else {
                    // Skips the truck code and description.
                    index += 2;
                }

                // The stock room code and name are read only when a processing stock room exists;
                // otherwise both columns are skipped.
                if (workorder.getProcessingStockRoom() != null) {
                    workorder.getProcessingStockRoom().setCode(rs.getString(index++));
                    workorder.getProcessingStockRoom().setName(rs.getString(index++));
                } else {
                    index++;
                    index++;
                }

                // Stop number
                int stopNr = rs.getInt(index++);
                // A null stop number is kept as null rather than 0.
                if (!rs.wasNull()) {
                    workorder.setStopNumber(stopNr);
                } else {
                    workorder.setStopNumber(null);
                }

                workorder.setActivePickListNumbers(rs.getString(index++));
                workorder.setHistoryPickListNumbers(rs.getString(index++));
                workorder.setWorkOrderPicked(rs.getString(index++).equals("Y"));

                // reservationTimestamp
                workorder.setReservationTimestamp(rs.getTimestamp(index++));
                workorder.setLastPrintedDate(rs.getDate(index++));
                workorder.setLastPrintedSystemUserID(rs.getLong(index++));
                workorder.setRanking(rs.getString(index++));

                workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(index++)));
                workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(index++)));

                // The managing business unit and its plant are read only for orders with a
                // processing stock room. Each absent level skips exactly its own columns: 4 with
                // no stock room, 3 with no business unit, 1 with no plant.
                if (workorder.getProcessingStockRoom() != null) {
                    long anID = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        BusinessUnit bu = new BusinessUnit(anID);
                        bu.setCode(rs.getString(index++));
                        anID = rs.getLong(index++);
                        if (!rs.wasNull()) {
                            Plant plant = new Plant(anID);
                            plant.setCode(rs.getString(index++));
                            bu.setPlant(plant);
                        } else {
                            index++;
                        }

                        workorder.getProcessingStockRoom().setManagedByBU(bu);
                    } else {
                        index++;
                        index++;
                        index++;
                    }
                } else {
                    index++;
                    index++;
                    index++;
                    index++;
                }

                //availabilityTimestamp
                workorder.setAvailabilityTimestamp(rs.getTimestamp(index++));

                // movedWearerEmploymentLinkID
                ID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(ID));
                    // wearer number, wearer name and customer number separated by '&'
                    String numberName = rs.getString(index++);
                    if (!rs.wasNull() && !numberName.isEmpty()) {
                        String[] result = numberName.split("&");
                        workorder.getMovedWearerEmploymentLink().setWearerNumber(Long.parseLong(result[0]));
                        workorder.getMovedWearerEmploymentLink().setWearerName(result[1]);
                        workorder.setMovedCustomerNumber(Long.parseLong(result[2]));
                    }
                } else {
                    // Skips the encoded number/name column.
                    index++;
                }

                //ORDERPRIORITY_ID
                ID = rs.getLong(index++);
                if (rs.wasNull()) {
                    workorder.setOrderPriority(null);
                } else {
                    workorder.setOrderPriority(new OrderPriority(ID));
                }
                // The five order priority detail columns are read only when a priority column is
                // visible in the grid. The query must select them under the same condition.
                if (visibleColumns.SHOWCOLUMNORDERPRIORITY) {
                    if (workorder.getOrderPriority() != null) {
                        workorder.getOrderPriority().setCode(rs.getString(index++));
                        workorder.getOrderPriority().setSequenceNumber(rs.getShort(index++));
                        workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(index++)));
                        workorder.getOrderPriority().setPriorityColor(rs.getString(index++));
                        workorder.getOrderPriority().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                    } else {
                        index++;
                        index++;
                        index++;
                        index++;
                        index++;
                    }
                }

                al.add(workorder);
            }

        } catch (SQLException e) {
            // Rows added before the failure are not returned through the normal path; handling is
            // left to the server exception handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close failures are reported but do not replace the returned list.
            try {
                DbUtils.close(rs);
                if (stmtPopulateWOSC != null) {
                    stmtPopulateWOSC.close();
                }
                if (stmtDept != null) {
                    stmtDept.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * A non-empty selection is wrapped in separators, so "4,5" becomes ",4,5,". Each flag groups
     * the grid column numbers that need the same joined data.
     */
    private VisibleColumns getShowColumns(String visibleColumns) {
        if (!visibleColumns.equals(",")) {
            visibleColumns = new StringBuilder(",").append(visibleColumns).append(",").toString();
        }

        VisibleColumns result = new VisibleColumns();
        result.SHOWCOLUMNROUTE = isVisibleCol(visibleColumns, 4) || isVisibleCol(visibleColumns, 5) || isVisibleCol(visibleColumns, 6);

        result.SHOWCOLUMNPLANTDEPT = isVisibleCol(visibleColumns, 38) || isVisibleCol(visibleColumns, 39);
        result.SHOWCOLUMNINVBU = isVisibleCol(visibleColumns, 30);
        result.SHOWCOLUMNSEVTEAM = isVisibleCol(visibleColumns, 32) || isVisibleCol(visibleColumns, 33);
        // Columns 48 and 49 switch on both the truck and the stock room data.
        result.SHOWCOLUMNTRUCK = isVisibleCol(visibleColumns, 48) || isVisibleCol(visibleColumns, 49) || isVisibleCol(visibleColumns, 54) || isVisibleCol(visibleColumns, 55);
        result.SHOWCOLUMNREASONCODE = isVisibleCol(visibleColumns, 34) || isVisibleCol(visibleColumns, 35);
        result.SHOWCOLUMNSTOCKROOM = isVisibleCol(visibleColumns, 48) || isVisibleCol(visibleColumns, 49) || isVisibleCol(visibleColumns, 50) || isVisibleCol(visibleColumns, 51);
        result.SHOWCOLUMNPICKLISTACT = isVisibleCol(visibleColumns, 44);
        result.SHOWCOLUMNDRIVEREMPL = isVisibleCol(visibleColumns, 46) || isVisibleCol(visibleColumns, 52) || isVisibleCol(visibleColumns, 53);
        result.SHOWCOLUMNORDERPRIORITY = isVisibleCol(visibleColumns, 56) || isVisibleCol(visibleColumns, 57) || isVisibleCol(visibleColumns, 58) || isVisibleCol(visibleColumns, 59) || isVisibleCol(visibleColumns, 60);
        result.SHOWCOLUMNPICKLISTHIST = isVisibleCol(visibleColumns, 106);
        return result;
    }

  /**
   * Builds the SQL text and returns it in a list. Any exception is passed to the handler and the
   * method returns null. The special fields are taken out of sc as they are read, so the
   * getSQLWhere call at the end only sees ordinary column conditions. sc is therefore changed by
   * this call.
   */
  private ArrayList getResultWO(SelectionCriteria sc, boolean onlyApproved, VisibleColumns visibleColumns, boolean hasAxapta) throws ServerArchipelException {
    ArrayList rsList = new ArrayList();
    // The module lookup only happens when a business unit is set. If the lookup fails, it is
    // logged and the Axapta column is left out.
    if (getSession().getCurrentBusinessUnit() != null) {
      try {
        hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
      } catch (Exception ex) {
        hasAxapta = false;
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
    }
    try {
      if (sc != null) {
        // These four fields set state for the query rather than filter a column. Each is removed
        // so that getSQLWhere does not turn it into a WHERE term.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("retrieveDataOption");
        if (co != null) {
          setRetrieveDataOption(((Byte) co.value).byteValue());
          sc.removeCondition(co);
        }

        co = sc.getConditionForField("selectDate");
        if (co != null) {
          setDateSelect(((Integer) co.value).intValue());
          sc.removeCondition(co);
        }

        co = sc.getConditionForField("selectDateFrom");
        if (co != null) {
          setDateFrom((Date) co.value);
          sc.removeCondition(co);
        }

        co = sc.getConditionForField("selectDateTo");
        if (co != null) {
          setDateTo((Date) co.value);
          sc.removeCondition(co);
        }
      }

      String sqlActPickListNumberSubSelect = "";
      String sqlHistPickListNumberSubSelect = "";

      // pick lists still open for the work order
      if (visibleColumns.SHOWCOLUMNPICKLISTACT) {
        // Joins the open pick list numbers (status type PL, codes other than 40 and 60) into one
        // string per work order. listagg is used when isOracle112Compatible() is true, otherwise
        // stragg. Only the stragg path sorts inside the inner query, because listagg sorts with
        // its own within group clause.
        sqlActPickListNumberSubSelect = 
                new StringBuilder()
                    .append(" ,( SELECT ")
                    .append(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)")
                    .append(" picklistnumber ")
                    .append("  FROM ")
                    .append("  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id ")
                    .append(" FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S ")
                    .append(" WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID")
                    .append(" AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID")
                    .append(" AND UPPER(PLO.BASELINETABLE)='").append("WORKORDERLINE").append("'")
                    .append(" AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '").append("PL").append("' AND S.CODE <> '")
                        .append("40").append("' AND S.CODE <> '").append("60").append("'")
                    .append(" AND PLO.BASELINETYPE=B.ORIGIN")
                    .append(" AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID")
                    .append(" AND WOL.WORKORDER_ID=B.WORKORDER_ID ")
                    .append(isOracle112Compatible() ? "" : "order by picklistnumber")
                    .append(") x ")
                    .append("  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id")
                    .append(" group by A.WORKORDER_ID) ")
                .toString();
      }
      // pick lists already finished for the work order
      if (visibleColumns.SHOWCOLUMNPICKLISTHIST) {
        // Same subselect as the open pick lists, but it keeps only pick lists with status code 60.
        sqlHistPickListNumberSubSelect = 
                new StringBuilder()
                    .append(" ,( SELECT ")
                    .append(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)")
                    .append(" picklistnumber ")
                    .append("  FROM ")
                    .append("  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id ")
                    .append(" FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S ")
                    .append(" WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID")
                    .append(" AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID")
                    .append(" AND UPPER(PLO.BASELINETABLE)='").append("WORKORDERLINE").append("'")
                    .append(" AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '").append("PL").append("' AND S.CODE = '")
                        .append("60").append("'")
                    .append(" AND PLO.BASELINETYPE=B.ORIGIN")
                    .append(" AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID")
                    .append(" AND WOL.WORKORDER_ID=B.WORKORDER_ID ")
                    .append(isOracle112Compatible() ? "" : "order by picklistnumber")
                    .append(") x ")
                    .append("  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id")
                    .append(" group by A.WORKORDER_ID) ")
                .toString();
      }
      
      // The optional parts are inserted between fixed columns, so the column order depends on
      // hasAxapta, the pick list flags and SHOWCOLUMNORDERPRIORITY. The tail of the WHERE clause
      // depends on the retrieve data option. Options 0 and 2 bind one business unit placeholder.
      // Any other option binds two, the servicing units and the stockroom owner, and the caller
      // must supply both.
      StringBuffer sqlStatement = new StringBuffer();
      sqlStatement.append(
                    new StringBuilder()
                        .append("select ")
                        .append("A.workorder_id , ")
                        .append("A.workordernumber, ")
                        .append("A.neededdate , ")
                        .append("A.expectedcompletedate , ")
                        .append("A.status_id, ")
                        .append(PersistenceDelegate.getCFsDescriptionSubSelect(
                                    "A.status_id", "status"))
                        .append(", ")
                        .append("r.route_id, ")
                        .append("r.routenumber, ")
                        .append("r.description, ")
                        .append("r.drivingday_id, ")
                        .append(PersistenceDelegate.getCFsDescriptionSubSelect(
                                    "r.drivingday_id", "day")).append(", ")
                        .append("customer.customer_id, ")
                        .append("customer.customernumber, ")
                        .append("customer.name,")
                        .append("C.wearer_id, ")
                        .append("B.WEARERNUMBER, ")
                        .append("B.WEARERNAME, ")
                        .append("A.SYSTEMUSER_ID,")
                        .append("A.TIMESTAMP, ")
                        .append("B.WEAREREMPLOYMENT_LINK_ID ,")
                        .append("A.labelsprinted , ")
                        .append("A.picklistprinted , ")
                        .append("A.ALLOWPHASEDELIVERY, ")
                        .append("A.emblempicklistprinted , ")
                        .append("A.deliverfrom, ")
                        .append("s.code, ")
                        .append("A.businessunit_id, ")
                        .append("a.ordered, ")
                        .append("a.referencenumber, a.origin, ")
                        .append("(select count(wol.workorderline_id) from workorderline wol where wol.workorder_id = a.workorder_id and")
                        .append(" wol.purchaseorderline_id is not null), ")
                        .append("(select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id), ")
                        .append("a.requestdate,")
                        .append("a.entrydate,")
                        .append("a.completiondate,")
                        .append("a.pickdate,")
                        .append("a.allowphasedelivery,")
                        .append("A.REMARK,  ")
                        .append("a.billtocustomerrelated, a.customerowned, C.remark, a.availability, ")
                        .append("(select sum(wol.QUANTITYSUBSTITUTE) from workorderline wol where wol.workorder_id = a.workorder_id) ")
                        .append(",a.directinvoice, a.invoicebusinessunit_id , ")
                        .append("(select bu2.code from businessunit bu2 where bu2.businessunit_id = a.invoicebusinessunit_id), ")
                        .append("a.distributionpoint_link_id, dpoint.description, ")
                        .append(" stm.serviceteam_id, stm.code, stm.description, ")
                        .append(" A.AXAPTAVKONR, A.EXPORTED, A.EXPORTDATE, A.SLADELIVERYDATE, ")
                        .append("A.REASONCODE_ID, ")
                        .append("(select RC.CODE from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID), ")
                        .append("(select RC.INVENTORYTRIGGER from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID), ")
                        .append(getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())))
                        .append(",A.STARTRENTFROM, A.STARTRENTDATE ")
                        .append(hasAxapta ? new StringBuilder().append(" , ").append(selectForLineNumber).toString() : "")
                        .append(", a.plantdepartment_id, pld.code, pld.description, a.creationuser_id, a.webuser, a.replacement , a.workorderprinted, ")
                        .append("  dp1.distributionpoint_id, dept1.department_id,dept1.departmentnumber,dept1.description ,")
                        .append("  dpoint.distributionpoint_id, dept2.department_id,dept2.departmentnumber,dept2.description ")
                        .append(" , c.dateinactive ")
                        .append(" , a.processingstockroom_id ")
                        .append(" , SR.REGISTERPICKINGFORWORKORDER ")
                        .append(" , SR.REGISTERPICKINGFORSALESNOTE ")
                        .append(" , SR.REGISTERPICKINGFORGENERALPOOL ")
                        .append(" , SR.REGISTERPICKINGFORCUSTOMERPOOL ")
                        .append(" , SR.REGISTERPICKINGFORSTOCKDELIVER  ")
                        .append(", A.DRIVERSALES, A.DRIVEREMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, A.TRUCK_ID, T.CODE, T.DESCRIPTION  ")
                        .append(", SR.CODE, SR.NAME ")
                        .append(", A.STOPNUMBER ")
                        .append(sqlActPickListNumberSubSelect)
                        .append(sqlHistPickListNumberSubSelect)
                        .append(" , A.WORKORDERPICKED, A.RESERVATIONTIMESTAMP ")
                        .append(" , A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID ")
                  
                        .append(",(select cr.ranking from customerranking cr  where cr.customerranking_id = customer.customerranking_id), a.fixedstockroom, a.expressorder, bu3.businessunit_id, bu3.code, pl.plant_id, pl.code ")
                  
                        .append(", A.AVAILABILITYTIMESTAMP, A.MOVEDWEAREREMPLOYMENTLINK_ID ")
                        .append(", (select movedWE.Wearernumber || '&'|| movedWE.Wearername || '&'|| c.customernumber\n")
                        .append("from weareremployment_link movedWE ,\n")
                        .append("distributionpoint dp,department d, customer c \n")
                        .append("where dp.distributionpoint_id = movedWE.Distributionpoint_Link_Id\n")
                        .append("and d.department_id = dp.department_id\n")
                        .append("and c.customer_id = d.customer_id\n")
                        .append("and movedWE.Weareremployment_Link_Id = A.movedweareremploymentlink_id) \n")
                  
                        .append(", A.ORDERPRIORITY_ID ")
                        .append(visibleColumns.SHOWCOLUMNORDERPRIORITY ? 
                                        new StringBuilder()
                                            .append(", opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor , ")
                                            .append(getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", String.valueOf(getSession().getCurrentLanguage().getID())))
                                        .toString() : " ")
                  
                        .append("from workorder A ")
                        .append("        left outer join EMPLOYEE E on A.DRIVEREMPLOYEE_ID = E.EMPLOYEE_ID  ")
                        .append("        left outer join TRUCK T on A.TRUCK_ID = T.TRUCK_ID ")
                        .append(visibleColumns.SHOWCOLUMNORDERPRIORITY ? " LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id " : " ")
                        .append("        left outer join (stockroom sr join (businessunit bu3 join plant pl on bu3.plant_id = pl.plant_id) on sr.managedbybu_id = bu3.businessunit_id) on a.processingstockroom_id = sr.stockroom_id ")
                        .append("        left outer join route r on A.route_id = r.route_id ")
                        .append("        left outer join customer on A.customer_link_id = customer.customer_id ")
                        .append("        left outer join serviceteam stm on customer.serviceteam_id = stm.serviceteam_id ")
                        .append("        left outer join systemuser sysu on a.creationuser_id = sysu.systemuser_id ")
                        .append("        left outer join weareremployment_link B ")
                        .append("            on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID ")
                        .append("        left outer join  ")
                        .append("              ( weareremployment BB left outer join wearer C  ")
                        .append("                                          on BB.wearer_id = C.wearer_id ) ")
                        .append("            on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ")
                        .append("        left outer join plantdepartment pld on a.plantdepartment_id = pld.plantdepartment_id ")
                        .append("    left outer join (  distributionpoint_link dpoint left outer join ")
                        .append("              ( distributionpoint p left outer join department dept2  ")
                        .append("                   on dept2.department_id = p.department_id ) ")
                        .append("                  on dpoint.distributionpoint_id = p.distributionpoint_id ) ")
                        .append("    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ")
                        .append("    left outer join ")
                        .append("     (weareremployment_link wel left outer join    ")
                        .append("     (distributionpoint_link dp_link left outer join      ")
                        .append("      ( distributionpoint dp1 left outer join department dept1  ")
                        .append("       on dept1.department_id = dp1.department_id )  ")
                        .append("      on dp1.distributionpoint_id = dp_link.distributionpoint_id)")
                        .append("        on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id)")
                        .append("      on A.weareremployment_link_id = wel.weareremployment_link_id ")
                        .append("      , status s ")
                        .append("where A.status_id = s.status_id and s.statustype = 'WO' and ")
                        .append(((getRetrieveDataOption() != 0) && (getRetrieveDataOption() != 2)) ? " A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?)"
                                + "  AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)" : "a.businessunit_id = ? ")
                        .toString());

      // date range filter on the selected date column
      String selectDateFilter = "";
      // Each case adds two placeholders, from and to, both inclusive. Any other value adds no date
      // filter and no parameters.
      switch (getDateSelect()) {
        case 2:
          selectDateFilter = " and ? <= A.entryDate and A.entryDate <= ? ";
          break;
        case 3:
          selectDateFilter = " and ? <= A.neededDate and A.neededDate <= ? ";
          break;
        case 4:
          selectDateFilter = " and ? <= A.requestDate and A.requestDate <= ? ";
          break;
        case 5:
          selectDateFilter = " and ? <= A.internalShippingDate and A.internalShippingDate <= ? ";
          break;
        case 6:
          selectDateFilter = " and ? <= A.expectedCompleteDate and A.expectedCompleteDate <= ? ";
          break;
      }

      // The date placeholders come straight after the business unit placeholders. Parameters must
      // be bound in the order the clauses are appended.
      sqlStatement.append(selectDateFilter);

      ArrayList statusIn = new ArrayList();
      ArrayList statusNotIn = new ArrayList();

      ArrayList originIn = new ArrayList();
      ArrayList originNotIn = new ArrayList();

      // When onlyApproved is set, status 05 and origin 7 are excluded. Otherwise status 05 is
      // always in the in-list, and one more placeholder is added for the system user whose group
      // must see the business unit.
      if (onlyApproved) {
        statusNotIn = addValueToArray(statusNotIn, "05", null);
        originNotIn = addValueToArray(originNotIn, 7, null);
      } else {
        statusIn = addValueToArray(statusIn, "05", statusNotIn);
        // only business units visible to the user's group
        sqlStatement.append(
                        new StringBuilder()
                              .append(" and exists (select d.businessunit_id from businessunitsperusergroup d ,systemuser e")
                              .append(" where  d.businessunit_id = a.businessunit_id and d.usergroup_id = e.usergroup_id and e.systemuser_id = ? )")
                        .toString());
      }

      // A null result means the condition is absent. Element 0 is the in part and element 1 the
      // not-in part, and an empty string means that part is not used.
      ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew", "10", true);
      ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress", "20", false);
      ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress", "15", true);
      ArrayList statusesWithPriority = getStatusStrFromCondition(sc, "statuswithpriority", "25", true);
      ArrayList statusesComplete = getStatusStrFromCondition(sc, "statuscomplete", "30", true);
      ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled", "40", true);

      // For each status, the not-in value is added first, so the later in-add can skip a code that
      // is already excluded.
      if (statusesNew != null) {
        if (!statusesNew.get(1).equals("")) {//2 notIn
          statusNotIn = addValueToArray(statusNotIn, "10", null);
        }
        if (!statusesNew.get(0).equals("")) {//1 in
          statusIn = addValueToArray(statusIn, "10", statusNotIn);
        }
      }

      if (statusesInProgress != null) {//2 notIn
        if (!statusesInProgress.get(1).equals("")) {
          statusNotIn = addValueToArray(statusNotIn, "20", null);
        }
        if (!statusesInProgress.get(0).equals("")) {//1 in
          statusIn = addValueToArray(statusIn, "20", statusNotIn);
        }
      }

      if (statusesPicked != null) {//2 notIn
        if (!statusesPicked.get(1).equals("")) {
          statusNotIn = addValueToArray(statusNotIn, "15", null);
        }
        if (!statusesPicked.get(0).equals("")) {//1 in
          statusIn = addValueToArray(statusIn, "15", statusNotIn);
        }
      }

      if (statusesWithPriority != null) {//2 notIn
        if (!statusesWithPriority.get(1).equals("")) {
          statusNotIn = addValueToArray(statusNotIn, "25", null);
        }
        if (!statusesWithPriority.get(0).equals("")) {//1 in
          statusIn = addValueToArray(statusIn, "25", statusNotIn);
        }
      }

      if (statusesComplete != null) {//2 notIn
        if (!statusesComplete.get(1).equals("")) {
          statusNotIn = addValueToArray(statusNotIn, "30", null);
        }
        if (!statusesComplete.get(0).equals("")) {//1 in
          statusIn = addValueToArray(statusIn, "30", statusNotIn);
        }
      }

      if (statusesCancelled != null) {//2 notIn
        if (!statusesCancelled.get(1).equals("")) {
          statusNotIn = addValueToArray(statusNotIn, "40", null);
        }
        if (!statusesCancelled.get(0).equals("")) {//1 in
          statusIn = addValueToArray(statusIn, "40", statusNotIn);
        }
      }

      // A code in both lists counts as excluded. For example, in [05, 10] and not-in [10] gives in
      // [05].
      if (statusNotIn != null && statusNotIn.size() > 0) {
        if (statusIn != null && statusIn.size() > 0) {
          for (int i = 0; i < statusNotIn.size(); i++) {
            int index = statusIn.indexOf(statusNotIn.get(i));
            if (index >= 0) {
              statusIn.remove(index);
            }
          }
        }
      }

      // A non-empty in-list wins, and the not-in list is then ignored. The not-in list is only
      // used when nothing is left in the in-list.
      if (statusIn != null && statusIn.size() > 0) {
        sqlStatement.append(" AND s.code in ( ");
        for (int i = 0; i < statusIn.size(); i++) {
          sqlStatement.append((new StringBuilder()
                            .append("'")
                            .append(statusIn.get(i))
                            .append("'")
                            .append(", ")
                    .toString()));
        }
        // Removes the trailing ", " left by the loop. For example, "'05', '10', " becomes "'05',
        // '10') ".
        sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
      } else if (statusNotIn != null && statusNotIn.size() > 0) {
        sqlStatement.append(" AND s.code not in ( ");
        for (int i = 0; i < statusNotIn.size(); i++) {
          sqlStatement.append((new StringBuilder()
                            .append("'")
                            .append(statusNotIn.get(i))
                            .append("'")
                            .append(", ")
                    .toString()));
        }
        sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
      }

      SelectionCriteria.ConditionObject codept = null;
      SelectionCriteria.ConditionObject cosubst = null;

      // Reset for every call. 1 means substitutes must exist (Y), 2 means none may exist (N), and
      // 0 means no filter. Any other value leaves it at 0.
      setExistSubst(0);

      if (sc != null) {
        SelectionCriteria.ConditionObject co = sc.getConditionForField("stockroomsel");
        if (co != null) {
          long stockRoomID = ((Long) co.value).longValue();
          sqlStatement.append(" and a.processingstockroom_id=" + stockRoomID + " ");
          sc.removeCondition(co);
        }
        co = sc.getConditionForField("nostockdeliv");
        if (co != null) {
          // nostockdeliv excludes origins 8 and 9. These two values are not added to the in-list
          // by stockdeliv when it is also present.
          originNotIn = addValueToArray(originNotIn, 8, null);
          originNotIn = addValueToArray(originNotIn, 9, null);
          sc.removeCondition(co);
        }
        co = sc.getConditionForField("stockdeliv");
        if (co != null) {
          // Stock deliveries have no wearer link. A null link is counted as 0.
          sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0)");
          originIn = addValueToArray(originIn, 8, originNotIn);
          originIn = addValueToArray(originIn, 9, originNotIn);
          sc.removeCondition(co);
        }

        co = sc.getConditionForField("allgarmsel");
        if (co != null) {
          sqlStatement.append(" and( ( a.weareremployment_link_id is not null ) or (a.origin = 6 ))");
          sc.removeCondition(co);
        }
        co = sc.getConditionForField("custsel");
        if (co != null) {
          setCustomerSelID(((Long) co.value).longValue());
          // Binds the same customer id twice: once for the work order customer and once for the
          // customer of the delivery point's department.
          sqlStatement.append(" and( a.customer_link_id = ? or dept2.customer_id = ? )");
          sc.removeCondition(co);
        }
        co = sc.getConditionForField("poolselection");
        if (co != null) {
          sqlStatement.append(" and   ( nvl(a.weareremployment_link_id, 0) = 0 and (a.origin not in ( 6 , 7))) ");
          sc.removeCondition(co);
        }
        co = sc.getConditionForField("stockReplenishmentSelection");
        if (co != null) {
          sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0 and a.origin = 12) ");
          sc.removeCondition(co);
        }

        // department filters match either the wearer's or the delivery point's department
        codept = sc.getConditionForField("wo_deptnumber");
        String stmp = "";
        if (codept != null) {
          // Single quotes are doubled so the value stays inside the SQL literal.
          String deptNumber = codept.value.toString().replace("'", "''");
          stmp = " AND ( " + getOneWhereClause("wo_deptnumber", "dept1.departmentnumber", codept.relOperator, "'" + deptNumber + "'");
          // The value is tested against both the wearer's department and the delivery department.
          // For operators 13 and 14 both must match. For any other operator, one match is enough.
          if ((codept.relOperator == 13) || (codept.relOperator == 14)) {
            stmp += " AND ";
          } else {
            stmp += " OR ";
          }
          stmp += getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", codept.relOperator, "'" + deptNumber + "'") + " ) ";
          sc.removeCondition(codept);
          sqlStatement.append(stmp);
        }
        codept = sc.getConditionForField("wo_deptname");
        stmp = "";
        if (codept != null) {
          String deptName = codept.value.toString().replace("'", "''");
          stmp = " AND ( " + getOneWhereClause("wo_deptname", "dept1.description", codept.relOperator, "'" + deptName + "'");
          if ((codept.relOperator == 13) || (codept.relOperator == 14)) {
            stmp += " AND ";
          } else {
            stmp += " OR ";
          }
          stmp += getOneWhereClause("wo_deptname", "dept2.description", codept.relOperator, "'" + deptName + "'") + " ) ";
          sc.removeCondition(codept);
          sqlStatement.append(stmp);
        }

        cosubst = sc.getConditionForField("existSubstitutes");
        if (cosubst != null) {
          if (cosubst.value.toString().equals("Y")) {
            setExistSubst(1);
          }
          if (cosubst.value.toString().equals("N")) {
            setExistSubst(2);
          }
          sc.removeCondition(cosubst);
        }

        co = sc.getConditionForField("DRIVINGDAY");
        if (co != null) {
          // The driving day is matched by a case-insensitive prefix on its description in the
          // session language.
          sqlStatement.append(" AND R.DRIVINGDAY_ID IN (SELECT DAY_ID FROM DAY_DESC WHERE UPPER(DESCRIPTION)  LIKE UPPER('")
                  .append(co.value.toString().replace("'", "''")).append("%') AND LANGUAGE_ID = ").append(getSession().getCurrentLanguage().getID()).append(" )");
          sc.removeCondition(co);
        }
        
        // collect the origin conditions into one in / not in list
        Iterator it = sc.getConditions().iterator();
        ArrayList toRemove = new ArrayList();
        while (it.hasNext()) {
          co = (SelectionCriteria.ConditionObject) it.next();
          if (co.field.equals("origin") && (co.boolOperator == 9)) {
            if (co.relOperator == 1) {
              originIn = addValueToArray(originIn, originValue(co.value), null);
              toRemove.add(co);
            }
            if (co.relOperator == 2) {
              // A value that is already in the in-list is not added to the not-in list. The loop
              // below then removes excluded values from the in-list.
              originNotIn = addValueToArray(originNotIn, originValue(co.value), originIn);
              toRemove.add(co);
            }
          }
        }
        if ((toRemove != null) && (toRemove.size() > 0)) {
          it = toRemove.iterator();
          while (it.hasNext()) {
            sc.removeCondition((SelectionCriteria.ConditionObject) it.next());
          }
        }
        // As with the statuses, a value in both lists counts as excluded. If the in-list is
        // non-empty it wins, and the not-in list is only used when the in-list is empty.
        if ((originNotIn != null) && (originNotIn.size() > 0)) {
          if ((originIn != null) && (originIn.size() > 0)) {
            for (int i = 0; i < originNotIn.size(); i++) {
              int index = originIn.indexOf(originNotIn.get(i));
              if (index >= 0) {
                originIn.remove(index);
              }
            }
          }
        }
        if ((originIn != null) && (originIn.size() > 0)) {
          sqlStatement.append(" AND a.origin in ( ");
          for (int i = 0; i < originIn.size(); i++) {
            // Origin values are numbers and are written without quotes.
            sqlStatement.append(originIn.get(i) + ", ");
          }
          sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
        } else if ((originNotIn != null) && (originNotIn.size() > 0)) {
          sqlStatement.append(" AND a.origin not in ( ");
          for (int i = 0; i < originNotIn.size(); i++) {
            sqlStatement.append(originNotIn.get(i) + ", ");
          }
          sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
        }
      }
      // getSQLWhere works only on the conditions still left in sc. Its result is joined with AND.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement.append(" AND " + sqlWhere);
      }

      rsList.add(sqlStatement.toString());
      if (sqlWhere != null) {
        rsList.add(sqlStatement.toString());
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      rsList = null;
    }
    return rsList;
  }

  /**
   * Normalises an origin value so the list checks compare equal values. For example, " 07 "
   * becomes "7". A non-numeric value throws, and the whole query build then returns null.
   */
  private static String originValue(Object value) {
    return String.valueOf(Long.parseLong(value.toString().trim()));
  }

  /**
   * Adds value only if dest does not already hold it and notIn does not contain it. If dest is
   * null, nothing is added and null is returned.
   */
  private ArrayList addValueToArray(ArrayList dest, Object value, ArrayList notIn) {
    if (dest != null) {
      if (!dest.contains(value) && (notIn == null || notIn.size() == 0 || !notIn.contains(value))) {
        dest.add(value);
      }
    }
    return dest;
  }
  /**
   * Uses the session's current language.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
    return getCollection(sc, getSession().getCurrentLanguage());
  }

  /**
   * The third argument, false, is passed on to the three-argument overload.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc, Language language) throws ServerArchipelException {
    return getCollection(sc, language, false);
  }

    @Override
    public ArrayList getCollection(SelectionCriteria sc, Language language, boolean onlyCount) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();
        // With no language given, the session language is used for every description sub-select
        // and bind.
        if (language == null){
            language = getSession().getCurrentLanguage();
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        PreparedStatement stmtCentral = null;
        ResultSet rsCentral = null;
        ArrayList alCentral = null;
        boolean fromsalesnote = false;
        boolean justSalesOrCreditNotes = false;
        boolean BUOrInvoiceBU = false;
        int settingEmblemsOnSalesNote = 0;
        boolean hasSalesForce = false;
        boolean forPickListNumber = false;
        String cols = "";
        try {
            // If the setting or module lookup fails, the failure is only logged and the defaults
            // (0 and false) apply, so the query is built without emblem totals or the opportunity
            // column.
            settingEmblemsOnSalesNote = AppServer.getIntSettingValue("EMBLEMSONSALESNOTE");
        } catch (Exception e1) {
            ExceptionHandlerServer.handleWithLogOnly(e1, "");
        }
        
        try {
            hasSalesForce = AppServer.getInstance().hasModule("SALESFORCE");
        } catch (Exception e1) {
            ExceptionHandlerServer.handleWithLogOnly(e1, "");
        }
        
        // Pseudo-conditions that steer the query shape are consumed here and removed, so they are
        // never turned into WHERE terms.
        if(sc != null && sc.getConditionForField("justSalesOrCreditNotes") != null){
            justSalesOrCreditNotes = true;
            sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
        }
        // The picklistnumber condition stays in sc: getSQLWhere filters on pl.picklistnumber, and
        // the extra joins added below make that alias available.
        if(sc != null && sc.getConditionForField("pl.picklistnumber") != null){
            forPickListNumber = true;
        }
        long wearerID = -1;
        // The wearer condition value must be a Long; it is used only to decide whether the central
        // stock lookup runs.
        if (sc != null && sc.getConditionForField("wearer") != null) {
        	      wearerID = (Long)sc.getConditionForField("wearer").value;
        }
    	// Filtering on the priority code needs the orderpriority join even when the sales-note
    	// columns are not selected.
    	boolean filterOnPriorityCode = (sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null);
        fromsalesnote = sc != null && sc.getConditionForField("fromsalesnote") != null ;
        try{
            String sqlStatement = "";
            if( onlyCount )
                sqlStatement = "SELECT COUNT(1) ";
            else {
                sqlStatement = "SELECT A.WORKORDER_ID,A.WORKORDERNUMBER,A.WEAREREMPLOYMENT_LINK_ID," +
                "A.STATUS_ID,A.BUSINESSUNIT_ID,A.ROUTE_ID," +
                "A.REQUESTDATE,A.ENTRYDATE,A.NEEDEDDATE," +
                "A.EXPECTEDCOMPLETEDATE,A.COMPLETIONDATE,A.REFERENCENUMBER, " +
                "A.REMARK,A.CUSTOMEROWNED,A.BILLTOCUSTOMERRELATED," +
                "A.DELIVERFROM,A.ALLOWPHASEDELIVERY,A.LABELSPRINTED," +
                "A.EMBLEMPICKLISTPRINTED,A.PICKLISTPRINTED,A.CUSTOMER_LINK_ID," +
                "A.SYSTEMUSER_ID,A.TIMESTAMP, " +
                "S.CODE," + PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " AS STATUSDESC , " +
                (!fromsalesnote ? "B.SEQUENCENUMBER, " : "0, ") + 
                "R.ROUTENUMBER,R.DESCRIPTION" +
                ", A.ORDERED, A.ORIGIN, A.PICKDATE, A.PICKUSER_ID, ";
                // For sales notes the wearer table is not joined, so nulls stand in for its
                // columns, and the positions read later (33–35, 70–71) stay valid.
                cols = "C.WEARER_ID, C.WEARERNUMBER, C.FULLNAME, " ;
                if (fromsalesnote) {
                	cols = " null, null, null, " ;
                }
                sqlStatement += cols;
                sqlStatement += " R.drivingday_id, " + PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day") + ", customer.name," +
                "A.INVOICEHEADER_ID ," + "invoiceheader.invoicenumber, " + 
                "A.distributionpoint_link_id, dpoint.description, dpoint.distributionpointnumber,  " +
                " p.department_id, dept.departmentnumber, dept.description, " +
                " A.DIRECTINVOICE, A.CREDITWORKORDER_ID, "+ 
                (justSalesOrCreditNotes ? "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, " : "0 as creditnn, ") + 
                " A.INVOICEBUSINESSUNIT_ID, customer.Customernumber, " +
                " A.REASONCODE_ID, RC.CODE, " ;
                sqlStatement += getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", language.getID() + ""); 
                sqlStatement += ",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED, " + 
                " A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES , " +
                "(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)";
                sqlStatement += ", A.STOPNUMBER ";
                sqlStatement += ", A.SALESEMPLOYEE1_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 ";
                sqlStatement += ", A.SALESEMPLOYEE2_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 ";
                sqlStatement += ", A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID ";
                sqlStatement += ", A.AVAILABILITY, A.DRIVERSALES ";
                cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER " ;
                if (fromsalesnote) {
                	cols = ", null, null " ;
                }
                sqlStatement += cols;
                sqlStatement += ", A.FIXEDSTOCKROOM, A.EXPRESSORDER , S.STATUSTYPE, S.FACTORYDESCRIPTION , A.AVAILABILITYTIMESTAMP, RC.INVENTORYTRIGGER, A.PROCESSINGSTOCKROOM_ID,  "
                    + "(SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE  || ';' || P.CODE\n"
                    + "          FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P\n"
                    + "         WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID \n"
                    + "           AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = P.Plant_Id) , "
                    + "A.REPLACEMENT, A.ORDERPRIORITY_ID, A.WOREFERENCENUMBER_ID, WORN.REFERENCENUMBER, WORN.DESCRIPTION "; 
                if(sc != null && sc.getConditionForField("fromsalesnote") != null){
                    // Each line contributes its price after discount, rounded to the customer
                    // currency's decimals, times the open quantity. Example: price 10.00, discount
                    // 15 %, 2 decimals, 5 ordered and 1 cancelled gives 8.50 × 4 = 34.00.
                    sqlStatement += ", (SELECT SUM(ROUND(WOL.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS ) "+
                    "	* (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED))  "+
                    "  FROM WORKORDERLINE WOL "+
                    " WHERE WOL.WORKORDER_ID = A.WORKORDER_ID) ";
                    if (settingEmblemsOnSalesNote == 1) {
                    	// The emblem total uses the discount of the parent line and counts only
                    	// emblems that have both a product and a size definition.
                    	sqlStatement += ", (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100,\n" + 
                    			        "                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" + 
                    			        "          FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE\n" + 
                    			        "          WHERE WOL.WORKORDER_ID=A.WORKORDER_ID\n" + 
                    			        "          AND WOLE.WORKORDERLINE_ID= WOL.WORKORDERLINE_ID\n" + 
                    			        "          AND WOLE.PRODUCT_ID IS NOT NULL\n" + 
                    			        "          AND WOLE.SIZEDEFINITION_ID IS NOT NULL) ";
                    }
                    // CR comes from the currency join added to the customer join only for sales
                    // notes, and opr from the orderpriority join that is added whenever
                    // fromsalesnote is set.
                    sqlStatement += ", CR.CODE, CR.DECIMALS ";
                    sqlStatement += ", opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor " + 
                    ", " + getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", language.getID() + "") + 
                    " ";
                    if (hasSalesForce)
                    	sqlStatement += ", A.OPPORTUNITY "; 
                    // The flag is set again and the condition removed so getSQLWhere does not
                    // treat fromsalesnote as a column.
                    fromsalesnote = true;
                    sc.removeCondition(sc.getConditionForField("fromsalesnote"));
                }
            }
            
            // These columns follow the optional sales-note block, and everything read after it
            // uses the running idx, not fixed positions.
            sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID ";
                // The trade columns come in pairs or triples (id, then code/name and description)
                // that the reader below consumes or skips as a group.
                sqlStatement += hasTrade() ?
                ",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER from customer debtor where debtor.customer_id=a.debtor_id),\n" +
                "   A.CONTACTPERSON_ID,\n"+
                "  (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER from contactperson cp where a.contactperson_id = cp.contactperson_id),"+
                "A.COMMUNICATIONMETHOD_ID, " +
                "(SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), " +
                getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", language.getID() + "" ) + " " +
                ",A.SHIPMENTTYPE_ID, (SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), " + getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", language.getID() + "" ) + " " +
                ", A.DELIVERYTERM_ID, (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), " + 
                getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", language.getID() + "" ) + " "+ 
                ", A.THEORETICALWEIGHT, A.TRANSPORTCOSTS" : "";
                sqlStatement += ", A.BLOCKEDFORINVOICING, A.ALLOWPARTIALINVOICING, A.EXTERNALREMARK, A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID ";
                // The two history counts are selected only for trade sales notes; the reading
                // branch at the end uses the same condition.
                if(hasTrade() && fromsalesnote)
                	sqlStatement += ", (SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                					"AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), " +
                					"(SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                					"AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) ";
                // Visible column 58 asks for the active pick list numbers and 61 for the history
                // numbers. When a column is not visible, null is selected so the position is kept.
                // listagg is used on databases marked 11.2-compatible; otherwise stragg is used,
                // with ordering done inside the inline view.
                if(fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(Integer.valueOf(58)))
                	sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "+
                	                "  FROM "+ 
                	                "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "+
                	                "  FROM PICKLIST           PL, "+
                	                "       PICKLISTLINE       PLL, "+
                	                "       PICKLISTLINEORIGIN PLO, "+
                	                "       WORKORDERLINE      WOL, "+
                	                "       WORKORDER          B, "+
                	                "       STATUS S "+
                	                " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "+
                	                "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "+
                	                "   AND UPPER(PLO.BASELINETABLE) = '" + "WORKORDERLINE" + "'" +
                	                "   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = '" + "PL" + "' AND S.CODE <> '" + "40" + "' AND S.CODE <> '" + "60" + "'" +
                	                "   AND PLO.BASELINETYPE = B.ORIGIN "+
                	                "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "+
                	                "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "+
			                		(isOracle112Compatible() ? "" : "order by picklistnumber desc") + ") x "+
                	                "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"+
                	                " group by A.WORKORDER_ID) ";
                else
                	sqlStatement += " ,null ";
                
                if(fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(Integer.valueOf(61)))
                	sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "+ 
                	                "  FROM "+ 
                	                "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "+
                	                "  FROM PICKLIST           PL, "+
                	                "       PICKLISTLINE       PLL, "+
                	                "       PICKLISTLINEORIGIN PLO, "+
                	                "       WORKORDERLINE      WOL, "+
                	                "       WORKORDER          B, "+ 
                	                "       STATUS S "+
                	                " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "+
                	                "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "+
                	                "   AND UPPER(PLO.BASELINETABLE) = '" + "WORKORDERLINE" + "'"+
                	                "   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = '" + "PL" + "' AND S.CODE = '" + "60" + "'" +
                	                "   AND PLO.BASELINETYPE = B.ORIGIN "+ 
                	                "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "+ 
                	                "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "+
				                	(isOracle112Compatible() ? "" : "order by picklistnumber desc") + ") x "+ 
                	                "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"+
                	                " group by A.WORKORDER_ID) ";
                else
                	sqlStatement += " ,null ";
                
                sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP ";
            sqlStatement += " FROM WORKORDER A " +
              "    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ";
            sqlStatement += "    left outer join WOREFERENCENUMBER WORN on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID ";
            // The currency table is joined through the customer only for sales notes, because only
            // that branch selects CR columns.
            if(fromsalesnote)
            	sqlStatement += "    left outer join (customer join CURRENCY CR on CR.CURRENCY_ID = customer.CURRENCY_ID )" +
            			"on A.customer_link_id = customer.customer_id ";
            else
            	sqlStatement += "    left outer join customer on A.customer_link_id = customer.customer_id ";
            if (fromsalesnote || filterOnPriorityCode)
                sqlStatement += "    LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ";
            sqlStatement += "    left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id ";
            if(! fromsalesnote)
                sqlStatement +=
                "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID ";
            if (! fromsalesnote)
            	sqlStatement += "    left outer join  " +
            "          ( weareremployment BB left outer join wearer C  " +
            "                           on BB.wearer_id = C.wearer_id ) " + 
            "          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ";
            sqlStatement += "    left outer join (  distributionpoint_link dpoint left outer join " +
            "              ( distributionpoint p left outer join department dept  " +
            "                   on dept.department_id = p.department_id ) " + 
            "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) " +
            "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ";
            // Comma joins come after the ANSI joins; their join conditions are added further down,
            // in the forPickListNumber block.
            if (forPickListNumber){
            	sqlStatement += ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";
            }
            // STATUS and REASONCODE are inner-joined, so work orders without a matching status or
            // reason code are never returned.
            sqlStatement+= ", STATUS S, REASONCODE RC " +
            "WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID" + 
            " = RC.REASONCODE_ID ";
            // The current business unit is bound twice, matching either the order BU or the
            // invoice BU.
            if(sc != null && sc.getConditionForField("BUOrInvoiceBU") != null){
                BUOrInvoiceBU = true;
                sqlStatement += " and (A.BUSINESSUNIT_ID = ?"+ 
                " OR A.INVOICEBUSINESSUNIT_ID = ?) ";
                sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));
            }
            // all_notes keeps only origins 6 and 7.
            if (sc != null && sc.getConditionForField("all_notes") != null) {
                sqlStatement += " and (A.ORIGIN = " + String.valueOf(6) + " OR " +  
                "A.ORIGIN = " + String.valueOf(7) + " ) ";
                sc.removeCondition(sc.getConditionForField("all_notes"));
                }
            // Each status flag with value "Y" adds one OR-ed term. The whole group is wrapped in a
            // single parenthesised AND, so flags widen the result among themselves but still
            // narrow the rest of the query. Flags with any other value are removed without adding
            // a term.
            boolean existStatusCond = false;
            
            String statusCode = "";
            if (sc != null && sc.getConditionForField("status_new") != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
                sc.removeCondition(sc.getConditionForField("status_new"));
                if(co != null && ((String)co.value).equals("Y")){
                    statusCode += "  S.CODE = '" + "10" + "' ";
                    existStatusCond = true;
                }
            }
            if (sc != null && sc.getConditionForField("status_inprogress") != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
                sc.removeCondition(sc.getConditionForField("status_inprogress"));
                if(co != null && ((String)co.value).equals("Y")){
                    if(existStatusCond)
                        statusCode += " OR";
                    else existStatusCond = true;
                    statusCode += " S.CODE = '" + "15" + "' OR " +
                    "S.CODE = '" + "20" + "' OR "+
                    "S.CODE = '" + "25" + "'";
                }
            }
            Date completedDate = null;
            if (sc != null && sc.getConditionForField("status_completed") != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
                sc.removeCondition(sc.getConditionForField("status_completed"));
                if(co != null && ((String)co.value).equals("Y")){
                    // The completed date applies only inside the status 30 term and is bound as
                    // the third group of placeholders, after the BU pair.
                    co = sc.getConditionForField("completeddate");
                    if(co != null) {
                    	completedDate = (Date)co.value;
                        sc.removeCondition(co);
                    }
                    if(existStatusCond)
                        statusCode += " OR";
                    else existStatusCond = true;
                    statusCode += " (S.CODE = '" + "30" + "'" + (completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "") + ")";               
                }
            }
            if (sc != null && sc.getConditionForField("status_cancelled") != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
                sc.removeCondition(sc.getConditionForField("status_cancelled"));
                if(co != null && ((String)co.value).equals("Y")){
                    if(existStatusCond)
                        statusCode += " OR";
                    else existStatusCond = true;
                    statusCode += " S.CODE = '" + "40" + "'";               
                }
            }
            // Both waiting-for-approval flags add status 05, and setting both only repeats the
            // same term.
            if (sc != null && sc.getConditionForField("status_waitingforapproval") != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitingforapproval");
                sc.removeCondition(sc.getConditionForField("status_waitingforapproval"));
                if(co != null && ((String)co.value).equals("Y")){
                    if(existStatusCond)
                        statusCode += " OR";
                    else existStatusCond = true;
                    statusCode += " S.CODE = '" + "05" + "'";               
                }
            }
            if (sc != null && sc.getConditionForField("status_waitForApprove") != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
                sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
                if(co != null && ((String)co.value).equals("Y")){
                    if(existStatusCond)
                        statusCode += " OR";
                    else existStatusCond = true;
                    statusCode += "  S.CODE = '" + "05" + "' ";
                }
            }            
            if(existStatusCond)
                sqlStatement += " and (  " + statusCode + "  ) ";
            
            SelectionCriteria.ConditionObject co = null;
            
            // The employee number is searched within the current plant. A non-numeric value
            // becomes 0 before it is placed in the clause.
            if (sc != null && sc.getConditionForField("salEmp1.number") != null){
                co = sc.getConditionForField("salEmp1.number");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = "+ getSession().getCurrentBusinessUnit().getPlant().getID() +" AND " + 
                    getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.relOperator, String.valueOf(ABSUtil.toLong(co.value.toString(), 0))) + " ) ";
                    sc.removeCondition(sc.getConditionForField("salEmp1.number"));
                }
            }
            if (sc != null && sc.getConditionForField("salEmp1.name") != null){
                co = sc.getConditionForField("salEmp1.name");
                if (co != null) {
                    // The name comparison is case-insensitive; single quotes in the value are
                    // doubled so they stay inside the SQL literal.
                    sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = "+ getSession().getCurrentBusinessUnit().getPlant().getID() +" AND " + 
                    getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.relOperator, "'" + co.value.toString().toUpperCase().replace("'", "''") + "' )") ;
                    sc.removeCondition(sc.getConditionForField("salEmp1.name"));
                }
            }
            if (sc != null && sc.getConditionForField("salEmp2.number") != null){
                co = sc.getConditionForField("salEmp2.number");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE E.PLANT_ID = "+ getSession().getCurrentBusinessUnit().getPlant().getID() +" AND " + 
                    getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.relOperator, String.valueOf(ABSUtil.toLong(co.value.toString(), 0))) + " ) ";
                    sc.removeCondition(sc.getConditionForField("salEmp2.number"));
                }
            }
            if (sc != null && sc.getConditionForField("salEmp2.name") != null){
                co = sc.getConditionForField("salEmp2.name");
                if (co != null) {
                    sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E WHERE  E.PLANT_ID = "+ getSession().getCurrentBusinessUnit().getPlant().getID() +" AND " + 
                    getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.relOperator, "'" + co.value.toString().toUpperCase().replace("'", "''") + "' )") ;
                    sc.removeCondition(sc.getConditionForField("salEmp2.name"));
                }
            }
            
            Object webSearchProduct = null;
            if (sc != null && sc.getConditionForField("webSearchProduct") != null){
                co = sc.getConditionForField("webSearchProduct");
                if (co != null) {
                	// Keeps only orders with at least one line for the given product; the product
                	// is bound as a parameter.
                	sqlStatement += "AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n" + 
                			        "          FROM WORKORDERLINE WOL\n" + 
                			        "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n" + 
                			        "          AND WOL.PRODUCT_LINK_ID = ?)";
                	webSearchProduct = co.value;
                	
                    sc.removeCondition(sc.getConditionForField("webSearchProduct"));
                }
            }
            
            // The option is reset to 0 on each call, so a value from an earlier call does not
            // carry over.
            setRetrieveDataOption((byte) 0);
            if (sc != null) {
                co = sc.getConditionForField("retrieveDataOption");
                if (co != null) {
                    setRetrieveDataOption((Byte)co.value);
                    sc.removeCondition(co);
                }
            }
            
            boolean skipRetrieveDataOption = false;
            if (sc != null) {
                co = sc.getConditionForField("skipRetrieveDataOption");
                if (co != null) {
                    skipRetrieveDataOption = (Boolean)co.value;
                    sc.removeCondition(co);
                }
            }
            // With skipRetrieveDataOption no business unit filter is added and no BU bind is made
            // below, so both places must check the same flag.
            if (skipRetrieveDataOption)
            	;
            else if( (getRetrieveDataOption() != 0) && (getRetrieveDataOption() != 2) )
                sqlStatement += (" AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?) "+
                    " AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id" +
                    " FROM stockroom WHERE stockroom.managedbybu_id = ?)");
            else
                sqlStatement += " AND A.businessunit_id = ? ";
            
            int notesInvoiceStatus = -1;
            if (sc != null) {
                co = sc.getConditionForField("notesInvoiceStatus");
                if (co != null) {
                	notesInvoiceStatus = ((Integer)co.value).intValue();
                    sc.removeCondition(co);
                }
            }
            
            // Completes the comma joins added to the FROM clause: picklist to line to origin to
            // work order line of this order, with the baseline type matching the order origin.
            if (forPickListNumber){
            	sqlStatement +=  "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID "+
                "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "+
                "   AND UPPER(PLO.BASELINETABLE) = '" + "WORKORDERLINE" + "' "+
                "   AND PLO.BASELINETYPE = A.ORIGIN "+
                "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "+
                "   AND WOL.WORKORDER_ID = A.WORKORDER_ID ";
            }
            
            // Every pseudo-field handled by hand above (fromsalesnote, justSalesOrCreditNotes,
            // BUOrInvoiceBU, all_notes, status_*, salEmp*, webSearchProduct, retrieveDataOption,
            // skipRetrieveDataOption, notesInvoiceStatus) has already been removed from sc. What
            // remains becomes ordinary column conditions, so any new pseudo-field must also be
            // removed before this call, or it ends up in the WHERE clause as a column name.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere!=null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            
            // Placeholders are bound in the exact order they appear in the SQL text: the two
            // select-list language binds, the BU/invoice-BU pair, the completion date, the web
            // product, the business unit filter, then whatever getSQLWhere produced. Adding a "?"
            // anywhere above means adding its bind at the matching spot below, or every later
            // value shifts by one.
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            if (!onlyCount) {
                // Only the full select list has these two placeholders, one for each description
                // sub-select built without an explicit language argument (status and driving day).
                // The count query has neither, so nothing is bound here for it.
                stmt.setLong(i++, language.getID());
                stmt.setLong(i++, language.getID());
            }
            if (BUOrInvoiceBU){
                stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
                
            }
            if(completedDate != null)
            	stmt.setDate(i++, completedDate);
            if (webSearchProduct != null)
            	stmt.setObject(i++, webSearchProduct);
            // Mirrors the skip flag above: without the BU filter there is no BU placeholder to
            // bind.
            if (skipRetrieveDataOption)
            	;
            else {
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            if( getRetrieveDataOption() == 1 )
                stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            }
            if (sqlWhere!=null) {
                // doBindVariables binds the remaining sc conditions starting at the next free
                // index.
                doBindVariables(i++, stmt, sc);
            }            
            rs = stmt.executeQuery();
            
            // The fetch size is used only as an initial capacity hint; the list still grows as
            // rows are added.
            al = new ArrayList(rs.getFetchSize());
            // The central stock lookup runs only for a single-wearer search with a positive wearer
            // id and the CENTRALSTOCK module. It loads every work order of that wearer together
            // with its processing stockroom, BU and plant, and matches them to the main rows
            // below.
            if (wearerID > 0 && hasCentralStock()) {
                String sqlStatementCentral = "SELECT WO.WORKORDER_ID, S.STOCKROOM_ID, S.CODE STOCKCODE, S.NAME, " +
                						     "BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE " +
                		                     " FROM WORKORDER WO, STOCKROOM S, BUSINESSUNIT BU, PLANT P, WEAREREMPLOYMENT WE " +
                		                     " WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID " +
                		                     " AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " +
                		                     " AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID " +
                		                     " AND P.PLANT_ID = BU.PLANT_ID " +
                		                     " AND WE.WEARER_ID = ?";
                stmtCentral = con.prepareStatement(sqlStatementCentral);
                stmtCentral.setLong(1, wearerID);
                rsCentral = stmtCentral.executeQuery();
                alCentral = new ArrayList();
                while (rsCentral.next()) {
    				int j = 1;
                    WorkOrder wo = new WorkOrder(rsCentral.getLong(j++));
                    wo.setProcessingStockRoom(new StockRoom(rsCentral.getLong(j++)));
                    wo.getProcessingStockRoom().setCode(rsCentral.getString(j++));
                    wo.getProcessingStockRoom().setName(rsCentral.getString(j++));
                    wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rsCentral.getLong(j++)));
                    wo.getProcessingStockRoom().getManagedByBU().setCode(rsCentral.getString(j++));
                    wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rsCentral.getLong(j++)));
                    wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rsCentral.getString(j++));
                    alCentral.add(wo);
                }
                rsCentral.close();   
                stmtCentral.close();
            }
            // For a count the first row holds the only value, and the method returns right away
            // with a one-element list.
            while(rs.next()){
                if(onlyCount){
                    int cnt = rs.getInt(1);
                    al.add(Integer.valueOf(cnt));
                    return al;
                }
                else{
                    long id = rs.getLong(1);
                    WorkOrder workorder = new WorkOrder(id);
                    
                    workorder.setWorkOrderNumber(rs.getLong(2));
                    
                    // Nullable foreign keys become null references rather than objects with id 0;
                    // rs.wasNull() is checked right after each getLong.
                    long wearerEmploymentID = rs.getLong(3);
                    if (rs.wasNull()) {
                        workorder.setWearerEmployment(null);
                    } else {
                        workorder.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
                    }
                    
                    long statusID = rs.getLong(4);
                    if (rs.wasNull()) {
                        workorder.setStatus(null);
                    } else {
                        workorder.setStatus(new Status(statusID));
                    }
                    
                    long businessUnitID = rs.getLong(5);
                    if (rs.wasNull()) {
                        workorder.setBusinessUnit(null);
                    } else {
                        workorder.setBusinessUnit(new BusinessUnit( businessUnitID ));
                    }
                    
                    long routeID = rs.getLong(6);
                    if (rs.wasNull()) {
                        workorder.setRoute(null);
                    }

                    else {
                        workorder.setRoute(new Route(routeID));
                    }
                    
                    workorder.setRequestDate(rs.getDate(7));
                    workorder.setEntryDate(rs.getDate(8));
                    workorder.setNeededDate(rs.getDate(9));
                    workorder.setExpectedCompleteDate(rs.getDate(10));
                    workorder.setCompletionDate(rs.getDate(11));
                    workorder.setReferenceNumber(rs.getString(12));
                    workorder.setRemark(rs.getString(13));
                    workorder.setCustomerOwned("Y".equals(rs.getString(14)));
                    workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));
                    workorder.setDeliverFrom(rs.getLong(16));
                    workorder.setAllowPhasedDelivery(rs.getString(17).equals("Y"));
                    workorder.setLabelsPrinted(rs.getString(18).equals("Y"));
                    workorder.setEmblemPickListPrinted(rs.getString(19).equals("Y"));
                    workorder.setPickListPrinted(rs.getString(20).equals("Y"));
                    
                    // The customer name comes from column 38 (customer.name) in the same join.
                    long customerID = rs.getLong(21);
                    if (!rs.wasNull()) {
                        Customer c = new Customer(customerID);
                        c.setName(rs.getString(38));
                        workorder.setCustomer(c);
                    }
                    
                    workorder.setSystemUserID(rs.getLong(22));
                    workorder.setTimestamp(rs.getTimestamp(23));
                    // STATUS is inner-joined in the WHERE clause, so every row has a status and
                    // getStatus() is non-null here.
                    workorder.getStatus().setCode(rs.getString(24));
                    workorder.getStatus().setAllDescriptions(language, rs.getString(25));
                    // The sequence number is set only when there is a wearer employment; sales
                    // notes select 0 there instead.
                    if (workorder.getWearerEmployment() != null)
                    	workorder.getWearerEmployment().setSequenceNumber(rs.getShort(26));
                    // Driving day columns 36–37 belong to the route join and are read only when a
                    // route exists.
                    if (workorder.getRoute() != null) {
                    workorder.getRoute().setRouteNumber(rs.getInt(27));
                    workorder.getRoute().setDescription(rs.getString(28));

                    Day d = new Day(rs.getLong(36));
                    d.setAllDescriptions(language, rs.getString(37));	    
                    workorder.getRoute().setDrivingDay(d);                    
                    }
                    workorder.setOrdered(rs.getString(29).equals("Y"));
                    workorder.setOrigin(rs.getInt(30));
                    workorder.setPickDate( rs.getDate( 31 ));
                    workorder.setPickUserID( rs.getLong( 32 ));
                    if (workorder.getWearerEmployment() != null) {
	                    if (!rs.wasNull()) {
	                        workorder.getWearerEmployment().setWearer(new Wearer(rs.getLong(33)));
	                        workorder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(34));
	                        workorder.getWearerEmployment().getWearer().setFullName(rs.getString(35));
	                        workorder.getWearerEmployment().getWearer().setSearchName(rs.getString(70));
	                        workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(71));
	                    }else{
	                        workorder.getWearerEmployment().setWearer(null);
	                    }
                    }
                    // The invoice number is read only when the order has an invoice header.
                    long ihID = rs.getLong(39);
                    if (!rs.wasNull()) {
                        InvoiceHeader ih = new InvoiceHeader(ihID);
                        ih.setInvoiceNumber(rs.getLong(40));
                        workorder.setInvoiceHeader(ih);
                    }
                    
                    long distributionPointID = rs.getLong(41);
                    if (!rs.wasNull()) {
                        workorder.setDistributionPoint(new DistributionPoint(distributionPointID));
                        workorder.getDistributionPoint().setDescription(rs.getString(42));
                        workorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(43));
                        
                        // The department is nested under the distribution point and read only when
                        // the point exists.
                        long departmentID = rs.getLong(44);
                        if (!rs.wasNull()) {
                            Department d = new Department(departmentID);
                            d.setNumber(rs.getLong(45));
                            d.setDescription(rs.getString(46));
                            workorder.getDistributionPoint().setDepartment(d);
                        }
                    } else
                        workorder.setDistributionPoint(null);
                    
                    workorder.setDirectInvoice(rs.getString(47).equals("Y"));
                    // The credit work order is set only for sales or credit note searches; in
                    // other searches column 49 is a constant 0.
                    long creditedWOID = rs.getLong(48);
                    if(justSalesOrCreditNotes && ! rs.wasNull()){
                        workorder.setCreditWorkOrder(new WorkOrder(creditedWOID));
                        workorder.getCreditWorkOrder().setWorkOrderNumber(rs.getLong(49));
                    }
                    long invoiceBusinessUnit = rs.getLong(50);
                    if (!rs.wasNull()) {
                        workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnit));
                    }
                    if(workorder.getCustomer()!= null)
                        workorder.getCustomer().setNumber(rs.getLong(51));
                            // REASONCODE is inner-joined in the same way, so the reason code
                            // columns always belong to an existing row and the object is created
                            // unconditionally.
                            workorder.setReasonCode(new ReasonCode(rs.getLong(52)));
                            workorder.getReasonCode().setCode(rs.getString(53));
                                workorder.getReasonCode().addDescription(new DescriptionObject('X', language, rs.getString(54)));
                            workorder.setStartRentFrom(rs.getInt(55));
                            workorder.setStartRentDate( rs.getDate(56) );
                            workorder.setWorkOrderPicked( "Y".equals(rs.getString(57)));
                            // The mounting order number (column 60) comes from a sub-select on the
                            // same WORKORDER table.
                            long mountingOrder = rs.getLong(58);
                            if (!rs.wasNull()) {
                                WorkOrder wo = new WorkOrder(mountingOrder);
                                wo.setWorkOrderNumber(rs.getLong(60));
                                workorder.setMountingOrder(wo);
                            }
                            workorder.setMountingOrderSales( "Y".equals(rs.getString(59)));
                            
                            // A null stop number is stored as null, not 0.
                            int stopNr = rs.getInt(61);
                            if (!rs.wasNull())
                                workorder.setStopNumber(stopNr);
                            else
                                workorder.setStopNumber(null);
                            
                            long salEmployee1ID = rs.getLong(62);
                            if (!rs.wasNull()) {
                                String salEmployee = rs.getString(63);
                                // EMP1/EMP2 are built as TO_CHAR(number) || '*' || name. Splitting
                                // at the last '*' turns "1234*NAME" into number 1234 and name
                                // NAME. A non-numeric prefix becomes 0.
                                int pos = salEmployee.lastIndexOf("*");
                                long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos), 0);
                                String salName = salEmployee.substring(pos + 1);
                                workorder.setSalesEmployee1(new Employee(salEmployee1ID));
                                workorder.getSalesEmployee1().setEmployeeNumber(salNumber);
                                workorder.getSalesEmployee1().setName(salName);
                            }
                            
                            long salEmployee2ID = rs.getLong(64);
                            if (!rs.wasNull()) {
                                String salEmployee = rs.getString(65);
                                int pos = salEmployee.lastIndexOf("*");
                                long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos), 0);
                                String salName = salEmployee.substring(pos + 1);
                                workorder.setSalesEmployee2(new Employee(salEmployee2ID));
                                workorder.getSalesEmployee2().setEmployeeNumber(salNumber);
                                workorder.getSalesEmployee2().setName(salName);
                            }
                            
                            workorder.setLastPrintedDate(rs.getDate(66));
                            workorder.setLastPrintedSystemUserID(rs.getLong(67));
                            
                            workorder.setAvailability(rs.getInt(68));
                            workorder.setDriverSales( "Y".equalsIgnoreCase( rs.getString(69)));
                            workorder.setFixedStockRoom( "Y".equalsIgnoreCase( rs.getString(72)));
                            workorder.setExpressOrder( "Y".equalsIgnoreCase( rs.getString(73)));
                            // Matching relies on WorkOrder equality with the id-only object built
                            // in the central query. Matched entries are removed so later lookups
                            // search a shorter list. A non-null processing stockroom read further
                            // down replaces the value set here.
                            if (alCentral != null && alCentral.size() > 0) {
                            	int index = alCentral.indexOf(workorder);
                            	if (index >= 0) {
                            		WorkOrder wo = (WorkOrder)alCentral.get(index);
                            		workorder.setProcessingStockRoom(wo.getProcessingStockRoom());
                            		alCentral.remove(index);
                            	}
                            }
                            workorder.getStatus().setStatusType(rs.getString(74));
                            workorder.getStatus().setFactoryDescription(rs.getString(75));
                            workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
                            // From here on, column positions depend on the flags that shaped the
                            // select list (fromsalesnote, the emblem setting, SalesForce, trade).
                            // Every optional value is either read or skipped with idx++, so the
                            // running index stays aligned with the SQL whichever branch is taken.
                            int idx = 77;
                            workorder.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
                            // Reads the stockroom id and the packed detail string from the
                            // sub-select. When the id is null, the detail column is skipped so the
                            // following reads stay in position.
                            long idProcessingStockroom = rs.getLong(idx++);
                            if (!rs.wasNull()) {
                            	workorder.setProcessingStockRoom(new StockRoom(idProcessingStockroom));
                            	// format: code;name;managing BU id;BU code;plant code
                            	String stockroomDetails = rs.getString(idx++);
                            	// The string is split at the four ';' separators. Example:
                            	// "SR1;Main;12;BU1;P1" gives code SR1, name Main, managing BU id
                            	// 12, BU code BU1 and plant code P1. A ';' inside the code, name
                            	// or BU code would shift the later fields.
                            	int pos1 = stockroomDetails.indexOf(';');
                            	workorder.getProcessingStockRoom().setCode(stockroomDetails.substring(0, pos1));
                            	int pos2 = stockroomDetails.indexOf(';', pos1 + 1);
                            	workorder.getProcessingStockRoom().setName(stockroomDetails.substring(pos1 + 1, pos2));
                            	int pos3 = stockroomDetails.indexOf(';', pos2 + 1);
                            	workorder.getProcessingStockRoom().setManagedByBU(new BusinessUnit(Long.parseLong(stockroomDetails.substring(pos2 + 1, pos3))));
                            	int pos4 = stockroomDetails.indexOf(';', pos3 + 1);
                            	workorder.getProcessingStockRoom().getManagedByBU().setCode(stockroomDetails.substring(pos3 + 1, pos4));
                            	workorder.getProcessingStockRoom().getManagedByBU().setPlant(new Plant());
                            	workorder.getProcessingStockRoom().getManagedByBU().getPlant().setCode(stockroomDetails.substring(pos4 + 1));
                            } else
                            	idx++;
                            workorder.setReplacement(rs.getString(idx++).equals("Y"));
                            long opId = rs.getLong(idx++);
                            if (rs.wasNull())
                            	workorder.setOrderPriority(null);
                            else
                            	workorder.setOrderPriority(new OrderPriority(opId));
                            long woRefId = rs.getLong(idx++);
                            if (rs.wasNull())
                            	workorder.setWorkOrderReferenceNumber(null);
                            else
                            	workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(woRefId));
                            // Without a reference number, its two columns are skipped to keep
                            // later positions aligned.
                            if (workorder.getWorkOrderReferenceNumber() != null) {
                            	workorder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(idx++));
                            	workorder.getWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
                            } else {
                            	idx++;
                            	idx++;
                            }
                            // The sales-note columns exist only when the fromsalesnote condition
                            // was present, and they are read in the order the select list added
                            // them: line total, optional emblem total, currency, priority and
                            // optional opportunity.
                            if(fromsalesnote){
                                // A null sum, for an order with no lines, reads as 0.0.
                                final double totalAmount = rs.getDouble(idx++);
                                double totalEmblemAmount = 0;
                                if (settingEmblemsOnSalesNote == 1) {
                                	totalEmblemAmount = rs.getDouble(idx++);
                                }
                                // The net amount adds the emblem total only when
                                // EMBLEMSONSALESNOTE is 1; otherwise that column is not in the
                                // query at all.
                                double totalNetAmount = totalAmount + totalEmblemAmount;
                                workorder.setTotalNetAmount(totalNetAmount);
                                // Currency columns are consumed only when there is a customer, and
                                // skipped otherwise.
                                if(workorder.getCustomer() != null){
	                                workorder.getCustomer().setCurrency(new Currency());
	                                workorder.getCustomer().getCurrency().setCode(rs.getString(idx++));
	                                workorder.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
                                }else{
                                idx++;
                                idx++;
                                }
                                // All five priority columns are read or skipped together.
                                if (workorder.getOrderPriority() != null) {
                                	workorder.getOrderPriority().setCode(rs.getString(idx++));
                                	workorder.getOrderPriority().setSequenceNumber(rs.getShort(idx++));
                                	workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
                                	workorder.getOrderPriority().setPriorityColor(rs.getString(idx++));
                                	workorder.getOrderPriority().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
                                } else {
                                	idx++;
                                	idx++;
                                	idx++;
                                	idx++;
                                	idx++;
                                }
                                if (hasSalesForce)
                                	workorder.setOpportunity(rs.getString(idx++));
                            }
                            
                            workorder.setOffer( "Y".equals(rs.getString(idx++)) );
                            workorder.setBlocked("Y".equals(rs.getString(idx++)));
                            id = rs.getLong(idx++);
                            if (!rs.wasNull()) {
                                workorder.setDebtor(new Customer(id));
                            }
                            if (hasTrade()) {
                                if (workorder.getDebtor() != null){
                                    String debtorDetails = rs.getString(idx++);
                                    if (!rs.wasNull()) {
                                        // The debtor string is NAME || '*' || CUSTOMERNUMBER, so
                                        // the first '*' ends the name. Example: "ACME*501" gives
                                        // name ACME and number 501. A number that does not parse
                                        // becomes 0.
                                        int pos1 = debtorDetails.indexOf('*');
                                        workorder.getDebtor().setName(debtorDetails.substring(0, pos1));
                                        long debtorNumber = ABSUtil.toLong(debtorDetails.substring(pos1 + 1), 0);
                                        workorder.getDebtor().setNumber(debtorNumber);
                                    }
                                }else
                                    idx++;
                                id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    workorder.setContactPerson(new ContactPerson(id));
                                }
                                if (workorder.getContactPerson() != null) {
                                    String ccDetails = rs.getString(idx++);
                                    // The contact person string is NAME || '*' ||
                                    // CONTACTPERSONNUMBER and is read only when a contact person
                                    // id was present. Otherwise its column is skipped.
                                    int pos1 = ccDetails.indexOf('*');
                                    workorder.getContactPerson().setName(ccDetails.substring(0, pos1));
                                    int ccNumber = ABSUtil.toInt(ccDetails.substring(pos1 + 1), 0);
                                    workorder.getContactPerson().setContactPersonNumber(ccNumber);
                                }else
                                    idx++;
                                id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    workorder.setCommunicationMethod(new CommunicationMethod(id));
                                }
                                if (workorder.getCommunicationMethod() != null) {
                                    workorder.getCommunicationMethod().setCode(rs.getString(idx++));
                                    DescriptionObject descObj = new DescriptionObject();
                                    descObj.setLanguage(getSession().getCurrentLanguage());
                                    descObj.setDescription(rs.getString(idx++));
                                    workorder.getCommunicationMethod().addDescription(descObj);
                                }else{
                                    idx++;
                                    idx++;
                                }
                                id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                	workorder.setShipmentType(new ShipmentType(id));
                                }
                                if (workorder.getShipmentType() != null) {
                                	workorder.getShipmentType().setCode(rs.getString(idx++));
                                    workorder.getShipmentType().setDescription(getSession().getCurrentLanguage(), rs.getString(idx++));
                                }else{
                                    idx++;
                                    idx++;
                                }
                               id = rs.getLong(idx++);
                                if (!rs.wasNull()) {
                                    workorder.setDeliveryTerms(new DeliveryTerm(id));
                                }
                                if (workorder.getDeliveryTerms() != null) {
                                    workorder.getDeliveryTerms().setCode(rs.getString(idx++));
                                    workorder.getDeliveryTerms().setDescription(getSession().getCurrentLanguage(), rs.getString(idx++));
                                }else{
                                    idx++;
                                    idx++;
                                }
                                // A null weight or transport cost is stored as -999, so callers
                                // can tell "not set" apart from a real 0.
                                double weight = rs.getDouble(idx++);
                                if(!rs.wasNull())
                                	workorder.setTheoreticalWeight(weight);
                                else workorder.setTheoreticalWeight(-999);
                                double transportCost = rs.getDouble(idx++);
                                if(!rs.wasNull())
                                	workorder.setTransportCosts(transportCost);
                                else workorder.setTransportCosts(-999);
                            }
                            workorder.setBlockedForInvoicing("Y".equals(rs.getString(idx++)));
                            workorder.setAllowPartialInvoicing("Y".equals(rs.getString(idx++)));
                            workorder.setExternalRemark(rs.getString(idx++));
                            workorder.setDiscountPercentage(rs.getDouble(idx++));
                            id = rs.getLong(idx++);
                            if (!rs.wasNull()) {
                                workorder.setRespLaundryEmployee(new Employee(id));
                            }
                            // The two counts come from sales history rows of this order's lines:
                            // the first counts rows without an invoice, the second rows with one.
                            // The invoice status is 0 when nothing is invoiced, 2 when everything
                            // is invoiced and the order status code is "30", and 1 otherwise. For
                            // example, 3 uninvoiced and 2 invoiced rows give 1.
                            if(hasTrade() && fromsalesnote){
                            	boolean noInvoices = (rs.getInt(idx++) > 0);
                            	boolean invoices = rs.getInt(idx++) > 0;
                            	int invoiceStatus = -1;
                            	if (!invoices)
                            		invoiceStatus = 0;
                            	else 
                            		if (noInvoices)
                            			invoiceStatus = Integer.parseInt("1"); 
                            		else 
                            			if (workorder.getStatus().getCode().equals("30"))
                            				invoiceStatus = Integer.parseInt("2");
                            			else
                            				invoiceStatus = Integer.parseInt("1");
                            	workorder.setInvoiceStatus(invoiceStatus);
                            	// The notesInvoiceStatus filter cannot be expressed in SQL because
                            	// the status is derived here. Rows that do not match are dropped
                            	// before being added; the remaining columns of a skipped row are
                            	// not needed because the cursor moves to the next row.
                            	if (notesInvoiceStatus != -1 && notesInvoiceStatus != invoiceStatus)
                            		continue;
                                // Both branches read the pick list and creation columns in the
                                // same order. For trade sales notes this happens after the history
                                // counts, which come first in the select list.
                                workorder.setActivePickListNumbers(rs.getString(idx++));
                                workorder.setHistoryPickListNumbers(rs.getString(idx++));
                              workorder.setCreationUserID(rs.getLong(idx++));
                              workorder.setCreationTimestamp(rs.getTimestamp(idx++));
                            }else{
                            	workorder.setActivePickListNumbers(rs.getString(idx++));
                            	workorder.setHistoryPickListNumbers(rs.getString(idx++));
                             workorder.setCreationUserID(rs.getLong(idx++));
                             workorder.setCreationTimestamp(rs.getTimestamp(idx++));
                            }
                    al.add(workorder);
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally{
            // The central statement is already closed after its loop on success; these checks
            // cover an exception thrown partway through.
            try {
                DbUtils.close( rs, stmt );
                if (rsCentral != null) {
                    rsCentral.close();
                }
                if (stmtCentral != null) {
                    stmtCentral.close();
                }
            } catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }
    
    /**
     * Tells whether the CENTRALSTOCK module is active. A failed lookup is logged and treated as
     * inactive.
     */
    private boolean hasCentralStock() {
    	boolean hasCentralStock = false;
    	try {
    		hasCentralStock = AppServer.getInstance().hasModule("CENTRALSTOCK");
    	} catch (Exception ex) {
    		ExceptionHandlerServer.handleWithLogOnly(ex, "");
    	}
    	return hasCentralStock;
	}

	@Override
	public ArrayList getCollectionForWeb(SelectionCriteria sc, Language language, boolean onlyCount) throws ServerArchipelException
	{
		Connection        con         = Transaction.getConnection();
		if (language == null)
			language = this.getSession().getCurrentLanguage();
        PreparedStatement stmt        = null;
        ResultSet         rs          = null;
        ArrayList         al          = null;
        PreparedStatement stmtCentral = null;
        ResultSet         rsCentral   = null;
        ArrayList         alCentral   = null;
                    
        try
        {
        	String sqlStatement = "";
        	if (onlyCount)
        		sqlStatement = "SELECT COUNT(1) ";
        	else
        		sqlStatement = "SELECT A.WORKORDER_ID," +
	                           "A.WORKORDERNUMBER," +
	                           "A.WEAREREMPLOYMENT_LINK_ID," +
	                           "A.STATUS_ID," +
	                           "A.BUSINESSUNIT_ID," +
	                           "A.ROUTE_ID," +
	                           "A.REQUESTDATE," +
	                           "A.ENTRYDATE," +
	                           "A.NEEDEDDATE," +
	                           "A.EXPECTEDCOMPLETEDATE," +
	                           "A.COMPLETIONDATE," +
	                           "A.REFERENCENUMBER, " +
	                           "A.REMARK," +
	                           "A.CUSTOMEROWNED," +
	                           "A.BILLTOCUSTOMERRELATED," +
	                           "A.DELIVERFROM," +
	                           "A.ALLOWPHASEDELIVERY," +
	                           "A.LABELSPRINTED," +
	                           "A.EMBLEMPICKLISTPRINTED," +
	                           "A.PICKLISTPRINTED," +
                               "A.CUSTOMER_LINK_ID," +
                               "customer.name," +
                               "A.SYSTEMUSER_ID," +
                               "A.TIMESTAMP, " +
                               "S.CODE," +
                               PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " AS " + "STATUSDESC , " +
                               "S.STATUSTYPE, S.FACTORYDESCRIPTION , " +
                               "B.SEQUENCENUMBER, " +
                               "R.ROUTENUMBER," +
                               "R.DESCRIPTION," +
                               "R.drivingday_id, " +
                               PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day") + ", " +
                               "A.ORDERED," +
                               "A.ORIGIN, " +
                               "A.PICKDATE, " +
                               "A.PICKUSER_ID, " +
                               "C.WEARER_ID, " +
                               "C.WEARERNUMBER, " +
                               "C.FULLNAME, " +
                               "C.SEARCHNAME, " +
                               "C.CUSTOMEREMPLOYEENUMBER, " +
                               "A.INVOICEHEADER_ID ," +
                               "invoiceheader.invoicenumber, " +
                               "BB.DISTRIBUTIONPOINT_ID, " +
                               "dpoint.description, " +
                               "dpoint.distributionpointnumber,  " +
                               " p.department_id, " +
                               "dept.departmentnumber, " +
                               "dept.description, " +
                               "A.DIRECTINVOICE,  " +
                               "A.INVOICEBUSINESSUNIT_ID, " +
                               "customer.Customernumber, " +
                               "A.REASONCODE_ID, " +
                               "RC.CODE, " +
                               getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", language.getID() + "") + "," +
                               "A.STARTRENTFROM, " +
                               "A.STARTRENTDATE, " +
                               "A.WORKORDERPICKED, " +
                               "A.MOUNTINGORDER_ID, " +
                               "(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)," +
                               "A.MOUNTINGORDERSALES , " +
                               "A.STOPNUMBER, " +
                               "A.LASTPRINTED_DATE, " +
                               "A.LASTPRINTEDSYSTEMUSER_ID, " +
                               "A.AVAILABILITY, A.DRIVERSALES, " +
                               "A.FIXEDSTOCKROOM, A.EXPRESSORDER ," +
                               "A.AVAILABILITYTIMESTAMP, " +
                               "A.APPROVEDBYCUSTOMER, A.WEBORDERAPPROVALDATE, A.WEBORDERAPPROVALUSER, " +
                               "WEBORDERCANCELTIMESTAMP, A.WEBORDERCANCELUSER, A.WEBUSER, " +
                               "RC.INVENTORYTRIGGER ";
        	
        	sqlStatement += " FROM WORKORDER A " + 
                     "    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID " + 
                     "    left outer join customer on A.customer_link_id = customer.customer_id " + 
                     " left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id " + 
                     "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID " +  
                     "    left outer join  " +
                     "          ( weareremployment BB left outer join wearer C  " + 
                     "                           on BB.wearer_id = C.wearer_id ) " + 
                     "          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID " +     
                     "    left outer join (  distributionpoint_link dpoint left outer join " + 
                     "              ( distributionpoint p left outer join department dept  " + 
                     "                   on dept.department_id = p.department_id ) " +                    
                     "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) " + 
                     "    on BB.distributionpoint_id = dpoint.distributionpoint_link_id " +                    
                     ", STATUS S, REASONCODE RC " + 
                     "WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";
                     
                                          	
        	// Each status flag adds its own alternatives, joined by OR; existStatusCond records
        	// whether a prior alternative exists, so " OR" is written only between terms. Example:
        	// new and completed both "Y" give "S.CODE = '10' OR (S.CODE = '30')".
        	boolean existStatusCond = false;
        	String statusCode = "";
        	
        	// per web only, the status conditions are more than one
        	if (sc!=null && sc.getConditionForField("status_new")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
        		sc.removeCondition(sc.getConditionForField("status_new"));
            	// The value is cast to String, so a status flag must carry a String; a null value
            	// throws here and the exception goes to the handler below.
            	if (co != null && ((String) co.value).equals("Y"))
            	{
	        		statusCode += "  S.CODE = '" + "10" + "' ";
	        		existStatusCond = true;
	        	}
        	}
        	
        	if (sc!=null && sc.getConditionForField("status_inprogress")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
        		sc.removeCondition(sc.getConditionForField("status_inprogress"));
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
	        		statusCode += " S.CODE = '" + "15" + "' OR S.CODE = '" + "20" + "' OR S.CODE = '" + "25" + "'";
	        	}        		
        	}
        	
        	Date completedDate = null;
        	if (sc!=null && sc.getConditionForField("status_completed")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
        		sc.removeCondition(sc.getConditionForField("status_completed"));
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		// The completed date is read only when the completed flag is "Y"; otherwise
            		// the completeddate condition stays in the criteria and reaches getSQLWhere.
            		co = sc.getConditionForField("completeddate");
            		if (co != null)
            		{
            			completedDate = (Date) co.value;
            			sc.removeCondition(co);
            		}
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
	        		statusCode += " (S.CODE = '" + "30" + "'" + (completedDate != null ? 
	        				" AND (A.COMPLETIONDATE >= ?)" : "") + ")";
	        	}        		
        	}	
        	
        	if (sc!=null && sc.getConditionForField("status_cancelled")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
        		sc.removeCondition(sc.getConditionForField("status_cancelled"));
        		
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
	        		statusCode += " (S.CODE = '" + "40" + "' AND A.WEBORDERCANCELUSER is null)";
	        	}        		
        	}

        	// Unlike the other flags, canceled_on_web is removed only when its value is "Y"; any
        	// other value is left for getSQLWhere.
        	if (sc!=null && sc.getConditionForField("canceled_on_web")!=null)
        	{        		
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("canceled_on_web");
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
	        		statusCode += " (S.CODE = '" + "40" + "' AND A.WEBORDERCANCELUSER is not null)";
	        		sc.removeCondition(sc.getConditionForField("canceled_on_web"));
	        	}        		
        	}

        	// Both approval flags use status code 05 and split on APPROVEDBYCUSTOMER: waiting for
        	// approval is anything but 1, waiting for customer approval is exactly 1.
        	if (sc!=null && sc.getConditionForField("status_waitForApprove")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
        		sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
        		
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
            		//APPROVEDBYCUSTOMER is not 1 (not waiting for approval by customer)
	        		statusCode += " (S.CODE = '" + "05" + "' AND A.APPROVEDBYCUSTOMER != 1) ";
	        	}        		
        	}

        	if (sc!=null && sc.getConditionForField("status_waitForCustomerApprove")!=null)
        	{
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForCustomerApprove");
        		sc.removeCondition(sc.getConditionForField("status_waitForCustomerApprove"));
        		
            	if (co != null && ((String) co.value).equals("Y"))
            	{
            		if (existStatusCond)
            			statusCode += " OR";
            		else
            			existStatusCond = true;
            		//APPROVEDBYCUSTOMER = 1 (WaitForApproval by Customer)
	        		statusCode += " (S.CODE = '" + "05" + "' AND A.APPROVEDBYCUSTOMER = 1)";
	        	}        		
        	}
        	
        	SelectionCriteria.ConditionObject co = null;
        	// values of the web search conditions, bound in the order of their placeholders
        	ArrayList<Object> webValues = new ArrayList<>();
        	
        	if (sc!=null && sc.getConditionForField("webSearchProduct")!=null)
        	{
        		co = sc.getConditionForField("webSearchProduct");
        		if (co!=null)
        		{
        			sqlStatement += " AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n"
						+ "          FROM WORKORDERLINE WOL\n"
						+ "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n"
						+ "          AND WOL.PRODUCT_LINK_ID = ?)";
        			webValues.add(co.value);
        			sc.removeCondition(sc.getConditionForField("webSearchProduct"));
        		} 
        	}
        	
        	if (sc!=null && sc.getConditionForField("webSearchCustomer")!=null)
        	{
        		co = sc.getConditionForField("webSearchCustomer");
        		if (co!=null)
        		{
        			sqlStatement += " AND A.CUSTOMER_LINK_ID = ? ";
        			webValues.add(co.value);
        			sc.removeCondition(sc.getConditionForField("webSearchCustomer"));
        		}  
        	}

        	if (sc!=null && sc.getConditionForField("webSearchCreatingWebUser")!=null)
        	{
        		co = sc.getConditionForField("webSearchCreatingWebUser");
        		if (co!=null)
        		{
        			sqlStatement += " AND A.WEBUSER = ? ";
        			// The creating web user is bound as its String form, so a non-String value is
        			// compared as text.
        			webValues.add(String.valueOf(co.value));
        			sc.removeCondition(sc.getConditionForField("webSearchCreatingWebUser"));
        		}  
        	}
        	
        	if (sc!=null && sc.getConditionForField("webSupervisor")!=null)
        	{
        		co = sc.getConditionForField("webSupervisor");
        		if (co!=null)
        		{
        			// The same login name fills both placeholders: one matches the supervising web
        			// user, the other limits approver level 1 to orders that user created; level 2
        			// sees every order of the customer.
        			sqlStatement += " AND exists (select 1 from webusercustomer wuc, webuser wu where " +
        			                " wuc.customer_id = A.customer_link_id\r\n"
        					      + "   and wuc.webuser_id = wu.webuser_id\r\n"
        					      + "   and wu.loginname = ?" +
        			                "   and (wuc.workorderapprover = 2 or\r\n"
        					      + "       (wuc.workorderapprover = 1 and A.webuser = ?)))" +
        			                " and S.CODE = '" + "05" + "' AND A.APPROVEDBYCUSTOMER in (1,2)";
        			webValues.add(String.valueOf(co.value));
        			webValues.add(String.valueOf(co.value));
        			
        			sc.removeCondition(sc.getConditionForField("webSupervisor"));
        		}  
        	}
        	
        	String sqlWhere = this.getSQLWhere(sc);
        	if (sqlWhere != null)
        		sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        	
        	
        	// The status alternatives are ORed inside one bracket so that they combine with the
        	// other conditions by AND as a single term; without the bracket the OR would escape
        	// and widen the whole WHERE clause.
        	if (existStatusCond)
        		sqlStatement += " and (  " + statusCode + "  ) ";

        	stmt = con.prepareStatement(sqlStatement);
        	int i = 1;
        	if (!onlyCount)
        	{
	        	// The two language placeholders come first: both sit in the select list, ahead of
	        	// every placeholder the joins and WHERE clauses add, so they are bound only when
	        	// the select list is present.
	        	stmt.setLong(i++, language.getID()); // bound twice, once per language placeholder in the select list
	        	stmt.setLong(i++, language.getID());
        	}
        	
        	// Web search values follow the language ids because their placeholders were appended
        	// to the WHERE clause before the status block and before getSQLWhere; the list order
        	// matches placeholder order, product then customer then creating web user then
        	// supervisor twice.
        	for (Object value : webValues)
        	{
        		// A null search value is bound as a typed VARCHAR null, since setObject cannot
        		// infer a SQL type from null.
        		if (value == null)
        			stmt.setNull(i++, Types.VARCHAR);
        		else
        			stmt.setObject(i++, value);
        	}
        	
        	// The completion date placeholder sits inside the status block, which is appended
        	// after getSQLWhere, yet it is bound before doBindVariables; this ordering holds only
        	// when getSQLWhere adds no placeholders while a completed date is set.
        	if (completedDate != null)
        		stmt.setDate(i++, completedDate);
        	
        	// doBindVariables receives the next free index; the post-increment here has no further
        	// effect since no later binding follows.
        	if (sqlWhere != null)
        		this.doBindVariables(i++, stmt, sc);

        	
        	rs = stmt.executeQuery();

            // In count mode the query returns one row, so the list holds a single Integer.
            al = new ArrayList(rs.getFetchSize());

            int idx = 1;
            
            while (rs.next()) 
            {
                // Every row is read strictly in select-list order; each optional block must
                // advance idx by exactly as many columns as it would read, or all later columns
                // shift.
                idx = 1;                    
                
                if (onlyCount)
                {
                	int cnt = rs.getInt(1);
                	al.add(Integer.valueOf(cnt));
                }
                else
                {
                                        
                	long id = rs.getLong(idx++);
                	WorkOrder workorder = new WorkOrder(id);
                	workorder.setWorkOrderNumber(rs.getLong(idx++));
	                long wearerEmploymentID = rs.getLong(idx++);
	                if (rs.wasNull())
	                	workorder.setWearerEmployment(null);
	                else
	                	workorder.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
	                
	                long statusID = rs.getLong(idx++);
	                if (rs.wasNull())
	                	workorder.setStatus(null);
	                else
	                	workorder.setStatus(new Status(statusID));
	                
	                long businessUnitID = rs.getLong(idx++);
	                if (rs.wasNull())
	                	workorder.setBusinessUnit(null);
	                else
	                	workorder.setBusinessUnit(new BusinessUnit(businessUnitID));
	
	                long routeID = rs.getLong(idx++);
	                if (rs.wasNull())
	                	workorder.setRoute(null);
	                else
	                	workorder.setRoute(new Route(routeID));
	                
	                workorder.setRequestDate(rs.getDate(idx++));
	                workorder.setEntryDate(rs.getDate(idx++));
	                workorder.setNeededDate(rs.getDate(idx++));
	                workorder.setExpectedCompleteDate(rs.getDate(idx++));
	                workorder.setCompletionDate(rs.getDate(idx++));
	                
	                workorder.setReferenceNumber(rs.getString(idx++));
	                workorder.setRemark(rs.getString(idx++));
	                workorder.setCustomerOwned("Y".equals(rs.getString(idx++)));
	                workorder.setBillToCustomerRelated("Y".equals(rs.getString(idx++)));	                	                
	                workorder.setDeliverFrom(rs.getLong(idx++));
	                // These flag columns call equals on the fetched string directly, so a NULL in
	                // them throws instead of reading as false.
	                workorder.setAllowPhasedDelivery(rs.getString(idx++).equals("Y") );
	                workorder.setLabelsPrinted(rs.getString(idx++).equals("Y") );
	                workorder.setEmblemPickListPrinted(rs.getString(idx++).equals("Y") );
	                workorder.setPickListPrinted(rs.getString(idx++).equals("Y") );
	                
	                // When there is no customer the name column is skipped so idx stays aligned.
	                long customerID = rs.getLong(idx++);
	                if (!rs.wasNull())
	                {
	                	Customer c = new Customer(customerID);
	                	c.setName(rs.getString(idx++));
	                	workorder.setCustomer(c);
	                }
	                else
	                	idx++;
	                
	                workorder.setSystemUserID(rs.getLong(idx++));
	                workorder.setTimestamp(rs.getTimestamp(idx++));
	                
	                // getStatus is used without a null check; the inner join on STATUS guarantees
	                // a status id on every row.
	                workorder.getStatus().setCode(rs.getString(idx++));
                    String statusDesc = rs.getString(idx++);
                    workorder.getStatus().setStatusType(rs.getString(idx++));
                    // The description in the session language wins; when it is missing the factory
                    // description column is used, otherwise that column is skipped.
                    if (statusDesc==null)
                    	statusDesc = rs.getString(idx++);
                    else
                    	idx++;
                    
                    workorder.getStatus().addDescription(new DescriptionObject('X', null, statusDesc));
	                	
	                // The sequence number comes from the employment link join and is read only
	                // when an employment id exists.
	                if (workorder.getWearerEmployment()!=null)
	                	workorder.getWearerEmployment().setSequenceNumber(rs.getShort(idx++));
	                else
	                	idx++;
	                if (workorder.getRoute()!=null)
	                {
	                	workorder.getRoute().setRouteNumber(rs.getInt(idx++));
	                	workorder.getRoute().setDescription(rs.getString(idx++));
	                    Day d = new Day(rs.getLong(idx++));
	                    d.setAllDescriptions(language, rs.getString(idx++));
	                    workorder.getRoute().setDrivingDay(d);
	                }
	                else
	                {
	                	// Four route columns are skipped: route number, description, driving day
	                	// id and its description.
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                }
	                
	                // ORDERED	
	                workorder.setOrdered(rs.getString(idx++).equals("Y"));               
	                workorder.setOrigin(rs.getInt(idx++));                 
	                workorder.setPickDate(rs.getDate(idx++));
	                workorder.setPickUserID(rs.getLong(idx++));
	                
	                // Five wearer columns follow; with an employment but no wearer only the id was
	                // read, so four remain to skip, while without an employment all five are
	                // skipped.
	                if (workorder.getWearerEmployment()!=null)
	                {
	                	long wearerId = rs.getLong(idx++);
		                if (!rs.wasNull())
		                {
		                	workorder.getWearerEmployment().setWearer(new Wearer(wearerId));
		                	workorder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
		                	workorder.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
		                	workorder.getWearerEmployment().getWearer().setSearchName(rs.getString(idx++));
		                	workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
		                }
		                else
		                {
		                	workorder.getWearerEmployment().setWearer(null);
		                	idx++;
		                	idx++;
		                	idx++;
		                	idx++;
	                	}
	                }
	                else
	                {
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                }
	                long ihID = rs.getLong(idx++);
	                if (!rs.wasNull())
	                {
	                	InvoiceHeader ih = new InvoiceHeader(ihID);
	                	ih.setInvoiceNumber(rs.getLong(idx++));	                	
	                	workorder.setInvoiceHeader(ih);
	                }
	                else
	                	idx++;
	                
	                // Five distribution point columns follow: id, description, number, department
	                // id, number, description; skipping a missing point passes the remaining five,
	                // skipping a missing department passes two.
	                long distributionPointID = rs.getLong(idx++);
	                if (!rs.wasNull())
	                {
		                workorder.setDistributionPoint(new DistributionPoint(distributionPointID));
		                workorder.getDistributionPoint().setDescription(rs.getString(idx++));
		                workorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
		                
		                long departmentID = rs.getLong(idx++);
			            if (!rs.wasNull())
			            {
			            	Department d = new Department(departmentID);
			            	d.setNumber(rs.getLong(idx++));
			            	d.setDescription(rs.getString(idx++));
			            	workorder.getDistributionPoint().setDepartment(d);
			            }
			            else
			            {
			            	idx++;
			            	idx++;
	
			            }
	                }
	                else
	                {
	                	workorder.setDistributionPoint(null);
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                	idx++;
	                }
	                
	                // DIRECTINVOICE & INVOICEBUSINESSUNIT
	                workorder.setDirectInvoice(rs.getString(idx++).equals("Y"));
	                long invoiceBusinessUnit = rs.getLong(idx++);
	                if (!rs.wasNull())
	                	workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnit));
	                
	                // The customer number is read only for an existing customer, keeping the
	                // column in step with the earlier customer id.
	                if (workorder.getCustomer()!=null)
	                	workorder.getCustomer().setNumber(rs.getLong(idx++));
	                else
	                	idx++;
	                	
	                // The reason code always exists because REASONCODE is inner joined.
	                workorder.setReasonCode(new ReasonCode(rs.getLong(idx++)));
	                workorder.getReasonCode().setCode(rs.getString(idx++));
	                workorder.getReasonCode().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
	                
	                workorder.setStartRentFrom(rs.getInt(idx++));
	                workorder.setStartRentDate(rs.getDate(idx++));
	                workorder.setWorkOrderPicked("Y".equals(rs.getString(idx++)));
	                // The mounting order number comes from a subselect and is read only when a
	                // mounting order id is present.
	                long mountingOrder = rs.getLong(idx++);
	                if (!rs.wasNull())
	                {
		                WorkOrder wo = new WorkOrder(mountingOrder);
		                wo.setWorkOrderNumber(rs.getLong(idx++));
		                workorder.setMountingOrder(wo);
	                }
	                else
	                	idx++;
	                workorder.setMountingOrderSales("Y".equals(rs.getString(idx++)));
	                
	                // A NULL stop number is kept as null rather than the 0 getInt returns.
	                int stopNr = rs.getInt(idx++);
	                if (!rs.wasNull())
	                	workorder.setStopNumber(stopNr);
	                else
	                	workorder.setStopNumber(null);
	                workorder.setLastPrintedDate(rs.getDate(idx++));
	                workorder.setLastPrintedSystemUserID(rs.getLong(idx++));
	                workorder.setAvailability(rs.getInt(idx++));
	                workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(idx++)));
	                workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(idx++)));
	                workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(idx++)));
	                // alCentral is never filled in this method, so this block does not run.
	                if (alCentral != null && alCentral.size() > 0)
	                {
	                	int index = alCentral.indexOf(workorder);
	                	if (index > 0)
	                	{
	                		WorkOrder wo = (WorkOrder)alCentral.get(index);
	                		workorder.setProcessingStockRoom(wo.getProcessingStockRoom());
	                		alCentral.remove(index);
	                	}
	                }
	                workorder.setAvailabilityTimestamp(rs.getTimestamp(idx++));
	                // APPROVEDBYCUSTOMER is kept as its raw number, and the boolean is true only
	                // for 2.
	                int iApprovedByCustomer = rs.getInt(idx++);
	                workorder.setApprovedByCustomer(iApprovedByCustomer==2);
	                workorder.setiApprovedByCustomer(iApprovedByCustomer);
	                workorder.setWebOrderApprovalDate(rs.getTimestamp(idx++));
	                workorder.setWebOrderApprovalUser(rs.getString(idx++));
	                workorder.setWebOrderCancelTimeStamp(rs.getTimestamp(idx++));
	                workorder.setWebOrderCancelUser(rs.getString(idx++));
	                workorder.setWebUserName(rs.getString(idx++));
	                workorder.getReasonCode().setInventoryTrigger(rs.getInt(idx++));	               
	                al.add(workorder);

                }
            }
           
       	
        } 
        catch (Exception e) 
        {
			// Any failure goes to the handler; if it returns, the method returns al, which is null
			// if the failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		} 
        finally
        {
        	// The result set and statement are closed in the finally block whether the query
        	// succeeded or not.
        	try {DbUtils.close(rs, stmt);
        		 if (rsCentral!=null)
        			 	rsCentral.close();  
        		 if (stmtCentral!=null)
    					stmtCentral.close();
        	} catch(Exception ex){ ExceptionHandlerServer.handle(ex); }
        }
        return al;
	}

	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, WorkOrder obj) throws Exception {
	    // Delegates with hasAxapta false, so no line number column is expected and the line number
	    // is set to "".
	    loadInfo(stmt, obj, false);
	}
		
	/**
	 * The PersistentObject must be a WorkOrder, or the cast throws ClassCastException. The
	 * statement's first parameter is the work order id.
	 */
	public void loadInfo(PreparedStatement stmt, PersistentObject po, boolean hasAxapta) throws Exception {
		WorkOrder workorder = (WorkOrder) po;

		// ID
		stmt.setLong(1, workorder.getID());

		ResultSet rs = null;

		try {
			// Voer uit
			rs = stmt.executeQuery();
			// If the first query returns no row, reload supplies the result set that all reads
			// below use. Column positions there must match the main query.
			if (!rs.next()) {
			    rs = reload(stmt, workorder);
			}

			// Numeric getters return 0 for SQL NULL, so each optional reference is checked with
			// wasNull right after its own read. Checking a later column instead would test the
			// wrong value.
			workorder.setWorkOrderNumber(rs.getLong(2));
			long wearerEmploymentId = rs.getLong(3);
			if (rs.wasNull())
				workorder.setWearerEmployment(null);
			else
				workorder.setWearerEmployment(new WearerEmployment(wearerEmploymentId));

			long statusId = rs.getLong(4);
			if (rs.wasNull())
				workorder.setStatus(null);
			else
				workorder.setStatus(new Status(statusId));

			long businessUnitId = rs.getLong(5);
			if (rs.wasNull())
				workorder.setBusinessUnit(null);
			else
				workorder.setBusinessUnit(new BusinessUnit(businessUnitId));

			long routeId = rs.getLong(6);
			if (rs.wasNull())
				workorder.setRoute(null);
			else
				workorder.setRoute(new Route(routeId));

			workorder.setRequestDate(rs.getDate(7));
			workorder.setEntryDate(rs.getDate(8));
			workorder.setNeededDate(rs.getDate(9));
			workorder.setExpectedCompleteDate(rs.getDate(10));
			workorder.setCompletionDate(rs.getDate(11));
			workorder.setReferenceNumber(rs.getString(12));
			workorder.setRemark(rs.getString(13));
			workorder.setCustomerOwned("Y".equals(rs.getString(14)));
			workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));
			workorder.setDeliverFrom(rs.getLong(16));
			// These flag columns call equals on the string itself, so a NULL value here throws
			// NullPointerException. The flags written as "Y".equals(...) just read NULL as false.
			workorder.setAllowPhasedDelivery(rs.getString(17).equals("Y"));
			workorder.setLabelsPrinted(rs.getString(18).equals("Y"));
			workorder.setEmblemPickListPrinted(rs.getString(19).equals("Y"));
			workorder.setPickListPrinted(rs.getString(20).equals("Y"));

			// Select customer
			long customerId = rs.getLong(21);
			if (rs.wasNull())
				workorder.setCustomer(null);
			else
				workorder.setCustomer(new Customer(customerId));
			workorder.setSystemUserID(rs.getLong(22));
			workorder.setTimestamp(rs.getTimestamp(23));

			workorder.setOrdered(rs.getString(24).equals("Y"));
			workorder.setOrigin(rs.getInt(25));
			workorder.setPickDate(rs.getDate(26));
			workorder.setPickUserID(rs.getLong(27));
			workorder.setAvailability(rs.getInt(28));

			// Select Creditorder
			long creditWorkOrderId = rs.getLong(29);
			if (rs.wasNull())
				workorder.setCreditWorkOrder(null);
			else
				workorder.setCreditWorkOrder(new WorkOrder(creditWorkOrderId));

			// Invoiceheader
			long invoiceHeaderId = rs.getLong(30);
			if (!rs.wasNull()) {
				InvoiceHeader invoiceHeader = new InvoiceHeader(invoiceHeaderId);
				// An extra lookup runs for each work order that has an invoice, to fill in the
				// invoice number. The rest of the invoice header holds only its id.
				invoiceHeader.setInvoiceNumber(pdInvoiceHeader.getInvoiceNumberForInvoiceHeaderID(invoiceHeaderId));
				workorder.setInvoiceHeader(invoiceHeader);
			}
			workorder.setDirectInvoice(rs.getString(31).equals("Y"));

			// Invoice business unit
			long invoiceBusinessUnitId = rs.getLong(32);
			if (rs.wasNull())
				workorder.setInvoiceBusinessUnit(null);
			else
				workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitId));
			long entityId = rs.getLong(33);
			if (rs.wasNull()) {
				workorder.setDistributionPoint(null);
			} else {
				workorder.setDistributionPoint(new DistributionPoint(entityId));
			}
			// VKO nr van AX boeking
			workorder.setAxaptaVKONr(rs.getString(34));

			workorder.setExported(rs.getString(35).equals("Y"));
			workorder.setExportDate(rs.getDate(36));
			workorder.setSLADeliveryDate(rs.getDate(37));
			// Unlike the other references, the reason code is always built. A NULL column gives a
			// ReasonCode with id 0, never null.
			workorder.setReasonCode(new ReasonCode(rs.getLong(38)));
			workorder.setStartRentFrom(rs.getInt(39));
			workorder.setStartRentDate(rs.getDate(40));
			entityId = rs.getLong(41);
			if (rs.wasNull()) {
				workorder.setPlantDepartment(null);
			} else {
				workorder.setPlantDepartment(new PlantDepartment(entityId));
			}
			workorder.setCreationUserID(rs.getLong(42));
			workorder.setWebUserName(rs.getString(43));
			workorder.setReplacement("Y".equals(rs.getString(44)));
			workorder.setWorkOrderPrinted("Y".equals(rs.getString(45)));
			workorder.setActivateReplacementFlag(rs.getInt(46));
			workorder.setSalesPriceDefined("Y".equals(rs.getString(47)));

			// The Workstation is built before wasNull is checked. When the column is NULL the
			// Workstation with id 0 is replaced by null, so the end result matches the other
			// references.
			workorder.setInProcessAtWorkStation(new Workstation(rs.getLong(48)));
			if (rs.wasNull())
				workorder.setInProcessAtWorkStation(null);
			workorder.setInProcessStarted(rs.getTimestamp(49));
			if (rs.wasNull())
				workorder.setInProcessStarted(null);

			long processingStockRoomId = rs.getLong(50);
			if (rs.wasNull())
				workorder.setProcessingStockRoom(null);
			else
				workorder.setProcessingStockRoom(new StockRoom(processingStockRoomId));

			workorder.setWorkOrderPicked("Y".equals(rs.getString(51)));
			workorder.setDriverSales("Y".equals(rs.getString(52)));
			long tempId = rs.getLong(53);
			if (rs.wasNull())
				workorder.setTruck(null);
			else
				workorder.setTruck(new Truck(tempId));

			tempId = rs.getLong(54);
			if (rs.wasNull())
				workorder.setDriverEmployee(null);
			else
				workorder.setDriverEmployee(new Employee(tempId));

			tempId = rs.getLong(55);
			if (rs.wasNull())
				workorder.setRouteControl(null);
			else
				workorder.setRouteControl(new RouteControl(tempId));

			tempId = rs.getLong(56);
			if (rs.wasNull())
				workorder.setStop(null);
			else
				workorder.setStop(new Stop(tempId));

			tempId = rs.getLong(57);
			if (rs.wasNull())
				workorder.setRouteStop(null);
			else
				workorder.setRouteStop(new RouteStop(tempId));

			// concept deliverydate mounting related order
			workorder.setExpectedMountingDate(rs.getDate(58));
			// actual mounting date
			workorder.setMountingDate(rs.getDate(59));
			// confirmed deliverydate specified when confirmed
			workorder.setConfirmationDate(rs.getDate(60));
			tempId = rs.getLong(61);
			if (!rs.wasNull())
				workorder.setMountingOrder(new WorkOrder(tempId));
			else
				workorder.setMountingOrder(null);
			workorder.setMountingOrderSales("Y".equals(rs.getString(62)));

			// stopnumber
			int stopNumber = rs.getInt(63);
			if (!rs.wasNull())
				workorder.setStopNumber(stopNumber);
			else
				workorder.setStopNumber(null);

			// order has been reserved
			workorder.setReservationTimestamp(rs.getTimestamp(64));

			// salesemployees
			tempId = rs.getLong(65);
			if (rs.wasNull())
				workorder.setSalesEmployee1(null);
			else
				workorder.setSalesEmployee1(new Employee(tempId));

			tempId = rs.getLong(66);
			if (rs.wasNull())
				workorder.setSalesEmployee2(null);
			else
				workorder.setSalesEmployee2(new Employee(tempId));

			workorder.setLastPrintedDate(rs.getDate(67));
			workorder.setLastPrintedSystemUserID(rs.getLong(68));

			workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(69)));
			workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(70)));

			workorder.setAvailabilityTimestamp(rs.getTimestamp(71));

			// From column 72 on, columns are read through a running index. Any column added or
			// removed above it must be matched in the query, or every later read shifts.
			int index = 72;
			workorder.setWebSalesNote(rs.getInt(index++));

			long id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));

			// Order Priority
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setOrderPriority(new OrderPriority(id));

			// ServiceTeam
			id = rs.getLong(index++);
			// The service team is stored on the customer, not on the work order, and is dropped
			// when column 21 gave no customer. The column is still read so the index moves on.
			if (workorder.getCustomer() != null) {
				if (!rs.wasNull())
					workorder.getCustomer().setServiceTeam(new ServiceTeam(id));
			}

			// Reference Number
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));

			// SalesNoteReadyForInvoicing
			workorder.setSalesNoteReadyForInvoicing(rs.getInt(index++));

			// TimeStamp for external print
			workorder.setExternalPrintTimestamp(rs.getTimestamp(index++));

			// Internal Processing Business Unit
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setInternalProcessingBU(new BusinessUnit(id));

			// SubType
			workorder.setSubType(rs.getInt(index++));

			// Standaard debiteur
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setDebtor(new Customer(id));

			// Contactpersoon
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				ContactPerson contactPerson = new ContactPerson(id);
				workorder.setContactPerson(contactPerson);
			}

			// Communicatiemethode
			id = rs.getLong(index++);
			if (!rs.wasNull()) {
				CommunicationMethod communicationMethod = new CommunicationMethod(id);
				workorder.setCommunicationMethod(communicationMethod);
			}

			workorder.setOffer("Y".equals(rs.getString(index++)));
			workorder.setBlocked("Y".equals(rs.getString(index++)));
			workorder.setBlockedForInvoicing("Y".equals(rs.getString(index++)));
			workorder.setAllowPartialInvoicing("Y".equals(rs.getString(index++)));
			workorder.setExternalRemark(rs.getString(index++));
			workorder.setDiscountPercentage(rs.getDouble(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setRespLaundryEmployee(new Employee(id));
			
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setShipmentType(new ShipmentType(id));
			
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setDeliveryTerms(new DeliveryTerm(id));
			
			// Approval from web shop
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setApprovalUser(new SysUserProfile(id));
			
			workorder.setApprovalTimestamp(rs.getTimestamp(index++));
			workorder.setOpportunity(rs.getString(index++));
			
			workorder.setCreationTimestamp(rs.getTimestamp(index++));
			
			// -999 marks an unknown weight or transport cost
			double weight = rs.getDouble(index++);
			
			if (!rs.wasNull()) {
				workorder.setTheoreticalWeight(weight);
			} else {
				workorder.setTheoreticalWeight(-999);
			}
			
			double transportCost = rs.getDouble(index++);
			
			if (!rs.wasNull()) {
				workorder.setTransportCosts(transportCost);
			} else {
				workorder.setTransportCosts(-999);
			}
			
			// Item picking pool
			workorder.setAddedToItemPickingPool(rs.getInt(index++));
			workorder.setAddToPickingPoolUserID(rs.getLong(index++));
			workorder.setAddToPickingPoolTimeStamp(rs.getTimestamp(index++));
			workorder.setDelFromPickingPoolUserID(rs.getLong(index++));
			workorder.setDelFromPickingPoolTimestamp(rs.getTimestamp(index++));
			
			// The raw approval value is kept as is, and the boolean is true only when it equals 2.
			// For example, 1 gives false.
			int iApprovedByCustomer = rs.getInt(index++);
			workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
			workorder.setiApprovedByCustomer(iApprovedByCustomer);
			workorder.setExecutedBy(rs.getInt(index++));
			workorder.setStockroomTransferTimeStamp(rs.getTimestamp(index++));
			workorder.setInternalShippingDate(rs.getDate(index++));
			workorder.setShipTo(rs.getInt(index++));
			
			long shipToStockroomID = rs.getLong(index++);
			if(rs.wasNull()) {
				workorder.setShipToStockroom(null);
			} else {
				workorder.setShipToStockroom(new StockRoom(shipToStockroomID));
			}
			
			long deliveryPointLinkID = rs.getLong(index++);
			if(rs.wasNull()) {
				workorder.setDeliveryPointLink(null);
			} else {
				workorder.setDeliveryPointLink(new DeliveryPointLink(deliveryPointLinkID));
			}
			
			// The line number column is in the result only when hasAxapta is true. When it is
			// false the index is not advanced, so the query used in that case must omit that
			// column.
			if (hasAxapta) {
			    workorder.setLineNumber(rs.getString(index++));
			} else {
			    workorder.setLineNumber("");
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull())
				workorder.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
			
            // Priority columns of the internal purchase order; skipped when there is none
            if (workorder.getDtoInternalPO() != null) {
                workorder.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(index++));
            } else {
                // Without a linked internal purchase order the column is still skipped, so every
                // later positional read stays aligned.
                ++index;
            }
            
            if (workorder.getDtoInternalPO() != null) {
                workorder.getDtoInternalPO().setPriorityCode(rs.getString(index++));
            } else {
                ++index;
            }
            
            // The description is passed through a DescriptionObject tagged with the session
            // language, but only its description text is copied to the purchase order info.
            if (workorder.getDtoInternalPO() != null) {
                
                DescriptionObject descObj = new DescriptionObject();
                descObj.setLanguage(getSession().getCurrentLanguage());
                descObj.setDescription(rs.getString(index++));
                
                workorder.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
            } else {
                ++index;
            }
            
            if (workorder.getDtoInternalPO() != null) {
                workorder.getDtoInternalPO().setPriorityColor(rs.getString(index++));
            } else {
                ++index;
            }
            
            if (workorder.getDtoInternalPO() != null) {
                workorder.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(index++));
            } else {
                ++index;
            }
			
            // Order approval-cancel user+timestamp
            workorder.setWebOrderApprovalUser(rs.getString(index++));
            workorder.setWebOrderApprovalDate(rs.getTimestamp(index++));
            workorder.setWebOrderCancelUser(rs.getString(index++));
            workorder.setWebOrderCancelTimeStamp(rs.getTimestamp(index++));
            
            // The delivery address and emblem template check run after all columns are read, so
            // they see the customer, distribution point and other fields set above.
            workorder.setDeliveryAddress(getDeliveryAddressFormWorkOrder(workorder));
            
            workorder.setHasEmblemTemplate(hasEmblemTemplate(workorder));
            
			// Minimal purchase order info is loaded by the work order id in a separate call, for
			// each work order loaded.
			workorder.setPoh(pdPurchaseOrderHeader.getMinPurchaseOrderInfo(workorder.getID()));
			
		} // try
		finally {
			// The result set is closed even when a read throws. When reload replaced it, only the
			// last result set is closed here.
			DbUtils.close(rs);
		}
	}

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

	@Override
	public long createOrStore(PreparedStatement stmt,PersistentObject po, long sysUserID, boolean createOperation) throws Exception{

		long id = 0;
		boolean hasWearerWeb = false;
		try{
			// A failed module lookup is logged and treated as "module absent", so the save goes on
			// and the approval value below falls back to the stored flag.
			hasWearerWeb = AppServer.getInstance().hasModule("WEARERWEB");
		} catch (Exception ex){
			hasWearerWeb = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		WorkOrder workorder = (WorkOrder)po;
		// Parameter positions are assigned in sequence, so every branch below must bind exactly
		// one value. On insert the new ID takes position 1. On update the ID goes last, as the
		// WHERE key. Adding, removing or reordering a bind shifts every later position, and the
		// SQL must match.
		int index = 1;
		if (createOperation){
			// The ID is reserved from the WORKORDER table counter before the insert and set on the
			// object right away, so the caller can see it even if the insert later fails.
			id = getTableNextID(Transaction.getConnection(), "WORKORDER");
			stmt.setLong(index++, id);  
			po.setID(id);
		}
		stmt.setLong(index++, workorder.getWorkOrderNumber());
		if (workorder.getWearerEmployment() != null)
			stmt.setLong(index++, workorder.getWearerEmployment().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
			
		if (workorder.getStatus() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getStatus().getID());
		if (workorder.getBusinessUnit() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getBusinessUnit().getID());
		if (workorder.getRoute() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getRoute().getID());
		stmt.setDate(index++, workorder.getRequestDate());
		stmt.setDate(index++, workorder.getEntryDate());
		stmt.setDate(index++, workorder.getNeededDate());
		// A missing expected completion date is stored as the application's maximum date, not
		// NULL.
		if(workorder.getExpectedCompleteDate()!=null)
			stmt.setDate(index++, workorder.getExpectedCompleteDate());
		else
			stmt.setDate(index++, ABSUtil.getABSMaxDate());
		stmt.setDate(index++, workorder.getCompletionDate());
		stmt.setString(index++, workorder.getReferenceNumber());
		stmt.setString(index++, workorder.getRemark());
		stmt.setString(index++, workorder.isCustomerOwned() ? "Y" : "N");
		stmt.setString(index++, workorder.isBillToCustomerRelated() ? "Y" : "N");
		stmt.setLong(index++, workorder.getDeliverFrom());
		stmt.setString(index++, workorder.isAllowPhasedDelivery() ? "Y" : "N");
		stmt.setString(index++, workorder.isLabelsPrinted() ? "Y" : "N");
		stmt.setString(index++, workorder.isEmblemPickListPrinted() ? "Y" : "N");
		stmt.setString(index++, workorder.isPickListPrinted() ? "Y" : "N");
		if(workorder.getCustomer()!=null)
			stmt.setLong(index++, workorder.getCustomer().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setLong(index++,sysUserID);
		// Modification timestamp is the server's clock at bind time, on both insert and update.
		stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, workorder.isOrdered() ? "Y" : "N");
		stmt.setInt(index++,workorder.getOrigin());
		stmt.setDate(index++, workorder.getPickDate());
		stmt.setLong(index++,workorder.getPickUserID());
		stmt.setInt(index++,workorder.getAvailability());
		if (workorder.getCreditWorkOrder() != null){
			stmt.setLong(index++, workorder.getCreditWorkOrder().getID());
		}else
			stmt.setNull(index++, java.sql.Types.NUMERIC);

		if(workorder.getInvoiceHeader()!=null)
			stmt.setLong(index++,workorder.getInvoiceHeader().getID());
		else
			stmt.setNull(index++,java.sql.Types.NUMERIC);
			
		stmt.setString(index++,workorder.isDirectInvoice() ? "Y" : "N");
		if (workorder.getInvoiceBusinessUnit() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getInvoiceBusinessUnit().getID());
		if (workorder.getDistributionPoint() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getDistributionPoint().getID());
		stmt.setString(index++, workorder.getAxaptaVKONr());
		stmt.setString(index++,workorder.isExported() ? "Y" : "N");
		stmt.setDate(index++, workorder.getExportDate());
		stmt.setDate(index++, workorder.getSLADeliveryDate());
		if (workorder.getReasonCode() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getReasonCode().getID());
		stmt.setInt(index++,workorder.getStartRentFrom());
		stmt.setDate(index++, workorder.getStartRentDate());
		if (workorder.getPlantDepartment() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getPlantDepartment().getID());
		// On insert the creating user is the current user; on update the stored creator is kept.
		if (createOperation)
			stmt.setLong(index++,sysUserID);
		else
			stmt.setLong(index++,workorder.getCreationUserID());
		stmt.setString(index++, workorder.getWebUserName());
		stmt.setString(index++, workorder.isReplacement() ? "Y" : "N");
		stmt.setString(index++, workorder.isWorkOrderPrinted() ? "Y" : "N");
		stmt.setInt(index++,workorder.getActivateReplacementFlag());
		stmt.setString(index++, workorder.isSalesPriceDefined() ? "Y" : "N");
		if (workorder.getInProcessAtWorkStation() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getInProcessAtWorkStation().getID());
		if (workorder.getInProcessStarted() == null)
			stmt.setNull(index++, java.sql.Types.TIMESTAMP);
		else
			stmt.setTimestamp(index++, workorder.getInProcessStarted());
		// These two parameters exist only on insert: a creation timestamp and a dialog ID, where 0
		// is written as NULL. An update binds neither, so update statements have two fewer
		// placeholders here.
		if (createOperation){
			stmt.setTimestamp(index++,  new java.sql.Timestamp(System.currentTimeMillis()));
			if (workorder.getDialogID() == 0)
				stmt.setNull(index++,java.sql.Types.NUMERIC);
			else
				stmt.setLong(index++,workorder.getDialogID());
		}
		if (workorder.getProcessingStockRoom() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getProcessingStockRoom().getID());

		stmt.setString(index++, workorder.isWorkOrderPicked() ? "Y" : "N");
		stmt.setString(index++, workorder.isDriverSales() ? "Y" : "N");
		if (workorder.getTruck() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getTruck().getID());
		if (workorder.getDriverEmployee() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getDriverEmployee().getID());
		if (workorder.getRouteControl() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getRouteControl().getID());
		if (workorder.getStop() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getStop().getID());
		if (workorder.getRouteStop() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getRouteStop().getID());
		stmt.setDate(index++, workorder.getExpectedMountingDate());
		stmt.setDate(index++, workorder.getMountingDate());
		stmt.setDate(index++, workorder.getConfirmationDate());

		if (workorder.getMountingOrder() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getMountingOrder().getID());
		stmt.setString(index++, workorder.isMountingOrderSales() ? "Y" : "N");
		if (workorder.getStopNumber() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setInt(index++,workorder.getStopNumber());
		if (workorder.getReservationTimestamp() == null)
			stmt.setNull(index++,java.sql.Types.TIMESTAMP);
		else
			stmt.setTimestamp(index++, workorder.getReservationTimestamp());
		if (workorder.getSalesEmployee1() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getSalesEmployee1().getID());
		if (workorder.getSalesEmployee2() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getSalesEmployee2().getID());
		stmt.setDate(index++, workorder.getLastPrintedDate());
		stmt.setLong(index++,workorder.getLastPrintedSystemUserID());
		stmt.setString(index++, workorder.isFixedStockRoom() ? "Y" : "N");
		stmt.setString(index++, workorder.isExpressOrder() ? "Y" : "N");
		if (workorder.getAvailabilityTimestamp() == null)
			stmt.setNull(index++, java.sql.Types.TIMESTAMP);
		else
			stmt.setTimestamp(index++, workorder.getAvailabilityTimestamp());
		stmt.setInt(index++,workorder.getWebSalesNote());
		if (workorder.getMovedWearerEmploymentLink() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, workorder.getMovedWearerEmploymentLink().getID());
		if (workorder.getOrderPriority() != null)
			stmt.setLong(index++, workorder.getOrderPriority().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getWorkOrderReferenceNumber() != null)
			stmt.setLong(index++, workorder.getWorkOrderReferenceNumber().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, workorder.getSalesNoteReadyForInvoicing());
		stmt.setTimestamp(index++, workorder.getExternalPrintTimestamp());
		if (workorder.getInternalProcessingBU() != null)
			stmt.setLong(index++, workorder.getInternalProcessingBU().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, workorder.getSubType());
		if (workorder.getDebtor() != null)
			stmt.setLong(index++, workorder.getDebtor().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		if (workorder.getContactPerson() != null)
			stmt.setLong(index++, workorder.getContactPerson().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		if (workorder.getCommunicationMethod() != null)
			stmt.setLong(index++, workorder.getCommunicationMethod().getID());
		else
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		stmt.setString(index++,workorder.isOffer() ? "Y" : "N");
		stmt.setString(index++,workorder.isBlocked() ? "Y" : "N");
		stmt.setString(index++,workorder.isBlockedForInvoicing() ? "Y" : "N");
		stmt.setString(index++, workorder.isAllowPartialInvoicing() ? "Y" : "N");
		stmt.setString(index++, workorder.getExternalRemark());
		stmt.setDouble(index++, workorder.getDiscountPercentage());
		if (workorder.getRespLaundryEmployee() != null)
			stmt.setLong(index++, workorder.getRespLaundryEmployee().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getShipmentType() != null)
			stmt.setLong(index++, workorder.getShipmentType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getDeliveryTerms() != null)
			stmt.setLong(index++, workorder.getDeliveryTerms().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getApprovalUser() != null)
			stmt.setLong(index++, workorder.getApprovalUser().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setTimestamp(index++, workorder.getApprovalTimestamp());
		stmt.setString(index++, workorder.getOpportunity());
		// Insert writes NULL for theoretical weight and transport costs and ignores the object's
		// values; only an update writes them. Both branches bind two parameters, so the positions
		// after them stay aligned.
		if (createOperation){
			stmt.setNull(index++ , Types.NUMERIC);
			stmt.setNull(index++ , Types.NUMERIC);
		} else {
			stmt.setDouble(index++, workorder.getTheoreticalWeight());
			stmt.setDouble(index++, workorder.getTransportCosts());
		}
		stmt.setInt(index++, workorder.getAddedToItemPickingPool());
		stmt.setLong(index++, workorder.getAddToPickingPoolUserID());
		stmt.setTimestamp(index++, workorder.getAddToPickingPoolTimeStamp());
		stmt.setLong(index++, workorder.getDelFromPickingPoolUserID());
		stmt.setTimestamp(index++, workorder.getDelFromPickingPoolTimestamp());
		// Three-state value: 2 if approved by the customer, else 1 if the WEARERWEB module is
		// present or the stored flag is already 1, else 0. Example: not approved with WEARERWEB
		// present gives 1.
		stmt.setInt(index++, workorder.isApprovedByCustomer() ? 2: (hasWearerWeb || workorder.getiApprovedByCustomer() == 1) ? 1 : 0);
		stmt.setInt(index++, workorder.getExecutedBy());
		stmt.setTimestamp(index++, workorder.getStockroomTransferTimeStamp());
		stmt.setDate(index++, workorder.getInternalShippingDate());
		stmt.setInt(index++, workorder.getShipTo());
		if (workorder.getShipToStockroom() != null)
			stmt.setLong(index++, workorder.getShipToStockroom().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (workorder.getDeliveryPointLink() != null)
			stmt.setLong(index++, workorder.getDeliveryPointLink().getID());
		else 
			stmt.setNull(index++, Types.NUMERIC);


		// Only on update: the row ID goes into the final placeholder, the WHERE key.
		if (!createOperation){
			stmt.setLong(index++,po.getID());
		}

		int rows = 0;
		try{
			rows = stmt.executeUpdate();
		}catch(SQLException sqle){
			// Retry only on insert when the number is the -999 placeholder and the unique index
			// rejected it; refresh the number, then take the next value of the business unit's
			// SEQ_WORKORDER_ sequence and rebind parameter 2. Parameter 2 holds the work order
			// number only because on create the ID comes first at 1. The retry runs once; a second
			// duplicate error propagates out of this method.
			if (createOperation && workorder.getWorkOrderNumber() == -999 && sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX){ // workorder number already taken
				// retry 1X with new workordernumber
				updateWorkOrderNumberForInsert(Transaction.getConnection(), workorder);
				stmt.setLong(2, getSequenceNextVal(Transaction.getConnection(), "SEQ_WORKORDER_"+workorder.getBusinessUnit().getCode()));		
				rows = stmt.executeUpdate();	
			}else
				ExceptionHandlerServer.handle(sqle);
			// Also runs after a successful retry, so a recovered duplicate still gets logged.
			ExceptionHandlerServer.handleWithLogOnly(sqle, "...retry update after error: " + sqle.getMessage());
		}


		// An update that touched no rows is reported as NO_DATA_FOUND instead of succeeding
		// silently.
		if (!createOperation && rows == 0)
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		// Returns the new ID on insert and 0 on update.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt,WorkOrder po, long sysUserID) throws Exception{
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt,WorkOrder po, long sysUserID) throws Exception{
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * The caller supplies the statement; parameter 1 is the wearer employment link ID. The first
	 * result row becomes a DTONumber from columns 1 to 3. Returns null when nothing matches or
	 * when the exception handler returns without throwing. Only the result set is closed; the
	 * statement stays open for reuse.
	 */
	public DTONumber getDepartmentPrepared(PreparedStatement stmt, long wearerEmploymentLinkID) throws ServerArchipelException{
		ResultSet rs = null;
		try {
			stmt.setLong(1, wearerEmploymentLinkID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				DTONumber cust = new DTONumber(id,rs.getLong(2),rs.getString(3));
				return cust;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			try{DbUtils.close(rs);} catch(Exception e){ ExceptionHandlerServer.handle(e);};
		}
		return null;
	}

	/**
	 * Resolves the department and its customer for a wearer employment by joining through the
	 * distribution point. Only the first row is used; null is returned if there is no match. It
	 * uses the transaction's connection and closes only its own statement and result set.
	 */
	public Department getDepartment(long wearerEmploymentLinkID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, D.DEPARTMENT_LINK_ID,D.DEPARTMENTNUMBER,D.DESCRIPTION from CUSTOMER_LINK C,DEPARTMENT_LINK D, DISTRIBUTIONPOINT_LINK DP,WEAREREMPLOYMENT_LINK W"
	        + " where C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID AND "+
	          " D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID AND " +
	          " DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID AND  W.WEAREREMPLOYMENT_LINK_ID = ? " ;
			
	    	stmt = con.prepareStatement(sqlStatement);
	    	stmt.setLong(1, wearerEmploymentLinkID);
        rs = stmt.executeQuery();
        if( rs.next() ){
	    		long id = rs.getLong(1);
        	Customer cust = new Customer(id);
        	cust.setNumber(rs.getLong(2));
        	cust.setName(rs.getString(3));
        	Department dep = new Department(rs.getLong(4));
        	dep.setNumber(rs.getLong(5));
        	dep.setDescription(rs.getString(6));
        	dep.setCustomer(cust);
        	return dep;
        }
	} catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	} finally{
		DbUtils.close(rs,stmt);
	}
	return null;
}

  /**
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getCollectionForSearchField(CallbackObject cb,
      SelectionCriteria sc, ArrayList possibleStatuses,
      ArrayList possibleOrigins, int checkForWearer)
      throws ServerArchipelException {
    ProxyCallbackProgressListener proxyPL;
    Connection con;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList workOrders = null;
    boolean oneRecordFound = false;
    WorkOrder workOrder;
    Customer customerLink;
    Department deptLink;
    Wearer wearer;
    WearerEmployment weLink;
    long filterForStockroomManagedByBU = -1;
    long filterForBUorStockroomManagedByBU = -1;
    boolean filterForOnlySalesAndCreditNotes = false;
    boolean filterForNotSalesAndCreditNotes = false;
    boolean filterForSalesOnly = false;
    boolean filterForNotStockDeliveryAndInternalPO = false;
    long receivePOID = 0;
    StockRoom sr;

    proxyPL = null;
    try {
      if (cb != null) {
        // the callback with the progress bar exists, use it
        proxyPL = new ProxyCallbackProgressListener(cb);
        proxyPL.setNoOfUnitsBar(100);
        proxyPL.startProcess();
        proxyPL.setMessage("");
      }
      con = Transaction.getConnection();

      // ===========================
      // genera la select statement
      String sqlStatus, sqlOrigin, sqlColumns, sqlTables, sqlWhere;
      String sqlWhereStatement;
      sqlStatus = getEquivalentORStatement("S.CODE", possibleStatuses, false);
      sqlOrigin = getEquivalentORStatement("A.ORIGIN", possibleOrigins, false);

      sqlColumns = "SELECT A.WORKORDER_ID, A.WORKORDERNUMBER workNumber, A.STATUS_ID, S.CODE, "
          + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS")
          + ", "
          +

          "A.REQUESTDATE requestDate, A.ENTRYDATE entryDate, A.NEEDEDDATE neededDate, "
          + "A.EXPECTEDCOMPLETEDATE expDate, A.COMPLETIONDATE complDate, "
          + "A.REFERENCENUMBER refNumber, DELIVERFROM, "
          + "C.NAME, WE.WEARERNAME, C.CUSTOMERNUMBER, "
          + // LINKS IDs
          "A.DISTRIBUTIONPOINT_LINK_ID,DEP.DEPARTMENT_LINK_ID,A.ROUTE_ID,A.CUSTOMER_LINK_ID, "
          + "A.INVOICEBUSINESSUNIT_ID, A.ORIGIN, A.PROCESSINGSTOCKROOM_ID, "
          + "A.BUSINESSUNIT_ID,"
          + "A.WOREFERENCENUMBER_ID, WREF.REFERENCENUMBER, WREF.DESCRIPTION, "
          + "A.ALLOWPHASEDELIVERY, A.ALLOWPARTIALINVOICING, A.DISCOUNTPERCENTAGE ";

      sqlTables = " FROM WORKORDER A " + "left outer join CUSTOMER_LINK C "
          + "on A.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID "
          + " left outer join WEAREREMPLOYMENT_LINK WE "
          + "on A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID "
          +

          " left outer join (DISTRIBUTIONPOINT_LINK DP left outer join DEPARTMENT_LINK DEP on DP.DEPARTMENT_LINK_ID = "
          + "DEP.DEPARTMENT_LINK_ID) "
          + "on DP.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID "
          + " left outer join WOREFERENCENUMBER WREF on WREF.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID, "
          + " STATUS S ";

      sqlWhereStatement = " WHERE S.STATUS_ID = A.STATUS_ID ";

      switch (checkForWearer) {
      case 1: { // customer articles only
        sqlWhereStatement += " AND nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 ";
        break;
      }
      case 2: { // wearer articles only
        sqlWhereStatement += " AND A.WEAREREMPLOYMENT_LINK_ID is not null ";
        break;
      }
      default:
      }

      if (sqlStatus != null) {
        sqlWhereStatement += " AND " + sqlStatus;
      }

      if (sqlOrigin != null) {
        sqlWhereStatement += " AND " + sqlOrigin;
      }

      // the following logic takes out conditions from the selection criteria
      // and thats is used as
      // a filter. The conditions must not stay in, because the selection
      // criteria are used for a
      // full query at the end.
      if (sc != null) {
        // These pseudo-fields are not columns, so they are pulled out of the selection criteria
        // and removed before getSQLWhere builds the generic clause; left in, they would produce
        // invalid SQL and wrong bind counts. The criteria object is modified for the caller too.
        SelectionCriteria.ConditionObject co = sc
            .getConditionForField("filterForStockroomManagedByBU");
        if (co != null) {
          // The condition value must be a Long; -1 means the filter is off, so a real ID of -1
          // cannot be filtered on.
          filterForStockroomManagedByBU = (Long) co.value;
          sc.removeCondition(co);
        }
      }

      if (sc != null) {
        SelectionCriteria.ConditionObject co = sc
            .getConditionForField("filterForBUorStockroomManagedByBU");
        if (co != null) {
          filterForBUorStockroomManagedByBU = (Long) co.value;
          sc.removeCondition(co);
        }
      }

      if (sc != null) {
        SelectionCriteria.ConditionObject co = sc
            .getConditionForField("filterForOnlySalesAndCreditNotes");
        if (co != null) {
          // String flags count as set only when the value is exactly "Y"; a non-String value
          // throws ClassCastException.
          filterForOnlySalesAndCreditNotes = ((String) co.value).equals("Y");
          sc.removeCondition(co);
        }
      }

      if (sc != null) {
        SelectionCriteria.ConditionObject co = sc
            .getConditionForField("filterForNotSalesAndCreditNotes");
        if (co != null) {
          filterForNotSalesAndCreditNotes = ((String) co.value).equals("Y");
          sc.removeCondition(co);
        }
      }

      if (sc != null) {
        SelectionCriteria.ConditionObject co = sc
            .getConditionForField("filterForSalesOnly");
        if (co != null) {
          filterForSalesOnly = ((String) co.value).equals("Y");
          sc.removeCondition(co);
        }
      }

      if (sc != null) {
        SelectionCriteria.ConditionObject co = sc
            .getConditionForField("filterForReceivePurchaseOrder");
        if (co != null) {
          // Only a positive purchase order ID enables the open-quantity filter; zero or negative
          // leaves it off.
          receivePOID = (Long) co.value;
          sc.removeCondition(co);
        }
      }

      if (sc != null) {
        SelectionCriteria.ConditionObject co = sc
            .getConditionForField("filterForNotStockDeliveryAndInternalPO");
        if (co != null) {
          filterForNotStockDeliveryAndInternalPO = ((String) co.value)
              .equals("Y");
          sc.removeCondition(co);
        }
      }

      sqlWhere = getSQLWhere(sc);

      if (sqlWhere != null) {
        sqlWhereStatement += (" AND " + sqlWhere);
      }

      if (filterForStockroomManagedByBU != -1) {
        sqlWhereStatement += " AND        (SELECT MANAGEDBYBU_ID "
            + "           FROM STOCKROOM " + "          WHERE STOCKROOM_ID = "
            + "A.PROCESSINGSTOCKROOM_ID) = ? ";
      }

      if (filterForBUorStockroomManagedByBU != -1) {
        sqlWhereStatement += " AND (A.BUSINESSUNIT_ID = ? OR "
            + "       (SELECT MANAGEDBYBU_ID "
            + "           FROM STOCKROOM "
            + "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ?) ";
      }

      if (filterForOnlySalesAndCreditNotes) {
        sqlWhereStatement += " AND ( A.ORIGIN = ? OR A.ORIGIN = ?) ";
      }

      if (filterForNotSalesAndCreditNotes) {
        sqlWhereStatement += " AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ";
      }

      if (filterForNotStockDeliveryAndInternalPO) {
        sqlWhereStatement += " AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ";
      }

      if (receivePOID > 0) {
        sqlWhereStatement += " AND ("
            + "EXISTS (SELECT 1 "
            + "FROM WORKORDERLINE WOL, PURCHASEORDERLINE POL "
            + " WHERE A.WORKORDER_ID = WOL.WORKORDER_ID"
            + " AND WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID "
            + " AND POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0 "
            + "  AND WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - "
            + "WOL.QUANTITYFILLED > 0 "
            + "  AND POL.PURCHASEORDERHEADER_ID = ?) OR EXISTS (SELECT 1 "
            + "  FROM WORKORDERLINEPURCHORDLINE WOLPOL, "
            + "      WORKORDERLINE             WOL, "
            + "       PURCHASEORDERLINE         POL "
            + " WHERE WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID "
            + "   AND WOL.WORKORDER_ID = A.WORKORDER_ID "
            + "   AND POL.PURCHASEORDERLINE_ID = WOLPOL.PURCHASEORDERLINE_ID "
            + "   AND POL.PURCHASEORDERHEADER_ID = ? "
            + "   AND POL.QUANTITYORDERED - POL.QUANTITYRECEIVED "
            + "- POL.QUANTITYCANCELLED > 0 "
            + "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED "
            + "- WOL.QUANTITYCANCELLED > 0)) ";
      }

      String sqlStatement = sqlColumns + sqlTables + sqlWhereStatement;
      String orderByColumn = "workNumber";
      // sqlWhere is dereferenced without a null check here and in the no-result branch, so these
      // lines assume getSQLWhere returned a string.
      if (sqlWhere.indexOf("A.REFERENCENUMBER >=") >= 0) {
        orderByColumn = "refNumber";
      }
      // The date checks are evaluated after the reference number check, so a date range on
      // request, entry, needed, expected or completion date wins the sort order over a reference
      // number range. Among the dates, the first match in this order decides.
      if (sqlWhere.indexOf("A.REQUESTDATE >=") >= 0) {
        orderByColumn = "requestDate";
      } else if (sqlWhere.indexOf("A.ENTRYDATE >=") >= 0) {
        orderByColumn = "entryDate";
      } else if (sqlWhere.indexOf("A.NEEDEDDATE >=") >= 0) {
        orderByColumn = "neededDate";
      } else if (sqlWhere.indexOf("A.EXPECTEDCOMPLETEDATE >=") >= 0) {
        orderByColumn = "expDate";
      } else if (sqlWhere.indexOf("A.COMPLETIONDATE >=") >= 0) {
        orderByColumn = "complDate";
      }

      sqlStatement = sqlStatement.concat(" ORDER BY " + orderByColumn);

      // ===========================
      // prepara la esecuzione della sql statement
      stmt = con.prepareStatement(sqlStatement,
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

      // bind variables
      int index = 1;
      // The first placeholder is the language ID used by the status description sub-select in the
      // column list, so it must be bound before any WHERE parameter.
      stmt.setLong(index++, getSession().getCurrentLanguage().getID());
      if (sqlWhere != null) {
        // doBindVariables does not advance the local index, so the index is moved past the
        // selection criteria placeholders separately below; this assumes one placeholder per
        // remaining condition.
        doBindVariables(index, stmt, sc);
      }

      if (sc != null) {
        index += sc.getNoConditions();
      }

      // The extra filters are bound in the same order their SQL fragments were appended to the
      // WHERE clause; reordering either list shifts every later placeholder.
      if (filterForStockroomManagedByBU != -1) {
        stmt.setLong(index++, filterForStockroomManagedByBU);
      }

      if (filterForBUorStockroomManagedByBU != -1) {
        stmt.setLong(index++, filterForBUorStockroomManagedByBU);
        stmt.setLong(index++, filterForBUorStockroomManagedByBU);
      }

      // Only-sales-and-credit-notes and not-sales-and-credit-notes bind the same two origin codes,
      // 6 and 7, once as an inclusion and once as an exclusion; if both flags are set no row can
      // match.
      if (filterForOnlySalesAndCreditNotes) {
        stmt.setInt(index++, 6);
        stmt.setInt(index++, 7);
      }

      if (filterForNotSalesAndCreditNotes) {
        stmt.setInt(index++, 6);
        stmt.setInt(index++, 7);
      }

      // Origins 8 and 9 are excluded here, matching the two placeholders of the
      // not-stock-delivery-and-internal-PO fragment.
      if (filterForNotStockDeliveryAndInternalPO) {
        stmt.setInt(index++, 8);
        stmt.setInt(index++, 9);
      }

      // The purchase order header ID is bound twice, once for each EXISTS branch, which covers
      // lines linked directly and lines linked through WORKORDERLINEPURCHORDLINE.
      if (receivePOID > 0) {
        stmt.setLong(index++, receivePOID);
        stmt.setLong(index++, receivePOID);
      }

      rs = stmt.executeQuery();

      workOrders = new ArrayList(rs.getFetchSize());

      // Moving to the last row gives the number of rows as the progress bar length; beforeFirst
      // then rewinds so the loop below reads every row.
      if (proxyPL != null && rs.last()) {
        int unitsBar = rs.getRow();
        if (unitsBar > 0) {
          proxyPL.setNoOfUnitsBar(unitsBar);
        }
        rs.beforeFirst();
      }

      while (rs.next()) {
        oneRecordFound = true;
        // ===========================
        // carica i dati
        // WorkOrder( ID, workOrderNumber, StatusLink )
        workOrder = new WorkOrder(rs.getLong(1));
        workOrder.setWorkOrderNumber(rs.getLong(2));
        Status status = new Status(rs.getLong(3));
        status.setCode(rs.getString(4));
        status.addDescription(new DescriptionObject(
            'X',
            getSession().getCurrentLanguage(), rs.getString(5)));
        workOrder.setStatus(status);
        // customer's link e department's link
        String customerName = rs.getString(13);
        // wasNull refers to the last column read, so each check must directly follow the getter
        // for that column. A null customer name means no customer and no department are attached.
        if (rs.wasNull()) {
          // no Customer
        } else {
          customerLink = new Customer();
          customerLink.setName(customerName);
          // The customer number comes from column 15, which is read out of order after column 13.
          customerLink.setNumber(rs.getLong(15));

          deptLink = new Department();
          deptLink.setCustomer(customerLink);

          workOrder.setDepartment(deptLink);
          workOrder.setCustomer(customerLink);
        }
        // wearerEmployment's link
        String wearerName = rs.getString(14);
        if (rs.wasNull()) {
          // no WearerEmployment
        } else {
          wearer = new Wearer();
          wearer.setFullName(wearerName);

          weLink = new WearerEmployment();
          weLink.setWearer(wearer);

          workOrder.setWearerEmployment(weLink);
        }
        workOrder.setRequestDate(rs.getDate(6));
        workOrder.setEntryDate(rs.getDate(7));
        workOrder.setNeededDate(rs.getDate(8));
        workOrder.setExpectedCompleteDate(rs.getDate(9));
        workOrder.setCompletionDate(rs.getDate(10));
        workOrder.setReferenceNumber(rs.getString(11));
        workOrder.setDeliverFrom(rs.getInt(12));

        // Distribution point
        long distributionPointId = rs.getLong(16);
        if (!rs.wasNull()) {
          workOrder.setDistributionPoint(new DistributionPoint(
              distributionPointId));
          workOrder.getDistributionPoint().setDepartment(
              new Department(rs.getLong(17)));
        } else {
          workOrder.setDistributionPoint(null);
        }

        // Route
        long routeId = rs.getLong(18);
        if (!rs.wasNull()) {
          workOrder.setRoute(new Route(routeId));
        } else {
          workOrder.setRoute(null);
        }

        // 19 CUSTOMER_LINK_ID
        if (workOrder.getCustomer() != null) {
          workOrder.getCustomer().setID(rs.getLong(19));
          
          // This runs one extra stockroom lookup per row that has a customer, so large result sets
          // cost one query per row.
          sr = pdStockRoom.getOrderingStockRoomForCustomer(workOrder.getCustomer().getID());
          if (sr != null)
            workOrder.getCustomer().setOrderingStockRoom(sr);
        }

        long invoiceBusinessUnitId = rs.getLong(20);
        if (!rs.wasNull()) {
          workOrder
              .setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitId));
        }
        
        // 21 ORIGIN
        workOrder.setOrigin(rs.getInt(21));

        // 22 PROCESSINGSTOCKROOM_ID
        long processingStockRoomId = rs.getLong(22);
        if (!rs.wasNull()) {
          workOrder.setProcessingStockRoom(new StockRoom(processingStockRoomId));
        }

        long businessUnitId = rs.getLong(23);
        if (!rs.wasNull()) {
          workOrder.setBusinessUnit(new BusinessUnit(businessUnitId));
        }

        long workOrderReferenceNumberId = rs.getLong(24);
        if (!rs.wasNull()) {
          workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(
              workOrderReferenceNumberId));
          workOrder.getWorkOrderReferenceNumber().setReferenceNumber(
              rs.getLong(25));
          workOrder.getWorkOrderReferenceNumber()
              .setDescription(rs.getString(26));
        }
        // ALLOWPHASEDELIVERY and ALLOWPARTIALINVOICING are dereferenced directly, so a null in
        // either column raises a NullPointerException, which the outer handler turns into a null
        // result.
        workOrder.setAllowPhasedDelivery(rs.getString(27).equals(
            "Y"));
        workOrder.setAllowPartialInvoicing(rs.getString(28).equals(
            "Y"));
        workOrder.setDiscountPercentage(rs.getDouble(29));

        // genericLoadInfo is called even when no business unit was read and the value is null. For
        // the processing stockroom, it must be loaded before its managing business unit and that
        // unit's plant are reached.
        genericLoadInfo(workOrder.getBusinessUnit());
        
        if( workOrder.getProcessingStockRoom() != null ) {
        	genericLoadInfo(workOrder.getProcessingStockRoom());
        	genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU());
        	genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU().getPlant());
        }

        // ===========================
        // aggiunge l'oggetto al rendered
        workOrders.add(workOrder);

        if (proxyPL != null) {
          proxyPL.incrementBar(); // refresh progress bar
          proxyPL.setMessage(""); // finally, update the message
        }
      }

      // When an exact work order number search finds nothing, the order is looked up again by
      // number alone to explain which criteria rejected it; the explanation is raised as a
      // WarningException instead of returning an empty list.
      if (oneRecordFound == false) {
        if (sqlWhere.indexOf("A.WORKORDERNUMBER = ?") >= 0) // searching with
                                                            // the whole work
                                                            // number
        {
          String errorMsg = "";

          try {
            StringBuffer newSql = new StringBuffer();

            newSql
                .append("SELECT distinct A.WEAREREMPLOYMENT_LINK_ID, S.CODE, ")
                .append(getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS"))
                .append(", A.ORIGIN");

            // recuper gli eventuali altri campi nell'SC
            int noOfCond = sc.getNoConditions();
            int conditionIndex;
            int saveIndexWorkOrderNumber = 0;

            // The extra columns follow the condition order, skipping workOrderNumber, so the read
            // loop below has to step through the conditions in the same order with posToTakeObject
            // starting at column 5. If workOrderNumber is the first condition, index 0 is both the
            // saved index and a skip.
            for (conditionIndex = 0; conditionIndex < noOfCond; conditionIndex++) {
              if (sc.getField(conditionIndex).equals("workOrderNumber")) {
                saveIndexWorkOrderNumber = conditionIndex;
                continue;
              }
              newSql.append(", ").append(
                  getDBColumnByProperty(sc.getField(conditionIndex)));
            }

            // The filter columns are appended after the condition columns and read in that same
            // order after the loop.
            if (filterForStockroomManagedByBU != -1) {
              newSql
                  .append(", (SELECT MANAGEDBYBU_ID ")
                  .append("  FROM STOCKROOM ")
                  .append(" WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
            }

            if (filterForBUorStockroomManagedByBU != -1) {
              newSql
                  .append(", A.BUSINESSUNIT_ID, ")
                  .append(" (SELECT MANAGEDBYBU_ID ")
                  .append("  FROM STOCKROOM ")
                  .append(" WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
            }

            sqlTables = " FROM WORKORDER A, STATUS S ";

            sqlWhere = " WHERE S.STATUS_ID = A.STATUS_ID and "
                + getDBColumnByProperty("workOrderNumber") + " = ? ";
            newSql.append(sqlTables + sqlWhere);

            DbUtils.close(stmt);
            stmt = con.prepareStatement(newSql.toString());

            // bind variables
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setObject(2, sc.getValue(saveIndexWorkOrderNumber));
            rs = stmt.executeQuery();

            if (rs.next()) {
              // A null wearer employment link is mapped to -1 so the wearer checks can compare
              // against a single sentinel.
              long wearerEmploymentLinkID = rs.getLong(1);
              if (rs.wasNull())
                wearerEmploymentLinkID = -1;
              int originFound = rs.getInt(4);
              String strOriginFound = WorkOrder
                  .fromIntOriginToStringOrigin(originFound);

              // Mode 2 expects a wearer article and mode 1 a customer article. Origins 6, 7, 8 and
              // 9 get a message naming the origin, and other origins get a generic one.
              if (checkForWearer == 2
                  && wearerEmploymentLinkID == -1) {
                if (originFound == 8
                    || originFound == 6
                    || originFound == 7
                    || originFound == 9)
                  errorMsg = errorMsg + "\n -  "
                      + getResourceBundle().getString("msgWorkOrder19") + " "
                      + strOriginFound + ", "
                      + getResourceBundle().getString("msgWorkOrder20");
                else
                  errorMsg = errorMsg + "\n -  "
                      + getResourceBundle().getString("msgWorkOrder1");
              } else if (checkForWearer == 1
                  && wearerEmploymentLinkID != -1)
                errorMsg = errorMsg + "\n -  "
                    + getResourceBundle().getString("msgWorkOrder2");

              String statusCode = rs.getString(2);
              String statusDescr = rs.getString(3);
              int posToTakeObject = 5;

              if (possibleStatuses != null
                  && !possibleStatuses.contains(statusCode))
                errorMsg = errorMsg + "\n -  "
                    + getResourceBundle().getString("msgWorkOrder13") + " "
                    + statusDescr;

              if (possibleOrigins != null
                  && !possibleOrigins.contains(originFound)) {
                errorMsg = errorMsg + "\n -  "
                    + getResourceBundle().getString("msgWorkOrder19") + " "
                    + strOriginFound;
              }

              if (filterForNotStockDeliveryAndInternalPO
                  && (originFound == 9 || originFound == 8)) {
                errorMsg = errorMsg + "\n -  "
                    + getResourceBundle().getString("msgWorkOrder19") + " "
                    + strOriginFound + ", "
                    + getResourceBundle().getString("msgWorkOrder20");
              }

              // ora, cerco il criteri perche' non passa il test
              for (conditionIndex = 0; conditionIndex < noOfCond; conditionIndex++) {
                if (conditionIndex == saveIndexWorkOrderNumber)
                  continue;

                if (sc.getField(conditionIndex).equals("deliverFrom")) {
                  int wantedDeliverFrom = ((Long) sc.getValue(conditionIndex))
                      .intValue();
                  int realDeliverFrom = rs.getInt(posToTakeObject);
                  // Relational operator 1 is treated as equality and 2 as inequality; a message is
                  // added only when the stored value breaks the requested relation.
                  if (wantedDeliverFrom != realDeliverFrom
                      && sc.getRelOperator(conditionIndex) == 1
                      || wantedDeliverFrom == realDeliverFrom
                      && sc.getRelOperator(conditionIndex) == 2) {
                    if (wantedDeliverFrom == 2
                        && (sc.getRelOperator(conditionIndex) == 1)
                        || wantedDeliverFrom == 1
                        && (sc.getRelOperator(conditionIndex) == 2))
                      errorMsg = errorMsg
                          + "\n -  "
                          + getResourceBundle().getString("msgWorkOrder3");
                    else
                      errorMsg = errorMsg
                          + "\n -  "
                          + getResourceBundle().getString("msgWorkOrder4");
                  }
                } else if (sc.getField(conditionIndex).equals("code")) {
                  String realStatusCode = rs.getString(posToTakeObject);
                  if (!realValueMatchWantedValue(sc.getRelOperator(conditionIndex),
                      sc.getValue(conditionIndex), realStatusCode)) {
                    if (realStatusCode.equals("40"))
                      errorMsg = errorMsg
                          + "\n -  "
                          + getResourceBundle().getString("msgWorkOrder14");
                    else if (realStatusCode
                        .equals("05"))
                      errorMsg = errorMsg
                          + "\n -  "
                          + getResourceBundle().getString("msgWorkOrder15");
                    else
                      errorMsg = errorMsg
                          + "\n -  "
                          + getResourceBundle().getString("msgWorkOrder13")
                          + " " + statusDescr;
                  }
                } else if (sc.getField(conditionIndex).equals("businessUnit")) {
                  int wantedBU_ID = ((Long) sc.getValue(conditionIndex))
                      .intValue();
                  long realBU_ID = rs.getLong(posToTakeObject);
                  if (wantedBU_ID != realBU_ID
                      && sc.getRelOperator(conditionIndex) == 1
                      || wantedBU_ID == realBU_ID
                      && sc.getRelOperator(conditionIndex) == 2)
                    errorMsg = errorMsg + "\n -  "
                        + getResourceBundle().getString("msgWorkOrder16");
                } else if (sc.getField(conditionIndex).equals("origin")) {
                  // ORIGIN is read as BigDecimal, which assumes the driver returns numeric columns
                  // in that type.
                  int origin = ((BigDecimal) rs.getObject(posToTakeObject)).intValue();
                  int originSearch = ABSUtil.toInt(sc
                      .getValue(conditionIndex), -1);
                  if (origin == originSearch
                      && origin == 10)
                    errorMsg = errorMsg
                        + "\n -  "
                        + getResourceBundle().getString("msgPDProduct13")
                        + " "
                        + getDBColumnByProperty(sc.getField(conditionIndex))
                        + ":"
                        + 10
                        + " "
                        + getResourceBundle().getString("Status_type_")
                        + getServerResourceBundle().getString(
                            "msgMountingOrder");
                  else if (origin == originSearch
                      && origin == 11)
                    errorMsg = errorMsg
                        + "\n -  "
                        + getResourceBundle().getString("msgPDProduct13")
                        + " "
                        + getDBColumnByProperty(sc.getField(conditionIndex))
                        + ":"
                        + 11
                        + " "
                        + getResourceBundle().getString("Status_type_")
                        + getServerResourceBundle().getString(
                            "msgMountingOrder");
                  else if (origin == 6
                      || origin == 7)
                    errorMsg = getServerResourceBundle().getString(
                        "msgCannotOpenOriginSales");
                  else if (origin != originSearch
                      && originSearch == 10)
                    errorMsg = errorMsg
                        + "\n -  "
                        + getServerResourceBundle().getString(
                            "msgThisIsWorkOrder");
                } else
                  errorMsg = errorMsg
                      + "\n -  "
                      + getResourceBundle().getString("msgPDProduct13")
                      + " "
                      + getDBColumnByProperty(sc.getField(conditionIndex))
                      + ":" + rs.getObject(posToTakeObject);

                // The column position advances once for every condition that was not skipped,
                // keeping it aligned with the appended select columns.
                posToTakeObject++;
              }

              if (filterForStockroomManagedByBU != -1) {
                long managedByBuId = rs.getLong(posToTakeObject++);
                if (managedByBuId != filterForStockroomManagedByBU)
                  errorMsg = errorMsg
                      + "\n -  "
                      + getResourceBundle().getString("msgWorkOrder17");
              }
              if (filterForBUorStockroomManagedByBU != -1) {
                long buId = rs.getLong(posToTakeObject++);
                long managedByBuId = rs.getLong(posToTakeObject++);
                if (buId != filterForBUorStockroomManagedByBU
                    && managedByBuId != filterForBUorStockroomManagedByBU)
                  errorMsg = errorMsg
                      + "\n -  "
                      + getResourceBundle().getString("msgWorkOrder18");
              }

              if (filterForOnlySalesAndCreditNotes
                  && (originFound != 6 && originFound != 7))
                errorMsg = errorMsg
                    + "\n -  "
                    + getResourceBundle().getString("msgCreditSales");

              if (filterForSalesOnly
                  && originFound != 6)
                errorMsg = errorMsg
                    + "\n -  "
                    + getResourceBundle().getString("msgNotSales");

            } else
              errorMsg = "\n - "
                  + getResourceBundle().getString("msgPDCustomer16");

          } catch (Exception exx) {
            ExceptionHandlerServer.handle(exx);
          }

          // The warning is thrown even when collecting the explanation failed, in which case
          // errorMsg holds only what was built before the failure.
          throw new WarningException(errorMsg, "");
        }
      }

    } catch (ProcessCancelledException pce) {
      // cancelled: return what has been loaded so far
    }

    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // Any other failure is handled and reported as a null result, so callers must tell null
      // apart from an empty list.
      return null;
    } finally {
      try {
        DbUtils.close(rs, stmt);
        if (proxyPL != null) {
          proxyPL.endProcess(getSession());
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }

    return workOrders;
  }

  public void updateWorkOrderNumber(WorkOrder workorder)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
      // A business unit is required; its code selects the per-unit sequence, so a missing code is
      // loaded from the database first.
      String buCode = workorder.getBusinessUnit().getCode();
      if (buCode == null || buCode.equals("")) {
        genericLoadInfo(workorder.getBusinessUnit());
        buCode = workorder.getBusinessUnit().getCode();
      }

      // Calcola la stringa sql.
      String sqlStatement = "update WORKORDER set "
          + "WORKORDERNUMBER = ? where WORKORDER_ID = ? ";

      // Ottiene una preparedStatement
      stmt = con.prepareStatement(sqlStatement);

      // Genera il numero di ordine
      workorder.setWorkOrderNumber(getSequenceNextVal(con, "SEQ_WORKORDER_"
          + buCode));

      // Imposta i parametri
      stmt.setLong(1, workorder.getWorkOrderNumber());
      stmt.setLong(2, workorder.getID());

      // Esegue update
      stmt.executeUpdate();

    } catch (Exception e) {
      // Failures are handled here and not rethrown, and the work order keeps the new number in
      // memory even if the update did not run.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

    /**
     * Dynamically do a getCollection of WorkOrder objects.
     */
    @Override
    public ArrayList dynamicGetCollectionForSearchField(CallbackObject pl, 
													SelectionCriteria sc,
													ArrayList possibleStatuses,
													ArrayList possibleOrigins,
													int typeOfGarments) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		boolean oneRecordFound = false;
		long filterForStockroomManagedByBU = -1;
		long filterForBUorStockroomManagedByBU = -1;
		boolean filterForOnlySalesAndCreditNotes = false;
		boolean filterForNotSalesAndCreditNotes = false;
		boolean filterForSalesOnly = false;	    
		boolean filterForNotStockDeliveryAndInternalPO = false;
		long filterForReceivePurchaseOrder = 0;
		ProxyCallbackProgressListener proxyPL = null; 		
		
		try {
			if (pl!=null) {
			    proxyPL = new ProxyCallbackProgressListener(pl);
			    proxyPL.setNoOfUnitsBar(100);
			    proxyPL.startProcess();
			    proxyPL.setMessage("");		    
			}
		    
			con = Transaction.getConnection();	 
			String sqlStatus = getEquivalentORStatement("S.CODE", possibleStatuses, false);
			String sqlOrigin = getEquivalentORStatement("A.ORIGIN", possibleOrigins, false);
			
	        // fixed columns selected after the dynamic fields
            String fieldsList = "" +
			                    "A.WORKORDER_ID, " +
			                    "A.WORKORDERNUMBER workNumber, " +
			                    "A.STATUS_ID, " +
			                    "S.CODE, " +
								PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS") + ", " +
								"A.REQUESTDATE requestDate, " +
								"A.ENTRYDATE entryDate, " +
								"A.NEEDEDDATE neededDate, " +
								"A.EXPECTEDCOMPLETEDATE expDate, " +
								"A.COMPLETIONDATE complDate, " +
								"A.REFERENCENUMBER refNumber, " +
								"DELIVERFROM, " +
								"C.NAME, " +
								"WE.WEARERNAME, " +
								"C.CUSTOMERNUMBER, " +
								"A.DISTRIBUTIONPOINT_LINK_ID," +
								"DEP.DEPARTMENT_LINK_ID," +
								"A.ROUTE_ID," +
								"A.CUSTOMER_LINK_ID, " +
								"A.INVOICEBUSINESSUNIT_ID, " +
								"A.ORIGIN, " +
								"A.PROCESSINGSTOCKROOM_ID, " +
								"A.BUSINESSUNIT_ID," +
								"A.WOREFERENCENUMBER_ID, " +
								"WREF.REFERENCENUMBER, " +
								"WREF.DESCRIPTION, " +
								"A.ALLOWPHASEDELIVERY, " +
								"A.ALLOWPARTIALINVOICING, " +
								"A.DISCOUNTPERCENTAGE ";           	
            
		    String sqlTables = "" +
														" FROM WORKORDER A left outer join CUSTOMER_LINK C on A.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID " +
														" left outer join WEAREREMPLOYMENT_LINK WE on A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID " +
														" left outer join (DISTRIBUTIONPOINT_LINK DP left outer join DEPARTMENT_LINK DEP on DP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID) on DP.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID " +
														" left outer join WOREFERENCENUMBER WREF on WREF.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID";

		    sqlTables = sqlTables.concat(
		    "        left outer join route r on A.route_id = r.route_id " +
		    "        left outer join customer on A.customer_link_id = customer.customer_id " +    
		    "    left outer join (  distributionpoint_link dpoint left outer join " +              
		    "              ( distributionpoint p left outer join department dept2 " +    
		    "                    on dept2.department_id = p.department_id ) " +                  
		    "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) " +    
		    "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id " +    
		    "    left outer join  " +     
		    "     (weareremployment_link wel left outer join " +        
		    "        (distributionpoint_link dp_link left outer join  " +           
		    "           ( distributionpoint dp1 left outer join department dept1  " +        
		    "        on dept1.department_id = dp1.department_id ) " +        
		    "       on dp1.distributionpoint_id = dp_link.distributionpoint_id) " +       
		    "       on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id) " +     
		    "     on A.weareremployment_link_id = wel.weareremployment_link_id " );
		    sqlTables = sqlTables.concat(
		    " ,  STATUS S ");

			//include the where clause to check the STATUS_ID equals with the STATUS table
			String sqlWhereStatement = " WHERE S.STATUS_ID = A.STATUS_ID ";
			 
			// 1 keeps work orders without a wearer employment link (null and 0 are treated alike);
			// 2 keeps only those with one; any other value applies no filter.
			switch (typeOfGarments){
			case 1:
				// include the where clause to check the WearerEmployment_ID
				sqlWhereStatement += " AND nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 ";
				break;
			case 2:
				// include the where clause to check the WearerEmployment_ID
				sqlWhereStatement += " AND A.WEAREREMPLOYMENT_LINK_ID is not null ";
				break;
			default:
				break;
			}
			
			// include the where clause to check the status
		    if (sqlStatus!=null)
		        sqlWhereStatement += " AND "+sqlStatus;

		    // include the where clause to check the Origin
		    if (sqlOrigin!=null)
		        sqlWhereStatement += " AND "+sqlOrigin;

			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    // The custom filter conditions are read and then removed from the criteria, so
			    // getSQLWhere below builds no column clause for them and getNoConditions no longer
			    // counts them when the bind index is advanced.
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForStockroomManagedByBU");
			    if (co!=null) {
			        // The cast assumes callers pass a Long; -1 is the "no filter" sentinel used
			        // throughout.
			        filterForStockroomManagedByBU = ((Long)co.value).longValue();
			        sc.removeCondition(co);
			    }
			}

			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForBUorStockroomManagedByBU");
			    if (co!=null) {
			        filterForBUorStockroomManagedByBU = ((Long)co.value).longValue();
			        sc.removeCondition(co);
			    }
			}

			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForOnlySalesAndCreditNotes");
			    if (co!=null) {
			        // Only the exact string "Y" turns the flag on; any other value leaves it off.
			        filterForOnlySalesAndCreditNotes = ((String)co.value).equals("Y");
			        sc.removeCondition(co);
			    }
			}
			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotSalesAndCreditNotes");
			    if (co!=null) {
			        filterForNotSalesAndCreditNotes = ((String)co.value).equals("Y");
			        sc.removeCondition(co);
			    }
			}
			//Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForSalesOnly");
			    if (co!=null) {
			        filterForSalesOnly = ((String)co.value).equals("Y");
			        sc.removeCondition(co);
			    }
			}
			// Check a filter over SelectionCriteria if exists			
			if (sc!=null) {		    
				// Purchase order header id; only values above 0 add the EXISTS filter.
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForReceivePurchaseOrder");
				if (co!=null) {
					filterForReceivePurchaseOrder = ((Long)co.value).longValue();
					sc.removeCondition(co);
				}
			}
			// Check a filter over SelectionCriteria if exists
			if (sc!=null) {		    
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotStockDeliveryAndInternalPO");
				if (co!=null) {
					filterForNotStockDeliveryAndInternalPO = ((String)co.value).equals("Y");
					sc.removeCondition(co);
				}
			}			
			// get the where clause of the SelectionCriteria
		    String sqlWhere = getSQLWhere(sc);
 		    
		    if (sqlWhere!=null)
		        sqlWhereStatement = sqlWhereStatement.concat(" AND "+sqlWhere);
		    
		    // Each appended clause ends in ? placeholders, which are bound later in this same
		    // order.
		    if (filterForStockroomManagedByBU != -1) {
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
		    			"AND        (SELECT MANAGEDBYBU_ID " +  
		    			"           FROM STOCKROOM " +
		    			"          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ? ");
		    }
		    if (filterForBUorStockroomManagedByBU != -1) {
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
		    			"AND (A.BUSINESSUNIT_ID = ? OR " +
		    			"       (SELECT MANAGEDBYBU_ID " +  
		    			"           FROM STOCKROOM " +
		    			"          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ?) ");		    	
		    }			
		    // The origin values for these placeholders are bound as 6 and 7 further down.
		    if (filterForOnlySalesAndCreditNotes){
		    	// include the where clause to check the ORIGIN
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
		    			"AND ( A.ORIGIN = ? OR A.ORIGIN = ?) ");
		    }

		    if (filterForNotSalesAndCreditNotes){
		    	// include the where clause to check the ORIGIN
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
		    			"AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
		    }			    

		    // The origin values for these placeholders are bound as 8 and 9 further down.
		    if (filterForNotStockDeliveryAndInternalPO) {
		    	// include the where clause to check the ORIGIN
		    	sqlWhereStatement = sqlWhereStatement.concat(" " +
	                            "AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
		    }
		    
		    // include the where clause to check all the work orders of a purchase order has been entered
		    if (filterForReceivePurchaseOrder > 0)
		        sqlWhereStatement = sqlWhereStatement.concat(" " +
		        		             "AND (EXISTS (" +
                                "SELECT 1 " +
                                "FROM WORKORDERLINE WOL, PURCHASEORDERLINE POL " +
                                " WHERE A.WORKORDER_ID = WOL.WORKORDER_ID " +
                                "AND WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID " +
                                " AND POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0 " +
                                "  AND WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > 0 " +
                                "  AND POL.PURCHASEORDERHEADER_ID = ?) OR " +
                                "EXISTS (SELECT 1 " +
                                "  FROM WORKORDERLINEPURCHORDLINE WOLPOL, " +
                                "      WORKORDERLINE             WOL, " +
                                "       PURCHASEORDERLINE         POL " +
                                " WHERE WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID " +
                                "   AND WOL.WORKORDER_ID = A.WORKORDER_ID " +
                                "   AND POL.PURCHASEORDERLINE_ID = WOLPOL.PURCHASEORDERLINE_ID " +
                                "   AND POL.PURCHASEORDERHEADER_ID = ? " +
                                "   AND POL.QUANTITYORDERED - POL.QUANTITYRECEIVED - POL.QUANTITYCANCELLED > 0 " +
                                "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED > 0)) ");
			
		    String sqlStatement = sqlTables+sqlWhereStatement;
		    
		    String orderByColumn = "workNumber";
			// Relies on sqlWhere being non-null here. The date checks form one if/else chain after
			// the reference check, so a date range takes priority over a reference range when both
			// are present.
			if (sqlWhere.indexOf("A.REFERENCENUMBER >=")>=0) // a reference search requested ?
			    orderByColumn = "refNumber";
			if (sqlWhere.indexOf("A.REQUESTDATE >=")>=0) // a requestdate search requested ?
			    orderByColumn = "requestDate";
			else if (sqlWhere.indexOf("A.ENTRYDATE >=")>=0) // a entry date search requested ?
			    orderByColumn = "entryDate";
			else if (sqlWhere.indexOf("A.NEEDEDDATE >=")>=0) // a needed date search requested ?
			    orderByColumn = "neededDate";
			else if (sqlWhere.indexOf("A.EXPECTEDCOMPLETEDATE >=")>=0) // a expected complete date search requested ?
			    orderByColumn = "expDate";
			else if (sqlWhere.indexOf("A.COMPLETIONDATE >=")>=0) // a complete date search requested ?
			    orderByColumn = "complDate";
			
		    //an order by added except when count is requested
			if (!PersistenceDelegate.isCountSelect(sc))
			    sqlStatement += " ORDER BY "+orderByColumn;
		    
            // remove the potential ordered columns (needed for Load functionality)
            sc.setOrderedColumns(null);
            // fieldsList supplies the selected columns, and A.WORKORDER_ID is handed over as the
            // key column for the row-load handling.
            sqlStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fieldsList, "A.WORKORDER_ID", this);
			
			//statement to get information
			stmt = con.prepareStatement(sqlStatement,
											ResultSet.TYPE_SCROLL_INSENSITIVE,
											ResultSet.CONCUR_READ_ONLY);    

			// bind the language variable used for decoding
			int index = 1;
			// Only non-count selects get the language placeholder, so every later index is shifted
			// by one here; the value comes from the session's current language.
			if (!PersistenceDelegate.isCountSelect(sc))
			    stmt.setLong(index++,getSession().getCurrentLanguage().getID());
			
			// bind the needed variables
			if (sqlWhere!=null)
			    doBindVariables(index,stmt,sc) ;
			// bind variables for index in ordered list if any
		    doBindRowLoadVariables(stmt,sc);
            if (sc != null){
				    
	            // Skips past the placeholders of the remaining SelectionCriteria conditions, so
	            // the filter values land after them, in the same order their clauses were appended
	            // to the WHERE text.
	            if (sc!=null)
				        index += sc.getNoConditions();
	            
			    // These bind blocks must stay in the same order as the clauses appended above:
			    // stockroom, BU-or-stockroom, only sales and credit notes, not sales and credit
			    // notes, not stock delivery and internal PO, receive purchase order. Reordering
			    // either side shifts every later placeholder.
			    if (filterForStockroomManagedByBU != -1) {
			    	stmt.setLong(index++,filterForStockroomManagedByBU);
			    }			            
			    // Two placeholders, one for A.BUSINESSUNIT_ID and one for the managing BU of the
			    // processing stockroom.
			    if (filterForBUorStockroomManagedByBU != -1) {
			    	stmt.setLong(index++,filterForBUorStockroomManagedByBU);
			    	stmt.setLong(index++,filterForBUorStockroomManagedByBU);
			    }			            
			    if (filterForOnlySalesAndCreditNotes){
			    	stmt.setInt(index++, 6);
			    	stmt.setInt(index++, 7);
			    }
			    
			    if (filterForNotSalesAndCreditNotes){
			    	stmt.setInt(index++, 6);
			    	stmt.setInt(index++, 7);
			    }
			    if (filterForNotStockDeliveryAndInternalPO){
			    	stmt.setInt(index++, 8);
			    	stmt.setInt(index++, 9);
			    }
			    // Two placeholders, one for each EXISTS subquery on the purchase order header.
			    if (filterForReceivePurchaseOrder > 0) {
			    	stmt.setLong(index++,filterForReceivePurchaseOrder);
			    	stmt.setLong(index++,filterForReceivePurchaseOrder);
			    }			            
			}						
						
			//retrieve a result set with all Work Orders
			rs = stmt.executeQuery();				
			// The fetch size is only an initial capacity hint; the list grows as rows are read.
			al = new ArrayList(rs.getFetchSize());

		
			//check if a count select was requested
			if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
				    //just the object itself, which holds the number of records
				    al.add(new Long(rs.getLong(1)));
				    return 	al;
			}
			
		    if (proxyPL!=null) {
				// Jumps to the last row to learn the row count for the progress bar, then rewinds.
				// This needs the scroll-insensitive result set type chosen above.
				if(rs.last()) {
				    int noOfUnitsBar = rs.getRow();
				    if (noOfUnitsBar> 0)
				        proxyPL.setNoOfUnitsBar(noOfUnitsBar); 
				    rs.beforeFirst();
				}					
		    }					
		
			//iterate through all Works Orders	
			while (rs.next()) {
					oneRecordFound = true; // I found at least one record!
					//get a new Work Order
					WorkOrder workOrder = new WorkOrder(rs.getLong(1));
		
					workOrder.setWorkOrderNumber(rs.getLong(2));
					
					Status status = new Status(rs.getLong(3));
					status.setCode(rs.getString(4));
					status.addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(5)));
					workOrder.setStatus(status);		
						
					// Column 13 is C.NAME from the outer join. A null value means there is no
					// customer link, so no Customer or Department is attached.
					String customerName = rs.getString(13);
					//in case the work order belongs to a customer
					if (!rs.wasNull()) {	
					    Customer customerLink = new Customer();
					    customerLink.setName(customerName);				
					    //set customer number
					    customerLink.setNumber(rs.getLong(15));
					    Department deptLink = new Department();
					    deptLink.setCustomer(customerLink);
					    workOrder.setDepartment(deptLink);
						workOrder.setCustomer(customerLink);
					}
					
					String wearerName = rs.getString(14);
					//in case the work order belongs to a wearer
					if (!rs.wasNull()) {					    			    
					    Wearer wearer = new Wearer();
					    wearer.setFullName(wearerName);
						WearerEmployment weLink = new WearerEmployment();
						weLink.setWearer(wearer);
						workOrder.setWearerEmployment(weLink);
					}
							    
					//set information to the retrieved WorkOrder
					workOrder.setRequestDate(rs.getDate(6));
					workOrder.setEntryDate(rs.getDate(7));
					workOrder.setNeededDate(rs.getDate(8));
					workOrder.setExpectedCompleteDate(rs.getDate(9));
					workOrder.setCompletionDate(rs.getDate(10));					
					workOrder.setReferenceNumber(rs.getString(11));					
					workOrder.setDeliverFrom(rs.getInt(12));
					
	                //get the distributionpoint_link.id from resultset, if it was returned				
	                long id = rs.getLong(16);
	                if (!rs.wasNull())
	                {
	                    workOrder.setDistributionPoint(new DistributionPoint(id));
	                    workOrder.getDistributionPoint().setDepartment(new Department(rs.getLong(17)));	                    
					}
	                else
	                    workOrder.setDistributionPoint(null);    					
					
	                //get the route.id from resultset, if it was returned				
	                id = rs.getLong(18);				
	                if (!rs.wasNull())
	                    workOrder.setRoute(new Route(id));
	                else
	                    workOrder.setRoute(null);
					
	                //get the customer.id from resultset
	                if (workOrder.getCustomer() != null) {
	                    workOrder.getCustomer().setID(rs.getLong(19));
	                
	                    //set the ordering stockroom of the customer
	                    StockRoom sr =
	                            pdStockRoom.getOrderingStockRoomForCustomer(workOrder.getCustomer().getID());
	                    if (sr != null) {
	                        workOrder.getCustomer().setOrderingStockRoom(sr);
	                    }
	                }
	                
	                //get the invoicebusinessunit.id from resultset
	                id = rs.getLong(20);				
	                if (!rs.wasNull())
	                    workOrder.setInvoiceBusinessUnit(new BusinessUnit(id));
	                
	                //get the origin
	                workOrder.setOrigin(rs.getInt(21));
	                
	                
	                //get the processingStockroom.id from resultset
	                id = rs.getLong(22);				
	                if (!rs.wasNull()) {
	                	workOrder.setProcessingStockRoom(new StockRoom(id));
	                }	                  
					//get the BusinessUnit.id from resultset
	                id = rs.getLong(23);				
	                if (!rs.wasNull())
	                    workOrder.setBusinessUnit(new BusinessUnit(id));
	                
	                //get the WOReferenceNumber.id from resultset
	                id = rs.getLong(24);				
	                if (!rs.wasNull()) {
	                    workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
	                    workOrder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(25));
	                    workOrder.getWorkOrderReferenceNumber().setDescription(rs.getString(26));
	                }
	                // Columns 27 and 28 are dereferenced directly, so a null value here throws and
	                // ends the whole search.
	                workOrder.setAllowPhasedDelivery(rs.getString(27).equals("Y"));
	                workOrder.setAllowPartialInvoicing(rs.getString(28).equals("Y"));	     
	                workOrder.setDiscountPercentage(rs.getDouble(29));
	                
	                // load the organization information
	                genericLoadInfo(workOrder.getBusinessUnit());
	                if (workOrder.getProcessingStockRoom() != null) {
	                	genericLoadInfo(workOrder.getProcessingStockRoom());
	                	// Assumes the processing stockroom's managing BU and its plant are already
	                	// present after genericLoadInfo has loaded the stockroom.
	                	genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU());
	                	genericLoadInfo(workOrder.getProcessingStockRoom().getManagedByBU().getPlant());
	                }	                

	                // add the workorder to the list of results
	                al.add(workOrder);
			        if (proxyPL!=null) {
			        	proxyPL.incrementBar();
					    proxyPL.setMessage("");
			        }
				}		   				   
				
				// An empty result for a search by work order number is answered with a
				// WarningException that explains why the order did not match, instead of returning
				// an empty list.
				if (!oneRecordFound) {
					// check if work order is not valid ...
					if (sqlWhere.indexOf("A.WORKORDERNUMBER = ?")>=0) {
						String errorMsg = "";
						try {
							// reload the work order by its number alone to explain why it was not found
							StringBuffer newSql = new StringBuffer();
							// The explanation query selects four fixed columns, then one column
							// for each other criteria field in criteria order, then the
							// managing-BU columns. The checks further down read them back in that
							// same order starting at column 5.
							newSql.append("SELECT distinct A.WEAREREMPLOYMENT_LINK_ID, S.CODE, " +
		                   			PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS")
		                   			+", A.ORIGIN");
							// Defaults to 0 when no workOrderNumber field is found, in which case
							// condition 0 is bound as the number.
							int saveIndexWorkOrderNumber = 0;
							int noOfCond = sc.getNoConditions();
							for (int i=0;i<noOfCond;i++) {
								if (sc.getField(i).equals("workOrderNumber")) {
									saveIndexWorkOrderNumber = i;
								} else
									newSql.append(", " + getDBColumnByProperty(sc.getField(i)));
							}
							
							if (filterForStockroomManagedByBU != -1) {
								newSql.append(", (SELECT MANAGEDBYBU_ID " +  
										 		  "  FROM STOCKROOM " +
										 		  " WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
							}			            
							
							if (filterForBUorStockroomManagedByBU != -1) {
								newSql.append(", A.BUSINESSUNIT_ID, " +
		  									   " (SELECT MANAGEDBYBU_ID " +  
		  									   "  FROM STOCKROOM " +
		  									   " WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
							}
							sqlTables = " FROM WORKORDER A, STATUS S ";
							//STATUS join in the where clause
							sqlWhereStatement = 
						    " WHERE S.STATUS_ID = A.STATUS_ID and " + getDBColumnByProperty("workOrderNumber") + " = ? ";
							sqlStatement = newSql.toString() + sqlTables + sqlWhereStatement;
					
							// Retrieve the work order
							DbUtils.close(stmt);
		                    stmt = con.prepareStatement(sqlStatement);
		                    // Language
							stmt.setLong(1,getSession().getCurrentLanguage().getID());
							stmt.setObject(2,sc.getValue(saveIndexWorkOrderNumber));
							rs = stmt.executeQuery();				
							if (rs.next()) {
						   		  long wearerEmploymentLinkID = rs.getLong(1); 
						   		  // A null wearer employment link is mapped to -1 so it can be
						   		  // compared with typeOfGarments below.
						   		  if (rs.wasNull())
						   		  	  wearerEmploymentLinkID = -1;
								  int originFound = rs.getInt(4);
								  String strOriginFound = WorkOrder.fromIntOriginToStringOrigin(originFound);
								  
								  if (typeOfGarments == 2 &&
						   		  	  wearerEmploymentLinkID == -1)
								  {
						   		  	  // For garment type 2 without a wearer, origins 6, 7, 8 and 9
						   		  	  // get a message naming the origin; any other origin gets the
						   		  	  // generic wearer message.
						   		  	  if (originFound != 8 && originFound != 6 &&
						   		  		 originFound != 7 && originFound != 9) {
								 		  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder1"));
						   		  	  } else {
								 		  errorMsg += ("\n -  " +  getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", " +
								 				  getResourceBundle().getString("msgWorkOrder20"));
						   		  	  }
								  }
								  else if (typeOfGarments == 1 &&
						   		  	  	    wearerEmploymentLinkID != -1)
								  {
								 		  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder2"));
								  }
								  
								  String statusCode = rs.getString(2);
							      String statusDescr =  rs.getString(3);
								  if (possibleStatuses != null &&
										  !possibleStatuses.contains(statusCode)) {
									  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder13")+" "+statusDescr);
								  }
								  if (possibleOrigins != null &&
										  !possibleOrigins.contains(originFound)) {
									  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound);
								  }
								  if (filterForNotStockDeliveryAndInternalPO && (originFound == 9 || originFound == 8)) {
									  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", " +
							   				  getResourceBundle().getString("msgWorkOrder20"));
								  }
								  
								  // check other fields now
								  // starting with 5
								  int posToTakeObject = 5;
								  for (int i=0;i<noOfCond;i++) {
									  if (i!=saveIndexWorkOrderNumber) {
										  // check this non work order number field
										  if (sc.getField(i).equals("deliverFrom")) {
											  int wantedDeliverFrom = ((Long)sc.getValue(i)).intValue();
											  int realDeliverFrom = rs.getInt(posToTakeObject);
											  // Relation operator 1 is treated as equals and 2 as
											  // not-equals. Each condition adds a message only
											  // when the actual value breaks the requested
											  // relation.
											  if ((wantedDeliverFrom != realDeliverFrom && sc.getRelOperator(i) == 1) ||
												(wantedDeliverFrom == realDeliverFrom && sc.getRelOperator(i) == 2)) {
												  if ((wantedDeliverFrom == 2L && sc.getRelOperator(i) == 1) ||
													(wantedDeliverFrom == 1L && sc.getRelOperator(i) == 2)) {
													  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder3"));
												  } else {
												      errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder4"));
												  }
											  }
										  }
										  else if (sc.getField(i).equals("code")) {
											  String realStatusCode = rs.getString(posToTakeObject);
											  if (!realValueMatchWantedValue(sc.getRelOperator(i),
													  sc.getValue(i),realStatusCode)) {
												  if (realStatusCode.equals("40"))
												      errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder14"));
												  else if (realStatusCode.equals("05"))
												      errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder15"));
												  else
													  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder13")+" "+statusDescr);
											  }
										  }
										  else if (sc.getField(i).equals("businessUnit")) {
											  int wantedBU_ID = ((Long)sc.getValue(i)).intValue();
											  long realBU_ID = rs.getLong(posToTakeObject);
											  if ((wantedBU_ID != realBU_ID && sc.getRelOperator(i) == 1) ||
												(wantedBU_ID == realBU_ID && sc.getRelOperator(i) == 2)) {
												  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder16"));
											  }
										  }
										  else if(sc.getField(i).equals("origin")) {
											  // Assumes the driver returns this column as a
											  // BigDecimal; any other type fails the cast, and the
											  // exception is caught by the handler below.
											  int origin = ((BigDecimal)rs.getObject(posToTakeObject)).intValue();
										      int originSearch = ABSUtil.toInt(sc.getValue(i),-1);
											  if(origin == originSearch && origin == 10) {
												  errorMsg += ("\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByProperty(sc.getField(i)) + ":" + 10 + " " + getResourceBundle().getString("Status_type_")+getServerResourceBundle().getString("msgMountingOrder"));
											  }
											  else if(origin == originSearch && origin == 11) {
												  errorMsg += ("\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByProperty(sc.getField(i)) + ":" + 11 + " " + getResourceBundle().getString("Status_type_")+getServerResourceBundle().getString("msgMountingOrder"));
											  }
											  else if(origin == 6 || origin == 7)
												  errorMsg = getServerResourceBundle().getString("msgCannotOpenOriginSales");
											  else if(origin != originSearch && originSearch == 10)
												  errorMsg += ("\n -  " + getServerResourceBundle().getString("msgThisIsWorkOrder"));
										  }
										  else
											  errorMsg += ("\n -  " + getResourceBundle().getString("msgPDProduct13") + " " + getDBColumnByProperty(sc.getField(i)) + ":" + rs.getObject(posToTakeObject));
										  // Advances once for each non-number criteria field,
										  // matching the columns that were appended to the SELECT
										  // list.
										  ++posToTakeObject;
									  }
								  }
								  // check for filterForStockroomManagedByBU
								  if (filterForStockroomManagedByBU != -1) {
								  	  long managedByBuId = rs.getLong(posToTakeObject++);
								  	  if (managedByBuId != filterForStockroomManagedByBU)
								  	  	  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder17"));
								  }
								  // check for filterForBUorStockroomManagedByBU
								  if (filterForBUorStockroomManagedByBU != -1) {
								  	  // Reads the two columns appended for this filter: the work
								  	  // order's BU first, then the stockroom's managing BU.
								  	  long buId = rs.getLong(posToTakeObject++);
								  	  long managedByBuId = rs.getLong(posToTakeObject++);
								  	  if (buId != filterForBUorStockroomManagedByBU && managedByBuId != filterForBUorStockroomManagedByBU)
								  	  	  errorMsg += ("\n -  " + getResourceBundle().getString("msgWorkOrder18"));
								  }
								  // check for filterForOnlySalesAndCreditNotes
								  if (filterForOnlySalesAndCreditNotes) {
								  		if(originFound != 6 && originFound != 7)
								  	  	  errorMsg += ("\n -  " + getResourceBundle().getString("msgCreditSales"));						  		
								  }
								  // check for filterForSalesOnly
								  if (filterForSalesOnly) {
								  		if(originFound != 6)
								  	  	  errorMsg += ("\n -  " + getResourceBundle().getString("msgNotSales"));						  		
								  }
							} else
							   errorMsg = "\n - "+getResourceBundle().getString("msgPDCustomer16");
						} catch (Exception exx) {
							ExceptionHandlerServer.handle(exx);
						}
						// The WarningException is caught by the generic handler below, so the
						// caller receives null.
						throw new WarningException(errorMsg,"");
					}
				}
		} catch (ProcessCancelledException pce) {
		    //nothing to do on cancel
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any other failure the method returns null rather than an empty list.
			return null;
		} finally {
		    try {
		        // Closes only the last statement and result set; the earlier statement is closed
		        // explicitly before the explanation query is prepared.
		        DbUtils.close(rs, stmt);			    
			    
			    if (proxyPL!=null)
			        proxyPL.endProcess(getSession());
		    } catch(Exception e) {
			   ExceptionHandlerServer.handle(e);
		    }
		}
		
		return al;
	}

    public void updateWorkOrderNumberForInsert(Connection con, WorkOrder workorder) throws ServerArchipelException {

        PreparedStatement stmt = null;

        try {
            String sqlStatement = "update WORKORDER set WORKORDERNUMBER = ? where WORKORDERNUMBER = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // The new number comes from a sequence per business unit and is stored on the passed
            // object before binding. The update then renumbers the row still carrying the
            // placeholder number -999, so the row must have been inserted with that value first.
            workorder.setWorkOrderNumber(getSequenceNextVal(con, "SEQ_WORKORDER_" + workorder.getBusinessUnit().getCode()));

            stmt.setLong(1, workorder.getWorkOrderNumber());
            stmt.setLong(2, -999);


            long rows = stmt.executeUpdate();

            System.out.println(rows);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long updateWorkOrderStatus(long workOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = " SELECT WORKORDERLINE_ID FROM WORKORDERLINE  " + "WHERE WORKORDERLINE.QUANTITYFILLED + WORKORDERLINE.QUANTITYCANCELLED < WORKORDERLINE.QUANTITYORDERED " + " AND WORKORDERLINE.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            // If any line still has an open quantity, the order is moved to WO 20, but only when
            // it is currently WO 10 or WO 15. Orders in any other status keep it. When no line is
            // open, the order is completed instead.
            if (rs.next() && rs.getLong(1) > 0) {

                long newStatusId = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
                // Evaluated before the update, while the stored status is still the old one.
                boolean shouldResetExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, newStatusId);

                sqlStatement = 
                        new StringBuilder(" UPDATE WORKORDER SET STATUS_ID  = ?")
                        .append(",  TIMESTAMP = ?, SYSTEMUSER_ID = ? ")
                        .append(shouldResetExportedFlag ? ", EXPORTED = 'N' " : " ")
                        .append(" WHERE WORKORDER_ID = ? AND (STATUS_ID  = ? or STATUS_ID  = ?) ")
                        .toString();
                
                // The query statement is closed before the variable is reused for the update.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(1, newStatusId);
                stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(3, getSession().getSysUserProfile().getID());

                stmt.setLong(4, workOrderID);
                stmt.setLong(5, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
                stmt.setLong(6, AppServer.getInstance().getStatusID("WO", "15", getSession().getLocale()));

                stmt.execute();
            } else
                updateWorkOrderStatusToCompleted(workOrderID);

            // The stored status is read back and returned, so callers see the result even when the
            // guarded update changed nothing. It returns -1 when the order does not exist or an
            // error was handled.
            sqlStatement = " SELECT WORKORDER.STATUS_ID FROM WORKORDER WHERE WORKORDER.WORKORDER_ID = ? ";

            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1);
            } else
                return -1;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void changeMountingOrderStatusToCompleted(long workOrderID, Date completionDate, boolean updateLinesToo) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try {
            long statusID = AppServer.getInstance().getStatusID("MO", "30", getSession().getLocale());
            String sqlStatement = " UPDATE WORKORDER "
                + " SET STATUS_ID  = ?, "
                + "COMPLETIONDATE = ?, "
                + "MOUNTINGDATE = ?, "
                + "CONFIRMATIONDATE = ?, "
                + "     TIMESTAMP = ?, "
                + "SYSTEMUSER_ID = ? "
                + " WHERE WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // The completion date is written to the completion, mounting and confirmation date
            // columns alike.
            stmt.setLong(idx++, statusID);
            stmt.setDate(idx++, completionDate);
            stmt.setDate(idx++, completionDate);
            stmt.setDate(idx++, completionDate);
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, workOrderID);

            stmt.execute();

            // Lines get the same completion date only when asked; their quantities are not
            // touched.
            if (updateLinesToo) {

                DbUtils.close(stmt);

                sqlStatement
                    = "UPDATE WORKORDERLINE \n"
                    + "SET COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n"
                    + "WHERE WORKORDER_ID = ? ";

                stmt = con.prepareStatement(sqlStatement);

                idx = 1;

                stmt.setDate(idx++, completionDate);
                stmt.setLong(idx++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
                stmt.setLong(idx++, workOrderID);

                stmt.executeUpdate();

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void changeMountingOrderStatusToNotApproved(long workOrderID, Date newExpectedMountingDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try {
            long statusID = AppServer.getInstance().getStatusID("MO", "05", getSession().getLocale());
            // With a new expected mounting date, both the expected and needed dates are set and
            // the route, route stop and route control links are cleared. Without one, only the
            // status, timestamp and user change.
            String sqlStatement =
                    new StringBuilder(" UPDATE WORKORDER  SET STATUS_ID  = ?, ")
                    .append(newExpectedMountingDate != null ? "   EXPECTEDMOUNTINGDATE = ?, NEEDEDDATE = ?, ROUTE_ID = NULL, ROUTESTOP_ID = NULL, ROUTECONTROL_ID = NULL, " : " ")
                    .append("     TIMESTAMP = ?, ")
                    .append("     SYSTEMUSER_ID = ? ")
                    .append(" WHERE WORKORDER_ID = ? ")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, statusID);
            // These binds must match the optional SQL fragment above; both depend on the same null
            // check.
            if (newExpectedMountingDate != null) {
                stmt.setDate(idx++, newExpectedMountingDate);
                stmt.setDate(idx++, newExpectedMountingDate);
            }
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, workOrderID);

            stmt.execute();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void updateWorkOrderStatusToCancel(long workOrderID) throws ServerArchipelException {
        // By default the order is treated as a regular work order, without web user attribution.
        updateWorkOrderStatusToCancel(workOrderID, false);
    }

    @Override
    public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder) throws ServerArchipelException {
        updateWorkOrderStatusToCancel(workOrderID, isMountingOrDismountingOrder, -1);
    }

    @Override
    public void updateWorkOrderStatusToCancel(long workOrderID, boolean isMountingOrDismountingOrder, long webUserId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        try {

            // For a mounting or dismounting order every ordered unit is cancelled, even filled
            // ones; for other orders only the open remainder is cancelled. With 10 ordered and 4
            // filled that gives 10 versus 6. Lines already fully filled are left untouched by the
            // WHERE clause.
            String sqlStatement
                = new StringBuilder("update WORKORDERLINE set ")
                    .append(isMountingOrDismountingOrder
                            ? " WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED, "
                            : " WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED, ")
                    .append(" \t\t\tTIMESTAMP = ?, ")
                    .append("\t\t\t\tSYSTEMUSER_ID = ? ")
                    .append(" where WORKORDERLINE.WORKORDER_ID = ? ")
                    .append("\t\tand WORKORDERLINE.QUANTITYORDERED > WORKORDERLINE.QUANTITYFILLED ")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSysUserID());

            stmt.setLong(3, workOrderID);

            stmt.execute();

            long qtyFilled = getQuantityFilledForWO(Arrays.asList(workOrderID));

            // The status depends on the filled quantity read after the line update. A mounting or
            // dismounting order goes to MO 40; a work order with anything filled goes to WO 30
            // with a completion date, otherwise to WO 40.
            long statusID
                    = isMountingOrDismountingOrder
                            ? AppServer.getInstance().getStatusID("MO", "40", getSession().getLocale())
                            : qtyFilled > 0
                                    ? AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale())
                                    : AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
            // This must be decided before the status update below, because it compares the status
            // still stored on the work order with the new one.
            boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, statusID);

            sqlStatement
                = new StringBuilder(" update WORKORDER ")
                .append("\t\t set STATUS_ID = ?, ")
                .append(" \t\t\t TIMESTAMP = ?, ")
                .append("\t\t\t\t SYSTEMUSER_ID = ? ")
                .append(!isMountingOrDismountingOrder && qtyFilled > 0 ? " , COMPLETIONDATE = ? " : " ")
                .append(changeExportedFlag ? ", EXPORTED = 'N' " : " ")
                .append(webUserId > 0 ? ", WEBORDERCANCELUSER = (select WU.LOGINNAME from WEBUSER WU where WU.WEBUSER_ID = ?) , WEBORDERCANCELTIMESTAMP = ? " : " ")
                .append("  where WORKORDER_ID = ? ")
                .toString();

            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);

            // Bind order follows the SQL: status, timestamp, user, the optional completion date,
            // the optional web user id and cancel timestamp, then the work order id last.
            int indx = 1;

            stmt.setLong(indx++, statusID);
            stmt.setTimestamp(indx++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(indx++, getSysUserID());

            if (!isMountingOrDismountingOrder && qtyFilled > 0) {
                stmt.setDate(indx++, new java.sql.Date(System.currentTimeMillis()));
            }

            // Only a positive web user id records who cancelled from the web; the overloads pass
            // -1 to skip it.
            if (webUserId > 0) {
                stmt.setLong(indx++, webUserId);
                stmt.setTimestamp(indx++, new java.sql.Timestamp(System.currentTimeMillis()));
            }

            stmt.setLong(indx++, workOrderID);

            stmt.execute();
            DbUtils.close(stmt);

            //for a mounting order the rest is not needed.
            if (isMountingOrDismountingOrder)
                return;

            // Only lines with a cancelled quantity need their replacement links undone.
            sqlStatement
                    = "select WORKORDERLINE_ID, \t\t\t\tQUANTITYCANCELLED  "
                    + " from WORKORDERLINE "
                    + " where WORKORDER_ID = ? "
                    + "   and QUANTITYCANCELLED > 0 ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long workOrderLineID = rs.getLong(1);
                int qtyCancelled = rs.getInt(2);

                pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced(workOrderID, -1L, -1, true);

                disconnectCancelReplacementWorkOrder(workOrderID, workOrderLineID, qtyCancelled);
            }

            DbUtils.close(stmt);

            // Substitute flags and replacement rows are handled once for the whole work order,
            // after every cancelled line has been disconnected.
            updateItemFlagsForSubstitute(workOrderID);
            deleteWOLReplacementForWO(workOrderID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<WorkOrderLine> getAmountsCollection(long wearerEmplID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        List<WorkOrderLine> wolList = null;

        try {
            // The lines come from all work orders of the wearer employment, except those whose
            // status code is 40 or 30. The reason code's inventory trigger is copied onto each
            // line.
            String sqlStatement = "SELECT C.WORKORDERLINE_ID,C.REASONCODE_ID,C.QUANTITYORDERED,C.QUANTITYFILLED,C.QUANTITYCANCELLED,B.INVENTORYTRIGGER,C.PRODUCT_LINK_ID,C.SIZEDEFINITION_LINK_ID, C.FINISHINGMETHOD_ID,A.workordernumber,S.STATUS_ID,S.CODE  FROM WORKORDER A,REASONCODE B,WORKORDERLINE C,STATUS S WHERE A.WEAREREMPLOYMENT_LINK_ID = ? AND S.STATUS_ID = A.STATUS_ID AND S.CODE <> ? AND S.CODE <> ? AND A.WORKORDER_ID = C.WORKORDER_ID AND B.REASONCODE_ID = C.REASONCODE_ID ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerEmplID);
            stmt.setString(2, "40");
            stmt.setString(3, "30");

            rs = stmt.executeQuery();

            wolList = new ArrayList<WorkOrderLine>();

            while (rs.next()) {
                long id = rs.getLong(1);
                WorkOrderLine line = new WorkOrderLine(id);

                line.setReasonCode(new ReasonCode(rs.getLong(2)));
                line.setQuantityOrdered(rs.getInt(3));
                line.setQuantityFilled(rs.getInt(4));
                line.setQuantityCancelled(rs.getInt(5));
                line.getReasonCode().setInventoryTrigger(rs.getInt(6));
                line.setProduct(new Product(rs.getLong(7)));
                line.setSizeDefinition(new SizeDefinition(rs.getLong(8)));
                line.setFinishingMethod(new FinishingMethod(rs.getLong(9)));

                // The work order id is not selected, so the parent is built with id -1 and carries
                // only its number and status.
                line.setWorkOrder(new WorkOrder(-1));
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(10));

                line.getWorkOrder().setStatus(new Status(rs.getLong(11)));
                line.getWorkOrder().getStatus().setCode(rs.getString(12));

                wolList.add(line);
            }
            return wolList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

            // After a handled error this may be null, if the query failed before the list was
            // created, or may hold only the rows read so far.
            return wolList;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Count the number of workorders for wearer
     */
    @Override
    public long countWorkOrdersOnWearer(long wearerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The count covers every employment of the wearer, joined through WEAREREMPLOYMENT.
            String sqlStatement = "SELECT count(*) FROM WORKORDER A,WEAREREMPLOYMENT B WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();

            if (rs.next())
                return rs.getLong(1);
            else
                return 0;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existWorkOrdersOnWearer(long wearerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The ROWNUM limit stops at the first match, so this is an existence test rather than
            // a count.
            String sqlStatement = "SELECT 1 FROM WORKORDER A,WEAREREMPLOYMENT B WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? AND ROWNUM < 2";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();

            if (rs.next())
                return true;
            else
                return false;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;

        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public boolean shouldResetExportedFlagOnChangeOfStatus(long workOrderID, long newStatusId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean changeExportedFlag = false;
        try {
            boolean hasWmuSales = AppServer.getInstance().hasModule("WMUWEBSALES");
            if (hasWmuSales) {

                // get workOrder details
                int websalesnote = 0;
                long wStatusId = -1;
                int wOrigin = -1;
                boolean wExported = false;

                String sql = "SELECT w.websalesnote, w.status_id, w.origin, w.exported FROM workorder w WHERE w.workorder_id = ?";
                stmt = con.prepareStatement(sql);
                stmt.setLong(1, workOrderID);
                rs = stmt.executeQuery();
                // When the work order is missing the defaults stay in place, and the origin of -1
                // makes the result false.
                if (rs.next()) {
                    websalesnote = rs.getInt(1);
                    wStatusId = rs.getLong(2);
                    wOrigin = rs.getInt(3);
                    wExported = "Y".equalsIgnoreCase(rs.getString(4));
                }
                stmt.close();

                // The exported flag is reset only for an exported order of origin 6 with web sales
                // note 1 or 2 whose status actually changes. It is reset only when the WMUWEBSALES
                // module is present; otherwise this always returns false.
                if (wOrigin == 6 && wStatusId != newStatusId
                        && (websalesnote == 1 || websalesnote == 2)
                        && wExported) {

                    changeExportedFlag = true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return changeExportedFlag;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return changeExportedFlag;
    }

    /**
     * Updates the unique item flags of the items of the given replacement workorder.
     */
    public void updateItemFlagsForReplacement(long replacementWorkOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(con, -1L, replacementWorkOrderID, -1, false, 1,
                new Date(System.currentTimeMillis()), false, true);

    }

    @Override
    public void updateWorkOrderStatusToCompleted(long workOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            long statusWoCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
            boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(workOrderID, statusWoCompleted);

            String sqlStatement = 
                    new StringBuilder(" UPDATE WORKORDER SET STATUS_ID  = ?")
                    .append(",  TIMESTAMP = ?, SYSTEMUSER_ID = ?, COMPLETIONDATE = ? ")
                    .append(changeExportedFlag ? ", EXPORTED = 'N' " : " ")
                    .append(" WHERE WORKORDER_ID = ? ")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, statusWoCompleted);
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));

            stmt.setLong(5, workOrderID);

            stmt.execute();

            stmt.close();

            // Every line with a cancelled quantity is disconnected from its replacement before the
            // item flags are updated for the replacement and substitute.
            sqlStatement = "select workorderline_id ,quantitycancelled from workorderline where workorder_id = ?"
                + "and quantitycancelled > 0";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long workorderlineID = rs.getLong(1);
                int qty = rs.getInt(2);

                disconnectCancelReplacementWorkOrder(workOrderID, workorderlineID, qty);
            }

            stmt.close();
            // The flags are updated with this order as the replacement work order, with today's
            // date.
            updateItemFlagsForReplacement(workOrderID);
            updateItemFlagsForSubstitute(workOrderID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWorkOrderPrinted(WorkOrder workorder) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement
                    = "update WORKORDER set WORKORDERPRINTED = ?, "
                    + "LASTPRINTED_DATE = ?, "
                    + "LASTPRINTEDSYSTEMUSER_ID = ?"
                    + "where WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // The order is marked printed with today's date and the current system user.
            stmt.setString(1, "Y");
            stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());

            stmt.setLong(4, workorder.getID());
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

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

    @Override
    public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDate(long purchaseOrderLineID,
                                                                  int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrder> workOrders = new ArrayList<>();
        // Settings 2 and 3 add one extra DELIVERFROM placeholder per branch; any other value
        // leaves it out, so the bind count is 8 per branch with the filter and 7 without.
        boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2
                || ssUpdateEddOnConfirmPO == 3;
        try {
            // Component 1
            String sqlStatement = new StringBuilder()
                    .append("SELECT WORKORDER_ID, MAX(EXPECTEDDATE), CUSTOMERPREWASH \n")
                    .append("  FROM (SELECT WO.WORKORDER_ID, \n")
                    .append("               WOL.EXPECTEDDATE, \n")
                    .append("               (SELECT C.PREWASHFORGARMENTS \n")
                    .append("                  FROM CUSTOMER C \n")
                    .append("                 WHERE C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) CUSTOMERPREWASH \n")
                    .append("          FROM WORKORDERLINE WOL \n")
                    .append("          JOIN WORKORDER WO \n")
                    .append("            ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
                    .append("         WHERE WOL.PURCHASEORDERLINE_ID = ? \n")
                    .append("           AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")
                    .append("           AND WOL.EXPECTEDDATE <> ? \n")
                    .append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
                    .append("           AND WO.STATUS_ID NOT IN (?, ?) \n")
                    .append("           AND WO.ORIGIN NOT IN (?, ?, ?) \n")
                    .append("        UNION ALL \n")
                    .append("        SELECT WO.WORKORDER_ID, \n")
                    .append("               WOL.EXPECTEDDATE, \n")
                    .append("               (SELECT C.PREWASHFORGARMENTS \n")
                    .append("                  FROM CUSTOMER C \n")
                    .append("                 WHERE C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) CUSTOMERPREWASH \n")
                    .append("          FROM WORKORDERLINEPURCHORDLINE WOLPOL \n")
                    .append("          JOIN WORKORDERLINE WOL \n")
                    .append("            ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n")
                    .append("          JOIN WORKORDER WO \n")
                    .append("            ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
                    .append("         WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n")
                    .append("           AND WOL.PURCHASEORDERLINE_ID IS NULL \n")
                    .append("           AND WOL.EXPECTEDDATE <> ? \n")
                    .append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
                    .append("           AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")
                    .append("           AND WO.STATUS_ID NOT IN (?, ?) \n")
                    .append("           AND WO.ORIGIN NOT IN (?, ?, ?)) \n")
                    .append(" GROUP BY WORKORDER_ID, CUSTOMERPREWASH")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1; // binds the component 1
            // The query has two UNION ALL branches with identical placeholder order (PO line, max
            // date, optional deliver-from, two statuses, three origins), so one loop pass binds
            // each branch; changing either branch's filter order breaks this binding.
            for (int i = 0; i < 2; i++) { // The component 1 uses twice the same pkey (PO Line Id).
                stmt.setLong(index++, purchaseOrderLineID);
                stmt.setDate(index++, ABSUtil.getABSMaxDate());
                // Setting 2 binds DELIVERFROM 2 and setting 3 binds 1; this must stay in step with
                // checkWoDeliverFrom or the placeholder count will not match the SQL.
                if (checkWoDeliverFrom) {
                    if (ssUpdateEddOnConfirmPO == 2) {
                        stmt.setLong(index++, 2L);
                    } else if (ssUpdateEddOnConfirmPO == 3) {
                        stmt.setLong(index++, 1L);
                    }
                }
                stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40",
                                                                                  getSession().getLocale())); // cancelled
                stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30",
                                                                                  getSession().getLocale())); // completed
                stmt.setInt(index++, 8); // excluded origins
                stmt.setInt(index++, 9);
                stmt.setInt(index++, 12);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // MAX(EXPECTEDDATE) can be null when every line has a null date, since the <>
                // max-date filter passes no null rows but the group may still yield null; such
                // work orders are skipped.
                if (rs.getDate(2) != null) {
                    index = 1;
                    WorkOrder wo = new WorkOrder();
                    wo.setID(rs.getLong(index++));
                    wo.setExpectedCompleteDate(rs.getDate(index++));
                    int prewash = rs.getInt(index++);
                    // Prewash comes from a scalar subquery and is null when the customer row has
                    // no value; only then is a Customer attached, so callers must handle a null
                    // customer.
                    if (!rs.wasNull()) {
                        wo.setCustomer(new Customer());
                        wo.getCustomer().setPreWashForGarments(prewash);
                    }
                    workOrders.add(wo);
                }
            }
            return workOrders;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return workOrders;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDateForExtendedCustomerService
            (long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrder> workOrders = new ArrayList<>();
        boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2
                || ssUpdateEddOnConfirmPO == 3;
        try {
            String sqlStatement = new StringBuilder()
                    .append("select wo.workorder_id, wo.processingstockroom_id, wo.customer_link_id, \n")
                    .append(" (select we.wearer_id \n")
                    .append(" from weareremployment we \n")
                    .append(" where we.weareremployment_id = wo.weareremployment_link_id), wo.businessunit_id, \n")
                    .append(" (select dp.department_id \n")
                    .append(" from distributionpoint dp \n")
                    .append(" where dp.distributionpoint_id = wo.distributionpoint_link_id), wo.origin, \n")
                    .append(" wol.workorderline_id, wol.product_link_id, wol.prewash \n")
                    .append("from workorder wo, workorderline wol \n")
                    .append("where wo.workorder_id = wol.workorder_id \n")
                    .append("and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n")
                    .append("and wo.status_id <> ? \n")
                    .append("and wo.status_id <> ? \n")
                    .append("and wo.customer_link_id is not null \n")
                    .append("and wo.origin <> ? \n")
                    .append("and wo.origin <> ? \n")
                    .append("and wo.origin <> ? \n")
                    .append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
                    .append(" and wol.purchaseorderline_id = ? \n")
                    .append("union all \n")
                    .append("select wo.workorder_id, wo.processingstockroom_id, wo.customer_link_id, \n")
                    .append(" (select we.wearer_id \n")
                    .append(" from weareremployment we \n")
                    .append(" where we.weareremployment_id = wo.weareremployment_link_id), wo.businessunit_id, \n")
                    .append(" (select dp.department_id \n")
                    .append(" from distributionpoint dp \n")
                    .append(" where dp.distributionpoint_id = wo.distributionpoint_link_id), wo.origin, \n")
                    .append(" wol.workorderline_id, wol.product_link_id, wol.prewash \n")
                    .append("from workorderlinepurchordline wolpol \n")
                    .append("join workorderline wol on wol.workorderline_id = wolpol.workorderline_id \n")
                    .append("join workorder wo on wo.workorder_id = wol.workorder_id \n")
                    .append("where wolpol.purchaseorderline_id = ? \n")
                    .append("and wol.purchaseorderline_id is null \n")
                    .append("and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n")
                    .append("and wo.status_id <> ? \n")
                    .append("and wo.status_id <> ? \n")
                    .append("and wo.customer_link_id is not null \n")
                    .append("and wo.origin <> ? \n")
                    .append("and wo.origin <> ? \n")
                    .append("and wo.origin <> ? \n")
                    .append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
                    .append(" order by 1")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);
            // Unlike the first query, the first branch here ends with the PO line filter, so its
            // binds run statuses, origins, optional deliver-from, then PO line; the second branch
            // starts with the PO line, which is why the order differs between the two halves.
            int index = 1; // binds the component 1
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale())); // cancelled
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale())); // completed
            stmt.setInt(index++, 8); // excluded origins
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2) {
                    stmt.setLong(index++, 2L);
                } else if (ssUpdateEddOnConfirmPO == 3) {
                    stmt.setLong(index++, 1L);
                }
            }
            // This binds the last placeholder of the first branch; the next line binds the first
            // placeholder of the second branch.
            stmt.setLong(index++, purchaseOrderLineID);
            // the second part starts with the PO line filter
            stmt.setLong(index++, purchaseOrderLineID);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale())); // cancelled
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale())); // completed
            stmt.setInt(index++, 8); // excluded origins
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2) {
                    stmt.setLong(index++, 2L);
                } else if (ssUpdateEddOnConfirmPO == 3) {
                    stmt.setLong(index++, 1L);
                }
            }
            rs = stmt.executeQuery();
            WorkOrder wo = null;
            // Rows are ordered by work order id, so consecutive rows with the same id belong to
            // one work order and are folded into it.
            long id = -1;
            while (rs.next()) {
                index = 1;
                id = rs.getLong(index++);
                // A new header is read only when the id changes; this relies on ORDER BY 1, and
                // without it one work order could appear several times in the list.
                if (wo == null || id != wo.getID()) {
                    wo = new WorkOrder(id);

                    // The id variable is reused for each nullable column; wasNull must be checked
                    // right after each read, before the next getter.
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setProcessingStockRoom(new StockRoom(id));
                    }
                    wo.setCustomer(new Customer(rs.getLong(index++)));

                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setWearerEmployment(new WearerEmployment());
                        wo.getWearerEmployment().setWearer(new Wearer(id));
                    }
                    wo.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setDistributionPoint(new DistributionPoint());
                        wo.getDistributionPoint().setDepartment(new Department(id));
                    }
                    wo.setOrigin(rs.getInt(index++));
                    workOrders.add(wo);
                } else {
                    // same work order as the previous row: skip its header columns
                    index += 6;
                }
                WorkOrderLine wol = new WorkOrderLine(rs.getLong(index++));
                wol.setProduct(new Product(rs.getLong(index++)));
                wol.setPrewash(rs.getInt(index++));
                // The line list is created lazily so a work order built here always ends with at
                // least one line.
                if (wo.getAllWorkOrderLines() == null) {
                    wo.setAllWorkOrderLines(new ArrayList<>());
                }
                wo.getAllWorkOrderLines().add(wol);
            }
            return workOrders;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return workOrders;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Date getFirstNeededDate(long stockReservationPerGradeID) throws ServerArchipelException {
        return getFirstNeededDate(stockReservationPerGradeID, false);
    }

    @Override
    public Date getFirstNeededDate(long stockReservationPerGradeID, boolean usePriorities) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Purchase order statuses "40" and "50" are looked up under the "PO" domain, unlike the
        // "WO" codes used in the other methods.
        long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
        long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
        try {
            // Needed dates come from open work order lines reserved against the given grade,
            // either linked directly to a PO line or through the link table; lines with no PO link
            // count outright, others only when their PO is completed or cancelled, cancelled
            // without receipt, fully received, or its open quantity is below the reserved
            // quantity.
            String sqlStatement = "SELECT MIN(NEEDEDDATE) from\n" +
                    "(select NEEDEDDATE, wol.PURCHASEORDERLINE_ID\n" +
                    "  FROM WORKORDER, WORKORDERLINE wol, WORKORDERLINERESERVATION wolr\n" +
                    " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" +
                    "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" +
                    "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n" +
                    "union all\n" +
                    "select NEEDEDDATE, wolpol.PURCHASEORDERLINE_ID\n" +
                    "  FROM WORKORDER, WORKORDERLINE wol, workorderlinepurchordline wolpol, WORKORDERLINERESERVATION wolr\n" +
                    " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" +
                    "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" +
                    "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n" +
                    "   AND wolpol.workorderline_id = wol.workorderline_id) x\n" +
                    "   where\n" +
                    "   nvl(x.PURCHASEORDERLINE_ID, 0) = 0 OR\n" +
                    "       x.PURCHASEORDERLINE_ID IN\n" +
                    "       (SELECT PURCHASEORDERLINE_ID\n" +
                    "           FROM PURCHASEORDERLINE, PURCHASEORDERHEADER\n" +
                    "          WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID =\n" +
                    "                PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID\n" +
                    "            AND (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 AND\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED > 0 AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED > 0 AND\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED) <\n" +
                    "                (select sum(Quantity)\n" +
                    "                     from WORKORDERLINERESERVATION\n" +
                    "                    where STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "                      AND WORKORDERLINE_ID in\n" +
                    "                          (select wol1.workorderline_id\n" +
                    "                             from workorderline wol1\n" +
                    "                            where wol1.purchaseorderline_id =\n" +
                    "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID\n" +
                    "                           union\n" +
                    "                           select wolpol1.workorderline_id\n" +
                    "                             from workorderlinepurchordline wolpol1\n" +
                    "                            where wolpol1.purchaseorderline_id =\n" +
                    "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID)) AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?))))";
            stmt = con.prepareStatement(sqlStatement);
            // Eleven placeholders in SQL order: reservation id twice for the two branches, three
            // completed/cancelled pairs, the reservation id inside the sum subquery, then the last
            // status pair.
            int idx = 1;
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            rs = stmt.executeQuery();
            // MIN over no rows still returns one row holding null, so a null date normally means
            // nothing matched; the false branch is a guard.
            if (!rs.next()) {
                return null;
            }
            return rs.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateForPurchaseOrderApproval(long purchaseOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Every work order with at least one line on the given PO line is marked ordered and
            // stamped with the current time and session user.
            String sqlStatement = " UPDATE WORKORDER SET ORDERED = 'Y', TIMESTAMP = ?, SYSTEMUSER_ID = ?  " +
                    "WHERE WORKORDER_ID in (select WORKORDER_ID from WORKORDERLINE where  PURCHASEORDERLINE_ID  = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, purchaseOrderLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing is wrapped separately so a close failure is reported rather than thrown out
            // of the finally block.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public ArrayList getCancelAmounts(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select sum(a.quantityordered-a.quantityfilled-a.quantitycancelled),a.purchaseorderline_id, b.recordpassivestock from workorderline a, product b where a.workorder_id = ? and a.purchaseorderline_id is not null and a.product_link_id = b.product_id group by a.purchaseorderline_id, b.recordpassivestock ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                int value = rs.getInt(1);
                // Groups whose open quantity is zero or negative are left out, so an empty list
                // means nothing is left to cancel.
                if (value > 0) {
                    al.add(value);
                    al.add(rs.getLong(2));
                    al.add(rs.getString(3));
                }
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getInfoCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // "0 = 0" lets any extra criteria be appended with a leading AND.
            String sqlStatement = "select A.WORKORDER_ID, A.WORKORDERNUMBER from WORKORDER A where 0 = 0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            sqlStatement = sqlStatement.concat(" ORDER BY A.WORKORDERNUMBER ");
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a WHERE clause was added, so the placeholders in that
            // clause must match what doBindVariables binds for the same criteria.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                al.add(workorder);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs,
                                    stmt);
        }
    }

    @Override
    public ArrayList getOutstandingWorkOrders(long customerID,
                                              long buID) throws
            ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        // Status ids are looked up before the try block, so a failure there is not passed to the
        // handler here.
        long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        try {
            String sqlStatement = "select WORKORDER_ID, WORKORDERNUMBER, NEEDEDDATE from WORKORDER " +
                    " where BUSINESSUNIT_ID = ? AND CUSTOMER_LINK_ID = ? AND STATUS_ID NOT IN (?, ?) order by WORKORDERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, buID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, statusCancelledID);
            stmt.setLong(4, statusCompletedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                workorder.setNeededDate(rs.getDate(3));
                al.add(workorder);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error this method returns null rather than a partial list, unlike the other list
            // methods in this class.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Returns the not cancelled and not completed work orders of a wearer employment, ordered by
	 * work order number, holding only their ids. On error the handler runs and null is returned.
	 */
	public ArrayList getOutstandingWOPerWearerEmployment(long wearerEmploymentID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt   = null;
		ResultSet         rs     = null;

		ArrayList al = new ArrayList();

		// Status codes 40 and 30 are looked up as the cancelled and completed ids in the session
		// locale and excluded below.
		long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
		long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());

		try{
			String sqlStatement = "select WORKORDER_ID " +
								  "from WORKORDER " +
								  " where WEAREREMPLOYMENT_LINK_ID = ? " +
								  "AND STATUS_ID NOT IN (?, ?) " +
								  "order by WORKORDERNUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			stmt.setLong(2, statusCancelledID);
			stmt.setLong(3, statusCompletedID);
			rs = stmt.executeQuery();
			while (rs.next()){
				WorkOrder workorder = new WorkOrder(rs.getLong(1));
				al.add(workorder);
			}
			return al;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * Lists outstanding work orders with a line for prodID, filtering the customer by the column
	 * that customerSelection picks. sizeID is not used in the query. On error the handler runs and
	 * null is returned.
	 */
	public ArrayList getOutstandingWorkOrders(long customerID, long prodID, long sizeID, int customerSelection) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt   = null;
		ResultSet         rs     = null;

		ArrayList al = new ArrayList();

		long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
		long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());

		// selects the customer column to filter on depending on the customer type
		String customerField = "customer_id";
		// Any value outside 0 to 4 keeps customer_id.
		switch(customerSelection){
			case 0: customerField = "customer_id";       break;
			case 1: customerField = "debtor_id";         break;
			case 2: customerField = "masteraccount_id";  break;
			case 3: customerField = "commoncustomer_id"; break;
			case 4: customerField = "othercustomer_id";  break;
			default: break;
		}

		try{
			String sqlStatement = new StringBuilder()
								  .append("  select distinct ")
								  .append("				 wo.workorder_id, ")
								  .append("				 wo.workordernumber,          ")
                                .append("w.wearernumber,")
								  .append("				 c.customernumber     ")
								  .append("from workorder wo, workorderline wol, customer c, weareremployment we, wearer w    ")
								  .append("where wo.customer_link_id = c.customer_id   ")
                                .append("   and wol.workorder_id = wo.workorder_id   ")
                                .append("   and we.weareremployment_id = wo.weareremployment_link_id   ")
                                .append("   and w.wearer_id = we.wearer_id   ")

                                .append("   and c.").append(customerField).append(" = ? ")
								  .append("     and c.active = ? ")

								  .append("     and wol.product_link_id = ? ")

								  .append("     and wo.status_id not in (?, ?) ")
								  .toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// Only active customers are matched.
			stmt.setString(idx++, "Y");

			stmt.setLong(idx++, prodID);

			stmt.setLong(idx++, statusCancelledID);
			stmt.setLong(idx++, statusCompletedID);
			rs = stmt.executeQuery();
			while (rs.next()){
				idx = 1;
				WorkOrder workorder = new WorkOrder(rs.getLong(idx++));
				workorder.setWorkOrderNumber(rs.getLong(idx++));
                // The third column selected is the wearer number, stored through setDeliverFrom.
                workorder.setDeliverFrom(rs.getLong(idx++));
				workorder.setCustomer(new Customer());
				workorder.getCustomer().setNumber(rs.getLong(idx++));
				al.add(workorder);
			}
			return al;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * Resets the availability to 0 for the current business unit's work orders and for the lines
	 * of its orders that are not cancelled, completed or waiting for approval.
	 */
	public void updateAvailability() throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rows = 0;
		try{
			long statusIDCancel             = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
			long statusIDCompleted          = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			long statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());

			java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

			String sqlStatement = "UPDATE WORKORDER WO SET WO.AVAILABILITY = ?, WO.AVAILABILITYTIMESTAMP = ? " +
								  "WHERE WO.PROCESSINGSTOCKROOM_ID IN (SELECT STOCKROOM_ID FROM STOCKROOM WHERE MANAGEDBYBU_ID = ?) " +
								  " AND WO.AVAILABILITY <> ? ";
			stmt = con.prepareStatement(sqlStatement);
			// The order availability is reset to 0 and stamped, but only where it is not already
			// 0, so unchanged rows keep their old timestamp.
			stmt.setInt(1, 0);
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(4, 0);
			rows = stmt.executeUpdate();
			stmt.close();

			// The line update filters on the order's BUSINESSUNIT_ID, while the order update above
			// filters on the processing stock room's managing business unit; the two sets of
			// orders can differ.
			sqlStatement = new StringBuilder()
						  .append("UPDATE WORKORDERLINE WOL SET WOL.AVAILABILITY = 0 WHERE ")
						  .append("	WOL.WORKORDER_ID IN (SELECT WO.WORKORDER_ID FROM WORKORDER WO  ")
						  .append("												WHERE WO.BUSINESSUNIT_ID = ? ")
						  .append("												AND WO.STATUS_ID NOT IN (")
						  .append(statusIDCancel).append(", ").append(statusIDCompleted).append(", ")
						  .append(statusIDWaitingForApproval).append(")")
						  .append("											) ")
						  .append("AND WOL.AVAILABILITY <> 0 ")
						  .toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			rows = stmt.executeUpdate();
			stmt.close();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}



	/**
	 * True when any line of the order has a substitute quantity above zero; false also follows
	 * when the handler returns after an error.
	 */
	public boolean hasSubstitutes(long workOrderID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantitysubstitute > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * True when any line of the order has a filled quantity above zero; false also follows after a
	 * handled error.
	 */
	public boolean hasQtyFilled(long workOrderID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityfilled > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * True when any line of the order has a returned quantity above zero; false also follows after
	 * a handled error.
	 */
	public boolean hasQtyReturned(long workOrderID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityreturned > 0 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			return rs.next();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * Finds an open, unordered work order for this wearer employment with matching header settings
	 * that a replacement line can be added to. Returns null when none matches. A stockRoomID of -1
	 * drops the stock room filter; a workOrderReferenceNumberID of zero or less requires no
	 * reference number.
	 */
	public WorkOrder getWorkOrderForReplacement(long wearerEmploymentID, boolean customerOwned, boolean customerRelated,
												int deliverFrom, long productID, long sizeID, long finishingMethodID,
												long reasonCodeID, long stockRoomID, boolean fixedStockRoom, boolean isExpressOrder,
												long priorityID, long workOrderReferenceNumberID, int activateReplacementFlag) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long statusID = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
		try{
			String sqlStatement = new StringBuilder()
								  .append("select a.workorder_id ")
								  .append("from workorder a ")
								  .append("where a.businessunit_id = ? ")
								  .append("and a.weareremployment_link_id = ? ")
								  .append("and a.status_id = ? ")
								  .append("and a.ordered = 'N' ")
								  .append("and a.customerowned = ? ")
								  .append("and a.billtocustomerrelated = ? ")
								  .append("and a.deliverfrom = ? ")
								  .append("and a.reasoncode_id = ? ")
								  .append("and a.orderpriority_id = ? ")
								  .append("and a.activateReplacementFlag = ? ")
								  .append((workOrderReferenceNumberID > 0) ? " and a.woreferencenumber_id = ? " : " and a.woreferencenumber_id is null ")
								  .append("and not exists ")
								  .append("(select * from workorderline b where b.workorder_id = a.workorder_id ")
								  .append("and b.product_link_id = ? and b.sizedefinition_link_id = ? and ")
								  .append("b.finishingmethod_id = ? and b.reasoncode_id <> ? ) ")
								  .append((stockRoomID != -1) ? " and a.processingstockroom_id = ? " : "")
								  .append(hasCentralStock() ? "and a.fixedstockroom = ? and a.expressorder = ? " : "")
								  .append("order by a.workorder_id desc ")
								  .toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, wearerEmploymentID);

			stmt.setLong(index++, statusID);

			stmt.setString(index++, customerOwned      ? "Y" : "N");
			stmt.setString(index++, customerRelated    ? "Y" : "N");
			stmt.setInt(index++, deliverFrom);
			stmt.setLong(index++, reasonCodeID);
			stmt.setLong(index++, priorityID);
			stmt.setInt(index++, activateReplacementFlag);

			// Placeholders must be bound in the order they appear in the SQL; the reference
			// number, stock room and central stock parameters exist only when their condition
			// added them.
			if (workOrderReferenceNumberID > 0){
				stmt.setLong(index++, workOrderReferenceNumberID);
			}
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			// The same reason code is bound again for the subquery, which skips orders that
			// already hold this product, size and finishing method under a different reason code.
			stmt.setLong(index++, reasonCodeID);
			if (stockRoomID != -1){
				stmt.setLong(index++, stockRoomID);
			}
			if (hasCentralStock()){
				stmt.setString(index++, fixedStockRoom    ? "Y" : "N");
				stmt.setString(index++, isExpressOrder    ? "Y" : "N");
			}
			rs = stmt.executeQuery();
			if (!rs.next()){
				return null;
			}
			// Rows are sorted by workorder_id descending, so the newest matching open order is
			// reused.
			WorkOrder workorder = new WorkOrder(rs.getLong(1));
			load(workorder);
			return workorder;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}



	/**
	 * Links each work order to the invoice header. With the WMUWEBSALES module, orders with origin
	 * 6 and websalesnote 1 are also set to EXPORTED 'N'.
	 */
	public void setLinesToInvoiced(ArrayList workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		try{
			// A null or empty list returns before any statement is prepared.
			if (workOrders == null || workOrders.size() == 0) return;
			boolean hasWmuSales = AppServer.getInstance().hasModule("WMUWEBSALES");
			String sqlStatement = new StringBuilder()
								  .append("update WORKORDER set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ")
								  .append(hasWmuSales
								  ? ", EXPORTED = (CASE WHEN origin = 6 AND websalesnote = 1 " +
									"             THEN 'N' ELSE exported END) "
								  : " ")
								  .append("where WORKORDER_ID = ? and Invoiceheader_Id is null ")
								  .toString();
			stmt = con.prepareStatement(sqlStatement);
			Iterator it = workOrders.iterator();
			WorkOrder workOrder;
			while(it.hasNext()){
				workOrder = (WorkOrder) it.next();
				stmt.setLong(1, invoiceHeader.getID());
				// The session user is used when no system user id above zero is set.
				stmt.setLong(2, getSysUserID() > 0 ? getSysUserID() : getSession().getSysUserProfile().getID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, workOrder.getID());
				stmt.executeUpdate();
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}



	/**
	 * Releases the items reserved for a cancelled replacement order by clearing their replacement
	 * line, drops their auto flag and raises the affected wearer inventories' maximum to their
	 * circulating count. A workorderlineID of zero or less covers every line of the order.
	 */
	public void disconnectCancelReplacementWorkOrder(long workorderID,long workorderlineID, int qtyCancelled) throws ServerArchipelException{
		Flag flag = null;
		try{
			// Plant -1 is passed when the session, its business unit or the plant is absent.
			flag = AppServer.getInstance().getAutoFlag(4,
														getSession() != null &&
														getSession().getCurrentBusinessUnit() != null &&
														getSession().getCurrentBusinessUnit().getPlant() != null
														? getSession().getCurrentBusinessUnit().getPlant().getID()
														: -1 );
		}catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// Without the auto flag there is nothing to match the items against, so the method does
		// nothing.
		if (flag == null) return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		int counter = 0;
		Set<Long> wearerInventories = new HashSet<Long>();

		try{
			// Get workOrder and check if replacement or not.
			WorkOrder wo =  new WorkOrder(workorderID);
			this.loadInfo(wo);

			/** update UNIQUEITEMS **/
			String sqlStatement = new StringBuilder()
								  .append("select B.UNIQUEITEM_ID, ")
								  .append("				A.WEARERINVENTORY_ID ")
								  .append("	 from UNIQUEITEMNONPOOL A, ")
								  .append("				UNIQUEITEMFLAG B, ")
								  .append("				WORKORDER C, ")
								  .append("				WORKORDERLINE D ")
								  .append("	where C.WORKORDER_ID = ? ")
								  .append("		and C.WORKORDER_ID = D.WORKORDER_ID ")
								  .append(workorderlineID > 0 ? " and D.WORKORDERLINE_ID =  " + workorderlineID : "")
								  .append("		and A.REPLACEMENTWORKORDERLINE_ID = D.WORKORDERLINE_ID ")
								  .append("		and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID ")
								  .append("		and B.FLAG_ID = ? ")
								  .append(wo.isReplacement() ? " and B.STARTDATE = ? " : " ")
								  .append("order by B.STARTDATE desc ")
								  .toString();

			String sqlStatement2 =  "update UNIQUEITEMNONPOOL " +
									"		set REPLACEMENTWORKORDERLINE_ID = null, " +
									"				SYSTEMUSER_ID = ?, " +
									"				TIMESTAMP = ? " +
									"	where UNIQUEITEM_ID = ? " ;

			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);
			stmt.setLong(1,workorderID);
			stmt.setLong(2,flag.getID());
			// This bind fills the STARTDATE placeholder, which is only in the query for a
			// replacement; binding it otherwise would raise a parameter index error.
			if (wo.isReplacement()){
				stmt.setDate(3,ABSUtil.getABSMaxDate());
			}
			rs = stmt.executeQuery();
			// For a replacement order every flagged item on the order is released, whatever
			// quantity the caller passed.
			if (wo.isReplacement())qtyCancelled = 0;// a replacement cancels everything
			// The loop stops once counter reaches qtyCancelled; a qtyCancelled of zero means no
			// limit. A negative qtyCancelled matches neither branch, so no row is processed.
			while(rs.next() && ((qtyCancelled > 0 && counter < qtyCancelled) || qtyCancelled == 0 )){// note counter starts at zero!
				long uniqueItemID = rs.getLong(1);
                long wearerInventoryID = rs.getLong(2);
                wearerInventories.add(wearerInventoryID);
				stmt2.setLong(1,getSysUserID());
				stmt2.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3,uniqueItemID);
				stmt2.executeUpdate();
				// update the uniqueitem flag directly within the transaction
				UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
				uif.setDbFlag( 'D' );
				ArrayList flags = new ArrayList();
				flags.add(uif);
				// The flag change is written with the same connection, so it commits or rolls back
				// together with the release above.
				this.genericStoreAll(uniqueItemID,flags);
				counter++;
			}
			stmt.close();
			stmt2.close();


			/** update NONUNIQUEITEMS **/
			sqlStatement =  new StringBuilder()
							.append("select A.NONUNIQUEITEM_ID, ")
							.append("				A.WEARERINVENTORY_ID ")
							.append("	 from NONUNIQUEITEM A, ")
							.append("				WORKORDER C, ")
							.append("				WORKORDERLINE D ")
							.append("where C.WORKORDER_ID = ? ")
							.append("	 and C.WORKORDER_ID = D.WORKORDER_ID ")
							.append(workorderlineID > 0 ? " and D.WORKORDERLINE_ID = " + workorderlineID: "")
							.append("	 and A.REPLACEMENTWORKORDERLINE_ID = D.WORKORDERLINE_ID ")
							.append("	 and A.FLAG_ID = ? ")
							.append("order by A.FLAGSTARTDATE desc")
							.toString();
			sqlStatement2 = "update NONUNIQUEITEM " +
							"   set REPLACEMENTWORKORDERLINE_ID = null, " +
							"       FLAG_ID                     = null, " +
							"       FLAGSTARTDATE               = null, " +
							"       SYSTEMUSER_ID               = ?, " +
							"       TIMESTAMP                   = ? " +
							" where NONUNIQUEITEM_ID = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);
			stmt.setLong(1,workorderID);
			stmt.setLong(2,flag.getID());
			rs = stmt.executeQuery();
			// counter is not reset after the unique items, so qtyCancelled caps unique and
			// non-unique items together. With qtyCancelled 3 and two unique items released above,
			// only one non-unique item is released here.
			while(rs.next() && ((qtyCancelled > 0 && counter < qtyCancelled) || qtyCancelled == 0 )){// note counter starts at zero!
				long nonUniqueItemID = rs.getLong(1);
                long wearerInventoryID = rs.getLong(2);
                wearerInventories.add(wearerInventoryID);
				stmt2.setLong(1,getSysUserID());
				stmt2.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3,nonUniqueItemID);
				stmt2.executeUpdate();
				counter++;
			}
			stmt.close();
			stmt2.close();

            // raise maxinventory to circinventory where it is lower
            if (wearerInventories.size() > 0){
                StringBuffer inClause = new StringBuffer();
                boolean first = true;
                for (Long wearerInventoryID : wearerInventories){
                    if (!first) {
                        inClause.append(", ");
                    }else{
                        first = false;
                    }
                    inClause.append(wearerInventoryID);
                }
                if (inClause.length() > 0){
                    String sqlStatement3 = new StringBuilder()
                                            .append("update WEARERINVENTORY ")
                                            .append("		set MAXINVENTORY = CIRCINVENTORY, ")
                                            .append("				SYSTEMUSER_ID = ?, ")
                                            .append("				TIMESTAMP     = ? ")
                                            .append("	where WEARERINVENTORY_ID in ( ")
                                            .append(inClause)
                                            .append(" ) ")
                                            .append("	  and MAXINVENTORY < CIRCINVENTORY ")
                                            .toString();

                    stmt3 = con.prepareStatement(sqlStatement3);
                    stmt3.setLong(1,getSysUserID());
                    stmt3.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()));
                    stmt3.executeUpdate();
                    stmt3.close();
                }
            }


		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
			DbUtils.close(stmt2);
			DbUtils.close(stmt3);
		}
	}



	/**
	 * Delegates with true as the second argument.
	 */
	public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException{
		return existsWorkOrderLine(wi, true);
	}

    /**
     * Check if a workorder already exist for a wearer employment, a product, a size and a finishingmethod
     * 
     * @param wi Wearer Inventory, defined by the wearer employment, the product, the size and the finishingMethod
     * @param checkWorkOrderStatus if true, work orders whose status code is 30 or 40 are ignored
     * 
     * @return true daca exista Work Order sau false altfel
     * 	exception ServerArchipelException
     */
    @Override
    public boolean existsWorkOrderLine(WearerInventory wi, boolean checkWorkOrderStatus)
    throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        
    	try {
			// A line counts as open only while ordered minus filled minus cancelled is above zero,
			// e.g. 5 ordered, 3 filled, 1 cancelled leaves 1 open.
			sqlStatement = 	"select 1\n"+
						   	"  from workorderline wol\n"+
						    " where wol.product_link_id = ?\n"+
						    "   and wol.sizedefinition_link_id = ?\n"+
						    "   and wol.finishingmethod_id = ?\n"+
						    "   and ((wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) > 0)\n"+
							"   and wol.workorder_id in \n"+
							"       (select wo.workorder_id\n"+
							"          from workorder wo\n"+
						    "         where wo.weareremployment_link_id = ?\n";
    		
    		// The subquery opened in the base text is closed either by the status filter's final
    		// parenthesis or by the bare ")" below, so both branches must keep the bracket count
    		// balanced.
    		if(checkWorkOrderStatus)
    		{
    			sqlStatement += "           and wo.status_id not in\n"+
				   				"               (select s.status_id\n"+
				   				"                  from status s\n"+
				   				"                 where s.statustype = 'WO'\n"+
				   				"                   and s.code in (?, ?)))";
    		}
    		else {
    			sqlStatement += ")";
    		}
    
    		stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wi.getProduct(). getID());
            stmt.setLong(2, wi.getSizeDefinition().getID());
            stmt.setLong(3, wi.getFinishingMethod().getID());
            stmt.setLong(4, wi.getWearerEmployment().getID());
        	// Parameters 5 and 6 exist only when the status filter was appended; binding them
        	// otherwise would fail on an index out of range.
        	if(checkWorkOrderStatus){
                stmt.setString(5, "30");
                stmt.setString(6, "40");
        	} 
            rs = stmt.executeQuery();
            if (rs.next()){
                return true;
            }
            else {
                return false;
            }
        }
        catch (Exception exc) {
            ExceptionHandlerServer.handle(exc);
            // Reached only if the handler returns instead of throwing; a failed query then reads
            // as "no open line".
            return false;
        }
        finally {
        	DbUtils.close(rs, stmt);
        }
   	}
    
    /**
     * Check if there is not completed work orders for a product, a size and a finishing method
     * 
     * @param wearerEmploymentID wearer employment id
     * @param productID product id
     * @param sizeDefinitionID size definition id
     * @param finishingMethodID finishing method id, or -1 to ignore the finishing method
     * 
     * @return list of work orders numbers
     * 	exception ServerArchipelException
     */
    @Override
    public ArrayList existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
    	try {
			String sqlStatement = "select DISTINCT W.WORKORDERNUMBER from WORKORDERLINE WL, WORKORDER W, STATUS ,  WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L,  SIZEDEFINITION_LINK S_L, SIZEDEFINITION S, PRODUCT_LINK P_L, PRODUCT P " +
			  					  "where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and " +
			  						    "WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and  " +
			  						    "WE.WEAREREMPLOYMENT_ID = ? and " +
			  						    "P_L.PRODUCT_ID = P.PRODUCT_ID and  " +

			  						    "WL.WORKORDER_ID = W.WORKORDER_ID and " +
								        "WL.PRODUCT_LINK_ID = P_L.PRODUCT_LINK_ID and " +
								        "P.PRODUCT_ID = ? and " +

								        "WL.SIZEDEFINITION_LINK_ID = S_L.SIZEDEFINITION_LINK_ID and " +
								        "S_L.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID and " + 
								        "S.SIZEDEFINITION_ID = ? and ";
			// -1 means "any finishing method"; this check and the binding below must stay in step,
			// or parameter 4 is missing or left unbound.
			if (finishingMethodID != -1)
				sqlStatement += "WL.FINISHINGMETHOD_ID = ? and "; 

			// Only work orders whose status code is 10, 15, 20 or 25 are treated as not completed.
			sqlStatement +="W.STATUS_ID = STATUS.STATUS_ID and " +
							    "STATUS.STATUSTYPE = 'WO' and " +
							    "STATUS.CODE in ('10','15','20','25') and  " +
							    "(WL.QUANTITYORDERED - WL.QUANTITYFILLED - WL.QUANTITYCANCELLED) > 0 ";

    		stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            if (finishingMethodID != -1)
        		stmt.setLong(4, finishingMethodID);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list still grows to hold every distinct
            // work order number.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()){
                al.add(rs.getLong(1));
            }
            return al;
        }
        catch (Exception exc) {
            ExceptionHandlerServer.handle(exc);
            // Null, not an empty list, is returned on failure, so callers must check for null.
            return null;
        }
        finally {
           	DbUtils.close(rs, stmt);
        }
    }

    /**
     * Get status id for a specific work order
     * 
     * @param workOrderID specific work order id
     * 
     * @return the status id for requested work order
     * 	exception ServerArchipelException
     */
    @Override
    public long getStatusID(long workOrderID) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
    	
        try {
			String sqlStatement = "select STATUS_ID from WORKORDER where WORKORDER_ID = ?";

    		stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            if (rs.next()){
                return rs.getLong(1);
            }
            else {
                // -1 marks a missing work order; a real status id is read from the first row only.
                return -1;
            }
        }
        catch (Exception exc) {
            ExceptionHandlerServer.handle(exc);
            return -1;
        }
        finally {
           	DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Find a work order id by number used for Axapta processing.
     * 
     * @param woNumber work order number to search
     * @param plantCode Plant code for Business Unit to which WO is assigned
     * 
     * @return id or -1 if function returned no rows or -999 if function returned more than one row
     */
    @Override
    public long findWOByNumberForAxapta(long woNumber, String plantCode) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            stmt = con.prepareStatement( 
            "select workorder_id " +
            "\tfrom workorder wo, businessunit b, plant p " +
            "\twhere wo.businessunit_id = b.businessunit_id and " +
            "\t\t\t\tb.plant_id = p.plant_id and " +
            "\t\t\t\two.workordernumber = ? and p.code = ?");
            stmt.setLong(1, woNumber);
            stmt.setString(2, plantCode);
            rs = stmt.executeQuery();
            
            if(rs.next()){
            	long id = rs.getLong(1);
            	// A second matching row raises the marker SQLException so the catch block below
            	// maps it to -999.
            	if (rs.next() )
            		throw new SQLException("", "", ExceptionHandlerServer.TOO_MANY_ROWS);
                return id;
            }
            
            // No matching row raises the marker SQLException that the catch block maps to -1.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        catch(Exception exc){
        	// The marker error codes are turned into return values here; any other failure goes to
        	// the handler and yields 0, which callers must keep apart from -1 and -999.
        	if  (exc instanceof SQLException && 
        			((SQLException)exc).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND)
        		return -1;
        	else if  (exc instanceof SQLException && 
        			((SQLException)exc).getErrorCode() == ExceptionHandlerServer.TOO_MANY_ROWS)
        		return -999;
        	else {
	            ExceptionHandlerServer.handle(exc);
	            return 0;
        	}
        }
        finally{
        	DbUtils.close(rs, stmt);
       }
    }
    
    /**
     * Find a work order id by number and business unit.
     * 
     * @param woNumber work order number to search
     * 
     * @param businessUnitID id of searched work order business unit
     * @return id or -1
     */
    @Override
    public long findWOByNumberAndBusinessUnit(long woNumber, long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays -1 when nothing matches or the query fails; when several rows match, the first one
        // returned wins.
        long id = -1;
        String sql =
            "SELECT T.WORKORDER_ID FROM WORKORDER T \n"+
            "WHERE T.WORKORDERNUMBER = ? AND T.BUSINESSUNIT_ID = ?";

        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, woNumber);
            stmt.setLong(2, businessUnitID);
            rs = stmt.executeQuery();
            if ( rs.next() ) {
                id = rs.getLong(1);
            }
        } catch(Exception exc) {
        	ExceptionHandlerServer.handle(exc);
            id = -1;
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return id;
    }

    /**
     * Get the main information, including lines, regarding a work ordre to be exported to Axapta
     * 
     * @param workOrderID work order id to export
     * @return gets the main info regarding a work order
     */
    @Override
    public ArrayList getWorkOrderInfoToExportToAxapta(long workOrderID) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList woInfo = null;
        ArrayList woLines = null;
    	boolean first = true;

        	try{
	            // Returns one row per work order line, grouped by line id and ordered by product
	            // and size code; header columns repeat on every row and are read from the first
	            // row only.
	            String sqlStatement =
            						"select wo.workordernumber,  plant.code, rc.code, c.customernumber, c.name, r.routenumber, sv.code, " +
            						"\t\t\t\t(select pd.code " +
            								"\t\t\t\t\tfrom weareremployment we, distributionpoint dip, department dep, plantdepartment pd " +
            								"\t\t\t\t\twhere wo.weareremployment_link_id = we.weareremployment_id and " +
            											"\t\t\t\t\t\t\t\twe.distributionpoint_id = dip.distributionpoint_id and " +
            											"\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and " +
            											"\t\t\t\t\t\t\t\tdep.plantdepartment_id = pd.plantdepartment_id " +
            							"\t\t\t\tunion  " +
            							"\t\t\t\tselect pd.code " +
            								"\t\t\t\t\tfrom distributionpoint dip, department dep, plantdepartment pd " +
            								"\t\t\t\t\twhere wo.distributionpoint_link_id = dip.distributionpoint_id and " +
            											"\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and " +
            											"\t\t\t\t\t\t\t\tdep.plantdepartment_id = pd.plantdepartment_id) PlantDepDepartemnt,  " +
            							"\t\t\t\tpd.code PlantDepCustomer, p.code, s.code," +  
            				       "        coalesce((select m.code " +
	            							"\t\t\t\t\tfrom workorderlinemodification wolm, modification m  " +
	            							"\t\t\t\t\twhere wolm.modification_id = m.modification_id and " +
	            										"\t\t\t\t\t\t\t\twolm.sequencenumber = 3 and " +
	            										"\t\t\t\t\t\t\t\twol.workorderline_id = wolm.workorderline_id), '0'), " +
	            							"\t\t\t\tsum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) " +
	            				"\tfrom workorder wo left outer join (customer c left outer join plantdepartment pd  ";
	            // The customer and its plant department are outer joined so a work order without a
	            // customer still returns rows, with null customer columns.
	            sqlStatement += 						   "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton c.plantdepartment_id = pd.plantdepartment_id) ";
	            sqlStatement +=					  "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton wo.customer_link_id = c.customer_id  ";
	            sqlStatement +=						   "\t\t\t\t\t\t\t\t\t\tleft outer join route r on wo.route_id = r.route_id                   ";
	            // The service team hangs off the customer, so it is null whenever the customer is.
	            sqlStatement +=						   "left outer join serviceteam sv on sv.serviceteam_id = c.serviceteam_id,  ";
	            sqlStatement +=	"\t\t\t\tworkorderline wol, businessunit b, plant, product p, sizedefinition s, reasoncode rc "; 
	            sqlStatement += "\twhere wo.workorder_id = wol.workorder_id and " +
            							"\t\t\t\two.businessunit_id = b.businessunit_id and " +
            							"\t\t\t\tb.plant_id = plant.plant_id and " +
            							"\t\t\t\twol.product_link_id = p.product_id and " +
            							"\t\t\t\twol.sizedefinition_link_id = s.sizedefinition_id and " +
            							"\t\t\t\twol.reasoncode_id = rc.reasoncode_id and " +
            							"\t\t\t\two.workorder_id = ? " +
            							"\tgroup by wo.workordernumber, plant.code, rc.code, c.customernumber, c.name, r.routenumber, " + 
            										"sv.code, pd.code, " +
    												"\t\t\t\tp.code, s.code, wol.workorderline_id, wo.weareremployment_link_id, " +
    												"wo.distributionpoint_link_id " + 
    												" order by p.code, s.code ";
	           
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, workOrderID);
	            rs = stmt.executeQuery();
	            // Header layout: 0 number, 1 plant code, 2 reason code, 3 customer number, 4
	            // customer name, 5 route number, 6 service team, 7 plant department, 8 list of
	            // lines; absent values are stored as "".
	            woInfo =  new ArrayList(9);
	            while(rs.next()){
	            	if(first){
	            		first = false;
	            		woInfo.add(0, String.valueOf(rs.getLong(1)));
	            		woInfo.add(1, rs.getString(2));
	            		woInfo.add(2, rs.getString(3));

	            		long customerNo = rs.getLong(4);
	            		// wasNull applies to the getLong just before; a null customer number
	            		// blanks both number and name.
	            		if(rs.wasNull()){
	            			woInfo.add(3, "");
	            			woInfo.add(4, "");
	            		}
	            		else{
	            			woInfo.add(3, String.valueOf(customerNo));
	            			woInfo.add(4, rs.getString(5));
	            		}
	            		
	            		long routeNo = rs.getLong(6);
	            		if(rs.wasNull())
	            			woInfo.add(5, "");
	            		else
	            			woInfo.add(5, String.valueOf(routeNo));

	            		String serviceTeamCode = rs.getString(7);
	            		if(rs.wasNull())
	            			woInfo.add(6, "");
	            		else
	            			woInfo.add(6, serviceTeamCode);

	            		// plant department of the wearer/distribution point, else of the customer
	            		String plantDep = rs.getString(8);
	            		// Column 9, the customer's plant department, is used only when column 8 is
	            		// null; when both are null the value is "".
	            		if (rs.wasNull()){
		            		plantDep = rs.getString(9);
		            		if (rs.wasNull())
		            			plantDep = "";
	            		}
	            		woInfo.add(7, plantDep);
	            		woLines = new ArrayList();
	            		woInfo.add(8, woLines);
	            	}
	            	// Line layout: 0 product code, 1 size code, 2 modification code, 3 open
	            	// quantity as text.
	            	ArrayList woLineInfo = new ArrayList(4);
	            	woLineInfo.add(0, rs.getString(10));
		    		woLineInfo.add(1, rs.getString(11));
		    		woLineInfo.add(2, rs.getString(12));
		    		woLineInfo.add(3, String.valueOf(rs.getInt(13)));
		    		woLines.add(woLineInfo);
	            }
	            // If no row matches, the returned list is empty and has no lines entry at index 8.
	            return woInfo;
	        }
	        catch(Exception exc){
	            ExceptionHandlerServer.handle(exc);
	            // After a failure a partly filled header may be returned, or null if the failure
	            // came before the list was created.
	            return woInfo;
	        }
	        finally{
	        	DbUtils.close(rs, stmt);
	        }
    }

    /**
     * Sets flag exported to "Y" and the export date to the current date. Function is used when work order was exported to Axapta.
     * Work order status is not changed.
     * @param workOrder work order to update after export to Axapta
     */
    @Override
    public void updateWorkOrderAfterExportToAxapta(WorkOrder workOrder) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        	try{
    		stmt = con.prepareStatement( 
    			"update workorder  set exported = ?, " +
    							"exportdate = ?, " +
    							"systemuser_id = ?, " +
    							"timestamp = ? " + 
	                            (workOrder.getDeliverFrom() == 2L ? ", deliverfrom = ? " : "") +
	                            	" where workorder_id = ?");
    		// The running index keeps placeholder positions correct whether or not the optional
    		// deliverfrom column is present.
    		int i = 1;
	        stmt.setString(i++, "Y");
	        stmt.setTimestamp(i++,new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(i++,getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
	        if (workOrder.getDeliverFrom() == 2L )
	        	stmt.setLong(i++,1);
	        stmt.setLong(i++,workOrder.getID());
	        stmt.executeUpdate();
	    }
	    catch(Exception exc){
	    	ExceptionHandlerServer.handle(exc);
	    }
	    finally{
	    	try{ DbUtils.close(stmt); } catch (Exception exc) { ExceptionHandlerServer.handle(exc); }
	    }
    }


	/**
	 * Sets the department's plant department code and description; if no row matches, the
	 * department is left unchanged.
	 */
	public void fillPlantDepartment(Department dep) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            String sqlStatement =
            	"select B.CODE,B.DESCRIPTION from DEPARTMENT A, PLANTDEPARTMENT B " +
            	"where A.DEPARTMENT_ID = ? " +
            			"AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dep.getID());
            rs = stmt.executeQuery();
            if (rs.next()){
            	dep.setPlantDepartment(new PlantDepartment());
            	dep.getPlantDepartment().setCode(rs.getString(1));
            	dep.getPlantDepartment().setDescription(rs.getString(2));
            }
        }
        catch(Exception exc){
            ExceptionHandlerServer.handle(exc);
            return;
        }
        finally{
        	DbUtils.close(rs, stmt);
        }
	}
	
	
	/**
	 * Same as the Department overload but read through the customer's own plant department link;
	 * on no match the customer is left unchanged.
	 */
	public void fillPlantDepartment(Customer cust) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
            String sqlStatement =
            	"select B.CODE,B.DESCRIPTION from CUSTOMER A, PLANTDEPARTMENT B " +
            	"where A.CUSTOMER_ID = ? " +
            			"AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            if (rs.next()){
            	cust.setPlantDepartment(new PlantDepartment());
            	cust.getPlantDepartment().setCode(rs.getString(1));
            	cust.getPlantDepartment().setDescription(rs.getString(2));
            }
        }
        catch(Exception exc){
            ExceptionHandlerServer.handle(exc);
            return;
        }
        finally{
        	DbUtils.close(rs, stmt);
        }
	}

	/**
	 * The expected completion date is written only when given; null leaves the stored value as it
	 * is. Returns the updated row count, 0 on failure.
	 */
	@Override
	public int updateWorkOrderFromAxapta(long woID, String woAxaptaVKONr, Date slaDeliveryDate, Date expectedCompletedDate) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
    	int rows = 0;
        	try{
    		stmt = con.prepareStatement( 
    			"update workorder  set axaptavkonr = ?, " +
						"sladeliverydate = ?, " +
    					(expectedCompletedDate != null ? "expectedcompletedate = ?, " : "") +
						"     systemuser_id = ?, " +
					"timestamp = ? " + 
	                            	" where workorder_id = ?");
    		int i = 1;
	        stmt.setString(i++, woAxaptaVKONr);
	        stmt.setDate(i++,slaDeliveryDate);
	        if(expectedCompletedDate != null){
	        	stmt.setDate(i++, expectedCompletedDate);
	        }
	        stmt.setLong(i++,getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(i++,woID);
	        rows = stmt.executeUpdate();
	    }
	    catch(Exception exc){
	    	ExceptionHandlerServer.handle(exc);
	    }
	    finally{
	    	try{ DbUtils.close(stmt); } catch (Exception exc) { ExceptionHandlerServer.handle(exc); }
	    }
		return rows;
	}

	@Override
	public ArrayList getOutstandingWO(long wempID, long productID, long sizeDefinitionID, long finMethodID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
        	// The ids of status codes 30 and 40 are resolved here and put straight into the SQL
        	// text, so no placeholder is bound for them.
        	String statusInClause = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()) + "";
        	statusInClause += ","+AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
            String sqlStatement =
            	"select wo.workordernumber from workorder wo, workorderline wol " +
            	"where wo.weareremployment_link_id = ? and wo.workorder_id = wol.workorder_id " +
            	"and wol.product_link_id = ? and wol.sizedefinition_link_id = ? and ";
            
            // -1 means "any finishing method"; the optional parameter 4 is bound under the same
            // test.
            if (finMethodID != -1)
            	sqlStatement += "wol.finishingmethod_id = ? and ";
            // Unlike existsNotCompletedWorkOrders, open quantity is not checked and a number may
            // appear once per matching line.
            sqlStatement += "wo.status_id not in (" + statusInClause + ")";
            		
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wempID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            if (finMethodID != -1)
            	stmt.setLong(4, finMethodID);
            rs = stmt.executeQuery();
            
            ArrayList result = new ArrayList();
            while (rs.next()){
               result.add(rs.getLong(1));
            }
            return result;
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }

    }
	
	@Override
	public PlantDepartment getPlantDepartmentIDForWebWorkOrder(long businessUnitID, long workstationID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try{
        	String sqlStatement = 
        		"select pd.plantdepartment_id from plantdepartment pd, businessunit bu " +
        		"where pd.plant_id = bu.plant_id " +
        		"      and bu.businessunit_id = ? " +
                "      and pd.UseOnInternetWorkOrder = 'Y' ";
        	// First preference: a plant department of the business unit's plant flagged for
        	// internet work orders; if several are flagged, the first row returned wins.
        	stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, businessUnitID);
            rs = stmt.executeQuery();
            if (rs.next()){
            	return new PlantDepartment(rs.getLong(1));
            }
            // The first statement is closed before the variables are reused, since finally closes
            // only the second one.
            DbUtils.close(rs, stmt);
        	
            // Fallback: the workstation's own plant department, but only if it belongs to the
            // business unit's plant; otherwise null.
            sqlStatement = 
    			"select pd.plantdepartment_id from workstation ws, plantdepartment pd, businessunit bu " +
    			"where ws.workstation_id = ? " + 
    			      "      and ws.plantdepartment_id = pd.plantdepartment_id " +
    			      "      and pd.plant_id = bu.plant_id " +
    			      "      and bu.businessunit_id = ? ";
        	
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            stmt.setLong(2, businessUnitID);
            rs = stmt.executeQuery();
            if (!rs.next()){
            	return null;
            }
            return new PlantDepartment(rs.getLong(1));
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
	}

    @Override
    public WorkOrder getMinimumInfoForReplacement(long woID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;

        try {
            String sqlStatement = "select wo.reasoncode_id, wo.activatereplacementflag, wo.startrentfrom,"
                    + "        rc.inventorytrigger from workorder wo, reasoncode rc where wo.workorder_id = ?"
                    + "       and wo.reasoncode_id = rc.reasoncode_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, woID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                wo = new WorkOrder(woID);
                // The column order must match the select list. idx advances once per column, so
                // inserting a column in the query without adding a read here shifts every later
                // value.
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.setActivateReplacementFlag(rs.getInt(idx++));
                wo.setStartRentFrom(rs.getInt(idx++));
                wo.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    @Override
    public void updateRouteForMovedRouteStop(long fromRouteID, long toRouteID, long customerID, Date startDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update workorder "
                    + "   set route_id = ?, systemuser_id = ?, timestamp = ? "
                    + " where status_id not in (?, ?) "
                    + "   and route_id = ? "
                    + "   and customer_link_id = ? "
                    + "   and neededdate >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, toRouteID);
            // The parameter order must follow the placeholders in the SQL: set values first, then
            // the two excluded statuses, then the where filters.
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
            // work orders with status 30 or 40 keep their route
            stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
            stmt.setLong(i++, fromRouteID);
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, startDate);

            // The row count is ignored. When no row matches, the method does nothing and reports
            // nothing.
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public boolean existsOpenWorkOrdersForEmployment(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            int idx = 0;
            // sum() over no rows yields SQL NULL. getDouble then returns 0, so no match reads as
            // false, the same as a zero sum. Lines with a negative open quantity lower the total;
            // for example, open quantities of 2 and -2 sum to 0 and give false.
            String sqlStatement = "select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) \n"
                    + " from workorder wo, status s, workorderline wol, reasoncode rc \n"
                    + " where wo.workorder_id = wol.workorder_id \n"
                    + "       and wo.status_id = s.status_id \n"
                    + "       and s.code <> ? and s.code <> ? \n"
                    + "       and wo.weareremployment_link_id = ? \n"
                    + "       and wol.reasoncode_id = rc.reasoncode_id \n ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // Status codes are bound as strings, matching s.code. The order 40, 30 is arbitrary
            // because both are excluded.
            stmt.setString(idx++, "40");
            stmt.setString(idx++, "30");
            stmt.setLong(idx++, wearerEmploymentID);


            rs = stmt.executeQuery();

            // An aggregate query always returns one row, so this branch is a guard only.
            if (rs.next() == false) {
                return false;
            }

            if (rs.getDouble(1) > 0) {
                return true;
            }

            return false;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when handle returns without throwing.
        return false;
    }


    @Override
    public boolean existsOpenWorkOrders(long wearerEmploymentID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            int idx = 0;
            String sqlStatement = "select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) \n"
                    + " from workorder wo, status s, workorderline wol, reasoncode rc \n"
                    + " where wo.workorder_id = wol.workorder_id \n"
                    + "       and wo.status_id = s.status_id \n"
                    + "       and s.code <> ? and s.code <> ? \n"
                    + "       and wo.weareremployment_link_id = ? \n"
                    + "       and wol.product_link_id = ? \n"
                    + "       and wol.sizedefinition_link_id = ? \n"
                    + "       and wol.finishingmethod_id = ? \n"
                    + "       and wol.reasoncode_id = rc.reasoncode_id \n"
                    + "       and rc.inventorytrigger != ? ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setString(idx++, "40");
            stmt.setString(idx++, "30");
            stmt.setLong(idx++, wearerEmploymentID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finMethID);
            // This binds the value that rc.inventorytrigger must differ from.
            stmt.setInt(idx++, 5);

            rs = stmt.executeQuery();

            if (rs.next() == false) {
                return false;
            }

            if (rs.getDouble(1) > 0) {
                return true;
            }

            return false;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public ArrayList getAllWorkOrdersForMoveUniqueItems(long destEmploymentID, long productID, long sizeID, long destFinMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        WorkOrder wo = null;
        WorkOrderLine wol = null;
        // This works only because the query orders by workorder_id. With another ordering, rows of
        // the same order would create duplicate WorkOrder objects.
        long prevWOID = -1;

        try {
            int idx = 0;
            String sqlStatement = "select wo.workorder_id, wol.workorderline_id, wol.quantityordered - wol.quantityfilled - wol.quantitycancelled, wo.processingstockroom_id  \n"
                    + " from workorder wo, status s, workorderline wol \n"
                    + " where wo.workorder_id = wol.workorder_id \n"
                    + "       and wo.status_id = s.status_id \n"
                    + "       and s.code <> ? and s.code <> ? \n"
                    + "       and wo.weareremployment_link_id = ? \n"
                    + "       and wol.product_link_id = ? \n"
                    + "       and wol.sizedefinition_link_id = ? \n"
                    + "       and wol.finishingmethod_id = ? \n"
                    + "       and wol.quantityordered - wol.quantityfilled - wol.quantitycancelled > 0 \n"
                    + "       and not exists( \n"
                    + "           select ui.uniqueitem_id from uniqueitemnonpool ui where ui.replacementworkorderline_id = wol.workorderline_id \n"
                    + "       ) \n"
                    + "       and not exists( \n"
                    + "           select nui.nonuniqueitem_id from nonuniqueitem nui where nui.replacementworkorderline_id = wol.workorderline_id \n"
                    + "       ) \n"
                    + " order by wo.workorder_id, wol.workorderline_id ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setString(idx++, "40");
            stmt.setString(idx++, "30");
            stmt.setLong(idx++, destEmploymentID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, destFinMethodID);

            rs = stmt.executeQuery();

            long id = -1;

            while (rs.next()) {
                idx = 1;
                id = rs.getLong(idx++);
                if (id != prevWOID) {
                    prevWOID = id;
                    wo = new WorkOrder(id);
                }
                wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setQuantityPendingOrder(rs.getInt(idx++));
                long srID = rs.getLong(idx++);
                // wasNull refers to the last column read, srID. It tells a NULL stockroom apart
                // from ID 0.
                if (rs.wasNull() == false) {
                    // The stockroom is set again for every line of the same order. Each row
                    // carries the same value, so the last write wins with no change.
                    wo.setProcessingStockRoom(new StockRoom(srID));
                    genericLoadInfo(wo.getProcessingStockRoom());
                } else {
                    wo.setProcessingStockRoom(null);
                }
                wol.setWorkOrder(wo);
                result.add(wol);
            }
            // The list returned after an exception handled by handle can be partially filled.
            return result;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


    @Override
    public boolean existsInProgressWorkOrdersForWearer(long wearerID) throws ServerArchipelException {
        ArrayList workOrders = getInProgressWorkOrdersForWearer(wearerID);
        return !(workOrders == null || workOrders.size() < 1);
    }

    @Override
    public ArrayList getInProgressWorkOrdersForWearer(long wearerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList workOrders = new ArrayList();

        try {
            // The join to WORKORDERLINE keeps only orders that have at least one line.
            String sqlStatement = "select distinct W.WORKORDER_ID, W.WORKORDERNUMBER from WORKORDERLINE WL, WORKORDER W, STATUS, WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, wearer x where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = x.wearer_id and x.wearer_id = ? and WL.WORKORDER_ID = W.WORKORDER_ID and W.STATUS_ID = STATUS.STATUS_ID and STATUS.STATUSTYPE = 'WO' and STATUS.CODE in ('15','20','25') ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrder wo = new WorkOrder(rs.getLong(1));
                wo.setWorkOrderNumber(rs.getLong(2));
                workOrders.add(wo);
            }
            return workOrders;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public ArrayList getNewWorkOrdersForWearer(long wearerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        WorkOrder wo = null;

        try {
            String sqlStatement = "select distinct W.WORKORDER_ID, W.DELIVERFROM, W.WORKORDERNUMBER, W.PICKLISTPRINTED, W.WORKORDERPICKED from WORKORDERLINE WL, WORKORDER W, STATUS, WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, wearer x where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = x.wearer_id and x.wearer_id = ? and WL.WORKORDER_ID = W.WORKORDER_ID and W.STATUS_ID = STATUS.STATUS_ID and STATUS.STATUSTYPE = 'WO' and STATUS.CODE in ('05','10') ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                wo = new WorkOrder();
                wo.setID(rs.getLong(1));
                wo.setDeliverFrom(rs.getLong(2));
                wo.setWorkOrderNumber(rs.getLong(3));
                // The flags are true only for "Y", in any case. A NULL column raises an exception,
                // which handle receives, and the rows loaded so far are returned.
                wo.setPickListPrinted(rs.getString(4).equalsIgnoreCase("Y"));
                wo.setWorkOrderPicked(rs.getString(5).equalsIgnoreCase("Y"));
                result.add(wo);
            }
            return result;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getWorkOrdersForLindstromPoC(long custID, long wearerID) throws ServerArchipelException {
        ArrayList listWearerEmp = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmtWearer = null;
        PreparedStatement stmtWO = null;
        PreparedStatement stmtWOL = null;
        ResultSet rsWearer = null;
        ResultSet rsWO = null;
        ResultSet rsWOL = null;


        try {

            String sqlStatementWearer = "select  \n"
                    + "   w.wearer_id, wel.weareremployment_link_id, \n"
                    + "   w.wearernumber, w.fullname, w.firstname, d.departmentnumber ,\n"
                    + "   dp.distributionpointnumber, wf.wearerfunction_id, wf.code, lo.locker_id, lo.locker,   lo.bank, ga.garmentdispenser_id, ga.code  \n"
                    + "from   wearer w, weareremployment we      \n"
                    + "      left outer join locker lo on we.locker_id=lo.locker_id \n"
                    + "      left outer join garmentdispenser ga on ga.garmentdispenser_id = we.garmentdispenser_id       \n"
                    + "      left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id\n"
                    + "    , weareremployment_link wel,  distributionpoint dp, department d \n"
                    + "where\n"
                    + "     we.wearer_id = w.wearer_id and wel.weareremployment_id = we.weareremployment_id      \n"
                    + "     and we.distributionpoint_id = dp.distributionpoint_id and d.department_id = dp.department_id \n"
                    + "     and d.customer_id = w.customer_id \n"
                    + "     and  w.customer_id =? ";

            // The second placeholder exists only when a wearer is given. The binding below must
            // use the same condition, or the statement has an unbound parameter.
            if (wearerID != -1) {
                sqlStatementWearer = sqlStatementWearer + " and w.wearer_id = ? ";
            } else {
                sqlStatementWearer += " order by w.wearernumber";
            }


            String sqlStatementWO = " select wok.workorder_id, wok.workordernumber, wok.requestdate OrderDate,"
                    + "          wok.referencenumber, wok.remark OrderRemark, \n"
                    + "          wok.neededdate DeliveryDate,wok.expectedcompletedate ScheduledDelivery , \n"
                    + "            st.status_id, st.code           \n"
                    + "        from workorder wok, status st , customer_link cl, customer c \n"
                    + "        where  \n"
                    + "          wok.status_id = st.status_id and st.statustype = 'WO' and st.code <> '30' and st.code <> '40' and\n"
                    + "          cl.customer_link_id = wok.customer_link_id and\n"
                    + "          c.customer_id = cl.customer_id and \n"
                    + "          c.customer_id = ? and  wok.weareremployment_link_id = ? \n"
                    + "         order by wok.workordernumber  ";
            stmtWO = con.prepareStatement(sqlStatementWO);
            stmtWO.setLong(1, custID);

            stmtWOL = con.prepareStatement("  select wokli.workorderline_id,\n"
                    + "   prdlk.code ProdNr,     \n"
                    + "  finishingmethod.code FinMethCode, szlk.code SizeCode, \n"
                    + " ( wokli.quantityordered-wokli.quantitycancelled ) qOrder, wokli.quantityfilled qDone,\n"
                    + " ( wokli.quantityordered-wokli.quantityfilled-wokli.quantitycancelled) qOpen  \n"
                    + " from\n"
                    + "  workorderline wokli   \n"
                    + "    left outer join finishingmethod on wokli.finishingmethod_id = finishingmethod.finishingmethod_id\n"
                    + "    left outer join sizedefinition_link szlk on wokli.sizedefinition_link_id = szlk.sizedefinition_link_id\n"
                    + "    left outer join product_link prdlk on wokli.product_link_id = prdlk.product_link_id where wokli.workorder_id = ? \n"
            );

            long id = -1;

            stmtWearer = con.prepareStatement(sqlStatementWearer);
            stmtWearer.setLong(1, custID);
            if (wearerID != -1) {
                stmtWearer.setLong(2, wearerID);
            }

            rsWearer = stmtWearer.executeQuery();


            // getFetchSize is only a fetch hint and is used here as the initial capacity. It does
            // not bound the list.
            listWearerEmp = new ArrayList(rsWearer.getFetchSize());
            while (rsWearer.next()) {
                WearerEmployment we = new WearerEmployment(rsWearer.getLong(2));
                Wearer wearer = new Wearer(rsWearer.getLong(1));
                wearer.setWearerNumber(rsWearer.getLong(3));
                wearer.setFullName(rsWearer.getString(4));
                wearer.setFirstName(rsWearer.getString(5));
                we.setDistributionPoint(new DistributionPoint());
                we.getDistributionPoint().setDistributionPointNumber(rsWearer.getLong(7));
                we.getDistributionPoint().setDepartment(new Department());
                we.getDistributionPoint().getDepartment().setNumber(rsWearer.getLong(6));

                id = rsWearer.getLong(8);
                // The function, locker and dispenser come from outer joins. Each is set only when
                // its ID column is not NULL, so a missing one stays as the employment's default.
                if (!rsWearer.wasNull()) {
                    we.setWearerFunction(new WearerFunction(id));
                    we.getWearerFunction().setCode(rsWearer.getString(9));
                }
                id = rsWearer.getLong(10);
                if (!rsWearer.wasNull()) {
                    we.setLocker(new Locker(id));
                    we.getLocker().setLocker(rsWearer.getString(11));
                    we.getLocker().setBank(rsWearer.getString(12));
                }
                id = rsWearer.getLong(13);
                if (!rsWearer.wasNull()) {
                    we.setGarmentDispenser(new GarmentDispenser(id));
                    we.getGarmentDispenser().setCode(rsWearer.getString(14));
                }
                we.setWearer(wearer);

                // The work order statement is reused for each wearer row. Only parameter 2
                // changes; the customer was bound once. The previous result set is closed before
                // re-executing.
                stmtWO.setLong(2, we.getID());
                if (rsWO != null) {
                    rsWO.close();
                }
                rsWO = stmtWO.executeQuery();
                ArrayList woList = new ArrayList();
                while (rsWO.next()) {
                    WorkOrder wo = new WorkOrder(rsWO.getLong(1));
                    wo.setWorkOrderNumber(rsWO.getLong(2));
                    wo.setRequestDate(rsWO.getDate(3));
                    wo.setReferenceNumber(rsWO.getString(4));
                    wo.setRemark(rsWO.getString(5));
                    wo.setNeededDate(rsWO.getDate(6));
                    wo.setExpectedCompleteDate(rsWO.getDate(7));

                    Status s = new Status(rsWO.getLong(8));
                    s.setCode(rsWO.getString(9));
                    wo.setStatus(s);

                    //SubQ WOL
                    stmtWOL.setLong(1, wo.getID());
                    if (rsWOL != null) {
                        rsWOL.close();
                    }
                    rsWOL = stmtWOL.executeQuery();
                    wo.setAllWorkOrderLines(null);
                    ArrayList woLinesList = new ArrayList();
                    while (rsWOL.next()) {
                        WorkOrderLine wol = new WorkOrderLine(rsWOL.getLong(1));

                        wol.setProduct(new Product());
                        wol.getProduct().setCode(rsWOL.getString(2));

                        wol.setFinishingMethod(new FinishingMethod());
                        wol.getFinishingMethod().setCode(rsWOL.getString(3));

                        wol.setSizeDefinition(new SizeDefinition());
                        wol.getSizeDefinition().setCode(rsWOL.getString(4));

                        // The quantities are derived in SQL. Ordered is net of cancelled: ordered
                        // 10 and cancelled 2 gives 8. The open quantity (10 - 3 filled - 2 = 5) is
                        // stored through setQuantityReturned.
                        wol.setQuantityOrdered(rsWOL.getInt(5));
                        wol.setQuantityFilled(rsWOL.getInt(6));
                        wol.setQuantityReturned(rsWOL.getInt(7));

                        woLinesList.add(wol);
                    }
                    wo.setAllWorkOrderLines(woLinesList);

                    woList.add(wo);

                }
                // An employment is added only if it got work orders in this call.
                if (woList != null && woList.size() > 0) {
                    we.setWorkOrderList(woList);
                }
                if (we.getWorkOrderList() != null && we.getWorkOrderList().size() > 0) {
                    listWearerEmp.add(we);
                }

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Everything is closed in one try block. An exception on an early close skips the
            // later closes.
            try {
                if (rsWO != null) {
                    rsWO.close();
                }
                if (stmtWO != null) {
                    stmtWO.close();
                }
                if (rsWearer != null) {
                    rsWearer.close();
                }
                if (stmtWearer != null) {
                    stmtWearer.close();
                }
                if (rsWOL != null) {
                    rsWOL.close();
                }
                if (stmtWOL != null) {
                    stmtWOL.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return listWearerEmp;

    }

	/**
	 * Marks as picked every work order that has at least one line referenced from the given
	 * picklist, through either the regular or the AS picklist tables. Returns the number of
	 * updated rows, and 0 if the update fails.
	 */
	@Override
	public int confirmWorkOrderForPickListLine(long pPickListID, int pPickListOrigin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int noOfRecs = 0;
		try {
			long statusMOProgress = AppServer.getInstance().getStatusID("MO", "20", getSession().getLocale());
			long statusWOPicked = AppServer.getInstance().getStatusID("WO", "15", getSession().getLocale());
			// The WO "30" status is looked up here, but its result is discarded and not used in
			// the update.
			AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			long statusWO = statusWOPicked;
			// Work orders with ORIGIN 10 move to the MO "20" status; every other origin moves to
			// the WO "15" picked status. Both status IDs are built into the SQL text rather than
			// bound as parameters.
			String sqlStatement = new StringBuilder("UPDATE WORKORDER").append("\n").
					append("   SET WORKORDER.WORKORDERPICKED = 'Y', ").
					append("       WORKORDER.SYSTEMUSER_ID   = ?, ").append("       WORKORDER.TIMESTAMP       = ?, ").
					append("       WORKORDER.STATUS_ID = DECODE (ORIGIN, 10, ").
					append(statusMOProgress).append(", ").append(statusWO).append(")").
					
					append(" WHERE WORKORDER.WORKORDER_ID IN ").append(" (").
					
					append("      (SELECT DISTINCT WO.WORKORDER_ID ").
					append("          FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, WORKORDERLINE WOL, WORKORDER WO  ").
					append("         WHERE PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID ").
					append("           AND WO.WORKORDER_ID = WOL.WORKORDER_ID").
					append("           AND PLL.PICKLIST_ID = ? ").
					append("           AND UPPER(PLO.BASELINETABLE) = UPPER(?) ").
					append("           AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ").
					append("           AND PLO.BASELINETYPE = WO.ORIGIN ").
					append("       ) ").append(" UNION ").
					
					append("       (SELECT DISTINCT WO.WORKORDER_ID ").
					append("          FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO  ").
					append("         WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID ").
					append("           AND WO.WORKORDER_ID = WOL.WORKORDER_ID").
					append("           AND PLLAS.PICKLIST_ID = ? ").
					append("           AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) ").
					append("           AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ").
					append("           AND PLOAS.BASELINETYPE = WO.ORIGIN ").
					append("         )     ").append(" ) ").
					
					toString();

			// Each picklist ID and table-name pair is bound twice, once for the PICKLISTLINE
			// branch of the UNION and once for the PICKLISTLINEAS branch, so the six parameters
			// must stay in this order.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
			stmt.setLong(idx++, pPickListID);
			stmt.setString(idx++, "WORKORDERLINE");
			stmt.setLong(idx++, pPickListID);
			stmt.setString(idx++, "WORKORDERLINE");
		
			noOfRecs = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return noOfRecs;
	}


	/**
	 * Loads the sales item lines of the given work order.
	 */
	@Override
	public ArrayList getLinesForSalesNoteConfirmMountingOrder(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = new ArrayList();		
		try {
			String sqlStatement = "SELECT L.WORKORDERLINE_ID, L.PRODUCT_LINK_ID, L.SIZEDEFINITION_LINK_ID, L.REQUESTEDGRADE_ID, L.REASONCODE_ID, "+ "\n" +
								  "       L.QUANTITYMOUNTED, L.SALESITEM, L.SALESPRICE, L.STARTSERVICE, L.TOBEMOUNTED, L.QUANTITYFIRSTDELIVERY, "+ "\n" +
								  "       L.FINISHINGMETHOD_ID, L.QUANTITYORDERED, L.SALESEMPLOYEE1_ID, L.SALESEMPLOYEE2_ID, L.rentalqtyadjustment_id "+ "\n" +
								  "FROM WORKORDERLINE L " + "\n" +
								  "WHERE L.WORKORDER_ID = ? " + "\n" +
								  "      AND L.SALESITEM = 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			rs = stmt.executeQuery();
			WorkOrderLine wol = null;
			while(rs.next()) {
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				wol.setQtyMounted(rs.getInt(idx++));
				wol.setSalesItem("Y".equals(rs.getString(idx++)));
				wol.setSalesPrice(rs.getDouble(idx++));
				wol.setStartService("Y".equals(rs.getString(idx++)));
				wol.setToBeMounted("Y".equals(rs.getString(idx++)));
				wol.setQtyFirstDelivery(rs.getInt(idx++));
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wol.setQuantityOrdered(rs.getInt(idx++));
				// getLong returns 0 for SQL NULL, so wasNull is what separates a missing employee
				// from ID 0.
				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					wol.setSalesEmployee1(new Employee(id));
				else
					wol.setSalesEmployee1(null);
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wol.setSalesEmployee2(new Employee(id));
				else
					wol.setSalesEmployee2(null);
				// A NULL rental adjustment leaves the field untouched instead of setting it to
				// null.
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(id));
				data.add(wol);
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}


	/**
	 * Loads a work order header together with its distribution point, delivery point, department
	 * and customer in one inner join. A work order missing any of these joined rows is not found
	 * and yields null.
	 */
	@Override
	public WorkOrder loadInfoForConfirmMountingOrder(long workOrderID, boolean loadLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = null;		
		try {
			String sqlStatement = "select wo.workorder_id, wo.workordernumber, wo.customerowned, " + "\n" +
								  "       wo.businessunit_id, bu.code, wo.expectedmountingdate, wo.completiondate, " + "\n" +
								  "       wo.confirmationdate, wo.mountingdate, wo.processingstockroom_id, " + "\n" +
								  "       wo.route_id, wo.routecontrol_id, " + "\n" +
								  "       wo.distributionpoint_link_id, dip.distributionpointnumber, dip.description, " + "\n" +
								  "       dip.remarkonpackingnote, dip.remarkondeliverynote, dip.packremarkenddate, dip.deliverremarkenddate, " + "\n" +
								  "       dip.deliverypoint_id, dp.code, dp.description, " + "\n" +
								  "       dip.department_id, d.departmentnumber, d.description, d.occupancy, " + "\n" +
								  "       d.customer_id, c.customernumber, c.name, c.chargewashfirstissue, c.currency_id, wo.stop_id, wo.orderpriority_id,        c.directinvsalesnotes " + "\n" +
 									"from workorder wo, businessunit bu, distributionpoint dip, department d, customer c, deliverypoint dp " + "\n" +
									"where wo.workorder_id = ? " + "\n" +
									"      and wo.distributionpoint_link_id = dip.distributionpoint_id " + "\n" +
									"      and dip.department_id = d.department_id " + "\n" +
									"      and d.customer_id = c.customer_id " + "\n" +
									"      and dip.deliverypoint_id = dp.deliverypoint_id " + "\n" +
									"      and wo.businessunit_id = bu.businessunit_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			rs = stmt.executeQuery();
			long id = -1;
			long routeCntrId = -1;
			// The columns are read strictly in SELECT order through idx. Adding or moving a column
			// in the query requires the same change here.
			if (rs.next()) {
				idx = 1;
				wo = new WorkOrder(rs.getLong(idx++));
				wo.setWorkOrderNumber(rs.getLong(idx++));
				wo.setCustomerOwned("Y".equals(rs.getString(idx++)));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				wo.getBusinessUnit().setCode(rs.getString(idx++));
				wo.setExpectedMountingDate(rs.getDate(idx++));
				wo.setCompletionDate(rs.getDate(idx++));
				wo.setConfirmationDate(rs.getDate(idx++));
				wo.setMountingDate(rs.getDate(idx++));
				wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					wo.setRoute(new Route(id));
				else
					wo.setRoute(null);
				routeCntrId = rs.getLong(idx++);
				if (!rs.wasNull())
					wo.setRouteControl(new RouteControl(routeCntrId));
				else
					wo.setRouteControl(null);
				wo.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				wo.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
				wo.getDistributionPoint().setDescription(rs.getString(idx++));
				wo.getDistributionPoint().setRemarkOnPackingNote(rs.getString(idx++));
				wo.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(idx++));
				wo.getDistributionPoint().setPackRemarkEndDate(rs.getDate(idx++));
				wo.getDistributionPoint().setDeliverRemarkEndDate(rs.getDate(idx++));
				wo.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				wo.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
				wo.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(idx++));
				wo.setDepartment(new Department(rs.getLong(idx++)));
				wo.getDepartment().setNumber(rs.getLong(idx++));
				wo.getDepartment().setDescription(rs.getString(idx++));
				wo.getDepartment().setOccupancy(rs.getShort(idx++));
				wo.setCustomer(new Customer(rs.getLong(idx++)));
				wo.getCustomer().setNumber(rs.getLong(idx++));
				wo.getCustomer().setName(rs.getString(idx++));
				wo.getCustomer().setChargeWashFirstIssue("Y".equals(rs.getString(idx++)));
				wo.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
				// Stop is only set when the column is non-null. Unlike route, it is otherwise left
				// at whatever the WorkOrder constructor set.
				long stopId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wo.setStop(new Stop(stopId));
				}
				long opId = rs.getLong(idx++);
				if (rs.wasNull()) {
					wo.setOrderPriority(null);
				} else {
					wo.setOrderPriority(new OrderPriority(opId));
				}
				wo.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
			}
			// Lines are only loaded when the header row was found. An unknown ID returns null, and
			// a work order with no lines gets an empty list.
			if ((wo != null) && loadLines) {
				wo.setAllWorkOrderLines(new ArrayList());
				// The header cursor and statement are closed before the variables are reused for
				// the line query. Without this they would leak, because the finally block only
				// closes the last pair.
				DbUtils.close(rs, stmt);
				// Lines are grouped by product, size, finishing method and sales flag, so each
				// returned line is a sum. It carries the smallest line ID of its group and the
				// summed mounted and first-delivery quantities.
				sqlStatement = "select MIN(wol.workorderline_id), SUM(wol.quantitymounted), " + "\n" +
							   "       wol.product_link_id, p.code, p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, " + "\n" +
							   "       wol.sizedefinition_link_id, s.code, " + "\n" +
							   "       wol.finishingmethod_id, f.code, SUM(wol.quantityfirstdelivery), wol.salesitem " + "\n" +
							   "from workorderline wol, product p, sizedefinition s, finishingmethod f " + "\n" +
							   "where wol.workorder_id = ? " + "\n" +
							   "      and wol.product_link_id = p.product_id " + "\n" +
							   "      and wol.sizedefinition_link_id = s.sizedefinition_id " + "\n" +
							   "      and wol.finishingmethod_id = f.finishingmethod_id " + "\n" +
							   "group by p.code, wol.product_link_id, " +
							   "p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, " + "\n" +
							   "         wol.sizedefinition_link_id, s.code, " +
							   "wol.finishingmethod_id, f.code, wol.salesitem " + "\n" +
							   "order by p.code, wol.product_link_id, wol.sizedefinition_link_id, " + "wol.finishingmethod_id ";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, workOrderID);
				rs = stmt.executeQuery();
				WorkOrderLine wol = null;
				while (rs.next()) {
					idx = 1;
					wol = new WorkOrderLine(rs.getLong(idx++));
					wol.setQtyMounted(rs.getInt(idx++));
					wol.setProduct(new Product(rs.getLong(idx++)));
					wol.getProduct().setCode(rs.getString(idx++));
					wol.getProduct().setPackingSequence(rs.getInt(idx++));
					wol.getProduct().setPackingAmount(rs.getShort(idx++));
					wol.getProduct().setPack("Y".equals(rs.getString(idx++)));
					wol.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
					wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
					wol.getProduct().setTheoreticalWeight(rs.getDouble(idx++));
					wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
					wol.getSizeDefinition().setCode(rs.getString(idx++));
					wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
					wol.getFinishingMethod().setCode(rs.getString(idx++));
					wol.setQtyFirstDelivery(rs.getInt(idx++));
					wol.setSalesItem("Y".equals(rs.getString(idx++)));
					wo.getAllWorkOrderLines().add(wol);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wo;
	}

	@Override
	public ArrayList getLinesForUpdatingOnSiteInventory(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = new ArrayList();		
		try {
			String sqlStatement = "SELECT WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, " + "\n" +
								  "       WOL.QUANTITYMOUNTED " + "\n" +
								  "FROM WORKORDERLINE WOL " + "\n" +
								  "WHERE WOL.WORKORDER_ID = ? " + "\n" +
								  "      AND WOL.QUANTITYMOUNTED > 0 ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			rs = stmt.executeQuery();
			WorkOrderLine wol = null;
			while(rs.next()) {
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wol.setQtyMounted(rs.getInt(idx++));
				data.add(wol);
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}

	@Override
	public void updateIssueAtWorkstation(WorkOrder pWorkorder, boolean pRelease) throws ServerArchipelException {
		updateIssueAtWorkstation(pWorkorder, pRelease, true);
	}

	@Override
	public void updateIssueAtWorkstation(WorkOrder pWorkorder, boolean pRelease, boolean updateTimestamp) throws ServerArchipelException {
		if (pWorkorder == null)
			return;
		updateIssueAtWorkstation(pWorkorder.getID(), pRelease, updateTimestamp);
	}
	
	@Override
	public void updateIssueAtWorkstation(long workorderID, boolean pRelease) throws ServerArchipelException {
		updateIssueAtWorkstation(workorderID, pRelease, true);
	}

	/**
	 * Sets or clears the workstation lock on a work order. A negative ID is ignored. When
	 * updateTimestamp is false, TIMESTAMP and SYSTEMUSER_ID are left unchanged.
	 */
	public void updateIssueAtWorkstation(long workorderID, boolean pRelease, boolean updateTimestamp) throws ServerArchipelException {
		if (workorderID < 0)
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = new StringBuilder("update ").append("WORKORDER").append(" set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ?  ").
					append((updateTimestamp)? ", TIMESTAMP = ?, SYSTEMUSER_ID = ? " : "").
					append(" WHERE WORKORDER_ID = ? ").toString();

			// on release only the lock held by this workstation is cleared
			if (pRelease)
				sqlStatement = new StringBuilder(sqlStatement).append(" and INPROCESSATWORKSTATION_ID = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The bind order must follow the SQL: lock values, then the optional timestamp and
			// user, then the work order ID, then on release the workstation ID for the extra
			// condition.
			if (pRelease) {
				// Release writes NULL into both lock columns. Acquire writes this session's
				// workstation and the current time.
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
				stmt.setNull(idx++, java.sql.Types.TIMESTAMP);
			} else {
				stmt.setLong(idx++, getSession().getWorkstation().getID());
				stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
			}
			if (updateTimestamp) {
				stmt.setTimestamp(idx++, new Timestamp (System.currentTimeMillis()));
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			}
			stmt.setLong(idx++, workorderID);
			if (pRelease)
				stmt.setLong(idx++, getSession().getWorkstation().getID());
			// A release from a workstation that does not hold the lock updates no rows, and the
			// lock stays in place.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isWorkOrderOnPicklist(long workorder_id) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			Connection conn = Transaction.getConnection();
			// The database function returns a CHAR. Only "Y" counts as true, and a failed call
			// returns false after the exception handler runs.
			stmt = conn.prepareCall("{? = call isworkorderonpicklist( ? )}");
			stmt.registerOutParameter(1, java.sql.Types.CHAR);
			stmt.setLong(2, workorder_id);

			stmt.execute();
			return ("Y".equals(stmt.getString(1)));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return false;
	}

	@Override
	public boolean isStockroomRegisterPickingFlag(long workorder_id, String setting) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// the setting is used as a column name, so only plain identifiers are accepted
			if (!setting.matches("[A-Za-z0-9_]+")) {
				return result;
			}
			// The setting is appended to the SQL text and upper-cased, because a column name
			// cannot be bound as a parameter.
			String sqlStatement = new StringBuilder("SELECT S. ").append(setting.toUpperCase()).
					append(" FROM STOCKROOM S, WORKORDER W ").
					append(" WHERE W.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID ").
					append(" AND WORKORDER_ID = ? ").toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workorder_id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if ("Y".equals(rs.getString(1))) {
					result = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;

	}

    /**
     * Checks every waiting mounting order of the plant that falls due within the configured
     * advance days, sets it to new and reserves stock when every passive-stock line can be served,
     * or marks it not available otherwise.
     */
    public void checkMountOrderAvailability(PlantProcess plantProcess)
            throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int checkMAdvance = 0;
        StringBuilder msg = null;
        long statusWaiting;
        long statusNotAvailable;
        long statusNew;
        long mountingOrderID;
        long mountingOrderStockroomId;
        WorkOrder wo;
        ReserveProductSizeGradeOnStock reserveProduct;
        ArrayList wolList;
        WorkOrderLine wol;
        boolean available;

        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);

        if (logger.isDebugEnabled())
        {
            logger.debug("checkMountOrderAvailability: getSession().getCurrentBusinessUnit().getID() = " + getSession().getCurrentBusinessUnit().getID());
        }

        ScheduledProcessLogFile log = new ScheduledProcessLogFile(getServerResourceBundle().getString("processCheckMOAvailability"), ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),
                "", 3, ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));

        try
        {

            try
            {

                try
                {
                    // A failure to read the setting is only logged, so the check still runs with
                    // zero days of advance.
                    checkMAdvance = obvatia.bl.session.AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "CHECKMOUNTINGINADVANCE");

                } catch (Exception e)
                {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }

                String selectStr = "SELECT V.WORKORDER_ID, V.STATUS_ID, V.WORKORDERNUMBER, V.DELIVERFROM, V.CODESTATUS,  V.CUSTOMER_LINK_ID, V.DISTRIBUTIONPOINT_LINK_ID, V.BILLTOCUSTOMERRELATED, V.PROCESSINGSTOCKROOM_ID,  V.BUSINESSUNIT_ID " + " FROM V_WAITINGMOUNTINGORDER V, STOCKROOM S "
                        + " WHERE V.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " + " AND S.MANAGEDBYBU_ID IN (SELECT BU.BUSINESSUNIT_ID FROM BUSINESSUNIT BU WHERE BU.PLANT_ID = ?) AND V.NEEDEDDATE <= (SELECT ? + ? FROM DUAL) "
                        + " ORDER BY V.WORKORDERNUMBER ASC ";

                stmt = con.prepareStatement(selectStr);

                stmt.setLong(1, plantProcess.getPlant().getID());
                // The cutoff date is today plus the CHECKMOUNTINGINADVANCE setting in days, so
                // with a setting of 3 every waiting mounting order needed within the next three
                // days is checked; if the setting cannot be read it stays 0 and only orders due
                // today or earlier are picked up.
                stmt.setDate(2, new Date(System.currentTimeMillis()));
                stmt.setInt(3, checkMAdvance);

                rs = stmt.executeQuery();

                statusWaiting = AppServer.getInstance().getStatusID("MO", "05", getSession().getLocale());
                statusNotAvailable = AppServer.getInstance().getStatusID("MO", "12", getSession().getLocale());
                statusNew = AppServer.getInstance().getStatusID("MO", "10", getSession().getLocale());

                reserveProduct = Main.getBean(ReserveProductSizeGradeOnStock.class);
                reserveProduct.initialize(getSession().getCurrentBusinessUnit().getPlant());

                msg = new StringBuilder();
                mountingOrderStockroomId = 0L;

                while (rs.next())
                {
                    mountingOrderID = rs.getLong(1);

                    wo = new WorkOrder(mountingOrderID);
                    wo.setWorkOrderNumber(rs.getLong(3));
                    wo.setStatus(new Status(rs.getLong(2)));
                    wo.setDeliverFrom(rs.getLong(4));
                    wo.getStatus().setCode(rs.getString(5));
                    wo.setCustomer(new Customer(rs.getLong(6)));
                    wo.setDistributionPoint(new DistributionPoint(rs.getLong(7)));
                    wo.setBillToCustomerRelated("Y".equals(rs.getString(8)));
                    mountingOrderStockroomId = rs.getLong(9);
                    wo.setProcessingStockRoom(new StockRoom(mountingOrderStockroomId));

                    // the business unit is optional
                    long idBusinessUnit = rs.getLong(10);

                    // getLong returns 0 for a NULL column, so wasNull is the only way to tell a
                    // missing business unit from id 0; the work order keeps no business unit in
                    // that case.
                    if (!rs.wasNull())
                    {
                        wo.setBusinessUnit(new BusinessUnit(idBusinessUnit));
                    }

                    log.addMessageLine("");
                    log.addMessageLine(getServerResourceBundle().getString("msgAvailabilityMO") + " " + wo.getWorkOrderNumber() + " " + getServerResourceBundle().getString("msgCheceked"));
                    // The message buffer is reused for every order and must be emptied here,
                    // otherwise text from the previous order would be appended to this one.
                    msg.replace(0, msg.length(), "");

                    genericLoadInfo(wo.getDistributionPoint());

                    wolList = genericLoadAll(mountingOrderID, WorkOrderLine.class);
                    if (wolList != null)
                    {
                        Iterator it = wolList.iterator();
                        // An order counts as available until one checked line falls short; the
                        // first shortfall stops the scan because one missing line is enough to
                        // block the whole order.
                        available = true;

                        while (it.hasNext())
                        {
                            wol = ((WorkOrderLine) it.next());
                            /*
                             * the quantity is checked only for products
                             * recorded into passive stocks whose deliver
                             * from code on the pick list is 1
                             */
                            if (wol.getProduct().isRecordPassiveStock() && wol.getProduct().getDeliverFromOnPickListRSCMO() == 1)
                            {
                                // A customer id of -1 is passed when the order has no customer.
                                int qty = pdStockQuantity.getAvailableStockQuantityForMounting(wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getRequestedGrade().getPriority(),
                                        wo.isCustomerOwned(), wo.getCustomer() != null ? wo.getCustomer().getID() : -1, wo.isBillToCustomerRelated(), mountingOrderStockroomId);

                                if(logger.isDebugEnabled()){
                                    logger.debug("checkMountOrderAvailability: pdStockQuantity.getAvailableStockQuantityForMounting()=" + qty);                                }

                                if (qty < wol.getQuantityOrdered())
                                {
                                    available = false;
                                    break;
                                }
                            }
                        } // next process line

                        msg.append(getServerResourceBundle().getString("msgStatusMO") + " " + wo.getWorkOrderNumber() + " " + getServerResourceBundle().getString("msgSet") + " ");

                        if (!available)
                        {
                            // Only orders still in the waiting status are moved to not available;
                            // an order already in another status keeps it, although the not
                            // available message is still logged.
                            if (wo.getStatus().getID() == statusWaiting)
                            {
                                updateMountingOrderStatus(wo.getID(), statusNotAvailable);
                            }

                            msg.append(getServerResourceBundle().getString("msgNotAvailable"));
                            log.addMessageLine(msg.toString());
                        } else
                        { // status New

                            // The status is written to the database and mirrored on the object so
                            // that later steps in this loop see the order as new.
                            updateMountingOrderStatus(wo.getID(), statusNew);
                            wo.setStatus(new Status(statusNew));
                            wo.getStatus().setCode("10");

                            // The same filter as in the quantity check is applied again so that
                            // reservations are made only for lines whose stock was verified.
                            it = wolList.iterator();

                            while (it.hasNext())
                            {
                                wol = ((WorkOrderLine) it.next());

                                /*
                                 * reservations are made only for the same
                                 * lines whose quantity was checked
                                 */
                                if (wol.getProduct().isRecordPassiveStock() && wol.getProduct().getDeliverFromOnPickListRSCMO() == 1)
                                {
                                    try
                                    {
                                        // A failed reservation is logged and skipped; the order
                                        // stays new and the remaining lines are still reserved.
                                        reserveProduct.makeWorkOrderLineReservation(wol, wo);
                                    } catch (Exception ex)
                                    {
                                        log.addMessageLine("error " + ex.getMessage());
                                    }
                                }
                            }

                            msg.append(getServerResourceBundle().getString("msgNew"));
                            msg.append(getServerResourceBundle().getString("msgReservations"));

                            log.addMessageLine(msg.toString());

                            /*
                             * get the route stop for the cutomer and assign
                             * the stop and the route to the mountingorder
                             */
                            
                            load(wo);
                            
                            // An order that already has a route keeps it; a stop is only assigned
                            // when none is set.
                            if (wo.getRoute() == null)
                            {
                                RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(wo.getNeededDate(), wo.getCustomer().getID(), wo.getDistributionPoint().getDeliveryPoint().getID());

                                if (rst != null)
                                {
                                    wo.setRouteStop(rst);
                                    wo.setRoute(rst.getRoute());
                                    // The found stop and its route are persisted immediately; when
                                    // no stop exists the order is left without a route and only a
                                    // message is logged.
                                    store(wo);

                                    msg.replace(0, msg.length(), "");
                                    msg.append(getServerResourceBundle().getString("msgMountingOrderRoute"));
                                    msg.append(" ").append(rst.getRoute().getRouteNumber());
                                    msg.append(", ").append(getServerResourceBundle().getString("Stop")).append(" ").append(rst.getStopNumber());
                                    log.addMessageLine(msg.toString());
                                } else
                                {
                                    msg.replace(0, msg.length(), "");
                                    msg.append(getServerResourceBundle().getString("msgMountingOrderNoRoute"));
                                    log.addMessageLine(msg.toString());
                                }
                            }
                        }
                    }

                }
            } catch (Exception e)
            {
                // Any error aborts the remaining orders; the message is written to the log file
                // before the exception handler runs.
                log.addMessageLine("error " + e.getMessage());
                ExceptionHandlerServer.handle(e);
            }

        } finally
        {

            try
            {
                // The log is closed and the statement released even when the loop failed, so the
                // process log always gets its ending.
                log.end();

                DbUtils.close(rs, stmt);

            } catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Clears the stop of every work order at the given stop that is in status WO 40, recording the
     * current user and time.
     */
    public void unlinkCancelledWOFromStop(long stopID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        long woStatusID = obvatia.bl.session.AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());

        try {

            String sqlStatement = " UPDATE WORKORDER     SET STOP_ID = NULL, " + "        SYSTEMUSER_ID = ?, " + "        TIMESTAMP = ? " + "  WHERE STOP_ID = ? AND STATUS_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, stopID);
            stmt.setLong(idx++, woStatusID);

            rs = stmt.executeQuery();

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Sets the status of a single work order and stamps it with the current user and time; errors
     * go to the server exception handler.
     */
    public void updateMountingOrderStatus(long workOrderID, long StatusID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " UPDATE WORKORDER SET STATUS_ID  = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ? " + " WHERE WORKORDER_ID = ?  ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, StatusID);
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, workOrderID);

            stmt.execute();

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
    }

    /**
     * Moves each work order to a new wearer employment: the old link is kept in the moved column,
     * the route is cleared, and emblem templates are removed from its lines.
     */
    public void updateWorkOrdersForMoveWearerEmployment(ArrayList workOrders, WearerEmployment newWE) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdateWorkOrderLine = null;
        WorkOrder wo = null;
        Iterator it = workOrders.iterator();

        try {

            String sqlStatementUpdateWorkOrderLine = "update workorderline wol\n" + "   set wol.emblemtemplate_id = null\n" + " where wol.emblemtemplate_id is not null\n" + "   and wol.workorder_id = ?";

            stmtUpdateWorkOrderLine = con.prepareStatement(sqlStatementUpdateWorkOrderLine);

            while (it.hasNext()) {

                wo = (WorkOrder) it.next();

                String sqlStatement = " update workorder wo\n" + "   set wo.movedweareremploymentlink_id = wo.weareremployment_link_id,\n"
                    + "       wo.route_id                     = null";

                // An employment id of -1 means no target employment, so only the old link is saved
                // and the route cleared without relinking the order.
                if (newWE.getID() != -1) {
                    sqlStatement += ",\n       wo.weareremployment_link_id     = ?";

                    // The customer link is only rewritten for orders that already have a customer,
                    // and it takes the customer of the new employment's wearer.
                    if (wo.getCustomer() != null) {
                        sqlStatement += ",\n       wo.customer_link_id     = ?";
                    }
                }

                sqlStatement += "\n where wo.workorder_id = ? ";

                stmt = con.prepareStatement(sqlStatement);

                int idx = 1;

                if (newWE.getID() != -1) {
                    stmt.setLong(idx++, newWE.getID());

                    if (wo.getCustomer() != null) {
                        stmt.setLong(idx++, newWE.getWearer().getCustomer().getID());
                    }
                }

                stmt.setLong(idx++, wo.getID());

                stmt.execute();

                // The statement text differs per order, so it is prepared and closed inside the
                // loop while the line update is prepared once and reused.
                DbUtils.close(stmt);

                stmtUpdateWorkOrderLine.setLong(1, wo.getID());

                stmtUpdateWorkOrderLine.execute();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(stmtUpdateWorkOrderLine);
        }
    }

    /**
     * Looks up the status of the work order whose reference number, origin and processing
     * stockroom match; the order number is compared as text against the reference number.
     */
    public Status getWOStatusPerNoOrigin(long workOrderNumber, int origin, long stockRoomID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";

        try {

            sqlStatement =
                " SELECT A.STATUS_ID, B.CODE, A.WORKORDERNUMBER , S.CODE " + "\tFROM WORKORDER A, STATUS B, STOCKROOM S " + " WHERE A.STATUS_ID = B.STATUS_ID " + " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " + "\tAND A.BUSINESSUNIT_ID = S.MANAGEDBYBU_ID "
                        + " AND A.REFERENCENUMBER = ? " + " AND A.ORIGIN = ? " + " AND A.PROCESSINGSTOCKROOM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, String.valueOf(workOrderNumber));
            stmt.setInt(2, origin);
            stmt.setLong(3, stockRoomID);
            rs = stmt.executeQuery();

            Status status = null;

            if (rs.next()) {
                status = new Status(rs.getLong(1));
                status.setCode(rs.getString(2));
                status.setLegacyStatusCode(String.valueOf(rs.getLong(3)));
                status.setFactoryDescription(rs.getString(4));
            } else if (stockRoomID != 0) {
                rs.close();
                stmt.close();
                sqlStatement = " SELECT S.CODE FROM STOCKROOM S WHERE S.STOCKROOM_ID  = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, stockRoomID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    status = new Status(-1L);
                    status.setFactoryDescription(rs.getString(1));
                }
            }

            return status;

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the ids of orders on the given route controls whose route is flagged for printing
     * that order origin; an empty or null id list yields null.
     */
    public ArrayList getAllOrdersToPrintForRouteStatusControls(ArrayList routeControlIds, int woOrigin) throws ServerArchipelException {

        if (routeControlIds == null || routeControlIds.size() == 0) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        String sqlStatement = "";

        try {
            StringBuffer sqlIn = new StringBuffer();

            for (int i = 0; i < routeControlIds.size(); i++) {
                // The ids are concatenated into the IN list, each cast to Long, so the list must
                // contain only Long values.
                sqlIn.append(((Long) routeControlIds.get(i)).longValue() + ((i < routeControlIds.size() - 1) ? ", " : " "));
            }

            sqlStatement = "select distinct wo.workorder_id \n" + "from workorder wo, routecontrol rc, route r , distributionpoint dp, stop s\n" + "where wo.routecontrol_id = rc.routecontrol_id \n" + "      and rc.route_id = r.route_id \n"
                    + "      and rc.routecontrol_id in (" + sqlIn + ") \n" + "      and wo.distributionpoint_link_id = dp.distributionpoint_id\n" + "      and ( (nvl(s.deliverypoint_id, 0) = 0) or  dp.deliverypoint_id = s.deliverypoint_id)\n"
                    + "      and s.routecontrol_id = rc.routecontrol_id \n";

            // Origins other than 6, 10 and 11 add no filter, so orders of every origin on those
            // route controls are returned.
            switch (woOrigin) {
                case 6 :
                    sqlStatement += " and wo.origin = " + 6 + " and r.printsalesnotes = '" + "Y" + "' and wo.driversales = '" + "N"
                            + "' and wo.mountingordersales = '" + "N" + "' ";
                    break;
                case 10 :
                    sqlStatement += " and wo.origin = " + 10 + " and r.printmountingorder = '" + "Y" + "' ";
                    break;
                case 11 :
                    sqlStatement += " and wo.origin = " + 11 + " and r.printdismountingorder = '" + "Y" + "' ";
                    break;
            }

            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            while (rs.next()) {
                data.add(Long.valueOf(rs.getLong(1)));
            }

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

    /**
     * Collects orders not yet on a route control for the customer, route and needed date: mounting
     * and dismounting orders in status MO 10 plus sales orders in status WO 10 that are not driver
     * or mounting order sales.
     */
    public ArrayList getAllOrdersToLinkToRouteStatusControl(long customerID, long deliverypointID, long routeID, Date drivingDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();
        String sqlStatement = "";

        try {
            sqlStatement = "select wo.workorder_id \n" + "from workorder wo, status st, distributionpoint dp, department d \n" + "where wo.Origin in (" + 10 + ", "
                    + 11 + ") \n" + "      and nvl(wo.routecontrol_id, 0) = 0\n"
                    + "      and wo.status_id = st.status_id and st.statustype = '" + "MO" + "' and st.code = '" + "10" + "' \n"
                    + "      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" + "      and dp.department_id = d.department_id \n" + "      and d.customer_id = ? \n"
                    + (deliverypointID > 0 ? "      and dp.deliverypoint_id = ? \n" : "") + "      and wo.route_id = ? \n" + "      and wo.NEEDEDDATE = ? \n" + "      and wo.addedtoitempickingpool = ? \n"
                    + "union all \n" + "select wo.workorder_id \n" + "from workorder wo, status st, distributionpoint dp, department d \n" + "where wo.Origin = " + 6
                    + " \n" + "      and nvl(wo.routecontrol_id, 0) = 0 \n" + "      and wo.status_id = st.status_id and st.statustype = '" + "WO" + "' and st.code = '"
                    + "10" + "' \n" + "      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" + "      and dp.department_id = d.department_id \n"
                    + "      and d.customer_id = ? \n" + (deliverypointID > 0 ? "      and dp.deliverypoint_id = ? \n" : "") + "      and wo.route_id = ? \n" + "      and wo.neededdate = ? \n"
                    + "      and wo.driversales = '" + "N" + "' \n" + "      and wo.mountingordersales = '" + "N" + "' " + "      and wo.addedtoitempickingpool = ? \n";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, customerID);
            // The delivery point filter is only present when the id is positive, so the parameter
            // is bound only then to keep the indexes aligned with the query.
            if (deliverypointID > 0)
                stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, routeID);
            stmt.setDate(idx++, drivingDate);
            stmt.setInt(idx++, 0);

            // union all sales

            stmt.setLong(idx++, customerID);
            if (deliverypointID > 0)
                stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, routeID);
            stmt.setDate(idx++, drivingDate);
            stmt.setInt(idx++, 0);

            rs = stmt.executeQuery();

            WorkOrder wo = null;

            while (rs.next()) {

                wo = new WorkOrder(rs.getLong(1));

                loadInfo(wo);

                data.add(wo);
            }

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

	/**
	 * Builds the item list, grouping consecutive rows with the same product, size,
	 * finishing method and unique coding into one entry.
	 */
	@Override
	public ArrayList getCollectionFromVCreatePickListRscWoas(long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// Placeholder only. Every row replaces it before it is used.
		QuantityDTO quantityDTO = new QuantityDTO(-1L);

		try {
			String sqlString = " SELECT PRODUCT_ID, SIZEDEFINITION_ID, "
					+ "FINISHINGMETHOD_ID,  CODEUNIQUELY, WORKORDERLINE_ID, SUM( QUANTITY ), "
					+ "  PRODUCT_CODE, SIZE_DEFINITION_CODE, WORKORDER_ID, WORKORDERNUMBER, ORIGIN  " + "FROM "
					+ "V_CREATEPICKLIST_RSC_WOAS" + "   WHERE ROUTECONTROL_ID = ?  "
					+ "GROUP BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, "
					+ "CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDERLINE_ID, WORKORDER_ID, WORKORDERNUMBER, ORIGIN  "
					+ "ORDER BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, "
					+ "CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDER_ID, WORKORDERLINE_ID ";
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();
			// The fetch size serves only as an initial capacity hint. The list still grows with
			// the rows read.
			al = new ArrayList(rs.getFetchSize());
			VCreatePickListRscWoas vcplRscWoas = new VCreatePickListRscWoas();
			long crtProductID = -1;
			long crtSizeDefinitionID = -1;
			long crtFinishingMethodID = -1;
			boolean crtUniquelyCoded = false;
			long prevProductID = -1;
			long prevSizeDefinitionID = -1;
			long prevFinishingMethodID = -1;
			boolean prevUniquelyCoded = false;
			while (rs.next()) {
				crtProductID = rs.getLong(1);
				crtSizeDefinitionID = rs.getLong(2);
				crtFinishingMethodID = rs.getLong(3);
				crtUniquelyCoded = "Y".equals(rs.getString(4));
				// Merging relies on the ORDER BY, which keeps rows with the same product, size,
				// finishing method and unique-coding flag next to each other. Rows with an equal
				// key that are not adjacent would start a second entry.
				if (crtProductID == prevProductID && crtSizeDefinitionID == prevSizeDefinitionID
						&& crtFinishingMethodID == prevFinishingMethodID && crtUniquelyCoded == prevUniquelyCoded) {
					// Same key as the current entry, so add this work order line to it and add its
					// quantity to the running total. For example, rows of 3 and 5 give one entry
					// of quantity 8 with two work order lines.
					quantityDTO = new QuantityDTO(rs.getLong(5));
					quantityDTO.setQuantity(rs.getInt(6));
					quantityDTO.setOrigin(rs.getInt(11));
					vcplRscWoas.getWorkOrderLineIDs().add(quantityDTO);
					vcplRscWoas.setQuantity(vcplRscWoas.getQuantity() + rs.getInt(6));
				} else { // create a new entry and add it to the list
					// A new key starts a new entry. The work order, product code and size code
					// come from this first row only, and later merged rows do not overwrite them.
					vcplRscWoas = new VCreatePickListRscWoas();
					vcplRscWoas.setProduct(new Product(rs.getLong(1)));
					vcplRscWoas.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
					vcplRscWoas.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
					vcplRscWoas.setCodeUniquely("Y".equals(rs.getString(4)));
					if (vcplRscWoas.getWorkOrderLineIDs() == null) {
						vcplRscWoas.setWorkOrderLineIDs(new ArrayList());
					}
					quantityDTO = new QuantityDTO(rs.getLong(5));
					quantityDTO.setQuantity(rs.getInt(6));
					quantityDTO.setOrigin(rs.getInt(11));
					vcplRscWoas.getWorkOrderLineIDs().add(quantityDTO);
					vcplRscWoas.setQuantity(rs.getInt(6));
					vcplRscWoas.getProduct().setCode(rs.getString(7));
					vcplRscWoas.getSizeDefinition().setCode(rs.getString(8));
					vcplRscWoas.setWorkOrder(new WorkOrder(rs.getLong(9)));
					vcplRscWoas.getWorkOrder().setWorkOrderNumber(rs.getLong(10));
					vcplRscWoas.getWorkOrder().setOrigin(rs.getInt(11));

					// The previous key is updated only when an entry starts. Merged rows already
					// share it.
					prevProductID = crtProductID;
					prevSizeDefinitionID = crtSizeDefinitionID;
					prevFinishingMethodID = crtFinishingMethodID;
					prevUniquelyCoded = crtUniquelyCoded;

					al.add(vcplRscWoas);
				}
			}
		} catch (Exception e) {
			// On failure the handler takes over. al stays null if the failure happens before the
			// list is created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Builds the item list, grouping consecutive rows with the same stock
	 * reservation per grade and stock type into one entry.
	 */
	@Override
	public ArrayList getCollectionFromVCreatePickListRscWops(long routeControlId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		long crtSrpgID = -1;
		long crtStockType = -1;
		long prevSrpgID = -1;
		long prevStockType = -1;
		QuantityDTO quantityDTO = new QuantityDTO(-1L);

		try {
			String sqlString = " SELECT STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, WORKORDERLINE_ID,   SUM( QUANTITY ), "
					+ "PRODUCT_ID, SIZEDEFINITION_ID,  PRODUCT_CODE, SIZE_DEFINITION_CODE, QUALITYGRADE_ID, "
					+ " QUALITY_GRADE_CODE, WORKORDER_ID, WORKORDERNUMBER,  ORIGIN, MAX(DELFROMACTIVE),  STOCKROOM_ID, TRUCKSTOCKROOM_ID  FROM "
					+ "V_CREATEPICKLIST_RSC_WOPS" + "   WHERE ROUTECONTROL_ID = ?  " + "GROUP BY "
					+ "PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, SIZE_DEFINITION_CODE, STOCKTYPE, WORKORDER_ID, WORKORDERNUMBER, ORIGIN, WORKORDERLINE_ID, QUALITYGRADE_ID, QUALITY_GRADE_CODE, STOCKROOM_ID, TRUCKSTOCKROOM_ID   "
					+ "ORDER BY " + "PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, "
					+ "SIZE_DEFINITION_CODE, STOCKTYPE, WORKORDERLINE_ID, QUALITYGRADE_ID, QUALITY_GRADE_CODE ";
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			// Stays null until the first row. The first row can never take the merge branch,
			// because the previous ids start at -1.
			VCreatePickListRscWops vcplRscWops = null;
			while (rs.next()) {
				crtSrpgID = rs.getLong(1);
				crtStockType = rs.getLong(2);
				// The key is the reservation-per-grade id plus the stock type. The ORDER BY must
				// keep equal keys adjacent, because only consecutive rows merge.
				if (crtSrpgID == prevSrpgID && crtStockType == prevStockType) {
					quantityDTO = new QuantityDTO(rs.getLong(3));
					quantityDTO.setQuantity(rs.getInt(4));
					quantityDTO.setOrigin(rs.getInt(13));
					vcplRscWops.getWorkOrderLineIDs().add(quantityDTO);
					vcplRscWops.setQuantity(vcplRscWops.getQuantity() + rs.getInt(4));
					// DELFROMACTIVE is the per-row MAX from the query. Merged rows add it up, so
					// the entry holds a sum of maxima rather than one maximum.
					vcplRscWops.setDelFromActive(vcplRscWops.getDelFromActive() + rs.getInt(14));
				} else { // create a new entry and add it to the list
					vcplRscWops = new VCreatePickListRscWops();
					vcplRscWops.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
					vcplRscWops.setStockType(rs.getInt(2));
					if (vcplRscWops.getWorkOrderLineIDs() == null) {
						vcplRscWops.setWorkOrderLineIDs(new ArrayList());
					}
					quantityDTO = new QuantityDTO(rs.getLong(3));
					quantityDTO.setQuantity(rs.getInt(4));
					quantityDTO.setOrigin(rs.getInt(13));

					vcplRscWops.getWorkOrderLineIDs().add(quantityDTO);
					vcplRscWops.setQuantity(rs.getInt(4));
					vcplRscWops.setProduct(new Product(rs.getLong(5)));
					vcplRscWops.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
					vcplRscWops.getProduct().setCode(rs.getString(7));
					vcplRscWops.getSizeDefinition().setCode(rs.getString(8));
					vcplRscWops.setQualityGrade(new QualityGrade(rs.getLong(9)));
					vcplRscWops.getQualityGrade().setCode(rs.getString(10));
					vcplRscWops.setWorkOrder(new WorkOrder(rs.getLong(11)));
					vcplRscWops.getWorkOrder().setWorkOrderNumber(rs.getLong(12));
					vcplRscWops.getWorkOrder().setOrigin(rs.getInt(13));
					vcplRscWops.setDelFromActive(rs.getInt(14));
					vcplRscWops.setStockroom_id(rs.getLong(15));
					vcplRscWops.setTruckstockroom_id(rs.getLong(16));
					// The previous key changes only when a new entry starts.
					prevSrpgID = crtSrpgID;
					prevStockType = crtStockType;

					al.add(vcplRscWops);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	// Sets PICKLISTPRINTED to 'Y' on the work orders of the given work order lines.
	@Override
	public int updateWorkOrderForTruckLoadList(ArrayList workOrderLineForUpdateIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int noOfRecs = 0;
		try {
			// The ids go into the statement as an IN condition built by ABSUtil rather than as
			// bind variables. Only the user id and the timestamp are bound.
			String sqlStatement = new StringBuilder("UPDATE WORKORDER ").append("   SET ")
					.append("WORKORDER.PICKLISTPRINTED").append(" = '")
					.append("Y").append("', ")
					.append("        WORKORDER.SYSTEMUSER_ID").append("   = ?, ")
					.append("        WORKORDER.TIMESTAMP").append("       = ?").append("   WHERE ")
					.append("WORKORDER.WORKORDER_ID").append(" IN ")
					.append("       ( SELECT DISTINCT WO.WORKORDER_ID ").append(" FROM WORKORDERLINE WOL, WORKORDER WO ")
					.append(" WHERE WO.")
					.append("WORKORDER_ID" + " = WOL."
							+ "WORKORDER_ID ")
					.append(" AND ").append(ABSUtil.prepareConditionsForOptimizedSqlIn("WOL."
							+ "WORKORDERLINE_ID", workOrderLineForUpdateIDs))
					.append(" ) ").toString();

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The bind order must follow the placeholders in the SET clause: first the system
			// user, then the timestamp.
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			// Counts work orders, not lines. Several lines of one work order update a single row
			// because of the DISTINCT subquery.
			noOfRecs = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return noOfRecs;
	}

	/**
	 * Returns true if has route control lines
	 */
	@Override
	public boolean hasTruckLoadForRoute(long routeControlId) {
		int recs = 0;
		// Adds the row counts of the four pick list views for the route. Any row in any of them
		// makes the result positive, for example 0 + 2 + 0 + 1 = 3 gives true.
		String sql = new StringBuilder(
				"select ").append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_WOAS WHERE ROUTECONTROL_ID = ")
						.append(routeControlId).append(") + ")
				.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_WOPS WHERE ROUTECONTROL_ID = ")
				.append(routeControlId).append(") + ")
				.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_PNAS WHERE ROUTECONTROL_ID = ")
				.append(routeControlId).append(") + ")
				.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_PNPS WHERE ROUTECONTROL_ID = ")
				.append(routeControlId).append(")")
				.append(" from dual").toString();

		try {
			// The database returns the count as a BigDecimal, which is then narrowed to int.
			recs = ((BigDecimal) selectOneColumnGeneric(sql)).intValue();
		} catch (ServerArchipelException e) {
			// A query failure is read as "no truck load" rather than passed on.
			recs = 0;
		}

		if (recs > 0) {
			return true;
		}

		return false;
	}

	@Override
	public ArrayList<PickList> getPickListsForWorkOrder(long workOrderID, ArrayList<Long> pickListStatuses)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PickList> res = new ArrayList<PickList>();
		String plStatuses = null;
		try {
			// A null or empty status list leaves out the status filter, so pick lists in every
			// status are returned.
			if (pickListStatuses != null && pickListStatuses.size() > 0) {
				// Turns the list text into an SQL IN list. For example, [3, 5] becomes (3, 5).
				plStatuses = pickListStatuses.toString().replace("[", "(").replaceFirst("]", ")");
			}

			// The two halves of the UNION cover regular pick list lines and the "as" pick list
			// lines. Each half has its own work order placeholder, and both get the same id. The
			// UNION also removes pick lists found by both halves.
			String sqlStatement = new StringBuilder("SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n")
					.append("  FROM picklist           pl, \n")
					.append("       picklistline       pll, \n")
					.append("       picklistlineorigin plo, \n")
					.append("       workorderline      wol, \n")
					.append("\t\t\t\tworkorder \t\t\t\t wo \t\n")
					.append(" WHERE pl.picklist_id = pll.picklist_id \n")
					.append("   AND pll.picklistline_id = plo.picklistline_id \n")
					.append("   AND UPPER(plo.baselinetable) = 'WORKORDERLINE' \n")
					.append("   AND plo.baselinetable_link_id = wol.workorderline_id \n")
					.append("   AND wol.workorder_id = wo.workorder_id \n")
					.append("   AND plo.baselinetype = wo.origin \n")
					.append("   AND wo.workorder_id = ? \n")
					.append((plStatuses != null ? " AND pl.status_id in " + plStatuses : ""))

					.append("union \n").append("SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n")
					.append("  FROM picklist             pl, \n")
					.append("       picklistlineas       pll, \n")
					.append("       picklistlineoriginas plo, \n")
					.append("       workorderline        wol, \n")
					.append("       workorder            wo   \n")
					.append(" WHERE pl.picklist_id = pll.picklist_id \n")
					.append("   AND pll.picklistlineas_id = plo.picklistlineas_id \n")
					.append("   AND UPPER(plo.baselinetable) = '").append("WORKORDERLINE").append("' \n")
					.append("   AND plo.baselinetable_link_id = wol.workorderline_id \n")
					.append("   AND wol.workorder_id = wo.workorder_id \n")
					.append("   AND plo.baselinetype = wo.origin \n")
					.append("   AND wo.workorder_id = ? \n")
					.append((plStatuses != null ? " AND pl.status_id in " + plStatuses : ""))
					.toString();

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, workOrderID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				PickList pl = new PickList(id);
				pl.setPicklistNumber(rs.getLong(2));
				long statusID = rs.getLong(3);
				// A NULL status gives 0 from getLong, so the status is set only when a value was
				// present.
				if (!rs.wasNull()) {
					pl.setStatus(new Status(statusID));
				}
				res.add(pl);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return res;
	}

	@Override
	public boolean hasLocationsForCreatingPickList(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		try {
			// Counts reservations of the work order that have no stock quantity in any picking
			// location.
			String sqlStatement = " SELECT COUNT(*) " + " FROM WORKORDER                WO, "
					+ "      WORKORDERLINE            WOL, "
					+ "      WORKORDERLINERESERVATION WOLR, "
					+ "      STOCKRESERVATIONPERGRADE SRG"
					+ " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID "
					+ "  AND WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID "
					+ "  AND SRG.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID "
					+ "  AND WO.WORKORDER_ID = ? "
					+ " AND NOT EXISTS (" + "SELECT 1 "
					+ "         FROM STOCKROOMLOCATION SL, LOCATIONTYPE L, STOCKQUANTITY SQ "
					+ "        WHERE L.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID "
					+ "          AND L.PICKINGLOCATION = 'Y' "
					+ "          AND SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID "
					+ "          AND SQ.STOCKRESERVATIONPERGRADE_ID = "
					+ "              SRG.STOCKRESERVATIONPERGRADE_ID) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				// True only when every reservation has stock in a picking location. A work order
				// without any reservation also gives a count of 0, so it returns true as well.
				if (rs.getLong(1) == 0) {
					ret = true;
				} else {
					ret = false;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;

	}

	@Override
	public WorkOrder getWorkOrderForApparelCenter(WorkOrder wo, int step) throws ServerArchipelException {
		// Fulfillment group from the plant-specific product settings, falling back to the product
		// itself when the plant has none. Only groups 1 and 3 qualify.
		String doPlantWithFulfillmentGroupWhere =
				" AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP "
				+ "                    FROM PLANTPRODUCTSETTINGS PPS "
				+ "                   WHERE PPS.PLANT_ID = BU.PLANT_ID "
				+ "                     AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID),"
				+ "                   (SELECT P.FULFILLMENTGROUP "
				+ "                     FROM PRODUCT P "
				+ "                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID)) IN (1, 3)" + " ) ";
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = new StringBuilder()
					.append(" SELECT WO.WORKORDERNUMBER, WO.WEAREREMPLOYMENT_LINK_ID, RC.CODE  ")
					.append("FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU  ")
					.append("WHERE WO.REASONCODE_ID = RC.REASONCODE_ID AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID   ")
					.append("AND WO.WORKORDER_ID = ?    ")
					.append("AND EXISTS (SELECT 1    ")
					.append("FROM WORKORDERLINE WOL   ")
					.append("WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID    ")
					.append(doPlantWithFulfillmentGroupWhere)
					.append(")").toString();
			String sqlStatement2 = new StringBuilder()
					.append("  AND EXISTS (SELECT 1    FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE   ")
					.append("WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID     ")
					.append("AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID     ")
					.append("AND WOLE.ATTACHMENTBY = 2)").toString();
			// Step 2 also requires at least one emblem with ATTACHMENTBY 2. Step 1 limits the
			// reason codes to '11' and '28'. Any other step applies only the base conditions.
			if (step == 2) {
				sqlStatement += sqlStatement2;
			}
			if (step == 1) {
				sqlStatement += " AND RC.CODE IN ('11', '28')";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wo.getID());
			rs = stmt.executeQuery();

			// No matching work order gives null, and so does a handled exception further down.
			if (!rs.next()) {
				return null;
			}
			// Only the reason code is filled in from the row. The caller's object is changed and
			// returned.
			wo.getReasonCode().setCode(rs.getString(3));
			return wo;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public int getQtyFirstServed(long workOrderID, long buID, long woNumber, Date dateNeeded, long productID,
			long sizeDefinitionID, long finMetID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int sum = 0;
		try {
			// Sums the open quantity (ordered minus filled minus cancelled) of the same product,
			// size and finishing method on other work orders of the business unit that come first.
			// A work order comes first if its needed date is earlier, or, on the same date, if its
			// work order number is lower. For example, on an equal date, order number 100 counts
			// before 105.
			String sqlStatement = "SELECT SUM(B.QUANTITYORDERED - B.QUANTITYFILLED - B.QUANTITYCANCELLED) "
					+ "FROM WORKORDER A,WORKORDERLINE B " + "WHERE A.WORKORDER_ID <> ? "
					+ "AND A.BUSINESSUNIT_ID = ? " + "AND A.DELIVERFROM = ? " + "AND A.AVAILABILITY = ? "
					+ "AND (A.NEEDEDDATE < ? OR (A.NEEDEDDATE = ? AND A.WORKORDERNUMBER < ?)) "
					+ "AND B.WORKORDER_ID = A.WORKORDER_ID " + "AND B.PRODUCT_LINK_ID = ? "
					+ "AND B.SIZEDEFINITION_LINK_ID = ? " + "AND B.FINISHINGMETHOD_ID =? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			stmt.setLong(2, buID);
			// Fixed filter values: DELIVERFROM 2 and AVAILABILITY 1.
			stmt.setLong(3, 2);
			stmt.setInt(4, 1);
			stmt.setDate(5, dateNeeded);
			stmt.setDate(6, dateNeeded);
			stmt.setLong(7, woNumber);
			stmt.setLong(8, productID);
			stmt.setLong(9, sizeDefinitionID);
			stmt.setLong(10, finMetID);
			rs = stmt.executeQuery();
			// SUM without a GROUP BY always returns one row. When nothing matches it is NULL, and
			// getInt reads that as 0.
			rs.next();
			sum = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sum;
	}

	/**
	 * Returns work orders of the session's business unit with availability 0 and deliver-from 2,
	 * excluding the three status codes looked up below and origin 11, that have at least one line
	 * whose product records passive stock. Ordering puts orders sorted by phased delivery flag
	 * first, then needed date, then number.
	 */
	@Override
	public ArrayList getWorkOrdersForAvailability() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int i;
		WorkOrder wo;
		ArrayList al = new ArrayList();
		try {
			// The status IDs are resolved per locale and concatenated into the SQL as numbers;
			// only the business unit is bound as a parameter.
			long statusIDCancel = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
			long statusIDCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			long statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());
			String sqlStatement =
					new StringBuilder("SELECT  A.WORKORDER_ID, A.WORKORDERNUMBER, A.STATUS_ID, A.BUSINESSUNIT_ID, A.NEEDEDDATE, A.CUSTOMEROWNED, A.BILLTOCUSTOMERRELATED, A.DELIVERFROM, A.ALLOWPHASEDELIVERY, A.CUSTOMER_LINK_ID, A.AVAILABILITY, A.PROCESSINGSTOCKROOM_ID, A.ORIGIN ")
							.append("FROM WORKORDER A ")
							.append("WHERE A.BUSINESSUNIT_ID = ? AND A.AVAILABILITY = 0 AND A.DELIVERFROM = 2 AND A.STATUS_ID NOT IN (").append(statusIDCancel).append(", ").append(statusIDCompleted).append(", ").append(statusIDWaitingForApproval).append(") ")
							.append("AND EXISTS ")
							.append("\t(SELECT C.WORKORDER_ID FROM WORKORDERLINE C, PRODUCT P WHERE C.WORKORDER_ID = A.WORKORDER_ID AND C.PRODUCT_LINK_ID = P.PRODUCT_ID AND P.RECORDPASSIVESTOCK = 'Y') ")
							.append("AND A.ORIGIN <> ").append(11).append(" ")
							.append("ORDER BY A.ALLOWPHASEDELIVERY, A.NEEDEDDATE, A.WORKORDERNUMBER ").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID()); // Archipel BusinessUnit.
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position, so this sequence must follow the SELECT column
				// order exactly.
				i = 1;
				wo = new WorkOrder(rs.getLong(i++));
				wo.setWorkOrderNumber(rs.getLong(i++));
				wo.setStatus(new Status(rs.getLong(i++)));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(i++))); // Customer BusinessUnit.
				wo.setNeededDate(rs.getDate(i++));
				wo.setCustomerOwned(("Y".equals(rs.getString(i++))));
				wo.setBillToCustomerRelated(("Y".equals(rs.getString(i++))));
				wo.setDeliverFrom(rs.getInt(i++));
				wo.setAllowPhasedDelivery(("Y".equals(rs.getString(i++))));
				// The customer link and processing stockroom are nullable; wasNull is checked so a
				// SQL NULL does not become an object with ID 0.
				long custId = rs.getLong(i++);
				if(!rs.wasNull()) {
				    wo.setCustomer(new Customer(custId));
				}
				wo.setAvailability(rs.getInt(i++));
				long procStockroomId = rs.getLong(i++);
				if(!rs.wasNull()) {
				    wo.setProcessingStockRoom(new StockRoom(procStockroomId));
				}
				wo.setOrigin(rs.getInt(i++));
				al.add(wo);
			}
		}
		catch (Exception e) {
			// Errors go to the handler; if it does not throw, the rows collected so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public boolean updateWOExpectedCompleteDate(long woID, boolean updateOnlyIfChanged) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The maximum is taken over lines whose expected date is not the max-date marker, so
			// open-ended lines never become the order's completion date; no matching lines gives a
			// null MAX and the method returns false without updating.
			Date date;
			String sqlStatement = " select max(wol.expecteddate) from workorderline  wol where wol.expecteddate <> ? and wol.workorder_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, ABSUtil.getABSMaxDate());
			stmt.setLong(2, woID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else {
				date = rs.getDate(1);
				if (date == null) {
					return false;
				}
			}
			// With updateOnlyIfChanged the extra condition makes the update match nothing when the
			// stored date already equals the computed one, so the row count tells whether the date
			// really changed.
			sqlStatement = new StringBuilder(" update workorder ")
				.append("\n    set expectedcompletedate = ? , ")
				.append("        systemuser_id        = ?,  ")
				.append("         timestamp            = ?   ")	// TODO: timestamp of updatedate?
				.append(" where workorder_id = ? ")
				.append((updateOnlyIfChanged) ? 
						" and expectedcompletedate <> ? " : "").toString();
				// The select statement is closed before the variable is reused; the finally block
				// only closes the last statement assigned.
				DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis())); // TODO: timestamp of updatedate?
			stmt.setLong(4, woID);
			if (updateOnlyIfChanged) {
				stmt.setDate(5, date);
			}
			int rowsUpdated = stmt.executeUpdate();
			// True only when updateOnlyIfChanged is set and exactly one row changed; without that
			// flag the result is always false, even when the row was updated.
			return (updateOnlyIfChanged && rowsUpdated == 1) ? true : false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean updateWOInternalShippingDate(long woID, boolean updateOnlyIfChanged) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Same rule as the expected completion date: lines carrying the max-date marker are
			// ignored, and a null maximum leaves the order untouched and returns false.
			Date date;
			String sqlStatement = " select max(wol.internalshippingdate) from workorderline  wol where wol.internalshippingdate <> ? and wol.workorder_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, ABSUtil.getABSMaxDate());
			stmt.setLong(2, woID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			} else {
				date = rs.getDate(1);
				if (date == null) {
					return false;
				}
			}
			sqlStatement = new StringBuilder(" update workorder ")
				.append("\n    set internalshippingdate = ? , ")
				.append("        systemuser_id        = ?,  ")
				.append("         timestamp            = ?   ")	// TODO: timestamp of updatedate?
				.append(" where workorder_id = ? ")
				.append((updateOnlyIfChanged) ? 
						" and internalshippingdate <> ? " : "").toString();
				DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis())); // TODO: timestamp of updatedate?
			stmt.setLong(4, woID);
			if (updateOnlyIfChanged) {
				stmt.setDate(5, date);
			}
			int rowsUpdated = stmt.executeUpdate();
			// True only when updateOnlyIfChanged is set and exactly one row changed; otherwise
			// false regardless of the update.
			return (updateOnlyIfChanged && rowsUpdated == 1) ? true : false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Method which returns the Mounting Orders related to the current Route Stop.
	 * @param routeControlID	Current Route Control ID.
	 * @param stopID	Current Stop ID.
	 * @return	ArrayList with the IDs of all matching Work Orders.
	 * @throws ServerArchipelException if something went wrong during retrieval from the database.
	 */
	public ArrayList getMountingOrdersToMove(long routeControlID, long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList al = new ArrayList();
		try {
			// Check all Work Orders with a Mounting Order:
			// Origin = Mounting and belong to the same Route Control AND Stop.
			String sqlStatement =
				"SELECT WO.WORKORDER_ID FROM WORKORDER WO, STOP S\nWHERE WO.ORIGIN = ? AND WO.ROUTECONTROL_ID = ? AND WO.STOP_ID = ? AND S.STOP_ID = WO.STOP_ID AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID ";
			stmt = con.prepareStatement(sqlStatement);
			// Origin 10 selects the mounting orders described above; the join on STOP keeps only
			// orders whose customer matches the stop's customer.
			stmt.setInt(1, 10);
			stmt.setLong(2, routeControlID);
			stmt.setLong(3, stopID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Method which returns the Mounting and Sales Orders related to the current
	 * Route Stop and moves them to the new Route Control and Stop.
	 * @param oldRSCID	The Old Route Stop Control ID. Find the Work Order(s) with this Route Stop Control ID.
	 * @param oldStopID	The Old Stop ID.
	 * @param newRC	The new Route Control.
	 * @param newStopID	The new Stop ID.
	 * @return	ArrayList with, per matching Work Order, a list holding its ID and Origin.
	 * @throws ServerArchipelException if something went wrong during retrieval from the database.
	 */
	@Override
	public ArrayList updateMountingAndSalesOrdersToMove(long oldRSCID, long oldStopID, RouteControl newRC, long newStopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList al = new ArrayList();
		try {
			// Check all Work Orders with a matching Origin
			// that belong to the same Route Control AND Stop.
			String sqlStatement = "SELECT WO.WORKORDER_ID, WO.ORIGIN " +
						"FROM WORKORDER WO, STOP S " +
						"WHERE WO.ORIGIN IN ( 10, 6) " +
						"AND WO.ROUTECONTROL_ID = ? AND WO.STOP_ID = ? " +
						"AND S.STOP_ID = WO.STOP_ID AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID ";

			// The IDs and origins are collected before the update, because afterwards these rows
			// no longer carry the old route control and stop and could not be found again.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, oldRSCID);
			stmt.setLong(2, oldStopID);
			rs = stmt.executeQuery();
			while (rs.next()) {	// For all found Work Orders, collect ID and Origin.
				ArrayList data = new ArrayList(2); // Index 0 = Work Order ID; Index 1 = Origin
				data.add(0, Long.valueOf(rs.getLong(1)));
				data.add(1, Integer.valueOf(rs.getInt(2)));
				al.add(data);
			}

			// Update the Work Orders of the same Route Control AND Stop:
			// RouteControlID, RouteID, StopID, StopNumber, Needed Date
			
			sqlStatement = "UPDATE WORKORDER WO " + 
			" SET  WO.ROUTECONTROL_ID = ? , WO.ROUTE_ID = ? , WO.STOP_ID = ? , WO.STOPNUMBER = ? , WO.NEEDEDDATE = ? " +
			" WHERE WO.ORIGIN IN ( 10, 6, 11) " +
			" AND WO.ROUTECONTROL_ID = ? AND WO.STOP_ID = ? " +
			" AND WO.STOP_ID IN (SELECT S.STOP_ID FROM STOP S WHERE WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)";

			// The select statement is closed before reuse; only the result set and the last
			// statement are closed in finally.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, newRC.getID()); // New Route Control ID.
			stmt.setLong(i++, newRC.getRoute().getID()); // New Route ID.
			stmt.setLong(i++, newStopID); // New Stop ID.
			// Stop number is reset to 0 and the needed date becomes the new route control's
			// driving date.
			stmt.setInt(i++, 0); // New Stop nr, reset to 0.
			stmt.setDate(i++, newRC.getDrivingDate()); // New Needed Date.
			stmt.setLong(i++, oldRSCID); // Old ID's
			stmt.setLong(i++, oldStopID);
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Nulls the stop information from a work order when a stop is cancelled
   * Only one StopID may be supplied
   * @param stopID the cancelled Stop ID
	 * @throws ServerArchipelException if something went wrong during the database update.
	 */
	@Override
	public void updateWorkOrdersForCancelStop(long stopID) throws ServerArchipelException {
		ArrayList stopList = new ArrayList();
		stopList.add(new Stop(stopID));
		updateWorkOrdersForCancelStop(stopList);
	}

	/**
	 * Nulls the stop information from a work order when a stop is cancelled
   * One or more StopIDs may be supplied
   * @param stopList the cancelled Stops
	 * @throws ServerArchipelException if something went wrong during the database update.
	 */
	@Override
	public void updateWorkOrdersForCancelStop(ArrayList stopList) throws ServerArchipelException {
		// Null or empty input returns early, because an empty IN list would be invalid SQL.
		if (stopList == null || stopList.size() == 0) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = new StringBuilder("UPDATE WORKORDER ")
				.append("SET STOP_ID     = NULL, ROUTECONTROL_ID = NULL, ")
				.append("STOPNUMBER      = 0, ROUTE_ID        = NULL, ")
				.append("SYSTEMUSER_ID   = ?, TIMESTAMP       = ? ")
				.append("WHERE STOP_ID   in (").append(getParams(stopList.size())).append(")").toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			for (int i = 0; i < stopList.size(); i++) {
				// Stop IDs start at parameter 3 because parameters 1 and 2 are the user ID and
				// timestamp; for example the second stop goes to index 4.
				stmt.setLong((i + 3), ((Stop)stopList.get(i)).getID());
			}
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}

	}

	/**
   * Updates a workorder to a different stop, route control, stopnumber and routestop_id
   * updates neededdate and systemuser/timestamp
	 * Only one StopID may be supplied
   * @param oldStopID the current Stop ID
   * @param newStopID the new Stop ID
   * @param rc - Route Controle
   * @param stopnr the new Stop number
   * @param routeStopID - Route Stop ID
	 * @throws ServerArchipelException if something went wrong during the database update.
	 */
	@Override
	public void updateWorkOrdersForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr, long routeStopID) throws ServerArchipelException {
		// Every work order on the old stop is moved, whatever its origin; stop number and needed
		// date come from the arguments and the route control's driving date.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "UPDATE WORKORDER " +
							"SET STOP_ID     = ?, ROUTECONTROL_ID = ?, " +
							"STOPNUMBER      = ?, ROUTE_ID        = ?, " +
							"SYSTEMUSER_ID   = ?, TIMESTAMP       = ?, " +
							"NEEDEDDATE \t\t   = ? ";
      sqlStatement = new StringBuilder(sqlStatement).append(" ")
   							.append(", ROUTESTOP_ID    = ? ")
   							.append(" WHERE STOP_ID   = ?").toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, newStopID);
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, stopnr);
			stmt.setLong(idx++, rc.getRoute().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setDate(idx++, rc.getDrivingDate());
			// A routeStopID of zero or below is stored as NULL rather than as that number.
			if (routeStopID > 0) {
	   			stmt.setLong(idx++, routeStopID);
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setLong(idx++, oldStopID);
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * True when any active line of the work order (ordered quantity differs from cancelled) is
     * linked from a picklist line, in either the regular or the AS picklist tables, with baseline
     * type 6 on a picklist of origin 2.
     */
    @Override
    public boolean isSalesNoteFromTruckLoad(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = " SELECT P.PICKLISTNUMBER " + 
            " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P " + 
            " WHERE WOL.WORKORDER_ID = ? " +  
            "\t\t\tAND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED " + 
            "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " + 
            "        AND PLO.BASELINETABLE = ? "+
            "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
            "        AND PL.PICKLIST_ID = P.PICKLIST_ID " +  
            "        AND PLO.BASELINETYPE = ? " + 
            "        AND P.ORIGIN = ? "+
            "  UNION " + 
            "   SELECT P.PICKLISTNUMBER " + 
            "   FROM PICKLISTLINEORIGINAS PLO, WORKORDERLINE WOL, PICKLISTLINEAS PL, PICKLIST P " + 
            "   WHERE WOL.WORKORDER_ID = ? " +  
            "         AND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED " + 
            "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " + 
            "         AND PLO.BASELINETABLE = ? "+
            "         AND PL.PICKLISTLINEAS_ID = PLO.PICKLISTLINEAS_ID " +
            "         AND PL.PICKLIST_ID = P.PICKLIST_ID " +  
            "         AND PLO.BASELINETYPE = ? " + 
            "         AND P.ORIGIN = ? ";
            // The two halves of the UNION take the same four values in the same order, so the
            // parameters are bound twice.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setString(idx++, "WORKORDERLINE");
            stmt.setLong(idx++, 6L);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, workOrderID);
            stmt.setString(idx++, "WORKORDERLINE");
            stmt.setLong(idx++, 6L);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();
            if (rs.next()) {
               result = true;
            }
        }
        catch (Exception e) {
            // On an error the handler is called and false is returned unless a row had already
            // been found.
            ExceptionHandlerServer.handle(e);
            return result;
        }
        finally {
            DbUtils.close(rs,stmt);
        }
        return result;
    }

    /**
     * Update stock reservation per grade for every workorder line for the given
     * workorder, delete the workorder line reservations and, when the workorder
     * is on a picklist, reset the picked quantities of its picklist lines. This
     * must be performed when the workorder is cancelled.
     */
    @Override
    public void updateStockReservationsPerGradeForCancel(long workOrderID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdateSrpg = null;
        PreparedStatement stmtDeleteReservation = null;
        PreparedStatement stmtPicklistLines = null;
        PreparedStatement stmtUpdatePicklistLine = null;
        PreparedStatement stmtUpdatePicklistLineOrigin = null;
        ResultSet rs = null;
        ResultSet rsPicklistLines = null;

        try {
            String sqlStatement = "select a.workorderline_id,"
                    + "a.stockreservationpergrade_id, "
                    + "a.stocktype, "
                    + "a.quantity, "
                    + "p.code, "
                    + "s.code, "
                    + "(select q.code from stockreservationpergrade srg, qualitygrade q "
                    + "where  srg.stockreservationpergrade_id = q.qualitygrade_id "
                    + "and srg.stockreservationpergrade_id = a.stockreservationpergrade_id), "
                    + " w.origin, w.workorderpicked, r.registerpickingforsalesnote"
                    + " from workorderlinereservation a, workorderline b, product_link p, sizedefinition_link s, "
                    + " workorder w, stockroom r "
                    + " where a.workorderline_id = b.workorderline_id "
                    + "and b.product_link_id = p.product_link_id "
                    + "and s.sizedefinition_id = (select sdi.sizedefinition_id from stockreservationpergrade srg, stockdefinitionperitem sdi "
                    + "where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and srg.stockreservationpergrade_id = a.stockreservationpergrade_id) "
                    + "and b.workorder_id = w.workorder_id and w.processingstockroom_id=r.stockroom_id "
                    + " and b.workorder_id = ? ";

            String sqlDeleteReservation = "delete from workorderlinereservation "
                    + "where workorderline_id = ? and stockreservationpergrade_id = ? and stocktype = ? ";

            stmtDeleteReservation = con.prepareStatement(sqlDeleteReservation);

            // This is checked once per work order, before the loop. It decides whether picked
            // quantities on the picklist lines of each work order line are reset to zero.
            boolean notDecrease = isWorkOrderOnPicklist(workOrderID);

            String sqlPicklistLines = "select pll.picklistline_id, plo.picklistlineorigin_id \n"
                    + "from picklistline pll, \n"
                    + "picklistlineorigin plo, picklist pl,\n"
                    + "workorderline wol \n"
                    + "where pll.picklistline_id = plo.picklistline_id \n"
                    + "and lower(plo.baselinetable) = ? \n"
                    + "and pll.qtypicked > 0 \n"
                    + "and plo.baselinetable_link_id = wol.workorderline_id \n"
                    + "and wol.workorderline_id = ? and pll.picklist_id = pl.picklist_id and pl.status_id != ?";

            stmtPicklistLines = con.prepareStatement(sqlPicklistLines);

            stmtUpdatePicklistLine = con.prepareStatement("update picklistline pl set pl.qtypicked = 0 where pl.picklistline_id = ?");

            stmtUpdatePicklistLineOrigin = con.prepareStatement("update picklistlineorigin plo set plo.qtypicked = 0, plo.qtycancelled = 0 "
                    + "where plo.picklistlineorigin_id = ?");

            long workorderlineID, stockReservID;
            int type;
            int origin;
            int quantity;
            boolean workOrderPicked;
            boolean registerPickingForSalesNote;
            Long qtyToReduceSRG;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String field = "";
                // qtyToReduceSRG is reset for each row so that a value from a previous line never
                // carries over.
                qtyToReduceSRG = null;

                workorderlineID = rs.getLong(1);
                stockReservID = rs.getLong(2);
                type = rs.getInt(3);
                quantity = rs.getInt(4);
                origin = rs.getInt(8);
                // The flags are stored as 'Y'. Any other value, including null, reads as false.
                workOrderPicked = "Y".equals(rs.getString(9));
                registerPickingForSalesNote = "Y".equals(rs.getString(10));

                // what field to update in the stockreservationpergrade table
                switch (type) {
                    // Stock types 1, 2 and 3 map to the three reserved-quantity columns. Any other
                    // type leaves field empty, and the built update statement will then fail to
                    // prepare.
                    case 1:
                        field = "qtynonuniquereserved";
                        break;
                    case 2:
                        field = "qtyuniquereserved";
                        break;
                    case 3:
                        field = "qtyuniquewiithmodifreserved";
                        break;
                }
                // The column name comes from the stock type, so only the quantity and reservation
                // id are bound as parameters. greatest(0, ...) keeps the reserved quantity from
                // going below zero: reserved 3, released 5 gives 0, not -2.
                sqlStatement = new StringBuilder("update stockreservationpergrade set ").append(field).append(" = greatest (0, ").append(field).
                        append(" - ? ) ").append("where stockreservationpergrade_id = ? ").toString();

                // picked or picklisted orders only release the outstanding quantity
                if (origin == 6 && !registerPickingForSalesNote
                        && isWorkOrderOnPicklistForOrigin(workOrderID, 2)
                        || origin == 6 && workOrderPicked
                        || origin == 8 && workOrderPicked
                        || origin == 9 && workOrderPicked) {
                    // Only the outstanding part of the line is released, because the picked part
                    // has already left the reservation. A negative outstanding quantity is clamped
                    // to 0, so the update subtracts nothing and never adds back.
                    qtyToReduceSRG = pdWorkOrderLine.getOutstandingQuantitiesForCancelWOL(workorderlineID);
                    if (qtyToReduceSRG < 0) {
                        qtyToReduceSRG = 0l;
                    }

                }

                // run update in stock reservation per grade
                stmtUpdateSrpg = con.prepareStatement(sqlStatement);

                // A null qtyToReduceSRG means none of the picked or picklisted conditions matched.
                // In that case the whole reservation quantity of this row is released.
                stmtUpdateSrpg.setLong(1, qtyToReduceSRG != null ? qtyToReduceSRG : quantity);
                stmtUpdateSrpg.setLong(2, stockReservID);
                stmtUpdateSrpg.execute();
                stmtUpdateSrpg.close();

                //delete reservation per workorderline
                stmtDeleteReservation.setLong(1, workorderlineID);
                stmtDeleteReservation.setLong(2, stockReservID);
                stmtDeleteReservation.setInt(3, type);
                stmtDeleteReservation.execute();

                //reset the picked quantities on the picklists
                if (notDecrease) {
                    //picked picklistlines on picklists that are not Completed/Issued
                    stmtPicklistLines.setString(1, "workorderline");
                    stmtPicklistLines.setLong(2, workorderlineID);
                    // Picklists with the PL status code "60" are excluded, so picked quantities on
                    // those picklists are left unchanged. The status id is looked up with the
                    // session locale.
                    stmtPicklistLines.setLong(3, AppServer.getInstance().getStatusID("PL", "60", getSession().getLocale()));

                    // The inner result set is closed in its own finally block for every work order
                    // line. A failure to close it is only logged, so it does not abort the
                    // cancellation.
                    try {
                        rsPicklistLines = stmtPicklistLines.executeQuery();
                        while (rsPicklistLines.next()) {
                            // The picklist line and its origin row are both reset. This keeps
                            // qtypicked on the line and on the origin in step, and it also clears
                            // qtycancelled on the origin.
                            stmtUpdatePicklistLine.setLong(1, rsPicklistLines.getLong(1));
                            stmtUpdatePicklistLine.execute();
                            stmtUpdatePicklistLineOrigin.setLong(1, rsPicklistLines.getLong(2));
                            stmtUpdatePicklistLineOrigin.execute();
                        }
                    } finally {
                        try {
                            if (rsPicklistLines != null) {
                                rsPicklistLines.close();
                            }
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        }
                    }

                }

            }// while
        } catch (SQLException e) {
            // SQL errors go to the server exception handler. Any updates already executed in this
            // transaction are left to the transaction owner to commit or roll back.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
                if (stmtUpdateSrpg != null) {
                    stmtUpdateSrpg.close();
                }
                if (stmtDeleteReservation != null) {
                    stmtDeleteReservation.close();
                }
                if (stmtPicklistLines != null) {
                    stmtPicklistLines.close();
                }
                if (stmtUpdatePicklistLine != null) {
                    stmtUpdatePicklistLine.close();
                }
                if (stmtUpdatePicklistLineOrigin != null) {
                    stmtUpdatePicklistLineOrigin.close();
                }
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Returns, for the given work orders, the picklist lines still to be issued
     * on picklists that are not issued/completed: picklist id, product code,
     * size code, quality grade code, stock type, quantity and work order id.
     */
    @Override
    public ArrayList getLinesBeforeCancelWorkOrder(String IDs)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ret = new ArrayList();

        long statusIssuedCompleted = AppServer.getInstance().getStatusID("PL", "60", getSession().getLocale());
        // only digits, commas and blanks of the id list go into the statement
        String safeIDs = IDs == null ? null : IDs.replaceAll("[^0-9,\\s]", "");
        String sqlStatement = new StringBuilder("select t.picklist_id, p.code, sz.code, q.code, t.stocktype, t.ss, t.workorder_id from stockreservationpergrade srpg, stockdefinitionperitem sdi, product p, sizedefinition sz, qualitygrade q,").
                append("(select wo.workorder_id, pl.picklist_id, pll.stockreservationpergrade_id, pll.stocktype, sum(pllo.qtytopick - pllo.qtyissued) ss from workorder wo, workorderline wol, picklistlineorigin pllo, picklistline pll, picklist pl where wo.workorder_id=wol.workorder_id and wol.workorderline_id=pllo.baselinetable_link_id and pllo.baselinetable = 'WORKORDERLINE' and pllo.picklistline_id = pll.picklistline_id and pll.picklist_id = pl.picklist_id and wo.workorder_id in (").
                append(safeIDs).
                append(") ").
                append("and pl.status_id != ? ").append("group by wo.workorder_id, pl.picklist_id,pll.stockreservationpergrade_id, pll.stocktype) t ").
                append("where srpg.stockreservationpergrade_id = t.stockreservationpergrade_id ").
                append("and srpg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id ").
                append("and sdi.product_id = p.product_id ").
                append("and sdi.sizedefinition_id = sz.sizedefinition_id ").
                append("and srpg.qualitygrade_id = q.qualitygrade_id ").
                append("order by t.picklist_id ").toString();

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, statusIssuedCompleted);

            rs = stmt.executeQuery();
            while (rs.next()) {
                ArrayList line = new ArrayList();
                int index = 1;
                // The picklist id is read with getInt and widened to Long, so ids beyond the int
                // range are not represented correctly.
                line.add(Long.valueOf(rs.getInt(index++)));
                line.add(rs.getString(index++));
                line.add(rs.getString(index++));
                line.add(rs.getString(index++));
                int stockType = rs.getInt(index++);
                // The stock type is turned into a label for display. A type other than 1, 2 or 3
                // adds no element, which leaves that row one column short.
                if (stockType == 1) {
                    line.add("Non Unique");
                } else if (stockType == 2) {
                    line.add("Unique");
                } else if (stockType == 3) {
                    line.add("Unique with modifications");
                }
                line.add(rs.getInt(index++));
                line.add(rs.getLong(index++));
                // Each row is an untyped list in this order: picklist id, product code, size code,
                // grade code, stock type label, open quantity, work order id.
                ret.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * method getWorkOrdersFromVCreatePickListRscWops
     *
     * @param stokReservationPerGradeID long
     * @param stocktypeID int
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getWorkOrdersFromVCreatePickListRscWops(long stokReservationPerGradeID, int stocktypeID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlString = " SELECT WORKORDER_ID, WORKORDERNUMBER, ORIGIN, STOCKROOM_ID "
                    + " FROM V_CREATEPICKLIST_RSC_WOPS "
                    + "  WHERE STOCKRESERVATIONPERGRADE_ID = ? "
                    + " AND STOCKTYPE = ?";

            // stocktypeid 1->nonuniq,2->unique ,3->uniquewithmodif
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, stokReservationPerGradeID);
            stmt.setInt(2, stocktypeID);
            rs = stmt.executeQuery();
            // The list is created only after the query has run. If an exception is handled before
            // that point, null is returned instead of an empty list.
            al = new ArrayList();

            VCreatePickListRscWops vcplRscWops = null;
            while (rs.next()) {
                vcplRscWops = new VCreatePickListRscWops();
                vcplRscWops.setWorkOrder(new WorkOrder(rs.getLong(1)));
                vcplRscWops.getWorkOrder().setWorkOrderNumber(rs.getLong(2));
                vcplRscWops.getWorkOrder().setOrigin(rs.getInt(3));
                vcplRscWops.setStockroom_id(rs.getLong(4));
                al.add(vcplRscWops);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * This method fills an ArrayList with WorkOrder numbers and PackingNotes
     * Codes for WorkOrders and PackingNotes that has status not Cancelled and
     * picking is already done
     *
     * @param stop_id - long
     * @return ArrayList - @throws ServerArchipelException
     */
    @Override
    public ArrayList<String> getWorkOrdersAndPackNotesForCancelStop(long stop_id)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> al = null;

        try {
            long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
            long statusMOCancelled = AppServer.getInstance().getStatusID("MO", "40", getSession().getLocale());
            long statusSNCancelled = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());


            // The first column tags each branch: 1 for packing notes, 2 for mounting orders
            // (origin 10) and 3 for sales notes (origin 6). Only rows whose picklist is printed
            // and whose status is not cancelled are returned.
            String sqlString = " select 1, pn.notenumber from Packingnote pn\n"
                    + "       where pn.status_id <> ? \n"
                    + "       and pn.picklistprinted = 'Y'\n"
                    + "       and pn.stop_id = ? \n"
                    + "       \n"
                    + "union\n"
                    + "\n"
                    + "select 2,wo.workordernumber from workorder wo\n"
                    + "       where wo.origin = ?\n"
                    + "       and wo.picklistprinted = 'Y' \n"
                    + "       and wo.stop_id = ? \n"
                    + "       and wo.status_id <> ? \n"
                    + "       \n"
                    + "union\n"
                    + "\n"
                    + "select 3,wo.workordernumber from workorder wo\n"
                    + "       where wo.origin = ? \n"
                    + "       and wo.picklistprinted = 'Y' \n"
                    + "       and wo.stop_id = ? \n"
                    + "       and wo.status_id <> ?";

            stmt = con.prepareStatement(sqlString);

            int idx = 1;
            stmt.setLong(idx++, statusPNCancelled);
            stmt.setLong(idx++, stop_id);
            // Binding order must match the placeholders across all three union branches.
            stmt.setInt(idx++, 10); //mounting order

            stmt.setLong(idx++, stop_id);
            stmt.setLong(idx++, statusMOCancelled);

            stmt.setInt(idx++, 6); //sales note
            stmt.setLong(idx++, stop_id);
            stmt.setLong(idx++, statusSNCancelled);

            rs = stmt.executeQuery();
            al = new ArrayList();

            String packNotes = null;
            String mountingOrders = null;
            String salesNotes = null;

            // The numbers of each type are joined into a string with a leading blank, for example
            // " 101, 102".
            while (rs.next()) {
                int type = rs.getInt(1);
                String number = rs.getString(2);
                switch (type) {
                    case 1:
                        if (packNotes == null) {
                            packNotes = new StringBuilder(" ").append(number).toString();
                        } else {
                            packNotes = new StringBuilder(packNotes).append(", ").append(number).toString();
                        }
                        break;

                    case 2:
                        if (mountingOrders == null) {
                            mountingOrders = new StringBuilder(" ").append(number).toString();
                        } else {
                            mountingOrders = new StringBuilder(mountingOrders).append(", ").append(number).toString();
                        }
                        break;

                    case 3:
                        if (salesNotes == null) {
                            salesNotes = new StringBuilder(" ").append(number).toString();
                        } else {
                            salesNotes = new StringBuilder(salesNotes).append(", ").append(number).toString();
                        }
                        break;
                }
            }

            // The result always holds three entries in a fixed order: packing notes, mounting
            // orders and sales notes. An entry is null when no number of that type was found.
            al.add(packNotes);
            al.add(mountingOrders);
            al.add(salesNotes);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * This method checks if exist WorkOrders and PackingNotes for a Stop that
     * can be deleted or moved
     *
     * @param stop - Stop
     * @return - @throws ServerArchipelException
     */
    @Override
    public boolean existWorkOrdersAndPackNotesForCancelStop(Stop stop)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean found = false;

        try {
            long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
            long statusWOCancelled = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
            long statusSRCancelled = AppServer.getInstance().getStatusID("SR", "10", getSession().getLocale());

            // Any single row from the three branches is enough: packing notes or work orders of
            // this stop and route control that are not cancelled, or straight even returns linked
            // to the stop.
            String sqlString = "select 1\n"
                    + "	from Packingnote pn\n"
                    + " where pn.status_id <> ? \n"
                    + "	 and pn.stop_id = ? \n"
                    + "	 and pn.routecontrol_id = ?\n"
                    + "union\n"
                    + "\n"
                    + "select 2\n"
                    + "	from workorder wo\n"
                    + " where wo.stop_id = ?\n"
                    + "	 and wo.status_id <> ?\n"
                    + "   and wo.routecontrol_id = ? "
                    + " union\n"
                    + "\n"
                    + "select 3\n"
                    + "	from straightevenreturn ser \n"
                    + "	left outer join stop s on ser.stop_id = s.stop_id\n"
                    + " where (ser.stop_id = ?  or\n"
                    + "			 (ser.stop_id = null and ser.pickupdate < = ? and ser.status_id = ? and\n"
                    + "			 ser.distributionpoint_id in\n"
                    + "			 (select dp.distributionpoint_id\n"
                    + "				from distributionpoint dp, department dd , routestop r\n"
                    + "				where dp.department_id = dd.department_id\n"
                    + "				and dd.customer_id = r.customer_id\n"
                    + "				and r.routestop_id = ?)))\n"
                    + "			and s.routecontrol_id = ? ";

            stmt = con.prepareStatement(sqlString);

            int idx = 1;
            stmt.setLong(idx++, statusPNCancelled);
            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, stop.getRouteControl().getID());

            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, statusWOCancelled);
            stmt.setLong(idx++, stop.getRouteControl().getID());

            // The third branch needs the stop id twice, once for the stop match and once for the
            // route stop subquery, plus the driving date and the SR status with code "10".
            stmt.setLong(idx++, stop.getID());
            stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
            stmt.setLong(idx++, statusSRCancelled);
            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, stop.getRouteControl().getID());

            rs = stmt.executeQuery();
            // Only the presence of a row matters, so at most one row is read.
            found = rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return found;
    }

    /**
     * This method clears the route stop of the WorkOrders on the given route
     * stop.
     *
     * @param fromRouteStopID
     * @throws ServerArchipelException
     */
    @Override
    public void updateRouteStopForMovedRouteStop(long fromRouteStopID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // Every work order on the route stop is detached from it. The user and timestamp of
            // the change are recorded on each row.
            String sqlStatement = " update workorder    set routestop_id = null, systemuser_id = ?, timestamp = ?  where routestop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(i++, fromRouteStopID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * This method sets the stop number on the WorkOrders of the given Stop.
     *
     * @param stopID - long
     * @param stopnr - int
     * @throws ServerArchipelException
     */
    @Override
    public void updateWorkOrderForStopNumber(long stopID, int stopnr)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update workorder set "
                    + "stopnumber = ?,"
                    + "systemuser_id = ?,"
                    + "timestamp = ? "
                    + "where stop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // All work orders of the stop get the same stop number. The user and timestamp are
            // stamped on every row.
            stmt.setInt(1, stopnr);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, stopID);
            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * This method returns the employee name and number of the user that
     * created the work order
     *
     * @param creationUserID
     * @param workorderID
     * @return
     * @throws ServerArchipelException
     */
    public Employee getEmployeeNameNumber(long creationUserID, long workorderID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee emp = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select em.employee_id,em.employeenumber, em.name\n"
                    + "from workorder w, systemuser su\n"
                    + "     left outer join employee em on em.employee_id = su.employee_id\n"
                    + "where su.systemuser_id = w.creationuser_id\n"
                    + "and w.workorder_id = ?\n"
                    + "and w.creationuser_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workorderID);
            stmt.setLong(2, creationUserID);
            rs = stmt.executeQuery();

            // No matching work order or user leaves the result null. A user without a linked
            // employee also returns null, and this is detected through wasNull on the employee id.
            if (rs.next()) {
                long empID = rs.getLong(1);
                if (rs.wasNull()) {
                    return null;
                }

                emp = new Employee(empID);
                emp.setEmployeeNumber(rs.getLong(2));
                emp.setName(rs.getString(3));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // SQL errors are handled, and the method then reports no employee.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return emp;
    }

    /**
     * This method return true if a choosen origin from a work order is on
     * picklist
     *
     * @param workorderID long
     * @param origin int
     */
    @Override
    public boolean isWorkOrderOnPicklistForOrigin(long workorderID, int origin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee emp = null;
        String sqlStatement = null;

        try {
            // The count covers picklist line origins that point at any line of the work order on a
            // picklist of the given origin. Table name matching ignores case.
            String sqlString = " SELECT COUNT(*) "
                    + "   FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, PICKLIST PL "
                    + "  WHERE     PLO.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID"
                    + "   AND PL.PICKLIST_ID=PLL.PICKLIST_ID AND "
                    + "  UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
                    + "  AND PL.ORIGIN = ?  "
                    + "    AND EXISTS "
                    + "  (SELECT 1 "
                    + "           FROM WORKORDERLINE WOL "
                    + "          WHERE WOL.WORKORDER_ID = ? "
                    + "            AND WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID) ";


            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, origin);
            stmt.setLong(2, workorderID);
            rs = stmt.executeQuery();

            if (rs.next()) {

                // Any count above zero means the work order is on such a picklist. Zero rows, or
                // an SQL error, gives false.
                return rs.getLong(1) > 0;
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;

        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

	@Override
	public boolean isWorkOrderPrinted(long workorder_id) throws ServerArchipelException {
		boolean ret = false;		
		String sqlString = "SELECT WO.WORKORDERPRINTED FROM WORKORDER WO WHERE 1 = 1";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WO.WORKORDER_ID", 1, workorder_id, 9);
		// True only when the column holds exactly "Y"; any other value, including null, gives
		// false.
		ret = "Y".equals((String) selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc));
		return ret;
	}
	
	public void deleteWOLReplacementForWO(long woID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Only lines of the given work order are affected, and only when that work order is
			// flagged REPLACEMENT = 'Y'.
			String sqlStatement = 
				"DELETE FROM WORKORDERLINEREPLACEMENT WOLR WHERE WOLR.WORKORDERLINE_ID IN " +
				"      (SELECT WOL.WORKORDERLINE_ID " +
				"       FROM WORKORDER WO, WORKORDERLINE WOL " +
				"       WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID" +
				"				AND WO.REPLACEMENT = 'Y'" +
				"       AND WO.WORKORDER_ID = ?)";		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, woID);
			stmt.executeUpdate();
			stmt.close();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public long getProcessingStockroom(long workorder_id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;

		try {
			String sqlStatement =
			 "SELECT W.PROCESSINGSTOCKROOM_ID "+
			 " FROM  WORKORDER W "+			 
			 " WHERE WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workorder_id);

			rs = stmt.executeQuery();

			// The result of next() is not checked, so a missing work order makes getLong fail and
			// is passed to the exception handler, leaving -1.
			rs.next();
			
			result = rs.getLong(1);
			// A null stockroom is reported as -1, the same value returned when the lookup fails.
			if (rs.wasNull()) {
				result = -1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	

	public void insertUpdateWorkOrderSplit(PersistentObject po, boolean createOperation) throws ServerArchipelException {
		WorkOrderSplit wos = (WorkOrderSplit) po;
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Transaction.getConnection();
			
			// Parameter order differs by mode: insert binds the new ID first, update binds the
			// existing ID last in the WHERE clause.
			stmt = conn.prepareStatement((createOperation) ? INSERT_WORKORDERSPLIT : "update WORKORDERSPLIT set  PARENTWORKORDER_ID=?, CHILDWORKORDER_ID=?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERSPLIT_ID = ? ");
			long id = 0;
			int i = 1;

			if (createOperation) {
				id = getTableNextID(Transaction.getConnection(), "WORKORDERSPLIT");
				stmt.setLong(i++, id);
				// The generated ID is written back to the object so the caller sees the new key.
				po.setID(id);
			} else {
				id = wos.getID();
			}
			long sysUserID = getSysUserID();

			stmt.setLong(i++, wos.getParentWorkOrder().getID()); 
			stmt.setLong(i++, wos.getChildWorkOrder().getID());
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			if (!createOperation) stmt.setLong(i++, id);
			stmt.execute();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		
	}


	public void removeWorkOrderSplit(long wosID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement("delete from WORKORDERSPLIT where WORKORDERSPLIT_ID=?");
			stmt.setLong(1, wosID);
			int rows = stmt.executeUpdate();
			// Deleting nothing is reported as a no-data-found error instead of being silently
			// ignored.
			if (rows == 0) throw new java.sql.SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<WorkOrder> getWOSplitPerWorkOrder(long parentWO_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrder> al = new ArrayList<WorkOrder>();
		
		try {
			// follow the split chain and collect the IDs of the child work orders
			String sqlStatement = 
			" SELECT WOSP.WORKORDERSPLIT_ID, WOSP.CHILDWORKORDER_ID CHILD1, W2.CHILDWORKORDER_ID CHILD2 " +
			" FROM  WORKORDERSPLIT WOSP " +
			" LEFT OUTER JOIN WORKORDERSPLIT W2 ON W2.PARENTWORKORDER_ID = WOSP.CHILDWORKORDER_ID " +
			" WHERE  WOSP.PARENTWORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentWO_ID);
			rs = stmt.executeQuery();
			StringBuffer woIDs = new StringBuffer("(");
			long woNoParentID = 0;
			
			while (rs.next()) {
				woNoParentID = 0;
				
				// Every row adds its first-level child, so each hop of the chain contributes its
				// child's ID to the IN list.
				woIDs.append(rs.getLong(2)+",");
				long woID2 = rs.getLong(3);
				// A null second-level child ends the chain; the last row's first-level child is
				// then the only work order with no further split, and the loop stops without
				// re-querying.
				if (rs.wasNull()) {
					woNoParentID = rs.getLong(2);
					break;
				} else {
					woNoParentID = woID2;
					woIDs.append(rs.getLong(3)+",");
				}
				// The same statement is re-run with the second-level child as parent, walking one
				// hop per pass; a row from the next hop adds that child again, so the IN list can
				// hold duplicates.
				rs.close();
				
				stmt.setLong(1, woID2);
				rs = stmt.executeQuery();
			}
			// Drops the trailing comma; when no split rows were found the buffer stays "(" and no
			// second query runs.
			if (woIDs.length() > 1) {
				woIDs = woIDs.delete(woIDs.length()-1, woIDs.length()).append(")");
			}
			rs.close();
			stmt.close();
			
			// get all data
			if (woIDs.length() > 1) {
				sqlStatement = 
					  " SELECT A.WORKORDER_ID, A.WORKORDERNUMBER, A.STATUS_ID, A.NEEDEDDATE, A.EXPECTEDCOMPLETEDATE, "+
					  " A.REMARK, A.SYSTEMUSER_ID, A.TIMESTAMP, "+
					  PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS")+" AS STATUSDESC "+
					  " FROM WORKORDER A "+
					  " WHERE A.WORKORDER_ID IN "+woIDs;
				
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSession().getCurrentLanguage().getID());
				rs = stmt.executeQuery();
								
				while (rs.next()) {
					int i = 1;
					
					// getLong(i) is read before i is incremented, so the constructor and
					// setDirectInvoice both see column 1, the work order ID.
					WorkOrder wo = new WorkOrder(rs.getLong(i));
					// Only the last work order in the chain (the one with no split of its own)
					// gets false; all others get true.
					wo.setDirectInvoice(rs.getLong(i++)!=woNoParentID);
					wo.setWorkOrderNumber(rs.getLong(i++));
					wo.setStatus(new Status(rs.getLong(i++)));
					wo.setNeededDate(rs.getDate(i++));
					wo.setExpectedCompleteDate(rs.getDate(i++));
					wo.setRemark(rs.getString(i++));
					wo.setSystemUserID(rs.getLong(i++));
					wo.setTimestamp(rs.getTimestamp(i++));
					wo.getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(i++));

					al.add(wo);
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any error the caller gets null rather than an empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public WorkOrder splitWorkOrder(WorkOrder woParent, String remark, Date neededDate) throws ServerArchipelException {
		WorkOrder woChild = null;
		PreparedStatement stmtEmblem = null;
		PreparedStatement stmtWolr = null;

		Connection con = Transaction.getConnection();

		try {
			long statusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
			long statusCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());

			// clone workorderlines of the parent workorder
			ArrayList wolParent = null;
			// A clone failure leaves wolParent null, so no lines are moved to the child and the
			// parent lines are left untouched.
			try {wolParent = ABSUtil.cloneList(woParent.getAllWorkOrderLines());} catch(CloneNotSupportedException cnse) {}
			woChild = woParent.makeCopy();
			// The child starts without lines; only the open part of each parent line is added back
			// below.
			woChild.setAllWorkOrderLines(null);
			woChild.setStatus(new Status(statusNew));
			// The child is created with -999 as its work order number.
			woChild.setWorkOrderNumber(-999);
			woChild.setRemark(remark);
			if (woChild.getBusinessUnit().getCode() == null) genericLoadInfo(woChild.getBusinessUnit());
			woChild.setNeededDate(neededDate);

			ArrayList wolChildL = new ArrayList();

			if (wolParent != null) {
				String updateWOLEmblem = "UPDATE WORKORDERLINEEMBLEM WOLE SET WOLE.WORKORDERLINE_ID = ? WHERE WOLE.WORKORDERLINE_ID = ? ";
				String updateWOLReservation = "UPDATE WORKORDERLINERESERVATION WOLR SET WOLR.WORKORDERLINE_ID = ? WHERE WOLR.WORKORDERLINE_ID = ? ";
				
				stmtEmblem = con.prepareStatement(updateWOLEmblem);
				stmtWolr = con.prepareStatement(updateWOLReservation);
				Iterator it = wolParent.iterator();
				WorkOrderLine wol;
				while (it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					// Only lines with an open quantity move. Example: ordered 10, cancelled 2,
					// filled 3 gives a child line ordered 5 with cancelled and filled reset to 0.
					if (wol.getQuantityOrdered() > wol.getQuantityCancelled()+wol.getQuantityFilled()) {
						wol.setQuantityOrdered(wol.getQuantityOrdered()-wol.getQuantityCancelled()-wol.getQuantityFilled());
						wol.setQuantityCancelled(0);
						wol.setQuantityFilled(0);
						wolChildL.add(wol);
					}
				}
			}

			// The child must exist before its lines are created, since each line is attached to it
			// and needs its ID.
			woChild.setID(create(woChild));

			if (wolChildL.size() > 0) {
				Iterator it = wolChildL.iterator();
				WorkOrderLine wol;
				
				while (it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					// The cloned line still carries the parent line's ID here; it is kept to
					// re-point emblems and reservations after genericCreate gives the line a new
					// ID.
					long oldId = wol.getID();
					wol.setWorkOrder(woChild);
					wol.setID(genericCreate(wol));
					long newID = wol.getID();
					
					// if WOL has emblems / reservations, assign them to the new (child) WOL
					stmtEmblem.setLong(1, newID);
					stmtEmblem.setLong(2, oldId);
					stmtEmblem.executeUpdate();
					 stmtWolr.setLong(1, newID);
					stmtWolr.setLong(2, oldId);
					stmtWolr.executeUpdate();
				}
			}
			
			if (wolParent != null) {
				// This iterates the parent's own lines, not the clones, so the changes below are
				// what store(woParent) writes.
				Iterator it = woParent.getAllWorkOrderLines().iterator();
				WorkOrderLine wol;
							
				// cancel the open quantity of the parent lines, mark the other lines with 'X'
				while (it.hasNext()) {
					wol = (WorkOrderLine) it.next();
					if (wol.getQuantityOrdered() > wol.getQuantityCancelled()+wol.getQuantityFilled()) {
						// Cancelled becomes ordered minus filled, closing the open quantity.
						// Example: ordered 10, filled 3 gives cancelled 7, whatever was cancelled
						// before.
						wol.setQuantityCancelled(wol.getQuantityOrdered()-wol.getQuantityFilled());
						wol.setPurchaseOrderLine(null);
						wol.setDbFlag('U');
					} else {
						// Lines with nothing open are flagged 'X' instead of 'U'.
						wol.setDbFlag('X');
					}
				}
			}
			
			// The parent is stored as completed only after the child and its lines exist; the
			// split record linking both is written last, once both IDs are known.
			woParent.setStatus(new Status(statusCompleted));
			store(woParent);
			
			WorkOrderSplit wos = new WorkOrderSplit();
			wos.setParentWorkOrder(woParent);
			wos.setChildWorkOrder(woChild);
			insertUpdateWorkOrderSplit(wos, true);
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				if (stmtEmblem != null) stmtEmblem.close();
				if (stmtWolr != null) stmtWolr.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return woChild;
	}

	private String getSQLForReplacementWOLs() {
		return
			"    from workorder wo, workorderline wol, wearerinventory wi, wearerinventory oldwi" +
			"    where wo.workorder_id = ? " +
			"      and wol.workorder_id = wo.workorder_id " +
			"      and wi.weareremployment_id = wo.weareremployment_link_id " +
			"      and wi.product_id = wol.product_link_id " +
			"      and wi.sizedefinition_id = wol.sizedefinition_link_id " +
			"      and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}
	
	private String getSQLForReplacementWOLsOldWIOnly() {
		return
			"    from workorder wo, workorderline wol, wearerinventory oldwi" +
			"    where wo.workorder_id = ? " +
			"      and wol.workorder_id = wo.workorder_id " +
			"      and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}

    @Override
    public void updateReplacementWOLs(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Plant id -1 is used when the session, business unit or plant is missing, so the flag
            // lookup still runs without a plant.
            Flag autoReplacementFlag =
                AppServer.getInstance().getAutoFlag(4,
                                                    getSession() != null && getSession().getCurrentBusinessUnit() != null &&
                                                    getSession().getCurrentBusinessUnit().getPlant() != null ?
                                                    getSession().getCurrentBusinessUnit().getPlant().getID() :
                                                    -1);
            Flag beforeAutoReplacementFlag =
                AppServer.getInstance().getAutoFlag(20,
                                                    getSession() != null && getSession().getCurrentBusinessUnit() != null &&
                                                    getSession().getCurrentBusinessUnit().getPlant() != null ?
                                                    getSession().getCurrentBusinessUnit().getPlant().getID() :
                                                    -1);

            //get info about activateReplacementFlag 0 or 1 from WO 
            int activateReplacementFlag = 0;
            String sqlStatement = "   select wo.activateReplacementFlag " +
    "     from workorder wo " + "   where wo.workorder_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();

            // With no matching work order the flag stays 0 and is treated as not activated.
            if (rs.next()) {
                activateReplacementFlag = rs.getInt(1);
            }
            DbUtils.close(rs, stmt);

            // format sql query
            sqlStatement =
                    new StringBuilder("   update wearerinventory w ").append("     set w.maxinventory = 0, w.maxfreeofcharge = 0, w.dateinactive = greatest(trunc(sysdate), w.dateactive), " +
                                               "         w.systemuser_id = ?, w.timestamp = ? ").append("   where w.wearerinventory_id in ( ").append("      select wi.wearerinventory_id ").append(getSQLForReplacementWOLs()).append(" and wi.wearerinventory_id <> wol.oldwearerinventory_id ").append("         and wi.circinventory = 0 ").append("         and wi.freeofchargeqty = 0 ").append("      ) ").toString();
            stmt = con.prepareStatement(sqlStatement);
            //execute query to wearerinventory table
            int index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.execute();
            DbUtils.close(stmt);

            sqlStatement =
                    new StringBuilder("   update wearerinventory w ").append("     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, " +
                                               "         w.systemuser_id = ?, w.timestamp = ? ").append("   where w.wearerinventory_id in ( ").append("      select wi.wearerinventory_id ").append(getSQLForReplacementWOLs()).append(" and wi.wearerinventory_id <> wol.oldwearerinventory_id ").append("         and (wi.circinventory != 0 or wi.freeofchargeqty != 0) ").append("      ) ").toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
            DbUtils.close(stmt);

            // Old inventory lines being replaced: the quantity still to return is cleared, and an
            // inactive date already passed or due today is pushed out to the max date so the line
            // stays open.
            sqlStatement =
                    new StringBuilder("   update wearerinventory w " + "").append("\t\t\tset w.qtytobereturnedreplacement = 0, " +
                                               "         w.dateinactive = case when w.dateinactive <= ? then ? else w.dateinactive end, " +
                                               "         w.systemuser_id = ?, w.timestamp = ? ").append("   where w.wearerinventory_id in ( ").append("      select oldwi.wearerinventory_id ").append(getSQLForReplacementWOLs()).append("      ) ").toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            //execute query to wearerinventory table
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(index++, ABSUtil.getABSMaxDate());
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
            DbUtils.close(stmt);


            // Old lines also get their maxima reset to current circulation and free-of-charge
            // quantities, but only where a distinct new line replaced them.
            sqlStatement =
                    new StringBuilder("   update wearerinventory w ").append("     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, " +
                                               "         w.systemuser_id = ?, w.timestamp = ? ").append("   where w.wearerinventory_id in ( ").append("      select oldwi.wearerinventory_id ").append(getSQLForReplacementWOLs()).append("             and wi.wearerinventory_id <> wol.oldwearerinventory_id ").append("      ) ").toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
            DbUtils.close(stmt);


            /* 
             * select uniqueItemID for delete
             */
            sqlStatement =
                    new StringBuilder("  select uif.uniqueitem_id ").append("     from uniqueitemflag uif ").append("  where uif.flag_id in (?,?) ").append("     and uif.uniqueitem_id in ( ").append("      select uinp.uniqueitem_id ").append("        from uniqueitemnonpool uinp ").append("       where (uinp.wearerinventory_id, uinp.replacementworkorderline_id) in ( ").append("          select oldwi.wearerinventory_id, wol.workorderline_id ").append(getSQLForReplacementWOLsOldWIOnly()).append("         ) ").append("      ) ").append((activateReplacementFlag != 1 ?
                                                  "     and uif.startdate = ? " :
                                                  "")).toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // A missing flag is bound as -1 so the IN (?,?) still has two values and simply
            // matches no flag rows.
            stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
            stmt.setLong(index++, beforeAutoReplacementFlag != null ?
                                  beforeAutoReplacementFlag.getID() : -1);
            stmt.setLong(index++, workOrderID);
            if (activateReplacementFlag != 1) {
                stmt.setDate(index++, ABSUtil.getABSMaxDate());
            }
            rs = stmt.executeQuery();
            ArrayList uniqueItemsIds = new ArrayList();
            long uiId = -1;
            while (rs.next()) {
                uiId = rs.getLong(1);
                if (!rs.wasNull()) {
                    uniqueItemsIds.add(new Long(uiId));
                }
            }
            DbUtils.close(rs, stmt);

            /*
              delete unique item flags from UniqueItemFlag
             */
            if (uniqueItemsIds.size() > 0) {
                sqlStatement =
                        new StringBuilder("  delete uniqueitemflag uif " + "  where " + "   ((uif.flag_id = ? ").append((activateReplacementFlag != 1 ?
                                                                                                                              "  and uif.startdate = ? " :
                                                                                                                              "")).append(" )" +
                                                                                                                                          "  or (uif.flag_id = ?) " +
                                                                                                                                          "   )" +
                                                                                                                                          (uniqueItemsIds.size() >
                                                                                                                                           0 ?
                                                                                                                                           new StringBuilder("   AND   ").append(ABSUtil.prepareConditionsForSqlInSplitted("uif.uniqueitem_id", uniqueItemsIds.size())).toString() :
                                                                                                                                           " ")).toString();
                stmt = con.prepareStatement(sqlStatement);
                index = 1;
                stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
                if (activateReplacementFlag != 1) {
                    stmt.setDate(index++, ABSUtil.getABSMaxDate());
                }
                stmt.setLong(index++, beforeAutoReplacementFlag != null ?
                                      beforeAutoReplacementFlag.getID() : -1);
                // Ids are bound after the flag and optional date parameters, in the same order
                // prepareConditionsForSqlInSplitted emitted its placeholders.
                for (int i = 0; i < uniqueItemsIds.size(); i++) {
                    stmt.setLong(index++, ((Long)uniqueItemsIds.get(i)).longValue());
                }
                stmt.executeUpdate();
                DbUtils.close(stmt);

                /*
              update uniqueItemNonPool set replacementworkorderline_id = null
             */

                sqlStatement =
                        new StringBuilder("  update uniqueitemnonpool uinp " + "     set uinp.replacementworkorderline_id = null, " +
                                          "         uinp.systemuser_id = ?, uinp.timestamp = ? " +
                                          "  where ").append(ABSUtil.prepareConditionsForSqlInSplitted("uinp.uniqueitem_id",
                                                                                                       uniqueItemsIds.size())).toString();
                stmt = con.prepareStatement(sqlStatement);
                // execute query to table uniqueItemNonPool
                index = 1;
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                for (int i = 0; i < uniqueItemsIds.size(); i++) {
                    stmt.setLong(index++, ((Long)uniqueItemsIds.get(i)).longValue());
                }
                stmt.executeUpdate();
                DbUtils.close(stmt);
            }

            /* 
             * update non unique items
             */
            sqlStatement =
                    new StringBuilder("  update nonuniqueitem nui " + "     set nui.flag_id = null, nui.flagstartdate = null, nui.replacementworkorderline_id = null, " +
                                      "         nui.systemuser_id = ?, nui.timestamp = ? " + "   where nui.flag_id in (?,?) " +
                                      "     and (nui.wearerinventory_id, nui.replacementworkorderline_id) in ( " +
                                      "          select oldwi.wearerinventory_id, wol.workorderline_id " +
                                      getSQLForReplacementWOLsOldWIOnly() + "      ) " +
                                      (activateReplacementFlag != 1 ?
                                       "     and nui.flagstartdate = ? " :
                                       "")).toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
            stmt.setLong(index++, beforeAutoReplacementFlag != null ?
                                  beforeAutoReplacementFlag.getID() : -1);
            stmt.setLong(index++, workOrderID);
            if (activateReplacementFlag != 1) {
                stmt.setDate(index++, ABSUtil.getABSMaxDate());
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getInfoAboutReplacementWO(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement =
                new StringBuilder(" select oldwi.circinventory, oldwi.returnedqty, wi.circinventory ").append(getSQLForReplacementWOLs()).toString();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            // Only the first replacement line is read; the list is empty when there is none,
            // otherwise it holds old circulating qty, old returned qty and new circulating qty in
            // that order.
            if (rs.next()) {
                idx = 1;
                al.add(new Long(rs.getLong(idx++)));
                al.add(new Long(rs.getLong(idx++)));
                al.add(new Long(rs.getLong(idx++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public int getQtyTotalReservedOthers(long workOrderLineID, boolean unquelyCoded,
                                         ArrayList workOrderIds, Date dateNeeded,
                                         boolean higherPrio) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasPSPOOS = false;
        try {
            hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        int sum = 0;

        // work order ids are split into chunks of at most 999 for the IN lists
        int maxasize = 999;
        int asize = 1;
        // Sizes the chunk array as floor(n/999)+1, so 999 ids give two slots and the second stays
        // null; a null slot is appended as "IN (null)", which matches no row but keeps the OR list
        // valid. workOrderIds.size() is read before the null check below, so a null list throws
        // here.
        asize = (int)(Math.floor((double)workOrderIds.size() / maxasize) + 1);

        StringBuffer[] aWoIdsList = new StringBuffer[asize];
        if (workOrderIds != null && workOrderIds.size() > 0) {
            int carraycnt = 0;
            int cnt = 0;
            StringBuffer woIdsList = new StringBuffer();
            for (int i = 0; i < workOrderIds.size(); i++) {
                if (cnt >= maxasize) {
                    carraycnt++;
                    cnt = 0;
                    woIdsList = new StringBuffer();
                }

                // Appends the id's string form straight into the SQL text rather than binding it,
                // so ids must be numeric values. Each chunk holds at most 999 entries to stay
                // within the database's limit on IN-list length.
                woIdsList.append((cnt == 0 ? "" : ", ") + workOrderIds.get(i));
                aWoIdsList[carraycnt] = woIdsList;
                cnt++;
            }
        }


        try {
            long statusIDCancel =
                AppServer.getInstance().getStatusID("WO",
                                                    "40",
                                                    getSession().getLocale());
            long statusIDCompleted =
                AppServer.getInstance().getStatusID("WO",
                                                    "30",
                                                    getSession().getLocale());
            long statusIDWaitingForApproval =
                AppServer.getInstance().getStatusID("WO",
                                                    "05",
                                                    getSession().getLocale());
            String sqlStatement =
                new StringBuilder("SELECT SUM(C.QUANTITY) FROM  " +
                                  "(SELECT DISTINCT SRPG1.STOCKRESERVATIONPERGRADE_ID\n" +
                                  "          FROM STOCKRESERVATIONPERGRADE SRPG1,\n" +
                                  "               STOCKRESERVATIONPERGRADE SRPG2,\n" +
                                  "               WORKORDERLINERESERVATION WOLR\n" +
                                  "         WHERE SRPG2.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n" +
                                  "           AND SRPG1.STOCKDEFINITIONPERITEM_ID = SRPG2.STOCKDEFINITIONPERITEM_ID\n" +
                                  "           AND WOLR.WORKORDERLINE_ID = ?) T," +
                                  "WORKORDER A, WORKORDERLINE B, WORKORDERLINERESERVATION C, " +
                                  "STOCKROOM S " +
                                  " WHERE  A.WORKORDER_ID = B.WORKORDER_ID  AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID AND " +
                                  "T.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID  AND B.WORKORDERLINE_ID <> ? " +
                                  " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID  AND S.MANAGEDBYBU_ID = ?  AND A.DELIVERFROM = ? " +
                                  " AND A.STATUS_ID NOT IN (").append(statusIDCancel).append(", ").append(statusIDCompleted).append(", ").append(statusIDWaitingForApproval).append(") ").append("AND (A.ORIGIN <> ").append(6).append(" OR (A.DRIVERSALES = 'N' AND A.MOUNTINGORDERSALES = 'N') ) ").append(" AND (A.AVAILABILITY <> ? OR A.ALLOWPHASEDELIVERY = 'Y') ").toString();

            if (workOrderIds != null && workOrderIds.size() > 0) {
                sqlStatement += " AND (";
                StringBuffer sbuf = new StringBuffer(sqlStatement);
                for (int i = 0; i < asize; i++) {
                    if (i > 0) {
                        sbuf.append("OR ");
                    }
                    sbuf.append(new
                                        StringBuilder("A.WORKORDER_ID IN (").append(aWoIdsList[i]).append(") ").toString());
                }
                sbuf.append(")");
                sqlStatement = sbuf.toString();
            }

            sqlStatement += " AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID ";

            if (!unquelyCoded) {
                sqlStatement += " AND C.STOCKTYPE = ? ";
            }
            if (higherPrio) {
                // A line ranks higher when its order is needed earlier, or on the same date when
                // its line id is lower, so equal dates still give a strict order between lines.
                sqlStatement +=
                        " AND (A.NEEDEDDATE < ? OR (A.NEEDEDDATE = ? AND B.WORKORDERLINE_ID < ?)) ";
            }
            // The out-of-service filter only applies when the PSPOOS module is licensed; if the
            // module check itself fails, the exception is handled and the filter is left out.
            if (hasPSPOOS) {
                sqlStatement +=
                        " AND (NOT exists\n" + "        (SELECT osp.status\n" +
                        "           FROM outofserviceproduct osp\n" +
                        "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
                        "                T.stockreservationpergrade_id\n" +
                        "            AND osp.sequencenumber =\n" +
                        "                (SELECT max(osp.sequencenumber)\n" +
                        "                   FROM outofserviceproduct osp\n" +
                        "                  WHERE osp.stockreservationpergrade_id =\n" +
                        "                        T.stockreservationpergrade_id)) OR not exists\n" +
                        "        (SELECT sa.oosrestriction_id\n" +
                        "           FROM stockroomoosactions sa\n" +
                        "          WHERE sa.stockroom_id = S.stockroom_id\n" +
                        "            AND sa.oosaction_id =  ?\n" +
                        "            AND sa.oosrestriction_id = ?)) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in the order the placeholders were appended above; the optional
            // groups (stock type, priority, PSPOOS) must keep the same order and conditions as the
            // SQL pieces or every later index shifts.
            int i = 1;
            stmt.setLong(i++, workOrderLineID);
            stmt.setLong(i++, workOrderLineID);
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            // Fixed values bound to the BU-managed stockroom check's following placeholders:
            // DELIVERFROM = 2 and AVAILABILITY <> 4.
            stmt.setLong(i++, 2L);
            stmt.setInt(i++, 4);
            if (!unquelyCoded) {
                stmt.setInt(i++, 1);
            }
            if (higherPrio) {
                stmt.setDate(i++, dateNeeded);
                stmt.setDate(i++, dateNeeded);
                stmt.setLong(i++, workOrderLineID);
            }
            if (hasPSPOOS) {
                // Binds the status for the latest out-of-service record and the stockroom action
                // and restriction ids checked in the NOT EXISTS clauses.
                stmt.setLong(i++,
                             1L);
                stmt.setLong(i++,
                             OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(i++,
                             2L);
            }
            rs = stmt.executeQuery();
            // SUM always returns one row; with no matching reservations it is SQL NULL and getInt
            // yields 0.
            rs.next();
            sum = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sum;
    }

    @Override
    public void updateWorkOrderAvailability(WorkOrder wo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                " UPDATE WORKORDER SET AVAILABILITY  = ?, AVAILABILITYTIMESTAMP = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ?  " +
                "WHERE WORKORDER_ID = ?  ";
            // stmt is still null here, so this close has nothing to release.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            // Availability and its timestamp come from the object; the row timestamp and user are
            // always set from now and the session.
            stmt.setLong(1, wo.getAvailability());
            stmt.setTimestamp(2, wo.getAvailabilityTimestamp());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setLong(5, wo.getID());

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public String getDBColumnNameByIndex(final int columnIndex)
    {
        // Open pick lists for this work order, joined into one value; pick lists with status code
        // 40 or 60 are left out. With Oracle 11.2 compatibility listagg sorts the numbers
        // descending itself, otherwise stragg is used and the inner query carries the order by
        // instead.
        final String sPickListNumber = new StringBuilder()
            .append(" ( SELECT ")
            .append(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)")
            .append(" picklistnumber ")
            .append("  FROM ")
            .append("  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id ")
            .append(" FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S ")
            .append(" WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID")
            .append(" AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID")
            .append(" AND UPPER(PLO.BASELINETABLE)='").append("WORKORDERLINE").append("'")
            .append(" AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE <> '40' AND S.CODE <> '60'")
            .append(" AND PLO.BASELINETYPE=B.ORIGIN")
            .append(" AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID")
            .append(" AND WOL.WORKORDER_ID=B.WORKORDER_ID ")
            .append(isOracle112Compatible() ? "" : "order by picklistnumber desc")
            .append(") x ")
            .append("  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id")
            .append(" group by A.WORKORDER_ID) ")
            .toString();

        // Same subquery as the open pick list column, but keeps only pick lists with status code
        // 60, so the two columns never share a pick list.
        final String sHistPickListNumber = new StringBuilder()
            .append(" ( SELECT ")
            .append(isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)")
            .append(" picklistnumber ")
            .append("  FROM ")
            .append("  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id ")
            .append(" FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S ")
            .append(" WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID")
            .append(" AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID")
            .append(" AND UPPER(PLO.BASELINETABLE)='").append("WORKORDERLINE").append("'")
            .append(" AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE = '60'")
            .append(" AND PLO.BASELINETYPE=B.ORIGIN")
            .append(" AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID")
            .append(" AND WOL.WORKORDER_ID=B.WORKORDER_ID ")
            .append(isOracle112Compatible() ? "" : "order by picklistnumber desc")
            .append(") x ")
            .append("  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id")
            .append(" group by A.WORKORDER_ID) ")
            .toString();

        final String sCustomerRanking = "(select cr.ranking\n" +
                                        "          from customerranking cr\n" +
                                        "         where cr.customerranking_id = customer.customerranking_id)";

        // Plant department code, looked up by the most specific link on the work order: wearer
        // employment first, then distribution point, then customer. Within the first two branches
        // the department's plant department wins and the customer's is the fallback when it is
        // null. With none of the links set the value is an empty string.
        final String sLineNumber = "case\n" +
                                   "         when a.weareremployment_link_id is not null then\n" +
                                   "          coalesce((select pd.code\n" +
                                   "                     from weareremployment  we,\n" +
                                   "                          distributionpoint dip,\n" +
                                   "                          department        d\n" +
                                   "                     left outer join plantdepartment pd\n" +
                                   "                       on d.plantdepartment_id = pd.plantdepartment_id\n" +
                                   "                    where a.weareremployment_link_id =\n" +
                                   "                          we.weareremployment_id\n" +
                                   "                      and we.distributionpoint_id = dip.distributionpoint_id\n" +
                                   "                      and dip.department_id = d.department_id),\n" +
                                   "                   (select pd.code\n" +
                                   "                      from weareremployment  we,\n" +
                                   "                           distributionpoint dip,\n" +
                                   "                           department        d,\n" +
                                   "                           customer          c\n" +
                                   "                      left outer join plantdepartment pd\n" +
                                   "                        on c.plantdepartment_id = pd.plantdepartment_id\n" +
                                   "                     where a.weareremployment_link_id = we.weareremployment_id\n" +
                                   "                       and we.distributionpoint_id = dip.distributionpoint_id\n" +
                                   "                       and dip.department_id = d.department_id\n" +
                                   "                       and d.customer_id = c.customer_id))\n" +
                                   "         when a.distributionpoint_link_id is not null then\n" +
                                   "          coalesce((select pd.code\n" +
                                   "                     from distributionpoint dip, department d\n" +
                                   "                     left outer join plantdepartment pd\n" +
                                   "                       on d.plantdepartment_id = pd.plantdepartment_id\n" +
                                   "                    where a.distributionpoint_link_id =\n" +
                                   "                          dip.distributionpoint_id\n" +
                                   "                      and dip.department_id = d.department_id),\n" +
                                   "                   (select pd.code\n" +
                                   "                      from distributionpoint dip, department d, customer c\n" +
                                   "                      left outer join plantdepartment pd\n" +
                                   "                        on c.plantdepartment_id = pd.plantdepartment_id\n" +
                                   "                     where a.distributionpoint_link_id =\n" +
                                   "                           dip.distributionpoint_id\n" +
                                   "                       and dip.department_id = d.department_id\n" +
                                   "                       and d.customer_id = c.customer_id))\n" +
                                   "         when a.customer_link_id is not null then\n" +
                                   "          (select pd.code\n" +
                                   "             from customer c\n" +
                                   "             left outer join plantdepartment pd\n" +
                                   "               on c.plantdepartment_id = pd.plantdepartment_id\n" +
                                   "            where a.customer_link_id = c.customer_id)\n" +
                                   "         else\n" +
                                   "          ''\n" +
                                   "       end";

        // Prefers dept2 over dept1; the trailing null only makes the all-null result explicit.
        final String sDepartmentNumber = "coalesce(dept2.departmentnumber, dept1.departmentnumber, null)";
        final String sDepartmentName = "coalesce(dept2.description, dept1.description, null)";

        // Sum of substitute quantities over all lines; yields null, not zero, when the work order
        // has no lines.
        final String sSubstitutes = "(select sum(wol.QUANTITYSUBSTITUTE)\n" +
                                    "          from workorderline wol\n" +
                                    "         where wol.workorder_id = a.workorder_id)";

        // Maps a grid column index to the SQL expression used for it. Indexes are not contiguous
        // and unknown indexes fall to the default, so a new column needs its own case here.
        switch (columnIndex)
        {
            // An empty string is returned for any index without a mapping.
            default:    return "";
            case 123:   return "a.deliverfrom";
            case 120:   return "C.FIRSTNAME";
            // Yields 1 when any line of the work order has a modification, otherwise null;
            // distinct keeps the subquery to a single row.
            case 115:   return "(select distinct 1\n" +
                               "  from WORKORDERLINE WOL, WORKORDERLINEMODIFICATION WOLM\n" +
                               " where WOL.WORKORDERLINE_ID = WOLM.WORKORDERLINE_ID\n" +
                               "   and WOL.WORKORDER_ID = A.WORKORDER_ID)";
            case 114:   return "A.INTERNALSHIPPINGDATE";
            case 113:   return "pohop.purchasecategory";
            case 112:   return "pohop.prioritycolor";
            // Description of the purchase order priority in the session language.
            case 111:   return getCFsDescriptionSubSelect("poh.orderpriority_id","orderpriority", ""+getSession().getCurrentLanguage().getID());

            case 110:   return "pohop.prioritycode";
            case 109:   return "pohop.sequencenumber";
            case 107:   return "A.APPROVEDBYCUSTOMER";

		    case 106:   return sHistPickListNumber;
		    case 95:   	return "A.ADDEDTOITEMPICKINGPOOL";
		    case 94:   	return "A.OPPORTUNITY";
		    case 93:	return getCFsDescriptionSubSelect("A.communicationmethod_id", "communicationmethod", ""+getSession().getCurrentLanguage().getID());
		    case 92:   	return "(select cm.code from communicationmethod cm where cm.communicationmethod_id = a.communicationmethod_id)";
		    case 89:   	return "(select cp.contactpersonnumber from contactperson CP where a.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)";
		    case 88:   	return "(select cp.name from contactperson CP where a.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)";
		    case 87:   	return getCFsDescriptionSubSelect("A.shipmenttype_id", "shipmenttype", ""+getSession().getCurrentLanguage().getID());
		    case 86:   	return "(select st.code from shipmenttype st where st.shipmenttype_id = a.shipmenttype_id)";
		    case 85:	return getCFsDescriptionSubSelect("A.deliveryterm_id","deliveryterm", ""+getSession().getCurrentLanguage().getID());
		    case 84:   	return "(select dt.code from deliveryterm dt where dt.deliveryterm_id = a.deliveryterm_id)";
            case 83:    return "(select debtor.customernumber from customer debtor where debtor.customer_id = a.debtor_id)";
            case 82:    return "(select debtor.name from customer debtor where debtor.customer_id = a.debtor_id)";
            case 80:    return "(select bu.code from businessunit bu where bu.businessunit_id = a.internalprocessingbu_id)";

            case 1:  	return "s.code";
            case 21:	return "a.billtocustomerrelated";
            case 28:	return "a.availability";
            // On tabs 0 and 1 this column shows the deliver-from value; on other tabs it returns
            // null.
            case 13:	return (getTabNr() == 0 || getTabNr() == 1)
                               ? "A.deliverfrom"
                               : null;
            case 39: 	return "pld.code";
            case 40: 	return "pld.description";
            case 41: 	return "a.creationuser_id";
            case 17: 	return "a.entrydate";
            case 42: 	return "a.webuser";
            case 14: 	return "a.ordered";
            case 5: 	return "r.description";
            case 29:	return sSubstitutes;
            case 19: 	return "a.completiondate";
            case 12: 	return "A.TIMESTAMP";
            case 76: 	return sLineNumber;
            case 9: 	return sDepartmentNumber;
            case 75: 	return "A.SLADELIVERYDATE";
            case 10: 	return sDepartmentName;
            case 77:   	return "A.RESERVATIONTIMESTAMP";
            case 45:    return sPickListNumber;
            case 43:	return "a.replacement";
            case 7: 	return "customer.customernumber";
            case 78: 	return "(select WORN.REFERENCENUMBER from woreferencenumber WORN where WORN.woreferencenumber_id = a.woreferencenumber_id)";
            case 79: 	return "(select WORN.DESCRIPTION from woreferencenumber WORN where WORN.woreferencenumber_id = a.woreferencenumber_id)";
            // Needed date is returned only outside tabs 0 and 1; there it returns null.
            case 2: 	return (getTabNr() == 0 || getTabNr() == 1)
                               ? null
                               : "A.neededdate";
            case 11: 	return "A.SYSTEMUSER_ID";
            case 73: 	return "(select t.code from truck t where t.truck_id = a.truck_id )";
            case 74: 	return "(select T.DESCRIPTION from truck t where t.truck_id = a.truck_id )";
            case 20: 	return "a.customerowned";
            case 27: 	return "A.REMARK";
            case 15: 	return "a.referencenumber";
            case 18: 	return "a.requestdate";
            // Driving day description of the route, in the session language.
            case 6: 	return getCFsDescriptionSubSelect("r.drivingday_id","day", ""+getSession().getCurrentLanguage().getID());
            case 65: 	return "B.WEARERNAME";
            case 71: 	return "E.EMPLOYEENUMBER";
            case 64: 	return "B.WEARERNUMBER";
            case 72: 	return "E.NAME";
            case 56:    return "movedWE.wearername";
            case 55:    return "movedWE.wearernumber";
            case 57:    return "movedCust.customernumber";
            case 69: 	return "A.EXPORTDATE";
            case 68: 	return "A.EXPORTED";
            case 33: 	return "stm.code";
            case 34: 	return "stm.description";
            case 4: 	return "r.routenumber";
            case 38: 	return "A.STARTRENTDATE";
            case 37: 	return "A.STARTRENTFROM";
            case 50: 	return "bu3.code";
            case 31: 	return "(select bu2.code from businessunit bu2 where bu2.businessunit_id = a.invoicebusinessunit_id)";
            case 26: 	return "(select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id)";
            case 24: 	return "A.emblempicklistprinted";
            case 46: 	return "A.LASTPRINTED_DATE";
            case 47: 	return "A.LASTPRINTEDSYSTEMUSER_ID";
            case 44: 	return "a.workorderprinted";
            case 23: 	return "A.labelsprinted";
            case 54: 	return "A.AVAILABILITYTIMESTAMP";
            case 22: 	return "a.allowphasedelivery";
            case 53: 	return "a.expressorder";
            case 52: 	return "a.fixedstockroom";
            case 67: 	return "A.AXAPTAVKONR";
            case 63: 	return sCustomerRanking;
            case 51: 	return "pl.code";
            case 62: 	return "opr.prioritycolor";
            case 60:	return getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID","orderpriority", ""+getSession().getCurrentLanguage().getID());
            case 61: 	return "opr.active";
            case 59: 	return "opr.prioritycode";
            case 58: 	return "opr.sequencenumber";
            case 30: 	return "a.directinvoice";
            case 8: 	return "customer.name";
            // Reason code and its description are returned only outside tabs 0 and 1.
            case 35: 	return (getTabNr() == 0 || getTabNr() == 1)
                               ? null
                               : "(select RC.CODE from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID)";
            case 36: 	return (getTabNr() == 0 || getTabNr() == 1)
                               ? null
                               : getCFsDescriptionSubSelect("A.REASONCODE_ID","REASONCODE", ""+getSession().getCurrentLanguage().getID());
            case 66: 	return "C.remark";
            case 48: 	return "SR.CODE";
            case 49: 	return "SR.NAME";
            case 3: 	return "A.expectedcompletedate";
            // Driver sales is returned only outside tabs 0 and 1.
            case 70: 	return (getTabNr() == 0 || getTabNr() == 1)
                               ? null
                               : "A.DRIVERSALES";
        }
    }

    /**
     * Returns the work orders tied to one stock reservation per grade through their line
     * reservations, restricted to deliver-from 2 and work order status codes 10, 20 and 25. Only
     * the ID of each WorkOrder is filled in. Results are ordered by work order id descending.
     */
    @Override
    @SuppressWarnings("unchecked")
	public ArrayList getWorkOrdersForSRG(final long stokReservationPerGradeID) throws ServerArchipelException
	{
		// The connection belongs to the current transaction and is not closed here; only the
		// result set and statement are.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try
        {
            String sqlString = " select distinct wol.workorder_id "+
                               "from stockreservationpergrade srg, workorderlinereservation wolr, workorderline wol, workorder wo, status s "+
                               " where   srg.stockreservationpergrade_id=wolr.stockreservationpergrade_id "+
                               " and wolr.workorderline_id=wol.workorderline_id "+
                               " and wol.workorder_id=wo.workorder_id "+
                               " and wo.status_id=s.status_id "+
                               " and srg.stockreservationpergrade_id = ? "+
                               " and wo.deliverfrom= 2"+
                               " and s.statustype='WO' "+
                               " and s.code in ('10', '20', '25' ) "+
                               " order by wol.workorder_id desc";
		    stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, stokReservationPerGradeID);
			rs = stmt.executeQuery();
            // The list is created only after the query runs, so a failure before that point leaves
            // it null.
            al = new ArrayList();
			while (rs.next())
			{
				WorkOrder wo = new WorkOrder();
				wo.setID(rs.getLong(1));
				al.add(wo);
			}
			return al;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// On any exception the handler is called and the list built so far is returned: null
			// if the query failed, possibly partial if reading rows failed.
			return al;
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
	}

  private java.util.ArrayList getResultWOForDynamicGetCollection(SelectionCriteria sc, 
                                                                 boolean onlyApproved, 
                                                                 boolean hasAxapta, 
                                                                 int tabNr) throws
    ServerArchipelException
  {

    java.util.ArrayList rsList = new java.util.ArrayList();

    // To hold values
    String stmp;

    try
    {

      SelectionCriteria.ConditionObject co;
      
      boolean priorityUsedAsSelectionCriteria = false;
      boolean routeUsedAsSelectionCriteria = false;


      // Get Selectiondates from SC and remove them for further processing.
      if (sc != null)
      {
        co = sc.getConditionForField("retrieveDataOption");
        if (co != null)
        { // set retrieveDataOption and remove it from SC
          setRetrieveDataOption( ( (Byte) (co.value)).byteValue());
          sc.removeCondition(co);
        }

        co = sc.getConditionForField("selectDate");
        if (co != null)
        { // set dateSelect and remove it from SC
          setDateSelect(( (Integer) (co.value)).intValue());
          sc.removeCondition(co);
        }

        co = sc.getConditionForField("selectDateFrom");
        if (co != null)
        { // set dateFrom and remove it from SC
          setDateFrom( (Date) (co.value));
          sc.removeCondition(co);
        }

        co = sc.getConditionForField("selectDateTo");
        if (co != null)
        { // set dateTo and remove it from SC
          setDateTo( (Date) (co.value));
          sc.removeCondition(co);
        }
      }


      StringBuffer sqlStatement = new StringBuffer();

      sqlStatement.append(" from workorder A"+ 
        "         left outer join EMPLOYEE E on E.EMPLOYEE_ID =  A.DRIVEREMPLOYEE_ID"+ 
        "         left outer join stockroom sr on sr.stockroom_id = a.processingstockroom_id "+
        " \t\t\t\tjoin businessunit bu3 on bu3.businessunit_id = sr.managedbybu_id"+
        " \t\t\t\tjoin plant pl on bu3.plant_id = pl.plant_id"+ 

         "         left outer join systemuser approvalu on approvalu.systemuser_id = a.approvaluser_id"+
        "         left outer join systemuser sysu on sysu.systemuser_id = a.creationuser_id"+
        "         left outer join weareremployment_link B \n"+ 
        "                    on B.WEAREREMPLOYMENT_LINK_ID = \n"+  
        "                      A.weareremployment_link_id "  );

       // Show priority only if used as selection criteria or requested as column
       if (sc != null) {
         priorityUsedAsSelectionCriteria = sc.getConditionForField("PRIORITY_CODE") != null
                                                             || sc.getConditionForField("SEQUENCENUMBER") != null;
       }
       if (priorityUsedAsSelectionCriteria || sc.getVisibleColumns().contains(58) || sc.getVisibleColumns().contains(61)
           || sc.getVisibleColumns().contains(59) || sc.getVisibleColumns().contains(62)
           || sc.getVisibleColumns().contains(60)) {
         sqlStatement.append(" LEFT OUTER JOIN orderpriority opr ON opr.orderpriority_id = a.orderpriority_id ");
       }
      // Internal PO order priority
      boolean poPriorityUsedAsSelectionCriteria = (sc != null) ? 
        sc.getConditionForField("INTERNAL_PO_PRIORITY_CODE") != null 
            || sc.getConditionForField("INTERNAL_PO_PRIORITY_NUMBER") != null: false;
      if(poPriorityUsedAsSelectionCriteria || sc.getVisibleColumns().contains(109)
              || sc.getVisibleColumns().contains(110)
              || sc.getVisibleColumns().contains(111)
              || sc.getVisibleColumns().contains(112)
              || sc.getVisibleColumns().contains(113))
      {
          sqlStatement.append(" left join purchaseorderheader poh on to_char(poh.purchaseordernumber) = A.Referencenumber "
              + " left join orderpriority pohop on pohop.orderpriority_id = poh.orderpriority_id ");
       }
      // Route
       if (sc != null) {
         // check if the route or driving day is used as selection criteria
         routeUsedAsSelectionCriteria = sc.getConditionForField("ROUTENUMBER") != null
                                                             || sc.getConditionForField("DRIVINGDAY") != null;
       }
       if (routeUsedAsSelectionCriteria || sc.getVisibleColumns().contains(4) || sc.getVisibleColumns().contains(5)|| sc.getVisibleColumns().contains(6)) {
       sqlStatement.append("  left outer join route r on r.route_id = A.route_id ");
      }
      
      // Customer Links
      if(sc.getVisibleColumns().contains(8)  || sc.getVisibleColumns().contains(7)
               || sc.getVisibleColumns().contains(20)
               || sc.getVisibleColumns().contains(15)
               || sc.getVisibleColumns().contains(33)
               || sc.getVisibleColumns().contains(34)
               || sc.getVisibleColumns().contains(63)) {
          sqlStatement.append(
                 "   left outer join customer on customer.customer_id = A.customer_link_id"+
                 "         left outer join serviceteam stm on stm.serviceteam_id = customer.serviceteam_id ");
      }
      
      // Wearer
      if(sc.getVisibleColumns().contains(65) || sc.getVisibleColumns().contains(120)
              || sc.getVisibleColumns().contains(64)
              || sc.getVisibleColumns().contains(66)
              || getTabNr() == 3) {
          sqlStatement.append("   left outer join weareremployment BB on BB.WEAREREMPLOYMENT_ID = A.weareremployment_link_id "
            + "\t\tleft outer join wearer C on C.wearer_id = BB.wearer_id"); 
      }
      
     if (sc != null && (sc.getVisibleColumns().contains(39) || sc.getVisibleColumns().contains(40))) {
     sqlStatement.append("        left outer join plantdepartment pld on a.plantdepartment_id = pld.plantdepartment_id ");
     }

    
      // department
      if (sc.getVisibleColumns().contains(32) || sc.getVisibleColumns().contains(9)
              ||  sc.getVisibleColumns().contains(10)
              ||  getTabNr() == 3)
      {
          sqlStatement.append("    left outer join distributionpoint_link dpoint on dpoint.distributionpoint_link_id = A.distributionpoint_link_id "
              + "    left outer join distributionpoint p on p.distributionpoint_id = dpoint.distributionpoint_id "    
              + "\t\t left outer join department dept2 on dept2.department_id = p.department_id"
              );
      }
     
      // Department related to wearer
      if (sc.getVisibleColumns().contains(9)
              || sc.getVisibleColumns().contains(10)
              || sc.getVisibleColumns().contains(64)
              || sc.getVisibleColumns().contains(65)
              || sc.getVisibleColumns().contains(120)
              || sc.getVisibleColumns().contains(66)) {
          sqlStatement.append("    left outer join weareremployment_link wel on wel.weareremployment_link_id = A.weareremployment_link_id "
              + "    left outer join distributionpoint_link dp_link on dp_link.distributionpoint_link_id = wel.distributionpoint_link_id "
              + "\t\t left outer join distributionpoint dp1 on dp1.distributionpoint_id = dp_link.distributionpoint_id "
              + "\t\t left outer join department dept1 on dept1.department_id = dp1.department_id "
              );
      }
     
      if(sc.getVisibleColumns().contains(57)||sc.getVisibleColumns().contains(56)||sc.getVisibleColumns().contains(55))
      {
          sqlStatement.append("left outer join WEAREREMPLOYMENT_LINK MOVEDWE\n" +
"    on MOVEDWE.WEAREREMPLOYMENT_LINK_ID = A.MOVEDWEAREREMPLOYMENTLINK_ID\n" +
"  left outer join DISTRIBUTIONPOINT DP\n" +
"    on DP.DISTRIBUTIONPOINT_ID = MOVEDWE.DISTRIBUTIONPOINT_LINK_ID\n" +
"  left outer join DEPARTMENT D\n" +
"    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
"  left outer join CUSTOMER MOVEDCUST\n" +
"    on MOVEDCUST.CUSTOMER_ID = D.CUSTOMER_ID");
      }
        sqlStatement.append("      , status s where A.status_id = s.status_id and s.statustype = 'WO' ");


    // add the selection criteria for the business unit
    sqlStatement.append(" and " +
                        ( (getRetrieveDataOption() == 0) || (getRetrieveDataOption() == 2)
                        ? "a.businessunit_id = ? " : 
                         "  A.BUSINESSUNIT_ID = any\n" +
      " (select SSBU.BUSINESSUNIT_ID\n" +
      "          from STOCKROOMSSERVICINGBU SSBU, STOCKROOM SR2\n" +
      "         where SSBU.STOCKROOM_ID = SR2.STOCKROOM_ID\n" +
      "           and SR2.MANAGEDBYBU_ID = ?) and A.PROCESSINGSTOCKROOM_ID = any\n" +
      " (select STOCKROOM.STOCKROOM_ID\n" +
      "          from STOCKROOM\n" +
      "         where STOCKROOM.MANAGEDBYBU_ID = ?)"
                           ));

      String selectDateFilter = "";
      switch (getDateSelect()) {
        case 2:
          selectDateFilter = " and ? <= A.entryDate and A.entryDate <= ? ";
          break;
        case 3:
          selectDateFilter = " and ? <= A.neededDate and A.neededDate <= ? ";
          break;
        case 4:
          selectDateFilter = " and ? <= A.requestDate and A.requestDate <= ? ";
          break;
        case 5:
          selectDateFilter = " and ? <= A.internalShippingDate and A.internalShippingDate <= ? ";
          break;
        case 6:
          selectDateFilter = " and ? <= A.expectedCompleteDate and A.expectedCompleteDate <= ? ";
          break;
      }

      sqlStatement.append(selectDateFilter);

      ArrayList statusIn = new ArrayList();      // to hold all "IN" statuses
      ArrayList statusNotIn = new ArrayList();   // to hold all "NOT IN" statuses
      ArrayList originIn = new java.util.ArrayList();    // to hold all "IN" origins
      ArrayList originNotIn = new java.util.ArrayList(); // to hold all "NOT IN" origins

      if (onlyApproved)
      {
        statusNotIn = addValueToArray(statusNotIn, "05", null);
        originNotIn = addValueToArray(originNotIn, 7, null);
      }
      else // !onlyApproved
      { // tab 7 shows only the orders approved by the customer
        if (tabNr == 7)
        {
          statusIn = addValueToArray(statusIn, "05", statusNotIn);
          sqlStatement.append(" and A.approvedbycustomer = 1");
        }
        else
        {
          statusIn = addValueToArray(statusIn, "05", statusNotIn );
          sqlStatement.append(" and A.approvedbycustomer != 1");
        }

        // check that the current user has access to the business units of the WO
        sqlStatement.append(" and exists (select d.businessunit_id from businessunitsperusergroup d ,systemuser e where  d.businessunit_id = a.businessunit_id and d.usergroup_id = e.usergroup_id and e.systemuser_id = ? )");

      } // endif !onlyApproved







      java.util.ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew", "10", true);
      java.util.ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress", "20", false);
      java.util.ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress", "15", true);
      java.util.ArrayList statusesWithPriority = getStatusStrFromCondition(sc, "statuswithpriority", "25", true);
      java.util.ArrayList statusesComplete = getStatusStrFromCondition(sc, "statuscomplete", "30", true);
      java.util.ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled", "40", true);

      if (statusesNew != null)
      { // Add in/not in to arrays
        if (! (statusesNew.get(1)).equals(""))
          statusNotIn = addValueToArray(statusNotIn, "10", null);
        if (! (statusesNew.get(0)).equals(""))
          statusIn = addValueToArray(statusIn, "10", statusNotIn);
      }

      if (statusesInProgress != null)
      { // Add in/not in to arrays
        if (! (statusesInProgress.get(1)).equals(""))
          statusNotIn = addValueToArray(statusNotIn, "20", null);
        if (! (statusesInProgress.get(0)).equals(""))
          statusIn = addValueToArray(statusIn, "20", statusNotIn);
      }

      if (statusesPicked != null)
      { // Add in/not in to arrays
        if (! (statusesPicked.get(1)).equals(""))
          statusNotIn = addValueToArray(statusNotIn, "15", null);
        if (! (statusesPicked.get(0)).equals(""))
          statusIn = addValueToArray(statusIn, "15", statusNotIn);
      }

      if (statusesWithPriority != null)
      { // Add in/not in to arrays
        if (! (statusesWithPriority.get(1)).equals(""))
          statusNotIn = addValueToArray(statusNotIn, "25", null);
        if (! (statusesWithPriority.get(0)).equals(""))
          statusIn = addValueToArray(statusIn, "25", statusNotIn);
      }

      if (statusesComplete != null)
      { // Add in/not in to arrays
        if (! (statusesComplete.get(1)).equals(""))
          statusNotIn = addValueToArray(statusNotIn, "30", null);
        if (! (statusesComplete.get(0)).equals(""))
          statusIn = addValueToArray(statusIn, "30", statusNotIn);
      }

      if (statusesCancelled != null)
      { // Add in/not in to arrays
        if (! (statusesCancelled.get(1)).equals(""))
          statusNotIn = addValueToArray(statusNotIn, "40", null);
        if (! (statusesCancelled.get(0)).equals(""))
          statusIn = addValueToArray(statusIn, "40", statusNotIn);
      }

      // For all elements in the NOT IN list, remove the code from the IN list if it exists.
      if (statusNotIn != null && statusNotIn.size() > 0 &&
          statusIn != null && statusIn.size() > 0)
      {
        for (int i = 0; i < statusNotIn.size(); i++)
        {
          int index = statusIn.indexOf(statusNotIn.get(i));
          if (index >= 0)
          {
            statusIn.remove(index);
          }
        }

      }

      // Add the status to the where statement.
      if (statusIn != null && statusIn.size() > 0)
      { // If there are statuses, then write then in a IN statement
        sqlStatement.append(" AND s.code in ( ");
        for (int i = 0; i < statusIn.size(); i++)
        { // Loop through the list
          sqlStatement.append("'" + statusIn.get(i) + "'" + ", ");
        }
        sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).
            append(") ");

      }
      else    // statusIn.size == 0
      {
        // There are only the NOT IN statuses then write them in the NOT IN section
        if (statusNotIn != null && statusNotIn.size() > 0)
        {
          // If there are statuses, then write then in a NOT IN statement
          sqlStatement.append(" AND s.code not in ( ");
          for (int i = 0; i < statusNotIn.size(); i++)
          { // Loop through the list
            sqlStatement.append("'" + statusNotIn.get(i) + "'" + ", ");
          }
          sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).
              append(") ");
        } // end if statusNotIn

      }


      SelectionCriteria.ConditionObject codept = null, cosubst = null;

      // Ini exists substitutes
      setExistSubst(0);

      // Check filterCriteria on specific conditions and change sqlStatement accordingly.
      if (sc != null)
      {
        // Stockroom select
        co = sc.getConditionForField("stockroomsel");
        if (co != null)
        {
          long stockRoomID = (Long) co.value;
          sqlStatement.append(" and a.processingstockroom_id=" + stockRoomID + " ");
          sc.removeCondition(co);
        }

        // No stockdelievery
        co = sc.getConditionForField("nostockdeliv");
        if (co != null)
        { // all that are not on origin list: stockdelivery
          originNotIn = addValueToArray(originNotIn, 8, null);
          originNotIn = addValueToArray(originNotIn, 9, null);

          sc.removeCondition(co);
        }

        // Only stock delivery. (If both removed, then sqlstament originNotIn  and originIn should handle that situation.)
        co = sc.getConditionForField("stockdeliv");
        if (co != null)
        {
          // Need to remove also origins which have 
          // a weareremployment link id present
          sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0)"); 
          originIn = addValueToArray(originIn, 8, originNotIn);
          originIn = addValueToArray(originIn, 9, originNotIn);
          sc.removeCondition(co);
        }

        // All garments
        co = sc.getConditionForField("allgarmsel");
        if (co != null)
        { // only orders linked to a wearer or with origin 6
          sqlStatement.append(" and  nvl2(A.WEAREREMPLOYMENT_LINK_ID , 6, A.ORIGIN ) = 6");
          sc.removeCondition(co);
        } // endif allgarmsel

        // customer select
        co = sc.getConditionForField("custsel");
        if (co != null)
        {
                sqlStatement.append(" and( a.customer_link_id = ? or "
            + " dept2.customer_id =  ? )");
        }
        
        //poolorders
        //that is without weareremploymentlinkid and the origin != 6,7, 12
        co = sc.getConditionForField("poolselection");
        if(co != null){
            sqlStatement.append(" and   (a.weareremployment_link_id is null and (a.origin not in ( 6 , 7 , 12))) ");
            sc.removeCondition(co);
        }
        // stockReplenishmentOrders: without weareremploymentlinkid and origin 12
        co = sc.getConditionForField("stockReplenishmentSelection");
        if(co != null){
            sqlStatement.append(" and (a.weareremployment_link_id is null and a.origin = 12) ");
            sc.removeCondition(co);
        }

        codept = sc.getConditionForField("wo_deptnumber");
        stmp = "";
        if (codept != null)
        {
            // filter "delivering department number" and "department number" with "or" 
            // if both delivering department and tabulation are shown in the table, the filter would be a bit confusing for the user
            // that is why filter both with "OR"
            stmp = " AND ( ";
            stmp += getOneWhereClause("wo_deptnumber", "dept1.departmentnumber", codept.relOperator, codept.value.toString());
            if (codept.relOperator == 13 || codept.relOperator == 14) 
            {
                stmp += " AND ";
            }
            else
            {
                stmp += " OR ";
            }
            stmp += getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", codept.relOperator, codept.value.toString());
            stmp += " ) ";
          sc.removeCondition(codept);
          sqlStatement.append(stmp);
        }

        codept = sc.getConditionForField("wo_deptname");
        stmp = "";
        if (codept != null)
        {
            // filter "delivering department description" and "department description" with "or" 
            // if both delivering department and tabulation are shown in the table, the filter would be a bit confusing for the user
            // that is why filter both with "OR"
            stmp = " AND ( ";
            stmp += getOneWhereClause("wo_deptname", "dept1.description", codept.relOperator, ("'" + codept.value.toString().replace("'", "''") + "'"));
            if (codept.relOperator == 13 || codept.relOperator == 14) 
            {
                stmp += " AND ";
            }
            else
            {
                stmp += " OR ";
            }
            stmp += getOneWhereClause("wo_deptname", "dept2.description", codept.relOperator, ("'" + codept.value.toString().replace("'", "''") + "'"));
            stmp += " ) ";
          sc.removeCondition(codept);
          sqlStatement.append(stmp);
        }

        cosubst = sc.getConditionForField("existSubstitutes");
        if (cosubst != null)
        {

          if (cosubst.value.toString().equals("Y"))
          {
            setExistSubst(1);
          }
          if (cosubst.value.toString().equals("N"))
          {
            setExistSubst(2);
          }
          sc.removeCondition(cosubst);
        }


        // Driving day filter: match the day description in the current language
        co = sc.getConditionForField("DRIVINGDAY");
        if (co != null)
        { 
            sqlStatement.append(" AND R.DRIVINGDAY_ID IN (SELECT DAY_ID FROM DAY_DESC WHERE UPPER(DESCRIPTION)  LIKE UPPER('" + co.value.toString().replace("'", "''") + "%') AND LANGUAGE_ID = " + this.getSession().getCurrentLanguage().getID() + " )");
            sc.removeCondition(co);
        }      
      
        // collect the origin conditions into the in/not in lists
        Iterator it = sc.getConditions().iterator();
        ArrayList toRemove = new ArrayList();

       
        while (it.hasNext())
        {
          co = (SelectionCriteria.ConditionObject)(it.next());
          // collect in/notin origins
          if (co.field.equals("origin")
              && co.boolOperator == 9)
          {
            if (co.relOperator == 1)
            {
              originIn = addValueToArray(originIn, co.value.toString(), null);
              toRemove.add(co);
            }
            if (co.relOperator == 2)
            {
              originNotIn = addValueToArray(originNotIn, co.value.toString(), originIn);
              toRemove.add(co);
            }
          } // endif origin filter collect

        } // endwhile

        // Remove the collected origins from the conditionlist.
        if (toRemove != null && toRemove.size() > 0)
        {
          it = toRemove.iterator();
          while (it.hasNext())
          {
            sc.removeCondition( (SelectionCriteria.ConditionObject) (it.next()));
          }
        }


        // For all elements in the NOT IN list, remove the code from the IN list if it exists.
        if (originNotIn != null && originNotIn.size() > 0 &&
            originIn != null && originIn.size() > 0)
        {
          for (int i = 0; i < originNotIn.size(); i++)
          {
            int index = originIn.indexOf(originNotIn.get(i));
            if (index >= 0)
            {
              originIn.remove(index);
            }
          }

        }

        // Add the origins to the where statement.
        if (originIn != null && originIn.size() > 0)
        { // If there are code, then write then in a IN statement
          sqlStatement.append(" AND a.origin in ( ");
          for (int i = 0; i < originIn.size(); i++)
          { // Loop through the list
            sqlStatement.append(originIn.get(i) + ", ");
          }
          sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).
              append(") ");
        }
        else    // originIn.size == 0
        {
          // There are only the NOT IN codes then write them in the NOT IN section
          if (originNotIn != null && originNotIn.size() > 0)
          {
            // If there are codes, then write then in a NOT IN statement
            sqlStatement.append(" AND a.origin not in ( ");
            for (int i = 0; i < originNotIn.size(); i++)
            { // Loop through the list
              sqlStatement.append(originNotIn.get(i) + ", ");
            }
            sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).
                append(") ");
          } // end if originNotIn

        }

        // Check for the picklist information
        co = sc.getConditionForField("pl.picklistnumber");
        if (co != null)
        {
          sqlStatement.
              append(" AND 0 < " +
                     "(select count(1) " +
                     "          from workorderline      wol, " +
                     "               picklistlineorigin plo, " +
                     "               picklistline       pll, " +
                     "               picklist           pl " +
                     "         where PL.PICKLIST_ID = PLL.PICKLIST_ID " +
                     "           AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
                     "           AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' " +
                     "           AND PLO.BASELINETYPE = A.ORIGIN " +
                     "           AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
                     "           AND WOL.WORKORDER_ID = A.WORKORDER_ID ");
          sqlStatement.
              append(" AND " +
                     getOneWhereClause("pl.picklistnumber", "pl.picklistnumber", co.relOperator,
                                       co.value.toString()) + ")");
          sc.removeCondition(co);
        }
        // ADDEDTOITEMPICKINGPOOL
        co = sc.getConditionForField("ADDEDTOITEMPICKINGPOOL");
        if (co != null)
        {
            sqlStatement.append(" AND " +
                        getOneWhereClause(
                                    "ADDEDTOITEMPICKINGPOOL", 
                                    "A.ADDEDTOITEMPICKINGPOOL", 
                                    co.relOperator,
                                    (("Y").equals(co.value.toString()) ? "1" : "0")
                                    )  ) ;
          sc.removeCondition(co);
        }
      } // end if sc != null

      // Leave the custsel condition out of the generic where clause, it is handled above.
          SelectionCriteria copySC = null;
          Object osc = sc.makeCopy();
          if(osc instanceof SelectionCriteria)
          {
            copySC = (SelectionCriteria) osc;
          }
          if (copySC != null &&copySC.getConditionForField("custsel") != null)
          {
            copySC.removeCondition(sc.getConditionForField("custsel"));
          }

      String sqlWhere = getSQLWhere(copySC);
      if (sqlWhere != null)
      {
        sqlStatement.append(" AND " + sqlWhere);
      }


      rsList.add(sqlStatement.toString()); // keep the result of the query for later use.

      if(sqlWhere != null)
          rsList.add(sqlStatement.toString());
      return rsList;

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc, boolean onlyApproved, boolean hasAxapta, int tabNr)
			throws ServerArchipelException {
		setTabNr(tabNr);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Long poNumber = 0L;
		boolean showWOlinkedPO = false;
		boolean hasWearerWeb = false;
		// A failed module lookup is logged and counts as the module being absent. That decides how
		// the approved-by-customer filter is mapped below.
		try {
			hasWearerWeb = AppServer.getInstance().hasModule("WEARERWEB");
		} catch (Exception ex) {
			hasWearerWeb = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try {
			// The PONumber condition is removed from the criteria before the SQL is built, so the
			// generic where-clause never sees it. It comes back as the explicit subquery appended
			// further down.
			if (sc.getConditionForField("PONumber") != null) {
				poNumber = (Long) sc.getConditionForField("PONumber").value;
				showWOlinkedPO = true;
				sc.removeCondition(sc.getConditionForField("PONumber"));

			}
			// The base statement is built with the tab number as it is at this point. Tab 7 is
			// only reset to 0 after this call.
			ArrayList SQLs = getResultWOForDynamicGetCollection(sc, onlyApproved, hasAxapta, getTabNr());
			String sqlStatement = (String) SQLs.get(0);

			// After this reset, tab 7 reads as tab 0 everywhere below, both for the fixed columns
			// and for the row mapping. So the checks for tab 7 further down cannot match in this
			// method.
			if (tabNr == 7) {
				setTabNr(0);
			}
			long customerID = -999;
			// The custsel condition is taken out so the generic binding skips it. Its customer ID
			// is bound by hand later, once for each of its two placeholders.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("custsel");

			if (co != null) {
				customerID = (Long) co.value;
				sc.removeCondition(co);
			}

			// The approved-by-customer filter arrives as the text "true" or "false" and is
			// rewritten to the stored numeric state. "true" becomes 2. "false" becomes 1 when the
			// WEARERWEB module is present and 0 otherwise. Mapping rows in column 107 treats only
			// 2 as approved.
			SelectionCriteria.ConditionObject conditionForField = sc.getConditionForField("APPROVEDBYCUSTOMER");
			if (conditionForField != null) {
				if (conditionForField.value.equals("true")) {
					conditionForField.value = "2";
				}
				if (conditionForField.value.equals("false")) {
					if (hasWearerWeb) {
						conditionForField.value = "1";
					} else {
						conditionForField.value = "0";
					}
				}

			}

			// This clause is appended after the base statement and before prepareDynamicSql wraps
			// it. It matches work orders linked to the purchase order by a direct line link, by a
			// link table, or by an emblem line link.
			if (showWOlinkedPO) {
				sqlStatement += "and A.workorder_id in     (select distinct a.workorder_id\n"
						+ "                          from workorder           a,\n"
						+ "                               workorderline       b,\n"
						+ "                               purchaseorderline pol,\n"
						+ "                               purchaseorderheader poh\n"
						+ "                         where a.workorder_id = b.workorder_id\n"
						+ "                           and pol.purchaseorderheader_id =\n"
						+ "                               poh.purchaseorderheader_id\n"
						+ "                           and b.purchaseorderline_id =\n"
						+ "                               pol.purchaseorderline_id\n"
						+ "                           and poh.purchaseordernumber = ?\n"
						+ "                        \n"
						+ "                        UNION\n"
						+ "                        select distinct a.workorder_id\n"
						+ "                          from workorder a, workorderline b\n"
						+ "                          join workorderlinepurchordline wolpol\n"
						+ "                            on b.workorderline_id = wolpol.workorderline_id,\n"
						+ "                         purchaseorderline pol, purchaseorderheader poh\n"
						+ "                         where (a.workorder_id = b.workorder_id)\n"
						+ "                           and pol.purchaseorderheader_id =\n"
						+ "                               poh.purchaseorderheader_id\n"
						+ "                           and wolpol.purchaseorderline_id =\n"
						+ "                               pol.purchaseorderline_id\n"
						+ "                           and poh.purchaseordernumber = ?\n"
						+ "                        UNION\n"
						+ "                        select distinct a.workorder_id\n"
						+ "                          from workorder a, workorderline b\n"
						+ "                          left outer join workorderlineemblem e\n"
						+ "                          left outer join workorderlineemblempoline wolepol\n"
						+ "                            on wolepol.workorderlineemblem_id =\n"
						+ "                               e.workorderlineemblem_id on\n"
						+ "                         e.workorderline_id = b.workorderline_id,\n"
						+ "                         purchaseorderline pol, purchaseorderheader poh\n"
						+ "                         where (a.workorder_id = b.workorder_id)\n"
						+ "                           and pol.purchaseorderheader_id =\n"
						+ "                               poh.purchaseorderheader_id\n"
						+ "                           and pol.purchaseorderline_id =\n"
						+ "                               coalesce(e.purchaseorderline_id,\n"
						+ "                                        wolepol.purchaseorderline_id)\n"
						+ "                           and poh.purchaseordernumber = ? )   ";
			}

			String sqlWhere = getSQLWhere(sc);
			// Each index in these flag arrays stands for an optional select column. Every true
			// flag adds exactly one column to the result set, and the mapping loop reads those
			// columns in the same order.
			boolean[] columns = getVisibleColumns(sc, 124);
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);

			// The fixed columns are always selected and are read first, in this exact order, at
			// the start of each row. The emblem template subselect returns 1 or null; a null reads
			// back as 0 and so means no template.
			String sqlFixedColumns = "A.workorder_id, a.workordernumber, a.processingstockroom_id,  a.origin, a.blocked, a.offer, a.subtype, a.ordered, a.picklistprinted, a.ALLOWPHASEDELIVERY, a.workorderpicked, a.systemuser_id, a.timestamp, a.approvaluser_id, approvalu.username, approvalu.fullname, a.approvaltimestamp, a.EXECUTEDBY, a.STOCKROOMTRANSFERTIMESTAMP, a.INTERNALSHIPPINGDATE, a.WEBORDERAPPROVALUSER, a.WEBORDERAPPROVALDATE ";
			sqlFixedColumns += ",  (select 1\n" + "          from WORKORDERLINE WOL\n"
					+ "         where WOL.WORKORDER_ID = A.WORKORDER_ID\n"
					+ "           and WOL.EMBLEMTEMPLATE_ID is not null\n"
					+ "           and ROWNUM = 1) EMBLEMTEMPLATE ";

			// Tabs other than 0 and 1 add one address column. When none of the address columns 99
			// to 102 are visible, a constant -1 takes its place so the column positions stay the
			// same. A value of -1 maps to no delivery address.
			if (getTabNr() != 0 && getTabNr() != 1) {
				if (sc.getVisibleColumns().contains(102)
						|| sc.getVisibleColumns().contains(99)
						|| sc.getVisibleColumns().contains(100)
						|| sc.getVisibleColumns().contains(101)) {
					sqlFixedColumns += ", " + getAddressSubquery(getTabNr());
				} else {
					sqlFixedColumns += ", -1 as address_id";
				}
			}

			// The remaining fixed columns depend on the tab. Tabs 0 and 1 read driver sales, the
			// reason code with its description in the session language, the needed date and the
			// partial-approval marker. The other tabs read status, business unit, the stockroom
			// picking flags, deliver-from and exported.
			if (getTabNr() != 0 && getTabNr() != 1) {
				sqlFixedColumns += ",A.status_id, s.code, bu3.businessunit_id, sr.registerpickingforworkorder, sr.registerpickingforsalesnote, sr.registerpickingforgeneralpool, sr.registerpickingforcustomerpool, sr.registerpickingforstockdeliver, a.deliverfrom, a.exported\n";
			} else {
				sqlFixedColumns += ", A.DRIVERSALES, a.reasoncode_id, (select RC.CODE from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID), "
						+ getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE",
								"" + getSession().getCurrentLanguage().getID())
						+ ",  (select RC.INVENTORYTRIGGER from reasoncode rc where rc.reasoncode_id = A.REASONCODE_ID), a.neededdate, "
						+ "(select 1 from workorderline wol where wol.workorder_id = a.workorder_id and wol.approvalstatus = "
						+ 2 + " and ROWNUM = 1) partiallyApproved";
			}

			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlFixedColumns,
					"A.workorder_id", this);

			stmt = con.prepareStatement(sqlToExecute);
			// Placeholders are bound strictly in the order their SQL fragments appear: business
			// unit, date range, user profile, customer, generic conditions, the three purchase
			// order numbers, then row-load limits. Adding or moving a fragment without moving its
			// bind here shifts every later parameter.
			int index = 1;

			// Retrieve data options other than 0 and 2 put the current business unit into the SQL
			// twice, so it is bound twice; options 0 and 2 use it once.
			if (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			} else {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			// Date select mode 1 leaves the date range out of the statement, so no from and to
			// dates are bound for it.
			if (getDateSelect() != 1) {
				stmt.setDate(index++, getDateFrom());
				stmt.setDate(index++, getDateTo());
			}
			// The system user profile is bound only when unapproved orders are included; the
			// approved-only statement has no placeholder for it.
			if (!onlyApproved) {
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
			}
			// The value -999 means no customer filter was given. A real customer ID fills two
			// placeholders in the statement.
			if (customerID != -999) {
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, customerID);
			}
			// The generic conditions are bound from the current index, and the index then advances
			// by the number of conditions actually bound, so the purchase order binds that follow
			// land on the right placeholders.
			if (sqlWhere != null) {
				doBindVariables(index, stmt, sc);
				index += sc.getNoOfConditionsUsedToBindVariables();
			}
			// The linked purchase order subquery holds three UNION branches, each with its own
			// placeholder for the order number, so the same number is bound three times.
			if (showWOlinkedPO) {
				stmt.setLong(index++, poNumber); // po number: PONumber
				stmt.setLong(index++, poNumber);
				stmt.setLong(index++, poNumber);
			}
			doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size is only used as the list's starting capacity.
			al = new ArrayList(rs.getFetchSize());
			// count query: only the number of rows is returned
			if (isCountSelect(sc) && rs.next()) {
				al.add(rs.getLong(1));
				return al;
			}

			// Every branch below must advance idx by exactly one for each column its flag added,
			// including branches that store nothing. One missing increment misreads every later
			// column of the row.
			while (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);

				WorkOrder wo = new WorkOrder(id);
				wo.setWorkOrderNumber(rs.getLong(idx++));
				wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
				wo.setOrigin(rs.getInt(idx++));
				wo.setBlocked("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setOffer("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setSubType(rs.getInt(idx++));
				wo.setOrdered("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(idx++)));
				wo.setSystemUserID(rs.getLong(idx++));
				wo.setTimestamp(rs.getTimestamp(idx++));
				// A null approval user skips its name and full name columns, so the reads stay
				// aligned.
				id = rs.getLong(idx++);

				if (!rs.wasNull()) {
					wo.setApprovalUser(new SysUserProfile(id));
					wo.getApprovalUser().setName(rs.getString(idx++));
					wo.getApprovalUser().setFullName(rs.getString(idx++));
				} else {
					idx += 2;
				}
				wo.setApprovalTimestamp(rs.getTimestamp(idx++));
				wo.setExecutedBy(rs.getInt(idx++));
				wo.setStockroomTransferTimeStamp(rs.getTimestamp(idx++));
				wo.setInternalShippingDate(rs.getDate(idx++));
				wo.setWebOrderApprovalUser(rs.getString(idx++));
				wo.setWebOrderApprovalDate(rs.getTimestamp(idx++));
				// A null emblem template value reads as 0 and therefore gives false.
				wo.setHasEmblemTemplate(rs.getInt(idx++) > 0);

				if (getTabNr() != 0 && getTabNr() != 1) {
					id = rs.getLong(idx++);
					// A null address, or the -1 placeholder, gives no delivery address; only a
					// positive ID is loaded.
					if (!rs.wasNull() && id > 0) {
						wo.setDeliveryAddress(new Address(id));
						pdAddress.loadInfo(wo.getDeliveryAddress());
					} else {
						wo.setDeliveryAddress(null);
					}
				}

				if (getTabNr() != 0 && getTabNr() != 1) {
					wo.setDTOStatus(new DTOCodeDesc(rs.getLong(idx++)));
					wo.getDTOStatus().setCode(rs.getString(idx++));
					wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.getProcessingStockRoom().setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.setDeliverFrom(rs.getLong(idx++));
					wo.setExported("Y".equalsIgnoreCase(rs.getString(idx++)));
					// Purchase order info is loaded with one extra lookup per row. A purchase
					// order number of 0 or less counts as having no purchase order.
					wo.setPoh(pdPurchaseOrderHeader.getMinPurchaseOrderInfo(wo.getID()));
					wo.setExistPurchaseOrder(wo.getPoh().getPurchaseOrderNumber() > 0);
				} else {
					wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(idx++)));
					wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
					wo.getReasonCode().setCode(rs.getString(idx++));
					DescriptionObject desc = new DescriptionObject();
					desc.setLanguage(getSession().getCurrentLanguage());
					desc.setDescription(rs.getString(idx++));
					wo.getReasonCode().addDescription(desc);
					wo.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
					wo.setNeededDate(rs.getDate(idx++));
					wo.setPartiallyApproved(rs.getInt(idx++) > 0);
				}

				// This status column is selected on every tab, but only tabs 0 and 1 map it here;
				// the other tabs already read their status among the fixed columns.
				if (extraColumns[0]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						idx++;
					} else {
						wo.setStatus(new Status(rs.getLong(idx++)));
					}
				}
				if (extraColumns[1]) {
					long routeID = rs.getLong(idx++);
					if (!rs.wasNull()) {
						if (getTabNr() != 0 && getTabNr() != 1) {
							wo.setDTORoute(new DTORoute(routeID));
						} else {
							wo.setRoute(new Route(routeID));
						}
					} else {
						if (getTabNr() != 0 && getTabNr() != 1) {
							wo.setDTORoute(null);
						} else {
							wo.setRoute(null);
						}
					}
				}

				// The driving day can only be attached once the route has been read from extra
				// column 1; without a route, the column is skipped.
				if (extraColumns[2]) {
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getRoute() != null)
							wo.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
						else
							idx++;
					}
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTORoute() != null)
							wo.getDTORoute().setDrivingDay(new DTOCodeDesc(rs.getLong(idx++)));
						else
							idx++;
					}
				}
				if (extraColumns[3]) {
					id = rs.getLong(idx++);
					// Because tab 7 has already been reset to 0, the tab 7 check only has an
					// effect if that reset changes.
					if (getTabNr() == 0 || getTabNr() == 1
							|| getTabNr() == 7) {
						if (!rs.wasNull())
							wo.setCustomer(new Customer(id));
						else
							wo.setCustomer(null);
					}
					if (getTabNr() != 0 && getTabNr() != 1
							&& getTabNr() != 7) {
						if (!rs.wasNull())
							wo.setDTOCustomer(new DTONumber(id));
						else
							wo.setDTOCustomer(null);
					}
				}

				if (extraColumns[4]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOServiceTeam(new DTOCodeDesc(rs.getLong(idx++)));
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null) {
							wo.getCustomer().setServiceTeam(new ServiceTeam(rs.getLong(idx++)));
						} else {
							idx++;
						}
					}
				}

				if (extraColumns[5]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTODistributionPoint(new DTOCodeDesc(rs.getLong(idx++)));
					} else {
						wo.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					}
				}
				if (extraColumns[6]) {
					id = rs.getLong(idx++);
					// Only tab 0 uses the domain objects here, so tab 1 gets the DTO form even
					// though it uses domain objects elsewhere.
					if (getTabNr() != 0) {
						if (!rs.wasNull())
							wo.setDTODepartmentPerDistribPoint(new DTONumber(id));
						else
							wo.setDTODepartmentPerDistribPoint(null);
					} else if (wo.getDistributionPoint() != null) {
						if (!rs.wasNull())
							wo.getDistributionPoint().setDepartment(new Department(id));
						else
							wo.getDistributionPoint().setDepartment(null);
					}
				}

				if (extraColumns[7]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull())
							wo.setDTOWearerEmployment(new DTOWearerEmployment(id));
						else
							wo.setDTOWearerEmployment(null);
					} else {
						if (!rs.wasNull())
							wo.setWearerEmployment(new WearerEmployment(id));
						else
							wo.setWearerEmployment(null);
					}
				}
				if (extraColumns[8]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null) {
							if (!rs.wasNull())
								wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(new DTONumber(id));
							else
								wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(null);
						}
					} else {
						if (wo.getWearerEmployment() != null) {
							if (!rs.wasNull())
								wo.getWearerEmployment().setDistributionPoint(new DistributionPoint(id));
							else
								wo.getWearerEmployment().setDistributionPoint(null);
						}
					}
				}

				if (extraColumns[9]) {
					// The department can only be attached when extra columns 7 and 8 produced an
					// employment with a distribution point; otherwise its column is skipped.
					if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null) {
						wo.getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
					} else {
						idx++;
					}
				}
				if (extraColumns[10]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOBusinessUnit(new DTOCodeDesc(id));
						} else {
							wo.setDTOBusinessUnit(null);
						}
					} else {
						if (!rs.wasNull()) {
							wo.setBusinessUnit(new BusinessUnit(id));
						} else {
							wo.setBusinessUnit(null);
						}
					}
				}
				if (extraColumns[11]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull()) {
							wo.setDTOInvoiceBusinessUnit(new DTOCodeDesc(id));
						} else {
							wo.setDTOInvoiceBusinessUnit(null);
						}
					} else {
						if (!rs.wasNull()) {
							wo.setInvoiceBusinessUnit(new BusinessUnit(id));
						} else {
							wo.setInvoiceBusinessUnit(null);
						}
					}
				}

				if (extraColumns[12]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOReasonCode(new DTOReasonCode(rs.getLong(idx++)));
					} else {
						idx++;
					}
				}

				if (extraColumns[13]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOPlantDepartment(new DTOCodeDesc(rs.getLong(idx++)));
					} else {
						wo.setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
					}
				}

				if (extraColumns[14]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						idx++;
					} else {
						if (wo.getProcessingStockRoom() != null) {
							wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(idx++)));
						} else {
							idx++;
						}
					}
				}
				if (extraColumns[15]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null) {
						wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rs.getLong(idx++)));
					} else {
						idx++;
					}
				}
				if (extraColumns[16]) {
					long movedWE = rs.getLong(idx++);
					if (!rs.wasNull()) {
						wo.setMovedWearerEmploymentLink(new WearerEmploymentLink(movedWE));
					} else {
						wo.setMovedWearerEmploymentLink(null);
					}
				}

				if (extraColumns[17]) {
					wo.setOrderPriority(new OrderPriority(rs.getLong(idx++)));
				}
				if (extraColumns[18]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null)
							wo.getDTOWearerEmployment().setDTOWearer(new DTOWearer(rs.getLong(idx++)));
						else
							idx++;
					} else {
						if (wo.getWearerEmployment() != null)
							wo.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
						else
							idx++;
					}
				}
				if (extraColumns[19]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null)
							wo.getDTOWearerEmployment().getDTOWearer().setDateInactive(rs.getDate(idx++));
						else
							idx++;
					} else {
						idx++;
					}
				}
				if (extraColumns[20]) {
					id = rs.getLong(idx++);
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (!rs.wasNull())
							wo.setDTODriverEmployee(new DTONumber(id));
						else
							wo.setDTODriverEmployee(null);
					} else {
						// On tabs 0 and 1 a driver employee object is created even when the column
						// is null, and a null reads back as ID 0.
						if (!rs.wasNull()) {
							wo.setDriverEmployee(new Employee(id));
						} else
							wo.setDriverEmployee(new Employee(id));
					}
				}

				if (extraColumns[21]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						wo.setDTOTruck(new DTOCodeDesc(rs.getLong(idx++)));
					} else {
						wo.setTruck(new Truck(rs.getLong(idx++)));
					}
				}
				if (extraColumns[22]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
					}else {
						wo.setWorkOrderReferenceNumber(null);
					}
				}
				if (extraColumns[23]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setInternalProcessingBU(new BusinessUnit(id));
					}
				}
				if(extraColumns[24]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setDebtor(new Customer(id));
					}
				}
				if(extraColumns[25]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setDeliveryTerms(new DeliveryTerm(id));
					}
				}
				if(extraColumns[26]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setShipmentType(new ShipmentType(id));
					}
				}
				if (extraColumns[27]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setContactPerson(new ContactPerson(id));
					}
				}
				if (extraColumns[28]) {
					id = rs.getLong(idx++);
					if(!rs.wasNull()) {
						wo.setCommunicationMethod(new CommunicationMethod(id));
					}
				}
				if (extraColumns[29]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						wo.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
					}
				}
				// Optional visible columns are read after all the extra columns, in ascending
				// index order. Indexes that have no block here must never add a select column.
				DescriptionObject descObj = new DescriptionObject();
				// Code columns fill in objects created earlier. When the owning object is missing,
				// the value is read over and discarded so the following columns stay aligned.
				if (columns[1]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOStatus() != null) {
						wo.getDTOStatus().setCode(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getStatus() != null) {
						wo.getStatus().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[2]) {
						wo.setNeededDate(rs.getDate(idx++));
					}
				}
				if (columns[3]) { // Expected Complete Date
					wo.setExpectedCompleteDate(rs.getDate(idx++));
				}
				if (columns[4]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTORoute() != null) {
						wo.getDTORoute().setNumber(rs.getInt(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getRoute() != null) {
						wo.getRoute().setRouteNumber(rs.getInt(idx++));
					} else {
						idx++;
					}
				}
				if (columns[5]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTORoute() != null) {
						wo.getDTORoute().setDescription(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getRoute() != null) {
						wo.getRoute().setDescription(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				// The driving day description is read on every path, but it is only attached when
				// a route and its driving day exist.
				if (columns[6]) {
					descObj = new DescriptionObject();
					descObj.setLanguage(getSession().getCurrentLanguage());
					descObj.setDescription(rs.getString(idx++));
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTORoute() != null) {
						wo.getDTORoute().getDrivingDay().addDescription(descObj);
					}
					if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getRoute() != null) {
						wo.getRoute().getDrivingDay().addDescription(descObj);
					}
				}
				if (columns[7]) {
					if ((getTabNr() != 0 && getTabNr() != 1
							&& getTabNr() != 7) && wo.getDTOCustomer() != null) {
						wo.getDTOCustomer().setNumber(rs.getLong(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1
							|| getTabNr() == 7) && wo.getCustomer() != null) {
						wo.getCustomer().setNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				// This block tests tab 0 and 7 rather than 0 and 1, so on tab 1 the name goes to
				// the DTO customer if one is set.
				if (columns[8]) {
					if ((getTabNr() != 0 && getTabNr() != 7)
							&& wo.getDTOCustomer() != null) {
						wo.getDTOCustomer().setName(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 7)
							&& wo.getCustomer() != null) {
						wo.getCustomer().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				// The department number comes from the distribution point when both are present,
				// and from the wearer employment's distribution point otherwise.
				if (columns[9]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null) {
							wo.getDTODepartmentPerDistribPoint().setNumber(rs.getLong(idx++));
						} else if (wo.getDTOWearerEmployment() != null
								&& wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null) {
							wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setNumber(rs.getLong(idx++));
						} else {
							idx++;
						}
					} else {
						if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) {
							wo.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
						} else if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null
								&& wo.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
							wo.getWearerEmployment().getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
						} else {
							idx++;
						}
					}
				}

				if (columns[10]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null) {
							wo.getDTODepartmentPerDistribPoint().setName(rs.getString(idx++));
						} else if (wo.getDTOWearerEmployment() != null
								&& wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null) {
							wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setName(rs.getString(idx++));
						} else {
							idx++;
						}
					} else {
						if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) {
							wo.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
						} else if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null
								&& wo.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
							wo.getWearerEmployment().getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}
				}
				if (columns[11]) {
					wo.setSystemUserID(rs.getLong(idx++));
				}
				if (columns[12]) {
					wo.setTimestamp(rs.getTimestamp(idx++));
				}
				if ((getTabNr() == 0 || getTabNr() == 1)
						&& columns[13]) {
					wo.setDeliverFrom(rs.getInt(idx++));
				}
				if (columns[14]) {
					wo.setOrdered("Y".equalsIgnoreCase(rs.getString(idx++)));
				}

				if (columns[15]) {
					wo.setReferenceNumber(rs.getString(idx++));
				}

				if (columns[17]) {
					wo.setEntryDate(rs.getDate(idx++));
				}

				if (columns[18]) {
					wo.setRequestDate(rs.getDate(idx++));
				}

				if (columns[19]) {
					wo.setCompletionDate(rs.getDate(idx++));
				}
				if (columns[20]) {
					wo.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(idx++)));
				}

				if (columns[21]) {
					wo.setBillToCustomerRelated("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[22]) {
					wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[23]) {
					wo.setLabelsPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[24]) {
					wo.setEmblemPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[26]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOBusinessUnit() != null) {
						wo.getDTOBusinessUnit().setCode(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getBusinessUnit() != null) {
						wo.getBusinessUnit().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[27]) {
					wo.setRemark(rs.getString(idx++));
				}
				if (columns[28]) {
					wo.setAvailability(rs.getInt(idx++));
				}
				if (columns[29]) {
					wo.setExistSubstitutes("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[30]) {
					wo.setDirectInvoice("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[31]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOInvoiceBusinessUnit() != null) {
						wo.getDTOInvoiceBusinessUnit().setCode(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getInvoiceBusinessUnit() != null) {
						wo.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[32]) {
					String desc = rs.getString(idx++);
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTODistributionPoint() != null) {
						wo.getDTODistributionPoint().setDescription(desc);
					}

					if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getDistributionPoint() != null) {
						wo.getDistributionPoint().setDescription(desc);
					}
				}

				if (columns[33]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOServiceTeam() != null) {
							wo.getDTOServiceTeam().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null) {
							wo.getCustomer().getServiceTeam().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}

				}
				if (columns[34]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOServiceTeam() != null) {
							wo.getDTOServiceTeam().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}

					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null) {
							wo.getCustomer().getServiceTeam().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}
				}

				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[35]) {
						if (wo.getDTOReasonCode() != null) {
							wo.getDTOReasonCode().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}
				}
				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[36]) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						wo.getDTOReasonCode();
						if (wo.getDTOReasonCode() != null) {
							wo.getDTOReasonCode().addDescription(descObj);
						}
					}
				}
				if (columns[37]) {
					wo.setStartRentFrom(rs.getInt(idx++));
				}
				if (columns[38]) {
					wo.setStartRentDate(rs.getDate(idx++));
				}
				if (columns[39]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOPlantDepartment() != null) {
							wo.getDTOPlantDepartment().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getPlantDepartment() != null) {
							wo.getPlantDepartment().setCode(rs.getString(idx++));
						} else {
							idx++;
						}
					}

				}
				if (columns[40]) {
					if (getTabNr() != 0 && getTabNr() != 1) {
						if (wo.getDTOPlantDepartment() != null) {
							wo.getDTOPlantDepartment().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}
					if (getTabNr() == 0 || getTabNr() == 1) {
						if (wo.getPlantDepartment() != null) {
							wo.getPlantDepartment().setDescription(rs.getString(idx++));
						} else {
							idx++;
						}
					}
				}
				if (columns[41]) {
					wo.setCreationUserID(rs.getLong(idx++));
				}
				if (columns[42]) {
					wo.setWebUserName(rs.getString(idx++));
				}
				if (columns[43]) {
					wo.setReplacement("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[44]) {
					wo.setWorkOrderPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[45]) {
					wo.setActivePickListNumbers(rs.getString(idx++));
				}
				if (columns[46]) {
					wo.setLastPrintedDate(rs.getDate(idx++));
				}
				if (columns[47]) {
					wo.setLastPrintedSystemUserID(rs.getLong(idx++));
				}
				if (columns[48]) {
					if (wo.getProcessingStockRoom() != null) {
						wo.getProcessingStockRoom().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[49]) {
					if (wo.getProcessingStockRoom() != null) {
						wo.getProcessingStockRoom().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[50]) {
					if ((wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null)) {
						wo.getProcessingStockRoom().getManagedByBU().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[51]) {
					if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null
							&& wo.getProcessingStockRoom().getManagedByBU().getPlant() != null) {
						wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[52]) {
					wo.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[53]) {
					wo.setExpressOrder("Y".equalsIgnoreCase(rs.getString(idx++)));
				}
				if (columns[54]) {
					wo.setAvailabilityTimestamp(rs.getTimestamp(idx++));
				}
				if (columns[55]) {
					if (wo.getMovedWearerEmploymentLink() != null) {
						wo.getMovedWearerEmploymentLink().setWearerNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				if (columns[56]) {
					if (wo.getMovedWearerEmploymentLink() != null) {
						wo.getMovedWearerEmploymentLink().setWearerName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[57]) {
					Long custNr = rs.getLong(idx++);
					if (!rs.wasNull())
						wo.setMovedCustomerNumber(custNr);
					else
						wo.setMovedCustomerNumber(null);
				}
				if (columns[58]) {
					if (wo.getOrderPriority() != null) {
						wo.getOrderPriority().setSequenceNumber(rs.getShort(idx++));
					} else {
						idx++;
					}
				}

				if (columns[59]) {
					if (wo.getOrderPriority() != null) {
						wo.getOrderPriority().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[60]) {
					if (wo.getOrderPriority() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						wo.getOrderPriority().addDescription(descObj);
					} else {
						idx++;
					}
				}
				if (columns[61]) {
					if (wo.getOrderPriority() != null) {
						wo.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
					} else {
						idx++;
					}
				}

				if (columns[62]) {
					if (wo.getOrderPriority() != null) {
						wo.getOrderPriority().setPriorityColor(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[63]) {
					wo.setRanking(rs.getString(idx++));
				}

				if (columns[64]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setNumber(rs.getLong(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}

				if (columns[65]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setFullName(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[66]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setRemark(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setRemark(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[67]) {
					wo.setAxaptaVKONr(rs.getString(idx++));
				}

				if (columns[68]) {
					wo.setExported("Y".equalsIgnoreCase(rs.getString(idx++)));
				}

				if (columns[69]) {
					wo.setExportDate(rs.getDate(idx++));
				}

				if (getTabNr() != 0 && getTabNr() != 1) {
					if (columns[70]) {
						wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(idx++)));
					}
				}

				if (columns[71]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTODriverEmployee() != null) {
						wo.getDTODriverEmployee().setNumber(rs.getLong(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getDriverEmployee() != null) {
						wo.getDriverEmployee().setEmployeeNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				if (columns[72]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTODriverEmployee() != null) {
						wo.getDTODriverEmployee().setName(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getDriverEmployee() != null) {
						wo.getDriverEmployee().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[73]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOTruck() != null) {
						wo.getDTOTruck().setCode(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getTruck() != null) {
						wo.getTruck().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}

				if (columns[74]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOTruck() != null) {
						wo.getDTOTruck().setDescription(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getTruck() != null) {
						wo.getTruck().setDescription(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[75]) {
					wo.setSLADeliveryDate(rs.getDate(idx++));
				}
				if (columns[76]) {
					wo.setLineNumber(rs.getString(idx++));
				}
				if (columns[77]) {
					wo.setReservationTimestamp(rs.getTimestamp(idx++));
				}
				if (columns[78]) {
					if (wo.getWorkOrderReferenceNumber() != null) {
						wo.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				if (columns[79]) {
					if (wo.getWorkOrderReferenceNumber() != null) {
						wo.getWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[80]) {
					if (wo.getInternalProcessingBU() != null) {
						wo.getInternalProcessingBU().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[82]) {
					if (wo.getDebtor() != null) {
						wo.getDebtor().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[83]) {
					if (wo.getDebtor() != null) {
						wo.getDebtor().setNumber(rs.getLong(idx++));
					} else {
						idx++;
					}
				}
				if (columns[84]) {
					if (wo.getDeliveryTerms() != null) {
						wo.getDeliveryTerms().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[85]) {
					if (wo.getDeliveryTerms() != null) {
						wo.getDeliveryTerms().setDescription(getSession().getCurrentLanguage(), rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[86]) {
					if (wo.getShipmentType() != null) {
						wo.getShipmentType().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[87]) {
					if (wo.getShipmentType() != null) {
						wo.getShipmentType().setDescription(getSession().getCurrentLanguage(), rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[88]) {
					if (wo.getContactPerson() != null) {
						wo.getContactPerson().setName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[89]) {
					if (wo.getContactPerson() != null) {
						wo.getContactPerson().setContactPersonNumber(rs.getInt(idx++));
					} else {
						idx++;
					}
				}
				if (columns[92]) {
					if (wo.getCommunicationMethod() != null) {
						wo.getCommunicationMethod().setCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[93]) {
					if (wo.getCommunicationMethod() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						wo.getCommunicationMethod().addDescription(descObj);
					} else {
						idx++;
					}
				}
				if (columns[94]) {
					wo.setOpportunity(rs.getString(idx++));
				}
				if (columns[95]) {
					wo.setAddedToItemPickingPool(rs.getInt(idx++));
				}
				if (columns[106]) {
					wo.setHistoryPickListNumbers(rs.getString(idx++));
				}
				// The raw approval state is kept as it is. The boolean is true only for 2,
				// matching the mapping of "true" in the filter.
				if (columns[107]) {
					int iApprovedByCustomer = rs.getInt(idx++);
					wo.setApprovedByCustomer(iApprovedByCustomer == 2);
					wo.setiApprovedByCustomer(iApprovedByCustomer);
				}

				if (columns[109]) {
					if (wo.getDtoInternalPO() != null) {
						wo.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(idx++));
					} else {
						idx++;
					}
				}
				if (columns[110]) {
					if (wo.getDtoInternalPO() != null) {
						wo.getDtoInternalPO().setPriorityCode(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[111]) {
					if (wo.getDtoInternalPO() != null) {
						descObj = new DescriptionObject();
						descObj.setLanguage(getSession().getCurrentLanguage());
						descObj.setDescription(rs.getString(idx++));
						wo.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
					} else {
						idx++;
					}
				}
				if (columns[112]) {
					if (wo.getDtoInternalPO() != null) {
						wo.getDtoInternalPO().setPriorityColor(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				if (columns[113]) {
					if (wo.getDtoInternalPO() != null) {
						wo.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(idx++));
					} else {
						idx++;
					}
				}
				if (columns[114]) {
					wo.setInternalShippingDate(rs.getDate(idx++));
				}
				if (columns[115]) {
					// only whether the column is null matters
					rs.getInt(idx++);
					wo.setHasModifications(!rs.wasNull());
				}

				if (columns[120]) {
					if ((getTabNr() != 0 && getTabNr() != 1)
							&& wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
						wo.getDTOWearerEmployment().getDTOWearer().setFirstName(rs.getString(idx++));
					} else if ((getTabNr() == 0 || getTabNr() == 1)
							&& wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
						wo.getWearerEmployment().getWearer().setFirstName(rs.getString(idx++));
					} else {
						idx++;
					}
				}
				// Routes, route details and depots are fetched with extra lookups for every row.
				// The route of a DTO is loaded only to find its depot.
				if (wo.getRoute() != null) {
					pdRoute.loadInfo(wo.getRoute());
					pdRoute.loadDetails(wo.getRoute());
				}
				if (wo.getDTORoute() != null) {
					Route route = new Route(wo.getDTORoute().getID());
					pdRoute.loadInfo(route);
					if (route.getDepot() != null) {
						wo.getDTORoute().setDepot(new Depot(route.getDepot().getID()));
						pdDepot.loadInfo(wo.getDTORoute().getDepot());
					}
				}

				al.add(wo);
			}

			return al;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed here. The connection belongs to the
			// transaction and stays open.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    @Override
    public ArrayList<DTONumber> getWorkOrdersForPrintPickOrdersProcess(long plantID, Timestamp maxCreationTimestamp)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTONumber> data = null;

        try {
            String sqlStatement = 
                "SELECT w.workorder_id, w.workordernumber \n" + 
                "FROM workorder w, status s \n" + 
                "WHERE w.status_id = s.status_id \n" + 
                "      AND w.processingstockroom_id IN (SELECT sr.stockroom_id FROM businessunit bu, stockroom sr \n" + 
                "                                       WHERE sr.managedbybu_id = bu.businessunit_id AND bu.plant_id = ?) \n" + 
                "      AND w.origin <> ? AND w.origin <> ? \n" + 
                "      AND s.code IN (?, ?, ?, ?) AND s.statustype = ? \n" + 
                "      AND w.creationtimestamp <= ? \n" + 
                "      AND w.externalprinttimestamp IS NULL \n" + 
                "      AND (w.origin= ? or (? <> COALESCE( (SELECT cr.ranking FROM customer cu, customerranking cr \n" + 
                "                           WHERE cu.customer_id = w.customer_link_id AND cu.customerranking_id = cr.customerranking_id) \n" + 
                "                         , '-')) \n" + 
                "          ) \n" + 
                "ORDER BY w.workordernumber"; 
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Bind order must follow the placeholders in the SQL text: plant, the two excluded
            // origins, four status codes, status type, timestamp, the included origin and the
            // ranking to exclude.
            stmt.setLong(idx++, plantID);
            stmt.setInt(idx++, 7);
            stmt.setInt(idx++, 11);
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "05");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");
            stmt.setString(idx++, "WO");
            stmt.setTimestamp(idx++, maxCreationTimestamp);
            stmt.setInt(idx++, 6);
            stmt.setString(idx++, "ITM");
            rs = stmt.executeQuery();
            data = new ArrayList<>();
            while (rs.next()) {
                // The reset index is never read here; columns are read by fixed position.
                idx = 1;
                data.add(new DTONumber(rs.getLong(1),rs.getLong(2)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return data;
    }

    /**
     * @description:get picked locations for workorder
     * @param workOrderID: workOrder pk
     * @param origin: workOrder origin
     * @return ArrayList of picked stockroom location IDs (Long)
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getPickedLocationsForWorkOrder(long workOrderID, int origin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList locationList = null;

        try {
            String sqlStatement =
                    " SELECT PLLO.STOCKROOMLOCATION_ID  " +
                    " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINELOCATION PLLO  " +
                    " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID " +
                    "AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' AND PLO.BASELINETYPE = ? " +
                    "AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID AND PLLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID AND WOL.WORKORDER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, origin);
            stmt.setLong(2, workOrderID);
            rs = stmt.executeQuery();
            locationList = new ArrayList();
            while (rs.next()) {
                // The location id is read as a string and parsed, so a null column would make
                // Long.valueOf throw, and the handler would then be reached.
                locationList.add(Long.valueOf(rs.getString(1)));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return locationList;
    }

    /**
     * @description:load the work order data needed for a push order
     * @param workorderID: workOrder pk
     * @return WorkOrder, or null if not found
     * @throws ServerArchipelException
     */
    @Override
    public WorkOrder getWorkOrderForPushOrder(long workorderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "SELECT WO.WORKORDERNUMBER, WO.BUSINESSUNIT_ID, WO.PROCESSINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.ORDERINGSTOCKROOM_ID, WO.REASONCODE_ID, C.CUSTOMER_ID, WO.STATUS_ID, WO.EXPECTEDCOMPLETEDATE FROM WORKORDER WO, CUSTOMER C WHERE WO.CUSTOMER_LINK_ID=C.CUSTOMER_ID AND WO.WORKORDER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workorderID);
            rs = stmt.executeQuery();
            // Only the first row is used; with no matching row, or when the work order has no
            // customer because of the inner join, null is returned.
            if (rs.next()) {
                WorkOrder wo;
                int idx = 1;
                // Column reads below depend on the SELECT column order; adding a column means
                // moving every later read.
                wo = new WorkOrder(workorderID);
                wo.setWorkOrderNumber(rs.getLong(idx++));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                long idStock = rs.getLong(idx++);
                // wasNull must be checked right after getLong, since getLong returns 0 for SQL
                // NULL and 0 would otherwise become a stock room id.
                if (rs.wasNull()) {
                    wo.setProcessingStockRoom(null);
                } else {
                    wo.setProcessingStockRoom(new StockRoom(idStock));
                }
                wo.setCustomer(new Customer());
                wo.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                idStock = rs.getLong(idx++);
                // Unlike the processing stock room, a null ordering stock room simply leaves the
                // customer's field unset.
                if (!rs.wasNull()) {
                    wo.getCustomer().setOrderingStockRoom(new StockRoom(idStock));
                }
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.getCustomer().setID(rs.getLong(idx++));
                wo.setStatus(new Status(rs.getLong(idx++)));
                wo.setExpectedCompleteDate(rs.getDate(idx++));

                return wo;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return null;
    }

    @Override
    public long getCustomerNumberForWO(long workOrderID) throws ServerArchipelException {
        long customerNo = -1;
        SelectionCriteria sc;
        String sqlString =
                " SELECT C.CUSTOMERNUMBER FROM WORKORDER WO, CUSTOMER C WHERE WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";

        sc = new SelectionCriteria();

        sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workOrderID), 9);

        // The customer number passes through an int conversion, so values beyond the int range are
        // not kept as long.
        customerNo = ABSUtil.toInt(
                this.selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),-1);
        return customerNo;
    }
    
    /**
     * Any failure while asking the application server is swallowed and treated as the module being
     * absent.
     */
    public boolean hasInternalCalc(){
        boolean hasInternalCalc = false;    
            try {
                    hasInternalCalc = obvatia.bl.session.AppServer
                                    .getInstance().hasModule("INTERNALCALC");
            } catch (Exception ex) {

                    hasInternalCalc = false;
            }
            return hasInternalCalc;
    }
    
    /**
     * @Description: the method check if PickList was already created for given workOrder
     * @param: woID (a number representing given workOrder)
     * @return: TRUE if exists a pickList for given workOrder
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean pickListCreatedForWorkOrder(long woID) throws ServerArchipelException {
        long picklistNumber = -1;
        SelectionCriteria sc;
        // Pick list lines match only when their base line type equals the work order's own origin.
        String sqlString =
                "select (SELECT MAX(PL.PICKLISTNUMBER) " +
                        "          FROM PICKLIST           PL, " +
                        "                PICKLISTLINE       PLL, " +
                        "                PICKLISTLINEORIGIN PLO, " +
                        "                WORKORDERLINE      WOL " +
                        "          WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID " +
                        "            AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
                        "            AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' " +
                        "            AND PLO.BASELINETYPE = A.ORIGIN " +
                        "            AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
                        "            AND WOL.WORKORDER_ID = A.WORKORDER_ID) " +
                        "   from workorder a " +
                        "  where 1 = 1  ";

        sc = new SelectionCriteria();

        // The outer query always returns at most one row because it is filtered to a single work
        // order id.
        sc.addCondition("A.WORKORDER_ID", 1, Long.valueOf(woID), 9);

        picklistNumber = ABSUtil.toInt(
            this.selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),-1);
        // A pick list number of 0 is treated the same as no pick list.
        if (picklistNumber > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isWOBillToCustomerRelated(long woLineID) throws ServerArchipelException {
        String billToCustomerRelated = null;
        String sqlString =
                " SELECT WO.BILLTOCUSTOMERRELATED FROM WORKORDERLINE WOL, WORKORDER WO " +
                        " WHERE WO.WORKORDER_ID=WOL.WORKORDER_ID ";

        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("WOL.WORKORDERLINE_ID", 1, Long.valueOf(woLineID), 9);
        billToCustomerRelated = (String) this.selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);

        // Only the exact value "Y" counts as related; null, lowercase or any other value yields
        // false.
        return "Y".equals(billToCustomerRelated);
    }

    /**
     * @Description: the method check if given work order has at least one
     *               WOL whose product's fulfillment group is 1 or 3 and at least
     *               one WOL with an emblem whose attachment is done by 2
     * @param: workorder_id (work order pk)
     * @return: true if both conditions are met
     */
    @Override
    public boolean hasEmblemAttachedAC(long workorder_id) throws ServerArchipelException {

        boolean ret = false;

        SelectionCriteria sc;
        String sqlStatement =
                " SELECT count(*) " +
                        " FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU " +
                        " WHERE WO.REASONCODE_ID = RC.REASONCODE_ID AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                        "   AND EXISTS (SELECT 1 " +
                        "   FROM WORKORDERLINE WOL " +
                        "  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
                        "    AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP " +
                        "                    FROM PLANTPRODUCTSETTINGS PPS " +
                        "                   WHERE PPS.PLANT_ID = BU.PLANT_ID " +
                        "                     AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID), " +
                        "                  (SELECT P.FULFILLMENTGROUP " +
                        "                     FROM PRODUCT P " +
                        "                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID)) IN (1, 3) ) )";

        sqlStatement +=
                "  AND EXISTS (SELECT 1 " +
                        "   FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE " +
                        "  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
                        "    AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                        "    AND WOLE.ATTACHMENTBY = 2)";

        sc = new SelectionCriteria();

        sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workorder_id), 9);

        // A null count or failed conversion defaults to 0, giving false.
        ret = ABSUtil.toInt(this.selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc),0) > 0;

        return ret;
    }

    @Override
    public void updateWorkOrderTransportCostAndWeight(long woID, double weight, double transportCost)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "update WORKORDER " +
                            "set THEORETICALWEIGHT = ?, " +
                            "TRANSPORTCOSTS = ? " +
                            "where WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDouble(idx++, weight);
            stmt.setDouble(idx++, transportCost);

            stmt.setLong(idx++, woID);

            // No check is made on the update count, so a missing work order id is silently
            // ignored.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    private boolean hasWEBOrderSupervisorApproval(){
        boolean hasWEBOrderSupervisorApproval = false;
        
        try {
                hasWEBOrderSupervisorApproval = AppServer.getInstance()
                                .hasModule("WEBORDERSUPERVISORAPPROVAL");
        } catch (Exception ex) {
                // Unlike hasInternalCalc, failures here are logged before the module is treated as
                // absent.
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        return hasWEBOrderSupervisorApproval;
    }
    
    @Override
    public void updateApprovedByCustomer(ArrayList woIDs, long webUSerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String webUserName = null;
        
        try {
            // Returns before building SQL, because an empty list would leave no placeholders and
            // substring would run on an empty builder.
            if (woIDs == null || woIDs.isEmpty())
                return;
            if (webUSerID > 0) {
                WEBUser webUser = new WEBUser(webUSerID);
                this.genericLoadInfo(webUser);
                webUserName = webUser.getLoginName();
            }
            StringBuilder woList = new StringBuilder();
            for (Iterator it = woIDs.iterator(); it.hasNext();) {
                // Null entries get no placeholder, yet the bind loop below binds every entry, so
                // counts agree only when the list holds no nulls.
                if (it.next() != null)
                    woList.append(" ?, ");
            }
            // Strips the trailing ", " so that three ids give " ?,  ?,  ?" inside IN ( ).
            String list = woList.substring(0, woList.length() - 2);
            // The approval user and date columns are only written when the supervisor approval
            // module is active.
            String sqlStatement =
                    new StringBuilder("update workorder w set w.approvedbycustomer = ? ")
                            .append(hasWEBOrderSupervisorApproval() ? 
                                            ", w.weborderapprovaluser = ?, w.weborderapprovaldate = ? " : "")
                            .append(" where w.workorder_id in ( ")
                            .append(list)
                            .append(" )").toString();         
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, 2);
            // The module check is repeated and must give the same answer as when building the SQL,
            // or the bind positions shift.
            if(hasWEBOrderSupervisorApproval()){
                // webUserName stays null when webUSerID is not positive, so a null user is stored
                // in that case.
                stmt.setString(idx++, webUserName);
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            }
            for (int i = 0; i < woIDs.size(); i++) {
                // Ids are bound as int through their string form, so values beyond the int range
                // throw a NumberFormatException.
                stmt.setInt(idx++, Integer.parseInt(woIDs.get(i).toString()));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    private boolean hasTrade(){
        boolean hasTrade = false;
        try {
            hasTrade = obvatia.bl.session.AppServer.getInstance()
                    .hasModule("TRADE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,"");
        }
        
        return hasTrade;
    }
    
    /**
     * @Description: this method loads the work order number of the given
     *               work order from DataBase
     * @param wo
     * @throws ServerArchipelException
     */
    @Override
    public void loadWorkOrderMinimalInfo(WorkOrder wo) throws ServerArchipelException {
        String sqlStatement =
                "select wo.workordernumber\n" +
                        "from workorder wo\n" +
                        "where wo.workorder_id = ? ";
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wo.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                wo.setWorkOrderNumber(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public void updateWorkOrdersPickingPool(SelectionCriteria sc, int addedToPickingPool) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement =
                    new StringBuilder("update workorder a set a.addedtoitempickingpool = ? ")
                    .append(addedToPickingPool == 0
                    ? ", a.delfrompickingpooluser_id = ?, a.delfrompickingpooltimestamp = ? "
                    : ", a.addtopickingpooluser_id = ?, a.addtopickingpooltimestamp = ? ")
                            .append("where ").toString();
            // The statement ends in "where ", so a null where clause leaves invalid SQL and the
            // update fails.
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement += sqlWhere;            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, addedToPickingPool);
            stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            if (sqlWhere != null) {
                // Criteria bind from the fourth position, after the flag, user id and timestamp.
                this.doBindVariables(idx, stmt, sc);                
            }
            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    @Override
    public long getOrderedQty(long productId, long sizeDefinitionId, long srOrBuId, int qgPriority, long uiId) 
            throws ServerArchipelException {
        // Open quantity per line is ordered minus cancelled minus filled; for example 10 ordered,
        // 2 cancelled and 3 filled leaves 5.
        String statement = "select sum(wol.quantityordered - wol.quantitycancelled - wol.quantityfilled)"
                + "   from workorder     wo,"
                + "        workorderline wol,"
                + "        status        s,"
                + ((uiId > 0) ? " uniqueitem ui, " : "")
                + "       qualitygrade  qg "
                + " where wo.workorder_id = wol.workorder_id "
                + ((uiId > 0) ? "and wol.product_link_id = ui.product_id and wol.sizedefinition_link_id = ui.sizedefinition_id and ui.uniqueitem_id = ? "
                : " and wol.product_link_id = ? and wol.sizedefinition_link_id = ? ")
                + "   and wol.requestedgrade_id = qg.qualitygrade_id "
                + "   and qg.priority <= ? "
                + ((uiId > 0) ? "   and wo.processingstockroom_id = ? "
                : "   and wo.businessunit_id in (select ssbu.businessunit_id from stockroom sr, stockroomsservicingbu ssbu where sr.stockroom_id = ssbu.stockroom_id and sr.managedbybu_id = ?) ")
                + "   and wo.status_id = s.status_id "
                + "   and s.code in (?, ?, ?, ?) "
                + ((uiId > 0) ? "   and (ui.relatedcustomer_id is null or ui.relatedcustomer_id = wo.customer_link_id) "
                : "");
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long qty = 0;
        try {
            stmt = conn.prepareStatement(statement);
            int idx = 1;
            if (uiId > 0) {
                stmt.setLong(idx++, uiId);
            } else {
                stmt.setLong(idx++, productId);
                stmt.setLong(idx++, sizeDefinitionId);
            }
            // Only lines requesting a grade with priority up to qgPriority are summed.
            stmt.setInt(idx++, qgPriority);
            stmt.setLong(idx++, srOrBuId);
            // work order status codes
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "15");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");
            rs = stmt.executeQuery();
            if (rs.next()) {
                // SUM over no rows gives NULL, which getLong returns as 0.
                qty = rs.getLong(1);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return qty;
    }
    
    @Override
    public long getOrderedQtyByReservation(long productId, long sizeDefinitionId, long stockroomId,
            int qualityGradePriority, long uniqueItemId) 
            throws ServerArchipelException {
        // Sums both unique reservation columns for grades up to the given priority; for example 4
        // and 1 reserved gives 5.
        String statement = "select sum(srg.qtyuniquereserved + srg.qtyuniquewiithmodifreserved)\n"
                + "  from stockreservationpergrade srg,\n"
                + "       stockdefinitionperitem   sdi,\n"
                + ((uniqueItemId > 0) ? ("       uniqueitem               ui,\n") : "")
                + "       qualitygrade             qg\n"
                + " " + "where "
                + ((uniqueItemId > 0) ? ("ui.uniqueitem_id = ? and\n") : "")
                + "   sdi.stockroom_id = ?\n"
                + "   and sdi.product_id = "
                + ((uniqueItemId > 0) ? "ui.product_id\n" : "?\n")
                + "   and sdi.sizedefinition_id = "
                + ((uniqueItemId > 0) ? "ui.sizedefinition_id\n" : "?\n")
                + "   and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id\n"
                + "   and qg.priority <= ?\n"
                + "   and srg.qualitygrade_id = qg.qualitygrade_id";
        Connection connection = Transaction.getConnection();
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        long quantity = 0;
        try {
            preparedStatement = connection.prepareStatement(statement);
            int index = 1;
            // The unique item placeholder comes before the stock room in the SQL, so it is bound
            // first.
            if (uniqueItemId > 0) {
                preparedStatement.setLong(index ++, uniqueItemId);
            }
            preparedStatement.setLong(index ++, stockroomId);
            // Product and size are bound only without a unique item, since they are then taken
            // from the item row.
            if (uniqueItemId <= 0) {
                preparedStatement.setLong(index ++, productId);
                preparedStatement.setLong(index ++, sizeDefinitionId);
            }
            preparedStatement.setInt(index ++, qualityGradePriority);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                quantity = resultSet.getLong(1);
            }
        } catch (SQLException sqlException) {
            ExceptionHandlerServer.handle(sqlException);
        } finally {
            // Resources are closed by hand here; a failure while closing is also sent to the
            // exception handler.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception exception) {
                ExceptionHandlerServer.handle(exception);
            }
        }
        return quantity;
    }

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#exportToSaperionPDFArchiving(obvatia.util.SendReportsFromServer, long, obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving)
	 */
	@Override
	public void exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select wo.workorder_id," +
				"\n       wo.workordernumber," +
				"\n       coalesce((select b3.code" +
				"\n                  from stockroom s2, businessunit b3" +
				"\n                 where wo.processingstockroom_id = s2.stockroom_id" +
				"\n                   and s2.managedbybu_id = b3.businessunit_id)," +
				"\n                (select b4.code" +
				"\n                   from businessunit b4" +
				"\n                  where wo.businessunit_id = b4.businessunit_id))," +
				"\n       ibu.code," +
				"\n       distp.distributionpointnumber," +
				"\n       dep.departmentnumber," +
				"\n       c.customernumber," +
				"\n       wo.entrydate," +
				"\n       wo.completiondate" +
				"\n  from workorder         wo," +
				"\n       businessunit      ibu," +
				"\n       distributionpoint distp," +
				"\n       department        dep," +
				"\n       customer        c" +
				"\n where wo.invoicebusinessunit_id = ibu.businessunit_id" +
				"\n   and wo.distributionpoint_link_id = distp.distributionpoint_id" +
				"\n   and distp.department_id = dep.department_id" +
				"\n   and dep.customer_id = c.customer_id" +
				"\n   and ((wo.processingstockroom_id is not null and exists" +
				"\n        (select 1" +
				"\n            from stockroom s, businessunit b" +
				"\n           where s.managedbybu_id = b.businessunit_id" +
				"\n             and b.plant_id = ?" +
				"\n             and s.stockroom_id = wo.processingstockroom_id)) or" +
				"\n       (wo.processingstockroom_id is null and exists" +
				"\n        (select 1" +
				"\n            from businessunit b2" +
				"\n           where wo.businessunit_id = b2.businessunit_id" +
				"\n             and b2.plant_id = ?)))" +
				"\n   and wo.status_id = (select s.status_id" +
				"\n                         from status s" +
				"\n                        where s.statustype = ?" +
				"\n                          and s.code = ?)" +
				"\n   and (wo.origin = ? or wo.origin = ?)" +
				"\n   and wo.pdfarchived = ?" +
				"\n";

		try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Bound twice because the plant filter appears in both branches: via the processing
            // stockroom's managing unit when one is set, else via the order's own business unit.
            stmt.setLong(index++, plantID);
            stmt.setLong(index++, plantID);
            stmt.setString(index++, "WO");
            stmt.setString(index++, "30");
            // Only work orders with origin 6 or 7, in status WO/30 and not yet archived ('N') are
            // exported.
            stmt.setLong(index++, 6);
            stmt.setLong(index++, 7);
            stmt.setString(index++, "N");
            rs = stmt.executeQuery();

            WorkOrder order = null;
            while (rs.next()) {
                index = 1;
                // Reads columns strictly in select order; the third column is the stockroom's
                // managing unit code, falling back to the order's business unit code through
                // coalesce.
                order = new WorkOrder(rs.getLong(index++));
                order.setWorkOrderNumber(rs.getLong(index++));
                BusinessUnit businessUnit = new BusinessUnit();
                businessUnit.setCode(rs.getString(index++));
                order.setBusinessUnit(businessUnit);
                BusinessUnit invoiceBusinessUnit = new BusinessUnit();
                invoiceBusinessUnit.setCode(rs.getString(index++));
                order.setInvoiceBusinessUnit(invoiceBusinessUnit);
                DistributionPoint distributionPoint = new DistributionPoint();
                distributionPoint.setDistributionPointNumber(rs.getLong(index++));
                Department department = new Department();
                department.setNumber(rs.getLong(index++));
                Customer customer = new Customer();
                customer.setNumber(rs.getLong(index++));
                department.setCustomer(customer);
                distributionPoint.setDepartment(department);
                order.setDistributionPoint(distributionPoint);
                order.setRequestDate(rs.getDate(index++));
                order.setConfirmationDate(rs.getDate(index++));
                process.exportSalesNote(sendReportsFromServer, order);
                // Marking the order as archived and committing per row means orders already
                // exported stay flagged if a later row fails, so a rerun picks up only the rest.
                updateColumn("workorder", "pdfarchived", order.getID(), "Y");
                Transaction.commit();
            }

		} catch (Exception e) {
			// Errors go to the central handler; this method does not rethrow, so rows committed
			// before a failure stay committed.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#updateWorkOrderStatus(obvatia.bl.garment.WorkOrder)
	 */
	@Override
	public void updateWorkOrderStatus(WorkOrder wo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " UPDATE WORKORDER SET status_id  = ? , TIMESTAMP = ?, SYSTEMUSER_ID = ?"
			                      + " "
			                      + " WHERE WORKORDER_ID = ?  ";

			// stmt is still null here, so this close does nothing before the statement is
			// prepared.
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1,wo.getStatus().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3,getSession().getSysUserProfile().getID());
			stmt.setLong(4, wo.getID());

			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#updateWorkOrderForAC(java.util.ArrayList)
	 */
	@Override
	public void updateWorkOrderForAC(ArrayList woACIDs) throws ServerArchipelException {

		if (woACIDs == null || woACIDs.isEmpty())  return ;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String woACIDsList;
		try {

			woACIDsList = "(";
			StringBuffer sbuf = new StringBuffer(woACIDsList);
			for (Iterator it = woACIDs.iterator(); it.hasNext(); ) {
				WorkOrder wo = (WorkOrder) it.next();
				sbuf.append(String.valueOf(wo.getID())).append(",");
			}

			// Drops the trailing comma, so for IDs 12 and 15 the list becomes "(12,15)". The empty
			// case returns early above, since "()" would be invalid SQL.
			woACIDsList = sbuf.substring(0,sbuf.toString().length()-1) + ")";

			// The IDs are concatenated into the statement rather than bound, so only the timestamp
			// and user are parameters 1 and 2.
			String sqlStatement = new StringBuilder(" UPDATE WORKORDER WO \n"
											        ) .append(" SET WO.ORDERED = 'Y', WO.DELIVERFROM = 1,  TIMESTAMP = ?, SYSTEMUSER_ID = ? \n")
											          .append(" WHERE WO.WORKORDER_ID IN ").append(woACIDsList).toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(2,getSession().getSysUserProfile().getID());
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	/**
	 * True when the connected Oracle version is 11.2 or later.
	 */
	protected boolean isOracle112Compatible() {
		return (AppServer.getInstance().isOracleVersionGreaterOrEqualWith(11, 2));
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#updateOpportunity(java.util.List, java.lang.String)
	 */
	@Override
	public void updateOpportunity(List<WorkOrder> result,String opportunity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "UPDATE WORKORDER WO SET WO.OPPORTUNITY = ?, WO.TIMESTAMP = ?, WO.SYSTEMUSER_ID = ? "+
							  "WHERE WO.WORKORDER_ID IN ",coditionStr=null;
		try {
			if ((result != null) && (result.size() > 0)){
				// One placeholder per order is appended after IN; the loop below binds the IDs in
				// list order after the three SET values. A null or empty list performs no update.
				coditionStr = ABSUtil.addMarksInSQLStatement(result.size());
				sqlStatement += coditionStr;

				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setString(idx++, opportunity);
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				for (int i=0;i<result.size();i++){
					stmt.setLong(idx++, result.get(i).getID());
				}

				stmt.executeUpdate();

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#getWorkOrderNeededDate(long)
	 */
	@Override
	public Date getWorkOrderNeededDate(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date woNeededDate = null;

		String sqlStatement="select wo.neededdate \n  from workorder wo, workorderline wol \n"
							+ " where wo.workorder_id = wol.workorder_id\n"
							+ "    and wol.workorderline_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			// With no matching work order line the date stays null.
			if (rs.next()) {
				woNeededDate = rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}

		return woNeededDate;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#getFirstNeededDateForSlowMovers(long)
	 */
	@Override
	public Date getFirstNeededDateForSlowMovers(long stockReservationPerGradeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Status IDs are resolved before the query so the SQL can compare status_id directly.
		long statusIDPOCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
		long statusIDPOCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
		long statusIDWONew 		 = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
		long statusIDWOInProgress= AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
		long statusIDWOInProgressPrio= AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());


		try {
			//SLOW MOVERS
			String sqlStatement="select min(wo.neededdate) "+
				  "  from workorder wo, workorderline wol " +
				  "  left outer join purchaseorderline pol " +
				  "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
				  "       on (pol.purchaseorderline_id = wol.purchaseorderline_id or pol.purchaseorderline_id in " +
				  "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id)), " +
				  " workorderlinereservation wolr" +
				  "  where wo.workorder_id = wol.workorder_id " +
				  "   and wol.workorderline_id = wolr.workorderline_id " +
				  "   and wolr.stockreservationpergrade_id = ? " +
				  "   and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled "+
				  "   and wo.deliverfrom = 2 " +
				  "   and wo.status_id in (?, ?, ?) " +
				  "   and ((nvl(wol.PURCHASEORDERLINE_ID, 0) = 0 and " +
				  "(select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0) " +
				  "       or po.status_id in (?, ?) " +
				  "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
				  "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)" +
				  ") ";

		    stmt = con.prepareStatement(sqlStatement);
		    int idx = 1;
		    stmt.setLong(idx++, stockReservationPerGradeID);
		    stmt.setLong(idx++, statusIDWONew);
		    stmt.setLong(idx++, statusIDWOInProgress);
		    stmt.setLong(idx++, statusIDWOInProgressPrio);
		    stmt.setLong(idx++, statusIDPOCompleted);
		    stmt.setLong(idx++, statusIDPOCancelled);

			rs = stmt.executeQuery();
			// min() always yields one row, so an empty match still returns null through getDate.
			if (!rs.next()){
				return (null);
			}
			return rs.getDate(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return (null);
	}



	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#isWorkOrderCompletelyPicked(long)
	 */
	@Override
	public boolean isWorkOrderCompletelyPicked(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = true;
		// Sums, over the order's lines in v_createpicklist, the quantity still open on each line
		// minus the quantity still to pick on picklists whose status is not PL/40 or PL/60. A
		// total of 0 counts as completely picked.
		String sqlStatement="select sum(nvl((select wol.quantityordered - wol.quantityfilled -  wol.quantitycancelled " +
				  "          from workorderline wol where wol.workorderline_id = t.workorderline_id) - " +
				  "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) " +
				  "          from picklist pl, picklistline pll, picklistlineorigin plo " +
				  "         where pll.picklist_id = pl.picklist_id " +
				  "           and plo.picklistline_id = pll.picklistline_id " +
				  "           and plo.baselinetype = t.origin " +
				  "           and plo.baselinetable = ? " +
				  "           and plo.baselinetable_link_id = t.workorderline_id " +
				  "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))), 0))  " +
				  " from v_createpicklist t " +
				  " where t.workorder_id = ? ";

		try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString (index++, "WORKORDERLINE");
            stmt.setString (index++, "PL");
            stmt.setString (index++, "40");
            stmt.setString (index++, "60");
            stmt.setLong   (index++, workOrderID);
            rs = stmt.executeQuery();
            // With no row returned the result stays true.
            if (rs.next()) {
            	// getInt reads a SQL null sum as 0, so an order with no lines in the view also
            	// counts as completely picked.
            	ret = (rs.getInt(1) == 0);
            }
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#canPartiallyPickWO(obvatia.bl.garment.VCreatePickList)
	 */
	@Override
	public boolean canPartiallyPickWO(VCreatePickList vcpl) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		// Counts lines for this stock type and reservation with origins in the listed set and
		// phased delivery disallowed that still have quantity left after open picklists; partial
		// picking is allowed only when that count is 0.
		String sqlStatement ="select count(1) " +
				"  from v_createpicklist t " +
				" where t.STOCKTYPE = ? " +
				" and t.STOCKRESERVATIONPERGRADE_ID = ? " +
				" and t.ORIGIN in (1, 2, 3, 4, 5, 6, 8, 9) " +
				" and t.ALLOWPHASEDELIVERY = 'N' " +
				" and nvl((select wol.quantityordered - wol.quantityfilled -  wol.quantitycancelled " +
				"          from workorderline wol where wol.workorderline_id = t.workorderline_id) - " +
				"       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) " +
				"          from picklist pl, picklistline pll, picklistlineorigin plo " +
				"         where pll.picklist_id = pl.picklist_id " +
				"           and plo.picklistline_id = pll.picklistline_id " +
				"           and plo.baselinetype = t.origin " +
				"           and plo.baselinetable = ? " +
				"           and plo.baselinetable_link_id = t.workorderline_id " +
				"           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))), 0) > 0 ";
		try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt   (index++, vcpl.getStockType());
            stmt.setLong  (index++, vcpl.getStockReservationPerGrade().getID());
            stmt.setString(index++, "WORKORDERLINE");
            stmt.setString(index++, "PL");
            stmt.setString(index++, "40");
            stmt.setString(index++, "60");
            rs = stmt.executeQuery();
            if (rs.next()) {
            	ret = (rs.getInt(1) == 0);
            }
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return ret;
	}

	/* (non-Javadoc)
	 * @see obvatia.dal.garment.IPDWorkOrder#updateWOPicked(long)
	 */
	@Override
	public void updateWOPicked(long woId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";

		try {

			//reset workorder.workorderpicked to 'N' when the work order is on a picklist but not completely picked
			if (isWorkOrderOnPicklist(woId) && !isWorkOrderCompletelyPicked(woId)) {
				sqlStatement = "update workorder wo" +
						"    set wo.workorderpicked = 'N', wo.timestamp = ?, wo.systemuser_id = ? " +
						" where wo.workorder_id = ? " +
						"   and wo.status_id in (select s.status_id from status s where s.statustype = ? and s.code in (?, ?)) "+
						"   and (select count(1) " +
						"          from workorderline      wol, " +
						"               picklistlineorigin plo, " +
						"               picklistline       pll, " +
						"               picklist           pl " +
						"         where wo.workorder_id = wol.workorder_id " +
						"           and wol.workorderline_id = plo.baselinetable_link_id " +
						"           and plo.baselinetype = wo.origin " +
						"           and plo.baselinetable = ? " +
						"           and plo.picklistline_id = pll.picklistline_id " +
						"           and pll.picklist_id = pl.picklist_id " +
						"           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code in (?, ?))) = 0";
		        stmt = con.prepareStatement(sqlStatement);
		        int idx = 1;
		        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		        stmt.setLong(idx++, getSession().getSysUserProfile().getID());
		        stmt.setLong (idx++, woId);
		        stmt.setString(idx++, "WO");
		        stmt.setString(idx++, "20");
		        stmt.setString(idx++, "25");
		        stmt.setString(idx++, "WORKORDERLINE");
		        stmt.setString(idx++, "PL");
		        stmt.setString(idx++, "30");
		        stmt.setString(idx++, "50");
		        stmt.executeUpdate();
		    }

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	@Override
	public int getStockMoveItemsIntoTransit(long workorder_id) throws ServerArchipelException {
		int ret = -1;

		String sqlString = " select s.moveitemsintotransit from workorder wo, stockroom s where wo.processingstockroom_id=s.stockroom_id ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("wo.workorder_id",1,workorder_id,9);

		// Falls back to -1 when there is no row or the value is not an integer.
		ret = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(),sqlString,sc),-1);

		return ret;
	}

	@Override
	public WorkOrder getWOForShipmentList(long woNumber, long businessUnitId, long stockRoomId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = null;


		try {
			// Used only when businessUnitId is -2: column 3 becomes 'Y' when the order's business
			// unit is serviced by the given stockroom, so the match test below can accept it.
			String supplementaryCheckOnBU = "       CASE\n         WHEN WO.BUSINESSUNIT_ID IN\n              (SELECT SRBU.BUSINESSUNIT_ID\n                 FROM STOCKROOMSSERVICINGBU SRBU\n                WHERE SRBU.STOCKROOM_ID = ?) THEN\n          'Y'\n         ELSE\n          'N'\n       END CASE,";
			String sqlString = "SELECT WO.WORKORDER_ID,\n" +
								"       WO.BUSINESSUNIT_ID,\n" +
								(businessUnitId == -2?supplementaryCheckOnBU :"'Y', ") +
								"       (SELECT BU.CODE\n" +
								"          FROM BUSINESSUNIT BU\n" +
								"         WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID),\n" +
								"       WO.ALLOWPHASEDELIVERY,\n" +
								"       WO.ORIGIN,\n" +
								"       WO.STATUS_ID\n" +
								"  FROM WORKORDER WO\n" +
								" WHERE WO.WORKORDERNUMBER = ? ";

	        stmt = con.prepareStatement(sqlString);
	        int idx = 1;
	        // The stockroom parameter exists in the SQL only in the -2 case, so it must be bound
	        // first and only then; otherwise the work order number would shift to the wrong
	        // placeholder.
	        if (businessUnitId == -2){
	        	stmt.setLong(idx++,stockRoomId);
	        }
	        stmt.setLong(idx++,woNumber);

	        rs = stmt.executeQuery();

	        String wrongBUCode =null;
	        while (rs.next()){
	        	// A row matches when its business unit equals businessUnitId, or, for -2, when
	        	// column 3 says the stockroom services that unit; the first match is returned at
	        	// once.
	        	if (!(businessUnitId == -2 && "Y".equals(rs.getString(3)))  && rs.getLong(2) != businessUnitId ){//not matching
	        		wrongBUCode = rs.getString(4);
	        	}else{//performing the matching
		        	wo = new WorkOrder(rs.getLong(1));
		        	wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
		        	// Column 3 is only the match flag, so reading resumes at the business unit
		        	// code in column 4.
		        	idx = 4;
					wo.getBusinessUnit().setCode(rs.getString(idx++));
					wo.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
					wo.setOrigin(rs.getInt(idx++));
					wo.setStatus(new Status(rs.getLong(idx++)));
					this.genericLoadInfo(wo.getStatus());
					return wo;
	        	}
	        }

	        // Rows were found for the number but none matched the business unit, so a marker order
	        // with ID -1 carries the code of the last non-matching unit back to the caller; null
	        // means no row at all.
	        if (wrongBUCode != null){
	        	wo = new WorkOrder(-1);
	        	wo.setBusinessUnit(new BusinessUnit());
				wo.getBusinessUnit().setCode(wrongBUCode);
	        	return wo;
	        }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return null;
	}

    @Override
    public void updateWorkOrderExecutedBy(long workOrderID) throws ServerArchipelException{

        Connection con = null;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try{

            // The line maximum is used so the order's executedby reflects its lines. With no
            // lines, max returns null and nvl turns it into 1.
            String sqlStatement =
                " update workorder woupd " +
                "   set woupd.executedby = " +
                "       (select nvl(max(wol.executedby), 1) " +
                "          from workorderline wol " +
                "         where wol.workorder_id = woupd.workorder_id) " +
                " where woupd.workorder_id = ?  ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,workOrderID);
            stmt.execute();

        }
        catch (Exception e){

          ExceptionHandlerServer.handle(e);

        }
        finally {
          try {
        	    DbUtils.close(stmt);
          }
          catch (Exception f) {
              ExceptionHandlerServer.handle(f);
          }
        }
    }


    /**
     * @param purchaseOrderLineID
     * @param workorderID
     * @return Date value, which end Customer expects the delivery on WOL
     * @exception ServerArchipelException
     */
    @Deprecated public Date getExpectedDateFOrCustomerService_OLD(long purchaseOrderLineID, long workorderID) throws ServerArchipelException{

        Connection con = null;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        Date expectedWOLDate = null;
        Date crtExpectedWOLDate = null;

        int settingNUMBEROFDAYSFORPREWASH=0;
        try{
            settingNUMBEROFDAYSFORPREWASH = AppServer.getIntSettingValue("NUMBEROFDAYSFORPREWASH");
        }catch (Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e,"");
            }

        try{

            // Orders whose status code is 30 or 40 are excluded, as are lines with the maximum
            // expected date.
            String sqlStatement =
                    "  select c.prewashforgarments, " +
                    "       srbu.servicedays, " +
                    "        decode (getabsdaynumber (wol.expecteddate) , " +
                    "       1, srbu.logicaldays_day1, " +
                    "       2, srbu.logicaldays_day2, " +
                    "       3, srbu.logicaldays_day3, " +
                    "       4, srbu.logicaldays_day4, " +
                    "       5, srbu.logicaldays_day5, " +
                    "       6, srbu.logicaldays_day6, " +
                    "       7, srbu.logicaldays_day7 " +
                    "       ), " +
                    "       c.customer_id, " +
                    "       	wol.expecteddate , " +
                    "		we.wearer_id, " +
                    "		s.stockroom_id, " +
                    "       wo.workordernumber, " +
                    "		s.podeliveryterm," +
                    " 	    c.customernumber," +
                    " srbu.logicaldays_day1," +
                    " srbu.logicaldays_day2," +
                    " srbu.logicaldays_day3," +
                    " srbu.logicaldays_day4," +
                    " srbu.logicaldays_day5," +
                    " srbu.logicaldays_day6," +
                    " srbu.logicaldays_day7 " +

                    "  from purchaseorderline     pol, " +
                    "       workorderline         wol, " +
                    "       workorder             wo, " +
                    "       customer              c, " +
                    "       stockroom             s, " +
                    "       stockroomsservicingbu srbu, " +
                    "		  weareremployment we," +
                    "			status st " +
                    " where pol.purchaseorderline_id = wol.purchaseorderline_id " +
                    "   and pol.purchaseorderline_id = ? " +
                    "   and wo.workorder_id = ? " +
                    "   and wo.workorder_id = wol.workorder_id " +
                    "   and wo.processingstockroom_id = s.stockroom_id " +
                    "   and wo.customer_link_id = c.customer_id " +
                    "   and srbu.businessunit_id = wo.businessunit_id " +
                    "   and srbu.stockroom_id = wo.processingstockroom_id " +
                    "   and wo.weareremployment_link_id=we.weareremployment_id " +
                    "   and wol.expecteddate <> getabsmaxdate " +
                    "   and wo.status_id = st.status_id " +
                    "   and st.code <> '30'" +
                  "  and st.code <> '40'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,purchaseOrderLineID);
            stmt.setLong(2,workorderID);
            rs = stmt.executeQuery();

            while (rs.next()){

                int preWashDays = 0;
                if (rs.getInt(1) == 1)
                    preWashDays = settingNUMBEROFDAYSFORPREWASH;

                int serviceDays = rs.getInt(2);
                int logisticalDays = rs.getInt(3);

                long customerID = rs.getLong(4);

                long wearerID=rs.getLong(6);
                rs.getLong(7);

                int poDeliveryTerm = rs.getInt(9);

                Date today = new Date(System.currentTimeMillis());

                int nonBusinessDays = 0;
                int addDays = serviceDays + poDeliveryTerm + preWashDays;

                //setting the number of non business days to be inserted
                 ArrayList dates = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID, ABSUtil.getYearNumber(today), today);

                if (dates != null) {

                    for(Iterator it = dates.iterator(); it.hasNext();){

                        Date nbd = (Date)it.next();

                        // Only non-business days from today through today plus the base days
                        // count. Days that fall inside the extension they cause are not counted.
                        if(ABSUtil.compareSQLDates(today, nbd) <= 0 && ABSUtil.compareSQLDates(nbd, ABSUtil.getDatePlusDays(today, addDays)) <= 0)
                            nonBusinessDays++;
                    }
                    //add the number of non business days to the total number
                    addDays += nonBusinessDays;
                }

                Date dateTemp = ABSUtil.getDatePlusDays(today, addDays);
                int dayNo=ABSUtil.getABSDayOfWeek(dateTemp);

                  // The weekday of the projected date picks that day's logistical days, which
                  // replace the value first read by the query. Columns 11 to 17 hold days 1 to 7.
                  switch ( dayNo ) {

                  case 1:
                    logisticalDays=rs.getInt(11);
                    break;

                  case 2:
                    logisticalDays=rs.getInt(12);
                    break;

                  case 3:
                    logisticalDays=rs.getInt(13);
                    break;

                  case 4:
                    logisticalDays=rs.getInt(14);
                    break;

                  case 5:
                   logisticalDays=rs.getInt(15);
                   break;

                  case 6:
                    logisticalDays=rs.getInt(16);
                    break;

                  case 7:
                    logisticalDays=rs.getInt(17);
                    break;

                  default: break;
                 }

                addDays += logisticalDays;

                crtExpectedWOLDate = null;
                try{
                    crtExpectedWOLDate = contractService.getNextDeliveryDate(Main.getBean(DeliverySchemeProcedures.class), wearerID, ABSUtil.getDatePlusDays(today, addDays), customerID, -1L, 2 , true);
                }catch(ServerArchipelException sae){crtExpectedWOLDate = null;
                                                    ExceptionHandlerServer.addToLogOnly("Error on getExpectedDateFOrCustomerService"+sae.getMessage());
                                                    }

                // With several rows the latest date is kept. A failed lookup gives null, and null
                // is ignored by the max.
                expectedWOLDate = ABSUtil.getMaxDateAcceptNull(expectedWOLDate, crtExpectedWOLDate);

            }
        }catch (SQLException e){
              ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        return expectedWOLDate;
    }

     @Override
     public long getQuantityFilledForWO(List<Long> workOrderIDs) throws ServerArchipelException {
        long quantityFilled = 0;
        Connection con = null;
        con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs=null;
        ArrayList al = null ;

        try{

            // The generated IN condition needs one bound value per id, bound in list order below.
            // An empty list still builds a condition with no parameters.
            String sqlStatement=
                " select sum (WOL.QUANTITYFILLED) from WORKORDERLINE WOL where " + ABSUtil.prepareConditionsForSqlInSplitted("WOL.WORKORDER_ID", workOrderIDs.size());

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            if(workOrderIDs.size() > 0){
                for (Long workOrderID : workOrderIDs) {
                    stmt.setLong(index++, workOrderID);
                }
            }

            rs=stmt.executeQuery();

            if (rs.next()){
                // Read through getInt, so a sum beyond int range loses precision, and a SQL null
                // sum (no matching lines) reads as 0.
                quantityFilled = rs.getInt(1);
            }

        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs , stmt);
        }
        return quantityFilled;
    }





    @Override
    public boolean checkPurchaseOrderForCancel(ArrayList sdoIDs)throws ServerArchipelException{

        boolean result = false;
        Connection con = null;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee emp=null;
        String sqlStatement=null;
        try{

            // Finds whether any order with one of the given numbers has a status in the four-value
            // list, or has the fifth status and is picked. Any match returns true.
            sqlStatement=
            " select 1 " +
            "   from workorder wo " +
            "  where " +
            ABSUtil.prepareConditionsForSqlInSplitted("wo.workordernumber", sdoIDs.size()) + "       " +
            "   and (wo.status_id in (" + getParams(4) + ") or " +
            "       (wo.status_id = ? and wo.workorderpicked = ? ) " +
            "       )  ";

            int idx=1;

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            if(sdoIDs != null){
                if (sdoIDs.size()>0){
                Iterator it = sdoIDs.iterator();

                while(it.hasNext()){
                    stmt.setLong(index++, (Long) it.next());
                }
            }
            }

            long statusPicked = AppServer.getInstance().getStatusID("WO", "15",getSession().getLocale());
            long statusInProgress = AppServer.getInstance().getStatusID("WO", "20",getSession().getLocale());
            long statusInProgressWithPrio = AppServer.getInstance().getStatusID("WO", "25",getSession().getLocale());
            long statusCompleted = AppServer.getInstance().getStatusID("WO", "30",getSession().getLocale());
            long statusNew = AppServer.getInstance().getStatusID("WO", "10",getSession().getLocale());

            // Parameter order has to match the SQL. After the order numbers come the four IN
            // statuses (15, 20, 25, 30), then status 10 with picked flag Y.
            stmt.setLong(index++, statusPicked);
            stmt.setLong(index++, statusInProgress);
            stmt.setLong(index++, statusInProgressWithPrio);
            stmt.setLong(index++, statusCompleted);
            stmt.setLong(index++, statusNew);
            stmt.setString(index++, "Y");

            rs = stmt.executeQuery();

            if (rs.next()){
                result = true;
            }
        }
        catch (SQLException e){
              ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        return result;
    }



    /**
     * Includes PO delivery terms, with -1 passed as the department.
     */
    @Override
    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate)throws ServerArchipelException{
    	
    	return calculateDefaultDeliveryDate( stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate ,true, -1L);

    }


     /**
      * Works out the default delivery date for a wearer from stock room service days, PO delivery
      * term, customer prewash days, non-business days and the weekday-dependent logistical days.
      */
     @Override
     public DTOWorkOrderDelivery calculateDefaultDeliveryDate(long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate, boolean includePODeliveryTerms, long departmentID)throws ServerArchipelException{
    	 
       Date minimumFutureDate = ABSUtil.fromLongToDate(lminimumFutureDate);
       
       Date today = new Date(System.currentTimeMillis());
       // A minimum date of null, from the long conversion, means today.
       minimumFutureDate = minimumFutureDate != null ? minimumFutureDate : today;
       
       
       Date defaultDeliveryDate = null;
       
       int settingNUMBEROFPREWASHDAYS = 0;
       long addDays = 0;
       int serviceDays = 0;//SRBU
       int custPreWashForGarments = 0;//C
       int poDeliveryTerm = 0; //SRBU
       int nonBusinessDays = 0;
       int dayNo = 0;
       int logisticalDays = 0;
       
       int defaultRequestedDeliveryDays = 0;
       boolean hasEXTENDEDCUSTOMERSERVICE= false;
       
       try{
           hasEXTENDEDCUSTOMERSERVICE = AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");
       }catch(Exception ex){
    	   hasEXTENDEDCUSTOMERSERVICE = false;
    	   ExceptionHandlerServer.handleWithLogOnly(ex, "");
       }
       
       //Dates calculation
       try{
    	    //----------settings calculated days from sr
	 		long plantOfStockRoom = pdStockRoom.getPlantForStockroom(stockRoomID);

	 		
	 		try{
	    	   defaultRequestedDeliveryDays = AppServer.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
	 			
	    	}catch(ServerArchipelException e){
	    	   // missing setting keeps the default of 0
	 		}
	 		
	 		
	 		settingNUMBEROFPREWASHDAYS = AppServer.getInstance().getIntSettingValue(new Plant(plantOfStockRoom), "NUMBEROFDAYSFORPREWASH");
	 		
    	   //--------srbu
		   StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(stockRoomID, businessUnitID);
		   
		   serviceDays = srbu != null ? srbu.getServiceDays() : 0;
		   // PO delivery term only counts when requested and a servicing row exists. A missing row
		   // gives zero service days, which takes the default-days branch below.
		   poDeliveryTerm = includePODeliveryTerms && srbu != null ? srbu.getPoDeliveryTerm() : 0;
    	   //-----C
           custPreWashForGarments = ABSUtil.toInt(HelperService.getObjectByCode("CUSTOMER", "PREWASHFORGARMENTS", 
    									                  1,new String[] { "CUSTOMER_id" },
    									                  new Long[] { customerID}),0);
           
 		  if (serviceDays != 0) {

 			//calculation actions for servicedays if ok
 			
 			addDays = serviceDays + poDeliveryTerm +(custPreWashForGarments == 1 ? settingNUMBEROFPREWASHDAYS:0);
 			//setting the number of non business days to be inserted
 			
 			long plantOfBu = pdBusinessUnit.getPlantIdForBusinessUnitId(businessUnitID);
 			
 			ArrayList dates = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID, ABSUtil.getYearNumber(minimumFutureDate), minimumFutureDate, plantOfBu);
 			
 			// Each of the addDays days after minimumFutureDate is checked against every
 			// non-business date, so a date matching several steps counts once per match. The dates
 			// found are not re-checked against the extended range, so non-business days falling in
 			// the added days themselves are not counted.
 			for (int k=1; k<=addDays;k++) {		
	              for (Date nbd : (ArrayList<Date>) dates) {
	                  
	                  if(ABSUtil.compareSQLDates(nbd, ABSUtil.getDatePlusDays(minimumFutureDate, k)) == 0)
	                	  nonBusinessDays++;
	              }
	              
 			}
 			// Example: serviceDays 3, poDeliveryTerm 2, prewash 1 with setting 2 gives addDays 7.
 			// With two non-business dates in the next 7 days this becomes 9, and the weekday of
 			// minimumFutureDate plus 9 days then picks the logistical days to add.
 			addDays += nonBusinessDays;
 			
 			Date dateTemp = ABSUtil.getDatePlusDays(minimumFutureDate, (int)addDays);
 			dayNo = ABSUtil.getABSDayOfWeek(dateTemp);

 			logisticalDays = 0;
 			switch (dayNo) {
 				case 1:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay1() : 0 ;break;
 				case 2:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay2() : 0 ;break;
 				case 3:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay3() : 0 ;break;						
 				case 4:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay4() : 0 ;break;						
 				case 5:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay5() : 0 ;break;
 				case 6:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay6() : 0 ;break;
 				case 7:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay7() : 0 ;break;
 				default:
 					break;
 			}				
 			addDays += logisticalDays;
 			
 		  }else{	//if serviceDays = 0
 			// When the stock room servicing row has no service days, the whole lead time falls
 			// back to the DEFAULTREQUESTEDDELDAYS setting, and non-business and logistical days
 			// are skipped.
 			addDays = defaultRequestedDeliveryDays;
 		  }  		  
       }catch(ServerArchipelException e){
    	   // Any failure while loading settings, the servicing row or non-business dates only gets
    	   // logged. addDays keeps whatever was added up so far, and the delivery date is still
    	   // computed.
    	   ExceptionHandler.addToLog("Err. on calculateDefaultDeliveryDate: " + e.getMessage() + ABSUtil.getPrintStackTrace(0, -1));
       }
       //------------------------------------------------
       try{
    	   
    	   // The value -999 leaves lminimumFutureDate unshifted even when the module is on.
    	   // Otherwise the minimum date is moved forward by the computed days before the delivery
    	   // scheme is asked for the next date.
    	   if(hasEXTENDEDCUSTOMERSERVICE && lminimumFutureDate != -999L)
    		   lminimumFutureDate = ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(ABSUtil.fromLongToDate(lminimumFutureDate), (int)addDays));
    	   
    	   DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
    	   
    	   
    	   // Without PO delivery terms the contract delivery scheme is used directly. With them
    	   // the delivery service gets the raw minimum date together with addDays and the stock
    	   // room.
    	   if(!includePODeliveryTerms)
    		   defaultDeliveryDate = contractService.getNextDeliveryDate(deliverySchemeProcedures,wearerID, ABSUtil.fromLongToDate(lminimumFutureDate), customerID, departmentID, 2, true);
    	   else
		       defaultDeliveryDate = deliveryService.getNeededDateForWOrkOrderGeneration(lminimumFutureDate, customerID, departmentID,  2,  true, wearerID, stockRoomID, (int)addDays);
       }catch(Exception e){
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
       }

       logger.debug("calculateDefaultDeliveryDate: crt BU = "+ getSession().getCurrentBusinessUnit() +
    		   ", input params: stockRoomID / customerID / wearerID /  businessUnitID / lminimumFutureDate / departmentID =" +stockRoomID +" / " +customerID +" / " + wearerID + " / "+      businessUnitID +" / " + lminimumFutureDate +" / " + departmentID+ "/n"+
			" defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays =  "+   
	            defaultDeliveryDate+ " / "+poDeliveryTerm+ " / "+ serviceDays+ " / "+custPreWashForGarments+ " / "+  settingNUMBEROFPREWASHDAYS +" / "+dayNo+ " / "+ logisticalDays);
       // Every intermediate value is returned next to the date so callers can show how it was
       // derived. The date is null if the delivery lookup failed.
       return  new DTOWorkOrderDelivery(-1L,defaultDeliveryDate, poDeliveryTerm,
	            serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays);
   }
   
   @Override
   public void updateWorkOrderRemark(long wo_id, String remark) throws ServerArchipelException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
        
        try{
            
            String sqlStatement =
            " UPDATE workorder wo " +
            " SET wo.remark = ?, wo.systemuser_id = ?, wo.timestamp = ? " +
            " WHERE wo.workorder_id = ?  ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, remark );
            // Stores who changed the remark and when, along with the remark text.
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, wo_id);
            
            stmt.executeUpdate();
            
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }


    private ABSResourceBundle getServerResourceBundle() {
        return this.getResourceBundle("ServerMessages_Res");
    }

    @Override
    public WorkOrder getMinimumInfoForAvailability(long workOrderLineId) throws ServerArchipelException{

        Connection con = null;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;

        try{

            String sqlStatement =
                        "select wo.workorder_id,\n" +
                        "       wo.weareremployment_link_id,\n" +
                        "       cl.customer_id,\n" +
                        "       c.customertype\n" +
                        "  from workorderline wol,\n" +
                        "\t\t\t\tworkorder wo left outer join\n" +
                        "       customer_link cl left outer join customer c on cl.customer_id = c.customer_id\n" +
                        "       on wo.customer_link_id = cl.customer_link_id\n" +
                        " where wo.workorder_id = wol.workorder_id\n" +
                        "   and wol.workorderline_id = ?";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineId);
            rs = stmt.executeQuery();

            // Returns null when the order line does not exist.
            if(rs.next()){

                int idx = 1;

                // Columns are read in select order through idx. A null employment or customer link
                // leaves that object unset on the order.
                wo = new WorkOrder(rs.getLong(idx++) );

                long id = rs.getLong(idx++);
                if (!rs.wasNull())
                    wo.setWearerEmployment(new WearerEmployment(id) );

                id = rs.getLong(idx++);
                if (!rs.wasNull()){
                    wo.setCustomer(new Customer(id) );
                    wo.getCustomer().setCustomerType(rs.getInt(idx++));
                }
                else{
                    // Skips the customer type column so idx stays aligned with the select list
                    // when no customer is joined.
                    idx++;
                }

            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }

        return wo;
    }

    private Date getDateFrom(){
        return (Date) getSessionVariable("dateFrom",null);
    }

    private void setDateFrom(Date dateFrom){
        this.setSessionVariable("dateFrom",dateFrom);
    }

    private Date getDateTo(){
        return (Date) getSessionVariable("dateTo",null);
    }

    private void setDateTo(Date dateTo){
        this.setSessionVariable("dateTo",dateTo);
    }

    //--------------------------------------------------------------------------

    private int getExistSubst(){
        return getSessionVariableIntegerType("existSubst",0);
    }

    /*package*/ void setExistSubst(int existSubst){
        this.setSessionVariable("existSubst",existSubst);
    }

    //--------------------------------------------------------------------------

    /*package*/ long getCustomerSelID(){
        return getSessionVariableLongType("customerSelID",-1L);
    }

    /*package*/ void setCustomerSelID(long customerSelID){
        this.setSessionVariable("customerSelID",customerSelID);
    }

    //--------------------------------------------------------------------------

    private int getTabNr(){
        return getSessionVariableIntegerType("tabNr",0);
    }

    private void setTabNr(int tabNr){
        this.setSessionVariable("tabNr",tabNr);
    }
    //--------------------------------------------------------------------------

    private byte getRetrieveDataOption(){
        return getSessionVariableByteType("retrieveDataOption",(byte)0);
    }

    private void setRetrieveDataOption(byte retrieveDataOption){
        this.setSessionVariable("retrieveDataOption",retrieveDataOption);
    }

    //--------------------------------------------------------------------------

    private int getDateSelect(){
        return getSessionVariableIntegerType("dateSelect",1);
    }

    private void setDateSelect(int dateSelect){
        this.setSessionVariable("dateSelect",dateSelect);
    }

	private String getSelectForLineNumberStatement() {
		
		// Resolves a plant department code from whichever link column is set, tested in order:
		// wearer employment, then distribution point, then customer. The first non-null link wins
		// even if later ones are also set. The department's plant department is preferred, and
		// coalesce falls back to the customer's. Result is an empty string when no link is set,
		// and null when the matched row has no plant department.
		return "  case \n"
			   + "  when a.weareremployment_link_id is not null then \n"
			   + "    coalesce( \n"
			   + "      (select pd.code  \n"
			   + "        from weareremployment we, distributionpoint dip, \n"
			   + "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.weareremployment_link_id = we.weareremployment_id and \n"
			   + "              we.distributionpoint_id = dip.distributionpoint_id and \n"
			   + "              dip.department_id = d.department_id), \n"
			   + "      (select pd.code  \n"
			   + "        from weareremployment we, distributionpoint dip, department d, \n"
			   + "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.weareremployment_link_id = we.weareremployment_id and \n"
			   + "              we.distributionpoint_id = dip.distributionpoint_id and \n"
			   + "              dip.department_id = d.department_id and \n"
			   + "              d.customer_id = c.customer_id) \n"
			   + "    ) \n"
			   
			   + "  when a.distributionpoint_link_id is not null then \n"
			   + "    coalesce( \n"
			   + "      (select pd.code  \n"
			   + "        from distributionpoint dip, \n"
			   + "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n"
			   + "              dip.department_id = d.department_id), \n"
			   + "      (select pd.code  \n"
			   + "        from distributionpoint dip, department d, \n"
			   + "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n"
			   + "              dip.department_id = d.department_id and \n"
			   + "              d.customer_id = c.customer_id) \n"
			   + "    ) \n"
		
			   + "  when a.customer_link_id is not null then \n"
			   + "      (select pd.code \n"
			   + "        from customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n"
			   + "        where a.customer_link_id = c.customer_id) \n"
			   + "  else '' \n"
			   + "  end ";
	}
	/**
	 * It updates a workorder invoice bu
	 * @param invoiceBusinessUnitId
	 * @param workorderId
	 * @throws ServerArchipelException
	 */
	@Override
	public void updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update WORKORDER \n"+
					"set INVOICEBUSINESSUNIT_ID = ?, " +
					"SYSTEMUSER_ID = ?, " +
					"TIMESTAMP = ? \n" +
					"where WORKORDER_ID = ? ";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Parameter order must match the placeholders: business unit, user, timestamp, then
			// work order id.
			stmt.setLong(index++, invoiceBusinessUnitId);
			// The row is stamped with the session user and the current server time as an audit
			// trail, so a session with a user profile is required.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, workorderId);
			// The update count is not checked, so an unknown workorderId updates nothing and
			// raises no error.
			stmt.executeUpdate();
		} catch (Exception e) {
			// Exceptions go to the server handler instead of being thrown from here directly.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	/**
	 * It reads the plant reference from the processing stockroom of a given workorder.
	 * @param workOrderID is the workorder id.
	 * @return a plant.
	 * @throws ServerArchipelException
	 */
	@Override
	public Plant getPlantForWOProcessingStockroom(long workOrderID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		Plant plant = null;
		
		try {
			String sqlStatement = " SELECT BU.PLANT_ID " +
									"  FROM WORKORDER WO, STOCKROOM SR, BUSINESSUNIT BU " +
									" WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID " +
									"  AND SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID " +
									"  AND WO.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			// At most one row is expected per work order. With no matching row, or no processing
			// stockroom, the method returns null.
			if (rs.next()) {
				plant = new Plant(rs.getLong(1));
				// The Plant is created holding only its id, and this call fills in the rest of its
				// data.
				this.genericLoadInfo(plant);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed, but the connection stays open because it
			// belongs to the transaction.
			DbUtils.close(rs, stmt);
		}
		return plant;
	}
	/**
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderLinesTotalNetAmount(long woID) throws ServerArchipelException, SQLException {
		
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			// These totals methods have no catch, so SQLException propagates to the caller, unlike
			// the later methods that map NO_DATA_FOUND to 0.
			stmt = conn.prepareCall("{ ? = call PACK_TRADE.GetSalesOrderLinesTotalNetAmt(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			// getDouble returns 0 when the function returns SQL NULL, so a null total is
			// indistinguishable from a real zero.
			result = stmt.getDouble(1);
		} finally {
			// Only the statement is closed. The connection is owned by Transaction and must stay
			// open for the rest of the unit of work.
			DbUtils.close(stmt);
		}
		return result;
	}

	/**
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderLinesEmblemTotalNetAmount(long woID) throws ServerArchipelException, SQLException {
		
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesEmbTotNetAmt( ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	
	/**
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderTotalVAT(long woID, long plantID) throws ServerArchipelException, SQLException {
		
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalVAT(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			// The plantID argument is ignored; the plant of the session's current business unit is
			// sent to the function instead, so the result depends on the caller's session.
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.execute();
			result = stmt.getDouble(1);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	/**
	 * @param woID  sales order ID.
	 * @return current sales order total net amount
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderTotalNetAmount(long woID, long plantID) throws ServerArchipelException, SQLException {

		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalNetAmount(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID()); 
			stmt.execute();
			result = stmt.getDouble(1);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	/**
	 * @param woID  sales order ID.
	 * @param plantID is not used; the plant of the session's current business unit is passed instead
	 * @return sales order total gross amount.
	 * @throws ServerArchipelException
	 * @throws SQLException
	 */
	@Override
	public double getSalesOrderTotalGrossAmount(long woID, long plantID) throws ServerArchipelException, SQLException {

		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalGrossAmount(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.execute();
			result = stmt.getDouble(1);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}
	
	/**
	 * @param woID  sales order ID.
	 * @return theoretical weight of the sales order, or 0 when no data is found
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesWeight(long woID) throws ServerArchipelException {

		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTheoreticalWeight(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			// A NO_DATA_FOUND error from the database function is reported as a weight of 0. Any
			// other SQLException is swallowed, and the method returns 0 without reporting it.
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Close failures are passed to the handler rather than thrown from the finally block,
			// so they cannot hide the exception already being thrown from the try.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderTransportCosts(long woID, long plantID) throws ServerArchipelException {

		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTransportCosts(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			// As in the other plant-based methods, the session plant replaces the plantID
			// argument.
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			// An empty result is reported as zero transport costs. Other SQL errors are swallowed
			// and also yield 0.
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderDeliveryTermUnitPrice(long woID, double weight, Date deliverydate) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetDeliveryTermUnitPrice(?, ?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.setDouble(idx++, weight);
			// A null delivery date is bound as SQL NULL; how the function treats it is up to the
			// database.
			stmt.setDate(idx++, deliverydate);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			// NO_DATA_FOUND, for example when no delivery term matches the weight and date, gives
			// a unit price of 0.
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesTotalAmount(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			// This method alone rolls back the whole current transaction on a non-SQL failure
			// before handing the exception on. Work done earlier in the same transaction is lost.
			Transaction.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesTotalDisc(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesEmblTotalAmt(?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	/**
	 * 
	 * @param woID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public double getSalesOrderLinesEmblemTotalDiscount(long woID, long plantID) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = null;
		double result = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesEmbTotDisc(?, ?)}");
			int idx = 1;
			stmt.registerOutParameter(idx++, java.sql.Types.DOUBLE);
			stmt.setLong(idx++, woID);
			// The plantID argument is unused here too; the session's business unit plant is passed
			// instead.
			stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.execute();
			result = stmt.getDouble(1);
		} catch (SQLException ex) {
			if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}



	/** 
	 * It checks if a given uniqueitem is in a push order that is not yet accepted and
	 * returns that order, or null if no such order is found.
	 * 
	 * @param uiID
	 * @return the work order holding id, number and status, or null
	 */
	@Override
	public WorkOrder checkPushOrder(long uiID) throws ServerArchipelException {

		// The query joins stockroom on the processing stockroom, so a work order with no
		// processing stockroom is never returned. Only unique items not yet accepted on a stock
		// transfer line count.
		String sqlStatement =   "select wo.workorder_id, wo.workordernumber"
							+ "\n"+ ", wo.status_id "
							+ "  from stocktransferheader     sth,"
							+ "\n"+ "       workorder               wo,"
							+ "\n"+ "       stocktransferline       stl,"
							+ "\n"+ "       stocktransferuniqueitem stu,"
							+ "\n"+ "       uniqueitem              ui,"
							+ "\n"+ "       stockroom               s"
							+ "\n"+ " where sth.stockdeliveryworkorder_id = wo.workorder_id"
							+ "\n"+ "   and sth.stocktransferheader_id = stl.stocktransferheader_id"
							+ "\n"+ "   and stu.stocktransferline_id = stl.stocktransferline_id"
							+ "\n"+ "   and stu.uniqueitem_link_id = ui.uniqueitem_id"
							+ "\n"+ " \tand s.stockroom_id=wo.processingstockroom_id"
							+ "    and ui.uniqueitem_id = ?" 
							+ " \tand stu.accepted = 'N' ";

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uiID);
			rs = stmt.executeQuery();
			// If the item sits on several pending transfers, only the first row returned is used,
			// and the order of rows is not fixed.
			if (!rs.next()) {
				return null;
			} else {
				WorkOrder wo = new WorkOrder(rs.getLong(1));
				wo.setWorkOrderNumber(rs.getLong(2));
				wo.setStatus(new Status(rs.getLong(3)));

				return wo;
			}
		} catch (Exception e) {
			// On failure the handler decides what happens; if it returns, the method falls through
			// and returns null, the same as when no order is found.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

    @Override
	public WorkOrder getReplenishmentWorkOrderNew (
		final long p_stockRoomID,
		final long p_customerID,
		final boolean p_customerOwned)
			throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            // Only orders in the status with code "10" count, which is the same status
            // createWOReplenishment assigns.
            final long statusIDNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
        	
        	String sqlStatement = "SELECT WO.WORKORDER_ID, WO.REASONCODE_ID, WO.PROCESSINGSTOCKROOM_ID \n"
        	        + "  FROM WORKORDER WO, STOCKROOM SR\n"
        	        + " WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n"
        	        + "   AND WO.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID\n"
        	        + "\t\tAND WO.CUSTOMEROWNED = ?\n"
        			+ (p_customerID > 0 ? "\t\tAND WO.CUSTOMER_LINK_ID = ?\n" : "\t\tAND WO.CUSTOMER_LINK_ID is null\n")
        			+ "   AND WO.ORIGIN = ?\n"
        			+ "   AND WO.DELIVERFROM = ?\n"
        			+ "   AND WO.STATUS_ID = ?\n"
            		+ "\t\tAND SR.STOCKROOM_ID = ?\n";
        	
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setString(i++, p_customerOwned ? "Y" : "N");
            // Bound only for a positive ID, mirroring the SQL branch above; binding it
            // unconditionally would shift every later parameter.
            if (p_customerID > 0) stmt.setLong(i++, p_customerID);
            // These origin and deliver-from values must equal the ones createWOReplenishment
            // writes, otherwise this lookup never finds the orders that method creates.
            stmt.setInt(i++, 12);
            stmt.setLong(i++, 3L);
            stmt.setLong(i++, statusIDNew);
            stmt.setLong(i++, p_stockRoomID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the first matching row is used. If several orders match, which one is
                // returned depends on the database's row order. Null is returned when nothing
                // matches.
                int idx = 1;
                wo = new WorkOrder(rs.getLong(idx++));
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
            }
        }
        catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

    	return wo;
	}
    
    @Override
    public ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(long p_PurchaseOrderLineID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoad = null;
		ResultSet rs = null;
    	ArrayList<WorkOrderLine> workorderlines = null;
		String sqlStatement = "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n"
				+ "  FROM PURCHASEORDERLINEDETAIL   POLD,\r\n"
				+ "       PURCHASEORDERLINE         POL,\r\n"
				+ "       BACKORDERPURCHASEORDERWOL BOPO,\r\n"
				+ "       BACKORDEREXECUTIONWOL     BOE,\r\n"
				+ "       BACKORDERWOL              BOL,\r\n"
				+ "       WORKORDERLINE             WOL,\r\n"
				+ "       WORKORDER                 WO\r\n"
				+ " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n"
				+ "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\r\n"
				+ "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n"
				+ "   AND BOE.BACKORDERWOL_ID = BOL.BACKORDERWOL_ID\r\n"
				+ "   AND BOL.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n"
				+ "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
				+ "   AND POL.PURCHASEORDERLINE_ID = ?\r\n"
				+ "\r\n"
				+ "UNION\r\n"
				+ "\r\n"
				+ "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n"
				+ "  FROM PURCHASEORDERLINEDETAIL    POLD,\r\n"
				+ "       PURCHASEORDERLINE          POL,\r\n"
				+ "       BACKORDERPURCHASEORDERWOLE BOPOE,\r\n"
				+ "       BACKORDEREXECUTIONWOLE     BOEE,\r\n"
				+ "       BACKORDERWOLE              BOLE,\r\n"
				+ "       WORKORDERLINE              WOL,\r\n"
				+ "       WORKORDERLINEEMBLEM        WOLE,\r\n"
				+ "       WORKORDER                  WO\r\n"
				+ " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n"
				+ "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPOE.PURCHASEORDERLINEDETAIL_ID\r\n"
				+ "   AND BOPOE.BACKORDEREXECUTIONWOLE_ID = BOEE.BACKORDEREXECUTIONWOLE_ID\r\n"
				+ "   AND BOEE.BACKORDERWOLE_ID = BOLE.BACKORDERWOLE_ID\r\n"
				+ "   AND BOLE.WORKORDERLINEEMBLEM_ID = WOLE.WORKORDERLINEEMBLEM_ID\r\n"
				+ "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n"
				+ "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
				+ "   AND POL.PURCHASEORDERLINE_ID = ?";
		try {
			stmtLoad = con.prepareStatement(sqlStatement);
			int i = 1;
			stmtLoad.setLong(i++, p_PurchaseOrderLineID);
			// The same purchase order line ID is bound twice, once for each UNION branch. UNION
			// also removes rows that both the line branch and the emblem branch return.
			stmtLoad.setLong(i++, p_PurchaseOrderLineID);
			rs = stmtLoad.executeQuery();
			// The list is created only after the query runs, so the method returns null if
			// preparing or executing the statement fails and the exception is handled.
			workorderlines = new ArrayList<WorkOrderLine>();
			while (rs.next()) {
                int idx = 1;
                WorkOrder wo = new WorkOrder(rs.getLong(idx++));
                loadInfo(wo);
                // The wearer and the customer short info are loaded only when the loaded order
                // actually references them.
                if(wo.getWearerEmployment() != null) {
                	wo.getWearerEmployment().setWearer(pdWearer.getWearerInfoFromWearerEmployment(wo.getWearerEmployment().getID()));
            	}
                if(wo.getCustomer() != null) {
    	    		pdCustomer.loadCustomerShortInfo(wo.getCustomer());
            	}
				WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
                genericLoad(wol);
                wol.setWorkOrder(wo);
                workorderlines.add(wol);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmtLoad != null)
					stmtLoad.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return workorderlines;
	}
    
    @Override
    public WorkOrder createWOReplenishment(WorkOrder wo) throws ServerArchipelException {
    	long reasonCodeID = pdReasonCode.getReasonCodeIDForStockReplenishment();
    	long statusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
    	Date currentDate = new Date(System.currentTimeMillis());
    	// The needed and expected dates become the first business day, from today, for the
    	// processing stockroom, so that stockroom must already be set on the order.
    	Date firstBusinessDate = pdNonBusinessDay.getFirstBusinessDateForStockroom(wo.getProcessingStockRoom().getID(), currentDate);
    	OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
    	
    	wo.setReasonCode(new ReasonCode(reasonCodeID));
    	wo.setStatus(new Status(statusNew));
    	wo.setOrigin(12);
    	wo.setDeliverFrom(3L);
    	wo.setAllowPhasedDelivery(true);
    	wo.setRequestDate(currentDate);
    	wo.setEntryDate(currentDate);
    	wo.setNeededDate(firstBusinessDate);
    	wo.setExpectedCompleteDate(firstBusinessDate);
    	wo.setOrderPriority(orderPriority);
    	wo.setWorkOrderNumber(-999L);
    	
    	// create returns the new ID, which is stored back so callers get an order with its
    	// identity.
    	long woID = create(wo);
    	wo.setID(woID);
    	return wo;
    }

    @Override
    public WorkOrder createWOForInternalPO(Connection con, Date p_requestDate, long p_purchaseOrderNumber, long p_stockRoomID,
            long p_ReasonCodeID, long p_statusID, long p_BuID, long p_idCust, String p_poRemark, int p_DeliveryDate, Date p_ExportDate, long p_IdOrderPriority, int p_shipTo, long p_idShipToStockRoom, long p_idDeliveryPointLink)
            throws ServerArchipelException, SQLException {
        WorkOrder wo;
        wo = new WorkOrder();
		Date today = new Date(System.currentTimeMillis());
	    wo.setStatus(new Status(p_statusID));
        BusinessUnit bu = new BusinessUnit(p_BuID);
        // The business unit must be loaded before its code is read, because the work order number
        // comes from the per-unit sequence SEQ_WORKORDER_ followed by that code.
        genericLoadInfo(bu);
        wo.setWorkOrderNumber(getSequenceNextVal(con, new StringBuilder("SEQ_WORKORDER_").append(bu.getCode()).toString()));
        wo.setOrigin(8);
        wo.setDeliverFrom(2L);
	    wo.setRequestDate(p_ExportDate);
	    wo.setEntryDate(today);
	    // The needed date is the latest of the request date, export date plus delivery days, and
	    // today plus delivery days, accepting nulls. Example: request on the 4th, export on the
	    // 1st, today the 5th and 3 days give the 8th.
	    Date neededDate = ABSUtil.getMaxDateAcceptNull(p_requestDate, ABSUtil.getMaxDateAcceptNull(ABSUtil.getDatePlusDays(p_ExportDate, p_DeliveryDate), ABSUtil.getDatePlusDays(today, p_DeliveryDate)));
	    long orderuserId = -1;
		String sqlString = " SELECT POH.ORDERUSER_ID FROM PURCHASEORDERHEADER POH WHERE 1 = 1 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("POH.PURCHASEORDERNUMBER", 1, Long.valueOf(p_purchaseOrderNumber), 9);
		// This falls back to -1 when no purchase order header is found, and the creation user then
		// becomes the system user.
		orderuserId = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
	    wo.setNeededDate(neededDate);
	    wo.setExpectedCompleteDate(ABSUtil.getABSMaxDate());
	    wo.setCompletionDate(ABSUtil.getABSMaxDate());
	    wo.setOrigin(8);
	    wo.setBusinessUnit(new BusinessUnit(p_BuID));
	    wo.setReferenceNumber(String.valueOf(p_purchaseOrderNumber));
	    wo.setCustomerOwned(false);
	    wo.setBillToCustomerRelated(false);
	    wo.setDeliverFrom(2L);
	    wo.setCreationUserID(orderuserId > -1 ? orderuserId : getSysUserID());
	    wo.setReplacement(false);
	    wo.setWorkOrderPrinted(false);
	    wo.setActivateReplacementFlag(0);
        // For customer, stockroom and reason code, -1 means not set. The ship-to stockroom and
        // delivery point below use a positive-ID test instead.
        if (p_idCust != -1) wo.setCustomer(new Customer(p_idCust));
        if (p_stockRoomID != -1) wo.setProcessingStockRoom(new StockRoom(p_stockRoomID));
        if (p_ReasonCodeID != -1) wo.setReasonCode(new ReasonCode(p_ReasonCodeID));
        wo.setRemark(p_poRemark);
        wo.setOrderPriority(new OrderPriority(p_IdOrderPriority));
        wo.setShipTo(p_shipTo);
        if (p_idShipToStockRoom > 0) wo.setShipToStockroom(new StockRoom(p_idShipToStockRoom));
        if (p_idDeliveryPointLink > 0) wo.setDeliveryPointLink(new DeliveryPointLink(p_idDeliveryPointLink));
        create(wo);
        return wo;
    }
    
    @Override
    public void updateExpectedDateAfterPOConfirmationForAdvancedPurchasing(long p_PurchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date maxWOLExpectedDate = null;
		Date woExpectedDate = null;
		Plant woPlant = null;
		long workorderID = 0;
		long plantID = 0;
		int defaultServiceDays = 0;
		int prewashDays = 0;
		int woCustomerPrewash = 0;
		// Modes 2 and 3 add a DELIVERFROM filter to the subquery. Mode 2 binds 2 and mode 3 binds
		// 1. Any other mode leaves the filter and its parameter out.
		boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;
		boolean hasEXTENDEDCUSTOMERSERVICE = false;
		
		try {
	
				String sqlStatement = "SELECT WORKORDER.WORKORDER_ID,\n"
						+ "       MAX(WORKORDERLINE.EXPECTEDDATE),\n"
						+ "       (SELECT BU.PLANT_ID\n"
						+ "          FROM BUSINESSUNIT BU\n"
						+ "         WHERE BU.BUSINESSUNIT_ID =\n"
						+ "               (SELECT NVL(S.MANAGEDBYBU_ID, 0)\n"
						+ "                  FROM STOCKROOM S\n"
						+ "                 WHERE S.STOCKROOM_ID = WORKORDER.PROCESSINGSTOCKROOM_ID)) PLANTID,\n"
						+ "       (SELECT C.PREWASHFORGARMENTS\n"
						+ "          FROM CUSTOMER C\n"
						+ "         WHERE C.CUSTOMER_ID = WORKORDER.CUSTOMER_LINK_ID) CUSTOMERPREWASH\n"
						+ "  FROM WORKORDER"
						+ ", WORKORDERLINE "
						+ " WHERE WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID "
						+ "   AND WORKORDERLINE.EXPECTEDDATE <> ? "
						+ "   AND WORKORDER.WORKORDER_ID IN (SELECT WO.WORKORDER_ID "
						+ "  FROM PURCHASEORDERLINEDETAIL   POLD,\n"
						+ "       BACKORDERPURCHASEORDERWOL BOPO,\n"
						+ "       BACKORDEREXECUTIONWOL     BOE,\n"
						+ "       BACKORDERWOL              BO,\n"
						+ "       WORKORDERLINE             WOL,\n" 
						+ "       WORKORDER                 WO\n"
						+ " WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n"
						+ "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" 
						+ "   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n" 
						+ "   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" 
						+ "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n" 
						+ "   AND WO.STATUS_ID <> ?\n"
						+ "   AND WO.STATUS_ID <> ?\n"
						+ "   AND WO.CUSTOMER_LINK_ID IS NOT NULL "
						+ "   AND WO.ORIGIN <> ? "
						+ "   AND WO.ORIGIN <> ? "
						+ "   AND WO.ORIGIN <> ? " + (checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "") 
						+ "   AND POLD.PURCHASEORDERLINE_ID = ?) \n"
						+" GROUP BY WORKORDER.WORKORDER_ID, WORKORDER.PROCESSINGSTOCKROOM_ID"
						+",  WORKORDER.CUSTOMER_LINK_ID\n";
				
				stmt = con.prepareStatement(sqlStatement);
				int i = 1;
				// Lines whose expected date equals the ABS maximum date are excluded, so they do
				// not dominate the MAX per order.
				stmt.setDate(i++, ABSUtil.getABSMaxDate());
				// Orders in the statuses with codes "40" and "30" are skipped, as are origins 8, 9
				// and 12.
				stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
				stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
				stmt.setInt(i++, 8);
				stmt.setInt(i++, 9);
				stmt.setInt(i++, 12);
				if (checkWoDeliverFrom) {
					if (ssUpdateEddOnConfirmPO == 2) {
						stmt.setLong(i++, 2L);
					} else if (ssUpdateEddOnConfirmPO == 3) {
						stmt.setLong(i++, 1L);
					}
				}
				// This must stay the last bind, because the conditional DELIVERFROM parameter
				// comes before it.
				stmt.setLong(i++, p_PurchaseOrderLineID);
				rs = stmt.executeQuery();
				while (rs.next()) {
                    int idx = 1;
                    workorderID =  rs.getLong(idx++);
                    maxWOLExpectedDate = rs.getDate(idx++);
                    plantID = rs.getLong(idx++);
                    woCustomerPrewash = rs.getInt(idx++);
                    
           		    woPlant = getPlantForWOProcessingStockroom(workorderID);
           		    if(woPlant!=null) {
           		    	try{
	           		    	hasEXTENDEDCUSTOMERSERVICE = AppServer.getInstance().hasModule(woPlant.getCode(), "EXTENDEDCUSTOMERSERVICE");
           		    	}catch(Exception ex){
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
					    	}
           		    }
           		    
            	    // With the extended customer service module, the latest line date is used as
            	    // is and the internal shipping date is recomputed. Otherwise plant service
            	    // days are added.
            	    if(hasEXTENDEDCUSTOMERSERVICE) {
            	    	woExpectedDate = maxWOLExpectedDate;
            	    	updateWOInternalShippingDate(workorderID, false);
                    }else {
            	    	defaultServiceDays = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "DEFAULTSERVICEDAYS");
	        			prewashDays = 0;
	        			if(woCustomerPrewash == 1) {
	        				prewashDays = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "PREWASHFORGARMENTS");
	        			}
	        				
	        			// Prewash days are added only when the customer flag is 1. Example: latest
	        			// line date the 10th, 3 service days and 2 prewash days give the 15th.
	        			woExpectedDate = ABSUtil.getDatePlusDays(maxWOLExpectedDate, (defaultServiceDays + prewashDays));
            	    }
        			
        			// Update Work order Expected date
        			updateExpectedDate(workorderID, woExpectedDate);
				}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
    
    @Override
    public void updateExpectedDate(long workOrderID, Date expectedDeliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = " UPDATE WORKORDER SET EXPECTEDCOMPLETEDATE = ?"
					+ ", WORKORDER.TIMESTAMP = ?"
					+ ", WORKORDER.SYSTEMUSER_ID = ? "
					+ " WHERE WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			
			stmt.setDate(i++, expectedDeliveryDate);
			
			// Every expected-date update also stamps the current time and the session's user on
			// the order.
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setLong(i++, workOrderID);
	
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

    @Override
    public List<WorkOrderDTO> getAllWorkOrdersAndWOLinesForRA(WearerDTO wearer, int showWoForLastDays) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        long workOrderID;
        // The sentinel ID -1 never matches a real work order, so the first row always starts a new
        // work order.
        WorkOrderDTO prevWO = new WorkOrderDTO();
        prevWO.setId(-1L);

        List<WorkOrderDTO> workOrderList = new ArrayList<>();

        try {
            String sqlStatement = "SELECT WO.WORKORDER_ID,\r\n" +
                    "       WO.WORKORDERNUMBER,\r\n" +
                    "\t\t\t\tWO.CUSTOMER_LINK_ID,\r\n" +
                    "       WO.STATUS_ID,\r\n" +
                    "       WO.REASONCODE_ID           WO_REASONCODE_ID,\r\n" +
                    "\t\t\t\tWOL.WORKORDERLINE_ID,\r\n" +
                    "       WOL.PRODUCT_LINK_ID,\r\n" +
                    "       WOL.SIZEDEFINITION_LINK_ID,\r\n" +
                    "       WOL.FINISHINGMETHOD_ID,\r\n" +
                    "       WOL.REASONCODE_ID          WOL_REASONCODE_ID,\r\n" +
                    "       WOL.QUANTITYORDERED,\r\n" +
                    "       WOL.QUANTITYCANCELLED,\r\n" +
                    "       WOL.QUANTITYFILLED\r\n" +
                    "  FROM WORKORDER WO, WORKORDERLINE WOL, STATUS ST\r\n" +
                    " WHERE WO.WEAREREMPLOYMENT_LINK_ID = ?\r\n" +
                    "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" +
                    "   AND ST.STATUS_ID = WO.STATUS_ID\r\n" +
                    "   AND ST.STATUSTYPE = ?\r\n" +
                    "   AND ((ST.CODE IN (?, ?, ?, ?, ?)) OR\r\n" +
                    "       ((ST.CODE IN (?)) AND (WO.COMPLETIONDATE >= SYSDATE - ?)))\r\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The bind order must match the placeholders: wearer, status type, the five
            // always-shown codes, the time-limited code, then the day count.
            stmt.setLong(index++, wearer.getWearerEmploymentID());
            stmt.setString(index++, "WO");
            stmt.setString(index++, "05");
            stmt.setString(index++, "10");
            stmt.setString(index++, "15");
            stmt.setString(index++, "20");
            stmt.setString(index++, "25");
            stmt.setString(index++, "30");
            stmt.setInt(index++, showWoForLastDays);

            rs = stmt.executeQuery();

            int idx;
            while (rs.next()) {
                idx = 1;

                // Rows are grouped by comparing with the previous work order ID only, so lines of
                // one work order must arrive in consecutive rows. The query has no ORDER BY, so
                // this grouping depends on the row order the database returns.
                workOrderID = rs.getLong(idx++);
                // a new work order starts; its lines follow in the next rows
                if (workOrderID != prevWO.getId()) {
                    WorkOrderDTO workOrder = new WorkOrderDTO();
                    workOrder.setId(workOrderID);
                    workOrder.setWorkOrderNumber(rs.getLong(idx++));
                    workOrder.setCustomerID(rs.getLong(idx++));
                    workOrder.setStatusID(rs.getLong(idx++));
                    workOrder.setReasonCodeID(rs.getLong(idx++));
                    // The wearer ID comes from the argument, not from the query.
                    workOrder.setWearerID(wearer.getWearerID());

                    workOrderList.add(workOrder);
                    prevWO = workOrder;
                } else {
                    // Skips the four header columns (number, customer, status, reason code)
                    // already read for this work order, so idx lands on the WORKORDERLINE_ID
                    // column, the sixth.
                    idx += 4;
                }

                // A NULL line ID can only come from an outer join; with the inner join used here
                // every row has a line, but the check keeps the header-only case from creating an
                // empty line object.
                long workOrderLineID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    continue;
                }

                WorkOrderLineDTO workOrderLine = new WorkOrderLineDTO();
                workOrderLine.setId(workOrderLineID);
                // The line is attached to prevWO, which by now is the work order of the current
                // row.
                workOrderLine.setWorkOrderID(prevWO.getId());
                workOrderLine.setProductID(rs.getLong(idx++));
                workOrderLine.setSizeID(rs.getLong(idx++));
                workOrderLine.setFinishingMethodID(rs.getLong(idx++));
                workOrderLine.setReasonCodeID(rs.getLong(idx++));
                workOrderLine.setQtyOrdered(rs.getInt(idx++));
                workOrderLine.setQtyCancelled(rs.getInt(idx++));
                workOrderLine.setQtyFilled(rs.getInt(idx++));

                prevWO.getWorkOrderLineList()
                        .add(workOrderLine);

            }

            return workOrderList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return workOrderList;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public WorkOrder getWorkOrderByNumber(long workOrderNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = " select WO.WORKORDER_ID \r\n" +
                    "    from WORKORDER WO \r\n" +
                    "   where WO.WORKORDERNUMBER = ? \r\n" +
                    "   order by WO.WORKORDER_ID desc \r\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, workOrderNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                wo = new WorkOrder(rs.getLong(index++));
                load(wo);
                return wo;
            } else {
                return wo;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return wo;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isWorkOrderShipped(final long workOrderID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement =
                    " select count(1)\n" +
                            "  from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI\n" +
                            " where UIFI.ISSUEDBYWORKORDER_ID = ?\n" +
                            "   and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
                            "   and (UI.STAY_ID <> ? or exists\n" +
                            "        (select 1\n" +
                            "           from DELIVERYSCAN DS\n" +
                            "          where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n" +
                            "            and NVL(DS.PACKINGNOTE_ID, 0) = ?\n" +
                            "            and DS.SCANTIMESTAMP >= UIFI.LASTISSUEDATE))";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);
            stmt.setLong(2, AppServer.getInstance().getStayID(1, 20, getSession().getLocale()));
            stmt.setInt(3, 0);

            rs = stmt.executeQuery();
            // count(1) always returns exactly one row, so the result of next() is not checked.
            rs.next();

            result = (rs.getInt(1) == 0);

            return result;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public WorkOrder getWorkOrderForShippingStockroomWS(long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = " select WOL.WORKORDER_ID \n" +
                    "  from STOCKROOMSHIPPINGSCAN SSS, WORKORDERLINE WOL \n" +
                    " where SSS.WORKSTATION_ID = ? \n" +
                    "   and SSS.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workstationID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                int idx = 1;
                wo = new WorkOrder(rs.getLong(idx++));
                load(wo);
            }
            return wo;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return wo;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public WorkOrder getWorkOrderShipToInfoForBOWOL(long backOrderWOL) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN, WO.SHIPTO, WO.SHIPTOSTOCKROOM_ID, WO.DELIVERYPOINT_LINK_ID \n" +
                    "  from WORKORDER WO, WORKORDERLINE WOL, BACKORDERWOL BO \n" +
                    " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    "   and WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID \n" +
                    "   and BO.BACKORDERWOL_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, backOrderWOL);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return wo;
            }
            int index = 1;
            wo = new WorkOrder(rs.getLong(index++));
            wo.setOrigin(rs.getInt(index));
            index++;
            wo.setShipTo(rs.getInt(index));
            index++;
            long shipToStockroomID = rs.getLong(index++);
            // wasNull must be checked right after the getLong it refers to. getLong returns 0 for
            // SQL NULL, so without this check a missing stockroom would turn into StockRoom(0).
            if (rs.wasNull()) {
                wo.setShipToStockroom(null);
            } else {
                wo.setShipToStockroom(new StockRoom(shipToStockroomID));
            }
            long deliveryPointID = rs.getLong(index++);
            if (rs.wasNull()) {
                wo.setDeliveryPointLink(null);
            } else {
                wo.setDeliveryPointLink(new DeliveryPointLink(deliveryPointID));
            }
            return wo;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return wo;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public WorkOrder getWorkOrderShipToInfoForBOWOLE(long backOrderWOLE) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN, WO.SHIPTO, WO.SHIPTOSTOCKROOM_ID, WO.DELIVERYPOINT_LINK_ID \n" +
                    "  from WORKORDER           WO, \n" +
                    "       WORKORDERLINE       WOL, \n" +
                    "       WORKORDERLINEEMBLEM WOLE, \n" +
                    "       BACKORDERWOLE       BO \n" +
                    " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    "   and WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID \n" +
                    "   and WOLE.WORKORDERLINEEMBLEM_ID = BO.WORKORDERLINEEMBLEM_ID \n" +
                    "   and BO.BACKORDERWOLE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, backOrderWOLE);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return wo;
            }
            int index = 1;
            wo = new WorkOrder(rs.getLong(index++));
            wo.setOrigin(rs.getInt(index));
            index++;
            wo.setShipTo(rs.getInt(index));
            index++;
            long shipToStockroomID = rs.getLong(index++);
            if (rs.wasNull()) {
                wo.setShipToStockroom(null);
            } else {
                wo.setShipToStockroom(new StockRoom(shipToStockroomID));
            }
            long deliveryPointID = rs.getLong(index++);
            if (rs.wasNull()) {
                wo.setDeliveryPointLink(null);
            } else {
                wo.setDeliveryPointLink(new DeliveryPointLink(deliveryPointID));
            }
            return wo;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return wo;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWorkOrderDeliverFromToStock(long workOrderID, long deliverFrom) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " update WORKORDER WO \n" +
                    " set WO.DELIVERFROM = ?\n" +
                    " where WO.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, deliverFrom);
            stmt.setLong(index++, workOrderID);
            // The update count is not checked, so an unknown work order ID is ignored silently.
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateWorkOrderStatusToApproved(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " update WORKORDER WO \n" +
                    "   set WO.STATUS_ID         = ?, \n" +
                    "       WO.APPROVALUSER_ID   = ?, \n" +
                    "       WO.APPROVALTIMESTAMP = ?, \n" +
                    "       WO.SYSTEMUSER_ID     = ?, \n" +
                    "       WO.TIMESTAMP         = ? \n" +
                    " where WO.WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(java.lang.System.currentTimeMillis()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(java.lang.System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns a scalar SQL subquery that yields an address ID for the outer row aliased A. Tabs 2
     * and 3 share the delivery point lookup. Tab 4 requires origin 2, tab 5 origins 8 and 9, and
     * tab 6 origin 12. Any other tab number yields an empty string, so the caller must not embed
     * the result as is in that case.
     */
    private String getAddressSubquery(int tabNr) {
        String ret = "";

        if (tabNr == 2 || tabNr == 3) {
            ret = "(select d.deliveryaddress_id from deliverypoint d where d.deliverypoint_id=F_GetDeliveryPointWO(A.Workorder_Id))";
        }
        if (tabNr == 4) {
            ret = "  (select a1.address_id\n" +
                    "  from address                a1,\n" +
                    "       distributionpoint      dip1,\n" +
                    "       distributionpoint_link dipl1,\n" +
                    "       deliverypoint          dp1,\n" +
                    "       workorder              wo1\n" +
                    " where wo1.distributionpoint_link_id = dipl1.distributionpoint_link_id\n" +
                    "   and dipl1.distributionpoint_id = dip1.distributionpoint_id\n" +
                    "   and dip1.deliverypoint_id = dp1.deliverypoint_id\n" +
                    "   and dp1.deliveryaddress_id = a1.address_id\n" +
                    "   and wo1.origin = 2\n" +
                    "   and wo1.workorder_id = A.workorder_id\n" +
                    "   and (select cl1.customer_id from customer_link cl1 where cl1.customer_link_id = wo1.customer_link_id) is not null\n" +
                    " )";
        }
        if (tabNr == 5) {
            ret = "  (select a1.address_id\n" +
                    "  from address       a1,\n" +
                    "       stockroom     s1,\n" +
                    "       customer      c1,\n" +
                    "       customer_link cl1,\n" +
                    "       workorder     wo1\n" +
                    " where wo1.customer_link_id = cl1.customer_link_id\n" +
                    "   and cl1.customer_id = c1.customer_id\n" +
                    "   and c1.orderingstockroom_id = s1.stockroom_id\n" +
                    "   and s1.deliveryaddress_id = a1.address_id\n" +
                    "   and wo1.workorder_id = A.workorder_id\n" +
                    "   and wo1.origin in (8, 9)\n" +
                    " )";
        }
        if (tabNr == 6) {
            ret = "  (select a1.address_id\n" +
                    "  from address       a1,\n" +
                    "       stockroom     s1,\n" +
                    "       workorder     wo1\n" +
                    " where wo1.processingstockroom_id = s1.stockroom_id\n" +
                    "   and s1.deliveryaddress_id = a1.address_id\n" +
                    "   and wo1.workorder_id = A.workorder_id\n" +
                    "   and wo1.origin = 12\n" +
                    " )";
        }
        return ret;
    }

	/**
	 * Looks up the delivery address of a work order; the query used depends on its origin. Returns
	 * null when the origin has no query, no row matches or an error occurs.
	 */
	@Override
	public Address getDeliveryAddressFormWorkOrder(WorkOrder workOrder)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";
		ResultSet rs = null;
		Address address = null;

		// The delivery address query depends on the origin of the work order
		switch (workOrder.getOrigin()) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, DELIVERYPOINT DP, WORKORDER WO\n"
					+ "  left outer join WEAREREMPLOYMENT WE\n"
					+ "    on WE.WEAREREMPLOYMENT_ID = "
					+ "WO.WEAREREMPLOYMENT_LINK_ID\n"
					+ " where DP.DELIVERYADDRESS_ID = A.ADDRESS_ID\n"
					+ "   and WO.WORKORDER_ID = ?\n"
					+ "   and DP.DELIVERYPOINT_ID = (case\n"
					+ "         when WO.ORIGIN = ? then\n"
					+ "          (select DIP.DELIVERYPOINT_ID\r\n"
					+ "             from DISTRIBUTIONPOINT DIP, "
					+ "DISTRIBUTIONPOINT_LINK DIPL\n"
					+ "            where DIP.DISTRIBUTIONPOINT_ID = "
					+ "DIPL.DISTRIBUTIONPOINT_ID\n"
					+ "              and DIPL.DISTRIBUTIONPOINT_LINK_ID =\n"
					+ "                  WO.DISTRIBUTIONPOINT_LINK_ID)\n"
					+ "         when WO.ORIGIN in (?, ?, ?, ?) then\n"
					+ "          COALESCE(WE.DELIVERYPOINT_ID,\n"
					+ "                   (select L.DELIVERYPOINT_ID\n"
					+ "                      from LOCKER L\n"
					+ "                     where L.LOCKER_ID = "
					+ "WE.LOCKER_ID),\n"
					+ "                   (select GD.DELIVERYPOINT_ID\n"
					+ "                      from GARMENTDISPENSER GD\n"
					+ "                     where GD.GARMENTDISPENSER_ID = "
					+ "WE.GARMENTDISPENSER_ID))\n"
					+ "         else\n"
					+ "          0\n" + "       end)";
			break;
		case 2:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS                A,\n"
					+ "       DISTRIBUTIONPOINT      DIP,\n"
					+ "       DISTRIBUTIONPOINT_LINK DIPL,\n"
					+ "       DELIVERYPOINT          DP,\n"
					+ "       WORKORDER              WO\n"
					+ " where WO.DISTRIBUTIONPOINT_LINK_ID = "
					+ "DIPL.DISTRIBUTIONPOINT_LINK_ID\n"
					+ "   and DIPL.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
					+ "   and DIP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID" + "\n"
					+ "   and DP.DELIVERYADDRESS_ID = A.ADDRESS_ID\n"
					+ "   and WO.ORIGIN = ?\n" + "   and WO.WORKORDER_ID = ?\n"
					+ "   and (select CL.CUSTOMER_ID\n"
					+ "          from CUSTOMER_LINK CL\n"
					+ "         where CL.CUSTOMER_LINK_ID = "
					+ "WO.CUSTOMER_LINK_ID) is not null";

			break;
		case 8:
		case 9:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, STOCKROOM S, CUSTOMER C, "
					+ "CUSTOMER_LINK CL, WORKORDER WO\n"
					+ " where WO.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID"
					+ "\n"
					+ "   and CL.CUSTOMER_ID = C.CUSTOMER_ID\n"
					+ "   and C.ORDERINGSTOCKROOM_ID = S.STOCKROOM_ID"
					+ "\n"
					+ "   and S.DELIVERYADDRESS_ID = A.ADDRESS_ID\n"
					+ "   and WO.WORKORDER_ID = ?\n"
					+ "   and WO.ORIGIN in (?, ?)";

			break;
		case 10:
		case 11:
			sqlStatement = "select \r\n"
					+ "                                         A1.ADDRESS_ID,\r\n"
					+ "                                         A1.CITY,\r\n"
					+ "                                         A1.STREET,\r\n"
					+ "                                         A1.STREET2,\r\n"
					+ "                                         A1.ZIPCODE\r\n"
					+ "                                    from ADDRESS                A1,\r\n"
					+ "                                         DISTRIBUTIONPOINT      DIP1,\r\n"
					+ "                                         DISTRIBUTIONPOINT_LINK DIPL1,\r\n"
					+ "                                         DELIVERYPOINT          DP1,\r\n"
					+ "                                         WORKORDER              WO1\r\n"
					+ "                                   where WO1.DISTRIBUTIONPOINT_LINK_ID =\r\n"
					+ "                                         DIPL1.DISTRIBUTIONPOINT_LINK_ID\r\n"
					+ "                                     and DIPL1.DISTRIBUTIONPOINT_ID =\r\n"
					+ "                                         DIP1.DISTRIBUTIONPOINT_ID\r\n"
					+ "                                     and DIP1.DELIVERYPOINT_ID =\r\n"
					+ "                                         DP1.DELIVERYPOINT_ID\r\n"
					+ "                                     and DP1.DELIVERYADDRESS_ID =\r\n"
					+ "                                         A1.ADDRESS_ID\r\n   \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
					+ "and WO1.WORKORDER_ID = ?                                     and WO1.ORIGIN =? \n";
			break;
		case 12:
			sqlStatement = "select A.ADDRESS_ID, A.CITY, A.STREET, A.STREET2, A.ZIPCODE\n"
					+ "  from ADDRESS A, STOCKROOM S, WORKORDER WO\n"
					+ " where WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID"
					+ "\n"
					+ "   and S.DELIVERYADDRESS_ID = A.ADDRESS_ID\n"
					+ "   and WO.WORKORDER_ID = ?\n" + "   and WO.ORIGIN = ?";
			break;
		default:
			break;
		}

		// Origins without a query, such as 7, return null without touching the database.
		if (sqlStatement.isEmpty())
			return null;

		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The binds below must match the placeholder order of the SQL chosen above; origins 1,
			// 3, 4, 5 and 6 share one query, so they bind the same fixed values whatever the
			// actual origin is.
			switch (workOrder.getOrigin()) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				stmt.setLong(index++, workOrder.getID());
				// The first ORIGIN placeholder is the CASE branch for origin 6, resolved through
				// the distribution point link; 1, 3, 4 and 5 fill the IN list of the second
				// branch.
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 5);
				break;
			case 2:
				// Unlike the other queries, this one checks ORIGIN before WORKORDER_ID, so the
				// bind order is reversed.
				stmt.setInt(index++, 2);
				stmt.setLong(index++, workOrder.getID());
				break;
			case 8:
			case 9:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
				break;
			case 10:
			case 11:
				stmt.setLong(index++, workOrder.getID());
				// Origins 10 and 11 share SQL, so the work order's own origin is bound instead of
				// a constant.
				stmt.setInt(index++, workOrder.getOrigin());
				break;
			case 12:
				stmt.setLong(index++, workOrder.getID());
				stmt.setInt(index++, 12);
				break;
			default:
				break;
			}

			rs = stmt.executeQuery();

			// Only the first row is read; more than one matching address is not detected.
			if (!rs.next())
				return null;

			index = 1;
			address = new Address(rs.getLong(index++));
			address.setCity(rs.getString(index++));
			address.setStreet(rs.getString(index++));
			address.setStreet2(rs.getString(index++));
			address.setZipCode(rs.getString(index++));
			return address;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when at least one line of the work order has an emblem template id above zero; a null
	 * template id counts as 0.
	 */
	@Override
	public boolean hasEmblemTemplate(WorkOrder workOrder)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "select 1\n"
				+ "  from WORKORDERLINE WOL\n"
				+ " where WOL.WORKORDER_ID = ?\n"
				+ "   and NVL(WOL.EMBLEMTEMPLATE_ID, 0) > 0\n"
				+ "   and ROWNUM = 1";
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrder.getID());
			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when the work order has a line with approval status 0 whose ordered quantity, less
	 * cancelled and filled, is still positive, e.g. 10 - 2 - 7 = 1 is open while 10 - 3 - 7 = 0 is
	 * not.
	 */
	@Override
	public boolean hasOpenWOL(long workOrderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 \n" +
					"  from WORKORDERLINE WOL \n" + " where WOL.WORKORDER_ID = ? \n" +
					"   and WOL.APPROVALSTATUS = ? \n" +
					"   and WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			stmt.setInt(2, 0);
			stmt.setInt(3, 0);
			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when any line of the work order has an approval status above zero.
	 */
	@Override
	public boolean hasApprovedWOL(long workOrderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 \n" +
					"  from WORKORDERLINE WOL \n" + " where WOL.WORKORDER_ID = ? \n" +
					"   and WOL.APPROVALSTATUS > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return rs.getInt(1) > 0;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Finds the work order of a purchase order line and loads it with its business unit, that
	 * unit's plant and the plant's address. Returns null when no line references the purchase
	 * order line.
	 */
	@Override
	public WorkOrder getWOInfoForPOExportPOS(long purchaseOrderLineID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder workorder = null;

		try {
			String sqlStatement = "select wol.workorder_id from workorderline wol "
					+ "where wol.purchaseorderline_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseOrderLineID);

			rs = stmt.executeQuery();

			// The null check ends the loop after the first row, so only the first work order found
			// is loaded.
			while (rs.next() && workorder == null) {
				idx = 1;
				workorder = new WorkOrder(rs.getLong(idx++));
				if (workorder != null) {
					loadInfo(workorder);
					pdBusinessUnit.loadInfo(workorder.getBusinessUnit());
					pdPlant.loadInfo(workorder.getBusinessUnit().getPlant());
					pdAddress.loadInfo(workorder.getBusinessUnit().getPlant()
							.getAddress());
				}
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return workorder;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return workorder;
	}

	/**
	 * True only when the allowpartialinvoicing column holds exactly "Y"; null, any other value, a
	 * missing work order or an error yield false.
	 */
	public boolean isAllowPartiallyInvoiceing(long workOrderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select wo.allowpartialinvoicing from workorder wo "
					+ "where wo.workorder_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return ("Y".equals(rs.getString(1)));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
