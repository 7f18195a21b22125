/*
 * Handles the price-list-per-customer web service call. It turns the request body and header XML
 * into generated binding objects and copies the header's function onto the request. The parsed
 * request and header then go to the InterfaceBOSPriceListPerCustomer bean, whose result becomes
 * the response body, and the bean's service response is marshalled into the response header. The
 * static convertToXML builds response XML either from bare IDs or from full PriceListPerCustomer
 * objects, depending on its flag.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.InterfaceBOSPriceListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest.PriceListPerCustomerRequest;
import obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest.PriceListPerCustomerType;
import obvatia.webservice.generated.xmlbindings.pricelistpercustomerresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.pricelistpercustomerresponse.PriceListPerCustomerIDType;
import obvatia.webservice.generated.xmlbindings.pricelistpercustomerresponse.PriceListPerCustomerTypeResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessPriceListPerCustomer extends WebServiceProcess
{
    /**
     * Set again from Main.getBean on every doExecute; the same bean instance serves both the
     * processing call and the later getABSServerResponse read.
     */
    InterfaceBOSPriceListPerCustomer interfaceBosPrLPC;
    @Override
    public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
            throws ServerArchipelException, Exception {
        WebServiceResponse webServiceResponse = new WebServiceResponse();
        interfaceBosPrLPC = Main.getBean(InterfaceBOSPriceListPerCustomer.class);
        // The JAXB context path is the package of the generated request class; it is switched to
        // the header and response packages before each later conversion.
        String jaxbContext = PriceListPerCustomerRequest.class.getPackage().getName();
        PriceListPerCustomerRequest prlpRequest = (PriceListPerCustomerRequest) convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceRequest());
        jaxbContext = ABSServiceHeader.class.getPackage().getName();
        ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceHeaderRequest());
        // The function from the header is stored on the request before processing, so it is
        // already set while the bean runs.
        webServiceRequest.setFunction(msgHeader.getFunction());
        webServiceResponse.setWebServiceResponse(interfaceBosPrLPC.processPriceListPerCustomer(prlpRequest, msgHeader));
        jaxbContext = ABSServiceResponse.class.getPackage().getName();
        // Read only after processPriceListPerCustomer has returned, so the header carries the
        // service response the bean holds after this call.
        webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBosPrLPC.getABSServerResponse()));
        return webServiceResponse;
    }

    /**
     * With isRetrieve false each list element must be a Long ID, and only the ID is written. With
     * true each element must be a PriceListPerCustomer, and its fields are copied into a nested
     * request-type element. A null or empty list yields one entry with ID -1.
     */
    public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {
        String jaxbContext = PriceListPerCustomerTypeResponse.class.getPackage().getName();
        ObjectFactory objFactory = new obvatia.webservice.generated.xmlbindings.pricelistpercustomerresponse.ObjectFactory();
        obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest.ObjectFactory objFactoryReq = new obvatia.webservice.generated.xmlbindings.pricelistpercustomerrequest.ObjectFactory();
        obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();
        PriceListPerCustomerTypeResponse prlpcResponse = objFactory.createPriceListPerCustomerTypeResponse();
        if(responseArray!= null && responseArray.size()>0) {
            Iterator itList = responseArray.iterator();
            while(itList.hasNext()) {
                PriceListPerCustomerIDType prlpcIdType = objFactory.createPriceListPerCustomerIDType();
                // Placeholder only; both branches below overwrite it.
                long prlpc_ID = -1;
                PriceListPerCustomer prlpc = null;
                PriceListPerCustomerType prlpcType = null;
                if(!isRetrieve) {
                    // The unboxing cast throws ClassCastException for a non-Long element and
                    // NullPointerException for a null one.
                    prlpc_ID = (Long)itList.next();
                }
                else {
                    prlpc = (PriceListPerCustomer) itList.next();
                    prlpc_ID = prlpc.getID();
                    prlpcType = objFactoryReq.createPriceListPerCustomerType();
                    prlpcType.setCustomerNumber(prlpc.getCustomer().getNumber());
                    // A missing general price list is written as an empty code rather than leaving
                    // the element null.
                    prlpcType.setPriceListCode(prlpc.getGeneralPriceList()!=null ? prlpc.getGeneralPriceList().getCode() : "");
                    prlpcType.setPriceType(BigInteger.valueOf(prlpc.getPriceType()));
                    prlpcType.setPriority(BigInteger.valueOf(prlpc.getPriority()));
                    // Dates are converted through the generic-types factory into the binding's
                    // timestamp type.
                    prlpcType.setDateActive(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, prlpc.getDateActive()));
                    prlpcType.setDateInactive(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, prlpc.getDateInactive()));

                }
                prlpcIdType.setPriceListPerCustomerID(prlpc_ID);
                // In ID-only mode prlpcType is still null, so the entry has an ID and no nested
                // price list.
                prlpcIdType.setPriceListPerCustomer(prlpcType);
                prlpcResponse.getPriceListPerCustomerID().add(prlpcIdType);
            }
        } else {
            // Placeholder entry for an empty result, e.g. a null list produces exactly one element
            // with ID -1 and a null price list.
            PriceListPerCustomerIDType prlpcIdType = objFactory.createPriceListPerCustomerIDType();
            prlpcIdType.setPriceListPerCustomerID(-1L);
            prlpcIdType.setPriceListPerCustomer(null);
            prlpcResponse.getPriceListPerCustomerID().add(prlpcIdType);
        }
        String convertedToXML = convertObjectToXML(jaxbContext, prlpcResponse);
        return convertedToXML;
    }
}
