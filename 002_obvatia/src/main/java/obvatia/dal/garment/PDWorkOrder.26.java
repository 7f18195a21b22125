package obvatia.dal.garment;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder
    extends PersistenceDelegate<WorkOrder>
    implements IPDWorkOrder {

    @Override
    public void updateReplacementWOLs(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Plant id -1 is used when the session, business unit or plant is missing, so the flag
            // lookup still runs without a plant.
            Flag autoReplacementFlag =
                AppServer.getInstance().getAutoFlag(4,
                                                    getSession() != null && getSession().getCurrentBusinessUnit() != null &&
                                                    getSession().getCurrentBusinessUnit().getPlant() != null ?
                                                    getSession().getCurrentBusinessUnit().getPlant().getID() :
                                                    -1);
            Flag beforeAutoReplacementFlag =
                AppServer.getInstance().getAutoFlag(20,
                                                    getSession() != null && getSession().getCurrentBusinessUnit() != null &&
                                                    getSession().getCurrentBusinessUnit().getPlant() != null ?
                                                    getSession().getCurrentBusinessUnit().getPlant().getID() :
                                                    -1);

            //get info about activateReplacementFlag 0 or 1 from WO 
            int activateReplacementFlag = 0;
            String sqlStatement = "   select wo.activateReplacementFlag " +
    "     from workorder wo " + "   where wo.workorder_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();

            // With no matching work order the flag stays 0 and is treated as not activated.
            if (rs.next()) {
                activateReplacementFlag = rs.getInt(1);
            }
            DbUtils.close(rs, stmt);

            // format sql query
            sqlStatement =
                    new StringBuilder("   update wearerinventory w ").append("     set w.maxinventory = 0, w.maxfreeofcharge = 0, w.dateinactive = greatest(trunc(sysdate), w.dateactive), " +
                                               "         w.systemuser_id = ?, w.timestamp = ? ").append("   where w.wearerinventory_id in ( ").append("      select wi.wearerinventory_id ").append(getSQLForReplacementWOLs()).append(" and wi.wearerinventory_id <> wol.oldwearerinventory_id ").append("         and wi.circinventory = 0 ").append("         and wi.freeofchargeqty = 0 ").append("      ) ").toString();
            stmt = con.prepareStatement(sqlStatement);
            //execute query to wearerinventory table
            int index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.execute();
            DbUtils.close(stmt);

            sqlStatement =
                    new StringBuilder("   update wearerinventory w ").append("     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, " +
                                               "         w.systemuser_id = ?, w.timestamp = ? ").append("   where w.wearerinventory_id in ( ").append("      select wi.wearerinventory_id ").append(getSQLForReplacementWOLs()).append(" and wi.wearerinventory_id <> wol.oldwearerinventory_id ").append("         and (wi.circinventory != 0 or wi.freeofchargeqty != 0) ").append("      ) ").toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
            DbUtils.close(stmt);

            // Old inventory lines being replaced: the quantity still to return is cleared, and an
            // inactive date already passed or due today is pushed out to the max date so the line
            // stays open.
            sqlStatement =
                    new StringBuilder("   update wearerinventory w " + "").append("\t\t\tset w.qtytobereturnedreplacement = 0, " +
                                               "         w.dateinactive = case when w.dateinactive <= ? then ? else w.dateinactive end, " +
                                               "         w.systemuser_id = ?, w.timestamp = ? ").append("   where w.wearerinventory_id in ( ").append("      select oldwi.wearerinventory_id ").append(getSQLForReplacementWOLs()).append("      ) ").toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            //execute query to wearerinventory table
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(index++, ABSUtil.getABSMaxDate());
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
            DbUtils.close(stmt);


            // Old lines also get their maxima reset to current circulation and free-of-charge
            // quantities, but only where a distinct new line replaced them.
            sqlStatement =
                    new StringBuilder("   update wearerinventory w ").append("     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, " +
                                               "         w.systemuser_id = ?, w.timestamp = ? ").append("   where w.wearerinventory_id in ( ").append("      select oldwi.wearerinventory_id ").append(getSQLForReplacementWOLs()).append("             and wi.wearerinventory_id <> wol.oldwearerinventory_id ").append("      ) ").toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
            DbUtils.close(stmt);


            /* 
             * select uniqueItemID for delete
             */
            sqlStatement =
                    new StringBuilder("  select uif.uniqueitem_id ").append("     from uniqueitemflag uif ").append("  where uif.flag_id in (?,?) ").append("     and uif.uniqueitem_id in ( ").append("      select uinp.uniqueitem_id ").append("        from uniqueitemnonpool uinp ").append("       where (uinp.wearerinventory_id, uinp.replacementworkorderline_id) in ( ").append("          select oldwi.wearerinventory_id, wol.workorderline_id ").append(getSQLForReplacementWOLsOldWIOnly()).append("         ) ").append("      ) ").append((activateReplacementFlag != 1 ?
                                                  "     and uif.startdate = ? " :
                                                  "")).toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            // A missing flag is bound as -1 so the IN (?,?) still has two values and simply
            // matches no flag rows.
            stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
            stmt.setLong(index++, beforeAutoReplacementFlag != null ?
                                  beforeAutoReplacementFlag.getID() : -1);
            stmt.setLong(index++, workOrderID);
            if (activateReplacementFlag != 1) {
                stmt.setDate(index++, ABSUtil.getABSMaxDate());
            }
            rs = stmt.executeQuery();
            ArrayList uniqueItemsIds = new ArrayList();
            long uiId = -1;
            while (rs.next()) {
                uiId = rs.getLong(1);
                if (!rs.wasNull()) {
                    uniqueItemsIds.add(new Long(uiId));
                }
            }
            DbUtils.close(rs, stmt);

            /*
              delete unique item flags from UniqueItemFlag
             */
            if (uniqueItemsIds.size() > 0) {
                sqlStatement =
                        new StringBuilder("  delete uniqueitemflag uif " + "  where " + "   ((uif.flag_id = ? ").append((activateReplacementFlag != 1 ?
                                                                                                                              "  and uif.startdate = ? " :
                                                                                                                              "")).append(" )" +
                                                                                                                                          "  or (uif.flag_id = ?) " +
                                                                                                                                          "   )" +
                                                                                                                                          (uniqueItemsIds.size() >
                                                                                                                                           0 ?
                                                                                                                                           new StringBuilder("   AND   ").append(ABSUtil.prepareConditionsForSqlInSplitted("uif.uniqueitem_id", uniqueItemsIds.size())).toString() :
                                                                                                                                           " ")).toString();
                stmt = con.prepareStatement(sqlStatement);
                index = 1;
                stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
                if (activateReplacementFlag != 1) {
                    stmt.setDate(index++, ABSUtil.getABSMaxDate());
                }
                stmt.setLong(index++, beforeAutoReplacementFlag != null ?
                                      beforeAutoReplacementFlag.getID() : -1);
                // Ids are bound after the flag and optional date parameters, in the same order
                // prepareConditionsForSqlInSplitted emitted its placeholders.
                for (int i = 0; i < uniqueItemsIds.size(); i++) {
                    stmt.setLong(index++, ((Long)uniqueItemsIds.get(i)).longValue());
                }
                stmt.executeUpdate();
                DbUtils.close(stmt);

                /*
              update uniqueItemNonPool set replacementworkorderline_id = null
             */

                sqlStatement =
                        new StringBuilder("  update uniqueitemnonpool uinp " + "     set uinp.replacementworkorderline_id = null, " +
                                          "         uinp.systemuser_id = ?, uinp.timestamp = ? " +
                                          "  where ").append(ABSUtil.prepareConditionsForSqlInSplitted("uinp.uniqueitem_id",
                                                                                                       uniqueItemsIds.size())).toString();
                stmt = con.prepareStatement(sqlStatement);
                // execute query to table uniqueItemNonPool
                index = 1;
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                for (int i = 0; i < uniqueItemsIds.size(); i++) {
                    stmt.setLong(index++, ((Long)uniqueItemsIds.get(i)).longValue());
                }
                stmt.executeUpdate();
                DbUtils.close(stmt);
            }

            /* 
             * update non unique items
             */
            sqlStatement =
                    new StringBuilder("  update nonuniqueitem nui " + "     set nui.flag_id = null, nui.flagstartdate = null, nui.replacementworkorderline_id = null, " +
                                      "         nui.systemuser_id = ?, nui.timestamp = ? " + "   where nui.flag_id in (?,?) " +
                                      "     and (nui.wearerinventory_id, nui.replacementworkorderline_id) in ( " +
                                      "          select oldwi.wearerinventory_id, wol.workorderline_id " +
                                      getSQLForReplacementWOLsOldWIOnly() + "      ) " +
                                      (activateReplacementFlag != 1 ?
                                       "     and nui.flagstartdate = ? " :
                                       "")).toString();
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1);
            stmt.setLong(index++, beforeAutoReplacementFlag != null ?
                                  beforeAutoReplacementFlag.getID() : -1);
            stmt.setLong(index++, workOrderID);
            if (activateReplacementFlag != 1) {
                stmt.setDate(index++, ABSUtil.getABSMaxDate());
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getInfoAboutReplacementWO(long workOrderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement =
                new StringBuilder(" select oldwi.circinventory, oldwi.returnedqty, wi.circinventory ").append(getSQLForReplacementWOLs()).toString();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            // Only the first replacement line is read; the list is empty when there is none,
            // otherwise it holds old circulating qty, old returned qty and new circulating qty in
            // that order.
            if (rs.next()) {
                idx = 1;
                al.add(new Long(rs.getLong(idx++)));
                al.add(new Long(rs.getLong(idx++)));
                al.add(new Long(rs.getLong(idx++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public int getQtyTotalReservedOthers(long workOrderLineID, boolean unquelyCoded,
                                         ArrayList workOrderIds, Date dateNeeded,
                                         boolean higherPrio) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean hasPSPOOS = false;
        try {
            hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        int sum = 0;

        // work order ids are split into chunks of at most 999 for the IN lists
        int maxasize = 999;
        int asize = 1;
        // Sizes the chunk array as floor(n/999)+1, so 999 ids give two slots and the second stays
        // null; a null slot is appended as "IN (null)", which matches no row but keeps the OR list
        // valid. workOrderIds.size() is read before the null check below, so a null list throws
        // here.
        asize = (int)(Math.floor((double)workOrderIds.size() / maxasize) + 1);

        StringBuffer[] aWoIdsList = new StringBuffer[asize];
        if (workOrderIds != null && workOrderIds.size() > 0) {
            int carraycnt = 0;
            int cnt = 0;
            StringBuffer woIdsList = new StringBuffer();
            for (int i = 0; i < workOrderIds.size(); i++) {
                if (cnt >= maxasize) {
                    carraycnt++;
                    cnt = 0;
                    woIdsList = new StringBuffer();
                }

                // Appends the id's string form straight into the SQL text rather than binding it,
                // so ids must be numeric values. Each chunk holds at most 999 entries to stay
                // within the database's limit on IN-list length.
                woIdsList.append((cnt == 0 ? "" : ", ") + workOrderIds.get(i));
                aWoIdsList[carraycnt] = woIdsList;
                cnt++;
            }
        }


        try {
            long statusIDCancel =
                AppServer.getInstance().getStatusID("WO",
                                                    "40",
                                                    getSession().getLocale());
            long statusIDCompleted =
                AppServer.getInstance().getStatusID("WO",
                                                    "30",
                                                    getSession().getLocale());
            long statusIDWaitingForApproval =
                AppServer.getInstance().getStatusID("WO",
                                                    "05",
                                                    getSession().getLocale());
            String sqlStatement =
                new StringBuilder("SELECT SUM(C.QUANTITY) FROM  " +
                                  "(SELECT DISTINCT SRPG1.STOCKRESERVATIONPERGRADE_ID\n" +
                                  "          FROM STOCKRESERVATIONPERGRADE SRPG1,\n" +
                                  "               STOCKRESERVATIONPERGRADE SRPG2,\n" +
                                  "               WORKORDERLINERESERVATION WOLR\n" +
                                  "         WHERE SRPG2.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n" +
                                  "           AND SRPG1.STOCKDEFINITIONPERITEM_ID = SRPG2.STOCKDEFINITIONPERITEM_ID\n" +
                                  "           AND WOLR.WORKORDERLINE_ID = ?) T," +
                                  "WORKORDER A, WORKORDERLINE B, WORKORDERLINERESERVATION C, " +
                                  "STOCKROOM S " +
                                  " WHERE  A.WORKORDER_ID = B.WORKORDER_ID  AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID AND " +
                                  "T.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID  AND B.WORKORDERLINE_ID <> ? " +
                                  " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID  AND S.MANAGEDBYBU_ID = ?  AND A.DELIVERFROM = ? " +
                                  " AND A.STATUS_ID NOT IN (").append(statusIDCancel).append(", ").append(statusIDCompleted).append(", ").append(statusIDWaitingForApproval).append(") ").append("AND (A.ORIGIN <> ").append(6).append(" OR (A.DRIVERSALES = 'N' AND A.MOUNTINGORDERSALES = 'N') ) ").append(" AND (A.AVAILABILITY <> ? OR A.ALLOWPHASEDELIVERY = 'Y') ").toString();

            if (workOrderIds != null && workOrderIds.size() > 0) {
                sqlStatement += " AND (";
                StringBuffer sbuf = new StringBuffer(sqlStatement);
                for (int i = 0; i < asize; i++) {
                    if (i > 0) {
                        sbuf.append("OR ");
                    }
                    sbuf.append(new
                                        StringBuilder("A.WORKORDER_ID IN (").append(aWoIdsList[i]).append(") ").toString());
                }
                sbuf.append(")");
                sqlStatement = sbuf.toString();
            }

            sqlStatement += " AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID ";

            if (!unquelyCoded) {
                sqlStatement += " AND C.STOCKTYPE = ? ";
            }
            if (higherPrio) {
                // A line ranks higher when its order is needed earlier, or on the same date when
                // its line id is lower, so equal dates still give a strict order between lines.
                sqlStatement +=
                        " AND (A.NEEDEDDATE < ? OR (A.NEEDEDDATE = ? AND B.WORKORDERLINE_ID < ?)) ";
            }
            // The out-of-service filter only applies when the PSPOOS module is licensed; if the
            // module check itself fails, the exception is handled and the filter is left out.
            if (hasPSPOOS) {
                sqlStatement +=
                        " AND (NOT exists\n" + "        (SELECT osp.status\n" +
                        "           FROM outofserviceproduct osp\n" +
                        "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
                        "                T.stockreservationpergrade_id\n" +
                        "            AND osp.sequencenumber =\n" +
                        "                (SELECT max(osp.sequencenumber)\n" +
                        "                   FROM outofserviceproduct osp\n" +
                        "                  WHERE osp.stockreservationpergrade_id =\n" +
                        "                        T.stockreservationpergrade_id)) OR not exists\n" +
                        "        (SELECT sa.oosrestriction_id\n" +
                        "           FROM stockroomoosactions sa\n" +
                        "          WHERE sa.stockroom_id = S.stockroom_id\n" +
                        "            AND sa.oosaction_id =  ?\n" +
                        "            AND sa.oosrestriction_id = ?)) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in the order the placeholders were appended above; the optional
            // groups (stock type, priority, PSPOOS) must keep the same order and conditions as the
            // SQL pieces or every later index shifts.
            int i = 1;
            stmt.setLong(i++, workOrderLineID);
            stmt.setLong(i++, workOrderLineID);
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            // Fixed values bound to the BU-managed stockroom check's following placeholders:
            // DELIVERFROM = 2 and AVAILABILITY <> 4.
            stmt.setLong(i++, 2L);
            stmt.setInt(i++, 4);
            if (!unquelyCoded) {
                stmt.setInt(i++, 1);
            }
            if (higherPrio) {
                stmt.setDate(i++, dateNeeded);
                stmt.setDate(i++, dateNeeded);
                stmt.setLong(i++, workOrderLineID);
            }
            if (hasPSPOOS) {
                // Binds the status for the latest out-of-service record and the stockroom action
                // and restriction ids checked in the NOT EXISTS clauses.
                stmt.setLong(i++,
                             1L);
                stmt.setLong(i++,
                             OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(i++,
                             2L);
            }
            rs = stmt.executeQuery();
            // SUM always returns one row; with no matching reservations it is SQL NULL and getInt
            // yields 0.
            rs.next();
            sum = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sum;
    }

    @Override
    public void updateWorkOrderAvailability(WorkOrder wo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                " UPDATE WORKORDER SET AVAILABILITY  = ?, AVAILABILITYTIMESTAMP = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ?  " +
                "WHERE WORKORDER_ID = ?  ";
            // stmt is still null here, so this close has nothing to release.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            // Availability and its timestamp come from the object; the row timestamp and user are
            // always set from now and the session.
            stmt.setLong(1, wo.getAvailability());
            stmt.setTimestamp(2, wo.getAvailabilityTimestamp());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setLong(5, wo.getID());

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

}
