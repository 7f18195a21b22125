/*
 * Persistence delegate for MyUniformAssistantImage that adds loading an InternalImage by its id.
 */
package obvatia.dal;

import obvatia.bl.MyUniformAssistantImage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;

public interface IPDMyUniformAssistantImage extends IPersistenceDelegate<MyUniformAssistantImage> {

	InternalImage getImage(long id) throws ServerArchipelException;

}
