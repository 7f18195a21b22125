package obvatia.dal.ors;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack {

  private IPDProductORPack pdProductORPack;

  /**
   * Loads the packs of the sterilization run for a recall
   *
   * @param sterilizationRunID
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList getPacksForRecallSterilizationRun(long sterilizationRunID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DTOORPackStatusControlPacks dto = null;
    ArrayList al = new ArrayList();
    try {
      String sqlStatement = "select vop.uniqueitem_id,\n" +
              "       vop.distributionpoint_id,\n" +
              "       s.code,\n" +
              "       vop.chargenumber,\n" +
              "       vop.primaryid,\n" +
              "       vop.customer_id,\n" +
              "       vop.product_id,\n" +
              "       vop.sizedefinition_id,\n" +
              "       vop.finishingmethod_id,\n" +
              "       vop.plantdepartment_id\n" +
              "  from v_sterilizationrun_packs vsr, v_uniqueorpack vop, status s\n" +
              " where vsr.uniqueitem_id = vop.uniqueitem_id\n" +
              "   and vsr.sterilizationrun_id = ?\n" +
              "   and vop.status_id = s.status_id";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, sterilizationRunID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        // The column index follows the select list order. Reordering the columns requires
        // reordering these reads.
        int idx = 1;
        dto = new DTOORPackStatusControlPacks(rs.getLong(idx++));
        dto.setDistributionPointID(rs.getLong(idx++));
        dto.setStatusCode(rs.getString(idx++));
        dto.setChargeNumber(rs.getString(idx++));
        dto.setPrimaryID(rs.getString(idx++));
        dto.setCustomerID(rs.getLong(idx++));
        dto.setProductID(rs.getLong(idx++));
        dto.setSizeDefinitionID(rs.getLong(idx++));
        dto.setFinishingMethodID(rs.getLong(idx++));
        dto.setPlantDepartmentID(rs.getLong(idx++));
        al.add(dto);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // On an error, the handler is called and whatever rows were already read are returned.
    return al;
  }


  @Override
  public long findUniqueORPackIdForAssemblePackingNoteLine(long packingNoteLineId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DTOORPackStatusControlPacks dto = null;
    long id = -1;
    try {
      // Looks up the ID of status "OR"/"10" in the session locale. Only packs whose unique item
      // has that status and no assemble timestamp yet can be picked.
      long statusGeneratedId = AppServer.getInstance().getStatusID("OR", "10", this.getSession().getLocale());
      String sqlStatement = "SELECT up.uniqueitem_id \n" +
              "FROM uniqueorpack up, uniqueitem ui \n" +
              "WHERE up.uniqueitem_id = ui.uniqueitem_id \n" +
              "      AND up.assemblypackingnoteline_id = ? \n" +
              "      AND ui.status_id = ? \n" +
              "      AND up.assembletimestamp IS NULL \n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteLineId);
      stmt.setLong(2, statusGeneratedId);
      rs = stmt.executeQuery();
      // Only the first matching row is used. If several packs share the packing note line, which
      // one is returned depends on the database's row order. -1 means none was found.
      if (rs.next()) {
        id = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return id;
  }


  /**
   * Loads the packs of the sterilization run with their packing note numbers for the recall report
   *
   * @param sterilizationRunID
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList loadPacksPrintRecallReportForSterilizatioRun(long sterilizationRunID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    DTOORPackStatusControlPacks dto = null;
    ArrayList al = new ArrayList();
    try {
      String sqlStatement = "select vop.uniqueitem_id,\n" +
              "       pn.notenumber\n" +
              "  from v_sterilizationrun_packs vsr, v_uniqueorpack vop left outer join  packingnote pn on vop.packingnote_id = pn.packingnote_id\n" +
              " where vsr.uniqueitem_id = vop.uniqueitem_id\n" +
              "   and vsr.sterilizationrun_id = ?\n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, sterilizationRunID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        int idx = 1;
        dto = new DTOORPackStatusControlPacks(rs.getLong(idx++));
        // Packs without a packing note still appear because of the outer join. getLong turns the
        // NULL note number into 0.
        dto.setPackingNoteNumber(rs.getLong(idx++));
        al.add(dto);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  @Override
  public Date getORAssemblyDate(long uiID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date date = null;
    try {
      String sqlStatement = "select uop.assembletimestamp from uniqueorpack uop where uop.uniqueitem_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uiID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        // getDate drops the time of day from assembletimestamp. The result is null if the pack
        // does not exist or has not been assembled.
        date = rs.getDate(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return date;
  }

  /**
   * Updates treatment type of uniqueorpack
   *
   * @param treatmentTypeID
   * @param uniqueOrPackID
   * @throws ServerArchipelException
   */
  @Override
  public void updateTreatmentType(long treatmentTypeID, long uniqueOrPackID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    // The same timestamp is written as the row's change time, along with the current system user.
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    try {
      String sqlStatement = "update uniqueorpack up\n" +
              "set up.treatmenttype_id = ?, up.timestamp = ?, up.systemuser_id = ?\n" +
              "where up.uniqueitem_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, treatmentTypeID);
      stmt.setTimestamp(idx++, timestamp);
      stmt.setLong(idx++, this.getSysUserID());
      stmt.setLong(idx++, uniqueOrPackID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Load Customer, Department and DistributionPoint for UniqueItem
   *
   * @param uopID
   * @return customer, department and distribution point, or an empty list
   * @throws ServerArchipelException
   */
  @Override
  public ArrayList<PersistentObject> getCustDepDistribPointForUniqueORPack(long uopID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<PersistentObject> result = new ArrayList<PersistentObject>();
    try {
      String sqlStatement = "select d.customer_id, d.department_id, dp.distributionpoint_id\n" +
              "  from uniqueorpack      uop,\n" +
              "       packingnote       pn,\n" +
              "       packingnoteline   pnl,\n" +
              "       distributionpoint dp,\n" +
              "       department        d\n" +
              " where uop.assemblypackingnoteline_id = pnl.packingnoteline_id\n" +
              "   and pnl.packingnote_id = pn.packingnote_id\n" +
              "   and dp.distributionpoint_id = pn.distributionpoint_id\n" +
              "   and dp.department_id = d.department_id\n" +
              "   and uop.uniqueitem_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uopID);
      rs = stmt.executeQuery();
          // Only one row is read. The list is either empty or holds exactly customer, department
          // and distribution point in that order, and callers may index by position.
          if (rs.next()) {
            Customer cust = new Customer(rs.getLong(1));
            result.add(cust);
            Department dep = new Department(rs.getLong(2));
            result.add(dep);
            DistributionPoint dp = new DistributionPoint(rs.getLong(3));
            result.add(dp);
          }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      } finally {
        DbUtils.close(rs, stmt);
    }
    return result;
    }


  /**
   * Return uniqueORPackID if is not opened for delivery (delivery timestamp is null)
   * @param packingNoteLineId
   * @return the uniqueORPackID, or -1 if none is found
   * @throws ServerArchipelException
   */
  @Override
  public long findNotDeliveredUniqueORPackIdForPackingNoteLine(long packingNoteLineId) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long id = -1;
    try {
      String sqlStatement = "SELECT up.uniqueitem_id \n" +
              "FROM uniqueorpack up \n" +
              "WHERE up.assemblypackingnoteline_id = ? \n" +
              "      AND up.deliverytimestamp IS NULL ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, packingNoteLineId);
      rs = stmt.executeQuery();
      // Only the first undelivered pack on the line is returned, or -1 when there is none.
      if (rs.next()) {
        id = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return id;
  }


  /**
   * If UI is pack content, the pack's status must be 40, 50, 60 or 70
   *
   * @param uiID
   * @return false if the pack has another status, otherwise true
   * @throws ServerArchipelException
   */
  @Override
  public boolean validateUIStatusIfUIIsPackContent(long uiID) throws ServerArchipelException {
    // The second argument passed to isORPackContents is true. If the item is not content of any
    // pack, null comes back and the method returns true.
    UniqueORPack uniqueORPack = this.pdProductORPack.isORPackContents(uiID, true);
    if (uniqueORPack != null) {
      // Loads the pack fully so its status is available. The object returned by isORPackContents
      // alone is not relied on for that.
      this.load(uniqueORPack);
    }

    // A pack without a status also passes the check. Only a known status whose code is not 40, 50,
    // 60 or 70 returns false.
    if (uniqueORPack!=null && uniqueORPack.getStatus()!=null) {
      if (!"40".equals(uniqueORPack.getStatus().getCode()) &&
              !"50".equals(uniqueORPack.getStatus().getCode()) &&
              !"60".equals(uniqueORPack.getStatus().getCode()) &&
              !"70".equals(uniqueORPack.getStatus().getCode()))
        return false;
    }
    
    return true;
  }


  /**
   * Update assemble timestamp, or at the end of assembling the end timestamp and the assembling seconds
   * @param uiID
   * @param endAssemble
   * @throws ServerArchipelException
   */
  @Override
  public void updateAssembleTimestamp(long uiID, boolean endAssemble) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    try {
      // Two shapes of statement. At the start of assembling, only assembletimestamp is set. At the
      // end, assembleendtimestamp is set and assembleseconds is computed from the same instant
      // against the stored start. Both cases bind the uniqueitem_id last.
      String sqlString = new StringBuilder("update uniqueorpack set ")
        .append(!endAssemble?" assembletimestamp = ? ":" assembleendtimestamp = ?, assembleseconds = get_timediffseconds( ?, assembletimestamp) ")
        .append(" where uniqueitem_id = ? ").toString();
      stmt = con.prepareStatement(sqlString);
      int index = 1;
      if(!endAssemble){
        stmt.setTimestamp(index++, timestamp);
      }else{
        // The end-of-assembly statement has two timestamp placeholders, the end time and the first
        // argument of get_timediffseconds. Both get the same value so the stored end and the
        // computed duration agree.
        stmt.setTimestamp(index++, timestamp);
        stmt.setTimestamp(index++, timestamp);
      }
      stmt.setLong(index++, uiID);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      // Errors while closing the statement also go to the exception handler, so a close failure is
      // reported rather than thrown straight out of finally.
      try { DbUtils.close(stmt); } catch(Exception e) { ExceptionHandlerServer.handle(e); }
    }
  }


  /**
   * Clears the deposit stock location of the packs delivered with the packing note
   * @param packingNoteID
   * @throws ServerArchipelException
   */
  @Override
  public void updateForPackingNote(long packingNoteID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      try {
          String sqlString = "update UNIQUEORPACK ORP " +
                  "   set ORP.DEPOSITSTOCKLOCATION = ? " +
                  " where exists (select 1 " +
                  "          from DELIVERYSCAN DS, PRODUCT P " +
                  "         where DS.PACKINGNOTE_ID = ? " +
                  "           and P.PRODUCT_ID = DS.PRODUCT_LINK_ID " +
                  "           and P.PACKTYPE = ? " +
                  "           and ORP.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID)";
          stmt = con.prepareStatement(sqlString);
          int index = 1;
          // The deposit stock location is cleared to SQL NULL. The VARCHAR type is given because
          // setNull needs the column's SQL type.
          stmt.setNull(index++, java.sql.Types.VARCHAR);
          stmt.setLong(index++, packingNoteID);
          // Binds P.PACKTYPE = 2. Only packs delivered on this packing note whose product has that
          // pack type are cleared.
          stmt.setInt(index++, 2);
          stmt.executeUpdate();
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(stmt);
      }
  }


  @Override
  public UniqueORPack getUniqueORPack (long uniqueItemID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      UniqueORPack uniqueORPack = null;
      try {
          String sqlString = "select UORP.PRODUCEDBYBU_ID, " +
          		"       UORP.DEPOSITSTOCKLOCATION, " +
          		"\t\t\t\tUORP.TREATMENTTYPE_ID " +
          		"  from UNIQUEORPACK UORP" +
          		" where UORP.UNIQUEITEM_ID = ? ";
          stmt = con.prepareStatement(sqlString);
          stmt.setLong(1, uniqueItemID);
          rs = stmt.executeQuery();
          if(rs.next()) {
              int index = 1;
              uniqueORPack = new UniqueORPack(uniqueItemID);
              long id = rs.getLong(index++);
              // wasNull must be checked after reading the column. getLong returns 0 for NULL, so
              // without the check a NULL business unit or treatment type would become an object
              // with ID 0.
              if (!rs.wasNull())
                  uniqueORPack.setBusinessUnit(new BusinessUnit(id));
              uniqueORPack.setDepositStockLocation(rs.getString(index++));
              id = rs.getLong(index++);
              if (!rs.wasNull())
            	  uniqueORPack.setTreatmentType(new TreatmentType(id));
          }
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(rs, stmt);
      }
      // Null when no uniqueorpack row exists for the ID.
      return uniqueORPack;
  }
  
  
  @Override
  public long getTreatmentTypeID (long uniqueItemID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long treatmentTypeID = -1;
      try {
          String sqlString = "select UORP.TREATMENTTYPE_ID " +
          		"  from UNIQUEORPACK UORP" +
          		" where UORP.UNIQUEITEM_ID = ? ";
          stmt = con.prepareStatement(sqlString);
          stmt.setLong(1, uniqueItemID);
          rs = stmt.executeQuery();
          if(rs.next()) {
              // A row with a NULL treatment type yields 0 here, while a missing row yields -1.
              treatmentTypeID = rs.getLong(1);
          }
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(rs, stmt);
      }
      return treatmentTypeID;
  }
  
  
  @Override
  public boolean existsORPackOnProducingDepositLocation(long businessUnitID, String oldLocation, boolean sterile) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          // The treatment type filter is spliced in as text: "is not null" when sterile, "is null"
          // otherwise. When oldLocation is null, no location filter is added and packs at any
          // location are counted. When it is given, one extra parameter is bound last.
          String sqlStatement = new StringBuilder("select count(UI.UNIQUEITEM_ID) ")
          .append("  from UNIQUEORPACK UORP, UNIQUEITEM UI, STAY ST ")
          .append(" where UORP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID ")
          .append("   and UI.STAY_ID = ST.STAY_ID ")
          .append("   and ST.STAYNR = ? ")
          .append("   and UI.BUSINESSUNIT_ID = ? ")
          .append("   and UORP.PRODUCEDBYBU_ID = ? ")
          .append("   and UORP.TREATMENTTYPE_ID is ").append(sterile?"not ":"").append("null ")
          .append(oldLocation!=null?"\t\tand UORP.DEPOSITSTOCKLOCATION = ? ":"")
          .toString();
          stmt = con.prepareStatement(sqlStatement);
          int index = 1;
          // The 45 is bound to ST.STAYNR, so only unique items whose stay has that number are
          // counted. The business unit ID fills both the UI.BUSINESSUNIT_ID and
          // UORP.PRODUCEDBYBU_ID slots, which means a pack only counts while it sits in the unit
          // that produced it.
          stmt.setLong(index++, 45L);
          stmt.setLong(index++, businessUnitID);
          stmt.setLong(index++, businessUnitID);
          if(oldLocation!=null) 
        	  stmt.setString(index++, oldLocation);

          rs = stmt.executeQuery();
          if (rs.next()) {
        	  // COUNT always returns one row, so the result is true exactly when at least one
        	  // matching pack exists.
        	  return (rs.getLong(1) > 0);
          }
    	  return false;
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
          // Failures are handed to the exception handler. If it returns, the answer is false, the
          // same as "no pack found".
          return false;
      } finally {
          DbUtils.close(rs, stmt);
      }
  }

  @Override
  public void updateProducingDepositLocationForORPack(BusinessUnit bu, String oldLocation, boolean sterile) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      try {
          // The subquery's last parenthesis is appended together with the optional location
          // filter. When oldLocation is null, only ")" is added, so the statement stays balanced
          // in both cases.
          String sqlStatement = new StringBuilder("update UNIQUEORPACK UORP ")
          .append("   set UORP.DEPOSITSTOCKLOCATION = ? ")
          .append(" where UORP.UNIQUEITEM_ID in ")
          .append("\t\t(select UI.UNIQUEITEM_ID from UNIQUEITEM UI, STAY ST ")
          .append("\t\t\twhere UI.UNIQUEITEM_ID = UORP.UNIQUEITEM_ID ")
          .append("\t\t\t\tand UI.STAY_ID = ST.STAY_ID ")
          .append("\t\t\t\tand ST.STAYNR = ? ")
          .append("\t\t\t\tand UI.BUSINESSUNIT_ID = ? ")
          .append("\t\t\t\tand UORP.PRODUCEDBYBU_ID = ? ")
          .append("\t\t\t\tand UORP.TREATMENTTYPE_ID is ").append(sterile?"not ":"").append("null ")
          .append(oldLocation!=null?"\t\t\t\tand UORP.DEPOSITSTOCKLOCATION = ?) ":")")
          .toString();
          stmt = con.prepareStatement(sqlStatement);
          int index = 1;
          // The new location comes from the business unit and depends on sterile. Sterile packs,
          // with a non-null treatment type, get the sterile deposit location. The rest get the
          // non-sterile one.
          stmt.setString(index++, sterile?bu.getDepositLocationSterile():bu.getDepositLocationNonSterile());
          // Binds the same stay number 45 as existsORPackOnProducingDepositLocation. Keep the two
          // in step so the check and the update select the same packs.
          stmt.setLong(index++, 45L);
          stmt.setLong(index++, bu.getID());
          stmt.setLong(index++, bu.getID());
          if(oldLocation!=null) 
        	  stmt.setString(index++, oldLocation);

          stmt.executeUpdate();
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          DbUtils.close(stmt);
      }
  }
  
}
