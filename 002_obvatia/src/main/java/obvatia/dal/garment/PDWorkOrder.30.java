package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unchecked")
final public class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    @Override
    public ArrayList<DTONumber> getWorkOrdersForPrintPickOrdersProcess(long plantID, Timestamp maxCreationTimestamp)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTONumber> data = null;

        try {
            String sqlStatement = 
                "SELECT w.workorder_id, w.workordernumber \n" + 
                "FROM workorder w, status s \n" + 
                "WHERE w.status_id = s.status_id \n" + 
                "      AND w.processingstockroom_id IN (SELECT sr.stockroom_id FROM businessunit bu, stockroom sr \n" + 
                "                                       WHERE sr.managedbybu_id = bu.businessunit_id AND bu.plant_id = ?) \n" + 
                "      AND w.origin <> ? AND w.origin <> ? \n" + 
                "      AND s.code IN (?, ?, ?, ?) AND s.statustype = ? \n" + 
                "      AND w.creationtimestamp <= ? \n" + 
                "      AND w.externalprinttimestamp IS NULL \n" + 
                "      AND (w.origin= ? or (? <> COALESCE( (SELECT cr.ranking FROM customer cu, customerranking cr \n" + 
                "                           WHERE cu.customer_id = w.customer_link_id AND cu.customerranking_id = cr.customerranking_id) \n" + 
                "                         , '-')) \n" + 
                "          ) \n" + 
                "ORDER BY w.workordernumber"; 
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Bind order must follow the placeholders in the SQL text: plant, the two excluded
            // origins, four status codes, status type, timestamp, the included origin and the
            // ranking to exclude.
            stmt.setLong(idx++, plantID);
            stmt.setInt(idx++, 7);
            stmt.setInt(idx++, 11);
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "05");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");
            stmt.setString(idx++, "WO");
            stmt.setTimestamp(idx++, maxCreationTimestamp);
            stmt.setInt(idx++, 6);
            stmt.setString(idx++, "ITM");
            rs = stmt.executeQuery();
            data = new ArrayList<>();
            while (rs.next()) {
                // The reset index is never read here; columns are read by fixed position.
                idx = 1;
                data.add(new DTONumber(rs.getLong(1),rs.getLong(2)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return data;
    }

    /**
     * @description:get picked locations for workorder
     * @param workOrderID: workOrder pk
     * @param origin: workOrder origin
     * @return ArrayList of picked stockroom location IDs (Long)
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getPickedLocationsForWorkOrder(long workOrderID, int origin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList locationList = null;

        try {
            String sqlStatement =
                    " SELECT PLLO.STOCKROOMLOCATION_ID  " +
                    " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINELOCATION PLLO  " +
                    " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID " +
                    "AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' AND PLO.BASELINETYPE = ? " +
                    "AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID AND PLLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID AND WOL.WORKORDER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, origin);
            stmt.setLong(2, workOrderID);
            rs = stmt.executeQuery();
            locationList = new ArrayList();
            while (rs.next()) {
                // The location id is read as a string and parsed, so a null column would make
                // Long.valueOf throw, and the handler would then be reached.
                locationList.add(Long.valueOf(rs.getString(1)));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return locationList;
    }

    /**
     * @description:load the work order data needed for a push order
     * @param workorderID: workOrder pk
     * @return WorkOrder, or null if not found
     * @throws ServerArchipelException
     */
    @Override
    public WorkOrder getWorkOrderForPushOrder(long workorderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "SELECT WO.WORKORDERNUMBER, WO.BUSINESSUNIT_ID, WO.PROCESSINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.ORDERINGSTOCKROOM_ID, WO.REASONCODE_ID, C.CUSTOMER_ID, WO.STATUS_ID, WO.EXPECTEDCOMPLETEDATE FROM WORKORDER WO, CUSTOMER C WHERE WO.CUSTOMER_LINK_ID=C.CUSTOMER_ID AND WO.WORKORDER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workorderID);
            rs = stmt.executeQuery();
            // Only the first row is used; with no matching row, or when the work order has no
            // customer because of the inner join, null is returned.
            if (rs.next()) {
                WorkOrder wo;
                int idx = 1;
                // Column reads below depend on the SELECT column order; adding a column means
                // moving every later read.
                wo = new WorkOrder(workorderID);
                wo.setWorkOrderNumber(rs.getLong(idx++));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                long idStock = rs.getLong(idx++);
                // wasNull must be checked right after getLong, since getLong returns 0 for SQL
                // NULL and 0 would otherwise become a stock room id.
                if (rs.wasNull()) {
                    wo.setProcessingStockRoom(null);
                } else {
                    wo.setProcessingStockRoom(new StockRoom(idStock));
                }
                wo.setCustomer(new Customer());
                wo.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                idStock = rs.getLong(idx++);
                // Unlike the processing stock room, a null ordering stock room simply leaves the
                // customer's field unset.
                if (!rs.wasNull()) {
                    wo.getCustomer().setOrderingStockRoom(new StockRoom(idStock));
                }
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.getCustomer().setID(rs.getLong(idx++));
                wo.setStatus(new Status(rs.getLong(idx++)));
                wo.setExpectedCompleteDate(rs.getDate(idx++));

                return wo;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return null;
    }

    @Override
    public long getCustomerNumberForWO(long workOrderID) throws ServerArchipelException {
        long customerNo = -1;
        SelectionCriteria sc;
        String sqlString =
                " SELECT C.CUSTOMERNUMBER FROM WORKORDER WO, CUSTOMER C WHERE WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";

        sc = new SelectionCriteria();

        sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workOrderID), 9);

        // The customer number passes through an int conversion, so values beyond the int range are
        // not kept as long.
        customerNo = ABSUtil.toInt(
                this.selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),-1);
        return customerNo;
    }
    
    /**
     * Any failure while asking the application server is swallowed and treated as the module being
     * absent.
     */
    public boolean hasInternalCalc(){
        boolean hasInternalCalc = false;    
            try {
                    hasInternalCalc = obvatia.bl.session.AppServer
                                    .getInstance().hasModule("INTERNALCALC");
            } catch (Exception ex) {

                    hasInternalCalc = false;
            }
            return hasInternalCalc;
    }
    
    /**
     * @Description: the method check if PickList was already created for given workOrder
     * @param: woID (a number representing given workOrder)
     * @return: TRUE if exists a pickList for given workOrder
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean pickListCreatedForWorkOrder(long woID) throws ServerArchipelException {
        long picklistNumber = -1;
        SelectionCriteria sc;
        // Pick list lines match only when their base line type equals the work order's own origin.
        String sqlString =
                "select (SELECT MAX(PL.PICKLISTNUMBER) " +
                        "          FROM PICKLIST           PL, " +
                        "                PICKLISTLINE       PLL, " +
                        "                PICKLISTLINEORIGIN PLO, " +
                        "                WORKORDERLINE      WOL " +
                        "          WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID " +
                        "            AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
                        "            AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' " +
                        "            AND PLO.BASELINETYPE = A.ORIGIN " +
                        "            AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
                        "            AND WOL.WORKORDER_ID = A.WORKORDER_ID) " +
                        "   from workorder a " +
                        "  where 1 = 1  ";

        sc = new SelectionCriteria();

        // The outer query always returns at most one row because it is filtered to a single work
        // order id.
        sc.addCondition("A.WORKORDER_ID", 1, Long.valueOf(woID), 9);

        picklistNumber = ABSUtil.toInt(
            this.selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),-1);
        // A pick list number of 0 is treated the same as no pick list.
        if (picklistNumber > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isWOBillToCustomerRelated(long woLineID) throws ServerArchipelException {
        String billToCustomerRelated = null;
        String sqlString =
                " SELECT WO.BILLTOCUSTOMERRELATED FROM WORKORDERLINE WOL, WORKORDER WO " +
                        " WHERE WO.WORKORDER_ID=WOL.WORKORDER_ID ";

        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("WOL.WORKORDERLINE_ID", 1, Long.valueOf(woLineID), 9);
        billToCustomerRelated = (String) this.selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);

        // Only the exact value "Y" counts as related; null, lowercase or any other value yields
        // false.
        return "Y".equals(billToCustomerRelated);
    }

    /**
     * @Description: the method check if given work order has at least one
     *               WOL whose product's fulfillment group is 1 or 3 and at least
     *               one WOL with an emblem whose attachment is done by 2
     * @param: workorder_id (work order pk)
     * @return: true if both conditions are met
     */
    @Override
    public boolean hasEmblemAttachedAC(long workorder_id) throws ServerArchipelException {

        boolean ret = false;

        SelectionCriteria sc;
        String sqlStatement =
                " SELECT count(*) " +
                        " FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU " +
                        " WHERE WO.REASONCODE_ID = RC.REASONCODE_ID AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                        "   AND EXISTS (SELECT 1 " +
                        "   FROM WORKORDERLINE WOL " +
                        "  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
                        "    AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP " +
                        "                    FROM PLANTPRODUCTSETTINGS PPS " +
                        "                   WHERE PPS.PLANT_ID = BU.PLANT_ID " +
                        "                     AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID), " +
                        "                  (SELECT P.FULFILLMENTGROUP " +
                        "                     FROM PRODUCT P " +
                        "                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID)) IN (1, 3) ) )";

        sqlStatement +=
                "  AND EXISTS (SELECT 1 " +
                        "   FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE " +
                        "  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
                        "    AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
                        "    AND WOLE.ATTACHMENTBY = 2)";

        sc = new SelectionCriteria();

        sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workorder_id), 9);

        // A null count or failed conversion defaults to 0, giving false.
        ret = ABSUtil.toInt(this.selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc),0) > 0;

        return ret;
    }

    @Override
    public void updateWorkOrderTransportCostAndWeight(long woID, double weight, double transportCost)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "update WORKORDER " +
                            "set THEORETICALWEIGHT = ?, " +
                            "TRANSPORTCOSTS = ? " +
                            "where WORKORDER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDouble(idx++, weight);
            stmt.setDouble(idx++, transportCost);

            stmt.setLong(idx++, woID);

            // No check is made on the update count, so a missing work order id is silently
            // ignored.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    private boolean hasWEBOrderSupervisorApproval(){
        boolean hasWEBOrderSupervisorApproval = false;
        
        try {
                hasWEBOrderSupervisorApproval = AppServer.getInstance()
                                .hasModule("WEBORDERSUPERVISORAPPROVAL");
        } catch (Exception ex) {
                // Unlike hasInternalCalc, failures here are logged before the module is treated as
                // absent.
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        
        return hasWEBOrderSupervisorApproval;
    }
    
    @Override
    public void updateApprovedByCustomer(ArrayList woIDs, long webUSerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String webUserName = null;
        
        try {
            // Returns before building SQL, because an empty list would leave no placeholders and
            // substring would run on an empty builder.
            if (woIDs == null || woIDs.isEmpty())
                return;
            if (webUSerID > 0) {
                WEBUser webUser = new WEBUser(webUSerID);
                this.genericLoadInfo(webUser);
                webUserName = webUser.getLoginName();
            }
            StringBuilder woList = new StringBuilder();
            for (Iterator it = woIDs.iterator(); it.hasNext();) {
                // Null entries get no placeholder, yet the bind loop below binds every entry, so
                // counts agree only when the list holds no nulls.
                if (it.next() != null)
                    woList.append(" ?, ");
            }
            // Strips the trailing ", " so that three ids give " ?,  ?,  ?" inside IN ( ).
            String list = woList.substring(0, woList.length() - 2);
            // The approval user and date columns are only written when the supervisor approval
            // module is active.
            String sqlStatement =
                    new StringBuilder("update workorder w set w.approvedbycustomer = ? ")
                            .append(hasWEBOrderSupervisorApproval() ? 
                                            ", w.weborderapprovaluser = ?, w.weborderapprovaldate = ? " : "")
                            .append(" where w.workorder_id in ( ")
                            .append(list)
                            .append(" )").toString();         
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, 2);
            // The module check is repeated and must give the same answer as when building the SQL,
            // or the bind positions shift.
            if(hasWEBOrderSupervisorApproval()){
                // webUserName stays null when webUSerID is not positive, so a null user is stored
                // in that case.
                stmt.setString(idx++, webUserName);
                stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            }
            for (int i = 0; i < woIDs.size(); i++) {
                // Ids are bound as int through their string form, so values beyond the int range
                // throw a NumberFormatException.
                stmt.setInt(idx++, Integer.parseInt(woIDs.get(i).toString()));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    private boolean hasTrade(){
        boolean hasTrade = false;
        try {
            hasTrade = obvatia.bl.session.AppServer.getInstance()
                    .hasModule("TRADE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,"");
        }
        
        return hasTrade;
    }
    
    /**
     * @Description: this method loads the work order number of the given
     *               work order from DataBase
     * @param wo
     * @throws ServerArchipelException
     */
    @Override
    public void loadWorkOrderMinimalInfo(WorkOrder wo) throws ServerArchipelException {
        String sqlStatement =
                "select wo.workordernumber\n" +
                        "from workorder wo\n" +
                        "where wo.workorder_id = ? ";
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wo.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                wo.setWorkOrderNumber(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public void updateWorkOrdersPickingPool(SelectionCriteria sc, int addedToPickingPool) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement =
                    new StringBuilder("update workorder a set a.addedtoitempickingpool = ? ")
                    .append(addedToPickingPool == 0
                    ? ", a.delfrompickingpooluser_id = ?, a.delfrompickingpooltimestamp = ? "
                    : ", a.addtopickingpooluser_id = ?, a.addtopickingpooltimestamp = ? ")
                            .append("where ").toString();
            // The statement ends in "where ", so a null where clause leaves invalid SQL and the
            // update fails.
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement += sqlWhere;            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, addedToPickingPool);
            stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            if (sqlWhere != null) {
                // Criteria bind from the fourth position, after the flag, user id and timestamp.
                this.doBindVariables(idx, stmt, sc);                
            }
            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    @Override
    public long getOrderedQty(long productId, long sizeDefinitionId, long srOrBuId, int qgPriority, long uiId) 
            throws ServerArchipelException {
        // Open quantity per line is ordered minus cancelled minus filled; for example 10 ordered,
        // 2 cancelled and 3 filled leaves 5.
        String statement = "select sum(wol.quantityordered - wol.quantitycancelled - wol.quantityfilled)"
                + "   from workorder     wo,"
                + "        workorderline wol,"
                + "        status        s,"
                + ((uiId > 0) ? " uniqueitem ui, " : "")
                + "       qualitygrade  qg "
                + " where wo.workorder_id = wol.workorder_id "
                + ((uiId > 0) ? "and wol.product_link_id = ui.product_id and wol.sizedefinition_link_id = ui.sizedefinition_id and ui.uniqueitem_id = ? "
                : " and wol.product_link_id = ? and wol.sizedefinition_link_id = ? ")
                + "   and wol.requestedgrade_id = qg.qualitygrade_id "
                + "   and qg.priority <= ? "
                + ((uiId > 0) ? "   and wo.processingstockroom_id = ? "
                : "   and wo.businessunit_id in (select ssbu.businessunit_id from stockroom sr, stockroomsservicingbu ssbu where sr.stockroom_id = ssbu.stockroom_id and sr.managedbybu_id = ?) ")
                + "   and wo.status_id = s.status_id "
                + "   and s.code in (?, ?, ?, ?) "
                + ((uiId > 0) ? "   and (ui.relatedcustomer_id is null or ui.relatedcustomer_id = wo.customer_link_id) "
                : "");
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long qty = 0;
        try {
            stmt = conn.prepareStatement(statement);
            int idx = 1;
            if (uiId > 0) {
                stmt.setLong(idx++, uiId);
            } else {
                stmt.setLong(idx++, productId);
                stmt.setLong(idx++, sizeDefinitionId);
            }
            // Only lines requesting a grade with priority up to qgPriority are summed.
            stmt.setInt(idx++, qgPriority);
            stmt.setLong(idx++, srOrBuId);
            // work order status codes
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "15");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");
            rs = stmt.executeQuery();
            if (rs.next()) {
                // SUM over no rows gives NULL, which getLong returns as 0.
                qty = rs.getLong(1);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return qty;
    }
    
    @Override
    public long getOrderedQtyByReservation(long productId, long sizeDefinitionId, long stockroomId,
            int qualityGradePriority, long uniqueItemId) 
            throws ServerArchipelException {
        // Sums both unique reservation columns for grades up to the given priority; for example 4
        // and 1 reserved gives 5.
        String statement = "select sum(srg.qtyuniquereserved + srg.qtyuniquewiithmodifreserved)\n"
                + "  from stockreservationpergrade srg,\n"
                + "       stockdefinitionperitem   sdi,\n"
                + ((uniqueItemId > 0) ? ("       uniqueitem               ui,\n") : "")
                + "       qualitygrade             qg\n"
                + " " + "where "
                + ((uniqueItemId > 0) ? ("ui.uniqueitem_id = ? and\n") : "")
                + "   sdi.stockroom_id = ?\n"
                + "   and sdi.product_id = "
                + ((uniqueItemId > 0) ? "ui.product_id\n" : "?\n")
                + "   and sdi.sizedefinition_id = "
                + ((uniqueItemId > 0) ? "ui.sizedefinition_id\n" : "?\n")
                + "   and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id\n"
                + "   and qg.priority <= ?\n"
                + "   and srg.qualitygrade_id = qg.qualitygrade_id";
        Connection connection = Transaction.getConnection();
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        long quantity = 0;
        try {
            preparedStatement = connection.prepareStatement(statement);
            int index = 1;
            // The unique item placeholder comes before the stock room in the SQL, so it is bound
            // first.
            if (uniqueItemId > 0) {
                preparedStatement.setLong(index ++, uniqueItemId);
            }
            preparedStatement.setLong(index ++, stockroomId);
            // Product and size are bound only without a unique item, since they are then taken
            // from the item row.
            if (uniqueItemId <= 0) {
                preparedStatement.setLong(index ++, productId);
                preparedStatement.setLong(index ++, sizeDefinitionId);
            }
            preparedStatement.setInt(index ++, qualityGradePriority);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                quantity = resultSet.getLong(1);
            }
        } catch (SQLException sqlException) {
            ExceptionHandlerServer.handle(sqlException);
        } finally {
            // Resources are closed by hand here; a failure while closing is also sent to the
            // exception handler.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception exception) {
                ExceptionHandlerServer.handle(exception);
            }
        }
        return quantity;
    }

}
