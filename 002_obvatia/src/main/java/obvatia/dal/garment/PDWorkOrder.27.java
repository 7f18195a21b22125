package obvatia.dal.garment;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder
{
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
}
