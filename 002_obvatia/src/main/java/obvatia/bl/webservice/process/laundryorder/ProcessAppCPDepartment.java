/*
 * Handles the web service call that returns a customer's departments, their distribution points
 * and the product list per distribution point, and builds its XML reply. doExecute unmarshals the
 * request body and the service header, stores the header's function on the request, obtains the
 * body from the business bean, and marshals that bean's server response as the reply header.
 * convertToXML and convertPersistenObjectToXML turn the two domain lists into the reply body, with
 * points grouped under DEP entries and product list rows as PLP entries.
 */
package obvatia.bl.webservice.process.laundryorder;

import obvatia.bl.Main;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.laundryorder.InterfaceBOSAppCPDepartment;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.appcpdepartmentrequest.AppCPDepartmentRequest;
import obvatia.webservice.generated.xmlbindings.appcpdepartmentresponse.AppCPDepartmentResponse;
import obvatia.webservice.generated.xmlbindings.appcpdepartmentresponse.CCP;
import obvatia.webservice.generated.xmlbindings.appcpdepartmentresponse.DEP;
import obvatia.webservice.generated.xmlbindings.appcpdepartmentresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.appcpdepartmentresponse.PLP;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

public class ProcessAppCPDepartment extends WebServiceProcess{

	/**
	 * Fetched in each doExecute call and used both for the body reply and for the header response
	 * that follows it.
	 */
	private InterfaceBOSAppCPDepartment interfaceBOSAppCPDepartment;

	@Override
	public WebServiceResponse doExecute(Session session,ProxyCallbackProgressListener proxyPL,WebServiceRequest webServiceRequest) throws JAXBException, Exception {
				
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		this.interfaceBOSAppCPDepartment = Main.getBean(InterfaceBOSAppCPDepartment.class);
		
		String jaxbContext = AppCPDepartmentRequest.class.getPackage().getName();
		AppCPDepartmentRequest request = (AppCPDepartmentRequest) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
		
		jaxbContext = ABSServiceHeader.class.getPackage().getName();	
		ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		webServiceRequest.setFunction(msgHeader.getFunction());
		webServiceResponse.setWebServiceResponse(interfaceBOSAppCPDepartment.processAppCPDepartment(session, request, msgHeader));

		jaxbContext = ABSServiceResponse.class.getPackage().getName();			
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSAppCPDepartment.getABSServerResponse()));
	
		return webServiceResponse;
		
	}
	
	
	/**
	 * Both lists are raw: their elements must be DistributionPoint and
	 * ProductListPerDistributionPoint objects respectively. webUserLanguageID chooses which
	 * product, size and finishing method descriptions are sent.
	 */
	public static String convertToXML(ArrayList distributionPointList, ArrayList pldpList, long webUserLanguageID) throws JAXBException, FileNotFoundException, IOException, Exception{

		
		String jaxbContext = AppCPDepartmentResponse.class.getPackage().getName();

		ObjectFactory objFactory = new ObjectFactory();
		AppCPDepartmentResponse appCPDateResponseType = convertPersistenObjectToXML(objFactory, distributionPointList, pldpList, webUserLanguageID);
		String convertedToXML = convertObjectToXML(jaxbContext, appCPDateResponseType);
		return convertedToXML;

	}
	
	public static AppCPDepartmentResponse convertPersistenObjectToXML(ObjectFactory objFactoryResp, ArrayList distributionPointList, ArrayList pldpList, long webUserLanguageID)  throws JAXBException, FileNotFoundException, IOException{

		AppCPDepartmentResponse appCPDepartmentResponse = objFactoryResp.createAppCPDepartmentResponse();
		
		DEP departmentType = objFactoryResp.createDEP();
		CCP ccpType = objFactoryResp.createCCP();
		// Holds the department ID of the previous point. Starting at -1 makes the first point
		// always open a department, unless its department ID is itself -1.
		long prevDepID = -1;
				
		if(distributionPointList!=null){
			for(Object cpObj:distributionPointList){
				DistributionPoint cp = (DistributionPoint) cpObj;
				// Grouping only merges consecutive points with the same department ID, so the list
				// must be ordered by department. IDs 5, 5, 7 give two DEP entries, the first
				// holding two CCP entries, while 5, 7, 5 give three DEP entries.
				if(prevDepID!=cp.getDepartment().getID()){ //start new deppartement
					departmentType =  objFactoryResp.createDEP();
					departmentType.setDEPD(ABSUtil.formatXMLString2(cp.getDepartment().getDescription()));
					// Numeric values go through their decimal string into the BigInteger the
					// binding expects; for example, ID 42 becomes "42" and then BigInteger 42.
					departmentType.setDEPID(DatatypeConverter.parseInteger(""+cp.getDepartment().getID()));
					departmentType.setDEPNR(DatatypeConverter.parseInteger(""+cp.getDepartment().getNumber()));
					appCPDepartmentResponse.getDEP().add(departmentType);
				}
				ccpType =  objFactoryResp.createCCP();
				ccpType.setCPD(ABSUtil.formatXMLString2(cp.getDescription()));
				ccpType.setCPID(DatatypeConverter.parseInteger(""+cp.getID()));
				ccpType.setCPNR(DatatypeConverter.parseInteger(""+cp.getDistributionPointNumber()));
				ccpType.setCPCT(DatatypeConverter.parseInteger(""+(cp.isCounted()?1:0))); //1=true 0=false
				// Each point is added to the most recently opened department, which is the one
				// whose ID matched or the one just created.
				departmentType.getCCP().add(ccpType);
				prevDepID = cp.getDepartment().getID();
			}
		}			
		
		// The PLP section is filled independently of the department section; a null product list
		// returns the response with only the departments built above.
		if(pldpList!=null){
			PLP plPType = objFactoryResp.createPLP();
			// Read once before the loop because it decides, for every row, whether LO is filled.
			String laundryCode = AppServer.getInstance().getDatabaseCode();
			for(Object pldpObj:pldpList){
				ProductListPerDistributionPoint pldp = (ProductListPerDistributionPoint) pldpObj;
				plPType =  objFactoryResp.createPLP();
				plPType.setPID(DatatypeConverter.parseInteger(String.valueOf(pldp.getID()))); 
				// When the product has no description in the user's language, null is passed to
				// the formatter instead of failing; the lookup runs twice, once for the check and
				// once for the value. Size and finishing method follow the same pattern.
				plPType.setPD(ABSUtil.formatXMLString2((pldp.getProduct().getDescription(new Language(webUserLanguageID))!=null?pldp.getProduct().getDescription(new Language(webUserLanguageID)).getDescription():null)));
				plPType.setSID(DatatypeConverter.parseInteger(String.valueOf(pldp.getSizeDefinition().getID()))); 
				plPType.setSD(ABSUtil.formatXMLString2((pldp.getSizeDefinition().getDescription(new Language(webUserLanguageID))!=null?pldp.getSizeDefinition().getDescription(new Language(webUserLanguageID)).getDescription():null)));
				plPType.setFMID(DatatypeConverter.parseInteger(String.valueOf(pldp.getFinishingMethod().getID())));
				plPType.setFMD(ABSUtil.formatXMLString2((pldp.getFinishingMethod().getDescription(new Language(webUserLanguageID))!=null?pldp.getFinishingMethod().getDescription(new Language(webUserLanguageID)).getDescription():null)));
				plPType.setO(DatatypeConverter.parseInteger(String.valueOf(pldp.getOnSiteQuantity()))); 
				plPType.setMQ(DatatypeConverter.parseInteger(String.valueOf(pldp.getAdjustCircInventory())));
				plPType.setAD(DatatypeConverter.parseInteger(String.valueOf(pldp.getFreeOfChargeQuantity())));
				// LO is filled only when the server's database code equals this literal; otherwise
				// the row has no LO value.
				if(laundryCode.equals("BDE")){
					plPType.setLO(DatatypeConverter.parseInteger(String.valueOf(pldp.getHolydayUsageFactor())));
				}
				appCPDepartmentResponse.getPLP().add(plPType);
			}				
			return appCPDepartmentResponse;
		}else{ // not items
			return appCPDepartmentResponse;
		}
	}

	
	
}
