/*
 * Serves the on-site inventory adjustment web service and builds its XML answers. doExecute
 * unmarshals the request body and the ABS header from XML strings, copies the header's function
 * onto the request, and passes both to the BOS bean. It then marshals that same bean's
 * ABSServerResponse as the response header. The static convertToXML turns a list of adjustments
 * into an OnSiteInventoryResponse XML string, with either full details or IDs only.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.bl.webservice.blweb.InterfaceBOSOnSiteInventoryAdjustment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest.OnSiteInventoryAdjustmentRequest;
import obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest.OnSiteInventoryAdjustmentType;
import obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentresponse.OnSiteInventoryAdjustmentIDType;
import obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentresponse.OnSiteInventoryResponse;
import obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.UniquePLPDPType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessOnSiteInventoryAdjustment extends WebServiceProcess {

  InterfaceBOSOnSiteInventoryAdjustment interfaceBOSOnSiteInventoryAdjustment;

  public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {

    WebServiceResponse webServiceResponse = new WebServiceResponse();
    // The bean is looked up on every call and kept in the field, so the header read at the end
    // comes from the instance that just processed this request.
    interfaceBOSOnSiteInventoryAdjustment = Main.getBean(InterfaceBOSOnSiteInventoryAdjustment.class);
    OnSiteInventoryAdjustmentRequest osiaRequest = null;
    ABSServiceHeader msgHeader = null;
    //get Request object
    String jaxbContext = OnSiteInventoryAdjustmentRequest.class.getPackage().getName();
    // Each XML part is bound through the package name of its generated classes, used as the JAXB
    // context path, so the request, header and response each need their own context string.
    osiaRequest = (OnSiteInventoryAdjustmentRequest) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());
    //get header object
    jaxbContext = ABSServiceHeader.class.getPackage().getName();
    msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
    // The function named in the header is copied onto the request object before the BOS call.
    webServiceRequest.setFunction(msgHeader.getFunction());
    //execute BOS method
    webServiceResponse.setWebServiceResponse(interfaceBOSOnSiteInventoryAdjustment.processOnSiteInventoryAdjustment(osiaRequest, msgHeader));
    //convert response header
    jaxbContext = ABSServiceResponse.class.getPackage().getName();
    webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSOnSiteInventoryAdjustment.getABSServerResponse()));
    return webServiceResponse;
  }

  /**
   * Elements of the raw list are cast to OnSiteInventoryAdjustment, so any other element type
   * fails with a ClassCastException. The result always holds at least one
   * OnSiteInventoryAdjustmentID entry.
   */
  public static String convertToXML(ArrayList responseArray, boolean isRetrieve) throws JAXBException, FileNotFoundException, IOException {

    String jaxbContext = OnSiteInventoryResponse.class.getPackage().getName();
    obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentresponse.ObjectFactory objFactory = new obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentresponse.ObjectFactory();
    // The anonymous subclass overrides createUniquePLPDPType to construct a new UniquePLPDPType
    // directly.
    obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ObjectFactory plpdpObjFactory = new obvatia.webservice.generated.xmlbindings.productlistperdistribrequest.ObjectFactory() {

      @Override
      public UniquePLPDPType createUniquePLPDPType() {
        return new UniquePLPDPType();
      }
    };
    obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest.ObjectFactory reqObjFactory = new obvatia.webservice.generated.xmlbindings.onsiteinventoryadjustmentrequest.ObjectFactory();
    obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes = new obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory();

    OnSiteInventoryResponse rqaResponse = objFactory.createOnSiteInventoryResponse(); //root node

    // A null or empty list falls through to the else branch and yields a single placeholder entry.
    if (responseArray != null && responseArray.size() > 0) { //it has a match
      Iterator itList = responseArray.iterator();
      while (itList.hasNext()) {
        OnSiteInventoryAdjustment osia = (OnSiteInventoryAdjustment) itList.next();
        OnSiteInventoryAdjustmentIDType osiaIDType = objFactory.createOnSiteInventoryAdjustmentIDType();
        // With isRetrieve set, each entry carries origin, inventory date, reference, the
        // product-list key and the inventory count. Without it, only the ID is filled and the
        // adjustment element is left null.
        if (isRetrieve) { // else it is not filter with a specific PLPD
          OnSiteInventoryAdjustmentType osiaType = reqObjFactory.createOnSiteInventoryAdjustmentType();
          UniquePLPDPType uniqPldpType = plpdpObjFactory.createUniquePLPDPType();
          osiaType.setProductListPerDistributionPoint(uniqPldpType);

          // The origin is widened to long to match the binding's setter.
          osiaType.setOrigin((long) osia.getOrigin());
          osiaType.setInventoryDate(InterfaceBOSBasicWebSrv.convertFromDateToDateTimaStamp(objFactoryTypes, osia.getInventoryDate()));
          osiaType.setReference(osia.getReference());
          // The key is read through distribution point, department and customer, so every link in
          // that chain must be non-null or a NullPointerException is thrown.
          uniqPldpType.setCustomerNumber(osia.getProductListPerDistribPoint().getDistributionPoint().getDepartment().getCustomer().getNumber());
          // The binding stores the department number as a BigInteger, so the numeric value is
          // wrapped.
          uniqPldpType.setDepartmentNumber(BigInteger.valueOf(osia.getProductListPerDistribPoint().getDistributionPoint().getDepartment().getNumber()));
          uniqPldpType.setDistributionPointNumber(osia.getProductListPerDistribPoint().getDistributionPoint().getDistributionPointNumber());
          uniqPldpType.setProductCode(osia.getProductListPerDistribPoint().getProduct().getCode());
          uniqPldpType.setSizeDefinitionCode(osia.getProductListPerDistribPoint().getSizeDefinition().getCode());
          uniqPldpType.setFinishingMethodCode(osia.getProductListPerDistribPoint().getFinishingMethod().getCode());

          osiaIDType.setOnSiteInventoryAdjustment(osiaType);
          // The count object is reduced to a long, so any fractional part is dropped.
          osiaIDType.setOnSiteInventory(osia.getInventoryCount().longValue());
        } else
          osiaIDType.setOnSiteInventoryAdjustment(null);

        // The ID is set in both branches, so it is present whether or not details are included.
        osiaIDType.setOnSiteInventoryAdjustmentID(osia.getID());
        rqaResponse.getOnSiteInventoryAdjustmentID().add(osiaIDType);
      }
    } else { //it did not have a match, set value to -1
      // For example, an empty list gives one entry with ID -1 and no adjustment details.
      OnSiteInventoryAdjustmentIDType osiaIDType = objFactory.createOnSiteInventoryAdjustmentIDType();
      osiaIDType.setOnSiteInventoryAdjustmentID(-1L);
      osiaIDType.setOnSiteInventoryAdjustment(null);
      rqaResponse.getOnSiteInventoryAdjustmentID().add(osiaIDType);
    }

    String convertedToXML = convertObjectToXML(jaxbContext, rqaResponse);
    return convertedToXML;
  }
}
