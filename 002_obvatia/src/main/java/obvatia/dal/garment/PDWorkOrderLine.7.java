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
public final class PDWorkOrderLine  extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine{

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

	
}
