/*
 * Serves a picking-assistant count-line request and returns the result as XML. It first checks
 * that the header allows a read, that the device is a picking assistant and that the stockroom
 * location exists. It then fills a count-line DTO with the location's identifiers and the next
 * stock quantity for that location. Any failure rolls the transaction back and becomes an error
 * code and a detail text. The finally block logs the call and sets the reply whether or not the
 * request succeeded.
 */
package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantCountLine;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dto.garment.DTOCountLine;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantcountlinerequest.PickingAssistantCountLineRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope(value = "prototype")
@Service
public class InterfaceBOSPickingAssistantCountLine extends
		InterfaceBOSGenericPickingAssistant
{
	/**
	 * 
	 * 
	 * @throws ABSWebServiceException ABSWebServiceException
	 * @throws ServerArchipelException ServerArchipelException
	 */
	public InterfaceBOSPickingAssistantCountLine()
			throws ABSWebServiceException, ServerArchipelException
	{
		super();
	}

	/**
	 * Supplies the location row whose unique ID, area, row and location codes are copied into the
	 * DTO.
	 */
	private IPDStockRoomLocation pdStockRoomLocation;

	/**
	 * Finds the next stock quantity for the location and writes it into the DTO passed to it.
	 */
	private IPDStockQuantity pdStockQuantity;

	/**
	 * @param session session
	 * @param objType objType
	 * @param header header
	 * @return String
	 * @throws ServerArchipelException ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String processPickingAssistantCountLine(Session session,
			Object objType, ABSServiceHeader header)
			throws ServerArchipelException
	{
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessageDetailed = null;
		DTOCountLine dtoCountLine = null;
		try
		{
			boolean retrieveMode = isRetrieveMode(header, -1);
			// Only read requests are served; any other transaction type is rejected with ABS006.
			if (retrieveMode == false)
			{
				throw new ABSWebServiceException(
						"ABS006",
						"Transaction " + header.getTransactionType()
								+ " " + "not allowed!");
			}

			PickingAssistantCountLineRequest countLineRequest = (PickingAssistantCountLineRequest) objType;

			// validate mobile device
			MobileDevice mobileDevice = validateMobileDeviceID(countLineRequest
					.getMobileDeviceID());
			// check if mobile device is picking assistant
			if (mobileDevice.isPickingAssistant() == false)
			{

				throw new ABSWebServiceException(
						"PIAS004");

			}

			// validate stockroomLocation
			validateStockroomLocationID(countLineRequest
					.getStockroomLocationID());

			// get the stockroom location
			StockRoomLocation srl = pdStockRoomLocation
					.getStockRoomLocationFromStockroomLocationID(countLineRequest
							.getStockroomLocationID());

			// When the lookup returns null, dtoCountLine stays null and is still handed to the
			// stock quantity lookup below.
			if (srl != null)
			{
				dtoCountLine = new DTOCountLine();
				dtoCountLine.setStockroomLocationUniqueID(srl.getUniqueID());
				dtoCountLine.setAreaCode(srl.getAreaCode());
				dtoCountLine.setRowCode(srl.getRowCode());
				dtoCountLine.setLocationCode(srl.getLocationCode());
			}
			// retrieve the next stock quantity for that stockroom location
			boolean foundProduct = pdStockQuantity
					.getNextStockQuantityForStockroomLocationID(dtoCountLine,
							countLineRequest.getStockroomLocationID());
			// PIAS028 reports that the location has no further stock quantity to count.
			if (!foundProduct)
			{
				throw new ABSWebServiceException("PIAS028");
			}
			
			response = ProcessPickingAssistantCountLine.convertToXML(dtoCountLine);
			// Commit happens only after the XML is built, so a conversion failure still rolls
			// back.
			Transaction.commit();
		}

		catch (ABSWebServiceException wex)
		{
			// Business errors carry their code in the message and the detail in the additional
			// error message.
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		}
		catch (Exception ex)
		{
			// Unexpected errors are logged and reported under the generic code "Error" with the
			// exception text as detail.
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! "
					+ ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		}

		finally
		{

			if (createWebServiceLog)
			{
				// On every error path the response is still empty, so the log gets the XML
				// produced from a null DTO instead of a blank body.
				if (response == null || response.equals(""))
				{
					try
					{
						response = ProcessPickingAssistantCountLine.convertToXML(null);
					}
					catch (Exception e1)
					{
						ExceptionHandlerServer.handleWithLogOnly(e1, "");
					}
				}
			}
			try
			{
				// Logging or reply failures are only logged, so they never mask the original
				// outcome.
				setWebServiceLogAndMessageResponse(header, errorCode,
						errorMessageDetailed, returnCode, response);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// The caller gets an empty string after an error unless the logging fallback above filled
		// it in.
		return response;
	}

}
