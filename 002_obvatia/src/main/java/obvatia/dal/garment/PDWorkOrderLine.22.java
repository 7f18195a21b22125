package obvatia.dal.garment;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence for work order lines: queries and updates such as looking up lines for
 * replenishment or purchase orders, creating internal purchase order lines, and adding
 * modifications.
 */
@Repository
public final class PDWorkOrderLine
    extends PDPOChild<WorkOrderLine>
    implements IPDWorkOrderLine {

  /**
   * get the maximal sequence number for a pol line
   */
  public int getMaxPolSeq(WorkOrderLine wol) throws
      ServerArchipelException {
    // init
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String sqlStatement =
      " SELECT MAX(WOL.POLSEQUENCENUMBER)\r\n" +
      "  FROM WORKORDERLINE WOL\r\n" +
      " WHERE WOL.WORKORDER_ID = ?\r\n" +
      "   AND WOL.PRODUCT_LINK_ID = ?\r\n" +
      "   AND WOL.SIZEDEFINITION_LINK_ID = ?\r\n" +
      "   AND WOL.REQUESTEDGRADE_ID = ?\r\n" +
      "   AND WOL.REASONCODE_ID = ?\r\n" +
      "   AND WOL.CODEUNIQUELY = ? ";

    int replSeq = 0;

    try {
      // open statement
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      // set the values
      stmt.setLong(index++, wol.getWorkOrder().getID());
      stmt.setLong(index++, wol.getProduct().getID());
      stmt.setLong(index++, wol.getSizeDefinition().getID());
      stmt.setLong(index++, wol.getRequestedGrade().getID());
      stmt.setLong(index++, wol.getReasonCode().getID());
      // The flag is stored as the characters Y and N, so it is bound as a string.
      stmt.setString(index++, wol.isCodeUniquely() ? "Y" : "N");

      // execute
      rs = stmt.executeQuery();

      // MAX over no matching rows yields one row holding SQL NULL, which getInt reads as 0, so the
      // first line of a group gets sequence 1 from the caller.
      if (rs.next()) {
        replSeq = rs.getInt(1);
      }
    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    // close the connection
    finally {
      DbUtils.close(rs, stmt);
    }

    return replSeq;
  }

  @Override
  public WorkOrderLine loadWOLForReplenishment(long workOrderID,
                                               long productID, long sizeID) throws
      ServerArchipelException {
    // init
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoad = null;
    ResultSet rs = null;
    WorkOrderLine workorderline = null;

    // Statement to load the ID
    String sqlStatement =
        "SELECT A.WORKORDERLINE_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID," +
              " A.REQUESTEDGRADE_ID,  A.QUANTITYORDERED, A.QUANTITYFILLED, A.QUANTITYCANCELLED," +
              " A.REPLENISHMENTSEQUENCENUMBER,  A.SYSTEMUSER_ID, A.TIMESTAMP" +
        "  FROM WORKORDERLINE A " +
        " WHERE NOT EXISTS\n" +
        " (SELECT 1\n" +
        "          FROM BACKORDERREQUISITIONWOL BR,\n" +
        "               BACKORDEREXECUTIONWOL   BOE,\n" +
        "               BACKORDERWOL            BW\n" +
         "         WHERE BR.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n" +
        "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n" +
        "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n" +
        "   AND NOT EXISTS\n" +
        " (SELECT 1\n" +
        "          FROM BACKORDERPURCHASEORDERWOL BP,\n" +
        "               BACKORDEREXECUTIONWOL     BOE,\n" +
        "               BACKORDERWOL              BW\n" +
        "         WHERE BP.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" +
        "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n" +
        "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n" +
        " AND A.PRODUCT_LINK_ID = ?" +
        "  AND A.SIZEDEFINITION_LINK_ID = ?" +
        "  AND A.WORKORDER_ID = ? " +
        "\tORDER BY A.REPLENISHMENTSEQUENCENUMBER DESC";


    try {
      // open statement
      stmtLoad = con.prepareStatement(sqlStatement);
      int i = 1;
      // set ID values
      stmtLoad.setLong(i++, productID);
      // Parameters are bound in the order the placeholders appear in the SQL: product, size, then
      // work order, not the order of the method arguments.
      stmtLoad.setLong(i++, sizeID);
      stmtLoad.setLong(i++, workOrderID);
      // execute
      rs = stmtLoad.executeQuery();

      while (rs.next()) {
        // only the first row is used: the order by gives the latest
        // increment running index
        int idx = 1;
        long workOrderLineID = rs.getLong(idx++);
        workorderline = new WorkOrderLine(workOrderLineID);
        workorderline.setProduct(new Product(rs.getLong(idx++) ) );
        workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx ++) ) );
        workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx ++) ) );
        workorderline.setQuantityOrdered(rs.getInt(idx++));
        workorderline.setQuantityFilled(rs.getInt(idx ++));
        workorderline.setQuantityCancelled(rs.getInt(idx ++));
        workorderline.setReplenishmentSequenceNumber(rs.getInt(idx ++));
        workorderline.setSystemUserID(rs.getLong(idx ++));
        workorderline.setTimestamp(rs.getTimestamp(idx ++));
        // Rows are sorted by replenishment sequence descending, so the first row is the latest one
        // and the rest are ignored.
        break;
      }
    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    // close the connection
    finally {
      try {
        // close the statement and the result set
        DbUtils.close(rs);
        if (stmtLoad != null) {
          stmtLoad.close();
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }

    return workorderline;
  }

  @Override
  public void updateQuantityOrdered(long workOrderLineID, int quantity
                                    ) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
        String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYORDERED = WORKORDERLINE.QUANTITYORDERED + ?, "
          + " WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? "
          + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? " ;

        // open statement
        stmt = con.prepareStatement(sqlStatement);
        // set the values
        stmt.setInt(1, quantity);
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, getSession().getSysUserProfile().getID());
        stmt.setLong(4, workOrderLineID);
        // execute
        stmt.execute();

    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        // close the statement
        DbUtils.close(stmt);

      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }


  }

  @Override
  public boolean createWorkOrderLineModifications(long woID, long wolID,
      long modification1ID, long modification2ID, long modification3ID) throws
      ServerArchipelException {
    // init result
    boolean result = true;
    // create the mods
    try {
      // create modification list
      ArrayList modifications = new ArrayList();

      if (modification1ID > 0) {
        // insert into list
        WorkOrderLineModification wolm = new WorkOrderLineModification(
            modification1ID);
        wolm.setSequenceNumber( (short) 1);
        modifications.add(wolm);
      }
      if (modification2ID > 0) {
        // insert into list
        WorkOrderLineModification wolm = new WorkOrderLineModification(
            modification2ID);
        wolm.setSequenceNumber( (short) 2);
        if (!modifications.contains(wolm)) {
          modifications.add(wolm);
        }
      }
      if (modification3ID > 0) {
        // insert into list
        WorkOrderLineModification wolm = new WorkOrderLineModification(
            modification3ID);
        wolm.setSequenceNumber( (short) 3);
        if (!modifications.contains(wolm)) {
          modifications.add(wolm);
        }
      }

      if (modifications.size() > 0) {
        // store into DB
        storeAllModifications(wolID, modifications);
      }

    }
    // handle errors
    catch (Exception ex) {
      // The false result is returned only if the exception handler does not throw.
      result = false;
      ExceptionHandlerServer.handle(ex, " ");
    }

    return result;
  }

  @Override
  public WorkOrderLine createWOLForInternalPO(long woID, long prodID,
                                              long sizeID, long fmID,
                                              long reqGradeID, long reasonCodeID,
                                              String uniqueItem, int qrtOrdered,
                                              String instructions, int prewash) throws
      ServerArchipelException {
    WorkOrderLine wol = new WorkOrderLine();
    // set the work order
    wol.setWorkOrder(new WorkOrder(woID));

    wol.setProduct(new Product(prodID));

    wol.setSizeDefinition(new SizeDefinition(sizeID));
    wol.setFinishingMethod(new FinishingMethod(fmID));
    wol.setRequestedGrade(new QualityGrade(reqGradeID));

    // set the reason code
    if (reasonCodeID != -1) {
      wol.setReasonCode(new ReasonCode(reasonCodeID));
    }

    // set unique code
    wol.setCodeUniquely(uniqueItem.equals("Y"));

    // set max completion date
    wol.setCompletionDate(ABSUtil.getABSMaxDate());

    // set the quantity
    wol.setQuantityOrdered(qrtOrdered);

    // assign remarks
    wol.setInstructions(instructions);

    // assign the prewash
    wol.setPrewash(prewash);

    // adjust the pol sequence number
    int maxPolSeq = getMaxPolSeq(wol);
    // All attributes used by getMaxPolSeq must be set before this call, because the query reads
    // them from the line. For example, with lines numbered 1 to 3 in the same group the new line
    // gets 4.
    wol.setPolSequenceNumber(maxPolSeq + 1);

    // set ID
    wol.setID(create(wol));

    // return
    return wol;

  }

  @Override
  public WorkOrderLine getWorkOrderLineForPOL(long workOrderID,
                                              long finMethodID,
                                              long reasonCodeID,
                                              PurchaseOrderLine pol) throws
      ServerArchipelException {
    // init
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoad = null;
    ResultSet rs = null;
    WorkOrderLine workorderline = null;

    // Statement to load the ID
    StringBuffer sqlStatement = new StringBuffer("SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYORDERED " +
                                                 "\n" +
                                                 "  FROM WORKORDERLINE WOL " +
                                                 "\n" +
                                                 " WHERE WOL.WORKORDER_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.PRODUCT_LINK_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.SIZEDEFINITION_LINK_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.FINISHINGMETHOD_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.REQUESTEDGRADE_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.REASONCODE_ID = ? " +
                                                 "\n" +
                                                 "   AND WOL.CODEUNIQUELY = ? " +
                                                 "\n" +
                                                 "   AND WOL.PREWASH = ? " +
                                                 "\n" +
                                                 "   AND WOL.RENTALQTYADJUSTMENT_ID IS NULL " +
                                                 "\n" +
                                                 "   AND WOL.REPLENISHMENTSEQUENCENUMBER IS NULL " +
                                                 "\n");

    // With no modifications on the purchase order line, only lines with no modifications at all
    // match.
    if (pol.getModification1() == null && pol.getModification2() == null &&
        pol.getModification3() == null) {
      sqlStatement.append(" AND NOT EXISTS " +
                          "(SELECT 1 " +
                          "\n" +
                          "             FROM WORKORDERLINEMODIFICATION WOLM " +
                          "\n" +
                          "            WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID) " +
                          "\n");
    }
    else {
        // Each modification present must exist on the work order line in the same slot. Slots that
        // are empty on the purchase order line add no condition, so a line holding extra
        // modifications in those slots still matches.
        if (pol.getModification1() != null) {
          sqlStatement.append(" AND EXISTS " +
                              "(SELECT 1 " +
                              "\n" +
                              "           FROM WORKORDERLINEMODIFICATION WOLM " +
                              "\n" +
                              "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                              "\n" +
                              "            AND WOLM.MODIFICATION_ID = ? " +
                              "\n" +
                              "            AND WOLM.SEQUENCENUMBER = 1) " +
                              "\n");
        }

        if (pol.getModification2() != null) {
          sqlStatement.append(" AND EXISTS " +
                              "(SELECT 1 " +
                              "\n" +
                              "           FROM WORKORDERLINEMODIFICATION WOLM " +
                              "\n" +
                              "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                              "\n" +
                              "            AND WOLM.MODIFICATION_ID = ? " +
                              "\n" +
                              "            AND WOLM.SEQUENCENUMBER = 2) " +
                              "\n");
        }

        if (pol.getModification3() != null) {
          sqlStatement.append(" AND EXISTS " +
                              "(SELECT 1 " +
                              "\n" +
                              "           FROM WORKORDERLINEMODIFICATION WOLM " +
                              "\n" +
                              "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                              "\n" +
                              "            AND WOLM.MODIFICATION_ID = ? " +
                              "\n" +
                              "            AND WOLM.SEQUENCENUMBER = 3) " +
                              "\n");
        }
    }

    try {
      // open statement
      stmtLoad = con.prepareStatement(sqlStatement.toString());
      int index = 1;
      // set ID values
      stmtLoad.setLong(index++, workOrderID);
      stmtLoad.setLong(index++, pol.getProduct().getID());
      stmtLoad.setLong(index++, pol.getSizeDefinition().getID());
      stmtLoad.setLong(index++, finMethodID);
      stmtLoad.setLong(index++, pol.getQualityGrade().getID());
      stmtLoad.setLong(index++, reasonCodeID);
      stmtLoad.setString(index++, pol.isUniqueitem() ? "Y" : "N");
      stmtLoad.setInt(index++, pol.getPrewashBySupplier());

      // These binds must follow the same conditions and order as the appended subqueries. For
      // example, with modifications 1 and 3 set, they take parameters 9 and 10.
      if (pol.getModification1() != null) {
        stmtLoad.setLong(index++, pol.getModification1().getID());
      }

      if (pol.getModification2() != null) {
        stmtLoad.setLong(index++, pol.getModification2().getID());
      }

      if (pol.getModification3() != null) {
        stmtLoad.setLong(index++, pol.getModification3().getID());
      }

      // execute
      rs = stmtLoad.executeQuery();
      while (rs.next()) {
        // increment running index
        int idx = 1;
        long workOrderLineID = rs.getLong(idx++);
        workorderline = new WorkOrderLine(workOrderLineID);
        workorderline.setQuantityOrdered(rs.getInt(idx));
        break;
      }
    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    // close the connection
    finally {
      DbUtils.close(rs, stmtLoad);
    }

    return workorderline;
  }

  @Override
  public void updateQuantityFilledAndCompletionDate(long workOrderLineID, int quantity
                                    ) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
        String sqlStatement = "update workorderline wol\r\n" +
          "   set wol.quantityfilled = wol.quantityfilled + ?,\r\n" +
          "       wol.completiondate = case\r\n" +
          "                              when wol.quantityordered - wol.quantityfilled - ? -\r\n" +
          "                                   wol.quantitycancelled <= 0 then\r\n" +
          "                               sysdate\r\n" +
          "                              else\r\n" +
          "                               wol.completiondate\r\n" +
          "                            end,\r\n" +
          "       wol.systemuser_id  = ?,\r\n" +
          "       wol.timestamp      = ? \r\n" +
          " where wol.workorderline_id = ? ";

        // open statement
        stmt = con.prepareStatement(sqlStatement);
        // set the values
        int index = 1;
        // The quantity is bound twice because the CASE expression reads the filled quantity as it
        // was before this update, so the new amount has to be subtracted again there. For example,
        // ordered 10, filled 6, cancelled 1 and quantity 3 gives 10 - 6 - 3 - 1 = 0, so the
        // completion date is set.
        stmt.setInt(index++, quantity);
        stmt.setInt(index++, quantity);
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        // The timestamp comes from the application clock, while the completion date above comes
        // from the database clock, so the two can differ.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, workOrderLineID);
        // execute
        stmt.execute();

    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        // close the statement
        DbUtils.close(stmt);

      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public void updateExpectedDateForAdvancedPurchasing(
      long workOrderLineID, Date expectedDeliveryDate) throws
      ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try {
        String sqlStatement = " UPDATE WORKORDERLINE WOL \n" +
                              "   SET WOL.EXPECTEDDATE = ?, WOL.TIMESTAMP = ?, WOL.SYSTEMUSER_ID = ? \n" +
                              " WHERE WOL.WORKORDERLINE_ID = ? ";


        // open statement
        stmt = con.prepareStatement(sqlStatement);
        // set the values
        int index = 1;
        stmt.setDate(index++, expectedDeliveryDate);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, getSession().getSysUserProfile().getID());
        stmt.setLong(index++, workOrderLineID);
        // execute
        stmt.execute();

    }
    // handle exceptions
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        // close the statement
        DbUtils.close(stmt);

      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

}
