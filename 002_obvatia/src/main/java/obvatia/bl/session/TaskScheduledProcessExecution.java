/*
 * Runs a scheduled plant process inside a nested session started on the session passed in. For
 * rescheduled runs, or when the new scheduling mechanism has a load balancer, doRun first checks
 * whether today's date, weekday and daylight savings state allow the run, and returns early with a
 * log line when they do not. It then either hands the process to a master load balancer or runs it
 * locally through runProcess. runProcess executes the process in a transaction via
 * TransactionHolderForProcess and reports failures and completion to LoadBalancerMgr.
 * killExecution aborts that transaction.
 */
package obvatia.bl.session;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Calendar;
import java.util.Date;

public class TaskScheduledProcessExecution {

	private String reference;
	private String comment;

	/**
	 * Fetched once when the object is built and shared by runProcess and killExecution, so
	 * killExecution aborts the transaction this instance uses.
	 */
	private TransactionHolderForProcess transactionProcessHolder = Main.getBean(TransactionHolderForProcess.class);

	/**
	 * Executes Process
	 */
	public void doRun(Session session, PlantProcess plantprocess, ILoadBalancerSlave loadBalancer, String reference,
                      String comment, boolean rescheduleProcess) throws Exception {

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

		String processDescription = null;
		int debugLevel = 0;
		boolean isNewSchedulingMechanism = false;
		// Records whether the nested session was really started, so the finally block ends only a
		// session this call opened.
		boolean nestedSessionStarted = false;

		try {
			AppServer.startNestedSession(session);
			nestedSessionStarted = true;

			isNewSchedulingMechanism = AppServer.getInstance().isNewSchedulingMechanism();

			debugLevel = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DEBUG_LEVEL");

			// Uses the full process text when the plant's DEBUG_LEVEL is positive, and the short
			// form otherwise.
			if (debugLevel > 0) {
				processDescription = " " + plantprocess.toString();
			} else {
				processDescription = " " + plantprocess.smallInfo();
			}

			// The date, weekday and daylight checks apply only here; a call under the old
			// mechanism that is not a reschedule goes straight to running.
			if ((isNewSchedulingMechanism && loadBalancer != null) || rescheduleProcess) {
				Date scheduledDate = new Date(plantprocess.getScheduledDateTime().getTime());

				// Frequencies above 25 run only on the scheduled date
				if (plantprocess.getFrequency() > 25) {
					Date now = Calendar.getInstance().getTime();
					/*
					 * A run just after midnight is also accepted, so the day after the
					 * scheduled date counts as well.
					 */
					if ((ABSUtil.compareSQLDates(scheduledDate, now) != 0)
							&& (ABSUtil.compareSQLDates(getDatePlusDays(scheduledDate, 1), now) != 0)) {

						// Each early return here and below still passes through finally, which
						// logs the end when the end line applies and ends the nested session.
						ExceptionHandlerServer.addToLog(
								"This is not the scheduled date of the process! scheduled/now " + scheduledDate
										+ "  " + now + "  " + processDescription);
						return;
					}
				}

				// Frequencies 21 to 25 skip certain days of the week
				if (plantprocess.getFrequency() >= 21
						&& plantprocess.getFrequency() <= 25) {
					boolean shouldNotRun = false;
					Calendar cal = Calendar.getInstance();
					// DAY_OF_WEEK uses the Calendar constants SUNDAY to SATURDAY; for example,
					// frequency 24 on a Sunday sets shouldNotRun and skips the run, while
					// frequency 21 on a Sunday runs.
					int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

					switch (plantprocess.getFrequency()) {
					case 21:
						shouldNotRun = (dayOfWeek == Calendar.MONDAY);
						break;

					case 22:
						shouldNotRun = (dayOfWeek == Calendar.SUNDAY);
						break;

					case 23:
						shouldNotRun = (dayOfWeek == Calendar.SATURDAY);
						break;

					case 24:
						shouldNotRun = (dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.SUNDAY);
						break;

					case 25:
						shouldNotRun = (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY);
						break;

					}

					if (shouldNotRun) {
						ExceptionHandlerServer
								.addToLog("In this day of week this process should not run! scheduled/now "
										+ scheduledDate + "  " + cal.getTime() + "  frequency/dayOfWeek "
										+ plantprocess.getFrequency() + "/" + dayOfWeek + "  "
										+ processDescription);

						return;
					}
				}

				/*
				 ****************** DAYLIGHT SAVINGS IMPACT ************************
				 */
				// Processes with frequency 20 or more are not run during a daylight
				// savings transition
				if (plantprocess.getFrequency() >= 20) {
					// The check uses the scheduled date, not the current time.
					if (isDayLightTransition(scheduledDate)) {
						ExceptionHandlerServer.addToLog(
								"Because the process started in Daylight savings transition it will run next hour (after time changes): "
										+ scheduledDate + "  " + processDescription);
						return;
					}

				}
			}

			// Only a load balancer that is also an IMasterAppServer gets the process; any other
			// load balancer falls through to a local run.
			if (isNewSchedulingMechanism && loadBalancer != null && loadBalancer instanceof IMasterAppServer) {
				loadBalancer.startProcess(new Timestamp(System.currentTimeMillis()), plantprocess, false);
			} else {

				ExceptionHandlerServer.addToLog(new java.util.Date() + " start " + (rescheduleProcess ? "on timer" : "now") + " schedule process "
						+ processDescription);

				runProcess(plantprocess, rescheduleProcess, reference, comment);
			}
		} catch (Exception ex) {
			// Logged and rethrown, so the caller still sees the failure after the finally block
			// has run.
			ExceptionHandlerServer.addToLog(new Date() + " " + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			ExceptionHandlerServer
					.addToLog(res.getString("msgFail_to_execute_process") + " "
							+ plantprocess.getProcess().getDescription() + "\n" +
							processDescription);

			throw ex;
		} finally {
			try {
				// Under the new mechanism with a load balancer, no end line is written.
				if (!isNewSchedulingMechanism || (loadBalancer == null)) {
					ExceptionHandlerServer
							.addToLog(new java.util.Date() + " end schedule process"
									+ processDescription + ". Next scheduled date is " + plantprocess.getScheduledDateTime());
					ExceptionHandlerServer.addToLog("");
				}
			} finally {
				// This is an inner finally, so the nested session ends even if writing the end
				// line throws.
				if (nestedSessionStarted) {
					AppServer.endNestedSession();
				}
			}
		}

	}

	public void runProcess(PersistentObject persistentObject, boolean rescheduleProcess, String reference, String comment) throws Exception {
		// Stays -1 when runProcessWithinTrans throws before returning, and onProcessExecFinally
		// then receives that -1.
		long absLogProcessJob_id = -1L;
		PlantProcess plantprocess = (PlantProcess) persistentObject;
		boolean nestedSessionStarted = false;
		try {
			if (rescheduleProcess) {
				// Rescheduled runs push a new dummy session created from the current one, so the
				// run does not use the caller's session object.
				Session dummySession = AppServer.getInstance().createNewDummySessionFromSession(AppServer.getCurrentSession());
				AppServer.startNestedSession(dummySession);
				nestedSessionStarted = true;
			}
			absLogProcessJob_id = transactionProcessHolder.runProcessWithinTrans(plantprocess, rescheduleProcess, reference, comment);
		} catch (Exception e) {

			// The exception goes to LoadBalancerMgr and is not rethrown here, so doRun's catch
			// does not see failures that reach this point.
			Main.getBean(LoadBalancerMgr.class).onProcessException(e, plantprocess);
		} finally {
			Main.getBean(LoadBalancerMgr.class).onProcessExecFinally(absLogProcessJob_id);
			if (nestedSessionStarted) {
				AppServer.endNestedSession();
			}
		}
	}

	public void killExecution() {
		if (transactionProcessHolder != null) {
			transactionProcessHolder.abortTransaction();
		}
	}

	private static Date getDatePlusDays(Date date, int noOfDays) {
		Calendar cal = Calendar.getInstance();

		// Calendar is lenient by default, so days past the month's end roll over: January 31 plus
		// 1 gives February 1.
		cal.setTime(date);

		cal.set(Calendar.DATE, cal.get(Calendar.DATE) + noOfDays);
		return cal.getTime();
	}

	public boolean isDayLightTransition(Date scheduledDate) {
		Calendar scheduled = Calendar.getInstance();
		scheduled.setTime(scheduledDate);
		final int BACKWARD = -1;

		// Only the next transition of the JVM default zone after the current instant is used, so a
		// scheduled date past that transition never matches.
		ZoneRules rules = ZoneId.systemDefault().getRules();

		Instant timestamp = Instant.now();

		rules.nextTransition(timestamp);
		ZoneOffsetTransition transition = rules.nextTransition(timestamp);

		if (transition == null) {
			// there is no more transitions
			return false;
		}

		LocalDateTime dateBefore = transition.getDateTimeBefore();

		// True only when the scheduled time falls on the transition's day, is in daylight time,
		// the clocks go back one hour, and the scheduled hour equals the hour after the change;
		// Calendar months start at zero, hence the +1. Example: clocks going from 03:00 back to
		// 02:00 match a run scheduled at 02:30 during the earlier, daylight-time pass.
		if (dateBefore.getYear() == scheduled.get(Calendar.YEAR)
				&& dateBefore.getMonthValue() == (scheduled.get(Calendar.MONTH) + 1)
				&& dateBefore.getDayOfMonth() == scheduled.get(Calendar.DAY_OF_MONTH)
				&& rules.isDaylightSavings(scheduled.toInstant())
				&& transition.getDuration().toHours() == BACKWARD
				&& scheduled.get(Calendar.HOUR_OF_DAY) == transition.getDateTimeAfter().getHour()) {
			return true;
		}

		return false;
	}
}
