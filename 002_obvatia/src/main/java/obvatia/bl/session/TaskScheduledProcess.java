package obvatia.bl.session;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.loadbalancer.ILoadBalancerSlave;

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
    private volatile TaskScheduledProcessExecution currentExecution;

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
     * Runs the process once. Errors are logged and never thrown, so the scheduled executor keeps
     * the task for its next run.
     */
    @Override
    public void run() {
        try {
            Session session = AppServer.getInstance().createDummySession(plantProcess.getPlant());
            TaskScheduledProcessExecution execution = new TaskScheduledProcessExecution();
            currentExecution = execution;
            execution.doRun(session, plantProcess, loadBalancer, reference, comment, false);
        } catch (Throwable ex) {
            log.error("Scheduled process failed: " + plantProcess, ex);
            ExceptionHandlerServer.handleWithLogOnly(ex instanceof Exception ? (Exception) ex : new Exception(ex),
                    "Scheduled process failed");
        } finally {
            currentExecution = null;
        }
    }

    /**
     * Aborts the execution that is running now, if any.
     */
    public void killExecution() {
        TaskScheduledProcessExecution execution = currentExecution;
        if (execution != null) {
            execution.killExecution();
        }
    }
}
