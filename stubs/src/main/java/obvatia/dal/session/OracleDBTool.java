// Stands in for the Oracle database host of the database update tool (sqlplus, the data dictionary,
// data pump, directories, users and grants), which cannot be had here: the Oracle-only operations
// report the statement or command they would run (server log and the report file
// <sql log folder>/oracle-standin.txt, which stubs/oracle-home/bin/sqlplus writes too) and return
// neutral results. The update scripts themselves run through DBTool.updateDB and UpdateDBTool.
// It also carries the H2 body of PACK_SCRIPT.convertScriptNameToNumber (h2-schema-applicationaccess.sql).
package obvatia.dal.session;

import obvatia.bl.ServerMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.naming.NamingException;
import javax.swing.JFrame;

/**
 * The database tool on the stand-in of the Oracle host: holds the connection settings given with
 * setDatabaseParameters (user and password are the ones the update scripts run with) and reports
 * every Oracle-only operation instead of running it.
 */
public class OracleDBTool extends DBTool {

    /** Name of the report file in the SQL scripts log folder. */
    public static final String REPORT_FILE = "oracle-standin.txt";

    private String serverName;
    private String port;
    private String instance;
    private String oracleHomeDir;
    private String backupLocation = "";

    public OracleDBTool(JFrame parentFr) throws RemoteException, NamingException, ServerArchipelException {
        super(parentFr);
    }

    /**
     * H2 body of the Oracle package function PACK_SCRIPT.convertScriptNameToNumber(scriptname).
     */
    public static long convertScriptNameToNumber(String scriptName) {
        return DBToolUtils.convertScriptNameToNumber(scriptName);
    }

    /**
     * Writes what the Oracle host would run into the server log and the report file.
     */
    protected void report(String what) {
        String line = "dbtool user=" + dbUser + " would run: " + what;
        ExceptionHandlerServer.addToLog(line);
        File file = new File(ABSFolders.getInstance().getSQLScriptsLogFolder(), REPORT_FILE);
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file, true)) {
            out.write(line + System.lineSeparator());
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot write " + file);
        }
    }

    public void setDatabaseParameters(String serverName, String port, String instance, String user, String password,
                                      String oracleHomeDir, int dbType, String dbUpdateType) throws ServerArchipelException {
        this.serverName = serverName;
        this.port = port;
        this.instance = instance;
        this.dbUser = user;
        this.dbPassword = password;
        this.oracleHomeDir = oracleHomeDir;
    }

    public int compileInvalidObjectsWrapper() throws ServerArchipelException {
        report("begin dbms_utility.compile_schema('" + dbUser + "', false); end;");
        return 0;
    }

    /** The one database of the settings. */
    public String[] initDatabases() throws ServerArchipelException {
        return instance == null ? new String[0] : new String[] {instance};
    }

    public String getHostName() {
        if (serverName != null && serverName.length() > 0) {
            return serverName;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    /** Takes the user the scripts run with; the logon itself is sqlplus's on the Oracle host. */
    public boolean connectToDatabase(String user, String password, String dbName, boolean isAdmin) throws ServerArchipelException {
        dbUser = user;
        dbPassword = password;
        report("connect " + user + "@//" + getHostName() + ":" + port + "/" + dbName + (isAdmin ? " as sysdba" : ""));
        // Always true without any logon, so a wrong password or unknown database is never rejected
        // here, whereas an Oracle logon fails with an error for those.
        return true;
    }

    public Vector getDatabaseUsers(String logonUser, boolean countRows, String dbName) throws ServerArchipelException {
        report("select username from dba_users" + (countRows ? " (with the row count of each schema)" : "") + " on " + dbName);
        // Always an empty Vector, while dba_users on Oracle lists every user of the database.
        return new Vector();
    }

    public Vector createUserInDatabase(String user, String password, String dbData, boolean grantAdmin) throws ServerArchipelException, Exception {
        Vector statements = new Vector();
        statements.add("create user " + user + " identified by *** default tablespace " + dbData);
        statements.add("grant connect, resource to " + user);
        if (grantAdmin) {
            statements.add("grant dba to " + user);
        }
        reportAll(statements);
        return statements;
    }

    public String getDataTS(String user, String defaultTS) throws ServerArchipelException {
        report("select default_tablespace from dba_users where username = '" + user + "'");
        return defaultTS;
    }

    public Vector createSortingUserInDatabase(String user, String password, String tmpTS, String sortAreaSize) throws ServerArchipelException, Exception {
        Vector statements = new Vector();
        statements.add("create user " + user + " identified by *** temporary tablespace " + tmpTS);
        statements.add("grant create session to " + user);
        statements.add("alter system set sort_area_size = " + sortAreaSize + " scope = spfile");
        reportAll(statements);
        return statements;
    }

    public Vector dropUserFromDatabase(String user, String logonUser, boolean dropTables, boolean dropTS) throws ServerArchipelException, Exception {
        Vector statements = new Vector();
        statements.add("drop user " + user + (dropTables ? " cascade" : ""));
        if (dropTS) {
            statements.add("drop tablespace " + user + " including contents and datafiles");
        }
        reportAll(statements);
        return statements;
    }

    public void rebuildIndexes(String logonUser, String password) throws ServerArchipelException {
        report("alter index <each index of " + logonUser + "> rebuild");
    }

    public void analyseSchema(String logonUser, String password) throws ServerArchipelException {
        report("begin dbms_stats.gather_schema_stats('" + logonUser + "'); end;");
    }

    public String getUserDatabaseVersion(String logonUser, String password) throws Exception {
        report("select major, minor, micro from " + logonUser + ".version");
        return "";
    }

    public String getUserCustomerCode(String logonUser, String password) throws Exception {
        report("select customercode from " + logonUser + ".systemsettings");
        return "";
    }

    /** The Oracle home of the settings, else the server's DatabaseHomeDir. */
    public String getDatabaseHomeDir() {
        if (oracleHomeDir != null && oracleHomeDir.length() > 0) {
            return oracleHomeDir;
        }
        return ServerMgr.getInstance().getDatabaseHomeDir();
    }

    public void actionsAfterImport(String logonUser, String password) throws Exception {
        report("begin dbms_utility.compile_schema('" + logonUser + "', false); end; (after import)");
    }

    public ArrayList getAllTableNames(String user, String dbName) throws Exception {
        report("select table_name from all_tables where owner = '" + user + "' on " + dbName);
        // Always an empty list, while all_tables on Oracle lists the tables the owner holds.
        return new ArrayList();
    }

    public ArrayList getAllI_TableNames(String user, String schemaName) throws Exception {
        report("select table_name from all_tables where owner = '" + schemaName + "' and table_name like 'I\\_%' escape '\\'");
        return new ArrayList();
    }

    protected void createPublicSynonyms() throws ServerArchipelException {
        report("create public synonym <each object of " + dbUser + "> for " + dbUser + ".<object>");
    }

    protected void grantToAbssoluteSelectViews() throws ServerArchipelException {
        report("grant select on <each view of " + dbUser + "> to public");
    }

    protected void grantToAbssoluteSelectTables() throws ServerArchipelException {
        report("grant select on <each table of " + dbUser + "> to public");
    }

    public void grantToSortingUsers(String logonUser) throws ServerArchipelException, Exception {
        report("grant select, insert, execute on the sorting objects of " + logonUser + " to the sorting users");
    }

    public String retrieveBackupLocation(String logonUser, String password) throws ServerArchipelException {
        report("select directory_path from all_directories where directory_name = '" + ABSDUMPDIR + "'");
        return backupLocation;
    }

    public void updateBackupLocation(String logonUser, String password, String backupLocation) throws ServerArchipelException {
        report("create or replace directory " + ABSDUMPDIR + " as '" + backupLocation + "'");
        this.backupLocation = backupLocation == null ? "" : backupLocation;
    }

    public boolean retreiveBeckupDirectoryAccessForNormalConnection(String directoryName, String command, boolean readFiles) throws ServerArchipelException {
        report("utl_file access to directory " + directoryName + " (" + command + (readFiles ? ", read files" : "") + ")");
        return false;
    }

    /** The dump files (*.dmp) in the backup folder. */
    public String[] retreiveBackupFileNamesFromBackupLocation(String user, String password, String backupLocation) throws ServerArchipelException {
        String[] names = backupLocation == null ? null : new File(backupLocation).list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".dmp");
            }
        });
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    public boolean retrieveBackupPermission(String user, String password, String directoryName, int checkType) throws ServerArchipelException {
        report("select privilege from all_tab_privs where table_name = '" + directoryName + "' and grantee = '" + user
                + "' (check " + checkType + ")");
        return false;
    }

    public void grantOrRevokeBackupPermission(boolean grantPermission, String user, String password, String directoryName) throws ServerArchipelException {
        report(grantPermission ? "grant read, write on directory " + directoryName + " to " + user
                : "revoke read, write on directory " + directoryName + " from " + user);
    }

    public String retrieveDatabaseSCN(String dbName) throws ServerArchipelException {
        report("select current_scn from v$database on " + dbName);
        // A fixed "0", where v$database on Oracle gives the current system change number; because
        // "0" is not empty, startDataPumpExport reports flashback_scn=0 when handed this value.
        return "0";
    }

    public String retrieveDBVersion(String dbName) throws ServerArchipelException {
        report("select version from v$instance on " + dbName);
        // An empty string, where v$instance on Oracle gives the release of the database.
        return "";
    }

    public void startDataPumpExport(String dbUser, String dbPassword, String schemaName, String directoryName, String dumpFileName,
                                    boolean exportDataOnly, boolean compress, String dbName, String scn) throws ServerArchipelException {
        report(getDatabaseHomeDir() + File.separator + "bin" + File.separator + "expdp " + dbUser + "/***@" + dbName + " schemas=" + schemaName
                + " directory=" + directoryName + " dumpfile=" + dumpFileName + (exportDataOnly ? " content=data_only" : "")
                + (compress ? " compression=all" : "") + (scn != null && scn.length() > 0 ? " flashback_scn=" + scn : ""));
    }

    public void startDataPumpImport(String dbUser, String dbPassword, String schemaName, String directoryName, String dumpFileName,
                                    String currentSchemaName, boolean importDataOnly, String dbName) throws ServerArchipelException {
        report(getDatabaseHomeDir() + File.separator + "bin" + File.separator + "impdp " + dbUser + "/***@" + dbName + " directory=" + directoryName
                + " dumpfile=" + dumpFileName + " remap_schema=" + currentSchemaName + ":" + schemaName
                + (importDataOnly ? " content=data_only" : ""));
    }

    private void reportAll(Vector statements) {
        for (Object statement : statements) {
            report(String.valueOf(statement));
        }
    }
}
