/*
 * Reads and writes cost price list detail rows in the COSTPRICELISTDETAIL table, each a price and
 * depreciation values keyed by cost price list, product, size definition, finishing method and
 * start date. Listing methods join the detail to product, size definition and finishing method so
 * that codes and language-dependent descriptions come back with each row; single loads fill
 * referenced objects through genericLoadInfo. Insert and update share one binder whose parameter
 * order must match the SQL strings handed to the parent class. Every method takes its connection
 * from Transaction.getConnection and passes SQL failures to ExceptionHandlerServer.handle.
 */
package obvatia.dal.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.plant.ICostPriceListDetailsColumns;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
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

import org.springframework.stereotype.Repository;

@Repository
public final class PDCostPriceListDetail extends PDPOChild<CostPriceListDetail> implements IPDCostPriceListDetail {

  /**
   * Built once when the class loads; load reads its result by position, so the column order in
   * getSQLSelectOneRecord is the order load expects.
   */
  private static final String LOAD = getSQLSelectOneRecord();
  /**
   * Supplies the special size id that getCostPriceListDetail uses for its second lookup.
   */
  private IPDSizeDefinition pdSizeDefinition;

  public PDCostPriceListDetail() {
    // createOrStore binds values in the column order of the insert and update strings passed here.
    super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    // Each row pairs column indices with extra select expressions; the row order matches how
    // dynamicGetCollection reads extraColumns[0] to [2]: one value for the product, then id and
    // code for the size definition, then id and code for the finishing method.
    additionalColumnsByRowNum = new Object[][]{
      {0, 1, "c.product_id"},
      {2, "c.sizedefinition_id, s.code"},
      {3, "c.finishingmethod_id, f.code"}
    };
  }

  /**
   * Maps a visible column index from ICostPriceListDetailsColumns to its SQL expression; indices 1
   * to 3 are description sub-selects, which is why dynamicGetCollection binds a language id for
   * each of those that is visible, and an unknown index yields an empty string.
   */
  @Override
  public String getDBColumnNameByIndex(int index) {
    switch (index) {
      case 0:
        return "p.code";
      case 1:
        return PDPOChild.getCFsDescriptionSubSelect("c.product_id", "PRODUCT");
      case 2:
        return PDPOChild.getCFsDescriptionSubSelect("c.sizedefinition_id", "SIZEDEFINITION");
      case 3:
        return PDPOChild.getCFsDescriptionSubSelect("c.finishingmethod_id", "FINISHINGMETHOD");
      case 4:
        return "c.price";
      case 5:
        return "c.startdate";
      case 6:
        return "c.systemuser_id";
      case 7:
        return "c.timestamp";
      default:
        return "";
    }
  }

  @Override
  public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      // Inner joins on all three references, so a detail whose product, size definition or
      // finishing method has no matching row is not returned.
      String sqlStatement = " FROM costpricelistdetail c, product p, sizedefinition s, finishingmethod f \n"
              + " WHERE c.product_id = p.product_id \n"
              + "       AND c.sizedefinition_id = s.sizedefinition_id \n"
              + "       AND c.finishingmethod_id = f.finishingmethod_id \n ";


      //if only active detail records should be returned (filterForActiveOnly == true)
      //or if all detail records should be returned (filterForActiveOnly == false)
      boolean filterForActiveOnly = false;
      // Only the presence of this condition counts, not its value; it is removed from the criteria
      // so that it is not passed on to getSQLWhere, because it names no column.
      if (sc != null) {
        SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForActiveOnly");
        if (co != null) {  // if value of the attribute/field 'filterForActiveOnly' present in selectionCriteria
          filterForActiveOnly = true;
          sc.removeCondition(co);
        }
      }

      // Keeps a row only if no other row with the same list, product, size, finishing method and
      // price type has a later start date that is still on or before today. With rows starting on
      // day 10 and day 40 and today being day 50, only the day 40 row survives; on day 20 both
      // survive, since the future row has no later row either.
      if (filterForActiveOnly) {
        //get latest ('current') price/depreciation for a certain costPriceList
        //the latest --> only items that are not used for their 'deeper' version with a different startdate!
        sqlStatement += " AND NOT EXISTS (SELECT 1 FROM costpricelistdetail d \n"
                + "             WHERE d.costpricelist_id = c.costpricelist_id \n"
                + "                   AND d.product_id = c.product_id "
                + "                   AND d.sizedefinition_id = c.sizedefinition_id "
                + "                   AND d.finishingmethod_id = c.finishingmethod_id \n"
                + "                   AND d.pricetype = c.pricetype "
                + "                   AND d.startdate > c.startdate AND d.startdate <= ?) \n"
                + " ";

      }

      // The criteria conditions are appended after the active filter, so their bind variables come
      // after the sysDate parameter.
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      // The number of columns is the number of public fields of the columns interface; the visible
      // and ordered flag arrays are sized by it.
      int nrCols = ICostPriceListDetailsColumns.class.getFields().length;
      boolean[] columns = getVisibleColumns(sc, nrCols);
      boolean[] orderedColumns = getOrdereredColumns(sc, nrCols);
      boolean[] extraColumns = getVisibleAdditionalColumns(sc);
      // The key columns, detail id then parent list id, lead the select list, which is why the
      // read loop takes them from positions 1 and 2.
      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement,
              "c.costpricelistdetail_id, c.costpricelist_id", "c.costpricelistdetail_id", this);


      stmt = con.prepareStatement(sqlToExecute);
      boolean isCount = isCountSelect(sc);
      Language language = getSession().getCurrentLanguage();
      long languageId = language.getID();
      java.sql.Date sysDate = new java.sql.Date(new java.util.Date().getTime());
      // Parameters are bound in the order their placeholders appear in the final SQL: description
      // sub-selects in the select list (not in a count), the active date, the where conditions,
      // order-by sub-selects, then row-load variables.
      int index = 1;
      if (!isCount) {
        if (columns[1]) {
          stmt.setLong(index++, languageId);
        }
        if (columns[2]) {
          stmt.setLong(index++, languageId);
        }
        if (columns[3]) {
          stmt.setLong(index++, languageId);
        }

      }

      if (filterForActiveOnly) {
        stmt.setDate(index++, sysDate);
      }

      // The index is advanced by the number of placeholders the conditions used so that later
      // bindings land on the right positions.
      if (sqlWhere != null) {
        doBindVariables(index, stmt, sc);
        index += sc.getNoOfConditionsUsedToBindVariables();
      }
      // Order-by expressions follow the where clause in the SQL text, so their language ids are
      // bound after the condition values.
      if (!isCount) {
        if (orderedColumns[2]) {
          stmt.setLong(index++, languageId);
        }
        if (orderedColumns[3]) {
          stmt.setLong(index++, languageId);
        }
        if (orderedColumns[4]) {
          stmt.setLong(index++, languageId);
        }
      }

      // Bound last, after every placeholder counted above.
      doBindRowLoadVariables(stmt, sc);

      rs = stmt.executeQuery();
      // The fetch size is only used as an initial capacity hint.
      al = new ArrayList(rs.getFetchSize());
      // A count query returns a list holding one Long; if it yields no row, the loop below finds
      // none and an empty list comes back.
      if (isCount && rs.next()) {
        al.add(Long.valueOf(rs.getLong(1)));
        return al;
      }
      CostPriceListDetail costPriceListDetail = null;

      while (rs.next()) {
        // Columns are read as detail id, parent id, the selected extra columns, then the visible
        // columns in index order; this must match the select list built by prepareDynamicSql.
        index = 1;
        costPriceListDetail = new CostPriceListDetail(rs.getLong(index++));
        costPriceListDetail.setCostPriceList(new CostPriceList(rs.getLong(index++)));
        if (extraColumns[0]) {
          costPriceListDetail.setProduct(new Product(rs.getLong(index++)));
        }

        if (extraColumns[1]) {
          costPriceListDetail.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
          costPriceListDetail.getSizeDefinition().setCode(rs.getString(index++));
        }

        if (extraColumns[2]) {
          costPriceListDetail.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
          costPriceListDetail.getFinishingMethod().setCode(rs.getString(index++));
        }

        // getProduct() is only set above when extraColumns[0] is true; additionalColumnsByRowNum
        // ties the product id to columns 0 and 1.
        if (columns[0]) {
          costPriceListDetail.getProduct().setCode(rs.getString(index++));
        }

        if (columns[1]) {
          // Descriptions are stored with type 'X' under the session's current language, the same
          // language bound into the sub-selects.
          costPriceListDetail.getProduct().addDescription(new DescriptionObject('X', language, rs.getString(index++)));
        }

        if (columns[2]) {
          costPriceListDetail.getSizeDefinition().addDescription(new DescriptionObject('X', language, rs.getString(index++)));
        }

        if (columns[3]) {
          costPriceListDetail.getFinishingMethod().addDescription(new DescriptionObject('X', language, rs.getString(index++)));
        }

        if (columns[4]) {
          costPriceListDetail.setPrice(rs.getDouble(index++));
        }

        if (columns[5]) {
          costPriceListDetail.setStartDate(rs.getDate(index++));
        }

        if (columns[6]) {
          costPriceListDetail.setSystemUserID(rs.getLong(index++));
        }

        if (columns[7]) {
          costPriceListDetail.setTimestamp(rs.getTimestamp(index++));
        }
        al.add(costPriceListDetail);

      }

    } catch (SQLException e) {
      // If the handler returns instead of throwing, the method returns al as it stands: null if
      // the failure came before the query ran, otherwise the rows read so far.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Same as the two-argument overload with no extra conditions.
   */
  @Override
  public ArrayList loadAll(long parentID) throws ServerArchipelException {
    return loadAll(parentID, null);
  }

  @Override
  public ArrayList loadAll(long parentID, SelectionCriteria sc) throws ServerArchipelException {

    String sqlStatement;
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    ArrayList al = null;
    //get correct (context) language at runtime (non-static implementation)
    long languageID = getSession().getCurrentLanguage().getID();
    // The language id is written into the description sub-selects as text rather than bound, so
    // the only parameters are the parent id and the condition values.
    String strLanguage = String.valueOf(languageID);

    try {
      // Selects twelve detail columns followed by code and description pairs for size definition,
      // finishing method and product; PRICETYPE is not selected, so price type stays unset on
      // these objects.
      sqlStatement = new StringBuilder()
              .append("select COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, ").append("C.SIZEDEFINITION_ID,").append("C.FINISHINGMETHOD_ID, ").append("C.PRODUCT_ID, ")
              .append("PRICE, ")
              .append("STARTDATE, ")
              .append("DEPRECIATIONPERCENTAGESTOCK,")
              .append("DEPRECIATIONSTARTWEEK,")
              .append("DEPRECIATIONPERCENTAGEPOOL, ")
              .append("C.SYSTEMUSER_ID, C.TIMESTAMP ,S.CODE, ")
              .append(getCFsDescriptionSubSelect("S.SIZEDEFINITION_ID", "SIZEDEFINITION", strLanguage)).append(", ")
              .append("F.CODE, ")
              .append(getCFsDescriptionSubSelect("F.FINISHINGMETHOD_ID", "FINISHINGMETHOD", strLanguage)).append(", ")
              .append("P.CODE, ")
              .append(getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", strLanguage))
              .append("from COSTPRICELISTDETAIL C, PRODUCT P, SIZEDEFINITION S, FINISHINGMETHOD F ")
              .append("where C.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND ")
              .append("C.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID AND ")
              .append("C.PRODUCT_ID = P.PRODUCT_ID AND ")
              .append("COSTPRICELIST_ID = ?")
              .toString();


      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }

      stmtLoadAll = con.prepareStatement(sqlStatement);
      // The parent id takes parameter 1, so condition values start at 2.
      stmtLoadAll.setLong(1, parentID);
      if (sqlWhere != null) {
        doBindVariables(2, stmtLoadAll, sc);
      }

      rs = stmtLoadAll.executeQuery();
      al = new ArrayList();
      while (rs.next()) {
        long id = rs.getLong(1);
        // Column 1 was already read as the id; the increment below moves past it to
        // COSTPRICELIST_ID.
        int index = 1;

        CostPriceListDetail costpricelistdetail = new CostPriceListDetail(id);
        ++index;// COSTPRICELIST_ID
        long costPriceListID = rs.getLong(index++);
        // getLong returns 0 for SQL NULL, so wasNull is what tells a missing reference from id 0.
        if (rs.wasNull()) {
          costpricelistdetail.setCostPriceList(null);
        } else {
          costpricelistdetail.setCostPriceList(new CostPriceList(costPriceListID));
        }
        long sizeDefinitionID = rs.getLong(index++);
        if (rs.wasNull()) {
          costpricelistdetail.setSizeDefinition(null);
        } else {
          costpricelistdetail.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
        }
        long finishingMethodID = rs.getLong(index++);
        if (rs.wasNull()) {
          costpricelistdetail.setFinishingMethod(null);
        } else {
          costpricelistdetail.setFinishingMethod(new FinishingMethod(finishingMethodID));
        }
        long productID = rs.getLong(index++);
        if (rs.wasNull()) {
          costpricelistdetail.setProduct(null);
        } else {
          costpricelistdetail.setProduct(new Product(productID));
        }
        costpricelistdetail.setPrice(rs.getDouble(index++));
        costpricelistdetail.setStartDate(rs.getDate(index++));
        costpricelistdetail.setDepreciationPercentageStock(rs.getDouble(index++));
        costpricelistdetail.setDepreciationStartWeek(rs.getInt(index++));
        costpricelistdetail.setDepreciationPercentagePool(rs.getDouble(index++));
        costpricelistdetail.setSystemUserID(rs.getLong(index++));
        costpricelistdetail.setTimestamp(rs.getTimestamp(index++));
        // When the reference is null its code and description are skipped with index += 2 so that
        // later columns stay aligned.
        if (costpricelistdetail.getSizeDefinition() != null) {
          costpricelistdetail.getSizeDefinition().setCode(rs.getString(index++));
          costpricelistdetail.getSizeDefinition().addDescription(new DescriptionObject(' ',
                  this.getSession().getCurrentLanguage(),
                  rs.getString(index++)));
        } else {
          index += 2;
        }

        if (costpricelistdetail.getFinishingMethod() != null) {
          costpricelistdetail.getFinishingMethod().setCode(rs.getString(index++));
          costpricelistdetail.getFinishingMethod().addDescription(new DescriptionObject(' ',
                  this.getSession().getCurrentLanguage(),
                  rs.getString(index++)));
        } else {
          index += 2;
        }
        if (costpricelistdetail.getProduct() != null) {
          costpricelistdetail.getProduct().setCode(rs.getString(index++));
          costpricelistdetail.getProduct().addDescription(new DescriptionObject(' ',
                  this.getSession().getCurrentLanguage(),
                  rs.getString(index++)));
        } else {
          index += 2;
        }

        al.add(costpricelistdetail);

      }
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Close failures are also passed to the handler rather than hiding the original outcome.
      try {
        DbUtils.close(rs);
        if (stmtLoadAll != null) {
          stmtLoadAll.close();
        }
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }

    return al;
  }

  /**
   * Fills the given object in place from LOAD by its id; referenced size definition, finishing
   * method and product are loaded through genericLoadInfo before being attached, unlike loadAll,
   * which fills only code and description.
   */
  @Override
  public void load(CostPriceListDetail po) throws ServerArchipelException {
    int index = 1;
    CostPriceListDetail costpricelistdetail = po;
    Connection con = Transaction.getConnection();
    getSysUserID();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = con.prepareStatement(LOAD);
      stmt.setLong(1, costpricelistdetail.getID());
      ++index;
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // No row for the id raises the NO_DATA_FOUND code, caught below and handed to the handler.
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
      // Column 1 is the id the object already carries, so reading starts at column 2.
      index = 2;

      long costPriceListID = rs.getLong(index++);
      if (rs.wasNull()) {
        costpricelistdetail.setCostPriceList(null);
      } else {
        costpricelistdetail.setCostPriceList(new CostPriceList(costPriceListID));
      }
      long sizeDefinitionID = rs.getLong(index++);
      if (rs.wasNull()) {
        costpricelistdetail.setSizeDefinition(null);
      } else {
        //Load the right size p.o. and set it to costpricelist detail
        SizeDefinition szdef = new SizeDefinition(sizeDefinitionID);
        this.genericLoadInfo(szdef);
        costpricelistdetail.setSizeDefinition(szdef);
      }
      long finishingMethodID = rs.getLong(index++);
      if (rs.wasNull()) {
        costpricelistdetail.setFinishingMethod(null);

      } else {

        FinishingMethod fmeth = new FinishingMethod(finishingMethodID);
        this.genericLoadInfo(fmeth);
        costpricelistdetail.setFinishingMethod(fmeth);
      }
      long productID = rs.getLong(index++);
      if (rs.wasNull()) {
        costpricelistdetail.setProduct(null);
      } else {

        Product prod = new Product(productID);
        this.genericLoadInfo(prod);
        costpricelistdetail.setProduct(prod);
      }
      costpricelistdetail.setPrice(rs.getDouble(index++));
      costpricelistdetail.setStartDate(rs.getDate(index++));
      costpricelistdetail.setDepreciationPercentageStock(rs.getDouble(index++));
      costpricelistdetail.setDepreciationStartWeek(rs.getInt(index++));
      costpricelistdetail.setDepreciationPercentagePool(rs.getDouble(index++));
      // Column 11 of LOAD; of the reads in this document, only load sets the price type.
      costpricelistdetail.setPriceType(rs.getInt(index++));
      costpricelistdetail.setSystemUserID(rs.getLong(index++));
      costpricelistdetail.setTimestamp(rs.getTimestamp(index++));

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return;
  }

  /**
   * Binds one detail into the insert or update statement; the insert has the id first (13
   * parameters), the update has it last in its where clause (12 values plus the id). Returns the
   * new id on create and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
    long id = 0;
    CostPriceListDetail costpricelistdetail = (CostPriceListDetail) po;
    int index = 1;
    if (createOperation) {
      try {
        Connection con = Transaction.getConnection();
        // The new id is fetched before the insert runs; any failure is turned into an SQLException
        // with a localized message.
        id = getTableNextID(con, "COSTPRICELISTDETAIL");
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
      }

      // Written back to the object so the caller holds the generated id after the insert.
      costpricelistdetail.setID(id);
      stmt.setLong(index, costpricelistdetail.getID());
      ++index;
    }
    // A missing reference is bound as a NUMERIC null rather than an id.
    if (costpricelistdetail.getCostPriceList() == null) {
      stmt.setNull(index, Types.NUMERIC);
    } else {
      stmt.setLong(index, costpricelistdetail.getCostPriceList().getID());
    }
    ++index;
    if (costpricelistdetail.getSizeDefinition() == null) {
      stmt.setNull(index, Types.NUMERIC);
    } else {
      stmt.setLong(index, costpricelistdetail.getSizeDefinition().getID());
    }
    ++index;
    if (costpricelistdetail.getFinishingMethod() == null) {
      stmt.setNull(index, Types.NUMERIC);
    } else {
      stmt.setLong(index, costpricelistdetail.getFinishingMethod().getID());
    }
    ++index;
    if (costpricelistdetail.getProduct() == null) {
      stmt.setNull(index, Types.NUMERIC);
    } else {
      stmt.setLong(index, costpricelistdetail.getProduct().getID());
    }
    ++index;
    stmt.setDouble(index++, costpricelistdetail.getPrice());
    stmt.setDate(index++, costpricelistdetail.getStartDate());
    stmt.setDouble(index++, costpricelistdetail.getDepreciationPercentageStock());
    stmt.setInt(index++, costpricelistdetail.getDepreciationStartWeek());
    stmt.setDouble(index++, costpricelistdetail.getDepreciationPercentagePool());
    stmt.setLong(index++, costpricelistdetail.getPriceType());
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is the current time, not the one held by the object.
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

    if (!createOperation) {
      // The update's where clause takes the detail id as its last parameter.
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();

    // An update that touches no row is reported as NO_DATA_FOUND; inserts are not checked.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    return id;
  }

  /**
   * Insert path: generates an id and binds it first.
   */
  @Override
  public long create(PreparedStatement stmt, long parentID, CostPriceListDetail po, long sysUserID)
          throws SQLException {
    return createOrStore(stmt, parentID, po, sysUserID, true);
  }

  /**
   * Update path: binds the id last, for the where clause.
   */
  @Override
  public void store(PreparedStatement stmt, long parentID, CostPriceListDetail po, long sysUserID)
          throws SQLException {
    this.createOrStore(stmt, parentID, po, sysUserID, false);
  }

  @Override
  public long getParentID(PersistentObject po) {
    CostPriceListDetail costpricelistdetail = (CostPriceListDetail) po;
    return -1;
  }

  @Override
  public String getErrorMessage(PersistentObject po) {
    CostPriceListDetail costpricelistdetail = (CostPriceListDetail) po;
    return "formatted message here";
  }

  private static String getSQLSelectAll() {
    return "select COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, "
            + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
            + "PRODUCT_ID, PRICE, STARTDATE, "
            + "DEPRECIATIONPERCENTAGESTOCK, DEPRECIATIONSTARTWEEK, "
            + "DEPRECIATIONPERCENTAGEPOOL, PRICETYPE, "
            + "SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTDETAIL "
            + "where COSTPRICELIST_ID = ?";
  }

  private static String getSQLSelectOneRecord() {
    return "select COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, "
            + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
            + "PRODUCT_ID, PRICE, STARTDATE, "
            + "DEPRECIATIONPERCENTAGESTOCK, DEPRECIATIONSTARTWEEK, "
            + "DEPRECIATIONPERCENTAGEPOOL, PRICETYPE, "
            + "SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTDETAIL "
            + "where COSTPRICELISTDETAIL_ID = ?";
  }

  /**
   * Thirteen columns, in the order createOrStore binds them on create; getParams(13) supplies the
   * values list.
   */
  private static String getSQLInsert() {
    return new StringBuilder()
            .append("insert into COSTPRICELISTDETAIL (COSTPRICELISTDETAIL_ID, ")
            .append("COSTPRICELIST_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ")
            .append("PRODUCT_ID, PRICE, STARTDATE, DEPRECIATIONPERCENTAGESTOCK,")
            .append(" DEPRECIATIONSTARTWEEK,")
            .append(" DEPRECIATIONPERCENTAGEPOOL, PRICETYPE, ")
            .append(" SYSTEMUSER_ID, TIMESTAMP ) values ( ")
            .append(getParams(13))
            .append(" )")
            .toString();
  }

  /**
   * Same values as the insert minus the id, which moves to the where clause as parameter 13.
   */
  private static String getSQLUpdate() {
    return "update COSTPRICELISTDETAIL set COSTPRICELIST_ID = ?, "
            + "SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, "
            + "PRODUCT_ID = ?, PRICE = ?, STARTDATE = ?, "
            + "DEPRECIATIONPERCENTAGESTOCK = ?, DEPRECIATIONSTARTWEEK = ?, "
            + "DEPRECIATIONPERCENTAGEPOOL = ?, PRICETYPE = ?, "
            + "SYSTEMUSER_ID = ?, TIMESTAMP = ?  where COSTPRICELISTDETAIL_ID = ? ";
  }

  private static String getSQLDelete() {
    return "delete from COSTPRICELISTDETAIL where COSTPRICELISTDETAIL_ID = ? ";
  }

  private static String getLockAndGetUpdateInfo() {
    return "select SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTDETAIL where COSTPRICELISTDETAIL_ID = ? for update ";
  }

  /**
   * Finds the detail for a list and product valid on the given date, taking only the first row of
   * an ordered query; if the given size yields nothing, the same statement is run again with the
   * special size id. Returns null when neither run finds a row, or after the handler deals with an
   * exception.
   */
  @Override
  public CostPriceListDetail getCostPriceListDetail(long priceListID, long productID, long sizeDefinitionID,
          long finishingMethodID, Date date) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long specialSizeID = -1;
    try {
      specialSizeID = pdSizeDefinition.getSpecialSizeID();
      Connection con = Transaction.getConnection();
      // A row matches when its size is the requested one or the size definition whose code is '*'.
      String sqlStatement = "select CPD.COSTPRICELISTDETAIL_ID,\n"
              + "                          CPD.PRODUCT_ID,\n"
              + "                          CPD.SIZEDEFINITION_ID,\n"
              + "                          CPD.FINISHINGMETHOD_ID,\n"
              + "                          CPD.STARTDATE,\n"
              + "                          CPD.PRICE,\n"
              + "                          CPD.DEPRECIATIONPERCENTAGESTOCK,\n"
              + "                          CPD.DEPRECIATIONSTARTWEEK,\n"
              + "                          CPD.DEPRECIATIONPERCENTAGEPOOL,\n"
              + "                          CPD.SYSTEMUSER_ID,\n"
              + "                          CPD.TIMESTAMP\n"
              + "                     from COSTPRICELISTDETAIL CPD, FINISHINGMETHOD FM\n"
              + "                    where CPD.COSTPRICELIST_ID = ?\n"
              + "                      and CPD.PRODUCT_ID = ?\n"
              + "                      and (CPD.SIZEDEFINITION_ID = ? or\n"
              + "                          CPD.SIZEDEFINITION_ID =\n"
              + "                          (select SD.SIZEDEFINITION_ID\n"
              + "                             from SIZEDEFINITION SD\n"
              + "                            where SD.CODE = '*'))\n"
              + "                      and CPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
              + "                      and CPD.STARTDATE <= ?";
      // A finishing method id of -1 means any finishing method.
      if (finishingMethodID != -1) {
        sqlStatement += "and CPD.FINISHINGMETHOD_ID = ? ";
      }
      // The first row is the finishing method with the lowest code and, within it, the latest
      // start date. For finishing method A starting on day 5 and day 20 and a date of day 25, the
      // day 20 row of A is returned even if other finishing methods also match.
      sqlStatement += "order by FM.CODE, CPD.STARTDATE desc";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, priceListID);
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefinitionID);
      stmt.setDate(index++, date);
      if (finishingMethodID != -1) {
        stmt.setLong(index++, finishingMethodID);
      }
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // The same prepared statement is reused; all parameters are bound again in the same order,
        // with only the size id changed.
        rs.close();
        index = 1;
        stmt.setLong(index++, priceListID);
        stmt.setLong(index++, productID);
        stmt.setLong(index++, specialSizeID);
        stmt.setDate(index++, date);
        if (finishingMethodID != -1) {
          stmt.setLong(index++, finishingMethodID);
        }
        rs = stmt.executeQuery();
        if (!rs.next()) {
          return null;
        }
      }

      // Only the first row is read; the cost price list and price type are not set on the result.
      CostPriceListDetail cpd = new CostPriceListDetail(rs.getLong(1));
      cpd.setProduct(new Product(rs.getLong(2)));
      cpd.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
      cpd.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
      cpd.setStartDate(rs.getDate(5));
      cpd.setPrice(rs.getDouble(6));
      cpd.setDepreciationPercentageStock(rs.getDouble(7));
      cpd.setDepreciationStartWeek(rs.getInt(8));
      cpd.setDepreciationPercentagePool(rs.getDouble(9));
      cpd.setSystemUserID(rs.getLong(10));
      cpd.setTimestamp(rs.getTimestamp(11));

      return cpd;

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * True as soon as one detail row exists for the list; false when none do, or after the handler
   * deals with an exception.
   */
  @Override
  public boolean existsCostPriceListDetail(long priceListID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      Connection con = Transaction.getConnection();
      String sqlStatement = "select 1\n"
              + "from costpricelistdetail cp\n"
              + "where cp.costpricelist_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, priceListID);

      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      }
      return true;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Maps a property name from selection criteria to its column for this class's queries; the names
   * are case sensitive and an unknown one throws IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property) {

    if (property.equals("price")) {
      return "C.PRICE";
    } else if (property.equals("startDate")) {
      return "C.STARTDATE";
    } else if (property.equals("COSTPRICELIST_ID")) {
      return "c.costpricelist_id";
    } else if (property.equals("product.code")) {
      return "P.CODE";
    } else if (property.equals("product.productGroup")) {
      return "P.PRODUCTGROUP_ID";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }
}
