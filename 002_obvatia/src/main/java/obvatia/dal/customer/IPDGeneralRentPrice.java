package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRentPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of general rent price rows.
 */
public interface IPDGeneralRentPrice extends IPDPOChild<GeneralRentPrice> {

	public ArrayList getSizeSpecialRentPricesForToolTip(GeneralRentPrice parentPrice) throws ServerArchipelException;
}
