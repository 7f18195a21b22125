/*
 * Moves one scanned unique item to the temporary-assignment stay for a wearer.
 * processTemporaryAssignPoolGarments loads the item, the wearer and the optional delivery load,
 * then records a temporary assignment. It adds automatic flag 31, moves the item to the new stay,
 * stores it and writes a scan record. With the GUARANTEEDMINIMUMDELIVERY module, it also scans the
 * matching delivery load detail, sets the loss returned date, updates the load status, writes a
 * delivery scan and returns a status code. The helpers share the module flag, the load detail and
 * the scan timestamp through fields set in that method, so they rely on its call order.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Process to move unique items to the temporarily assigned stay.
 * This process will create a WearerTempAssignment, flag the unique item
 * and record the scan.
 *
 */
@Service
@Scope("prototype")
public class TemporaryAssignPoolProcess extends GenericScanProcedures {

    /**
     * Read from the module list at each process call and consulted by the assignment, item update
     * and scan record helpers.
     */
    private boolean guaranteedMinimumDelivery;
    /**
     * Set only on the module path, before the delivery load detail scan and the return code read
     * it.
     */
    private DeliveryLoadDetail dld;
    /**
     * Set once, after the item is updated, so the delivery scan, the detail scan and the
     * module-path scan record share one time.
     */
    private Timestamp scanTimestamp;

    /**
     * With the module active, the delivery load must be given, since its ID and code are used. The
     * flag is added to the item's in-memory list before updateUniqueItem stores the item. The scan
     * record is written after the stay change, so it holds both the new and the previous stay.
     */
    public int processTemporaryAssignPoolGarments(UniqueItemScanInfo uisi, WearerEmployment we, DeliveryLoad dl) throws ServerArchipelException {

        guaranteedMinimumDelivery = AppServer.getInstance().hasModule("GUARANTEEDMINIMUMDELIVERY");

        UniqueItem ui = null;

        ui = loadUniqueItemInfo(uisi);

        pdWearerEmployment.load(we);
        Wearer wearer = we.getWearer();
        pdWearer.load(wearer);
        if (dl != null) {
            pdDeliveryLoad.loadInfo(dl);
        }

        // The wearer's first employment, loaded with the wearer, is used rather than the
        // employment argument itself.
        createWearerTempAssignment(ui, wearer.getWearerEmployments().get(0), dl);
        // The flag starts on the delivery date when a load is given, otherwise today.
        addAutomaticFlagToUniqueItem(ui, dl != null ? ABSUtil.fromLongToDate(dl.getDeliveryDate()) : (null));
        updateUniqueItem(ui, wearer);

        scanTimestamp = new Timestamp(System.currentTimeMillis());
        //SCAN deliveryloaddetail
        if (guaranteedMinimumDelivery) {

            // The detail is matched by load and by the wearer inventory with the item's product
            // and size.
            dld = pdDeliveryLoadDetail.getDeliveryLoadDetailForWearerInventory(dl.getID(), getWearerInventoryForUniqueItem(ui, wearer).getID());

            createScanRecord(ui, wearer, dl);
            createDeliveryLoadDetailsScan(dl, ui, wearer);
            updateUniqueItemLoss(ui);
            updateDeliveryLoadStatus(dl);
            createDeliveryScan(dl,ui,wearer);

            // 2 = wearer must collect, 3 = delivery load completely scanned, 1 = scan successful
            if (dld.getSortPosition() != 0) {
                return 2;
            } else if (pdDeliveryLoad.isDeliveryLoadCompleted(dl.getID())) {
                return 3;
            } else {
                return 1;
            }
        } else {
            createScanRecord(ui, wearer, dl);
            return 1;
        }
    }

    /**
     * A non-pool item gets its non-pool details loaded before the shared unique item load.
     */
    private UniqueItem loadUniqueItemInfo(UniqueItemScanInfo uisi) throws ServerArchipelException {
        UniqueItem ui;
        if (uisi.isPoolItem()) {
            ui = new UniqueItemPool(uisi.getId());
        } else {
            ui = new UniqueItemNonPool(uisi.getId());
            pdUniqueItemNonPool.load((UniqueItemNonPool) ui);
        }

        pdUniqueItem.load(ui);
        return ui;

    }

    private void updateDeliveryLoadStatus(DeliveryLoad dl) throws ServerArchipelException {
        pdDeliveryLoad.updateDeliveryLoadStatus(dl.getID());
    }

    /**
     * Previous stay is left empty for a delivery from stock. The batch number is the load code
     * without spaces, cut to 15 characters, so the code needs at least 15 non-space characters or
     * substring throws.
     */
    private void createDeliveryScan(DeliveryLoad dl, UniqueItem ui, Wearer wearer) throws ServerArchipelException {
        DeliveryScan ds = new DeliveryScan();
        ds.setBusinessUnit(getSession().getCurrentBusinessUnit());
        ds.setScanTimeStamp(scanTimestamp);
        ds.setUniqueItemLink(new UniqueItemLink(ui.getID()));
       // The delivery point is loaded so its customer is available on the next line.
       pdDeliveryPoint.loadInfo(dl.getDeliveryPoint());
        ds.setCustomerLink(new CustomerLink(dl.getDeliveryPoint().getCustomer().getID()));
        ds.setWearerEmploymentLink(new WearerEmploymentLink(wearer.getWearerEmployments().get(0).getID()));
        ds.setDistributionPointLink(new DistributionPointLink(wearer.getWearerEmployments().get(0).getDistributionPoint().getID()));
        ds.setDeliveryPointLink(new DeliveryPointLink(dl.getDeliveryPoint().getID()));
        ds.setProductLink(new ProductLink(ui.getProduct().getID()));
        ds.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
        ds.setFinishingMethod(getWearerInventoryForUniqueItem(ui, wearer).getFinishingMethod());
        ds.setFromStock(ui.isDeliveryFromStock());

        ds.setPreviousStay(ds.isFromStock() ? null : ui.getPrevStay());

        ds.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
        ds.setChargeWashing(true);
        ds.setOutScanNoDelivery(0);// not delivered
        ds.setScanStation(getSession().getWorkstationCode());
        ds.setLocker(wearer.getWearerEmployments().get(0).getLocker());
        ds.setBatchNumber(dl.getCode().replaceAll(" ", "").substring(0, 15));

        pdDeliveryScan.create(ds);

    }


    private void updateUniqueItemLoss(UniqueItem ui) throws ServerArchipelException {
        pdUniqueItemLoss.updateUniqueItemLossReturnedDate(ui.getID());
    }

    /**
     * Uses scan type 1, with the shared timestamp converted to a long.
     */
    private void createDeliveryLoadDetailsScan(DeliveryLoad dl, UniqueItem ui, Wearer wearer) throws ServerArchipelException {
        DeliveryLoadDetailScan dlds = new DeliveryLoadDetailScan();
        dlds.setDeliveryLoadDetail(new DeliveryLoadDetail(dld.getID()));
        dlds.setUniqueItem(ui);
        dlds.setScanType(1);
        dlds.setScanTimestamp(ABSUtil.fromTimestampToLong(scanTimestamp));
        pdDeliveryLoadDetailScan.create(dlds);

    }

    /**
     * On the module path the issue date is the load's delivery date, otherwise now; origin is set
     * to 3.
     */
    private void createWearerTempAssignment(UniqueItem ui, WearerEmployment we, DeliveryLoad dl) throws ServerArchipelException {
        WearerTempAssignment wta = new WearerTempAssignment();
        wta.setDistributionPoint(we.getDistributionPoint());
        wta.setWearerEmployment(we);
        wta.setUniqueItemLink(new UniqueItemLink(ui.getID()));
        wta.setIssueToWearerDate(guaranteedMinimumDelivery?new Timestamp(ABSUtil.fromLongToDate(dl.getDeliveryDate()).getTime()):new Timestamp(System.currentTimeMillis()));
        wta.setOrigin(3);
        pdWearerTempAssignment.create(wta);
    }

    /**
     * Automatic flag 31 is marked with database flag 'I' and only added to the item's list here;
     * updateUniqueItem stores the item later.
     */
    private void addAutomaticFlagToUniqueItem(UniqueItem ui, Date flagStartDate) {
        if (flagStartDate == null) {
            flagStartDate = new Date(System.currentTimeMillis());
        }
        Flag flag = getAutomaticFlag(31);
        UniqueItemFlag uif = new UniqueItemFlag(flag, flagStartDate, "");
        uif.setUniqueItemID(ui.getID());
        uif.setDbFlag('I');
        ui.getAllUniqueItemFlags().add(uif);
    }

    /**
     * The current stay becomes the previous one before the stay is replaced by the ID from
     * getStayID(1, 23) for the session locale, and the planned delivery date is cleared.
     */
    private void updateUniqueItem(UniqueItem ui, Wearer wearer) throws ServerArchipelException {
        ui.setPrevStay(ui.getStay());
        ui.setStay(new Stay(AppServer.getInstance().getStayID(1, 23, getSession().getLocale())));
        ui.setStayChangeDate(new Timestamp(System.currentTimeMillis()));
        ui.setLastScanDate(new Timestamp(System.currentTimeMillis()));
        ui.setPlannedDeliveryDate(null);
        long finishingMethodPLPC = -1L;

        // On the module path, the finishing method comes from the matching wearer inventory after
        // the employment is reloaded. Otherwise it comes from the customer's product list, sending
        // -1 when the item has no finishing method.
        if (guaranteedMinimumDelivery ){
            pdWearerEmployment.load(wearer.getWearerEmployments().get(0));
            finishingMethodPLPC = getWearerInventoryForUniqueItem(ui, wearer).getFinishingMethod().getID();

        } else {
            finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(wearer.getCustomer().getID(),
            ui.getProduct().getID(),ui.getSizeDefinition().getID(),ui.getFinishingMethod()!=null ? ui.getFinishingMethod().getID() : -1);
        }

        ui.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));

        pdUniqueItem.store(ui);
    }

    /**
     * Uses transaction type 71, and the year, week and day number come from today. On the module
     * path, the batch number is the load code without spaces cut to 24 characters, and the
     * timestamp is replaced by the shared scan time.
     */
    private void createScanRecord(UniqueItem uniqueItem, Wearer wearer, DeliveryLoad dl) throws ServerArchipelException {
        WearerEmployment we = wearer.getWearerEmployments().get(0);
        Scan scan = new Scan();
        scan.setBusinessUnit(new BusinessUnit(uniqueItem.getBusinessUnit().getID()));
        scan.setPrimaryID(uniqueItem.getPrimaryID());
        scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
        scan.setSecondaryID(uniqueItem.getSecondaryID());
        scan.setCustomerLink(new CustomerLink(wearer.getCustomer().getID()));
        scan.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
        scan.setDistributionPointLink(new DistributionPointLink(we.getDistributionPoint().getID()));
        scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
        scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
        scan.setStay(uniqueItem.getStay());
        scan.setPrevStay(uniqueItem.getPrevStay());
        scan.setScanStation(getSession().getWorkstationCode());
        scan.setStatus(uniqueItem.getStatus());
        scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
        scan.setTransactionType(new TransactionType(71L));
        scan.setCustomerOwned(uniqueItem.isCustomerOwned());

        scan.setYear(ABSUtil.getYearNumber(new Date(System.currentTimeMillis())));
        scan.setWeek(ABSUtil.getWeekNumber(new Date(System.currentTimeMillis())));
        scan.setDayNo(ABSUtil.getABSDayOfWeek(new Date(System.currentTimeMillis())));
        scan.setDaysLate(0);

        if (guaranteedMinimumDelivery){
            scan.setBatchnumber(dl.getCode().replaceAll(" ", "").substring(0, 24));
            scan.setScanTimestamp(scanTimestamp);
        }

        pdScan.create(scan);
    }

    /**
     * Returns the first inventory of the wearer's first employment whose product and size IDs
     * match the item's, or null if none matches.
     */
    private WearerInventory getWearerInventoryForUniqueItem(UniqueItem ui, Wearer wearer) {

        for (Iterator iterator = wearer.getWearerEmployments().get(0).getWearerInventories().iterator(); iterator.hasNext();){
            WearerInventory wi = (WearerInventory) iterator.next();
            if (ui.getProduct().getID()  == wi.getProduct().getID() &&
                 wi.getSizeDefinition().getID() == ui.getSizeDefinition().getID()){
                    return wi;
            }
        }
        return null;
    }
}
