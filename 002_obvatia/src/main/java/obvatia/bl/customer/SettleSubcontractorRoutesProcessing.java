/*
 * Finds the IDs of a plant's routes that match a fixed route number, a settlement status and a
 * driving-date condition against today, and runs completeSettlement on each one in turn. Before
 * the loop it starts a callback thread bound to a shared callback object, and it opens a logging
 * progress proxy on that same object. Every route's settlement reports through that one proxy. A
 * failure on one route is written as a message and sets the plant process status to 3, and the
 * loop then goes on to the next ID. endProcess is called once, after the last route.
 */
package obvatia.bl.customer;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.dal.billing.IPDRouteControl;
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
public class SettleSubcontractorRoutesProcessing implements MethodObject {

    /**
     * Taken once, when the prototype bean is created, and used only when the progress proxy is
     * ended.
     */
    private Session session = AppServer.getCurrentSession();
    private IPDRouteControl pdRouteControl;
    /**
     * Passed unchanged as the third argument of completeSettlement for every route.
     */
    boolean hasContractPO = false;

    public SettleSubcontractorRoutesProcessing() {
    }

    public void runProcess(PlantProcess plantProcess) throws Exception {

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plant", 1, plantProcess.getPlant().getID(), 9);
        sc.addCondition("routenr", 1, Long.valueOf(9000L), 9);
        sc.addCondition("settlementstatus", 1, Long.valueOf(1L), 9);
        // Today's date at the moment runProcess starts, as a java.sql.Date, so the driving-date
        // condition is checked against that single instant.
        Date currDate = new Date(Calendar.getInstance().getTime().getTime());
        sc.addCondition("drivingDate", 6, currDate, 9);

        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main
                .getBean(SettlementAndSoilCountProcessing.class);

        // When the control returns null, nothing else happens: no callback thread is started and
        // the proxy is never started or ended.
        ArrayList ids = pdRouteControl.getCollectionForSettleWebCatalogRoutes(sc);
        if (ids != null) {
            Iterator it = ids.iterator();
            long rcID = -1;
            CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
            // The listener given to the thread does nothing, so all progress data reaches the
            // outside only through callbackObj.
            CallbackThread callbackThread = new CallbackThread(new MyDummyProgressListener(), callbackObj);
            callbackThread.start();
            ProxyCallbackProgressListenerWithLogger proxyPL = null;
            // The proxy writes to callbackObj and also to the plant process's log job under the
            // name "CompleteSettlement".
            proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
                    "CompleteSettlement", true);
            proxyPL.startProcess();
            while (it.hasNext()) {
                // Each element is cast to Long. This cast is outside the try, so an element of
                // another type stops the loop before endProcess is reached.
                rcID = ((Long) it.next()).longValue();

                try {
                    settlementAndSoilCountProcessing.completeSettlement(proxyPL, rcID, hasContractPO);
                } catch (Exception e) {
                    proxyPL.setMessage("Error: " + e.getMessage());
                    if (plantProcess != null) {
                        plantProcess.setStatus(3);
                    }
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
