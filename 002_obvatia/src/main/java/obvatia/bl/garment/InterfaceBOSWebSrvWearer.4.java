package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.blweb.InterfaceBOSGenericWebSrv;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.bl.webservice.process.ProcessQuitWearer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import javax.xml.bind.JAXBException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope(value = "prototype")
@Service
public class InterfaceBOSWebSrvWearer extends InterfaceBOSGenericWebSrv {

  SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
  
  @AbsTransactional(doCommit = true)
  public String quitWearer(Wearer wearer, String messageID, String function, String application, String strCustomer, String webUser) throws JAXBException,
    ServerArchipelException {
    Flag flag = null;
    Wearer wearerToUpdate = new Wearer();
    String response = "";
    Date curentDate = new java.sql.Date(System.currentTimeMillis());
    String codeError = "", codeAdditional = "";
    String returnCode = "";
    String errorMsg = "";

    boolean doCancelWorkOrders = wearer.isPrevDummyForPool();
    boolean doReleaseLockers = wearer.isDummyForPool();
    ArrayList workOrdersCausingProblems = new ArrayList();
    ArrayList workOrdersNewOrWaitingForApprove = new ArrayList();
    boolean createWebServiceLog = true;

    try {

      returnCode = "OK";

      initializeWebServiceForUsage(hasWS_WEARERS, "WS_WEARERS");

      // ako je idempotentan request za webServiceLog (poruka je prethodno
      // uspesno obradjena)
      // ispisati message poruku, ali uspesno izvrsavanje
      WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(messageID, application);
      Date today = new Date(System.currentTimeMillis());
      // A repeat of a message ID already logged as OK for the same function (case-insensitive)
      // within about one day is answered from the log and nothing is changed. An older or failed
      // log entry lets the request run again.
      if (wsLog != null && wsLog.getReturnCode().equals("OK") && wsLog.getFunction().equalsIgnoreCase(function) && ABSUtil.getDaysBetween(today, new Date(wsLog.getRequestTimestamp().getTime())) <= 1) {
        returnCode = "OK";
        msgResponse.setMessageID(messageID);
        returnCode = wsLog.getReturnCode() + " - " + "Record already processed";
        msgResponse.setResponseCode(returnCode);
        msgResponse.setCode(wsLog.getCode());
        msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request, at date: " + dateTimeFormat.format(wsLog.getRequestTimestamp()));
        
        response = wsLog.getData() != null ? wsLog.getData().toString() : "";
        
        // The early return still passes through finally. There the "OK - Record already processed"
        // code keeps the log from being written a second time.
        return response;
      }

      // **** 1. provera customer-a ****
      try {
        long customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(wearer.getCustomer().getNumber()));
        wearer.getCustomer().setID(customerID);
      } catch (Exception ex) {
        if (levelLog != 2) {
          ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        codeError = "CUS001";
      }
      // customer mora biti aktivan na curentDate
      if (ABSUtil.compareSQLDates(wearer.getCustomer().getDateActive(), curentDate) > 0
          || ABSUtil.compareSQLDates(wearer.getCustomer().getDateInactive(), curentDate) <= 0) {
        // This runs even when the lookup above failed. In that case it can replace CUS001 with
        // CUS002.
        codeError = "CUS002";
      }

      long wearerID = 0;
      // **** 2. provera wearer-a ****
      if (codeError.equals("")) {
        try {
          wearerID = HelperService.getIDByCode("WEARER"
            , "WEARER_ID"
            , 2
            , new String[] {"CUSTOMER_ID", "WEARERNUMBER"}
            , new Object[] {wearer.getCustomer().getID(), Long.valueOf(wearer.getWearerNumber())});
          wearerToUpdate.setID(wearerID);
          pdWearer.load(wearerToUpdate);
          wearerToUpdate.setCustomer(wearer.getCustomer()); // setuje customer-a
          // wearer mora biti aktivan na curentdate
          if (ABSUtil.compareSQLDates(wearerToUpdate.getDateActive(), curentDate) > 0
              || ABSUtil.compareSQLDates(curentDate, wearerToUpdate.getDateInactive()) >= 0) {
            codeError = "WRR019";
          }
        } catch (Exception ex) {
          if (levelLog != 2) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
          }
          codeError = "WRR018"; // Wearer nije
                                    // nadjen u bazi
        }
      }

      //Setuje se datum aktivnosti/neaktivnosti wearer-a
      if (codeError.equals("")) {
          if (wearer.getDateInactive() != null) {
              //Ako je datum prosledjen, i manji je od datuma aktivnosti onda greska
              if (ABSUtil.compareSQLDates(wearer.getDateInactive(), wearerToUpdate.getDateActive()) < 0 ) {
                  codeError = "WRR020";
              } else {
                  wearerToUpdate.setDateInactive(wearer.getDateInactive());
              }                             
          }          
      }
      
      // uzmi auto flag za deaktivaciju (po plant-u trenutne poslovne jedinice)
      if (codeError.equals("")) {
          
          // When there is no session, business unit or plant, -1 is passed as the plant ID.
          flag = AppServer.getInstance().getAutoFlag(8, 
                                                     (session == null || session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null) ? -1 : session.getCurrentBusinessUnit().getPlant().getID());
          
          if(flag == null){
              codeError = "WRR044";
          }
      }

      if (codeError.equals("")) {
        // oslobadjanje ormarica: wearer employment prelazi na delivery point ormarica
        if(doReleaseLockers){
            // Each employment that had a locker is moved to that locker's delivery point, or to
            // the distribution point's delivery point when the locker has none. It is marked 'U'
            // so the update call below saves it.
            for(Iterator it = wearerToUpdate.getWearerEmployments().iterator(); it.hasNext();){
                WearerEmployment we = (WearerEmployment)it.next();
                if(we.getLocker() != null){
                    we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                    we.setLocker(null);
                    we.setDbFlag('U');
                    we.setWearer(wearerToUpdate);
                    if (we.getDeliveryPoint() == null) {
                        we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                    }
                }
            }
        }

        wearerToUpdate.setFlag(flag);
        // The flag start date is the requested inactive date. It can be null when no date was
        // sent.
        wearerToUpdate.setFlagStartDate(wearer.getDateInactive());
        
        garmentService.updateWearerAndLockerOnTrans(wearerToUpdate, false, true, doCancelWorkOrders, true, false);
      }
      // The message is looked up even for an empty code, so success also carries whatever text the
      // empty code maps to.
      errorMsg = ErrorMessages.getInstance().getMessage(codeError);
      if (!codeError.equals("")) {
        returnCode = "ERROR";
      }
      // The commit or rollback is explicit here, on top of the doCommit annotation, so that
      // validation errors that throw nothing still undo changes.
      if (codeError.equals("")) {
        Transaction.commit();
      } else {
        Transaction.rollback();
      }
    } catch (ServerArchipelException | ABSWebServiceException e) {
      Transaction.rollback();
      errorMsg = ABSUtil.substr(e.getMessage(), 1000);
      returnCode = "ERROR";
      if (e instanceof ABSWebServiceException) {
        codeError = "ABS008";
        // For web service exceptions, the detailed and additional messages replace the truncated
        // text from getMessage.
        errorMsg = ((ABSWebServiceException)e).getDetailedErrorMessage() + ((ABSWebServiceException)e).getAditionalErrorMessage();
      } else {
        if (levelLog != 2) {
          ExceptionHandlerServer.handleWithLogOnly(e, "Error quit wearer!");
        }
      }
    } finally {
      ArrayList workOrdersToLog = null;
      if (createWebServiceLog) {
        try {
          // The list is chosen only for success with work-order cancel, or for code WRR040.
          // Otherwise null is converted. Both lists start empty here and nothing in this method
          // adds to them.
          if (codeError.equals("") && doCancelWorkOrders) {
            workOrdersToLog = workOrdersNewOrWaitingForApprove;
          } else if (codeError.equals("WRR040")) {
            workOrdersToLog = workOrdersCausingProblems;
          }
          try {
            // The response is replaced by this XML in every case except the early return for an
            // already processed message.
            response = ProcessQuitWearer.convertWearerToXML(workOrdersToLog);
          } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error when creating data filed for webserviceLog!");
          }
          msgResponse.setMessageID(messageID);
          msgResponse.setResponseCode(returnCode);

          msgResponse.setCode(codeError);
          msgResponse.setMessage(errorMsg);
          
          if (returnCode.indexOf("OK - Record already processed") >= 0) {
              msgResponse.setResponseCode("OK");
              msgResponse.setMessage("Record already processed");
              logger.debug("InterfaceBOSWebSrvWearer.quitWearer " + messageID + "Record already processed");
              
          } else {
              isProcessedWebServiceLog(messageID, "Update", function, application, strCustomer, webUser, returnCode, codeError, errorMsg, response, null
                    , codeAdditional);
          }
        } catch (Exception e) {
          if (levelLog != 2) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error when store/create web service log record!");
          }
        }
      }
    }
    
    return response;
  }

}
