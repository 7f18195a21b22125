package obvatia.dal.billing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import obvatia.dto.scan.DTORouteTransactionInfoRouteReturns;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Reads and updates ROUTETRANSACTION rows of type 804, which link a route control to a unique item
 * through NUMBERVALUE1. Every method uses the connection from Transaction.getConnection() and
 * closes only its own statement and result set, never the connection. Exceptions go to
 * ExceptionHandlerServer.handle, so a lookup can return null, or a list can come back empty or
 * partly filled, when that handler does not rethrow.
 */
@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

    /**
     * Finds the type 804 transaction whose NUMBERVALUE1 is the given unique item id. If several
     * match, the one with the lowest NUMBERVALUE3 wins because of the ORDER BY, and only that
     * first row is read. Returns null when none match.
     */
    @Override
    public DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturn(long uniqueItemId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteTransactionInfoRouteReturns dto = null;
        try {
            String sqlStatement = "select RT.ROUTETRANSACTION_ID, "
                    + "\t\t\t\tRT.ROUTECONTROL_ID, "
                    + "\t\t\t\tRT.NUMBERVALUE3 "
                    + "  from ROUTETRANSACTION RT "
                    + " where RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE1 = ? "
                    + " order by RT.NUMBERVALUE3 ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, uniqueItemId);
            rs = stmt.executeQuery();

            // Only the first row is used; any further matches are ignored.
            if (rs.next()) {
                index = 1;
                dto = new DTORouteTransactionInfoRouteReturns();
                dto.setRouteTransactionId(rs.getLong(index++));
                dto.setRouteControlId(rs.getLong(index++));
                dto.setNumberValue3(rs.getInt(index++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    /**
     * Same lookup narrowed to one route control, with no ORDER BY. If more than one row matches,
     * which one is returned is left to the database. Returns null when none match.
     */
    @Override
    public DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturnForRouteControl(long uniqueItemId, long routeControlId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteTransactionInfoRouteReturns dto = null;
        try {
            String sqlStatement = "select RT.ROUTETRANSACTION_ID, "
                    + "\t\t\t\tRT.NUMBERVALUE2, "
                    + "\t\t\t\tRT.NUMBERVALUE3 "
                    + "  from ROUTETRANSACTION RT "
                    + " where RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE1 = ? "
                    + "\t\tand RT.ROUTECONTROL_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, uniqueItemId);
            stmt.setLong(index++, routeControlId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                dto = new DTORouteTransactionInfoRouteReturns();
                dto.setRouteTransactionId(rs.getLong(index++));
                dto.setNumberValue2(rs.getInt(index++));
                dto.setNumberValue3(rs.getInt(index++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    /**
     * Looks up, by primary id code within the session's current business unit, the first unique
     * item on this route that has a type 804 transaction. Ordering by NUMBERVALUE3 first puts rows
     * with the lowest value ahead. IDCODESEQUENCENUMBER breaks ties between items sharing the
     * code. Returns null if there is no match.
     */
    @Override
    public DTORouteTransactionInfoRouteReturns getFirstUniqueItemIdForRoute(String idCode, long routeControlId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteTransactionInfoRouteReturns dto = null;
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID, "
                    + "       RT.ROUTETRANSACTION_ID, "
                    + "\t\t\t\tRT.NUMBERVALUE2, "
                    + "\t\t\t\tRT.NUMBERVALUE3 "
                    + "  from UNIQUEITEM UI "
                    + "  join ROUTETRANSACTION RT "
                    + "    on RT.NUMBERVALUE1 = UI.UNIQUEITEM_ID "
                    + " where UI.PRIMARYID = ? "
                    + "   and UI.BUSINESSUNIT_ID = ? "
                    + "   and RT.ROUTECONTROL_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + " order by RT.NUMBERVALUE3, UI.IDCODESEQUENCENUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, idCode);
            // Restricts the match to the session's current business unit, so the same code in
            // another unit is never returned.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, routeControlId);
            stmt.setLong(index++, 804L);
            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                dto = new DTORouteTransactionInfoRouteReturns();
                dto.setUniqueItemId(rs.getLong(index++));
                dto.setRouteTransactionId(rs.getLong(index++));
                dto.setNumberValue2(rs.getInt(index++));
                dto.setNumberValue3(rs.getInt(index++));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    /**
     * Like getFirstUniqueItemIdForRoute but across all route controls. It also returns the route
     * control id of the chosen row. Returns null if no item in the current business unit has a
     * type 804 transaction.
     */
    @Override
    public DTORouteTransactionInfoRouteReturns getRouteTransactionInfoForReturnForPrimaryID(String idCode)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTORouteTransactionInfoRouteReturns dto = null;
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID, "
                    + "\t\t\t\tRT.ROUTETRANSACTION_ID, "
                    + "\t\t\t\tRT.ROUTECONTROL_ID, "
                    + "\t\t\t\tRT.NUMBERVALUE3 "
                    + "  from UNIQUEITEM UI "
                    + "  join ROUTETRANSACTION RT "
                    + "    on RT.NUMBERVALUE1 = UI.UNIQUEITEM_ID "
                    + " where UI.PRIMARYID = ? "
                    + "   and UI.BUSINESSUNIT_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + " order by RT.NUMBERVALUE3 ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, idCode);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, 804L);
            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                dto = new DTORouteTransactionInfoRouteReturns();
                dto.setUniqueItemId(rs.getLong(index++));
                dto.setRouteTransactionId(rs.getLong(index++));
                dto.setRouteControlId(rs.getLong(index++));
                dto.setNumberValue3(rs.getInt(index++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dto;
    }

    /**
     * Records the new NUMBERVALUE3 and marks the transaction processed with status 2. The session
     * user is written as both processor and last modifier, with one timestamp used for both. A
     * non-positive id does nothing, and no error is raised.
     */
    @Override
    public void updateRouteTransactionForRouteReturns(long routeTransactionId, int numberValue3)
            throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        if (routeTransactionId > 0) {
            long sysUserID = getSession().getSysUserProfile().getID();
            // A single timestamp is taken so PROCESSEDTIMESTAMP and TIMESTAMP hold identical
            // values.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());

            try {
                String sqlStatement = "update ROUTETRANSACTION RT "
                        + "   set RT.NUMBERVALUE3       = ?, "
                        + "       RT.PROCESSEDSTATUS    = ?, "
                        + "       RT.PROCESSEDBYUSER_ID = ?, "
                        + "       RT.PROCESSEDTIMESTAMP = ?, "
                        + "       RT.SYSTEMUSER_ID      = ?, "
                        + "       RT.TIMESTAMP          = ? "
                        + " where RT.ROUTETRANSACTION_ID = ?";
                stmt = conn.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setInt(index++, numberValue3);
                stmt.setInt(index++, 2);
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index++, timestamp);
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index++, timestamp);
                stmt.setLong(index++, routeTransactionId);

                // The number of rows updated is not checked; an id with no row changes nothing
                // silently.
                stmt.executeUpdate();

            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }

    /**
     * Lists returned-item totals for one route control, ordered by stop, customer, wearer and
     * product code. Descriptions come in the given language. Returns an empty list when nothing
     * matches.
     */
    @Override
    public List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID, long languageID,
                                                             boolean showRouteCodeColumn)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOItemDetailsRouteReturns> routeTransactions = new ArrayList<DTOItemDetailsRouteReturns>();
        try {
            // One row is returned per stop, wearer and inventory line, and the case counts split
            // that group's transactions. NUMBERVALUE2 = 0 marks a row as expected and 1 as
            // unexpected. NUMBERVALUE3 > 0 counts it as returned, 1 as ragged and 2 as to stock.
            // For example, three expected rows with NUMBERVALUE3 of 0, 1 and 2 give expected 3,
            // returned-expected 2, ragged 1 and to-stock 1.
            String sqlStatement = new StringBuilder("select WI.WEARERINVENTORY_ID, ").
                    append("       (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID) STOP_NUMBER, ").
                    append((showRouteCodeColumn ? "       GETROUTESTOPCODE((select S.ROUTESTOP_ID " +
                            "                           from STOP S " +
                            "                          where S.STOP_ID = RT.STOP_ID)), " : "")).
                    append("       C.CUSTOMERNUMBER, ").
                    append("       C.NAME, ").
                    append("       W.WEARERNUMBER, ").
                    append("       W.FULLNAME, ").
                    append("       (select L.BANK ").
                    append("          from LOCKER L ").
                    append("          join WEAREREMPLOYMENT WE ").
                    append("            on WE.LOCKER_ID = L.LOCKER_ID ").
                    append("         where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID), ").
                    append("       (select L.LOCKER ").
                    append("          from LOCKER L ").
                    append("          join WEAREREMPLOYMENT WE ").
                    append("            on WE.LOCKER_ID = L.LOCKER_ID ").
                    append("         where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID), ").
                    append("       (select P.CODE from PRODUCT P where P.PRODUCT_ID = WI.PRODUCT_ID) PRODUCT, ").
                    append(getCFsDescriptionSubSelect("WI.PRODUCT_ID", "PRODUCT")).
                    append(", ").
                    append("       (select SD.CODE ").
                    append("          from SIZEDEFINITION SD ").
                    append("         where SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID), ").
                    append(getCFsDescriptionSubSelect("WI.SIZEDEFINITION_ID", "SIZEDEFINITION")).
                    append(", ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE2 = 0 then ").
                    append("                1 ").
                    append("             end) EXPECTEDQTY, ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE3 > 0 and RT.NUMBERVALUE2 = 0 then ").
                    append("                1 ").
                    append("             end) RETUNEDEXPECTEDQTY, ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE3 > 0 and RT.NUMBERVALUE2 = 1 then ").
                    append("                1 ").
                    append("             end) RETUNEDUNEXPECTEDQTY, ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE3 = 1 then ").
                    append("                1 ").
                    append("             end) RAGGEDQTY, ").
                    append("       count(case ").
                    append("               when RT.NUMBERVALUE3 = 2 then ").
                    append("                1 ").
                    append("             end) TOSTOCKQTY ").
                    append("  from ROUTETRANSACTION RT ").
                    append("  join WEARER W ").
                    append("    on RT.WEARER_ID = W.WEARER_ID ").
                    append("  join CUSTOMER C ").
                    append("    on W.CUSTOMER_ID = C.CUSTOMER_ID ").
                    append("  join WEARERINVENTORY WI ").
                    append("    on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID ").
                    append(" where RT.ROUTETRANSACTIONTYPE_ID = ? ").
                    append("   and RT.ROUTECONTROL_ID = ? ").
                    append(" group by RT.STOP_ID, ").
                    append("          C.CUSTOMERNUMBER, ").
                    append("          C.NAME, ").
                    append("          W.WEARERNUMBER, ").
                    append("          W.FULLNAME, ").
                    append("          WI.WEARERINVENTORY_ID, ").
                    append("          WI.WEAREREMPLOYMENT_ID, ").
                    append("          WI.PRODUCT_ID, ").
                    append("          WI.SIZEDEFINITION_ID ").
                    append(" order by STOP_NUMBER, C.CUSTOMERNUMBER, W.WEARERNUMBER, PRODUCT ").toString();

            // Each "?" is bound in the order it appears in the text. With showRouteCodeColumn true
            // or false, the optional GETROUTESTOPCODE column adds no parameter, so the order holds
            // either way. The text puts the two description sub-selects before the WHERE clause,
            // so languageID is bound twice, then the type, then routeControlID.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // the two description sub-selects each take the language as their parameter
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, routeControlID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The column index is walked rather than fixed because the route stop code column
                // exists only when showRouteCodeColumn is true. Every later getter shifts by one
                // in that case, so the read order must match the select list exactly.
                index = 1;
                DTOItemDetailsRouteReturns dto = new DTOItemDetailsRouteReturns();
                dto.setID(rs.getLong(index++));
                dto.setStopNumber(rs.getString(index++));
                if (showRouteCodeColumn) {
                    dto.setRouteStopCode(rs.getString(index++));
                }
                dto.setCustomerNumber(rs.getString(index++));
                dto.setCustomerName(rs.getString(index++));
                dto.setWearerNumber(rs.getString(index++));
                dto.setWearerName(rs.getString(index++));
                dto.setBank(rs.getString(index++));
                dto.setLocker(rs.getString(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setExpectedQty(rs.getInt(index++));
                dto.setReturnedExpectedQty(rs.getInt(index++));
                dto.setReturnedUnexpectedQty(rs.getInt(index++));
                dto.setRaggedQty(rs.getInt(index++));
                dto.setToStockQty(rs.getInt(index++));
                routeTransactions.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeTransactions;
    }

    /**
     * Collects the unique items on this route that are still expected and not yet returned
     * (NUMBERVALUE2 = 0 and NUMBERVALUE3 = 0) and whose status is the one coded "70" for UI.
     * Returns an empty list if none match.
     */
    @Override
    public List<Long> getUniqueItemsForStatusUpdate(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> uniqueItems = new ArrayList<Long>();
        try {
            String sqlStatement = "select UI.UNIQUEITEM_ID "
                    + "  from ROUTETRANSACTION RT "
                    + "  join UNIQUEITEM UI "
                    + "    on UI.UNIQUEITEM_ID = RT.NUMBERVALUE1 "
                    + " where RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.ROUTECONTROL_ID = ? "
                    + "   and RT.NUMBERVALUE2 = ? "
                    + "   and RT.NUMBERVALUE3 = ? "
                    + "   and UI.STATUS_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, 0);
            stmt.setLong(index++, 0);
            // The status id is resolved through AppServer from the code and the session locale,
            // not bound as the literal "70".
            stmt.setLong(index++, AppServer.getInstance().getStatusID("UI", "70", getSession().getLocale()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                uniqueItems.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }

}
