package obvatia.dal.billing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

    @Override
    public List<RouteTransaction> getContractApprovedTransForAddOrModifyDeliveryBilling(long routeControlID,
                                                                                        int routeTransactionType) throws ServerArchipelException {

        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractAddOrModifyProductTrans = new ArrayList<RouteTransaction>();

        try {
            String sqlStatement = new StringBuilder(" select RT.ROUTETRANSACTION_ID, ").
                    append(" RT.CUSTOMER_LINK_ID, (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,").
                    append(" (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),").append(" (select S.DELIVERYPOINT_ID from STOP S where S.STOP_ID = RT.STOP_ID),").
                    append(getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?"))).append(",").
                    append(" (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID),").
                    append(" ").append(" RT.DATEVALUE1,").
                    append(" ").append(" RT.NUMBERVALUE1,").
                    append("  RT.NUMBERVALUE2,").
                    append("  RT.NUMBERVALUE3,").
                    append("  RT.NUMBERVALUE4,").
                    append("  RT.NUMBERVALUE5,").
                    append("  RT.NUMBERVALUE6,").
                    append("  RT.NUMBERVALUE8,").
                    append("  RT.NUMBERVALUE9,").
                    append("  RT.NUMBERVALUE11,").
                    append("  RT.NUMBERVALUE13,").
                    append("  RT.NUMBERVALUE14,").
                    append("  RT.NUMBERVALUE15,").
                    append("  RT.NUMBERVALUE16,").
                    append("  RT.STRINGVALUE1 ").
                    append(" from ROUTETRANSACTION RT").
                    append(" where RT.ROUTECONTROL_ID = ? ").
                    append(" and RT.APPROVALSTATUS = ?").
                    append(" and RT.PROCESSEDSTATUS = ?").
                    append(" and RT.ROUTETRANSACTIONTYPE_ID = ?").toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // The first placeholder sits inside the description sub-select in the column list, not
            // in the WHERE clause, so the language id must be bound before the filter values.
            // Moving the sub-select, or adding a placeholder before it, shifts every later index.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            // Only rows with APPROVALSTATUS 1 and PROCESSEDSTATUS 0 are returned.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                // The column reads follow the exact select-list order; adding or removing a
                // selected column means changing these reads in the same position. NUMBERVALUE7,
                // 10 and 12 are not selected, so no read exists for them.
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                routeTransaction.setStop(new Stop());
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                // Only the delivery point id is read from the stop row. The stop itself gets no id
                // here, just its number.
                routeTransaction.getStop().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                //Transaction type
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));

                routeTransaction.setDateValue1(rs.getDate(index++));
                // getLong returns 0 for SQL NULL, so an empty number column cannot be told apart
                // from a stored zero.
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue3(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));

                routeTransaction.setNumberValue5(rs.getLong(index++));
                routeTransaction.setNumberValue6(rs.getLong(index++));
                routeTransaction.setNumberValue8(rs.getLong(index++));
                routeTransaction.setNumberValue9(rs.getLong(index++));
                routeTransaction.setNumberValue11(rs.getLong(index++));
                routeTransaction.setNumberValue13(rs.getLong(index++));
                routeTransaction.setNumberValue14(rs.getLong(index++));
                routeTransaction.setNumberValue15(rs.getLong(index++));
                routeTransaction.setNumberValue16(rs.getLong(index++));
                routeTransaction.setStringValue1(rs.getString(index++));

                routeContractAddOrModifyProductTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeContractAddOrModifyProductTrans;
    }

    @Override
    public List<RouteTransaction> getContractApprovedTransForQuitProductOrDeliveryBilling(long routeControlID,
                                                                                          int routeTransactionType) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractQuitTrans = new ArrayList<RouteTransaction>();
        try {
            String sqlStatement = new StringBuilder(" select RT.ROUTETRANSACTION_ID, ").
                    append(" RT.CUSTOMER_LINK_ID, (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME,").
                    append(" (select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID),").
                    append(getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?"))).append(",").
                    append(" (select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID),").
                    append(" ").append(" RT.DATEVALUE1,").
                    append(" ").append(" RT.NUMBERVALUE1,").
                    append("  RT.NUMBERVALUE2,").
                    append("  RT.NUMBERVALUE3,").
                    append("  RT.NUMBERVALUE4 ").
                    append(" from ROUTETRANSACTION RT").
                    append(" where RT.ROUTECONTROL_ID = ? ").
                    append(" and RT.APPROVALSTATUS = ?").
                    append(" and RT.PROCESSEDSTATUS = ?").
                    append(" and RT.ROUTETRANSACTIONTYPE_ID = ?").toString();

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // The language id is bound first because its placeholder comes from the description
            // sub-select in the column list, ahead of the four WHERE placeholders.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            // Same status filter as the add-or-modify query, APPROVALSTATUS 1 and PROCESSEDSTATUS
            // 0. This query selects fewer columns, with no delivery point and only NUMBERVALUE1 to
            // 4.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getInt(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                routeTransaction.setStop(new Stop());
                // No delivery point column is selected in this query, so the stop carries only its
                // number.
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                //Transaction type
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));

                routeTransaction.setDateValue1(rs.getDate(index++));
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue3(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));
                routeContractQuitTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeContractQuitTrans;
    }


    @Override
    public boolean existOpenTransactionsForContract(List<Long> routeControlIDList) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        boolean existOpenTransForContract = false;

        try {
            // The category and approval status are written into the SQL as literals, and the
            // ROUTECONTROL_ID condition comes from the helper, so no parameters are bound below.
            // The result is true when at least one row has category 4 and approval status 0.
            String sqlStatement = new StringBuilder(" select count(1) \n").
                    append("  from ROUTETRANSACTION RT\n").
                    append(" where RT.ROUTETRANSACTIONTYPE_ID in\n").
                    append("       (select RTT.ROUTETRANSACTIONTYPE_ID\n").
                    append("          from ROUTETRANSACTIONTYPE RTT\n").
                    append("         where RTT.ROUTETRANSACTIONCATEGORY_ID =").append(" ").append(4).append(" )\n").
                    append("   and RT.APPROVALSTATUS =").
                    append(" ").append(0).
                    append("    and  ").append(ABSUtil.prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList, routeControlIDList.size())).toString();

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            if (rs.next()) {
                existOpenTransForContract = rs.getInt(1) >= 1;
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existOpenTransForContract;
    }

    @Override
    public void approveRejectContractAdjustments(List<RouteTransaction> routeTransactions, int approvalStatus) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = new StringBuilder("update ROUTETRANSACTION RT set ").
                    append("\tRT.APPROVALSTATUS = ?, ").
                    append("\tRT.APPROVEDBYSYSTEMUSER_ID = ?, ").
                    append(" RT.SYSTEMUSER_ID = ?, ").
                    append(" RT.APPROVALTIMESTAMP = ?, ").
                    append(" RT.TIMESTAMP = ? ").
                    append("\twhere RT.ROUTETRANSACTION_ID in (").
                    append(getParams(routeTransactions.size())).append(")").toString();
            stmt = con.prepareStatement(sqlStatement);

            // On approval (status 1) the approving user and approval time are recorded. Any other
            // status clears both to NULL while still recording the acting user and the change
            // time.
            if (approvalStatus == 1) {
                stmt.setInt(1, 1);
                stmt.setLong(2, getSession().getSysUserProfile().getID());
                stmt.setLong(3, getSession().getSysUserProfile().getID());
                // Positions 4 and 5 each take their own clock read, so the two timestamps can
                // differ by a few milliseconds.
                stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            } else {
                stmt.setInt(1, approvalStatus);
                stmt.setNull(2, Types.NUMERIC);
                stmt.setLong(3, getSession().getSysUserProfile().getID());
                stmt.setNull(4, Types.TIMESTAMP);
                stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            }

            // the transaction ids follow the five fixed parameters
            for (int i = 0; i < routeTransactions.size(); i++) {
                // JDBC parameters are 1-based and the five SET values take positions 1 to 5, so
                // the id at list index 0 binds to position 6. The placeholder count from getParams
                // must equal routeTransactions.size(), or the bind fails or leaves parameters
                // unset.
                stmt.setLong(i + 6, routeTransactions.get(i).getID());
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close failures are passed to the same handler, so an error while closing can surface
            // even after a successful update.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public boolean isTransactionAlreadyUploaded(TransactionDTO transactionDTO) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select *\n"
                    + "  from ROUTETRANSACTION RT\n"
                    + " where RT.ROUTECONTROL_ID = ?\n"
                    + "   and RT.DEVICETRANSACTION_ID = ? "
                    + "  and RT.PDACREATIONTIMESTAMP = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, transactionDTO.getRouteID());
            stmt.setLong(index++, transactionDTO.getTransactionDtoID());
            // A match needs the same route, device transaction id and creation instant converted
            // from the long value. Any matching row counts as already uploaded.
            stmt.setTimestamp(index++, ABSUtil.fromLongToTimestamp(transactionDTO.getCreationTimestamp()));
            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // This point is reached only when the handler returns after an error, so a failed lookup
        // reports false, meaning not uploaded.
        return false;
    }

    @Override
    public boolean isRouteTransactionAlreadyProcessed(RouteTransaction routeTransaction, int raTransactionType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n"
                    + "  from ROUTETRANSACTION RT\n"
                    + " where RT.ROUTECONTROL_ID = ?\n"
                    + ((routeTransaction.getStop() != null) ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? \n")
                    + "   and RT.DEVICETRANSACTION_ID = ?\n"
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? \n"
                    + "   and RT.PROCESSEDSTATUS = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeTransaction.getRouteControl().getID());
            stmt.setLong(index++, (routeTransaction.getStop() != null) ? routeTransaction.getStop().getID() : routeTransaction.getCustomerLink().getID());
            stmt.setLong(index++, routeTransaction.getDeviceTransaction_ID());
            stmt.setLong(index++, raTransactionType);
            // Only rows with PROCESSEDSTATUS 2 count as already processed.
            stmt.setLong(index++, 2L);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try {
            String sqlStatement = "select count(1) "
                    + "  from ROUTETRANSACTION RT "
                    + " where RT.ROUTECONTROL_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE2 = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            // Counts type 804 rows with NUMBERVALUE2 equal to 0. The processed count below adds
            // NUMBERVALUE3 > 0, and the per-group list uses NUMBERVALUE3 = 0. For the same route
            // those two results together make up this total; for example, 10 scanned split into 7
            // processed and 3 remaining across the groups.
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, 0L);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try {
            String sqlStatement = "select count(1) "
                    + "  from ROUTETRANSACTION RT "
                    + " where RT.ROUTECONTROL_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE2 = ? "
                    + "   and RT.NUMBERVALUE3 > ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, 0L);
            stmt.setLong(index++, 0L);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public List<DTONumber> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTONumber> result = new ArrayList<DTONumber>();
        try {
            // Inner joins drop transactions whose inventory, product or group row is missing, so
            // the group counts can sum to less than the unprocessed part of the scanned total.
            String sqlStatement = "select PG.PRODUCTGROUP_ID, "
                    + "       PG.CODE, "
                    + "       count(1) "
                    + "  from ROUTETRANSACTION RT "
                    + "  join WEARERINVENTORY WI "
                    + "    on WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID "
                    + "  join PRODUCT P "
                    + "    on P.PRODUCT_ID = WI.PRODUCT_ID "
                    + "  join PRODUCTGROUP PG "
                    + "    on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
                    + " where RT.ROUTECONTROL_ID = ? "
                    + "   and RT.ROUTETRANSACTIONTYPE_ID = ? "
                    + "   and RT.NUMBERVALUE2 = ? "
                    + "   and RT.NUMBERVALUE3 = ? "
                    + " group by PG.PRODUCTGROUP_ID, PG.CODE "
                    + " order by PG.CODE ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, 804L);
            stmt.setLong(index++, 0L);
            stmt.setLong(index++, 0L);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTONumber dto = new DTONumber(rs.getLong(1));
                dto.setName(rs.getString(2));
                // The count is read as an int and becomes the group's number, with groups ordered
                // by code.
                dto.setNumber(rs.getInt(3));
                result.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
}
