package obvatia.bl.session;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.IPlantProcess;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The application server as its clients and the other servers of a cluster call it: system
 * settings, modules and licensed dialogs of a plant, the workstation of a session, diagnostics,
 * and the load balancing calls (start/kill a process, heart beats).
 */
public interface IAppServer {

    /**
     * Starts the plant process on this server; answers the heart beat of the started process.
     */
    IHeartBeat startProcess(Timestamp startedTime, IPlantProcess pp, boolean startedFromClient) throws ServerArchipelException;

    /**
     * Aborts the running execution of the plant process on this server.
     */
    IHeartBeat killProcess(long plantProcessId);

    /**
     * Answers the heart beat of this (slave) server to the master's heart beat.
     */
    IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat);

    /**
     * Each boolean selects one kind of diagnostics to start; this interface does not fix the unit
     * of duration.
     */
    void startDiagnostics(String id, String user, long duration, boolean threadStart, boolean serverHeapStart,
            boolean transactionLogStart, boolean scansLoggingStart, boolean exportSystemSettings, TransactionDebugParameters tdp);

    /**
     * This takes no id or user, so the call does not name which diagnostics run it stops.
     */
    void stopDiagnostics();

    /**
     * The file name part of a path on this server.
     */
    String getFileName(String pathOnServer);

    /**
     * This returns the untyped value; the getters below return a plant setting as boolean, char,
     * int, String or Float.
     */
    Object getSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    Hashtable<String, SystemSettingMin> getSystemSettingsList(Plant plant) throws ServerArchipelException;

    boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    char getCharSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    String getStringSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    /**
     * The result is Float, not float, so it is the only typed setting getter whose result can be
     * null.
     */
    Float getFloatSettingValue(Plant plant, String settingName) throws ServerArchipelException;

    String getServerLanguageCode();

    int getReferenceYear();

    int getReferenceWeek();

    boolean isDatabaseSettingsOverAllUniqueGarmentID();

    /**
     * Like the reference year and week, this takes no plant; it is server-wide.
     */
    boolean isUseWebServices();

    boolean isNewSchedulingMechanism();

    Map<String, Map<String, String>> retrieveModuleLists() throws ServerArchipelException;

    boolean hasModule(String moduleCode) throws ServerArchipelException;

    String getModuleValue(String moduleCode) throws ServerArchipelException;

    /**
     * These two declare RemoteException instead of ServerArchipelException, and the all-plants
     * call returns an ArrayList rather than a List.
     */
    List<Dialogs> getDialogsPerPlant(long plantID) throws RemoteException;

    ArrayList<Dialogs> getDialogsForAllPlants() throws RemoteException;

    /**
     * The session now works at the workstation.
     */
    void setStationName(long sessionID, String stationNumber) throws ServerArchipelException;
}
