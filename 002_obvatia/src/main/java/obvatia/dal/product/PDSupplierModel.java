/*
 * Persists supplier models in the SUPPLIERMODEL table on top of the generic PersistenceDelegate,
 * supplying its SQL texts for insert, load, update, delete and row locking, plus the index and
 * property mappings used to build dynamic queries. Reads either join SUPPLIER directly or call
 * getSupplierInfo once per row. Writes go through createOrStore, which binds values in the column
 * order fixed by TABLE_FIELDS and STORE. The actionsAfterCreatePO and actionsAfterStorePO
 * overrides save the model's ordering and pricing terms, and loadDetails reads them back. Every
 * query runs on the connection held by Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDSupplierModel extends PersistenceDelegate<SupplierModel> implements IPDSupplierModel {

  public PDSupplierModel() {
    // The column order here sets the parameter and column positions: SUPPLIERMODEL_ID is first in
    // both CREATE and LOAD. That is why loadInfo starts reading at column 2 and why createOrStore
    // binds the id first only when creating.
    TABLE_FIELDS =
        "SUPPLIERMODEL_ID, SUPPLIER_ID, CODE, DESCRIPTION, REMARK, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP ";

    // Asks getParams for 9 placeholders, one for each column listed in TABLE_FIELDS.
    CREATE =
        new StringBuilder("INSERT INTO SUPPLIERMODEL (").append(TABLE_FIELDS)
            .append(") ").append("VALUES (").append(getParams(9)).append(")").toString();

    LOAD = new StringBuilder("SELECT ").append(TABLE_FIELDS).append(
        " FROM SUPPLIERMODEL WHERE SUPPLIERMODEL_ID = ? ").toString();

    // The id is the last parameter (9th), so when updating, createOrStore binds it after the eight
    // data values.
    STORE =
        "UPDATE SUPPLIERMODEL SET SUPPLIER_ID = ?, CODE = ?, DESCRIPTION = ?, REMARK = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE SUPPLIERMODEL_ID = ?";

    REMOVE = "DELETE FROM SUPPLIERMODEL WHERE SUPPLIERMODEL_ID = ? ";

    // FOR UPDATE locks the row while reading its last writer and write time; the lock lasts until
    // the surrounding transaction ends.
    LOCK_AND_GET_UPD_INFO =
        "SELECT SYSTEMUSER_ID, TIMESTAMP FROM SUPPLIERMODEL WHERE SUPPLIERMODEL_ID = ? FOR UPDATE ";

    // Each pair holds a column index and an SQL column. Indexes 4 and 5 match cases 4 and 5 of
    // getDBColumnNameByIndex and the columns[4] and columns[5] checks in dynamicGetCollection.
    additionalColumnsByRowNum =
        new Object[][] {{4, "SM.SYSTEMUSER_ID"}, {5, "SM.TIMESTAMP"}};
  }

  /**
   * Lists supplier models joined to their supplier. Any filter from getSQLWhere is ANDed after the
   * join condition, and binding starts at 1 because the base query has no placeholders. Each model
   * receives a Supplier that carries only its id, number and name. If ExceptionHandlerServer
   * returns instead of throwing, the caller gets null when the failure happened before the query
   * ran, or otherwise the rows read so far.
   */
  @Override
  public ArrayList<SupplierModel> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<SupplierModel> al = null;
    String sqlStatement =
        "SELECT SM.SUPPLIERMODEL_ID, SM.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME, SM.CODE, SM.DESCRIPTION, SM.REMARK, SM.DATEACTIVE, SM.DATEINACTIVE, SM.SYSTEMUSER_ID, SM.TIMESTAMP "
            + "FROM SUPPLIERMODEL SM, SUPPLIER S " + "WHERE SM.SUPPLIER_ID = S.SUPPLIER_ID ";
    try {
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
      }
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      if (sqlWhere != null) {
        doBindVariables(index, stmt, sc);
      }
      index = 1;
      rs = stmt.executeQuery();
      // The fetch size is only used as the list's starting capacity, so a driver value of 0 is
      // harmless.
      al = new ArrayList<>(rs.getFetchSize());
      SupplierModel supplierModel;
      while (rs.next()) {
        supplierModel = new SupplierModel();
        // Reads the 11 selected columns in SELECT order; the supplier number and name come from
        // the joined SUPPLIER row.
        index = 1;
        supplierModel.setID(rs.getLong(index++));
        supplierModel.setSupplier(new Supplier(rs.getLong(index++)));
        supplierModel.getSupplier().setSupplierNumber(rs.getInt(index++));
        supplierModel.getSupplier().setName(rs.getString(index++));
        supplierModel.setCode(rs.getString(index++));
        supplierModel.setDescription(rs.getString(index++));
        supplierModel.setRemark(rs.getString(index++));
        supplierModel.setDateActive(rs.getDate(index++));
        supplierModel.setDateInactive(rs.getDate(index++));
        supplierModel.setSystemUserID(rs.getLong(index++));
        supplierModel.setTimestamp(rs.getTimestamp(index++));
        al.add(supplierModel);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Removes the special conditions (SUPPLIER, SUPPLIERMODEL, AGGSUPPLIERPRODUCT, LAUNDRYPRODUCT,
   * LAUNDRYPRODUCTSIZE, onlyactive) from sc, so getSQLWhere and doBindVariables handle only the
   * remaining ones. Each special condition becomes its own clause. Its placeholders are bound
   * after the generic conditions, in the same order the clauses were appended. prepareDynamicSql
   * then builds the final select around the fixed and visible columns. The list holds either
   * SupplierModel objects or, for a count select, a single Long. This call changes the caller's
   * sc.
   */
  @Override
  public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // "1 = 1" lets each clause added later start with AND, whether or not earlier clauses were
    // added.
    String sqlStatement = " FROM SUPPLIERMODEL SM " + "WHERE 1 = 1";
    ArrayList al = null;
    try {
      SelectionCriteria.ConditionObject co = null;
      // extract from sc supplier ID
      long supplierID = -1;
      // The condition value must be a Long; any other type raises ClassCastException, which goes
      // to the handler.
      co = sc.getConditionForField("SUPPLIER");
      if (sc != null && co != null) {
        supplierID = ((Long) co.value).longValue();
        sc.removeCondition(co);
      }
      // extract from sc sm ID
      long smID = -1;
      co = sc.getConditionForField("SUPPLIERMODEL");
      if (sc != null && co != null) {
        smID = ((Long) co.value).longValue();
        sc.removeCondition(co);
      }
      // extract from sc aspID
      long aggSupplierProductID = -1;
      co = sc.getConditionForField("AGGSUPPLIERPRODUCT");
      if (sc != null && co != null) {
        aggSupplierProductID = ((Long) co.value).longValue();
        sc.removeCondition(co);
      }
      // extract from sc productID
      long laundryProductID = -1;
      co = sc.getConditionForField("LAUNDRYPRODUCT");
      if (sc != null && co != null) {
        laundryProductID = ((Long) co.value).longValue();
        sc.removeCondition(co);
      }
      // extract from sc size
      long laundryProductSizeID = -1;
      co = sc.getConditionForField("LAUNDRYPRODUCTSIZE");
      if (sc != null && co != null) {
        laundryProductSizeID = ((Long) co.value).longValue();
        sc.removeCondition(co);
      }
      // extract SupplierModels only active
      boolean onlyActive = false;
      // This key is looked up in lower case, unlike the other keys, and its value must be a
      // Boolean.
      co = sc.getConditionForField("onlyactive");
      if (co != null) {
        onlyActive = ((Boolean) co.value).booleanValue();
        sc.removeCondition(co);
      }

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
      }
      // Each extracted id defaults to -1, meaning absent, so its clause is added only when a real
      // positive id was supplied.
      if (supplierID > 0) {
        sqlStatement = sqlStatement.concat(" AND SM.SUPPLIER_ID = ? ");
      }
      if (smID >= 0) {
        sqlStatement = sqlStatement.concat(" AND SM.SUPPLIERMODEL_ID = ? ");
      }
      if (aggSupplierProductID > 0) {
        sqlStatement = sqlStatement.concat(
            "AND EXISTS (SELECT ASP.AGGSUPPLIERPRODUCT_ID FROM AGGSUPPLIERPRODUCT ASP WHERE ASP.AGGSUPPLIERPRODUCT_ID = ? AND ASP.SUPPLIERMODEL_ID = SM.SUPPLIERMODEL_ID) ");
      }
      // Keeps models that have an aggregated supplier product whose size row is linked to the
      // given laundry product. The size filter is included only when a product is also given.
      // Example: product 7 and size 3 add two placeholders, product first then size, which matches
      // the binds below; a size without a product adds nothing.
      if (laundryProductID > 0) {
        sqlStatement = sqlStatement.concat("AND EXISTS (SELECT 1 FROM PRODSIZEAGGSUPPLPRODSIZE PSPASPS         WHERE PSPASPS.PRODUCT_ID = ?           "
            + (laundryProductSizeID > 0 ? " AND PSPASPS.SIZEDEFINITION_ID = ? " : "") + "AND EXISTS"
            + "         (SELECT 1 FROM AGGSUPPLIERPRODUCTSIZE ASPS"
            + "                 WHERE ASPS.AGGSUPPLIERPRODUCTSIZE_ID ="
            + "                       PSPASPS.AGGSUPPLIERPRODUCTSIZE_ID" + "                   AND EXISTS"
            + "                 (SELECT 1 FROM AGGSUPPLIERPRODUCT ASP"
            + "                         WHERE ASP.AGGSUPPLIERPRODUCT_ID ="
            + "                               ASPS.AGGSUPPLIERPRODUCT_ID"
            + "                           AND ASP.SUPPLIERMODEL_ID = SM.SUPPLIERMODEL_ID)))");
      }
      // Both bounds are bound to the current time, so a model counts as active when now lies
      // between its two dates, inclusive at both ends.
      if (onlyActive) {
        sqlStatement = sqlStatement.concat(" AND SM.DATEACTIVE <= ? AND SM.DATEINACTIVE >= ?");
      }
      // not the same as number of objects that are in sc
      int nrCols = 8;
      // Only flags 4 and 5 are read below; they decide whether SYSTEMUSER_ID and TIMESTAMP follow
      // the fixed columns in each row.
      boolean[] columns = getVisibleColumns(sc, nrCols);
      getOrdereredColumns(sc, nrCols);
      getVisibleAdditionalColumns(sc);
      // These five columns always come first, so the row loop reads them at positions 1 to 5
      // before reading any optional column.
      String fixedColumns =
          "SM.SUPPLIERMODEL_ID, SM.CODE, SM.DESCRIPTION, SM.DATEACTIVE, SM.DATEINACTIVE ";
      String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement,
          fixedColumns, "SM.SUPPLIERMODEL_ID", this);
      stmt = con.prepareStatement(sqlToExecute);
      int index = 1;
      if (sqlWhere != null) {
        doBindVariables(index, stmt, sc);
      }
      // Skips past the placeholders filled by doBindVariables. The extracted conditions were
      // removed from sc, so they are not counted. Example: two generic conditions plus a supplier
      // id means the supplier is bound at position 3.
      index += sc.getNoConditions();
      if (supplierID > 0) {
        stmt.setLong(index++, supplierID);
      }
      if (smID > 0) {
        stmt.setLong(index++, smID);
      }
      if (aggSupplierProductID > 0) {
        stmt.setLong(index++, aggSupplierProductID);
      }
      if (laundryProductID > 0) {
        stmt.setLong(index++, laundryProductID);
      }
      if (laundryProductID > 0 && laundryProductSizeID > 0) {
        stmt.setLong(index++, laundryProductSizeID);
      }
      if (onlyActive) {
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      }
      doBindRowLoadVariables(stmt, sc);
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      // checks if count agregated operation
      if (isCountSelect(sc)) {
        if (rs.next()) {
          al.add(Long.valueOf(rs.getLong(1)));
          return al;
        }
      }
      SupplierModel supplierModel;
      while (rs.next()) {
        supplierModel = new SupplierModel();
        index = 1;
        supplierModel.setID(rs.getLong(index++));
        supplierModel.setCode(rs.getString(index++));
        supplierModel.setDescription(rs.getString(index++));
        supplierModel.setDateActive(rs.getDate(index++));
        supplierModel.setDateInactive(rs.getDate(index++));
        // The optional columns are read only when visible, which keeps index aligned with the
        // generated select list.
        if (columns[4]) {
          supplierModel.setSystemUserID(rs.getLong(index++));
        }
        if (columns[5]) {
          supplierModel.setTimestamp(rs.getTimestamp(index++));
        }
        // Runs one extra query per row to fetch the supplier; the result is null when no supplier
        // row matches.
        supplierModel.setSupplier(getSupplierInfo(supplierModel.getID()));
        al.add(supplierModel);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  @Override
  public String getDBColumnNameByIndex(int index) {
    switch (index) {
      case 0:
        return "SM.CODE";
      case 1:
        return "SM.DESCRIPTION";
      case 2:
        return "SM.DATEACTIVE";
      case 3:
        return "SM.DATEINACTIVE";
      case 4:
        return "SM.SYSTEMUSER_ID";
      case 5:
        return "SM.TIMESTAMP";
      default:
        return "";
    }
  }

  /**
   * Maps a selection property name to its DB column.
   */
  @Override
  public String getDBColumnByProperty(String property) {
    // A null property throws NullPointerException and an unknown one throws
    // IllegalArgumentException. "SUPPLIER" and "filterForSupplier" both map to the supplier
    // foreign key.
    if (property.equals("SUPPLIERMODEL")) {
      return "SM.SUPPLIERMODEL_ID";
    } else if (property.equals("SUPPLIERMODELCODE")) {
      return "SM.CODE";
    } else if (property.equals("SUPPLIERMODELDESCRIPTION")) {
      return "SM.DESCRIPTION";
    } else if (property.equals("SUPPLIER") || property.equals("filterForSupplier")) {
      return "SM.SUPPLIER_ID";
    } else if (property.equals("STARTDATE")) {
      return "SM.STARTDATE";
    } else if (property.equals("REMARK")) {
      return "SM.REMARK";
    } else if (property.equals("DATEACTIVE")) {
      return "SM.DATEACTIVE";
    } else if (property.equals("DATEINACTIVE")) {
      return "SM.DATEINACTIVE";
    } else if (property.equals("LAUNDRYPRODUCT")) {
      return "PSAS.PRODUCT_ID";
    } else if (property.equals("LAUNDRYPRODUCTSIZE")) {
      return "PSAS.SIZEDEFINITION_ID";
    } else {
      throw new IllegalArgumentException("Wrong property : " + property);
    }
  }

  /**
   * load SupplierModel from the DB, only its info load
   */
  @Override
  public void loadInfo(PreparedStatement stmt, SupplierModel obj) throws Exception {
    // Expects stmt to be the LOAD statement. It binds the model's id and fills the other fields
    // from column 2 onward. If no row exists, it throws SQLException with the NO_DATA_FOUND code.
    // It closes only the result set, leaving the statement to the caller.
    SupplierModel s = obj;
    ResultSet rs = null;
    try {
      stmt.setLong(1, s.getID());
      rs = stmt.executeQuery();
      if (rs.next()) { // there should be only one record
        int index = 2;
        // The Supplier carries only its id here; loadDetails loads the rest.
        s.setSupplier(new Supplier(rs.getLong(index++)));
        s.setCode(rs.getString(index++));
        s.setDescription(rs.getString(index++));
        s.setRemark(rs.getString(index++));
        s.setDateActive(rs.getDate(index++));
        s.setDateInactive(rs.getDate(index++));
        s.setSystemUserID(rs.getLong(index++));
        s.setTimestamp(rs.getTimestamp(index++));
      } else {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    } finally {
      DbUtils.close(rs);
    }
  }

  /**
   * load the details of a supplier model
   */
  @Override
  public void loadDetails(SupplierModel obj) throws ServerArchipelException {
    // Needs getSupplier() to be set, as loadInfo does. The supplier is loaded first because its
    // currency is read from it on the next line. Both term lists are then fetched with a
    // SUPPLIERMODEL condition on this model's id.
    SupplierModel s = obj;
    genericLoadInfo(s.getSupplier());
    genericLoadInfo(s.getSupplier().getCurrency());
    // load SupplierOrderingTerms
    SelectionCriteria scOT = new SelectionCriteria();
    scOT.addCondition("SUPPLIERMODEL", 1, Long.valueOf(s.getID()), 9);
    s.setAllSupplierOrderingTerms(
        genericGetAll(scOT, AggSupplierOrderingTerms.class));
    // load SupplierPriceTerms
    SelectionCriteria scPT = new SelectionCriteria();
    scPT.addCondition("SUPPLIERMODEL", 1, Long.valueOf(s.getID()), 9);
    s.setAllSupplierPricingTerms(
        genericGetAll(scPT, AggSupplierPriceTerms.class));
  }

  @Override
  public long create(PreparedStatement stmt, SupplierModel po, long sysUserID)
      throws Exception {
    return createOrStore(stmt, po, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, SupplierModel po, long sysUserID)
      throws Exception {
    createOrStore(stmt, po, sysUserID, false);
  }

  /**
   * When creating, it takes the next id from getTableNextID, binds it as parameter 1 and writes it
   * back into po, then binds the eight data values at 2 to 9. When storing, the data takes
   * parameters 1 to 8 and the id goes at 9. Either way, the timestamp is set to the current time
   * and sysUserID is recorded as the writer. It returns the new id on create and 0 on store.
   */
  public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
      boolean createOperation) throws Exception {
    long id = 0;
    SupplierModel supplierModel = (SupplierModel) po;
    int index = 1;
    if (createOperation) {
      id = getTableNextID(Transaction.getConnection(), "SUPPLIERMODEL");
      stmt.setLong(index++, id);
      po.setID(id);
    }
    // The model must have a supplier, or this line throws NullPointerException.
    stmt.setLong(index++, supplierModel.getSupplier().getID());
    stmt.setString(index++, supplierModel.getCode());
    stmt.setString(index++, supplierModel.getDescription());
    stmt.setString(index++, supplierModel.getRemark());
    stmt.setDate(index++, supplierModel.getDateActive());
    stmt.setDate(index++, supplierModel.getDateInactive());
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    if (!createOperation) {
      stmt.setLong(index++, po.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that matches no row raises NO_DATA_FOUND. An insert is not checked, because
    // executeUpdate either inserts or throws.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return id;
  }

  // redefine the actionsAfterCreatePO
  @Override
  protected void actionsAfterCreatePO(SupplierModel obj) throws ServerArchipelException {
    // Passes -1 as the owner argument, whereas the store hook passes the model's id.
    SupplierModel p = obj;
    // supplierOrderingTerms
    ArrayList<AggSupplierOrderingTerms> supplierOrderingTerms =
        p.getAllSupplierOrderingTerms();
    genericStoreAll(-1, supplierOrderingTerms);
    // supplierPricingTerms
    ArrayList<AggSupplierPriceTerms> supplierPricingTerms =
        p.getAllSupplierPricingTerms();
    genericStoreAll(-1, supplierPricingTerms);
  }

  // redefine the actionsAfterStorePO method
  @Override
  protected void actionsAfterStorePO(SupplierModel obj) throws ServerArchipelException {
    // Saves both term lists under this model's id after the row itself has been updated.
    SupplierModel p = obj;
    // supplierOrderingTerms
    ArrayList<AggSupplierOrderingTerms> supplierOrderingTerms =
        p.getAllSupplierOrderingTerms();
    genericStoreAll(p.getID(), supplierOrderingTerms);
    // supplierPricingTerms
    ArrayList<AggSupplierPriceTerms> supplierPricingTerms =
        p.getAllSupplierPricingTerms();
    genericStoreAll(p.getID(), supplierPricingTerms);
  }

  /**
   * method that will return the supplier of the given supplier model
   *
   * @param supplierModelID
   */
  public Supplier getSupplierInfo(long supplierModelID) throws ServerArchipelException {
    // Returns only the id, number and name of the supplier, or null when no row links the model to
    // a supplier.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Supplier supplier = null;
    String sqlStatement =
        " SELECT S.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME \n" + "  FROM SUPPLIER S, SUPPLIERMODEL SM \n"
            + " WHERE S.SUPPLIER_ID = SM.SUPPLIER_ID \n" + "   AND SM.SUPPLIERMODEL_ID = ? ";

    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, supplierModelID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        supplier = new Supplier(rs.getLong(1));
        supplier.setSupplierNumber(rs.getInt(2));
        supplier.setName(rs.getString(3));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return supplier;
  }

  /**
   * get SupplierModel collection used in purchase order lines
   *
   * @param condition
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(SelectionCriteria condition)
      throws ServerArchipelException {
    // Reads the SUPPLIER, LAUNDRYPRODUCT and LAUNDRYPRODUCTSIZE conditions, removes them from the
    // caller's criteria, and binds any missing one as -1. The aggregated supplier product must be
    // active today: DATEACTIVE on or before today, and DATEINACTIVE strictly after. DISTINCT folds
    // duplicates when one model reaches the product and size through several size rows. Any other
    // conditions in the criteria are ignored.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<SupplierModel> result = new ArrayList<>();
    String sqlStatement =
        " SELECT DISTINCT SM.SUPPLIERMODEL_ID,\n" + "                 SM.SUPPLIER_ID,\n"
            + "                 SM.CODE,\n" + "                 SM.DESCRIPTION,\n"
            + "                 SM.REMARK,\n" + "                 SM.DATEACTIVE,\n"
            + "                 SM.DATEINACTIVE,\n" + "                 SM.SYSTEMUSER_ID,\n"
            + "                 SM.TIMESTAMP\n"
            + "  FROM SUPPLIERMODEL            SM,\n" + "       AGGSUPPLIERPRODUCT       ASP,\n"
            + "       AGGSUPPLIERPRODUCTSIZE   ASPS,\n"
            + "       PRODSIZEAGGSUPPLPRODSIZE PSAS\n" + " WHERE SM.SUPPLIERMODEL_ID = ASP.SUPPLIERMODEL_ID\n"
            + "   AND ASP.SUPPLIER_ID = ?\n" + "   AND ASP.DATEACTIVE <= ?\n"
            + "   AND ASP.DATEINACTIVE > ?\n"
            + "   AND ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID\n"
            + "   AND ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSAS.AGGSUPPLIERPRODUCTSIZE_ID\n"
            + "   AND PSAS.PRODUCT_ID = ?\n" + "   AND PSAS.SIZEDEFINITION_ID = ? ";

    try {
      SelectionCriteria.ConditionObject co = null;

      // extract from condition supplierID
      long supplierID = -1;
      co = condition.getConditionForField("SUPPLIER");
      if (condition != null && co != null) {
        supplierID = ((Long) co.value).longValue();
        condition.removeCondition(co);
      }
      // extract from condition supplier product ID
      long productID = -1;
      co = condition.getConditionForField("LAUNDRYPRODUCT");
      if (condition != null && co != null) {
        productID = ((Long) co.value).longValue();
        condition.removeCondition(co);
      }
      // extract from condition supplier product size
      long sizeID = -1;
      co = condition.getConditionForField("LAUNDRYPRODUCTSIZE");
      if (condition != null && co != null) {
        sizeID = ((Long) co.value).longValue();
        condition.removeCondition(co);
      }
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // Bind order follows the placeholders: supplier, two copies of today's date, product, size.
      stmt.setLong(index++, supplierID);
      stmt.setDate(index++, new Date(System.currentTimeMillis()));
      stmt.setDate(index++, new Date(System.currentTimeMillis()));
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeID);
      rs = stmt.executeQuery();

      SupplierModel suppModel = null;
      while (rs.next()) {
        index = 1;
        suppModel = new SupplierModel(rs.getLong(index++));
        suppModel.setSupplier(new Supplier(rs.getLong(index++)));
        suppModel.setCode(rs.getString(index++));
        suppModel.setDescription(rs.getString(index++));
        suppModel.setRemark(rs.getString(index++));
        suppModel.setDateActive(rs.getDate(index++));
        suppModel.setDateInactive(rs.getDate(index++));
        suppModel.setSystemUserID(rs.getLong(index++));
        suppModel.setTimestamp(rs.getTimestamp(index++));
        result.add(suppModel);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * @see IPDSupplierModel#hasOrderingTermsLinkedToSupplierProducts(long)
   */
  @Override
  public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelID)
      throws ServerArchipelException {
    // Returns true when the model has an aggregated supplier product, or a size row under one,
    // whose ORDERTERMSLEVEL is 1. The UNION checks both levels in one query. If the handler
    // returns after an error, the result is false.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement =
        " SELECT 1\n" + "   FROM AGGSUPPLIERPRODUCT AGSP\n" + "  WHERE AGSP.SUPPLIERMODEL_ID = ?\n"
            + "    AND AGSP.ORDERTERMSLEVEL = ?\n" + " UNION\n" + " SELECT 1\n"
            + "   FROM AGGSUPPLIERPRODUCTSIZE AGSPS, AGGSUPPLIERPRODUCT AGSP\n"
            + "  WHERE AGSPS.AGGSUPPLIERPRODUCT_ID = AGSP.AGGSUPPLIERPRODUCT_ID\n"
            + "    AND AGSP.SUPPLIERMODEL_ID = ?\n" + "    AND AGSPS.ORDERTERMSLEVEL = ?";
    try {
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, supplierModelID);
      stmt.setInt(idx++, 1);
      stmt.setLong(idx++, supplierModelID);
      stmt.setInt(idx++, 1);
      rs = stmt.executeQuery();
      // check if the query returns at least one record
      if (!rs.next()) {
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return true;
  }

  /**
   * @see IPDSupplierModel#hasPriceTermsLinkedToSupplierProducts(long)
   */
  @Override
  public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelID)
      throws ServerArchipelException {
    // Same check as the ordering-terms method, but on PRICETERMSLEVEL. It is true if either the
    // product level or the size level has the value 1, and false when no row is found or when the
    // handler returns after an error.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement =
        " SELECT 1  \n" + "  FROM AGGSUPPLIERPRODUCT AGSP  \n"
            + " WHERE AGSP.SUPPLIERMODEL_ID = ?  \n" + "   AND AGSP.PRICETERMSLEVEL = ?  \n"
            + " UNION  \n" + " SELECT 1  \n" + "  FROM AGGSUPPLIERPRODUCTSIZE AGSPS, AGGSUPPLIERPRODUCT AGSP  \n"
            + " WHERE AGSPS.AGGSUPPLIERPRODUCT_ID = AGSP.AGGSUPPLIERPRODUCT_ID  \n"
            + "   AND AGSP.SUPPLIERMODEL_ID = ?  \n" + "   AND AGSPS.PRICETERMSLEVEL = ? ";
    try {
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, supplierModelID);
      stmt.setInt(idx++, 1);
      stmt.setLong(idx++, supplierModelID);
      stmt.setInt(idx++, 1);
      rs = stmt.executeQuery();
      // check if the query returns at least one record
      if (!rs.next()) {
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return true;
  }
}
