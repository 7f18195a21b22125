/*
 * Plant image persistence; inherits IPDMyUniformAssistantImage unchanged and adds no members.
 */
package obvatia.dal.plant;

import obvatia.dal.IPDMyUniformAssistantImage;

public interface IPDPlantImage extends IPDMyUniformAssistantImage{}
