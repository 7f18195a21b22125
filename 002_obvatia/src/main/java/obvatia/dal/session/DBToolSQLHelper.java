/*
 * Maintains the database side of a script-based schema update. It records which update scripts ran
 * and stores their text, finds gaps and failed scripts per version, checks the PACK_SCRIPT package
 * and CREATE privileges, picks tablespaces, recompiles invalid objects, grants rights to sorting
 * users and runs stored consistency checks into a log file. Connections come from
 * Transaction.getConnection() or are passed in, and most errors go to ExceptionHandlerServer.
 * Consistency checks flow doCheck, doCheckInternal, getCountChecks, executeCheck, writeMessage.
 * Script checks flow getMissingScripts to getFirstOrLastScriptRunIntoDBbyVers and
 * areMissingScriptsForVersion, and checkSperrorlogTable must empty my_sperrorlog before
 * afterScriptExecutionAction reads it.
 */
package obvatia.dal.session;

import obvatia.bl.IServerMgr;
import obvatia.bl.MethodObject;
import obvatia.bl.VersionDto;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsServerTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.DBToolException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 *
 *         DBToolSQLHelper is a helper class for DBTool
 */
@Service
@Scope(value = "prototype")
@AbsServerTransactional()
public class DBToolSQLHelper implements MethodObject {

	/**
	 * Upper bound on how many times compileInvalidObjects runs the compile procedure before it
	 * gives up and returns the last status.
	 */
	private static final int MAX_LOOPS_COMPILE_OBJECTS = 5;
	/**
	 * Database user names that grantToSortingUsers looks for in all_users; grantToSortingUser maps
	 * each of them to its own list of procedures and views.
	 */
	private static final String USER_SORTINGSYSTEM = "SORTINGSYSTEM";
	private static final String USER_KANNEGIESSER = "KANNEGIESSER";
	private static final String USER_DVT = "DVT";
	private static final String USER_AMT = "AMT";

	/**
	 * Receives exceptions from doCheck, doCheckInternal and executeCheck; when its own handle call
	 * throws, that second error is only logged.
	 */
	private IServerMgr serverMgr;

	/**
	 * Errors are passed to serverMgr and never reach the caller. When doCheckInternal throws, the
	 * method returns false.
	 */
	public boolean doCheck(CallbackObject progress, long id) {
		// Stays false unless doCheckInternal completes and reports that every check it ran passed.
		boolean overallCheckOk = false;
		try {
			overallCheckOk = doCheckInternal(progress, id);
		} catch (Exception ex) {
			try {
				serverMgr.handle(ex);
			} catch (Exception x) {
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		}
		return overallCheckOk;
	}

	@AbsServerTransactional(doCommit = true)
	public void saveScriptContent(File script) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		// Only the file name, not its path, is matched against sqlscript.scriptname, so the row
		// must have been stored under the bare name.
		String scriptName = script.getName();

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement("update sqlscript ss set ss.scriptcontent = ? " + "where ss.scriptname = ?");
			// The whole file is read into memory with the platform default charset and bound as a
			// character stream; the length passed is the character count of the decoded string,
			// not the byte size of the file. If no row has this name the update changes nothing
			// and raises no error.
			String str = new String(Files.readAllBytes(Paths.get(script.getAbsolutePath())), Charset.defaultCharset());
			StringReader stringReader = new StringReader(str);
			int length = str.length();
			stmt.setCharacterStream(1, stringReader, length);
			stmt.setString(2, scriptName);
			stmt.executeUpdate();
		} catch (Exception ex) {
			if (ex instanceof SQLException) {
				// NO_DATA_FOUND is passed to the handler with extra flags, unlike the generic
				// branch used for other SQL errors.
				if (((SQLException) ex).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
					ExceptionHandlerServer.handle(ex, "" + " ", null, true, false);
				} else if (((SQLException) ex).getErrorCode() == 904) { // SCRIPTCONTENT
																			// column
																			// does
																			// not
																			// exist
					PreparedStatement alterStmt = null;
					try {
						// add SCRIPTCONTENT column
						alterStmt = conn.prepareStatement("ALTER TABLE SQLSCRIPT ADD (SCRIPTCONTENT CLOB NULL)");
						alterStmt.execute();
						// The original statement still holds both bound parameters, so it is
						// re-executed unchanged once the column exists and committed here; a
						// failure at this stage is only logged.
						stmt.executeUpdate();
						Transaction.commit();
					} catch (Exception ex1) {
						ExceptionHandlerServer.handleWithLogOnly(ex1, "Error adding SCRIPTCONTENT column!");
					} finally {
						DbUtils.close((alterStmt));
					}
				} else { // scrip was not saved
					ExceptionHandlerServer.handle(ex, "" + " ");
				}
			} else { // IO/FileNotFoundException
				ExceptionHandlerServer.handle(ex, "" + " ");
			}
		} finally {
			DbUtils.close((stmt));
		}
	}

	public ArrayList<String> getDatabaseSettingsLocaleAndTimezone() throws ServerArchipelException {
		// Holds the locale at index 0 and the timezone at index 1, taken from the first
		// databasesettings row; any further rows are ignored.
		ArrayList<String> result = new ArrayList<String>(2);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement("select locale, timezone from databasesettings");
			rs = stmt.executeQuery();
			if (rs.next()) {
				result.add(rs.getString(1));
				result.add(rs.getString(2));
			} else {
				// An empty table raises ExhaustedResultSetException, which the catch passes to the
				// handler; if the handler returns, the caller gets an empty list.
				throw (new ExhaustedResultSetException("No databasesettings found!"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, "" + " ");
		} finally {
			DbUtils.close((rs), (stmt));
		}
		return result;
	}

	@AbsServerTransactional(doCommit = true)
	public void storeDatabaseSettingsLocaleAndTimezone(String locale, String timezone) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Transaction.getConnection();
			// There is no where clause, so every row of databasesettings receives the same locale
			// and timezone.
			String sqlStatement = "update databasesettings set locale = ?, timezone = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, locale);
			stmt.setString(2, timezone);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, "" + " ");
		} finally {
			DbUtils.close((stmt));
		}
	}

	/**
	 * @param scriptName
	 *            script name to verify
	 * @return true if the script is run into database
	 */
	public boolean isScriptRunIntoDatabase(String scriptName) throws ServerArchipelException {
		boolean result = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Only successful runs count; an entry whose ISSUCCESSFUL is anything other than 'Y' makes
		// the method return false.
		String sqlStatement = " SELECT 1 FROM SQLSCRIPT " + " WHERE SCRIPTNAME = ? " + " AND ISSUCCESSFUL = 'Y' ";

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, scriptName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The query selects the constant 1, so any matching row yields true.
				result = rs.getLong(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "" + " ");
		} finally {
			try {
				DbUtils.close((rs), (stmt));
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, "" + " ");
			}
		}
		return result;
	}

	/**
	 * 
	 * @param isMandatory
	 *            true if script is mandatory
	 * @param dbUser
	 *            database user
	 * @return true if PACK_SCRIPT script was run successfully
	 */
	@AbsServerTransactional(doCommit = true)
	public boolean isPackScriptRunIntoDB(boolean isMandatory, String dbUser) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();
			// Both are still null here, so this call has nothing to close.
			DbUtils.close((rs), (stmt));

			// Looks for a valid PACK_SCRIPT package body, newest first, so lastCreatedPS is the
			// latest creation time; if none exists the method returns false without touching
			// sqlscript.
			stmt = conn.prepareStatement(
					"select created from user_objects where upper(object_name) = 'PACK_SCRIPT' " + "and upper(object_type) = 'PACKAGE BODY' " + "and upper(status) = 'VALID' order by created desc ");
			rs = stmt.executeQuery();
			if (rs.next()) { // PACK_SCRIPT package was found in database
				Timestamp lastCreatedPS = rs.getTimestamp(1);
				DbUtils.close((rs), (stmt));

				// The like pattern accepts any name that starts with PACK_SCRIPT and ends in .sql,
				// as long as its run is marked successful.
				stmt = conn.prepareStatement("select 1 from sqlscript s " + "where s.scriptname like 'PACK_SCRIPT%.sql' " + "and s.issuccessful = 'Y' ");
				rs = stmt.executeQuery();
				if (!rs.next()) {
					// when PACK_SCRIPT.sql entry does not exist it will be
					// automatically added
					DbUtils.close((rs), (stmt));
					// When the package exists but no successful entry is recorded, an entry is
					// written with the package's creation time and content text noting it was
					// found among the user's objects.
					Timestamp currentTime = new Timestamp(System.currentTimeMillis());
					try {
						String str = "Package PACK_SCRIPT not run on" + ABSUtil.getTimestampToString(currentTime) + ", "
								+ "but found in user's objects!";
						stmt = conn.prepareStatement(
								"insert into sqlscript (scriptname, issuccessful, createddate, scriptcontent) values " + "(?, ?, ?, ?)");
						stmt.setString(1, "PACK_SCRIPT.sql");
						stmt.setString(2, "Y");
						stmt.setTimestamp(3, lastCreatedPS);
						stmt.setCharacterStream(4, new StringReader(str), str.length());
						stmt.execute();
					} catch (SQLException ex) {
						DbUtils.close((rs), (stmt));
						// If the insert fails, the existing PACK_SCRIPT.sql row is marked
						// successful instead, with the current time as modifieddate.
						stmt = conn.prepareStatement("update sqlscript set issuccessful = 'Y', modifieddate = ? " + "where scriptname = ?");
						stmt.setTimestamp(1, currentTime);
						stmt.setString(2, "PACK_SCRIPT.sql");
						stmt.execute();
					}
				}

				// Without the mandatory flag, the package's presence is enough.
				if (!isMandatory) {
					return true;
				}

				DbUtils.close((rs), (stmt));
				// When mandatory, the package must also be callable: a sample script name is
				// passed to its convertScriptNameToNumber function, and any SQLException from that
				// call yields false.
				stmt = conn.prepareStatement("select PACK_SCRIPT.convertScriptNameToNumber('Script_08.03.12.100.sql') from dual");
				try {
					rs = stmt.executeQuery();
				} catch (SQLException ex) { // valid PACK_SCRIPT should work fine
					return false;
				}
				return true;
			}
			return false;

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "" + " ");
		} finally {
			DbUtils.close((rs), (stmt));
		}
		// Reached only when the handler returns after an exception; the method then reports true.
		return true;
	}

	@AbsServerTransactional(doCommit = true)
	public void tablespaceCheck(ABSResourceBundle res, JFrame parentFrame) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		String tsName = null;
		String tsDataName = null;

		try {
			conn = Transaction.getConnection();

			// Configured names for the index and data tablespaces come from AppServer; the
			// available names come from getDBTablespaces with no filter.
			String dbSettingsTS = AppServer.getInstance().getTablespaceName();
			String dbSettingsDataTS = AppServer.getInstance().getDataTblspaceName();
			ArrayList tsList = getDBTablespaces(null);

			// A name is chosen only when the configured one is missing, no tablespaces are
			// available, or the configured one is not among them. With nothing configured and INDX
			// available, INDX is taken without asking; with nothing configured otherwise the
			// chooser asks; with a configured but absent name the chooser message names it. A
			// configured name that is present leaves tsName null and nothing is written.
			if ((!(dbSettingsTS != null) || !(tsList.size() > 0) || !(tsList.contains(dbSettingsTS)))) {
				if ((dbSettingsTS == null) && (tsList.size() > 0) && (tsList.contains("INDX")))
					tsName = "INDX";
				else if (dbSettingsTS == null) {
					tsName = openChooser(tsList, res.getString("msgTSNotDefined"), res.getString("msgTSChooser"), parentFrame);
				} else
					tsName = openChooser(tsList, res.getString("msgTSDefinedNotFound1") + dbSettingsTS + res.getString("msgTSDefinedNotFound2"), res.getString("msgTSChooser"),
							parentFrame);
			}
			// Same decision for the data tablespace, with ABS_DATA as the default taken without
			// asking.
			if ((!(dbSettingsDataTS != null) || !(tsList.size() > 0) || !(tsList.contains(dbSettingsDataTS)))) {
				if ((dbSettingsDataTS == null) && (tsList.size() > 0) && (tsList.contains("ABS_DATA")))
					tsDataName = "ABS_DATA";
				else if (dbSettingsDataTS == null) {
					tsDataName = openChooser(tsList, res.getString("msgTSDataNotDefined"), res.getString("msgTSDataChooser"), parentFrame);
				} else
					tsDataName = openChooser(tsList, res.getString("msgTSDataDefinedNotFound1") + dbSettingsDataTS + res.getString("msgTSDataDefinedNotFound2"),
							res.getString("msgTSDataChooser"), parentFrame);
			}

			// The chosen name is stored upper-cased; error code 904 is handled as in
			// saveScriptContent, by adding the TABLESPACENAME column as VARCHAR2(40) and repeating
			// the update.
			if (tsName != null) {
				try {
					sqlStatement = "update databasesettings ds set ds.tablespacename = ?";
					stmt = conn.prepareStatement(sqlStatement);
					stmt.setString(1, tsName.toUpperCase());
					stmt.executeUpdate();
				} catch (Exception ex) {
					if (ex instanceof SQLException) {
						if (((SQLException) ex).getErrorCode() == 904) {
							stmt.close();

							sqlStatement = "alter table DATABASESETTINGS add TABLESPACENAME VARCHAR2(40)";
							stmt = conn.prepareStatement(sqlStatement);
							stmt.execute();
							stmt.close();

							sqlStatement = "update databasesettings ds set ds.tablespacename = ?";
							stmt = conn.prepareStatement(sqlStatement);
							stmt.setString(1, tsName.toUpperCase());
							stmt.executeUpdate();
						} else {
							ExceptionHandlerServer.handle(ex, "" + " ");
						}
					} else {
						ExceptionHandlerServer.handle(ex, "" + " ");
					}
				}
			}

			// Closes the first update before stmt is reused for the data tablespace.
			DbUtils.close((stmt));

			// Same store-or-add-column sequence for DATATBLSPACENAME.
			if (tsDataName != null) {
				try {
					sqlStatement = "update databasesettings ds set ds.datatblspacename = ?";
					stmt = conn.prepareStatement(sqlStatement);
					stmt.setString(1, tsDataName.toUpperCase());
					stmt.executeUpdate();
				} catch (Exception ex) {
					if (ex instanceof SQLException) {
						if (((SQLException) ex).getErrorCode() == 904) {
							stmt.close();

							sqlStatement = "alter table DATABASESETTINGS add DATATBLSPACENAME VARCHAR2(40)";
							stmt = conn.prepareStatement(sqlStatement);
							stmt.execute();
							stmt.close();

							sqlStatement = "update databasesettings ds set ds.datatblspacename = ?";
							stmt = conn.prepareStatement(sqlStatement);
							stmt.setString(1, tsDataName.toUpperCase());
							stmt.executeUpdate();
						} else {
							ExceptionHandlerServer.handle(ex, "" + " ");
						}
					} else {
						ExceptionHandlerServer.handle(ex, "" + " ");
					}
				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "" + " ");
		} finally {
			DbUtils.close((rs), (stmt));
		}
	}

	public ArrayList getDBTablespaces(String specifiedTS) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		ArrayList res = new ArrayList();

		try {
			// Lists online permanent tablespaces of the user, leaving out the named system and
			// default ones.
			sqlStatement = "select tablespace_name from user_tablespaces\n" + "     where status = 'ONLINE'\n" + "       and contents = 'PERMANENT'\n"
					+ "       and tablespace_name not in ('SYSTEM', 'SYSAUX', 'TEMP', 'UNDOTBS1', 'USERS')";

			// With specifiedTS the list is narrowed by a LIKE pattern, so callers may pass
			// wildcards; null returns every candidate. The query has no order by, so results come
			// back unsorted.
			if (specifiedTS != null) {
				sqlStatement += "and tablespace_name like ?";
			}

			stmt = conn.prepareStatement(sqlStatement);
			if (specifiedTS != null) {
				stmt.setString(1, specifiedTS);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				res.add(rs.getString(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "" + " ");
		} finally {
			DbUtils.close((rs), (stmt));
		}

		return res;
	}

	public boolean getMissingScripts(boolean checkCurVers, List<File> scriptsToRun, File sqlScriptsDir,
			TreeMap<String, String> lastScriptList, VersionDto dbVersion, VersionDto serverVersion) throws Exception {
		String first = null;
		boolean ok = true;
		// existingScripts holds scripts that are still going to be run. When checkCurVers is false
		// it becomes the caller's scriptsToRun list itself, so a failed script found in that list
		// is not reported; when true it stays empty, so every failed entry counts.
		List<File> existingScripts = new ArrayList<File>();
		if (!checkCurVers)
			existingScripts = scriptsToRun;
		try {
			// The earliest recorded script; null means nothing has been run yet, so there is
			// nothing to compare and the method returns true.
			first = getFirstScriptRunIntoDB();
			if (first == null)
				return true;
			// Reduced to its major and minor version so it compares with the version keys of
			// lastScriptList; a value older than the first key is raised to that key.
			first = DBToolUtils.getVersionMajorAndMinorFromScript(first, "first");
			if (first.compareTo(lastScriptList.firstKey()) < 0)
				first = lastScriptList.firstKey();
		} catch (Exception ex) {
			// NO_DATA_FOUND from the lookup is also treated as an empty history and returns true.
			if (ex instanceof SQLException) {
				if (((SQLException) ex).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND)
					return true;
			}
			ExceptionHandlerServer.handle(ex, "" + " ");
		}

		// TreeMap keys iterate in ascending string order, so the last key is the highest version;
		// string order matches version order only while each part is zero-padded to the same
		// width.
		Set<String> keys = lastScriptList.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			// hasNext is read right after next, so isLastVersion is true only for the highest key.
			boolean isLastVersion = !it.hasNext();
			// if we check script for database, checkCurVers is true and we
			// don't have to check for missing scripts for versions
			// other than the last one
			if (checkCurVers && !isLastVersion)
				continue;
			// Versions older than the first script ever run are skipped.
			if (key.compareTo(first) < 0)
				continue;
			String startScriptByVers = "";
			try {
				// The version's earliest recorded script starts the range; if the lookup throws,
				// the expected last script for the version is used, which narrows the range to
				// that one script.
				startScriptByVers = getFirstOrLastScriptRunIntoDBbyVers(true, key);
			} catch (Exception e) {
				startScriptByVers = lastScriptList.get(key);
			}
			// The call comes before ok in the expression so every version is still checked and
			// logged after an earlier failure.
			ok = areMissingScriptsForVersion(startScriptByVers, lastScriptList.get(key), existingScripts, key, sqlScriptsDir) && ok;
		}
		serverVersion.setVersionType(3);
		// When the server version is not compatible with the database version, the .99 script for
		// the server version must exist in sqlScriptsDir, otherwise it is logged as missing.
		if (!(serverVersion.isVersionCompatibleTo(dbVersion))) {
			// server is newer than database: check that the corresponding new
			// version script (.99) exists
			String script = "Script_" + (serverVersion.getMajor().length() < 2 ? "0" : "") + serverVersion.toString(false, false) + ".99.sql";
			File scriptChk = new File(sqlScriptsDir + "" + File.separatorChar + script);
			if (!(scriptChk.exists())) {
				ExceptionHandlerServer.addToLog(script + " is missing.", 2);
				ok = false;
			}
		}
		// Any problem ends in DBToolException, so a normal return always yields true; the details
		// have been logged along the way.
		if (!ok)
			throw new DBToolException("", "");
		return ok;
	}

	/**
	 * The pattern %.%.% matches any version, so this is the earliest recorded script overall,
	 * successful or not.
	 */
	public String getFirstScriptRunIntoDB() throws ServerArchipelException {
		return getFirstOrLastScriptRunIntoDBbyVers(true, "%.%.%");
	}

	/**
	 * The latest successful script of any version.
	 */
	public String getLastScriptRunIntoDB() throws ServerArchipelException {
		return getFirstOrLastScriptRunIntoDBbyVers(false, "%.%.%");
	}

	/**
	 * 
	 * @param parentFrame
	 *            reference object
	 * @return true if user has following privileges: CREATE TABLE, CREATE TYPE,
	 *         CREATE PROCEDURE and CREATE TRIGGER
	 */
	public boolean hasUserRightsForPackScript(JFrame parentFrame) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// check user's rights
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement("select s.privilege from USER_SYS_PRIVS s where s.privilege like 'CREATE%' ");
			rs = stmt.executeQuery();
			ArrayList userRights = new ArrayList();
			while (rs.next()) {
				userRights.add(rs.getString(1));
			}

			String msg = "User don't have privileges for: \n";
			// Each required privilege is satisfied either by its own form or by its ANY form.
			if (!(userRights.contains("CREATE TABLE") || userRights.contains("CREATE ANY TABLE"))) {
				msg += "- CREATE TABLE \n";
			}
			if (!(userRights.contains("CREATE TYPE") || userRights.contains("CREATE ANY TYPE"))) {
				msg += "- CREATE TYPE \n";
			}
			if (!(userRights.contains("CREATE PROCEDURE") || userRights.contains("CREATE ANY PROCEDURE"))) {
				msg += "- CREATE PROCEDURE \n";
			}
			if (!(userRights.contains("CREATE TRIGGER")	|| userRights.contains("CREATE ANY TRIGGER"))) {
				msg += "- CREATE TRIGGER \n";
			}
			msg += "Continue update?";

			// The header line contains no CREATE, so the word appears only when at least one
			// privilege line was added; the user then confirms in a dialog, and No returns false.
			if (msg.indexOf("CREATE") > 0) {
				if (JOptionPane.showConfirmDialog(parentFrame, msg, "Privileges warning", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					return true;
				}
				else {
					return false;
				}
			} else {
				return true;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "" + " ");
		} finally {
			DbUtils.close((rs), (stmt));
		}
		// Reached only after a handled exception, and then reports true.
		return true;
	}

	public ArrayList getSuccesScriptsIntoDB() throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList scripts = new ArrayList();

		try {
			conn = Transaction.getConnection();
			// Only names shaped like Script_x.x.x.x.sql with a successful run are returned; the
			// query sets no order.
			stmt = conn.prepareStatement("select scriptname from SQLSCRIPT where scriptname like 'Script_%.%.%.%.sql' "
					+ " and issuccessful = 'Y' ");
			rs = stmt.executeQuery();
			while (rs.next()) {
				scripts.add(rs.getString(1));
			}
			// An empty result becomes a NO_DATA_FOUND SQLException for the handler; if the handler
			// returns, the caller gets the empty list.
			if (scripts.size() == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "" + " ");
		} finally {
			DbUtils.close((rs), (stmt));
		}
		return scripts;
	}

	public boolean areMissingScriptsForVersion(String firstScript, String lastScript, List<File> existingScripts, 
			String version,	File sqlScriptsDir) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// version must start with a two-digit major. Majors up to 07 get an extra .00 part: 07.05
		// gives the base name Script_07.05.00.00.sql, while 08.03 gives Script_08.03.00.sql.
		String major = version.substring(0, 2);
		if (major.compareTo("07") <= 0)
			major = ".00";
		else
			major = "";
		// scriptNo starts as this base number unless a successful script of the version is
		// recorded, in which case the highest such script replaces it.
		long scriptNo = Long.valueOf(DBToolUtils.convertScriptNameToNumber("Script_" + version + major + ".00.sql"));
		long prevScriptNo = DBToolUtils.convertScriptNameToNumber(firstScript);
		long lastScriptNo = DBToolUtils.convertScriptNameToNumber(lastScript);
		// A range whose start lies above its end is not checked and counts as fine.
		if (prevScriptNo > lastScriptNo) // for updating
			return true;
		// The prefix is the text before the first underscore, e.g. Script for
		// Script_08.03.12.100.sql, so firstScript must contain an underscore.
		String prefix = firstScript.substring(0, firstScript.indexOf("_"));
		String sufix = ".sql";

		// get the previous version last script if it exists
		// if we use for checking the normal scripts they should start with .00
		try {
			// An exception from this lookup leaves the base number in place.
			String lastScriptRunByVers = getFirstOrLastScriptRunIntoDBbyVers(false, version);
			scriptNo = DBToolUtils.convertScriptNameToNumber(lastScriptRunByVers);
		} catch (Exception e) {
		}
		String script = "";
		boolean isSuccessful = false;
		boolean ok = true;
		try {
			// prepare the statement and the result set
			conn = Transaction.getConnection();
			// Recorded scripts whose numbers fall in the inclusive range are read in numeric
			// order; the package function is used both to filter and to sort, so PACK_SCRIPT must
			// be valid here.
			stmt = conn.prepareStatement(
					"select scriptname, issuccessful, pack_script.convertScriptNameToNumber(scriptname) from SQLSCRIPT "
							+ "where pack_script.convertScriptNameToNumber(scriptname) between ? and ? "
							+ "  and scriptname like 'Script_%.%.%.%.sql'  "
							+ " order by 3");
			stmt.setLong(1, prevScriptNo);
			stmt.setLong(2, lastScriptNo);
			rs = stmt.executeQuery();

			// let's move through our scripts
			while (rs.next()) {
				script = rs.getString(1);
				File scriptChk = new File(sqlScriptsDir + "" + File.separatorChar + script);
				isSuccessful = rs.getString(2).equals("Y") ? true : false;
				// Each recorded script ends a span that starts at the previous one, and
				// areMissingScriptsAux receives that span; ok stays false once any span or failed
				// entry reports a problem.
				scriptNo = DBToolUtils.convertScriptNameToNumber(script);
				// printing the missing scripts
				ok = DBToolUtils.areMissingScriptsAux(prevScriptNo, scriptNo, prefix, sufix, version, existingScripts, sqlScriptsDir)
						&& ok;
				if (!(isSuccessful)) { // unsuccessful script was run into DB
										// not to be run
					if ((existingScripts != null) && (existingScripts.contains(scriptChk)))
						// no error - the script will be run
						;
					else {
						// A failed entry is logged with level 3 and marks the version as failed
						// unless its file is listed in existingScripts.
						ExceptionHandlerServer.addToLog(script + " was not run successfully.", 3);
						ok = false;
					}
				}
				// prevScriptNo follows the scan so the next span starts at this script.
				prevScriptNo = scriptNo;
			}

			// printing the missing scripts
			if (scriptNo >= 0) {
				// The last span runs from the last number seen to one past lastScriptNo, so the
				// expected last script is included; with no rows, scriptNo is still the starting
				// value.
				ok = DBToolUtils.areMissingScriptsAux(scriptNo, lastScriptNo + 1, prefix, sufix, version, existingScripts, sqlScriptsDir)
						&& ok;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "" + " ");
		} finally {
			try {
				DbUtils.close((rs), (stmt));
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, "" + " ");
			}
		}
		return ok;
	}

	public String getFirstOrLastScriptRunIntoDBbyVers(boolean first, String version) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String script = null;

		try {
			conn = Transaction.getConnection();
			// version is concatenated into the LIKE patterns rather than bound, so it may carry
			// wildcards such as %.%.%. first=true takes the lowest number including failed runs;
			// false takes the highest successful run. Scripts ending in .99 and names the package
			// maps to zero or less are excluded.
			stmt = conn.prepareStatement("select pack_script.convertScriptNameToNumber(scriptname) \"number\", scriptname" 
					+ " from SQLSCRIPT where scriptname like 'Script_" + version + ".%.sql' "
					+ (!(first) ? " and issuccessful = 'Y' " : "")
					+ " and scriptname not like 'Script_" + version + ".99.sql' "
					+ " and pack_script.convertScriptNameToNumber(scriptname) > 0 " + (first ? "order by 1 asc" : "order by 1 desc"));
			rs = stmt.executeQuery();
			if (rs.next()) {
				script = rs.getString(2);
				// A null name is treated like no row at all.
				if (rs.wasNull())
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception ex) {
			if (ex instanceof SQLException) {
				// NO_DATA_FOUND goes to the handler with extra flags, other errors through the
				// plain handler; if the handler returns, the method returns null. Callers in this
				// class catch any exception and fall back to other values.
				if (((SQLException) ex).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
					ExceptionHandlerServer.handle(ex, "" + " ", null, true, false);
				} else {
					ExceptionHandlerServer.handle(ex, "" + " ");
				}
			} else {
				ExceptionHandlerServer.handle(ex, "" + " ");
			}
		} finally {
			DbUtils.close((rs), (stmt));
		}
		return script;
	}

	@AbsServerTransactional(propagation = AbsPropagation.SUPPORTS)
	public String openChooser(ArrayList data, String message, String labelText, JFrame parentFrame) {

		// The chooser gets the candidate list; its result is read after setVisible(true) returns,
		// which for a modal dialog happens once it is closed.
		TablespaceChooser tableSpaceChooser = new TablespaceChooser(parentFrame, data);
		tableSpaceChooser.setLabelMessage(labelText);
		tableSpaceChooser.setMessage(message);
		tableSpaceChooser.setModal(true);
		tableSpaceChooser.setVisible(true);
		return tableSpaceChooser.getTablespace();
	}

	/**
	 * 
	 * @return 0 - if there are no invalid objects
	 * 
	 */
	public int compileInvalidObjects() throws ServerArchipelException {
		Connection conn = null;
		CallableStatement stmt = null;
		PreparedStatement stmtsel = null;
		ResultSet rs = null;

		// status is the output parameter after each run; oldstatus starts at -1 so the first
		// result never counts as unchanged.
		int status = 0;
		int oldstatus = -1;
		int index = 0;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareCall("begin ABS_COMPILE_INVALID_OBJECTS(?, ?); end;");
			stmt.registerOutParameter(1, Types.INTEGER);
			// The second argument is 0 on the first run and 1 on every later run.
			stmt.setInt(2, 0);

			// The loop stops when two runs in a row return 0, or after MAX_LOOPS_COMPILE_OBJECTS
			// runs. Example: results 3, 0, 0 mean three runs; results 0, 0 mean two; a result
			// stuck at 2 runs five times and returns 2.
			do {
				oldstatus = (index == 0) ? -1 : status;
				stmt.execute();
				status = stmt.getInt(1);
				stmt.setInt(2, 1);
				index++;
			} while (((status != oldstatus) || (status != 0)) && (index < MAX_LOOPS_COMPILE_OBJECTS));

			DbUtils.close((stmt));

			// display object ids and types
			if (status > 0) {
				// When objects remain invalid, each one's name and type goes to the log only,
				// ordered by type.
				String sel = "select o.object_name, o.object_type from user_objects o where o.status = 'INVALID' order by o.object_type";
				stmtsel = conn.prepareStatement(sel);
				rs = stmtsel.executeQuery();
				String objName = null;
				String objType = null;
				ExceptionHandlerServer.addToLogOnly("Invalid PL/SQL objects:");
				while (rs.next()) {
					objName = rs.getString(1);
					objType = rs.getString(2);
					ExceptionHandlerServer.addToLogOnly(" Name: " + objName + " Type: " + objType);
				}
				if (rs != null) {
					rs.close();
				}
				if (stmtsel != null) {
					stmtsel.close();
				}
			}
		} catch (Exception e) {
			// Errors go to the handler under the system key; the returned status is whatever the
			// last run produced, or 0 if the first run failed.
			ExceptionHandlerServer.handle(e, "system", "", true, false);
		} finally {
			DbUtils.close((stmt));
			DbUtils.close((rs));
			DbUtils.close((stmtsel));
		}
		return status;

	}

	/**
	 * grant execute privilege to sorting users
	 * 
	 * @param userName
	 *            owner of procedures
	 * 
	 */
	public void grantToSortingUsers(String userName) throws ServerArchipelException, Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = (Transaction.getConnection());
			// Only those of the four sorting users that exist in the database come back, and each
			// is granted in turn.
			String strStmt = "select username from all_users where username in (?, ?, ?, ?)";
			stmt = conn.prepareStatement(strStmt);
			stmt.setString(1, USER_SORTINGSYSTEM);
			stmt.setString(2, USER_DVT);
			stmt.setString(3, USER_KANNEGIESSER);
			stmt.setString(4, USER_AMT);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The same connection is passed down so every grant runs on it.
				grantToSortingUser(conn, userName, rs.getString(1));			
			}
		} catch (Exception ex) {
			// Exceptions are rethrown unchanged, so the caller must handle grant failures.
			throw ex;
		} finally {
			DbUtils.close((rs), (stmt));
		}
	}

	/**
	 * grant execute privilege for a sorting user
	 * 
	 * @param conn
	 *            connection to database
	 * @param ownerUser
	 *            owner of procedure
	 * @param sortingUser
	 *            sorting user to give the rights
	 * 
	 * @throws Exception
	 */
	public void grantToSortingUser(Connection conn, String ownerUser, String sortingUser) throws ServerArchipelException, Exception {
		// sortingUser must equal one of the four constants, otherwise procedures stays null and
		// procedures.length throws; grantToSortingUsers passes only names from that set.
		String[] procedures = null;
		// procedure and function list for SORTINGSYSTEM user
		if (sortingUser.equals(USER_SORTINGSYSTEM)) {
			procedures = new String[] { "GETGARMENTDATA", "SENDTRACKINFO" };
		}
		// procedure and function list for DVT user
		if (sortingUser.equals(USER_DVT)) {
			procedures = new String[] { "GETNEXTSORTBATCH", "GETSORTBATCHUPDATE", "CONFIRMSORTBATCHIMPORT",
										"GETGARMENTDATASORTBATCH", "SENDTRACKINFOSORTBATCH", "V_SORTBATCHCONTENTS" };
		}
		// procedure and function list for KANNEGIESSER user
		if (sortingUser.equals(USER_KANNEGIESSER)) {
			procedures = new String[] { "GETGARMENTDATAKANNEGIESSER", "GETWEARERDATAKANNEGIESSER",
										"SENDTRACKINFOKANNEGIESSER", "V_FLAGSORTINGSYSTEM" };
		}
		// procedure and function list for AMT user
		if (sortingUser.equals(USER_AMT)) {
			procedures = new String[] { "GETGARMENTDATAAMT", "SENDTRACKINFO" };
		}
		// Execute rights and synonyms come first, then select on the tables each object depends
		// on, then the fixed insert and update grants; the first failure stops the rest.
		try {
			// grant to procedures
			for (int i = 0; i < procedures.length; i++) {
				// grant to procedure
				grantExecuteToSortingUser(conn, ownerUser, sortingUser, procedures[i]);
			}
			// grant select on tables
			for (int i = 0; i < procedures.length; i++) {
				// grant to tables
				grantSelectToSortingUser(conn, ownerUser, sortingUser, procedures[i]);
			}
			// grant to insert on tables
			grantInsertToSortingUser(conn, ownerUser, sortingUser);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * grant select privileges for sorting users
	 * 
	 * @param ownerUser owner of the tables
	 * @param sortingUser sorting user to give the rights
	 * @param procedureName procedure whose referenced tables are granted
	 */
	@SuppressWarnings("resource")
	public void grantSelectToSortingUser(Connection conn, String ownerUser, String sortingUser, String procedureName) throws Exception {
		Statement stmt = null;
		PreparedStatement stmtSelect = null;
		ResultSet rs = null;
		try {
			stmt = conn.createStatement();
			// Three united queries gather tables owned by ownerUser that procedureName uses:
			// directly, through one object it references, and through a function that such an
			// object references. Longer chains are not followed.
			String strSelect = "select a.referenced_name \n" + "  from all_dependencies a \n" + " where a.name = ? \n"
					+ "   and a.referenced_type = 'TABLE' \n" + "   and a.referenced_owner = ? \n"
					+ "union \n" + "select b.referenced_name \n" + "  from all_dependencies a, all_dependencies b \n"
					+ " where a.name = ? \n" + "   and b.referenced_type = 'TABLE' \n" + "   and a.referenced_name = b.name \n"
					+ "   and a.referenced_owner = ? \n" + "   and b.referenced_owner = ? \n" + "union \n"
					+ "select c.referenced_name \n"	+ "  from all_dependencies a, all_dependencies b, all_dependencies c \n"
					+ " where a.name = ? \n" + "   and b.referenced_type = 'FUNCTION' \n"	+ "   and c.referenced_type = 'TABLE' \n"
					+ "   and a.referenced_name = b.name \n" + "   and b.referenced_name = c.name \n"
					+ "   and a.referenced_owner =? \n" + "   and b.referenced_owner = ? \n" + "   and c.referenced_owner = ?";
			stmtSelect = conn.prepareStatement(strSelect);
			// The nine parameters bind in placeholder order: name, owner; name, owner, owner;
			// name, owner, owner, owner.
			int index = 1;
			stmtSelect.setString(index++, procedureName);
			stmtSelect.setString(index++, ownerUser);
			stmtSelect.setString(index++, procedureName);
			stmtSelect.setString(index++, ownerUser);
			stmtSelect.setString(index++, ownerUser);
			stmtSelect.setString(index++, procedureName);
			stmtSelect.setString(index++, ownerUser);
			stmtSelect.setString(index++, ownerUser);
			stmtSelect.setString(index++, ownerUser);
			rs = stmtSelect.executeQuery();
			while (rs.next()) {
				String refName = rs.getString(1);
				// Identifiers cannot be bound as parameters, so owner, table and grantee are
				// concatenated into each grant.
				stmt.executeUpdate("grant select on " + ownerUser + "." + refName + " to " + sortingUser);
			}
			// in this case it must add select on view V_FLAGSORTINGSYSTEM
			// because it is not a recursive view
			if (procedureName.endsWith("V_FLAGSORTINGSYSTEM")) {
				stmt.executeUpdate("grant select on " + ownerUser + "." + "V_FLAGSORTINGSYSTEM" + " to " + sortingUser);
			}
			// in this case it must add select on view V_SORTBATCHCONTENTS
			// because it is not a recursive view
			if (procedureName.endsWith("V_SORTBATCHCONTENTS")) {
				stmt.executeUpdate("grant select on " + ownerUser + "." + "V_SORTBATCHCONTENTS" + " to " + sortingUser);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			DbUtils.close((rs));
			DbUtils.close((stmt));
			DbUtils.close((stmtSelect));
		}
	}

	/**
	 * grant insert and update privileges for sorting users
	 * 
	 * @param conn connection to database
	 * @param ownerUser owner of the tables
	 * @param sortingUser sorting user to give the rights
	 * 
	 */
	@SuppressWarnings("resource")
	public void grantInsertToSortingUser(Connection conn, String ownerUser, String sortingUser) throws Exception {
		Statement stmt = null;
		try {
			// The grants are fixed: insert on nine tables and update on ten, with
			// DELIVERYVARIATIONS, ONSITEINVENTORYADJUSTMENT and UNIQUEITEMROUTE receiving both.
			stmt = conn.createStatement();
			stmt.executeUpdate("grant insert on " + ownerUser + "." + "DELIVERYSCAN" + " to " + sortingUser);
			stmt.executeUpdate("grant insert on " + ownerUser + "." + "DELIVERYVARIATIONS" + " to " + sortingUser);
			stmt.executeUpdate("grant insert on " + ownerUser + "." + "ONSITEINVENTORYADJUSTMENT" + " to " + sortingUser);
			stmt.executeUpdate("grant insert on " + ownerUser + "." + "ROUTECONTROL" + " to " + sortingUser);
			stmt.executeUpdate("grant insert on " + ownerUser + "." + "ROUTESTOP" + " to " + sortingUser);
			stmt.executeUpdate("grant insert on " + ownerUser + "." + "SCAN" + " to " + sortingUser);
			stmt.executeUpdate("grant insert on " + ownerUser + "." + "SCANFLAG" + " to " + sortingUser);
			stmt.executeUpdate("grant insert on " + ownerUser + "." + "UNIQUEITEMFLAG" + " to " + sortingUser);
			stmt.executeUpdate("grant insert on " + ownerUser + "." + "UNIQUEITEMROUTE" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "DELIVERYVARIATIONS" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "EMBLEMHISTORY" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "ISSUEHISTORY" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "ONSITEINVENTORYADJUSTMENT" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "UNIQUEITEM" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "UNIQUEITEMFIXEDINFO" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "UNIQUEITEMNONPOOL" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "UNIQUEITEMROUTE" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "UNRELATEDLOAN" + " to " + sortingUser);
			stmt.executeUpdate("grant update on " + ownerUser + "." + "WEARERINVENTORY" + " to " + sortingUser);
		} catch (Exception ex) {
			throw ex;
		} finally {
			DbUtils.close((stmt));
		}
	}

	/**
	 * grant execute privilege for a sorting user
	 * 
	 * @param conn
	 *            connection to database
	 * @param ownerUser
	 *            owner of procedure
	 * @param sortingUser
	 *            sorting user to give the rights
	 * @param procedureName
	 *            procedure to grant
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public void grantExecuteToSortingUser(Connection conn, String ownerUser, String sortingUser, String procedureName) throws Exception {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			try {
				// Error code 2204 from the grant is tolerated; any other SQL error is rethrown
				// before the synonym is tried.
				stmt.executeUpdate("grant execute on " + ownerUser + "." + procedureName + " to " + sortingUser);
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() != 2204) {
					throw sqle;
				}
			}
			try {
				// A public synonym with the object's own name is created; error code 955 is
				// tolerated and other errors are rethrown.
				stmt.executeUpdate("create public synonym " + procedureName + " for " + ownerUser + "." + procedureName);
			} catch (SQLException sqle) {
				if (sqle.getErrorCode() != 955) {
					throw sqle;
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			DbUtils.close((stmt));
		}
	}

	/**
	 * Checks and creates missing SYNONYMS. Calls the procedure
	 * PACK_ABS_DBM.createPublicSynonyms
	 */
	public void createPublicSynonyms() throws ServerArchipelException {
		Connection conn = null;
		CallableStatement stmt = null;

		try {
			conn = (Transaction.getConnection());
			// Errors go to the handler under the system key rather than being thrown from here.
			stmt = conn.prepareCall("begin PACK_ABS_DBM.createPublicSynonyms; end;");
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, "system", "", true, false);
		} finally {
			DbUtils.close((stmt));
		}
	}

	/**
	 * Grants select on tables for user ABSSOLUTE.
	 * Calls the procedure PACK_ABS_DBM.grantToAbssoluteSelectTables
	 */
	public void grantToAbssoluteSelectTables() throws ServerArchipelException {
		Connection conn = null;
		CallableStatement stmt = null;

		try {
			conn = (Transaction.getConnection());
			stmt = conn.prepareCall("begin PACK_ABS_DBM.grantToAbssoluteSelectTables; end;");
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, "system", "", true, false);
		} finally {
			DbUtils.close((stmt));
		}
	}

	/**
	 * Grants select on views for user ABSSOLUTE.
	 * Calls the procedure PACK_ABS_DBM.grantToAbssoluteSelectViews
	 */
	public void grantToAbssoluteSelectViews() throws ServerArchipelException {
		Connection conn = null;
		CallableStatement stmt = null;

		try {
			conn = (Transaction.getConnection());
			stmt = conn.prepareCall("begin PACK_ABS_DBM.grantToAbssoluteSelectViews; end;");
			stmt.execute();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, "system", "", true, false);
		} finally {
			DbUtils.close((stmt));
		}
	}

	public boolean doCheckInternal(CallbackObject progress, long id) throws Exception {
		BufferedWriter buf = null;
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean overallCheckOk = false;
		ProxyCallbackProgressListener proxyPl = new ProxyCallbackProgressListener(progress);
		// The seventh column counts the system-setting conditions attached to each check, which
		// executeCheck compares with the matching settings. With id > 0 only that check is
		// selected, otherwise every active one.
		String sqlStatement = "select DB.DBCONSISTENCYCHECK_ID,\n" 
				+ "       DB.DESCRIPTION,\n" 
				+ "       DB.SQLSTATEMENT,\n"
				+ "       DB.ERRORMESSAGE,\n" 
				+ "       DB.EXACTLYONEROW,\n" 
				+ "       DB.ADDITIONALERRORMESSAGE,\n" 
				+ "       (select count(*)\n"
				+ "          from DBCHECKONSYSTEMSETTING DBSS\n" 
				+ "         where DBSS.DBCONSISTENCYCHECK_ID = DB.DBCONSISTENCYCHECK_ID)\n"
				+ "  from DBCONSISTENCYCHECK DB\n" 
				+ " where DB.ACTIVE = 'Y'\n" 
				+ (id > 0 ? "   and DB.DBCONSISTENCYCHECK_ID = ?\n" : "")
				+ " order by DB.DBCONSISTENCYCHECK_ID";

		try {
			// Each run creates a new file in the log folder named with the current timestamp;
			// Files.createFile throws if that name already exists, and then no check runs.
			String s = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "DBConsistencyCheck" + "_"
					+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt";
			Path path = Paths.get(s);
			Files.createFile(path);
			buf = Files.newBufferedWriter(path, Charset.defaultCharset());

			proxyPl.startProcess();
			// The unit count uses the same filter as the main query, and executeCheck advances the
			// bar once per row, skipped checks included, so the bar ends full.
			proxyPl.setNoOfUnitsBar(getCountChecks(id));
			stmt = conn.prepareStatement(sqlStatement);

			if (id > 0) {
				stmt.setLong(1, id);
			}
			rs = stmt.executeQuery();
			// overallCheckOk becomes true only when executeCheck finishes with no failed or
			// errored check.
			overallCheckOk = executeCheck(buf, proxyPl, rs);

		} finally {
			try {
				// Cleanup and the footer run even when the checks throw; errors here go to
				// serverMgr and do not replace an exception already on its way out.
				DbUtils.close((rs), (stmt));
				proxyPl.endProcess(null);
				// The success footer is written only when all checks ran and none failed. It is
				// written after endProcess and before the writer is closed.
				if (overallCheckOk == true) {
					writeMessage(buf, "");
					writeMessage(buf, "");
					// Only id 0 gets the all-checks wording; any other id is printed in the
					// footer.
					if (id == 0L) {
						writeMessage(buf, "ALL CONSISTENCY CHECKS WERE RUN SUCCESSFULLY.");
					} else {
						writeMessage(buf, "CONSISTENCY CHECK #" + id + " WAS RUN SUCCESSFULLY.");
					}
				}
				if (buf != null)
					buf.close();
			} catch (Exception ex) {
				try {
					serverMgr.handle(ex);
				} catch (Exception x) {
					ExceptionHandlerServer.handleWithLogOnly(x, "");
				}
			}
		}
		return overallCheckOk;
	}

	public int getCountChecks(long id) throws SQLException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Counts active checks with the same id filter as doCheckInternal; count always yields
			// one row, so the result of rs.next() is not checked. Exceptions propagate to the
			// caller.
			stmt = conn.prepareStatement("select count(db.dbconsistencycheck_id) from dbconsistencycheck db where db.active = 'Y' "
					+ (id > 0 ? " and db.dbconsistencycheck_id = ? " : ""));

			if (id > 0) {
				stmt.setLong(1, id);
			}
			rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			DbUtils.close((rs), (stmt));
		}
	}

	@SuppressWarnings("resource")
	public boolean executeCheck(BufferedWriter buf, ProxyCallbackProgressListener callbackObj, ResultSet rsDB) throws Exception {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmtSS = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSS = null;
		ResultSetMetaData rsmd = null;
		String msgHeaderColumns = "";
		String msgData = "";
		boolean checkOk = true;

		try {
			// Counts a check's conditions whose name and value match a row in systemsetting;
			// prepared once and reused for every check.
			stmtSS = conn.prepareStatement("select count(*) " + "	from dbcheckonsystemsetting db "
					+ "	where db.dbconsistencycheck_id = ? "
					+ " and exists (select s.name from systemsetting s where s.name = db.name and s.value = db.value)");

			while (rsDB.next()) {
				msgHeaderColumns = "";
				boolean executeCheck = true;
				long idDB = rsDB.getLong(1);
				String description = rsDB.getString(2);
				String sqlStatement = rsDB.getString(3);
				String errorMessage = rsDB.getString(4);
				// EXACTLYONEROW 'Y' selects count mode and any other value list mode; a null here
				// throws and ends all checks through the outer catch.
				boolean exactlyOneRow = rsDB.getString(5).equals("Y");
				String errorMessageAdditional = rsDB.getString(6);
				int countDefinedSS = rsDB.getInt(7);

				// the check only runs when all its system settings match
				if (countDefinedSS > 0) {
					stmtSS.setLong(1, idDB);
					rsSS = stmtSS.executeQuery();
					rsSS.next();
					// Example: three conditions defined and two matching gives 2 != 3, so the
					// check is skipped and writes nothing to the file.
					if (rsSS.getInt(1) != countDefinedSS) {
						executeCheck = false;
					}
				}

				// The bar advances for skipped checks too, matching the count from getCountChecks.
				callbackObj.incrementBar();
				if (executeCheck) {
					writeMessage(buf, "");
					writeMessage(buf, "#" + idDB + " " + "Check: " + description);
					try {
						// A scrollable result set is needed because the code jumps to the first
						// row and later back before it.
						stmt = conn.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
						rs = stmt.executeQuery();
						rsmd = rs.getMetaData();
						int numberOfColumns = rsmd.getColumnCount();

						for (int i = 1; i <= numberOfColumns; i++) {
							StringBuilder builder = new StringBuilder("");
							// Each column is as wide as the larger of its display size and its
							// name length: display size 10 with name ID gives 10, display size 5
							// with a 12-character name gives 12.
							int size = (rsmd.getColumnDisplaySize(i) < rsmd.getColumnName(i).length()) ? rsmd.getColumnName(i).length()
									: rsmd.getColumnDisplaySize(i);

							if (rsmd.getColumnType(i) == Types.NUMERIC) {
								ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { ABSUtil.LeftPad(rsmd.getColumnName(i), size, ' ') + " " });
							} else {
								ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { ABSUtil.rightPad(rsmd.getColumnName(i), size, ' ') + "  " });
							}
							msgHeaderColumns += builder.toString();
						}

						if (exactlyOneRow) {
							// Count mode reads the first column of the first row: 0 is an error
							// with errorMessage; more than 1 writes ADDITIONALERRORMESSAGE, an
							// error unless that text is exactly OK; 1 writes OK. No row at all is
							// an unexpected error.
							if (rs.first()) {
								int count = rs.getInt(1);
								if (count == 0) {
									writeMessage(buf, "Error: " + errorMessage);
									checkOk = false;
									// continue still passes through the finally that closes rs and
									// stmt before the next check.
									continue;
								} else if (count > 1) {
									if ("OK".equals(errorMessageAdditional)) {
										writeMessage(buf, errorMessageAdditional);
									} else {
										writeMessage(buf, "Error: " + errorMessageAdditional);
										checkOk = false;
									}
									continue;
								} else {
									writeMessage(buf, "OK");
								}
							} else {
								writeMessage(buf, "Unexpected error.");
								checkOk = false;
							}
						} else {
							// List mode treats any returned row as a failure and writes the error,
							// the header and every row, so a passing check's query must return no
							// rows.
							if (rs.first()) {
								writeMessage(buf, "Error: " + errorMessage);
								writeMessage(buf, msgHeaderColumns);

								checkOk = false;
								// beforeFirst rewinds after rs.first() so the loop also prints the
								// first row.
								rs.beforeFirst();
								while (rs.next()) {
									msgData = "";
									for (int i = 1; i <= numberOfColumns; i++) {
										int size = (rsmd.getColumnDisplaySize(i) < rsmd.getColumnName(i).length()) 
												? rsmd.getColumnName(i).length()
												: rsmd.getColumnDisplaySize(i);
										StringBuilder builder = new StringBuilder("");

										if (rsmd.getColumnType(i) == Types.NUMERIC) {
											// Data cells use the same widths as the header, and a
											// null value is printed as an empty cell.
											ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {
													ABSUtil.LeftPad(String.valueOf((rs.getObject(i) != null) ? rs.getObject(i) : ""), size, ' ') + "  " });
										} else {
											ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {
													ABSUtil.rightPad(String.valueOf((rs.getObject(i) != null) ? rs.getObject(i) : ""), size, ' ') + "  " });
										}
										msgData += builder.toString();
									}
									writeMessage(buf, msgData);
								}
							} else {
								writeMessage(buf, "OK");
							}
						}
					} catch (SQLException sqle) {
						// A failing check query is written to the file with its SQL and counts as
						// a failure, but the remaining checks still run.
						writeMessage(buf, "SQLException " + sqle.getMessage() + ": " + sqlStatement);
						checkOk = false;
					} finally {
						DbUtils.close((rs), (stmt));
					}
				}
			}

		} catch (Exception ex) {
			// Any other exception stops the remaining checks and marks the run failed.
			checkOk = false;
			try {
				serverMgr.handle(ex);
			} catch (Exception x) {
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		} finally {
			try {
				// Closes the reused count statement, the last count result set and the last
				// check's statement and result set.
				if (stmtSS != null) {
					stmtSS.close();
				}
				if (rsSS != null) {
					rsSS.close();
				}
				DbUtils.close((rs), (stmt));
			} catch (Exception ex) {
				try {
					serverMgr.handle(ex);
				} catch (Exception x) {
					ExceptionHandlerServer.handleWithLogOnly(x, "");
				}
			}
		}
		return checkOk;
	}

	@AbsServerTransactional(propagation = AbsPropagation.SUPPORTS)
	public void writeMessage(BufferedWriter buf, String msg) throws Exception {

		// Each message becomes one line ended by the platform line separator.
		buf.write(msg);
		buf.newLine();
	}

	/**
	 * Any row in my_sperrorlog marks the script failed with code 999, so the table must be empty
	 * before the script runs, which checkSperrorlogTable ensures; on success the script text is
	 * saved to sqlscript.
	 */
	@AbsServerTransactional(doCommit = true)
	/**
	 * Performe some checks after a script is run successfully
	 * 
	 * @param script
	 * @return Error Code
	 */
	public int afterScriptExecutionAction(File script) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int errorCode = 0;
		try {
			conn = Transaction.getConnection();

			// check the script error log
			stmt = conn.prepareStatement("select message from my_sperrorlog");
			rs = stmt.executeQuery();
			if (rs.next()) {
				errorCode = 999;
				// Only the first error message is logged, and the script's sqlscript row is then
				// set to 'N'.
				ExceptionHandlerServer.addToLog("\nUpdating script " + script.getName() + " failed - error:\n" + rs.getString(1));
				updateScriptStatus(script.getName(), false);
			}
			// SAVE SCRIPT CONTENT IN DB
			else {
				saveScriptContent(script);
			}
		} catch (Exception ex) {
			// Any exception also gives 999 and is only logged.
			errorCode = 999;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			DbUtils.close((rs), (stmt));
		}
		return errorCode;
	}
	
	@AbsServerTransactional(doCommit = true)
	public void updateScriptStatus(String scriptName, boolean successful) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Transaction.getConnection();
			
			// The flag is written as a literal and only the name is bound; if no row has that
			// name, nothing changes.
			stmt = conn.prepareStatement("update sqlscript set issuccessful = " + 
					(successful ? "'Y'" : "'N'") + " where scriptname = ?");
			stmt.setString(1, scriptName);
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			DbUtils.close((stmt));
		}
	}
	
	@AbsServerTransactional(doCommit = true)
	public void checkSperrorlogTable() throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = (Transaction.getConnection());
			String strStmt = "truncate table my_sperrorlog";
			stmt = conn.prepareStatement(strStmt);
			stmt.execute();
		} catch (SQLException ex) {
			// When the table does not exist it is created with the columns
			// afterScriptExecutionAction reads from; other SQL error codes end the method with no
			// further action.
			if (ex.getErrorCode() == ExceptionHandlerServer.TABLE_DOES_NOT_EXISTS) {
				try {
					// create table if does not exists
					stmt.close();

					String strStmt = "CREATE TABLE my_sperrorlog("
							+ "   username VARCHAR(256)," 
							+ "   timestamp TIMESTAMP(6)," 
							+ "   script CLOB,"
							+ "   identifier VARCHAR(256)," 
							+ "   message CLOB," 
							+ "   statement CLOB " 
							+ ")";

					stmt = conn.prepareStatement(strStmt);
					stmt.execute();
				} catch (SQLException e) {
					// The handler receives the original truncate exception, not the create failure
					// in e.
					ExceptionHandlerServer.handle(ex, "" + " ");
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "" + " ");
		} finally {
			DbUtils.close((stmt));
		}
	}
	
}
