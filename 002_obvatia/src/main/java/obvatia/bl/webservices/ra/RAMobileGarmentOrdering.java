package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteControl;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.dto.ra.InactiveWearerDTO;
import obvatia.dto.ra.WearerDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Route Assistant Web services for Garments Downloads (Sales Order, customer
 * code, customer name, product, size, Tranformation, Free allowance, Wash
 * Policy, Process Group, Finishing Method, Issue Qty, Order Qty), Export
 * information
 */

@Service
@Scope("prototype")
public class RAMobileGarmentOrdering extends RouteAssistantMobileBasicWS {

	/**
	 * This method is getting all info for wearers and wearer inventory
	 * combination for calling ABS mobile service for garment ordering
	 * (CustomerID, Min-Max Wearers Permitted, current Wearers, CustomerName
	 * CustomerCode, ItemID,Product Distribution,SizeDefinition
	 * Hierarchy,Transformation
	 * 
	 * @param customerIDList
	 *            List of customer IDs
	 * 
	 * @param minRouteDate
	 *            min route date
	 *
	 * @param routeControl_Id
	 *            route control ID
	 *
	 * @return list with wearers and wearer inventory combination
	 * @throws Exception
	 */

	public List<WearerDTO> exportWearersAndWearerInvForRA(List<Long> customerIDList, Date minRouteDate,
			long routeControl_Id) throws Exception {

		// The number of days used for work orders comes from the configured setting, not from the
		// caller.
		return pdWearer.getAllWearersAndWearerInventoriesForRA(customerIDList, minRouteDate, routeControl_Id,
				getShowWoForLastXDays());
	}

	/**
	 * Get GarmentIds and wearer ids based on RA version
	 * 
	 * @param routeControlList
	 *            list of RouteControl
	 * @param raVersion
	 *            RA version
	 * @param minRouteDate
	 *            min route date
	 * @return list of garment IDs
	 * @throws ServerArchipelException
	 */

	public ArrayList<GarmentIDDTO> fillGarmentIdDTOBasedOnRAVersion(List<RouteControl> routeControlList,
			double raVersion, Date minRouteDate) throws ServerArchipelException {

		// Versions below 600.0 receive garment IDs per route control only; from 600.0 on, they
		// come per wearer inventory, filtered by the minimum route date.
		if (raVersion < 600.0) {
			// PDA versions prior to 6.00.00
			return pdUniqueItem.getAllGartmentIDsForRA(routeControlList);
		} else {
			return pdUniqueItem.getAllGartmentIDsPerWearerInvetoryForRA(routeControlList, minRouteDate);
		}

	}

	/**
	 * This method is getting information for inactive wearers
	 * 
	 * @param customerIDList
	 *            list of customer IDs
	 * @param minRouteDate
	 *            min route date
	 * @return list of inactive wearers
	 * @throws Exception
	 */
	public List<InactiveWearerDTO> exportInactiveWearersForRA(List<Long> customerIDList, Date minRouteDate)
			throws Exception {
		return pdWearer.getInactiveWearersForRA(customerIDList, minRouteDate);
	}

	/**
	 * @param customerIDList
	 *            list of customer IDs
	 * @param minRouteDate
	 *            min route date
	 * @return list of customer IDs
	 * @throws Exception
	 */
	public List<Long> getCustomerListWithMaxPermittedNumberOfWearers(List<Long> customerIDList, Date minRouteDate)
			throws Exception {
		// The limit used is the configured maximum wearers for the device, checked for each
		// customer in the list against the minimum route date.
		return pdWearer.getCustListWithMaxActivePermWearersForRA(customerIDList, minRouteDate,
				getMaxWearersPDA());
	}

}
