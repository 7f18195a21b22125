package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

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
}
