package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService
{
   // data access objects
   private IPDRouteControl pdRouteControl;
   private IPDInvoiceHeader pdInvoiceHeader;
   private IPDSoilCount pdSoilCount;
   private IPDStop pdStop;
   private IPDPlant pdPlant;
   private IPDStraightEvenReturn pdStraightEvenReturn;
   private IPDPackingNote pdPackingNote;
   private IPDDeliveryScan pdDeliveryScan;
   private IPDUniqueItemRoute pdUniqueItemRoute;
   private IPDBatchJobContent pdBatchJobContent;
   private IPDBatchJob pdBatchJob;
   private IPDWorkOrder pdWorkOrder;
   private IPDTruck pdTruck;
   private IPDDistributionPoint pdDistributionPoint;
   private IPDBagTag pdBagTag;
   private IPDDeliveryVariations pdDeliveryVariations;
   private IPDClientDeliveryNote pdClientDeliveryNote;    

   
   /**
    * Stores a completed soil count (split per soil count when the internal calculation module is used),
    * runs the settlement and soil count processing and, if requested, registers the count in the
    * current batch job.
    * 
    * @param soilCount - the soil count to store into the database.
    * @param useBatchJob - if true the count is added to the current batch job.
    * @param fromClient - if true the count mode setting is used.
    * @param cleanroomBatchID - the cleanroom batch id passed to the processing.
    * @param customerContainer - the customer container passed to the processing.
    * @param sterilizationDate - the sterilization date in milliseconds.
    *  
    * @throws ServerArchipelException
    */
   public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer, long sterilizationDate) throws ServerArchipelException
   {
      // get date once to be sure not two different dates are used
      Date today = new Date(System.currentTimeMillis());
      
      try 
      {
         // Count mode stays 0 unless the call comes from a client, so server-side calls always
         // store the soil count.
         int countMode = 0;
         
         if (fromClient)
         {
            countMode = AppServer.getIntSettingValue("COUNTMODE");
         }         
         
         if (!hasInternalCalcModule())
         {
            // With count mode 1 nothing is stored here; the quantities are only reloaded from the
            // database before the processing runs.
            if (countMode != 1)
            {
               try
               {
                  pdSoilCount.store( soilCount );
               }
               catch (RecordChangedException rce)
               {
                  reloadSoilQuantities(soilCount, countMode);
                  pdSoilCount.store( soilCount );   
               }
            }
            else
            {
               reloadSoilQuantities(soilCount, countMode);
            }
         }
         else
         {
            ArrayList<SoilCountLine> allLines = soilCount.getAllSoilLines();

            if (allLines != null && allLines.size() > 0)
            {
               long soilCountID = -1;
               ArrayList<SoilCountLine> soilLinesTemp = new ArrayList<SoilCountLine>();
               SoilCount soilCountTemp = null;

               for (int j = 0; j < allLines.size(); j++)
               {
                  SoilCountLine sclTemp = allLines.get(j);
                  
                  // Lines are grouped by the ID of their owning soil count, which assumes that the
                  // lines of one soil count lie next to each other in the list; if the same ID
                  // reappears later, a second SoilCount object with that ID is stored separately.
                  if (sclTemp.getSoilCount().getID() != soilCountID)
                  {
                     soilCountID = sclTemp.getSoilCount().getID();
                     
                     // The previous group is complete when the ID changes, so it is stored here
                     // before the next one is started; the last group is stored after the loop.
                     if (soilCountTemp != null)
                     {
                        if (countMode != 1)
                        {
                           try
                           {
                              pdSoilCount.store(soilCountTemp);
                           }
                           catch (RecordChangedException rce)
                           {
                              reloadSoilQuantities(soilCountTemp, countMode);
                              pdSoilCount.store(soilCountTemp);
                           }
                        }
                        else
                        {
                           reloadSoilQuantities(soilCountTemp, countMode);
                        }
                     }
                     // Each group gets a freshly loaded SoilCount that holds only that group's
                     // lines, so one store call never writes lines of another soil count.
                     soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
                     pdSoilCount.loadInfo(soilCountTemp);
                     
                     soilLinesTemp = new ArrayList<SoilCountLine>();
                     soilCountTemp.setAllSoilLines(soilLinesTemp);
                     
                     soilLinesTemp.add(sclTemp);
                  }
                  else
                  {
                     soilLinesTemp.add(sclTemp);
                  }
               }
               
               if (countMode != 1)
               {
                  // Unlike the other store calls in this method, this final store has no
                  // RecordChangedException retry, so a concurrent change to the last soil count in
                  // the list propagates to the outer handler.
                  pdSoilCount.store(soilCountTemp);
               }
               else
               {
                  reloadSoilQuantities(soilCountTemp, countMode);
               }
            }
         }

         SettlementAndSoilCountProcessing settlementAndSoilCountProcessing =
            Main.getBean(SettlementAndSoilCountProcessing.class);

         // The batch job flag is passed on only when the call comes from a client. The returned
         // date is later used as the planned delivery date of a new batch job content.
         Date date = settlementAndSoilCountProcessing.processCompleteSoilCount(soilCount, 
               useBatchJob && fromClient, cleanroomBatchID, customerContainer, false, ABSUtil.fromLongToDate(sterilizationDate));
         
         // If the module lookup fails, the error is handled and processing goes on as if the WSP
         // module were absent.
         boolean useWsp = false;
         try 
         {
            useWsp = AppServer.getInstance().hasModule("WSP");
         }
         catch (Exception e)
         {
            ExceptionHandlerServer.handle(e);
         }
         
         if (useBatchJob && useWsp)
         {
            // look for a free batch job that is not bound to a workstation
            BatchJob bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(), -1);
            if (bj != null)
            {
               getSession().setCurrentBatchJob( bj );
            }

            if (bj == null && getSession().getCurrentBatchJob() == null)
            {
               // look for a free batch job prepared for this workstation
               bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(), getSession().getWorkstation().getID());
               getSession().setCurrentBatchJob( bj );
            }
            
            if (getSession().getCurrentBatchJob() == null)
            {
               throw new ServerArchipelException(getResourceBundle().getString("msgNoBatchFound"));
            }
            
            // A batch job taken without a workstation is bound to this workstation so it is not
            // picked up again as a free one.
            if (getSession().getCurrentBatchJob().getWorkstation() == null)
            {
               getSession().getCurrentBatchJob().setWorkstation( getSession().getWorkstation() );
               pdBatchJob.store( getSession().getCurrentBatchJob() );
            }
         }
         
         if (useBatchJob && getSession().getCurrentBatchJob() != null)
         {
            pdBatchJob.loadInfo(getSession().getCurrentBatchJob());
            
            // a closed batch job (status 3) is only noted in the log file
            if (getSession().getCurrentBatchJob().getStatus() != 3)
            {
               // The ID stays 0 when the lookup fails; the failure is only logged, and a new
               // content record is then created instead of updating an existing one.
               long id = 0;
               try
               {
                  // look if an entry exists for this BatchJob and DistributionPoint.Department
                  id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID",
                        Long.valueOf(getSession().getCurrentBatchJob().getID()),
                        "DEPARTMENT_LINK_ID",
                        Long.valueOf(soilCount.getDistributionPoint().getDepartment().getID()));
               }
               catch (Exception e)
               {
                  ExceptionHandlerServer.handleWithLogOnly( e, "Error" );
               }
               BatchJobContent bjc = new BatchJobContent(id);
               
               // An existing content record for this batch job and department is only marked as
               // bulk; its planned delivery date and status are left unchanged.
               if (id > 0)
               {
                  pdBatchJobContent.load(bjc);
                  
                  bjc.setBulk(true);
                  
                  pdBatchJobContent.store(bjc);
               }
               else
               {
                  bjc.setBatchJob(getSession().getCurrentBatchJob());
                  bjc.setDepartment(soilCount.getDistributionPoint().getDepartment());
                  bjc.setBulk(true);
                  // For client calls, a date returned from the processing that is today or earlier
                  // is discarded, so the planned delivery date is never in the past; the next
                  // route-stop delivery date from tomorrow is used instead.
                  if (date != null && fromClient && ABSUtil.compareSQLDates(date, today) <= 0)
                  {
                     date = null;
                  }
                  
                  // For example, with today as the 10th, the search for the next delivery date
                  // starts at the 11th.
                  bjc.setPlannedDeliveryDate(date != null ? date : contractService.getNextDeliveryDateWithRouteStop(ABSUtil.getDatePlusDays(today, 1),
                        soilCount.getDistributionPoint().getDepartment().getCustomer().getID(),
                        soilCount.getDistributionPoint().getDepartment().getID(),0,true,
                        soilCount.getDistributionPoint().getDeliveryPoint().getID()));
                  
                  bjc.setStatus(1);
                  
                  pdBatchJobContent.create(bjc);
               }
            }
            else
            {
               ExceptionHandlerServer.addToLog("current batch job " + getSession().getCurrentBatchJob().getBatchnumber() + " has status closed, please check it ! ");
            }
         }
      }
      catch (ServerArchipelException ex)
      {
         // Only ServerArchipelException is caught here; the transaction is rolled back and the
         // error is handled instead of being thrown to the caller.
         Transaction.rollback();
         ExceptionHandlerServer.handle(ex);
      }
   }
   
   /**
    * Stores a soil count made by bag tag, updates the bag tag, the stop and the soil count status
    * of the related route control and runs the settlement processing for the bag tag.
    * 
    * @param soilCount - the soil count to store into the database.
    * @param customerID - customer id is required for performing soil counting by bag tags.
    * 
    * @throws ServerArchipelException 
    */
   public void processCompleteSoilCountBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException
   {
      try
      {
         try
         {
            pdSoilCount.store( soilCount );   
         }
         catch (RecordChangedException rce)
         {
            // On a concurrent change the quantities are reloaded and the store is retried once.
            reloadSoilQuantities(soilCount, 0, true);
            pdSoilCount.store( soilCount );   
         }
         
         // The bag tag is marked as sorted and its stop is processed before the route control
         // status is set and the settlement runs.
         pdBagTag.updateSortedBagTag( soilCount.getBagTag().getID() );            
         
         pdStop.processScanBagTag( soilCount.getBagTag().getID() );
         
         // set the correct status for this route control
         RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());
          
         if (rc != null)
         {
             // The soil count status of the bag tag's route control is set to 2; when the bag tag
             // has no route control, nothing is updated.
             pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), 2);
         }
         
          boolean recordOnSiteInventory = false;       
         
         try
         {
            // setting that determines if the processing also records the on-site inventory
            recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
         }
         catch (Exception ex)
         {
             ExceptionHandlerServer.handle(ex);
         }
         
         SettlementAndSoilCountProcessing settlementAndSoilCountProcessing =
            Main.getBean(SettlementAndSoilCountProcessing.class);
         
         // -999 is passed as the first argument unchanged.
         settlementAndSoilCountProcessing.processCompleteSoilHeaderBagTag(-999, soilCount, recordOnSiteInventory, customerID);
      }
      catch (Exception ex)
      {
         Transaction.rollback();
         ExceptionHandlerServer.handle(ex);
      }
   }

   public boolean hasInternalCalcModule() throws ServerArchipelException
   {
      boolean hasInternalCalcModule = false;
      
      try
      {
         // If the business unit's plant carries no code, the code is looked up through the
         // business unit ID.
         String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
         if (plantCode == null)
         {
            plantCode = pdPlant.getPlantCodeForBusinessUnit(getSession().getCurrentBusinessUnit().getID());
         }

         hasInternalCalcModule =  AppServer.getInstance().hasModule(plantCode, "INTERNALCALC");
      }
      catch (Exception e)
      {
         hasInternalCalcModule =  false;
         ExceptionHandlerServer.handle(e);
      }
      
      return hasInternalCalcModule;
   }
   
   /**
    * Deletes one invoice after cleaning its additional info according to the type of action
    * (one of the three); restore is passed on for action type 2.
    * 
    */
   public void deleteOneInvoice(int actionType, long invoiceID, boolean restore) throws ServerArchipelException
   {
      // An action type other than 1, 2 or 3 skips the cleanup, but the invoice header is still
      // removed.
      switch (actionType)
      {
         case 1:
         {
            pdInvoiceHeader.cleanAdditionalInfo(invoiceID);            
            break;
         }
         case 2:
         {
            pdInvoiceHeader.cleanAdditionalInfoFinal(invoiceID, restore);
            break;
         }
         case 3:
         {
            pdInvoiceHeader.cleanAdditionalInfoOldFinal(invoiceID);
            break;
         }
      } 
      pdInvoiceHeader.remove(invoiceID);
   }
   
   
   /**
    * Cancels a stop. A stop with status 0 or 4 is set back to status 1 and its relations are removed.
    * For any other status the stop it was moved out from is looked up; the moved stop is then either
    * removed, or, if reactivateStop is true, the original stop is reactivated and the related records
    * (packing notes, work orders, delivery scans, unique items, delivery variations) are moved back to it
    * before the stop is removed.
    * Bag tags linked to the stop are afterwards assigned to the next available stop, if any.
    * 
    * @param stopID - the id of the stop that has to be canceled
    * @param reactivateStop - if true the moved out original stop is reactivated
    * 
    * @throws ServerArchipelException 
    */
   public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException
   {
      Stop stop = new Stop(stopID);
      pdStop.loadInfo(stop);
      
      int sysSettingDeliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
      boolean hasPWBBasis = AppServer.getInstance().hasModule("PWBBASIS");
      boolean ssPWBScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");
      
      // -- moved stop: remove it or reactivate the stop it was moved out from
      if (stop.getStatus() != 0 && stop.getStatus() != 4)
      {
         stop.setMoveOutStop(pdStop.getMoveOutStop(stopID));
         
         Stop originalStop = stop.getMoveOutStop();
         
         // If no original stop is found, no records are moved and only the packing status of this
         // stop's route is reset.
         if (originalStop != null)
         {
            // Without reactivation the original stop goes back to status 1 and loses its move
            // target; the records of this stop are then released as on a normal cancel, and this
            // stop is deleted.
            if (!reactivateStop)
            {
               originalStop.setMoveToStop(null);
               originalStop.setStatus(1);
               pdStop.store(originalStop);
               
               pdStraightEvenReturn.updateRecordsForCancelStop(stopID);
               pdPackingNote.updatePackingNotesForCancelStop(stopID);
               pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, -1);
               
               if (hasPWBBasis && ssPWBScanByRoute)
               {
                  pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopID);
               }
  
               if (sysSettingDeliveryDateDetermination == 1)
               {
                  pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, false, -1, -1, null ,false);
               }
               
               pdWorkOrder.updateWorkOrdersForCancelStop(stopID);

               pdStop.remove(stopID);
            }
            else
            {
               // do we still have an actively moved out relation for the original stop?
               Stop movedOutOriginal = pdStop.getMoveOutStop(originalStop.getID());
               
               // The original stop keeps status 3 if it is itself still moved out to another stop;
               // otherwise it becomes active again with status 0.
               if (movedOutOriginal != null)
               {
                  originalStop.setStatus(3);
                  originalStop.setMoveOutStop(movedOutOriginal);
               }
               else
               {
                  originalStop.setStatus(0);
               }
               
               originalStop.setMoveToStop(null);
               pdStop.store(originalStop);
               
               // The route control is loaded first because its route, driving date and truck are
               // needed by all following moves.
               pdRouteControl.loadInfo(originalStop.getRouteControl());
               /*
                * Reactivate again Straight even returns.
                */
               pdStraightEvenReturn.updateRecordsForMoveStop(stopID, originalStop.getID());
               pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, originalStop.getRouteControl().getID());
               
               if (sysSettingDeliveryDateDetermination == 1)
               {
                  pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, true, originalStop.getRouteControl().getRoute().getID(), 
                                                                         originalStop.getID(), originalStop.getRouteControl().getDrivingDate(), true);

                  pdUniqueItemRoute.updateUniqueItemsForMoveStop(stopID, -1, originalStop.getRouteControl().getRoute().getID(), 
                                                                 originalStop.getID(), originalStop.getRouteControl().getDrivingDate());
               }   

               pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(stopID, originalStop.getRouteControl().getDrivingDate());

               pdPackingNote.updatePackingNotesForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(),
                                                                originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());

               if (hasPWBBasis && ssPWBScanByRoute)
               {
                  pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(),
                        originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());                     
               }
               
               boolean hasWashRoom = false;
               try
               {
                  hasWashRoom = AppServer.getInstance().hasModule("WASHROOM");
               }
               catch (Exception e)
               {
                  ExceptionHandlerServer.handle(e);
               }
               
               if (hasWashRoom)
               {
                  // reload the details of the original route control
                  pdRouteControl.loadDetails(originalStop.getRouteControl());
                  
                  // reload the route control
                  pdRouteControl.load(stop.getRouteControl());                           
                  
                  ArrayList<?> pnIDs = pdPackingNote.getPackingNotesToMove(originalStop.getID());
                  
                  ArrayList<?> woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(
                        stop.getRouteControl().getID(), stop.getID(), 
                        originalStop.getRouteControl(), originalStop.getID());
                  
                  pdTruck.loadInfo(stop.getRouteControl().getTruck());
                  pdTruck.loadInfo(originalStop.getRouteControl().getTruck());
               
                  // Each work order and each packing note is committed on its own, so the moves
                  // done so far stay stored even if a later move fails.
                  if (woIDs.size() > 0 || pnIDs.size() > 0)
                  {
                     // -- move the work orders (id and origin)
                     Iterator itWo = woIDs.iterator();
                     while (itWo.hasNext())
                     {
                        ArrayList woData = (ArrayList) itWo.next();
                        long woID = (Long) woData.get(0);
                        int origin = (Integer) woData.get(1);

                        processWorkOrderToMove(woID, origin,
                                               stop.getRouteControl().getTruck().getStockRoomLocation().getID(),
                                               originalStop.getRouteControl().getTruck().getStockRoomLocation().getID() ,
                                               false, originalStop.getRouteControl().getDrivingDate());
                        
                        Transaction.commit();
                     }
                     
                     // -- move the packing notes
                     Iterator itPn = pnIDs.iterator();
                     while (itPn.hasNext())
                     {
                        long woID = (Long) itPn.next();
                        
                        // Packing notes are moved with origin 90 and the packing note flag set.
                        processWorkOrderToMove(woID, 90,
                              stop.getRouteControl().getTruck().getStockRoomLocation().getID(),
                              originalStop.getRouteControl().getTruck().getStockRoomLocation().getID() ,
                              true, originalStop.getRouteControl().getDrivingDate());                           
                        
                        // commit the transactions of each packing note separately
                        Transaction.commit();
                     }                        
                  }
               }
               else
               {
                  pdWorkOrder.updateWorkOrdersForMoveStop(stopID, originalStop.getID(), originalStop.getRouteControl(),
                        originalStop.getStopNumber(), originalStop.getRouteStop() == null ? -1 : originalStop.getRouteStop().getID());
               }
               
               // The driving date is read fresh from the database. The database driver may return
               // a Timestamp, which is converted to a Date before it is compared.
               Object drivingDateObject =  pdRouteControl.selectOneColumnGeneric("select drivingDate from routeControl where routeControl_id = " + stop.getRouteControl().getID());
               stop.getRouteControl().setDrivingDate(drivingDateObject instanceof Timestamp ? ABSUtil.fromTimestampToDate((Timestamp)drivingDateObject) : (Date)drivingDateObject);

               // Delivery variations not processed yet are moved only when the two routes drive on
               // different days.
               if (ABSUtil.compareSQLDates(originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) != 0)
               {
                  pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(stop.getID(), originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate());
               }
               
               // update the packing status of the original route control
               pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(originalStop.getRouteControl(), true);
               
               // This stop is removed only after all related records have been moved back to the
               // original stop.
               pdStop.remove(stopID);
            }
            
            // The packing status of this stop's route is reset in both the remove and the
            // reactivate branch.
            stop.getRouteControl().setPackingstatus(0);
            // reset the packing status of the route
            pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(stop.getRouteControl(), false);
         }
      }
      // -- stop with status 0 or 4: set status 1 and remove the relations of the stop
      else
      {
         stop.setStatus(1);
         pdStop.store(stop);
         
         pdStraightEvenReturn.updateRecordsForCancelStop(stopID);
         pdPackingNote.updatePackingNotesForCancelStop(stopID);
         pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopID, -1);
         
         if (hasPWBBasis && ssPWBScanByRoute)
         {
            pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopID);
         }
         
         if (sysSettingDeliveryDateDetermination == 1)
         {
            pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopID, false, -1, -1, null ,false);
         }

         // update all work orders which are related with this stop
         pdWorkOrder.updateWorkOrdersForCancelStop(stopID);       
         
         stop.getRouteControl().setPackingstatus(0);
         // reset the packing status of the route
         pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(stop.getRouteControl(), false);
      }
      
      // This step runs for every path, including when no original stop was found. The ID is still
      // valid here even though the stop record itself may already have been removed.
      if (AppServer.getInstance().hasModule("BAGTAGS"))
      {
         SelectionCriteria sc = new SelectionCriteria();
         sc.addCondition("STOP", 1, Long.valueOf(stop.getID()), 9);
         
         ArrayList bagTags = pdBagTag.getCollection(sc);
         
         BagTag bt;
         Stop nextStop;
         
         Iterator it = bagTags.iterator();
         while (it.hasNext())
         {
            bt = (BagTag) it.next();
            pdDistributionPoint.loadRelatedInfo(bt.getDistributionPoint());
            
            // The route control is reloaded for every bag tag, so the driving date used for the
            // search comes from the database and not from the earlier in-memory changes.
            pdRouteControl.loadInfo(stop.getRouteControl());
            
            nextStop = pdStop.getNextAvailableStopForCustomerForDate(stop.getCustomer().getID(), 
                                                                     stop.getRouteControl().getDrivingDate(),
                                                                     bt.getDistributionPoint().getDeliveryPoint().getID());
            
            // A next stop with ID 0 means that no stop is available; the bag tag then loses its
            // route, stop and planned delivery date.
            if (nextStop.getID() == 0)
            {
               bt.setRoute(null);
               bt.setStop(null);
               bt.setPlannedDeliveryDate(null);
               pdBagTag.store(bt);
            }
            else
            {
               bt.setRoute(nextStop.getRouteControl().getRoute());
               bt.setStop(nextStop);
               bt.setPlannedDeliveryDate(nextStop.getRouteControl().getDrivingDate());
               pdBagTag.store(bt);
            }
         }
      }
   }
}
