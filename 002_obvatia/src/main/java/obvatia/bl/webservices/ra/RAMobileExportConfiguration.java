/*
 * Builds the flat list of configuration entries that the Route Assistant mobile app receives. It
 * starts with the device, laundry and plant identity, then adds module flags and plant settings
 * read from fields the base class fills, then one entry per billing method. Each add call picks
 * its private overload from the static type of the value, so the Java type of a field decides both
 * how the value becomes text and which type code travels with it. The list keeps the order of the
 * calls.
 */
package obvatia.bl.webservices.ra;

import obvatia.dto.ra.ConfigurationDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports the configuration of the Route Assistant app: the module flags and plant settings
 * loaded by initLogFilePlantAndSettings, each as a code with its value.
 * Value types: 1 = boolean ("true"/"false"), 2 = whole number, 3 = text, 4 = decimal number.
 */
@Service
@Scope("prototype")
public class RAMobileExportConfiguration extends RouteAssistantMobileBasicWS {

	/**
	 * Type codes stored in every entry so the app knows how to parse the text value; in this class
	 * only the four add overloads assign them.
	 */
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_INTEGER = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_DECIMAL = 4;

	/**
	 * Builds the configuration for the app on the given mobile device.
	 * initLogFilePlantAndSettings must have been called first.
	 *
	 * @param raVersion      version of the app, written to the log
	 * @param mobileDeviceID the mobile device the app runs on
	 */
	public List<ConfigurationDTO> exportConfigurationInfoForMobileUser(double raVersion, long mobileDeviceID)
			throws ServerArchipelException {
		writeMessage("Export configuration for RA version " + raVersion + ", mobile device " + mobileDeviceID, 2);
		List<ConfigurationDTO> list = new ArrayList<ConfigurationDTO>();

		// The device ID is a long and so lands in the long overload: 42 becomes the text "42" with
		// TYPE_INTEGER.
		add(list, "MOBILEDEVICEID", mobileDeviceID);
		add(list, "LAUNDRYCODE", laundryCode);
		// The null check keeps a missing plant from throwing here; the value then goes to
		// whichever overload matches the declared type of getCode.
		add(list, "PLANTCODE", plant != null ? plant.getCode() : null);

		// modules
		add(list, "ROUTEASSISTANTCONTRACT", hasModuleContract);
		add(list, "CONTACTMANAGER", hasModuleContact);
		add(list, "WISBASIS", hasWISBasisModule);
		add(list, "RAS", hasRASModule);
		add(list, "ROUTEASSISTANTNAVIGATION", hasNavigationModule);
		add(list, "SOILCOUNTLOSS", hasSoilCountLoss);
		add(list, "BKLBASIS", hasBKLModuleActive);
		add(list, "KNT", hasKNTModuleActive);
		add(list, "ROUTEASSISTANTGARMENT", hasRAGarmentModule);
		add(list, "ROUTEASSISTANTCONTAINER", hasRAContainerModule);
		add(list, "ROUTEASSISTANTSOILSCAN", hasSoilScanModule);
		add(list, "RELIEFDRIVER", hasReliefDriver);
		add(list, "UHFREADER", hasUhfReaderModule);
		add(list, "IMAGECARE", hasImageCareModule);
		add(list, "CHARGESPECIALSIZE", hasChargeSpecialSizeModule);
		add(list, "BUDGETPROTECTION", hasBudgetProtectionModule);
		add(list, "ROUTESORTING", hasRouteSorting);
		add(list, "MERCHANDISEBUYOUTCHARGE", hasMerchandiseBuyoutCharge);
		add(list, "SMARTBARCODES", hasSmartBarcodes);
		add(list, "ROUTEASSISTANTBILLDAMAGE", hasRouteAssistantBillDamageModule);

		// plant settings
		add(list, "PDASYNCINTERVAL", syncTimer);
		add(list, "PDAAUTOSYNCSTOP", autoSyncStop);
		add(list, "PDAAUTOSYNCROUTE", autoSyncRoute);
		add(list, "PDAGARMENTORDER", garmentOrdering);
		add(list, "PDAVOICERECORDING", voiceRecord);
		add(list, "DEFAULTWEARERNR", defaultWearerNr);
		add(list, "PDAEDITDELIVERQTY", editDelQty);
		add(list, "SOILCOUNTINSTREVENEXCH", isSOILCOUNTINSTREVENEXCH);
		add(list, "ARAGINGMETHOD", aragingmethod);
		add(list, "EXPORTCHARSET", charsetName);
		add(list, "SHOWWORKORDERS", showWorkOrders);
		add(list, "SETTLEMENTADJDELQTY", settlementAdjDelQty);
		add(list, "SETTLEMENTACTIVE", settlementActive);
		add(list, "SELECTDRIVINGDATE", selectDrivingDate);
		add(list, "PDAALLOWCASHPAYMENT", pdaAllowCashPayment);
		add(list, "RASHOWDEPARTMENT", raShowDepartment);
		add(list, "WEARERINVENTPRICE", wearerinvprice);
		add(list, "ALLOWINVOICEADJUST", bAllowInvoiceAdjust);
		add(list, "PDADELIVERPICKUP", bPDADeliverPickUp);
		add(list, "QUITCONTRACT", quitContract);
		add(list, "TEMPSTOP", tempStop);
		add(list, "SHOWACCOUNTABILITY", showAccountability);
		add(list, "SOILDEVIATIONPERCENTAGE", soilDeviationPercentage);
		add(list, "PRODUCTSELECT", productSelect);
		add(list, "MAXWEARERSPDA", maxWearersPDA);
		add(list, "SHOWWOFORLASTXDAYS", showWoForLastXDays);
		add(list, "RASHOWACCFORLASTXDAYS", raShowAccForLastXDays);
		add(list, "INSURANCEMMPREADONLY", insuranceMMPReadOnly);
		add(list, "STOPORDERCHANGE", stopOrderChange);
		add(list, "SHOWREMEMBERMECREDENTIALS", showRememberMeCredentials);
		add(list, "UNLOADACTIVE", unloadActive);
		add(list, "USEROUTECHECKINSCREEN", useRouteCheckInScreen);
		add(list, "SCANCONTAINERACTIVE", scanContainerActive);
		add(list, "CONTAINERRECORDINGACTIVE", containerRecordingActive);
		add(list, "LOCKERNUMBERNUMERIC", lockerNumberNumeric);
		add(list, "NOSIGNATUREBUTTON", noSignatureButton);
		add(list, "CAPTUREGPS", captureGPS);
		add(list, "GOOGLEMAPSNAVIGATION", googleMapsNagivation);
		add(list, "WEEKSWARNLOSSCHARGE", weeksWarnLossCharge);
		add(list, "TAXDEFINITIONUS", taxDefinitionUS);
		add(list, "CHANGESWEEKRELATEDTOMAX", changesWeekRelatedToMax);
		add(list, "EMAILINVOICES", emailInvoices);
		add(list, "EMAILSTATEMENT", emailStatement);
		add(list, "ROUTECODECHECK", routeCodeCheck);
		add(list, "ROUTERETURNITEMREDUCTION", routeReturnItemReduction);
		add(list, "LOSSCHARGEINVENTORYTYPE", lossChargeInventoryType);
		add(list, "RAREPLACEMENTAUTORETURN", raReplacementAutoreturn);
		add(list, "ACTIVATEREPLACEMENTFLAG", settingActivateReplacementFlag);
		// A null billing method array adds nothing; otherwise codes are numbered from 1, so an
		// array of three values yields BILLINGMETHOD1, BILLINGMETHOD2 and BILLINGMETHOD3 in array
		// order.
		if (billingMethod != null) {
			for (int i = 0; i < billingMethod.length; i++) {
				add(list, "BILLINGMETHOD" + (i + 1), billingMethod[i]);
			}
		}
		// The logged count is the fixed entries plus one per billing method.
		writeMessage("Configuration entries: " + list.size(), 2);
		return list;
	}

	/**
	 * Overloads are chosen at compile time, so a boolean field always gives "true" or "false" with
	 * TYPE_BOOLEAN.
	 */
	private static void add(List<ConfigurationDTO> list, String code, boolean value) {
		list.add(new ConfigurationDTO(code, Boolean.toString(value), TYPE_BOOLEAN));
	}

	/**
	 * Also receives int, short, byte and char fields by widening, so all of them are sent as whole
	 * numbers; for example an int of 300 becomes "300" with TYPE_INTEGER.
	 */
	private static void add(List<ConfigurationDTO> list, String code, long value) {
		list.add(new ConfigurationDTO(code, Long.toString(value), TYPE_INTEGER));
	}

	/**
	 * Float.toString gives the decimal text, e.g. 2.5f becomes "2.5"; very large or very small
	 * values use exponent form such as "1.0E10".
	 */
	private static void add(List<ConfigurationDTO> list, String code, float value) {
		list.add(new ConfigurationDTO(code, Float.toString(value), TYPE_DECIMAL));
	}

	/**
	 * A null string is sent as an empty value, so the app cannot tell a missing setting from an
	 * empty one, and this overload never passes null to the DTO.
	 */
	private static void add(List<ConfigurationDTO> list, String code, String value) {
		list.add(new ConfigurationDTO(code, value == null ? "" : value, TYPE_STRING));
	}
}
