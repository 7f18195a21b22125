package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.loadbalancer.LoadBalancerMgr;

import java.sql.Timestamp;

/**
 * Thread of the master that checks, every interval, that each process handed to a server still
 * shows signs of life, and restarts the ones that do not (see
 * LoadBalancerService.monitorSlaveForProcessExecution).
 */
public class MonitorSlaveForProcessExecution implements Runnable, IStoppableThread {

    /** the "never seen" access time of a process */
    public static final Timestamp MIN_TIMESTAMP = new Timestamp(0L);

    /**
     * 60 s between checks, twice the 30 s check interval of the load balancers.
     */
    public static final long INTERVAL_MILLIS = 60000L;

    private final IMasterAppServer loadBalancerMaster;
    private final Object monitor = new Object();
    private volatile boolean shouldStop = false;

    public MonitorSlaveForProcessExecution(IMasterAppServer loadBalancerMaster) {
        this.loadBalancerMaster = loadBalancerMaster;
    }

    @Override
    public void run() {
        while (!shouldStop) {
            try {
                Main.getBean(LoadBalancerMgr.class).monitorSlaveForProcessExecution(loadBalancerMaster, this);
            } catch (Exception e) {
                loadBalancerMaster.log(e, "Monitoring of the process executions failed");
            }
            synchronized (monitor) {
                // The flag is checked under the same lock setShouldStop notifies on, so a stop
                // between the check and the wait is not missed.
                if (!shouldStop) {
                    try {
                        // Returns early when notified, so a stop is seen without waiting out the
                        // full interval.
                        monitor.wait(INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    public boolean isShouldStop() {
        return shouldStop;
    }

    public void setShouldStop(boolean shouldStop) {
        // Wakes the waiting thread. A check already running finishes first.
        synchronized (monitor) {
            this.shouldStop = shouldStop;
            monitor.notifyAll();
        }
    }
}
