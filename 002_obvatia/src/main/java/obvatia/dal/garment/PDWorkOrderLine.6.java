package obvatia.dal.garment;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for workorderline records.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine
{
  private IPDCustomer pdCustomer;
  private IPDSizeDefinition pdSizeDefinition;
  private IPDProductSize pdProductSize;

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

}
