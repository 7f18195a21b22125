/*
 * Serves purchase-order retrieval web-service requests. mapWebSrvObjectToPersistentObject turns a
 * PurchaseOrderRequest into skeletal PurchaseOrderHeader objects and stores the request's approval
 * date in dateApproval. processPurchaseOrder then checks the header, replays a recent successful
 * answer from the web-service log, or validates the orders and serializes the inherited poResult
 * list through JAXB into PurchaseOrderResponse XML. The mapping call must come first on the same
 * instance, because processing reads dateApproval; the prototype scope gives each lookup its own
 * instance, so that field is not shared between requests. Requests that pass validation, or that
 * throw ABSWebServiceException, are recorded in the web-service log before the XML is returned.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.purchaseorderrequest.PurchaseOrderRequest;
import obvatia.webservice.generated.xmlbindings.purchaseorderresponse.DateTimestamp;
import obvatia.webservice.generated.xmlbindings.purchaseorderresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.purchaseorderresponse.PurchaseOrderResponse;
import obvatia.webservice.generated.xmlbindings.purchaseorderresponse.PurchaseOrderType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceBOSPurchaseOrder extends InterfaceBOSWebSrv {


    /**
     * Static, so one loader is shared by every instance; the static getSystemUserProfile uses it
     * to fill a SysUserProfile by ID.
     */
    private static IPDSysUserProfile pdSysUserProfile ;
    /**
     * Shared loader that loads each PurchaseOrderLine's data into the object before its fields are
     * copied into the response.
     */
    private static IPDPurchaseOrderLine pdPurchaseOrderLine ;
    /**
     * Approval date from the incoming request, set by mapWebSrvObjectToPersistentObject and passed
     * to getErrorCodePurchaseOrder; it stays null when the request carries no approval date.
     */
    protected Date dateApproval;

    /**
     * Builds one PurchaseOrderType per PurchaseOrderHeader in the list, with the order's lines
     * nested inside, and marshals the whole PurchaseOrderResponse to XML. Any exception along the
     * way rolls back the current transaction and is logged, and the method then returns the XML of
     * an empty response instead of propagating the exception.
     */
    private String convertPurchaseOrderToXML(Session session, ArrayList purchaseOrderList) throws JAXBException, FileNotFoundException, IOException{
        try {
            // The JAXB context path is the package name of the generated response classes.
            String jaxbContext = obvatia.webservice.generated.xmlbindings.purchaseorderresponse.PurchaseOrderResponse.class.getPackage().getName();
            ObjectFactory objFactory = new ObjectFactory();
            
            PurchaseOrderResponse poResponse = objFactory.createPurchaseOrderResponse();
            
            Iterator itList = purchaseOrderList.iterator();
            
            while(itList.hasNext()){
                
                PurchaseOrderHeader poH = (PurchaseOrderHeader )itList.next();
                
                PurchaseOrderType poType = objFactory.createPurchaseOrderType();
            
                poType.setBusinessUnitCode(poH.getBusinessUnit().getCode());
                poType.setPurchaseOrderNumber(poH.getPurchaseOrderNumber());
                // Priority is sent as 1 for every order, whatever the header holds.
                poType.setOrderPriority(BigInteger.valueOf(1));
                
                // Supplier name and number are left unset when the order has no supplier.
                if(poH.getSupplier() != null){
                    poType.setSupplierName(poH.getSupplier().getName());
                    poType.setSupplierNumber((long) poH.getSupplier().getSupplierNumber());
                }
                if(poH.getStockRoom() != null){
                    poType.setStockroomCode(poH.getStockRoom().getCode());
                    poType.setStockroomDescription(poH.getStockRoom().getName());
                    // The buyer code comes from the stock room's supplier links, matched on the
                    // order's supplier ID, so it needs both a stock room and a supplier.
                    ArrayList supplierList = poH.getStockRoom().getAllSuppliers();
                    if(poH.getSupplier() != null){
                        poType.setBuyerCode(getBuyerCode(supplierList, poH.getSupplier().getID()));
                    }
                    if(poH.getStockRoom().getDeliveryAddress()!= null){
                        poType.setDeliveryStreet(poH.getStockRoom().getDeliveryAddress().getStreet());
                        poType.setDeliveryCity(poH.getStockRoom().getDeliveryAddress().getCity());
                        // A missing zip code is sent as an empty string, while street and city are
                        // passed through as they are.
                        poType.setDeliveryZipcode(
                                poH.getStockRoom().getDeliveryAddress().getZipCode()!= null ?  
                                poH.getStockRoom().getDeliveryAddress().getZipCode() : "" );
                    }
                    
                }
                // Each null date becomes a null DateTimestamp, so that date field stays unset in
                // the response.
                poType.setOrderDate(getDateTimeStamp(poH.getOrderDate()));
                poType.setRequestedDate(getDateTimeStamp(poH.getRequestedDate()));
                poType.setApprovalDate(getDateTimeStamp(poH.getApprovalDate()));
                poType.setConfirmedDate(getDateTimeStamp(poH.getConfirmDate()));
                poType.setCancelledDate(getDateTimeStamp(poH.getCancelDate()));
                
                // User IDs of zero or below, and users that fail to load, give null, which leaves
                // the matching user name unset.
                SysUserProfile u =  getSystemUserProfile(poH.getCancelUser_id());
                if(u != null){
                  poType.setCancelledUserName(u.getName());
                }
                u =  getSystemUserProfile(poH.getConfirmedUser_id());
                if(u != null){
                  poType.setConfirmedUserName(u.getName());
                }
                u =  getSystemUserProfile(poH.getApprovalUser_id());
                if(u != null){
                  poType.setApprovalUserName(u.getName());
                }                
                poType.setStatusCode(poH.getStatus().getCode());
                // The status description is taken in the session's current language.
                poType.setStatusDescription(poH.getStatus().getDescription(session.getCurrentLanguage()).getDescription());
                poType.setFirstReceivingDate(getDateTimeStamp(poH.getFirstReceivingDate()));
                poType.setLastReceivingDate(getDateTimeStamp(poH.getLastReceivingDate()));
                // Origin and type go through their string form to build BigInteger values.
                poType.setOrigin(new BigInteger(String.valueOf(poH.getOrigin())));
                poType.setPurchaseOrderType(new BigInteger(String.valueOf(poH.getPurchaseorderType())));
                poType.setRemark(poH.getRemark());
                if(poH.getCurrency() != null){
                    poType.setCurrencyCode(poH.getCurrency().getCode());
                }
                // Orders without lines produce a PurchaseOrderType with an empty line list.
                ArrayList listPOH = poH.getAllPurchaseOrderLines();
                if(listPOH!= null && listPOH.size() > 0){
                    
                    Iterator it = listPOH.iterator();
                    
                    while(it.hasNext()){
                        PurchaseOrderLine pol = (PurchaseOrderLine)it.next();
                        // Loads the line's stored data into pol before its product, size and
                        // quantities are read below.
                        pdPurchaseOrderLine.load(pol);
                        
                        PurchaseOrderType.PurchaseOrderLine poTypeLine = objFactory.createPurchaseOrderTypePurchaseOrderLine();
                        
                        poTypeLine.setProductCode(pol.getProduct().getCode());
                        // Descriptions in the current language are optional; without one the
                        // description stays unset, while the product and size codes are read in
                        // every case.
                        if(pol.getProduct().getDescription(session.getCurrentLanguage())!= null)
                            poTypeLine.setProductDescription(pol.getProduct().getDescription(session.getCurrentLanguage()).getDescription());
                        poTypeLine.setSupplierProductCode(pol.getSupplierProductCode());
                        poTypeLine.setSizeCode(pol.getSizeDefinition().getCode());
                        if(pol.getSizeDefinition().getDescription(session.getCurrentLanguage())!= null)
                            poTypeLine.setSizeDescription(pol.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription());
                        poTypeLine.setSupplierSizeCode(pol.getSupplierSizeCode());
                        // Quantities pass through String to become BigInteger; for example, 12
                        // becomes "12" and then BigInteger 12.
                        poTypeLine.setQuantityOrdered(new BigInteger(String.valueOf(pol.getQuantityOrdered()) ));
                        poTypeLine.setQuantityReceived(new BigInteger(String.valueOf(pol.getQuantityReceived() )));
                        poTypeLine.setQuantityCancelled(new BigInteger(String.valueOf(pol.getQuantityCancelled())));
                        poTypeLine.setQuantityConfirmed(new BigInteger(String.valueOf(pol.getQuantityConfirmed())));
                        // The price is narrowed to float to fit the response type.
                        poTypeLine.setPurchasePrice((float)pol.getPurchasePrice());
                        poTypeLine.setUniqueItem(pol.isUniqueitem());
                        poTypeLine.setRemark(pol.getRemark());
                        poType.getPurchaseOrderLine().add(poTypeLine );
                    
                    }
                    
                }
                
                poResponse.getPurchaseOrder().add(poType);
            }
            String convertedToXML = WebServiceProcess.convertObjectToXML(jaxbContext, poResponse);
            return convertedToXML;            
        }
        catch(Exception ex){
            // A failed rollback is swallowed so that the original exception is still logged and an
            // empty response is still returned.
            try{
                Transaction.rollback();
            }
            catch(ServerArchipelException sex){}
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Error on covert the response !"+"error : "+ex.getMessage());
            return convertNULLToXML();
        }
    }
    
    /**
     * Returns null for non-positive IDs without calling the loader, and null after logging when
     * loading throws; for example, a header with cancel user 0 gets no cancelled user name.
     */
    private static SysUserProfile getSystemUserProfile(long userID){
        
        if (userID<=0){
            return null;
        }
        
        try{
            SysUserProfile user = new SysUserProfile(userID);
            pdSysUserProfile.load(user);
            
        return user;
        }
        catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
            return null;
        }
        
        
    }
    
    
    /**
     * Marshals a PurchaseOrderResponse that holds no purchase orders; it is the reply for rejected
     * or failed requests.
     */
    public static String convertNULLToXML() throws JAXBException, FileNotFoundException, IOException{
            
            String jaxbContext = obvatia.webservice.generated.xmlbindings.purchaseorderresponse.PurchaseOrderResponse.class.getPackage().getName();
            ObjectFactory objFactory = new ObjectFactory();
            
            PurchaseOrderResponse poResponse = objFactory.createPurchaseOrderResponse();
                        
            
            
        String convertedToXML = WebServiceProcess.convertObjectToXML(jaxbContext, poResponse);
        return convertedToXML;            
    }
    
    /**
     * Converts a date to a DateTimestamp: day, month and year come from ABSUtil, and hours,
     * minutes, seconds and milliseconds are fixed at zero, so any time of day is dropped. Null
     * input, or a failure during conversion, gives null after logging.
     */
    private static DateTimestamp getDateTimeStamp(Date datePOH){
       try{
           if( datePOH == null)
           {
             return null;
           }
           
           ObjectFactory objFactory = new ObjectFactory();
           DateTimestamp dateTime = objFactory.createDateTimestamp();
           dateTime.setMilliseconds(new BigInteger("0"));
           dateTime.setMinutes(new BigInteger("0"));
           dateTime.setSeconds(new BigInteger("0"));
           dateTime.setHours(new BigInteger("0"));
           dateTime.setDay(new BigInteger(String.valueOf(ABSUtil.getDayOfMonth(datePOH))));
           dateTime.setMonth(new BigInteger(String.valueOf(ABSUtil.getMonthNumber(datePOH))));
           dateTime.setYear(new BigInteger(String.valueOf(ABSUtil.getYearNumber(datePOH))));
           return dateTime;    
       }
       catch(Exception ex){
           ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
           return null;
           }           
    }
    
    /**
     * Linear search of the stock room's supplier links for the first link whose supplier ID
     * matches. Returns that link's buyer code, or an empty string when the list is null, is empty
     * or has no match.
     */
    private static String getBuyerCode(ArrayList supplierList, long supplierID){
    
      if (supplierList != null && supplierList.size() > 0){
       Iterator it = supplierList.iterator();     
       while (it.hasNext()){
       StockRoomSupplier srs = (StockRoomSupplier)it.next();
       if(srs.getSupplier().getID() == supplierID)
       {
        return srs.getBuyercode();
       }
      }
    }    
     return "";
   }
    
    
    /**
     * Handles one Retrieve request and returns the response XML; the response code and message go
     * into the inherited msgResponse, not into the return value. The outer catch turns any other
     * exception into a log entry and returns whatever response was built so far, which is an empty
     * string if none was built.
     */
    @AbsTransactional(doCommit=true)
    public String processPurchaseOrder(Session session, ArrayList poList, ABSServiceHeader header){
      
        String returnCode ="";
        String codeError = "";
        String response ="";
        String codeAdditional= "";
        WebServiceLog wsLog;    
              
       try{
        try{
          
          returnCode = "OK";
          initializeWebServiceForUsage(hasWS_PURCHASEORDER, "WS_PURCHASEORDER");
          // Only Retrieve transactions are accepted; any other type gets ABS006 and an empty
          // response, returned before a web-service log record is written.
          if (!header.getTransactionType().equals("Retrieve")){
              codeError = "ABS006";
              msgResponse.setMessageID(header.getMessageID());
              msgResponse.setResponseCode("ERROR");
              msgResponse.setCode(codeError);
              msgResponse.setMessage(ErrorMessages.getInstance().getMessage(codeError));
              return  convertNULLToXML();          
      
          }
          
          wsLog = null;
          
          //Call the method where we validate if Record can be Processed
          wsLog = pdWebServiceLog.getWebSrvLog(header.getMessageID(), header.getApplication()); 
            
            Date today = new Date(System.currentTimeMillis());
            // Replay: if the same message ID and application were answered OK for the same
            // function, and getDaysBetween of today and the stored request time is at most 1, the
            // stored response data is returned as it is, without reprocessing or a new log record.
            if (  wsLog != null && 
                  wsLog.getReturnCode().equals("OK") &&
                  wsLog.getFunction().equalsIgnoreCase(header.getFunction()) &&
                  ABSUtil.getDaysBetween(today,new Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
                 
               returnCode = "OK";
               msgResponse.setMessageID(header.getMessageID());
               msgResponse.setResponseCode(wsLog.getReturnCode()+" - "+"Record already processed");
               msgResponse.setCode(wsLog.getCode());
               msgResponse.setMessage("Record already processed by "+wsLog.getFunction()+" request, at date: "+
                                       dateTimeFormat.format(wsLog.getRequestTimestamp()));
               response = wsLog.getData() != null ? wsLog.getData().toString() : "";
               return response;
              
            }
          	// Validates poList together with dateApproval, so mapWebSrvObjectToPersistentObject
          	// must have run on this instance first for the approval date to be taken into account.
          	codeError = getErrorCodePurchaseOrder(poList,session,dateApproval,false);
            
            // An invalid code sets the error response and clears sdResult, then returns empty XML
            // without writing a log record.
            if(!isValidRequest(codeError, "")){
              
              setMessageResponse(header,codeError,"");
              sdResult = null;
              return  convertNULLToXML();
            }
            
            
            msgResponse.setMessageID(header.getMessageID());
            msgResponse.setResponseCode(returnCode);
            msgResponse.setCode(codeError);
            if(returnCode.equals("ERROR")){
              msgResponse.setMessage(ErrorMessages.getInstance().getMessage(codeError));
            }
            
            if(isValidRequest(codeError, "")){
                // Serializes the inherited poResult, not poList, into the response.
                response = convertPurchaseOrderToXML(session,poResult);
            }
            else{
                response = convertNULLToXML();
            }
        }
        catch(ABSWebServiceException webEx){
            // The exception message carries the error code, which is looked up in ErrorMessages
            // and followed by the additional detail.
            codeError = webEx.getMessage();
            codeAdditional = webEx.getAditionalErrorMessage();
            returnCode = "ERROR";
              
            msgResponse.setMessageID(header.getMessageID());
            msgResponse.setResponseCode("ERROR");
            msgResponse.setCode(codeError);  ;
            msgResponse.setMessage(ErrorMessages.getInstance().getMessage(codeError)+ ""+codeAdditional);
        }
        try{
          // Records the outcome together with the response XML; if storing the log fails, that
          // failure is only logged and the response is still returned.
          isProcessedWebServiceLog(header.getMessageID(), header.getTransactionType(), 
                                   header.getFunction(), header.getApplication(), 
                                   header.getCustomer(), header.getWebuser(), returnCode,
                                   codeError, ErrorMessages.getInstance().getMessage(codeError), 
                                   response, null, codeAdditional);
          return response;
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Error when store/create web service log record!");
            return response;
        }
        
       }
       catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Error on process product function!"+"error : "+ex.getMessage());
            return response;
        }
    }
    
     /**
      * Builds one PurchaseOrderHeader per purchase order in the request, holding only a new
      * BusinessUnit with the requested code and the order number; no other field of each order is
      * copied. Returns null for null input and an empty list for any object that is not a
      * PurchaseOrderRequest.
      */
     public ArrayList mapWebSrvObjectToPersistentObject(Object webSrvObject) {
       
        if(webSrvObject == null){
        
         return null;
        }
        
        ArrayList poList = new ArrayList();
                
        if(webSrvObject instanceof PurchaseOrderRequest){
            PurchaseOrderRequest poWebSrv = (PurchaseOrderRequest)webSrvObject;
            // Missing time parts of the approval date default to zero
            if(poWebSrv.getApprovalDate()!= null){
            
                // The defaults are written back into the request object itself before the date is
                // built.
                if(poWebSrv.getApprovalDate().getMilliseconds() == null)poWebSrv.getApprovalDate().setMilliseconds(new BigInteger("0"));
                if(poWebSrv.getApprovalDate().getSeconds() == null)poWebSrv.getApprovalDate().setSeconds(new BigInteger("0"));
                if(poWebSrv.getApprovalDate().getMinutes() == null)poWebSrv.getApprovalDate().setMinutes(new BigInteger("0"));
                if(poWebSrv.getApprovalDate().getHours() == null)poWebSrv.getApprovalDate().setHours(new BigInteger("0"));
                // The approval date is assembled from the request parts; a request that gives only
                // year, month and day yields midnight of that day.
                dateApproval = ABSUtil.getDate(poWebSrv.getApprovalDate().getYear().intValue(),
                                               poWebSrv.getApprovalDate().getMonth().intValue(),
                                               poWebSrv.getApprovalDate().getDay().intValue(),
                                               poWebSrv.getApprovalDate().getHours().intValue(),
                                               poWebSrv.getApprovalDate().getMinutes().intValue(),
                                               poWebSrv.getApprovalDate().getSeconds().intValue(),
                                               poWebSrv.getApprovalDate().getMilliseconds().intValue());
            }
            List poTypeListWS = poWebSrv.getPurchaseOrder();
            Iterator iterator = poTypeListWS.iterator();
            while(iterator.hasNext()) {
                obvatia.webservice.generated.xmlbindings.purchaseorderrequest.PurchaseOrderType poTypeWS = (obvatia.webservice.generated.xmlbindings.purchaseorderrequest.PurchaseOrderType)iterator.next();
                PurchaseOrderHeader po = new PurchaseOrderHeader();
                
                BusinessUnit bu = new BusinessUnit();
                    bu.setCode(poTypeWS.getBusinessUnitCode());
                po.setBusinessUnit(bu);
                po.setPurchaseOrderNumber(poTypeWS.getPurchaseOrderNumber());
                
                
                poList.add(po);
            }
        }
        else
        {
            return poList;
        }
        return poList;
    } 
}
