/*
 * Moves contacts from one system user to another and narrows the move by optional customer,
 * contact category, status and priority flags. reassignContacts opens a new log file and writes a
 * readable summary of the chosen filters. It then hands the update to the contact DAO, passing
 * itself so progress can go through the public showMessage. A definitive run commits the
 * transaction; a test run rolls it back, so a test run changes nothing. Each message goes to both
 * the progress listener and the log file when each one is present.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactCategory;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ReassignContacts implements MethodObject
{
	/**
	 * Loaded with the session locale at the start of reassignContacts, or later by showMessage if
	 * an IO error occurs before that.
	 */
	private ABSResourceBundle res;

	/**
	 * Captured when the bean is created, so it is the session of the thread that built this
	 * prototype instance.
	 */
	private Session session = AppServer.getCurrentSession();
	/**
	 * Opened per call and closed in the finally block of reassignContacts.
	 */
	private FileWriter logProcessing = null;
	private ProxyCallbackProgressListener proxyPL;
	private static final String NEWLINE = "\r\n";
	private IPDSysUserProfile pdSystemUser;
	private IPDCustomer pdCustomer;
	private IPDContactCategory pdContactCategory;
	private IPDContact pdContact;
	public ReassignContacts()
	{
	}

	public void reassignContacts(ProxyCallbackProgressListener proxyPL, long fromSystemUserID, long toSystemUserID, long customerID, 
			long contactCategoryID, boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress, 
			boolean isPriorityHigh, boolean isPriorityMedium, boolean isPriorityLow, boolean canCommit) throws Exception
	{
		try
		{
			res = ABSResourceBundle.getBundle("ReassignContacts_Res", session.getLocale());
			this.proxyPL = proxyPL;
			File logFile = createLogFile("ReassignContacts");
			// The file name carries a timestamp down to the second, so the append flag only
			// matters when two runs start in the same second.
			logProcessing = new FileEncodingWriter(logFile, logFile.exists());
			showMessage(res.getString("titleReassignContacts"));
			showMessage(res.getString("msgDateTime") + ": "+ new Timestamp(System.currentTimeMillis()));
			showMessage(res.getString("msgSystemuser") + ": " + session.getSysUserProfile().getName());
			// Logged up front so the file shows whether the changes below were kept or rolled
			// back.
			String updateMode = canCommit? res.getString("msgDefinitive_Run"): res.getString("msgTest_Run");
			showMessage(updateMode);
			showMessage(NEWLINE);
			
			SysUserProfile fromSystemUser = new SysUserProfile(fromSystemUserID);
			pdSystemUser.loadInfo(fromSystemUser);
			showMessage(res.getString("msgFromSystemUser") + ": " + fromSystemUser.getName());
			
			SysUserProfile toSystemUser = new SysUserProfile(toSystemUserID);
			pdSystemUser.loadInfo(toSystemUser);
			showMessage(res.getString("msgToSystemUser") + ": " + toSystemUser.getName());

			Customer customer = null;
			String fromCustomer = "-";
			// A customer id of zero or less means no customer filter, shown as "-".
			if (customerID > 0)
			{
				customer = new Customer(customerID);
				pdCustomer.loadInfo(customer);
				fromCustomer = customer.getNumber() + " " + customer.getName();
			}			
			showMessage(res.getString("msgOnlyFromCustomer") + ": " + fromCustomer);
			
			ContactCategory contactCategory = null;
			String forContactCategory = "-";
			// As with the customer, an id of zero or less means no category filter.
			if (contactCategoryID > 0)
			{
				contactCategory = new ContactCategory(contactCategoryID);
				pdContactCategory.loadInfo(contactCategory);
				forContactCategory = contactCategory.getCode() + " " + contactCategory.getDescription(session.getCurrentLanguage());
			}
			showMessage(res.getString("msgOnlyFromContactCategory") + ": " + forContactCategory);
			
			String status = "";
			if (isStatusNew)
				status += res.getString("cbStatusNew");
			if (isStatusFollowUp)
				status += (isStatusNew? ", ": "") + res.getString("cbStatusFollowUp");
			if (isStatusInProgress)
				status += (isStatusNew || isStatusFollowUp? ", ": "") + res.getString("cbStatusInProgress");
			showMessage(res.getString("lblStatus") + ": " + status);
			
			String priority= "";
			if (isPriorityHigh)
				priority += res.getString("cbPriorityHigh");
			if (isPriorityMedium)
				priority += (isPriorityHigh? ", ": "") + res.getString("cbPriorityMedium");
			if (isPriorityLow)
				priority += (isPriorityHigh || isPriorityMedium? ", ": "") + res.getString("cbPriorityLow");
			showMessage(res.getString("lblPriority") + ": " + priority);
			
			showMessage(NEWLINE);
			
			// The filters and the commit flag are passed through unchanged, so the DAO applies the
			// same selection that was just logged.
			pdContact.updateContactsForReassign(this, fromSystemUserID, toSystemUserID, customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress, 
					isPriorityHigh, isPriorityMedium, isPriorityLow, canCommit);
			if (canCommit)
				Transaction.commit();
			else
				Transaction.rollback();
			// Cleared only on success; after a caught failure the listener reference is kept.
			this.proxyPL = null;
		}
		catch (ServerArchipelException ex)
		{
			ExceptionHandlerServer.handle(ex);
			// Only ServerArchipelException is caught here; any other exception propagates after
			// the finally block closes the log.
			Transaction.rollback();
		}
		finally
		{
			try
			{
				if (logProcessing != null)
					logProcessing.close();
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
		}
	}

	public void showMessage(String message)
	{
		// Forwards the current listener and writer so callers outside this class need not hold
		// them.
		showMessage(proxyPL, logProcessing, message);
	}

	/**
	 * shows message on progress listener component and writes it into the log file
	 * 
	 * @param message
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message)
	{
		try
		{
			if (proxyPL != null)
				proxyPL.setMessage(message);
			if (fw != null)
				addToLog(fw, message);
		}
		catch (IOException ex)
		{
			// The bundle may not be loaded yet if writing fails early, so it is loaded here before
			// the error text is looked up.
			if (res == null)
				res = ABSResourceBundle.getBundle("ReassignContacts_Res", session.getLocale());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
		}
	}

	private void addToLog(FileWriter fw, String message) throws IOException
	{
		// Lines end with CRLF whatever platform the server runs on.
		fw.write(message + NEWLINE);
	}

	/**
	 * create log file with name fileName_yyyyMMddHHmmss.log in the
	 * "processes" subfolder of the log folder
	 * 
	 * @param fileName
	 * @return created file
	 */
	private File createLogFile(String fileName)
	{
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The pattern gives 14 digits, year through second, which become the file name suffix.
		String logMask = sdf.format(cal.getTime());
		fileName = fileName + "_" + logMask + ".log";

		String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		// Creates the processes folder first so that opening the writer on the new file can
		// succeed.
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}
}
