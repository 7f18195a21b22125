package obvatia.loadbalancer;

/**
 * A worker loop that checks between its steps whether it was asked to stop.
 */
public interface IStoppableThread {

    boolean isShouldStop();

    /**
     * Only a request; the loop ends at its next check between steps.
     */
    void setShouldStop(boolean shouldStop);
}
