/*
 * Declares the persistence operations for temporary delivery stops, typed through IPDPOChild.
 * getOverlappingTemporaryDelStops returns a raw ArrayList of ids, the same shape that
 * removeOverlappingTempStops and updateOverlappingTempDelStops accept. One lookup can therefore
 * feed either removal or a move to new start and end dates. The three WS methods each take a whole
 * TemporaryDeliveryStop rather than ids.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDTemporaryDeliveryStop extends IPDPOChild<TemporaryDeliveryStop> {

    /**
     * Uses the same customer, product, size, fmId and distribution point keys as
     * hasTempDelStopForRent, but over a start-to-end range rather than one arrival date.
     */
    ArrayList allDatesForTemporaryDeliveryStopForRent(long customerId, long productId, long sizeId, long fmId, long distributionPointId, Date start, Date end
    ) throws ServerArchipelException;

    /**
     * Returns the ids of the dated stops of the customer's product that overlap the period.
     */
    public ArrayList getOverlappingTemporaryDelStops(long customerId, long productId,
            long sizeId, long fmId, Date startDate, Date endDate)
            throws ServerArchipelException;

    void removeOverlappingTempStops(ArrayList overlappingTempDelStopsId) throws ServerArchipelException;

    public void updateOverlappingTempDelStops(ArrayList overlappingTempDelStopsId,
                                              Date sdlStartDate, Date sdlEndDate) throws ServerArchipelException;

    public void createAutomaticTemporaryStopForCustomer(long customerId,Date dateActive , boolean doCommit)
            throws ServerArchipelException;
    /**
     * This overload adds plantId before customerId. Both are long, so swapping them still
     * compiles.
     */
    public void createAutomaticTemporaryStopForCustomer(long plantId, long customerId,Date dateActive,
            boolean doCommit) throws ServerArchipelException;

    public boolean hasTempDelStopForRent(long customerId,
             long productId, long sizeId,
            long fmId, long distributionPointId,
            Date arrivalDate) throws ServerArchipelException;


    public TemporaryDeliveryStop getTemporaryDeliveryStopForWS(TemporaryDeliveryStop tempDelStop) throws ServerArchipelException;

    public void removeWS (TemporaryDeliveryStop tempDelStop) throws ServerArchipelException;

    public void storeWS (TemporaryDeliveryStop tempDelStop) throws ServerArchipelException;

    boolean hasTemporaryDeliveryStop(long productId, long customerRentId, long customerId, long processingMethodId, Date date) throws ServerArchipelException;

    void processReceiveIncidentalInventory(final String ipdCompleteNumber, long rentId, Date applyDate, int amount, int rentPrice, long plantId, long userId) throws ServerArchipelException;
}
