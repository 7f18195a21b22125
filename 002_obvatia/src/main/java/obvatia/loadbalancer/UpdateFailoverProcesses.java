/*
 * A prototype-scoped Spring service whose run loop, every 30 seconds until stopped, hands the
 * processes collected by addService to LoadBalancerMgr.updateExecutedFailOverProcesses for the
 * current application server. When the loop ends, all failover processes of that server are
 * removed. addService and removeService create or remove the per-process failover record and edit
 * the shared list under the write lock, while run reads it under the read lock. If no load
 * balancer has been set, errors are logged through ExceptionHandlerServer instead.
 */
package obvatia.loadbalancer;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Classe che aggiorna la tabella sul db relativa ai processi di failover.
 */
@Service
@Scope("prototype")
public class UpdateFailoverProcesses implements IUpdateFailoverProcess, IStoppableThread, Runnable {

  /**
   * Pause between update passes, in milliseconds (30 seconds).
   */
  public static final int WAIT_MILLI_SECONDS = 30000;
  /**
   * Guards executedProcesses: addService and removeService take the write lock, and run takes the
   * read lock.
   */
  protected final ReentrantReadWriteLock executedProcessesLock = new ReentrantReadWriteLock();
  private ArrayList<IPlantProcess> executedProcesses = new ArrayList<>();
  /**
   * run holds this monitor for its whole life, and monitor.wait releases it during each pause;
   * only then can stopUpdate enter and notify.
   */
  private final Object monitor = new Object();
  /**
   * Checked before each pass and before each wait; stopUpdate sets it under the monitor.
   */
  private boolean shouldStop = false;
  private ILoadBalancerAppServer loadBalancer;

  @Override
  public void run() {
    synchronized (monitor) {

      if (loadBalancer != null && loadBalancer.isDebugEnabled()) {
        loadBalancer.debug("UpdateFailoverProcesses-START");
      }

      // Get the ID of the current application server from the registered DB object
      ApplicationServer currentApplicationServer = new ApplicationServer(AppServer.getInstance().getRegisteredDBObject().getID());

      try {
        for (; !shouldStop;) {
          boolean locked = false;
          try {
            // Get the lock so we can read the list of found executed processes
            executedProcessesLock.readLock().lockInterruptibly();
            locked = true;
            // This is the same list, not a copy; holding the read lock for the manager call makes
            // add and remove wait until the pass ends.
            ArrayList<IPlantProcess> localExecutedProcesses = executedProcesses;

            // The first pass runs immediately, before any wait.
            Main.getBean(LoadBalancerMgr.class)
                .updateExecutedFailOverProcesses(currentApplicationServer, this, loadBalancer, localExecutedProcesses);
          } catch (InterruptedException e) {
            // Interrupted while waiting for the lock; the loop ends once stopUpdate sets the shouldStop flag
          } catch (ServerArchipelException ex) {
            if (loadBalancer != null) {
              loadBalancer.log(ex);
            } else {
              ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
          } finally {
            if (locked) {
              executedProcessesLock.readLock().unlock();
            }
          }

          try {
            // If stopUpdate is called during a pass, it blocks on the monitor until wait releases
            // it, then sets the flag and notifies. The wait returns at once and the loop exits.
            if (!shouldStop) {
              monitor.wait(WAIT_MILLI_SECONDS);
            }
          } catch (InterruptedException e) {
            // Interrupted while waiting, so just check the stop flag again
          }
        }
      } finally {
        try {
          // Runs whether the loop exits through the flag or through an unchecked exception, so
          // this server's failover records are cleared either way.
          Main.getBean(LoadBalancerMgr.class).removeAllFailOverProcesses(currentApplicationServer.getID(), loadBalancer);
        } catch (ServerArchipelException e) {
          if (loadBalancer != null) {
            loadBalancer.log(e);
          } else {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
          }
        }
      }

      if (loadBalancer != null && loadBalancer.isDebugEnabled()) {
        loadBalancer.debug("UpdateFailoverProcesses-END");
      }
    }
  }

  @Override
  /**
   * Add the plantProcess to the process queue.
   */
  public void addService(IPlantProcess pp) {
    if (loadBalancer != null && loadBalancer.isDebugEnabled()) {
      loadBalancer.debug("Add process " + pp.getID());
    }

    // Register the process for fail over
    try {
      // The failover record is created outside the lock; if it fails, the error is logged and the
      // process is still added to the list.
      Main.getBean(LoadBalancerMgr.class).createFailOverProcess(pp.getID(), loadBalancer);
    } catch (ServerArchipelException e) {
      if (loadBalancer != null) {
        loadBalancer.log(e);
      } else {
        ExceptionHandlerServer.handleWithLogOnly(e, "");
      }
    }

    try {
      executedProcessesLock.writeLock().lock();

      // Removing and re-adding an equal entry keeps a single copy per process, moved to the end of
      // the list.
      if (executedProcesses.contains(pp)) {
        executedProcesses.remove(pp);
      }
      executedProcesses.add(pp);
    } finally {
      executedProcessesLock.writeLock().unlock();
    }
  }

  @Override
  public void stopUpdate() {
    if (loadBalancer != null && loadBalancer.isDebugEnabled()) {
      loadBalancer.debug("UpdateFailoverProcesses-STOP");
    }

    synchronized (monitor) {
      shouldStop = true;
      monitor.notify();
    }
  }

  @Override
  public void removeService(IPlantProcess pp) {
    if (loadBalancer != null && loadBalancer.isDebugEnabled()) {
      loadBalancer.debug("Remove process " + pp.getID());
    }

    try {
      executedProcessesLock.writeLock().lock();

      executedProcesses.remove(pp);
    } finally {
      executedProcessesLock.writeLock().unlock();
      // Runs after the write lock is released, so the manager call does not delay run's reader.
      Main.getBean(LoadBalancerMgr.class).removeFailOverProcess(pp.getID());
    }
  }

  /**
   * The parameter may be null, which switches logging to ExceptionHandlerServer.
   */
  public void setLoadBalancer(ILoadBalancerAppServer loadBalancerSlave) {
    loadBalancer = loadBalancerSlave;
  }

  @Override
  public boolean isShouldStop() {
    return shouldStop;
  }

  @Override
  public void setShouldStop(boolean shouldStop) {
    // Sets the flag without the monitor or a notify, so a waiting run loop sees it only after its
    // current wait of up to 30 seconds ends.
    this.shouldStop = shouldStop;
  }
}
