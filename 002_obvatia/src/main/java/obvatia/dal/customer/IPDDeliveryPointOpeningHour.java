/*
 * Declares persistence for DeliveryPointOpeningHour rows as children through IPDPOChild, adding
 * one combined create-or-update call.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Time;

/**
 * Persistence of delivery point opening hour rows.
 */
public interface IPDDeliveryPointOpeningHour extends IPDPOChild<DeliveryPointOpeningHour> {

	/**
	 * Takes the opening and closing times as separate java.sql.Time arguments next to the object;
	 * returns nothing.
	 */
	public void createOrUpdateInfoForWS(DeliveryPointOpeningHour deliverypointopeninghour, Time openingHours, Time closingHours) throws ServerArchipelException;
}
