package obvatia.dal.garment;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.PDPOChild;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;

import org.springframework.stereotype.Repository;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.Modification;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.product.ProductSize;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.bl.garment.OrderPriority;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.garment.PurchaseOrderHeader;
import java.util.List;
import obvatia.bl.customer.CustomerActivities;
import obvatia.util.ABSUtil;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.HelperService;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.util.ExceptionHandler;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.DTOWorkOrderLineApproval;

/**
 * Data access for work order lines.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine
{

    /**
     * Joins to MODIFICATION to add its EXECUTEDBY and CODE to each modification row of the line.
     */
    private static final String LOAD_MODIFICATION = "select W.WORKORDERLINE_ID"
            + ", W.MODIFICATION_ID"
            + ", W.SEQUENCENUMBER"
            + ", W.SYSTEMUSER_ID"
            + ", W.TIMESTAMP"
            + ", M.EXECUTEDBY"
            + ", M.CODE"
            + " from WORKORDERLINEMODIFICATION W"
            + ", MODIFICATION M"
            + " where W.WORKORDERLINE_ID = ?"
            + " AND W.MODIFICATION_ID = M.MODIFICATION_ID";

    private static final String ADD_MODIFICATION = "insert into WORKORDERLINEMODIFICATION("
            + " WORKORDERLINE_ID"
            + ", MODIFICATION_ID"
            + ", SEQUENCENUMBER"
            + ", SYSTEMUSER_ID"
            + ", TIMESTAMP)"
            + " values (" + getParams(5) + ") ";


    /**
     * Removes every modification row of a line at once, so saving modifications means deleting
     * then inserting them all again.
     */
    private static final String DELETE_MODIFICATION = "delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?";


    private static final String INSERT_WOLPR = "insert into WORKORDERLINEPURCHREQ ("
            + "WORKORDERLINEPURCHREQ_ID"
            + ", WORKORDERLINE_ID"
            + ", PURCHASEREQUEST_ID"
            + ", REQUESTEDSTOCK"
            + ", REQUESTEDDIRECTISSUE"
            + ", SYSTEMUSER_ID"
            + ", TIMESTAMP) values (" + getParams(7) + ") ";


    private static final String INSERT_WOLEPR = "insert into WORKORDERLINEEMBPURCHREQ ("
            + "WORKORDERLINEEMBPURCHREQ_ID"
            + ", WORKORDERLINEEMBLEM_ID"
            + ", PURCHASEREQUEST_ID"
            + ", REQUESTEDSTOCK"
            + ", REQUESTEDDIRECTISSUE"
            + ", SYSTEMUSER_ID"
            + ", TIMESTAMP) values (" + getParams(7) + ") ";


    private final String loadAllColumns;

    private final String loadAllFrom;

    private final String loadAllWhere;

    private IPDFinishingMethod pdFinishingMethod;

    private IPDReasonCode pdReasonCode;

    private IPDQualityGrade pdQualityGrade;

    private IPDCustomer pdCustomer;

    private IPDSizeDefinition pdSizeDefinition;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDProductSize pdProductSize;

    private IPDCustomerActivities pdCustomerActivities;

    private GarmentService garmentService;

    private IPDWorkOrderLineReservation pdWorkOrderLineReservation;

    public PDWorkOrderLine()
    {
        // Column and "?" order in the insert and update must match the order in which values are
        // bound; the insert takes 51 parameters, and the update takes the same fields minus the id
        // plus WORKORDERLINE_ID last in the where clause.
        super("insert into WORKORDERLINE ("
                        + "WORKORDERLINE_ID"
                        + ", WORKORDER_ID"
                        + ",PRODUCT_LINK_ID"
                        + ",SIZEDEFINITION_LINK_ID"
                        + ",FINISHINGMETHOD_ID"
                        + ", REQUESTEDGRADE_ID"
                        + ",REASONCODE_ID"
                        + ",QUANTITYORDERED"
                        + ",COMPLETIONDATE"
                        + ",CODEUNIQUELY"
                        + ",INSTRUCTIONS"
                        + ", QUANTITYFILLED"
                        + ",QUANTITYPENDINGORDER"
                        + ",QUANTITYCANCELLED"
                        + ",SYSTEMUSER_ID"
                        + ",TIMESTAMP"
                        + ",PURCHASEORDERLINE_ID"
                        + ", EMBLEMTEMPLATE_ID"
                        + ", Quantitypicked"
                        + ", ExpectedDate"
                        + ", QUANTITYSUBSTITUTE"
                        + ", salesprice"
                        + ", quantitytobecredited"
                        + ",quantityreturned"
                        + ", sladeliverydate"
                        + ", WEARERGARMENTSBUDGETVALUE"
                        + ", DiscountPercentage"
                        + ",SALESITEM"
                        + ",STARTSERVICE"
                        + ",TOBEMOUNTED"
                        + ",QUANTITYFIRSTDELIVERY"
                        + ",QUANTITYMOUNTED"
                        + ",RENTALQTYADJUSTMENT_ID"
                        + ", SALESEMPLOYEE1_ID"
                        + ", SALESEMPLOYEE2_ID"
                        + ", REPLACEOPTION"
                        + ", OLDWEARERINVENTORY_ID"
                        + ", AVAILABILITY"
                        + ", SALESPRICEORIGIN"
                        + ", MANUALPRICECHANGE"
                        + ", QUANTITYPHASEIN"
                        + ", PHASEINWEARERINVENTORY_ID"
                        + ", EXECUTEDBY"
                        + ", DEFAULTSUPPLIER_ID"
                        + ", INITIALISSUED"
                        + ", PREWASH"
                        + ", INTERNALSHIPPINGDATE"
                        + ", REPLENISHMENTSEQUENCENUMBER"
                        + ", POLSEQUENCENUMBER"
                        + ", STARTRENTDATE"
                        + ", APPROVALSTATUS"
                        + " ) values ("
                        + getParams(51)
                        + ")",
                "update WORKORDERLINE set "
                        + "WORKORDER_ID= ?"
                        + ",PRODUCT_LINK_ID= ?"
                        + ", SIZEDEFINITION_LINK_ID= ?"
                        + ",FINISHINGMETHOD_ID= ?"
                        + ",REQUESTEDGRADE_ID= ?"
                        + ",REASONCODE_ID= ?"
                        + ", QUANTITYORDERED= ?"
                        + ",COMPLETIONDATE= ?"
                        + ",CODEUNIQUELY= ?"
                        + ",INSTRUCTIONS= ?"
                        + ",QUANTITYFILLED= ?"
                        + ", QUANTITYPENDINGORDER= ?"
                        + ",QUANTITYCANCELLED= ?"
                        + ",SYSTEMUSER_ID= ?"
                        + ",TIMESTAMP= ?"
                        + ", PURCHASEORDERLINE_ID= ?"
                        + ",EMBLEMTEMPLATE_ID= ?"
                        + ",QUANTITYPICKED= ?"
                        + ", EXPECTEDDATE = ?"
                        + " , QUANTITYSUBSTITUTE = ?"
                        + ", salesprice = ?"
                        + ", quantitytobecredited = ?"
                        + " , quantityreturned = ?"
                        + ", sladeliverydate = ?"
                        + ", WEARERGARMENTSBUDGETVALUE = ?"
                        + ", DISCOUNTPERCENTAGE = ?"
                        + " ,SALESITEM = ?"
                        + ", STARTSERVICE = ?"
                        + " ,TOBEMOUNTED = ?"
                        + ", QUANTITYFIRSTDELIVERY = ?"
                        + ", QUANTITYMOUNTED = ?"
                        + ", RENTALQTYADJUSTMENT_ID = ?,"
                        + "   "
                        + " SALESEMPLOYEE1_ID = ?"
                        + " , SALESEMPLOYEE2_ID = ?"
                        + ", REPLACEOPTION = ?"
                        + ", OLDWEARERINVENTORY_ID = ?"
                        + ", AVAILABILITY = ?"
                        + ", SALESPRICEORIGIN = ?"
                        + ", MANUALPRICECHANGE = ? "
                        + " , QUANTITYPHASEIN = ?"
                        + " , PHASEINWEARERINVENTORY_ID = ?"
                        + ", EXECUTEDBY = ?"
                        + ", DEFAULTSUPPLIER_ID = ?"
                        + ", INITIALISSUED = ?"
                        + ", PREWASH = ?"
                        + ", INTERNALSHIPPINGDATE = ?"
                        + ", REPLENISHMENTSEQUENCENUMBER = ?"
                        + " "
                        + " , POLSEQUENCENUMBER = ?"
                        + ", STARTRENTDATE = ?"
                        + ", APPROVALSTATUS = ?"
                        + " "
                        + " where WORKORDERLINE_ID = ? ",
                "delete from WORKORDERLINE where " + "WORKORDERLINE_ID=? ");


        // The LOAD column order differs from the insert order (expecteddate comes after
        // sladeliverydate), so reading code must follow this list, not the insert list.
        LOAD =
                "select " +
                        "workorderline_id, workorder_id, product_link_id, sizedefinition_link_id, finishingmethod_id, requestedgrade_id " +
                        "\t, reasoncode_id, quantityordered, completiondate, codeuniquely, instructions, quantityfilled " +
                        "\t, quantitypendingorder, quantitycancelled, systemuser_id, timestamp, purchaseorderline_id, emblemtemplate_id " +
                        "\t, quantitypicked, QUANTITYSUBSTITUTE, salesprice, quantitytobecredited, quantityreturned, sladeliverydate, expecteddate, wearergarmentsbudgetvalue, DiscountPercentage " +
                        " , SALESITEM,STARTSERVICE,TOBEMOUNTED,QUANTITYFIRSTDELIVERY,QUANTITYMOUNTED,RENTALQTYADJUSTMENT_ID" +
                        " , SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID" +
                        " , REPLACEOPTION, OLDWEARERINVENTORY_ID, AVAILABILITY, SALESPRICEORIGIN, MANUALPRICECHANGE, QUANTITYPHASEIN" +
                        ", PHASEINWEARERINVENTORY_ID, EXECUTEDBY, DEFAULTSUPPLIER_ID" +
                        " , INITIALISSUED, PREWASH, INTERNALSHIPPINGDATE, REPLENISHMENTSEQUENCENUMBER, POLSEQUENCENUMBER, STARTRENTDATE, APPROVALSTATUS " +
                        " from WORKORDERLINE " +
                        "where workorderline_id = ? ";
        // E1 and E2 both give EMPLOYEENUMBER and NAME columns, so these are read by position, not
        // by name.
        loadAllColumns = "select A.WORKORDERLINE_ID, A.WORKORDER_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, " +
                " A.FINISHINGMETHOD_ID, A.REQUESTEDGRADE_ID, A.REASONCODE_ID, A.QUANTITYORDERED, A.COMPLETIONDATE, A.CODEUNIQUELY, " +
                " A.INSTRUCTIONS, A.QUANTITYFILLED, A.QUANTITYPENDINGORDER, A.QUANTITYCANCELLED, " +
                " A.SYSTEMUSER_ID, A.TIMESTAMP, A.PURCHASEORDERLINE_ID, A.EMBLEMTEMPLATE_ID, A.QUANTITYPICKED, A.QUANTITYSUBSTITUTE, A.salesprice, A.quantitytobecredited, A.quantityreturned, " +
                " B.ORIGIN, P.TYPEOFMERCHANDISE, P.RECORDPASSIVESTOCK, a.sladeliverydate, a.expecteddate , a.wearergarmentsbudgetvalue, A.DiscountPercentage  " +
                ",A.SALESITEM,A.STARTSERVICE,A.TOBEMOUNTED,A.QUANTITYFIRSTDELIVERY,A.QUANTITYMOUNTED,A.RENTALQTYADJUSTMENT_ID" +
                ", P.USEGRADECATEGORYDEFECT, P.DELIVERFROMONPICKLISTRSC,P.DELIVERFROMONPICKLISTRSC_MO, " +
                "P.DELIVERFROMONPICKLISTRSC_SN,  P.SHOWONPICKLISTRSC" +
                ", A.SALESEMPLOYEE1_ID, E1.EMPLOYEENUMBER, E1.NAME," +
                "  A.SALESEMPLOYEE2_ID , E2.EMPLOYEENUMBER, E2.NAME" +
                ", A.AVAILABILITY, A.SALESPRICEORIGIN, A.MANUALPRICECHANGE" +
                " , QUANTITYPHASEIN, PHASEINWEARERINVENTORY_ID, A.EXECUTEDBY, DEFAULTSUPPLIER_ID, A.INITIALISSUED, A.PREWASH, A.INTERNALSHIPPINGDATE" +
                ", A.REPLENISHMENTSEQUENCENUMBER, A.POLSEQUENCENUMBER, A.OLDWEARERINVENTORY_ID, A.STARTRENTDATE, A.APPROVALSTATUS ";

        // PRODUCT and employees are outer-joined so lines without a product or sales employee
        // still load; WORKORDER is an inner comma join matched in loadAllWhere.
        loadAllFrom =
                " from WORKORDERLINE A " +
                        "left outer join PRODUCT P on A.PRODUCT_LINK_ID = P.PRODUCT_ID " +
                        " left outer join employee e1 on e1.employee_id = a.salesemployee1_id " +
                        " left  outer join employee e2 on e2.employee_id = a.salesemployee2_id, " +
                        "\tWORKORDER B ";

        // Only one parameter, the work order id.
        loadAllWhere =
                " where A.WORKORDER_ID= ? " +
                        "AND A.WORKORDER_ID = B.WORKORDER_ID ";

        // Reads SYSTEMUSER_ID and TIMESTAMP of one line to compare the last change before an
        // update.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINE where WORKORDERLINE_ID = ?";
    }




    /**
     * Builds the select used when issuing work order lines of one work order. Bind order is the
     * optional purchase order line id inside the join, the work order id, then at most one filter
     * id; filterForPurchaseOrderLine takes precedence over filterForPurchaseOrder. Rows are sorted
     * by product, size and finishing method codes.
     */
    protected String getSelectAllForIssue(boolean filterForPurchaseOrderLine, boolean filterForPurchaseOrder, boolean linked, int poReceiveOption)
    {

        StringBuffer sqlStatement = new StringBuffer();

        sqlStatement.append("select WORKORDERLINE.WORKORDERLINE_ID, WORKORDER_ID, WORKORDERLINE.PRODUCT_LINK_ID, ");
        sqlStatement.append(" WORKORDERLINE.SIZEDEFINITION_LINK_ID, WORKORDERLINE.FINISHINGMETHOD_ID, ");
        sqlStatement.append(" WORKORDERLINE.REQUESTEDGRADE_ID, WORKORDERLINE.REASONCODE_ID, ");
        sqlStatement.append(" WORKORDERLINE.QUANTITYORDERED, ");
        sqlStatement.append(" WORKORDERLINE.COMPLETIONDATE, WORKORDERLINE.STARTRENTDATE, ");
        sqlStatement.append(" WORKORDERLINE.CODEUNIQUELY, ");
        sqlStatement.append(" WORKORDERLINE.INSTRUCTIONS, ");
        sqlStatement.append(" WORKORDERLINE.QUANTITYFILLED, ");
        sqlStatement.append(" WORKORDERLINE.QUANTITYPENDINGORDER, ");
        sqlStatement.append(" WORKORDERLINE.QUANTITYCANCELLED,");
        sqlStatement.append(" WORKORDERLINE.SYSTEMUSER_ID, WORKORDERLINE.TIMESTAMP, ");
        sqlStatement.append(" PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, ");
        sqlStatement.append(" SDEF.CODE, SIZEDEFINITION_DESC.DESCRIPTION, ");
        sqlStatement.append(" FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION, ");
        sqlStatement.append(" QUALITYGRADE.CODE, QUALITYGRADE_DESC.DESCRIPTION, QUALITYGRADE.PRIORITY, ");
        sqlStatement.append(" REASONCODE.CODE, REASONCODE_DESC.DESCRIPTION, ");
        sqlStatement.append(" REASONCODE.INVENTORYTRIGGER, ");
        sqlStatement.append(" WORKORDERLINE.EMBLEMTEMPLATE_ID, EMBLEMTEMPLATE.PRINTNAMELABEL,");
        sqlStatement.append(" WORKORDERLINE.QUANTITYPICKED, WORKORDERLINE.PURCHASEORDERLINE_ID, ");
        // Aliased WOLPOLID so it can be told apart from WORKORDERLINE.PURCHASEORDERLINE_ID, which
        // is selected just before it under the same column name.
        sqlStatement.append(" pol_slow_mov.PURCHASEORDERLINE_ID  WOLPOLID, ");
        // check pol according the slow_mov concept
        sqlStatement.append(" case ");
        // The direct link wins over the slow-moving link; a line with neither counts as not unique
        // ('N').
        sqlStatement.append(" when PURCHASEORDERLINE.Purchaseorderline_Id is not null then\n");
        sqlStatement.append("          PURCHASEORDERLINE.UNIQUEITEM\n");
        sqlStatement.append("         when pol_slow_mov.Purchaseorderline_Id is not null then\n");
        sqlStatement.append("          pol_slow_mov.UNIQUEITEM\n");
        sqlStatement.append("         else\n");
        sqlStatement.append("          'N'\n");
        sqlStatement.append("       end case, ");
        sqlStatement.append("SDEF.LENGTH, SDEF.UNFINISHEDSIZEDEFINITION_ID, ");
        sqlStatement.append(" USDEF.CODE, PRODUCT.RECORDPASSIVESTOCK, WORKORDERLINE.QUANTITYSUBSTITUTE , WORKORDERLINE.WEARERGARMENTSBUDGETVALUE, ");
        sqlStatement.append(" WORKORDERLINE.SalesPrice, WORKORDERLINE.DiscountPercentage, PRODUCT.ALTERNATIVESIZERESERVATION, PRODUCT.ORPACKCONTENTSALLOWED, ");
        // check pol according the slow_mov concept
        sqlStatement.append(" case");
        // Open quantity is ordered minus cancelled minus received, taken from the directly linked
        // line first, then from the slow-moving link, else 0; for example 10 ordered, 2 cancelled,
        // 5 received gives 3.
        sqlStatement.append(" when PURCHASEORDERLINE.Purchaseorderline_Id is not null then\n");
        sqlStatement.append("          PURCHASEORDERLINE.QUANTITYORDERED -\n");
        sqlStatement.append("          PURCHASEORDERLINE.QUANTITYCANCELLED -\n");
        sqlStatement.append("          PURCHASEORDERLINE.QUANTITYRECEIVED\n");
        sqlStatement.append("         when pol_slow_mov.Purchaseorderline_Id is not null then\n");
        sqlStatement.append("          pol_slow_mov.QUANTITYORDERED - pol_slow_mov.QUANTITYCANCELLED -\n");
        sqlStatement.append("          pol_slow_mov.QUANTITYRECEIVED\n");
        sqlStatement.append("         else\n");
        sqlStatement.append("          0\n");
        sqlStatement.append("       end case  ");
        sqlStatement.append("from WORKORDERLINE ");

        sqlStatement.append(getCFsDescription("WORKORDERLINE.PRODUCT_LINK_ID", "PRODUCT"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION"));

        sqlStatement.append(getCFsDescription("WORKORDERLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE"));
        sqlStatement.append(getCFsDescription("WORKORDERLINE.REASONCODE_ID", "REASONCODE"));

        sqlStatement.append(" left outer join EMBLEMTEMPLATE on WORKORDERLINE.EMBLEMTEMPLATE_ID = ");
        sqlStatement.append(" EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID ");

        // With poReceiveOption 1 or linked, both purchase order line joins are outer joins on the
        // line's own PURCHASEORDERLINE_ID, so lines without a purchase order line still appear and
        // the case columns fall back to 'N' and 0.
        if ((poReceiveOption == 1) || (linked))
        {

            sqlStatement.append(" left outer join purchaseorderline on purchaseorderline.purchaseorderline_id = WORKORDERLINE.purchaseorderline_id \n");
            sqlStatement.append("   left outer join WORKORDERLINEPURCHORDLINE WOLPOL join purchaseorderline pol_slow_mov on WOLPOL.Purchaseorderline_Id = pol_slow_mov.purchaseorderline_id \n");
            sqlStatement.append("   on WOLPOL.PURCHASEORDERLINE_ID = WORKORDERLINE.PURCHASEORDERLINE_ID ");
        }
        else
        {
            // Only here is an extra "?" placed in the join, before the WORKORDER_ID parameter;
            // callers must bind the purchase order line id first, then the work order id, then the
            // filter id below, so this branch takes three parameters in that order.
            if (!linked && filterForPurchaseOrderLine)
            {
                // also lists work order lines that are linked to another purchase order line
                // check pol according the slow_mov concept
                sqlStatement.append("join PURCHASEORDERLINE\n");
                sqlStatement.append("    on (\n");
                sqlStatement.append("        PURCHASEORDERLINE.PURCHASEORDERLINE_Id = ? and\n");
                sqlStatement.append("        WorkOrderLine.Product_Link_Id = PurchaseOrderLine.Product_Link_Id and\n");
                sqlStatement.append("        WorkOrderLine.Sizedefinition_Link_Id =\n");
                sqlStatement.append("        PurchaseOrderLine.Sizedefinition_Link_Id and\n");
                // nvl maps a missing link to 0 so that lines with no purchase order line are still
                // compared and kept; a plain null comparison would never be true and would drop
                // them.
                sqlStatement.append("        nvl(WorkOrderLine.PurchaseOrderLine_ID, 0) <>\n");
                // Lines already tied to this purchase order line through WORKORDERLINEPURCHORDLINE
                // are left out, so the same line is not offered twice for it.
                sqlStatement.append("        PurchaseOrderLine.PurchaseOrderLine_ID and Not exists\n");
                sqlStatement.append("        (select wlpl.WORKORDERLINE_ID\n");
                sqlStatement.append("           from WORKORDERLINEPURCHORDLINE wlpl\n");
                sqlStatement.append("          where WLPL.WorkOrderLine_ID = WorkOrderLine.WorkOrderLine_ID\n");
                sqlStatement.append("            and WLPL.PurchaseOrderLine_ID =\n");
                sqlStatement.append("                PurchaseOrderLine.PurchaseOrderLine_ID)\n");
                // pol_slow_mov is the same row as PURCHASEORDERLINE here, so both case expressions
                // in the select list give that line's values.
                sqlStatement.append("       ) join PURCHASEORDERLINE pol_slow_mov on pol_slow_mov.PURCHASEORDERLINE_Id = PURCHASEORDERLINE.PURCHASEORDERLINE_id ");
            }
            else
            {
                sqlStatement.append(" left outer join purchaseorderline on purchaseorderline.purchaseorderline_id = WORKORDERLINE.purchaseorderline_id \n");
                sqlStatement.append("   left outer join WORKORDERLINEPURCHORDLINE WOLPOL join purchaseorderline pol_slow_mov on WOLPOL.Purchaseorderline_Id = pol_slow_mov.purchaseorderline_id \n");
                sqlStatement.append("   on WOLPOL.PURCHASEORDERLINE_ID = WORKORDERLINE.PURCHASEORDERLINE_ID ");

            }
        }
        // SIZEDEFINITION is joined again to load the unfinished size definition code
        sqlStatement.append(", PRODUCT, SIZEDEFINITION SDEF left outer join SIZEDEFINITION USDEF on (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) , FINISHINGMETHOD, QUALITYGRADE, REASONCODE ");
        sqlStatement.append("where WORKORDER_ID = ? AND " + " PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND "
                + " SDEF.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND "
                + " FINISHINGMETHOD.FINISHINGMETHOD_ID = WORKORDERLINE.FINISHINGMETHOD_ID AND "
                + " QUALITYGRADE.QUALITYGRADE_ID = WORKORDERLINE.REQUESTEDGRADE_ID AND "
                + " REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID ");
        if (filterForPurchaseOrderLine)
        {
            // In the inner-join branch this repeats the condition of the join; in the outer-join
            // branches it turns the outer join into a filter, dropping lines without a matching
            // purchase order line.
            sqlStatement.append(" and PURCHASEORDERLINE.PURCHASEORDERLINE_ID = ? ");
        }
        else if (filterForPurchaseOrder)
        {
            sqlStatement.append(" and PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = ? ");
        }
        // The column order of the select is relied on by whoever reads the result set; adding or
        // moving a column shifts every later index.
        sqlStatement.append(" order by PRODUCT.CODE, SDEF.CODE, FINISHINGMETHOD.CODE ");

        return sqlStatement.toString();
    }

   protected String getSelectAllForIssuePush( long stockTransferHeaderID)
   {
      String sqlStatement;

        // With stockTransferHeaderID > -1 the transfer-line join is added and adds one extra ? for
        // the header ID ahead of the work-order ID. With -1 or less only the work-order ID is
        // bound, and the six transfer columns come back as nulls so column positions stay the same
        // for the reader.
        sqlStatement = new StringBuilder( "select WORKORDERLINE_ID, WORKORDER.WORKORDER_ID, WORKORDERLINE.PRODUCT_LINK_ID, ")
    		.append(" WORKORDERLINE.SIZEDEFINITION_LINK_ID, WORKORDERLINE.FINISHINGMETHOD_ID, ")
    		.append(" WORKORDERLINE.REQUESTEDGRADE_ID, WORKORDERLINE.REASONCODE_ID, ")
    		.append(" WORKORDERLINE.QUANTITYORDERED, ")
    		.append(" WORKORDERLINE.COMPLETIONDATE, ")
    		.append(" WORKORDERLINE.CODEUNIQUELY, ")
    		.append(" WORKORDERLINE.INSTRUCTIONS, ")
    		.append(" WORKORDERLINE.QUANTITYFILLED, ")
    		.append(" WORKORDERLINE.QUANTITYPENDINGORDER, ")
    		.append(" WORKORDERLINE.QUANTITYCANCELLED, WORKORDERLINE.SYSTEMUSER_ID, WORKORDERLINE.TIMESTAMP, ")
    		.append(" PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION, ")
    		.append(" SDEF.CODE, SIZEDEFINITION_DESC.DESCRIPTION, ")
    		.append(" FINISHINGMETHOD.CODE, FINISHINGMETHOD_DESC.DESCRIPTION, ")
    		.append(" QUALITYGRADE.CODE, QUALITYGRADE_DESC.DESCRIPTION, ")
    		.append(" REASONCODE.CODE, REASONCODE_DESC.DESCRIPTION, ")
    		.append(" QUALITYGRADE.PRIORITY, REASONCODE.INVENTORYTRIGGER ")
   		    .append(" , PRODUCT.RECORDPASSIVESTOCK, PRODUCT.typeofmerchandise")
   		    .append(",(select sr.usegradecategorydefect from stockroom sr, workorder wo where sr.stockroom_id = wo.processingstockroom_id and wo.workorder_id=WORKORDERLINE.Workorder_Id) ")
   		    .append(" , product.usegradecategorydefect ")
      		.append( stockTransferHeaderID > -1 ? " ,STL.QTYACCEPTED, STL.QTYSHIPPED-STL.QTYACCEPTED-STL.QTYREJECTED, STL.STOCKTRANSFERLINE_ID, STL.UNIQUELYCODED, STL.QUALITYGRADE_ID, STL.CODE " 
													: " , null, null, null, null, null, null " )
      		.append(" ,CUSTOMER.CUSTOMER_ID, CUSTOMER.MASTERACCOUNT_ID, CUSTOMER.DEBTOR_ID, CUSTOMER.COMMONCUSTOMER_ID, CUSTOMER.OTHERCUSTOMER_ID ")
      		.append(" from WORKORDERLINE ").append(getCFsDescription( "WORKORDERLINE.PRODUCT_LINK_ID", "PRODUCT") )
         		.append(getCFsDescription( "WORKORDERLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") )
         		.append(getCFsDescription( "WORKORDERLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD") )
         		.append(getCFsDescription( "WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE") )
         		.append(getCFsDescription( "WORKORDERLINE.REASONCODE_ID", "REASONCODE") )
         		.append( stockTransferHeaderID > -1 ?
                    	" LEFT OUTER JOIN ( SELECT STL_IN.QTYACCEPTED, STL_IN.QTYSHIPPED, STL_IN.QTYREJECTED,"
                        + " STL_IN.STOCKTRANSFERLINE_ID, STL_IN.UNIQUELYCODED, STL_IN.QUALITYGRADE_ID,"
                        + " QG_IN.CODE, STL_IN.SIZEDEFINITION_LINK_ID, STL_IN.PRODUCT_LINK_ID, STL_IN.STOCKTRANSFERHEADER_ID "
                        + " FROM STOCKTRANSFERLINE STL_IN, QUALITYGRADE QG_IN "
                        + " WHERE STL_IN.QUALITYGRADE_ID = QG_IN.QUALITYGRADE_ID "
                        + " )STL ON "
            	    +  "  STL.STOCKTRANSFERHEADER_ID = ? "
                    +  " AND STL.PRODUCT_LINK_ID=WORKORDERLINE.PRODUCT_LINK_ID "
            	    +  " AND STL.SIZEDEFINITION_LINK_ID=WORKORDERLINE.SIZEDEFINITION_LINK_ID "
            	    : " " )
         			.append( ", PRODUCT, SIZEDEFINITION SDEF left outer join SIZEDEFINITION USDEF on" )
         			.append( " (SDEF.UNFINISHEDSIZEDEFINITION_ID = USDEF.SIZEDEFINITION_ID) ")
         			.append( ", FINISHINGMETHOD, QUALITYGRADE, REASONCODE, WORKORDER, CUSTOMER  " )
         			.append( "where WORKORDERLINE.WORKORDER_ID = ? AND ")
         			.append( " PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID AND ")
            		.append( " SDEF.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID AND ")
            		.append( " FINISHINGMETHOD.FINISHINGMETHOD_ID = WORKORDERLINE.FINISHINGMETHOD_ID AND ")
            		.append( " QUALITYGRADE.QUALITYGRADE_ID = WORKORDERLINE.REQUESTEDGRADE_ID AND ")
            		.append( " REASONCODE.REASONCODE_ID = WORKORDERLINE.REASONCODE_ID ")
            		.append( " AND WORKORDER.WORKORDER_ID=WORKORDERLINE.WORKORDER_ID ")
      				.append( " AND WORKORDER.CUSTOMER_LINK_ID=CUSTOMER.CUSTOMER_ID")
                    .append( stockTransferHeaderID > -1 ? 
                            " AND STL.UNIQUELYCODED = DECODE (WORKORDERLINE.CODEUNIQUELY, 'Y', 2, 'N', 0) " : " " ).toString();
      
      // Lines come back ordered by product code, then size code, then finishing method code.
      sqlStatement += " order by PRODUCT.CODE, SDEF.CODE, FINISHINGMETHOD.CODE ";
      
      return ( sqlStatement);
   }

   @Override
   protected void actionsAfterCreate( WorkOrderLine po) throws ServerArchipelException
   {
      WorkOrderLine wo;

      wo = po;
      storeAllModifications(wo.getID(),wo.getAllWorkOrderLineModification());
      updateWorkOrderLineExecutedBy( wo.getID() );
      //update the executed by for the parent work order
      try{
    	  garmentService.updateWorkOrderExecutedBy(wo.getWorkOrder().getID());
      }catch(Exception e){}
    	  
      genericStoreAll( wo.getID(), wo.getAllEmblems());
      
      // Internal business unit is only worked out for work orders of origin 1 or 2 when internal
      // calculation is enabled.
      if (hasInternalCalc()
    		  && wo.getWorkOrder()!=null
    		  && (wo.getWorkOrder().getOrigin()==2 || wo.getWorkOrder().getOrigin()==1))
      {
    	  int noLines =getNoWOLines(wo.getWorkOrder().getID());
    	  // The count includes the line just saved, so this holds only for the first line of a
    	  // work order. Later lines leave the internal business unit as it was.
    	  if (noLines==1)//only if we have one work order line attached to this work order we will use it for the internal BU calc
    	  {
    		  WorkOrder parentWO = getWorkOrderMinInfo (wo.getWorkOrder().getID());
    		  if (parentWO!=null)
    		  {
	    		  // Lookup order: customer and product within the work order's business unit, then
	    		  // customer and product with -1 for the business unit, then the session's current
	    		  // business unit. A null result or ID 0 means not found.
	    		  BusinessUnit internalBU = pdCustomerActivities.getInternalBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(), parentWO.getBusinessUnit().getID());
	    		  if (internalBU==null || internalBU.getID()==0)
	    			  internalBU = pdCustomerActivities.getInternalBUForProduct(parentWO.getCustomer().getID(), wo.getProduct().getID(),-1);
	    		  if (internalBU== null || internalBU.getID()==0)
	    			  internalBU =getSession().getCurrentBusinessUnit();
	    		  
	    		  updateWorkOrderInternalBU(wo.getWorkOrder().getID(),internalBU.getID());
    		  }
    	  }
      }
      
      // Invoice business unit is only worked out for origin 4 when trade is enabled, and like the
      // internal one it is set from the first line only.
      if (hasTrade()
    	&& wo.getWorkOrder()!=null
  		&& wo.getWorkOrder().getOrigin()==4)
      {
    	  int noLines =getNoWOLines(wo.getWorkOrder().getID());
    	  if (noLines==1)//only if we have one work order line attached to this work order we will use it for the invoice BU calc
    	  {
    		  WorkOrder parentWO = getWorkOrderMinInfo (wo.getWorkOrder().getID());
    		  if (parentWO!=null)
    		  {
    			  long invoiceBU=pdCustomerActivities.getInvoiceBUForCustProduct(parentWO.getCustomer().getID(),
    					                             											 wo.getProduct().getID(),
    					                             											 parentWO.getBusinessUnit().getID());
    			  // Any value of zero or below is taken as not found. The fallback is the
    			  // customer-and-product lookup with no business unit, and after that the
    			  // session's current business unit.
    			  if (invoiceBU<=0)
    				  invoiceBU=pdCustomerActivities.getInvoiceBUForProduct(parentWO.getCustomer().getID(),
    						                                                wo.getProduct().getID());
    			  if (invoiceBU<=0)
    				  invoiceBU=getSession().getCurrentBusinessUnit().getID();
	    		  updateWorkOrderInvoiceBU(wo.getWorkOrder().getID(),
	    				                   invoiceBU);
    		  }
    	  }
      }
   }

   @Override
   protected void actionsAfterStore( WorkOrderLine po) throws ServerArchipelException
   {
      // A store repeats every create-time step, so editing the sole line of a work order
      // recomputes its business units.
      actionsAfterCreate( po);
   }

   @Override
   public ArrayList loadAll( long parentID) throws ServerArchipelException
   {
      // Each overload passes false for the options it does not take, ending at the six-argument
      // form.
      return ( loadAll( parentID, false, false));
   }

   @Override
   public ArrayList loadAll( long parentID, boolean loadProductInfo) throws ServerArchipelException
   {
      return ( loadAll( parentID, loadProductInfo, false));
   }

   @Override
   public ArrayList loadAll( long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo) throws ServerArchipelException
   {
      return ( loadAll( parentID, loadProductInfo, loadFulfillmentGroupInfo, false));
   }

   @Override
   public ArrayList loadAll( long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales) throws ServerArchipelException
   {
      return ( loadAll( parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, false));
   }

   @Override
   public ArrayList loadAll( long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales, boolean loadEmblems) throws ServerArchipelException
   {
      return ( loadAll( parentID, loadProductInfo, loadFulfillmentGroupInfo, forSales, loadEmblems, false));
   }

	/**
	 * Loads all lines of one work order. The flags choose which extra column groups are selected.
	 * Those groups are then read in the same order at the end of each row.
	 */
	@Override
	public ArrayList loadAll(long parentID, boolean loadProductInfo, boolean loadFulfillmentGroupInfo, boolean forSales, boolean loadEmblems, boolean excludeApprovedLines)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		int settingEmblemsOnSalesNote = 0;

		// see if emblem amounts are shown on the sales note
		try {
			// If this setting cannot be read, the failure is only logged and the value stays 0.
			// The sales total columns are then neither selected nor read.
			settingEmblemsOnSalesNote = AppServer.getIntSettingValue( "EMBLEMSONSALESNOTE" );
		} catch( Exception e ) {
			ExceptionHandlerServer.handleWithLogOnly( e, "" );
		}

		String sql = "";
		// Extra columns for the fulfillment variant. The plant-level fulfillment group wins over
		// the product default. The emblem count is later turned into the direct embroidery flag.
		String loadAllColumnsFulfill = ", nvl( FULFILL.FULFILLMENTGROUP, P.FULFILLMENTGROUP ) "+
								       " , (SELECT COUNT(*) "+
								       " FROM WORKORDERLINEEMBLEM WOLE "+
								       " WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID )";
		// Replaces loadAllFrom in the fulfillment variant. It ends with ", WORKORDER B" so that
		// loadAllWhere can join on B. The subquery's "?" comes before the WHERE clause's "?",
		// which sets the bind order below.
		String loadAllFromFulfill = "   from WORKORDERLINE A " +
												"  left outer join PRODUCT P on A.PRODUCT_LINK_ID = P.PRODUCT_ID "+
                                                "  left outer join employee e1 on e1.employee_id = a.salesemployee1_id "+
                                                "  left outer join employee e2 on e2.employee_id = a.salesemployee2_id "+

												"  left outer join "+
												"  ( SELECT BU.BUSINESSUNIT_ID, PPS_1.PRODUCT_ID, PPS_1.FULFILLMENTGROUP "+
												"    FROM BUSINESSUNIT " +
												"        BU, " +
												"         PLANTPRODUCTSETTINGS PPS_1 " +
												"   WHERE PPS_1.PLANT_ID(+) = BU.PLANT_ID "+
												"   AND BU.BUSINESSUNIT_ID = ? ) " +
												"   FULFILL on a.PRODUCT_LINK_ID = FULFILL.PRODUCT_ID" +

												",   WORKORDER B ";

		// Net line amount plus emblem amount, both rounded to the customer currency's decimals.
		// For example, price 10, discount 20 and 2 decimals give 8.00 per unit. With 5 ordered and
		// 1 cancelled that is 32.00. An emblem priced 1.50 with 4 requested adds 4.80, for a total
		// of 36.80.
		String loadAllColumnsForSales = ", (ROUND(A.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100,\n" +
                "              CR.DECIMALS) * (A.QUANTITYORDERED - A.QUANTITYCANCELLED)),\n" +
                "       (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - A.DISCOUNTPERCENTAGE) / 100,\n" +
                "                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" +
                "          FROM WORKORDERLINEEMBLEM WOLE\n" +
                "         WHERE WOLE.WORKORDERLINE_ID = A.WORKORDERLINE_ID\n" +
                "           AND WOLE.PRODUCT_ID IS NOT NULL\n" +
                "           AND WOLE.SIZEDEFINITION_ID IS NOT NULL)";
		// Joins currency through the customer. It is a left outer join, so a work order without a
		// customer still returns its lines.
		String loadAllFromSales = " LEFT OUTER JOIN(CUSTOMER\n" +
                "  JOIN CURRENCY CR\n" +
                "    ON CR.CURRENCY_ID = CUSTOMER.CURRENCY_ID) ON B.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID";

		try {

			// select only the columns that are needed
			if( loadFulfillmentGroupInfo ) {
				sql = loadAllColumns + loadAllColumnsFulfill + loadAllFromFulfill + loadAllWhere;
			} else if ( forSales && settingEmblemsOnSalesNote  == 1){
				sql = loadAllColumns + loadAllColumnsForSales + loadAllFrom + loadAllFromSales + loadAllWhere;
			} else {
				sql = loadAllColumns + loadAllFrom + loadAllWhere;
			}
			if(excludeApprovedLines) {
				// Appended after loadAllWhere, so that clause must end in a form that accepts a
				// further AND.
				sql += " AND A.APPROVALSTATUS = 0";
			}
			stmtLoadAll = con.prepareStatement(sql);
			int index = 1;
			
			if( loadFulfillmentGroupInfo ) {
				// Binds the "?" in the FULFILL subquery. It must be bound before the parent ID
				// because it appears earlier in the statement.
				stmtLoadAll.setLong(index++, getSession().getCurrentBusinessUnit().getID() );
			}
			
			stmtLoadAll.setLong( index++, parentID );
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();
			
			WorkOrderLine po;
			
			while(rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				po = new WorkOrderLine(id);
				long workOrderID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing reference
				// apart from ID 0.
				if (rs.wasNull()) {
					po.setWorkOrder(null);
				} else {
					po.setWorkOrder(new WorkOrder(workOrderID));
				}

				po.setProduct(new Product(rs.getLong(idx++)));
				po.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				long finishingMethodID = rs.getLong(idx++);
				if (rs.wasNull()) {
					po.setFinishingMethod(null);
				} else {
					po.setFinishingMethod(new FinishingMethod(finishingMethodID));
				}
				po.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				long reasonCodeID = rs.getLong(idx++);
				if (rs.wasNull()) {
					po.setReasonCode(null);
				} else {
					po.setReasonCode(new ReasonCode(reasonCodeID));
				}

				po.setQuantityOrdered(rs.getInt(idx++));
				po.setCompletionDate(rs.getDate(idx++));
				po.setCodeUniquely("Y".equals(rs.getString(idx++)));
				po.setInstructions(rs.getString(idx++));
				po.setQuantityFilled(rs.getInt(idx++));
				po.setQuantityPendingOrder(rs.getInt(idx++));
				po.setQuantityCancelled(rs.getInt(idx++));
				po.setSystemUserID(rs.getLong(idx++));
				po.setTimestamp(rs.getTimestamp(idx++));
				long purchaseOrderLineID = rs.getLong(idx++);
				if (rs.wasNull()) {
					po.setPurchaseOrderLine(null);
				} else {
					po.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
				}
				long emblemTemplateID = rs.getLong(idx++);
				if (rs.wasNull()) {
					po.setEmblemTemplate(null);
				} else {
					po.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
				}
				po.setQuantityPicked(rs.getInt(idx++));
				po.setQuantitySubstitute(rs.getInt(idx++));
				po.setSalesPrice(rs.getDouble(idx++));
				po.setQuantityToBeCredited(rs.getInt(idx++));
				po.setQuantityReturned(rs.getInt(idx++));
				// Column order differs from load(): here the work order origin and the product
				// flags follow the returned quantity.
				po.getWorkOrder().setOrigin(rs.getInt(idx++));
				po.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				po.getProduct().setRecordPassiveStock("Y".equals(rs.getString(idx++)));
				po.setSLADeliveryDate(rs.getDate(idx++));
				po.setExpectedDate(rs.getDate(idx++));
				po.setWearerGarmentBudgetValue(rs.getInt(idx++));
				po.setDiscount(rs.getDouble(idx++));
				po.setSalesItem("Y".equals(rs.getString(idx++)));
				// load start service info of workorder
				po.setStartService("Y".equals(rs.getString(idx++)));
				
				po.setToBeMounted("Y".equals(rs.getString(idx++)));
                po.setQtyFirstDelivery(rs.getInt(idx++));
                po.setQtyMounted(rs.getInt(idx++));

                long rentID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(rentID);
                    po.setRentalQuantityAdjustment(rqa);
                }
                
                // retrieve info of product
				if (loadProductInfo) {
					genericLoadInfo(po.getProduct());
				}

				// This column is compared with equals directly on the string, so a NULL value here
				// would throw rather than read as false.
				po.getProduct().setUseGradeCategoryDefect(rs.getString(idx++).equals("Y"));
				po.getProduct().setDeliverFromOnPickListRSC(rs.getInt(idx++));
				po.getProduct().setDeliverFromOnPickListRSCMO(rs.getInt(idx++));
				po.getProduct().setDeliverFromOnPickListRSCSN(rs.getInt(idx++));
				po.getProduct().setShowOnPickListRsc(rs.getString(idx++).equalsIgnoreCase("Y"));

				// Each sales employee takes three columns: ID, number and name. When the ID is
				// NULL, the cursor still skips the other two so later columns stay aligned.
				long salesEmplID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                	po.setSalesEmployee1( new Employee( salesEmplID) );
                	po.getSalesEmployee1().setEmployeeNumber( rs.getLong(idx++));
                	po.getSalesEmployee1().setName( rs.getString(idx++));
                } else {
                	idx+=2;
                }

                salesEmplID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                	po.setSalesEmployee2( new Employee( salesEmplID) );
                	po.getSalesEmployee2().setEmployeeNumber( rs.getLong(idx++));
                	po.getSalesEmployee2().setName( rs.getString(idx++));
				 } else {
	                	idx+=2;
	             }

                // Per-row lookups like this and the ones below issue more queries for every line
                // while the outer result set is still open.
                po.setAllWorkOrderLineModification(loadAllModifications(po.getID()));
                
                ProductLink pl;
				// Product code and descriptions come from the ProductLink record and are copied
				// onto the line's product.
				pl = new ProductLink(po.getProduct().getID());
				genericLoadInfo(pl);
				po.getProduct().setCode(pl.getCode());
				po.getProduct().setAllDescriptions(pl.getAllDescriptions());
				
                SizeDefinitionLink sl = new SizeDefinitionLink(po.getSizeDefinition().getID());
				genericLoadInfo(sl);
				po.getSizeDefinition().setCode(sl.getCode());
				po.getSizeDefinition().setAllDescriptions(sl.getAllDescriptions());
                
                // retrieve info of finishingmethod
				genericLoadInfo(po.getFinishingMethod());

				// retrieve info of quality grade
				genericLoadInfo(po.getRequestedGrade());
				// retrieve info of reason code
				genericLoadInfo(po.getReasonCode());
				// retrieve all stockrooms
				po.setAllStockRooms(loadStockrooms(id));
				if (po.getEmblemTemplate() != null) {
					genericLoadInfo(po.getEmblemTemplate());
				}
				// These columns come after the employee columns. In load() their order differs, so
				// the two queries cannot share one column layout.
				po.setAvailability(rs.getInt(idx++));
				po.setSalesPriceOrigin(rs.getInt(idx++));
				po.setManualPriceChange(rs.getInt(idx++));
				po.setQuantityPhaseIn(rs.getInt(idx++));
				long idPhaseInWearerInventory = rs.getLong(idx++);
				if(!rs.wasNull()) {
					po.setPhaseInWearerInventory(new WearerInventory(idPhaseInWearerInventory));					
				}
				po.setExecutedBy(rs.getInt(idx++));
				int supplier_id = rs.getInt(idx++);
				if (!rs.wasNull()) {
					Supplier supplier = new Supplier(supplier_id);
					genericLoadInfo(supplier);
					po.setDefaultSupplier(supplier);
				}
				po.setInitialIssued(rs.getInt(idx++));
				po.setPrewash(rs.getInt(idx++));

                po.setInternalShippingDate( rs.getDate(idx++));
                
                po.setReplenishmentSequenceNumber(rs.getInt(idx++));

                po.setPolSequenceNumber(rs.getInt(idx++));

                long oldWIID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    po.setOldWearerInventory(new WearerInventory(oldWIID));
                }
                
                Date startRentDate = rs.getDate(idx++);
                if (!rs.wasNull()) {
                    po.setStartRentDate(startRentDate);
                }
                
                po.setApprovalStatus(rs.getInt(idx++));
                
                // Same condition as the SQL choice above. It reads the two sales columns only when
                // they were selected.
                if( forSales && settingEmblemsOnSalesNote == 1 ) {
                	double totalAmount = rs.getDouble(idx++);
                	double totalEmblemAmount =  rs.getDouble(idx++);
                	
                	double totalNetAmount = totalAmount + totalEmblemAmount;
                	po.setTotalNetAmount( totalNetAmount );
                }

                // fulfillment group and direct embroidery info
                if( loadFulfillmentGroupInfo ) {
                	
                	// A NULL fulfillment group is kept as null rather than 0.
                	int fulfill = rs.getInt(idx++);
                	if( !rs.wasNull() ) {
                		po.setFulfillmentGroup(fulfill);	
                	} else {
                		po.setFulfillmentGroup( null );
                	}
                	
                	// Direct embroidery means the line has at least one emblem row.
                	po.setDirectEmbroidery( rs.getInt(idx++) > 0 ); // if count > 0; DE = true.
                }
                
                // load emblems
                if (loadEmblems) {
                    // Emblems load only on request, because this adds one query per line.
                    po.setAllEmblems(genericLoadAll(po.getID(), WorkOrderLineEmblem.class));
                }
				
				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public void load(WorkOrderLine po) throws ServerArchipelException {
		// Loads one line by its ID into the given object. A missing row is raised as
		// NO_DATA_FOUND.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);

			WorkOrderLine workorderline = po;
			stmt.setLong(1, workorderline.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Column 1 is the line ID, which the caller already set, so reading starts at
				// column 2.
				int index = 2;
				long workOrderID = rs.getLong(index++);
				if (rs.wasNull()) {
					workorderline.setWorkOrder(null);
				} else {
					workorderline.setWorkOrder(new WorkOrder(workOrderID));
				}

				workorderline.setProduct(new Product(rs.getLong(index++)));
				// retrieve info of product
				genericLoadInfo(workorderline.getProduct());

				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				
				SizeDefinitionLink sl = new SizeDefinitionLink (workorderline.getSizeDefinition().getID());
                genericLoadInfo(sl);
                workorderline.getSizeDefinition().setCode(sl.getCode());
                workorderline.getSizeDefinition().setAllDescriptions(sl.getAllDescriptions());
                
				// Unlike loadAll, the finishing method is always created here, even when its
				// column is NULL, in which case the ID is 0.
				workorderline.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				// retrieve info of finishingmethod
				genericLoadInfo(workorderline.getFinishingMethod());
				workorderline.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				// retrieve info of quality grade
				genericLoadInfo(workorderline.getRequestedGrade());

				long reasonCodeID = rs.getLong(index++);
				if (rs.wasNull()) {
					workorderline.setReasonCode(null);
				} else {
					workorderline.setReasonCode(new ReasonCode(reasonCodeID));
				}
				// retrieve info of reason code
				genericLoadInfo(workorderline.getReasonCode());
				// set other fields in workorderline
				workorderline.setQuantityOrdered(rs.getInt(index++));
				workorderline.setCompletionDate(rs.getDate(index++));
				workorderline.setCodeUniquely("Y".equals(rs.getString(index++)));
				workorderline.setInstructions(rs.getString(index++));
				workorderline.setQuantityFilled(rs.getInt(index++));
				workorderline.setQuantityPendingOrder(rs.getInt(index++));
				workorderline.setQuantityCancelled(rs.getInt(index++));
				workorderline.setSystemUserID(rs.getLong(index++));
				workorderline.setTimestamp(rs.getTimestamp(index++));
				long purchaseOrderLineID = rs.getLong(index++);
				if (rs.wasNull()) {
					workorderline.setPurchaseOrderLine(null);
				} else {
					workorderline.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
				}
				long emblemTemplateID = rs.getLong(index++);
				if (rs.wasNull()) {
					workorderline.setEmblemTemplate(null);
				} else {
					workorderline.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
				}
				workorderline.setQuantityPicked(rs.getInt(index++));
				workorderline.setQuantitySubstitute(rs.getInt(index++));
				workorderline.setSalesPrice(rs.getDouble(index++));
				workorderline.setQuantityToBeCredited(rs.getInt(index++));
				workorderline.setQuantityReturned(rs.getInt(index++));
				// SLA / expected date
				workorderline.setSLADeliveryDate(rs.getDate(index++));
				workorderline.setExpectedDate(rs.getDate(index++));
				// load all modifications
				workorderline.setAllWorkOrderLineModification(loadAllModifications(workorderline.getID()));
                // load emblems
                workorderline.setAllEmblems(genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
                
                // Only load() fills this flag. Lines from loadAll keep the object's default.
                workorderline.setFromPLPC( isWorkOrderLineFromPLPC( workorderline.getID() ) );
                
				workorderline.setWearerGarmentBudgetValue(rs.getInt(index++));
				workorderline.setDiscount(rs.getDouble(index++));
				workorderline.setSalesItem("Y".equals(rs.getString(index++)));
				
				// load start service info of workorder
				workorderline.setStartService("Y".equals(rs.getString(index++)));
				workorderline.setToBeMounted("Y".equals(rs.getString(index++)));
                workorderline.setQtyFirstDelivery(rs.getInt(index++));
                workorderline.setQtyMounted(rs.getInt(index++));

                long rentID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(rentID);
                    workorderline.setRentalQuantityAdjustment(rqa);
                }
                // sales employees
                long emplID = rs.getLong(index++);
                if (!rs.wasNull()) {
                	workorderline.setSalesEmployee1( new Employee(emplID ));
                	genericLoadInfo( workorderline.getSalesEmployee1() );
                } 
                
                emplID = rs.getLong(index++);
                if (!rs.wasNull()) {
                	workorderline.setSalesEmployee2( new Employee(emplID ));
                	genericLoadInfo( workorderline.getSalesEmployee2() );
                }
                
                // The replace option is read only in load(). It sits between the employees and the
                // old wearer inventory in this query.
                workorderline.setReplaceOption(rs.getInt(index++));
                long oldWearerInventoryID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorderline.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
                }

                workorderline.setAvailability(rs.getInt(index++));
                workorderline.setSalesPriceOrigin(rs.getInt(index++));
                workorderline.setManualPriceChange(rs.getInt(index++));
				workorderline.setQuantityPhaseIn(rs.getInt(index++));
				long idPhaseInWearerInventory = rs.getLong(index++);
				if(!rs.wasNull()) {
					workorderline.setPhaseInWearerInventory(new WearerInventory(idPhaseInWearerInventory));					
				}
				workorderline.setExecutedBy(rs.getInt(index++));
				int supplier_id = rs.getInt(index++);
				if (!rs.wasNull()) {
					Supplier supplier = new Supplier(supplier_id);
					genericLoadInfo(supplier);
					workorderline.setDefaultSupplier(supplier);
				}
				
				workorderline.setInitialIssued(rs.getInt(index++));
				workorderline.setPrewash(rs.getInt(index++));
                workorderline.setInternalShippingDate( rs.getDate(index++));
                workorderline.setReplenishmentSequenceNumber(rs.getInt(index++));
                workorderline.setPolSequenceNumber(rs.getInt(index++));
                
                Date startRentDate = rs.getDate(index++);
                if (!rs.wasNull()) {
                    workorderline.setStartRentDate(startRentDate);
                }
				
                workorderline.setApprovalStatus(rs.getInt(index++));
				
                // The reserved quantity comes from the reservation table through the other DAO,
                // not from the LOAD query.
                workorderline.setQtyReserved( pdWorkOrderLineReservation.getQuantityReservedPerWOL( workorderline.getID() ));
                
			} else {
				// The empty SQL state and message are deliberate. The handler identifies this case
				// by the NO_DATA_FOUND vendor code.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Binds every column of a work order line in a fixed order that must match the placeholders of
	 * the statement passed in. Adding or moving a column means changing both in step. Returns the
	 * new ID on create and 0 on store.
	 */
	@Override
	public long createOrStore(PreparedStatement stmt,
	                             long parentID,
	                             PersistentObject po,
	                             long sysUserID,
	                             boolean createOperation) throws SQLException
	{

		long id = 0;
		int index=1;
		WorkOrderLine workorderline = (WorkOrderLine) po;

		// The ID is taken from the table's sequence before any binding and written back to the
		// object, so the caller sees the key even if the insert later fails.
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(),"WORKORDERLINE");
			} catch (Exception ex) {
			  // Any failure while fetching the next ID is turned into an SQLException so callers
			  // only deal with SQL errors here.
			  throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			stmt.setLong(index++, id);
			po.setID(id);
		}

		stmt.setLong(index++, parentID);
		stmt.setLong(index++, workorderline.getProduct().getID());
		stmt.setLong(index++, workorderline.getSizeDefinition().getID());
		stmt.setLong(index++, workorderline.getFinishingMethod().getID());
		stmt.setLong(index++, workorderline.getRequestedGrade().getID());

		// Optional references are written as NUMERIC NULL when absent; the same pattern repeats
		// for each nullable foreign key below.
		if (workorderline.getReasonCode() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getReasonCode().getID());
		}

		stmt.setInt(index++, workorderline.getQuantityOrdered());
		stmt.setDate(index++, workorderline.getCompletionDate());
		// Booleans are stored as the single characters "Y" and "N".
		stmt.setString(index++, (workorderline.isCodeUniquely()) ? "Y" : "N");
		stmt.setString(index++, workorderline.getInstructions());
		stmt.setInt(index++, workorderline.getQuantityFilled());
		stmt.setInt(index++, workorderline.getQuantityPendingOrder());
		stmt.setInt(index++, workorderline.getQuantityCancelled());
		stmt.setLong(index++, sysUserID);
		// Each save stamps the current server time together with the caller's user ID.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (workorderline.getPurchaseOrderLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getPurchaseOrderLine().getID());
		}

		if (workorderline.getEmblemTemplate() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getEmblemTemplate().getID());
		}

		stmt.setInt(index++, workorderline.getQuantityPicked());
		stmt.setDate(index++, workorderline.getExpectedDate());
		stmt.setInt(index++, workorderline.getQuantitySubstitute());
		stmt.setDouble(index++, workorderline.getSalesPrice());
		stmt.setInt(index++, workorderline.getQuantityToBeCredited());
		stmt.setInt(index++, workorderline.getQuantityReturned());
		stmt.setDate(index++, workorderline.getSLADeliveryDate());
		stmt.setInt(index++, workorderline.getWearerGarmentBudgetValue());
		stmt.setDouble(index++, workorderline.getDiscount());
		stmt.setString(index++, (workorderline.isSalesItem()) ? "Y" : "N");
		stmt.setString(index++, (workorderline.isStartService()) ? "Y" : "N");
		stmt.setString(index++, (workorderline.isToBeMounted()) ? "Y" : "N");
		stmt.setInt(index++, workorderline.getQtyFirstDelivery());
		stmt.setInt(index++, workorderline.getQtyMounted());

		if (workorderline.getRentalQuantityAdjustment() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getRentalQuantityAdjustment().getID());
		}

		if (workorderline.getSalesEmployee1() != null) {
			stmt.setLong(index++, workorderline.getSalesEmployee1().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (workorderline.getSalesEmployee2() != null) {
			stmt.setLong(index++, workorderline.getSalesEmployee2().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}


		stmt.setLong(index++, workorderline.getReplaceOption());


		if (workorderline.getOldWearerInventory() != null) {
			stmt.setLong(index++, workorderline.getOldWearerInventory().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getAvailability());
		stmt.setInt(index++, workorderline.getSalesPriceOrigin());
		stmt.setInt(index++, workorderline.getManualPriceChange());
		stmt.setInt(index++, workorderline.getQuantityPhaseIn());

		if (workorderline.getPhaseInWearerInventory() != null) {
			stmt.setLong(index++, workorderline.getPhaseInWearerInventory().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getExecutedBy());

		if (workorderline.getDefaultSupplier() != null) {
			stmt.setLong(index++, workorderline.getDefaultSupplier().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getInitialIssued());
		stmt.setInt(index++, workorderline.getPrewash());
		stmt.setDate(index++, workorderline.getInternalShippingDate());

		// Zero or negative sequence numbers are stored as NULL, so 0 never reaches the column; a
		// value of 3 is stored as 3.
		if(workorderline.getReplenishmentSequenceNumber() > 0) {
			stmt.setInt(index++,workorderline.getReplenishmentSequenceNumber());
		} else {
			stmt.setNull(index++,Types.NUMERIC);
		}

		if(workorderline.getPolSequenceNumber() > 0) {
			stmt.setInt(index++,workorderline.getPolSequenceNumber());
		} else {
			stmt.setNull(index++,Types.NUMERIC);
		}
		
		stmt.setDate(index++, workorderline.getStartRentDate());

		stmt.setInt(index++, workorderline.getApprovalStatus());

		// On update the line's own ID is bound last, after all column values, to fill the WHERE
		// placeholder; on create it was bound first as the new key.
		if(!createOperation) {
			stmt.setLong(index++,po.getID());
		}
		// An update that matched no row is reported as NO_DATA_FOUND so a stale or deleted line is
		// not treated as saved; a create never checks the row count.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
		  throw new  SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt,
	                      long parentID,
	                      WorkOrderLine po,
	                      long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt,
	                     long parentID,
	                     WorkOrderLine po,
	                     long sysUserID) throws SQLException
	{
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * The parent key of a line is the ID of its work order; the line must have a work order set.
	 */
	@Override
	public long getParentID(PersistentObject po)
	{
		WorkOrderLine workorderline = (WorkOrderLine) po;
		return workorderline.getWorkOrder().getID();
	}

	@Override
	public String getErrorMessage(PersistentObject po)
	{
		WorkOrderLine workorderline = (WorkOrderLine) po;
		return workorderline.toString();

	}


	/**
	 * Loads the modifications of one line joined with their modification code and executor.
	 * Returns an empty list when there are none and null when loading failed, so callers must
	 * handle both.
	 */
	@Override
	public ArrayList loadAllModifications(long workOrderLineID)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList all;
		try {
			stmtLoadAll = con.prepareStatement(
			        "select W.WORKORDERLINE_ID, W.MODIFICATION_ID, W.SEQUENCENUMBER, W.SYSTEMUSER_ID, W.TIMESTAMP, M.EXECUTEDBY, M.CODE " +
			                "from WORKORDERLINEMODIFICATION W, MODIFICATION M " +
			                "where W.WORKORDERLINE_ID = ? " +
			                        "AND W.MODIFICATION_ID = M.MODIFICATION_ID");
			stmtLoadAll.setLong(1, workOrderLineID);
			rs = stmtLoadAll.executeQuery();
			all = new ArrayList();

			WorkOrderLineModification pmg;
			while (rs.next()) {
				pmg = new WorkOrderLineModification(rs.getLong(2));
				genericLoadInfo(pmg, Modification.class);
				pmg.setSequenceNumber(rs.getShort(3));
				pmg.setSystemUserID(rs.getLong(4));
				pmg.setTimestamp(rs.getTimestamp(5));
				pmg.setExecutedBy(rs.getInt(6));
				pmg.setCode(rs.getString(7));
				all.add(pmg);
			}
		} catch (Exception sqle) {

				ExceptionHandlerServer.handle(sqle);
            // Null here, after the handler, signals failure as distinct from an empty result.
            return null;
		} finally {
			try
			{
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (SQLException sqle)
			{
				ExceptionHandlerServer.handleWithLogOnly(sqle,"");
			}
		}
		return all;
	}

	/**
	 * Inserts one modification row for a line, stamped with the current user and time.
	 */
	@Override
	public void createWorkOrderLineModification(long workOrderLineId, short sequenceNumber,
	                                            long modificationId) throws ServerArchipelException
	{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = ADD_MODIFICATION;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderLineId);
			stmt.setLong(idx++, modificationId);
			stmt.setShort(idx++, sequenceNumber);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			stmt.execute();

		} catch (Exception sqle)
		{

  			ExceptionHandlerServer.handle(sqle);
			return;
		} finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Rewrites the modification at a given sequence number of a line. If no row has that line and
	 * sequence number nothing is changed and no error is raised.
	 */
	@Override
	public void updateWorkOrderLineModification(long workOrderLineId, short sequenceNumber,
	                                            long modificationId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = "UPDATE workorderlinemodification wolm \n" +
			                              "SET wolm.modification_id = ?, wolm.systemuser_id = ?, wolm.timestamp = ?\n" +
			                              "WHERE wolm.workorderline_id = ? AND wolm.sequencenumber = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, modificationId);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			stmt.setLong(idx++, workOrderLineId);
			stmt.setShort(idx++, sequenceNumber);

			stmt.executeUpdate();

		} catch (Exception sqle)
		{

				ExceptionHandlerServer.handle(sqle);

			return;
		} finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Looks up one modification by line and sequence number. Returns null when no row matches or
	 * when the query fails.
	 */
	@Override
	public WorkOrderLineModification getUniqueWorkOrderLineModification(long workOrderLineId,
	                                                                    short sequenceNumber)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLineModification workOrderLineModification = null;
		try {
			String sqlStatement = "SELECT wolm.modification_id, wolm.systemuser_id, wolm.timestamp \n" +
			                         	"FROM Workorderlinemodification wolm \n" +
			                        	"WHERE wolm.workorderline_id = ? \n" +
				                        "      AND wolm.sequencenumber = ? \n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderLineId);
			stmt.setShort(idx++, sequenceNumber);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				workOrderLineModification = new WorkOrderLineModification(rs.getLong(idx++));
				workOrderLineModification.setSequenceNumber(sequenceNumber);
				workOrderLineModification.setSystemUserID(rs.getLong(idx++));
				workOrderLineModification.setTimestamp(rs.getTimestamp(idx++));
				// The flag is set only on objects actually read from the database.
				workOrderLineModification.setDbFlag('X');
			}
		} catch (Exception sqle)
		{
				ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(rs,stmt);
		}

		return workOrderLineModification;
	}

	/**
	 * Replaces the modification set of a line: every existing row is deleted first, then the list
	 * is inserted again. A null or empty list therefore leaves the line with no modifications at
	 * all.
	 */
	@Override
	public void storeAllModifications(long workOrderLineID, ArrayList allModifications) throws ServerArchipelException
	{
		Timestamp sysDate;
		Connection con;
		long sysUserID;
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtRemove = null;
		sysDate = new Timestamp(System.currentTimeMillis());
		con = Transaction.getConnection();
		sysUserID = getSysUserID();
		try
		{
			stmtCreate = con.prepareStatement(ADD_MODIFICATION);
			stmtRemove = con.prepareStatement(
			        "delete from WORKORDERLINEMODIFICATION where WORKORDERLINE_ID = ?");

			stmtRemove.setLong(1, workOrderLineID);
			stmtRemove.execute();

			// This return happens after the delete, so an empty list still clears the existing
			// rows.
			if (allModifications == null || allModifications.size()<1) return;

				WorkOrderLineModification pmg;
				Iterator it = allModifications.iterator();
				while (it.hasNext()) {
					pmg = (WorkOrderLineModification) it.next();

					// Null entries in the list are skipped instead of failing the whole save.
					if (pmg!=null){
						stmtCreate.setLong(1, workOrderLineID);
						stmtCreate.setLong(2, pmg.getID());
						stmtCreate.setShort(3, pmg.getSequenceNumber());
						stmtCreate.setLong(4, sysUserID);
						// All rows inserted in one call share the same timestamp and user, taken
						// once before the loop.
						stmtCreate.setTimestamp(5, sysDate);
						stmtCreate.execute();
					}
				}


		} catch (Exception sqle)
		{
				ExceptionHandlerServer.handle(sqle);
		} finally
		{
			DbUtils.close(stmtCreate);
			DbUtils.close(stmtRemove);
		}
	}


	/**
	 * Adds the given amount to QUANTITYFILLED instead of overwriting it, so a negative value
	 * reduces the filled quantity, e.g. 10 plus -3 gives 7.
	 */
	@Override
	public void updateQuantity(long workOrderLineID, int quantity)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYFILLED = WORKORDERLINE.QUANTITYFILLED + ?, " +
			                            " WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? " +
			                            " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, quantity);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			// stamp with the session's user (the clerk), not the system user
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderLineID);
			stmt.execute();

		} catch (Exception e)
		{
				ExceptionHandlerServer.handle(e);

		} finally
		{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Delegates with purchase order ID -1, false and 0 as the remaining arguments.
	 */
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID)
        throws ServerArchipelException {
		return loadAllForIssue(parentID,purchaseOrderLineID,-1L,false,0);
	}

	@Override
	public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID, long purchaseOrderID) 
	throws ServerArchipelException{
		// Same as above but with an explicit purchase order ID.
		return loadAllForIssue(parentID,purchaseOrderLineID,purchaseOrderID,false,0);
	}

    @Override
    public ArrayList loadAllForIssue(long parentID, long purchaseOrderLineID, long purchaseOrderID, boolean linked, int poReceiveOption) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Minus one for either id means "no filter". The statement's placeholders must line up
            // with the parameter binding below, so any change to the query builder's conditions
            // has to be mirrored there.
            String sqlStatement = getSelectAllForIssue(purchaseOrderLineID != -1, purchaseOrderID != -1, linked, poReceiveOption);
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(2, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(3, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(4, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(5, getSession().getCurrentLanguage().getID());
            // The optional filter parameters follow the five language ids
            int idx = 6;
            // This extra purchase order line placeholder exists only under this exact combination
            // of flags. It shifts every later index by one. For example, with poReceiveOption 1,
            // parentID binds at 6 and the line id at 7; with poReceiveOption 2, unlinked, the line
            // id binds at 6, parentID at 7 and the line id again at 8.
            if (poReceiveOption != 1 && !linked && purchaseOrderLineID != -1) {
                stmtLoadAll.setLong(idx++, purchaseOrderLineID);
            }
            stmtLoadAll.setLong(idx++, parentID);
            if (purchaseOrderLineID != -1) {
                stmtLoadAll.setLong(idx++, purchaseOrderLineID);
            } else if (purchaseOrderID != -1)
                stmtLoadAll.setLong(7, purchaseOrderID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                // Columns are read strictly by position, so the order of these reads must match
                // the select list exactly. Optional values that are absent still advance the
                // counter, which keeps the later columns aligned.
                int column = 1;
                long id = rs.getLong(column++);
                WorkOrderLine workorderline = new WorkOrderLine(id);
                long workOrderID = rs.getLong(column++);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // work order from id 0.
                if (rs.wasNull()) {
                    workorderline.setWorkOrder(null);
                } else {
                    workorderline.setWorkOrder(new WorkOrder(workOrderID));
                }
                workorderline.setProduct(new Product(rs.getLong(column++)));
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(column++)));
                long finishingMethodID = rs.getLong(column++);
                if (rs.wasNull()) {
                    workorderline.setFinishingMethod(null);
                } else {
                    workorderline.setFinishingMethod(new FinishingMethod(finishingMethodID));
                }
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(column++)));
                long reasonCodeID = rs.getLong(column++);
                if (rs.wasNull()) {
                    workorderline.setReasonCode(null);
                } else {
                    workorderline.setReasonCode(new ReasonCode(reasonCodeID));
                }
                workorderline.setQuantityOrdered(rs.getInt(column++));
                workorderline.setCompletionDate(rs.getDate(column++));
                // A NULL start rent date leaves the line's existing value untouched instead of
                // setting it to null.
                java.sql.Date startRentDate = rs.getDate(column++);
                if (!rs.wasNull()) {
                    workorderline.setStartRentDate(startRentDate);
                }
                // Flag columns hold "Y" for true. Any other value, including NULL, reads as false
                // here.
                workorderline.setCodeUniquely(("Y".equals(rs.getString(column++))));
                workorderline.setInstructions(rs.getString(column++));
                workorderline.setQuantityFilled(rs.getInt(column++));
                workorderline.setQuantityPendingOrder(rs.getInt(column++));
                workorderline.setQuantityCancelled(rs.getInt(column++));
                workorderline.setSystemUserID(rs.getLong(column++));
                workorderline.setTimestamp(rs.getTimestamp(column++));
                workorderline.getProduct().setCode(rs.getString(column++));
                workorderline.getProduct().addDescription(new DescriptionObject(' ',getSession().getCurrentLanguage(),rs.getString(column++)));
                workorderline.getSizeDefinition().setCode(rs.getString(column++));
                workorderline.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(column++)));
                workorderline.getFinishingMethod().setCode(rs.getString(column++));
                workorderline.getFinishingMethod().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(column++)));
                workorderline.getRequestedGrade().setCode(rs.getString(column++));
                workorderline.getRequestedGrade().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(column++)));
                workorderline.getRequestedGrade().setPriority(rs.getInt(column++));
                workorderline.getReasonCode().setCode(rs.getString(column++));
                workorderline.getReasonCode().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(column++)));
                workorderline.getReasonCode().setInventoryTrigger(rs.getInt(column++));
                // The print-name-label column is only read when a template exists; otherwise it is
                // skipped so the next read stays on the picked quantity.
                long emblemTemplateID = rs.getLong(column++);
                if (!rs.wasNull()) {
                    workorderline.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                    workorderline.getEmblemTemplate().setPrintNameLabel(rs.getString(column++).equals("Y"));
                } else
                    column++;
                workorderline.setQuantityPicked(rs.getInt(column++));
                // Each row issues further loads while the result set is still open, so one call
                // costs several queries per work order line.
                workorderline.setAllWorkOrderLineModification(loadAllModifications(workorderline.getID()));
                workorderline.setAllEmblems(genericLoadAll(workorderline.getID(), WorkOrderLineEmblem.class));
                // A direct purchase order line id wins over the one linked through the work order
                // line. Zero or NULL for both means the line has no purchase order line.
                long polID = rs.getLong(column++);
                long wolpolID = rs.getLong(column++);
                if (polID > 0) {
                    workorderline.setPurchaseOrderLine(new PurchaseOrderLine(polID));
                    genericLoad(workorderline.getPurchaseOrderLine());
                } else if (wolpolID > 0) {
                    workorderline.setPurchaseOrderLine(new PurchaseOrderLine(wolpolID));
                    genericLoad(workorderline.getPurchaseOrderLine());
                } else {
                    workorderline.setPurchaseOrderLine(null);
                }
                String uniqueItem = rs.getString(column++);
                // The unique-item flag is kept only when there is a purchase order line to carry
                // it; a NULL value leaves the loaded flag as it was.
                if ((uniqueItem != null) && (workorderline.getPurchaseOrderLine() != null))
                    workorderline.getPurchaseOrderLine().setUniqueitem(uniqueItem.equals("Y"));
                workorderline.getSizeDefinition().setLength(rs.getString(column++));
                // As with the emblem template, the unfinished size code column is consumed even
                // when there is no unfinished size definition.
                long unfinishedSizeDefID = rs.getLong(column++);
                if (!rs.wasNull()) {
                    workorderline.getSizeDefinition().setUnfinishedSizeDefinition(new SizeDefinition(unfinishedSizeDefID));
                    workorderline.getSizeDefinition().getUnfinishedSizeDefinition().setCode(rs.getString(column++));
                } else
                    column++;
                workorderline.getProduct().setRecordPassiveStock(rs.getString(column++).equals("Y"));
                workorderline.setQuantitySubstitute(rs.getInt(column++));
                workorderline.setWearerGarmentBudgetValue(rs.getInt(column++));
                workorderline.setSalesPrice(rs.getDouble(column++));
                workorderline.setDiscount(rs.getDouble(column++));
                workorderline.getProduct().setAlternativeSizeReservation(rs.getString(column++).equals("Y"));
                workorderline.getProduct().setOrPackContentsAllowed(rs.getInt(column++));
                // The column is read as a count: zero or less marks the purchase order line as
                // received. Without a purchase order line it is skipped to keep positions aligned.
                if (workorderline.getPurchaseOrderLine() != null)
                    workorderline.getPurchaseOrderLine().setReceived(rs.getInt(column++) <= 0);
                else
                    column++;
                al.add(workorderline);
            }
        } catch (SQLException e) {
            // After the handler returns, the method returns null if the failure came before the
            // list was created, or otherwise the rows collected so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Returns the distinct names of the stockrooms that hold reservations for the given work order
     * line.
     */
    public ArrayList loadStockrooms(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select distinct d.name from workorderlinereservation a, stockreservationpergrade b, stockdefinitionperitem c, stockroom d " +
                                    "where a.workorderline_id = ? " +
                                    "and a.stockreservationpergrade_id = b.stockreservationpergrade_id " +
                                    "and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id " +
                                    "and c.stockroom_id = d.stockroom_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The list is created on the first row, so a line with no reservations yields null
                // rather than an empty list. Callers must check for null.
                if (al == null)
                    al = new ArrayList();
                al.add(rs.getString(1));
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure, whatever names were collected before the error are returned, which may
            // be null.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

  /**
   * This method gets the possible reservations per work order line
   * 
   * @return ArrayList with all the possible reservations per work order line
   * 
   */
  @Override
  public ArrayList getReservationsPerWorkOrderLine(long workOrderLineID, boolean billToCustomerRelated, long customerID, boolean storeNonUniquePerLocation, long productID, long sizeID)
      throws ServerArchipelException
  {

    // Variables declaration
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtPLPC = null;
    ResultSet rs = null;
    ResultSet rsPLPC = null;
    ArrayList al = new ArrayList();
    boolean plpcCustomerRelated = false;
    boolean hasPSPOOS = false;
    try
    {
      // If the module check fails, the error is handled and out-of-service filtering is skipped.
      hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }

    try
    {
      // The star size is the fallback size definition used by the second branch of the customer
      // product query.
      long starSizeID = pdSizeDefinition.getSizeStarID();
      long standardSizeID = -1;
      boolean allowAlternativeSizes = AppServer.getBooleanSettingValue("ALLOWALTERNATIVESIZES");
      if (allowAlternativeSizes)
      {
        ProductSize standardSize = pdProductSize.getStandardSizeForProductSize(productID, sizeID);
        if (standardSize != null)
        {
          standardSizeID = standardSize.getID();
        }
      }
      AppServer.getBooleanSettingValue("USESTOCKROOMPRIORITY");
      // Exact size rows get prio_size 1 and star-size rows get prio_size 2, and the ORDER BY makes
      // an exact-size entry win over the star-size fallback when both exist.
      stmtPLPC = con
          .prepareStatement("select plpc.customerrelated, 1 as prio_size " + "\tfrom productlistpercustomer plpc, workorderline wol  \n" + "\twhere plpc.customer_id = ? and \n" + "\t\t\t\tplpc.product_id = wol.product_link_id and \n"
              + "\t\t\t\tplpc.sizedefinition_id = wol.sizedefinition_link_id and \n" + "\t\t\t\tplpc.finishingmethod_id = wol.finishingmethod_id and \n" + "\t\t\t\twol.workorderline_id = ? and \n" + "\t\t\t\t? between plpc.dateactive and plpc.dateinactive "
              + "UNION " + "select plpc.customerrelated, 2 as prio_size  " + "from productlistpercustomer plpc, workorderline wol  \n"
              + " where plpc.customer_id = ? and \n       plpc.product_id = wol.product_link_id and \n       plpc.sizedefinition_id = ? and \n       plpc.finishingmethod_id = wol.finishingmethod_id and \n       wol.workorderline_id = ? and \n       ? between plpc.dateactive and plpc.dateinactive " + "ORDER BY prio_size");
      int indexPLPC = 1;
      stmtPLPC.setLong(indexPLPC++, customerID);
      stmtPLPC.setLong(indexPLPC++, workOrderLineID);
      // The date is bound twice because each branch of the UNION has its own placeholder; both use
      // the current day, so a line only matches customer product entries active today.
      stmtPLPC.setDate(indexPLPC++, new java.sql.Date(System.currentTimeMillis()));
      stmtPLPC.setLong(indexPLPC++, customerID);
      stmtPLPC.setLong(indexPLPC++, starSizeID);
      stmtPLPC.setLong(indexPLPC++, workOrderLineID);
      stmtPLPC.setDate(indexPLPC++, new java.sql.Date(System.currentTimeMillis()));

      rsPLPC = stmtPLPC.executeQuery();

      if (rsPLPC.next())
      {
        // Only the first row is read, so the highest-priority match decides customer relation;
        // with no match the flag stays false and only non-customer stock is offered.
        plpcCustomerRelated = rsPLPC.getString(1).equals("Y");
      }
      // The column order built here must match the read order in the loop below, as the rows are
      // read by position.
      String sqlStatement = "select g.code,q2.code,(select sum(sq.qtyunique)+sum(sq.qtyuniquewithmodifications) " + " from stockquantity sq,stockroomlocation sl ";

      // The location type join is added only when non-unique stock is kept per location, so only
      // picking locations count.
      if (storeNonUniquePerLocation)
      {
        sqlStatement = sqlStatement + ", locationtype lt ";
      }

      sqlStatement = sqlStatement + " where sq.stockreservationpergrade_id = b.stockreservationpergrade_id and "
          + " sq.stockroomlocation_id = sl.stockroomlocation_id and sl.stockroom_id = g.stockroom_id ";

      if (storeNonUniquePerLocation)
      {
        sqlStatement = sqlStatement + " and sl.locationtype_id = lt.locationtype_id and lt.pickinglocation ='Y' ";
      }

      sqlStatement = sqlStatement + "),"
          + " b.qtynonunique, " + "(select sum(quantity) from workorderlinereservation d " + "where d.workorderline_id = a.workorderline_id " + "and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype <> 1), "
          + "(select sum(quantity) from workorderlinereservation d " + "where d.workorderline_id = a.workorderline_id " + "and d.stockreservationpergrade_id = b.stockreservationpergrade_id and d.stocktype = 1), " + "size1.code, size1.unfinishedlength, c.customerowned ";

      sqlStatement = sqlStatement + ", c.customer_id ";

      sqlStatement = sqlStatement
          + ", DECODE ( C.SIZEDEFINITION_ID ,  (SELECT ASD.ALTERNATIVESIZEDEFINITION_ID  FROM ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD  WHERE ASD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID AND  ASD.ALTERNATIVESIZEDEFINITION_ID = C.SIZEDEFINITION_ID AND  ASD.SIZEDEFINITION_ID = A.SIZEDEFINITION_LINK_ID ),  'Y',  'N' ) AS ALTERNATIVE_SIZE ";

      // Without alternative sizes a constant 'N' keeps the column count the same so the positions
      // read below stay valid.
      sqlStatement = sqlStatement + (allowAlternativeSizes ? ", (select ps.standardlength from productsize ps where ps.product_id=c.product_id and ps.sizedefinition_id=c.sizedefinition_id ) " : ", 'N' ");

      // This extra column only exists when stock is per location, which is why the loop reads it
      // only under the same flag.
      if (storeNonUniquePerLocation)
      {
        sqlStatement = sqlStatement
            + ", (select sum(sq.qtynonunique) "
            + " from stockquantity sq,stockroomlocation sl, locationtype lt "
            + " where sq.stockreservationpergrade_id = b.stockreservationpergrade_id and "
            + " sq.stockroomlocation_id = sl.stockroomlocation_id and sl.stockroom_id = g.stockroom_id "
            + " and sl.locationtype_id = lt.locationtype_id and lt.pickinglocation ='Y')";
      }

      sqlStatement = sqlStatement + " ,p.code, wolr.stocktype ";
      sqlStatement = sqlStatement + "from workorderline a, workorderlinereservation wolr, stockreservationpergrade b, "
          + "stockdefinitionperitem c, stockroom g, product p , workorder w " + "left outer join customer on w.customer_link_id = customer.customer_id , " + "qualitygrade q1, qualitygrade q2, "
          + "stockroomsservicingbu f, sizedefinition size1 " + "where a.workorderline_id = ? " + "and w.workorder_id = a.workorder_id "
          + "and a.workorderline_id = wolr.workorderline_id and wolr.stockreservationpergrade_id = b.stockreservationpergrade_id and b.stockdefinitionperitem_id = c.stockdefinitionperitem_id and c.product_id = p.product_id "
          + " and a.requestedgrade_id = q1.qualitygrade_id " + "and b.qualitygrade_id = q2.qualitygrade_id " + "and ((b.qualitygrade_id = a.requestedgrade_id) or (q1.priority > q2.priority)) "
          + "and f.businessunit_id = w.businessunit_id " + "and f.stockroom_id = g.stockroom_id " + "and c.stockroom_id = g.stockroom_id " + "and c.sizedefinition_id = size1.sizedefinition_id ";

      // Without a customer relation, only stock that belongs to no customer and is not customer
      // owned can be reserved.
      if (!plpcCustomerRelated)
      {
        sqlStatement = sqlStatement + " and nvl(c.customer_id, 0) = 0 and c.customerowned = 'N' ";
      }
      else
      {
        // match types of customer relations regarding the plpcCustomerRelated value
        int customerrelated = 0;
        // If the lookup fails, the error is handled and customerrelated stays 0, so the query
        // falls back to matching on customer.customer_id.
        try
        {
          customerrelated = pdCustomer.getCustomerRelatedValue(customerID);
        }
        catch (Exception e)
        {
          ExceptionHandlerServer.handle(e);
        }

        // alterations in the query regarding the value of customerrelated
        switch (customerrelated)
        {
          case 0:
          case 1:
            // c.customer_id must match with customer.customer_id
            sqlStatement = sqlStatement + " and ((c.customer_id =  customer.customer_id) ";
            break;
          case 2:
            // c.customer_id must match with customer.debtor_id
            sqlStatement = sqlStatement + " and ((c.customer_id =  customer.debtor_id) ";
            break;
          case 3:
            // c.customer_id must match with customer.masteraccount_id
            sqlStatement = sqlStatement + " and ((c.customer_id =  customer.masteraccount_id) ";
            break;
          case 4:
            // c.customer_id must match with customer.commoncustomer_id
            sqlStatement = sqlStatement + " and ((c.customer_id =  customer.commoncustomer_id) ";
            break;
          case 5:
            // c.customer_id must match with customer.othercustomer_id
            sqlStatement = sqlStatement + " and ((c.customer_id =  customer.othercustomer_id) ";
            break;
        }

        // This closes the parenthesis opened in the switch, so shared stock stays allowed next to
        // customer stock. A non-negative value outside 0 to 5 appends text with no opening
        // parenthesis.
        if (customerrelated >= 0)
        {
          sqlStatement = sqlStatement + " or( nvl(c.customer_id, 0) = 0 and c.customerowned = 'N')) ";
        }
      }
      // add out of service conditions if the PSPOOS module is present
      if (hasPSPOOS)
      {
        sqlStatement = sqlStatement + " AND (NOT exists\n" //
            + "        (SELECT osp.status\n" //
            + "           FROM outofserviceproduct osp\n" //
            + "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" //
            + "                b.stockreservationpergrade_id\n" //
            + "            AND osp.sequencenumber =\n" //
            + "                (SELECT max(osp.sequencenumber)\n" //
            + "                   FROM outofserviceproduct osp\n" //
            + "                  WHERE osp.stockreservationpergrade_id =\n" //
            + "                        b.stockreservationpergrade_id)) OR not exists\n" //
            + "        (SELECT sa.oosrestriction_id\n" //
            + "           FROM stockroomoosactions sa\n" //
            + "          WHERE sa.stockroom_id = c.stockroom_id\n" //
            + "            AND sa.oosaction_id =  ?\n" //
            + "            AND sa.oosrestriction_id = ?)) ";
      }
      sqlStatement = sqlStatement + " group by g.code,\n" //
          + "         q2.code,\n" //
          + "         b.stockreservationpergrade_id,\n" //
          + "         wolr.stocktype,\n" //
          + "         b.qtynonunique,\n" //
          + "         size1.code,\n" //
          + "         size1.unfinishedlength,\n" //
          + "         c.customerowned,\n" //
          + "         c.customer_id,\n" //
          + "         C.SIZEDEFINITION_ID,\n" //
          + "         p.code,\n" //
          + "         f.priority,\n" //
          + "         g.stockroom_id,\n" //
          + "         a.workorderline_id,\n" //
          + "         A.SIZEDEFINITION_LINK_ID,\n" //
          + "         c.product_id";
      // Results come ordered by the stockroom priority for the business unit of the work order.
      sqlStatement = sqlStatement + " order by f.priority ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      stmt.setLong(index++, workOrderLineID);

      // These binds must follow the work order line ID in this order, matching the placeholders of
      // the out-of-service clause; without the module the clause and its binds are both left out.
      if (hasPSPOOS)
      {
        stmt.setLong(index++, 1L);
        stmt.setLong(index++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
        stmt.setLong(index++, 2L);
      }
      rs = stmt.executeQuery();
      while (rs.next())
      {
        // record contains stockroom code, quality grade code, quantity unique, quantity non unique,
        // quantity reserved, quantity reserved with stock type 1, size code, unfinished length,
        // customer owned, customer specific, alternative size, standard length,
        // quantity in picking locations (only if stored non unique per location), product code, stock type

        ArrayList record = new ArrayList();
        int idx = 1;
        record.add(rs.getString(idx++));
        record.add(rs.getString(idx++));
        record.add(new Long(rs.getLong(idx++)));
        record.add(new Long(rs.getLong(idx++)));
        record.add(new Long(rs.getLong(idx++)));
        record.add(new Long(rs.getLong(idx++)));
        record.add(rs.getString(idx++));// size code
        // A null in these Y/N columns would throw and the handler would return the rows collected
        // so far.
        record.add(rs.getString(idx++).equals("Y"));// unfinished length
        record.add(rs.getString(idx++).equals("Y"));// customer owned
        // Only the null state of the customer ID matters; any customer ID marks the stock as
        // customer specific.
        rs.getInt(idx++);// customer id
        record.add(new Boolean(!rs.wasNull()));// customer specific
        record.add(rs.getString(idx++).equals("Y"));// alternative size
        record.add(rs.getString(idx++).equals("Y"));// standard length
        if (storeNonUniquePerLocation)
        {
          // This position is present only when stock is per location; reading it otherwise would
          // shift all later values.
          record.add(new Long(rs.getLong(idx++)));// qtyNonUniquePerPickingLocation
        }
        record.add(rs.getString(idx++));// product code
        record.add(Integer.valueOf(rs.getInt(idx++)));// stock type
        al.add(record);
      }

      return al;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return al;
    }
    finally
    {
      // Both statements are closed here, including when the second query was never prepared.
      DbUtils.close(rsPLPC, stmtPLPC);
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * This method checks whether the priority quality grade passed as argument is already used in stock reservations for the
   * WorkOrderLine whose id is passed as argument.
   * 
   */
  @Override
  public boolean isPriorityFound(long workOrderLineID, int priorityID) throws ServerArchipelException
  {

    // Variables declaration
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement = "select count(*) " + "from WORKORDERLINERESERVATION WOLR, " + "STOCKRESERVATIONPERGRADE SRG, " + "QUALITYGRADE QG " + "where WOLR.WORKORDERLINE_ID = ? "
          + "and WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID " + "and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " + "and QG.PRIORITY = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, workOrderLineID);
      stmt.setInt(2, priorityID);
      rs = stmt.executeQuery();
      // A count query always yields one row; a missing row is raised as no data found and then
      // handled, giving false.
      if (rs.next())
      {
        // Any nonzero count means the grade priority is already used by a reservation of this
        // line.
        return rs.getInt(1) != 0;
      }
      else
      {
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * This method updates the work orders
   */
  @Override
  public void updateWorkOrders(long statusID, long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID, int difference) throws ServerArchipelException
  {

    // Variables declaration
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
      // The difference is subtracted, so a negative difference increases the ordered quantity.
      String sqlStatement = " update WORKORDERLINE " //
          + "set WORKORDERLINE.QUANTITYORDERED = WORKORDERLINE.QUANTITYORDERED - ?, WORKORDERLINE.SYSTEMUSER_ID = ?, WORKORDERLINE.TIMESTAMP = ? " //
          + "where exists (" //
          + "select WO.WORKORDERLINE_ID " //
          + "from WORKORDERLINE WO, WORKORDER W " //
          + "where WO.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID " //
          + "and WO.WORKORDER_ID = W.WORKORDER_ID " //
          + "and W.STATUS_ID = ? " //
          + "and W.WEAREREMPLOYMENT_LINK_ID = ? " //
          + "and WO.PRODUCT_LINK_ID = ? " //
          + "and WO.SIZEDEFINITION_LINK_ID = ? " //
          + "and WO.FINISHINGMETHOD_ID = ?)";
      stmt = con.prepareStatement(sqlStatement);
      // Parameter order must match the placeholders: the difference, user and timestamp first,
      // then the filter values.
      stmt.setInt(1, difference);
      stmt.setLong(2, this.getSysUserID());
      stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, statusID);
      stmt.setLong(5, wearerEmploymentID);
      stmt.setLong(6, productID);
      stmt.setLong(7, sizeDefinitionID);
      stmt.setLong(8, finishingMethodID);
      stmt.execute();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      // Close errors are handled here so they cannot hide the result of the update.
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  /**
   * This method clears the Purchaserequest info
   */
  @Override
  public void clearPurchaseRequestInfo(long stockRoomID) throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    Connection con = Transaction.getConnection();
    try
    {
      // Only lines linked to a purchase request of the given stockroom lose the link; the user and
      // timestamp are updated on them.
      stmt = con.prepareStatement("update workorderline wol\n" + "      set    wol.purchaserequest_id = null, wol.systemuser_id = ?, wol.timestamp = ?\n" + "      where  exists (select po.purchaserequest_id\n" + "              from   purchaserequest po\n"
          + "              where  po.stockroom_id = ?\n" + "              and    wol.purchaserequest_id = po.purchaserequest_id)");
      stmt.setLong(1, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(3, stockRoomID);
      stmt.execute();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * This method clears the PurchaseOrderLine info
   */
  @Override
  public void clearPurchaseOrderLineInfo(long purchaseOrderHeaderID) throws ServerArchipelException
  {
    PreparedStatement stmt = null;
    Connection con = Transaction.getConnection();
    try
    {
      // All lines pointing at any line of the given purchase order header are unlinked.
      stmt = con.prepareStatement("UPDATE WORKORDERLINE set PURCHASEORDERLINE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE PURCHASEORDERLINE_ID IN (SELECT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE WHERE PURCHASEORDERHEADER_ID = ? ) ");
      stmt.setLong(1, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(3, purchaseOrderHeaderID);
      stmt.execute();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  /**
   * This method compiles the SQL Statement belonging to a query to fetch the WorkOrderLines that are currently linked to a purchase
   * order line.
   * 
   * @param onlyDirectIssue
   *          <code>true</code> adds a filter on the 'Deliver from' value of the work order
   * @param getWorkOrderEmblem
   *          <code>true</code> also matches work order line emblems linked to the purchase order line
   * @param sc
   *          not used
   * @return the created query
   */
  private String getPurchaseWorkOrderLinesLinkedSelectUnion1(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc)
  {
    String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber "
        + ", c.name,c.customernumber,d.wearername,d.wearernumber,b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp"
        + ",a.requestdate, a.referencenumber , a.neededdate, " //
        + PDPOChild.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") //
        + " , a.origin, b.requestedgrade_id," //
        + " (select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) " + " ,b.purchaseorderline_id ";

    // A null column is kept so this select lines up with the other parts of the union.
    sqlStatement += ", null ";
    sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp " //
        + ", B.PRODUCT_LINK_ID, PRD.CODE, " //
        + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT") + ", "
        + " B.SIZEDEFINITION_LINK_ID, SDEF.CODE, " //
        + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") //
        + " from workorder a " //
        + "left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id " //
        + "left outer join customer c on a.customer_link_id = c.customer_id " //
        + "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id," //
        + " workorderline b join product prd on b.product_link_id=prd.product_id " //
        + "                 join SIZEDEFINITION SDEF on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";

    if (getWorkOrderEmblem)
    {
      // The emblem join is opened before its nested join and closed by the ON clause after it, so
      // these three parts must stay in this order.
      sqlStatement += " left outer join  workorderlineemblem e ";
      sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
      sqlStatement += " on e.workorderline_id = b.workorderline_id ";
    }

    sqlStatement += " where (a.workorder_id = b.workorder_id) ";

    // The same purchase order line ID is bound once for the line and again for the emblem when
    // emblems are matched; callers must bind one or two values to suit.
    sqlStatement += "and ( (b.purchaseorderline_id = ?)";
    if (getWorkOrderEmblem)
    {
      sqlStatement += " or (e.purchaseorderline_id = ?) ";
    }
    sqlStatement += ")";

    // if only direct issue, add criterium
    if (onlyDirectIssue)
    {
      // This adds one more placeholder, bound after the purchase order line IDs.
      sqlStatement += " and (a.deliverfrom = ?) ";
    }
    return sqlStatement;
  }

	/**
	 * Builds the second half of the UNION used by getPurchaseWorkOrderLinesLinked. It finds work
	 * order lines tied to the purchase order line through the workorderlinepurchordline link table
	 * rather than through their own purchaseorderline_id. Its select list must keep the same
	 * column count and order as the first half, because the reader walks the columns by position.
	 */
	private String getPurchaseWorkOrderLinesLinkedSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) {
		String sqlStatement;
		sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber"
				+ " , c.name,c.customernumber,d.wearername,d.wearernumber"
				+ ",b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp"
				+",a.requestdate, a.referencenumber , a.neededdate, "
				+ getCFsDescriptionSubSelect("A.STATUS_ID","STATUS")+" , a.origin"
				+", b.requestedgrade_id,(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
				+" ,b.purchaseorderline_id ";

		// The link-table purchase order line goes in the second id column. The reader uses it when
		// b.purchaseorderline_id is empty.
		sqlStatement += ", wolpol.purchaseorderline_id ";

		sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp ";
		// The three description sub-selects (status, product, size) come before any other
		// placeholder. The caller therefore binds the current language id three times first.
		sqlStatement += ", B.PRODUCT_LINK_ID, PRD.CODE, "+getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID","PRODUCT") +", ";
		sqlStatement += " B.SIZEDEFINITION_LINK_ID, SDEF.CODE, "+getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID","SIZEDEFINITION");


		sqlStatement += " from workorder a "
				+"left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
				+"left outer join customer c on a.customer_link_id = c.customer_id "
				+"left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
				+" workorderline b join product prd on b.product_link_id=prd.product_id "
				+"                 join SIZEDEFINITION SDEF on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID ";

		// An inner join, so only lines with at least one link-table row are returned.
		sqlStatement += " inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";
		if(getWorkOrderEmblem)
		{
			// This is nested join syntax. The ON for e comes after the wolepol join, so wolepol is
			// joined to e before e is outer-joined to b. Moving the ON clause changes which rows
			// survive.
			sqlStatement += " left outer join  workorderlineemblem e ";
			sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement += " on e.workorderline_id = b.workorderline_id ";

		}
		sqlStatement += " where (a.workorder_id = b.workorder_id) ";
		// Keeps only lines with no direct purchase order line. A NULL or 0 id counts as empty, so
		// these rows don't repeat the rows found by the first half.
		sqlStatement += "and NVL(b.PURCHASEORDERLINE_ID, 0) = 0 ";
		if(getWorkOrderEmblem)
			sqlStatement += "and NVL(e.PURCHASEORDERLINE_ID, 0) = 0 ";

		// The first purchase order line placeholder. A second one follows only when emblems are
		// included, and the caller binds the id once or twice to match.
		sqlStatement += "and ( (wolpol.purchaseorderline_id = ?)";

		if(getWorkOrderEmblem)
		{
			sqlStatement+=" or (wolepol.purchaseorderline_id = ?) ";
		}

		sqlStatement+=")";


		if(onlyDirectIssue){
			// Bound by the caller as 1. It is the last placeholder of this half before any
			// selection-criteria placeholders.
			sqlStatement += " and (a.deliverfrom = ?) ";
		}

		return sqlStatement;
	}

	/**
	 * Returns the work order lines linked to one purchase order line. It unions the two halves;
	 * UNION and DISTINCT drop rows that both halves return. Placeholders are bound in text order:
	 * all of half one, then all of half one's order again for half two. On SQLException the
	 * handler is called and whatever rows were already read are returned.
	 */
	private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesLinked(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {
		Connection                      con   = Transaction.getConnection();
		PreparedStatement        stmt = null;
		ResultSet                       rs        = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();
		try {
			
			String sqlStatement1 = this.getPurchaseWorkOrderLinesLinkedSelectUnion1(onlyDirectIssue,getWorkOrderEmblem, sc);
			String sqlWhere1 = getSQLWhere(sc);
				
			if(sqlWhere1!=null) {
				sqlStatement1 = sqlStatement1.concat(" AND "+sqlWhere1);
			}
			
			String sqlStatement2 = this.getPurchaseWorkOrderLinesLinkedSelectUnion2(onlyDirectIssue,getWorkOrderEmblem, sc);
			// The same criteria are appended to both halves, so both halves filter alike.
			String sqlWhere2 = getSQLWhere(sc);
				
			if(sqlWhere2!=null) {
				sqlStatement2 = sqlStatement2.concat(" AND "+sqlWhere2);
			}
			
			
			stmt = con.prepareStatement  (sqlStatement1+" UNION "+sqlStatement2);

			int i = 1;
			// Binds in the order the placeholders appear in the text: the language id three times,
			// the purchase order line id (twice with emblems), and then 1 for the deliver-from
			// filter.
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			if(getWorkOrderEmblem)
				stmt.setLong(i++, purchaseOrderLineID);


			if (onlyDirectIssue){
				stmt.setLong(i++, 1);
			}	
			
			if (sqlWhere1!=null) {
				doBindVariables(i,  stmt, sc);
			}
			
			//Part 2
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, getSession().getCurrentLanguage().getID());
			stmt.setLong(i++, purchaseOrderLineID);
			if(getWorkOrderEmblem)
				stmt.setLong(i++, purchaseOrderLineID);


			if (onlyDirectIssue){
				stmt.setLong(i++, 1);
			}				
			
			if (sqlWhere2!=null) {
				doBindVariables(i,  stmt, sc);
			}

			rs = stmt.executeQuery();

			// Columns are read by position from col onwards. Adding or reordering a selected
			// column in either half shifts every later read.
			while (rs.next()) {
				WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
				line.setWorkOrder(new WorkOrder(rs.getLong(1)));int col = 3;
				line.getWorkOrder().setWorkOrderNumber(rs.getLong(col++));
				line.getWorkOrder().setCustomer(new Customer());
				line.getWorkOrder().getCustomer().setName(rs.getString(col++));
				line.getWorkOrder().getCustomer().setNumber(rs.getLong(col++));
				line.getWorkOrder().setWearerEmployment(new WearerEmployment());
				line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
				line.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(col++));
				line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(col++));
				line.setQuantityOrdered  (rs.getInt  (col++));
				line.setQuantityCancelled(rs.getInt  (col++));
				line.setQuantityFilled   (rs.getInt  (col++));
				line.setSystemUserID     (rs.getLong (col++));
				line.setTimestamp        (rs.getTimestamp (col++));
				line.getWorkOrder().setRequestDate(rs.getDate(col++));
				line.getWorkOrder().setReferenceNumber(rs.getString(col++));
				line.getWorkOrder().setNeededDate(rs.getDate(col++));
				line.getWorkOrder().setStatus  (new Status());
				line.getWorkOrder().getStatus  ().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(col++));
				line.getWorkOrder().setOrigin(rs.getInt(col++));
				line.setRequestedGrade(new QualityGrade(rs.getLong(col++)));
				line.getRequestedGrade().setCode(rs.getString(col++));


				// getLong returns 0 for NULL, so 0 means no direct link. In that case the
				// link-table id (the next column) is used if it is positive. For example, with 0
				// and 57, the line gets purchase order line 57.
				long purchaseorderline_id = rs.getLong(col++);
				line.setPurchaseOrderLine(new PurchaseOrderLine(purchaseorderline_id));
				long purchaseorderline_id2 = rs.getLong(col++);
				if(purchaseorderline_id == 0 && purchaseorderline_id2 > 0)
				{
					line.setPurchaseOrderLine(new PurchaseOrderLine(purchaseorderline_id2));
				}

				line.getWorkOrder().setDeliverFrom(rs.getInt(col++));
				line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));


				long approvalUser_id = rs.getLong(col++);
				// When no approval user exists, the username and fullname columns are skipped by
				// adding 2. This keeps col aligned for the timestamp and product columns that
				// follow.
				if (rs.wasNull() == false) {
					line.getWorkOrder().setApprovalUser(new SysUserProfile(approvalUser_id));
					line.getWorkOrder().getApprovalUser().setName(rs.getString(col++));
					line.getWorkOrder().getApprovalUser().setFullName(rs.getString(col++));
				} else
					col += 2;
				line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(col++));
				line.setProduct(new Product(rs.getLong(col++)));
				line.getProduct().setCode(rs.getString(col++));
				String description = rs.getString(col++);
				// When the selected description is NULL, it is looked up through the helper for
				// the session language and locale. This means every line still gets a description.
				if(description ==null)
					description = DescriptionObjectPDHelper.getDescription(
							"PRODUCT",
							line.getProduct().getID(),
							getSession().getCurrentLanguage().getID(), getSession().getLocale());
				line.getProduct().addDescription(new DescriptionObject('X', null, description));
				line.getProduct().setABCCode(description);

				line.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
				line.getSizeDefinition().setCode(rs.getString(col++));
				description = rs.getString(col++);
				if(description ==null)
					description = DescriptionObjectPDHelper.getDescription(
							"SIZEDEFINITION",
							line.getSizeDefinition().getID(),
							getSession().getCurrentLanguage().getID(), getSession().getLocale());
				line.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));

				al.add(line);
			}
		}
		catch (SQLException e) { ExceptionHandlerServer.handle(e); }
		finally                { DbUtils.close(rs, stmt);          }
		return al;
	}

	/**
	 * Builds the first half of the "all" query. It matches lines that share product, size and
	 * processing stockroom with the purchase order line and have a given deliver-from value, or
	 * that point to the purchase order line directly or through an emblem.
	 */
	private String getPurchaseWorkOrderLinesAllSelectUnion1(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc)
	{
		String sqlStatement;
		sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber"
				+ ",c.name,c.customernumber,d.wearername,d.wearernumber"
				+ ",b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp"
				+",a.requestdate, a.referencenumber , a.neededdate, "
				+ getCFsDescriptionSubSelect("A.STATUS_ID","STATUS")+" , a.origin"
				+", b.requestedgrade_id,(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
				+" ,b.purchaseorderline_id ";

		// A NULL placeholder column keeps the column count equal to the second half, which selects
		// wolpol.purchaseorderline_id at this position.
		sqlStatement +=", null ";

		sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp ";
		sqlStatement += " from workorder a "
				+"left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
				+"left outer join customer c on a.customer_link_id = c.customer_id "
				+"left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
				+"workorderline b ";

		if (getWorkOrderEmblem)
		{
			sqlStatement += " left outer join  workorderlineemblem e ";
			sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement += " on e.workorderline_id = b.workorderline_id ";
		}

		// stockroom, product and size of the given purchase order line
		sqlStatement +=" ,(select pol.purchaseorderheader_id,          pol.purchaseorderline_id,          poh.stockroom_id,          pol.product_link_id,          pol.sizedefinition_link_id     from purchaseorderline pol, purchaseorderheader poh    where poh.purchaseorderheader_id = pol.purchaseorderheader_id      and pol.purchaseorderline_id = ? ) POL_LINK ";

		sqlStatement += " where (a.workorder_id = b.workorder_id) ";
		// Placeholder order here is the deliver-from value for the stock match, then the purchase
		// order line id. With emblems, the id follows twice more.
		sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id    and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id    and a.deliverfrom = ?    and a.processingstockroom_id = POL_LINK.stockroom_id  )  or (b.purchaseorderline_id = ?) ";

		if (getWorkOrderEmblem)
		{
			sqlStatement+=" or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}

		sqlStatement+=")";

		if(onlyDirectIssue){
			sqlStatement += " and (a.deliverfrom = ?) ";
		}

		return sqlStatement;
	}


	/**
	 * Builds the second half of the "all" query. It is the same as the first half except the
	 * direct link is taken from workorderlinepurchordline. Lines with no link-table row are
	 * excluded by the inner join.
	 */
	private String getPurchaseWorkOrderLinesAllSelectUnion2(boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc)
	{
		String sqlStatement;
		sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber"
				+ ",c.name,c.customernumber,d.wearername,d.wearernumber"
				+ ",b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp"
				+",a.requestdate, a.referencenumber , a.neededdate, "
				+ getCFsDescriptionSubSelect("A.STATUS_ID","STATUS")+" , a.origin"
				+", b.requestedgrade_id,(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
				+" ,b.purchaseorderline_id ";

		sqlStatement +=", wolpol.purchaseorderline_id ";

		sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp ";
		sqlStatement += " from workorder a "
				+"left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
				+"left outer join customer c on a.customer_link_id = c.customer_id "
				+"left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
				+"workorderline b ";

		sqlStatement +="inner join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id ";

		if (getWorkOrderEmblem)
		{
			sqlStatement += " left outer join  workorderlineemblem e ";
			sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
			sqlStatement += " on e.workorderline_id = b.workorderline_id ";
		}

		// stockroom, product and size of the given purchase order line
		sqlStatement +=" ,(select pol.purchaseorderheader_id,          pol.purchaseorderline_id,          poh.stockroom_id,          pol.product_link_id,          pol.sizedefinition_link_id     from purchaseorderline pol, purchaseorderheader poh    where poh.purchaseorderheader_id = pol.purchaseorderheader_id      and pol.purchaseorderline_id = ? ) POL_LINK ";

		sqlStatement += " where (a.workorder_id = b.workorder_id) ";
		// The placeholders here are in the same order as the first half, so one binding sequence
		// can be repeated for both halves.
		sqlStatement += " and ( (   b.product_link_id=POL_LINK.product_link_id    and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id    and a.deliverfrom = ?    and a.processingstockroom_id = POL_LINK.stockroom_id  )  or (wolpol.purchaseorderline_id = ?) ";

		if (getWorkOrderEmblem)
		{
			sqlStatement+=" or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";
		}

		sqlStatement+=")";

		if(onlyDirectIssue){
			sqlStatement += " and (a.deliverfrom = ?) ";
		}

		return sqlStatement;
	}

	 /**
	  * Runs two SELECTs joined by UNION, which removes duplicate rows. Parameters are bound in the
	  * order of the placeholders in the combined SQL: all of the first branch, then all of the
	  * second. Any placeholder added to either branch builder must be bound here at the same
	  * position.
	  */
	 private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesAll(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();

	        try {
	            String sqlStatement1 = getPurchaseWorkOrderLinesAllSelectUnion1(onlyDirectIssue,getWorkOrderEmblem, sc);
	            String sqlWhere1 = getSQLWhere(sc);
	            if (sqlWhere1 != null)
	                sqlStatement1 = sqlStatement1.concat(" AND " + sqlWhere1);
	            String sqlStatement2 = getPurchaseWorkOrderLinesAllSelectUnion2(onlyDirectIssue,getWorkOrderEmblem, sc);
	            String sqlWhere2 = getSQLWhere(sc);
	            if (sqlWhere2 != null)
	                sqlStatement2 = sqlStatement2.concat(" AND " + sqlWhere2);

	            // Both branches must return the same number and order of columns, because a single
	            // mapping loop below reads the rows of both.
	            stmt = con.prepareStatement(sqlStatement1 + " UNION " + sqlStatement2);
	            int i = 1;
	            // The first four binds fill the placeholders in the column list and the POL_LINK
	            // subselect: the language for the status description, the purchase order line, the
	            // deliverfrom value 2, and the purchase order line again. This order mirrors the
	            // SQL in getPurchaseWorkOrderLinesNotLinked.
	            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
	            stmt.setLong(i++, purchaseOrderLineID);
	            stmt.setLong(i++, 2L);
	            stmt.setLong(i++, purchaseOrderLineID);
	            // The two emblem OR conditions exist only when emblems are requested, so they are
	            // bound only then.
	            if (getWorkOrderEmblem){
	            	stmt.setLong(i++, purchaseOrderLineID);
	            	stmt.setLong(i++, purchaseOrderLineID);
	            }
	            if(onlyDirectIssue)
	                stmt.setLong(i++, 1L);
	            // doBindVariables gets the running index i. If it advances past the criteria
	            // values, the second branch's binds below depend on where it finishes.
	            if (sqlWhere1 != null)
	                doBindVariables(i, stmt, sc);


	            // The second branch repeats the first branch's bind sequence exactly, starting
	            // after the first branch's last parameter.
	            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
	            stmt.setLong(i++, purchaseOrderLineID);
	            stmt.setLong(i++, 2L);
	            stmt.setLong(i++, purchaseOrderLineID);
	            if (getWorkOrderEmblem){
	            	stmt.setLong(i++, purchaseOrderLineID);
	            	stmt.setLong(i++, purchaseOrderLineID);
	            }
	            if(onlyDirectIssue)
	                stmt.setLong(i++, 1L);
	            if (sqlWhere2 != null)
	                doBindVariables(i, stmt, sc);

	            rs = stmt.executeQuery();
	            while (rs.next()) {
	                // Column 1 is the work order id and column 2 is the work order line id. The
	                // remaining columns are read in SELECT order through index, starting at 3.
	                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
	                line.setWorkOrder(new WorkOrder(rs.getLong(1)));

	                int index = 3;
	                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));

	                line.getWorkOrder().setCustomer(new Customer());
	                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
	                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));

	                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
	                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
	                line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
	                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));

	                line.setQuantityOrdered(rs.getInt(index++));
	                line.setQuantityCancelled(rs.getInt(index++));
	                line.setQuantityFilled(rs.getInt(index++));
	                line.setSystemUserID(rs.getLong(index++));
	                line.setTimestamp(rs.getTimestamp(index++));

	                line.getWorkOrder().setRequestDate(rs.getDate(index++));
	                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
	                line.getWorkOrder().setNeededDate(rs.getDate(index++));
	                line.getWorkOrder().setStatus(new Status());
	                line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
	                line.getWorkOrder().setOrigin(rs.getInt(index++));
	                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
	                line.getRequestedGrade().setCode(rs.getString(index++));

	                // A line can reference its purchase order line directly or through the link
	                // table. getLong returns 0 for SQL NULL, so 0 here means no direct reference.
	                // In that case the linked id is used when it is positive.
	                long polId = rs.getLong(index++);
	                line.setPurchaseOrderLine(new PurchaseOrderLine(polId));
	                long wolpolId = rs.getLong(index++);
	                if (polId == 0 && wolpolId > 0)
	                    line.setPurchaseOrderLine(new PurchaseOrderLine(wolpolId));
	                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));

	                // The requested purchase order line id is stored as a PurchaseRequest id on
	                // every returned line.
	                line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

	                // The approval user columns come from a left outer join, so they are all NULL
	                // when the work order has no approver. wasNull must be checked right after
	                // this getLong.
	                long id = rs.getLong(index++);
	                if (!rs.wasNull()){
		                line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
		                line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
		                line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
	                }
	                else{
	                	// Skips the user name and full name columns so that index stays aligned
	                	// with the approval timestamp column.
	                	index += 2;
	                }
	                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));
	                al.add(line);
	            }

	        } catch (SQLException e) {
	            // The SQLException is passed to the handler. If the handler returns, the lines
	            // mapped so far are returned.
	            ExceptionHandlerServer.handle(e);
	        } finally {
	            DbUtils.close(rs, stmt);
	        }

	        return al;
	    }
	    
	    /**
	     * Finds work order lines that match the purchase order line's product, size and stockroom,
	     * with deliverfrom 2, and that are not yet linked to that purchase order line, either
	     * directly or through workorderlinepurchordline. When emblems are requested, lines whose
	     * emblems reference the line are included as well.
	     */
	    private ArrayList<WorkOrderLine> getPurchaseWorkOrderLinesNotLinked(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem, SelectionCriteria sc) throws ServerArchipelException {
	        Connection con = Transaction.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();

	        try {
	            String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber,c.name,c.customernumber,"
	                    + "d.wearername,d.wearernumber,b.quantityordered, b.quantitycancelled, b.quantityfilled, b.systemuser_id, b.timestamp,"
	                    + "a.requestdate, a.referencenumber , a.neededdate, " + getCFsDescriptionSubSelect("A.STATUS_ID",
	                    "STATUS") + " , a.origin, b.requestedgrade_id," + "(select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
	                    + " ,b.purchaseorderline_id ";

	            // The rows from the FROM list are joined in the WHERE clause below. Lines without
	            // an approver, customer or wearer are kept because those joins are outer joins.
	            sqlStatement += " , a.deliverFrom, a.approvaluser_id, systemuser.username, systemuser.fullname, a.approvaltimestamp "
	                    + " from workorder a "
	                    + "left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
	                    + "left outer join customer c on a.customer_link_id = c.customer_id "
	                    + "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
	                    + "workorderline b ";

	           
	            // The join to workorderlineemblempoline is nested inside the join to
	            // workorderlineemblem, so the ON clause for e comes last. Each line appears once
	            // per emblem row, and select distinct collapses the repeats.
	            if (getWorkOrderEmblem){
	            	sqlStatement += " left outer join  workorderlineemblem e ";
	            	sqlStatement += " left outer join  workorderlineemblempoline wolepol on wolepol.workorderlineemblem_id = e.workorderlineemblem_id ";
	            	sqlStatement += " on e.workorderline_id = b.workorderline_id ";
	            }
	            
	            // POL_LINK yields at most one row, for the given purchase order line, supplying
	            // the product, size and stockroom to match against. If the id does not exist, the
	            // cross join produces no rows and the result is empty.
	            sqlStatement += " ,(select pol.purchaseorderheader_id, "
	                    + "         pol.purchaseorderline_id, "
	                    + "         poh.stockroom_id, "
	                    + "         pol.product_link_id, "
	                    + "         pol.sizedefinition_link_id " + "    from purchaseorderline pol, purchaseorderheader poh " + "   where "
	                    + "poh.purchaseorderheader_id = pol.purchaseorderheader_id " + "     and pol.purchaseorderline_id = ? ) POL_LINK ";

	            
	            sqlStatement += " where (a.workorder_id = b.workorder_id) ";
	            // nvl maps a missing direct reference to 0, so lines with no purchase order line
	            // still pass the != test, unless the given id is 0.
	            sqlStatement += " and ( "
	                    + "(   b.product_link_id=POL_LINK.product_link_id "
	                    + "   and b.sizedefinition_link_id = POL_LINK.sizedefinition_link_id "
	                    + "   and a.deliverfrom = ? "
	                    + "   and a.processingstockroom_id = POL_LINK.stockroom_id " + " ) "
	                    + " \tand nvl ( b.purchaseorderline_id , 0 ) != ? "
	                    + " \tand not exists (select 1 from workorderlinepurchordline wolpol where wolpol.workorderline_id = b.workorderline_id and wolpol.purchaseorderline_id = ?) ";
	                // These OR terms sit inside the same parentheses as the match conditions.
	                // Lines whose emblems reference the purchase order line are returned even when
	                // product or size differ.
	                if (getWorkOrderEmblem)
	                    sqlStatement += " or (e.purchaseorderline_id = ?) or (wolepol.purchaseorderline_id = ?) ";

	           // The closing parenthesis keeps the OR terms from escaping the AND with the join
	           // condition on workorder_id.
	           sqlStatement += ")";
	            if (onlyDirectIssue)
	                sqlStatement += " and (a.deliverfrom = ?) ";

	            String sqlWhere = getSQLWhere(sc);
	            if (sqlWhere != null)
	                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

	            stmt = con.prepareStatement(sqlStatement);
	            int i = 1;

	            // The binds follow placeholder order: language, POL_LINK id, deliverfrom 2, the !=
	            // id, and the not-exists id. Then come the optional emblem ids, the direct-issue
	            // flag and the selection criteria.
	            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
	            stmt.setLong(i++, purchaseOrderLineID);
	            stmt.setLong(i++, 2L);
	            stmt.setLong(i++, purchaseOrderLineID);

	            stmt.setLong(i++, purchaseOrderLineID);
	            if (getWorkOrderEmblem){
	            	stmt.setLong(i++, purchaseOrderLineID);
		            stmt.setLong(i++, purchaseOrderLineID);
	            }
	            if (onlyDirectIssue)
	                stmt.setLong(i++, 1L);
	            if (sqlWhere != null)
	                doBindVariables(i, stmt, sc);

	            rs = stmt.executeQuery();
	            while (rs.next()) {
	                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
	                line.setWorkOrder(new WorkOrder(rs.getLong(1)));

	                int index = 3;
	                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));

	                line.getWorkOrder().setCustomer(new Customer());
	                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
	                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));

	                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
	                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
	                line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
	                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));

	                line.setQuantityOrdered(rs.getInt(index++));
	                line.setQuantityCancelled(rs.getInt(index++));
	                line.setQuantityFilled(rs.getInt(index++));
	                line.setSystemUserID(rs.getLong(index++));
	                line.setTimestamp(rs.getTimestamp(index++));
	                line.getWorkOrder().setRequestDate(rs.getDate(index++));
	                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
	                line.getWorkOrder().setNeededDate(rs.getDate(index++));
	                line.getWorkOrder().setStatus(new Status());
	                line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
	                line.getWorkOrder().setOrigin(rs.getInt(index++));
	                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
	                line.getRequestedGrade().setCode(rs.getString(index++));

	                // This query selects only the direct purchase order line column, so there is
	                // no link table column to skip. Its column count differs from the linked and
	                // all variants.
	                long polId = rs.getLong(index++);
	                line.setPurchaseOrderLine(new PurchaseOrderLine(polId));
	                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));

	                line.setPurchaseRequestID(new PurchaseRequest(purchaseOrderLineID));

	                // Approval user columns are NULL when no approver is set. In that case the
	                // name and full name columns are skipped to keep index aligned.
	                long id = rs.getLong(index++);
	                if (!rs.wasNull()){
		                line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
		                line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
		                line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
	                }
	                else{
	                	index += 2;
	                }
	                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

	                al.add(line);
	            }
	        } catch (SQLException e) {
	            ExceptionHandlerServer.handle(e);

	        } finally {
	            DbUtils.close(rs, stmt);
	        }
	        
	        return al;
	    }

   

    /**
     * Any showWorkorders value other than 1, 2 or 3 yields null instead of a list, so callers must
     * handle null.
     */
    @Override
    public ArrayList<WorkOrderLine> getPurchaseWorkOrderLines(long purchaseOrderLineID, boolean onlyDirectIssue, boolean getWorkOrderEmblem, int showWorkorders, SelectionCriteria sc) throws ServerArchipelException {
    	// 1 = linked, 2 = not linked, 3 = all work orders
    	if (showWorkorders == 1)
    		return getPurchaseWorkOrderLinesLinked(purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
    	if (showWorkorders == 2)
    		return getPurchaseWorkOrderLinesNotLinked(purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
    	if (showWorkorders == 3)
    		return getPurchaseWorkOrderLinesAll(purchaseOrderLineID, onlyDirectIssue, getWorkOrderEmblem, sc);
    	return null;
    }

    /*
     * Looks up the lines of the given work order that are linked to lines of the given purchase order.
     */
    @Override
    public ArrayList getPurchaseWorkOrderLines(long purchaseOrderHeaderID, long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        try {
            String sqlStatement = "select distinct a.workorder_id, b.workorderline_id, a.workordernumber, c.name, "
                    + "c.customernumber,d.wearername,d.wearernumber,b.quantityordered, b.quantitycancelled, b.quantityfilled, "
                    + "b.systemuser_id, b.timestamp,a.requestdate, a.referencenumber , a.neededdate, "
                    + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " , a.origin, b.requestedgrade_id,"
                    + " (select q.code from qualitygrade q where q.qualitygrade_id = b.requestedgrade_id) "
                    + " ,b.purchaseorderline_id, wolpol.purchaseorderline_id " + " , a.deliverFrom, a.approvaluser_id,"
                    + " systemuser.username, systemuser.fullname, a.approvaltimestamp "
                    + ", B.PRODUCT_LINK_ID, PRD.CODE, "
                    + getCFsDescriptionSubSelect("B.PRODUCT_LINK_ID", "PRODUCT") + ", "
                    + " B.SIZEDEFINITION_LINK_ID, SDEF.CODE, "
                    + getCFsDescriptionSubSelect("B.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")
                    + " from workorder a "
                    + "left outer join systemuser on a.approvaluser_id = systemuser.systemuser_id "
                    + "left outer join customer c on a.customer_link_id = c.customer_id "
                    + "left outer join weareremployment_link d on a.weareremployment_link_id = d.weareremployment_link_id,"
                    + "workorderline b  join product prd on b.product_link_id=prd.product_id "
                    + "\t\t\t\t\t\t\t\t\tjoin SIZEDEFINITION SDEF on B.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID "
                    + "left outer join workorderlinepurchordline wolpol on b.workorderline_id = wolpol.workorderline_id "
                    + " , purchaseorderline pol " + " , purchaseorderheader poh "
                    + " where a.workorder_id = b.workorder_id "
                    + " and poh.purchaseorderheader_id = pol.purchaseorderheader_id "
                    + " and (b.purchaseorderline_id = pol.purchaseorderline_id or wolpol.purchaseorderline_id = pol.purchaseorderline_id) "
                    + " and poh.purchaseorderheader_id = ? " + " and a.workorder_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, purchaseOrderHeaderID);
            stmt.setLong(i++, workOrderID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrderLine line = new WorkOrderLine(rs.getLong(2));
                line.setWorkOrder(new WorkOrder(rs.getLong(1)));

                int index = 3;
                line.getWorkOrder().setWorkOrderNumber(rs.getLong(index++));

                line.getWorkOrder().setCustomer(new Customer());
                line.getWorkOrder().getCustomer().setName(rs.getString(index++));
                line.getWorkOrder().getCustomer().setNumber(rs.getLong(index++));

                line.getWorkOrder().setWearerEmployment(new WearerEmployment());
                line.getWorkOrder().getWearerEmployment().setWearer(new Wearer());
                line.getWorkOrder().getWearerEmployment().getWearer().setFirstName(rs.getString(index++));
                line.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(index++));

                line.setQuantityOrdered(rs.getInt(index++));
                line.setQuantityCancelled(rs.getInt(index++));
                line.setQuantityFilled(rs.getInt(index++));
                line.setSystemUserID(rs.getLong(index++));
                line.setTimestamp(rs.getTimestamp(index++));

                line.getWorkOrder().setRequestDate(rs.getDate(index++));
                line.getWorkOrder().setReferenceNumber(rs.getString(index++));
                line.getWorkOrder().setNeededDate(rs.getDate(index++));
                line.getWorkOrder().setStatus(new Status());
                line.getWorkOrder().getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
                line.getWorkOrder().setOrigin(rs.getInt(index++));
                line.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                line.getRequestedGrade().setCode(rs.getString(index++));
                // The direct purchase order line column can be NULL. In that case the next column,
                // the link table's purchase order line id, is used. Otherwise that column is
                // skipped.
                line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                if (rs.wasNull())
                    line.setPurchaseOrderLine(new PurchaseOrderLine(rs.getLong(index++)));
                else
                    index++;
                line.getWorkOrder().setDeliverFrom(rs.getInt(index++));

                // wasNull refers to this getLong. The name and full name columns are read only
                // when an approver exists and are skipped otherwise.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    line.getWorkOrder().setApprovalUser(new SysUserProfile(id));
                    line.getWorkOrder().getApprovalUser().setName(rs.getString(index++));
                    line.getWorkOrder().getApprovalUser().setFullName(rs.getString(index++));
                } else
                    index += 2;
                line.getWorkOrder().setApprovalTimestamp(rs.getTimestamp(index++));

                line.setProduct(new Product(rs.getLong(index++)));
                line.getProduct().setCode(rs.getString(index++));
                String description = rs.getString(index++);
                // When the description subselect finds no text in the current language, the helper
                // looks it up using the session language and locale.
                if (description == null)
                    description = DescriptionObjectPDHelper.getDescription("PRODUCT", line.getProduct().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                line.getProduct().addDescription(new DescriptionObject('X', null, description));
                // The product description is also stored in the ABC code field.
                line.getProduct().setABCCode(description);

                line.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                line.getSizeDefinition().setCode(rs.getString(index++));
                description = rs.getString(index++);
                if (description == null)
                    description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", line.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                line.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));

                al.add(line);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

	@Override
	public void updateExpectedDate(long purchaseOrderLineID, Date date, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		// settings 2 and 3 restrict the update to a given delivery source
		boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3 ? true : false);

		// Any exception, including a missing session or failed status lookup, goes to
		// ExceptionHandlerServer; the statement is still closed in finally. The connection belongs
		// to the current Transaction and is not closed here.
		try {
			//Update Workorderline of Workorder with Purchaseorderlineid or filled by Workorderlinepurchordline
			String sqlStatement =
					new StringBuilder(" UPDATE WORKORDERLINE ")
							.append("    SET EXPECTEDDATE                = ?, ")
							.append("       WORKORDERLINE.TIMESTAMP     = ?, ")
							.append("       WORKORDERLINE.SYSTEMUSER_ID = ? ")
							.append(" WHERE WORKORDERLINE.WORKORDERLINE_ID IN (SELECT WOL.WORKORDERLINE_ID \n")
							.append("  FROM WORKORDERLINE WOL \n")
							.append("  JOIN WORKORDER WO \n")
							.append("    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
							.append(" WHERE WOL.PURCHASEORDERLINE_ID = ? \n")                      
							.append("   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")                   // customerflow only
							.append("   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n") // workorderline open
							.append((checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : ""))
							.append("   AND WO.STATUS_ID NOT IN (?, ?) \n")
							.append("   AND WO.ORIGIN NOT IN (?, ?, ?) \n")
							.append("UNION ALL \n")                     //both queries must be executed
							.append("SELECT WOL.WORKORDERLINE_ID \n")
							.append("  FROM WORKORDERLINEPURCHORDLINE WOLPOL \n")
							.append("  JOIN WORKORDERLINE WOL \n")
							.append("    ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n")
							.append("  JOIN WORKORDER WO \n")
							.append("    ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
							.append(" WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n")
							.append("   AND WOL.PURCHASEORDERLINE_ID IS NULL \n")
							.append("   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED + WOL.QUANTITYCANCELLED) \n") // workorderline open
							.append("   AND WO.CUSTOMER_LINK_ID IS NOT NULL \n") // customerflow only
							.append((checkWoDeliverFrom ? "           AND WO.DELIVERFROM = ? " : ""))
							.append("   AND WO.STATUS_ID NOT IN (?, ?) \n")
							.append("   AND WO.ORIGIN NOT IN (?, ?, ?))")

							.toString();
			// Only open lines are touched: ordered must exceed filled plus cancelled, so a line
			// with 10 ordered, 6 filled and 4 cancelled is skipped. Lines linked directly by
			// PURCHASEORDERLINE_ID come from the first select; the second picks up lines linked
			// only through WORKORDERLINEPURCHORDLINE and skips any with a direct link, so a line
			// matched by both paths is not counted twice.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, date);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());

			// The statement is two selects joined by UNION ALL, each with the same placeholders in
			// the same order: purchase order line, optional deliver-from, two excluded statuses,
			// three excluded origins. Looping twice binds both halves; adding a placeholder to one
			// select means adding it to both and here, or every later index shifts.
			for (int i = 0; i < 2; i++) { //this loop is made to set all the parameters double
				stmt.setLong(index++, purchaseOrderLineID);
				// The deliver-from placeholder only exists in the SQL when checkWoDeliverFrom is
				// true, so it must be bound under exactly the same condition. Setting 2 binds
				// deliver-from 2 and setting 3 binds 1; with any other setting neither the clause
				// nor the parameter is present.
				if (checkWoDeliverFrom) {
					if (ssUpdateEddOnConfirmPO == 2) {
						stmt.setLong(index++, 2L);
					} else {
						if (ssUpdateEddOnConfirmPO == 3) {
							stmt.setLong(index++, 1L);
						}
					}
				}
				// Status IDs are looked up by the session locale on each pass, so both halves of
				// the union exclude the same workorder statuses "40" and "30".
				stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", this.getSession().getLocale()));
				stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));
				// excluded workorder origins
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
				stmt.setInt(index++, 12);
			}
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
	public void updateExpectedDateForWorkOrder(long workOrderID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Overwrites the expected date on every line of the workorder, open or not, and leaves
			// TIMESTAMP and SYSTEMUSER_ID unchanged.
			String sqlStatement = "UPDATE WORKORDERLINE SET EXPECTEDDATE = ? WHERE WORKORDERLINE.WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, workOrderID);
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
	public void updateStartRentDateForWorkOrder(long workOrderID, Date date, boolean onlyIfNull) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = new StringBuilder(" UPDATE WORKORDERLINE ")
					.append("SET STARTRENTDATE = ?, ")
					.append(" WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? ")
					.append(" WHERE WORKORDERLINE.WORKORDER_ID = ? ")
					.append((onlyIfNull ? " AND STARTRENTDATE IS NULL" : ""))
					.toString();
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, this.getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderID);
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
	public void updateInternalShippingDateForWorkOrder(long workOrderID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try	{
			// Like the expected date update, this touches all lines of the workorder without
			// recording user or time.
			String sqlStatement = " UPDATE WORKORDERLINE SET INTERNALSHIPPINGDATE = ? ";
			sqlStatement += " WHERE WORKORDERLINE.WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, workOrderID);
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

	/**
	 * Assigns a purchase request to reserved workorder lines and their emblems that have no
	 * purchase order line, or whose line is finished, cancelled, or still open on a completed or
	 * cancelled order delivering from source 2.
	 */
	@Override
	public int updatePurchaseRequest(long stockReservationPerGradeID, long purchaseRequestID, int priority) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rowsUpdWOL = 0;
		int rowsUpdWOLE = 0;
		try {
			long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", this.getSession().getLocale());
			long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", this.getSession().getLocale());
			String sqlStatement =
					" UPDATE WORKORDERLINE "
							+ "SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+ " WHERE (nvl(PURCHASEORDERLINE_ID, 0) = 0 OR PURCHASEORDERLINE_ID in"
							+ "         (SELECT DISTINCT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER "
							+ "          WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND "
							+ "          WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND "
							+ "              ( "
							+ "                (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?)" +
							"                OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 "
							+ "                  AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 "
							+ "                  AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
							+ "                OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 "
							+ "                  AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
							+ "              ) "
							+ "          ) "
							+ "         ) AND "
							+ "         WORKORDERLINE_ID IN "
							+ " (SELECT WORKORDERLINERESERVATION.WORKORDERLINE_ID\n "
							+ "         FROM WORKORDERLINERESERVATION join workorderline wol_progress on  wol_progress.workorderline_id=WORKORDERLINERESERVATION.Workorderline_Id\n "
							+ "         join workorder wo on wo.workorder_id=wol_progress.workorder_id\n "
							+ "        WHERE STOCKRESERVATIONPERGRADE_ID = ? \n"
							+ "        and WORKORDERLINERESERVATION.WORKORDERLINE_ID=WORKORDERLINE.WORKORDERLINE_ID\n "
							+ "        and wo.status_id not in (?,?)\n "
							+ "        ) ";

			// Priority 1 keeps lines whose reason code has inventory trigger 6, priority 2 keeps
			// those whose trigger differs from 6; any other priority adds no reason-code filter.
			// This appended text has no placeholders, so the binding order below stays the same
			// either way.
			if (priority > 0 && priority <= 2) {
				sqlStatement += new StringBuilder("")
						.append("   AND REASONCODE_ID IN ")
						.append("       (SELECT RC.REASONCODE_ID ")
						.append("          FROM REASONCODE RC ")
						.append("         WHERE RC.INVENTORYTRIGGER")
						.append((priority == 1 ? " = " : " != "))
						.append(6)
						.append("  ) ")
						.toString();
			}
			stmt = con.prepareStatement(sqlStatement);

			// Binding order follows the SQL text: the three SET values, then completed and
			// cancelled PO statuses, deliver-from 2, the statuses twice more for the two other OR
			// branches, the reservation-per-grade ID, and finally the two workorder statuses
			// excluded in the reservation subquery. This reuses the PO status IDs for the
			// workorder check, so changes to either list must keep the pairs aligned.
			int i = 1;
			stmt.setLong(i++, purchaseRequestID);
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, 2L);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, stockReservationPerGradeID);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);

			rowsUpdWOL = stmt.executeUpdate();
			// The first statement is closed before the variable is reassigned; otherwise it would
			// stay open, since finally only closes the last one.
			stmt.close();

			sqlStatement =
					" UPDATE WORKORDERLINEEMBLEM "
							+ "SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+ " WHERE (nvl(WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID, 0) = 0 OR WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID in "
							+ "        (SELECT DISTINCT PURCHASEORDERLINE.PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER, WORKORDERLINE "
							+ "               WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND "
							+ "               WORKORDERLINEEMBLEM.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID AND "
							+ "               WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID AND "
							+ "               (                (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?)" +
							"               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 "
							+ "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 "
							+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
							+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 "
							+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
							+ "               )) ) "
							+ "        AND WORKORDERLINEEMBLEM.WORKORDERLINEEMBLEM_ID IN "
							+ "           (SELECT WORKORDERLINEEMBLEM_ID FROM WORKORDERLINEEMBLEMRESERVATION "
							+ "           WHERE STOCKRESERVATIONPERGRADE_ID = ? ) ";

			// For emblems the reason-code filter goes through the parent workorder line, because
			// the emblem row is matched on WORKORDERLINE_ID rather than its own reason code.
			if (priority > 0 && priority <= 2) {
				sqlStatement += new StringBuilder("")
						.append("   AND WORKORDERLINE_ID IN ")
						.append("       (SELECT WOL.WORKORDERLINE_ID ")
						.append("          FROM WORKORDERLINE WOL, REASONCODE RC ")
						.append("         WHERE WOL.REASONCODE_ID = RC.REASONCODE_ID AND RC.INVENTORYTRIGGER")
						.append((priority == 1 ? " = " : " != "))
						.append(6)
						.append("  ) ")
						.toString();
			}

			// Same bindings as the workorder line update minus the final two status IDs, since the
			// emblem reservation subquery has no status filter.
			stmt = con.prepareStatement(sqlStatement);
			i = 1;
			stmt.setLong(i++, purchaseRequestID);
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, 2L);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, stockReservationPerGradeID);

			rowsUpdWOLE = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Returns the total rows changed in both tables. If the first update succeeded and the
		// second failed, the handled exception leaves the emblem count at zero.
		return rowsUpdWOL + rowsUpdWOLE ;
	}

	/**
	 * Moves every workorder line and emblem from the purchase request to the given purchase order
	 * line and clears the request ID, so a second call with the same request finds nothing to
	 * update.
	 */
	@Override
	public void updatePurchaseOrderLine(long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try	{
			// One timestamp is shared by both updates so the lines and their emblems carry the
			// same change time.
			Timestamp today = new Timestamp(System.currentTimeMillis());
			String sqlStatement =
					" UPDATE WORKORDERLINE SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+ " WHERE PURCHASEREQUEST_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			// The request ID is written as SQL NULL, which is why the WHERE on PURCHASEREQUEST_ID
			// no longer matches these rows afterwards.
			stmt.setNull(2, Types.NUMERIC);
			stmt.setTimestamp(3, today);
			stmt.setLong(4, this.getSession().getSysUserProfile().getID());
			stmt.setLong(5, purchaseRequestID);

			stmt.executeUpdate();

			DbUtils.close(stmt);
			sqlStatement =
					" UPDATE WORKORDERLINEEMBLEM SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?, "
							+ " TIMESTAMP = ?, SYSTEMUSER_ID = ? "
							+ " WHERE PURCHASEREQUEST_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			stmt.setNull(2, Types.NUMERIC);
			stmt.setTimestamp(3, today);
			stmt.setLong(4, this.getSession().getSysUserProfile().getID());
			stmt.setLong(5, purchaseRequestID);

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

    @Override
	/**
     * This method selects all workorderlines for a given selection,
     * and fills the WorkOrder and Status collections for each workorderline.
     * @param sc Points to the table WORKORDERLINE.
     * @return ArrayList Returns a collection of objects WORKORDERLINE each holding a WORKORDER.
     * @exception ServerArchipelException Thrown by ExceptionHandlerServer.
     */
	public ArrayList<WorkOrderLine> getCollectionWithWOInfo(SelectionCriteria sc) throws ServerArchipelException {

		Connection     con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet      rs   = null;
		ArrayList<WorkOrderLine>  al = null;

		try {

			boolean includeEmblems=false;
			long requestID = -1;
			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("includeEmblems");
				if (co != null) {
					// The condition value must be a Long, or this cast throws ClassCastException.
					requestID = (Long)co.value;
					// remove the includeEmblems selection criterion!
					sc.removeCondition(co);
					includeEmblems=true;
				}
			}
	        String sqlWhere = getSQLWhere(sc);
			String sqlStatement="SELECT WORKORDERLINE.WORKORDERLINE_ID, WORKORDERLINE.QUANTITYORDERED qty, " +
					"        WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM, " +
					"        WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID, " +
					"        C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, " +
					"        STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED, " +
					"        ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
					"       ORDERPRIORITY.SEQUENCENUMBER,\n" +
					"       ORDERPRIORITY.PRIORITYCODE,\n" +
					"       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
					"       ORDERPRIORITY.PRIORITYCOLOR,\n" +
					"       WO.EXECUTEDBY,\n" +
					"       WO.ALLOWPHASEDELIVERY,\n" +
					"       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
					"       WO.BUSINESSUNIT_ID,\n" +
					"       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)" +
					" FROM WORKORDERLINE   " +
					(includeEmblems ? " left outer join workorderlinepurchreq wolpr on wolpr.workorderline_id = WORKORDERLINE.WORKORDERLINE_ID " : "") +
					"     , WORKORDER WO left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
					"                  left outer join (WEAREREMPLOYMENT WE left outer join WEARER W  " +
					"                                   on WE.WEARER_ID = W.WEARER_ID)  " +
					"                       on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID, " +
					"     STATUS " + getCFsDescription("STATUS.STATUS_ID", "STATUS", getSession().getCurrentLanguage().getID())+
					"   , ORDERPRIORITY " + getCFsDescription("ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", getSession().getCurrentLanguage().getID()) +
					(includeEmblems ? "   , PURCHASEREQUEST PR " : "") +
					"WHERE WO.STATUS_ID = STATUS.STATUS_ID AND  " +
					"      WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
					"      WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
					"      ORDERPRIORITY.ORDERTYPE = ? AND " +
					"      (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) ";
			if (includeEmblems) {
				sqlStatement += "      AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
						"      AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID " +
						"      AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = PR.SIZEDEFINITION_ID " +
						"      AND NVL(WORKORDERLINE.PURCHASEREQUEST_ID, WOLPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID " +
						"      AND PR.PURCHASEREQUEST_ID = ? ";
			}
			if (sqlWhere != null) {
				sqlStatement += " AND " + sqlWhere;
			}
			if (includeEmblems) {
				// The second branch adds emblem lines of the same work order lines, matched to the
				// purchase request through the emblem template line, or through the emblem itself
				// when it has no template line. Its columns must stay in the same order and number
				// as the first SELECT, because one reading loop maps both.
				sqlStatement += "UNION ALL " +
						"SELECT WORKORDERLINE.WORKORDERLINE_ID, WOLE.QTYREQUESTED qty,  " +
						"       WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM,  " +
						"       WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID,  " +
						"       C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME,  " +
						"       STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED,\n" +
						"       ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
						"       ORDERPRIORITY.SEQUENCENUMBER,\n" +
						"       ORDERPRIORITY.PRIORITYCODE,\n" +
						"       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
						"       ORDERPRIORITY.PRIORITYCOLOR,\n" +
						"       WO.EXECUTEDBY,\n" +
						"       WO.ALLOWPHASEDELIVERY,\n" +
						"       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
						"       WO.BUSINESSUNIT_ID,\n" +
						"       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)  " +
						"FROM WORKORDERLINE  " +
						"   LEFT OUTER JOIN EMBLEMTEMPLATE ET ON WORKORDERLINE.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID " +
						"   JOIN EMBLEMTEMPLATELINE ETL ON ET.EMBLEMTEMPLATE_ID = ETL.EMBLEMTEMPLATE_ID " +
						"    , WORKORDERLINEEMBLEM WOLE left outer join workorderlineembpurchreq wolepr on wolepr.workorderlineemblem_id = WOLE.WORKORDERLINEEMBLEM_ID " +
						"    , WORKORDER WO left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
						"                  left outer join (WEAREREMPLOYMENT WE left outer join WEARER W  " +
						"                                   on WE.WEARER_ID = W.WEARER_ID)  " +
						"                       on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,  " +
						"     STATUS " + getCFsDescription("STATUS.STATUS_ID", "STATUS", getSession().getCurrentLanguage().getID())+
						"   , ORDERPRIORITY " + getCFsDescription("ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", getSession().getCurrentLanguage().getID()) +
						"   , PURCHASEREQUEST PR " +
						"WHERE WO.STATUS_ID = STATUS.STATUS_ID AND  " +
						"      WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
						"      WORKORDERLINE.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
						"      NVL(WOLE.PURCHASEREQUEST_ID, WOLEPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID AND " +
						"\t\t\t WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
						"      ORDERPRIORITY.ORDERTYPE = ? " +
						"   AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
						"   AND (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) " +
						"   AND NVL(ETL.PRODUCT_ID, WOLE.PRODUCT_ID) = PR.PRODUCT_ID " +
						"   AND NVL(ETL.SIZEDEFINITION_ID, WOLE.SIZEDEFINITION_ID) = PR.SIZEDEFINITION_ID " +
						"   AND (WOLE.EMBLEMTEMPLATELINE_ID IS NULL OR WOLE.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID) " +
						"   AND (ET.CUSTOMER_ID = C.CUSTOMER_ID OR WORKORDERLINE.EMBLEMTEMPLATE_ID IS NULL) " +
						"   AND PR.PURCHASEREQUEST_ID = ? " ;
				if (sqlWhere != null) {
					sqlStatement += " AND " + sqlWhere;
				}
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			// Placeholder order must follow the SQL text. With emblems: order type, request ID,
			// then criteria for the first SELECT, and the same sequence again for the second.
			// Example with two criteria: 1 = type, 2 = request, 3-4 = criteria, 5 = type, 6 =
			// request, 7-8 = criteria.
			if (includeEmblems) {
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
				stmt.setLong(idx++, requestID);
				if (sqlWhere != null) {
					doBindVariables(idx, stmt, sc);
				}
				// Skip past the placeholders the first SELECT's criteria used, so the UNION ALL
				// branch binds its own order type, request ID and repeated criteria at the right
				// positions. This runs even without a WHERE clause; sc is never null here, because
				// includeEmblems is only set when sc held the condition.
				idx += sc.getNoOfConditionsUsedToBindVariables();
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
				stmt.setLong(idx++, requestID);
				if (sqlWhere != null) {
					doBindVariables(idx, stmt, sc);
				}
			} else {
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
				if (sqlWhere != null) {
					doBindVariables(idx, stmt, sc);
				}
			}
		    
			rs = stmt.executeQuery();
			// The fetch size only serves as a starting capacity. The list still grows to hold
			// every row.
			al = new ArrayList<WorkOrderLine>(rs.getFetchSize());

			while (rs.next()) {
				// Columns are read strictly by position. Any change to the SELECT list must be
				// mirrored here and in the skip counts below.
				idx=1;
				WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setQuantityOrdered(rs.getInt(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
				wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
				wol.getWorkOrder().setDeliverFrom(rs.getLong(idx++));
				wol.getWorkOrder().setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
				// wasNull refers to the last column read, so this check must directly follow the
				// read of WEAREREMPLOYMENT_LINK_ID.
				if (rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(null);
				}
				wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
				if (rs.wasNull()) {
					wol.getWorkOrder().setCustomer(null);
				}
				wol.getWorkOrder().setStatus(new Status(rs.getLong(idx++)));
				if (wol.getWorkOrder().getCustomer() != null) {
					wol.getWorkOrder().getCustomer().setNumber(rs.getLong(idx++));
					wol.getWorkOrder().getCustomer().setName(rs.getString(idx++));
				} else {
					// With no customer, the customer number and name columns are skipped, keeping
					// idx aligned with the SELECT list.
					idx++;idx++;
				}
				if (wol.getWorkOrder().getWearerEmployment() != null) {
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
				    wol.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
					wol.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
				} else {
					// With no wearer employment, the three wearer columns are skipped for the same
					// reason.
					idx++;idx++;idx++;
				}
				wol.getWorkOrder().getStatus().setCode(rs.getString(idx++));
				// Only the description for the current session language is loaded, as joined by
				// getCFsDescription.
				wol.getWorkOrder().getStatus().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				wol.getWorkOrder().setOrigin(rs.getInt(idx++));
				wol.setQuantityCancelled(rs.getInt(idx++));
				wol.getWorkOrder().setOrderPriority(new OrderPriority(rs.getLong(idx++)));
				wol.getWorkOrder().getOrderPriority().setSequenceNumber(rs.getShort(idx++));
				wol.getWorkOrder().getOrderPriority().setPriorityCode(rs.getString(idx++));
				wol.getWorkOrder().getOrderPriority().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				wol.getWorkOrder().getOrderPriority().setPriorityColor(rs.getString(idx++));
				wol.getWorkOrder().setExecutedBy(rs.getInt(idx++));
				// Phased delivery is true only for the exact value "Y".
				wol.getWorkOrder().setAllowPhasedDelivery(rs.getString(idx++).equals("Y"));
				int supplier_id = rs.getInt(idx++);
				// A default supplier is loaded only when the column is not NULL.
				if (!rs.wasNull()) {
					Supplier supplier = new Supplier(supplier_id);
					try {
						genericLoadInfo(supplier);
						wol.setDefaultSupplier(supplier);
					} catch (NoDataFoundException e) {
						// not a problem, because it only means that the default supplier no longer exists
					}
				}
				// Java evaluates arguments left to right, so the ID is read before the code from
				// the business unit subquery.
				wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++), rs.getString(idx++)));

				al.add(wol);
			}
		} catch (SQLException e) {
			// After a handled SQLException the method returns whatever list was built so far, or
			// null if the query never ran.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Result set and statement are closed in every case. The connection belongs to the
			// Transaction and is left open.
			DbUtils.close(rs,stmt);
		}

		return al;
	}

	// This is rather heavy and complicated methods to return the collection of maximum required details.
	
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList getWOLForPRGeneration(SelectionCriteria sc,
			boolean forPickedWorkOrders) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList workOrderLines = null;

		String sqlStatement;

		ArrayList allowedStatuses = null;
		SelectionCriteria.ConditionObject condition = null;

		long stockRoomID = -1;
		long supplierID = -1;
		String productGroups = null;
		long productID = -1;
		long productRankingID = -1;
		long MRPCodeID = -1;
		long customerRankingID = -1;
		String filterOrigin = null;
		List<String> productGroupValues = null;
		List<String> originValues = null;

		long customerID = -1;

		try {

			// Each special field is pulled out of the criteria and removed, so getSQLWhere below
			// only sees generic conditions. Removal must happen before getSQLWhere is called, or
			// these keys would be mapped to columns as well.
			condition = sc.getConditionForField("allowedStatuses");
			if (condition != null) {
				allowedStatuses = (ArrayList) condition.value;
				sc.removeCondition(condition);
			}

			condition = sc.getConditionForField("stockRoomID");
			if (condition != null) {
				stockRoomID = ((Long) condition.value).longValue();;
				sc.removeCondition(condition);
			}
			
			condition = sc.getConditionForField("filterOnSupplierID");
			if (condition != null) {
				sc.removeCondition(condition);
				supplierID = ((Long) condition.value).longValue();
			}

			condition = sc.getConditionForField("filterOnProductGroupMultiple");
			if (condition != null) {
				sc.removeCondition(condition);
				productGroups = (String) condition.value;
			}

			condition = sc.getConditionForField("filterProductID");
			if (condition != null) {
				sc.removeCondition(condition);
				productID = ((Long)condition.value).longValue();
			}

			condition = sc.getConditionForField("filterProductRankingID");
			if (condition != null) {
				sc.removeCondition(condition);
				productRankingID = ((Long)condition.value).longValue();
			}

			condition = sc.getConditionForField("filterMRPCodeID");
			if (condition != null) {
				sc.removeCondition(condition);
				MRPCodeID= ((Long) condition.value).longValue();
			}

			condition = sc.getConditionForField("filterForCustomerRanking");
			if (condition != null) {
				sc.removeCondition(condition);
				customerRankingID= ((Long) condition.value).longValue();
			}

			condition = sc.getConditionForField("filterOrigin");
			if (condition != null) {
				sc.removeCondition(condition);
				filterOrigin= (String) condition.value;
			}

			condition = sc.getConditionForField("customer_link_id");
			if (condition != null) {
				sc.removeCondition(condition);
				customerID= ((Long) condition.value).longValue();
			}

			long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
			long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());

			String sqlWhere = this.getSQLWhere(sc);
			long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();

			// The description sub-select sits among the select columns and carries the first
			// placeholder, the language ID. Column order here fixes the read order of the idx
			// counter below.
			sqlStatement = "SELECT WORKORDERLINE_ID,\n" +
					"       WORKORDERLINE.QUANTITYORDERED,\n" +
					"       WORKORDERLINE.QUANTITYCANCELLED,\n" +
					"       WORKORDERLINE.QUANTITYFILLED,\n" +
					"       WORKORDERLINE.PRODUCT_LINK_ID,\n" +
					"       WORKORDERLINE.SIZEDEFINITION_LINK_ID,\n" +
					"       PRODUCT.CODE,\n" +
					"       SIZEDEFINITION.CODE,\n" +
					"       WO.WORKORDER_ID,\n" +
					"       WO.NEEDEDDATE,\n" +
					"       WO.WORKORDERNUMBER,\n" +
					"       WO.CUSTOMER_LINK_ID,\n" +
					"       WO.CUSTOMEROWNED,\n" +
					"       PRODUCT.SUPPLIER_ID,\n" +
					"       QUANTITYPICKED,\n" +
					"       WORKORDERLINE.REQUESTEDGRADE_ID,\n" +
					"       QG.CODE,\n" +
					getCFsDescriptionSubSelect("WORKORDERLINE.REQUESTEDGRADE_ID", "QUALITYGRADE")+", " +
					"       WORKORDERLINE.SYSTEMUSER_ID,\n" +
					"       WORKORDERLINE.TIMESTAMP,\n" +
					"       WORKORDERLINE.PURCHASEORDERLINE_ID,\n" +
					"       POL.QUANTITYORDERED,\n" +
					"       POL.QUANTITYRECEIVED,\n" +
					"       POL.QUANTITYCANCELLED,\n" +
					"       POH.PURCHASEORDERHEADER_ID,\n" +
					"       POH.STATUS_ID   \n"+
					"  FROM WORKORDERLINE\n" +
					"  LEFT OUTER JOIN PURCHASEORDERLINE POL JOIN PURCHASEORDERHEADER POH ON POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID ON WORKORDERLINE.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID,\n" +
					"       WORKORDER WO,\n" +
					"       PRODUCT,\n" +
					"       SIZEDEFINITION,\n";

			// These tables are joined only when their filters are active. Their join predicates
			// are appended further down under the same conditions, so the two checks must stay
			// paired.
			if (stockRoomID > -1) {
				sqlStatement = sqlStatement + " STOCKROOMSSERVICINGBU, ";
			}
			// Customer ranking and the stock room use different thresholds: stock room applies at
			// 0 or above, the other filters only above 0. Each check must match its bind check
			// below.
			if (customerRankingID > 0) {
				sqlStatement = sqlStatement + " CUSTOMER, ";
			}

			// A line qualifies when it has no purchase order line, or when its order is completed
			// or cancelled and quantity is still open, or when its order is still active but the
			// line was cancelled without receipt or is fully received or cancelled. Each of the
			// three branches takes the completed and cancelled status pair, so there are six
			// status binds.
			sqlStatement = sqlStatement +
					"       QUALITYGRADE QG " +
					" WHERE WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID "+
					"   AND PRODUCT.PRODUCT_ID = WORKORDERLINE.PRODUCT_LINK_ID " +
					"   AND SIZEDEFINITION.SIZEDEFINITION_ID = WORKORDERLINE.SIZEDEFINITION_LINK_ID " +
					"   AND WORKORDERLINE.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID " +
					"   AND (nvl(WORKORDERLINE.PURCHASEORDERLINE_ID, 0) = 0 OR "+
					"       (WORKORDERLINE.PURCHASEORDERLINE_ID is not null " +
					"            AND (" +
					"                 (POH.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED " + (forPickedWorkOrders?" - WORKORDERLINE.QUANTITYPICKED ":"") + "- WORKORDERLINE.QUANTITYCANCELLED > 0 AND WO.DELIVERFROM = ? ) " +
					"                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED >= 0 AND POL.QUANTITYRECEIVED = 0 AND POL.QUANTITYCANCELLED > 0 " +
					"                     AND POH.STATUS_ID NOT IN (?, ?)) " +
					"                 OR (POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED <= 0 " +
					"                     AND POH.STATUS_ID NOT IN (?, ?)) " +
					"                 ))) ";

			// The stock room ID is inlined into the SQL and also bound for PROCESSINGSTOCKROOM_ID.
			// Only the bound occurrence counts toward the placeholder order.
			if (stockRoomID > -1) {
				sqlStatement = sqlStatement + " AND WO.PROCESSINGSTOCKROOM_ID = ? "+
						" AND STOCKROOMSSERVICINGBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID AND "+
						" STOCKROOMSSERVICINGBU.STOCKROOM_ID =  "+ String.valueOf(stockRoomID);
			}
			if (supplierID > 0) {
				sqlStatement = sqlStatement + "AND PRODUCT.PRODUCT_ID IN\n" +
						" (SELECT PSPSP.PRODUCT_ID\n" +
						"    FROM PRODUCTSIZEPERSUPPRODUCT PSPSP\n" +
						"   WHERE PSPSP.SUPPLIERPRODUCT_ID IN\n" +
						"        (SELECT SP.SUPPLIERPRODUCT_ID\n" +
						"           FROM SUPPLIERPRODUCT SP\n" +
						"          WHERE SP.SUPPLIER_ID = ?))";
			}
			if (productGroups != null) {
				productGroupValues = splitListValues(productGroups);
				sqlStatement = sqlStatement + " and PRODUCT.PRODUCTGROUP_ID in ("+
						listPlaceholders(productGroupValues.size()) +") ";
			}
			if (productID > 0) {
				sqlStatement = sqlStatement + " and PRODUCT.PRODUCT_ID = ? ";
			}
			if (productRankingID > 0){
				sqlStatement = sqlStatement + " and PRODUCT.PRODUCTRANKING_ID = ? ";
			}
			if (MRPCodeID > 0) {
				sqlStatement = sqlStatement + " and PRODUCT.MRPCODE_ID = ? ";
			}
			if (customerRankingID > 0) {
				sqlStatement = sqlStatement + " and WO.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMERRANKING_ID = ? ";
			}
			if (customerID > 0) {
				sqlStatement = sqlStatement + " and WO.CUSTOMER_LINK_ID = ? ";
			}
			// An empty origin string is skipped here, but an empty product group string is not,
			// and would bind a single empty value.
			if (filterOrigin != null && filterOrigin.length() > 0) {
				originValues = splitListValues(filterOrigin);
				sqlStatement = sqlStatement + " and WO.ORIGIN in (" + listPlaceholders(originValues.size()) +") ";
			}

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			if (allowedStatuses != null) {
				sqlStatement = sqlStatement.concat(" AND " + this.getEquivalentINStatement("WO.STATUS_ID", allowedStatuses, false));
			}

			// Placeholders are bound strictly in the order they appear in the SQL text: first the
			// language ID inside the grade description sub-select, then the status IDs and
			// DELIVERFROM in the base WHERE, then the optional filters in the same order they were
			// appended, then the caller's remaining criteria. Adding a filter means appending its
			// clause and its bind at matching positions, or every later value shifts.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, languageID);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			// The DELIVERFROM value depends on the picked flag: 2 when picked quantities are
			// subtracted, 1 otherwise. It must stay in sync with the extra QUANTITYPICKED term
			// added to the same clause.
			if (forPickedWorkOrders) {
				stmt.setLong(i++, 2L);
			} else {
				stmt.setLong(i++, 1L);
			}
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);
			stmt.setLong(i++, statusIDCompleted);
			stmt.setLong(i++, statusIDCancelled);

			if (stockRoomID > -1) {
				stmt.setLong(i++, stockRoomID);
			}
			if (supplierID > 0) {
				stmt.setLong(i++, supplierID);
			}
			if (productGroupValues != null) {
				for (String value : productGroupValues) {
					stmt.setString(i++, value);
				}
			}
			if (productID > 0) {
				stmt.setLong(i++, productID);
			}
			if (productRankingID > 0) {
				stmt.setLong(i++, productRankingID);
			}
			if (MRPCodeID > 0) {
				stmt.setLong(i++, MRPCodeID);
			}
			if (customerRankingID > 0) {
				stmt.setLong(i++, customerRankingID);
			}
			if (customerID > 0) {
				stmt.setLong(i++, customerID);
			}
			if (originValues != null) {
				for (String value : originValues) {
					stmt.setString(i++, value);
				}
			}
			// Generic criteria bind after all fixed and optional placeholders, starting at the
			// current index i.
			if (sqlWhere != null) {
				this.doBindVariables(i, stmt, sc);
			}
			int idx = 1;
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows are added.
			workOrderLines = new ArrayList(rs.getFetchSize());
			while(rs.next()) {
				idx = 1;
				WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++)); // 1
				wol.setQuantityOrdered(rs.getInt(idx++));
				wol.setQuantityCancelled(rs.getInt(idx++));
				wol.setQuantityFilled(rs.getInt(idx++));
				wol.setProduct(new Product(rs.getLong(idx++))); // 5
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.getProduct().setCode(rs.getString(idx++));
				wol.getSizeDefinition().setCode(rs.getString(idx++));

				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				wol.getWorkOrder().setNeededDate(rs.getDate(idx++)); // 10
				wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
				wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
				// A null customer link reads as 0, so the customer object built from it is
				// replaced with null.
				if (rs.wasNull()) {
					wol.getWorkOrder().setCustomer(null);
				}
				// CUSTOMEROWNED must be non-null for every row, or this equals call throws.
				wol.getWorkOrder().setCustomerOwned(rs.getString(idx++).equals("Y"));

				wol.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
				wol.setQuantityPicked(rs.getInt(idx++));

				wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				wol.getRequestedGrade().setCode(rs.getString(idx++));
				wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
				wol.setSystemUserID(rs.getLong(idx++));
				wol.setTimestamp(rs.getTimestamp(idx++));
				long id;
				// The purchase order columns are read only when the line has a purchase order
				// link. Otherwise idx stops here; that is harmless because idx restarts at 1 for
				// each row.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {

					//POL
					PurchaseOrderLine pol = new PurchaseOrderLine(id);
					pol.setQuantityOrdered(rs.getInt(idx++));
					pol.setQuantityReceived(rs.getInt(idx++));
					pol.setQuantityCancelled(rs.getInt(idx++));

					//POH
					PurchaseOrderHeader poh = new PurchaseOrderHeader(rs.getLong(idx++));
					poh.setStatus(new Status(rs.getLong(idx++)));
					pol.setPurchaseOrderHeader(poh);

					wol.setPurchaseOrderLine(pol);
				}

				workOrderLines.add(wol);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return workOrderLines;
	}

	/**
	 * Splits a comma list and strips one pair of surrounding single quotes, turning doubled quotes
	 * into one. For example "'A', 'O''B', C" gives A, O'B and C. Values are then bound as
	 * parameters instead of being inlined into the SQL. An empty input yields one empty value, and
	 * commas inside a quoted value are still split.
	 */
	private static List<String> splitListValues(String list) {
		List<String> values = new ArrayList<String>();
		for (String part : list.split(",")) {
			String value = part.trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			values.add(value);
		}
		return values;
	}

	/**
	 * Returns count placeholders separated by ", ", for example 3 gives "?, ?, ?". A count of 0
	 * gives an empty string.
	 */
	private static String listPlaceholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < count; n++) {
			if (n > 0) {
				sb.append(", ");
			}
			sb.append('?');
		}
		return sb.toString();
	}
	
	@Override
	public ArrayList<WorkOrderLine> getCollectionForWEB(long workOrderID, long languageID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> result = null;
		String description;

		try {
			// Four description sub-selects each consume one language placeholder, ahead of the
			// work order ID, which is why binds 1 to 4 are languageID and 5 is the order.
			String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, P.CODE, "+getCFsDescriptionSubSelect("WOL.PRODUCT_LINK_ID", "PRODUCT")+", "+
			"WOL.SIZEDEFINITION_LINK_ID, SDEF.CODE, "+getCFsDescriptionSubSelect("WOL.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")+", "+
			"WOL.FINISHINGMETHOD_ID, FM.CODE, "+getCFsDescriptionSubSelect("WOL.FINISHINGMETHOD_ID", "FINISHINGMETHOD")+", "+
			"WOL.REQUESTEDGRADE_ID, QG.CODE, "+getCFsDescriptionSubSelect("WOL.REQUESTEDGRADE_ID", "QUALITYGRADE")+", "+
			"WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED "+
			"from WORKORDERLINE WOL, PRODUCT P, "+
			"SIZEDEFINITION SDEF, FINISHINGMETHOD FM, QUALITYGRADE QG " +
			"where WOL.WORKORDER_ID = ? and " +
			"WOL.PRODUCT_LINK_ID = P.PRODUCT_ID and " +
			"WOL.SIZEDEFINITION_LINK_ID = SDEF.SIZEDEFINITION_ID and " +
			"WOL.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and " +
			"WOL.REQUESTEDGRADE_ID = QG.QUALITYGRADE_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, languageID);
			stmt.setLong(5, workOrderID);
			rs = stmt.executeQuery();
			result = new ArrayList<WorkOrderLine>();
			WorkOrderLine wol;

			while (rs.next()) {
				wol = new WorkOrderLine(rs.getLong(1));
				wol.setProduct(new Product(rs.getLong(2)));
				wol.getProduct().setCode(rs.getString(3));

				// When the sub-select finds no text in the requested language, the helper is asked
				// for a description in the session's current language instead.
				description = rs.getString(4);
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription("PRODUCT", wol.getProduct().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				wol.getProduct().addDescription(new DescriptionObject('X', null, description));
				// The product description is also stored as the ABC code.
				wol.getProduct().setABCCode(description);

				wol.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
				wol.getSizeDefinition().setCode(rs.getString(6));

				description = rs.getString(7);
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription("SIZEDEFINITION", wol.getSizeDefinition().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				wol.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));


				wol.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
				wol.getFinishingMethod().setCode(rs.getString(9));
				description = rs.getString(10);
				if (description == null)
					description = DescriptionObjectPDHelper.getDescription("FINISHINGMETHOD", wol.getFinishingMethod().getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
				wol.getFinishingMethod().addDescription(new DescriptionObject('X', null, description));

				wol.setRequestedGrade(new QualityGrade(rs.getLong(11)));
				wol.getRequestedGrade().setCode(rs.getString(12));
				wol.getRequestedGrade().addDescription(new DescriptionObject('X', null, rs.getString(13)));

				wol.setQuantityOrdered(rs.getInt(14));
				wol.setQuantityFilled(rs.getInt(15));
				wol.setQuantityCancelled(rs.getInt(16));

				result.add(wol);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("purchaseRequestID")) {
			return "PURCHASEREQUEST_ID";
		} else if (property.equals("customer_link_id")) {
			return "CUSTOMER_LINK_ID";
		} else if (property.equals("customernumber")) {
			return "CUSTOMER.CUSTOMERNUMBER";
		} else if (property.equals("workOrderNumber")) {
			return "WO.WORKORDERNUMBER";
		} else if (property.equals("neededDate")) {
			return "WO.NEEDEDDATE";
		} else if (property.equals("referenceNumber")) {
			return "WO.REFERENCENUMBER";
		} else if (property.equals("deliverFrom")) {
			return "WO.DELIVERFROM";
		} else if (property.equals("status")) {
			return "WO.STATUS_ID";
		} else if (property.equals("origin")) {
			return "WO.ORIGIN";
		} else if (property.equals("WORKORDER")) {
			return "A.WORKORDER_ID";
		} else if (property.equals("product")) {
			return "PRODUCT_LINK_ID";
		} else if (property.equals("sizeDefinition")) {
			return "SIZEDEFINITION_LINK_ID";
		}else if (property.equals("qualityGrade")) {
			return "REQUESTEDGRADE_ID";
		}else if (property.equals("codeUniquely")) {
			return "CODEUNIQUELY";
		}else if (property.equals("processingstockroom_id")) {
			return "WO.PROCESSINGSTOCKROOM_ID";
		}else if (property.equals("APPROVALUSERNAME")) {
			return "SYSTEMUSER.USERNAME";
		}else if (property.equals("APPROVALFULLUSERNAME")) {
			return "SYSTEMUSER.FULLNAME";
		}else if (property.equals("purchaseOrder_id")) {
			return "POH.PURCHASEORDERHEADER_ID";
		}else if (property.equals("stockroom_id")) {
			return "POH.STOCKROOM_ID";
		}else if (property.equals("shipTo")) {
			return "POH.SHIPTO";
		}else if (property.equals("shipToStockRoom")) {
			return "POH.SHIPTOSTOCKROOM_ID";
		}else if (property.equals("PURCHASECATEGORY")) {
			return "POHOP.PURCHASECATEGORY";
		}	else if (property.equals("product_id")) {
			return "WOL.PRODUCT_LINK_ID";
		}	else if (property.equals("typeOfMerchandise")) {
			return "P.TYPEOFMERCHANDISE";
		}	else if (property.equals("qualitygrade_id")) {
			return "WOL.REQUESTEDGRADE_ID";
		}	else if (property.equals("prewash")) {
			return "PREWASH";
		}else if(property.equals("entryDate")){
			return "WO.ENTRYDATE";
		}else if(property.equals("requestDate")){
			return "WO.REQUESTDATE";
		} else {
			throw (new IllegalArgumentException("Wrong property : "+property));
		}
	}

	@Override
	public ArrayList changeFinishingMethod(long dipID, long customerID, long productID, long sizeID, long sourceFinMethID,
			long destinationFinMethID, long sizeStarID) throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		int countUpdated = 0;
		int countNotUpdated = 0;
		ArrayList result = null;

		try {
			// Load the Workorderlines
			stmt = conn.prepareStatement(
					"select wl.workorderline_id " +
					"	from workorder w, workorderline wl, weareremployment we " +
					"	where w.workorder_id = wl.workorder_id and " +
							"			w.weareremployment_link_id = we.weareremployment_id and " +
							"			we.distributionpoint_id = ? and " +
							"			wl.product_link_id = ? and " +
							(sizeID != sizeStarID ? "			wl.sizedefinition_link_id = ? and " : "") +
							"			wl.finishingmethod_id = ? and " +
									"			w.status_id in (?, ?) " +
											"union all " +
											"select wl.workorderline_id " +
											"	from workorder w, workorderline wl " +
											"	where w.workorder_id = wl.workorder_id and " +
													"			nvl(w.weareremployment_link_id, 0) = 0 and " +
													"			w.customer_link_id = ? and " +
													"			wl.product_link_id = ? and " +
													(sizeID != sizeStarID ? "			wl.sizedefinition_link_id = ? and " : "") +
													"			wl.finishingmethod_id = ? and " +
															"			w.status_id in (?, ?)"
					);

			// Prepared once outside the loop and reused for every selected line, so only the bound
			// values change per row.
			stmtUpd = conn.prepareStatement(
					"update workorderline " +
					"	set finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
					"	where workorderline_id = ?"
					);

			int i = 1;
			stmt.setLong(i++, dipID);
			stmt.setLong(i++, productID);
			// The size filter is only added when sizeID differs from sizeStarID, so the
			// placeholder count shifts by one per branch; with the star size all sizes of the
			// product are moved and each branch has 5 parameters instead of 6.
			if (sizeID != sizeStarID)
				stmt.setLong(i++, sizeID);
			stmt.setLong(i++, sourceFinMethID);
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));

			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			if (sizeID != sizeStarID)
				stmt.setLong(i++, sizeID);
			stmt.setLong(i++, sourceFinMethID);
			// The second branch of the union binds its own copies of the product, size, finishing
			// method and both status IDs, so placeholders are filled in the same order as they
			// appear in the SQL text; adding a condition to one branch means adding a bind here
			// too.
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale()));

			rs = stmt.executeQuery();

			while (rs.next()) {
				try {
					stmtUpd.setLong(1, destinationFinMethID);
					stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
					stmtUpd.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
					stmtUpd.setLong(4, rs.getLong(1));
					stmtUpd.executeUpdate();
					countUpdated++;
				}
				catch (Exception e) {
					// A duplicate-key error means the line cannot take the destination finishing
					// method; it is counted as not updated and the loop goes on with the next line
					// instead of failing the whole run.
					if (e instanceof SQLException &&
							((SQLException)e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ) {
						countNotUpdated++;
					}
					else {
						// Any other error closes the cursors before rethrowing so the outer
						// handler sees the original exception; the finally block closes them
						// again.
						DbUtils.close(rs, stmt);
						if (stmtUpd != null) stmtUpd.close();
						throw e;
					}
				}
			}

			// The result always holds two Integers in this order: index 0 is the number of lines
			// updated, index 1 the number skipped on a duplicate key. It stays null when the outer
			// handler does not throw.
			result = new ArrayList(2);
			result.add(countUpdated);
			result.add(countNotUpdated);

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtUpd);
		}

		return result;
	}
	
	
	
    
	@Override
	public void updateSubstituteQuantity(long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
            String sqlStatement = " UPDATE WORKORDERLINE " +
                                  " SET WORKORDERLINE.QUANTITYSUBSTITUTE = " +
                                  " (case when WORKORDERLINE.QUANTITYSUBSTITUTE < ? then 0 else WORKORDERLINE.QUANTITYSUBSTITUTE - ? end), " +
                                  " WORKORDERLINE.TIMESTAMP          = ?, " +
                                  " WORKORDERLINE.SYSTEMUSER_ID      = ? " +
                                  " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, quantity);
            stmt.setInt(2, quantity);
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setLong(5, workOrderLineID);
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}//updateSubstituteQuantity()
		


	@Override
	public WorkOrderLine getWorkOrderLineForReplacement(long workOrderID,
													    long productID,
													    long sizeID,
													    long finishingMethodID,
													    long reasonCodeID) throws ServerArchipelException {

		Connection con = Transaction.getConnection(); 	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
            String sqlStatement = "select a.workorderline_id " +
            					  "from workorderline a " +
            					  "where a.workorder_id = ? and " +
            					  "a.product_link_id = ? and " +
            					  "a.sizedefinition_link_id = ? and " +
            					  "a.finishingmethod_id = ? and " +
            					  "a.reasoncode_id = ? " ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingMethodID);
            stmt.setLong(5, reasonCodeID);
			rs = stmt.executeQuery();
			// Only the first matching line is returned, so when several lines match all five keys
			// the one chosen depends on the row order returned by the database.
			if (rs.next() == false)
				return null;
			WorkOrderLine line = new WorkOrderLine(rs.getLong(1));
			load(line);
			return line;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}

	}//getWorkOrderLineForReplacement

	
	
	/**
	 * True when at least one active product list entry for the work order's customer covers the
	 * line's product, size and finishing method; false when none matches or the query fails.
	 */
	public boolean isWorkOrderLineFromPLPC(long workOrderLineID) throws ServerArchipelException {

		Connection con = Transaction.getConnection(); 	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
            String sqlStatement = "select a.productlistpercustomer_id " +
            					  "from productlistpercustomer a, workorderline b, sizedefinition c, workorder d " +
            					  "where b.workorderline_id = ? and " +
            					  "b.workorder_id = d.workorder_id and " +
            					  "d.customer_link_id = a.customer_id and " +
            					  "a.sizedefinition_id = c.sizedefinition_id and " +
            					  "b.product_link_id = a.product_id and " +
            					  "((b.sizedefinition_link_id = a.sizedefinition_id) or " +
            					  "(c.code = '*')) and " +
            					  "b.finishingmethod_id = a.finishingmethod_id and " +
            					  "a.dateactive <= ? and " +
            					  "a.dateinactive >= ? " ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            // The same current date is bound as both bounds, so only entries active today count;
            // both ends of the range are inclusive.
            stmt.setDate(2, new Date(System.currentTimeMillis()));
            stmt.setDate(3, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (rs.next() == false)
				return false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return true;

	}//isWorkOrderLineFromPLPC



	@Override
	public ArrayList getLinesToInvoiceForSalesCreditNotes(
			BusinessUnit invoiceBU,
			Customer customer,
			Date startDate,
			Date endDate,
			boolean tgForecastGen,
			ArrayList customerActivities,
			boolean loadWOLE) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A null or empty activity list drops the activity join and filter entirely, so lines of
		// every activity are returned.
		boolean isInvoicedPerActivity = (customerActivities != null && customerActivities.size() > 0);
		try {
			String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, " +
					"WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, " +
					"WOL.SALESPRICE, " +
					" WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, " +
					"WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
					(loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
					"from WORKORDER WO " +
					", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL " +
	                (loadWOLE ? 
	                 "left outer join WORKORDERLINEEMBLEM WOLE " +
	                 "on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
	                 "WOLE.PRODUCT_ID is not null AND " +
	                 "WOLE.SIZEDEFINITION_ID is not null) " : "") +
					 (isInvoicedPerActivity ? ", PRODUCTGROUP PG, PRODUCT PR " : " ") +
					 " where " +
					 (isInvoicedPerActivity ?  " PR.PRODUCT_ID = WOL.PRODUCT_LINK_ID and " + 
					                           " PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and " +
		                                       " PG.ACTIVITY_ID in  " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) +
		                                       " and "
		                                       : " ") + 
					    (invoiceBU != null ? " (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?) and " : "") +
					    " WO.CUSTOMER_LINK_ID = ? and " +
					    " ((WO.SALESNOTEREADYFORINVOICING = ? and TRUNC(WO.COMPLETIONDATE) >= ?) or " +
					    "(WO.SALESNOTEREADYFORINVOICING = ? and WO.NEEDEDDATE <= ?)) and  " +
					    " TRUNC(WO.COMPLETIONDATE) <= ? and " ;

			// Without the forecast flag only work orders not yet on an invoice are selected, and
			// they are locked with for update so another session cannot invoice them at the same
			// time.
			if (!tgForecastGen)
                sqlStatement = sqlStatement + "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
			sqlStatement =
	                sqlStatement +
	                "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND " +
	    			"WO.STATUS_ID = ? AND WO.DIRECTINVOICE <> 'Y' AND " +
	                "WO.WORKORDER_ID = WOL.WORKORDER_ID AND " +
	                "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
			        "order by WO.ORIGIN, WO.WORKORDERNUMBER, " +
	                "WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";
			if (!tgForecastGen)
				sqlStatement += "for update of WO.WORKORDER_ID ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (isInvoicedPerActivity) {
                // Activity IDs must be bound first because their placeholders come first in the
                // where clause, before the business unit and customer.
                for (Iterator cua = customerActivities.iterator(); cua.hasNext();) {
                	stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
			} 
			// The same business unit is bound three times, matching the invoice, owning and
			// internal processing business unit columns, so a work order matches when any of them
			// is this unit.
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}
			stmt.setLong(index++, customer.getID());
			// Bound values 0 and 1 pair with the two SALESNOTEREADYFORINVOICING tests: not-ready
			// orders need a completion date from startDate on, ready orders need a needed date up
			// to endDate. Both also need a completion date up to endDate.
			stmt.setLong(index++, 0);
			stmt.setDate(index++, startDate);
			stmt.setLong(index++, 1);
			stmt.setDate(index++, endDate);
			stmt.setDate(index++, endDate);
			// The origins 6 and 7 pair with the two quantity tests: origin 6 lines need a filled
			// quantity, origin 7 lines need a returned quantity.
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 7);
			stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));

			rs = stmt.executeQuery();

			return getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);

		}
		catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
		finally {
			DbUtils.close(rs, stmt);
		}

	}//getLinesToInvoiceForSalesCreditNotes()



	@Override
	public ArrayList getLinesToInvoiceForSalesCreditNotes(
			BusinessUnit invoiceBU,
			Customer customer,
			long routeID,
			boolean tgForecastGen,
			boolean loadWOLE) throws ServerArchipelException {

		// Defaults to checking the route.
		return getLinesToInvoiceForSalesCreditNotes(invoiceBU, customer, routeID, tgForecastGen, loadWOLE, true);
	}
	
	@Override
	public ArrayList getLinesToInvoiceForSalesCreditNotes(
				BusinessUnit invoiceBU,
				Customer customer,
				long routeID,
				boolean tgForecastGen,
				boolean loadWOLE, 
				boolean shouldCheckRoute) throws ServerArchipelException {

			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, " +
						"WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, " +
						"WOL.SALESPRICE, " +
						" WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, " +
						"WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
						(loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
						"from WORKORDER WO " +
						", DISTRIBUTIONPOINT DIP, WORKORDERLINE WOL " +
		                (loadWOLE ? 
		                 "left outer join WORKORDERLINEEMBLEM WOLE    " +
		                 "on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
		                 "WOLE.PRODUCT_ID is not null AND " +
		                 "WOLE.SIZEDEFINITION_ID is not null) " : "") +
		                "where WO.INVOICEBUSINESSUNIT_ID = ? and " +
		                "WO.CUSTOMER_LINK_ID = ? and ";
				// With route checking, work orders without a route are included as well as those
				// on the given route; the route placeholder then sits between the customer and the
				// origin binds.
				if (shouldCheckRoute) {
					sqlStatement = sqlStatement + "(nvl(WO.ROUTE_ID, 0) = 0 OR ROUTE_ID = ?) and ";
				}
				if (!tgForecastGen)
	                sqlStatement = sqlStatement + "nvl(WO.INVOICEHEADER_ID, 0) = 0 and ";
				sqlStatement =
		                sqlStatement +
		                "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND " +
		    			"WO.STATUS_ID = ? AND WO.DIRECTINVOICE <> 'Y' AND " +
		                "WO.WORKORDER_ID = WOL.WORKORDER_ID AND " +
		                "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
		                "order by WO.ORIGIN, WO.WORKORDERNUMBER, " +
		                "WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID ";
				if (!tgForecastGen)
					sqlStatement += "for update of WO.WORKORDER_ID ";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// invoiceBU is read without a null check here, unlike the date-range variant.
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, customer.getID());
				if (shouldCheckRoute) {
					stmt.setLong(index++, routeID);
				}
				stmt.setInt(index++, 6);
				stmt.setInt(index++, 7);
				stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", 
						"30", getSession().getLocale()));

				rs = stmt.executeQuery();

				return getWOLinesFromRS(rs, customer, invoiceBU, false, loadWOLE);

			}
			catch (SQLException e) {
	            ExceptionHandlerServer.handle(e);
	            return null;
	        }
			finally {
				DbUtils.close(rs, stmt);
			}

		}//getLinesToInvoiceForSalesCreditNotes()

	@Override
	public ArrayList getLinesToInvoiceForSalesCreditNotes(BusinessUnit invoiceBU,
			Customer customer,
			ArrayList workOrders,
			boolean loadWOLE) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, " +
					"WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, WOL.QUANTITYFILLED, " +
					"WOL.SALESPRICE, " +
					" WO.WORKORDER_ID, WO.DISTRIBUTIONPOINT_LINK_ID, DIP.COSTCENTER_ID, WO.ORIGIN, WO.COMPLETIONDATE, " +
					"WO.WORKORDERNUMBER, WOL.QUANTITYRETURNED, WO.REMARK, WO.ROUTECONTROL_ID, " +
					"WO.MOUNTINGORDER_ID, WO.PROCESSINGSTOCKROOM_ID, WOL.REQUESTEDGRADE_ID, WOL.CODEUNIQUELY, " +
					"WOL.REASONCODE_ID, WO.NEEDEDDATE, WO.DRIVERSALES, WO.WORKORDERPICKED, " +
					"P.DELIVERFROMONPICKLISTRSC_SN, WOL.DISCOUNTPERCENTAGE, WO.BUSINESSUNIT_ID " +
					(loadWOLE ? ", WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.QTYISSUED, WOLE.SALESPRICE " : "") +
					"from WORKORDER WO, DISTRIBUTIONPOINT DIP, " +
					"WORKORDERLINE WOL" +
	                (loadWOLE ? " left outer join WORKORDERLINEEMBLEM WOLE " +
	                 "on (WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
	                 "WOLE.PRODUCT_ID is not null AND " +
	                 "WOLE.SIZEDEFINITION_ID is not null)" : "") +
					", PRODUCT P " +
					"where WO.CUSTOMER_LINK_ID = ? and " + getEquivalentINStatement("WO.WORKORDER_ID", workOrders, false)
	                + " AND " +
	                "(WO.ORIGIN = ? AND WOL.QUANTITYFILLED > 0 OR WO.ORIGIN = ? AND WOL.QUANTITYRETURNED > 0) AND " +
	                "WO.WORKORDER_ID = WOL.WORKORDER_ID AND " +
	                "WO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
	                "AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " +
	                "order by WO.ORIGIN, WO.WORKORDERNUMBER, " +
			        "WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID " +
			        " for update of WO.WORKORDER_ID nowait ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customer.getID());
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 7);

			rs = stmt.executeQuery();

			// The true flag tells the row mapper that the extra columns from route control to
			// picklist delivery are present in this select.
			return getWOLinesFromRS(rs, customer, invoiceBU, true, loadWOLE);
		}
		catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Maps each row to a new WorkOrderLine with its parent work order; customer and invoice
	 * business unit are shared by every row. Column 13 is quantity returned and 14 the remark,
	 * read out of column order.
	 */
	private ArrayList getWOLinesFromRS(ResultSet rs, Customer customer, BusinessUnit invoiceBU, boolean loadExtended, boolean loadWOLE) throws SQLException, ServerArchipelException {
		// The fetch size is only a capacity hint; the list grows as rows are read.
		ArrayList al = new ArrayList(rs.getFetchSize());
		ArrayList allEmblems = null;
		while (rs.next()) {
			WorkOrderLine wol = new WorkOrderLine(rs.getLong(1));
			wol.setProduct(new Product(rs.getLong(2)));
			wol.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
			wol.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
			wol.setQuantityFilled(rs.getInt(5));
			wol.setSalesPrice(rs.getDouble(6));
			wol.setWorkOrder(new WorkOrder(rs.getLong(7)));
			wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(8)));
			wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(9)));
			wol.getWorkOrder().setOrigin(rs.getInt(10));
			wol.getWorkOrder().setCompletionDate(rs.getDate(11));
			wol.getWorkOrder().setWorkOrderNumber(rs.getLong(12));
			wol.getWorkOrder().setCustomer(customer);
			wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
			wol.getWorkOrder().setRemark(rs.getString(14));
			wol.setQuantityReturned(rs.getInt(13));
			// Column of the first optional field; advanced past the extended block when
			// loadExtended is set so the trailing columns keep their relative order.
			int index = 15;
			if (loadExtended) {
				long routeControlID = rs.getLong(15);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setRouteControl(new RouteControl(routeControlID));
				}
				long mountingOrderID = rs.getLong(16);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setMountingOrder(new WorkOrder(mountingOrderID));
				}
				long stockRoomID = rs.getLong(17);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				wol.setRequestedGrade(new QualityGrade(rs.getLong(18)));
				// A null value in column 19 throws here, aborting the whole result set read,
				// unlike columns 23 which is compared with the constant first.
				wol.setCodeUniquely(rs.getString(19).equalsIgnoreCase("Y"));
				wol.setReasonCode(new ReasonCode(rs.getLong(20)));
				wol.getWorkOrder().setNeededDate(rs.getDate(21));
				wol.getWorkOrder().setDriverSales(rs.getString(22).equalsIgnoreCase("Y"));
				// Columns 23 and 24 are read inside this guard so a query that does not select
				// them still yields the line; the picked flag and pick-list value are then left
				// unset.
				try {
					wol.getWorkOrder().setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(23)));
					wol.getProduct().setDeliverFromOnPickListRSCSN(rs.getInt(24));
				} catch (Exception e) {
					// ignored when these columns cannot be read
				}
				index = 25;
			}
			wol.setDiscount(rs.getDouble(index++));
			wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

			if (loadWOLE) {
				allEmblems = wol.getAllEmblems();
				if (allEmblems == null) {
					allEmblems = new ArrayList();
				}
				// Each row contributes one emblem with placeholder ID -1; a null product or size
				// column leaves that reference null rather than pointing at ID 0.
				WorkOrderLineEmblem wole = new WorkOrderLineEmblem(-1L);
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					wole.setProduct(new Product(id));
				} else {
					wole.setProduct(null);
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					wole.setSizeDefinition(new SizeDefinition(id));
				} else {
					wole.setSizeDefinition(null);
				}
				wole.setQtyIssued(rs.getInt(index++));
				wole.setSalesPrice(rs.getDouble(index++));
				allEmblems.add(wole);
				// Emblems are appended to the line's existing list, or a new list when it has
				// none, and the list is set back on the line.
				wol.setAllEmblems(allEmblems);
			}
			
			al.add(wol);
		}
		return al;
	}

	@Override
	public int getHighestPriorityReserved(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select min(QG.PRIORITY) from WORKORDERLINERESERVATION WOLR, STOCKRESERVATIONPERGRADE SRG, QUALITYGRADE QG where WOLR.WORKORDERLINE_ID = ? and WOLR.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				// An aggregate query always returns one row, so this branch is not normally
				// reached; any failure is passed to the handler and 0 returned.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Updates SLA and optionally expected dates on the lines matched by work order number,
	 * product, size and reason codes, stamping the session user and current time.
	 */
	@Override
	public int updateWorkOrderLineFromAxapta(long woNumber, String productCode, String sizeCode, String modifCode,
			String reasonCode, Date slaDeliveryDate, Date expectedCompletedDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";
		int rows = 0;
		try {
			// A blank or "0" modification code selects the second statement, which matches lines
			// with no modification at sequence number 3; any other code must match the
			// modification at sequence 3.
			if (!modifCode.equals("") && !modifCode.equals("0")) {
				sqlStatement = new StringBuilder("update workorderline set workorderline.sladeliverydate = ?, ")
						.append(expectedCompletedDate != null ? "workorderline.expecteddate = ?, " : "")
						.append("     systemuser_id = ?, timestamp = ? ")
						.append("where workorderline_id in (select wol.workorderline_id ")
						.append("                           from workorder wo, workorderline wol, workorderlinemodification wolm, ")
						.append("                                 product p, sizedefinition s, modification m, reasoncode r ")
						.append("                           where wo.workorder_id = wol.workorder_id and ")
						.append("                           \t\t\twol.workorderline_id = wolm.workorderline_id and ")
						.append("                           \t\t\twol.product_link_id = p.product_id and ")
						.append("                           \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and ")
						.append("                           \t\t\twolm.modification_id = m.modification_id and ")
						.append("                           \t\t\twol.reasoncode_id = r.reasoncode_id and ")
						.append("                           \t\t\two.workordernumber = ? and ")
						.append("                           \t\t\tp.code = ? and ")
						.append("                           \t\t\ts.code = ? and ")
						.append("                           \t\t\tr.code = ? and ")
						.append("                           \t\t\tm.code = ? and ")
						.append("                           \t\t\twolm.sequencenumber = 3)").toString();
			}
			if (modifCode.equals("") || modifCode.equals("0")) {
				sqlStatement = new StringBuilder("update workorderline set workorderline.sladeliverydate = ?, ")
						.append(expectedCompletedDate != null ? "workorderline.expecteddate = ?, " : "")
						.append("     systemuser_id = ?, timestamp = ? ")
						.append("where workorderline_id in (select wol.workorderline_id ")
						.append("                           from workorder wo, workorderline wol,  ")
						.append("                           \t\t\tproduct p, sizedefinition s, reasoncode r ")
						.append("                           where wo.workorder_id = wol.workorder_id and ")
						.append("                           \t\t\twol.product_link_id = p.product_id and ")
						.append("                           \t\t\twol.sizedefinition_link_id = s.sizedefinition_id and ")
						.append("                           \t\t\twol.reasoncode_id = r.reasoncode_id and ")
						.append("                           \t\t\two.workordernumber = ? and ")
						.append("                           \t\t\tp.code = ? and ")
						.append("                           \t\t\ts.code = ? and ")
						.append("                           \t\t\tr.code = ? and ")
						.append("                           \t\t\t(not exists (select wolm.workorderline_id from workorderlinemodification wolm ")
						.append("                           \t\t\t              where wolm.workorderline_id = wol.workorderline_id) or ")
						.append("                           \t\t\t not exists (select wolm.workorderline_id from workorderlinemodification wolm ")
						.append("                           \t\t\t              where wolm.workorderline_id = wol.workorderline_id and ")
						.append("                           \t\t\t                    wolm.sequencenumber = 3) ) )").toString();
			}

			stmt = con.prepareStatement(sqlStatement);
			// Parameters follow the placeholder order of whichever statement was built; the
			// modification code comes last and only for the first form.
			int i = 1;
			stmt.setDate(i++, slaDeliveryDate);
			if (expectedCompletedDate != null) {
				stmt.setDate(i++, expectedCompletedDate);
			}
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, woNumber);
			stmt.setString(i++, productCode);
			stmt.setString(i++, sizeCode);
			stmt.setString(i++, reasonCode);

			if (!modifCode.equals("") && !modifCode.equals("0")) {
				stmt.setString(i++, modifCode);
			}
			// Returns the count of updated lines; on any failure the handler is called and 0 is
			// returned.
			rows = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return rows;
	}

	/**
	 * Returns null when no line of the work order is tied to the given rental quantity adjustment;
	 * only the first matching row is used.
	 */
	@Override
	public WorkOrderLine getWorkOrderLineForRentalQuantityAdjustment(long workOrderID, long rentalQuantityAdjustmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;
		try {
			String sqlStatement = "select wol.workorderline_id, wol.quantitymounted, wol.quantityordered, wol.quantityfirstdelivery, p.product_id, p.percentagefirstdelivery from workorderline wol, product p where wol.product_link_id=p.product_id and \t\t\t wol.workorder_id = ?       and wol.rentalqtyadjustment_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, rentalQuantityAdjustmentID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setQtyMounted(rs.getInt(idx++));
				wol.setQuantityOrdered(rs.getInt(idx++));
				wol.setQtyFirstDelivery(rs.getInt(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.getProduct().setPercentageFirstDelivery(rs.getInt(idx++));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}

	/**
	 * True when an active automatic-sales product list entry exists for the line's customer,
	 * product, finishing method and size (or the '*' size) today; otherwise falls back to the
	 * reason code's inventory trigger being 9.
	 */
	@Override
	public boolean isSales(long reasonCodeID, long wolID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean resultOk = false;
		// Both bounds of the active date range are compared with this same date value.
		Date today = new java.sql.Date(System.currentTimeMillis());
		try {
			sqlStatement = " select plpc.automaticsales " +
					"  from productlistpercustomer plpc " +
					", workorderline wol  " +
					" ,   workorder wo, sizedefinition sd  " +
					" where plpc.product_id = wol.product_link_id and  (sd.sizedefinition_id = wol.sizedefinition_link_id or sd.code='*' ) and   plpc.finishingmethod_id = wol.finishingmethod_id and" +
					"  plpc.sizedefinition_id=sd.sizedefinition_id and   wol.workorder_id = wo.workorder_id and wo.customer_link_id = plpc.customer_id and" +
					" plpc.dateactive <= ? and plpc.dateinactive >= ? and" +
					"   plpc.automaticsales = 'Y' and wol.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, today);
			stmt.setDate(2, today);
			stmt.setLong(3, wolID);
			rs = stmt.executeQuery();

			if (rs.next()) {						
				resultOk = ((rs.getString(1) != null && rs.getString(1).equals("Y")) ? true : false);
			}
			// The first statement and result set are closed before being replaced so the finally
			// block closes only the second pair.
			if (resultOk == false) {
				DbUtils.close(rs, stmt);
				stmt = con.prepareStatement(" select rc.inventorytrigger from reasoncode rc where rc.reasoncode_id = ? ");
				stmt.setLong(1, reasonCodeID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					resultOk = (rs.getInt(1) == 9) ? true : false;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultOk;
	}

	/**
	 * Writes price and discount from the object along with the session user and current time; no
	 * row count is returned.
	 */
	@Override
	public void updatePriceAndDiscount(WorkOrderLine wol) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE WORKORDERLINE SET  SALESPRICE = ?, "
					+ " DISCOUNTPERCENTAGE= ?, " 
					+ " WORKORDERLINE.TIMESTAMP = ?, "
					+ " WORKORDERLINE.SYSTEMUSER_ID = ? "
					+ " WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);						
			stmt.setDouble(1, wol.getSalesPrice());
			stmt.setDouble(2, wol.getDiscount());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, getSession().getSysUserProfile().getID());
			stmt.setLong(5, wol.getID());							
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
	public int getParentOrigin(long wolID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int origin = -1;
		try {
			sqlStatement = " select wo.origin " +
					"  from workorderline wol, workorder wo " +
					"  where wol.workorder_id = wo.workorder_id " +
					"  and wol.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);			
			rs = stmt.executeQuery();
			if (rs.next()) {
				origin = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return origin;
	}

	/**
	 * Only work orders with origin 10 or 6 on pick lists of origin 2, where the pick line origin
	 * type equals the work order origin, are returned, largest outstanding quantity to pick first.
	 */
	@Override
	public ArrayList getWorkOrderLinesForMountingOrder(long pickListLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {			
			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYFIRSTDELIVERY, WOL.REASONCODE_ID, WO.WORKORDER_ID, "
					+" \t\t\t\tWO.ORIGIN, WOL.QUANTITYORDERED, WOL.QUANTITYCANCELLED "
					+" FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO , PICKLISTLINE PL, PICKLIST P "
					+" WHERE PLO.PICKLISTLINE_ID = ? "
					+ "        AND PLO.BASELINETABLE = ? "
					+"        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
					+"        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
					+"        AND PL.PICKLIST_ID = P.PICKLIST_ID "
					+"        AND PLO.BASELINETYPE = WO.ORIGIN "
					+"        AND WO.ORIGIN IN( 10, 6 )   "
					+"\t\t\tAND P.ORIGIN =  2 "
					+"       AND WO.WORKORDER_ID = WOL.WORKORDER_ID "
					+" ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, pickListLineID);	
			stmt.setString(idx++, "WORKORDERLINE");
			rs = stmt.executeQuery();
			WorkOrderLine wol = null;
			while (rs.next()) {
				wol = new WorkOrderLine();
				int index = 1;
				wol.setID(rs.getLong(index++));
				wol.setQtyFirstDelivery(rs.getInt(index++));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
				wol.setWorkOrder(new WorkOrder(rs.getLong(index++)));
				wol.getWorkOrder().setOrigin(rs.getInt(index++));
				wol.setQuantityOrdered(rs.getInt(index++));
				wol.setQuantityCancelled(rs.getInt(index++));
				result.add(wol);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public ArrayList getWOLsForRegisterStockMovements(long woID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			String sqlStatement = "select t.stockroomlocation_id, "
					+"       pl.stockreservationpergrade_id, "
					+"       wol.workorderline_id, "
					+"       wol.quantityfirstdelivery, "
					+"       wol.reasoncode_id, "
					+"       wol.codeuniquely, "
					+"\t\t\t\twol.salesitem,"
					+"\t\t\t\twol.quantitymounted "
					+"  from workorder wo, workorderline wol, picklistlineorigin po, picklistline pl, route r, routecontrol rc  "
					+" left outer join truck t on t.code = rc.truckcode "
					+"                         and t.plant_id = rc.plant_id "
					+" where wo.workorder_id = ? "
					+"   and wol.workorder_id = wo.workorder_id "
					+"   and rc.routecontrol_id = wo.routecontrol_id "
					+"   and r.route_id = rc.route_id "
					+"   and po.baselinetype = 10  "
					+" and po.baselinetable_link_id=wol.workorderline_id "
					+"   and po.baselinetable='WORKORDERLINE' "
					+"   and pl.picklistline_id = po.picklistline_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, woID);	
			rs = stmt.executeQuery();
			WorkOrderLine wol = null;
			while (rs.next()) {
				wol = new WorkOrderLine();
				int index = 1;				
				long locID = rs.getLong(index++);
				if (!rs.wasNull()) {
					wol.setSizeDefinition(new SizeDefinition(locID));					
				}
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				wol.setID(rs.getLong(index++));
				wol.setQtyFirstDelivery(rs.getInt(index++));
				wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
				// A null codeuniquely or salesitem value throws here and stops reading further
				// rows, so the list may be partial.
				wol.setCodeUniquely(rs.getString(index++).equalsIgnoreCase("Y"));
				wol.setSalesItem(rs.getString(index++).equalsIgnoreCase("Y"));
				wol.setQtyMounted(rs.getInt(index++));
				result.add(wol);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean existsWOsForPurchaseOrderHeaders(ArrayList purchaseOrderHeaders) throws ServerArchipelException {
		// A null or empty list returns false without querying; the list elements must be Long
		// header IDs, one placeholder each.
		if (purchaseOrderHeaders != null && purchaseOrderHeaders.size() != 0) {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			String sqlStatement = null;
			try {
				sqlStatement = new StringBuilder("   select count(1) ")
						.append("    from workorderline wol, purchaseorderline pol, purchaseorderheader poh ")
						.append("   where wol.purchaseorderline_id = pol.purchaseorderline_id ")
						.append("     and pol.purchaseorderheader_id = poh.purchaseorderheader_id ")
						.append("     and poh.purchaseorderheader_id in (")
						.append(getParams(purchaseOrderHeaders.size())).append(") ").toString();
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				for (Iterator it = purchaseOrderHeaders.iterator(); it.hasNext();) {
					stmt.setLong(index++, (Long) it.next());
				}
				rs = stmt.executeQuery();
				if (rs.next()) {
					// Any failure is passed to the handler and the method falls through to false.
					return rs.getInt(1) != 0;
				} else {
					throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
		return false;
	}

    @Override
    public ArrayList getPurchaseWorkOrderLinesWebSrv(long purchaseOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "select w.workorderline_id from workorderline w where w.purchaseorderline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseOrderLineID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Only the ID is filled in on each returned line; no other fields are loaded.
                WorkOrderLine line = new WorkOrderLine();
                line.setID(rs.getLong(1));
                al.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     *
     * @param pickListID picklist whose active stock work order lines are updated
     */
    @Override
    public int updateIssuedQuantitiesForActiveStockPicking(long pickListID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int noOfRecs = 0;
        try {
            //update workorderline for active stock
            String sqlStatement = " UPDATE WORKORDERLINE WOL " + "  SET   WOL.QUANTITYFILLED = DECODE( "
                    + "                      (SELECT WO.ORIGIN FROM WORKORDER WO WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID), " + 10 + ", "
                    + "                        WOL.QUANTITYFIRSTDELIVERY, (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) ) " + " WHERE WOL.WORKORDERLINE_ID IN " + " (SELECT WOL.WORKORDERLINE_ID "
                    + " FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO "
                    + "    WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID   AND WO.WORKORDER_ID = WOL.WORKORDER_ID "
                    + " AND PLLAS.PICKLIST_ID = ? "
                    + "   AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) " + "   AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                    + "   AND PLOAS.BASELINETYPE = WO.ORIGIN "
                    + ")  ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, pickListID);
            stmt.setString(idx++, "WORKORDERLINE");

            noOfRecs = stmt.executeUpdate();

            if (logger.isDebugEnabled()) {
                logger.debug(" UPDATE WOL FOR ACTIVE STOCK, rows updated = " + noOfRecs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        } // end finally

        return noOfRecs;
    }

    /**
     * This method will find serial numbers which are reserved for stockpicking
     *
     * @param woID
     * @return ArrayList of [Long:srgID, Integer:quantity], empty if there are
     * no serial numbers selected for picking
     */
    @Override
    public ArrayList getSRGForPickedSN(long woID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = new ArrayList();

        try {
            // Baseline type 6 and the table name WORKORDERLINE restrict the match to picklist
            // origins created from work order lines of that type.
            String sqlStatement = "select pl.stockreservationpergrade_id, po.qtypicked " + "  from  workorderline wol, picklistlineorigin po, picklistline pl " + " where  po.baselinetype = "
                    + 6 + " " + "  and po.baselinetable_link_id=wol.workorderline_id " + "   and po.baselinetable='WORKORDERLINE' "
                    + "   and pl.picklistline_id = po.picklistline_id " + "   and wol.workorderline_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, woID);

            rs = stmt.executeQuery();
            // Only the first matching row is read, so the result list holds at most one [srgID,
            // quantity] pair even when several picklist lines match.
            if (rs.next()) {
                ArrayList result1 = new ArrayList(2);
                result1.add(rs.getLong(1));
                result1.add(rs.getInt(2));

                result.add(result1);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        } // end finally

        return result;
    } // end public long getSRGForPickedSN(long woID)

    /**
     * This method will check if workorderline is linked/related to any
     * picklist/picklistline which is in desired state
     *
     * @param workOrderLineID
     * @param possibleStatuses picklist status codes to match, or null for any status
     * @return true if at least one such picklist line exists
     */
    @Override
    public boolean isWorkOrderLineLinkedToPickList(long workOrderLineID, ArrayList possibleStatuses) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;

        try {
            String sqlStatement = new StringBuilder(" SELECT COUNT(*) ").append(" FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P ")
                    .append((possibleStatuses != null) ? ", STATUS S " : "").append(" WHERE WOL.WORKORDERLINE_ID = ? ").append("        AND PLO.BASELINETABLE = ? ")
                    .append("        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID ").append("        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID ")
                    .append("        AND PL.PICKLIST_ID = P.PICKLIST_ID ").append((possibleStatuses != null) ? new StringBuilder(" AND S.STATUS_ID = P.STATUS_ID AND S.STATUSTYPE='PL' AND ")
                    .append(ABSUtil.prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size())).toString() : "").toString();

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, workOrderLineID);
            stmt.setString(idx++, "WORKORDERLINE");
            if (possibleStatuses != null) {
                for (int i = 0; i < possibleStatuses.size(); i++) {
                    stmt.setString(idx++, "" + possibleStatuses.get(i));
                }
            }

            rs = stmt.executeQuery();

            // COUNT(*) always returns exactly one row, so the result of next() is not checked.
            rs.next();
            if (rs.getInt(1) > 0) {
                result = true;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        } // end finally

        return result;
    } // end public boolean isWorkOrderLineLinkedToPickList(long workOrderLineID)

    /**
     *
     * @param workOrderID FO
     * @param productID P@P WO
     * @param sizeDefinitionID : Size
     * @param qualityGradeID : Requested Grade of FO
     * @return WorkOrderLine BY finished FO(p@p wo) ; with that requested grade
     * priority or a higher priority value
     */
    @Override
    public WorkOrderLine getStockDeliveryLine(long workOrderID, long productID, long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        WorkOrderLine wol = null;

        try {
            // The requested grade is loaded only to get its priority. Lines are then taken whose
            // grade priority is equal to it or numerically higher.
            QualityGrade qq = new QualityGrade(qualityGradeID);
            genericLoadInfo(qq);

            String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, Q.PRIORITY " + " FROM WORKORDERLINE WOL, QUALITYGRADE Q " + " WHERE  WOL.WORKORDER_ID = ? "
                    + " AND WOL.PRODUCT_LINK_ID = ? " + " AND WOL.SIZEDEFINITION_LINK_ID = ? " + " AND WOL.REQUESTEDGRADE_ID = Q.QUALITYGRADE_ID " + " AND Q.PRIORITY >= ? "
                    + // same priority or a higher priority value
                    " ORDER BY Q.PRIORITY ASC";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setInt(idx++, qq.getPriority());

            rs = stmt.executeQuery();
            // If no line matches, null is returned.
            if (rs.next()) {
                wol = new WorkOrderLine();
                int index = 1;
                wol.setID(rs.getLong(index++));
                wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        } // end finally

        return wol;
    } // end public WorkOrderLine getStockDeliveryLine(long workOrderID, long productID, long sizeDefinitionID, long qualityGradeID)

    @Override
    public int updateQtyFilledForActiveStock(ArrayList workOrderLineIDs) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int noOfRecs = 0;

        try {
            // The same ID list drives both the row filter and the correlated subquery. Each work
            // order line therefore gets the sum over every listed line, not only its own, and
            // lines with no open picks are set to 0 through NVL. For example, with open picks of 5
            // and 3 on two listed lines, both lines are set to 8.
            String sqlStatement = new StringBuilder(" UPDATE WORKORDERLINE WOL SET WOL.QUANTITYFILLED =  ").append("(SELECT NVL(SUM(PLLOAS.QTYTOPICK-PLLOAS.QTYPICKED), 0) FROM PICKLISTLINEORIGINAS PLLOAS    WHERE ")
                    .append(ABSUtil.prepareConditionsForOptimizedSqlIn("PLLOAS.BASELINETABLE_LINK_ID", workOrderLineIDs)).append("     AND PLLOAS.BASELINETABLE='").append("WORKORDERLINE")
                    .append("' ").append("     AND PLLOAS.BASELINETYPE=").append(6).append("  ) ").append("WHERE ")
                    .append(ABSUtil.prepareConditionsForOptimizedSqlIn("WOL.WORKORDERLINE_ID", workOrderLineIDs)).toString();
            stmt = con.prepareStatement(sqlStatement);
            noOfRecs = stmt.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder(" UPDATE WOL.QUANTITYFILLED FOR ACTIVE STOCK, rows updated = ").append(noOfRecs).toString());
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

        return noOfRecs;
    }

    /**
     * This method will release the reserved quantities on the srg records and
     * remove the reservations of the workorderline
     *
     * @param workOrderLineID
     */
    @Override
    public void removeWorkOrderlineReservationsForWOL(long workOrderLineID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {
            String sqlSrg = "SELECT WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, SUM(WOLR.QUANTITY) \n"
                    + "FROM WORKORDERLINERESERVATION WOLR \n"
                    + "WHERE WOLR.WORKORDERLINE_ID = ? \n"
                    + "GROUP BY WOLR.STOCKRESERVATIONPERGRADE_ID,WOLR.STOCKTYPE  ";
            stmt = con.prepareStatement(sqlSrg);
            stmt.setLong(1, workOrderLineID);

            rs = stmt.executeQuery();
            int previousType = 0;
            int type;
            while (rs.next()) {
                type = rs.getInt(2);
                // The update statement is only rebuilt when the stock type differs from the
                // previous row. previousType starts at 0, so the first row always builds one,
                // which means a real type of 0 would reach setInt below with stmtUpdate still
                // null. Rows are grouped by SRG and type but not ordered, so the type may change
                // back and forth, and each change prepares a new statement.
                if (previousType != type) {
                    String sqlQuantity = "UPDATE STOCKRESERVATIONPERGRADE SRG SET ";
                    if (type == 1) {
                        sqlQuantity += " SRG.QTYNONUNIQUERESERVED = SRG.QTYNONUNIQUERESERVED - ? \n";
                    } else if (type == 2) {
                        sqlQuantity += " SRG.QTYUNIQUERESERVED = SRG.QTYUNIQUERESERVED - ? \n";
                    } else {
                        // Type 1 is the non-unique bucket and type 2 the unique one. Every other
                        // STOCKTYPE value falls through here and is subtracted from the "with
                        // modification" bucket, so a newly added stock type would silently reduce
                        // that column.
                        sqlQuantity += " SRG.QTYUNIQUEWIITHMODIFRESERVED = SRG.QTYUNIQUEWIITHMODIFRESERVED - ? \n";
                    }
                    sqlQuantity += " WHERE SRG.STOCKRESERVATIONPERGRADE_ID = ?  ";
                    // Closes the statement prepared for the previous type before replacing it, so
                    // that only the newest one is left for the finally block to close.
                    DbUtils.close(stmtUpdate);
                    stmtUpdate = con.prepareStatement(sqlQuantity);
                    previousType = type;
                }
                // The summed reserved quantity is subtracted from the matching SRG column.
                // Grouping by SRG and type means each SRG bucket is reduced once per call, not
                // once per reservation row.
                stmtUpdate.setInt(1, rs.getInt(3));
                stmtUpdate.setLong(2, rs.getLong(1));
                stmtUpdate.executeUpdate();
            }
            //we should close stmt here explicitly because we could not do it in try block
            // when we re-create stmt and DbUtil.close(stmt) will close lates created stmt, not first
            DbUtils.close(rs, stmt);

            // at the end remove workorderlinereservations.
            String sqlStatement = "DELETE FROM WORKORDERLINERESERVATION WOLR WHERE WOLR.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderLineID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpdate);
        }
    }

    /**
     * This method will return WO number for given workorderline
     *
     * @param wolID
     * @return WO number, or -1 if not found
     */
    @Override
    public long getParentWONumber(long wolID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        // -1 is returned when the line does not exist or when the query fails after its error is
        // handled.
        long woNumber = -1;

        try {
            sqlStatement = " select wo.workordernumber "
                    + "  from workorderline wol, workorder wo "
                    + "  where wol.workorder_id = wo.workorder_id "
                    + "  and wol.workorderline_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wolID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                woNumber = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        } // end finally

        return woNumber;
    }

    /**
     * This method will return WO ID for given workorderline
     *
     * @param wolID
     * @return WO ID, or -1 if not found
     */
    @Override
    public long getParentWOID(long wolID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        long woID = -1;

        try {
            sqlStatement = " select wo.workorder_id "
                    + "  from workorderline wol, workorder wo "
                    + "  where wol.workorder_id = wo.workorder_id "
                    + "  and wol.workorderline_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wolID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                woID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        } // end finally

        return woID;
    }

    /**
     * This method will return sales employee for given p@p WO: workOrderID, productID,
     * sizeDefinitionID, finishingMethodID, requestedGradeID and its index
     *
     * @param p_woID
     * @param p_prodID
     * @param p_sizeID
     * @param p_fmID
     * @param p_RegGradeID
     * @param p_idx
     * @return the sales employee, or null if none is found
     */
    @Override
    public Employee findSalesEmployeeForCredit(long p_woID, long p_prodID, long p_sizeID, long p_fmID, long p_RegGradeID, int p_idx) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        long salesEmplID = -1;
        Employee employee = null;

        try {
            // -1 in any key is treated as "not given", and null is returned without running a
            // query.
            if (p_prodID == -1 || p_sizeID == -1 || p_fmID == -1 || (p_RegGradeID == -1) || (p_woID == -1)) {
                return null;
            }
            // p_idx is placed directly into the column name, so it must match an existing
            // salesemployeeN_id column or the statement fails.
            sqlStatement = new StringBuilder(" select wol.salesemployee").append(p_idx).append("_id  ").append("        from workorderline wol   ").append("        where wol.workorder_id = ? ")
                    .append("        and wol.product_link_id  = ? ").append("        and wol.sizedefinition_link_id = ? ").append("        and wol.finishingmethod_id = ?")
                    .append("        and wol.requestedgrade_id = ? ").toString();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, p_woID);
            stmt.setLong(2, p_prodID);
            stmt.setLong(3, p_sizeID);
            stmt.setLong(4, p_fmID);
            stmt.setLong(5, p_RegGradeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                salesEmplID = rs.getLong(1);
                // A null or non-positive employee ID means no sales employee is assigned, and the
                // method returns null.
                if (salesEmplID > 0) {
                    try {
                        employee = new obvatia.bl.plant.Employee(salesEmplID);
                        genericLoad(employee);
                    } catch (Exception ex) {
                        employee = null;
                        ExceptionHandlerServer.addToLog(new StringBuilder("\n not found employee : for  salesEmplID = ").append(salesEmplID)
                                .toString());
                    }
                }
            } // end on rs.next()
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            employee = null;
        } finally {
            DbUtils.close(rs, stmt);

        } // end finally
        return employee;
    } // end public Employee findSalesEmployeeForCredit(long p_woID, long p_prodID, long p_sizeID, long p_fmID, long p_RegGradeID, int p_idx)

  // Resolves the sales employee through successive fallbacks (rental quantity adjustment, product list per
  // customer, customer activity, customer, postal code activity, postal code); the fallback level that
  // produced the result is stored as the employee's PDA number.
  @Override
  public Employee findSalesEmployee(long p_RentQtyAdjID, long p_custID, long p_prodID, long p_sizeID, long p_fmID, int p_idx)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long salesEmplID = -1L;

    long custID = p_custID;
    long prodID = p_prodID;
    long sizeID = p_sizeID;
    long fmID = p_fmID;

    int level = 0;
    long activityID = -1L;

    Date today = new Date(System.currentTimeMillis());
    try {
      if (p_RentQtyAdjID != -1L)
      {
        // Column suffix depends on p_idx: index 1 reads salesemployee_id, any other value reads
        // salesemployee2_id. The later queries instead append p_idx directly, giving
        // salesemployee1_id or salesemployee2_id.
        sqlStatement = new StringBuilder().append(" select rq.productlistperdistribpoint_id, rq.salesemployee").append(p_idx == 1 ? "" : "2").append("_id from rentalqtyadjustment rq where rq.rentalqtyadjustment_id = ?   ").toString();

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, p_RentQtyAdjID);
        rs = stmt.executeQuery();
        if (rs.next())
        {
          salesEmplID = rs.getLong(2);
          // wasNull must be checked right after getLong, because a SQL NULL comes back as 0 and
          // would otherwise be taken as employee 0.
          if (!rs.wasNull()) {
            level = 1;
          }
          else
          {
            long rqaPLPDID = rs.getLong(1);

            DbUtils.close(rs, stmt);
            sqlStatement = " select d.customer_id, plpd.product_id, plpd.sizedefinition_id, plpd.finishingmethod_id from productlistperdistribpoint plpd, distributionpoint dp, department d  where plpd.productlistperdistribpoint_id = ? and  plpd.distributionpoint_id = dp.distributionpoint_id and  d.department_id = dp.department_id   ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rqaPLPDID);
            rs = stmt.executeQuery();
            // Rental quantity adjustment has no sales employee for this index, so the key of its
            // product list per distribution point is traced back to customer, product, size and
            // finishing method. These replace the passed-in values for every later fallback. If
            // that lookup finds no row, the passed-in values are kept.
            if (rs.next()) {
              custID = rs.getLong(1);
              prodID = rs.getLong(2);
              sizeID = rs.getLong(3);
              fmID = rs.getLong(4);
            }
          }
        }
      }

      // Level 2 needs all four keys; any -1 skips the product list per customer lookup. Only
      // indexes 1 and 2 can match here.
      if ((level == 0) && (custID != -1L) && (prodID != -1L) && (sizeID != -1L) && (fmID != -1L))
      {
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(today, custID, prodID, sizeID, fmID);

        salesEmplID = -1L;
        if (plpc != null)
        {
          if ((p_idx == 1) && (plpc.getSalesPerson() != null)) {
            salesEmplID = plpc.getSalesPerson().getID();
            level = 2;
          }
          else if ((p_idx == 2) && (plpc.getSalesEmployee2() != null))
          {
            salesEmplID = plpc.getSalesEmployee2().getID();
            level = 2;
          }
        }

      }

      // Level 3: activity of the product's product group for this customer. activityID is kept
      // even when the employee column is NULL, because level 5 needs it; if this step does not run
      // or finds no row, activityID stays -1 and level 5 is skipped.
      if ((level == 0) && (prodID != -1L) && (custID != -1L)) {
        DbUtils.close(rs, stmt);
        sqlStatement = new StringBuilder().append(" select  ca.salesemployee").append(p_idx).append("_id, ca.activity_id from productgroup pg , product p, customeractivities ca \n").append("  where p.productgroup_id = pg.productgroup_id and \n").append("  p.product_id = ? and ca.customer_id = ? and ca.activity_id = pg.activity_id ").toString();

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, prodID);
        stmt.setLong(2, custID);
        rs = stmt.executeQuery();
        if (rs.next())
        {
          activityID = rs.getLong(2);
          salesEmplID = rs.getLong(1);
          // A NULL employee here resets salesEmplID to -1 so that a 0 from getLong is not returned
          // if no later level matches.
          if (!rs.wasNull()) {
            level = 3;
          }
          else {
            salesEmplID = -1L;
          }

        }

      }

      // Level 4: the sales employee stored directly on the customer; the query itself filters
      // NULL, so no wasNull check is needed.
      if ((level == 0) && (custID != -1L)) {
        // Each fallback closes the previous statement and result set before preparing a new one on
        // the same variables; the finally block closes only the last pair.
        DbUtils.close(rs, stmt);
        sqlStatement = new StringBuilder().append(" SELECT C.SALESEMPLOYEE").append(p_idx).append("_id FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? AND").append(" C.SALESEMPLOYEE").append(p_idx).append("_ID IS NOT NULL").toString();

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, custID);
        rs = stmt.executeQuery();
        if (rs.next()) {
          salesEmplID = rs.getLong(1);
          level = 4;
        }
      }
      // Level 5: postal code activity, found through the debtor's invoice address zip code and
      // country matched against postal codes for the activity from level 3.
      if ((level == 0) && (activityID != -1L) && (custID != -1L)) {
        DbUtils.close(rs, stmt);
        sqlStatement = new StringBuilder().append(" select pca.salesemployee").append(p_idx).append("_id from customer c, customer d, address a,").append(" postalcode pc, postalcodeactivities pca ").append(" where ").append(" c.customer_id = ? and c.debtor_id = d.customer_id and ").append(" a.address_id = d.invoiceaddress_id  and ").append(" pca.activity_id = ? and ").append(" pc.postalcode_id = pca.postalcode_id and ").append(" pc.postalcode = a.zipcode and pc.country_id = d.country_id ").append(" and pca.salesemployee").append(p_idx).append("_id is not null ").toString();

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, custID);
        stmt.setLong(2, activityID);
        rs = stmt.executeQuery();
        if (rs.next()) {
          salesEmplID = rs.getLong(1);
          level = 5;
        }
      }
      // Level 6, the last fallback: the sales employee set on the postal code of the debtor's
      // invoice address.
      if ((level == 0) && (custID != -1L)) {
        DbUtils.close(rs, stmt);
        sqlStatement = new StringBuilder().append(" select pc.salesemployee").append(p_idx).append("_id  from customer c , customer d, address a ,").append(" postalcode pc  ").append(" where c.customer_id = ? and c.debtor_id = d.customer_id and \n").append(" a.address_id = d.invoiceaddress_id  and \n").append(" pc.postalcode = a.zipcode and d.country_id = pc.country_id and ").append(" pc.salesemployee").append(p_idx).append("_id is not null").toString();

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, custID);
        rs = stmt.executeQuery();
        if (rs.next()) {
          salesEmplID = rs.getLong(1);
          level = 6;
        }

      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // Only a non-negative ID is loaded. The fallback level (0 to 6) is stored in the PDA number
    // field so callers can tell which source gave the employee. If loading fails, the failure is
    // only logged and null is returned.
    if (salesEmplID >= 0L) {
      try {
        Employee emp = new Employee(salesEmplID);
        genericLoad(emp);
        emp.setPDANumber(level);
        return emp;
      } catch (Exception ex) {
        ExceptionHandlerServer.addToLog(new StringBuilder().append("\n not found employee : for  salesEmplID = ").append(salesEmplID).toString());
      }

    }

    return null;
  }

  @Override
  public long getOutstandingQuantitiesForCancelWOL(long wolID)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    long qtyOutstanding = 0L;
    try {
      sqlStatement = "         SELECT  PLL.QTYTOPICK, PLL.QTYPICKED, ( SELECT SUM(PLO_SUM.QTYCANCELLED) FROM PICKLISTLINEORIGIN PLO_SUM WHERE PLO_SUM.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID )          ,WOL.WORKORDERLINE_ID FROM PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL  WHERE PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID  AND UPPER(PLO.BASELINETABLE)='WORKORDERLINE' AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID  AND WOL.WORKORDERLINE_ID=? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wolID);
      rs = stmt.executeQuery();
      if (rs.next())
        qtyOutstanding = rs.getLong(1) - rs.getLong(2) - rs.getLong(3);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return qtyOutstanding;
  }

  @Override
  public ArrayList getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    ArrayList wolIDs = new ArrayList();
    try {
      // workordernumber is selected only so that the distinct rows can be sorted by it; the list
      // holds only the workorder IDs.
      sqlStatement = "  select distinct pol.workorder_id, pol.workordernumber     from V_PURCHASEORDERLINE pol    where pol.purchaseorderheader_id = ?  order by pol.workordernumber ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, poID);
      rs = stmt.executeQuery();
      while (rs.next())
        wolIDs.add(Long.valueOf(rs.getLong(1)));
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return wolIDs;
  }

  @Override
  public ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList worders) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    ArrayList wolIDs = new ArrayList();
    try {
      // The IN list gets one placeholder per work order in worders; parameters are bound in the
      // same order, after stock room and language. The caller is expected to pass WorkOrder
      // objects; the casting loop fails on any other element type.
      sqlStatement = new StringBuilder().append("select distinct x.workorder_id, x.uniqueyn, x.pickingsequence, x.rowcode, x.locationcode, \t\t\t\t\t\tx.productcode,  x.sizedefinitioncode, x.routenumber, x.daycode,  x.wearernumber, x.workordernumber  from (select v.workorder_id,                v.uniqueyn,                v.pickingsequence,                v.rowcode,                v.locationcode,                v.productcode,                v.sizedefinitioncode,                v.routenumber,                v.daycode,                v.wearernumber,                v.workordernumber          from v_stockroompicklist_amm v, stockroom s          where v.stockroomcode = s.code            and s.stockroom_id = ?            and v.languagecode = ?            and v.workordernumber in (").append(getParams(worders.size())).append(") ").append("           ) x ").append(" order by x.uniqueyn, ").append("          x.pickingsequence, ").append("          x.rowcode, ").append("          x.locationcode, ").append("          x.productcode, ").append("          x.sizedefinitioncode desc, ").append("          x.routenumber, ").append("          x.daycode, ").append("          x.wearernumber, ").append("          x.workordernumber ").toString();
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, stockRoomID);
      stmt.setString(idx++, languageCode);

      Iterator it = worders.iterator();
      WorkOrder workOrder;
      while (it.hasNext())
      {
        workOrder = (WorkOrder)it.next();
        stmt.setLong(idx++, workOrder.getWorkOrderNumber());
      }

      rs = stmt.executeQuery();
      Object obj = null;
      while (rs.next())
      {
        obj = Long.valueOf(rs.getLong(1));
        // The select is distinct over all sort columns, so one work order can come back on several
        // rows; only its first occurrence is kept, preserving the picking order of the sort.
        if (!wolIDs.contains(obj))
        {
          wolIDs.add(obj);
        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return wolIDs;
  }

  @Override
  public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      // The column order of this select must match the order of the i++ reads below; adding or
      // moving a column shifts every later field.
      String sqlStatement = "select WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID  , REASONCODE_ID, QUANTITYORDERED, COMPLETIONDATE, CODEUNIQUELY, INSTRUCTIONS, SYSTEMUSER_ID, TIMESTAMP, QUANTITYFILLED  , QUANTITYPENDINGORDER, QUANTITYCANCELLED, PURCHASEORDERLINE_ID, EMBLEMTEMPLATE_ID, PURCHASEREQUEST_ID  , QUANTITYPICKED, EXPECTEDDATE, AUXILIARYSTATUS, QUANTITYSUBSTITUTE, SALESPRICE, QUANTITYTOBECREDITED, QUANTITYRETURNED  , SLADELIVERYDATE, WEARERGARMENTSBUDGETVALUE, DISCOUNTPERCENTAGE, SALESITEM, STARTSERVICE, TOBEMOUNTED, QUANTITYFIRSTDELIVERY  , QUANTITYMOUNTED, RENTALQTYADJUSTMENT_ID, SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, REPLACEOPTION, OLDWEARERINVENTORY_ID  from WORKORDERLINE A where 0=0 ";

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null)
      {
        sqlStatement = sqlStatement.concat(new StringBuilder().append(" AND ").append(sqlWhere).toString());
      }

      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null)
      {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      // getFetchSize is only used as an initial capacity hint; the list grows as rows are read.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        int i = 1;

        WorkOrderLine workorderline = new WorkOrderLine(rs.getLong(i++));
        workorderline.setWorkOrder(new WorkOrder(rs.getLong(i++)));
        workorderline.setProduct(new Product(rs.getLong(i++)));
        genericLoadInfo(workorderline.getProduct());

        workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
        genericLoadInfo(workorderline.getSizeDefinition());

        workorderline.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
        genericLoadInfo(workorderline.getFinishingMethod());

        workorderline.setRequestedGrade(new QualityGrade(rs.getLong(i++)));
        genericLoadInfo(workorderline.getRequestedGrade());

        workorderline.setReasonCode(new ReasonCode(rs.getLong(i++)));
        workorderline.setQuantityOrdered(rs.getInt(i++));
        workorderline.setCompletionDate(rs.getDate(i++));
        workorderline.setCodeUniquely("Y".equals(rs.getString(i++)));
        workorderline.setInstructions(rs.getString(i++));
        workorderline.setSystemUserID(rs.getLong(i++));
        workorderline.setTimestamp(rs.getTimestamp(i++));
        workorderline.setQuantityFilled(rs.getInt(i++));
        workorderline.setQuantityPendingOrder(rs.getInt(i++));
        workorderline.setQuantityCancelled(rs.getInt(i++));

        // Optional foreign keys become objects only when the column is not NULL. Product, size,
        // finishing method, grade and reason code are always created, so a NULL there becomes ID
        // 0.
        long id = rs.getLong(i++);
        if (!rs.wasNull())
        {
          workorderline.setPurchaseOrderLine(new PurchaseOrderLine(id));
        }
        id = rs.getLong(i++);
        if (!rs.wasNull())
        {
          workorderline.setEmblemTemplate(new EmblemTemplate(id));
        }
        id = rs.getLong(i++);
        if (!rs.wasNull())
        {
          workorderline.setPurchaseRequestID(new PurchaseRequest(id));
        }
        workorderline.setQuantityPicked(rs.getInt(i++));
        workorderline.setExpectedDate(rs.getDate(i++));
        workorderline.setAuxiliaryStatus(rs.getInt(i++));
        workorderline.setQuantitySubstitute(rs.getInt(i++));
        workorderline.setSalesPrice(rs.getDouble(i++));
        workorderline.setQuantityToBeCredited(rs.getInt(i++));
        workorderline.setQuantityReturned(rs.getInt(i++));
        workorderline.setSLADeliveryDate(rs.getDate(i++));
        workorderline.setWearerGarmentBudgetValue(rs.getInt(i++));
        workorderline.setDiscount(rs.getDouble(i++));
        workorderline.setSalesItem("Y".equals(rs.getString(i++)));
        workorderline.setStartService("Y".equals(rs.getString(i++)));
        workorderline.setToBeMounted("Y".equals(rs.getString(i++)));
        workorderline.setQtyFirstDelivery(rs.getInt(i++));
        workorderline.setQtyMounted(rs.getInt(i++));
        id = rs.getLong(i++);
        if (!rs.wasNull())
        {
          workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment(id));
        }
        id = rs.getLong(i++);
        if (!rs.wasNull())
        {
          workorderline.setSalesEmployee1(new Employee(id));
          genericLoadInfo(workorderline.getSalesEmployee1());
        }

        id = rs.getLong(i++);
        if (!rs.wasNull())
        {
          workorderline.setSalesEmployee2(new Employee(id));
          genericLoadInfo(workorderline.getSalesEmployee2());
        }
        workorderline.setReplaceOption(rs.getInt(i++));

        id = rs.getLong(i++);
        if (!rs.wasNull())
        {
          workorderline.setOldWearerInventory(new WearerInventory(id));
        }

        al.add(workorderline);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // On an exception before the list is created, null is returned instead of an empty list.
    return al;
  }

  @Override
  public ArrayList<Long> getOtstandingWorkOrderLineIDs(long wearerEmploymentId, long productId, long sizeDefinitionId)
    throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Long> al = null;
    try {
      // Outstanding means ordered is still more than filled plus cancelled, on work orders whose
      // status type is WO with one of the five codes bound below.
      String sqlStatement = "SELECT wol.workorderline_id \nFROM workorderline wol, workorder w, status s \nWHERE wol.workorder_id = w.workorder_id \n      AND w.weareremployment_link_id = ? \n      AND w.status_id = s.status_id \n      AND s.statustype = ? \n      AND s.code IN (?, ?, ?, ?, ?) \n      AND wol.product_link_id = ? \n      AND wol.sizedefinition_link_id = ? \n      AND wol.quantityordered > wol.quantityfilled + wol.quantitycancelled \n";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      stmt.setLong(idx++, wearerEmploymentId);
      stmt.setString(idx++, "WO");
      stmt.setString(idx++, "05");
      stmt.setString(idx++, "10");
      stmt.setString(idx++, "15");
      stmt.setString(idx++, "20");
      stmt.setString(idx++, "25");
      stmt.setLong(idx++, productId);
      stmt.setLong(idx++, sizeDefinitionId);

      rs = stmt.executeQuery();

      al = new ArrayList<>(rs.getFetchSize());
      while (rs.next()) {
        al.add(Long.valueOf(rs.getLong(1)));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // Returns null if the query fails before the list is created.
    return al;
  }

    /**
     * Adds nrIssuedItems to an existing line that matches the work order, product, size, grade,
     * reason code and code-uniquely flag, or creates that line when none matches. Example: a
     * matching line at 10 ordered and 10 filled, pushed with nrIssuedItems 3, ends at 13 and 13.
     * Errors go to ExceptionHandlerServer, and the method returns null if it cannot load or create
     * the line.
     */
    @Override
    public WorkOrderLine createOrUpdateWOLForPushOrder(WorkOrder wo, int nrIssuedItems, long productID,
            long sizeID, long finMethID, long gradeID, boolean codeUniquely, long rentalQtyAdjustmentId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        WorkOrderLine wol = null;
        int linesUpdated = 0;
        PreparedStatement stmt = null;
        try {
            StringBuilder sqlStatement = new StringBuilder(
                    " UPDATE WORKORDERLINE WOL SET WOL.QUANTITYORDERED = WOL.QUANTITYORDERED + ?, \t\t\t\t\t\t\t\t\t\t\t        WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?, \t\t\t\t\t\t\t\t\t\t\t        WOL.SYSTEMUSER_ID = ?, \t\t\t\t\t\t\t\t\t\t\t        WOL.TIMESTAMP = ? \t\t\t\t\t\t\t\t\t\t\t    WHERE WOL.WORKORDER_ID = ?  \t\t\t\t\t\t\t\t\t\t\t        AND WOL.PRODUCT_LINK_ID = ?   \t\t\t\t\t\t\t\t\t\t\t        AND WOL.SIZEDEFINITION_LINK_ID = ?   \t\t\t\t\t\t\t\t\t\t\t        AND WOL.REQUESTEDGRADE_ID = ?   \t\t\t\t\t\t\t\t\t\t\t        AND  WOL.REASONCODE_ID = ?                              \tAND WOL.CODEUNIQUELY = ?   "
            );

            // The rental adjustment filter is only added when the id is positive. With zero or a
            // negative id, rows are matched whatever their adjustment, so a line tied to an
            // adjustment can also take the increment.
            sqlStatement.append((rentalQtyAdjustmentId > 0) ? "\tAND WOL.RENTALQTYADJUSTMENT_ID = ?   " : " ");

            // Update quantity ordered and quantity filled with @nrIssuedItems
            stmt = con.prepareStatement(sqlStatement.toString());

            // The bind order must follow the placeholders in the SQL above: both quantities, user,
            // timestamp, the five key columns, then the optional adjustment id last.
            int idx = 1;
            stmt.setInt(idx++, nrIssuedItems);
            stmt.setInt(idx++, nrIssuedItems);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, wo.getID());
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, gradeID);
            stmt.setLong(idx++, wo.getReasonCode().getID());
            stmt.setString(idx++, codeUniquely ? "Y" : "N");
            if (rentalQtyAdjustmentId > 0) {
                stmt.setLong(idx++, rentalQtyAdjustmentId);
            }

            linesUpdated = stmt.executeUpdate();

            // Zero rows updated is the only signal that the line does not exist yet. More than one
            // matching row would all be incremented, and the lookup below returns only the first.
            if (linesUpdated < 1) { // no such line yet, so create it

                // Passing -1 lets create() generate the id.
                wol = new WorkOrderLine(-1);
                wol.setWorkOrder(wo);
                wol.setProduct(new Product(productID));
                wol.setSizeDefinition(new SizeDefinition(sizeID));

                // Without a given finishing method (-1), use the one with
                // the lowest ID.
                finMethID = (finMethID == -1)
                        ? pdFinishingMethod.getFinishingMethodMinID()
                        : finMethID;
                wol.setFinishingMethod(new FinishingMethod(finMethID));

                wol.setRequestedGrade(new QualityGrade(gradeID));
                wol.setReasonCode(wo.getReasonCode());
                //have unique containers for push orders
                wol.setCodeUniquely(true);
                // Ordered and filled both start at the issued count, because a push issues goods
                // that are already there.
                wol.setQuantityOrdered(nrIssuedItems);
                wol.setQuantityFilled(nrIssuedItems);
                // The completion date is left open, set to the application's maximum date.
                wol.setCompletionDate(ABSUtil.getABSMaxDate());

                if (rentalQtyAdjustmentId > 0) {
                    wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentalQtyAdjustmentId));
                }

                wol.setExpectedDate(wo.getExpectedCompleteDate());

                // create the instance of work order line
                try {
                    // the new line, generate an id
                    this.create(wol);
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.handle(sae);
                }
            } else {
                // The line was updated in place, so reload it with the same key to return its
                // current values. Pass the rental adjustment id through unchanged so the lookup
                // uses the same filter as the UPDATE.
                wol = getWorkOrderLineByUniqueIndex(wo.getID(), productID, sizeID, gradeID, wo.getReasonCode().getID(), codeUniquely, rentalQtyAdjustmentId);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return wol;

    }

    /**
     * Finds a line by the key used for push orders. Returns null when no row matches or when an
     * error is reported. If several rows match, the first one the database returns is used.
     */
    public WorkOrderLine getWorkOrderLineByUniqueIndex(long workOrderID, long productID, long sizeID,
            long gradeID, long reasonCodeID, boolean codeUniquely, long rentalQtyAdjustmentId) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            StringBuilder sqlStatement = new StringBuilder(
                    " SELECT WOL.WORKORDERLINE_ID "
                    + " FROM WORKORDERLINE WOL     "
                    + " WHERE WOL.WORKORDER_ID = ?      "
                    + " AND WOL.PRODUCT_LINK_ID = ?       "
                    + " AND WOL.SIZEDEFINITION_LINK_ID = ?       "
                    + " AND WOL.REQUESTEDGRADE_ID = ?       "
                    + " AND  WOL.REASONCODE_ID = ?     "
                    + " AND WOL.CODEUNIQUELY = ?   ");

            // This must stay in step with the optional filter in createOrUpdateWOLForPushOrder.
            // Without it, the lookup could return a different line than the one that was updated.
            sqlStatement.append((rentalQtyAdjustmentId > 0) ? " AND WOL.RENTALQTYADJUSTMENT_ID = ?   " : " ");

            stmt = con.prepareStatement(sqlStatement.toString());

            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, gradeID);
            stmt.setLong(idx++, reasonCodeID);
            stmt.setString(idx++, codeUniquely ? "Y" : "N");

            if (rentalQtyAdjustmentId > 0) {
                stmt.setLong(idx++, rentalQtyAdjustmentId);
            }

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            // Only the id comes from the query; load() fills in the rest of the line.
            WorkOrderLine line = new WorkOrderLine(rs.getLong(1));
            this.load(line);
            return line;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Loads the work order lines of a work order for an issue push, limited to
     * one stock transfer header when one is given.
     *
     * @param parentID the work order id
     * @param sthID the stock transfer header id, or -1 for none
     * @return the loaded work order lines
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public ArrayList<WorkOrderLine> getLinesForPushNU(long parentID, long sthID) throws ServerArchipelException {

        ArrayList<WorkOrderLine> al = new ArrayList<>();
        String sqlStatement = null;

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {

            int index = 1;

            // The statement text depends on sthID, so the placeholders in it change. The binds
            // below must match it: five language ids, then sthID only when it is greater than -1,
            // then the work order id.
            sqlStatement = this.getSelectAllForIssuePush(sthID);

            stmtLoadAll = con.prepareStatement(sqlStatement);

            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Product description
            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Size description
            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Finishing Method description
            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Quality Grade description
            stmtLoadAll.setLong(index++, this.getSession().getCurrentLanguage().getID()); //Reason Code description
            if (sthID > -1) {
                stmtLoadAll.setLong(index++, sthID);
            }
            stmtLoadAll.setLong(index++, parentID);

            rs = stmtLoadAll.executeQuery();

            int idx;
            long id;

            // Columns are read strictly in select order through idx. Adding or reordering a column
            // in getSelectAllForIssuePush means changing these reads to match.
            while (rs.next()) {
                idx = 1;
                id = rs.getLong(idx++);
                WorkOrderLine workorderline = new WorkOrderLine(id);
                long workOrderID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setWorkOrder(null);
                } else {
                    workorderline.setWorkOrder(new WorkOrder(workOrderID));
                }
                workorderline.setProduct(new Product(rs.getLong(idx++)));
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                long finishingMethodID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setFinishingMethod(null);
                } else {
                    workorderline.setFinishingMethod(new FinishingMethod(finishingMethodID));
                }
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
                long reasonCodeID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorderline.setReasonCode(null);
                } else {
                    workorderline.setReasonCode(new ReasonCode(reasonCodeID));
                }
                workorderline.setQuantityOrdered(rs.getInt(idx++));
                workorderline.setCompletionDate(rs.getDate(idx++));
                workorderline.setCodeUniquely(("Y".equals(rs.getString(idx++))) ? true : false);
                workorderline.setInstructions(rs.getString(idx++));
                workorderline.setQuantityFilled(rs.getInt(idx++));
                workorderline.setQuantityPendingOrder(rs.getInt(idx++));
                workorderline.setQuantityCancelled(rs.getInt(idx++));
                workorderline.setSystemUserID(rs.getLong(idx++));
                workorderline.setTimestamp(rs.getTimestamp(idx++));

                //SUBLOADS
                workorderline.getProduct().setCode(rs.getString(idx++));

                workorderline.getProduct().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                workorderline.getSizeDefinition().setCode(rs.getString(idx++));

                workorderline.getSizeDefinition().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                // The finishing method and reason code may have been set to null above when their
                // ids were null. These sub-loads then fail for that row, and the error goes to the
                // handler, so the list stops at the rows read before it.
                workorderline.getFinishingMethod().setCode(rs.getString(idx++));

                workorderline.getFinishingMethod().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                workorderline.getRequestedGrade().setCode(rs.getString(idx++));

                workorderline.getRequestedGrade().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                workorderline.getReasonCode().setCode(rs.getString(idx++));

                workorderline.getReasonCode().addDescription(new DescriptionObject(' ', this.getSession().getCurrentLanguage(), rs.getString(idx++)));

                workorderline.getRequestedGrade().setPriority(rs.getInt(idx++));
                workorderline.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
                // These flag columns are compared by calling equals on the string, so a null value
                // ends the loop through the handler.
                workorderline.getProduct().setRecordPassiveStock(rs.getString(idx++).equals("Y"));
                workorderline.getProduct().setTypeOfMerchandise(rs.getInt(idx++));

                String stockCategoryDefect = (rs.getString(idx++));
                String prodCategoryDefect = (rs.getString(idx++));
                workorderline.getProduct().setUseGradeCategoryDefect(stockCategoryDefect.equals("Y") && prodCategoryDefect.equals("Y"));

                // The value read here overwrites the pending-order quantity read earlier. A SQL
                // null becomes -999, so callers can tell "no value" apart from zero.
                int received = rs.getInt(idx++);
                workorderline.setQuantityPendingOrder((rs.wasNull() ? -999 : received));

                // The quantity to receive is stored in the returned quantity. A SQL null becomes
                // -999 here as well.
                int toReceive = rs.getInt(idx++);
                workorderline.setQuantityReturned((rs.wasNull() ? -999 : toReceive));

                long stockTransferLineID = rs.getLong(idx++);
                // Without a stock transfer line, a placeholder with id -1 is used, so the
                // sub-fields below can still be set.
                workorderline.setPurchaseOrderLine((rs.wasNull() ? new PurchaseOrderLine(-1) : new PurchaseOrderLine(stockTransferLineID)));
                // A database value of 0 marks the item as unique.
                workorderline.getPurchaseOrderLine().setUniqueitem(rs.getInt(idx++) == 0);
                workorderline.getPurchaseOrderLine().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                workorderline.getPurchaseOrderLine().getQualityGrade().setCode(rs.getString(idx++));

                // This needs the work order to be set, which fails if the WORKORDER_ID column was
                // null.
                workorderline.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));

                long debtorID = rs.getLong(idx++);
                // Each optional customer link is kept as an object with id -1 instead of null, so
                // callers can read it without a null check.
                workorderline.getWorkOrder().getCustomer().setDebtor(new Debtor(rs.wasNull() ? -1 : debtorID));

                long masterAccountID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setMasterAccount(new MasterAccount(rs.wasNull() ? -1 : masterAccountID));

                long commonCustID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setCommonCustomer(new Customer(rs.wasNull() ? -1 : commonCustID));

                long otherCustID = rs.getLong(idx++);
                workorderline.getWorkOrder().getCustomer().setOtherCustomer(new Customer(rs.wasNull() ? -1 : otherCustID));

                al.add(workorderline);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * Counts the lines of a work order. Returns 0 if the query fails.
     */
    private int getNoWOLines(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int noLines = 0;
        try {
            String sqlStatement = "select COUNT(A.WORKORDERLINE_ID) "
                    + " from WORKORDERLINE A "
                    + " where A.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            //obtain the count
            rs.next();
            noLines = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return noLines;
    }

    /**
     * Loads only the customer and business unit of a work order. Returns null when the work order
     * does not exist.
     */
    private WorkOrder getWorkOrderMinInfo(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = new WorkOrder(workOrderID);
        try {
            String sqlStatement = "SELECT A.CUSTOMER_LINK_ID, A.BUSINESSUNIT_ID FROM WORKORDER A WHERE A.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            //obtain the info
            if (rs.next()) {
                wo.setCustomer(new Customer(rs.getLong(1)));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
            } else {
                wo = null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    /**
     * Sets the internal processing business unit for the whole work order. The number of rows
     * updated is not checked.
     */
    private void updateWorkOrderInternalBU(long workOrderID, long internalBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE WORKORDER WO SET WO.INTERNALPROCESSINGBU_ID = ? "
                    + " WHERE WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, internalBUID);
            stmt.setLong(2, workOrderID);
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

    /**
     * Sets the invoice business unit for the work order. As above, the number of rows updated is
     * not checked.
     */
    private void updateWorkOrderInvoiceBU(long workOrderID, long invoiceBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " UPDATE WORKORDER WO SET WO.INVOICEBUSINESSUNIT_ID  = ? "
                    + " WHERE WO.WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceBUID);
            stmt.setLong(2, workOrderID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Any failure while checking the module counts as the module being absent.
     */
    public boolean hasInternalCalc() {
        boolean hasInternalCalc = false;

        try {
            hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (Exception e) {
            hasInternalCalc = false;
        }

        return hasInternalCalc;

    }

    public boolean hasTrade() {
        boolean hasTrade = false;

        try {
            hasTrade = AppServer.getInstance().hasModule("TRADE");
        } catch (Exception e) {
            hasTrade = false;
        }

        return hasTrade;

    }

    /**
     * Changes only the reason code of one line, and records the user and time of the change. If
     * the id matches no line, nothing happens and no error is raised.
     */
    @Override
    public void updateReasonCode(WorkOrderLine wol) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " UPDATE WORKORDERLINE SET "
                    + " REASONCODE_ID = ?, "
                    + " WORKORDERLINE.TIMESTAMP = ?, "
                    + " WORKORDERLINE.SYSTEMUSER_ID = ? "
                    + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wol.getReasonCode().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setLong(4, wol.getID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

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

    @Override
    public ArrayList getLinesToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer,
            ArrayList arDeliveryNoteIDs, boolean loadWOLE) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            //get the garment sales history  for workorders that allow for partial invoicing
            //get the delivery notes to be invoiced

            String sqlIn = "";
            // This builds an optional IN filter from the given delivery note ids. For ids 7 and 9
            // it yields " AND PN.PACKINGNOTE_ID IN (7, 9) ". A null or empty list adds no filter,
            // so all eligible notes are taken. Each element must be a Long, or the cast fails.
            StringBuilder sb = new StringBuilder(sqlIn);
            if (arDeliveryNoteIDs != null && arDeliveryNoteIDs.size() > 0) {
                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{" AND PN.PACKINGNOTE_ID IN ("});
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                    ABSUtil.concatenateStringsToStringBuilder(sb,
                            new String[]{((Long) arDeliveryNoteIDs.get(i)).longValue() + (i == arDeliveryNoteIDs.size()
                            - 1 ? "" : ", ")});
                }
                ABSUtil.concatenateStringsToStringBuilder(sb, new String[]{") "});
            }
            sqlIn = sb.toString();

            // This query covers work orders that allow partial invoicing. It takes history rows
            // whose packing note has the given status and that are not yet on any invoice (a null
            // or 0 header counts as not invoiced), for this customer and, when a business unit is
            // given, any work order linked to it as invoice, owning or internal processing unit.
            String sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" + "               WOL.PRODUCT_LINK_ID,\n"
                    + "               WOL.SIZEDEFINITION_LINK_ID,\n"
                    + "               WOL.FINISHINGMETHOD_ID,\n"
                    + "               WOL.DISCOUNTPERCENTAGE,\n"
                    + "               WOL.SALESPRICE,\n"
                    + "               WO.WORKORDER_ID,\n"
                    + "               WO.COMPLETIONDATE,\n"
                    + "               WO.ORIGIN,\n"
                    + "               WO.DISTRIBUTIONPOINT_LINK_ID,\n"
                    + "               (SELECT DP.COSTCENTER_ID\n"
                    + "                  FROM DISTRIBUTIONPOINT DP\n"
                    + "                 WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID),\n"
                    + "               WO.WORKORDERNUMBER,\n" + "               WO.BUSINESSUNIT_ID,\n"
                    + "               WO.DISCOUNTPERCENTAGE,\n" + "               WO.DELIVERYTERM_ID,\n"
                    + "               WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, "
                    + "               GSH.GARMENTSALESHISTORY_ID,\n" + "               GSH.QUANTITY\n"
                    + "          FROM GARMENTSALESHISTORY GSH,\n" + "               WORKORDER           WO,\n"
                    + "               PACKINGNOTELINE     PNL,\n" + "               PACKINGNOTE         PN,\n"
                    + "               WORKORDERLINE       WOL\n" + "         WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n"
                    + "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n"
                    + "           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID\n"
                    + "           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n"
                    + "           AND PN.STATUS_ID = ? \n"
                    + "           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0\n"
                    + "           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0\n"
                    + "           AND WO.CUSTOMER_LINK_ID = ? \n"
                    + (invoiceBU != null
                            ? "           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR\n"
                            + "               WO.INTERNALPROCESSINGBU_ID = ?) \n" : "")
                    + "           AND WO.ALLOWPARTIALINVOICING = 'Y'\n"
                    + sqlIn + "         ORDER BY 1, 16\n"
                    + "           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

            // Parameters must be bound in placeholder order: the packing note status, the
            // customer, then the business unit three times only when the unit clause was added.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            rs = stmt.executeQuery();
            ArrayList arWol = new ArrayList();
            int billedQty = 0;
            long prevWolID = -1L;
            WorkOrderLine wol = null;
            // Rows arrive ordered by work order line id, so all rows of one line are consecutive.
            // The line object is only replaced when the id changes, and its sales history ids and
            // quantity build up across those rows.
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }
                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wol.setDiscount(rs.getDouble(idx++));
                wol.setSalesPrice(rs.getDouble(idx++));

                // The work order and its fields are rebuilt on every row. Rows of one line share
                // the same work order, so the last row's values are the ones kept.
                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(idx++));
                int origin = rs.getInt(idx++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
                // A null weight is stored as -999 rather than 0, so callers can tell a missing
                // value from a real zero. Transport costs below follow the same rule.
                double weight = rs.getDouble(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setTheoreticalWeight(weight);
                } else {
                    wol.getWorkOrder().setTheoreticalWeight(-999);
                }
                double transportCost = rs.getDouble(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setTransportCosts(transportCost);
                } else {
                    wol.getWorkOrder().setTransportCosts(-999);
                }
                long gshID = rs.getLong(idx++);
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
                // This is a running total per line. For example, three history rows of 5, 2 and 4
                // for one line give 5, then 7, then 11, and the last value set is 11. It resets on
                // the first row of each new line.
                if (prevWolID == wolID) {
                    billedQty += gshQty;
                } else {
                    billedQty = gshQty;
                }
                // Origin 6 puts the total into the filled quantity. Every other origin puts it
                // into the returned quantity, so only one of the two is set for a line.
                if (origin == 6) {
                    wol.setQuantityFilled(billedQty);
                } else {
                    wol.setQuantityReturned(billedQty);
                }
                wol.setAllEmblems(null);
                prevWolID = wolID;
                // The same line object is seen once per history row, but it is added to the result
                // only once, on its first row.
                if (!arWol.contains(wol)) {
                    arWol.add(wol);
                }
            }
            // The first statement is closed here because the variables are reused for the second
            // query. The finally block only sees the last pair.
            rs.close();
            stmt.close();

            //get the garment sales history  for workorders that do not allow for partial invoicing
            //get the delivery notes to be invoiced
            String sqlIn2 = "";
            // This is the same IN filter as above, but on the packing note line's column, because
            // this query has no PN alias in its outer FROM.
            StringBuilder sb2 = new StringBuilder(sqlIn2);
            if (arDeliveryNoteIDs != null && arDeliveryNoteIDs.size() > 0) {
                ABSUtil.concatenateStringsToStringBuilder(sb2, new String[]{" AND PNL.PACKINGNOTE_ID IN ("});
                for (int i = 0; i < arDeliveryNoteIDs.size(); i++) {
                    ABSUtil.concatenateStringsToStringBuilder(sb2,
                            new String[]{((Long) arDeliveryNoteIDs.get(i)).longValue() + (i == arDeliveryNoteIDs.size()
                            - 1 ? "" : ", ")});
                }
                ABSUtil.concatenateStringsToStringBuilder(sb2, new String[]{") "});
            }
            sqlIn2 = sb2.toString();

            // This query covers work orders that do not allow partial invoicing. It also requires
            // the work order itself to be uninvoiced and in the given work order status. The NOT
            // EXISTS keeps a row unless its packing note exists with a status other than the bound
            // one.
            sqlStatement = "SELECT WOL.WORKORDERLINE_ID, \n" + "                     WOL.PRODUCT_LINK_ID, \n"
                    + "                     WOL.SIZEDEFINITION_LINK_ID, \n"
                    + "                     WOL.FINISHINGMETHOD_ID, \n"
                    + "                     WOL.DISCOUNTPERCENTAGE, \n"
                    + "                     WOL.SALESPRICE, \n" + "                     WO.WORKORDER_ID, \n"
                    + "                     WO.COMPLETIONDATE, \n" + "                     WO.ORIGIN, \n"
                    + "                     WO.DISTRIBUTIONPOINT_LINK_ID, \n"
                    + "                     (SELECT DP.COSTCENTER_ID \n"
                    + "                        FROM DISTRIBUTIONPOINT DP \n"
                    + "                       WHERE DP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID), \n"
                    + "                     WO.WORKORDERNUMBER, \n"
                    + "                     WO.BUSINESSUNIT_ID, \n"
                    + "                     WO.DISCOUNTPERCENTAGE, \n"
                    + "                     WO.DELIVERYTERM_ID,\n" + "                     WO.THEORETICALWEIGHT, WO.TRANSPORTCOSTS, "
                    + "                     GSH.GARMENTSALESHISTORY_ID, \n" + "                     GSH.QUANTITY \n"
                    + "                FROM GARMENTSALESHISTORY GSH, \n"
                    + "                     WORKORDER           WO, \n"
                    + "                     PACKINGNOTELINE     PNL, \n"
                    + "                     WORKORDERLINE       WOL \n"
                    + "               WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n"
                    + "                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID \n"
                    + "                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID \n"
                    + "                 AND NOT EXISTS \n"
                    + "               (SELECT PN.PACKINGNOTE_ID \n"
                    + "                        FROM PACKINGNOTE PN \n"
                    + "                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID \n"
                    + "                         AND PN.STATUS_ID <> ?) "
                    + "\n" + "                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 \n"
                    + "                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 \n"
                    + "                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 " + "\n"
                    + "                 AND WO.CUSTOMER_LINK_ID = ?  " + "\n"
                    + (invoiceBU != null
                            ? "                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR \n"
                            + "                     WO.INTERNALPROCESSINGBU_ID = ?) " + "\n" : "")
                    + "                 AND WO.STATUS_ID = ?  \n"
                    + "                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" + sqlIn2
                    + "               ORDER BY 1, 16 " + "\n"
                    + "                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID";

            // The binding order matches the first query, plus the work order status as the final
            // parameter, because that clause comes after the optional unit clause.
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", this.getSession().getLocale()));
            stmt.setLong(index++, customer.getID());
            if (invoiceBU != null) {
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
                stmt.setLong(index++, invoiceBU.getID());
            }
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));
            rs = stmt.executeQuery();
            // The running total state is reset so the first row of this query starts a new line.
            // Results are appended to the same list as the first query.
            billedQty = 0;
            prevWolID = -1;
            wol = null;
            while (rs.next()) {
                int idx = 1;
                long wolID = rs.getLong(idx++);
                if (wolID != prevWolID) {
                    wol = new WorkOrderLine(wolID);
                }

                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                wol.setDiscount(rs.getDouble(idx++));
                wol.setSalesPrice(rs.getDouble(idx++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
                wol.getWorkOrder().setCompletionDate(rs.getDate(idx++));
                int origin = rs.getInt(idx++);
                wol.getWorkOrder().setOrigin(origin);
                wol.getWorkOrder().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                wol.getWorkOrder().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
                wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
                wol.getWorkOrder().setCustomer(customer);
                wol.getWorkOrder().setInvoiceBusinessUnit(invoiceBU);
                wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                wol.getWorkOrder().setDiscountPercentage(rs.getDouble(idx++));
                wol.getWorkOrder().setDeliveryTerms(new DeliveryTerm(rs.getLong(idx++)));
                double weight = rs.getDouble(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setTheoreticalWeight(weight);
                } else {
                    wol.getWorkOrder().setTheoreticalWeight(-999);
                }
                double transportCost = rs.getDouble(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setTransportCosts(transportCost);
                } else {
                    wol.getWorkOrder().setTransportCosts(-999);
                }
                long gshID = rs.getLong(idx++);
                wol.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));
                int gshQty = rs.getInt(idx++);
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
            // When loadWOLE is set, the collected lines are passed on to load their emblems, and
            // that result is returned in place of this list.
            if (loadWOLE) {
                return getLinesWithEmblemsAttachedToInvoiceForSalesOrder(invoiceBU, customer, arDeliveryNoteIDs, arWol);
            }
            return arWol;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Adds delivered, not yet invoiced emblems to the work order lines the caller passes in, and
	 * returns that same list. The first pass covers work orders that allow partial invoicing and
	 * picks up any delivery note with the given status. The second pass covers work orders
	 * invoiced only as a whole and requires the work order itself to be at its status. Both
	 * queries lock the sales-history rows FOR UPDATE, so they must run inside the caller's
	 * transaction until the invoice is written. On any error the error is handled and null is
	 * returned.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getLinesWithEmblemsAttachedToInvoiceForSalesOrder(BusinessUnit invoiceBU, Customer customer, ArrayList arDeliveryNoteIDs, ArrayList arWorkOrderLines) throws ServerArchipelException {
		Connection       con       = Transaction.getConnection();
		PreparedStatement stmt      = null;
		ResultSet         rs        = null;
		Iterator          it        = null;

		try {
			String     sqlIn   = "";
			String     sqlStatement;
			StringBuilder sb = new StringBuilder(sqlIn);
			// Narrows to the given delivery notes. IDs are cast to Long and written directly into
			// the SQL text. A null or empty list means no delivery-note filter at all.
			if ((arDeliveryNoteIDs != null) && (arDeliveryNoteIDs.size() > 0)) {
				ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { " AND PN.PACKINGNOTE_ID IN (" });
				for (int i = 0; i < arDeliveryNoteIDs.size(); i++)
					ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { "" + ((Long) arDeliveryNoteIDs.get(i)).longValue() + ((i == arDeliveryNoteIDs.size() - 1) ? "" : ", ") });
				ABSUtil.concatenateStringsToStringBuilder(sb, new String[] { ") " });
			}
			sqlIn = sb.toString();
			WorkOrderLine wol = null;
			WorkOrderLineEmblem wole;
			long prevWolID    = -1, prevWolEmbID = -1;
			int billedQty = 0;

			//retrieve delivered emblems of work orders that allow partial invoicing
			sqlStatement = new StringBuilder( "SELECT WOL.WORKORDERLINE_ID, " 
						   + "\n               WOLE.WORKORDERLINEEMBLEM_ID, " 
						   + "\n               WOLE.PRODUCT_ID, " 
						   + "\n               WOLE.SIZEDEFINITION_ID, " 
						   + "\n               WOLE.SALESPRICE,  " 
						   + "\n               GSH.GARMENTSALESHISTORY_ID,  " 
						   + "\n               GSH.QUANTITY " 
						   + "\n          FROM WORKORDERLINEEMBLEM WOLE, " 
						   + "\n               GARMENTSALESHISTORY GSH, " 
						   + "\n               WORKORDER           WO, " 
						   + "\n               PACKINGNOTELINE     PNL, " 
						   + "\n               PACKINGNOTE         PN, " 
						   + "\n               WORKORDERLINE       WOL " 
						   + "\n         WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID " 
						   + "\n           AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " 
						   + "\n           AND WO.WORKORDER_ID = WOL.WORKORDER_ID " 
						   + "\n           AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID " 
						   + "\n           AND PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID  " 
						   + "\n           AND PN.STATUS_ID = ?  " 
						   + "\n           AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n           AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n           AND NVL(WO.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n           AND WO.CUSTOMER_LINK_ID = ?  " 
						   + (invoiceBU != null ? "\n           AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ? ) " : "")
						   + "\n           AND WO.ALLOWPARTIALINVOICING = 'Y' \n" 
						   + sqlIn 
						   + "         ORDER BY 1, 2 " 
						   + "\n           FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order must follow the placeholders: packing-note status, customer, then the
			// three business-unit slots only when invoiceBU is set.
			stmt.setLong(index++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
			stmt.setLong(index++, customer.getID());

			// The same unit is bound three times, because the work order matches if it is the
			// invoicing, owning or internal-processing unit.
			if (invoiceBU != null) {
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
				stmt.setLong(index++, invoiceBU.getID());
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				long wolID = rs.getLong(idx++);
				// A new WorkOrderLine is built only when the line ID changes. This works because
				// rows come sorted by line ID first.
				if (wolID != prevWolID) {
					wol = new WorkOrderLine(wolID);
				}
				wole = new WorkOrderLineEmblem(rs.getLong(idx++));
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

				// The sales price and product come from the emblem row, so they are the same on
				// every history row of that emblem.
				wole.setSalesPrice(rs.getDouble(idx++));
				long gshID = rs.getLong(idx++);
				wole.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));

				int gshQty = rs.getInt(idx++);
				// Rows are ordered by line ID and then by emblem ID, so all history rows for one
				// emblem come one after another. Consecutive rows for the same emblem add to a
				// running total, and a new emblem restarts it. For example, quantities of 4 and 6
				// for one emblem give 4 on the first row and 10 on the second. Changing the ORDER
				// BY breaks this sum.
				if ((prevWolID == wolID) && (prevWolEmbID == woleID))
					billedQty += gshQty;
				else
					billedQty = gshQty;
				// Each row creates a new emblem object, so the last row for an emblem carries the
				// full running total and replaces the earlier ones in the caller's list.
				wole.setQtyIssued(billedQty);

				// Only lines already in arWorkOrderLines are filled in. Delivered emblems whose
				// line is not in that list are read and locked but not returned. Matching relies
				// on WorkOrderLine equality by contains/indexOf.
				if (arWorkOrderLines.contains(wol)) {
					// Replacing an emblem that is already on the caller's line keeps the
					// sales-history IDs it collected in earlier rows or calls. The new emblem
					// object gets all of them, so the caller's list ends up holding every history
					// row that has to be linked to the invoice.
					if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
						//carry the sales history ids of the already existent emblem over and replace it
						ArrayList allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
						it = allEmblems.iterator();
						while (it.hasNext()) {
							WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
							if (emb.getID() == wole.getID()) {
								for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++) {
									wole.getGarmentSalesHistoryIDs().add( (Long) emb.getGarmentSalesHistoryIDs().get(i));
								}
								int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
								((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
							}

						}
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
					}
					else {
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
					}
				}

				prevWolID = wolID;
				prevWolEmbID = woleID;
			}
			rs.close();
			stmt.close();
			// The second query filters on PNL rather than PN, because PN only appears inside the
			// NOT EXISTS subquery.
			String sqlIn1     = "";
			StringBuilder sb1 = new StringBuilder(sqlIn1);
			if ((arDeliveryNoteIDs != null) && (arDeliveryNoteIDs.size() > 0)) {
				ABSUtil.concatenateStringsToStringBuilder(sb1, new String[] { " AND PNL.PACKINGNOTE_ID IN (" });
				for (int i = 0; i < arDeliveryNoteIDs.size(); i++)
					ABSUtil.concatenateStringsToStringBuilder(sb1, new String[] { "" + ((Long) arDeliveryNoteIDs.get(i)).longValue() + (i == arDeliveryNoteIDs.size() - 1 ? "" : ", ") });
				ABSUtil.concatenateStringsToStringBuilder(sb1, new String[] { ") " });
			}
			sqlIn1 = sb1.toString();

			//retrieve delivered emblems of work orders that are invoiced only as a whole
			sqlStatement = new StringBuilder("SELECT WOL.WORKORDERLINE_ID, " 
						   + "\n                     WOLE.WORKORDERLINEEMBLEM_ID, " 
						   + "\n                     WOLE.PRODUCT_ID, " 
						   + "\n                     WOLE.SIZEDEFINITION_ID, " 
						   + "\n                     WOLE.SALESPRICE,  " 
						   + "\n                     GSH.GARMENTSALESHISTORY_ID,  " 
						   + "\n                     GSH.QUANTITY " 
						   + "\n                FROM GARMENTSALESHISTORY GSH, " 
						   + "\n                     WORKORDER           WO, " 
						   + "\n                     PACKINGNOTELINE     PNL, " 
						   + "\n                     WORKORDERLINE       WOL, " 
						   + "\n                     WORKORDERLINEEMBLEM WOLE " 
						   + "\n               WHERE WOLE.WORKORDERLINEEMBLEM_ID = GSH.WORKORDERLINEEMBLEM_ID " 
						   + "\n                 AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " 
						   + "\n                 AND WO.WORKORDER_ID = WOL.WORKORDER_ID " 
						   + "\n                 AND GSH.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID " 
						   + "\n                 AND NOT EXISTS " 
						   + "\n               (SELECT PN.PACKINGNOTE_ID " 
						   + "\n                        FROM PACKINGNOTE PN " 
						   + "\n                       WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " 
						   + "\n                         AND PN.STATUS_ID <> ?)  " 
						   + "\n                 AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n                 AND NVL(PNL.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n                 AND NVL(WO.INVOICEHEADER_ID, 0) = 0 " 
						   + "\n                 AND WO.CUSTOMER_LINK_ID = ?  " 
						   + (invoiceBU != null ? "\n                 AND (WO.INVOICEBUSINESSUNIT_ID = ? OR WO.BUSINESSUNIT_ID = ? OR WO.INTERNALPROCESSINGBU_ID = ?) " : "")
						   + "\n                 AND WO.STATUS_ID = ?  " 
						   + "\n                 AND WO.ALLOWPARTIALINVOICING = 'N' \n" 
						   + sqlIn1 
						   + "               ORDER BY 1, 2 "
						   + "\n                 FOR UPDATE OF GSH.GARMENTSALESHISTORY_ID").toString();

			stmt = con.prepareStatement(sqlStatement);
			int index1 = 1;
			stmt.setLong(index1++, AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale()));
			stmt.setLong(index1++, customer.getID());
			if (invoiceBU != null) {
				stmt.setLong(index1++, invoiceBU.getID());
				stmt.setLong(index1++, invoiceBU.getID());
				stmt.setLong(index1++, invoiceBU.getID());
			}
			// The work-order status is bound last because its placeholder comes after the optional
			// business-unit ones.
			stmt.setLong(index1++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
			rs = stmt.executeQuery();
			// Clears the grouping state so the first row of the second query does not continue a
			// total from the first query.
			wol = null;
			wole = null;
			prevWolID = -1;
			prevWolEmbID = -1;
			billedQty = 0;
			while (rs.next()) {
				int idx = 1;
				long wolID = rs.getLong(idx++);
				if (wolID != prevWolID) {
					wol = new WorkOrderLine(wolID);
				}
				wole = new WorkOrderLineEmblem(rs.getLong(idx++));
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
				wole.getGarmentSalesHistoryIDs().add(Long.valueOf(gshID));

				int gshQty = rs.getInt(idx++);
				if ((prevWolID == wolID) && (prevWolEmbID == woleID))
					billedQty += gshQty;
				else
					billedQty = gshQty;
				wole.setQtyIssued(billedQty);

				if (arWorkOrderLines.contains(wol)) {
					if (((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().contains(wole)) {
						//carry the sales history ids of the already existent emblem over and replace it
						ArrayList allEmblems = new ArrayList();

						allEmblems = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems();
						it = allEmblems.iterator();
						while (it.hasNext()) {
							WorkOrderLineEmblem emb = (WorkOrderLineEmblem) it.next();
							if (emb.getID() == wole.getID()) {
								for (int i = 0; i < emb.getGarmentSalesHistoryIDs().size(); i++) {
									wole.getGarmentSalesHistoryIDs().add( (Long) emb.getGarmentSalesHistoryIDs().get(i));
								}
								int pos = ((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().indexOf(wole);
								((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().set(pos, wole);
							}
						}
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).setAllEmblems(allEmblems);
					}
					else {
						((WorkOrderLine) arWorkOrderLines.get(arWorkOrderLines.indexOf(wol))).getAllEmblems().add(wole);
					}
				}
				prevWolID = wolID;
				prevWolEmbID = woleID;
			}
			return arWorkOrderLines;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns true if at least one modification row exists for the line. Errors are handled and
	 * reported as false.
	 */
	@Override
	public boolean existsWorkOrderLineModification(long workOrderLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			final String sqlStatement = "select 1 " +
									"from workorderlinemodification wom " + 
			                        "  where wom.workorderline_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return true;
	}

	/**
	 * Links a purchase request to every open line and emblem that has reservations against the
	 * given stock reservation and has no usable purchase order covering it. Returns the number of
	 * rows inserted across both passes. After an error, it still returns the count inserted so
	 * far.
	 */
	@Override
	public int updateWOLPurchaseRequest(long stockReservationPerGradeID, long purchaseRequestID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtSel = null;
		PreparedStatement stmtIns = null;
		ResultSet rs = null;
		int linesInserted = 0;

		try {
			// The "PO" 40 and 50 statuses are the purchase-order states that count as not
			// blocking, for example a completed or cancelled order. The "WO" 10, 20 and 25
			// statuses are the work-order states that still accept purchase requests.
			long statusIDPOCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
			long statusIDPOCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());

			long statusIDWONew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
			long statusIDWOInProgress = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
			long statusIDWOInProgressPrio = AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());
			
			//retrieve workorder lines without attached purchase orders or with fully completed purchase orders or nonreceived/non delivered purchase orders
			String sqlStatement = "select wol.workorderline_id, sum(wolr.quantity) " +
								  "  from workorder wo, workorderline wol " + 
								  "  left outer join purchaseorderline pol " +
								  "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
								  "       on pol.purchaseorderline_id in " +
								  "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), " +
								  " workorderlinereservation wolr " +
								  " where wo.workorder_id = wol.workorder_id " +
								  "   and wol.workorderline_id = wolr.workorderline_id " +
								  "   and wolr.stockreservationpergrade_id = ? " +
								  "  and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled " +
								  "   and wo.deliverfrom = 2 " +
								  "   and wo.status_id in (?, ?, ?) " +
								  "   and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0 " +
								  "       or po.status_id in (?, ?) " + 
								  "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
								  "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) " +
								  "   group by wol.workorderline_id";

			// Bind order follows the SQL: reservation, three work-order statuses, then two
			// purchase-order statuses.
			stmtSel = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmtSel.setLong(idx++, stockReservationPerGradeID);
			stmtSel.setLong(idx++, statusIDWONew);
			stmtSel.setLong(idx++, statusIDWOInProgress);
			stmtSel.setLong(idx++, statusIDWOInProgressPrio);
			stmtSel.setLong(idx++, statusIDPOCompleted);
			stmtSel.setLong(idx++, statusIDPOCancelled);
			
			rs = stmtSel.executeQuery();
			stmtIns = con.prepareStatement(INSERT_WOLPR);
			while (rs.next()) {
				// Each inserted row gets its own sequence value. The quantity stored is the summed
				// reservation quantity for the line, and the fifth column always starts at 0.
				stmtIns.setLong(1, getSequenceNextVal("SEQ_WORKORDERLINEPURCHREQ"));
				stmtIns.setLong(2, rs.getLong(1));
				stmtIns.setLong(3, purchaseRequestID);
				stmtIns.setInt(4, rs.getInt(2));
				stmtIns.setInt(5, 0);
				stmtIns.setLong(6, getSysUserID());
				stmtIns.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
				stmtIns.execute();
				linesInserted++;
			}
			// The first pass's statements are closed before the variables are reused. Otherwise
			// the finally block would close only the second pair.
			DbUtils.close(rs);
			if (stmtSel != null)
				stmtSel.close();
			if (stmtIns != null)
				stmtIns.close();

			//retrieve workorder emblem lines without attached purchase orders or with fully completed purchase orders or nonreceived/non delivered purchase orders
			sqlStatement = "select wole.workorderlineemblem_id, sum(woler.quantity) " +
								  "  from workorder wo, workorderline wol " + 
								  "  left outer join purchaseorderline pol " +
								  "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
								  "       on pol.purchaseorderline_id in " +
								  "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), " +
								  " workorderlineemblemreservation woler, workorderlineemblem wole " +
								  " where wo.workorder_id = wol.workorder_id " +
								  "   and wol.workorderline_id = wole.workorderline_id " +
								  "   and wole.workorderlineemblem_id = woler.workorderlineemblem_id " +
								  "   and woler.stockreservationpergrade_id = ? " +
								  "   and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled " +
								  "   and wo.deliverfrom = 2 " +
								  "   and wo.status_id in (?, ?, ?) " +
								  "   and ((select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0 " +
								  "       or po.status_id in (?, ?) " + 
								  "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
								  "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) " +
								  "   group by wole.workorderlineemblem_id";

			// Same filter as the first pass, but grouped per emblem and summing emblem
			// reservations.
			stmtSel = con.prepareStatement(sqlStatement);
			idx = 1;
			stmtSel.setLong(idx++, stockReservationPerGradeID);
			stmtSel.setLong(idx++, statusIDWONew);
			stmtSel.setLong(idx++, statusIDWOInProgress);
			stmtSel.setLong(idx++, statusIDWOInProgressPrio);
			stmtSel.setLong(idx++, statusIDPOCompleted);
			stmtSel.setLong(idx++, statusIDPOCancelled);
			
			rs = stmtSel.executeQuery();
			stmtIns = con.prepareStatement(INSERT_WOLEPR);
			while (rs.next()) {
				stmtIns.setLong(1, getSequenceNextVal("SEQ_WORKORDERLINEEMBPURCHREQ"));
				stmtIns.setLong(2, rs.getLong(1));
				stmtIns.setLong(3, purchaseRequestID);
				stmtIns.setInt(4, rs.getInt(2));
				stmtIns.setInt(5, 0);
				stmtIns.setLong(6, getSysUserID());
				stmtIns.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
				stmtIns.execute();
				linesInserted++;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// Errors raised while closing are handled here, so the count is still returned.
			try {
				DbUtils.close(rs);
				if (stmtSel != null)
					stmtSel.close();
				if (stmtIns != null)
					stmtIns.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		
		return linesInserted;
	}

    /**
     * Copies every work order line tied to the purchase request onto the purchase order line,
     * first plain lines, then emblem lines, in one transaction.
     */
    @Override
    public void updateWOLPurchaseOrderLine(long purchaseRequestID, long purchaseOrderLineID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            Timestamp today = new Timestamp(System.currentTimeMillis());

            // Insert-select: one row per workorderlinepurchreq row of the request, so a request
            // with no linked lines inserts nothing and raises no error.
            String sqlStatement = "insert into workorderlinepurchordline(workorderlinepurchordline_id, workorderline_id, purchaseorderline_id, qtyorderedstock, qtyordereddirectissue, systemuser_id, timestamp) "
                    + "  (select seq_workorderlinepurchordline.nextval, "
                    + "          wolpr.workorderline_id, "
                    + "          ?, "
                    + "          wolpr.requestedstock, "
                    + "          0, "
                    + "          ?, "
                    + "          ? "
                    + "     from workorderlinepurchreq wolpr "
                    + "    where wolpr.purchaserequest_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseOrderLineID);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, today);
            stmt.setLong(4, purchaseRequestID);
            stmt.executeUpdate();
            // Closed here because stmt is reassigned below; the finally block only sees the second
            // statement.
            DbUtils.close(stmt);

            // Emblem rows store NULL for the direct-issue quantity, while plain lines store 0 for
            // it.
            sqlStatement = "insert into workorderlineemblempoline(workorderlineemblempoline_id, workorderlineemblem_id, purchaseorderline_id, qtyorderedstock, qtyordereddirectissue, systemuser_id, timestamp) "
                    + "  (select seq_workorderlineemblempoline.nextval, "
                    + "          wolepr.workorderlineemblem_id, "
                    + "          ?, "
                    + "          wolepr.requestedstock, "
                    + "          ?, "
                    + "          ?, "
                    + "          ? "
                    + "     from workorderlineembpurchreq wolepr "
                    + "    where wolepr.purchaserequest_id = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseOrderLineID);
            // Types.NUMERIC matches the numeric column; setNull needs the SQL type.
            stmt.setNull(2, Types.NUMERIC);
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(4, today);
            stmt.setLong(5, purchaseRequestID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * True when at least one work order line on the request is coded uniquely ('Y').
     */
    @Override
    public boolean existsUniqueWorkOrderLineForPR(long purchaseRequestID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(1) "
                    + "from workorderlinepurchreq wolpr, workorderline wol "
                    + "where wolpr.workorderline_id = wol.workorderline_id "
                    + "and wol.codeuniquely = 'Y' "
                    + "and wolpr.purchaserequest_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, purchaseRequestID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int i = rs.getInt(1);

                if (i > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Returns the quantity still to pick: the view's quantity minus what open pick lists already
     * hold for this line, stock type, grade and reservation.
     */
    @Override
    public int getDifferenceToPickForWorkOrderLine(long workOrderLineID, int stockType, long qgId, long srpgId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int toBePicked = 0;

        try {
            // Each open pick line origin counts toPick minus issued, cancelled and
            // pick-list-cancelled; nvl yields 0 when none match, so the full quantity is returned.
            String sqlStatement = "select t.QUANTITY - "
                    + "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) "
                    + "          from picklist pl, picklistline pll, picklistlineorigin plo "
                    + "         where pll.picklist_id = pl.picklist_id "
                    + "           and plo.picklistline_id = pll.picklistline_id "
                    + "           and plo.baselinetype = t.origin "
                    + "           and plo.baselinetable = ? "
                    + "           and plo.baselinetable_link_id = t.workorderline_id "
                    + "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?)) "
                    + "           and pll.stocktype = t.STOCKTYPE "
                    + "           and pll.stockreservationpergrade_id = t.STOCKRESERVATIONPERGRADE_ID) "
                    + "  from v_createpicklist t "
                    + " where t.workorderline_id = ? "
                    + " and t.STOCKTYPE = ? "
                    + " and t.QUALITYGRADE_ID = ? "
                    + " and t.STOCKRESERVATIONPERGRADE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Bind order must follow the placeholders: the subquery's four values come first, then
            // the four outer filters.
            stmt.setString(index++, "WORKORDERLINE");
            stmt.setString(index++, "PL");
            // Pick lists in status codes 40 or 60 of type PL are left out of the subtraction.
            stmt.setString(index++, "40");
            stmt.setString(index++, "60");
            stmt.setLong(index++, workOrderLineID);
            stmt.setInt(index++, stockType);
            stmt.setLong(index++, qgId);
            stmt.setLong(index++, srpgId);

            rs = stmt.executeQuery();

            // No row in v_createpicklist for these keys leaves the result at 0.
            if (rs.next()) {
                toBePicked = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return toBePicked;
    }

    /**
     * Returns IDs matching the criteria, or all lines when the criteria give no WHERE clause; null
     * only if the handler returns after a failure.
     */
    @Override
    public ArrayList<Long> getWorkOrderLineIDs(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> result = null;

        try {
            String sqlStatement = "SELECT WORKORDERLINE_ID\n"
                    + "  FROM WORKORDERLINE A\n"
                    + " WHERE 0 = 0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when a WHERE clause was added, so the placeholder count
            // matches the SQL.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            result = new ArrayList<Long>();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;

    }

    // Sets the line's executedby to the highest value of its modifications or of its product size
    private void updateWorkOrderLineExecutedBy(long workOrderlineID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Fallback used when the select returns nothing usable.
            int execBy = 1;
            StringBuilder sbExec = new StringBuilder();
            // The IDs are concatenated into the SQL rather than bound; they are longs, so only
            // digits reach the text.
            sbExec
                    .append("(select nvl(max(m.executedby), 1)  ")
                    .append("  from workorderlinemodification wolm, modification m  ")
                    .append("  where  wolm.workorderline_id =   ")
                    .append(workOrderlineID + "")
                    .append("   and m.modification_id = wolm.modification_id) ")
                    .append(" ")
                    .append("union ")
                    .append("( ")
                    .append(" select decode ( ps.executedby, 0 , greatest (sd.executedby, 1),  ps.executedby ) ")
                    .append(" from workorderline wol, productsize ps, sizedefinition sd ")
                    .append(" where wol.product_link_id=ps.product_id ")
                    .append(" and ps.sizedefinition_id=wol.sizedefinition_link_id  ")
                    .append(" and ps.sizedefinition_id=sd.sizedefinition_id ")
                    .append(" and wol.workorderline_id =   ")
                    .append(workOrderlineID + "")
                    .append(" ) ")
                    .append("order by 1 desc ");

            String sqlExec = sbExec.toString();

            // Non-numeric or missing results fall back to 1.
            execBy = ABSUtil.toInt(
                    selectOneColumnGeneric(Transaction.getConnection(), sqlExec), 1);

               String sqlStatement = " update workorderline wolupd "
                       + "   set wolupd.executedby = ? "
                       + " where wolupd.workorderline_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, execBy);
            stmt.setLong(2, workOrderlineID);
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

    /**
     * Checks purchase links for one order, one line, or both; a negative woID or wolID drops that
     * filter, so both negative scans all lines.
     */
    @Override
    public boolean linkedToPurchReqOrPurchOrder(long woID, long wolID,
            boolean checkPRLink,
            boolean checkPOLink,
            boolean checkBoth)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = new StringBuilder(
                    "select max(nvl(wol.purchaseorderline_id, 0)), "
                    + " max(nvl(wol.purchaserequest_id, 0)) "
                    + " from workorderline wol, workorder wo "
                    + " where wo.workorder_id = wol.workorder_id ")
                    .append(woID >= 0 ? " and wo.workorder_id = ? " : "")
                    .append(wolID >= 0 ? " and wol.workorderline_id = ?" : "")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            if (woID >= 0) {
                stmt.setLong(i++, woID);
            }

            if (wolID >= 0) {
                stmt.setLong(i++, wolID);
            }

            rs = stmt.executeQuery();

            if (rs.next()) {
                // checkBoth needs a PO link and a PR link together; otherwise PO is checked before
                // PR, each only when its flag is set.
                if (!checkBoth) {
                    if (checkPOLink && rs.getLong(1) != 0) {
                        return true;
                    } else if (checkPRLink && rs.getLong(2) != 0) {
                        return true;
                    }
                } else // check BOTH
                 if (rs.getLong(1) != 0 && rs.getLong(2) != 0) {
                        return true;
                    }
            }

            // Closed before reuse because rs and stmt are reassigned; an exception before here
            // leaves them to the finally block.
            rs.close();
            stmt.close();

            // Second pass looks at the link tables instead; unlike the first pass it returns one
            // row per line and only the first row is examined.
            sqlStatement = new StringBuilder(
                    "select (select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), "
                    + " (select count(1) from workorderlinepurchreq wolpr where wolpr.workorderline_id = wol.workorderline_id) "
                    + " from workorderline wol, workorder wo "
                    + " where wo.workorder_id = wol.workorder_id ")
                    .append(woID >= 0 ? " and wo.workorder_id = ? " : "")
                    .append(wolID >= 0 ? " and wol.workorderline_id = ?" : "")
                    .toString();

            stmt = con.prepareStatement(sqlStatement);

            i = 1;
            if (woID >= 0) {
                stmt.setLong(i++, woID);
            }

            if (wolID >= 0) {
                stmt.setLong(i++, wolID);
            }

            rs = stmt.executeQuery();

            if (rs.next()) {
                if (!checkBoth) {
                    if (checkPOLink && rs.getLong(1) != 0) {
                        return true;
                    } else if (checkPRLink && rs.getLong(2) != 0) {
                        return true;
                    }
                } else // check BOTH
                 if (rs.getLong(1) != 0 && rs.getLong(2) != 0) {
                        return true;
                    }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Finds the line on the work order for this product, size, unique-coding flag and grade whose
     * reason code equals the order's; null when none.
     */
    @Override
    public WorkOrderLine getWOLForCancelPO(long workOrderID, long productID, long sizeDefinitionID,
            boolean codeUniquely, long qualityGradeID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrderLine wol = null;

        try {
            String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED " +
            " FROM WORKORDERLINE WOL, WORKORDER WO " +
            " WHERE " +
            " WOL.WORKORDER_ID = ? " +
            " AND WOL.PRODUCT_LINK_ID = ? " +
            " AND WOL.SIZEDEFINITION_LINK_ID = ? " +
            " AND WOL.REASONCODE_ID = WO.REASONCODE_ID " +
            " AND WOL.WORKORDER_ID=WO.WORKORDER_ID " +
            " AND WOL.CODEUNIQUELY =? " +
            " AND WOL.REQUESTEDGRADE_ID = ?\t";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setString(idx++, codeUniquely ? "Y" : "N");
            stmt.setLong(idx++, qualityGradeID);
            rs = stmt.executeQuery();

            // Only the first matching row is used if several match.
            if (rs.next()) {
                wol = new WorkOrderLine();
                int index = 1;
                wol.setID(rs.getLong(index++));
                wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
                wol.setQuantityOrdered(rs.getInt(index++));
                wol.setQuantityFilled(rs.getInt(index++));
                wol.setQuantityCancelled(rs.getInt(index++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wol;
    }

    /**
     * Returns the customer activity's internal processing unit, or its process unit when that is
     * null; -1 when no customer activity matches.
     */
    @Override
    public long getProcessingBusinessUnitForWOL(long workOrderLineID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long buID = -1;

        try {
            String sqlStatement = " SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID) " +
            " FROM WORKORDERLINE WOL, WORKORDER WO, CUSTOMER C, PRODUCT P, " +
            "      PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA " +
            " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
            " AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
            " AND C.CUSTOMER_ID = CA.CUSTOMER_ID " +
            " AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " +
            " AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
            " AND PG.ACTIVITY_ID = A.ACTIVITY_ID " +
            " AND A.ACTIVITY_ID = CA.ACTIVITY_ID " +
            " AND WOL.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                buID = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return buID;
    }

    /**
     * Prewash flag for a new line: customer product list value when one exists, else the product's
     * ALLOWPREWASH, defaulting to 0.
     */
    @Override
    public int calculateWOLPrewash(long woOrigin, Date wolExpectedDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
            throws ServerArchipelException {
        int wolPrewash = 0;
        int productPrewash = 0;
        int prewashForGarments = AppServer.getIntSettingValue("PREWASHFORGARMENTS");
        boolean isPrewashForGarmentsDefault = AppServer.getInstance()
                .isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS");
        if (customerID > 0) { // customer present
            ProductListPerCustomer plpc = null;
            // With a customer, prewash is off outright when the setting is 0 and explicitly set,
            // not just a default.
            if (prewashForGarments == 0 && !isPrewashForGarmentsDefault) {
                return wolPrewash;
            }
            try {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(wolExpectedDate, customerID, productID,
                        sizeDefinitionID, finishingMethodID, -1, false, true);
                if (plpc != null) {
                    wolPrewash = plpc.getAllowPreWash();
                } else {
                    productPrewash = ABSUtil.toInt(HelperService.getObjectByCode("PRODUCT", "ALLOWPREWASH", 1,
                            new String[]{"PRODUCT_ID"}, new Long[]{productID}), 0);
                    return productPrewash;
                }
            } catch (ServerArchipelException e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }
        } else { // no customer
            productPrewash = ABSUtil.toInt(HelperService.getObjectByCode("PRODUCT", "ALLOWPREWASH", 1,
                    new String[]{"PRODUCT_ID"}, new Long[]{productID}), 0);
            return productPrewash;
        }
        return wolPrewash;
    }

    /**
     * Sum of back-ordered quantity; SUM over no rows is NULL, which getLong reads as 0.
     */
    @Override
    public long getBackOrderQtyForWOL(long wolID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long backOrderQty = 0;
        try {
            String sqlStatement = "SELECT SUM(bo.quantity) "
                    + "FROM backorderwol bo "
                    + "WHERE bo.workorderline_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wolID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                backOrderQty = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return backOrderQty;
    }

    /**
     * Linked when any back order of the line has an execution that has a requisition.
     */
    @Override
    public boolean isWOLLinkedToPurchaseRequisition(long workOrderLineID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean linked = false;

        try {
            String sqlStatement = " SELECT COUNT(1) \n"
                    + "  FROM BACKORDERWOL            BO, \n"
                    + "       BACKORDEREXECUTIONWOL   BOE, \n"
                    + "       BACKORDERREQUISITIONWOL BOR \n"
                    + " WHERE BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID \n"
                    + "   AND BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID \n"
                    + "   AND BO.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    linked = true;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return linked;
    }

    /**
     * Builds and stores a replenishment line copying product, size and grade from the requisition,
     * with the order's reason code.
     */
    @Override
    public WorkOrderLine createWOLReplenishmentForPurchaseRequisition(PurchaseRequisition pr,
            WorkOrder wo, int qtyAdjustment, long replenishmentFinMethodID)
            throws ServerArchipelException {
        WorkOrderLine wol = null;
        try {
            wol = new WorkOrderLine();
            wol.setProduct(pr.getProduct());
            wol.setSizeDefinition(pr.getSizeDefinition());
            wol.setRequestedGrade(pr.getRequestedGrade());
            wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID));
            wol.setQuantityOrdered(qtyAdjustment);
            wol.setReasonCode(wo.getReasonCode());
            wol.setWorkOrder(wo);
            // Numbering continues from the order's current maximum; two concurrent callers can
            // read the same maximum.
            int replenishmentSeq = getMaxReplenishmentSeq(wol.getWorkOrder().getID());
            wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);

            wol.setID(create(wol));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return wol;
    }

    /**
     * Turns the given line into a high-priority replenishment line and stores it; the passed
     * object itself is changed and returned.
     */
    @Override
    public WorkOrderLine createWOLForReplenishment(WorkOrderLine wol) throws ServerArchipelException {
        try {
            long reasonCodeID = pdReasonCode.getReasonCodeIDForStockReplenishment();
            long replenishmentFinMethodID = pdFinishingMethod.getFinishingMethodIDForStockReplenishment();
            QualityGrade gradeNew = pdQualityGrade.getQualityGradeForHighPriority(true, false);
            int replenishmentSeq = getMaxReplenishmentSeq(wol.getWorkOrder().getID());
            wol.setRequestedGrade(gradeNew);
            wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID));
            wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
            wol.setReasonCode(new ReasonCode(reasonCodeID));
            wol.setID(create(wol));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return wol;
    }

    /**
     * Highest replenishment number on the order; a NULL maximum or no lines reads as 0, so the
     * first replenishment gets 1.
     */
    @Override
    public int getMaxReplenishmentSeq(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " SELECT MAX(A.REPLENISHMENTSEQUENCENUMBER)  FROM WORKORDERLINE A  WHERE A.WORKORDER_ID = ? ";
        int replSeq = 0;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                replSeq = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return replSeq;
    }

  /**
   * get the maximal sequence number for a pol line
   */
  public int getMaxPolSeq(WorkOrderLine wol) throws
      ServerArchipelException {
    // init
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement =
      " SELECT MAX(WOL.POLSEQUENCENUMBER)\r\n" +
      "  FROM WORKORDERLINE WOL\r\n" +
      " WHERE WOL.WORKORDER_ID = ?\r\n" +
      "   AND WOL.PRODUCT_LINK_ID = ?\r\n" +
      "   AND WOL.SIZEDEFINITION_LINK_ID = ?\r\n" +
      "   AND WOL.REQUESTEDGRADE_ID = ?\r\n" +
      "   AND WOL.REASONCODE_ID = ?\r\n" +
      "   AND WOL.CODEUNIQUELY = ? ";

    int replSeq = 0;

    try {
      // open statement
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      // set the values
      stmt.setLong(index++, wol.getWorkOrder().getID());
      stmt.setLong(index++, wol.getProduct().getID());
      stmt.setLong(index++, wol.getSizeDefinition().getID());
      stmt.setLong(index++, wol.getRequestedGrade().getID());
      stmt.setLong(index++, wol.getReasonCode().getID());
      // The flag is stored as the characters Y and N, so it is bound as a string.
      stmt.setString(index++, wol.isCodeUniquely() ? "Y" : "N");

      // execute
      rs = stmt.executeQuery();

      // MAX over no matching rows yields one row holding SQL NULL, which getInt reads as 0, so the
      // first line of a group gets sequence 1 from the caller.
      if (rs.next()) {
        replSeq = rs.getInt(1);
      }
    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    // close the connection
    finally {
      DbUtils.close(rs, stmt);
    }

    return replSeq;
  }

  @Override
  public WorkOrderLine loadWOLForReplenishment(long workOrderID,
                                               long productID, long sizeID) throws
      ServerArchipelException {
    // init
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoad = null;
    ResultSet rs = null;
    WorkOrderLine workorderline = null;

    // Statement to load the ID
    String sqlStatement =
        "SELECT A.WORKORDERLINE_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID," +
              " A.REQUESTEDGRADE_ID,  A.QUANTITYORDERED, A.QUANTITYFILLED, A.QUANTITYCANCELLED," +
              " A.REPLENISHMENTSEQUENCENUMBER,  A.SYSTEMUSER_ID, A.TIMESTAMP" +
        "  FROM WORKORDERLINE A " +
        " WHERE NOT EXISTS\n" +
        " (SELECT 1\n" +
        "          FROM BACKORDERREQUISITIONWOL BR,\n" +
        "               BACKORDEREXECUTIONWOL   BOE,\n" +
        "               BACKORDERWOL            BW\n" +
         "         WHERE BR.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n" +
        "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n" +
        "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n" +
        "   AND NOT EXISTS\n" +
        " (SELECT 1\n" +
        "          FROM BACKORDERPURCHASEORDERWOL BP,\n" +
        "               BACKORDEREXECUTIONWOL     BOE,\n" +
        "               BACKORDERWOL              BW\n" +
        "         WHERE BP.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" +
        "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n" +
        "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n" +
        " AND A.PRODUCT_LINK_ID = ?" +
        "  AND A.SIZEDEFINITION_LINK_ID = ?" +
        "  AND A.WORKORDER_ID = ? " +
        "\tORDER BY A.REPLENISHMENTSEQUENCENUMBER DESC";


    try {
      // open statement
      stmtLoad = con.prepareStatement(sqlStatement);
      int i = 1;
      // set ID values
      stmtLoad.setLong(i++, productID);
      // Parameters are bound in the order the placeholders appear in the SQL: product, size, then
      // work order, not the order of the method arguments.
      stmtLoad.setLong(i++, sizeID);
      stmtLoad.setLong(i++, workOrderID);
      // execute
      rs = stmtLoad.executeQuery();

      while (rs.next()) {
        // only the first row is used: the order by gives the latest
        // increment running index
        int idx = 1;
        long workOrderLineID = rs.getLong(idx++);
        workorderline = new WorkOrderLine(workOrderLineID);
        workorderline.setProduct(new Product(rs.getLong(idx++) ) );
        workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx ++) ) );
        workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx ++) ) );
        workorderline.setQuantityOrdered(rs.getInt(idx++));
        workorderline.setQuantityFilled(rs.getInt(idx ++));
        workorderline.setQuantityCancelled(rs.getInt(idx ++));
        workorderline.setReplenishmentSequenceNumber(rs.getInt(idx ++));
        workorderline.setSystemUserID(rs.getLong(idx ++));
        workorderline.setTimestamp(rs.getTimestamp(idx ++));
        // Rows are sorted by replenishment sequence descending, so the first row is the latest one
        // and the rest are ignored.
        break;
      }
    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    // close the connection
    finally {
      try {
        // close the statement and the result set
        DbUtils.close(rs);
        if (stmtLoad != null) {
          stmtLoad.close();
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }

    return workorderline;
  }

  @Override
  public void updateQuantityOrdered(long workOrderLineID, int quantity
                                    ) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
        String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYORDERED = WORKORDERLINE.QUANTITYORDERED + ?, "
          + " WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? "
          + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? " ;

        // open statement
        stmt = con.prepareStatement(sqlStatement);
        // set the values
        stmt.setInt(1, quantity);
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, getSession().getSysUserProfile().getID());
        stmt.setLong(4, workOrderLineID);
        // execute
        stmt.execute();

    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        // close the statement
        DbUtils.close(stmt);

      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }


  }

  @Override
  public boolean createWorkOrderLineModifications(long woID, long wolID,
      long modification1ID, long modification2ID, long modification3ID) throws
      ServerArchipelException {
    // init result
    boolean result = true;
    // create the mods
    try {
      // create modification list
      ArrayList modifications = new ArrayList();

      if (modification1ID > 0) {
        // insert into list
        WorkOrderLineModification wolm = new WorkOrderLineModification(
            modification1ID);
        wolm.setSequenceNumber( (short) 1);
        modifications.add(wolm);
      }
      if (modification2ID > 0) {
        // insert into list
        WorkOrderLineModification wolm = new WorkOrderLineModification(
            modification2ID);
        wolm.setSequenceNumber( (short) 2);
        if (!modifications.contains(wolm)) {
          modifications.add(wolm);
        }
      }
      if (modification3ID > 0) {
        // insert into list
        WorkOrderLineModification wolm = new WorkOrderLineModification(
            modification3ID);
        wolm.setSequenceNumber( (short) 3);
        if (!modifications.contains(wolm)) {
          modifications.add(wolm);
        }
      }

      if (modifications.size() > 0) {
        // store into DB
        storeAllModifications(wolID, modifications);
      }

    }
    // handle errors
    catch (Exception ex) {
      // The false result is returned only if the exception handler does not throw.
      result = false;
      ExceptionHandlerServer.handle(ex, " ");
    }

    return result;
  }

  @Override
  public WorkOrderLine createWOLForInternalPO(long woID, long prodID,
                                              long sizeID, long fmID,
                                              long reqGradeID, long reasonCodeID,
                                              String uniqueItem, int qrtOrdered,
                                              String instructions, int prewash) throws
      ServerArchipelException {
    WorkOrderLine wol = new WorkOrderLine();
    // set the work order
    wol.setWorkOrder(new WorkOrder(woID));

    wol.setProduct(new Product(prodID));

    wol.setSizeDefinition(new SizeDefinition(sizeID));
    wol.setFinishingMethod(new FinishingMethod(fmID));
    wol.setRequestedGrade(new QualityGrade(reqGradeID));

    // set the reason code
    if (reasonCodeID != -1) {
      wol.setReasonCode(new ReasonCode(reasonCodeID));
    }

    // set unique code
    wol.setCodeUniquely(uniqueItem.equals("Y"));

    // set max completion date
    wol.setCompletionDate(ABSUtil.getABSMaxDate());

    // set the quantity
    wol.setQuantityOrdered(qrtOrdered);

    // assign remarks
    wol.setInstructions(instructions);

    // assign the prewash
    wol.setPrewash(prewash);

    // adjust the pol sequence number
    int maxPolSeq = getMaxPolSeq(wol);
    // All attributes used by getMaxPolSeq must be set before this call, because the query reads
    // them from the line. For example, with lines numbered 1 to 3 in the same group the new line
    // gets 4.
    wol.setPolSequenceNumber(maxPolSeq + 1);

    // set ID
    wol.setID(create(wol));

    // return
    return wol;

  }

  @Override
  public WorkOrderLine getWorkOrderLineForPOL(long workOrderID,
                                              long finMethodID,
                                              long reasonCodeID,
                                              PurchaseOrderLine pol) throws
      ServerArchipelException {
    // init
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoad = null;
    ResultSet rs = null;
    WorkOrderLine workorderline = null;

    // Statement to load the ID
    StringBuffer sqlStatement = new StringBuffer("SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYORDERED " +
                                                 "\n" +
                                                 "  FROM WORKORDERLINE WOL " +
                                                 "\n" +
                                                 " WHERE WOL.WORKORDER_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.PRODUCT_LINK_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.SIZEDEFINITION_LINK_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.FINISHINGMETHOD_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.REQUESTEDGRADE_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.REASONCODE_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.CODEUNIQUELY = ? " +
                                                 "\n" +
                                                 "   AND WOL.PREWASH = ? " +
                                                 "\n" +
                                                 "   AND WOL.RENTALQTYADJUSTMENT_ID IS NULL " +
                                                 "\n" +
                                                 "   AND WOL.REPLENISHMENTSEQUENCENUMBER IS NULL " +
                                                 "\n");

    // With no modifications on the purchase order line, only lines with no modifications at all
    // match.
    if (pol.getModification1() == null && pol.getModification2() == null &&
        pol.getModification3() == null) {
      sqlStatement.append(" AND NOT EXISTS " +
                          "(SELECT 1 " +
                          "\n" +
                          "             FROM WORKORDERLINEMODIFICATION WOLM " +
                          "\n" +
                          "            WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID) " +
                          "\n");
    }
    else {
        // Each modification present must exist on the work order line in the same slot. Slots that
        // are empty on the purchase order line add no condition, so a line holding extra
        // modifications in those slots still matches.
        if (pol.getModification1() != null) {
          sqlStatement.append(" AND EXISTS " +
                              "(SELECT 1 " +
                              "\n" +
                              "           FROM WORKORDERLINEMODIFICATION WOLM " +
                              "\n" +
                              "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                              "\n" +
                              "            AND WOLM.MODIFICATION_ID = ? " +
                              "\n" +
                              "            AND WOLM.SEQUENCENUMBER = 1) " +
                              "\n");
        }

        if (pol.getModification2() != null) {
          sqlStatement.append(" AND EXISTS " +
                              "(SELECT 1 " +
                              "\n" +
                              "           FROM WORKORDERLINEMODIFICATION WOLM " +
                              "\n" +
                              "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                              "\n" +
                              "            AND WOLM.MODIFICATION_ID = ? " +
                              "\n" +
                              "            AND WOLM.SEQUENCENUMBER = 2) " +
                              "\n");
        }

        if (pol.getModification3() != null) {
          sqlStatement.append(" AND EXISTS " +
                              "(SELECT 1 " +
                              "\n" +
                              "           FROM WORKORDERLINEMODIFICATION WOLM " +
                              "\n" +
                              "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                              "\n" +
                              "            AND WOLM.MODIFICATION_ID = ? " +
                              "\n" +
                              "            AND WOLM.SEQUENCENUMBER = 3) " +
                              "\n");
        }
    }

    try {
      // open statement
      stmtLoad = con.prepareStatement(sqlStatement.toString());
      int index = 1;
      // set ID values
      stmtLoad.setLong(index++, workOrderID);
      stmtLoad.setLong(index++, pol.getProduct().getID());
      stmtLoad.setLong(index++, pol.getSizeDefinition().getID());
      stmtLoad.setLong(index++, finMethodID);
      stmtLoad.setLong(index++, pol.getQualityGrade().getID());
      stmtLoad.setLong(index++, reasonCodeID);
      stmtLoad.setString(index++, pol.isUniqueitem() ? "Y" : "N");
      stmtLoad.setInt(index++, pol.getPrewashBySupplier());

      // These binds must follow the same conditions and order as the appended subqueries. For
      // example, with modifications 1 and 3 set, they take parameters 9 and 10.
      if (pol.getModification1() != null) {
        stmtLoad.setLong(index++, pol.getModification1().getID());
      }

      if (pol.getModification2() != null) {
        stmtLoad.setLong(index++, pol.getModification2().getID());
      }

      if (pol.getModification3() != null) {
        stmtLoad.setLong(index++, pol.getModification3().getID());
      }

      // execute
      rs = stmtLoad.executeQuery();
      while (rs.next()) {
        // increment running index
        int idx = 1;
        long workOrderLineID = rs.getLong(idx++);
        workorderline = new WorkOrderLine(workOrderLineID);
        workorderline.setQuantityOrdered(rs.getInt(idx));
        break;
      }
    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    // close the connection
    finally {
      DbUtils.close(rs, stmtLoad);
    }

    return workorderline;
  }

  @Override
  public void updateQuantityFilledAndCompletionDate(long workOrderLineID, int quantity
                                    ) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
        String sqlStatement = "update workorderline wol\r\n" +
          "   set wol.quantityfilled = wol.quantityfilled + ?,\r\n" +
          "       wol.completiondate = case\r\n" +
          "                              when wol.quantityordered - wol.quantityfilled - ? -\r\n" +
          "                                   wol.quantitycancelled <= 0 then\r\n" +
          "                               sysdate\r\n" +
          "                              else\r\n" +
          "                               wol.completiondate\r\n" +
          "                            end,\r\n" +
          "       wol.systemuser_id  = ?,\r\n" +
          "       wol.timestamp      = ? \r\n" +
          " where wol.workorderline_id = ? ";

        // open statement
        stmt = con.prepareStatement(sqlStatement);
        // set the values
        int index = 1;
        // The quantity is bound twice because the CASE expression reads the filled quantity as it
        // was before this update, so the new amount has to be subtracted again there. For example,
        // ordered 10, filled 6, cancelled 1 and quantity 3 gives 10 - 6 - 3 - 1 = 0, so the
        // completion date is set.
        stmt.setInt(index++, quantity);
        stmt.setInt(index++, quantity);
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        // The timestamp comes from the application clock, while the completion date above comes
        // from the database clock, so the two can differ.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, workOrderLineID);
        // execute
        stmt.execute();

    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        // close the statement
        DbUtils.close(stmt);

      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public void updateExpectedDateForAdvancedPurchasing(
      long workOrderLineID, Date expectedDeliveryDate) throws
      ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
        String sqlStatement = " UPDATE WORKORDERLINE WOL \n" +
                              "   SET WOL.EXPECTEDDATE = ?, WOL.TIMESTAMP = ?, WOL.SYSTEMUSER_ID = ? \n" +
                              " WHERE WOL.WORKORDERLINE_ID = ? ";


        // open statement
        stmt = con.prepareStatement(sqlStatement);
        // set the values
        int index = 1;
        stmt.setDate(index++, expectedDeliveryDate);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        stmt.setLong(index++, workOrderLineID);
        // execute
        stmt.execute();

    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        // close the statement
        DbUtils.close(stmt);

      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

    @Override
    public List<WorkOrderLine> getWOLInfoForPOConfirmationForAdvancedPurchasing(long purchaseOrderLineID,
                                                                                int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        // The connection belongs to the current transaction and is never closed here; only the
        // statement and result set are released in finally.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderLine> woLines = new ArrayList<>();

        // Modes 2 and 3 add a DELIVERFROM filter to the query and one extra bind parameter; every
        // other mode leaves both out.
        final boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;

        try {
            String sqlStatement = new StringBuilder("SELECT WOL.WORKORDERLINE_ID,\n" +
                    "       WOL.PREWASH,\n" +
                    "       P.PRODUCT_ID,\n" +
                    "       P.TYPEOFMERCHANDISE,\n" +
                    "       WO.WORKORDER_ID,\n" +
                    "       C.CUSTOMER_ID,\n" +
                    "       WE.WEAREREMPLOYMENT_ID,\n" +
                    "       WE.WEARER_ID,\n" +
                    "       WE.DISTRIBUTIONPOINT_ID,\n" +
                    "       (SELECT DEP.DEPARTMENT_ID\n" +
                    "          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" +
                    "         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                    "           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" +
                    "       S.STOCKROOM_ID,\n" +
                    "       WO.BUSINESSUNIT_ID\n" +
                    "  FROM PURCHASEORDERLINEDETAIL   POLD,\n" +
                    "       BACKORDERPURCHASEORDERWOL BOPO,\n" +
                    "       BACKORDEREXECUTIONWOL     BOE,\n" +
                    "       BACKORDERWOL              BO,\n" +
                    "       WORKORDERLINE             WOL,\n" +
                    "       PRODUCT                   P,\n" +
                    "       WORKORDER                 WO\n" +
                    "  LEFT JOIN CUSTOMER C\n" +
                    "    ON WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                    "  LEFT JOIN WEAREREMPLOYMENT WE\n" +
                    "    ON WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,\n" +
                    "       STOCKROOM S, STOCKROOMSSERVICINGBU SRBU\n" +
                    " WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n" +
                    "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" +
                    "   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n" +
                    "   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
                    "   AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n" +
                    "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
                    "   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" +
                    "   AND WO.BUSINESSUNIT_ID = SRBU.BUSINESSUNIT_ID\n" +
                    "   AND WO.PROCESSINGSTOCKROOM_ID = SRBU.STOCKROOM_ID\n" +
                    "   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED)\n" +
                    "   AND WO.STATUS_ID <> ? " +
                    "   AND WO.STATUS_ID <> ? " +
                    "   AND WO.CUSTOMER_LINK_ID IS NOT NULL " +
                    "   AND WO.ORIGIN <> ? " +
                    "   AND WO.ORIGIN <> ? " +
                    "   AND WO.ORIGIN <> ? ").
                    append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "").
                    append("   AND POLD.PURCHASEORDERLINE_ID = ? ").
                    toString();

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Parameters are bound in placeholder order: the two excluded status IDs, the three
            // excluded origins, the optional deliver-from value, and then the PO line. The
            // deliver-from value must come before the PO line ID because its placeholder appears
            // first in the SQL.
            stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "40", this.getSession().getLocale()));
            stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));
            stmt.setInt(idx++, 8);
            stmt.setInt(idx++, 9);
            stmt.setInt(idx++, 12);
            // the deliver-from value to match depends on the update mode
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2) {
                    // Mode 2 matches deliver-from value 2 and mode 3 matches value 1. These are
                    // not the same numbers as the modes.
                    stmt.setLong(idx++, 2L);
                } else if (ssUpdateEddOnConfirmPO == 3) {
                    stmt.setLong(idx++, 1L);
                }
            }
            stmt.setLong(idx++, purchaseOrderLineID);

            rs = stmt.executeQuery();
            // Each row is read by position, so the idx sequence must follow the SELECT list
            // exactly. Adding, removing or reordering a column means changing both together.
            while (rs.next()) {
                idx = 1;

                WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
                wol.setPrewash(rs.getInt(idx++));

                wol.setProduct(new Product(rs.getLong(idx++)));
                wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));

                // The customer and the wearer employment are LEFT JOINed, so wasNull decides
                // whether each reference is attached. The primitive getLong would otherwise return
                // 0.
                long customerID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setCustomer(new Customer(customerID));
                }

                // The WEAREREMPLOYMENT join is a LEFT JOIN, so this ID can be NULL. In that case
                // the wearer, distribution point and department columns are not read.
                long wemID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));

                    wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                } else {
                    // skip the wearer, distribution point and department columns
                    idx += 3;
                }

                long stockRoomID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
                }

                long businessUnitID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
                }

                woLines.add(wol);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return woLines;
    }

    @Override
    public List<WorkOrderLine> getWOLInfoForExpectedDateForCustomerService(long purchaseOrderLineID,
                                                                           long workorderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrderLine> woLines = new ArrayList<>();

        try {
            String sqlStatement = " SELECT WOL.WORKORDERLINE_ID,\n" +
                    "       WO.WORKORDER_ID,\n" +
                    "       C.CUSTOMER_ID,\n" +
                    "       WE.WEAREREMPLOYMENT_ID,\n" +
                    "       WE.WEARER_ID,\n" +
                    "       WE.DISTRIBUTIONPOINT_ID,\n" +
                    "       (SELECT DEP.DEPARTMENT_ID\n" +
                    "          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" +
                    "         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                    "           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" +
                    "       S.STOCKROOM_ID,\n" +
                    "       WO.BUSINESSUNIT_ID\n" +
                    "  FROM PURCHASEORDERLINE     POL,\n" +
                    "       WORKORDERLINE         WOL,\n" +
                    "       WORKORDER             WO,\n" +
                    "       CUSTOMER              C,\n" +
                    "       STOCKROOM             S,\n" +
                    "       STOCKROOMSSERVICINGBU SRBU,\n" +
                    "       WEAREREMPLOYMENT      WE\n" +
                    " WHERE POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID\n" +
                    "   AND POL.PURCHASEORDERLINE_ID = ?\n" +
                    "   AND WO.WORKORDER_ID = ?\n" +
                    "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
                    "   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" +
                    "   AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                    "   AND SRBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID\n" +
                    "   AND SRBU.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n" +
                    "   AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
                    "   AND WOL.EXPECTEDDATE <> GETABSMAXDATE\n" +
                    "   AND WO.STATUS_ID <> ?\n" +
                    "   AND WO.STATUS_ID <> ?\n";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // These binds follow placeholder order: the PO line, the work order, then the two
            // excluded status IDs.
            stmt.setLong(idx++, purchaseOrderLineID);
            stmt.setLong(idx++, workorderID);

            stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "40", this.getSession().getLocale()));
            stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "30", this.getSession().getLocale()));

            rs = stmt.executeQuery();
            // The column order here has no PREWASH or product columns. idx is read by position, so
            // it must follow this SELECT list and not the one in the method above.
            while (rs.next()) {
                idx = 1;

                WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));

                wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));

                long customerID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setCustomer(new Customer(customerID));
                }

                // Although WEAREREMPLOYMENT is inner-joined here, the same null check and
                // three-column skip keep the positional reads aligned with the other query.
                long wemID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));

                    wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                    wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                } else {
                    // skip the wearer, distribution point and department columns
                    idx += 3;
                }

                long stockRoomID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
                }

                long businessUnitID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
                }

                woLines.add(wol);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return woLines;
    }

    @Override
    public void updateInternalShippingDateAndExpectedDeliveryDate(long workOrderLineID, Date isd, Date edd) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " UPDATE WORKORDERLINE " +
                    "    SET INTERNALSHIPPINGDATE = ?, " +
                    "\t\t\t\t EXPECTEDDATE = ?, " +
                    "        TIMESTAMP = ?, " +
                    "        SYSTEMUSER_ID = ? " +
                    " WHERE WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, isd);
            stmt.setDate(2, edd);
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, this.getSession().getSysUserProfile().getID());
            stmt.setLong(5, workOrderLineID);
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
    public void updateCancelledQuantity(long workOrderLineID, int quantity) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        int index = 1;

        try {
            String sqlStatement = "UPDATE WORKORDERLINE \n" +
                    "   SET WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYCANCELLED + ?, \n" +
                    "       WORKORDERLINE.TIMESTAMP      = ?, \n" +
                    "       WORKORDERLINE.SYSTEMUSER_ID  = ? \n" +
                    " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(index++, quantity);
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());

            stmt.setLong(index++, workOrderLineID);

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getOrderedQuantity(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int orderedQty = 0;

        try {
            String sqlStatement = " select WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED \n" +
                    "  from WORKORDERLINE WOL \n" +
                    " where WOL.WORKORDERLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderLineID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                orderedQty = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return orderedQty;
    }

    @Override
    public List<WorkOrderLine> getReplenishmentForPOHOrderingStockroom(
            long pohID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<WorkOrderLine> woLines = new ArrayList<>();

        try {
            String sqlStatement = "select WOL.WORKORDERLINE_ID \n" +
                    "  from PURCHASEORDERHEADER       POH, \n" +
                    "       PURCHASEORDERLINE         POL, \n" +
                    "       PURCHASEORDERLINEDETAIL   POLD, \n" +
                    "       BACKORDERPURCHASEORDERWOL BOPO, \n" +
                    "       BACKORDEREXECUTIONWOL     BOE, \n" +
                    "       BACKORDERWOL              BO, \n" +
                    "       WORKORDERLINE             WOL, \n" +
                    "       WORKORDER                 WO \n" +
                    " where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID \n" +
                    "   and POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID \n" +
                    "   and POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID \n" +
                    "   and BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID \n" +
                    "   and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID \n" +
                    "   and BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" +
                    "   and WOL.WORKORDER_ID = WO.WORKORDER_ID \n" +
                    "   and WO.PROCESSINGSTOCKROOM_ID = POH.STOCKROOM_ID \n" +
                    "   and WO.ORIGIN = ? \n" +
                    "   and POH.PURCHASEORDERHEADER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setInt(index++, 12);
            stmt.setLong(index++, pohID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;

                WorkOrderLine wol = new WorkOrderLine(rs.getLong(index++));
                // loadInfo runs once per row while the result set is still open, so it issues its
                // own queries on the same transaction connection.
                loadInfo(wol);

                woLines.add(wol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return woLines;
    }

    @Override
    public WorkOrderLine getWorkOrderLineForStockroomShippingScan(long workOrderID,
                                                                  long productID,
                                                                  long sizeDefinitionID,
                                                                  long workstationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select WOL.WORKORDERLINE_ID\r\n" +
                    "  from WORKORDERLINE WOL\r\n" +
                    " where WOL.WORKORDER_ID = ?\r\n" +
                    "   and WOL.PRODUCT_LINK_ID = ?\r\n" +
                    "   and WOL.SIZEDEFINITION_LINK_ID = ?\r\n" +
                    "   and (WOL.QUANTITYORDERED + WOL.QUANTITYCANCELLED >\r\n" +
                    "       (select count(*)\r\n" +
                    "           from STOCKROOMSHIPPINGSCAN SSS\r\n" +
                    "          where SSS.WORKSTATION_ID = ?\r\n" +
                    "            and SSS.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID))\r\n" +
                    " order by WOL.WORKORDERLINE_ID";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, workstationID);

            rs = stmt.executeQuery();

            // Only the first row is used; any further qualifying lines are ignored.
            if (!rs.next()) {
                return null;
            }

            return new WorkOrderLine(rs.getLong(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    @Override
    public void updateExpectedDate(long workOrderLineID,
                                   Date defaultDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "UPDATE WORKORDERLINE SET WORKORDERLINE.EXPECTEDDATE = ? WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, defaultDeliveryDate);
            stmt.setLong(2, workOrderLineID);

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
    public void updateInternalShippingDate(long workOrderLineID,
                                           Date defaultDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "UPDATE WORKORDERLINE SET WORKORDERLINE.INTERNALSHIPPINGDATE = ? WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, defaultDeliveryDate);
            stmt.setLong(2, workOrderLineID);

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
    public List<DTOWorkOrderLineApproval> getCollectionForApproval(SelectionCriteria conditions, boolean loadAvailableQty) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DTOWorkOrderLineApproval> result = new ArrayList<DTOWorkOrderLineApproval>();
        Language language = getSession().getCurrentLanguage();
        long languageID = language.getID();
        try {

            long woStatusWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());

            // The special conditions are removed from the criteria before getSQLWhere runs, so
            // they are never turned into a generic clause and bound a second time. A
            // "shipToCustomer" or "activity" value must be a Long and a "modifications" value a
            // Boolean, or the casts throw ClassCastException.
            SelectionCriteria.ConditionObject co = conditions.getAndRemoveCondition("shipToCustomer");
            long shipToCustomerID = 0L;
            if (co != null) {
                shipToCustomerID = (Long) co.value;
            }
            co = conditions.getAndRemoveCondition("activity");
            // A value of 0 or less means no filter: the join, the clause and the bind for it are
            // all skipped.
            long activityID = 0L;
            if (co != null) {
                activityID = (Long) co.value;
            }
            co = conditions.getAndRemoveCondition("modifications");
            boolean withModifications = false;
            // The modification filter has three states: no condition means no filter, true keeps
            // only lines that have modifications, and false keeps only lines that have none.
            boolean filterOnModifications = false;
            if (co != null) {
                filterOnModifications = true;
                withModifications = ((Boolean) co.value).booleanValue();
            }

            String sqlStatement = "select WOL.WORKORDERLINE_ID, \n" +// 1
                    "       POH.PURCHASEORDERHEADER_ID, \n" +//2
                    "       POH.PURCHASEORDERNUMBER, \n" +//3
                    "       WO.WORKORDER_ID, \n" +//4
                    "       WO.WORKORDERNUMBER, \n" +//5
                    "       (select RC.CODE \n" +
                    "          from REASONCODE RC \n" +
                    "         where RC.REASONCODE_ID = WO.REASONCODE_ID), \n" +
                    getCFsDescriptionSubSelect("WO.REASONCODE_ID", "REASONCODE") + ", " +
                    "       WO.REQUESTDATE, \n" +
                    "       WO.NEEDEDDATE, \n" +
                    "       WO.ENTRYDATE, \n" +
                    "       WO.EXPECTEDCOMPLETEDATE, \n" +
                    "       WO.INTERNALSHIPPINGDATE, \n" +
                    "       (select S.CODE \n" +
                    "          from STOCKROOM S \n" +
                    "         where S.STOCKROOM_ID = POH.STOCKROOM_ID) as POH_ORDERING_STOCKROOM_CODE, \n" +
                    "       (select S.NAME \n" +
                    "          from STOCKROOM S \n" +
                    "         where S.STOCKROOM_ID = POH.STOCKROOM_ID) as POH_ORDERING_STOCKROOM_NAME, \n" +
                    "       POH.SHIPTO, \n" +
                    "       (select S.CODE \n" +
                    "          from STOCKROOM S \n" +
                    "         where S.STOCKROOM_ID = POH.SHIPTOSTOCKROOM_ID \n" +
                    "           and POH.SHIPTO = ?) as POH_SHIP_TO_STOCKROOM_CODE, \n" +
                    "       (select S.NAME \n" +
                    "          from STOCKROOM S \n" +
                    "         where S.STOCKROOM_ID = POH.SHIPTOSTOCKROOM_ID \n" +
                    "           and POH.SHIPTO = ?) as POH_SHIP_TO_STOCKROOM_NAME, \n" +
                    "       DP.CODE, \n" +
                    "       DP.DESCRIPTION, \n" +
                    "       (select C.CUSTOMERNUMBER \n" +
                    "          from CUSTOMER C \n" +
                    "         where C.CUSTOMER_ID = DP.CUSTOMER_ID \n" +
                    "           and POH.SHIPTO = ?) as POH_SHIP_TO_CUSTOMER_NUMBER, \n" +
                    "       (select C.NAME \n" +
                    "          from CUSTOMER C \n" +
                    "         where C.CUSTOMER_ID = DP.CUSTOMER_ID \n" +
                    "           and POH.SHIPTO = ?) as POH_SHIP_TO_CUSTOMER_NAME, \n" +
                    "       P.PRODUCT_ID, \n" +
                    "       P.CODE, \n" +
                    getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", " +
                    "       P.TYPEOFMERCHANDISE, \n" +
                    "       SD.SIZEDEFINITION_ID, \n" +
                    "       SD.CODE, \n" +
                    getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                    "       QG.QUALITYGRADE_ID, \n" +
                    "       QG.CODE, \n" +
                    getCFsDescriptionSubSelect("QG.QUALITYGRADE_ID", "QUALITYGRADE") + ", " +
                    "       WOL.CODEUNIQUELY, \n" +
                    "       WOL.PREWASH, \n" +
                    "       WOL.QUANTITYORDERED, \n" +
                    "       WOL.QUANTITYCANCELLED, \n";
            if (loadAvailableQty) {
                // Available quantity is the general stock row (no customer) plus, only when the
                // work order has a customer, that customer's own stock row. Each part is the
                // on-hand sum outside the two excluded location types minus all reserved
                // quantities, and a missing stock definition counts as 0. For example, 20 on hand
                // with 5 + 3 + 0 reserved gives 12. The result can be negative.
                sqlStatement +=
                        "     nvl((select -(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + \n" +
                        "               SRG.QTYUNIQUEWIITHMODIFRESERVED) + \n" +
                        "               NVL((select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + \n" +
                        "                              SQ.QTYNONUNIQUE) \n" +
                        "                     from STOCKROOMLOCATION SRL, \n" +
                        "                          LOCATIONTYPE      LT, \n" +
                        "                          STOCKQUANTITY     SQ \n" +
                        "                    where SQ.STOCKRESERVATIONPERGRADE_ID = \n" +
                        "                          SRG.STOCKRESERVATIONPERGRADE_ID \n" +
                        "                      and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n" +
                        "                      and SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID \n" +
                        "                      and LT.LOCATIONTYPE_ID not in (?, ?) \n" +
                        "                    group by SRG.STOCKRESERVATIONPERGRADE_ID), \n" +
                        "                   0) \n" +
                        "          from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI \n" +
                        "         where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID \n" +
                        "           and WO.PROCESSINGSTOCKROOM_ID = SDI.STOCKROOM_ID \n" +
                        "           and WOL.PRODUCT_LINK_ID = SDI.PRODUCT_ID \n" +
                        "           and WOL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID \n" +
                        "           and WOL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID \n" +
                        "           and NVL(SDI.CUSTOMER_ID, 0) = 0) , 0) +" +
                        "       nvl((select -(SRG.QTYNONUNIQUERESERVED + SRG.QTYUNIQUERESERVED + \n" +
                        "               SRG.QTYUNIQUEWIITHMODIFRESERVED) + \n" +
                        "               NVL((select sum(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + \n" +
                        "                              SQ.QTYNONUNIQUE) \n" +
                        "                     from STOCKROOMLOCATION SRL, \n" +
                        "                          LOCATIONTYPE      LT, \n" +
                        "                          STOCKQUANTITY     SQ \n" +
                        "                    where SQ.STOCKRESERVATIONPERGRADE_ID = \n" +
                        "                          SRG.STOCKRESERVATIONPERGRADE_ID \n" +
                        "                      and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n" +
                        "                      and SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID \n" +
                        "                      and LT.LOCATIONTYPE_ID not in (?, ?) \n" +
                        "                    group by SRG.STOCKRESERVATIONPERGRADE_ID), \n" +
                        "                   0) \n" +
                        "          from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI \n" +
                        "         where SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID \n" +
                        "           and WO.PROCESSINGSTOCKROOM_ID = SDI.STOCKROOM_ID \n" +
                        "           and WOL.PRODUCT_LINK_ID = SDI.PRODUCT_ID \n" +
                        "           and WOL.SIZEDEFINITION_LINK_ID = SDI.SIZEDEFINITION_ID \n" +
                        "           and WOL.REQUESTEDGRADE_ID = SRG.QUALITYGRADE_ID \n" +
                        "           and NVL(WO.CUSTOMER_LINK_ID, 0) > 0 " +
                        "and NVL(SDI.CUSTOMER_ID, 0) = NVL(WO.CUSTOMER_LINK_ID, 0)) , 0)  " +
                        " qty_available_on_stock, \n";

            }

            sqlStatement += "       POHOP.SEQUENCENUMBER, \n" +
                    "       POHOP.PRIORITYCODE, \n" +
                    getCFsDescriptionSubSelect("POHOP.ORDERPRIORITY_ID", "ORDERPRIORITY") + ", " +
                    "       POHOP.PRIORITYCOLOR, \n" +
                    "       POHOP.PURCHASECATEGORY, \n" +
                    "       WOOP.SEQUENCENUMBER, \n" +
                    "       WOOP.PRIORITYCODE, \n" +
                    getCFsDescriptionSubSelect("WOOP.ORDERPRIORITY_ID", "ORDERPRIORITY") + ", " +
                    "       WOOP.PRIORITYCOLOR, \n" +
                    "       (select SGC.CODE \n" +
                    "          from SIZEGROUPINGCODE SGC \n" +
                    "         where SGC.SIZEGROUPINGCODE_ID = SD.SIZEGROUPINGCODE_ID), \n" +
                    "       (select SGC.DESCRIPTION \n" +
                    "          from SIZEGROUPINGCODE SGC \n" +
                    "         where SGC.SIZEGROUPINGCODE_ID = SD.SIZEGROUPINGCODE_ID), \n" +
                    "       WOL.TIMESTAMP, \n" +
                    "       WOL.SYSTEMUSER_ID, \n" +
                    "       WO.CUSTOMER_LINK_ID, \n " +
                    "       QG.PRIORITY, \n " +
                    "       WO.CUSTOMEROWNED, \n" +
                    "       WOL.FINISHINGMETHOD_ID, \n" +
                    "       WO.ORIGIN, \n" +
                    "       WO.WEAREREMPLOYMENT_LINK_ID, \n" +
                    "       (select C.COMMONCUSTOMER_ID \n" +
                    "         from CUSTOMER C \n" +
                    "         where C.CUSTOMER_ID= WO.CUSTOMER_LINK_ID), \n " +
                    "       (select C.OTHERCUSTOMER_ID \n" +
                    "         from CUSTOMER C \n" +
                    "         where C.CUSTOMER_ID= WO.CUSTOMER_LINK_ID) \n" +

                    "  from WORKORDER           WO, \n" +
                    "       WORKORDERLINE       WOL, \n" +
                    "       PRODUCT             P ";

            // The left join has to come right after PRODUCT and before the next comma, because the
            // joined table only matches rows through P. It is added only when its clause at the
            // activity filter is also added.
            if (activityID > 0) {
                sqlStatement += "  left join PRODUCTGROUP PG \n" +
                        "    on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID ";
            }

            // Lines where every ordered unit is cancelled are left out by the quantity condition
            // below.
            sqlStatement += ", \n" +
                    "       SIZEDEFINITION      SD, \n" +
                    "       QUALITYGRADE        QG, \n" +
                    "       IPOLINESDOLINE      IPSD, \n" +
                    "       PURCHASEORDERLINE   POL, \n" +
                    "       PURCHASEORDERHEADER POH left join DELIVERYPOINT DP \n" +
                    "    on POH.DELIVERYPOINT_LINK_ID = DP.DELIVERYPOINT_ID, \n" +
                    "       ORDERPRIORITY       POHOP, \n" +
                    "       ORDERPRIORITY       WOOP \n" +
                    " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
                    "   and P.PRODUCT_ID = WOL.PRODUCT_LINK_ID \n" +
                    "   and SD.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID \n" +
                    "   and QG.QUALITYGRADE_ID = WOL.REQUESTEDGRADE_ID \n" +
                    "   and WOL.WORKORDERLINE_ID = IPSD.WORKORDERLINE_ID \n" +
                    "   and IPSD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID \n" +
                    "   and POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID \n" +
                    "   and POH.ORDERPRIORITY_ID = POHOP.ORDERPRIORITY_ID \n" +
                    "   and WO.ORDERPRIORITY_ID = WOOP.ORDERPRIORITY_ID \n" +
                    "   and WOL.QUANTITYORDERED > WOL.QUANTITYCANCELLED \n" +
                    "   and WO.ORIGIN = ? \n" +
                    "   and WO.STATUS_ID = ? \n" +
                    "   and WOL.APPROVALSTATUS = ? \n";

            String sqlWhere = getSQLWhere(conditions);
            // These optional clauses and their binds must stay in the same order: customer,
            // activity, then the generic where clause.
            if (shipToCustomerID > 0) {
                sqlStatement += " AND DP.CUSTOMER_ID = ? \n";
            }
            if (activityID > 0) {
                sqlStatement += " AND PG.ACTIVITY_ID = ? \n";
            }
            if (filterOnModifications) {
                // This clause has no placeholder, so no bind is added for it.
                sqlStatement += "  and " + (withModifications ? "" : " not ") + "exists \n" +
                        "       (select 1 \n" +
                        "          from WORKORDERLINEMODIFICATION WOLM \n" +
                        "         where WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID)";
            }
            if (sqlWhere != null) {
                sqlStatement += " AND " + sqlWhere;
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The first language bind belongs to the reason code description sub-select. Each
            // description sub-select in this statement takes one language ID at its position in
            // the text.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // ship-to type: 1 = stockroom, 2 = delivery point
            stmt.setLong(index++, 1L);
            // The four ship-to sub-selects only return a value when POH.SHIPTO matches the bound
            // type, so the columns for the other type come back null.
            stmt.setLong(index++, 1L);
            stmt.setLong(index++, 2L);
            stmt.setLong(index++, 2L);
            // Language binds for the product, size definition and quality grade descriptions, in
            // that order.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            if (loadAvailableQty) {
                // location types excluded from the available stock
                stmt.setLong(index++, 11L);
                // Two pairs, one for each stock part of the available-quantity expression, in the
                // same order as in that expression.
                stmt.setLong(index++, 8L);
                stmt.setLong(index++, 11L);
                stmt.setLong(index++, 8L);
            }
            // Language binds for the purchase order priority description and the work order
            // priority description.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            // Binds for WO.ORIGIN, WO.STATUS_ID and WOL.APPROVALSTATUS. Approval status 0 is the
            // value that areAllWorkOrderLinesApproved treats as not yet approved.
            stmt.setInt(index++, 8);
            stmt.setLong(index++, woStatusWaitingForApproval);
            stmt.setInt(index++, 0);
            if (shipToCustomerID > 0) {
                stmt.setLong(index++, shipToCustomerID);
            }
            if (activityID > 0) {
                stmt.setLong(index++, activityID);
            }
            if (sqlWhere != null) {
                // Binding of the generic criteria continues from the current index, so it must
                // come last.
                doBindVariables(index, stmt, conditions);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOWorkOrderLineApproval dto = new DTOWorkOrderLineApproval(rs.getLong(index++)); //1
                dto.setPurchaseOrderID(rs.getLong(index++)); //2
                dto.setPurchaseOrderNumber(rs.getLong(index++)); //3
                dto.setWorkOrderID(rs.getLong(index++)); //4
                dto.setWorkOrderNumber(rs.getLong(index++)); //5
                dto.setReasonCode(rs.getString(index++)); //6
                dto.setReasonCodeDescription(rs.getString(index++)); //7
                dto.setWoRequestDate(rs.getDate(index++)); //8
                dto.setWoNeededDate(rs.getDate(index++)); //9
                dto.setWoEntryDate(rs.getDate(index++)); //10
                dto.setWoExpectedCompleteDate(rs.getDate(index++));
                dto.setWoInternalShippingDate(rs.getDate(index++));
                dto.setOrderingStockroomCode(rs.getString(index++));
                dto.setOrderingStockroomName(rs.getString(index++));
                dto.setPohShipTo(rs.getInt(index++));
                // The column index is moved forward even when a value is not read, so later
                // columns stay aligned. Delivery point code and description are read only for
                // ship-to type 2. Any other ship-to value skips all six ship-to columns.
                if (dto.getPohShipTo() == 1) {
                    dto.setPohShipToStockroomCode(rs.getString(index++));
                    dto.setPohShipToStockroomName(rs.getString(index++));
                } else {
                    index += 2;
                }
                if (dto.getPohShipTo() == 2) {
                    dto.setPohDeliveryPointCode(rs.getString(index++));
                    dto.setPohDeliveryPointDescription(rs.getString(index++));
                    dto.setPohShipToCustomerNumber(rs.getLong(index++));
                    dto.setPohShipToCustomerName(rs.getString(index++));
                } else {
                    index += 4;
                }
                dto.setProductID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setTypeOfMerchandise(rs.getInt(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setQualityGradeID(rs.getLong(index++));
                dto.setQualityGradeCode(rs.getString(index++));
                dto.setQualityGradeDescription(rs.getString(index++));
                // Modifications are loaded with a separate call for each row. This call does not
                // touch the result set index. Only sequence numbers 1 to 3 are copied, any other
                // number is ignored, and a missing description becomes an empty string.
                ArrayList<WorkOrderLineModification> modifications = loadAllModifications(dto.getWolID());
                if (modifications != null && !modifications.isEmpty()) {
                    for (WorkOrderLineModification wolModif : modifications) {
                        switch (wolModif.getSequenceNumber()) {
                            case 1:
                                dto.setModification1Code(wolModif.getCode());
                                dto.setModification1Description((wolModif.getDescription(language) != null) ? wolModif.getDescription(language).getDescription() : "");
                                break;
                            case 2:
                                dto.setModification2Code(wolModif.getCode());
                                dto.setModification2Description((wolModif.getDescription(language) != null) ? wolModif.getDescription(language).getDescription() : "");
                                break;
                            case 3:
                                dto.setModification3Code(wolModif.getCode());
                                dto.setModification3Description((wolModif.getDescription(language) != null) ? wolModif.getDescription(language).getDescription() : "");
                                break;
                        }
                    }
                }
                // Code-uniquely is true only for "Y", and prewash is true only for 1. Null reads
                // as false.
                dto.setWolCodeUniquely("Y".equals(rs.getString(index++)));
                dto.setWolPrewash(rs.getInt(index++) == 1);
                dto.setRequestedQty(rs.getInt(index++));
                dto.setCancelledQty(rs.getInt(index++));

                if (loadAvailableQty) {
                    // Read only when the column was added to the select list. Otherwise the index
                    // would shift every later column by one.
                    dto.setAvailableQty(rs.getInt(index++));
                }

                dto.setIpoPrioritySequenceNumber(rs.getShort(index++));
                dto.setIpoPriorityCode(rs.getString(index++));
                dto.setIpoPriorityDescription(rs.getString(index++));
                dto.setIpoPriorityColor(rs.getString(index++));
                dto.setIpoPriorityCategory(rs.getInt(index++));
                dto.setSdoPrioritySequenceNumber(rs.getShort(index++));
                dto.setSdoPriorityCode(rs.getString(index++));
                dto.setSdoPriorityDescription(rs.getString(index++));
                dto.setSdoPriorityColor(rs.getString(index++));
                dto.setSizeGroupCode(rs.getString(index++));
                dto.setSizeGroupDescription(rs.getString(index++));
                dto.setTimestamp(rs.getTimestamp(index++));
                dto.setSystemUserID(rs.getLong(index++));
                dto.setCustomerId(rs.getLong(index++));
                dto.setQualityGradePriority(rs.getInt(index++));
                dto.setCustomerOwned(rs.getString(index++));
                dto.setProductFinishingMethodId(rs.getLong(index++));
                dto.setOrigin(rs.getInt(index++));
                // Null ID columns read as 0 through getLong and getInt.
                dto.setWearerEmploymentLinkId(rs.getInt(index++));
                dto.setCommonCustomerId(rs.getLong(index++));
                dto.setOtherCustomerId(rs.getLong(index++));

                result.add(dto);
            }
            return result;
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns normally after a SQL error. Callers then get null
        // instead of a list.
        return null;
    }

    @Override
    public boolean areAllWorkOrderLinesApproved(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean allLinesApproved = false;
        try {
            String sqlStatement = " select 1 \n" +
                    "  from WORKORDERLINE WOL \n" +
                    " where WOL.APPROVALSTATUS = ? \n" +
                    "   and WOL.WORKORDER_ID = ? \n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 0);
            // The last bind does not advance the index.
            stmt.setLong(index, workOrderID);
            rs = stmt.executeQuery();
            allLinesApproved = !rs.next();
            return allLinesApproved;
        } catch (Exception se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns normally after an error, and then the result is
        // false.
        return allLinesApproved;
    }

    @Override
    public long getCorrectedQty(long workOrderLineID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrderLine wol = null;
        try {
            // The aggregate always returns one row, so NVL turns "no matching transactions" into
            // -1. A real net sum of -1 cannot be told apart from that case.
            String sqlStatement = " select NVL(sum(WOST.QUANTITY),-1)\r\n"
                    + "  from WORKORDERLINE WOL\r\n"
                    + "  join WORKORDERSTOCKTRANSACTION WOST\r\n"
                    + "    on WOL.WORKORDERLINE_ID = WOST.WORKORDERLINE_ID\r\n"
                    + " where WOL.WORKORDERLINE_ID = ?\r\n"
                    + "   and exists\r\n"
                    + " (select 1\r\n"
                    + "          from STOCKTRANSACTION ST\r\n"
                    + "         where ST.STOCKTRANSACTION_ID = WOST.STOCKTRANSACTION_ID\r\n"
                    + "           and ST.TRANSACTIONTYPE_ID in (?, ?))\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, workOrderLineID);
            // correction transaction types
            stmt.setLong(idx++, 1030L);
            stmt.setLong(idx++, 1031L);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled error. The result matches the "no corrections" value.
        return -1;
    }
}
