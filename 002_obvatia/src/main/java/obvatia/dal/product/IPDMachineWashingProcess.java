package obvatia.dal.product;

import obvatia.bl.product.MachineWashingProcess;
import obvatia.dal.IPDPOChild;

/**
 * Persistence contract for the washing processes a machine can run; the owner of the children is
 * the machine, so loadAll(machineId) lists the processes of one machine.
 */
public interface IPDMachineWashingProcess extends IPDPOChild<MachineWashingProcess> {
}
