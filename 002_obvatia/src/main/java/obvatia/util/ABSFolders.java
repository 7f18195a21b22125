package obvatia.util;

import java.io.File;

/**
 * The folders of the server installation. They lie under the install folder, which is the
 * folder given with -I, else the system property "obvatia.home", else the working folder:
 * config, log, bin, printjobs (one sub folder per plant), sql (with completed, createdatabase
 * and log) and the user folders userprintjobs and userreports. Every folder is returned with a
 * trailing separator.
 */
public class ABSFolders {

    private static ABSFolders instance = null;

    private String installFolder;

    /**
     * The first ABSFolders created becomes the instance. Later ones work on their own and are not
     * registered.
     */
    public ABSFolders() {
        initFolderSettings();
        synchronized (ABSFolders.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    /** The folders of this process (the first one created, or a new one). */
    public static synchronized ABSFolders getInstance() {
        if (instance == null) {
            instance = new ABSFolders();
        }
        return instance;
    }

    /** Sets the install folder from the system property "obvatia.home" or the working folder. */
    public void initFolderSettings() {
        String home = System.getProperty("obvatia.home");
        if (home == null || home.trim().length() == 0) {
            home = System.getProperty("user.dir");
        }
        // A separator is added where missing, e.g. "/srv/app" becomes "/srv/app/", so sub("log")
        // gives "/srv/app/log/".
        installFolder = withSeparator(home.trim());
    }

    /** Sets the install folder (the -I argument). */
    public void initFolderSettings(String installFolder) {
        if (installFolder == null || installFolder.trim().length() == 0) {
            initFolderSettings();
        } else {
            // A relative -I folder is resolved against the working folder at this call.
            this.installFolder = withSeparator(new File(installFolder.trim()).getAbsolutePath());
        }
    }

    public String getInstallFolder() {
        return installFolder;
    }

    public String getConfigFolder() {
        return sub("config");
    }

    public String getLogFolder() {
        return sub("log");
    }

    public String getBinFolder() {
        return sub("bin");
    }

    /** The print jobs folder of the plant; created when missing. */
    public String getPrintJobsFolder(String plantCode) {
        // A null plant code gives the printjobs folder itself. mkdirs also creates printjobs; the
        // path is returned whether or not the folder exists afterwards.
        String folder = sub("printjobs") + (plantCode == null ? "" : withSeparator(plantCode.trim()));
        new File(folder).mkdirs();
        return folder;
    }

    public String getUserPrintJobsFolder() {
        return sub("userprintjobs");
    }

    public String getUserReportsFolder() {
        return sub("userreports");
    }

    public String getSQLScriptsFolder() {
        return sub("sql");
    }

    public String getSQLScriptsCompletedFolder() {
        // The sql folders are only named here, never created.
        return getSQLScriptsFolder() + "completed" + File.separator;
    }

    public String getSQLScriptsCreateDatabaseFolder() {
        return getSQLScriptsFolder() + "createdatabase" + File.separator;
    }

    public String getSQLScriptsLogFolder() {
        return getSQLScriptsFolder() + "log" + File.separator;
    }

    private String sub(String name) {
        return installFolder + name + File.separator;
    }

    private static String withSeparator(String folder) {
        // "/" is accepted too, as Java also takes it on Windows, so no second separator is added.
        if (folder.endsWith(File.separator) || folder.endsWith("/")) {
            return folder;
        }
        return folder + File.separator;
    }
}
