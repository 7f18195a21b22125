package obvatia.dal.scan;

import obvatia.bl.scan.DeliveryLoadDetailScan;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for the scans of delivery load lines.
 */
public interface IPDDeliveryLoadDetailScan extends IPersistenceDelegate<DeliveryLoadDetailScan> {
}
