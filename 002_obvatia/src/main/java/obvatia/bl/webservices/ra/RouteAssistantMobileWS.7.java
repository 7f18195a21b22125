package obvatia.bl.webservices.ra;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dto.ra.ContactCategoryDTO;
import obvatia.dto.ra.ContactCauseDTO;
import obvatia.dto.ra.ContactPersonFunctionDTO;
import obvatia.dto.ra.ContactPhraseDTO;
import obvatia.dto.ra.ContactResolutionDTO;
import obvatia.dto.ra.ContainerDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {
    private List<RouteControl> routeControlList;

    /**
     * Collects the RA export containers for every loaded RouteControl. If routeControlList is
     * null, the result is an empty list. Any exception is logged and the containers gathered so
     * far are returned.
     */
    public ArrayList<ContainerDTO> exportAllContainerData() {

        ArrayList<ContainerDTO> allContainers = new ArrayList<ContainerDTO>();
        ArrayList containers = null;
        try {
            if (routeControlList != null) {
                for (RouteControl rc : routeControlList) {
                    // A null result for one route control is skipped, not treated as an error.
                    containers = pdContainer.getContainersForRAExport(rc.getID());
                    if (containers != null) {
                        allContainers.addAll(containers);
                    }
                }
            } else {
                return allContainers;
            }

        } catch (Exception ex) {
            writeError(ex.getMessage(), ex);
        }
        return allContainers;
    }


    /**
     * Lookup failures are swallowed, so a failed read gives an empty list rather than an error.
     * Descriptions come in the session's current language.
     */
    public ArrayList<ContactCategoryDTO> exportAllContactCategoriesData() {
        ArrayList<ContactCategoryDTO> contactCategoryDTOList = new ArrayList<ContactCategoryDTO>();
        ArrayList contactCategories = new ArrayList();
        // On an exception the list stays as the empty ArrayList created above, so the loop below
        // never sees null.
        try {
            contactCategories = pdContactCategory.getCollection(null);
        } catch (Exception e) {
        }

        ContactCategoryDTO contactCategoryDTO = null;
        for (ContactCategory cc : (ArrayList<ContactCategory>) contactCategories) {
            contactCategoryDTO = new ContactCategoryDTO();
            contactCategoryDTO.setContactCategory_ID(cc.getID());
            contactCategoryDTO.setCode(cc.getCode());
            contactCategoryDTO.setDefault(cc.isDefaultContactCategory());
            contactCategoryDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCategoryDTOList.add(contactCategoryDTO);
        }
        return contactCategoryDTOList;
    }

    /**
     * Same pattern as the categories: read errors are ignored and give an empty result.
     */
    public ArrayList<ContactCauseDTO> exportAllContactCausesData() {
        ArrayList<ContactCauseDTO> contactCauseDTOList = new ArrayList<ContactCauseDTO>();
        ArrayList contactCauses = new ArrayList();
        try {
            contactCauses = pdContactCause.getCollection(null);
        } catch (Exception e) {
        }

        ContactCauseDTO contactCauseDTO = null;
        for (ContactCause cc : (ArrayList<ContactCause>) contactCauses) {
            contactCauseDTO = new ContactCauseDTO();
            contactCauseDTO.setContactCause_ID(cc.getID());
            contactCauseDTO.setCode(cc.getCode());
            contactCauseDTO.setDefault(cc.isDefaultCause());
            contactCauseDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCauseDTOList.add(contactCauseDTO);
        }
        return contactCauseDTOList;
    }

    /**
     * Same pattern: read errors are ignored and give an empty result.
     */
    public ArrayList<ContactResolutionDTO> exportAllContactResolutionsData() {
        ArrayList<ContactResolutionDTO> contactResolutionDTOList = new ArrayList<ContactResolutionDTO>();
        ArrayList contactResolutions = new ArrayList();
        try {
            contactResolutions = pdContactResolution.getCollection(null);
        } catch (Exception e) {
        }

        ContactResolutionDTO contactResolutionDTO = null;
        for (ContactResolution cr : (ArrayList<ContactResolution>) contactResolutions) {
            contactResolutionDTO = new ContactResolutionDTO();
            contactResolutionDTO.setContactResolution_ID(cr.getID());
            contactResolutionDTO.setCode(cr.getCode());
            contactResolutionDTO.setDefault(cr.isDefaultResolution());
            contactResolutionDTO.setDescription(getDescriptionToExport(cr, session.getCurrentLanguage()));
            contactResolutionDTOList.add(contactResolutionDTO);
        }
        return contactResolutionDTOList;
    }

    /**
     * Same pattern. Person functions carry no default flag.
     */
    public ArrayList<ContactPersonFunctionDTO> exportAllContactPersonFunctionsData() {
        ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList = new ArrayList<ContactPersonFunctionDTO>();
        ArrayList contactPersonFunctions = new ArrayList();
        try {
            contactPersonFunctions = pdContactPersonFunction.getCollection(null);
        } catch (Exception e) {
        }

        ContactPersonFunctionDTO contactPersonFunctionDTO = null;
        for (ContactPersonFunction cpf : (ArrayList<ContactPersonFunction>) contactPersonFunctions) {
            contactPersonFunctionDTO = new ContactPersonFunctionDTO();
            contactPersonFunctionDTO.setContactPersonFunction_ID(cpf.getID());
            contactPersonFunctionDTO.setCode(cpf.getCode());
            contactPersonFunctionDTO.setDescription(getDescriptionToExport(cpf, session.getCurrentLanguage()));
            contactPersonFunctionsList.add(contactPersonFunctionDTO);
        }
        return contactPersonFunctionsList;
    }

    /**
     * Phrases keep their sequence number so the device can order them.
     */
    public ArrayList<ContactPhraseDTO> exportAllContactPhrasesData() {
        ArrayList<ContactPhraseDTO> contactPhraseDTOList = new ArrayList<ContactPhraseDTO>();
        ArrayList predefinedContactNotes = new ArrayList();
        try {
            predefinedContactNotes = pdPredefinedContactNotes.getCollection(null);
        } catch (Exception e) {
        }

        ContactPhraseDTO contactPhraseDTO = null;
        for (PredefinedContactNotes pcn : (ArrayList<PredefinedContactNotes>) predefinedContactNotes) {
            contactPhraseDTO = new ContactPhraseDTO();
            contactPhraseDTO.setContactPhrase_ID(pcn.getID());
            contactPhraseDTO.setPhrase(getDescriptionToExport(pcn, session.getCurrentLanguage()));
            contactPhraseDTO.setSequencenumber(pcn.getSequenceNumber());
            contactPhraseDTOList.add(contactPhraseDTO);
        }
        return contactPhraseDTOList;
    }

    /**
     * Imports device garment transactions as RouteTransactions in list order. The order matters
     * because consecutive type 300 rows share a master. A null or empty list only logs a message.
     * Failures outside the per-row handling are rethrown as WebServicesException with code "999".
     */
    public void processAllGarmentTransactions(List<TransactionDTO> allGarmentTrans) throws ServerArchipelException, WebServicesException, Exception {

        if (allGarmentTrans != null && allGarmentTrans.size() > 0) {
            // msgError stays empty, so the error texts below end without detail.
            String msgError = "";
            try {

                // A raw iterator is used, so each element is cast to TransactionDTO.
                ListIterator itGarmentTrans = allGarmentTrans.listIterator();

                TransactionDTO garmentTrans = null;
                writeMessage("START processing Garment Transactions ");
                RouteTransaction masterRoute = null;
                long masterRouteTransaction_ID = -1;

                while (itGarmentTrans.hasNext()) {
                    garmentTrans = (TransactionDTO) itGarmentTrans.next();

                    RouteTransaction rt = new RouteTransaction();

                    rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType()));
                    pdRouteTransactionType.load(rt.getRouteTransactionType());
                    // One timestamp per row is shared by the approval time and the imported time,
                    // so the two always match.
                    Timestamp nowTS = new Timestamp(System.currentTimeMillis());
                    // Types flagged for manual approval stay at status 0 with no approver. All
                    // other types are approved immediately by the current system user.
                    if (rt.getRouteTransactionType().isApproveManually_YN()) {
                        rt.setApprovalStatus(0);
                    } else {
                        rt.setApprovalStatus(1);
                        rt.setApprovalTimestamp(nowTS);
                        rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
                    }
                    rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
                    rt.setMobileDevice(mobileDevice);
                    // The guard tests getStopDtoID but the value set is getStopID. The two getters
                    // are not interchangeable here.
                    if (garmentTrans.getStopDtoID() != null) {
                        rt.setStop(new Stop(garmentTrans.getStopID()));
                    }
                    if (garmentTrans.getCustomerID() != null) {
                        rt.setCustomerLink(new CustomerLink(garmentTrans.getCustomerID()));
                    }
                    // Wearer, wearer inventory and reason code are linked only for positive IDs. A
                    // null or a value of 0 or less leaves the reference unset.
                    if (garmentTrans.getWearerID() != null && garmentTrans.getWearerID() > 0) {
                        rt.setWearer(new Wearer(garmentTrans.getWearerID()));
                    }
                    if (garmentTrans.getWearerInvID() != null && garmentTrans.getWearerInvID() > 0) {
                        rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
                    }
                    if (garmentTrans.getReasonCodeID() != null && garmentTrans.getReasonCodeID() > 0) {
                        rt.setReasonCode(new ReasonCode(garmentTrans.getReasonCodeID()));
                    }
                    rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
                    rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(garmentTrans.getCreationTimestamp()));
                    rt.setImportedTimestamp(nowTS);
                    rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());


                    // Every optional value below is copied only when it is non-null, so a missing
                    // field keeps the RouteTransaction default instead of overwriting it with
                    // null.
                    if (garmentTrans.getLongDate1() != null) {
                        rt.setDateValue1(ABSUtil.fromLongToDate(garmentTrans.getLongDate1()));
                    }
                    if (garmentTrans.getLongDate2() != null) {
                        // 20991231 stands for the maximum date
                        rt.setDateValue2((garmentTrans.getLongDate2() != 20991231) ? ABSUtil.fromLongToDate(garmentTrans.getLongDate2()) : ABSUtil.getABSMaxDate());
                    }
                    if (garmentTrans.getLong1() != null) {
                        rt.setNumberValue1(garmentTrans.getLong1());
                    }
                    if (garmentTrans.getLong2() != null) {
                        rt.setNumberValue2(garmentTrans.getLong2());
                    }
                    if (garmentTrans.getLong3() != null) {
                        rt.setNumberValue3(garmentTrans.getLong3());
                    }
                    if (garmentTrans.getLong4() != null) {
                        rt.setNumberValue4(garmentTrans.getLong4());
                    }
                    if (garmentTrans.getLong5() != null) {
                        rt.setNumberValue5(garmentTrans.getLong5());
                    }
                    if (garmentTrans.getLong6() != null) {
                        rt.setNumberValue6(garmentTrans.getLong6());
                    }
                    if (garmentTrans.getLong7() != null) {
                        rt.setNumberValue7(garmentTrans.getLong7());
                    }
                    if (garmentTrans.getLong8() != null) {
                        rt.setNumberValue8(garmentTrans.getLong8());
                    }
                    if (garmentTrans.getLong9() != null) {
                        rt.setNumberValue9(garmentTrans.getLong9());
                    }
                    if (garmentTrans.getLong10() != null) {
                        rt.setNumberValue10(garmentTrans.getLong10());
                    }
                    if (garmentTrans.getString1() != null) {
                        rt.setStringValue1(garmentTrans.getString1());
                    }
                    if (garmentTrans.getString2() != null) {
                        rt.setStringValue2(garmentTrans.getString2());
                    }
                    if (garmentTrans.getString3() != null) {
                        rt.setStringValue3(garmentTrans.getString3());
                    }
                    if (garmentTrans.getString4() != null) {
                        rt.setStringValue4(garmentTrans.getString4());
                    }
                    if (garmentTrans.getString5() != null) {
                        rt.setStringValue5(garmentTrans.getString5());
                    }
                    if (garmentTrans.getString5() != null) {
                        rt.setStringValue5(garmentTrans.getString5());
                    }
                    if (garmentTrans.getString6() != null) {
                        rt.setStringValue6(garmentTrans.getString6());
                    }
                    if (garmentTrans.getString7() != null) {
                        rt.setStringValue7(garmentTrans.getString7());
                    }
                    if (garmentTrans.getString8() != null) {
                        rt.setStringValue8(garmentTrans.getString8());
                    }
                    if (garmentTrans.getString9() != null) {
                        rt.setStringValue9(garmentTrans.getString9());
                    }
                    if (garmentTrans.getString10() != null) {
                        rt.setStringValue10(garmentTrans.getString10());
                    }

                    if (garmentTrans.getDouble1() != null) {
                        rt.setDoubleValue1(garmentTrans.getDouble1());
                    }
                    if (garmentTrans.getDouble2() != null) {
                        rt.setDoubleValue2(garmentTrans.getDouble2());
                    }
                    if (garmentTrans.getDouble3() != null) {
                        rt.setDoubleValue3(garmentTrans.getDouble3());
                    }
                    if (garmentTrans.getDouble4() != null) {
                        rt.setDoubleValue4(garmentTrans.getDouble4());
                    }
                    if (garmentTrans.getDouble5() != null) {
                        rt.setDoubleValue5(garmentTrans.getDouble5());
                    }
                    if (garmentTrans.getDouble6() != null) {
                        rt.setDoubleValue6(garmentTrans.getDouble6());
                    }
                    if (garmentTrans.getDouble7() != null) {
                        rt.setDoubleValue7(garmentTrans.getDouble7());
                    }
                    if (garmentTrans.getDouble8() != null) {
                        rt.setDoubleValue8(garmentTrans.getDouble8());
                    }
                    if (garmentTrans.getDouble9() != null) {
                        rt.setDoubleValue9(garmentTrans.getDouble9());
                    }
                    if (garmentTrans.getDouble10() != null) {
                        rt.setDoubleValue10(garmentTrans.getDouble10());
                    }

                    try {
                        // Type 300 rows are grouped under a master transaction. The master is
                        // loaded lazily, only after a first type 300 row has set
                        // masterRouteTransaction_ID and masterRoute has been reset to null.
                        if (rt.getRouteTransactionType().getID() == 300L) {
                            if (masterRouteTransaction_ID != -1 && masterRoute == null) {
                                masterRoute = new RouteTransaction(masterRouteTransaction_ID);
                                pdRouteTransaction.load(masterRoute);
                            }
                            // A row joins the current master only if it has the same stop or the
                            // same customer link, and the same NumberValue7. Otherwise it starts a
                            // new master.
                            if (masterRoute != null &&
                                    ((masterRoute.getStop() != null && masterRoute.getStop().getID() == rt.getStop().getID()) ||
                                            (masterRoute.getCustomerLink() != null && masterRoute.getCustomerLink().getID() == rt.getCustomerLink().getID())) &&
                                    masterRoute.getNumberValue7() == rt.getNumberValue7()) {
                                rt.setMasterRouteTransaction(masterRoute);
                                pdRouteTransaction.create(rt);
                            } else {
                                // The new row's own ID becomes the master. If the row matches an
                                // earlier master already stored, that older ID is used instead, so
                                // a later upload keeps attaching to the same master.
                                masterRouteTransaction_ID = pdRouteTransaction.create(rt);
                                long oldMasterRouteTransaction_ID = pdRouteTransaction.getOldMasterRouteTransactionID(garmentTrans);
                                if (oldMasterRouteTransaction_ID != -1) {
                                    masterRouteTransaction_ID = oldMasterRouteTransaction_ID;
                                }
                                // The row is reloaded before the master reference is set and
                                // stored, so store() works on the persisted state produced by
                                // create().
                                pdRouteTransaction.load(rt);
                                rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransaction_ID));
                                // Resetting masterRoute makes the next type 300 row reload the
                                // master from masterRouteTransaction_ID, which may now be the
                                // older ID.
                                masterRoute = null;
                                pdRouteTransaction.store(rt);
                            }
                        } else {
                            pdRouteTransaction.create(rt);
                        }
                        // Type 311 rows get extra wearer processing after they are persisted, for
                        // both master and non-master creation.
                        if (rt.getRouteTransactionType().getID() == 311L) {
                            processModifyWearerTransaction(rt);
                        }
                    } catch (Exception ex) {
                        writeError("Error occurred while creating Garment Transaction for transactiontype " + msgError, ex);
                    }

                }
            } catch (java.lang.RuntimeException re) {
                writeError("Error occurred on upload while processing Garment Transactions. " + msgError, re);
                throw new WebServicesException("999");
            } catch (Exception e) {
                writeError("Error occurred on upload while processing Garment Transactions. " + msgError, e);
                throw new WebServicesException("999");
            } finally {
                writeMessage("END processing Garment Transactions");
            }
        } else {
            writeMessage("No Garment Transactions found to import!");
        }
    }

    /**
     * Handles an unload scan at a stop. When NumberValue1 holds a positive packing note container
     * ID, the scan is applied to that container and its content. Otherwise only the container
     * named in StringValue1 is scanned.
     */
    private void processContainerTransactionUnload(RouteTransaction routeTrans, long stopID) throws Exception {
        long packingNoteContainerID = routeTrans.getNumberValue1();
        Timestamp scanDateTime = routeTrans.getPdaCreationTimestamp();
        writeMessage("For PackingNoteContainer ID " + packingNoteContainerID + ", stopID " + stopID + "  process STOP_TRANSACTION_UNLOAD_SCAN transaction !", 1);
        PackingNoteContainer pnc = new PackingNoteContainer(packingNoteContainerID);
        // The PackingNoteContainer is constructed before this check but is loaded and stored only
        // for a positive ID.
        if (packingNoteContainerID > 0) {
            pdPackingNoteContainer.load(pnc);
            pnc.setDeliveryScanTimestamp(scanDateTime);
            pdPackingNoteContainer.storeInfo(pnc);
            if (pnc.getContainer() != null) {
                Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
                // Status 21 and scan transaction type 546 mark the unload. The pick-up path uses
                // 22 and 547.
                setStatusForContainerScanTransactions(routeTrans, scanDateTime, container, 21);
                createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
            }
            //3. Update the record in PackingNoteContainerContentUI 
            pdUniqueItem.updatePackingNoteContainerContentUIForUnloadScan(packingNoteContainerID, scanDateTime);
            //4. Create the scans for the unloaded PackingNoteContainer content
            long routeID = pdRouteControl.getRouteIDForRouteControl(routeTrans.getRouteControl().getID());
            pdScan.createScanForPNContainerContentUIForUnloadScan(packingNoteContainerID, scanDateTime, routeID);
        } else { // no packing note, just container scan

            Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
            if (container != null) {

                // Before binding distribution point to Container, try to get DP from Packingnote or stop.
                SelectionCriteria sc = new SelectionCriteria();
                // The distribution point is taken from the first packing note of the stop. Only
                // when the stop has none does it fall back to the stop's route data or the
                // customer.
                sc.addCondition("stop_id", 1, stopID, 9);
                ArrayList<PackingNote> pns = pdPackingNote.getCollection(sc);
                DistributionPoint dp = null;
                if (pns == null || pns.size() == 0) {
                    Stop stop = new Stop(stopID);
                    pdStop.load(stop);
                    if (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null && stop.getRouteStop().getDeliveryPoint().getID() > 0) {
                        ArrayList<DistributionPoint> dps = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(routeTrans.getRouteControl().getID(), stopID);
                        if (dps != null && dps.size() > 0) {
                            // Only the first active distribution point is used when several exist.
                            dp = dps.get(0);
                        }
                    } else {
                        // stop.getCustomer() is dereferenced without a check in this branch.
                        dp = pdDistributionPoint.getFirstDistributionPointOfCustomer(stop.getCustomer().getID(), false, 0, true);
                    }
                } else {
                    PackingNote pn = pns.get(0);
                    pdPackingNote.load(pn);
                    dp = pn.getDistributionPoint();
                }

                setStatusForContainerScanTransactions(routeTrans, scanDateTime, container, 21);
                container.setLastOutScanDate(scanDateTime);
                // An existing distribution point on the container is kept. The looked-up one is
                // assigned only when none is set or its ID is 0 or less, and it may itself be
                // null.
                if (container.getDistributionPoint() == null || container.getDistributionPoint().getID() <= 0) {
                    container.setDistributionPoint(dp);
                }
                createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
            } else {
                writeError("Could not find container, stopID " + stopID);
            }
        }
    }

    /**
     * Handles a pick-up scan. Only a found container with a positive ID gets status 22 and a type
     * 547 scan transaction. Otherwise the failure is logged and nothing is written.
     */
    private void processContainerTransactionPickUp(RouteTransaction routeTrans, long stopID) throws Exception {

        Timestamp scanDateTime = routeTrans.getPdaCreationTimestamp();
        Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
        if (container != null && container.getID() > 0) {
            setStatusForContainerScanTransactions(routeTrans, scanDateTime, container, 22);
            // Pick-ups are not tied to a packing note container, so null is passed as its ID.
            createContainerScanTransaction(routeTrans, stopID, null, container, 547L);
        } else {
            writeError("Container " + routeTrans.getStringValue1() + " not found at stop " + stopID);
        }
    }
}
