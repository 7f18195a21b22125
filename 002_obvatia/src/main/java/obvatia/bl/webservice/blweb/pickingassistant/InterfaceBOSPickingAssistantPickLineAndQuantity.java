package obvatia.bl.webservice.blweb.pickingassistant;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantPickLineAndQuantity;
import obvatia.bl.webservice.process.pickingassistant.ProcessPickingAssistantPickList;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dto.garment.DTOPickList;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.pickingassistant.pickingassistantpicklineandquantityrequest.PickingAssistantPickLineAndQuantityRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype-scoped service: each request gets its own instance, so the injected DAOs and inherited
 * fields are not shared between concurrent picking-assistant calls.
 */
@Service
@Scope("prototype")
public class InterfaceBOSPickingAssistantPickLineAndQuantity extends InterfaceBOSGenericPickingAssistant
{
	protected IPDPickList pdPickList;

	protected IPDPickListLine pdPickListLine;

	public InterfaceBOSPickingAssistantPickLineAndQuantity() throws ABSWebServiceException, ServerArchipelException
	{
	}


	/**
	 *
	 * @param session the current session
	 * @param objType the pick line and quantity request
	 * @param absServiceHeader the common header received from the server
	 * @return the operation result status in xml
	 * @throws obvatia.exceptions.ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public String processPickingAssistantPickLineAndQuantity(Session session, Object objType, ABSServiceHeader absServiceHeader)
			throws ServerArchipelException
	{
		logger.debug(objType);
		String xml = "";
		String accessCode = "OK";
		String errorID = null;
		String errorMessage = null;
		// Starts at -1 so the value is defined even when validation fails before the request's
		// pick list ID is read.
		long pickListID = -1;
		DTOPickList pickListDTO = null;
		try
		{
			//get out if it is not an update transaction
			boolean isUpdateTransaction = isUpdateMode(absServiceHeader, -1);

			if (!isUpdateTransaction)
			{
				throw new ABSWebServiceException("ABS006", "Transaction " + absServiceHeader.getTransactionType() + " " +
						"not allowed!");
			}

			// The cast assumes the caller routes only this request type here; any other type fails
			// with ClassCastException and is answered by the generic error branch.
			PickingAssistantPickLineAndQuantityRequest pickingAssistantPickListAndQuantityType = (PickingAssistantPickLineAndQuantityRequest) objType;


			// validate the mobile device id
			MobileDevice mobileDevice = this.validateMobileDeviceID(pickingAssistantPickListAndQuantityType.getMobileDeviceID());

			// The device must be registered as a picking assistant, not just exist.
			if (!mobileDevice.isPickingAssistant())
			{
				throw new ABSWebServiceException("PIAS004");
			}

			pickListID = pickingAssistantPickListAndQuantityType.getPickListID();

			// validate pickListID
			this.validatePickListID(pickListID);

			//Check if the picklist is proposal or in progress
			if (!pdPickList.isPickListStatusProposalOrInProgress(pickListID))
				throw new ABSWebServiceException("PIAS015");

			//First, retrieve data from system settings
			retrieveSystemSettingList();

			//Update current line and quantity and get next one
			//it is possible not to have a line to be set
			if (pickingAssistantPickListAndQuantityType.isSetPickedLine())
			{
				// The picked quantity is stored and stock updated before the next line is read, so
				// the line just confirmed is no longer returned as unconfirmed.
				stockRoomService.storePickedQuantityAndUpdateStock(pickListID, pickingAssistantPickListAndQuantityType.getPickedLine().getPickingSequenceID(),
						pickingAssistantPickListAndQuantityType.getPickedLine().getStockroomLocationID(), pickingAssistantPickListAndQuantityType.getPickedLine().getQtyPicked().intValue(), pdaPickWithDifferences);
			}

			//get next line to pick
			pickListDTO = pdPickListLine.getNextPickLineNotConfirmedForPDA(pickListID);

			//print the picklist if required and there is no more line to confirm
			if (pickingAssistantPickListAndQuantityType.isSetPickedLine() &&  //yes there was a line sent
					pickListDTO == null && //there is no more line to pick
					pdPickList.isPrintPickListFromPDA(pickListID)) //print is requested
			{
				// Printing happens only when this call confirmed the last open line; a request
				// with no picked line that finds nothing left never prints again.
				printOptimezedPickList(mobileDevice, pickListID);
			}

			//Convert the next line to XML
			xml = ProcessPickingAssistantPickLineAndQuantity.convertToXML(pickListDTO, pickListID, session.getSysUserProfile().getLanguage().getID());

			//Commit the transaction
			Transaction.commit();
		} catch (ABSWebServiceException wex)
		{
			// Validation failures carry their own code as the message, so the device receives a
			// code such as PIAS004 rather than free text; the store and print steps are rolled
			// back with the rest.
			Transaction.rollback();
			errorID = wex.getMessage();
			errorMessage = wex.getAditionalErrorMessage();
			accessCode = "ERROR";
		} catch (Exception ex)
		{
			// Unexpected errors are logged and reported under the fixed id "Error" so that the
			// device still gets a well-formed response.
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorID = "Error";
			errorMessage = "Error in processing: " + ex.getMessage();
			accessCode = "ERROR";
		} finally
		{
			if (createWebServiceLog)
			{
				// On any failure xml is still empty here, so an empty pick-list document is built
				// only to have something to log; it replaces the empty reply only when logging is
				// on.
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
				// Runs on success and failure alike and its own errors are only logged, so a
				// logging problem never replaces the response computed above.
				setWebServiceLogAndMessageResponse(absServiceHeader, errorID, errorMessage, accessCode, xml);
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return xml;
	}

	/**
	 *
	 * @param mobileDevice the mobile device that send the request to print
	 * @param pickListID pick list for which to print
	 * @throws ServerArchipelException
	 * @throws Exception
	 */
	private void printOptimezedPickList(MobileDevice mobileDevice, long pickListID) throws ServerArchipelException, Exception
	{
		//get the workstation of the mobile device
		Workstation workStation = (mobileDevice.getPackingAssistantWorkstation() != null ? mobileDevice.getPackingAssistantWorkstation() : this.session.getWorkstation());
		//refresh workstation
		pdWorkstation.load(workStation);
		//array for params
		ArrayList paramsList = new ArrayList();
		//the report file name
		String reportFileName = "OptimizedPickList.rpt";
		//printer
		String userPrinterName = null;
		//create ReportEngine for new report settings
		ReportEngineNew re = new ReportEngineNew(reportFileName);

		// Every configuration is scanned and the last one whose report is OptimizedPickList wins;
		// if none matches, the printer name stays null.
		if (workStation.getFormPrintConfigurations() != null && workStation.getFormPrintConfigurations().size() > 0)
		{
			Iterator it = workStation.getFormPrintConfigurations().iterator();
			FormPrintConfiguration fpc = null;
			String printerDescr = null;
			while (it.hasNext())
			{
				fpc = (FormPrintConfiguration) it.next();
				printerDescr = null;

				//check printer
				if (fpc.getPrinter() != null)
				{
					printerDescr = fpc.getPrinter().getDescription();
				} else if (fpc.getLocalPrinter() != null)
				{
					printerDescr = fpc.getLocalPrinter().getPrinterName();
				}

				// Matching is on the report name without the .rpt extension and ignores case.
				if (fpc.getPredefinedReportSettings().getRptFileName().equalsIgnoreCase("OptimizedPickList"))
				{
					//found the printer for the optimized pick list
					userPrinterName = printerDescr;
				}
			}
		}

		//get the report server host from the Server Mgr
		String reportServerHost = ServerMgr.getInstance().getReportServerHost();
		int reportServerRMIPort = ServerMgr.getInstance().getReportServerRMIPort();
		int reportServerHttpPort = ServerMgr.getInstance().getReportServerHttpPort();
		// The report server settings go into the shared PrintingEngineManager singleton before
		// every print, so it always uses the current ServerMgr values.
		PrintingEngineManager.getInstance().setReportServerName(reportServerHost);
		PrintingEngineManager.getInstance().setReportServerRMIport(reportServerRMIPort);
		PrintingEngineManager.getInstance().setReportServerPort(reportServerHttpPort);

		// add parameters to list
		paramsList.add(new ReportParam(pickListID));

		Plant plant = this.session.getCurrentBusinessUnit().getPlant();
		//persist report parameters
		long reportRunID = pdReportParam.createReportParams(paramsList);

		// Only the run ID points at the stored parameters; the pick list ID itself reaches the
		// report through the persisted ReportParam row.
		re.setParameter("{?PARAM_PLANT}", plant.getName());
		re.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		re.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(session.getCurrentLanguage().getCode()));

		// print pick list
		re.setPrinterName(userPrinterName);
		PrintingEngineManager.getInstance().print(re);
	}
}
