package obvatia.bl.billing;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so exportedProducts is not shared between
 * callers.
 */
@Service
@Scope("prototype")
public class RouteAssistantWebServices extends RouteAssistantEUWS {

	//exports all products of a customer with their finishing methods as XML

	
	public String exportCustomerProductsXML(Plant plant, long custID, Date dateRoute,boolean createFileYN) throws Exception {
		
		if (!BKLModuleActive)
			return "";

		try {

			String line = "";

			// createFileYN chooses the root element: CustProducts for a file, or CustProductData
			// carrying the customer ID for inline data; the closing tag below must match this
			// choice.
			if (createFileYN == true)
				line+="<CustProducts>" + "\r\n";
			else
				 line+=	"<CustProductData CustID =\"" +custID+ "\"" + ">" +
				 "\r\n";
			

			// find all customer products
			ArrayList custproducts = pdProduct
					.getAllProductListPerCustomerforPDAExport(custID, plant.getLanguage().getID(), dateRoute);

			// A customer with no products yields an empty string, not an empty wrapper element,
			// even though the opening tag was already built.
			if (custproducts != null && custproducts.size() > 0) {

				Iterator it = custproducts.iterator();

				StringBuilder lineSB = new StringBuilder();
				
				while (it.hasNext()) {

					Product p = (Product) it.next();

					lineSB.append("	<Prod>"
							+ "		<ProdID>" + p.getID() + "</ProdID>" + "\r\n"
							+ "	" + "	"
							+ "<FinMethods>");

					ArrayList finMethodProducts = pdProduct
							.getAllFinMethodPLPCForPDAExport(custID,
									p.getID(), dateRoute);

					Iterator itFM = finMethodProducts.iterator();

					while (itFM.hasNext()) {

						FinishingMethod fm = (FinishingMethod) itFM.next();

						// The ID is followed by a space inside the FID element, so readers must
						// trim the value.
						lineSB.append("			<FID>" + fm.getID() + " </FID>");

					}

					lineSB.append("		</FinMethods>" + "	</Prod>");

					// exportedProducts collects each product once across calls, so a product
					// shared by several customers is recorded only once; contains relies on
					// Product equality.
					if (!exportedProducts.contains(p))
						exportedProducts.add(p);
				}

				line += lineSB.toString();

				if (createFileYN == true)
					line+="</CustProducts>" + "\r\n";
				else
					line+="</CustProductData>" + "\r\n";

				return line;

			}

			else
				return "";

		} catch (Exception ex) {

			// Any failure, including a null plant or language or a null finishing-method list, is
			// logged and turned into an empty string, so callers cannot tell an error from a
			// customer with no products.
			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex
					.getMessage());
			return "";
		} 

	}

	/**
	 * Compact variant of the customer product export; tags are delimited by
	 * IRouteAssistantBasicWebServices.ST and IRouteAssistantBasicWebServices.ED.
	 */
	public StringBuffer exportCustomerProductsZipXML(Plant plant, long custID, Date dateRoute,boolean createFileYN) throws Exception {
		if (!BKLModuleActive)
			return new StringBuffer("");

		try {

			StringBuffer line = new StringBuffer("");
			
			if (createFileYN == true)
				 line.append(""+ IRouteAssistantBasicWebServices.ST + "CustProducts"+
							 IRouteAssistantBasicWebServices.ED);
			else 
				 line.append(""+ IRouteAssistantBasicWebServices.ST + "CPD CustID =\"" +custID+ "\""+
							 IRouteAssistantBasicWebServices.ED );
					

			// find all customer products
			ArrayList custproducts = pdProduct
					.getAllProductListPerCustomerforPDAExport(custID, plant
							.getLanguage().getID(), dateRoute);

			if (custproducts != null && custproducts.size() > 0) {

				Iterator it = custproducts.iterator();
				Product p = null;
				FinishingMethod fm = null;

				while (it.hasNext())

				{

					p = (Product) it.next();
					line.append(IRouteAssistantBasicWebServices.ST+ "P"+
							     IRouteAssistantBasicWebServices.ED
								 + IRouteAssistantBasicWebServices.ST+ "ID"+
							       IRouteAssistantBasicWebServices.ED
								 + p.getID() + IRouteAssistantBasicWebServices.ST+
							     "/ID" + IRouteAssistantBasicWebServices.ED
								 + IRouteAssistantBasicWebServices.ST+ "FMS" + IRouteAssistantBasicWebServices.ED) ;

					ArrayList finMethodProducts = pdProduct
							.getAllFinMethodPLPCForPDAExport(custID, p.getID(),
									dateRoute);

					Iterator itFM = finMethodProducts.iterator();

					while (itFM.hasNext()) {

						fm = (FinishingMethod) itFM.next();
						// Each finishing method is written as a self-closing F element with its ID
						// in attribute I.
						line.append(IRouteAssistantBasicWebServices.ST + "F I=\""+ fm.getID()+
							        "\"/" + IRouteAssistantBasicWebServices.ED); 

			
					}
					
					line.append(IRouteAssistantBasicWebServices.ST + "/FMS" + IRouteAssistantBasicWebServices.ED+
							IRouteAssistantBasicWebServices.ST + "/P"+ IRouteAssistantBasicWebServices.ED);

					if (!exportedProducts.contains(p))
						exportedProducts.add(p);
				}

				if (createFileYN == true)
					 line.append(IRouteAssistantBasicWebServices.ST +
							 "/CustProducts" +IRouteAssistantBasicWebServices.ED);
				else 
					 line.append(IRouteAssistantBasicWebServices.ST +"/CPD"
							 +IRouteAssistantBasicWebServices.ED);
						
				// The product list is cleared once the buffer is built, so the list returned by
				// pdProduct must not be reused by the caller afterwards.
				custproducts.clear();
				
				return line;

			}

			else

				return new StringBuffer("");

		} catch (Exception ex) {

			writeInLog(ex.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(ex, ex
					.getMessage());
			// Unlike the empty-result path, a failure here returns null rather than an empty
			// buffer, so callers must check for null before appending.
			return null;
		}

	}
}
