package obvatia.dal.garment;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring repository that builds the work order selection query from a SelectionCriteria and the
 * visible-column flags.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

  /**
   * Built once when the instance is created. It is added to the select list only when the
   * AXAPTAWORKORDER module is present.
   */
  private final String selectForLineNumber = getSelectForLineNumberStatement();

  /**
   * Each flag adds its own columns, and sometimes a join, to the query. Setting a flag moves every
   * later column to a new position.
   */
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
}
