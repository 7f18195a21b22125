package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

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


}
