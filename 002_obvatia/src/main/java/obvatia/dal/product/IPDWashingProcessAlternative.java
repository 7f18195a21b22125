package obvatia.dal.product;

import obvatia.bl.product.WashingProcessAlternative;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for washing process alternative objects, implemented by PDWashingProcessAlternative; database failures surface as ServerArchipelException.
 */
public interface IPDWashingProcessAlternative extends IPDPOChild<WashingProcessAlternative> {
    public void removeAllAlternativePerWashingProcess(long washingProcessId) throws ServerArchipelException;

    /**
     * Both parameters are long, so swapping them still compiles.
     */
    public boolean washingProcessMatchesAlternative(long washingProcessToCheck, long washingProcessForAlternatives) throws ServerArchipelException;
}
