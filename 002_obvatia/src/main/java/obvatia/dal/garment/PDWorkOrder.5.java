package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    private static class VisibleColumns {
        public boolean SHOWCOLUMNROUTE;
        public boolean SHOWCOLUMNPLANTDEPT;
        public boolean SHOWCOLUMNINVBU;
        public boolean SHOWCOLUMNSEVTEAM;
        public boolean SHOWCOLUMNTRUCK;
        public boolean SHOWCOLUMNREASONCODE;
        public boolean SHOWCOLUMNSTOCKROOM;
        public boolean SHOWCOLUMNPICKLISTACT;
        public boolean SHOWCOLUMNDRIVEREMPL;
        public boolean SHOWCOLUMNORDERPRIORITY;
        public boolean SHOWCOLUMNPICKLISTHIST;
    }

    /**
     * Loads the work order list for the Status Control grid.
     *
     * @param sc            selection criteria
     * @param onlyApproved  if false, the current user's profile is bound as an extra parameter
     * @return list of WorkOrder objects
     * @throws ServerArchipelException on error
     */
    @Override
    public ArrayList getCollectionForStatusControl(SelectionCriteria sc, boolean onlyApproved)
            throws ServerArchipelException {
        // Connection from the current transaction; only the statements and result set opened here
        // are closed in the finally block.
        Connection con = Transaction.getConnection();
        PreparedStatement stmtPopulateWOSC = null;
        PreparedStatement stmtDept = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            boolean hasAxapta = false;
            // Missing module information must not stop the grid from loading. Any failure counts
            // as "no Axapta module" and is only logged.
            try {
                hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
            } catch (Exception exc) {
                hasAxapta = false;
                ExceptionHandlerServer.handleWithLogOnly(exc, "");
            }

            // Reset before the statement is built, so no customer parameters are bound unless the
            // query builder sets a customer selection.
            setCustomerSelID(-1);
            // Passing "," leaves the string unwrapped, and the flags are derived from that bare
            // separator.
            VisibleColumns visibleColumns = getShowColumns(",");

            // Element 0 is the SQL text. Element 1, when present, is the extra WHERE part built
            // from the selection criteria.
            ArrayList rsList = getResultWO(sc, onlyApproved, visibleColumns, hasAxapta);
            String sqlStatement = (String) rsList.get(0);
            stmtPopulateWOSC = con.prepareStatement(sqlStatement);

            String sqlWhere = null;
            if (rsList != null && rsList.size() > 1) {
                sqlWhere = (String) rsList.get(1);
            }

            // Parameters are bound strictly by position. The order and count below must match the
            // placeholders getResultWO emitted for the same options, or the query binds values to
            // the wrong columns.
            int i = 1;
            stmtPopulateWOSC.setLong(i++, getSession().getCurrentLanguage().getID());
            stmtPopulateWOSC.setLong(i++, getSession().getCurrentLanguage().getID());

            // Retrieve options other than 0 and 2 use the business unit in two placeholders;
            // options 0 and 2 use it once.
            if (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) {
                stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
                stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            } else {
                stmtPopulateWOSC.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            }

            // Date select 1 means no date range, so the from/to placeholders exist only for other
            // values.
            if (getDateSelect() != 1) {
                stmtPopulateWOSC.setDate(i++, getDateFrom());
                stmtPopulateWOSC.setDate(i++, getDateTo());
            }
            // The profile placeholder exists only when approval is not restricted.
            if (!onlyApproved) {
                stmtPopulateWOSC.setLong(i++, getSession().getSysUserProfile().getID());
            }

            long customerSelID = getCustomerSelID();
            // A customer selection adds two placeholders for the same id; values of zero or below
            // add none.
            if (customerSelID > 0) {
                stmtPopulateWOSC.setLong(i++, customerSelID);
                stmtPopulateWOSC.setLong(i++, customerSelID);
            }

            // Criteria values are bound after all fixed parameters, starting at the current
            // position i.
            if (sqlWhere != null) {
                doBindVariables(i++, stmtPopulateWOSC, sc);
            }

            String sqlStatementDept = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, "
                    + "D.DEPARTMENT_LINK_ID,D.DEPARTMENTNUMBER,D.DESCRIPTION "
                    + "from CUSTOMER_LINK C,DEPARTMENT_LINK D, DISTRIBUTIONPOINT_LINK DP,WEAREREMPLOYMENT_LINK W where "
                    + "C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID AND  "
                    + "D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID AND "
                    + "DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID AND "
                    + "W.WEAREREMPLOYMENT_LINK_ID = ? ";

            stmtDept = con.prepareStatement(sqlStatementDept);
            rs = stmtPopulateWOSC.executeQuery();
            // The fetch size is only a capacity hint for the list, not a row count.
            al = new ArrayList(rs.getFetchSize());

            long existSubst = getExistSubst();

            while (rs.next()) {

                // construction of the bean
                int index = 1;
                // Columns are read through a running index. Every optional block below must
                // advance it by the same number of columns whether or not its value is null, so
                // that later reads stay aligned.
                long ID = rs.getLong(index++);

                WorkOrder workorder = new WorkOrder(ID);

                // Filter on substitutes: 1 keeps orders with substitutes, 2 keeps orders without
                if (existSubst != 0
                        && ((!(rs.getInt(index + 41) > 0) || existSubst != 1)
                        && (existSubst != 2 || rs.getInt(index + 41) > 0))) {
                    // The substitute count is read by offset at column 43 (index 2 + 41). With
                    // existSubst 1, rows with a count of 0 are dropped. With 2, rows with a count
                    // above 0 are dropped. With 0, nothing is dropped.
                    continue;
                }

                // Workorder fields without sub-level objects

                workorder.setWorkOrderNumber(rs.getLong(index++));
                workorder.setNeededDate(rs.getDate(index++));
                workorder.setExpectedCompleteDate(rs.getDate(index++));

                // Status
                Status s = new Status(rs.getLong(index++));
                // After the description, index is 7, so the status code comes from column 26 (7 +
                // 19), outside the sequential read.
                s.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
                s.setCode(rs.getString(index + 19));
                workorder.setStatus(s);

                // Route
                long routeId = rs.getLong(index++);
                // A null route id means the route number, description, day id and day description
                // columns are skipped together (4 columns).
                if (!rs.wasNull()) {
                    Route r = new Route(routeId);
                    r.setRouteNumber(rs.getInt(index++));
                    r.setDescription(rs.getString(index++));
                    Day d = new Day(rs.getLong(index++));
                    d.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(index++));
                    r.setDrivingDay(d);
                    workorder.setRoute(r);
                } else {
                    index += 4;
                }

                // Customer
                long customerId = rs.getLong(index++);
                if (!rs.wasNull()) {
                    Customer c = new Customer(customerId);
                    c.setNumber(rs.getLong(index++));
                    c.setName(rs.getString(index++));
                    workorder.setCustomer(c);
                } else {
                    // Without a customer, the number and name columns are skipped (2 columns).
                    index += 2;
                }

                // Wearer Employment
                long wearerEmploymentId = rs.getLong(index + 5);
                if (!rs.wasNull()) {
                    WearerEmployment we = new WearerEmployment(wearerEmploymentId);
                    Wearer wearer = new Wearer();
                    long wearerId = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wearer.setID(wearerId);
                        // The remark and inactive date are read by offset. The inactive date sits
                        // one column further when the Axapta line number column is present.
                        wearer.setRemark(rs.getString(index + 25));
                        if (hasAxapta) {
                            wearer.setDateInactive(rs.getDate(index + 62));
                        } else {
                            wearer.setDateInactive(rs.getDate(index + 61));
                        }
                    }
                    wearer.setWearerNumber(rs.getLong(index++));
                    wearer.setFullName(rs.getString(index++));
                    we.setWearer(wearer);
                    workorder.setWearerEmployment(we);

                    // Department of the wearer, its customer is used when the order has none
                    Department dep = getDepartment(workorder.getWearerEmployment().getID());

                    if (workorder.getCustomer() == null) {
                        workorder.setCustomer(dep.getCustomer());
                    }
                } else {
                    // Skips the wearer id, number and name (3 columns).
                    index += 3;
                }

                workorder.setSystemUserID(rs.getLong(index++));
                workorder.setTimestamp(rs.getTimestamp(index++));
                // This column is not mapped to the bean.
                index++;
                workorder.setLabelsPrinted("Y".equals(rs.getString(index++)));
                workorder.setPickListPrinted("Y".equals(rs.getString(index++)));
                workorder.setAllowPhasedDelivery("Y".equals(rs.getString(index++)));
                workorder.setEmblemPickListPrinted("Y".equals(rs.getString(index++)));
                workorder.setDeliverFrom(rs.getLong(index++));
                index++;
                workorder.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));

                // Uses equals on the fetched value, so these flag columns are expected never to be
                // null.
                workorder.setOrdered(rs.getString(index++).equals("Y"));
                workorder.setReferenceNumber(rs.getString(index++));
                workorder.setOrigin(rs.getInt(index++));
                workorder.setExistPurchaseOrder(rs.getInt(index++) > 0);

                workorder.getBusinessUnit().setCode(rs.getString(index++));

                // Dates
                workorder.setRequestDate(rs.getDate(index++));
                workorder.setEntryDate(rs.getDate(index++));
                workorder.setCompletionDate(rs.getDate(index++));
                workorder.setPickDate(rs.getDate(index++));
                // This overwrites the phased delivery flag set earlier from a different column.
                workorder.setAllowPhasedDelivery(rs.getString(index++).equals("Y"));
                workorder.setRemark(rs.getString(index++));

                workorder.setBillToCustomerRelated("Y".equals(rs.getString(index++)));
                workorder.setCustomerOwned("Y".equals(rs.getString(index++)));
                index++;
                workorder.setAvailability(rs.getInt(index++));
                workorder.setExistSubstitutes(rs.getInt(index++) > 0);
                workorder.setDirectInvoice(rs.getString(index++).equals("Y"));

                long invoiceBuId = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBuId));
                    workorder.getInvoiceBusinessUnit().setCode(rs.getString(index++));
                } else {
                    workorder.setInvoiceBusinessUnit(null);
                    index++;
                }

                long distributionPointId = rs.getLong(index++);

                if (!rs.wasNull()) {
                    workorder.setDistributionPoint(new DistributionPoint(distributionPointId));
                    workorder.getDistributionPoint().setDescription(rs.getString(index++));
                } else {
                    workorder.setDistributionPoint(null);
                    index++;
                }
                // The service team columns are consumed only when a customer exists (from the row
                // or from the wearer's department). Otherwise all three columns are skipped.
                if (workorder.getCustomer() != null) {
                    long serviceTeamId = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        workorder.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamId));
                        workorder.getCustomer().getServiceTeam().setCode(rs.getString(index++));
                        workorder.getCustomer().getServiceTeam().setDescription(rs.getString(index++));
                    } else {
                        index += 2;
                    }
                } else {
                    index += 3;
                }

                workorder.setAxaptaVKONr(rs.getString(index++));
                workorder.setExported(rs.getString(index++).equals("Y"));
                workorder.setExportDate(rs.getDate(index++));

                workorder.setSLADeliveryDate(rs.getDate(index++));
                workorder.setReasonCode(new ReasonCode(rs.getLong(index++)));
                workorder.getReasonCode().setCode(rs.getString(index++));
                workorder.getReasonCode().setInventoryTrigger(rs.getInt(index++));
                workorder.getReasonCode().addDescription(
                        new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));

                workorder.setStartRentFrom(rs.getInt(index++));
                workorder.setStartRentDate(rs.getDate(index++));

                // The line number column is present only when the Axapta module is active. Without
                // it, every following column shifts one position left.
                if (hasAxapta) {
                    workorder.setLineNumber(rs.getString(index++));
                } else {
                    workorder.setLineNumber("");
                }

                // A null plant department skips the code and description (2 columns).
                long idDept = rs.getLong(index++);
                if (rs.wasNull()) {
                    workorder.setPlantDepartment(null);
                    index += 2;
                } else {
                    PlantDepartment pld = new PlantDepartment(idDept);
                    pld.setCode(rs.getString(index++));
                    pld.setDescription(rs.getString(index++));
                    workorder.setPlantDepartment(pld);
                }

                workorder.setCreationUserID(rs.getLong(index++));
                workorder.setWebUserName(rs.getString(index++));
                workorder.setReplacement("Y".equals(rs.getString(index++)));
                workorder.setWorkOrderPrinted("Y".equals(rs.getString(index++)));

                // This distribution point belongs to the wearer employment, and it is attached
                // only when one was loaded.
                long dpId = rs.getLong(index++);
                if (!rs.wasNull()) {
                    DistributionPoint dp = new DistributionPoint(dpId);
                    Department d = new Department(rs.getLong(index++));
                    d.setNumber(rs.getLong(index++));
                    d.setDescription(rs.getString(index++));
                    dp.setDepartment(d);

                    if (workorder.getWearerEmployment() != null) {
                        workorder.getWearerEmployment().setDistributionPoint(dp);
                    }

                } else {
                    // Skip unused fields
                    index++;
                    index++;
                    index++;
                    if (!rs.wasNull()) {
                        Department d = new Department(rs.getLong(index++));
                        d.setNumber(rs.getLong(index++));
                        d.setDescription(rs.getString(index++));
                        if (workorder.getDistributionPoint() != null) {
                            workorder.getDistributionPoint().setDepartment(d);
                        }
                    }
                }

                // The Axapta line number column shifts the processing stock room by one
                long idProcessingStockRoom;
                if (hasAxapta) {
                    idProcessingStockRoom = rs.getLong(79);
                    index = 80;
                } else {
                    idProcessingStockRoom = rs.getLong(78);
                    index = 79;
                }
                // When there is no stock room, the five picking-registration flag columns are
                // skipped.
                if (!rs.wasNull()) {
                    StockRoom sr = new StockRoom(idProcessingStockRoom);
                    workorder.setProcessingStockRoom(sr);

                    sr.setRegisterPickingForWorkorder(rs.getString(index++).equals("Y"));
                    sr.setRegisterPickingForSalesNote(rs.getString(index++).equals("Y"));
                    sr.setRegisterPickingForGeneralPool(rs.getString(index++).equals("Y"));
                    sr.setRegisterPickingForCustomerPool(rs.getString(index++).equals("Y"));
                    sr.setRegisterPickingForStockDeliver(rs.getString(index++).equals("Y"));
                } else {
                    index += 5;
                }

                workorder.setDriverSales(rs.getString(index++).equals("Y"));

                long idDriverEmployee = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorder.setDriverEmployee(new Employee(idDriverEmployee));
                    workorder.getDriverEmployee().setEmployeeNumber(rs.getLong(index++));
                    workorder.getDriverEmployee().setName(rs.getString(index++));
                } else {
                    // Skips the employee number and name.
                    index += 2;
                }

                long idTruck = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorder.setTruck(new Truck(idTruck));
                    workorder.getTruck().setCode(rs.getString(index++));
                    workorder.getTruck().setDescription(rs.getString(index++));
                } else {
                    // Skips the truck code and description.
                    index += 2;
                }

                // The stock room code and name are read only when a processing stock room exists;
                // otherwise both columns are skipped.
                if (workorder.getProcessingStockRoom() != null) {
                    workorder.getProcessingStockRoom().setCode(rs.getString(index++));
                    workorder.getProcessingStockRoom().setName(rs.getString(index++));
                } else {
                    index++;
                    index++;
                }

                // Stop number
                int stopNr = rs.getInt(index++);
                // A null stop number is kept as null rather than 0.
                if (!rs.wasNull()) {
                    workorder.setStopNumber(stopNr);
                } else {
                    workorder.setStopNumber(null);
                }

                workorder.setActivePickListNumbers(rs.getString(index++));
                workorder.setHistoryPickListNumbers(rs.getString(index++));
                workorder.setWorkOrderPicked(rs.getString(index++).equals("Y"));

                // reservationTimestamp
                workorder.setReservationTimestamp(rs.getTimestamp(index++));
                workorder.setLastPrintedDate(rs.getDate(index++));
                workorder.setLastPrintedSystemUserID(rs.getLong(index++));
                workorder.setRanking(rs.getString(index++));

                workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(index++)));
                workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(index++)));

                // The managing business unit and its plant are read only for orders with a
                // processing stock room. Each absent level skips exactly its own columns: 4 with
                // no stock room, 3 with no business unit, 1 with no plant.
                if (workorder.getProcessingStockRoom() != null) {
                    long anID = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        BusinessUnit bu = new BusinessUnit(anID);
                        bu.setCode(rs.getString(index++));
                        anID = rs.getLong(index++);
                        if (!rs.wasNull()) {
                            Plant plant = new Plant(anID);
                            plant.setCode(rs.getString(index++));
                            bu.setPlant(plant);
                        } else {
                            index++;
                        }

                        workorder.getProcessingStockRoom().setManagedByBU(bu);
                    } else {
                        index++;
                        index++;
                        index++;
                    }
                } else {
                    index++;
                    index++;
                    index++;
                    index++;
                }

                //availabilityTimestamp
                workorder.setAvailabilityTimestamp(rs.getTimestamp(index++));

                // movedWearerEmploymentLinkID
                ID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(ID));
                    // wearer number, wearer name and customer number separated by '&'
                    String numberName = rs.getString(index++);
                    if (!rs.wasNull() && !numberName.isEmpty()) {
                        String[] result = numberName.split("&");
                        workorder.getMovedWearerEmploymentLink().setWearerNumber(Long.parseLong(result[0]));
                        workorder.getMovedWearerEmploymentLink().setWearerName(result[1]);
                        workorder.setMovedCustomerNumber(Long.parseLong(result[2]));
                    }
                } else {
                    // Skips the encoded number/name column.
                    index++;
                }

                //ORDERPRIORITY_ID
                ID = rs.getLong(index++);
                if (rs.wasNull()) {
                    workorder.setOrderPriority(null);
                } else {
                    workorder.setOrderPriority(new OrderPriority(ID));
                }
                // The five order priority detail columns are read only when a priority column is
                // visible in the grid. The query must select them under the same condition.
                if (visibleColumns.SHOWCOLUMNORDERPRIORITY) {
                    if (workorder.getOrderPriority() != null) {
                        workorder.getOrderPriority().setCode(rs.getString(index++));
                        workorder.getOrderPriority().setSequenceNumber(rs.getShort(index++));
                        workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(index++)));
                        workorder.getOrderPriority().setPriorityColor(rs.getString(index++));
                        workorder.getOrderPriority().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                    } else {
                        index++;
                        index++;
                        index++;
                        index++;
                        index++;
                    }
                }

                al.add(workorder);
            }

        } catch (SQLException e) {
            // Rows added before the failure are not returned through the normal path; handling is
            // left to the server exception handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close failures are reported but do not replace the returned list.
            try {
                DbUtils.close(rs);
                if (stmtPopulateWOSC != null) {
                    stmtPopulateWOSC.close();
                }
                if (stmtDept != null) {
                    stmtDept.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    /**
     * A non-empty selection is wrapped in separators, so "4,5" becomes ",4,5,". Each flag groups
     * the grid column numbers that need the same joined data.
     */
    private VisibleColumns getShowColumns(String visibleColumns) {
        if (!visibleColumns.equals(",")) {
            visibleColumns = new StringBuilder(",").append(visibleColumns).append(",").toString();
        }

        VisibleColumns result = new VisibleColumns();
        result.SHOWCOLUMNROUTE = isVisibleCol(visibleColumns, 4) || isVisibleCol(visibleColumns, 5) || isVisibleCol(visibleColumns, 6);

        result.SHOWCOLUMNPLANTDEPT = isVisibleCol(visibleColumns, 38) || isVisibleCol(visibleColumns, 39);
        result.SHOWCOLUMNINVBU = isVisibleCol(visibleColumns, 30);
        result.SHOWCOLUMNSEVTEAM = isVisibleCol(visibleColumns, 32) || isVisibleCol(visibleColumns, 33);
        // Columns 48 and 49 switch on both the truck and the stock room data.
        result.SHOWCOLUMNTRUCK = isVisibleCol(visibleColumns, 48) || isVisibleCol(visibleColumns, 49) || isVisibleCol(visibleColumns, 54) || isVisibleCol(visibleColumns, 55);
        result.SHOWCOLUMNREASONCODE = isVisibleCol(visibleColumns, 34) || isVisibleCol(visibleColumns, 35);
        result.SHOWCOLUMNSTOCKROOM = isVisibleCol(visibleColumns, 48) || isVisibleCol(visibleColumns, 49) || isVisibleCol(visibleColumns, 50) || isVisibleCol(visibleColumns, 51);
        result.SHOWCOLUMNPICKLISTACT = isVisibleCol(visibleColumns, 44);
        result.SHOWCOLUMNDRIVEREMPL = isVisibleCol(visibleColumns, 46) || isVisibleCol(visibleColumns, 52) || isVisibleCol(visibleColumns, 53);
        result.SHOWCOLUMNORDERPRIORITY = isVisibleCol(visibleColumns, 56) || isVisibleCol(visibleColumns, 57) || isVisibleCol(visibleColumns, 58) || isVisibleCol(visibleColumns, 59) || isVisibleCol(visibleColumns, 60);
        result.SHOWCOLUMNPICKLISTHIST = isVisibleCol(visibleColumns, 106);
        return result;
    }

}
