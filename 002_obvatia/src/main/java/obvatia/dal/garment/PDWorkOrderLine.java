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


}
