package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Timestamp;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance, so the session captured at
 * construction is not shared between callers that each get their own.
 */
@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {

	private HelperService helperService;

	/**
	 * The session is read once, when the instance is built, and reused for the business unit,
	 * plant and workstation below.
	 */
	private Session session = AppServer.getCurrentSession();

	private IPDWearerEmployment pdWearerEmployment;

	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;

	private IPDGarmentDispenser pdGarmentDispenser;

	private IPDUniqueItem pdUniqueItem;

	private IPDWearer pdWearer;

	private IPDScan pdScan;

	private IPDDeliveryScan pdDeliveryScan;

	/**
	 * For a pool item taken out without a regular outscan, links the item and scan
	 * to the wearer's first employment and records a delivery scan for it.
	 */
	private void processNoRegularOutscan(final long wearerNumber, final UniqueItem uniqueItem, final CustomerGarmentDispenser customerGarmentDispenser, final long custID, long dpID, Scan scan) throws ServerArchipelException {
		// All conditions must hold: outscan processing is on, the matching pool type has its
		// no-regular-outscan flag set to exactly 1, and the item is a pool item (1). Anything else
		// leaves item and scan untouched.
		if (customerGarmentDispenser.isProcessOutscan() && ((customerGarmentDispenser.isCustomerRelatedPool() && customerGarmentDispenser.getNoRegularOutscanCustPool() == 1) || (customerGarmentDispenser.isGeneralPool() && customerGarmentDispenser.getNoRegularOutscanGenPool() == 1)) && uniqueItem.getPoolItem() == 1) {
			long wearerID = pdWearer.getWearerByNumber(custID, wearerNumber);
			// The wearer's first employment by sequence number is used; item, scan and delivery
			// scan all point to this one employment.
			long wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(wearerID);
			WearerEmployment wearerEmployment = new WearerEmployment(wearerEmploymentID);
			pdWearerEmployment.loadInfo(wearerEmployment);
			GarmentDispenser gd = null;
			
			// The dispenser lookup only runs when the customer has a dispenser entry; gd stays
			// null otherwise and is not used further.
			if (pdCustomerGarmentDispenser.existsCGDForCustomer(custID, -1)) {
				gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(custID, dpID);
			}
			
			uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentID));
            pdUniqueItem.storeInfo(uniqueItem);
            
            // The distribution point comes from the loaded employment, so loadInfo must run before
            // this line.
            scan.setDistributionPointLink(new DistributionPointLink(wearerEmployment.getDistributionPoint().getID()));
	    	scan.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentID));
	    	// The scan is stored before the delivery scan is created, so both carry the same
	    	// employment and distribution point.
	    	pdScan.storeInfo(scan);
	    	DeliveryScan deliveryScan = new DeliveryScan();
	    	deliveryScan.setBusinessUnit(session.getCurrentBusinessUnit());
	    	deliveryScan.setScanTimeStamp(new Timestamp(System.currentTimeMillis()));
			deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
			deliveryScan.setCustomerLink(new CustomerLink(custID));
			deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentID));
			deliveryScan.setDistributionPointLink(new DistributionPointLink(wearerEmployment.getDistributionPoint().getID()));
			deliveryScan.setDeliveryPointLink(new DeliveryPointLink(dpID));
			deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
			deliveryScan.setRouteControl(null);
			deliveryScan.setPackingNote(null);
			deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
			deliveryScan.setFromStock(false);
			deliveryScan.setReasonCode(null);
			// The plant department is the first one found for the current business unit's plant.
			deliveryScan.setPlantDepartment(new PlantDepartment(helperService.getFirstID("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANT_ID", Long.valueOf(session.getCurrentBusinessUnit().getPlant().getID()))));
			deliveryScan.setChargeWashing(true);
			deliveryScan.setScanStation(session.getWorkstationCode());
			pdDeliveryScan.create(deliveryScan);
		}
				
	}

}
