package obvatia.bl.webservices.ra;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so the fields from the base class
 * (mobileDevice and the pd* handlers) are not shared between callers of another instance.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS
{

    /**
     * Applies route start (100) and route end (101) uploads from the device to each route's
     * RouteControl. Other type codes still load the route but change nothing. Any uncaught failure
     * is logged and rethrown as WebServicesException("999"), which stops the rest of the list;
     * routes already stored before the failure stay stored.
     */
    public void processRouteTransactions(List<TransactionDTO> allRouteTrans, String appVersion) throws ServerArchipelException, WebServicesException, Exception // process Route Transactions
    {
        // A null or empty list only logs a message and returns; nothing is thrown.
        if (allRouteTrans != null && allRouteTrans.size() > 0) {
            // msgError is set just before each risky step, so the log line in the outer catch
            // names the last step that was reached. It is never reset between items, so a failure
            // early in one item can report the text left by the item before it.
            String msgError = "";
            try {
                ListIterator routeTransIt = allRouteTrans.listIterator();

                writeMessage("START processing Route Transactions ");
                RouteControl rc = null;
                long routeControlID = -1;
                while (routeTransIt.hasNext()) {

                    TransactionDTO transDTO = (TransactionDTO) routeTransIt.next();
                    routeControlID = transDTO.getRouteID();
                    // A new RouteControl is built and loaded for every item, so two items for the
                    // same route each work on fresh data, and a later item sees what the earlier
                    // one stored.
                    rc = new RouteControl(routeControlID);
                    pdRouteControl.loadInfo(rc); // we need to make sure that have info        
                    // Stays true unless no existing RouteTransaction is found. It is reset on
                    // every item, so an update or create decision never carries over to the next
                    // transaction.
                    boolean updateRt = true;
                    switch (transDTO.getType()) {
                        case 100: // start route
                            writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_START_ROUTE transaction!");
                            rc.setStartTime(getTimeValue(transDTO.getLongDate1()));
                            rc.setStartMileage(transDTO.getDouble1());
                            // appVersion is only read for type 100. A null appVersion, or one
                            // whose first dot-separated part is not an integer, throws here, and
                            // the outer catch turns that into "999". For example, "3.12.0" gives
                            // the major version 3.
                            String[] parts = appVersion.split("\\.");
                            // The driving date is only replaced when the device sends one;
                            // otherwise the date already loaded for the route is kept.
                            if (transDTO.getLongDate2() != null) {
                                rc.setDrivingDate(ABSUtil.fromLongToDate(transDTO.getLongDate2()));
                            }

                            int majorVersionApp = Integer.parseInt(parts[0]);

                            rc.setRaandroidversion(majorVersionApp);
                            msgError = "Storing routecontrol error";

                            pdRouteControl.store(rc);

                            writeMessage("Store route: routecontrol ID =  " + routeControlID + " StartTime = " + rc.getStartTime() + " StartMileage = " + rc.getStartMileage());

                            // With the check-in screen on, the start is also recorded as a
                            // type-100 RouteTransaction. An existing one for this route is updated
                            // rather than duplicated, so resending the same start stays a single
                            // row.
                            if (useRouteCheckInScreen) {
                                RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(100, routeControlID);
                                if (rt == null) {
                                    rt = new RouteTransaction();
                                    updateRt = false;
                                }

                                rt.setRouteTransactionType(new RouteTransactionType(100L));
                                rt.setRouteControl(new RouteControl(routeControlID));
                                rt.setMobileDevice(mobileDevice);
                                rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                                rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                                rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                                rt.setApprovalStatus(1);
                                rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                                rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                                rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                                rt.setDoubleValue1(transDTO.getDouble1());

                                if (transDTO.getLongDate2() != null) {
                                    rt.setDateValue2(ABSUtil.fromLongToDate(transDTO.getLongDate2()));
                                }

                                // A failure to save the RouteTransaction is only logged. The
                                // RouteControl was already stored above, so the route start still
                                // counts.
                                try {
                                    if (updateRt) {
                                        pdRouteTransaction.store(rt);
                                    } else {
                                        pdRouteTransaction.create(rt);
                                    }

                                } catch (Exception ex) {
                                    writeError("Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_START_ROUTE transactiontype " + msgError, ex);
                                }
                            }

                            break;
                        case 101: // end route
                            writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_END_ROUTE transaction!");
                            // The return date set here is temporary; it is recomputed further down
                            // from the start time, the return time and the driving date.
                            rc.setReturnDate(ABSUtil.fromLongToDate(transDTO.getLongDate1()));
                            rc.setReturnTime(getTimeValue(transDTO.getLongDate1()));

                            rc.setEndMileage(transDTO.getDouble1());
                            if (transDTO.getDouble2() != null) {
                                rc.setExpenseparking(transDTO.getDouble2());
                            }

                            if (transDTO.getDouble3() != null) {
                                rc.setExpensetolls(transDTO.getDouble3());
                            }
                            if (transDTO.getDouble4() != null) {
                                rc.setExpensefuel(transDTO.getDouble4());
                            }
                            if (transDTO.getDouble5() != null) {
                                rc.setExpenserepair(transDTO.getDouble5());
                            }
                            if (transDTO.getDouble6() != null) {
                                rc.setExpensefood(transDTO.getDouble6());
                            }
                            if (transDTO.getDouble7() != null) {
                                rc.setExpenselodging(transDTO.getDouble7());
                            }
                            if (transDTO.getDouble8() != null) {
                                rc.setVoucherAmount(transDTO.getDouble8());
                            }

                            // A relief driver is only set when both long values are present and
                            // positive. long1 becomes the Employee ID and long2 the employee
                            // number.
                            if (transDTO.getLong2() != null && transDTO.getLong2() > 0 && transDTO.getLong1() != null && transDTO.getLong1() > 0) {
                                rc.setReliefDriver(true);
                                Employee e = new Employee(transDTO.getLong1());
                                e.setEmployeeNumber(transDTO.getLong2());
                                rc.setDriver(e);
                            }

                            msgError = "Truck Mileage was not updated on route import due an error !";
                            // Reads the truck and plant from the loaded route, so the route must
                            // already have both. The truck mileage is written before the route
                            // itself is stored, so a later failure can leave the truck updated
                            // while the route is not.
                            pdTruck.updateTruckMileage(rc.getTruck().getCode(), rc.getPlant().getID(), rc.getEndMileage());

                            // The return is the same day when the return time is at or after the
                            // start time; otherwise the route crossed midnight and returns the
                            // next day. For example, a start at 22:00 and a return at 02:00
                            // compare as greater than zero, so the return date becomes the driving
                            // date plus 1. With no return time, the next day is assumed.
                            if (rc.getReturnTime() != null) {
                                if (ABSUtil.compareTimes(rc.getStartTime(), rc.getReturnTime()) <= 0) {
                                    rc.setReturnDate(rc.getDrivingDate()); // same date!
                                } else // is the next day!!!!
                                {
                                    rc.setReturnDate(ABSUtil.getDatePlusDays(rc.getDrivingDate(), 1));
                                }
                            } else {
                                rc.setReturnDate(ABSUtil.getDatePlusDays(rc.getDrivingDate(), 1));
                            }

                            msgError = "Storing routecontrol error";
                            // Set before the store so that the end of the route and status 2 are
                            // saved together.
                            rc.setPocketPCStatus(2);
                            if (hasKNTModuleActive) {

                                boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());

                                // The flag is only computed when the KNT module is active;
                                // otherwise the loaded value is left as it is.
                                rc.setEmailStatusCNTUsageRPT((b) ? 1 : 0);
                            }
                            pdRouteControl.store(rc);

                            writeMessage("Stored route: routecontrol ID =  " + routeControlID + " ReturnTime = " + rc.getReturnTime() + " EndMileage = " + rc.getEndMileage());

                            msgError = "Process straight even exchage error ";
                            // Runs when settlement is off, or when it is on and PDA deliveries and
                            // pickups are enabled.
                            if (!getSettlementActive() || (getSettlementActive() && getPDADelPickUp()))
                            {
                                writeMessage("Start - Processing StraightEvenReturn/Deliveries and PickUps", 6);
                                // Any failure in the delivery and pickup processing is only
                                // logged, so the route stays ended and the check-in transaction
                                // below is still written.
                                try {
                                    ArrayList<DeliveryOrPickUp> srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1, -1, true, true, false, null, false);
                                    // The soil count lines have their update flag removed before
                                    // the update call, so that updateAllDeliveriesAndPickUps
                                    // leaves them out.
                                    removeUpdateFlagForSoilCountLines(srList);
                                    straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(rc, srList, true, false);
                                    straightEvenReturnProcessing.processDeliveriesAndPickUps(rc, srList, false);
                                    writeMessage("End - Processing StraightEvenReturn/Deliveries and PickUps", 6);
                                } catch (ServerArchipelException ex) {
                                    writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", ex);
                                } catch (Exception e) {
                                    writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", e);

                                }
                            }
                            // Same upsert as for the route start, but for type 101. The optional
                            // expense values are copied into double slots 2 to 8 in the same order
                            // as on the RouteControl.
                            if (useRouteCheckInScreen) {
                                RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(101, routeControlID);
                                if (rt == null) {
                                    rt = new RouteTransaction();
                                    updateRt = false;
                                }
                                rt.setRouteTransactionType(new RouteTransactionType(101L));
                                rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
                                rt.setMobileDevice(mobileDevice);
                                rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                                rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                                rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                                rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                                rt.setApprovalStatus(1);
                                rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                                rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                                rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                                rt.setDoubleValue1(transDTO.getDouble1());
                                if (transDTO.getDouble2() != null) {
                                    rt.setDoubleValue2(transDTO.getDouble2());
                                }
                                if (transDTO.getDouble3() != null) {
                                    rt.setDoubleValue3(transDTO.getDouble3());
                                }
                                if (transDTO.getDouble4() != null) {
                                    rt.setDoubleValue4(transDTO.getDouble4());
                                }
                                if (transDTO.getDouble5() != null) {
                                    rt.setDoubleValue5(transDTO.getDouble5());
                                }
                                if (transDTO.getDouble6() != null) {
                                    rt.setDoubleValue6(transDTO.getDouble6());
                                }
                                if (transDTO.getDouble7() != null) {
                                    rt.setDoubleValue7(transDTO.getDouble7());
                                }
                                if (transDTO.getDouble8() != null) {
                                    rt.setDoubleValue8(transDTO.getDouble8());
                                }

                                try {
                                    if (updateRt) {
                                        pdRouteTransaction.store(rt);
                                    } else {
                                        pdRouteTransaction.create(rt);
                                    }

                                } catch (Exception ex) {
                                    writeError("Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_END_ROUTE transactiontype " + msgError, ex);
                                }
                            }
                            break;
                    }

                }

            } // end try
            catch (RuntimeException re) {
                writeError("Error occurred on upload while processing Route Transactions. " + msgError, re);
                throw new WebServicesException("999");
            } catch (Exception e) {
                writeError("Error occurred on upload while processing Route Transactions. " + msgError, e);
                throw new WebServicesException("999");
            } finally {

                writeMessage("END processing Route Transactions");
            }
        } else {
            writeMessage("No Route Transactions found to import!");
        }

    } // end processRouteTransactions

    /**
     * Handles safety check (102) and remarks (103) uploads. Other type codes are ignored. Any
     * failure aborts the rest of the list and is reported as "999".
     */
    public void processRouteSafetyTransactions(List<TransactionDTO> allRouteSafetyTrans) throws ServerArchipelException, WebServicesException, Exception // process Safety per route Transactions
    {
        if (allRouteSafetyTrans != null && allRouteSafetyTrans.size() > 0) {
            String msgError = "";
            try {
                ListIterator routeTransIt = allRouteSafetyTrans.listIterator();
                TransactionDTO transDTO = null;

                writeMessage("START processing Safety per route Transactions ");
                RouteControl rc = null;
                long routeControlID = -1;
                boolean isOK = false;
                boolean isNeedsMaintaintenance = false;

                SelectionCriteria sc = null;

                while (routeTransIt.hasNext()) {

                    transDTO = (TransactionDTO) routeTransIt.next();
                    routeControlID = transDTO.getRouteID();
                    rc = new RouteControl(routeControlID);
                    pdRouteControl.loadInfo(rc); // we need to make sure that have info                     
                    switch (transDTO.getType()) {
                        case 102: // safety check
                            writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_SAFETY_CHECK transaction!");
                            String safetyCode = transDTO.getString1();
                            // string3 must not be null, or the equals call throws. "Y" means OK
                            // and "N" means needs maintenance; any other value writes nothing.
                            isOK = transDTO.getString3().equals("Y");
                            isNeedsMaintaintenance = transDTO.getString3().equals("N");
                            if (isOK || isNeedsMaintaintenance) {
                                sc = new SelectionCriteria();
                                // Finds the safety check rows for this check code on the route's
                                // plant and truck, so the route must have both loaded.
                                sc.addCondition("safetycheck_code", 1, safetyCode, 9);
                                sc.addCondition("plant", 1, rc.getPlant().getID(), 9);
                                sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
                                ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(sc);
                                if (safetyChecks != null && safetyChecks.size() > 0)
                                {
                                    Iterator it = safetyChecks.iterator();
                                    while (it.hasNext()) {
                                        SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it.next();
                                        // The last check date is the route's driving date, not the
                                        // time the upload arrives.
                                        sct.setLastCheckDate(rc.getDrivingDate());
                                        msgError = "Storing safety check per truck error ";
                                        pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(sct.getTruck().getID(), sct);

                                        // One history row is added per matching truck check on
                                        // every upload, so sending the same transaction twice
                                        // creates duplicate history rows.
                                        SafetyCheckHistory sch = new SafetyCheckHistory();
                                        sch.setCheckDate(rc.getDrivingDate());
                                        sch.setTruck(sct.getTruck());
                                        sch.setSafetyCheck(sct.getSafetyCheck());
                                        sch.setNeedsMaintenance(isNeedsMaintaintenance);
                                        msgError = "Creating safety check history error ";
                                        pdSafetyCheckHistory.create(sch);

                                    }
                                }
                            }

                            break;
                        case 103: // remarks
                            writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_REMARKS transaction!");

                            // Replaces any existing remarks; it does not append to them.
                            rc.setSafetyRemarks(transDTO.getString1());
                            msgError = "Storing routecontrol error ";
                            pdRouteControl.store(rc);
                            break;
                    }

                }

            } // end try
            catch (Exception e) {
                writeError("Error occurred on upload while processing Safety per route Transactions. " + msgError, e);
                throw new WebServicesException("999");
            } finally {

                writeMessage("END processing Safety per route Transactions");
            }
        } else {
            writeMessage("No Safety per route Transactions found to import!", 1);
        }

    }

    /**
     * Stores each stop transaction as a new RouteTransaction with process status 0, for later
     * processing. Nothing is updated, so resent items create duplicates. A failed create is only
     * logged, and the loop moves on to the next item.
     */
    private void storeStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException // process/store Stop Transactions
    {
        if (allStopTransDTO != null && allStopTransDTO.size() > 0) {
            try {
                ListIterator stopTransIt = allStopTransDTO.listIterator();
                TransactionDTO transDTO = null;

                writeMessage("START Storing Stop Transactions ");

                while (stopTransIt.hasNext()) {
                    transDTO = (TransactionDTO) stopTransIt.next();
                    RouteTransaction rt = new RouteTransaction();
                    // getType() must not be null here, or the unboxing throws and aborts the whole
                    // list.
                    rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType().intValue()));
                    rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
                    rt.setMobileDevice(mobileDevice);
                    if (transDTO.getStopID() != null) {
                        rt.setStop(new Stop(transDTO.getStopID()));
                    }
                    if (transDTO.getCustomerID() != null) {
                        rt.setCustomerLink(new CustomerLink(transDTO.getCustomerID()));
                    }

                    rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                    rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(transDTO.getCreationTimestamp()));
                    rt.setImportedTimestamp(new Timestamp(System.currentTimeMillis()));
                    rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                    rt.setApprovalStatus(1);
                    rt.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));
                    rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                    rt.setProcessStatus(0);

                    // A reason code of zero or below is treated as no reason code.
                    if (transDTO.getReasonCodeID() != null && transDTO.getReasonCodeID() > 0) {
                        rt.setReasonCode(new ReasonCode(transDTO.getReasonCodeID()));
                    }
                    if (transDTO.getLong1() != null) {
                        rt.setNumberValue1(transDTO.getLong1());
                    }
                    if (transDTO.getLong2() != null) {
                        rt.setNumberValue2(transDTO.getLong2());
                    }
                    if (transDTO.getLong3() != null) {
                        rt.setNumberValue3(transDTO.getLong3());
                    }
                    if (transDTO.getLong4() != null) {
                        rt.setNumberValue4(transDTO.getLong4());
                    }
                    if (transDTO.getLong5() != null) {
                        rt.setNumberValue5(transDTO.getLong5());
                    }
                    if (transDTO.getLong6() != null) {
                        rt.setNumberValue6(transDTO.getLong6());
                    }
                    if (transDTO.getLong7() != null) {
                        rt.setNumberValue7(transDTO.getLong7());
                    }
                    if (transDTO.getLong8() != null) {
                        rt.setNumberValue8(transDTO.getLong8());
                    }
                    if (transDTO.getLong9() != null) {
                        rt.setNumberValue9(transDTO.getLong9());
                    }
                    if (transDTO.getLong10() != null) {
                        rt.setNumberValue10(transDTO.getLong10());
                    }

                    // longDate1 to longDate3 are stored as dates, while longDate4 and longDate5
                    // are stored as times.
                    if (transDTO.getLongDate1() != null) {
                        rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate1())));
                    }
                    if (transDTO.getLongDate2() != null) {
                        rt.setDateValue2(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate2())));
                    }
                    if (transDTO.getLongDate3() != null) {
                        rt.setDateValue3(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(transDTO.getLongDate3())));
                    }
                    if (transDTO.getLongDate4() != null) {
                        rt.setDateValue4(ABSUtil.fromLongToTime(transDTO.getLongDate4()));
                    }
                    if (transDTO.getLongDate5() != null) {
                        rt.setDateValue5(ABSUtil.fromLongToTime(transDTO.getLongDate5()));
                    }

                    if (transDTO.getDouble1() != null) {
                        rt.setDoubleValue1(transDTO.getDouble1());
                    }
                    if (transDTO.getDouble2() != null) {
                        rt.setDoubleValue2(transDTO.getDouble2());
                    }
                    if (transDTO.getDouble3() != null) {
                        rt.setDoubleValue3(transDTO.getDouble3());
                    }
                    if (transDTO.getDouble4() != null) {
                        rt.setDoubleValue4(transDTO.getDouble4());
                    }
                    if (transDTO.getDouble5() != null) {
                        rt.setDoubleValue5(transDTO.getDouble5());
                    }
                    if (transDTO.getDouble6() != null) {
                        rt.setDoubleValue6(transDTO.getDouble6());
                    }
                    if (transDTO.getDouble7() != null) {
                        rt.setDoubleValue7(transDTO.getDouble7());
                    }
                    if (transDTO.getDouble8() != null) {
                        rt.setDoubleValue8(transDTO.getDouble8());
                    }
                    if (transDTO.getDouble9() != null) {
                        rt.setDoubleValue9(transDTO.getDouble9());
                    }
                    if (transDTO.getDouble10() != null) {
                        rt.setDoubleValue10(transDTO.getDouble10());
                    }

                    // The string values are copied as they are, nulls included, unlike the number
                    // and double values, which are only set when present.
                    rt.setStringValue1(transDTO.getString1());
                    rt.setStringValue2(transDTO.getString2());
                    rt.setStringValue3(transDTO.getString3());
                    rt.setStringValue4(transDTO.getString4());
                    rt.setStringValue5(transDTO.getString5());
                    rt.setStringValue6(transDTO.getString6());
                    rt.setStringValue7(transDTO.getString7());
                    rt.setStringValue8(transDTO.getString8());
                    rt.setStringValue9(transDTO.getString9());
                    rt.setStringValue10(transDTO.getString10());

                    // For types 200 to 202, the time part of longDate1 is written into dateValue4.
                    // This replaces any value that longDate4 set above.
                    if (transDTO.getType().intValue() >= 200 && transDTO.getType().intValue() <= 202) {
                        rt.setDateValue4(getTimeValue(transDTO.getLongDate1())); // store extra the time!
                    }
                    if (transDTO.getImageSignature() != null) {
                        // The signature must be standard Base64. Malformed input throws
                        // IllegalArgumentException outside the per-item catch, which aborts the
                        // whole list with "999".
                        byte[] myData = Base64.getDecoder().decode(transDTO.getImageSignature());
                        rt.setSignatureImage(myData);
                    }

                    try {
                        pdRouteTransaction.create(rt);
                    } catch (Exception ex) {
                        writeError("Error occurred while creating RouteTransaction for transactiontype " + transDTO.getType().intValue(), ex);
                    }

                }

            } // end try
            catch (RuntimeException re) {
                writeError("Error while Storing Stop Transactions", re);
                throw new WebServicesException("999");
            } catch (Exception e) {
                writeError("Error while Storing Stop Transactions", e);
                throw new WebServicesException("999");
            } finally {

                writeMessage("END Storing Stop Transactions ");
            }
        } else {
            writeMessage("No Stop Transactions found to import!");
        }

    }

}
