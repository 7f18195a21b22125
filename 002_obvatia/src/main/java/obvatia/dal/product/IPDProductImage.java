package obvatia.dal.product;

import obvatia.dal.IPDMyUniformAssistantImage;

/**
 * Persistence contract for my uniform assistant image objects, implemented by PDProductImage; database failures surface as ServerArchipelException.
 */
public interface IPDProductImage extends IPDMyUniformAssistantImage {
}
