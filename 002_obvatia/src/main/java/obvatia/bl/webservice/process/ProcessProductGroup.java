/*
 * Handles a product-group web service call. doExecute unmarshals the request body into a
 * ProductGroupRequest and turns each group in it into a persistent ProductGroup. It then
 * unmarshals the header, hands the list and header to the InterfaceBOSWebSrv bean, and returns the
 * bean's result together with the marshalled service response header. While mapping, reflection
 * records which optional elements the request actually carried, so that an absent element can be
 * told apart from a false or empty one. Two static helpers build the outgoing ProductGroupResponse
 * XML, one from a list of groups and one with no content.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.productgrouprequest.ProductGroupRequest;
import obvatia.webservice.generated.xmlbindings.productgrouprequest.ProductGroupType;
import obvatia.webservice.generated.xmlbindings.productgroupresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.productgroupresponse.ProductGroupResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

public class ProcessProductGroup extends WebServiceProcess {

	/**
	 * Reassigned on every doExecute call; processProductGroup and then getABSServerResponse are
	 * both called on this same bean, in that order.
	 */
	InterfaceBOSWebSrv interfaceBOS;

	/**
	 * Treats the empty string as absent too: null and "" give false, while a blank " " gives true,
	 * so a blank code would still create a reference object.
	 */
	protected boolean isNotNull(String obj){
		if (obj != null && !obj.equals("")){
			return true;
		}else{
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	protected ArrayList mapWebSrvObjectToPersistentObject(Session session, Object webSrvObject) {
		if(webSrvObject == null) return null;

		ProductGroup pg;
		ProductGroupType pgTypeWS;
		ProductGroupRequest pgWebSrv;
		DescriptionObject dob;
		ArrayList descr;
		Activity activity;
		TaxGroup taxGroup;
		TurnoverGroup turnGroup;

		ArrayList pgList = new ArrayList();

		if( webSrvObject instanceof ProductGroupRequest) {
			pgWebSrv = (ProductGroupRequest)webSrvObject;

			// Product Group Type
			List pgTypeListWS = pgWebSrv.getProductGroup();

			// LOOP OVER ALL PRODUCT GROUP
			Iterator it = pgTypeListWS.iterator();
			while(it.hasNext()){

				pgTypeWS = (ProductGroupType)it.next();
				pg = new ProductGroup();

				//Set Code
				pg.setCode(pgTypeWS.getCode());

				//Set Active
				pg.setDefActive(isDefField(pgTypeWS,"Active"));
				// Active is copied only when the element was sent; otherwise the ProductGroup
				// keeps its own default and DefActive stays false.
				if(pg.isDefActive()){
					pg.setActive(pgTypeWS.isActive());
				}

				//Set Activity Code
				if( isNotNull(pgTypeWS.getActivityCode()) ){
					activity = new Activity();
					activity.setCode(pgTypeWS.getActivityCode());
					pg.setActivity(activity);
				}

				//Set Tax Group Code
				if( isNotNull(pgTypeWS.getTaxGroupCode()) ){
					taxGroup = new TaxGroup();
					taxGroup.setCode(pgTypeWS.getTaxGroupCode());
					pg.setTaxGroup(taxGroup);
				}

				//Set Rent Turnover Group Code
				if( isNotNull(pgTypeWS.getRentTurnoverGroupCode()) ){
					turnGroup = new TurnoverGroup();
					turnGroup.setCode(pgTypeWS.getRentTurnoverGroupCode());
					pg.setRentTurnoverGroup(turnGroup);
				}

				//Set Wash Turnover Group Code
				if( isNotNull(pgTypeWS.getWashTurnoverGroupCode()) ){
					turnGroup = new TurnoverGroup();
					turnGroup.setCode(pgTypeWS.getWashTurnoverGroupCode());
					pg.setWashTurnoverGroup(turnGroup);
				}
				//Set Replacement Turnover Group Code
				if( isNotNull(pgTypeWS.getReplacementTurnoverGroupCode()) ){
					turnGroup = new TurnoverGroup();
					turnGroup.setCode(pgTypeWS.getReplacementTurnoverGroupCode());
					pg.setReplacementTurnoverGroup(turnGroup);
				}

				//Set Sales Turnover Group Code
				if( isNotNull(pgTypeWS.getSalesTurnoverGroupCode()) ){
					turnGroup = new TurnoverGroup();
					turnGroup.setCode(pgTypeWS.getSalesTurnoverGroupCode());
					pg.setSalesTurnoverGroup(turnGroup);
				}

				//Set Loss Turnover Group Code
				if( isNotNull(pgTypeWS.getLossTurnoverGroupCode()) ){
					turnGroup = new TurnoverGroup();
					turnGroup.setCode(pgTypeWS.getLossTurnoverGroupCode());
					pg.setLossTurnoverGroup(turnGroup);
				}

				//Set Advance Turnover Group Code
				if( isNotNull(pgTypeWS.getAdvanceTurnoverGroupCode()) ){
					// The advance group falls back to the rent group code: with rent "R1" and no
					// advance code, advance becomes "R1". If both are missing, it stays unset.
					turnGroup = new TurnoverGroup();
					turnGroup.setCode(pgTypeWS.getAdvanceTurnoverGroupCode());
					pg.setAdvanceTurnoverGroup(turnGroup);
				}else{
					if( isNotNull(pgTypeWS.getRentTurnoverGroupCode()) ){
						turnGroup = new TurnoverGroup();
						turnGroup.setCode(pgTypeWS.getRentTurnoverGroupCode());
						pg.setAdvanceTurnoverGroup(turnGroup);
					}
				}

				//Set Corrections Turnover Group Code
				if( isNotNull(pgTypeWS.getCorrectionsTurnoverGroupCode()) ){
					turnGroup = new TurnoverGroup();
					turnGroup.setCode(pgTypeWS.getCorrectionsTurnoverGroupCode());
					pg.setCorrectionsTurnoverGroup(turnGroup);
				}else{
					// Same fallback to the rent code as for the advance group.
					if( isNotNull(pgTypeWS.getRentTurnoverGroupCode()) ){
						turnGroup = new TurnoverGroup();
						turnGroup.setCode(pgTypeWS.getRentTurnoverGroupCode());
						pg.setCorrectionsTurnoverGroup(turnGroup);
					}
				}

				//Set WashCOGTurnoverGroupCode Turnover Group Code
				if( isNotNull(pgTypeWS.getWashCOGTurnoverGroupCode()) ){
					turnGroup = new TurnoverGroup();
					turnGroup.setCode(pgTypeWS.getWashCOGTurnoverGroupCode());
					pg.setWashCOGTurnoverGroup(turnGroup);
				}else{
					// The WashCOG group falls back to the wash group code rather than the rent
					// code.
					if( isNotNull(pgTypeWS.getWashTurnoverGroupCode()) ){
						turnGroup = new TurnoverGroup();
						turnGroup.setCode(pgTypeWS.getWashTurnoverGroupCode());
						pg.setWashCOGTurnoverGroup(turnGroup);
					}
				}
				
				//Set Def Fields
				pg.setDefExcludeCorrShortages(isDefField(pgTypeWS,"ExcludeCorrShortages"));
				// Spelled "Overdeliveries" with a lowercase d to match the binding's field name,
				// while the persistent setter spells it OverDeliveries.
				pg.setDefExcludeCorrOverDeliveries(isDefField(pgTypeWS,"ExcludeCorrOverdeliveries"));
				// The two correction flags below are true only when the element was present and
				// true; the && guard makes an absent element map to false without reading its
				// value.
				pg.setDefLegacyCode(isDefField(pgTypeWS,"LegacyCode"));

				//Exclude Overdelivery Correction
				pg.setCorrectionOverDeliveries(isDefField(pgTypeWS,"ExcludeCorrOverdeliveries") && pgTypeWS.isExcludeCorrOverdeliveries());
				//Exclude Shortage Correction
				pg.setCorrectionShortages(isDefField(pgTypeWS,"ExcludeCorrShortages")&& pgTypeWS.isExcludeCorrShortages());


				//Set Legacy Code
				pg.setLegacyProductGroupCode(pgTypeWS.getLegacyCode());

				//Set description
				if(pgTypeWS.getDescription() != null){
					// A description is attached only when the element is non-null, and it is
					// stored under the session's current language. An empty string is still
					// stored.
					dob = new DescriptionObject('I', session.getCurrentLanguage(), pgTypeWS.getDescription());

					descr = new ArrayList();
					descr.add(dob);

					pg.setAllDescriptions(descr);
				}

				// Every group is added, including one whose code is null or empty; this method
				// does no validation.
				pgList.add(pg);
			}

			return pgList;
		}

		return pgList;
	}

	/**
	 * Reports whether this request carried the element. The binding has no "isSet" methods, so
	 * the element's field (fieldName with a lower-case first letter, e.g. "Active" -> active) is
	 * read on the given instance: null means absent. Any reflection failure is only logged and
	 * treated as not defined.
	 */
	private boolean isDefField(ProductGroupType pgTypeWS, String fieldName) {
		try{
			// Builds the field name by lowering the first letter, so "ExcludeCorrShortages"
			// becomes excludeCorrShortages. getDeclaredField searches only the binding class
			// itself, not its superclasses.
			Field field = pgTypeWS.getClass().getDeclaredField(Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1));
			field.setAccessible(true);
			return field.get(pgTypeWS) != null;
		}catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		return false;
	}


	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException,Exception {

		WebServiceResponse webServiceResponse = new  WebServiceResponse();

		// take interface from Main
		interfaceBOS = Main.getBean(InterfaceBOSWebSrv.class);

		//CONVERT FROM XML TO JAVA OBJ
		String jaxbContext = ProductGroupRequest.class.getPackage().getName();
		// The JAXB context path is the request binding's package name, and the request body is
		// expected to be an XML string.
		ProductGroupRequest pgRequest = (ProductGroupRequest)this.convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		//MAP TO PERSISTENT OBJECT
		ArrayList pgList = this.mapWebSrvObjectToPersistentObject(session, pgRequest);

		//CONVERT HEADER
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		// The header uses its own binding package, so a separate context path is used for it.
		ABSServiceHeader msgHeader = (ABSServiceHeader)this.convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());

		//SET FUNCTION FOR ERROR RESPONSE
		webServiceRequest.setFunction(msgHeader.getFunction());

		// PROCESS product group
		webServiceResponse.setWebServiceResponse(interfaceBOS.processProductGroup(session, pgList, msgHeader));

		// CONVERT ABSSERVICERESPONSE TO XML
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// The service response header is whatever the bean holds after processProductGroup, so
		// this call has to stay after it.
		webServiceResponse.setWebServiceHeaderResponse(this.convertObjectToXML(jaxbContext,interfaceBOS.getABSServerResponse()));

		// return response
		return webServiceResponse;
	}

	@SuppressWarnings("unchecked")
	public static String convertProductGroupToXML(Session session, ArrayList productGroupList) throws JAXBException, FileNotFoundException, IOException {
		
		//get object factory and instantiate ProductGroupResponse
		String jaxbContext = ProductGroupResponse.class.getPackage().getName();
		// This is the response-package ObjectFactory; its ProductGroupType is a different class
		// from the imported request type, hence the fully qualified name below.
		ObjectFactory objFactory = new ObjectFactory();
		ProductGroupResponse pgResponse = objFactory.createProductGroupResponse();
		
		//get iterator
		Iterator itList = productGroupList.iterator();
		ProductGroup productGroup = null;
		
		//loop
		while(itList.hasNext()){
			productGroup = (ProductGroup)itList.next();
			
			pgResponse.getProductGroupID().add(Long.valueOf(productGroup.getID()));
				
			// if code is empty it does not export it in xml
			if(!productGroup.getCode().equals("")){
				
				obvatia.webservice.generated.xmlbindings.productgroupresponse.ProductGroupType pgType = objFactory.createProductGroupType();
				
				pgType.setActive(productGroup.isActive());
				pgType.setCode(productGroup.getCode());
				// The description is looked up in the session's current language; if none exists
				// in that language, the element is left unset.
				if(productGroup.getDescription(session.getCurrentLanguage()) != null) {
					pgType.setDescription(productGroup.getDescription(session.getCurrentLanguage()).getDescription());
				}
				// Missing references are written as "" rather than omitted, so every code element
				// appears for an exported group.
				pgType.setTaxGroupCode(productGroup.getTaxGroup() == null ? ""  : productGroup.getTaxGroup().getCode());
				pgType.setActivityCode(productGroup.getActivity() == null ? "" : productGroup.getActivity().getCode());
				pgType.setTaxGroupCode(productGroup.getTaxGroup() == null ? "" : productGroup.getTaxGroup().getCode());
				
				pgType.setRentTurnoverGroupCode(productGroup.getRentTurnoverGroup() == null ? "" : productGroup.getRentTurnoverGroup().getCode());
				pgType.setWashTurnoverGroupCode(productGroup.getWashTurnoverGroup() == null ? "" : productGroup.getWashTurnoverGroup().getCode());
				pgType.setReplacementTurnoverGroupCode(productGroup.getReplacementTurnoverGroup() == null ? "" : productGroup.getReplacementTurnoverGroup().getCode());
				pgType.setSalesTurnoverGroupCode(productGroup.getSalesTurnoverGroup() == null ? "" : productGroup.getSalesTurnoverGroup().getCode());
				pgType.setLossTurnoverGroupCode(productGroup.getLossTurnoverGroup() == null ? "" : productGroup.getLossTurnoverGroup().getCode());
				pgType.setAdvanceTurnoverGroupCode(productGroup.getAdvanceTurnoverGroup() == null ? "" : productGroup.getAdvanceTurnoverGroup().getCode());
				pgType.setCorrectionsTurnoverGroupCode(productGroup.getCorrectionsTurnoverGroup() == null ? "" : productGroup.getCorrectionsTurnoverGroup().getCode());
				pgType.setWashCOGTurnoverGroupCode(productGroup.getWashCOGTurnoverGroup() == null ? "" : productGroup.getWashCOGTurnoverGroup().getCode());
				
				// The persistent correction flags are written back into the Exclude elements,
				// mirroring how the request mapping reads them.
				pgType.setExcludeCorrShortages(productGroup.isCorrectionShortages());
				pgType.setExcludeCorrOverdeliveries(productGroup.isCorrectionOverDeliveries());
				
				// The legacy code is copied as-is, unlike the reference codes, which are replaced
				// with "" when missing.
				pgType.setLegacyCode(productGroup.getLegacyProductGroupCode());
				
				//add pgType to pgResponse
				pgResponse.getProductGroup().add(pgType);
			}
		}
		
		//convert pgResponse to XML
		String convertedToXML = convertObjectToXML(jaxbContext,pgResponse);
		return convertedToXML;
	}
	
	//builds an empty product group response
	@SuppressWarnings("unchecked")
	public static String convertNULLToXML() throws JAXBException, FileNotFoundException, IOException {
		
		//get object factory and instantiate ProductGroupResponse
		String jaxbContext = ProductGroupResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		ProductGroupResponse pgResponse = objFactory.createProductGroupResponse();
				
		//convert pgResponse to XML
		String convertedToXML = convertObjectToXML(jaxbContext,pgResponse);
		return convertedToXML;
	}
}
