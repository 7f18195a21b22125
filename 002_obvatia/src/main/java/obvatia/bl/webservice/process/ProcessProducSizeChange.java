/*
 * Handles the product size change web service call. doExecute unmarshals the request body and
 * header, then converts the generated WearerEmployment tree into domain objects with
 * mapWebSrvObjectToPersistentObject. It passes that tree, the raw request XML and the header
 * fields to the InterfaceBOSWebSrvWearer bean, whose result is the response body. The header
 * response is read from the same bean afterwards. The static convertProductSizeToXML builds the
 * response listing inventory IDs and an optional work order, then rewrites two opening tags to
 * carry an empty xmlns declaration.
 */
package obvatia.bl.webservice.process;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.InterfaceBOSWebSrvWearer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.InterfaceBOSBasicWebSrv;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.productsizechangerequest.Modification;
import obvatia.webservice.generated.xmlbindings.productsizechangerequest.ProductSizeChange;
import obvatia.webservice.generated.xmlbindings.productsizechangerequest.ProductSizeChangeRequest;
import obvatia.webservice.generated.xmlbindings.productsizechangerequest.WearerEmployment;
import obvatia.webservice.generated.xmlbindings.productsizechangeresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.productsizechangeresponse.ProductSizeChangeResponse;
import obvatia.webservice.generated.xmlbindings.workorderrequesttype.WorkOrderRequestType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.JAXBException;

public class ProcessProducSizeChange extends WebServiceProcess {
    /**
     * Assigned in doExecute and read by processProductSizeChange, so doExecute must run first.
     */
    InterfaceBOSWebSrvWearer interfaceBOSWebSrvWearer;

    /**
     * Converts one generated object by its runtime type and recurses into children:
     * WearerEmployment to its ProductSizeChange items and work order request, and
     * ProductSizeChange to its Modification items. Null input and any other type return null.
     * Referenced entities are new stubs carrying only a code or number.
     */
    protected PersistentObject mapWebSrvObjectToPersistentObject(Object webSrvObject) throws ABSWebServiceException {
        if (webSrvObject == null)
            return null;
        if (webSrvObject instanceof WearerEmployment) {
            WearerEmployment weWebSrv = (WearerEmployment) webSrvObject;
            obvatia.bl.garment.WearerEmployment we = new obvatia.bl.garment.WearerEmployment();
            // Wearer and Customer are new instances holding only the customer number and wearer
            // number from the request.
            we.setWearer(new Wearer());
            we.getWearer().setCustomer(new Customer());
            we.getWearer().getCustomer().setNumber(weWebSrv.getCustomerNumber());
            we.getWearer().setWearerNumber(weWebSrv.getWearerNumber());
            // The sequence number is narrowed with shortValue(); a missing sequence number throws
            // NullPointerException here.
            we.setSequenceNumber(weWebSrv.getSequenceNumber().shortValue());
            if (weWebSrv.getProductSizeChange() != null) {
                ArrayList wInv = new ArrayList();
                Iterator it = weWebSrv.getProductSizeChange().iterator();
                // Each change is mapped recursively, so list order is kept.
                while (it.hasNext())
                    wInv.add(mapWebSrvObjectToPersistentObject(it.next()));
                we.setWearerInventories(wInv);
            }
            if (weWebSrv.getWorkOrderRequest() != null) {
                ArrayList wo = new ArrayList();
                wo.add(mapWebSrvObjectToPersistentObject(weWebSrv.getWorkOrderRequest()));
                we.setWorkOrderList(wo);
            }
            return we;
        } else if (webSrvObject instanceof ProductSizeChange) {
            ProductSizeChange wiWebSrv = (ProductSizeChange) webSrvObject;
            WearerInventory wi = new WearerInventory();
            // Reference objects are always created, even when the code is absent, leaving a
            // non-null object with no code set.
            wi.setEmblemTemplate(new EmblemTemplate());
            if (wiWebSrv.getEmblemTemplate() != null)
                wi.getEmblemTemplate().setCode(wiWebSrv.getEmblemTemplate());
            wi.setRemark(wiWebSrv.getRemark());

            if (wiWebSrv.getMaxInventory() != null)
                wi.setMaxInventory(wiWebSrv.getMaxInventory().intValue());
            else
                wi.setMaxInventory(-999);	// not supplied

            wi.setProduct(new Product());
            wi.getProduct().setCode(wiWebSrv.getProductCode());
            wi.setSizeDefinition(new SizeDefinition());
            wi.getSizeDefinition().setCode(wiWebSrv.getSizeCode());
            wi.setNewProduct(new Product());
            wi.getNewProduct().setCode(wiWebSrv.getNewProductCode());
            wi.setNewSizeDefinition(new SizeDefinition());
            wi.getNewSizeDefinition().setCode(wiWebSrv.getNewSizeCode());
            wi.setSeason(new Season());

            if (wiWebSrv.getSeasonCode() != null)
                wi.getSeason().setCode(wiWebSrv.getSeasonCode());
            wi.setSpecialGrade(new QualityGrade());
            if (wiWebSrv.getSpecialGrade() != null)
                wi.getSpecialGrade().setCode(wiWebSrv.getSpecialGrade());
            if (wiWebSrv.getChangesPerWeek() != null)
                wi.setChangesPerWeek(wiWebSrv.getChangesPerWeek().intValue());
            else
                wi.setChangesPerWeek(-999); // not supplied
            wi.setFinishingMethod(new FinishingMethod());
            if (wiWebSrv.getFinishingMethodCode() != null)
                wi.getFinishingMethod().setCode(wiWebSrv.getFinishingMethodCode());
            // Unlike maxInventory and changesPerWeek, dispenseCredit and dateActive are left
            // untouched when absent rather than set to -999.
            if (wiWebSrv.getDispenseCredit() != null)
                wi.setDispenseCredit(wiWebSrv.getDispenseCredit().intValue());
            if (wiWebSrv.getDateActive() != null)
                wi.setDateActive(InterfaceBOSBasicWebSrv.getDateFromDateTimeStamp(wiWebSrv.getDateActive()));

            if (wiWebSrv.getModification() != null) {
                ArrayList modifications = new ArrayList();
                Iterator it = wiWebSrv.getModification().iterator();
                while (it.hasNext())
                    modifications.add(mapWebSrvObjectToPersistentObject(it.next()));
                wi.setAllModifications(modifications);
            }

            return wi;
        } else if (webSrvObject instanceof Modification) {
            Modification modWebSrv = (Modification) webSrvObject;
            WearerInventoryModification modification = new WearerInventoryModification();
            modification.setCode(modWebSrv.getModificationCode());
            // The modification group code is stored in the legacy modification code field.
            modification.setLegacyModificationCode(modWebSrv.getModificationGroupCode());
            return modification;
        } else if (webSrvObject instanceof WorkOrderRequestType) {
            WorkOrderRequestType woWebSrv = (WorkOrderRequestType) webSrvObject;
            WorkOrder workOrder = new WorkOrder();
            workOrder.setReferenceNumber(woWebSrv.getReferenceNumber());
            workOrder.setRemark(woWebSrv.getRemark());
            workOrder.setAllowPhasedDelivery(woWebSrv.isAllowPhasedDelivery());
            // Records whether allowPhasedDelivery was present at all, since isAllowPhasedDelivery
            // alone cannot separate an absent value from false.
            workOrder.setPhasedDeliveryNotNull(woWebSrv.isSetAllowPhasedDelivery());
            workOrder.setReasonCode(new ReasonCode());
            workOrder.getReasonCode().setCode(woWebSrv.getReasonCode());
            workOrder.setCustomerOwned(woWebSrv.isCustomerOwned());
            // dateNeeded becomes the entry date; missing hours, minutes, seconds or milliseconds
            // default to 0, so a date with only year, month and day maps to the start of that day.
            if (woWebSrv.getDateNeeded() != null)
                workOrder.setEntryDate(ABSUtil.getDate(woWebSrv.getDateNeeded().getYear().intValue(), woWebSrv.getDateNeeded().getMonth().intValue(),
                        woWebSrv.getDateNeeded().getDay().intValue(), woWebSrv.getDateNeeded().getHours() == null ? 0 : woWebSrv.getDateNeeded().getHours().intValue(),
                        woWebSrv.getDateNeeded().getMinutes() == null ? 0 : woWebSrv.getDateNeeded().getMinutes().intValue(), woWebSrv.getDateNeeded().getSeconds() == null ?
                                0 : woWebSrv.getDateNeeded().getSeconds().intValue(), woWebSrv.getDateNeeded().getMilliseconds() == null ? 0 : woWebSrv.getDateNeeded().getMilliseconds().intValue()));
            // deliverFrom becomes 0 when the element is not set.
            workOrder.setDeliverFrom(woWebSrv.isSetDeliverFrom() ? woWebSrv.getDeliverFrom().longValue() : 0);
            return workOrder;
        }
        return null;
    }

    @Override
    public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws ServerArchipelException, Exception {
        // The bean is fetched before processProductSizeChange runs, because that method reads this
        // field.
        interfaceBOSWebSrvWearer = Main.getBean(InterfaceBOSWebSrvWearer.class);
        WebServiceResponse webServiceResponse = new WebServiceResponse();
        String jaxbContext = ProductSizeChangeRequest.class.getPackage().getName();
        ProductSizeChangeRequest productSizeChangeRequest = (ProductSizeChangeRequest) convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceRequest());
        jaxbContext = ABSServiceHeader.class.getPackage().getName();
        ABSServiceHeader msgHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceHeaderRequest());
        webServiceRequest.setFunction(msgHeader.getFunction());
        webServiceResponse.setWebServiceResponse(processProductSizeChange(msgHeader, productSizeChangeRequest, webServiceRequest));
        jaxbContext = ABSServiceResponse.class.getPackage().getName();
        // Read after processing, so it carries the bean's service response for this call.
        webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSWebSrvWearer.getABSServerResponse()));
        return webServiceResponse;
    }


    /**
     * Marshals a newly created ProductSizeChangeResponse with no inventory IDs or work order
     * filled in.
     */
    private String convertToXML(int qty) throws JAXBException, FileNotFoundException, IOException {
        String jaxbContext = ProductSizeChangeResponse.class.getPackage().getName();
        ObjectFactory objFactory = new ObjectFactory();
        ProductSizeChangeResponse productSizeChangeResponse = objFactory.createProductSizeChangeResponse();
        String convertedToXML = convertObjectToXML(jaxbContext, productSizeChangeResponse);
        return convertedToXML;
    }

    private String processProductSizeChange(ABSServiceHeader msgHeader, ProductSizeChangeRequest productSizeChangeRequest, WebServiceRequest webServiceRequest) throws ABSWebServiceException, ServerArchipelException, JAXBException {
        // The mapped tree is cast to the domain WearerEmployment. The raw request XML and the
        // header's message ID, function, application, customer and web user are passed alongside
        // it.
        return interfaceBOSWebSrvWearer.processProductSizeChange((obvatia.bl.garment.WearerEmployment) mapWebSrvObjectToPersistentObject(productSizeChangeRequest.getWearerEmployment()), (String) webServiceRequest.getWebServiceRequest(), msgHeader.getMessageID(),
                msgHeader.getFunction(), msgHeader.getApplication(), msgHeader.getCustomer(), msgHeader.getWebuser());
    }

    /**
     * Each element of wi must be a WearerInventory; its IDs are added in list order. A null or
     * empty list adds none, and a null wo leaves the WorkOrder element out.
     */
    public static String convertProductSizeToXML(ArrayList wi, WorkOrder wo) throws JAXBException, FileNotFoundException, IOException {
        String jaxbContext = ProductSizeChangeResponse.class.getPackage().getName();
        ObjectFactory objFactory = new ObjectFactory();
        ProductSizeChangeResponse productSizeChangeResponse = objFactory.createProductSizeChangeResponse();
        if (wi != null && wi.size() > 0) {
            Iterator it = wi.iterator();
            while (it.hasNext()) {
                WearerInventory wInv = (WearerInventory) it.next();
                productSizeChangeResponse.getWearerInventoryID().add(wInv.getID());
            }
        }
        if (wo != null) {
            obvatia.webservice.generated.xmlbindings.productsizechangeresponse.WorkOrder workOrder = objFactory.createWorkOrder();
            workOrder.setWorkOrderID(wo.getID());
            workOrder.setWorkOrderNumber(wo.getWorkOrderNumber());
            productSizeChangeResponse.setWorkOrder(workOrder);
        }
        String convertedToXML = convertObjectToXML(jaxbContext, productSizeChangeResponse);
        // The helper receives each plain opening tag and the same tag with an empty
        // default-namespace declaration. This applies to both WearerInventory_ID and WorkOrder,
        // and the exact tag text must match the marshalled output for the replacement to take
        // effect.
        convertedToXML = addEmptyXmlnsToABSServiceResponseXmlElements(convertedToXML, "<WearerInventory_ID>", "<WearerInventory_ID xmlns=\"\">");
        convertedToXML = addEmptyXmlnsToABSServiceResponseXmlElements(convertedToXML, "<WorkOrder>", "<WorkOrder xmlns=\"\">");
        return convertedToXML;
    }

}
