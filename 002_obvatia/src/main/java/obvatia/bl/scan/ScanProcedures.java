package obvatia.bl.scan;
import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scan procedures class
 */
@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

	/**
	 * Builds and stores one delivery scan for a non-pool unique item before it goes back to stock.
	 * The item must be a UniqueItemNonPool, or the cast below throws. Pass -1 as
	 * newWearerEmploymentID to keep the item's current wearer employment.
	 */
	public void createDeliveryScanBeforeReturnToStockUniqueItem(UniqueItem uniqueItem, long newWearerEmploymentID) throws ServerArchipelException {
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

		UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
    WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
		DeliveryScan deliveryScan = new DeliveryScan();
		deliveryScan.setBusinessUnit(uniqueItem.getBusinessUnit());
		deliveryScan.setScanTimeStamp(timeStamp);
		deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));

		// With no plant process, customer, employment and distribution point come straight from
		// the item, and the related distribution point info is loaded without the employment being
		// reloaded.
		if (plantProcess == null) {
			deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
			deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
			deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
			pdDistributionPoint.loadRelatedInfoLink(deliveryScan.getDistributionPointLink());
		}
    else {
			if (uniqueItem instanceof UniqueItemNonPool) { deliveryScan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment().getWearer().getCustomer().getID())); }
      else { deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID())); }

      //a new wearer employment was given: store the info of that wearer employment
      if (newWearerEmploymentID != -1) {
        // A failed load is only handled, not rethrown, so the method goes on with whatever the
        // employment holds; the distribution point read below then needs to be set.
        try { pdWearerEmployment.loadJustInfo(delScanWE); } catch (Exception e) { ExceptionHandlerServer.handle(e); }

        pdDistributionPoint.loadInfo(delScanWE.getDistributionPoint());
        if (delScanWE.getWearer() != null) { pdWearer.loadInfo(delScanWE.getWearer()); }
        if (delScanWE.getGarmentDispenser() != null) { pdGarmentDispenser.loadInfo(delScanWE.getGarmentDispenser()); }
        if (delScanWE.getLocker() != null) { pdLocker.loadInfo(delScanWE.getLocker()); }

        deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
        deliveryScan.setDistributionPointLink(new DistributionPointLink(delScanWE.getDistributionPoint().getID()));

        // The distribution point number is copied onto the link so the scan carries it without
        // another lookup.
        long distribPointNumber = delScanWE.getDistributionPoint().getDistributionPointNumber();
        deliveryScan.getDistributionPointLink().setDistributionPointNumber(distribPointNumber);
        if (delScanWE.getDeliveryPoint() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getDeliveryPoint().getID())); }
        else if (delScanWE.getGarmentDispenser() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getGarmentDispenser().getDeliveryPoint().getID())); }
        else if (delScanWE.getLocker() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(delScanWE.getLocker().getDeliveryPoint().getID())); }
      }
      else {
        try { pdWearerEmployment.loadJustInfo(uinp.getWearerEmployment()); } catch (Exception e) { ExceptionHandlerServer.handle(e); }

        pdDistributionPoint.loadInfo(uinp.getWearerEmployment().getDistributionPoint());
        if (uinp.getWearerEmployment().getWearer() != null) { pdWearer.loadInfo(uinp.getWearerEmployment().getWearer()); }
        if (uinp.getWearerEmployment().getGarmentDispenser() != null) { pdGarmentDispenser.loadInfo(uinp.getWearerEmployment().getGarmentDispenser()); }
        if (uinp.getWearerEmployment().getLocker() != null) { pdLocker.loadInfo(uinp.getWearerEmployment().getLocker()); }

        deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
        deliveryScan.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
        deliveryScan.getDistributionPointLink().setDistributionPointNumber(uinp.getWearerEmployment().getDistributionPoint().getDistributionPointNumber());
      }      
		}
    
		// Runs when no new employment was given, or when the new employment yielded no delivery
		// point. The fallback then takes the item's own employment, checking delivery point, then
		// garment dispenser, then locker.
		if ((newWearerEmploymentID == -1) || (deliveryScan.getDeliveryPointLink() == null)) {
      if (uinp.getWearerEmployment().getDeliveryPoint() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDeliveryPoint().getID())); }
      else if (uinp.getWearerEmployment().getGarmentDispenser() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getID())); }
      else if (uinp.getWearerEmployment().getLocker() != null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getLocker().getDeliveryPoint().getID())); }
    }

		// Last fallback: the delivery point of the employment's distribution point, so later
		// lookups such as the stop search always have a delivery point ID.
		if (deliveryScan.getDeliveryPointLink() == null) { deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID())); }
    
		deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
    // Prefer the internal business unit configured for this customer and product; fall back to the
    // session's current business unit only when none is found and the session has one.
    deliveryScan.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(deliveryScan.getCustomerLink().getID(), deliveryScan.getProductLink().getID(), deliveryScan.getBusinessUnit().getID()));
    if ((deliveryScan.getInternalProcessingBU() == null) && (this.getSession().getCurrentBusinessUnit() != null)) {
      deliveryScan.setInternalProcessingBU(this.getSession().getCurrentBusinessUnit());
    }
    
		if (plantProcess == null) {
			if ((uniqueItem.getUniqueItemRoute() != null) && (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)) {
				//try to find the plant here
        Plant routePlant = null;
        // A plant is resolved only when the internal processing check is on and the pool item
        // value is not 3; otherwise createRouteControl receives a null plant.
        if (checkForInternalProcessingBU && uniqueItem.getPoolItem() != 3) {
          // Uses the plant already on the business unit when its ID is positive, otherwise looks
          // it up by business unit ID.
          if ((uniqueItem.getBusinessUnit().getPlant() != null) && (uniqueItem.getBusinessUnit().getPlant().getID() > 0)) { routePlant = uniqueItem.getBusinessUnit().getPlant(); }
          else {
            long idPlant = pdPlant.getPlantForBusinessUnit(uniqueItem.getBusinessUnit().getID());
            routePlant = new Plant(idPlant);
          }
        }
        // A failure here leaves the scan without route control and does not stop the scan from
        // being created.
        try { deliveryScan.setRouteControl(this.createRouteControl(uniqueItem.getUniqueItemRoute().getLastOutRoute(), uniqueItem.getUniqueItemRoute().getLastOutDate(), routePlant)); }
        catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
          deliveryScan.setRouteControl(null);
          System.out.println("Problems creating routecontrol using route id = " + uniqueItem.getUniqueItemRoute().getID());
        }

				// A last out stop is filled in only when route control exists and the route has
				// none yet.
				if ((deliveryScan.getRouteControl() != null) && (uniqueItem.getUniqueItemRoute() != null) && (uniqueItem.getUniqueItemRoute().getLastOutStop() == null) && (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)) {
					RouteStop rs = null;
					if ((uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null) && (uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().size() > 0)) {
						rs = uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().get(0);
					}
					Stop fStop = null;
					if (rs != null) {
						// Stops are searched for the route's first route stop, limited to this
						// route control, customer and delivery point.
						ArrayList<Stop> allStops = pdStop.getStopsPerRouteStop(rs.getID(), deliveryScan.getRouteControl().getID(), deliveryScan.getCustomerLink().getID(), deliveryScan.getDeliveryPointLink().getID());
						if ((allStops != null) && (allStops.size() > 0)) {
							for (Stop s : allStops) {
								if (s.getStopNumber() == rs.getStopNumber()) {
									fStop = s;
									break;
								}
							}
							// When no stop has the same stop number as the route stop, the first
							// stop returned is used.
							if (fStop == null) {
								fStop = allStops.get(0);
							}
						}
					}
					if (fStop != null) {
						uniqueItem.getUniqueItemRoute().setLastOutStop(fStop);
					}
				}
			}
		}
		else {
			// Inside a plant process the scan carries no route control or packing note.
			deliveryScan.setRouteControl(null);
			deliveryScan.setPackingNote(null);
		}

		java.sql.Date deliveryDate = null;
		try {
      DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// The planned delivery date is the next one after today in the customer's delivery
			// scheme. On failure the error is only logged and the scan is stored without a planned
			// date.
			deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(currentDate, deliveryScan.getCustomerLink().getID(), -1, -1, false);
			deliveryScan.setPlannedDeliveryDate(deliveryDate);
		}
		catch (Exception e) { ExceptionHandlerServer.handleWithLogOnly(e, "Error"); }

		deliveryScan.setFromStock(false);
		deliveryScan.setChargeWashing(true);
		deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
		deliveryScan.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));
		deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());

		deliveryScan.setReasonCode(null);
		deliveryScan.setScanStation(getSession().getWorkstationCode());
		// The scan is stored as an out scan of type 8, not from stock, with washing charged.
		deliveryScan.setOutScanNoDelivery(8);
		pdDeliveryScan.create(deliveryScan);
    
	}

}
