package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.plant.Plant;
import obvatia.loadbalancer.IPlantProcess;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A process scheduled for a plant (PLANTPROCESS): which process runs, how often and from when, its
 * pre-, main and post-scripts, its last run and status, and the application server or cluster that
 * runs it.
 */
public class PlantProcess extends PersistentObject implements IPlantProcess {

	private static final long serialVersionUID = 1L;

	private AbsLogProcessJob absLogProcessJob;
	private AppServerCluster appServerCluster;
	private ApplicationServer applicationServer;
	private int frequency;
	private Timestamp lastRun;
	/**
	 * Derived from frequency by setFrequency. Its own setter can store a value that no longer
	 * matches the frequency.
	 */
	private int millisecondsScheduledProcessFrequency;
	private Plant plant;
	private DatabaseScript postScript;
	private DatabaseScript preScript;
	private Process process;
	private ApplicationServer processedByAppSrv;
	private Timestamp scheduledDateTime;
	private DatabaseScript scheduledScript;
	private Time startTime;
	private int status;
	private boolean active;

	public PlantProcess() {
		super();
	}

	public PlantProcess(long id) {
		super(id);
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

	public ApplicationServer getApplicationServer() {
		return applicationServer;
	}

	public void setApplicationServer(ApplicationServer applicationServer) {
		this.applicationServer = applicationServer;
	}

	public int getFrequency() {
		return frequency;
	}

	/**
	 * Sets the frequency and with it the period of the scheduler task
	 * ({@link #getMillisecondsScheduledProcessFrequency()}).
	 */
	public void setFrequency(int frequency) {
		this.frequency = frequency;
		// The cast is exact because the longest period is one day, 86,400,000 ms. For example,
		// frequency 4 gives 10 minutes, which is 600,000 ms.
		this.millisecondsScheduledProcessFrequency = (int) getIntervalMillis();
	}

	public Timestamp getLastRun() {
		return lastRun;
	}

	public void setLastRun(Timestamp lastRun) {
		this.lastRun = lastRun;
	}

	public int getMillisecondsScheduledProcessFrequency() {
		return millisecondsScheduledProcessFrequency;
	}

	/**
	 * Does not touch frequency.
	 */
	public void setMillisecondsScheduledProcessFrequency(int millisecondsScheduledProcessFrequency) {
		this.millisecondsScheduledProcessFrequency = millisecondsScheduledProcessFrequency;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public DatabaseScript getPostScript() {
		return postScript;
	}

	public void setPostScript(DatabaseScript postScript) {
		this.postScript = postScript;
	}

	public DatabaseScript getPreScript() {
		return preScript;
	}

	public void setPreScript(DatabaseScript preScript) {
		this.preScript = preScript;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public ApplicationServer getProcessedByAppSrv() {
		return processedByAppSrv;
	}

	public void setProcessedByAppSrv(ApplicationServer processedByAppSrv) {
		this.processedByAppSrv = processedByAppSrv;
	}

	public Timestamp getScheduledDateTime() {
		return scheduledDateTime;
	}

	public void setScheduledDateTime(Timestamp scheduledDateTime) {
		this.scheduledDateTime = scheduledDateTime;
	}

	public DatabaseScript getScheduledScript() {
		return scheduledScript;
	}

	public void setScheduledScript(DatabaseScript scheduledScript) {
		this.scheduledScript = scheduledScript;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}


	/**
	 * Frequencies below this value are repeat intervals within the day (see
	 * {@link #getMillisecondsScheduledProcessFrequency()}); from this value on the process runs once a
	 * day at its start time (21 to 25 skip some days of the week, above 25 only on the scheduled date).
	 */
	public static final int FREQUENCY_DAILY = 20;

	/** Runs every week on the scheduled date. */
	public static final int FREQUENCY_WEEKLY = 26;

	/** Runs every two weeks on the scheduled date. */
	public static final int FREQUENCY_TWO_WEEKLY = 27;

	/** Runs every month on the scheduled date. */
	public static final int FREQUENCY_MONTHLY = 28;

	/**
	 * Repeat intervals in minutes of the frequencies 1 to 19 (index = frequency).
	 */
	private static final int[] INTERVAL_MINUTES = { 1440, 1, 2, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240, 300,
			360, 480, 600, 720, 960 };

	/**
	 * Time between two runs: the repeat interval for frequencies below 20, one day for the daily,
	 * weekly and monthly frequencies (the task checks the day itself).
	 */
	public long getIntervalMillis() {
		// Frequency 0, negative values and every value from 20 on fall through to one day.
		if (frequency > 0 && frequency < FREQUENCY_DAILY) {
			// Index 0 of the table is never read here, since frequency 0 takes the one-day branch.
			// Frequency 19 gives 960 minutes, which is 57,600,000 ms.
			return INTERVAL_MINUTES[frequency] * 60000L;
		}
		return 24L * 60L * 60000L;
	}

	/**
	 * Next run time after the given moment. Interval frequencies run one interval after now. Daily
	 * frequencies run at the start time of today, or of tomorrow when that time has passed. Weekly
	 * and monthly frequencies advance the scheduled date by one period until it lies after now, at the
	 * start time.
	 */
	public Timestamp computeScheduledDateTime(Calendar now) {
		// Works on a copy, so the caller's calendar is left unchanged.
		Calendar next = (Calendar) now.clone();
		if (frequency > 0 && frequency < FREQUENCY_DAILY) {
			// Interval frequencies ignore both the start time and the scheduled date.
			next.add(Calendar.MILLISECOND, (int) getIntervalMillis());
			return new Timestamp(next.getTimeInMillis());
		}
		// Only frequencies above 25 start from the scheduled date, and only when one is set. All
		// others start from the day of now.
		if (frequency > 25 && scheduledDateTime != null) {
			next.setTimeInMillis(scheduledDateTime.getTime());
		}
		// The start time can lie before now on that day; the loop below moves it forward.
		setTimeOfDay(next);
		// The result must lie strictly after now, so a time equal to now moves on one period. For
		// example, weekly with scheduled date Monday 08:00 and now Wednesday takes one step, to
		// the next Monday 08:00. A scheduled date far back takes one step per period.
		while (!next.after(now)) {
			switch (frequency) {
			case FREQUENCY_WEEKLY:
				next.add(Calendar.DAY_OF_MONTH, 7);
				break;
			case FREQUENCY_TWO_WEEKLY:
				next.add(Calendar.DAY_OF_MONTH, 14);
				break;
			case FREQUENCY_MONTHLY:
				// Adding a month clamps to the month's end and keeps the clamped day. For example,
				// the 31st plus one month can become the 28th, and the next step keeps the 28th.
				next.add(Calendar.MONTH, 1);
				break;
			default:
				// Frequencies 20 to 25 all step one day here. Skipping days of the week is left to
				// the task, as getIntervalMillis notes.
				next.add(Calendar.DAY_OF_MONTH, 1);
				break;
			}
		}
		return new Timestamp(next.getTimeInMillis());
	}

	/**
	 * Puts the start time of the process (or midnight without start time) on the given day.
	 */
	private void setTimeOfDay(Calendar day) {
		int hour = 0;
		int minute = 0;
		int second = 0;
		if (startTime != null) {
			// Hour, minute and second of the start time are read in the JVM's default time zone.
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(startTime.getTime());
			hour = start.get(Calendar.HOUR_OF_DAY);
			minute = start.get(Calendar.MINUTE);
			second = start.get(Calendar.SECOND);
		}
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		day.set(Calendar.SECOND, second);
		// Milliseconds are cleared, so two computations for the same day give equal timestamps.
		day.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Short text for the log: ID, process, plant, frequency and next run time.
	 */
	public String smallInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("PlantProcess#").append(getID());
		if (process != null) {
			sb.append(" process ").append(process.getID());
			if (process.getDescription() != null) {
				sb.append(' ').append(process.getDescription());
			}
		}
		if (plant != null) {
			sb.append(" plant ").append(plant.getID());
		}
		sb.append(" frequency ").append(frequency);
		// Prints "null" when no run is scheduled.
		sb.append(" scheduled ").append(scheduledDateTime);
		return sb.toString();
	}

}
