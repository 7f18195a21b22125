package obvatia.bl.webservice.process;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.product.ProductGroup;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBException;

/**
 * Response XML of the EXTSERVICEDAYS function: the product groups planned or delivered at a
 * delivery point in the asked period.
 */
public class ProcessExtServiceDays {

	private ProcessExtServiceDays() {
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
				xml.add("Description", pg.getStrDescription());
				xml.end();
			}
		}
		return xml.toXML();
	}
}
