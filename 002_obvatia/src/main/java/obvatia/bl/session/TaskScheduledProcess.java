package obvatia.bl.session;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Scheduler task of one plant process: each run executes the process (or hands it to the load
 * balancer) in a session of the server user bound to the plant of the process.
 */
public class TaskScheduledProcess implements Runnable {

    private static final Logger log = Logger.getLogger(TaskScheduledProcess.class);

    private final PlantProcess plantProcess;
    private final ILoadBalancerSlave loadBalancer;
    private final String reference;
    private final String comment;
    /**
     * This is volatile because killExecution reads it from a thread other than the one in run().
     */
    private volatile TaskScheduledProcessExecution currentExecution;

    /** The runs in progress on this server by execution id (the id of their history row). */
    private static final Map<Long, TaskScheduledProcess> RUNNING = new ConcurrentHashMap<Long, TaskScheduledProcess>();

    public TaskScheduledProcess(PlantProcess plantProcess, ILoadBalancerSlave loadBalancer, String reference, String comment) {
        this.plantProcess = plantProcess;
        this.loadBalancer = loadBalancer;
        this.reference = reference;
        this.comment = comment;
    }

    public PlantProcess getPlantProcess() {
        return plantProcess;
    }

    public ILoadBalancerSlave getLoadBalancer() {
        return loadBalancer;
    }

    /**
     * Runs the process once, as a timer run (the schedule checks of TaskScheduledProcessExecution
     * apply and the run computes the next scheduled date). A run that executes on this server is
     * recorded in the plant-process history and shown in the processes tab of the server window;
     * a run the schedule checks skip, or one handed to the load balancer by the master, is not.
     * Errors are logged and never thrown, so the scheduled executor keeps the task for its next run.
     */
    @Override
    public void run() {
        Session session = null;
        PlantProcessHistory history = null;
        // This is taken before the run, so the finally block can tell whether doRun set a new
        // last-run time, the sign the process really executed.
        Timestamp lastRunBefore = plantProcess.getLastRun();
        try {
            // The session for the plant of the process comes first. If it cannot be made, no
            // history is written and the finally block ends nothing.
            session = AppServer.getInstance().createDummySession(plantProcess.getPlant());
            // When the master hands the run to the load balancer, it writes no history here; the
            // chosen server records the run.
            if (!isHandedToLoadBalancer()) {
                history = startHistory(session);
            }
            TaskScheduledProcessExecution execution = new TaskScheduledProcessExecution();
            // This is set before doRun so that a kill arriving during the run reaches this
            // execution.
            currentExecution = execution;
            // A run whose history could not be stored is not registered, so it cannot be killed by
            // execution id.
            if (history != null) {
                RUNNING.put(history.getID(), this);
            }
            execution.doRun(session, plantProcess, loadBalancer, reference, comment, true);
        } catch (Throwable ex) {
            log.error("Scheduled process failed: " + plantProcess, ex);
            // Non-Exception throwables are wrapped because the handler takes an Exception.
            ExceptionHandlerServer.handleWithLogOnly(ex instanceof Exception ? (Exception) ex : new Exception(ex),
                    "Scheduled process failed");
        } finally {
            // This is cleared first, so a late kill finds no execution and does nothing.
            currentExecution = null;
            if (history != null) {
                // The run is unregistered before the history is ended, so a kill by id no longer
                // reaches a finished run.
                RUNNING.remove(history.getID());
                // The run counts as run only when the last-run value is non-null and differs from
                // the one read at the start. An unchanged value means the schedule checks skipped
                // the run.
                boolean ran = plantProcess.getLastRun() != null && !plantProcess.getLastRun().equals(lastRunBefore);
                endHistory(session, history, ran);
            }
        }
    }

    /**
     * True when this server is the master of the new scheduling mechanism: the process then runs
     * on the server the load balancer chooses, which records the run.
     */
    private boolean isHandedToLoadBalancer() {
        return loadBalancer instanceof IMasterAppServer && AppServer.getInstance().isNewSchedulingMechanism();
    }

    /**
     * Stores the history row of the run (status 1, in progress) and adds the run to the server
     * window; null when it cannot be stored (the run goes on without it).
     */
    private PlantProcessHistory startHistory(Session session) {
        try {
            // The nested session wraps only the manager calls and is ended in finally even when
            // storing fails.
            AppServer.startNestedSession(session);
            try {
                PlantProcessHistory history = Main.getBean(ApplicationAccessMgr.class).startPlantProcessHistory(plantProcess, true);
                ServerMgr.getInstance().addPlantProcess(history.getID(), plantProcess.getPlant().getCode(),
                        plantProcess.getProcess().getDescription(), history.getStartTimestamp(), null, history.getStatus());
                return history;
            } finally {
                AppServer.endNestedSession();
            }
        } catch (Exception ex) {
            // The failure is only logged; null lets the run go on without history, unregistered
            // and unkillable by id.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot record the start of plant process " + plantProcess.getID());
            return null;
        }
    }

    /**
     * Ends the history row of the run with the status the run left on the plant process (2 run
     * successfully, 3 failed, 4/5 pre-/post-script failed) and shows it in the server window; a
     * run that did not execute (skipped by the schedule checks) is removed from both.
     */
    private void endHistory(Session session, PlantProcessHistory history, boolean ran) {
        try {
            AppServer.startNestedSession(session);
            try {
                ApplicationAccessMgr mgr = Main.getBean(ApplicationAccessMgr.class);
                if (ran) {
                    // The status is read from the plant process by the manager; the window shows
                    // this server's clock as the end time.
                    int status = mgr.endPlantProcessHistory(history.getID(), plantProcess.getID());
                    ServerMgr.getInstance().updatePlantProcess(history.getID(), new Timestamp(System.currentTimeMillis()), status);
                } else {
                    // A skipped run leaves neither a history row nor a window entry.
                    mgr.removePlantProcessHistory(history.getID());
                    ServerMgr.getInstance().removePlantProcess(history.getID());
                }
            } finally {
                AppServer.endNestedSession();
            }
        } catch (Exception ex) {
            // The failure is only logged, so the finally block of run() never throws.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot record the end of plant process " + plantProcess.getID());
        }
    }

    /**
     * Aborts the run with the execution id shown in the server window, when it runs on this
     * server from its schedule; false when there is no such run.
     */
    public static boolean killExecution(long executionId) {
        // An unknown id, a run handed to the load balancer, or a run without stored history all
        // give false.
        TaskScheduledProcess task = RUNNING.get(executionId);
        if (task == null) {
            return false;
        }
        // The run may end between lookup and kill; the instance method then finds no execution and
        // does nothing.
        task.killExecution();
        return true;
    }

    /**
     * Aborts the execution that is running now, if any.
     */
    public void killExecution() {
        // The field is read once into a local, so the null check and the call see the same
        // execution even if run() clears the field meanwhile.
        TaskScheduledProcessExecution execution = currentExecution;
        if (execution != null) {
            execution.killExecution();
        }
    }
}
