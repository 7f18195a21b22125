package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOWearerForUI;
import obvatia.bl.garment.MUAWearerProfile;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.garment.Wearer;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.loadbalancer.LoadBalancerService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.MobileUserSession;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionLockedException;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.IPDMyUniformAssistantImage;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDAppServerCluster;
import obvatia.dal.applicationaccess.IPDAppServerClusterContent;
import obvatia.dal.applicationaccess.IPDApplicationServer;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDFailOverMaster;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPlantProcessHistory;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.applicationaccess.webX.IPDSystemUserPreference;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerImage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDMUAWearerProfile;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.mua.IPDMUASettings;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.license.LicInfo;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Server side of application access: logins and system users, workstations, application server
 * registration and clustering, plant processes, server lists (statuses, stays, flags, settings),
 * licences, peak users and dialog-use logging. AppServer calls it inside its server session; the
 * client reaches registerFormName through IApplicationAccessMgr.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

	/** Oracle sequence names: letters, digits, _, $ and #, optionally prefixed by a schema. */
	private static final Pattern SEQUENCE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?");
	/** Classpath file with the predefined reports: dialog code;report file;Dutch;English;German per line. */
	private static final String PREDEFINED_REPORTS_RESOURCE = "/obvatia/bl/applicationaccess/PredefinedReports.txt";
	/** A failover master record older than this is taken as a master that stopped. */
	private static final long MASTER_TIMEOUT_MILLIS = 10L * 60L * 1000L;

	private transient IPDApplicationServer pdApplicationServer;
	private transient IPDAppServerCluster pdAppServerCluster;
	private transient IPDAppServerClusterContent pdAppServerClusterContent;
	private transient IPDFailOverMaster pdFailOverMaster;
	private transient IPDSysUserProfile pdSysUserProfile;
	private transient IPDWorkstation pdWorkstation;
	private transient IPDPlantProcess pdPlantProcess;
	private transient IPDReportParam pdReportParam;
	private transient IPDSystemSetting pdSystemSetting;
	private transient IPDContact pdContact;
	private transient IPDPlant pdPlant;
	private transient IPDStatus pdStatus;
	private transient IPDStay pdStay;
	private transient IPDAutomaticFlag pdAutomaticFlag;
	private transient IPDSystemUserPreference pdSystemUserPreference;
	private transient IPDWearer pdWearer;
	private transient IPDMUAWearerProfile pdMUAWearerProfile;
	private transient IPDMUASettings pdMUASettings;
	private transient IPDCustomer pdCustomer;
	private transient IPDCustomerImage pdCustomerImage;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDPlantProcessHistory pdPlantProcessHistory;
	private transient LoadBalancerService loadBalancerService;

	// BEGIN report params
	@AbsTransactional(doCommit = true)
	public long createReportParams(ArrayList<ReportParam> reportParams) throws ServerArchipelException {
		return applicationAccessService.createReportParams(reportParams);
	}

	@AbsTransactional(doCommit = true)
	public void cleanUpReportParam() throws ServerArchipelException {
		pdReportParam.cleanUpReportParam();
	}
	// END report params

	// BEGIN application server and cluster
	/**
	 * Shutdown time set on the cluster of the application server, null when none is planned.
	 */
	public Timestamp getServerShutDownTime(long appServerClusterContentID) throws ServerArchipelException {
		return pdAppServerCluster.getClusterShutDownTimeForServer(appServerClusterContentID);
	}

	@AbsTransactional(doCommit = true)
	public void updateServerTimestamp2(long applicationServerID) throws ServerArchipelException {
		pdApplicationServer.updateServerTimestamp(applicationServerID);
	}

	/**
	 * Registered record of the server with this host name and port, null when there is none.
	 */
	public ApplicationServer getApplicationServer(String hostName, int serverPort) throws ServerArchipelException {
		try {
			return pdApplicationServer.getRegisteredServer(hostName, serverPort);
		} catch (NoDataFoundException e) {
			return null;
		}
	}

	/**
	 * Creates the server record, or stores it when it already has an ID, with the hardware key
	 * of this machine. When the server belongs to a cluster, the cluster member record is returned
	 * so the caller knows its cluster.
	 */
	@AbsTransactional(doCommit = true)
	public ApplicationServer registerApplicationServer(ApplicationServer as, String hardwareKey) throws ServerArchipelException {
		as.setActive(true);
		// An ID above 0 means the record exists; 0 or less creates it. The hardware key and
		// cluster lookups below use as.getID(), so they need the ID the record gets here.
		if (as.getID() > 0) {
			pdApplicationServer.store(as);
		} else {
			pdApplicationServer.create(as);
		}
		// A null hardware key leaves the stored key as it is.
		if (hardwareKey != null) {
			pdApplicationServer.updateApplicationServerHardwareKey(as.getID(), hardwareKey);
		}
		ArrayList<AppServerClusterContent> clusterContents = pdAppServerClusterContent.getAllAppServerClusterContentByAppServerID(as.getID());
		if (clusterContents != null && !clusterContents.isEmpty()) {
			// When the server is in several clusters, only the first membership returned is used.
			AppServerClusterContent content = clusterContents.get(0);
			// The member record takes the server's current name, port and key, since the returned
			// object stands in for as at the caller.
			content.setServerName(as.getServerName());
			content.setServerPort(as.getServerPort());
			content.setServerKey(as.getServerKey());
			content.setActive(true);
			return content;
		}
		return as;
	}

	public ApplicationServer refreshAppicationServerInfo(String hostName, int serverPort, String serverKey) throws ServerArchipelException {
		return applicationAccessService.refreshAppicationServerInfo(hostName, serverPort, serverKey);
	}

	/**
	 * The server becomes master of the cluster when the cluster has no master, when it already is
	 * the master, or when the failover record of the current master has not been refreshed within
	 * MASTER_TIMEOUT_MILLIS. The failover master record is locked first, so only one server of the
	 * cluster can take over.
	 */
	@AbsTransactional(doCommit = true)
	public boolean tryToBecomeMaster(long appServerClusterId, long applicationServerId) throws ServerArchipelException {
		// The lock must come before loadInfo. If the cluster were read first, two servers could
		// both see the same stale master and both take over.
		pdFailOverMaster.lockAndGetUpdateInfo(appServerClusterId);
		AppServerCluster cluster = new AppServerCluster(appServerClusterId);
		pdAppServerCluster.loadInfo(cluster);
		ApplicationServer master = cluster.getMasterApplicationServer();
		// A server that already is master renews its record through the same path below.
		boolean takeOver = master == null || master.getID() <= 0 || master.getID() == applicationServerId;
		if (!takeOver) {
			FailOverMaster failOverMaster = new FailOverMaster(master.getID());
			failOverMaster.setAppServerCluster(cluster);
			try {
				pdFailOverMaster.loadInfo(failOverMaster, false);
				Timestamp last = failOverMaster.getTimestamp();
				// A null timestamp counts as a stopped master. Example: a last refresh 11 minutes
				// ago is 660,000 ms, above the 600,000 ms timeout, so this server takes over.
				takeOver = last == null || System.currentTimeMillis() - last.getTime() > MASTER_TIMEOUT_MILLIS;
			} catch (NoDataFoundException e) {
				// the master never wrote its record
				takeOver = true;
			}
		}
		if (!takeOver) {
			return false;
		}
		// Only the master reference changes on the loaded cluster; store writes the other fields
		// back as they were loaded.
		cluster.setMasterApplicationServer(new ApplicationServer(applicationServerId));
		pdAppServerCluster.store(cluster);
		try {
			// All records of the cluster go first, so after the create below the new master's
			// record is the only one left.
			pdFailOverMaster.removeAllForAppServerCluster(appServerClusterId);
		} catch (NoDataFoundException e) {
			// the cluster had no master record yet
		}
		FailOverMaster newMaster = new FailOverMaster(applicationServerId);
		newMaster.setAppServerCluster(new AppServerCluster(appServerClusterId));
		pdFailOverMaster.create(newMaster);
		return true;
	}

	/**
	 * All report server clusters by ID.
	 */
	public HashMap<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
		HashMap<Long, ReportServerCluster> result = new HashMap<Long, ReportServerCluster>();
		ArrayList<ReportServerCluster> all = genericGetAll(null, ReportServerCluster.class);
		// A null answer gives an empty map. A repeated ID keeps the last cluster read.
		if (all != null) {
			for (ReportServerCluster rsc : all) {
				result.put(rsc.getID(), rsc);
			}
		}
		return result;
	}
	// END application server and cluster

	// BEGIN database
	public VersionDto fillDatabaseVersion() throws ServerArchipelException {
		try {
			return pdApplicationServer.fillDatabaseVersion();
		} catch (ServerArchipelException e) {
			// Passed on unchanged so rethrow does not log and wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public VersionDto fillOracleVersion() throws ServerArchipelException {
		try {
			return pdApplicationServer.fillOracleVersion();
		} catch (ServerArchipelException e) {
			throw e;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public void testDatabaseConnection() throws ServerArchipelException {
		try {
			pdApplicationServer.testDatabaseConnection();
		} catch (SQLException e) {
			throw rethrow(e);
		}
	}

	public DatabaseSettings getDatabaseSettings() throws ServerArchipelException {
		return pdApplicationServer.getDatabaseSettings();
	}

	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() throws ServerArchipelException {
		try {
			return pdApplicationServer.retrieveDatabaseLoggingSettings();
		} catch (SQLException e) {
			throw rethrow(e);
		}
	}

	@AbsTransactional(doCommit = true)
	public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo loggingInfo) throws ServerArchipelException {
		pdApplicationServer.updateDatabaseLoggingSettings(loggingInfo);
	}

	@AbsTransactional(doCommit = true)
	public void updateDatabaseEnvironmentSetting(String environment) throws ServerArchipelException {
		pdApplicationServer.updateDatabaseEnvironmentSetting(environment);
	}

	public void checkDatabaseSettingsNlsTerritory() throws ServerArchipelException {
		pdApplicationServer.checkDatabaseSettingsNlsTerritory();
	}

	@AbsTransactional(doCommit = true)
	public void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException {
		pdApplicationServer.fillTimezoneInPlantTable(timezone);
	}

	/**
	 * Result of a count statement built by the server itself (no user input).
	 */
	public long getResultSqlCount(String sqlCountStatement) throws ServerArchipelException {
		return pdApplicationServer.getResult(sqlCountStatement);
	}

	/**
	 * Next value of a database sequence. The name cannot be a bind parameter, so it is checked
	 * against the form of a sequence name first.
	 */
	@AbsTransactional(doCommit = true)
	public long getSequenceNextVal(String seqName) throws ServerArchipelException {
		// A null or malformed name is refused before it becomes part of the SQL text. Example:
		// "ABS.SEQ_REPORT" passes; "SEQ REPORT" (space) and "1SEQ" do not.
		if (seqName == null || !SEQUENCE_NAME.matcher(seqName).matches()) {
			throw new ServerArchipelException("Invalid sequence name: " + seqName);
		}
		return pdReportParam.getSequenceNextVal(seqName);
	}

	public String getMessageAtLogin() throws ServerArchipelException {
		try {
			return pdApplicationServer.getMessageAtLogin();
		} catch (ServerArchipelException e) {
			throw e;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public SysUserProfile getFirstSysUserID() throws ServerArchipelException {
		return pdApplicationServer.getFirstSysUserID();
	}

	public Language getLanguageFromHiddenTable(String code) throws ServerArchipelException {
		return pdApplicationServer.getLanguageFromHiddenTable(code);
	}
	// END database

	// BEGIN server lists
	public Hashtable<String, Hashtable<String, Long>> buildStatusesList() throws ServerArchipelException {
		return pdStatus.getInnitialCollection();
	}

	public Hashtable<Integer, Hashtable<Integer, Long>> buildStaysList() throws ServerArchipelException {
		try {
			return pdStay.getInnitialCollection();
		} catch (ServerArchipelException e) {
			throw e;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	public ArrayList<AutomaticFlag> getAutomaticFlagsList() throws ServerArchipelException {
		return pdAutomaticFlag.getCollection(new SelectionCriteria());
	}

	public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingsListFromDB() throws ServerArchipelException {
		return pdSystemSetting.getSystemSettingList();
	}

	/**
	 * Names of all system users by ID.
	 */
	public Hashtable<Long, String> getSysUsersInfoList() throws ServerArchipelException {
		Hashtable<Long, String> result = new Hashtable<Long, String>();
		ArrayList<SysUserProfile> users = pdSysUserProfile.getCollection(new SelectionCriteria());
		if (users != null) {
			for (SysUserProfile user : users) {
				// Users without a name are left out, since a Hashtable takes no null values.
				if (user.getName() != null) {
					result.put(user.getID(), user.getName());
				}
			}
		}
		return result;
	}

	public ArrayList<Integer> getCounterPendingContacts() throws ServerArchipelException {
		return pdContact.getCountersPendingContacts();
	}

	/**
	 * Writes every plant's time zone offset to the server's time zone, in whole hours, so queries
	 * can convert server times to plant times. Plants without a known time zone get 0.
	 */
	@AbsTransactional(doCommit = true)
	public void setPlantsTimezoneHrsDiff() throws ServerArchipelException {
		long now = System.currentTimeMillis();
		// Offsets are taken at this instant, so the daylight saving in force now is in the result.
		// The column is rewritten on every call.
		int serverOffset = TimeZone.getDefault().getOffset(now);
		ArrayList<Plant> plants = pdPlant.getInfoCollection(false);
		if (plants == null) {
			return;
		}
		for (Plant plant : plants) {
			long hrsDiff = 0;
			if (plant.getTimezone() != null && plant.getTimezone().trim().length() > 0) {
				// TimeZone.getTimeZone answers GMT for an ID it does not know, so such a plant
				// gets its difference to GMT, not 0.
				TimeZone plantZone = TimeZone.getTimeZone(plant.getTimezone().trim());
				// Integer division truncates toward zero. Example: server at UTC+1 (3,600,000 ms)
				// and plant at UTC+5:30 (19,800,000 ms) give 16,200,000 / 3,600,000 = 4 hours; the
				// half hour is lost.
				hrsDiff = (plantZone.getOffset(now) - serverOffset) / 3600000L;
			}
			pdPlant.updateColumn("PLANT", "TIMEZONEHRSDIFF", plant.getID(), Long.valueOf(hrsDiff));
		}
	}

	/**
	 * Writes every plant's settings to fileName (the plant code is added to the name when there
	 * are several plants) and returns the written lines, each plant preceded by a heading line.
	 */
	public List<String> exportSystemSettings(String fileName) throws ServerArchipelException {
		List<String> lines = new ArrayList<String>();
		Hashtable<Plant, Hashtable<String, SystemSettingMin>> all = AppServer.getInstance().getSystemSettingsList();
		if (all == null) {
			return lines;
		}
		// With a single plant the file name is used exactly as given.
		boolean severalPlants = all.size() > 1;
		// The keys of the settings list carry the plant id only: the codes name the files.
		Map<Long, String> plantCodes = new HashMap<Long, String>();
		ArrayList<Plant> plantInfos = pdPlant.getInfoCollection(false);
		if (plantInfos != null) {
			for (Plant info : plantInfos) {
				plantCodes.put(info.getID(), info.getCode());
			}
		}
		Enumeration<Plant> plants = all.keys();
		while (plants.hasMoreElements()) {
			Plant plant = plants.nextElement();
			// The plant code comes from the settings key, then from the plant table, and last from
			// the plant ID itself.
			String plantCode = plant.getCode() != null ? plant.getCode()
					: (plantCodes.containsKey(plant.getID()) ? plantCodes.get(plant.getID()) : String.valueOf(plant.getID()));
			String plantFileName = fileName;
			if (severalPlants) {
				// A dot counts as an extension only when it lies after the last separator. Example
				// with / as separator: "out/settings.txt" and plant P1 give "out/settings_P1.txt",
				// while "v1.2/settings" gives "v1.2/settings_P1".
				int dot = fileName.lastIndexOf('.');
				int sep = fileName.lastIndexOf(File.separatorChar);
				String suffix = "_" + plantCode;
				plantFileName = dot > sep ? fileName.substring(0, dot) + suffix + fileName.substring(dot) : fileName + suffix;
			}
			// The file must be written before it is read back below.
			applicationAccessService.exportSystemSettingsPerPlant(plant, plantFileName);
			lines.add("Plant " + plantCode + ":");
			try {
				// ISO-8859-1 maps every byte to a character, so reading never fails on content.
				// Text written in another charset may come back with wrong characters.
				lines.addAll(Files.readAllLines(Paths.get(plantFileName), Charset.forName("ISO-8859-1")));
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return lines;
	}
	// END server lists

	/**
	 * Check of the price lists: looks up today's prices of every product-list line that is active
	 * today and logs the lines for which no price (neither entry of the price pair) is found.
	 * Returns the number of such lines.
	 */
	public int testAllPrices() throws ServerArchipelException {
		// This value holds the time of day as well, so the date checks compare with this moment. A
		// line that becomes inactive at today's midnight is already skipped.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		ArrayList<ProductListPerCustomer> lines = pdProductListPerCustomer.getCollection(new SelectionCriteria());
		int withoutPrice = 0;
		if (lines == null) {
			return 0;
		}
		for (ProductListPerCustomer plpc : lines) {
			if ((plpc.getDateActive() != null && plpc.getDateActive().after(today))
					|| (plpc.getDateInactive() != null && plpc.getDateInactive().before(today))
					|| plpc.getProduct() == null || plpc.getSizeDefinition() == null || plpc.getFinishingMethod() == null) {
				continue;
			}
			ArrayList<?> prices = pdProductListPerCustomer.getPrices(plpc.getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), today);
			// A result with fewer than two entries counts as no price. Both entries must be -1 for
			// no price; a single -1 counts as priced.
			boolean noPrice = prices == null || prices.size() < 2
					|| (((Number) prices.get(0)).doubleValue() == -1 && ((Number) prices.get(1)).doubleValue() == -1);
			if (noPrice) {
				withoutPrice++;
				ExceptionHandlerServer.addToLogOnly("No price for product list line " + plpc.getID() + " (customer " + plpc.getCustomerID()
						+ ", product " + plpc.getProduct().getID() + ", size " + plpc.getSizeDefinition().getID() + ", finishing method "
						+ plpc.getFinishingMethod().getID() + ") on " + today, 2);
			}
		}
		// The total counts every line read, including the ones skipped above.
		ExceptionHandlerServer.addToLogOnly("Price test: " + lines.size() + " product list lines, " + withoutPrice + " without price", 2);
		return withoutPrice;
	}

	// BEGIN plants, customers and images
	public Plant getPlantInfo(long plantID) throws ServerArchipelException {
		Plant plant = new Plant(plantID);
		pdPlant.loadInfo(plant);
		return plant;
	}

	public InternalImage getImage(long plantID) throws ServerArchipelException {
		return pdPlant.getImage(plantID);
	}

	/**
	 * Image of a plant, customer or product: each owner class has its own image delegate, named
	 * IPD + class name + Image in the dal package of the class.
	 */
	@SuppressWarnings("rawtypes")
	public InternalImage getMyUniformAssistantImage(long id, Class poClass) throws ServerArchipelException {
		// Example: Customer in obvatia.bl.customer gives obvatia.dal.customer.IPDCustomerImage.
		// replace changes every ".bl." in the package name.
		String pdName = poClass.getPackage().getName().replace(".bl.", ".dal.") + ".IPD" + poClass.getSimpleName() + "Image";
		try {
			// The bean must implement IPDMyUniformAssistantImage; otherwise the cast throws a
			// ClassCastException, which is not turned into a ServerArchipelException.
			IPDMyUniformAssistantImage pdImage = (IPDMyUniformAssistantImage) Main.getBean(Class.forName(pdName));
			return pdImage.getImage(id);
		} catch (ClassNotFoundException e) {
			throw new ServerArchipelException("No image persistence for " + poClass.getName());
		}
	}

	public HashMap<String, String> getSettingsForCustomer(long custId) throws ServerArchipelException {
		return pdMUASettings.getSettingsForCustomer(custId);
	}

	public byte[] getCustomerImage(long customerId) throws ServerArchipelException {
		return pdCustomerImage.getCustomerImage(customerId);
	}

	public long getCustomerPlantID(long custID) throws ServerArchipelException {
		return pdCustomer.getCustomerPlantID(custID);
	}

	public SoundConfiguration getSoundConfiguration(long id) throws ServerArchipelException {
		return genericLoad(id, SoundConfiguration.class);
	}

	public ArrayList<LDAPSettings> getLDAPSettings(SelectionCriteria sc) throws ServerArchipelException {
		return genericGetAll(sc, LDAPSettings.class);
	}
	// END plants, customers and images

	// BEGIN wearers (web portal)
	public List<Wearer> getWebWearersByEmail(String email, long customerId) throws ServerArchipelException {
		return pdWearer.getWebWearersByEmail(email, customerId);
	}

	public List<DTOWearerForUI> getWearerForUniqueItem(boolean useSecondary, String idCode, long customerId) throws ServerArchipelException {
		return pdWearer.getWearerForUniqueItem(useSecondary, idCode, customerId);
	}

	public MUAWearerProfile getMUAWearerProfile(long wearerProfileId) throws ServerArchipelException {
		return pdMUAWearerProfile.loadWearerProfile(wearerProfileId);
	}

	@AbsTransactional(doCommit = true)
	public void updateWearerProfile(MUAWearerProfile wearerProfile) throws ServerArchipelException {
		pdMUAWearerProfile.store(wearerProfile);
	}
	// END wearers

	// BEGIN workstations
	public String getFirstWorkstationCode(long plantID) throws ServerArchipelException {
		return pdWorkstation.getFirstWorkstationCode(plantID);
	}

	@AbsTransactional(doCommit = true)
	public long addWorkstation(Workstation ws) throws ServerArchipelException {
		return pdWorkstation.create(ws);
	}

	@AbsTransactional(doCommit = true)
	public void updateWorkstation(Workstation ws) throws ServerArchipelException {
		pdWorkstation.store(ws);
	}

	/**
	 * Workstation by code (or by computer name), null when there is none.
	 */
	public Workstation getWorkstationInfo(String code, boolean searchSettingsByComputerName) throws ServerArchipelException {
		try {
			return (Workstation) pdWorkstation.getWorkstation(code, searchSettingsByComputerName);
		} catch (NoDataFoundException e) {
			return null;
		}
	}

	public Workstation getWorkstationInfo(String code) throws ServerArchipelException {
		return getWorkstationInfo(code, false);
	}

	/**
	 * Workstation by code; throws ExhaustedResultSetException when the code is unknown.
	 */
	public Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException {
		return (Workstation) pdWorkstation.getWorkstation(stationNumber);
	}

	public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
		return pdApplicationServer.getExistingWorkstation(description);
	}

	/**
	 * A workstation can be used for a login when it is known, has a business unit and its code is
	 * valid; otherwise InvalidWorkstationException.
	 */
	public void checkWorkstationPublished(Workstation ws) throws ServerArchipelException {
		// Checked in this order, so a null workstation is refused before its code is read.
		if (ws == null || ws.getBusinessUnit() == null || !pdWorkstation.isWorkstationCodeValid(ws.getCode())) {
			throw new InvalidWorkstationException();
		}
	}

	/**
	 * Proposed code for a new workstation: the highest numeric workstation code + 1. Null when it
	 * cannot be determined (the error is logged).
	 */
	public String getCandidateWorkstationIdentifier() {
		try {
			return String.valueOf(pdWorkstation.getLastCandidateWorkstationIdentifier(Locale.getDefault()));
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot determine a candidate workstation code");
			return null;
		}
	}

	@AbsTransactional(doCommit = true)
	public void unblockOtherUsedObjects(long workstationID) throws ServerArchipelException {
		pdWorkstation.unblockAllWOinProcessAtWorkstation(workstationID);
	}

	public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException {
		return pdApplicationServer.getAllBusinessUnitsForLogin(AppServer.getInstance().getAllPlantIDsInLicense());
	}

	public ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException {
		return pdApplicationServer.getAllWorkstationsForLogin();
	}
	// END workstations

	// BEGIN system users
	/**
	 * Profile of the user, null when the name is unknown.
	 */
	public SysUserProfile getSysUserProfile(String userName) throws ServerArchipelException {
		try {
			return pdSysUserProfile.findSysUser(userName);
		} catch (NoDataFoundException | InvalidSysUserException e) {
			// the delegate refuses an unknown name with InvalidSysUserException
			return null;
		}
	}

	public SysUserProfile checkSysUser(long sysUserID) throws ServerArchipelException {
		return pdSysUserProfile.loadSysUser(sysUserID);
	}

	public SysUserProfile checkSysUser(String userName) throws ServerArchipelException {
		return pdSysUserProfile.findSysUser(userName);
	}

	/**
	 * User for this name and password; InvalidSysUserException when the combination is unknown.
	 */
	public SysUserProfile checkUserPassCombination(String userName, String password) throws ServerArchipelException {
		SysUserProfile user;
		try {
			user = pdSysUserProfile.findSysUser(userName, password);
		} catch (NoDataFoundException e) {
			user = null;
		}
		if (user == null) {
			throw new InvalidSysUserException();
		}
		return user;
	}

	/**
	 * As checkUserPassCombination, but counts the wrong passwords of a known user: after
	 * maxRetries wrong attempts the user is locked, unless the caller solved a captcha, which
	 * allows one more try.
	 */
	@AbsTransactional(doCommit = true)
	public SysUserProfile checkUserPassSecured(String userName, String password, int maxRetries, boolean solvedCaptcha) throws ServerArchipelException {
		// Loaded before the password check so a wrong attempt can be counted against a known name.
		// An unknown name counts nothing.
		SysUserProfile known = getSysUserProfile(userName);
		if (known == null) {
			throw new InvalidSysUserException();
		}
		if (!known.isActive()) {
			throw new SysUserLockedOutException();
		}
		// the count stored on the user record: it holds across restarts and for every server
		int incorrect = known.getIncorrectLogins();
		// Checked before the password, so a locked user is refused even with the right password. A
		// maxRetries of 0 or less turns the limit off.
		if (maxRetries > 0 && incorrect >= maxRetries && !solvedCaptcha) {
			throw new SysUserLockedOutException();
		}
		try {
			SysUserProfile user = checkUserPassCombination(userName, password);
			// A right password sets the count back to 0.
			resetIncorrectLogins(user);
			return user;
		} catch (InvalidSysUserException e) {
			incorrect = registerIncorrectLogin(known);
			// Example: maxRetries 3 with 2 wrong attempts stored: this attempt makes 3 and locks
			// the user. With a solved captcha the count still rises, but no lock follows.
			if (maxRetries > 0 && incorrect >= maxRetries && !solvedCaptcha) {
				pdSysUserProfile.updateUsersForChangePasswordForWebService(known.getID(), null, null, Boolean.TRUE);
				// the lock stays although the call ends with an exception (which rolls back)
				Transaction.commit();
				throw new SysUserLockedOutException();
			}
			throw e;
		}
	}

	/**
	 * Active user for the name; InvalidSysUserException when unknown, SysUserLockedOutException
	 * when the user is inactive.
	 */
	public SysUserProfile getSysUserProfileForValidation(String userName) throws ServerArchipelException {
		SysUserProfile user = getSysUserProfile(userName);
		if (user == null) {
			throw new InvalidSysUserException();
		}
		if (!user.isActive()) {
			throw new SysUserLockedOutException();
		}
		return user;
	}

	public SysUserProfile getSysUserProfileForValidationCheckingPassword(String userName, String password) throws ServerArchipelException {
		SysUserProfile user = checkUserPassCombination(userName, password);
		if (!user.isActive()) {
			throw new SysUserLockedOutException();
		}
		return user;
	}

	/**
	 * System user for a domain (LDAP or single sign-on) user: the system user whose domain user
	 * name (DOMAINUSERNAME) is the given one; InvalidSysUserException when none is linked.
	 */
	public SysUserProfile getUserCredentialsForDomainLoginOrSSO(String domainUserName) throws ServerArchipelException {
		// A null name never reaches the delegate.
		SysUserProfile user = domainUserName == null ? null : pdSysUserProfile.findSysUserForDomainUser(domainUserName);
		if (user == null) {
			throw new InvalidSysUserException();
		}
		return user;
	}

	public String getSysUserFullName(String userName) {
		try {
			SysUserProfile user = getSysUserProfile(userName);
			return user != null ? user.getFullName() : null;
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot load system user " + userName);
			return null;
		}
	}

	public Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException {
		return pdSystemUserPreference.getSystemUserPreferences(sysUserID);
	}

	/**
	 * ID of the active user with this name and password, -1 when there is none. On a touch screen
	 * the user only counts when the user may override weights, if the caller asks for that.
	 */
	public long verifyIfUserExists(String userName, String password, boolean touchScreen, boolean weightOverride) throws ServerArchipelException {
		SysUserProfile user;
		try {
			user = pdSysUserProfile.findSysUser(userName, password);
		} catch (NoDataFoundException e) {
			return -1L;
		}
		if (user == null || !user.isActive()) {
			return -1L;
		}
		// A weight-override value of 0 means not allowed. The check applies only when both
		// touchScreen and weightOverride are set.
		if (touchScreen && weightOverride && user.getWeightOverride() == 0) {
			return -1L;
		}
		return user.getID();
	}

	/**
	 * Whether the user may change the password: the user group must allow it; from the menu the
	 * group must also require a password.
	 */
	public boolean isUserAllowedToChangePassword(String userName, boolean forMenu) throws ServerArchipelException {
		SysUserProfile user = getSysUserProfile(userName);
		if (user == null || user.getUserGroup() == null) {
			return false;
		}
		UserGroup group = user.getUserGroup();
		// A group with an ID but no name is taken as not fully loaded and is read in full before
		// its flags are used.
		if (group.getID() > 0 && group.getGroupName() == null) {
			group = genericLoad(group.getID(), UserGroup.class);
		}
		if (!group.isPasswordChangeAllowed()) {
			return false;
		}
		return !forMenu || group.isPasswordRequired();
	}

	/**
	 * Checks the old password, the repeated new one and the password rules of the user group, then
	 * stores the new password and clears the change-at-next-login flag.
	 */
	@AbsTransactional(doCommit = true)
	public void changeSystemUserPassword(String userName, String oldPassword, String newPassword, String retypePassword)
			throws ChangePasswordException, ServerArchipelException {
		SysUserProfile user;
		try {
			// A wrong old password here is not counted towards a lockout.
			user = checkUserPassCombination(userName, oldPassword);
		} catch (InvalidSysUserException e) {
			throw new ChangePasswordException("The old password is not correct.");
		}
		// A null new password is refused even when the retyped one is null too.
		if (newPassword == null || !newPassword.equals(retypePassword)) {
			throw new ChangePasswordException("The new password and the retyped password are not the same.");
		}
		int complexity = 0;
		int minLength = 0;
		// Without a group, length 0 and complexity 0 apply, so only the login-name rule remains.
		if (user.getUserGroup() != null && user.getUserGroup().getID() > 0) {
			UserGroup group = genericLoad(user.getUserGroup().getID(), UserGroup.class);
			complexity = group.getPasswordComplexity();
			minLength = group.getMinPasswordLength();
		}
		String error = validatePassword(newPassword, userName, complexity, minLength);
		if (error != null) {
			throw new ChangePasswordException(error);
		}
		pdSysUserProfile.updateUsersForChangePasswordForWebService(user.getID(), newPassword, Boolean.FALSE, null);
	}

	/**
	 * Checks a new password against the rules of the user group: the minimum length, not equal to
	 * the login name, and for complexity n at least n of the character kinds lower case, upper
	 * case, digit and other. Returns the reason it fails, null when it is valid.
	 */
	public String validatePassword(String password, String loginName, int userGroupPasswordComplexity, int userGroupMinPasswordLength)
			throws ServerArchipelException {
		// Length counts UTF-16 chars. A minimum of 0 or less accepts any non-null password.
		if (password == null || password.length() < userGroupMinPasswordLength) {
			return "The password must have at least " + userGroupMinPasswordLength + " characters.";
		}
		// Compared ignoring case: "Admin" is refused for login "admin".
		if (loginName != null && password.equalsIgnoreCase(loginName)) {
			return "The password may not be the same as the login name.";
		}
		if (userGroupPasswordComplexity > 0) {
			boolean lower = false, upper = false, digit = false, other = false;
			for (char c : password.toCharArray()) {
				// Each character counts for one kind only. Letters without case, as in many Asian
				// scripts, count as other.
				if (Character.isLowerCase(c)) {
					lower = true;
				} else if (Character.isUpperCase(c)) {
					upper = true;
				} else if (Character.isDigit(c)) {
					digit = true;
				} else {
					other = true;
				}
			}
			int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
			// Complexity above 4 is capped at 4, since there are only four kinds. Example:
			// "abc123" has 2 kinds and is refused for complexity 3.
			if (kinds < Math.min(userGroupPasswordComplexity, 4)) {
				return "The password must contain at least " + Math.min(userGroupPasswordComplexity, 4)
						+ " of: lower case letters, upper case letters, digits, other characters.";
			}
		}
		return null;
	}

	/**
	 * Counts a wrong password for the user (the count is written to the user record).
	 */
	@AbsTransactional(doCommit = true)
	public void invalidLogin(Plant plantForSystemSetting, SysUserProfile sysUserProfile) throws ServerArchipelException {
		if (sysUserProfile == null) {
			return;
		}
		registerIncorrectLogin(sysUserProfile);
	}

	@AbsTransactional(doCommit = true)
	public void updateSystemUserOnLogOut(long sysUserID) throws ServerArchipelException {
		pdSysUserProfile.updateUserForLogOut(sysUserID);
	}

	/**
	 * Stamps the user record of the session (user and time of the change) and the date the
	 * session's workstation was last used.
	 */
	@AbsTransactional(doCommit = true)
	public void updateSystemUser(Session session) throws ServerArchipelException {
		if (session == null || session.getSysUserProfile() == null) {
			return;
		}
		long sysUserID = session.getSysUserProfile().getID();
		// The user is written as its own last changer.
		pdSysUserProfile.updateSystemUserAndTimestamp(sysUserID, sysUserID, new Timestamp(System.currentTimeMillis()));
		// The date is written only for a workstation with an ID above 0.
		if (session.getWorkstation() != null && session.getWorkstationID() > 0) {
			pdWorkstation.updateDateLastUsed(session.getWorkstationID());
		}
	}

	/**
	 * Counts a wrong password of the user on the user record (the count the user was loaded with
	 * + 1) and stores it at once: the refused login throws afterwards, and the rollback of its
	 * transaction must not undo the count.
	 */
	private int registerIncorrectLogin(SysUserProfile user) throws ServerArchipelException {
		// Example: a user loaded with 2 gets 3, and the object is set to 3 too, so a second call
		// on the same object writes 4.
		int incorrect = user.getIncorrectLogins() + 1;
		pdSysUserProfile.updateIncorrectLogins(user.getID(), incorrect);
		user.setIncorrectLogins(incorrect);
		Transaction.commit();
		return incorrect;
	}

	private void resetIncorrectLogins(SysUserProfile user) throws ServerArchipelException {
		// Nothing is written when the count is already 0.
		if (user.getIncorrectLogins() != 0) {
			pdSysUserProfile.updateIncorrectLogins(user.getID(), 0);
			user.setIncorrectLogins(0);
		}
	}
	// END system users

	// BEGIN login
	/**
	 * Logs a client in: checks user and password (not for an automatic login), version, shutdown,
	 * administrator-only mode, the change-password flag and multiple logins, then opens a session
	 * on the workstation. On a reconnect the existing session of the user on that workstation is
	 * taken over.
	 */
	@AbsTransactional(doCommit = true)
	public UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword,
			boolean touchScreen, long loginPlantId, boolean isReconnect) throws ServerArchipelException {
		AppServer appServer = AppServer.getInstance();
		// The client may send either form of the server version. A null or empty version skips the
		// check.
		if (clientVersion != null && clientVersion.length() > 0 && !clientVersion.equals(appServer.getServerVersion(true, false))
				&& !clientVersion.equals(appServer.getServerVersion())) {
			throw new InvalidVersionException(appServer.getServerVersion(true, false));
		}
		ApplicationServer registered = appServer.getRegisteredDBObject();
		Timestamp shutDown = registered != null ? getServerShutDownTime(registered.getID()) : null;
		// Logins are refused only once the planned time is reached; a shutdown still in the future
		// lets them through.
		if (shutDown != null && shutDown.getTime() <= System.currentTimeMillis()) {
			throw new ServerShutDownException();
		}

		SysUserProfile user;
		if (isAutoLogin) {
			// An automatic login checks no password.
			user = getSysUserProfileForValidation(userName);
		} else {
			// Loaded before the check so a wrong password of a known name is counted. The count is
			// committed before the exception is thrown.
			SysUserProfile known = getSysUserProfile(userName);
			try {
				user = checkUserPassCombination(userName, password);
			} catch (InvalidSysUserException e) {
				if (known != null) {
					registerIncorrectLogin(known);
				}
				throw e;
			}
		}
		// Needed for the password path, since checkUserPassCombination does not look at the active
		// flag.
		if (!user.isActive()) {
			throw new SysUserLockedOutException();
		}
		if (onlySysAdmin && !user.isSysadmin()) {
			throw new SysAdminException();
		}
		if (checkChangePassword && user.isChangePasswordNexLogin()) {
			throw new ChangePasswordException();
		}

		Workstation ws = getWorkstationInfo(stationNumber, searchSettingsByComputerName);
		if (ws == null) {
			throw new InvalidWorkstationException();
		}

		// Done before the multiple-login check, so a reconnect is not refused as a second login.
		if (isReconnect) {
			for (Session existing : appServer.getAllSessions()) {
				if (existing.getSysUserProfile() != null && existing.getSysUserProfile().getID() == user.getID()
						&& existing.getWorkstationID() == ws.getID() && !existing.isLogout()) {
					existing.setReconnected(true);
					existing.updateTimer();
					return existing.toUserSession();
				}
			}
		}
		// No group, or a group ID of 0 or less, allows multiple logins. The group is loaded only
		// when one is set.
		boolean multipleAllowed = user.getUserGroup() == null || user.getUserGroup().getID() <= 0
				|| genericLoad(user.getUserGroup().getID(), UserGroup.class).isMultipleLoginAllowed();
		if (!multipleAllowed) {
			for (Session existing : appServer.getAllSessions()) {
				// An open session of the user on any workstation counts here.
				if (existing.getSysUserProfile() != null && existing.getSysUserProfile().getID() == user.getID() && !existing.isLogout()) {
					throw new SysUserAlreadyLoggedInException();
				}
			}
		}

		BusinessUnit bu = ws.getBusinessUnit();
		// Example: loginPlantId 0 and a workstation in plant 12 give 12. With no plant the result
		// is -1, and then no plant language is looked up below.
		long plantID = loginPlantId > 0 ? loginPlantId : (ws.getPlant() != null ? ws.getPlant().getID() : -1L);
		user.setSingleTaskSysUser(pdSysUserProfile.isSingleTaskSysUser(user.getID(), plantID));

		long sessionID = appServer.generateSessionID();
		Session session = appServer.createSessionForLogin(sessionID, user, isConversion, ws, ipAddress, portClient);
		try {
			session.setBusinessUnit(bu);
			Language language = user.getLanguage();
			if (language == null && plantID > 0) {
				language = pdPlant.getLanguageFromPlantID(plantID);
			}
			session.setCurrentLanguage(language);
			session.setCurrentLanguageForMenu(language);
		} catch (SessionLockedException e) {
			throw new ServerArchipelException(e.getMessage());
		}
		session.setSingleTaskSysUser(user.getSingleTaskSysUser());
		appServer.getAllSessions().add(session);
		resetIncorrectLogins(user);
		updateSystemUser(session);
		// Without a ServerMgr instance the login goes on without it.
		if (ServerMgr.getInstance() != null) {
			ServerMgr.getInstance().addUser(userName, sessionID, session.getSessionUUID(), user.getSingleTaskSysUser(), ws.getDescription());
		}
		logger.info("Session login " + session.toString());
		return session.toUserSession();
	}

	/**
	 * Login without client checks for a user already known to the caller (transparent login from
	 * another application); an open session of the user on the same workstation and address is
	 * reused.
	 */
	@AbsTransactional(doCommit = true)
	public UserSession loginTransparentUser(String userName, String passwordDecrypted, String stationNo, String ipAddress, boolean reconnect)
			throws ServerArchipelException {
		// No version, shutdown or lockout checks happen here, and wrong passwords are not counted.
		SysUserProfile user = getSysUserProfileForValidationCheckingPassword(userName, passwordDecrypted);
		Workstation ws = getWorkstationInfo(stationNo);
		if (ws == null) {
			throw new InvalidWorkstationException();
		}
		AppServer appServer = AppServer.getInstance();
		// Reuse needs the same user, workstation and address.
		Session existing = appServer.getExistingTransparentSession(user.getID(), ws.getID(), ipAddress);
		if (existing != null) {
			existing.setReconnected(reconnect);
			existing.updateTimer();
			return existing.toUserSession();
		}
		try {
			Session session = appServer.addSessionAndUserForRestApi(userName, user, ws, ws.getBusinessUnit(), ipAddress);
			updateSystemUser(session);
			return session.toUserSession();
		} catch (SessionLockedException e) {
			throw new ServerArchipelException(e.getMessage());
		}
	}

	/**
	 * Login of a web mobile user on the given workstation.
	 */
	@AbsTransactional(doCommit = true)
	public UserSession loginWebMobileUser(String stationNo, String mobileUser, String password) throws ServerArchipelException {
		Workstation ws = applicationAccessService.getWorkstationForLoginWebMobileUser(stationNo);
		SysUserProfile user = getSysUserProfileForValidationCheckingPassword(mobileUser, password);
		try {
			Session session = AppServer.getInstance().addSessionAndUserForWebMobile(mobileUser, user, ws);
			session.setCurrentLanguage(user.getLanguage());
			return session.toUserSession();
		} catch (SessionLockedException e) {
			throw new ServerArchipelException(e.getMessage());
		}
	}

	/**
	 * Login of a mobile app: the session runs as the application's own system user and is keyed by
	 * the device UUID.
	 */
	public UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws ServerArchipelException {
		SysUserProfile absUser = pdSysUserProfile.getABSSysUser();
		if (absUser == null) {
			throw new InvalidSysUserException();
		}
		long sessionID = AppServer.getInstance().generateSessionID();
		// The session goes into the mobile session list, not getAllSessions, so the multiple-login
		// checks of login do not see it.
		MobileUserSession session = new MobileUserSession(sessionID, absUser, mobileDeviceInfo.getUuid());
		try {
			session.setCurrentLanguage(absUser.getLanguage());
		} catch (SessionLockedException e) {
			throw new ServerArchipelException(e.getMessage());
		}
		AppServer.getInstance().getAllMobileUserSessions().add(session);
		logger.info("Session loginMobileUser " + mobileDeviceInfo.getAppCode() + " " + mobileDeviceInfo.getAppVersion() + " " + session.toString());
		return session.toUserSession();
	}
	// END login

	// BEGIN plant processes
	public boolean isAnyProcessInProgress() throws ServerArchipelException {
		return pdPlantProcess.isAnyProcessInProgress();
	}

	@AbsTransactional(doCommit = true)
	public void setToFailedProcessesInProgress() throws ServerArchipelException {
		pdPlantProcess.setToFailedProcessesInProgress();
	}

	/**
	 * Active plant processes of this server: by cluster under the new scheduling mechanism,
	 * otherwise by host name and port.
	 */
	public List<PlantProcess> getAllServerProcesses() throws ServerArchipelException {
		AppServer appServer = AppServer.getInstance();
		return applicationAccessService.getAllServerProcesses(appServer.isNewSchedulingMechanism(), appServer.getAppServerClusterID(),
				appServer.getHostName().toUpperCase(), appServer.getApplicationServerPort());
	}

	public PlantProcess loadPlantProcess(long plantProcessId) throws ServerArchipelException {
		PlantProcess plantProcess = new PlantProcess(plantProcessId);
		pdPlantProcess.load(plantProcess);
		return plantProcess;
	}

	/**
	 * First run after now: the scheduled time moved forward by whole frequency periods. A process
	 * without a period runs at once.
	 */
	public Timestamp getFirstRunDateTime(PlantProcess plantProcess, Timestamp firstRun) throws ServerArchipelException {
		long now = System.currentTimeMillis();
		// The start comes from the given firstRun, then from the scheduled time, and last from
		// now.
		long start = firstRun != null ? firstRun.getTime()
				: (plantProcess.getScheduledDateTime() != null ? plantProcess.getScheduledDateTime().getTime() : now);
		long period = plantProcess.getMillisecondsScheduledProcessFrequency();
		if (start >= now) {
			return new Timestamp(start);
		}
		// A start in the past with a period of 0 or less means the process runs now.
		if (period <= 0) {
			return new Timestamp(now);
		}
		// Example: start 10:00, period 1 h, now 12:30: 2 whole periods + 1 = 3, giving 13:00. At
		// exactly 12:00 the result is also 13:00, so the run always lies after now.
		long periods = (now - start) / period + 1;
		return new Timestamp(start + periods * period);
	}

	/**
	 * Records the start of a run of the plant process on this server (PLANTPROCESSHISTORY, status 1
	 * in progress). The id of the returned row identifies the run in the server window.
	 */
	@AbsTransactional(doCommit = true)
	public PlantProcessHistory startPlantProcessHistory(PlantProcess plantProcess, boolean rescheduleProcess) throws ServerArchipelException {
		PlantProcessHistory plantProcessHistory = new PlantProcessHistory();
		loadBalancerService.createPlantProcessHistory(plantProcess, rescheduleProcess, plantProcessHistory);
		return plantProcessHistory;
	}

	/**
	 * Records the end of a run: the end time and the status the run left on its plant process,
	 * which is answered.
	 */
	@AbsTransactional(doCommit = true)
	public int endPlantProcessHistory(long plantProcessHistoryId, long plantProcessId) throws ServerArchipelException {
		pdPlantProcessHistory.updatePlantProcessHistoryEndTimestamp(plantProcessHistoryId);
		return pdPlantProcess.getPlantProcessStatus(plantProcessId);
	}

	/**
	 * Drops the history row of a run that the schedule checks skipped (it did not run).
	 */
	@AbsTransactional(doCommit = true)
	public void removePlantProcessHistory(long plantProcessHistoryId) throws ServerArchipelException {
		pdPlantProcessHistory.remove(plantProcessHistoryId);
	}
	// END plant processes

	// BEGIN licences and peak users
	/**
	 * Applies a licence file: plants and dialogs not in the licence are made inactive.
	 */
	@AbsTransactional(doCommit = true)
	public void storeAllFromLicFile(LicInfo licInfo) throws ServerArchipelException {
		try {
			pdApplicationServer.setInactivePlants(licInfo);
			applicationAccessService.setInactiveDialogs(licInfo);
		} catch (ServerArchipelException e) {
			throw e;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/**
	 * Licensed single-task and full users on today's peak-users row of this server.
	 */
	@AbsTransactional(doCommit = true)
	public void storeLicenses(long singleTaskLicenses, long fullTaskLicenses) throws ServerArchipelException {
		// The values fill the placeholders in order: the single-task count goes to the first ?.
		updatePeakUsersRow("UPDATE PEAKUSERS SET SINGLELICENSES = ?, FULLLICENSES = ?", singleTaskLicenses, fullTaskLicenses, false);
	}

	/**
	 * Logged-in users: today's peak-users row of this server keeps the highest numbers.
	 */
	@AbsTransactional(doCommit = true)
	public void storeUsers(long singleUsers, long fullUsers) throws ServerArchipelException {
		// GREATEST keeps the higher of the stored and the new value; example: stored 5, new 3
		// stays 5. Without NVL, GREATEST with a null column would give null.
		updatePeakUsersRow("UPDATE PEAKUSERS SET SINGLEUSERS = GREATEST(NVL(SINGLEUSERS, 0), ?), FULLUSERS = GREATEST(NVL(FULLUSERS, 0), ?)",
				singleUsers, fullUsers, false);
	}

	/**
	 * Adds today's peak-users row of this server when it is not there yet.
	 */
	@AbsTransactional(doCommit = true)
	public void addPeakUsersTotalsRow() throws ServerArchipelException {
		// With insertOnly the update text is never used, so null is allowed.
		updatePeakUsersRow(null, 0L, 0L, true);
	}

	private void updatePeakUsersRow(String update, long value1, long value2, boolean insertOnly) throws ServerArchipelException {
		AppServer appServer = AppServer.getInstance();
		// Rows are keyed by upper-cased host name, port and date, and all three statements below
		// use the same key.
		String serverName = appServer.getHostName().toUpperCase();
		int serverPort = appServer.getApplicationServerPort();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// TRUNC(SYSDATE) takes the database's date, not the application server's.
			stmt = con.prepareStatement("SELECT COUNT(*) FROM PEAKUSERS WHERE SERVERNAME = ? AND SERVERPORT = ? AND PEAKDATE = TRUNC(SYSDATE)");
			stmt.setString(1, serverName);
			stmt.setInt(2, serverPort);
			rs = stmt.executeQuery();
			boolean exists = rs.next() && rs.getLong(1) > 0;
			// Closed before stmt is reused, and rs set to null so the finally block does not close
			// it again.
			DbUtils.close(rs, stmt);
			rs = null;
			if (!exists) {
				// A new row starts the user counts at 0. The licence columns stay null until
				// storeLicenses runs.
				stmt = con.prepareStatement("INSERT INTO PEAKUSERS (SERVERNAME, SERVERPORT, PEAKDATE, SINGLEUSERS, FULLUSERS) VALUES (?, ?, TRUNC(SYSDATE), 0, 0)");
				stmt.setString(1, serverName);
				stmt.setInt(2, serverPort);
				stmt.executeUpdate();
				DbUtils.close(null, stmt);
			}
			if (!insertOnly) {
				// The key condition is added after the update text, so that text must have exactly
				// two ? placeholders, for value1 and value2.
				stmt = con.prepareStatement(update + " WHERE SERVERNAME = ? AND SERVERPORT = ? AND PEAKDATE = TRUNC(SYSDATE)");
				stmt.setLong(1, value1);
				stmt.setLong(2, value2);
				stmt.setString(3, serverName);
				stmt.setInt(4, serverPort);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	// END licences and peak users

	// BEGIN dialogs and predefined reports
	/**
	 * Stores the predefined reports listed in the classpath file PREDEFINED_REPORTS_RESOURCE
	 * (one report a line: dialog code;report file;Dutch;English;German), as the first system
	 * user.
	 */
	@AbsTransactional(doCommit = true)
	public void storeFixedInfoPredefinedReport() throws ServerArchipelException {
		// All reports share one flat list with five fields per report, in file order.
		List<String> fields = new ArrayList<String>();
		// A missing file means nothing is stored and no error is raised.
		InputStream in = ApplicationAccessMgr.class.getResourceAsStream(PREDEFINED_REPORTS_RESOURCE);
		if (in == null) {
			logger.info("No predefined reports to store (" + PREDEFINED_REPORTS_RESOURCE + " not found)");
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Only a '#' in the first column marks a comment; a '#' after spaces does not.
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Limit -1 keeps trailing empty fields, so a line ending in ";;" still has five
				// parts. Fields after the fifth are ignored.
				String[] parts = line.split(";", -1);
				if (parts.length < 5) {
					logger.warn("Predefined report line skipped: " + line);
					continue;
				}
				for (int i = 0; i < 5; i++) {
					fields.add(parts[i].trim());
				}
			}
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		}
		// The reports are stored as made by the first system user.
		long systemUserID = pdApplicationServer.getFirstSysUserID().getID();
		applicationAccessService.storeFixedInfo(fields.toArray(new String[0]), systemUserID, new Timestamp(System.currentTimeMillis()));
	}

	@AbsTransactional(doCommit = true)
	public boolean logDialogUse(long currentSysUserID, boolean register, String formName, long plantID, long workstationID)
			throws ServerArchipelException {
		return applicationAccessService.logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public boolean registerFormName(long currentSysUserID, boolean register, String formName, long plantID, long workstationID)
			throws ServerArchipelException {
		// Client entry point; it does the same as logDialogUse.
		return logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
	}
	// END dialogs and predefined reports

	/**
	 * Logs a database or other failure and hands it on as a ServerArchipelException
	 * (ExceptionHandlerServer.handle throws it; the returned exception is for the compiler).
	 */
	private static ServerArchipelException rethrow(Exception e) throws ServerArchipelException {
		ExceptionHandlerServer.handle(e);
		return new ServerArchipelException(e.getMessage());
	}
}
