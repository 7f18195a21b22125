package obvatia.dal.ors;

import obvatia.bl.ors.SterilizerProcess;
import obvatia.dal.IPDPOChild;

/**
 * Persistence delegate of the processes a sterilizer can run (child of the sterilizer); PDSterilizer
 * loads and stores them with the sterilizer (found by name from SterilizerProcess).
 */
public interface IPDSterilizerProcess extends IPDPOChild<SterilizerProcess> {
}
