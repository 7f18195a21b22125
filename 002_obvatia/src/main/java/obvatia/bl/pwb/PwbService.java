/*
 * Manages residential laundry items and the clients who own them. It moves a client to another
 * customer, together with their uniquely identified items, rent, billing info, contact persons and
 * product filters. It also finds items by ID code, creates scan records, generates item ID codes,
 * queues label reprints, builds label batches and delivery notes, assigns clients to
 * sorting-station locations and picks a delivery route for a batch. All reads and writes go
 * through the data-access fields below, and optional behaviour is switched by AppServer module and
 * setting checks. moveClient runs the move steps in a fixed order and passes two per-move lookup
 * maps to moveUniqueResidentialItem, so each product and business unit is resolved once per move.
 */
package obvatia.bl.pwb;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDBusinessUnitActivities;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDClientProdFinishingMethod;
import obvatia.dal.pwb.IPDClientRentAdjustment;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.dal.pwb.IPDLTXSortSessionLocContents;
import obvatia.dal.pwb.IPDLTXSortSessionLocation;
import obvatia.dal.pwb.IPDLTXSortingStationLocation;
import obvatia.dal.pwb.IPDRaggedResidentialItem;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDResidentialRent;
import obvatia.dal.pwb.IPDUniqueResidItemImage;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidWorkstationPrintLabelException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PwbService extends GenericService {

    /**
     * Data-access objects that the methods below use for loading, creating, storing and removing
     * records; none is assigned in this class.
     */
    private IPDClient pdClient;
    private IPDDepartmentRoom pdDepartmentRoom;
    private IPDUniqueResidentialItem pdUniqueResidentialItem;
    private IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
    private IPDCustomer pdCustomer;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDRaggedResidentialItem pdRaggedResidentialItem;
    private IPDResidentialItemScan pdResidentialItemScan;
    private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
    private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private IPDClientDeliveryNote pdClientDeliveryNote;
    private IPDBatch pdBatch;
    private IPDProduct pdProduct;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDLabelPrinter pdLabelPrinter;
    private IPDLabelLayout pdLabelLayout;
    private IPDLTXSortingStationLocation pdLTXSortingStationLocation;
    private IPDLTXSortSessionLocation pdLTXSortSessionLocation;
    private IPDLTXSortSessionLocContents pdLTXSortSessionLocContents;
    private IPDCustomerActivities pdCustomerActivities;

    private transient IPDBusinessUnitActivities pdBusinessUnitActivities;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDResidentialRent pdResidentialRent;
    private IPDClientProdFinishingMethod pdClientProdFinishingMethod;
    private IPDClientBillingInfo pdClientBillingInfo;
    private IPDClientInvoiceCategory pdClientInvoiceCategory;
    private IPDClientContactPerson pdClientContactPerson;
    private IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
    private IPDClientRentAdjustment pdClientRentAdjustment;
    private IPDReasonCode pdReasonCode;

    private transient IPDFlag pdFlag;

    private transient IPDUniqueResidItemImage pdUniqueResidItemImage;

    /**
     * Holds the same data-access type as pdBusinessUnit; it is read only by
     * calculateBusinessUnitForPrintingLabels, to load the default unit together with its plant.
     */
    private IPDBusinessUnit pbBusinessUnit;

    /**
     * Moves one item to destinationClient and returns the business unit it now belongs to. The
     * caller owns buPerProduct and uiConfsPerBu and passes the same maps for every item of one
     * move. That way each product's processing unit and each unit's ID configurations are queried
     * only once. When the unit changes, the item's primary ID must match one of the target unit's
     * ID configurations; otherwise the move is refused with a message naming that unit.
     */
    public BusinessUnit moveUniqueResidentialItem(BusinessUnit plpcBu, Customer destinationCustomer, Client destinationClient,
            UniqueResidentialItem uri, HashMap<Long, BusinessUnit> buPerProduct,
            HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu, boolean fromWeb) throws ServerArchipelException {
        BusinessUnit newBusinessUnit = plpcBu;
        // Only a product item that has a product gets a positive ID here. Plain items and product
        // items without a product get -1 and stay on plpcBu, the processing unit already chosen
        // for the destination customer.
        long productID = (uri instanceof UniqueResidentialItemProduct)
                && (((UniqueResidentialItemProduct) uri).getProduct() != null) ? ((UniqueResidentialItemProduct) uri)
                .getProduct().getID() : -1;
        if (productID > 0) {
            newBusinessUnit = buPerProduct.get(productID);
            if (newBusinessUnit == null) {
                // A non-positive result means the destination customer has no process unit for
                // this product, so plpcBu is used. The fallback is cached too, so later items with
                // the same product skip this query.
                long newBusinessUnitID = pdCustomerActivities.getProcessBUForProduct(destinationCustomer.getID(), productID);
                if (newBusinessUnitID > 0) {
                    newBusinessUnit = new BusinessUnit(newBusinessUnitID);
                    pdBusinessUnit.loadInfo(newBusinessUnit);
                } else {
                    newBusinessUnit = plpcBu;
                }
                buPerProduct.put(Long.valueOf(productID), newBusinessUnit);
            }
        }
        // ID ranges are checked only when the item changes business unit; an item that stays in
        // its current unit keeps its primary ID without any check.
        if (uri.getBusinessunit().getID() != newBusinessUnit.getID()) {
            ArrayList<UniqueIdConfiguration> uiConfs = uiConfsPerBu.get(Long.valueOf(newBusinessUnit.getID()));
            // Configurations are fetched with package type 5 for the target unit. An empty or null
            // result throws before anything is cached, so the same unit is queried again on the
            // next item.
            if (uiConfs == null) {
                SelectionCriteria scc = new SelectionCriteria();
                scc.addEqualCondition("businessUnit", newBusinessUnit.getID());
                scc.addEqualCondition("packageType", 5);
                uiConfs = configurationService.getAllUniqueIdConfigurations(scc);
                if ((uiConfs == null) || (uiConfs.size() == 0)) {
                    throw new ServerArchipelException(
                            getResourceBundle("PWB_Res").getString("msgMove_ID_Range") + " " + newBusinessUnit.getCode());
                }
                uiConfsPerBu.put(Long.valueOf(newBusinessUnit.getID()), uiConfs);
            }
            boolean match = false;
            Iterator<UniqueIdConfiguration> itConf = uiConfs.iterator();
            // Stops at the first configuration whose format accepts the item's primary ID. If none
            // matches, the move is refused by the throw below.
            while ((itConf.hasNext()) && (!match)) {
                UniqueIdConfiguration uic = itConf.next();
                match = uic.doesMatchConfiguration(uic.getFormat(), uri.getPrimaryid());
            }
            if (!match) {
                throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgMove_ID") + " "
                        + uri.getPrimaryid() + " " + getResourceBundle("PWB_Res").getString("msgMove_ID_Conf") + " "
                        + newBusinessUnit.getCode());
            }
        }
        // The move is committed right after each item. A unique-constraint failure here is
        // reported as a message naming the primary ID and the target unit.
        try {
            pdUniqueResidentialItem.moveToClient(destinationClient.getID(), newBusinessUnit.getID(), uri, fromWeb);
            Transaction.commit();
        } catch (UniqueConstrainedException uce) {
            throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgMove_ID") + " "
                    + uri.getPrimaryid() + " " + getResourceBundle("PWB_Res").getString("msgMove_ID_BU") + " "
                    + newBusinessUnit.getCode());
        }
        return newBusinessUnit;
    }

    /**
     * Creates a scan of the given transaction type for an item identified by its database ID. It
     * tries a product item first, then a plain unique item, then a ragged item. Any failure is
     * only logged, so the caller gets null, or a scan without an ID if the insert itself failed.
     */
    public ResidentialItemScan createResidentialItemScanForImageCapture(long itemId, long transactionTypeId) {
        ResidentialItemScan residentialItemScan = null;
        try {
            UniqueResidentialItem uri = new UniqueResidentialItemProduct(itemId);
            try {
                // If no product row exists, the item is treated as a plain unique item. The base
                // load below still runs, but a plain item produces no scan, so the method returns
                // null for it.
                pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri, false);
            } catch (NoDataFoundException ndfe) {
                uri = new UniqueResidentialItem(itemId);
            }
            try {
                pdUniqueResidentialItem.load(uri);
                if (uri instanceof UniqueResidentialItemProduct) {
                    residentialItemScan = ((UniqueResidentialItemProduct) uri).makeScan(
                            getSession().toUserSession(),
                            new TransactionType(transactionTypeId));
                }
            } catch (NoDataFoundException ndfe) {
                // Reached when no unique item has this ID at all. The ragged item yields a scan
                // only when it has a product.
                RaggedResidentialItem raggedResidentialItem = new RaggedResidentialItem(itemId);
                pdRaggedResidentialItem.load(raggedResidentialItem);

                if (raggedResidentialItem.getProduct() != null) {
                    residentialItemScan = raggedResidentialItem.makeScan(
                            getSession().toUserSession(),
                            new TransactionType(transactionTypeId));
                }
            }
            if (residentialItemScan != null) {
                // The generated database ID is set on the returned scan so the caller can refer to
                // the stored record.
                residentialItemScan.setID(pdResidentialItemScan.create(residentialItemScan));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return residentialItemScan;
    }

    /**
     * Builds the next ID code from a per-unit, per-package-type sequence. For example, unit code
     * "A1" with package type 5 reads sequence SEQ_UNIQUEITEM_A1_5; a value "42" with a configured
     * length of 6 becomes "000042". The NullPointerException branch covers a missing generate
     * configuration. An empty string is returned only if the exception handler returns instead of
     * throwing.
     */
    public String generateIdCode(int packageType) throws ServerArchipelException {
        String seqName = "SEQ_UNIQUEITEM_" + getSession().getCurrentBusinessUnit().getCode() + "_" + packageType;
        UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfiguration(packageType);
        try {
            String nextVal = pdUniqueResidentialItem.getStringSequenceNextVal(seqName);
            return ABSUtil.LeftPad(nextVal, configuration.getLength(), '0');
        } catch (SequenceNotFound snf) {
            ExceptionHandlerServer.handle(snf, getResourceBundle("PWB_Res").getString("msgConfigurationNotExist"));
        } catch (NullPointerException e) {
            ExceptionHandlerServer.handle(e, getResourceBundle("PWB_Res").getString("msgConfigurationNotExist"));
        } catch (SeqNextValFailure snvf) {
            ExceptionHandlerServer.handle(snvf, getResourceBundle("PWB_Res").getString("msgMaxCodeReached"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return "";
    }

    /**
     * Finds an item by its ID code, looking first among unique items and then among ragged items.
     * It fills in flags, client extra info, production info, image count and internal processing
     * unit as modules allow. Every exception is caught and only logged, including the "not found"
     * one thrown below. So an unknown code, or any load failure, gives null, not an exception.
     */
    public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException {

        long itemID = -1;

        boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        boolean isOverAllUniqueGarmentID = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
        boolean hasImageViewer = AppServer.getInstance().hasModule("IMAGEVIEWER");

        try {
            itemID = pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr);
            if (itemID != -1L) {
                UniqueResidentialItemProduct uniqueResidentialItem = new UniqueResidentialItemProduct(itemID);
                // If the product info or details fail to load, a fresh object with the same ID is
                // used. The base load below still fills the general item fields.
                try {
                    pdUniqueResidentialItemProduct.loadInfo(uniqueResidentialItem, false);
                    pdUniqueResidentialItemProduct.loadDetails(uniqueResidentialItem);
                } catch (Exception e) {
                    uniqueResidentialItem = new UniqueResidentialItemProduct(itemID);
                }
                pdUniqueResidentialItem.load(uniqueResidentialItem);
                // Loads both active and inactive flags, then completes each flag's own info before
                // attaching the list to the item.
                ArrayList<UniqueResidentialItemFlag> activeAndNonActiveFlags = pdUniqueResidentialItemFlag
                        .loadAllActiveAndNonActiveForUniqueItemResidentailScan(uniqueResidentialItem.getID());
                if (activeAndNonActiveFlags != null) {
                    for (UniqueResidentialItemFlag f : activeAndNonActiveFlags) {
                        pdFlag.loadInfo(f);
                    }
                }
                uniqueResidentialItem.setAllUniqueResidentialItemFlags(activeAndNonActiveFlags);
                pdClient.loadClientExtraInfoForMaintainScreen(uniqueResidentialItem.getClient());
                ClientDeliveryNoteLineScan ls = pdUniqueResidentialItem.getProductionInformation(itemID);
                uniqueResidentialItem.setClientDeliveryNoteLineScan(ls);
                // The unit code and description and the internal processing unit are filled only
                // when the INTERNALCALC module is present and the overall unique garment ID
                // setting is on. Without a product, the customer's PWB-product internal unit is
                // used.
                if (hasInternalCalc && isOverAllUniqueGarmentID) {
                    uniqueResidentialItem.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(uniqueResidentialItem.getBusinessunit()
                            .getID()));
                    if (uniqueResidentialItem.getProduct() != null) {
                        uniqueResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalBUForProduct(
                                uniqueResidentialItem.getClient().getCustomer().getID(),
                                uniqueResidentialItem.getProduct().getID()));
                    } else {
                        uniqueResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalProcessBUForPWBProduct(uniqueResidentialItem
                                .getClient().getCustomer().getID()));
                    }
                }

                if (hasImageViewer) {
                    uniqueResidentialItem.setNumberOfImages(pdUniqueResidItemImage.getNumberOfImages(uniqueResidentialItem.getID()));
                }
                return uniqueResidentialItem;
            }
            // The ragged-item path fills the same extra info as the unique path, but it loads no
            // flags and no product details.
            itemID = pdRaggedResidentialItem.getRaggedResidentialItemID(idCodeStr);
            if (itemID == -1L) {
                throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr + " "
                        + getResourceBundle("PWB_Res").getString("msghas_not_been_found_"), "");
            }
            RaggedResidentialItem raggedResidentialItem = new RaggedResidentialItem(itemID);
            pdRaggedResidentialItem.load(raggedResidentialItem);
            pdClient.loadClientExtraInfoForMaintainScreen(raggedResidentialItem.getClient());
            ClientDeliveryNoteLineScan ls = pdUniqueResidentialItem.getProductionInformation(itemID);
            raggedResidentialItem.setClientDeliveryNoteLineScan(ls);
            if (hasInternalCalc && isOverAllUniqueGarmentID) {
                raggedResidentialItem.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(raggedResidentialItem.getBusinessunit()
                        .getID()));
                if (raggedResidentialItem.getProduct() != null) {
                    raggedResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalBUForProduct(raggedResidentialItem
                            .getClient().getCustomer().getID(), raggedResidentialItem.getProduct().getID()));
                } else {
                    raggedResidentialItem.setInternalProcessingBusinessUnit(pdCustomerActivities.getInternalProcessBUForPWBProduct(raggedResidentialItem
                            .getClient().getCustomer().getID()));
                }
            }
            if (hasImageViewer) {
                raggedResidentialItem.setNumberOfImages(pdUniqueResidItemImage.getNumberOfImages(raggedResidentialItem.getID()));
            }
            return raggedResidentialItem;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return null;
    }

    /**
     * Queues a label reprint for each given item and returns the created queue records. With a
     * positive labelLayoutID, that layout and its printer, resolved for the session's workstation,
     * are used for every item. Otherwise the layout comes from each item's customer settings and
     * the printer from the workstation_ID argument. A missing printer raises
     * InvalidWorkstationPrintLabelException, which is handed to the exception handler by the catch
     * below.
     */
    public ArrayList reprintLabels(ArrayList uris, long workstation_ID, long clientDeliveryNoteID, long labelLayoutID)
            throws ServerArchipelException {
        ArrayList posToPrint = new ArrayList();
        try {
            LabelLayout codeLabelLayout = null;
            LabelPrinter codeLabelPrinter = null;
            if (labelLayoutID > 0L) {
                //in this case we can load the label printer, because we are using one regardless of customer configuration
                codeLabelLayout = new LabelLayout(labelLayoutID);
                pdLabelLayout.loadInfo(codeLabelLayout);
                codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(), getSession().getWorkstation().getID());
            }
            UniqueResidentialItem uniqueItem;
            int n = uris.size();
            for (int i = 0; i < n; i++) {
                uniqueItem = (UniqueResidentialItem) uris.get(i);
                UniqueResidentialItemProduct urip = null;
                // Each item is reloaded by its primary ID so the queue record is built from the
                // full product item, not from the object passed in.
                urip = (UniqueResidentialItemProduct) getUniqueResidentialItem(uniqueItem.getPrimaryid());
                if (labelLayoutID <= 0L) {
                    codeLabelLayout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(uniqueItem.getID(), false);
                    codeLabelPrinter = scanService.getConfiguredLabelPrinter(codeLabelLayout.getID(), workstation_ID);
                }
                if (codeLabelPrinter == null) {
                    throw new InvalidWorkstationPrintLabelException();
                }
                posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecord(urip, codeLabelPrinter.getID(),
                        codeLabelLayout.getID(), clientDeliveryNoteID, 1, true, false));
            }
            return posToPrint;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return posToPrint;
    }

    /**
     * Removes an item from circulation; items that are not product items are ignored. An item with
     * status code "10", a product and a stay other than the one returned for (5, 90) is replaced
     * by a ragged item with status "UR"/"30" and gets a scan of type 43 when fromBatch, otherwise
     * 42. An item with status "20", that stay, or no product is only removed. Any other
     * combination is left untouched.
     */
    public void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uniqueResidentialItem, boolean fromBatch, String stationCode)
            throws ServerArchipelException {
        if (!(uniqueResidentialItem instanceof UniqueResidentialItemProduct)) {
            return;
        }
        long stay90 = AppServer.getInstance().getStayID(5, 90, getSession().getLocale());

        UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) uniqueResidentialItem;

        if (uri.getStatus().getCode().equals("10") && uri.getStay().getID() != stay90 && uri.getProduct() != null) {
            pdUniqueResidentialItem.remove(uri.getID());
            Status ragStatus = new Status(AppServer.getInstance().getStatusID("UR", "30", getSession().getLocale()));
            RaggedResidentialItem rri = uri.makeRaggedResidentialItem(ragStatus);
            pdRaggedResidentialItem.create(rri);
            // The scan is built from the item before it is removed. Its batch and delivery-note
            // references are cleared because the item no longer belongs to a production run.
            long transactionTypeID = fromBatch ? 43 : 42;
            ResidentialItemScan scan = uri.makeScan(getSession().toUserSession(), new TransactionType(transactionTypeID));
            scan.setBatchNumber(null);
            scan.setClientDeliveryNoteNumber(null);
            scan.setBatch(null);
            scan.setClientDeliveryNoteLine(null);
            if (stationCode != null) {
                scan.setScanStation(stationCode);
            }
            pdResidentialItemScan.create(scan);
        } else if (uri.getStatus().getCode().equals("20") || uri.getStay().getID() == stay90 || uri.getProduct() == null) {
            pdUniqueResidentialItem.remove(uri.getID());
        }
    }

    /**
     * Stores a new client delivery note and returns its ID. A note number of zero or less is drawn
     * from the process unit's code, so that unit's info is loaded first. A sequence number of zero
     * or less becomes the batch's highest plus one, for example 4 becomes 5, so a batch is
     * required in that case.
     */
    public long addClientDeliveryNote(ClientDeliveryNote clientdeliverynote) throws ServerArchipelException {
        long id = 0;
        if (clientdeliverynote.getNoteNumber() <= 0) {
            pdBusinessUnit.loadInfo(clientdeliverynote.getProcessBU());
            long noteNumber = pdClientDeliveryNote.getNoteNumber(clientdeliverynote.getProcessBU().getCode());
            clientdeliverynote.setNoteNumber(noteNumber);
        }
        if (clientdeliverynote.getSequenceNumber() <= 0) {
            int seqNr = pdClientDeliveryNote.getHighestSequenceNumberInBatch(clientdeliverynote.getBatch().getID());
            clientdeliverynote.setSequenceNumber(seqNr + 1);
        }
        // The presort number is copied from the client only when the RESIDENTDELNOTE module is
        // present and the client's customer presorts. Otherwise it is explicitly set to null, and
        // the packing note is always cleared.
        boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        Integer presortNumber = null;
        if (hasRESIDENTDELNOTE && pdCustomerResidentialSettings.clientHasPresortCustomer(clientdeliverynote.getClient().getID())) {
            Client client = pdClient.getClientByID(clientdeliverynote.getClient().getID());
            presortNumber = client.getPresortNumber();
        }
        clientdeliverynote.setPresortNumber(presortNumber);
        clientdeliverynote.setPackingNote(null);
        id = pdClientDeliveryNote.create(clientdeliverynote);

        // creates a new record in the presort batch if none exists
        if (clientdeliverynote.getBatch() != null && clientdeliverynote.getPresortNumber() != null) {
            // Runs after the note is stored, so the presort batch is ensured only for notes that
            // were actually created.
            Main.getBean(PWBProcedures.class).createPresortBatchIfNotExists(clientdeliverynote.getBatch().getID(),
                    clientdeliverynote.getPresortNumber(), clientdeliverynote.getDeliveryDate());
        }
        return id;
    }

    /**
     * Adds a touch-screen count to the delivery-note line matching the note, product, size and
     * finishing method, creating the line with origin 3 when none exists. Take an existing line
     * with 3 in and 2 out and a count of 4. Counting in with fillDefaultCountedOut gives 7 in and
     * 6 out. Counting out with the flag sets out to 4, and counting out without it gives out 6.
     * The long count is cast to int.
     */
    public void processProductCountOnNote(boolean in, boolean fillDefaultCountedOut, ClientDeliveryNote clientDeliveryNote,
            TouchScreenButton tsb, long howMuchToCount) throws ServerArchipelException {
        ClientDeliveryNoteLine cdnl = pdClientDeliveryNoteLine.getClientDeliveryNoteLine(clientDeliveryNote.getID(), tsb.getProduct()
                .getID(), tsb.getSizeDefinition().getID(), tsb.getFinishingMethod().getID());
        if (cdnl != null) {
            if (in) {
                cdnl.setQtyCountedIn(cdnl.getQtyCountedIn() + (int) howMuchToCount);
                if (fillDefaultCountedOut) {
                    cdnl.setQtyCountedOut(cdnl.getQtyCountedOut() + (int) howMuchToCount);
                }
            } else {
                if (fillDefaultCountedOut) {
                    cdnl.setQtyCountedOut((int) howMuchToCount);
                } else {
                    cdnl.setQtyCountedOut(cdnl.getQtyCountedOut() + (int) howMuchToCount);
                }
            }
            pdClientDeliveryNoteLine.store(cdnl);
        } else {
            cdnl = new ClientDeliveryNoteLine();
            cdnl.setClientDeliveryNote(clientDeliveryNote);
            cdnl.setOrigin(3);
            cdnl.setProduct(tsb.getProduct());
            cdnl.setSizeDefinition(tsb.getSizeDefinition());
            cdnl.setFinishingMethod(tsb.getFinishingMethod());
            if (in) {
                cdnl.setQtyCountedIn((int) howMuchToCount);
                if (fillDefaultCountedOut) {
                    cdnl.setQtyCountedOut((int) howMuchToCount);
                }
            } else {
                cdnl.setQtyCountedOut((int) howMuchToCount);
            }

            // A new line's invoicing unit is looked up from the note's customer and the product,
            // not from the touch-screen button.
            cdnl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(clientDeliveryNote.getCustomer().getID(), tsb.getProduct()
                    .getID()));
            pdClientDeliveryNoteLine.create(cdnl);
        }
    }

    /**
     * Checks if one can update the Box Numbers
     *
     * @param batchID    long
     * @param customerID long
     * @return boolean
     */
    public boolean checkIfCanUpdateBoxNumbers(long batchID, long customerID, boolean presortCustomer, int presortNumber)
            throws ServerArchipelException {
        // The box-number check runs only for a positive customer ID, a presort customer and a
        // positive presort number. It then counts notes in this batch with this presort number
        // whose box number is not 0. Updating is allowed only when that count equals
        // BigDecimal.ZERO. BigDecimal.equals also compares scale, so the count must come back as a
        // zero with scale 0.
        boolean canUpdateBoxNumbers = (customerID > 0) && presortCustomer && (presortNumber > 0);
        // check that no client delivery note has a box number filled in yet
        if (canUpdateBoxNumbers) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("BATCH_ID", 1, Long.valueOf(batchID), 9);
            sc.addCondition("PRESORTNUMBER", 1, Integer.valueOf(presortNumber), 9);
            String sqlStatement = "SELECT COUNT(1) FROM CLIENTDELIVERYNOTE WHERE BOXNUMBER != 0";
            canUpdateBoxNumbers = canUpdateBoxNumbers
                    && BigDecimal.ZERO.equals(pdBatch.selectOneColumnGeneric(sqlStatement, sc));
        }
        return canUpdateBoxNumbers;
    }

    /**
     * Returns the delivery point ID to use on a delivery note for this client, or -1 for other
     * client types. A resident goes through department room, then distribution point, then
     * delivery point. A private person uses their own delivery point if set, otherwise their
     * distribution point's. Exceptions go to the handler; -1 is returned if it does not throw.
     */
    public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException {
        long result = -1;
        try {
            Client client = pdClient.getClientByID(clientID);
            if (client instanceof ClientResident) {
                DepartmentRoom dr = ((ClientResident) client).getDepartmentRoom();
                pdDepartmentRoom.loadInfo(dr);
                DistributionPoint dip = dr.getDistributionPoint();
                pdDistributionPoint.loadInfo(dip);
                result = dip.getDeliveryPoint().getID();
            }
            if (client instanceof ClientPrivatePerson) {
                DeliveryPoint dp = ((ClientPrivatePerson) client).getDeliveryPoint();
                if (dp != null) {
                    result = ((ClientPrivatePerson) client).getDeliveryPoint().getID();
                } else {
                    DistributionPoint dip = ((ClientPrivatePerson) client).getDistributionPoint();
                    pdDistributionPoint.loadInfo(dip);
                    result = dip.getDeliveryPoint().getID();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return result;
    }


    /**
     * Returns an open label batch for this unit and the current week-year and week, or null when
     * the BATCHNRFORLABELS setting is 0 or cannot be read. The search starts at the setting's
     * value and skips batches that are closed or have an origin other than 6.
     */
    public Batch getNextBatchForLabels(long businessUnitID) throws ServerArchipelException {
        int batchNrForLabelSysSetting = 0;
        try {
            batchNrForLabelSysSetting = AppServer.getIntSettingValue("BATCHNRFORLABELS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            batchNrForLabelSysSetting = 0;
        }
        if (batchNrForLabelSysSetting == 0) {
            return null;
        }
        Date cDate = new Date(System.currentTimeMillis());

        int year = ABSUtil.getYearNumberOfWeek(cDate);
        int week = ABSUtil.getWeekNumber(cDate);
        int day = ABSUtil.getABSDayOfWeek(cDate);


        Batch batch = null;
        long batchNr = batchNrForLabelSysSetting;
        batch = pdBatch.getBatchForLabelPrinting(businessUnitID, year, week, batchNr);

        //we should assure that we don't create/reuse a batch of another type than labels
        while (batch != null && batchNr <= 9999L && (batch.getClosingDate() != null || batch.getOrigin() != 6)) {
            batchNr++;
            batch = pdBatch.getBatchForLabelPrinting(businessUnitID, year, week, batchNr);
        }
        if (batchNr > 9999L) {
            throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
        }
        if (batch == null) {
            // The new batch takes its code and colour from the existing batch that
            // getMaxBatchForLabelPrinting returns for this number. It is created open with origin
            // 6 and no customer or closing data.
            Batch maxBatch = pdBatch.getMaxBatchForLabelPrinting(batchNr);
            batch = new Batch();
            batch.setBusinessUnit(new BusinessUnit(businessUnitID));
            batch.setYear(year);
            batch.setWeek(week);
            batch.setBatchNumber(batchNr);

            if (maxBatch != null) {
                batch.setBatchCode(maxBatch.getBatchCode());
                batch.setBatchColor(maxBatch.getBatchColor());
            }

            batch.setDay(new Day(day));
            batch.setBatchDate(cDate);
            batch.setOrigin(6);
            batch.setStatus(1);
            batch.setExtrahandling(false);
            batch.setBulkMasterBatch(null);
            batch.setClosingDate(null);
            batch.setClosingUser(null);
            batch.setCustomer(null);

            batch.setID(pdBatch.create(batch));
        }
        // A found batch with status 0 is set to status 1 and stored, so the caller always gets a
        // batch with status 1.
        if ((batch != null) && (batch.getStatus() == 0)) {
            batch.setStatus(1);
            pdBatch.store(batch);
        }
        return batch;
    }

    /**
     * Returns this client's origin-7 delivery note in the batch, creating it through PWBProcedures
     * when none exists. Before creating, the customer's info, delivery days and residential
     * settings are loaded onto the client's customer object. A reused note is returned carrying
     * only its ID.
     */
    public ClientDeliveryNote getClientDeliveryNoteForLabels(Batch batch, Client client, BusinessUnit processBusinessUnit, Product product)
            throws ServerArchipelException {
        int origin = 7;
        ClientDeliveryNote cdn = null;
        long id = pdClientDeliveryNote.getClientDelNoteIDInBatch(client.getID(), batch.getID(), origin);
        if (id <= 0) {
            Customer customer = client.getCustomer();
            pdCustomer.loadInfo(customer);
            customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));

            customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
            pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());
            PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
            cdn = pwbProcedures.createClientDeliveryNote(batch, client, null, null, null, null, 0.0, 0.0, 0, null, null, null, origin, false,
                    false, false, processBusinessUnit, true, product);
        } else {
            cdn = new ClientDeliveryNote(id);
        }
        return cdn;
    }


    /**
     * Builds an unsaved batch for the customer and gives it the lowest active batch colour ID, or
     * -1 when the query returns nothing convertible to a long.
     */
    public Batch makeBatch(long customerID) throws ServerArchipelException {
        Batch batch = makeBatchWithoutColor(customerID);
        long batchColorID = -1;
        String sqlString = " select min(bc.batchcolor_id) from batchcolor bc where bc.active='Y'";
        batchColorID = ABSUtil.toLong(pdBatch.selectOneColumnGeneric(sqlString), -1L);
        batch.setBatchColor(new BatchColor(batchColorID));

        return batch;
    }

    /**
     * @param customerID
     * @return
     * @throws ServerArchipelException
     */
    protected Batch makeBatchWithoutColor(long customerID) throws ServerArchipelException {
        // Builds an unsaved batch (ID -1) for the current unit and customer, dated today. The
        // week-based year and week also select the next available batch number.
        Batch batch = new Batch(-1L);
        Date crtDate = new Date(System.currentTimeMillis());
        int year = ABSUtil.getYearNumberOfWeek(crtDate);
        int week = ABSUtil.getWeekNumber(crtDate);
        int day = ABSUtil.getABSDayOfWeek(crtDate);
        batch.setBusinessUnit(getSession().getCurrentBusinessUnit());
        batch.setCustomer(new Customer(customerID));
        batch.setYear(year);
        batch.setWeek(week);
        long batchNo = pdBatch.getNextAvailableBatchNumber(true, year, week);
        batch.setBatchNumber(batchNo);
        batch.setDay(new Day(day));
        batch.setBatchDate(crtDate);
        batch.setExtrahandling(false);
        return batch;
    }


    /**
     * Assigns the batch's clients, sorted by legacy code, to the sorting station's locations in
     * list order; crtRowDTO is the 1-based position of the next free location. Each
     * laundry-services participant gets its own location, one per configured location for
     * residents. All non-participants share a single location, created for the first of them, with
     * a sort string of 80 'Z' characters. Once the locations run out, the remaining clients get no
     * rows.
     */
    public void attachClientsToLocations(Customer customer, long batchID, long sortingStationID, long sortSessionID) throws ServerArchipelException {

        ArrayList clientList = pdClient.getClientsInBatchForSortDeviceScan(batchID, customer.getID());
        Collections.sort(clientList, new MyClientSortStringComparator());
        LTXSortSessionLocContents ltxSortSessionLocContents;

        long ltxSortSessionLocationForNonParticipantsID = -1;

        Client client;
        ArrayList dtoVSortingLocationList = pdLTXSortingStationLocation.getSortingstationLocationForSortDeviceScan(sortingStationID);
        LTXSortSessionLocation ltxSortSessionLocation = null;

        boolean isLaundryServicesParticipant;
        int crtRowCllient;
        int crtRowDTO;
        // Example: with 3 locations, participant A with 2 locations takes rows 1 and 2.
        // Non-participant B creates the shared location on row 3, and every later non-participant
        // reuses it. Participant C finds no free row and gets nothing.
        for (crtRowCllient = 0, crtRowDTO = 1; crtRowCllient < clientList.size(); crtRowCllient++) {
            client = (Client) clientList.get(crtRowCllient);
            // Only a ClientResident can be a participant, so every other client type is handled as
            // a non-participant.
            isLaundryServicesParticipant = client instanceof ClientResident && ((ClientResident) client).isLaundryServicesParticipant();
            //client is a ClientResident and it has locations defined, so we will create a LTXSortSessionLocContents for each of his locations
            if ((client instanceof ClientResident) && (((ClientResident) client).getNumberOfLocations() >= 1)) {
                for (int i = 1; i <= ((ClientResident) client).getNumberOfLocations(); i++) {
                    if (crtRowDTO <= dtoVSortingLocationList.size()) {
                        // Parsed as (non-participant and no shared location yet) or participant. A
                        // later non-participant skips creation and only adds a contents row
                        // pointing at the shared location.
                        if (!isLaundryServicesParticipant && ltxSortSessionLocationForNonParticipantsID == -1 || isLaundryServicesParticipant) {
                            //create the LTXSortSessionLocation
                            DTOSortingLocations dto = (DTOSortingLocations) dtoVSortingLocationList.get(crtRowDTO - 1);

                            ltxSortSessionLocation = makeLTXSortSessionLocation(sortSessionID, dto, client.getLegacyCode());
                            ltxSortSessionLocation.setSortString(!isLaundryServicesParticipant ? ABSUtil.LeftPad("", 80, 'Z')
                                    : ltxSortSessionLocation.getSortString());
                            pdLTXSortSessionLocation.create(ltxSortSessionLocation);
                            crtRowDTO++;

                            if (!isLaundryServicesParticipant) {
                                // Keeps the first shared location's ID, so every later
                                // non-participant points to the same location.
                                ltxSortSessionLocationForNonParticipantsID = (ltxSortSessionLocationForNonParticipantsID == -1) ? ltxSortSessionLocation
                                        .getID() : ltxSortSessionLocationForNonParticipantsID;
                            }
                        }
                        // A non-participant resident with several locations gets that many
                        // contents rows, all on the shared location.
                        ltxSortSessionLocContents = makeLTXSortSessionLocContents(client,
                                isLaundryServicesParticipant ? ltxSortSessionLocation.getID() : ltxSortSessionLocationForNonParticipantsID, customer.getName());
                        pdLTXSortSessionLocContents.create(ltxSortSessionLocContents);
                    }
                }
            } else {
                // A client without configured locations counts as a single location and gets
                // exactly one contents row.
                if (crtRowDTO <= dtoVSortingLocationList.size()) {
                    if (!isLaundryServicesParticipant && ltxSortSessionLocationForNonParticipantsID == -1 || isLaundryServicesParticipant) {
                        //create the LTXSortSessionLocation
                        DTOSortingLocations dto = (DTOSortingLocations) dtoVSortingLocationList.get(crtRowDTO - 1);
                        ltxSortSessionLocation = makeLTXSortSessionLocation(sortSessionID, dto, client.getLegacyCode());
                        ltxSortSessionLocation.setSortString(!isLaundryServicesParticipant ? ABSUtil.LeftPad("", 80, 'Z')
                                : ltxSortSessionLocation.getSortString());
                        pdLTXSortSessionLocation.create(ltxSortSessionLocation);
                        crtRowDTO++;
                        if (!isLaundryServicesParticipant) {
                            ltxSortSessionLocationForNonParticipantsID = (ltxSortSessionLocationForNonParticipantsID == -1) ? ltxSortSessionLocation
                                    .getID() : ltxSortSessionLocationForNonParticipantsID;
                        }

                    }
                    // client does not have locations so we create a single LTXSortSessionLocContents
                    ltxSortSessionLocContents = makeLTXSortSessionLocContents(client,
                            isLaundryServicesParticipant ? ltxSortSessionLocation.getID() : ltxSortSessionLocationForNonParticipantsID,
                            customer.getName());
                    pdLTXSortSessionLocContents.create(ltxSortSessionLocContents);
                }
            }
        }
    }

    /**
     * Construct a LTXSortSessionLocContents instance.
     *
     * @param client                      Client
     * @param ltxSortSessionLocationID    long
     * @param customerName                String
     * @return LTXSortSessionLocContents
     */
    public LTXSortSessionLocContents makeLTXSortSessionLocContents(Client client, long ltxSortSessionLocationID, String customerName) {
        // Department description and delivery point code default to a single space. A private
        // person takes department and delivery point from their distribution point, and a resident
        // takes its department from the department room.
        LTXSortSessionLocContents ltxSortSessionLocContents = new LTXSortSessionLocContents();
        ltxSortSessionLocContents.setLtxSortSessionLocation(new LTXSortSessionLocation(ltxSortSessionLocationID));
        ltxSortSessionLocContents.setClient(client);
        ltxSortSessionLocContents.setCustomerName(customerName);
        ltxSortSessionLocContents.setClientNumber(client.getClientNumber());
        ltxSortSessionLocContents.setClientSearchName(client.getSearchName());
        ltxSortSessionLocContents.setDepartmentDescription(" ");
        ltxSortSessionLocContents.setDeliveryPointCode(" ");
        if ((client instanceof ClientPrivatePerson) && ((ClientPrivatePerson) client).getDistributionPoint() != null) {
            if (((ClientPrivatePerson) client).getDistributionPoint().getDepartment() != null) {
                ltxSortSessionLocContents.setDepartmentNumber(((ClientPrivatePerson) client).getDistributionPoint().getDepartment()
                        .getNumber());
                if (((ClientPrivatePerson) client).getDistributionPoint().getDepartment().getDescription() != null) {
                    ltxSortSessionLocContents.setDepartmentDescription(((ClientPrivatePerson) client).getDistributionPoint()
                            .getDepartment().getDescription());
                }
            }
            if ((((ClientPrivatePerson) client).getDistributionPoint().getDeliveryPoint() != null) && (((ClientPrivatePerson) client)
                    .getDistributionPoint().getDeliveryPoint().getCode() != null)) {
                ltxSortSessionLocContents.setDeliveryPointCode(((ClientPrivatePerson) client).getDistributionPoint().getDeliveryPoint()
                        .getCode());
            }
        }
        if ((client instanceof ClientResident) && ((ClientResident) client).getDepartmentRoom() != null && ((ClientResident) client)
                .getDepartmentRoom().getDepartment() != null) {
            ltxSortSessionLocContents.setDepartmentNumber(((ClientResident) client).getDepartmentRoom().getDepartment().getNumber());
            ltxSortSessionLocContents.setDepartmentDescription(((ClientResident) client).getDepartmentRoom().getDepartment()
                    .getDescription());
        }

        //adding clientDeliveryNoteID
        ltxSortSessionLocContents.setClientDeliveryNote(client.getClientDeliveryNoteID() > 0 ? new ClientDeliveryNote(client
                .getClientDeliveryNoteID()) : null);
        // The room value is the department room's sort order for a resident that has one,
        // otherwise a single space.
        ltxSortSessionLocContents
                .setRoom((client instanceof ClientResident) && ((ClientResident) client).getDepartmentRoom() != null && ((ClientResident) client).getDepartmentRoom().getSortOrder() != null ? ((ClientResident) client).getDepartmentRoom().getSortOrder() : " ");
        return ltxSortSessionLocContents;
    }

    /**
     * Construct a LTXSortSessionLocation instance.
     *
     * @param ltxSortSessionID LTXSortSessionID
     * @param dto              DTOSortingLocations
     * @param sortString       String
     * @return LTXSortSessionLocation
     */
    public LTXSortSessionLocation makeLTXSortSessionLocation(long ltxSortSessionID, DTOSortingLocations dto, String sortString) {
        // The row and position codes come from the station location DTO. The new location starts
        // empty with status 0, and the caller passes the client's legacy code as sortString.
        LTXSortSessionLocation ltxSortSessionLocation = new LTXSortSessionLocation();
        ltxSortSessionLocation.setLtxSortSession(new LTXSortSession(ltxSortSessionID));
        ltxSortSessionLocation.setLtxSortingStationLocation(new LTXSortingStationLocation(dto.getSortingStationLocationID()));
        ltxSortSessionLocation.setRowCode(dto.getRowCode());
        ltxSortSessionLocation.setPositionCode(dto.getPositionCode());
        ltxSortSessionLocation.setSortString(sortString);
        ltxSortSessionLocation.setItemsInLocation(0);
        ltxSortSessionLocation.setStatus(0);
        return ltxSortSessionLocation;
    }


    /**
     * MyClientSortStringComparator class used to sort a Client Collection.
     */
    private static class MyClientSortStringComparator implements Comparator {

        public MyClientSortStringComparator() {
            super();
        }

        /**
         * @param o1 Object
         * @param o2 Object
         * @return int
         */
        public int compare(Object o1, Object o2) {
            // Orders clients by legacy code through ABSUtil.compareStrings;
            // attachClientsToLocations relies on this order to hand out locations.
            Client client1 = (Client) o1;
            Client client2 = (Client) o2;
            int result = ABSUtil.compareStrings(client1.getLegacyCode(), client2.getLegacyCode());
            return result;
        }

    }

    public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException {
        // Looks up the activity settings for the weighing category's activity in the session's
        // current unit. The invoicing unit configured there is used, otherwise the current unit
        // itself.
        BusinessUnitActivities bua = (BusinessUnitActivities) pdBusinessUnitActivities.loadBUA(wc.getActivity().getID(), getSession()
                .getCurrentBusinessUnit().getID());
        if (bua != null && bua.getInvoicedbyBussinesUnit() != null) {
            return bua.getInvoicedbyBussinesUnit();
        }
        return getSession().getCurrentBusinessUnit();
    }

    /**
     * Pentru un batch se alege ruta care are ziua curenta
     * sau cea mai apropiata dupa ziua curenta
     *
     * @param batch Batch
     * @return Route
     */
    public Route getRouteForBatch(Batch batch) throws ServerArchipelException {
        // With INTERNALCALC, active routes are fetched by customer and batch date only; otherwise
        // they are also restricted to the current unit's plant. Routes on a driving day the
        // customer is not delivered on (category 5) are then removed.
        boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        ArrayList routes = null;
        if (hasInternalCalc) {
            routes = deliveryService.getAllActiveRoutesForTSPWB(-1, batch.getCustomer().getID(), ABSUtil.fromDateToLong(batch
                    .getBatchDate()));
        } else {
            routes = deliveryService.getAllActiveRoutesForTS(getSession().getCurrentBusinessUnit().getPlant().getID(), -1, batch
                    .getCustomer().getID(), ABSUtil.fromDateToLong(batch.getBatchDate()));
        }
        if (routes != null) {
            Iterator it = routes.iterator();
            while (it.hasNext()) {
                Route route = (Route) it.next();
                if (!batch.getCustomer().isDelivered((int) route.getDrivingDay().getID(), 5)) {
                    it.remove();
                }
            }
        }
        if (routes == null || routes.size() == 0) {
            return null;
        }
        // A batch without a date is ranked against the current day.
        Date date = batch.getBatchDate() == null ? new Date(System.currentTimeMillis()) : batch.getBatchDate();
        int today = ABSUtil.getABSDayOfWeek(date);
        Route r = (Route) routes.get(0);
        if (r.getDrivingDay().getID() == today) {
            return r;
        }
        // Ranks each route's driving day relative to today as (drivingDay + 7 - today) % 7, and
        // the smaller rank wins. With today = 3: day 1 gives 5, day 2 gives 6, day 4 gives 1 and
        // day 5 gives 2, so day 4 is chosen. A route on today's day returns at once, before
        // any ranking.
        int index = ((int) (r.getDrivingDay().getID()) + (7 - today)) % 7;
        Iterator it = routes.iterator();
        it.next(); //prima a fost deja considerata
        while (it.hasNext()) {
            Route r1 = (Route) it.next();
            if (r1.getDrivingDay().getID() == today) {
                return r1;
            }
            int index1 = ((int) (r1.getDrivingDay().getID()) + (7 - today)) % 7;
            // The strict comparison keeps the earlier route in the list when two routes share a
            // driving day.
            if (index1 < index) {
                r = r1;
                index = index1;
            }
        }
        return r;
    }

    protected void validateProductSizeFM(int ssMissingProductsClientMove, StringBuilder sb,
            ABSResourceBundle res, Client cr, UniqueResidentialItemProduct urip) throws ServerArchipelException {
        // When the destination customer has no product list entry for the item's product, size and
        // finishing method, one message line is added and the price check is skipped. The price
        // check runs only when the MISSINGPRODUCTSCLIENTMOVE setting is 3 or more.
        if (!validatePLPC(cr, urip)) {
            MessageFormat mf = new MessageFormat(res.getString("msgMissingPLPC"));
            sb.append(mf.format(new String[]{
                    String.valueOf(cr.getCustomer().getNumber()),
                    urip.getProduct().getCode(),
                    urip.getSizeDefinition().getCode(), urip.getFinishingMethod().getCode()}));
            sb.append("\r\n");
            return;
        }
        //if the third option was selected it is time to check if there is a price to validate
        if (ssMissingProductsClientMove >= 3) {
            if (!pdProductListPerCustomer.hasWashPrice(cr.getCustomer().getID(), urip.getProduct().getID(), urip.getSizeDefinition()
                    .getID(), urip.getFinishingMethod().getID())) {
                MessageFormat mf = new MessageFormat(res.getString("msgMissingWashPrice"));
                sb.append(mf.format(new String[]{
                        String.valueOf(cr.getCustomer().getNumber()),
                        urip.getProduct().getCode(),
                        urip.getSizeDefinition().getCode(), urip.getFinishingMethod().getCode()}));
                sb.append("\r\n");
            }
        }
    }

    /**
     * valideaza daca exista un PLPC intre produsul, PLPC-ul si gradat
     *
     * @param toClient Client
     * @param urip     UniqueResidentialItemProduct
     * @return boolean
     */
    protected boolean validatePLPC(Client toClient, UniqueResidentialItemProduct urip) throws ServerArchipelException {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(toClient.getCustomer());
        plpc.setProduct(urip.getProduct());
        plpc.setSizeDefinition(urip.getSizeDefinition());
        plpc.setFinishingMethod(urip.getFinishingMethod());
        // Only a result of exactly 2 from existsProductListPerCustomer counts as a match; every
        // other value is reported as missing.
        if (2 == pdProductListPerCustomer.existsProductListPerCustomer(plpc, false, true)) {
            return true;
        }
        return false;
    }

    protected void validateProductSizeFMForResidentialRent(long destinationCustomerID, int ssMissingProductsClientMove,
            StringBuilder sb, ABSResourceBundle res, Client cr, ClientRentAdjustment cra) throws ServerArchipelException {
        // Follows the same pattern as validateProductSizeFM, for rent: a missing rent for the
        // product, size and finishing method adds a line and stops there. The rent price check
        // runs only for setting values of 3 or more.
        if (!pdResidentialRent.hasResidentialRent(destinationCustomerID, cra.getProduct().getID(), cra.getSizeDefinition().getID(),
                cra.getFinishingMethod().getID(), true)) {
            MessageFormat mf = new MessageFormat(res.getString("msgMissingResidentialRent"));
            sb.append(mf.format(new String[]{
                    String.valueOf(cr.getCustomer().getNumber()),
                    cra.getProduct().getCode(),
                    cra.getSizeDefinition().getCode(), cra.getFinishingMethod().getCode()}));
            sb.append("\r\n");
            return;
        }
        //if the third option was selected it is time to check if there is a residential rent price to validate
        if (ssMissingProductsClientMove >= 3) {
            if (!pdResidentialRent.hasResidentialRentPrice(destinationCustomerID, cra.getProduct().getID(), cra.getSizeDefinition()
                    .getID(), cra.getFinishingMethod().getID())) {
                MessageFormat mf = new MessageFormat(res.getString("msgMissingResidentialRentPrice"));
                sb.append(mf.format(new String[]{
                        String.valueOf(cr.getCustomer().getNumber()),
                        cra.getProduct().getCode(),
                        cra.getSizeDefinition().getCode(), cra.getFinishingMethod().getCode()}));
                sb.append("\r\n");
            }
        }
    }

    public void copyProductsFMFromClient(long fromClient, long toClient) throws ServerArchipelException {
        // Stores each record the data layer returns for copying from the source client to the
        // destination client, without changing it.
        List<ClientProdFinishingMethod> clientProductList = pdClientProdFinishingMethod.getClientProductFinishingMethodToCopy(
                fromClient, toClient);
        for (ClientProdFinishingMethod productFm : clientProductList) {
            pdClientProdFinishingMethod.create(productFm);
        }
    }

    public String moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID,
            long toClientNumber, long toFlagID, boolean bMoveContactPersons, long reasonCodeForRent, int presortNumber,
            String adminNo, boolean fromWeb)
            throws ServerArchipelException {
        // The steps run in a fixed order. The duplicate client-number check comes before any
        // write. The old record is closed before the same ClientResident object is reused to
        // create the new record. After createMoveToClient, cr holds the new client's ID, which the
        // billing, contact, item, rent and filter steps use as the destination. fromClientID still
        // names the old client.
        ABSResourceBundle res = getResourceBundle("PWB_Res");
        Date today = Date.valueOf(LocalDate.now());
        String message = res.getString("msgClientMoved");
        ClientResident cr = (ClientResident) pdClient.getClientByID(fromClientID);
        Customer fromCustomer = cr.getCustomer();
        Customer toCustomer = new Customer(toCustomerID);
        ClientBillingInfo fromcbi = new ClientBillingInfo(fromClientID);

        // -1 keeps the client's current number at the destination customer.
        toClientNumber = ((toClientNumber != -1) ? toClientNumber : cr.getClientNumber());

        loadCustomerInfoForMoveClient(fromCustomer, toCustomer, fromcbi);
        if (pdClient.existsClientByNumber(toCustomerID, toClientNumber)) {
            throw new ServerArchipelException(res.getString("msgMove_client") + " " + toClientNumber + " " + res
                    .getString("msgMove_already") + " " + toCustomer.getNumber());
        }

        updateMovedClientResident(toClientNumber, today, cr, fromCustomer, fromcbi);

        createMoveToClient(toDepartmentRoomID, toClientNumber, presortNumber, today, cr, toCustomer, adminNo);

        updateMoveToClinetBillingInfoForFAKT(toClientInvoiceCategoryID, bMoveContactPersons, cr, fromcbi);

        moveContactPersonsMoveClient(fromClientID, bMoveContactPersons, cr);

        ArrayList items = pdUniqueResidentialItem.getAllForClient(fromClientID);
        if (items != null && items.size() > 0) {
            // The items' default processing unit is taken from the destination customer's
            // PWB-product process unit. Failing that, it is the unit for the customer's web label
            // printer plant, and after that the customer's default unit, already loaded by
            // loadCustomerInfoForMoveClient.
            long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(toCustomer.getID());
            BusinessUnit plpcBu = null;
            if (plpcProcesBuID <= 0) {
                if (toCustomer.getCustomerResidentialSettings().getLabelPrinter() != null) {
                    plpcBu = pdCustomerActivities.getProcessingBUFOrWebLabelPrinter(toCustomer.getCustomerResidentialSettings()
                            .getLabelPrinter().getPlant().getID(), toCustomer.getID());
                }
                if (plpcBu == null) {
                    plpcBu = toCustomer.getDefaultBU();
                }
            } else {
                plpcBu = new BusinessUnit(plpcProcesBuID);
                pdBusinessUnit.loadInfo(plpcBu);
            }
            // These lookup maps live for this one move only and are filled by
            // moveUniqueResidentialItem as items are processed.
            HashMap<Long, BusinessUnit> buPerProduct = new HashMap<>();

            HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<>();
            UniqueResidentialItem uri;
            for (Iterator it = items.iterator(); it.hasNext(); ) {
                uri = (UniqueResidentialItem) it.next();
                moveUniqueResidentialItem(plpcBu, toCustomer, cr, uri, buPerProduct, uiConfsPerBu, fromWeb);

                // A failure to flag a moved item is only logged, so the move continues with the
                // remaining items.
                if (toFlagID != -1L) {
                    UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(toFlagID);
                    urif.setStartDate(today);
                    urif.setFreeText(null);
                    urif.setDbFlag('I');
                    final ArrayList<UniqueResidentialItemFlag> list = new ArrayList<>();
                    list.add(urif);
                    try {
                        pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
                    } catch (Exception ex) {
                        ExceptionHandlerServer
                                .handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
                    }
                }
            }
            if (buPerProduct != null) {
                buPerProduct.clear();
                buPerProduct = null;
            }
            if (uiConfsPerBu != null) {
                uiConfsPerBu.clear();
                uiConfsPerBu = null;
            }
        }

        //move rent for client
        moveClientMoveRentForCustomer(fromClientID, reasonCodeForRent, res, cr, fromCustomer, toCustomer);

        // This must run before moveClientProdFMFilter. The filters it deletes from the source
        // client are then no longer there to be copied to the new client.
        message = processFromClientProdFMFilter(fromClientID, toCustomerID, res, message, fromCustomer, toCustomer, fromWeb);

        moveClientProdFMFilter(fromClientID, cr.getID(), fromCustomer);
        return message;
    }

    /**
     * @param fromClientID
     * @param bMoveContactPersons
     * @param cr
     * @throws ServerArchipelException
     */
    protected void moveContactPersonsMoveClient(long fromClientID, boolean bMoveContactPersons, ClientResident cr)
            throws ServerArchipelException {
        //clientcontactpersons
        ArrayList<ClientContactPerson> contactPersons;
        // Each contact person of the source client is loaded and re-stored under the new client
        // ID.
        if (bMoveContactPersons) {
            contactPersons = pdClientContactPerson.loadAll(fromClientID);
            for (ClientContactPerson ccp : contactPersons) {
                pdClientContactPerson.loadInfo(ccp);
                ccp.setClientID(cr.getID());
                pdClientContactPerson.store(ccp);
            }
        } else {
            //nothing to do
            return;
        }
    }

    /**
     * @param toClientInvoiceCategoryID
     * @param bMoveContactPersons
     * @param cr
     * @param fromcbi
     * @throws ServerArchipelException
     */
    protected void updateMoveToClinetBillingInfoForFAKT(long toClientInvoiceCategoryID,
            boolean bMoveContactPersons, ClientResident cr, ClientBillingInfo fromcbi) throws ServerArchipelException {
        // Applies only with the FAKT module. It loads the new client's billing info and fills it
        // from the source billing info, the chosen invoice category and the destination customer's
        // residential settings; cr's customer is the destination by now.
        if (AppServer.getInstance().hasModule("FAKT")) {
            ClientBillingInfo cbi = new ClientBillingInfo(cr.getID());
            pdClientBillingInfo.loadInfo(cbi);
            ClientInvoiceCategory cic = null;
            if (toClientInvoiceCategoryID > -1) {
                cic = new ClientInvoiceCategory(toClientInvoiceCategoryID);
                pdClientInvoiceCategory.loadInfo(cic);
                cbi.setInvoiceCategory(cic);
            }
            CustomerResidentialSettings crs = new CustomerResidentialSettings(cr.getCustomer().getID());
            pdCustomerResidentialSettings.loadInfo(crs);
            //send invoice to
            setMoveToClientBillingInfo(bMoveContactPersons, fromcbi, cbi, cic, crs);
            cbi.setLabelsFreeOfCharge(crs.getFirstTimeFreeOfChargeLabels());
            // An invoice category with invoiceTo 0 forces payment type 0; otherwise the source
            // client's payment type is kept.
            if (cic != null && cic.getInvoiceTo() == 0) {
                //payment type
                cbi.setPaymentType(0);
            } else {
                cbi.setPaymentType(fromcbi.getPaymentType());
            }
            cbi.setBankInstitution(fromcbi.getBankInstitution());
            cbi.setIbanNumber(fromcbi.getIbanNumber());
            cbi.setLaundryBankInstitution(fromcbi.getLaundryBankInstitution());
            // When the destination customer has capped client invoices set to 0, the insurance
            // fields are cleared; otherwise they are copied from the source.
            if (crs.getCappedClientInvoice() == 0) {
                cbi.setInsurancePolicyNumber(null);
                cbi.setInvoiceAppendExcessAmounts((byte) 0);
                cbi.setInsuranceCompany(null);
            } else {
                cbi.setInsurancePolicyNumber(fromcbi.getInsurancePolicyNumber());
                cbi.setInvoiceAppendExcessAmounts(fromcbi.getInvoiceAppendExcessAmounts());
                cbi.setInsuranceCompany(fromcbi.getInsuranceCompany());
            }
            pdClientBillingInfo.store(cbi);
        }
    }

    /**
     * Establish who should receive the invoices
     *
     * @param bMoveContactPersons
     * @param fromcbi
     * @param cbi
     * @param cic
     * @param crs
     */
    protected void setMoveToClientBillingInfo(boolean bMoveContactPersons, ClientBillingInfo fromcbi, ClientBillingInfo cbi,
            ClientInvoiceCategory cic, CustomerResidentialSettings crs) {
        // The first rule that applies wins. A customerClients value of 1 gives 2. A category with
        // invoiceTo 0 or 2 passes that value on. Moving contact persons copies the source value,
        // and anything else gives 0.
        if (crs != null && crs.getCustomerClients() == 1) {
            cbi.setSendInvoiceTo((byte) 2);
        } else if (cic != null && (cic.getInvoiceTo() == 0
                || cic.getInvoiceTo() == 2)) {
            cbi.setSendInvoiceTo((byte) cic.getInvoiceTo());
        } else if (bMoveContactPersons) { //on top of the rest of the fields we also move (overwrite) invoice fields if applicable
            cbi.setSendInvoiceTo(fromcbi.getSendInvoiceTo());
        } else { //set the default value
            cbi.setSendInvoiceTo((byte) 0);
        }
    }

    /**
     * @param toDepartmentRoomID
     * @param toClientNumber
     * @param presortNumber
     * @param today
     * @param cr
     * @param toCustomer
     * @param adminNo
     * @throws ServerArchipelException
     */
    protected void createMoveToClient(long toDepartmentRoomID, long toClientNumber, int presortNumber, Date today, ClientResident cr,
            Customer toCustomer, String adminNo)
            throws ServerArchipelException {
        //create the new client record
        cr.setClientNumber(toClientNumber);
        // Turns the loaded client object into the new record at the destination customer; the
        // create at the end assigns the new ID to cr.
        cr.setCustomer(toCustomer);
        cr.setDepartmentRoom(new DepartmentRoom(toDepartmentRoomID));
        cr.setClientCategory(null);

        if (adminNo != null && !adminNo.isEmpty()) {
            cr.setAdminNumber(adminNo);
        }

        // An active date on or before today moves to today; a future active date is kept. The
        // record stays open until the maximum date.
        if (ABSUtil.compareSQLDates(cr.getDateActive(), today) <= 0) {
            cr.setDateActive(today);
        }
        cr.setDateInactive(ABSUtil.getABSMaxDate());
        // A negative presortNumber keeps the existing number, but a destination customer that does
        // not presort always resets it to 0.
        if (presortNumber >= 0) {
            cr.setPresortNumber(presortNumber);
        }
        if ((toCustomer.getCustomerResidentialSettings() != null) && !(toCustomer.getCustomerResidentialSettings().isPresortCustomer())) {
            cr.setPresortNumber(0);
        }
        cr.setID(pdClient.create(cr));
    }

    /**
     * @param toClientNumber
     * @param today
     * @param cr
     * @param fromCustomer
     * @param fromcbi
     * @throws ServerArchipelException
     */
    protected void updateMovedClientResident(long toClientNumber, Date today, ClientResident cr, Customer fromCustomer,
            ClientBillingInfo fromcbi) throws ServerArchipelException {
        // move the client id from the current customer (source customer)
        // to destination customer
        if (ABSUtil.compareSQLDates(cr.getDateActive(), today) <= 0) {
            // The old record closes today, or on its own active date if that is in the future, so
            // it is never inactive before it becomes active.
            cr.setDateInactive(today);
        } else {
            cr.setDateInactive(cr.getDateActive());
        }
        if ((fromCustomer.getCustomerResidentialSettings() != null) && (fromCustomer.getCustomerResidentialSettings()
                .isPresortCustomer())) {
            cr.setPresortNumber(0);
        }
        cr.setBillingInfo(fromcbi);
        // The old record is stored before createMoveToClient reuses the same object for the new
        // client.
        pdClient.store(cr);
    }

    /**
     * @param fromCustomer
     * @param toCustomer
     * @param fromcbi
     * @throws ServerArchipelException
     */
    protected void loadCustomerInfoForMoveClient(Customer fromCustomer, Customer toCustomer, ClientBillingInfo fromcbi)
            throws ServerArchipelException {
        // Loads both customers with their residential settings, the destination's default unit for
        // the item fallback, and the source billing info that later steps copy.
        pdCustomer.loadInfo(fromCustomer);
        pdCustomer.loadCustomerResidentialSettings(fromCustomer);
        pdCustomer.loadInfo(toCustomer);
        pdCustomer.loadCustomerResidentialSettings(toCustomer);
        pdBusinessUnit.loadInfo(toCustomer.getDefaultBU());
        pdClientBillingInfo.loadInfo(fromcbi);
    }

    /**
     * @param fromClientID
     * @param reasonCodeForRent
     * @param res
     * @param cr
     * @param fromCustomer
     * @param toCustomer
     * @throws ServerArchipelException
     */
    protected void moveClientMoveRentForCustomer(long fromClientID, long reasonCodeForRent, ABSResourceBundle res, ClientResident cr,
            Customer fromCustomer, Customer toCustomer) throws ServerArchipelException {
        //move residential rent for client
        if (AppServer.getInstance().hasModule("PWBRENT")) {
            try {
                // Rent is moved in mode 3 when both customers use rent for clients, 2 when only
                // the source does and 1 when only the destination does. It is not moved when
                // neither does. A unique-constraint failure asks the user to choose a reason code.
                if (1 == fromCustomer.getCustomerResidentialSettings().getRentForClients()
                        && 1 == toCustomer.getCustomerResidentialSettings().getRentForClients()) {
                    pdResidentialRent.moveRentForCustomer(toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent,
                            3);
                } else if (1 == fromCustomer.getCustomerResidentialSettings().getRentForClients()
                        && 0 == toCustomer.getCustomerResidentialSettings().getRentForClients()) {
                    pdResidentialRent.moveRentForCustomer(toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent,
                            2);
                } else if (0 == fromCustomer.getCustomerResidentialSettings().getRentForClients()
                        && 1 == toCustomer.getCustomerResidentialSettings().getRentForClients()) {
                    pdResidentialRent.moveRentForCustomer(toCustomer.getID(), fromClientID, cr.getID(), reasonCodeForRent,
                            1);
                }
            } catch (UniqueConstrainedException e) {
                throw new ServerArchipelException(res.getString("msgChooseReasonCode"));
            }
        }
    }

    /**
     * @param fromClientID
     * @param toCustomerID
     * @param res
     * @param message
     * @param fromCustomer
     * @param toCustomer
     * @throws ServerArchipelException
     */
    protected String processFromClientProdFMFilter(long fromClientID, long toCustomerID, ABSResourceBundle res,
            String message, Customer fromCustomer, Customer toCustomer, boolean fromWeb) throws ServerArchipelException {
        //if the from customer has the filter for the list of available products / finishing methods and the to customer does not then
        //we need to delete all clientprodfinishingmethod records
        if ((fromCustomer.getCustomerResidentialSettings() != null) && (fromCustomer.getCustomerResidentialSettings()
                .getClientFilterAssignProduct() == 2) && ((toCustomer
                .getCustomerResidentialSettings() == null) || toCustomer.getCustomerResidentialSettings()
                .getClientFilterAssignProduct() != 2)) {
            // if the destination customer has no settings or does not have the setting enabled, we remove all client filters
            pdClientProdFinishingMethod.removeAll(fromClientID, false);
            if (!fromWeb) {
                message += "\n" + res.getString("msgAllClientProdFMDeleted");
            }

            // The messages below are added only for desktop moves; web moves get the same
            // deletions without them.
            return message;
        } else if ((fromCustomer.getCustomerResidentialSettings() != null) && (fromCustomer.getCustomerResidentialSettings()
                .getClientFilterAssignProduct() == 2)) {

            // if the origin customer setting is 2, then the product / finishing method client filter is active
            ArrayList<ClientProdFinishingMethod> missingClientProdFMList = pdClientProdFinishingMethod
                    .getMovedClientFilterNotInTargetPLPC(fromClientID, toCustomerID);
            if (missingClientProdFMList != null && !missingClientProdFMList.isEmpty()) {
                //delete the client filters that are not in the target PLPC
                message = message + "\n";
                // Filters on products the destination's product list lacks are deleted from the
                // source client, with one message line per filter showing its product code and its
                // own code.
                String pattern = res.getString("msgClientProdFMNotInPLPCDeleted");
                MessageFormat messageForm = new MessageFormat("");
                messageForm.applyPattern(pattern);

                for (ClientProdFinishingMethod cpfm : missingClientProdFMList) {
                    String messageFilter = messageForm.format(new String[]{cpfm.getProduct().getCode(), cpfm.getCode()});
                    messageFilter += "\n";
                    message += messageFilter;
                    pdClientProdFinishingMethod.remove(cpfm);

                }
            }

            // Filters that are standard in the destination product list are deleted the same way,
            // with their own message pattern.
            ArrayList<ClientProdFinishingMethod> standardClientProdFMList = pdClientProdFinishingMethod
                    .getMovedClientFilterStandardInTargetPLPC(fromClientID, toCustomerID);
            if (standardClientProdFMList != null && !standardClientProdFMList.isEmpty()) {
                message = message + "\n";
                String pattern = res.getString("msgClientProdFMStandardInPLPCDeleted");
                MessageFormat messageForm = new MessageFormat("");
                messageForm.applyPattern(pattern);

                for (ClientProdFinishingMethod cpfm : standardClientProdFMList) {
                    String messageFilter = messageForm.format(new String[]{cpfm.getProduct().getCode(), cpfm.getCode()});
                    messageFilter += "\n";
                    message += messageFilter;
                    pdClientProdFinishingMethod.remove(cpfm);
                }
            }
        }
        return message;
    }

    /**
     * @param fromClientID
     * @param toClientID
     * @param fromCustomer
     * @throws ServerArchipelException
     */
    protected void moveClientProdFMFilter(long fromClientID, long toClientID, Customer fromCustomer)
            throws ServerArchipelException {
        //if the from customer has the filter for the list of available products / finishing methods,
        //move all client list filters from the origin to the new client
        if ((fromCustomer.getCustomerResidentialSettings() != null) && (fromCustomer.getCustomerResidentialSettings()
                .getClientFilterAssignProduct() == 2)) {
            // Copies every filter still on the source client to the new client, by the same
            // objects with the client replaced, only when the source customer uses the client
            // product filter (value 2).
            ArrayList<ClientProdFinishingMethod> clientProdFMList = pdClientProdFinishingMethod.loadAll(fromClientID);
            Client toClient = new Client(toClientID);
            if (clientProdFMList != null && !clientProdFMList.isEmpty()) {
                for (ClientProdFinishingMethod cpfm : clientProdFMList) {
                    cpfm.setClient(toClient);
                    pdClientProdFinishingMethod.create(cpfm);
                }
            }
        }
    }


    /**
     * Validates a client move requested from the web.
     *
     * @param clientID
     * @param sourceCustomer
     * @param destinationCustomerID
     * @param destinationCustomerNumber
     * @throws ServerArchipelException
     */

    public String validateClientMoveOnWeb(long clientID, long sourceCustomer, long destinationCustomerID, long destinationCustomerNumber)
            throws ServerArchipelException {
        // With PWBRENT, a missing reason code for the rent adjustment is returned as the
        // validation message, and the product checks are skipped.
        if (AppServer.getInstance().hasModule("PWBRENT")) {
            //see if we have a reason code for adjust rent on move client
            long rcID = pdReasonCode.getReasonCodeIDForMoveClientAdjustRent();
            if (rcID < 0) {
                ABSResourceBundle res = getResourceBundle("PWB_Res");
                return res.getString("msgNoReasonCodeRent");
            }
        }
        return validateClientMove(clientID, sourceCustomer, destinationCustomerID, destinationCustomerNumber);
    }

    /**
     * Checks that the destination customer has the products, prices and rents needed by the client's items.
     */
    public String validateClientMove(long clientID, long sourceCustomer, long destinationCustomerID, long destinationCustomerNumber)
            throws ServerArchipelException {
        // A setting of 0 turns validation off and returns null. Otherwise the result is the
        // collected message lines, empty when nothing is missing. The Client built here only
        // carries the destination customer's ID and number into the messages and lookups.
        int ssMissingProductsClientMove = AppServer.getIntSettingValue("MISSINGPRODUCTSCLIENTMOVE");
        if (ssMissingProductsClientMove == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        ABSResourceBundle res = getResourceBundle("PWB_Res");
        Client cr = new Client(clientID);
        cr.setCustomer(new Customer(destinationCustomerID, destinationCustomerNumber));

        // One check per distinct product, size and finishing method among the client's items;
        // entries without a product are skipped.
        List<UniqueResidentialItemProduct> distinctPLPCs = pdUniqueResidentialItemProduct.getDistinctProductSizeFm(clientID);
        for (UniqueResidentialItemProduct urip : distinctPLPCs) {
            if (urip.getProduct() != null) {
                validateProductSizeFM(ssMissingProductsClientMove, sb, res, cr, urip);
            }
        }

        //if we have the pwbrent module and both customers use rent for client then we check the rent settings
        if (AppServer.getInstance().hasModule("PWBRENT")) {
            int sourceCustomerRentForClients = pdCustomerResidentialSettings.getRentForClients(sourceCustomer);
            int destinationCustomerRentForClients = pdCustomerResidentialSettings.getRentForClients(destinationCustomerID);
            // Rent is validated only when both the source and the destination customer use rent
            // for clients (value 1).
            if (1 == sourceCustomerRentForClients
                    && 1 == destinationCustomerRentForClients) {
                List<ClientRentAdjustment> clientRentAdjustments = pdClientRentAdjustment
                        .getDistinctProductSizeFm(clientID, sourceCustomer);
                for (ClientRentAdjustment cra : clientRentAdjustments) {
                    validateProductSizeFMForResidentialRent(destinationCustomerID, ssMissingProductsClientMove, sb, res, cr, cra);
                }
            }
        }

        String message;
        message = sb.toString();
        return message;
    }

    /**
     * A web move always moves the contact persons, keeps the current presort number (-1) and
     * suppresses the desktop-only filter messages. The rent reason code is looked up here without
     * checking it, since validateClientMoveOnWeb checks it beforehand.
     */
    public String moveClientOnWeb(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID,
            long toClientNumber, long toFlagID, String adminNo) throws ServerArchipelException {
        //the move client adjusts the rent, so we need a reason code
        long reasonCodeForRentId = pdReasonCode.getReasonCodeIDForMoveClientAdjustRent();
        String message = moveClient(fromClientID, toCustomerID, toDepartmentRoomID, toClientInvoiceCategoryID, toClientNumber, toFlagID,
                true, reasonCodeForRentId, -1, adminNo, true);
        return message;
    }

    public BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product) throws ServerArchipelException {
        BusinessUnit buforPrintingLabels = null;
        // With a product, the unit comes from the product group. Otherwise it comes from the plant
        // of the customer's web label printer, when that plant is set. In both cases the
        // customer's default unit, loaded with its plant, is the fallback.
        if (product != null) {
            buforPrintingLabels = pdProduct.getProcessingBUByProductGroup(product.getID(), customer.getID(), -1);
        } else if (customer.getCustomerResidentialSettings() != null
                && customer.getCustomerResidentialSettings().getLabelPrinter() != null
                && customer.getCustomerResidentialSettings().getLabelPrinter().getPlant() != null) {
            buforPrintingLabels = pdCustomerActivities
                    .getProcessingBUFOrWebLabelPrinter(customer.getCustomerResidentialSettings().getLabelPrinter().getPlant().getID(),
                            customer.getID());
        }
        if (buforPrintingLabels == null) {
            buforPrintingLabels = customer.getDefaultBU();
            pbBusinessUnit.loadInfoAndPlant(buforPrintingLabels);
        }
        return buforPrintingLabels;
    }

    public void createScanForMoveURI(UniqueResidentialItem uniqueResidentialItem, Client toClient) throws ServerArchipelException {
        // Records a scan of transaction type 83 for a moved item. Customer and client come from
        // the item as passed in, and the department room from toClient when it is a resident.
        // Employee number is 0 and the route is empty.
        ResidentialItemScan ris = new ResidentialItemScan();
        ris.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
        ris.setTimestamp(new Timestamp(System.currentTimeMillis()));
        ris.setUniqueResidentialItem(uniqueResidentialItem);
        ris.setBusinessUnit(uniqueResidentialItem.getBusinessunit());
        ris.setPrimaryID(uniqueResidentialItem.getPrimaryid());
        ris.setCustomer(uniqueResidentialItem.getClient().getCustomer());
        ris.setClient(uniqueResidentialItem.getClient());

        if (toClient instanceof ClientResident) {
            ris.setDepartmentRoom(((ClientResident) toClient).getDepartmentRoom());
        }

        ris.setStatus(uniqueResidentialItem.getStatus());
        ris.setStay(uniqueResidentialItem.getStay());
        UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uniqueResidentialItem.getID());
        // An item without a product row throws here, and the scan is then stored without product,
        // size or finishing method.
        try {
            pdUniqueResidentialItemProduct.load(urip);
        } catch (ServerArchipelException e) {
            urip = null;
        }
        if (urip != null) {
            ris.setProduct(urip.getProduct());
            ris.setSizeDefinition(urip.getSizeDefinition());
            ris.setFinishingMethod(urip.getFinishingMethod());
        }
        ris.setScanStation(getSession().getWorkstationCode());
        ris.setRoute(null);
        Date today = new Date(System.currentTimeMillis());
        ris.setYear(ABSUtil.getYearNumber(today));
        ris.setWeek(ABSUtil.getWeekNumber(today));
        ris.setDayNo(ABSUtil.getABSDayOfWeek(today));
        ris.setEmployeeNumber(0L);
        ris.setTransactionType(new TransactionType(83L));
        pdResidentialItemScan.create(ris);
    }

    public int getNoOfProductsInBatch(long batchID) throws ServerArchipelException {

        List<DTOProductInBatch> productsInBatch = pdBatch.getProductsInBatch(batchID);

        // Sums the scanned-in quantities of all products in the batch, so 3 products with 2, 5 and
        // 1 pieces give 8; an empty batch gives 0.
        return productsInBatch.stream().mapToInt(p -> p.getQtyScannedIn()).sum();


    }
}
