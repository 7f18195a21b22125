/*
 * Builds the settings a packing assistant device loads. It checks that the request is a retrieve
 * and that the PDA code belongs to the requested plant. The device must also be set up as a
 * packing assistant with a workstation, and plants with the KNT module must have ID code ranges
 * configured. fillPDASettings then merges plant system settings, a module flag and workstation
 * options into a PDASettings object, which is returned as XML. Error handling, commit, rollback
 * and logging follow the same shape as the other packing assistant services.
 */
package obvatia.bl.webservice.blweb.packingassistant;

import obvatia.bl.applicationaccess.PDASettings;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantSettings;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.packingassistantsettingsrequest.PackingAssistantSettingsRequest;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class InterfaceBOSPackingAssistantSettings extends InterfaceBOSGenericPackingAssistant {
	/**
	 * Set by fillPDASettings from the plant's system settings, falling back to 0 or false when a
	 * setting cannot be read. Because these are instance fields, the values from the last call
	 * stay on the bean, which is prototype scoped so each Spring lookup gets its own instance.
	 */
	int systemSettingPDAACCEPTOTHERROUTEDAY;
	int systemSettingSCANPACKNOTEINPACKASSIST;
	boolean isCONTAINERRECORDINGACTIVE;
	/**
	 * Set from the UNIQUEBUNDLES module of the session's current plant and copied into
	 * allowScanBundles.
	 */
	private boolean hasUniqueBundles;

	/**
	 * Supplies the configuration list that is checked for the KNT module and passed on to
	 * setAllContainerIDCodeRanges.
	 */
	protected IPDUniqueIdConfiguration pdUniqueIdConfiguration;

	public InterfaceBOSPackingAssistantSettings() throws ABSWebServiceException {
		super();
	}

	@AbsTransactional(doCommit = true)
	public String processPackingAssistantSettings(
			Session session,
			Object objType,
			ABSServiceHeader header) throws ServerArchipelException {
		logger.debug(objType);
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;

		try {
			boolean retrieveMode = isRetrieveMode(header, -1L);
			if (!retrieveMode)
				throw new ABSWebServiceException(
						"ABS006",
						"Transaction "
								+ header.getTransactionType()
								+ " "
								+ "not allowed!");
			
			PackingAssistantSettingsRequest settingsType = (PackingAssistantSettingsRequest) objType;
			Plant plant = validatePlant(settingsType.getPlantCode());
			pdAddress.loadInfo(plant.getAddress());
			MobileDevice mobileDevice = validateMobileDeviceCode(settingsType.getPDACode());
			// The device found by PDA code must belong to the plant named in the request;
			// otherwise PAS003.
			if (plant == null || mobileDevice.getPlant().getID() != plant.getID())
				throw new ABSWebServiceException("PAS003");
			// PAS004 unless the device is flagged as a packing assistant and has a workstation.
			// This also ensures fillPDASettings below finds a workstation and returns a non-null
			// object.
			if (!mobileDevice.isPackingAssistant() || mobileDevice.getPackingAssistantWorkstation() == null)
				throw new ABSWebServiceException("PAS004");
			
			ArrayList configurationList = pdUniqueIdConfiguration.getConfigurationForPackingAssistant(3);
			// With the KNT module active for the plant, a null or empty configuration list is
			// rejected with PAS005. Without that module an empty list is allowed and passed on
			// unchanged.
			if (AppServer.getInstance().hasModule(settingsType.getPlantCode(), "KNT") && (configurationList == null || configurationList.size() < 1))
				throw new ABSWebServiceException("PAS005");
			
			// Store the app version reported by the device when it changed
			if (header.getVersion() != null && !header.getVersion().equals(mobileDevice.getPackingAssistantVersion()))
				pdMobileDevice.updatePackingAssistantVersion(header.getVersion(), mobileDevice.getID());
			
			PDASettings pdaSettings = fillPDASettings(plant, mobileDevice, configurationList);
			response = ProcessPackingAssistantSettings.convertToXML(pdaSettings);
			Transaction.commit();
		} catch (ABSWebServiceException wex) {
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error! " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing: " + ex.getMessage();
			returnCode = "ERROR";
		} finally {
			if (createWebServiceLog && (response == null || response.equals(""))) {
				try {
					response = ProcessPackingAssistantSettings.convertToXML(null);
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "");
				}
			}
			try {
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		return response;
	}
	
	/**
	 * Returns null when the device has no packing assistant workstation; otherwise it copies
	 * workstation options and plant settings into a new PDASettings. Each system setting is read
	 * in its own try block, so a missing setting is logged and replaced by 0 or false without
	 * stopping the others.
	 */
	public PDASettings fillPDASettings(Plant plant, MobileDevice mobileDevice, ArrayList configurationList) throws ServerArchipelException {
		PDASettings pdaSettings = null;
		Workstation workstation = mobileDevice.getPackingAssistantWorkstation();
		
		if (workstation != null) {
			pdaSettings = new PDASettings();
			// The module check uses the plant of the session's current business unit, not the
			// plant argument.
			hasUniqueBundles = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "UNIQUEBUNDLES");
			try {
				systemSettingPDAACCEPTOTHERROUTEDAY = AppServer.getInstance().getIntSettingValue(plant, "PDAACCEPTOTHERROUTEDAY");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot find systemsetting " + "PDAACCEPTOTHERROUTEDAY" + " for plant " + (plant == null ? "null" : plant.getCode()));
				systemSettingPDAACCEPTOTHERROUTEDAY = 0;
			}
			try {
				isCONTAINERRECORDINGACTIVE = AppServer.getInstance().getBooleanSettingValue(plant, "CONTAINERRECORDINGACTIVE");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot find systemsetting " + "CONTAINERRECORDINGACTIVE" + " for plant " + (plant == null ? "null" : plant.getCode()));
				isCONTAINERRECORDINGACTIVE = false;
			}
			try {
				systemSettingSCANPACKNOTEINPACKASSIST = AppServer.getInstance().getIntSettingValue(plant, "SCANPACKNOTEINPACKASSIST");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot find systemsetting " + "SCANPACKNOTEINPACKASSIST" + " for plant " + (plant == null ? "null" : plant.getCode()));
				systemSettingSCANPACKNOTEINPACKASSIST = 0;
			}
			
			// Integer values are narrowed to short, so a value above 32767 would wrap to a
			// negative number.
			pdaSettings.setAcceptOtherRouteDay((short) systemSettingPDAACCEPTOTHERROUTEDAY);
			pdaSettings.setDelNotePrintAndProcessing((short) workstation.getDelNotePrintAndProcessing());
			pdaSettings.setPrintOrderForm((short) workstation.getPrintOrderForm());
			pdaSettings.setPrintContainerSticker(workstation.isPrintContainerSticker());
			pdaSettings.setPlantDepartment(workstation.getPlantDepartment());
			pdaSettings.setDelNoteReqEmployeeNumber(workstation.isDelNoteReqEmployeeNumber());
			// Two workstation flags become one three-way value. Equal flags give 0; only
			// isDelNoteAddFromDelStd true gives 1; only isDelNoteAddForCounting true gives 2.
			if (workstation.isDelNoteAddFromDelStd() == workstation.isDelNoteAddForCounting())
				pdaSettings.setDelNoteAddForCounting((short) 0);
			else
				pdaSettings.setDelNoteAddForCounting(workstation.isDelNoteAddFromDelStd() ? (short) 1 : (short) 2);
			// Any nonzero value, such as 3, turns outscanning of pool items on.
			pdaSettings.setOutscanPoolItems(workstation.getOutscanPoolItems() != 0);
			
			pdaSettings.setMobileDevice(mobileDevice);
			// Container scanning needs both the plant setting CONTAINERRECORDINGACTIVE and the
			// workstation's own flag.
			pdaSettings.setAllowScanContainers(isCONTAINERRECORDINGACTIVE && workstation.isAllowScanContainers());
			pdaSettings.setAllowScanBundles(hasUniqueBundles);
			pdaSettings.setScanPackingNote((short) systemSettingSCANPACKNOTEINPACKASSIST);
			pdaSettings.setPlant(plant);
			pdaSettings.setAllContainerIDCodeRanges(configurationList);
			pdaSettings.setAllPlantDepartments(pdPlantDepartment.loadAll(plant.getID()));
		}
		return pdaSettings;
	}
}
