/*
 * Serves the purchase order confirmation web service call. doExecute unmarshals the request and
 * maps it to PurchaseOrderHeader objects that carry only a business unit code and an order number.
 * The mapping also stores the remark and an approval date in instance fields. doExecute then
 * unmarshals the header, records its function, and passes the session, orders, header, date and
 * remark to a bean from Main.getBean. The bean's server response is marshalled as the response
 * header. convertNULLToXML yields the XML of an empty confirmation response.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.purchaseorderconfirmationrequest.PurchaseOrderConfirmationRequest;
import obvatia.webservice.generated.xmlbindings.purchaseorderconfirmationrequest.PurchaseOrderType;
import obvatia.webservice.generated.xmlbindings.purchaseorderconfirmationresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.purchaseorderconfirmationresponse.PurchaseOrderConfirmationResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

public class ProcessPurchaseOrderConfirmation extends WebServiceProcess{
	
	/**
	 * Reassigned from Main.getBean on every doExecute.
	 */
	InterfaceBOSWebSrv interfaceBOS;
	
	/**
	 * Written only by mapWebSrvObjectToPersistentObject and read by doExecute, so the mapping has
	 * to run first.
	 */
	protected Date dateApproval;
	protected String remark;

	/**
	 * True only for a non-null, non-empty string; a string of spaces still counts as set.
	 */
	protected boolean isNotNull(String obj) {
		if(obj!=null && !obj.equals("")) return true;
		return false;
	}
	
	/**
	 * Returns null for null input. It returns an empty list for objects that are not a
	 * PurchaseOrderConfirmationRequest, and leaves the fields untouched in that case.
	 */
	protected ArrayList mapWebSrvObjectToPersistentObject(Object webSrvObject) {
		if(webSrvObject==null) return null;
		ArrayList poList = new ArrayList();
		if (webSrvObject instanceof PurchaseOrderConfirmationRequest) {
			PurchaseOrderConfirmationRequest poWebSrv = (PurchaseOrderConfirmationRequest)webSrvObject;
			this.remark = poWebSrv.getRemark();
			// Serves both as the default approval date and as the lower bound for a supplied one.
			Date currentDate = new java.sql.Date(System.currentTimeMillis());
			if (poWebSrv.getConfirmationDate() == null) {
				this.dateApproval = currentDate;
			}
			else {
				
				// Missing time parts are set to zero on the request object itself, so a date that
				// gives only a year, month and day becomes midnight of that day.
				if(poWebSrv.getConfirmationDate().getMilliseconds()==null) {
					poWebSrv.getConfirmationDate().setMilliseconds(new BigInteger("0"));
				}
				if(poWebSrv.getConfirmationDate().getSeconds()==null) {
					poWebSrv.getConfirmationDate().setSeconds(new BigInteger("0"));
				}
				if(poWebSrv.getConfirmationDate().getMinutes()==null) {
					poWebSrv.getConfirmationDate().setMinutes(new BigInteger("0"));
				}
				if(poWebSrv.getConfirmationDate().getHours()==null) {
					poWebSrv.getConfirmationDate().setHours(new BigInteger("0"));
				}
				
				// Year, month and day must be present; a null in any of them makes intValue throw
				// NullPointerException.
				this.dateApproval = ABSUtil.getDate(
					poWebSrv.getConfirmationDate().getYear().intValue(), poWebSrv.getConfirmationDate().getMonth().intValue(), poWebSrv.getConfirmationDate().getDay().intValue(),
					poWebSrv.getConfirmationDate().getHours().intValue(), poWebSrv.getConfirmationDate().getMinutes().intValue(), poWebSrv.getConfirmationDate().getSeconds().intValue(),
					poWebSrv.getConfirmationDate().getMilliseconds().intValue()
				);
				// A supplied date that compareSQLDates ranks before now is replaced by the current
				// date; for example, a confirmation dated yesterday is stored as today.
				if (ABSUtil.compareSQLDates(this.dateApproval, currentDate) < 0 ) {
					this.dateApproval = currentDate;
				}
			}
			// Each PurchaseOrderType gives one header with a new BusinessUnit holding only its
			// code, kept in request order.
			List poTypeListWS = poWebSrv.getPurchaseOrder();
			Iterator iterator = poTypeListWS.iterator();
			while (iterator.hasNext()) {
				PurchaseOrderType poTypeWS = (PurchaseOrderType)iterator.next();
				PurchaseOrderHeader po = new PurchaseOrderHeader();
				BusinessUnit bu = new BusinessUnit();
				bu.setCode(poTypeWS.getBusinessUnitCode());
				po.setBusinessUnit(bu);
				po.setPurchaseOrderNumber(poTypeWS.getPurchaseOrderNumber());
				poList.add(po);
			}
			return poList;
		}
		
		return poList;
	}
	
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception{
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		String jaxbContext;
		interfaceBOS = Main.getBean(InterfaceBOSWebSrv.class);
		
		jaxbContext = PurchaseOrderConfirmationRequest.class.getPackage().getName();
		PurchaseOrderConfirmationRequest pgRequest = (PurchaseOrderConfirmationRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
		
		// Runs before the processing call because it fills dateApproval and remark, which are
		// passed to the bean afterwards.
		ArrayList poList = mapWebSrvObjectToPersistentObject(pgRequest);
		
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		webServiceRequest.setFunction(msgHeader.getFunction());

		// The bean's return value is used directly as the response body.
		webServiceResponse.setWebServiceResponse(interfaceBOS.processPurchaseOrderConfirmation(session, poList, msgHeader, dateApproval, remark));
		
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOS.getABSServerResponse()));
		
		return webServiceResponse;
	}

	/**
	 * No fields are set on the response, so the XML holds only an empty root element.
	 */
	public static String convertNULLToXML() throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext = PurchaseOrderConfirmationResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();
		PurchaseOrderConfirmationResponse poResponse = objFactory.createPurchaseOrderConfirmationResponse();
		
		String convertedToXML = convertObjectToXML(jaxbContext, poResponse);
		return convertedToXML;
	}
}
