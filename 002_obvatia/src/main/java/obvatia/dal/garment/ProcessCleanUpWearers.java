/*
 * Scheduled job that cleans up the wearers of one plant in two independent steps. initialize must
 * run first: it stores the PlantProcess and loads the static resource bundle that every log
 * message uses. run writes the log header, reads both day settings, and inactivates the qualifying
 * wearers one by one with a direct update. It then asks pdWearer to delete wearers, counting one
 * as deleted only when it no longer exists afterwards. Both steps are committed together at the
 * end, or rolled back if anything throws, and the log file is ended either way.
 */
package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process 86, clean up wearers of the plant's customers:
 * <ul>
 * <li>active wearers that hold no inventory and were not changed for CLEANUPWEARERSINACTIVATEDAYS
 * days are made inactive as of today;</li>
 * <li>wearers inactive for CLEANUPWEARERSDELETEDAYS days that have no employment left are deleted.</li>
 * </ul>
 * A setting of 0 or less skips its step.
 */
@Service
@Scope("prototype")
public class ProcessCleanUpWearers implements MethodObject {

	/**
	 * This field is static, so it is shared by all instances, and the latest initialize call
	 * decides the bundle they all use.
	 */
	protected static ABSResourceBundle res;

	private static final String CRLF = "\r\n";
	private static final String SPACE = " ";

	private PlantProcess plantProcess;
	private int settingInactivateDays;
	private int settingDeleteDays;
	private int settingLogDestination;

	private IPDWearer pdWearer;

	public void initialize(PlantProcess plantProcess) throws ServerArchipelException {
		this.plantProcess = plantProcess;
		res = ABSResourceBundle.getBundle("ProcessCleanUpWearers_Res");
	}

	public void run() throws Exception {
		ScheduledProcessLogFile log = null;
		// The log gets -1 when the plant process has no job record.
		long absLogProcessJobID = -1;
		Plant plant = plantProcess.getPlant();
		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);
		try {
			AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
			log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
					ABSUtil.getTimestampToString(plantProcess.getLastRun()), absLogProcessJobID, settingLogDestination);
			logHeaderOnlyToASCIIfile(log);

			// A setting that cannot be read becomes 0, which skips its step below instead of
			// stopping the run.
			settingInactivateDays = readDaysSetting(log, plant, "CLEANUPWEARERSINACTIVATEDAYS");
			settingDeleteDays = readDaysSetting(log, plant, "CLEANUPWEARERSDELETEDAYS");

			Date today = new Date(System.currentTimeMillis());

			if (settingInactivateDays > 0) {
				// The cutoff date is today minus the setting; for example, 30 gives the date 30
				// days back. The query decides which wearers qualify, and false here selects the
				// wearers to inactivate.
				Date refDate = ABSUtil.getDatePlusDays(today, -settingInactivateDays);
				log.addMessageLinePlusNewLine(res.getString("msgInactivateWearers") + ":" + SPACE + refDate);
				ArrayList wearerIDs = pdWearer.getAllWearersByDateAndPlantForInactivateOrDelete(refDate, plant.getID(), false);
				int inactivated = 0;
				for (Object id : wearerIDs) {
					// Adding up updated rows means a wearer whose update matches no row adds 0 and
					// is not counted.
					inactivated += inactivateWearer(((Long) id).longValue(), today);
				}
				log.addMessageLinePlusNewLine(res.getString("msgNoOfWearersInactivated") + ":" + SPACE + inactivated);
			} else {
				log.addMessageLinePlusNewLine(res.getString("msgInactivateWearers") + ":" + SPACE + res.getString("msgSkipped"));
			}

			if (settingDeleteDays > 0) {
				Date refDate = ABSUtil.getDatePlusDays(today, -settingDeleteDays);
				log.addMessageLinePlusNewLine(res.getString("msgDeleteWearers") + ":" + SPACE + refDate);
				ArrayList wearerIDs = pdWearer.getAllWearersByDateAndPlantForInactivateOrDelete(refDate, plant.getID(), true);
				int deleted = 0;
				for (Object id : wearerIDs) {
					long wearerID = ((Long) id).longValue();
					// The delete call reports nothing back, so a separate existence check counts a
					// wearer only if it is really gone. A wearer kept, for example because it
					// still has employments, is not counted.
					pdWearer.deleteWearersWithoutEmployments(wearerID);
					if (!wearerExists(wearerID)) {
						deleted++;
					}
				}
				log.addMessageLinePlusNewLine(res.getString("msgNoOfWearersDeleted") + ":" + SPACE + deleted);
			} else {
				log.addMessageLinePlusNewLine(res.getString("msgDeleteWearers") + ":" + SPACE + res.getString("msgSkipped"));
			}

			log.addMessageLine("");
			// A single commit covers both steps, so a failure while deleting also undoes the
			// inactivations.
			Transaction.commit();
		} catch (Exception ex) {
			if (log != null) {
				log.addMessageLine(res.getString("msgError") + ":" + SPACE + ex.getMessage());
			}
			// The work is rolled back before the exception is rethrown, so the caller still sees
			// the failure.
			Transaction.rollback();
			throw ex;
		} finally {
			try {
				if (log != null) {
					log.end();
				}
			} catch (Exception ex) {
				// A failure while ending the log is only logged, so it does not replace an
				// exception already thrown from the try block.
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	/**
	 * Reads a number of days from the plant settings; a missing setting counts as 0 (step skipped)
	 * and is written to the log.
	 */
	private int readDaysSetting(ScheduledProcessLogFile log, Plant plant, String setting) throws ServerArchipelException {
		try {
			return AppServer.getInstance().getIntSettingValue(plant, setting);
		} catch (Exception ex) {
			log.addMessageLine(res.getString("msgErrSetting") + SPACE + setting + ".");
			return 0;
		}
	}

	/**
	 * Makes an active wearer inactive as of the given date; returns the number of rows changed.
	 */
	private int inactivateWearer(long wearerID, Date dateInactive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int count = 0;
		try {
			stmt = con.prepareStatement("UPDATE WEARER SET DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " WHERE WEARER_ID = ? AND DATEINACTIVE = ? ");
			int idx = 1;
			stmt.setDate(idx++, dateInactive);
			stmt.setLong(idx++, plantProcess.getSystemUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, wearerID);
			stmt.setDate(idx++, ABSUtil.getABSMaxDate());
			count = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return count;
	}

	private boolean wearerExists(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// exists starts as true, so when the check fails and the handler returns, the wearer is
		// not counted as deleted.
		boolean exists = true;
		try {
			stmt = con.prepareStatement("SELECT 1 FROM WEARER WHERE WEARER_ID = ?");
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			exists = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return exists;
	}

	private void logHeaderOnlyToASCIIfile(ScheduledProcessLogFile log) throws Exception {
		// Each header line ends with CRLF, and the last call adds a blank line after the header.
		log.addMessageLineOnlyInASCIIfile(res.getString("msgProcess") + CRLF);
		log.addMessageLineOnlyInASCIIfile(res.getString("msgPlant") + ":" + SPACE + plantProcess.getPlant().getCode() + CRLF);
		log.addMessageLineOnlyInASCIIfile(res.getString("msgSystemUser") + ":" + SPACE
				+ AppServer.getInstance().getSysUserName(plantProcess.getSystemUserID()) + CRLF);
		log.addMessageLineOnlyInASCIIfile(CRLF);
	}
}
