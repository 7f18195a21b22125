/*
 * Maps client delivery note lines to the CLIENTDELIVERYNOTELINE table and runs the completeness
 * and invoicing queries built on them. The constructor hands insert, update, delete, load and lock
 * SQL to PDPOChild. create and store bind parameters in those statements' column order, and
 * loadInfo and getCollection both decode the seventeen line columns through setFieldsFromRS.
 * Queries run on the connection from Transaction.getConnection(), so they join the caller's open
 * transaction. Methods that open their own statements hand caught exceptions to
 * ExceptionHandlerServer. Completeness reports fold sorted query rows into per-product or per-note
 * counter lists, and setLinesToInvoiced writes invoice links back onto lines that the invoicing
 * queries selected.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDelNoteLineDelayed;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for ClientDeliveryNoteLine rows. The PDPOChild base class receives the SQL
 * strings, table name and parent-id hook defined here.
 */
@Repository
public final class PDClientDeliveryNoteLine extends PDPOChild<ClientDeliveryNoteLine>
  implements IPDClientDeliveryNoteLine {

  /**
   * Used only by addClientDeliveryNoteLinesForCounting to find the business unit that invoices a
   * product for a customer.
   */
  private IPDProduct pdProduct;
  /**
   * Used only by getNotInvoicedLines, which binds its getSizeStarID() result as the alternative
   * size a product-list entry may carry in the budget subqueries.
   */
  private IPDSizeDefinition pdSizeDefinition;
  /**
   * Used only by setLinesToInvoiced, to refresh the invoice status of packing notes whose lines it
   * has just marked.
   */
  private IPDPackingNote pdPackingNote;

  /**
   * The insert has 17 placeholders and starts with the line id. The update binds the same 16 data
   * columns in the same order and puts the id last in its where clause. That is why create binds
   * the id first and store binds it last. The parent column is named CLIENTDELIVERINOTE_ID
   * throughout this class.
   */
  public PDClientDeliveryNoteLine() {
    super(
      "insert into CLIENTDELIVERYNOTELINE " +
        "(CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID,  PRODUCT_LINK_ID, " +
        "SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QTYSCANNEDIN, QTYCOUNTEDIN,  " +
        "QTYSCANNEDOUT, QTYCOUNTEDOUT, ORIGIN, INVOICEBUSINESSUNIT_ID, " +
        "SYSTEMUSER_ID, TIMESTAMP,  INVOICELINE_ID, PRICE, PRICEONDELNOTE, " +
        "SELFPAYMENT) values (?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?, ?,   ?, ?, ?, ?)",
      "update CLIENTDELIVERYNOTELINE set " +
        "CLIENTDELIVERINOTE_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, " +
        "\tFINISHINGMETHOD_ID = ?, QTYSCANNEDIN = ?, QTYCOUNTEDIN = ?, QTYSCANNEDOUT = ?, " +
        "QTYCOUNTEDOUT = ?, " +
        "\tORIGIN = ?, INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?,  " +
        "INVOICELINE_ID = ?, " +
        "PRICE = ?, PRICEONDELNOTE = ?, SELFPAYMENT = ?  " +
        " where CLIENTDELIVERYNOTELINE_ID = ?",
      "delete from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ?");
    // LOAD reads the 17 line columns in setFieldsFromRS order, then the batch id and batch number
    // as columns 18 and 19. Because of the inner joins to CLIENTDELIVERYNOTE and BATCH, a line
    // whose note has no matching batch yields no row. loadInfo then raises NO_DATA_FOUND even
    // though the line itself exists.
    LOAD = "select CDNL.CLIENTDELIVERYNOTELINE_ID, CDNL.CLIENTDELIVERINOTE_ID,  " +
      "CDNL.PRODUCT_LINK_ID, CDNL.SIZEDEFINITION_LINK_ID, CDNL.FINISHINGMETHOD_ID, " +
      "CDNL.QTYSCANNEDIN, CDNL.QTYCOUNTEDIN,  CDNL.QTYSCANNEDOUT, " +
      "CDNL.QTYCOUNTEDOUT, CDNL.ORIGIN, " +
      "CDNL.INVOICEBUSINESSUNIT_ID, CDNL.SYSTEMUSER_ID, CDNL.TIMESTAMP,  " +
      "CDNL.INVOICELINE_ID, CDNL.PRICE, CDNL.PRICEONDELNOTE, " +
      "CDNL.SELFPAYMENT, B.BATCH_ID, B.BATCHNUMBER " +
      "from CLIENTDELIVERYNOTELINE CDNL,CLIENTDELIVERYNOTE CDN, " +
      "BATCH B " +
      "where CDNL.CLIENTDELIVERYNOTELINE_ID = ? and " +
      "CDNL.CLIENTDELIVERINOTE_ID=CDN.CLIENTDELIVERYNOTE_ID and " +
      "B.BATCH_ID = CDN.BATCH_ID";
    // Row-locking query (select ... for update) that returns the last writer and timestamp of one
    // line; it reaches the base class through LOCK_AND_GET_UPD_INFO.
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    TABLENAME = "CLIENTDELIVERYNOTELINE";
  }

  /**
   * Defaults to a full load, so every line also gets its product, size, finishing and invoice
   * details.
   */
  @Override
  public ArrayList<ClientDeliveryNoteLine> loadAll(final long parentID)
    throws ServerArchipelException {
    return loadAll(parentID, true);
  }

  /**
   * Reads only the line ids of one note, then fills each line with its own LOAD query, plus the
   * detail loads when loadDetails is true. A note with 20 lines therefore costs 21 queries before
   * any details. With loadDetails false, lines carry their batch and id-only references but no
   * descriptions. An empty note gives an empty list. If ExceptionHandlerServer.handle returns
   * normally, the lines added before the failure are returned.
   */
  @Override
  public ArrayList<ClientDeliveryNoteLine> loadAll(final long parentID,
                                                   boolean loadDetails)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList<ClientDeliveryNoteLine> pnLines = new ArrayList<ClientDeliveryNoteLine>();

    try {
      stmtLoadAll = con.
        prepareStatement("select CLIENTDELIVERYNOTELINE_ID " +
          "  from CLIENTDELIVERYNOTELINE " +
          " where CLIENTDELIVERINOTE_ID = ?");

      stmtLoadAll.setLong(1, parentID);

      rs = stmtLoadAll.executeQuery();
      while (rs.next()) {
        // Each line starts with only its id; load or loadInfo fill the remaining fields from the
        // database.
        ClientDeliveryNoteLine cdl = new ClientDeliveryNoteLine(rs.getLong(1));
        if (loadDetails) {
          // todo Improve speed, build a load method which load on query for optimal speed!
          load(cdl);
        } else {
          // so we make it clear that they are not loaded
          loadInfo(cdl);
        }
        pnLines.add(cdl);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        if (stmtLoadAll != null)
          stmtLoadAll.close();
        DbUtils.close(rs);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }


    return pnLines;
  }

  /**
   * @see obvatia.dal.PDPOChild
   */
  @Override
  public void store(PreparedStatement stmt, long parentID, ClientDeliveryNoteLine po,
                    long sysUserID)
    throws SQLException {
    // Binds the update in order: parent id, product, size, finishing, four quantities, origin,
    // invoice business unit, user, timestamp, invoice line, two prices, self payment, and finally
    // the line id for the where clause. Product, size definition, finishing method and invoice
    // business unit must be set, because getID() is called on each of them unconditionally.
    ClientDeliveryNoteLine cdl = po;
    int idx = 1;

    stmt.setLong(idx++, parentID);
    stmt.setLong(idx++, cdl.getProduct().getID());
    stmt.setLong(idx++, cdl.getSizeDefinition().getID());
    stmt.setLong(idx++, cdl.getFinishingMethod().getID());
    stmt.setInt(idx++, cdl.getQtyScannedIn());
    stmt.setInt(idx++, cdl.getQtyCountedIn());
    stmt.setInt(idx++, cdl.getQtyScannedOut());
    stmt.setInt(idx++, cdl.getQtyCountedOut());
    stmt.setInt(idx++, cdl.getOrigin());
    stmt.setLong(idx++, cdl.getInvoiceBusinessUnit().getID());
    // The stored user and timestamp always come from the argument and the clock, not from the
    // object, so every store refreshes them.
    stmt.setLong(idx++, sysUserID);
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    // A missing invoice line is written as SQL NULL. The nullable Double prices below are handled
    // the same way, so a null is never unboxed.
    if (cdl.getInvoiceLine() == null)
      stmt.setNull(idx++, Types.NUMERIC);
    else
      stmt.setLong(idx++, cdl.getInvoiceLine().getID());
    if (cdl.getPrice() == null)
      stmt.setNull(idx++, Types.DOUBLE);
    else
      stmt.setDouble(idx++, cdl.getPrice());
    if (cdl.getPriceOnDelNote() == null)
      stmt.setNull(idx++, Types.DOUBLE);
    else
      stmt.setDouble(idx++, cdl.getPriceOnDelNote());
    stmt.setInt(idx++, cdl.getSelfPayment());
    stmt.setLong(idx++, po.getID());

    // Zero updated rows means no row has this id any more. This is reported as an SQLException
    // carrying ExceptionHandlerServer.NO_DATA_FOUND as vendor code, the same signal loadInfo
    // raises for a missing row.
    int rows = stmt.executeUpdate();
    if (rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
  }

  /**
   * Runs a criteria-driven search over all lines, left-outer-joining invoice line and header so
   * that uninvoiced lines are still returned. Columns 1–17 are the line columns, and 18–21 are
   * invoice price, header id, invoice date and invoice number. When header columns are requested,
   * the note's columns follow from column 22. Each returned line carries id-only references, plus
   * invoice data when it is linked.
   */
  @Override
  public ArrayList getCollection(SelectionCriteria sc)
    throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    // To search in header columns from the delivery note line
    // --------------------------------------------------------
    SelectionCriteria.ConditionObject co = null;
    // The pseudo-condition alsoColumnsFromHeader is only a switch. It is removed from the caller's
    // criteria object before getSQLWhere runs, so it never becomes a SQL predicate; this also
    // means the passed SelectionCriteria is changed by this call.
    if (sc != null) {
      co = sc.getConditionForField("alsoColumnsFromHeader");
    }
    boolean selectAlsoHeaderColumns = false;
    if (co != null) {
      sc.removeCondition(co);
      selectAlsoHeaderColumns = true;
    }
    // --------------------------------------------------------

    try {
      // WHERE 0 = 0 lets the optional note join and the criteria clause always be appended with a
      // leading AND. With header columns, the note tables come from PDClientDeliveryNote and are
      // joined through cdn.CLIENTDELIVERYNOTE_ID, so that helper's table list must use the alias
      // cdn.
      String sqlStatement = "SELECT cdl.CLIENTDELIVERYNOTELINE_ID, cdl.CLIENTDELIVERINOTE_ID,  " +
        "cdl.PRODUCT_LINK_ID, cdl.SIZEDEFINITION_LINK_ID, cdl.FINISHINGMETHOD_ID, " +
        "cdl.QTYSCANNEDIN, cdl.QTYCOUNTEDIN,  " +
        "cdl.QTYSCANNEDOUT, cdl.QTYCOUNTEDOUT, cdl.ORIGIN, cdl.INVOICEBUSINESSUNIT_ID, " +
        "cdl.SYSTEMUSER_ID, cdl.TIMESTAMP,  cdl.INVOICELINE_ID, cdl.PRICE, " +
        "cdl.PRICEONDELNOTE, cdl.SELFPAYMENT " +
        " , il.price, ih.invoiceheader_id, ih.invoicedate, ih.invoicenumber " +
        (selectAlsoHeaderColumns ?
          ", " + PDClientDeliveryNote.getSQLSelectAllColumns() : "") +
        "FROM CLIENTDELIVERYNOTELINE cdl left outer join " +
        "              (invoiceline il join invoiceheader ih on il.invoiceheader_id = " +
        "ih.invoiceheader_id) " +
        "      on cdl.invoiceline_id = il.invoiceline_id " +
        (selectAlsoHeaderColumns ?
          ", " + PDClientDeliveryNote.getSQLSelectAllTables() : ""
        ) +
        " WHERE 0 = 0 " +
        (selectAlsoHeaderColumns ?
          " and cdl.CLIENTDELIVERINOTE_ID = cdn.CLIENTDELIVERYNOTE_ID and " +
            PDClientDeliveryNote.getSQLSelectAllWhere() : ""
        );


      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      // Variables are bound only when a where clause was produced, because otherwise the statement
      // has no placeholders.
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }

      double price = 0;

      rs = stmt.executeQuery();
      // The fetch size only sets the list's initial capacity; it does not limit how many rows are
      // added.
      al = new ArrayList(rs.getFetchSize());
      ClientDeliveryNoteLine cdl;
      int idx;
      while (rs.next()) {
        cdl = new ClientDeliveryNoteLine();
        // setFieldsFromRS returns 18, the position of the first invoice column.
        idx = setFieldsFromRS(rs, cdl);

        // Invoice columns are read only when the line has an invoice line; otherwise the four are
        // skipped. Either way idx reaches 22, so the note columns decode from the right position
        // in both cases.
        if (cdl.getInvoiceLine() != null) {
          price = rs.getDouble(idx++);
          cdl.getInvoiceLine().setPrice(price);
          cdl.getInvoiceLine().setInvoiceHeader(new InvoiceHeader(rs.getLong(idx++)));
          cdl.getInvoiceLine().getInvoiceHeader().setInvoiceDate(rs.getDate(idx++));
          cdl.getInvoiceLine().getInvoiceHeader().setInvoiceNumber(rs.getLong(idx++));
        } else {
          idx++;
          idx++;
          idx++;
          idx++;
        }

        if (selectAlsoHeaderColumns) {
          // The note columns fill the ClientDeliveryNote object that setFieldsFromRS created from
          // CLIENTDELIVERINOTE_ID.
          PDClientDeliveryNote.setFieldsFromRS(idx, cdl.getClientDeliveryNote(), rs, false);
        }
        al.add(cdl);
      }

      return al;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    // Reached only after a handled exception. al is then null if the failure came before the query
    // ran, and the partly filled list otherwise.
    return al;
  }


  // used by getCollection and loadInfo
  private int setFieldsFromRS(ResultSet rs, ClientDeliveryNoteLine cdl)
    throws SQLException {
    int idx = 1;

    cdl.setID(rs.getLong(idx++));
    cdl.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(idx++)));
    cdl.setProduct(new Product(rs.getLong(idx++)));
    cdl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
    cdl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
    cdl.setQtyScannedIn(rs.getInt(idx++));
    cdl.setQtyCountedIn(rs.getInt(idx++));
    cdl.setQtyScannedOut(rs.getInt(idx++));
    cdl.setQtyCountedOut(rs.getInt(idx++));
    cdl.setOrigin(rs.getInt(idx++));
    cdl.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
    cdl.setSystemUserID(rs.getLong(idx++));
    cdl.setTimestamp(rs.getTimestamp(idx++));
    long id = rs.getLong(idx++);
    if (!rs.wasNull()) {
      cdl.setInvoiceLine(new InvoiceLineProduct(id));
    } else {
      cdl.setInvoiceLine(null);
    }
    double price = rs.getDouble(idx++);
    if (!rs.wasNull()) {
      cdl.setPrice(price);
    } else {
      cdl.setPrice(null);
    }
    price = rs.getDouble(idx++);
    if (!rs.wasNull()) {
      cdl.setPriceOnDelNote(price);
    } else {
      cdl.setPriceOnDelNote(null);
    }
    cdl.setSelfPayment(rs.getInt(idx++));

    return idx;
  }


  @Override
  public void load(ClientDeliveryNoteLine po)
    throws ServerArchipelException {
    // loadInfo must run first, because loadDetails reads the product, size, finishing and invoice
    // references that loadInfo creates.
    loadInfo(po);
    loadDetails(po);
  }

  /**
   * Fills the given object in place from LOAD and sets the batch on its note reference. A missing
   * row raises an SQLException with NO_DATA_FOUND, which goes to the handler. Only SQLException is
   * caught here, so runtime exceptions reach the caller.
   */
  @Override
  public void loadInfo(ClientDeliveryNoteLine obj)
    throws ServerArchipelException {
    ClientDeliveryNoteLine cdl = obj;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = con.prepareStatement(LOAD);
      stmt.setLong(1, cdl.getID());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      // index is 18 after the line columns, so the batch id and number are LOAD columns 18 and 19.
      int index = setFieldsFromRS(rs, cdl);
      // batch extra info
      Batch batch = new Batch(rs.getLong(index++));
      batch.setBatchNumber(rs.getLong(index++));
      cdl.getClientDeliveryNote().setBatch(batch);
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * genericLoadInfo fills the product, size and finishing references from their own tables. The
   * invoice line is replaced by a fresh object from loadAdditionalInvoiceInfo, so anything set on
   * the previous invoice-line object other than its id is dropped. When no header was found, a
   * header with id -1 is attached, letting callers read getInvoiceHeader() without a null check.
   */
  @Override
  public void loadDetails(ClientDeliveryNoteLine cdl)
    throws ServerArchipelException {
    genericLoadInfo(cdl.getProduct());
    genericLoadInfo(cdl.getSizeDefinition());
    genericLoadInfo(cdl.getFinishingMethod());

    if (cdl.getInvoiceLine() != null) {
      cdl.setInvoiceLine(loadAdditionalInvoiceInfo(cdl.getInvoiceLine().getID()));
      if (cdl.getInvoiceLine().getInvoiceHeader() == null) {
        cdl.getInvoiceLine().setInvoiceHeader(new InvoiceHeader(-1L));
      }
    }
  }

  /**
   * Always returns an InvoiceLineProduct for the given id. For ids of zero or below no query runs
   * and the object has no header. If the join finds no row, the header also stays unset, and
   * loadDetails then replaces it with id -1. A NULL price comes back as 0, since getDouble is used
   * without a wasNull check.
   */
  private InvoiceLine loadAdditionalInvoiceInfo(long invoiceLineID)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    InvoiceLine il = new InvoiceLineProduct(invoiceLineID);

    if (invoiceLineID > 0) {
      try {
        String sqlStatement = "select h.invoiceheader_id, l.price, " +
          "h.invoicedate, h.invoicenumber from invoiceline l, " +
          "invoiceheader h where l.invoiceheader_id = h.invoiceheader_id " +
          "      and l.invoiceline_id = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, invoiceLineID);

        rs = stmt.executeQuery();
        if (rs.next()) {
          il.setInvoiceHeader(new InvoiceHeader(rs.getLong(1)));
          il.setPrice(rs.getDouble(2));
          il.getInvoiceHeader().setInvoiceDate(rs.getDate(3));
          il.getInvoiceHeader().setInvoiceNumber(rs.getLong(4));
        }
      } catch (SQLException sqle) {
        ExceptionHandlerServer.handle(sqle);
      } finally {
        DbUtils.close(rs, stmt);
      }
    }

    return il;
  }

  /**
   * Binds the insert in its column order, 17 parameters in total, with the new id first and the
   * parent id second. Unlike store, the affected row count is not checked. The returned id is the
   * one just written into po.
   */
  @Override
  public long create(PreparedStatement stmt, long parentID,
                     ClientDeliveryNoteLine po, long sysUserID)
    throws SQLException {
    ClientDeliveryNoteLine cdl = po;
    long id = 0;
    int idx = 1;

    try {
      // The id comes from getTableNextID before any binding and is set on po at once, so po keeps
      // the new id even if the insert then fails. Any failure to obtain it is rethrown as a plain
      // SQLException with the resource-bundle message msgFail_to_get_nextID and no cause attached.
      id = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTELINE");
    } catch (Exception ex) {
      throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
    }
    po.setID(id);

    stmt.setLong(idx++, cdl.getID());
    stmt.setLong(idx++, parentID);
    stmt.setLong(idx++, cdl.getProduct().getID());
    stmt.setLong(idx++, cdl.getSizeDefinition().getID());
    stmt.setLong(idx++, cdl.getFinishingMethod().getID());
    stmt.setInt(idx++, cdl.getQtyScannedIn());
    stmt.setInt(idx++, cdl.getQtyCountedIn());
    stmt.setInt(idx++, cdl.getQtyScannedOut());
    stmt.setInt(idx++, cdl.getQtyCountedOut());
    stmt.setInt(idx++, cdl.getOrigin());
    stmt.setLong(idx++, cdl.getInvoiceBusinessUnit().getID());
    stmt.setLong(idx++, sysUserID);
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    if (cdl.getInvoiceLine() == null)
      stmt.setNull(idx++, Types.NUMERIC);
    else
      stmt.setLong(idx++, cdl.getInvoiceLine().getID());
    if (cdl.getPrice() == null)
      stmt.setNull(idx++, Types.DOUBLE);
    else
      stmt.setDouble(idx++, cdl.getPrice());
    if (cdl.getPriceOnDelNote() == null)
      stmt.setNull(idx++, Types.DOUBLE);
    else
      stmt.setDouble(idx++, cdl.getPriceOnDelNote());
    stmt.setInt(idx++, cdl.getSelfPayment());

    stmt.execute();

    return id;
  }

  @Override
  protected String getErrorMessage(PersistentObject po) {
    // Any PersistentObject that is not a ClientDeliveryNoteLine throws ClassCastException here.
    ClientDeliveryNoteLine cdl = (ClientDeliveryNoteLine) po;
    return new StringBuilder("ClientDeliveryNoteLine ").append(cdl.toString()).toString();
  }

  @Override
  protected long getParentID(PersistentObject po) {
    ClientDeliveryNoteLine cdl = (ClientDeliveryNoteLine) po;
    // The parent is the delivery note, so a line without a ClientDeliveryNote reference throws
    // NullPointerException here.
    return cdl.getClientDeliveryNote().getID();
  }

  /**
   * Maps the five searchable property names to columns qualified with the cdl alias used in
   * getCollection. Names are matched exactly and case-sensitively. Any other name throws
   * IllegalArgumentException, and a null property throws NullPointerException from equals.
   */
  @Override
  public String getDBColumnByProperty(String property) {
    if (property.equals("clientdeliverynote"))
      return "cdl.CLIENTDELIVERINOTE_ID";
    else if (property.equals("product"))
      return "cdl.PRODUCT_LINK_ID";
    else if (property.equals("sizedefinition"))
      return "cdl.SIZEDEFINITION_LINK_ID";
    else if (property.equals("finishingmethod"))
      return "cdl.FINISHINGMETHOD_ID";
    else if (property.equals("invoiceline"))
      return "cdl.INVOICELINE_ID";

    throw new IllegalArgumentException("Wrong property : " + property);
  }

  /**
   * Locks the line row until the transaction ends and returns its last writer and timestamp.
   */
  private static String getLockAndGetUpdateInfo() {
    return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTELINE " +
      "where CLIENTDELIVERYNOTELINE_ID = ? for update";
  }


  /**
   * Finds a line by its natural key of note, product, size and finishing, and returns it filled by
   * loadInfo only, so descriptions and invoice details are not loaded. Returns null when no line
   * matches, including when the lookup failed and its handler returned.
   */
  @Override
  public ClientDeliveryNoteLine getClientDeliveryNoteLine(long clientDeliveryNoteID,
                                                          long productID, long sizeID,
                                                          long finishingID)
    throws ServerArchipelException {

    // -----------------------------------------------------------------------
    // First fetch the id of the deliverynotelineclient
    // -----------------------------------------------------------------------
    long id = getUniqueClientDeliveryNoteLine(clientDeliveryNoteID, productID, sizeID, finishingID);

    // -----------------------------------------------------------------------
    // Load the deliverynoteline client
    // -----------------------------------------------------------------------
    if (id > 0) {
      ClientDeliveryNoteLine cdl = new ClientDeliveryNoteLine(id);
      loadInfo(cdl);
      return cdl;
    } else {
      return null;
    }
  }


  /**
   * Returns the id of a line matching all four key values, or 0 when none exists. The query has no
   * order by, so if several lines share the key, which id comes back is not defined. 0 is also
   * returned after a handled exception.
   */
  @Override
  public long getUniqueClientDeliveryNoteLine(long clientDeliveryNoteID,
                                              long productID, long sizeID,
                                              long finishingID)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
        "select l.clientdeliverynoteline_id " +
          "from clientdeliverynoteline l " +
          "where l.clientdeliverinote_id = ? " +
          "      and l.product_link_id = ? " +
          "      and l.sizedefinition_link_id = ? " +
          "      and l.finishingmethod_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientDeliveryNoteID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, finishingID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        return rs.getLong(1);
      }
      return 0L;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return 0L;
  }

  /**
   * Undoes one item's out-scan. It finds the line on the item's last outscan delivery note whose
   * scan record links that item, lowers the line's scanned-out count by one, and detaches the scan
   * from that outscan line. Only the first matching row is processed. Returns the updated line, or
   * null when the item has no such scan. getLastOutscanDelNote() must not be null.
   */
  @Override
  public ClientDeliveryNoteLine updateCDNLineAndLineScan(UniqueResidentialItem uri)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ClientDeliveryNoteLine cdnl = null;
    try {
      String sqlStatement =
        "select CDL.CLIENTDELIVERYNOTELINE_ID, CDLS.CLIENTDELNOTELINESCAN_ID \n" +
          "  from CLIENTDELIVERYNOTELINE CDL, CLIENTDELNOTELINESCAN CDLS \n" +
          " where CDL.CLIENTDELIVERINOTE_ID = ? \n" +
          "   and CDLS.OUTSCANCLIENTDELNOTELINE_ID = CDL.CLIENTDELIVERYNOTELINE_ID \n" +
          "   and CDLS. UNIQUERESIDENTIALITEM_LINK_ID = ? \n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uri.getLastOutscanDelNote().getID());
      stmt.setLong(2, uri.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        cdnl = new ClientDeliveryNoteLine(rs.getLong(1));
        genericLoadInfo(cdnl);
        // The count is decremented in Java from the loaded value with no lower bound, so a line
        // already at 0 would be stored as -1.
        cdnl.setQtyScannedOut((cdnl.getQtyScannedOut() - 1));
        genericStore(cdnl);

        // The scan record keeps its link to the item but loses its outscan line, outscan timestamp
        // and delayed flag before being stored.
        ClientDeliveryNoteLineScan cdnls = new ClientDeliveryNoteLineScan(rs.getLong(2));
        genericLoad(cdnls);
        cdnls.setOutscanClientDeliveryNoteLine(null);
        cdnls.setUniqueResidentialItem(uri);
        cdnls.setOutscanTimestamp(null);
        cdnls.setDelayed(false);
        genericStore(cdnls, ClientDeliveryNoteLineScan.class);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return cdnl;
  }

  /**
   * Lists delayed-line records for one client. Each carries a delivery line with product, size and
   * finishing codes and session-language descriptions, and the note with its dates and its batch
   * year, week and number. When outstandingOnly is true, only records without a delivered line and
   * without a credit date are returned. Returns null, not an empty list, after a handled
   * exception.
   */
  @Override
  public ArrayList getDelayedProducts(long clientID, boolean outstandingOnly)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      // The binding below gives positions 1–3 the session language id and position 4 the client
      // id. So each two-argument description subselect contributes one placeholder, ahead of
      // cd.client_link_id.
      String sqlStatement =
        "select cdd.clientdelnotelinedelayed_id, " +
          "cdd.delivereddate, " +
          "cdd.creditdate, " +
          "cdd.clientdeliverynoteline_id, " +
          "cdl.product_link_id, " +
          "p.code, " +
          getCFsDescriptionSubSelect("cdl.product_link_id", "product") + ", " +
          "cdl.sizedefinition_link_id, " +
          "s.code, " +
          getCFsDescriptionSubSelect("cdl.sizedefinition_link_id", "sizedefinition") + ", " +
          "cdl.finishingmethod_id, " +
          "f.code, " +
          getCFsDescriptionSubSelect("cdl.finishingmethod_id", "finishingmethod") + ", " +
          "cdl.clientdeliverinote_id, cd.deliverydate, " +
          "cd.clientdeliverynotenumber, cd.closingdate, " +
          "cd.batch_id, b.year, b.week, b.batchnumber " +
          "from clientdelnotelinedelayed cdd, clientdeliverynoteline cdl, " +
          "clientdeliverynote cd, batch b, " +
          "product p, sizedefinition s, finishingmethod f " +
          "where cdd.clientdeliverynoteline_id = cdl.clientdeliverynoteline_id and " +
          "cdl.clientdeliverinote_id = cd.clientdeliverynote_id and " +
          "cd.client_link_id = ? and " +
          "cd.batch_id = b.batch_id and " +
          "cdl.product_link_id = p.product_id and " +
          "cdl.sizedefinition_link_id = s.sizedefinition_id and " +
          "cdl.finishingmethod_id = f.finishingmethod_id ";
      // nvl maps a NULL delivered line to 0 and a NULL credit date to 01/01/0001. A record
      // therefore counts as outstanding when the delivered line is NULL or 0 and the credit date
      // is NULL or exactly that date. This clause adds no placeholders.
      if (outstandingOnly) {
        sqlStatement += " and nvl(cdd.deliverdline_id, 0) = 0 " +
          " and nvl(cdd.creditdate, to_date('01/01/0001','dd/mm/yyyy')) = " +
          "to_date('01/01/0001','dd/mm/yyyy') ";
      }
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      stmt.setLong(3, getSession().getCurrentLanguage().getID());
      stmt.setLong(4, clientID);
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      ClientDelNoteLineDelayed cdd;
      while (rs.next()) {
        int index = 1;
        // index walks the 21 selected columns in select order, so a column inserted in the SQL
        // needs the same insertion here.
        cdd = new ClientDelNoteLineDelayed(rs.getLong(index++));
        cdd.setDeliveredDate(rs.getDate(index++));
        cdd.setCreditDate(rs.getDate(index++));
        cdd.setDeliveryLine(new ClientDeliveryNoteLine(rs.getLong(index++)));
        cdd.getDeliveryLine().setProduct(new Product(rs.getLong(index++)));
        cdd.getDeliveryLine().getProduct().setCode(rs.getString(index++));
        cdd.getDeliveryLine().getProduct().
          addDescription(new DescriptionObject('X',
            getSession().getCurrentLanguage(),
            rs.getString(index++)));
        cdd.getDeliveryLine().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        cdd.getDeliveryLine().getSizeDefinition().setCode(rs.getString(index++));
        cdd.getDeliveryLine().getSizeDefinition().
          addDescription(new DescriptionObject('X',
            getSession().getCurrentLanguage(),
            rs.getString(index++)));
        cdd.getDeliveryLine().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        cdd.getDeliveryLine().getFinishingMethod().setCode(rs.getString(index++));
        cdd.getDeliveryLine().getFinishingMethod().
          addDescription(new DescriptionObject('X',
            getSession().getCurrentLanguage(),
            rs.getString(index++)));
        cdd.getDeliveryLine().setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(index++)));
        cdd.getDeliveryLine().getClientDeliveryNote().setDeliveryDate(rs.getDate(index++));
        cdd.getDeliveryLine().getClientDeliveryNote().setNoteNumber(rs.getLong(index++));
        cdd.getDeliveryLine().getClientDeliveryNote().setClosingDate(rs.getTimestamp(index++));
        cdd.getDeliveryLine().getClientDeliveryNote().setBatch(new Batch(rs.getLong(index++)));
        cdd.getDeliveryLine().getClientDeliveryNote().getBatch().setYear(rs.getInt(index++));
        cdd.getDeliveryLine().getClientDeliveryNote().getBatch().setWeek(rs.getInt(index++));
        cdd.getDeliveryLine().getClientDeliveryNote().getBatch().
          setBatchNumber(rs.getLong(index++));
        al.add(cdd);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }


  /**
   * Adds the four given quantities to the matching line's counters inside the SQL update, so
   * current values are never read into Java and negative arguments subtract. The line is found by
   * note, product, size and finishing. Returns the line id, or -1 when no line matches or after a
   * handled exception. The update's row count is not checked.
   */
  @Override
  public long updateLine(long cdnID, long productID, long sizeID, long fmID,
                         int scannedIN, int countedIN, int scannedOUT, int countedOUT)
    throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {

      // 1. fetch cdnLineID
      String sqlStatement = "select clientdeliverynoteline_id from clientdeliverynoteline " +
        "where clientdeliverinote_id = ? and product_link_id = ? " +
        "and sizedefinition_link_id = ? and finishingmethod_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, cdnID);
      stmt.setLong(2, productID);
      stmt.setLong(3, sizeID);
      stmt.setLong(4, fmID);

      rs = stmt.executeQuery();

      if (rs.next()) {

        long cdnlID = rs.getLong(1);
        // 2. update

        rs.close();
        // The lookup's result set and statement are closed before stmt is reused for the update;
        // the finally block closes the update statement.
        stmt.close();

        sqlStatement = "update clientdeliverynoteline set " +
          "qtyscannedin = qtyscannedin + ?," +
          "qtycountedin = qtycountedin + ?," +
          "qtyscannedout = qtyscannedout + ?," +
          "qtycountedout = qtycountedout + ?" +
          "where clientdeliverynoteline_id = ? ";


        stmt = con.prepareStatement(sqlStatement);
        stmt.setInt(1, scannedIN);
        stmt.setInt(2, countedIN);
        stmt.setInt(3, scannedOUT);
        stmt.setInt(4, countedOUT);
        stmt.setLong(5, cdnlID);

        stmt.executeUpdate();

        return cdnlID;

      } else {

        return -1;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }


  /**
   * Passing -1 for client and presort number disables both filters, since each is applied only
   * when greater than 0.
   */
  @Override
  public ArrayList getMissingProducts(long batchID)
    throws ServerArchipelException {
    return getMissingProducts(batchID, -1, -1);
  }

  /**
   * Builds a completeness report for a batch: one list per product, size and finishing code
   * combination, with counters for items missing, late, delayed, special-scanned and awaiting
   * rewash. Only combinations with a non-zero counter are kept. A union of three to six selects
   * yields 12-column rows sorted by the three codes. The loop below sums adjacent rows that share
   * codes into one 11-element list.
   */
  @Override
  public ArrayList getMissingProducts(long batchID, long clientID, int presortNumber)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Settings and stay ids are read on every call. The stays from getStayID(5, 70), (5, 60) and
    // (5, 50) are the ones whose items the query counts as late, delayed and awaiting rewash.
    boolean showDelay =
      AppServer.getBooleanSettingValue("SHOWDELAYEDCOMPLETCHECK");
    long stayLate =
      AppServer.getInstance().getStayID(5, 70,
        getSession().getLocale());
    long stayDelay =
      AppServer.getInstance().getStayID(5, 60,
        getSession().getLocale());
    long stayRewash =
      AppServer.getInstance().getStayID(5, 50,
        getSession().getLocale());

    // pwbMaxCompletenessDays keeps only items last scanned in fewer than that many days ago, or
    // never scanned. pwbCompCheckNonUnique controls how the counters are combined: with 0, missing
    // adds the counted remainder (column 6) and delay adds outstanding delayed lines (column 10).
    // With 1, both are left out.
    int showSpecialScansAfter = 0;
    int specialScansExpiration = 0;
    int pwbMaxCompletenessDays = 0;
    int pwbCompCheckNonUnique = 0;

    try {
      // The two special-scan values are concatenated into the SQL text rather than bound.
      // Special-scanned items count only when older than showSpecialScansAfter hours and dated
      // within the last specialScansExpiration days.
      showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
      specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");
      pwbMaxCompletenessDays = AppServer.getIntSettingValue("PWBMAXCOMPLETENESSDAYS");
      pwbCompCheckNonUnique = AppServer.getIntSettingValue("PWBCOMPCHECKNONUNIQUE");
    } catch (Exception ex) {
      // On a settings failure only the two special-scan values are reset to 0; the days and
      // non-unique settings keep whatever was read before the exception.
      ExceptionHandlerServer.handle(ex);
      showSpecialScansAfter = 0;
      specialScansExpiration = 0;
    }

    boolean hasSpecialScan = false;
    try {
      // Without the SPECIALRESIDENTIALSCANS module, the special-scan branch is left out of the SQL
      // and its binds are skipped. A failing module check is only logged and leaves the flag
      // false.
      hasSpecialScan =
        AppServer.getInstance().hasModule("SPECIALRESIDENTIALSCANS");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }


    ArrayList all = new ArrayList();
    try {
      // Every branch returns 12 columns: 1 line id (0 for aggregates), 2 product code, 3
      // description, 4 size code, 5 finishing code, 6 counted remainder, 7 in-scanned items in
      // stay '10', 8 late, 9 delayed-stay items, 10 outstanding delayed lines, 11 special-scanned,
      // 12 rewash. The first branch returns one ungrouped row per delivery note line, so lines of
      // different notes with the same codes arrive separately and are summed in Java.
      String sqlStatement = "" +
        // CLIENTDELIVERYNOTELINE
        "select b.clientdeliverynoteline_id," +
        "p.code," +
        getCFsDescriptionSubSelect("p.product_id","product",
            String.valueOf(getSession().getCurrentLanguage().getID())) +
        ",s.code," +
        "f.code," +
        "(case when (b.qtycountedin - b.qtycountedout)>0 then " +
        "(b.qtyscannedin - b.qtyscannedout + b.qtycountedin - b.qtycountedout) else 0 end) ," +
        " (select count(*) from clientdelnotelinescan cdnls, uniqueresidentialitem uri, stay " +
        "where cdnls.inscanclientdelnoteline_id = b.clientdeliverynoteline_id and " +
        "cdnls.uniqueresidentialitem_link_id = uri.uniqueresidentialitem_id " +
        "and uri.stay_id = stay.stay_id " +
        "and stay.staynr = '10' and (sysdate - uri.lastinscandate < ? or uri.lastinscandate is null))" +
        ",0,0,0 " +
        ",0,0 " +
        "from clientdeliverynote     a, " +
        "     clientdeliverynoteline b, " +
        "     product                p, " +
        "     sizedefinition         s, " +
        "     finishingmethod        f " +
        "where a.batch_id = ? and a.clientdeliverynote_id = b.clientdeliverinote_id and " +
        "      b.product_link_id = p.product_id and " +
        "      b.sizedefinition_link_id = s.sizedefinition_id and " +
        "      b.finishingmethod_id = f.finishingmethod_id " +
        (clientID > 0 ? " and a.client_link_id = ? " : "") +
        (presortNumber > 0 ? " and a.presortnumber = ? " : "") +
        (hasSpecialScan ? " union\n" +
          "select 0, p.code, pd.description ,\n" +
          "       s.code,\n" +
          "       f.code,0,0,0,0,0, count(1) ,0  \n" +
          "from uniqueresidentialitem uri, specialscans ss, customer c, client cl, uniqueresidentialitemproduct up, product p, sizedefinition s, finishingmethod f, product_DESC pd \n" +
          "where uri.stay_id = ss.stay_id\n" +
          "and uri.client_id = cl.client_id\n" +
          "and c.customer_id = cl.customer_id\n" +
          "and up.uniqueresidentialitem_id = uri.uniqueresidentialitem_id\n" +
          "and p.product_id = up.product_id\n" +
          "and f.finishingmethod_id = up.finishingmethod_id\n" +
          "and s.sizedefinition_id = up.sizedefinition_id\n" +
          "and uri.timestamp < sysdate - numtodsinterval( "+showSpecialScansAfter+" , 'hour') \n" +
          "and getdateonly(uri.timestamp) > sysdate - ("+specialScansExpiration+") \n" +
          "and pd.product_ID = p.product_id\n" +
          "and pd.LANGUAGE_ID = ?\n" +
          "and exists (select 1\n" +
          "                  from clientdeliverynote cdn\n" +
          "                 where cdn.customer_link_id = c.customer_id\n" +
          "                   and cdn.batch_id = ?" +
          (clientID > 0 ? " and cdn.client_link_id = ?" : "") +
          (presortNumber > 0 ? " and cdn.presortnumber = ? " : "") +
          ")\n" +
          "  group by p.code,  pd.description,   s.code,\n" +
          "       f.code      " : " ") +
        "union " +

        // UNIQUERESIDENTIAL NOT YET PROCESSED

        "select 0, " +
        " p.code," +
        getCFsDescriptionSubSelect("p.product_id","product",
            String.valueOf(getSession().getCurrentLanguage().getID())) +
        ",s.code," +
        "f.code," +
        "0,0,count(1),0,0 " +
        ",0,0 " +
        " from uniqueresidentialitem c, uniqueresidentialitemproduct d, " +
        "product p, sizedefinition s, " +
        " finishingmethod f " +
        " where c.stay_id = ? and " +
        "       c.uniqueresidentialitem_id = d.uniqueresidentialitem_id and " +
        "       d.product_id = p.product_id and " +
        "       d.sizedefinition_id = s.sizedefinition_id and " +
        "       d.finishingmethod_id = f.finishingmethod_id " +
        "       and (sysdate - c.lastinscandate < ? or c.lastinscandate is null) " +
        " and exists " +
        " (select * " +
        "    from  clientdeliverynote a " +
        "   where a.client_link_id = c.client_id " +
        "   and a.batch_id = ?" +
        (clientID > 0 ? " and a.client_link_id = ? " : "") +
        (presortNumber > 0 ? " and a.presortnumber = ? " : "") +
        ") group by p.code,p.product_id,s.code,f.code " +
        // delayed items, only when SHOWDELAYEDCOMPLETCHECK is set
        (!showDelay ? "" :
          "union  select 0,  p.code," +
            getCFsDescriptionSubSelect("p.product_id","product",
                String.valueOf(getSession().getCurrentLanguage().getID())) +
            " ,s.code," +
            " f.code," +
            " 0,0,0,count(1),0,0,0 " +
            " from uniqueresidentialitem c2, uniqueresidentialitemproduct d2," +
            " product p, sizedefinition s, finishingmethod f " +
            " where c2.stay_id = ? and " +
            " c2.uniqueresidentialitem_id = d2.uniqueresidentialitem_id and " +
            " d2.product_id = p.product_id and " +
            " d2.sizedefinition_id = s.sizedefinition_id and " +
            " d2.finishingmethod_id = f.finishingmethod_id " +
            " and exists (select 1 from clientdeliverynote a where c2.client_id = a.client_link_id " +
            (clientID > 0 ? " and a.client_link_id = ? " : "") +
            (presortNumber > 0 ? " and a.presortnumber = ? " : "") +
            " and a.batch_id = ?)" +
            " and (sysdate - c2.lastinscandate < ? or c2.lastinscandate is null) " +
            " group by p.code,p.product_id,s.code,f.code " +
            "union " +
            " select 0," +
            " p.code," +
            getCFsDescriptionSubSelect("p.product_id","product",
                String.valueOf(getSession().getCurrentLanguage().getID())) +
            ",s.code," +
            " f.code," +
            " 0,0,0,0,count(1),0,0 " +
            " from clientdelnotelinedelayed c3," +
            " clientdeliverynoteline   d3," +
            " clientdeliverynote       e3," +
            " clientdeliverynote       f3, " +
            " clientdeliverynoteline   g3, " +
            " product p, sizedefinition s, finishingmethod f " +
            " where nvl(c3.deliverdline_id, 0) = 0 and nvl(c3.creditdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and " +
            " c3.clientdeliverynoteline_id = d3.clientdeliverynoteline_id and " +
            " d3.clientdeliverinote_id = e3.clientdeliverynote_id and " +
            " d3.product_link_id = p.product_id and " +
            " d3.sizedefinition_link_id = s.sizedefinition_id and " +
            " d3.finishingmethod_id = f.finishingmethod_id  and " +
            " f3.client_link_id = e3.client_link_id and " +
            " f3.batch_id = ? and " +
            " f3.clientdeliverynote_id = g3.clientdeliverinote_id and " +
            " g3.product_link_id = p.product_id and " +
            " g3.sizedefinition_link_id = s.sizedefinition_id and " +
            " g3.finishingmethod_id = f.finishingmethod_id " +
            (clientID > 0 ? " and f3.client_link_id = ? " : "") +
            (presortNumber > 0 ? " and f3.presortnumber = ? " : "") +
            " group by p.code,p.product_id,s.code,f.code ") +
        "union " +
        // items waiting on rewashing / processing
        "select 0, " +
        " p.code," +
        getCFsDescriptionSubSelect("p.product_id","product",
            String.valueOf(getSession().getCurrentLanguage().getID())) +
        ",s.code," +
        "f.code," +
        "0,0,0,0,0,0,count(1) " +
        " from uniqueresidentialitem c, uniqueresidentialitemproduct d, " +
        "product p, sizedefinition s, " +
        " finishingmethod f " +
        " where c.stay_id = ? and " +
        "       c.uniqueresidentialitem_id = d.uniqueresidentialitem_id and " +
        "       d.product_id = p.product_id and " +
        "       d.sizedefinition_id = s.sizedefinition_id and " +
        "       d.finishingmethod_id = f.finishingmethod_id " +
        "       and (sysdate - c.lastinscandate < ? or c.lastinscandate is null) " +
        " and exists " +
        " (select * " +
        "    from clientdeliverynote a " +
        "   where c.client_id = a.client_link_id " +
        "   and a.batch_id = ?" +
        (clientID > 0 ? " and a.client_link_id = ? " : "") +
        (presortNumber > 0 ? " and a.presortnumber = ? " : "") +
        ") group by p.code,p.product_id,s.code,f.code " +
        " order by 2, 4, 5 ";

      // Binds follow placeholder order branch by branch. Line rows take days, batch, client,
      // presort. Special scans take language, batch, client, presort. Late takes stay, days,
      // batch, client, presort. Delayed takes stay, client, presort, batch, days, then batch,
      // client, presort. Rewash takes stay, days, batch, client, presort. Optional placeholders
      // are bound under the same conditions that add them, so changing a branch means changing its
      // binds here.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setInt(index++, pwbMaxCompletenessDays);
      stmt.setLong(index++, batchID);
      if (clientID > 0)
        stmt.setLong(index++, clientID);
      if (presortNumber > 0)
        stmt.setInt(index++, presortNumber);
      if (hasSpecialScan) {
        stmt.setLong(index++, getSession().getCurrentLanguage().getID());
        stmt.setLong(index++, batchID);
        if (clientID > 0)
          stmt.setLong(index++, clientID);
        if (presortNumber > 0)
          stmt.setInt(index++, presortNumber);
      }
      stmt.setLong(index++, stayLate);
      stmt.setInt(index++, pwbMaxCompletenessDays);
      stmt.setLong(index++, batchID);
      if (clientID > 0)
        stmt.setLong(index++, clientID);
      if (presortNumber > 0)
        stmt.setInt(index++, presortNumber);
      if (showDelay) {
        stmt.setLong(index++, stayDelay);
        if (clientID > 0)
          stmt.setLong(index++, clientID);
        if (presortNumber > 0)
          stmt.setInt(index++, presortNumber);
        stmt.setLong(index++, batchID);
        stmt.setInt(index++, pwbMaxCompletenessDays);
        stmt.setLong(index++, batchID);
        if (clientID > 0)
          stmt.setLong(index++, clientID);
        if (presortNumber > 0)
          stmt.setInt(index++, presortNumber);
      }
      stmt.setLong(index++, stayRewash);
      stmt.setInt(index++, pwbMaxCompletenessDays);
      stmt.setLong(index++, batchID);
      if (clientID > 0)
        stmt.setLong(index++, clientID);
      if (presortNumber > 0)
        stmt.setInt(index++, presortNumber);
      rs = stmt.executeQuery();
      ArrayList row;
      String product, size, fin;

      // Starting from empty strings makes the first row open a new group. Merging compares only
      // the three codes, so a combination is merged only when its rows are adjacent, which order
      // by 2, 4, 5 guarantees.
      String prevProduct = "";
      String prevSize = "";
      String prevFin = "";
      while (rs.next()) {
        row = new ArrayList();
        row.add(rs.getLong(1));
        product = rs.getString(2);
        size = rs.getString(4);
        fin = rs.getString(5);

        // Same codes as the previous row: the last list's five counters and total are removed and
        // re-added as sums that include this row. The line id kept is that of the group's first
        // row, and the freshly started row is discarded.
        if (prevProduct.equals(product) && prevSize.equals(size) && prevFin.equals(fin)) {
          row = (ArrayList)all.get(all.size() - 1);
          int missing = (Integer)row.get(5);
          int late = (Integer)row.get(6);
          int special = (Integer)row.get(8);
          int delay = (Integer)row.get(7);
          int rewash = (Integer)row.get(9);
          row.remove(10);
          row.remove(9);
          row.remove(8);
          row.remove(7);
          row.remove(6);
          row.remove(5);
          if (pwbCompCheckNonUnique==0)
            row.add(missing + rs.getInt(6) + rs.getInt(7));
          else
            row.add(missing + rs.getInt(7));
          row.add(late + rs.getInt(8));
          row.add(delay + ((pwbCompCheckNonUnique==1)?rs.getInt(9):(rs.getInt(9) + rs.getInt(10))));
          row.add(special + rs.getInt(11));
          row.add(rewash + rs.getInt(12));
          // The total adds missing, the late count only when the special-scan module is absent,
          // delay only when SHOWDELAYEDCOMPLETCHECK is on, special only when the module is
          // present, and rewash. Example with non-unique 0, no module, delays off: a line row with
          // columns 6 = 3 and 7 = 1 gives missing 4. A late row with column 8 = 2 then merges to
          // late 2 and total 4 + 2 = 6.
          row.add(missing +
            (pwbCompCheckNonUnique==1?rs.getInt(7):(rs.getInt(6) + rs.getInt(7))) +
            (!hasSpecialScan ? late + rs.getInt(8) : 0) +
            (showDelay ? delay + ((pwbCompCheckNonUnique==1)?rs.getInt(9):(rs.getInt(9) + rs.getInt(10))) : 0) +
            (hasSpecialScan ? special + rs.getInt(11) : 0) +
            rewash + rs.getInt(12));
        } else {
          // productcode
          row.add(product);
          // description product
          row.add(rs.getString(3));
          // size
          row.add(size);
          // finishing
          row.add(fin);
          // totaal aangemeld:
          if (pwbCompCheckNonUnique==0)
            row.add(new Integer(rs.getInt(6)).intValue() + new Integer(rs.getInt(7)).intValue());
          else
            row.add(rs.getInt(7));
          // nog niet aangemeld:
          row.add(rs.getInt(8));
          // totaal aanwezig:
          row.add((pwbCompCheckNonUnique==1?rs.getInt(9):(rs.getInt(9) + rs.getInt(10))));
          // totaal uit afdeling:
          row.add(rs.getInt(11));
          // e transfer
          row.add(rs.getInt(12));
          // totaal te weinig
          row.add((pwbCompCheckNonUnique==0?rs.getInt(6) + rs.getInt(7):(rs.getInt(7))) +
            (!hasSpecialScan ? rs.getInt(8) : 0) +
            (showDelay ? (pwbCompCheckNonUnique==1?rs.getInt(9):(rs.getInt(9) + rs.getInt(10))) : 0) +
            (hasSpecialScan ? rs.getInt(11) : 0) +
            rs.getInt(12));
          // List layout: 0 line id, 1 product code, 2 description, 3 size, 4 finishing, 5 missing,
          // 6 late, 7 delay, 8 special, 9 rewash, 10 total. The merge branch reads and rewrites
          // positions 5 to 10 by these indexes.
          all.add(row);
        }
        prevProduct = product;
        prevSize = size;
        prevFin = fin;
      }
      // remove all products without missing items
      if (all != null) {
        int missing, late, delay, special, rewash;
        Iterator it = all.iterator();
        while (it.hasNext()) {
          row = (ArrayList)it.next();
          missing = (Integer)row.get(5);
          late = (Integer)row.get(6);
          delay = (Integer)row.get(7);
          special = (Integer)row.get(8);
          rewash = (Integer)row.get(9);

          // The total is not tested, since it is built only from these five counters.
          if (missing == 0 && late == 0 && delay == 0 && special == 0 && rewash == 0)
            it.remove();
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return all;
  }


  /**
   * Per-note completeness for a batch, limited for each client to its note with the highest id.
   * The query gives one 10-column row per line of that note, merged in Java by note number into
   * lists of note id, number, customer name, client name, missing, late, delay, rewash and total.
   * Notes whose four counters are all 0 are dropped. A presortNumber of 0 or below disables the
   * presort filter.
   */
  @Override
  public ArrayList getIncompleteDeliveryNotes(long batchID, int presortNumber)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean showDelay =
      AppServer.getBooleanSettingValue("SHOWDELAYEDCOMPLETCHECK");
    long stayLate =
      AppServer.getInstance().getStayID(5, 70,
        getSession().getLocale());
    long stayDelay =
      AppServer.getInstance().getStayID(5, 60,
        getSession().getLocale());
    long stayRewash =
      AppServer.getInstance().getStayID(5, 50,
        getSession().getLocale());

    int pwbMaxCompletenessDays = 0;
    int pwbCompCheckNonUnique = 0;

    try {
      pwbMaxCompletenessDays = AppServer.getIntSettingValue("PWBMAXCOMPLETENESSDAYS");
      pwbCompCheckNonUnique = AppServer.getIntSettingValue("PWBCOMPCHECKNONUNIQUE");
    } catch (Exception ex) {
      // A settings failure leaves any value not yet read at 0.
      ExceptionHandlerServer.handle(ex);
    }

    boolean hasSpecialScan = false;
    try {
      hasSpecialScan = AppServer.getInstance().hasModule("SPECIALRESIDENTIALSCANS");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,"");
    }

    ArrayList all = new ArrayList();
    try {
      // Columns: 1 note id, 2 note number, 3 customer, 4 client, 5 counted remainder, 6 the line's
      // in-scanned items in stay '10', 7 the client's late-stay items with the line's product,
      // size and finishing, 8 and 9 delay counts, 10 the client's rewash items. Column 5 is
      // non-zero only when counted-in exceeds counted-out. Scanned 5 in and 3 out with counted 4
      // in and 1 out gives 2 + 3 = 5, while counted 2 in and 2 out gives 0.
      String sqlStatement =
        "select a.clientdeliverynote_id, a.clientdeliverynotenumber," +
          "cust.name, client.name, " +
          "(case when (b.qtycountedin - b.qtycountedout)>0 then " +
          "(b.qtyscannedin - b.qtyscannedout + b.qtycountedin " +
          "- b.qtycountedout) else 0 end) , " +
          "(select count(*) from clientdelnotelinescan cdnls, " +
          "uniqueresidentialitem uri, stay where " +
          "cdnls.inscanclientdelnoteline_id = b.clientdeliverynoteline_id and " +
          "cdnls.uniqueresidentialitem_link_id = uri.uniqueresidentialitem_id " +
          "and uri.stay_id = stay.stay_id and stay.staynr = '10' " +
          "and (sysdate - uri.lastinscandate < ? or uri.lastinscandate is null) ),"
          //find control station items
          + "(select count(*) from " +
          " uniqueresidentialitem c ,uniqueresidentialitemproduct d " +
          "where c.stay_id = ? and  c.client_id = a.client_link_id and c.uniqueresidentialitem_id = d.uniqueresidentialitem_id " +
          "and d.product_id = b.product_link_id and d.sizedefinition_id = b.sizedefinition_link_id " +
          "and (sysdate - c.lastinscandate < ? or c.lastinscandate is null) " +
          "and d.finishingmethod_id = b.finishingmethod_id ) "
          //find delayed items
          + (!showDelay ? ", 0, 0 " :
          ",0 " +
            ",(select count(*) from clientdelnotelinedelayed c3, " +
            "clientdeliverynoteline d3, clientdeliverynote e3 where " +
            "nvl(c3.deliverdline_id, 0) = 0 and nvl(c3.creditdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and " +
            "c3.clientdeliverynoteline_id = d3.clientdeliverynoteline_id " +
            "and d3.clientdeliverinote_id = e3.clientdeliverynote_id and e3.client_link_id = a.client_link_id and " +
            "d3.product_link_id = b.product_link_id and " +
            "d3.sizedefinition_link_id = b.sizedefinition_link_id and d3.finishingmethod_id = b.finishingmethod_id )")
          //find rewash station items
          + ", (select count(1) " +
          " from uniqueresidentialitem c, uniqueresidentialitemproduct d, " +
          "product p, sizedefinition s, " +
          " finishingmethod f " +
          " where c.stay_id = ? and c.client_id = a.client_link_id and a.batch_id = ? and " +
          "       c.uniqueresidentialitem_id = d.uniqueresidentialitem_id and " +
          "       d.product_id = p.product_id and " +
          "       d.sizedefinition_id = s.sizedefinition_id and " +
          "       d.finishingmethod_id = f.finishingmethod_id " +
          "       and (sysdate - c.lastinscandate < ? or c.lastinscandate is null) " +
          (presortNumber>0?" and a.presortnumber = ? ":"") +
          " and exists " +
          " (select * " +
          "    from  clientdeliverynoteline b, clientdeliverynote a " +
          "   where  " +
          "   b.clientdeliverinote_id = a.clientdeliverynote_id " +
          "   and a.batch_id = ?" +
          (presortNumber>0?" and a.presortnumber = ? ))":"))") +
          "from clientdeliverynote a, clientdeliverynoteline b, " +
          "customer cust, client " +
          "where a.batch_id = ? and " +
          "a.clientdeliverynote_id = b.clientdeliverinote_id " +
          "and a.customer_link_id = cust.customer_id " +
          "and a.client_link_id = client.client_id " +
          (presortNumber>0?" and a.presortnumber = ? ":"") +
          " and a.clientdeliverynote_id=(select max(ccdn.clientdeliverynote_id) from clientdeliverynote ccdn where ccdn.client_link_id=client.client_id and ccdn.batch_id= ? )" +
          (!showDelay ? "order by a.clientdeliverynotenumber " : " ") +
          //select cdn that we scanned but have no lines yet

          (!showDelay ? " " :
          "union all\n" +
          " select a.clientdeliverynote_id,\n" +
          "       a.clientdeliverynotenumber,\n" +
          "       cust.name,\n" +
          "       client.name,\n" +
          "       0,\n" +
          "       0,\n" +
          "      0,\n" +
          "       (select count(*)  \n" + // picked up = same station as find controlstations
          "          from uniqueresidentialitem c2, uniqueresidentialitemproduct d2\n" +
          "         where c2.stay_id = ? \n" +
          "           and c2.client_id = a.client_link_id\n" +
          "           and c2.uniqueresidentialitem_id = d2.uniqueresidentialitem_id\n" +
          "           and (sysdate - c2.lastinscandate < ? or\n" +
          "               c2.lastinscandate is null)),\n" +
          "       0,\n" +
          "       0\n" + // e transfers
          "  from clientdeliverynote     a,\n" +
          "       customer               cust,\n" +
          "       client\n" +
          " where a.batch_id = ? \n" +
          "   and a.customer_link_id = cust.customer_id\n" +
          "   and a.client_link_id = client.client_id\n" +
          (presortNumber>0?" and a.presortnumber = ? ":"") +
          "   and a.clientdeliverynote_id =\n" +
          "       (select max(ccdn.clientdeliverynote_id)\n" +
          "          from clientdeliverynote ccdn\n" +
          "         where ccdn.client_link_id = client.client_id\n" +
          "           and ccdn.batch_id = ?)\n" +
          " order by 1,2");

      // Bind order matches placeholder order. Days go to column 6. Late stay and days go to column
      // 7. Rewash stay, batch, days, presort, batch and presort go to column 10. Then batch,
      // presort and batch go to the main where clause, whose subquery picks the highest note id
      // per client.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setInt(index++, pwbMaxCompletenessDays);
      stmt.setLong(index++, stayLate);
      stmt.setInt(index++, pwbMaxCompletenessDays);
      stmt.setLong(index++, stayRewash);
      stmt.setLong(index++, batchID);
      stmt.setInt(index++, pwbMaxCompletenessDays);
      if(presortNumber>0)
        stmt.setInt(index++, presortNumber);
      stmt.setLong(index++, batchID);
      if(presortNumber>0)
        stmt.setInt(index++, presortNumber);
      stmt.setLong(index++, batchID);
      if(presortNumber>0)
        stmt.setInt(index++, presortNumber);
      stmt.setLong(index++, batchID);
      // Without SHOWDELAYEDCOMPLETCHECK, columns 8 and 9 are constant 0. With it, column 8 is 0
      // and column 9 counts the client's outstanding delayed lines for the product. A union all
      // also adds one row per newest note whose column 8 counts the client's items at the delayed
      // stay, so notes without lines still appear.
      if (showDelay) {
        stmt.setLong(index++, stayDelay);
        stmt.setInt(index++, pwbMaxCompletenessDays);
        stmt.setLong(index++, batchID);
        if(presortNumber>0)
          stmt.setInt(index++, presortNumber);
        stmt.setLong(index++, batchID);
      }
      rs = stmt.executeQuery();
      ArrayList row;
      long note;
      // Rows of one note must be adjacent for merging. Without delays the query orders by note
      // number; with delays it orders by note id then number. The merge compares note numbers
      // only.
      long prevNote = 0;
      while (rs.next()) {
        row = new ArrayList();
        // clientdeliverynote id
        row.add(rs.getLong(1));

        // clientdeliverynotenumber
        note = rs.getLong(2);
        row.add(note);

        // Same note as the previous row: positions 4 to 8 of the last list are replaced by sums
        // with this row, and the row just holding id and number is discarded.
        if (note == prevNote) {
          row = (ArrayList)all.get(all.size() - 1);
          int missing = (Integer)row.get(4);
          int late = (Integer)row.get(5);
          int delay = (Integer)row.get(6);
          int rewash = (Integer)row.get(7);
          row.remove(8);
          row.remove(7);
          row.remove(6);
          row.remove(5);
          row.remove(4);
          row.add(missing + (pwbCompCheckNonUnique == 0 ? rs.getInt(5) + rs.getInt(6) : rs.getInt(6)));
          row.add(late + rs.getInt(7));
          row.add(delay + ((pwbCompCheckNonUnique == 1)?rs.getInt(8):(rs.getInt(8) + rs.getInt(9))));
          row.add(rewash + rs.getInt(10));
          // The total is missing, plus late only without the special-scan module, plus delay only
          // with SHOWDELAYEDCOMPLETCHECK, plus rewash. This report has no special-scan column.
          row.add(missing +
            (pwbCompCheckNonUnique == 0 ? rs.getInt(5) + rs.getInt(6) : rs.getInt(6)) +
            (!hasSpecialScan ? late + rs.getInt(7) : 0) +
            (showDelay ? delay + ((pwbCompCheckNonUnique == 1)?rs.getInt(8):(rs.getInt(8) + rs.getInt(9))) : 0) +
            rewash + rs.getInt(10));
        } else {
          // customer name
          row.add(rs.getString(3));
          // client name
          row.add(rs.getString(4));

          // With pwbCompCheckNonUnique 0, missing is column 5 plus column 6, otherwise only column
          // 6. Delay leaves column 9 out only when the setting is 1.
          row.add((pwbCompCheckNonUnique == 0? rs.getInt(5)+rs.getInt(6):rs.getInt(6)));
          row.add(rs.getInt(7));
          row.add((pwbCompCheckNonUnique==1?rs.getInt(8):(rs.getInt(8) + rs.getInt(9))));
          row.add(rs.getInt(10));
          // totaal te weinig
          row.add((pwbCompCheckNonUnique==0?rs.getInt(5)+rs.getInt(6):rs.getInt(6)) +
            (!hasSpecialScan ? rs.getInt(7) : 0) +
            (showDelay ? (pwbCompCheckNonUnique==1?rs.getInt(8):(rs.getInt(8) + rs.getInt(9))) : 0) +
            rs.getInt(10));
          // List layout: 0 note id, 1 number, 2 customer, 3 client, 4 missing, 5 late, 6 delay, 7
          // rewash, 8 total.
          all.add(row);
        }
        prevNote = note;
      }
      // remove all notes without missing items
      if (all != null) {
        int missing, late, delay, rewash;
        Iterator it = all.iterator();
        while (it.hasNext()) {
          row = (ArrayList)it.next();
          missing = (Integer)row.get(4);
          late = (Integer)row.get(5);
          delay = (Integer)row.get(6);
          rewash = (Integer)row.get(7);

          if (missing == 0 && late == 0 && delay == 0 && rewash == 0)
            it.remove();
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return all;
  }

  @Override
  public int countDeliveryNoteLineNotCountedOut(long batchID)
    throws ServerArchipelException {
    return countDeliveryNoteLineNotCountedOut(batchID, -1);
  }

  /**
   * Counts lines in the batch, optionally limited to one presort number, whose counted-out
   * quantity is still below counted-in. Returns 0 when nothing matches and also after a handled
   * exception.
   */
  @Override
  public int countDeliveryNoteLineNotCountedOut(long batchID, int presortNumber)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement = "select count(*) from clientdeliverynote a " +
        ", clientdeliverynoteline b where a.batch_id = ? and a.clientdeliverynote_id = " +
        "b.clientdeliverinote_id "+
        (presortNumber > 0 ? " and a.presortnumber = ? " : "")+
        "and b.qtycountedout < b.qtycountedin";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, batchID);
      if(presortNumber > 0)
        stmt.setInt(idx++, presortNumber);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        return 0;
      }
      return rs.getInt(1);

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return 0;
  }

  /**
   * Builds one line per product, size and finishing in the customer's product list that has
   * typeofmerchandise 5 and is active on deliveryDate (DateActive on or before it, DateInactive
   * after it). With a positive clientDeliveryNoteID, combinations already on that note are skipped
   * and each new line is created and reloaded. Otherwise lines are returned unsaved. Returns null
   * if the failure came before the list was created.
   */
  @Override
  public ArrayList<ClientDeliveryNoteLine> addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID, Date deliveryDate)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ClientDeliveryNoteLine> al = null;

    try {
      String sqlStatement = "";
      boolean hasSELFPAYINGCLIENTS = false;
      // With SELFPAYINGCLIENTS, the client's billing info supplies a self-payment value that
      // replaces the product-list value on every line unless it is 0. Without a billing row it
      // stays 0.
      hasSELFPAYINGCLIENTS = AppServer.getInstance().hasModule("SELFPAYINGCLIENTS");

      int clientSelfPayment = 0;
      if (hasSELFPAYINGCLIENTS) {
        sqlStatement = "SELECT cbi.selfpayment \n" +
          "FROM clientbillinginfo cbi \n" +
          "WHERE cbi.client_id = ? \n";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, clientId);

        rs = stmt.executeQuery();
        if (rs.next()) {
          clientSelfPayment = rs.getInt(1);
        }
        // Closed at once because stmt and rs are reused for the main query.
        DbUtils.close(rs, stmt);
      }

      // The first branch expands list entries whose size code is '*' into every size the product
      // has in productsize. The second returns entries with any other size as listed. Both give
      // ids, codes, session-language descriptions and the list's self-payment value, ordered by
      // product, size and finishing id.
      sqlStatement = "select  plpc.product_id, ps.sizedefinition_id, s2.code, plpc.finishingmethod_id \n" +
        "       , p.code, (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?) \n" +
        "       , (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s2.sizedefinition_id and sd.language_id = ?) \n" +
        "       , fm.code, (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = fm.finishingmethod_id and fd.language_id = ?) \n" +
        "       , plpc.selfpayment \n" +
        "from productlistpercustomer plpc, customer c, product p, sizedefinition s \n" +
        "     , productsize ps, sizedefinition s2, finishingmethod fm \n" +
        "where plpc.customer_id = c.customer_id \n" +
        "      and plpc.product_id = p.product_id \n" +
        "      and plpc.sizedefinition_id = s.sizedefinition_id \n" +
        "      and plpc.finishingmethod_id = fm.finishingmethod_id \n" +
        "      and c.customer_id = ? \n" +
        "      and p.typeofmerchandise = ? \n" +
        "      and s.code = ? \n" +
        "      and ps.product_id = p.product_id \n" +
        "      and ps.sizedefinition_id = s2.sizedefinition_id \n" +
        (clientDeliveryNoteID <= 0 ? "" :
          "      and not exists (select 1 from clientdeliverynoteline cdl \n" +
            "                      where cdl.clientdeliverinote_id = ? \n" +
            "                            and cdl.product_link_id = plpc.product_id \n" +
            "                            and cdl.sizedefinition_link_id = ps.sizedefinition_id \n" +
            "                            and cdl.finishingmethod_id = plpc.finishingmethod_id) \n") +

        "      and plpc.DateActive <= ? \n" +
        "      and plpc.DateInactive > ? \n" +

        // have to provide the not assigned products to the customers
        "UNION \n" +
        "select distinct plpc.product_id, plpc.sizedefinition_id, s.code, plpc.finishingmethod_id \n" +
        "       , p.code, (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?) \n" +
        "       , (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n" +
        "       , fm.code, (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = fm.finishingmethod_id and fd.language_id = ?) \n" +
        "       , plpc.selfpayment \n" +
        "from productlistpercustomer plpc, customer c, product p, sizedefinition s, finishingmethod fm \n" +
        "where plpc.customer_id = c.customer_id \n" +
        "      and plpc.product_id = p.product_id \n" +
        "      and plpc.sizedefinition_id = s.sizedefinition_id \n" +
        "      and plpc.finishingmethod_id = fm.finishingmethod_id \n" +
        "      and c.customer_id = ? \n" +
        "      and p.typeofmerchandise = ? \n" +
        "      and s.code <> ? \n" +
        (clientDeliveryNoteID <= 0 ? "" :
          "      and not exists (select 1 from clientdeliverynoteline cdl \n" +
            "                      where cdl.clientdeliverinote_id = ? \n" +
            "                            and cdl.product_link_id = plpc.product_id \n" +
            "                            and cdl.sizedefinition_link_id = plpc.sizedefinition_id \n" +
            "                            and cdl.finishingmethod_id = plpc.finishingmethod_id) \n") +
        "      and plpc.DateActive <= ? \n" +
        "      and plpc.DateInactive > ? \n" +
        "order by 1, 2, 4 ";

      // Each branch binds three language ids, the customer, merchandise type 5, the size code '*',
      // the note id only when existing lines are filtered out, and the delivery date twice.
      stmt = con.prepareStatement(sqlStatement);
      Language lang = getSession().getCurrentLanguage();
      long languageId = lang.getID();
      int index = 1;
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, customerID);
      stmt.setInt(index++, 5);
      stmt.setString(index++, "*");
      if (clientDeliveryNoteID > 0)
        stmt.setLong(index++, clientDeliveryNoteID);
      stmt.setDate(index++, deliveryDate);
      stmt.setDate(index++, deliveryDate);

      // have to provide the not assigned products to the customers
      stmt.setLong(index++, languageId);
      // The second branch repeats the first branch's bind sequence, because its placeholders
      // appear in the same order.
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, languageId);
      stmt.setLong(index++, customerID);
      stmt.setInt(index++, 5);
      stmt.setString(index++, "*");
      if (clientDeliveryNoteID > 0)
        stmt.setLong(index++, clientDeliveryNoteID);
      stmt.setDate(index++, deliveryDate);
      stmt.setDate(index++, deliveryDate);

      ClientDeliveryNoteLine cdnl = null;
      BusinessUnit bu = null;
      // Caches the business-unit lookup. Rows arrive ordered by product id, so the lookup runs
      // once per product and later rows of that product reuse bu.
      long prevProductID = -1;
      int plpcSelfPayment = 0;

      rs = stmt.executeQuery();
      al = new ArrayList<ClientDeliveryNoteLine>();
      while (rs.next()) {
        index = 1;
        cdnl = new ClientDeliveryNoteLine();
        cdnl.setProduct(new Product(rs.getLong(index++)));
        cdnl.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        cdnl.getSizeDefinition().setCode(rs.getString(index++));

        // lines with the "*" size are not added
        if (cdnl.getSizeDefinition().getCode().equals("*")) {
          // The first branch reports the productsize size code, so '*' reaches this check only
          // when productsize itself lists a size with that code.
          cdnl = null;
          continue;
        }

        cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        // Without a note id, the line gets no note reference at all.
        if (clientDeliveryNoteID > 0)
          cdnl.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
        cdnl.getProduct().setCode(rs.getString(index++));
        cdnl.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(index++)));
        cdnl.getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(index++)));
        cdnl.getFinishingMethod().setCode(rs.getString(index++));
        cdnl.getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(index++)));

        plpcSelfPayment = rs.getInt(index++);
        // A non-zero client value wins: client 2 with list value 1 gives 2, while client 0 with
        // list value 1 gives 1.
        if ( clientSelfPayment  == 0 )
          cdnl.setSelfPayment(plpcSelfPayment);
        else
          cdnl.setSelfPayment(clientSelfPayment);

        // Every line built here gets database flag 'I' and origin 1; lines stored below are
        // switched to 'X'.
        cdnl.setDbFlag('I');
        cdnl.setOrigin(1);

        if (prevProductID != cdnl.getProduct().getID()) {
          bu = pdProduct.getInvoiceBusinessUnit(customerID, cdnl.getProduct().getID());
          // When no invoice business unit is found for the customer and product, the session's
          // current business unit is used.
          if (bu == null)
            bu = getSession().getCurrentBusinessUnit();

          prevProductID = cdnl.getProduct().getID();
        }
        cdnl.setInvoiceBusinessUnit(bu);

        if (clientDeliveryNoteID > 0) {
          // create(cdnl) returns the new id, which is set on the line before load reads the stored
          // row back with LOAD and the detail loads.
          cdnl.setID(create(cdnl));
          // in order to fill in all ID's + text + description!
          load(cdnl);
          cdnl.setDbFlag('X');
        } else {
          // Unsaved lines get the session user and the current time in place of the values a store
          // would write.
          cdnl.setSystemUserID(getSession().getSysUserProfile().getID());
          cdnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
        }
        al.add(cdnl);
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } catch (ServerArchipelException saex) {
      ExceptionHandlerServer.handle(saex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * Selects lines of closed delivery notes for one customer that are still to be invoiced within a
   * date window. Each line carries product, size, finishing, note, client, billing info and
   * invoice category. The window uses the batch date when clientInvoicedBasedOn is 1 and the
   * delivery date otherwise. Notes with origin 8 ignore the start date. Outside forecast mode,
   * invoiced lines are excluded and rows are locked. Returns null after a handled exception.
   */
  @Override
  public ArrayList getNotInvoicedLines(long businessUnitID, long customerID,
                                       long clientID, Date startDate, Date endDate,
                                       boolean tgForecastGen, int clientInvoicedBasedOn)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();

    try {
      // The budget check runs when either TEXTILECONTROLLING or BUDGETMGMTINVOICING is present. A
      // failing module check is logged and counts as absent.
      boolean hasTextileControlling = false;
      try {
        hasTextileControlling = AppServer.getInstance().hasModule("TEXTILECONTROLLING");
      } catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      boolean hasBUDGETMGMTINVOICING = false;
      try {
        hasBUDGETMGMTINVOICING = AppServer.getInstance().hasModule("BUDGETMGMTINVOICING");
      } catch (Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      // put both together : true if we need a check on budgetsetup
      hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;


      // Columns 1–17 are fixed. With batch-based invoicing, batch date, year and week follow, and
      // the two budget columns come after them. The first budget column is 1 when a matching
      // product-list entry marks the client's department, reached through a private person or a
      // resident room, as having no budget. The second is 1 when it marks the client itself. The
      // size matches the line's size or the star size.
      String sqlStatement =
        " select --+index(cdn XIE2CLIENTDELIVERYNOTE), index(cdnl XIF1CLIENTDELIVERYNOTELINE) \n " +
          "cdnl.clientdeliverynoteline_id, cdnl.product_link_id, " +
          "cdnl.sizedefinition_link_id, cdnl.finishingmethod_id, " +
          "cdn.clientdeliverynote_id, cdn.client_link_id, cdn.deliverydate, " +
          "cdn.clientdeliverynotenumber, cdnl.qtyscannedout, " +
          "cdnl.qtycountedout, cic.clientinvoicecategory_id, cic.invoiceto, " +
          "cic.INVOICELABELS, cdn.processbusinessunit_id, cdnl.qtyscannedin, " +
          "cdnl.qtycountedin, cdn.packingnote_id " +
          (clientInvoicedBasedOn == 1 ?
            ", b.batchdate, b.year, b.week " : ""
          ) +
          (hasTextileControlling ?
            ",(select  1 from nobudgetdepartment nb, departmentroom dr, clientprivateperson cv, productlistpercustomer plpc\n" +
              "                   where nb.department_id = dr.department_id and\n" +
              "                         nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n" +
              "plpc.customer_id = ? and " +
              "                         plpc.product_id = cdnl.product_link_id and\n" +
              "                         plpc.finishingmethod_id = cdnl.finishingmethod_id and\n" +
              "                         (plpc.sizedefinition_id = cdnl.sizedefinition_link_id or plpc.sizedefinition_id = ? ) and\n" +
              "                         cv.client_id = cdn.client_link_id and\n" +
              "                         cv.distributionpoint_id = dr.distributionpoint_id \n" +
              "                  union all " +
              "                  select  1 from nobudgetdepartment nb, departmentroom dr, clientresident cr, productlistpercustomer plpc\n" +
              "                   where nb.department_id = dr.department_id and\n" +
              "                         nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n" +
              "plpc.customer_id = ? and " +
              "                         plpc.product_id = cdnl.product_link_id and\n" +
              "                         plpc.finishingmethod_id = cdnl.finishingmethod_id and\n" +
              "                         (plpc.sizedefinition_id = cdnl.sizedefinition_link_id or plpc.sizedefinition_id = ? ) and\n" +
              "                         cr.client_id = cdn.client_link_id and\n" +
              "                         cr.departmentroom_id = dr.departmentroom_id  )\n" +
              "                   ,(select  1 from nobudgetclient nbc, productlistpercustomer plpc\n" +
              "                   where nbc.client_id = cdn.client_link_id and\n" +
              "                         nbc.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id and\n" +
              "plpc.customer_id = ? and " +
              "                         plpc.product_id = cdnl.product_link_id and\n" +
              "                         plpc.finishingmethod_id = cdnl.finishingmethod_id and\n" +
              "                         (plpc.sizedefinition_id = cdnl.sizedefinition_link_id or plpc.sizedefinition_id = ? ))"
            : "") +
          "from clientdeliverynoteline cdnl ";
      // Only notes with a closing date and a status other than the bound 1 qualify. The optional
      // business-unit filter tests the line's invoice business unit, not the note's.
      sqlStatement +=
        ", clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic " +
          (clientInvoicedBasedOn == 1 ?
            ", batch b " : "") +
          "where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and " +
          (tgForecastGen ? "" : "nvl(cdnl.invoiceline_id, 0) = 0 and ") +
          "cdn.closingdate is not null and cdn.status <> ? and " +
          (businessUnitID > 0 ?
            "cdnl.invoicebusinessunit_id = ? and " : ""
          ) +
          "cdn.customer_link_id = ? and " +
          "(cdn.origin = ? or " +
          (clientInvoicedBasedOn == 1 ?
            "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and "
          ) +
          (clientInvoicedBasedOn == 1 ?
            "cdn.batch_id=b.batch_id and b.batchdate <= ?  " : "cdn.deliverydate <= ? "
          ) +
          "and cic.customer_id = cdn.customer_link_id and " +
          "cdn.client_link_id = cbi.client_id and " +
          "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";
      // With a client: categories with invoiceto 1, or invoiceto 2 where the product, size and
      // finishing appear in the category's product list. Without a client: invoiceto 0, or
      // invoiceto 2 where the combination is not listed. A line of a mixed category thus falls
      // into exactly one of the two modes.
      if (clientID != -1) {
        sqlStatement += " and cdn.client_link_id = ? " +
          " and ((cic.invoiceto = 1) or " +
          "((cic.invoiceto = 2) and exists " +
          "(select cicp.clientinvoicecategproduct_id from clientinvoicecategoryproduct cicp " +
          "where cicp.clientinvoicecategory_id = cic.clientinvoicecategory_id and " +
          "cicp.product_id = cdnl.product_link_id and " +
          "cicp.sizedefinition_id = cdnl.sizedefinition_link_id and " +
          "cicp.finishingmethod_id = cdnl.finishingmethod_id))) ";
      } else {
        sqlStatement += " and ((cic.invoiceto = 0) or " +
          "((cic.invoiceto = 2) and not exists " +
          "(select cicp.clientinvoicecategproduct_id from clientinvoicecategoryproduct cicp " +
          "where cicp.clientinvoicecategory_id = cic.clientinvoicecategory_id and " +
          "cicp.product_id = cdnl.product_link_id and " +
          "cicp.sizedefinition_id = cdnl.sizedefinition_link_id and " +
          "cicp.finishingmethod_id = cdnl.finishingmethod_id)))\t ";
      }
      sqlStatement += " order by " +
        (clientInvoicedBasedOn == 1 ?
          "b.batchdate" : "cdn.deliverydate");

      // for update locks the selected line rows until the transaction ends; forecast runs only
      // read.
      if (!tgForecastGen)
        sqlStatement += " for update of cdnl.clientdeliverynoteline_id ";


      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // The star size id is fetched even when no budget column uses it.
      long sizeStarID = pdSizeDefinition.getSizeStarID();
      // The six budget placeholders sit in the select list, so they are bound before the
      // where-clause values, as a customer and star size pair for each of the three subqueries.
      if (hasTextileControlling) {
        stmt.setLong(index++, customerID);
        stmt.setLong(index++, sizeStarID);
        stmt.setLong(index++, customerID);
        stmt.setLong(index++, sizeStarID);
        stmt.setLong(index++, customerID);
        stmt.setLong(index++, sizeStarID);
      }

      // Where-clause order: excluded status 1, business unit if filtered, customer, origin 8,
      // start date, end date, and the client if given.
      stmt.setInt(index++, 1);
      if (businessUnitID > 0)
        stmt.setLong(index++, businessUnitID);
      stmt.setLong(index++, customerID);
      stmt.setInt(index++, 8);

      stmt.setDate(index++, startDate);
      stmt.setDate(index++, endDate);
      if (clientID != -1)
        stmt.setLong(index++, clientID);
      rs = stmt.executeQuery();

      while (rs.next()) {
        ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(1));
        cdnl.setProduct(new Product(rs.getLong(2)));
        cdnl.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
        cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
        cdnl.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(5)));
        cdnl.getClientDeliveryNote().setClient(new Client(rs.getLong(6)));
        cdnl.getClientDeliveryNote().setDeliveryDate(rs.getDate(7));
        cdnl.getClientDeliveryNote().setNoteNumber(rs.getLong(8));
        cdnl.setQtyScannedOut(rs.getInt(9));
        cdnl.setQtyCountedOut(rs.getInt(10));
        cdnl.getClientDeliveryNote().getClient()
          .setBillingInfo(new ClientBillingInfo(rs.getLong(6)));
        cdnl.getClientDeliveryNote().getClient().getBillingInfo()
          .setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(11)));
        cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory()
          .setInvoiceTo(rs.getInt(12));
        cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory()
          .setInvoiceLabels(rs.getInt(13));
        cdnl.getClientDeliveryNote().setProcessBU(new BusinessUnit(rs.getLong(14)));
        cdnl.setQtyScannedIn(rs.getInt(15));
        cdnl.setQtyCountedIn(rs.getInt(16));
        // A NULL packing note id leaves the note with a null packing note, which
        // setLinesToInvoiced checks before its packing-note update.
        long id = rs.getLong(17);
        if (!rs.wasNull()) {
          cdnl.getClientDeliveryNote().setPackingNote(new PackingNote(id));
        } else {
          cdnl.getClientDeliveryNote().setPackingNote(null);
        }

        // idx starts after the 17 fixed columns. Batch columns are read before budget columns,
        // matching their order in the select list.
        int idx = 18;

        if (clientInvoicedBasedOn == 1) {
          Batch b = new Batch();
          cdnl.getClientDeliveryNote().setBatch(b);
          cdnl.getClientDeliveryNote().getBatch().setBatchDate(rs.getDate(idx++));
          cdnl.getClientDeliveryNote().getBatch().setYear(rs.getInt(idx++));
          cdnl.getClientDeliveryNote().getBatch().setWeek(rs.getInt(idx++));
        }
        if (hasTextileControlling) {
          // The line has no department budget when either flag is 1; a NULL subquery result reads
          // as 0. When the first flag is 1 the second column is not read, and nothing follows it.
          cdnl.setNoDepartmentBudget((rs.getInt(idx++) == 1 || rs.getInt(idx++) == 1));
        }
        al.add(cdnl);
      }

      return al;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return null;
  }

  /**
   * Variant for clients that have a clientresident record, with the same date, status, origin and
   * lock rules as getNotInvoicedLines. Mixed categories are resolved through the resident's client
   * category and the customer's inventory categories with useforinvoicing 0, not through the
   * category product list. No invoiceto, labels, packing note or budget columns are read. Rows are
   * not ordered, and null is returned after a handled exception.
   */
  @Override
  public ArrayList getNotInvoicedLinesForCappedClient(long businessUnitID, long customerID,
                                  long clientID, Date startDate, Date endDate, boolean tgForecastGen,
                                  int clientInvoicedBasedOn)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();
    try {

      String sqlStatement =
        " select --+index(cdn XIE2CLIENTDELIVERYNOTE), index(cdnl XIF1CLIENTDELIVERYNOTELINE) \n " +
            "cdnl.clientdeliverynoteline_id, cdnl.product_link_id, " +
            "cdnl.sizedefinition_link_id, cdnl.finishingmethod_id, " +
            "cdn.clientdeliverynote_id, cdn.client_link_id, cdn.deliverydate, " +
            "cdn.clientdeliverynotenumber, cdnl.qtyscannedout, " +
            "cdnl.qtycountedout, cic.clientinvoicecategory_id, " +
            "cdn.processbusinessunit_id, cdnl.qtyscannedin, " +
            "cdnl.qtycountedin " +
            (clientInvoicedBasedOn == 1 ?
                ", b.batchdate, b.year, b.week " : "") +
            "from clientdeliverynoteline cdnl ";
        sqlStatement +=
            ", clientdeliverynote cdn, clientresident cr, clientbillinginfo cbi, clientinvoicecategory cic " +
                (clientInvoicedBasedOn == 1 ?
                    ", batch b " : "") +
                "where cic.customer_id = cdn.customer_link_id and " +
                "cdn.client_link_id = cbi.client_id and " +
                "cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and " +
                "cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and " +
                (tgForecastGen ? "" : "nvl(cdnl.invoiceline_id, 0) = 0 and ") +
                "cdn.closingdate is not null and cdn.status <> ? and " +
                (businessUnitID > 0 ?
                    "cdnl.invoicebusinessunit_id = ? and " : ""
                ) +
                "cdn.customer_link_id = ? and " +
                "(cdn.origin = ? or " +
                (clientInvoicedBasedOn == 1 ?
                  "b.batchdate >= ?) and " : "cdn.deliverydate >= ?) and "
                ) +
                (clientInvoicedBasedOn == 1 ?
                "cdn.batch_id=b.batch_id and b.batchdate <= ? " : "cdn.deliverydate <= ? "
                ) +
                "and cr.client_id = cdn.client_link_id";
        // With a client: invoiceto 1, or invoiceto 2 when the resident's category has an inventory
        // entry with invoiceto 0 or 2 in an inventory category holding the product.
        if (clientID != -1) {
            sqlStatement += " and cdn.client_link_id = ? " +
              " and ((cic.invoiceto = 1) or " +
              "((cic.invoiceto = 2)   " +
              " and (cr.clientcategory_id = (select cci.clientcategory_id " +
              "                   from clientcategoryinventory cci, inventorycategory ic, inventorycategoryproduct icp " +
              "                   where cci.clientcategory_id = cr.clientcategory_id" +
              "                   and (cci.invoiceto = 0 or cci.invoiceto = 2) " +
              "                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?" +
              "                   and cci.inventorycategory_id = ic.inventorycategory_id" +
              "                   and icp.inventorycategory_id = ic.inventorycategory_id" +
              "                   and cdnl.product_link_id = icp.product_id)  )))";
        } else {
            // Without a client: invoiceto 0, or invoiceto 2 when the resident's category has such
            // an entry with invoiceto 1, the resident has no category, or the product is in none
            // of the customer's inventory categories.
            sqlStatement += " and ((cic.invoiceto = 0) or" +
                            "     ((cic.invoiceto = 2) and " +
                            "         ((cr.clientcategory_id = (select cci.clientcategory_id " +
                            "                   from clientcategoryinventory cci, inventorycategory ic, inventorycategoryproduct icp " +
                            "                   where cci.clientcategory_id = cr.clientcategory_id" +
                            "                   and cci.invoiceto = 1 " +
                            "                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ?" +
                            "                   and cci.inventorycategory_id = ic.inventorycategory_id" +
                            "                   and icp.inventorycategory_id = ic.inventorycategory_id" +
                            "                   and cdnl.product_link_id = icp.product_id)  or cr.clientcategory_id is null)" +
                            "     or not exists (select icp.inventorycategory_id\r\n" +
                            "           from inventorycategoryproduct icp, inventorycategory ic\r\n" +
                            "          where icp.product_id = cdnl.product_link_id\r\n" +
                            "            and icp.inventorycategory_id = ic.inventorycategory_id\r\n" +
                            "            and ic.customer_id = cdn.customer_link_id)))" +
                            " )";//product not in inventorycategory
        }
        if (!tgForecastGen)
            sqlStatement += " for update of cdnl.clientdeliverynoteline_id ";

        stmt = con.prepareStatement(sqlStatement);
        int index = 1;
        // Same where-clause order as getNotInvoicedLines, with useforinvoicing 0 bound last. Both
        // client-filter branches contain that placeholder.
        stmt.setInt(index++, 1);
        if (businessUnitID > 0)
          stmt.setLong(index++, businessUnitID);
        stmt.setLong(index++, customerID);
        stmt.setInt(index++, 8);

        stmt.setDate(index++, startDate);
        stmt.setDate(index++, endDate);
        if (clientID != -1)
          stmt.setLong(index++, clientID);
        stmt.setInt(index, 0); // ic.useforinvoicing
        rs = stmt.executeQuery();

        while (rs.next()) {
          ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(1));
          cdnl.setProduct(new Product(rs.getLong(2)));
          cdnl.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
          cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
          cdnl.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(5)));
          cdnl.getClientDeliveryNote().setClient(new Client(rs.getLong(6)));
          cdnl.getClientDeliveryNote().setDeliveryDate(rs.getDate(7));
          cdnl.getClientDeliveryNote().setNoteNumber(rs.getLong(8));
          cdnl.setQtyScannedOut(rs.getInt(9));
          cdnl.setQtyCountedOut(rs.getInt(10));
          cdnl.getClientDeliveryNote().getClient()
            .setBillingInfo(new ClientBillingInfo(rs.getLong(6)));
          cdnl.getClientDeliveryNote().getClient().getBillingInfo()
            .setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(11)));
          cdnl.getClientDeliveryNote().setProcessBU(new BusinessUnit(rs.getLong(12)));
          cdnl.setQtyScannedIn(rs.getInt(13));
          cdnl.setQtyCountedIn(rs.getInt(14));

          // idx 15 is the first column after the 14 fixed ones.
          int idx = 15;

          if (clientInvoicedBasedOn == 1) {
            Batch b = new Batch();
            cdnl.getClientDeliveryNote().setBatch(b);
            cdnl.getClientDeliveryNote().getBatch().setBatchDate(rs.getDate(idx++));
            cdnl.getClientDeliveryNote().getBatch().setYear(rs.getInt(idx++));
            cdnl.getClientDeliveryNote().getBatch().setWeek(rs.getInt(idx++));
          }

          al.add(cdnl);
        }

      return al;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return null;
  }


  /**
   * For each line, writes its invoice line id and price together with the current user and one
   * shared timestamp. With RESIDENTDELNOTE, lines that got a real invoice line and whose note has
   * a packing note also stamp the invoice header on matching uninvoiced packing-note lines.
   * pdPackingNote then recomputes those packing notes' invoice status. A null or empty list
   * returns before any update runs.
   */
  @Override
  public void setLinesToInvoiced(ArrayList cdnLines)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    ArrayList cdnLinesForResidDelNote = new ArrayList();
    boolean hasResidentDelNote = false;
    try {
      hasResidentDelNote = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check RESIDENTDELNOTE module!");
    }

    try {
      if (cdnLines == null || cdnLines.size() == 0) {
        return;
      }

      String sqlStatement = "update clientdeliverynoteline set invoiceline_id = ?, price = ?, " +
        "SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynoteline_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      ClientDeliveryNoteLine cdnl;
      Iterator it = cdnLines.iterator();
      while (it.hasNext()) {
        cdnl = (ClientDeliveryNoteLine)it.next();

        // A missing invoice line, or one with id -1, writes NULL, so this method also clears
        // existing invoice links.
        if (cdnl.getInvoiceLine() != null && cdnl.getInvoiceLine().getID() != -1)
          stmt.setLong(1, cdnl.getInvoiceLine().getID());
        else
          stmt.setNull(1, Types.NUMERIC);

        if (cdnl.getPrice() == null)
          stmt.setNull(2, Types.NUMERIC);
        else
          stmt.setDouble(2, cdnl.getPrice());
        stmt.setLong(3, getSysUserID());
        stmt.setTimestamp(4, timestamp);
        stmt.setLong(5, cdnl.getID());
        stmt.executeUpdate();

        // Only lines that now point at a real invoice line and whose note carries a packing note
        // are collected for the packing-note update.
        if (hasResidentDelNote && cdnl.getInvoiceLine() != null &&
            cdnl.getInvoiceLine().getID() != -1 &&
            cdnl.getClientDeliveryNote().getPackingNote() != null) {
          cdnLinesForResidDelNote.add(cdnl);
        }
      }

      // Packing-note lines match on product, size, finishing and packing note, and only those
      // without an invoice header are changed, so headers already set stay. The packing note id is
      // collected once per line, so the list passed to updateInvoiceStatus can repeat ids.
      if (hasResidentDelNote) {
        // also mark the matching packing note lines as invoiced
        ArrayList packingNoteIDs = new ArrayList();
        sqlStatement =
          "update PACKINGNOTELINE " +
            "  set INVOICEHEADER_ID = ?, " +
            "        SYSTEMUSER_ID = ?, " +
            "        TIMESTAMP = ? " +
            "   where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and PACKINGNOTE_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0 ";
        // The line-update statement is closed before stmt is reused for the packing-note update.
        DbUtils.close(stmt);
        stmt = con.prepareStatement(sqlStatement);
        it = cdnLinesForResidDelNote.iterator();
        while (it.hasNext()) {
          cdnl = (ClientDeliveryNoteLine)it.next();

          // The invoice line must carry its invoice header here, because
          // getInvoiceHeader().getID() is called without a check.
          stmt.setLong(1, cdnl.getInvoiceLine().getInvoiceHeader().getID());
          stmt.setLong(2, getSysUserID());
          stmt.setTimestamp(3, timestamp);
          stmt.setLong(4, cdnl.getProduct().getID());
          stmt.setLong(5, cdnl.getSizeDefinition().getID());
          stmt.setLong(6, cdnl.getFinishingMethod().getID());
          stmt.setLong(7, cdnl.getClientDeliveryNote().getPackingNote().getID());
          stmt.executeUpdate();

          packingNoteIDs.add(cdnl.getClientDeliveryNote().getPackingNote().getID());
        }

        // Update the status of the packingnote (if complete)
        pdPackingNote.updateInvoiceStatus(packingNoteIDs);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }

    return;
  }

  /**
   * Loads uninvoiced lines for a list of ClientDeliveryNote objects, casting each element. It
   * keeps categories with invoiceto 1, or mixed categories listing the combination, and applies no
   * date, status or closing checks. Ids are sent in chunks of at most 1000 placeholders, each
   * chunk a separate query appended to one list. Null or empty input gives an empty list. Returns
   * null after a handled exception.
   */
  @Override
  public ArrayList getNotInvoicedLinesDirect(ArrayList cdnIDs, boolean tgForecastGen)
    throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();
    try {


      int j;
      int nrCdnID;
      long cdnID;
      String sqlStatement = null;
      Iterator itVar, itValue;
      // nrCdnID counts ids not yet queried, and j the placeholders in the current statement. itVar
      // only paces the loop, while itValue supplies the bound values.
      if (cdnIDs != null && cdnIDs.size() > 0) {
        nrCdnID = cdnIDs.size();
        j = 0;
        itVar = cdnIDs.iterator();
        itValue = cdnIDs.iterator();
        while (itVar.hasNext() && nrCdnID > 0) {
          // bind variables: max 1000 per statement
          if (j % 1000 == 0) {
            // A chunk starts whenever j is 0: the previous chunk's statement is closed and the
            // text restarts with one placeholder.
            DbUtils.close(rs, stmt);

            sqlStatement =
              " select " +
                " cdnl.clientdeliverynoteline_id, cdnl.product_link_id, " +
                "cdnl.sizedefinition_link_id, cdnl.finishingmethod_id, " +
                "cdn.clientdeliverynote_id, cdn.client_link_id, cdn.deliverydate, " +
                "cdn.clientdeliverynotenumber, cdnl.qtyscannedout, " +
                "cdnl.qtycountedout, cic.clientinvoicecategory_id, cic.invoiceto, " +
                "cic.INVOICELABELS, cdn.processbusinessunit_id, cdnl.qtyscannedin, " +
                "cdnl.qtycountedin from clientdeliverynoteline cdnl";
            sqlStatement +=
              ", clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic " +
                " where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id " +
                (tgForecastGen ? "" : "and nvl(cdnl.invoiceline_id, 0) = 0 ") +
                " and cdn.client_link_id = cbi.client_id" +
                " and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id " +
                " and ((cic.invoiceto = 1) or " +
                "((cic.invoiceto = 2) and exists " +
                "(select cicp.clientinvoicecategproduct_id from clientinvoicecategoryproduct cicp " +
                "where cicp.clientinvoicecategory_id = cic.clientinvoicecategory_id and " +
                "cicp.product_id = cdnl.product_link_id and " +
                "cicp.sizedefinition_id = cdnl.sizedefinition_link_id and " +
                "cicp.finishingmethod_id = cdnl.finishingmethod_id))) " +
                " and cdnl.clientdeliverinote_id in (? ";
            // the opening placeholder counts as one id
            j++;
          }
          itVar.next();
          // A further placeholder is added unless only one id remains, since the opening
          // placeholder already covers that id.
          if (nrCdnID != 1) {
            sqlStatement += ", ? ";
            j++;
          }
          // The chunk closes when it holds every remaining id (fewer than 1000 left) or reaches
          // 1000. For 3 ids, j becomes 2 on the first pass and 3 on the second, giving one query.
          // For 1001 ids, the first chunk closes at j = 1000, leaving 1, and the next pass opens
          // with one placeholder and closes at j = 1.
          if (j != 0 && ((nrCdnID < 1000 && j == nrCdnID) || j % 1000 == 0)) {
            sqlStatement += ") ";

            if (!tgForecastGen)
              sqlStatement += " for update of cdnl.clientdeliverynoteline_id ";

            if (logger.isDebugEnabled()) {
              logger.debug(new StringBuilder("sqlStatement = ").append(sqlStatement).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // itValue advances once per placeholder, so across chunks every id is bound exactly
            // once, in list order.
            for (int i = 0; i < j; i++) {
              cdnID = ((ClientDeliveryNote)itValue.next()).getID();
              stmt.setLong(index++, cdnID);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
              ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(1));
              cdnl.setProduct(new Product(rs.getLong(2)));
              cdnl.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
              cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
              cdnl.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(5)));
              cdnl.getClientDeliveryNote().setClient(new Client(rs.getLong(6)));
              cdnl.getClientDeliveryNote().setDeliveryDate(rs.getDate(7));
              cdnl.getClientDeliveryNote().setNoteNumber(rs.getLong(8));
              cdnl.setQtyScannedOut(rs.getInt(9));
              cdnl.setQtyCountedOut(rs.getInt(10));
              cdnl.getClientDeliveryNote().getClient()
                .setBillingInfo(new ClientBillingInfo(rs.getLong(6)));
              cdnl.getClientDeliveryNote().getClient().getBillingInfo()
                .setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(11)));
              cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory()
                .setInvoiceTo(rs.getInt(12));
              cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory()
                .setInvoiceLabels(rs.getInt(13));
              cdnl.getClientDeliveryNote().setProcessBU(new BusinessUnit(rs.getLong(14)));
              cdnl.setQtyScannedIn(rs.getInt(15));
              cdnl.setQtyCountedIn(rs.getInt(16));

              al.add(cdnl);
            }
            // After the last chunk nrCdnID drops to 0, which ends the loop even when itVar still
            // has elements.
            nrCdnID = nrCdnID - j;
            j = 0;
          }
        }
      }
      DbUtils.close(rs, stmt);
      return al;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return null;
  }

}
