/*
 * Finds the IDs of a plant's routes that match a fixed route number, a settlement status and a
 * driving-date condition against today, and runs completeSettlement on each one. First it asks the
 * server manager whether the plant has the BLUEMARTINI module, and it passes that answer to every
 * settlement call. Progress goes through a server-side callback thread registered with the
 * server's callback manager, and through a logging proxy on the same callback object. A failure on
 * one route is recorded only as a message, and the loop goes on. endProcess is called once, after
 * all IDs are done.
 */
package obvatia.bl.customer;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.IProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class SettleWebCatalogRoutesProcessing implements MethodObject {

    /**
     * Taken once, when the prototype bean is created, and used only to end the progress proxy.
     */
    private Session session = AppServer.getCurrentSession();
    /**
     * Stays false unless the module check below succeeds and returns 0.
     */
    boolean hasBlueMartiniModule = false;

    private IPDRouteControl pdRouteControl;

    public SettleWebCatalogRoutesProcessing() {
    }

    public void runProcess(PlantProcess plantProcess) throws Exception {

        // 1) Check if Module BLUEMARTINI is installed
        try {
            // A return value of 0 from hasModule means true here. For example, 0 gives true and
            // any other value gives false.
            hasBlueMartiniModule = 0 == ServerMgr.getInstance().hasModule(plantProcess.getPlant().getCode(), "BLUEMARTINI") ? true : false;
        } catch (Exception e) {
            // A failed check is handled and processing goes on, with the flag left at its previous
            // value.
            ExceptionHandlerServer.handle(e);
        }

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plant", 1, plantProcess.getPlant().getID(), 9);
        sc.addCondition("routenr", 1, Long.valueOf(1000L), 9);
        sc.addCondition("settlementstatus", 1, Long.valueOf(1L), 9);
        // Today's date at the moment runProcess starts, as a java.sql.Date, so the driving-date
        // condition uses that one instant.
        Date currDate = new Date(Calendar.getInstance().getTime().getTime());
        sc.addCondition("drivingDate", 6, currDate, 9);

        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main
                .getBean(SettlementAndSoilCountProcessing.class);

        // A null result skips all settlement work, including the callback thread and the proxy.
        ArrayList ids = pdRouteControl.getCollectionForSettleWebCatalogRoutes(sc);
        if (ids != null) {
            Iterator it = ids.iterator();
            long rcID = -1;
            CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
            // The thread gets a listener that does nothing, the flag false and the server's
            // callback manager, so progress is carried only by callbackObj.
            CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new MyDummyProgressListener(),
                    callbackObj, false, ServerMgr.getInstance().getCallbackManager());
            callbackThreadServer.start();
            ProxyCallbackProgressListenerWithLogger proxyPL = null;
            // The proxy reports to callbackObj and logs to the plant process's log job under
            // "CompleteSettlement".
            proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
                    "CompleteSettlement", true);
            proxyPL.startProcess();
            while (it.hasNext()) {
                // The element is cast to Long outside the try, so an element of another type ends
                // runProcess without calling endProcess.
                rcID = ((Long) it.next()).longValue();

                try {
                    // Each route is settled on its own. An exception is turned into an "Error: "
                    // message and the plant process status is not changed.
                    settlementAndSoilCountProcessing.completeSettlement(proxyPL, rcID, hasBlueMartiniModule);
                } catch (Exception e) {
                    proxyPL.setMessage("Error: " + e.getMessage());
                }
            }
            proxyPL.endProcess(session);
        }
    }

    /**
     * Every method is empty or returns false or null.
     */
    public static class MyDummyProgressListener implements IProgressListener {

        public void startProcess() {
        }

        public void endProcess() {
        }

        public void setNoOfUnitsBar(int numberOfUnits) {
        }

        public void setNoOfSubunitsBar(int numberOfSubunits) {
        }

        @Override
        public boolean isProcessCancelled() {
            return false;
        }

        @Override
        public boolean isProcessStarted() {
            return false;
        }

        @Override
        public boolean isProcessEnded() {
            return false;
        }

        @Override
        public void setCurrentNoOfUnitsBar(int amountDone) {
        }

        @Override
        public void setCurrentNoOfSubunitsBar(int amountDone) {
        }

        @Override
        public void appendMessagesToWindow(ArrayList messages) {
        }

        @Override
        public void setProcessedObjects(ArrayList processedObjects) {
        }

        public void setCallbackObject(CallbackObject callbackObject) {
        }

        public CallbackObject getCallbackObject() {
            return null;
        }
    }
}
