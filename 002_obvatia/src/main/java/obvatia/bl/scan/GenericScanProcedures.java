package obvatia.bl.scan;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerTempAssignment;
import obvatia.dal.scan.IPDDeliveryLoad;
import obvatia.dal.scan.IPDDeliveryLoadDetail;
import obvatia.dal.scan.IPDDeliveryLoadDetailScan;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemLoss;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Base of the scan processes: the persistence delegates every scan process works with, the
 * plant process the scan runs in (null when a user scans in a session) and the look-ups of
 * statuses and automatic flags in the plant of the scan.
 */
public abstract class GenericScanProcedures extends GenericService {

	/**
	 * Transient: the delegates are not serialized with the service and are null after
	 * deserialization until set again.
	 */
	protected transient IPDUniqueItem pdUniqueItem;
	protected transient IPDUniqueItemNonPool pdUniqueItemNonPool;
	protected transient IPDUniqueItemLoss pdUniqueItemLoss;
	protected transient IPDScan pdScan;
	protected transient IPDDeliveryScan pdDeliveryScan;
	protected transient IPDDeliveryPoint pdDeliveryPoint;
	protected transient IPDDeliveryLoad pdDeliveryLoad;
	protected transient IPDDeliveryLoadDetail pdDeliveryLoadDetail;
	protected transient IPDDeliveryLoadDetailScan pdDeliveryLoadDetailScan;
	protected transient IPDProductListPerCustomer pdProductListPerCustomer;
	protected transient IPDWearer pdWearer;
	protected transient IPDWearerEmployment pdWearerEmployment;
	protected transient IPDWearerTempAssignment pdWearerTempAssignment;

	/**
	 * Plant process the scans run in; null when a user scans in a session.
	 */
	protected PlantProcess plantProcess;

	/**
	 * Server messages in the language of the session.
	 */
	protected ABSResourceBundle res;

	protected GenericScanProcedures() {
		super();
		// Read once here; this class does not refresh res afterwards.
		res = getResourceBundle();
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}

	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	/**
	 * The plant the scans are done for: the plant of the plant process, else the plant of the
	 * current business unit of the session; null when there is neither.
	 */
	protected Plant getPlant() {
		// The plant process comes first, so a process scans for its own plant even when a session
		// exists.
		if (plantProcess != null) {
			return plantProcess.getPlant();
		}
		// A session without a current business unit gives null, not an exception.
		if (getSession() != null && getSession().getCurrentBusinessUnit() != null) {
			return getSession().getCurrentBusinessUnit().getPlant();
		}
		return null;
	}

	/**
	 * Locale of the session, the default locale in a plant process.
	 */
	protected Locale getLocale() {
		// Plant processes run without a session and fall back to the default locale of the JVM.
		return getSession() == null ? Locale.getDefault() : getSession().getLocale();
	}

	/**
	 * Status of a unique item (status type "UI") with the given code, for example "20" for in
	 * circulation; it carries its code, which the scan procedures compare.
	 */
	public Status getStatus(String statusCode) throws ServerArchipelException {
		Status status = new Status(AppServer.getInstance().getStatusID("UI", statusCode, getLocale()), statusCode);
		// The type is set after construction; the constructor called here gets only the ID and the
		// code.
		status.setStatusType("UI");
		return status;
	}

	/**
	 * The flag set up for the automatic flag type (1 to 32) in the plant of the scan, else the
	 * general one; null when no flag is set up for the type or the flags cannot be read (the
	 * error is logged).
	 */
	public Flag getAutomaticFlag(int autoFlagType) {
		Plant plant = getPlant();
		try {
			// Without a plant, -1 is passed in place of a plant ID.
			return AppServer.getInstance().getAutoFlag(autoFlagType, plant == null ? -1L : plant.getID());
		} catch (ServerArchipelException e) {
			// A read error becomes null, so callers cannot tell it from a type with no flag set
			// up.
			logger.error("Unable to read the automatic flag of type " + autoFlagType, e);
			return null;
		}
	}

	/**
	 * Writes a line to the log file of a plant process; does nothing without a log.
	 */
	protected void writeToLog(OutputStreamWriter log, String line) {
		if (log == null) {
			return;
		}
		try {
			log.write(line);
			log.write(System.lineSeparator());
			// Flushed per line, so the log holds every line written before the process stops.
			log.flush();
		} catch (IOException e) {
			// Only logged, so a log that cannot be written does not stop the scan.
			logger.error("Unable to write to the log: " + line, e);
		}
	}
}
