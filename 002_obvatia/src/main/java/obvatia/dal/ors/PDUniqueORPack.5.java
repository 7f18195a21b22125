package obvatia.dal.ors;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate class (DAL) for UniqueORPack class
 */
@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack {
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDStatus pdStatus;
    private IPDDeliveryScan pdDeliveryScan;
    private HelperService helperService;

    /**
     * Cancels (cancellingType other than 1) or recalls (cancellingType 1) a pack and then repeats
     * the same for every nested pack inside it. Return codes: 0 means done, or the pack is already
     * in the requested state. 1 means there is no v_uniqueorpack row, and nothing is changed. 2
     * means the pack is already in the opposite state (cancelled versus recalled). 3 means a
     * cancel was blocked because the packing note has status 30. 4 means the pack sits inside
     * another pack that is itself cancelled or recalled. Codes 0 to 4 are all returned before any
     * update is written.
     */
    @Override
    public int cancelPack(long uniqueItemID, long reasonCodeID, long employeeID, String chargeNumber, int cancellingType)
            throws ServerArchipelException {
        int result = 0;
        String sqlString = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long packNoteID = 0;

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        sqlString = "select vop.packingnote_id from v_uniqueorpack vop where vop.uniqueitem_id = ? ";
        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                packNoteID = rs.getLong(1);
            } else {
                return 1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        //load unique item
        sqlString = "select        s.code,\n"
                + "       s.status_id,\n"
                + "       ui.product_id,\n"
                + "       ui.sizedefinition_id,\n"
                + "       ui.primaryid,\n"
                + "       sui.secondaryid,\n"
                + "       dpl.distributionpoint_id,\n"
                + "       ui.stay_id,\n"
                + "       ui.prevstay_id,\n"
                + "       ui.customerowned\n"
                + "  from uniqueitem             ui\n"
                + "       left outer join distributionpoint_link dpl on ui.lastdistributionpoint_link_id = dpl.distributionpoint_link_id"
                + "        left outer join secondaryuniqueitem    sui on ui.uniqueitem_id = sui.uniqueitem_id,\n"
                + "       status                 s\n"
                + "       \n"
                + " where ui.status_id = s.status_id\n"
                + "   and ui.uniqueitem_id = ?";
        String uiStatusCode = null;
        long uiStatusID = 0;
        long uiProductID = 0;
        long uiSizeDefinitionID = 0;
        String uiPrimaryID = null;
        String uiSecondaryID = null;
        long uiLastDistributionPointID = 0;
        long uiStay = 0;
        long uiPrevStay = 0;
        boolean uiIsCustomerOwned = false;

        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                uiStatusCode = rs.getString(1);
                uiStatusID = rs.getLong(2);
                uiProductID = rs.getLong(3);
                uiSizeDefinitionID = rs.getLong(4);
                uiPrimaryID = rs.getString(5);
                uiSecondaryID = rs.getString(6);
                // getLong returns 0 for a NULL column, so an item with no last distribution point
                // gets 0 here. The scan then has no customer and no distribution point.
                uiLastDistributionPointID = rs.getLong(7);
                uiStay = rs.getLong(8);
                uiPrevStay = rs.getLong(9);
                // Only "Y" (in any case) counts as customer owned. NULL and any other value mean
                // not owned.
                uiIsCustomerOwned = "Y".equalsIgnoreCase(rs.getString(10));
           }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        //pack is already cancelled or recalled
        if (cancellingType != 1) {
            if ("60".equalsIgnoreCase(uiStatusCode)) {
                return 0;
            }
            if ("70".equalsIgnoreCase(uiStatusCode)) {
                return 2;
            }
        }
        else if (cancellingType == 1) {
            if ("60".equalsIgnoreCase(uiStatusCode)) {
                return 2;
            } else if ("70".equalsIgnoreCase(uiStatusCode)) {
                return 0;
            }
        }

        //load packnote status
        String pnStatusCode = null;

        // A zero packNoteID means there is no packing note. In that case pnStatusCode stays null,
        // which never matches "30".
        if (packNoteID > 0) {
            try {
                DbUtils.close(rs, stmt);
                sqlString = "select s.code from packingnote pn, status s where pn.status_id = s.status_id and pn.packingnote_id = ?";
                stmt = con.prepareStatement(sqlString);
                stmt.setLong(1, packNoteID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    pnStatusCode = rs.getString(1);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(rs, stmt);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

        //packing note is in status 30
        if (cancellingType != 1 && packNoteID > 0 && "30".equalsIgnoreCase(pnStatusCode)) {
            return 3;
        }

        //pack is found in another pack's contents
        try {
            sqlString = "select s.code from uniqueorpackuniquecontents upuc, uniqueorpackcontents upc, uniqueitem u, status s where upuc.uniqueitem_id = ? and upuc.uniqueorpackcontents_id = u.uniqueitem_id and u.status_id = s.status_id ";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String statusCodeLocal = rs.getString(1);
                // Only the status of the first enclosing row is checked.
                if (statusCodeLocal != null && (statusCodeLocal.equalsIgnoreCase("60") || statusCodeLocal.equalsIgnoreCase("70"))) {
                    return 4;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // The pack is unloaded from its cart before its status changes.
        unloadFromCart(uniqueItemID, employeeID);

        //cancel the pack
        Status newStatus = new Status();
        newStatus.setStatusType("OR");

        if (cancellingType == 1) {
            newStatus.setCode("70"); //RECALLED
        } else {
            newStatus.setCode("60"); //CANCELLED
        }

        // This fills in newStatus's ID, which the status update below writes into uniqueitem.
        pdStatus.loadByUniqueIndex(newStatus);

        try {
            DbUtils.close(rs, stmt);
            sqlString = "update uniqueitem set prevstatus_id = ?, status_id = ?, statuschangedate = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ?";
            stmt = con.prepareStatement(sqlString);

            // The current status is kept as prevstatus_id so the previous state can be traced.
            stmt.setLong(1, uiStatusID);
            stmt.setLong(2, newStatus.getID());
            // Only the date part is stored in statuschangedate. The full time goes into the
            // timestamp column.
            stmt.setDate(3, new java.sql.Date(timestamp.getTime()));
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(5, timestamp);
            stmt.setLong(6, uniqueItemID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // This reduces to "a packing note exists, and either this is a cancel or the note status
        // is not 30". A cancel on a status 30 note has already returned 3, so this condition only
        // adds its effect for recalls: a recall on a status 30 note skips both the line adjustment
        // and the delivery scan deletion.
        if (packNoteID > 0 && (cancellingType != 1 || cancellingType == 1 && !"30".equalsIgnoreCase(pnStatusCode))) {

            //change packnoteline
            long pnlID = pdPackingNoteLine.getPackingNoteLine(packNoteID, uiProductID, uiSizeDefinitionID);

            if (pnlID > 0) {
                int pnlDeliveredAmount = 0;
                int pnlToBeDeliveredAmount = 0;
                try {
                    DbUtils.close(rs, stmt);
                    sqlString = "select pnl.deliveredamount, pnl.tobedeliveredamount from packingnoteline pnl where pnl.packingnoteline_id = ?";
                    stmt = con.prepareStatement(sqlString);
                    stmt.setLong(1, pnlID);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        pnlDeliveredAmount = rs.getInt(1);
                        pnlToBeDeliveredAmount = rs.getInt(2);
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                } finally {
                    try {
                        DbUtils.close(rs, stmt);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }

                // This removes one delivered piece for the cancelled pack. The line is kept while
                // anything remains delivered or still to be delivered. For example, delivered 3
                // becomes 2 and the line is updated. Delivered 1 with to-be-delivered 0 becomes 0
                // and 0, so the line is deleted.
                pnlDeliveredAmount = pnlDeliveredAmount - 1;

                try {
                    if (pnlDeliveredAmount > 0 || pnlToBeDeliveredAmount > 0) {
                        DbUtils.close(rs, stmt);
                        sqlString = "update packingnoteline set deliveredamount = ? where packingnoteline_id = ?";
                        stmt = con.prepareStatement(sqlString);
                        stmt.setInt(1, pnlDeliveredAmount);
                        stmt.setLong(2, pnlID);
                        stmt.executeUpdate();
                    } else {
                        DbUtils.close(rs, stmt);
                        sqlString = "delete from packingnoteline where packingnoteline_id = ?";
                        stmt = con.prepareStatement(sqlString);
                        stmt.setLong(1, pnlID);
                        stmt.executeUpdate();
                        stmt.close();
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                } finally {
                    try {
                        DbUtils.close(stmt);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
            //delete delivery scan
            pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItemID, packNoteID);
        }

        //
        //remove the item from the assembly list of the packing note
        //
        long packingNoteLineId = -1;
        int assembledQty = 0;

        try {
            DbUtils.close(rs, stmt);
            sqlString = "SELECT p.assemblypackingnoteline_id, l.assembledquantity \n"
                    + "FROM Uniqueorpack p, packingnoteline l \n"
                    + "WHERE p.uniqueitem_id = ? \n"
                    + "      AND p.assemblypackingnoteline_id = l.packingnoteline_id \n";

            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                packingNoteLineId = rs.getLong(1);
                // A NULL assembly line id is mapped to 0 so that the update below is skipped.
                if (rs.wasNull()) {
                    packingNoteLineId = 0L;
                }
                assembledQty = rs.getInt(2);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // Items still in status 10 leave the assembled quantity untouched. A line id of 0 (NULL in
        // the database) or -1 (no row found) skips the update.
        if (packingNoteLineId > 0 && !"10".equalsIgnoreCase(uiStatusCode)) { // decrease assembled quantity unless the item status is 10
            try {
                DbUtils.close(rs, stmt);
                sqlString = "UPDATE packingnoteline l \n"
                        + "SET l.assembledquantity = ?, l.systemuser_id = ?, l.timestamp = ? \n"
                        + "WHERE l.packingnoteline_id = ? \n";

                stmt = con.prepareStatement(sqlString);
                // The quantity is clamped so it never goes below zero. For example, 3 becomes 2, 1
                // becomes 0, and 0 stays 0.
                stmt.setInt(1, assembledQty >= 1 ? assembledQty - 1 : 0);
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, packingNoteLineId);

                stmt.executeUpdate();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(stmt);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        //update uniqueorpack

        try {
            DbUtils.close(rs, stmt);
            // Both branches start with exactly two placeholders, for the employee and the
            // timestamp. Because of that, the parameter indexes set below fit the cancel form and
            // the recall form alike. Only the cancel form clears assemblypackingnoteline_id.
            sqlString = "update uniqueorpack set "
                    + (cancellingType == 1 ? " recallemployee_id = ?, recalltimestamp = ?" : " cancelemployee_id = ?,  canceltimestamp = ?, assemblypackingnoteline_id = null ")
                    + ", reasoncode_id = ?, systemuser_id = ?, timestamp = ?"
                    + " where uniqueitem_id = ?";

            stmt = con.prepareStatement(sqlString);

            stmt.setLong(1, employeeID);
            stmt.setTimestamp(2, timestamp);
            stmt.setLong(3, reasonCodeID);
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(5, timestamp);

            stmt.setLong(6, uniqueItemID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        //save scan

        Scan scan = new Scan();

        scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
        scan.setPrimaryID(uiPrimaryID);
        scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
        scan.setSecondaryID(uiSecondaryID);
        CustomerLink cl = null;
        if (uiLastDistributionPointID > 0) {
            try {
                DbUtils.close(rs, stmt);
                sqlString = "select cl.customer_id from distributionpoint_link dsl, department_link dpl, customer_link cl where dsl.distributionpoint_link_id = ? and dsl.department_link_id = dpl.department_link_id and dpl.customer_link_id = cl.customer_link_id";
                stmt = con.prepareStatement(sqlString);
                stmt.setLong(1, uiLastDistributionPointID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    cl = new CustomerLink(rs.getLong(1));
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(rs, stmt);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        scan.setCustomerLink(cl);
        scan.setWearerEmploymentLink(null);
        scan.setDistributionPointLink(uiLastDistributionPointID <= 0 ? null : new DistributionPointLink(uiLastDistributionPointID));
        scan.setProductLink(new ProductLink(uiProductID));
        scan.setSizeDefinitionLink(new SizeDefinitionLink(uiSizeDefinitionID));
        scan.setStay(new Stay(uiStay));
        // A previous stay of 0 (NULL) is recorded as no previous stay.
        scan.setPrevStay(uiPrevStay > 0 ? new Stay(uiPrevStay) : null);
        scan.setScanStation(getSession().getWorkstationCode());
        // The scan records the status the item had before the cancel, not the new status.
        scan.setStatus(new Status(uiStatusID));
        TransactionType tt = null;
        // Each cancelling type maps to its own transaction type. Any type other than 0, 1 or 2
        // leaves the transaction type null.
        if (cancellingType == 0) {
            tt = new TransactionType(660);
        } else if (cancellingType == 1) {
            tt = new TransactionType(670);
        } else if (cancellingType == 2) {
            tt = new TransactionType(632);
        }
        scan.setTransactionType(tt);
        scan.setDaysLate(0);
        scan.setReasonCode(new ReasonCode(reasonCodeID));
        scan.setRoute(null);
        scan.setCustomerOwned(uiIsCustomerOwned);

        // Year, week and day are all taken from the same timestamp, so they stay consistent with
        // the scan time.
        scan.setYear(ABSUtil.getYearNumber(new java.sql.Date(timestamp.getTime())));
        scan.setWeek(ABSUtil.getWeekNumber(new java.sql.Date(timestamp.getTime())));
        scan.setDayNo(ABSUtil.getABSDayOfWeek(new java.sql.Date(timestamp.getTime())));

        scan.setSystemUserID(getSession().getSysUserProfile().getID());
        scan.setTimestamp(timestamp);

        scan.setScanTimestamp(timestamp);
        scan.setBatchnumber(chargeNumber);

        genericCreate(scan);

        //move the items of the pack to the inscan stay

        try {
            DbUtils.close(rs, stmt);
            sqlString = "select distinct ui.uniqueitem_id, ui.stay_id from uniqueitem ui, uniqueorpackcontents uopc, uniqueorpackuniquecontents uopuc where uopc.uniqueitem_id = ? and uopc.uniqueorpackcontents_id = uopuc.uniqueorpackcontents_id and ui.uniqueitem_id = uopuc.uniqueitem_id";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();

            // The inscan stay is looked up once and applied to every content item.
            long stayInscanId = AppServer.getInstance().getStayID(1, 30, getSession().getLocale());
            while (rs.next()) {
                HashMap<String, Object> uniqueItemUpdatableFields = new HashMap<>();
                // Each content item keeps its current stay as PrevStay_ID before being moved. Rows
                // come in with distinct values, so no item is updated twice for the same stay.
                uniqueItemUpdatableFields.put("PrevStay_ID", rs.getLong(2));
                uniqueItemUpdatableFields.put("Stay_ID", stayInscanId);
                uniqueItemUpdatableFields.put("StayChangeDate", new java.sql.Date(System.currentTimeMillis()));

                uniqueItemUpdatableFields.put("SystemUser_ID", getSession().getSysUserProfile().getID());
                uniqueItemUpdatableFields.put("Timestamp", new Timestamp(System.currentTimeMillis()));
                helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", rs.getLong(1), uniqueItemUpdatableFields);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        //cancel the pack items that are packs
        try {
            DbUtils.close(rs, stmt);
            // Only contents with poolitem 3 are treated as packs and cancelled recursively. This
            // runs after every content item has already been moved to the inscan stay.
            sqlString = "select distinct ui.uniqueitem_id from uniqueitem ui, uniqueorpackcontents uopc, uniqueorpackuniquecontents uopuc where uopc.uniqueitem_id = ? and uopc.uniqueorpackcontents_id = uopuc.uniqueorpackcontents_id and ui.uniqueitem_id = uopuc.uniqueitem_id and ui.poolitem=3";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();

            // Nested packs are processed one at a time. Once one of them returns a nonzero code,
            // the rest are skipped and that code becomes the result of this call.
            while (rs.next()) {
                if (result == 0) {
                    long ID = rs.getLong(1);
                    // This recursive call reuses the same reason, employee, charge number and
                    // cancelling type. Each nested pack therefore gets its own status change,
                    // uniqueorpack update and scan record.
                    result = this.cancelPack(ID, reasonCodeID, employeeID, chargeNumber, cancellingType);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

}
