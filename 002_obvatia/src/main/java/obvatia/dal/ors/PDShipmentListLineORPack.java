/*
 * Reads and writes rows of the SHIPMENTLISTLINEORPACK table, each linking one shipment list line
 * to one unique item and recording the user and time of the last write. The constructor puts the
 * insert, update, delete, single-row select and lock SQL into inherited fields. create, store and
 * loadInfo then bind values to a given statement in the column order of those texts. getCollection
 * and the two getUniqueItems queries run on the connection from Transaction, pass any error to
 * ExceptionHandlerServer.handle and close their statement and result set in finally.
 */
package obvatia.dal.ors;

import obvatia.bl.garment.ShipmentListLineOR;
import obvatia.bl.ors.ShipmentListLineORPack;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean; the class is final and keeps no state beyond the SQL
 * texts set in its constructor.
 */
@Repository
public final class PDShipmentListLineORPack extends PersistenceDelegate<ShipmentListLineORPack> implements IPDShipmentListLineORPack
{
   /**
    * The SQL comes from static helpers, so every instance holds identical texts; the placeholder
    * order in each text is what the binding code below relies on.
    */
   public PDShipmentListLineORPack()
   {
      CREATE = getSQLInsert();
      STORE = getSQLUpdate();
      REMOVE = getSQLDelete();
      LOAD = getSQLSelectOneRecord();
      LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
   }

   @Override
   public ArrayList<ShipmentListLineORPack> getCollection(SelectionCriteria sc) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<ShipmentListLineORPack> al = null;
      try {
         // The base query ends in "where 0=0", so an extra condition can always be appended with "
         // AND " without checking whether a WHERE clause is already present.
         String sqlStatement = getSQLSelectAll();
         String sqlWhere = getSQLWhere(sc);

         // A null WHERE part means no criteria; then nothing is appended and nothing is bound,
         // because the statement has no placeholders.
         if (sqlWhere != null)
            sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
         stmt = con.prepareStatement(sqlStatement);
         if (sqlWhere != null)
            doBindVariables(stmt, sc);

         rs = stmt.executeQuery();

         // The fetch size is only a starting capacity; when it is 0 the list simply grows as rows
         // arrive.
         al = new ArrayList<>(rs.getFetchSize());
         while (rs.next()) {
            // Column 1 is the pack id; columns 2 to 5 follow the select list: line id, unique item
            // id, system user id, timestamp.
            int index = 1;
            long id = rs.getLong(index);
            index++;
            // The related line and unique item are built holding only their ids; their other
            // fields are not read here.
            ShipmentListLineORPack shipmentlistlineorpack = new ShipmentListLineORPack(id);
            shipmentlistlineorpack.setShipmentListLineOR(new ShipmentListLineOR(rs.getLong(index++)));
            shipmentlistlineorpack.setUniqueItem(new UniqueORPack(rs.getLong(index++)));
            shipmentlistlineorpack.setSystemUserID(rs.getLong(index++));
            shipmentlistlineorpack.setTimestamp(rs.getTimestamp(index++));
            al.add(shipmentlistlineorpack);
         }
      }
      catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      }
      finally {
         DbUtils.close(rs, stmt);
      }

      return al;
   }

   @Override
   public void loadInfo(PreparedStatement stmt, ShipmentListLineORPack shipmentListLineORPack) throws SQLException
   {
      int index = 1;
      ResultSet rs = null;
      try {
         // Binds the entity's id to the single placeholder of the single-row select.
         stmt.setLong(index++, shipmentListLineORPack.getID());
         rs = stmt.executeQuery();

         if (rs.next()) {
            // Reading starts at column 2 because column 1 is the id the entity already holds.
            index = 2;
            shipmentListLineORPack.setShipmentListLineOR(new ShipmentListLineOR(rs.getLong(index++)));
            shipmentListLineORPack.setUniqueItem(new UniqueORPack(rs.getLong(index++)));
            shipmentListLineORPack.setSystemUserID(rs.getLong(index++));
            shipmentListLineORPack.setTimestamp(rs.getTimestamp(index++));
         }
         else {
            // A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND, the
            // same signal store uses for an update that matches nothing.
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         }
      }
      finally {
         // Only the result set is closed here; the statement was passed in by the caller and stays
         // open.
         DbUtils.close(rs);
      }
   }

   /**
    * The pack has no child data to load, so this does nothing.
    */
   @Override
   public void loadDetails(ShipmentListLineORPack entity) throws ServerArchipelException
   {
      /* Intentionally left blank */
   }

   /**
    * Shared binder for insert and update. For create the placeholders are id, line id, unique item
    * id, user, timestamp (positions 1 to 5). For store the id moves to position 5 because it sits
    * in the update's WHERE clause after the four SET columns.
    */
   public long createOrStore(PreparedStatement stmt, ShipmentListLineORPack shipmentListLineORPack, long sysUserID, boolean createOperation) throws SQLException
   {
      long id = 0L;
      int index = 1;

      if (createOperation) {
         try {
            // A fresh id is taken for this table; any failure becomes an SQLException with a
            // localized message, so callers see one exception type.
            id = getTableNextID("SHIPMENTLISTLINEORPACK");
         }
         catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
         }
         // The id is set on the entity before the insert runs, so the entity already carries it
         // even if executeUpdate then fails.
         shipmentListLineORPack.setID(id);
         stmt.setLong(index++, shipmentListLineORPack.getID());
      }
      // getShipmentListLineOR() and getUniqueItem() must not be null, or binding fails with a
      // NullPointerException.
      stmt.setLong(index++, shipmentListLineORPack.getShipmentListLineOR().getID());
      stmt.setLong(index++, shipmentListLineORPack.getUniqueItem().getID());
      // The user comes from the sysUserID argument and the timestamp from the current server
      // clock; the entity's own user and timestamp values are not written.
      stmt.setLong(index++, sysUserID);
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      if (!createOperation)
         stmt.setLong(index++, shipmentListLineORPack.getID());

      int rows = stmt.executeUpdate();
      // An update that changes zero rows means no row has this id, reported as NO_DATA_FOUND; the
      // row count of an insert is not checked.
      if (!createOperation && rows == 0) {
         throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }

      // Returns the new id for create and 0 for store.
      return id;
   }

   @Override
   public long create(PreparedStatement stmt, ShipmentListLineORPack shipmentListLineORPack, long sysUserID) throws SQLException
   {
      // Returns the generated id, which is also now set on the entity.
      return createOrStore(stmt, shipmentListLineORPack, sysUserID, true);
   }

   @Override
   public void store(PreparedStatement stmt, ShipmentListLineORPack shipmentListLineORPack, long sysUserID) throws SQLException
   {
      // The 0 returned by createOrStore is discarded.
      createOrStore(stmt, shipmentListLineORPack, sysUserID, false);
   }

   private static String getSQLSelectAll()
   {
      return " select SHIPMENTLISTLINEORPACK_ID, SHIPMENTLISTLINEOR_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP  from SHIPMENTLISTLINEORPACK  where 0=0";
   }

   private static String getSQLSelectOneRecord()
   {
      return " select SHIPMENTLISTLINEORPACK_ID, SHIPMENTLISTLINEOR_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP  from SHIPMENTLISTLINEORPACK  where SHIPMENTLISTLINEORPACK_ID = ? ";
   }

   private static String getSQLInsert()
   {
      // getParams(5) supplies the placeholder list for the five inserted columns, in the same
      // order createOrStore binds them.
      return new StringBuilder(" insert into SHIPMENTLISTLINEORPACK  (SHIPMENTLISTLINEORPACK_ID, SHIPMENTLISTLINEOR_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP )  values ( ").append(getParams(5)).append(" )").toString();
   }

   private static String getSQLUpdate()
   {
      return " update SHIPMENTLISTLINEORPACK  set SHIPMENTLISTLINEOR_ID = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where SHIPMENTLISTLINEORPACK_ID = ? ";
   }

   private static String getSQLDelete()
   {
      return " delete from SHIPMENTLISTLINEORPACK where SHIPMENTLISTLINEORPACK_ID = ? ";
   }

   private static String getLockAndGetUpdateInfo()
   {
      // "for update" locks the selected row for the rest of the current transaction while it reads
      // the last writer and write time.
      return " select SYSTEMUSER_ID, TIMESTAMP from SHIPMENTLISTLINEORPACK where SHIPMENTLISTLINEORPACK_ID = ? for update ";
   }

   @Override
   public List<DTOShipmentListLineORPack> getUniqueItemsForShipmentListLinesOR(List<Long> shipmentListLineORIDs) throws ServerArchipelException
   {
      // A null or empty id list returns null, not an empty list, and no query runs.
      if (ABSUtil.isEmpty(shipmentListLineORIDs))
         return null;
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<DTOShipmentListLineORPack> al = null;
      try {
         // Each DTOCode triple is built from an id column, a code subselect and a description
         // subselect. The five getCFsDescriptionSubSelect calls come before the WHERE clause,
         // which is why the five language binds below precede the id binds. One id uses a plain
         // equality test; several ids use the condition built by
         // ABSUtil.prepareConditionsForSqlInSplitted for that many values.
         String sqlStatement = new StringBuilder("select SLLORP.SHIPMENTLISTLINEORPACK_ID, ")
               .append("       UI.UNIQUEITEM_ID, ").append("       UI.PRIMARYID, \t\t\t\t")
               .append("UI.BUSINESSUNIT_ID, ").append("       UI.STATUS_ID, ")
               .append("       (select S.CODE ").append("          from STATUS S ")
               .append("         where S.STATUS_ID = UI.STATUS_ID), ")
               .append(getCFsDescriptionSubSelect("UI.STATUS_ID", "STATUS")).append(", ")
               .append("       UI.STAY_ID, ").append("       (select S.STAYNR ")
               .append("          from STAY S ").append("         where S.STAY_ID = UI.STAY_ID), ")
               .append(getCFsDescriptionSubSelect("UI.STAY_ID", "STAY")).append(", ")
               .append("       (select UORP.DEPOSITSTOCKLOCATION ")
               .append("          from UNIQUEORPACK UORP ")
               .append("         where UORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID), ")
               .append("       SLLOR.PRODUCT_LINK_ID, ")
               .append("       (select P.CODE  ")
               .append("          from PRODUCT_LINK P  ")
               .append("         where P.PRODUCT_LINK_ID = SLLOR.PRODUCT_LINK_ID), ")
               .append(getCFsDescriptionSubSelect("SLLOR.PRODUCT_LINK_ID", "PRODUCT_LINK"))
               .append(", ").append("       SLLOR.SIZEDEFINITION_LINK_ID, ")
               .append("       (select SD.CODE ")
               .append("          from SIZEDEFINITION_LINK SD ")
               .append("         where SD.SIZEDEFINITION_LINK_ID = SLLOR.SIZEDEFINITION_LINK_ID), ")
               .append(getCFsDescriptionSubSelect("SLLOR.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK"))
               .append(", ").append("       SLLOR.FINISHINGMETHOD_ID, ")
               .append("       (select F.CODE ").append("          from FINISHINGMETHOD F ")
               .append("         where F.FINISHINGMETHOD_ID = SLLOR.FINISHINGMETHOD_ID), ")
               .append(getCFsDescriptionSubSelect("SLLOR.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
               .append(", ").append("       SLLOR.STERILE, ")
               .append("       SLLORP.SYSTEMUSER_ID, ")
               .append("       SLLORP.TIMESTAMP, SLLOR.SHIPMENTLISTLINEOR_ID ")
               .append("  from SHIPMENTLISTLINEOR SLLOR ")
               .append("  join SHIPMENTLISTLINEORPACK SLLORP ")
               .append("    on SLLOR.SHIPMENTLISTLINEOR_ID = SLLORP.SHIPMENTLISTLINEOR_ID ")
               .append("  join UNIQUEITEM UI ")
               .append("    on SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ")
               .append(" where ")
               .append(shipmentListLineORIDs.size() == 1 ? " SLLOR.SHIPMENTLISTLINEOR_ID = ? " :
               ABSUtil.prepareConditionsForSqlInSplitted("SLLOR.SHIPMENTLISTLINEOR_ID", shipmentListLineORIDs.size())).toString();
         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         // Descriptions are fetched in the current session language.
         long languageID = getSession().getCurrentLanguage().getID();
         stmt.setLong(index++, languageID);
         stmt.setLong(index++, languageID);
         stmt.setLong(index++, languageID);
         stmt.setLong(index++, languageID);
         stmt.setLong(index++, languageID);
         // The ids are bound in list order after the five language values. For example, three ids
         // take positions 6, 7 and 8.
         if (shipmentListLineORIDs.size() != 1)
            for (Long id : shipmentListLineORIDs)
               stmt.setLong(index++, id);
         else
            stmt.setLong(index++, shipmentListLineORIDs.get(0));
         rs = stmt.executeQuery();

         al = new ArrayList<>();
         // Each row is read as 24 columns: pack id, unique item id, primary id, business unit,
         // three status columns, three stay columns, deposit location, three product columns,
         // three size columns, three finishing method columns, sterile, user, timestamp and line
         // id.
         while (rs.next()) {
            index = 1;
            DTOShipmentListLineORPack dto = new DTOShipmentListLineORPack(rs.getLong(index++));
            dto.setUniqueItemID(rs.getLong(index++));
            dto.setPrimaryID(rs.getString(index++));
            dto.setBuID(rs.getLong(index++));
            dto.setStatus(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            // For the stay, the code slot holds STAYNR rather than a CODE column.
            dto.setStay(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            // Read by a scalar subselect, so this is null when the unique item has no UNIQUEORPACK
            // row.
            dto.setDepositStockLocation(rs.getString(index++));
            dto.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            dto.setSizeDefinition(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            dto.setFinishingMethod(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            // Only the stored value 1 counts as sterile; 0, any other number and SQL NULL (read as
            // 0) give false.
            dto.setSterile(1 == rs.getInt(index++));
            dto.setSystemUserID(rs.getLong(index++));
            dto.setTimestamp(rs.getTimestamp(index++));
            dto.setShipmentlistlineORId(rs.getLong(index++));
            al.add(dto);
         }
      }
      catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      }
      finally {
         DbUtils.close(rs, stmt);
      }

      return al;
   }

   /**
    * Same columns and row layout as getUniqueItemsForShipmentListLinesOR, but filtered by shipment
    * list. A transportUnitNumber of 0 or less drops the transport unit filter: 0 returns every
    * line of the list, while 3 returns only lines of transport unit 3.
    */
   @Override
   public List<DTOShipmentListLineORPack> getUniqueItemsForShipmentListOR(long shipmentListORID, int transportUnitNumber) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList<DTOShipmentListLineORPack> al = null;
      try {
         String sqlStatement = new StringBuilder("select SLLORP.SHIPMENTLISTLINEORPACK_ID, ")
               .append("       UI.UNIQUEITEM_ID, ").append("       UI.PRIMARYID, \t\t\t\t")
               .append("UI.BUSINESSUNIT_ID, ").append("       UI.STATUS_ID, ")
               .append("       (select S.CODE ").append("          from STATUS S ")
               .append("         where S.STATUS_ID = UI.STATUS_ID), ")
               .append(getCFsDescriptionSubSelect("UI.STATUS_ID", "STATUS")).append(", ")
               .append("       UI.STAY_ID, ").append("       (select S.STAYNR ")
               .append("          from STAY S ").append("         where S.STAY_ID = UI.STAY_ID), ")
               .append(getCFsDescriptionSubSelect("UI.STAY_ID", "STAY")).append(", ")
               .append("       (select UORP.DEPOSITSTOCKLOCATION ")
               .append("          from UNIQUEORPACK UORP ")
               .append("         where UORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID), ")
               .append("       SLLOR.PRODUCT_LINK_ID, ")
               .append("       (select P.CODE  ")
               .append("          from PRODUCT_LINK P  ")
               .append("         where P.PRODUCT_LINK_ID = SLLOR.PRODUCT_LINK_ID), ")
               .append(getCFsDescriptionSubSelect("SLLOR.PRODUCT_LINK_ID", "PRODUCT_LINK"))
               .append(", ").append("       SLLOR.SIZEDEFINITION_LINK_ID, ")
               .append("       (select SD.CODE ")
               .append("          from SIZEDEFINITION_LINK SD ")
               .append("         where SD.SIZEDEFINITION_LINK_ID = SLLOR.SIZEDEFINITION_LINK_ID), ")
               .append(getCFsDescriptionSubSelect("SLLOR.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION_LINK"))
               .append(", ").append("       SLLOR.FINISHINGMETHOD_ID, ")
               .append("       (select F.CODE ").append("          from FINISHINGMETHOD F ")
               .append("         where F.FINISHINGMETHOD_ID = SLLOR.FINISHINGMETHOD_ID), ")
               .append(getCFsDescriptionSubSelect("SLLOR.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
               .append(", ").append("       SLLOR.STERILE, ")
               .append("       SLLORP.SYSTEMUSER_ID, ")
               .append("       SLLORP.TIMESTAMP, SLLOR.SHIPMENTLISTLINEOR_ID ")
               .append("  from SHIPMENTLISTLINEOR SLLOR ")
               .append("  join SHIPMENTLISTLINEORPACK SLLORP ")
               .append("    on SLLOR.SHIPMENTLISTLINEOR_ID = SLLORP.SHIPMENTLISTLINEOR_ID ")
               .append("  join UNIQUEITEM UI ").append("    on SLLORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ")
               .append(" where SLLOR.SHIPMENTLISTOR_ID = ? ")
               .append(transportUnitNumber > 0 ? "   and SLLOR.TRANSPORTUNITNUMBER = ? " : "").toString();
         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         long languageID = getSession().getCurrentLanguage().getID();
         stmt.setLong(index++, languageID);
         stmt.setLong(index++, languageID);
         stmt.setLong(index++, languageID);
         stmt.setLong(index++, languageID);
         stmt.setLong(index++, languageID);
         // The shipment list id takes position 6, after the five language values of the select
         // list; the transport unit, when filtered, takes position 7.
         stmt.setLong(index++, shipmentListORID);
         if (transportUnitNumber > 0)
            stmt.setInt(index++, transportUnitNumber);
         rs = stmt.executeQuery();

         // Returns an empty list when no rows match; only an exception leaves it null.
         al = new ArrayList<>();
         while (rs.next()) {
            index = 1;
            DTOShipmentListLineORPack dto = new DTOShipmentListLineORPack(rs.getLong(index++));
            dto.setUniqueItemID(rs.getLong(index++));
            dto.setPrimaryID(rs.getString(index++));
            dto.setBuID(rs.getLong(index++));
            dto.setStatus(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            dto.setStay(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            dto.setDepositStockLocation(rs.getString(index++));
            dto.setProduct(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            dto.setSizeDefinition(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            dto.setFinishingMethod(new DTOCode(rs.getLong(index++), rs.getString(index++), rs.getString(index++)));
            dto.setSterile(1 == rs.getInt(index++));
            dto.setSystemUserID(rs.getLong(index++));
            dto.setTimestamp(rs.getTimestamp(index++));
            dto.setShipmentlistlineORId(rs.getLong(index++));
            al.add(dto);
         }
      }
      catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      }
      finally {
         DbUtils.close(rs, stmt);
      }

      return al;
   }
}
