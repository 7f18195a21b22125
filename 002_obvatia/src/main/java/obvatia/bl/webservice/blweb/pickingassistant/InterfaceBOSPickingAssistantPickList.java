package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.PickList;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantPickList;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDPickList;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueOptimizedPickListException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantpicklistrequest.PickingAssistantPickListRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPickingAssistantPickList extends InterfaceBOSGenericPickingAssistant
{
	protected IPDPickList pdPickList;

	public InterfaceBOSPickingAssistantPickList() throws ABSWebServiceException, ServerArchipelException
	{
	}


	/**
	 *
	 * @param session the current session
	 * @param objType the pick list request
	 * @param absServiceHeader the common header received from the server
	 * @return the operation result status in xml
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String processPickingAssistantPickList(Session session, Object objType, ABSServiceHeader absServiceHeader)
			throws ServerArchipelException
	{
		logger.debug(objType);
		String xml = "";
		String accessCode = "OK";
		String errorID = null;
		String errorMessage = null;
		try
		{
			//get out if it is not an update transaction
			boolean isUpdateTransaction = isUpdateMode(absServiceHeader, -1);

			if (!isUpdateTransaction)
			{
				throw new ABSWebServiceException("ABS006", "Transaction " + absServiceHeader.getTransactionType() + " " +
						"not allowed!");
			}

			PickingAssistantPickListRequest pickingAssistantPickListType = (PickingAssistantPickListRequest) objType;

			// validate the mobile device id
			MobileDevice mobileDevice = this.validateMobileDeviceID(pickingAssistantPickListType.getMobileDeviceID());

			if (!mobileDevice.isPickingAssistant())
			{
				throw new ABSWebServiceException("PIAS004");
			}

			// validate the stockroom id
			this.validateStockRoomID(pickingAssistantPickListType.getStockroomID());

			// validate AreaCode if set
			if (pickingAssistantPickListType.isSetAreaCode())
			{
				this.validateAreaCodeForStockRoomID(pickingAssistantPickListType.getStockroomID(), pickingAssistantPickListType.getAreaCode());
			}

			// try to find a picklist that has been already assigned to the current mobile device
			long id = pdPickList.getMinPickListIdForPickingAssistant(
					pickingAssistantPickListType.getStockroomID(),
					pickingAssistantPickListType.getMobileDeviceID(),
					pickingAssistantPickListType.isSetAreaCode() ? pickingAssistantPickListType.getAreaCode() : null);

			// A non-positive result means no pick list is assigned to this device for the
			// stockroom and area, so a new one is taken from the pool.
			if (id <= 0)
			{
				try
				{
					// there is no picking list already assigned - need generate a new one
					PickList pl = pdPickList.generateUniqueOptimizedPickListFromPool(session.getCurrentBusinessUnit().getID(),
							pickingAssistantPickListType.getStockroomID(),
							pickingAssistantPickListType.getAreaCode(),
							pickingAssistantPickListType.getMobileDeviceID());
					//check if the method returned something
					if (pl == null)
						throw new ABSWebServiceException("PIAS026");

					id = pl.getID();

				} catch (UniqueOptimizedPickListException ple)
				{
					//get exception message
					String message = getExceptionMessage(ple.getExceptionType());
					// The mapped PIAS code becomes the error id returned to the device.
					throw new ABSWebServiceException(message);
				} catch (ServerArchipelException se)
				{
					//Generic exception message for PDA in case a ServerArchipelException is thrown
					throw new ABSWebServiceException("PIAS014");
				}
			}

			//Now in id we have a valid pick list ID
			PickList pickList = pdPickList.getPickListForPickingAssistant(id);

			//update the status of the pick list to in progress if it is in status "10"
			if (pickList.getStatus() != null && pickList.getStatus().getCode().equals("10"))
				pdPickList.updatePickListToPickingInProgress(id);

			// convert to xml
			xml = ProcessPickingAssistantPickList.convertToXML(pickList);

			//Commit the transaction
			Transaction.commit();
		} catch (ABSWebServiceException wex)
		{
			// The rollback also undoes a pick list generated and assigned earlier in this call, so
			// a failed request leaves nothing assigned to the device.
			Transaction.rollback();
			errorID = wex.getMessage();
			errorMessage = wex.getAditionalErrorMessage();
			accessCode = "ERROR";
		} catch (Exception ex)
		{
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorID = "Error";
			errorMessage = "Error in processing: " + ex.getMessage();
			accessCode = "ERROR";
		} finally
		{
			// When logging is on, the empty document replaces the empty reply after a failure, so
			// the logged and returned XML is never blank.
			if (createWebServiceLog)
			{
				if (xml == null || xml.equals(""))
				{
					try
					{
						xml = ProcessPickingAssistantPickList.convertToXML(null);
					} catch (Exception ex)
					{
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}
				}
			}
			try
			{
				setWebServiceLogAndMessageResponse(absServiceHeader, errorID, errorMessage, accessCode, xml);
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return xml;
	}

	// maps the exception type of UniqueOptimizedPickListException to a message code
	public String getExceptionMessage(int exceptionType)
	{

		// Types without a code of their own, including the unlisted 7 and 10, fall back to
		// PIAS078.
		switch (exceptionType)
		{
			case 1:
				return "PIAS058";
			case 2:
				return "PIAS059";
			case 3:
				return "PIAS060";
			case 4:
				return "PIAS061";
			case 5:
				return "PIAS062";
			case 6:
				return "PIAS063";
			case 8:
				return "PIAS064";
			case 9:
				return "PIAS065";
			case 11:
				return "PIAS066";
			case 12:
				return "PIAS067";
			case 13:
				return "PIAS068";
			case 101:
				return "PIAS069";
			case 102:
				return "PIAS070";
			case 111:
				return "PIAS071";
			case 112:
				return "PIAS072";
			case 113:
				return "PIAS073";
			case 114:
				return "PIAS074";
			case 115:
				return "PIAS075";
			case 116:
				return "PIAS076";
			case 117:
				return "PIAS077";
			default:
				return "PIAS078";
		}
	}
}
