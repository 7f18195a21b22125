package obvatia.dal.garment;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/*
 * Persistence delegate for work orders.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder>
        implements IPDWorkOrder {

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
}
