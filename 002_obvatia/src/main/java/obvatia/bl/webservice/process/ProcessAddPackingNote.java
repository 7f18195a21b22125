package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.addpackingnoterequest.AddPackingNoteRequest;
import obvatia.webservice.generated.xmlbindings.addpackingnoteresponse.AddPackingnoteResponse;
import obvatia.webservice.generated.xmlbindings.addpackingnoteresponse.ArrayOfPackingnoteLine;
import obvatia.webservice.generated.xmlbindings.addpackingnoteresponse.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.addpackingnoteresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.addpackingnoteresponse.PackingnoteLine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessAddPackingNote extends WebServiceProcess{

	/** a reference to the interface */
	InterfaceBOSWebSrv interfaceBOS;
	
	/**
	 * Converts a web service object to a persistent object.
	 * @param webSrvObject The web service object.
	 * @return The according persistent object.
	 */
	protected PersistentObject mapWebSrvObjectToPersistentObject(Object webSrvObject) {
		if (webSrvObject == null) return null;
		// Only the request-side packing note type is mapped; any other object, like null, yields
		// null, so callers must handle a null result.
		if (webSrvObject instanceof obvatia.webservice.generated.xmlbindings.addpackingnoterequest.Packingnote) {
			obvatia.webservice.generated.xmlbindings.addpackingnoterequest.Packingnote pnWebSrv = (obvatia.webservice.generated.xmlbindings.addpackingnoterequest.Packingnote) webSrvObject;
			PackingNote pn = new PackingNote();
			
			// A delivery point is attached only for a non-blank code; a blank or null code leaves
			// the note without one rather than with an empty code.
			if (pnWebSrv.getDeliveryPointCode() != null && ! pnWebSrv.getDeliveryPointCode().trim().equals("")) {
				pn.setDeliveryPoint(new DeliveryPoint());
				pn.getDeliveryPoint().setCode(pnWebSrv.getDeliveryPointCode());
			}
			
			// Blank remarks are dropped, and longer ones are cut to 1000 characters by the shared
			// substring helper before storing.
			if (pnWebSrv.getRemark() != null && ! pnWebSrv.getRemark().trim().equals("")) {
				pn.setRemark(ABSUtil.substr(pnWebSrv.getRemark(), 1000));
			}
			
			return pn;
		}
		else
			return null;
	}
	
	/**
	 * Executes the addition of a new packing note by web service.
	 * @param session The session of the logged on user.
	 * @param proxyPL The progress listener.
	 * @param webServiceRequest The web service request.
	 * @return The according "add packing note" response.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) 
		throws ServerArchipelException, Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		// The interface bean is looked up on each call and kept in the field, which
		// getABSServerResponse below reads after addPackingNote ran.
		interfaceBOS = Main.getBean(InterfaceBOSWebSrv.class);
		
		String jaxbContext = AddPackingNoteRequest.class.getPackage().getName();
		// Body and header are each unmarshalled with the context of their own generated package;
		// the two XML strings are not interchangeable.
		AddPackingNoteRequest addPNRequest = (AddPackingNoteRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());

		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader msgHeader = (ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		// The header function is copied onto the request before the packing note is added.
		webServiceRequest.setFunction(msgHeader.getFunction());
		
		// The header response is built only after addPackingNote, since it reflects the server
		// response that call produced.
		webServiceResponse.setWebServiceResponse(interfaceBOS.addPackingNote(addPNRequest, msgHeader));
		
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOS.getABSServerResponse()));
		
		return webServiceResponse;
	}
	
	/**
	 * Converts the packing note to the proper XML string
	 */
	public static String convertPNToXML(PackingNote packingNote) 
		throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext = AddPackingnoteResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();

		// The root element in a web service response
		AddPackingnoteResponse addPNResponse = objFactory.createAddPackingnoteResponse();

		// Create packing note
		obvatia.webservice.generated.xmlbindings.addpackingnoteresponse.Packingnote pn = 
			objFactory.createPackingnote();

		pn.setNoteNumber(packingNote.getNoteNumber());
		pn.setPackingnoteID(packingNote.getID());
		
		// Route, stop and status are optional, and their elements are left out of the response
		// when missing.
		if (packingNote.getRoute() != null) {
			pn.setRouteNumber((long) packingNote.getRoute().getRouteNumber());
		}

		if (packingNote.getStop() != null) {
			pn.setStopNumber((long) packingNote.getStop().getStopNumber());
		}
		
		if (packingNote.getStatus() != null) {
			pn.setStatusCode(packingNote.getStatus().getCode());
		}	

		// Set the creation timestamp
		DateTimeStamp dateTimeStamp = objFactory.createDateTimeStamp();
		// The timestamp is split into fields in the default time zone; hours use the 24-hour
		// field, so 3 PM gives 15. Without a creation timestamp the element is omitted.
		if (packingNote.getCreationTimestamp() != null) {
			int day = ABSUtil.getDayOfMonth(packingNote.getCreationTimestamp());
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(packingNote.getCreationTimestamp().getTime());
			dateTimeStamp.setMilliseconds(new BigInteger(String.valueOf(cal.get(Calendar.MILLISECOND))));
			dateTimeStamp.setMinutes(new BigInteger(String.valueOf(cal.get(Calendar.MINUTE))));
			dateTimeStamp.setSeconds(new BigInteger(String.valueOf(cal.get(Calendar.SECOND))));
			dateTimeStamp.setHours(new BigInteger(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))));
			dateTimeStamp.setDay(new BigInteger(String.valueOf(day)));
			dateTimeStamp.setMonth(new BigInteger(String.valueOf(ABSUtil.getMonthNumber(packingNote.getCreationTimestamp()))));
			dateTimeStamp.setYear(new BigInteger(String.valueOf(ABSUtil.getYearNumber(packingNote.getCreationTimestamp()))));
			pn.setCreationTimestamp(dateTimeStamp);
		}
		
		// Packingnote lines
		if (packingNote.getAllPackingNoteLines() != null) {
			// Declare packing note lines
			ArrayOfPackingnoteLine xmlArrayofPackingnoteLine = objFactory.createArrayOfPackingnoteLine();
			// Iterate through packing note lines and add them to the array
			Iterator it = packingNote.getAllPackingNoteLines().iterator();
			while (it.hasNext()) {
				// A packing note line
				PackingNoteLine pnl = (PackingNoteLine) it.next();
				PackingnoteLine xmlpnl = objFactory.createPackingnoteLine();
				xmlpnl.setPackingnoteLineID(pnl.getID());
				// The packing sequence is written as a BigInteger through its decimal string, e.g.
				// 7 becomes "7".
				xmlpnl.setPackingsequence(new BigInteger(String.valueOf(pnl.getPackingSequence())));
				// add line to the array
				xmlArrayofPackingnoteLine.getPackingnoteLine().add(xmlpnl);
				
			}
			// Add array to packing note
			pn.setPackingnoteLine(xmlArrayofPackingnoteLine);
		}

		// Add packing note to root element
		addPNResponse.setPackingnote(pn);

		// convert the xml structure to string
		String convertedToXML = convertObjectToXML(jaxbContext, addPNResponse);
		// The marshalled packing note element gets an explicit empty default namespace; the tag is
		// built from the simple class name, so renaming the generated class changes which element
		// is matched.
		String fullyQualifiedName = pn.getClass().getName();
		int lastDot = fullyQualifiedName.lastIndexOf('.');
		if (lastDot != -1) {
			String className = fullyQualifiedName.substring(lastDot+1);
			// Only an opening tag written exactly as "<Name>" without attributes is replaced; a
			// tag that already carries attributes is left unchanged.
			convertedToXML = addEmptyXmlnsToABSServiceResponseXmlElements(convertedToXML, "<" + className + ">", "<" + className + " xmlns=\"\"" + ">");
		}
		
		return convertedToXML;
	}
	

	/**
	 * Builds the error response XML string for a packing note that could not be added,
	 * including the row number of the error and a placeholder line.
	 */
	public static String convertNULLToXML(PackingNote packnote) 
		throws JAXBException, FileNotFoundException, IOException {
		String jaxbContext = AddPackingnoteResponse.class.getPackage().getName();
		ObjectFactory objFactory = new ObjectFactory();

		// The root element in a web service response
		AddPackingnoteResponse addPNResponse = objFactory.createAddPackingnoteResponse();
		
		// Create packing note
		obvatia.webservice.generated.xmlbindings.addpackingnoteresponse.Packingnote pn = 
			objFactory.createPackingnote();
		
		// An ID of -1 marks a note that was never stored, so the error row is 0; otherwise the
		// failing row is the one after the lines already held, e.g. 3 lines give row 4, and no
		// line list gives row 1.
		if (packnote.getID() == -1) { // element doesn't exist
			pn.setErrorRownumber(new BigInteger("0"));
		}
		else if (packnote.getAllPackingNoteLines() != null) // element found
			pn.setErrorRownumber(new BigInteger(String.valueOf(packnote.getAllPackingNoteLines().size() + 1)));
		else
			pn.setErrorRownumber(new BigInteger("1"));

		pn.setNoteNumber(packnote.getNoteNumber());
		pn.setPackingnoteID(packnote.getID());
						
		// Packingnote lines
			// Declare packing note lines
			ArrayOfPackingnoteLine xmlArrayofPackingnoteLine = objFactory.createArrayOfPackingnoteLine();

			// Add empty line in order to create it in the xml
			PackingnoteLine xmlpnl = objFactory.createPackingnoteLine();
			xmlpnl.setPackingnoteLineID(-1L);
			xmlpnl.setPackingsequence(new BigInteger("0"));
			xmlArrayofPackingnoteLine.getPackingnoteLine().add(xmlpnl);
			
			// Add array to packing note
			pn.setPackingnoteLine(xmlArrayofPackingnoteLine);

		// Add packing note to root element
		addPNResponse.setPackingnote(pn);

		// convert the xml structure to string
		String convertedToXML = convertObjectToXML(jaxbContext, addPNResponse);
		// Same empty-namespace step as for a stored note, so both responses have the same element
		// form.
		String fullyQualifiedName = pn.getClass().getName();
		int lastDot = fullyQualifiedName.lastIndexOf('.');
		if (lastDot != -1) {
			String className = fullyQualifiedName.substring(lastDot+1);
			convertedToXML = addEmptyXmlnsToABSServiceResponseXmlElements(convertedToXML, "<" + className + ">", "<" + className + " xmlns=\"\"" + ">");
		}
		
		return convertedToXML;
	}
	
}
