/*
 * Answers a picking-assistant settings request for one mobile device. It checks the plant and the
 * device, reads a plant setting, finds the device's default pick-list stockroom and, optionally,
 * its first area, then builds the XML reply from the plant's stockrooms and locations. The work
 * commits on success and rolls back on any failure. Failures are turned into an error code and a
 * detailed message rather than thrown. Whatever the outcome, the finally block passes the header,
 * error data and response to the inherited log-and-response helper.
 */
package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantSettings;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantsettingsrequest.PickingAssistantSettingsRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so the setting field written
 * per call is not shared between lookups.
 */
@Service
@Scope(value = "prototype")
public class InterfaceBOSPickingAssistantSettings extends InterfaceBOSGenericPickingAssistant
{
    //settings
    int systemSettingUSESTOCKROOMLOCATIONAREA;

    //transactional classes
    protected IPDStockRoom pdStockRoom;
    protected IPDStockRoomLocation pdStockRoomLocation;

    public InterfaceBOSPickingAssistantSettings() throws ABSWebServiceException, ServerArchipelException
    {
    }

    @AbsTransactional(doCommit = true)
    public String processPickingAssistantSettings(Session session, Object objType, ABSServiceHeader header) throws ServerArchipelException
    {
        logger.debug(objType);
        String response = "";
        String returnCode = "OK";
        String errorCode = null;
        String errorMessageDetailed = null;
        String areaCode = "";

        long stockRoomID = -1L;

        try
	{
        //receive
        //Get Data - From Request message
        
        boolean retrieveMode = isRetrieveMode(header, -1L);
        // Any non-retrieve transaction type is refused with code ABS006, naming the type.
        if (retrieveMode == false)
        {
            throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
        }
        PickingAssistantSettingsRequest settingsType = (PickingAssistantSettingsRequest) objType;
        
        Plant plant = validatePlant(settingsType.getPlantCode());
        pdAddress.loadInfo(plant.getAddress());

        // validate mobiledeviec + plant
        MobileDevice mobileDevice = validateMobileDeviceCode(settingsType.getPDACode());
        // The device must belong to the requested plant (PIAS001) and be flagged as a picking
        // assistant (PIAS004) before anything is read or written.
        if (mobileDevice.getPlant().getID() != plant.getID())
        {
            throw new ABSWebServiceException("PIAS001");
        }
        if (mobileDevice.isPickingAssistant() == false)
        {
            throw new ABSWebServiceException("PIAS004");
        }
        //Update version number of app
        if (header.getVersion() != null && !header.getVersion().equals(mobileDevice.getPackingAssistantVersion()))
        {
            // The version is written only when the header carries one that differs from the stored
            // value.
            pdMobileDevice.updatePickingAssistantVersion(header.getVersion(), mobileDevice.getID());
        }
        
         try
        {
            systemSettingUSESTOCKROOMLOCATIONAREA = AppServer.getInstance().getIntSettingValue(plant, "USESTOCKROOMLOCATIONAREA");
        }
         catch (Exception e) 
         {
             //if no value has been defined for the plant in the system settings the default would be 0
             //the plant is allowed to not declare the setting
             ExceptionHandlerServer.handleWithLogOnly(e, "Cannot find systemsetting USESTOCKROOMLOCATIONAREA for plant " + plant.getCode());
             systemSettingUSESTOCKROOMLOCATIONAREA = 0;
         }

        //get the default pick list stockroom for the mobileDevice
        stockRoomID = pdStockRoom.getDefaultStockRoomIDForPickListForPlant(plant.getID(), mobileDevice.getID());
        // A negative id means the plant has no default pick-list stockroom for this device.
        if(stockRoomID < 0)
        {
            throw new ABSWebServiceException("PIAS024");
        }

        // Any nonzero value enables areas, so 1 or 2 both look up an area; an empty result then
        // fails with PIAS025. With the setting at 0 the reply carries an empty area code.
        if(systemSettingUSESTOCKROOMLOCATIONAREA != 0)
        {
            //find the area with the smallest sort number
            areaCode = pdStockRoomLocation.getMinAreaCodeForStock(stockRoomID);
            if("".equals(areaCode))
            {
                throw new ABSWebServiceException("PIAS025");
            }
        }
        else
        {
            areaCode = "";
        }

        ArrayList stockroooms = pdStockRoom.getStockRoomsForPickListForPlant(plant.getID());
        ArrayList stockroomLocations = pdStockRoomLocation.getStockRoomLocationsAndAreasForPickListForPlant(plant.getID());

        response = ProcessPickingAssistantSettings.convertToXML(systemSettingUSESTOCKROOMLOCATIONAREA, stockRoomID, areaCode, mobileDevice.getID(), plant, stockroooms, stockroomLocations);

        // The commit is the last step in the try block, so a failure anywhere above it reaches a
        // rollback instead.
        Transaction.commit();
        }
        catch (ABSWebServiceException wex)
	{
            Transaction.rollback();
            // The exception message serves as the error code, for example PIAS024, and its
            // additional text becomes the detail.
            errorCode = wex.getMessage();
            errorMessageDetailed = wex.getAditionalErrorMessage();
            returnCode = "ERROR";
        }
        catch (Exception ex)
	{
            Transaction.rollback();
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage() );
            errorCode = "Error";
            errorMessageDetailed = "Error in processing: " + ex.getMessage();
            returnCode = "ERROR";
        }
	finally
	{
	    // A placeholder body (setting 0, ids -1, null plant and lists) is built only when logging
	    // is on and no reply was produced; if building it fails, that is just logged.
	    if (createWebServiceLog && (response == null || response.equals("")))
	    {
		try
		{
                    response = ProcessPickingAssistantSettings.convertToXML(0, -1L, "", -1L, null, null, null);
		}
		catch (Exception ex)
		{
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	    }
	    try
            {
                // A failure while logging or setting the response is only logged, so the method
                // still returns the response.
                setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
            }
            catch (Exception ey)
            {
                ExceptionHandlerServer.handleWithLogOnly(ey, "");
            }
        }
        return response;
    }
}
