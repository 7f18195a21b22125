/*
 * Upgrades a database schema from the SQL script files in the configured scripts folder, and
 * leaves the vendor-specific work to abstract methods that subclasses implement: connections,
 * users, grants, backups and data pump. The public updateDB first runs or verifies a pack script,
 * then hands off to a private overload. That overload collects update, PL/SQL and system-settings
 * scripts, may let the user confirm them in a chooser, and runs them through UpdateDBTool.
 * Outcomes come back through static fields (script name, error code, log name) that setValues
 * copies from UpdateDBTool. Each run therefore sets the error code before executing and reads it
 * only afterwards. Database lookups go to a DBToolSQLHelper bean and server-wide state to an
 * IServerMgr.
 */
package obvatia.dal.session;

import obvatia.bl.IServerMgr;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.bl.session.UpdateDBTool;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.DBToolException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.FrameServer;
import obvatia.forms.LogViewer;
import obvatia.forms.MainUI;
import obvatia.forms.MyFileChooser;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.JABSProgressBar;

import java.awt.Dimension;
import java.io.File;
import java.io.FilenameFilter;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.NamingException;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Subclasses supply the database-specific operations; this base class owns script discovery,
 * ordering and execution, and it needs the scripts folders to exist when an instance is built.
 */
public abstract class DBTool {
    protected transient ABSResourceBundle res;

    /**
     * Passed unchanged to every UpdateDBTool created here and, as dbUser, to the pack-script
     * check; the constructor starts both at null.
     */
    protected String dbUser;
    protected String dbPassword;
    /**
     * Points at this instance so the anonymous Thread bodies below can pass the DBTool to
     * executeScripts; inside those bodies a plain this would be the Thread.
     */
    protected DBTool thisObj;
    /**
     * Static, so the outcome of the most recent script run is shared by all instances; setValues
     * is the only writer of the name and log fields.
     */
    private static String thisScriptName;
    /**
     * 0 means success, SCRIPT_IN_PROGRESS means a run started but no result was copied back, and
     * any other value is an error code from UpdateDBTool.
     */
    private static int thisErrorCode;
    /**
     * Reset to false at the start of updateDB and set to true by getUpdateScriptsToRun in run mode
     * when it finds at least one update script; when the pack script failed, a true value aborts
     * the update.
     */
    public boolean thisUpdateScripts;
    /**
     * Read by handleScriptError, which opens a LogViewer on this name with spaces replaced by
     * underscores.
     */
    static String thisLogName;
    protected File sqlScriptsDir;
    /**
     * Both versions are set at the start of updateDB, and the script finders read them, so those
     * finders need updateDB to have run first.
     */
    protected VersionDto dbVersion;
    protected VersionDto serverVersion;
    /**
     * Reloaded from the server manager by every constructor; being a TreeMap, its keys stay
     * sorted, which getlastScriptOfCurrentVersion relies on.
     */
    static TreeMap<String, String> lastScriptList;
    protected JFrame parentFrame;
    protected DBToolSQLHelper dbToolSQLHelper;

    private IServerMgr serverMgr;

    /**
     * Sentinel written just before a run; handleScriptError ignores it, while updateDB treats it
     * like any other non-zero code.
     */
    private static final int SCRIPT_IN_PROGRESS = -999999;

    public static final String ABSDUMPDIR = "ABSDUMPDIR";

    public static final int CHECK_PRIV_ALL = 0;
    public static final int CHECK_PRIV_EXP_ONLY = 1;
    public static final int CHECK_PRIV_IMP_ONLY = 2;
    public static final int CHECK_PRIV_DIRECTORY_ONLY = 3;

    static {
        // Stays null until the first constructor loads it, so getlastScriptOfCurrentVersion fails
        // if it is called before any instance exists.
        lastScriptList = null;
    }

    /**
     * Construtor
     * @param parentFr parent Form
     * @throws RemoteException if communication problem
     * @throws NamingException if communication problem
     * @throws ServerArchipelException
     */
    protected DBTool(JFrame parentFr) throws RemoteException, NamingException, ServerArchipelException {
        res = ABSResourceBundle.getBundle("FrameServer_Res");
        dbUser = null;
        dbPassword = null;
        thisObj = null;
        sqlScriptsDir = null;
        thisObj = this;
        parentFrame = parentFr;
        // A remote server is reached through the UI's server manager, and a local one through the
        // ServerMgr singleton; all later calls go through whichever was chosen.
        if (FrameServer.isRemoteServer()) {
            serverMgr = MainUI.getServerManager();
        } else {
            serverMgr = ServerMgr.getInstance();
        }
        dbToolSQLHelper = Main.getBean(DBToolSQLHelper.class);
        // Every failure in the folder checks below is caught here and handed to
        // ExceptionHandlerServer.handle, so whether a missing folder stops construction depends on
        // that handler.
        try {
            lastScriptList = serverMgr.getLastScriptList();
            String sqlScriptsDirString = ABSFolders.getInstance().getSQLScriptsFolder();
            // The scripts folder itself is not checked here; if it is missing, listFiles later
            // returns null and the finders report or skip it.
            sqlScriptsDir = new File(sqlScriptsDirString);
            // The completed, log and create-database folders must already exist as directories,
            // otherwise a ServerArchipelException is raised, with the localized message for the
            // completed folder.
            String sqlCompletedDirString = ABSFolders.getInstance().getSQLScriptsCompletedFolder();
            File fCompleted = new File(sqlCompletedDirString);
            if (!fCompleted.isDirectory())
                throw new ServerArchipelException(res.getString("msgFolder1") + " " + sqlCompletedDirString + " " + res.getString("msgFolder2") + "!", "");

            String sqlLogDirString = ABSFolders.getInstance().getSQLScriptsLogFolder();
            File fLog = new File(sqlLogDirString);
            if (!fLog.isDirectory())
                throw new ServerArchipelException("Directory " + sqlLogDirString + " does not exist!", "");

            String sqlCreateDBDirString = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
            File fCreateDB = new File(sqlCreateDBDirString);
            if (!fCreateDB.isDirectory())
                throw new ServerArchipelException("Directory " + sqlCreateDBDirString + " does not exist!", "");

            if (!fLog.isDirectory())
                throw new ServerArchipelException(res.getString("msgFolder1") + " " + sqlLogDirString + " " + res.getString("msgFolder2") + "!", "");

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        }

    }

    private static void setValues(UpdateDBTool t) {
        // Copies the current script name, error code and log name out of the UpdateDBTool into the
        // static fields, so later checks see that tool's last state.
        thisScriptName = t.getCurrentScriptName();
        thisErrorCode = t.getCurrentErrorCode();
        thisLogName = t.getCurrentLogName();
    }

    /**
     * @param value Set a code (int) that will describe an error state
     */
    public static void setErrorCode(int value) {
        // Static, so resetting it affects every instance; updateDB calls it with 0 before any
        // script runs.
        thisErrorCode = value;
    }

    /**
     * Update a Oracle database to Application version.
     * When neither strongCheck nor findScripts is set, only the check for missing scripts is done.
     * @param databaseVersion actual version of the schema
     * @param appVersion current aplication version
     * @param strongCheck true - show the scripts to be executed in a chooser before running them
     * @param findScripts true - run the scripts without showing a chooser
     * @throws Exception
     */
    public void updateDB(VersionDto databaseVersion, VersionDto appVersion, boolean strongCheck, boolean findScripts) throws Exception {
        // Refuses to start unless the server manager reports a database home directory.
        if (serverMgr.getDatabaseHomeDir() == null)
            throw new ServerArchipelException("OracleHome must be defined in server.properties file!", "");

        dbVersion = databaseVersion;
        serverVersion = appVersion;
        // Clears the shared error code and the update-scripts flag before any finder runs, because
        // getUpdateScriptsToRun may set the flag during this call.
        int retValue = 0;
        setErrorCode(retValue);
        thisUpdateScripts = false;
        //Run PACK_SCRIPT
        File packScriptToRun;
        {
            // 1 marks "no pack script executed from a file"; it stays 1 when neither candidate
            // file exists.
            retValue = 1;
            // Looks first for a plain PACK_SCRIPT.sql, then for PACK_SCRIPT.<revision>.sql when
            // hashToRevision maps the server hash, or PACK_SCRIPT.<hash>.sql when it does not.
            packScriptToRun = new File(sqlScriptsDir, "PACK_SCRIPT.sql");
            if (packScriptToRun.exists()) {
                // runPackScript returns the error code left by the run, 0 on success.
                retValue = runPackScript(parentFrame, packScriptToRun);
            } else {
                String packScriptName = "PACK_SCRIPT.";
                if (ABSUtil.hashToRevision.get(serverVersion.getHash()) != null)
                    packScriptName = packScriptName + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql";
                else
                    packScriptName = packScriptName + serverVersion.getHash() + ".sql";

                packScriptToRun = new File(sqlScriptsDir, packScriptName);
                if (packScriptToRun.exists())
                    retValue = runPackScript(parentFrame, packScriptToRun);
            }

            // A value of 1 means no file ran or the run returned 1; the database must then already
            // record the pack script, otherwise the update stops, and retValue is cleared to 0.
            // Any other non-zero code passes through to the overload as a failed pack script.
            if (retValue == 1) {
                if (!isPackScriptRunIntoDB(true))
                    throw new ServerArchipelException(res.getString("msgPackScriptMissing"),
                            res.getString("msgPackScriptMissing"));

                retValue = 0;
            }
        }

        updateDB(databaseVersion, appVersion, strongCheck, findScripts, retValue);
    }

    private void updateDB(VersionDto databaseVersion, VersionDto appVersion, boolean strongCheck, boolean findScripts, int retValue) throws Exception {
        // Only when a run is requested are old scripts moved aside by the finders; in check-only
        // mode they are just listed.
        List<File> scriptsToRun = getDBScriptsToRun(strongCheck || findScripts);
        // Check-only mode reports missing scripts and returns. A DBToolException becomes a
        // ServerArchipelException with the missing-scripts message, while other exceptions go to
        // the handler and do not stop the method.
        if (!strongCheck && !findScripts) {
            try {
                dbToolSQLHelper.getMissingScripts(false, scriptsToRun,
                        sqlScriptsDir, lastScriptList, databaseVersion, appVersion);

            } catch (DBToolException ex) {
                throw new ServerArchipelException("", res.getString("msgMissingUpdateScripts"));
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
            return;
        }

        List<File> conversionScripts = new ArrayList<File>();
        if (strongCheck) {
            // In strong-check mode UpdateDBTool also supplies conversion scripts, and setValues
            // copies that tool's state into the static fields.
            UpdateDBTool updateDBTool = new UpdateDBTool(dbUser,
                    dbPassword, sqlScriptsDir, serverMgr.getDBUpdateType());
            conversionScripts.addAll(updateDBTool
                    .getConversionScriptsToRun());
            setValues(updateDBTool);
            // check if there is a conversion script
            // a conversion script cannot be run alone
            // it should be put in a group of at least 3 scripts
            if (conversionScripts != null && conversionScripts.size() > 0) {
                // With one or two conversion scripts the user is warned and they are dropped; with
                // three or more they are appended after the update, PL/SQL and settings scripts,
                // so they run last.
                if (conversionScripts.size() < 3) {
                    JOptionPane
                            .showMessageDialog(
                                    parentFrame,
                                    "Conversion scripts not run. Not all scripts provided. See server log for details.",
                                    "Conversion warning",
                                    JOptionPane.ERROR_MESSAGE);
                    conversionScripts.clear();
                } else {
                    // join with scriptsToRun
                    scriptsToRun.addAll(conversionScripts);
                }
            }
            // The tablespace check runs only when the update type equals "procedure", compared
            // ignoring case.
            if (serverMgr.getDBUpdateType().compareToIgnoreCase("procedure") == 0) {
                // get tablespace usage and free space available
                // this is not running on MS SQL Server
                tablespaceCheck();
            }
            // Repeats the missing-scripts check, now with any conversion scripts included in the
            // list.
            try {
                dbToolSQLHelper.getMissingScripts(false,
                        scriptsToRun, sqlScriptsDir, lastScriptList,
                        databaseVersion, appVersion);
            } catch (DBToolException ex) {
                throw new ServerArchipelException("",
                        res.getString("msgMissingUpdateScripts"));
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }

        // With nothing to run, control falls straight to the error-code check and the final
        // recheck.
        if (scriptsToRun != null && scriptsToRun.size() > 0) {
            // Pack script succeeded or was already recorded. For the "procedure" update type
            // without the needed rights, the method returns without running anything or
            // rechecking.
            if (retValue == 0) {
                if (serverMgr.getDBUpdateType().compareToIgnoreCase("procedure") == 0 && !hasUserRightsForPackScript())
                    return;

                Thread.sleep(2000L);
                if (strongCheck) {
                    // Only the dialog's result code is used; scriptsToRun runs as built, whatever
                    // files are selected in the chooser. A result other than 0 (approve) aborts
                    // with DBToolException.
                    retValue = showFileChooser(scriptsToRun);
                    if (retValue != 0)
                        throw new DBToolException("", "");

                    runUpdateScripts(parentFrame, scriptsToRun);
                } else {
                    runMuteUpdateScripts(parentFrame, scriptsToRun);
                }
            } else {
                // The pack script failed. If update scripts were found in run mode the update
                // aborts; otherwise the remaining PL/SQL, settings or conversion scripts may still
                // run.
                if (thisUpdateScripts)
                    throw new DBToolException("", "");

                Thread.sleep(2000L);
                if (strongCheck) {
                    // Unlike the branch above, a cancelled chooser here just returns without an
                    // exception and without the final recheck.
                    retValue = showFileChooser(scriptsToRun);
                    if (retValue == 0) {
                        runUpdateScripts(parentFrame, scriptsToRun);
                    } else
                        return;
                } else {
                    runMuteUpdateScripts(parentFrame, scriptsToRun);
                }
            }
        }
        // The code is non-zero after a failed script, and also when a runner body threw before
        // setValues and left SCRIPT_IN_PROGRESS in place; both cases raise DBToolException.
        if (thisErrorCode != 0) {
            throw new DBToolException("", "");
        } else {
            // On success the versions are reloaded, so the final missing-scripts check, called
            // with true, compares against the database version after the update.
            serverMgr.retrieveVersions();
            dbVersion = serverMgr.getDBVersion();
            try {
                dbToolSQLHelper.getMissingScripts(true, scriptsToRun, sqlScriptsDir, lastScriptList, dbVersion, appVersion);
            } catch (DBToolException ex) {
                throw new ServerArchipelException("", res.getString("msgMissingUpdateScripts"));
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }

    }

    private int showFileChooser(final List<File> scriptsToRun) throws Exception {
        // The list is copied into an array so that every candidate script starts out selected in
        // the chooser.
        File[] fs = new File[scriptsToRun.size()];
        Iterator<File> itf = scriptsToRun.iterator();
        int i = 0;
        while (itf.hasNext())
            fs[i++] = itf.next();

        MyFileChooser fc = new MyFileChooser(sqlScriptsDir, false, false);
        fc.addPropertyChangeListener(fc);
        fc.setDialogTitle(res.getString("titleRunScripts"));
        fc.setPreferredSize(new java.awt.Dimension(500, 400));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(true);
        // Only files contained in scriptsToRun are shown. List.indexOf uses File.equals, which
        // compares paths, so a file reached through a different path form would be hidden.
        FileFilter ff = new FileFilter() {
            public boolean accept(File f) {
                if (scriptsToRun.indexOf(f) > -1)
                    return true;
                else
                    return false;
            }

            public String getDescription() {
                return res.getString("msgScriptFileFilter") + " (*.sql)";
            }
        };
        fc.addChoosableFileFilter(ff);
        fc.setSelectedFiles(fs);

        // Returns the JFileChooser result; callers treat 0 as approval.
        return fc.showDialog(parentFrame, res.getString("titleRun"));

    }

    private void runUpdateScripts(final JFrame parentFrame, final List<File> scriptsToRun) throws Exception {
        // Set before the run so that a failure before setValues still leaves a non-zero code
        // behind.
        thisErrorCode = SCRIPT_IN_PROGRESS;

        final JABSProgressBar progressBar = new JABSProgressBar(parentFrame);
        progressBar.setModal(true);
        progressBar.setSize(new Dimension(300, 50));
        progressBar.validate();
        progressBar.setTitle("Run script...");

        try {
            progressBar.setNoOfUnitsBar(scriptsToRun.size() + 4);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, " ");
        }

        // execute script
        Thread th = new Thread() {
            public void run() {
                try {
                    UpdateDBTool updateDBTool;
                    updateDBTool = new UpdateDBTool(dbUser, dbPassword, sqlScriptsDir, serverMgr.getDBUpdateType());
                    updateDBTool.executeScripts(thisObj, scriptsToRun, progressBar, false);
                    setValues(updateDBTool);
                    // On a real error this shows the log viewer and an error dialog before the
                    // code below checks the result.
                    handleScriptError();
                } catch (Exception e) {
                    // An exception here is only logged; the error code then remains
                    // SCRIPT_IN_PROGRESS, so the post-run steps are skipped.
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                }
            }
        }; //th
        th.run();

        // The post-run steps run only after a successful script run, in order: compile invalid
        // objects, public synonyms, grants on tables and views, then sorting users. An exception
        // in one step skips the rest and shows a dialog.
        if (thisErrorCode == 0) {
            int retCompileInvalidObjects = 0;
            try {
                progressBar.setTitle("Compile invalid objects");
                retCompileInvalidObjects = compileInvalidObjectsWrapper();
                progressBar.increment();
                progressBar.repaint();

                progressBar.setTitle("Create public synonyms");
                createPublicSynonyms();
                progressBar.increment();
                progressBar.repaint();

                progressBar.setTitle("Grant select tables");
                grantToAbssoluteSelectTables();
                progressBar.increment();
                progressBar.repaint();

                progressBar.setTitle("Grant select to views");
                grantToAbssoluteSelectViews();
                progressBar.increment();
                progressBar.repaint();

                progressBar.setTitle("Grant to sorting users");
                grantToSortingUsers(dbUser);
                progressBar.increment();
                progressBar.repaint();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithDialog(parentFrame, ex, "");
            }

            // A non-zero compile result hides the progress bar and reports PL/SQL object errors;
            // it does not change thisErrorCode, so updateDB still continues.
            if (retCompileInvalidObjects != 0) {
                progressBar.setVisible(false);
                progressBar.dispose();
                ExceptionHandlerServer.handleWithDialog(parentFrame,
                        new Exception("Pl/Sql " + res.getString("msgObjError") + "." +
                                " " + res.getString("msgSee_ServerLog")), "Pl/Sql " + res.getString("msgObjError") + ".");
            }

        }

        progressBar.setVisible(false);
        progressBar.dispose();
    }

    private void runMuteUpdateScripts(final JFrame parentFrame, final List<File> scriptsToRun) throws Exception {
        // Same sequence as runUpdateScripts but with no progress bar and no post-run steps; the
        // caller reads thisErrorCode afterwards to learn the outcome.
        thisErrorCode = SCRIPT_IN_PROGRESS;

        // execute script
        Thread th = new Thread() {
            public void run() {
                try {
                    UpdateDBTool updateDBTool = new UpdateDBTool(dbUser, dbPassword, sqlScriptsDir, serverMgr.getDBUpdateType());
                    updateDBTool.executeScripts(thisObj, scriptsToRun, null, false);
                    setValues(updateDBTool);
                    handleScriptError();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                }
            }
        }; //th

        // Called directly, so the scripts have finished when this method returns.
        th.run();

    }

    private int runPackScript(JFrame parentFrame, final File packScript) throws Exception {
        thisErrorCode = SCRIPT_IN_PROGRESS;
        // A single-element list, because executeScripts takes a list of script files.
        final ArrayList scripts = new ArrayList();
        scripts.add(packScript);
        Thread th = new Thread() {
            public void run() {
                try {
                    UpdateDBTool updateDBTool = new UpdateDBTool(dbUser, dbPassword, sqlScriptsDir, serverMgr.getDBUpdateType());
                    updateDBTool.executeScripts(thisObj, scripts, null, false);
                    setValues(updateDBTool);
                    handleScriptError();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                }
            }
        }; //th
        th.run();
        // Returns 0 on success, UpdateDBTool's code on failure, or SCRIPT_IN_PROGRESS if the run
        // threw before setValues.
        return thisErrorCode;
    }

    protected List<File> getDBScriptsToRun(boolean strongCheck) throws ServerArchipelException {
        // The order of this list becomes the execution order: update scripts, then PL/SQL objects,
        // then system settings.
        List<File> scripts = new ArrayList<File>();
        scripts.addAll(getUpdateScriptsToRun(strongCheck));
        scripts.addAll(getPlSqlScriptsToRun());
        scripts.addAll(getOtherScriptsToRun());
        return scripts;
    }

    /**
     * Overwritten by each getPlSqlScriptsToRun call and read by its filter classes;
     * getOtherScriptsToRun declares its own local template array instead.
     */
    String[] template = null;

    private List<File> getPlSqlScriptsToRun() throws ServerArchipelException {
        List<File> scripts = new ArrayList<File>();
        template = new String[5];
        template[0] = "Plsql_functions";
        template[1] = "Plsql_packages";
        template[2] = "Plsql_procedures";
        template[3] = "Plsql_views";
        template[4] = "Plsql_triggers";
        // Holds, per template index, the name of the current-version file found in the first pass,
        // and stays empty when none was found; the second pass uses it as an upper bound.
        final String[] maxScript = {"", "", "", "", "", ""};
        // Builds major.minor.micro with minor and micro padded to two characters; for example
        // major 5, minor "3" and micro "12" give "5.03.12".
        final String version = serverVersion.getMajor() + "." +
                ((serverVersion.getMinor().length() < 2) ? ("0" + serverVersion.getMinor()) : serverVersion.getMinor()) + "." +
                ((serverVersion.getMicro().length() < 2) ? ("0" + serverVersion.getMicro()) : serverVersion.getMicro());

        for (int i = 0; i < template.length; i++) {
            final int ind = i;
            try {
                FilenameFilter ff = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // Accepts exactly <template>_<version>.<hash>.sql or
                        // <template>_<version>.<revision>.sql, ignoring case, for example
                        // plsql_packages_5.03.12.<hash>.sql.
                        if (!name.equalsIgnoreCase(template[ind].toLowerCase() + "_" + version + "." + serverVersion.getHash() + ".sql")
                                && !name.equalsIgnoreCase(template[ind].toLowerCase() + "_" + version + "." + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql"))
                            return false;
                        else
                            return true;
                    }
                };
                File[] files = sqlScriptsDir.listFiles(ff);
                if (files != null && files.length > 0) {
                    // The name of the last file in the listing is taken as the current script for
                    // this template.
                    File maxPlsql = files[files.length - 1];
                    maxScript[i] = maxPlsql.getName();

                    for (int k = 0; k < files.length; k++) {
                        scripts.add(files[k]);
                    }// for
                } else {
                    // When no file is present, the expected name (using the revision if mapped,
                    // else the hash) is logged as missing, unless the database already records it
                    // as run.
                    String plSqlObjectName = template[ind] + "_" + version;
                    if (ABSUtil.hashToRevision.get(serverVersion.getHash()) != null)
                        plSqlObjectName = plSqlObjectName + "." + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql";
                    else
                        plSqlObjectName = plSqlObjectName + "." + serverVersion.getHash() + ".sql";

                    if (!isScriptRunIntoDatabase(plSqlObjectName))
                        ExceptionHandlerServer.addToLog(plSqlObjectName + " is missing.", 2);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }// for

        //Search for old Plsql scripts and move them
        ArrayList oldScripts = new ArrayList();
        // Second pass: finds earlier PL/SQL files for each template so they can be moved out of
        // the scripts folder.
        for (int i = 0; i < template.length; i++) {
            final int ind = i;
            try {
                FilenameFilter ff = new FilenameFilter() {
                    public boolean accept(File dir, String name) {

                        // A file counts as old when its name starts with the template, sorts no
                        // higher than <template>_<version>.999.sql, and, if a current file was
                        // found, sorts strictly below it. With current plsql_views_5.03.12.x.sql,
                        // plsql_views_5.03.11.x.sql is moved, while the current file and any
                        // plsql_views_5.04 file are kept.
                        if (!name.toLowerCase().startsWith(template[ind].toLowerCase()))
                            return false;
                        else if (name.toLowerCase().compareTo(template[ind].toLowerCase() + "_" + version + ".999.sql") > 0)
                            return false;
                        else if (!maxScript[ind].equals("") && name.toLowerCase().compareTo(maxScript[ind].toLowerCase()) >= 0)
                            return false;
                        else
                            return true;
                    }

                }; // ff

                File[] files = sqlScriptsDir.listFiles(ff);
                if (files != null && files.length > 0) {
                    for (int k = 0; k < files.length; k++) {
                        oldScripts.add(files[k]);
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }

        }// for
        // Old PL/SQL files are moved on every call, unlike getUpdateScriptsToRun, which moves old
        // files only in run mode.
        DBToolUtils.moveOldScripts(oldScripts);
        return scripts;
    }

    private ArrayList getOtherScriptsToRun() throws ServerArchipelException {
        // Accepts only system_settings.<hash>.sql or system_settings.<revision>.sql, ignoring
        // case, with the same missing-file logging as the PL/SQL templates.
        final String[] template = {"System_Settings"};
        ArrayList scripts = new ArrayList();

        for (int i = 0; i < template.length; i++) {
            final int ind = i;
            try {
                FilenameFilter ff = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (!name.equalsIgnoreCase(template[ind].toLowerCase() + "." + serverVersion.getHash() + ".sql")
                                && !name.equalsIgnoreCase(template[ind].toLowerCase() + "." + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql"))
                            return false;
                        else
                            return true;
                    }
                };
                File[] files = sqlScriptsDir.listFiles(ff);
                if (files != null && files.length > 0) {
                    for (int k = 0; k < files.length; k++) {
                        scripts.add(files[k]);
                    }// for
                } else {
                    String scriptName = template[ind] + ".";
                    if (ABSUtil.hashToRevision.get(serverVersion.getHash()) != null)
                        scriptName = scriptName + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql";
                    else
                        scriptName = scriptName + serverVersion.getHash() + ".sql";

                    if (!isScriptRunIntoDatabase(scriptName))
                        ExceptionHandlerServer.addToLog(scriptName + " is missing.", 2);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }

        }// for
        return scripts;
    }

    // abstracte

    /**
     * @param user
     * @param password
     * @throws ServerArchipelException
     */
    public abstract void setDatabaseParameters
            (String serverName, String port, String instance, String user, String password,
             String oracleHomeDir, int dbType, String dbUpdateType)
            throws ServerArchipelException;

    public abstract int compileInvalidObjectsWrapper() throws ServerArchipelException;

    public abstract String[] initDatabases() throws ServerArchipelException;

    public abstract String getHostName();

    public abstract boolean connectToDatabase(final String user, final String password, final String dbName, boolean isAdmin)
            throws ServerArchipelException;

    public abstract Vector getDatabaseUsers(String logonUser, boolean countRows, String dbName)
            throws ServerArchipelException;

    public abstract Vector createUserInDatabase(String user, String password, String dbData, boolean grantAdmin)
            throws ServerArchipelException, Exception;

    public abstract String getDataTS(String user, String defaultTS)
            throws ServerArchipelException;

    public abstract Vector createSortingUserInDatabase(String user, String password, String tmpTS, String sortAreaSize)
            throws ServerArchipelException, Exception;

    public abstract Vector dropUserFromDatabase(String user, String logonUser, boolean dropTables, boolean dropTS)
            throws ServerArchipelException, Exception;

    public abstract void rebuildIndexes(String logonUser, String password)
            throws ServerArchipelException;

    public abstract void analyseSchema(String logonUser, String password)
            throws ServerArchipelException;

    public abstract String getUserDatabaseVersion(String logonUser, String password)
            throws Exception;

    public abstract String getUserCustomerCode(String logonUser, String password)
            throws Exception;

    public abstract String getDatabaseHomeDir();

    public abstract void actionsAfterImport(String logonUser, String password)
            throws Exception;

    public abstract ArrayList getAllTableNames(String user, String dbName) throws Exception;

    public abstract ArrayList getAllI_TableNames(String user, String schemaName) throws Exception;

    protected abstract void createPublicSynonyms() throws ServerArchipelException;

    protected abstract void grantToAbssoluteSelectViews() throws ServerArchipelException;

    protected abstract void grantToAbssoluteSelectTables() throws ServerArchipelException;

    public abstract void grantToSortingUsers(String logonUser) throws ServerArchipelException, Exception;

    public abstract String retrieveBackupLocation(String logonUser, String password) throws ServerArchipelException;

    public abstract void updateBackupLocation(String logonUser, String password, String backupLocation) throws ServerArchipelException;

    public abstract boolean retreiveBeckupDirectoryAccessForNormalConnection(String directoryName, String command, boolean readFiles) throws ServerArchipelException;

    public abstract String[] retreiveBackupFileNamesFromBackupLocation(String user, String password, String backupLocation) throws ServerArchipelException;

    public abstract boolean retrieveBackupPermission(String user, String password, String directoryName, int checkType) throws ServerArchipelException;

    public abstract void grantOrRevokeBackupPermission(boolean grantPermission, String user, String password, String directoryName) throws ServerArchipelException;

    public abstract String retrieveDatabaseSCN(String dbName) throws ServerArchipelException;

    public abstract String retrieveDBVersion(String dbName) throws ServerArchipelException;

    public abstract void startDataPumpExport(String dbUser, String dbPassword, String schemaName, String directoryName,
                                             String dumpFileName, boolean exportDataOnly, boolean compress, String dbName, String scn)
            throws ServerArchipelException;

    public abstract void startDataPumpImport(String dbUser, String dbPassword, String schemaName, String directoryName,
                                             String dumpFileName, String currentSchemaName, boolean importDataOnly, String dbName)
            throws ServerArchipelException;

    /**
     * Find all Script_*.sql in current directory from SQLSCRIPT to Appversion.
     *
     * @param showRunDialog true when the scripts are going to be run; old scripts are then moved away
     * @return the update scripts to run
     * @throws ServerArchipelException
     */
    protected ArrayList getUpdateScriptsToRun(boolean showRunDialog) throws ServerArchipelException {
        // Upper bound: the Script_ name for the server's major, minor and micro with a .99 suffix,
        // or .99.99 when micro is null, so every script of the current release sorts at or below
        // it.
        String toScriptS;
        toScriptS = "Script_"
                + ABSUtil.fill2chars(serverVersion.getMajor()) + "."
                + ABSUtil.fill2chars(serverVersion.getMinor());

        if (serverVersion.getMicro() != null)
            toScriptS = toScriptS + "."
                    + ABSUtil.fill2chars(serverVersion.getMicro())
                    + ".99.sql";
        else
            toScriptS = toScriptS + ".99.99.sql";

        long toScript = DBToolUtils.convertScriptNameToNumber(toScriptS);
        // Lower bound: the last script recorded in the database, or, if none is recorded, a name
        // built from dbVersion with zero suffixes so that every script above the database version
        // qualifies.
        String fromScriptS = dbToolSQLHelper.getLastScriptRunIntoDB();
        if (fromScriptS == null) {
            fromScriptS = "Script_"
                    + dbVersion.toString()
                    + (dbVersion.getMicro() == null ? ".00.00.sql" : ".00.sql");
        }
        long fromScript = DBToolUtils.convertScriptNameToNumber(fromScriptS);
        // Any script numbered below the first one the database recorded is treated as old.
        String firstScriptS = dbToolSQLHelper.getFirstScriptRunIntoDB();
        long firstScript = DBToolUtils.convertScriptNameToNumber(firstScriptS);

        File[] files;
        ArrayList allScripts = new ArrayList();
        try {
            FilenameFilter ff = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.toLowerCase().startsWith("Script_".toLowerCase()) && name.toLowerCase().endsWith(".sql"))
                        return true;
                    else
                        return false;
                }
            };
            // listFiles returns null when the scripts folder is missing, so files.length throws;
            // the catch reports the folder problem and allScripts stays empty, giving an empty
            // result.
            files = sqlScriptsDir.listFiles(ff);
            allScripts = new ArrayList(files.length);

            for (int i = 0; i < files.length; i++) {
                allScripts.add(files[i]);
            }
        } catch (NullPointerException ex) {
            ExceptionHandlerServer.handle(new ServerArchipelException("", "sqlscripts " + res.getString("msgFolder3")), " ");
        }

        ArrayList scripts = new ArrayList();
        ArrayList oldScripts = new ArrayList();
        ArrayList ranScripts = dbToolSQLHelper.getSuccesScriptsIntoDB();
        long scriptNo;

        // ordeneaza toate scripturile
        if (allScripts != null && allScripts.size() > 0) {
            // Sorted first, so both the returned list and the moved list follow FileComparator
            // order.
            Collections.sort(allScripts, new FileComparator());
            for (Iterator it = allScripts.iterator(); it.hasNext(); ) {
                File f = (File) it.next();
                scriptNo = DBToolUtils.convertScriptNameToNumber(f.getName());
                // Scripts older than the first recorded script are neither run nor checked
                // further.
                if (scriptNo < firstScript) {
                    oldScripts.add(f);
                    continue;
                }

                String scriptName = f.getName();

                // Inside the window (fromScript, toScript] ordinary scripts run. A .99 script runs
                // only when dbVersion sorts, ignoring case, below the major.minor read from its
                // name with leading zeros removed; otherwise it is old. Scripts above toScript
                // match neither branch and are ignored.
                if (scriptNo > fromScript && scriptNo <= toScript) {
                    try {
                        if (!scriptName.endsWith(".99.sql")) {
                            scripts.add(f);
                        } else {
                            if (dbVersion.toString().compareToIgnoreCase(
                                    ABSUtil.DeleteLeadChar(DBToolUtils.getVersionMajorAndMinorFromScript(scriptName, scriptName), '0')) >= 0) {
                                oldScripts.add(f);
                            } else {
                                scripts.add(f);
                            }
                        }

                    } catch (ServerArchipelException e) {
                        // A name whose version cannot be read stops the process only in run mode;
                        // otherwise that script is skipped.
                        if (showRunDialog)
                            throw e;
                    }
                }

                // Scripts at or below the last recorded one are checked for gaps: if the database
                // lists a script as successful it is old. Otherwise it is compared with the first
                // script recorded for its own major.minor release; at or below that it is old, and
                // above it the same .99 rule decides.
                if (scriptNo <= fromScript) {
                    if (ranScripts.contains(scriptName)) {
                        oldScripts.add(f);
                        continue;
                    }

                    // get first script from same release
                    String startScriptByVersS;
                    try {
                        startScriptByVersS = dbToolSQLHelper.getFirstOrLastScriptRunIntoDBbyVers(
                                true, DBToolUtils.getVersionMajorAndMinorFromScript(scriptName, scriptName));
                        long startScriptByVers = DBToolUtils
                                .convertScriptNameToNumber(startScriptByVersS);
                        if (scriptNo <= startScriptByVers) {
                            oldScripts.add(f);
                        } else {
                            if (!scriptName.endsWith(".99.sql")) {
                                scripts.add(f);
                            } else {
                                if (dbVersion.toString().compareToIgnoreCase(ABSUtil.DeleteLeadChar(DBToolUtils.getVersionMajorAndMinorFromScript(scriptName, scriptName), '0')) >= 0) {
                                    oldScripts.add(f);
                                } else {
                                    scripts.add(f);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If the per-release lookup fails, the script is included in run mode and
                        // skipped otherwise.
                        if (showRunDialog)
                            scripts.add(f);
                    }
                } //if
            } //for
            // Old files are moved aside only when scripts are about to be run.
            if (showRunDialog)
                DBToolUtils.moveOldScripts(oldScripts);

            if (scripts.size() > 0) {
                // This flag lets updateDB refuse to continue after a failed pack script when
                // update scripts are pending.
                if (showRunDialog)
                    thisUpdateScripts = true;
            }
        } // if
        return scripts;
    }

    /**
     * Extract scripts with issuccessful='Y'
     *
     * @return all update scripts with issuccessful='Y'
     * @throws ServerArchipelException
     */
    private ArrayList getSuccesScriptsIntoDB() throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String scriptName;
        ArrayList scripts = new ArrayList();
        int i = 0;

        try {
            conn = Transaction.getConnection();
            // Reads only update-script names of the Script_ form that the SQLSCRIPT table marks as
            // successful.
            stmt = conn.prepareStatement("select scriptname from SQLSCRIPT where scriptname like 'Script_%.%.%.%.sql' " +
                    " and issuccessful = 'Y' ");
            for (rs = stmt.executeQuery(); rs.next(); ) {
                scriptName = rs.getString(1);
                scripts.add(scriptName);
                i++;
            }//while

            // Zero rows raises an SQLException carrying NO_DATA_FOUND, which the catch passes to
            // the handler like any other error; the list returned may then be empty.
            if (i == 0)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        } // try
        return scripts;
    }

    private boolean isPackScriptRunIntoDB(boolean isMandatory) throws ServerArchipelException {
        // dbUser is passed along so the helper can check the pack script for that user; true makes
        // the record mandatory.
        return dbToolSQLHelper.isPackScriptRunIntoDB(isMandatory, dbUser);
    }

    /**
     * @return the last Script_xx_xx_xx_.sql from lastScriptList for CurrentVersion
     */
    public String getlastScriptOfCurrentVersion() {
        // The value stored under the highest key; an empty list makes lastKey throw
        // NoSuchElementException.
        return lastScriptList.get(lastScriptList.lastKey());
    }

    /**
     * Do Integrity check
     *
     * @param progress
     * @param logWriterID
     * @return
     */
    public boolean doCheck(CallbackObject progress, long logWriterID) {
        return dbToolSQLHelper.doCheck(progress, logWriterID);
    }

    private boolean hasUserRightsForPackScript() throws ServerArchipelException {
        return dbToolSQLHelper.hasUserRightsForPackScript(parentFrame);
    }

    private void tablespaceCheck() throws ServerArchipelException {
        dbToolSQLHelper.tablespaceCheck(res, parentFrame);
    }

    public ArrayList getDatabaseSettingsLocaleAndTimezone() throws ServerArchipelException {
        return dbToolSQLHelper.getDatabaseSettingsLocaleAndTimezone();
    }

    public void storeDatabaseSettingsLocaleAndTimezone(String locale, String timeZone) throws ServerArchipelException {
        dbToolSQLHelper.storeDatabaseSettingsLocaleAndTimezone(locale, timeZone);
    }

    private boolean isScriptRunIntoDatabase(String scriptName) throws ServerArchipelException {
        return dbToolSQLHelper.isScriptRunIntoDatabase(scriptName);
    }

    public int afterScriptExecutionAction(File scriptFile) throws ServerArchipelException {
        return dbToolSQLHelper.afterScriptExecutionAction(scriptFile);
    }

    public void checkSperrorlogTable() throws ServerArchipelException {
        dbToolSQLHelper.checkSperrorlogTable();
    }

    private void handleScriptError() {
        // severe error
        if (thisErrorCode != 0 && thisErrorCode != SCRIPT_IN_PROGRESS) {
            // The log viewer opens only when UpdateDBTool supplied a non-empty log name.
            if (!"".equals(thisLogName))
                new LogViewer(FrameServer.getInstance(), thisLogName.replace(' ', '_'));

            JOptionPane.showMessageDialog(FrameServer.getInstance(), "Unexpected exception.\n"
                    + "Fail to run " + thisScriptName + ".", "Error", JOptionPane.ERROR_MESSAGE);

            // After the modal error dialog closes, the main server frame is made visible again if
            // one exists.
            if (FrameServer.getInstance() != null)
                FrameServer.getInstance().setVisible(true);
        }
    }

}
