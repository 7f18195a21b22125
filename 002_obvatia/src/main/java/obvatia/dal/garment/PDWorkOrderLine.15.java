package obvatia.dal.garment;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine>
  implements IPDWorkOrderLine
{
  private IPDProductListPerCustomer pdProductListPerCustomer;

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
}
