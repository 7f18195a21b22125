package obvatia.bl.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope: each injection gets its own instance, because the run keeps per-run state in
 * fields (the flags, dvToBeUpdated, the loaded statuses and defPlantDepart).
 */
@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

   ABSResourceBundle res;

   /**
    * The session is captured when the instance is constructed, so an instance has to be used in
    * the session that created it.
    */
   private Session session = AppServer.getCurrentSession();

   private DeliveryService deliveryService;
   private BillingService billingService;

   private Status genPackingNoteStatus;
   private Status prePackingNoteStatus;

   private IPDCustomer pdCustomer;
   private IPDDepartment pdDepartment;
   private IPDDistributionPoint pdDistributionPoint;
   private IPDNonBusinessDay pdNonBusinessDay;
   private IPDStandardDelivery pdStandardDelivery;
   private IPDPackingNote pdPackingNote;
   private IPDPlantDepartment pdPlantDepartment;
   private IPDRoute pdRoute;
   private IPDRouteStop pdRouteStop;
   private IPDStop pdStop;
   private IPDRouteControl pdRouteControl;
   private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
   private IPDLanguage pdLanguage;

   private boolean createRouteControl;
   private boolean isCalledFromDeliveryVarForm;
   private boolean hasBagTags;
   private boolean hasExtraBags;
   private boolean generatePrePackingNotes;
   private boolean isRouteObligated;

   private ArrayList<String> dvToBeUpdated;
   private PlantDepartment defPlantDepart;

   /**
    * Holds a date together with the close status of the department on that day.
    * buildHelperDatesPerDepartment builds a list of these, and the list is passed to
    * processStandardDelivery.
    */
   public static class HelperDay {
      public Date date;
      public int closeStatus;

      HelperDay(Date date, int closeStatus) {
         this.date = date;
         this.closeStatus = closeStatus;
      }
   }

   /**
    * Generate packing notes (complete process)
    *
    * @param pl CallbackObject
    * @param businessUnitID long
    * @param dvs ArrayList
    * @param deliveryDate Date
    * @param productionDate Date
    * @param packDeadlineDate Time
    * @param isCalledFromDeliveryVarForm boolean (used when process is call from the Delivery Variant form)
    * @param dialogcode String
    * @param isCalledFromPDA boolean
    * @param deliveriesType int
    * @param reference String
    * @param ssRestrictGeneratePN int
    * @param generatePackingNotesForRouteInProgress
    * @param pnRemark
    * @param dnRemark
    * @param minPackingDepartmentCode
    * @param maxPackingDepartmentCode
    * @param fromExchangeCart
    * @param isSplitByReference
    * @return ArrayList
    * @throws ServerArchipelException
    */
   @SuppressWarnings("unchecked")
   public ArrayList<PackingNote> generatePackingNotes(CallbackObject pl, long businessUnitID,
                                                      ArrayList<DistributionPoint> dvs, Date deliveryDate, Date productionDate, Time packDeadlineDate,
                                                      boolean isCalledFromDeliveryVarForm, String dialogcode, boolean isCalledFromPDA, int deliveriesType,
                                                      String reference, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress,
                                                      String pnRemark, String dnRemark, String minPackingDepartmentCode,
                                                      String maxPackingDepartmentCode, boolean fromExchangeCart, boolean isSplitByReference)
         throws ServerArchipelException {

      // A null list returns null before anything is locked or started, so the finally block never
      // runs for this case.
      if (dvs == null) {
         return null;
      }

      this.isCalledFromDeliveryVarForm = isCalledFromDeliveryVarForm;
      // A fresh list is created on every run. The finally block hands it to
      // updateProcessedDVNotOnPN, even when the run fails or is cancelled.
      this.dvToBeUpdated = new ArrayList<>();
      BusinessUnit processBU = new BusinessUnit(businessUnitID);
      ProxyCallbackProgressListenerWithLogger proxyPL = null;
      if (pl != null) {
         // Progress and logging are optional. Every later message is guarded by proxyPL != null,
         // so a null pl runs the process silently.
         proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogcode, "GeneratePackingNotes", session, true);
      }

      ArrayList<PackingNote> arrayPackNotes = new ArrayList<>();
      // The per-customer bag tag table is reset before the loop. processExtraBagTags reads it once
      // at the end, after all distribution points are done.
      pdPackingNote.setBtCreatedPerCust(new Hashtable<>());
      try {
         // The SEQ_DELIVERYNOTE sequence is locked for the current business unit for the whole
         // run. The finally block is the only place that unlocks it, so every exit path from here
         // must pass through it.
         PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
         if (proxyPL != null) {
            proxyPL.startProcess();
         }

         genPackingNoteStatus = deliveryService.getStatus("PN", "10");
         if (generatePrePackingNotes) {
            prePackingNoteStatus = deliveryService.getStatus("PN", "60");
         }
         // With an empty list and no listener, the method does not return here. It goes on with
         // zero iterations and returns an empty list.
         if (dvs.isEmpty() && proxyPL != null) {
            proxyPL.setWarningMessage(res.getString("No_departements/distributionPoints_active"));
            return null;
         }

         ArrayList<HelperDay> helperDates = new ArrayList<HelperDay>();
         boolean isFirstDeliveryOfWeek = true;
         boolean isLastDeliveryOfWeek = true;

         if (proxyPL != null) {
            proxyPL.setNoOfUnitsBar(dvs.size());
         }

         if (generatePrePackingNotes) {
            // This calls pl directly, not proxyPL. It depends on pl being non-null whenever
            // generatePrePackingNotes is set.
            pl.setMessage(res.getString("GeneratePrePackingNotes"));
         }

         boolean daysPriorToDeltoGenPacN = getDaysPriorToDeltoGenPacN();

         defPlantDepart = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit()
                 .getPlant().getID());

         for (DistributionPoint dp : dvs) {
            pdDistributionPoint.loadInfo(dp);
            // Each remark and end date is read and written back unchanged, so the distribution
            // point ends up with the same values it had.
            if (isCalledFromDeliveryVarForm) {
               String txtRemarkOnPN = dp.getRemarkOnPackingNote();
               Date dateRemarkPN = dp.getPackRemarkEndDate();
               String txtRemarkOnDN = dp.getRemarkOnDeliveryNote();
               Date dateRemarkDN = dp.getDeliverRemarkEndDate();
               dp.setRemarkOnPackingNote(txtRemarkOnPN);
               dp.setPackRemarkEndDate(dateRemarkPN);
               dp.setRemarkOnDeliveryNote(txtRemarkOnDN);
               dp.setDeliverRemarkEndDate(dateRemarkDN);
            }

            pdDepartment.loadInfo(dp.getDepartment());
            pdCustomer.loadInfo(dp.getDepartment().getCustomer());
            pdLanguage.loadInfo(dp.getDepartment().getCustomer().getLanguage());
            if (proxyPL != null) {
               proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("Processing_Customer"))).append(" ")
                       .append(dp.getDepartment().getCustomer().getNumber()).toString());
            }
            PackingNote bulkPackingNote = null;

            // A bulk-delivery customer is only skipped when a listener is present. Without
            // proxyPL, this condition is false and processing continues.
            if (dp.getDepartment().getCustomer().isBulkDelivery() &&
                    !dp.getDepartment().isExcludeFromBulkDelivery() && proxyPL != null) { //if is not excluded from bulk => don't generate packing note
               proxyPL.setErrorMessage(new StringBuilder("\t").append(res.getString("msgBulkDelivery"))
                       .toString());
               continue;
            }

            StandardDelivery stdDelivery =
                    pdStandardDelivery.getDeliveryStandard(dp.getID(), (byte) 1,
                            true);
            // Distribution points without a standard delivery are skipped silently, and the
            // progress bar is not incremented for them.
            if (stdDelivery == null) { //has no standard delivery (continue with next department
               continue;
            }
            if (daysPriorToDeltoGenPacN) {
               if (isStandardDeliveryDaysPriorDelayed(proxyPL, deliveryDate, stdDelivery)) {
                  continue;
               }
            }
            stdDelivery.setDistributionPoint(dp);

            // depOK is always true at this point, so the branch below never runs. The real check
            // is checkNonBusinessDays.
            boolean depOK = true;
            if (!depOK && proxyPL != null) { //department is not delivered (continue for the next department)
               proxyPL.setMessage(new StringBuilder("\t").append(res.getString("Processing_Department"))
                       .append(" ").append(stdDelivery.getDistributionPoint().getDepartment().getNumber())
                       .append(": Not delivered").toString());
               continue;
            }

            //Check department's non business days before the delivery date
            NonBusinessDay nbd =
                    pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery.getDistributionPoint()
                            .getDepartment(), deliveryDate);
            depOK = checkNonBusinessDays(stdDelivery, nbd);
            if (depOK) {

               // Helper dates are only rebuilt for standard quantity definition 2. In every other
               // case the list from the previous distribution point is kept, which starts out
               // empty.
               if (dp.getDepartment().getCustomer().getStandardQtyDefinition() == 2) {
                  helperDates = PackingNoteGenerator
                        .buildHelperDatesPerDepartment(deliveryDate, stdDelivery.getDistributionPoint().getDepartment(), nbd,
                              pdNonBusinessDay);
               }

               isFirstDeliveryOfWeek =
                       isFirstDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint()
                               .getDepartment());
               isLastDeliveryOfWeek =
                       isLastDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint()
                               .getDepartment());

               //determine route control for the packing note - begin
               long customerID = dp.getDepartment().getCustomer().getID();
               long deliveryPointID = dp.getDeliveryPoint().getID();
               RouteStop routeStop = null;

               int day = 0;
               int week = 0;
               int year = 0;

               day = ABSUtil.getABSDayOfWeek(deliveryDate);
               week = ABSUtil.getWeekNumber(deliveryDate);
               year = ABSUtil.getYearNumberOfWeek(deliveryDate);
               ArrayList<DeliveryScheme> delSchemes = pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(customerID, day, true);
               // Only schemes whose frequency and offset make this ISO-style week a delivery week
               // are used. For each one, the route stop is looked up first for the exact delivery
               // point and then with the -2 delivery point id. The loop stops at the first hit.
               if (delSchemes != null && delSchemes.size() > 0) {
                  for (DeliveryScheme ds : delSchemes) {
                     if (!DeliverySchemeProcedures.isWeekDeliveryWeek(year,
                           week, ds.getFrequency(), ds.getOffsetWeek())) {
                        continue;
                     }

                     routeStop =
                             pdRouteStop.getRouteStopForCustomerForDate(customerID,
                                     deliveryDate, deliveryPointID,
                                     processBU.getID());
                     if (routeStop == null) {
                        routeStop =
                                pdRouteStop.getRouteStopForCustomerForDate(customerID,
                                        deliveryDate, -2, processBU.getID());
                     }
                     if (routeStop != null) {
                        break;
                     }
                  }
               }

               Route route = routeStop == null ? null : routeStop.getRoute();

               RouteControl routeControl = null;

               if (route != null) {
                  routeControl =
                          pdRouteControl.getRouteControlForRouteAndDate(route.getID(),
                                  deliveryDate);
               }
               // A missing route control is only created when createRouteControl is set. Otherwise
               // the stop lookup below falls back to a search by customer and date.
               if (route != null && routeControl == null) {
                  if (createRouteControl) {
                     routeControl = createNewRouteControl(route, deliveryDate);
                  }
               }
               Stop stop = null;
               if (routeControl != null) {
                  stop =
                          billingService.getStopForRouteControlAndCustomer(dp
                                  .getDepartment().getCustomer(), routeControl,
                                  routeStop, routeControl.getDrivingDate());
               } else {
                  stop =
                          pdStop.getStopForCustomerForDate(dp.getDepartment()
                                  .getCustomer().getID(), deliveryDate, false, dp
                                  .getDeliveryPoint().getID(), processBU.getID());
                  if (stop == null && isRouteObligated && proxyPL != null) {
                     //if the stop was not found for a route which is obligated, write a message in the log.
                     String deliveryPointCode =
                             (String) HelperService.getObjectByCode("DELIVERYPOINT", "CODE", 1,
                                     new String[]{"DELIVERYPOINT_ID"},
                                     new Object[]{dp.getDeliveryPoint().getID()});
                     proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("msgErrRouteDelPointDate1")))
                             .append(" ").append(deliveryPointCode).append(" ")
                             .append(res.getString("msgErrRouteDelPointDate2")).toString());
                  }
                  // A stop found directly replaces the route and route control, and clears
                  // routeStop, so the route stop from the scheme is not combined with a different
                  // route.
                  if (stop != null) {
                     pdRouteControl.loadInfo(stop.getRouteControl());
                     pdRoute.loadInfo(stop.getRouteControl().getRoute());
                     routeControl = stop.getRouteControl();
                     route = routeControl.getRoute();
                     routeStop = null;
                  }
               }
               //get all moved in stops
               ArrayList<Stop> movedInStops =
                       pdStop.getAllMoveInStops(dp.getDepartment().getCustomer().getID(),
                               deliveryDate);

               // The main stop is removed from the moved-in list so it is not processed twice.
               if (movedInStops != null && stop != null && movedInStops.contains(stop)) {
                  movedInStops.remove(stop);
               }

               boolean continueWithNextDept = false;
               // Mode 0 skips these checks. Mode 1 skips the department while a route is in
               // progress. Mode 2 only warns. Closed routes (PocketPC status 2) and reported
               // routes (soil count status 3) are always skipped, in both mode 1 and mode 2.
               if (generatePackingNotesForRouteInProgress != 0) {
                  ArrayList arCustomers = new ArrayList<>();
                  arCustomers.add(customerID);
                  ArrayList routeControls = null;
                  try {
                     routeControls =
                             pdPackingNote
                                     .getRouteControlForSelectedDeliveryDate(deliveryDate,
                                             arCustomers);
                  } catch (Exception excp) {
                     ExceptionHandlerServer.handleWithLogOnly(excp, "");
                     routeControls = null;
                  }
                  if (routeControls != null && routeControls.size() > 0) {
                     Iterator<RouteControl> itRouteControls = routeControls.iterator();
                     while (itRouteControls.hasNext()) {
                        RouteControl rc = itRouteControls.next();
                        if (rc == null) {
                           continue;
                        }
                        if (rc.getPocketPCStatus() == 2 ||
                                rc.getSoilcountstatus() == 3) {
                           //no packing notes for closed and reported routes
                           if (proxyPL != null) {
                              // This message reads route.getRouteNumber() without a null check,
                              // unlike the mode 2 message below.
                              proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res
                                      .getString("No_packing_note_for_cust")))
                                      .append(" ").append(dp.getDepartment().getCustomer().getNumber())
                                      .append(res.getString("department")).append(" ")
                                      .append(dp.getDepartment().getNumber())
                                      .append(res.getString("cons_point")).append(" ")
                                      .append(dp.getDistributionPointNumber()).append(" ")
                                      .append(res.getString("can_be_generated")).append(" ")
                                      .append(route.getRouteNumber()).toString());
                           }
                           continueWithNextDept = true;
                           break;
                        } else if (rc.getPocketPCStatus() == 1 ||
                                rc.getPocketPCStatus() == 3 ||
                                rc.getPackingstatus() != 1 ||
                                rc.getSoilcountstatus() == 2) {
                           //Route is in progress
                           // 2 - packing notes are still created, only a warning is written
                           // 1 - no packing notes are created for this department
                           if (generatePackingNotesForRouteInProgress == 2) {
                              if (proxyPL != null) {
                                 proxyPL.setWarningMessage(new StringBuilder(String.valueOf(res.getString("Route")))
                                         .append(" ").append((route != null ? route.getRouteNumber() : ""))
                                         .append(" ").append(res.getString("is_in_progress")).append(" ")
                                         .append(res.getString("Packing_notes_for_cust")).append(" ")
                                         .append((dp.getDepartment().getCustomer() != null ?
                                                 dp.getDepartment().getCustomer().getNumber() : ""))
                                         .append(res.getString("department")).append(" ")
                                         .append(dp.getDepartment().getNumber())
                                         .append(res.getString("cons_point")).append(" ")
                                         .append(dp.getDistributionPointNumber()).append(" ")
                                         .append(res.getString("will_be_created")).toString());
                              }
                              // This continue only moves on to the next route control. It does not
                              // skip the department.
                              continue;
                           }
                           if (generatePackingNotesForRouteInProgress == 1) {
                              if (proxyPL != null) {
                                 proxyPL.setWarningMessage(new StringBuilder(String.valueOf(res.getString("Route")))
                                         .append(" ").append(route.getRouteNumber())
                                         .append(" ").append(res.getString("is_in_progress")).append(" ")
                                         .append(res.getString("Packing_notes_for_cust"))
                                         .append(" ").append(dp.getDepartment().getCustomer().getNumber())
                                         .append(res.getString("department")).append(" ")
                                         .append(dp.getDepartment().getNumber())
                                         .append(res.getString("cons_point")).append(" ")
                                         .append(dp.getDistributionPointNumber()).append(" ")
                                         .append(res.getString("will_not_be_created")).toString());
                              }
                              continueWithNextDept = true;
                           }
                        }


                     }
                     if (continueWithNextDept) {
                        continue;
                     }
                  }
               }
               try {
                  //determine if the delivery to be made is: direct, normal or moved
                  if (stop != null && stop.getStatus() != 0) {
                     if (stop.getStatus() == 1) {
                        if (proxyPL != null) {
                           proxyPL.setWarningMessage(new StringBuilder("\t\t")
                                 .append(res.getString("Generate_Packing_2")).toString());
                        }
                     } else if (stop.getStatus() == 4) {
                        if (proxyPL != null) {
                           proxyPL.setWarningMessage(new StringBuilder("\t\t")
                                 .append(res.getString("Generate_Packing_3")).toString());
                        }
                     } else if (stop.getStatus() == 2) {
                        if (proxyPL != null) {
                           proxyPL.setWarningMessage(new StringBuilder("\t\t")
                                 .append(res.getString("Generate_Packing_4")).append(" ")
                                 .append(stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber())
                                 .append(" ").append(stop.getMoveToStop().getRouteControl().getRoute()
                                         .getDescription()).append(" ").append(res.getString("Generate_Packing_5"))
                                 .append(" ").append(ABSUtil.getDefaultDateFormat()
                                         .format(stop.getMoveToStop().getRouteControl().getDrivingDate()))
                                 .toString());
                        }
                     } else if (stop.getStatus() == 3) {
                        stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                        Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                        stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
                        pdRouteControl.loadInfo(stop.getRouteControl()); // TODO: why are we updating the route control?
                        ArrayList<PackingNote> resArray;
                        resArray =
                                processStandardDelivery(proxyPL, stdDelivery, routeControl, route, routeStop,
                                        stop, processBU, stop.getMoveOutStop().getRouteControl().getDrivingDate(),
                                        packDeadlineDate, productionDate, false, helperDates,
                                        isFirstDeliveryOfWeek, isLastDeliveryOfWeek, minPackingDepartmentCode,
                                        maxPackingDepartmentCode, bulkPackingNote, false, null, isCalledFromPDA,
                                        deliveriesType, reference, ssRestrictGeneratePN, pnRemark, dnRemark,
                                        fromExchangeCart, isSplitByReference);
                        if (resArray != null) {
                           arrayPackNotes.addAll(resArray);
                        }
                     }
                  } else {
                     ArrayList<PackingNote> resArray;
                     resArray =
                             processStandardDelivery(proxyPL, stdDelivery, routeControl, route, routeStop,
                                     stop, processBU, deliveryDate, packDeadlineDate, productionDate, false,
                                     helperDates, isFirstDeliveryOfWeek, isLastDeliveryOfWeek,
                                     minPackingDepartmentCode, maxPackingDepartmentCode, bulkPackingNote,
                                     false, null, isCalledFromPDA, deliveriesType, reference, ssRestrictGeneratePN,
                                     pnRemark, dnRemark, fromExchangeCart, isSplitByReference);
                     if (resArray != null) {
                        arrayPackNotes.addAll(resArray);
                     }
                  }
                  if (movedInStops != null) {
                     Iterator<Stop> itStops = movedInStops.iterator();
                     while (itStops.hasNext()) {
                        stop = itStops.next();
                        // A moved-in stop is skipped only when both delivery points are known and
                        // differ. A stop without a delivery point is processed.
                        if (stop.getDeliveryPoint() != null && dp.getDeliveryPoint() != null &&
                                stop.getDeliveryPoint().getID() != dp.getDeliveryPoint().getID()) {
                           continue;
                        }
                        pdRouteControl.loadInfo(stop.getRouteControl());
                        stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                        Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                        stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
                        ArrayList<PackingNote> resArray;
                        resArray =
                                processStandardDelivery(proxyPL, stdDelivery, stop.getRouteControl(), stop
                                        .getRouteControl().getRoute(), stop.getRouteStop(), stop, processBU, stop
                                        .getMoveOutStop().getRouteControl().getDrivingDate(), packDeadlineDate,
                                        productionDate, false, helperDates, isFirstDeliveryOfWeek,
                                        isLastDeliveryOfWeek, minPackingDepartmentCode, maxPackingDepartmentCode,
                                        bulkPackingNote, false, null, isCalledFromPDA, deliveriesType, reference,
                                        ssRestrictGeneratePN, pnRemark, dnRemark, fromExchangeCart, isSplitByReference);
                        if (resArray != null) {
                           arrayPackNotes.addAll(resArray);
                        }
                     }
                  }


               } catch (ProcessCancelledException snfe) {
                  throw snfe;
               } catch (SeqNextValFailure snfe) {
                  throw snfe;
               } catch (Exception ex) {
                  if (proxyPL != null) {
                     proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("Error_"))).append(ex.getMessage())
                             .toString());
                  }
                  ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
               }

               // This runs after the main stop and the moved-in stops. At this point stop may hold
               // the last moved-in stop rather than the main one.
               checkAndDeleteStopIfNoPN(stop);
            } else {
               if (proxyPL != null)
               {
                  String nbdDesc;
                  // nbd must be non-null here. If checkNonBusinessDays returns false with a null
                  // nbd, this line throws.
                  if (nbd.getCloseStatus() == 1) {
                     nbdDesc = res.getString("Closed");
                  } else if (nbd.getCloseStatus() == 2) {
                     nbdDesc = res.getString("Closed_for_delivery");
                  } else {
                     nbdDesc = res.getString("Closed_including_rent_stop");
                  }
                  proxyPL.setMessage(new StringBuilder("\t").append(res.getString("Processing_Department"))
                          .append(" ")
                          .append(stdDelivery.getDistributionPoint().getDepartment().getNumber())
                          .append(": ").append(nbdDesc).toString());
               }
            }
            //end customer department

            if (proxyPL != null) {
               proxyPL.incrementBar();
            }
         }

         // Extra bag tags are only processed, and committed, when both flags are set. In every
         // other case the finally block's rollback undoes the run's uncommitted work.
         if (hasBagTags && hasExtraBags) {
            processExtraBagTags(processBU, pdPackingNote.getBtCreatedPerCust());
            Transaction.commit();
         }
         return arrayPackNotes;
      } catch (ProcessCancelledException snfe) {
         Transaction.rollback();
         // process was cancelled, so not return any object!
         return null;
      } catch (SeqNextValFailure snfe) {
         // sequence is lock, so not return any object!
      } catch (Exception ex) {
         if (proxyPL != null) {
            proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("Error_"))).append(ex.getMessage())
                    .toString());
         }
         ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
         return null;
      } finally {
         // This unlock runs on every path after the lock, including the early return for an empty
         // list.
         PlantService.unlockBUSequence(session.getCurrentBusinessUnit(),
                 "SEQ_DELIVERYNOTE");
         Transaction.rollback();
         updateProcessedDVNotOnPN(dvToBeUpdated);

         if (proxyPL != null) {
            proxyPL.endProcess(session);
         }
         if (isCalledFromDeliveryVarForm) {
            this.isCalledFromDeliveryVarForm = false;
         }
      }

      return null;
   }

}// -- Packing Note Generator
