package obvatia.bl.plant;

import obvatia.bl.GenericService;
import obvatia.bl.MyUniformAssistantImage;
import obvatia.bl.PersistentObject;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantImage;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Plant services shared by the managers: storing a plant with its image, storing a business unit
 * with the OR deposit locations, and the locks on the document number sequences of a business unit.
 */
@Service
public class PlantService extends GenericService {

	private static final Logger log = Logger.getLogger(PlantService.class);

	/**
	 * One lock per business unit and sequence name. A number generation holds it from the first
	 * number it takes until its numbers are committed, so that two generations in the same unit do
	 * not interleave their numbers.
	 */
	private static final ConcurrentHashMap<String, ReentrantLock> SEQUENCE_LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

	private IPDPlant pdPlant;
	private IPDPlantImage pdPlantImage;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDUniqueORPack pdUniqueORPack;

	/**
	 * The key joins the unit ID and the sequence name, for example unit 42 and "INVOICE" give
	 * "42|INVOICE". Each pair gets its own lock, and other units are not blocked.
	 */
	private static String getSequenceKey(BusinessUnit businessUnit, String sequenceName) {
		return businessUnit.getID() + "|" + sequenceName;
	}

	private static ReentrantLock getSequenceLock(BusinessUnit businessUnit, String sequenceName) {
		// computeIfAbsent creates at most one lock per key even when threads race, so all callers
		// of a key share the same lock.
		return SEQUENCE_LOCKS.computeIfAbsent(getSequenceKey(businessUnit, sequenceName), k -> new ReentrantLock());
	}

	/**
	 * Takes the lock on a sequence of the business unit, waiting while another generation holds
	 * it. The same thread may take it again; every lock needs its own unlock.
	 */
	public static void lockBUSequence(BusinessUnit businessUnit, String sequenceName) throws ServerArchipelException {
		ReentrantLock lock = getSequenceLock(businessUnit, sequenceName);
		// This check is only for the debug message. The lock can change hands right after it, so
		// the code never relies on the result.
		if (lock.isLocked() && !lock.isHeldByCurrentThread() && log.isDebugEnabled()) {
			log.debug("Waiting for sequence " + sequenceName + " of business unit " + businessUnit.getID());
		}
		// This waits without a time limit, and an interrupt does not end the wait.
		lock.lock();
	}

	/**
	 * Releases the lock on a sequence of the business unit. Nothing happens when the current thread
	 * does not hold it, so it can be called from a finally block also when the lock was not taken.
	 */
	public static void unlockBUSequence(BusinessUnit businessUnit, String sequenceName) throws ServerArchipelException {
		// The plain get never creates a lock, so an unlock for a pair that was never locked does
		// nothing.
		ReentrantLock lock = SEQUENCE_LOCKS.get(getSequenceKey(businessUnit, sequenceName));
		// A lock taken n times by the same thread stays held until it has been released n times.
		if (lock != null && lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	/**
	 * True when a generation in another thread holds the lock on the sequence of the business unit.
	 */
	public static boolean isBUSequenceLocked(BusinessUnit businessUnit, String sequenceName) {
		ReentrantLock lock = SEQUENCE_LOCKS.get(getSequenceKey(businessUnit, sequenceName));
		// The answer can be stale as soon as it is returned. It does not reserve the sequence.
		return lock != null && lock.isLocked() && !lock.isHeldByCurrentThread();
	}

	/**
	 * Stores the plant and, when one is set, its My Uniform Assistant image. The image row is
	 * created when the plant has none yet.
	 */
	public void updatePlant(PersistentObject obj) throws ServerArchipelException {
		// The cast throws ClassCastException for any object that is not a Plant.
		Plant plant = (Plant) obj;
		// The plant is stored first, so a failure here leaves the image untouched.
		pdPlant.store(plant);
		MyUniformAssistantImage image = plant.getMyUniformAssistantImage();
		// An image ID of -1 means the image is not stored.
		if (image != null && image.getID() != -1) {
			try {
				// NoDataFoundException from store means no image row exists yet, so the same image
				// is created instead.
				pdPlantImage.store(image);
			} catch (NoDataFoundException e) {
				pdPlantImage.create(image);
			}
		}
	}

	/**
	 * Stores the business unit. When updateORLocations is set, the OR packs produced by the unit
	 * that lie on the old sterile or non-sterile deposit location are moved to the new location of
	 * the unit.
	 */
	public void updateBusinessUnitAndORDepositLocations(BusinessUnit bu, String oldDepositLocationSterile,
			String oldDepositLocationNonSterile, boolean updateORLocations) throws ServerArchipelException {
		// The unit is stored before the packs are moved, even when updateORLocations is false.
		pdBusinessUnit.store(bu);
		if (!updateORLocations) {
			return;
		}
		// The packs are only moved when the location really changed and packs lie on the old one.
		// Sterile and non-sterile are checked apart, so either one can move alone.
		if (isChanged(oldDepositLocationSterile, bu.getDepositLocationSterile())
				&& pdUniqueORPack.existsORPackOnProducingDepositLocation(bu.getID(), oldDepositLocationSterile, true)) {
			pdUniqueORPack.updateProducingDepositLocationForORPack(bu, oldDepositLocationSterile, true);
		}
		if (isChanged(oldDepositLocationNonSterile, bu.getDepositLocationNonSterile())
				&& pdUniqueORPack.existsORPackOnProducingDepositLocation(bu.getID(), oldDepositLocationNonSterile, false)) {
			pdUniqueORPack.updateProducingDepositLocationForORPack(bu, oldDepositLocationNonSterile, false);
		}
	}

	private static boolean isChanged(String oldValue, String newValue) {
		// Two nulls count as unchanged. A null on either side with a value on the other counts as
		// changed.
		return oldValue == null ? newValue != null : !oldValue.equals(newValue);
	}
}
