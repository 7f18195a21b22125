package obvatia.bl.webservice.process;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSExtServiceDays;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.extservicedaysrequest.ExtServiceDaysRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBException;

/**
 * Web service step and response XML of the EXTSERVICEDAYS function: the product groups planned or delivered at a
 * delivery point in the asked period.
 */
public class ProcessExtServiceDays extends WebServiceProcess {

	/**
	 * Hands the ExtServiceDaysRequest of the request to InterfaceBOSExtServiceDays and answers its response and header.
	 */
	@Override
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest)
			throws ServerArchipelException, Exception {
		InterfaceBOSExtServiceDays interfaceBOS = Main.getBean(InterfaceBOSExtServiceDays.class);
		ExtServiceDaysRequest request = (ExtServiceDaysRequest) getObjectBodyRequest(ExtServiceDaysRequest.class.getPackage().getName(), webServiceRequest);
		ABSServiceHeader header = getHeader(webServiceRequest);
		String response = interfaceBOS.processExtServiceDays(request, header);
		return getWebServResponse(response, interfaceBOS.getABSServerResponse());
	}

	/**
	 * @param productGroups the planned and delivered product groups
	 * @param deliveryPoint the delivery point asked for
	 * @param languageID language of the descriptions (descriptions are read in that language when
	 *            the group holds it, else the description without language is used)
	 */
	public static String convertResponseToXML(List<ProductGroup> productGroups, DeliveryPoint deliveryPoint, long languageID)
			throws JAXBException, FileNotFoundException, IOException {
		ResponseXMLBuilder xml = new ResponseXMLBuilder("ExtServiceDaysResponse");
		if (deliveryPoint != null) {
			xml.add("DeliveryPoint_ID", Long.valueOf(deliveryPoint.getID()));
			xml.add("DeliveryPointCode", deliveryPoint.getCode());
		}
		if (productGroups != null) {
			for (ProductGroup pg : productGroups) {
				xml.begin("ProductGroup");
				xml.add("ProductGroup_ID", Long.valueOf(pg.getID()));
				xml.add("Code", pg.getCode());
				DescriptionObject description = pg.getDescription(new Language(languageID));
				xml.add("Description", description != null ? description.getDescription() : pg.getStrDescription());
				xml.end();
			}
		}
		return xml.toXML();
	}
}
