/*
 * Declares the data-access contract for MobileDevice records, extending the generic persistence
 * delegate typed on that class. Lookups are keyed by plant, workstation and device ids, and two
 * update methods each write a version String to one device given by its id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDMobileDevice extends obvatia.dal.IPersistenceDelegate<MobileDevice>
{
	public ArrayList getMobileDeviceDescriptions(long plantId) throws ServerArchipelException;
    public ArrayList getAllMobileDevicesForEmployee(long plantId) throws ServerArchipelException;
    public boolean isUsedByWS(long ID) throws ServerArchipelException;
    public void updatePackingAssistantVersion(String novaVersion, long mobileDevice) throws ServerArchipelException;
    public void updatePickingAssistantVersion(String novaVersion, long mobileDevice) throws ServerArchipelException;
    public String getWorkstationCodeForMobileDevice(long workstationId, String userName) throws ServerArchipelException;
    /**
     * plantId is a boxed Long, so unlike the primitive ids elsewhere the signature accepts null.
     */
    public obvatia.bl.garment.MobileDevice getMobileDevice(String workstationCode, Long plantId) throws ServerArchipelException;
    public void callExportBGGStockCount(Plant plant, String stockCountCode, String pActionCode, long mobileDeviceId) throws ServerArchipelException;
    public String getLoadOffCycleCustomer( long pMobileDeviceId ) throws ServerArchipelException;
}
