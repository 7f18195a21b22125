package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> implements IPDRouteTransaction {

    private IPDDistributionPoint pdDistributionPoint;

    private IPDDepartment pdDepartment;

    private IPDContractProduct pdContractProduct;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

    @Override
    public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(
            SelectionCriteria conditions) throws ServerArchipelException {
        ArrayList<RouteTransaction> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // This exception is caught below and passed to ExceptionHandlerServer like any other
            // failure. If that handler returns, the method returns null, not an empty list.
            if (conditions == null || conditions.getConditions() == null || conditions.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }

            con = Transaction.getConnection();

            StringBuilder sqlStatementStr = new StringBuilder();

            sqlStatementStr.append("select RT.ROUTETRANSACTION_ID, ");
            sqlStatementStr.append("       RTT.ROUTETRANSACTIONTYPE_ID, ");
            sqlStatementStr
                    .append(" nvl(").append(getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", " ? ")).append(", RTT.FACTORYDESCRIPTION) ,");
            sqlStatementStr.append(" \t    RTT.APPROVEMANUALLY_YN,");
            sqlStatementStr.append("       RT.PROCESSEDSTATUS,");
            sqlStatementStr.append("       S.STOP_ID, ");
            sqlStatementStr.append("       S.STOPNUMBER, ");
            sqlStatementStr.append("       C.CUSTOMER_ID, ");
            sqlStatementStr.append("       C.CUSTOMERNUMBER, ");
            sqlStatementStr.append("       C.NAME, ");
            sqlStatementStr.append("       RT.APPROVALSTATUS, ");
            sqlStatementStr.append("       RT.NUMBERVALUE1, ");
            sqlStatementStr.append("       RT.NUMBERVALUE2, ");
            sqlStatementStr.append("       RT.NUMBERVALUE3, ");
            sqlStatementStr.append("       RT.NUMBERVALUE4, ");
            sqlStatementStr.append("       RT.NUMBERVALUE5, ");
            sqlStatementStr.append("       RT.NUMBERVALUE6, ");
            sqlStatementStr.append("       RT.NUMBERVALUE7, ");
            sqlStatementStr.append("       RT.NUMBERVALUE8, ");
            sqlStatementStr.append("       RT.NUMBERVALUE9, ");
            sqlStatementStr.append("       RT.NUMBERVALUE10, ");
            sqlStatementStr.append("       RT.NUMBERVALUE11, ");
            sqlStatementStr.append("       RT.NUMBERVALUE12, ");
            sqlStatementStr.append("       RT.NUMBERVALUE13, ");
            sqlStatementStr.append("       RT.NUMBERVALUE14, ");
            sqlStatementStr.append("       RT.NUMBERVALUE15, ");
            sqlStatementStr.append("       RT.NUMBERVALUE16, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE1, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE2, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE3, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE4, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE5, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE6, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE7, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE8, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE9, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE10, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE11, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE12, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE13, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE14, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE15, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE16, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE17, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE18, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE19, ");
            sqlStatementStr.append("       RT.DOUBLEVALUE20, ");
            sqlStatementStr.append("       RT.STRINGVALUE1, ");
            sqlStatementStr.append("       RT.STRINGVALUE2, ");
            sqlStatementStr.append("       RT.STRINGVALUE3, ");
            sqlStatementStr.append("       RT.STRINGVALUE4, ");
            sqlStatementStr.append("       RT.STRINGVALUE5, ");
            sqlStatementStr.append("       RT.STRINGVALUE6, ");
            sqlStatementStr.append("       RT.STRINGVALUE7, ");
            sqlStatementStr.append("       RT.STRINGVALUE8, ");
            sqlStatementStr.append("       RT.STRINGVALUE9, ");
            sqlStatementStr.append("       RT.STRINGVALUE10, ");
            sqlStatementStr.append("       RT.DATEVALUE1, ");
            sqlStatementStr.append("       RT.SYSTEMUSER_ID, ");
            sqlStatementStr.append("       RT.TIMESTAMP, ");

            sqlStatementStr.append("\t\t\t\tGR.CODE, ");
            sqlStatementStr.append(getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? "));
            sqlStatementStr.append(", ");

            sqlStatementStr.append("\t\t\t\tLR.CODE, ");
            sqlStatementStr.append(getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID", "GAINLOSTREASON", " ? "));

            sqlStatementStr.append("    from ROUTETRANSACTION RT ");
            // NUMBERVALUE7 joins to the gain reason and NUMBERVALUE3 to the lost reason. Outer
            // joins keep rows that have no reason or no stop; the missing columns then read as
            // null or 0.
            sqlStatementStr.append("  left outer join GAINLOSTREASON GR on RT.NUMBERVALUE7 = GR.GAINLOSTREASON_ID ");
            sqlStatementStr.append("\t left outer join GAINLOSTREASON LR on RT.NUMBERVALUE3 = LR.GAINLOSTREASON_ID ");
            // The comma here switches from explicit joins to an implicit join. CUSTOMER and
            // ROUTETRANSACTIONTYPE are linked only through the where clause that follows.
            sqlStatementStr.append("  left outer join STOP S on RT.STOP_ID = S.STOP_ID,  ");
            sqlStatementStr.append("  CUSTOMER C, ROUTETRANSACTIONTYPE RTT");

            sqlStatementStr.append(" where RT.ROUTETRANSACTIONTYPE_ID = RTT.ROUTETRANSACTIONTYPE_ID ");
            sqlStatementStr.append("   and RTT.ROUTETRANSACTIONCATEGORY_ID =  ? ");
            sqlStatementStr.append("   and RT.CUSTOMER_LINK_ID = C.CUSTOMER_ID ");

            stmt = con.prepareStatement(sqlStatementStr.toString());
            // get generated where clause
            String sqlWhere = getSQLWhere(conditions);

            if (sqlWhere != null) {
                // The generated conditions are joined with AND after the fixed join and category
                // filters. sqlWhere must therefore be a bare condition, with no leading WHERE or
                // AND.
                sqlStatementStr = sqlStatementStr.append(new StringBuilder(" AND ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatementStr.toString());

            // Bind order follows the order of the ? marks in the text. The three language markers
            // come first: type description, gain reason description, then lost reason description,
            // all in the select list. The category marker in the where clause comes next. The
            // generated conditions then start at index 5.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // route transaction category
            stmt.setInt(idx++, 4);

            if (sqlWhere != null) {
                // idx is 5 here, so doBindVariables must number its markers from that position.
                doBindVariables(idx, stmt, conditions);
            }

            rs = stmt.executeQuery();
            RouteTransaction rt = null;
            // The list is created only after the query has run. Any earlier failure leaves ret
            // null.
            ret = new ArrayList<RouteTransaction>();
            while (rs.next()) {
                // Columns are read strictly by position. Every getter below must match the order
                // of the select list; adding a column anywhere in the select shifts every index
                // after it.
                idx = 1;
                rt = new RouteTransaction(rs.getLong(idx++));

                rt.setRouteTransactionType(new RouteTransactionType(rs.getLong(idx++)));
                // The type description is the text in the session language when one exists,
                // otherwise RTT.FACTORYDESCRIPTION, because of the nvl in the select.
                rt.getRouteTransactionType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                long routeTransactionTypeID = rt.getRouteTransactionType().getID();

                rt.getRouteTransactionType().setApproveManually_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                rt.setProcessStatus(rs.getInt(idx++));
                rt.setStop(new Stop(rs.getLong(idx++)));
                rt.getStop().setStopNumber(rs.getInt(idx++));
                // The customer comes from the CUSTOMER_LINK_ID join, not from the stop row. It is
                // attached to the stop even when the stop columns are null and the stop ID reads
                // as 0.
                rt.getStop().setCustomer(new Customer(rs.getLong(idx++)));
                rt.getStop().getCustomer().setNumber(rs.getLong(idx++));
                rt.getStop().getCustomer().setName(rs.getString(idx++));
                rt.setApprovalStatus(rs.getInt(idx++));
                rt.setNumberValue1(rs.getLong(idx++));
                rt.setNumberValue2(rs.getLong(idx++));
                rt.setNumberValue3(rs.getLong(idx++));
                ProductListPerCustomer plpc = null;
                // The lookup by type runs between reading NUMBERVALUE3 and NUMBERVALUE4, so it can
                // only use NumberValue1 to 3. Moving it below line 238 is fine, but it must not
                // use fields that have not been read yet.
                if (routeTransactionTypeID == 500L) {
                    ContractProduct contractProduct = new ContractProduct(rt.getNumberValue1());
                    pdContractProduct.loadInfo(contractProduct, false);
                    // For these rows plpc uses ID -1 and carries only the product and size of the
                    // contract product. It is not loaded from the database.
                    plpc = new ProductListPerCustomer(-1);
                    plpc.setProduct(contractProduct.getProduct());
                    plpc.setSizeDefinition(contractProduct.getSizeDefinition());
                } else if (routeTransactionTypeID == 505L) {
                    // NumberValue3 takes priority over NumberValue1. If both are 0 or less, plpc
                    // stays null for this type.
                    if (rt.getNumberValue3() > 0) {
                        plpc = pdProductListPerCustomer.loadPLPCminInfo(rt.getNumberValue3());
                    } else if (rt.getNumberValue1() > 0) {
                        ContractProduct contractProduct = new ContractProduct(rt.getNumberValue1());
                        pdContractProduct.loadInfo(contractProduct, false);
                        plpc = new ProductListPerCustomer(-1);
                        plpc.setProduct(contractProduct.getProduct());
                        plpc.setSizeDefinition(contractProduct.getSizeDefinition());
                    }
                } else if (routeTransactionTypeID == 504L
                        || routeTransactionTypeID == 501L) {
                    // For types 504 and 501 NumberValue1 is passed to loadPLPCminInfo. For type
                    // 505 it is NumberValue3.
                    plpc = pdProductListPerCustomer.loadPLPCminInfo(rt.getNumberValue1());
                } else if (routeTransactionTypeID == 507L
                        || routeTransactionTypeID == 506L) {
                    // For types 506 and 507 plpc is always created. It is left without product and
                    // size when no entry is found for NumberValue3.
                    ProductListPerDistributionPoint plpd =
                            pdProductListPerDistributionPoint.loadProductAndSizeForPLPD((rt.getNumberValue3()));
                    plpc = new ProductListPerCustomer(-1);
                    if (plpd != null) {
                        plpc.setProduct(plpd.getProduct());
                        plpc.setSizeDefinition(plpd.getSizeDefinition());
                    }
                }

                // get the distribution point
                if (routeTransactionTypeID == 505L
                        || routeTransactionTypeID == 507L) {
                    WearerInventory wearerInventory = new WearerInventory();
                    wearerInventory.setWearerEmployment(new WearerEmployment());
                    rt.setWearerInventory(wearerInventory);
                    DistributionPoint distributionPoint = new DistributionPoint(rt.getNumberValue2());
                    pdDistributionPoint.loadInfo(distributionPoint);
                    // The department is loaded into the object that the distribution point load
                    // produced, so the point must be loaded first.
                    pdDepartment.loadInfo(distributionPoint.getDepartment());
                    rt.getWearerInventory().getWearerEmployment().setDistributionPoint(distributionPoint);
                } else if (routeTransactionTypeID == 506L) {
                    WearerInventory wearerInventory = new WearerInventory();
                    wearerInventory.setWearerEmployment(new WearerEmployment());
                    rt.setWearerInventory(wearerInventory);
                    DistributionPoint distributionPoint = new DistributionPoint(rt.getNumberValue1());
                    pdDistributionPoint.loadInfo(distributionPoint);
                    pdDepartment.loadInfo(distributionPoint.getDepartment());
                    rt.getWearerInventory().getWearerEmployment().setDistributionPoint(distributionPoint);
                }
                // set product list per customer
                rt.setPlpc(plpc);
                rt.setNumberValue4(rs.getLong(idx++));
                rt.setNumberValue5(rs.getLong(idx++));
                rt.setNumberValue6(rs.getLong(idx++));
                rt.setNumberValue7(rs.getLong(idx++));
                rt.setNumberValue8(rs.getLong(idx++));
                rt.setNumberValue9(rs.getLong(idx++));
                rt.setNumberValue10(rs.getLong(idx++));
                rt.setNumberValue11(rs.getLong(idx++));
                rt.setNumberValue12(rs.getLong(idx++));
                rt.setNumberValue13(rs.getLong(idx++));
                rt.setNumberValue14(rs.getLong(idx++));
                rt.setNumberValue15(rs.getLong(idx++));
                rt.setNumberValue16(rs.getLong(idx++));
                rt.setDoubleValue1(rs.getDouble(idx++));
                rt.setDoubleValue2(rs.getDouble(idx++));
                rt.setDoubleValue3(rs.getDouble(idx++));
                rt.setDoubleValue4(rs.getDouble(idx++));
                rt.setDoubleValue5(rs.getDouble(idx++));
                rt.setDoubleValue6(rs.getDouble(idx++));
                rt.setDoubleValue7(rs.getDouble(idx++));
                rt.setDoubleValue8(rs.getDouble(idx++));
                rt.setDoubleValue9(rs.getDouble(idx++));
                rt.setDoubleValue10(rs.getDouble(idx++));
                rt.setDoubleValue11(rs.getDouble(idx++));
                rt.setDoubleValue12(rs.getDouble(idx++));
                rt.setDoubleValue13(rs.getDouble(idx++));
                rt.setDoubleValue14(rs.getDouble(idx++));
                rt.setDoubleValue15(rs.getDouble(idx++));
                rt.setDoubleValue16(rs.getDouble(idx++));
                rt.setDoubleValue17(rs.getDouble(idx++));
                rt.setDoubleValue18(rs.getDouble(idx++));
                rt.setDoubleValue19(rs.getDouble(idx++));
                rt.setDoubleValue20(rs.getDouble(idx++));
                rt.setStringValue1(rs.getString(idx++));
                rt.setStringValue2(rs.getString(idx++));
                rt.setStringValue3(rs.getString(idx++));
                rt.setStringValue4(rs.getString(idx++));
                rt.setStringValue5(rs.getString(idx++));
                rt.setStringValue6(rs.getString(idx++));
                rt.setStringValue7(rs.getString(idx++));
                rt.setStringValue8(rs.getString(idx++));
                rt.setStringValue9(rs.getString(idx++));
                rt.setStringValue10(rs.getString(idx++));
                rt.setDateValue1(rs.getDate(idx++));
                rt.setSystemUserID(rs.getLong(idx++));

                rt.setTimestamp(rs.getTimestamp(idx++));
                // A NUMBERVALUE7 of 0 also covers a SQL NULL, because getLong returns 0 for NULL.
                // In that case no gain reason is attached.
                if (rt.getNumberValue7() > 0
                        && (routeTransactionTypeID == 500L
                        || routeTransactionTypeID == 504L)) {
                    rt.setGainLostReason(new GainLostReason(rt.getNumberValue7()));
                    rt.getGainLostReason().setGainReason(true);
                    rt.getGainLostReason().setCode(rs.getString(idx++));
                    rt.getGainLostReason().addDescription(
                            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                }

                // This branch only runs for type 501, and the branch at 286 only for 500 and 504,
                // so at most one reason is read per row. Both reason pairs sit at the end of the
                // select list: gain code and description, then lost code and description.
                if (rt.getNumberValue3() > 0 && routeTransactionTypeID == 501L) {
                    // skip the gain reason columns
                    idx += 2;
                    rt.setGainLostReason(new GainLostReason(rt.getNumberValue3()));
                    rt.getGainLostReason().setLostReason(true);
                    rt.getGainLostReason().setCode(rs.getString(idx++));
                    rt.getGainLostReason().addDescription(
                            new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                }

                ret.add(rt);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                // Only the result set and statement are closed here. The connection obtained from
                // Transaction is not closed in this method.
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return ret;
    }

    @Override
    public void updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(
            RouteTransaction routetransaction) throws ServerArchipelException {
        // The connection is taken outside the try, so a failure here reaches the caller directly
        // and does not go to ExceptionHandlerServer.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // This copies NUMBERVALUE11 and NUMBERVALUE13 from the given transaction onto its
            // siblings. Siblings are rows of type 505 or 507 with the same route control,
            // NUMBERVALUE1, NUMBERVALUE2 and customer. The given row itself is excluded by ID.
            // Matching zero rows is not an error.
            String sqlStatement =
                    "UPDATE routetransaction rt\n" + "   SET rt.numbervalue11 = ?, rt.numbervalue13 = ?\n"
                            + " WHERE rt.routecontrol_id = ?\n" + "   AND rt.numbervalue1 = ?\n" + "   AND rt.numbervalue2 = ?\n"
                            + "   AND rt.customer_link_id = ?\n" + "   AND rt.routetransaction_id <> ?\n"
                            + "   AND rt.routetransactiontype_id in (505 , 507)\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routetransaction.getNumberValue11());
            stmt.setLong(index++, routetransaction.getNumberValue13());
            // The given transaction must have a route control, and a stop with a customer. A null
            // in any of these throws, and the exception goes to the handler.
            stmt.setLong(index++, routetransaction.getRouteControl().getID());
            stmt.setLong(index++, routetransaction.getNumberValue1());
            stmt.setLong(index++, routetransaction.getNumberValue2());
            stmt.setLong(index++, routetransaction.getStop().getCustomer().getID());
            stmt.setLong(index++, routetransaction.getID());
            // The number of updated rows is not checked.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
