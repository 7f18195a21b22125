/*
 * Handles turnover group web service calls. doExecute turns the request from XML into objects and
 * maps each turnover group in it to a TurnoverGroup business object, with tax and sales journal
 * groups that carry only a code and a description in the session language. That list goes to the
 * InterfaceBOSWebSrv bean together with the parsed service header; the bean's result becomes the
 * response body and its server response the header. The static converters build response XML,
 * either from a list of TurnoverGroup objects or as a lone ID of -1.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.SalesJournalGroup;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.turnovergrouprequest.TurnoverGroupRequest;
import obvatia.webservice.generated.xmlbindings.turnovergrouprequest.TurnoverGroupType;
import obvatia.webservice.generated.xmlbindings.turnovergroupresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.turnovergroupresponse.TurnoverGroupResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

public class ProcessTurnoverGroup extends WebServiceProcess {

	/**
	 * Reassigned from Main.getBean on every doExecute call, and read again after processing for
	 * the header response.
	 */
	InterfaceBOSWebSrv interfaceBOS;

	/**
	 * Returns null for null input and an empty list for any object that is not a
	 * TurnoverGroupRequest; otherwise it returns one TurnoverGroup per request entry, in request
	 * order.
	 */
	protected ArrayList mapWebSrvObjectToPersistentObject(Session session, Object webSrvObject) {
		if (webSrvObject == null) return null;

		ArrayList tgList = new ArrayList();
		if (webSrvObject instanceof TurnoverGroupRequest) {
			TurnoverGroupRequest tgWebSrv = (TurnoverGroupRequest) webSrvObject;
			List tgListWS = tgWebSrv.getTurnoverGroup();
			Iterator iterator = tgListWS.iterator();
			while (iterator.hasNext()) {
				TurnoverGroupType tgTypeWS = (TurnoverGroupType) iterator.next();
				TurnoverGroup tg = new TurnoverGroup();
				tg.setCode(tgTypeWS.getCode());
				// defActive takes the binding's isSetActive result, and active is copied only when
				// that is true; otherwise active keeps the new TurnoverGroup's own value.
				tg.setDefActive(isDefActive(tgTypeWS));
				if (tg.isDefActive()) {
					tg.setActive(tgTypeWS.isActive());
				}
				tg.setLegacyCode(tgTypeWS.getLegacyCode());
				// A tax group or sales journal group is linked only when its code is non-null and
				// non-empty; the linked object is a new instance holding just that code.
				if (tgTypeWS.getTaxGroupCode() != null && !tgTypeWS.getTaxGroupCode().equals("")) {
					TaxGroup taxGroup = new TaxGroup();
					taxGroup.setCode(tgTypeWS.getTaxGroupCode());
					tg.setTaxGroup(taxGroup);
				}
				if (tgTypeWS.getSalesJournalGroupCode() != null && !tgTypeWS.getSalesJournalGroupCode().equals("")) {
					SalesJournalGroup sjg = new SalesJournalGroup();
					sjg.setCode(tgTypeWS.getSalesJournalGroupCode());
					tg.setSalesJournalGroup(sjg);
				}
				if (tgTypeWS.getDescription() != null && !tgTypeWS.getDescription().equals("")) {
					// A non-empty description becomes the group's only description, built with 'I'
					// and the session's current language.
					DescriptionObject dob = new DescriptionObject('I', session.getCurrentLanguage(), tgTypeWS
					        .getDescription());
					ArrayList descr = new ArrayList();
					descr.add(dob);
					tg.setAllDescriptions(descr);
				}
				tgList.add(tg);
			}
			return tgList;
		}
		else return tgList;
	}

	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL,
	        WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		interfaceBOS = Main.getBean(InterfaceBOSWebSrv.class);
		String jaxbContext = TurnoverGroupRequest.class.getPackage().getName();
		TurnoverGroupRequest tgRequest = (TurnoverGroupRequest) convertXMLToObject(jaxbContext,
		        (String) webServiceRequest.getWebServiceRequest());
		// The body is mapped before the header is parsed; if the unmarshalled request is null,
		// tgList is null when handed to the bean.
		ArrayList tgList = mapWebSrvObjectToPersistentObject(session, tgRequest);
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext,
		        (String) webServiceRequest.getWebServiceHeaderRequest());
		// The header's function is recorded on the request before processTurnoverGroup runs.
		webServiceRequest.setFunction(msgHeader.getFunction());
		webServiceResponse.setWebServiceResponse(interfaceBOS.processTurnoverGroup(session, tgList, msgHeader));
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// getABSServerResponse is read only after processTurnoverGroup returns, from the same bean
		// instance.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext,
		        interfaceBOS.getABSServerResponse()));
		return webServiceResponse;
	}

	/**
	 * Adds every group's ID to the ID list but a detail entry only for groups with a non-empty
	 * code, so the lists can differ in length. For example, groups with codes "A" and "" give two
	 * IDs and one detail entry. Because equals is called on getCode, it must not return null.
	 */
	public static String convertTurnOverGroupToXML(Session session, ArrayList turnoverGroupList)
	        throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext = TurnoverGroupResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		TurnoverGroupResponse tgResponse = objFactory.createTurnoverGroupResponse();

		Iterator itList = turnoverGroupList.iterator();
		while (itList.hasNext()) {
			TurnoverGroup turnoverGroup = (TurnoverGroup) itList.next();
			tgResponse.getTurnoverGroupID().add(Long.valueOf(turnoverGroup.getID()));
			if (!turnoverGroup.getCode().equals("")) {
				obvatia.webservice.generated.xmlbindings.turnovergroupresponse.TurnoverGroupType tgType = objFactory.createTurnoverGroupType();
				tgType.setActive(turnoverGroup.isActive());
				tgType.setCode(turnoverGroup.getCode());
				// Looked up in the session's current language; with no description there the
				// element stays unset.
				if (turnoverGroup.getDescription(session.getCurrentLanguage()) != null) {
					tgType.setDescription(turnoverGroup.getDescription(session.getCurrentLanguage()).getDescription());
				}
				tgType.setLegacyCode(turnoverGroup.getLegacyCode());
				// A missing sales journal group or tax group is written as an empty code rather
				// than left out.
				tgType.setSalesJournalGroupCode(turnoverGroup.getSalesJournalGroup() == null ? ""
				        : turnoverGroup.getSalesJournalGroup().getCode());
				tgType.setTaxGroupCode(turnoverGroup.getTaxGroup() == null ? "" : turnoverGroup.getTaxGroup().getCode());

				tgResponse.getTurnoverGroupType().add(tgType);
			}

		}
		String convertedToXML = convertObjectToXML(jaxbContext, tgResponse);
		return convertedToXML;
	}

	/**
	 * Builds a response holding only the ID -1 and no turnover group details.
	 */
	public static String convertNULLToXML() throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext = TurnoverGroupResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		TurnoverGroupResponse tgResponse = objFactory.createTurnoverGroupResponse();

		tgResponse.getTurnoverGroupID().add(Long.valueOf(-1L));

		String convertedToXML = convertObjectToXML(jaxbContext, tgResponse);
		return convertedToXML;
	}

	/**
	 * Passes through the binding's isSetActive, whose result decides whether the active value is
	 * copied during mapping.
	 */
	private boolean isDefActive(TurnoverGroupType tgType) {
		return tgType.isSetActive();
	}

}
