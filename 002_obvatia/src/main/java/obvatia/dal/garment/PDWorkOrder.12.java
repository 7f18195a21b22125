package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	private IPDStockRoom pdStockRoom;
  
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

}
