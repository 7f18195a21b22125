package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.InterfaceBOSWebSrvWearer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.modifywearerrequest.ModifyWearerRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the MODIFYWEARER function: the wearer's own fields are
 * changed and its employments added or updated by their operation mode (see
 * InterfaceBOSWebSrvWearer.modifyWearer); the response, shaped like the ADDWEARER response, holds
 * the wearer with its employments.
 */
public class ProcessModifyWearer extends WebServiceProcess {

	/**
	 * Hands the wearer of the ModifyWearerRequest to InterfaceBOSWebSrvWearer and answers its
	 * response and header. The wearer's own fields are always modified; its dummy-for-pool flag
	 * only when the request carries one.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSWebSrvWearer interfaceBOS = Main.getBean(InterfaceBOSWebSrvWearer.class);
		ModifyWearerRequest request = (ModifyWearerRequest) getObjectBodyRequest(ModifyWearerRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		obvatia.webservice.generated.xmlbindings.modifywearerrequest.Wearer wearerWebSrv = request.getWearer();
		// Null when the wearer or its flag is absent, so modifyWearer can leave the stored flag
		// alone. isSetDummyForPool tells an absent flag from one sent as false.
		Boolean changedDummyForPool = wearerWebSrv != null && wearerWebSrv.isSetDummyForPool() ? wearerWebSrv.isDummyForPool() : null;
		// toWearer never returns null. A request without a wearer still reaches modifyWearer, as
		// an empty Wearer with a blank Customer.
		String response = interfaceBOS.modifyWearer(toWearer(wearerWebSrv), header.getMessageID(), header.getFunction(),
				header.getApplication(), header.getCustomer(), header.getWebuser(), true, changedDummyForPool);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * The wearer of the request, named by customer and wearer number. Texts are cut to their
	 * column lengths as ADDWEARER does; a sex is only set for gender "F" or "M" (blank keeps the
	 * stored one).
	 */
	private static Wearer toWearer(obvatia.webservice.generated.xmlbindings.modifywearerrequest.Wearer wearerWebSrv) throws ABSWebServiceException {
		Wearer wearer = new Wearer();
		wearer.setCustomer(new Customer());
		// The blank sex is set before the null return, so both paths hand on ' ' rather than char
		// 0.
		wearer.setSex(' ');
		if (wearerWebSrv == null) {
			return wearer;
		}
		wearer.getCustomer().setNumber(wearerWebSrv.getCustomerNumber());
		wearer.setWearerNumber(wearerWebSrv.getWearerNumber());
		wearer.setFullName(ABSUtil.substr(wearerWebSrv.getFullName(), 40));
		wearer.setSearchName(ABSUtil.substr(wearerWebSrv.getSearchName(), 20));
		wearer.setEmblemName(ABSUtil.substr(wearerWebSrv.getEmblemName(), 40));
		wearer.setFirstName(ABSUtil.substr(wearerWebSrv.getFirstName(), 24));
		wearer.setCustomerEmployeeNumber(ABSUtil.substr(wearerWebSrv.getCustomerEmployeeNumber(), 10));
		wearer.setRemark(ABSUtil.substr(wearerWebSrv.getRemark(), 300));
		// The match is case-sensitive. "f", "m" or "Female" leave the sex blank.
		if ("F".equals(wearerWebSrv.getGender()) || "M".equals(wearerWebSrv.getGender())) {
			wearer.setSex(wearerWebSrv.getGender().charAt(0));
		}
		// An absent date leaves the Wearer's own default in place rather than clearing the stored
		// date.
		if (wearerWebSrv.getDateActive() != null) {
			wearer.setDateActive(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(wearerWebSrv.getDateActive()));
		}
		if (wearerWebSrv.getDateInactive() != null) {
			wearer.setDateInactive(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(wearerWebSrv.getDateInactive()));
		}
		// Each request employment gives exactly one WearerEmployment, in request order, including
		// ones whose mode is not recognised.
		ArrayList employments = new ArrayList();
		for (obvatia.webservice.generated.xmlbindings.modifywearerrequest.WearerEmployment weWebSrv : wearerWebSrv.getWearerEmployment()) {
			employments.add(toWearerEmployment(weWebSrv));
		}
		wearer.setWearerEmployments(employments);
		return wearer;
	}

	/**
	 * An employment of the request with its operation mode as database flag: Add gives 'I',
	 * Update 'U', Delete 'D' (by the first letter, case ignored). Delivery point, wearer function,
	 * locker and garment dispenser are only set when their code is given.
	 */
	private static WearerEmployment toWearerEmployment(obvatia.webservice.generated.xmlbindings.modifywearerrequest.WearerEmployment weWebSrv) {
		WearerEmployment we = new WearerEmployment();
		// A null mode counts as empty. Trimming and upper-casing make " add", "ADD" and "a" all
		// map to 'I'.
		String mode = weWebSrv.getOperationMode() == null ? "" : weWebSrv.getOperationMode().trim().toUpperCase();
		// Anything else, for example "X" or an empty mode, gives the blank flag ' '.
		we.setDbFlag(mode.startsWith("A") ? 'I' : mode.startsWith("U") ? 'U' : mode.startsWith("D") ? 'D' : ' ');
		// Without a sequence number the WearerEmployment keeps its default. Values outside the
		// short range wrap when narrowed.
		if (weWebSrv.getSequenceNumber() != null) {
			we.setSequenceNumber(weWebSrv.getSequenceNumber().shortValue());
		}
		// The distribution point and its department are always created, even when their numbers
		// are not sent.
		we.setDistributionPoint(new DistributionPoint());
		we.getDistributionPoint().setDistributionPointNumber(weWebSrv.getDistributionPointNumber());
		we.getDistributionPoint().setDepartment(new Department());
		we.getDistributionPoint().getDepartment().setNumber(weWebSrv.getDepartmentNumber());
		// A code that is empty or only spaces counts as absent. A code that is kept is stored
		// untrimmed.
		if (weWebSrv.getDeliveryPoint() != null && !weWebSrv.getDeliveryPoint().trim().equals("")) {
			we.setDeliveryPoint(new DeliveryPoint());
			we.getDeliveryPoint().setCode(weWebSrv.getDeliveryPoint());
		}
		if (weWebSrv.getWearerFunctionCode() != null && !weWebSrv.getWearerFunctionCode().trim().equals("")) {
			we.setWearerFunction(new WearerFunction());
			we.getWearerFunction().setCode(weWebSrv.getWearerFunctionCode());
		}
		// Only the locker number decides whether a locker is set. The bank is copied with it, even
		// when the bank is empty.
		if (weWebSrv.getLocker() != null && !weWebSrv.getLocker().trim().equals("")) {
			we.setLocker(new Locker());
			we.getLocker().setBank(weWebSrv.getBank());
			we.getLocker().setLocker(weWebSrv.getLocker());
		}
		if (weWebSrv.getGarmentDispenserCode() != null && !weWebSrv.getGarmentDispenserCode().trim().equals("")) {
			we.setGarmentDispenser(new GarmentDispenser());
			we.getGarmentDispenser().setCode(weWebSrv.getGarmentDispenserCode());
		}
		// The card number is cut to 24 characters like the wearer's texts.
		we.setCardNumber(ABSUtil.substr(weWebSrv.getCardNumber(), 24));
		// Without a dispense credit the WearerEmployment keeps its default.
		if (weWebSrv.getDispenseCredit() != null) {
			we.setDispenseCredit(weWebSrv.getDispenseCredit().intValue());
		}
		return we;
	}

	/**
	 * Gives the wearer ID and number and the IDs of its employments; a null wearer gives an empty
	 * response.
	 */
	public static String convertWearerToXML(Wearer wearer) throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("ModifyWearerResponse");
		// A null wearer gives only the root element.
		if (wearer != null) {
			xml.add("Wearer_ID", Long.valueOf(wearer.getID()));
			xml.add("WearerNumber", wearer.getWearerNumber());
			if (wearer.getWearerEmployments() != null) {
				for (Object obj : wearer.getWearerEmployments()) {
					// Every entry must be a WearerEmployment, or the cast throws
					// ClassCastException.
					WearerEmployment wEmpl = (WearerEmployment) obj;
					xml.begin("WearerEmployment");
					// Only the ID is written for each employment; the caller matches them by
					// order.
					xml.add("WearerEmployment_ID", Long.valueOf(wEmpl.getID()));
					xml.end();
				}
			}
		}
		return xml.toXML();
	}
}
