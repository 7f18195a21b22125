/*
 * Handles a web-service call for general price list lines. doExecute unmarshals the request body
 * and the service header from XML strings and copies the header's function onto the request. It
 * then passes body and header to a bean fetched from Main, returns that bean's result as the body,
 * and marshals the bean's server response as the header reply. The static convertToXML builds the
 * response body from a list that holds either bare line IDs or full price objects.
 * convertNULLToXML builds a response with no entries at all.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.InterfaceBOSGeneralPriceListLine;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest.GeneralPriceListLineRequest;
import obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest.GeneralPriceListLineType;
import obvatia.webservice.generated.xmlbindings.generalpricelistlineresponse.GeneralPriceListLineIDType;
import obvatia.webservice.generated.xmlbindings.generalpricelistlineresponse.GeneralPriceListLineResponse;
import obvatia.webservice.generated.xmlbindings.generalpricelistlineresponse.ObjectFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessGeneralPriceListLine extends WebServiceProcess{
	
	/**
	 * Reassigned at the start of every doExecute and read again later in the same call to fetch
	 * the header response, so both reads use the bean obtained for that call.
	 */
	InterfaceBOSGeneralPriceListLine interfaceBOS;
	
	
	/**
	 * Returns true only for a non-null, non-empty string; a string of spaces such as " " still
	 * counts as not null here.
	 */
	protected boolean isNotNull(String obj){
		if(obj!=null && !(obj.equals(""))){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		interfaceBOS = Main.getBean(InterfaceBOSGeneralPriceListLine.class);
		String jaxbContext = GeneralPriceListLineRequest.class.getPackage().getName();
		// The context passed to convertXMLToObject is the package name of the generated binding
		// class, which is the form a JAXB context path takes. Both the body and the header arrive
		// as Objects and are cast to String.
		GeneralPriceListLineRequest gplRequest = (GeneralPriceListLineRequest)convertXMLToObject(jaxbContext,(String)webServiceRequest.getWebServiceRequest());		
		jaxbContext= ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		// The function from the header is stored on the request before the business call runs.
		webServiceRequest.setFunction(msgHeader.getFunction());
		
		webServiceResponse.setWebServiceResponse(interfaceBOS.processGeneralPriceListLine(gplRequest,msgHeader));
		jaxbContext= ABSServiceResponse.class.getPackage().getName();
		// The header response is read only after processGeneralPriceListLine has run, so it
		// reflects that call's outcome.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOS.getABSServerResponse()));		

		return webServiceResponse;
	}	
	
	/**
	 * Produces a response with no ID entries. By contrast, convertToXML given an empty list emits
	 * one entry with ID -1.
	 */
	public static String convertNULLToXML() throws JAXBException, FileNotFoundException, IOException{
		String jaxbContext = GeneralPriceListLineResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();	
		GeneralPriceListLineResponse gplResponse = objFactory.createGeneralPriceListLineResponse();
		String convertedToXML = convertObjectToXML(jaxbContext, gplResponse);		
		return convertedToXML;		
	}

    /**
     * isRetrieve chooses what each list element must be: when false, each is a boxed Long ID; when
     * true, each is a GenericPrice whose fields are copied into a line type. For example, [5L, 7L]
     * with isRetrieve false gives two entries with IDs 5 and 7 and no line. A null or empty list
     * gives a single entry with ID -1 and no line.
     */
    public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
			String jaxbContext = GeneralPriceListLineResponse.class.getPackage().getName();
			ObjectFactory objFactory = new ObjectFactory();
			obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest.ObjectFactory objFactoryReq = 
				new obvatia.webservice.generated.xmlbindings.generalpricelistlinerequest.ObjectFactory();
			obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes =
				new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();
		
			 GeneralPriceListLineResponse generalPriceListLineResponse = objFactory.createGeneralPriceListLineResponse();
			 
			 if(responseArray!=null && responseArray.size()>0){
				 long generalPriceListLineID;
				 Iterator itList = responseArray.iterator();
				 while(itList.hasNext()){
					 GeneralPriceListLineIDType generalPriceListLineIdType = objFactory.createGeneralPriceListLineIDType();
					 // Reset on every pass, so a retrieved price whose list type has no case below
					 // keeps ID -1. Its line object is still created, but nothing is set on it.
					 generalPriceListLineID = -1;
					 
					 GeneralPriceListLineType generalPriceListLineType = null;
		
					 if(!isRetrieve){
						 // The element must be a Long; any other element type makes this cast
						 // throw ClassCastException.
						 generalPriceListLineID = (long)itList.next();		
					 }else{
						 GenericPrice gp = (GenericPrice)itList.next();
						 generalPriceListLineType = objFactoryReq.createGeneralPriceListLineType();
						// Dispatches on the type of the owning price list, not on the runtime
						// class of gp. Each case casts gp to the matching subclass, and the cast
						// throws ClassCastException if the two disagree.
						switch (gp.getGeneralPriceList().getPriceType()) {
							case 1: // wash
		
								GeneralWashPrice gwp = (GeneralWashPrice)gp;
		
								generalPriceListLineID = gwp.getID();
		
								generalPriceListLineType.setPriceListCode(gwp.getGeneralPriceList().getCode());
								generalPriceListLineType.setPriceType(BigInteger.valueOf(gwp.getGeneralPriceList().getPriceType()));
								generalPriceListLineType.setProductCode(gwp.getProduct().getCode());
								generalPriceListLineType.setSizeDefinitionCode(gwp.getSizeDefinition().getCode());
								generalPriceListLineType.setFinishingMethodCode(gwp.getFinishingMethod().getCode());
								// The wash price type comes from the line itself and is separate
								// from the list's price type set two lines above.
								generalPriceListLineType.setWashPriceType(BigInteger.valueOf(gwp.getPriceType()));
								generalPriceListLineType.setStartDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, gwp.getStartDate()));
								// Prices are boxed into Float, the type the generated setter
								// takes.
								generalPriceListLineType.setPrice(new Float(gwp.getPrice()));
								break;
							case 2: // rent
		
								GeneralRentPrice grp = (GeneralRentPrice)gp;
		
								generalPriceListLineID = grp.getID();
		
								generalPriceListLineType.setPriceListCode(grp.getGeneralPriceList().getCode());
								generalPriceListLineType.setPriceType(BigInteger.valueOf(grp.getGeneralPriceList().getPriceType()));
								generalPriceListLineType.setProductCode(grp.getProduct().getCode());
								generalPriceListLineType.setSizeDefinitionCode(grp.getSizeDefinition().getCode());
								generalPriceListLineType.setFinishingMethodCode(grp.getFinishingMethod().getCode());
								generalPriceListLineType.setTypeOfRent(BigInteger.valueOf(grp.getTypeOfRent()));
								// Rent types 2 and 4 carry changes per week, and type 8 carries
								// the invoice frequency instead. For example, a line with type 8
								// and frequency 4 gets frequency 4 and no changes per week. Any
								// other rent type leaves both fields unset.
								if(grp.getTypeOfRent()==2 || grp.getTypeOfRent()==4)
									generalPriceListLineType.setChangesPerWeek(BigInteger.valueOf(grp.getChangesPerWeek()));
								else {
									if (grp.getTypeOfRent()==8)
										generalPriceListLineType.setFrequency(BigInteger.valueOf(grp.getInvoiceFrequencyNumber()));
								}
								generalPriceListLineType.setStartDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, grp.getStartDate()));
								generalPriceListLineType.setPrice(new Float(grp.getPrice()));
								break;
							case 3: // replacement
		
								GeneralReplacementPrice greplp = (GeneralReplacementPrice)gp;
		
								generalPriceListLineID = greplp.getID();
		
								generalPriceListLineType.setPriceListCode(greplp.getGeneralPriceList().getCode());
								generalPriceListLineType.setPriceType(BigInteger.valueOf(greplp.getGeneralPriceList().getPriceType()));
								generalPriceListLineType.setProductCode(greplp.getProduct().getCode());
								generalPriceListLineType.setSizeDefinitionCode(greplp.getSizeDefinition().getCode());
								generalPriceListLineType.setStartDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, greplp.getStartDate()));
								generalPriceListLineType.setPrice(new Float(greplp.getPrice()));
								break;
							case 4: // sales
		
								GeneralSalesPrice gsp = (GeneralSalesPrice)gp;
		
								generalPriceListLineID = gsp.getID();
		
								generalPriceListLineType.setPriceListCode(gsp.getGeneralPriceList().getCode());
								generalPriceListLineType.setPriceType(BigInteger.valueOf(gsp.getGeneralPriceList().getPriceType()));
								generalPriceListLineType.setProductCode(gsp.getProduct().getCode());
								generalPriceListLineType.setSizeDefinitionCode(gsp.getSizeDefinition().getCode());
								generalPriceListLineType.setStartDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, gsp.getStartDate()));
								generalPriceListLineType.setPrice(new Float(gsp.getPrice()));
								break;
							case 5: // weight
		
								GeneralWeightPrice gweightp = (GeneralWeightPrice)gp;
		
								generalPriceListLineID = gweightp.getID();
		
								generalPriceListLineType.setPriceListCode(gweightp.getGeneralPriceList().getCode());
								generalPriceListLineType.setPriceType(BigInteger.valueOf(gweightp.getGeneralPriceList().getPriceType()));
								// Weight lines have no product or size; they are keyed by weighing
								// category and the soil flag instead.
								generalPriceListLineType.setWeighingCategoryCode(gweightp.getWeighingCategory().getCode());
								generalPriceListLineType.setSoil(gweightp.isSoil());
								generalPriceListLineType.setStartDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, gweightp.getStartDate()));
								generalPriceListLineType.setPrice(new Float(gweightp.getPrice()));
								break;
							case 6: // repair
		
								GeneralRepairPrice grepairp = (GeneralRepairPrice)gp;
		
								generalPriceListLineID = grepairp.getID();
		
								generalPriceListLineType.setPriceListCode(grepairp.getGeneralPriceList().getCode());
								generalPriceListLineType.setPriceType(BigInteger.valueOf(grepairp.getGeneralPriceList().getPriceType()));
								generalPriceListLineType.setRepairTypeCode(grepairp.getRepairType().getCode());
								generalPriceListLineType.setStartDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, grepairp.getStartDate()));
								// Repair lines carry a price per minute in addition to the flat
								// price.
								generalPriceListLineType.setPricePerMinute(new Float(grepairp.getPricePerMinute()));
								generalPriceListLineType.setPrice(new Float(grepairp.getPrice()));
								break;
		
							case 7: // emblem
		
								GeneralEmblemPrice gep = (GeneralEmblemPrice)gp;
		
								generalPriceListLineID = gep.getID();
		
								generalPriceListLineType.setPriceListCode(gep.getGeneralPriceList().getCode());
								generalPriceListLineType.setPriceType(BigInteger.valueOf(gep.getGeneralPriceList().getPriceType()));
								generalPriceListLineType.setProductCode(gep.getProduct().getCode());
								generalPriceListLineType.setSizeDefinitionCode(gep.getSizeDefinition().getCode());
								generalPriceListLineType.setStartDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, gep.getStartDate()));
								generalPriceListLineType.setPrice(new Float(gep.getPrice()));
								break;
							// There is no case 8, so a list of type 8 falls to the default branch.
							case 9: // insurance
		
								GeneralInsurancePrice gip = (GeneralInsurancePrice)gp;
		
								generalPriceListLineID = gip.getID();
		
								generalPriceListLineType.setPriceListCode(gip.getGeneralPriceList().getCode());
								generalPriceListLineType.setPriceType(BigInteger.valueOf(gip.getGeneralPriceList().getPriceType()));
								generalPriceListLineType.setProductCode(gip.getProduct().getCode());
								generalPriceListLineType.setSizeDefinitionCode(gip.getSizeDefinition().getCode());
								generalPriceListLineType.setFinishingMethodCode(gip.getFinishingMethod().getCode());
								generalPriceListLineType.setStartDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, gip.getStartDate()));
								generalPriceListLineType.setPrice(new Float(gip.getPrice()));
								break;
							default:
								break;
						 }
					 }
					 // One entry is appended per element, so the response holds exactly as many
					 // entries as the list.
					 generalPriceListLineIdType.setGeneralPriceListLineID(generalPriceListLineID);
					 generalPriceListLineIdType.setGeneralPriceListLine(generalPriceListLineType);
					 generalPriceListLineResponse.getGeneralPriceListLineID().add(generalPriceListLineIdType);
				 }
			 }else{
				 GeneralPriceListLineIDType generalPriceListLineIdType = objFactory.createGeneralPriceListLineIDType();
				 generalPriceListLineIdType.setGeneralPriceListLineID(-1);
				 generalPriceListLineIdType.setGeneralPriceListLine(null);
				 generalPriceListLineResponse.getGeneralPriceListLineID().add(generalPriceListLineIdType);
			 }
				
			 // Marshals with the response package as context, not the request package whose line
			 // type is embedded in each entry.
			 String convertedToXML = convertObjectToXML(jaxbContext, generalPriceListLineResponse);	
			return convertedToXML;
		}
}
