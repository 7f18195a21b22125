/*
 * Adds to IPDMyUniformAssistantImage one lookup that returns a customer's image as raw bytes.
 */
package obvatia.dal.customer;

import obvatia.dal.IPDMyUniformAssistantImage;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerImage extends IPDMyUniformAssistantImage {

	public byte[] getCustomerImage(long customerId) throws ServerArchipelException;
	
}
