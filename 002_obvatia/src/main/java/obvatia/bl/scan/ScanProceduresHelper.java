package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scan settings and flag look-ups the web service scans (packing assistant) need before they
 * hand an item to the scan processes.
 */
@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

	private transient IPDFlag pdFlag;
	private transient IPDUniqueItemFlag pdUniqueItemFlag;

	/** 'I': washes are counted at inscan, 'O': at outscan. */
	private char countWashesAt = 'I';
	private int outscanAllowHourInterval;

	/**
	 * Reads the scan settings of the plant of the plant process (null: of the session). A
	 * setting that cannot be read keeps its default and the error is logged.
	 */
	public void initialize(PlantProcess plantProcess) throws ServerArchipelException {
		// Set before getPlant, so the settings are read for the plant of this process (null: of
		// the session).
		this.plantProcess = plantProcess;
		Plant plant = getPlant();
		try {
			// Each setting is read in its own try, so one that cannot be read does not stop the
			// next. On a failure the field keeps its value so far: 'I' on a new instance, the
			// earlier plant's value after a second initialize.
			countWashesAt = AppServer.getInstance().getCharSettingValue(plant, "COUNTWASHESAT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " COUNTWASHESAT");
		}
		try {
			// Stays 0 when the setting cannot be read on a new instance.
			outscanAllowHourInterval = AppServer.getInstance().getIntSettingValue(plant, "OUTSCANALLOWHOURINTERVAL");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrSystemSetting") + " OUTSCANALLOWHOURINTERVAL");
		}
	}

	public char getCountWashesAt() {
		return countWashesAt;
	}

	public int getOutscanAllowHourInterval() {
		return outscanAllowHourInterval;
	}

	/**
	 * Number of flags on the scanned item that prohibit its delivery, so it has to be treated
	 * before it can go out; 0 when no treatment check is needed.
	 */
	public int treatmentCheckNeeded(UniqueItemScanInfo uniqueItemScanInfo) throws ServerArchipelException {
		// A null list from the load counts as no flags and gives 0. Only flags that prohibit
		// delivery are counted, so an item carrying only other flags also gives 0.
		ArrayList<UniqueItemFlag> flags = pdUniqueItemFlag.loadAll(uniqueItemScanInfo.getId(), false);
		int count = 0;
		if (flags != null) {
			for (UniqueItemFlag flag : flags) {
				if (flag.isProhibitDelivery()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Flags shown on the scan dialog with the given index (2: outscan), without the automatic
	 * flags, in their display order.
	 */
	public ArrayList getShowFlagsPerDialog(int dialogIndex) throws ServerArchipelException {
		// The index is narrowed to short for the look-up.
		return pdFlag.getAllFlagsNoAutomatic((short) dialogIndex, false);
	}
}
